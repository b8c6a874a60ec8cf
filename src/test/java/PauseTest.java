/*
 * Opens the pause menu with the left soft key during a song and checks that songTime stops while
 * paused. It also checks that help, options, restart, quit and exit each work from that menu, and
 * that hiding the canvas pauses the song. The first test reads gameState 3 while paused and 2
 * after resuming.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends GameTestBase
{
    @Test
    public void pauseResumeHelpAndOptions() throws Exception
    {
        game = Game.start().toMenu().toSong();
        game.press(Game.LEFT_SOFT);
        assertEquals(3, game.i("gameState"));
        long paused = ((Number) game.get("songTime")).longValue();
        // songTime is unchanged after five frames, so the clock is stopped and not merely slow.
        game.frames(5);
        assertEquals(paused, ((Number) game.get("songTime")).longValue());
        game.press(Game.DOWN, '5');
        assertEquals(1, game.i("menuState"));
        game.press(Game.RIGHT, Game.RIGHT);
        assertEquals(2, game.i("loadingStep"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(0, game.i("menuState"));
        game.press(Game.DOWN, '5');
        assertEquals(5, game.i("menuState"));
        game.press(Game.DOWN, Game.DOWN, '5');
        assertEquals(1, game.i("keyLayout"));
        // Back leaves options, and two UP presses return to the first entry, resume; a few frames
        // later songTime must have moved past the paused value.
        game.press(Game.RIGHT_SOFT, Game.UP, Game.UP, '5');
        assertEquals(2, game.i("gameState"));
        game.frames(3);
        assertTrue(((Number) game.get("songTime")).longValue() > paused);
    }

    @Test
    public void hidingTheGamePausesTheSong() throws Exception
    {
        game = Game.start().toMenu().toSong();
        // hideNotify and showNotify are called on the canvas by reflection, as the platform calls
        // them on an interruption; three frames after showing again the game must still be paused.
        game.type.getMethod("hideNotify").invoke(game.canvas);
        Thread.sleep(300);
        game.type.getMethod("showNotify").invoke(game.canvas);
        game.frames(3);
        assertEquals(3, game.i("gameState"));
    }

    @Test
    public void restartAsksAndStartsTheSongAgainNoReturnsToThePauseMenu() throws Exception
    {
        game = Game.start().toMenu().toSong();
        game.play(2000, true);
        game.press(Game.LEFT_SOFT, Game.DOWN, Game.DOWN, Game.DOWN, '5');
        assertEquals(4, game.i("menuState"));
        assertEquals(2, game.i("promptState"));
        game.press('5');
        assertEquals(0, game.i("menuState"));
        // The first select answered the restart question with no and left menuState 0; this select
        // asks again, and DOWN with select confirms, giving gameState 1, songTime at or below zero
        // and score 0.
        game.press('5');
        game.press(Game.DOWN, '5');
        assertEquals(1, game.i("gameState"));
        assertTrue(((Number) game.get("songTime")).longValue() <= 0);
        assertEquals(0, game.i("score"));
    }

    @Test
    public void quitSavesAndReturnsToTheLevelList() throws Exception
    {
        game = Game.start().toMenu().toSong();
        // From resume, two UP presses reach quit; select asks, and DOWN with select confirms.
        game.press(Game.LEFT_SOFT, Game.UP, Game.UP, '5', Game.DOWN, '5');
        game.await("state", 6, 15000);
        assertEquals(2, game.i("currentScreen"));
        assertTrue(game.b("hasSave"));
        // the list stays idle: no stage starts loading by itself
        Thread.sleep(3000);
        assertEquals(6, game.i("state"));
        assertEquals(2, game.i("currentScreen"));
        assertEquals(1, game.i("screenState"));
    }

    @Test
    public void exitGameAsksAndEndsTheMidlet() throws Exception
    {
        game = Game.start().toMenu().toSong();
        game.press(Game.LEFT_SOFT, Game.UP, '5', Game.DOWN, '5');
        game.await("state", -1, 3000);
    }
}
