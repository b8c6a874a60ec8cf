/*
 * Follows a fresh start through language choice, the sound prompt and the title to the main menu.
 * It checks the chosen language, that music is on, that menu track 2 is loaded and playing, and
 * the first menu text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StartTest extends GameTestBase
{
    @Test
    public void startsThroughLanguageSoundAndTitleToTheMainMenu() throws Exception
    {
        game = Game.start();
        game.await("state", 2, 15000);
        // DOWN, DOWN, UP is a net step of one, which lands on language 1.
        game.press(Game.DOWN, Game.DOWN, Game.UP);
        assertEquals(1, game.i("language"));
        game.press(Game.LEFT_SOFT);
        game.await("state", 12, 3000);
        game.press(Game.LEFT_SOFT);
        assertEquals(true, game.b("musicOn"));
        game.await("state", 10, 15000);
        game.frames(2);
        assertNotNull(((ByteArrayInputStream[]) game.get("sampleStreams"))[2]);
        assertEquals(2, game.i("currentTrack"));
        assertEquals(true, game.call("isMusicPlaying"));
        game.press('5');
        game.await("state", 6, 3000);
        assertEquals(0, game.i("currentScreen"));
        assertEquals("Main menu", game.text(116));
        game.press(Game.DOWN);
        assertEquals(1, game.i("selection"));
    }
}
