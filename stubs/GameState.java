import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside promotion module behind main-menu entry 101 (an advertising service,
 * not rebuilt here). The entry is offered; opened, it shows a plain screen with the text it was
 * started with and closes on select or back; it is offered again after the ending (finished).
 * It never asks the game to open a URL.
 */
public final class GameState
{
    public static String pendingUrl;
    public static boolean optionAvailable = true;
    public static boolean finished = true;
    private static String text = "";

    public static void init()
    {
        pendingUrl = null;
    }

    public static void reset()
    {
        text = "";
    }

    public static void start(String loadingText, int language)
    {
        text = loadingText;
    }

    /** Key codes: 25 is select (left soft key, fire or 5), 26 is back (right soft key). */
    public static boolean handleKey(int key)
    {
        return key == 25 || key == 26;
    }

    public static void draw(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.drawString(text, 88, 104, Graphics.HCENTER | Graphics.TOP);
    }
}
