/*
 * Runs a one-on-one fighting game on a MIDP GameCanvas. A game thread started by startGame shows
 * the title, then repeats the main menu, which leads into the campaign, a free fight or the info
 * screens. The campaign cycles through story dialogs, a fight, an upgrade shop and a node map. It
 * keeps its progress in public fields that saveGame writes and loadGame reads in one fixed order.
 * Fights tick every 200 ms in three phases (moves, hit resolution, sound), with key presses polled
 * into the shared keys field. Every screen loads its sprites, appends them to a LayerManager, then
 * removes and nulls them on exit so System.gc can reclaim the memory.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import ru.QuabeTix.Fighting.Main;

/**
 * The canvas is built with key events not suppressed, so keyPressed still receives the key code
 * that opens the fight menu while the loops read getKeyStates. Almost all state lives in fields
 * because most screen methods hand their results to the next through them rather than through
 * return values.
 */
public final class Battlefield extends GameCanvas implements Runnable {
    /**
     * One row per main menu entry, 0 to 7: x of the left cursor, the shared y, and x of the right
     * cursor. The two cursor sprites bracket the highlighted entry.
     */
    public int[][] menuCursorPos = {{11, 50, 155}, {29, 69, 138}, {43, 88, 124}, {52, 107, 114}, {43, 126, 123},
            {47, 145, 119}, {47, 164, 119}, {52, 183, 115}};
    /**
     * Rows 0 and 3 place the cursors on the two option lines and are read as optionCursor * 3.
     * Rows 1 and 2 place the first toggle marker for on and off, and rows 4 and 5 the second. The
     * third column is only read from rows 0 and 3.
     */
    public int[][] optionCursorPos = {{56, 72, 108}, {31, 91, 0}, {81, 91, 0}, {46, 110, 119}, {31, 129, 0},
            {81, 129, 0}};
    /**
     * Read from the text resource; entry 0 labels the bonus fight spot on the map and entries 1 to
     * 9 label the map nodes.
     */
    public String[] nodeNames;
    /**
     * Flag sprite frame per map node, indexed like nodeX and nodeY; for the bonus fight spot
     * showMap sets frame 3 directly.
     */
    public final int[] nodeFlags = {3, 0, 1, 0, 1, 2, 2, 2, 0, 2};
    /**
     * Top-left corners of the 8-pixel node circles drawn by showMap, with node 0 as the bonus
     * fight spot. Path lines join these points offset by 3 pixels.
     */
    public final int[] nodeX = {110, 118, 115, 93, 53, 103, 86, 53, 96, 152};
    public final int[] nodeY = {76, 111, 96, 83, 76, 58, 47, 47, 102, 131};
    public String[] extraTexts;
    /**
     * Per shop column, the left and right x (shopBoxX) and the top and bottom y (shopBoxY) of the
     * highlight frame. drawRect receives the differences, so column 0 is framed as 73 by 58 pixels
     * from (14, 68).
     */
    public final int[][] shopBoxX = {{14, 87}, {87, 161}};
    public final int[][] shopBoxY = {{68, 126}, {68, 126}};
    /**
     * Text panels whose grid tile layers come from the loader in the constructor. Each screen
     * repositions and refills the panel it needs before adding its layer, so a panel shows
     * whatever its last user put there.
     */
    public TextBox leftPanel;
    public TextBox topPanel;
    public TextBox menuPanel;
    public TextBox bottomPanel;
    /**
     * Resource names for createFighter, indexed by factionIndex (0 or 1) for the player and by
     * opponentId (2 to 10 in the campaign) for the opponent. The same index picks the face sprite
     * frame.
     */
    public final String[] fighterNames = {"Blood", "Velina", "SpanishOfficer", "SpanishGeneral", "SpanishGovernor",
            "FrenchOfficer", "FrenchGeneral", "FrenchGovernor", "EnglishOfficer", "EnglishGeneral", "EnglishGovernor"};
    /**
     * Filled by loadTexts in exactly this row shape, because the text file gives no count for it
     * (1+1+4+3+3+3+2+2+4+4+3+1+1 = 32 strings). The row is the fighter id; the column is
     * fightTable's third value in campaign fights, random in the bonus fight, and 0 in a free
     * fight.
     */
    public final String[][] fighterTitles = {{""}, {""}, {"", "", "", ""}, {"", "", ""}, {"", "", ""}, {"", "", ""},
            {"", ""}, {"", ""}, {"", "", "", ""}, {"", "", "", ""}, {"", "", ""}, {""}, {""}};
    /**
     * Background image names; setupFight picks one through arenaByFighter in a free fight and
     * through arenaByFight in campaign fights.
     */
    public final String[] arenaNames = {"battle_on_ship", "battle_in_port", "battle_at_statehouse",
            "battle_in_residency"};
    // per stage: opponent, opponent level, title index
    public int[][] fightTable = {{2, 2, 0}, {3, 3, 0}, {4, 4, 0}, {5, 2, 0}, {6, 3, 0}, {7, 5, 0}, {2, 5, 1},
            {3, 6, 1}, {4, 7, 1}, {5, 5, 1}, {6, 6, 1}, {7, 8, 1}, {8, 9, 0}, {9, 10, 0}, {10, 11, 0}, {8, 11, 1},
            {9, 12, 1}, {10, 12, 1}, {8, 13, 2}, {9, 14, 2}, {10, 15, 2}, {2, 13, 2}, {3, 14, 2}, {4, 16, 2},
            {8, 15, 3}, {9, 16, 3}, {1, 17, 0}, {1, 8, 0}, {5, 12, 2}, {2, 1, 3}, {8, 98, 2}, {8, 99, 3}};
    /**
     * Fighter id shown by each of the six free-fight portraits; chooseFighter maps the chosen grid
     * cell through this table into factionIndex and opponentId.
     */
    public int[] portraitFrames = {0, 1, 3, 6, 8, 7};
    /**
     * Arena per fighter id, read by setupFight only for free fights (fightIndex -1).
     */
    public final int[] arenaByFighter = {0, 0, 1, 2, 3, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Arena per campaign fight index. Stages 0 to 26 cycle through arenas 1, 2, 3, so the three
     * fights of a node use three different arenas; indices 27 to 31 use arena 0.
     */
    public final int[] arenaByFight = {1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2,
            3, 0, 0, 0, 0, 0};
    /**
     * Positions of the two heroine tabs and faces on the faction screen; selectionIdx picks the
     * row.
     */
    public final int[][] tabPos = {{48, 32}, {104, 32}};
    /**
     * Cells 0 to 5 form the free-fight grid of two rows of three, 42 pixels apart, matching
     * chooseFighter's index arithmetic. Cells 6 and 7 hold the large faces of the two chosen
     * fighters.
     */
    public final int[][] facePos = {{33, 58}, {75, 58}, {117, 58}, {33, 102}, {75, 102}, {117, 102}, {43, 143},
            {107, 143}};
    public String[] factionTexts;
    public String[] rewardTexts;
    public String[] promptTexts;
    public String[] uiTexts;
    public String[] scoreLabels;
    /**
     * Starting {strength, agility, endurance} per faction. The shop adds these same triples and
     * recognises the upgrade tier by strength alone, so strength stays at 1 to 4 times the base,
     * e.g. 3, 6, 9, 12 for faction 0.
     */
    public final int[][] startStats = {{3, 8, 5}, {7, 6, 3}};
    /**
     * {left, top} and {right, bottom} corners of the pause menu box.
     */
    public final int[][] pauseBoxBounds = {{18, 46}, {157, 133}};
    /**
     * Scene captions from the 's' keys of the campaign script; showDialogLine kind 5 reads entry
     * portrait - 1.
     */
    public final String[] sceneTexts = new String[2];
    /**
     * Campaign dialog texts, indexed by map dialog number or stage, then by line. The parallel
     * Count arrays hold the number of lines and the Speakers arrays a speaker code per line.
     * loadCampaignScript fills all of them.
     */
    public final String[][] mapDialogs = new String[5][4];
    public final String[][] beforeDialogs = new String[32][7];
    public final String[][] afterDialogs = new String[32][7];
    public int[] mapDialogCount = new int[5];
    public int[][] mapDialogSpeakers = new int[5][4];
    public int[] beforeDialogCount = new int[32];
    public int[][] beforeDialogSpeakers = new int[32][7];
    public int[] afterDialogCount = new int[32];
    public int[][] afterDialogSpeakers = new int[32][5];
    /**
     * Bit masks for getKeyStates, set in initKeyMasks.
     */
    public int keyLeft;
    public int keyRight;
    public int keyDown;
    public int keyUp;
    public int keyA;
    public int keyFire;
    public int keyB;
    public int keyD;
    public int keyC;
    /**
     * sceneLayers holds full-screen scenes (menus, fights, map, shop). overlayLayers holds text
     * boxes and dialog faces and is painted on its own, so a box covers the screen without the
     * scene.
     */
    public LayerManager sceneLayers;
    public LayerManager overlayLayers;
    public AnimatedSprite background;
    public AnimatedSprite dialogBackground;
    public AnimatedSprite menuBackground;
    public AnimatedSprite shopBackground;
    public AnimatedSprite mainSprite;
    public AnimatedSprite secondarySprite;
    /**
     * Slots 0 and 1 hold the two fight or faction-screen portraits and slots 2 and 3 the dialog
     * speakers; chooseFighter uses all eight.
     */
    public AnimatedSprite[] faceSprites = new AnimatedSprite[8];
    public AnimatedSprite[] tabSprites = new AnimatedSprite[2];
    public AnimatedSprite flagSprite;
    public AnimatedSprite phraseSprite;
    public AnimatedSprite comboSprite;
    public AnimatedSprite comboDigitSprite;
    public AnimatedSprite specialEffectSprite;
    public AnimatedSprite menuMainSprite;
    public AnimatedSprite optionsMenuSprite;
    public AnimatedSprite buttonsSprite;
    public AnimatedSprite cursorSprite;
    public AnimatedSprite cursorSprite2;
    public AnimatedSprite toggleSprite1;
    public AnimatedSprite toggleSprite2;
    /**
     * leftFighter is the player, steered by handlePlayerInput; rightFighter is the opponent,
     * driven by decideAction or chooseAttack. Both are created by setupFight and nulled by
     * dropCombatants.
     */
    public Fighter leftFighter;
    public Fighter rightFighter;
    /**
     * Device size, read after switching to full screen.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * All drawing assumes this 176 by 220 layout.
     */
    public int designWidth;
    public int designHeight;
    public int offsetX;
    public int offsetY;
    /**
     * Millisecond timestamps shared by the loops. deadline is the last blink or tick time and is
     * reset by each loop that uses it; lastPollMs is the last key poll in fights and scrolling
     * text.
     */
    public long nowMs;
    public long deadline;
    public long frameNowMs;
    public long lastPollMs;
    /**
     * Counts 200 ms fight ticks; turnCounter % 3 selects the phase, so one full turn lasts 600 ms.
     * setupFight resets it.
     */
    public int turnCounter;
    /**
     * factionIndex through difficulty, the saved counters and totalScore make up the save record
     * written by saveGame.
     */
    public int factionIndex = 0;
    /**
     * Cap that maxHealth can be bought up to in the shop: 100, then 200, then 300. It also sets
     * the price per health point: 2, 3, otherwise 5.
     */
    public int healthCap = 0;
    public int maxHealth = 0;
    public int health = 0;
    public int strength = 3;
    public int agility = 5;
    public int endurance = 8;
    public int gold = 0;
    /**
     * Index into fightTable. Node n fights stages (n-1)*3 to (n-1)*3+2, so 0 to 26; 27 and 28 are
     * story fights between nodes, 29 the opening fight of a new game, 30 the tutorial and 31 the
     * bonus fight.
     */
    public int stage = 0;
    /**
     * Stage to resume after story fight 27 or 28.
     */
    public int returnStage = 0;
    /**
     * Map node the player stands on; a new game starts at node 9, so the first map path is drawn
     * from there.
     */
    public int currentNode = 0;
    /**
     * Per map node: 0 not offered yet (drawn as a ring), 1 offered, 2 chosen.
     */
    public int[] nodeStates = new int[10];
    /**
     * The two nodes offered on the map. After a choice, the chosen slot is overwritten with the
     * other node, so the node not taken fills both slots next time.
     */
    public int[] nextNodes = new int[2];
    /**
     * Index into nextNodes picked on the map, or -1 for the bonus fight.
     */
    public int selectedChoice = 0;
    /**
     * 0 to 2, raised by loadGame after repeated losses. Values 1 and 2 lower the campaign
     * opponent's health by 15 or 45 and change the score ratio.
     */
    public int difficulty = 0;
    /**
     * Running totals of the per-node counters, added when a node ends and kept in the save.
     */
    public int savedPerfect = 0;
    public int savedGood = 0;
    public int savedBad = 0;
    public int savedExcellent = 0;
    /**
     * Counters for the current node, cleared by clearCounters; redrawFight files each player combo
     * under perfect, good or bad by how far it went.
     */
    public int perfectCount = 0;
    public int goodCount = 0;
    public int badCount = 0;
    public int excellentCount = 0;
    /**
     * Sum of the player's remaining health after each scored win; showScore weights it by 5.
     */
    public int healthLeftTotal = 0;
    /**
     * Sum of damage dealt to the opponent (its max health minus what is left) in scored wins.
     */
    public int damageDealt = 0;
    public int totalScore = 0;
    public int roundScore = 0;
    /**
     * Fighter id of the opponent; also the face frame and the fighterNames index.
     */
    public int opponentId;
    /**
     * Current lesson of the training fight, 0 to 6.
     */
    public int tutorialStep = 0;
    public GameDataLoader loader;
    /**
     * Objects updated every fight tick. A fight adds the two fighters and clearEffects empties the
     * array. addEffect has no bounds check, so at most ten may be added.
     */
    public Renderable[] effects = new Renderable[10];
    public int effectCount = 0;
    public Graphics graphics;
    /**
     * keys is the last key state seen. Menus compare it with newKeys to act only on changes, while
     * fights keep a pending press in it until handlePlayerInput consumes it.
     */
    public int keys;
    public int newKeys;
    public Random random;
    public Thread gameThread;
    public SaveData saveRecord;
    public TextReader textReader = new TextReader();
    private MIDlet midlet;
    /**
     * Which of the four clips the current turn plays. Hit and clash effects set it; tick phase 2
     * plays it, and phase 0 stops it and resets it to -1.
     */
    public int queuedSound = -1;
    public SoundEffect playerPainSound = new SoundEffect(0);
    public SoundEffect opponentPainSound = new SoundEffect(1);
    public SoundEffect womanPainSound = new SoundEffect(2);
    public SoundEffect clashSound = new SoundEffect(3);
    public MusicPlayer soundPlayer = null;
    /**
     * Set by startGame so the thread is created only once.
     */
    public boolean threadStarted = false;
    /**
     * Set while the application is hidden. The fight loop, key waits and selection loops spin
     * without acting while it is true.
     */
    public boolean paused = false;
    /**
     * Set by the title screen after it has started track 0, so the next main menu pass does not
     * start it again.
     */
    public boolean startPressed;
    /**
     * Set after a bonus fight so the next map neither offers the bonus fight again nor repeats the
     * pair's map dialog. advanceStage clears it at the next in-node step.
     */
    public boolean afterBonusFight = false;
    /**
     * soundEffectsOn gates the per-hit SoundEffect clips during fights; musicOn and soundEnabled
     * gate the numbered soundPlayer tracks.
     */
    public boolean soundEffectsOn = true;
    public boolean musicOn = true;
    public boolean fullScreen = true;
    /**
     * Set by keyPressed during a fight; runFight and runTutorial open the pause menu on their next
     * pass. If it is still true when the loop ends, the fight counts as abandoned.
     */
    public boolean menuRequested = false;
    /**
     * True right after loading a save. The first shop visit then grants no reward and skips the
     * score and the save, since the save was taken after those had already been applied.
     */
    public boolean justLoaded = false;
    /**
     * Requests that the effect sprite placed by a hit or clash be made visible at the start of the
     * next tick.
     */
    public boolean specialEffectVisible = false;
    public boolean soundEnabled = true;
    /**
     * Set after a lost campaign fight; the next main menu pass opens with entry 1, the load entry,
     * selected.
     */
    public boolean selectLoadEntry = false;
    /**
     * True while a fight loop runs, so keyPressed only reacts then; showPauseMenu clears it while
     * the menu is open.
     */
    public boolean inFight = false;
    /**
     * Set from the question asked after a lost campaign fight; when true, the next main menu pass
     * calls playCampaign(false) at once without showing the menu.
     */
    public boolean reloadRequested = false;
    /**
     * Remembers that pause stopped a playing track, so resume replays it.
     */
    public boolean wasPaused = false;
    /**
     * Enables free-memory logging and checkpoint prints.
     */
    public boolean debug = false;
    /**
     * When set, game D or game C on the load prompt loads a preset late-campaign state, and game D
     * held in a fight drops the opponent to 1 health.
     */
    public boolean cheatMode = false;
    /**
     * Shows load failure messages; every caller goes on after it returns.
     */
    public LoadingScreen errorReporter = new LoadingScreen(this);

    public Battlefield() {
        super(false);
        initKeyMasks();
        setFullScreenMode(fullScreen);
        screenWidth = getWidth();
        screenHeight = getHeight();
        designWidth = 176;
        designHeight = 220;
        // The offsets centre the 176 by 220 layout on the real screen; on a 240 by 320 screen they
        // are -32 and -50.
        offsetX = (designWidth - screenWidth) / 2;
        offsetY = (designHeight - screenHeight) / 2;
        logMemory("before parseXML: ");
        // All images, fighters and panel tile layers later come from this loader, so loadAll runs
        // before any of them is requested.
        loader = new GameDataLoader();
        loader.loadAll();
        logMemory("after parseXML: ");
        sceneLayers = new LayerManager();
        overlayLayers = new LayerManager();
        saveRecord = new SaveData("CaptainBlood");
        // The four panels get their grids from tile layer sets 6, 4, 4 and 5 of the loader.
        leftPanel = new TextBox();
        topPanel = new TextBox();
        menuPanel = new TextBox();
        bottomPanel = new TextBox();
        // A failed font load is reported, and construction continues.
        try {
            leftPanel.grid = loader.createTileLayer(6);
            topPanel.grid = loader.createTileLayer(4);
            menuPanel.grid = loader.createTileLayer(4);
            bottomPanel.grid = loader.createTileLayer(5);
        } catch (IOException err) {
            errorReporter.showMessage("!!! Can't load font !!!");
        }
        random = new Random();
        soundPlayer = new MusicPlayer();
        // Texts load here, before the thread starts, because the title screen's sound question and
        // every menu read them.
        loadTexts();
        // Kept for exitGame, which clears this MIDlet's display.
        midlet = Main.instance;
    }

    /**
     * Called by the platform when the canvas is hidden. Pausing only when not already paused
     * matters: a second pause would find nothing playing and clear wasPaused.
     */
    public final void hideNotify() {
        if (!paused) {
            pause();
        }
    }

    /**
     * Undoes hideNotify; resume replays the track only if pause had stopped it.
     */
    public final void showNotify() {
        if (paused) {
            resume();
        }
    }

    /**
     * Reads text.iht in a fixed order: for each list a count, then that many quoted strings. The
     * titles block is the exception, since its shape comes from the declaration. Reordering any
     * block would shift every list after it. The reader is cleared at the end.
     */
    private void loadTexts() {
        textReader.loadText("/ru/QuabeTix/Fighting/res/text.iht");
        int count = textReader.readInt();
        nodeNames = new String[count];
        for (int i = 0; i < count; i++) {
            nodeNames[i] = textReader.readQuoted();
        }
        count = textReader.readInt();
        factionTexts = new String[count];
        for (int i = 0; i < count; i++) {
            factionTexts[i] = textReader.readQuoted();
        }
        // No count precedes this block; the 32 titles go straight into the declared rows.
        for (int j = 0; j < fighterTitles.length; j++) {
            for (int i = 0; i < fighterTitles[j].length; i++) {
                fighterTitles[j][i] = textReader.readQuoted();
            }
        }
        count = textReader.readInt();
        rewardTexts = new String[count];
        for (int i = 0; i < count; i++) {
            rewardTexts[i] = textReader.readQuoted();
        }
        count = textReader.readInt();
        promptTexts = new String[count];
        for (int i = 0; i < count; i++) {
            promptTexts[i] = textReader.readQuoted();
        }
        count = textReader.readInt();
        extraTexts = new String[count];
        for (int i = 0; i < count; i++) {
            extraTexts[i] = textReader.readQuoted();
        }
        count = textReader.readInt();
        scoreLabels = new String[count];
        for (int i = 0; i < count; i++) {
            scoreLabels[i] = textReader.readQuoted();
        }
        count = textReader.readInt();
        uiTexts = new String[count];
        for (int i = 0; i < count; i++) {
            uiTexts[i] = textReader.readQuoted();
        }
        textReader.clear();
    }

    /**
     * Only key code -7 during a fight has an effect. It sets menuRequested, which the fight loop
     * handles on its next pass rather than here on the event thread.
     */
    public final void keyPressed(int code) {
        if (inFight) {
            switch (code) {
                case -7:
                    menuRequested = true;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Each mask is the GameCanvas key state bit of its key.
     */
    private void initKeyMasks() {
        keyLeft = LEFT_PRESSED;
        keyRight = RIGHT_PRESSED;
        keyDown = DOWN_PRESSED;
        keyUp = UP_PRESSED;
        keyA = GAME_A_PRESSED;
        keyFire = FIRE_PRESSED;
        keyB = GAME_B_PRESSED;
        keyD = GAME_D_PRESSED;
        keyC = GAME_C_PRESSED;
    }

    /**
     * Clears to black and paints the whole scene stack; the main menu loop calls it on every pass.
     */
    private void paintScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, designWidth, designHeight);
        sceneLayers.paint(graphics, 0, 0);
        flushGraphics();
    }

    // colour of the energy gauge for its length in thirds
    private static int gaugeColor(int level) {
        // Each three-pixel step of gauge length gets its own colour, and levels 9 and 10 share
        // one. Level 0 (under 3 pixels) and any other value return 0.
        switch (level) {
            case 1:
                return 16515075;
            case 2:
                return 14680095;
            case 3:
                return 12845115;
            case 4:
                return 11010135;
            case 5:
                return 9175155;
            case 6:
                return 7340175;
            case 7:
                return 5505195;
            case 8:
                return 3670215;
            case 9:
                return 255;
            case 10:
                return 255;
            default:
                return 0;
        }
    }

    /**
     * Redraws the fight screen: the numeric header (skipped in the tutorial, whose header is fixed
     * text), then the layers, then both health bars and energy gauges drawn directly on top, then
     * a flush. The player's bars grow right from x 58 and the opponent's grow left from x 118, 27
     * pixels when full.
     */
    private void drawHud(boolean tutorial) {
        String line = "";
        graphics.setColor(0);
        graphics.fillRect(0, 0, designWidth, designHeight);
        if (tutorial) {
            topPanel.grid.layer.paint(graphics);
        } else {
            // Pads the player's health to three places: health 60 gets four leading spaces, health
            // 100 three.
            line = line + "   ";
            if (leftFighter.health < 100) {
                line += " ";
            }
            if (leftFighter.health < 10) {
                line += " ";
            }
            line += leftFighter.health;
            // The opponent's value is right-aligned by shrinking the gap: 8 spaces for three
            // digits, 9 for two, 10 for one.
            int gap = 8;
            if (rightFighter.health < 100) {
                gap++;
            }
            if (rightFighter.health < 10) {
                gap++;
            }
            for (int i = 1; i <= gap; i++) {
                line += " ";
            }
            line += rightFighter.health;
            line += "    ";
            topPanel.updateText(line);
        }
        sceneLayers.paint(graphics, 0, 0);
        // Bar length scales health to 27 pixels with integer division, e.g. 45 of 60 gives 20. The
        // five rows of one or two pixels draw a shaded bar.
        int leftBar = leftFighter.health * 27 / leftFighter.maxHealth;
        graphics.setColor(16743291);
        graphics.fillRect(58, 17, leftBar, 1);
        graphics.setColor(16777215);
        graphics.fillRect(58, 18, leftBar, 1);
        graphics.setColor(16711680);
        graphics.fillRect(58, 19, leftBar, 2);
        graphics.setColor(14550534);
        graphics.fillRect(58, 21, leftBar, 1);
        graphics.setColor(16743291);
        graphics.fillRect(58, 22, leftBar, 1);
        int rightBar = rightFighter.health * 27 / rightFighter.maxHealth;
        graphics.setColor(16743291);
        // The opponent's bar starts at 118 minus its length, so it ends at x 118 and its left edge
        // moves right as health falls.
        graphics.fillRect(118 - rightBar, 17, rightBar, 1);
        graphics.setColor(16777215);
        graphics.fillRect(118 - rightBar, 18, rightBar, 1);
        graphics.setColor(16711680);
        graphics.fillRect(118 - rightBar, 19, rightBar, 2);
        graphics.setColor(14550534);
        graphics.fillRect(118 - rightBar, 21, rightBar, 1);
        graphics.setColor(16743291);
        graphics.fillRect(118 - rightBar, 22, rightBar, 1);
        // Energy 0 to 10000 maps to 0 to 27 pixels, and the pixel count divided by 3 picks the
        // colour: 5000 gives 13 pixels and colour level 4.
        int leftEnergy = leftFighter.energy * 27 / 10000;
        graphics.setColor(gaugeColor(leftEnergy / 3));
        graphics.fillRect(58, 24, leftEnergy, 2);
        int rightEnergy = rightFighter.energy * 27 / 10000;
        graphics.setColor(gaugeColor(rightEnergy / 3));
        graphics.fillRect(118 - rightEnergy, 24, rightEnergy, 2);
        flushGraphics();
    }

    // fightIndex: -1 free fight, 31 random bonus fight, otherwise the campaign stage
    private void setupFight(int fightIndex) {
        // Indent for the title line; the two titles are padded to fill it.
        String prefix = "    ";
        turnCounter = 0;
        try {
            // A free fight takes the arena by opponent. A campaign fight takes it by fight index,
            // and its opponent comes from fightTable, except fight 31, which draws a random
            // opponent 2 to 10.
            if (fightIndex == -1) {
                background = loader.loadAnimImage(arenaNames[arenaByFighter[opponentId]]);
            } else {
                background = loader.loadAnimImage(arenaNames[arenaByFight[fightIndex]]);
                if (fightIndex == 31) {
                    opponentId = randomInt(9) + 2;
                } else {
                    opponentId = fightTable[fightIndex][0];
                }
            }
            // The player face uses frame factionIndex. The opponent face is mirrored about its
            // centre and placed at the right edge.
            faceSprites[0] = loader.loadAnimImage("faces");
            faceSprites[0].sprite.setFrame(factionIndex);
            faceSprites[0].setPosition(-1, -1);
            faceSprites[1] = loader.loadAnimImage("faces");
            faceSprites[1].sprite.setFrame(opponentId);
            faceSprites[1].sprite.setRefPixelPosition(faceSprites[1].sprite.getWidth() / 2,
                    faceSprites[1].sprite.getHeight() / 2);
            faceSprites[1].sprite.setTransform(Sprite.TRANS_MIRROR);
            faceSprites[1].setPosition(148, -1);
            // The combo and effect sprites start hidden; redrawFight and the tick loop toggle
            // them.
            phraseSprite = loader.loadAnimImage("win_lose_phrase");
            comboSprite = loader.loadAnimImage("combo");
            comboSprite.sprite.setVisible(false);
            comboDigitSprite = loader.loadAnimImage("combo_dig");
            comboDigitSprite.sprite.setVisible(false);
            specialEffectSprite = loader.loadAnimImage("spec_effect");
            specialEffectSprite.sprite.setVisible(false);
        } catch (IOException err) {
            errorReporter.showMessage("!!! Can't load background !!!");
        }
        // Collects garbage between loading the images and creating the fighters.
        System.gc();
        if (debug) {
            System.out.println("Checkpoint 1");
            System.out.println(Runtime.getRuntime().freeMemory());
        }
        try {
            // Free fight: the player gets 100 health and keeps the damage values createFighter
            // gave it. The opponent's health and its three damage values come from its timings.
            if (fightIndex == -1) {
                leftFighter = loader.createFighter(fighterNames[factionIndex], true, this, 0);
                rightFighter = loader.createFighter(fighterNames[opponentId], false, this, 0);
                leftFighter.maxHealth = 100;
                leftFighter.health = 100;
                rightFighter.maxHealth = rightFighter.timings.health;
                rightFighter.health = rightFighter.timings.health;
                rightFighter.strike1Damage = rightFighter.timings.strike1Damage;
                rightFighter.strike2Damage = rightFighter.timings.strike2Damage;
                rightFighter.strike3Damage = rightFighter.timings.strike3Damage;
            } else if (fightIndex == 31) {
                // Bonus fight: the opponent gets 33 to 50 percent of the player's max health and
                // uses the player's own damage values. For example, maxHealth 100 and a roll of 5
                // give it 38 health. The player keeps their current health.
                leftFighter = loader.createFighter(fighterNames[factionIndex], true, this, 0);
                rightFighter = loader.createFighter(fighterNames[opponentId], false, this, 0);
                leftFighter.maxHealth = maxHealth;
                leftFighter.health = health;
                int enemyHealth = 33 + randomInt(18);
                rightFighter.maxHealth = maxHealth * enemyHealth / 100;
                rightFighter.health = maxHealth * enemyHealth / 100;
                rightFighter.strike1Damage = strength;
                rightFighter.strike2Damage = agility;
                rightFighter.strike3Damage = endurance;
                rightFighter.skill = 51;
            } else {
                // Campaign fight: the player brings current health and bought stats.
                // resolveAttacks uses these as damage per attack kind: strike1Damage for state 11,
                // strike2Damage for 12, strike3Damage for 13. The opponent's values come from the
                // timings of its fightTable level.
                opponentId = fightTable[fightIndex][0];
                leftFighter = loader.createFighter(fighterNames[factionIndex], true, this, 0);
                rightFighter = loader.createFighter(fighterNames[fightTable[fightIndex][0]], false, this,
                        fightTable[fightIndex][1]);
                leftFighter.maxHealth = maxHealth;
                leftFighter.health = health;
                leftFighter.strike1Damage = strength;
                leftFighter.strike2Damage = agility;
                leftFighter.strike3Damage = endurance;
                rightFighter.maxHealth = rightFighter.timings.health;
                rightFighter.health = rightFighter.timings.health;
                // Difficulty 1 and 2 take 15 and 45 from the opponent's starting and maximum
                // health alike, e.g. 120 becomes 105 or 75.
                if (difficulty == 1) {
                    rightFighter.maxHealth -= 15;
                    rightFighter.health -= 15;
                } else if (difficulty == 2) {
                    rightFighter.maxHealth -= 45;
                    rightFighter.health -= 45;
                }
                rightFighter.strike1Damage = rightFighter.timings.strike1Damage;
                rightFighter.strike2Damage = rightFighter.timings.strike2Damage;
                rightFighter.strike3Damage = rightFighter.timings.strike3Damage;
            }
            // Reference pixels at the sprite centres let the mirrored opponent flip in place and
            // let showClash place its effect between the two reference points.
            leftFighter.sprite.defineReferencePixel(leftFighter.sprite.getWidth() / 2,
                    leftFighter.sprite.getHeight() / 2);
            leftFighter.setPosition(0, 120);
            rightFighter.sprite.defineReferencePixel(rightFighter.sprite.getWidth() / 2,
                    rightFighter.sprite.getHeight() / 2);
            rightFighter.sprite.setTransform(Sprite.TRANS_MIRROR);
            rightFighter.setPosition(106, 120);
        } catch (IOException err) {
            errorReporter.showMessage("!!! Can't load fighter !!!");
        }
        // The top panel shows the two health numbers and the bottom panel the two fighter titles.
        topPanel.grid.setPosition(8, 15);
        topPanel.showText(1, "                     ");
        bottomPanel.grid.setPosition(4, 1);
        bottomPanel.showText(1, "                     ");
        // Title line: indent, player title, spaces so both titles fill 13 characters, then the
        // opponent title. Titles of 5 and 6 characters get two spaces between them; a negative pad
        // adds none.
        String line = prefix + fighterTitles[factionIndex][0];
        String opponentTitle;
        // A negative index means a free fight, which uses each fighter's first title.
        if (fightIndex < 0) {
            opponentTitle = fighterTitles[opponentId][0];
        } else if (fightIndex == 31) {
            opponentTitle = fighterTitles[opponentId][randomInt(fighterTitles[opponentId].length)];
        } else {
            opponentTitle = fighterTitles[opponentId][fightTable[fightIndex][2]];
        }
        int pad = 13 - fighterTitles[factionIndex][0].length() - opponentTitle.length();
        for (int i = 1; i <= pad; i++) {
            line += " ";
        }
        line += opponentTitle;
        line += "    ";
        bottomPanel.updateText(line);
        if (debug) {
            System.out.println("Checkpoint 3");
            System.out.println(Runtime.getRuntime().freeMemory());
        }
        // LayerManager paints index 0 nearest the viewer, so the effect goes over the fighters,
        // the fighters over the faces and panels, and the background, appended last, at the
        // bottom.
        sceneLayers.append(specialEffectSprite.sprite);
        sceneLayers.append(leftFighter.sprite);
        sceneLayers.append(rightFighter.sprite);
        sceneLayers.append(faceSprites[0].sprite);
        sceneLayers.append(faceSprites[1].sprite);
        sceneLayers.append(topPanel.grid.layer);
        sceneLayers.append(bottomPanel.grid.layer);
        sceneLayers.append(comboDigitSprite.sprite);
        sceneLayers.append(comboSprite.sprite);
        sceneLayers.append(background.sprite);
        if (debug) {
            System.out.println("Checkpoint 4");
            System.out.println(Runtime.getRuntime().freeMemory());
        }
        // Both fighters are updated every tick through the effects list.
        addEffect(rightFighter);
        addEffect(leftFighter);
    }

    /**
     * Undoes setupFight's appends and drops every fight sprite, so the next screen starts with an
     * empty scene. phraseSprite is handled by finishFight instead.
     */
    private void dropCombatants() {
        sceneLayers.remove(specialEffectSprite.sprite);
        sceneLayers.remove(leftFighter.sprite);
        sceneLayers.remove(rightFighter.sprite);
        sceneLayers.remove(faceSprites[0].sprite);
        sceneLayers.remove(faceSprites[1].sprite);
        sceneLayers.remove(topPanel.grid.layer);
        sceneLayers.remove(bottomPanel.grid.layer);
        sceneLayers.remove(comboSprite.sprite);
        sceneLayers.remove(comboDigitSprite.sprite);
        sceneLayers.remove(background.sprite);
        specialEffectSprite = null;
        leftFighter = null;
        rightFighter = null;
        faceSprites[0] = null;
        faceSprites[1] = null;
        comboSprite = null;
        comboDigitSprite = null;
        background = null;
        System.gc();
    }

    // state 23: fighter defeated
    private void finishFight(int fightIndex) {
        // Fight 30 is the tutorial and ends without a win or loss phrase.
        if (fightIndex != 30) {
            // No fighter defeated means the fight was left through the pause menu or ended early
            // as story fight 27; it gets just a 1 s pause and cleanup.
            if (leftFighter.state != 23 && rightFighter.state != 23) {
                delay(1000);
                clearEffects();
                dropCombatants();
                return;
            }
            // Inserted at index 0 so the phrase draws above everything. Frame 1 shows when the
            // opponent was defeated, the initial frame otherwise.
            sceneLayers.insert(phraseSprite.sprite, 0);
            phraseSprite.setPosition(36, 65);
            if (rightFighter.state == 23) {
                if (musicOn) {
                    soundPlayer.play(5);
                }
                phraseSprite.sprite.setFrame(1);
            } else if (musicOn) {
                soundPlayer.play(6);
            }
            // One redraw puts the phrase on screen. It is removed from the stack right away, but
            // the flushed frame stays visible through the delay because nothing else is drawn.
            redrawFight();
            sceneLayers.remove(phraseSprite.sprite);
            phraseSprite = null;
            // A loss with sound on waits 11 s, any other ending 2 s; delay busy-waits and ignores
            // input.
            if (rightFighter.state != 23 && musicOn) {
                delay(11000);
            } else {
                delay(2000);
            }
            clearEffects();
            dropCombatants();
            return;
        }
        delay(1000);
        clearEffects();
        dropCombatants();
    }

    /**
     * Nulls the slots so the fighters can be collected, then resets the count for the next
     * addEffect.
     */
    private void clearEffects() {
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }
        effectCount = 0;
        System.gc();
    }

    private void addEffect(Renderable effect) {
        effects[effectCount] = effect;
        effectCount++;
    }

    /**
     * Creates and starts the game thread only once; later calls do nothing while threadStarted
     * stays true.
     */
    public final void startGame() {
        if (!threadStarted) {
            gameThread = new Thread(this);
            gameThread.start();
            threadStarted = true;
        }
    }

    /**
     * Stops the track only when sound is on and something is playing, and records that in
     * wasPaused; otherwise wasPaused is cleared.
     */
    public final void pause() {
        paused = true;
        if (musicOn && soundPlayer.playing) {
            soundPlayer.stop();
            wasPaused = true;
            return;
        }
        wasPaused = false;
    }

    public final void resume() {
        paused = false;
        if (wasPaused) {
            soundPlayer.replay();
            wasPaused = false;
        }
    }

    /**
     * Clears threadStarted and waits for run to return; an interrupt while waiting is ignored.
     */
    public final void stopGame() {
        threadStarted = false;
        try {
            gameThread.join();
        } catch (InterruptedException err) {
        }
    }

    /**
     * Removes the canvas from the display before asking the MIDlet to destroy itself.
     */
    private void exitGame() {
        Display.getDisplay(midlet).setCurrent(null);
        Main.instance.destroyApp(true);
    }

    /**
     * Game thread body. It clears the screen and sets the full 176 by 220 clip, which scrollText
     * narrows and restores. It shows the title once, then runs main menu passes until one returns
     * false for quit.
     */
    public final void run() {
        boolean continueGame = true;
        graphics = getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, designWidth, designHeight);
        graphics.setClip(0, 0, designWidth, designHeight);
        showTitleScreen();
        while (continueGame) {
            continueGame = runMainMenu();
        }
        exitGame();
    }

