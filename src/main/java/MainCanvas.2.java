/*
 * Runs a belt-assembly game on a looped conveyor of part words. resetBelt fills the belt with
 * shuffled parts, and update advances the belt, player and shots on each frame; a grab shot moves
 * the part it hits into slots 0-2. A finished figure or a special part starts an animation, which
 * copies the slots into releasedSlots and clears them. finishAnimation then counts the result
 * toward the level, or, after a penalty, puts the blocking parts back on the belt. All state is
 * static and shared between these methods, and positions use 8.8 fixed point (pixels << 8).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {

    private static long[] longValues;
    private static int[] intValues;
    private static int[] valueTable;
    private static boolean[] flags;
    private static int[] numbers;
    private static int[] entries;
    private static int counter = 0;
    private static int[] cache = null;
    private static int step = 1;
    private static boolean[] states;
    private static Image image;
    private static int total;
    private static int amount;
    private static int size;
    private static int span;
    private static int tickCount;
    private static int slotEnd = 3;
    /**
     * Index where the search for a free slot starts when a grabbed part does not fit; it is set on
     * every successful grab.
     */
    private static int slotStart = 0;
    private static boolean finished;
    private static boolean active;
    private static int timer;
    private static int gameMode;
    private static int margin;
    private static int padding;
    private static int playState;
    private static int beltY;
    private static int[][] partSizes;
    /**
     * Screen x of the belt's left edge, used to map a shot's x to a belt place and to clamp the
     * player.
     */
    private static int beltLeft;
    private static int slotCount;
    /**
     * Always beltItemCount * 18 pixels, recomputed after every insertion or removal of a place.
     */
    private static int beltLength;
    private static int beltItemCount;
    // Belt items: bits 0-3 part type (9 = empty), bits 4-7 rotation, bits 8-11 part index.
    private static int[] beltItems;
    /**
     * Belt offset in 1/256 pixel; update wraps it once its pixel value passes beltLength.
     */
    private static int beltScroll;
    private static int beltSpeed;
    /**
     * Counts down by elapsed; while nonzero neither kind of shot can be fired.
     */
    private static int fireCooldown;
    private static int[] shotTypes;
    private static int[] shotX;
    private static int[] shotY;
    /**
     * Fixed point; playerX >> 8 is the pixel column a new shot starts from.
     */
    private static int playerX;
    /**
     * Copies of belt item words held by the assembly slots; a low nibble of 9 marks an empty slot.
     */
    private static int[] slots;
    /**
     * While nonzero the belt slows to a stop and shots pass the belt without hitting; when it runs
     * out, animation mode 3 starts.
     */
    private static int penaltyTimer;
    private static int lastRotation;
    /**
     * Snapshot of slots taken by startAnimation, read by the mode 1 slide and by finishAnimation.
     */
    private static int[] releasedSlots;
    private static int animRotation;
    private static int animDistance;
    private static int animMode;
    private static boolean animDone;
    private static int animSpeed;
    /**
     * Per-slot slide distance in fixed point, clamped during mode 1 from partSizes of the middle
     * part.
     */
    private static int[] slotOffsets;
    private static int difficulty;
    /**
     * For figure types 0-2, how many more completed figures each needs; the level ends when all
     * three reach zero.
     */
    private static int[] partsLeft;
    private static TileSheet partSheet;
    private static TileSheet shotSheet;
    private static int scrollX;
    private static int[] effectY;
    private static int[] effectX;
    private static int[] effectTimes;
    private static int[] effectTypes;
    private static TileSheet effectSheet;
    private static int[][] modeTable;
    private static int levelsPlayed;
    private static int levelIndex;
    private static int[] levelNumbers;
    private static int[] levelAttempts;
    private static int pendingScreen;
    private static volatile int gameState;
    private static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    private static volatile int heldDirection;
    private static volatile int lastKeyCode;
    private static volatile int lastGameAction;

    /**
     * Rebuilds the belt for the current difficulty, and sets partsLeft one lower than the number
     * of sets added per type. Example, difficulty 3: 3 sets each of types 0, 1 and 2 plus one
     * special part gives 9+9+6+1 = 25 places, beltLength 450, and partsLeft {2,2,2}.
     */
    private static void resetBelt()
    {
        beltItemCount = 0;
        addParts(0);
        addParts(1);
        addParts(2);
        addParts(3 + random(2));
        partsLeft[0] = 1;
        partsLeft[1] = 1;
        partsLeft[2] = 1;

        addParts(0);
        addParts(1);
        addParts(2);
        for (int i = 0; i < (difficulty >> 1); i++) {
            addParts(0);
            partsLeft[0]++;
        }

        for (int i = 0; i < (difficulty - 1) >> 1; i++) {
            addParts(1);
            partsLeft[1]++;
            addParts(2);
            partsLeft[2]++;
        }

        for (int i = 0; i < difficulty >> 2; i++) {
            addParts(3 + random(2));
        }

        beltLength = beltItemCount * 18;
        beltScroll = 0;
        beltSpeed = 0;
        fireCooldown = 0;
        animMode = 0;
        // The player starts centred (width << 7 is half the width in fixed point), except at
        // widths 352 and 208, where it starts at three quarters; at 208 that is 156 << 8.
        if ((screenWidth != 352) && (screenWidth != 208)) {
            playerX = screenWidth << 7;
        } else {
            playerX = (screenWidth - (screenWidth >> 2)) << 8;
        }

        for (int i = 0; i < slotCount; i++) {
            slots[i] = 9;
        }

        lastRotation = 0;
        penaltyTimer = 0;

        for (int i = 0; i < 8; i++) {
            shotTypes[i] = 0;
        }
    }

    /**
     * Sets gameState to 99 while the belt is rebuilt and restores the caller's state afterwards,
     * so nothing else runs on a half-built belt.
     */
    private static void startLevel(int level)
    {
        setLoading(0);
        int previousState = gameState;
        gameState = 99;
        resetBelt();
        levelIndex = level;
        showEvent(levelNumbers[levelIndex]);
        gameState = previousState;
        setLoading(-1);
    }

    /**
     * True only when every slot's type nibble is 9.
     */
    private static boolean slotsEmpty()
    {
        for (int i = 0; i < slotCount; i++) {
            if ((slots[i] & 15) != 9) {
                return false;
            }
        }

        return true;
    }

    /**
     * Types 0-2 pick frame type * slotCount + part index, and special types 3 and 4 pick frame
     * type + 5. With three slots, type 1 part 2 is frame 5 and type 4 is frame 9. The rotation
     * nibble is passed on as the frame's transform.
     */
    private static void drawPart(int x, int y, int item)
    {
        int type;
        if ((type = item & 15) <= 2) {
            partSheet.drawFrame(graphics, x, y, type * slotCount + (item >> 8 & 15), 0, item >> 4 & 15, false);
            return;
        }
        partSheet.drawFrame(graphics, x, y, type + 8 - 3, 0, item >> 4 & 15, false);
    }

    /**
     * Reads one 4-bit field of a belt item; shift 0 gives the type, 4 the rotation and 8 the part
     * index.
     */
    private static int getItemField(int shift, int index)
    {
        return beltItems[index] >> shift & 15;
    }

    /**
     * Clears the nibble before OR-ing, but value is not masked, so callers must pass 0-15; the
     * rotation update masks with & 3 for this reason.
     */
    private static void setItemField(int shift, int index, int value)
    {
        beltItems[index] &= ~(15 << shift);
        beltItems[index] |= value << shift;
    }

    /**
     * Searches slots 0-6 for a free entry and falls through to slot 7; when all eight are busy, no
     * shot is made.
     */
    private static void fireShot(int x, int type)
    {
        int i;
        for (i = 0; (i < 7) && (shotTypes[i] != 0); i++) {
            ;
        }

        if (shotTypes[i] == 0) {
            shotTypes[i] = type;
            shotX[i] = x;
            // Addition binds tighter than the shift, so the shot starts just below the screen, at
            // (screenHeight + frame height) << 8.
            shotY[i] = screenHeight + shotSheet.frameHeight << 8;
        }
    }

    /**
     * Inserts one set of parts of the given type: three parts for types 0 and 1, two for type 2
     * and one for special types 3 and up. Each part gets its part index and a random rotation.
     */
    private static void addParts(int type)
    {
        int count;
        if (type == 2) {
            count = 2;
        } else {
            count = type >= 3 ? 1 : 3;
        }

        for (int part = 0; part < count; part++) {
            // The count is raised first, so random's bound includes the new last place; places
            // from position on shift right by one.
            int position = random(++beltItemCount);

            int i;
            for (i = beltItemCount - 1; i > position; i--) {
                beltItems[i] = beltItems[i - 1];
            }

            // Starting from 9 leaves the rotation and index nibbles zero before the fields are
            // set.
            beltItems[position] = 9;
            setItemField(0, position, type);
            setItemField(8, position, part);
            setItemField(4, position, random(4));
        }

    }

    /**
     * Any running animation is finished first, so its releasedSlots are accounted for before they
     * are overwritten. The slots then move into releasedSlots and are emptied.
     */
    private static void startAnimation(int mode)
    {
        if (animMode != 0) {
            finishAnimation();
        }

        animMode = mode;
        animDistance = 0;
        animRotation = lastRotation;
        animDone = false;
        animSpeed = 0;

        for (int i = 0; i < slotCount; i++) {
            slotOffsets[i] = 0;
            releasedSlots[i] = slots[i];
            slots[i] = 9;
        }

    }

    /**
     * Advances one frame of elapsed time. In order it sets belt speed, drops surplus empty places,
     * scrolls the belt and moves the player. It then fires, moves and resolves shots, counts the
     * timers down, and steps any running animation.
     */
    private static void update(int elapsed)
    {
        if (penaltyTimer == 0) {
            if (beltSpeed < 240) {
                beltSpeed += elapsed >> 1;
                if (beltSpeed > 240) beltSpeed = 240;
            }
        } else {
            if (beltSpeed > 0) {
                beltSpeed -= elapsed >> 1;
                if (beltSpeed < 0) beltSpeed = 0;
            }
        }

        // Drop empty belt places that are off to the right while the belt is long enough.
        for (int i = beltItemCount - 1; i >= 0; i--) {
            // The loop runs from the end, so a removal only shifts indices that have already been
            // visited.
            if (getItemField(0, i) != 9) {
                continue;
            }

            if (beltItemCount <= 8) {
                continue;
            }

            // Pixel position of place i on the looped belt; places past beltLength - 18 are drawn
            // wrapped to the left end.
            int x = i * 18 + (beltScroll >> 8);
            boolean wrapped = false;
            if (x > beltLength - 18) {
                x -= beltLength;
                wrapped = true;
            }

            if (x < 108) {
                continue;
            }

            // Removing a wrapped place pulls the scroll back by one place (4608 = 18 << 8).
            if (wrapped) {
                beltScroll -= 4608;
            }

            for (int j = i; j < beltItemCount - 1; j++) {
                beltItems[j] = beltItems[j + 1];
            }

            beltItemCount--;

            beltLength = beltItemCount * 18;
        }

        // Example: beltSpeed 240, difficulty 1 and elapsed 16 give (240 + 16) * 16 * 18 >> 10 =
        // 72, which is 72/256 of a pixel.
        beltScroll += (beltSpeed + (difficulty << 4)) * elapsed * 18 >> 10;
        if (beltScroll >> 8 > beltLength) {
            beltScroll -= (beltLength << 8);
        }

        // Moves 18 fixed-point units per elapsed unit; both directions clamp to keep the player
        // within the belt's range.
        if (heldDirection == 4) {
            playerX -= elapsed * 18;
            if (playerX < ((beltLeft + 18) << 8)) {
                playerX = (beltLeft + 18) << 8;
            }
        }

        if (heldDirection == 2) {
            playerX += elapsed * 18;
            if (playerX > ((screenWidth - 18) << 8)) {
                playerX = (screenWidth - 18) << 8;
            }
        }

        // Key 8 or fire: shot that rotates a part.
        if ((fireCooldown == 0) && ((lastKeyCode == 56) || (lastGameAction == 3) || (lastGameAction == 9))) {
            fireShot(playerX >> 8, 1);
            fireCooldown = 500;
            onShot();
        }

        // Key 2 or up: shot that grabs a part.
        if ((fireCooldown == 0) && ((lastKeyCode == 50) || (lastGameAction == 1))) {
            // The rotate check above sets fireCooldown first, so a frame that matches both only
            // fires the rotate shot.
            fireShot(playerX >> 8, 2);
            fireCooldown = 500;
            onShot();
        }

        // Shots rise 32 fixed-point units per elapsed unit (1/8 pixel).
        int travel = elapsed << 5;
        for (int shot = 0; shot < 8; shot++) {
            if (shotTypes[shot] == 0) {
                continue;
            }

            // A hit needs the shot to cross the belt centre line (beltY + 9) during this frame, so
            // each shot is tested against the belt once.
            if ((penaltyTimer == 0) && (shotY[shot] >> 8 >= beltY + 9) && (shotY[shot] - travel >> 8 <= beltY + 9)) {
                int index;
                // Adding beltLength keeps the numerator non-negative. Example: length 450, shot x
                // 100, scroll 30 and left 10 give 510 / 18 = 28, which wraps to place 3 of 25.
                if ((index = (beltLength + shotX[shot] - (beltScroll >> 8) - beltLeft) / 18) >= beltItemCount) {
                    index -= beltItemCount;
                }

                // A shot over an empty place is not consumed and keeps rising.
                if (getItemField(0, index) != 9) {
                    if (shotTypes[shot] == 1) {
                        setItemField(4, index, getItemField(4, index) + 1 & 3);
                    } else {
                        boolean placed = false;
                        int type = getItemField(0, index);
                        int part = getItemField(8, index);
                        int rotation = getItemField(4, index);

                        int firstSlot = 0;
                        int lastSlot = 2;
                        // Rotations 2 and 3 mirror the figure, so part 0 goes to slot 2 and part 2
                        // to slot 0.
                        if ((rotation == 2) || (rotation == 3)) {
                            firstSlot = 2;
                            lastSlot = 0;
                        }

                        // A special part is taken only into an entirely empty assembly, in the
                        // middle slot.
                        if (type >= 3) {
                            if (slotsEmpty()) {
                                if ((slots[1] & 15) == 9) {
                                    slots[1] = beltItems[index];

                                    placed = true;
                                }

                            }

                        } else {
                            switch (part) {
                                case 0:

                                    // Part 0 fits if the slots are empty, or if the middle or the
                                    // last-end slot already holds the same type at the same
                                    // rotation.
                                    if (!slotsEmpty()
                                            && (((slots[1] & 15) != type) || ((slots[1] >> 4 & 15) != rotation))
                                            && (((slots[lastSlot] & 15) != type) || ((slots[lastSlot] >> 4 & 15) != rotation))) {
                                        break;
                                    }

                                    if ((slots[firstSlot] & 15) == 9) {
                                        slots[firstSlot] = beltItems[index];

                                        placed = true;
                                    }

                                    break;
                                case 1:

                                    // The middle part fits next to a matching end part, or into
                                    // empty slots.
                                    if ((((slots[0] & 15) == type) && ((slots[0] >> 4 & 15) == rotation)) || (((slots[2] & 15) == type) && ((slots[2] >> 4 & 15) == rotation)) || (slotsEmpty())) {
                                        if ((slots[1] & 15) == 9) {
                                            slots[1] = beltItems[index];

                                            placed = true;
                                        }

                                    }

                                    break;
                                case 2:

                                    // Part 2 is the mirror of part 0: it needs a matching middle
                                    // or first-end part and goes into the last-end slot.
                                    if (!slotsEmpty()
                                            && (((slots[1] & 15) != type) || ((slots[1] >> 4 & 15) != rotation))
                                            && (((slots[firstSlot] & 15) != type) || ((slots[firstSlot] >> 4 & 15) != rotation))) {
                                        break;
                                    }

                                    if ((slots[lastSlot] & 15) == 9) {
                                        slots[lastSlot] = beltItems[index];

                                        placed = true;
                                    }

                                    break;
                                default:
                                    break;
                            }

                        }

                        if (placed) {
                            // A type 2 figure uses only two slots: 0-1, or 1-2 when mirrored.
                            if (type == 2) {
                                slotEnd = 2;
                                slotStart = 0;
                                if ((rotation == 2) || (rotation == 3)) {
                                    slotEnd = 3;
                                    slotStart = 1;
                                }
                            } else {
                                slotEnd = 3;
                                slotStart = 0;
                            }

                            lastRotation = rotation;

                            boolean complete;
                            // A figure is complete when every slot is filled or, for two-part type
                            // 2, when the middle and one end hold type 2.
                            if (slotsEmpty()) {
                                complete = false;
                            } else if (((slots[1] & 15) == 2) && (((slots[0] & 15) == 2) || ((slots[2] & 15) == 2))) {
                                // A middle part of type 2 next to another one completes the figure.
                                complete = true;
                            } else {
                                complete = true;
                                for (int i = 0; i < slotCount; i++) {
                                    if ((slots[i] & 15) == 9) {
                                        complete = false;
                                    }
                                }
                            }

                            // Mode 1 slides the finished figure together; mode 2 ships a lone
                            // special part at once.
                            if (complete) {
                                startAnimation(1);
                                playSound(0);
                            } else if (type >= 3) {
                                startAnimation(2);
                                playSound(1 + random(2));
                            }
                        } else {
                            // A part that does not fit blocks a free slot and stops the belt for a while.
                            for (int slot = slotStart; (slot < slotCount) && (!placed); slot++) {
                                // The search starts at slotStart from the last successful grab; if
                                // no free slot is found, the part stays on the belt and no penalty
                                // starts.
                                if ((slots[slot] & 15) == 9) {
                                    slots[slot] = beltItems[index];

                                    placed = true;

                                    penaltyTimer = 1200;

                                    vibrate(180);

                                    playSound(3);
                                }

                            }

                        }

                        if (placed) {
                            setItemField(0, index, 9);
                        }

                    }

                    // Any hit on an occupied place uses up the shot, whether or not the part was
                    // taken.
                    shotTypes[shot] = 0;
                }
            }

            shotY[shot] -= travel;

            // Shots leave once 10 pixels above the top edge.
            if (shotY[shot] >> 8 < -10) {
                shotTypes[shot] = 0;
            }

        }

        if ((fireCooldown > 0) && ((fireCooldown -= elapsed) <= 0)) {
            fireCooldown = 0;
        }

        // When the penalty ends, mode 3 takes the blocking parts out of the slots so
        // finishAnimation can return them to the belt.
        if ((penaltyTimer > 0) && ((penaltyTimer -= elapsed) <= 0)) {
            playSound(4 + random(2));
            penaltyTimer = 0;

            startAnimation(3);
        }

        // Modes 2 and 3 skip the slide, so settled stays true and they accelerate at once.
        if (animMode != 0) {
            boolean settled = true;
            if (animMode == 1) {
                // The middle part's type chooses the partSizes row that limits each slot's slide.
                int kind = releasedSlots[1] & 15;
                int i;
                switch (animRotation) {
                    // Rotation 0 moves slots 0 and 1 toward slot 2: slot 0 stops at sizes[1] +
                    // sizes[2] + 2 pixels and slot 1 at sizes[2] + 1. Rotation 3 mirrors this, and
                    // rotations 1 and 2 leave the far end alone for type 2.
                    case 0:

                        for (i = 0; i < slotCount - 1; i++) {
                            slotOffsets[i] += elapsed << 3;
                        }

                        if (slotOffsets[0] >> 8 >= partSizes[kind][1] + partSizes[kind][2] + 2) {
                            slotOffsets[0] = partSizes[kind][1] + partSizes[kind][2] + 2 << 8;
                        } else {
                            settled = false;
                        }

                        if (slotOffsets[1] >> 8 >= partSizes[kind][2] + 1) {
                            slotOffsets[1] = partSizes[kind][2] + 1 << 8;
                        } else {
                            settled = false;
                        }

                        break;
                    case 1:

                        for (i = 1; i < slotCount; i++) {
                            slotOffsets[i] += elapsed << 3;
                        }

                        if (kind != 2) {
                            if (slotOffsets[2] >> 8 >= partSizes[kind][1] + partSizes[kind][2] + 2) {
                                slotOffsets[2] = partSizes[kind][1] + partSizes[kind][2] + 2 << 8;
                            } else {
                                settled = false;
                            }
                        }

                        if (slotOffsets[1] >> 8 >= partSizes[kind][1] + 1) {
                            slotOffsets[1] = partSizes[kind][1] + 1 << 8;
                        } else {
                            settled = false;
                        }

                        break;
                    case 2:

                        for (i = 0; i < slotCount - 1; i++) {
                            slotOffsets[i] += elapsed << 3;
                        }

                        if (kind != 2) {
                            if (slotOffsets[0] >> 8 >= partSizes[kind][1] + partSizes[kind][2] + 2) {
                                slotOffsets[0] = partSizes[kind][1] + partSizes[kind][2] + 2 << 8;
                            } else {
                                settled = false;
                            }
                        }

                        if (slotOffsets[1] >> 8 >= partSizes[kind][1] + 1) {
                            slotOffsets[1] = partSizes[kind][1] + 1 << 8;
                        } else {
                            settled = false;
                        }

                        break;
                    case 3:

                        for (i = 1; i < slotCount; i++) {
                            slotOffsets[i] += elapsed << 3;
                        }

                        if (slotOffsets[2] >> 8 >= partSizes[kind][1] + partSizes[kind][2] + 2) {
                            slotOffsets[2] = partSizes[kind][1] + partSizes[kind][2] + 2 << 8;
                        } else {
                            settled = false;
                        }

                        if (slotOffsets[1] >> 8 >= partSizes[kind][2] + 1) {
                            slotOffsets[1] = partSizes[kind][2] + 1 << 8;
                        } else {
                            settled = false;
                        }

                        break;
                    default:
                        break;
                }

            }

            // Once every slot has reached its limit, the speed rises; the sound plays only on the
            // first settled frame of mode 1, while animSpeed is still zero.
            if (settled) {
                if ((animSpeed == 0) && (animMode == 1)) {
                    playSound(1 + random(2));
                }

                animSpeed += elapsed << 1;
            }

            if (animSpeed > 1536) {
                animSpeed = 1536;
            }

            // At the 1536 cap with elapsed 16, the distance grows by 16 * 1536 * 18 >> 10 = 432,
            // about 1.7 pixels.
            animDistance += elapsed * animSpeed * 18 >> 10;
            if (animDone) {
                finishAnimation();
            }

        }

    }

    /**
     * Accounts for a finished animation and sets animMode back to 0. Mode 3 returns parts and
     * spends an attempt, which may end the level or the game. Other modes update partsLeft and
     * report events.
     */
    private static void finishAnimation()
    {
        if (animMode == 3) {
            // Put the blocking parts back onto the belt.
            for (int i = 0; i < slotCount; i++) {
                if ((releasedSlots[i] & 15) == 9) {
                    continue;
                }

                int item = releasedSlots[i];
                // Each returned part goes into the highest-indexed place drawn at x >= 108; if
                // none qualifies, that part is not reinserted.
                for (int position = beltItemCount - 1; position >= 0; position--) {
                    int x = position * 18 + (beltScroll >> 8);
                    boolean wrapped = false;
                    if (x > beltLength - 18) {
                        x -= beltLength;
                        wrapped = true;
                    }

                    if (x < 108) {
                        continue;
                    }

                    beltItemCount++;

                    if (wrapped) {
                        beltScroll += 4608;
                    }

                    for (int j = beltItemCount - 1; j > position; j--) {
                        beltItems[j] = beltItems[j - 1];
                    }

                    beltItems[position] = item;

                    beltLength = beltItemCount * 18;

                    break;
                }

            }

            // Running out of attempts ends the level: playState 8 above the mode's threshold in
            // modeTable, otherwise the next level or the end of the game.
            levelAttempts[levelIndex]--;
            if (levelAttempts[levelIndex] < 0) {
                if (levelNumbers[levelIndex] > modeTable[gameMode][4]) {
                    playState = 8;
                } else {
                    int next;
                    if ((next = nextLevel()) == -1) {
                        if (levelsPlayed > 1) {
                            pendingScreen = 11;
                            saveRecord(recordData(), -2, 0);
                        }

                        stopGame();
                        active = false;
                        finished = true;
                        gameState = 103;
                    } else {
                        // A next level at or below the current index means the list wrapped, so
                        // difficulty rises.
                        if (next <= levelIndex) {
                            difficulty++;
                        }

                        startLevel(next);
                        playState = 0;
                        lastGameAction = 0;
                    }
                }
            }
        } else {
            // The middle released part decides which figure type is credited; special parts and
            // empty slots are not counted.
            int type = releasedSlots[1] & 15;

            boolean exhausted = false;
            if (type != 9 && type < 3) {
                if (partsLeft[type] > 0) {
                    partsLeft[type]--;
                } else {
                    exhausted = true;
                }

                if ((partsLeft[0] == 0) && (partsLeft[1] == 0) && (partsLeft[2] == 0)) {
                    playState = 5;
                    showEvent(levelNumbers[levelIndex] + 3);
                    for (int i = 0; i < 8; i++) {
                        shotTypes[i] = 0;
                    }
                }
            }

            // For mode 1 the event fires once for each filled released slot, but only once when
            // that type had no parts left.
            if (animMode == 1) {
                if (!exhausted) {
                    for (int i = 0; i < slotCount; i++) {
                        if ((releasedSlots[i] & 15) != 9) {
                            showEvent(levelNumbers[levelIndex] + 1);
                        }
                    }
                } else {
                    showEvent(levelNumbers[levelIndex] + 1);
                }

            } else if ((releasedSlots[1] & 15) >= 3) {
                showEvent(levelNumbers[levelIndex] + 2);
            }

        }

        animMode = 0;
    }

    /**
     * Takes the first free of eight effect entries, in the same way as fireShot. An effect whose x
     * lies more than half a frame height left of the view is forced to type 1.
     */
    private static void spawnEffect(int x, int y, int type)
    {
        int i;
        for (i = 0; (i < 7) && (effectTypes[i] != 0); i++) {
            ;
        }

        if (effectTypes[i] == 0) {
            effectTypes[i] = type;
            effectX[i] = x;

            if (scrollX + effectX[i] < -(effectSheet.frameHeight >> 1)) {
                effectTypes[i] = 1;
            }

            effectTimes[i] = 0;

            if (effectTypes[i] == 1) {
                effectY[i] = 36;
                return;
            }

            // Other types get a wave offset from the row 36 baseline; the angle steps 80 degrees
            // per entry. For example, tickCount 100 with entry 2 gives (200 + 160) % 360 = 0.
            effectY[i] = 36 + ((72 - effectSheet.frameWidth) * sin(((tickCount << 1) + i * 80) % 360) >> 9);
        }

    }

}
