package unnamed;

import static org.junit.Assert.fail;

import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import ru.QuabeTix.Fighting.Main;

/**
 * Runs the MIDlet in MicroEmulator inside the test JVM (one per JVM) and presses its keys. The game
 * busy-waits on real time, so every step waits for a state, with a bound.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
    /** The number keys that the default device maps to the game actions A, B, C and D. */
    static final int GAME_A = '1', GAME_B = '3', GAME_C = '7', GAME_D = '9';

    static Battlefield game;

    private Phone() {
    }

    /** Starts the MIDlet with the emulator's in-memory record stores and returns its canvas. */
    static Battlefield start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", Main.class.getName()});
        waitUntil("the canvas is shown", new Callable<Boolean>() {
            public Boolean call() {
                return Main.instance != null && Main.instance.display != null
                        && Main.instance.display.getCurrent() instanceof Battlefield;
            }
        });
        game = (Battlefield) Main.instance.display.getCurrent();
        return game;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * The emulator records a press in two steps that getKeyStates does not lock against; holding the
     * canvas's lock, which getKeyStates takes, keeps the game loops from reading between them.
     */
    static void hold(int key) {
        synchronized (game) {
            display().keyPressed(key);
        }
    }

    static void release(int key) {
        synchronized (game) {
            display().keyReleased(key);
        }
    }

    /**
     * Menus act on a change of the key state, so a press counts only once the loop has seen the
     * last release: outside fights, where keys holds a pending move, each press waits (briefly) for
     * keys to read 0.
     */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            for (int i = 0; i < 100 && !game.inFight && game.keys != 0; i++) {
                Thread.sleep(20);
            }
            hold(key);
            Thread.sleep(100);
            release(key);
            Thread.sleep(150);
        }
    }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        waitUntil(what, condition, 30000);
    }

    static void waitUntil(String what, Callable<Boolean> condition, long boundMs) throws Exception {
        long end = System.currentTimeMillis() + boundMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what + "; the game is at " + where());
            }
            Thread.sleep(20);
        }
    }

    /** True while the game thread runs the given Battlefield methods, each called by the next. */
    static boolean at(String... methods) {
        StackTraceElement[] stack = game.gameThread.getStackTrace();
        int next = 0;
        for (int i = 0; i < stack.length && next < methods.length; i++) {
            if (stack[i].getClassName().equals(Battlefield.class.getName())
                    && stack[i].getMethodName().equals(methods[next])) {
                next++;
            }
        }
        return next == methods.length;
    }

    static void waitAt(final String... methods) throws Exception {
        waitUntil("the game runs " + String.join(" in ", methods), new Callable<Boolean>() {
            public Boolean call() {
                return at(methods);
            }
        });
    }

    static String where() {
        StringBuilder text = new StringBuilder();
        for (StackTraceElement e : game.gameThread.getStackTrace()) {
            if (e.getClassName().startsWith("unnamed.")) {
                text.append(' ').append(e.getMethodName()).append(':').append(e.getLineNumber());
            }
        }
        return game.gameThread.isAlive() ? text.toString() : "(game thread ended)";
    }

    /** The colour of one pixel of the screen buffer that flushGraphics shows. */
    static int pixel(int x, int y) throws Exception {
        java.lang.reflect.Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) buffer.get(game)).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** From the title loop, answers the sound question and waits for the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        waitAt("showTitleScreen");
        waitUntil("the title waits for a key", new Callable<Boolean>() {
            public Boolean call() {
                return game.background != null && at("showTitleScreen") && !at("delay");
            }
        });
        press(FIRE);
        waitAt("confirm", "showTitleScreen");
        if (!sound) {
            press(RIGHT);
        }
        press(FIRE);
        waitAt("paintScreen", "runMainMenu");
    }

    /** From the top of the main menu, moves down to the entry and opens it. */
    static void openMenuEntry(int entry) throws Exception {
        waitAt("paintScreen", "runMainMenu");
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Answers the open yes/no question: the cursor starts on yes, and any direction moves it. */
    static void answer(boolean yes) throws Exception {
        waitAt("confirm");
        if (!yes) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** Closes text boxes with fire, one at a time, until the game runs the given methods. */
    static void closeBoxesUntil(final String... methods) throws Exception {
        closeBoxesUntil("the game runs " + String.join(" in ", methods), new Callable<Boolean>() {
            public Boolean call() {
                return at(methods);
            }
        });
    }

    private static void closeBoxesUntil(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("boxes did not lead until " + what + "; the game is at " + where());
            }
            if (at("showTextBox") && !at("delay") && !at("waitForKeyRelease")) {
                press(FIRE);
            }
            Thread.sleep(50);
        }
    }

    private static void waitForFight() throws Exception {
        waitUntil("a fight runs", new Callable<Boolean>() {
            public Boolean call() {
                return game.inFight && game.rightFighter != null;
            }
        });
    }

    private static final Random strikes = new Random();

    /**
     * With cheatMode set, game D drops the opponent to 1 health; strikes then follow until the fight
     * ends. They are A, fire or B at random, since the computer learns a repeated move from its
     * history and counters it. Game D is let go first: while a key is held, every poll overwrites a
     * strike that no tick has taken yet.
     */
    static void strikeUntilTheFightEnds() throws Exception {
        game.cheatMode = true;
        hold(GAME_D);
        waitUntil("game D drops the opponent to 1 health", new Callable<Boolean>() {
            public Boolean call() {
                return game.rightFighter.health == 1;
            }
        });
        release(GAME_D);
        int[] keys = {GAME_A, FIRE, GAME_B};
        long end = System.currentTimeMillis() + 60000;
        while (at("runFight") && game.inFight && System.currentTimeMillis() < end) {
            press(keys[strikes.nextInt(keys.length)]);
        }
    }

    static void winFight() throws Exception {
        waitForFight();
        strikeUntilTheFightEnds();
        waitUntil("the fight is over", new Callable<Boolean>() {
            public Boolean call() {
                return !at("runFight");
            }
        });
    }

    /** Leaves the player on 1 health and waits until the opponent knocks her down. */
    static void loseFight() throws Exception {
        waitForFight();
        final Fighter player = game.leftFighter;
        player.health = 1;
        waitUntil("the player is down", new Callable<Boolean>() {
            public Boolean call() {
                return player.state == 23;
            }
        }, 60000);
    }

    static byte[] record(int id) {
        byte[] data = new byte[128];
        new SaveData("CaptainBlood").readRecord(id, data);
        return data;
    }

    static void writeRecord(int id, byte[] data) {
        new SaveData("CaptainBlood").writeRecord(id, data);
    }

    /** A campaign state written to record 2 the way saveGame writes it; a node-end state by default. */
    static final class Save {
        int factionIndex = 0, healthCap = 100, maxHealth = 60, health = 60, strength = 3, agility = 8,
                endurance = 5, gold = 0, stage = 2, returnStage = 0, currentNode = 1;
        int[] nodeStates = {0, 2, 1, 0, 0, 0, 0, 0, 0, 0};
        int[] nextNodes = {2, 2};
        int selectedChoice = 0, difficulty = 0, savedPerfect = 0, savedGood = 0, savedBad = 0,
                savedExcellent = 0, totalScore = 0;
        /** Lost fights since the save: byte 2 of record 1, which saveGame clears. */
        int losses = 0;

        void write() {
            SaveData save = new SaveData("CaptainBlood");
            save.beginWrite();
            save.writeByte((byte) factionIndex);
            save.writeShort((short) healthCap);
            save.writeShort((short) maxHealth);
            save.writeShort((short) health);
            save.writeByte((byte) strength);
            save.writeByte((byte) agility);
            save.writeByte((byte) endurance);
            save.writeShort((short) gold);
            save.writeByte((byte) stage);
            save.writeByte((byte) returnStage);
            save.writeByte((byte) currentNode);
            for (int node = 0; node < 10; node++) {
                save.writeByte((byte) nodeStates[node]);
            }
            save.writeByte((byte) nextNodes[0]);
            save.writeByte((byte) nextNodes[1]);
            save.writeByte((byte) selectedChoice);
            save.writeByte((byte) difficulty);
            save.writeShort((short) savedPerfect);
            save.writeShort((short) savedGood);
            save.writeShort((short) savedBad);
            save.writeByte((byte) savedExcellent);
            save.writeInt(totalScore);
            save.commitWrite(2);
            save.endWrite();
            byte[] flags = record(1);
            flags[2] = (byte) losses;
            writeRecord(1, flags);
        }
    }

    /** Main menu entry 1 with a save in place: a key on the prompt loads it. */
    static void load(Save save) throws Exception {
        save.write();
        openMenuEntry(1);
        waitAt("loadGame");
        waitUntil("the prompt shows", new Callable<Boolean>() {
            public Boolean call() {
                return game.phraseSprite != null && game.phraseSprite.sprite.getFrame() == 1;
            }
        });
        press(FIRE);
    }

    /** Closes the boxes that come before the shop and waits for its offers. */
    static void openShop() throws Exception {
        closeBoxesUntil("the shop shows its offers", new Callable<Boolean>() {
            public Boolean call() {
                return game.buttonsSprite != null && at("runUpgradeShop") && !at("showTextBox") && !at("confirm");
            }
        });
    }

    /** In the shop: down to the buttons, then continue (button 0) or end the campaign (button 1). */
    static void leaveShop(boolean carryOn) throws Exception {
        openShop();
        press(DOWN);
        if (!carryOn) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** The right soft key opens the fight menu; up wraps to its last entry, which leaves the fight. */
    static void leaveFight() throws Exception {
        waitForFight();
        press(SOFT_RIGHT);
        waitAt("showPauseMenu");
        press(UP, FIRE);
    }
}
