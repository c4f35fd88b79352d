/*
 * Checks the game's random helpers and its fight rules in one free fight of Blood against Blood.
 * game.random is replaced by a Random whose nextInt takes scripted values from rolls and returns
 * 99 once they run out. The first two values test randomInt and nextRandom directly. The test then
 * sets positions and health by hand, drives the player with turn, and waits on the opponent's
 * health after each hit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Battlefield's range, damage, gauge and random rules in a free fight of Blood against Blood,
 * where scripted rolls of 99 keep the opponent standing once it is in range.
 */
public class FightRulesTest {
    private static final LinkedList<Integer> rolls = new LinkedList<Integer>();

    /**
     * Holds the key until done reports that the move has begun, then releases it, so one call
     * gives one move; it waits at most 5000 ms.
     */
    private static void turn(int key, final Callable<Boolean> done) throws Exception {
        hold(key);
        waitUntil("the move is taken", done, 5000);
        release(key);
    }

    private static void waitForHealth(final Fighter fighter, final int health) throws Exception {
        waitUntil("the opponent has " + health, new Callable<Boolean>() {
            public Boolean call() {
                return fighter.health == health;
            }
        }, 5000);
    }

    @Test
    public void strikesLandIn34PixelsCombosScaleAndCostEnergyAndAKnockDownEndsTheFight() throws Exception {
        start();
        game.random = new Random() {
            public int nextInt() {
                return rolls.isEmpty() ? 99 : rolls.removeFirst();
            }
        };
        // In Java -7 % 3 is -1, and the result 2 shows that the bound is added back to keep the
        // value in 0..2.
        rolls.add(-7);
        assertEquals("negative rolls map into 0..bound-1", 2, game.randomInt(3));
        rolls.add(-250);
        assertEquals(50, game.nextRandom());

        toMainMenu(false);
        openMenuEntry(2);
        waitAt("chooseFighter");
        press(FIRE, FIRE);
        waitUntil("the opponent closes in and stands", new Callable<Boolean>() {
            public Boolean call() {
                // The opponent walks in until x is 34 and stands in state 0 before the player
                // acts.
                return game.inFight && game.rightFighter != null && game.rightFighter.x == 34
                        && game.rightFighter.state == 0;
            }
        });
        final Fighter player = game.leftFighter;
        final Fighter opponent = game.rightFighter;
        // Moving the opponent to x 46 puts it out of reach of the coming lunge.
        opponent.setPosition(46, 120);
        assertTrue(game.isBlocked());

        turn(GAME_A, new Callable<Boolean>() {
            public Boolean call() {
                return player.state == 11;
            }
        });
        // The lunge (state 11) carries the player forward until it is 34 pixels short of the
        // opponent; its strike was resolved earlier, at 40 pixels, so the opponent's health stays
        // at 100.
        waitUntil("the lunge ends 34 pixels away", new Callable<Boolean>() {
            public Boolean call() {
                return player.state == 0 && opponent.x - player.x == 34;
            }
        }, 5000);
        assertEquals("a strike resolved 40 pixels away misses", 100, opponent.health);

        // FIRE gives strike state 12, taking 5: 100 to 95.
        turn(FIRE, new Callable<Boolean>() {
            public Boolean call() {
                return player.state == 12;
            }
        });
        waitForHealth(opponent, 95);
        // Each combo key has to start the next step (state 14 with comboStep 2, 3, then 4) before
        // the next key is pressed. The damage grows by 2, 3 and 4: 95 to 93 to 90 to 86.
        final int[] combo = {GAME_A, FIRE, GAME_B};
        final int[] health = {93, 90, 86};
        for (int step = 0; step < 3; step++) {
            final int next = step + 2;
            turn(combo[step], new Callable<Boolean>() {
                public Boolean call() {
                    return player.state == 14 && player.comboStep == next;
                }
            });
            waitForHealth(opponent, health[step]);
        }
        // Three combo steps leave at most 10000 - 3 * 1400 = 5800 energy, and the gauge moves only
        // in whole hundreds.
        assertTrue("each combo step costs 1600 and each other tick gives 100", player.energy <= 10000 - 3 * 1400);
        assertEquals(0, player.energy % 100);
        waitUntil("the gauge refills to its cap", new Callable<Boolean>() {
            public Boolean call() {
                return player.energy == 10000;
            }
        }, 15000);

        // With health 2, one lunge knocks the opponent down; state 22 or 23 shows it, and health
        // stops at 0 rather than going below.
        opponent.health = 2;
        turn(GAME_A, new Callable<Boolean>() {
            public Boolean call() {
                return opponent.state == 22 || opponent.state == 23;
            }
        });
        assertEquals(0, opponent.health);
        waitUntil("the knocked-down fighter falls", new Callable<Boolean>() {
            public Boolean call() {
                return opponent.state == 23;
            }
        }, 5000);
        // A knock-down ends the free fight back on the main menu.
        waitAt("paintScreen", "runMainMenu");
    }
}
