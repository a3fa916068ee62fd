import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static long[] longValues;
    private static int[] workValues;
    private static int[] cacheValues;
    private static int[] savedValues;
    private static int[] extraValues;
    private static int[] fontMetrics = null;
    private static int stepSize = 1;
    private static boolean[] stateFlags;
    private static int loadProgress;
    private static int progressCellWidth;
    private static Image splashImage;
    private static int titleX;
    private static int titleY;
    private static Sprite titleSprite;
    private static Sprite[] titlePartSprites;
    private static int[] titlePartFrames;
    /**
     * x offsets of the three title parts from titleX. titlePartY holds one row of y offsets per
     * animation phase.
     */
    private static int[] titlePartLeftX = {3, 94, 169};
    private static int[] titlePartRightX = {43, 118, 187};
    private static int[][] titlePartY = {{35, 58, 87}, {38, 55, 89}};
    private static int scrollOffset;
    private static int tick;
    private static boolean optionEnabled;
    private static boolean toggleEnabled;
    private static int slotEnd = 3;
    private static int slotStart = 0;
    private static int paintState;
    private static int loadingTextId;
    private static int[] loadingTextLayout;
    private static int stageCounter;
    private static int stageTimer;
    private static int gameMode;
    private static Sprite digitSprite;
    private static int digitSpacing;
    private static Image cornerIcon;
    private static Sprite tokenSprite;
    private static Image[] shadowImages;
    private static Image playerShadow;
    private static Sprite[] runnerSprites;
    private static Sprite playerSprite;
    private static int[] jumpPhases;
    private static int runnerCount;
    private static int fallAngle;
    private static int[] runnerX;
    private static int[] runnerY;
    private static int playerX;
    private static int playerY;
    private static int playerJumpPhase;
    private static int raceTimer;
    private static int scrollX;
    private static int cheerState;
    private static int raceState;
    private static Image groundImage;
    private static Image fenceImage;
    private static Image skyImage;
    private static Sprite hillSprite;
    private static Sprite hurdleSprite;
    private static Image backdropImage;
    private static Image markerImage;
    private static Image altMarkerImage;
    private static int markerSpacing;
    private static Image finishImage;
    /**
     * Sixteen segments with lengths in 16 px units. In segmentTypes, 0 draws a fence and any other
     * value a hurdle.
     */
    private static int[] segmentLengths = {26, 21, 22, 21, 28, 19, 27, 21, 16, 24, 30, 23, 27, 22, 17, 16};
    private static int[] segmentTypes = {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1, 1, 0, 0, 1};
    private static int trackOffset;
    private static int trackLength;
    private static int segmentMargin;
    private static int finishX;
    private static int finishWidth;
    private static boolean finishVisible;
    /**
     * Indexed by playerCharacter. A larger value draws the hurdle higher.
     */
    private static int[] hurdleHeights = {36, 28, 12};
    private static Image foregroundImage;
    private static int swapDuration;
    private static int cupY;
    private static int swapTimer;
    private static int liftHeight;
    private static int revealHeight;
    private static boolean guessedRight = false;
    private static int cupState;
    private static int cupCount;
    private static boolean[] cupHasBall;
    private static int[] cupFrom;
    private static int[] cupTo;
    private static int[] cupLane;
    private static int cupBaseX;
    private static int cupSpacing;
    private static boolean ballResting;
    private static int[] characterFrames;
    private static int selectedCup;
    private static Image cupImage;
    private static Image ballImage;
    private static Image cupShadowImage;
    private static int arrowBounce;
    /**
     * Host and guest tables are indexed by playerCharacter 0..2. Source coordinates refer to
     * charactersImage.
     */
    private static int[] hostWidth = {130, 106, 110};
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
    private static int[] leftGuestYOffset;
    private static int[] leftFeatureWidth;
    private static int[] leftFeatureHeight;
    private static int[] leftFeatureX;
    private static int[] leftFeatureY;
    private static int[] leftFeature2X;
    private static int[] leftFeature2Y;
    private static int[] rightGuestWidth;
    private static int[] rightGuestHeight;
    private static int[] rightGuestYOffset;
    private static int[] rightFeatureWidth;
    private static int[] rightFeatureHeight;
    private static int[] rightFeatureX;
    private static int[] rightFeatureY;
    private static int[] rightFeature2X;
    private static int[] rightFeature2Y;
    private static int floorHeight;
    private static int[] hostFeatureSrcX;
    private static int[] winPoseSrcY;
    private static int[] rightGuestSrcX;
    private static int[] rightFeatureSrcX;
    private static Image stageBackImage;
    private static Image tableImage;
    private static Image charactersImage;
    private static Image arrowImage;
    private static int hostSlide;
    private static int dashState;
    private static Sprite[] skaterSprites;
    private static Image wallImage;
    private static Sprite itemSprite;
    private static Sprite bigItemSprite;
    private static Sprite borderSprite;
    private static Sprite postSprite;
    private static int pushBalance;
    private static int[] skaterX;
    private static int[] skaterY;
    private static int[] itemX;
    private static int[] itemY;
    private static int[] itemType;
    private static int itemCount;
    private static int itemHeightOffset;
    private static int bigItemHeightOffset;
    private static int arenaHeight;
    private static int cameraX;
    private static int cameraY;
    private static int puzzleState;
    private static int queueBaseY;
    private static int panelY;
    private static int queueBaseX;
    private static int pieceCount;
    private static int queueLength;
    private static int queueSize;
    private static int[] queuePieces;
    private static int queueScroll;
    private static int[] sparkFrames;
    private static int[] sparkX;
    private static int[] sparkY;
    private static int pointerX;
    private static int[] slotPieces;
    private static int blinkTimer;
    private static int slotLayout;
    private static int boardY;
    private static GameCanvas instance;
    private static Display display;
    /**
     * Written on the system event thread and read by the game loop, hence volatile.
     */
    private static volatile boolean paintSuspended;
    private static volatile boolean painting;
    private static volatile int heldKeyCode;
    private static volatile int heldKey;
    private static volatile int lastKeyCode;
    private static volatile int pressedKey;
    private static volatile boolean keyPressedFlag;
    private static boolean vibrationEnabled;

    public final void paint(Graphics g) {
        // While paintSuspended is set, paint draws nothing at all. repaintNow clears the flag only
        // around its own repaint, so paints the system requests between frames leave the screen
        // untouched.
        if (paintSuspended) {
            return;
        }
        painting = true;
        // mGraphics holds the paint Graphics only for the length of this call and is cleared again
        // at the end.
        mGraphics = g;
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
            mGraphics.drawImage(overlayImage, screenWidth - overlayImage.getWidth() >> 1,
                    screenHeight - overlayImage.getHeight() >> 1, 20);
        } else {
            paintState = currentState;
            // While a list menu (0) or message box (1) is open, the screen behind it is painted
            // from menuBackState instead of currentState.
            if (menu == 0 || menu == 1) {
                paintState = menuBackState;
            }
            Graphics rGraphics = mGraphics;
            switch (paintState) {
                case 101:
                case 107:
                    {
                        drawMenuBackground(true);
                        if (paintState == 107) {
                            drawTextBlock(screenWidth >> 1, 4, 16711935, 9, getText(loadingTextId), loadingTextLayout);
                        }
                        // progress bar of twelve cells
                        int barY = screenHeight - (screenHeight >> 4);
                        // loadingNote only decides whether text 17 is shown. The text is
                        // right-aligned to the right end of the bar outline, 3 px above it.
                        if (loadingNote != null) {
                            textColors[0] = -1;
                            drawString(0, getText(17), 0, getText(17).length,
                                    screenWidth - (screenWidth - 12 * progressCellWidth - 4 >> 1)
                                    - stringWidth(0, getText(17), 0, getText(17).length), barY - 3 - fontHeight(0));
                        }
                        // Cells fill left to right up to loadProgress, with the newest cell in its
                        // own colour. Values above 12 draw cells past the outline.
                        for (int i = 0; i < loadProgress; i++) {
                            if (i == loadProgress - 1) {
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
                        drawMenuFooter();
                        break;
                    }
                case 102:
                    if (splashImage == null) {
                        drawMenuBackground(true);
                    } else {
                        rGraphics.drawImage(splashImage, 0, 0, 20);
                    }
                    // tick >> 1 & 1 is (tick >> 1) & 1, so the title swaps between two frames
                    // every two ticks. The parts use the same phase to choose their row of
                    // titlePartY and stay in step with it.
                    titleSprite.draw(rGraphics, titleX, titleY - titleSprite.height, 0, tick >> 1 & 1, false);
                    for (int i = 0; i < 3; i++) {
                        // A negative titlePartFrames entry hides that part. Each visible part is
                        // drawn twice, at its left and right offset.
                        if (titlePartFrames[i] >= 0) {
                            titlePartSprites[i].draw(rGraphics, titleX + titlePartLeftX[i],
                                    titleY - titleSprite.height + titlePartY[tick >> 1 & 1][i], 0, titlePartFrames[i], false);
                            titlePartSprites[i].draw(rGraphics, titleX + titlePartRightX[i],
                                    titleY - titleSprite.height + titlePartY[tick >> 1 & 1][i], 0, titlePartFrames[i], false);
                        }
                    }
                    drawMenuFooter();
                    break;
                case 105:
                    {
                        drawMenuBackground(true);
                        int boxWidth = settingTextWidth > promptTextWidth ? settingBoxWidth : promptTextWidth;
                        int boxHeight = (fontMetrics[0] << 1) + 10;
                        rGraphics.setColor(-6234016);
                        rGraphics.fillRect(screenWidth - (boxWidth + 15) >> 1, (screenHeight >> 1) - 1, boxWidth + 30, boxHeight);
                        rGraphics.setColor(-16777216);
                        rGraphics.drawRect(screenWidth - (boxWidth + 15) >> 1, (screenHeight >> 1) - 1, boxWidth + 30, boxHeight);
                        textColors[0] = -1;
                        drawString(0, getText(46), 0, getText(46).length, screenWidth - settingTextWidth >> 1, screenHeight >> 1);
                        // The condition holds in three of four phases, so the value blinks off for
                        // two ticks out of every eight.
                        if ((tick >> 1 & 3) > 0) {
                            drawNumber(0, settingValue, 1, (screenWidth - settingTextWidth >> 1) + settingTextWidth,
                                    screenHeight >> 1, false, false);
                        }
                        rGraphics.setColor(0);
                        // At settingValue 3 the first arrow stays lit, and at 2 the second one
                        // does. Otherwise both arrows blink with the value.
                        if (settingValue == 3 || (tick >> 1 & 3) > 0) {
                            drawArrow((screenWidth - settingTextWidth >> 1) + settingTextWidth + (charWidth(0, '0', false) << 1) + 4,
                                    (screenHeight >> 1) + 3, 0);
                        }
                        if (settingValue == 2 || (tick >> 1 & 3) > 0) {
                            drawArrow((screenWidth - settingTextWidth >> 1) + settingTextWidth + (charWidth(0, '0', false) << 1) + 4,
                                    (screenHeight >> 1) + 9, 1);
                        }
                        drawString(0, getText(47), 0, getText(47).length, screenWidth - promptTextWidth >> 1,
                                (screenHeight >> 1) + fontHeight(0) + 5);
                        break;
                    }
                case 108:
                    switch (gameMode) {
                        case 0:
                            {
                                rGraphics.drawImage(backdropImage, 0, screenHeight, 36);
                                // Parallax rates: the sky moves at 1/8 of scrollX, the ground at
                                // 1/2, the hills at 3/4 and the foreground at 5/4. Java's % keeps
                                // the sign of scrollX, so a negative scroll starts the sky up to
                                // two screen widths to the left. The loop still reaches the right
                                // edge.
                                for (int x = (scrollX >> 3) % screenWidth - screenWidth; x < screenWidth; x += screenWidth) {
                                    rGraphics.drawImage(skyImage, x, screenHeight >> 3, 20);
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
                                    hillSprite.draw(rGraphics, x, screenHeight - 128 + 16 - hillSprite.height, 0, 0, false);
                                    lastHillX = x;
                                }
                                for (int x = (scrollX - (scrollX >> 2) & 0xff) - 256; x < screenWidth; x += 256) {
                                    if (x != lastHillX) {
                                        hillSprite.draw(rGraphics, x, screenHeight - 128 + 16 - hillSprite.height, 1, 0, false);
                                    }
                                }
                                for (int i = 0; i < runnerCount; i++) {
                                    // All shadows go down before any runner, so no shadow covers a
                                    // sprite. Anchor 33 is BOTTOM|HCENTER, so each shadow's bottom
                                    // lies one pixel below runnerY plus the sprite height.
                                    rGraphics.drawImage(shadowImages[i], runnerX[i] + scrollX,
                                            runnerY[i] + runnerSprites[i].height + 1, 33);
                                }
                                // fallAngle is in 1/256 degree. Half its sine shifts the player
                                // and the player's shadow equally to the right and down.
                                int shadowSway = sinDeg(fallAngle >> 8) >> 1;
                                rGraphics.drawImage(playerShadow, playerX + scrollX + shadowSway,
                                        playerY + shadowSway + playerSprite.height + 1, 33);
                                // track segments, drawn twice for wrap-around
                                int segmentX = 0;
                                // segmentX grows before it is used, so segment i is drawn at the
                                // end of its own length. The first segment sits 26 * 16 = 416 px
                                // past trackOffset, and the sixteenth sits 360 * 16 = 5760 px past
                                // it.
                                for (int i = 0; i < 16; i++) {
                                    segmentX += segmentLengths[i] << 4;
                                    int drawX;
                                    // segmentMargin keeps a fence or hurdle drawn while part of it
                                    // is still showing at the left edge.
                                    if ((drawX = scrollX + trackOffset + segmentX) > -segmentMargin && drawX < screenWidth) {
                                        if (segmentTypes[i] == 0) {
                                            rGraphics.drawImage(fenceImage, drawX, screenHeight - 128 + 32 + 1, 36);
                                        } else {
                                            // A bigger hurdleHeights entry draws the hurdle
                                            // higher. For character 2, a hurdle whose centre lies
                                            // at or right of the last runner and left of the first
                                            // runner uses character 0's height instead.
                                            // runnerCount must be at least 1 here.
                                            hurdleSprite.draw(rGraphics, drawX,
                                                    screenHeight - 128 - hurdleSprite.height - (playerCharacter == 2
                                                    && drawX + (hurdleSprite.width >> 1) < scrollX + runnerX[0]
                                                    && drawX + (hurdleSprite.width >> 1) >= scrollX + runnerX[runnerCount - 1]
                                                    ? hurdleHeights[0] : hurdleHeights[playerCharacter]) + 32,
                                                    tick >> 2 & 1, 0, false);
                                        }
                                    }
                                    int nextX;
                                    // Each segment is drawn a second time, one trackLength further
                                    // right, so the track repeats without a gap while the first
                                    // copy scrolls away.
                                    if ((nextX = drawX + trackLength) > -segmentMargin && nextX < screenWidth) {
                                        if (segmentTypes[i] == 0) {
                                            rGraphics.drawImage(fenceImage, nextX, screenHeight - 128 + 32 + 1, 36);
                                        } else {
                                            hurdleSprite.draw(rGraphics, nextX,
                                                    screenHeight - 128 - hurdleSprite.height - (playerCharacter == 2
                                                    && nextX + (hurdleSprite.width >> 1) < scrollX + runnerX[0]
                                                    && nextX + (hurdleSprite.width >> 1) >= scrollX + runnerX[runnerCount - 1]
                                                    ? hurdleHeights[0] : hurdleHeights[playerCharacter]) + 32,
                                                    tick >> 2 & 1, 0, false);
                                        }
                                    }
                                    // Once the end of the last segment has scrolled past the left
                                    // margin, the whole track moves one trackLength forward. This
                                    // state change happens inside paint, so the wrap only takes
                                    // effect on frames that are actually painted.
                                    if (i == 15 && scrollX + trackOffset + segmentX < -segmentMargin) {
                                        trackOffset += trackLength;
                                    }
                                }
                                // The finish is drawn only while finishVisible is set and part of
                                // it overlaps the screen. Its height follows the current
                                // character's hurdle height, so it lines up with the hurdles.
                                if (finishVisible && finishX + scrollX > -finishWidth && finishX + scrollX < screenWidth) {
                                    rGraphics.drawImage(finishImage, finishX + scrollX,
                                            screenHeight - 128 - hurdleHeights[playerCharacter] - 40 + 32, 36);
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
                                    } else if (raceTimer > i * 10000 && raceTimer >> 8 < 220) {
                                        frame = (tick >> 1 & 1) + 4;
                                    } else {
                                        frame = tick >> 1 & 1;
                                    }
                                    // While cheerState is not -1, every runner is drawn as two
                                    // halves, frames 6 and 7, on either side of its x.
                                    if (cheerState != -1) {
                                        runnerSprites[i].draw(rGraphics, runnerX[i] - (runnerSprites[i].width >> 1) + scrollX,
                                                runnerY[i] - lift, 6, 0, false);
                                        runnerSprites[i].draw(rGraphics, runnerX[i] + (runnerSprites[i].width >> 1) + scrollX,
                                                runnerY[i] - lift, 7, 0, false);
                                    } else {
                                        runnerSprites[i].draw(rGraphics, runnerX[i] - (runnerSprites[i].width >> 1) + scrollX,
                                                runnerY[i] - lift, frame, 0, false);
                                    }
                                }
                                // The entry at index runnerCount is the runner that drops out. It
                                // appears only once the fall passes 90 degrees, sinking by
                                // sinDeg(fallAngle >> 8). So jumpPhases, runnerX, runnerY and
                                // runnerSprites each need runnerCount + 1 entries.
                                if (fallAngle >> 8 > 90) {
                                    int jump = jumpPhases[runnerCount] >> 8;
                                    int lift = 0;
                                    if (jump > 0 && jump < 180) {
                                        lift = 60 * sinDeg(jump) >> 8;
                                    }
                                    int drop = sinDeg(fallAngle >> 8);
                                    runnerSprites[runnerCount].draw(rGraphics,
                                            runnerX[runnerCount] - (runnerSprites[runnerCount].width >> 1) + scrollX,
                                            runnerY[runnerCount] - lift + drop, 2, 0, false);
                                }
                                int playerJump = playerJumpPhase >> 8;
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
                                playerSprite.draw(rGraphics, playerX - (playerSprite.width >> 1) + scrollX + playerSway,
                                        playerY - playerLift + playerSway, playerFrame, 0, false);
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
                                // playerCharacter and runnerCount together decide which marker
                                // image goes on which side and which one drops. Anchor 40 is
                                // BOTTOM|RIGHT, and both markers sit left of the corner icon.
                                if (playerCharacter == 2) {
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
                                        rGraphics.drawImage(markerImage, screenWidth - markerSpacing - cornerIcon.getWidth() - 4,
                                                screenHeight + leftDrop + (raceState != 2 && raceState != 3 ? 9 : (~(tick >> 1 & 1) & 1) * 3), 40);
                                    }
                                    if (runnerCount < 3) {
                                        rGraphics.drawImage(altMarkerImage, screenWidth - cornerIcon.getWidth() - 4,
                                                screenHeight + rightDrop + (raceState != 2 && raceState != 3 ? 9 : (tick >> 1 & 1) * 3), 40);
                                    }
                                } else if (playerCharacter == 1) {
                                    if (runnerCount == 1) {
                                        leftDrop = markerDrop;
                                    }
                                    if (runnerCount == 2) {
                                        rightDrop = markerDrop;
                                    }
                                    if (runnerCount == 1) {
                                        rGraphics.drawImage(altMarkerImage, screenWidth - markerSpacing - cornerIcon.getWidth() - 4,
                                                screenHeight + leftDrop + (raceState != 2 && raceState != 3 ? 6 : (~(tick >> 1 & 1) & 1) * 3), 40);
                                    }
                                    if (runnerCount < 3) {
                                        rGraphics.drawImage(markerImage, screenWidth - cornerIcon.getWidth() - 4,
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
                                        rGraphics.drawImage(altMarkerImage, screenWidth - markerSpacing - cornerIcon.getWidth() - 4,
                                                screenHeight + leftDrop + (raceState != 2 && raceState != 3 ? 6 : (~(tick >> 1 & 1) & 1) * 3), 40);
                                    }
                                    if (runnerCount == 1) {
                                        rGraphics.drawImage(markerImage, screenWidth - cornerIcon.getWidth() - 4,
                                                screenHeight + rightDrop + (raceState != 2 && raceState != 3 ? 9 : (tick >> 1 & 1) * 3), 40);
                                    }
                                }
                                if (trophyCounts[playerCharacter] > 0) {
                                    for (int i = 0; i < trophyCounts[playerCharacter]; i++) {
                                        tokenSprite.draw(rGraphics, 8 + i * tokenSprite.width, 8, playerCharacter, 0, false);
                                    }
                                }
                                // raceState 0 shows the prompt inside a box, while raceState 3
                                // shows the same text without the box.
                                if (raceState == 0 || raceState == 3) {
                                    if (raceState == 0) {
                                        drawPromptBox();
                                    }
                                    drawString(0, getText(47), 0, getText(47).length, screenWidth - promptTextWidth >> 1,
                                            screenHeight - fontHeight(0) >> 1);
                                }
                                if (raceState == 8) {
                                    drawPauseMenu();
                                }
                                drawGameFooter(0);
                                break;
                            }
                        case 1:
                            {
                                rGraphics.drawImage(stageBackImage, 0, 0, 20);
                                // The guests move in from both edges at 1/8 of scrollOffset. The
                                // left guest starts at x = 0, and the right guest starts flush
                                // with the right edge.
                                int leftX = scrollOffset >> 3;
                                int leftY = screenHeight - floorHeight - leftGuestHeight[playerCharacter] + leftGuestYOffset[playerCharacter];
                                // Guest frames sit in charactersImage directly below the host
                                // frame, starting at y = hostHeight for the same character.
                                Sprite.drawRegion(rGraphics, charactersImage, leftX, leftY, 0, hostHeight[playerCharacter],
                                        leftGuestWidth[playerCharacter], leftGuestHeight[playerCharacter]);
                                if (characterFrames[1] >= 0) {
                                    Sprite.drawRegion(rGraphics, charactersImage, leftX + leftFeatureX[playerCharacter],
                                            leftY + leftFeatureY[playerCharacter], leftGuestWidth[playerCharacter],
                                            hostHeight[playerCharacter] + characterFrames[1] * leftFeatureHeight[playerCharacter],
                                            leftFeatureWidth[playerCharacter], leftFeatureHeight[playerCharacter]);
                                    Sprite.drawRegion(rGraphics, charactersImage, leftX + leftFeature2X[playerCharacter],
                                            leftY + leftFeature2Y[playerCharacter], leftGuestWidth[playerCharacter],
                                            hostHeight[playerCharacter] + characterFrames[1] * leftFeatureHeight[playerCharacter],
                                            leftFeatureWidth[playerCharacter], leftFeatureHeight[playerCharacter]);
                                }
                                int rightX = screenWidth - rightGuestWidth[playerCharacter] - (scrollOffset >> 3);
                                int rightY = screenHeight - floorHeight - rightGuestHeight[playerCharacter] + rightGuestYOffset[playerCharacter];
                                Sprite.drawRegion(rGraphics, charactersImage, rightX, rightY, rightGuestSrcX[playerCharacter],
                                        hostHeight[playerCharacter], rightGuestWidth[playerCharacter], rightGuestHeight[playerCharacter]);
                                if (characterFrames[2] >= 0) {
                                    Sprite.drawRegion(rGraphics, charactersImage, rightX + rightFeatureX[playerCharacter],
                                            rightY + rightFeatureY[playerCharacter], rightFeatureSrcX[playerCharacter],
                                            hostHeight[playerCharacter] + characterFrames[2] * rightFeatureHeight[playerCharacter],
                                            rightFeatureWidth[playerCharacter], rightFeatureHeight[playerCharacter]);
                                    Sprite.drawRegion(rGraphics, charactersImage, rightX + rightFeature2X[playerCharacter],
                                            rightY + rightFeature2Y[playerCharacter], rightFeatureSrcX[playerCharacter],
                                            hostHeight[playerCharacter] + characterFrames[2] * rightFeatureHeight[playerCharacter],
                                            rightFeatureWidth[playerCharacter], rightFeatureHeight[playerCharacter]);
                                }
                                rGraphics.drawImage(tableImage, 0, screenHeight - floorHeight, 20);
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
                                            cupBaseX + cupSpacing * cupFrom[i] + swapTimer * cupSpacing * travel / swapDuration,
                                            cupY + (sinDeg(swapAngle) >> 5) * cupLane[i] - 7, 17);
                                }
                                for (int i = 0; i < cupCount; i++) {
                                    int travel = cupTo[i] - cupFrom[i];
                                    // The ball is painted before any cup, so a cup drawn over it
                                    // hides it. While ballResting is set, the ball stays at its
                                    // starting slot even as the cups move.
                                    if (cupHasBall[i]) {
                                        if (ballResting) {
                                            rGraphics.drawImage(ballImage, cupBaseX + cupSpacing * cupFrom[i], cupY, 33);
                                        } else {
                                            rGraphics.drawImage(ballImage,
                                                    cupBaseX + cupSpacing * cupFrom[i] + swapTimer * cupSpacing * travel / swapDuration,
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
                                                cupBaseX + cupSpacing * cupFrom[i] + swapTimer * cupSpacing * travel / swapDuration,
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
                                                cupBaseX + cupSpacing * cupFrom[i] + swapTimer * cupSpacing * travel / swapDuration,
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
                                                cupBaseX + cupSpacing * cupFrom[i] + swapTimer * cupSpacing * travel / swapDuration,
                                                cupY - lift + (sinDeg(swapAngle) >> 5) * cupLane[i], 33);
                                    }
                                }
                                int hostY;
                                // The host bobs 4 px on alternate two-tick phases only while idle:
                                // not sliding, no correct guess, and cupState not 4.
                                if (hostSlide == 0 && !guessedRight && cupState != 4) {
                                    hostY = screenHeight - hostHeight[playerCharacter] + (hostSlide >> 8) + ((tick >> 1 & 1) << 2);
                                } else {
                                    hostY = screenHeight - hostHeight[playerCharacter] + (hostSlide >> 8);
                                }
                                // While hostSlide is above zero, the host is drawn from the source
                                // frame beside the normal one (x = hostWidth), with no pose or
                                // feature overlays. hostSlide >> 8 moves the host down.
                                if (hostSlide > 0) {
                                    Sprite.drawRegion(rGraphics, charactersImage, 0, hostY, hostWidth[playerCharacter], 0,
                                            hostWidth[playerCharacter], hostHeight[playerCharacter]);
                                } else {
                                    Sprite.drawRegion(rGraphics, charactersImage, 0, hostY, 0, 0,
                                            hostWidth[playerCharacter], hostHeight[playerCharacter]);
                                    // A correct guess swaps in the win pose: same source x and
                                    // width, but its own source row, height and position.
                                    if (guessedRight) {
                                        Sprite.drawRegion(rGraphics, charactersImage, winPoseX[playerCharacter],
                                                hostY + winPoseY[playerCharacter], hostPoseSrcX[playerCharacter],
                                                winPoseSrcY[playerCharacter], hostPoseWidth[playerCharacter], winPoseHeight[playerCharacter]);
                                    } else {
                                        Sprite.drawRegion(rGraphics, charactersImage, hostPoseX[playerCharacter],
                                                hostY + hostPoseY[playerCharacter], hostPoseSrcX[playerCharacter],
                                                hostPoseSrcY[playerCharacter], hostPoseWidth[playerCharacter], hostPoseHeight[playerCharacter]);
                                    }
                                    // characterFrames[0] picks the overlay row for the host, and a
                                    // negative value hides the overlay. The same source frame is
                                    // drawn at two positions. Entries 1 and 2 do the same for the
                                    // left and right guests.
                                    if (characterFrames[0] >= 0) {
                                        Sprite.drawRegion(rGraphics, charactersImage, hostFeatureX[playerCharacter],
                                                hostY + hostFeatureY[playerCharacter], hostFeatureSrcX[playerCharacter],
                                                characterFrames[0] * hostFeatureHeight[playerCharacter],
                                                hostFeatureWidth[playerCharacter], hostFeatureHeight[playerCharacter]);
                                        Sprite.drawRegion(rGraphics, charactersImage, hostFeature2X[playerCharacter],
                                                hostY + hostFeature2Y[playerCharacter], hostFeatureSrcX[playerCharacter],
                                                characterFrames[0] * hostFeatureHeight[playerCharacter],
                                                hostFeatureWidth[playerCharacter], hostFeatureHeight[playerCharacter]);
                                    }
                                }
                                if (cupState == 0) {
                                    // (tick << 4) % 180 advances 16 degrees per tick and stays
                                    // within 0..179. The arrow hovers over the selected slot, and
                                    // a larger arrowBounce raises it.
                                    rGraphics.drawImage(arrowImage, cupBaseX + cupSpacing * selectedCup,
                                            cupY - arrowBounce - (arrowBounce >> 2) - ((arrowBounce >> 1) * sinDeg((tick << 4) % 180) >> 8), 33);
                                }
                                rGraphics.setColor(0);
                                if (cupState == 1 || cupState == 2 || cupState == 3) {
                                    if (guessedRight) {
                                        drawString(0, getText(57), 0, getText(57).length,
                                                screenWidth - stringWidth(0, getText(57), 0, getText(57).length) >> 1, 4);
                                    } else {
                                        drawString(0, getText(51), 0, getText(51).length,
                                                screenWidth - stringWidth(0, getText(51), 0, getText(51).length) >> 1, 4);
                                    }
                                }
                                if (trophyCounts[playerCharacter] > 0) {
                                    for (int i = 0; i < trophyCounts[playerCharacter]; i++) {
                                        // In this mode each trophy is shown as a ball, 22 px
                                        // apart.
                                        rGraphics.drawImage(ballImage, 8 + i * 22, 8, 20);
                                    }
                                }
                                drawGameFooter(0);
                                // cupState 4 draws the prompt inside a box, and cupState 1 to 3
                                // draw the prompt text alone.
                                if (cupState == 4 || cupState == 1 || cupState == 3 || cupState == 2) {
                                    if (cupState == 4) {
                                        drawPromptBox();
                                    }
                                    drawString(0, getText(47), 0, getText(47).length, screenWidth - promptTextWidth >> 1,
                                            screenHeight - fontHeight(0) >> 1);
                                }
                                if (cupState == 8) {
                                    drawPauseMenu();
                                }
                                break;
                            }
                        case 2:
                            rGraphics.setColor(16777215);
                            rGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            // The wall is a 352 px tile that drifts half a pixel per tick on top
                            // of cameraX. The arena is also 352 px wide, with posts at both edges
                            // and a border along the bottom.
                            for (int x = (cameraX + (tick >> 1)) % 352 - 352; x < 352; x += 352) {
                                rGraphics.drawImage(wallImage, x, cameraY, 20);
                            }
                            for (int y = 0; y < arenaHeight; y += postSprite.height) {
                                postSprite.draw(rGraphics, -(postSprite.width >> 1) + cameraX, y + cameraY, 0, 0, false);
                                postSprite.draw(rGraphics, 352 - (postSprite.width >> 1) + cameraX, y + cameraY, 0, 0, false);
                            }
                            // items behind the first skater
                            for (int i = 0; i < itemCount; i++) {
                                // Items above skater 0 (smaller y) are drawn before the skaters
                                // and the rest after, so depth follows y. Types above 2 use
                                // bigItemSprite with frame type - 3.
                                if (itemType[i] > 2 && itemY[i] < skaterY[0]) {
                                    bigItemSprite.draw(rGraphics, itemX[i] - (bigItemSprite.width >> 1) + cameraX,
                                            itemY[i] - bigItemHeightOffset + cameraY, itemType[i] - 3, 0, false);
                                } else if (itemY[i] < skaterY[0]) {
                                    itemSprite.draw(rGraphics, itemX[i] - (itemSprite.width >> 1) + cameraX,
                                            itemY[i] - itemHeightOffset + cameraY, itemType[i], 0, false);
                                }
                            }
                            // Skaters 1 and 2 are drawn as a pair, either behind or in front of
                            // skater 0. Only skater 1's y decides which.
                            if (skaterY[1] < skaterY[0]) {
                                for (int i = 1; i < 3; i++) {
                                    rGraphics.drawImage(shadowImages[i], skaterX[i] + cameraX, skaterY[i] + 1 + cameraY, 33);
                                    int hop = 0;
                                    if (dashState == 5) {
                                        // In dashState 5 the other two skaters hop 3 px in
                                        // opposite phase.
                                        hop = ((tick >> 1) + i & 1) * 3;
                                    }
                                    skaterSprites[i].draw(rGraphics, skaterX[i] - (skaterSprites[i].width >> 1) + cameraX,
                                            skaterY[i] - skaterSprites[i].height + cameraY - hop, 1, 0, false);
                                }
                            }
                            // Skater 0 is hidden in dashState 4 and 5. In dashState 2, 3 and 8 it
                            // is drawn as two halves, frames 2 and 3.
                            if (dashState != 4 && dashState != 5) {
                                rGraphics.drawImage(shadowImages[0], skaterX[0] + cameraX, skaterY[0] + 1 + cameraY, 33);
                                if (dashState != 2 && dashState != 3 && dashState != 8) {
                                    skaterSprites[0].draw(rGraphics, skaterX[0] - (skaterSprites[0].width >> 1) + cameraX,
                                            skaterY[0] - skaterSprites[0].height + cameraY, tick >> 1 & 1, 0, false);
                                } else {
                                    skaterSprites[0].draw(rGraphics, skaterX[0] - (skaterSprites[0].width >> 1) + cameraX,
                                            skaterY[0] - skaterSprites[0].height + cameraY, 2, 0, false);
                                    skaterSprites[0].draw(rGraphics, skaterX[0] + (skaterSprites[0].width >> 1) + cameraX,
                                            skaterY[0] - skaterSprites[0].height + cameraY, 3, 0, false);
                                }
                            }
                            // items in front of the first skater
                            for (int i = 0; i < itemCount; i++) {
                                if (itemType[i] > 2 && itemY[i] >= skaterY[0]) {
                                    bigItemSprite.draw(rGraphics, itemX[i] - (bigItemSprite.width >> 1) + cameraX,
                                            itemY[i] - bigItemHeightOffset + cameraY, itemType[i] - 3, 0, false);
                                } else if (itemY[i] >= skaterY[0]) {
                                    itemSprite.draw(rGraphics, itemX[i] - (itemSprite.width >> 1) + cameraX,
                                            itemY[i] - itemHeightOffset + cameraY, itemType[i], 0, false);
                                }
                            }
                            if (skaterY[1] >= skaterY[0]) {
                                for (int i = 1; i < 3; i++) {
                                    rGraphics.drawImage(shadowImages[i], skaterX[i] + cameraX, skaterY[i] + 1 + cameraY, 33);
                                    int hop = 0;
                                    if (dashState == 5) {
                                        hop = ((tick >> 1) + i & 1) * 3;
                                    }
                                    skaterSprites[i].draw(rGraphics, skaterX[i] - (skaterSprites[i].width >> 1) + cameraX,
                                            skaterY[i] - skaterSprites[i].height + cameraY - hop, 1, 0, false);
                                }
                            }
                            for (int x = 0; x < 352; x += borderSprite.width) {
                                borderSprite.draw(rGraphics, x + cameraX, arenaHeight - borderSprite.height + cameraY, 0, 0, false);
                            }
                            if (trophyCounts[playerCharacter] > 0) {
                                for (int i = 0; i < trophyCounts[playerCharacter]; i++) {
                                    tokenSprite.draw(rGraphics, 8 + i * tokenSprite.width, 8, playerCharacter, 0, false);
                                }
                            }
                            if (dashState == 1) {
                                rGraphics.setColor(16777215);
                                rGraphics.fillRect(screenWidth - 184 >> 1, screenHeight - 16 - 1, 184, 16);
                                rGraphics.setColor(4473924);
                                rGraphics.drawRect(screenWidth - 184 >> 1, screenHeight - 16 - 1, 183, 15);
                                // The balance bar is 184 px wide and centred at the bottom. It
                                // fills from the centre toward pushBalance's sign, with width
                                // pushBalance >> 8, and stays empty within ±1 px. Example:
                                // pushBalance -2560 gives -10, which fills 10 px left of centre.
                                int shade = waveValue(pushBalance >> 7);
                                rGraphics.setColor(shade + 73, 96, 255 - shade);
                                if (pushBalance >> 8 < -1) {
                                    rGraphics.fillRect((screenWidth >> 1) + (pushBalance >> 8), screenHeight - 16, -(pushBalance >> 8), 14);
                                } else if (pushBalance >> 8 > 1) {
                                    rGraphics.fillRect(screenWidth >> 1, screenHeight - 16, pushBalance >> 8, 14);
                                }
                            }
                            if (dashState == 5 && (tick >> 1 & 3) < 3) {
                                drawString(0, getText(16), 0, getText(16).length, screenWidth - bannerTextWidth >> 1, screenHeight >> 1);
                            }
                            if (dashState == 0 || dashState == 3) {
                                if (dashState == 0) {
                                    drawPromptBox();
                                }
                                drawString(0, getText(47), 0, getText(47).length, screenWidth - promptTextWidth >> 1,
                                        screenHeight - fontHeight(0) >> 1);
                            }
                            if (dashState == 5) {
                                drawString(0, getText(47), 0, getText(47).length, screenWidth - promptTextWidth >> 1,
                                        (screenHeight >> 1) + fontHeight(0) + 5);
                            }
                            if (dashState == 8) {
                                drawPauseMenu();
                            }
                            drawGameFooter(0);
                            break;
                        case 3:
                            {
                                rGraphics.setColor(16777215);
                                rGraphics.fillRect(0, 0, screenWidth, screenHeight);
                                rGraphics.drawImage(puzzleGroundImage, 0, screenHeight, 36);
                                rGraphics.drawImage(boardImage, screenWidth >> 1, boardY + 99, 17);
                                // On 320 and 220 px wide screens the piece row is laid out against
                                // a wider width. rowX moves right by half the difference, 50 and
                                // 40 px.
                                int layoutWidth = screenWidth;
                                if (screenWidth == 320) {
                                    layoutWidth = 420;
                                } else if (screenWidth == 220) {
                                    layoutWidth = 300;
                                }
                                if (dropActive != 0) {
                                    int rowX = layoutWidth - pieceCount * 34 >> 1;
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
                                        for (int i = 0; i < pieceCount; i++) {
                                            // A piece whose low four bits are 9 is never drawn on
                                            // this screen.
                                            if ((dropPieces[i] & 0xf) != 9) {
                                                int pieceY = boardY + i * 34 - (dropProgress >> 8) + (dropOffsets[i] >> 8);
                                                drawPiece(rowX + 34, pieceY, dropPieces[i]);
                                                if (pieceY > -34) {
                                                    dropFinished = false;
                                                }
                                            }
                                        }
                                    } else {
                                        for (int i = 0; i < pieceCount; i++) {
                                            if ((dropPieces[i] & 0xf) != 9) {
                                                int pieceX;
                                                drawPiece(pieceX = rowX + i * 34 + (dropProgress >> 8) - (dropOffsets[i] >> 8),
                                                        boardY + 68, dropPieces[i]);
                                                if (pieceX < screenWidth) {
                                                    dropFinished = false;
                                                }
                                            }
                                        }
                                    }
                                }
                                // While blinkTimer is non-zero, the slots are hidden for 3 of
                                // every 8 timer values.
                                if (!piecesHidden() && (blinkTimer == 0 || (blinkTimer & 7) < 5)) {
                                    int rowX = layoutWidth - pieceCount * 34 >> 1;
                                    // slotLayout 0 and 2 stack the slots as a column at rowX + 34,
                                    // and other values lay them in a row at boardY + 68. Only
                                    // slots slotStart to slotEnd - 1 are drawn, each with its
                                    // frame drawn over the piece.
                                    if (slotLayout != 0 && slotLayout != 2) {
                                        for (int slot = slotStart; slot < slotEnd; slot++) {
                                            if ((slotPieces[slot] & 0xf) != 9) {
                                                drawPiece(rowX + slot * 34, boardY + 68, slotPieces[slot]);
                                            }
                                            rGraphics.drawImage(slotFrameImage, rowX + slot * 34, boardY + 68, 20);
                                        }
                                    } else {
                                        for (int slot = slotStart; slot < slotEnd; slot++) {
                                            if ((slotPieces[slot] & 0xf) != 9) {
                                                drawPiece(rowX + 34, boardY + slot * 34, slotPieces[slot]);
                                            }
                                            rGraphics.drawImage(slotFrameImage, rowX + 34, boardY + slot * 34, 20);
                                        }
                                    }
                                }
                                for (int i = 0; i < queueSize; i++) {
                                    if (queuePieceAt(0, i) != 9) {
                                        int offset;
                                        // Queue pieces are 32 px apart plus the 8.8 scroll. A
                                        // piece wraps back by queueLength once it passes
                                        // queueLength - 32. Each piece rises by offset / 16
                                        // (offset << 5 >> 9), so an offset of 64 raises it 4 px.
                                        if ((offset = (i << 5) + (queueScroll >> 8)) > queueLength - 32) {
                                            offset -= queueLength;
                                        }
                                        drawPiece(queueBaseX + offset, queueBaseY - (offset << 5 >> 9), queuePieces[i]);
                                    }
                                }
                                rGraphics.drawImage(panelImage, 2, panelY, 20);
                                for (int i = 0; i < 8; i++) {
                                    if (sparkFrames[i] != 0) {
                                        // sparkY is 8.8 fixed point while sparkX is in whole
                                        // pixels. Frame 0 means no spark, and otherwise frame - 1
                                        // is drawn.
                                        sparkSprite.draw(rGraphics, sparkX[i], sparkY[i] >> 8, sparkFrames[i] - 1, 0, true);
                                    }
                                }
                                rGraphics.drawImage(pointerImage, pointerX >> 8, screenHeight, 33);
                                for (int i = 0; i < 3; i++) {
                                    tokenSprite.draw(rGraphics, 8, 8 + i * tokenSprite.height, i, 0, false);
                                    drawNumber(0, characterScores[i], 1, 8 + tokenSprite.width, 8 + i * tokenSprite.height, false, false);
                                }
                                if (trophyCounts[playerCharacter] > 0) {
                                    for (int i = 0; i < trophyCounts[playerCharacter]; i++) {
                                        tokenSprite.draw(rGraphics, screenWidth - 8 - (i + 1) * tokenSprite.width, 8, playerCharacter, 0, false);
                                    }
                                }
                                if (puzzleState == 5 && (tick >> 1 & 3) < 3) {
                                    drawString(0, getText(16), 0, getText(16).length, screenWidth - bannerTextWidth >> 1, screenHeight >> 1);
                                }
                                if (puzzleState == 0) {
                                    drawPromptBox();
                                    drawString(0, getText(47), 0, getText(47).length, screenWidth - promptTextWidth >> 1,
                                            screenHeight - fontHeight(0) >> 1);
                                }
                                if (puzzleState == 5) {
                                    drawString(0, getText(47), 0, getText(47).length, screenWidth - promptTextWidth >> 1,
                                            (screenHeight >> 1) + fontHeight(0) + 5);
                                }
                                if (puzzleState == 8) {
                                    drawPauseMenu();
                                }
                                drawGameFooter(tokenSprite.height);
                                break;
                            }
                        case 4:
                            {
                                rGraphics.setColor(16777215);
                                rGraphics.fillRect(0, 0, screenWidth, screenHeight);
                                rGraphics.drawImage(skylineImage, 0, 0, 20);
                                rGraphics.drawImage(towerImage, 0, screenHeight + shakeOffset, 36);
                                rGraphics.drawImage(gateImage, 72, screenHeight - 63 - (gateLift * 9 >> 8) + shakeOffset, 20);
                                // The barrier is clipped to a strip whose bottom stays at
                                // screenHeight - 82 while its top rises with barrierLift. The clip
                                // is reset to the full screen right after.
                                clipRect(rGraphics, 24, screenHeight - 89 - (barrierLift * 9 >> 7) + shakeOffset, 100,
                                        7 + (barrierLift * 9 >> 7));
                                rGraphics.drawImage(barrierImage, 24, screenHeight - 89 - (barrierLift * 9 >> 7) + shakeOffset, 20);
                                clipRect(rGraphics, 0, 0, screenWidth, screenHeight);
                                for (int i = 0; i < 8; i++) {
                                    if (featherActive[i] != 0) {
                                        featherSprite.draw(rGraphics, screenWidth - 162 + featherX[i],
                                                towerTopY + featherY[i] + shakeOffset, 0, 0, true);
                                    }
                                }
                                bossSprite.draw(rGraphics, 24 - (bossSprite.width >> 2),
                                        screenHeight - 89 - (bossLift * 9 >> 7) - bossSprite.height + shakeOffset, 0, 0, false);
                                // In climbState 2, 3 and 8 the climber is drawn as two halves,
                                // frames 2 and 3 beside frame 1's half.
                                if (climbState != 2 && climbState != 3 && climbState != 8) {
                                    climberSprite.draw(rGraphics, climberX - (climberSprite.width >> 1),
                                            climberY - climberSprite.height + (bounce * 9 >> 9) + shakeOffset, 0, 0, false);
                                } else {
                                    climberSprite.draw(rGraphics, climberX - (climberSprite.width >> 1),
                                            climberY - climberSprite.height + (bounce * 9 >> 9) + shakeOffset, 1, 0, false);
                                    climberSprite.draw(rGraphics, climberX + (climberSprite.width >> 1),
                                            climberY - climberSprite.height + (bounce * 9 >> 9) + shakeOffset, 2, 0, false);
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
                                if (birdDirection == -1) {
                                    birdFlip = 1;
                                }
                                birdSprite.draw(rGraphics, screenWidth - 162 + (birdX >> 8), towerTopY + (birdY >> 8) + shakeOffset,
                                        birdFrame, birdFlip, false);
                                // marker at the top edge while the bird is off screen
                                if (towerTopY + (birdY >> 8) + shakeOffset + birdSprite.height <= 0) {
                                    // Anchor 24 is TOP|RIGHT, so the marker ends at the bird's
                                    // centre on the top edge.
                                    rGraphics.drawImage(birdMarkerImage, screenWidth - 162 + (birdX >> 8) + (birdSprite.width >> 1), 0, 24);
                                }
                                // score without leading zeros
                                int started = 0;
                                // Leading zeros are skipped, but the fifth digit is always drawn.
                                // {0, 0, 1, 2, 0} shows 120, and all zeros show 0.
                                int drawn = 0;
                                for (int i = 0; i < 5; i++) {
                                    if (scoreDigits[i] != 0 || i == 4) {
                                        started = 1;
                                    }
                                    if (started != 0) {
                                        digitSprite.draw(rGraphics, 8 + drawn * digitSpacing, 8, scoreDigits[i], 0, false);
                                        drawn++;
                                    }
                                }
                                int digitHeight = digitSprite.height;
                                if (trophyCounts[playerCharacter] > 0) {
                                    for (int i = 0; i < trophyCounts[playerCharacter]; i++) {
                                        tokenSprite.draw(rGraphics, 8 + i * tokenSprite.width, digitHeight + 8, playerCharacter, 0, false);
                                    }
                                }
                                if (climbState == 5 && (tick >> 1 & 3) < 3) {
                                    drawString(0, getText(16), 0, getText(16).length, screenWidth - bannerTextWidth >> 1, screenHeight >> 1);
                                }
                                if (climbState == 0 || climbState == 3) {
                                    if (climbState == 0) {
                                        drawPromptBox();
                                    }
                                    drawString(0, getText(47), 0, getText(47).length, screenWidth - promptTextWidth >> 1,
                                            screenHeight - fontHeight(0) >> 1);
                                }
                                if (climbState == 5) {
                                    drawString(0, getText(47), 0, getText(47).length, screenWidth - promptTextWidth >> 1,
                                            (screenHeight >> 1) + fontHeight(0) + 5);
                                }
                                if (climbState == 8) {
                                    drawPauseMenu();
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    // The waiting-for-key prompt is drawn over whichever game mode is showing.
                    if (isWaitingForKey()) {
                        drawPromptBox();
                        drawString(0, getText(47), 0, getText(47).length, screenWidth - promptTextWidth >> 1,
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
                        drawString(0, getText(22), 0, getText(22).length,
                                screenWidth - 2 - stringWidth(0, getText(22), 0, getText(22).length), screenHeight - rise);
                        // This break also skips the corner icon for as long as the rising text is
                        // shown.
                        break;
                    }
                    rGraphics.drawImage(cornerIcon, screenWidth - cornerIcon.getWidth() - 2, screenHeight - cornerIcon.getHeight() - 2, 20);
                    break;
                case 111:
                    drawMenuBackground(false);
                    drawMenuFooter();
                    break;
                case 113:
                case 114:
                    rGraphics.setColor(16777215);
                    rGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashImage != null) {
                        rGraphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
                    }
                    drawMenuFooter();
                    break;
                case 115:
                    rGraphics.setColor(-6234016);
                    rGraphics.fillRect(0, screenHeight >> 2, screenWidth, screenHeight >> 1);
                    rGraphics.setColor(-16777216);
                    rGraphics.drawRect(0, screenHeight >> 2, screenWidth - 1, (screenHeight >> 1) - 1);
                    drawString(0, getText(43), 0, getText(43).length,
                            screenWidth - stringWidth(0, getText(43), 0, getText(43).length) >> 1, screenHeight - fontHeight(0) >> 1);
                    break;
                default:
                    break;
            }
            // list menu drawn over the screen
            if (menu == 0 && menuItems != null) {
                Graphics menuGraphics = mGraphics;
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
                            char[] item = menuItems[i];
                            int itemWidth = stringWidth(0, item, 0, item.length);
                            int lineHeight = rowHeight;
                            // The item types widen the widget column: types 1 and 4 need 20 px,
                            // and type 2 needs 40 px less 5.
                            if (menuItemTypes[i] == 1) {
                                widgetWidth = max(widgetWidth, 20);
                            } else if (menuItemTypes[i] == 2) {
                                widgetWidth = max(widgetWidth, 40);
                                widgetWidth -= 5;
                            } else if (menuItemTypes[i] == 4) {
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
                if (marqueeItem != menuHighlight) {
                    marqueeItem = menuHighlight;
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
                        mGraphics.setColor(-8014759);
                        mGraphics.setColor(-16777216);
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
                        char[] item = menuItems[i];
                        int itemX = menuX + 5 + columnX + menuTextOffset;
                        int itemY = menuY + menuPadding + rowY;
                        switch (menuStyle) {
                            case 2:
                                itemX += columnWidth - stringWidth(0, item, 0, item.length) >> 1;
                                break;
                            case 3:
                                {
                                    itemY = screenHeight - fontHeight(0) - 2;
                                    columnWidth = stringWidth(0, item, 0, item.length) + 4;
                                    // In style 3 the items sit on the bottom line. Item 0 starts
                                    // at x = 2, and item 1 ends 2 px from the right edge.
                                    itemX = i * (screenWidth - columnWidth) + 2;
                                    break;
                                }
                            default:
                                break;
                        }
                        int lineHeight = rowHeight;
                        if (i == menuHighlight && menuStyle != 3) {
                            menuGraphics.setColor(-16777216);
                            menuGraphics.drawLine(0, menuY + 2, screenWidth, menuY + 2);
                            menuGraphics.setColor(-1);
                            menuGraphics.fillArc(itemX - 7, itemY + (lineHeight - 7 >> 1) - 1, 7, 7, 0, 360);
                            int itemWidth = stringWidth(0, menuItems[i], 0, menuItems[i].length);
                            int available = (menuWidgetX > 0 ? menuWidgetX + menuX : menuWidth + menuX) - (itemX + 10) - 3
                                    - (menuRowsPerColumn > menuVisibleRows ? 8 : 0);
                            if (menuWidgetX > 0 && menuItemTypes[i] == 0) {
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
                        int color = i == menuHighlight ? -24368 : -1;
                        int black = -16777216;
                        if (menuStyle == 3) {
                            color = -1;
                        }
                        textColors[0] = color;
                        rowY += lineHeight + 1;
                        if (menuStyle != 3) {
                            setClipBounds(menuGraphics, itemX + 10, itemY,
                                    (menuWidgetX > 0 && menuItemTypes[i] != 0 ? menuWidgetX + menuX : menuWidth + menuX) - (itemX + 10) - 3
                                    - (menuRowsPerColumn > menuVisibleRows ? 8 : 0),
                                    menuHeight << 1);
                        } else {
                            setClipBounds(menuGraphics, 0, 0, screenWidth, screenHeight);
                        }
                        // == compares array identity, so this matches only when the item is the
                        // very array getText(6) returns.
                        if (i != menuHighlight && item == getText(6)) {
                            textColors[0] = 16775793;
                        }
                        // The highlighted item is drawn only while highlightVisible is set, which
                        // lets it blink.
                        if (i != menuHighlight || highlightVisible) {
                            drawString(0, item, 0, item.length, itemX + (menuStyle != 3 ? 10 : 0) - (i == menuHighlight ? marquee : 0),
                                    itemY + 1);
                        }
                        setClipBounds(menuGraphics, 0, 0, screenWidth, screenHeight);
                        mGraphics.setColor(black);
                        int boxSize = min(rowHeight, 12) - 2;
                        int boxOffset = max(rowHeight - boxSize, 0) >> 1;
                        textColors[0] = -1;
                        switch (menuItemTypes[i]) {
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
                                    if (menuItemValues[i] != 0) {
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
                                    if (!soundSupported && menuItemIds[i] == 66 || !musicSupported && menuItemIds[i] == 77) {
                                        // Sound (66) and music (77) sliders are drawn grey when
                                        // unsupported, and the colour is set back after the
                                        // slider.
                                        menuGraphics.setColor(-8947849);
                                    }
                                    menuGraphics.drawRect(menuWidgetX + menuX, itemY + boxOffset, 30, boxSize);
                                    short value = menuItemValues[i];
                                    // menuItemRanges packs the maximum in the high 16 bits and the
                                    // minimum as a signed low 16 bits. The fill spans up to 27 px
                                    // inside the 30 px frame. For a range of 0..10 and a value of
                                    // 5, it is 27 * 5 / 10 = 13 px. The maximum and minimum must
                                    // differ.
                                    int maxValue = menuItemRanges[i] >> 16;
                                    short minValue = (short) menuItemRanges[i];
                                    int fill = 27 * (value - minValue) / (maxValue - minValue);
                                    menuGraphics.fillRect(menuWidgetX + menuX + 2, itemY + 2 + boxOffset, fill, boxSize - 3);
                                    if (!soundSupported && menuItemIds[i] == 66 || !musicSupported && menuItemIds[i] == 77) {
                                        mGraphics.setColor(black);
                                    }
                                    break;
                                }
                            case 3:
                                {
                                    int valueX = menuWidgetX + menuX;
                                    int valueY = itemY;
                                    int digitWidth = textWidth(0, "0");
                                    setClipBounds(menuGraphics, valueX - 4, valueY, 2, 4);
                                    setClipBounds(menuGraphics, valueX + digitWidth + 2, valueY, 2, 4);
                                    setClipBounds(menuGraphics, 0, 0, screenWidth, screenHeight);
                                    drawNumber(0, menuItemValues[i], 1, valueX + 1, valueY, false, false);
                                    break;
                                }
                            case 4:
                                textColors[0] = black;
                                drawNumber(0, menuItemValues[i], 30 / charWidth(0, '0', false), menuWidgetX + menuX, itemY + 4, false, false);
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
                Graphics boxGraphics = mGraphics;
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
        mGraphics = null;
        painting = false;
    }

    private static void repaintNow() {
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
     * actions, so both pads steer alike. pressedKey is not cleared by keyReleased.
     */
    public final void keyPressed(int keyCode) {
        keyPressedFlag = true;
        lastKeyCode = keyCode;
        heldKeyCode = keyCode;
        switch (keyCode) {
            // Negative key codes are device-specific. Here -6 maps to 10 and -7 to 11.
            case -7:
                heldKey = 11;
                break;
            case -6:
                heldKey = 10;
                break;
            // 35 and 42 are KEY_POUND and KEY_STAR, and 49 to 57 are KEY_NUM1 to KEY_NUM9. The
            // corner keys 1, 3, 7 and 9 map to 5, 6, 7 and 8.
            case 35:
                heldKey = 13;
                break;
            case 42:
                heldKey = 12;
                break;
            case 49:
                heldKey = 5;
                break;
            case 50:
                heldKey = 1;
                break;
            case 51:
                heldKey = 6;
                break;
            case 52:
                heldKey = 4;
                break;
            case 53:
                heldKey = 9;
                break;
            case 54:
                heldKey = 2;
                break;
            case 55:
                heldKey = 7;
                break;
            case 56:
                heldKey = 3;
                break;
            case 57:
                heldKey = 8;
                break;
            default:
                try {
                    // getGameAction throws IllegalArgumentException for a code that is not a valid
                    // key. The catch then leaves heldKey at its value from before this press, and
                    // that value is copied into pressedKey as well. Valid keys with no game action
                    // give 17.
                    switch (instance.getGameAction(keyCode)) {
                        case UP:
                            heldKey = 1;
                            break;
                        case LEFT:
                            heldKey = 4;
                            break;
                        case RIGHT:
                            heldKey = 2;
                            break;
                        case DOWN:
                            heldKey = 3;
                            break;
                        case FIRE:
                            heldKey = 9;
                            break;
                        default:
                            heldKey = 17;
                            break;
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
        }
        pressedKey = heldKey;
    }

    public final void keyReleased(int keyCode) {
        // Any release clears the held key, whichever key was let go. -99999 stands for "no key".
        heldKey = 0;
        heldKeyCode = -99999;
    }

    private static void initKeys() {
        // 0 means no key, and -99999 means no key code.
        pressedKey = 0;
        heldKey = 0;
        lastKeyCode = -99999;
        heldKeyCode = -99999;
        keyPressedFlag = false;
    }

    private static void vibrate(int duration) {
        // Does nothing when vibration is off or there is no display. Exceptions from vibrate are
        // swallowed.
        if (!vibrationEnabled) {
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