    /**
     * Shows two logo images for 3 s each, loading the next image while the current one is on
     * screen. Then it shows the title with a phrase that blinks once a second until any key is
     * pressed.
     */
    private void showTitleScreen() {
        boolean showMessage = false;
        System.gc();
        logMemory("showTitleScreen: ");
        try {
            mainSprite = loader.loadAnimImage("logo_akella");
        } catch (IOException err) {
            errorReporter.showMessage("!!! Can't load title !!!");
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, designWidth, designHeight);
        mainSprite.setPosition(44, 44);
        mainSprite.sprite.paint(graphics);
        flushGraphics();
        try {
            secondarySprite = loader.loadAnimImage("logo_quabetix");
        } catch (IOException err) {
            errorReporter.showMessage("!!! Can't load title !!!");
        }
        delay(3000);
        graphics.setColor(0);
        graphics.fillRect(0, 0, designWidth, designHeight);
        secondarySprite.setPosition(41, 52);
        secondarySprite.sprite.paint(graphics);
        flushGraphics();
        try {
            background = loader.loadAnimImage("title");
            phraseSprite = loader.loadAnimImage("phrases");
        } catch (IOException err) {
            errorReporter.showMessage("!!! Can't load title !!!");
        }
        delay(3000);
        phraseSprite.setPosition(24, 88);
        phraseSprite.sprite.setVisible(true);
        phraseSprite.sprite.setFrame(0);
        sceneLayers.append(phraseSprite.sprite);
        sceneLayers.append(background.sprite);
        graphics.setColor(0);
        graphics.fillRect(0, 0, designWidth, designHeight);
        phraseSprite.sprite.setVisible(false);
        sceneLayers.paint(graphics, 0, 0);
        flushGraphics();
        // deadline marks the last blink; the loop blinks whenever more than 1000 ms have passed
        // since.
        deadline = System.currentTimeMillis();
        while (true) {
            keys = getKeyStates();
            if (keys != 0) {
                // The first key opens a yes/no question. The answer sets soundEnabled and musicOn
                // together, and a yes starts track 0 at once.
                if (confirm(promptTexts[21])) {
                    soundEnabled = true;
                    musicOn = true;
                } else {
                    soundEnabled = false;
                    musicOn = false;
                }
                // Tells runMainMenu that track 0 is already playing.
                startPressed = true;
                if (soundEnabled && musicOn) {
                    soundPlayer.play(0);
                }
                // Waiting for release keeps the key that answered the question from acting in the
                // main menu.
                waitForKeyRelease();
                sceneLayers.remove(phraseSprite.sprite);
                sceneLayers.remove(background.sprite);
                phraseSprite = null;
                background = null;
                mainSprite = null;
                secondarySprite = null;
                return;
            }
            nowMs = System.currentTimeMillis();
            if (nowMs > deadline + 1000L) {
                showMessage = !showMessage;
                deadline = nowMs;
                graphics.setColor(0);
                graphics.fillRect(0, 0, designWidth, designHeight);
                phraseSprite.sprite.setVisible(showMessage);
                sceneLayers.paint(graphics, 0, 0);
                flushGraphics();
            }
        }
    }

