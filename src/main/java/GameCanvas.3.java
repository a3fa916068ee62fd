import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Positions and speeds are mostly 8.8 fixed point: value >> 8 gives pixels, and pixels << 8 stores
 * them. All state is static and shared.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static long[]   frameTimes;
    private static int[]    periods;
    private static int[]    charIndices;
    private static int[]    charOffsets;
    private static int[]    charWidths;
    private static int[]    flags;
    private static boolean[] cellDone;
    private static int[]    fromValues;
    private static int[]    gridY;
    private static int[]    colOffsets;

    private static int      seed = 0;
    private static boolean[] visited;
    private static Sprite   currentArchive;
    private static int      bgScroll;
    private static int      cursorX;
    private static boolean  paused;
    private static boolean  hasInput;
    private static int      ballX;

    private static Image[]  images;
    private static Sprite[] enemySprites;
    private static Sprite   coinSprite;

    private static int[]    enemyX;
    private static int[]    enemyY;
    private static int      charge;
    private static int[]    boostTimers;
    private static int[]    enemyVelY;
    private static int      alertLevel;
    private static int      bonusTimer;
    private static int[]    enemyFrames;
    private static int[]    enemyTimers;
    private static int      camX;
    private static int      camY;
    private static int      energy;
    private static int      hitTimer;
    private static int      bonus;
    private static int      comboCount;
    private static int      bonus2;
    private static int      bgOffset;
    private static int      bgScreenX;
    private static int      hitCount;

    private static Image    bodyImage;
    private static Image    imageB;
    private static int      badgeWidth;

    /**
     * This table has sixteen entries, paired index for index with cellFlags, and findHitLane walks
     * exactly 16.
     */
    private static int[]    cellHeights = {26,21,22,21,28,19,27,21,16,24,30,23,27,22,17,16};
    private static int[]    cellFlags   = { 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1, 1, 0, 0, 1};

    private static int      accum;
    private static int      cellIndex;
    private static int      iconWidth;
    private static int      startOffset;
    private static int      columnWidth;
    private static boolean  bonusVisible;
    private static int      colCount;
    private static int      colWidth;
    private static boolean  dropActive   = false;
    private static int      actionMode;
    private static int      itemCount;
    private static boolean[] itemCollected;
    private static int[]    itemIds;
    private static int[]    itemY;
    private static int[]    itemW;
    private static int      itemH;
    private static int      itemType;
    private static boolean  itemActive;
    private static int      itemOrder;
    private static int[]    itemSpeedX;
    private static int[]    itemSpeedY;
    private static int      activePlayer;

    private static Image    buttonIcon;
    private static int      attemptCount;
    private static int      animState;

    private static Sprite[] cardSprites;
    private static Sprite   ballSprite;
    private static Sprite   bgSprite;
    private static Sprite   blueSprite;
    private static Sprite   cloudSprite;
    private static int      angle;
    private static int      coinIndex;

    private static int      coinValue;
    private static int      coinBonus;
    private static int      coinTotal;
    private static int[]    cursorXs;
    private static int[]    cursorYs;
    private static int[]    enemyVX;
    private static int[]    enemyVY;
    private static int[]    enemyType;
    private static int      enemyCount;
    private static int      enemyDamage;
    private static int[]    difficulty;
    private static int      bulletCount2;
    private static int      bulletIndex;
    private static int      bulletSpeed;
    private static int      bulletLife;

    private static int      lineCount;
    private static int      currentIndex;
    private static int[]    levelLimits;
    private static int[]    levelWaits;
    private static char[][] labelTexts;

    private static volatile int gameState2;

    public  static int      screenWidth;
    public  static int      screenHeight;

    private static volatile int direction;
    private static volatile int actionCode;

    private static char[] dumpLines() {
        StringBuffer buffer = new StringBuffer();
        for (int line = 0; line < lineCount; line++) {
            buffer.append(labelTexts[line]);
            buffer.append(" ... ");
            buffer.append(levelLimits[line]);
            // Each entry ends with a single backslash as a separator.
            buffer.append("\\");
        }
        return buffer.toString().toCharArray();
    }

    /**
     * This returns the next line after currentIndex, wrapping at lineCount, whose levelWaits entry
     * is non-negative. currentIndex itself is tried last, and -1 means no line qualifies.
     * currentIndex must be in 0..lineCount−1.
     */
    private static int nextValidLine() {
        int next = currentIndex + 1;
        if (next == lineCount) next = 0;
        if (levelWaits[next] >= 0) return next;
        while (next != currentIndex) {
            next++;
            if (next == lineCount) next = 0;
            if (levelWaits[next] >= 0) return next;
        }
        return -1;
    }

    private static boolean clearPendingState() {
        // The pause is lifted only by the first call after hasInput was cleared, and only for
        // action codes 9 or 10. Later calls just report the pause state.
        if (paused && (actionCode == 9 || actionCode == 10) && !hasInput) {
            paused     = false;
            actionCode = 0;
        }
        hasInput   = true;
        return paused;
    }

    private static int findHitLane(int pos, int size) {
        int base   = pos >> 8;
        int offset = 0;
        int start, end;
        for (int lane = 0; lane < 16; lane++) {
            offset += cellHeights[lane] << 4;
            // This is a hit when the centre, base + size/2, lies strictly between a boundary and
            // boundary + iconWidth. Boundaries are accum plus the running sum of heights times 16,
            // so lane 0 sits at accum + 416 and lane 1 at accum + 752. The first lane that matches
            // wins, and -1 comes back when none does.
            if ((start = accum     + offset) + iconWidth > base + (size >> 1) && start < base + (size >> 1)) return cellFlags[lane];
            if ((end   = start + cellIndex ) + iconWidth > base + (size >> 1) && end   < base + (size >> 1)) return cellFlags[lane];
        }
        return -1;
    }

    private static void updateCamera(int speed) {
        if (speed > 255) speed = 255;
        int limit = 168 + (enemyX[0] >> 16);
        if (limit > 255) limit = 255;
        int delta;
        if (hitCount == 1) {
            // Charge changes only on even cursorX values, by speed >> 7 but at least 1, and stays
            // within 0..limit. limit is 168 plus enemyX[0] >> 16, capped at 255.
            if ((cursorX & 1) == 0 && charge < limit) {
                if ((delta = speed >> 7) < 1) delta = 1;
                if ((charge += delta) > limit) charge = limit;
            }
        } else if ((cursorX & 1) == 0 && charge > 0) {
            if ((delta = speed >> 7) < 1) delta = 1;
            if ((charge -= delta) < 0) charge = 0;
        }
        int energyBase = charge;
        if (energyBase < 168) energyBase = 168;
        // charge counts as at least 168 here. Charge 200 with speed 128 gives a scale of 100.
        int scale = energyBase * speed >> 8;
        for (int lane = 0; lane < 3; lane++) {
            int trigger = 0;
            if (lane == 0 && hitCount == 1 && boostTimers[0] == 0 && direction == 1) {
                trigger = 1;
            } else if (lane > 0 && enemyX[lane] > enemyVelY[lane - 1] && enemyX[lane] < enemyVelY[lane - 1] + 2048) {
                trigger = 1;
            }
            if (lane == 0 && hitCount == 1) {
                if (hitTimer == 0 && direction == 3) hitTimer = 1;
                if (hitTimer > 1  && direction != 3) hitTimer = 0;
            }
            if (trigger != 0) {
                if (lane == 0) playSfx(0);
                boostTimers[lane] = scale;
                enemyVelY[lane]   = enemyX[lane];
                if (lane > 0) enemyVelY[lane - 1] = 0;
            }
            // A boost timer runs while it is positive. It stops once its integer part passes 200,
            // which means at 51456 or more.
            if (boostTimers[lane] > 0 && (boostTimers[lane] += scale) >> 8 > 200) boostTimers[lane] = 0;
            if (lane == 0 && hitTimer > 0 && hitTimer >> 8 < 240) hitTimer += scale;
        }
        // The probe point is bonus plus 3/8 of the coin width in 8.8. Width 32 adds 4096 − 1024 =
        // 3072, which is 12 pixels, and findHitLane then adds half the width again.
        if (energy == 0 && charge > 84 && (hitCount == 1 || hitCount == 2) && (cursorX & 3) == 0 && findHitLane(bonus + (coinSprite.width << 7) - (coinSprite.width << 5), coinSprite.width) == 0) {
            energy = scale;
        }
        if (energy == 0 && (hitCount == 3 || hitCount == 2)) energy = scale;
        if (energy > 0 && (energy += scale) >> 8 > 200)      energy = 0;
        int drift = charge * speed >> 8;
        for (int k = 0; k < 3; k++) {
            enemyX[k]      += drift;
            enemyFrames[k]  = enemyX[k] >> 8;
            enemyTimers[k]  = enemyY[k] >> 8;
        }
        camX   = (bonus  += drift) >> 8;
        camY   = comboCount >> 8;
        // The background moves opposite to everything else.
        bgScreenX = (bgOffset -= drift) >> 8;
    }

    private static void loadLevel(int stage) {
        showLoading(0);
        int savedState   = gameState2;
        // The state is held at 99 for the load and restored afterwards. Because the field is
        // volatile, other threads see the change at once.
        gameState2       = 99;
        if (stage == 1) {
            // Dropping the old image before System.gc lets its memory be reclaimed before the
            // replacement loads.
            bodyImage = null;
        } else if (stage == 2) {
            imageB    = null;
        }
        System.gc();
        if (stage == 1) {
            openArchive("/g1.bin");
            bodyImage  = loadImage("/g1.bin", 11, 0, 0);
            closeArchive();
            // This is seven eighths of the width, so 64 gives 56.
            badgeWidth = bodyImage.getWidth() - (bodyImage.getWidth() >> 3);
        } else if (stage == 2) {
            openArchive("/g1.bin");
            imageB     = loadImage("/g1.bin", 12, 0, 0);
            closeArchive();
            badgeWidth = imageB.getWidth() - (imageB.getWidth() >> 3);
        }
        // rotate the three sprite/image slots left by one
        Sprite lastSprite = enemySprites[0];
        Image  lastImage  = images[0];
        int offset = 0;
        for (int i = 0; i < 3; i++) {
            if (i < 2) {
                enemySprites[i] = enemySprites[i + 1];
                images[i]       = images[i + 1];
            } else {
                enemySprites[2] = lastSprite;
                images[2]       = lastImage;
            }
            // Spacing is the two half widths minus 16, plus 4 for each full 256 pixels of
            // screenWidth − 9. Width 240 adds 0 and width 320 adds 4.
            if (i > 0) offset += (enemySprites[i].width >> 1) + (enemySprites[i - 1].width >> 1) - 8 - 8 + (screenWidth - 9 >> 8 << 2);
            // The << 8 applies to the whole difference, turning the pixel position into 8.8.
            // enemySprites[0] is already the rotated sprite at this point.
            enemyX[i] = screenWidth - 112 - (enemySprites[0].width >> 1) - offset << 8;
            enemyY[i] = screenHeight - 128 - enemySprites[i].height + 32 << 8;
            boostTimers[i] = 0;
            enemyVelY[i] = -100;
        }
        hitTimer      = 0;
        alertLevel    = 1;
        bonusTimer    = 0;
        bonus2        = 0;
        bonus         = (coinSprite.width >> 1) + (bgScroll >> 5) << 8;
        if (screenWidth == 120 || screenWidth == 240) bonus = coinSprite.width << 7;
        comboCount    = screenHeight - 128 - coinSprite.height + 32 << 8;
        charge        = 0;
        energy        = 0;
        accum         = 0;
        bgOffset      = 0;
        startOffset   = 1664;
        columnWidth   = 0;
        bonusVisible  = true;
        colCount      = 0;
        // With speed 0, drift and scale are both 0, so no position moves. The call only refreshes
        // the pixel copies (enemyFrames, camX, bgScreenX) from the values set above.
        updateCamera(0);
        currentIndex  = stage;
        setScore(0);
        gameState2    = savedState;
        showLoading(-1);
    }

    private static void shuffleLanes() {
        for (int lane = 0; lane < itemCount; lane++) {
            if (itemActive) {
                int match;
                // This finds the lane whose old id equals this lane's new value, falling back to
                // the last lane. The collected flag is carried along with the swap.
                for (match = 0; itemY[lane] != itemIds[match] && match < itemCount - 1; match++) ;
                boolean tmp = itemCollected[lane];
                itemCollected[lane]  = itemCollected[match];
                itemCollected[match] = tmp;
            }
            itemIds[lane] = itemY[lane];
        }
        int first = nextRandomBelow(itemCount);
        int second;
        // This forces two different lanes when itemCount is at least 2. With a single lane both
        // stay 0.
        if ((second = nextRandomBelow(itemCount)) == first) second = (first + 1) % itemCount;
        itemY[first]  = itemIds[second];
        itemY[second] = itemIds[first];
        for (int lane = 0; lane < itemCount; lane++) {
            if (first != lane && second != lane) itemY[lane] = itemIds[lane];
        }
        // This is the distance between the swapped ids, and 1 means neighbours.
        itemOrder = absValue(itemIds[first] - itemY[first]);
        for (int lane = 0; lane < itemCount; lane++) {
            if      (lane == first)  itemW[lane] = -1;
            else if (lane == second) itemW[lane] =  1;
            else                     itemW[lane] =  0;
        }
        int hit = 0, idx = 0;
        int keyA = -1, keyB = -1, keyC = -1;
        if (itemCount == 2)       { keyA = 0; keyB = 1; keyC = 1; }
        else if (itemCount == 3)  { keyA = 1; keyB = 1; keyC = 1; }
        else if (itemCount == 4)  { keyA = 1; keyB = 2; keyC = 2; }
        else if (itemCount > 4)   { keyA = 1; keyB = 3; }
        for (; idx < itemCount && hit == 0; idx++) {
            if ((itemIds[idx] == keyA && itemCollected[idx]) || (itemIds[idx] == keyB && itemCollected[idx]) || (itemIds[idx] == keyC && itemCollected[idx])) hit = 1;
        }
        // A new active round starts only when none is running, so two rounds never follow each
        // other. It also needs a collected key lane, colWidth over 3, a swap of neighbouring ids
        // and a 1-in-6 draw.
        if (!itemActive && hit != 0 && colWidth > 3 && itemOrder < 2 && nextRandomBelow(6) == 0) {
            itemActive = true;
        } else {
            itemActive = false;
        }
    }

    private static void enterLevel(int level) {
        if (currentIndex >= level && itemCount < 5) {
            int count = itemCount + 1;
            itemCount = count;
            if (count > 5) itemCount = 5;
            // Lanes share the screen width equally. Width 240 with 4 lanes gives 60, and half of
            // that is 30.
            itemH    = (itemType = screenWidth / itemCount) >> 1;
            for (int lane = 0; lane < itemCount; lane++) {
                itemIds[lane]       = lane;
                itemY[lane]         = lane;
                itemCollected[lane] = false;
            }
            int first = nextRandomBelow(itemCount);
            itemCollected[first] = true;
            shuffleLanes();
            activePlayer = first;
        }
        if (currentIndex != level) {
            showLoading(0);
            int savedState = gameState2;
            gameState2    = 99;
            buttonIcon    = null;
            System.gc();
            openArchive("/g2.bin");
            // The icon reloads only when the level changes, and the old one is released first.
            buttonIcon    = loadImage("/g2.bin", level + 0, 0, 0);
            closeArchive();
            gameState2    = savedState;
            showLoading(-1);
        }
        attemptCount  = 0;
        currentIndex  = level;
        setScore(levelLimits[currentIndex]);
        dropActive    = false;
        itemSpeedX[0] = 2;
        actionMode    = 4;
    }

    private static void updateLaneTimers(int step) {
        if (step > 255) step = 255;
        for (int lane = 0; lane < 3; lane++) {
            if (lane == 0) {
                if (itemSpeedY[lane] <= 0) {
                    // A countdown reloads to 3000 plus a random amount below 3000. State −1 marks
                    // its last 200 units.
                    itemSpeedY[lane] = 3000 + nextRandomBelow(3000);
                    if (dropActive) itemSpeedX[lane] = 3; else itemSpeedX[lane] = 2;
                } else if (itemSpeedY[lane] < 200) {
                    itemSpeedX[lane] = -1;
                } else if (!dropActive && itemSpeedX[lane] == 2 && nextRandomBelow(256 - step >> 1) == 0) {
                    itemSpeedX[lane] = nextRandomBelow(2);
                }
            } else if (itemSpeedY[lane] <= 0) {
                itemSpeedY[lane] = 3000 + nextRandomBelow(3000);
                itemSpeedX[lane] = 0;
            } else if (itemSpeedY[lane] < 200) {
                itemSpeedX[lane] = -1;
            } else if (itemSpeedX[lane] == 0 && nextRandomBelow(256 - step >> 1) == 0) {
                itemSpeedX[lane] = 1;
            }
            itemSpeedY[lane] -= step;
        }
    }

    private static void updateRace(int step) {
        if (step > 255) step = 255;
        if (animState == 1) {
            int inc;
            if ((cursorX & 1) == 0 && coinIndex < coinValue) {
                if ((inc = step >> 6) < 1) inc = 1;
                if ((coinIndex += inc) > coinValue) coinIndex = coinValue;
            }
        } else if ((cursorX & 1) == 0 && coinIndex > 0) {
            int dec;
            // Speed decays by step >> 5, twice the rise rate, and by at least 1 on each even
            // frame.
            if ((dec = step >> 5) < 1) dec = 1;
            if ((coinIndex -= dec) < 0) coinIndex = 0;
        }
        int dx  = sinDegrees(angle >> 8) * coinIndex * step >> 16;
        int deg; int dy = sinDegrees((deg = angle >> 8) + 90) * coinIndex * step >> 16;
        int px, py;
        coinBonus += dx;
        coinTotal += dy;
        px = coinBonus >> 8;
        py = coinTotal >> 8;
        int halfW = cardSprites[0].width >> 1;
        // bounce off the side and end walls
        if (px + 1 >= 352 - halfW && px - 1 < 352 - halfW) {
            // 360° − a flips the horizontal (sine) step and keeps the vertical one, which reflects
            // the coin off a side wall. The 255 nudge is just under one pixel and moves the coin
            // back out of the one-pixel test window, so the next frame does not bounce again.
            angle = 92160 - angle;
            coinBonus -= 255;
            animState  = 2;
            rotateBy(180);
            playSfx(3);
        } else if (px - 1 < halfW && px + 1 >= halfW) {
            angle = 92160 - angle;
            coinBonus += 255;
            animState  = 2;
            rotateBy(180);
            playSfx(3);
        }
        if (py + 1 >= enemyDamage && py - 1 < enemyDamage) {
            // Angles are degrees in 8.8 fixed point, so 92160 is 360° and 138240 is 540°. This
            // turns a into 180° − a modulo 360°, which flips the vertical (cosine) step and keeps
            // the horizontal (sine) step, so the coin reflects off the end walls.
            angle = (angle = 138240 - angle) % 92160;
            coinTotal -= 255;
            animState  = 2;
            rotateBy(180);
            playSfx(3);
        } else if (py - 1 < ballSprite.height >> 1 && py + 1 >= ballSprite.height >> 1) {
            angle = (angle = 138240 - angle) % 92160;
            coinTotal += 255;
            animState  = 2;
            rotateBy(180);
            playSfx(3);
        }
        cursorXs[0] = coinBonus >> 8;
        cursorYs[0] = coinTotal  >> 8;
        int coinStep = coinIndex * step >> 8;
        // The view offset stays within screenWidth − 352..0, since the walls sit at halfW and 352
        // − halfW. It scrolls when the coin passes three quarters of the screen to the right or
        // one quarter to the left. bulletSpeed holds the previous frame's pixel value.
        if (bulletSpeed > screenWidth - 352 && cursorXs[0] + bulletSpeed > screenWidth - (screenWidth >> 2)) {
            if ((bulletCount2 -= coinStep) >> 8 < screenWidth - 352) bulletCount2 = screenWidth - 352 << 8;
        } else if (bulletSpeed < 0 && cursorXs[0] + bulletSpeed < screenWidth >> 2) {
            if ((bulletCount2 += coinStep) > 0) bulletCount2 = 0;
        }
        if (bulletLife > screenHeight - enemyDamage && cursorYs[0] + bulletLife > screenHeight - (screenHeight >> 1)) {
            if ((bulletIndex -= coinStep) >> 8 < screenHeight - enemyDamage) bulletIndex = screenHeight - enemyDamage << 8;
        } else if (bulletLife < 0 && cursorYs[0] - cardSprites[0].height + bulletLife < screenHeight >> 1) {
            if ((bulletIndex += coinStep) > 0) bulletIndex = 0;
        }
        if (animState == 1) {
            int ix = coinBonus >> 8;
            int iy = coinTotal  >> 8;
            int idx = 0;
            int found;
            while (true) {
                if (idx < enemyCount) {
                    if (enemyType[idx] != 1 && enemyType[idx] != 0) {
                        if (iy < enemyVY[idx] - 4 || iy > enemyVY[idx] + 4 || ix < enemyVX[idx] - (bgSprite.width >> 1) || ix > enemyVX[idx] + (bgSprite.width >> 1)) {
                            idx++; continue;
                        }
                        found = enemyType[idx];
                    } else {
                        // The ball (type 0) and the finish (type 1) use a wider box: half the ball
                        // width plus a quarter card width on each side, and ±8 vertically.
                        if (iy < enemyVY[idx] - 8 || iy > enemyVY[idx] + 8 || ix < enemyVX[idx] - (ballSprite.width >> 1) - (cardSprites[0].width >> 2) || ix > enemyVX[idx] + (ballSprite.width >> 1) + (cardSprites[0].width >> 2)) {
                            idx++; continue;
                        }
                        found = enemyType[idx];
                    }
                } else {
                    int k = 1;
                    while (true) {
                        if (k >= 3) { found = -1; break; }
                        if (iy >= cursorYs[k] - (cardSprites[k].height >> 1) - 4 && iy <= cursorYs[k] + (cardSprites[k].height >> 1) + 4 && ix >= cursorXs[k] - (cardSprites[k].width >> 1) && ix <= cursorXs[k] + (cardSprites[k].width >> 1)) {
                            found = 3; break;
                        }
                        k++;
                    }
                }
                int result = found;
                // Reaching the finish sets state 4. Any other hit bounces the coin.
                if (found == 1) {
                    animState = 4;
                } else if (result != -1) {
                    animState = 2;
                    rotateBy(180);
                    playSfx(3);
                    // Adding 46080 (180°) reverses the heading, and the modulo keeps the angle
                    // below 92160.
                    angle = (angle += 46080) % 92160;
                }
                break;
            }
        }
        bulletSpeed = bulletCount2 >> 8;
        bulletLife  = bulletIndex  >> 8;
    }

    private static void buildTrack(int track) {
        // This is the track length. Difficulty 2 gives 560 + 280 = 840.
        enemyDamage   = 560 + (560 * difficulty[track] >> 2);
        enemyVX[0]    = 176 - (ballSprite.width >> 1);
        enemyVY[0]    = ballSprite.height;
        enemyType[0]  = 0;
        enemyCount    = 1;
        for (int slot = 1; slot < 59; slot++) {
            if (enemyVY[slot - 1] < enemyDamage - ballSprite.height - blueSprite.height - 30) {
                enemyType[slot] = 2;
                // Type 2 entries alternate between the left and right edges, half a ball height
                // apart per slot plus random jitter.
                if ((slot & 1) == 0) {
                    enemyVX[slot] = (ballSprite.width >> 1) + (cloudSprite.width >> 1) + nextRandomBelow(bgSprite.width);
                } else {
                    enemyVX[slot] = 352 - (ballSprite.width >> 1) - (cloudSprite.width >> 1) - nextRandomBelow(bgSprite.width);
                }
                enemyVY[slot] = enemyVY[0] + slot * (ballSprite.height >> 1) + nextRandomBelow(bgSprite.width);
                enemyCount++;
            } else {
                break;
            }
        }
        int startCount = enemyCount;
        for (int k = enemyCount; k < 59; k++) {
            if (k != startCount && enemyVY[enemyCount - 1] >= enemyDamage - (ballSprite.height << 1) - blueSprite.height - 30) break;
            // Odd steps place a pair mirrored around 176 that share one random shift. Even steps
            // place a single entry near the centre.
            if ((k - startCount & 1) == 1) {
                int xShift;
                xShift                 = nextRandomBelow(bgSprite.width);
                enemyType[enemyCount]  = 3 + nextRandomBelow(3);
                enemyVX[enemyCount]    = 176 - bgSprite.width - 8 - (bgSprite.width >> 1) + xShift;
                enemyVY[enemyCount]    = (enemyVY[0] << 1) + (k - startCount) * ((blueSprite.height << 1) - (difficulty[track] << 2));
                enemyCount++;
                enemyType[enemyCount]  = 3 + nextRandomBelow(3);
                enemyVX[enemyCount]    = 176 + bgSprite.width + 8 - (bgSprite.width >> 1) + xShift;
                enemyVY[enemyCount]    = (enemyVY[0] << 1) + (k - startCount) * ((blueSprite.height << 1) - (difficulty[track] << 2)) - nextRandomBelow(blueSprite.height >> 2);
                enemyCount++;
            } else {
                enemyType[enemyCount]  = 3 + nextRandomBelow(3);
                enemyVX[enemyCount]    = 176 - bgSprite.width + nextRandomBelow(bgSprite.width << 1);
                enemyVY[enemyCount]    = (enemyVY[0] << 1) + (k - startCount) * ((blueSprite.height << 1) - (difficulty[track] << 2));
                enemyCount++;
            }
        }
        // The finish is added once, at the centre, so the track holds exactly one type 1 entry.
        enemyVX[enemyCount]    = 176;
        enemyVY[enemyCount]    = enemyDamage - (ballSprite.height >> 3) - blueSprite.height;
        enemyType[enemyCount]  = 1;
        enemyCount++;
        // sort the track entries by their y position
        for (int outer = 0; outer < enemyCount; outer++) {
            for (int inner = outer; inner < enemyCount; inner++) {
                if (enemyVY[outer] > enemyVY[inner]) {
                    int swapY = enemyVY[outer];
                    enemyVY[outer] = enemyVY[inner];
                    enemyVY[inner] = swapY;
                    int swapX = enemyVX[outer];
                    enemyVX[outer] = enemyVX[inner];
                    enemyVX[inner] = swapX;
                    int swapType = enemyType[outer];
                    enemyType[outer] = enemyType[inner];
                    enemyType[inner] = swapType;
                }
            }
        }
        cursorXs[1] = 88;
        cursorYs[1] = enemyDamage - blueSprite.height - (blueSprite.height >> 2);
        cursorXs[2] = 264;
        cursorYs[2] = enemyDamage - blueSprite.height - (blueSprite.height >> 2);
        int index = track;
        nextRandomBelow(2);
        angle = 0;
        // This is the top speed. Difficulty 5 gives 168, and the cap is 255.
        if ((coinValue = 128 + (difficulty[index] << 3)) > 255) coinValue = 255;
        coinIndex    = 0;
        coinBonus    = 176 + (cardSprites[0].height >> 1) << 8;
        coinTotal    = ballSprite.height + (blueSprite.height >> 2) << 8;
        // The view starts halfway along the overflow. screenWidth 240 gives −112 << 7, which is
        // −56 pixels in 8.8.
        bulletCount2 = -(352 - screenWidth) << 7;
        bulletIndex  = 0;
        // With step 0 and speed 0 nothing moves. The call fills cursorXs[0], cursorYs[0] and the
        // pixel view offsets.
        updateRace(0);
    }

    private static void advanceRoad(int level) {
        showLoading(0);
        int savedState = gameState2;
        gameState2     = 99;
        // This is the number of left rotations that brings the slot for level to index 0. With
        // current 2 and level 1, (1 + 3 − 2) % 3 = 2. Values of 0..2 keep the sum non-negative.
        int steps      = (level + 3 - currentIndex) % 3;
        for (int s = 0; s < steps; s++) {
            Sprite lastSprite = cardSprites[0];
            Image  lastImage  = images[0];
            for (int k = 0; k < 3; k++) {
                if (k < 2) {
                    cardSprites[k] = cardSprites[k + 1];
                    images[k]      = images[k + 1];
                } else {
                    cardSprites[k] = lastSprite;
                    images[k]      = lastImage;
                }
            }
        }
        // buildTrack reads cardSprites[0], so the rotation must come first. currentIndex changes
        // only after the track is built.
        buildTrack(level);
        currentIndex   = level;
        setScore(levelLimits[currentIndex]);
        gameState2     = savedState;
        showLoading(-1);
    }

}
