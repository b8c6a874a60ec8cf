import javax.microedition.midlet.MIDlet;

/** The MIDlet: makes the one GameCanvas, which goes full screen, becomes current and runs the game. */
public class GloftGILG extends MIDlet
{
    public static GloftGILG instance;
    private GameCanvas canvas;

    public GloftGILG()
    {
        instance = this;
    }

    protected void startApp()
    {
        if (canvas == null)
            canvas = new GameCanvas();
        else
            canvas.showDisplay();
    }

    protected void pauseApp()
    {
        GameCanvas.suspendGame();
    }

    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
