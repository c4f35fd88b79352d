/*
 * Drives one started game through the Phone key helpers from the main menu into campaign rounds
 * and checks the game's fields at each step. The tests share that game and run in name order:
 * @BeforeClass reaches the menu once, and each test ends with leaveTheCampaign so the next can
 * open a menu entry or load a save. map0 plays a fresh round up to the map choice. storyFight
 * loads a Save, takes a map choice and follows the scene picture, story fight, reward and the
 * chosen node's first fight. map3 reaches the bonus spot by pressing LEFT on the map.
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

/** A campaign round and the map's branches: story fights 27 and 28 and the bonus fight. Each step ends on the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignRoundTest {

    @BeforeClass
    public static void toTheMenu() throws Exception {
        start();
        toMainMenu(false);
    }

    /**
     * Waits for the map with the given choice selected and its flag sprite present; map3 passes -1
     * for the bonus spot to the left of choice 0.
     */
    private static void waitForMapChoice(final int choice) throws Exception {
        waitUntil("the map offers choice " + choice, new Callable<Boolean>() {
            public Boolean call() {
                return at("showMap") && game.selectedChoice == choice && game.flagSprite != null;
            }
        });
    }

    /**
     * Leaves the running fight, waits for the main menu loop to paint and then presses UP, so the
     * next test starts from the menu.
     */
    private static void leaveTheCampaign() throws Exception {
        leaveFight();
        waitAt("paintScreen", "runMainMenu");
        press(UP);
    }

    @Test
    public void map0_aRoundPlaysDialogsFightRewardAndTheMapChoice() throws Exception {
        // Entry 0 leads to the faction choice; FIRE takes the faction on offer and answer(false)
        // answers the question that follows it.
        openMenuEntry(0);
        waitAt("selectFaction");
        press(FIRE);
        answer(false);
        waitAt("showStoryDialogs", "playCampaign");
        // A fresh round starts at stage 29, with three dialogs before its fight and one after it.
        assertEquals(3, game.beforeDialogCount[29]);
        closeBoxesUntil("runFight", "playCampaign");
        assertEquals(2, game.opponentId);
        winFight();
        assertEquals(1, game.afterDialogCount[29]);
        closeBoxesUntil("grantReward");
        // The first win from an empty purse pays 100 gold.
        assertEquals(100, game.gold);
        closeBoxesUntil("showStoryDialogs", "advanceStage");
        closeBoxesUntil("showMap");
        waitForMapChoice(0);
        // After the first fight nodes 1 and 2 are on offer with state 1; the node that is taken
        // turns to 2, as checked below for node 2.
        assertArrayEquals(new int[] {0, 1, 1, 0, 0, 0, 0, 0, 0, 0}, game.nodeStates);
        press(RIGHT);
        waitForMapChoice(1);
        press(FIRE);
        // Taking node 2 moves the stage to 3, which is (2 - 1) * 3, the node's first fight by the
        // same rule storyFight checks.
        waitUntil("the round moves to node 2", new Callable<Boolean>() {
            public Boolean call() {
                return game.stage == 3;
            }
        });
        assertEquals(2, game.currentNode);
        assertEquals(2, game.nodeStates[2]);
        // Node 1 was not taken, so it fills both slots of nextNodes.
        assertArrayEquals("the node not taken stays on offer", new int[] {1, 1}, game.nextNodes);
        assertEquals(60, game.health);
        leaveTheCampaign();
    }

    /**
     * From the shop of the save, the map choice leads to scene picture {@code scene} and its story
     * fight; the win pays its reward and the campaign goes on with the chosen node's first fight.
     */
    private static void storyFight(Save save, int[] offered, int choice, int scene, int opponent, int reward)
            throws Exception {
        load(save);
        leaveShop(true);
        waitForMapChoice(0);
        assertArrayEquals(offered, game.nextNodes);
        // Choice 0 is already selected when the map opens, so only choice 1 needs a DOWN.
        if (choice == 1) {
            press(DOWN);
            waitForMapChoice(1);
        }
        press(FIRE);
        // The anonymous Callable can only read a final local, hence the copy of scene.
        final int frame = scene;
        // The picture frame and the caption have to match; sceneTexts is indexed from 0, so scene
        // 1 shows sceneTexts[0].
        waitUntil("scene picture " + scene + " shows with its caption", new Callable<Boolean>() {
            public Boolean call() {
                return game.mainSprite != null && game.mainSprite.sprite.isVisible()
                        && game.mainSprite.sprite.getFrame() == frame
                        && game.sceneTexts[frame - 1].equals(game.menuPanel.text);
            }
        });
        closeBoxesUntil("runFight");
        int node = offered[choice];
        // Story fights sit at stage 26 + scene, giving 27 for scene 1 and 28 for scene 2.
        // returnStage is the chosen node's first stage: node 3 gives 6 and node 8 gives 21.
        assertEquals(26 + scene, game.stage);
        assertEquals((node - 1) * 3, game.returnStage);
        assertEquals(opponent, game.opponentId);
        winFight();
        closeBoxesUntil("grantReward");
        assertEquals(reward, game.gold);
        // After the reward the campaign goes straight to the fight at returnStage, on the chosen
        // node.
        closeBoxesUntil("runFight");
        assertEquals((node - 1) * 3, game.stage);
        assertEquals(node, game.currentNode);
        leaveTheCampaign();
    }

    @Test
    public void map1_leavingNodeTwoGoesThroughSceneOneAndStoryFight27() throws Exception {
        Save save = new Save();
        // At stage 5 on node 2, with nodes 1 and 2 taken, the map offers nodes 3 and 4. Choice 0
        // takes node 3 through scene 1, against opponent 1, for 100 gold.
        save.stage = 5;
        save.currentNode = 2;
        save.nodeStates = new int[] {0, 2, 2, 0, 0, 0, 0, 0, 0, 0};
        storyFight(save, new int[] {3, 4}, 0, 1, 1, 100);
    }

    @Test
    public void map2_leavingTheFiveSixPairGoesThroughSceneTwoAndStoryFight28() throws Exception {
        // At stage 17 on node 6, choice 1 of {7, 8} takes node 8 through scene 2, against opponent
        // 5, for 400 gold, and then returns to stage (8 - 1) * 3 = 21.
        Save save = new Save();
        save.stage = 17;
        save.currentNode = 6;
        save.nodeStates = new int[] {0, 2, 2, 2, 2, 2, 2, 0, 0, 0};
        save.nextNodes = new int[] {5, 5};
        storyFight(save, new int[] {7, 8}, 1, 2, 5, 400);
    }

    @Test
    public void map3_theBonusFightIsOfferedOnceWhenHurtAndPoor() throws Exception {
        Save save = new Save();
        save.stage = 8;
        save.currentNode = 3;
        // Health 30 with an empty purse is the hurt and poor case that puts the bonus spot on the
        // map.
        save.health = 30;
        save.nodeStates = new int[] {0, 2, 2, 2, 1, 0, 0, 0, 0, 0};
        save.nextNodes = new int[] {4, 4};
        load(save);
        leaveShop(true);
        waitForMapChoice(0);
        press(LEFT);
        waitForMapChoice(-1);
        assertEquals("the bonus spot's flag", 3, game.flagSprite.sprite.getFrame());
        press(FIRE);
        closeBoxesUntil("runFight");
        // The bonus fight runs at stage 31 and sets afterBonusFight.
        assertEquals(31, game.stage);
        assertTrue(game.afterBonusFight);
        winFight();
        closeBoxesUntil("grantReward");
        assertEquals(350, game.gold);
        leaveShop(true);
        waitForMapChoice(0);
        // After the bonus win, LEFT from choice 0 reaches choice 1 and a second LEFT comes back to
        // 0, so the bonus spot is not offered again.
        press(LEFT);
        waitForMapChoice(1);
        press(LEFT);
        waitForMapChoice(0);
        press(FIRE);
        closeBoxesUntil("runFight");
        // Node 4 then starts at stage (4 - 1) * 3 = 9.
        assertEquals(9, game.stage);
        assertEquals(4, game.currentNode);
        leaveTheCampaign();
    }
}
