/*
 * Base class whose update hook does nothing; TileMapLayer extends it.
 */
package unnamed;

public class Renderable {
  public void update() {}
}