    /**
     * One pass of the main menu. It builds the menu, handles keys until a leaving entry is chosen,
     * tears everything down, then runs that entry. It returns false only for quit; run calls it
     * again otherwise.
     */
    private boolean runMainMenu() {
        boolean startNewGame = false;
        boolean chooseFighterRequested = false;
        boolean loadRequested = false;
        boolean quitRequested = false;
        boolean mainMenuActive = true;
        boolean optionsActive = false;
        int mainCursor = 0;
        int optionCursor = 0;
        System.gc();
        // After a lost fight whose follow-up question was answered yes, the save is reloaded at
        // once without showing the menu.
        if (reloadRequested) {
            reloadRequested = false;
            playCampaign(false);
            return true;
        }
        // After a lost campaign fight the cursor starts on entry 1, the load entry.
        if (selectLoadEntry) {
            selectLoadEntry = false;
            mainCursor = 1;
        }
        // Starts the menu track unless the title screen has just done so.
        if (soundEnabled && !startPressed) {
            soundPlayer.play(0);
        }
        startPressed = false;
        try {
            menuBackground = loader.loadAnimImage("portyanka");
            menuMainSprite = loader.loadAnimImage("menu_main");
            optionsMenuSprite = loader.loadAnimImage("menu_options");
            cursorSprite = loader.loadAnimImage("scull");
            cursorSprite2 = loader.loadAnimImage("scull");
            toggleSprite1 = loader.loadAnimImage("scull");
            toggleSprite2 = loader.loadAnimImage("scull");
        } catch (IOException err) {
            errorReporter.showMessage("!!! Can't load main menu !!!");
        }
        menuMainSprite.setPosition(22, 22);
        optionsMenuSprite.setPosition(45, 40);
        cursorSprite.setPosition(menuCursorPos[mainCursor][0], menuCursorPos[mainCursor][1]);
        cursorSprite2.setPosition(menuCursorPos[mainCursor][2], menuCursorPos[mainCursor][1]);
        optionsMenuSprite.sprite.setVisible(false);
        cursorSprite.sprite.setVisible(true);
        cursorSprite2.sprite.setVisible(true);
        toggleSprite1.sprite.setVisible(false);
        toggleSprite2.sprite.setVisible(false);
        sceneLayers.append(menuMainSprite.sprite);
        sceneLayers.append(optionsMenuSprite.sprite);
        sceneLayers.append(cursorSprite.sprite);
        sceneLayers.append(cursorSprite2.sprite);
        sceneLayers.append(toggleSprite1.sprite);
        sceneLayers.append(toggleSprite2.sprite);
        sceneLayers.append(menuBackground.sprite);
        // keys is left at 0, so the first press after the release differs from it and is acted on.
        waitForKeyRelease();
        deadline = System.currentTimeMillis();
        while (true) {
            paintScreen();
            newKeys = getKeyStates();
            // Edge detection: only a change in key state is handled, so holding a key moves the
            // cursor once. Releasing gives keys 0, which matches no branch.
            if (keys == newKeys) {
                continue;
            }
            keys = newKeys;
            // Up wraps from entry 0 to entry 7 in the main menu. In options, up and down both swap
            // between the two option lines.
            if ((keys & keyUp) != 0) {
                if (mainMenuActive) {
                    if (mainCursor == 0) {
                        mainCursor = 7;
                    } else {
                        mainCursor--;
                    }
                    cursorSprite.setPosition(menuCursorPos[mainCursor][0], menuCursorPos[mainCursor][1]);
                    cursorSprite2.setPosition(menuCursorPos[mainCursor][2], menuCursorPos[mainCursor][1]);
                } else if (optionsActive) {
                    if (optionCursor == 0) {
                        optionCursor++;
                    } else if (optionCursor == 1) {
                        optionCursor--;
                    }
                    cursorSprite.setPosition(optionCursorPos[optionCursor * 3][0], optionCursorPos[optionCursor * 3][1]);
                    cursorSprite2.setPosition(optionCursorPos[optionCursor * 3][2], optionCursorPos[optionCursor * 3][1]);
                }
            } else if ((keys & keyDown) != 0) {
                if (mainMenuActive) {
                    if (mainCursor == 7) {
                        mainCursor = 0;
                    } else {
                        mainCursor++;
                    }
                    cursorSprite.setPosition(menuCursorPos[mainCursor][0], menuCursorPos[mainCursor][1]);
                    cursorSprite2.setPosition(menuCursorPos[mainCursor][2], menuCursorPos[mainCursor][1]);
                } else if (optionsActive) {
                    if (optionCursor == 0) {
                        optionCursor++;
                    } else if (optionCursor == 1) {
                        optionCursor--;
                    }
                    cursorSprite.setPosition(optionCursorPos[optionCursor * 3][0], optionCursorPos[optionCursor * 3][1]);
                    cursorSprite2.setPosition(optionCursorPos[optionCursor * 3][2], optionCursorPos[optionCursor * 3][1]);
                }
            } else if ((keys & keyLeft) != 0) {
                // Left and right both flip the setting under the option cursor and move its marker
                // to the on or off position.
                if (optionsActive) {
                    if (optionCursor == 0) {
                        soundEffectsOn = !soundEffectsOn;
                        if (soundEffectsOn) {
                            toggleSprite1.setPosition(optionCursorPos[1][0], optionCursorPos[1][1]);
                        } else {
                            toggleSprite1.setPosition(optionCursorPos[2][0], optionCursorPos[2][1]);
                        }
                    } else if (optionCursor == 1) {
                        musicOn = !musicOn;
                        if (musicOn) {
                            toggleSprite2.setPosition(optionCursorPos[4][0], optionCursorPos[4][1]);
                        } else {
                            toggleSprite2.setPosition(optionCursorPos[5][0], optionCursorPos[5][1]);
                        }
                    }
                }
            } else if ((keys & keyRight) != 0) {
                if (optionsActive) {
                    if (optionCursor == 0) {
                        soundEffectsOn = !soundEffectsOn;
                        if (soundEffectsOn) {
                            toggleSprite1.setPosition(optionCursorPos[1][0], optionCursorPos[1][1]);
                        } else {
                            toggleSprite1.setPosition(optionCursorPos[2][0], optionCursorPos[2][1]);
                        }
                    } else if (optionCursor == 1) {
                        musicOn = !musicOn;
                        if (musicOn) {
                            toggleSprite2.setPosition(optionCursorPos[4][0], optionCursorPos[4][1]);
                        } else {
                            toggleSprite2.setPosition(optionCursorPos[5][0], optionCursorPos[5][1]);
                        }
                    }
                }
            } else if ((keys & keyFire) != 0) {
                // Fire on entries 0, 1, 2 and 7 stops the track and sets a flag that ends the
                // loop. Entry 3 switches to the options view. Entries 4 to 6 open their screens
                // and come back to this loop afterwards.
                if (mainMenuActive) {
                    if (mainCursor == 0) {
                        startNewGame = true;
                        if (soundEnabled) {
                            soundPlayer.stop();
                        }
                    } else if (mainCursor == 1) {
                        loadRequested = true;
                        if (soundEnabled) {
                            soundPlayer.stop();
                        }
                    } else if (mainCursor == 2) {
                        if (soundEnabled) {
                            soundPlayer.stop();
                        }
                        chooseFighterRequested = true;
                    } else if (mainCursor == 3) {
                        // Options view: the markers are placed from the current settings and the
                        // cursor starts on the first option line.
                        mainMenuActive = false;
                        optionsActive = true;
                        menuMainSprite.sprite.setVisible(false);
                        optionsMenuSprite.sprite.setVisible(true);
                        if (soundEffectsOn) {
                            toggleSprite1.setPosition(optionCursorPos[1][0], optionCursorPos[1][1]);
                        } else {
                            toggleSprite1.setPosition(optionCursorPos[2][0], optionCursorPos[2][1]);
                        }
                        if (musicOn) {
                            toggleSprite2.setPosition(optionCursorPos[4][0], optionCursorPos[4][1]);
                        } else {
                            toggleSprite2.setPosition(optionCursorPos[5][0], optionCursorPos[5][1]);
                        }
                        cursorSprite.setPosition(optionCursorPos[optionCursor * 3][0], optionCursorPos[optionCursor * 3][1]);
                        cursorSprite2.setPosition(optionCursorPos[optionCursor * 3][2], optionCursorPos[optionCursor * 3][1]);
                        toggleSprite1.sprite.setVisible(true);
                        toggleSprite2.sprite.setVisible(true);
                    } else if (mainCursor == 4) {
                        showHighScores();
                    } else if (mainCursor == 5) {
                        showStoryText();
                    } else if (mainCursor == 6) {
                        showHelpText();
                    } else if (mainCursor == 7) {
                        quitRequested = true;
                        if (soundEnabled) {
                            soundPlayer.stop();
                        }
                    }
                } else if (optionsActive) {
                    // Fire in options applies the sound setting: turning sound off stops the track
                    // and clears soundEnabled, and turning it on restarts track 0. The main menu
                    // view then returns with its previous cursor.
                    if (!musicOn) {
                        if (soundEnabled) {
                            soundPlayer.stop();
                            soundEnabled = false;
                        }
                    } else if (!soundEnabled) {
                        soundPlayer.play(0);
                        soundEnabled = true;
                    }
                    mainMenuActive = true;
                    optionsActive = false;
                    menuMainSprite.sprite.setVisible(true);
                    optionsMenuSprite.sprite.setVisible(false);
                    cursorSprite.setPosition(menuCursorPos[mainCursor][0], menuCursorPos[mainCursor][1]);
                    cursorSprite2.setPosition(menuCursorPos[mainCursor][2], menuCursorPos[mainCursor][1]);
                    toggleSprite1.sprite.setVisible(false);
                    toggleSprite2.sprite.setVisible(false);
                    optionCursor = 0;
                }
            }
            // Only the four leaving entries end the loop; options and the info screens keep it
            // running.
            if (startNewGame || chooseFighterRequested || loadRequested || quitRequested) {
                break;
            }
        }
        // Removes and drops every menu sprite before the chosen screen loads its own images.
        sceneLayers.remove(menuMainSprite.sprite);
        sceneLayers.remove(optionsMenuSprite.sprite);
        sceneLayers.remove(cursorSprite.sprite);
        sceneLayers.remove(cursorSprite2.sprite);
        sceneLayers.remove(toggleSprite1.sprite);
        sceneLayers.remove(toggleSprite2.sprite);
        sceneLayers.remove(menuBackground.sprite);
        menuBackground = null;
        menuMainSprite = null;
        optionsMenuSprite = null;
        cursorSprite = null;
        cursorSprite2 = null;
        toggleSprite1 = null;
        toggleSprite2 = null;
        System.gc();
        // New game and load both run playCampaign and differ only in the argument; choose fighter
        // runs a free fight.
        if (startNewGame) {
            playCampaign(true);
        } else if (chooseFighterRequested) {
            chooseFighter();
        } else if (loadRequested) {
            playCampaign(false);
        } else if (quitRequested) {
            return false;
        }
        return true;
    }

    /**
     * Resets the per-node counters; the saved totals and totalScore are kept.
     */
    private void clearCounters() {
        perfectCount = 0;
        goodCount = 0;
        badCount = 0;
        excellentCount = 0;
        healthLeftTotal = 0;
        damageDealt = 0;
        roundScore = 0;
    }

    /**
     * Writes record 2 in exactly the field order loadGame reads. Values are cast to byte or short,
     * so a field reads back unchanged only while it fits that width; a byte wraps above 127.
     * Afterwards byte 2 of record 1, the counter countLoss raises after lost fights, is set to
     * 0.
     */
    private void saveGame() {
        byte[] scratch = new byte[128];
        System.gc();
        logMemory("saveScreen: ");
        saveRecord.beginWrite();
        saveRecord.writeByte((byte) factionIndex);
        saveRecord.writeShort((short) healthCap);
        saveRecord.writeShort((short) maxHealth);
        saveRecord.writeShort((short) health);
        saveRecord.writeByte((byte) strength);
        saveRecord.writeByte((byte) agility);
        saveRecord.writeByte((byte) endurance);
        saveRecord.writeShort((short) gold);
        saveRecord.writeByte((byte) stage);
        saveRecord.writeByte((byte) returnStage);
        saveRecord.writeByte((byte) currentNode);
        // Ten node states, one byte each, including unused node 0.
        for (int slot = 0; slot < 10; ++slot) {
            saveRecord.writeByte((byte) nodeStates[slot]);
        }
        saveRecord.writeByte((byte) nextNodes[0]);
        saveRecord.writeByte((byte) nextNodes[1]);
        saveRecord.writeByte((byte) selectedChoice);
        saveRecord.writeByte((byte) difficulty);
        saveRecord.writeShort((short) savedPerfect);
        saveRecord.writeShort((short) savedGood);
        saveRecord.writeShort((short) savedBad);
        saveRecord.writeByte((byte) savedExcellent);
        saveRecord.writeInt(totalScore);
        // Record number 2 is the one beginRead(2) reads back in loadGame.
        saveRecord.commitWrite(2);
        saveRecord.endWrite();
        // Record 1 is read and written as a whole; only byte 2 changes here.
        saveRecord.readRecord(1, scratch);
        scratch[2] = 0;
        saveRecord.writeRecord(1, scratch);
    }

    /**
     * Shows a prompt (frame 1 if a save exists, frame 2 if not) until any key is pressed, then
     * loads record 2. With no save it returns false and changes nothing.
     */
    private boolean loadGame() {
        boolean hasSave = saveRecord.isFlagSet();
        System.gc();
        logMemory("loadScreen: ");
        try {
            phraseSprite = loader.loadAnimImage("phrases");
        } catch (IOException err) {
            errorReporter.showMessage("!!! Can't load phrases !!!");
        }
        phraseSprite.setPosition(24, 88);
        phraseSprite.sprite.setVisible(true);
        sceneLayers.append(phraseSprite.sprite);
        waitForKeyRelease();
        if (hasSave) {
            phraseSprite.sprite.setFrame(1);
        } else {
            phraseSprite.sprite.setFrame(2);
        }
        // Repaints until a key is down; the pressed state stays in keys for the preset check
        // below.
        do {
            graphics.setColor(0);
            graphics.fillRect(0, 0, designWidth, designHeight);
            sceneLayers.paint(graphics, 0, 0);
            flushGraphics();
        } while ((keys = getKeyStates()) == 0);
        sceneLayers.remove(phraseSprite.sprite);
        phraseSprite = null;
        if (!hasSave) {
            return false;
        }
        byte[] scratch = new byte[128];
        // With game D or game C held, loading is replaced by a fixed state at stage 25 on node 9
        // with every node chosen, for faction 0 or 1. The stats are four times that faction's
        // startStats (12/32/20 and 28/24/12).
        if (cheatMode) {
            if ((keys & keyD) != 0) {
                factionIndex = 0;
                fightTable[26][0] = (factionIndex + 1) % 2;
                fightTable[27][0] = (factionIndex + 1) % 2;
                healthCap = 300;
                maxHealth = 300;
                health = 300;
                strength = 12;
                agility = 32;
                endurance = 20;
                gold = 0;
                stage = 25;
                returnStage = 0;
                currentNode = 9;
                for (int slot = 0; slot < 10; ++slot) {
                    nodeStates[slot] = 2;
                }
                nextNodes[0] = 9;
                nextNodes[1] = 9;
                selectedChoice = 0;
                difficulty = 0;
                savedPerfect = 0;
                savedGood = 0;
                savedBad = 0;
                savedExcellent = 0;
                totalScore = 0;
                return true;
            }
            if ((keys & keyC) != 0) {
                factionIndex = 1;
                fightTable[26][0] = (factionIndex + 1) % 2;
                fightTable[27][0] = (factionIndex + 1) % 2;
                healthCap = 300;
                maxHealth = 300;
                health = 300;
                strength = 28;
                agility = 24;
                endurance = 12;
                gold = 0;
                stage = 25;
                returnStage = 0;
                currentNode = 9;
                for (int slot = 0; slot < 10; ++slot) {
                    nodeStates[slot] = 2;
                }
                nextNodes[0] = 9;
                nextNodes[1] = 9;
                selectedChoice = 0;
                difficulty = 0;
                savedPerfect = 0;
                savedGood = 0;
                savedBad = 0;
                savedExcellent = 0;
                totalScore = 0;
                return true;
            }
        }
        // Field order here must match saveGame exactly.
        saveRecord.beginRead(2);
        factionIndex = saveRecord.readByte();
        // Fights 26 and 27 always face the other heroine: faction 0 gives opponent 1 and faction 1
        // gives 0.
        fightTable[26][0] = (factionIndex + 1) % 2;
        fightTable[27][0] = (factionIndex + 1) % 2;
        healthCap = saveRecord.readShort();
        maxHealth = saveRecord.readShort();
        health = saveRecord.readShort();
        strength = saveRecord.readByte();
        agility = saveRecord.readByte();
        endurance = saveRecord.readByte();
        gold = saveRecord.readShort();
        stage = saveRecord.readByte();
        returnStage = saveRecord.readByte();
        currentNode = saveRecord.readByte();
        for (int slot = 0; slot < 10; ++slot) {
            nodeStates[slot] = saveRecord.readByte();
        }
        nextNodes[0] = saveRecord.readByte();
        nextNodes[1] = saveRecord.readByte();
        selectedChoice = saveRecord.readByte();
        difficulty = saveRecord.readByte();
        savedPerfect = saveRecord.readShort();
        savedGood = saveRecord.readShort();
        savedBad = saveRecord.readShort();
        savedExcellent = saveRecord.readByte();
        totalScore = saveRecord.readInt();
        saveRecord.endRead();
        saveRecord.readRecord(1, scratch);
        // Byte 2 of record 1 counts lost campaign fights since the last save, capped at 3 by
        // countLoss. At 3 or more, and below the top difficulty, the player is asked about
        // raising the difficulty. A raise is saved at once, which also resets the count.
        int losses = scratch[2];
        if (losses >= 3 && difficulty < 2 && confirm(uiTexts[3])) {
            ++difficulty;
            saveGame();
        }
        return true;
    }

    // mode 0: the second heroine is still locked
    private void selectFaction(int mode) {
        // Faction screen: left or right switches between the two heroines and their text, up and
        // down scroll the text, and fire accepts. In mode 0 the second heroine shows face frame
        // 13, gets text 2 instead of 1 and cannot be accepted. On accept, every campaign field is
        // reset for a new game.
        int selectionIdx = 0;
        boolean selected = false;
        try {
            faceSprites[0] = loader.loadAnimImage("faces");
            faceSprites[1] = loader.loadAnimImage("faces");
            background = loader.loadAnimImage("portyanka");
            tabSprites[0] = loader.loadAnimImage("vkladka");
        } catch (IOException err) {
            errorReporter.showMessage("!!! Can't load faces !!!");
        }
        faceSprites[0].setPosition(tabPos[0][0], tabPos[0][1]);
        tabSprites[0].setPosition(tabPos[0][0], tabPos[0][1]);
        tabSprites[0].sprite.setFrame(2);
        if (mode == 0) {
            faceSprites[1].sprite.setFrame(13);
        } else {
            faceSprites[1].sprite.setFrame(1);
            faceSprites[1].sprite.setTransform(Sprite.TRANS_MIRROR);
        }
        faceSprites[1].sprite.setRefPixelPosition(faceSprites[1].sprite.getWidth() / 2,
                faceSprites[1].sprite.getHeight() / 2);
        faceSprites[1].setPosition(tabPos[1][0], tabPos[1][1]);
        sceneLayers.append(tabSprites[0].sprite);
        sceneLayers.append(faceSprites[0].sprite);
        sceneLayers.append(faceSprites[1].sprite);
        topPanel.grid.setPosition(12, 76);
        topPanel.showText(9, factionTexts[0]);
        sceneLayers.append(topPanel.grid.layer);
        sceneLayers.append(background.sprite);
        sceneLayers.paint(graphics, 0, 0);
        flushGraphics();
        waitForKeyRelease();
        // Spins while paused; otherwise it acts only when the key state changes.
        while (!selected) {
            if (paused) continue;
            newKeys = getKeyStates();
            if (newKeys == keys) continue;
            keys = newKeys;
            // Any left or right press toggles selectionIdx between 0 and 1 and swaps the
            // description.
            if ((keys & keyRight) == 0 && (keys & keyLeft) == 0) {
                if ((keys & keyUp) != 0) {
                    topPanel.scrollUp();
                } else if ((keys & keyDown) != 0) {
                    topPanel.scrollDown();
                } else if ((keys & keyFire) != 0 && (selectionIdx == 0 || mode != 0)) {
                    // Heroine 0 can always be accepted; heroine 1 only when mode is not 0.
                    selected = true;
                }
            } else if ((selectionIdx = (selectionIdx + 1) % 2) == 1) {
                if (mode == 0) {
                    topPanel.showText(9, factionTexts[2]);
                } else {
                    topPanel.showText(9, factionTexts[1]);
                }
            } else {
                topPanel.showText(9, factionTexts[0]);
            }
            tabSprites[0].setPosition(tabPos[selectionIdx][0], tabPos[selectionIdx][1]);
            sceneLayers.paint(graphics, 0, 0);
            flushGraphics();
        }
        sceneLayers.remove(tabSprites[0].sprite);
        sceneLayers.remove(faceSprites[0].sprite);
        sceneLayers.remove(faceSprites[1].sprite);
        sceneLayers.remove(topPanel.grid.layer);
        sceneLayers.remove(background.sprite);
        tabSprites[0] = null;
        faceSprites[0] = null;
        faceSprites[1] = null;
        background = null;
        factionIndex = selectionIdx;
        fightTable[26][0] = (factionIndex + 1) % 2;
        fightTable[27][0] = (factionIndex + 1) % 2;
        // New game values: cap 100, health 60 of 60, the faction's base stats, no gold, and
        // opening stage 29 on starting node 9.
        healthCap = 100;
        maxHealth = 60;
        health = 60;
        strength = startStats[factionIndex][0];
        agility = startStats[factionIndex][1];
        endurance = startStats[factionIndex][2];
        gold = 0;
        stage = 29;
        currentNode = 9;
        for (int slot = 0; slot < 10; ++slot) {
            nodeStates[slot] = 0;
        }
        difficulty = 0;
        saveRecord.setFlag(0);
    }

