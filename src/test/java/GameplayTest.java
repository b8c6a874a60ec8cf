import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class GameplayTest
{
    private Game game;

    @After
    public void stop() throws Exception
    {
        if (game != null)
            game.stop();
    }

    @Test
    public void notesHitOnTimeScoreAndFillEnergyThenFeverStartsOnZero() throws Exception
    {
        game = Game.start().toMenu().toSong();
        assertTrue(game.i("noteCount") > 0);
        game.play(6000, true);
        assertTrue(game.i("score") > 0);
        assertTrue(game.i("okCount") > 0);
        assertTrue(game.i("streak") > 0);
        assertTrue(game.i("okCount") > 3 * game.i("missCount"));
        long end = System.currentTimeMillis() + 40000;
        while (game.i("energy") < 6000 && System.currentTimeMillis() < end)
            game.play(1000, true);
        assertEquals(6000, game.i("energy"));
        game.press('0');
        assertTrue(game.b("feverActive"));
        assertEquals(4, game.i("feverMultiplier"));
    }

    @Test
    public void theSecondKeyLayoutPlaysTheLanesWithItsOwnKeys() throws Exception
    {
        game = Game.start().toMenu();
        game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, '5');
        game.await("currentScreen", 10, 3000);
        game.press(Game.DOWN, Game.DOWN, '5', Game.RIGHT_SOFT);
        assertEquals(1, game.i("keyLayout"));
        game.await("currentScreen", 0, 3000);
        game.toSong().play(5000, true);
        assertTrue(game.i("okCount") > 0);
        assertTrue(game.i("okCount") > 3 * game.i("missCount"));
    }

    @Test
    public void missedNotesCostLifeUntilTheSongFails() throws Exception
    {
        game = Game.start().toMenu().toSong();
        int life = game.i("life");
        game.play(60000, false);
        assertTrue(game.i("missCount") > 0);
        assertTrue(game.i("life") < life);
        assertTrue(((Number) game.get("failedAt")).longValue() != -1L);
        assertEquals(50, game.i("effectId"));
        game.await("state", 6, 30000);
        assertEquals(3, game.i("currentScreen"));
    }

    @Test
    public void theTimeLimitEndsTheSongClearedAndReturnsToTheResults() throws Exception
    {
        game = Game.start().toMenu().toSong();
        game.play(3000, true);
        game.press('7', '7', '9', '9', '7', Game.STAR);
        assertEquals(4, game.i("gameState"));
        assertEquals(-1L, ((Number) game.get("failedAt")).longValue());
        game.await("state", 6, 30000);
        assertEquals(3, game.i("currentScreen"));
        assertTrue(((int[]) game.get("bestScores"))[0] > 0);
    }
}
