/*
 * Holds the state and images of five mini-games, chosen by gameType 0 to 4, in static fields, and
 * loads them in small steps driven by loadStep. loadSharedResources parses the bitmap font, reads
 * the texts, allocates per-game arrays, loads the /g.bin images, starts sound and restores
 * settings. loadGameResources then drops the previous game's images, loads the set for the current
 * gameType and playerIndex, and resets the round when freshStart is set. Each call runs one case
 * and returns true once loadStep passes 12. The game loader writes into arrays made in shared
 * steps 2, 5 and 9, so the shared sequence must finish first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
  
  private static long[] times;
  
  private static int[] levelValues;
  
  private static int[] stateValues;
  
  private static int[] frameValues;
  
  private static int[] posValues;
  
  private static int[] sizeValues;
  
  private static int counter = 0;
  
  private static int[] fontSpacing = null;
  
  /**
   * Length of every font table made in loadSharedResources step 0; only index 0 is filled from
   * /font.bin.
   */
  private static int fontCount = 1;
  
  private static boolean[] stateFlags;
  
  private static int frameCounter;
  
  private static int frameTimer;
  
  /**
   * Index of the next case to run in whichever loader is called; both loaders clamp it at 12 after
   * their last step and neither sets it back to 0, so it stays at 12 until changed outside them.
   */
  private static int loadStep;
  
  private static int selection;
  
  private static SpriteSheet cursorSprite;
  
  private static SpriteSheet[] buttonSprites;
  
  private static int[] markerX;
  
  private static int[] markerY;
  
  /**
   * Set once in shared step 0 from screenWidth shifted right by 1; groundY and the race hero's
   * start position derive from it.
   */
  private static int halfWidth;
  
  private static int halfHeight;
  
  private static int tickCount;
  
  private static boolean pauseFlag;
  
  /**
   * When true, loadGameResources resets scores, lives, names and the chosen game's round state in
   * steps 0, 2 and 10; both loaders set it back to true at their end.
   */
  private static boolean freshStart;
  
  private static boolean inGame;
  
  /**
   * Picks which branch of each loadGameResources step runs; a value outside 0 to 4 makes every
   * per-game step empty, so no pack is opened or closed.
   */
  private static int gameType;
  
  private static SpriteSheet digitSprite;
  
  private static int digitWidth;
  
  private static Image panelImage;
  
  private static SpriteSheet iconSprite;
  
  private static Image[] playerImages;
  
  private static Image stageBackground;
  
  private static SpriteSheet[] runnerSprites;
  
  private static SpriteSheet heroSprite;
  
  /**
   * Runner x positions in fixed point with 8 fractional bits: step 10 shifts a whole-pixel
   * expression left by 8, so 168 pixels is stored as 43008.
   */
  private static int[] runnerX;
  
  private static int[] runnerY;
  
  private static int raceProgress;
  
  private static int[] runnerProgress;
  
  private static int[] runnerTimer;
  
  private static int raceStage;
  
  private static int raceSubStage;
  
  private static int[] runnerFrame;
  
  private static int[] runnerDelay;
  
  private static int elapsed;
  
  private static int distance;
  
  /**
   * Fixed point with 8 fractional bits, like runnerX; step 10 of loadGameResources sets both hero
   * coordinates.
   */
  private static int heroX;
  
  private static int heroY;
  
  private static int heroFrame;
  
  private static int heroJump;
  
  private static int winner;
  
  private static int finishCount;
  
  private static Image trackImage;
  
  private static Image finishImage;
  
  private static Image obstacleImage;
  
  private static SpriteSheet flagSprite;
  
  private static SpriteSheet dustSprite;
  
  private static Image groundImage;
  
  private static Image leftRivalImage;
  
  private static Image rightRivalImage;
  
  private static int rivalOffset;
  
  private static Image laneImage;
  
  /**
   * Summed and scaled by 8 into trackLength in loadSharedResources step 9.
   */
  private static int[] segmentLengths = {26, 21, 22, 21, 28, 19, 27, 21, 16, 24, 30, 23, 27, 22, 17, 16};
  
  private static int scrollOffset;
  
  /**
   * Set in shared step 9: the 16 segment lengths sum to 360, so this becomes 2880.
   */
  private static int trackLength;
  
  /**
   * Measured from the finish image only while not yet positive, so the first width stays even
   * after releaseGameResources drops the image.
   */
  private static int finishWidth;
  
  private static int heroVelocity;
  
  private static int heroAccel;
  
  /**
   * Cached from the lane image the first time it is loaded and kept across later loads while
   * non-zero.
   */
  private static int laneWidth;
  
  private static boolean heroOnGround;
  
  private static int heroBoost;
  
  private static Image hudImage;
  
  private static int powerLevel;
  
  /**
   * Computed in shared step 2 from screen size; groundOffsets are measured against the gap between
   * it and the bottom of the screen.
   */
  private static int groundY;
  
  private static int[] groundOffsets;
  
  private static int powerDelta;
  
  private static int targetPos;
  
  private static int currentPos;
  
  private static boolean powerRising;
  
  private static boolean roundOver = false;
  
  private static int moveSteps;
  
  private static int columnCount;
  
  private static boolean[] columnActive;
  
  private static int[] columnOrder;
  
  private static int[] columnIndex;
  
  private static int[] columnTimer;
  
  private static int halfColumnWidth;
  
  private static int columnWidth;
  
  private static boolean columnHit;
  
  private static int[] cupState;
  
  private static int[] cupTimer;
  
  private static int targetColumn;
  
  private static Image cupImage;
  
  private static Image tableImage;
  
  private static Image ballImage;
  
  /**
   * Taken from the cup image only while still 0, so it keeps its first value across later game
   * loads.
   */
  private static int cupHeight;
  
  /**
   * Turned into groundOffsets in loadSharedResources step 2, with each result floored at 1.
   */
  private static int[] groundHeights = {54, 64, 25};
  
  private static Image handImage;
  
  private static Image shadowImage;
  
  private static Image characterImage;
  
  private static Image effectImage;
  
  private static int shuffleCount;
  
  private static boolean shuffling;
  
  private static int matchCount;
  
  private static int catchCount;
  
  private static SpriteSheet[] throwerSprites;
  
  private static Image fieldImage;
  
  private static SpriteSheet targetSprite;
  
  private static SpriteSheet ballSprite;
  
  private static SpriteSheet arrowSprite;
  
  private static SpriteSheet markSprite;
  
  private static int[] throwPower;
  
  private static int[] throwAngle;
  
  private static int[] particleX;
  
  private static int[] particleY;
  
  private static int[] particleLife;
  
  /**
   * Both hit heights are computed only while this is 0, so they are measured from the first
   * sprites loaded and then reused.
   */
  private static int targetHitHeight;
  
  private static int ballHitHeight;
  
  private static int[] throwsLeft;
  
  private static int stackHeight;
  
  private static int baseY;
  
  /**
   * 0 means not yet measured; step 3 of the tower game sets it and topMargin once from the tower
   * image height.
   */
  private static int floorY;
  
  private static int rightEdge;
  
  private static int blockCount;
  
  private static int[] trailPoints;
  
  private static int[] itemX;
  
  private static int[] itemY;
  
  private static int[] itemType;
  
  private static int[] blockX;
  
  private static int topMargin;
  
  private static int[] blockY;
  
  private static int[] blockType;
  
  private static int stackLevel;
  
  private static int[] stackCounts;
  
  private static SpriteSheet blockSprite;
  
  private static Image towerImage;
  
  private static Image craneImage;
  
  private static SpriteSheet hookSprite;
  
  private static Image ropeImage;
  
  private static Image skyImage;
  
  private static int jumpCount;
  
  private static int bottomY;
  
  private static int rightLimit;
  
  private static int[] balloonX;
  
  private static int[] balloonY;
  
  private static int[] balloonSpeed;
  
  private static int[] balloonState;
  
  private static int[] livesLeft;
  
  private static SpriteSheet playerSprite;
  
  private static SpriteSheet rivalSprite;
  
  private static SpriteSheet splashSprite;
  
  private static SpriteSheet pointerSprite;
  
  private static Image poolImage;
  
  private static Image boardImage;
  
  private static Image waveImage;
  
  private static Image cloudImage;
  
  private static Image ladderImage;
  
  private static int[][] resultTable;
  
  private static char[][][] resultTexts;
  
  /**
   * Rotates which pack image each runner, thrower or portrait slot gets; the slot at playerIndex
   * always takes the first image of a group.
   */
  private static int playerIndex;
  
  private static int[] playerScores;
  
  private static int[] playerLives;
  
  private static char[][] playerNames;
  
  private static int[][] nameLetters;
  
  private static int rankColumnWidth;
  
  private static int nameColumnWidth;
  
  private static int letterWidth;
  
  private static int scoreColumnWidth;
  
  private static int timeColumnWidth;
  
  private static int totalColumnWidth;
  
  private static Image titleImage;
  
  private static Image[] fontImages;
  
  private static String[] fontChars;
  
  private static int[][] fontGlyphPos;
  
  private static int[][] fontGlyphSize;
  
  private static short[] fontBaselines;
  
  private static short[] fontHeights;
  
  private static boolean[] fontSingleChar;
  
  private static boolean[] fontHasKerning;
  
  private static int[][][] fontKerning;
  
  private static int[] fontColor;
  
  private static int[] fontStyle;
  
  private static AppContext app;
  
  /**
   * Stamped with System.currentTimeMillis() after every game-load step, including steps with no
   * work.
   */
  private static long loadTime;
  
  public static int screenWidth;
  
  public static int screenHeight;
  
  /**
   * True from the first step of either loader until shared step 12 or game step 10 clears it.
   */
  private static boolean loading;
  
  // Loads the shared resources one step per call; returns true once every step is done.
  private static boolean loadSharedResources() {
    switch (loadStep) {
      case 0:
        {
          // Raised before any work; step 12 lowers it again.
          loading = true;
          stateFlags = new boolean[5];
          halfWidth = screenWidth >> 1;
          halfHeight = screenHeight >> 1;
          int count;
          fontImages = new Image[count = fontCount];
          fontChars = new String[count];
          fontGlyphPos = new int[count][];
          fontHeights = new short[count];
          fontSingleChar = new boolean[count];
          fontGlyphSize = new int[count][];
          fontBaselines = new short[count];
          fontHasKerning = new boolean[count];
          fontKerning = new int[count][][];
          fontColor = new int[count];
          fontStyle = new int[count];
          fontSpacing = new int[fontCount];
          // The pack is opened before both reads from it: entry 0 is taken as the glyph image and
          // entry 1 as the byte data parsed below.
          openPack("/font.bin");
          Image image = loadPackImage("/font.bin", 0, 0, 0);
          byte[] data = loadPackData("/font.bin", 1);
          fontImages[0] = image;
          DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
          // The data is read as a short glyph count, a flag byte (bit 0 one char per glyph, bit 1
          // kerning lists present), a short height and a short baseline, then per glyph its one or
          // two chars, an optional count byte with that many kerning ints, an int position and an
          // int size.
          try {
            short glyphCount = stream.readShort();
            byte fontFlags = stream.readByte();
            fontSingleChar[0] = (fontFlags & 1) == 1;
            fontHasKerning[0] = (fontFlags & 2) == 2;
            fontHeights[0] = stream.readShort();
            fontBaselines[0] = stream.readShort();
            int[] sizes = fontGlyphSize[0] = new int[glyphCount];
            // each glyph maps one char, or two when the single-char flag is not set
            int charShift = fontSingleChar[0] ? 0 : 1;
            // With 3 glyphs and the single-char flag clear, charShift is 1, chars gets 6 entries
            // and glyph 1 fills indexes 2 and 3.
            char[] chars = new char[glyphCount << charShift];
            int[] positions = fontGlyphPos[0] = new int[glyphCount];
            int[][] kerning = fontKerning[0] = new int[glyphCount][];
            for (int i = 0; i < glyphCount; i++) {
              chars[i << charShift] = stream.readChar();
              if (charShift > 0) {
                chars[(i << charShift) + 1] = stream.readChar();
              }
              if (fontHasKerning[0]) {
                byte kerningCount = stream.readByte();
                kerning[i] = new int[kerningCount];
                for (int kn = 0; kn < kerningCount; kn++) {
                  kerning[i][kn] = stream.readInt();
                }
              }
              positions[i] = stream.readInt();
              sizes[i] = stream.readInt();
            }
            fontChars[0] = String.valueOf(chars);
            stream.close();
          } catch (Exception e) {}
          fontColor[0] = -1;
          fontStyle[0] = 0;
          // Run after the glyph tables, color and style of font 0 have been set.
          fontSpacing[0] = computeFontSpacing(0);
          fontColor[0] = -1;
          break;
        }
      case 1:
        {
          String textPath = "/t.t";
          setBuffer(0);
          setBuffer(-1);
          // Texts must be loaded before step 3 measures strings through getString; the stream is
          // opened as a class-path resource relative to app's class.
          readTexts(new DataInputStream(app.getClass().getResourceAsStream(textPath)));
          break;
        }
      case 2:
        // For a 240x320 screen, halfWidth is 120, so groundY is 320 - 86 + 30 + 15 = 279.
        groundY = screenHeight - 86 + (halfWidth >> 2) + (halfWidth >> 3);
        columnOrder = new int[5];
        columnActive = new boolean[5];
        columnIndex = new int[5];
        columnTimer = new int[5];
        cupState = new int[3];
        cupTimer = new int[3];
        groundOffsets = new int[3];
        for (int i = 0; i < 3; i++) {
          // On that 240x320 screen the gap is 41 and halfHeight >> 5 is 5, so the heights 54, 64
          // and 25 become 18, 28 and -11, and the last is raised to 1.
          groundOffsets[i] = groundHeights[i] - (screenHeight - groundY) + (halfHeight >> 5);
          if (groundOffsets[i] < 1) {
            groundOffsets[i] = 1;
          }
        }
        throwsLeft = new int[3];
        trailPoints = new int[60];
        rightEdge = screenWidth - 108;
        itemX = new int[8];
        itemY = new int[8];
        itemType = new int[8];
        for (int i = 0; i < 8; i++) {
          itemX[i] = 0;
        }
        // Sized from whatever blockCount holds when this step runs; with 0 the three arrays are
        // empty.
        blockX = new int[blockCount];
        blockY = new int[blockCount];
        blockType = new int[blockCount];
        stackCounts = new int[3];
        baseY = screenHeight - baseY;
        livesLeft = new int[3];
        bottomY = screenHeight - 16;
        rightLimit = screenWidth - 36;
        balloonX = new int[8];
        balloonY = new int[8];
        balloonSpeed = new int[8];
        balloonState = new int[8];
        markerX = new int[3];
        markerY = new int[3];
        // /g.bin stays open through steps 4 to 8, which all load from it, and step 8 closes it.
        openPack("/g.bin");
        break;
      case 3:
        resultTable = new int[5][5];
        resultTexts = new char[5][5][5];
        // Header widths are measured in font 0 from text strings, so this step needs the font from
        // step 0 and the texts from step 1.
        rankColumnWidth = textWidth(0, getString(46), 0, getString(46).length);
        nameColumnWidth = textWidth(0, getString(4), 0, getString(4).length);
        // Measured as the width of 'W' in font 0 plus 2 pixels.
        letterWidth = charWidth(0, 'W', false) + 2;
        scoreColumnWidth = textWidth(0, getString(45), 0, getString(45).length);
        timeColumnWidth = textWidth(0, getString(47), 0, getString(47).length);
        totalColumnWidth = textWidth(0, getString(16), 0, getString(16).length);
        break;
      case 4:
        // digitWidth caches the frame width of the digit sheet built from /g.bin entry 0.
        digitWidth = (digitSprite = new SpriteSheet(10, 1, loadPackImage("/g.bin", 0, 0, 0))).frameWidth;
        panelImage = loadPackImage("/g.bin", 7, 0, 0);
        break;
      case 5:
        throwerSprites = new SpriteSheet[3];
        particleX = new int[60];
        particleY = new int[60];
        particleLife = new int[60];
        throwPower = new int[3];
        throwAngle = new int[3];
        playerScores = new int[3];
        playerNames = new char[3][];
        playerLives = new int[3];
        nameLetters = new int[3][5];
        break;
      case 6:
        (buttonSprites = new SpriteSheet[3])[0] = new SpriteSheet(1, 3, loadPackImage("/g.bin", 3, 0, 0));
        break;
      case 7:
        buttonSprites[1] = new SpriteSheet(1, 3, loadPackImage("/g.bin", 4, 0, 0));
        buttonSprites[2] = new SpriteSheet(1, 3, loadPackImage("/g.bin", 5, 0, 0));
        break;
      case 8:
        titleImage = loadPackImage("/g.bin", 6, 0, 0);
        iconSprite = new SpriteSheet(3, 1, loadPackImage("/g.bin", 1, 0, 0));
        // Closed right after the last /g.bin image is read, before loadScores runs.
        closePack();
        loadScores();
        break;
      case 9:
        playerImages = new Image[3];
        trackLength = 0;
        for (int i = 0; i < 16; i++) {
          trackLength += segmentLengths[i] << 3;
        }
        runnerSprites = new SpriteSheet[3];
        runnerFrame = new int[3];
        runnerDelay = new int[3];
        runnerProgress = new int[3];
        runnerX = new int[3];
        runnerY = new int[3];
        runnerTimer = new int[3];
        break;
      case 10:
        initSound(true);
        break;
      case 11:
        // When loadSettings returns false, both volumes default to 80 and are saved at once, so a
        // later start finds stored settings.
        if (!loadSettings()) {
          setVolume(true, 80);
          setVolume(false, 80);
          saveSettings();
        }
        break;
      case 12:
        inGame = false;
        freshStart = true;
        loading = false;
        break;
      default:
        break;
    }
    // Pre-increment means the call that runs case 12 sees 13 and returns true: from 0 that is the
    // 13th call, and each call after it reruns case 12 and returns true at once.
    if (++loadStep > 12) {
      loadStep = 12;
      return true;
    }
    return false;
  }
  
  // Loads the resources of the selected game one step per call; returns true once every step is done.
  private static boolean loadGameResources() {
    // No cases exist for steps 1, 11 and 12, so those calls only advance loadStep, and the call
    // made at step 12 is the one that returns true.
    switch (loadStep) {
      case 0:
        loading = true;
        // Drops the previous game's images before any new ones load; the arrays it clears come
        // from shared steps 5 and 9.
        releaseGameResources();
        // A fresh start puts playerIndex at 0, every score at 0, every life count at 3 and takes
        // the three names from strings 15, 58 and 44.
        if (freshStart) {
          playerIndex = 0;
          for (int i = 0; i < 3; i++) {
            playerScores[i] = 0;
            setPageScore(0);
            playerLives[i] = 3;
          }
          playerNames[0] = getString(15);
          playerNames[1] = getString(58);
          playerNames[2] = getString(44);
          matchCount = 0;
        }
        break;
      case 2:
        if (freshStart) {
          if (gameType == 0) {
            raceProgress = 0;
            for (int i = 0; i < 3; i++) {
              runnerProgress[i] = 0;
            }
            distance = 0;
            elapsed = 0;
            scrollOffset = 0;
            // -1 is used here, outside the runner indexes 0 to 2.
            winner = -1;
            finishCount = 0;
          }
          if (gameType == 1) {
            columnCount = 2;
            // With two columns on a 240-wide screen, columnWidth is 120 and halfColumnWidth 60.
            halfColumnWidth = (columnWidth = screenWidth / columnCount) >> 1;
            for (int i = 0; i < columnCount; i++) {
              columnOrder[i] = i;
              columnIndex[i] = i;
              columnActive[i] = false;
            }
            // One column chosen by randomScaled starts active and is also stored as targetColumn
            // below.
            int slot = randomScaled(columnCount);
            columnActive[slot] = true;
            powerLevel = 100;
            powerDelta = 0;
            powerRising = true;
            targetPos = 2304;
            currentPos = 2304;
            initSecondGame();
            columnHit = false;
            shuffleCount = 0;
            shuffling = false;
            roundOver = false;
            cupState[0] = 2;
            targetColumn = slot;
            moveSteps = 4;
          }
          if (gameType == 2) {
            catchCount = 0;
          }
          if (gameType == 3) {
            stackHeight = 0;
          }
          if (gameType == 4) {
            jumpCount = 0;
          }
        }
        break;
      case 3:
        // Each game opens its own pack in this step and closes it in step 9, so steps 3 to 9 read
        // from one open pack.
        if (gameType == 0) {
          openPack("/g1.bin");
          // Runner slot k takes entry (k + playerIndex) % 3; with playerIndex 1 the slots get
          // entries 1, 2 and 0.
          runnerSprites[0] = new SpriteSheet(8, 1, loadPackImage("/g1.bin", 0 + playerIndex % 3, 0, 0));
          runnerSprites[1] = new SpriteSheet(8, 1, loadPackImage("/g1.bin", 0 + (1 + playerIndex) % 3, 0, 0));
          runnerSprites[2] = new SpriteSheet(8, 1, loadPackImage("/g1.bin", 0 + (2 + playerIndex) % 3, 0, 0));
          hudImage = loadPackImage("/g1.bin", 14, 0, 0);
        }
        if (gameType == 1) {
          openPack("/g2.bin");
          cupImage = loadPackImage("/g2.bin", 7, 0, 0);
          if (cupHeight == 0) {
            cupHeight = cupImage.getHeight();
          }
        }
        if (gameType == 2) {
          openPack("/g3.bin");
          targetSprite = new SpriteSheet(3, 1, loadPackImage("/g3.bin", 6, 0, 0));
        }
        if (gameType == 3) {
          openPack("/g4.bin");
          towerImage = loadPackImage("/g4.bin", 0, 0, 0);
          if (floorY == 0) {
            floorY = screenHeight - towerImage.getHeight();
            // The shift binds after both subtractions, so a 100-pixel tower on a 320 screen gives
            // floorY 220 and topMargin (100 - 76) >> 1 = 12; a tower shorter than 76 would go
            // negative and is raised to 0.
            if ((topMargin = screenHeight - floorY - 76 >> 1) < 0) {
              topMargin = 0;
            }
          }
        }
        if (gameType == 4) {
          openPack("/g5.bin");
          poolImage = loadPackImage("/g5.bin", 3, 0, 0);
        }
        break;
      case 4:
        if (gameType == 0) {
          dustSprite = new SpriteSheet(2, 1, loadPackImage("/g1.bin", 8, 0, 0));
        }
        if (gameType == 1) {
          tableImage = loadPackImage("/g2.bin", 4, 0, 0);
        }
        if (gameType == 2) {
          ballSprite = new SpriteSheet(3, 1, loadPackImage("/g3.bin", 7, 0, 0));
        }
        if (gameType == 3) {
          craneImage = loadPackImage("/g4.bin", 6, 0, 0);
        }
        if (gameType == 4) {
          // playerIndex 0 takes entry 1 and indexes 1 and 2 take entry 0, while step 5 gives the
          // rival the entry equal to playerIndex.
          switch (playerIndex) {
            case 0:
              playerSprite = new SpriteSheet(3, 1, loadPackImage("/g5.bin", 1, 0, 0));
              break;
            case 1:
              playerSprite = new SpriteSheet(3, 1, loadPackImage("/g5.bin", 0, 0, 0));
              break;
            case 2:
              playerSprite = new SpriteSheet(3, 1, loadPackImage("/g5.bin", 0, 0, 0));
              break;
            default:
              break;
          }
        }
        break;
      case 5:
        if (gameType == 0) {
          heroSprite = new SpriteSheet(3, 1, loadPackImage("/g1.bin", 10, 0, 0));
          laneImage = loadPackImage("/g1.bin", 15, 0, 0);
          if (laneWidth == 0) {
            laneWidth = laneImage.getWidth();
          }
        }
        if (gameType == 1) {
          ballImage = loadPackImage("/g2.bin", 8, 0, 0);
        }
        if (gameType == 2) {
          throwerSprites[0] = new SpriteSheet(4, 1, loadPackImage("/g3.bin", 0 + playerIndex % 3, 0, 0));
          throwerSprites[1] = new SpriteSheet(4, 1, loadPackImage("/g3.bin", 0 + (1 + playerIndex) % 3, 0, 0));
          throwerSprites[2] = new SpriteSheet(4, 1, loadPackImage("/g3.bin", 0 + (2 + playerIndex) % 3, 0, 0));
        }
        if (gameType == 3) {
          blockSprite = new SpriteSheet(loadPackImage("/g4.bin", 3, 0, 0), 18, 18);
        }
        if (gameType == 4) {
          switch (playerIndex) {
            case 0:
              rivalSprite = new SpriteSheet(3, 1, loadPackImage("/g5.bin", 0, 0, 0));
              break;
            case 1:
              rivalSprite = new SpriteSheet(3, 1, loadPackImage("/g5.bin", 1, 0, 0));
              break;
            case 2:
              rivalSprite = new SpriteSheet(3, 1, loadPackImage("/g5.bin", 2, 0, 0));
              break;
            default:
              break;
          }
        }
        break;
      case 6:
        if (gameType == 0) {
          groundImage = loadPackImage("/g1.bin", 7, 0, 0);
          obstacleImage = loadPackImage("/g1.bin", 9, 0, 0);
        }
        if (gameType == 1) {
          handImage = loadPackImage("/g2.bin", 3, 0, 0);
        }
        if (gameType == 2) {
          fieldImage = loadPackImage("/g3.bin", 3, 0, 0);
        }
        if (gameType == 3) {
          hookSprite = new SpriteSheet(2, 1, loadPackImage("/g4.bin", 1, 0, 0));
        }
        if (gameType == 4) {
          boardImage = loadPackImage("/g5.bin", 7, 0, 0);
        }
        break;
      case 7:
        if (gameType == 0) {
          // Entry 3 + k goes to slot (k + playerIndex) % 3; with playerIndex 2, slots 2, 0 and 1
          // get entries 3, 4 and 5.
          playerImages[playerIndex % 3] = loadPackImage("/g1.bin", 3, 0, 0);
          playerImages[(1 + playerIndex) % 3] = loadPackImage("/g1.bin", 4, 0, 0);
          playerImages[(2 + playerIndex) % 3] = loadPackImage("/g1.bin", 5, 0, 0);
          flagSprite = new SpriteSheet(2, 1, loadPackImage("/g1.bin", 18, 0, 0));
        }
        if (gameType == 1) {
          characterImage = loadPackImage("/g2.bin", 0 + playerIndex, 0, 0);
        }
        if (gameType == 2) {
          arrowSprite = new SpriteSheet(1, 1, loadPackImage("/g3.bin", 5, 0, 0));
        }
        if (gameType == 3) {
          ropeImage = loadPackImage("/g4.bin", 5, 0, 0);
        }
        if (gameType == 4) {
          splashSprite = new SpriteSheet(3, 2, loadPackImage("/g5.bin", 5, 0, 0));
        }
        break;
      case 8:
        if (gameType == 0) {
          trackImage = loadPackImage("/g1.bin", 17, 0, 0);
          finishImage = loadPackImage("/g1.bin", 16, 0, 0);
          if (finishWidth <= 0) {
            finishWidth = finishImage.getWidth();
          }
        }
        if (gameType == 1) {
          effectImage = loadPackImage("/g2.bin", 6, 0, 0);
        }
        if (gameType == 2) {
          markSprite = new SpriteSheet(1, 1, loadPackImage("/g3.bin", 4, 0, 0));
        }
        if (gameType == 3) {
          skyImage = loadPackImage("/g4.bin", 2, 0, 0);
        }
        if (gameType == 4) {
          waveImage = loadPackImage("/g5.bin", 9, 0, 0);
          cloudImage = loadPackImage("/g5.bin", 8, 0, 0);
        }
        break;
      case 9:
        if (gameType == 0) {
          stageBackground = loadPackImage("/g1.bin", 6, 0, 0);
          // The two rival images are the two of entries 11, 12 and 13 other than 11 + playerIndex;
          // any playerIndex above 1 takes 11 and 12.
          if (playerIndex == 0) {
            leftRivalImage = loadPackImage("/g1.bin", 12, 0, 0);
            rightRivalImage = loadPackImage("/g1.bin", 13, 0, 0);
          } else if (playerIndex == 1) {
            leftRivalImage = loadPackImage("/g1.bin", 11, 0, 0);
            rightRivalImage = loadPackImage("/g1.bin", 13, 0, 0);
          } else {
            leftRivalImage = loadPackImage("/g1.bin", 11, 0, 0);
            rightRivalImage = loadPackImage("/g1.bin", 12, 0, 0);
          }
          // Width less an eighth: a 40-pixel image gives 40 - 5 = 35.
          rivalOffset = leftRivalImage.getWidth() - (leftRivalImage.getWidth() >> 3);
          closePack();
        }
        if (gameType == 1) {
          shadowImage = loadPackImage("/g2.bin", 5, 0, 0);
          closePack();
        }
        // The thrower game also needs entries 3, 4 and 5 of /g1.bin, so it closes /g3.bin first
        // and opens /g1.bin just for those three loads.
        if (gameType == 2) {
          closePack();
          openPack("/g1.bin");
          playerImages[playerIndex % 3] = loadPackImage("/g1.bin", 3, 0, 0);
          playerImages[(1 + playerIndex) % 3] = loadPackImage("/g1.bin", 4, 0, 0);
          playerImages[(2 + playerIndex) % 3] = loadPackImage("/g1.bin", 5, 0, 0);
          closePack();
        }
        if (gameType == 3) {
          closePack();
        }
        if (gameType == 4) {
          pointerSprite = new SpriteSheet(1, 1, loadPackImage("/g5.bin", 6, 0, 0));
          ladderImage = loadPackImage("/g5.bin", 4, 0, 0);
          closePack();
        }
        break;
      case 10:
        if (freshStart) {
          if (gameType == 0) {
            int offset = 0;
            for (int i = 0; i < 3; i++) {
              if (i > 0) {
                // Each runner after the first is moved left by half of its own and the previous
                // frame width, less 8, plus 4 for every 128 pixels of screenWidth - 9; at width
                // 240 with 32-pixel frames each step is 28 pixels.
                offset += (runnerSprites[i].frameWidth >> 1) + (runnerSprites[i - 1].frameWidth >> 1) - 4 - 4 + (screenWidth - 9 >> 7 << 2);
              }
              // The shift applies to the whole difference, so at width 240 with 32-pixel frames
              // the runners start at 168, 140 and 112 pixels, stored times 256.
              runnerX[i] = screenWidth - 56 - (runnerSprites[0].frameWidth >> 1) - offset << 8;
              runnerY[i] = screenHeight - 64 - runnerSprites[i].frameHeight + 16 << 8;
              runnerProgress[i] = 0;
              runnerTimer[i] = -100;
            }
            raceStage = 1;
            raceSubStage = 0;
            heroFrame = 0;
            heroX = (heroSprite.frameWidth >> 1) + (halfWidth >> 5) << 8;
            // On 120- and 240-wide screens the halfWidth >> 5 margin (3 pixels at 240) is dropped
            // and the hero starts at half a frame width, since frameWidth << 7 is that half in
            // 8-bit fixed point.
            if (screenWidth == 120 || screenWidth == 240) {
              heroX = heroSprite.frameWidth << 7;
            }
            heroY = screenHeight - 64 - heroSprite.frameHeight + 16 << 8;
            elapsed = 0;
            heroJump = 0;
            heroVelocity = 832;
            heroAccel = 0;
            heroOnGround = true;
            heroBoost = 0;
            initFirstGame(0);
          }
          if (gameType == 2) {
            if (targetHitHeight == 0) {
              // Each hit height trims the frame height: a 32-pixel target frame gives 28 and a
              // 32-pixel ball frame gives 24.
              targetHitHeight = targetSprite.frameHeight - (targetSprite.frameHeight >> 3);
              ballHitHeight = ballSprite.frameHeight - (ballSprite.frameHeight >> 2);
            }
            for (int i = 0; i < 3; i++) {
              throwsLeft[i] = 1;
            }
            initThirdGame(playerIndex);
          }
          if (gameType == 3) {
            stackLevel = 1;
            initFourthGame();
          }
          if (gameType == 4) {
            for (int i = 0; i < 3; i++) {
              livesLeft[i] = 1;
            }
            initFifthGame(playerIndex);
          }
        }
        // Left true after every load, so the next load sequence resets again unless freshStart is
        // cleared before it.
        freshStart = true;
        loading = false;
        break;
      default:
        break;
    }
    loadStep++;
    loadTime = System.currentTimeMillis();
    if (loadStep > 12) {
      loadStep = 12;
      return true;
    }
    return false;
  }
  
  /**
   * Releases every per-game image and sprite so the heap can take the next game's set. The arrays
   * it clears are allocated in loadSharedResources steps 5 and 9, which must run first. The two gc calls ask
   * the VM to reclaim memory before loading goes on.
   */
  private static void releaseGameResources() {
    for (int i = 0; i < 3; i++) {
      playerImages[i] = null;
    }
    for (int i = 0; i < 3; i++) {
      runnerSprites[i] = null;
    }
    dustSprite = null;
    heroSprite = null;
    groundImage = null;
    trackImage = null;
    finishImage = null;
    obstacleImage = null;
    flagSprite = null;
    leftRivalImage = null;
    rightRivalImage = null;
    laneImage = null;
    stageBackground = null;
    hudImage = null;
    cupImage = null;
    tableImage = null;
    ballImage = null;
    handImage = null;
    shadowImage = null;
    characterImage = null;
    effectImage = null;
    // Only the slots are cleared; the arrays stay allocated so later load steps can fill them
    // again without reallocating.
    for (int i = 0; i < 3; i++) {
      throwerSprites[i] = null;
    }
    fieldImage = null;
    markSprite = null;
    arrowSprite = null;
    targetSprite = null;
    ballSprite = null;
    blockSprite = null;
    towerImage = null;
    craneImage = null;
    ropeImage = null;
    skyImage = null;
    hookSprite = null;
    playerSprite = null;
    rivalSprite = null;
    poolImage = null;
    boardImage = null;
    splashSprite = null;
    waveImage = null;
    pointerSprite = null;
    cloudImage = null;
    ladderImage = null;
    System.gc();
    System.gc();
  }
}
