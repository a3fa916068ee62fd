import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static long[] frameTimes;
    private static int[] periods;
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
    private static int resourceCount = 1;
    private static boolean[] visited;
    private static Image background;
    private static int gridColumns;
    private static int gridOffsetX;
    private static int gridOffsetY;
    private static int fadeLevel = -64;
    private static int fadeState = 0;
    private static int fadeResult = -1;
    private static int cellX;
    private static int cellSize;
    private static Image background2;
    private static int originX;
    private static int originY;
    private static Sprite currentArchive;
    private static Sprite[] sprites;
    private static int[] choiceValues;
    private static int[] cooldowns;
    private static int[] choiceOffsetsA = { 3, 94, 169 };
    private static int[] choiceOffsetsB = { 43, 118, 187 };
    private static int[][] choiceRows = { { 35, 58, 87 }, { 38, 55, 89 } };
    private static int bgScroll;
    private static int camY2;
    private static long clockMillis;
    private static int cursorX;
    private static boolean paused;
    private static boolean hasInput;
    private static int lives = 3;
    private static int firstItem = 0;
    private static boolean paused2;
    private static boolean gameOver;
    private static int ballX;
    private static int applyPendingState;
    private static int[] labelBuffer;
    private static int counterV;
    private static int frameHeight;
    private static int currentPanel;
    private static Sprite cursorSprite;
    private static int cursorY;
    private static Image counterImage;
    private static Sprite activeSprite;
    private static Image[] images;
    private static Image backgroundImage2;
    private static Sprite[] enemySprites;
    private static Sprite coinSprite;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int charge;
    private static int[] boostTimers;
    private static int[] enemyVelY;
    private static int alertLevel;
    private static int bonusTimer;
    private static int[] enemyFrames;
    private static int[] enemyTimers;
    private static int camX;
    private static int camY;
    private static int energy;
    private static int hitTimer;
    private static int bonus;
    private static int comboCount;
    private static int bonus2;
    private static int bgOffset;
    private static int bgScreenX;
    private static int bonusFlag;
    private static int hitCount;
    private static Image backBuffer;
    private static Image frameImage;
    private static Image cloudImage;
    private static Sprite exitSprite;
    private static Sprite doorSprite;
    private static Image headImage;
    private static Image bodyImage;
    private static Image imageB;
    private static int badgeWidth;
    private static Image arrowImage;
    private static int[] cellHeights = { 26, 21, 22, 21, 28, 19, 27, 21, 16, 24, 30, 23, 27, 22, 17, 16 };
    private static int[] cellFlags = { 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1, 1, 0, 0, 1 };
    private static int accum;
    private static int cellIndex;
    private static int iconWidth;
    private static int[] laneOffsets = { 136, 224 };
    private static int keyHeight;
    private static int columnWidth;
    private static int keyWidth;
    private static boolean bonusVisible;
    private static int colCount;
    private static int[] colOffsets2 = { 36, 28, 12 };
    private static Image colImage;
    private static int colIndex;
    private static int colWidth;
    private static int colHeight;
    private static int[] colDirty;
    private static int fadeAmount;
    private static int holdTimer;
    private static int flashTime;
    private static boolean flashing;
    private static boolean dropActive = false;
    private static int actionMode;
    private static int itemCount;
    private static boolean[] itemCollected;
    private static int[] itemIds;
    private static int[] itemY;
    private static int[] itemW;
    private static int itemH;
    private static int itemType;
    private static boolean itemActive;
    private static int itemOrder;
    private static int[] itemSpeedX;
    private static int[] itemSpeedY;
    private static int activePlayer;
    private static Image glyphImage;
    private static Image cardBackImage;
    private static Image cardFrontImage;
    private static int cardHeight;
    private static int[] speedTable = { 1, 4, 5, 6, 7 };
    private static int[] colorRed = { 130, 106, 110 };
    private static int[] heightTable = { 151, 177, 68 };
    private static int[] spriteWidthsA = { 51, 43, 6 };
    private static int[] spriteWidthsB = { 51, 43, 10 };
    private static int[] spriteXA = { 7, 2, 42 };
    private static int[] spriteYA = { 62, 99, 24 };
    private static int[] spriteXB = { 76, 54, 82 };
    private static int[] spriteYB = { 61, 105, 18 };
    private static int[] sourceXA = { 128, 141, 0 };
    private static int[] sourceXB = { 200, 226, 0 };
    private static int[] sourceWA = { 41, 36, 0 };
    private static int[] sourceHA = { 9, 8, 0 };
    private static int[] sourceXC = { 47, 31, 0 };
    private static int[] sourceXD = { 141, 167, 0 };
    private static int[] sourceHB = { 6, 6, 0 };
    private static int[] sourceXE = { 51, 35, 0 };
    private static int[] sourceYE = { 143, 169, 0 };
    private static int[] rowTops = { 93, 102, 93 };
    private static int[] rowHeights = { 143, 106, 143 };
    private static int[] rowOffsets = { 1, 1, 1 };
    private static int[] rowWidths = { 35, 39, 35 };
    private static int[] rowStrides = { 35, 39, 35 };
    private static int[] rowDX1 = { 10, 7, 10 };
    private static int[] rowDY1 = { 93, 48, 93 };
    private static int[] rowDX2 = { 55, 59, 55 };
    private static int[] rowDY2 = { 88, 47, 88 };
    private static int[] rowWidthsB = { 81, 81, 102 };
    private static int[] rowHeightsB = { 49, 49, 106 };
    private static int[] rowDYB = { 7, 7, 9 };
    private static int[] rowSrcB = { 6, 6, 39 };
    private static int[] rowStrideB = { 8, 8, 39 };
    private static int[] rowDX3 = { 15, 15, 7 };
    private static int[] rowDY3 = { 14, 14, 48 };
    private static int[] rowDX4 = { 44, 44, 59 };
    private static int[] rowDY4 = { 17, 17, 47 };
    private static int groundOffset = 189;
    /**
     * Java runs static initializers in textual order, and these four tables are built from earlier
     * arrays. They must stay below colorRed, sourceXB, sourceHA, rowTops, rowWidths and
     * rowWidthsB. rowSrcC doubles colorRed, giving { 260, 212, 220 }.
     */
    private static int[] rowSrcC = { colorRed[0] << 1, colorRed[1] << 1, colorRed[2] << 1 };
    /**
     * Column-wise sum of sourceXB and sourceHA: { 200+9, 226+8, 0+0 } = { 209, 234, 0 }.
     */
    private static int[] rowSrcD = { sourceXB[0] + sourceHA[0], sourceXB[1] + sourceHA[1], sourceXB[2] + sourceHA[2] };
    /**
     * Column-wise sum of rowTops and rowWidths: { 93+35, 102+39, 93+35 } = { 128, 141, 128 }.
     */
    private static int[] rowSrcE = { rowTops[0] + rowWidths[0], rowTops[1] + rowWidths[1], rowTops[2] + rowWidths[2] };
    /**
     * Built on rowSrcE, so it must follow it: { 128+81, 141+81, 128+102 } = { 209, 222, 230 }.
     */
    private static int[] rowSrcF = { rowSrcE[0] + rowWidthsB[0], rowSrcE[1] + rowWidthsB[1], rowSrcE[2] + rowWidthsB[2] };
    private static Image backdropImage;
    private static Image buttonPressedImage;
    private static Image buttonIcon;
    private static Image arrowImage2;
    private static int doorState;
    private static boolean itemsReusable;
    private static int attemptCount;
    private static int animState;
    private static Sprite[] cardSprites;
    private static Image bannerImage;
    private static Sprite ballSprite;
    private static Sprite bgSprite;
    private static Sprite blueSprite;
    private static Sprite cloudSprite;
    private static int angle;
    private static int coinIndex;
    private static int coinValue;
    private static int coinBonus;
    private static int coinTotal;
    private static int[] cursorXs;
    private static int[] cursorYs;
    private static int[] enemyVX;
    private static int[] enemyVY;
    private static int[] enemyType;
    private static int enemyCount;
    private static int ballMaxY;
    private static int enemyHealth;
    private static int enemyDamage;
    private static int[] difficulty;
    private static int bulletCount2;
    private static int bulletIndex;
    private static int bulletSpeed;
    private static int bulletLife;
    private static int gameState;
    private static int actionCount = 100;
    private static int[][] levelTable = { { 0, 14, 15 }, { 0, 5, 14 }, { 0, 20, 0 } };
    private static int groundY;
    private static int minX;
    private static int columnCount = 3;
    private static int playerState;
    private static int cellCount;
    private static int[] cells;
    private static int playerScore;
    private static int playerCombo;
    private static int bossMaxHp;
    private static int[] waypointX;
    private static int[] waypointY;
    private static int[] activeSlots;
    private static int cameraX;
    private static int[] mapY;
    private static int blinkTimer;
    private static int cursorMode;
    private static int gapHeight;
    private static int[] mapTiles;
    private static int cameraX2;
    private static int cameraY;
    private static int cameraZoom;
    private static boolean cameraActive;
    private static int cameraTarget;
    private static int[] cameraPath;
    private static int bulletCount;
    private static int[] bulletXs;
    private static Sprite cameraSprite;
    private static Image dialogImage;
    private static Image ceilingImage;
    private static Sprite dialogSprite;
    private static Image buttonImage;
    private static Image buttonPressed;
    private static Image buttonHover;
    private static int actionState;
    private static int barWidth;
    private static int barTop;
    private static int barOffset;
    private static int baseY;
    private static int menuStep;
    private static int menuAnim;
    private static int menuDelay;
    private static int bonusTimer2;
    private static boolean bumpActive;
    private static int bumpPower;
    private static int bumpHeight;
    private static int bumpVel;
    private static int jumpVel;
    private static int jumpY;
    private static boolean jumpLanded;
    private static boolean musicOn;
    private static int[] bubbleSizes;
    private static int[] bubbleX;
    private static int[] bubbleY;
    private static int[] bubbleKinds;
    private static int swingX;
    private static int swingPos;
    private static int trackPos;
    private static int trackLength;
    private static int swingDir;
    private static int[] levelSizes;
    private static Sprite ballSprite2;
    private static Sprite bodySprite;
    private static Sprite flagSprite;
    private static Sprite quitSprite;
    private static Image hudImage;
    private static Image boardImage;
    private static Image hudBar;
    private static Image cannonImage;
    private static Image hudFill;
    private static int[][] bestScores;
    private static char[][][] mapData;
    private static int lineCount;
    private static int lineIndex;
    private static int currentIndex;
    private static int[] levelLimits;
    /**
     * One entry per decimal place, with index 0 the ten-thousands and index 4 the units. setScore
     * fills it and drawScore reads it.
     */
    private static int[] pageDigits = new int[5];
    private static int[] levelWaits;
    private static char[][] strings;
    /**
     * 39 symbols: A to Z at 0 to 25, digits at 26 to 35, '-' at 36 and a space at 37. Index 38 is
     * the '_' drawn for the blinking name-entry cursor.
     */
    private static char[] alphabet = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
            'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            '-', ' ', '_' };
    private static int cursorPos;
    private static int[][] cellStyles;
    private static int cellWidth;
    private static int labelY;
    private static int charWidth;
    private static int digitWidth2;
    private static int lineHeight;
    private static int lineSpacing;
    private static Image fontImage = null;
    private static String appProperty;
    private static boolean pendingLink = false;
    private static boolean hasAppProperty = false;
    private static int lastMenuIndex = -1;
    private static byte[][] byteTable;
    private static int[] codeTable = { 4608, 4609, 4610, 4611, 4612, 4613, -2147479290 };
    private static int iterator = 1;
    private static int iterStart = 37;
    private static int iterEnd = -1;
    private static int codeBase;
    private static int codeMask;
    private static int codeShift;
    private static int codeCount;
    private static int codeOffset;
    private static int codeSize;
    private static int codeStart;
    private static int codeEnd;
    private static int codeChecksum;
    private static int codeFlag = 0;
    private static int codeMode = 1;
    private static int[] codeValues;
    private static int codeResult;
    private static boolean codeReady = true;
    private static String[] propertyKeys = { "MIDlet-Version", "GET_MORE_GAMES_URL" };
    private static int[] archiveOffsets;
    private static DataInputStream archiveStream;
    private static int archivePos = -1;
    private static String currentArchiveName;
    private static int pendingDialog = -1;
    private static char[] nameChars;
    private static char[][] itemTexts;
    private static short[] itemIds2;
    private static byte[] byteData;
    private static short[] itemValues;
    private static int[] intData;
    private static int[] intData2;
    private static int dataIndex;
    private static int dataCount;
    private static int dataPos;
    private static int dataLimit;
    private static int dataOffset;
    private static int dataLength;
    private static int dataCheck;
    private static boolean dataDirty = false;
    private static int dataSlot = -1;
    private static boolean dataLoaded = false;
    private static int dataVersion;
    private static long dataStamp;
    private static int endCode = -999;
    private static int columnIndex;
    private static int frameLimit;
    private static boolean soundFlag;
    private static ByteArrayOutputStream outBuffer;
    private static RecordStore recordStore;
    private static boolean musicOn2 = false;
    private static boolean soundEnabled = false;
    private static int musicVolume;
    private static int highScore;
    private static Player musicPlayer;
    private static Player sfxPlayer;
    private static char[][] string = new char[10][];
    private static char[][] extraStrings;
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
    private static int[] speedTable2 = { 750, 500, 250 };
    /**
     * Derived from speedTable2, so both of these must stay below it: 3 × 500 = 1500, and
     * lineSpacing2 is 500.
     */
    private static int extraSpacing = 3 * speedTable2[1];
    private static int lineSpacing2 = speedTable2[1];
    private static char[] cursorChar = { '-' };
    private static Image[] imageCache;
    private static String[] resourceNames;
    private static int[][] animFrames;
    private static int[][] animTimes;
    private static short[] soundIds;
    private static short[] soundLengths;
    private static boolean[] loadedFlags;
    private static boolean[] activeFlags;
    private static int[][][] frameTables;
    private static int[] eventQueue;
    private static int[] eventParams;
    private static char[] scratchChars;

    private static GameCanvas instance;
    private static AppHost midlet;
    private static Display display;
    /**
     * Volatile, so a write from one thread is seen by the others without locking. The same holds
     * for the other volatile fields below.
     */
    private static volatile Thread gameThread;
    private static volatile int gameState2;
    private static int nextState = -1;
    private static boolean quitRequested = false;
    private static volatile int pauseFlags = 0x00;
    private static volatile long hiddenAt = 0;
    private static volatile long lastResumedAt = 0;

    private static int frameRate;
    private static long frameStartTime;
    private static int frameDebt;
    private static long elapsedSinceStart;
    private static long frameElapsed;
    private static volatile boolean canRun = true;
    private static volatile boolean inPaint = false;
    private static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    private static Image offscreenImage;
    private static boolean useOffscreen = false;
    /**
     * -99999 means no pointer position has been recorded yet. The same applies to pointerY.
     */
    private static volatile int pointerX = -99999;
    private static volatile int pointerXCount = 0;
    private static volatile int pointerY = -99999;
    private static volatile int pointerYCount = 0;
    private static volatile boolean pointerDown = false;
    private static boolean pointerHandled = false;
    private static int bufferSize = 1024;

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
        frameTimes[slot] = System.currentTimeMillis();
        fromValues[slot] = from;
        // The current value also starts at from, next to the stored start value.
        colOffsets[slot] = from;
        gridY[slot] = to;
        // Both flags are cleared so a reused slot does not carry a finished or instant state over
        // from its previous tween.
        instant[slot] = false;
        cellDone[slot] = false;
        periods[slot] = period;
        charIndices[slot] = steps;
        charOffsets[slot] = 0;
        flags[slot] = flag;
        reversed[slot] = reverse;
        // Change per step, or the whole distance when there are no steps
        charWidths[slot] = steps > 0 ? (to - from) / steps : to - from;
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
     * Stores the score for currentIndex and splits it into the five digits drawn by drawScore.
     */
    private static void setScore(int score) {
        // Each new hundred raises the counter, capped at 3
        if (score / 100 > levelLimits[currentIndex] / 100) {
            // The counter grows by the number of hundreds crossed, not by one. Going from 180 to
            // 420 crosses 200, 300 and 400, so it adds 3, and the cap of 3 still applies. A lower
            // score never reduces it.
            levelWaits[currentIndex] = Math.min(levelWaits[currentIndex] + (score / 100 - levelLimits[currentIndex] / 100), 3);
        }
        levelLimits[currentIndex] = score;
        // Only the last five decimal digits are kept. 420 becomes 0,0,4,2,0 and 123456 becomes
        // 2,3,4,5,6.
        int divisor = 1;
        for (int digit = 4; digit >= 0; digit--) {
            pageDigits[digit] = levelLimits[currentIndex] / divisor % 10;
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
                // Each digit has a fixed slot cursorY pixels wide, and the five slots end 8 pixels
                // from the right edge. Skipped zeros therefore leave blank slots instead of
                // shifting the number. With a width of 240 and a cursorY of 10, digit 0 sits at x
                // 182 and digit 4 at x 222.
                cursorSprite.drawFrame(g, screenWidth - 5 * cursorY + digit * cursorY - 8, top + 8, pageDigits[digit], 0, false);
            }
        }
    }

    private static void drawNameEntry() {
        // Subtraction binds tighter than >>, so x is (screenWidth - labelY) / 2. The prompt sits
        // one font height above the vertical middle, and the letters sit on the middle.
        drawChars(0, getText(4), 0, getText(4).length, screenWidth - labelY >> 1, (screenHeight >> 1) - fontHeight(0));
        for (int slot = 0; slot < 5; slot++) {
            // The selected slot blinks as '_'
            if (cursorPos == slot && (clockMillis >> 7 & 3L) <= 0L) {
                drawChars(0, alphabet, 38, 1, (screenWidth - charWidth * 5 >> 1) + slot * charWidth, screenHeight >> 1);
            } else {
                // cellStyles holds five alphabet indexes per currentIndex. Each slot is charWidth
                // wide, and the row of five is centred.
                drawChars(0, alphabet, cellStyles[currentIndex][slot], 1, (screenWidth - charWidth * 5 >> 1) + slot * charWidth, screenHeight >> 1);
            }
        }
    }

    /**
     * Drawn only when lineCount is above 1.
     */
    private static void drawLevelLabel() {
        if (lineCount > 1) {
            String number = String.valueOf(currentIndex + 1);
            int numberWidth = stringWidth(0, number);
            drawChars(0, getText(45), 0, getText(45).length, screenWidth - digitWidth2 - numberWidth * 2 >> 1, screenHeight - 3 * fontHeight(0) - 2 >> 1);
            // The number's x mirrors the label's left edge: screenWidth minus that edge minus the
            // number's width. Both share the y (screenHeight - 3 × fontHeight(0) - 2) / 2.
            drawChars(0, number.toCharArray(), 0, 1, screenWidth - (screenWidth - digitWidth2 - numberWidth * 2 >> 1) - numberWidth, screenHeight - 3 * fontHeight(0) - 2 >> 1);
        }
    }
}
