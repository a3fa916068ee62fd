import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static long[] frameTimes;
    private static int[] periods;
    private static int[] charIndices;
    private static boolean[] cellDone;
    private static int[] gridY;
    private static int[] colOffsets;
    private static int seed = 0;
    private static int[] cache = null;
    private static int resourceCount = 1;
    private static boolean[] visited;
    private static Image background;
    private static int cellX;
    private static int cellSize;
    private static int originX;
    private static int camY2;
    private static int cursorX;
    private static int lives = 3;
    private static int firstItem = 0;
    private static boolean paused2;
    private static boolean gameOver;
    private static int ballX;
    private static int frameHeight;
    private static int currentPanel;
    private static int charge;
    private static int alertLevel;
    private static int gameState;
    private static int actionCount;
    private static int[][] levelTable;
    private static int minX;
    private static int columnCount;
    private static int playerState;
    private static int cellCount;
    private static int[] cells;
    private static int playerScore;
    private static int playerCombo;
    private static int cooldown;
    private static int[] activeSlots;
    private static int[] mapY;
    private static int[] mapW;
    private static int cameraX;
    private static int[] mapTiles;
    private static int blinkTimer;
    private static int cursorMode;
    private static int[] gapXs;
    private static int cameraX2;
    private static int cameraY;
    private static int cameraZoom;
    private static boolean cameraLocked;
    private static int cameraTarget;
    private static int[] cameraPath;
    private static int bulletCount;
    private static int[] bulletXs;
    private static Sprite cameraSprite;
    private static Sprite dialogSprite;
    private static int barTop;
    private static int[] bubbleSizes;
    private static int[] bubbleX;
    private static int[] bubbleY;
    private static int[] bubbleKinds;
    private static Sprite quitSprite;

    private static int[][] bestScores;

    private static int lineCount;
    private static int currentIndex;
    private static int[] levelLimits;
    private static int[] levelWaits;
    private static int endCode;

    private static volatile int gameState2;
    private static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    private static volatile int direction;
    private static volatile int fireKey;
    private static volatile int actionCode;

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
        // Each cell is 32 px wide, so playerState is the ring length in pixels. It is recomputed
        // wherever cellCount changes.
        playerState = cellCount << 5;
        playerScore = 0;
        playerCombo = 0;
        cooldown = 0;
        cameraZoom = 0;
        // Positions are 8.8 fixed point. 352- and 208-wide screens start at three quarters of the
        // width (208 gives 156 px), others at the centre (screenWidth << 7).
        if (screenWidth == 352 || screenWidth == 208) {
            cameraX = (screenWidth - (screenWidth >> 2)) << 8;
        } else {
            cameraX = screenWidth << 7;
        }
        for (int i8 = 0; i8 < columnCount; i8++) {
            mapTiles[i8] = 9;
        }
        cursorMode = 0;
        blinkTimer = 0;
        for (int i9 = 0; i9 < 8; i9++) {
            activeSlots[i9] = 0;
        }
    }

    /**
     * gameState2 is held at 99 while the round is rebuilt and restored afterwards. The overlay
     * frame is 0 before and -1 after.
     */
    private static void loadLevel2(int levelIndex) {
        setOverlayFrame(0);
        int i = gameState2;
        gameState2 = 99;
        resetRound();
        currentIndex = levelIndex;
        setScore(levelLimits[currentIndex]);
        gameState2 = i;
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
     * Bits 4–7 go to drawFrame as its last int argument.
     */
    private static void drawCell(int x, int y, int cell) {
        Graphics graphics = screenGraphics;
        int type = (cell >> 0) & 15;
        if (type <= 2) {
            cameraSprite.drawFrame(graphics, x, y, (type * columnCount) + ((cell >> 8) & 15), (cell >> 4) & 15, false);
        } else {
            cameraSprite.drawFrame(graphics, x, y, (type + 8) - 3, (cell >> 4) & 15, false);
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
     * Takes the first free of the 8 slots; when all are busy the shot is dropped. y starts yOffset
     * below the screen in 8.8 fixed point and rises by elapsed * 32 each tick.
     */
    private static void addActiveSlot(int x, int kind) {
        int i = 0;
        while (i < 7 && activeSlots[i] != 0) {
            i++;
        }
        if (activeSlots[i] == 0) {
            activeSlots[i] = kind;
            mapY[i] = x;
            mapW[i] = (screenHeight + dialogSprite.yOffset) << 8;
        }
    }

    /**
     * Adds a group of 3 pieces (types 0 and 1), 2 (type 2) or 1 (type 3 and up), each inserted at
     * a random ring position. Bits 8–11 hold the index within the group and bits 4–7 a random turn
     * 0–3. cells must have room for the grown cellCount.
     */
    private static void addCells(int type) {
        int i = 3;
        if (type == 2) {
            i = 2;
        } else if (type >= 3) {
            i = 1;
        }
        for (int i2 = 0; i2 < i; i2++) {
            cellCount++;
            int nextRandomBelow2 = nextRandomBelow(cellCount);
            for (int i3 = cellCount - 1; i3 > nextRandomBelow2; i3--) {
                cells[i3] = cells[i3 - 1];
            }
            // Writing 9 first leaves every field above the low nibble at zero before the three
            // nibbles are set.
            cells[nextRandomBelow2] = 9;
            setCellField(0, nextRandomBelow2, type);
            setCellField(8, nextRandomBelow2, i2);
            setCellField(4, nextRandomBelow2, nextRandomBelow(4));
        }
    }

    /**
     * A running phase is finished first, so its tray is settled before the new tray moves into
     * gapXs. The live tray is cleared so pieces can land during the animation. cameraX2 keeps the
     * last placed turn, which picks the animation branch.
     */
    private static void setPhase(int phase) {
        if (cameraZoom != 0) {
            finishPhase();
        }
        cameraZoom = phase;
        cameraY = 0;
        cameraX2 = cursorMode;
        cameraLocked = false;
        cameraTarget = 0;
        for (int i = 0; i < columnCount; i++) {
            cameraPath[i] = 0;
            gapXs[i] = mapTiles[i];
            mapTiles[i] = 9;
        }
    }

    private static void updateGame(int elapsed) {
        // playerCombo climbs by elapsed / 2 to 240 while blinkTimer is idle and falls back to 0
        // while it runs, so a misplaced piece slows the scroll.
        if (blinkTimer == 0) {
            if (playerCombo < 240) {
                playerCombo += elapsed >> 1;
                if (playerCombo > 240) {
                    playerCombo = 240;
                }
            }
        } else if (playerCombo > 0) {
            playerCombo -= elapsed >> 1;
            if (playerCombo < 0) {
                playerCombo = 0;
            }
        }
        if (cellCount > 7) {
            // Walks downward so shifting the tail after a removal never skips an unvisited index.
            // cellCount > 8 is re-read after every removal, so empty cells are dropped only while
            // more than 8 remain.
            for (int i = cellCount - 1; i >= 0; i--) {
                if (getCellField(0, i) == 9 && cellCount > 8) {
                    // Screen position of cell i is i * 32 plus the scroll in whole pixels.
                    // Positions past the last slot wrap by playerState. Only cells at 192 px or
                    // beyond are removed.
                    int i2 = (i << 5) + (playerScore >> 8);
                    boolean z = false;
                    if (i2 > playerState - 32) {
                        i2 -= playerState;
                        z = true;
                    }
                    if (i2 >= 192) {
                        if (z) {
                            // The wrapped cell sat at the ring's start, so the scroll drops by
                            // 8192 (one 32 px cell in 8.8 fixed point) to keep the other cells in
                            // place.
                            playerScore -= 8192;
                        }
                        for (int i3 = i; i3 < cellCount - 1; i3++) {
                            cells[i3] = cells[i3 + 1];
                        }
                        cellCount--;
                        playerState = cellCount << 5;
                    }
                }
            }
        }
        // Scroll step in 1/256 px is (playerCombo + 16 * bulletCount) * elapsed / 32. Example:
        // combo 240, bulletCount 0 and elapsed 50 add 375, about 1.5 px.
        playerScore += (((playerCombo + (bulletCount << 4)) * elapsed) << 5) >> 10;
        // A single subtraction keeps the scroll within one ring length, so one tick must not
        // advance more than a full ring.
        if (playerScore >> 8 > playerState) {
            playerScore -= playerState << 8;
        }
        if (direction == 4) {
            cameraX -= elapsed * 32;
            if (cameraX < (minX + 32) << 8) {
                cameraX = (minX + 32) << 8;
            }
        }
        if (direction == 2) {
            cameraX += elapsed * 32;
            if (cameraX > (screenWidth - 32) << 8) {
                cameraX = (screenWidth - 32) << 8;
            }
        }
        // 56 and 50 are the Canvas key codes for 8 and 2. cooldown is in elapsed units and counts
        // down below.
        if (cooldown == 0 && (fireKey == 56 || actionCode == 3 || actionCode == 9)) {
            addActiveSlot(cameraX >> 8, 1);
            cooldown = 500;
            refreshDisplay();
        }
        if (cooldown == 0 && (fireKey == 50 || actionCode == 1)) {
            addActiveSlot(cameraX >> 8, 2);
            cooldown = 500;
            refreshDisplay();
        }
        int i4 = elapsed << 5;
        for (int i5 = 0; i5 < 8; i5++) {
            if (activeSlots[i5] != 0) {
                // A slot acts only in the tick its y (8.8 fixed point, moving up) passes
                // actionCount + 16: at or below that line before the step and at or above it
                // after. Each shot therefore tests one cell at most once. Nothing is hit while
                // blinkTimer runs.
                if (blinkTimer == 0 && (mapW[i5] >> 8) >= actionCount + 16 && ((mapW[i5]) - i4) >> 8 <= actionCount + 16) {
                    int i6 = playerState + mapY[i5];
                    // Adding playerState (the ring length in pixels) keeps the offset non-negative
                    // before dividing by 32 pixels per cell; one subtraction of cellCount then
                    // folds the index back into range. Example: 10 cells give playerState 320; x
                    // 100, scroll 50 px and minX 0 give 370 / 32 = 11, folded to cell 1.
                    int i7 = (i6 - (playerScore >> 8)) - minX;
                    int i8 = i7 / 32;
                    if (i8 >= cellCount) {
                        i8 -= cellCount;
                    }
                    if (getCellField(0, i8) != 9) {
                        if (activeSlots[i5] == 1) {
                            // Kind 1 advances the turn field by one, wrapping 3 to 0.
                            setCellField(4, i8, (getCellField(4, i8) + 1) & 3);
                        } else {
                            boolean z2 = false;
                            int cellField = getCellField(0, i8);
                            int cellField2 = getCellField(8, i8);
                            int cellField3 = getCellField(4, i8);
                            int i9 = 0;
                            int i10 = 2;
                            // A piece turned 2 or 3 swaps sides, so its index 0 goes to column 2
                            // and index 2 to column 0.
                            if (cellField3 == 2 || cellField3 == 3) {
                                i9 = 2;
                                i10 = 0;
                            }
                            // Types 3 and up go alone into the middle, and only into an empty
                            // tray.
                            if (cellField >= 3) {
                                if (allSlotsFree() && ((mapTiles[1] >> 0) & 15) == 9) {
                                    mapTiles[1] = cells[i8];
                                    z2 = true;
                                }
                            } else {
                                // The group index picks the column: 0 to side i9, 1 to the middle,
                                // 2 to side i10. A piece is accepted only into an empty column,
                                // and only when the tray is empty or a neighbouring column holds
                                // the same type and turn.
                                switch (cellField2) {
                                    case 0:
                                        if (!allSlotsFree() && (((mapTiles[1] >> 0) & 15) != cellField || ((mapTiles[1] >> 4) & 15) != cellField3)) {
                                            if (((mapTiles[i10] >> 0) & 15) != cellField || ((mapTiles[i10] >> 4) & 15) != cellField3) {
                                                break;
                                            }
                                        }
                                        if (((mapTiles[i9] >> 0) & 15) == 9) {
                                            mapTiles[i9] = cells[i8];
                                            z2 = true;
                                        }
                                        break;
                                    case 1:
                                        if (((mapTiles[0] >> 0) & 15) != cellField || ((mapTiles[0] >> 4) & 15) != cellField3) {
                                            if (((mapTiles[2] >> 0) & 15) != cellField || ((mapTiles[2] >> 4) & 15) != cellField3) {
                                                if (allSlotsFree()) {
                                                    if (((mapTiles[1] >> 0) & 15) == 9) {
                                                        mapTiles[1] = cells[i8];
                                                        z2 = true;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                if (((mapTiles[1] >> 0) & 15) == 9) {
                                                    mapTiles[1] = cells[i8];
                                                    z2 = true;
                                                    break;
                                                }
                                            }
                                        } else {
                                            if (((mapTiles[1] >> 0) & 15) == 9) {
                                                mapTiles[1] = cells[i8];
                                                z2 = true;
                                                break;
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (!allSlotsFree() && (((mapTiles[1] >> 0) & 15) != cellField || ((mapTiles[1] >> 4) & 15) != cellField3)) {
                                            if (((mapTiles[i9] >> 0) & 15) != cellField || ((mapTiles[i9] >> 4) & 15) != cellField3) {
                                                break;
                                            }
                                        }
                                        if (((mapTiles[i10] >> 0) & 15) == 9) {
                                            mapTiles[i10] = cells[i8];
                                            z2 = true;
                                        }
                                        break;
                                }
                            }
                            if (z2) {
                                if (cellField == 2) {
                                    lives = 2;
                                    firstItem = 0;
                                    if (cellField3 == 2 || cellField3 == 3) {
                                        lives = 3;
                                        firstItem = 1;
                                    }
                                } else {
                                    lives = 3;
                                    firstItem = 0;
                                }
                                cursorMode = cellField3;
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
                                } else if (cellField >= 3) {
                                    setPhase(2);
                                    playSfx(1 + nextRandomBelow(2));
                                }
                            } else {
                                // With no valid column the piece drops into the first empty column
                                // from firstItem on and starts the 1200-unit blinkTimer. When that
                                // runs out, setPhase(3) returns the tray to the ring.
                                for (int i11 = firstItem; i11 < columnCount && !z2; i11++) {
                                    if (((mapTiles[i11] >> 0) & 15) == 9) {
                                        mapTiles[i11] = cells[i8];
                                        z2 = true;
                                        blinkTimer = 1200;
                                        setAlert(180);
                                        playSfx(3);
                                    }
                                }
                            }
                            // A piece that entered the tray becomes an empty (9) cell; the
                            // downward pass in a later tick removes it.
                            if (z2) {
                                setCellField(0, i8, 9);
                            }
                        }
                        activeSlots[i5] = 0;
                    }
                }
                // A slot more than 10 px above the top is freed.
                mapW[i5] = mapW[i5] - i4;
                if ((mapW[i5] >> 8) < -10) {
                    activeSlots[i5] = 0;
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
        // targets. z3 stays true only once all are clamped, and only then does cameraTarget ramp
        // by elapsed * 2 up to 1536. Phases 2 and 3 ramp at once.
        if (cameraZoom != 0) {
            boolean z3 = true;
            if (cameraZoom == 1) {
                int cellField4 = (gapXs[1] >> 0) & 15;
                switch (cameraX2) {
                    case 0:
                        for (int i12 = 0; i12 < columnCount - 1; i12++) {
                            int[] iArr = cameraPath;
                            iArr[i12] = iArr[i12] + (elapsed << 3);
                        }
                        if ((cameraPath[0] >> 8) >= levelTable[cellField4][1] + levelTable[cellField4][2] + 4) {
                            cameraPath[0] = (levelTable[cellField4][1] + levelTable[cellField4][2] + 4) << 8;
                        } else {
                            z3 = false;
                        }
                        if ((cameraPath[1] >> 8) >= levelTable[cellField4][2] + 2) {
                            cameraPath[1] = (levelTable[cellField4][2] + 2) << 8;
                        } else {
                            z3 = false;
                        }
                        break;
                    case 1:
                        for (int i13 = 1; i13 < columnCount; i13++) {
                            int[] iArr2 = cameraPath;
                            iArr2[i13] = iArr2[i13] + (elapsed << 3);
                        }
                        if (cellField4 != 2) {
                            if ((cameraPath[2] >> 8) >= levelTable[cellField4][1] + levelTable[cellField4][2] + 4) {
                                cameraPath[2] = (levelTable[cellField4][1] + levelTable[cellField4][2] + 4) << 8;
                            } else {
                                z3 = false;
                            }
                        }
                        if ((cameraPath[1] >> 8) >= levelTable[cellField4][1] + 2) {
                            cameraPath[1] = (levelTable[cellField4][1] + 2) << 8;
                        } else {
                            z3 = false;
                        }
                        break;
                    case 2:
                        for (int i14 = 0; i14 < columnCount - 1; i14++) {
                            int[] iArr3 = cameraPath;
                            iArr3[i14] = iArr3[i14] + (elapsed << 3);
                        }
                        if (cellField4 != 2) {
                            if ((cameraPath[0] >> 8) >= levelTable[cellField4][1] + levelTable[cellField4][2] + 4) {
                                cameraPath[0] = (levelTable[cellField4][1] + levelTable[cellField4][2] + 4) << 8;
                            } else {
                                z3 = false;
                            }
                        }
                        if ((cameraPath[1] >> 8) >= levelTable[cellField4][1] + 2) {
                            cameraPath[1] = (levelTable[cellField4][1] + 2) << 8;
                        } else {
                            z3 = false;
                        }
                        break;
                    case 3:
                        for (int i15 = 1; i15 < columnCount; i15++) {
                            int[] iArr4 = cameraPath;
                            iArr4[i15] = iArr4[i15] + (elapsed << 3);
                        }
                        if ((cameraPath[2] >> 8) >= levelTable[cellField4][1] + levelTable[cellField4][2] + 4) {
                            cameraPath[2] = (levelTable[cellField4][1] + levelTable[cellField4][2] + 4) << 8;
                        } else {
                            z3 = false;
                        }
                        if ((cameraPath[1] >> 8) >= levelTable[cellField4][2] + 2) {
                            cameraPath[1] = (levelTable[cellField4][2] + 2) << 8;
                        } else {
                            z3 = false;
                        }
                        break;
                }
            }
            if (z3) {
                if (cameraTarget == 0 && cameraZoom == 1) {
                    playSfx(1 + nextRandomBelow(2));
                }
                cameraTarget += elapsed << 1;
            }
            if (cameraTarget > 1536) {
                cameraTarget = 1536;
            }
            // At the 1536 cap with elapsed 50, cameraY advances 50 * 1536 / 32 = 2400.
            cameraY += (((elapsed * cameraTarget) << 5) >> 10);
            if (cameraLocked) {
                finishPhase();
            }
        }
    }

    /**
     * Settles the phase held in cameraZoom, then always resets it to 0.
     */
    private static void finishPhase() {
        if (cameraZoom == 3) {
            // Each tray piece goes back into the ring at the highest index whose position is 192
            // px or beyond. This mirrors the removal in updateGame, adding 8192 when that position
            // had wrapped.
            for (int i = 0; i < columnCount; i++) {
                int i2 = gapXs[i];
                if (((i2 >> 0) & 15) != 9) {
                    int i3 = gapXs[i];
                    for (int i4 = cellCount - 1; i4 >= 0; i4--) {
                        int i5 = (i4 << 5) + (playerScore >> 8);
                        boolean z = false;
                        if (i5 > playerState - 32) {
                            i5 -= playerState;
                            z = true;
                        }
                        if (i5 >= 192) {
                            cellCount++;
                            if (z) {
                                playerScore += 8192;
                            }
                            for (int i6 = cellCount - 1; i6 > i4; i6--) {
                                cells[i6] = cells[i6 - 1];
                            }
                            cells[i4] = i3;
                            playerState = cellCount << 5;
                            break;
                        }
                    }
                }
            }
            // levelWaits counts phase-3 endings for this level. The level ends once it drops below
            // zero.
            levelWaits[currentIndex] = levelWaits[currentIndex] - 1;
            if (levelWaits[currentIndex] < 0) {
                if (levelLimits[currentIndex] > bestScores[currentPanel][4]) {
                    gameState = 8;
                } else {
                    int nextValidLine = nextValidLine();
                    if (nextValidLine == -1) {
                        if (lineCount > 1) {
                            endCode = 11;
                            showMessage(dumpLines(), -2, 0);
                        }
                        saveGame();
                        gameOver = false;
                        paused2 = true;
                        gameState2 = 103;
                    } else {
                        // A next line not after currentIndex means the lines wrapped around.
                        // bulletCount then grows, adding groups in resetRound and speeding the
                        // scroll.
                        if (nextValidLine <= currentIndex) {
                            bulletCount++;
                        }
                        loadLevel2(nextValidLine);
                        gameState = 0;
                        actionCode = 0;
                    }
                }
            }
        } else {
            int cellField = (gapXs[1] >> 0) & 15;
            boolean z2 = false;
            if (cellField != 9 && cellField < 3) {
                // A counter already at zero marks an extra completion of that type, reported
                // through z2.
                if (bulletXs[cellField] > 0) {
                    bulletXs[cellField] = bulletXs[cellField] - 1;
                } else {
                    z2 = true;
                }
                // All three counters at zero end the round: gameState 5 and every active slot
                // cleared.
                if (bulletXs[0] == 0 && bulletXs[1] == 0 && bulletXs[2] == 0) {
                    gameState = 5;
                    setScore(levelLimits[currentIndex] + 3);
                    for (int i8 = 0; i8 < 8; i8++) {
                        activeSlots[i8] = 0;
                    }
                }
            }
            if (cameraZoom == 1) {
                if (z2) {
                    setScore(levelLimits[currentIndex] + 1);
                } else {
                    for (int i9 = 0; i9 < columnCount; i9++) {
                        int i10 = gapXs[i9];
                        if (((i10 >> 0) & 15) != 9) {
                            setScore(levelLimits[currentIndex] + 1);
                        }
                    }
                }
            } else {
                int i11 = gapXs[1];
                if (((i11 >> 0) & 15) >= 3) {
                    setScore(levelLimits[currentIndex] + 2);
                }
            }
        }
        cameraZoom = 0;
    }

    /**
     * Uses the same 8-entry slot search as addActiveSlot. A bubble more than half of
     * quitSprite.yOffset above barTop is forced to kind 1, size 81. Other sizes add a sine term
     * whose angle is cursorX * 2 plus 80 degrees per slot.
     */
    private static void spawnBubble(int x, int y, int kind) {
        int i = 0;
        while (i < 7 && bubbleKinds[i] != 0) {
            i++;
        }
        if (bubbleKinds[i] == 0) {
            bubbleKinds[i] = kind;
            bubbleX[i] = x;
            if (barTop + bubbleX[i] < (-(quitSprite.yOffset >> 1))) {
                bubbleKinds[i] = 1;
            }
            bubbleY[i] = 0;
            if (bubbleKinds[i] == 1) {
                bubbleSizes[i] = 81;
            } else {
                bubbleSizes[i] = 81 + (((162 - quitSprite.size) * sinDegrees(((cursorX << 1) + (i * 80)) % 360)) >> 9);
            }
        }
    }
}
