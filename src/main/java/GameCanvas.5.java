import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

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
    private static boolean[] instantCells;
    private static int[] fromValues;
    private static int[] gridY;
    private static int[] colOffsets;
    private static int seed = 0;
    private static int[] cache = null;
    private static boolean[] visited;
    private static int gridColumns;
    private static int gridOffsetX;
    private static int gridOffsetY;
    private static int fadeLevel = -64; // fade progress, -64 (clear) to 576 (fully covered)
    private static int fadeState = 0;   // 0=none, 1=in, 2=out
    private static int fadeResult = -1; // value returned once the fade completes
    private static int cellX;
    private static int cellSize;
    private static Image background2;
    private static int originX;
    private static int originY;
    private static Sprite currentArchive;
    private static int[] choiceValues;
    private static int[] cooldowns;

    private static int[][] choiceRows = {
        { 35, 58, 87 },
        { 38, 55, 89 },
    };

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
    private static int ballY;
    private static int counterV;
    private static int frameHeight;
    private static int currentPanel;
    private static int cursorY;
    private static int charge;

    private static int menuIndex;
    private static Image backBuffer;
    private static Image cloudImage;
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
    private static int lineIndex;
    private static int currentIndex;
    private static int[] levelLimits;
    private static int[] levelWaits;
    private static String appProperty;
    private static boolean pendingLink;
    private static int lastMenuIndex;
    private static byte[][] byteTable;
    private static int codeBase;
    private static int codeMask;
    private static int codeShift;
    private static int codeCount;
    private static int[] codeValues;
    private static int codeResult;
    private static boolean codeReady;
    private static int pendingDialog;
    private static char[] nameChars;
    private static int dataCheck;
    private static boolean dataDirty;
    private static boolean dataLoaded;
    private static int dataVersion;
    private static long dataStamp;
    private static int endCode;
    private static int frameLimit;
    private static boolean soundFlag;
    private static boolean musicOn2;
    private static int musicVolume;
    private static int highScore;
    private static GameCanvas instance;
    private static GameMIDlet midlet;
    private static volatile int gameState;
    private static int nextState;
    private static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    private static volatile int direction;
    private static volatile int actionCode;
    private static boolean vibrateOn;

    private static void initStage(int level) {
        // Bar length in pixels: size 1 gives 28 * 9 = 252, and size 3 gives (28 + 4) * 9 = 288.
        // When the bar is taller than baseY, barOffset holds the part above the screen.
        barWidth = (28 + ((levelSizes[level] - 1) << 1)) * 9;
        barTop = baseY - barWidth;
        barOffset = 0;
        if (barTop < 0) { barOffset = -barTop; }
        int lvl = level;
        jumpVel = 0; jumpY = 0; jumpLanded = false;
        trackPos = 0;
        // swingX is 8.8 fixed point and starts just past the right edge of the 162-pixel lane.
        swingX = (162 + flagSprite.width) << 8;
        swingPos = 27 * ((levelSizes[lvl] - 1) >> 1);
        trackLength = 1; swingDir = -1;
        menuAnim = 0; menuDelay = 0; bonusTimer2 = 0; bumpActive = false; bumpPower = 0; bumpHeight = 0; bumpVel = 0;
        for (int idx = 0; idx < 8; idx++) { bubbleKinds[idx] = 0; }
        // There are 1 + size / 2 bubbles, placed at 18 * (7 + 2 * idx): 126, 162, 198 and so on.
        // The first is kind 1 when the size is even, and all are kind 1 for size 1. Kind 2 bubbles
        // are moved sideways by updateOrbit.
        for (int idx = 0; idx < (1 + levelSizes[level] / 2); idx++) {
            if ((idx == 0 && levelSizes[level] % 2 == 0) || levelSizes[level] == 1) {
                spawnBubble(((7 + (idx << 1)) * 9) << 1, 0, 1);
            } else {
                spawnBubble(((7 + (idx << 1)) * 9) << 1, 0, 2);
            }
        }
    }

    private static void loadStage(int stage) {
        // gameState is parked at 99 while loading and restored afterwards. The old sprites are
        // dropped and collected before the new images are decoded. A stage outside 0 to 2 leaves
        // both sprites null.
        setOverlayFrame(0); int savedState = gameState; gameState = 99; initStage(stage); ballSprite2 = null; bodySprite = null;
        System.gc(); openArchive("/g5.bin");
        switch (stage) {
            case 0: ballSprite2 = new Sprite(3, 1,
                                    loadImage("/g5.bin", 1, 0, 0));
                                bodySprite = new Sprite(3, 1,
                                    loadImage("/g5.bin", 0, 0, 0));
                                break;
            case 1: ballSprite2 = new Sprite(3, 1,
                                    loadImage("/g5.bin", 0, 0, 0));
                                bodySprite = new Sprite(3, 1,
                                    loadImage("/g5.bin", 1, 0, 0));
                                break;
            case 2: ballSprite2 = new Sprite(3, 1,
                                    loadImage("/g5.bin", 0, 0, 0));
                                bodySprite = new Sprite(3, 1,
                                    loadImage("/g5.bin", 2, 0, 0));
                                break;
        }
        closeArchive(); currentIndex = stage;
        setScore(levelLimits[currentIndex]);
        gameState = savedState; setOverlayFrame(-1);
    }

    private static void updatePlayer(int dt) {
        if (actionState == 1 && direction == 1 && !bumpActive && bumpPower == 0) {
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
            // bonusTimer2, capped at 2560, which the jump below spends.
            if (bumpHeight <= bumpPower) {
                int bump = bumpPower - bumpHeight;
                bumpPower = bumpHeight;
                if ((bonusTimer2 += bump) > 2560) { bonusTimer2 = 2560; }
            }
        }
        // Holding direction 9 spends the bonus to accelerate upward at 2 * dt per tick, capped at
        // -1792. Otherwise gravity pulls back down with the same cap.
        if (actionState == 1 && bonusTimer2 > 0 && !jumpLanded && direction == 9) {
            if ((bonusTimer2 -= dt) < 0) { bonusTimer2 = 0; }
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
                jumpY = 0; musicOn = false;
                if ((jumpVel -= 256) < 0) { jumpVel = 0; }
                if (jumpVel >> 1 < 64) {
                    jumpVel = 0;
                    if (actionState == 2) {
                        actionState = 3;
                        // A capture that settles on the ground uses up one of the level's waits
                        // and moves to state 3.
                        levelWaits[currentIndex]--;
                        playSfx(4 + nextRandomBelow(2));
                        actionCode = 0;
                    }
                    if (actionState == 4) {
                        actionState = 5; actionCode = 0;
                    }
                } else { jumpVel = -(jumpVel >> 1); }
            }
            if (jumpLanded && (jumpY >> 9) >= 0) { jumpLanded = false; }
            int offset = barOffset;
            if (actionState == 2 && (currentIndex == 0 || currentIndex == 1)) {
                offset += (bodySprite.height >> 2);
            }
            if (baseY - bodySprite.height + offset + (jumpY * 9 >> 9) < 0) {
                // Pins the sprite's top exactly at screen row 0 by inverting the pixel mapping
                // jumpY * 9 >> 9.
                jumpY = ((bodySprite.height - baseY - offset) << 9) / 9;
                // In state 1, only a ceiling hit faster than -1568 counts as a capture; slower
                // hits just lose their upward speed.
                if (actionState == 1 && jumpVel < -1568) {
                    actionState = 2; setAngle(180);
                    playSfx(3);
                    if (currentIndex == 0 || currentIndex == 1) {
                        jumpY -= ((bodySprite.height << 7)) / 9;
                    }
                }
                if (jumpVel < 0) { jumpVel = 0; }
            }
        }
        if (musicOn && jumpY >> 8 == 0) { musicOn = false; }
        if (trackLength > 0) {
            if (actionState == 1) { trackLength -= dt; }
            if (trackLength <= 0) {
                // When the countdown runs out, the flag is queued to drop by 6912, which is 27
                // pixels in 8.8 fixed point (27 << 8). The branch below feeds this into swingPos
                // at dt * 9 / 2 per tick.
                trackLength = 0; trackPos = (6912);
            }
        } else if (trackPos > 0) {
            int step;
            if ((step = (dt * 9 >> 1)) > trackPos) {
                step = trackPos;
            }
            trackPos -= step;
            swingPos += step;
        } else {
            swingX += (swingDir * dt * 9);
            // Once the flag is within 54 pixels of the bar's end, it parks at the centre. (162 -
            // width) << 7 is half the travel in 8.8, and while it sits there neither edge test
            // below fires, so it stops reversing.
            if (swingPos >> 8 > barWidth - 54) {
                if (swingDir == 1 && (swingX >> 8) >= ((162 - flagSprite.width) >> 1)) {
                    swingX = ((162 - flagSprite.width) << 7);
                } else if (swingDir == -1 && (swingX >> 8) <= ((162 - flagSprite.width) >> 1)) {
                    swingX = ((162 - flagSprite.width) << 7);
                }
            }
            if (swingDir == -1 && (swingX >> 8) <= 0) {
                swingX = 0; swingDir = -swingDir;
                // Each edge turn restarts the pause before the next drop. The pause shrinks by 500
                // ms per level size, so size 3 gives 5000, and size 13 or more is held at 1.
                if ((trackLength = 6000 - (((levelSizes[currentIndex]) - 1) * 500)) < 1) {
                    trackLength = 1;
                }
            } else if (swingDir == 1 && (swingX >> 8) >= (162 - flagSprite.width)) {
                swingX = (162 - flagSprite.width) << 8; swingDir = -swingDir;
                if ((trackLength = 6000 - (((levelSizes[currentIndex]) - 1) * 500)) < 1) {
                    trackLength = 1;
                }
            }
        }
        int landY = (baseY - (bodySprite.height >> 1)) + (jumpY * 9 >> 9);
        if (actionState == 1) {
            if (screenWidth - 162 + (swingX >> 8) + flagSprite.width > menuStep       && screenWidth - 162 + (swingX >> 8) < menuStep
                    && barTop + (swingPos >> 8) + flagSprite.height > landY              && barTop + (swingPos >> 8) < landY) {
                actionState = 2; setAngle(180);
                playSfx(3);
                if(currentIndex == 0 || currentIndex == 1 || currentIndex == 2)
                    { jumpY -= (bodySprite.height << 7) / 9; }
            }
        }
        for (int k = 0; k < 8; k++) {
            // musicOn blocks further pickups until the body is back near the ground, so one pass
            // cannot collect two bubbles. A body moving at |jumpVel| >= 448 passes through without
            // collecting.
            if (!musicOn && bubbleKinds[k] != 0 && actionState == 1
                    && screenWidth - 162 + bubbleSizes[k] + (quitSprite.width >> 1) > menuStep       && screenWidth - 162 + bubbleSizes[k] - (quitSprite.width >> 1) < menuStep
                    && barTop + bubbleX[k] + (quitSprite.height >> 1) > landY                && barTop + bubbleX[k] - (quitSprite.height >> 1) < landY
                    && absValue(jumpVel) < (14 << 5)) {
                if (bubbleKinds[k] == 1) {
                    setScore(levelLimits[currentIndex] + 1);
                } else { setScore(levelLimits[currentIndex] + 2); }
                musicOn = true; playSfx(1 + nextRandomBelow(2)); bubbleKinds[k] = 0; boolean hasLeft = false;
                for (int probe = 0; probe < 8; probe++) {
                    if (bubbleKinds[probe] != 0) { hasLeft = true; break; }
                }
                // the stage ends once every bubble is collected
                if (!hasLeft) {
                    actionState = 5; actionCode = 0;
                }
            }
        }
        int top;
        // Row 126 is the camera's target line. Above it, the view scrolls up at a rate
        // proportional to the distance, never past barOffset; below it, the view scrolls back
        // toward 0. menuAnim is 8.8 and menuDelay is its whole-pixel part.
        int probe = (top = baseY - bodySprite.height + (jumpY * 9 >> 9)) + menuDelay;
        int scaled = dt * 9;
        if (menuDelay - barOffset < 0 && probe < 126) {
            if (((menuAnim += scaled * absValue(126 - probe) >> 2) >> 8) - barOffset > 0) {
                menuAnim = barOffset << 8;
            }
        } else if (menuDelay > 0 && probe > 126) {
            int desc = scaled * absValue(probe - 252 + 126) >> 2;
            if ((menuAnim -= desc) < 0) { menuAnim = 0; }
        }
        menuDelay = menuAnim >> 8;
    }

    private static void updateOrbit() {
        for (int i = 0; i < 8; i++) {
            if (bubbleKinds[i] == 2) {
                int mid  = 9 * 9;
                int half  = (162 - quitSprite.width);
                // The angle advances 2 degrees per 44 ms step of cursorX. Each bubble runs 80
                // degrees out of phase with the one before it, swinging about x = 81.
                int angle = ((cursorX << 1) + i * 80) % 360;

                bubbleSizes[i]   = mid + (half * sinDegrees(angle) >> 9);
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
                            instance.pauseGame();
                            try { ((MIDlet) midlet).platformRequest(appProperty); } catch (Exception ex) { /* accepted */ }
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
        if (gameState == 108) { showMainMenu(); return; }
    }

    private static void showMainMenu() {
        initMenu(0);
        showText(resolveText(43), 1, 0);
        addItem(0, resolveText(42), true);
        addItem(1, resolveText(41), false);
        int choice;
        switch (choice = runMenu(1)) {
            // The game is saved before the state switch to 103 is applied.
            case 1: { setOverlayFrame(2); saveGame(); setOverlayFrame(-1); gameOver = true; paused = true; paused2 = false; nextState = 103; applyPendingState(); } break;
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
        byteTable = new byte[6][];
        for(int i = 0; i < 6; i++) {
            byteTable[i] = readResourceBytes("/sfx.bin", i);
        }
        closeArchive(); forceGc();
    }

    private static void setSfxTrack(int track) {
        // Tracks 6 and up are treated as music. Repeating the current one is ignored, and a track
        // is remembered only while musicOn2 is set.
        if (track >= 6) {
            if (track == lastMenuIndex) { return; }
            if (musicOn2) { lastMenuIndex = track; }
        }
        if(track != -1) {
            playSound(track);
        }
    }

    private static void showText(char[] text, int mode, int flagsIn) {
        nameChars = text;
        // Leaves codeValues null, so layoutText and updateText must not run on this text.
        if (text == null) { codeValues = null; return; }
        switch (mode) {
            case 0: codeResult = (codeValues = measureChars(text, '\0', screenWidth - (10 * 2), screenHeight >> 1, 0, 2, true))[14]; break;
            case 1: codeValues = measureChars(text, '\0', screenWidth - (10 * 2), screenHeight - 25, 0, 2, true); break;
            // Half-width layout is used only with flag 0x20000; otherwise this falls through to
            // the full-width case 3.
            case 2: { // fall through
                    if((flagsIn & 0x20000) != 0) {
                        codeValues = measureChars(text, '\0', (screenWidth >> 1) - (10 * 2), screenHeight >> 1, 0, 2, true);  break;
                    }
            }
            case 3: { codeValues = measureChars(text, '\0', screenWidth - (10 * 2), screenHeight >> 1, 0, 2, true); }
        }
        codeResult = codeValues[14];
        dataCheck = flagsIn;
        layoutText(mode);
    }

    private static void layoutText(int mode) {
        switch (mode) {
            case 2: {
                        // The placement is chosen by the 0xf0000 bits of the flags passed to
                        // showText.
                        switch(dataCheck & 0xf0000) {
                            case 0: {
                                codeBase = screenWidth - 30;
                                codeMask = codeValues[7];
                                codeShift = 15;
                                codeCount = 15;
                            } return;
                            case 0x20000: {
                                codeBase = codeValues[5];
                                codeMask = codeValues[7];
                                codeShift = 10;
                                codeCount = 15;
                            } return;
                            case 0x40000: {
                                codeBase = screenWidth - 30;
                                codeMask = codeValues[7];
                                codeShift = 15;
                                codeCount = 15;
                            } return;
                            default: {
                                codeBase = codeValues[5];
                                codeMask = codeValues[7] + 8;
                                codeShift = (screenWidth - codeBase) >> 1;
                                codeCount = 15;
                            } return;
                        }
            }
            case 3: {
                codeBase = screenWidth - (10 * 2);
                codeMask = codeValues[8] + 3 * getCharSpacing(0);
                codeShift = ((screenWidth - codeBase) >> 1);
                break;
            }
        } codeCount = 15;
    }

    private static void updateText(int amount, int mode) {
        switch (mode) {
            case 0: {
                codeResult -= amount;
                int advance = 1;
                // In a dataCheck 3 text, keys 1 and 3 skip the wait. Key 1 uses advanceLines
                // instead of layoutNextLine.
                if (dataCheck == 3 && (actionCode == 1 || actionCode == 3)) {
                    codeResult = 0;
                    if (actionCode == 1) { advance = 0; }
                    updateInput();
                }
                if (codeResult <= 0) {
                    if (advance != 0) {
                        layoutNextLine(nameChars, codeValues);
                    } else {
                        advanceLines(nameChars, codeValues);
                    }
                    codeResult = codeValues[14];
                }
            } break;
            case 2: {
                // endCode closes the text with dataLoaded set. On a finished page, keys 9 and 10
                // also set it, and any other key except 1 closes without it.
                if (actionCode == endCode)            { dataDirty = true; dataLoaded = true; break; }
                if (actionCode == 9 || actionCode == 10
                    ||  actionCode == 3 || actionCode == 1 ||
                        (dataVersion >= 0 && System.currentTimeMillis() - dataStamp > dataVersion)) {
                    int step = 0;
                    if((step = (actionCode != 1 ? 1 : 0)) != 0
                            && isLayoutFinished(codeValues)) {
                        dataDirty = true;
                        dataLoaded = actionCode == 9 || actionCode == 10;
                    } else {
                        if(step != 0) {
                            layoutNextLine(nameChars, codeValues);
                        } else {
                            advanceLines(nameChars, codeValues);
                        }
                        layoutText(mode); dataStamp = System.currentTimeMillis();
                        if(dataVersion == -1) { dataVersion = codeValues[14]; }
                    }
                    updateInput();
                }
            }
        }
    }

    private static void updateSoundTimers(int ms) {
        clockMillis += ms; cursorX = (int)(clockMillis / 44);
        if(frameLimit != 102) {
            updateLaneTimers(ms);
        }
        // Clamped only after updateLaneTimers has used the full value, so the cooldowns and the
        // roll see at most 255. A longer frame makes the roll's bound smaller and a choice more
        // likely.
        if (ms > 255) { ms = 255; }
        for (int k = 0; k < 3; k++) {
            // Each of the three lanes cycles: a fresh cooldown of 3000 to 5999 ms with value 0, a
            // random switch to 1 or 2 while waiting, and -1 in the last 200 ms.
            if (cooldowns[k] <= 0) {
                cooldowns[k] = 3000 + nextRandomBelow(3000);
                choiceValues[k] = 0;
            } else if (cooldowns[k] < 200) {
                choiceValues[k] = -1;
            } else if (choiceValues[k] == 0 &&
                    nextRandomBelow((256 - ms) >> 1) == 0) {
                choiceValues[k] = 1 + nextRandomBelow(2);
            }
            cooldowns[k] -= ms;
        }
    }

    /**
     * Returns the old state so the caller can restore it.
     */
    private static int setState(int state, int pending) {
        int prev = gameState;
        pendingDialog = pending; gameState = state;
        return prev;
    }

    // Runs tween 0 to its end, redrawing and ticking timers every 20 ms
    private static void runGameLoop() {
        startTween(0, 0, 3, 160, -1, 0, false);

        while(!cellDone[0]) {
            int idx = 0;

            charOffsets[idx] ++;
            if (instantCells[idx])                  { cellDone[idx] = true; }
            else if (charIndices[idx] > 0) {
                colOffsets[idx] += charWidths[idx];
                cellDone[idx] = charOffsets[idx] >= charIndices[idx];
            } else {
                long now = System.currentTimeMillis(); elapsedTimes[idx] = (int)(now - frameTimes[idx]);
                if (elapsedTimes[idx] < 0) { elapsedTimes[idx] = 0; }
                cellDone[idx] = elapsedTimes[idx] >= periods[idx];
                colOffsets[idx] = fromValues[idx] + elapsedTimes[idx] * charWidths[idx] / periods[idx];
            }
            if (cellDone[idx]) {
                // A finished tween snaps to its end value. flags above 1 restart it with one fewer
                // repeat, -1 repeats it forever, and reversed swaps the ends.
                colOffsets[idx] = gridY[idx];
                int idx2 = 0,
                    end;
                if ((idx2 = flags[idx]) > 1 || idx2 == -1) {
                    end = idx2 > 1 ? idx2 - 1 : idx2;
                    startTween(idx,
                                reversed[idx] ? gridY[idx] : fromValues[idx],
                                reversed[idx] ? fromValues[idx] : gridY[idx],
                                            periods[idx], charIndices[idx], end, reversed[idx]);
                }
            }
            int mode2 = colOffsets[idx]; drawFrame();
            sleepForFrame(20);

            // codeReady follows the low bit of the tween value, so it toggles as the value steps;
            // it is forced true once the loop ends.
            codeReady = (mode2 & 0x1) == 0x1; updateSoundTimers(20);
        }codeReady = true;
    }

    private static void drawIcon(int x, int y, int kind) {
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
            stream.writeBoolean(visited[4]); stream.writeBoolean(soundFlag);
            stream.writeBoolean(musicOn2); stream.writeBoolean(vibrateOn);
            stream.writeInt(highScore); stream.writeInt(musicVolume);
            stream.writeInt(lineIndex); flushRecord();
        } catch (Exception ex) { /* accepted */ }
    }

    private static boolean loadPrefs() {
        DataInputStream stream = openRecordInput("prefsHY3"); boolean ok = true;
        try {
            visited[0] = stream.readBoolean(); visited[1] = stream.readBoolean();
            visited[2] = stream.readBoolean(); visited[3] = stream.readBoolean();
            visited[4] = stream.readBoolean(); soundFlag  = stream.readBoolean();
            musicOn2 = stream.readBoolean(); vibrateOn = stream.readBoolean();
            // The two ints after the flags go to setVolume in the order they were written.
            setVolume(false, stream.readInt());
            setVolume(true, stream.readInt());
            lineIndex = stream.readInt();
        } catch (Exception ex) {
            // Any read failure sets lineIndex to 2 and returns false; fields read before the
            // failure keep their new values.
            lineIndex = 2; ok = false;
        }
        return ok;
    }
}
