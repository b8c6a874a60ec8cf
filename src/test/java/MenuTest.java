/*
 * Walks the menu screens by key presses and checks where each press lands, reading currentScreen,
 * state, selection and other fields of the running game. Where a screen change runs over several
 * frames, a press is followed by await on a field value with a timeout. Where an animation must
 * advance before the next press, frames(n) comes first. Several tests enter 7 9 7 9 7 then star
 * from the main menu; the last test shows this sets endless, puts 1 in best scores 0 to 43 and
 * leaves 44 at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MenuTest extends GameTestBase
{
    @Test
    public void careerGoesThroughCharacterTourAndLevelListToTheLevelLoader() throws Exception
    {
        game = Game.start().toMenu();
        game.press('5');
        game.await("currentScreen", 1, 3000);
        // RIGHT moves selection from 0 to 1, the second character, and twelve frames then give its
        // animation time to be created.
        game.press(Game.RIGHT);
        assertEquals(1, game.i("selection"));
        game.frames(12);
        assertNotNull(game.get("characterAnimation"));
        game.press('5');
        game.await("currentScreen", 4, 3000);
        assertEquals(1, game.i("character"));
        // Choosing character 1 opens screen 4 showing item 402, and select there leads on to the
        // level list on screen 2.
        assertEquals(402, game.i("activeItem"));
        game.frames(12);
        game.press('5');
        game.await("currentScreen", 2, 3000);
        game.press(Game.DOWN);
        assertEquals(1, game.i("stage"));
        game.press(Game.RIGHT);
        assertEquals(0, game.i("tour"));
        game.press('5');
        // Selecting the level waits up to eight seconds for state 7, with campaignMode set and
        // stage still 1.
        game.await("state", 7, 8000);
        assertTrue(game.b("campaignMode"));
        assertEquals(1, game.i("stage"));
    }

    @Test
    public void freePlayChoosesDifficultyCharacterSongAndVenue() throws Exception
    {
        game = Game.start().toMenu().toFreePlaySongs();
        assertEquals(1, game.i("difficulty"));
        // Two DOWN presses move to track 2; the fifteen frames let its preview start before
        // isMusicPlaying is asked.
        game.press(Game.DOWN, Game.DOWN);
        game.frames(15);
        assertEquals(2, game.i("currentTrack"));
        assertEquals(true, game.call("isMusicPlaying"));
        game.press('5');
        game.await("currentScreen", 9, 3000);
        // The screen entered after choosing the song starts on tier 2, and DOWN then picks venue
        // 1.
        assertEquals(2, game.i("tier"));
        game.press(Game.DOWN, '5');
        game.await("state", 7, 8000);
        assertFalse(game.b("campaignMode"));
        assertEquals(1, game.i("venue"));
        // The test waits for subState 52 before reading sampleStreams slot 2, so the check runs
        // only once loading has got that far.
        game.await("subState", 52, 15000);
        assertNotNull(((ByteArrayInputStream[]) game.get("sampleStreams"))[2]);
    }

    @Test
    public void musicTurnedBackOnAfterAFreePlayPreviewLoadsAndPlaysTheMenuTrack() throws Exception
    {
        game = Game.start().toMenu().toFreePlaySongs();
        game.press(Game.DOWN);
        game.frames(15);
        // Three back presses pass through screens 1 and 8 to the main menu, with twelve frames for
        // each transition.
        for (int screen : new int[] {1, 8, 0})
        {
            game.press(Game.RIGHT_SOFT);
            game.await("currentScreen", screen, 3000);
            game.frames(12);
        }
        game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, '5');
        game.await("currentScreen", 10, 3000);
        // On the options screen the first select turns music off and the second turns it on again;
        // after 2.5 seconds track 2 must be playing.
        game.press('5', '5');
        Thread.sleep(2500);
        assertEquals(2, game.i("currentTrack"));
        assertEquals(true, game.call("isMusicPlaying"));
    }

    @Test
    public void galleryBrowsesTheItemsBothWays() throws Exception
    {
        game = Game.start().toMenu();
        game.press(Game.DOWN, Game.DOWN, '5');
        game.await("currentScreen", 5, 3000);
        game.press(Game.RIGHT);
        assertEquals(1, game.i("selection"));
        game.press(Game.LEFT, Game.LEFT);
        // Selection wraps: one LEFT from 1 gives 0, and the next gives 22, the last gallery item.
        assertEquals(22, game.i("selection"));
        game.press(Game.RIGHT_SOFT);
        game.await("currentScreen", 0, 3000);
    }

    @Test
    public void optionsToggleMusicVibrationAndLanguageAndResetProgress() throws Exception
    {
        game = Game.start().toMenu();
        game.press('7', '9', '7', '9', '7', Game.STAR);
        // The sequence sets best score slot 0 to 1, so the reset below can be seen dropping it
        // back to 0.
        assertEquals(1, game.bestScores()[0]);
        game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, '5');
        game.await("currentScreen", 10, 3000);
        game.press('5');
        assertFalse(game.b("musicOn"));
        game.press(Game.DOWN, '5');
        assertFalse(game.b("vibrationOn"));
        game.press(Game.DOWN, Game.DOWN, '5');
        assertEquals(1, game.i("language"));
        // text(116) reads entry 116 in the current language, which after the switch to language 1
        // must be "Main menu".
        assertEquals("Main menu", game.text(116));
        game.press(Game.DOWN, '5');
        // promptState 2 is the question shown before a reset; DOWN and select confirm it, which
        // clears the best scores and leaves promptState 1, and one more select gives 5.
        assertEquals(2, game.i("promptState"));
        game.press(Game.DOWN, '5');
        assertEquals(0, game.bestScores()[0]);
        assertEquals(1, game.i("promptState"));
        game.press('5');
        assertEquals(5, game.i("promptState"));
    }

    @Test
    public void howToPlayAndHelpPagesTurn() throws Exception
    {
        game = Game.start().toMenu();
        game.press(Game.UP, Game.UP, Game.UP, '5');
        game.await("currentScreen", 12, 3000);
        // From the starting page, six RIGHT presses reach loadingStep 7 and one LEFT drops it to
        // 5.
        game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertEquals(7, game.i("loadingStep"));
        game.press(Game.LEFT);
        assertEquals(5, game.i("loadingStep"));
        game.press(Game.RIGHT_SOFT);
        game.await("currentScreen", 0, 3000);
        game.press(Game.UP, Game.UP, '5');
        game.await("currentScreen", 11, 3000);
        // Two frames pass on the help screen before DOWN moves pageIndex to 1 with a nonzero
        // selection, and UP brings selection back to 0.
        game.frames(2);
        game.press(Game.DOWN);
        assertEquals(1, game.i("pageIndex"));
        assertTrue(game.i("selection") > 0);
        game.press(Game.UP);
        assertEquals(0, game.i("selection"));
    }

    @Test
    public void promotionEntryOpensTheModuleAndComesBack() throws Exception
    {
        game = Game.start().toMenu();
        game.press(Game.DOWN, Game.DOWN, Game.DOWN, '5');
        // The fourth main menu entry hands control to the promotion module in state 13; select
        // closes it, and the game returns to state 6 on screen 0.
        game.await("state", 13, 3000);
        game.press('5');
        game.await("state", 6, 10000);
        assertEquals(0, game.i("currentScreen"));
    }

    @Test
    public void exitAsksNoReturnsToTheMenuYesEndsTheMidlet() throws Exception
    {
        game = Game.start().toMenu();
        // UP wraps to the exit entry and select asks the question (promptState 2). Select again
        // gives promptState 4 while state stays 6. Then select, DOWN and select end the MIDlet,
        // which shows as state -1.
        game.press(Game.UP, '5');
        assertEquals(2, game.i("promptState"));
        game.press('5');
        assertEquals(4, game.i("promptState"));
        assertEquals(6, game.i("state"));
        game.press('5', Game.DOWN, '5');
        game.await("state", -1, 3000);
    }

    @Test
    public void cheatOpensEveryTourAndMarksAllButTheLastLevel() throws Exception
    {
        game = Game.start().toMenu();
        game.press('7', '9', '7', '9', '7', Game.STAR);
        assertTrue(game.b("endless"));
        int[] best = game.bestScores();
        assertEquals(1, best[43]);
        assertEquals(0, best[44]);
        game.toLevelList();
        // Eight RIGHT presses step the tour from 0 to 8, and the list moves to stage 40 = 8 * 5.
        game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertEquals(8, game.i("tour"));
        assertEquals(40, game.i("stage"));
    }
}
