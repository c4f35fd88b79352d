/*
 * Wraps a Sprite cut from one image strip into framecount equal frames, keeping its own copy of
 * the position and the current frame index.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite extends Renderable
{
	public Sprite sprite;
	public int frameCount; // кадров
	public int x;
	public int y;
	public int frameIndex;

	// horizontal - кадры расположены в одной строке
	public AnimatedSprite(Image img, int frameIndex, int nofw, int framecount, boolean horizontal)
	{
		this.frameCount = framecount;
		// A frame is width / framecount by full height, or the reverse when not horizontal; a
		// 96x24 strip with 4 frames gives 24x24 frames.
		if (horizontal)
			sprite = new Sprite(img, img.getWidth() / frameCount, img.getHeight());
		else
			sprite = new Sprite(img, img.getWidth(), img.getHeight() / frameCount);
		this.frameIndex = frameIndex;
	}

	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
		sprite.setPosition(x, y);
	}

	public final void update()
	{
	}
}
