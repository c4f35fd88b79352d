/*
 * Tests Fighter's choices and movement checks directly, without key input, on the game from
 * Phone.start. @BeforeClass gives game.random a scripted source. @Before clears the rolls and
 * builds a fresh player (Blood) at x 0 and a computer fighter (EnglishOfficer, level 9) at x 40,
 * with fixed timings, skill 65 and a known plan. decide queues rolls and calls decideAction, and
 * the tests then read state, lastMove and the combo fields. Rolls are used in order, so each call
 * lists just the rolls its path takes; any left over would shift the next decision.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The computer fighter's choices and the moves' edge and gap checks, on the game's canvas while it
 * waits on its title, with its random source replaced by scripted rolls.
 */
public class FighterTest {
    private static final LinkedList<Integer> rolls = new LinkedList<Integer>();
    /**
     * Shared by all tests; each test sets leftFighter and rightFighter to its own fresh pair.
     */
    private static Battlefield game;
    private Fighter player;
    private Fighter ai;

    @BeforeClass
    public static void phone() throws Exception {
        game = Phone.start();
        game.random = new Random() {
            public int nextInt() {
                return rolls.isEmpty() ? 99 : rolls.removeFirst();
            }
        };
    }

    @Before
    public void fighters() throws Exception {
        rolls.clear();
        player = game.loader.createFighter("Blood", true, game, 0);
        ai = game.loader.createFighter("EnglishOfficer", false, game, 9);
        // level, health, random range, A, B - A, damage 11/12/13, C, D - C, E - D, F
        ai.timings = new AttackTimings(9, 120, 65, 50, 30, 5, 6, 7, 35, 30, 35, 50);
        // Fixing skill and the first plan keeps the roll bands and combo steps below independent
        // of the loaded data.
        ai.skill = 65;
        ai.attackPlans[0] = new int[] {0, 2, 3, 1, 2, 0, 0, 0};
        ai.planLengths = new int[] {4, 3};
        game.leftFighter = player;
        game.rightFighter = ai;
        player.setPosition(0, 120);
        ai.setPosition(40, 120);
    }

    private void decide(Integer... scripted) {
        for (Integer roll : scripted) {
            rolls.add(roll);
        }
        ai.decideAction();
    }

    @Test
    public void rollsFallIntoStandBlockAndStrikeBands() {
        // Roll 85 stands (state 0). A roll of 60 blocks, with 10 giving state 3 and lastMove 4,
        // and 70 giving state 4 and lastMove 5. A roll of 20 followed by 90 goes to the strikes,
        // where 10, 40 and 80 pick states 11, 12 and 13 with lastMove 1, 2 and 3.
        decide(85);
        assertEquals(0, ai.state);
        decide(60, 10);
        assertEquals(3, ai.state);
        assertEquals(4, ai.lastMove);
        decide(60, 70);
        assertEquals(4, ai.state);
        assertEquals(5, ai.lastMove);
        int[][] strikes = {{10, 11, 1}, {40, 12, 2}, {80, 13, 3}};
        for (int[] strike : strikes) {
            decide(20, 90, strike[0]);
            assertEquals(strike[1], ai.state);
            assertEquals(strike[2], ai.lastMove);
        }
        assertTrue(rolls.isEmpty());
    }

    @Test
    public void outOfRangeItClosesInBeforeAnyRoll() {
        // At x 100 the rival is out of range, so the fighter closes in (state 2) before any roll
        // and the 85 is left unused. Three updates cover 18 pixels, 6 each, and leave it standing.
        ai.setPosition(100, 120);
        decide(85);
        assertEquals(2, ai.state);
        assertEquals(0, ai.lastMove);
        assertEquals("no roll is used", 1, rolls.size());
        ai.update();
        ai.update();
        ai.update();
        assertEquals(82, ai.x);
        assertEquals(0, ai.state);
    }

