/*
 * Builds a MIDP Sprite from the strip image named by data.value, sliced into data.id frames of
 * equal width and full image height.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimSprite {

  private Image image;
  public Sprite sprite;
  public Tag data;

  /* initialization */

  public AnimSprite(Tag sprdat) throws IOException {
    data = sprdat;
    image = Image.createImage(data.value);
    // Frame width is the image width over data.id, so a 600-pixel strip with id 6 gives 100-pixel
    // frames.
    sprite = new Sprite(image, image.getWidth() / data.id, image.getHeight());
    image = null;
    System.gc();
  }

} // class AnimSprite
