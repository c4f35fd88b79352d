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
    int i = game.layers.getSize();
    // Removes from the top index down so the remaining indices stay valid while removing.
    for(i = i - 1; i >= 0; i--) game.layers.remove(game.layers.getLayerAt(i));
    game.buffer.setColor(0);
    game.buffer.fillRect(0, 0, game.width, game.height);
    game.buffer.setColor(0xFFFFFF);
    game.buffer.drawString(text, game.width / 2, game.height / 2, Graphics.HCENTER | Graphics.TOP);
    game.layers.paint(game.buffer, 0, 0);
    game.flushGraphics();
    // Busy-waits until a key is held, so the screen stays until the player presses something.
    do { game.keyStates = game.getKeyStates(); } while(game.keyStates == 0);
  }

} // class LoadingScreen
