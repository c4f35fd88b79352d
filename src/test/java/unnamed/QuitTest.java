/*
 * Choosing menu entry 7 nulls Main.instance, ends the game thread within 5 seconds and leaves
 * menuMainSprite null.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static unnamed.Phone.*;

import java.util.concurrent.Callable;

import org.junit.Test;

import ru.QuabeTix.Fighting.Main;

/** The quit entry ends the game thread and destroys the MIDlet. */
public class QuitTest {

    @Test
    public void quitEntryEndsRunAndDestroysTheMidlet() throws Exception {
        start();
        toMainMenu(false);
        openMenuEntry(7);
        waitUntil("the MIDlet is destroyed", new Callable<Boolean>() {
            public Boolean call() {
                return Main.instance == null;
            }
        });
        game.gameThread.join(5000);
        assertFalse(game.gameThread.isAlive());
        assertNull(game.menuMainSprite);
    }
}