    @Test
    public void theHistoryPickCountersThePlayersMostFrequentNextMove() {
        // counter[m] is the state expected when the player most often followed moves 1, 2 with
        // move m; for example, move 1 is answered with 13 and move 2 with 11.
        int[] counter = {0, 13, 11, 12, 12, 11};
        for (int move = 1; move <= 5; move++) {
            ai.moveHistory = new int[6][6][6];
            ai.moveHistory[1][2][move] = 5;
            player.olderMove = 0;
            player.previousMove = 1;
            player.lastMove = 2;
            decide(20);
            assertEquals("after moves 1, 2 the player most often did " + move, counter[move], ai.state);
            // Each decision also adds 1 to moveHistory for the player's last three moves, here 0,
            // 1, 2.
            assertEquals(1, ai.moveHistory[0][1][2]);
        }
        ai.moveHistory = new int[6][6][6];
        player.previousMove = 3;
        player.lastMove = 4;
        // With empty history, roll 20 goes on to the strike bands and takes 90 and then 10, as in
        // the first test.
        decide(20, 90, 10);
        assertEquals("no history falls back to the strike bands", 11, ai.state);
    }

    @Test
    public void aComboStartsAfterTheOpponentIsHitAndStepsThroughThePlan() {
        // A hit opponent plus lastMove 2 lets roll 10 start a combo. Step 2 plays
        // attackPlans[0][2] = 3, and a further decide with no rolls plays [3] = 1.
        player.wasHit = true;
        ai.lastMove = 2;
        decide(20, 10, 1);
        assertEquals(14, ai.state);
        assertEquals(2, ai.comboStep);
        assertEquals("1 of 3 plus 2", 3, ai.comboTarget);
        assertEquals(3, ai.lastMove);
        decide();
        assertEquals(3, ai.comboStep);
        assertEquals(1, ai.lastMove);
        decide(85);
        assertEquals("the target reached, a new choice is made", 0, ai.state);

        // At 4000 energy the same rolls cannot pay for a combo, so the third roll, 10, picks
        // strike 11 instead.
        ai.energy = 4000;
        ai.lastMove = 2;
        decide(20, 10, 10);
        assertEquals("too little energy strikes instead", 11, ai.state);
    }

    @Test
    public void trainingChoicesMapToMovesAndCloseInWhenFar() {
        // chooseAttack turns 0 and 1 into standing, 2 into 13, 3 into 11, and 4 and 5 into 12.
        // Choice 6 takes a roll: 0 gives 11 and 1 gives 13.
        int[][] choices = {{0, 0}, {1, 0}, {2, 13}, {3, 11}, {4, 12}, {5, 12}};
        for (int[] choice : choices) {
            ai.chooseAttack(choice[0]);
            assertEquals(choice[1], ai.state);
        }
        rolls.add(0);
        ai.chooseAttack(6);
        assertEquals(11, ai.state);
        rolls.add(1);
        ai.chooseAttack(6);
        assertEquals(13, ai.state);
        // From x 100, choices 5 and 6 both close in (state 2) instead of striking.
        ai.setPosition(100, 120);
        ai.chooseAttack(5);
        assertEquals(2, ai.state);
        ai.chooseAttack(6);
        assertEquals(2, ai.state);
    }

    @Test
    public void movesStopAtTheEdgesAndKeepTheirGap() {
        // A gap of 40 allows an advance, but at x 10 the gap is 30 and blocks it. The player
        // cannot retreat from x 5, the AI cannot retreat from x 35, and at x 101 the AI can no
        // longer advance.
        assertTrue(player.canAdvance());
        player.setPosition(10, 120);
        assertFalse("30 pixels to the rival", player.canAdvance());
        assertTrue(player.canRetreat());
        player.setPosition(5, 120);
        assertFalse("one step from the left edge", player.canRetreat());
        assertTrue(ai.canRetreat());
        ai.setPosition(35, 120);
        assertFalse(ai.canRetreat());
        ai.setPosition(100, 120);
        assertTrue(ai.canAdvance());
        ai.setPosition(101, 120);
        assertFalse("the right edge at 176", ai.canAdvance());

        ai.setPosition(40, 120);
        player.setPosition(0, 120);
        // A step (state 1) is driven by hand with update; after three updates the player stands at
        // x 12 in state 0.
        player.state = 1;
        player.update();
        player.update();
        player.update();
        assertEquals("the step stops 30 pixels short", 12, player.x);
        assertEquals(0, player.state);
    }
}