    /**
     * Raises byte 2 of record 1 by one, stopping at 3. playCampaign calls it after each lost
     * fight, and saveGame resets it.
     */
    private void countLoss() {
        byte[] buf = new byte[128];
        saveRecord.readRecord(1, buf);
        if (buf[2] < 3) {
            ++buf[2];
            saveRecord.writeRecord(1, buf);
        }
    }

    // Loads the campaign script; keys are "s?N" scene texts and "m/b/a" dialogs
    // (map, before and after a fight) coded as index, line and speaker.
    private void loadCampaignScript() {
        // Every count and speaker is zeroed before parsing, so a stage with no lines in this
        // script shows none; the text arrays are only overwritten where the script has entries.
        if (factionIndex == 0) {
            textReader.loadText("/ru/QuabeTix/Fighting/res/Blood_campaign.iht");
        } else if (factionIndex == 1) {
            textReader.loadText("/ru/QuabeTix/Fighting/res/Velina_campaign.iht");
        }
        for (int i = 0; i < mapDialogCount.length; i++) {
            mapDialogCount[i] = 0;
        }
        for (int i = 0; i < mapDialogSpeakers.length; i++) {
            for (int j = 0; j < mapDialogSpeakers[i].length; j++) {
                mapDialogSpeakers[i][j] = 0;
            }
        }
        for (int i = 0; i < beforeDialogCount.length; i++) {
            beforeDialogCount[i] = 0;
        }
        for (int i = 0; i < beforeDialogSpeakers.length; i++) {
            for (int j = 0; j < beforeDialogSpeakers[i].length; j++) {
                beforeDialogSpeakers[i][j] = 0;
            }
        }
        for (int i = 0; i < afterDialogCount.length; i++) {
            afterDialogCount[i] = 0;
        }
        for (int i = 0; i < afterDialogSpeakers.length; i++) {
            for (int j = 0; j < afterDialogSpeakers[i].length; j++) {
                afterDialogSpeakers[i][j] = 0;
            }
        }
        String key;
        // Each entry is a key token followed by a quoted text; reading ends when readToken returns
        // null.
        while ((key = textReader.readWord()) != null) {
            String text = textReader.readQuoted();
            if (key.charAt(0) == 's') {
                // The digit at position 3 selects the caption slot: '0' stores it in sceneTexts[0]
                // and '1' in sceneTexts[1].
                sceneTexts[key.charAt(3) - 48] = text;
                continue;
            }
            if (key.charAt(0) == 'm') {
                int number = (key.charAt(2) - 48) * 10 + (key.charAt(3) - 48);
                int line = key.charAt(5) - 48;
                int speaker = (key.charAt(7) - 48) * 10 + (key.charAt(8) - 48);
                mapDialogCount[number] = line + 1;
                mapDialogSpeakers[number][line] = speaker;
                mapDialogs[number][line] = text;
                continue;
            }
            if (key.charAt(0) == 'b') {
                int number = (key.charAt(2) - 48) * 10 + (key.charAt(3) - 48);
                int line = key.charAt(5) - 48;
                int speaker = (key.charAt(7) - 48) * 10 + (key.charAt(8) - 48);
                beforeDialogCount[number] = line + 1;
                beforeDialogSpeakers[number][line] = speaker;
                beforeDialogs[number][line] = text;
                continue;
            }
            if (key.charAt(0) == 'a') {
                int number = (key.charAt(2) - 48) * 10 + (key.charAt(3) - 48);
                int line = key.charAt(5) - 48;
                int speaker = (key.charAt(7) - 48) * 10 + (key.charAt(8) - 48);
                afterDialogCount[number] = line + 1;
                afterDialogSpeakers[number][line] = speaker;
                afterDialogs[number][line] = text;
            }
        }
    }

    /**
     * Runs the campaign until a fight is lost, the shop is left with its second button, or the
     * ending is reached. A new game asks before replacing a campaign, picks the heroine, saves at
     * once and, for faction 0, offers the training fight. A loaded game skips the fight of the
     * saved stage, which was won before saving, and goes straight to the shop.
     */
    private void playCampaign(boolean newGame) {
        boolean skipFight = true;
        afterBonusFight = false;
        clearCounters();
        if (newGame) {
            byte[] buf = new byte[128];
            saveRecord.readRecord(1, buf);
            // A non-zero byte 0 of record 1 triggers the overwrite question; a no ends the
            // campaign before anything changes.
            if (buf[0] != 0 && !confirm(uiTexts[1])) {
                return;
            }
            // Byte 1 of record 1, which showEnding sets after an ending, is passed as the lock
            // mode.
            selectFaction(buf[1]);
            totalScore = 0;
            saveGame();
            if (factionIndex == 0 && !offerTraining()) {
                return;
            }
            skipFight = false;
            justLoaded = false;
        } else {
            if (!loadGame()) {
                return;
            }
            justLoaded = true;
        }
        loadCampaignScript();
        // Stage 29 is the opening fight; it is fought even right after loading, since a new game
        // saves before it.
        if (stage == 29) {
            skipFight = false;
            justLoaded = false;
        }
        // Each round: dialogs before, the fight, dialogs after, then the shop and the next stage.
        // A loss raises the loss counter and returns with the load entry preselected.
        while (true) {
            if (!skipFight) {
                showStoryDialogs(0, stage);
                if (runFight(stage) == 0) {
                    countLoss();
                    selectLoadEntry = true;
                    return;
                }
                showStoryDialogs(1, stage);
            }
            if (runUpgradeShop() == 0) {
                return;
            }
            advanceStage();
            skipFight = false;
        }
    }

    /**
     * Free fight: the player first picks their own fighter, then the opponent, each on the
     * six-cell grid with a tab blinking every 500 ms. Then runFight(-1) runs with the two ids.
     */
    private void chooseFighter() {
        int selectedLeft = 0;
        int selectedRight = 0;
        boolean picked1 = false;
        System.gc();
        try {
            tabSprites[0] = loader.loadAnimImage("vkladka");
            tabSprites[1] = loader.loadAnimImage("vkladka");
            tabSprites[1].sprite.setFrame(1);
            tabSprites[0].setPosition(facePos[0][0], facePos[0][1]);
            tabSprites[1].setPosition(facePos[0][0], facePos[0][1]);
            tabSprites[1].sprite.setVisible(false);
            sceneLayers.append(tabSprites[1].sprite);
            sceneLayers.append(tabSprites[0].sprite);
            specialEffectSprite = loader.loadAnimImage("spec_effect");
            specialEffectSprite.setPosition(75, 145);
            specialEffectSprite.sprite.setFrame(2);
            background = loader.loadAnimImage("map");
            for (int i = 0; i < 6; i++) {
                faceSprites[i] = loader.loadAnimImage("faces");
                faceSprites[i].sprite.setFrame(portraitFrames[i]);
                faceSprites[i].setPosition(facePos[i][0], facePos[i][1]);
            }
            faceSprites[6] = loader.loadAnimImage("faces");
            faceSprites[6].setPosition(facePos[6][0], facePos[6][1]);
            faceSprites[7] = loader.loadAnimImage("faces");
            faceSprites[7].sprite.setRefPixelPosition(faceSprites[7].sprite.getWidth() / 2,
                    faceSprites[7].sprite.getHeight() / 2);
            faceSprites[7].sprite.setTransform(Sprite.TRANS_MIRROR);
            faceSprites[7].setPosition(facePos[7][0], facePos[7][1]);
            for (int i = 0; i < 8; i++) {
                sceneLayers.append(faceSprites[i].sprite);
            }
        } catch (IOException err) {
            errorReporter.showMessage("!!! Can't load faces !!!");
        }
        topPanel.showText(1, uiTexts[2]);
        topPanel.grid.setPosition(12, 22);
        sceneLayers.append(topPanel.grid.layer);
        sceneLayers.append(specialEffectSprite.sprite);
        sceneLayers.append(background.sprite);
        sceneLayers.paint(graphics, 0, 0);
        flushGraphics();
        waitForKeyRelease();
        deadline = System.currentTimeMillis();
        while (!picked1) {
            if (paused) continue;
            nowMs = System.currentTimeMillis();
            // A pass that toggles the blink reads no keys; the next pass does.
            if (nowMs > deadline + 500L) {
                deadline = nowMs;
                tabSprites[0].sprite.setVisible(!tabSprites[0].sprite.isVisible());
            } else {
                newKeys = getKeyStates();
                if (newKeys == keys) continue;
                keys = newKeys;
                if ((keys & keyDown) == 0 && (keys & keyUp) == 0) {
                    if ((keys & keyRight) != 0) {
                        // Right moves within the row and wraps, so cell 2 goes to 0 and cell 5 to
                        // 3. Left adds 2 instead of subtracting 1, so it wraps the same way in
                        // reverse.
                        selectedLeft = (selectedLeft + 1) % 3 + selectedLeft / 3 * 3;
                    } else if ((keys & keyLeft) != 0) {
                        selectedLeft = (selectedLeft + 2) % 3 + selectedLeft / 3 * 3;
                    } else if ((keys & keyFire) != 0) {
                        tabSprites[0].sprite.setVisible(true);
                        picked1 = true;
                    }
                } else {
                    // Up or down adds 3 modulo 6, swapping rows in the same column.
                    selectedLeft = (selectedLeft + 3) % 6;
                }
            }
            faceSprites[6].sprite.setFrame(portraitFrames[selectedLeft]);
            tabSprites[0].setPosition(facePos[selectedLeft][0], facePos[selectedLeft][1]);
            sceneLayers.paint(graphics, 0, 0);
            flushGraphics();
        }
        boolean picked2 = false;
        deadline = System.currentTimeMillis();
        while (!picked2) {
            if (paused) continue;
            nowMs = System.currentTimeMillis();
            if (nowMs > deadline + 500L) {
                deadline = nowMs;
                tabSprites[1].sprite.setVisible(!tabSprites[1].sprite.isVisible());
            } else {
                newKeys = getKeyStates();
                if (newKeys == keys) continue;
                keys = newKeys;
                if ((keys & keyDown) == 0 && (keys & keyUp) == 0) {
                    if ((keys & keyRight) != 0) {
                        selectedRight = (selectedRight + 1) % 3 + selectedRight / 3 * 3;
                    } else if ((keys & keyLeft) != 0) {
                        selectedRight = (selectedRight + 2) % 3 + selectedRight / 3 * 3;
                    } else if ((keys & keyFire) != 0) {
                        tabSprites[1].sprite.setVisible(true);
                        picked2 = true;
                    }
                } else {
                    selectedRight = (selectedRight + 3) % 6;
                }
            }
            faceSprites[7].sprite.setFrame(portraitFrames[selectedRight]);
            tabSprites[1].setPosition(facePos[selectedRight][0], facePos[selectedRight][1]);
            sceneLayers.paint(graphics, 0, 0);
            flushGraphics();
        }
        for (int i = 0; i < 8; i++) {
            sceneLayers.remove(faceSprites[i].sprite);
            faceSprites[i] = null;
        }
        for (int i = 0; i < 2; i++) {
            sceneLayers.remove(tabSprites[i].sprite);
            tabSprites[i] = null;
        }
        sceneLayers.remove(topPanel.grid.layer);
        sceneLayers.remove(specialEffectSprite.sprite);
        sceneLayers.remove(background.sprite);
        // The free-fight choice overwrites factionIndex; the campaign sets it again through
        // selectFaction or loadGame.
        factionIndex = portraitFrames[selectedLeft];
        opponentId = portraitFrames[selectedRight];
        runFight(-1);
    }

    // yes/no question; true when the first answer is chosen
    private boolean confirm(String question) {
        // Draws the question over the dialog background with a cursor at one of two answers. Any
        // direction key toggles the answer, and fire returns true for the first.
        int choice = 0;
        int[][] cursor = {{22, 83}, {102, 83}};
        int lines = 0;
        boolean keepBackground = true;
        // The answer row follows the text: each '|' beyond three moves both cursors 13 pixels
        // down, so five separators put them at y 109, and fewer than three move them up.
        for (int i = 0; i < question.length(); i++) {
            if (question.charAt(i) == '|') {
                lines++;
            }
        }
        lines -= 3;
        cursor[0][1] += lines * 13;
        cursor[1][1] += lines * 13;
        try {
            cursorSprite = loader.loadAnimImage("scull");
        } catch (IOException err) {
            errorReporter.showMessage("!!! Can't load scull !!!");
        }
        // Reuses a dialog background already loaded by a caller and drops only one it loaded
        // itself.
        if (dialogBackground == null) {
            keepBackground = false;
            try {
                dialogBackground = loader.loadAnimImage("portyanka");
            } catch (IOException err) {
                errorReporter.showMessage("!!! Can't load portyanka !!!");
            }
        }
        topPanel.showLines(7, question);
        topPanel.grid.setPosition(12, 57);
        while (true) {
            dialogBackground.sprite.paint(graphics);
            topPanel.grid.layer.paint(graphics);
            cursorSprite.setPosition(cursor[choice][0], cursor[choice][1]);
            cursorSprite.sprite.paint(graphics);
            flushGraphics();
            newKeys = getKeyStates();
            // Only key changes count, so a key still held from before the call matches keys and is
            // ignored until released and pressed again.
            if (keys == newKeys) {
                continue;
            }
            keys = newKeys;
            if ((keys & keyFire) != 0) {
                if (!keepBackground) {
                    dialogBackground = null;
                }
                cursorSprite = null;
                return choice == 0;
            }
            if ((keys & keyRight) == 0 && (keys & keyUp) == 0 && (keys & keyLeft) == 0 && (keys & keyDown) == 0) {
                continue;
            }
            choice = (choice + 1) % 2;
        }
    }

    /**
     * Shows one dialog line. It first hides the picture and both faces, then shows the one this
     * kind needs and opens a text box that waits for fire; kind 4 closes after 2 s. Kinds 0, 1 and
     * 4 show text alone, and 2 and 3 add the left or right face with frame portrait. Kind 5 shows
     * picture frame portrait with caption sceneTexts[portrait - 1] and ignores text.
     */
    private void showDialogLine(int kind, int portrait, String text) {
        mainSprite.sprite.setVisible(false);
        faceSprites[2].sprite.setVisible(false);
        faceSprites[3].sprite.setVisible(false);
        if (kind == 0) {
            showTextBox(text, 13, 24, 26, 0);
            return;
        }
        if (kind == 1) {
            showTextBox(text, 10, 24, 65, 0);
            return;
        }
        if (kind == 4) {
            showTextBox(text, 10, 24, 65, 2000);
            return;
        }
        if (kind != 2 && kind != 3) {
            if (kind == 5) {
                mainSprite.sprite.setFrame(portrait);
                mainSprite.sprite.setVisible(true);
                showTextBox(sceneTexts[portrait - 1], 3, 16, 69, 0);
            }
            return;
        }
        if (kind == 2) {
            faceSprites[2].sprite.setFrame(portrait);
            faceSprites[2].sprite.setVisible(true);
        } else {
            faceSprites[3].sprite.setFrame(portrait);
            faceSprites[3].sprite.setVisible(true);
        }
        showTextBox(text, 10, 24, 65, 0);
    }

    // kind: 0 before the fight, 1 after it, 2 map dialog, 3 scene picture, 4 tutorial text
    private void showStoryDialogs(int kind, int index) {
        // Loads the speaker faces and the picture into overlayLayers, where showTextBox paints
        // them with each box. It then plays the lines for kind and removes the sprites again.
        // Kinds 0 and 1 read the stage field, not index.
        try {
            faceSprites[2] = loader.loadAnimImage("faces");
            faceSprites[3] = loader.loadAnimImage("faces");
            mainSprite = loader.loadAnimImage("pirates_ships_weapon");
        } catch (IOException err) {
        }
        // The right-hand face is mirrored.
        faceSprites[3].sprite.setTransform(Sprite.TRANS_MIRROR);
        faceSprites[2].setPosition(24, 31);
        faceSprites[3].setPosition(123, 31);
        mainSprite.setPosition(53, 96);
        overlayLayers.append(mainSprite.sprite);
        overlayLayers.append(faceSprites[2].sprite);
        overlayLayers.append(faceSprites[3].sprite);
        // Music follows the opponent group (fightTable[stage][0] - 2) / 3: ids 2-4 play track 2,
        // 5-7 track 3, 8-10 track 4. Java division truncates toward zero, so heroine ids 0 and 1,
        // set for fight 26, also give group 0 and track 2. Stages 27 and 28 play track 0, stages
        // 29 and 31 track 4.
        if (kind == 0) {
            if (beforeDialogCount[stage] > 0) {
                if (musicOn) {
                    if (stage != 27 && stage != 28) {
                        if (stage != 29 && stage != 31) {
                            if ((fightTable[stage][0] - 2) / 3 == 0) {
                                soundPlayer.play(2);
                            } else if ((fightTable[stage][0] - 2) / 3 == 1) {
                                soundPlayer.play(3);
                            } else if ((fightTable[stage][0] - 2) / 3 == 2) {
                                soundPlayer.play(4);
                            } else {
                                soundPlayer.play(1);
                            }
                        } else {
                            soundPlayer.play(4);
                        }
                    } else {
                        soundPlayer.play(0);
                    }
                }
                // Speakers 98 and 99 get plain boxes of kinds 0 and 1. The player's own faction
                // index gets the left face, and any other code gets the right face with that code
                // as its frame.
                for (int i = 0; i < beforeDialogCount[stage]; i++) {
                    if (beforeDialogSpeakers[stage][i] == 98) {
                        showDialogLine(0, 0, beforeDialogs[stage][i]);
                    } else if (beforeDialogSpeakers[stage][i] == 99) {
                        showDialogLine(1, 0, beforeDialogs[stage][i]);
                    } else if (beforeDialogSpeakers[stage][i] == factionIndex) {
                        showDialogLine(2, factionIndex, beforeDialogs[stage][i]);
                    } else {
                        showDialogLine(3, beforeDialogSpeakers[stage][i], beforeDialogs[stage][i]);
                    }
                }
                if (musicOn) {
                    soundPlayer.stop();
                }
            }
        } else if (kind == 1) {
            if (afterDialogCount[stage] > 0) {
                if (musicOn) {
                    if (stage != 27 && stage != 28) {
                        if (stage != 29 && stage != 31) {
                            if ((fightTable[stage][0] - 2) / 3 == 0) {
                                soundPlayer.play(2);
                            } else if ((fightTable[stage][0] - 2) / 3 == 1) {
                                soundPlayer.play(3);
                            } else if ((fightTable[stage][0] - 2) / 3 == 2) {
                                soundPlayer.play(4);
                            } else {
                                soundPlayer.play(1);
                            }
                        } else {
                            soundPlayer.play(4);
                        }
                    } else {
                        soundPlayer.play(0);
                    }
                }
                for (int i = 0; i < afterDialogCount[stage]; i++) {
                    if (afterDialogSpeakers[stage][i] == 98) {
                        showDialogLine(0, 0, afterDialogs[stage][i]);
                    } else if (afterDialogSpeakers[stage][i] == 99) {
                        showDialogLine(1, 0, afterDialogs[stage][i]);
                    } else if (afterDialogSpeakers[stage][i] == factionIndex) {
                        showDialogLine(2, factionIndex, afterDialogs[stage][i]);
                    } else {
                        showDialogLine(3, afterDialogSpeakers[stage][i], afterDialogs[stage][i]);
                    }
                }
                if (musicOn) {
                    soundPlayer.stop();
                }
            }
        } else if (kind == 2) {
            // Map dialogs are numbered by index: 0 for the first map, 1 to 4 for the completed
            // node pairs.
            if (mapDialogCount[index] > 0) {
                if (musicOn) {
                    soundPlayer.play(0);
                }
                for (int i = 0; i < mapDialogCount[index]; i++) {
                    if (mapDialogSpeakers[index][i] == 98) {
                        showDialogLine(0, 0, mapDialogs[index][i]);
                    } else if (mapDialogSpeakers[index][i] == 99) {
                        showDialogLine(1, 0, mapDialogs[index][i]);
                    } else if (mapDialogSpeakers[index][i] == factionIndex) {
                        showDialogLine(2, factionIndex, mapDialogs[index][i]);
                    } else {
                        showDialogLine(3, mapDialogSpeakers[index][i], mapDialogs[index][i]);
                    }
                }
                if (musicOn) {
                    soundPlayer.stop();
                }
            }
        } else if (kind == 3) {
            // Kind 3 shows scene picture index with its caption.
            showDialogLine(5, index, "");
        } else if (kind == 4) {
            // Training texts: -1 and 7 open and close the training with boxes that wait for fire.
            // Lessons 0 to 6 show promptTexts[index * 2 + 3] for 2 s, preceded from lesson 1 on by
            // promptTexts[17].
            if (index == -1) {
                showDialogLine(0, 0, promptTexts[1]);
            } else if (index == 7) {
                showDialogLine(0, 0, promptTexts[2]);
            } else if (index >= 0 && index <= 6) {
                if (index != 0) {
                    showDialogLine(4, 0, promptTexts[17]);
                }
                showDialogLine(4, 0, promptTexts[index * 2 + 3]);
            }
        }
        overlayLayers.remove(mainSprite.sprite);
        overlayLayers.remove(faceSprites[2].sprite);
        overlayLayers.remove(faceSprites[3].sprite);
        mainSprite = null;
        faceSprites[2] = null;
        faceSprites[3] = null;
    }

