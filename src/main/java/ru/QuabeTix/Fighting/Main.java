/*
 * Runs the game as a MIDlet. The constructor publishes the running object in the static instance,
 * and the first startApp gets the Display, builds a Battlefield, starts it and shows it. Later
 * startApp calls resume the canvas only if pauseApp paused it. destroyApp drops the canvas, calls
 * notifyDestroyed and clears instance, and quitGame asks the canvas to stop its game.
 */
package ru.QuabeTix.Fighting;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Battlefield;

public class Main extends MIDlet implements CommandListener {

    public Display display =null;
    private Battlefield canvas =null;

    public static Main instance = null;

    public Main() {
        //Запоминаем себя
        instance = this;
    }

    public void startGame() {
        display = Display.getDisplay(this);
        canvas = new Battlefield();
        // startGame runs before setCurrent, so the canvas is set up before it is first shown.
        canvas.startGame();

        display.setCurrent(canvas);
    }

    public void startApp() {
        // display stays null until startGame runs, so only the first startApp builds the game;
        // later calls, such as after a pauseApp, just resume it.
        if (display == null) {
            startGame();
        } else if (canvas != null && canvas.paused) {
            canvas.resume();
        }
    }

    public void pauseApp() {
        if (canvas != null && !canvas.paused) {
            canvas.pause();
        }
    }

    public void destroyApp(boolean unconditional) {
        canvas = null;
        System.gc();
        notifyDestroyed();
        instance = null;
    }

    public void commandAction(Command c, Displayable d) {
    }

    // Выход из игры
    public void quitGame() {
        if (canvas != null) {
            canvas.stopGame();
        }
    }
}
