import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Full-screen canvas that also runs the game loop. Every field is static, so all instances share
 * one game. state selects the step: 0 allocates, 100 to 114 load and show the intro, 102 is the
 * main menu, 103 reloads title assets, 105 picks the player count, 106 and 107 load a round, 108
 * plays gameMode 0 to 4, and 3 holds while paused.
 *
 * Canvas holding all game state in static fields. Startup and game loading each advance one step
 * per call through loadStep, with the loading flag set while a sequence is in progress.
 *
 * Positions and speeds are mostly 8.8 fixed point: value >> 8 gives pixels, and pixels << 8 stores
 * them. All state is static and shared.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static long[] startTimes;
    private static int[] periods;
    private static int[] elapsedTimes;
    private static int[] stepCounts;
    private static int[] stepsDone;
    private static int[] stepSizes;
    private static int[] repeatCounts;
    private static boolean[] tweenDone;
    private static boolean[] reversed;
    private static boolean[] instant;
    private static int[] fromValues;
    private static int[] toValues;
    private static int[] currentValues;
    private static int seed = 0;
    private static int[] fontSpacings = null;
    private static int fontCount = 1;
    private static boolean[] visited;
    private static Image background;
    private static int gridColumns;
    private static int gridOffsetX;
    private static int gridOffsetY;
    private static int fadeLevel = -64;
    // fade progress, -64 (clear) to 576 (fully covered)
    private static int fadeState = 0;
    // 0=none, 1=in, 2=out
    private static int fadeResult = -1;
    // value returned once the fade completes
    private static int loadStep;
    private static int progressCellWidth;
    private static Image splashImage;
    private static int titleX;
    private static int originY;
    private static TileSheet titleSprite;
    private static TileSheet[] titlePartSprites;
    private static int[] titlePartFrames;
    private static int[] cooldowns;
    /**
     * x offsets of the three title parts from titleX. titlePartY holds one row of y offsets per
     * animation phase.
     */
    private static int[] titlePartLeftX = {3, 94, 169};
    private static int[] titlePartRightX = {43, 118, 187};
    private static int[][] titlePartY = {{35, 58, 87}, {38, 55, 89}};
    private static int halfWidth;
    private static int halfHeight;
    private static long clockMillis;
    private static int tick;
    private static boolean paused;
    private static boolean hasInput;
    private static int slotEnd = 3;
    private static int slotStart = 0;
    private static int cursorX;
    private static boolean newSession;
    private static boolean canContinue;
    private static int paintState;
    private static int messageId;
    private static int[] labelBuffer;
    private static int splashTimer;
    private static int stageTimer;
    private static int gameMode;
    private static TileSheet cursorSprite;
    private static int cursorWidth;
    private static Image cornerIcon;
    private static TileSheet tokenSprite;
    private static Image[] images;
    private static Image heroShadow;
    private static TileSheet[] racerSprites;
    private static TileSheet heroSprite;
    private static int[] racerX;
    private static int[] racerY;
    private static int charge;
    private static int[] jumpPhases;
    private static int[] jumpX;
    private static int runnerCount;
    private static int fallAngle;
    private static int[] runnerX;
    private static int[] runnerY;
    private static int heroX;
    private static int heroY;
    private static int heroJump;
    private static int duckTimer;
    private static int heroPosX;
    private static int heroPosY;
    private static int remaining;
    private static int bgOffset;
    private static int scrollX;
    private static int lastResult;
    private static int raceState;
    private static Image groundImage;
    private static Image fenceImage;
    private static Image cloudImage;
    private static TileSheet hillSprite;
    private static TileSheet hurdleSprite;
    private static Image runBackdropImage;
    private static Image rivalImage1;
    private static Image rivalImage2;
    private static int rivalSpacing;
    private static Image bonusImage;
    /**
     * Sixteen lengths, read by the loop in startup step 9.
     *
     * Sixteen segments with lengths in 16 px units. In segmentTypes, 0 draws a fence and any other
     * value a hurdle.
     *
     * This table has sixteen entries, paired index for index with segmentTypes, and findObstacle walks
     * exactly 16.
     */
    private static int[]    segmentLengths = {26,21,22,21,28,19,27,21,16,24,30,23,27,22,17,16};
    private static int[] segmentTypes = {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1, 1, 0, 0, 1};
    private static int trackOffset;
    private static int trackTotal;
    private static int fenceWidth;
    /**
     * Spacing between bonus positions in mode 0, used alternately.
     */
    private static int[] bonusSpacings = {136, 224};
    private static int bonusX;
    private static int spacingIndex;
    private static int bonusWidth;
    private static boolean bonusVisible;
    private static int bonusCount;
    /**
     * Indexed by currentPlayer. A larger value draws the hurdle higher.
     */
    private static int[] hurdleHeights = {36, 28, 12};
    private static Image foregroundImage;
    private static int swapDuration;
    private static int swapsLeft;
    private static int cupY;
    private static int[] hostSlideLimits;
    private static int swapTimer;
    private static int liftHeight;
    private static int revealHeight;
    private static boolean swapping;
    private static boolean wrongPick = false;
    private static int cupsState;
    private static int cupCount;
    private static boolean[] cupHasBall;
    private static int[] cupFrom;
    private static int[] cupTo;
    private static int[] cupLane;
    private static int firstCupX;
    private static int cupSpacing;
    private static boolean ballResting;
    private static int speedLevel;
    private static int[] characterFrames;
    private static int[] characterTimers;
    private static int selectedCup;
    private static Image cupImage;
    private static Image ballImage;
    private static Image cupShadowImage;
    private static int cupHeight;
    /**
     * Divisor for the mode 1 swing speed, indexed by speedLevel; every entry must be non-zero.
     */
    private static int[] speedTable = {1, 4, 5, 6, 7};
    /**
     * Host and guest tables are indexed by currentPlayer 0..2. Source coordinates refer to
     * charactersImage.
     */
    private static int[] hostWidth = {130, 106, 110};
    /**
     * Base row positions, adjusted to the screen in startup step 2.
     */
    private static int[] hostHeight = {151, 177, 68};
    private static int[] hostFeatureWidth = {51, 43, 6};
    private static int[] hostFeatureHeight = {51, 43, 10};
    private static int[] hostFeatureX = {7, 2, 42};
    private static int[] hostFeatureY = {62, 99, 24};
    private static int[] hostFeature2X = {76, 54, 82};
    private static int[] hostFeature2Y = {61, 105, 18};
    private static int[] hostPoseSrcX = {128, 141, 0};
    private static int[] hostPoseSrcY = {200, 226, 0};
    private static int[] hostPoseWidth = {41, 36, 0};
    private static int[] hostPoseHeight = {9, 8, 0};
    private static int[] hostPoseX = {47, 31, 0};
    private static int[] hostPoseY = {141, 167, 0};
    private static int[] winPoseHeight = {6, 6, 0};
    private static int[] winPoseX = {51, 35, 0};
    private static int[] winPoseY = {143, 169, 0};
    private static int[] leftGuestWidth = {93, 102, 93};
    private static int[] leftGuestHeight = {143, 106, 143};
    private static int[] leftGuestYOffset = { 1, 1, 1 };
    private static int[] leftFeatureWidth = { 35, 39, 35 };
    private static int[] leftFeatureHeight = { 35, 39, 35 };
    private static int[] leftFeatureX = { 10, 7, 10 };
    private static int[] leftFeatureY = { 93, 48, 93 };
    private static int[] leftFeature2X = { 55, 59, 55 };
    private static int[] leftFeature2Y = { 88, 47, 88 };
    private static int[] rightGuestWidth = { 81, 81, 102 };
    private static int[] rightGuestHeight = { 49, 49, 106 };
    private static int[] rightGuestYOffset = { 7, 7, 9 };
    private static int[] rightFeatureWidth = { 6, 6, 39 };
    private static int[] rightFeatureHeight = { 8, 8, 39 };
    private static int[] rightFeatureX = { 15, 15, 7 };
    private static int[] rightFeatureY = { 14, 14, 48 };
    private static int[] rightFeature2X = { 44, 44, 59 };
    private static int[] rightFeature2Y = { 17, 17, 47 };
    private static int tableHeight = 189;
    /**
     * Java runs static initializers in textual order, and these four tables are built from earlier
     * arrays. They must stay below hostWidth, hostPoseSrcY, hostPoseHeight, leftGuestWidth, leftFeatureWidth and
     * rightGuestWidth. hostFeatureSrcX doubles hostWidth, giving { 260, 212, 220 }.
     */
    private static int[] hostFeatureSrcX = { hostWidth[0] << 1, hostWidth[1] << 1, hostWidth[2] << 1 };
    /**
     * Column-wise sum of hostPoseSrcY and hostPoseHeight: { 200+9, 226+8, 0+0 } = { 209, 234, 0 }.
     */
    private static int[] winPoseSrcY = { hostPoseSrcY[0] + hostPoseHeight[0], hostPoseSrcY[1] + hostPoseHeight[1], hostPoseSrcY[2] + hostPoseHeight[2] };
    /**
     * Column-wise sum of leftGuestWidth and leftFeatureWidth: { 93+35, 102+39, 93+35 } = { 128, 141, 128 }.
     */
    private static int[] rightGuestSrcX = { leftGuestWidth[0] + leftFeatureWidth[0], leftGuestWidth[1] + leftFeatureWidth[1], leftGuestWidth[2] + leftFeatureWidth[2] };
    /**
     * Built on rightGuestSrcX, so it must follow it: { 128+81, 141+81, 128+102 } = { 209, 222, 230 }.
     */
    private static int[] rightFeatureSrcX = { rightGuestSrcX[0] + rightGuestWidth[0], rightGuestSrcX[1] + rightGuestWidth[1], rightGuestSrcX[2] + rightGuestWidth[2] };
    private static Image backdropImage;
    private static Image tableImage;
    private static Image charactersImage;
    private static Image arrowImage;
    private static int hostSlide;
    private static boolean liftDone;
    private static int attemptCount;
    private static int courseState;
    private static TileSheet[] skaterSprites;
    private static Image wallImage;
    private static TileSheet itemSprite;
    private static TileSheet obstacleSprite;
    private static TileSheet borderSprite;
    private static TileSheet postSprite;
    private static int angle;
    private static int skaterSpeed;
    private static int skaterTopSpeed;
    private static int skaterPosX;
    private static int skaterPosY;
    private static int[] skaterX;
    private static int[] skaterY;
    private static int[] itemX;
    private static int[] itemY;
    private static int[] itemKinds;
    private static int courseItemCount;
    private static int itemHeightOffset;
    private static int bigItemHeightOffset;
    private static int courseLength;
    private static int[] difficulty;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int viewX;
    private static int viewY;
    private static int beltState;
    private static int queueY = 100;
    private static int[][] levelTable = { { 0, 14, 15 }, { 0, 5, 14 }, { 0, 20, 0 } };
    private static int boardTop;
    private static int minX;
    private static int columnCount = 3;
    private static int queueLength;
    private static int cellCount;
    private static int[] cells;
    private static int queueScroll;
    private static int queueSpeed;
    private static int cooldown;
    private static int[] activeSlots;
    private static int[] sparkX;
    private static int[] sparkY;
    private static int pointerX;
    private static int[] mapTiles;
    private static int blinkTimer;
    private static int slotLayout;
    private static int boardMargin;
    private static int[] gapXs;
    private static int dropDirection;
    private static int dropProgress;
    private static int dropPhase;
    private static boolean dropFinished;
    private static int dropSpeed;
    private static int[] dropOffsets;
    private static int bulletCount;
    private static int[] bulletXs;
    private static TileSheet tileSprite;
    private static Image boardImage;
    private static Image ceilingImage;
    private static TileSheet launcherSprite;
    private static Image launcherBase;
    private static Image pointerImage;
    private static Image frameImage;
    private static int liftState;
    private static int barWidth;
    private static int barTop;
    private static int barOffset;
    private static int baseY;
    private static int climberX;
    private static int cameraScroll;
    private static int cameraY;
    private static int boostReserve;
    private static boolean bumpActive;
    private static int bumpPower;
    private static int bumpHeight;
    private static int bumpVel;
    private static int jumpVel;
    private static int jumpY;
    private static boolean jumpLanded;
    private static boolean pickupBlocked;
    private static int[] bubbleSizes;
    private static int[] bubbleX;
    private static int[] bubbleY;
    private static int[] bubbleKinds;
    private static int swingX;
    private static int birdY;
    private static int birdDropLeft;
    private static int birdPause;
    private static int swingDir;
    private static int[] levelSizes;
    private static TileSheet helperSprite;
    private static TileSheet climberSprite;
    private static TileSheet birdSprite;
    private static TileSheet baitSprite;
    private static Image waterImage;
    private static Image boatImage;
    private static Image hudBarImage;
    private static Image rodImage;
    private static Image hudFillImage;
    // high score tables: scores, names and extra values
    /**
     * Per mode, five scores kept in descending order by the name-entry states.
     */
    private static int[][] bestScores;
    private static char[][][] bestNames;
    private static int playerCount;
    private static int savedPlayerCount;
    private static int currentPlayer;
    private static int[] scores;
    /**
     * One entry per decimal place, with index 0 the ten-thousands and index 4 the units. setScore
     * fills it and drawScore reads it.
     */
    private static int[] pageDigits = new int[5];
    private static int[] triesLeft;
    private static char[][] playerNames;
    /**
     * 39 symbols: A to Z at 0 to 25, digits at 26 to 35, '-' at 36 and a space at 37. Index 38 is
     * the '_' drawn for the blinking name-entry cursor.
     */
    private static char[] alphabet = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
            'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            '-', ' ', '_' };
    private static int cursorPos;
    /**
     * Per player, five indices into alphabet, each 0 to 37.
     */
    private static int[][] nameLetters;
    private static int countLabelWidth;
    private static int namePromptWidth;
    private static int charWidth;
    private static int playerLabelWidth;
    private static int promptWidth;
    private static int clearedTextWidth;
    private static Image loadingImage;
    private static String appProperty;
    private static boolean pendingLink;
    private static boolean hasAppProperty;
    private static int lastMenuIndex = -1;
    private static byte[][] soundCache;
    private static int[] soundTable = { 4608, 4609, 4610, 4611, 4612, 4613, -2147479290 };
    private static int yesTextId = 1;
    private static int noTextId = 37;
    private static int titleColor = -1;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuX;
    private static int menuY;
    private static int menuMaxHeight;
    private static int menuHover;
    private static int menuWidgetX;
    private static int menuPadding;
    private static int menuVisibleRows;
    private static int marqueeOffset = 0;
    private static int marqueeStep = 1;
    private static int[] titleLayout;
    private static int pageTimer;
    private static boolean highlightVisible = true;
    private static String[] propertyKeys = { "MIDlet-Version", "GET_MORE_GAMES_URL" };

    // currently open resource archive
    private static int[] archiveOffsets;
    private static DataInputStream archiveStream;
    private static int archivePos = -1;
    private static String archiveName;
    private static int menu = -1;
    private static char[] menuTitle;

    // menu items
    private static char[][] itemTexts;
    private static short[] itemIds;
    private static byte[] itemTypes;
    private static short[] itemValues;
    private static int[] itemRanges;
    private static int[] itemSettings;
    private static int menuMarker;
    private static int selectedItem;
    private static int menuItemCount;
    private static int menuRowsPerColumn;
    private static int menuScroll;
    private static int menuTextOffset;
    private static int menuStyle;
    private static boolean menuDone;
    private static int menuResult = -1;
    private static boolean cancelChosen;
    private static int pageTimeout;
    private static long pageStartTime;
    private static int messageStyle = -999;
    private static int menuCursor;
    private static int menuBackState;
    private static boolean menuAutoClear;
    private static ByteArrayOutputStream outBuffer;
    private static RecordStore recordStore;

    private static boolean soundOn;
    private static boolean musicOn;
    private static int musicVolume;
    private static int sfxVolume;
    private static Player musicPlayer;
    private static Player sfxPlayer;
    private static char[][] extraStrings = new char[10][];
    private static char[][] strings;
    private static StringBuffer textBuffer = new StringBuffer();
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int logFlag = 0;
    private static Random[] randoms = { new Random() };
    /**
     * Entry i is sin(i degrees) × 256, rounded, for i from 0 to 89. For example, entry 1 is 4 and
     * entry 30 is 128. There is no entry for 90 degrees, so index 90 is out of range.
     */
    private static int[] sinTable = { 0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88,
            92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168, 171,
            175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226, 228,
            230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254, 255,
            255, 255, 256, 256, 256 };
    private static int[] textDelays = { 750, 500, 250 };
    /**
     * Derived from textDelays, so both of these must stay below it: 3 × 500 = 1500, and
     * wordDelay is 500.
     */
    private static int pageDelay = 3 * textDelays[1];
    private static int wordDelay = textDelays[1];
    private static char[] cursorChar = { '-' };
    private static Image[] glyphImages;
    private static String[] glyphSets;
    private static int[][] glyphOffsets;
    private static int[][] glyphMetrics;
    private static short[] fontAscents;
    private static short[] fontMetrics;
    private static boolean[] baselineFlags;
    private static boolean[] fontHasExtras;
    private static int[][][] glyphExtras;
    private static int[] textColors;
    private static int[] fontStyles;
    private static char[] levelChars;

    private static GameCanvas instance;
    private static MainMidlet midlet;
    private static Display display;
    /**
     * The loop runs only while the running thread equals this field, so replacing it stops the
     * loop.
     *
     * Volatile, so a write from one thread is seen by the others without locking. The same holds
     * for the other volatile fields below.
     */
    private static volatile Thread gameThread;
    private static volatile int state;
    /**
     * -1 means no state change is queued.
     */
    private static int nextState = -1;
    private static boolean quitRequested = false;
    /**
     * Pause bits 1, 4 and 8 request a pause; bits 2 and 0x10 release bits 1 and 8.
     */
    private static volatile int pauseFlags = 0x00;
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
    /**
     * Written on the system event thread and read by the game loop, hence volatile.
     */
    private static volatile boolean paintSuspended = true;
    private static volatile boolean painting;
    private static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    private static Image overlayImage;
    private static boolean busy;
    /**
     * -99999 means no key is held down at present. lastKeyCode uses the same mark.
     */
    private static volatile int heldKeyCode = -99999;

    private static volatile int direction;
    private static volatile int lastKeyCode = -99999;
    private static volatile int actionCode;
    private static volatile boolean keyPressedFlag;
    private static boolean vibrateOn;
    /**
     * Sleep correction factor in 1/1024 units.
     */
    private static int sleepScale = 1024;
    /** Nokia UI graphics for rotated tiles (TileSheet.drawTileRotated); nothing in this version draws through it. */
    public static DirectGraphics directGraphics;
    private static Object loadingNote;

    static {
        // Unused tables.
        int[] spareTable = { 14, 9, 14 };
        char[] paletteChunk = { 'P', 'L', 'T', 'E' };
    }

    /**
     * Every per-slot array is indexed by slot, so they must all be allocated and slot must be
     * within each of them. A flag of 0 is stored as 1. The per-step change truncates toward zero.
     * Going from 0 to 10 in 3 steps gives 3, so three steps reach 9 and one unit is left over.
     */
    private static void startTween(int slot, int from, int to, int period, int steps, int flag, boolean reverse) {
        if (flag == 0) {
            flag = 1;
        }
        // Start time of this tween, in milliseconds.
        startTimes[slot] = System.currentTimeMillis();
        fromValues[slot] = from;
        // The current value also starts at from, next to the stored start value.
        currentValues[slot] = from;
        toValues[slot] = to;
        // Both flags are cleared so a reused slot does not carry a finished or instant state over
        // from its previous tween.
        instant[slot] = false;
        tweenDone[slot] = false;
        periods[slot] = period;
        stepCounts[slot] = steps;
        stepsDone[slot] = 0;
        repeatCounts[slot] = flag;
        reversed[slot] = reverse;
        // Change per step, or the whole distance when there are no steps
        stepSizes[slot] = steps > 0 ? (to - from) / steps : to - from;
    }

    /**
     * Fills the whole screen white. When drawLogo is set, background is drawn with its centre at
     * the screen centre, so it must be loaded by then.
     */
    private static void clearScreen(boolean drawLogo) {
        Graphics g = screenGraphics;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (drawLogo) {
            g.drawImage(background, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Stores the score for currentPlayer and splits it into the five digits drawn by drawScore.
     */
    private static void setScore(int score) {
        // Each new hundred raises the counter, capped at 3
        if (score / 100 > scores[currentPlayer] / 100) {
            // The counter grows by the number of hundreds crossed, not by one. Going from 180 to
            // 420 crosses 200, 300 and 400, so it adds 3, and the cap of 3 still applies. A lower
            // score never reduces it.
            triesLeft[currentPlayer] = Math.min(triesLeft[currentPlayer] + (score / 100 - scores[currentPlayer] / 100), 3);
        }
        scores[currentPlayer] = score;
        // Only the last five decimal digits are kept. 420 becomes 0,0,4,2,0 and 123456 becomes
        // 2,3,4,5,6.
        int divisor = 1;
        for (int digit = 4; digit >= 0; digit--) {
            pageDigits[digit] = scores[currentPlayer] / divisor % 10;
            divisor *= 10;
        }
    }

    /**
     * top is the y of the row, and the digits are drawn 8 pixels below it.
     */
    private static void drawScore(int top) {
        Graphics g = screenGraphics;
        // Leading zeros are skipped, the last digit is always drawn
        boolean started = false;
        for (int digit = 0; digit < 5; digit++) {
            if (pageDigits[digit] != 0 || digit == 4) {
                started = true;
            }
            if (started) {
                // Each digit has a fixed slot cursorWidth pixels wide, and the five slots end 8 pixels
                // from the right edge. Skipped zeros therefore leave blank slots instead of
                // shifting the number. With a width of 240 and a cursorWidth of 10, digit 0 sits at x
                // 182 and digit 4 at x 222.
                cursorSprite.drawTile(g, screenWidth - 5 * cursorWidth + digit * cursorWidth - 8, top + 8, pageDigits[digit], 0, false);
            }
        }
    }

    private static void drawNameEntry() {
        // Subtraction binds tighter than >>, so x is (screenWidth - namePromptWidth) / 2. The prompt sits
        // one font height above the vertical middle, and the letters sit on the middle.
        drawChars(0, resolveText(4), 0, resolveText(4).length, screenWidth - namePromptWidth >> 1, (screenHeight >> 1) - fontHeight(0));
        for (int slot = 0; slot < 5; slot++) {
            // The selected slot blinks as '_'
            if (cursorPos == slot && (clockMillis >> 7 & 3L) <= 0L) {
                drawChars(0, alphabet, 38, 1, (screenWidth - charWidth * 5 >> 1) + slot * charWidth, screenHeight >> 1);
            } else {
                // nameLetters holds five alphabet indexes per currentPlayer. Each slot is charWidth
                // wide, and the row of five is centred.
                drawChars(0, alphabet, nameLetters[currentPlayer][slot], 1, (screenWidth - charWidth * 5 >> 1) + slot * charWidth, screenHeight >> 1);
            }
        }
    }

    /**
     * Drawn only when playerCount is above 1.
     */
    private static void drawPlayerLabel() {
        if (playerCount > 1) {
            String number = String.valueOf(currentPlayer + 1);
            int numberWidth = measureString(0, number);
            drawChars(0, resolveText(45), 0, resolveText(45).length, screenWidth - playerLabelWidth - numberWidth * 2 >> 1, screenHeight - 3 * fontHeight(0) - 2 >> 1);
            // The number's x mirrors the label's left edge: screenWidth minus that edge minus the
            // number's width. Both share the y (screenHeight - 3 × fontHeight(0) - 2) / 2.
            drawChars(0, number.toCharArray(), 0, 1, screenWidth - (screenWidth - playerLabelWidth - numberWidth * 2 >> 1) - numberWidth, screenHeight - 3 * fontHeight(0) - 2 >> 1);
        }
    }

    // Performs one step of the startup loading; returns true once every step is done.
    private static boolean loadStartup() {
        switch (loadStep) {
            case 0:
                {
                    busy = true;
                    visited = new boolean[5];
                    halfWidth = screenWidth >> 1;
                    halfHeight = screenHeight >> 1;
                    int count;
                    // Every font table is sized by fontCount, but only index 0 is filled here.
                    glyphImages = new Image[count = fontCount];
                    glyphSets = new String[count];
                    glyphOffsets = new int[count][];
                    fontMetrics = new short[count];
                    baselineFlags = new boolean[count];
                    glyphMetrics = new int[count][];
                    fontAscents = new short[count];
                    fontHasExtras = new boolean[count];
                    glyphExtras = new int[count][][];
                    textColors = new int[count];
                    fontStyles = new int[count];
                    fontSpacings = new int[fontCount];
                    openArchive("/font.bin");
                    // Pack entry 0 is used as the glyph image, and entry 1 holds the glyph metrics
                    // parsed below.
                    Image image = loadImage("/font.bin", 0, 0, 0);
                    byte[] data = readResourceBytes("/font.bin", 1);
                    glyphImages[0] = image;
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    try {
                        // Layout of the metrics: glyph count as a short, then a flags byte. Bit 0
                        // set means one char per glyph, and bit 1 set means each glyph carries
                        // extra ints. Then come the line height and the ascent, as shorts.
                        short glyphCount = stream.readShort();
                        byte fontFlags = stream.readByte();
                        baselineFlags[0] = (fontFlags & 1) == 1;
                        fontHasExtras[0] = (fontFlags & 2) == 2;
                        fontMetrics[0] = stream.readShort();
                        fontAscents[0] = stream.readShort();
                        int[] widths = glyphMetrics[0] = new int[glyphCount];
                        // Each glyph maps one char, or a pair of chars when the flag is clear
                        int charShift = baselineFlags[0] ? 0 : 1;
                        // Glyph g's chars sit at g << charShift. With pairs, 40 glyphs need 80
                        // chars, at indexes 2g and 2g + 1.
                        char[] chars = new char[glyphCount << charShift];
                        int[] offsets = glyphOffsets[0] = new int[glyphCount];
                        int[][] extras = glyphExtras[0] = new int[glyphCount][];
                        // Per glyph: one or two chars, then an optional signed byte count followed
                        // by that many ints, then an int offset and an int width.
                        for (int glyph = 0; glyph < glyphCount; glyph++) {
                            chars[glyph << charShift] = stream.readChar();
                            if (charShift > 0) {
                                chars[(glyph << charShift) + 1] = stream.readChar();
                            }
                            if (fontHasExtras[0]) {
                                // The count is a signed byte. A value above 127 reads as negative,
                                // and the array allocation then throws into the catch below.
                                byte extraCount = stream.readByte();
                                extras[glyph] = new int[extraCount];
                                for (int e = 0; e < extraCount; e++) {
                                    extras[glyph][e] = stream.readInt();
                                }
                            }
                            offsets[glyph] = stream.readInt();
                            widths[glyph] = stream.readInt();
                        }
                        glyphSets[0] = String.valueOf(chars);
                        stream.close();
                    } catch (Exception e) {}
                    textColors[0] = -1;
                    fontStyles[0] = 0;
                    fontSpacings[0] = fontHeight(0);
                    textColors[0] = -1;
                    break;
                }
            case 1:
                {
                    String path = "/t.t";
                    setOverlayFrame(0);
                    setOverlayFrame(-1);
                    // The text table read here feeds the resolveText calls in step 3 and in loadGame.
                    loadStringTable(new DataInputStream(midlet.getClass().getResourceAsStream(path)));
                    break;
                }
            case 2:
                // Subtracts from the current value, so running this step again on a 320-wide
                // screen would shrink the area by another 24.
                if (screenWidth == 320) {
                    tableHeight -= 24;
                }
                // With width 240 the added term is 30 + 15 = 45. On a 320-high screen this gives
                // 365 - tableHeight.
                cupY = screenHeight - tableHeight + (halfWidth >> 2) + (halfWidth >> 3);
                cupFrom = new int[5];
                cupHasBall = new boolean[5];
                cupTo = new int[5];
                cupLane = new int[5];
                characterFrames = new int[3];
                characterTimers = new int[3];
                hostSlideLimits = new int[3];
                for (int i = 0; i < 3; i++) {
                    // Moves each base row by the cup row's distance from the bottom edge, plus
                    // halfHeight / 32. Rows are clamped to at least 1. With height 320 and
                    // cupY 300, row 0 is 151 - 20 + 5 = 136.
                    hostSlideLimits[i] = hostHeight[i] - (screenHeight - cupY) + (halfHeight >> 5);
                    if (hostSlideLimits[i] < 1) {
                        hostSlideLimits[i] = 1;
                    }
                }
                difficulty = new int[3];
                cells = new int[60];
                // Puts the board's left edge 192 px in from the right. For example, 48 at width
                // 240.
                minX = screenWidth - 192;
                activeSlots = new int[8];
                sparkX = new int[8];
                sparkY = new int[8];
                for (int i = 0; i < 8; i++) {
                    activeSlots[i] = 0;
                }
                // These take the size columnCount has when this step runs; a later change to it
                // does not resize them.
                mapTiles = new int[columnCount];
                gapXs = new int[columnCount];
                dropOffsets = new int[columnCount];
                bulletXs = new int[3];
                // Converts queueY from a distance above the bottom edge into a y coordinate.
                // For example, 40 on a 320-high screen gives 280. Running this step a second time
                // would convert it back.
                queueY = screenHeight - queueY;
                levelSizes = new int[3];
                baseY = screenHeight - 36;
                climberX = screenWidth - 81;
                bubbleSizes = new int[8];
                bubbleX = new int[8];
                bubbleY = new int[8];
                bubbleKinds = new int[8];
                titlePartFrames = new int[3];
                cooldowns = new int[3];
                // Steps 4 to 8 all read from /g.bin, which is closed in step 8. No other pack is
                // opened in between.
                openArchive("/g.bin");
                break;
            case 3:
                bestScores = new int[5][5];
                bestNames = new char[5][5][5];
                // Needs the font from step 0 and the text table from step 1, so this step has to
                // come after both.
                countLabelWidth = measureChars(0, resolveText(46), 0, resolveText(46).length);
                namePromptWidth = measureChars(0, resolveText(4), 0, resolveText(4).length);
                // The width of 'W' plus 2 px, used as a per-character width.
                charWidth = measureChar(0, 'W', false) + 2;
                playerLabelWidth = measureChars(0, resolveText(45), 0, resolveText(45).length);
                promptWidth = measureChars(0, resolveText(47), 0, resolveText(47).length);
                clearedTextWidth = measureChars(0, resolveText(16), 0, resolveText(16).length);
                break;
            case 4:
                cursorWidth = (cursorSprite = new TileSheet(10, 1, loadImage("/g.bin", 0, 0, 0))).tileWidth;
                cornerIcon = loadImage("/g.bin", 7, 0, 0);
                break;
            case 5:
                skaterSprites = new TileSheet[3];
                itemX = new int[60];
                itemY = new int[60];
                itemKinds = new int[60];
                skaterX = new int[3];
                skaterY = new int[3];
                scores = new int[3];
                playerNames = new char[3][];
                triesLeft = new int[3];
                nameLetters = new int[3][5];
                break;
            case 6:
                (titlePartSprites = new TileSheet[3])[0] = new TileSheet(1, 3, loadImage("/g.bin", 3, 0, 0));
                break;
            case 7:
                titlePartSprites[1] = new TileSheet(1, 3, loadImage("/g.bin", 4, 0, 0));
                titlePartSprites[2] = new TileSheet(1, 3, loadImage("/g.bin", 5, 0, 0));
                break;
            case 8:
                {
                    loadingImage = loadImage("/g.bin", 6, 0, 0);
                    tokenSprite = new TileSheet(3, 1, loadImage("/g.bin", 1, 0, 0));
                    closeArchive();
                    loadGame();
                    break;
                }
            case 9:
                images = new Image[3];
                trackTotal = 0;
                for (int i = 0; i < 16; i++) {
                    // Adds each track length times 16. The sixteen lengths sum to 360, so
                    // trackTotal is 5760.
                    trackTotal += segmentLengths[i] << 4;
                }
                racerSprites = new TileSheet[3];
                runnerX = new int[3];
                runnerY = new int[3];
                jumpPhases = new int[3];
                racerX = new int[3];
                racerY = new int[3];
                jumpX = new int[3];
                break;
            case 10:
                loadSounds(true);
                break;
            case 11:
                // No stored settings yet: write the defaults
                if (!loadPrefs()) {
                    setVolume(true, 80);
                    setVolume(false, 80);
                    savePrefs();
                }
                break;
            case 12:
                canContinue = false;
                newSession = true;
                busy = false;
                break;
            default:
                break;
        }
        // After step 12 runs the counter is held at 12. Any further call runs step 12 again and
        // returns true again.
        if (++loadStep > 12) {
            loadStep = 12;
            return true;
        }
        return false;
    }

    // Performs one step of loading the selected game; returns true once every step is done.
    private static boolean advanceUpdate() {
        switch (loadStep) {
            case 0:
                busy = true;
                releaseGameResources();
                // Scores, lives, names and the round restart only when newSession is set. Step 10
                // sets it to true again, so it stays on for the next load unless it is cleared
                // between loads.
                if (newSession) {
                    currentPlayer = 0;
                    for (int i = 0; i < 3; i++) {
                        scores[i] = 0;
                        setScore(0);
                        triesLeft[i] = 3;
                    }
                    // Names come from fixed entries of the text table read in startup step 1.
                    playerNames[0] = resolveText(15);
                    playerNames[1] = resolveText(58);
                    playerNames[2] = resolveText(44);
                    attemptCount = 0;
                }
                break;
            case 2:
                if (newSession) {
                    if (gameMode == 0) {
                        charge = 0;
                        for (int i = 0; i < 3; i++) {
                            jumpPhases[i] = 0;
                        }
                        duckTimer = 0;
                        heroJump = 0;
                        trackOffset = 0;
                        lastResult = -1;
                        raceState = 0;
                    }
                    if (gameMode == 1) {
                        cupCount = 2;
                        // For example, a 240-wide screen gives lanes 120 wide, with a half width
                        // of 60.
                        firstCupX = (cupSpacing = screenWidth / cupCount) >> 1;
                        for (int i = 0; i < cupCount; i++) {
                            cupFrom[i] = i;
                            cupTo[i] = i;
                            cupHasBall[i] = false;
                        }
                        // The marked cup is also kept in selectedCup below.
                        int target = nextRandomBelow(cupCount);
                        cupHasBall[target] = true;
                        swapDuration = 100;
                        swapTimer = 0;
                        swapping = true;
                        liftHeight = 6144;
                        revealHeight = 6144;
                        shuffleLanes();
                        ballResting = false;
                        hostSlide = 0;
                        liftDone = false;
                        wrongPick = false;
                        characterFrames[0] = 2;
                        selectedCup = target;
                        cupsState = 4;
                    }
                    if (gameMode == 2) {
                        courseState = 0;
                    }
                    if (gameMode == 3) {
                        beltState = 0;
                    }
                    if (gameMode == 4) {
                        liftState = 0;
                    }
                }
                break;
            case 3:
                if (gameMode == 0) {
                    openArchive("/g1.bin");
                    // Racer i uses pack image (i + currentPlayer) % 3, so racer 0 always gets image
                    // currentPlayer. For currentPlayer 2 the racers use images 2, 0 and 1.
                    racerSprites[0] = new TileSheet(8, 1, loadImage("/g1.bin", 0 + currentPlayer % 3, 0, 0));
                    racerSprites[1] = new TileSheet(8, 1, loadImage("/g1.bin", 0 + (1 + currentPlayer) % 3, 0, 0));
                    racerSprites[2] = new TileSheet(8, 1, loadImage("/g1.bin", 0 + (2 + currentPlayer) % 3, 0, 0));
                    foregroundImage = loadImage("/g1.bin", 14, 0, 0);
                }
                if (gameMode == 1) {
                    openArchive("/g2.bin");
                    cupImage = loadImage("/g2.bin", 7, 0, 0);
                    // A zero height means not yet measured, so the image is measured only on the
                    // first cup load.
                    if (cupHeight == 0) {
                        cupHeight = cupImage.getHeight();
                    }
                }
                if (gameMode == 2) {
                    openArchive("/g3.bin");
                    itemSprite = new TileSheet(3, 1, loadImage("/g3.bin", 6, 0, 0));
                }
                if (gameMode == 3) {
                    openArchive("/g4.bin");
                    boardImage = loadImage("/g4.bin", 0, 0, 0);
                    // boardTop and boardMargin are worked out only while boardTop is still 0.
                    if (boardTop == 0) {
                        boardTop = screenHeight - boardImage.getHeight();
                        // The shift applies to the whole difference, and screenHeight - boardTop
                        // is the board image height. A 160-high image gives a margin of (160 -
                        // 136) >> 1 = 12, and shorter images clamp to 0.
                        if ((boardMargin = screenHeight - boardTop - 136 >> 1) < 0) {
                            boardMargin = 0;
                        }
                    }
                }
                if (gameMode == 4) {
                    openArchive("/g5.bin");
                    waterImage = loadImage("/g5.bin", 3, 0, 0);
                }
                break;
            case 4:
                if (gameMode == 0) {
                    hurdleSprite = new TileSheet(2, 1, loadImage("/g1.bin", 8, 0, 0));
                }
                if (gameMode == 1) {
                    ballImage = loadImage("/g2.bin", 4, 0, 0);
                }
                if (gameMode == 2) {
                    obstacleSprite = new TileSheet(3, 1, loadImage("/g3.bin", 7, 0, 0));
                }
                if (gameMode == 3) {
                    ceilingImage = loadImage("/g4.bin", 6, 0, 0);
                }
                if (gameMode == 4) {
                    // Players 1 and 2 share helper image 0. Any other currentPlayer leaves helperSprite
                    // null, since it was cleared in step 0.
                    switch (currentPlayer) {
                        case 0:
                            helperSprite = new TileSheet(3, 1, loadImage("/g5.bin", 1, 0, 0));
                            break;
                        case 1:
                            helperSprite = new TileSheet(3, 1, loadImage("/g5.bin", 0, 0, 0));
                            break;
                        case 2:
                            helperSprite = new TileSheet(3, 1, loadImage("/g5.bin", 0, 0, 0));
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 5:
                if (gameMode == 0) {
                    heroSprite = new TileSheet(3, 1, loadImage("/g1.bin", 10, 0, 0));
                    bonusImage = loadImage("/g1.bin", 15, 0, 0);
                    if (bonusWidth == 0) {
                        bonusWidth = bonusImage.getWidth();
                    }
                }
                if (gameMode == 1) {
                    cupShadowImage = loadImage("/g2.bin", 8, 0, 0);
                }
                if (gameMode == 2) {
                    skaterSprites[0] = new TileSheet(4, 1, loadImage("/g3.bin", 0 + currentPlayer % 3, 0, 0));
                    skaterSprites[1] = new TileSheet(4, 1, loadImage("/g3.bin", 0 + (1 + currentPlayer) % 3, 0, 0));
                    skaterSprites[2] = new TileSheet(4, 1, loadImage("/g3.bin", 0 + (2 + currentPlayer) % 3, 0, 0));
                }
                if (gameMode == 3) {
                    tileSprite = new TileSheet(loadImage("/g4.bin", 3, 0, 0), 32, 32);
                }
                if (gameMode == 4) {
                    switch (currentPlayer) {
                        case 0:
                            climberSprite = new TileSheet(3, 1, loadImage("/g5.bin", 0, 0, 0));
                            break;
                        case 1:
                            climberSprite = new TileSheet(3, 1, loadImage("/g5.bin", 1, 0, 0));
                            break;
                        case 2:
                            climberSprite = new TileSheet(3, 1, loadImage("/g5.bin", 2, 0, 0));
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 6:
                if (gameMode == 0) {
                    runBackdropImage = loadImage("/g1.bin", 7, 0, 0);
                    cloudImage = loadImage("/g1.bin", 9, 0, 0);
                }
                if (gameMode == 1) {
                    backdropImage = loadImage("/g2.bin", 3, 0, 0);
                }
                if (gameMode == 2) {
                    wallImage = loadImage("/g3.bin", 3, 0, 0);
                }
                if (gameMode == 3) {
                    launcherSprite = new TileSheet(2, 1, loadImage("/g4.bin", 1, 0, 0));
                }
                if (gameMode == 4) {
                    boatImage = loadImage("/g5.bin", 7, 0, 0);
                }
                break;
            case 7:
                if (gameMode == 0) {
                    // Slot (k + currentPlayer) % 3 gets pack image 3 + k, so the player's own slot
                    // always holds image 3.
                    images[currentPlayer % 3] = loadImage("/g1.bin", 3, 0, 0);
                    images[(1 + currentPlayer) % 3] = loadImage("/g1.bin", 4, 0, 0);
                    images[(2 + currentPlayer) % 3] = loadImage("/g1.bin", 5, 0, 0);
                    hillSprite = new TileSheet(2, 1, loadImage("/g1.bin", 18, 0, 0));
                }
                if (gameMode == 1) {
                    // Uses pack entries 0 to 2, one per player.
                    charactersImage = loadImage("/g2.bin", 0 + currentPlayer, 0, 0);
                }
                if (gameMode == 2) {
                    borderSprite = new TileSheet(1, 1, loadImage("/g3.bin", 5, 0, 0));
                }
                if (gameMode == 3) {
                    pointerImage = loadImage("/g4.bin", 5, 0, 0);
                }
                if (gameMode == 4) {
                    birdSprite = new TileSheet(3, 2, loadImage("/g5.bin", 5, 0, 0));
                }
                break;
            case 8:
                if (gameMode == 0) {
                    groundImage = loadImage("/g1.bin", 17, 0, 0);
                    fenceImage = loadImage("/g1.bin", 16, 0, 0);
                    // Measured only while fenceWidth is not yet positive.
                    if (fenceWidth <= 0) {
                        fenceWidth = fenceImage.getWidth();
                    }
                }
                if (gameMode == 1) {
                    arrowImage = loadImage("/g2.bin", 6, 0, 0);
                }
                if (gameMode == 2) {
                    postSprite = new TileSheet(1, 1, loadImage("/g3.bin", 4, 0, 0));
                }
                if (gameMode == 3) {
                    frameImage = loadImage("/g4.bin", 2, 0, 0);
                }
                if (gameMode == 4) {
                    hudBarImage = loadImage("/g5.bin", 9, 0, 0);
                    rodImage = loadImage("/g5.bin", 8, 0, 0);
                }
                break;
            case 9:
                if (gameMode == 0) {
                    heroShadow = loadImage("/g1.bin", 6, 0, 0);
                    // The two rivals are the characters the player did not pick
                    if (currentPlayer == 0) {
                        rivalImage1 = loadImage("/g1.bin", 12, 0, 0);
                        rivalImage2 = loadImage("/g1.bin", 13, 0, 0);
                    } else if (currentPlayer == 1) {
                        rivalImage1 = loadImage("/g1.bin", 11, 0, 0);
                        rivalImage2 = loadImage("/g1.bin", 13, 0, 0);
                    } else {
                        rivalImage1 = loadImage("/g1.bin", 11, 0, 0);
                        rivalImage2 = loadImage("/g1.bin", 12, 0, 0);
                    }
                    // The width minus an eighth of it; a 40 px rival gives 35.
                    rivalSpacing = rivalImage1.getWidth() - (rivalImage1.getWidth() >> 3);
                    closeArchive();
                }
                if (gameMode == 1) {
                    tableImage = loadImage("/g2.bin", 5, 0, 0);
                    closeArchive();
                }
                if (gameMode == 2) {
                    // The player images come from the race pack. This game therefore closes its
                    // own pack, opens /g1.bin for those three images, and closes it again.
                    closeArchive();
                    openArchive("/g1.bin");
                    images[currentPlayer % 3] = loadImage("/g1.bin", 3, 0, 0);
                    images[(1 + currentPlayer) % 3] = loadImage("/g1.bin", 4, 0, 0);
                    images[(2 + currentPlayer) % 3] = loadImage("/g1.bin", 5, 0, 0);
                    closeArchive();
                }
                if (gameMode == 3) {
                    launcherBase = loadImage("/g4.bin", 4, 0, 0);
                    closeArchive();
                }
                if (gameMode == 4) {
                    baitSprite = new TileSheet(1, 1, loadImage("/g5.bin", 6, 0, 0));
                    hudFillImage = loadImage("/g5.bin", 4, 0, 0);
                    closeArchive();
                }
                break;
            case 10:
                if (newSession) {
                    if (gameMode == 0) {
                        int offset = 0;
                        for (int i = 0; i < 3; i++) {
                            if (i > 0) {
                                // Each following racer sits further left by half of its own width
                                // plus half of the previous one, minus 16. It then gains 4 px for
                                // every full 256 of (screenWidth - 9). That bonus is 0 at width
                                // 240 and 4 at width 320.
                                offset += (racerSprites[i].tileWidth >> 1) + (racerSprites[i - 1].tileWidth >> 1) - 8 - 8 + (screenWidth - 9 >> 8 << 2);
                            }
                            // Positions are stored shifted left by 8, the same as the y values and
                            // heroPosX. The shift applies to the whole difference. With a width of
                            // 240, a racer 0 width of 32 and offset 0, this is (240 - 112 - 16) <<
                            // 8 = 28672.
                            racerX[i] = screenWidth - 112 - (racerSprites[0].tileWidth >> 1) - offset << 8;
                            racerY[i] = screenHeight - 128 - racerSprites[i].tileHeight + 32 << 8;
                            jumpPhases[i] = 0;
                            jumpX[i] = -100;
                        }
                        runnerCount = 1;
                        fallAngle = 0;
                        remaining = 0;
                        // Half the hero width plus halfWidth / 32, shifted by 8. At width 176
                        // with a 24 px hero this is (12 + 2) << 8 = 3584. At widths 120 and 240
                        // only the half width is kept.
                        heroPosX = (heroSprite.tileWidth >> 1) + (halfWidth >> 5) << 8;
                        if (screenWidth == 120 || screenWidth == 240) {
                            heroPosX = heroSprite.tileWidth << 7;
                        }
                        heroPosY = screenHeight - 128 - heroSprite.tileHeight + 32 << 8;
                        heroJump = 0;
                        bgOffset = 0;
                        bonusX = 1664;
                        spacingIndex = 0;
                        bonusVisible = true;
                        bonusCount = 0;
                        updateRunners(0);
                    }
                    if (gameMode == 2) {
                        if (itemHeightOffset == 0) {
                            // Worked out once, with 0 meaning not yet set. The item rises 7/8
                            // of its height and the obstacle 3/4 of its height.
                            itemHeightOffset = itemSprite.tileHeight - (itemSprite.tileHeight >> 3);
                            bigItemHeightOffset = obstacleSprite.tileHeight - (obstacleSprite.tileHeight >> 2);
                        }
                        for (int i = 0; i < 3; i++) {
                            difficulty[i] = 1;
                        }
                        buildTrack(currentPlayer);
                    }
                    if (gameMode == 3) {
                        bulletCount = 1;
                        resetRound();
                    }
                    if (gameMode == 4) {
                        for (int i = 0; i < 3; i++) {
                            levelSizes[i] = 1;
                        }
                        initStage(currentPlayer);
                    }
                }
                newSession = true;
                busy = false;
                break;
            default:
                break;
        }
        // Steps 1, 11 and 12 have no case and only advance the counter. The game is therefore
        // ready after the thirteenth call, once step 12 has gone by.
        loadStep++;
        // Stamped after every step, so it holds the time the latest step finished.
        frameStartTime = System.currentTimeMillis();
        if (loadStep > 12) {
            loadStep = 12;
            return true;
        }
        return false;
    }

    /**
     * Drops every game's images and sprites, so loading one game never keeps another's assets. The
     * images, racerSprites and skaterSprites arrays keep their length and only their slots are
     * cleared. Those arrays are created in loadStartup steps 5 and 9, so this must not run before
     * startup loading has passed step 9.
     */
    private static void releaseGameResources() {
        for (int i = 0; i < 3; i++) {
            images[i] = null;
        }
        for (int i = 0; i < 3; i++) {
            racerSprites[i] = null;
        }
        hurdleSprite = null;
        heroSprite = null;
        runBackdropImage = null;
        groundImage = null;
        fenceImage = null;
        cloudImage = null;
        hillSprite = null;
        rivalImage1 = null;
        rivalImage2 = null;
        bonusImage = null;
        heroShadow = null;
        foregroundImage = null;
        cupImage = null;
        ballImage = null;
        cupShadowImage = null;
        backdropImage = null;
        tableImage = null;
        charactersImage = null;
        arrowImage = null;
        for (int i = 0; i < 3; i++) {
            skaterSprites[i] = null;
        }
        wallImage = null;
        postSprite = null;
        borderSprite = null;
        itemSprite = null;
        obstacleSprite = null;
        tileSprite = null;
        boardImage = null;
        ceilingImage = null;
        launcherBase = null;
        pointerImage = null;
        frameImage = null;
        launcherSprite = null;
        helperSprite = null;
        climberSprite = null;
        waterImage = null;
        boatImage = null;
        birdSprite = null;
        hudBarImage = null;
        baitSprite = null;
        rodImage = null;
        hudFillImage = null;
        // Asks for collection so the dropped images can be reclaimed before the next game's assets
        // load.
        System.gc();
        System.gc();
    }

    private static char[] resultsText() {
        StringBuffer buffer = new StringBuffer();
        for (int line = 0; line < playerCount; line++) {
            buffer.append(playerNames[line]);
            buffer.append(" ... ");
            buffer.append(scores[line]);
            // Each entry ends with a single backslash as a separator.
            buffer.append("\\");
        }
        return buffer.toString().toCharArray();
    }

    /**
     * This returns the next player after currentPlayer, wrapping at playerCount, whose triesLeft entry
     * is non-negative. currentPlayer itself is tried last, and -1 means no player qualifies.
     * currentPlayer must be in 0..playerCount−1.
     */
    private static int findNextPlayer() {
        int next = currentPlayer + 1;
        if (next == playerCount) next = 0;
        if (triesLeft[next] >= 0) return next;
        while (next != currentPlayer) {
            next++;
            if (next == playerCount) next = 0;
            if (triesLeft[next] >= 0) return next;
        }
        return -1;
    }

    private static boolean isWaitingForKey() {
        // The pause is lifted only by the first call after hasInput was cleared, and only for
        // action codes 9 or 10. Later calls just report the pause state.
        if (paused && (actionCode == 9 || actionCode == 10) && !hasInput) {
            paused     = false;
            actionCode = 0;
        }
        hasInput   = true;
        return paused;
    }

    private static int findObstacle(int pos, int size) {
        int base   = pos >> 8;
        int offset = 0;
        int start, end;
        for (int segment = 0; segment < 16; segment++) {
            offset += segmentLengths[segment] << 4;
            // This is a hit when the centre, base + size/2, lies strictly between a boundary and
            // boundary + fenceWidth. Boundaries are trackOffset plus the running sum of lengths times 16,
            // so segment 0 sits at trackOffset + 416 and segment 1 at trackOffset + 752. The first segment that matches
            // wins, and -1 comes back when none does.
            if ((start = trackOffset     + offset) + fenceWidth > base + (size >> 1) && start < base + (size >> 1)) return segmentTypes[segment];
            if ((end   = start + trackTotal ) + fenceWidth > base + (size >> 1) && end   < base + (size >> 1)) return segmentTypes[segment];
        }
        return -1;
    }

    private static void updateRunners(int speed) {
        if (speed > 255) speed = 255;
        int limit = 168 + (racerX[0] >> 16);
        if (limit > 255) limit = 255;
        int delta;
        if (raceState == 1) {
            // Charge changes only on even tick values, by speed >> 7 but at least 1, and stays
            // within 0..limit. limit is 168 plus racerX[0] >> 16, capped at 255.
            if ((tick & 1) == 0 && charge < limit) {
                if ((delta = speed >> 7) < 1) delta = 1;
                if ((charge += delta) > limit) charge = limit;
            }
        } else if ((tick & 1) == 0 && charge > 0) {
            if ((delta = speed >> 7) < 1) delta = 1;
            if ((charge -= delta) < 0) charge = 0;
        }
        int energyBase = charge;
        if (energyBase < 168) energyBase = 168;
        // charge counts as at least 168 here. Charge 200 with speed 128 gives a scale of 100.
        int scale = energyBase * speed >> 8;
        for (int runner = 0; runner < 3; runner++) {
            int trigger = 0;
            if (runner == 0 && raceState == 1 && jumpPhases[0] == 0 && direction == 1) {
                trigger = 1;
            } else if (runner > 0 && racerX[runner] > jumpX[runner - 1] && racerX[runner] < jumpX[runner - 1] + 2048) {
                trigger = 1;
            }
            if (runner == 0 && raceState == 1) {
                if (duckTimer == 0 && direction == 3) duckTimer = 1;
                if (duckTimer > 1  && direction != 3) duckTimer = 0;
            }
            if (trigger != 0) {
                if (runner == 0) playSfx(0);
                jumpPhases[runner] = scale;
                jumpX[runner]   = racerX[runner];
                if (runner > 0) jumpX[runner - 1] = 0;
            }
            // A jump phase runs while it is positive. It stops once its integer part passes 200,
            // which means at 51456 or more.
            if (jumpPhases[runner] > 0 && (jumpPhases[runner] += scale) >> 8 > 200) jumpPhases[runner] = 0;
            if (runner == 0 && duckTimer > 0 && duckTimer >> 8 < 240) duckTimer += scale;
        }
        // The probe point is heroPosX plus 3/8 of the hero width in 8.8. Width 32 adds 4096 − 1024 =
        // 3072, which is 12 pixels, and findObstacle then adds half the width again.
        if (heroJump == 0 && charge > 84 && (raceState == 1 || raceState == 2) && (tick & 3) == 0 && findObstacle(heroPosX + (heroSprite.tileWidth << 7) - (heroSprite.tileWidth << 5), heroSprite.tileWidth) == 0) {
            heroJump = scale;
        }
        if (heroJump == 0 && (raceState == 3 || raceState == 2)) heroJump = scale;
        if (heroJump > 0 && (heroJump += scale) >> 8 > 200)      heroJump = 0;
        int shift = charge * speed >> 8;
        for (int k = 0; k < 3; k++) {
            racerX[k]      += shift;
            runnerX[k]  = racerX[k] >> 8;
            runnerY[k]  = racerY[k] >> 8;
        }
        heroX   = (heroPosX  += shift) >> 8;
        heroY   = heroPosY >> 8;
        // The background moves opposite to everything else.
        scrollX = (bgOffset -= shift) >> 8;
    }

    private static void loadLevel(int stage) {
        setOverlayFrame(0);
        int savedState   = state;
        // The state is held at 99 for the load and restored afterwards. Because the field is
        // volatile, other threads see the change at once.
        state       = 99;
        if (stage == 1) {
            // Dropping the old image before System.gc lets its memory be reclaimed before the
            // replacement loads.
            rivalImage1 = null;
        } else if (stage == 2) {
            rivalImage2    = null;
        }
        System.gc();
        if (stage == 1) {
            openArchive("/g1.bin");
            rivalImage1  = loadImage("/g1.bin", 11, 0, 0);
            closeArchive();
            // This is seven eighths of the width, so 64 gives 56.
            rivalSpacing = rivalImage1.getWidth() - (rivalImage1.getWidth() >> 3);
        } else if (stage == 2) {
            openArchive("/g1.bin");
            rivalImage2     = loadImage("/g1.bin", 12, 0, 0);
            closeArchive();
            rivalSpacing = rivalImage2.getWidth() - (rivalImage2.getWidth() >> 3);
        }
        // rotate the three sprite/image slots left by one
        TileSheet lastSprite = racerSprites[0];
        Image  lastImage  = images[0];
        int offset = 0;
        for (int i = 0; i < 3; i++) {
            if (i < 2) {
                racerSprites[i] = racerSprites[i + 1];
                images[i]       = images[i + 1];
            } else {
                racerSprites[2] = lastSprite;
                images[2]       = lastImage;
            }
            // Spacing is the two half widths minus 16, plus 4 for each full 256 pixels of
            // screenWidth − 9. Width 240 adds 0 and width 320 adds 4.
            if (i > 0) offset += (racerSprites[i].tileWidth >> 1) + (racerSprites[i - 1].tileWidth >> 1) - 8 - 8 + (screenWidth - 9 >> 8 << 2);
            // The << 8 applies to the whole difference, turning the pixel position into 8.8.
            // racerSprites[0] is already the rotated sprite at this point.
            racerX[i] = screenWidth - 112 - (racerSprites[0].tileWidth >> 1) - offset << 8;
            racerY[i] = screenHeight - 128 - racerSprites[i].tileHeight + 32 << 8;
            jumpPhases[i] = 0;
            jumpX[i] = -100;
        }
        duckTimer      = 0;
        runnerCount    = 1;
        fallAngle    = 0;
        remaining        = 0;
        heroPosX         = (heroSprite.tileWidth >> 1) + (halfWidth >> 5) << 8;
        if (screenWidth == 120 || screenWidth == 240) heroPosX = heroSprite.tileWidth << 7;
        heroPosY    = screenHeight - 128 - heroSprite.tileHeight + 32 << 8;
        charge        = 0;
        heroJump        = 0;
        trackOffset         = 0;
        bgOffset      = 0;
        bonusX   = 1664;
        spacingIndex   = 0;
        bonusVisible  = true;
        bonusCount      = 0;
        // With speed 0, shift and scale are both 0, so no position moves. The call only refreshes
        // the pixel copies (runnerX, heroX, scrollX) from the values set above.
        updateRunners(0);
        currentPlayer  = stage;
        setScore(0);
        state    = savedState;
        setOverlayFrame(-1);
    }

    private static void shuffleLanes() {
        for (int lane = 0; lane < cupCount; lane++) {
            if (ballResting) {
                int match;
                // This finds the lane whose old id equals this lane's new value, falling back to
                // the last lane. The collected flag is carried along with the swap.
                for (match = 0; cupTo[lane] != cupFrom[match] && match < cupCount - 1; match++) ;
                boolean tmp = cupHasBall[lane];
                cupHasBall[lane]  = cupHasBall[match];
                cupHasBall[match] = tmp;
            }
            cupFrom[lane] = cupTo[lane];
        }
        int first = nextRandomBelow(cupCount);
        int second;
        // This forces two different lanes when cupCount is at least 2. With a single lane both
        // stay 0.
        if ((second = nextRandomBelow(cupCount)) == first) second = (first + 1) % cupCount;
        cupTo[first]  = cupFrom[second];
        cupTo[second] = cupFrom[first];
        for (int lane = 0; lane < cupCount; lane++) {
            if (first != lane && second != lane) cupTo[lane] = cupFrom[lane];
        }
        // This is the distance between the swapped ids, and 1 means neighbours.
        speedLevel = absValue(cupFrom[first] - cupTo[first]);
        for (int lane = 0; lane < cupCount; lane++) {
            if      (lane == first)  cupLane[lane] = -1;
            else if (lane == second) cupLane[lane] =  1;
            else                     cupLane[lane] =  0;
        }
        int hit = 0, idx = 0;
        int keyA = -1, keyB = -1, keyC = -1;
        if (cupCount == 2)       { keyA = 0; keyB = 1; keyC = 1; }
        else if (cupCount == 3)  { keyA = 1; keyB = 1; keyC = 1; }
        else if (cupCount == 4)  { keyA = 1; keyB = 2; keyC = 2; }
        else if (cupCount > 4)   { keyA = 1; keyB = 3; }
        for (; idx < cupCount && hit == 0; idx++) {
            if ((cupFrom[idx] == keyA && cupHasBall[idx]) || (cupFrom[idx] == keyB && cupHasBall[idx]) || (cupFrom[idx] == keyC && cupHasBall[idx])) hit = 1;
        }
        // A new active round starts only when none is running, so two rounds never follow each
        // other. It also needs a collected key lane, swapsLeft over 3, a swap of neighbouring ids
        // and a 1-in-6 draw.
        if (!ballResting && hit != 0 && swapsLeft > 3 && speedLevel < 2 && nextRandomBelow(6) == 0) {
            ballResting = true;
        } else {
            ballResting = false;
        }
    }

    private static void enterLevel(int level) {
        if (currentPlayer >= level && cupCount < 5) {
            int count = cupCount + 1;
            cupCount = count;
            if (count > 5) cupCount = 5;
            // Lanes share the screen width equally. Width 240 with 4 lanes gives 60, and half of
            // that is 30.
            firstCupX    = (cupSpacing = screenWidth / cupCount) >> 1;
            for (int lane = 0; lane < cupCount; lane++) {
                cupFrom[lane]       = lane;
                cupTo[lane]         = lane;
                cupHasBall[lane] = false;
            }
            int first = nextRandomBelow(cupCount);
            cupHasBall[first] = true;
            shuffleLanes();
            selectedCup = first;
        }
        if (currentPlayer != level) {
            setOverlayFrame(0);
            int savedState = state;
            state    = 99;
            charactersImage    = null;
            System.gc();
            openArchive("/g2.bin");
            // The icon reloads only when the level changes, and the old one is released first.
            charactersImage    = loadImage("/g2.bin", level + 0, 0, 0);
            closeArchive();
            state    = savedState;
            setOverlayFrame(-1);
        }
        attemptCount  = 0;
        currentPlayer  = level;
        setScore(scores[currentPlayer]);
        wrongPick    = false;
        characterFrames[0] = 2;
        cupsState    = 4;
    }

    private static void updateCharacterFrames(int step) {
        if (step > 255) step = 255;
        for (int character = 0; character < 3; character++) {
            if (character == 0) {
                if (characterTimers[character] <= 0) {
                    // A countdown reloads to 3000 plus a random amount below 3000. State −1 marks
                    // its last 200 units.
                    characterTimers[character] = 3000 + nextRandomBelow(3000);
                    if (wrongPick) characterFrames[character] = 3; else characterFrames[character] = 2;
                } else if (characterTimers[character] < 200) {
                    characterFrames[character] = -1;
                } else if (!wrongPick && characterFrames[character] == 2 && nextRandomBelow(256 - step >> 1) == 0) {
                    characterFrames[character] = nextRandomBelow(2);
                }
            } else if (characterTimers[character] <= 0) {
                characterTimers[character] = 3000 + nextRandomBelow(3000);
                characterFrames[character] = 0;
            } else if (characterTimers[character] < 200) {
                characterFrames[character] = -1;
            } else if (characterFrames[character] == 0 && nextRandomBelow(256 - step >> 1) == 0) {
                characterFrames[character] = 1;
            }
            characterTimers[character] -= step;
        }
    }

    private static void updateSkater(int step) {
        if (step > 255) step = 255;
        if (courseState == 1) {
            int inc;
            if ((tick & 1) == 0 && skaterSpeed < skaterTopSpeed) {
                if ((inc = step >> 6) < 1) inc = 1;
                if ((skaterSpeed += inc) > skaterTopSpeed) skaterSpeed = skaterTopSpeed;
            }
        } else if ((tick & 1) == 0 && skaterSpeed > 0) {
            int dec;
            // Speed decays by step >> 5, twice the rise rate, and by at least 1 on each even
            // frame.
            if ((dec = step >> 5) < 1) dec = 1;
            if ((skaterSpeed -= dec) < 0) skaterSpeed = 0;
        }
        int dx  = sinDeg(angle >> 8) * skaterSpeed * step >> 16;
        int deg; int dy = sinDeg((deg = angle >> 8) + 90) * skaterSpeed * step >> 16;
        int px, py;
        skaterPosX += dx;
        skaterPosY += dy;
        px = skaterPosX >> 8;
        py = skaterPosY >> 8;
        int halfW = skaterSprites[0].tileWidth >> 1;
        // bounce off the side and end walls
        if (px + 1 >= 352 - halfW && px - 1 < 352 - halfW) {
            // 360° − a flips the horizontal (sine) step and keeps the vertical one, which reflects
            // the skater off a side wall. The 255 nudge is just under one pixel and moves the skater
            // back out of the one-pixel test window, so the next frame does not bounce again.
            angle = 92160 - angle;
            skaterPosX -= 255;
            courseState  = 2;
            vibrate(180);
            playSfx(3);
        } else if (px - 1 < halfW && px + 1 >= halfW) {
            angle = 92160 - angle;
            skaterPosX += 255;
            courseState  = 2;
            vibrate(180);
            playSfx(3);
        }
        if (py + 1 >= courseLength && py - 1 < courseLength) {
            // Angles are degrees in 8.8 fixed point, so 92160 is 360° and 138240 is 540°. This
            // turns a into 180° − a modulo 360°, which flips the vertical (cosine) step and keeps
            // the horizontal (sine) step, so the skater reflects off the end walls.
            angle = (angle = 138240 - angle) % 92160;
            skaterPosY -= 255;
            courseState  = 2;
            vibrate(180);
            playSfx(3);
        } else if (py - 1 < itemSprite.tileHeight >> 1 && py + 1 >= itemSprite.tileHeight >> 1) {
            angle = (angle = 138240 - angle) % 92160;
            skaterPosY += 255;
            courseState  = 2;
            vibrate(180);
            playSfx(3);
        }
        skaterX[0] = skaterPosX >> 8;
        skaterY[0] = skaterPosY  >> 8;
        int scrollStep = skaterSpeed * step >> 8;
        // The view offset stays within screenWidth − 352..0, since the walls sit at halfW and 352
        // − halfW. It scrolls when the skater passes three quarters of the screen to the right or
        // one quarter to the left. viewX holds the previous frame's pixel value.
        if (viewX > screenWidth - 352 && skaterX[0] + viewX > screenWidth - (screenWidth >> 2)) {
            if ((viewOffsetX -= scrollStep) >> 8 < screenWidth - 352) viewOffsetX = screenWidth - 352 << 8;
        } else if (viewX < 0 && skaterX[0] + viewX < screenWidth >> 2) {
            if ((viewOffsetX += scrollStep) > 0) viewOffsetX = 0;
        }
        if (viewY > screenHeight - courseLength && skaterY[0] + viewY > screenHeight - (screenHeight >> 1)) {
            if ((viewOffsetY -= scrollStep) >> 8 < screenHeight - courseLength) viewOffsetY = screenHeight - courseLength << 8;
        } else if (viewY < 0 && skaterY[0] - skaterSprites[0].tileHeight + viewY < screenHeight >> 1) {
            if ((viewOffsetY += scrollStep) > 0) viewOffsetY = 0;
        }
        if (courseState == 1) {
            int ix = skaterPosX >> 8;
            int iy = skaterPosY  >> 8;
            int idx = 0;
            int found;
            while (true) {
                if (idx < courseItemCount) {
                    if (itemKinds[idx] != 1 && itemKinds[idx] != 0) {
                        if (iy < itemY[idx] - 4 || iy > itemY[idx] + 4 || ix < itemX[idx] - (obstacleSprite.tileWidth >> 1) || ix > itemX[idx] + (obstacleSprite.tileWidth >> 1)) {
                            idx++; continue;
                        }
                        found = itemKinds[idx];
                    } else {
                        // The start (type 0) and the finish (type 1) use a wider box: half the item
                        // width plus a quarter skater width on each side, and ±8 vertically.
                        if (iy < itemY[idx] - 8 || iy > itemY[idx] + 8 || ix < itemX[idx] - (itemSprite.tileWidth >> 1) - (skaterSprites[0].tileWidth >> 2) || ix > itemX[idx] + (itemSprite.tileWidth >> 1) + (skaterSprites[0].tileWidth >> 2)) {
                            idx++; continue;
                        }
                        found = itemKinds[idx];
                    }
                } else {
                    int k = 1;
                    while (true) {
                        if (k >= 3) { found = -1; break; }
                        if (iy >= skaterY[k] - (skaterSprites[k].tileHeight >> 1) - 4 && iy <= skaterY[k] + (skaterSprites[k].tileHeight >> 1) + 4 && ix >= skaterX[k] - (skaterSprites[k].tileWidth >> 1) && ix <= skaterX[k] + (skaterSprites[k].tileWidth >> 1)) {
                            found = 3; break;
                        }
                        k++;
                    }
                }
                // Reaching the finish sets state 4. Any other hit bounces the skater.
                if (found == 1) {
                    courseState = 4;
                } else if (found != -1) {
                    courseState = 2;
                    vibrate(180);
                    playSfx(3);
                    // Adding 46080 (180°) reverses the heading, and the modulo keeps the angle
                    // below 92160.
                    angle = (angle += 46080) % 92160;
                }
                break;
            }
        }
        viewX = viewOffsetX >> 8;
        viewY  = viewOffsetY  >> 8;
    }

    private static void buildTrack(int track) {
        // This is the track length. Difficulty 2 gives 560 + 280 = 840.
        courseLength   = 560 + (560 * difficulty[track] >> 2);
        itemX[0]    = 176 - (itemSprite.tileWidth >> 1);
        itemY[0]    = itemSprite.tileHeight;
        itemKinds[0]  = 0;
        courseItemCount    = 1;
        for (int slot = 1; slot < 59; slot++) {
            if (itemY[slot - 1] < courseLength - itemSprite.tileHeight - borderSprite.tileHeight - 30) {
                itemKinds[slot] = 2;
                // Type 2 entries alternate between the left and right edges, half an item height
                // apart per slot plus random jitter.
                if ((slot & 1) == 0) {
                    itemX[slot] = (itemSprite.tileWidth >> 1) + (postSprite.tileWidth >> 1) + nextRandomBelow(obstacleSprite.tileWidth);
                } else {
                    itemX[slot] = 352 - (itemSprite.tileWidth >> 1) - (postSprite.tileWidth >> 1) - nextRandomBelow(obstacleSprite.tileWidth);
                }
                itemY[slot] = itemY[0] + slot * (itemSprite.tileHeight >> 1) + nextRandomBelow(obstacleSprite.tileWidth);
                courseItemCount++;
            } else {
                break;
            }
        }
        int startCount = courseItemCount;
        for (int k = courseItemCount; k < 59; k++) {
            if (k != startCount && itemY[courseItemCount - 1] >= courseLength - (itemSprite.tileHeight << 1) - borderSprite.tileHeight - 30) break;
            // Odd steps place a pair mirrored around 176 that share one random shift. Even steps
            // place a single entry near the centre.
            if ((k - startCount & 1) == 1) {
                int xShift;
                xShift                 = nextRandomBelow(obstacleSprite.tileWidth);
                itemKinds[courseItemCount]  = 3 + nextRandomBelow(3);
                itemX[courseItemCount]    = 176 - obstacleSprite.tileWidth - 8 - (obstacleSprite.tileWidth >> 1) + xShift;
                itemY[courseItemCount]    = (itemY[0] << 1) + (k - startCount) * ((borderSprite.tileHeight << 1) - (difficulty[track] << 2));
                courseItemCount++;
                itemKinds[courseItemCount]  = 3 + nextRandomBelow(3);
                itemX[courseItemCount]    = 176 + obstacleSprite.tileWidth + 8 - (obstacleSprite.tileWidth >> 1) + xShift;
                itemY[courseItemCount]    = (itemY[0] << 1) + (k - startCount) * ((borderSprite.tileHeight << 1) - (difficulty[track] << 2)) - nextRandomBelow(borderSprite.tileHeight >> 2);
                courseItemCount++;
            } else {
                itemKinds[courseItemCount]  = 3 + nextRandomBelow(3);
                itemX[courseItemCount]    = 176 - obstacleSprite.tileWidth + nextRandomBelow(obstacleSprite.tileWidth << 1);
                itemY[courseItemCount]    = (itemY[0] << 1) + (k - startCount) * ((borderSprite.tileHeight << 1) - (difficulty[track] << 2));
                courseItemCount++;
            }
        }
        // The finish is added once, at the centre, so the track holds exactly one type 1 entry.
        itemX[courseItemCount]    = 176;
        itemY[courseItemCount]    = courseLength - (itemSprite.tileHeight >> 3) - borderSprite.tileHeight;
        itemKinds[courseItemCount]  = 1;
        courseItemCount++;
        // sort the track entries by their y position
        for (int outer = 0; outer < courseItemCount; outer++) {
            for (int inner = outer; inner < courseItemCount; inner++) {
                if (itemY[outer] > itemY[inner]) {
                    int swapY = itemY[outer];
                    itemY[outer] = itemY[inner];
                    itemY[inner] = swapY;
                    int swapX = itemX[outer];
                    itemX[outer] = itemX[inner];
                    itemX[inner] = swapX;
                    int swapType = itemKinds[outer];
                    itemKinds[outer] = itemKinds[inner];
                    itemKinds[inner] = swapType;
                }
            }
        }
        skaterX[1] = 88;
        skaterY[1] = courseLength - borderSprite.tileHeight - (borderSprite.tileHeight >> 2);
        skaterX[2] = 264;
        skaterY[2] = courseLength - borderSprite.tileHeight - (borderSprite.tileHeight >> 2);
        nextRandomBelow(2);
        angle = 0;
        // This is the top speed. Difficulty 5 gives 168, and the cap is 255.
        if ((skaterTopSpeed = 128 + (difficulty[track] << 3)) > 255) skaterTopSpeed = 255;
        skaterSpeed    = 0;
        skaterPosX    = 176 + (skaterSprites[0].tileHeight >> 1) << 8;
        skaterPosY    = itemSprite.tileHeight + (borderSprite.tileHeight >> 2) << 8;
        // The view starts halfway along the overflow. screenWidth 240 gives −112 << 7, which is
        // −56 pixels in 8.8.
        viewOffsetX = -(352 - screenWidth) << 7;
        viewOffsetY  = 0;
        // With step 0 and speed 0 nothing moves. The call fills skaterX[0], skaterY[0] and the
        // pixel view offsets.
        updateSkater(0);
    }

    private static void advanceRoad(int level) {
        setOverlayFrame(0);
        int savedState = state;
        state     = 99;
        // This is the number of left rotations that brings the slot for level to index 0. With
        // current 2 and level 1, (1 + 3 − 2) % 3 = 2. Values of 0..2 keep the sum non-negative.
        int steps      = (level + 3 - currentPlayer) % 3;
        for (int s = 0; s < steps; s++) {
            TileSheet lastSprite = skaterSprites[0];
            Image  lastImage  = images[0];
            for (int k = 0; k < 3; k++) {
                if (k < 2) {
                    skaterSprites[k] = skaterSprites[k + 1];
                    images[k]      = images[k + 1];
                } else {
                    skaterSprites[k] = lastSprite;
                    images[k]      = lastImage;
                }
            }
        }
        // buildTrack reads skaterSprites[0], so the rotation must come first. currentPlayer changes
        // only after the track is built.
        buildTrack(level);
        currentPlayer   = level;
        setScore(scores[currentPlayer]);
        state     = savedState;
        setOverlayFrame(-1);
    }

    private static void resetRound() {
        cellCount = 0;
        addCells(0);
        addCells(1);
        addCells(2);
        addCells(3 + nextRandomBelow(2));
        bulletXs[0] = 1;
        bulletXs[1] = 1;
        bulletXs[2] = 1;
        addCells(0);
        addCells(1);
        addCells(2);
        // bulletXs[t] starts at 1 and gains one per extra group of type t; finishPhase counts it
        // down. Example: bulletCount 3 adds one more group of each of types 0–2, making all three
        // counters 2, and 3 >> 2 adds no type 3/4 piece. With bulletCount 0 the bound (-1) >> 1 is
        // -1 and the middle loop does not run.
        for (int i5 = 0; i5 < (bulletCount >> 1); i5++) {
            addCells(0);
            bulletXs[0] = bulletXs[0] + 1;
        }
        for (int i6 = 0; i6 < ((bulletCount - 1) >> 1); i6++) {
            addCells(1);
            bulletXs[1] = bulletXs[1] + 1;
            addCells(2);
            bulletXs[2] = bulletXs[2] + 1;
        }
        for (int i7 = 0; i7 < (bulletCount >> 2); i7++) {
            addCells(3 + nextRandomBelow(2));
        }
        // Each cell is 32 px wide, so queueLength is the ring length in pixels. It is recomputed
        // wherever cellCount changes.
        queueLength = cellCount << 5;
        queueScroll = 0;
        queueSpeed = 0;
        cooldown = 0;
        dropPhase = 0;
        // Positions are 8.8 fixed point. 352- and 208-wide screens start at three quarters of the
        // width (208 gives 156 px), others at the centre (screenWidth << 7).
        if (screenWidth == 352 || screenWidth == 208) {
            pointerX = (screenWidth - (screenWidth >> 2)) << 8;
        } else {
            pointerX = screenWidth << 7;
        }
        for (int i8 = 0; i8 < columnCount; i8++) {
            mapTiles[i8] = 9;
        }
        slotLayout = 0;
        blinkTimer = 0;
        for (int i9 = 0; i9 < 8; i9++) {
            activeSlots[i9] = 0;
        }
    }

    /**
     * state is held at 99 while the round is rebuilt and restored afterwards. The overlay
     * frame is 0 before and -1 after.
     */
    private static void loadRound(int levelIndex) {
        setOverlayFrame(0);
        int i = state;
        state = 99;
        resetRound();
        currentPlayer = levelIndex;
        setScore(scores[currentPlayer]);
        state = i;
        setOverlayFrame(-1);
    }

    private static boolean allSlotsFree() {
        for (int i = 0; i < columnCount; i++) {
            if (((mapTiles[i] >> 0) & 15) != 9) {
                return false;
            }
        }
        return true;
    }

    /**
     * Types 0–2 use frame type * columnCount + group index; types 3 and up use frame type + 5.
     * Bits 4–7 go to drawTile as its last int argument.
     */
    private static void drawCell(int x, int y, int cell) {
        Graphics graphics = screenGraphics;
        int type = (cell >> 0) & 15;
        if (type <= 2) {
            tileSprite.drawTile(graphics, x, y, (type * columnCount) + ((cell >> 8) & 15), (cell >> 4) & 15, false);
        } else {
            tileSprite.drawTile(graphics, x, y, (type + 8) - 3, (cell >> 4) & 15, false);
        }
    }

    // Each cell packs several 4-bit fields; the shift selects which one.
    private static int getCellField(int shift, int index) {
        return (cells[index] >> shift) & 15;
    }

    /**
     * value must fit in 4 bits; a larger value spills into the next field.
     */
    private static void setCellField(int shift, int index, int value) {
        cells[index] = cells[index] & (~(15 << shift));
        cells[index] = cells[index] | (value << shift);
    }

    /**
     * Takes the first free of the 8 slots; when all are busy the shot is dropped. y starts launcherSprite.tileHeight
     * below the screen in 8.8 fixed point and rises by elapsed * 32 each tick.
     */
    private static void addActiveSlot(int x, int kind) {
        int i = 0;
        while (i < 7 && activeSlots[i] != 0) {
            i++;
        }
        if (activeSlots[i] == 0) {
            activeSlots[i] = kind;
            sparkX[i] = x;
            sparkY[i] = (screenHeight + launcherSprite.tileHeight) << 8;
        }
    }

    /**
     * Adds a group of 3 pieces (types 0 and 1), 2 (type 2) or 1 (type 3 and up), each inserted at
     * a random ring position. Bits 8–11 hold the index within the group and bits 4–7 a random turn
     * 0–3. cells must have room for the grown cellCount.
     */
    private static void addCells(int type) {
        int count = 3;
        if (type == 2) {
            count = 2;
        } else if (type >= 3) {
            count = 1;
        }
        for (int member = 0; member < count; member++) {
            cellCount++;
            int pos = nextRandomBelow(cellCount);
            for (int i3 = cellCount - 1; i3 > pos; i3--) {
                cells[i3] = cells[i3 - 1];
            }
            // Writing 9 first leaves every field above the low nibble at zero before the three
            // nibbles are set.
            cells[pos] = 9;
            setCellField(0, pos, type);
            setCellField(8, pos, member);
            setCellField(4, pos, nextRandomBelow(4));
        }
    }

    /**
     * A running phase is finished first, so its tray is settled before the new tray moves into
     * gapXs. The live tray is cleared so pieces can land during the animation. dropDirection keeps the
     * last placed turn, which picks the animation branch.
     */
    private static void setPhase(int phase) {
        if (dropPhase != 0) {
            finishPhase();
        }
        dropPhase = phase;
        dropProgress = 0;
        dropDirection = slotLayout;
        dropFinished = false;
        dropSpeed = 0;
        for (int i = 0; i < columnCount; i++) {
            dropOffsets[i] = 0;
            gapXs[i] = mapTiles[i];
            mapTiles[i] = 9;
        }
    }

    private static void updateGame(int elapsed) {
        // queueSpeed climbs by elapsed / 2 to 240 while blinkTimer is idle and falls back to 0
        // while it runs, so a misplaced piece slows the scroll.
        if (blinkTimer == 0) {
            if (queueSpeed < 240) {
                queueSpeed += elapsed >> 1;
                if (queueSpeed > 240) {
                    queueSpeed = 240;
                }
            }
        } else if (queueSpeed > 0) {
            queueSpeed -= elapsed >> 1;
            if (queueSpeed < 0) {
                queueSpeed = 0;
            }
        }
        if (cellCount > 7) {
            // Walks downward so shifting the tail after a removal never skips an unvisited index.
            // cellCount > 8 is re-read after every removal, so empty cells are dropped only while
            // more than 8 remain.
            for (int i = cellCount - 1; i >= 0; i--) {
                if (getCellField(0, i) == 9 && cellCount > 8) {
                    // Screen position of cell i is i * 32 plus the scroll in whole pixels.
                    // Positions past the last slot wrap by queueLength. Only cells at 192 px or
                    // beyond are removed.
                    int pos = (i << 5) + (queueScroll >> 8);
                    boolean wrapped = false;
                    if (pos > queueLength - 32) {
                        pos -= queueLength;
                        wrapped = true;
                    }
                    if (pos >= 192) {
                        if (wrapped) {
                            // The wrapped cell sat at the ring's start, so the scroll drops by
                            // 8192 (one 32 px cell in 8.8 fixed point) to keep the other cells in
                            // place.
                            queueScroll -= 8192;
                        }
                        for (int i3 = i; i3 < cellCount - 1; i3++) {
                            cells[i3] = cells[i3 + 1];
                        }
                        cellCount--;
                        queueLength = cellCount << 5;
                    }
                }
            }
        }
        // Scroll step in 1/256 px is (queueSpeed + 16 * bulletCount) * elapsed / 32. Example:
        // combo 240, bulletCount 0 and elapsed 50 add 375, about 1.5 px.
        queueScroll += (((queueSpeed + (bulletCount << 4)) * elapsed) << 5) >> 10;
        // A single subtraction keeps the scroll within one ring length, so one tick must not
        // advance more than a full ring.
        if (queueScroll >> 8 > queueLength) {
            queueScroll -= queueLength << 8;
        }
        if (direction == 4) {
            pointerX -= elapsed * 32;
            if (pointerX < (minX + 32) << 8) {
                pointerX = (minX + 32) << 8;
            }
        }
        if (direction == 2) {
            pointerX += elapsed * 32;
            if (pointerX > (screenWidth - 32) << 8) {
                pointerX = (screenWidth - 32) << 8;
            }
        }
        // 56 and 50 are the Canvas key codes for 8 and 2. cooldown is in elapsed units and counts
        // down below.
        if (cooldown == 0 && (lastKeyCode == 56 || actionCode == 3 || actionCode == 9)) {
            addActiveSlot(pointerX >> 8, 1);
            cooldown = 500;
            resetKeys();
        }
        if (cooldown == 0 && (lastKeyCode == 50 || actionCode == 1)) {
            addActiveSlot(pointerX >> 8, 2);
            cooldown = 500;
            resetKeys();
        }
        int rise = elapsed << 5;
        for (int slot = 0; slot < 8; slot++) {
            if (activeSlots[slot] != 0) {
                // A slot acts only in the tick its y (8.8 fixed point, moving up) passes
                // queueY + 16: at or below that line before the step and at or above it
                // after. Each shot therefore tests one cell at most once. Nothing is hit while
                // blinkTimer runs.
                if (blinkTimer == 0 && (sparkY[slot] >> 8) >= queueY + 16 && ((sparkY[slot]) - rise) >> 8 <= queueY + 16) {
                    int shotX = queueLength + sparkX[slot];
                    // Adding queueLength (the ring length in pixels) keeps the offset non-negative
                    // before dividing by 32 pixels per cell; one subtraction of cellCount then
                    // folds the index back into range. Example: 10 cells give queueLength 320; x
                    // 100, scroll 50 px and minX 0 give 370 / 32 = 11, folded to cell 1.
                    int offset = (shotX - (queueScroll >> 8)) - minX;
                    int cell = offset / 32;
                    if (cell >= cellCount) {
                        cell -= cellCount;
                    }
                    if (getCellField(0, cell) != 9) {
                        if (activeSlots[slot] == 1) {
                            // Kind 1 advances the turn field by one, wrapping 3 to 0.
                            setCellField(4, cell, (getCellField(4, cell) + 1) & 3);
                        } else {
                            boolean placed = false;
                            int type = getCellField(0, cell);
                            int group = getCellField(8, cell);
                            int turn = getCellField(4, cell);
                            int firstColumn = 0;
                            int lastColumn = 2;
                            // A piece turned 2 or 3 swaps sides, so its index 0 goes to column 2
                            // and index 2 to column 0.
                            if (turn == 2 || turn == 3) {
                                firstColumn = 2;
                                lastColumn = 0;
                            }
                            // Types 3 and up go alone into the middle, and only into an empty
                            // tray.
                            if (type >= 3) {
                                if (allSlotsFree() && ((mapTiles[1] >> 0) & 15) == 9) {
                                    mapTiles[1] = cells[cell];
                                    placed = true;
                                }
                            } else {
                                // The group index picks the column: 0 to side firstColumn, 1 to the middle,
                                // 2 to side lastColumn. A piece is accepted only into an empty column,
                                // and only when the tray is empty or a neighbouring column holds
                                // the same type and turn.
                                switch (group) {
                                    case 0:
                                        if (!allSlotsFree() && (((mapTiles[1] >> 0) & 15) != type || ((mapTiles[1] >> 4) & 15) != turn)) {
                                            if (((mapTiles[lastColumn] >> 0) & 15) != type || ((mapTiles[lastColumn] >> 4) & 15) != turn) {
                                                break;
                                            }
                                        }
                                        if (((mapTiles[firstColumn] >> 0) & 15) == 9) {
                                            mapTiles[firstColumn] = cells[cell];
                                            placed = true;
                                        }
                                        break;
                                    case 1:
                                        if (((mapTiles[0] >> 0) & 15) != type || ((mapTiles[0] >> 4) & 15) != turn) {
                                            if (((mapTiles[2] >> 0) & 15) != type || ((mapTiles[2] >> 4) & 15) != turn) {
                                                if (allSlotsFree()) {
                                                    if (((mapTiles[1] >> 0) & 15) == 9) {
                                                        mapTiles[1] = cells[cell];
                                                        placed = true;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                if (((mapTiles[1] >> 0) & 15) == 9) {
                                                    mapTiles[1] = cells[cell];
                                                    placed = true;
                                                    break;
                                                }
                                            }
                                        } else {
                                            if (((mapTiles[1] >> 0) & 15) == 9) {
                                                mapTiles[1] = cells[cell];
                                                placed = true;
                                                break;
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (!allSlotsFree() && (((mapTiles[1] >> 0) & 15) != type || ((mapTiles[1] >> 4) & 15) != turn)) {
                                            if (((mapTiles[firstColumn] >> 0) & 15) != type || ((mapTiles[firstColumn] >> 4) & 15) != turn) {
                                                break;
                                            }
                                        }
                                        if (((mapTiles[lastColumn] >> 0) & 15) == 9) {
                                            mapTiles[lastColumn] = cells[cell];
                                            placed = true;
                                        }
                                        break;
                                }
                            }
                            if (placed) {
                                if (type == 2) {
                                    slotEnd = 2;
                                    slotStart = 0;
                                    if (turn == 2 || turn == 3) {
                                        slotEnd = 3;
                                        slotStart = 1;
                                    }
                                } else {
                                    slotEnd = 3;
                                    slotStart = 0;
                                }
                                slotLayout = turn;
                                boolean complete;
                                // An empty tray is never complete. Otherwise every column must be
                                // filled, except in the type-2 case below.
                                if (allSlotsFree()) {
                                    complete = false;
                                } else {
                                    complete = true;
                                    // A type-2 piece in the middle with another beside it counts as a full row.
                                    if (!(((mapTiles[1] >> 0) & 15) == 2
                                            && (((mapTiles[0] >> 0) & 15) == 2 || ((mapTiles[2] >> 0) & 15) == 2))) {
                                        for (int i12 = 0; i12 < columnCount; i12++) {
                                            if (((mapTiles[i12] >> 0) & 15) == 9) {
                                                complete = false;
                                            }
                                        }
                                    }
                                }
                                if (complete) {
                                    setPhase(1);
                                    playSfx(0);
                                } else if (type >= 3) {
                                    setPhase(2);
                                    playSfx(1 + nextRandomBelow(2));
                                }
                            } else {
                                // With no valid column the piece drops into the first empty column
                                // from slotStart on and starts the 1200-unit blinkTimer. When that
                                // runs out, setPhase(3) returns the tray to the ring.
                                for (int i11 = slotStart; i11 < columnCount && !placed; i11++) {
                                    if (((mapTiles[i11] >> 0) & 15) == 9) {
                                        mapTiles[i11] = cells[cell];
                                        placed = true;
                                        blinkTimer = 1200;
                                        vibrate(180);
                                        playSfx(3);
                                    }
                                }
                            }
                            // A piece that entered the tray becomes an empty (9) cell; the
                            // downward pass in a later tick removes it.
                            if (placed) {
                                setCellField(0, cell, 9);
                            }
                        }
                        activeSlots[slot] = 0;
                    }
                }
                // A slot more than 10 px above the top is freed.
                sparkY[slot] = sparkY[slot] - rise;
                if ((sparkY[slot] >> 8) < -10) {
                    activeSlots[slot] = 0;
                }
            }
        }
        if (cooldown > 0) {
            cooldown -= elapsed;
            if (cooldown <= 0) {
                cooldown = 0;
            }
        }
        if (blinkTimer > 0) {
            blinkTimer -= elapsed;
            if (blinkTimer <= 0) {
                playSfx(4 + nextRandomBelow(2));
                blinkTimer = 0;
                setPhase(3);
            }
        }
        // Phase 1 slides tray offsets by elapsed * 8 (1/256 px) until they reach the levelTable
        // targets. settled stays true only once all are clamped, and only then does dropSpeed ramp
        // by elapsed * 2 up to 1536. Phases 2 and 3 ramp at once.
        if (dropPhase != 0) {
            boolean settled = true;
            if (dropPhase == 1) {
                int trayType = (gapXs[1] >> 0) & 15;
                switch (dropDirection) {
                    case 0:
                        for (int i12 = 0; i12 < columnCount - 1; i12++) {
                            dropOffsets[i12] = dropOffsets[i12] + (elapsed << 3);
                        }
                        if ((dropOffsets[0] >> 8) >= levelTable[trayType][1] + levelTable[trayType][2] + 4) {
                            dropOffsets[0] = (levelTable[trayType][1] + levelTable[trayType][2] + 4) << 8;
                        } else {
                            settled = false;
                        }
                        if ((dropOffsets[1] >> 8) >= levelTable[trayType][2] + 2) {
                            dropOffsets[1] = (levelTable[trayType][2] + 2) << 8;
                        } else {
                            settled = false;
                        }
                        break;
                    case 1:
                        for (int i13 = 1; i13 < columnCount; i13++) {
                            dropOffsets[i13] = dropOffsets[i13] + (elapsed << 3);
                        }
                        if (trayType != 2) {
                            if ((dropOffsets[2] >> 8) >= levelTable[trayType][1] + levelTable[trayType][2] + 4) {
                                dropOffsets[2] = (levelTable[trayType][1] + levelTable[trayType][2] + 4) << 8;
                            } else {
                                settled = false;
                            }
                        }
                        if ((dropOffsets[1] >> 8) >= levelTable[trayType][1] + 2) {
                            dropOffsets[1] = (levelTable[trayType][1] + 2) << 8;
                        } else {
                            settled = false;
                        }
                        break;
                    case 2:
                        for (int i14 = 0; i14 < columnCount - 1; i14++) {
                            dropOffsets[i14] = dropOffsets[i14] + (elapsed << 3);
                        }
                        if (trayType != 2) {
                            if ((dropOffsets[0] >> 8) >= levelTable[trayType][1] + levelTable[trayType][2] + 4) {
                                dropOffsets[0] = (levelTable[trayType][1] + levelTable[trayType][2] + 4) << 8;
                            } else {
                                settled = false;
                            }
                        }
                        if ((dropOffsets[1] >> 8) >= levelTable[trayType][1] + 2) {
                            dropOffsets[1] = (levelTable[trayType][1] + 2) << 8;
                        } else {
                            settled = false;
                        }
                        break;
                    case 3:
                        for (int i15 = 1; i15 < columnCount; i15++) {
                            dropOffsets[i15] = dropOffsets[i15] + (elapsed << 3);
                        }
                        if ((dropOffsets[2] >> 8) >= levelTable[trayType][1] + levelTable[trayType][2] + 4) {
                            dropOffsets[2] = (levelTable[trayType][1] + levelTable[trayType][2] + 4) << 8;
                        } else {
                            settled = false;
                        }
                        if ((dropOffsets[1] >> 8) >= levelTable[trayType][2] + 2) {
                            dropOffsets[1] = (levelTable[trayType][2] + 2) << 8;
                        } else {
                            settled = false;
                        }
                        break;
                }
            }
            if (settled) {
                if (dropSpeed == 0 && dropPhase == 1) {
                    playSfx(1 + nextRandomBelow(2));
                }
                dropSpeed += elapsed << 1;
            }
            if (dropSpeed > 1536) {
                dropSpeed = 1536;
            }
            // At the 1536 cap with elapsed 50, dropProgress advances 50 * 1536 / 32 = 2400.
            dropProgress += (((elapsed * dropSpeed) << 5) >> 10);
            if (dropFinished) {
                finishPhase();
            }
        }
    }

    /**
     * Settles the phase held in dropPhase, then always resets it to 0.
     */
    private static void finishPhase() {
        if (dropPhase == 3) {
            // Each tray piece goes back into the ring at the highest index whose position is 192
            // px or beyond. This mirrors the removal in updateGame, adding 8192 when that position
            // had wrapped.
            for (int i = 0; i < columnCount; i++) {
                if (((gapXs[i] >> 0) & 15) != 9) {
                    int piece = gapXs[i];
                    for (int i4 = cellCount - 1; i4 >= 0; i4--) {
                        int pos = (i4 << 5) + (queueScroll >> 8);
                        boolean wrapped = false;
                        if (pos > queueLength - 32) {
                            pos -= queueLength;
                            wrapped = true;
                        }
                        if (pos >= 192) {
                            cellCount++;
                            if (wrapped) {
                                queueScroll += 8192;
                            }
                            for (int i6 = cellCount - 1; i6 > i4; i6--) {
                                cells[i6] = cells[i6 - 1];
                            }
                            cells[i4] = piece;
                            queueLength = cellCount << 5;
                            break;
                        }
                    }
                }
            }
            // triesLeft counts phase-3 endings for this player. The turn ends once it drops below
            // zero.
            triesLeft[currentPlayer] = triesLeft[currentPlayer] - 1;
            if (triesLeft[currentPlayer] < 0) {
                if (scores[currentPlayer] > bestScores[gameMode][4]) {
                    beltState = 8;
                } else {
                    int next = findNextPlayer();
                    if (next == -1) {
                        if (playerCount > 1) {
                            messageStyle = 11;
                            showMessage(resultsText(), -2, 0);
                        }
                        saveGame();
                        canContinue = false;
                        newSession = true;
                        state = 103;
                    } else {
                        // A next player not after currentPlayer means the players wrapped around.
                        // bulletCount then grows, adding groups in resetRound and speeding the
                        // scroll.
                        if (next <= currentPlayer) {
                            bulletCount++;
                        }
                        loadRound(next);
                        beltState = 0;
                        actionCode = 0;
                    }
                }
            }
        } else {
            int type = (gapXs[1] >> 0) & 15;
            boolean extra = false;
            if (type != 9 && type < 3) {
                // A counter already at zero marks an extra completion of that type, reported
                // through extra.
                if (bulletXs[type] > 0) {
                    bulletXs[type] = bulletXs[type] - 1;
                } else {
                    extra = true;
                }
                // All three counters at zero end the round: beltState 5 and every active slot
                // cleared.
                if (bulletXs[0] == 0 && bulletXs[1] == 0 && bulletXs[2] == 0) {
                    beltState = 5;
                    setScore(scores[currentPlayer] + 3);
                    for (int i8 = 0; i8 < 8; i8++) {
                        activeSlots[i8] = 0;
                    }
                }
            }
            if (dropPhase == 1) {
                if (extra) {
                    setScore(scores[currentPlayer] + 1);
                } else {
                    for (int i9 = 0; i9 < columnCount; i9++) {
                        if (((gapXs[i9] >> 0) & 15) != 9) {
                            setScore(scores[currentPlayer] + 1);
                        }
                    }
                }
            } else {
                if (((gapXs[1] >> 0) & 15) >= 3) {
                    setScore(scores[currentPlayer] + 2);
                }
            }
        }
        dropPhase = 0;
    }

    /**
     * Uses the same 8-entry slot search as addActiveSlot. A bubble more than half of
     * baitSprite.tileHeight above barTop is forced to kind 1, size 81. Other sizes add a sine term
     * whose angle is tick * 2 plus 80 degrees per slot.
     */
    private static void spawnBubble(int x, int y, int kind) {
        int i = 0;
        while (i < 7 && bubbleKinds[i] != 0) {
            i++;
        }
        if (bubbleKinds[i] == 0) {
            bubbleKinds[i] = kind;
            bubbleX[i] = x;
            if (barTop + bubbleX[i] < (-(baitSprite.tileHeight >> 1))) {
                bubbleKinds[i] = 1;
            }
            bubbleY[i] = 0;
            if (bubbleKinds[i] == 1) {
                bubbleSizes[i] = 81;
            } else {
                bubbleSizes[i] = 81 + (((162 - baitSprite.tileWidth) * sinDeg(((tick << 1) + (i * 80)) % 360)) >> 9);
            }
        }
    }

    private static void initStage(int level) {
        // Bar length in pixels: size 1 gives 28 * 9 = 252, and size 3 gives (28 + 4) * 9 = 288.
        // When the bar is taller than baseY, barOffset holds the part above the screen.
        barWidth = (28 + ((levelSizes[level] - 1) << 1)) * 9;
        barTop = baseY - barWidth;
        barOffset = 0;
        if (barTop < 0) { barOffset = -barTop; }
        jumpVel = 0; jumpY = 0; jumpLanded = false;
        birdDropLeft = 0;
        // swingX is 8.8 fixed point and starts just past the right edge of the 162-pixel lane.
        swingX = (162 + birdSprite.tileWidth) << 8;
        birdY = 27 * ((levelSizes[level] - 1) >> 1);
        birdPause = 1; swingDir = -1;
        cameraScroll = 0; cameraY = 0; boostReserve = 0; bumpActive = false; bumpPower = 0; bumpHeight = 0; bumpVel = 0;
        for (int idx = 0; idx < 8; idx++) { bubbleKinds[idx] = 0; }
        // There are 1 + size / 2 bubbles, placed at 18 * (7 + 2 * idx): 126, 162, 198 and so on.
        // The first is kind 1 when the size is even, and all are kind 1 for size 1. Kind 2 bubbles
        // are moved sideways by updateBubbles.
        for (int idx = 0; idx < (1 + levelSizes[level] / 2); idx++) {
            if ((idx == 0 && levelSizes[level] % 2 == 0) || levelSizes[level] == 1) {
                spawnBubble(((7 + (idx << 1)) * 9) << 1, 0, 1);
            } else {
                spawnBubble(((7 + (idx << 1)) * 9) << 1, 0, 2);
            }
        }
    }

    private static void loadStage(int stage) {
        // state is parked at 99 while loading and restored afterwards. The old sprites are
        // dropped and collected before the new images are decoded. A stage outside 0 to 2 leaves
        // both sprites null.
        setOverlayFrame(0); int savedState = state; state = 99; initStage(stage); helperSprite = null; climberSprite = null;
        System.gc(); openArchive("/g5.bin");
        switch (stage) {
            case 0: helperSprite = new TileSheet(3, 1,
                                    loadImage("/g5.bin", 1, 0, 0));
                                climberSprite = new TileSheet(3, 1,
                                    loadImage("/g5.bin", 0, 0, 0));
                                break;
            case 1: helperSprite = new TileSheet(3, 1,
                                    loadImage("/g5.bin", 0, 0, 0));
                                climberSprite = new TileSheet(3, 1,
                                    loadImage("/g5.bin", 1, 0, 0));
                                break;
            case 2: helperSprite = new TileSheet(3, 1,
                                    loadImage("/g5.bin", 0, 0, 0));
                                climberSprite = new TileSheet(3, 1,
                                    loadImage("/g5.bin", 2, 0, 0));
                                break;
        }
        closeArchive(); currentPlayer = stage;
        setScore(scores[currentPlayer]);
        state = savedState; setOverlayFrame(-1);
    }

    private static void updatePlayer(int dt) {
        if (liftState == 1 && direction == 1 && !bumpActive && bumpPower == 0) {
            // Each tick adds vel * dt / 128 to the height. The launch lasts while bumpVel counts
            // down from 384 to 0, and bumpPower records the time spent climbing, capped at 256.
            bumpActive = true; bumpVel = 384;  // initial launch speed
            bumpHeight += (bumpVel * dt >> 7);
            playSfx(0);
        } else if (bumpActive) {
            bumpPower += dt; bumpVel -= dt; bumpHeight += (bumpVel * dt >> 7);
            if (bumpPower >= 256) { bumpPower = 256; }
            if (bumpVel <= 0) { bumpActive = false; }
        }
        if (!bumpActive && bumpPower > 0) {
            if (bumpPower < bumpHeight) {
                if ((bumpVel -= dt) < -160) { bumpVel = -160; }
            }
            bumpHeight += (bumpVel * dt >> 7);
            if (bumpHeight < 0) { bumpHeight = 0; }
            // When the drop comes back down to bumpPower, the distance fallen is banked into
            // boostReserve, capped at 2560, which the jump below spends.
            if (bumpHeight <= bumpPower) {
                int bump = bumpPower - bumpHeight;
                bumpPower = bumpHeight;
                if ((boostReserve += bump) > 2560) { boostReserve = 2560; }
            }
        }
        // Holding direction 9 spends the bonus to accelerate upward at 2 * dt per tick, capped at
        // -1792. Otherwise gravity pulls back down with the same cap.
        if (liftState == 1 && boostReserve > 0 && !jumpLanded && direction == 9) {
            if ((boostReserve -= dt) < 0) { boostReserve = 0; }
            if ((jumpVel -= dt << 1) < -1792) { jumpVel = -1792; }
        } else {
            if(!jumpLanded && jumpY >> 8 != 0)
                { jumpLanded = true; }
            if(jumpY >> 8 != 0 || jumpVel >> 9 != 0)
                { jumpVel += dt << 1; }
            if (jumpVel > 1792) { jumpVel = 1792; }
        }
        if (jumpVel != 0) {
            // jumpY is positive below the ground line. Landing clamps it to 0 and bounces at half
            // the speed left after losing 256; a rebound under 128 stops the body instead.
            if ((jumpY += (jumpVel * dt >> 7)) > 0) {
                jumpY = 0; pickupBlocked = false;
                if ((jumpVel -= 256) < 0) { jumpVel = 0; }
                if (jumpVel >> 1 < 64) {
                    jumpVel = 0;
                    if (liftState == 2) {
                        liftState = 3;
                        // A capture that settles on the ground uses up one of the level's waits
                        // and moves to state 3.
                        triesLeft[currentPlayer]--;
                        playSfx(4 + nextRandomBelow(2));
                        actionCode = 0;
                    }
                    if (liftState == 4) {
                        liftState = 5; actionCode = 0;
                    }
                } else { jumpVel = -(jumpVel >> 1); }
            }
            if (jumpLanded && (jumpY >> 9) >= 0) { jumpLanded = false; }
            int offset = barOffset;
            if (liftState == 2 && (currentPlayer == 0 || currentPlayer == 1)) {
                offset += (climberSprite.tileHeight >> 2);
            }
            if (baseY - climberSprite.tileHeight + offset + (jumpY * 9 >> 9) < 0) {
                // Pins the sprite's top exactly at screen row 0 by inverting the pixel mapping
                // jumpY * 9 >> 9.
                jumpY = ((climberSprite.tileHeight - baseY - offset) << 9) / 9;
                // In state 1, only a ceiling hit faster than -1568 counts as a capture; slower
                // hits just lose their upward speed.
                if (liftState == 1 && jumpVel < -1568) {
                    liftState = 2; vibrate(180);
                    playSfx(3);
                    if (currentPlayer == 0 || currentPlayer == 1) {
                        jumpY -= ((climberSprite.tileHeight << 7)) / 9;
                    }
                }
                if (jumpVel < 0) { jumpVel = 0; }
            }
        }
        if (pickupBlocked && jumpY >> 8 == 0) { pickupBlocked = false; }
        if (birdPause > 0) {
            if (liftState == 1) { birdPause -= dt; }
            if (birdPause <= 0) {
                // When the countdown runs out, the bird is queued to drop by 6912, which is 27
                // pixels in 8.8 fixed point (27 << 8). The branch below feeds this into birdY
                // at dt * 9 / 2 per tick.
                birdPause = 0; birdDropLeft = 6912;
            }
        } else if (birdDropLeft > 0) {
            int step;
            if ((step = (dt * 9 >> 1)) > birdDropLeft) {
                step = birdDropLeft;
            }
            birdDropLeft -= step;
            birdY += step;
        } else {
            swingX += (swingDir * dt * 9);
            // Once the bird is within 54 pixels of the bar's end, it parks at the centre. (162 -
            // width) << 7 is half the travel in 8.8, and while it sits there neither edge test
            // below fires, so it stops reversing.
            if (birdY >> 8 > barWidth - 54) {
                if (swingDir == 1 && (swingX >> 8) >= ((162 - birdSprite.tileWidth) >> 1)) {
                    swingX = ((162 - birdSprite.tileWidth) << 7);
                } else if (swingDir == -1 && (swingX >> 8) <= ((162 - birdSprite.tileWidth) >> 1)) {
                    swingX = ((162 - birdSprite.tileWidth) << 7);
                }
            }
            if (swingDir == -1 && (swingX >> 8) <= 0) {
                swingX = 0; swingDir = -swingDir;
                // Each edge turn restarts the pause before the next drop. The pause shrinks by 500
                // ms per level size, so size 3 gives 5000, and size 13 or more is held at 1.
                if ((birdPause = 6000 - (((levelSizes[currentPlayer]) - 1) * 500)) < 1) {
                    birdPause = 1;
                }
            } else if (swingDir == 1 && (swingX >> 8) >= (162 - birdSprite.tileWidth)) {
                swingX = (162 - birdSprite.tileWidth) << 8; swingDir = -swingDir;
                if ((birdPause = 6000 - (((levelSizes[currentPlayer]) - 1) * 500)) < 1) {
                    birdPause = 1;
                }
            }
        }
        int landY = (baseY - (climberSprite.tileHeight >> 1)) + (jumpY * 9 >> 9);
        if (liftState == 1) {
            if (screenWidth - 162 + (swingX >> 8) + birdSprite.tileWidth > climberX       && screenWidth - 162 + (swingX >> 8) < climberX
                    && barTop + (birdY >> 8) + birdSprite.tileHeight > landY              && barTop + (birdY >> 8) < landY) {
                liftState = 2; vibrate(180);
                playSfx(3);
                if(currentPlayer == 0 || currentPlayer == 1 || currentPlayer == 2)
                    { jumpY -= (climberSprite.tileHeight << 7) / 9; }
            }
        }
        for (int k = 0; k < 8; k++) {
            // musicOn blocks further pickups until the body is back near the ground, so one pass
            // cannot collect two bubbles. A body moving at |jumpVel| >= 448 passes through without
            // collecting.
            if (!pickupBlocked && bubbleKinds[k] != 0 && liftState == 1
                    && screenWidth - 162 + bubbleSizes[k] + (baitSprite.tileWidth >> 1) > climberX       && screenWidth - 162 + bubbleSizes[k] - (baitSprite.tileWidth >> 1) < climberX
                    && barTop + bubbleX[k] + (baitSprite.tileHeight >> 1) > landY                && barTop + bubbleX[k] - (baitSprite.tileHeight >> 1) < landY
                    && absValue(jumpVel) < (14 << 5)) {
                if (bubbleKinds[k] == 1) {
                    setScore(scores[currentPlayer] + 1);
                } else { setScore(scores[currentPlayer] + 2); }
                pickupBlocked = true; playSfx(1 + nextRandomBelow(2)); bubbleKinds[k] = 0; boolean hasLeft = false;
                for (int probe = 0; probe < 8; probe++) {
                    if (bubbleKinds[probe] != 0) { hasLeft = true; break; }
                }
                // the stage ends once every bubble is collected
                if (!hasLeft) {
                    liftState = 5; actionCode = 0;
                }
            }
        }
        int top;
        // Row 126 is the camera's target line. Above it, the view scrolls up at a rate
        // proportional to the distance, never past barOffset; below it, the view scrolls back
        // toward 0. cameraScroll is 8.8 and cameraY is its whole-pixel part.
        int probe = (top = baseY - climberSprite.tileHeight + (jumpY * 9 >> 9)) + cameraY;
        int scaled = dt * 9;
        if (cameraY - barOffset < 0 && probe < 126) {
            if (((cameraScroll += scaled * absValue(126 - probe) >> 2) >> 8) - barOffset > 0) {
                cameraScroll = barOffset << 8;
            }
        } else if (cameraY > 0 && probe > 126) {
            int desc = scaled * absValue(probe - 252 + 126) >> 2;
            if ((cameraScroll -= desc) < 0) { cameraScroll = 0; }
        }
        cameraY = cameraScroll >> 8;
    }

    private static void updateBubbles() {
        for (int i = 0; i < 8; i++) {
            if (bubbleKinds[i] == 2) {
                int mid  = 9 * 9;
                int half  = (162 - baitSprite.tileWidth);
                // The angle advances 2 degrees per 44 ms step of tick. Each bubble runs 80
                // degrees out of phase with the one before it, swinging about x = 81.
                int angle = ((tick << 1) + i * 80) % 360;

                bubbleSizes[i]   = mid + (half * sinDeg(angle) >> 9);
            }
        }
    }

    private static void updateFade(int dt) {
        if (fadeState == 2 && fadeLevel > -64) {        // fading out, still visible
            if ((fadeLevel -= dt) <= -64) {             // fully cleared
                fadeState = 0;
            }
        } else if (fadeState == 1 && fadeLevel < 576) { // fading in, not yet covered
            if ((fadeLevel += dt) >= 576) {             // fully covered
                fadeState = 0;
            }
        }
    }

    private static void startFadeIn(int dt) {
        fadeResult = 0; fadeLevel = -64; fadeState = 1;
    }

    private static void startFadeOut() {
        fadeState = 2; fadeLevel = 576; fadeResult = -1;
    }

    private static boolean isFading() {
        // A finished fade still counts as active while its result is unread, so callers keep
        // waiting until the result is cleared.
        if(fadeState == 0 && fadeResult == -1)      { return false; }
        else                                        { return true; }
    }

    private static int getPendingChoice() {
        // Returns 0 once a fade-in has fully covered the screen; starting a fade-out resets the
        // result to -1.
        if(fadeState == 0 && fadeResult != -1)  { return fadeResult; }
        else                                    { return -1; }
    }

    private static void drawFade() {
        Graphics g = screenGraphics;
        // Each grid cell gets a square of side fadeLevel / 16 centred on its 32-pixel cell, so 320
        // gives a side of 20. At 576 the side would be 36, so the whole screen is filled instead.
        // Nothing is drawn below 32.
        if (fadeLevel == 576) {
            g.setColor(0xFFA0E060);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else if ((fadeLevel >> 5) > 0) {
            g.setColor(0xFFA0E060);
            for (int col = 0; col < gridColumns; col++) {
                for (int row = 0; row < gridColumns; row++) {
                    g.setColor(0xFFA0E060);
                    g.fillRect( (col << 5) + 16 - (fadeLevel >> 5) - gridOffsetX,
                                (row << 5) + 16 - (fadeLevel >> 5) - gridOffsetY,
                                fadeLevel>>4, fadeLevel>>4);
                }
            }
        }
    }

    private static void handleCommand(int cmd) {
        switch (cmd) {
            case 8: {
                        if(pendingLink) {
                            // pendingLink is cleared first, so the request is made only once per
                            // set link; the game is paused before handing over to the platform.
                            stopAllSounds(); setOverlayFrame(7); setOverlayFrame(-1); pendingLink = false;
                            instance.recordPause();
                            try { midlet.platformRequest(appProperty); } catch (Exception ex) { /* accepted */ }
                        }
                    } break;
            case 3: { stopAllSounds(); } break;
            case 0: break;
            case 4: break;
            case 7: break;
        }
    }

    private static void handleBack(boolean isSplash) {
        if (isSplash) { stopAllSounds(); return; }
        if (lastMenuIndex != -1) { playSound(lastMenuIndex); }
        if (state == 108) { showMainMenu(); return; }
    }

    private static void showMainMenu() {
        beginMenu(0);
        setDialogText(resolveText(43), 1, 0);
        addItem(0, resolveText(42), true);
        addItem(1, resolveText(41), false);
        int choice;
        switch (choice = runMenu(1)) {
            // The game is saved before the state switch to 103 is applied.
            case 1: { setOverlayFrame(2); saveGame(); setOverlayFrame(-1); canContinue = true; paused = true; newSession = false; nextState = 103; applyPendingState(); } break;
            case 0: break;
        }
    }

    private static void playSfx(int id) {
        switch(id) {
            case -3: { setSfxTrack(6); } break;
            // Steps the music volume down to 0 over roughly 400 ms, sleeping on the calling
            // thread; volume 5 sleeps 80 ms six times. musicVolume is then restored so the setting
            // survives the stop.
            case -2: { int savedVolume = musicVolume;
                       if(musicVolume > 0) {
                            int delay = 400 / musicVolume;
                            for(int level = musicVolume; level >= 0; --level) {
                                setVolume(true, level);
                                try { Thread.sleep(delay); } catch (Exception ex) { /* accepted */ }
                            }
                       }
                       musicVolume = savedVolume; stopPlayer(true); lastMenuIndex = -1;
                     } break;
            // Forgetting the last track makes the next request for it start playing again.
            case -1: { lastMenuIndex = -1; } break;
            default: { setSfxTrack(id); }
        }
    }

    private static void loadSounds(boolean reload) {
        openArchive("/sfx.bin");
        soundCache = new byte[6][];
        for(int i = 0; i < 6; i++) {
            soundCache[i] = readResourceBytes("/sfx.bin", i);
        }
        closeArchive(); forceGc();
    }

    private static void setSfxTrack(int track) {
        // Tracks 6 and up are treated as music. Repeating the current one is ignored, and a track
        // is remembered only while musicOn is set.
        if (track >= 6) {
            if (track == lastMenuIndex) { return; }
            if (musicOn) { lastMenuIndex = track; }
        }
        if(track != -1) {
            playSound(track);
        }
    }

    private static void setDialogText(char[] text, int mode, int flagsIn) {
        menuTitle = text;
        // Leaves titleLayout null, so layoutText and updateText must not run on this text.
        if (text == null) { titleLayout = null; return; }
        switch (mode) {
            case 0: pageTimer = (titleLayout = wrapText(text, '\0', screenWidth - (10 * 2), screenHeight >> 1, 0, 2, true))[14]; break;
            case 1: titleLayout = wrapText(text, '\0', screenWidth - (10 * 2), screenHeight - 25, 0, 2, true); break;
            // Half-width layout is used only with flag 0x20000; otherwise this falls through to
            // the full-width case 3.
            case 2: { // fall through
                    if((flagsIn & 0x20000) != 0) {
                        titleLayout = wrapText(text, '\0', (screenWidth >> 1) - (10 * 2), screenHeight >> 1, 0, 2, true);  break;
                    }
            }
            case 3: { titleLayout = wrapText(text, '\0', screenWidth - (10 * 2), screenHeight >> 1, 0, 2, true); }
        }
        pageTimer = titleLayout[14];
        menuStyle = flagsIn;
        layoutText(mode);
    }

    private static void layoutText(int mode) {
        switch (mode) {
            case 2: {
                        // The placement is chosen by the 0xf0000 bits of the flags passed to
                        // setDialogText.
                        switch(menuStyle & 0xf0000) {
                            case 0: {
                                menuWidth = screenWidth - 30;
                                menuHeight = titleLayout[7];
                                menuX = 15;
                                menuY = 15;
                            } return;
                            case 0x20000: {
                                menuWidth = titleLayout[5];
                                menuHeight = titleLayout[7];
                                menuX = 10;
                                menuY = 15;
                            } return;
                            case 0x40000: {
                                menuWidth = screenWidth - 30;
                                menuHeight = titleLayout[7];
                                menuX = 15;
                                menuY = 15;
                            } return;
                            default: {
                                menuWidth = titleLayout[5];
                                menuHeight = titleLayout[7] + 8;
                                menuX = (screenWidth - menuWidth) >> 1;
                                menuY = 15;
                            } return;
                        }
            }
            case 3: {
                menuWidth = screenWidth - (10 * 2);
                menuHeight = titleLayout[8] + 3 * fontHeight(0);
                menuX = ((screenWidth - menuWidth) >> 1);
                break;
            }
        } menuY = 15;
    }

    private static void updateText(int amount, int mode) {
        switch (mode) {
            case 0: {
                pageTimer -= amount;
                int advance = 1;
                // In a menuStyle 3 text, keys 1 and 3 skip the wait. Key 1 uses advanceLines
                // instead of layoutNextLine.
                if (menuStyle == 3 && (actionCode == 1 || actionCode == 3)) {
                    pageTimer = 0;
                    if (actionCode == 1) { advance = 0; }
                    resetKeys();
                }
                if (pageTimer <= 0) {
                    if (advance != 0) {
                        layoutNextLine(menuTitle, titleLayout);
                    } else {
                        advanceLines(menuTitle, titleLayout);
                    }
                    pageTimer = titleLayout[14];
                }
            } break;
            case 2: {
                // messageStyle closes the text with cancelChosen set. On a finished page, keys 9 and 10
                // also set it, and any other key except 1 closes without it.
                if (actionCode == messageStyle)            { menuDone = true; cancelChosen = true; break; }
                if (actionCode == 9 || actionCode == 10
                    ||  actionCode == 3 || actionCode == 1 ||
                        (pageTimeout >= 0 && System.currentTimeMillis() - pageStartTime > pageTimeout)) {
                    int step = 0;
                    if((step = (actionCode != 1 ? 1 : 0)) != 0
                            && isLayoutFinished(titleLayout)) {
                        menuDone = true;
                        cancelChosen = actionCode == 9 || actionCode == 10;
                    } else {
                        if(step != 0) {
                            layoutNextLine(menuTitle, titleLayout);
                        } else {
                            advanceLines(menuTitle, titleLayout);
                        }
                        layoutText(mode); pageStartTime = System.currentTimeMillis();
                        if(pageTimeout == -1) { pageTimeout = titleLayout[14]; }
                    }
                    resetKeys();
                }
            }
        }
    }

    private static void updateTimers(int ms) {
        clockMillis += ms; tick = (int)(clockMillis / 44);
        if(menuBackState != 102) {
            updateCharacterFrames(ms);
        }
        // Clamped only after updateCharacterFrames has used the full value, so the cooldowns and the
        // roll see at most 255. A longer frame makes the roll's bound smaller and a choice more
        // likely.
        if (ms > 255) { ms = 255; }
        for (int k = 0; k < 3; k++) {
            // Each of the three lanes cycles: a fresh cooldown of 3000 to 5999 ms with value 0, a
            // random switch to 1 or 2 while waiting, and -1 in the last 200 ms.
            if (cooldowns[k] <= 0) {
                cooldowns[k] = 3000 + nextRandomBelow(3000);
                titlePartFrames[k] = 0;
            } else if (cooldowns[k] < 200) {
                titlePartFrames[k] = -1;
            } else if (titlePartFrames[k] == 0 &&
                    nextRandomBelow((256 - ms) >> 1) == 0) {
                titlePartFrames[k] = 1 + nextRandomBelow(2);
            }
            cooldowns[k] -= ms;
        }
    }

    /**
     * Returns the old state so the caller can restore it.
     */
    private static int setState(int newState, int pending) {
        int prev = state;
        menu = pending; state = newState;
        return prev;
    }

    // Runs tween 0 to its end, redrawing and ticking timers every 20 ms
    private static void blinkSelection() {
        startTween(0, 0, 3, 160, -1, 0, false);

        while(!tweenDone[0]) {
            int idx = 0;

            stepsDone[idx] ++;
            if (instant[idx])                  { tweenDone[idx] = true; }
            else if (stepCounts[idx] > 0) {
                currentValues[idx] += stepSizes[idx];
                tweenDone[idx] = stepsDone[idx] >= stepCounts[idx];
            } else {
                long now = System.currentTimeMillis(); elapsedTimes[idx] = (int)(now - startTimes[idx]);
                if (elapsedTimes[idx] < 0) { elapsedTimes[idx] = 0; }
                tweenDone[idx] = elapsedTimes[idx] >= periods[idx];
                currentValues[idx] = fromValues[idx] + elapsedTimes[idx] * stepSizes[idx] / periods[idx];
            }
            if (tweenDone[idx]) {
                // A finished tween snaps to its end value. repeatCounts above 1 restart it with one fewer
                // repeat, -1 repeats it forever, and reversed swaps the ends.
                currentValues[idx] = toValues[idx];
                int idx2 = 0,
                    end;
                if ((idx2 = repeatCounts[idx]) > 1 || idx2 == -1) {
                    end = idx2 > 1 ? idx2 - 1 : idx2;
                    startTween(idx,
                                reversed[idx] ? toValues[idx] : fromValues[idx],
                                reversed[idx] ? fromValues[idx] : toValues[idx],
                                            periods[idx], stepCounts[idx], end, reversed[idx]);
                }
            }
            int mode2 = currentValues[idx]; refreshView();
            sleepForFrame(20);

            // highlightVisible follows the low bit of the tween value, so it toggles as the value steps;
            // it is forced true once the loop ends.
            highlightVisible = (mode2 & 0x1) == 0x1; updateTimers(20);
        }highlightVisible = true;
    }

    private static void drawArrow(int x, int y, int kind) {
        Graphics g = screenGraphics;
        // Opens the clip wide so the icon draws wherever the previous clip was set.
        screenGraphics.setClip(-100, -100, 1000, 1000);
        g.setColor(0x000000);
        if (kind == 0) {  // arrow pointing up
            g.drawLine(x, y + 2,     x - 2, y);
            g.drawLine(x - 2, y,     x - 4, y + 2);
            g.drawLine(x - 2, y,     x - 2, y + 4);
        } else if (kind == 1) { // arrow pointing down
            g.drawLine(x, y + 2,     x - 2, y + 4);
            g.drawLine(x - 2, y + 4, x - 4, y + 2);
            g.drawLine(x - 2, y,     x - 2, y + 4);
        } else { // X
            g.drawLine(x - 4, y,     x, y + 4);
            g.drawLine(x - 4, y + 4, x, y);
        }
    }

    private static void savePrefs() {
        // The write order here must match the read order in loadPrefs.
        DataOutputStream stream = openRecordOutput("prefsHY3", false);
        try {
            stream.writeBoolean(visited[0]); stream.writeBoolean(visited[1]);
            stream.writeBoolean(visited[2]); stream.writeBoolean(visited[3]);
            stream.writeBoolean(visited[4]); stream.writeBoolean(soundOn);
            stream.writeBoolean(musicOn); stream.writeBoolean(vibrateOn);
            stream.writeInt(sfxVolume); stream.writeInt(musicVolume);
            stream.writeInt(savedPlayerCount); flushRecord();
        } catch (Exception ex) { /* accepted */ }
    }

    private static boolean loadPrefs() {
        DataInputStream stream = openRecordInput("prefsHY3"); boolean ok = true;
        try {
            visited[0] = stream.readBoolean(); visited[1] = stream.readBoolean();
            visited[2] = stream.readBoolean(); visited[3] = stream.readBoolean();
            visited[4] = stream.readBoolean(); soundOn  = stream.readBoolean();
            musicOn = stream.readBoolean(); vibrateOn = stream.readBoolean();
            // The two ints after the flags go to setVolume in the order they were written.
            setVolume(false, stream.readInt());
            setVolume(true, stream.readInt());
            savedPlayerCount = stream.readInt();
        } catch (Exception ex) {
            // Any read failure sets savedPlayerCount to 2 and returns false; fields read before the
            // failure keep their new values.
            savedPlayerCount = 2; ok = false;
        }
        return ok;
    }

    private static void saveGame() {
        DataOutputStream strm = openRecordOutput("gameHY2", false);
        try {
            // Layout: 5 x 5 entries, each an int score and 5 chars of name, then 3 x 5 ints of
            // stats. That is 25 * 14 + 60 = 410 bytes. loadGame must read the same order.
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++) {
                    strm.writeInt(bestScores[i][j]);
                    for (int c = 0; c < 5; c++) {
                        strm.writeChar(bestNames[i][j][c]);
                    }
                }
            }

            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    strm.writeInt(nameLetters[i][j]);
                }
            }

            // If the store could not be opened, strm is null. The first write then throws, and
            // nothing is saved.
            flushRecord();
        } catch (Exception ex) {}
    }
    
    private static boolean loadGame() {
        DataInputStream strm = openRecordInput("gameHY2");
        boolean result = true;
        // A missing record gives a null stream. It throws here, like a short or damaged record,
        // and leads to the defaults below.
        try {
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++) {
                    bestScores[i][j] = strm.readInt();
                    for (int c = 0; c < 5; c++) {
                        bestNames[i][j][c] = strm.readChar();
                    }
                }
            }

            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    nameLetters[i][j] = strm.readInt();
                }
            }

        } catch (Exception ex) {
            // no valid save: reset to defaults
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++) {
                    bestScores[i][j] = 0;

                    // Default names are spaces, overwritten by text 39 and cut to the name length.
                    for (int c = 0; c < bestNames[i][j].length; c++) {
                        bestNames[i][j][c] = ' ';
                    }
                    char[] name = null;
                    try {
                        name = resolveText(39);
                    } catch (Exception e) {}
                    if (name != null) {
                        for (int c = 0; c < Math.min(bestNames[i][j].length, name.length); c++) {
                            bestNames[i][j][c] = name[c];
                        }
                    }
                }
            }

            for (int k = 0; k < 3; k++) {
                for (int i = 0; i < 5; i++) {
                    nameLetters[k][i] = 0;
                }
            }
            // false tells the caller that defaults were loaded instead of a save.
            result = false;
        }

        return result;
    }

    /**
     * Removes each '^' and the char after it, e.g. "A^2B" becomes "AB". It uses the shared
     * textBuffer and leaves it empty afterwards.
     */
    private static char[] stripCaretMarkers(char[] text) {
        StringBuffer sb = textBuffer;
        sb.setLength(0);
        sb.append(text);
        int i;
        for (i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '^') {
                @SuppressWarnings("unused") int colorIndex = sb.charAt(i + 1);
                sb.delete(i, i + 2);
                i--;
            }
        }
        char[] temp = new char[sb.length()];
        sb.getChars(0, temp.length, temp, 0);
        sb.setLength(0);
        return temp;
    }

    private static byte[] readResourceBytes(String name, int index) {
        byte[] result;
        if (index >= 0) {
            result = readArchiveEntry(name, index);
        } else {
            result = readResource(name);
        }
        return result;
    }

    private static final byte[] readResource(String name) {
        setOverlayFrame(0);

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            int ch;
            InputStream in = midlet.getClass().getResourceAsStream(name);
            // A missing resource throws in the loop. The catch then returns an empty array, not
            // null.
            while ((ch = in.read()) != -1) {
                buf.write(ch);
            }
            in.close();
        } catch (Exception e) {
        }

        setOverlayFrame(-1);
        return buf.toByteArray();
    }

    private static Image loadImage(String name, int type, int baseOffset, int totalCount) {
        byte[] bytes = readResourceBytes(name, type);

        Image image = null;
        // Both checks are needed: archive reads give null on failure, plain reads give an empty
        // array.
        if (bytes != null && bytes.length != 0) {
            image = Image.createImage(bytes, 0, bytes.length);
        }
        return image;
    }
    
    private static void openArchive(String newName) {
        if (newName == null) {
            closeArchive();
            return;
        } else if (newName.equals(archiveName)) {
            return;
        }
        
        try {
            if (archiveStream != null) {
                archiveStream.close();
            }
            archiveName = newName;
            archiveStream = new DataInputStream(midlet.getClass().getResourceAsStream(newName));
            archiveStream.skip(3);
            // the first offset also gives the size of the offset table
            archivePos = archiveStream.readInt();
            // The table holds one int per offset, so its length is the first offset divided by 4.
            // For example, a first offset of 12 gives 3 offsets in 12 bytes, and entry 0 starts
            // right after the table. Offsets count from after the 3-byte header skipped above.
            archiveOffsets = new int[archivePos >> 2];
            archiveOffsets[0] = archivePos;
            for (int i = 1; i < archiveOffsets.length; i++) {
                archiveOffsets[i] = archiveStream.readInt();
            }
        } catch (Exception ex) {}
    }
    
    private static void closeArchive() {
        try {
            if (archiveStream != null) {
                archiveStream.close();
            }
            archiveStream = null;
            archiveOffsets = null;
            archiveName = null;
            archivePos = -1;
        } catch (Exception ex) {}
    }

    private static byte[] readArchiveEntry(String name, int index) {
        setOverlayFrame(0);
        byte[] result = null;
        try {
            boolean needClose = false;
            String saveName = archiveName;
            // If another archive was open, this one is opened just for this read. The earlier
            // archive is reopened afterwards.
            if (archiveStream == null || archivePos == -1 || !name.equals(saveName)) {
                openArchive(name);
                needClose = true;
            }
            // An entry runs up to the next offset, so valid indexes go from 0 to
            // archiveOffsets.length - 2. A bad index throws, the catch swallows it, and the result
            // is null.
            int start = archiveOffsets[index];
            int end = archiveOffsets[index + 1];
            if (start < archivePos) {
                // stream can only go forward: reopen
                archiveName = null;
                openArchive(name);
            }
            // The skip is relative to archivePos, which must always match the real stream
            // position.
            archiveStream.skip(start - archivePos);
            result = new byte[end - start];
            archiveStream.readFully(result);
            // The read ends exactly at end, so the next entry in order needs no reopen.
            archivePos = end;
            
            if (needClose) {
                closeArchive();
                if (saveName != null) {
                    openArchive(saveName);
                }
            }
        } catch (Exception ex) {}
        System.gc();
        setOverlayFrame(-1);
        return result;
    }

    private static void beginMenu(int mode) {
        setOverlayFrame(3);
        setOverlayFrame(-1);
        itemTexts = new char[26][];
        itemIds = new short[26];
        itemTypes = new byte[26];
        itemValues = new short[26];
        itemRanges = new int[26];
        itemSettings = new int[26];
        menuMarker = -1;
        selectedItem = -1;
        menuItemCount = 0;
        menuStyle = mode;
        if (mode == 1) {
            menuStyle = 0;
        }
        menuAutoClear = true;
        menuHeight = -1;
        menuWidth = -1;
        menuMaxHeight = 0;
    }

    private static void addTextEntry(char[] text) {
        setDialogText(text, 0, menuStyle);
    }

    /**
     * The item arrays hold 26 entries, so a 27th item overflows them.
     */
    private static void addItem(int id, char[] text, boolean selected) {
        itemIds[menuItemCount] = (short) id;
        itemSettings[menuItemCount] = -1;
        itemTexts[menuItemCount] = text;
        if (selected) {
            selectedItem = menuItemCount;
        }
        menuItemCount++;
    }

    private static void addToggleItem(int id, char[] text, boolean on, int setting, boolean enabled) {
        itemIds[menuItemCount] = (short) id;
        itemTexts[menuItemCount] = text;
        itemTypes[menuItemCount] = 1;
        itemValues[menuItemCount] = (short) (on ? 1 : 0);
        itemSettings[menuItemCount] = setting;
        menuItemCount++;
        menuAutoClear = false;
    }

    private static void addSliderItem(int id, char[] text, int x, int y, int value, int setting, boolean first, boolean second) {
        itemIds[menuItemCount] = (short) id;
        itemTexts[menuItemCount] = text;
        itemTypes[menuItemCount] = 2;
        itemValues[menuItemCount] = (short) value;
        // range: max in the high half, min in the low half
        itemRanges[menuItemCount] = 100 << 16;
        itemSettings[menuItemCount] = setting;
        menuItemCount++;
        menuAutoClear = false;
    }

    private static int runMenu(int cancelId) {
        cancelChosen = false;
        menuHover = -1;
        int cancelIndex = -1;
        // Scanning backwards leaves the lowest index with the cancel id.
        for (int i = menuItemCount - 1; i >= 0; i--) {
            if (itemIds[i] == cancelId) {
                cancelIndex = i;
            }
        }
        if (menuItemCount <= 0) {
            return -1;
        }
        menuRowsPerColumn = menuItemCount;
        if (selectedItem < 0) {
            selectedItem = 0;
        }
        menuCursor = selectedItem % menuRowsPerColumn;
        menuScroll = 0;
        menuDone = false;
        menuResult = -1;
        resetKeys();
        menuBackState = setState(104, 0);
        int elapsed = 50;
        while (!menuDone) {
            frameStartTime = System.currentTimeMillis();
            boolean clearKeys = true;
            int heldKey = direction;
            int pressedKey = actionCode;
            switch (actionCode) {
            case 1:
                // In mode 3 (confirm) the selection never moves.
                if (menuStyle != 3 && --selectedItem < 0) {
                    selectedItem = menuItemCount - 1;
                }
                break;
            case 2:
            case 4:
                if (menuStyle != 3 && (itemTypes[selectedItem] == 2 || itemTypes[selectedItem] == 3)) {
                    // Once the key is let go the slider stops and the key is not kept. A press that
                    // came and went before any frame saw it still takes its one step.
                    if (direction != actionCode) {
                        if (!keyPressedFlag) {
                            actionCode = 0;
                        }
                        pressedKey = 0;
                    }
                    keyPressedFlag = false;
                    int value = itemValues[selectedItem];
                    // The range packs the max in the high 16 bits and the min in the low 16. 100
                    // << 16 gives max 100 and min 0.
                    int max = itemRanges[selectedItem] >> 16;
                    short min = (short) itemRanges[selectedItem];
                    int step = 0;
                    if (System.currentTimeMillis() > 300 && (itemTypes[selectedItem] == 2 || itemTypes[selectedItem] == 3)) {
                        step = 5;
                    }
                    // Values are clamped, e.g. 97 plus a step of 5 becomes 100, not 102.
                    if (actionCode == 4 && value > min && (value -= step) < min) {
                        value = min;
                    }
                    if (actionCode == 2 && value < max && (value += step) > max) {
                        value = max;
                    }
                    itemValues[selectedItem] = (short) value;
                    if (itemSettings[selectedItem] >= 0) {
                        switch (itemSettings[selectedItem]) {
                        case 66:
                            if (soundOn) {
                                setVolume(false, value);
                            }
                            break;
                        case 77:
                            if (musicOn) {
                                setVolume(true, value);
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    clearKeys = false;
                }
                break;
            case 3:
                if (menuStyle != 3 && ++selectedItem >= menuItemCount) {
                    selectedItem = 0;
                }
                break;
            case 9:
            case 10:
                if (itemTypes[selectedItem] != 2 && itemTypes[selectedItem] != 3) {
                    if (menuStyle == 3) {
                        // A confirm dialog always answers with the first item's id. Only the
                        // cancel keys reach the other item.
                        menuResult = itemIds[0];
                        menuDone = true;
                    } else {
                        switch (itemTypes[selectedItem]) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                            menuResult = itemIds[selectedItem];
                            menuDone = true;
                            break;
                        case 1:
                            itemValues[selectedItem] = (short) (1 - itemValues[selectedItem]);
                            blinkSelection();
                            if (itemSettings[selectedItem] >= 0) {
                                boolean on = itemValues[selectedItem] == 1;
                                switch (itemSettings[selectedItem]) {
                                case 0:
                                    vibrateOn = on;
                                    if (on) {
                                        vibrate(180);
                                    }
                                    break;
                                case 1:
                                    soundOn = on;
                                    if (on) {
                                        setOverlayFrame(5);
                                        playSfx(1);
                                        setOverlayFrame(-1);
                                    }
                                    break;
                                case 2:
                                    musicOn = on;
                                    if (!on) {
                                        playSfx(-2);
                                        break;
                                    }
                                    setOverlayFrame(5);
                                    lastMenuIndex = -1;
                                    playSfx(-3);
                                    setOverlayFrame(-1);
                                    break;
                                default:
                                    break;
                                }
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    if (menuDone) {
                        blinkSelection();
                    }
                }
                break;
            case 11:
            case 14:
                if (cancelIndex >= 0) {
                    menuResult = itemIds[cancelIndex];
                    menuDone = true;
                    selectedItem = cancelIndex;
                    blinkSelection();
                    menuDone = true;
                }
                break;
            default:
                break;
            }
            menuCursor = selectedItem % menuRowsPerColumn;
            if (clearKeys) {
                resetKeys();
            } else {
                // keep the key so sliders repeat while held
                direction = heldKey;
                actionCode = pressedKey;
            }
            // refresh items bound to settings
            for (int i = 0; i < menuItemCount; i++) {
                if (itemSettings[i] >= 0) {
                    int setting = itemSettings[i];
                    if (itemTypes[i] == 1) {
                        itemValues[i] = (short) ((setting == 0 ? vibrateOn : setting == 1 ? soundOn : setting == 2 ? musicOn : false) ? 1 : 0);
                    } else {
                        itemValues[i] = setting == 66 ? (short) sfxVolume : setting == 77 ? (short) musicVolume : (short) 0;
                    }
                }
            }
            // The frame step passed to tick is kept within 0 to 1000 ms.
            updateTimers(Math.min(Math.max(elapsed * 100 / 100, 0), 1000));
            if (!menuDone && menuTitle != null) {
                updateText(elapsed, 0);
            }
            refreshView();
            elapsed = waitFrame();
        }
        setState(menuBackState, -1);
        itemTexts = null;
        itemTypes = null;
        itemRanges = null;
        itemSettings = null;
        setDialogText(null, -1, -1);
        if (cancelIndex >= 0) {
            cancelChosen = menuResult == itemIds[cancelIndex];
        }
        // Menus with toggles or sliders keep itemIds, itemValues and menuItemCount. The caller can
        // then read the final values.
        if (menuAutoClear) {
            itemIds = null;
            itemValues = null;
            menuItemCount = 0;
        }
        frameStartTime = System.currentTimeMillis();
        return menuResult;
    }

    private static int showConfirm(char[] text, char[][] lines) {
        beginMenu(3);
        setDialogText(text, 1, 3);
        addItem(0, resolveText(yesTextId), true);
        addItem(1, resolveText(noTextId), false);
        return runMenu(1);
    }

    private static void showMessage(char[] text, int timeout, int style) {
        setDialogText(text, 2, style);
        pageTimeout = timeout;
        if (timeout == -1) {
            pageTimeout = pageTimer;
        }
        // A pressed confirm key survives the reset, both here and on exit.
        boolean keepKey = actionCode == messageStyle;
        resetKeys();
        if (keepKey) {
            actionCode = messageStyle;
        }
        menuBackState = setState(104, 1);
        menu = 1;
        pageStartTime = System.currentTimeMillis();
        menuDone = false;
        cancelChosen = false;
        int elapsed = 50;
        while (!menuDone) {
            frameStartTime = System.currentTimeMillis();
            updateText(timeout, 2);
            updateTimers(Math.min(Math.max(elapsed * 100 / 100, 0), 1000));
            refreshView();
            elapsed = waitFrame();
        }
        setState(menuBackState, -1);
        menuBackState = -1;
        setDialogText(null, -1, -1);
        frameStartTime = System.currentTimeMillis();
        boolean keepKeyAfter = actionCode == messageStyle;
        resetKeys();
        if (keepKeyAfter) {
            actionCode = messageStyle;
        }
    }

    private static void showMessageById(int textId, int x, int y) {
        showMessage(resolveText(textId), -2, 0);
    }

    // sleeps out the rest of a 50 ms frame and returns the frame step
    private static int waitFrame() {
        long now = System.currentTimeMillis();
        // Frames are 50 ms. If the frame took 30 ms and frameDebt is 0, wait is 20. If the sleep
        // actually took 25 ms, frameDebt becomes -5 and the next frame waits 5 ms less.
        int wait = (int) (50L - now + frameStartTime + frameDebt);
        if (wait > 0) {
            sleepForFrame(wait);
        } else {
            // An overrun frame still sleeps 1 ms, so other threads get time.
            sleepForFrame(1);
        }
        long after = System.currentTimeMillis();
        int elapsed = (int) (after - frameStartTime);
        frameDebt = (int) (wait - (after - now));
        // Only the upper bound of the carried debt is capped.
        if (frameDebt > 1000) {
            frameDebt = 1000;
        }
        return syncFrameTime(elapsed);
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            boolean done = false;
            // A store opened several times stays open until it is closed as many times. The loop
            // ends only once the store reports it is no longer open.
            while (!done) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    done = true;
                } catch (Exception e) {}
            }
        }
    }

    private static byte[] readRecord(String newName) {
        try {
            recordStore = RecordStore.openRecordStore(newName, false);
            // The newest record has the highest ID, which is one below the next ID to be given
            // out.
            int id = recordStore.getNextRecordID() - 1;
            return recordStore.getRecord(id);
        } catch (Exception ex) {
        } finally {
            closeStore(recordStore);
        }
        return null;
    }

    private static DataInputStream openRecordInput(String newName) {
        byte[] data = readRecord(newName);
        return (data == null) ? null : new DataInputStream(new ByteArrayInputStream(data));
    }
    
    private static DataOutputStream openRecordOutput(String newName, boolean ignored) {
        try {
            recordStore = RecordStore.openRecordStore(newName, true);
            // The store is deleted and recreated, so it keeps a single record. readRecord then
            // finds the latest save.
            if (recordStore.getNumRecords() > 0) {
                closeStore(recordStore);
                RecordStore.deleteRecordStore(newName);
                recordStore = RecordStore.openRecordStore(newName, true);
            }

            outBuffer = new ByteArrayOutputStream();
            DataOutputStream strm = new DataOutputStream(outBuffer);
            return strm;
        } catch (Exception ex) {
        }
        return null;
    }

    private static void flushRecord() {
        if (outBuffer.size() > 0) {
            byte[] data = outBuffer.toByteArray();
            try {
                recordStore.addRecord(data, 0, data.length);
                outBuffer.reset();
            } catch (Exception ex) {}
        }
        outBuffer = null;
        closeStore(recordStore);
    }

    // sound table entry: bit 31 = music, 0xffff00 = format, low byte = index in sfx.bin
    private static void playSound(int soundId) {
        int info = soundTable[soundId];
        if (info == -1) {
            return;
        }
        try {
            if ((info & 0x80000000) == 0) {
                if (!soundOn) {
                    return;
                }
            } else if (!musicOn) {
                return;
            }
            // Only the player of the same kind is stopped. Music and effects each keep one player.
            stopPlayer((info & 0x80000000) != 0);
            int index = info & 0xff;
            // Music always loads "/mus". Effects use the cache when the slot is filled, else the
            // entry from "/sfx.bin".
            byte[] data = (info & 0x80000000) != 0 ? readResourceBytes("/mus", -1)
                    : soundCache != null && soundCache[index] != null ? soundCache[index] : readResourceBytes("/sfx.bin", index);
            if (data == null) {
                return;
            }
            try {
                int format = info & 0xffff00;
                // Bit 0x1000 marks a playable format. An unknown format passes a null type to
                // createPlayer.
                if ((format & 0x1000) != 0) {
                    String type;
                    switch (format & 0xffff00) {
                    case 0x1100:
                        type = "audio/midi";
                        break;
                    case 0x1200:
                        type = "audio/x-wav";
                        break;
                    case 0x1300:
                        type = "audio/amr";
                        break;
                    case 0x1400:
                        type = "audio/x-smaf";
                        break;
                    default:
                        type = null;
                        break;
                    }
                    Player player = Manager.createPlayer(new ByteArrayInputStream(data), type);
                    try {
                        player.realize();
                    } catch (Exception ex) {}
                    try {
                        player.prefetch();
                    } catch (Exception ex) {}
                    VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                    if (vc != null) {
                        vc.setLevel((info & 0x80000000) != 0 ? musicVolume : sfxVolume);
                    }
                    if ((info & 0x80000000) != 0) {
                        musicPlayer = player;
                    } else {
                        sfxPlayer = player;
                    }
                }
            } catch (Exception ex) {}
            if ((info & 0x1000) != 0) {
                boolean bgm = (info & 0x80000000) != 0;
                Player sound;
                if (bgm) {
                    sound = musicPlayer;
                    // If the player could not be created, it is null here. The outer catch then
                    // ends the call silently.
                    sound.setLoopCount(-1);
                } else {
                    sound = sfxPlayer;
                }
                sound.setMediaTime(0L);
                VolumeControl vc = (VolumeControl) sound.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(bgm ? musicVolume : sfxVolume);
                }
                sound.start();
                VolumeControl vcAfter = (VolumeControl) sound.getControl("VolumeControl");
                if (vcAfter != null) {
                    vcAfter.setLevel(bgm ? musicVolume : sfxVolume);
                }
            }
        } catch (Exception ex) {}
    }

    private static void stopAllSounds() {
        stopPlayer(true);
        stopPlayer(false);
    }

    private static void stopPlayer(boolean bgm) {
        Player sound = null;
        if (bgm) {
            sound = musicPlayer;
            // The field is cleared before release, so a failing stop or close never leaves a stale
            // player behind. Each release step has its own try, so later steps still run.
            musicPlayer = null;
        } else {
            sound = sfxPlayer;
            sfxPlayer = null;
        }

        if (sound != null) {
            try {
                sound.stop();
            } catch (Exception ex) {}
            try {
                sound.deallocate();
            } catch (Exception ex) {}
            try {
                sound.close();
            } catch (Exception ex) {}
        }
    }
    
    private static void setVolume(boolean bgm, int newVolume) {
        Player sound = null;
        if (bgm) {
            sound = musicPlayer;
        } else {
            sound = sfxPlayer;
        }
        if (sound != null) {
            VolumeControl vc = (VolumeControl) sound.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(newVolume);
            }
        }
        // The volume is stored even with no player, so the next playSound applies it.
        if (bgm) {
            musicVolume = newVolume;
        } else {
            sfxVolume = newVolume;
        }
    }

    public static final void setClipRect(Graphics g, int x, int y, int w, int h)
    {
        // A negative origin moves to 0 and shrinks the size by the overhang, so x -5 with width 20
        // becomes x 0 with width 15. Sizes never drop below zero.
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        if (w < 0) w = 0;
        if (h < 0) h = 0;
        g.setClip(x, y, w, h);
    }

    public GameCanvas(MIDlet midlet0, Display display0)
    {
        instance = this;
        midlet = (MainMidlet)midlet0;
        display = display0;
        state = 0;
        handleCommand(0);
    }

    /**
     * Synchronized so that two callers can't both see a null thread and start two loops.
     */
    public final synchronized void startGameLoop()
    {
        if (state != 0) {
            pauseFlags |= 2;
            lastResumedAt = System.currentTimeMillis();
        }
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        handleCommand(1);
    }

    public final void hideNotify()
    {
        // Bit 1 marks hidden and bit 2 marks shown again. The bits are only ORed in here and are
        // never cleared.
        pauseFlags |= 1;
        hiddenAt = System.currentTimeMillis();
    }

    public final void showNotify()
    {
        pauseFlags |= 2;
        lastResumedAt = System.currentTimeMillis();
    }
    
    public static final void recordPause()
    {
        pauseFlags |= 1;
        hiddenAt = System.currentTimeMillis();
    }

    public static void stopGameLoop()
    {
        // Clearing the field lets the next startGameLoop create a fresh thread.
        gameThread = null;
        handleCommand(3);
        stopAllSounds();
    }

    private static void loadStringTable(InputStream input)
    {
        char[] outputBuffer;
        int dataSize;
        char[][] strings;
        int dataOffset;
        int[] styleRuns;
        int colorMap;
        int styleCount;
        int i;

        try
        {
            dataOffset = 0;
            colorMap = 0;
            // Header: a 16-bit little-endian string count, then a 16-bit size for the shared
            // buffer. strings is assigned before reading, so on any exception the method returns
            // quietly and the unread entries stay null.
            strings = GameCanvas.strings = new char[input.read() & 0xFF | (input.read() & 0xFF) << 8][];
            dataSize = (input.read() & 0xFF) | (input.read() & 0xFF) << 8;
            // Each range is three ints: first byte, byte count, and a 16-bit base character.
            styleCount = input.read() * 3;
            styleRuns = new int[styleCount];

            for (i = 0; i < styleCount; i += 3)
            {
                styleRuns[i] = input.read() & 0xFF;
                styleRuns[i + 1] = input.read() & 0xFF;
                styleRuns[i + 2] = (input.read() & 0xFF) | ((input.read() & 0xFF) << 8);
            }

            input.read();
            input.read();

            i = (input.read() & 0xFF) | ((input.read() & 0xFF) << 8);
            // Each skipped entry is two bytes.
            int mapSize = i << 1;

            for (colorMap = 0; colorMap < mapSize; colorMap++)
            {
                input.read();
            }

            // The buffer is reused per string, so dataSize must cover the longest single string.
            outputBuffer = new char[dataSize];

            int stringIndex = 0;
            while (stringIndex < strings.length)
            {
                colorMap = 0;
                i = 0;

                // each string ends with 0xFF; other bytes are mapped through the range table
                while ((colorMap = input.read() & 0xFF) != 0xFF)
                {
                    for (i = 0; i < styleRuns.length; i += 3)
                    {
                        if (colorMap >= styleRuns[i] && colorMap < styleRuns[i] + styleRuns[i + 1])
                        {
                            break;
                        }
                    }

                    // For example, byte 0x45 in a range starting at 0x40 with base 0x0410 becomes
                    // 0x0415.
                    outputBuffer[dataOffset++] = (char)(colorMap - styleRuns[i] + styleRuns[i + 2]);
                }

                strings[stringIndex] = new char[dataOffset];
                System.arraycopy(outputBuffer, 0, strings[stringIndex], 0, dataOffset);
                dataOffset = 0;
                stringIndex++;
            }

            input.close();
        }
        catch (Exception e)
        {
        }
    }

    private static char[] resolveText(int textIndex)
    {
        int existingLen;
        char[] existing;
        
        // -2 takes and empties textBuffer; -3 and below pick propertyKeys[-i-3], so -5 gives key
        // 2; indices from strings.length upward go to extraStrings; -1 yields an empty array.
        if (textIndex == -2)
        {
            existingLen = textBuffer.length();
            existing = new char[existingLen];
            textBuffer.getChars(0, existingLen, existing, 0);
            textBuffer.setLength(0);
            return existing;
        }
        else if (textIndex <= -3)
        {
            return readAppProperty(propertyKeys[-textIndex - 3]);
        }
        else if (textIndex >= strings.length)
        {
            return extraStrings[textIndex - strings.length];
        }
        else
        {
            return textIndex >= 0 && textIndex < strings.length ? strings[textIndex] : new char[0];
        }
    }

    private static void replacePlaceholders(int chunkCount, char[] chunk)
    {
        String text = textBuffer.toString();
        int offset = 0;
        int lastIndex = -1;
        int pos;

        String chunkStr = ":" + 0 + ":";
        // The search runs over the snapshot taken before editing, so inserted chunk text is never
        // scanned again. Replacing ":0:" with 5 characters shifts later targets by 2.
        while ((pos = text.indexOf(chunkStr, lastIndex + 1)) >= 0)
        {
            // pos is in the original text; offset maps it into the edited buffer
            lastIndex = pos;
            int target = pos + offset;
            textBuffer.delete(target, target + chunkStr.length());
            textBuffer.insert(target, chunk);
            offset += chunk.length - chunkStr.length();
        }
    }

    private static char[] readAppProperty(String key)
    {
        String result = midlet.getAppProperty(key);
        String safe = result == null ? "" : result;
        return safe.toCharArray();
    }

    private static void setClipBounds(Graphics g, int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        setClipRect(g, x, y, w, h);
    }

    private static void clipToBounds(Graphics g, int x, int y, int w, int h)
    {
        int left = clipX > x ? clipX : x;
        int top = clipY > y ? clipY : y;
        // This intersects with the stored bounds. Rectangles that do not overlap give a zero-size
        // clip.
        setClipRect(g, left, top, (clipX + clipWidth < x + w ? clipX + clipWidth : x + w) - left, (clipY + clipHeight < y + h ? clipY + clipHeight : y + h) - top);
    }

    private static int absValue(int i)
    {
        return i >= 0 ? i : -i;
    }

    private static int max(int a, int b)
    {
        return a >= b ? a : b;
    }

    private static int min(int a, int b)
    {
        return a <= b ? a : b;
    }

    private static int nextRandomBelow(int range)
    {
        int num = randoms[0].nextInt();
        // The int is treated as an unsigned 32-bit fraction of the range, giving a value in [0,
        // range) for a positive range. For example, 0x80000000 with range 10 gives 5.
        return (int)(((long)num & 4294967295L) * (long)range >> 32);
    }

    private static int sinDeg(int angle)
    {
        if (angle < 0)
        {
            angle += 360;
        }
        else if (angle >= 360)
        {
            angle -= 360;
        }

        // Only one wrap is applied, so the angle must be in [-360, 720). The second and fourth
        // quadrants read the table backwards (90 → 89, 179 → 0), so 90 entries cover all angles.
        if (angle < 90)
        {
            return sinTable[angle];
        }
        if (angle < 180)
        {
            return sinTable[179 - angle];
        }
        return angle < 270 ? -sinTable[angle - 180] : -sinTable[359 - angle];
    }

    private static void forceGc()
    {
        int i = 0;
        while (i < 4)
        {
            // A single System.gc() is only a hint, so it is repeated.
            System.gc();
            i++;
        }
    }

    private static int measureChars(int fontId, char[] text, int start, int length)
    {
        int i = 0;
        int where = start + length - 1;

        final String fontStr = glyphSets[fontId];
        final int[] images = glyphMetrics[fontId];
        final int spaceWidth = fontMetrics[fontId] >>> 8;
        final byte spacing = (byte)fontMetrics[fontId];
        final int skipHalf = !baselineFlags[fontId] ? 1 : 0;

        while (where >= start)
        {
            final char ch = text[where];
            // When baselineFlags is false, glyphSets holds two characters per glyph, so position 7
            // maps to glyph 3.
            final int pos = fontStr.indexOf(ch) >> skipHalf;
            if (pos >= 0)
            {
                i += (images[pos] >>> 8 & 255) + spacing;
            }
            else if (ch == ' ')
            {
                i += spaceWidth + spacing;
            }
            where--;
        }

        // The spacing after the last character is removed. Empty text therefore measures as minus
        // the spacing.
        i -= spacing;
        return i;
    }

    private static int measureChar(int fontId, char ch, boolean applySpacing)
    {
        int width = 0;
        final String charSet = glyphSets[fontId];
        final int[] content = glyphMetrics[fontId];
        final int spaceWidth = fontMetrics[fontId] >>> 8;
        final byte spacing = (byte)(applySpacing ? fontMetrics[fontId] & 255 : 0);
        final int skip = !baselineFlags[fontId] ? 1 : 0;

        final int pos = charSet.indexOf(ch) >> skip;
        if (pos >= 0)
        {
            width += (content[pos] >>> 8 & 255) + spacing;
        }
        else if (ch == ' ')
        {
            width += spaceWidth + spacing;
        }

        return width;
    }

    private static int fontHeight(int fontIndex)
    {
        return (fontAscents[fontIndex] >>> 8) - (fontAscents[fontIndex] & 255);
    }

    private static void drawChars(int fontId, char[] text, int start, int end, int x, int y)
    {
        // end is a count of characters from start, not an end index.
        if (end <= 0)
        {
            return;
        }
        final Graphics g = screenGraphics;
        final String fontStr = glyphSets[fontId];
        final int[] srcData = glyphOffsets[fontId];
        final int[] glyphData = glyphMetrics[fontId];
        final int baseWidth = fontMetrics[fontId] >>> 8;
        final int baseHeight = (byte)fontMetrics[fontId];
        final Image images = glyphImages[fontId];
        final int skip = !baselineFlags[fontId] ? 1 : 0;
        final int color = textColors[fontId];
        final boolean hasOutline = GameCanvas.fontHasExtras[fontId];

        final int[] savedClip = new int[] {
            g.getClipX(),
            g.getClipY(),
            g.getClipWidth(),
            g.getClipHeight(),
            clipX,
            clipY,
            clipWidth,
            clipHeight
        };

        int[][] glyphSizes = null;
        if (hasOutline)
        {
            glyphSizes = glyphExtras[fontId];
            screenGraphics.setColor(color);
        }

        int i = start;
        for (final int end1 = start + end; i < end1; i++)
        {
            final char ch = text[i];
            final int idx = fontStr.indexOf(ch) >> skip;
            if (idx >= 0)
            {
                final int srcGlyph = srcData[idx];
                final int offsets = glyphData[idx];
                // Each glyph is drawn by placing the whole atlas image so that this glyph's cell
                // lands at the pen, and the clip hides the rest. For example, atlas x 40, pen
                // offset 1 and pen x 100 draw the image at 61, so the glyph shows at 101.
                final int offX = (offsets >>> 24) + x - (srcGlyph >>> 24);
                final int offY = (offsets >>> 16 & 255) + y - (srcGlyph >>> 16 & 255);
                final int w = srcGlyph >>> 8 & 255;
                final int h = srcGlyph & 255;
                final int drawW = offsets >>> 8 & 255;
                final int drawH = offsets & 255;
                final int dx = x + (offsets >>> 24);
                final int dy = y + (offsets >>> 16 & 255);
                // The first clip covers the glyph's advance cell at the pen, for the background
                // fill. clipToBounds intersects with the stored bounds, not with the current clip,
                // so the later glyph clip is not nested inside this one.
                clipToBounds(g, x, y, drawW, drawH);
                
                // 0xFF00FF marks a font without a filled background
                if (hasOutline && color != 16711935)
                {
                    final int[] pairs = glyphSizes[idx];
                    for (int j = pairs.length - 1; j >= 0; j--)
                    {
                        final int value = pairs[j];
                        final int ex = value >>> 24;
                        final int ey = value >>> 16 & 255;
                        final int ew = value >>> 8 & 255;
                        final int eh = value & 255;
                        g.fillRect(x + ex, y + ey, ew, eh);
                    }
                }
                if (w > 0 && h > 0)
                {
                    clipToBounds(g, dx, dy, w, h);
                    g.drawImage(images, offX, offY, 0);
                }
                // baseHeight is the same signed spacing byte that measureChars adds, so the drawn
                // width matches the measured width.
                x += drawW + baseHeight;
            }
            else if (ch == ' ')
            {
                x += baseWidth + baseHeight;
            }
        }

        // The stored bounds must be restored first, because setClipBounds also sets the Graphics
        // clip, which the next line then puts back exactly.
        setClipBounds(screenGraphics, savedClip[4], savedClip[5], savedClip[6], savedClip[7]);
        setClipRect(screenGraphics, savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    private static int measureString(int fontId, String text)
    {
        char[] str = text.toCharArray();
        return measureChars(fontId, str, 0, str.length);
    }

    private static void drawNumber(int fontId, int value, int width, int x, int y, boolean alignFlag, boolean flag)
    {
        int minusSign = 0;
        if (value < 0)
        {
            minusSign = 1;
            value = -value;
        }
        // Width -1 counts the digits, and 0 still takes one place.
        if (width == -1)
        {
            int tmp = value;
            width = 0;
            while (true)
            {
                if (tmp < 0)
                {
                    break;
                }
                width++;
                tmp /= 10;
                if (tmp == 0)
                {
                    break;
                }
            }
        }
        width += minusSign != 0 ? 1 : 0;
        if (levelChars == null || levelChars.length < width)
        {
            levelChars = new char[width];
        }
        // Digits fill from the right. Once value runs out, the remaining positions become spaces,
        // so 42 in width 5 draws "   42". A minus sign takes position 0, so -42 with width -1
        // draws "-42".
        for (int i = width - 1; i >= 0; i--)
        {
            levelChars[i] = '0';
            levelChars[i] += (char)(value % 10);
            if (value == 0 && i < width - 1)
            {
                levelChars[i] = ' ';
            }
            value /= 10;
        }
        if (minusSign != 0)
        {
            levelChars[0] = minusSign != 0 ? '-' : '+';
        }
        drawChars(fontId, levelChars, 0, width, x, y);
    }

    private static int[] wrapText(char[] text, char separator, int availableWidth, int rectHeight, int fontId, int extraWidth, boolean wrapFlag)
    {
        setOverlayFrame(4);
        final int MAX_LINES = 100;
        int lineLength = text.length;
        int lineCount = 0;
        int maxLineWidth = 0;
        final int[] lineInfo = new int[MAX_LINES];

        int minWordWidth = measureChar(fontId, 'i', true);
        if (minWordWidth <= 0)
        {
            minWordWidth = 2;
        }
        // The scan window assumes every character is as wide as 'i', so it is at least as long as
        // any line that can fit. It is never shorter than 1.
        final int startMatchRatio = Math.max(availableWidth / minWordWidth, 1);
        int textOffset = 0;
        final int textLength = text.length;

        for (; lineLength >= 0 && lineCount < MAX_LINES; lineCount++)
        {
            int lineWidth = 0;
            lineLength = Math.min(startMatchRatio, textLength - textOffset);
            int runStartPos = -1;
            int textEnd = -1;
            int hasStarSubLine = -1;
            int pos1 = -1;
            int firstSpaceIdx = -1;
            int nextWordNeeded = 0;
            if (lineLength <= 0)
            {
                break;
            }
            for (int i = 0; i < lineLength && textEnd == -1 && pos1 == -1; i++)
            {
                if (lineWidth <= availableWidth)
                {
                    runStartPos = i + 1;
                }
                else if (firstSpaceIdx >= 0)
                {
                    break;
                }
                char separatorChar = text[textOffset + i];
                if (separatorChar == ' ')
                {
                    firstSpaceIdx = i;
                }
                else if (pos1 == -1 && separatorChar == '\\')
                {
                    pos1 = i;
                }
                else if (hasStarSubLine == -1 && separatorChar == '~')
                {
                    hasStarSubLine = i;
                }
                else if (hasStarSubLine == -1 && separatorChar == '_')
                {
                    hasStarSubLine = i;
                }
                else if (textEnd == -1 && i == lineLength - 1 && textOffset + lineLength == text.length)
                {
                    textEnd = i + 1;
                }
                else if (separatorChar == '|')
                {
                    // '|' is rewritten to a plain space in the caller's array. Since this comes
                    // after the space check, it is measured as a space but is not a break point in
                    // this pass.
                    separatorChar = (text[textOffset + i] = ' ');
                }
                lineWidth += measureChar(fontId, separatorChar, true);
            }
            if (firstSpaceIdx > -1)
            {
                lineLength = firstSpaceIdx;
            }
            if (pos1 > -1)
            {
                lineLength = pos1;
            }
            if (textEnd > -1)
            {
                lineLength = textEnd;
            }
            // Later checks override earlier ones, so '~' or '_' wins over the end of text, which
            // wins over '\', which wins over the latest space seen.
            if (hasStarSubLine > -1)
            {
                lineLength = hasStarSubLine;
            }
            int colWidth = 1;
            // no break point fits: cut the line and mark it as continued
            if (runStartPos < lineLength)
            {
                // The cut falls three characters before the last position that still fit. colWidth
                // 0 keeps the next line starting right at the cut instead of skipping a separator.
                lineLength = runStartPos - 3;
                colWidth = 0;
                nextWordNeeded = 1;
            }
            int width = measureChars(fontId, text, textOffset, lineLength);
            if (width > maxLineWidth)
            {
                maxLineWidth = width;
            }
            // Line entry layout: start offset in the high 16 bits, length in the low 15 bits, and
            // bit 15 set when the line was cut mid-word. drawTextBlock reads the same bit to append
            // cursorChar.
            lineInfo[lineCount] = (textOffset << 16) + lineLength + (nextWordNeeded != 0 ? 32768 : 0);
            textOffset += lineLength + colWidth;
        }
        // Header slots: 0 total lines, 1 rows that fit rectHeight, 2 lines on the current page, 3
        // first line of the page, 4 next line to lay out, 5 widest line, 6 total height, 7 page
        // height, 8 tallest page, 10 page counter, 11 and 12 quotient and remainder of spreading
        // the visible height over the lines, 13 font, 14 page delay, 15 line gap. Line entries
        // start at 16.
        final int[] layout = new int[lineCount + 16];
        final int rowHeight = fontHeight(fontId) + 2;
        final int visibleRows = rectHeight / rowHeight;

        layout[0] = lineCount;
        layout[15] = 2;
        layout[1] = visibleRows;
        layout[3] = -1;
        layout[4] = 0;
        layout[5] = maxLineWidth;
        layout[6] = lineCount * rowHeight;
        if (lineCount > 0)
        {
            layout[11] = visibleRows * rowHeight / lineCount;
            layout[12] = visibleRows * rowHeight % lineCount;
        }
        layout[10] = -1;
        layout[9] = 0;
        layout[13] = fontId;
        System.arraycopy(lineInfo, 0, layout, 16, lineCount);
        layout[8] = 0;
        while (!isLayoutFinished(layout))
        {
            layoutNextLine(text, layout);
            if (layout[8] < layout[7])
            {
                layout[8] = layout[7];
            }
        }
        layoutNextLine(text, layout);
        setOverlayFrame(-1);
        return layout;
    }

    private static void advanceLines(char[] text, int[] layout)
    {
        if (layout[3] <= 0)
        {
            return;
        }
        final int targetLine = layout[3];
        layout[3] = -1;
        layout[4] = 0;
        // The page loop replays from the top until it reaches targetLine. Setting layout[3] to -1
        // forces at least one step.
        while (layout[4] < targetLine || layout[3] == -1)
        {
            layoutNextLine(text, layout);
        }
    }

    private static void layoutNextLine(char[] text, int[] layout)
    {
        if (GameCanvas.isLayoutFinished(layout))
        {
            layout[3] = -1;
            layout[4] = 0;
        }
        // Once every line is used, the layout wraps to the first page. A page ends early after a
        // line that is followed by '~' or '_'.
        int unaffectedLayout = layout[3] = layout[4];
        int lineCount = layout[1];
        if (lineCount > layout[0] - unaffectedLayout)
        {
            lineCount = layout[0] - unaffectedLayout;
        }
        int linesDrawn = 0;
        int spaceCount = 0;
        int maxLineWidth = 0;
        layout[14] = pageDelay;
        while (linesDrawn < lineCount)
        {
            int lineStartIdx = unaffectedLayout + 16 + linesDrawn;
            int lineStart = layout[lineStartIdx] >>> 16;
            int lineLength = layout[lineStartIdx] & 0x7FFF;
            int lastSpaceIdx = lineStart;
            int lineLengthInPixels = measureChars(layout[13], text, lineStart, lineLength);
            if (lineLengthInPixels > maxLineWidth)
            {
                maxLineWidth = lineLengthInPixels;
            }
            for (int j = lineStart; j < lineStart + lineLength; j++)
            {
                char c = text[j];
                if (c == ' ')
                {
                    // This counts runs of more than three characters between spaces. Each one adds
                    // wordDelay to layout[14]; with two runs, wordDelay 4 and pageDelay 2,
                    // that gives 10.
                    if (j - lastSpaceIdx > 3)
                    {
                        spaceCount++;
                    }
                    lastSpaceIdx = j;
                }
            }
            if ((lineStart + lineLength - lastSpaceIdx) > 3)
            {
                spaceCount++;
            }
            linesDrawn++;
            if (text.length > lineStart + lineLength)
            {
                // end because of paragraph
                char paragraphEnd = text[lineStart + lineLength];
                if (paragraphEnd == '_')
                {
                    // '_' drops the count, so that page gets only the base page delay.
                    spaceCount = 0;
                }
                if (paragraphEnd == '~' || paragraphEnd == '_')
                {
                    break;
                }
            }
        }
        layout[4] = unaffectedLayout + linesDrawn;
        layout[2] = linesDrawn;
        layout[14] += spaceCount * wordDelay;
        layout[7] = linesDrawn * (fontHeight(layout[13]) + layout[15]);
        layout[5] = maxLineWidth;
        layout[10]++;
    }

    private static boolean isLayoutFinished(int[] layout)
    {
        if (layout == null)
        {
            return true;
        }
        return layout[4] >= layout[0];
    }

    private static void drawTextBlock(int x, int y, int maxWidth, int justify, char[] text, int[] layout)
    {
        if (layout == null)
        {
            layout = wrapText(text, '\0', GameCanvas.screenWidth, 1000, 0, 2, true);
        }
        final int fontIndex = layout[13];
        final int lineHeight = fontHeight(fontIndex) + layout[15];

        int unaffectedLayout = 16 + layout[3];
        final int clipWidth = layout[5];
        // Justify bits: 1 and 2 align each line within the block; 4 and 8 anchor the block's right
        // edge or centre at x; 16 and 32 anchor the bottom or middle at y.
        switch ((justify & 12))
        {
            case 4:
                x -= layout[5];
                break;
            case 8:
                x -= layout[5] >> 1;
                break;
        }

        switch (justify & 48)
        {
            case 16:
                y -= layout[7];
                break;
            case 32:
                y -= layout[7] >> 1;
                break;
        }

        // keep the block on screen
        if ((justify & 64) != 0)
        {
            int limit = 0;
            final int limitValue = GameCanvas.screenWidth;
            if (x < limit)
            {
                x = limit;
            }
            else if ((x + layout[5]) > limitValue)
            {
                x = limitValue - layout[5];
            }
            if (y < limit)
            {
                y = limit;
            }
        }

        final int drawY = layout[7] + y;

        // Iterate over visible lines starting from unaffectedLayout.
        while (unaffectedLayout < layout.length && y + lineHeight <= drawY)
        {
            int eorOffset = 0;
            final int start = layout[unaffectedLayout] >>> 16;
            int length = layout[unaffectedLayout] & 65535;

            boolean code = false;
            if ((length >>> 15) == 1)
            {
                length &= 32767;
                code = true;
            }

            final int lineWidth = measureChars(fontIndex, text, start, length);
            switch ((justify & 3))
            {
                case 1:
                    eorOffset = (clipWidth - lineWidth) >> 1;
                    break;
                case 2:
                    eorOffset = clipWidth - lineWidth;
                    break;
            }

            // A line wider than the block keeps its left edge at the block start.
            if (eorOffset < 0)
            {
                eorOffset = 0;
            }
            drawChars(fontIndex, text, start, length, x + eorOffset, y);

            // If flag set, draw cursor char right after line.
            if (code)
            {
                drawChars(fontIndex, cursorChar, 0, 1, x + eorOffset + lineWidth, y);
            }
            y += lineHeight;
            unaffectedLayout++;
            layout[4] = unaffectedLayout - 16;
            if (text.length <= start + length)
            {
                continue;
            }
            final char breakChar = text[start + length];

            if (breakChar != '~' && breakChar != '_')
            {
                continue;
            }
            break;
        }
    }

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
                    startTimes = new long[dtTemp];
                    periods = new int[dtTemp];
                    elapsedTimes = new int[dtTemp];
                    stepCounts = new int[dtTemp];
                    stepsDone = new int[dtTemp];
                    stepSizes = new int[dtTemp];
                    repeatCounts = new int[dtTemp];
                    tweenDone = new boolean[dtTemp];
                    reversed = new boolean[dtTemp];
                    instant = new boolean[dtTemp];
                    fromValues = new int[dtTemp];
                    toValues = new int[dtTemp];
                    currentValues = new int[dtTemp];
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
                            progressCellWidth = (screenWidth - (screenWidth >> 4)) / 12;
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
                            if (loadStartup()) {
                                state = 111;
                            }
                            break;
                        case 102:
                            updateFade(delta);
                            if (!isFading()) {
                                boolean done = true;
                                // Here done means "keep waiting". The menu opens once splashTimer
                                // runs out (5250 ms after the intro) or any action code arrives.
                                if ((splashTimer -= delta) <= 0 || actionCode != 0) {
                                    done = false;
                                }
                                if (done) {
                                    updateTimers(Math.min(Math.max(delta * 100 / 100, 0), 1000));
                                }
                                // lastChoice marks which item addItem shows as selected when the
                                // menu is rebuilt.
                                int lastChoice = -1;
                                // Each menu is rebuilt and run in a loop inside one frame. The
                                // game loop does not advance until a choice sets done.
                                while (!done) {
                                    splashTimer = 0;
                                    // The loading overlay covers the rebuild and is cleared before
                                    // runMenu. runMenu always gets the id of the last item added.
                                    setOverlayFrame(3);
                                    beginMenu(0);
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
                                            if (showConfirm(resolveText(7), null) == 0) {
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
                                            replacePlaceholders(0, readAppProperty("MIDlet-Version"));
                                            messageStyle = 11;
                                            showMessageById(-2, -2, 0);
                                            messageStyle = -999;
                                            nextChoice = 23;
                                            break;
                                        }
                                        // Continue skips loading choices and enters play with
                                        // stageTimer already at its 6000 limit.
                                        case 24:
                                            newSession = false;
                                            state = 106;
                                            stageTimer = 6000;
                                            done = true;
                                            continue;
                                        case 25:
                                            if (showConfirm(resolveText(5), null) == 0) {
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
                                                beginMenu(0);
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
                                                beginMenu(0);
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
                                                        if (!canContinue || showConfirm(resolveText(38), null) == 0) {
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
                                                            resetKeys();
                                                            stageTimer = 0;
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
                                                beginMenu(0);
                                                addTextEntry(resolveText(35));
                                                addToggleItem(53, resolveText(53), soundOn, 1, false);
                                                addToggleItem(52, resolveText(52), musicOn, 2, false);
                                                addSliderItem(56, resolveText(56), 0, 100, sfxVolume, 66, false, false);
                                                addSliderItem(55, resolveText(55), 0, 100, musicVolume, 77, false, false);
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
                                                        if (showConfirm(resolveText(50), null) == 0) {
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
                                                beginMenu(0);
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
                                                        if (!canContinue || showConfirm(resolveText(38), null) == 0) {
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
                                                            stageTimer = 0;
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
                            releaseGameResources();
                            splashImage = loadImage("/s.png", -1, 0, 0);
                            openArchive("/g.bin");
                            titleSprite = new TileSheet(1, 2, loadImage("/g.bin", 2, 0, 0));
                            closeArchive();
                            // The title origin is computed only once, while originY is still 0.
                            // Example: height 320 with spacing 16 gives 320 - (304 >> 4) = 301.
                            if (originY == 0) {
                                titleX = screenWidth - titleSprite.tileWidth >> 1;
                                originY = screenHeight - (screenHeight - fontHeight(0) >> 4);
                            }
                            lastMenuIndex = -1;
                            playSfx(-3);
                            setOverlayFrame(-1);
                            state = 102;
                            break;
                        case 105:
                            tick = (int) ((clockMillis += delta) >> 6);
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
                            titleSprite = null;
                            System.gc();
                            loadStep = 0;
                            textColors[0] = -1;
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
                            resetKeys();
                            break;
                        case 108:
                            tick = (int) ((clockMillis += delta) / 44L);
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
                            if (lastKeyCode == 42) {
                                resetKeys();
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
                                                if (!isWaitingForKey()) {
                                                    // The runners are advanced in 16 substeps of four
                                                    // times the step each, not in one large jump.
                                                    for (int n = 0; n < 16; n++) {
                                                        updateRunners(step << 2);
                                                    }
                                                    // racerX[0] is 16.16 fixed point. Its whole part is
                                                    // the distance, and each collected bonus adds 2.
                                                    // Example: 0x000A8000 with bonusCount 3 scores 10 + 6
                                                    // = 16. setScore is called only when the value
                                                    // changed.
                                                    int newScore = (racerX[0] >> 16) + (bonusCount << 1);
                                                    if (scores[currentPlayer] != newScore) {
                                                        setScore(newScore);
                                                    }
                                                    // Once the bonus has scrolled a whole bonus width past
                                                    // the left, the next bonus position is placed one
                                                    // bonus spacing (136 or 224, times 16) further on.
                                                    // Spacings alternate 0, 1, 0, and the bonus becomes
                                                    // visible again.
                                                    if (bonusX + scrollX < -bonusWidth) {
                                                        bonusX += bonusSpacings[spacingIndex] << 4;
                                                        spacingIndex++;
                                                        bonusVisible = true;
                                                        if (spacingIndex == 2) {
                                                            spacingIndex = 0;
                                                        }
                                                    }
                                                    int relX;
                                                    int obstacle = findObstacle(relX = racerX[0] - (racerSprites[currentPlayer].tileWidth << 7),
                                                            racerSprites[currentPlayer].tileWidth);
                                                    // The run ends only after charge reaches 168, and
                                                    // only with a type-specific timing. For type 0 the
                                                    // whole part of the first jump phase must be under
                                                    // 10 or over 170. For type 1, duckTimer must be zero
                                                    // or at least 220, or a jump must be running. The
                                                    // type is kept in lastResult.
                                                    if (charge >= 168 && (obstacle == 0
                                                            && (jumpPhases[0] >> 8 < 10 || jumpPhases[0] >> 8 > 170) || obstacle
                                                            == 1 && (duckTimer == 0 || duckTimer >> 8 >= 220 || jumpPhases[0] > 0))) {
                                                        raceState = 2;
                                                        lastResult = obstacle;
                                                        vibrate(180);
                                                        playSfx(3);
                                                    }
                                                    // A bonus counts once, while the jump phase's whole
                                                    // part is 60 to 120 and the bonus overlaps the
                                                    // middle quarter to half of the player sprite.
                                                    if (bonusVisible && jumpPhases[0] >> 8 >= 60 && jumpPhases[0] >> 8 <= 120
                                                            && bonusX + bonusWidth > (relX >> 8) + (racerSprites[currentPlayer].tileWidth >> 2)
                                                            && bonusX < (relX >> 8) + (racerSprites[currentPlayer].tileWidth >> 1)) {
                                                        bonusVisible = false;
                                                        bonusCount++;
                                                        setScore((racerX[0] >> 16) + (bonusCount << 1));
                                                    }
                                                }
                                                break;
                                            case 2: {
                                                for (int n = 0; n < 16; n++) {
                                                    updateRunners(step << 2);
                                                }
                                                int newScore = (racerX[0] >> 16) + (bonusCount << 1);
                                                if (scores[currentPlayer] != newScore) {
                                                    setScore(newScore);
                                                }
                                                // The run settles only when the charge and all three
                                                // jump phases have run out. Only then is a try
                                                // taken.
                                                if (charge == 0 && jumpPhases[0] == 0 && jumpPhases[1] == 0 && jumpPhases[2] == 0) {
                                                    raceState = 3;
                                                    resetKeys();
                                                    playSfx(4 + nextRandomBelow(2));
                                                    triesLeft[currentPlayer]--;
                                                }
                                                break;
                                            }
                                            case 3:
                                                for (int n = 0; n < 16; n++) {
                                                    updateRunners(step << 2);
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
                                                            showMessage(resultsText(), -2, 0);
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
                                                            showMessage(resultsText(), -2, 0);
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
                                        // passes 15 units with runnerCount 1 or 30 units with runnerCount 2.
                                        // It grants a push budget of 4096 raw and lowers heroPosX by
                                        // 512.
                                        if (fallAngle == 0) {
                                            int distance = racerX[0] >> 16;
                                            if (runnerCount == 1 && distance > 15 || runnerCount == 2 && distance > 30) {
                                                fallAngle = 1;
                                                remaining = 4096;
                                                heroPosX -= 512;
                                            }
                                        }
                                        // The push per frame is charge * step / 256, capped at the
                                        // budget left, and it moves the first `runnerCount` entries of
                                        // racerX. Example: charge 168 and step 50 give 32 raw per
                                        // frame, so the 4096 budget lasts 128 frames.
                                        if (fallAngle > 0 && remaining > 0) {
                                            int push = charge * step >> 8;
                                            if (remaining < push) {
                                                push = remaining;
                                            }
                                            remaining -= push;
                                            for (int n = 0; n < runnerCount; n++) {
                                                racerX[n] += push;
                                            }
                                        }
                                        if (fallAngle > 0 && fallAngle < 90) {
                                            if ((fallAngle += step << 4) >> 8 >= 90) {
                                                fallAngle = 91;
                                                heroPosX -= 1024;
                                            }
                                        } else if (fallAngle > 90 && (fallAngle += step << 4) >> 8 >= 180) {
                                            fallAngle = 0;
                                            runnerCount++;
                                            heroPosX -= 1024;
                                        }
                                        delta = gameDelta;
                                        break modeDone;
                                    }
                                    case 1: {
                                        int step = Math.min(Math.max(gameDelta * 100 / 100, 0), 1000);
                                        hasInput = false;
                                        switch (cupsState) {
                                            case 0:
                                                // Action codes 2 and 4 cycle the chosen index
                                                // through 0 to cupCount - 1 with wraparound.
                                                if (actionCode == 2) {
                                                    if (++selectedCup == cupCount) {
                                                        selectedCup = 0;
                                                    }
                                                    actionCode = 0;
                                                }
                                                if (actionCode == 4) {
                                                    if (--selectedCup == -1) {
                                                        selectedCup = cupCount - 1;
                                                    }
                                                    actionCode = 0;
                                                }
                                                // The pick is right only if the chosen slot
                                                // holds the marked cup. wrongPick decides below
                                                // whether the attempt costs a try or scores.
                                                if (actionCode == 9) {
                                                    wrongPick = true;
                                                    for (int n = 0; wrongPick && n < cupCount; n++) {
                                                        if (cupFrom[n] == selectedCup && cupHasBall[n]) {
                                                            wrongPick = false;
                                                        }
                                                    }
                                                    cupsState = 6;
                                                    if (wrongPick) {
                                                        characterFrames[0] = 3;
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
                                                // swapDuration 160.
                                                swapDuration = 180 - attemptCount * 5;
                                                swapsLeft = 8 + nextRandomBelow(6);
                                                cupsState = 5;
                                                wrongPick = false;
                                                actionCode = 0;
                                                break;
                                            case 2:
                                                if (actionCode != 9 && actionCode != 10) {
                                                    break;
                                                }
                                                if (scores[currentPlayer] > bestScores[gameMode][4]) {
                                                    cupsState = 8;
                                                } else {
                                                    int next;
                                                    if ((next = findNextPlayer()) == -1) {
                                                        if (playerCount > 1) {
                                                            messageStyle = 11;
                                                            showMessage(resultsText(), -2, 0);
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
                                                        showMessage(resultsText(), -2, 0);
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
                                                // Mode 5 waits for the host to be fully down and
                                                // then for revealHeight to count down to 0 before the
                                                // swing (mode 7) starts.
                                                if (hostSlide >= hostSlideLimits[currentPlayer] << 8 && (revealHeight -= step << 4) >> 8 <= 0) {
                                                    liftHeight = 0;
                                                    revealHeight = 0;
                                                    liftDone = false;
                                                    cupsState = 7;
                                                }
                                                break;
                                            case 6:
                                                // liftHeight rises only while the lift is unfinished and
                                                // the pick is wrong, up to 24 whole units. At 24
                                                // the lift finishes. Example: step 50 adds 800 raw, so
                                                // 6144 is reached in 8 frames.
                                                if (!liftDone && wrongPick && liftHeight >> 8 < 24) {
                                                    liftHeight += step << 4;
                                                }
                                                if (liftDone && liftHeight >> 8 > 0 && (liftHeight -= step << 4) >> 8 <= 0) {
                                                    liftHeight = 0;
                                                }
                                                if (!liftDone && liftHeight >> 8 >= 24) {
                                                    liftDone = true;
                                                }
                                                // revealHeight runs only once the lift is finished, or
                                                // right away when the pick is right. Its reaching 24
                                                // settles the attempt.
                                                if (revealHeight >> 8 < 24 && (liftDone || !wrongPick)) {
                                                    revealHeight += step << 4;
                                                }
                                                if (revealHeight >> 8 >= 24) {
                                                    if (wrongPick) {
                                                        vibrate(180);
                                                        playSfx(4 + nextRandomBelow(2));
                                                    } else {
                                                        playSfx(1 + nextRandomBelow(2));
                                                    }
                                                    attemptCount++;
                                                    // A wrong pick costs a try. Otherwise the score
                                                    // grows by twice the item count.
                                                    if (wrongPick) {
                                                        triesLeft[currentPlayer]--;
                                                    } else {
                                                        setScore(scores[currentPlayer] + 2 * cupCount);
                                                    }
                                                    if (triesLeft[currentPlayer] < 0) {
                                                        cupsState = 2;
                                                        break;
                                                    }
                                                    // The round ends after max(5, cupCount + 1)
                                                    // attempts, but only while cupCount is 5 or less.
                                                    // Example: 3 items end after 5 attempts, 5 items
                                                    // after 6.
                                                    if (attemptCount >= Math.max(5, 1 + cupCount) && cupCount <= 5) {
                                                        cupsState = 3;
                                                        break;
                                                    }
                                                    cupsState = 1;
                                                }
                                                break;
                                            case 7:
                                                if (!isWaitingForKey()) {
                                                    // swapping holds while swings remain in swapsLeft.
                                                    // With none left and the swing at rest, control
                                                    // returns to selection (mode 0).
                                                    if (!(swapping = swapsLeft > 0) && swapTimer == 0) {
                                                        actionCode = 0;
                                                        cupsState = 0;
                                                    }
                                                    if (swapping || swapTimer != 0) {
                                                        // swing speed eases out towards both ends
                                                        int speed;
                                                        if ((speed = swapTimer) > swapDuration >> 1) {
                                                            speed = swapDuration - swapTimer;
                                                        }
                                                        if (speed < swapDuration >> 3) {
                                                            speed = swapDuration >> 3;
                                                        }
                                                        // Example: swapDuration 160, swapTimer 40, step 50 and
                                                        // speedTable[speedLevel] 1 give speed 40 and a move
                                                        // of (50 * 40 / 80) << 2 = 100. swapDuration must stay
                                                        // at least 2, or the division by swapDuration >> 1
                                                        // fails.
                                                        swapTimer += (step * speed / (swapDuration >> 1) << 2) / speedTable[speedLevel];
                                                    }
                                                    // Reaching swapDuration uses up one swing and restarts
                                                    // from 0. resetRound then runs for the new swing.
                                                    if (swapping && swapTimer >= swapDuration) {
                                                        swapsLeft--;
                                                        swapTimer = 0;
                                                    }
                                                    if (swapping && swapTimer == 0) {
                                                        shuffleLanes();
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
                                                            cupsState = 2;
                                                            messageStyle = 11;
                                                            showMessage(resultsText(), -2, 0);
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
                                        // In modes 0, 5, 6 and 7 the host slides toward hostSlideLimits
                                        // << 8 and is clamped there. In every other mode it returns
                                        // toward 0. Example: step 50 moves 1600 raw per frame, so
                                        // a limit of 10 (2560 raw) is reached in two frames.
                                        if (cupsState != 7 && cupsState != 5 && cupsState != 0 && cupsState != 6) {
                                            if (hostSlide > 0) {
                                                hostSlide -= step << 5;
                                            }
                                            if (hostSlide < 0) {
                                                hostSlide = 0;
                                            }
                                        } else if (hostSlide < hostSlideLimits[currentPlayer] << 8
                                                && (hostSlide += step << 5) > hostSlideLimits[currentPlayer] << 8) {
                                            hostSlide = hostSlideLimits[currentPlayer] << 8;
                                        }
                                        updateCharacterFrames(step);
                                        break;
                                    }
                                    case 2: {
                                        int step = Math.min(Math.max(gameDelta * 100 / 100, 0), 1000);
                                        hasInput = false;
                                        // In mode 2, breaking out of this block skips the tilt and
                                        // skater physics for the frame. Only a plain break (state 1
                                        // with nothing pending, or states 2 and 4) falls through
                                        // to the substeps below.
                                        spinUpdate: {
                                            switch (courseState) {
                                                case 0:
                                                    if (actionCode != 9 && actionCode != 10) {
                                                        break spinUpdate;
                                                    }
                                                    courseState = 1;
                                                    actionCode = 0;
                                                    break spinUpdate;
                                                case 1:
                                                    // While isWaitingForKey() returns true, state 1
                                                    // does no physics this frame.
                                                    if (!isWaitingForKey()) {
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
                                                                showMessage(resultsText(), -2, 0);
                                                            }
                                                            saveGame();
                                                            canContinue = false;
                                                            newSession = true;
                                                            state = 103;
                                                        } else {
                                                            advanceRoad(next);
                                                        }
                                                        courseState = 0;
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
                                                    courseState = 0;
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
                                                    difficulty[currentPlayer]++;
                                                    if (currentPlayer != next) {
                                                        advanceRoad(next);
                                                    } else {
                                                        buildTrack(currentPlayer);
                                                    }
                                                    courseState = 0;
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
                                                                courseState = 3;
                                                                messageStyle = 11;
                                                                showMessage(resultsText(), -2, 0);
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
                                                            courseState = 0;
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
                                                if (courseState == 1) {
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
                                                    if ((angle += tilt * (255 + (skaterPosY >> 14)) * substep - 8 + nextRandomBelow(16)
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
                                                updateSkater(step << 2);
                                            }
                                            // The outcome is settled only once skaterSpeed is back
                                            // at 0. State 4 scores 4 plus the player's streak.
                                            // State 2 costs a try and, if tries are gone and the
                                            // score beats the fifth best, goes to name entry
                                            // (state 8).
                                            if ((courseState == 4 || courseState == 2) && skaterSpeed == 0) {
                                                if (courseState == 4) {
                                                    playSfx(1 + nextRandomBelow(2));
                                                    setScore(scores[currentPlayer] + 4 + difficulty[currentPlayer]);
                                                    courseState = 5;
                                                } else if (courseState == 2) {
                                                    playSfx(4 + nextRandomBelow(2));
                                                    triesLeft[currentPlayer]--;
                                                    if (triesLeft[currentPlayer] < 0 && scores[currentPlayer] > bestScores[gameMode][4]) {
                                                        courseState = 8;
                                                    } else {
                                                        courseState = 3;
                                                    }
                                                }
                                                resetKeys();
                                            }
                                        }
                                        delta = gameDelta;
                                        break modeDone;
                                    }
                                    case 3: {
                                        int step = Math.min(Math.max(gameDelta * 100 / 100, 0), 1000);
                                        hasInput = false;
                                        switch (beltState) {
                                            case 0:
                                                if (actionCode != 9 && actionCode != 10) {
                                                    break;
                                                }
                                                beltState = 1;
                                                actionCode = 0;
                                                break;
                                            case 1:
                                                if (!isWaitingForKey()) {
                                                    updateGame(step);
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
                                                    bulletCount++;
                                                }
                                                if (currentPlayer != next) {
                                                    loadRound(next);
                                                } else {
                                                    resetRound();
                                                }
                                                beltState = 0;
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
                                                            beltState = 5;
                                                            messageStyle = 11;
                                                            showMessage(resultsText(), -2, 0);
                                                        }
                                                        saveGame();
                                                        canContinue = false;
                                                        newSession = true;
                                                        state = 103;
                                                    } else {
                                                        cursorPos = 0;
                                                        if (next <= currentPlayer) {
                                                            bulletCount++;
                                                        }
                                                        setOverlayFrame(2);
                                                        saveGame();
                                                        setOverlayFrame(-1);
                                                        loadRound(next);
                                                        beltState = 0;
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
                                        // updatePlayer and updateBubbles for this frame. "break
                                        // modeSwitch" skips both. A plain break leaves the switch
                                        // below, clears actionCode and then also leaves
                                        // modeSwitch. Only states 1 (when nothing is pending), 2
                                        // and 4 reach the aim update.
                                        aimUpdate: {
                                            switch (liftState) {
                                                case 0:
                                                    if (actionCode == 9 || actionCode == 10) {
                                                        liftState = 1;
                                                        actionCode = 0;
                                                    }
                                                    // State 0 still animates the bubbles while it waits
                                                    // for action code 9 or 10, but it never aims.
                                                    updateBubbles();
                                                    break modeSwitch;
                                                case 1:
                                                    if (!isWaitingForKey()) {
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
                                                            liftState = 8;
                                                            break;
                                                        }
                                                        int next;
                                                        if ((next = findNextPlayer()) == -1) {
                                                            if (playerCount > 1) {
                                                                messageStyle = 11;
                                                                showMessage(resultsText(), -2, 0);
                                                            }
                                                            saveGame();
                                                            canContinue = false;
                                                            newSession = true;
                                                            state = 103;
                                                            break;
                                                        }
                                                        loadStage(next);
                                                        liftState = 0;
                                                        break;
                                                    }
                                                    int next = findNextPlayer();
                                                    if (currentPlayer != next) {
                                                        loadStage(next);
                                                    } else {
                                                        initStage(currentPlayer);
                                                    }
                                                    liftState = 0;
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
                                                        loadStage(next);
                                                    } else {
                                                        initStage(currentPlayer);
                                                    }
                                                    liftState = 0;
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
                                                                liftState = 3;
                                                                messageStyle = 11;
                                                                showMessage(resultsText(), -2, 0);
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
                                                            loadStage(next);
                                                            liftState = 0;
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
                                        updatePlayer(step);
                                        updateBubbles();
                                        break;
                                    }
                                    default:
                                        break modeDone;
                                }
                                delta = gameDelta;
                            }
                            // stageTimer stops growing once it reaches 6000, so it ends between 6000
                            // and 6000 + delta - 1. Resuming from the menu starts it at 6000.
                            if (stageTimer < 6000) {
                                stageTimer += delta;
                            }
                            if (!hasInput) {
                                paused = false;
                            }
                            break;
                        case 111:
                            if (!isFading()) {
                                if (showConfirm(resolveText(3), null) == 0) {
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
                                splashTimer = 3500;
                                startFadeOut();
                            }
                            break;
                        case 113:
                            splashTimer -= delta;
                            // Each splash waits 3500 ms, or action code 9, 10 or 11, and only when
                            // no fade is running.
                            if (!isFading() && (splashTimer <= 0 || actionCode == 11 || actionCode == 10 || actionCode == 9)) {
                                actionCode = 0;
                                startFadeIn(0);
                            }
                            updateFade(delta);
                            if (getPendingChoice() == 0) {
                                state = 114;
                                splashImage = loadImage("/n.png", -1, 0, 0);
                                splashTimer = 3500;
                                startFadeOut();
                            }
                            break;
                        case 114:
                            splashTimer -= delta;
                            if (!isFading() && (splashTimer <= 0 || actionCode == 11 || actionCode == 10 || actionCode == 9)) {
                                actionCode = 0;
                                startFadeIn(0);
                            }
                            updateFade(delta);
                            if (getPendingChoice() == 0) {
                                // This value becomes the wait in state 102 before the main menu
                                // opens by itself.
                                splashTimer = 5250;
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
                        resetKeys();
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

    public final void paint(Graphics g) {
        // While paintSuspended is set, paint draws nothing at all. refreshView clears the flag only
        // around its own repaint, so paints the system requests between frames leave the screen
        // untouched.
        if (paintSuspended) {
            return;
        }
        painting = true;
        // screenGraphics holds the paint Graphics only for the length of this call and is cleared again
        // at the end.
        screenGraphics = g;
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        // The incoming clip is saved first and then widened to the whole screen, because the
        // layers below always cover the full screen.
        setClipBounds(g, 0, 0, screenWidth, screenHeight);
        // An overlay image replaces the whole frame. Neither the current screen nor any open menu
        // or message box is drawn while it is set.
        if (overlayImage != null) {
            // In Java, >> binds looser than + and -, so "screenWidth - overlayImage.getWidth() >>
            // 1" halves the difference and centres the image. Every "a - b >> 1" below reads the
            // same way. Anchor 20 is TOP|LEFT.
            screenGraphics.drawImage(overlayImage, screenWidth - overlayImage.getWidth() >> 1,
                    screenHeight - overlayImage.getHeight() >> 1, 20);
        } else {
            paintState = state;
            // While a list menu (0) or message box (1) is open, the screen behind it is painted
            // from menuBackState instead of state.
            if (menu == 0 || menu == 1) {
                paintState = menuBackState;
            }
            Graphics rGraphics = screenGraphics;
            switch (paintState) {
                case 101:
                case 107:
                    {
                        clearScreen(true);
                        if (paintState == 107) {
                            drawTextBlock(screenWidth >> 1, 4, 16711935, 9, resolveText(messageId), labelBuffer);
                        }
                        // progress bar of twelve cells
                        int barY = screenHeight - (screenHeight >> 4);
                        // loadingNote only decides whether text 17 is shown. The text is
                        // right-aligned to the right end of the bar outline, 3 px above it.
                        if (loadingNote != null) {
                            textColors[0] = -1;
                            drawChars(0, resolveText(17), 0, resolveText(17).length,
                                    screenWidth - (screenWidth - 12 * progressCellWidth - 4 >> 1)
                                    - measureChars(0, resolveText(17), 0, resolveText(17).length), barY - 3 - fontHeight(0));
                        }
                        // Cells fill left to right up to loadStep, with the newest cell in its
                        // own colour. Values above 12 draw cells past the outline.
                        for (int i = 0; i < loadStep; i++) {
                            if (i == loadStep - 1) {
                                rGraphics.setColor(16752848);
                            } else {
                                rGraphics.setColor(10543200);
                            }
                            // Example with screenWidth 176 and 10 px cells: the cells span x 28 to
                            // 147. The outline starts at (176 - 124) >> 1 = 26 and is 123 px wide,
                            // leaving a one-pixel gap at each end.
                            rGraphics.fillRect((screenWidth - 12 * progressCellWidth >> 1) + i * progressCellWidth,
                                    barY + 2, progressCellWidth, 3);
                        }
                        rGraphics.setColor(11184810);
                        rGraphics.drawRect(screenWidth - 12 * progressCellWidth - 4 >> 1, barY, 12 * progressCellWidth + 3, 6);
                        drawFade();
                        break;
                    }
                case 102:
                    if (splashImage == null) {
                        clearScreen(true);
                    } else {
                        rGraphics.drawImage(splashImage, 0, 0, 20);
                    }
                    // tick >> 1 & 1 is (tick >> 1) & 1, so the title swaps between two frames
                    // every two ticks. The parts use the same phase to choose their row of
                    // titlePartY and stay in step with it.
                    titleSprite.drawTile(rGraphics, titleX, originY - titleSprite.tileHeight, 0, tick >> 1 & 1, false);
                    for (int i = 0; i < 3; i++) {
                        // A negative titlePartFrames entry hides that part. Each visible part is
                        // drawn twice, at its left and right offset.
                        if (titlePartFrames[i] >= 0) {
                            titlePartSprites[i].drawTile(rGraphics, titleX + titlePartLeftX[i],
                                    originY - titleSprite.tileHeight + titlePartY[tick >> 1 & 1][i], 0, titlePartFrames[i], false);
                            titlePartSprites[i].drawTile(rGraphics, titleX + titlePartRightX[i],
                                    originY - titleSprite.tileHeight + titlePartY[tick >> 1 & 1][i], 0, titlePartFrames[i], false);
                        }
                    }
                    drawFade();
                    break;
                case 105:
                    {
                        clearScreen(true);
                        int boxWidth = countLabelWidth > promptWidth ? countLabelWidth : promptWidth;
                        int boxHeight = (fontSpacings[0] << 1) + 10;
                        rGraphics.setColor(-6234016);
                        rGraphics.fillRect(screenWidth - (boxWidth + 15) >> 1, (screenHeight >> 1) - 1, boxWidth + 30, boxHeight);
                        rGraphics.setColor(-16777216);
                        rGraphics.drawRect(screenWidth - (boxWidth + 15) >> 1, (screenHeight >> 1) - 1, boxWidth + 30, boxHeight);
                        textColors[0] = -1;
                        drawChars(0, resolveText(46), 0, resolveText(46).length, screenWidth - countLabelWidth >> 1, screenHeight >> 1);
                        // The condition holds in three of four phases, so the value blinks off for
                        // two ticks out of every eight.
                        if ((tick >> 1 & 3) > 0) {
                            drawNumber(0, playerCount, 1, (screenWidth - countLabelWidth >> 1) + countLabelWidth,
                                    screenHeight >> 1, false, false);
                        }
                        rGraphics.setColor(0);
                        // At playerCount 3 the first arrow stays lit, and at 2 the second one
                        // does. Otherwise both arrows blink with the value.
                        if (playerCount == 3 || (tick >> 1 & 3) > 0) {
                            drawArrow((screenWidth - countLabelWidth >> 1) + countLabelWidth + (measureChar(0, '0', false) << 1) + 4,
                                    (screenHeight >> 1) + 3, 0);
                        }
                        if (playerCount == 2 || (tick >> 1 & 3) > 0) {
                            drawArrow((screenWidth - countLabelWidth >> 1) + countLabelWidth + (measureChar(0, '0', false) << 1) + 4,
                                    (screenHeight >> 1) + 9, 1);
                        }
                        drawChars(0, resolveText(47), 0, resolveText(47).length, screenWidth - promptWidth >> 1,
                                (screenHeight >> 1) + fontHeight(0) + 5);
                        break;
                    }
                case 108:
                    switch (gameMode) {
                        case 0:
                            {
                                rGraphics.drawImage(runBackdropImage, 0, screenHeight, 36);
                                // Parallax rates: the sky moves at 1/8 of scrollX, the ground at
                                // 1/2, the hills at 3/4 and the foreground at 5/4. Java's % keeps
                                // the sign of scrollX, so a negative scroll starts the sky up to
                                // two screen widths to the left. The loop still reaches the right
                                // edge.
                                for (int x = (scrollX >> 3) % screenWidth - screenWidth; x < screenWidth; x += screenWidth) {
                                    rGraphics.drawImage(cloudImage, x, screenHeight >> 3, 20);
                                }
                                // & binds looser than >>, so this is (scrollX >> 1) & 0xff.
                                // Subtracting 256 makes the first 256 px tile start at or left of
                                // x = 0 for any scrollX, negative values included.
                                for (int x = (scrollX >> 1 & 0xff) - 256; x < screenWidth; x += 256) {
                                    rGraphics.drawImage(groundImage, x, screenHeight - 128, 36);
                                }
                                int lastHillX = -99999;
                                // Big hills repeat every 2048 px and small ones every 256 px, both
                                // phased from the same value, so every big hill also falls on the
                                // small-hill grid. Only the last big hill drawn is remembered. The
                                // next loop leaves out the small hill at exactly that x.
                                for (int x = (scrollX - (scrollX >> 2) & 0x7ff) - 2048; x < screenWidth; x += 2048) {
                                    hillSprite.drawTile(rGraphics, x, screenHeight - 128 + 16 - hillSprite.tileHeight, 0, 0, false);
                                    lastHillX = x;
                                }
                                for (int x = (scrollX - (scrollX >> 2) & 0xff) - 256; x < screenWidth; x += 256) {
                                    if (x != lastHillX) {
                                        hillSprite.drawTile(rGraphics, x, screenHeight - 128 + 16 - hillSprite.tileHeight, 1, 0, false);
                                    }
                                }
                                for (int i = 0; i < runnerCount; i++) {
                                    // All shadows go down before any runner, so no shadow covers a
                                    // sprite. Anchor 33 is BOTTOM|HCENTER, so each shadow's bottom
                                    // lies one pixel below runnerY plus the sprite height.
                                    rGraphics.drawImage(images[i], runnerX[i] + scrollX,
                                            runnerY[i] + racerSprites[i].tileHeight + 1, 33);
                                }
                                // fallAngle is in 1/256 degree. Half its sine shifts the player
                                // and the player's shadow equally to the right and down.
                                int shadowSway = sinDeg(fallAngle >> 8) >> 1;
                                rGraphics.drawImage(heroShadow, heroX + scrollX + shadowSway,
                                        heroY + shadowSway + heroSprite.tileHeight + 1, 33);
                                // track segments, drawn twice for wrap-around
                                int segmentX = 0;
                                // segmentX grows before it is used, so segment i is drawn at the
                                // end of its own length. The first segment sits 26 * 16 = 416 px
                                // past trackOffset, and the sixteenth sits 360 * 16 = 5760 px past
                                // it.
                                for (int i = 0; i < 16; i++) {
                                    segmentX += segmentLengths[i] << 4;
                                    int drawX;
                                    // fenceWidth keeps a fence or hurdle drawn while part of it
                                    // is still showing at the left edge.
                                    if ((drawX = scrollX + trackOffset + segmentX) > -fenceWidth && drawX < screenWidth) {
                                        if (segmentTypes[i] == 0) {
                                            rGraphics.drawImage(fenceImage, drawX, screenHeight - 128 + 32 + 1, 36);
                                        } else {
                                            // A bigger hurdleHeights entry draws the hurdle
                                            // higher. For character 2, a hurdle whose centre lies
                                            // at or right of the last runner and left of the first
                                            // runner uses character 0's height instead.
                                            // runnerCount must be at least 1 here.
                                            hurdleSprite.drawTile(rGraphics, drawX,
                                                    screenHeight - 128 - hurdleSprite.tileHeight - (currentPlayer == 2
                                                    && drawX + (hurdleSprite.tileWidth >> 1) < scrollX + runnerX[0]
                                                    && drawX + (hurdleSprite.tileWidth >> 1) >= scrollX + runnerX[runnerCount - 1]
                                                    ? hurdleHeights[0] : hurdleHeights[currentPlayer]) + 32,
                                                    tick >> 2 & 1, 0, false);
                                        }
                                    }
                                    int nextX;
                                    // Each segment is drawn a second time, one trackTotal further
                                    // right, so the track repeats without a gap while the first
                                    // copy scrolls away.
                                    if ((nextX = drawX + trackTotal) > -fenceWidth && nextX < screenWidth) {
                                        if (segmentTypes[i] == 0) {
                                            rGraphics.drawImage(fenceImage, nextX, screenHeight - 128 + 32 + 1, 36);
                                        } else {
                                            hurdleSprite.drawTile(rGraphics, nextX,
                                                    screenHeight - 128 - hurdleSprite.tileHeight - (currentPlayer == 2
                                                    && nextX + (hurdleSprite.tileWidth >> 1) < scrollX + runnerX[0]
                                                    && nextX + (hurdleSprite.tileWidth >> 1) >= scrollX + runnerX[runnerCount - 1]
                                                    ? hurdleHeights[0] : hurdleHeights[currentPlayer]) + 32,
                                                    tick >> 2 & 1, 0, false);
                                        }
                                    }
                                    // Once the end of the last segment has scrolled past the left
                                    // margin, the whole track moves one trackTotal forward. This
                                    // state change happens inside paint, so the wrap only takes
                                    // effect on frames that are actually painted.
                                    if (i == 15 && scrollX + trackOffset + segmentX < -fenceWidth) {
                                        trackOffset += trackTotal;
                                    }
                                }
                                // The bonus is drawn only while bonusVisible is set and part of
                                // it overlaps the screen. Its height follows the current
                                // character's hurdle height, so it lines up with the hurdles.
                                if (bonusVisible && bonusX + scrollX > -bonusWidth && bonusX + scrollX < screenWidth) {
                                    rGraphics.drawImage(bonusImage, bonusX + scrollX,
                                            screenHeight - 128 - hurdleHeights[currentPlayer] - 40 + 32, 36);
                                }
                                for (int i = 0; i < runnerCount; i++) {
                                    // jumpPhases are angles in 1/256 degree. A jump of 1..179
                                    // degrees is the airborne arc, drawn with frame 2 and a lift
                                    // of 60 * sinDeg >> 8. 180 and above is the landing frame 3,
                                    // with no lift.
                                    int jump = jumpPhases[i] >> 8;
                                    int lift = 0;
                                    int frame;
                                    if (jump > 0 && jump < 180) {
                                        frame = 2;
                                        lift = 60 * sinDeg(jump) >> 8;
                                    } else if (jump >= 180) {
                                        frame = 3;
                                    } else if (duckTimer > i * 10000 && duckTimer >> 8 < 220) {
                                        frame = (tick >> 1 & 1) + 4;
                                    } else {
                                        frame = tick >> 1 & 1;
                                    }
                                    // While lastResult is not -1, every runner is drawn as two
                                    // halves, frames 6 and 7, on either side of its x.
                                    if (lastResult != -1) {
                                        racerSprites[i].drawTile(rGraphics, runnerX[i] - (racerSprites[i].tileWidth >> 1) + scrollX,
                                                runnerY[i] - lift, 6, 0, false);
                                        racerSprites[i].drawTile(rGraphics, runnerX[i] + (racerSprites[i].tileWidth >> 1) + scrollX,
                                                runnerY[i] - lift, 7, 0, false);
                                    } else {
                                        racerSprites[i].drawTile(rGraphics, runnerX[i] - (racerSprites[i].tileWidth >> 1) + scrollX,
                                                runnerY[i] - lift, frame, 0, false);
                                    }
                                }
                                // The entry at index runnerCount is the runner that drops out. It
                                // appears only once the fall passes 90 degrees, sinking by
                                // sinDeg(fallAngle >> 8). So jumpPhases, runnerX, runnerY and
                                // racerSprites each need runnerCount + 1 entries.
                                if (fallAngle >> 8 > 90) {
                                    int jump = jumpPhases[runnerCount] >> 8;
                                    int lift = 0;
                                    if (jump > 0 && jump < 180) {
                                        lift = 60 * sinDeg(jump) >> 8;
                                    }
                                    int drop = sinDeg(fallAngle >> 8);
                                    racerSprites[runnerCount].drawTile(rGraphics,
                                            runnerX[runnerCount] - (racerSprites[runnerCount].tileWidth >> 1) + scrollX,
                                            runnerY[runnerCount] - lift + drop, 2, 0, false);
                                }
                                int playerJump = heroJump >> 8;
                                int playerLift = 0;
                                if (playerJump > 0 && playerJump < 180) {
                                    playerLift = 60 * sinDeg(playerJump) >> 8;
                                }
                                int playerFrame;
                                // tick >> 2 & 3 counts 0, 1, 2, 3 over sixteen ticks. Mapping 2 to
                                // 0 and 3 to 2 gives the frame sequence 0, 1, 0, 2.
                                if ((playerFrame = tick >> 2 & 3) == 2) {
                                    playerFrame = 0;
                                } else if (playerFrame == 3) {
                                    playerFrame = 2;
                                }
                                int playerSway = sinDeg(fallAngle >> 8) >> 1;
                                heroSprite.drawTile(rGraphics, heroX - (heroSprite.tileWidth >> 1) + scrollX + playerSway,
                                        heroY - playerLift + playerSway, playerFrame, 0, false);
                                // The 1024 px foreground tile is drawn after the player so it
                                // overlaps the player.
                                for (int x = (scrollX + (scrollX >> 2) & 0x3ff) - 1024; x < screenWidth; x += 1024) {
                                    rGraphics.drawImage(foregroundImage, x, screenHeight, 36);
                                }
                                int markerDrop = 0;
                                // Past 90 degrees the marker is pushed 1000 px down, out of view.
                                // Before that it sinks by half the sine of the fall angle.
                                if (fallAngle >> 8 > 90) {
                                    markerDrop = 1000;
                                } else if (fallAngle > 0) {
                                    markerDrop = sinDeg(fallAngle >> 8) >> 1;
                                }
                                int leftDrop = 0;
                                int rightDrop = 0;
                                // currentPlayer and runnerCount together decide which marker
                                // image goes on which side and which one drops. Anchor 40 is
                                // BOTTOM|RIGHT, and both markers sit left of the corner icon.
                                if (currentPlayer == 2) {
                                    if (runnerCount == 1) {
                                        leftDrop = markerDrop;
                                    }
                                    if (runnerCount == 2) {
                                        rightDrop = markerDrop;
                                    }
                                    if (runnerCount == 1) {
                                        // In raceState 2 and 3 the two markers bob 3 px in
                                        // opposite phase, since (~p & 1) is 1 - p. Otherwise they
                                        // rest 6 or 9 px below the bottom edge.
                                        rGraphics.drawImage(rivalImage1, screenWidth - rivalSpacing - cornerIcon.getWidth() - 4,
                                                screenHeight + leftDrop + (raceState != 2 && raceState != 3 ? 9 : (~(tick >> 1 & 1) & 1) * 3), 40);
                                    }
                                    if (runnerCount < 3) {
                                        rGraphics.drawImage(rivalImage2, screenWidth - cornerIcon.getWidth() - 4,
                                                screenHeight + rightDrop + (raceState != 2 && raceState != 3 ? 9 : (tick >> 1 & 1) * 3), 40);
                                    }
                                } else if (currentPlayer == 1) {
                                    if (runnerCount == 1) {
                                        leftDrop = markerDrop;
                                    }
                                    if (runnerCount == 2) {
                                        rightDrop = markerDrop;
                                    }
                                    if (runnerCount == 1) {
                                        rGraphics.drawImage(rivalImage2, screenWidth - rivalSpacing - cornerIcon.getWidth() - 4,
                                                screenHeight + leftDrop + (raceState != 2 && raceState != 3 ? 6 : (~(tick >> 1 & 1) & 1) * 3), 40);
                                    }
                                    if (runnerCount < 3) {
                                        rGraphics.drawImage(rivalImage1, screenWidth - cornerIcon.getWidth() - 4,
                                                screenHeight + rightDrop + (raceState != 2 && raceState != 3 ? 9 : (tick >> 1 & 1) * 3), 40);
                                    }
                                } else {
                                    if (runnerCount == 2) {
                                        leftDrop = markerDrop;
                                    }
                                    if (runnerCount == 1) {
                                        rightDrop = markerDrop;
                                    }
                                    if (runnerCount < 3) {
                                        rGraphics.drawImage(rivalImage2, screenWidth - rivalSpacing - cornerIcon.getWidth() - 4,
                                                screenHeight + leftDrop + (raceState != 2 && raceState != 3 ? 6 : (~(tick >> 1 & 1) & 1) * 3), 40);
                                    }
                                    if (runnerCount == 1) {
                                        rGraphics.drawImage(rivalImage1, screenWidth - cornerIcon.getWidth() - 4,
                                                screenHeight + rightDrop + (raceState != 2 && raceState != 3 ? 9 : (tick >> 1 & 1) * 3), 40);
                                    }
                                }
                                if (triesLeft[currentPlayer] > 0) {
                                    for (int i = 0; i < triesLeft[currentPlayer]; i++) {
                                        tokenSprite.drawTile(rGraphics, 8 + i * tokenSprite.tileWidth, 8, currentPlayer, 0, false);
                                    }
                                }
                                // raceState 0 shows the prompt inside a box, while raceState 3
                                // shows the same text without the box.
                                if (raceState == 0 || raceState == 3) {
                                    if (raceState == 0) {
                                        drawPlayerLabel();
                                    }
                                    drawChars(0, resolveText(47), 0, resolveText(47).length, screenWidth - promptWidth >> 1,
                                            screenHeight - fontHeight(0) >> 1);
                                }
                                if (raceState == 8) {
                                    drawNameEntry();
                                }
                                drawScore(0);
                                break;
                            }
                        case 1:
                            {
                                rGraphics.drawImage(backdropImage, 0, 0, 20);
                                // The guests move in from both edges at 1/8 of halfWidth. The
                                // left guest starts at x = 0, and the right guest starts flush
                                // with the right edge.
                                int leftX = halfWidth >> 3;
                                int leftY = screenHeight - tableHeight - leftGuestHeight[currentPlayer] + leftGuestYOffset[currentPlayer];
                                // Guest frames sit in charactersImage directly below the host
                                // frame, starting at y = hostHeight for the same character.
                                TileSheet.drawImageClipped(rGraphics, charactersImage, leftX, leftY, 0, hostHeight[currentPlayer],
                                        leftGuestWidth[currentPlayer], leftGuestHeight[currentPlayer]);
                                if (characterFrames[1] >= 0) {
                                    TileSheet.drawImageClipped(rGraphics, charactersImage, leftX + leftFeatureX[currentPlayer],
                                            leftY + leftFeatureY[currentPlayer], leftGuestWidth[currentPlayer],
                                            hostHeight[currentPlayer] + characterFrames[1] * leftFeatureHeight[currentPlayer],
                                            leftFeatureWidth[currentPlayer], leftFeatureHeight[currentPlayer]);
                                    TileSheet.drawImageClipped(rGraphics, charactersImage, leftX + leftFeature2X[currentPlayer],
                                            leftY + leftFeature2Y[currentPlayer], leftGuestWidth[currentPlayer],
                                            hostHeight[currentPlayer] + characterFrames[1] * leftFeatureHeight[currentPlayer],
                                            leftFeatureWidth[currentPlayer], leftFeatureHeight[currentPlayer]);
                                }
                                int rightX = screenWidth - rightGuestWidth[currentPlayer] - (halfWidth >> 3);
                                int rightY = screenHeight - tableHeight - rightGuestHeight[currentPlayer] + rightGuestYOffset[currentPlayer];
                                TileSheet.drawImageClipped(rGraphics, charactersImage, rightX, rightY, rightGuestSrcX[currentPlayer],
                                        hostHeight[currentPlayer], rightGuestWidth[currentPlayer], rightGuestHeight[currentPlayer]);
                                if (characterFrames[2] >= 0) {
                                    TileSheet.drawImageClipped(rGraphics, charactersImage, rightX + rightFeatureX[currentPlayer],
                                            rightY + rightFeatureY[currentPlayer], rightFeatureSrcX[currentPlayer],
                                            hostHeight[currentPlayer] + characterFrames[2] * rightFeatureHeight[currentPlayer],
                                            rightFeatureWidth[currentPlayer], rightFeatureHeight[currentPlayer]);
                                    TileSheet.drawImageClipped(rGraphics, charactersImage, rightX + rightFeature2X[currentPlayer],
                                            rightY + rightFeature2Y[currentPlayer], rightFeatureSrcX[currentPlayer],
                                            hostHeight[currentPlayer] + characterFrames[2] * rightFeatureHeight[currentPlayer],
                                            rightFeatureWidth[currentPlayer], rightFeatureHeight[currentPlayer]);
                                }
                                rGraphics.drawImage(tableImage, 0, screenHeight - tableHeight, 20);
                                // swapTimer runs from 0 to swapDuration, moving cups, ball and
                                // shadows in a straight line from slot cupFrom to slot cupTo.
                                // swapDuration must not be zero while this screen is painted.
                                // Example: swapDuration 20, swapTimer 10, cupSpacing 40 and a
                                // two-slot move give an x offset of 10 * 40 * 2 / 20 = 40,
                                // halfway.
                                int swapAngle = swapTimer * 180 / swapDuration;
                                for (int i = 0; i < cupCount; i++) {
                                    int travel = cupTo[i] - cupFrom[i];
                                    // swapAngle sweeps an arc of 0 to 180 degrees, and the sine >>
                                    // 5 is multiplied by cupLane. Lane -1 bows up (back), lane 1
                                    // bows down (front) and lane 0 moves straight. Shadows sit 7
                                    // px above the cup base.
                                    rGraphics.drawImage(cupShadowImage,
                                            firstCupX + cupSpacing * cupFrom[i] + swapTimer * cupSpacing * travel / swapDuration,
                                            cupY + (sinDeg(swapAngle) >> 5) * cupLane[i] - 7, 17);
                                }
                                for (int i = 0; i < cupCount; i++) {
                                    int travel = cupTo[i] - cupFrom[i];
                                    // The ball is painted before any cup, so a cup drawn over it
                                    // hides it. While ballResting is set, the ball stays at its
                                    // starting slot even as the cups move.
                                    if (cupHasBall[i]) {
                                        if (ballResting) {
                                            rGraphics.drawImage(ballImage, firstCupX + cupSpacing * cupFrom[i], cupY, 33);
                                        } else {
                                            rGraphics.drawImage(ballImage,
                                                    firstCupX + cupSpacing * cupFrom[i] + swapTimer * cupSpacing * travel / swapDuration,
                                                    cupY + (sinDeg(swapAngle) >> 5) * cupLane[i], 33);
                                        }
                                    }
                                }
                                // cups drawn back lane first, front lane last
                                for (int i = 0; i < cupCount; i++) {
                                    // revealHeight lifts every cup that holds the ball. Otherwise
                                    // liftHeight lifts the cup whose start slot is selectedCup.
                                    // Both heights are 8.8 fixed point.
                                    if (cupLane[i] == -1) {
                                        int travel = cupTo[i] - cupFrom[i];
                                        int lift = 0;
                                        if (revealHeight > 0 && cupHasBall[i]) {
                                            lift = revealHeight >> 8;
                                        } else if (liftHeight > 0 && selectedCup == cupFrom[i]) {
                                            lift = liftHeight >> 8;
                                        }
                                        rGraphics.drawImage(cupImage,
                                                firstCupX + cupSpacing * cupFrom[i] + swapTimer * cupSpacing * travel / swapDuration,
                                                cupY - lift + (sinDeg(swapAngle) >> 5) * cupLane[i], 33);
                                    }
                                }
                                for (int i = 0; i < cupCount; i++) {
                                    if (cupLane[i] == 0) {
                                        int travel = cupTo[i] - cupFrom[i];
                                        int lift = 0;
                                        if (revealHeight > 0 && cupHasBall[i]) {
                                            lift = revealHeight >> 8;
                                        } else if (liftHeight > 0 && selectedCup == cupFrom[i]) {
                                            lift = liftHeight >> 8;
                                        }
                                        rGraphics.drawImage(cupImage,
                                                firstCupX + cupSpacing * cupFrom[i] + swapTimer * cupSpacing * travel / swapDuration,
                                                cupY - lift + (sinDeg(swapAngle) >> 5) * cupLane[i], 33);
                                    }
                                }
                                for (int i = 0; i < cupCount; i++) {
                                    if (cupLane[i] == 1) {
                                        int travel = cupTo[i] - cupFrom[i];
                                        int lift = 0;
                                        if (revealHeight > 0 && cupHasBall[i]) {
                                            lift = revealHeight >> 8;
                                        } else if (liftHeight > 0 && selectedCup == cupFrom[i]) {
                                            lift = liftHeight >> 8;
                                        }
                                        rGraphics.drawImage(cupImage,
                                                firstCupX + cupSpacing * cupFrom[i] + swapTimer * cupSpacing * travel / swapDuration,
                                                cupY - lift + (sinDeg(swapAngle) >> 5) * cupLane[i], 33);
                                    }
                                }
                                int hostY;
                                // The host bobs 4 px on alternate two-tick phases only while idle:
                                // not sliding, no wrong pick, and cupsState not 4.
                                if (hostSlide == 0 && !wrongPick && cupsState != 4) {
                                    hostY = screenHeight - hostHeight[currentPlayer] + (hostSlide >> 8) + ((tick >> 1 & 1) << 2);
                                } else {
                                    hostY = screenHeight - hostHeight[currentPlayer] + (hostSlide >> 8);
                                }
                                // While hostSlide is above zero, the host is drawn from the source
                                // frame beside the normal one (x = hostWidth), with no pose or
                                // feature overlays. hostSlide >> 8 moves the host down.
                                if (hostSlide > 0) {
                                    TileSheet.drawImageClipped(rGraphics, charactersImage, 0, hostY, hostWidth[currentPlayer], 0,
                                            hostWidth[currentPlayer], hostHeight[currentPlayer]);
                                } else {
                                    TileSheet.drawImageClipped(rGraphics, charactersImage, 0, hostY, 0, 0,
                                            hostWidth[currentPlayer], hostHeight[currentPlayer]);
                                    // A wrong pick swaps in the win pose: same source x and
                                    // width, but its own source row, height and position.
                                    if (wrongPick) {
                                        TileSheet.drawImageClipped(rGraphics, charactersImage, winPoseX[currentPlayer],
                                                hostY + winPoseY[currentPlayer], hostPoseSrcX[currentPlayer],
                                                winPoseSrcY[currentPlayer], hostPoseWidth[currentPlayer], winPoseHeight[currentPlayer]);
                                    } else {
                                        TileSheet.drawImageClipped(rGraphics, charactersImage, hostPoseX[currentPlayer],
                                                hostY + hostPoseY[currentPlayer], hostPoseSrcX[currentPlayer],
                                                hostPoseSrcY[currentPlayer], hostPoseWidth[currentPlayer], hostPoseHeight[currentPlayer]);
                                    }
                                    // characterFrames[0] picks the overlay row for the host, and a
                                    // negative value hides the overlay. The same source frame is
                                    // drawn at two positions. Entries 1 and 2 do the same for the
                                    // left and right guests.
                                    if (characterFrames[0] >= 0) {
                                        TileSheet.drawImageClipped(rGraphics, charactersImage, hostFeatureX[currentPlayer],
                                                hostY + hostFeatureY[currentPlayer], hostFeatureSrcX[currentPlayer],
                                                characterFrames[0] * hostFeatureHeight[currentPlayer],
                                                hostFeatureWidth[currentPlayer], hostFeatureHeight[currentPlayer]);
                                        TileSheet.drawImageClipped(rGraphics, charactersImage, hostFeature2X[currentPlayer],
                                                hostY + hostFeature2Y[currentPlayer], hostFeatureSrcX[currentPlayer],
                                                characterFrames[0] * hostFeatureHeight[currentPlayer],
                                                hostFeatureWidth[currentPlayer], hostFeatureHeight[currentPlayer]);
                                    }
                                }
                                if (cupsState == 0) {
                                    // (tick << 4) % 180 advances 16 degrees per tick and stays
                                    // within 0..179. The arrow hovers over the selected slot, and
                                    // a larger cupHeight raises it.
                                    rGraphics.drawImage(arrowImage, firstCupX + cupSpacing * selectedCup,
                                            cupY - cupHeight - (cupHeight >> 2) - ((cupHeight >> 1) * sinDeg((tick << 4) % 180) >> 8), 33);
                                }
                                rGraphics.setColor(0);
                                if (cupsState == 1 || cupsState == 2 || cupsState == 3) {
                                    if (wrongPick) {
                                        drawChars(0, resolveText(57), 0, resolveText(57).length,
                                                screenWidth - measureChars(0, resolveText(57), 0, resolveText(57).length) >> 1, 4);
                                    } else {
                                        drawChars(0, resolveText(51), 0, resolveText(51).length,
                                                screenWidth - measureChars(0, resolveText(51), 0, resolveText(51).length) >> 1, 4);
                                    }
                                }
                                if (triesLeft[currentPlayer] > 0) {
                                    for (int i = 0; i < triesLeft[currentPlayer]; i++) {
                                        // In this mode each trophy is shown as a ball, 22 px
                                        // apart.
                                        rGraphics.drawImage(ballImage, 8 + i * 22, 8, 20);
                                    }
                                }
                                drawScore(0);
                                // cupsState 4 draws the prompt inside a box, and cupsState 1 to 3
                                // draw the prompt text alone.
                                if (cupsState == 4 || cupsState == 1 || cupsState == 3 || cupsState == 2) {
                                    if (cupsState == 4) {
                                        drawPlayerLabel();
                                    }
                                    drawChars(0, resolveText(47), 0, resolveText(47).length, screenWidth - promptWidth >> 1,
                                            screenHeight - fontHeight(0) >> 1);
                                }
                                if (cupsState == 8) {
                                    drawNameEntry();
                                }
                                break;
                            }
                        case 2:
                            rGraphics.setColor(16777215);
                            rGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            // The wall is a 352 px tile that drifts half a pixel per tick on top
                            // of viewX. The arena is also 352 px wide, with posts at both edges
                            // and a border along the bottom.
                            for (int x = (viewX + (tick >> 1)) % 352 - 352; x < 352; x += 352) {
                                rGraphics.drawImage(wallImage, x, viewY, 20);
                            }
                            for (int y = 0; y < courseLength; y += postSprite.tileHeight) {
                                postSprite.drawTile(rGraphics, -(postSprite.tileWidth >> 1) + viewX, y + viewY, 0, 0, false);
                                postSprite.drawTile(rGraphics, 352 - (postSprite.tileWidth >> 1) + viewX, y + viewY, 0, 0, false);
                            }
                            // items behind the first skater
                            for (int i = 0; i < courseItemCount; i++) {
                                // Items above skater 0 (smaller y) are drawn before the skaters
                                // and the rest after, so depth follows y. Types above 2 use
                                // obstacleSprite with frame type - 3.
                                if (itemKinds[i] > 2 && itemY[i] < skaterY[0]) {
                                    obstacleSprite.drawTile(rGraphics, itemX[i] - (obstacleSprite.tileWidth >> 1) + viewX,
                                            itemY[i] - bigItemHeightOffset + viewY, itemKinds[i] - 3, 0, false);
                                } else if (itemY[i] < skaterY[0]) {
                                    itemSprite.drawTile(rGraphics, itemX[i] - (itemSprite.tileWidth >> 1) + viewX,
                                            itemY[i] - itemHeightOffset + viewY, itemKinds[i], 0, false);
                                }
                            }
                            // Skaters 1 and 2 are drawn as a pair, either behind or in front of
                            // skater 0. Only skater 1's y decides which.
                            if (skaterY[1] < skaterY[0]) {
                                for (int i = 1; i < 3; i++) {
                                    rGraphics.drawImage(images[i], skaterX[i] + viewX, skaterY[i] + 1 + viewY, 33);
                                    int hop = 0;
                                    if (courseState == 5) {
                                        // In courseState 5 the other two skaters hop 3 px in
                                        // opposite phase.
                                        hop = ((tick >> 1) + i & 1) * 3;
                                    }
                                    skaterSprites[i].drawTile(rGraphics, skaterX[i] - (skaterSprites[i].tileWidth >> 1) + viewX,
                                            skaterY[i] - skaterSprites[i].tileHeight + viewY - hop, 1, 0, false);
                                }
                            }
                            // Skater 0 is hidden in courseState 4 and 5. In courseState 2, 3 and 8 it
                            // is drawn as two halves, frames 2 and 3.
                            if (courseState != 4 && courseState != 5) {
                                rGraphics.drawImage(images[0], skaterX[0] + viewX, skaterY[0] + 1 + viewY, 33);
                                if (courseState != 2 && courseState != 3 && courseState != 8) {
                                    skaterSprites[0].drawTile(rGraphics, skaterX[0] - (skaterSprites[0].tileWidth >> 1) + viewX,
                                            skaterY[0] - skaterSprites[0].tileHeight + viewY, tick >> 1 & 1, 0, false);
                                } else {
                                    skaterSprites[0].drawTile(rGraphics, skaterX[0] - (skaterSprites[0].tileWidth >> 1) + viewX,
                                            skaterY[0] - skaterSprites[0].tileHeight + viewY, 2, 0, false);
                                    skaterSprites[0].drawTile(rGraphics, skaterX[0] + (skaterSprites[0].tileWidth >> 1) + viewX,
                                            skaterY[0] - skaterSprites[0].tileHeight + viewY, 3, 0, false);
                                }
                            }
                            // items in front of the first skater
                            for (int i = 0; i < courseItemCount; i++) {
                                if (itemKinds[i] > 2 && itemY[i] >= skaterY[0]) {
                                    obstacleSprite.drawTile(rGraphics, itemX[i] - (obstacleSprite.tileWidth >> 1) + viewX,
                                            itemY[i] - bigItemHeightOffset + viewY, itemKinds[i] - 3, 0, false);
                                } else if (itemY[i] >= skaterY[0]) {
                                    itemSprite.drawTile(rGraphics, itemX[i] - (itemSprite.tileWidth >> 1) + viewX,
                                            itemY[i] - itemHeightOffset + viewY, itemKinds[i], 0, false);
                                }
                            }
                            if (skaterY[1] >= skaterY[0]) {
                                for (int i = 1; i < 3; i++) {
                                    rGraphics.drawImage(images[i], skaterX[i] + viewX, skaterY[i] + 1 + viewY, 33);
                                    int hop = 0;
                                    if (courseState == 5) {
                                        hop = ((tick >> 1) + i & 1) * 3;
                                    }
                                    skaterSprites[i].drawTile(rGraphics, skaterX[i] - (skaterSprites[i].tileWidth >> 1) + viewX,
                                            skaterY[i] - skaterSprites[i].tileHeight + viewY - hop, 1, 0, false);
                                }
                            }
                            for (int x = 0; x < 352; x += borderSprite.tileWidth) {
                                borderSprite.drawTile(rGraphics, x + viewX, courseLength - borderSprite.tileHeight + viewY, 0, 0, false);
                            }
                            if (triesLeft[currentPlayer] > 0) {
                                for (int i = 0; i < triesLeft[currentPlayer]; i++) {
                                    tokenSprite.drawTile(rGraphics, 8 + i * tokenSprite.tileWidth, 8, currentPlayer, 0, false);
                                }
                            }
                            if (courseState == 1) {
                                rGraphics.setColor(16777215);
                                rGraphics.fillRect(screenWidth - 184 >> 1, screenHeight - 16 - 1, 184, 16);
                                rGraphics.setColor(4473924);
                                rGraphics.drawRect(screenWidth - 184 >> 1, screenHeight - 16 - 1, 183, 15);
                                // The balance bar is 184 px wide and centred at the bottom. It
                                // fills from the centre toward angle's sign, with width
                                // angle >> 8, and stays empty within ±1 px. Example:
                                // angle -2560 gives -10, which fills 10 px left of centre.
                                int shade = absValue(angle >> 7);
                                rGraphics.setColor(shade + 73, 96, 255 - shade);
                                if (angle >> 8 < -1) {
                                    rGraphics.fillRect((screenWidth >> 1) + (angle >> 8), screenHeight - 16, -(angle >> 8), 14);
                                } else if (angle >> 8 > 1) {
                                    rGraphics.fillRect(screenWidth >> 1, screenHeight - 16, angle >> 8, 14);
                                }
                            }
                            if (courseState == 5 && (tick >> 1 & 3) < 3) {
                                drawChars(0, resolveText(16), 0, resolveText(16).length, screenWidth - clearedTextWidth >> 1, screenHeight >> 1);
                            }
                            if (courseState == 0 || courseState == 3) {
                                if (courseState == 0) {
                                    drawPlayerLabel();
                                }
                                drawChars(0, resolveText(47), 0, resolveText(47).length, screenWidth - promptWidth >> 1,
                                        screenHeight - fontHeight(0) >> 1);
                            }
                            if (courseState == 5) {
                                drawChars(0, resolveText(47), 0, resolveText(47).length, screenWidth - promptWidth >> 1,
                                        (screenHeight >> 1) + fontHeight(0) + 5);
                            }
                            if (courseState == 8) {
                                drawNameEntry();
                            }
                            drawScore(0);
                            break;
                        case 3:
                            {
                                rGraphics.setColor(16777215);
                                rGraphics.fillRect(0, 0, screenWidth, screenHeight);
                                rGraphics.drawImage(ceilingImage, 0, screenHeight, 36);
                                rGraphics.drawImage(launcherBase, screenWidth >> 1, boardMargin + 99, 17);
                                // On 320 and 220 px wide screens the piece row is laid out against
                                // a wider width. rowX moves right by half the difference, 50 and
                                // 40 px.
                                int layoutWidth = screenWidth;
                                if (screenWidth == 320) {
                                    layoutWidth = 420;
                                } else if (screenWidth == 220) {
                                    layoutWidth = 300;
                                }
                                if (dropPhase != 0) {
                                    int rowX = layoutWidth - columnCount * 34 >> 1;
                                    // dropFinished starts true and is cleared while any piece is
                                    // still on screen. Like trackOffset, it is updated only on
                                    // frames that are painted. A vertical drop ends once every
                                    // piece is at y -34 or above. A sideways drop ends once every
                                    // piece is at x screenWidth or beyond.
                                    dropFinished = true;
                                    // dropDirection 1 and 3 slide the row sideways, and any other
                                    // value lifts the column upward. dropProgress and each piece's
                                    // dropOffsets entry are 8.8 fixed point, and the offset delays
                                    // that piece.
                                    if (dropDirection != 1 && dropDirection != 3) {
                                        for (int i = 0; i < columnCount; i++) {
                                            // A piece whose low four bits are 9 is never drawn on
                                            // this screen.
                                            if ((gapXs[i] & 0xf) != 9) {
                                                int pieceY = boardMargin + i * 34 - (dropProgress >> 8) + (dropOffsets[i] >> 8);
                                                drawCell(rowX + 34, pieceY, gapXs[i]);
                                                if (pieceY > -34) {
                                                    dropFinished = false;
                                                }
                                            }
                                        }
                                    } else {
                                        for (int i = 0; i < columnCount; i++) {
                                            if ((gapXs[i] & 0xf) != 9) {
                                                int pieceX;
                                                drawCell(pieceX = rowX + i * 34 + (dropProgress >> 8) - (dropOffsets[i] >> 8),
                                                        boardMargin + 68, gapXs[i]);
                                                if (pieceX < screenWidth) {
                                                    dropFinished = false;
                                                }
                                            }
                                        }
                                    }
                                }
                                // While blinkTimer is non-zero, the slots are hidden for 3 of
                                // every 8 timer values.
                                if (!allSlotsFree() && (blinkTimer == 0 || (blinkTimer & 7) < 5)) {
                                    int rowX = layoutWidth - columnCount * 34 >> 1;
                                    // slotLayout 0 and 2 stack the slots as a column at rowX + 34,
                                    // and other values lay them in a row at boardMargin + 68. Only
                                    // slots slotStart to slotEnd - 1 are drawn, each with its
                                    // frame drawn over the piece.
                                    if (slotLayout != 0 && slotLayout != 2) {
                                        for (int slot = slotStart; slot < slotEnd; slot++) {
                                            if ((mapTiles[slot] & 0xf) != 9) {
                                                drawCell(rowX + slot * 34, boardMargin + 68, mapTiles[slot]);
                                            }
                                            rGraphics.drawImage(frameImage, rowX + slot * 34, boardMargin + 68, 20);
                                        }
                                    } else {
                                        for (int slot = slotStart; slot < slotEnd; slot++) {
                                            if ((mapTiles[slot] & 0xf) != 9) {
                                                drawCell(rowX + 34, boardMargin + slot * 34, mapTiles[slot]);
                                            }
                                            rGraphics.drawImage(frameImage, rowX + 34, boardMargin + slot * 34, 20);
                                        }
                                    }
                                }
                                for (int i = 0; i < cellCount; i++) {
                                    if (getCellField(0, i) != 9) {
                                        int offset;
                                        // Queue pieces are 32 px apart plus the 8.8 scroll. A
                                        // piece wraps back by queueLength once it passes
                                        // queueLength - 32. Each piece rises by offset / 16
                                        // (offset << 5 >> 9), so an offset of 64 raises it 4 px.
                                        if ((offset = (i << 5) + (queueScroll >> 8)) > queueLength - 32) {
                                            offset -= queueLength;
                                        }
                                        drawCell(minX + offset, queueY - (offset << 5 >> 9), cells[i]);
                                    }
                                }
                                rGraphics.drawImage(boardImage, 2, boardTop, 20);
                                for (int i = 0; i < 8; i++) {
                                    if (activeSlots[i] != 0) {
                                        // sparkY is 8.8 fixed point while sparkX is in whole
                                        // pixels. Frame 0 means no spark, and otherwise frame - 1
                                        // is drawn.
                                        launcherSprite.drawTile(rGraphics, sparkX[i], sparkY[i] >> 8, activeSlots[i] - 1, 0, true);
                                    }
                                }
                                rGraphics.drawImage(pointerImage, pointerX >> 8, screenHeight, 33);
                                for (int i = 0; i < 3; i++) {
                                    tokenSprite.drawTile(rGraphics, 8, 8 + i * tokenSprite.tileHeight, i, 0, false);
                                    drawNumber(0, bulletXs[i], 1, 8 + tokenSprite.tileWidth, 8 + i * tokenSprite.tileHeight, false, false);
                                }
                                if (triesLeft[currentPlayer] > 0) {
                                    for (int i = 0; i < triesLeft[currentPlayer]; i++) {
                                        tokenSprite.drawTile(rGraphics, screenWidth - 8 - (i + 1) * tokenSprite.tileWidth, 8, currentPlayer, 0, false);
                                    }
                                }
                                if (beltState == 5 && (tick >> 1 & 3) < 3) {
                                    drawChars(0, resolveText(16), 0, resolveText(16).length, screenWidth - clearedTextWidth >> 1, screenHeight >> 1);
                                }
                                if (beltState == 0) {
                                    drawPlayerLabel();
                                    drawChars(0, resolveText(47), 0, resolveText(47).length, screenWidth - promptWidth >> 1,
                                            screenHeight - fontHeight(0) >> 1);
                                }
                                if (beltState == 5) {
                                    drawChars(0, resolveText(47), 0, resolveText(47).length, screenWidth - promptWidth >> 1,
                                            (screenHeight >> 1) + fontHeight(0) + 5);
                                }
                                if (beltState == 8) {
                                    drawNameEntry();
                                }
                                drawScore(tokenSprite.tileHeight);
                                break;
                            }
                        case 4:
                            {
                                rGraphics.setColor(16777215);
                                rGraphics.fillRect(0, 0, screenWidth, screenHeight);
                                rGraphics.drawImage(waterImage, 0, 0, 20);
                                rGraphics.drawImage(boatImage, 0, screenHeight + cameraY, 36);
                                rGraphics.drawImage(rodImage, 72, screenHeight - 63 - (boostReserve * 9 >> 8) + cameraY, 20);
                                // The barrier is clipped to a strip whose bottom stays at
                                // screenHeight - 82 while its top rises with bumpPower. The clip
                                // is reset to the full screen right after.
                                setClipRect(rGraphics, 24, screenHeight - 89 - (bumpPower * 9 >> 7) + cameraY, 100,
                                        7 + (bumpPower * 9 >> 7));
                                rGraphics.drawImage(hudBarImage, 24, screenHeight - 89 - (bumpPower * 9 >> 7) + cameraY, 20);
                                setClipRect(rGraphics, 0, 0, screenWidth, screenHeight);
                                for (int i = 0; i < 8; i++) {
                                    if (bubbleKinds[i] != 0) {
                                        baitSprite.drawTile(rGraphics, screenWidth - 162 + bubbleSizes[i],
                                                barTop + bubbleX[i] + cameraY, 0, 0, true);
                                    }
                                }
                                helperSprite.drawTile(rGraphics, 24 - (helperSprite.tileWidth >> 2),
                                        screenHeight - 89 - (bumpHeight * 9 >> 7) - helperSprite.tileHeight + cameraY, 0, 0, false);
                                // In liftState 2, 3 and 8 the climber is drawn as two halves,
                                // frames 2 and 3 beside frame 1's half.
                                if (liftState != 2 && liftState != 3 && liftState != 8) {
                                    climberSprite.drawTile(rGraphics, climberX - (climberSprite.tileWidth >> 1),
                                            baseY - climberSprite.tileHeight + (jumpY * 9 >> 9) + cameraY, 0, 0, false);
                                } else {
                                    climberSprite.drawTile(rGraphics, climberX - (climberSprite.tileWidth >> 1),
                                            baseY - climberSprite.tileHeight + (jumpY * 9 >> 9) + cameraY, 1, 0, false);
                                    climberSprite.drawTile(rGraphics, climberX + (climberSprite.tileWidth >> 1),
                                            baseY - climberSprite.tileHeight + (jumpY * 9 >> 9) + cameraY, 2, 0, false);
                                }
                                int birdFrame;
                                if ((birdFrame = tick >> 2 & 3) == 2) {
                                    birdFrame = 0;
                                } else if (birdFrame == 3) {
                                    birdFrame = 2;
                                }
                                int birdFlip = 0;
                                // A bird facing -1 passes 1 as the fourth argument, choosing the
                                // other facing.
                                if (swingDir == -1) {
                                    birdFlip = 1;
                                }
                                birdSprite.drawTile(rGraphics, screenWidth - 162 + (swingX >> 8), barTop + (birdY >> 8) + cameraY,
                                        birdFrame, birdFlip, false);
                                // marker at the top edge while the bird is off screen
                                if (barTop + (birdY >> 8) + cameraY + birdSprite.tileHeight <= 0) {
                                    // Anchor 24 is TOP|RIGHT, so the marker ends at the bird's
                                    // centre on the top edge.
                                    rGraphics.drawImage(hudFillImage, screenWidth - 162 + (swingX >> 8) + (birdSprite.tileWidth >> 1), 0, 24);
                                }
                                // score without leading zeros
                                int started = 0;
                                // Leading zeros are skipped, but the fifth digit is always drawn.
                                // {0, 0, 1, 2, 0} shows 120, and all zeros show 0.
                                int drawn = 0;
                                for (int i = 0; i < 5; i++) {
                                    if (pageDigits[i] != 0 || i == 4) {
                                        started = 1;
                                    }
                                    if (started != 0) {
                                        cursorSprite.drawTile(rGraphics, 8 + drawn * cursorWidth, 8, pageDigits[i], 0, false);
                                        drawn++;
                                    }
                                }
                                int digitHeight = cursorSprite.tileHeight;
                                if (triesLeft[currentPlayer] > 0) {
                                    for (int i = 0; i < triesLeft[currentPlayer]; i++) {
                                        tokenSprite.drawTile(rGraphics, 8 + i * tokenSprite.tileWidth, digitHeight + 8, currentPlayer, 0, false);
                                    }
                                }
                                if (liftState == 5 && (tick >> 1 & 3) < 3) {
                                    drawChars(0, resolveText(16), 0, resolveText(16).length, screenWidth - clearedTextWidth >> 1, screenHeight >> 1);
                                }
                                if (liftState == 0 || liftState == 3) {
                                    if (liftState == 0) {
                                        drawPlayerLabel();
                                    }
                                    drawChars(0, resolveText(47), 0, resolveText(47).length, screenWidth - promptWidth >> 1,
                                            screenHeight - fontHeight(0) >> 1);
                                }
                                if (liftState == 5) {
                                    drawChars(0, resolveText(47), 0, resolveText(47).length, screenWidth - promptWidth >> 1,
                                            (screenHeight >> 1) + fontHeight(0) + 5);
                                }
                                if (liftState == 8) {
                                    drawNameEntry();
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    // The waiting-for-key prompt is drawn over whichever game mode is showing.
                    if (isWaitingForKey()) {
                        drawPlayerLabel();
                        drawChars(0, resolveText(47), 0, resolveText(47).length, screenWidth - promptWidth >> 1,
                                screenHeight - fontHeight(0) >> 1);
                    }
                    // text rising in at the bottom right during the first part of a stage
                    if (stageTimer < 6000) {
                        // Text 22 rises one pixel per 128 timer units and holds at one line
                        // height. It sinks back over the last lineHeight * 128 units before 6000.
                        // With a 12 px font it rises until 1536, holds, then sinks from 4464.
                        int rise = stageTimer >> 7;
                        int lineHeight = fontHeight(0);
                        if (stageTimer > 6000 - (lineHeight << 7)) {
                            rise = 6000 - stageTimer >> 7;
                        } else if (stageTimer >> 7 > lineHeight) {
                            rise = lineHeight;
                        }
                        drawChars(0, resolveText(22), 0, resolveText(22).length,
                                screenWidth - 2 - measureChars(0, resolveText(22), 0, resolveText(22).length), screenHeight - rise);
                        // This break also skips the corner icon for as long as the rising text is
                        // shown.
                        break;
                    }
                    rGraphics.drawImage(cornerIcon, screenWidth - cornerIcon.getWidth() - 2, screenHeight - cornerIcon.getHeight() - 2, 20);
                    break;
                case 111:
                    clearScreen(false);
                    drawFade();
                    break;
                case 113:
                case 114:
                    rGraphics.setColor(16777215);
                    rGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashImage != null) {
                        rGraphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
                    }
                    drawFade();
                    break;
                case 115:
                    rGraphics.setColor(-6234016);
                    rGraphics.fillRect(0, screenHeight >> 2, screenWidth, screenHeight >> 1);
                    rGraphics.setColor(-16777216);
                    rGraphics.drawRect(0, screenHeight >> 2, screenWidth - 1, (screenHeight >> 1) - 1);
                    drawChars(0, resolveText(43), 0, resolveText(43).length,
                            screenWidth - measureChars(0, resolveText(43), 0, resolveText(43).length) >> 1, screenHeight - fontHeight(0) >> 1);
                    break;
                default:
                    break;
            }
            // list menu drawn over the screen
            if (menu == 0 && itemTexts != null) {
                Graphics menuGraphics = screenGraphics;
                setClipBounds(menuGraphics, 0, 0, screenWidth, screenHeight);
                int rowHeight = fontHeight(0) + 4;
                int marquee = 0;
                // layout is computed once, when the width is reset
                if (menuWidth < 0) {
                    // Layout runs only after menuWidth has been set negative, and the results are
                    // kept until then. A row counts toward menuVisibleRows only while the running
                    // height fits menuMaxHeight, which defaults to half the screen.
                    menuWidth = screenWidth;
                    menuVisibleRows = 0;
                    if (menuMaxHeight == 0) {
                        menuMaxHeight = screenHeight * 50 / 100;
                    }
                    menuWidgetX = 0;
                    menuPadding = 5;
                    int widgetWidth = 0;
                    int scrollbarWidth = 0;
                    menuHeight = 0;
                    int textWidth = 0;
                    if (menuTitle != null) {
                        menuHeight += titleLayout[8];
                        menuWidth = max(menuWidth, titleLayout[5]);
                    }
                    int visibleHeight = menuHeight;
                    if (menuStyle != 3) {
                        for (int i = 0; i < menuItemCount; i++) {
                            char[] item = itemTexts[i];
                            int itemWidth = measureChars(0, item, 0, item.length);
                            int lineHeight = rowHeight;
                            // The item types widen the widget column: types 1 and 4 need 20 px,
                            // and type 2 needs 40 px less 5.
                            if (itemTypes[i] == 1) {
                                widgetWidth = max(widgetWidth, 20);
                            } else if (itemTypes[i] == 2) {
                                widgetWidth = max(widgetWidth, 40);
                                widgetWidth -= 5;
                            } else if (itemTypes[i] == 4) {
                                widgetWidth = max(widgetWidth, 20);
                            }
                            menuWidth = max(menuWidth, itemWidth);
                            textWidth = max(textWidth, itemWidth);
                            // Example: 15 px rows plus 1 px spacing, a 100 px limit and no title.
                            // Six rows fit (96 px), so menuVisibleRows is 6 and visibleHeight is
                            // 96.
                            if ((menuHeight += lineHeight + 1) <= menuMaxHeight) {
                                visibleHeight = menuHeight;
                                menuVisibleRows = i + 1;
                            }
                        }
                        menuWidth += widgetWidth + 4;
                        textWidth += widgetWidth + 4;
                    }
                    switch (menuStyle) {
                        // Style 3 is a single bar with one item per column. It falls through to
                        // take style 2's width.
                        case 3:
                            menuRowsPerColumn = 1;
                            // falls through
                        case 2:
                            menuWidth = min(menuWidth + 10, screenWidth);
                            break;
                        default:
                            // Other styles centre the text in the box. menuTextOffset is half the
                            // spare width less 4, and never below -4.
                            menuTextOffset = max(((menuWidth = min(menuWidth + 8, screenWidth)) - textWidth >> 1) - 4, -4);
                            break;
                    }
                    // Even when the first row is taller than the limit, one row is still shown.
                    if (menuVisibleRows == 0) {
                        menuVisibleRows = 1;
                        visibleHeight += rowHeight;
                    }
                    // More rows than fit turns on a 10 px scroll bar and limits the box to the
                    // rows that fit.
                    if (menuRowsPerColumn > menuVisibleRows) {
                        scrollbarWidth = 10;
                        menuWidth = min(menuWidth + 10, screenWidth);
                        menuHeight = visibleHeight;
                    }
                    menuX = screenWidth - menuWidth >> 1;
                    menuHeight = min(menuHeight, menuMaxHeight);
                    if (widgetWidth > 0) {
                        menuTextOffset /= 2;
                        menuWidgetX = menuWidth - widgetWidth - scrollbarWidth + 5 - menuTextOffset;
                    }
                    // The 10 px padding is added last, and the height is capped at the screen
                    // height.
                    menuHeight = min(menuHeight + 10, screenHeight);
                }
                // The marquee restarts at offset 0 whenever the highlight moves to another item.
                if (menuMarker != selectedItem) {
                    menuMarker = selectedItem;
                    marqueeOffset = 0;
                    marqueeStep = 1;
                }
                switch (menuStyle) {
                    case 0:
                        menuY = 0;
                        break;
                    default:
                        break;
                }
                int menuTop = menuY;
                int menuBoxHeight = menuHeight;
                if (menuStyle != 3) {
                    menuGraphics.setColor(-6234016);
                    menuGraphics.fillRect(0, menuTop, screenWidth, menuBoxHeight);
                    menuGraphics.setColor(-16777216);
                    menuGraphics.drawLine(0, menuTop + menuBoxHeight, menuX + screenWidth, menuTop + menuBoxHeight);
                }
                if (menuTitle != null) {
                    if (menuStyle != 3) {
                        menuGraphics.setColor(-24368);
                        menuGraphics.fillRect(0, menuY, screenWidth, rowHeight);
                        int colorSlot = titleLayout[13];
                        textColors[colorSlot] = -1;
                        screenGraphics.setColor(-8014759);
                        screenGraphics.setColor(-16777216);
                        drawTextBlock(menuX + (menuWidth >> 1), menuY + 2, 16711935, 9, menuTitle, titleLayout);
                    } else {
                        menuGraphics.setColor(-6234016);
                        menuGraphics.fillRect(0, (screenHeight - menuHeight >> 1) + menuPadding - 15, screenWidth, menuHeight + 15);
                        menuGraphics.fillRect(0, screenHeight - rowHeight, screenWidth, rowHeight);
                        menuGraphics.setColor(-16777216);
                        menuGraphics.drawLine(0, (screenHeight - menuHeight >> 1) + menuPadding - 15, menuX + screenWidth,
                                (screenHeight - menuHeight >> 1) + menuPadding - 15);
                        if ((screenHeight - menuHeight >> 1) + menuPadding + menuHeight < screenHeight - rowHeight - 1) {
                            menuGraphics.drawLine(0, (screenHeight - menuHeight >> 1) + menuPadding + menuHeight, menuX + screenWidth,
                                    (screenHeight - menuHeight >> 1) + menuPadding + menuHeight);
                        }
                        menuGraphics.drawLine(0, screenHeight - rowHeight - 1, screenWidth, screenHeight - rowHeight - 1);
                        int colorSlot = titleLayout[13];
                        textColors[colorSlot] = -1;
                        drawTextBlock(screenWidth >> 1, (screenHeight - menuHeight >> 1) + menuPadding, 16711935, 9, menuTitle, titleLayout);
                    }
                    menuY += titleLayout[8];
                }
                int rowY = 0;
                int columnWidth;
                // columnX starts one column to the left, so the first column lands at 0.
                int columnX = -(columnWidth = menuWidth - 5);
                // The scroll is clamped so that the cursor row always lies inside the visible
                // window.
                if (menuCursor >= menuScroll + menuVisibleRows) {
                    menuScroll = menuCursor - menuVisibleRows + 1;
                } else if (menuScroll > menuCursor) {
                    menuScroll = menuCursor;
                }
                int row = 0;
                for (int i = 0; i < menuItemCount; i++) {
                    // A new column starts every menuRowsPerColumn items. The visibility check uses
                    // the row within that column.
                    if (i % menuRowsPerColumn == 0) {
                        row = 0;
                        rowY = 0;
                        columnX += columnWidth;
                    }
                    row++;
                    if (row - 1 >= menuScroll && row <= menuScroll + menuVisibleRows) {
                        char[] item = itemTexts[i];
                        int itemX = menuX + 5 + columnX + menuTextOffset;
                        int itemY = menuY + menuPadding + rowY;
                        switch (menuStyle) {
                            case 2:
                                itemX += columnWidth - measureChars(0, item, 0, item.length) >> 1;
                                break;
                            case 3:
                                {
                                    itemY = screenHeight - fontHeight(0) - 2;
                                    columnWidth = measureChars(0, item, 0, item.length) + 4;
                                    // In style 3 the items sit on the bottom line. Item 0 starts
                                    // at x = 2, and item 1 ends 2 px from the right edge.
                                    itemX = i * (screenWidth - columnWidth) + 2;
                                    break;
                                }
                            default:
                                break;
                        }
                        int lineHeight = rowHeight;
                        if (i == selectedItem && menuStyle != 3) {
                            menuGraphics.setColor(-16777216);
                            menuGraphics.drawLine(0, menuY + 2, screenWidth, menuY + 2);
                            menuGraphics.setColor(-1);
                            menuGraphics.fillArc(itemX - 7, itemY + (lineHeight - 7 >> 1) - 1, 7, 7, 0, 360);
                            int itemWidth = measureChars(0, itemTexts[i], 0, itemTexts[i].length);
                            int available = (menuWidgetX > 0 ? menuWidgetX + menuX : menuWidth + menuX) - (itemX + 10) - 3
                                    - (menuRowsPerColumn > menuVisibleRows ? 8 : 0);
                            if (menuWidgetX > 0 && itemTypes[i] == 0) {
                                available += menuWidth - menuWidgetX;
                            }
                            // long selected items scroll back and forth
                            if (itemWidth > available) {
                                // The offset moves one pixel per paint and reverses once it passes
                                // the overflow plus 25 or reaches -25. The drawn value is clamped
                                // to -5 .. overflow + 5, so the text pauses for about 20 paints at
                                // each end. With a 30 px overflow, the offset swings between -25
                                // and 55 but is drawn from -5 to 35.
                                if ((marqueeOffset += marqueeStep) > itemWidth - available + 25 || marqueeOffset <= -25) {
                                    marqueeStep = -marqueeStep;
                                }
                                marquee = max(min(marqueeOffset, itemWidth - available + 5), -5);
                            } else {
                                marqueeOffset = 0;
                                marquee = 0;
                            }
                        }
                        int color = i == selectedItem ? -24368 : -1;
                        int black = -16777216;
                        if (menuStyle == 3) {
                            color = -1;
                        }
                        textColors[0] = color;
                        rowY += lineHeight + 1;
                        if (menuStyle != 3) {
                            setClipBounds(menuGraphics, itemX + 10, itemY,
                                    (menuWidgetX > 0 && itemTypes[i] != 0 ? menuWidgetX + menuX : menuWidth + menuX) - (itemX + 10) - 3
                                    - (menuRowsPerColumn > menuVisibleRows ? 8 : 0),
                                    menuHeight << 1);
                        } else {
                            setClipBounds(menuGraphics, 0, 0, screenWidth, screenHeight);
                        }
                        // == compares array identity, so this matches only when the item is the
                        // very array resolveText(6) returns.
                        if (i != selectedItem && item == resolveText(6)) {
                            textColors[0] = 16775793;
                        }
                        // The highlighted item is drawn only while highlightVisible is set, which
                        // lets it blink.
                        if (i != selectedItem || highlightVisible) {
                            drawChars(0, item, 0, item.length, itemX + (menuStyle != 3 ? 10 : 0) - (i == selectedItem ? marquee : 0),
                                    itemY + 1);
                        }
                        setClipBounds(menuGraphics, 0, 0, screenWidth, screenHeight);
                        screenGraphics.setColor(black);
                        int boxSize = min(rowHeight, 12) - 2;
                        int boxOffset = max(rowHeight - boxSize, 0) >> 1;
                        textColors[0] = -1;
                        switch (itemTypes[i]) {
                            case 1:
                                {
                                    // check box
                                    int checkShift;
                                    // The check box moves 20 px right when the widget column is
                                    // wider than 40 px.
                                    if (menuWidth - menuWidgetX > 40) {
                                        checkShift = 20;
                                    } else {
                                        checkShift = 0;
                                    }
                                    menuGraphics.drawRect(menuWidgetX + menuX + checkShift, itemY + boxOffset, boxSize, boxSize);
                                    if (itemValues[i] != 0) {
                                        // A non-zero value draws both diagonals of the box as a
                                        // cross.
                                        menuGraphics.drawLine(menuWidgetX + menuX + 2 + checkShift, itemY + 2 + boxOffset,
                                                menuWidgetX + menuX - 2 + boxSize + checkShift, itemY - 2 + boxSize + boxOffset);
                                        menuGraphics.drawLine(menuWidgetX + menuX + 2 + checkShift, itemY - 2 + boxSize + boxOffset,
                                                menuWidgetX + menuX - 2 + boxSize + checkShift, itemY + 2 + boxOffset);
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    // slider, grey when the option is not available
                                    if (!soundOn && itemSettings[i] == 66 || !musicOn && itemSettings[i] == 77) {
                                        // Sound (66) and music (77) sliders are drawn grey when
                                        // unsupported, and the colour is set back after the
                                        // slider.
                                        menuGraphics.setColor(-8947849);
                                    }
                                    menuGraphics.drawRect(menuWidgetX + menuX, itemY + boxOffset, 30, boxSize);
                                    short value = itemValues[i];
                                    // itemRanges packs the maximum in the high 16 bits and the
                                    // minimum as a signed low 16 bits. The fill spans up to 27 px
                                    // inside the 30 px frame. For a range of 0..10 and a value of
                                    // 5, it is 27 * 5 / 10 = 13 px. The maximum and minimum must
                                    // differ.
                                    int maxValue = itemRanges[i] >> 16;
                                    short minValue = (short) itemRanges[i];
                                    int fill = 27 * (value - minValue) / (maxValue - minValue);
                                    menuGraphics.fillRect(menuWidgetX + menuX + 2, itemY + 2 + boxOffset, fill, boxSize - 3);
                                    if (!soundOn && itemSettings[i] == 66 || !musicOn && itemSettings[i] == 77) {
                                        screenGraphics.setColor(black);
                                    }
                                    break;
                                }
                            case 3:
                                {
                                    int valueX = menuWidgetX + menuX;
                                    int valueY = itemY;
                                    int digitWidth = measureString(0, "0");
                                    setClipBounds(menuGraphics, valueX - 4, valueY, 2, 4);
                                    setClipBounds(menuGraphics, valueX + digitWidth + 2, valueY, 2, 4);
                                    setClipBounds(menuGraphics, 0, 0, screenWidth, screenHeight);
                                    drawNumber(0, itemValues[i], 1, valueX + 1, valueY, false, false);
                                    break;
                                }
                            case 4:
                                textColors[0] = black;
                                drawNumber(0, itemValues[i], 30 / measureChar(0, '0', false), menuWidgetX + menuX, itemY + 4, false, false);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // scroll bar
                if (menuRowsPerColumn > menuVisibleRows) {
                    menuGraphics.setColor(-16777216);
                    int trackHeight = menuHeight;
                    if (menuTitle != null) {
                        trackHeight -= titleLayout[8];
                    }
                    menuGraphics.drawRect(menuX + menuWidth - 9, menuY + 5, 6, trackHeight - 10);
                    // The thumb height rounds up and its position rounds down. Example: a 100 px
                    // track with 4 of 10 rows visible and scroll 3 gives a height of (87 * 4 + 9)
                    // / 10 = 35 and an offset of 87 * 3 / 10 = 26.
                    int thumbHeight = ((trackHeight - 13) * menuVisibleRows + menuRowsPerColumn - 1) / menuRowsPerColumn;
                    int thumbY = (trackHeight - 13) * menuScroll / menuRowsPerColumn;
                    menuGraphics.setColor(-16777216);
                    menuGraphics.fillRect(menuX + menuWidth - 7, menuY + 7 + thumbY, 3, thumbHeight);
                }
            }
            // message box with page arrows
            if (menu == 1) {
                Graphics boxGraphics = screenGraphics;
                // The clip is opened well past the screen so the message box is never cut.
                boxGraphics.setClip(-100, -100, 1000, 1000);
                boxGraphics.setColor(-6234016);
                boxGraphics.fillRect(0, menuY - 15, screenWidth, menuHeight + 24);
                boxGraphics.setColor(-16777216);
                boxGraphics.drawLine(0, menuY - 15, menuX + screenWidth, menuY - 15);
                boxGraphics.drawLine(0, menuY + menuHeight + 9, menuX + screenWidth, menuY + menuHeight + 9);
                int colorSlot = titleLayout[13];
                textColors[colorSlot] = titleColor;
                int boxX = max(menuX - 3, 0);
                int boxY = menuY - 3;
                int boxWidth = min(menuWidth + 6, screenWidth);
                int boxHeight = menuHeight + 6;
                int textOffsetX = boxWidth - titleLayout[5] >> 1;
                int textOffsetY = menuHeight - titleLayout[7] >> 1;
                drawTextBlock(menuX + textOffsetX, menuY + textOffsetY, 16711935, 1, menuTitle, titleLayout);
                // Bit 0x1000000 of menuStyle turns the page arrows off. The up arrow shows while
                // titleLayout[3] > 0. The down arrow shows while titleLayout[4] <= titleLayout[0],
                // using direction 2 when the two are equal.
                if ((menuStyle & 0x1000000) == 0) {
                    if (titleLayout[3] > 0) {
                        drawArrow(boxX + (boxWidth >> 1), boxY - 8, 0);
                    }
                    if (titleLayout[4] <= titleLayout[0]) {
                        int direction = 1;
                        if (titleLayout[4] == titleLayout[0]) {
                            direction = 2;
                        }
                        drawArrow(boxX + (boxWidth >> 1), boxY + boxHeight - 2, direction);
                    }
                }
            }
        }
        screenGraphics = null;
        painting = false;
    }

    private static void refreshView() {
        // painting is true for the whole body of paint, so a call made from inside a paint returns
        // here without starting a second, nested one.
        if (painting) {
            return;
        }
        paintSuspended = false;
        instance.repaint();
        // serviceRepaints blocks until the pending paint has finished, so paintSuspended is set
        // again only after this frame has been drawn.
        instance.serviceRepaints();
        paintSuspended = true;
    }

    public final void sizeChanged(int w, int h) {}

    /**
     * Every press records the raw code and a small key code. The codes are 1 up, 2 right, 3 down,
     * 4 left and 9 fire. Number keys 2, 6, 8, 4 and 5 give the same codes as the matching game
     * actions, so both pads steer alike. actionCode is not cleared by keyReleased.
     */
    public final void keyPressed(int keyCode) {
        keyPressedFlag = true;
        lastKeyCode = keyCode;
        heldKeyCode = keyCode;
        switch (keyCode) {
            // Negative key codes are device-specific. Here -6 maps to 10 and -7 to 11.
            case -7:
                direction = 11;
                break;
            case -6:
                direction = 10;
                break;
            // 35 and 42 are KEY_POUND and KEY_STAR, and 49 to 57 are KEY_NUM1 to KEY_NUM9. The
            // corner keys 1, 3, 7 and 9 map to 5, 6, 7 and 8.
            case 35:
                direction = 13;
                break;
            case 42:
                direction = 12;
                break;
            case 49:
                direction = 5;
                break;
            case 50:
                direction = 1;
                break;
            case 51:
                direction = 6;
                break;
            case 52:
                direction = 4;
                break;
            case 53:
                direction = 9;
                break;
            case 54:
                direction = 2;
                break;
            case 55:
                direction = 7;
                break;
            case 56:
                direction = 3;
                break;
            case 57:
                direction = 8;
                break;
            default:
                try {
                    // getGameAction throws IllegalArgumentException for a code that is not a valid
                    // key. The catch then leaves direction at its value from before this press, and
                    // that value is copied into actionCode as well. Valid keys with no game action
                    // give 17.
                    switch (instance.getGameAction(keyCode)) {
                        case UP:
                            direction = 1;
                            break;
                        case LEFT:
                            direction = 4;
                            break;
                        case RIGHT:
                            direction = 2;
                            break;
                        case DOWN:
                            direction = 3;
                            break;
                        case FIRE:
                            direction = 9;
                            break;
                        default:
                            direction = 17;
                            break;
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
        }
        actionCode = direction;
    }

    public final void keyReleased(int keyCode) {
        // Any release clears the held key, whichever key was let go. -99999 stands for "no key".
        direction = 0;
        heldKeyCode = -99999;
    }

    private static void resetKeys() {
        // 0 means no key, and -99999 means no key code.
        actionCode = 0;
        direction = 0;
        lastKeyCode = -99999;
        heldKeyCode = -99999;
        keyPressedFlag = false;
    }

    private static void vibrate(int duration) {
        // Does nothing when vibration is off or there is no display. Exceptions from vibrate are
        // swallowed.
        if (!vibrateOn) {
            return;
        }
        try {
            if (display != null) {
                display.vibrate(180);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
