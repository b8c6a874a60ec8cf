/*
 * Plays a first session, stops it and starts again on the same RecordStoreManager, so whatever was
 * written to the record store is read by the second start. The first test saves language,
 * vibration, key layout and a cleared stage. The second resets progress and checks that nothing
 * comes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.RecordStoreManager;

public class SaveTest extends GameTestBase
{
    @Test
    public void progressLanguageAndSettingsComeBackOnTheNextStart() throws Exception
    {
        game = Game.start();
        RecordStoreManager store = Game.store();
        game.await("state", 2, 15000);
        // Two DOWN presses before the left soft key choose language 2, which the second start must
        // report.
        game.press(Game.DOWN, Game.DOWN, Game.LEFT_SOFT);
        game.await("state", 12, 3000);
        game.press(Game.LEFT_SOFT);
        game.await("state", 10, 15000);
        game.press('5');
        game.await("state", 6, 3000);
        game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, '5');
        game.await("currentScreen", 10, 3000);
        // On options, DOWN and select turn vibration off, DOWN and select again switch the key
        // layout to 1, and back returns to the menu.
        game.press(Game.DOWN, '5', Game.DOWN, '5', Game.RIGHT_SOFT);
        game.await("currentScreen", 0, 3000);
        game.toSong().clearSong();
        game.frames(20);
        game.leaveUnlockedItem();
        game.stop();

        game = Game.start(store);
        game.await("state", 12, 15000);
        assertTrue(game.b("hasSave"));
        assertEquals(2, game.i("language"));
        assertFalse(game.b("vibrationOn"));
        assertEquals(1, game.i("keyLayout"));
        assertEquals(100, game.bestScores()[0]);
        assertEquals(1, game.i("unlockMask") & 1);
        assertTrue(game.i("coins") > 0);
        assertEquals(2, game.i("progressPercent"));
    }

    @Test
    public void resetProgressLeavesNothingForTheNextStart() throws Exception
    {
        game = Game.start();
        RecordStoreManager store = Game.store();
        game.toMenu();
        game.press('7', '9', '7', '9', '7', Game.STAR);
        game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, '5');
        game.await("currentScreen", 10, 3000);
        // UP from the first options entry wraps to reset progress, and DOWN with select confirms
        // it before the game stops.
        game.press(Game.UP, '5', Game.DOWN, '5');
        game.stop();

        game = Game.start(store);
        game.await("state", 2, 15000);
        assertFalse(game.b("hasSave"));
        assertEquals(0, game.bestScores()[0]);
    }
}
