/*
 * Checks the main menu, the options screen, the high score table, the story and help texts, and
 * the platform pause and resume, all on one emulator started once with sound on. The steps run in
 * name order and share the game's state. Each step starts with the cursor on entry 0 and must
 * leave it there for the next one. Keys go in through Phone.press. Each check then waits for game
 * fields, or for the game thread's stack, to reach the expected state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.QuabeTix.Fighting.Main;

/** The menu, options, high scores, texts and platform pause, chained with sound on; each step ends on the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void toTheMenuWithSound() throws Exception {
        start();
        toMainMenu(true);
        // Answering yes to the sound question turns on sound, music and the track. Steps 2 and 5
        // start from this state.
        assertTrue(game.soundEnabled && game.musicOn && game.soundPlayer.playing);
    }

    private static void waitForCursorOn(final int entry) throws Exception {
        // The cursor is drawn by two sprites. Row entry of menuCursorPos gives the first sprite's
        // x in column 0, its y in column 1 and the second sprite's x in column 2. All three must
        // match before the menu counts as redrawn.
        waitUntil("the cursor is on entry " + entry, new Callable<Boolean>() {
            public Boolean call() {
                return game.cursorSprite.y == game.menuCursorPos[entry][1]
                        && game.cursorSprite.x == game.menuCursorPos[entry][0]
                        && game.cursorSprite2.x == game.menuCursorPos[entry][2];
            }
        });
    }

    /** Info screens come back to the menu with the cursor where it was. */
    private static void backToTheTop(int entry) throws Exception {
        waitAt("paintScreen", "runMainMenu");
        waitForCursorOn(entry);
        // The cursor steps up one entry per press. From entry 4, four presses reach entry 0, which
        // openMenuEntry in the next step expects.
        for (int i = 0; i < entry; i++) {
            press(UP);
        }
        waitForCursorOn(0);
    }

    @Test
    public void step1_upAndDownWrapAroundAndFireOpensTheEntryUnderTheCursor() throws Exception {
        // UP from entry 0 wraps to entry 7, and DOWN from 7 wraps back to 0. The menu is therefore
        // entries 0 to 7.
        press(UP);
        waitForCursorOn(7);
        press(DOWN);
        waitForCursorOn(0);
        // From 0, two presses reach 7 and then 6. Entry 6 is the help text.
        press(UP, UP);
        waitForCursorOn(6);
        press(FIRE);
        waitAt("scrollText", "showHelpText");
        press(FIRE);
        waitAt("paintScreen", "runMainMenu");
        waitForCursorOn(6);
        // From 6, one DOWN reaches 7 and the next wraps to 0.
        press(DOWN, DOWN);
        waitForCursorOn(0);
    }

    @Test
    public void step2_optionsFlipWithLeftAndRightAndFireAppliesTheSound() throws Exception {
        openMenuEntry(3);
        waitUntil("the options show", new Callable<Boolean>() {
            public Boolean call() {
                return game.optionsMenuSprite.sprite.isVisible() && game.toggleSprite1.sprite.isVisible();
            }
        });
        // The first toggle starts in the position of optionCursorPos row 1, because sound effects
        // are on from the setup.
        assertEquals(game.optionCursorPos[1][0], game.toggleSprite1.x);
        // Each left or right press flips the toggle under the cursor. Its flag changes at once,
        // but nothing is applied yet.
        press(LEFT);
        waitUntil("the first toggle is off", new Callable<Boolean>() {
            public Boolean call() {
                return !game.soundEffectsOn && game.toggleSprite1.x == game.optionCursorPos[2][0];
            }
        });
        // DOWN moves to the second toggle, and RIGHT turns music off.
        press(DOWN, RIGHT);
        waitUntil("the second toggle is off", new Callable<Boolean>() {
            public Boolean call() {
                return !game.musicOn && game.toggleSprite2.x == game.optionCursorPos[5][0];
            }
        });
        assertTrue("nothing applies before fire", game.soundEnabled && game.soundPlayer.playing);
        press(FIRE);
        waitUntil("the menu is back", new Callable<Boolean>() {
            public Boolean call() {
                return game.menuMainSprite.sprite.isVisible();
            }
        });
        // With both toggles off, fire turns sound off and stops the track.
        assertFalse(game.soundEnabled);
        assertFalse("sound off stops the track", game.soundPlayer.playing);
        // The cursor stays on entry 3, so a plain FIRE reopens the options without moving.
        waitForCursorOn(3);

        press(FIRE);
        waitUntil("the options show", new Callable<Boolean>() {
            public Boolean call() {
                return game.optionsMenuSprite.sprite.isVisible();
            }
        });
        assertEquals(game.optionCursorPos[2][0], game.toggleSprite1.x);
        // RIGHT flips the first toggle back on, DOWN moves to the second, and LEFT flips it on.
        // Fire then applies both.
        press(RIGHT, DOWN, LEFT, FIRE);
        waitUntil("the menu is back", new Callable<Boolean>() {
            public Boolean call() {
                return game.menuMainSprite.sprite.isVisible();
            }
        });
        assertTrue(game.soundEffectsOn && game.musicOn && game.soundEnabled);
        assertTrue("sound on restarts the track", game.soundPlayer.playing);
        // Turning sound back on restarts track 0.
        assertEquals(0, game.soundPlayer.currentTrack);
        // Three presses go from entry 3 to entry 0.
        press(UP, UP, UP);
        waitForCursorOn(0);
    }

    @Test
    public void step3_highScoresShowTheDefaultTableOfRecord3() throws Exception {
        openMenuEntry(4);
        waitAt("showTextBox", "showHighScores");
        // The panel shows the heading uiTexts[0], then the five rows of the default table from
        // record 3. Each row is a rank, a padded name and a score.
        assertEquals(game.uiTexts[0] + " | 1. БОЦМАН    5000| | 2. ШТУРМАН   4000| | 3. МАТРОС    3000|"
                + " | 4. ЮНГА      2000| | 5. КОК       1000|", game.menuPanel.text);
        press(FIRE);
        backToTheTop(4);
    }

    @Test
    public void step4_storyTextScrollsByLineAndHelpTextScrollsByItself() throws Exception {
        openMenuEntry(5);
        waitAt("showTextBox", "showStoryText");
        assertEquals(game.uiTexts[10], game.menuPanel.text);
        // The panel shows 13 rows, so only a longer text can scroll. DOWN sets offset to 1 and UP
        // takes it back to 0.
        assertTrue("the story is longer than its 13 rows", game.menuPanel.lineCount > 13);
        press(DOWN);
        waitUntil("the story moves down a line", new Callable<Boolean>() {
            public Boolean call() {
                return game.menuPanel.offset == 1;
            }
        });
        press(UP);
        waitUntil("the story moves back up", new Callable<Boolean>() {
            public Boolean call() {
                return game.menuPanel.offset == 0;
            }
        });
        press(FIRE);
        waitAt("paintScreen", "runMainMenu");
        waitForCursorOn(5);

        // One DOWN goes from entry 5 to entry 6 and opens the help text.
        press(DOWN, FIRE);
        waitAt("scrollText", "showHelpText");
        assertEquals(game.uiTexts[11], game.menuPanel.text);
        // The help text moves up on its own. The check waits for its layer's y to drop more than 5
        // pixels below the starting value, with no key pressed.
        final int top = game.menuPanel.grid.layer.getY();
        waitUntil("the help text rises", new Callable<Boolean>() {
            public Boolean call() {
                return game.menuPanel.grid.layer.getY() < top - 5;
            }
        });
        press(DOWN);
        // This needs no wait, since press already sleeps 250 ms after each key.
        assertTrue("only fire closes it", at("scrollText"));
        press(FIRE);
        backToTheTop(6);
    }

    @Test
    public void step5_platformPauseStopsThePlayingTrackAndResumeReplaysIt() throws Exception {
        // The track is playing again after step 2 turned sound back on.
        assertTrue(game.soundPlayer.playing);
        // pauseApp and startApp are checked at once after each call, with no wait. Both stop or
        // restart the track before they return.
        Main.instance.pauseApp();
        assertTrue(game.paused);
        assertFalse(game.soundPlayer.playing);
        Main.instance.startApp();
        assertFalse(game.paused);
        assertTrue(game.soundPlayer.playing);
        assertEquals(0, game.soundPlayer.currentTrack);

        // hideNotify also sets wasPaused. showNotify clears paused and plays the track again.
        game.hideNotify();
        assertTrue(game.paused && game.wasPaused);
        assertFalse(game.soundPlayer.playing);
        game.showNotify();
        assertFalse(game.paused);
        assertTrue(game.soundPlayer.playing);
    }
}
