/*
 * Clears the Battlefield's layers, draws a centered white message on black, and blocks until a key
 * is pressed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen {

  public Battlefield game;

  /* initialization */

  public LoadingScreen(Battlefield game) {
    this.game = game;
  }

  /* show 'please wait' message */

  public final void showMessage(String text) {
    int i = game.sceneLayers.getSize();
    // Removes layers from the top index down so every remaining index stays valid as the manager
    // shrinks.
    for(i = i - 1; i >= 0; i--) game.sceneLayers.remove(game.sceneLayers.getLayerAt(i));
    game.graphics.setColor(0);
    game.graphics.fillRect(0, 0, game.designWidth, game.designHeight);
    game.graphics.setColor(0xFFFFFF);
    game.graphics.drawString(text, game.designWidth / 2, game.designHeight / 2, Graphics.HCENTER | Graphics.TOP);
    game.sceneLayers.paint(game.graphics, 0, 0);
    game.flushGraphics();
    // Busy-waits on the key states and returns as soon as any game key is held, so a key already
    // down on entry ends the wait at once.
    do { game.keys = game.getKeyStates(); } while(game.keys == 0);
  }

} // class LoadingScreen
