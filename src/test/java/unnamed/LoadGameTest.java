/*
 * Covers the load prompt on one shared game, with the steps in name order. step1 expects the
 * no-save prompt frame, so it comes before any save is written. step2 and step3 write a Save
 * through load, reach the shop with openShop and go back to the menu with leaveShop(false), so
 * each later step starts from the menu. step3 reads the records back with record to see what the
 * difficulty answer stored.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The load prompt, with and without a save, and the difficulty question after losses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoadGameTest {

    @BeforeClass
    public static void toTheMenu() throws Exception {
        start();
        toMainMenu(false);
    }

    @Test
    public void step1_withoutASaveThePromptSaysSoAndAKeyReturnsToTheMenu() throws Exception {
        openMenuEntry(1);
        waitUntil("the no-save prompt shows", new Callable<Boolean>() {
            public Boolean call() {
                return at("loadGame") && game.phraseSprite != null && game.phraseSprite.sprite.getFrame() == 2;
            }
        });
        press(FIRE);
        waitAt("paintScreen", "runMainMenu");
        // Backing out of the prompt leaves stage and maxHealth at 0, so nothing was loaded.
        assertEquals(0, game.stage);
        assertEquals(0, game.maxHealth);
    }

    @Test
    public void step2_record2RestoresEveryFieldInSaveGamesOrder() throws Exception {
        // Every field gets its own distinct value, so a field read from the wrong place shows up
        // as a mismatch.
        Save save = new Save();
        save.factionIndex = 1;
        save.healthCap = 200;
        save.maxHealth = 150;
        save.health = 120;
        save.strength = 14;
        save.agility = 12;
        save.endurance = 6;
        save.gold = 321;
        save.stage = 11;
        save.returnStage = 9;
        save.currentNode = 4;
        save.nodeStates = new int[] {0, 2, 2, 2, 2, 0, 0, 0, 0, 0};
        save.nextNodes = new int[] {5, 6};
        save.selectedChoice = 1;
        save.difficulty = 1;
        save.savedPerfect = 3;
        save.savedGood = 4;
        save.savedBad = 5;
        save.savedExcellent = 2;
        save.totalScore = 54321;
        load(save);
        openShop();
        assertEquals(1, game.factionIndex);
        // Loading faction 1 also sets the fight table, so fights 26 and 27 face opponent 0.
        assertEquals("fights 26 and 27 face the other heroine", 0, game.fightTable[26][0]);
        assertEquals(0, game.fightTable[27][0]);
        assertEquals(200, game.healthCap);
        assertEquals(150, game.maxHealth);
        assertEquals(120, game.health);
        assertEquals(14, game.strength);
        assertEquals(12, game.agility);
        assertEquals(6, game.endurance);
        assertEquals(321, game.gold);
        assertEquals(11, game.stage);
        assertEquals(9, game.returnStage);
        assertEquals(4, game.currentNode);
        assertArrayEquals(save.nodeStates, game.nodeStates);
        assertArrayEquals(save.nextNodes, game.nextNodes);
        assertEquals(1, game.selectedChoice);
        assertEquals(1, game.difficulty);
        assertEquals(3, game.savedPerfect);
        assertEquals(4, game.savedGood);
        assertEquals(5, game.savedBad);
        assertEquals(2, game.savedExcellent);
        assertEquals(54321, game.totalScore);
        leaveShop(false);
        waitAt("paintScreen", "runMainMenu");
    }

    @Test
    public void step3_afterThreeLossesTheDifficultyQuestionRaisesTheDifficultyAndSaves() throws Exception {
        Save save = new Save();
        // Three losses make loading ask the difficulty question first. Yes raises the difficulty
        // to 1, stores it at byte 28 of record 2, and clears the loss count at byte 2 of record 1.
        save.losses = 3;
        load(save);
        waitAt("confirm", "loadGame");
        answer(true);
        openShop();
        assertEquals(1, game.difficulty);
        assertEquals("the raise is saved", 1, record(2)[28]);
        assertEquals("and the loss count cleared", 0, record(1)[2]);
        leaveShop(false);
        waitAt("paintScreen", "runMainMenu");
    }
}
