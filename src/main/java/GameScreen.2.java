/*
 * Runs the game logic and screen effects of a MIDP GameCanvas, keeping all state in static fields.
 * setupLevel and loadLevel reset a level and load its sprite sheets. updatePhysics then advances
 * the body, boost, fuel, bonus, item pickups and scrolling each frame by dt milliseconds, with
 * gameState choosing which parts react. updateFade and drawFade run a square-grid screen
 * transition. setText, layoutText and updateText wrap, place and page text boxes, and the sound
 * helpers choose between looping tracks and one-shot effects. Settings are written to a record
 * store, and loadLevel parks gameState2 at 99 while it loads.
 */
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field and method is static, so all code that reaches this class shares one screen's state.
 * Drawing and physics dereference graphics and the TileSheets, so these must be set before those
 * methods run.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Marks that no fade target is pending; isFading and getFadeTarget compare fadeTarget against
     * it.
     */
    private static final int FADE_NONE                  = -1;

    private static final int COLOR_BLACK                    = 0x000000;

    /**
     * Parallel arrays indexed by tween slot: start time, duration, elapsed ms, step count (0 or
     * less means clock-driven), steps taken, per-step size, repeats, and the finished, reversed
     * and instant flags that updateTweens reads.
     */
    private static long[] startTimes;
    private static int[] delays;
    private static int[] elapsedTimes;
    private static int[] stepCounts;
    private static int[] stepsDone;
    private static int[] stepSizes;
    private static int[] repeatCounts;
    private static boolean[] finished;
    private static boolean[] reversed;
    private static boolean[] instant;
    /**
     * Start, end and current value of each tween slot; the current value is forced to the end
     * value when the slot finishes.
     */
    private static int[] fromValues;
    private static int[] toValues;
    private static int[] currentValues;

    private static int frameCounter = 0;
    private static int[] lookupTable = null;
    private static boolean[] flags;
    private static int gridSize;

    private static int mapOffsetX;
    private static int mapOffsetY;

    /**
     * Fade progress runs from -64 to 576 and moves one per ms in updateFade. fadeState 1 counts
     * up, 2 counts down, and 0 is idle.
     */
    private static int fadeLevel = -64;
    private static int fadeState = 0;
    private static int fadeTarget = FADE_NONE;
    private static int barCount;
    private static int barWidth;

    private static Image background;
    private static int cursorX;
    private static int cursorY;
    private static TileSheet boardSprite;
    private static int[] slotValues;
    private static int[] slotTimers;
    private static int[][] offsetTable = {{20, 27, 44}, {19, 28, 43}};
    private static int scrollX;
    private static int modePageTotal;
    /**
     * Total ms fed to updateSounds; frameCounter2 is this divided by 44 and drives the item swing.
     */
    private static long elapsedMillis;
    private static int frameCounter2;
    private static boolean paused;
    private static boolean started;
    private static int enemyCount = 3;
    private static int gameOverFrame = 0;
    private static boolean inputPending;
    private static boolean gameOver;
    private static int selectedOption;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int cameraX2;
    private static int cameraY;
    private static int cameraScale;
    private static int menuIndex;
    private static Image backBuffer;
    private static Image iconImage;
    private static int gameState;
    private static int sceneHeight;
    private static int baseY;
    private static int bottomPad;
    private static int groundY;
    private static int dropX;
    private static int scrollPos;
    private static int scrollY;
    /**
     * Fuel in ms of thrust, from 0 to 2560; it is gained as the boost height falls and spent while
     * key 9 is held.
     */
    private static int fuel;
    private static boolean isBoosting;
    private static int boostStrength;
    private static int boostHeight;
    private static int boostVelocity;
    /**
     * Vertical speed, positive downward and limited to plus or minus 1792; each frame jumpY moves
     * by fallSpeed * dt / 128.
     */
    private static int fallSpeed;
    /**
     * Height relative to the ground: 0 on it, negative above it. jumpY << 2 >> 9 turns it into
     * pixels, i.e. jumpY / 128.
     */
    private static int jumpY;
    private static boolean isAirborne;
    /**
     * Set when an item is taken and cleared on touching the ground, so only one item can be taken
     * per lift-off.
     */
    private static boolean hit;

    /**
     * Eight item slots. Kind 0 is empty, kind 1 scores one, any other kind scores two, and kind 2
     * is swung sideways by updateEnemies. Positions are pixels within a 72 px wide area ending at
     * the right screen edge.
     */
    private static int[] itemX;
    private static int[] itemY;
    private static int[] itemKinds;
    /**
     * Bonus position in 8.8 fixed point (pixels << 8), within the same 72 px area; bonusDir is -1
     * or 1.
     */
    private static int bonusX;
    private static int bonusY;
    private static int bonusTimer;
    private static int bonusWait;
    private static int bonusDir;

    private static int[] levelSizes;
    private static TileSheet frontSprite;
    private static TileSheet backSprite;
    private static TileSheet bonusSprite;
    private static TileSheet itemSprite;
    private static int savedPlayerCount;
    private static int currentPlayer;
    private static int[] scores;
    private static int[] lives;
    private static String linkUrl;
    private static boolean hasLinkUrl;
    private static int musicState;
    private static int musicTrack;
    private static byte[][] dataChunks;
    private static int[] soundIds;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxX;
    private static int boxY;
    private static int[] textLayout;
    private static int textDelay;
    private static boolean isActive;
    private static int saveVersion;
    private static char[] textChars;
    private static int textStyle;
    private static boolean textDone;
    private static boolean chosenSame;
    private static int autoDelay;
    private static long lastTextTime;
    private static int endKey;
    private static int menuHandle;
    private static boolean soundOn;
    private static boolean musicOn;
    private static int musicVolume;
    private static int sfxVolume;
    private static MainMidlet midlet;
    /**
     * volatile, so writes made on another thread are seen here without locking; loadLevel holds it
     * at 99 while loading.
     */
    private static volatile int gameState2;
    private static int nextState;
    private static boolean exitRequested;
    private static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * keyState is tested as a held key. actionKey is a press that this code sets back to 0 after
     * acting on it, so one press is not seen twice.
     */
    private static volatile int keyState;
    private static volatile int actionKey;
    private static boolean vibrateOn;

    /**
     * Resets a level's physics, bonus and items from levelSizes[level]. sceneHeight is (28 + 2 *
     * (size - 1)) * 4, so size 3 gives 128 px; with groundY 100, baseY is then -28 and bottomPad
     * is 28.
     */
    private static void setupLevel(int level) {
        sceneHeight = 28 + (levelSizes[level] - 1 << 1) << 2;
        baseY = groundY - sceneHeight;
        bottomPad = 0;

        // A negative baseY means the scene is taller than groundY; bottomPad holds the overhang
        // that the scroll in updatePhysics may use, and is 0 otherwise.
        if (baseY < 0) {
            bottomPad = -baseY;
        }

        fallSpeed = 0;
        jumpY = 0;
        isAirborne = false;
        bonusTimer = 0;
        // The bonus starts one tile width past the right side of the 72 px area, in 8.8 fixed
        // point, and waits 1 ms before lowering.
        bonusX = 72 + bonusSprite.tileWidth << 8;
        bonusY = 12 * (levelSizes[level] - 1 >> 1);
        bonusWait = 1;
        bonusDir = -1;
        scrollPos = 0;
        scrollY = 0;
        fuel = 0;
        isBoosting = false;
        boostStrength = 0;
        boostHeight = 0;
        boostVelocity = 0;

        // Clearing every kind first leaves only the items added below active.
        for (int i = 0; i < 8; i++) {
            itemKinds[i] = 0;
        }

        // Places 1 + size / 2 items at x = 8 * (7 + 2i), giving 56, 72, 88 and so on. The first
        // item is kind 1 on even sizes, and every item is kind 1 when size is 1; all others are
        // kind 2. Size 2 gives kinds 1 and 2; size 3 gives 2 and 2.
        for (int i = 0; i < 1 + levelSizes[level] / 2; i++) {
            if ((i == 0 && levelSizes[level] % 2 == 0) || levelSizes[level] == 1) {
                addItem(4 * (7 + (i << 1)) << 1, 0, 1);
            } else {
                addItem(4 * (7 + (i << 1)) << 1, 0, 2);
            }
        }
    }

    /**
     * Sets up the level and loads its two sprite sheets from /g5.bin between openDataFile and
     * closeDataFile. Image index per level: level 0 uses 1 in front and 0 behind, level 1 uses 0
     * and 1, and level 2 uses 0 and 2. Any other level leaves both sheets null.
     */
    private static void loadLevel(int level) {
        setBuffer(0);
        int savedState = gameState2;
        // gameState2 is held at 99 during the load and restored afterwards, so code that checks it
        // sees the load in progress.
        gameState2 = 99;

        setupLevel(level);

        // Dropping the old sheets before System.gc lets their images be reclaimed before the new
        // ones are decoded.
        frontSprite = null;
        backSprite = null;

        System.gc();

        openDataFile("/g5.bin");
        if (level == 0) {
            frontSprite = new TileSheet(3, 1, loadImage("/g5.bin", 1, 0, 0));
            backSprite = new TileSheet(3, 1, loadImage("/g5.bin", 0, 0, 0));
        } else if (level == 1) {
            frontSprite = new TileSheet(3, 1, loadImage("/g5.bin", 0, 0, 0));
            backSprite = new TileSheet(3, 1, loadImage("/g5.bin", 1, 0, 0));
        } else if (level == 2) {
            frontSprite = new TileSheet(3, 1, loadImage("/g5.bin", 0, 0, 0));
            backSprite = new TileSheet(3, 1, loadImage("/g5.bin", 2, 0, 0));
        }

        closeDataFile();

        // currentPlayer takes the level index. It then picks the score shown here and, in
        // updatePhysics, the lives entry and the bonus wait.
        currentPlayer = level;
        setPageScore(scores[currentPlayer]);
        gameState2 = savedState;
        setBuffer(-1);
    }

    /**
     * Advances one frame of dt ms in a fixed order: boost and fuel, then key-9 thrust or gravity,
     * vertical move with ground bounce and ceiling, bonus, pickups and scrolling. Only state 1
     * takes input, pickups and bonus hits. A ceiling or bonus hit moves it to 2; landing in 2
     * gives 3 and costs a life; landing in 4, or taking the last item, gives 5.
     */
    private static void updatePhysics(int dt) {
        // Key 1 starts a boost only after the previous one has fully wound down, since
        // boostStrength must be back at 0. At velocity 384 and dt 20, boostHeight rises 384 * 20
        // >> 7 = 60 per frame.
        if (gameState == 1 && keyState == 1 && !isBoosting && boostStrength == 0) {
            isBoosting = true;
            boostVelocity = 384;
            boostHeight += boostVelocity * dt >> 7;
            playSfx(0);
        } else if (isBoosting) {
            boostStrength += dt;
            boostVelocity -= dt;
            boostHeight += boostVelocity * dt >> 7;

            if (boostStrength >= 256) {
                boostStrength = 256;
            }

            if (boostVelocity <= 0) {
                isBoosting = false;
            }
        }

        // After the boost, boostStrength trails boostHeight down. While height is above strength,
        // velocity falls toward -160. Whenever height drops to strength or below, strength follows
        // it and the drop goes into fuel, capped at 2560. Once both reach 0, a new boost can
        // start.
        if (!isBoosting && boostStrength > 0) {
            if (boostStrength < boostHeight) {
                boostVelocity -= dt;

                if (boostVelocity < -160) {
                    boostVelocity = -160;
                }
            }

            boostHeight += boostVelocity * dt >> 7;
            if (boostHeight < 0) {
                boostHeight = 0;
            }

            if (boostHeight <= boostStrength) {
                int fallen = boostStrength - boostHeight;
                boostStrength = boostHeight;
                fuel += fallen;

                if (fuel > 2560) {
                    fuel = 2560;
                }
            }
        }

        // Holding key 9 spends fuel to push fallSpeed up, two units per ms, to at most -1792.
        if (gameState == 1 && fuel > 0 && !isAirborne && keyState == 9) {
            fuel -= dt;

            if (fuel < 0) {
                fuel = 0;
            }

            fallSpeed -= dt << 1;

            if (fallSpeed < -1792) {
                fallSpeed = -1792;
            }
        } else {
            // For a negative jumpY, >> 8 is never zero, so any lift off the ground marks the
            // body airborne.
            if (!isAirborne && jumpY >> 8 != 0) {
                isAirborne = true;
            }

            // Gravity adds 2 per ms while the body is off the ground, moving up (any negative
            // speed) or falling at 512 or more; a small downward speed on the ground is left
            // alone.
            if (jumpY >> 8 != 0 || fallSpeed >> 9 != 0) {
                fallSpeed += dt << 1;
            }

            if (fallSpeed > 1792) {
                fallSpeed = 1792;
            }
        }

        if (fallSpeed != 0) {
            jumpY += fallSpeed * dt >> 7;

            // jumpY above zero means it went past the ground: it is set back to 0 and the speed
            // loses 256. Below 128 it stops; otherwise it bounces at half, e.g. 1792 gives 1536,
            // then -768.
            if (jumpY > 0) {
                jumpY = 0;
                hit = false;
                fallSpeed -= 256;

                if (fallSpeed < 0) {
                    fallSpeed = 0;
                }

                if (fallSpeed >> 1 < 64) {
                    fallSpeed = 0;

                    if (gameState == 2) {
                        gameState = 3;
                        lives[currentPlayer]--;
                        playSfx(4 + randomScaled(2));
                        actionKey = 0;
                    }

                    if (gameState == 4) {
                        gameState = 5;
                        actionKey = 0;
                    }
                } else {
                    fallSpeed = -(fallSpeed >> 1);
                }
            }

            // Negative values stay negative under >> 9, so this clears the flag only once jumpY
            // is back at 0 or above.
            if (isAirborne && jumpY >> 9 >= 0) {
                isAirborne = false;
            }

            // overhang lets the ceiling rise by bottomPad, plus a quarter tile in state 2 on
            // levels 0 and 1.
            int overhang = bottomPad;

            if (gameState == 2 && (currentPlayer == 0 || currentPlayer == 1)) {
                overhang += backSprite.tileHeight >> 2;
            }

            // jumpY << 2 >> 9 is jumpY / 128 in pixels; past the top the height is pinned at
            // the limit, multiplied back by 128.
            if (groundY - backSprite.tileHeight + overhang + (jumpY << 2 >> 9) < 0) {
                jumpY = (backSprite.tileHeight - groundY - overhang << 9) / 4;

                // Reaching the ceiling faster than -1568 in state 1 moves to state 2. Levels 0 and
                // 1 also push jumpY a further tileHeight * 32 up, which is tileHeight / 4 px.
                if (gameState == 1 && fallSpeed < -1568) {
                    gameState = 2;
                    vibrate(180);
                    playSfx(3);

                    if (currentPlayer == 0 || currentPlayer == 1) {
                        jumpY -= (backSprite.tileHeight << 7) / 4;
                    }
                }

                if (fallSpeed < 0) {
                    fallSpeed = 0;
                }
            }
        }

        // jumpY >> 8 is 0 only for jumpY from 0 to 255, so hit clears as the body comes back to
        // the ground.
        if (hit && jumpY >> 8 == 0) {
            hit = false;
        }

        // bonusWait is a wait that only runs in state 1; then bonusTimer lowers the bonus by 2 *
        // dt per frame, 3072 in all, before it moves sideways.
        if (bonusWait > 0) {
            if (gameState == 1) {
                bonusWait -= dt;
            }

            if (bonusWait <= 0) {
                bonusWait = 0;
                bonusTimer = 3072;
            }
        } else if (bonusTimer > 0) {
            int step;

            // step is 2 * dt but never more than what is left, so the bonus drops exactly 3072,
            // i.e. 12 px, in all; at dt 20 this takes about 77 frames.
            if ((step = dt << 2 >> 1) > bonusTimer) {
                step = bonusTimer;
            }

            bonusTimer -= step;
            bonusY += step;
        } else {
            // Sideways speed is dt * 4 in 8.8, i.e. dt / 64 px per frame, about 0.31 px at dt 20.
            bonusX += bonusDir * dt << 2;

            // Once lowered past sceneHeight - 24 px, crossing the centre (72 - tileWidth) / 2 pins
            // it there each frame.
            if (bonusY >> 8 > sceneHeight - 24) {
                if (bonusDir == 1 && bonusX >> 8 >= 72 - bonusSprite.tileWidth >> 1) {
                    bonusX = 72 - bonusSprite.tileWidth << 7;
                } else if (bonusDir == -1 && bonusX >> 8 <= 72 - bonusSprite.tileWidth >> 1) {
                    bonusX = 72 - bonusSprite.tileWidth << 7;
                }
            }

            // Each edge turns the bonus round and starts a new wait of 6000 - 500 * (size - 1) ms,
            // at least 1. Size 3 gives 5000; size 13 or more gives 1.
            if (bonusDir == -1 && bonusX >> 8 <= 0) {
                bonusX = 0;
                bonusDir = -bonusDir;
                bonusWait = 6000 - (levelSizes[currentPlayer] - 1) * 500;

                if (bonusWait < 1) {
                    bonusWait = 1;
                }
            } else if (bonusDir == 1 && bonusX >> 8 >= 72 - bonusSprite.tileWidth) {
                bonusX = 72 - bonusSprite.tileWidth << 8;
                bonusDir = -bonusDir;
                bonusWait = 6000 - (levelSizes[currentPlayer] - 1) * 500;

                if (bonusWait < 1) {
                    bonusWait = 1;
                }
            }
        }

        // This playerY is the body's row half a tile below the row used for scrolling; the bonus
        // and item tests use it before it is recomputed further down.
        int playerY = groundY - (backSprite.tileHeight >> 1) + (jumpY << 2 >> 9);

        // Item and bonus x are measured from screenWidth - 72; the test is an open box check of
        // the point (dropX, playerY).
        if (gameState == 1 && screenWidth - 72 + (bonusX >> 8) + bonusSprite.tileWidth > dropX && screenWidth - 72 + (bonusX >> 8) < dropX && baseY + (bonusY >> 8) + bonusSprite.tileHeight > playerY && baseY + (bonusY >> 8) < playerY) {
            gameState = 2;
            vibrate(180);
            playSfx(3);

            if (currentPlayer == 0 || currentPlayer == 1 || currentPlayer == 2) {
                jumpY -= (backSprite.tileHeight << 7) / 4;
            }
        }

        for (int i = 0; i < 8; i++) {
            // Items use a centred box of half a tile each way. They are taken only while hit is
            // clear, in state 1, and at a speed below 448 either way, so a fast pass collects
            // nothing.
            if (!hit && itemKinds[i] != 0 && gameState == 1 && screenWidth - 72 + itemX[i] + (itemSprite.tileWidth >> 1) > dropX && screenWidth - 72 + itemX[i] - (itemSprite.tileWidth >> 1) < dropX && baseY + itemY[i] + (itemSprite.tileHeight >> 1) > playerY && baseY + itemY[i] - (itemSprite.tileHeight >> 1) < playerY && abs(fallSpeed) < 448) {
                if (itemKinds[i] == 1) {
                    setPageScore(scores[currentPlayer] + 1);
                } else {
                    setPageScore(scores[currentPlayer] + 2);
                }

                hit = true;
                playSfx(1 + randomScaled(2));
                itemKinds[i] = 0;

                // the level is cleared once no item is left
                boolean itemsLeft = false;

                for (int ii = 0; ii < 8; ii++) {
                    if (itemKinds[ii] != 0) {
                        itemsLeft = true;
                        break;
                    }
                }

                if (!itemsLeft) {
                    gameState = 5;
                    actionKey = 0;
                }
            }
        }

        playerY = groundY - backSprite.tileHeight + (jumpY << 2 >> 9);

        int targetRow = 56;
        // screenRow is the body's top row on screen after the current scroll; the view follows it
        // toward row 56.
        int screenRow = playerY + scrollY;
        int rate = dt * 4;

        // Both branches scroll by dt times the distance from row 56 (112 - 56 = 56), so the view
        // eases in; scrollPos is 8.8 fixed point and stays within 0 to bottomPad px.
        if (scrollY - bottomPad < 0 && screenRow < targetRow) {
            scrollPos += (rate * abs(targetRow - screenRow) >> 2);

            if ((scrollPos >> 8) - bottomPad > 0) {
                scrollPos = bottomPad << 8;
            }
        } else if (scrollY > 0 && screenRow > targetRow) {
            scrollPos -= (rate * abs(screenRow - 112 + targetRow) >> 2);

            if (scrollPos < 0) {
                scrollPos = 0;
            }
        }

        scrollY = scrollPos >> 8;
    }

    /**
     * Swings each kind-2 item about x = 36, the middle of the 72 px area. Its phase moves 2
     * degrees per frameCounter2 tick, offset by 80 per slot, so a full turn takes 180 ticks of 44
     * ms, about 7.9 s. The swing width scales with 72 - tileWidth and with the range of the sin
     * values.
     */
    private static void updateEnemies() {
        for (int i = 0; i < 8; i++) {
            if (itemKinds[i] == 2) {
                itemX[i] = 36 + ((72 - itemSprite.tileWidth) * sin(((frameCounter2 << 1) + i * 80) % 360) >> 9);
            }
        }
    }

    /**
     * Moves fadeLevel by one per ms toward 576 in fadeState 1 or toward -64 in state 2, then drops
     * to state 0 once it reaches or passes that end. Each way covers 640, so it takes 640 ms; in
     * state 0 nothing changes.
     */
    private static void updateFade(int dt) {
        if (fadeState == 2 && fadeLevel > -64) {
            if ((fadeLevel -= dt) <= -64) {
                fadeState = 0;
            }
        } else if (fadeState == 1 && fadeLevel < 576 && (fadeLevel += dt) >= 576) {
            fadeState = 0;
        }
    }

    private static void startFadeIn(int dt) {
        // Target 0 is held back by getFadeTarget until the rise from -64 has finished.
        fadeTarget = 0;
        fadeLevel = -64;
        fadeState = 1;
    }

    private static void startFadeOut() {
        // With no target, isFading turns false as soon as the fall from 576 ends.
        fadeState = 2;
        fadeLevel = 576;
        fadeTarget = FADE_NONE;
    }

    private static boolean isFading() {
        // True while the fade runs, or while a finished fade still holds a target.
        return !(fadeState == 0 && fadeTarget == FADE_NONE);
    }

    private static int getFadeTarget() {
        return (fadeState == 0 && fadeTarget != FADE_NONE) ? fadeTarget : FADE_NONE;
    }

    /**
     * Covers the screen with a gridSize by gridSize array of squares on a 32 px grid, shifted by
     * mapOffsetX and mapOffsetY, each of side fadeLevel / 16 and centred on its cell. At 256 each
     * square is 16 px wide and starts at x * 32 + 8. At 512 the squares touch at 32 px, and
     * exactly 576 fills the whole screen with one rect. Values below 32, including the negative
     * lead-in, draw nothing.
     */
    private static void drawFade() {
        Graphics g = graphics;
        int i;

        if (fadeLevel == 576) {
            g.setColor(-6234016);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else if (fadeLevel >> 5 > 0) {
            g.setColor(-6234016);

            for (int x = 0; x < gridSize; x++) {
                for (i = 0; i < gridSize; i++) {
                    g.setColor(-6234016);
                    g.fillRect((x << 5) + 16 - (fadeLevel >> 5) - mapOffsetX, (i << 5) + 16 - (fadeLevel >> 5) - mapOffsetY, fadeLevel >> 4, fadeLevel >> 4);
                }
            }
        }
    }

    /**
     * Only commands 3 and 8 act; every other value, listed or not, does nothing.
     */
    private static void handleCommand(int command) {
        switch (command) {
            case 0:
                break;

            case 3:
                applySoundSettings();
                break;

            case 4:
                break;

            case 7:
                break;

            case 8:
                // hasLinkUrl is cleared first, so the request goes out once; exit is flagged even
                // when platformRequest throws.
                if (hasLinkUrl) {
                    applySoundSettings();
                    setBuffer(7);
                    setBuffer(-1);
                    hasLinkUrl = false;

                    try {
                        midlet.platformRequest(linkUrl);
                    } catch (Exception e) {
                    }

                    exitRequested = true;
                }
                break;

            default:
                break;
        }
    }

    /**
     * With cont set, it re-applies the sound settings. Otherwise it replays the remembered looping
     * track, if any, and opens the two-option menu when gameState2 is 108.
     */
    private static void handleBack(boolean cont) {
        if (cont) {
            applySoundSettings();
        } else {
            if (musicTrack != -1) {
                playEffect(musicTrack);
            }

            if (gameState2 == 108) {
                showMenu();
            }
        }
    }

    /**
     * Shows string 43 as text with strings 42 and 41 as options 0 and 1, and blocks in runMenu.
     * Option 0 returns to the caller. Option 1 saves the game between setBuffer calls, sets
     * gameOver and paused, and moves to state 103 through applyPendingState.
     */
    private static void showMenu() {
        initMenu(0);
        setText(getString(43), 1, 0);
        addOption(0, getString(42), true);
        addOption(1, getString(41), false);

        switch (runMenu(1)) {
            case 0:
                return;

            case 1:
                setBuffer(2);
                saveGame();
                setBuffer(-1);
                gameOver = true;
                paused = true;
                inputPending = false;
                nextState = 103;
                applyPendingState();
                break;

            default:
                break;
        }
    }

    /**
     * Maps special ids: -1 only clears musicTrack, -2 fades out and then clears it, and -3 plays
     * track 6. Other ids go to playTrack.
     */
    private static void playSfx(int trackId) {
        switch (trackId) {
            case -1:
                musicTrack = -1;
                break;

            case -2:
                fadeOutAndStop();
                musicTrack = -1;
                break;

            case -3:
                playTrack(6);
                break;

            default:
                playTrack(trackId);
                break;
        }
    }

    /**
     * The file stays open for all six reads and is closed before garbage collection runs;
     * dataChunks keeps the loaded byte arrays referenced.
     */
    private static void loadSounds(boolean async) {
        openDataFile("/sfx.bin");
        dataChunks = new byte[6][];

        // Each of the six chunks is handed over with its soundIds entry, which then gets bit
        // 24 set.
        for (int i = 0; i < 6; i++) {
            dataChunks[i] = readBytes("/sfx.bin", i);
            playSound(soundIds[i], dataChunks[i], true);
            soundIds[i] |= 1 << 24;
        }

        closeDataFile();
        collectGarbage();
    }

    /**
     * playEffect runs for every id except -1, which takes the one-shot branch and only clears
     * musicTrack when soundOn is set.
     */
    private static void playTrack(int trackId) {
        // ids from 6 up are looping tracks, lower ones are one-shot effects
        if (trackId >= 6) {
            // A looping track already noted in musicTrack is not restarted.
            if (trackId == musicTrack) {
                return;
            }

            // The looping id is noted only while musicOn is set; a one-shot clears it while
            // soundOn is set.
            if (musicOn) {
                musicTrack = trackId;
            }
        } else {
            if (soundOn) {
                musicTrack = -1;
            }
        }

        if (trackId != -1) {
            playEffect(trackId);
        }
    }

    /**
     * Acts only when the state changes. State 0 with musicOn clears soundOn and starts looping
     * track 6. State 1 with soundOn clears musicOn, fades out any remembered looping track and
     * forgets it. Any other case just records the state.
     */
    private static void setMusicState(int state) {
        if (musicState != state) {
            musicState = state;

            switch (state) {
                case 0:
                    if (musicOn) {
                        soundOn = false;
                        playTrack(6);
                        return;
                    }
                    break;

                case 1:
                    if (soundOn) {
                        musicOn = false;

                        if (musicTrack >= 0) {
                            fadeOutAndStop();
                        }

                        musicTrack = -1;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Wraps ch into textLayout with a width and height chosen by mode, copies the delay from index
     * 14 and sizes the box through layoutText. Mode 1 uses nearly the full height; modes 0 and 3
     * use half of it.
     */
    private static void setText(char[] ch, int mode, int style) {
        textChars = ch;

        // null clears the layout; any mode other than 0 to 3 keeps the previous textLayout before
        // index 14 is read.
        if (ch == null) {
            textLayout = null;
        } else {
            switch (mode) {
                case 0:
                    textLayout = wrapText(ch, '\0', screenWidth - 20, screenHeight >> 1, 0, 2, true);
                    textDelay = textLayout[14];
                    break;

                case 1:
                    textLayout = wrapText(ch, '\0', screenWidth - 20, screenHeight - 25, 0, 2, true);
                    break;

                case 2:
                    if ((style & 131072) != 0) {
                        textLayout = wrapText(ch, '\0', (screenWidth >> 1) - 20, screenHeight >> 1, 0, 2, true);
                        break;
                    }
                    // narrow layout only with the flag set, else as mode 3

                case 3:
                    textLayout = wrapText(ch, '\0', screenWidth - 20, screenHeight >> 1, 0, 2, true);
                    break;

                default:
                    break;
            }

            textDelay = textLayout[14];
            textStyle = style;
            layoutText(mode);
        }
    }

    /**
     * Sizes the text box from the layout, taking width from index 5 or from the screen and height
     * from index 7 or 8. Mode 3 is screenWidth - 20 wide, so boxX is (screenWidth - (screenWidth -
     * 20)) >> 1 = 10, and its height adds three font lines to index 8. Other modes set only boxY.
     */
    private static void layoutText(int mode) {
        switch (mode) {
            case 2:
                switch (textStyle & 0xf0000) {
                    case 0:
                        boxWidth = screenWidth - 30;
                        boxHeight = textLayout[7];
                        boxX = 15;
                        boxY = 15;
                        return;

                    case 131072:
                        boxWidth = textLayout[5];
                        boxHeight = textLayout[7];
                        boxX = 10;
                        boxY = 15;
                        return;

                    case 262144:
                        boxWidth = screenWidth - 30;
                        boxHeight = textLayout[7];
                        boxX = 15;
                        boxY = 15;
                        return;

                    default:
                        boxWidth = textLayout[5];
                        boxHeight = textLayout[7] + 8;
                        boxX = screenWidth - boxWidth >> 1;
                        boxY = 15;
                        return;
                }

            case 3:
                boxWidth = screenWidth - 20;
                boxHeight = textLayout[8] + 3 * fontHeight(0);
                boxX = screenWidth - boxWidth >> 1;
                break;

            default:
                break;
        }

        // Every path leaves boxY at 15; mode 2 sets it before returning.
        boxY = 15;
    }

    /**
     * Advances the shown text by one frame. Id 0 moves a line each time textDelay runs out. Id 2
     * pages on a key or after the auto delay, and sets textDone once a forward step meets a
     * finished layout. Other ids do nothing.
     */
    private static void updateText(int dt, int id) {
        boolean forward = true;

        switch (id) {
            case 0:
                textDelay -= dt;

                // With textStyle 3, keys 1 and 3 skip the wait; key 1 steps back, any other
                // forward.
                if (textStyle == 3 && (actionKey == 1 || actionKey == 3)) {
                    textDelay = 0;
                    forward = actionKey != 1;
                    resetInput();
                }

                if (textDelay <= 0) {
                    if (forward) {
                        layoutNextLine(textChars, textLayout);
                    } else {
                        layoutPreviousLine(textChars, textLayout);
                    }

                    textDelay = textLayout[14];
                }
                break;

            case 2:
                // Pressing the key held in endKey ends the text at once as a same choice.
                if (actionKey == endKey) {
                    textDone = true;
                    chosenSame = true;
                    return;
                }

                // a key press or the auto-advance delay moves the text on
                if ((actionKey == 9 || actionKey == 10 || actionKey == 3 || actionKey == 1) || (autoDelay >= 0 && System.currentTimeMillis() - lastTextTime > autoDelay)) {
                    forward = actionKey != 1;

                    if (!forward || !isLayoutDone(textLayout)) {
                        if (forward) {
                            layoutNextLine(textChars, textLayout);
                        } else {
                            layoutPreviousLine(textChars, textLayout);
                        }

                        // The box is resized after every step because its height comes from the
                        // layout that just changed.
                        layoutText(id);
                        lastTextTime = System.currentTimeMillis();

                        // autoDelay -1 becomes the page delay from textLayout[14] after the first
                        // step; other negatives turn auto-advance off.
                        if (autoDelay == -1) {
                            autoDelay = textLayout[14];
                        }
                    } else {
                        textDone = true;
                        chosenSame = actionKey == 9 || actionKey == 10;
                    }

                    // Consuming the key keeps one press from paging more than once.
                    resetInput();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Advances the shared clock, the enemy timers (except while menuHandle is 102) and three slot
     * timers.
     */
    private static void updateSounds(int dt) {
        frameCounter2 = (int) ((elapsedMillis += dt) / 44L);

        if (menuHandle != 102) {
            updateEnemyTimers(dt);
        }

        int step = dt;

        // step is capped at 255 so (256 - step) >> 1 stays at 0 or above: it is 118 at dt 20 and 0
        // at 255.
        if (dt > 255) {
            step = 255;
        }

        // When a slot's timer runs out it restarts at 3000 plus randomScaled(3000) with value 0.
        // In its last 200 ms the value is -1; before that, while the value is 0, it may turn into
        // 1 + randomScaled(2).
        for (int i = 0; i < 3; i++) {
            if (slotTimers[i] <= 0) {
                slotTimers[i] = 3000 + randomScaled(3000);
                slotValues[i] = 0;
            } else if (slotTimers[i] < 200) {
                slotValues[i] = -1;
            } else if (slotValues[i] == 0 && randomScaled(256 - step >> 1) == 0) {
                slotValues[i] = 1 + randomScaled(2);
            }

            slotTimers[i] -= step;
        }
    }

    /**
     * Sets gameState2, stores param in saveVersion and returns the previous state, so a caller can
     * restore it.
     */
    private static int swapState(int newState, int param) {
        int oldState = gameState2;
        saveVersion = param;
        gameState2 = newState;
        return oldState;
    }

    /**
     * Blocks the caller in a loop of render, a 20 ms sleep and updateSounds while tween slot 0
     * runs, then leaves isActive true.
     */
    private static void updateTweens() {
        // Slot 0 goes 0 to 3 in 160 ms by clock, as stepCounts is -1; the odd values 1 and 3 show
        // isActive.
        startTween(0, 0, 3, 160, -1, 0, false);

        // runs tween slot 0 until it ends, blinking isActive on its odd values
        while (!finished[0]) {
            int frameMs = 20;
            int i = 0;

            stepsDone[i]++;

            // Each pass takes one of three paths: instant ends at once, a positive step count adds
            // stepSizes per pass, and otherwise the value follows the clock.
            if (instant[i]) {
                finished[i] = true;
            } else if (stepCounts[i] > 0) {
                currentValues[i] += stepSizes[i];
                finished[i] = stepsDone[i] >= stepCounts[i];
            } else {
                long now = System.currentTimeMillis();
                elapsedTimes[i] = (int) (now - startTimes[i]);

                // A clock set back would give a negative elapsed time, so it is held at 0.
                if (elapsedTimes[i] < 0) {
                    elapsedTimes[i] = 0;
                }

                finished[i] = elapsedTimes[i] >= delays[i];
                currentValues[i] = fromValues[i] + elapsedTimes[i] * stepSizes[i] / delays[i];
            }

            if (finished[i]) {
                currentValues[i] = toValues[i];
                int repeats;

                // repeatCounts above 1 counts repeats down, -1 repeats forever, 0 or 1 stops; reversed
                // restarts from the end value back to the start.
                if ((repeats = repeatCounts[i]) > 1 || repeats == -1) {
                    int from = fromValues[i];
                    int to = toValues[i];

                    if (repeats > 1) {
                        repeats--;
                    }

                    if (reversed[i]) {
                        from = toValues[i];
                        to = fromValues[i];
                    }

                    startTween(i, from, to, delays[i], stepCounts[i], repeats, reversed[i]);
                }
            }

            int value = currentValues[i];

            // isActive is set after the frame is drawn, so each new value shows on the next
            // render.
            render();
            sleepFrame(frameMs);
            isActive = (value & 1) == 1;
            updateSounds(frameMs);
        }

        isActive = true;
    }

    /**
     * Draws a small black mark in a 4 by 4 box just left of x, starting at row y. Mode 0 is an
     * upward arrow with its tip at (x - 2, y), mode 1 the same pointing down, and any other mode
     * an X. The clip is widened first so an earlier clip cannot cut the mark off.
     */
    private static void drawArrow(int x, int y, int mode) {
        Graphics g = graphics;
        graphics.setClip(-100, -100, 1000, 1000);
        g.setColor(COLOR_BLACK);

        switch (mode) {
            case 0:
                g.drawLine(x, y + 2, x - 2, y);
                g.drawLine(x - 2, y, x - 4, y + 2);
                g.drawLine(x - 2, y, x - 2, y + 4);
                break;

            case 1:
                g.drawLine(x, y + 2, x - 2, y + 4);
                g.drawLine(x - 2, y + 4, x - 4, y + 2);
                g.drawLine(x - 2, y, x - 2, y + 4);
                break;

            default:
                g.drawLine(x - 4, y, x, y + 4);
                g.drawLine(x - 4, y + 4, x, y);
                break;
        }
    }

    /**
     * Only entries 0 to 4 of flags are stored, so flags must hold at least five.
     */
    private static void saveSettings() {
        DataOutputStream out = openRecordOutput("prefsHY3", false);

        // Eight booleans, then sfxVolume, musicVolume and savedPlayerCount; a reader must keep this order. A
        // failed write is ignored and skips the flush.
        try {
            out.writeBoolean(flags[0]);
            out.writeBoolean(flags[1]);
            out.writeBoolean(flags[2]);
            out.writeBoolean(flags[3]);
            out.writeBoolean(flags[4]);
            out.writeBoolean(soundOn);
            out.writeBoolean(musicOn);
            out.writeBoolean(vibrateOn);
            out.writeInt(sfxVolume);
            out.writeInt(musicVolume);
            out.writeInt(savedPlayerCount);
            flushRecordOutput();
        } catch (Exception e) {
        }
    }

}
