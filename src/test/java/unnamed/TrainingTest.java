/*
 * Drives the game through the Phone helpers from the main menu into the training fight, holds each
 * lesson's key until the lesson step advances, and then checks that the story resumes at stage 29.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The training fight, whose lessons advance as the taught moves succeed. */
public class TrainingTest {

    @Test
    public void lessonsAdvanceOnTheirMoveAndTheTrainingEndsAfterLessonSix() throws Exception {
        start();
        toMainMenu(false);
        openMenuEntry(0);
        waitAt("selectFaction");
        press(FIRE);
        answer(true);
        closeBoxesUntil("runTutorial");
        waitUntil("the training fight runs", new Callable<Boolean>() {
            public Boolean call() {
                return game.inFight && game.rightFighter != null;
            }
        });
        assertEquals(999, game.leftFighter.health);
        final Fighter teacher = game.rightFighter;
        int teacherHealth = teacher.health;
        // One key for each lesson step from 0 to 6, in the order the tutorial asks for them.
        int[] lessonKeys = {RIGHT, LEFT, FIRE, GAME_B, GAME_A, UP, DOWN};
        for (int lesson = 0; lesson < 7; lesson++) {
            assertEquals(lesson, game.tutorialStep);
            final int next = lesson + 1;
            hold(lessonKeys[lesson]);
            waitUntil("lesson " + lesson + " is learnt", new Callable<Boolean>() {
                public Boolean call() {
                    // The last lesson never reaches step 7: the training ends instead, so leaving
                    // runTutorial also ends the wait, and step 6 is checked afterwards.
                    return game.tutorialStep == next || !at("runTutorial");
                }
            }, 60000);
            release(lessonKeys[lesson]);
        }
        assertEquals("the player deals no damage in training", teacherHealth, teacher.health);
        waitAt("showStoryDialogs", "offerTraining");
        assertTrue(game.tutorialStep == 6);
        closeBoxesUntil("showStoryDialogs", "playCampaign");
        assertEquals(29, game.stage);
    }
}