    /**
     * Applies a won stage's effects. Stage 26 grants its reward and plays the ending. The first
     * and second fights of a node refill health, while the third grants the node reward without a
     * refill, leaving healing to the shop. Stages 27, 28, 29 and 31 grant their reward and refill.
     * reward is false on the first pass after loading.
     */
    private void finishStage(boolean reward) {
        System.gc();
        if (stage == 26) {
            if (reward) {
                grantReward();
            }
            showEnding();
            return;
        }
        if (stage != 27 && stage != 28 && stage != 29 && stage != 31) {
            if (stage % 3 == 2) {
                if (reward) {
                    grantReward();
                    return;
                }
            } else {
                health = maxHealth;
            }
            return;
        }
        if (reward) {
            grantReward();
        }
        health = maxHealth;
    }

    /**
     * Gold per stage and faction. Node-end stages 2 to 23 pay 190 to 500, and stage 31 pays 200 on
     * nodes 5 and 6 and 350 elsewhere. A 0 result, including stage 26, pays nothing; -1 (faction 1
     * at stage 27) takes all the gold.
     */
    private void grantReward() {
        int reward;
        if (factionIndex == 0) {
            switch (stage) {
                case 2:
                    reward = 200;
                    break;
                case 5:
                    reward = 240;
                    break;
                case 8:
                case 11:
                    reward = 300;
                    break;
                case 14:
                case 17:
                    reward = 400;
                    break;
                case 20:
                case 23:
                    reward = 500;
                    break;
                case 27:
                    reward = 100;
                    break;
                case 28:
                    reward = 400;
                    break;
                case 29:
                    reward = 100;
                    break;
                case 31:
                    if (currentNode != 5 && currentNode != 6) {
                        reward = 350;
                        break;
                    }
                    reward = 200;
                    break;
                default:
                    reward = 0;
                    break;
            }
        } else {
            switch (stage) {
                case 2:
                    reward = 190;
                    break;
                case 5:
                    reward = 240;
                    break;
                case 8:
                case 11:
                    reward = 300;
                    break;
                case 14:
                case 17:
                    reward = 400;
                    break;
                case 20:
                case 23:
                    reward = 500;
                    break;
                case 27:
                    reward = -1;
                    break;
                case 28:
                    reward = 350;
                    break;
                case 29:
                    reward = 100;
                    break;
                case 31:
                    if (currentNode != 5 && currentNode != 6) {
                        reward = 350;
                        break;
                    }
                    reward = 200;
                    break;
                default:
                    reward = 0;
                    break;
            }
        }
        if (reward == 0) {
            return;
        }
        if (reward > 0) {
            gold += reward;
            // Reward box: three text lines, with the amount appended to the second.
            showTextBox(rewardTexts[0] + "|" + rewardTexts[1] + reward + "|" + rewardTexts[2] + "|", 4, 16, 53, 0);
            return;
        }
        // a negative reward takes all the gold
        gold = 0;
        showTextBox(rewardTexts[3], 4, 16, 53, 0);
    }

    /**
     * Moves to the next stage after the shop. The opening stage offers nodes 1 and 2, and stages
     * 27 and 28 return to returnStage. The third fight of a node and the bonus fight open the map;
     * any other stage goes on to the next fight of the same node.
     */
    private void advanceStage() {
        // Whichever of nodes 1 and 2 is chosen becomes current and starts at stage (node - 1) * 3.
        // Both map slots then hold the other node.
        if (stage == 29) {
            nextNodes[0] = 1;
            nextNodes[1] = 2;
            nodeStates[1] = 1;
            nodeStates[2] = 1;
            selectedChoice = 0;
            showStoryDialogs(2, 0);
            showMap();
            nodeStates[nextNodes[selectedChoice]] = 2;
            currentNode = nextNodes[selectedChoice];
            stage = (currentNode - 1) * 3;
            nextNodes[selectedChoice] = nextNodes[(selectedChoice + 1) % 2];
            return;
        }
        if (stage == 27) {
            stage = returnStage;
            return;
        }
        if (stage == 28) {
            stage = returnStage;
            return;
        }
        // True for stage % 3 == 2 and for 31 (31 % 3 is 1). Stages 27, 28 and 29 were handled
        // above, so every other stage falls to stage++ below.
        if (stage % 3 != 0 && (stage % 3 != 1 || stage == 31)) {
            // A pair of nodes opens the next pair only once both are chosen: finishing node 2
            // after node 1 sets the map to nodes 3 and 4, marked as offered.
            if ((currentNode == 1 || currentNode == 2) && nodeStates[1] == 2 && nodeStates[2] == 2) {
                nextNodes[0] = 3;
                nextNodes[1] = 4;
                nodeStates[3] = 1;
                nodeStates[4] = 1;
            } else if ((currentNode == 3 || currentNode == 4) && nodeStates[3] == 2 && nodeStates[4] == 2) {
                nextNodes[0] = 5;
                nextNodes[1] = 6;
                nodeStates[5] = 1;
                nodeStates[6] = 1;
            } else if ((currentNode == 5 || currentNode == 6) && nodeStates[5] == 2 && nodeStates[6] == 2) {
                nextNodes[0] = 7;
                nextNodes[1] = 8;
                nodeStates[7] = 1;
                nodeStates[8] = 1;
            } else if ((currentNode == 7 || currentNode == 8) && nodeStates[7] == 2 && nodeStates[8] == 2) {
                nextNodes[0] = 9;
                nextNodes[1] = 9;
                nodeStates[9] = 1;
            }
            selectedChoice = 0;
            // (currentNode + 1) / 2 * 2 - (currentNode + 1) % 2 is the other node of the pair: 1
            // gives 2, 2 gives 1, 3 gives 4, 4 gives 3. The pair's map dialog, numbered 1 to 4,
            // plays only once both are done and not right after a bonus fight.
            if (currentNode < 9 && nodeStates[(currentNode + 1) / 2 * 2 - (currentNode + 1) % 2] == 2 && !afterBonusFight) {
                showStoryDialogs(2, (currentNode + 1) / 2);
            }
            showMap();
            // Choosing the bonus fight leaves the node and the map slots unchanged; afterBonusFight
            // then keeps the next map from offering it again.
            if (selectedChoice == -1) {
                stage = 31;
                afterBonusFight = true;
                return;
            }
            // Leaving node 2 goes through story fight 27, and leaving the finished 5-6 pair
            // through story fight 28, each after a scene picture. returnStage keeps the first
            // fight of the chosen node.
            if (currentNode == 2) {
                stage = 27;
                showStoryDialogs(3, 1);
                returnStage = (nextNodes[selectedChoice] - 1) * 3;
            } else if ((currentNode == 5 || currentNode == 6) && nodeStates[5] == 2 && nodeStates[6] == 2) {
                stage = 28;
                showStoryDialogs(3, 2);
                returnStage = (nextNodes[selectedChoice] - 1) * 3;
            } else {
                stage = (nextNodes[selectedChoice] - 1) * 3;
            }
            // The chosen node is marked and becomes current; its slot takes the other node, so
            // that node is still offered next time.
            nodeStates[nextNodes[selectedChoice]] = 2;
            currentNode = nextNodes[selectedChoice];
            nextNodes[selectedChoice] = nextNodes[(selectedChoice + 1) % 2];
            return;
        }
        // Within a node: the next fight follows and afterBonusFight is cleared.
        afterBonusFight = false;
        stage++;
    }

    // finale 1 adds the gold bonus of the last stage
    private void showScore(int finale) {
        // Computes and shows the node score: health left * 5 + damage dealt + perfect * 20 + good *
        // 50 + bad * 80 + excellent * 200, plus gold * 3 at the finale. The sum is scaled by a ratio
        // chosen by difficulty and faction. The gain from scaling is shown as a separate bonus
        // line, and the scaled value is added to totalScore.
        String text = "";
        int numerator = 1;
        int denominator = 1;
        // Ratios for faction 0 or 1: difficulty 0 gives 3/2 or 2/1, difficulty 1 gives 6/5 or
        // 17/10, difficulty 2 gives 1/1 or 7/5.
        if (difficulty == 0) {
            if (factionIndex == 0) {
                numerator = 3;
                denominator = 2;
            } else {
                numerator = 2;
                denominator = 1;
            }
        } else if (difficulty == 1) {
            if (factionIndex == 0) {
                numerator = 6;
                denominator = 5;
            } else {
                numerator = 17;
                denominator = 10;
            }
        } else if (difficulty == 2) {
            if (factionIndex == 0) {
                numerator = 1;
                denominator = 1;
            } else {
                numerator = 7;
                denominator = 5;
            }
        }
        roundScore = 0;
        roundScore += healthLeftTotal * 5;
        roundScore += damageDealt;
        roundScore += perfectCount * 20;
        roundScore += goodCount * 50;
        roundScore += badCount * 80;
        roundScore += excellentCount * 200;
        if (finale == 1) {
            roundScore += gold * 3;
        }
        // For example, 300 points at 3/2 become 450, shown with a bonus of 150.
        int scaled = roundScore * numerator / denominator;
        int bonus = scaled - roundScore;
        roundScore = scaled;
        totalScore += roundScore;
        text = text + scoreLabels[0] + "| |";
        text += scoreLabels[1];
        // Each line pads label plus value to 19 characters, so a 10-character label with value 35
        // gets 7 spaces.
        int width = scoreLabels[1].length() + String.valueOf(healthLeftTotal * 5).length();
        for (int i = 0; i < 19 - width; i++) {
            text += " ";
        }
        text += String.valueOf(healthLeftTotal * 5) + "|";
        text += scoreLabels[2];
        width = scoreLabels[2].length() + String.valueOf(damageDealt).length();
        for (int i = 0; i < 19 - width; i++) {
            text += " ";
        }
        text += String.valueOf(damageDealt) + "|";
        text += scoreLabels[3];
        width = scoreLabels[3].length() + String.valueOf(perfectCount * 20).length();
        for (int i = 0; i < 19 - width; i++) {
            text += " ";
        }
        text += String.valueOf(perfectCount * 20) + "|";
        text += scoreLabels[4];
        width = scoreLabels[4].length() + String.valueOf(goodCount * 50).length();
        for (int i = 0; i < 19 - width; i++) {
            text += " ";
        }
        text += String.valueOf(goodCount * 50) + "|";
        text += scoreLabels[5];
        width = scoreLabels[5].length() + String.valueOf(badCount * 80).length();
        for (int i = 0; i < 19 - width; i++) {
            text += " ";
        }
        text += String.valueOf(badCount * 80) + "|";
        text += scoreLabels[6];
        width = scoreLabels[6].length() + String.valueOf(excellentCount * 200).length();
        for (int i = 0; i < 19 - width; i++) {
            text += " ";
        }
        text += String.valueOf(excellentCount * 200) + "|";
        if (finale == 1) {
            text += scoreLabels[9];
            width = scoreLabels[9].length() + String.valueOf(gold * 3).length();
            for (int i = 0; i < 19 - width; i++) {
                text += " ";
            }
            text += String.valueOf(gold * 3) + "|";
        }
        text += scoreLabels[7];
        width = scoreLabels[7].length() + String.valueOf(bonus).length();
        for (int i = 0; i < 19 - width; i++) {
            text += " ";
        }
        text += String.valueOf(bonus) + "|";
        text += scoreLabels[10];
        width = scoreLabels[10].length() + String.valueOf(roundScore).length();
        for (int i = 0; i < 19 - width; i++) {
            text += " ";
        }
        text += String.valueOf(roundScore) + "| |";
        text += scoreLabels[8];
        // One extra space keeps totals under five digits aligned with five-digit ones.
        if (totalScore < 10000) {
            text += " ";
        }
        showTextBox(text + String.valueOf(totalScore) + "|", 13, 8, 31, 0);
    }

