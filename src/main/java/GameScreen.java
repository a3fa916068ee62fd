/*
 * Holds the shared static state and per-frame update routines for a canvas that runs several
 * minigames: a side-scrolling race whose runners move in 24.8 fixed point, a shuffle game that
 * swaps items between slots, and a cannon course with bouncing and collision rows. The per-frame
 * steps stepPhysics, updateEnemyTimers and updateHeading take an elapsed dt, clamp it to 255, and
 * turn fixed-point positions into pixel fields such as camX, enemyScreenX, cannonX and viewX.
 * Before loading art, the level setups set gameState2 to 99 and call setBuffer(0), then restore
 * both afterwards. Each setup sets currentPlayer to the new level and calls setPageScore.
 * updateHeading collides against the colX, colY and colType rows that buildTrack fills and sorts
 * by y. A ring of player slots (names, scores, lifeCounts) is walked by nextValidIndex and written
 * out by dumpLog.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static long[] startTimes;
    private static int[] delays;
    private static int[] counters;
    private static int[] offsets;
    private static int[] heights;
    private static int[] frames2;
    private static boolean[] finished;
    private static int[] gridA;
    private static int[] gridB;
    private static int[] currentValues;
    private static int stepCounter = 0;

    private static boolean[] flags;
    private static TileSheet boardSprite;
    private static int scrollX;
    /**
     * Read only as a frame parity. Bit 0 limits the speed ramps to every other call, and bits 0–1
     * limit the hazard probe in stepPhysics to every fourth call.
     */
    private static int frameCounter2;
    /**
     * consumeRunFlag clears this when actionKey is 9 or 10 and inputPending is false.
     */
    private static boolean paused;
    /**
     * Set on every consumeRunFlag call, so only the first call after it has been cleared can lift
     * a pause.
     */
    private static boolean inputPending;
    private static int hudX;
    /**
     * Rotated in step with enemySprites in reloadLevelArt and with cannonSprites in rotateEnemies,
     * so each image stays with its sprite.
     */
    private static Image[] frameImages;
    private static TileSheet[] enemySprites;
    private static TileSheet bossSprite;
    /**
     * Race positions in 24.8 fixed point. enemyXs[0] >> 16 also raises the speed cap in
     * stepPhysics.
     */
    private static int[] enemyXs;
    private static int[] enemyYs;
    /**
     * Kept between 0 and the cap computed in stepPhysics, which never exceeds 255.
     */
    private static int runSpeed;
    /**
     * Per-runner boost timers in 24.8 fixed point. 0 means idle, and a running timer is cleared
     * once its pixel part exceeds 200.
     */
    private static int[] boostTimers;
    /**
     * Fixed-point x where each runner last kicked. The next runner kicks when it enters the
     * 8-pixel window just ahead of this mark.
     */
    private static int[] lastPos;
    private static int enemyCount;
    private static int menuIndex;
    /**
     * Pixel copies of enemyXs and enemyYs, refreshed at the end of stepPhysics.
     */
    private static int[] enemyScreenX;
    private static int[] enemyScreenY;
    private static int camX;
    private static int camY;
    /**
     * 0 means idle. Otherwise it grows by speedScale each step and is cleared once its pixel part
     * exceeds 200, the same way a boost ends.
     */
    private static int hazardTimer;
    /**
     * 0 is idle, 1 is armed by keyState 3, and above 1 is charging. Charging stops once the pixel
     * part reaches 240, and releasing the key while charging resets it to 0.
     */
    private static int aimPower;
    /**
     * Hero position in 24.8 fixed point. camX and camY are its pixel parts.
     */
    private static int heroPosX;
    private static int heroPosY;
    private static int gravityTick;
    /**
     * Moves opposite to the hero by the same advance each step. bgScreenX is its pixel part.
     */
    private static int bgOffset;
    private static int bgScreenX;
    /**
     * 1 ramps runSpeed up and allows the player kick. Any other value ramps it down, and 2 or 3
     * also start hazardTimer.
     */
    private static int raceState;
    private static Image barImage;
    private static Image bgImageB;
    /**
     * Seven eighths of the loaded background width, for example 224 for a 256-pixel image.
     */
    private static int groundWidth;
    /**
     * segmentWidths and segmentTypes are parallel 16-entry tables. They are read together by
     * findHazardIndex.
     */
    private static int[] segmentWidths = {26, 21, 22, 21, 28, 19, 27, 21, 16, 24, 30, 23, 27, 22, 17, 16};
    private static int[] segmentTypes = {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1, 1, 0, 0, 1};
    /**
     * Pixel x where the hazard segments begin. reloadLevelArt sets it to 0.
     */
    private static int segmentBase;
    /**
     * Distance in pixels from a segment's left edge to its right edge.
     */
    private static int edgeGap;
    /**
     * Pixel width of each segment edge that findHazardIndex tests.
     */
    private static int edgeWidth;
    private static int rangeLimit;
    private static int distance;
    private static boolean bombActive;
    private static int gaugeBonus;
    /**
     * Must exceed 3 before shuffleOrder may choose an instant move.
     */
    private static int combo;
    /**
     * When set, enemy slot 0 idles on frame 3 and skips its random frame change.
     */
    private static boolean hasKey = false;

    private static int menuSelection;
    /**
     * Number of shuffle slots in use. startRound raises it one at a time, up to 5.
     */
    private static int count;
    /**
     * startRound clears every flag and then sets one. During instant moves, shuffleOrder carries
     * the flags along with the items.
     */
    private static boolean[] itemReady;
    /**
     * fromSlots[i] is item i's committed slot and toSlots[i] its target after the pending swap.
     * swapMarks marks the two swapped items with −1 and 1.
     */
    private static int[] fromSlots;
    private static int[] toSlots;
    private static int[] swapMarks;
    private static int gridLeft;
    private static int gridCellW;
    /**
     * Set only by the randomScaled(6) draw in shuffleOrder, and always cleared by the next call.
     */
    private static boolean instantMove;
    private static int swapDistance;

    /**
     * animFrames[i] is the frame of enemy i, or −1 while its timer is below 200. enemyTimers count
     * down by dt.
     */
    private static int[] animFrames;
    private static int[] enemyTimers;
    /**
     * Index of the item marked ready when a round starts.
     */
    private static int current;
    private static Image atlasImage;
    private static int elapsed;
    /**
     * 1 means moving, which ramps speed up and enables collision tests. 2 is set after a bounce or
     * hit, and 4 after reaching the finish.
     */
    private static int moveState;
    private static TileSheet[] cannonSprites;
    private static TileSheet bigSprite;
    private static TileSheet birdSprite;
    private static TileSheet finishSprite;
    private static TileSheet exitSprite;
    /**
     * Heading in degrees << 8, so 92160 is a full turn and 46080 is half a turn.
     */
    private static int angle;
    private static int cannonSpeed;
    private static int maxCannonSpeed;
    /**
     * Player cannon position in 24.8 fixed point. cannonX[0] and cannonY[0] hold its pixels, and
     * slots 1 and 2 are the enemy cannons.
     */
    private static int cannonPosX;
    private static int cannonPosY;
    private static int[] cannonX;
    private static int[] cannonY;
    /**
     * Collision rows for the cannon course: type 0 is the entry row, 1 the finish marker, 2 the
     * side walls, and 3 and above the birds. buildTrack sorts them by y.
     */
    private static int[] colX;
    private static int[] colY;
    private static int[] colType;
    private static int colCount;
    /**
     * Course height in pixels. It is both the bottom wall and the vertical scroll limit.
     */
    private static int trackLength;
    /**
     * Per-level difficulty, indexed by the level passed to buildTrack.
     */
    private static int[] difficulty;
    /**
     * View offset in 24.8 fixed point. viewX and viewY hold its pixel parts.
     */
    private static int viewPosX;
    private static int viewPosY;
    private static int viewX;
    private static int viewY;

    private static int playerCount;       // Player count (ring size)
    private static int currentPlayer;      // Current player index
    /**
     * Score per level slot, passed to setPageScore when that slot becomes currentPlayer.
     */
    private static int[] scores;

    private static int[] lifeCounts; // <0 means an empty slot
    private static char[][] playerNames;
    /**
     * Set to 99 while art loads, then restored to its previous value.
     */
    private static volatile int gameState2;
    public static int screenWidth;           // Screen width
    public static int screenHeight;          // Screen height
    /**
     * In stepPhysics, keyState 1 is the kick input and 3 is the aim input.
     */
    private static volatile int keyState;
    /**
     * 9 or 10 lifts a pause in consumeRunFlag, which then resets it to 0.
     */
    private static volatile int actionKey;

    /**
     * Builds one entry for every slot 0..playerCount−1, whatever its lifeCounts value, and returns
     * the text as a new char array. With playerCount 0 the array is empty.
     */
    private static char[] dumpLog() {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < playerCount; i++) {
            sb.append(playerNames[i]);
            sb.append(" ... ");
            sb.append(scores[i]);
            // Entries are written as text, " ... ", the sound value, and a single backslash. Both
            // arrays need at least playerCount entries.
            sb.append("\\");
        }
        return sb.toString().toCharArray();
    }

    /**
     * Walks the ring forward from currentPlayer + 1, wrapping at playerCount, and returns the first slot
     * whose life count is not negative. The current slot itself is checked last. Expects playerCount > 0
     * and currentPlayer in 0..playerCount−1. Returns -1 when every slot is empty.
     */
    private static int nextValidIndex() {
        int size = playerCount;
        int start = currentPlayer;

        int i = start + 1;
        if (i == size) i = 0;
        if (lifeCounts[i] >= 0) return i;

        // The loop stops once i comes back to start. For size 3 and start 1 it tests 2, then 0,
        // then 1. With size 1 the first test already covers the current slot and the loop does not
        // run.
        while (i != start) {
            i++;
            if (i == size) i = 0;
            if (lifeCounts[i] >= 0) return i;
        }
        return -1; // no valid slot found
    }

    /**
     * Returns whether play is still paused. When a pause is lifted, actionKey is cleared so the
     * same press is not read again.
     */
    private static boolean consumeRunFlag() {
        if (paused && (actionKey == 9 || actionKey == 10) && !inputPending) {

            paused = false;
            actionKey = 0;
        }
        inputPending = true;

        return paused;
    }

    /**
     * Returns the type of the first of the 16 segments whose left or right edge contains the probe
     * point, or −1 when none does. Each segment starts at segmentBase plus eight times the sum of
     * the widths up to and including its own. The second one, for example, starts (26 + 21) << 3 =
     * 376 pixels in.
     */
    private static int findHazardIndex(int pos, int probeWidth) {
        int windowX = pos >> 8;
        int tail = 0;
        for (int h = 0; h < 16; h++) {
            // Offsets accumulate before the first test, so segment h starts after its own width.
            // The first start is 26 << 3 = 208 pixels past segmentBase.
            tail += segmentWidths[h] << 3;
            int left;
            // The probe point is the centre of a probeWidth-wide window starting at pos (24.8 fixed
            // point, hence >> 8). A segment matches when that point lies strictly inside its left
            // edge, or inside its right edge at edgeGap further on. Each edge spans edgeWidth
            // pixels.
            if ((left = segmentBase + tail) + edgeWidth > windowX + (probeWidth >> 1) && left < windowX + (probeWidth >> 1)) {
                return segmentTypes[h];
            }
            int right;
            // The right edge is tested only when the left edge misses. Both edges give the same
            // segment type.
            if ((right = left + edgeGap) + edgeWidth > windowX + (probeWidth >> 1) && right < windowX + (probeWidth >> 1)) {
                return segmentTypes[h];
            }
        }
        return -1;
    }

    private static void stepPhysics(int dt) {
        // dt is clamped to 255 so every (x * dt) >> 8 product below stays within one step. For
        // example, runSpeed 255 and dt 255 advance 254/256 of a pixel.
        if (dt > 0xFF) dt = 0xFF;
        // Every 65536 units of the lead runner's fixed-point x add 1 to the cap. For example,
        // enemyXs[0] = 20 << 16 gives a cap of 188.
        int cap = 168 + (enemyXs[0] >> 16);
        if (cap > 0xFF) cap = 0xFF;

        if (raceState == 1) {
            // On even frames the speed moves by dt >> 6, but by at least 1. So dt 100 changes it
            // by 1 and dt 255 by 3.
            if ((frameCounter2 & 0x1) == 0 && runSpeed < cap) {
                int delta = dt >> 6;
                if (delta < 1) delta = 1;
                runSpeed += delta;
                if (runSpeed > cap) runSpeed = cap;
            }
        } else if ((frameCounter2 & 0x1) == 0 && runSpeed > 0) {
            int delta = dt >> 6;
            if (delta < 1) delta = 1;
            runSpeed -= delta;
            if (runSpeed < 0) runSpeed = 0;
        }

        // Boosts and the aim timer use at least 168 even while runSpeed is still ramping up.
        // This is scaled by dt/128, so dt 128 with runSpeed 200 gives 200.
        int speedScale = runSpeed < 0xA8 ? 0xA8 : runSpeed;
        speedScale = (speedScale * dt) >> 7;

        for (int i = 0; i < 3; i++) {
            boolean inputKick = false;
            // Runner 0 kicks on keyState 1 only while no boost is running. Runners 1 and 2 kick
            // when they come within 8 pixels ahead of the previous runner's last kick point.
            if (i == 0 && raceState == 1 && boostTimers[0] == 0 && keyState == 1) {
                inputKick = true;
            } else if (i > 0 && enemyXs[i] > lastPos[i - 1] && enemyXs[i] < lastPos[i - 1] + (8 << 8)) {
                inputKick = true;
            }
            if (i == 0 && raceState == 1) {
                if (aimPower == 0 && keyState == 3) aimPower = 1;
                if (aimPower > 1 && keyState != 3) aimPower = 0;
            }

            if (inputKick) {
                if (i == 0) playSfx(0);
                boostTimers[i] = speedScale;
                lastPos[i] = enemyXs[i];
                if (i > 0) lastPos[i - 1] = 0;
            }

            if (boostTimers[i] > 0) {
                boostTimers[i] += speedScale;
                // For example, with speedScale 168 a boost starts at 168 and grows by 168 each
                // call. Its pixel part passes 200 after about 306 calls.
                if ((boostTimers[i] >> 8) > 200) boostTimers[i] = 0;
            }

            if (i == 0 && aimPower > 0 && (aimPower >> 8) < 240) {
                aimPower += speedScale;
            }
        }

        // The probe runs only above speed 84, in race states 1 or 2, and on every fourth frame.
        // Only segment type 0 starts the hazard timer.
        if (hazardTimer == 0 && runSpeed > 84 && (raceState == 1 || raceState == 2)) {
            if ((frameCounter2 & 0x3) == 0) {
                // Probe x is the hero x plus 3/8 of the boss width in fixed point, because
                // tileWidth << 7 is half the width and << 5 is an eighth. With a 32-pixel tile
                // that is 12 pixels, and findHazardIndex adds another 16 for the window centre.
                int probe = heroPosX + (bossSprite.tileWidth << 7) - (bossSprite.tileWidth << 5);
                if (findHazardIndex(probe, bossSprite.tileWidth) == 0) {
                    hazardTimer = speedScale;
                }
            }
        }
        if (hazardTimer == 0 && (raceState == 3 || raceState == 2)) {
            hazardTimer = speedScale;
        }
        if (hazardTimer > 0) {
            hazardTimer += speedScale;
            if ((hazardTimer >> 8) > 200) hazardTimer = 0;
        }

        // Every runner and the hero move by the same fixed-point advance. For example, runSpeed
        // 200 and dt 128 give 100, which is 100/256 of a pixel.
        int advance = (runSpeed * dt) >> 8;

        for (int i = 0; i < 3; i++) {
            enemyXs[i] += advance;
            enemyScreenX[i] = enemyXs[i] >> 8;
            enemyScreenY[i] = enemyYs[i] >> 8;
        }

        heroPosX += advance;
        camX = heroPosX >> 8;
        camY = heroPosY >> 8;
        bgOffset -= advance;
        bgScreenX = bgOffset >> 8;
    }

    /**
     * Only id 1 or 2 loads a new background, entry 11 or 12 of /g1.bin. The old image reference is
     * dropped and System.gc() is requested before loading, so the old image can be reclaimed
     * first.
     */
    private static void reloadLevelArt(int id) {
        setBuffer(0);
        int prev = gameState2;
        gameState2 = 99;

        if (id == 1) {
            barImage = null;
        } else if (id == 2) {
            bgImageB = null;
        }
        System.gc();

        if (id == 1) {
            openDataFile("/g1.bin");
            barImage = loadImage("/g1.bin", 11, 0, 0);
            closeDataFile();
            groundWidth = barImage.getWidth() - (barImage.getWidth() >> 3);
        } else if (id == 2) {
            openDataFile("/g1.bin");
            bgImageB = loadImage("/g1.bin", 12, 0, 0);
            closeDataFile();
            groundWidth = bgImageB.getWidth() - (bgImageB.getWidth() >> 3);
        }

        // Rotates enemySprites and frameImages left by one together, so the old slot 0 ends up in
        // slot 2. Each call performs exactly one rotation.
        TileSheet swapSprite = enemySprites[0];
        Image swapImage = frameImages[0];
        int xOffset = 0;
        for (int i = 0; i < 3; i++) {
            if (i < 2) {
                enemySprites[i] = enemySprites[i + 1];
                frameImages[i] = frameImages[i + 1];
            } else {
                enemySprites[2] = swapSprite;
                frameImages[2] = swapImage;
            }

            if (i > 0)
                xOffset += (enemySprites[i].tileWidth >> 1) + (enemySprites[i - 1].tileWidth >> 1) - 4 - 4 + ((screenWidth - 9) >> 7 << 2);

            // Runners are lined up leftwards from screenWidth − 56 minus half of sprite 0's width.
            // With screenWidth 240 and a 32-pixel tile, runner 0 starts at pixel 168 and runner 1
            // at 140.
            enemyXs[i] = ((screenWidth - 56) - (enemySprites[0].tileWidth >> 1) - xOffset) << 8;
            enemyYs[i] = ((screenHeight - 64) - enemySprites[i].tileHeight + 16) << 8;
            boostTimers[i] = 0;
            // The kick window above −100 ends at 1948, well below starting positions such as 168
            // << 8 = 43008, so no runner kicks straight away.
            lastPos[i] = -100;
        }

        aimPower = 0;
        enemyCount = 1;
        menuIndex = 0;
        gravityTick = 0;

        heroPosX = ((bossSprite.tileWidth >> 1) + (scrollX >> 5)) << 8;
        if (screenWidth == 120 || screenWidth == 240) {
            // On 120- or 240-pixel-wide screens the hero starts exactly half a boss width in,
            // because tileWidth << 7 is that half in fixed point.
            heroPosX = bossSprite.tileWidth << 7;
        }
        heroPosY = ((screenHeight - 64) - bossSprite.tileHeight + 16) << 8;
        runSpeed = 0;

        hazardTimer = 0;
        segmentBase = 0;
        bgOffset = 0;
        rangeLimit = 832;
        distance = 0;

        bombActive = true;
        gaugeBonus = 0;

        // With dt 0, speedScale and advance are 0, so no position moves. The pixel fields are
        // rebuilt from the fixed-point values just set.
        stepPhysics(0);

        currentPlayer = id;
        setPageScore(0);

        gameState2 = prev;
        setBuffer(-1);
    }

    /**
     * When instantMove was set, readiness is first carried along with each item's last swap. The
     * pending targets in toSlots then become the committed positions in fromSlots before a new
     * pair is chosen.
     */
    private static void shuffleOrder() {
        // Store current order
        for (int i = 0; i < count; i++) {
            if (instantMove) {
                int j = 0;
                // Finds the j whose committed slot equals item i's target. If none matches, the
                // search stops at count − 1.
                while (toSlots[i] != fromSlots[j] && j < count - 1) {
                    j++;
                }
                // Swap
                boolean tmp = itemReady[i];
                itemReady[i] = itemReady[j];
                itemReady[j] = tmp;

            }

            fromSlots[i] = toSlots[i]; // Save current placement
        }

        // Picks two slots. If they coincide, the second becomes the next slot with wrap-around, so
        // with count 3, picks 2 and 2 become 2 and 0. With count 1 both stay 0 and the order is
        // unchanged.
        int apos = randomScaled(count);
        int bpos = randomScaled(count);
        if (bpos == apos) {
            bpos = (apos + 1) % count;
        }

        toSlots[apos] = fromSlots[bpos];
        toSlots[bpos] = fromSlots[apos];

        for (int i = 0; i < count; i++) {
            if (apos != i && bpos != i) {
                toSlots[i] = fromSlots[i];
            }
        }
        // The distance between the swapped slots. The instant-move chance below only applies to
        // adjacent swaps, where swapDistance < 2.
        swapDistance = abs(fromSlots[apos] - toSlots[apos]);

        for (int i = 0; i < count; i++) {
            if (i == apos) {
                swapMarks[i] = -1; // from
            } else if (i == bpos) {
                swapMarks[i] = 1; // to
            } else {
                swapMarks[i] = 0;
            }

        }

        boolean readyOnGoodPos = false;
        int i = 0;
        int goodpos1 = -1;
        int goodpos2 = -1;
        int goodpos3 = -1;

        // The positions that count as good depend on count. With count 4 they are slots 1 and 2.
        // With count above 4 they are slots 1 and 3, because goodpos3 −1 never matches a slot.
        if (count == 2) {
            goodpos1 = 0;
            goodpos2 = 1;
            goodpos3 = 1;
        } else if (count == 3) {
            goodpos1 = 1;
            goodpos2 = 1;
            goodpos3 = 1;
        } else if (count == 4) {
            goodpos1 = 1;
            goodpos2 = 2;
            goodpos3 = 2;
        } else if (count > 4) {
            goodpos1 = 1;
            goodpos2 = 3;
            goodpos3 = -1;
        }

        while (i < count && !readyOnGoodPos) {
            if (fromSlots[i] == goodpos1 && itemReady[i]) {
                readyOnGoodPos = true;
            } else if (fromSlots[i] == goodpos2 && itemReady[i]) {
                readyOnGoodPos = true;
            } else if (fromSlots[i] == goodpos3 && itemReady[i]) {
                readyOnGoodPos = true;
            }
            ++i;
        }

        // An instant move is never chosen twice in a row, because when instantMove is already true
        // the else branch clears it.
        if (!instantMove && readyOnGoodPos && combo > 3 && swapDistance < 2) {

            if (randomScaled(6) == 0) {
                instantMove = true;
            } else {
                instantMove = false;
            }

        } else {
            instantMove = false;
        }

    }

    private static void startRound(int n) {
        // This compares against the old currentPlayer, so a slot is only added when n does not go past
        // it. The count stays at most 5.
        if (currentPlayer >= n && count < 5) {
            if (++count > 5) {
                count = 5;
            }
            // The screen is split into count equal cells with an offset of half a cell. For
            // example, 240 / 4 gives cells of 60 and a gridLeft of 30.
            gridLeft = (gridCellW = screenWidth / count) >> 1;

            // Restores the identity order, so item i sits in slot i, before one item at random is
            // marked ready and the first swap is chosen.
            for (int i = 0; i < count; i++) {
                fromSlots[i] = i;
                toSlots[i] = i;
                itemReady[i] = false;
            }
            int start = randomScaled(count);
            itemReady[start] = true;

            shuffleOrder();

            current = start;

        }

        // The atlas is only reloaded when the level changes. The test must happen before currentPlayer
        // is set to n below.
        if (currentPlayer != n) {
            {
                int id = n;
                setBuffer(0);
                int prev = gameState2;
                gameState2 = 99;

                atlasImage = null;
                System.gc();

                openDataFile("/g2.bin");
                // Entry n of /g2.bin is the atlas, loaded with the same gameState2 and buffer
                // guard that reloadLevelArt uses.
                atlasImage = loadImage("/g2.bin", 0 + id, 0, 0);
                closeDataFile();

                gameState2 = prev;
                setBuffer(-1);
            }

        }

        elapsed = 0;
        currentPlayer = n;
        // n must be a valid index into scores.
        setPageScore(scores[currentPlayer]);
        hasKey = false;

        // Frame 2 is the idle frame that updateEnemyTimers expects for enemy 0 while hasKey is
        // false.
        animFrames[0] = 2;
        menuSelection = 4;
    }

    /**
     * Each timer counts down by dt. At 0 or below it is reloaded to 3000 + randomScaled(3000) and
     * the enemy returns to its idle frame. Below 200 the enemy shows frame −1. Between those, an
     * idle enemy may switch frame after a randomScaled((256 − dt) >> 1) draw, whose argument runs
     * from 128 at dt 0 down to 0 at dt 255.
     */
    private static void updateEnemyTimers(int dt) {
        if (dt > 0xFF) {
            dt = 0xFF;
        }

        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                if (enemyTimers[i] <= 0) {
                    enemyTimers[i] = 3000 + randomScaled(3000);
                    if (hasKey) {
                        animFrames[i] = 3;
                    } else {
                        animFrames[i] = 2;
                    }
                } else if (enemyTimers[i] < 200) {
                    animFrames[i] = -1;
                } else if (!hasKey && animFrames[i] == 2 && randomScaled((256 - dt) >> 1) == 0) {
                    animFrames[i] = randomScaled(2);
                }
            } else {
                if (enemyTimers[i] <= 0) {
                    enemyTimers[i] = 3000 + randomScaled(3000);
                    animFrames[i] = 0;
                } else if (enemyTimers[i] < 200) {
                    animFrames[i] = -1;
                } else if (animFrames[i] == 0 && randomScaled((256 - dt) >> 1) == 0) {
                    animFrames[i] = 1;
                }
            }

            // The decrement comes after the checks, so a timer reloaded in this call has dt taken
            // off straight away.
            enemyTimers[i] -= dt;
        }
    }

    /**
     * Each call ramps the cannon speed, moves along the heading, bounces off the four walls,
     * scrolls the view and then tests collisions.
     */
    private static void updateHeading(int dt) {
        if (dt > 0xFF) dt = 0xFF;

        // Ramp the speed up or down every other frame
        if (moveState == 1) {
            if ((frameCounter2 & 0x1) == 0 && cannonSpeed < maxCannonSpeed) {
                // Slowing takes dt >> 4 against dt >> 5 for speeding up, so the cannon slows twice
                // as fast. For example, dt 128 gives +4 or −8.
                int delta = dt >> 5;
                if (delta < 1) delta = 1;
                cannonSpeed += delta;
                if (cannonSpeed > maxCannonSpeed) cannonSpeed = maxCannonSpeed;
            }
        } else {
            if ((frameCounter2 & 0x1) == 0 && cannonSpeed > 0) {
                int delta = dt >> 4;
                if (delta < 1) delta = 1;
                cannonSpeed -= delta;
                if (cannonSpeed < 0) cannonSpeed = 0;
            }
        }

        // Apply movement vector (angle is in degrees << 8)
        int vx = (((sin(angle >> 8) * cannonSpeed) * dt) >> 16);
        // The y term uses the heading shifted by 90 degrees.
        int vy = (((sin((angle >> 8) + 90) * cannonSpeed) * dt) >> 16);

        cannonPosX += vx;
        cannonPosY += vy;
        int px = cannonPosX >> 8;
        int py = cannonPosY >> 8;

        int halfCannonW = cannonSprites[0].tileWidth >> 1;

        // Left/right wall bounce
        if (px + 1 >= (176 - halfCannonW) && ((px - 1) < (176 - halfCannonW))) {
            angle = 92160 - angle;
            cannonPosX -= 255;
            moveState = 2;
            vibrate(180);
            playSfx(3);
        } else if ((px - 1) < halfCannonW && px + 1 >= halfCannonW) {
            angle = 92160 - angle;
            cannonPosX += 255;
            moveState = 2;
            vibrate(180);
            playSfx(3);
        }

        // Bottom/top wall bounce
        if (py + 1 >= trackLength && (py - 1) < trackLength) {
            // (540° − a) mod 360 equals 180° − a, which flips the vertical direction, so 30°
            // becomes 150°.
            angle = (138240 - angle) % 92160;
            cannonPosY -= 255;
            moveState = 2;
            vibrate(180);
            playSfx(3);
        } else if ((py - 1) < (bigSprite.tileHeight >> 1) && py + 1 >= (bigSprite.tileHeight >> 1)) {
            angle = (138240 - angle) % 92160;
            cannonPosY += 255;
            moveState = 2;
            vibrate(180);
            playSfx(3);
        }

        cannonX[0] = cannonPosX >> 8;
        cannonY[0] = cannonPosY >> 8;

        // Scroll the view to follow the cannon
        {
            // The view scrolls at cannonSpeed × dt >> 8 fixed-point units per call.
            int accel = cannonSpeed;
            accel = (accel * dt) >> 8;

            // viewPosX is the view offset in 24.8 fixed point, kept between (screenWidth − 176) and 0.
            // It only scrolls when the 176-pixel field is wider than the screen.
            if ((viewX > screenWidth - 176) && (cannonX[0] + viewX) > (screenWidth - (screenWidth >> 2))) {
                viewPosX -= accel;
                if ((viewPosX >> 8) < (screenWidth - 176)) {
                    viewPosX = (screenWidth - 176) << 8;
                }
            } else if (viewX < 0 && (cannonX[0] + viewX) < (screenWidth >> 2)) {
                viewPosX += accel;
                if (viewPosX > 0) {
                    viewPosX = 0;
                }
            }
            // Vertically the view follows once the cannon passes the middle of the screen. It is
            // clamped between screenHeight − trackLength and 0.
            if (viewY > (screenHeight - trackLength) && (cannonY[0] + viewY) > (screenHeight - (screenHeight >> 1))) {
                viewPosY -= accel;
                if ((viewPosY >> 8) < (screenHeight - trackLength)) {
                    viewPosY = (screenHeight - trackLength) << 8;
                }
            } else if (viewY < 0 && (cannonY[0] - cannonSprites[0].tileHeight + viewY) < (screenHeight >> 1)) {
                viewPosY += accel;
                if (viewPosY > 0) {
                    viewPosY = 0;
                }
            }

        }

        // Collisions are only tested while moving (moveState 1). Type 1, the finish, sets moveState
        // 4. Any other hit turns the heading by 180°.
        if (moveState == 1) {
            int bx = cannonPosX >> 8;
            int by = cannonPosY >> 8;
            int hazard = -1;

            for (int i = 0; i < colCount; i++) {
                // Types 0 and 1 match within ±4 pixels of y and half the big sprite's width plus a
                // quarter of the cannon's. Every other type, including the side-wall type 2, uses
                // the bird width and ±2 pixels.
                if (colType[i] == 1 || colType[i] == 0) {
                    // Close enough to the big sprite?
                    if (by >= (colY[i] - 4) && by <= (colY[i] + 4)) {
                        int halfW = bigSprite.tileWidth >> 1;
                        int pad = (cannonSprites[0].tileWidth >> 2);
                        if (bx >= (colX[i] - halfW - pad) && bx <= (colX[i] + halfW + pad)) {
                            hazard = colType[i];
                            break;
                        }
                    }
                } else {
                    // Close enough to a bird?
                    if (by >= (colY[i] - 2) && by <= (colY[i] + 2)) {
                        int halfW = birdSprite.tileWidth >> 1;
                        if (bx >= (colX[i] - halfW) && bx <= (colX[i] + halfW)) {
                            hazard = colType[i];
                            break;
                        }
                    }
                }
            }

            // If nothing was hit, check the enemy cannons
            if (hazard == -1) {
                // Only the two enemy cannons, slots 1 and 2, are tested. A hit on either is
                // reported as hazard 3.
                for (int i = 1; i < 3; i++) {
                    int halfVert = cannonSprites[i].tileHeight >> 1;
                    int halfHorz = cannonSprites[i].tileWidth >> 1;
                    if (by >= (cannonY[i] - halfVert - 2) && by <= (cannonY[i] + halfVert + 2)) {
                        if (bx >= (cannonX[i] - halfHorz) && bx <= (cannonX[i] + halfHorz)) {
                            hazard = 3;
                            break;
                        }
                    }
                }
            }

            // Apply hazard outcome
            if (hazard == 1) {
                moveState = 4;
            } else if (hazard != -1) {
                moveState = 2;
                vibrate(180);
                playSfx(3);
                // Adding 46080 turns the heading by 180 degrees, and the result is kept within one
                // turn.
                angle = (angle + 46080) % 92160;
            }
        }

        viewX = viewPosX >> 8;
        viewY = viewPosY >> 8;
    }

    /**
     * Lays out the collision rows for one level from top to bottom, sorts them by y, places the
     * enemy cannons and resets the player cannon and view. It finishes with updateHeading(0), so
     * the pixel fields match the reset state.
     */
    private static void buildTrack(int level) {
        // Defaults and difficulty scaling
        trackLength = 280 + (280 * difficulty[level] >> 2);

        // Wall rows and bird rows stop being added once the last row reaches this y.
        int hazardFloor = (trackLength - bigSprite.tileHeight - finishSprite.tileHeight - 30);

        // Entry row
        colX[0] = 88 - (bigSprite.tileWidth >> 1);
        colY[0] = bigSprite.tileHeight;
        colType[0] = 0;
        colCount = 1;

        // Side walls (alternate left/right)
        for (int i = 1; i < 59 && colY[i - 1] < hazardFloor; i++) {
            colType[i] = 2;
            if ((i & 0x1) == 0) {
                colX[i] = (bigSprite.tileWidth >> 1) + (exitSprite.tileWidth >> 1) + randomScaled(birdSprite.tileWidth);
            } else {
                colX[i] = 176 - (bigSprite.tileWidth >> 1) - (exitSprite.tileWidth >> 1) - randomScaled(birdSprite.tileWidth);
            }
            colY[i] = colY[0] + i * (bigSprite.tileHeight >> 1) + randomScaled(birdSprite.tileWidth);
            colCount++;
        }

        // Bird patterns
        final int firstRow = colCount;
        // The first bird row is always placed. Odd offsets place a left-and-right pair around x 88
        // that share the jitter j, and even offsets place a single bird near the centre. Row
        // spacing is 2 × birdHeight − 2 × difficulty, so harder levels pack the rows closer
        // together.
        for (int i = colCount; i < 59 && (i == firstRow || colY[colCount - 1] < hazardFloor - bigSprite.tileHeight); i++) {
            if ((i - firstRow & 0x1) == 1) {
                int j = randomScaled(birdSprite.tileWidth);

                colType[colCount] = 3 + randomScaled(3);
                colX[colCount] = 88 - birdSprite.tileWidth - 4 - (birdSprite.tileWidth >> 1) + j;
                colY[colCount] = colY[0] * 2 + (i - firstRow) * ((birdSprite.tileHeight * 2) - (difficulty[level] * 2));
                colCount++;

                colType[colCount] = 3 + randomScaled(3);
                colX[colCount] = 88 + birdSprite.tileWidth + 4 - (birdSprite.tileWidth >> 1) + j;
                colY[colCount] = colY[0] * 2 + (i - firstRow) * ((birdSprite.tileHeight * 2) - (difficulty[level] * 2)) - randomScaled(birdSprite.tileHeight >> 2);
                colCount++;
            } else {
                colType[colCount] = 3 + randomScaled(3);
                colX[colCount] = 88 - birdSprite.tileWidth + randomScaled(birdSprite.tileWidth << 1);
                colY[colCount] = colY[0] * 2 + (i - firstRow) * ((birdSprite.tileHeight * 2) - (difficulty[level] * 2));
                colCount++;
            }
        }

        // Finish marker (center)
        colX[colCount] = 88;
        colY[colCount] = trackLength - (bigSprite.tileHeight >> 3) - finishSprite.tileHeight;
        colType[colCount] = 1;
        colCount++;

        // Sort by Y
        for (int i = 0; i < colCount; i++) {
            for (int j = i; j < colCount; j++) {
                if (colY[i] > colY[j]) {
                    int ty = colY[i];
                    colY[i] = colY[j];
                    colY[j] = ty;

                    int tx = colX[i];
                    colX[i] = colX[j];
                    colX[j] = tx;

                    int ttype = colType[i];
                    colType[i] = colType[j];
                    colType[j] = ttype;
                }
            }
        }

        // Place enemy cannons left/right near the finish zone
        cannonX[1] = 44;
        cannonY[1] = trackLength - finishSprite.tileHeight - (finishSprite.tileHeight >> 2);
        cannonX[2] = 132;
        cannonY[2] = trackLength - finishSprite.tileHeight - (finishSprite.tileHeight >> 2);

        // Reset cannon kinematics
        randomScaled(2);
        angle = 0;

        // The top speed rises with level and is capped at 255. For example, difficulty 4 gives 160.
        maxCannonSpeed = 128 + (difficulty[level] << 3);
        if (maxCannonSpeed > 255) {
            maxCannonSpeed = 255;
        }

        cannonSpeed = 0;
        cannonPosX = (88 + (cannonSprites[0].tileHeight >> 1)) << 8;
        cannonPosY = (bigSprite.tileHeight + (finishSprite.tileHeight >> 2)) << 8;

        // View origin offset
        viewPosX = -(176 - screenWidth) << 7;
        viewPosY = 0;

        // dt 0 derives cannonX, viewX and viewY from the reset state. The velocity terms are
        // multiplied by dt.
        updateHeading(0);
    }

    /**
     * Rotates cannonSprites and frameImages together so the sprite for level to reaches slot 0. It
     * then builds that level's course and switches currentPlayer and the page score, inside the
     * same gameState2 and buffer guard used for loading.
     */
    private static void rotateEnemies(int to) {
        setBuffer(0);
        int prev = gameState2;
        gameState2 = 99;

        // Number of left rotations that bring slot `to` to the front. Adding 3 keeps the value
        // non-negative; for example, currentPlayer 2 and to 0 give (0+3−2)%3 = 1. This must run before
        // currentPlayer is overwritten.
        int moves = (to + 3 - currentPlayer) % 3;
        for (int i = 0; i < moves; i++) {
            TileSheet spr = cannonSprites[0];
            Image img = frameImages[0];
            for (int j = 0; j < 3; j++) {
                if (j < 2) {
                    cannonSprites[j] = cannonSprites[j + 1];
                    frameImages[j] = frameImages[j + 1];
                } else {
                    cannonSprites[j] = spr;
                    frameImages[j] = img;
                }
            }
        }

        // The track is built for the new level before currentPlayer changes.
        buildTrack(to);

        currentPlayer = to;
        setPageScore(scores[currentPlayer]);

        gameState2 = prev;
        setBuffer(-1);
    }


}
