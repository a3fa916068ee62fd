/*
 * Drives the game from one worker thread. run first makes the canvas current, waits for a nonzero
 * screen size and measures the clock step, then loops once per frame: it dispatches on the
 * top-level state gameState2 through setup, loading, splash fades, the main menu with its
 * submenus, the player-count and intro screens, and five play modes chosen by gameMode, each with
 * its own sub-state field, then renders and sleeps out the rest of a 50 ms frame. All state is
 * static and shared; the loop reads the volatile input fields and clears actionKey and keyState
 * once it acts on them. advanceTime holds the loop while a pause bit is set, sleepFrame tunes its
 * sleep to the device, and applyPendingState applies a queued state change at the end of each
 * frame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends GameCanvas implements Runnable {

    /**
     * Thirteen per-slot arrays, from startTimes to currentValues, are all created with five
     * entries when gameState2 is 0, so they stay null until that first frame has run.
     */
    private static long[] startTimes;
    private static int[] delays;
    private static int[] elapsedTimes;
    private static int[] counters;
    private static int[] offsets;
    private static int[] heights;
    private static int[] frames;
    private static boolean[] finished;
    private static boolean[] reversed;
    private static boolean[] instant;
    private static int[] slotGauges;
    private static int[] slotHeights;
    private static int[] currentValues;
    private static int auxCount = 0;
    private static int[] auxValues = null;
    private static boolean[] flags;
    private static Image backgroundImage;
    private static int gridSize;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int bufBlank;
    private static int barWidth;
    private static Image splashImage;
    private static int logoX;
    private static int logoY;
    private static TileSheet logoSheet;
    private static TileSheet[] tileSheets;
    private static int[][] layoutTable = {{20, 27, 44}, {19, 28, 43}};
    private static int panelX;
    private static int panelY;
    private static long elapsedMillis;
    private static int frameCounter;
    private static boolean paused;
    private static boolean inputPending;
    private static int initialCount = 3;
    private static int menuIndex = 0;
    private static boolean newGame;
    private static boolean canResume;
    private static int stateTimer;
    private static int introTextId;
    private static int[] introLines;
    private static int splashTimer;
    private static int playTime;
    private static int gameMode;
    private static int menuTop;
    private static Image[] images;
    private static TileSheet[] playerSprites;
    /**
     * Per-segment positions in 1/256 pixel units; positions[0] also gives the score through >> 15,
     * and every one of the first segmentCount entries is pushed by the same amount during a
     * transition.
     */
    private static int[] positions;
    private static int speed;
    /**
     * Mode 0 reads at least three entries: the run winds down after a hit only when angles 0, 1
     * and 2 are all exactly zero.
     */
    private static int[] angles;
    private static int segmentCount;
    private static int transitionAngle;
    private static int aimPower;
    private static int heroPosX;
    private static int pushRemaining;
    private static int endCol;
    private static int hitHazard;
    private static int runState;
    private static Image panelImage;
    private static Image iconImage;
    private static Image frameImage;
    /**
     * Indexed only by pieceIndex, so adding a piece here also needs pieceIndex's wrap point, 2,
     * raised to match.
     */
    private static int[] trackLengths = {136, 224};
    private static int trackOffset;
    private static int pieceIndex;
    /**
     * Width of the bonus span in pixels, and also how far past -endCol trackOffset + endCol must
     * fall before the next piece is added.
     */
    private static int bombLimit;
    private static boolean bombActive;
    private static int gaugeBonus;
    private static int cycleLength;
    private static int cyclesLeft;
    private static int[] slotWidths;
    private static int chargeProgress;
    private static int holdTimer;
    private static int releaseTimer;
    private static boolean hasCharge;
    private static boolean hasKey = false;
    private static int pickState;
    private static int count;
    private static boolean[] itemReady;
    private static int[] cursorXs;
    private static int speedLevel;
    private static int[] animFrames;
    private static int current;
    /**
     * Divides the mode 1 charge step and is indexed by speedLevel, so speedLevel must stay within
     * 0..4. A larger divisor gives slower charging: at level 4 a step of 100 becomes 100 / 7 = 14
     * by integer division.
     */
    private static int[] speedDivisors = {1, 4, 5, 6, 7};
    private static int bulletCount;
    private static boolean isFinished;
    /**
     * cycleLength is set to 180 - 5 * roundsPlayed at each round start, so every round played
     * makes the next charge cycles shorter.
     */
    private static int roundsPlayed;
    private static int tiltState;
    private static int angle;
    private static int amplitude;
    private static int alpha;
    private static int[] bonusCounts;
    private static int animState;
    private static int extraPicks;
    /**
     * Sub-state of mode 4 only; the top-level state is gameState2. The cases handled here are 0 to
     * 5 and 8, where 8 is name entry for a new high score.
     */
    private static int gameState;
    private static int[] pieceCounts;
    /**
     * Scores as highScores[mode][rank] with five ranks; rank 4 is the bar a finished score must
     * beat with > to reach name entry, and insertion keeps each row ordered from rank 0 down.
     */
    private static int[][] highScores;
    /**
     * Five characters per name as highScoreNames[mode][rank][char], kept in step with highScores
     * because every insertion shifts names and scores together.
     */
    private static char[][][] highScoreNames;
    private static int playerCount;
    private static int lastPlayerCount;
    private static int currentPlayer;
    /**
     * Changed through setPageScore and compared with highScores[gameMode][4] to decide whether a
     * finished player enters a name.
     */
    private static int[] playerScores;
    /**
     * A player is out only once this drops below 0, not when it reaches 0.
     */
    private static int[] playerLives;
    private static char[][] playerNames;
    /**
     * Letters for name entry; nameLetters values run from 0 to 37, so at least 38 entries are
     * needed.
     */
    private static char[] alphabet;
    private static int nameCursor;
    /**
     * Per player, five indices into alphabet, one for each name position chosen by nameCursor in
     * 0..4.
     */
    private static int[][] nameLetters;
    private static Image overlayImage;
    private static String appProperty;
    private static boolean launchRequested;
    private static boolean hasAppProperty;
    private static int activeSound;
    private static int pendingSound;
    private static String[] propertyKeys;
    private static int textStyle;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static int musicVolume;
    private static int soundVolume;
    private static StringBuffer textBuffer;
    private static int[] textState;
    private static GameMidlet midlet;
    private static Display display;
    private static volatile Thread gameThread;
    /**
     * Top-level state. Values handled in run: 0 allocates the slot arrays, 1 idles, 100 and 101
     * load, 111, 113 and 114 are the audio prompt and splash fades, 103 prepares the title, 102 is
     * the title and menu, 105 picks the player count, 106 and 107 build and show the intro text,
     * 108 is play; advanceTime uses 3 while paused.
     */
    private static volatile int gameState2;
    /**
     * State to switch to at the end of a frame; applyPendingState takes it only when it is 0 or
     * more.
     */
    private static int pendingState;
    private static boolean exitRequested;
    /**
     * Pause bits tested by advanceTime: any of 1, 4 or 8 starts a pause, while bits 2 and 16 are
     * only conditions for clearing 1 and 8.
     */
    private static volatile int pauseFlags;
    /**
     * hideTime and lastFrameTime are millisecond timestamps; a pause ends only once both are more
     * than 200 ms in the past.
     */
    private static volatile long hideTime;
    private static volatile long lastFrameTime;
    /**
     * Average step of System.currentTimeMillis in milliseconds, measured once in run; sleepFrame
     * recalibrates only for sleeps longer than this.
     */
    private static int timerResolution;
    /**
     * Time the current frame began; advanceTime sets it again when a pause ends.
     */
    private static long frameStart;
    /**
     * Milliseconds the previous frame under- or overslept, added to the next frame's sleep; capped
     * above at 1000, with no lower cap.
     */
    private static int sleepCarry;
    private static long runTime;
    private static long gameTime;
    public static int screenWidth;
    public static int screenHeight;
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    /**
     * While true, setBuffer does nothing at all, neither clearing nor setting bufferImage.
     */
    private static boolean bufferLocked;
    /**
     * Name entry acts on codes 1 to 4 and sets the field back to 0 after each, so one press makes
     * one change; steering in mode 2 reads codes 4 and 2 without clearing them.
     */
    private static volatile int keyState;
    /**
     * Only compared with 42 in this loop, which clears input and calls showMenu during play.
     */
    private static volatile int fireKey;
    /**
     * Each state that acts on a code sets this back to 0, so one press moves one step; 9 and 10
     * lead to the same step in most states, and 11 returns to the title from play or from the
     * player-count screen.
     */
    private static volatile int actionKey;
    private static boolean vibrationEnabled;
    /**
     * Sleep scale with 10 fraction bits, written only by sleepFrame from its own measurements.
     */
    private static int sleepScale;

    /**
     * Body of the game thread. It loops while gameThread still refers to the running thread and
     * exitRequested is false, so clearing gameThread, as the menu's option 6 does, ends it after
     * the current frame. Every pass renders and sleeps, even in the idle states.
     */
    public final void run() {
        // Elapsed-time input for the first frame, before advanceTime has measured one; later
        // frames use its return value, normally the full measured frame length.
        int frameDelta = 50;
        setFullScreenMode(true);
        // Retries every 20 ms until the display reports this canvas as current, so the size and
        // graphics are not queried before the canvas is shown.
        while (display.getCurrent() != this) {
            display.setCurrent(this);
            try {
                Thread.sleep(20L);
            } catch (Exception ex) {
            }
        }
        setFullScreenMode(true);
        // Polls every 100 ms until both dimensions are nonzero; screenWidth and screenHeight are
        // public and feed every layout value computed later, such as gridSize and barWidth.
        while (screenWidth == 0 || screenHeight == 0) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
        }
        bufferGraphics = null;
        // The graphics are fetched only after the canvas is current and its size is known.
        bufferGraphics = ((GameCanvas) this).getGraphics();
        render();
        collectGarbage();
        // average the smallest measurable clock step over eight samples
        timerResolution = 0;
        // The first inner wait lines up with a tick edge and the second times one full tick from
        // that edge. Eight ticks of 16, 15, 16, 15, 16, 15, 16 and 15 ms sum to 124, and the shift
        // by 3 below gives 15.
        for (int sample = 0; sample < 8; sample++) {
            long startMillis = System.currentTimeMillis();
            long endMillis;
            while ((endMillis = System.currentTimeMillis()) == startMillis) {
                Thread.yield();
            }
            int elapsedMs;
            while ((elapsedMs = (int) (System.currentTimeMillis() - endMillis)) == 0) {
                Thread.yield();
            }
            timerResolution += elapsedMs;
        }
        timerResolution = timerResolution >> 3;
        // handleCommand is called with 7 just before the frame loop and with 8 just after it, so
        // the whole loop is bracketed by those two calls.
        handleCommand(7);
        while (Thread.currentThread() == gameThread && !exitRequested) {
            frameStart = System.currentTimeMillis();
            switch (gameState2) {
                // State 0 allocates the slot arrays and moves on to 100 for the next frame;
                // setBuffer(-1) drops any overlay image unless the buffer is locked.
                case 0:
                    startTimes = new long[5];
                    delays = new int[5];
                    elapsedTimes = new int[5];
                    counters = new int[5];
                    offsets = new int[5];
                    heights = new int[5];
                    frames = new int[5];
                    finished = new boolean[5];
                    reversed = new boolean[5];
                    instant = new boolean[5];
                    slotGauges = new int[5];
                    slotHeights = new int[5];
                    currentValues = new int[5];
                    gameState2 = 100;
                    setBuffer(-1);
                    break;
                // State 1 updates nothing, but the frame still renders, sleeps and can pick up a
                // pendingState.
                case 1:
                    break;
                // All other states share one time step: delta1 and delta2 both start as this
                // frame's frameDelta, which is 50 right after a pause and otherwise the measured
                // length of the last frame.
                default:
                    int delta1 = frameDelta;
                    int delta2 = frameDelta;
                    switch (gameState2) {
                        case 100:
                            // State 100 loads the background and computes the layout once.
                            // gridSize is the longer screen side in 32-pixel cells, rounded up:
                            // 240x320 gives exactly 10, while 176x208 gives 208 >> 5 = 6 plus 1
                            // for the 16-pixel remainder, so 7.
                            backgroundImage = loadImage("/l.png", -1, 0, 0);
                            int side = screenWidth;
                            if (screenHeight > screenWidth) {
                                side = screenHeight;
                            }
                            gridSize = side >> 5;
                            if (side % 32 > 0) {
                                gridSize++;
                            }
                            // Half of the grid's overhang past the screen in each direction,
                            // modulo one cell. For 176x208 with 7 cells (224 px) both are 48 % 32
                            // >> 1 = 8 and 16 % 32 >> 1 = 8; for 240x320 with 10 cells they are 8
                            // and 0.
                            mapOffsetX = ((gridSize << 5) - screenWidth) % 32 >> 1;
                            mapOffsetY = ((gridSize << 5) - screenHeight) % 32 >> 1;
                            // The width minus one sixteenth, split into 12 bars with the remainder
                            // dropped: 240 gives (240 - 15) / 12 = 18.
                            barWidth = (screenWidth - (screenWidth >> 4)) / 12;
                            // hasAppProperty turns on only when the property named by
                            // propertyKeys[1] has a value that is not blank after trimming; any
                            // exception here leaves it false. It decides whether the main menu
                            // offers option 6.
                            hasAppProperty = false;
                            try {
                                if ((appProperty = ((MIDlet) midlet).getAppProperty(propertyKeys[1])) != null) {
                                    appProperty = appProperty.trim();
                                }
                                if (appProperty.length() > 0) {
                                    hasAppProperty = true;
                                }
                            } catch (Exception ex) {
                            }
                            gameState2 = 101;
                            break;
                        // State 101 checks isLoaded once per frame and moves to the audio prompt
                        // in state 111 when it reports true.
                        case 101:
                            if (isLoaded()) {
                                gameState2 = 111;
                            }
                            break;
                        // State 102 first lets any fade finish, then counts splashTimer down by
                        // the frame delta. The menu loop below runs inside this single frame, so
                        // the outer loop does not advance until an option sets done.
                        case 102:
                            updateFade(delta2);
                            if (!isFading()) {
                                // the menu opens once the idle time runs out or a key is pressed
                                boolean done = true;
                                if ((splashTimer -= delta2) <= 0 || actionKey != 0) {
                                    done = false;
                                }
                                // done starts true and is cleared only by the timeout or a key, so
                                // a waiting frame does no more than update sounds and falls past
                                // the menu loop.
                                if (done) {
                                    // The delta is clamped to 0..1000 ms before it is passed on.
                                    // The same clamp feeds every play mode as stepMs.
                                    updateSounds(Math.min(Math.max(delta2 * 100 / 100, 0), 1000));
                                }
                                // Holds the id of the option chosen last; each addOption call gets
                                // true only for the matching id. Starting at -1 means no option
                                // matches the first time the menu is built.
                                int lastChoice = -1;
                                // The main menu is rebuilt after each submenu or message returns;
                                // it ends only when an option sets done, leaving exitRequested
                                // set, gameThread cleared, or gameState2 at 105 or 106.
                                while (!done) {
                                    splashTimer = 0;
                                    // setBuffer only tests for -1, so 2, 3 and 4 all mean the same
                                    // thing: show overlayImage and render at once. Each menu is
                                    // built between that call and setBuffer(-1).
                                    setBuffer(3);
                                    initMenu(0);
                                    addLabel(getString(22));
                                    if (canResume) {
                                        addOption(24, getString(24), lastChoice == 24);
                                    }
                                    addOption(36, getString(36), lastChoice == 36);
                                    addOption(33, getString(33), lastChoice == 33);
                                    if (hasAppProperty) {
                                        addOption(6, getString(6), lastChoice == 6);
                                    }
                                    addOption(34, getString(34), lastChoice == 34);
                                    addOption(35, getString(35), lastChoice == 35);
                                    addOption(31, getString(31), lastChoice == 31);
                                    addOption(23, getString(23), lastChoice == 23);
                                    // Option 25 always comes last and is never preselected;
                                    // runMenu receives the id of the last option added, 25 here
                                    // and 2 in each submenu.
                                    addOption(25, getString(25), false);
                                    setBuffer(-1);
                                    switch (runMenu(25)) {
                                        // Option 6 exists only when hasAppProperty is set. A
                                        // dialog answer of 0 clears gameThread, so the loop
                                        // condition fails after this frame's render and run
                                        // returns without calling midlet.exitRequested, because
                                        // exitRequested stays false; launchRequested records the
                                        // answer either way.
                                        case 6:
                                            if (showMenu2((char[]) getString(8), (char[][]) null) == 0) {
                                                gameThread = null;
                                                done = true;
                                                launchRequested = true;
                                            } else {
                                                launchRequested = false;
                                            }
                                            break;
                                        // textBuffer is reused: it is filled from string 0, passed
                                        // through stripCaretMarkers as a char array and refilled
                                        // with the result, then measureString gets the
                                        // MIDlet-Version property. textStyle 11 applies only to
                                        // this showText call and is set to -999 after it.
                                        case 23:
                                            textBuffer.setLength(0);
                                            textBuffer.append(getString(0));
                                            char[] chars = stripCaretMarkers(textBuffer.toString().toCharArray());
                                            textBuffer.setLength(0);
                                            textBuffer.append(chars);
                                            measureString(0, readAppProperty("MIDlet-Version"));
                                            textStyle = 11;
                                            showText(-2, -2, 0);
                                            textStyle = -999;
                                            lastChoice = 23;
                                            break;
                                        // Resume keeps newGame false and sets playTime to 6000,
                                        // the value at which play stops adding frame time to it,
                                        // so a resumed game starts with the play timer at its cap.
                                        case 24:
                                            newGame = false;
                                            gameState2 = 106;
                                            playTime = 6000;
                                            done = true;
                                            break;
                                        // A dialog answer of 0 sets exitRequested, which ends the
                                        // loop and calls midlet.exitRequested after
                                        // handleCommand(8). Any other answer reopens the menu with
                                        // the resume option preselected, or option 36 when no game
                                        // can be resumed.
                                        case 25:
                                            if (showMenu2((char[]) getString(5), (char[][]) null) == 0) {
                                                exitRequested = true;
                                                done = true;
                                                break;
                                            } else {
                                                lastChoice = canResume ? 24 : 36;
                                                break;
                                            }
                                        // A submenu that only shows text. Leaving it with option 2
                                        // saves settings and sets done, which is reset to false
                                        // afterwards so the main menu stays open.
                                        case 31:
                                            while (true) {
                                                if (done) {
                                                    break;
                                                }
                                                int choice;
                                                setBuffer(2);
                                                initMenu(0);
                                                addLabel(getString(31));
                                                addOption(32, getString(32), lastChoice == 32);
                                                addOption(26, getString(26), lastChoice == 26);
                                                addOption(27, getString(27), lastChoice == 27);
                                                addOption(28, getString(28), lastChoice == 28);
                                                addOption(29, getString(29), lastChoice == 29);
                                                addOption(30, getString(30), lastChoice == 30);
                                                addOption(2, getString(2), false);
                                                setBuffer(-1);
                                                switch (choice = runMenu(2)) {
                                                    case 2:
                                                        setBuffer(2);
                                                        saveSettings();
                                                        setBuffer(-1);
                                                        done = true;
                                                        break;
                                                    case 26:
                                                    case 27:
                                                    case 28:
                                                    case 29:
                                                    case 30:
                                                        textStyle = 11;
                                                        // Options 26 to 30 map to strings 9 to 13: choice 28
                                                        // shows getString(28 + 9 - 26), which is string 11.
                                                        runMessage(getString(choice + 9 - 26), -2, 0);
                                                        lastChoice = choice;
                                                        break;
                                                    case 32:
                                                        textStyle = 11;
                                                        showText(14, -2, 0);
                                                        lastChoice = choice;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            done = false;
                                            lastChoice = 31;
                                            break;
                                        // Options 26 to 30 start a game in mode choice - 26 with
                                        // two or three players. When a saved game can be resumed,
                                        // dialog string 38 must be answered with 0 first; any
                                        // other answer changes nothing.
                                        case 33:
                                            while (!done) {
                                                int choice;
                                                setBuffer(3);
                                                initMenu(0);
                                                addLabel(getString(33));
                                                addOption(26, getString(26), lastChoice == 26);
                                                addOption(27, getString(27), lastChoice == 27);
                                                addOption(28, getString(28), lastChoice == 28);
                                                addOption(29, getString(29), lastChoice == 29);
                                                addOption(30, getString(30), lastChoice == 30);
                                                addOption(2, getString(2), false);
                                                setBuffer(-1);
                                                switch (choice = runMenu(2)) {
                                                    case 2:
                                                        setBuffer(2);
                                                        saveSettings();
                                                        setBuffer(-1);
                                                        lastChoice = 33;
                                                        done = true;
                                                        break;
                                                    case 26:
                                                    case 27:
                                                    case 28:
                                                    case 29:
                                                    case 30:
                                                        if (!canResume || showMenu2((char[]) getString(38), (char[][]) null) == 0) {
                                                            newGame = true;
                                                            // gameMode is 0..4 here and indexes flags,
                                                            // highScores and highScoreNames. The first start of
                                                            // each mode shows string 9 + gameMode once, then
                                                            // marks the mode in flags and saves settings so it
                                                            // is not shown again.
                                                            gameMode = choice + 0 - 26;
                                                            if (false == flags[gameMode]) {
                                                                textStyle = 11;
                                                                switch (gameMode) {
                                                                    case 0:
                                                                        runMessage(getString(9), -2, 0);
                                                                        break;
                                                                    case 1:
                                                                        runMessage(getString(10), -2, 0);
                                                                        break;
                                                                    case 2:
                                                                        runMessage(getString(11), -2, 0);
                                                                        break;
                                                                    case 3:
                                                                        runMessage(getString(12), -2, 0);
                                                                        break;
                                                                    case 4:
                                                                        runMessage(getString(13), -2, 0);
                                                                        break;
                                                                }
                                                                flags[gameMode] = true;
                                                                saveSettings();
                                                            }
                                                            // The last saved player count is reused only if it
                                                            // is 2 or 3; anything else, such as the 1 left by a
                                                            // single-player game, becomes 2. State 105 then lets
                                                            // it be changed.
                                                            if ((playerCount = lastPlayerCount) != 2 && playerCount != 3) {
                                                                playerCount = 2;
                                                            }
                                                            gameState2 = 105;
                                                            resetInput();
                                                            playTime = 0;
                                                            done = true;
                                                        }
                                                        lastChoice = choice;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            // Once a game starts, gameState2 is no longer 102 and
                                            // done stays true, so the main menu loop ends and the
                                            // new state runs on the next frame; backing out with
                                            // option 2 keeps the main menu open.
                                            if (gameState2 == 102) {
                                                done = false;
                                            }
                                            break;
                                        // Builds one text with a block for each of the five modes:
                                        // the mode's title string, then five rows that each start
                                        // with a backslash, the rank, the five name characters, "
                                        // ... " and the score, so a score of 120 ends its row with
                                        // " ... 120". A tilde separates the blocks.
                                        case 34:
                                            textStyle = 11;
                                            StringBuffer buffer = new StringBuffer();
                                            buffer.append(getString(26));
                                            for (int row = 0; row < 5; row++) {
                                                buffer.append("\\").append(row + 1).append(". ").append(highScoreNames[0][row]).append(" ... ").append(highScores[0][row]);
                                            }
                                            if (buffer.length() > 0) {
                                                buffer.append("~");
                                            }
                                            buffer.append(getString(27));
                                            for (int row = 0; row < 5; row++) {
                                                buffer.append("\\").append(row + 1).append(". ").append(highScoreNames[1][row]).append(" ... ").append(highScores[1][row]);
                                            }
                                            if (buffer.length() > 0) {
                                                buffer.append("~");
                                            }
                                            buffer.append(getString(28));
                                            for (int row = 0; row < 5; row++) {
                                                buffer.append("\\").append(row + 1).append(". ").append(highScoreNames[2][row]).append(" ... ").append(highScores[2][row]);
                                            }
                                            if (buffer.length() > 0) {
                                                buffer.append("~");
                                            }
                                            buffer.append(getString(29));
                                            for (int row = 0; row < 5; row++) {
                                                buffer.append("\\").append(row + 1).append(". ").append(highScoreNames[3][row]).append(" ... ").append(highScores[3][row]);
                                            }
                                            if (buffer.length() > 0) {
                                                buffer.append("~");
                                            }
                                            buffer.append(getString(30));
                                            for (int row = 0; row < 5; row++) {
                                                buffer.append("\\").append(row + 1).append(". ").append(highScoreNames[4][row]).append(" ... ").append(highScores[4][row]);
                                            }
                                            runMessage(buffer.toString().toCharArray(), -2, 0);
                                            lastChoice = 34;
                                            break;
                                        // Settings submenu. The toggles and sliders are built from
                                        // the current flags and volumes, with sliders ranging 0 to
                                        // 100, and leaving with option 2 saves settings. Option
                                        // 48, once confirmed with 0, writes an empty byte array to
                                        // the record output named gameHY2, flushes it, calls
                                        // loadGame and shows string 49; an exception during the
                                        // write is ignored.
                                        case 35:
                                            while (!done) {
                                                setBuffer(3);
                                                initMenu(0);
                                                addLabel(getString(35));
                                                addToggle(53, getString(53), soundEnabled, 1, false);
                                                addToggle(52, getString(52), musicEnabled, 2, false);
                                                addSlider(56, getString(56), 0, 100, soundVolume, 66, false, false);
                                                addSlider(55, getString(55), 0, 100, musicVolume, 77, false, false);
                                                addToggle(54, getString(54), vibrationEnabled, 0, false);
                                                addOption(48, getString(48), lastChoice == 48);
                                                addOption(2, getString(2), false);
                                                setBuffer(-1);
                                                switch (runMenu(2)) {
                                                    case 2:
                                                        setBuffer(2);
                                                        saveSettings();
                                                        setBuffer(-1);
                                                        lastChoice = 35;
                                                        done = true;
                                                        break;
                                                    case 48:
                                                        if (showMenu2((char[]) getString(50), (char[][]) null) == 0) {
                                                            setBuffer(2);
                                                            try {
                                                                openRecordOutput("gameHY2", false).write(new byte[0]);
                                                                flushRecordOutput();
                                                            } catch (Exception ex) {
                                                            }
                                                            loadGame();
                                                            setBuffer(-1);
                                                            runMessage(getString(49), -2, 0);
                                                        }
                                                        lastChoice = 48;
                                                        break;
                                                }
                                            }
                                            done = false;
                                            break;
                                        // Single-player start: the same flow as option 33, but
                                        // playerCount is fixed at 1 and play goes straight to the
                                        // intro in state 106, skipping player-count selection.
                                        case 36:
                                            while (true) {
                                                if (done) {
                                                    break;
                                                }
                                                int choice;
                                                setBuffer(3);
                                                initMenu(0);
                                                addLabel(getString(36));
                                                addOption(26, getString(26), lastChoice == 26);
                                                addOption(27, getString(27), lastChoice == 27);
                                                addOption(28, getString(28), lastChoice == 28);
                                                addOption(29, getString(29), lastChoice == 29);
                                                addOption(30, getString(30), lastChoice == 30);
                                                addOption(2, getString(2), false);
                                                setBuffer(-1);
                                                switch (choice = runMenu(2)) {
                                                    case 2:
                                                        setBuffer(2);
                                                        saveSettings();
                                                        setBuffer(-1);
                                                        lastChoice = 36;
                                                        done = true;
                                                        break;
                                                    case 26:
                                                    case 27:
                                                    case 28:
                                                    case 29:
                                                    case 30:
                                                        if (!canResume || showMenu2((char[]) getString(38), (char[][]) null) == 0) {
                                                            newGame = true;
                                                            gameMode = choice + 0 - 26;
                                                            playerCount = 1;
                                                            if (false == flags[gameMode]) {
                                                                switch (gameMode) {
                                                                    case 0:
                                                                        textStyle = 11;
                                                                        runMessage(getString(9), -2, 0);
                                                                        break;
                                                                    case 1:
                                                                        textStyle = 11;
                                                                        runMessage(getString(10), -2, 0);
                                                                        break;
                                                                    case 2:
                                                                        textStyle = 11;
                                                                        runMessage(getString(11), -2, 0);
                                                                        break;
                                                                    case 3:
                                                                        textStyle = 11;
                                                                        runMessage(getString(12), -2, 0);
                                                                        break;
                                                                    case 4:
                                                                        textStyle = 11;
                                                                        runMessage(getString(13), -2, 0);
                                                                        break;
                                                                }
                                                                flags[gameMode] = true;
                                                                saveSettings();
                                                            }
                                                            gameState2 = 106;
                                                            playTime = 0;
                                                            done = true;
                                                        }
                                                        lastChoice = choice;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            if (gameState2 == 102) {
                                                done = false;
                                            }
                                            break;
                                    }
                                }
                            }
                            break;
                        // State 103 prepares the title: it releases game resources, loads the
                        // splash image and the logo sheet, read from /g.bin between openDataFile
                        // and closeDataFile, enables audio channel 0 or 1 only for an enabled
                        // setting, and hands over to state 102.
                        case 103:
                            setBuffer(0);
                            releaseGameResources();
                            splashImage = loadImage("/s.png", -1, 0, 0);
                            openDataFile("/g.bin");
                            logoSheet = new TileSheet(1, 2, loadImage("/g.bin", 2, 0, 0));
                            closeDataFile();
                            // The logo position is computed only the first time, while logoY is
                            // still 0. Example: height 320 with fontHeight(0) returning 160 gives
                            // 320 - (160 >> 4) = 310.
                            if (logoY == 0) {
                                // Shift binds looser than minus, so this is (screenWidth -
                                // tileWidth) >> 1, which centres the tile: width 240 and tile
                                // width 100 give 70.
                                logoX = screenWidth - logoSheet.tileWidth >> 1;
                                logoY = screenHeight - (screenHeight - fontHeight(0) >> 4);
                            }
                            // Both sound slots are reset to -1 before any audio is enabled and
                            // before playSfx(-3) is called.
                            activeSound = -1;
                            pendingSound = -1;
                            if (musicEnabled) {
                                enableAudio(0);
                            }
                            if (soundEnabled) {
                                enableAudio(1);
                            }
                            playSfx(-3);
                            setBuffer(-1);
                            gameState2 = 102;
                            break;
                        // State 105 sets the player count for a shared game, and frameCounter
                        // advances once per 64 ms of accumulated time. Code 11 returns to the
                        // title and drops the resumable game; 9 or 10 stores playerCount in
                        // lastPlayerCount, saves and goes to the intro; 3 and 1 step the count
                        // down or up within 2..3.
                        case 105:
                            frameCounter = (int) ((elapsedMillis += delta1) >> 6);
                            if (actionKey == 11) {
                                gameState2 = 103;
                                actionKey = 0;
                                canResume = false;
                            }
                            // The checks run in order within one frame, and each clears actionKey
                            // when it acts, so at most one of them takes effect.
                            if (actionKey == 10 || actionKey == 9) {
                                gameState2 = 106;
                                setBuffer(2);
                                lastPlayerCount = playerCount;
                                saveSettings();
                                setBuffer(-1);
                                actionKey = 0;
                            }
                            if (actionKey == 3 && playerCount > 2) {
                                playerCount--;
                                actionKey = 0;
                            }
                            if (actionKey == 1 && playerCount < 3) {
                                playerCount++;
                                actionKey = 0;
                            }
                            break;
                        // State 106 drops the title images, calls System.gc and wraps one intro
                        // string into lines limited to the screen less 10 px across and 25 px
                        // down; textState[0] is set to -1 first, and introTextId records which
                        // string was wrapped.
                        case 106:
                            splashImage = null;
                            logoSheet = null;
                            System.gc();
                            bufBlank = 0;
                            textState[0] = -1;
                            int slotNo = 18 + randomScaled(4);
                            setBuffer(4);
                            introTextId = slotNo;
                            introLines = wrapText(getString(slotNo), '\0', screenWidth - 10, screenHeight - 25, 0, 2, true);
                            setBuffer(-1);
                            gameState2 = 107;
                            break;
                        // State 107 calls resetInput every frame until isIntroDone reports true,
                        // so keys pressed during the intro never reach play.
                        case 107:
                            if (isIntroDone()) {
                                gameState2 = 108;
                            }
                            resetInput();
                            break;
                        // State 108 is play, and frameCounter advances once per 44 ms of
                        // accumulated time. Code 11 saves the game, marks it resumable and paused,
                        // and returns to the title; fireKey 42 clears input and calls showMenu.
                        case 108:
                            frameCounter = (int) ((elapsedMillis += delta1) / 44L);
                            if (actionKey == 11) {
                                setBuffer(2);
                                saveGame();
                                setBuffer(-1);
                                canResume = true;
                                paused = true;
                                newGame = false;
                                gameState2 = 103;
                                actionKey = 0;
                            }
                            if (fireKey == 42) {
                                resetInput();
                                showMenu();
                            }
                            // inputPending is set here and cleared by whichever mode branch runs;
                            // paused is cleared after the switch only if it was, so a gameMode
                            // outside 0..4 leaves paused as it was.
                            inputPending = true;
                            switch (gameMode) {
                                // Mode 0 keeps its sub-state in runState: 0 waits for 9 or 10, 1
                                // simulates and checks hazards, 2 lets the run wind down after a
                                // hit, 3 waits to continue or hand over, and 8 is name entry.
                                case 0: {
                                    int stepMs = Math.min(Math.max(delta2 * 100 / 100, 0), 1000);
                                    inputPending = false;
                                    switch (runState) {
                                        case 0:
                                            if (actionKey == 9 || actionKey == 10) {
                                                speed = 0;
                                                runState = 1;
                                                hitHazard = -1;
                                                actionKey = 0;
                                            }
                                            break;
                                        case 1:
                                            if (!consumeRunFlag()) {
                                                // Eight fixed substeps of stepMs << 2 per frame.
                                                // Changing the count changes the simulation speed.
                                                for (int tick = 0; tick < 8; tick++) {
                                                    stepPhysics(stepMs << 2);
                                                }
                                                // The score is the position in units of 1 << 15 plus
                                                // two per collected bonus: a positions[0] of 327680
                                                // is 10, and with gaugeBonus 3 the target is 16.
                                                // setPageScore is called only when that value
                                                // differs from the stored score.
                                                int target = (positions[0] >> 15) + (gaugeBonus << 1);
                                                if (playerScores[currentPlayer] != target) {
                                                    setPageScore(target);
                                                }
                                                // Once the track has scrolled past its end, the next
                                                // piece is added. Its length in trackLengths is
                                                // multiplied by 8: 136 gives 1088 and 224 gives
                                                // 1792. pieceIndex alternates 0, 1, 0, and the bomb is
                                                // armed again for each piece.
                                                if (trackOffset + endCol < -bombLimit) {
                                                    trackOffset = trackOffset + (trackLengths[pieceIndex] << 3);
                                                    pieceIndex = pieceIndex + 1;
                                                    bombActive = true;
                                                    if (pieceIndex == 2) {
                                                        pieceIndex = 0;
                                                    }
                                                }
                                                int sx;
                                                // sx is positions[0] moved back by tileWidth << 7,
                                                // half the sprite width in 1/256 pixel units, since
                                                // sx >> 8 is compared with pixel values below. A
                                                // 32-pixel sprite gives 4096, which is 16 pixels.
                                                int hit = findHazardIndex(sx = positions[0] - (playerSprites[currentPlayer].tileWidth << 7), playerSprites[currentPlayer].tileWidth);
                                                // A hit needs speed 168 or more plus a hazard from
                                                // findHazardIndex: index 0 counts only when
                                                // angles[0] >> 8 is below 10 or above 170, and index
                                                // 1 when aimPower is 0, aimPower >> 8 is 220 or
                                                // more, or angles[0] is positive. An index other
                                                // than 0 or 1 never triggers.
                                                if (speed >= 168 && (hit == 0 && (angles[0] >> 8 < 10 || angles[0] >> 8 > 170) || hit == 1 && (aimPower == 0 || aimPower >> 8 >= 220 || angles[0] > 0))) {
                                                    runState = 2;
                                                    hitHazard = hit;
                                                    vibrate2(180);
                                                    playSfx(3);
                                                }
                                                // The bonus can be taken once per piece, because
                                                // bombActive is set again only when a new piece is
                                                // added. It needs angles[0] >> 8 within 60..120 and
                                                // an overlap of the span trackOffset..trackOffset +
                                                // bombLimit with the part of the sprite from a
                                                // quarter to half its width past sx.
                                                if (bombActive) {
                                                    if (angles[0] >> 8 >= 60 && angles[0] >> 8 <= 120) {
                                                        if (trackOffset + bombLimit > (sx >> 8) + (playerSprites[currentPlayer].tileWidth >> 2) && trackOffset < (sx >> 8) + (playerSprites[currentPlayer].tileWidth >> 1)) {
                                                            bombActive = false;
                                                            gaugeBonus++;
                                                            setPageScore((positions[0] >> 15) + (gaugeBonus << 1));
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        // After a hit the simulation runs on without hazard checks
                                        // until speed and angles 0, 1 and 2 are all exactly zero;
                                        // only then is a single life taken and the state moved to
                                        // 3.
                                        case 2: {
                                            for (int tick = 0; tick < 8; tick++) {
                                                stepPhysics(stepMs << 2);
                                            }
                                            int target = (positions[0] >> 15) + (gaugeBonus << 1);
                                            if (playerScores[currentPlayer] != target) {
                                                setPageScore(target);
                                            }
                                            if (speed == 0 && angles[0] == 0 && angles[1] == 0 && angles[2] == 0) {
                                                runState = 3;
                                                resetInput();
                                                playSfx(4 + randomScaled(2));
                                                playerLives[currentPlayer]--;
                                            }
                                            break;
                                        }
                                        // The simulation keeps running while waiting. On 9 or 10:
                                        // with lives left, play resumes in runState 1; with none,
                                        // a score above rank 4 goes to name entry, the last player
                                        // ends the game and returns to the title, and any other
                                        // player passes play to currentPlayer + 1 at runState 0.
                                        case 3:
                                            for (int tick = 0; tick < 8; tick++) {
                                                stepPhysics(stepMs << 2);
                                            }
                                            if (actionKey == 9 || actionKey == 10) {
                                                speed = 0;
                                                if (playerLives[currentPlayer] < 0) {
                                                    if (playerScores[currentPlayer] > highScores[gameMode][4]) {
                                                        runState = 8;
                                                        actionKey = 0;
                                                    } else if (currentPlayer == playerCount - 1) {
                                                        if (playerCount > 1) {
                                                            textStyle = 11;
                                                            runMessage(dumpLog(), -2, 0);
                                                        }
                                                        saveGame();
                                                        canResume = false;
                                                        newGame = true;
                                                        gameState2 = 103;
                                                        actionKey = 0;
                                                    } else {
                                                        reloadLevelArt(currentPlayer + 1);
                                                        hitHazard = -1;
                                                        runState = 0;
                                                        actionKey = 0;
                                                    }
                                                } else {
                                                    runState = 1;
                                                    hitHazard = -1;
                                                    actionKey = 0;
                                                }
                                            }
                                            break;
                                        // Name entry confirmed. The scan from rank 4 upwards
                                        // leaves best at the highest rank whose score this one
                                        // matches or beats; entry here needs a score above rank 4,
                                        // so at least rank 4 matches. With ranks 100, 80, 60, 40,
                                        // 20 and a score of 70, best is 2.
                                        case 8:
                                            if (actionKey == 9 || actionKey == 10) {
                                                int best = 0;
                                                for (int j = 4; j >= 0; j--) {
                                                    if (playerScores[currentPlayer] >= highScores[gameMode][j]) {
                                                        best = j;
                                                    }
                                                }
                                                // Ranks below best move down one place and the old
                                                // rank 4 entry is lost, names moving with their
                                                // scores five characters at a time. With best 2,
                                                // ranks 3 and 4 take the old ranks 2 and 3.
                                                for (int j = 4; j > best; j--) {
                                                    highScores[gameMode][j] = highScores[gameMode][j - 1];
                                                    for (int k = 0; k < 5; k++) {
                                                        highScoreNames[gameMode][j][k] = highScoreNames[gameMode][j - 1][k];
                                                    }
                                                }
                                                // The new name is written letter by letter from
                                                // alphabet, and playerNames gets its own copy, so
                                                // later shifts of the table do not change it.
                                                for (int j = 0; j < 5; j++) {
                                                    highScoreNames[gameMode][best][j] = alphabet[nameLetters[currentPlayer][j]];
                                                }
                                                playerNames[currentPlayer] = new char[highScoreNames[gameMode][best].length];
                                                System.arraycopy(highScoreNames[gameMode][best], 0, playerNames[currentPlayer], 0, highScoreNames[gameMode][best].length);
                                                highScores[gameMode][best] = playerScores[currentPlayer];
                                                // Only the last player ends the game; earlier
                                                // players save and pass play to currentPlayer + 1
                                                // with a fresh runState 0. With several players, the
                                                // text from dumpLog is shown before the game ends.
                                                if (currentPlayer == playerCount - 1) {
                                                    if (playerCount > 1) {
                                                        runState = 3;
                                                        textStyle = 11;
                                                        runMessage(dumpLog(), -2, 0);
                                                    }
                                                    saveGame();
                                                    canResume = false;
                                                    newGame = true;
                                                    gameState2 = 103;
                                                } else {
                                                    nameCursor = 0;
                                                    setBuffer(2);
                                                    saveGame();
                                                    setBuffer(-1);
                                                    reloadLevelArt(currentPlayer + 1);
                                                    hitHazard = -1;
                                                    runState = 0;
                                                }
                                                actionKey = 0;
                                            }
                                            // Each key code moves the cursor or changes a letter
                                            // once and is then cleared: 4 and 2 move nameCursor
                                            // within 0..4, while 1 and 3 step the letter index
                                            // with wrap-around over 0..37, so 37 + 1 becomes 0 and
                                            // 0 - 1 becomes 37.
                                            if (keyState == 4 && nameCursor > 0) {
                                                nameCursor--;
                                                keyState = 0;
                                            }
                                            if (keyState == 2 && nameCursor < 4) {
                                                nameCursor++;
                                                keyState = 0;
                                            }
                                            if (keyState == 1) {
                                                nameLetters[currentPlayer][nameCursor]++;
                                                if (nameLetters[currentPlayer][nameCursor] >= 38) {
                                                    nameLetters[currentPlayer][nameCursor] = 0;
                                                }
                                                keyState = 0;
                                            }
                                            if (keyState == 3) {
                                                nameLetters[currentPlayer][nameCursor]--;
                                                if (nameLetters[currentPlayer][nameCursor] < 0) {
                                                    nameLetters[currentPlayer][nameCursor] = 37;
                                                }
                                                keyState = 0;
                                            }
                                            break;
                                    }
                                    // A transition starts when the score position passes 15 with
                                    // one segment or 30 with two; no trigger exists for three or
                                    // more segments. Each start queues a push of 2048 and moves
                                    // heroPosX back by 256.
                                    if (transitionAngle == 0) {
                                        int px = positions[0] >> 15;
                                        if (segmentCount == 1 && px > 15) {
                                            transitionAngle = 1;
                                            pushRemaining = 2048;
                                            heroPosX = heroPosX - 256;
                                        } else if (segmentCount == 2 && px > 30) {
                                            transitionAngle = 1;
                                            pushRemaining = 2048;
                                            heroPosX = heroPosX - 256;
                                        }
                                    }
                                    // The 2048 push is spread over frames at the current speed,
                                    // speed * stepMs >> 8 per frame, and the last frame is capped to
                                    // what remains. Every active segment moves by the same amount,
                                    // so their spacing stays the same.
                                    if (transitionAngle > 0 && pushRemaining > 0) {
                                        // Worked example: speed 168 and stepMs 50 push by 168 * 50
                                        // >> 8 = 32 per frame, so the 2048 push lasts 64 frames;
                                        // at speed 0 nothing moves and pushRemaining stays as it
                                        // is.
                                        int push = speed * stepMs >> 8;
                                        if (pushRemaining < push) {
                                            push = pushRemaining;
                                        }
                                        pushRemaining = pushRemaining - push;
                                        for (int j = 0; j < segmentCount; j++) {
                                            positions[j] += push;
                                        }
                                    }
                                    if (transitionAngle > 0 && transitionAngle < 90) {
                                        // transitionAngle is 8.8 fixed point. It advances by stepMs
                                        // << 4 each frame, so at stepMs 50 that is 800 raw per frame,
                                        // and reaching 90 << 8 (23040) takes about 29 frames.
                                        if ((transitionAngle += stepMs << 4) >> 8 >= 90) {
                                            // 91 is a raw value just above 90, so from now on the
                                            // else branch runs. That branch then counts from 91
                                            // raw up to 180 << 8 (46080), about 58 frames at stepMs
                                            // 50. When it finishes, segmentCount goes up and
                                            // transitionAngle returns to 0, which allows the next
                                            // trigger.
                                            transitionAngle = 91;
                                            heroPosX = heroPosX - 512;
                                        }
                                    } else if (transitionAngle > 90) {
                                        if ((transitionAngle += stepMs << 4) >> 8 >= 180) {
                                            transitionAngle = 0;
                                            // Over one whole transition heroPosX moves back by 256
                                            // + 512 + 512 = 1280.
                                            segmentCount++;
                                            heroPosX = heroPosX - 512;
                                        }
                                    }
                                    break;
                                }
                                // Mode 1 keeps its sub-state in pickState: 0 moves the cursor and
                                // picks, 1 and 4 wait to start a round, 5 waits for the gauge, 7
                                // runs the charge cycles, 6 shows the outcome, 2 and 3 hand over
                                // or end after a round, and 8 is name entry.
                                case 1: {
                                    int stepMs = Math.min(Math.max(delta2 * 100 / 100, 0), 1000);
                                    inputPending = false;
                                    switch (pickState) {
                                        case 0:
                                            // Codes 2 and 4 move current through 0..count - 1 with
                                            // wrap-around: with count 4, stepping past 3 gives 0
                                            // and stepping below 0 gives 3.
                                            if (actionKey == 2) {
                                                current++;
                                                if (current == count) {
                                                    current = 0;
                                                }
                                                actionKey = 0;
                                            }
                                            if (actionKey == 4) {
                                                current--;
                                                if (current == -1) {
                                                    current = count - 1;
                                                }
                                                actionKey = 0;
                                            }
                                            // hasKey ends true only if no entry has cursorXs equal
                                            // to current with itemReady set; the loop stops at the
                                            // first such entry. State 6 follows either way, and
                                            // animFrames[0] is set to 3 only when hasKey is true.
                                            if (actionKey == 9) {
                                                hasKey = true;
                                                for (int idx = 0; hasKey && idx < count; idx++) {
                                                    if (cursorXs[idx] == current && itemReady[idx]) {
                                                        hasKey = false;
                                                    }
                                                }
                                                pickState = 6;
                                                if (hasKey) {
                                                    animFrames[0] = 3;
                                                }
                                                actionKey = 0;
                                            }
                                            break;
                                        // cycleLength shrinks by 5 for each round played, so after
                                        // 4 rounds it is 160, and cyclesLeft is 8 plus
                                        // randomScaled(6).
                                        case 1:
                                        case 4:
                                            if (actionKey == 9 || actionKey == 10) {
                                                cycleLength = 180 - roundsPlayed * 5;
                                                cyclesLeft = 8 + randomScaled(6);
                                                pickState = 5;
                                                hasKey = false;
                                                actionKey = 0;
                                            }
                                            break;
                                        case 2:
                                            if (actionKey == 9 || actionKey == 10) {
                                                if (playerScores[currentPlayer] > highScores[gameMode][4]) {
                                                    pickState = 8;
                                                } else {
                                                    int slot;
                                                    if ((slot = nextValidIndex()) == -1) {
                                                        if (playerCount > 1) {
                                                            textStyle = 11;
                                                            runMessage(dumpLog(), -2, 0);
                                                        }
                                                        saveGame();
                                                        canResume = false;
                                                        newGame = true;
                                                        gameState2 = 103;
                                                    } else {
                                                        startRound(slot);
                                                    }
                                                }
                                                actionKey = 0;
                                            }
                                            break;
                                        case 3:
                                            if (actionKey == 9 || actionKey == 10) {
                                                int slot;
                                                if ((slot = nextValidIndex()) == -1) {
                                                    if (playerCount > 1) {
                                                        textStyle = 11;
                                                        runMessage(dumpLog(), -2, 0);
                                                    }
                                                    saveGame();
                                                    canResume = false;
                                                    newGame = true;
                                                    gameState2 = 103;
                                                } else {
                                                    startRound(slot);
                                                }
                                                actionKey = 0;
                                            }
                                            break;
                                        // The release countdown runs only once the gauge is full,
                                        // because && skips the subtraction until then. Coming from
                                        // state 6 with releaseTimer at 2400 and stepMs 50, it
                                        // takes 12 frames of 200 each; a value pushed below 0
                                        // still ends the wait, since the shift keeps it at or
                                        // below 0.
                                        case 5:
                                            if (bulletCount >= slotWidths[currentPlayer] << 8 && (releaseTimer -= stepMs << 2) >> 8 <= 0) {
                                                holdTimer = 0;
                                                releaseTimer = 0;
                                                isFinished = false;
                                                pickState = 7;
                                            }
                                            break;
                                        // Two timers in 8.8 units grow by stepMs << 2 per frame,
                                        // 200 at stepMs 50, so each reaches 9 << 8 = 2304 in 12
                                        // frames. With hasKey, holdTimer climbs to 9, sets
                                        // isFinished and then falls back while releaseTimer
                                        // climbs; without it only releaseTimer climbs. The outcome
                                        // fires once releaseTimer reaches 9.
                                        case 6:
                                            if (!isFinished && hasKey && holdTimer >> 8 < 9) {
                                                holdTimer = holdTimer + (stepMs << 2);
                                            }
                                            if (isFinished && holdTimer >> 8 > 0) {
                                                if ((holdTimer -= stepMs << 2) >> 8 <= 0) {
                                                    holdTimer = 0;
                                                }
                                            }
                                            if (!isFinished && holdTimer >> 8 >= 9) {
                                                isFinished = true;
                                            }
                                            if (releaseTimer >> 8 < 9 && (isFinished || !hasKey)) {
                                                releaseTimer = releaseTimer + (stepMs << 2);
                                            }
                                            // With hasKey the player loses a life with vibration
                                            // and sound; otherwise the score grows by 2 for each
                                            // of the count entries, 8 with count 4. roundsPlayed
                                            // goes up either way.
                                            if (releaseTimer >> 8 >= 9) {
                                                if (hasKey) {
                                                    vibrate2(180);
                                                    playSfx(4 + randomScaled(2));
                                                } else {
                                                    playSfx(1 + randomScaled(2));
                                                }
                                                roundsPlayed++;
                                                if (hasKey) {
                                                    playerLives[currentPlayer]--;
                                                } else {
                                                    setPageScore(playerScores[currentPlayer] + 2 * count);
                                                }
                                                if (playerLives[currentPlayer] < 0) {
                                                    pickState = 2;
                                                } else {
                                                    // After the outcome, a player with no lives left
                                                    // goes to state 2; at least max(5, count + 1) rounds
                                                    // with count 5 or less goes to state 3 to pass play
                                                    // on; anything else starts another round in state 1.
                                                    // With count 4 that takes five rounds.
                                                    if (roundsPlayed >= Math.max(5, 1 + count) && count <= 5) {
                                                        pickState = 3;
                                                    } else {
                                                        pickState = 1;
                                                    }
                                                }
                                            }
                                            break;
                                        // Charging runs until cyclesLeft is used up and the
                                        // progress is back at 0; then input is cleared and picking
                                        // resumes in state 0. consumeRunFlag returning true skips
                                        // the whole frame.
                                        case 7:
                                            if (!consumeRunFlag()) {
                                                // hasCharge is refreshed from cyclesLeft at the
                                                // start of each frame, before this frame's cycle can
                                                // use one up.
                                                if (!(hasCharge = cyclesLeft > 0) && chargeProgress == 0) {
                                                    actionKey = 0;
                                                    pickState = 0;
                                                }
                                                if (hasCharge || chargeProgress != 0) {
                                                    int yStep;
                                                    if ((yStep = chargeProgress) > cycleLength >> 1) {
                                                        yStep = cycleLength - chargeProgress;
                                                    }
                                                    // Floor at one eighth of the cycle so that progress
                                                    // still moves at both ends. With cycleLength 160,
                                                    // yStep never drops below 20.
                                                    if (yStep < cycleLength >> 3) {
                                                        yStep = cycleLength >> 3;
                                                    }
                                                    // The step is largest mid-cycle and smallest near
                                                    // either end. Worked example: cycleLength 160,
                                                    // chargeProgress 40, stepMs 50 gives yStep 40. Then 50
                                                    // * 40 / 80 = 25, shifted left by 2 gives 100, and
                                                    // at speedLevel 0 (divisor 1) the progress grows by
                                                    // 100. At speedLevel 1 (divisor 4) it grows by 25.
                                                    chargeProgress = chargeProgress + ((stepMs * yStep / (cycleLength >> 1) << 2) / speedDivisors[speedLevel]);
                                                }
                                                if (hasCharge) {
                                                    // A finished cycle uses up one of cyclesLeft and
                                                    // restarts at 0. The next check then reshuffles at
                                                    // the start of every new cycle except the last.
                                                    if (chargeProgress >= cycleLength) {
                                                        cyclesLeft--;
                                                        chargeProgress = 0;
                                                    }
                                                }
                                                if (hasCharge && chargeProgress == 0) {
                                                    shuffleOrder();
                                                }
                                            }
                                            break;
                                        // The same insertion as in the other modes, after which
                                        // play passes to the next valid slot, or the game ends
                                        // when nextValidIndex returns -1.
                                        case 8:
                                            if (actionKey == 9 || actionKey == 10) {
                                                int best = 0;
                                                for (int j = 4; j >= 0; j--) {
                                                    if (playerScores[currentPlayer] >= highScores[gameMode][j]) {
                                                        best = j;
                                                    }
                                                }
                                                for (int j = 4; j > best; j--) {
                                                    highScores[gameMode][j] = highScores[gameMode][j - 1];
                                                    for (int k = 0; k < 5; k++) {
                                                        highScoreNames[gameMode][j][k] = highScoreNames[gameMode][j - 1][k];
                                                    }
                                                }
                                                for (int j = 0; j < 5; j++) {
                                                    highScoreNames[gameMode][best][j] = alphabet[nameLetters[currentPlayer][j]];
                                                }
                                                playerNames[currentPlayer] = new char[highScoreNames[gameMode][best].length];
                                                System.arraycopy(highScoreNames[gameMode][best], 0, playerNames[currentPlayer], 0, highScoreNames[gameMode][best].length);
                                                highScores[gameMode][best] = playerScores[currentPlayer];
                                                int slot;
                                                if ((slot = nextValidIndex()) == -1) {
                                                    if (playerCount > 1) {
                                                        pickState = 2;
                                                        textStyle = 11;
                                                        runMessage(dumpLog(), -2, 0);
                                                    }
                                                    saveGame();
                                                    canResume = false;
                                                    newGame = true;
                                                    gameState2 = 103;
                                                } else {
                                                    nameCursor = 0;
                                                    setBuffer(2);
                                                    saveGame();
                                                    setBuffer(-1);
                                                    startRound(slot);
                                                }
                                                actionKey = 0;
                                            }
                                            if (keyState == 4 && nameCursor > 0) {
                                                nameCursor--;
                                                keyState = 0;
                                            }
                                            if (keyState == 2 && nameCursor < 4) {
                                                nameCursor++;
                                                keyState = 0;
                                            }
                                            if (keyState == 1) {
                                                nameLetters[currentPlayer][nameCursor]++;
                                                if (nameLetters[currentPlayer][nameCursor] >= 38) {
                                                    nameLetters[currentPlayer][nameCursor] = 0;
                                                }
                                                keyState = 0;
                                            }
                                            if (keyState == 3) {
                                                nameLetters[currentPlayer][nameCursor]--;
                                                if (nameLetters[currentPlayer][nameCursor] < 0) {
                                                    nameLetters[currentPlayer][nameCursor] = 37;
                                                }
                                                keyState = 0;
                                            }
                                            break;
                                    }
                                    // The gauge fills by stepMs << 5 per frame up to slotWidths << 8
                                    // while picking, waiting, revealing or charging, and drains at
                                    // the same rate in every other state, never below 0.
                                    if (pickState == 7 || pickState == 5 || pickState == 0 || pickState == 6) {
                                        if (bulletCount < slotWidths[currentPlayer] << 8) {
                                            if ((bulletCount += stepMs << 5) > slotWidths[currentPlayer] << 8) {
                                                bulletCount = slotWidths[currentPlayer] << 8;
                                            }
                                        }
                                    } else {
                                        if (bulletCount > 0) {
                                            bulletCount -= stepMs << 5;
                                        }
                                        if (bulletCount < 0) {
                                            bulletCount = 0;
                                        }
                                    }
                                    // Enemy timers advance on every frame of mode 1, whatever
                                    // pickState is.
                                    updateEnemyTimers(stepMs);
                                    break;
                                }
                                // Mode 2 keeps its sub-state in tiltState: 0 waits, 1 steers, 2
                                // and 4 settle until amplitude reaches 0, 3 and 5 hand over after
                                // a loss or a success, and 8 is name entry.
                                case 2: {
                                    int stepMs = Math.min(Math.max(delta2 * 100 / 100, 0), 1000);
                                    inputPending = false;
                                    switch (tiltState) {
                                        case 0:
                                            if (actionKey == 9 || actionKey == 10) {
                                                tiltState = 1;
                                                actionKey = 0;
                                            }
                                            break;
                                        case 1:
                                            if (consumeRunFlag()) {
                                                break;
                                            }
                                            // falls through: steps 1, 2 and 4 share the motion update
                                        case 2:
                                        case 4:
                                            for (int tick = 0; tick < 4; tick++) {
                                                int rate;
                                                // The rate is stepMs << 2, capped at 255 so one
                                                // substep's drift stays bounded.
                                                if ((rate = stepMs << 2) > 255) {
                                                    rate = 255;
                                                }
                                                // Only state 1 takes steering: key 4 subtracts and
                                                // key 2 adds 255 per substep, close to one unit of
                                                // angle >> 8, so up to four units per frame.
                                                if (tiltState == 1) {
                                                    if (keyState == 4) {
                                                        angle = angle - 255;
                                                    }
                                                    if (keyState == 2) {
                                                        angle = angle + 255;
                                                    }
                                                    // The drift factor always has the sign of angle and
                                                    // is negative at exactly 0, so the angle leans away
                                                    // from zero unless steered back. At 2560 (10 << 8)
                                                    // the factor is 265; at -2560 it is -245.
                                                    int sign;
                                                    if (angle > 0) {
                                                        sign = 255 + (angle >> 8);
                                                    } else {
                                                        sign = -255 - (angle >> 8);
                                                    }
                                                    // Every term is summed before the shift by 17. With
                                                    // a factor of 265, alpha 0, rate 200 and a random
                                                    // part of 8, 265 * 255 * 200 = 13515000, and >> 17
                                                    // adds 103. The result is then clamped to plus or
                                                    // minus 90 << 8, which is 23040.
                                                    if ((angle = angle + (sign * (255 + (alpha >> 14)) * rate - 8 + randomScaled(16) >> 17)) >> 8 > 90) {
                                                        angle = 23040;
                                                    }
                                                    if (angle >> 8 < -90) {
                                                        angle = -23040;
                                                    }
                                                }
                                            }
                                            // updateHeading runs in four substeps of stepMs << 2
                                            // in states 1, 2 and 4 alike.
                                            for (int tick = 0; tick < 4; tick++) {
                                                updateHeading(stepMs << 2);
                                            }
                                            // In states 4 and 2 play waits for amplitude to reach
                                            // 0 and then settles once: 4 scores 4 plus the
                                            // player's bonusCounts and moves to 5, while 2 takes a
                                            // life and goes to name entry if lives are gone and
                                            // the score beats rank 4, or else to 3.
                                            if (tiltState == 4 || tiltState == 2) {
                                                if (amplitude == 0) {
                                                    if (tiltState == 4) {
                                                        playSfx(1 + randomScaled(2));
                                                        setPageScore(playerScores[currentPlayer] + 4 + bonusCounts[currentPlayer]);
                                                        tiltState = 5;
                                                    } else if (tiltState == 2) {
                                                        playSfx(4 + randomScaled(2));
                                                        playerLives[currentPlayer]--;
                                                        if (playerLives[currentPlayer] < 0 && playerScores[currentPlayer] > highScores[gameMode][4]) {
                                                            tiltState = 8;
                                                        } else {
                                                            tiltState = 3;
                                                        }
                                                    }
                                                    resetInput();
                                                }
                                            }
                                            break;
                                        // With lives gone, the next valid slot takes over, or the
                                        // game ends when there is none; with lives left, a
                                        // different next slot is passed to rotateEnemies, and the
                                        // same slot gets a new track from buildTrack.
                                        case 3:
                                            if (actionKey == 9 || actionKey == 10) {
                                                if (playerLives[currentPlayer] < 0) {
                                                    int slot;
                                                    if ((slot = nextValidIndex()) == -1) {
                                                        if (playerCount > 1) {
                                                            textStyle = 11;
                                                            runMessage(dumpLog(), -2, 0);
                                                        }
                                                        saveGame();
                                                        canResume = false;
                                                        newGame = true;
                                                        gameState2 = 103;
                                                    } else {
                                                        rotateEnemies(slot);
                                                    }
                                                } else {
                                                    int slot = nextValidIndex();
                                                    if (currentPlayer != slot) {
                                                        rotateEnemies(slot);
                                                    } else {
                                                        buildTrack(currentPlayer);
                                                    }
                                                }
                                                tiltState = 0;
                                                actionKey = 0;
                                            }
                                            break;
                                        // A success adds one to the player's bonusCounts before
                                        // handing over, so each later success for that player
                                        // scores one point more.
                                        case 5:
                                            if (actionKey == 9 || actionKey == 10) {
                                                int slot = nextValidIndex();
                                                bonusCounts[currentPlayer]++;
                                                if (currentPlayer != slot) {
                                                    rotateEnemies(slot);
                                                } else {
                                                    buildTrack(currentPlayer);
                                                }
                                                tiltState = 0;
                                                actionKey = 0;
                                            }
                                            break;
                                        case 8:
                                            if (actionKey == 9 || actionKey == 10) {
                                                int best = 0;
                                                for (int j = 4; j >= 0; j--) {
                                                    if (playerScores[currentPlayer] >= highScores[gameMode][j]) {
                                                        best = j;
                                                    }
                                                }
                                                for (int j = 4; j > best; j--) {
                                                    highScores[gameMode][j] = highScores[gameMode][j - 1];
                                                    for (int k = 0; k < 5; k++) {
                                                        highScoreNames[gameMode][j][k] = highScoreNames[gameMode][j - 1][k];
                                                    }
                                                }
                                                for (int j = 0; j < 5; j++) {
                                                    highScoreNames[gameMode][best][j] = alphabet[nameLetters[currentPlayer][j]];
                                                }
                                                playerNames[currentPlayer] = new char[highScoreNames[gameMode][best].length];
                                                System.arraycopy(highScoreNames[gameMode][best], 0, playerNames[currentPlayer], 0, highScoreNames[gameMode][best].length);
                                                highScores[gameMode][best] = playerScores[currentPlayer];
                                                int slot;
                                                if ((slot = nextValidIndex()) == -1) {
                                                    if (playerCount > 1) {
                                                        tiltState = 3;
                                                        textStyle = 11;
                                                        runMessage(dumpLog(), -2, 0);
                                                    }
                                                    saveGame();
                                                    canResume = false;
                                                    newGame = true;
                                                    gameState2 = 103;
                                                } else {
                                                    nameCursor = 0;
                                                    setBuffer(2);
                                                    saveGame();
                                                    setBuffer(-1);
                                                    rotateEnemies(slot);
                                                    tiltState = 0;
                                                }
                                                actionKey = 0;
                                            }
                                            if (keyState == 4 && nameCursor > 0) {
                                                nameCursor--;
                                                keyState = 0;
                                            }
                                            if (keyState == 2 && nameCursor < 4) {
                                                nameCursor++;
                                                keyState = 0;
                                            }
                                            if (keyState == 1) {
                                                nameLetters[currentPlayer][nameCursor]++;
                                                if (nameLetters[currentPlayer][nameCursor] >= 38) {
                                                    nameLetters[currentPlayer][nameCursor] = 0;
                                                }
                                                keyState = 0;
                                            }
                                            if (keyState == 3) {
                                                nameLetters[currentPlayer][nameCursor]--;
                                                if (nameLetters[currentPlayer][nameCursor] < 0) {
                                                    nameLetters[currentPlayer][nameCursor] = 37;
                                                }
                                                keyState = 0;
                                            }
                                            break;
                                    }
                                    break;
                                }
                                // Mode 3 keeps its sub-state in animState: 0 waits, 1 calls
                                // updateFrame, 5 hands over, and 8 is name entry.
                                case 3: {
                                    int stepMs = Math.min(Math.max(delta2 * 100 / 100, 0), 1000);
                                    inputPending = false;
                                    switch (animState) {
                                        case 0:
                                            if (actionKey == 9 || actionKey == 10) {
                                                animState = 1;
                                                actionKey = 0;
                                            }
                                            break;
                                        case 1:
                                            if (!consumeRunFlag()) {
                                                updateFrame(stepMs);
                                            }
                                            break;
                                        case 5:
                                            if (actionKey == 9 || actionKey == 10) {
                                                int slot;
                                                // extraPicks grows when the next slot is not after
                                                // the current one, meaning the order has wrapped
                                                // round or stayed on one player: with currentPlayer
                                                // 1, a next slot of 0 or 1 counts.
                                                if ((slot = nextValidIndex()) <= currentPlayer) {
                                                    extraPicks++;
                                                }
                                                if (currentPlayer != slot) {
                                                    startStage(slot);
                                                } else {
                                                    resetState();
                                                }
                                                animState = 0;
                                                actionKey = 0;
                                            }
                                            break;
                                        case 8:
                                            if (actionKey == 9 || actionKey == 10) {
                                                int best = 0;
                                                for (int j = 4; j >= 0; j--) {
                                                    if (playerScores[currentPlayer] >= highScores[gameMode][j]) {
                                                        best = j;
                                                    }
                                                }
                                                for (int j = 4; j > best; j--) {
                                                    highScores[gameMode][j] = highScores[gameMode][j - 1];
                                                    for (int k = 0; k < 5; k++) {
                                                        highScoreNames[gameMode][j][k] = highScoreNames[gameMode][j - 1][k];
                                                    }
                                                }
                                                for (int j = 0; j < 5; j++) {
                                                    highScoreNames[gameMode][best][j] = alphabet[nameLetters[currentPlayer][j]];
                                                }
                                                playerNames[currentPlayer] = new char[highScoreNames[gameMode][best].length];
                                                System.arraycopy(highScoreNames[gameMode][best], 0, playerNames[currentPlayer], 0, highScoreNames[gameMode][best].length);
                                                highScores[gameMode][best] = playerScores[currentPlayer];
                                                int slot;
                                                if ((slot = nextValidIndex()) == -1) {
                                                    if (playerCount > 1) {
                                                        animState = 5;
                                                        textStyle = 11;
                                                        runMessage(dumpLog(), -2, 0);
                                                    }
                                                    saveGame();
                                                    canResume = false;
                                                    newGame = true;
                                                    gameState2 = 103;
                                                } else {
                                                    nameCursor = 0;
                                                    if (slot <= currentPlayer) {
                                                        extraPicks++;
                                                    }
                                                    setBuffer(2);
                                                    saveGame();
                                                    setBuffer(-1);
                                                    startStage(slot);
                                                    animState = 0;
                                                }
                                                actionKey = 0;
                                            }
                                            if (keyState == 4 && nameCursor > 0) {
                                                nameCursor--;
                                                keyState = 0;
                                            }
                                            if (keyState == 2 && nameCursor < 4) {
                                                nameCursor++;
                                                keyState = 0;
                                            }
                                            if (keyState == 1) {
                                                nameLetters[currentPlayer][nameCursor]++;
                                                if (nameLetters[currentPlayer][nameCursor] >= 38) {
                                                    nameLetters[currentPlayer][nameCursor] = 0;
                                                }
                                                keyState = 0;
                                            }
                                            if (keyState == 3) {
                                                nameLetters[currentPlayer][nameCursor]--;
                                                if (nameLetters[currentPlayer][nameCursor] < 0) {
                                                    nameLetters[currentPlayer][nameCursor] = 37;
                                                }
                                                keyState = 0;
                                            }
                                            break;
                                    }
                                    break;
                                }
                                // Mode 4 updates enemies even while waiting in state 0; state 1
                                // runs physics unless consumeRunFlag takes the frame, and states 2
                                // and 4 run physics with no such check.
                                case 4: {
                                    int stepMs = Math.min(Math.max(delta2 * 100 / 100, 0), 1000);
                                    inputPending = false;
                                    switch (gameState) {
                                        case 0:
                                            if (actionKey == 9 || actionKey == 10) {
                                                gameState = 1;
                                                actionKey = 0;
                                            }
                                            updateEnemies();
                                            break;
                                        case 1:
                                            if (!consumeRunFlag()) {
                                                updatePhysics(stepMs);
                                                updateEnemies();
                                            }
                                            break;
                                        case 2:
                                        case 4:
                                            updatePhysics(stepMs);
                                            updateEnemies();
                                            break;
                                        case 3:
                                            // State 3 moves on by itself once the player's lives
                                            // are gone, without waiting for a key.
                                            if (actionKey == 9 || actionKey == 10 || playerLives[currentPlayer] < 0) {
                                                if (playerLives[currentPlayer] < 0) {
                                                    if (playerScores[currentPlayer] > highScores[gameMode][4]) {
                                                        gameState = 8;
                                                    } else {
                                                        int slot;
                                                        if ((slot = nextValidIndex()) == -1) {
                                                            if (playerCount > 1) {
                                                                textStyle = 11;
                                                                runMessage(dumpLog(), -2, 0);
                                                            }
                                                            saveGame();
                                                            canResume = false;
                                                            newGame = true;
                                                            gameState2 = 103;
                                                        } else {
                                                            endPhase(slot);
                                                            gameState = 0;
                                                        }
                                                    }
                                                } else {
                                                    int slot = nextValidIndex();
                                                    if (currentPlayer != slot) {
                                                        endPhase(slot);
                                                    } else {
                                                        addPiece(currentPlayer);
                                                    }
                                                    gameState = 0;
                                                }
                                                actionKey = 0;
                                            }
                                            break;
                                        // The player's pieceCounts grows by one before play is
                                        // passed on or a piece is added.
                                        case 5:
                                            if (actionKey == 9 || actionKey == 10) {
                                                int slot = nextValidIndex();
                                                pieceCounts[currentPlayer]++;
                                                if (currentPlayer != slot) {
                                                    endPhase(slot);
                                                } else {
                                                    addPiece(currentPlayer);
                                                }
                                                gameState = 0;
                                                actionKey = 0;
                                            }
                                            break;
                                        case 8:
                                            if (actionKey == 9 || actionKey == 10) {
                                                int best = 0;
                                                for (int j = 4; j >= 0; j--) {
                                                    if (playerScores[currentPlayer] >= highScores[gameMode][j]) {
                                                        best = j;
                                                    }
                                                }
                                                for (int j = 4; j > best; j--) {
                                                    highScores[gameMode][j] = highScores[gameMode][j - 1];
                                                    for (int k = 0; k < 5; k++) {
                                                        highScoreNames[gameMode][j][k] = highScoreNames[gameMode][j - 1][k];
                                                    }
                                                }
                                                for (int j = 0; j < 5; j++) {
                                                    highScoreNames[gameMode][best][j] = alphabet[nameLetters[currentPlayer][j]];
                                                }
                                                playerNames[currentPlayer] = new char[highScoreNames[gameMode][best].length];
                                                System.arraycopy(highScoreNames[gameMode][best], 0, playerNames[currentPlayer], 0, highScoreNames[gameMode][best].length);
                                                highScores[gameMode][best] = playerScores[currentPlayer];
                                                int slot;
                                                if ((slot = nextValidIndex()) == -1) {
                                                    if (playerCount > 1) {
                                                        gameState = 3;
                                                        textStyle = 11;
                                                        runMessage(dumpLog(), -2, 0);
                                                    }
                                                    saveGame();
                                                    canResume = false;
                                                    newGame = true;
                                                    gameState2 = 103;
                                                } else {
                                                    nameCursor = 0;
                                                    setBuffer(2);
                                                    saveGame();
                                                    setBuffer(-1);
                                                    endPhase(slot);
                                                    gameState = 0;
                                                }
                                                actionKey = 0;
                                            }
                                            if (keyState == 4 && nameCursor > 0) {
                                                nameCursor--;
                                                keyState = 0;
                                            }
                                            if (keyState == 2 && nameCursor < 4) {
                                                nameCursor++;
                                                keyState = 0;
                                            }
                                            if (keyState == 1) {
                                                nameLetters[currentPlayer][nameCursor]++;
                                                if (nameLetters[currentPlayer][nameCursor] >= 38) {
                                                    nameLetters[currentPlayer][nameCursor] = 0;
                                                }
                                                keyState = 0;
                                            }
                                            if (keyState == 3) {
                                                nameLetters[currentPlayer][nameCursor]--;
                                                if (nameLetters[currentPlayer][nameCursor] < 0) {
                                                    nameLetters[currentPlayer][nameCursor] = 37;
                                                }
                                                keyState = 0;
                                            }
                                            break;
                                    }
                                    break;
                                }
                            }
                            // Only play reaches this point. playTime climbs by the frame delta
                            // until it is 6000 or more and then stops, so it can end slightly past
                            // 6000, for example 5980 + 50 = 6030.
                            delta1 = delta2;
                            if (playTime < 6000) {
                                playTime += delta1;
                            }
                            if (!inputPending) {
                                paused = false;
                            }
                            break;
                        // State 111 asks the audio question while no fade runs. An answer of 0
                        // turns sound and music both on only if both were off, leaving a partly
                        // enabled setup as it was; any other answer turns both off. When the fade
                        // target reaches 0, the saved volumes are applied and the splash /t.png
                        // shows for 3500 ms.
                        case 111:
                            if (!isFading()) {
                                if (showMenu2((char[]) getString(3), (char[][]) null) == 0) {
                                    if (!soundEnabled && !musicEnabled) {
                                        soundEnabled = true;
                                        musicEnabled = true;
                                    }
                                } else {
                                    soundEnabled = false;
                                    musicEnabled = false;
                                }
                                startFadeIn2(0);
                            }
                            updateFade(delta1);
                            if (getFadeTarget() == 0) {
                                setVolume(true, musicVolume);
                                setVolume(false, soundVolume);
                                gameState2 = 113;
                                splashImage = loadImage("/t.png", -1, 0, 0);
                                splashTimer = 3500;
                                startFadeOut();
                            }
                            break;
                        // Each splash ends when splashTimer runs out or on code 9, 10 or 11, but
                        // only while no fade is running; the next image loads once the fade target
                        // reaches 0.
                        case 113:
                            splashTimer -= delta1;
                            if (!isFading() && (splashTimer <= 0 || actionKey == 11 || actionKey == 10 || actionKey == 9)) {
                                actionKey = 0;
                                startFadeIn2(0);
                            }
                            updateFade(delta1);
                            if (getFadeTarget() == 0) {
                                gameState2 = 114;
                                splashImage = loadImage("/n.png", -1, 0, 0);
                                splashTimer = 3500;
                                startFadeOut();
                            }
                            break;
                        case 114:
                            splashTimer -= delta1;
                            if (!isFading() && (splashTimer <= 0 || actionKey == 11 || actionKey == 10 || actionKey == 9)) {
                                actionKey = 0;
                                startFadeIn2(0);
                            }
                            updateFade(delta1);
                            if (getFadeTarget() == 0) {
                                // The last splash hands over to the title with 5250 ms on
                                // splashTimer, which state 102 counts down before opening the menu
                                // without a key press.
                                splashTimer = 5250;
                                gameState2 = 103;
                                splashImage = null;
                                startFadeOut();
                            }
                            break;
                    }
                    break;
            }
            // Every state, idle ones included, renders once per pass.
            render();
            // sleep for the rest of the frame, carrying over any oversleep
            long nowMillis = System.currentTimeMillis();
            // The target frame length is a constant 50 ms. The sleep is that target minus the time
            // already spent plus the carry: 30 ms of work with a carry of 0 leaves 20 ms.
            int targetMs = Math.min(Math.max(50, 0), 1000);
            int sleepMs;
            // A frame that already ran long sleeps only 1 ms, and the overrun stays in the carry
            // computed below.
            if ((sleepMs = (int) (targetMs - nowMillis + frameStart + sleepCarry)) > 0) {
                sleepFrame(sleepMs);
            } else {
                sleepFrame(1);
            }
            long afterMillis;
            int frameMs = (int) ((afterMillis = System.currentTimeMillis()) - frameStart);
            // The carry is what was asked minus what was slept: asking 20 and sleeping 24 gives
            // -4, so the next frame sleeps 4 ms less, while a frame that overran by 10 and slept 1
            // gives -11.
            if ((sleepCarry = (int) (sleepMs - (afterMillis - nowMillis))) > 1000) {
                sleepCarry = 1000;
            }
            // frameDelta for the next frame is the whole measured frame, work plus sleep, or 50 if
            // advanceTime held the loop for a pause.
            frameDelta = advanceTime(frameMs);
            // A queued state replaces gameState2 only here, after timing, so the change takes
            // effect from the start of the next frame.
            applyPendingState();
        }

        // handleCommand(8) runs however the loop ended, whether through exitRequested or a cleared
        // gameThread; only exitRequested goes on to notify the midlet.
        handleCommand(8);
        if (exitRequested) {
            midlet.exitRequested();
        }
    }

    /**
     * Moves pendingState into gameState2 once; a negative value means nothing is queued, and the
     * field is set back to -1 after use so the change is not applied again.
     */
    private static void applyPendingState() {
        if (pendingState >= 0) {
            gameState2 = pendingState;
            pendingState = -1;
        }
    }

    /**
     * Adds the frame time to gameTime and runTime and returns the delta for the next frame. If a
     * pause bit is set it blocks inside this call, redrawing every 200 ms in state 3, and then
     * returns 50 instead, so time spent paused never reaches the game logic as one large step.
     */
    private static int advanceTime(int elapsed) {
        // -1 asks for the time since frameStart to be measured here.
        if (elapsed == -1) {
            elapsed = (int) (System.currentTimeMillis() - frameStart);
        }
        // Both totals get the frame time before any pause starts, so the paused span itself is
        // never added to them.
        gameTime += elapsed;
        runTime += elapsed;
        int result;
    waitBlock:
        {
            // If gameState2 is already 3, the pause loop is not entered again.
            if (gameState2 == 3) {
                result = 0;
            } else {
                // Bit 4 starts a single pause and is cleared at once, while bits 1 and 8 keep the
                // pause going until the loop below clears them. handleBack(true) runs before the
                // state is switched to 3, and handleBack(false) only after it is restored.
                if ((pauseFlags & 1) != 0 || (pauseFlags & 4) != 0 || (pauseFlags & 8) != 0) {
                    pauseFlags &= ~4;
                    handleBack(true);
                    int savedState = gameState2;
                    gameState2 = 3;
                    // stay paused until the screen has been visible again for a moment
                    while (true) {
                        render();
                        sleepFrame(200);
                        // Bit 1 can clear only once bit 2 is set and hideTime is no later than
                        // lastFrameTime; bit 8 clears once bit 16 is set.
                        if ((pauseFlags & 2) != 0 && hideTime <= lastFrameTime) {
                            pauseFlags &= ~1;
                        }
                        if ((pauseFlags & 16) != 0) {
                            pauseFlags &= ~8;
                        }
                        if ((pauseFlags & 1) == 0 && (pauseFlags & 8) == 0) {
                            long nowMs = System.currentTimeMillis();
                            // Even with both bits clear, the pause lasts until hideTime and
                            // lastFrameTime are each more than 200 ms old. On leaving, input is
                            // reset, the saved state comes back and frameStart restarts, so the
                            // next measurement leaves out the pause.
                            if (hideTime + 200L < nowMs && lastFrameTime + 200L < nowMs) {
                                resetInput();
                                gameState2 = savedState;
                                handleBack(false);
                                frameStart = System.currentTimeMillis();
                                result = 1;
                                break waitBlock;
                            }
                        }
                    }
                }
                result = 0;
            }
        }
        // A pause replaces the delta with 50 ms, one nominal frame.
        if (result != 0) {
            elapsed = 50;
        }
        return elapsed;
    }

    /**
     * Sleeps for ms scaled by sleepScale and returns the real time slept, or the scaled request if
     * the clock did not move. Recalibration needs a request longer than one clock step and a
     * result longer than two, so tick-sized noise never sets the scale.
     */
    private static int sleepFrame(int ms) {
        long startMs = System.currentTimeMillis();
        // sleepScale corrects for devices whose sleep overshoots; 1024 means no correction
        int sleepMs = ms * sleepScale >> 10;
        try {
            Thread.sleep(sleepMs);
        } catch (Exception ex) {
        }
        int realMs;
        if ((realMs = (int) (System.currentTimeMillis() - startMs)) > 0) {
            // Example: with timerResolution 10 and scale 1024, a 20 ms request sleeps 20; a
            // measured 25 ms sets the scale to 20 * 1024 / 25 = 819, so the next 20 ms request
            // sleeps 20 * 819 >> 10 = 15.
            if (sleepMs > timerResolution && realMs > timerResolution << 1) {
                sleepScale = sleepMs * 1024 / realMs;
            }
        } else {
            realMs = sleepMs;
        }
        return realMs;
    }

    /**
     * Shows or hides overlayImage as bufferImage. Any mode other than -1 sets it and calls render
     * at once, inside the current frame and before the work that follows the call, while -1 only
     * clears it and draws nothing.
     */
    private static void setBuffer(int mode) {
        if (bufferLocked) {
            return;
        }
        if (mode == -1) {
            bufferImage = null;
            return;
        }
        bufferImage = overlayImage;
        render();
    }
}
