/*
 * Plays the last campaign fight and the ending from the menu, then checks that the second heroine
 * can be chosen. Both steps share one started game and run in name order. step1 writes an empty
 * Save, turns on cheatMode and holds GAME_D at the load prompt to get a late preset. It then wins
 * stage 26 and walks through the fireworks, the unlock, the score and the name entry. step2
 * depends on the unlock that step1 wrote to record 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ending after the last fight, and the heroine it unlocks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {

    @BeforeClass
    public static void toTheMenu() throws Exception {
        start();
        toMainMenu(false);
    }

    @Test
    public void step1_theLastWinShowsFireworksUnlocksScoresAndTakesARankingName() throws Exception {
        // With a save written, the load prompt shows frame 1 and not the no-save frame 2 seen in
        // LoadGameTest.
        new Save().write();
        game.cheatMode = true;
        openMenuEntry(1);
        waitUntil("the prompt shows", new Callable<Boolean>() {
            public Boolean call() {
                return game.phraseSprite != null && game.phraseSprite.sprite.getFrame() == 1;
            }
        });
        // With cheatMode on, holding GAME_D at the prompt loads a preset whose health cap and max
        // health are both 300.
        hold(GAME_D);
        waitUntil("game D loads the late preset", new Callable<Boolean>() {
            public Boolean call() {
                return game.healthCap == 300 && game.maxHealth == 300;
            }
        });
        release(GAME_D);
        closeBoxesUntil("runFight");
        assertEquals(26, game.stage);
        assertEquals("the other heroine", 1, game.opponentId);
        winFight();
        closeBoxesUntil("showFireworks", "showEnding");
        // The half-second pause checks that the fireworks do not stop on their own; only the key
        // press moves on.
        Thread.sleep(500);
        assertTrue("fireworks go on until a key", at("showFireworks"));
        press(FIRE);
        waitUntil("the unlock is written", new Callable<Boolean>() {
            public Boolean call() {
                // Byte 1 of record 1 set to 1 marks the unlock, and phrase frame 4 is the prompt
                // shown with it.
                return record(1)[1] == 1 && game.phraseSprite.sprite.getFrame() == 4;
            }
        });
        press(FIRE);
        waitAt("showTextBox", "showScore", "showEnding");
        waitUntil("the final score shows the gold line", new Callable<Boolean>() {
            public Boolean call() {
                return game.menuPanel.text.startsWith(game.scoreLabels[0])
                        && game.menuPanel.text.contains(game.scoreLabels[9]);
            }
        });
        // The total is read once and reused in the expected table row; it has to fall between the
        // 3000 and 2000 rows for the name to land fourth.
        final int total = game.totalScore;
        assertTrue("the total ranks between 3000 and 2000", total > 2000 && total < 3000);
        closeBoxesUntil("enterName");
        // The keys move the entry cursor and pick with FIRE; the sequence enters the name that
        // appears in the fourth row below.
        press(RIGHT, FIRE, DOWN, RIGHT, RIGHT, FIRE, UP, LEFT, LEFT, LEFT, FIRE, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, UP,
                FIRE);
        waitAt("showTextBox", "showHighScores", "showEnding");
        waitUntil("the table takes the name fourth and drops the last entry", new Callable<Boolean>() {
            public Boolean call() {
                // Rows are joined with "|" and each score is right-aligned in five characters,
                // which is why the total is formatted with %5d.
                return game.menuPanel.text.equals(game.uiTexts[0] + " | 1. БОЦМАН    5000| | 2. ШТУРМАН   4000|"
                        + " | 3. МАТРОС    3000| | 4. БЛАД     " + String.format("%5d", total) + "| | 5. ЮНГА      2000|");
            }
        });
        press(FIRE);
        waitAt("paintScreen", "runMainMenu");
    }

    @Test
    public void step2_theEndingUnlocksTheSecondHeroine() throws Exception {
        openMenuEntry(0);
        // answer(true) answers the question after entry 0, and RIGHT then moves to the second
        // heroine, whose own text has to show.
        answer(true);
        waitAt("selectFaction");
        press(RIGHT);
        waitUntil("the second heroine's own text shows", new Callable<Boolean>() {
            public Boolean call() {
                return game.factionTexts[1].equals(game.topPanel.text);
            }
        });
        press(FIRE);
        closeBoxesUntil("showStoryDialogs", "playCampaign");
        assertEquals(1, game.factionIndex);
        // With faction 1, the fight table sends stage 26 against opponent 0, the other heroine, as
        // LoadGameTest also checks after a load.
        assertEquals(0, game.fightTable[26][0]);
        assertEquals(29, game.stage);
    }
}
