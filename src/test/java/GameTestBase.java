import org.junit.After;

/** Each test plays one game, which is ended after the test so the next one has the emulator. */
public abstract class GameTestBase
{
    protected Game game;

    @After
    public void stop() throws Exception
    {
        if (game != null)
            game.stop();
    }
}
