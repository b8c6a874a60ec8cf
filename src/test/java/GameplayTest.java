/*
 * Drives a started song through the Game helper and checks scoring, long-note energy, empty
 * presses, the second key layout, failing and the time limit by reading fields of the running
 * game. Each test reaches the song with Game.start().toMenu().toSong(). It then auto-plays with
 * play(ms, true), lets notes pass with play(ms, false), or presses lane keys itself. The hold test
 * and nearNote share one mapping from note lanes to key indexes, so the two must change together.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameplayTest extends GameTestBase
{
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
        // The multiplier rises by one for every eight notes in the streak: a streak of 17 gives 17
        // / 8 + 1 = 3.
        assertEquals(game.i("streak") / 8 + 1, game.i("comboMultiplier"));
        assertEquals(true, game.call("isMusicPlaying"));
        // Energy fills at its own pace, so auto-play goes on in one-second slices for at most 40
        // seconds until energy reaches 6000, the value the next assertion expects.
        long end = System.currentTimeMillis() + 40000;
        while (game.i("energy") < 6000 && System.currentTimeMillis() < end)
            game.play(1000, true);
        assertEquals(6000, game.i("energy"));
        game.press('0');
        assertTrue(game.b("feverActive"));
        assertEquals(4, game.i("feverMultiplier"));
    }

    @Test
    public void holdingALongNotePaysEnergyWhileHeld() throws Exception
    {
        game = Game.start().toMenu().toSong();
        int[] start = (int[]) game.get("noteStart");
        int[] lanes = (int[]) game.get("noteLane");
        int[] length = (int[]) game.get("noteLength");
        int hold = 0;
        // Picks the first note longer than 75 that starts at least a second after the current song
        // time, which leaves time to approach it.
        while (length[hold] <= 75 || start[hold] < ((Number) game.get("songTime")).longValue() + 1000)
            hold++;
        while (start[hold] - ((Number) game.get("songTime")).longValue() > 500)
            game.play(50, true);
        // Auto-play stops 500 ms before the note and the test only sleeps from here, so the helper
        // does not play the long note itself; the key then goes down about 90 ms early.
        while (start[hold] - ((Number) game.get("songTime")).longValue() > 90)
            Thread.sleep(5);
        // Note lanes 0 to 2 use key indexes 1 to 3, lane 3 uses index 0 and any other lane uses
        // index 4; for example lane 2 is pressed with LANE_KEYS[0][3].
        int key = Game.LANE_KEYS[0][lanes[hold] < 3 ? lanes[hold] + 1 : lanes[hold] == 3 ? 0 : 4];
        game.hold(key);
        game.frames(2);
        // Energy is sampled after two held frames and compared after two more, so only the gain
        // made while the key is held counts, and it must be at least 20.
        int energy = game.i("energy");
        game.frames(2);
        game.release(key);
        assertTrue("energy gained " + (game.i("energy") - energy), game.i("energy") - energy >= 20);
    }

    @Test
    public void aPressWithNoNoteInReachBreaksTheComboCostsLifeAndVibrates() throws Exception
    {
        game = Game.start().toMenu().toSong();
        game.play(3000, true);
        assertTrue(game.i("streak") > 0);
        long before = System.currentTimeMillis();
        int[] start = (int[]) game.get("noteStart");
        long now = ((Number) game.get("songTime")).longValue();
        int lane = 0;
        // Takes the first key index whose lane has no note within 800 ms of the current song time,
        // so the press reaches no note.
        while (lane < 5 && nearNote(start, (int[]) game.get("noteLane"), lane, now))
            lane++;
        int life = game.i("life"), progress = game.i("lifeProgress");
        game.press(Game.LANE_KEYS[0][lane]);
        assertEquals(0, game.i("streak"));
        assertEquals(1, game.i("missStreak"));
        // One empty press takes a single step off lifeProgress but leaves life itself unchanged.
        assertEquals(life, game.i("life"));
        assertEquals(progress - 1, game.i("lifeProgress"));
        assertTrue(((Number) game.get("vibrateBlockedUntil")).longValue() > before);
    }

    /**
     * Returns true when any note that maps to this key index starts less than 800 ms from now,
     * whether before or after.
     */
    private static boolean nearNote(int[] start, int[] lanes, int lane, long now)
    {
        for (int i = 0; i < start.length; i++)
            if (Math.abs(start[i] - now) < 800 && (lanes[i] < 3 ? lanes[i] + 1 : lanes[i] == 3 ? 0 : 4) == lane)
                return true;
        return false;
    }

    @Test
    public void theSecondKeyLayoutPlaysTheLanesWithItsOwnKeys() throws Exception
    {
        game = Game.start().toMenu();
        // Four DOWN presses and select open screen 10; there two DOWN presses and select switch
        // keyLayout to 1, and the right soft key goes back.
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
        // With auto-play off for up to a minute, no note is played, which must drain life until
        // the song fails; failedAt then holds a time instead of -1.
        game.play(60000, false);
        assertTrue(game.i("missCount") > 0);
        assertTrue(game.i("life") < life);
        assertFalse(game.b("audible"));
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
        // This key sequence during a song ends it as cleared: gameState becomes 4 and failedAt
        // stays -1.
        game.press('7', '7', '9', '9', '7', Game.STAR);
        assertEquals(4, game.i("gameState"));
        assertEquals(-1L, ((Number) game.get("failedAt")).longValue());
        game.await("state", 6, 30000);
        assertEquals(3, game.i("currentScreen"));
        assertTrue(((int[]) game.get("bestScores"))[0] > 0);
    }
}
