/*
 * Checks the shop's prices and buttons, then the score and the save at the end of a node. Both
 * steps load a Save through main menu entry 1, and both end on the main menu. They run in name
 * order on one emulator with sound off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shop's offers and buttons, and the score and save at a node's end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    @BeforeClass
    public static void toTheMenu() throws Exception {
        start();
        toMainMenu(false);
    }

    private static void waitForGold(final int gold) throws Exception {
        waitUntil("gold is " + gold, new Callable<Boolean>() {
            public Boolean call() {
                // Also waiting for no open question makes sure a purchase is complete before the
                // test looks at the other fields.
                return game.gold == gold && !at("confirm");
            }
        });
    }

    @Test
    public void step1_offersCostGoldAtTheTiersPricesAndTheSecondButtonEndsTheCampaign() throws Exception {
        Save save = new Save();
        save.health = 95;
        save.maxHealth = 100;
        save.gold = 400;
        load(save);
        openShop();

        // The first offer heals. Health 95 of 100 leaves a gap of 5, which costs 10 at 2 a point,
        // so gold goes from 400 to 390.
        press(FIRE);
        waitForGold(390);
        assertEquals("a heal fills the gap at 2 a point", 100, game.health);
        assertEquals(100, game.maxHealth);

        // The next fire asks first. No leaves the cap at 100, and yes pays 150, so gold goes from
        // 390 to 240.
        press(FIRE);
        waitAt("confirm", "runUpgradeShop");
        answer(false);
        Thread.sleep(300);
        assertEquals(100, game.healthCap);
        press(FIRE);
        answer(true);
        waitForGold(240);
        assertEquals("the cap step costs 150 at cap 100", 200, game.healthCap);

        // This fire raises maxHealth and health by 10 for 30 gold, 3 a point at cap 200, so gold
        // goes from 240 to 210.
        press(FIRE);
        waitForGold(210);
        assertEquals("a raise costs 3 a point at cap 200", 110, game.maxHealth);
        assertEquals(110, game.health);

        // The offer to the right asks with uiTexts[13]. Yes costs 200, leaving 10 gold. Strength
        // goes from 3 to 6, agility from 8 to 16 and endurance from 5 to 10.
        press(RIGHT, FIRE);
        waitAt("confirm", "runUpgradeShop");
        assertEquals(game.uiTexts[13], game.topPanel.text);
        answer(true);
        waitForGold(10);
        assertEquals(6, game.strength);
        assertEquals(16, game.agility);
        assertEquals(10, game.endurance);

        // With 10 gold, neither offer asks anything or changes any value.
        press(FIRE, LEFT, FIRE);
        Thread.sleep(500);
        assertFalse("too little gold asks nothing", at("confirm"));
        assertEquals(10, game.gold);
        assertEquals(6, game.strength);
        assertEquals(110, game.health);

        // DOWN reaches the buttons, and RIGHT selects button 1, which ends the campaign. The menu
        // then shows with the cursor on entry 0.
        press(DOWN, RIGHT, FIRE);
        waitAt("paintScreen", "runMainMenu");
        assertEquals(game.menuCursorPos[0][1], game.cursorSprite.y);
    }

    @Test
    public void step2_aNodesLastWinShowsTheScoreAddsItToTheTotalAndSaves() throws Exception {
        Save save = new Save();
        save.totalScore = 1000;
        load(save);
        leaveShop(true);
        waitAt("showMap");
        press(FIRE);
        // The default Save ends node 1 at stage 2, so the fights are stages 3, 4 and 5. Only the
        // last one ends the node.
        for (int stage = 3; stage <= 5; stage++) {
            closeBoxesUntil("runFight");
            assertEquals(stage, game.stage);
            winFight();
        }
        closeBoxesUntil("grantReward");
        closeBoxesUntil("showTextBox", "showScore");
        waitUntil("the score shows", new Callable<Boolean>() {
            public Boolean call() {
                return game.menuPanel.text.startsWith(game.scoreLabels[0]);
            }
        });
        int points = game.healthLeftTotal * 5 + game.damageDealt + game.perfectCount * 20 + game.goodCount * 50
                + game.badCount * 80 + game.excellentCount * 200;
        assertTrue(game.healthLeftTotal > 0);
        // Integer division rounds down: for example, 101 points give a round score of 151.
        assertEquals("difficulty 0 scales faction 0 by 3/2", points * 3 / 2, game.roundScore);
        assertEquals(1000 + game.roundScore, game.totalScore);
        int total = game.totalScore;
        openShop();
        // By the time the shop opens, healthLeftTotal is back to 0 and record 2 is written.
        assertEquals(0, game.healthLeftTotal);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record(2)));
        // In Save.write's layout, gold is the short at offset 10 and the stage is byte 12.
        // Skipping 23 more bytes from offset 13 lands on the total score int at offset 36.
        saved.skipBytes(10);
        assertEquals(game.gold, saved.readShort());
        assertEquals(5, saved.readByte());
        saved.skipBytes(23);
        assertEquals(total, saved.readInt());
        // Button 1 ends the campaign and returns to the menu.
        leaveShop(false);
        waitAt("paintScreen", "runMainMenu");
    }
}
