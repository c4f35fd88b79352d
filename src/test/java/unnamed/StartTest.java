package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The two logos and the title show, a key asks about sound, and the answer opens the menu. */
public class StartTest {

    /** Waits until the screen at (x, y) shows the pixel (px, py) of the image drawn at (x - px, y - py). */
    private static void waitForPicture(final String image, final int px, final int py, final int x, final int y)
            throws Exception {
        final int colour = ImageIO.read(Battlefield.class.getResource("/ru/QuabeTix/Fighting/res/" + image))
                .getRGB(px, py) & 0xFFFFFF;
        waitUntil(image + " is on the screen", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return pixel(x, y) == colour;
            }
        }, 10000);
    }

    @Test
    public void logosThenTitleThenTheSoundQuestionLeadToTheMenu() throws Exception {
        start();
        waitForPicture("logo_akella.png", 10, 10, 54, 54);
        waitForPicture("logo_quabetix.png", 10, 10, 51, 62);
        waitForPicture("title.png", 2, 2, 2, 2);
        assertTrue(at("showTitleScreen"));
        toMainMenu(false);
        assertFalse(game.soundEnabled);
        assertFalse(game.musicOn);
        assertFalse(game.soundPlayer.playing);
        assertTrue(game.menuMainSprite.sprite.isVisible());
    }
}
