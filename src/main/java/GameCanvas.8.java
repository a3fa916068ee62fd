import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that also runs the game loop. Every field is static, so all instances share
 * one game. state selects the step: 0 allocates, 100 to 114 load and show the intro, 102 is the
 * main menu, 103 reloads title assets, 105 picks the player count, 106 and 107 load a round, 108
 * plays gameMode 0 to 4, and 3 holds while paused.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static long[] alertLevel;
    private static int[] itemIds;
    private static int[] elapsedTimes;
    private static int[] charIndices;
    private static int[] charOffsets;
    private static int[] charWidths;
    private static int[] flags;
    private static boolean[] cellDone;
    private static boolean[] reversed;
    private static boolean[] instant;
    private static int[] fromValues;
    private static int[] gridY;
    private static int[] colOffsets;
    private static int seed = 0;
    private static int[] cache = null;
    private static boolean[] visited;
    private static Image background;
    private static int gridColumns;
    private static int gridOffsetX;
    private static int gridOffsetY;
    private static int cellX;
    private static int cellSize;
    private static Image splashImage;
    private static int originX;
    private static int originY;
    private static Sprite currentArchive;
    private static Sprite[] sprites;
    private static int[][] choiceRows = {{35, 58, 87}, {38, 55, 89}};
    private static int bgScroll;
    private static int camY2;
    private static long clockMillis;
    private static int animFrame;
    private static boolean paused;
    private static boolean hasInput;
    private static int lives = 3;
    private static int firstItem = 0;
    private static boolean newSession;
    private static boolean canContinue;
    private static int ballX;
    private static int messageId;
    private static int[] labelBuffer;
    private static int counterV;
    private static int playTime;
    private static int gameMode;
    private static Image[] images;
    private static Sprite[] playerSprites;
    private static int[] enemyX;
    private static int charge;
    private static int[] boostTimers;
    private static int segment;
    private static int phaseTimer;
    private static int hitTimer;
    private static int drift;
    private static int remaining;
    private static int trackOffset;
    private static int lastResult;
    private static int raceState;
    private static Image backBuffer;
    private static Image frameImage;
    private static Image cloudImage;
    /**
     * Spacing between bonus positions in mode 0, used alternately.
     */
    private static int[] laneOffsets = {136, 224};
    private static int scrollOffset;
    private static int laneIndex;
    private static int keyWidth;
    private static boolean bonusVisible;
    private static int colCount;
    private static int colIndex;
    private static int colWidth;
    private static int[] levelLimits;
    private static int swingPos;
    private static int holdTimer;
    private static int flashTime;
    private static boolean flashing;
    private static boolean dropActive = false;
    private static int actionMode;
    private static int itemCount;
    private static boolean[] itemCollected;
    private static int[] itemOwners;
    private static int speedLevel;
    private static int[] itemSpeedX;
    private static int activePlayer;
    /**
     * Divisor for the mode 1 swing speed, indexed by speedLevel; every entry must be non-zero.
     */
    private static int[] speedTable = {1, 4, 5, 6, 7};
    private static int doorState;
    private static boolean doorOpen;
    private static int attemptCount;
    private static int animState;
    private static int angle;
    private static int coinIndex;
    private static int coinTotal;
    private static int[] streaks;
    private static int orbitState;
    private static int lapCount;
    private static int actionState;
    private static int[] levelSizes;
    /**
     * Per mode, five scores kept in descending order by the name-entry states.
     */
    private static int[][] bestScores;
    private static char[][][] bestNames;
    private static int playerCount;
    private static int savedPlayerCount;
    private static int currentPlayer;
    private static int[] scores;
    private static int[] triesLeft;
    private static char[][] playerNames;
    private static char[] alphabet;
    private static int cursorPos;
    /**
     * Per player, five indices into alphabet, each 0 to 37.
     */
    private static int[][] nameLetters;
    private static Image loadingImage;
    private static String appProperty;
    private static boolean pendingLink;
    private static boolean hasAppProperty;
    private static int lastMenuIndex;
    private static String[] propertyKeys;
    private static int messageStyle;
    private static boolean soundOn;
    private static boolean musicOn;
    private static int musicVolume;
    private static int sfxVolume;
    private static StringBuffer textBuffer;
    private static int[] lastPlayedIndex;
    private static AppHost midlet;
    private static Display display;
    /**
     * The loop runs only while the running thread equals this field, so replacing it stops the
     * loop.
     */
    private static volatile Thread gameThread;
    private static volatile int state;
    /**
     * -1 means no state change is queued.
     */
    private static int nextState;
    private static boolean quitRequested;
    /**
     * Pause bits 1, 4 and 8 request a pause; bits 2 and 0x10 release bits 1 and 8.
     */
    private static volatile int pauseFlags;
    private static volatile long hiddenAt;
    private static volatile long lastResumedAt;
    /**
     * Average clock step in ms, measured at start-up.
     */
    private static int timerResolution;
    private static long frameStartTime;
    /**
     * Sleep shortfall carried to the next frame in ms, capped at 1000.
     */
    private static int frameDebt;
    private static long elapsedSinceStart;
    private static long frameElapsed;
    public static int screenWidth;
    public static int screenHeight;
    private static Image overlayImage;
    private static boolean busy;
    private static volatile int direction;
    private static volatile int fireKey;
    private static volatile int actionCode;
    private static boolean vibrateOn;
    /**
     * Sleep correction factor in 1/1024 units.
     */
    private static int sleepScale;

    /**
     * Game thread body. It waits until the canvas is shown and sized, measures the clock step,
     * then runs one state per frame at a 50 ms target. It stops when gameThread is replaced or
     * quitRequested is set, and only a quit calls exitRequested.
     */
    public final void run() {
        int frameTime = 50;
        setFullScreenMode(true);
        // setCurrent is repeated every 20 ms until this canvas is really the one shown, because
        // all drawing assumes that.
        while (display.getCurrent() != this) {
            display.setCurrent(this);
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
            }
        }
        setFullScreenMode(true);
        // Polls the size every 100 ms until both sides are non-zero. The grid and layout math
        // below divides and shifts by these values.
        while (screenWidth == 0 || screenHeight == 0) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
        refreshView();
        forceGc();
        // measure the granularity of the system clock
        timerResolution = 0;
        // For each of eight rounds, it first waits for the clock to change so timing starts on a
        // tick edge, then times one whole tick. The sum is divided by 8 below. Example: ticks of
        // 15, 16, 15, 16... average to 15.
        for (int i = 0; i < 8; i++) {
            long t0 = System.currentTimeMillis();
            long t1;
            while ((t1 = System.currentTimeMillis()) == t0) {
                Thread.yield();
            }
            long t2;
            while ((t2 = (int) (System.currentTimeMillis() - t1)) == 0) {
                Thread.yield();
            }
            timerResolution += (int) t2;
        }
        timerResolution >>= 3;
        handleCommand(7);
        while (Thread.currentThread() == gameThread && !quitRequested) {
            frameStartTime = System.currentTimeMillis();
            switch (state) {
                case 0:
                    int dtTemp = 5;
                    // All of these arrays get the same length, five.
                    alertLevel = new long[dtTemp];
                    itemIds = new int[dtTemp];
                    elapsedTimes = new int[dtTemp];
                    charIndices = new int[dtTemp];
                    charOffsets = new int[dtTemp];
                    charWidths = new int[dtTemp];
                    flags = new int[dtTemp];
                    cellDone = new boolean[dtTemp];
                    reversed = new boolean[dtTemp];
                    instant = new boolean[dtTemp];
                    fromValues = new int[dtTemp];
                    gridY = new int[dtTemp];
                    colOffsets = new int[dtTemp];
                    state = 100;
                    setOverlayFrame(-1);
                    break;
                case 1:
                    break;
                default: {
                    int delta = frameTime;
                    int gameDelta = frameTime;
                    switch (state) {
                        case 100: {
                            background = loadImage("/l.png", -1, 0, 0);
                            int size = screenWidth;
                            if (screenHeight > screenWidth) {
                                size = screenHeight;
                            }
                            // Number of 32-pixel tiles needed to cover the longer side, rounded
                            // up. Example: 240 gives 7 + 1 = 8.
                            gridColumns = (size >> 5) + ((size % 32 > 0) ? 1 : 0);
                            // Half of the tile overhang on each axis, so the grid sits centred.
                            // Example: 8 tiles (256 pixels) on a 240-pixel width give an offset of
                            // 8.
                            gridOffsetX = ((gridColumns << 5) - screenWidth) % 32 >> 1;
                            gridOffsetY = ((gridColumns << 5) - screenHeight) % 32 >> 1;
                            // Example: a width of 240 gives (240 - 15) / 12 = 18.
                            cellSize = (screenWidth - (screenWidth >> 4)) / 12;
                            hasAppProperty = false;
                            try {
                                if ((appProperty = midlet.getAppProperty(propertyKeys[1])) != null) {
                                    appProperty = appProperty.trim();
                                }
                                // A missing property leaves appProperty null, so length() throws.
                                // The catch then keeps hasAppProperty false, and the link item is
                                // left out of the menu.
                                if (appProperty.length() > 0) {
                                    hasAppProperty = true;
                                }
                            } catch (Exception e) {
                            }
                            state = 101;
                            break;
                        }
                        case 101:
                            if (advanceLoad()) {
                                state = 111;
                            }
                            break;
                        case 102:
                            updateFade(delta);
                            if (!isFading()) {
                                boolean done = true;
                                // Here done means "keep waiting". The menu opens once counterV
                                // runs out (5250 ms after the intro) or any action code arrives.
                                if ((counterV -= delta) <= 0 || actionCode != 0) {
                                    done = false;
                                }
                                if (done) {
                                    updateSoundTimers(Math.min(Math.max(delta * 100 / 100, 0), 1000));
                                }
                                // lastChoice marks which item addItem shows as selected when the
                                // menu is rebuilt.
                                int lastChoice = -1;
                                // Each menu is rebuilt and run in a loop inside one frame. The
                                // game loop does not advance until a choice sets done.
                                while (!done) {
                                    counterV = 0;
                                    // The loading overlay covers the rebuild and is cleared before
                                    // runMenu. runMenu always gets the id of the last item added.
                                    setOverlayFrame(3);
                                    initMenu(0);
                                    addTextEntry(resolveText(22));
                                    if (canContinue) {
                                        addItem(24, resolveText(24), lastChoice == 24);
                                    }
                                    addItem(36, resolveText(36), lastChoice == 36);
                                    addItem(33, resolveText(33), lastChoice == 33);
                                    if (hasAppProperty) {
                                        addItem(6, resolveText(6), lastChoice == 6);
                                    }
                                    addItem(34, resolveText(34), lastChoice == 34);
                                    addItem(35, resolveText(35), lastChoice == 35);
                                    addItem(31, resolveText(31), lastChoice == 31);
                                    addItem(23, resolveText(23), lastChoice == 23);
                                    addItem(25, resolveText(25), false);
                                    setOverlayFrame(-1);
                                    int nextChoice;
                                    switch (runMenu(25)) {
                                        case 6:
                                            if (runStartMenu(resolveText(7), null) == 0) {
                                                // Clearing gameThread ends the outer loop after this
                                                // frame without quitting the application.
                                                gameThread = null;
                                                done = true;
                                                pendingLink = true;
                                                continue;
                                            }
                                            pendingLink = false;
                                            continue;
                                        case 23: {
                                            textBuffer.setLength(0);
                                            textBuffer.append(resolveText(0));
                                            // The about text has its caret markers stripped, and
                                            // placeholder 0 is then filled with the MIDlet-Version
                                            // property.
                                            char[] charArray = stripCaretMarkers(textBuffer.toString().toCharArray());
                                            textBuffer.setLength(0);
                                            textBuffer.append(charArray);
                                            fillPlaceholder(0, readAppProperty("MIDlet-Version"));
                                            messageStyle = 11;
                                            showMessageById(-2, -2, 0);
                                            messageStyle = -999;
                                            nextChoice = 23;
                                            break;
                                        }
                                        // Continue skips loading choices and enters play with
                                        // playTime already at its 6000 limit.
                                        case 24:
                                            newSession = false;
                                            state = 106;
                                            playTime = 6000;
                                            done = true;
                                            continue;
                                        case 25:
                                            if (runStartMenu(resolveText(5), null) == 0) {
                                                quitRequested = true;
                                                done = true;
                                                continue;
                                            }
                                            // A declined quit returns to the menu with Continue
                                            // selected, or New when nothing can be continued.
                                            nextChoice = canContinue ? 24 : 36;
                                            break;
                                        case 31:
                                            while (!done) {
                                                setOverlayFrame(2);
                                                initMenu(0);
                                                addTextEntry(resolveText(31));
                                                addItem(32, resolveText(32), lastChoice == 32);
                                                addItem(26, resolveText(26), lastChoice == 26);
                                                addItem(27, resolveText(27), lastChoice == 27);
                                                addItem(28, resolveText(28), lastChoice == 28);
                                                addItem(29, resolveText(29), lastChoice == 29);
                                                addItem(30, resolveText(30), lastChoice == 30);
                                                addItem(2, resolveText(2), false);
                                                setOverlayFrame(-1);
                                                int choice;
                                                switch (choice = runMenu(2)) {
                                                    case 2:
                                                        setOverlayFrame(2);
                                                        savePrefs();
                                                        setOverlayFrame(-1);
                                                        done = true;
                                                        continue;
                                                    case 26:
                                                    case 27:
                                                    case 28:
                                                    case 29:
                                                    case 30:
                                                        messageStyle = 11;
                                                        // Items 26 to 30 map to texts 9 to 13, the same
                                                        // texts shown on a mode's first play. Example: 28
                                                        // shows text 11.
                                                        showMessage(resolveText(choice + 9 - 26), -2, 0);
                                                        lastChoice = choice;
                                                        continue;
                                                    case 32:
                                                        messageStyle = 11;
                                                        showMessageById(14, -2, 0);
                                                        lastChoice = choice;
                                                        continue;
                                                    default:
                                                        continue;
                                                }
                                            }
                                            // Leaving a submenu resets done so the main menu
                                            // reappears with that submenu's entry selected.
                                            lastChoice = 31;
                                            done = false;
                                            continue;
                                        case 33:
                                            while (!done) {
                                                setOverlayFrame(3);
                                                initMenu(0);
                                                addTextEntry(resolveText(33));
                                                addItem(26, resolveText(26), lastChoice == 26);
                                                addItem(27, resolveText(27), lastChoice == 27);
                                                addItem(28, resolveText(28), lastChoice == 28);
                                                addItem(29, resolveText(29), lastChoice == 29);
                                                addItem(30, resolveText(30), lastChoice == 30);
                                                addItem(2, resolveText(2), false);
                                                setOverlayFrame(-1);
                                                int choice;
                                                switch (choice = runMenu(2)) {
                                                    case 2:
                                                        setOverlayFrame(2);
                                                        savePrefs();
                                                        setOverlayFrame(-1);
                                                        lastChoice = 33;
                                                        done = true;
                                                        continue;
                                                    case 26:
                                                    case 27:
                                                    case 28:
                                                    case 29:
                                                    case 30:
                                                        // Starting over asks for confirmation (text 38) only
                                                        // while a continuable game exists.
                                                        if (!canContinue || runStartMenu(resolveText(38), null) == 0) {
                                                            newSession = true;
                                                            gameMode = choice - 26;
                                                            // The mode intro is shown once per mode; visited is
                                                            // saved right away so it survives a restart.
                                                            if (!visited[gameMode]) {
                                                                messageStyle = 11;
                                                                switch (gameMode) {
                                                                    case 0:
                                                                        showMessage(resolveText(9), -2, 0);
                                                                        break;
                                                                    case 1:
                                                                        showMessage(resolveText(10), -2, 0);
                                                                        break;
                                                                    case 2:
                                                                        showMessage(resolveText(11), -2, 0);
                                                                        break;
                                                                    case 3:
                                                                        showMessage(resolveText(12), -2, 0);
                                                                        break;
                                                                    case 4:
                                                                        showMessage(resolveText(13), -2, 0);
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                visited[gameMode] = true;
                                                                savePrefs();
                                                            }
                                                            // The multiplayer path allows only 2 or 3 players,
                                                            // so a saved count outside that, such as 1, falls
                                                            // back to 2.
                                                            if ((playerCount = savedPlayerCount) != 2 && playerCount != 3) {
                                                                playerCount = 2;
                                                            }
                                                            state = 105;
                                                            resetInput();
                                                            playTime = 0;
                                                            done = true;
                                                        }
                                                        lastChoice = choice;
                                                        continue;
                                                    default:
                                                        continue;
                                                }
                                            }
                                            // The main menu is reopened only if no mode was
                                            // started from the submenu.
                                            if (state == 102) {
                                                done = false;
                                            }
                                            continue;
                                        case 34: {
                                            messageStyle = 11;
                                            // Five tables, one per mode, five entries each.
                                            // Entries are joined with "\\" and tables with "~".
                                            StringBuffer msg = new StringBuffer();
                                            msg.append(resolveText(26));
                                            for (int i = 0; i < 5; i++) {
                                                msg.append("\\");
                                                msg.append(i + 1);
                                                msg.append(". ");
                                                msg.append(bestNames[0][i]);
                                                msg.append(" ... ");
                                                msg.append(bestScores[0][i]);
                                            }
                                            if (msg.length() > 0) {
                                                msg.append("~");
                                            }
                                            msg.append(resolveText(27));
                                            for (int i = 0; i < 5; i++) {
                                                msg.append("\\");
                                                msg.append(i + 1);
                                                msg.append(". ");
                                                msg.append(bestNames[1][i]);
                                                msg.append(" ... ");
                                                msg.append(bestScores[1][i]);
                                            }
                                            if (msg.length() > 0) {
                                                msg.append("~");
                                            }
                                            msg.append(resolveText(28));
                                            for (int i = 0; i < 5; i++) {
                                                msg.append("\\");
                                                msg.append(i + 1);
                                                msg.append(". ");
                                                msg.append(bestNames[2][i]);
                                                msg.append(" ... ");
                                                msg.append(bestScores[2][i]);
                                            }
                                            if (msg.length() > 0) {
                                                msg.append("~");
                                            }
                                            msg.append(resolveText(29));
                                            for (int i = 0; i < 5; i++) {
                                                msg.append("\\");
                                                msg.append(i + 1);
                                                msg.append(". ");
                                                msg.append(bestNames[3][i]);
                                                msg.append(" ... ");
                                                msg.append(bestScores[3][i]);
                                            }
                                            if (msg.length() > 0) {
                                                msg.append("~");
                                            }
                                            msg.append(resolveText(30));
                                            for (int i = 0; i < 5; i++) {
                                                msg.append("\\");
                                                msg.append(i + 1);
                                                msg.append(". ");
                                                msg.append(bestNames[4][i]);
                                                msg.append(" ... ");
                                                msg.append(bestScores[4][i]);
                                            }
                                            showMessage(msg.toString().toCharArray(), -2, 0);
                                            lastChoice = 34;
                                            continue;
                                        }
                                        case 35:
                                            while (!done) {
                                                setOverlayFrame(3);
                                                initMenu(0);
                                                addTextEntry(resolveText(35));
                                                addToggleItem(53, resolveText(53), soundOn, 1, false);
                                                addToggleItem(52, resolveText(52), soundOn, 2, false);
                                                addSliderItem(56, resolveText(56), 0, 100, sfxVolume, 66, false, false);
                                                addSliderItem(55, resolveText(55), 0, 100, sfxVolume, 77, false, false);
                                                addToggleItem(54, resolveText(54), vibrateOn, 0, false);
                                                addItem(48, resolveText(48), lastChoice == 48);
                                                addItem(2, resolveText(2), false);
                                                setOverlayFrame(-1);
                                                switch (runMenu(2)) {
                                                    case 2:
                                                        setOverlayFrame(2);
                                                        savePrefs();
                                                        setOverlayFrame(-1);
                                                        lastChoice = 35;
                                                        done = true;
                                                        continue;
                                                    case 48:
                                                        if (runStartMenu(resolveText(50), null) == 0) {
                                                            setOverlayFrame(2);
                                                            try {
                                                                // The save record is overwritten with an empty
                                                                // record, then loadGame runs so the in-memory
                                                                // progress follows it. Failures of either step are
                                                                // ignored.
                                                                DataOutputStream dos = openRecordOutput("gameHY2", false);
                                                                dos.write(new byte[0]);
                                                                flushRecord();
                                                            } catch (Exception e) {
                                                            }
                                                            loadGame();
                                                            setOverlayFrame(-1);
                                                            showMessage(resolveText(49), -2, 0);
                                                        }
                                                        lastChoice = 48;
                                                        continue;
                                                    default:
                                                        continue;
                                                }
                                            }
                                            done = false;
                                            continue;
                                        case 36:
                                            while (!done) {
                                                setOverlayFrame(3);
                                                initMenu(0);
                                                addTextEntry(resolveText(36));
                                                addItem(26, resolveText(26), lastChoice == 26);
                                                addItem(27, resolveText(27), lastChoice == 27);
                                                addItem(28, resolveText(28), lastChoice == 28);
                                                addItem(29, resolveText(29), lastChoice == 29);
                                                addItem(30, resolveText(30), lastChoice == 30);
                                                addItem(2, resolveText(2), false);
                                                setOverlayFrame(-1);
                                                int choice;
                                                switch (choice = runMenu(2)) {
                                                    case 2:
                                                        setOverlayFrame(2);
                                                        savePrefs();
                                                        setOverlayFrame(-1);
                                                        lastChoice = 36;
                                                        done = true;
                                                        continue;
                                                    case 26:
                                                    case 27:
                                                    case 28:
                                                    case 29:
                                                    case 30:
                                                        if (!canContinue || runStartMenu(resolveText(38), null) == 0) {
                                                            newSession = true;
                                                            gameMode = choice - 26;
                                                            // Single play fixes playerCount at 1 and goes
                                                            // straight to loading (106), past the player-count
                                                            // screen.
                                                            playerCount = 1;
                                                            if (!visited[gameMode]) {
                                                                switch (gameMode) {
                                                                    case 0:
                                                                        messageStyle = 11;
                                                                        showMessage(resolveText(9), -2, 0);
                                                                        break;
                                                                    case 1:
                                                                        messageStyle = 11;
                                                                        showMessage(resolveText(10), -2, 0);
                                                                        break;
                                                                    case 2:
                                                                        messageStyle = 11;
                                                                        showMessage(resolveText(11), -2, 0);
                                                                        break;
                                                                    case 3:
                                                                        messageStyle = 11;
                                                                        showMessage(resolveText(12), -2, 0);
                                                                        break;
                                                                    case 4:
                                                                        messageStyle = 11;
                                                                        showMessage(resolveText(13), -2, 0);
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                visited[gameMode] = true;
                                                                savePrefs();
                                                            }
                                                            state = 106;
                                                            playTime = 0;
                                                            done = true;
                                                        }
                                                        lastChoice = choice;
                                                        continue;
                                                    default:
                                                        continue;
                                                }
                                            }
                                            if (state == 102) {
                                                done = false;
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                    // Reached only by a break from cases 23 and 25; every other
                                    // case continues the loop.
                                    lastChoice = nextChoice;
                                }
                            }
                            break;
                        case 103:
                            setOverlayFrame(0);
                            releaseResources();
                            splashImage = loadImage("/s.png", -1, 0, 0);
                            openArchive("/g.bin");
                            currentArchive = new Sprite(1, 2, loadImage("/g.bin", 2, 0, 0));
                            closeArchive();
                            // The title origin is computed only once, while originY is still 0.
                            // Example: height 320 with spacing 16 gives 320 - (304 >> 4) = 301.
                            if (originY == 0) {
                                originX = screenWidth - currentArchive.width >> 1;
                                originY = screenHeight - (screenHeight - getCharSpacing(0) >> 4);
                            }
                            lastMenuIndex = -1;
                            playSfx(-3);
                            setOverlayFrame(-1);
                            state = 102;
                            break;
                        case 105:
                            animFrame = (int) ((clockMillis += delta) >> 6);
                            // Action code 11 backs out to the title and drops any continuable
                            // game.
                            if (actionCode == 11) {
                                state = 103;
                                actionCode = 0;
                                canContinue = false;
                            }
                            // Confirming stores the count as the default for the next multiplayer
                            // start.
                            if (actionCode == 10 || actionCode == 9) {
                                state = 106;
                                setOverlayFrame(2);
                                savedPlayerCount = playerCount;
                                savePrefs();
                                setOverlayFrame(-1);
                                actionCode = 0;
                            }
                            // Action codes 3 and 1 step the count down and up within 2 to 3.
                            if (actionCode == 3 && playerCount > 2) {
                                playerCount--;
                                actionCode = 0;
                            }
                            if (actionCode == 1 && playerCount < 3) {
                                playerCount++;
                                actionCode = 0;
                            }
                            break;
                        case 106: {
                            // Title images are released and collected before the round loads, so
                            // both sets never stay referenced at once.
                            splashImage = null;
                            currentArchive = null;
                            System.gc();
                            cellX = 0;
                            lastPlayedIndex[0] = -1;
                            int textId = 18 + nextRandomBelow(4);
                            setOverlayFrame(4);
                            messageId = textId;
                            // The loading hint is wrapped to the screen less a margin of 10 across
                            // and 25 down.
                            labelBuffer = wrapText(resolveText(textId), '\0', screenWidth - 10, screenHeight - 25, 0, 2, true);
                            setOverlayFrame(-1);
                            state = 107;
                            break;
                        }
                        case 107:
                            if (advanceUpdate()) {
                                state = 108;
                            }
                            // Input is cleared every loading frame so keys pressed during the load
                            // do not carry into play.
                            resetInput();
                            break;
                        case 108:
                            animFrame = (int) ((clockMillis += delta) / 44L);
                            // Action code 11 saves the game and marks it as continuable before
                            // returning to the title state.
                            if (actionCode == 11) {
                                setOverlayFrame(2);
                                saveGame();
                                setOverlayFrame(-1);
                                canContinue = true;
                                paused = true;
                                newSession = false;
                                state = 103;
                                actionCode = 0;
                            }
                            if (fireKey == 42) {
                                resetInput();
                                showMainMenu();
                            }
                            // Every mode 0 to 4 clears hasInput, which lets the check at the end
                            // of the frame drop paused. Only an unknown gameMode leaves paused
                            // set.
                            hasInput = true;
                            modeDone: {
                                modeSwitch: switch (gameMode) {
                                    case 0: {
                                        // delta is scaled at 100 percent and clamped to 0 to 1000
                                        // ms, so a long stall cannot move the simulation by more
                                        // than one second.
                                        int step = Math.min(Math.max(gameDelta * 100 / 100, 0), 1000);
                                        hasInput = false;
                                        switch (raceState) {
                                            case 0:
                                                if (actionCode != 9 && actionCode != 10) {
                                                    break;
                                                }
                                                charge = 0;
                                                raceState = 1;
                                                lastResult = -1;
                                                actionCode = 0;
                                                break;
                                            case 1:
                                                if (!clearPendingState()) {
                                                    // The camera is advanced in 16 substeps of four
                                                    // times the step each, not in one large jump.
                                                    for (int n = 0; n < 16; n++) {
                                                        updateCamera(step << 2);
                                                    }
                                                    // enemyX[0] is 16.16 fixed point. Its whole part is
                                                    // the distance, and each collected bonus adds 2.
                                                    // Example: 0x000A8000 with colCount 3 scores 10 + 6
                                                    // = 16. setScore is called only when the value
                                                    // changed.
                                                    int newScore = (enemyX[0] >> 16) + (colCount << 1);
                                                    if (scores[currentPlayer] != newScore) {
                                                        setScore(newScore);
                                                    }
                                                    // Once the track has scrolled a whole key width past
                                                    // the left, the next bonus position is placed one
                                                    // lane offset (136 or 224, times 16) further on.
                                                    // Lanes alternate 0, 1, 0, and the bonus becomes
                                                    // visible again.
                                                    if (scrollOffset + trackOffset < -keyWidth) {
                                                        scrollOffset += laneOffsets[laneIndex] << 4;
                                                        laneIndex++;
                                                        bonusVisible = true;
                                                        if (laneIndex == 2) {
                                                            laneIndex = 0;
                                                        }
                                                    }
                                                    int relX;
                                                    int lane = findHitLane(relX = enemyX[0] - (playerSprites[currentPlayer].width << 7),
                                                            playerSprites[currentPlayer].width);
                                                    // The run ends only after charge reaches 168, and
                                                    // only with a lane-specific timing. In lane 0 the
                                                    // whole part of the first boost timer must be under
                                                    // 10 or over 170. In lane 1, hitTimer must be zero
                                                    // or at least 220, or a boost must be running. The
                                                    // lane is kept in lastResult.
                                                    if (charge >= 168 && (lane == 0
                                                            && (boostTimers[0] >> 8 < 10 || boostTimers[0] >> 8 > 170) || lane
                                                            == 1 && (hitTimer == 0 || hitTimer >> 8 >= 220 || boostTimers[0] > 0))) {
                                                        raceState = 2;
                                                        lastResult = lane;
                                                        vibrate(180);
                                                        playSfx(3);
                                                    }
                                                    // A bonus counts once, while the boost timer's whole
                                                    // part is 60 to 120 and the bonus overlaps the
                                                    // middle quarter to half of the player sprite.
                                                    if (bonusVisible && boostTimers[0] >> 8 >= 60 && boostTimers[0] >> 8 <= 120
                                                            && scrollOffset + keyWidth > (relX >> 8) + (playerSprites[currentPlayer].width >> 2)
                                                            && scrollOffset < (relX >> 8) + (playerSprites[currentPlayer].width >> 1)) {
                                                        bonusVisible = false;
                                                        colCount++;
                                                        setScore((enemyX[0] >> 16) + (colCount << 1));
                                                    }
                                                }
                                                break;
                                            case 2: {
                                                for (int n = 0; n < 16; n++) {
                                                    updateCamera(step << 2);
                                                }
                                                int newScore = (enemyX[0] >> 16) + (colCount << 1);
                                                if (scores[currentPlayer] != newScore) {
                                                    setScore(newScore);
                                                }
                                                // The run settles only when the charge and all three
                                                // boost timers have run out. Only then is a try
                                                // taken.
                                                if (charge == 0 && boostTimers[0] == 0 && boostTimers[1] == 0 && boostTimers[2] == 0) {
                                                    raceState = 3;
                                                    resetInput();
                                                    playSfx(4 + nextRandomBelow(2));
                                                    triesLeft[currentPlayer]--;
                                                }
                                                break;
                                            }
                                            case 3:
                                                for (int n = 0; n < 16; n++) {
                                                    updateCamera(step << 2);
                                                }
                                                if (actionCode != 9 && actionCode != 10) {
                                                    break;
                                                }
                                                charge = 0;
                                                // A negative triesLeft means this player's turn is
                                                // over. The player then goes to name entry, ends the
                                                // game as the last player, or hands over to the next
                                                // player.
                                                if (triesLeft[currentPlayer] < 0) {
                                                    if (scores[currentPlayer] > bestScores[gameMode][4]) {
                                                        raceState = 8;
                                                        actionCode = 0;
                                                        break;
                                                    }
                                                    if (currentPlayer == playerCount - 1) {
                                                        if (playerCount > 1) {
                                                            messageStyle = 11;
                                                            showMessage(winnerText(), -2, 0);
                                                        }
                                                        saveGame();
                                                        canContinue = false;
                                                        newSession = true;
                                                        state = 103;
                                                        actionCode = 0;
                                                        break;
                                                    }
                                                    loadLevel(currentPlayer + 1);
                                                    lastResult = -1;
                                                    raceState = 0;
                                                    actionCode = 0;
                                                    break;
                                                }
                                                raceState = 1;
                                                lastResult = -1;
                                                actionCode = 0;
                                                break;
                                            // Name entry after a qualifying score. Action code 9
                                            // or 10 commits the name; the direction codes edit it.
                                            // The same block is repeated in every mode.
                                            case 8:
                                                if (actionCode == 9 || actionCode == 10) {
                                                    // rank ends as the lowest slot whose score is not
                                                    // above the player's. This keeps the table in
                                                    // descending order and puts an equal score above the
                                                    // older entry. Example: table 50, 40, 30, 20, 10 and
                                                    // score 35 give rank 2. This state is entered only
                                                    // when the score beats slot 4, so a rank is always
                                                    // found.
                                                    int rank = 0;
                                                    for (int slot = 4; slot >= 0; slot--) {
                                                        if (scores[currentPlayer] >= bestScores[gameMode][slot]) {
                                                            rank = slot;
                                                        }
                                                    }
                                                    // Entries from rank to 3 move down one slot; the old
                                                    // fifth entry is dropped. Names are copied char by
                                                    // char, so each row keeps its own array.
                                                    for (int slot = 4; slot > rank; slot--) {
                                                        bestScores[gameMode][slot] = bestScores[gameMode][slot - 1];
                                                        for (int ch = 0; ch < 5; ch++) {
                                                            bestNames[gameMode][slot][ch] = bestNames[gameMode][slot - 1][ch];
                                                        }
                                                    }
                                                    for (int ch = 0; ch < 5; ch++) {
                                                        // Each stored letter is an index into alphabet. Five
                                                        // letters per name.
                                                        bestNames[gameMode][rank][ch] = alphabet[nameLetters[currentPlayer][ch]];
                                                    }
                                                    // playerNames gets its own copy, so later shifts of
                                                    // the table do not change it.
                                                    playerNames[currentPlayer] = new char[bestNames[gameMode][rank].length];
                                                    System.arraycopy(bestNames[gameMode][rank], 0, playerNames[currentPlayer], 0,
                                                            bestNames[gameMode][rank].length);
                                                    bestScores[gameMode][rank] = scores[currentPlayer];
                                                    if (currentPlayer == playerCount - 1) {
                                                        if (playerCount > 1) {
                                                            raceState = 3;
                                                            messageStyle = 11;
                                                            showMessage(winnerText(), -2, 0);
                                                        }
                                                        saveGame();
                                                        canContinue = false;
                                                        newSession = true;
                                                        state = 103;
                                                    } else {
                                                        cursorPos = 0;
                                                        setOverlayFrame(2);
                                                        saveGame();
                                                        setOverlayFrame(-1);
                                                        loadLevel(currentPlayer + 1);
                                                        lastResult = -1;
                                                        raceState = 0;
                                                    }
                                                    actionCode = 0;
                                                }
                                                // Cursor moves over the five letters, 0 to 4.
                                                if (direction == 4 && cursorPos > 0) {
                                                    cursorPos--;
                                                    direction = 0;
                                                }
                                                if (direction == 2 && cursorPos < 4) {
                                                    cursorPos++;
                                                    direction = 0;
                                                }
                                                // Letter indices cycle through 0 to 37 with
                                                // wraparound, so alphabet must hold at least 38
                                                // characters.
                                                if (direction == 1) {
                                                    nameLetters[currentPlayer][cursorPos]++;
                                                    if (nameLetters[currentPlayer][cursorPos] >= 38) {
                                                        nameLetters[currentPlayer][cursorPos] = 0;
                                                    }
                                                    direction = 0;
                                                }
                                                if (direction == 3) {
                                                    nameLetters[currentPlayer][cursorPos]--;
                                                    if (nameLetters[currentPlayer][cursorPos] < 0) {
                                                        nameLetters[currentPlayer][cursorPos] = 37;
                                                    }
                                                    direction = 0;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // A new phase starts only from rest, once the leader
                                        // passes 15 units in segment 1 or 30 units in segment 2.
                                        // It grants a push budget of 4096 raw and lowers drift by
                                        // 512.
                                        if (phaseTimer == 0) {
                                            int distance = enemyX[0] >> 16;
                                            if (segment == 1 && distance > 15 || segment == 2 && distance > 30) {
                                                phaseTimer = 1;
                                                remaining = 4096;
                                                drift -= 512;
                                            }
                                        }
                                        // The push per frame is charge * step / 256, capped at the
                                        // budget left, and it moves the first `segment` entries of
                                        // enemyX. Example: charge 168 and step 50 give 32 raw per
                                        // frame, so the 4096 budget lasts 128 frames.
                                        if (phaseTimer > 0 && remaining > 0) {
                                            int push = charge * step >> 8;
                                            if (remaining < push) {
                                                push = remaining;
                                            }
                                            remaining -= push;
                                            for (int n = 0; n < segment; n++) {
                                                enemyX[n] += push;
                                            }
                                        }
                                        if (phaseTimer > 0 && phaseTimer < 90) {
                                            if ((phaseTimer += step << 4) >> 8 >= 90) {
                                                phaseTimer = 91;
                                                drift -= 1024;
                                            }
                                        } else if (phaseTimer > 90 && (phaseTimer += step << 4) >> 8 >= 180) {
                                            phaseTimer = 0;
                                            segment++;
                                            drift -= 1024;
                                        }
                                        delta = gameDelta;
                                        break modeDone;
                                    }
                                    case 1: {
                                        int step = Math.min(Math.max(gameDelta * 100 / 100, 0), 1000);
                                        hasInput = false;
                                        switch (actionMode) {
                                            case 0:
                                                // Action codes 2 and 4 cycle the chosen index
                                                // through 0 to itemCount - 1 with wraparound.
                                                if (actionCode == 2) {
                                                    if (++activePlayer == itemCount) {
                                                        activePlayer = 0;
                                                    }
                                                    actionCode = 0;
                                                }
                                                if (actionCode == 4) {
                                                    if (--activePlayer == -1) {
                                                        activePlayer = itemCount - 1;
                                                    }
                                                    actionCode = 0;
                                                }
                                                // The drop stays active only if the chosen player
                                                // owns no collected item. dropActive decides below
                                                // whether the attempt costs a try or scores.
                                                if (actionCode == 9) {
                                                    dropActive = true;
                                                    for (int n = 0; dropActive && n < itemCount; n++) {
                                                        if (itemOwners[n] == activePlayer && itemCollected[n]) {
                                                            dropActive = false;
                                                        }
                                                    }
                                                    actionMode = 6;
                                                    if (dropActive) {
                                                        itemSpeedX[0] = 3;
                                                    }
                                                    actionCode = 0;
                                                }
                                                break;
                                            case 1:
                                            case 4:
                                                if (actionCode != 9 && actionCode != 10) {
                                                    break;
                                                }
                                                // Each attempt shortens the swing range by 5 from
                                                // 180 and draws a fresh swing count of 8 plus
                                                // nextRandomBelow(6). Example: attemptCount 4 gives
                                                // colIndex 160.
                                                colIndex = 180 - attemptCount * 5;
                                                colWidth = 8 + nextRandomBelow(6);
                                                actionMode = 5;
                                                dropActive = false;
                                                actionCode = 0;
                                                break;
                                            case 2:
                                                if (actionCode != 9 && actionCode != 10) {
                                                    break;
                                                }
                                                if (scores[currentPlayer] > bestScores[gameMode][4]) {
                                                    actionMode = 8;
                                                } else {
                                                    int next;
                                                    if ((next = findNextPlayer()) == -1) {
                                                        if (playerCount > 1) {
                                                            messageStyle = 11;
                                                            showMessage(winnerText(), -2, 0);
                                                        }
                                                        saveGame();
                                                        canContinue = false;
                                                        newSession = true;
                                                        state = 103;
                                                    } else {
                                                        enterLevel(next);
                                                    }
                                                }
                                                actionCode = 0;
                                                break;
                                            case 3: {
                                                if (actionCode != 9 && actionCode != 10) {
                                                    break;
                                                }
                                                int next;
                                                if ((next = findNextPlayer()) == -1) {
                                                    if (playerCount > 1) {
                                                        messageStyle = 11;
                                                        showMessage(winnerText(), -2, 0);
                                                    }
                                                    saveGame();
                                                    canContinue = false;
                                                    newSession = true;
                                                    state = 103;
                                                } else {
                                                    enterLevel(next);
                                                }
                                                actionCode = 0;
                                                break;
                                            }
                                            case 5:
                                                // Mode 5 waits for the door to be fully open and
                                                // then for flashTime to count down to 0 before the
                                                // swing (mode 7) starts.
                                                if (doorState >= levelLimits[currentPlayer] << 8 && (flashTime -= step << 4) >> 8 <= 0) {
                                                    holdTimer = 0;
                                                    flashTime = 0;
                                                    doorOpen = false;
                                                    actionMode = 7;
                                                }
                                                break;
                                            case 6:
                                                // holdTimer rises only while the door is shut and
                                                // the drop is active, up to 24 whole units. At 24
                                                // the door opens. Example: step 50 adds 800 raw, so
                                                // 6144 is reached in 8 frames.
                                                if (!doorOpen && dropActive && holdTimer >> 8 < 24) {
                                                    holdTimer += step << 4;
                                                }
                                                if (doorOpen && holdTimer >> 8 > 0 && (holdTimer -= step << 4) >> 8 <= 0) {
                                                    holdTimer = 0;
                                                }
                                                if (!doorOpen && holdTimer >> 8 >= 24) {
                                                    doorOpen = true;
                                                }
                                                // flashTime runs only once the door is open, or
                                                // right away when there is no drop. Its reaching 24
                                                // settles the attempt.
                                                if (flashTime >> 8 < 24 && (doorOpen || !dropActive)) {
                                                    flashTime += step << 4;
                                                }
                                                if (flashTime >> 8 >= 24) {
                                                    if (dropActive) {
                                                        vibrate(180);
                                                        playSfx(4 + nextRandomBelow(2));
                                                    } else {
                                                        playSfx(1 + nextRandomBelow(2));
                                                    }
                                                    attemptCount++;
                                                    // An active drop costs a try. Otherwise the score
                                                    // grows by twice the item count.
                                                    if (dropActive) {
                                                        triesLeft[currentPlayer]--;
                                                    } else {
                                                        setScore(scores[currentPlayer] + 2 * itemCount);
                                                    }
                                                    if (triesLeft[currentPlayer] < 0) {
                                                        actionMode = 2;
                                                        break;
                                                    }
                                                    // The round ends after max(5, itemCount + 1)
                                                    // attempts, but only while itemCount is 5 or less.
                                                    // Example: 3 items end after 5 attempts, 5 items
                                                    // after 6.
                                                    if (attemptCount >= Math.max(5, 1 + itemCount) && itemCount <= 5) {
                                                        actionMode = 3;
                                                        break;
                                                    }
                                                    actionMode = 1;
                                                }
                                                break;
                                            case 7:
                                                if (!clearPendingState()) {
                                                    // flashing holds while swings remain in colWidth.
                                                    // With none left and the swing at rest, control
                                                    // returns to selection (mode 0).
                                                    if (!(flashing = colWidth > 0) && swingPos == 0) {
                                                        actionCode = 0;
                                                        actionMode = 0;
                                                    }
                                                    if (flashing || swingPos != 0) {
                                                        // swing speed eases out towards both ends
                                                        int speed;
                                                        if ((speed = swingPos) > colIndex >> 1) {
                                                            speed = colIndex - swingPos;
                                                        }
                                                        if (speed < colIndex >> 3) {
                                                            speed = colIndex >> 3;
                                                        }
                                                        // Example: colIndex 160, swingPos 40, step 50 and
                                                        // speedTable[speedLevel] 1 give speed 40 and a move
                                                        // of (50 * 40 / 80) << 2 = 100. colIndex must stay
                                                        // at least 2, or the division by colIndex >> 1
                                                        // fails.
                                                        swingPos += (step * speed / (colIndex >> 1) << 2) / speedTable[speedLevel];
                                                    }
                                                    // Reaching colIndex uses up one swing and restarts
                                                    // from 0. resetRound then runs for the new swing.
                                                    if (flashing && swingPos >= colIndex) {
                                                        colWidth--;
                                                        swingPos = 0;
                                                    }
                                                    if (flashing && swingPos == 0) {
                                                        resetRound();
                                                    }
                                                }
                                                break;
                                            case 8:
                                                if (actionCode == 9 || actionCode == 10) {
                                                    int rank = 0;
                                                    for (int slot = 4; slot >= 0; slot--) {
                                                        if (scores[currentPlayer] >= bestScores[gameMode][slot]) {
                                                            rank = slot;
                                                        }
                                                    }
                                                    for (int slot = 4; slot > rank; slot--) {
                                                        bestScores[gameMode][slot] = bestScores[gameMode][slot - 1];
                                                        for (int ch = 0; ch < 5; ch++) {
                                                            bestNames[gameMode][slot][ch] = bestNames[gameMode][slot - 1][ch];
                                                        }
                                                    }
                                                    for (int ch = 0; ch < 5; ch++) {
                                                        bestNames[gameMode][rank][ch] = alphabet[nameLetters[currentPlayer][ch]];
                                                    }
                                                    playerNames[currentPlayer] = new char[bestNames[gameMode][rank].length];
                                                    System.arraycopy(bestNames[gameMode][rank], 0, playerNames[currentPlayer], 0,
                                                            bestNames[gameMode][rank].length);
                                                    bestScores[gameMode][rank] = scores[currentPlayer];
                                                    int next;
                                                    if ((next = findNextPlayer()) == -1) {
                                                        if (playerCount > 1) {
                                                            actionMode = 2;
                                                            messageStyle = 11;
                                                            showMessage(winnerText(), -2, 0);
                                                        }
                                                        saveGame();
                                                        canContinue = false;
                                                        newSession = true;
                                                        state = 103;
                                                    } else {
                                                        cursorPos = 0;
                                                        setOverlayFrame(2);
                                                        saveGame();
                                                        setOverlayFrame(-1);
                                                        enterLevel(next);
                                                    }
                                                    actionCode = 0;
                                                }
                                                if (direction == 4 && cursorPos > 0) {
                                                    cursorPos--;
                                                    direction = 0;
                                                }
                                                if (direction == 2 && cursorPos < 4) {
                                                    cursorPos++;
                                                    direction = 0;
                                                }
                                                if (direction == 1) {
                                                    nameLetters[currentPlayer][cursorPos]++;
                                                    if (nameLetters[currentPlayer][cursorPos] >= 38) {
                                                        nameLetters[currentPlayer][cursorPos] = 0;
                                                    }
                                                    direction = 0;
                                                }
                                                if (direction == 3) {
                                                    nameLetters[currentPlayer][cursorPos]--;
                                                    if (nameLetters[currentPlayer][cursorPos] < 0) {
                                                        nameLetters[currentPlayer][cursorPos] = 37;
                                                    }
                                                    direction = 0;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // In modes 0, 5, 6 and 7 the door opens toward levelLimits
                                        // << 8 and is clamped there. In every other mode it closes
                                        // toward 0. Example: step 50 moves 1600 raw per frame, so
                                        // a limit of 10 (2560 raw) is reached in two frames.
                                        if (actionMode != 7 && actionMode != 5 && actionMode != 0 && actionMode != 6) {
                                            if (doorState > 0) {
                                                doorState -= step << 5;
                                            }
                                            if (doorState < 0) {
                                                doorState = 0;
                                            }
                                        } else if (doorState < levelLimits[currentPlayer] << 8
                                                && (doorState += step << 5) > levelLimits[currentPlayer] << 8) {
                                            doorState = levelLimits[currentPlayer] << 8;
                                        }
                                        updateLaneTimers(step);
                                        break;
                                    }
                                    case 2: {
                                        int step = Math.min(Math.max(gameDelta * 100 / 100, 0), 1000);
                                        hasInput = false;
                                        // In mode 2, breaking out of this block skips the tilt and
                                        // race physics for the frame. Only a plain break (state 1
                                        // with nothing pending, or states 2 and 4) falls through
                                        // to the substeps below.
                                        spinUpdate: {
                                            switch (animState) {
                                                case 0:
                                                    if (actionCode != 9 && actionCode != 10) {
                                                        break spinUpdate;
                                                    }
                                                    animState = 1;
                                                    actionCode = 0;
                                                    break spinUpdate;
                                                case 1:
                                                    // While clearPendingState() returns true, state 1
                                                    // does no physics this frame.
                                                    if (!clearPendingState()) {
                                                        break;
                                                    }
                                                    break spinUpdate;
                                                case 2:
                                                case 4:
                                                    break;
                                                case 3: {
                                                    if (actionCode != 9 && actionCode != 10) {
                                                        break spinUpdate;
                                                    }
                                                    if (triesLeft[currentPlayer] < 0) {
                                                        int next;
                                                        if ((next = findNextPlayer()) == -1) {
                                                            if (playerCount > 1) {
                                                                messageStyle = 11;
                                                                showMessage(winnerText(), -2, 0);
                                                            }
                                                            saveGame();
                                                            canContinue = false;
                                                            newSession = true;
                                                            state = 103;
                                                        } else {
                                                            advanceRoad(next);
                                                        }
                                                        animState = 0;
                                                        actionCode = 0;
                                                        break spinUpdate;
                                                    }
                                                    // findNextPlayer returning the same player means no
                                                    // one else is left to play. The same player then
                                                    // gets a rebuilt track instead of a turn change.
                                                    int next = findNextPlayer();
                                                    if (currentPlayer != next) {
                                                        advanceRoad(next);
                                                    } else {
                                                        buildTrack(currentPlayer);
                                                    }
                                                    animState = 0;
                                                    actionCode = 0;
                                                    break spinUpdate;
                                                }
                                                case 5: {
                                                    if (actionCode != 9 && actionCode != 10) {
                                                        break spinUpdate;
                                                    }
                                                    int next = findNextPlayer();
                                                    // The streak grows with each cleared run and is
                                                    // added to the score on the next success.
                                                    streaks[currentPlayer]++;
                                                    if (currentPlayer != next) {
                                                        advanceRoad(next);
                                                    } else {
                                                        buildTrack(currentPlayer);
                                                    }
                                                    animState = 0;
                                                    actionCode = 0;
                                                    break spinUpdate;
                                                }
                                                case 8:
                                                    if (actionCode == 9 || actionCode == 10) {
                                                        int rank = 0;
                                                        for (int slot = 4; slot >= 0; slot--) {
                                                            if (scores[currentPlayer] >= bestScores[gameMode][slot]) {
                                                                rank = slot;
                                                            }
                                                        }
                                                        for (int slot = 4; slot > rank; slot--) {
                                                            bestScores[gameMode][slot] = bestScores[gameMode][slot - 1];
                                                            for (int ch = 0; ch < 5; ch++) {
                                                                bestNames[gameMode][slot][ch] = bestNames[gameMode][slot - 1][ch];
                                                            }
                                                        }
                                                        for (int ch = 0; ch < 5; ch++) {
                                                            bestNames[gameMode][rank][ch] = alphabet[nameLetters[currentPlayer][ch]];
                                                        }
                                                        playerNames[currentPlayer] = new char[bestNames[gameMode][rank].length];
                                                        System.arraycopy(bestNames[gameMode][rank], 0, playerNames[currentPlayer], 0,
                                                                bestNames[gameMode][rank].length);
                                                        bestScores[gameMode][rank] = scores[currentPlayer];
                                                        int next;
                                                        if ((next = findNextPlayer()) == -1) {
                                                            if (playerCount > 1) {
                                                                animState = 3;
                                                                messageStyle = 11;
                                                                showMessage(winnerText(), -2, 0);
                                                            }
                                                            saveGame();
                                                            canContinue = false;
                                                            newSession = true;
                                                            state = 103;
                                                        } else {
                                                            cursorPos = 0;
                                                            setOverlayFrame(2);
                                                            saveGame();
                                                            setOverlayFrame(-1);
                                                            advanceRoad(next);
                                                            animState = 0;
                                                        }
                                                        actionCode = 0;
                                                    }
                                                    if (direction == 4 && cursorPos > 0) {
                                                        cursorPos--;
                                                        direction = 0;
                                                    }
                                                    if (direction == 2 && cursorPos < 4) {
                                                        cursorPos++;
                                                        direction = 0;
                                                    }
                                                    if (direction == 1) {
                                                        nameLetters[currentPlayer][cursorPos]++;
                                                        if (nameLetters[currentPlayer][cursorPos] >= 38) {
                                                            nameLetters[currentPlayer][cursorPos] = 0;
                                                        }
                                                        direction = 0;
                                                    }
                                                    if (direction == 3) {
                                                        nameLetters[currentPlayer][cursorPos]--;
                                                        if (nameLetters[currentPlayer][cursorPos] < 0) {
                                                            nameLetters[currentPlayer][cursorPos] = 37;
                                                        }
                                                        direction = 0;
                                                    }
                                                    break spinUpdate;
                                                default:
                                                    break spinUpdate;
                                            }
                                            for (int n = 0; n < 4; n++) {
                                                int substep;
                                                // Each of the four tilt substeps advances four times
                                                // the frame step, capped at 255. With step 50 that
                                                // is 200.
                                                if ((substep = step << 2) > 255) {
                                                    substep = 255;
                                                }
                                                if (animState == 1) {
                                                    // Direction 4 and 2 push the angle by one whole unit
                                                    // (255 raw) per substep, once per substep.
                                                    if (direction == 4) {
                                                        angle -= 255;
                                                    }
                                                    if (direction == 2) {
                                                        angle += 255;
                                                    }
                                                    int tilt;
                                                    if (angle > 0) {
                                                        tilt = 255 + (angle >> 8);
                                                    } else {
                                                        tilt = -255 - (angle >> 8);
                                                    }
                                                    // the tilt grows with itself and with the distance covered, plus some jitter
                                                    if ((angle += tilt * (255 + (coinTotal >> 14)) * substep - 8 + nextRandomBelow(16)
                                                            >> 17) >> 8 > 90) {
                                                        // 23040 is 90 << 8, so angle is held to ±90 in 8.8
                                                        // fixed point.
                                                        angle = 23040;
                                                    }
                                                    if (angle >> 8 < -90) {
                                                        angle = -23040;
                                                    }
                                                }
                                            }
                                            for (int n = 0; n < 8; n++) {
                                                updateRace(step << 2);
                                            }
                                            // The outcome is settled only once coinIndex is back
                                            // at 0. State 4 scores 4 plus the player's streak.
                                            // State 2 costs a try and, if tries are gone and the
                                            // score beats the fifth best, goes to name entry
                                            // (state 8).
                                            if ((animState == 4 || animState == 2) && coinIndex == 0) {
                                                if (animState == 4) {
                                                    playSfx(1 + nextRandomBelow(2));
                                                    setScore(scores[currentPlayer] + 4 + streaks[currentPlayer]);
                                                    animState = 5;
                                                } else if (animState == 2) {
                                                    playSfx(4 + nextRandomBelow(2));
                                                    triesLeft[currentPlayer]--;
                                                    if (triesLeft[currentPlayer] < 0 && scores[currentPlayer] > bestScores[gameMode][4]) {
                                                        animState = 8;
                                                    } else {
                                                        animState = 3;
                                                    }
                                                }
                                                resetInput();
                                            }
                                        }
                                        delta = gameDelta;
                                        break modeDone;
                                    }
                                    case 3: {
                                        int step = Math.min(Math.max(gameDelta * 100 / 100, 0), 1000);
                                        hasInput = false;
                                        switch (orbitState) {
                                            case 0:
                                                if (actionCode != 9 && actionCode != 10) {
                                                    break;
                                                }
                                                orbitState = 1;
                                                actionCode = 0;
                                                break;
                                            case 1:
                                                if (!clearPendingState()) {
                                                    updateOrbitPlayer(step);
                                                }
                                                break;
                                            case 5: {
                                                if (actionCode != 9 && actionCode != 10) {
                                                    break;
                                                }
                                                int next;
                                                // A next player at or before the current one means
                                                // the turn order wrapped, so a lap is counted. This
                                                // includes a single player, who is always followed
                                                // by himself.
                                                if ((next = findNextPlayer()) <= currentPlayer) {
                                                    lapCount++;
                                                }
                                                if (currentPlayer != next) {
                                                    loadLevel2(next);
                                                } else {
                                                    rebuildOrbit();
                                                }
                                                orbitState = 0;
                                                actionCode = 0;
                                                break;
                                            }
                                            case 8:
                                                if (actionCode == 9 || actionCode == 10) {
                                                    int rank = 0;
                                                    for (int slot = 4; slot >= 0; slot--) {
                                                        if (scores[currentPlayer] >= bestScores[gameMode][slot]) {
                                                            rank = slot;
                                                        }
                                                    }
                                                    for (int slot = 4; slot > rank; slot--) {
                                                        bestScores[gameMode][slot] = bestScores[gameMode][slot - 1];
                                                        for (int ch = 0; ch < 5; ch++) {
                                                            bestNames[gameMode][slot][ch] = bestNames[gameMode][slot - 1][ch];
                                                        }
                                                    }
                                                    for (int ch = 0; ch < 5; ch++) {
                                                        bestNames[gameMode][rank][ch] = alphabet[nameLetters[currentPlayer][ch]];
                                                    }
                                                    playerNames[currentPlayer] = new char[bestNames[gameMode][rank].length];
                                                    System.arraycopy(bestNames[gameMode][rank], 0, playerNames[currentPlayer], 0,
                                                            bestNames[gameMode][rank].length);
                                                    bestScores[gameMode][rank] = scores[currentPlayer];
                                                    int next;
                                                    if ((next = findNextPlayer()) == -1) {
                                                        if (playerCount > 1) {
                                                            orbitState = 5;
                                                            messageStyle = 11;
                                                            showMessage(winnerText(), -2, 0);
                                                        }
                                                        saveGame();
                                                        canContinue = false;
                                                        newSession = true;
                                                        state = 103;
                                                    } else {
                                                        cursorPos = 0;
                                                        if (next <= currentPlayer) {
                                                            lapCount++;
                                                        }
                                                        setOverlayFrame(2);
                                                        saveGame();
                                                        setOverlayFrame(-1);
                                                        loadLevel2(next);
                                                        orbitState = 0;
                                                    }
                                                    actionCode = 0;
                                                }
                                                if (direction == 4 && cursorPos > 0) {
                                                    cursorPos--;
                                                    direction = 0;
                                                }
                                                if (direction == 2 && cursorPos < 4) {
                                                    cursorPos++;
                                                    direction = 0;
                                                }
                                                if (direction == 1) {
                                                    nameLetters[currentPlayer][cursorPos]++;
                                                    if (nameLetters[currentPlayer][cursorPos] >= 38) {
                                                        nameLetters[currentPlayer][cursorPos] = 0;
                                                    }
                                                    direction = 0;
                                                }
                                                if (direction == 3) {
                                                    nameLetters[currentPlayer][cursorPos]--;
                                                    if (nameLetters[currentPlayer][cursorPos] < 0) {
                                                        nameLetters[currentPlayer][cursorPos] = 37;
                                                    }
                                                    direction = 0;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        delta = gameDelta;
                                        break modeDone;
                                    }
                                    case 4: {
                                        int step = Math.min(Math.max(gameDelta * 100 / 100, 0), 1000);
                                        hasInput = false;
                                        // Labelled exits in mode 4. "break aimUpdate" runs
                                        // updateAim and updateOrbit for this frame. "break
                                        // modeSwitch" skips both. A plain break leaves the switch
                                        // below, clears actionCode and then also leaves
                                        // modeSwitch. Only states 1 (when nothing is pending), 2
                                        // and 4 reach the aim update.
                                        aimUpdate: {
                                            switch (actionState) {
                                                case 0:
                                                    if (actionCode == 9 || actionCode == 10) {
                                                        actionState = 1;
                                                        actionCode = 0;
                                                    }
                                                    // State 0 still animates the orbit while it waits
                                                    // for action code 9 or 10, but it never aims.
                                                    updateOrbit();
                                                    break modeSwitch;
                                                case 1:
                                                    if (!clearPendingState()) {
                                                        break aimUpdate;
                                                    }
                                                    break modeSwitch;
                                                case 2:
                                                case 4:
                                                    break aimUpdate;
                                                case 3: {
                                                    // State 3 moves on when action code 9 or 10 arrives.
                                                    // Once the player has no tries left it moves on
                                                    // without waiting for a key.
                                                    if (actionCode != 9 && actionCode != 10 && triesLeft[currentPlayer] >= 0) {
                                                        break modeSwitch;
                                                    }
                                                    if (triesLeft[currentPlayer] < 0) {
                                                        if (scores[currentPlayer] > bestScores[gameMode][4]) {
                                                            actionState = 8;
                                                            break;
                                                        }
                                                        int next;
                                                        if ((next = findNextPlayer()) == -1) {
                                                            if (playerCount > 1) {
                                                                messageStyle = 11;
                                                                showMessage(winnerText(), -2, 0);
                                                            }
                                                            saveGame();
                                                            canContinue = false;
                                                            newSession = true;
                                                            state = 103;
                                                            break;
                                                        }
                                                        finishPhase(next);
                                                        actionState = 0;
                                                        break;
                                                    }
                                                    int next = findNextPlayer();
                                                    if (currentPlayer != next) {
                                                        finishPhase(next);
                                                    } else {
                                                        repeatPhase(currentPlayer);
                                                    }
                                                    actionState = 0;
                                                    break;
                                                }
                                                case 5: {
                                                    if (actionCode != 9 && actionCode != 10) {
                                                        break modeSwitch;
                                                    }
                                                    int next = findNextPlayer();
                                                    // In mode 4, each cleared state 5 raises this
                                                    // player's level size before the turn passes on.
                                                    levelSizes[currentPlayer]++;
                                                    if (currentPlayer != next) {
                                                        finishPhase(next);
                                                    } else {
                                                        repeatPhase(currentPlayer);
                                                    }
                                                    actionState = 0;
                                                    break;
                                                }
                                                case 8:
                                                    if (actionCode == 9 || actionCode == 10) {
                                                        int rank = 0;
                                                        for (int slot = 4; slot >= 0; slot--) {
                                                            if (scores[currentPlayer] >= bestScores[gameMode][slot]) {
                                                                rank = slot;
                                                            }
                                                        }
                                                        for (int slot = 4; slot > rank; slot--) {
                                                            bestScores[gameMode][slot] = bestScores[gameMode][slot - 1];
                                                            for (int ch = 0; ch < 5; ch++) {
                                                                bestNames[gameMode][slot][ch] = bestNames[gameMode][slot - 1][ch];
                                                            }
                                                        }
                                                        for (int ch = 0; ch < 5; ch++) {
                                                            bestNames[gameMode][rank][ch] = alphabet[nameLetters[currentPlayer][ch]];
                                                        }
                                                        playerNames[currentPlayer] = new char[bestNames[gameMode][rank].length];
                                                        System.arraycopy(bestNames[gameMode][rank], 0, playerNames[currentPlayer], 0,
                                                                bestNames[gameMode][rank].length);
                                                        bestScores[gameMode][rank] = scores[currentPlayer];
                                                        int next;
                                                        if ((next = findNextPlayer()) == -1) {
                                                            if (playerCount > 1) {
                                                                actionState = 3;
                                                                messageStyle = 11;
                                                                showMessage(winnerText(), -2, 0);
                                                            }
                                                            saveGame();
                                                            canContinue = false;
                                                            newSession = true;
                                                            state = 103;
                                                        } else {
                                                            cursorPos = 0;
                                                            setOverlayFrame(2);
                                                            saveGame();
                                                            setOverlayFrame(-1);
                                                            finishPhase(next);
                                                            actionState = 0;
                                                        }
                                                        actionCode = 0;
                                                    }
                                                    if (direction == 4 && cursorPos > 0) {
                                                        cursorPos--;
                                                        direction = 0;
                                                    }
                                                    if (direction == 2 && cursorPos < 4) {
                                                        cursorPos++;
                                                        direction = 0;
                                                    }
                                                    if (direction == 1) {
                                                        nameLetters[currentPlayer][cursorPos]++;
                                                        if (nameLetters[currentPlayer][cursorPos] >= 38) {
                                                            nameLetters[currentPlayer][cursorPos] = 0;
                                                        }
                                                        direction = 0;
                                                    }
                                                    if (direction == 3) {
                                                        nameLetters[currentPlayer][cursorPos]--;
                                                        if (nameLetters[currentPlayer][cursorPos] < 0) {
                                                            nameLetters[currentPlayer][cursorPos] = 37;
                                                        }
                                                        direction = 0;
                                                    }
                                                    break modeSwitch;
                                                default:
                                                    break modeSwitch;
                                            }
                                            actionCode = 0;
                                            break;
                                        }
                                        updateAim(step);
                                        updateOrbit();
                                        break;
                                    }
                                    default:
                                        break modeDone;
                                }
                                delta = gameDelta;
                            }
                            // playTime stops growing once it reaches 6000, so it ends between 6000
                            // and 6000 + delta - 1. Resuming from the menu starts it at 6000.
                            if (playTime < 6000) {
                                playTime += delta;
                            }
                            if (!hasInput) {
                                paused = false;
                            }
                            break;
                        case 111:
                            if (!isFading()) {
                                if (runStartMenu(resolveText(3), null) == 0) {
                                    // Accepting the prompt turns both sound and music on only if
                                    // both were off; declining turns both off.
                                    if (!soundOn && !musicOn) {
                                        soundOn = true;
                                        musicOn = true;
                                    }
                                } else {
                                    soundOn = false;
                                    musicOn = false;
                                }
                                startFadeIn(0);
                            }
                            updateFade(delta);
                            if (getPendingChoice() == 0) {
                                setVolume(true, musicVolume);
                                setVolume(false, sfxVolume);
                                state = 113;
                                splashImage = loadImage("/t.png", -1, 0, 0);
                                counterV = 3500;
                                startFadeOut();
                            }
                            break;
                        case 113:
                            counterV -= delta;
                            // Each splash waits 3500 ms, or action code 9, 10 or 11, and only when
                            // no fade is running.
                            if (!isFading() && (counterV <= 0 || actionCode == 11 || actionCode == 10 || actionCode == 9)) {
                                actionCode = 0;
                                startFadeIn(0);
                            }
                            updateFade(delta);
                            if (getPendingChoice() == 0) {
                                state = 114;
                                splashImage = loadImage("/n.png", -1, 0, 0);
                                counterV = 3500;
                                startFadeOut();
                            }
                            break;
                        case 114:
                            counterV -= delta;
                            if (!isFading() && (counterV <= 0 || actionCode == 11 || actionCode == 10 || actionCode == 9)) {
                                actionCode = 0;
                                startFadeIn(0);
                            }
                            updateFade(delta);
                            if (getPendingChoice() == 0) {
                                // This value becomes the wait in state 102 before the main menu
                                // opens by itself.
                                counterV = 5250;
                                state = 103;
                                splashImage = null;
                                startFadeOut();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
            refreshView();
            long beforeSleep = System.currentTimeMillis();
            int target;
            int sleepTime;
            // The frame target is a fixed 50 ms. The sleep is what is left of that budget after
            // the work done since frameStartTime, plus the debt carried from the last frame.
            // Example: 30 ms of work with debt 0 gives a 20 ms sleep; 30 ms of work with debt -4
            // gives 16.
            if ((sleepTime = (int) ((target = Math.min(Math.max(50, 0), 1000)) - beforeSleep + frameStartTime + frameDebt)) > 0) {
                sleepForFrame(sleepTime);
            } else {
                // An overrun frame still sleeps 1 ms so other threads get the processor.
                sleepForFrame(1);
            }
            long afterSleep;
            // elapsed covers the whole frame, work and sleep, and becomes next frame's delta
            // through syncFrameTime.
            int elapsed = (int) ((afterSleep = System.currentTimeMillis()) - frameStartTime);
            // The debt is how far the real sleep fell short of the planned one, and the next frame
            // adds it to its sleep. Example: planned 20, slept 24, debt -4. An overrun frame
            // planning -20 and sleeping 2 leaves -22, which the next frames pay back. Only the
            // upper side is capped, at 1000.
            if ((frameDebt = (int) (sleepTime - (afterSleep - beforeSleep))) > 1000) {
                frameDebt = 1000;
            }
            frameTime = syncFrameTime(elapsed);
            applyPendingState();
        }
        handleCommand(8);
        if (quitRequested) {
            midlet.exitRequested();
        }
    }

    /**
     * A nextState of -1 means nothing is queued. A queued state is applied only between frames,
     * after pacing, so a frame never switches state halfway through its update.
     */
    private static void applyPendingState() {
        if (nextState >= 0) {
            state = nextState;
            nextState = -1;
        }
    }

    /**
     * Adds the frame's elapsed time to the running totals and, when a pause bit is set, holds the
     * game in state 3 until it may resume. Passing -1 measures the time since frameStartTime now.
     * Returns the delta the next frame should use.
     */
    private static int syncFrameTime(int elapsed) {
        if (elapsed == -1) {
            elapsed = (int) (System.currentTimeMillis() - frameStartTime);
        }
        frameElapsed += elapsed;
        elapsedSinceStart += elapsed;
        boolean resumed = false;
        // Bits 1, 4 and 8 each request a pause; the check is skipped while already in state 3 so
        // it cannot nest. Bit 4 is cleared at once, so it acts as a one-shot request. Bits 1 and 8
        // stay set until their release bits are seen below.
        if (state != 3 && ((pauseFlags & 1) != 0 || (pauseFlags & 4) != 0 || (pauseFlags & 8) != 0)) {
            pauseFlags &= ~4;
            handleBack(true);
            // The interrupted state is kept locally and restored on resume. Anything that writes
            // state during handleBack(true) is overwritten then.
            int savedState = state;
            state = 3;
            // wait until the application is shown again and has stayed visible for a moment
            while (true) {
                refreshView();
                sleepForFrame(200);
                // Bit 1 is released only when bit 2 is set and the last hide is not later than the
                // last resume.
                if ((pauseFlags & 2) != 0 && hiddenAt <= lastResumedAt) {
                    pauseFlags &= ~1;
                }
                // Bit 8 is released only by bit 0x10.
                if ((pauseFlags & 0x10) != 0) {
                    pauseFlags &= ~8;
                }
                if ((pauseFlags & 1) == 0 && (pauseFlags & 8) == 0) {
                    long now = System.currentTimeMillis();
                    // Both timestamps must be more than 200 ms old. A show that is followed
                    // quickly by another hide therefore keeps the game paused.
                    if (hiddenAt + 200L < now && lastResumedAt + 200L < now) {
                        resetInput();
                        state = savedState;
                        handleBack(false);
                        // The frame clock restarts here so the time spent paused is not billed to
                        // the next frame.
                        frameStartTime = System.currentTimeMillis();
                        resumed = true;
                        break;
                    }
                }
            }
        }
        if (resumed) {
            // After a pause the caller gets one normal 50 ms frame instead of the whole paused
            // time. The pause duration is never added to frameElapsed or elapsedSinceStart.
            elapsed = 50;
        }
        return elapsed;
    }

    /**
     * Sleeps for about millis and returns the milliseconds that actually passed. The request is
     * first multiplied by sleepScale (in 1/1024 units), and that factor is re-learned from each
     * long enough sleep, so a platform whose Thread.sleep runs long or short is corrected on the
     * next frame. sleepScale must start non-zero: a zero scale turns every request into 0, and the
     * re-learn condition below can then never hold.
     */
    private static int sleepForFrame(int millis) {
        long start = System.currentTimeMillis();
        // Example: sleepScale 1024 keeps a 20 ms request at 20; sleepScale 682 turns it into 13.
        int scaled = millis * sleepScale >> 10;
        try {
            Thread.sleep(scaled);
        } catch (Exception e) {
        }
        int slept;
        if ((slept = (int) (System.currentTimeMillis() - start)) > 0) {
            // The scale is only re-learned when both the request and the result are well above the
            // clock granularity. Short sleeps are mostly rounding noise. Example with
            // timerResolution 10: asking for 20 and getting 30 sets sleepScale to 20 * 1024 / 30 =
            // 682.
            if (scaled > timerResolution && slept > timerResolution << 1) {
                sleepScale = scaled * 1024 / slept;
            }
        } else {
            // The clock did not move, so the requested time is reported instead of 0. This keeps
            // the caller's frame time from ever being zero after a real sleep.
            slept = scaled;
        }
        return slept;
    }

    /**
     * Shows loadingImage for every id except -1, which removes the overlay. It repaints at once so
     * the overlay is visible before the slow step that follows. While busy is set, every call is
     * ignored.
     */
    private static void setOverlayFrame(int imageId) {
        if (busy) {
            return;
        }
        if (imageId == -1) {
            overlayImage = null;
            return;
        }
        overlayImage = loadingImage;
        refreshView();
    }
}
