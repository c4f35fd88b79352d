/*
 * Plays a free fight through the key helpers on one game that was started and brought to the menu
 * with toMainMenu(true). The steps run in name order and depend on one another. freeFight1 picks
 * both fighters on the portrait grid and starts the fight. freeFight2 takes its fighters from that
 * fight, then moves, blocks, lands a combo, uses the pause menu and knocks the opponent down.
 * freeFight3 uses the game's MusicPlayer after the fight.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A free fight chosen on the portrait grid, then fought under the AI. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

    @BeforeClass
    public static void toTheMenu() throws Exception {
        start();
        toMainMenu(true);
    }

    /**
     * Waits until the portrait sprite in the given slot shows the given frame.
     */
    private static void waitForPortrait(final int slot, final int frame) throws Exception {
        waitUntil("portrait " + slot + " shows fighter " + frame, new Callable<Boolean>() {
            public Boolean call() {
                return game.faceSprites[slot].sprite.getFrame() == frame;
            }
        });
    }

    @Test
    public void freeFight1_bothFightersAreChosenOnTheGridAndThenFight() throws Exception {
        openMenuEntry(2);
        waitAt("chooseFighter");
        // RIGHT moves the player's pick so slot 6 shows fighter 1; FIRE fixes it and DOWN moves on
        // to the opponent, whose slot 7 starts on portraitFrames[3].
        press(RIGHT);
        waitForPortrait(6, 1);
        press(FIRE, DOWN);
        waitForPortrait(7, game.portraitFrames[3]);
        press(RIGHT, RIGHT, RIGHT);
        waitForPortrait(7, game.portraitFrames[3]);
        press(RIGHT);
        waitForPortrait(7, 8);
        press(FIRE);
        waitUntil("the fight runs", new Callable<Boolean>() {
            public Boolean call() {
                return game.inFight && game.rightFighter != null;
            }
        });
        // The player's pick at frame 1 becomes faction 1, and the opponent's at frame 8 becomes
        // opponent 8.
        assertEquals(1, game.factionIndex);
        assertEquals(8, game.opponentId);
        assertEquals(100, game.leftFighter.maxHealth);
        assertEquals("level 0 of the opponent's definition", 100, game.rightFighter.maxHealth);
    }

    @Test
    public void freeFight2_movesStrikesBlocksCombosThePauseMenuAndAKnockDown() throws Exception {
        final Fighter player = game.leftFighter;
        final Fighter opponent = game.rightFighter;
        // Holding RIGHT gives the forward step (state 1) and holding UP gives the high block
        // (state 4); each key is released before the next.
        hold(RIGHT);
        waitUntil("the player steps forward", new Callable<Boolean>() {
            public Boolean call() {
                return player.state == 1 && player.x > 0;
            }
        });
        release(RIGHT);
        hold(UP);
        waitUntil("the player blocks high", new Callable<Boolean>() {
            public Boolean call() {
                return player.state == 4;
            }
        });
        release(UP);

        // Velina's first combo: a lunge (A) that hits, then fire while the opponent is still hurt.
        long end = System.currentTimeMillis() + 60000;
        boolean combo = false;
        while (!combo && System.currentTimeMillis() < end) {
            opponent.health = 100;
            player.health = 100;
            press(GAME_A);
            long turn = System.currentTimeMillis() + 700;
            while (!opponent.wasHit && System.currentTimeMillis() < turn) {
                Thread.sleep(10);
            }
            if (opponent.wasHit) {
                press(FIRE);
                long step = System.currentTimeMillis() + 700;
                while (player.state != 14 && System.currentTimeMillis() < step) {
                    Thread.sleep(10);
                }
                combo = player.state == 14;
            }
        }
        assertTrue("a combo starts after a landed lunge", combo);
        assertEquals(2, player.comboStep);
        waitUntil("the combo costs energy", new Callable<Boolean>() {
            public Boolean call() {
                return player.energy < 10000;
            }
        });

        // SOFT_RIGHT opens the pause menu, and inFight is false while it shows. The second entry
        // toggles soundEffectsOn, and the first entry resumes the fight.
        press(SOFT_RIGHT);
        waitAt("showPauseMenu", "runFight");
        assertFalse(game.inFight);
        assertTrue(game.soundEffectsOn);
        press(DOWN, FIRE);
        waitUntil("the menu toggles the hit sounds", new Callable<Boolean>() {
            public Boolean call() {
                return !game.soundEffectsOn;
            }
        });
        press(UP, FIRE);
        waitUntil("continue resumes the fight", new Callable<Boolean>() {
            public Boolean call() {
                return game.inFight && !at("showPauseMenu");
            }
        });

        strikeUntilTheFightEnds();
        waitAt("finishFight");
        // The knock-down leads to finishFight, which plays track 5; the opponent is left in state
        // 23.
        waitUntil("the knock-down plays the victory track", new Callable<Boolean>() {
            public Boolean call() {
                return game.soundPlayer.playing && game.soundPlayer.currentTrack == 5;
            }
        });
        assertEquals(23, opponent.state);
        waitAt("paintScreen", "runMainMenu");
    }

    @Test
    public void freeFight3_aTrackThatPlaysOnceCanBeFollowedAfterItHasEnded() throws Exception {
        // Track 5 plays once, and its Player closes when it ends. play(0) after that has to leave
        // a new started player on track 0.
        final MusicPlayer music = game.soundPlayer;
        music.play(5);
        waitUntil("the victory track ends and its player closes itself", new Callable<Boolean>() {
            public Boolean call() {
                return music.player.getState() == Player.CLOSED;
            }
        });
        music.play(0);
        assertEquals(0, music.currentTrack);
        assertEquals(Player.STARTED, music.player.getState());
    }
}
