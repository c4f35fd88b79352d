/*
 * Wraps a MIDP TiledLayer of cols by rows cells together with the grid and tile sizes it was built
 * with, so callers can read those sizes and move the layer.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/* one tile map background layer */

public final class TileMapLayer extends Renderable {

  public TiledLayer layer;

  public int cols, rows;

  public int tileWidth, tileHeight;

  /* initialization */

  public TileMapLayer(int cols, int rows, Image image, int tilewidth, int tileheight) {
    this.cols = cols;
    this.rows = rows;
    tileWidth = tilewidth;
    tileHeight = tileheight;
    // TiledLayer starts with every cell 0, which is empty, and the image must split into whole
    // tiles of the given size.
    layer = new TiledLayer(this.cols, this.rows, image, this.tileWidth, this.tileHeight);
  }

  /* move */

  public final void setPosition(int x, int y) {
    layer.setPosition(x, y);
  }

} // class TileMapLayer
