/*
 * Runs a game canvas's support code: sound players are stopped, faded and set in volume; a packed
 * string table is read from a stream and looked up by id, with placeholder substitution; and a
 * bitmap font measures and draws characters under a stored clip rectangle. wrapText breaks a char
 * array into packed lines held in an int array, layoutNextLine advances that array one page at a
 * time, and drawText paints the current page, so the same array passes through all three in that
 * order. All state is static and shared, including the clip rectangle that drawChars narrows per
 * glyph and the pause flags and timestamps set by start, hideNotify and showNotify. Small integer
 * helpers cover clipping, sine lookup and random numbers.
 */
import com.nokia.mid.ui.DirectGraphics;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and most methods are static, so the last constructed instance is the one recorded in
 * instance, and all callers share one set of fonts, strings, players and clip values.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static long[] startTimes;
    private static int[] counters;
    private static int[] offsets;
    private static int[] heights;
    private static int frameCounter = 0;
    private static boolean[] flags;
    private static boolean paused;
    private static boolean inputPending;
    private static int comboCount = 0;
    private static boolean gameOver;
    private static int hudX;
    private static int hudY;
    private static TileSheet playerSprite;
    private static Image[] frameImages;
    private static int enemyCount;
    private static Image backBuffer;
    private static char[][][] frames;
    private static String[] propertyKeys;
    private static int musicVolume;
    private static int sfxVolume;
    private static Player musicPlayer;
    private static Player[] playerPool;
    /**
     * The low 8 bits index playerPool, and bit 24 set keeps the player in its pool slot when
     * stopped. -1 means there is no current player.
     */
    private static int currentPlayerIndex;
    private static char[][] extraStrings;
    private static char[][] strings;
    private static StringBuffer textBuffer;
    /**
     * Stored clip rectangle, set through setClipSaving; intersectClip narrows the device clip
     * against it without changing it.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static Random[] randomGenerators;
    private static int[] sineTable;
    private static int baseTextDelay;
    private static int wordDelay;
    private static char[] dashChars;
    private static Image[] fontImages;
    private static String[] fontCharSets;
    /**
     * Per font and glyph, packed bytes: bits 24-31 and 16-23 give the glyph's position in the font
     * image, and bits 8-15 and 0-7 give the visible image width and height.
     */
    private static int[][] fontOffsets;
    /**
     * Per font and glyph, packed bytes from high to low: the x and y offset of the image inside
     * the character cell, then the advance width and the cell height.
     */
    private static int[][] fontWidths;
    /**
     * fontHeight subtracts the low byte from the high byte to get the line height.
     */
    private static short[] fontHeights;
    /**
     * The high byte is the width of a space; the low byte, read as a signed byte, is the gap added
     * after every character.
     */
    private static short[] glyphSpacing;
    private static boolean[] oneCharPerGlyph;
    private static boolean[] shadowFlags;
    /**
     * Per font and glyph, a list of rectangles packed as x, y, width and height bytes relative to
     * the character cell, filled before the glyph is drawn.
     */
    private static int[][][] shadowRects;
    private static int[] fillColours;
    private static char[] numberBuffer;
    private static GameScreen instance;
    private static MainMidlet midlet;
    private static Display display;
    private static volatile Thread gameThread;
    private static volatile int gameState2;
    /**
     * Bit 0 is set when the canvas is hidden or pauseAll runs. Bit 1 is set when the canvas is
     * shown again or start resumes a running game.
     */
    private static volatile int pauseFlags;
    private static volatile long hideTime;
    private static volatile long lastFrameTime;
    private static Graphics graphics;
    public static int screenWidth;
    public static DirectGraphics dg;

    /**
     * Stops the music player when buffered is true, otherwise the current pooled player. It clears
     * the matching reference first, unless bit 24 of currentPlayerIndex keeps the pool slot.
     */
    private static void stopPlayer(boolean buffered) {
        Player player = null;
        if (buffered) {
            player = musicPlayer;
            musicPlayer = null;
        } else if (currentPlayerIndex != -1) {
            player = playerPool[currentPlayerIndex & 0xFF];
            if ((currentPlayerIndex & 1 << 24) == 0) {
                playerPool[currentPlayerIndex & 0xFF] = null;
            }
        }
        if (player != null) {
            // Only a started player is stopped. Each step swallows its
            // own exception so the later ones still run.
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                } catch (Exception e) {
                }
            }
            try {
                player.deallocate();
            } catch (Exception e) {
            }
            // With bit 24 set, the player stays open after deallocation and the current index is
            // cleared to -1; otherwise the player is closed.
            if ((currentPlayerIndex & 1 << 24) != 0) {
                currentPlayerIndex = -1;
            } else {
                try {
                    player.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Steps the music volume down one level at a time over roughly 400 ms, then stops the player.
     * For example, volume 80 gives 5 ms per step across 81 steps. A volume above 400 gives a zero
     * interval and no wait, and volume 0 goes straight to stopping.
     */
    private static void fadeOutAndStop() {
        int savedVolume = musicVolume;
        final int fadeDelay = 400;
        if (musicVolume > 0) {
            int interval = fadeDelay / musicVolume;
            for (int i = musicVolume; i >= 0; i--) {
                setVolume(true, i);
                try {
                    Thread.sleep(interval);
                } catch (Exception e) {
                }
            }
        }
        // setVolume overwrote musicVolume on each step, so the level before the fade is put back.
        musicVolume = savedVolume;
        stopPlayer(true);
    }

    /**
     * Applies a level to the music player or the current pooled player through its VolumeControl,
     * if the player exists and offers one. The level is recorded in musicVolume or sfxVolume
     * either way, so it is kept even when nothing is playing.
     */
    private static void setVolume(boolean buffered, int level) {
        Controllable actor = null;
        if (buffered) {
            actor = musicPlayer;
        } else if (currentPlayerIndex != -1) {
            actor = playerPool[currentPlayerIndex & 0xFF];
        }
        if (actor != null) {
            VolumeControl volumeControl = (VolumeControl) actor.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(level);
            }
        }
        if (buffered) {
            musicVolume = level;
        } else {
            sfxVolume = level;
        }
    }

    /**
     * Reads a packed string table. The header holds a 16-bit little-endian string count and
     * longest length, then a byte giving the number of character ranges, then for each range a
     * start byte, a length byte and a 16-bit base code. Two bytes and a 16-bit size follow, and
     * size times two bytes are skipped. Any exception, including a string longer than the stated
     * maximum, ends loading silently and leaves later entries null. The stream is closed only on
     * success.
     */
    private static void loadStrings(InputStream in) {
        try {
            int count = in.read() & 0xFF | (in.read() & 0xFF) << 8;
            strings = new char[count][];
            int maxLength = in.read() & 0xFF | (in.read() & 0xFF) << 8;
            int[] tbl = new int[in.read() * 3];
            for (int i = 0; i < tbl.length; i += 3) {
                tbl[i] = in.read() & 0xFF;
                tbl[i + 1] = in.read() & 0xFF;
                tbl[i + 2] = in.read() & 0xFF | (in.read() & 0xFF) << 8;
            }
            in.read();
            in.read();
            int size = in.read() & 0xFF | (in.read() & 0xFF) << 8;
            for (int i = size << 1; i > 0; i--) {
                in.read();
            }
            char[] buf = new char[maxLength];
            for (int i = 0; i < strings.length; i++) {
                int len = 0;
                int c;
                // Each string ends at byte 255. End of stream also reads as 255 after masking, so
                // a short stream yields empty strings rather than an endless loop.
                while ((c = in.read() & 0xFF) != 255) {
                    int j;
                    // Finds the first range with start <= c < start + length; with range (0x20,
                    // 0x60, 0x410), byte 0x41 becomes char 0x431. A byte outside every range runs
                    // past the table, and the resulting exception stops loading.
                    for (j = 0; j < tbl.length && (c < tbl[j] || c >= tbl[j] + tbl[j + 1]); j += 3) {
                    }
                    buf[len] = (char) (c - tbl[j] + tbl[j + 2]);
                    len++;
                }
                strings[i] = new char[len];
                System.arraycopy(buf, 0, strings[i], 0, len);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Resolves a text id. -2 takes and empties the text buffer, and -3 and below read an
     * application property named by propertyKeys (-3 is entry 0, -5 is entry 2). Ids past the
     * loaded table index extraStrings, and -1 gives an empty array.
     */
    private static char[] getString(int id) {
        if (id == -2) {
            int len = textBuffer.length();
            char[] s = new char[len];
            textBuffer.getChars(0, len, s, 0);
            textBuffer.setLength(0);
            return s;
        }
        if (id <= -3) {
            return readAppProperty(propertyKeys[-id - 3]);
        }
        if (id >= strings.length) {
            return extraStrings[id - strings.length];
        }
        if (id >= 0 && id < strings.length) {
            return strings[id];
        }
        return new char[0];
    }

    /**
     * Replaces each ':index:' token in textBuffer with text. Matches are found in an unchanging
     * snapshot, and delta converts snapshot positions to buffer positions: replacing ':1:' with
     * five characters adds 2, so a second match at snapshot 10 is edited at buffer 12. fromIndex
     * is moved back after each edit so the next search continues in snapshot terms.
     */
    private static void replacePlaceholders(int index, char[] text) {
        String s = textBuffer.toString();
        int fromIndex = -1;
        int delta = 0;
        String token = new StringBuffer().append(":").append(index).append(":").toString();
        while ((fromIndex = s.indexOf(token, fromIndex + 1)) >= 0) {
            fromIndex += delta;
            textBuffer.delete(fromIndex, fromIndex + token.length());
            textBuffer.insert(fromIndex, text);
            fromIndex -= delta;
            delta += text.length - token.length();
        }
    }

    /**
     * A missing property becomes an empty array rather than null.
     */
    private static char[] readAppProperty(String property) {
        String s = midlet.getAppProperty(property);
        return ((s != null) ? s : "").toCharArray();
    }

    /**
     * Moves a negative origin to zero and shrinks the size by the same amount, then floors sizes
     * at zero. So x -5 with width 20 becomes x 0 with width 15, and x -30 with width 20 gives
     * width 0. The right and bottom edges are not clamped.
     */
    public static final void setClipRect(Graphics g, int x, int y, int width, int height) {
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (width < 0) {
            width = 0;
        }
        if (height < 0) {
            height = 0;
        }
        g.setClip(x, y, width, height);
    }

    /**
     * Records the rectangle so later intersectClip calls narrow against it, then applies it with
     * the same clamping.
     */
    private static void setClipSaving(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight) {
        GameScreen.clipX = clipX;
        GameScreen.clipY = clipY;
        GameScreen.clipWidth = clipWidth;
        GameScreen.clipHeight = clipHeight;
        setClipRect(g, clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Sets the device clip to the overlap of the stored rectangle and the given one, leaving the
     * stored fields unchanged, so successive calls do not narrow each other. Stored (0,0,100,100)
     * with (90,10,20,5) gives (90,10,10,5). No overlap gives a negative size, which is clamped to
     * zero.
     */
    private static void intersectClip(Graphics g, int x, int y, int width, int height) {
        int newClipX1 = (clipX > x) ? clipX : x;
        int newClipY1 = (clipY > y) ? clipY : y;
        int newClipX2 = (clipX + clipWidth < x + width) ? clipX + clipWidth : x + width;
        int newClipY2 = (clipY + clipHeight < y + height) ? clipY + clipHeight : y + height;
        setClipRect(g, newClipX1, newClipY1, newClipX2 - newClipX1, newClipY2 - newClipY1);
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    private static int abs(int value) {
        return (value >= 0) ? value : -value;
    }

    private static int max(int a, int b) {
        return (a >= b) ? a : b;
    }

    private static int min(int a, int b) {
        return (a <= b) ? a : b;
    }

    /**
     * Treats the 32-bit random value as unsigned and takes the high word of its product with n.
     * This gives a value from 0 to n-1 for positive n without division; 0x80000000 with n 10 gives
     * 5.
     */
    private static int randomScaled(int n) {
        int r = randomGenerators[0].nextInt();
        return (int) (((long) r & 0xFFFFFFFFL) * n >> 32);
    }

    /**
     * Reads a quarter-wave table at entries 0 to 89, mirroring into the other quadrants. Only one
     * turn is wrapped, so input must lie from -360 to 719. As traced, 100 reads entry 79, 200
     * reads entry 20 negated, and 300 reads entry 59 negated.
     */
    private static int sin(int degrees) {
        if (degrees < 0) {
            degrees += 360;
        } else if (degrees >= 360) {
            degrees -= 360;
        }
        if (degrees < 90) {
            return sineTable[degrees];
        }
        if (degrees < 180) {
            return sineTable[179 - degrees];
        }
        if (degrees < 270) {
            return -sineTable[degrees - 180];
        }
        return -sineTable[359 - degrees];
    }

    private static void collectGarbage() {
        for (int i = 0; i < 4; i++) {
            System.gc();
        }
    }

    /**
     * Sums advance width plus gap for each character found in the font or for a space, skipping
     * any other character, then removes the final gap. Glyph widths 5 and 6 with gap 1 give
     * 5+1+6+1-1 = 12. A count of zero returns minus the gap.
     */
    private static int measureChars(int fontId, char[] s, int start, int count) {
        int w = 0;
        String charSet = fontCharSets[fontId];
        int[] charWidths = fontWidths[fontId];
        int spaceWidth = glyphSpacing[fontId] >>> 8;
        byte gap = (byte) glyphSpacing[fontId];
        // When oneCharPerGlyph is false, the character set lists two characters per glyph, so the
        // index is halved; index 7 maps to glyph 3.
        int shift = ((oneCharPerGlyph[fontId]) ? 0 : 1);
        for (int i = start + count - 1; i >= start; i--) {
            char ch = s[i];
            int glyph = charSet.indexOf(ch) >> shift;
            if (glyph >= 0) {
                w += (charWidths[glyph] >>> 8 & 0xFF) + gap;
            } else if (ch == ' ') {
                w += spaceWidth + gap;
            }
        }
        return w - gap;
    }

    /**
     * Width of one character; with add false, the inter-character gap is left out. Characters
     * outside the font, other than space, measure 0.
     */
    private static int charWidth(int fontId, char ch, boolean add) {
        int w = 0;
        String charSet = fontCharSets[fontId];
        int[] charWidths = fontWidths[fontId];
        int spaceWidth = glyphSpacing[fontId] >>> 8;
        byte gap = (byte) (add ? glyphSpacing[fontId] : 0);
        int shift = ((oneCharPerGlyph[fontId]) ? 0 : 1);
        int glyph = charSet.indexOf(ch) >> shift;
        if (glyph >= 0) {
            w += (charWidths[glyph] >>> 8 & 0xFF) + gap;
        } else if (ch == ' ') {
            w += spaceWidth + gap;
        }
        return w;
    }

    /**
     * A packed value of 0x0C02 gives 12 - 2 = 10.
     */
    private static int fontHeight(int fontId) {
        return (fontHeights[fontId] >>> 8) - (fontHeights[fontId] & 0xFF);
    }

    /**
     * Draws each character by clipping to its image and drawing the whole font image offset so the
     * glyph lands at the pen position, then advances the pen by advance width plus gap. Spaces
     * only advance, and unknown characters are skipped. Shadow rectangles are filled first inside
     * the cell, in the font's fill colour, except when that colour equals 0xff00ff.
     */
    private static void drawChars(int fontId, char[] s, int start, int count, int x, int y) {
        if (count <= 0) {
            return;
        }
        Graphics g = graphics;
        String charSet = fontCharSets[fontId];
        int[] charOffsets = fontOffsets[fontId];
        int[] charWidths = fontWidths[fontId];
        int spaceWidth = glyphSpacing[fontId] >>> 8;
        byte gap = (byte) glyphSpacing[fontId];
        Image srcImage = fontImages[fontId];
        int shift = ((!oneCharPerGlyph[fontId]) ? 1 : 0);
        int fillColour = fillColours[fontId];
        boolean isShadowed = shadowFlags[fontId];
        int[][] shadows = null;
        int endIndex = start + count;
        // Remember both the device clip and the stored clip rectangle so they can be restored
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        int newClipX1 = clipX;
        int newClipY1 = clipY;
        int newClipWidth = clipWidth;
        int newClipHeight = clipHeight;
        if (isShadowed) {
            shadows = shadowRects[fontId];
            // The colour is set once before the loop and applies to every shadow rectangle.
            dg.setARGBColor(fillColour);
        }
        for (int i = start; i < endIndex; i++) {
            char ch = s[i];
            int glyph = charSet.indexOf(ch) >> shift;
            if (glyph >= 0) {
                int packedXY = charOffsets[glyph];
                int packedWH = charWidths[glyph];
                int cellOffsetX = packedWH >>> 24;
                int cellOffsetY = packedWH >>> 16 & 0xFF;
                int imageX = x - (packedXY >>> 24) + cellOffsetX;
                int imageY = y - (packedXY >>> 16 & 0xFF) + cellOffsetY;
                int imageW = packedXY >>> 8 & 0xFF;
                int imageH = packedXY & 0xFF;
                int width = packedWH >>> 8 & 0xFF;
                int height = packedWH & 0xFF;
                int x2 = x + cellOffsetX;
                int y2 = y + cellOffsetY;
                // The cell clip bounds the shadow fills; the clip below then narrows to the image
                // area offset within the cell.
                intersectClip(g, x, y, width, height);
                if (isShadowed && fillColour != 0xff00ff) {
                    int[] colourShadows = shadows[glyph];
                    for (int j = colourShadows.length - 1; j >= 0; j--) {
                        int shadow = colourShadows[j];
                        g.fillRect(x + (shadow >>> 24), y + (shadow >>> 16 & 0xFF), shadow >>> 8 & 0xFF, shadow & 0xFF);
                    }
                }
                if (imageW > 0 && imageH > 0) {
                    intersectClip(g, x2, y2, imageW, imageH);
                    g.drawImage(srcImage, imageX, imageY, 0);
                }
                x += width + gap;
            } else if (ch == ' ') {
                x += spaceWidth + gap;
            }
        }
        // Restores the stored rectangle and then the device clip saved on entry, so callers see
        // their clip unchanged.
        setClipSaving(g, newClipX1, newClipY1, newClipWidth, newClipHeight);
        setClipRect(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static int measureString(int fontId, String s) {
        char[] chars = s.toCharArray();
        return measureChars(fontId, chars, 0, chars.length);
    }

    /**
     * Fills numberBuffer from the right, one digit per slot; once n reaches zero, the remaining
     * leading slots become spaces, so 42 with five digits draws '   42'. numDigits -1 counts the
     * digits needed. A negative value puts '-' in slot 0, so -7 with three digits draws '-  7'.
     * The buffer only grows and is reused.
     */
    private static void drawNumber(int fontId, int n, int numDigits, int x, int y, boolean rightAlign, boolean zeroFill) {
        boolean negative = n < 0;
        if (n < 0) {
            negative = true;
            n = -n;
        }
        if (numDigits == -1) {
            int tmpn = n;
            numDigits = 0;
            do {
                // Negating Integer.MIN_VALUE leaves it negative, so the count stops at zero digits
                // rather than looping.
                if (tmpn < 0) {
                    break;
                }
                numDigits++;
                tmpn /= 10;
            } while (tmpn != 0);
        }
        int numChars = numDigits + (negative ? 1 : 0);
        if (numberBuffer == null || numberBuffer.length < numChars) {
            numberBuffer = new char[numChars];
        }
        for (int i = numChars - 1; i >= 0; i--) {
            numberBuffer[i] = '0';
            numberBuffer[i] += (char) (n % 10);
            if ((n == 0) && (i < numChars - 1)) {
                numberBuffer[i] = ' ';
            }
            n /= 10;
        }
        if (negative) {
            numberBuffer[0] = negative ? '-' : '+';
        }
        drawChars(fontId, numberBuffer, 0, numChars, x, y);
    }

    // Text state layout: [0] line count, [1] lines per page, [2] lines on page, [3] first line,
    // [4] next line, [5] widest line, [6] total height, [7] page height, [8] tallest page,
    // [10] page counter, [11]/[12] page step and remainder, [13] font, [14] display delay,
    // [15] line spacing, [16..] packed lines (start << 16 | length, 0x8000 = hyphenated)
    private static int[] wrapText(char[] s, char stringEndDelimiter, int width, int height, int fontId, int lineSpacing, boolean hasDelimiters) {
        setBuffer(4);
        int charsThisLine = s.length;
        final int referenceChar = 'i';
        final int referenceWidth = charWidth(fontId, (char) referenceChar, true);
        int textOffset = 0;
        int maxLineWidth = 0;
        int[] offsets = new int[100];
        // Upper bound on characters per line, based on the narrow 'i': a width of 120 with 'i' 3
        // pixels wide allows 40. A zero-width 'i' falls back to a divisor of 2.
        int overallChars = Math.max(width / (referenceWidth > 0 ? referenceWidth : 2), 1);
        int textLen = s.length;
        int line;
        // At most 100 lines are recorded; text beyond them is dropped.
        for (line = 0; charsThisLine >= 0 && line < offsets.length; line++) {
            int lineWidth = 0;
            int unbrokenCount = 0;
            charsThisLine = Math.min(overallChars, textLen - textOffset);
            int fitLen = -1;
            int tokenEndLen = -1;
            int pageBreakLen = -1;
            int lineBreakLen = -1;
            int spaceBreakLen = -1;
            int forcedBreak = 0;
            if (charsThisLine <= 0) {
                break;
            }
            // Scans until the text ends or a line break is met, noting the last space and the
            // first page break. fitLen is set before the current character's width is added. Once
            // the width is exceeded, the scan stops at the next character if a space was already
            // seen.
            for (int i = 0; i < charsThisLine && tokenEndLen == -1 && lineBreakLen == -1; i++) {
                if (lineWidth <= width) {
                    fitLen = i + 1;
                } else if (spaceBreakLen >= 0) {
                    break;
                }
                char ch = s[textOffset + i];
                if (ch == ' ') {
                    spaceBreakLen = i;
                } else if (lineBreakLen == -1 && ch == '\\') {
                    lineBreakLen = i;
                } else if (pageBreakLen == -1 && ch == '~') {
                    pageBreakLen = i;
                } else if (pageBreakLen == -1 && ch == '_') {
                    pageBreakLen = i;
                } else if (tokenEndLen == -1 && i == charsThisLine - 1
                        && textOffset + charsThisLine == s.length) {
                    tokenEndLen = i + 1;
                } else if (ch == '|') {
                    s[textOffset + i] = ' ';
                    ch = ' ';
                }
                lineWidth += charWidth(fontId, ch, true);
            }
            // Later checks win: a page break overrides the end of text, which overrides a line
            // break, which overrides the last space.
            if (spaceBreakLen > -1) {
                charsThisLine = spaceBreakLen;
            }
            if (lineBreakLen > -1) {
                charsThisLine = lineBreakLen;
            }
            if (tokenEndLen > -1) {
                charsThisLine = tokenEndLen;
            }
            if (pageBreakLen > -1) {
                charsThisLine = pageBreakLen;
            }
            int carriageReturn = 1;
            // fitLen counts the characters scanned while the running width was still
            // within the limit. If the chosen break lies beyond it, the line is cut three
            // characters short of that count and marked with 0x8000, and no separator is skipped.
            if (fitLen < charsThisLine) {
                // Example: a 40-character word whose width first exceeds the limit at index 20
                // leaves fitLen 20. The line then keeps 17 characters, the next line starts at
                // index 17, and a dash is drawn after it. A fitLen below 3 makes the count
                // negative, which ends the loop.
                charsThisLine = fitLen - 3;
                carriageReturn = 0;
                forcedBreak = 1;
            }
            int thisLineWidth = measureChars(fontId, s, textOffset, charsThisLine);
            if (thisLineWidth > maxLineWidth) {
                maxLineWidth = thisLineWidth;
            }
            // Packs the start offset into the high 16 bits and the length into the low bits, with
            // 0x8000 marking a forced break, so lengths must stay below 0x8000 and offsets below
            // 65536.
            offsets[line] = (textOffset << 16) + charsThisLine
                    + ((forcedBreak != 0) ? 128 << 8 : 0);
            // A normal break skips the separator character (space, backslash, '~' or '_') so the
            // next line starts after it.
            textOffset += charsThisLine + carriageReturn;
        }
        int[] textState = new int[4 * 4 + line];
        int lineHeight = fontHeight(fontId) + lineSpacing;
        // Whole lines per page: height 100 with a 10-pixel font and spacing 2 gives 8.
        int pageHeight = height / lineHeight;
        textState[0] = line;
        textState[15] = lineSpacing;
        textState[1] = pageHeight;
        textState[3] = -1;
        textState[4] = 0;
        textState[5] = maxLineWidth;
        textState[6] = line * lineHeight;
        if (line > 0) {
            // Quotient and remainder of the page's pixel height divided by the line count.
            textState[11] = pageHeight * lineHeight / line;
            textState[12] = (pageHeight * lineHeight) % line;
        }
        textState[10] = -1;
        textState[9] = 0;
        textState[13] = fontId;
        System.arraycopy(offsets, 0, textState, 4 * 4, line);
        textState[8] = 0;
        while (!isLayoutDone(textState)) {
            layoutNextLine(s, textState);
            if (textState[8] < textState[7]) {
                textState[8] = textState[7];
            }
        }
        layoutNextLine(s, textState);
        setBuffer(-1);
        return textState;
    }

    private static void layoutText(char[] s, int[] textState) {
        if (textState[3] <= 0) {
            return;
        }
        final int maxLen = textState[3];
        textState[3] = -1;
        textState[4] = 0;
        while ((textState[4] < maxLen) || (textState[3] == -1)) {
            layoutNextLine(s, textState);
        }
    }

    private static void layoutNextLine(char[] s, int[] textState) {
        if (isLayoutDone(textState)) {
            textState[3] = -1;
            textState[4] = 0;
        }
        final int startLine = textState[3] = textState[4];
        int height = textState[1];
        if (height > textState[0] - startLine) {
            height = textState[0] - startLine;
        }
        final int contentOffset = 4 * 4;
        int lines = 0;
        int delay = 0;
        textState[14] = baseTextDelay;
        int maxLineWidth = 0;
        while (lines < height) {
            int pos = startLine + contentOffset + lines;
            int lineStart = textState[pos] >>> 16;
            // 0x7fff strips the hyphenation flag from the length.
            int lineLength = textState[pos] & 0x7fff;
            int wordStart = lineStart;
            final int pixelLenLine = measureChars(
                    textState[13],
                    s,
                    lineStart,
                    lineLength);
            if (pixelLenLine > maxLineWidth) {
                maxLineWidth = pixelLenLine;
            }
            // Every word longer than three characters adds to the display delay
            for (int j = lineStart; j < lineStart + lineLength; j++) {
                char c = s[j];
                if (c == ' ') {
                    // Word length is measured from the previous space, inclusive. So in 'the
                    // house' only 'house' counts (6 from the space at index 3), not 'the' (3).
                    if (j - wordStart > 3) {
                        delay++;
                    }
                    wordStart = j;
                }
            }
            if (lineStart + lineLength - wordStart > 3) {
                delay++;
            }
            lines++;
            if (s.length <= lineStart + lineLength) {
                continue;
            }
            char endchar = s[lineStart + lineLength];
            // '_' resets the count, leaving only the base delay for that page.
            if (endchar == '_') {
                delay = 0;
            }
            if (endchar == '~' || endchar == '_') {
                break;
            }
        }
        textState[4] = startLine + lines;
        textState[2] = lines;
        // For example, baseTextDelay 40, three long words and wordDelay 10 give a delay of 70.
        textState[14] += delay * wordDelay;
        textState[7] = lines * (fontHeight(textState[13]) + textState[15]);
        textState[5] = maxLineWidth;
        textState[10]++;
    }

    /**
     * A null state counts as finished.
     */
    private static boolean isLayoutDone(int[] textState) {
        if (textState == null) {
            return true;
        }
        return (textState[4] >= textState[0]);
    }

    /**
     * Draws the lines of the current page starting at [3], stopping when the page height is used
     * up or after a line followed by '~' or '_'. Bits 0-1 of flags align each line in the block (1
     * centre, 2 right), bits 2-3 anchor the block horizontally on x (4 right edge, 8 centre), and
     * bits 4-5 anchor it vertically on y (16 bottom, 32 middle). A null state wraps s to the
     * screen width with font 0 and spacing 2.
     */
    private static void drawText(int x, int y, int maxWidth, int flags, char[] s, int[] textState) {
        final int CONTENT_OFFSET = 4 * 4;
        if (textState == null) {
            textState = wrapText(s, (char) 0, screenWidth, 1000, 0, 2, true);
        }
        int fontId = textState[13];
        int lineHeight = fontHeight(fontId) + textState[15];
        int start = CONTENT_OFFSET + textState[3];
        int clipW = textState[5];
        // Horizontal anchor
        switch (flags & 0xc) {
            case 4:
                x -= textState[5];
                break;
            case 8:
                x -= textState[5] >> 1;
                break;
            default:
                break;
        }
        // Vertical anchor
        switch (flags & 0x30) {
            case 16:
                y -= textState[7];
                break;
            case 32:
                y -= textState[7] >> 1;
                break;
            default:
                break;
        }
        // Keep the text block on screen
        if ((flags & 0x40) != 0) {
            int screenW = screenWidth;
            if (x < 0) {
                x = 0;
            } else if (x + textState[5] > screenW) {
                x = screenW - textState[5];
            }
            // Only the top edge is clamped vertically.
            if (y < 0) {
                y = 0;
            }
        }
        // The page height limits the loop to the lines laid out for this page.
        int endY = textState[7] + y;
        while (start < textState.length
                && y + lineHeight <= endY) {
            int lineX = 0;
            int lineStart = textState[start] >>> 16;
            int lineLength = textState[start] & 0xFFFF;
            final int isHyphenated = (lineLength >>> 15) & 0x1;
            lineLength &= 0x7FFF;
            int textWidth = measureChars(fontId, s, lineStart, lineLength);
            // Line alignment within the block
            switch (flags & 3) {
                case 1:
                    lineX = clipW - textWidth >> 1;
                    break;
                case 2:
                    lineX = clipW - textWidth;
                    break;
                default:
                    break;
            }
            if (lineX < 0) {
                lineX = 0;
            }
            drawChars(fontId, s, lineStart, lineLength, x + lineX, y);
            // A forced break is marked by the first dash character, placed right after the line's
            // measured width.
            if (isHyphenated == 1) {
                drawChars(fontId, dashChars, 0, 1, x + lineX + textWidth, y);
            }
            y += lineHeight;
            start++;
            // [4] follows the drawing, so it points past the last line actually drawn.
            textState[4] = start - CONTENT_OFFSET;
            if (s.length > lineStart + lineLength) {
                char c = s[lineStart + lineLength];
                if (c == '~' || c == '_') {
                    break;
                }
            }
        }
    }

    /**
     * Passing false to GameCanvas keeps the usual key events delivered to the canvas. The
     * instance, MIDlet and Display are stored in static fields for the static methods.
     */
    public GameScreen(MIDlet midlet, Display display) {
        super(false);
        GameScreen.instance = this;
        GameScreen.midlet = (MainMidlet) midlet;
        GameScreen.display = display;
        GameScreen.gameState2 = 0;
        handleCommand(0);
    }

    /**
     * Being synchronized keeps two concurrent calls on this instance from both creating a thread.
     */
    public final synchronized void start() {
        // If the game has already been started, it needs to be unpaused.
        // A second thread is not started
        if (gameState2 != 0) {
            // A resume also sets bit 1 with a fresh timestamp, as showNotify does.
            pauseFlags |= 2;
            lastFrameTime = System.currentTimeMillis();
        }
        if (gameThread == null) {
            // A thread is started here if there isn't one already
            gameThread = new Thread(this);
            gameThread.start();
        }
        handleCommand(1);
    }

    // The hideNotify method is called when the Canvas is hidden
    public final void hideNotify() {
        // Bit 0 records the hide, and the time of hiding is kept alongside it.
        pauseFlags |= 1;
        hideTime = System.currentTimeMillis();
    }

    // The showNotify method is called when the Canvas becomes visible
    public final void showNotify() {
        pauseFlags |= 2;
        lastFrameTime = System.currentTimeMillis();
    }

    // Marks the game as hidden, the same way hideNotify does
    public static final void pauseAll() {
        pauseFlags |= 1;
        hideTime = System.currentTimeMillis();
    }

    public static void stop() {
        // set the thread to null when the game is stopped
        gameThread = null;
        handleCommand(3);
        applySoundSettings();
    }
}
