/*
 * Runs songs to a clear or a failure and follows the results screens: stars and counted coins, the
 * unlocked item, the level list and the stored best scores. clearSong and leaveUnlockedItem from
 * the Game helper finish the song and step past the item screen. Tests that first enter 7 9 7 9 7
 * star start with every stage but the last already marked. So clearing one stage can reach the end
 * of a tour or the ending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultsTest extends GameTestBase
{
    @Test
    public void aClearShowsStarsAndCoinsThenTheUnlockedItemThenTheCountedList() throws Exception
    {
        game = Game.start().toMenu().toSong();
        game.clearSong();
        assertEquals(-1L, ((Number) game.get("failedAt")).longValue());
        // An auto-played clear of the first stage gives four stars here, and once coinCountState
        // reaches 2 the counted coins must equal the score.
        assertEquals(4, game.i("starCount"));
        int coins = game.i("score");
        assertTrue(coins > 0);
        game.await("coinCountState", 2, 5000);
        assertEquals(coins, game.i("coins"));
        game.press('5');
        game.await("currentScreen", 6, 3000);
        assertEquals(352, game.i("activeItem"));
        assertEquals(1, game.i("unlockMask") & 1);
        game.frames(12);
        game.press('5');
        game.await("currentScreen", 2, 3000);
        // After the clear, slot 0 holds 100 and slot 45 holds the coins, which equal the score;
        // progressPercent then reads 2.
        assertEquals(100, game.bestScores()[0]);
        assertEquals(coins, game.bestScores()[45]);
        assertEquals(2, game.i("progressPercent"));
    }

    @Test
    public void aFreePlayClearKeepsTheBestScoreOfItsDifficultyAndSong() throws Exception
    {
        game = Game.start().toMenu();
        game.press(Game.DOWN, '5');
        game.await("currentScreen", 8, 3000);
        game.press(Game.DOWN, Game.DOWN, '5');
        game.await("currentScreen", 1, 3000);
        game.press('5');
        game.await("currentScreen", 7, 3000);
        game.press(Game.DOWN, '5');
        game.await("currentScreen", 9, 3000);
        game.press('5');
        game.startLoadedSong().clearSong();
        int score = game.i("score");
        assertTrue(score > 0);
        // The free-play score is stored at 90 + 2 * 8 + 1 = 107, while career slot 0 stays 0.
        assertEquals(score, game.bestScores()[90 + 2 * 8 + 1]);
        assertEquals(0, game.bestScores()[0]);
        game.press('5');
        game.await("currentScreen", 0, 3000);
    }

    @Test
    public void afterAFailureUpAndDownChooseBetweenRetryAndTheMenu() throws Exception
    {
        game = Game.start().toMenu().toSong();
        // These four runs of the sequence during a song lead to a failure within 40 seconds, after
        // which state 6 shows screen 3.
        game.press('9', '9', '7', '7', '9', Game.STAR, '9', '9', '7', '7', '9', Game.STAR);
        game.press('9', '9', '7', '7', '9', Game.STAR, '9', '9', '7', '7', '9', Game.STAR);
        game.await("state", 6, 40000);
        assertEquals(3, game.i("currentScreen"));
        game.press(Game.DOWN);
        assertEquals(1, game.i("selection"));
        game.press(Game.UP);
        assertEquals(0, game.i("selection"));
        game.press(Game.DOWN, '5');
        game.await("currentScreen", 0, 3000);
    }

    @Test
    public void clearingTheLastStageOfATourOpensTheNextTour() throws Exception
    {
        game = Game.start().toMenu();
        game.press('7', '9', '7', '9', '7', Game.STAR);
        // Setting best slot 4 back to 0 after the sequence makes stage 4 the stage toSong starts,
        // and clearing it reaches the end of tour 0.
        game.bestScores()[4] = 0;
        game.toSong();
        assertEquals(4, game.i("stage"));
        game.clearSong();
        game.frames(20);
        game.leaveUnlockedItem();
        // After the item screen is left, promptState reaches 1 before screen 4 shows item 403 with
        // unlockedTour at 1.
        game.await("promptState", 1, 15000);
        game.frames(12);
        game.press('5');
        game.await("currentScreen", 4, 3000);
        assertEquals(1, game.i("unlockedTour"));
        assertEquals(403, game.i("activeItem"));
    }

    @Test
    public void clearingEveryStageShowsTheEnding() throws Exception
    {
        game = Game.start().toMenu();
        game.press('7', '9', '7', '9', '7', Game.STAR);
        // Unlocking and choosing tour 8 makes stage 44, the one slot the sequence left at 0, the
        // song to play.
        game.set("unlockedTour", 8);
        game.set("tour", 8);
        game.toSong();
        assertEquals(44, game.i("stage"));
        game.clearSong();
        assertTrue(game.b("allLevelsCleared"));
        game.frames(20);
        game.press('5');
        game.await("currentScreen", 6, 3000);
        game.frames(12);
        game.press('5');
        // After the item screen, screen 13 runs until endingDone is 1; select then moves to screen
        // 14, and allLevelsCleared is reset to false.
        game.await("currentScreen", 13, 3000);
        game.await("endingDone", 1, 8000);
        game.press('5');
        game.await("currentScreen", 14, 3000);
        assertEquals(false, game.b("allLevelsCleared"));
    }
}
