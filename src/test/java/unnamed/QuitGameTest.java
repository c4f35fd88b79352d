/*
 * Runs quitGame on a thread of its own, because it blocks until the game thread ends. The thread
 * must still be blocked while the menu loop runs, and must finish once menu entry 7 ends that
 * loop.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.concurrent.Callable;

import org.junit.Test;

import ru.QuabeTix.Fighting.Main;

/** Main.quitGame reaches Battlefield.stopGame, which waits for the game thread to end. */
public class QuitGameTest {

    @Test
    public void quitGameStopsTheGameAndWaitsForItsThread() throws Exception {
        start();
        toMainMenu(false);
        final Main midlet = Main.instance;
        Thread quitter = new Thread() {
            public void run() {
                midlet.quitGame();
            }
        };
        quitter.start();
        // Cleared threadStarted shows that stopGame has been reached.
        waitUntil("stopGame clears threadStarted", new Callable<Boolean>() {
            public Boolean call() {
                return !game.threadStarted;
            }
        });
        quitter.join(500);
        assertTrue("quitGame waits while the game runs", quitter.isAlive());
        // The quit entry makes the loop return, which releases quitGame.
        openMenuEntry(7);
        quitter.join(10000);
        assertFalse(quitter.isAlive());
        assertFalse(game.gameThread.isAlive());
    }
}
