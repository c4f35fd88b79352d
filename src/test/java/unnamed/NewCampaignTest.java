/*
 * Starts with sound off and writes an old save. It then begins a new campaign from entry 0 and
 * checks the overwrite question, the faction choice and the new save. Step 2 picks up at the
 * training question that step 1 leaves open, so the two steps must run in name order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new campaign over an old save, then its first fight lost. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewCampaignTest {

    @BeforeClass
    public static void toTheMenu() throws Exception {
        start();
        toMainMenu(false);
    }

    private static void waitForText(final String text) throws Exception {
        waitUntil("the panel shows " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(game.topPanel.text);
            }
        });
    }

    @Test
    public void step1_newCampaignAsksBeforeOverwritingLocksTheSecondHeroineSavesAndOffersTraining()
            throws Exception {
        // Writes the default Save with 77 gold to record 2 and sets record 1 byte 2 to 0. It keeps
        // a copy of record 2 to compare against later.
        Save old = new Save();
        old.gold = 77;
        old.write();
        byte[] saved = record(2);

        openMenuEntry(0);
        waitAt("confirm", "playCampaign");
        answer(false);
        waitAt("paintScreen", "runMainMenu");
        assertArrayEquals("a no keeps the old save", saved, record(2));

        // The cursor is still on entry 0, so fire reopens the question, and yes overwrites the
        // save.
        press(FIRE);
        answer(true);
        waitAt("selectFaction");
        waitForText(game.factionTexts[0]);
        press(RIGHT);
        // One RIGHT moves the choice to the entry whose text is factionTexts[2].
        waitForText(game.factionTexts[2]);
        press(FIRE);
        // The test allows 300 ms for fire to take effect. The game must still be choosing after
        // that.
        Thread.sleep(300);
        assertTrue("the locked heroine cannot be taken", at("selectFaction"));
        press(LEFT);
        waitForText(game.factionTexts[0]);
        press(FIRE);

        waitAt("confirm", "offerTraining");
        assertEquals(0, game.factionIndex);
        assertEquals(29, game.stage);
        assertEquals(9, game.currentNode);
        assertEquals(60, game.health);
        assertEquals(1, game.fightTable[26][0]);
        assertEquals(1, record(1)[0]);
        byte[] fresh = record(2);
        // The offsets follow Save.write's layout, with shorts high byte first. Byte 0 is the
        // faction and bytes 3 and 4 hold maxHealth, so byte 4 is 60. Bytes 10 and 11 hold gold, so
        // byte 11 is 0. Byte 12 is the stage, 29.
        assertEquals("faction", 0, fresh[0]);
        assertEquals("max health", 60, fresh[4]);
        assertEquals("gold", 0, fresh[11]);
        assertEquals("stage", 29, fresh[12]);
    }

    @Test
    public void step2_aLostCampaignFightCountsTheLossAsksToReloadAndPreselectsLoad() throws Exception {
        // No to training leads through text boxes into the fight. Record 1 byte 2 counts losses
        // and is still 0.
        answer(false);
        closeBoxesUntil("runFight");
        assertEquals(0, record(1)[2]);
        loseFight();
        waitAt("confirm", "runFight");
        waitForText(game.promptTexts[22]);
        // No to reloading goes to the menu. The loss is now counted, and the cursor rests on entry
        // 1 instead of 0.
        answer(false);
        waitAt("paintScreen", "runMainMenu");
        assertEquals(1, record(1)[2]);
        assertEquals(game.menuCursorPos[1][1], game.cursorSprite.y);
    }
}
