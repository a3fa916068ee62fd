import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding all game state in static fields. Startup and game loading each advance one step
 * per call through loadStep, with the loading flag set while a sequence is in progress.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static long[] frameTimes;
    private static int[] periods;
    private static int[] stateTable;
    private static int[] valueTable;
    private static int[] countTable;
    private static int[] offsetTable;
    private static int tickCount = 0;
    private static int[] fontSpacings = null;
    private static int fontCount = 1;
    private static boolean[] slotFlags;
    private static int frameCounter;
    private static int menuIndex;
    private static int loadStep;
    private static int pendingAction;
    private static Sprite titleSprite;
    private static Sprite[] buttonSprites;
    private static int[] slotX;
    private static int[] slotY;
    private static int halfWidth;
    private static int halfHeight;
    private static int lastKey;
    private static boolean vibrationOn;
    private static boolean resetState;
    private static boolean paused;
    private static int gameType;
    private static Sprite cursorSprite;
    private static int cursorWidth;
    private static Image panelImage;
    private static Sprite arrowSprite;
    private static Image[] playerImages;
    private static Image groundImage;
    private static Sprite[] racerSprites;
    private static Sprite markerSprite;
    private static int[] racerX;
    private static int[] racerY;
    private static int raceTimer;
    private static int[] racerSpeeds;
    private static int[] racerTargets;
    private static int raceLane;
    private static int raceOffset;
    private static int[] racerFrames;
    private static int[] racerTimers;
    private static int distance;
    private static int raceScore;
    private static int markerX;
    private static int markerY;
    private static int markerSpeed;
    private static int markerFrame;
    private static int winnerIndex;
    private static int finishCount;
    private static Image finishImage;
    private static Image flagImage;
    private static Image cloudImage;
    private static Sprite exitSprite;
    private static Sprite doorSprite;
    private static Image headImage;
    private static Image rivalImage1;
    private static Image rivalImage2;
    private static int rivalSpacing;
    private static Image trackImage;
    /**
     * Sixteen lengths, read by the loop in startup step 9.
     */
    private static int[] trackLengths = {26, 21, 22, 21, 28, 19, 27, 21, 16, 24, 30, 23, 27, 22, 17, 16};
    private static int lapCount;
    private static int trackTotal;
    private static int flagWidth;
    private static int raceSpeed;
    private static int speedBoost;
    private static int trackWidth;
    private static boolean raceRunning;
    private static int boostTimer;
    private static Image lineImage;
    private static int cardDelay;
    private static int cardAreaY;
    private static int[] cardRowY;
    private static int cardCursor;
    private static int cardSpeed;
    private static int cardSpeedMax;
    private static boolean cardsHidden;
    private static boolean cardsRevealed = false;
    private static int cardPhase;
    private static int cardCount;
    private static boolean[] cardMarked;
    private static int[] cardOrder;
    private static int[] cardSlots;
    private static int[] cardOffsets;
    private static int halfCardWidth;
    private static int cardWidth;
    private static boolean cardMoving;
    private static int[] cardActions;
    private static int[] cardTimers;
    private static int targetCard;
    private static Image cardImage;
    private static Image cardBackImage;
    private static Image cardFrontImage;
    private static int cardHeight;
    /**
     * Base row positions, adjusted to the screen in startup step 2.
     */
    private static int[] cardRowBase = {151, 177, 68};
    private static int cardAreaHeight;
    private static Image tableImage;
    private static Image handImage;
    private static Image themeImage;
    private static Image shadowImage;
    private static int shuffleCount;
    private static boolean shuffling;
    private static int roundIndex;
    private static int ballScore;
    private static Sprite[] ballSprites;
    private static Image ballBackground;
    private static Sprite paddleSprite;
    private static Sprite targetSprite;
    private static Sprite ballShadow;
    private static Sprite ballGlow;
    private static int[] playerScores;
    private static int[] playerBonus;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleType;
    private static int paddleReach;
    private static int targetReach;
    private static int[] ballCounts;
    private static int shotScore;
    private static int groundLine;
    private static int boardTop;
    private static int boardLeft;
    private static int bubbleCapacity;
    private static int[] trail;
    private static int[] shotX;
    private static int[] shotY;
    private static int[] shotState;
    private static int[] bubbleX;
    private static int boardMargin;
    private static int[] bubbleY;
    private static int[] bubbleKind;
    private static int shotLevel;
    private static int[] shotStats;
    private static Sprite tileSprite;
    private static Image boardImage;
    private static Image ceilingImage;
    private static Sprite launcherSprite;
    private static Image launcherBase;
    private static Image pointerImage;
    private static Image frameImage;
    private static int fishScore;
    private static int hudY;
    private static int hudX;
    private static int[] fishX;
    private static int[] fishY;
    private static int[] fishSpeed;
    private static int[] fishType;
    private static int[] fishCounts;
    private static Sprite hookSprite;
    private static Sprite fishSprite;
    private static Sprite splashSprite;
    private static Sprite baitSprite;
    private static Image waterImage;
    private static Image boatImage;
    private static Image hudBarImage;
    private static Image rodImage;
    private static Image hudFillImage;
    private static int[][] resultTable;
    private static char[][][] resultTexts;
    private static int playerIndex;
    private static int[] playerPoints;
    private static int[] playerLives;
    private static char[][] playerNames;
    private static int[][] playerStats;
    private static int scoreLabelWidth;
    private static int timeLabelWidth;
    private static int charWidth;
    private static int levelLabelWidth;
    private static int bestLabelWidth;
    private static int menuLabelWidth;
    private static Image logoImage;
    private static Image[] fontImages;
    private static String[] fontChars;
    private static int[][] glyphOffsets;
    private static int[][] glyphWidths;
    private static short[] fontAscents;
    private static short[] fontHeights;
    private static boolean[] fontSingleChars;
    private static boolean[] fontHasExtras;
    private static int[][][] glyphExtras;
    private static int[] fontColors;
    private static int[] fontStyles;
    private static AppHost midlet;
    private static long loadStartTime;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean loading;

    // Performs one step of the startup loading; returns true once every step is done.
    private static boolean loadStartup() {
        switch (loadStep) {
            case 0:
                {
                    loading = true;
                    slotFlags = new boolean[5];
                    halfWidth = screenWidth >> 1;
                    halfHeight = screenHeight >> 1;
                    int count;
                    // Every font table is sized by fontCount, but only index 0 is filled here.
                    fontImages = new Image[count = fontCount];
                    fontChars = new String[count];
                    glyphOffsets = new int[count][];
                    fontHeights = new short[count];
                    fontSingleChars = new boolean[count];
                    glyphWidths = new int[count][];
                    fontAscents = new short[count];
                    fontHasExtras = new boolean[count];
                    glyphExtras = new int[count][][];
                    fontColors = new int[count];
                    fontStyles = new int[count];
                    fontSpacings = new int[fontCount];
                    openPack("/font.bin");
                    // Pack entry 0 is used as the glyph image, and entry 1 holds the glyph metrics
                    // parsed below.
                    Image image = loadImage("/font.bin", 0, 0, 0);
                    byte[] data = loadBytes("/font.bin", 1);
                    fontImages[0] = image;
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    try {
                        // Layout of the metrics: glyph count as a short, then a flags byte. Bit 0
                        // set means one char per glyph, and bit 1 set means each glyph carries
                        // extra ints. Then come the line height and the ascent, as shorts.
                        short glyphCount = stream.readShort();
                        byte fontFlags = stream.readByte();
                        fontSingleChars[0] = (fontFlags & 1) == 1;
                        fontHasExtras[0] = (fontFlags & 2) == 2;
                        fontHeights[0] = stream.readShort();
                        fontAscents[0] = stream.readShort();
                        int[] widths = glyphWidths[0] = new int[glyphCount];
                        // Each glyph maps one char, or a pair of chars when the flag is clear
                        int charShift = fontSingleChars[0] ? 0 : 1;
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
                        fontChars[0] = String.valueOf(chars);
                        stream.close();
                    } catch (Exception e) {}
                    fontColors[0] = -1;
                    fontStyles[0] = 0;
                    fontSpacings[0] = computeFontSpacing(0);
                    fontColors[0] = -1;
                    break;
                }
            case 1:
                {
                    String path = "/t.t";
                    selectTextTable(0);
                    selectTextTable(-1);
                    // The text table read here feeds the getText calls in step 3 and in loadGame.
                    readTexts(new DataInputStream(midlet.getClass().getResourceAsStream(path)));
                    break;
                }
            case 2:
                // Subtracts from the current value, so running this step again on a 320-wide
                // screen would shrink the area by another 24.
                if (screenWidth == 320) {
                    cardAreaHeight -= 24;
                }
                // With width 240 the added term is 30 + 15 = 45. On a 320-high screen this gives
                // 365 - cardAreaHeight.
                cardAreaY = screenHeight - cardAreaHeight + (halfWidth >> 2) + (halfWidth >> 3);
                cardOrder = new int[5];
                cardMarked = new boolean[5];
                cardSlots = new int[5];
                cardOffsets = new int[5];
                cardActions = new int[3];
                cardTimers = new int[3];
                cardRowY = new int[3];
                for (int i = 0; i < 3; i++) {
                    // Moves each base row by the card area's distance from the bottom edge, plus
                    // halfHeight / 32. Rows are clamped to at least 1. With height 320 and
                    // cardAreaY 300, row 0 is 151 - 20 + 5 = 136.
                    cardRowY[i] = cardRowBase[i] - (screenHeight - cardAreaY) + (halfHeight >> 5);
                    if (cardRowY[i] < 1) {
                        cardRowY[i] = 1;
                    }
                }
                ballCounts = new int[3];
                trail = new int[60];
                // Puts the board's left edge 192 px in from the right. For example, 48 at width
                // 240.
                boardLeft = screenWidth - 192;
                shotX = new int[8];
                shotY = new int[8];
                shotState = new int[8];
                for (int i = 0; i < 8; i++) {
                    shotX[i] = 0;
                }
                // These take the size bubbleCapacity has when this step runs; a later change to it
                // does not resize them.
                bubbleX = new int[bubbleCapacity];
                bubbleY = new int[bubbleCapacity];
                bubbleKind = new int[bubbleCapacity];
                shotStats = new int[3];
                // Converts groundLine from a distance above the bottom edge into a y coordinate.
                // For example, 40 on a 320-high screen gives 280. Running this step a second time
                // would convert it back.
                groundLine = screenHeight - groundLine;
                fishCounts = new int[3];
                hudY = screenHeight - 36;
                hudX = screenWidth - 81;
                fishX = new int[8];
                fishY = new int[8];
                fishSpeed = new int[8];
                fishType = new int[8];
                slotX = new int[3];
                slotY = new int[3];
                // Steps 4 to 8 all read from /g.bin, which is closed in step 8. No other pack is
                // opened in between.
                openPack("/g.bin");
                break;
            case 3:
                resultTable = new int[5][5];
                resultTexts = new char[5][5][5];
                // Needs the font from step 0 and the text table from step 1, so this step has to
                // come after both.
                scoreLabelWidth = measureText(0, getText(46), 0, getText(46).length);
                timeLabelWidth = measureText(0, getText(4), 0, getText(4).length);
                // The width of 'W' plus 2 px, used as a per-character width.
                charWidth = measureChar(0, 'W', false) + 2;
                levelLabelWidth = measureText(0, getText(45), 0, getText(45).length);
                bestLabelWidth = measureText(0, getText(47), 0, getText(47).length);
                menuLabelWidth = measureText(0, getText(16), 0, getText(16).length);
                break;
            case 4:
                cursorWidth = (cursorSprite = new Sprite(10, 1, loadImage("/g.bin", 0, 0, 0))).width;
                panelImage = loadImage("/g.bin", 7, 0, 0);
                break;
            case 5:
                ballSprites = new Sprite[3];
                particleX = new int[60];
                particleY = new int[60];
                particleType = new int[60];
                playerScores = new int[3];
                playerBonus = new int[3];
                playerPoints = new int[3];
                playerNames = new char[3][];
                playerLives = new int[3];
                playerStats = new int[3][5];
                break;
            case 6:
                (buttonSprites = new Sprite[3])[0] = new Sprite(1, 3, loadImage("/g.bin", 3, 0, 0));
                break;
            case 7:
                buttonSprites[1] = new Sprite(1, 3, loadImage("/g.bin", 4, 0, 0));
                buttonSprites[2] = new Sprite(1, 3, loadImage("/g.bin", 5, 0, 0));
                break;
            case 8:
                {
                    logoImage = loadImage("/g.bin", 6, 0, 0);
                    arrowSprite = new Sprite(3, 1, loadImage("/g.bin", 1, 0, 0));
                    closePack();
                    resetMenu();
                    break;
                }
            case 9:
                playerImages = new Image[3];
                trackTotal = 0;
                for (int i = 0; i < 16; i++) {
                    // Adds each track length times 16. The sixteen lengths sum to 360, so
                    // trackTotal is 5760.
                    trackTotal += trackLengths[i] << 4;
                }
                racerSprites = new Sprite[3];
                racerFrames = new int[3];
                racerTimers = new int[3];
                racerSpeeds = new int[3];
                racerX = new int[3];
                racerY = new int[3];
                racerTargets = new int[3];
                break;
            case 10:
                loadSounds(true);
                break;
            case 11:
                // No stored settings yet: write the defaults
                if (!loadSettings()) {
                    setVolume(true, 80);
                    setVolume(false, 80);
                    saveSettings();
                }
                break;
            case 12:
                paused = false;
                resetState = true;
                loading = false;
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
    private static boolean loadGame() {
        switch (loadStep) {
            case 0:
                loading = true;
                releaseGameResources();
                // Scores, lives, names and the round restart only when resetState is set. Step 10
                // sets it to true again, so it stays on for the next load unless it is cleared
                // between loads.
                if (resetState) {
                    playerIndex = 0;
                    for (int i = 0; i < 3; i++) {
                        playerPoints[i] = 0;
                        resetScore(0);
                        playerLives[i] = 3;
                    }
                    // Names come from fixed entries of the text table read in startup step 1.
                    playerNames[0] = getText(15);
                    playerNames[1] = getText(58);
                    playerNames[2] = getText(44);
                    roundIndex = 0;
                }
                break;
            case 2:
                if (resetState) {
                    if (gameType == 0) {
                        raceTimer = 0;
                        for (int i = 0; i < 3; i++) {
                            racerSpeeds[i] = 0;
                        }
                        raceScore = 0;
                        distance = 0;
                        lapCount = 0;
                        winnerIndex = -1;
                        finishCount = 0;
                    }
                    if (gameType == 1) {
                        cardCount = 2;
                        // For example, a 240-wide screen gives cards 120 wide, with a half width
                        // of 60.
                        halfCardWidth = (cardWidth = screenWidth / cardCount) >> 1;
                        for (int i = 0; i < cardCount; i++) {
                            cardOrder[i] = i;
                            cardSlots[i] = i;
                            cardMarked[i] = false;
                        }
                        // The marked card is also kept in targetCard below.
                        int target = randomInt(cardCount);
                        cardMarked[target] = true;
                        cardDelay = 100;
                        cardCursor = 0;
                        cardsHidden = true;
                        cardSpeed = 6144;
                        cardSpeedMax = 6144;
                        shuffleCards();
                        cardMoving = false;
                        shuffleCount = 0;
                        shuffling = false;
                        cardsRevealed = false;
                        cardActions[0] = 2;
                        targetCard = target;
                        cardPhase = 4;
                    }
                    if (gameType == 2) {
                        ballScore = 0;
                    }
                    if (gameType == 3) {
                        shotScore = 0;
                    }
                    if (gameType == 4) {
                        fishScore = 0;
                    }
                }
                break;
            case 3:
                if (gameType == 0) {
                    openPack("/g1.bin");
                    // Racer i uses pack image (i + playerIndex) % 3, so racer 0 always gets image
                    // playerIndex. For playerIndex 2 the racers use images 2, 0 and 1.
                    racerSprites[0] = new Sprite(8, 1, loadImage("/g1.bin", 0 + playerIndex % 3, 0, 0));
                    racerSprites[1] = new Sprite(8, 1, loadImage("/g1.bin", 0 + (1 + playerIndex) % 3, 0, 0));
                    racerSprites[2] = new Sprite(8, 1, loadImage("/g1.bin", 0 + (2 + playerIndex) % 3, 0, 0));
                    lineImage = loadImage("/g1.bin", 14, 0, 0);
                }
                if (gameType == 1) {
                    openPack("/g2.bin");
                    cardImage = loadImage("/g2.bin", 7, 0, 0);
                    // A zero height means not yet measured, so the image is measured only on the
                    // first card load.
                    if (cardHeight == 0) {
                        cardHeight = cardImage.getHeight();
                    }
                }
                if (gameType == 2) {
                    openPack("/g3.bin");
                    paddleSprite = new Sprite(3, 1, loadImage("/g3.bin", 6, 0, 0));
                }
                if (gameType == 3) {
                    openPack("/g4.bin");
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
                if (gameType == 4) {
                    openPack("/g5.bin");
                    waterImage = loadImage("/g5.bin", 3, 0, 0);
                }
                break;
            case 4:
                if (gameType == 0) {
                    doorSprite = new Sprite(2, 1, loadImage("/g1.bin", 8, 0, 0));
                }
                if (gameType == 1) {
                    cardBackImage = loadImage("/g2.bin", 4, 0, 0);
                }
                if (gameType == 2) {
                    targetSprite = new Sprite(3, 1, loadImage("/g3.bin", 7, 0, 0));
                }
                if (gameType == 3) {
                    ceilingImage = loadImage("/g4.bin", 6, 0, 0);
                }
                if (gameType == 4) {
                    // Players 1 and 2 share hook image 0. Any other playerIndex leaves hookSprite
                    // null, since it was cleared in step 0.
                    switch (playerIndex) {
                        case 0:
                            hookSprite = new Sprite(3, 1, loadImage("/g5.bin", 1, 0, 0));
                            break;
                        case 1:
                            hookSprite = new Sprite(3, 1, loadImage("/g5.bin", 0, 0, 0));
                            break;
                        case 2:
                            hookSprite = new Sprite(3, 1, loadImage("/g5.bin", 0, 0, 0));
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 5:
                if (gameType == 0) {
                    markerSprite = new Sprite(3, 1, loadImage("/g1.bin", 10, 0, 0));
                    trackImage = loadImage("/g1.bin", 15, 0, 0);
                    if (trackWidth == 0) {
                        trackWidth = trackImage.getWidth();
                    }
                }
                if (gameType == 1) {
                    cardFrontImage = loadImage("/g2.bin", 8, 0, 0);
                }
                if (gameType == 2) {
                    ballSprites[0] = new Sprite(4, 1, loadImage("/g3.bin", 0 + playerIndex % 3, 0, 0));
                    ballSprites[1] = new Sprite(4, 1, loadImage("/g3.bin", 0 + (1 + playerIndex) % 3, 0, 0));
                    ballSprites[2] = new Sprite(4, 1, loadImage("/g3.bin", 0 + (2 + playerIndex) % 3, 0, 0));
                }
                if (gameType == 3) {
                    tileSprite = new Sprite(loadImage("/g4.bin", 3, 0, 0), 32, 32);
                }
                if (gameType == 4) {
                    switch (playerIndex) {
                        case 0:
                            fishSprite = new Sprite(3, 1, loadImage("/g5.bin", 0, 0, 0));
                            break;
                        case 1:
                            fishSprite = new Sprite(3, 1, loadImage("/g5.bin", 1, 0, 0));
                            break;
                        case 2:
                            fishSprite = new Sprite(3, 1, loadImage("/g5.bin", 2, 0, 0));
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 6:
                if (gameType == 0) {
                    headImage = loadImage("/g1.bin", 7, 0, 0);
                    cloudImage = loadImage("/g1.bin", 9, 0, 0);
                }
                if (gameType == 1) {
                    tableImage = loadImage("/g2.bin", 3, 0, 0);
                }
                if (gameType == 2) {
                    ballBackground = loadImage("/g3.bin", 3, 0, 0);
                }
                if (gameType == 3) {
                    launcherSprite = new Sprite(2, 1, loadImage("/g4.bin", 1, 0, 0));
                }
                if (gameType == 4) {
                    boatImage = loadImage("/g5.bin", 7, 0, 0);
                }
                break;
            case 7:
                if (gameType == 0) {
                    // Slot (k + playerIndex) % 3 gets pack image 3 + k, so the player's own slot
                    // always holds image 3.
                    playerImages[playerIndex % 3] = loadImage("/g1.bin", 3, 0, 0);
                    playerImages[(1 + playerIndex) % 3] = loadImage("/g1.bin", 4, 0, 0);
                    playerImages[(2 + playerIndex) % 3] = loadImage("/g1.bin", 5, 0, 0);
                    exitSprite = new Sprite(2, 1, loadImage("/g1.bin", 18, 0, 0));
                }
                if (gameType == 1) {
                    // Uses pack entries 0 to 2, one per player.
                    themeImage = loadImage("/g2.bin", 0 + playerIndex, 0, 0);
                }
                if (gameType == 2) {
                    ballShadow = new Sprite(1, 1, loadImage("/g3.bin", 5, 0, 0));
                }
                if (gameType == 3) {
                    pointerImage = loadImage("/g4.bin", 5, 0, 0);
                }
                if (gameType == 4) {
                    splashSprite = new Sprite(3, 2, loadImage("/g5.bin", 5, 0, 0));
                }
                break;
            case 8:
                if (gameType == 0) {
                    finishImage = loadImage("/g1.bin", 17, 0, 0);
                    flagImage = loadImage("/g1.bin", 16, 0, 0);
                    // Measured only while flagWidth is not yet positive.
                    if (flagWidth <= 0) {
                        flagWidth = flagImage.getWidth();
                    }
                }
                if (gameType == 1) {
                    shadowImage = loadImage("/g2.bin", 6, 0, 0);
                }
                if (gameType == 2) {
                    ballGlow = new Sprite(1, 1, loadImage("/g3.bin", 4, 0, 0));
                }
                if (gameType == 3) {
                    frameImage = loadImage("/g4.bin", 2, 0, 0);
                }
                if (gameType == 4) {
                    hudBarImage = loadImage("/g5.bin", 9, 0, 0);
                    rodImage = loadImage("/g5.bin", 8, 0, 0);
                }
                break;
            case 9:
                if (gameType == 0) {
                    groundImage = loadImage("/g1.bin", 6, 0, 0);
                    // The two rivals are the characters the player did not pick
                    if (playerIndex == 0) {
                        rivalImage1 = loadImage("/g1.bin", 12, 0, 0);
                        rivalImage2 = loadImage("/g1.bin", 13, 0, 0);
                    } else if (playerIndex == 1) {
                        rivalImage1 = loadImage("/g1.bin", 11, 0, 0);
                        rivalImage2 = loadImage("/g1.bin", 13, 0, 0);
                    } else {
                        rivalImage1 = loadImage("/g1.bin", 11, 0, 0);
                        rivalImage2 = loadImage("/g1.bin", 12, 0, 0);
                    }
                    // The width minus an eighth of it; a 40 px rival gives 35.
                    rivalSpacing = rivalImage1.getWidth() - (rivalImage1.getWidth() >> 3);
                    closePack();
                }
                if (gameType == 1) {
                    handImage = loadImage("/g2.bin", 5, 0, 0);
                    closePack();
                }
                if (gameType == 2) {
                    // The player images come from the race pack. This game therefore closes its
                    // own pack, opens /g1.bin for those three images, and closes it again.
                    closePack();
                    openPack("/g1.bin");
                    playerImages[playerIndex % 3] = loadImage("/g1.bin", 3, 0, 0);
                    playerImages[(1 + playerIndex) % 3] = loadImage("/g1.bin", 4, 0, 0);
                    playerImages[(2 + playerIndex) % 3] = loadImage("/g1.bin", 5, 0, 0);
                    closePack();
                }
                if (gameType == 3) {
                    launcherBase = loadImage("/g4.bin", 4, 0, 0);
                    closePack();
                }
                if (gameType == 4) {
                    baitSprite = new Sprite(1, 1, loadImage("/g5.bin", 6, 0, 0));
                    hudFillImage = loadImage("/g5.bin", 4, 0, 0);
                    closePack();
                }
                break;
            case 10:
                if (resetState) {
                    if (gameType == 0) {
                        int offset = 0;
                        for (int i = 0; i < 3; i++) {
                            if (i > 0) {
                                // Each following racer sits further left by half of its own width
                                // plus half of the previous one, minus 16. It then gains 4 px for
                                // every full 256 of (screenWidth - 9). That bonus is 0 at width
                                // 240 and 4 at width 320.
                                offset += (racerSprites[i].width >> 1) + (racerSprites[i - 1].width >> 1) - 8 - 8 + (screenWidth - 9 >> 8 << 2);
                            }
                            // Positions are stored shifted left by 8, the same as the y values and
                            // markerX. The shift applies to the whole difference. With a width of
                            // 240, a racer 0 width of 32 and offset 0, this is (240 - 112 - 16) <<
                            // 8 = 28672.
                            racerX[i] = screenWidth - 112 - (racerSprites[0].width >> 1) - offset << 8;
                            racerY[i] = screenHeight - 128 - racerSprites[i].height + 32 << 8;
                            racerSpeeds[i] = 0;
                            racerTargets[i] = -100;
                        }
                        raceLane = 1;
                        raceOffset = 0;
                        markerSpeed = 0;
                        // Half the marker width plus halfWidth / 32, shifted by 8. At width 176
                        // with a 24 px marker this is (12 + 2) << 8 = 3584. At widths 120 and 240
                        // only the half width is kept.
                        markerX = (markerSprite.width >> 1) + (halfWidth >> 5) << 8;
                        if (screenWidth == 120 || screenWidth == 240) {
                            markerX = markerSprite.width << 7;
                        }
                        markerY = screenHeight - 128 - markerSprite.height + 32 << 8;
                        distance = 0;
                        markerFrame = 0;
                        raceSpeed = 1664;
                        speedBoost = 0;
                        raceRunning = true;
                        boostTimer = 0;
                        setupRace(0);
                    }
                    if (gameType == 2) {
                        if (paddleReach == 0) {
                            // Worked out once, with 0 meaning not yet set. The paddle reaches 7/8
                            // of its height and the target 3/4 of its height.
                            paddleReach = paddleSprite.height - (paddleSprite.height >> 3);
                            targetReach = targetSprite.height - (targetSprite.height >> 2);
                        }
                        for (int i = 0; i < 3; i++) {
                            ballCounts[i] = 1;
                        }
                        setupBallLevel(playerIndex);
                    }
                    if (gameType == 3) {
                        shotLevel = 1;
                        setupBoard();
                    }
                    if (gameType == 4) {
                        for (int i = 0; i < 3; i++) {
                            fishCounts[i] = 1;
                        }
                        setupFishing(playerIndex);
                    }
                }
                resetState = true;
                loading = false;
                break;
            default:
                break;
        }
        // Steps 1, 11 and 12 have no case and only advance the counter. The game is therefore
        // ready after the thirteenth call, once step 12 has gone by.
        loadStep++;
        // Stamped after every step, so it holds the time the latest step finished.
        loadStartTime = System.currentTimeMillis();
        if (loadStep > 12) {
            loadStep = 12;
            return true;
        }
        return false;
    }

    /**
     * Drops every game's images and sprites, so loading one game never keeps another's assets. The
     * playerImages, racerSprites and ballSprites arrays keep their length and only their slots are
     * cleared. Those arrays are created in loadStartup steps 5 and 9, so this must not run before
     * startup loading has passed step 9.
     */
    private static void releaseGameResources() {
        for (int i = 0; i < 3; i++) {
            playerImages[i] = null;
        }
        for (int i = 0; i < 3; i++) {
            racerSprites[i] = null;
        }
        doorSprite = null;
        markerSprite = null;
        headImage = null;
        finishImage = null;
        flagImage = null;
        cloudImage = null;
        exitSprite = null;
        rivalImage1 = null;
        rivalImage2 = null;
        trackImage = null;
        groundImage = null;
        lineImage = null;
        cardImage = null;
        cardBackImage = null;
        cardFrontImage = null;
        tableImage = null;
        handImage = null;
        themeImage = null;
        for (int i = 0; i < 3; i++) {
            ballSprites[i] = null;
        }
        headImage = null;
        ballGlow = null;
        ballShadow = null;
        paddleSprite = null;
        targetSprite = null;
        tileSprite = null;
        boardImage = null;
        ceilingImage = null;
        launcherBase = null;
        pointerImage = null;
        frameImage = null;
        launcherSprite = null;
        hookSprite = null;
        fishSprite = null;
        waterImage = null;
        boatImage = null;
        splashSprite = null;
        hudBarImage = null;
        baitSprite = null;
        rodImage = null;
        hudFillImage = null;
        // Asks for collection so the dropped images can be reclaimed before the next game's assets
        // load.
        System.gc();
        System.gc();
    }
}