    // returns 0 when the campaign ends or the player leaves the shop with the second button
    private int runUpgradeShop() {
        // Runs after every won fight. finishStage applies rewards first; the shop then opens only
        // after a node's third fight (not opening stage 29) or after the bonus fight. Other stages
        // return 1 without showing anything.
        int row = 0;
        int column = 0;
        int button = 0;
        System.gc();
        finishStage(!justLoaded);
        if (stage == 26) {
            return 0;
        }
        if (stage % 3 == 2 && stage != 29 || stage == 31) {
            // Node-end visits not right after a load add the node counters to the saved totals, show
            // the score, clear the counters and save. A shop after the bonus fight does none of this.
            if (stage != 31 && !justLoaded) {
                savedPerfect += perfectCount;
                savedGood += goodCount;
                savedBad += badCount;
                savedExcellent += excellentCount;
                showScore(0);
                clearCounters();
                saveGame();
            }
            justLoaded = false;
            leftPanel.grid.layer.setVisible(true);
            try {
                shopBackground = loader.loadAnimImage("portyanka");
                mainSprite = loader.loadAnimImage("pirates_ships_weapon");
                secondarySprite = loader.loadAnimImage("pirates_ships_weapon");
                secondarySprite.sprite.setFrame(3);
                buttonsSprite = loader.loadAnimImage("buttons");
            } catch (IOException err) {
                errorReporter.showMessage("!!! Can't load shop !!!");
            }
            mainSprite.setPosition(16, 69);
            secondarySprite.setPosition(91, 69);
            buttonsSprite.setPosition(23, 179);
            leftPanel.grid.setPosition(12, 26);
            sceneLayers.append(leftPanel.grid.layer);
            sceneLayers.append(mainSprite.sprite);
            sceneLayers.append(secondarySprite.sprite);
            sceneLayers.append(buttonsSprite.sprite);
            sceneLayers.append(shopBackground.sprite);
            waitForKeyRelease();
            while (true) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, designWidth, designHeight);
                // mainSprite shows frame 0 while a heal is on offer. Once only a cap step remains,
                // it shows frame 1 or 2 for cap 100 or 200, and it hides at cap 300.
                // secondarySprite hides at the fourth stat tier.
                if (health >= maxHealth && maxHealth >= healthCap) {
                    if (healthCap == 100) {
                        mainSprite.sprite.setFrame(1);
                    } else if (healthCap == 200) {
                        mainSprite.sprite.setFrame(2);
                    } else if (healthCap == 300) {
                        mainSprite.sprite.setVisible(false);
                    }
                } else {
                    mainSprite.sprite.setFrame(0);
                }
                if (strength != startStats[factionIndex][0] * 4) {
                    secondarySprite.sprite.setFrame(3);
                } else {
                    secondarySprite.sprite.setVisible(false);
                }
                String line = "      ";
                if (gold < 10) {
                    line += " ";
                }
                line += '\u0409';
                line += '\u040a';
                line += String.valueOf(gold);
                line += '\u0409';
                line += '\u040a';
                line += "| |";
                if (health < 100) {
                    line += " ";
                }
                line += '\u0403';
                line += '\u0404';
                line += String.valueOf(health) + "/" + String.valueOf(maxHealth);
                if (health < 10) {
                    line += " ";
                }
                if (maxHealth < 100) {
                    line += " ";
                }
                if (agility < 10) {
                    line += " ";
                }
                line += '\u0405';
                line += '\u0406';
                line += String.valueOf(strength) + "/" + String.valueOf(agility) + "/" + String.valueOf(endurance)
                        + "| | | | | |";
                int healAmount;
                int healCost;
                boolean raisesCap;
                // Heal offer: up to 10 points at 2, 3 or 5 gold each, by cap. With a gap of 10 or
                // less and at least 10 of room below the cap it still offers 10, so health may
                // pass maxHealth, which buying then raises. At cap 100, health 55 of 60 buys 10
                // for 20 gold and ends at 65 of 65.
                if (health < maxHealth) {
                    if ((healAmount = maxHealth - health) > 10) {
                        healAmount = 10;
                    } else if (healthCap - health >= 10) {
                        healAmount = 10;
                    }
                    if (healthCap == 100) {
                        healCost = 2 * healAmount;
                    } else if (healthCap == 200) {
                        healCost = 3 * healAmount;
                    } else {
                        healCost = 5 * healAmount;
                    }
                    raisesCap = false;
                } else if (maxHealth < healthCap) {
                    // At full health below the cap, the offer adds up to 10 health, and buying
                    // lifts maxHealth with it.
                    if ((healAmount = healthCap - maxHealth) > 10) {
                        healAmount = 10;
                    }
                    if (healthCap == 100) {
                        healCost = 2 * healAmount;
                    } else if (healthCap == 200) {
                        healCost = 3 * healAmount;
                    } else {
                        healCost = 5 * healAmount;
                    }
                    raisesCap = false;
                } else if (healthCap == 100) {
                    // At full health on the cap, the next cap step of 100 costs 150 at cap 100 or
                    // 300 at cap 200; at cap 300 nothing is offered.
                    healAmount = 100;
                    healCost = 150;
                    raisesCap = true;
                } else if (healthCap == 200) {
                    healAmount = 100;
                    healCost = 300;
                    raisesCap = true;
                } else {
                    healAmount = 0;
                    healCost = 0;
                    raisesCap = true;
                }
                int strengthBonus;
                int agilityBonus;
                int enduranceBonus;
                int statCost;
                // Stat offer: strength at 1, 2 or 3 times the base offers another base triple for
                // 200, 450 or 1100 (1200 for faction 1); at 4 times nothing is offered.
                if (strength == startStats[factionIndex][0]) {
                    strengthBonus = startStats[factionIndex][0];
                    agilityBonus = startStats[factionIndex][1];
                    enduranceBonus = startStats[factionIndex][2];
                    if (factionIndex == 0) {
                        statCost = 200;
                    } else {
                        statCost = 200;
                    }
                } else if (strength == startStats[factionIndex][0] * 2) {
                    strengthBonus = startStats[factionIndex][0];
                    agilityBonus = startStats[factionIndex][1];
                    enduranceBonus = startStats[factionIndex][2];
                    statCost = 450;
                } else if (strength == startStats[factionIndex][0] * 3) {
                    strengthBonus = startStats[factionIndex][0];
                    agilityBonus = startStats[factionIndex][1];
                    enduranceBonus = startStats[factionIndex][2];
                    if (factionIndex == 0) {
                        statCost = 1100;
                    } else {
                        statCost = 1200;
                    }
                } else {
                    strengthBonus = 0;
                    agilityBonus = 0;
                    enduranceBonus = 0;
                    statCost = 0;
                }
                // Builds the two offer lines, amounts first and then prices, padding with spaces
                // so the columns line up, with '---' for an empty offer.
                String offer = line + " ";
                if (healAmount < 100) {
                    offer += " ";
                }
                if (healAmount == 0) {
                    offer += " ---";
                } else {
                    offer += "+";
                    if (raisesCap) {
                        offer += '\u0407';
                        offer += '\u0408';
                    } else {
                        offer += '\u0403';
                        offer += '\u0404';
                    }
                    offer += String.valueOf(healAmount);
                }
                if (healAmount < 10) {
                    offer += " ";
                }
                offer += "   ";
                if (strengthBonus == 0) {
                    offer += "   ---";
                } else {
                    offer += "+\u0405\u0406" + String.valueOf(strengthBonus) + "/" + String.valueOf(agilityBonus) + "/"
                            + String.valueOf(enduranceBonus);
                }
                offer += "| |  ";
                if (healCost < 10) {
                    offer += " ";
                }
                if (healCost == 0) {
                    offer += "---";
                } else {
                    offer += '\u0409';
                    offer += '\u040a';
                    offer += String.valueOf(healCost);
                }
                if (healCost < 100) {
                    offer += " ";
                }
                offer += "     ";
                if (statCost == 0) {
                    offer += " ---";
                } else {
                    offer += '\u0409';
                    offer += '\u040a';
                    offer += String.valueOf(statCost);
                }
                offer += "|";
                leftPanel.showLines(16, offer);
                sceneLayers.paint(graphics, 0, 0);
                // Grid lines separate the offer boxes from the buttons. The white highlight frames
                // the selected offer or underlines the selected button.
                graphics.setColor(6377783);
                graphics.drawLine(14, 45, 161, 45);
                graphics.drawLine(14, 68, 161, 68);
                graphics.drawLine(14, 126, 161, 126);
                graphics.drawLine(14, 149, 161, 149);
                graphics.drawLine(14, 175, 161, 175);
                graphics.drawLine(87, 45, 87, 175);
                graphics.setColor(16777215);
                if (row == 0) {
                    graphics.drawRect(shopBoxX[column][0], shopBoxY[column][0],
                            shopBoxX[column][1] - shopBoxX[column][0], shopBoxY[column][1] - shopBoxY[column][0]);
                } else if (button == 0) {
                    graphics.drawLine(23, 195, 70, 195);
                    graphics.drawLine(23, 196, 70, 196);
                } else {
                    graphics.drawLine(103, 195, 156, 195);
                    graphics.drawLine(103, 196, 156, 196);
                }
                flushGraphics();
                newKeys = getKeyStates();
                if (keys == newKeys) {
                    continue;
                }
                keys = newKeys;
                // Fire on an offer buys it if the gold is enough; the cap step also needs a yes. A
                // heal with too little gold buys nothing.
                if ((keys & keyFire) != 0) {
                    if (row == 0) {
                        if (column == 0) {
                            if (health >= maxHealth && maxHealth >= healthCap) {
                                if (healthCap != 100 && healthCap != 200 || gold < healCost
                                        || !confirm(uiTexts[12])) {
                                    continue;
                                }
                                gold -= healCost;
                                healthCap += healAmount;
                                continue;
                            }
                            if (gold >= healCost) {
                                gold -= healCost;
                                health += healAmount;
                            }
                            if (maxHealth < health) {
                                maxHealth = health;
                            }
                            continue;
                        }
                        // A stat purchase needs enough gold and a yes to the faction's own
                        // question.
                        if (gold >= statCost && confirm(uiTexts[13 + factionIndex])) {
                            gold -= statCost;
                            strength += strengthBonus;
                            agility += agilityBonus;
                            endurance += enduranceBonus;
                        }
                        continue;
                    }
                    // Fire on a button tears down the shop: the first button returns 1 to
                    // continue, the second 0.
                    if (row == 1) {
                        int result;
                        if (button == 0) {
                            result = 1;
                        } else {
                            result = 0;
                        }
                        sceneLayers.remove(leftPanel.grid.layer);
                        sceneLayers.remove(mainSprite.sprite);
                        sceneLayers.remove(secondarySprite.sprite);
                        sceneLayers.remove(buttonsSprite.sprite);
                        sceneLayers.remove(shopBackground.sprite);
                        mainSprite = null;
                        secondarySprite = null;
                        buttonsSprite = null;
                        shopBackground = null;
                        return result;
                    }
                    continue;
                }
                // Left or right switches the offer column or the button within the row; up or down
                // switches between the offer row and the button row.
                if ((keys & keyDown) == 0 && (keys & keyUp) == 0) {
                    if ((keys & keyLeft) == 0 && (keys & keyRight) == 0) {
                        continue;
                    }
                    if (row == 0) {
                        column = (column + 1) % 2;
                        continue;
                    }
                    if (row == 1) {
                        button = (button + 1) % 2;
                    }
                    continue;
                }
                row = (row + 1) % 2;
            }
        }
        // Stages without a shop continue the campaign.
        return 1;
    }

    // marks an unvisited node with a small ring
    private void drawRing(int baseX, int baseY) {
        // Each pair is a pixel offset from baseX, baseY inside an 8 by 8 box; each pixel is drawn
        // as a one-pixel rectangle in the current colour.
        int[][] pixels = {
                {0, 2}, {0, 3}, {0, 4}, {0, 5},
                {1, 1}, {1, 6}, {2, 0}, {2, 7},
                {3, 0}, {3, 7}, {4, 0}, {4, 7},
                {5, 0}, {5, 7}, {6, 1}, {6, 6},
                {7, 2}, {7, 3}, {7, 4}, {7, 5}
        };
        for (int i = 0; i < pixels.length; i++) {
            graphics.fillRect(pixels[i][0] + baseX, pixels[i][1] + baseY, 1, 1);
        }
    }

    // lets the player pick the next node; selectedChoice -1 is the bonus fight
    private void showMap() {
        // Map screen: draws the nodes, the path from the current node to the highlighted choice,
        // and that choice's flag. Direction keys cycle through the two offers and, when
        // bonusFightAvailable allows, the bonus spot at node 0. Fire returns with selectedChoice
        // set for advanceStage.
        System.gc();
        try {
            menuBackground = loader.loadAnimImage("map");
            flagSprite = loader.loadAnimImage("flags");
        } catch (IOException err) {
            errorReporter.showMessage("!!! Can't load map !!!");
        }
        topPanel.showText(1, nodeNames[nextNodes[selectedChoice]]);
        topPanel.grid.setPosition(12, 22);
        flagSprite.sprite.setVisible(true);
        sceneLayers.append(topPanel.grid.layer);
        sceneLayers.append(menuBackground.sprite);
        graphics.setColor(0);
        graphics.fillRect(0, 0, designWidth, designHeight);
        sceneLayers.paint(graphics, 0, 0);
        // Lines, circles and the flag are drawn straight onto the graphics after the layers are
        // painted, so every change repaints the whole map.
        graphics.drawLine(nodeX[currentNode] + 3, nodeY[currentNode] + 3, nodeX[nextNodes[selectedChoice]] + 3,
                nodeY[nextNodes[selectedChoice]] + 3);
        // Node 0 is drawn only while the bonus fight is highlighted.
        for (int i = 1; i <= 9; i++) {
            if (nodeStates[i] == 0) {
                graphics.setColor(0);
                drawRing(nodeX[i], nodeY[i]);
            } else {
                if (nodeStates[i] == 1) {
                    graphics.setColor(16777215);
                } else if (nodeStates[i] == 2) {
                    graphics.setColor(0);
                }
                graphics.fillArc(nodeX[i], nodeY[i], 8, 8, 0, 360);
            }
        }
        graphics.setColor(16711680);
        graphics.fillArc(nodeX[nextNodes[selectedChoice]], nodeY[nextNodes[selectedChoice]], 8, 8, 0, 360);
        flagSprite.sprite.setFrame(nodeFlags[nextNodes[selectedChoice]]);
        flagSprite.setPosition(nodeX[nextNodes[selectedChoice]] + 1, nodeY[nextNodes[selectedChoice]] - 11);
        flagSprite.sprite.paint(graphics);
        flushGraphics();
        waitForKeyRelease();
        while (true) {
            newKeys = getKeyStates();
            if (keys == newKeys) {
                continue;
            }
            keys = newKeys;
            if ((keys & keyFire) != 0) {
                sceneLayers.remove(topPanel.grid.layer);
                sceneLayers.remove(menuBackground.sprite);
                flagSprite = null;
                menuBackground = null;
                return;
            }
            // Left or down steps -1 to 1 to 0 to -1 (or to 1 when no bonus fight is available).
            // Right or up steps -1 to 0 to 1 to -1 (or to 0).
            if ((keys & keyRight) == 0 && (keys & keyUp) == 0) {
                if ((keys & keyLeft) != 0 || (keys & keyDown) != 0) {
                    if (selectedChoice == -1) {
                        selectedChoice = 1;
                    } else if (selectedChoice == 1) {
                        selectedChoice = 0;
                    } else if (bonusFightAvailable()) {
                        selectedChoice = -1;
                    } else {
                        selectedChoice = 1;
                    }
                }
            } else if (selectedChoice == -1) {
                selectedChoice = 0;
            } else if (selectedChoice == 0) {
                selectedChoice = 1;
            } else if (bonusFightAvailable()) {
                selectedChoice = -1;
            } else {
                selectedChoice = 0;
            }
            if (selectedChoice == -1) {
                topPanel.updateText(nodeNames[0]);
            } else {
                topPanel.updateText(nodeNames[nextNodes[selectedChoice]]);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, designWidth, designHeight);
            sceneLayers.paint(graphics, 0, 0);
            if (selectedChoice == -1) {
                graphics.drawLine(nodeX[currentNode] + 3, nodeY[currentNode] + 3, nodeX[0] + 3, nodeY[0] + 3);
            } else {
                graphics.drawLine(nodeX[currentNode] + 3, nodeY[currentNode] + 3,
                        nodeX[nextNodes[selectedChoice]] + 3, nodeY[nextNodes[selectedChoice]] + 3);
            }
            for (int i = 1; i <= 9; i++) {
                if (nodeStates[i] == 0) {
                    graphics.setColor(0);
                    drawRing(nodeX[i], nodeY[i]);
                } else {
                    if (nodeStates[i] == 1) {
                        graphics.setColor(16777215);
                    } else if (nodeStates[i] == 2) {
                        graphics.setColor(0);
                    }
                    graphics.fillArc(nodeX[i], nodeY[i], 8, 8, 0, 360);
                }
            }
            graphics.setColor(16711680);
            if (selectedChoice == -1) {
                graphics.setColor(14732326);
                graphics.fillArc(nodeX[0], nodeY[0], 8, 8, 0, 360);
                flagSprite.sprite.setFrame(3);
                flagSprite.setPosition(nodeX[0] + 1, nodeY[0] - 11);
                flagSprite.sprite.setVisible(true);
            } else {
                graphics.fillArc(nodeX[nextNodes[selectedChoice]], nodeY[nextNodes[selectedChoice]], 8, 8, 0, 360);
                flagSprite.sprite.setFrame(nodeFlags[nextNodes[selectedChoice]]);
                flagSprite.setPosition(nodeX[nextNodes[selectedChoice]] + 1, nodeY[nextNodes[selectedChoice]] - 11);
                flagSprite.sprite.setVisible(true);
            }
            flagSprite.sprite.paint(graphics);
            flushGraphics();
        }
    }

    /**
     * The bonus fight is offered only on nodes 3 to 8, not right after another one, with under 800
     * gold and health under 3/5 of max. At max 100, health 59 qualifies and 60 does not.
     */
    private boolean bonusFightAvailable() {
        if (!afterBonusFight && currentNode >= 3 && currentNode <= 8 && gold < 800 && health < maxHealth * 3 / 5) {
            return true;
        }
        return false;
    }

    // letter grid for the high score name; cell 32 is the OK button
    private String enterName() {
        // Name entry for the high score table: a cursor moves over a 4 by 8 letter grid plus an OK
        // cell 32. Fire on a letter appends it, up to 7 letters; fire on OK returns the name
        // padded to 7 characters.
        String name = "";
        int cursor = 0;
        int length = 0;
        try {
            background = loader.loadAnimImage("portyanka");
        } catch (IOException err) {
            errorReporter.showMessage("!!! Can't load portyanka !!!");
        }
        menuPanel.showLines(13, uiTexts[4]);
        menuPanel.grid.setPosition(12, 30);
        menuPanel.grid.layer.setVisible(true);
        bottomPanel.showLines(1, " " + name + "|");
        bottomPanel.grid.setPosition(52, 49);
        bottomPanel.grid.layer.setVisible(true);
        overlayLayers.append(menuPanel.grid.layer);
        overlayLayers.append(bottomPanel.grid.layer);
        overlayLayers.append(background.sprite);
        waitForKeyRelease();
        while (true) {
            bottomPanel.showLines(1, " " + name + "|");
            graphics.setColor(0);
            graphics.fillRect(0, 0, designWidth, designHeight);
            overlayLayers.paint(graphics, 0, 0);
            graphics.setColor(10395294);
            if (cursor == 32) {
                graphics.drawRect(65, 170, 45, 17);
            } else {
                // Cell c is framed at x 25 + (c % 8) * 16 and y 66 + (c / 8) * 26, so cell 10 is
                // at (57, 92).
                graphics.drawRect(25 + cursor % 8 * 16, 66 + cursor / 8 * 26, 13, 18);
            }
            flushGraphics();
            newKeys = getKeyStates();
            if (keys == newKeys) {
                continue;
            }
            keys = newKeys;
            if ((keys & keyRight) != 0) {
                if (cursor != 32) {
                    // Left and right wrap inside a row; the OK cell ignores them.
                    cursor = cursor / 8 * 8 + (cursor % 8 + 1) % 8;
                }
                continue;
            }
            if ((keys & keyLeft) != 0) {
                if (cursor != 32) {
                    cursor = cursor / 8 * 8 + (cursor % 8 + 7) % 8;
                }
                continue;
            }
            // Up from row 0 and down from row 3 go to OK; from OK, up goes to cell 24 and down to
            // cell 0.
            if ((keys & keyUp) != 0) {
                if (cursor == 32) {
                    cursor = 24;
                    continue;
                }
                if (cursor < 8) {
                    cursor = 32;
                    continue;
                }
                cursor -= 8;
                continue;
            }
            if ((keys & keyDown) != 0) {
                if (cursor == 32) {
                    cursor = 0;
                    continue;
                }
                if (cursor >= 24) {
                    cursor = 32;
                    continue;
                }
                cursor += 8;
                continue;
            }
            if ((keys & keyFire) != 0) {
                if (cursor == 32) {
                    overlayLayers.remove(menuPanel.grid.layer);
                    overlayLayers.remove(bottomPanel.grid.layer);
                    overlayLayers.remove(background.sprite);
                    background = null;
                    for (int i = name.length(); i < 7; i++) {
                        name += " ";
                    }
                    return name;
                }
                if (length < 7) {
                    // The character code is cursor + 1040, so the 32 cells give 32 consecutive
                    // codes.
                    name += (char) (cursor + 1040);
                    length++;
                }
            }
        }
    }

    // random bursts of coloured dots until a key is pressed
    private void showFireworks() {
        // Draws up to three bursts until any key is pressed. Each frame, an idle slot starts a
        // burst with even odds: lifetime 7 to 11 frames, a centre at least 20 pixels inside, and a
        // random colour. A burst of age a scatters 7 * a * a dots.
        int[] lifetime = new int[3];
        int[] age = new int[3];
        int[] centerX = new int[3];
        int[] centerY = new int[3];
        int[] color = new int[3];
        boolean showMessage = true;
        boolean[] active = new boolean[3];
        for (int i = 0; i < 3; i++) {
            active[i] = false;
        }
        do {
            for (int i = 0; i < 3; i++) {
                if (!active[i]) {
                    if (randomInt(2) == 1) {
                        active[i] = true;
                        lifetime[i] = randomInt(5) + 7;
                        age[i] = 1;
                        centerX[i] = randomInt(designWidth - 40) + 20;
                        centerY[i] = randomInt(designHeight - 40) + 20;
                        color[i] = randomInt(256) * 256 * 256 + randomInt(256) * 256 + randomInt(256);
                    }
                } else if (age[i] == lifetime[i]) {
                    active[i] = false;
                } else {
                    age[i]++;
                }
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, designWidth, designHeight);
            for (int i = 0; i < 3; i++) {
                if (active[i]) {
                    graphics.setColor(color[i]);
                    // Age 3 gives 63 dots a frame, so bursts thicken as they age.
                    int dots = age[i] * age[i] * 7;
                    for (int dot = 0; dot < dots; dot++) {
                        // A dot takes a radius r in 1..4a and an offset o below r. The first step
                        // with step² + o² ≥ r² replaces r, which puts the point near the circle: r
                        // 5 and o 3 give step 4. Axes are swapped and signs flipped at random.
                        int radius = randomInt(age[i] * 4) + 1;
                        int offset = randomInt(radius);
                        for (int step = 0; step <= radius; step++) {
                            if (step * step + offset * offset >= radius * radius) {
                                radius = step;
                                break;
                            }
                        }
                        int signX = randomInt(2);
                        if (signX == 0) {
                            signX = -1;
                        }
                        int signY = randomInt(2);
                        if (signY == 0) {
                            signY = -1;
                        }
                        int x;
                        int y;
                        if (randomInt(2) == 0) {
                            x = centerX[i] + radius * signX;
                            y = centerY[i] + offset * signY;
                        } else {
                            x = centerX[i] + offset * signX;
                            y = centerY[i] + radius * signY;
                        }
                        // Dots outside the layout are skipped.
                        if (x >= 0 && x < designWidth && y >= 0 && y < designHeight) {
                            graphics.fillRect(x, y, 1, 1);
                        }
                    }
                }
            }
            // The phrase blinks every second, timed from whatever deadline the previous loop left.
            nowMs = System.currentTimeMillis();
            if (nowMs > deadline + 1000L) {
                showMessage = !showMessage;
                deadline = nowMs;
            }
            phraseSprite.sprite.setVisible(showMessage);
            sceneLayers.paint(graphics, 0, 0);
            flushGraphics();
            // 50 ms per frame; any key ends the show.
            delay(50);
            keys = getKeyStates();
        } while (keys == 0);
    }

    /**
     * Ending: fireworks, the unlock step, the final score, then a high score entry if the total
     * ranks. Byte 1 of record 1 becomes 1 after faction 0's first ending, which also shows an
     * extra phrase until a key is pressed, and becomes 2 after faction 1's.
     */
    private void showEnding() {
        byte[] buf = new byte[128];
        int[] scores = new int[5];
        boolean unlocked = false;
        System.gc();
        try {
            phraseSprite = loader.loadAnimImage("phrases");
        } catch (IOException err) {
            errorReporter.showMessage("!!! Can't load phrase !!!");
        }
        phraseSprite.setPosition(24, 88);
        phraseSprite.sprite.setVisible(true);
        phraseSprite.sprite.setFrame(3);
        sceneLayers.append(phraseSprite.sprite);
        showFireworks();
        saveRecord.readRecord(1, buf);
        if (factionIndex == 0) {
            if (buf[1] == 0) {
                buf[1] = 1;
                unlocked = true;
            }
        } else {
            buf[1] = 2;
        }
        saveRecord.writeRecord(1, buf);
        phraseSprite.sprite.setFrame(4);
        phraseSprite.sprite.setVisible(true);
        if (unlocked) {
            waitForKeyRelease();
            graphics.setColor(0);
            graphics.fillRect(0, 0, designWidth, designHeight);
            sceneLayers.paint(graphics, 0, 0);
            flushGraphics();
            waitForKeyPress();
        }
        sceneLayers.remove(phraseSprite.sprite);
        phraseSprite = null;
        showScore(1);
        // each high score entry: 7 name chars and 5 score chars
        saveRecord.beginRead(3);
        // Only the scores are needed here, so the names are read and skipped, and each score is
        // parsed after trimming its padding.
        for (int rank = 1; rank <= 5; rank++) {
            for (int i = 0; i < 7; i++) {
                saveRecord.readChar();
            }
            String digits = "";
            for (int i = 0; i < 5; i++) {
                digits += saveRecord.readChar();
            }
            scores[rank - 1] = Integer.parseInt(digits.trim());
        }
        saveRecord.endRead();
        int place;
        // place ends as the number of entries scoring at least totalScore: scores 900, 700, 500,
        // 300, 100 and a total of 600 give place 2. A place of 5 means no entry is beaten.
        for (place = 5; place > 0 && scores[place - 1] < totalScore; place--) {
        }
        if (place < 5) {
            String name = enterName();
            String table = "";
            saveRecord.beginRead(3);
            // Rebuilds the 60-character table: the first place entries, the new 12-character
            // entry, then the following entries up to character 48, which drops the last one.
            for (int i = 0; i < 12 * place; i++) {
                table += saveRecord.readChar();
            }
            table += name;
            String score = Integer.toString(totalScore);
            // The score is right-aligned in 5 characters.
            for (int length = score.length(); length < 5; length++) {
                table += " ";
            }
            table += score;
            for (int i = 12 * place; i < 48; i++) {
                table += saveRecord.readChar();
            }
            saveRecord.endRead();
            saveRecord.beginWrite();
            for (int i = 0; i < 60; i++) {
                saveRecord.writeChar(table.charAt(i));
            }
            saveRecord.commitWrite(3);
            saveRecord.endWrite();
        }
        showHighScores();
    }

    /**
     * Starting keys at 1 forces at least one poll. It returns only once all keys are up, leaving
     * keys at 0, and spins without polling while paused.
     */
    private void waitForKeyRelease() {
        keys = 1;
        while (keys != 0) {
            if (paused) {
                continue;
            }
            keys = getKeyStates();
        }
    }

    /**
     * Loops on pollKeys until keys is non-zero. pollKeys only stores presses of the mapped keys,
     * so a keys value that is already non-zero ends it at once.
     */
    private void waitForKeyPress() {
        do {
            pollKeys();
        } while (keys == 0);
    }

    // returns true to continue the fight, false to leave it
    private boolean showPauseMenu() {
        // Fight menu: dims the frozen fight by blacking one pixel in every 2 by 2 block, then
        // offers continue, the soundEffectsOn toggle and leave. It returns true to continue and
        // false to leave, and inFight is off while it is open.
        int pauseChoice = 0;
        inFight = false;
        waitForKeyRelease();
        graphics.setColor(0);
        int yi = 0;
        while (yi < designHeight) {
            int xi = 0;
            while (xi < designWidth) {
                graphics.fillRect(xi, yi, 1, 1);
                xi += 2;
            }
            yi += 2;
        }
        graphics.setColor(15327424);
        graphics.fillRect(pauseBoxBounds[0][0], pauseBoxBounds[0][1],
                pauseBoxBounds[1][0] - pauseBoxBounds[0][0], pauseBoxBounds[1][1] - pauseBoxBounds[0][1]);
        graphics.setColor(12845056);
        graphics.drawRect(pauseBoxBounds[0][0], pauseBoxBounds[0][1],
                pauseBoxBounds[1][0] - pauseBoxBounds[0][0] - 1, pauseBoxBounds[1][1] - pauseBoxBounds[0][1] - 1);
        menuPanel.grid.setPosition(34, 57);
        menuPanel.grid.layer.setVisible(true);
        String menuLine = uiTexts[5] + ">" + uiTexts[6];
        menuLine = soundEffectsOn ? menuLine + " " + uiTexts[7] : menuLine + " " + uiTexts[8];
        menuLine += " " + uiTexts[9];
        menuPanel.showLines(5, menuLine);
        menuPanel.grid.layer.paint(graphics);
        flushGraphics();
        // Every handled press ends with waitForKeyRelease, so each press moves the marker once.
        do {
            if ((keys = getKeyStates()) == 0) continue;
            if ((keys & keyUp) != 0) {
                // Up adds 2 modulo 3, so entry 0 wraps to 2.
                pauseChoice = (pauseChoice + 2) % 3;
            } else if ((keys & keyDown) != 0) {
                pauseChoice = (pauseChoice + 1) % 3;
            } else if ((keys & keyFire) != 0) {
                // keys still holds the fire press, so waitForKeyPress returns at once and only the
                // release wait delays the return.
                if (pauseChoice == 0 || pauseChoice == 2) {
                    waitForKeyPress();
                    waitForKeyRelease();
                    inFight = true;
                    return pauseChoice == 0;
                }
                soundEffectsOn = !soundEffectsOn;
            }
            // Rebuilds the line with '>' after the text in front of the selected entry and a space
            // elsewhere.
            menuLine = uiTexts[5];
            menuLine = pauseChoice == 0 ? menuLine + ">" : menuLine + " ";
            menuLine += uiTexts[6];
            menuLine = pauseChoice == 1 ? menuLine + ">" : menuLine + " ";
            menuLine = soundEffectsOn ? menuLine + uiTexts[7] : menuLine + uiTexts[8];
            menuLine = pauseChoice == 2 ? menuLine + ">" : menuLine + " ";
            menuLine += uiTexts[9];
            menuPanel.showLines(5, menuLine);
            graphics.setColor(15327424);
            graphics.fillRect(pauseBoxBounds[0][0], pauseBoxBounds[0][1],
                    pauseBoxBounds[1][0] - pauseBoxBounds[0][0], pauseBoxBounds[1][1] - pauseBoxBounds[0][1]);
            graphics.setColor(12845056);
            graphics.drawRect(pauseBoxBounds[0][0], pauseBoxBounds[0][1],
                    pauseBoxBounds[1][0] - pauseBoxBounds[0][0] - 1, pauseBoxBounds[1][1] - pauseBoxBounds[0][1] - 1);
            menuPanel.grid.layer.paint(graphics);
            flushGraphics();
            waitForKeyRelease();
        } while (true);
    }

    // returns 1 when the player wins
    private int runFight(int fightIndex) {
        // Scored fights are campaign stages 0 to 29 and the bonus fight; free fights (-1) and the
        // tutorial (30) add nothing to the node counters. Returns 1 when the player wins, 0 on a
        // loss or when the fight is left through the menu.
        boolean scored = fightIndex >= 0 && fightIndex < 30 || fightIndex == 31;
        System.gc();
        waitForKeyRelease();
        logMemory("before createFight: ");
        setupFight(fightIndex);
        logMemory("after createFight: ");
        // Zero timestamps make the first pass poll keys and tick at once.
        lastPollMs = 0L;
        deadline = 0L;
        menuRequested = false;
        inFight = true;
        do {
            if (!paused) {
                // Leaving through the menu breaks the loop with menuRequested still true, which
                // marks the fight as abandoned below.
                if (menuRequested) {
                    if (!showPauseMenu()) break;
                    menuRequested = false;
                }
                frameNowMs = System.currentTimeMillis();
                // Keys are polled every 100 ms, twice per tick; a press stays in keys until
                // handlePlayerInput consumes it.
                if (frameNowMs >= lastPollMs + 100L) {
                    pollKeys();
                    lastPollMs = frameNowMs;
                }
                if (cheatMode && (keys & keyD) != 0) {
                    rightFighter.health = 1;
                }
                nowMs = System.currentTimeMillis();
                // Every 200 ms one tick runs. Phase 1 resolves attacks while nobody is down, phase
                // 0 stops the last clip, and phase 2 plays the queued one. Both gauges advance and
                // turnCounter grows on every tick.
                if (nowMs >= deadline + 200L) {
                    if (specialEffectVisible) {
                        specialEffectSprite.sprite.setVisible(true);
                        specialEffectVisible = false;
                    }
                    redrawFight();
                    if (leftFighter.state != 22 && leftFighter.state != 23 && rightFighter.state != 22
                            && rightFighter.state != 23 && turnCounter % 3 == 1) {
                        resolveAttacks();
                    } else if (turnCounter % 3 == 0) {
                        if (queuedSound == 0) {
                            playerPainSound.stop();
                        } else if (queuedSound == 1) {
                            opponentPainSound.stop();
                        } else if (queuedSound == 2) {
                            womanPainSound.stop();
                        } else if (queuedSound == 3) {
                            clashSound.stop();
                        }
                        queuedSound = -1;
                    } else if (turnCounter % 3 == 2) {
                        if (soundEffectsOn && queuedSound != -1) {
                            if (queuedSound == 0) {
                                playerPainSound.play();
                            } else if (queuedSound == 1) {
                                opponentPainSound.play();
                            } else if (queuedSound == 2) {
                                womanPainSound.play();
                            } else if (queuedSound == 3) {
                                clashSound.play();
                            }
                        }
                        // Story fight 27 ends early once a fighter drops below 20 health: for
                        // faction 0 only the opponent counts, for faction 1 either fighter. The
                        // loop then exits without a defeat, which counts as a win.
                        if (fightIndex == 27 && (factionIndex == 0 && rightFighter.health < 20
                                || factionIndex == 1 && (leftFighter.health < 20 || rightFighter.health < 20))) {
                            break;
                        }
                    }
                    advanceLeftGauge();
                    advanceRightGauge();
                    ++turnCounter;
                    deadline = nowMs;
                }
            }
            // Either fighter reaching state 23 ends the fight.
            if (leftFighter.state == 23) break;
        } while (rightFighter.state != 23);
        int result;
        if (!menuRequested) {
            // A win stores the remaining health. Scored wins also add it to healthLeftTotal, add the
            // damage dealt to damageDealt, and count a fight finished at full health as excellent.
            if (leftFighter.state != 23) {
                health = leftFighter.health;
                if (scored) {
                    healthLeftTotal += health;
                    damageDealt += rightFighter.maxHealth - rightFighter.health;
                    if (health == maxHealth) {
                        ++excellentCount;
                    }
                }
                result = 1;
            } else {
                result = 0;
            }
        } else {
            result = 0;
        }
        inFight = false;
        finishFight(fightIndex);
        // After a lost campaign fight, but not one left through the menu, the player is asked a
        // question whose answer becomes reloadRequested.
        if (result == 0 && fightIndex >= 0 && !menuRequested) {
            reloadRequested = confirm(promptTexts[22]);
        }
        return result;
    }

    // training fight: each step needs four successful moves of one kind
    private int runTutorial(int fightIndex) {
        // Training fight: the player has 999 health and deals no damage while the opponent follows
        // the lesson script. Each lesson needs four successes before the next one's texts show,
        // and after lesson 6 the fight ends at the next phase-0 tick. Returns 0 if left through
        // the menu, else 1.
        int successes = 0;
        boolean finished = false;
        String header = "   999        999| |";
        System.gc();
        tutorialStep = 0;
        waitForKeyRelease();
        logMemory("before createFight: ");
        setupFight(fightIndex);
        leftFighter.maxHealth = 999;
        leftFighter.health = 999;
        leftFighter.skill = 1;
        leftFighter.strike1Damage = 0;
        leftFighter.strike2Damage = 0;
        leftFighter.strike3Damage = 0;
        logMemory("after createFight: ");
        lastPollMs = 0L;
        deadline = 0L;
        menuRequested = false;
        inFight = true;
        // The header holds fixed 999 numbers, followed by the lesson hint promptTexts[step * 2 +
        // 4].
        topPanel.showLines(4, header + promptTexts[tutorialStep * 2 + 4]);
        while (true) {
            if (menuRequested) {
                if (!showPauseMenu()) {
                    break;
                }
                menuRequested = false;
            }
            frameNowMs = System.currentTimeMillis();
            if (frameNowMs >= lastPollMs + 100L) {
                pollTutorialKeys(tutorialStep);
                lastPollMs = frameNowMs;
            }
            nowMs = System.currentTimeMillis();
            if (nowMs >= deadline + 200L) {
                if (specialEffectVisible) {
                    specialEffectSprite.sprite.setVisible(true);
                    specialEffectVisible = false;
                }
                // Unlike runFight, the opponent script and player input run here directly, and
                // drawing uses the tutorial header.
                if (turnCounter % 3 == 0) {
                    specialEffectSprite.sprite.setVisible(false);
                    rightFighter.chooseAttack(tutorialStep);
                    handlePlayerInput();
                }
                for (int i = 0; i < effectCount; i++) {
                    effects[i].update();
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, designWidth, designHeight);
                drawHud(true);
                if (turnCounter % 3 == 1) {
                    resolveAttacks();
                    // Success checks per lesson: 0 step forward, 1 step back, 2 to 4 land a hit
                    // with fire, B or A, 5 hold up against the opponent's state 12 in range, 6
                    // hold down against 11 or 13 in range.
                    if (tutorialStep == 0) {
                        if (leftFighter.state == 1) {
                            successes++;
                        }
                    } else if (tutorialStep == 1) {
                        if (leftFighter.state == 2) {
                            successes++;
                        }
                    } else if (tutorialStep == 2) {
                        if (leftFighter.state == 12 && rightFighter.state == 21) {
                            successes++;
                        }
                    } else if (tutorialStep == 3) {
                        if (leftFighter.state == 13 && rightFighter.state == 21) {
                            successes++;
                        }
                    } else if (tutorialStep == 4) {
                        if (leftFighter.state == 11 && rightFighter.state == 21) {
                            successes++;
                        }
                    } else if (tutorialStep == 5) {
                        if (leftFighter.state == 4 && rightFighter.state == 12 && isInStrikeRange()) {
                            successes++;
                        }
                    } else if (tutorialStep == 6) {
                        if (leftFighter.state == 3 && (rightFighter.state == 11 || rightFighter.state == 13)
                                && isInStrikeRange()) {
                            successes++;
                        }
                    }
                } else if (turnCounter % 3 == 0) {
                    if (queuedSound == 0) {
                        playerPainSound.stop();
                    } else if (queuedSound == 1) {
                        opponentPainSound.stop();
                    } else if (queuedSound == 2) {
                        womanPainSound.stop();
                    } else if (queuedSound == 3) {
                        clashSound.stop();
                    }
                    queuedSound = -1;
                    if (finished) {
                        break;
                    }
                } else if (turnCounter % 3 == 2) {
                    if (soundEffectsOn && queuedSound != -1) {
                        if (queuedSound == 0) {
                            playerPainSound.play();
                        } else if (queuedSound == 1) {
                            opponentPainSound.play();
                        } else if (queuedSound == 2) {
                            womanPainSound.play();
                        } else if (queuedSound == 3) {
                            clashSound.play();
                        }
                    }
                    // Four successes finish a lesson. The next lesson's intro plays as 2 s boxes
                    // and the header changes; after lesson 6, finished is set instead.
                    if (successes == 4) {
                        if (tutorialStep == 6) {
                            finished = true;
                        } else {
                            successes = 0;
                            tutorialStep++;
                            showStoryDialogs(4, tutorialStep);
                            topPanel.showLines(4, header + promptTexts[tutorialStep * 2 + 4]);
                        }
                    }
                }
                turnCounter++;
                deadline = nowMs;
            }
        }
        inFight = false;
        finishFight(fightIndex);
        int result;
        if (menuRequested) {
            result = 0;
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * Reads the five 12-character entries of record 3 and shows them as a numbered list in a text
     * box.
     */
    private void showHighScores() {
        char[] name = new char[7];
        char[] score = new char[5];
        String text = uiTexts[0];
        saveRecord.beginRead(3);
        for (int rank = 1; rank <= 5; rank++) {
            for (int i = 0; i < 7; i++) {
                name[i] = saveRecord.readChar();
            }
            String nameText = String.valueOf(name);
            for (int i = 0; i < 5; i++) {
                score[i] = saveRecord.readChar();
            }
            String scoreText = String.valueOf(score);
            text = text + " | " + rank + ". " + nameText + "  " + scoreText + "|";
        }
        saveRecord.endRead();
        showTextBox(text, 12, 12, 39, 0);
    }

    private void showHelpText() {
        scrollText(uiTexts[11], 13, 16, 26);
    }

    private void showStoryText() {
        showTextBox(uiTexts[10], 13, 24, 26, 0);
    }

    // text scrolling upwards inside a clipped window until fire is pressed
    private void scrollText(String text, int visibleLines, int x, int top) {
        // The text starts with its first line at the bottom of a window of visibleLines rows of 13
        // pixels and moves up one pixel every 100 ms, restarting once its end passes the window
        // top. clipRect narrows drawing to the 144-pixel-wide window until fire restores the full
        // clip.
        int y = top + visibleLines * 13 - 13;
        try {
            background = loader.loadAnimImage("portyanka");
        } catch (IOException err) {
        }
        int lines = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') {
                lines++;
            }
        }
        overlayLayers.append(background.sprite);
        overlayLayers.paint(graphics, 0, 0);
        flushGraphics();
        menuPanel.showLines(lines, text);
        menuPanel.grid.setPosition(x, y);
        menuPanel.grid.layer.setVisible(true);
        // Inserted at index 0 so the text draws over the background.
        overlayLayers.insert(menuPanel.grid.layer, 0);
        graphics.clipRect(x, top, 144, visibleLines * 13);
        overlayLayers.paint(graphics, 0, 0);
        flushGraphics();
        waitForKeyRelease();
        lastPollMs = 0L;
        frameNowMs = 0L;
        while (true) {
            frameNowMs = System.currentTimeMillis();
            if (frameNowMs < lastPollMs + 100L) {
                continue;
            }
            lastPollMs = frameNowMs;
            menuPanel.grid.setPosition(x, y);
            overlayLayers.paint(graphics, 0, 0);
            flushGraphics();
            // With 20 lines and top 26, the text moves until y reaches -234 and then restarts.
            if (y + lines * 13 > top) {
                y--;
            } else {
                y = top + visibleLines * 13 - 13;
            }
            keys = getKeyStates();
            if (keys == 0) {
                continue;
            }
            if ((keys & keyFire) != 0) {
                waitForKeyRelease();
                overlayLayers.remove(menuPanel.grid.layer);
                overlayLayers.remove(background.sprite);
                background = null;
                graphics.setClip(0, 0, designWidth, designHeight);
                return;
            }
            // Other keys only wait for release, and scrolling continues.
            waitForKeyRelease();
        }
    }

    // timeout <= 0 waits for fire, otherwise the box stays for timeout ms
    private void showTextBox(String text, int lines, int x, int y, int timeout) {
        // Paints the text over a freshly loaded background in overlayLayers. A timeout of 0 or
        // less waits for the player; any other value keeps the box for timeout ms, then closes it.
        try {
            dialogBackground = loader.loadAnimImage("portyanka");
        } catch (IOException err) {
        }
        menuPanel.showLines(lines, text);
        menuPanel.grid.setPosition(x, y);
        menuPanel.grid.layer.setVisible(true);
        overlayLayers.append(menuPanel.grid.layer);
        overlayLayers.append(dialogBackground.sprite);
        graphics.setColor(0);
        graphics.fillRect(0, 0, designWidth, designHeight);
        overlayLayers.paint(graphics, 0, 0);
        flushGraphics();
        // The waiting mode starts after the keys are released and a 1 s pause. Then up and down
        // scroll the text and fire closes it, with 200 ms between handled keys, so a held key
        // scrolls repeatedly.
        if (timeout <= 0) {
            waitForKeyRelease();
            delay(1000);
            while (true) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, designWidth, designHeight);
                overlayLayers.paint(graphics, 0, 0);
                flushGraphics();
                keys = getKeyStates();
                if (keys == 0) {
                    continue;
                }
                if ((keys & keyUp) != 0) {
                    menuPanel.scrollUpByLine();
                } else if ((keys & keyDown) != 0) {
                    menuPanel.scrollDownByLine();
                } else if ((keys & keyFire) != 0) {
                    waitForKeyRelease();
                    break;
                }
                delay(200);
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, designWidth, designHeight);
            overlayLayers.paint(graphics, 0, 0);
            flushGraphics();
            delay(timeout);
        }
        // Leaves overlayLayers as it was and nulls dialogBackground, so a later confirm loads and
        // drops its own.
        overlayLayers.remove(menuPanel.grid.layer);
        overlayLayers.remove(dialogBackground.sprite);
        dialogBackground = null;
    }

    // offers the training fight; false when the player leaves it
    private boolean offerTraining() {
        // Declining the training returns true and the campaign goes on. Accepting shows the intro
        // texts and runs fight 30, returning false only if the fight was left through the menu.
        if (!confirm(promptTexts[0])) {
            return true;
        }
        showStoryDialogs(4, -1);
        showStoryDialogs(4, 0);
        if (runTutorial(30) == 0) {
            return false;
        }
        showStoryDialogs(4, 7);
        return true;
    }

    /**
     * Busy-waits the given time on the calling thread; input and pause are ignored meanwhile.
     */
    private void delay(int ms) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() < start + ms) {
        }
    }

    // fighter states: 14/15 combos, 21 hit, 22 knocked down, 23 defeated
    private void redrawFight() {
        // Runs every tick. In phase 0 it hides last turn's effects and, while nobody is down, lets
        // the AI and the player choose their moves; otherwise it resets the standing fighter to
        // state 0. It then shows any combo banner, updates all effects and redraws.
        if (turnCounter % 3 == 0) {
            specialEffectSprite.sprite.setVisible(false);
            comboSprite.sprite.setVisible(false);
            comboDigitSprite.sprite.setVisible(false);
            if (leftFighter.state != 22 && leftFighter.state != 23 && rightFighter.state != 22
                    && rightFighter.state != 23) {
                rightFighter.decideAction();
                handlePlayerInput();
            } else if (leftFighter.state == 22 || leftFighter.state == 23) {
                rightFighter.state = 0;
            } else if (rightFighter.state == 22 || rightFighter.state == 23) {
                leftFighter.state = 0;
            }
            // Player combo counting: step 2 adds one to perfect, step 3 moves one from perfect to
            // good, and later steps move one from good to bad. With each step seen once, a combo
            // ends up counted once, under the last step it reached.
            if (leftFighter.state == 14 || leftFighter.state == 15) {
                comboSprite.setPosition(3, 32);
                comboSprite.sprite.setVisible(true);
                comboDigitSprite.setPosition(79, 35);
                comboDigitSprite.sprite.setVisible(true);
                if (leftFighter.comboStep == 2) {
                    comboDigitSprite.sprite.setFrame(0);
                    perfectCount++;
                } else if (leftFighter.comboStep == 3) {
                    comboDigitSprite.sprite.setFrame(1);
                    perfectCount--;
                    goodCount++;
                } else {
                    comboDigitSprite.sprite.setFrame(2);
                    goodCount--;
                    badCount++;
                }
            } else if (rightFighter.state == 14 || rightFighter.state == 15) {
                comboSprite.setPosition(77, 32);
                comboSprite.sprite.setVisible(true);
                comboDigitSprite.setPosition(153, 35);
                comboDigitSprite.sprite.setVisible(true);
                if (rightFighter.comboStep == 2) {
                    comboDigitSprite.sprite.setFrame(0);
                } else if (rightFighter.comboStep == 3) {
                    comboDigitSprite.sprite.setFrame(1);
                } else {
                    comboDigitSprite.sprite.setFrame(2);
                }
            }
        }
        for (int i = 0; i < effectCount; i++) {
            effects[i].update();
        }
        drawFightFrame();
    }

    /**
     * Clears the screen and draws the fight with the numeric header.
     */
    private void drawFightFrame() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, designWidth, designHeight);
        drawHud(false);
    }

    /**
     * Stores the state only when a mapped key is down, so a press caught between ticks stays in
     * keys until consumed; game C is not among the mapped keys.
     */
    private void pollKeys() {
        int keyStates = getKeyStates();
        if ((keyStates & (keyLeft | keyRight | keyDown | keyUp | keyA | keyFire | keyB | keyD)) != 0) {
            keys = keyStates;
        }
    }

    // only the keys taught in the current step are accepted
    private void pollTutorialKeys(int step) {
        // Only the lesson's key reaches keys: right in lesson 0, left in 1, fire, B or A (in that
        // priority) in 2 to 4, up in 5, down in 6.
        int keyStates = getKeyStates();
        if (step == 0) {
            if ((keyStates & keyRight) != 0) {
                keys = keyRight;
                return;
            }
        } else if (step == 1) {
            if ((keyStates & keyLeft) != 0) {
                keys = keyLeft;
                return;
            }
        } else if (step != 2 && step != 3 && step != 4) {
            if (step == 5) {
                if ((keyStates & keyUp) != 0) {
                    keys = keyUp;
                    return;
                }
            } else if (step == 6 && (keyStates & keyDown) != 0) {
                keys = keyDown;
            }
        } else {
            if ((keyStates & keyFire) != 0) {
                keys = keyFire;
                return;
            }
            if ((keyStates & keyB) != 0) {
                keys = keyB;
                return;
            }
            if ((keyStates & keyA) != 0) {
                keys = keyA;
                return;
            }
        }
    }

    /**
     * Turns the pending key into the player's move for this turn and records it in the move
     * history. An unfinished combo continues if the key matches its next move. Otherwise direction
     * keys move when allowed, and attack keys start a combo when the opponent was just hit, the
     * player can chain, and the last move and the key match the combo's first two moves; failing
     * that, they make a plain attack. keys is cleared on every path.
     */
    private void handlePlayerInput() {
        if (keys != 0 && rightFighter.state != 22 && rightFighter.state != 23) {
            // Move codes: 1 for A, 2 for fire, 3 for B; attackPlans[k][comboStep + 1] is the next move
            // required.
            if (leftFighter.state == 14 && leftFighter.comboStep < leftFighter.planLengths[0]) {
                if ((keys & keyA) != 0 && leftFighter.attackPlans[0][leftFighter.comboStep + 1] == 1
                        || (keys & keyFire) != 0 && leftFighter.attackPlans[0][leftFighter.comboStep + 1] == 2
                        || (keys & keyB) != 0 && leftFighter.attackPlans[0][leftFighter.comboStep + 1] == 3) {
                    keys = 0;
                    if (leftFighter.attackPlans[0][leftFighter.comboStep + 1] == 1) {
                        pushMove(1);
                    } else if (leftFighter.attackPlans[0][leftFighter.comboStep + 1] == 2) {
                        pushMove(2);
                    } else if (leftFighter.attackPlans[0][leftFighter.comboStep + 1] == 3) {
                        pushMove(3);
                    }
                    leftFighter.comboStep++;
                    return;
                }
            } else if (leftFighter.state == 15 && leftFighter.comboStep < leftFighter.planLengths[1]
                    && ((keys & keyA) != 0 && leftFighter.attackPlans[1][leftFighter.comboStep + 1] == 1
                    || (keys & keyFire) != 0 && leftFighter.attackPlans[1][leftFighter.comboStep + 1] == 2
                    || (keys & keyB) != 0 && leftFighter.attackPlans[1][leftFighter.comboStep + 1] == 3)) {
                keys = 0;
                if (leftFighter.attackPlans[1][leftFighter.comboStep + 1] == 1) {
                    pushMove(1);
                } else if (leftFighter.attackPlans[1][leftFighter.comboStep + 1] == 2) {
                    pushMove(2);
                } else if (leftFighter.attackPlans[1][leftFighter.comboStep + 1] == 3) {
                    pushMove(3);
                }
                leftFighter.comboStep++;
                return;
            }
            // With several keys down the first match wins, in the order right, left, A, fire, B,
            // down, up.
            if ((keys & keyRight) != 0) {
                keys = 0;
                // A blocked step still records move 0 and keeps the earlier state.
                if (leftFighter.canAdvance()) {
                    leftFighter.state = 1;
                }
                pushMove(0);
                return;
            }
            if ((keys & keyLeft) != 0) {
                keys = 0;
                if (leftFighter.canRetreat()) {
                    leftFighter.state = 2;
                }
                pushMove(0);
                return;
            }
            if ((keys & keyA) != 0) {
                keys = 0;
                if (rightFighter.wasHit && leftFighter.canChain() && leftFighter.attackPlans[0][1] == leftFighter.lastMove
                        && leftFighter.attackPlans[0][2] == 1) {
                    leftFighter.state = 14;
                    leftFighter.comboStep = 2;
                } else if (rightFighter.wasHit && leftFighter.canChain()
                        && leftFighter.attackPlans[1][1] == leftFighter.lastMove && leftFighter.attackPlans[1][2] == 1) {
                    leftFighter.state = 15;
                    leftFighter.comboStep = 2;
                } else {
                    leftFighter.state = 11;
                }
                pushMove(1);
                return;
            }
            if ((keys & keyFire) != 0) {
                keys = 0;
                if (rightFighter.wasHit && leftFighter.canChain() && leftFighter.attackPlans[0][1] == leftFighter.lastMove
                        && leftFighter.attackPlans[0][2] == 2) {
                    leftFighter.state = 14;
                    leftFighter.comboStep = 2;
                } else if (rightFighter.wasHit && leftFighter.canChain()
                        && leftFighter.attackPlans[1][1] == leftFighter.lastMove && leftFighter.attackPlans[1][2] == 2) {
                    leftFighter.state = 15;
                    leftFighter.comboStep = 2;
                } else {
                    leftFighter.state = 12;
                }
                pushMove(2);
                return;
            }
            if ((keys & keyB) != 0) {
                keys = 0;
                if (rightFighter.wasHit && leftFighter.canChain() && leftFighter.attackPlans[0][1] == leftFighter.lastMove
                        && leftFighter.attackPlans[0][2] == 3) {
                    leftFighter.state = 14;
                    leftFighter.comboStep = 2;
                } else if (rightFighter.wasHit && leftFighter.canChain()
                        && leftFighter.attackPlans[1][1] == leftFighter.lastMove && leftFighter.attackPlans[1][2] == 3) {
                    leftFighter.state = 15;
                    leftFighter.comboStep = 2;
                } else {
                    leftFighter.state = 13;
                }
                pushMove(3);
                return;
            }
            if ((keys & keyDown) != 0) {
                keys = 0;
                leftFighter.state = 3;
                pushMove(4);
                return;
            }
            if ((keys & keyUp) != 0) {
                keys = 0;
                leftFighter.state = 4;
                pushMove(5);
                return;
            }
            // Any other key gives a neutral stance.
            keys = 0;
            leftFighter.state = 0;
            pushMove(0);
            return;
        }
        // While the opponent is down or no key was pressed, the player stands still.
        keys = 0;
        leftFighter.state = 0;
        pushMove(0);
    }

    /**
     * Three-move history with the newest in lastMove; handlePlayerInput compares lastMove with a
     * combo's first move.
     */
    private void pushMove(int move) {
        leftFighter.olderMove = leftFighter.previousMove;
        leftFighter.previousMove = leftFighter.lastMove;
        leftFighter.lastMove = move;
    }

    /**
     * Resolves one turn. Opponent combo hits apply first, then player combo hits, each only in
     * strike range. The player's state is then matched against the opponent's: attack 11 beats 12
     * and stance 4, 12 beats 13 and stance 3, 13 beats 11 and stance 4, and equal or blocked
     * attacks clash. Finally wasHit and the hit effects follow state 21.
     */
    private void resolveAttacks() {
        if (rightFighter.state == 22 || rightFighter.state == 23 || leftFighter.state == 22
                || leftFighter.state == 23) {
            return;
        }
        if (rightFighter.state == 14) {
            if (isInStrikeRange()) {
                // attackPlans[k][comboStep] is the move just performed, and its code picks the damage
                // stat: 1 strike1Damage, 2 strike2Damage, 3 strike3Damage.
                if (rightFighter.attackPlans[0][rightFighter.comboStep] == 1) {
                    damageLeft(rightFighter.strike1Damage);
                } else if (rightFighter.attackPlans[0][rightFighter.comboStep] == 2) {
                    damageLeft(rightFighter.strike2Damage);
                } else if (rightFighter.attackPlans[0][rightFighter.comboStep] == 3) {
                    damageLeft(rightFighter.strike3Damage);
                }
            }
        } else if (rightFighter.state == 15) {
            if (isInStrikeRange()) {
                if (rightFighter.attackPlans[1][rightFighter.comboStep] == 1) {
                    damageLeft(rightFighter.strike1Damage);
                } else if (rightFighter.attackPlans[1][rightFighter.comboStep] == 2) {
                    damageLeft(rightFighter.strike2Damage);
                } else if (rightFighter.attackPlans[1][rightFighter.comboStep] == 3) {
                    damageLeft(rightFighter.strike3Damage);
                }
            }
        } else if (leftFighter.state == 14) {
            if (isInStrikeRange()) {
                if (leftFighter.attackPlans[0][leftFighter.comboStep] == 1) {
                    damageRight(leftFighter.strike1Damage);
                } else if (leftFighter.attackPlans[0][leftFighter.comboStep] == 2) {
                    damageRight(leftFighter.strike2Damage);
                } else if (leftFighter.attackPlans[0][leftFighter.comboStep] == 3) {
                    damageRight(leftFighter.strike3Damage);
                }
            }
        } else if (leftFighter.state == 15 && isInStrikeRange()) {
            if (leftFighter.attackPlans[1][leftFighter.comboStep] == 1) {
                damageRight(leftFighter.strike1Damage);
            } else if (leftFighter.attackPlans[1][leftFighter.comboStep] == 2) {
                damageRight(leftFighter.strike2Damage);
            } else if (leftFighter.attackPlans[1][leftFighter.comboStep] == 3) {
                damageRight(leftFighter.strike3Damage);
            }
        }
        // An idle or moving player takes any opponent attack in range.
        if (leftFighter.state == 0 || leftFighter.state == 2 || leftFighter.state == 1) {
            if (rightFighter.state == 11) {
                if (isInStrikeRange()) {
                    damageLeft(rightFighter.strike1Damage);
                }
            } else if (rightFighter.state == 12) {
                if (isInStrikeRange()) {
                    damageLeft(rightFighter.strike2Damage);
                }
            } else if (rightFighter.state == 13 && isInStrikeRange()) {
                damageLeft(rightFighter.strike3Damage);
            }
        } else if (leftFighter.state == 3) {
            if (rightFighter.state == 11 || rightFighter.state == 13) {
                if (isInStrikeRange()) {
                    showClash();
                }
            } else if (rightFighter.state == 12 && isInStrikeRange()) {
                damageLeft(rightFighter.strike2Damage);
            }
        } else if (leftFighter.state == 4) {
            if (rightFighter.state == 12) {
                if (isInStrikeRange()) {
                    showClash();
                }
            } else if (rightFighter.state == 11) {
                if (isInStrikeRange()) {
                    damageLeft(rightFighter.strike1Damage);
                }
            } else if (rightFighter.state == 13 && isInStrikeRange()) {
                damageLeft(rightFighter.strike3Damage);
            }
        } else if (leftFighter.state == 11) {
            if (rightFighter.state == 11) {
                if (isInStrikeRange()) {
                    showClash();
                }
            } else if (rightFighter.state == 12 || rightFighter.state == 4) {
                if (isInStrikeRange()) {
                    damageRight(leftFighter.strike1Damage);
                }
            } else if (rightFighter.state == 13) {
                if (isInStrikeRange()) {
                    damageLeft(rightFighter.strike3Damage);
                }
            } else if (rightFighter.state == 3) {
                if (isInStrikeRange()) {
                    showClash();
                }
            } else if (rightFighter.state == 0 || rightFighter.state == 1 || rightFighter.state == 2) {
                if (isInStrikeRange()) {
                    damageRight(leftFighter.strike1Damage);
                }
            }
        } else if (leftFighter.state == 12) {
            if (rightFighter.state == 11) {
                if (isInStrikeRange()) {
                    damageLeft(rightFighter.strike1Damage);
                }
            } else if (rightFighter.state == 12) {
                if (isInStrikeRange()) {
                    showClash();
                }
            } else if (rightFighter.state == 13 || rightFighter.state == 3) {
                if (isInStrikeRange()) {
                    damageRight(leftFighter.strike2Damage);
                }
            } else if (rightFighter.state == 4) {
                if (isInStrikeRange()) {
                    showClash();
                }
            } else if (rightFighter.state == 0 || rightFighter.state == 1 || rightFighter.state == 2) {
                if (isInStrikeRange()) {
                    damageRight(leftFighter.strike2Damage);
                }
            }
        } else if (leftFighter.state == 13) {
            if (rightFighter.state == 11 || rightFighter.state == 4) {
                if (isInStrikeRange()) {
                    damageRight(leftFighter.strike3Damage);
                }
            } else if (rightFighter.state == 12) {
                if (isInStrikeRange()) {
                    damageLeft(rightFighter.strike2Damage);
                }
            } else if (rightFighter.state == 13) {
                if (isInStrikeRange()) {
                    showClash();
                }
            } else if (rightFighter.state == 3) {
                if (isInStrikeRange()) {
                    showClash();
                }
            } else if (rightFighter.state == 0 || rightFighter.state == 1 || rightFighter.state == 2) {
                if (isInStrikeRange()) {
                    damageRight(leftFighter.strike3Damage);
                }
            }
        }
        // wasHit lasts one turn and lets the other fighter start a combo on its next move.
        if (leftFighter.state == 21) {
            leftFighter.wasHit = true;
            showLeftHitEffect();
        } else {
            leftFighter.wasHit = false;
        }
        if (rightFighter.state == 21) {
            rightFighter.wasHit = true;
            showRightHitEffect();
            return;
        }
        rightFighter.wasHit = false;
    }

    // both strikes met or were blocked
    private void showClash() {
        // Queues clip 3 and shows effect frame 1 midway between the fighters' reference points, 12
        // pixels higher when either fighter is in stance 4.
        queuedSound = 3;
        specialEffectSprite.sprite.setFrame(1);
        if (leftFighter.state != 4 && rightFighter.state != 4) {
            specialEffectSprite.setPosition(
                    (leftFighter.sprite.getRefPixelX() + rightFighter.sprite.getRefPixelX()) / 2 - 10, 128);
        } else {
            specialEffectSprite.setPosition(
                    (leftFighter.sprite.getRefPixelX() + rightFighter.sprite.getRefPixelX()) / 2 - 10, 116);
        }
        specialEffectVisible = true;
    }

    /**
     * Clip 2 plays when the hit fighter is id 1, otherwise clip 0 for the player and clip 1 for
     * the opponent.
     */
    private void showLeftHitEffect() {
        if (factionIndex == 1) {
            queuedSound = 2;
        } else {
            queuedSound = 0;
        }
        specialEffectSprite.sprite.setFrame(0);
        specialEffectSprite.setPosition(leftFighter.x + 6, 128);
        specialEffectVisible = true;
    }

    private void showRightHitEffect() {
        if (opponentId == 1) {
            queuedSound = 2;
        } else {
            queuedSound = 1;
        }
        specialEffectSprite.sprite.setFrame(0);
        specialEffectSprite.setPosition(rightFighter.x + 30, 128);
        specialEffectVisible = true;
    }

    /**
     * Measured as opponent x minus player x, so the test also holds once the fighters have
     * crossed.
     */
    public final boolean isBlocked() {
        if (rightFighter.x - leftFighter.x <= 46) {
            return true;
        }
        return false;
    }

    /**
     * Hits land only within 34 pixels by the same measure.
     */
    private boolean isInStrikeRange() {
        if (rightFighter.x - leftFighter.x <= 34) {
            return true;
        }
        return false;
    }

    // later combo hits deal less damage
    private void damageLeft(int damage) {
        // Applies a hit to the player: state 21, damage scaled by the opponent's combo step, and a
        // knockdown (state 22, health 0) when the damage reaches the remaining health. Damage 8
        // becomes 6 at step 2, 4 at step 3 and 4 beyond. Resets the player's frameCounter and
        // animStarted.
        leftFighter.state = 21;
        if (rightFighter.state == 14 || rightFighter.state == 15) {
            if (rightFighter.comboStep == 2) {
                damage = damage * 4 / 5;
            } else if (rightFighter.comboStep == 3) {
                damage = damage * 3 / 5;
            } else {
                damage = damage * 2 / 5 + 1;
            }
        }
        if (leftFighter.health <= damage) {
            leftFighter.state = 22;
            leftFighter.health = 0;
        } else {
            leftFighter.health -= damage;
        }
        leftFighter.frameCounter = 0;
        leftFighter.animStarted = false;
    }

    /**
     * Same rules as damageLeft, applied to the opponent with the player's combo step.
     */
    private void damageRight(int damage) {
        rightFighter.state = 21;
        if (leftFighter.state == 14 || leftFighter.state == 15) {
            if (leftFighter.comboStep == 2) {
                damage = damage * 4 / 5;
            } else if (leftFighter.comboStep == 3) {
                damage = damage * 3 / 5;
            } else {
                damage = damage * 2 / 5 + 1;
            }
        }
        if (rightFighter.health <= damage) {
            rightFighter.state = 22;
            rightFighter.health = 0;
        } else {
            rightFighter.health -= damage;
        }
        rightFighter.frameCounter = 0;
        rightFighter.animStarted = false;
    }

    /**
     * A combo turn with frameCounter 1 costs 1600 energy. Other turns add energyRate, capped at
     * 10000, except in stances 3 and 4 or when hit or down.
     */
    private void advanceLeftGauge() {
        if ((leftFighter.state == 14 || leftFighter.state == 15) && leftFighter.frameCounter == 1) {
            leftFighter.energy -= 1600;
            return;
        }
        if (leftFighter.state != 3 && leftFighter.state != 4 && leftFighter.state != 21 && leftFighter.state != 22
                && leftFighter.state != 23) {
            if (leftFighter.energy + leftFighter.energyRate < 10000) {
                leftFighter.energy += leftFighter.energyRate;
                return;
            }
            leftFighter.energy = 10000;
        }
    }

    /**
     * Same rules as advanceLeftGauge, for the opponent.
     */
    private void advanceRightGauge() {
        if ((rightFighter.state == 14 || rightFighter.state == 15) && rightFighter.frameCounter == 1) {
            rightFighter.energy -= 1600;
            return;
        }
        if (rightFighter.state != 3 && rightFighter.state != 4 && rightFighter.state != 21
                && rightFighter.state != 22 && rightFighter.state != 23) {
            if (rightFighter.energy + rightFighter.energyRate < 10000) {
                rightFighter.energy += rightFighter.energyRate;
                return;
            }
            rightFighter.energy = 10000;
        }
    }

    /**
     * Maps nextInt into 0..bound-1 even for negative values: -7 with bound 3 gives -1, then 2.
     * bound must be positive.
     */
    public final int randomInt(int bound) {
        return (random.nextInt() % bound + bound) % bound;
    }

    /**
     * Same mapping with bound 100.
     */
    public final int nextRandom() {
        return (random.nextInt() % 100 + 100) % 100;
    }

    /**
     * Prints the free heap only in debug mode.
     */
    private void logMemory(String label) {
        if (debug) {
            System.out.print(label);
            System.out.println(Runtime.getRuntime().freeMemory());
        }
    }
}
