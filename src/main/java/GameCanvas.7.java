import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    private static long[] longData;
    private static int[] intData;
    private static int[] intBuffer;
    private static int[] intSlots;
    private static int counter = 0;
    private static boolean[] flags;
    private static boolean stateFlag;
    private static boolean secondaryFlag;
    private static int stateValue = 0;
    private static boolean toggleFlag;
    private static int timerValue;
    private static GameData gameData;
    private static Image[] imageSet;
    private static int imageIndex;
    private static Image currentImage;
    private static char[][][] charTables;
    private static String[] propertyKeys;
    private static char[][] extraStrings;
    private static char[][] strings;
    private static StringBuffer textBuffer;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static Random[] randoms;
    private static int[] sinTable;
    private static int extraSpacing;
    private static int lineSpacing2;
    private static char[] cursorChar;
    private static Image[] glyphImages;
    private static String[] glyphSets;
    private static int[][] glyphSources;
    private static int[][] glyphMetrics;
    private static short[] charMetrics;
    private static short[] fontMetrics;
    private static boolean[] baselineFlags;
    private static boolean[] hasOutline;
    private static int[][][] outlineRects;
    private static int[] lastPlayedIndex;
    private static char[] levelChars;
    private static GameCanvas instance;
    private static AppHost midlet;
    private static Display display;
    private static volatile Thread gameThread;
    private static volatile int gameState2;
    private static volatile int pauseFlags;
    private static volatile long hiddenAt;
    private static volatile long lastResumedAt;
    private static Graphics screenGraphics;
    public static int screenWidth;

    public static final void setClipRect(Graphics g, int x, int y, int w, int h)
    {
        // A negative origin moves to 0 and shrinks the size by the overhang, so x -5 with width 20
        // becomes x 0 with width 15. Sizes never drop below zero.
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        if (w < 0) w = 0;
        if (h < 0) h = 0;
        g.setClip(x, y, w, h);
    }

    public GameCanvas(MIDlet midlet0, Display display0)
    {
        instance = this;
        midlet = (AppHost)midlet0;
        display = display0;
        gameState2 = 0;
        handleCommand(0);
    }

    /**
     * Synchronized so that two callers can't both see a null thread and start two loops.
     */
    public final synchronized void startGameLoop()
    {
        if (gameState2 != 0) {
            pauseFlags |= 2;
            lastResumedAt = System.currentTimeMillis();
        }
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        handleCommand(1);
    }

    public final void hideNotify()
    {
        // Bit 1 marks hidden and bit 2 marks shown again. The bits are only ORed in here and are
        // never cleared.
        pauseFlags |= 1;
        hiddenAt = System.currentTimeMillis();
    }

    public final void showNotify()
    {
        pauseFlags |= 2;
        lastResumedAt = System.currentTimeMillis();
    }
    
    public static final void recordPause()
    {
        pauseFlags |= 1;
        hiddenAt = System.currentTimeMillis();
    }

    public static void stopGameLoop()
    {
        // Clearing the field lets the next startGameLoop create a fresh thread.
        gameThread = null;
        handleCommand(3);
        stopAllSounds();
    }

    private static void loadStringTable(InputStream input)
    {
        char[] outputBuffer;
        int dataSize;
        char[][] strings;
        int dataOffset;
        int[] styleRuns;
        int colorMap;
        int styleCount;
        int i;

        try
        {
            dataOffset = 0;
            colorMap = 0;
            // Header: a 16-bit little-endian string count, then a 16-bit size for the shared
            // buffer. strings is assigned before reading, so on any exception the method returns
            // quietly and the unread entries stay null.
            strings = GameCanvas.strings = new char[input.read() & 0xFF | (input.read() & 0xFF) << 8][];
            dataSize = (input.read() & 0xFF) | (input.read() & 0xFF) << 8;
            // Each range is three ints: first byte, byte count, and a 16-bit base character.
            styleCount = input.read() * 3;
            styleRuns = new int[styleCount];

            for (i = 0; i < styleCount; i += 3)
            {
                styleRuns[i] = input.read() & 0xFF;
                styleRuns[i + 1] = input.read() & 0xFF;
                styleRuns[i + 2] = (input.read() & 0xFF) | ((input.read() & 0xFF) << 8);
            }

            input.read();
            input.read();

            i = (input.read() & 0xFF) | ((input.read() & 0xFF) << 8);
            // Each skipped entry is two bytes.
            int mapSize = i << 1;

            for (colorMap = 0; colorMap < mapSize; colorMap++)
            {
                input.read();
            }

            // The buffer is reused per string, so dataSize must cover the longest single string.
            outputBuffer = new char[dataSize];

            int stringIndex = 0;
            while (stringIndex < strings.length)
            {
                colorMap = 0;
                i = 0;

                // each string ends with 0xFF; other bytes are mapped through the range table
                while ((colorMap = input.read() & 0xFF) != 0xFF)
                {
                    for (i = 0; i < styleRuns.length; i += 3)
                    {
                        if (colorMap >= styleRuns[i] && colorMap < styleRuns[i] + styleRuns[i + 1])
                        {
                            break;
                        }
                    }

                    // For example, byte 0x45 in a range starting at 0x40 with base 0x0410 becomes
                    // 0x0415.
                    outputBuffer[dataOffset++] = (char)(colorMap - styleRuns[i] + styleRuns[i + 2]);
                }

                strings[stringIndex] = new char[dataOffset];
                System.arraycopy(outputBuffer, 0, strings[stringIndex], 0, dataOffset);
                dataOffset = 0;
                stringIndex++;
            }

            input.close();
        }
        catch (Exception e)
        {
        }
    }

    private static char[] resolveText(int textIndex)
    {
        int existingLen;
        char[] existing;
        
        // -2 takes and empties textBuffer; -3 and below pick propertyKeys[-i-3], so -5 gives key
        // 2; indices from strings.length upward go to extraStrings; -1 yields an empty array.
        if (textIndex == -2)
        {
            existingLen = textBuffer.length();
            existing = new char[existingLen];
            textBuffer.getChars(0, existingLen, existing, 0);
            textBuffer.setLength(0);
            return existing;
        }
        else if (textIndex <= -3)
        {
            return readAppProperty(propertyKeys[-textIndex - 3]);
        }
        else if (textIndex >= strings.length)
        {
            return extraStrings[textIndex - strings.length];
        }
        else
        {
            return textIndex >= 0 && textIndex < strings.length ? strings[textIndex] : new char[0];
        }
    }

    private static void replacePlaceholders(int chunkCount, char[] chunk)
    {
        String text = textBuffer.toString();
        int offset = 0;
        int lastIndex = -1;
        int pos;

        String chunkStr = ":" + 0 + ":";
        // The search runs over the snapshot taken before editing, so inserted chunk text is never
        // scanned again. Replacing ":0:" with 5 characters shifts later targets by 2.
        while ((pos = text.indexOf(chunkStr, lastIndex + 1)) >= 0)
        {
            // pos is in the original text; offset maps it into the edited buffer
            lastIndex = pos;
            int target = pos + offset;
            textBuffer.delete(target, target + chunkStr.length());
            textBuffer.insert(target, chunk);
            offset += chunk.length - chunkStr.length();
        }
    }

    private static char[] readAppProperty(String key)
    {
        String result = ((MIDlet)midlet).getAppProperty(key);
        String safe = result == null ? "" : result;
        return safe.toCharArray();
    }

    private static void setClipBounds(Graphics g, int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        setClipRect(g, x, y, w, h);
    }

    private static void clipToBounds(Graphics g, int x, int y, int w, int h)
    {
        int left = clipX > x ? clipX : x;
        int top = clipY > y ? clipY : y;
        // This intersects with the stored bounds. Rectangles that do not overlap give a zero-size
        // clip.
        setClipRect(g, left, top, (clipX + clipWidth < x + w ? clipX + clipWidth : x + w) - left, (clipY + clipHeight < y + h ? clipY + clipHeight : y + h) - top);
    }

    private static int absValue(int i)
    {
        return i >= 0 ? i : -i;
    }

    private static int maxOf(int a, int b)
    {
        return a >= b ? a : b;
    }

    private static int minOf(int a, int b)
    {
        return a <= b ? a : b;
    }

    private static int nextRandomBelow(int range)
    {
        int num = randoms[0].nextInt();
        // The int is treated as an unsigned 32-bit fraction of the range, giving a value in [0,
        // range) for a positive range. For example, 0x80000000 with range 10 gives 5.
        return (int)(((long)num & 4294967295L) * (long)range >> 32);
    }

    private static int sinDegrees(int angle)
    {
        if (angle < 0)
        {
            angle += 360;
        }
        else if (angle >= 360)
        {
            angle -= 360;
        }

        // Only one wrap is applied, so the angle must be in [-360, 720). The second and fourth
        // quadrants read the table backwards (90 → 89, 179 → 0), so 90 entries cover all angles.
        if (angle < 90)
        {
            return sinTable[angle];
        }
        if (angle < 180)
        {
            return sinTable[179 - angle];
        }
        return angle < 270 ? -sinTable[angle - 180] : -sinTable[359 - angle];
    }

    private static void forceGc()
    {
        int i = 0;
        while (i < 4)
        {
            // A single System.gc() is only a hint, so it is repeated.
            System.gc();
            i++;
        }
    }

    private static int measureChars(int fontId, char[] text, int start, int length)
    {
        int i = 0;
        int where = start + length - 1;

        final String fontStr = glyphSets[fontId];
        final int[] images = glyphMetrics[fontId];
        final int spaceWidth = fontMetrics[fontId] >>> 8;
        final byte spacing = (byte)fontMetrics[fontId];
        final int skipHalf = !baselineFlags[fontId] ? 1 : 0;

        while (where >= start)
        {
            final char ch = text[where];
            // When baselineFlags is false, glyphSets holds two characters per glyph, so position 7
            // maps to glyph 3.
            final int pos = fontStr.indexOf(ch) >> skipHalf;
            if (pos >= 0)
            {
                i += (images[pos] >>> 8 & 255) + spacing;
            }
            else if (ch == ' ')
            {
                i += spaceWidth + spacing;
            }
            where--;
        }

        // The spacing after the last character is removed. Empty text therefore measures as minus
        // the spacing.
        i -= spacing;
        return i;
    }

    private static int measureChar(int fontId, char ch, boolean applySpacing)
    {
        int width = 0;
        final String charSet = glyphSets[fontId];
        final int[] content = glyphMetrics[fontId];
        final int spaceWidth = fontMetrics[fontId] >>> 8;
        final byte spacing = (byte)(applySpacing ? fontMetrics[fontId] & 255 : 0);
        final int skip = !baselineFlags[fontId] ? 1 : 0;

        final int pos = charSet.indexOf(ch) >> skip;
        if (pos >= 0)
        {
            width += (content[pos] >>> 8 & 255) + spacing;
        }
        else if (ch == ' ')
        {
            width += spaceWidth + spacing;
        }

        return width;
    }

    private static int getCharSpacing(int fontIndex)
    {
        return (charMetrics[fontIndex] >>> 8) - (charMetrics[fontIndex] & 255);
    }

    private static void drawChars(int fontId, char[] text, int start, int end, int x, int y)
    {
        // end is a count of characters from start, not an end index.
        if (end <= 0)
        {
            return;
        }
        final Graphics g = screenGraphics;
        final String fontStr = glyphSets[fontId];
        final int[] srcData = glyphSources[fontId];
        final int[] glyphData = glyphMetrics[fontId];
        final int baseWidth = fontMetrics[fontId] >>> 8;
        final int baseHeight = (byte)fontMetrics[fontId];
        final Image images = glyphImages[fontId];
        final int skip = !baselineFlags[fontId] ? 1 : 0;
        final int color = lastPlayedIndex[fontId];
        final boolean hasOutline = GameCanvas.hasOutline[fontId];

        final int[] savedClip = new int[] {
            g.getClipX(),
            g.getClipY(),
            g.getClipWidth(),
            g.getClipHeight(),
            clipX,
            clipY,
            clipWidth,
            clipHeight
        };

        int[][] glyphSizes = null;
        if (hasOutline)
        {
            glyphSizes = outlineRects[fontId];
            screenGraphics.setColor(color);
        }

        int i = start;
        for (final int end1 = start + end; i < end1; i++)
        {
            final char ch = text[i];
            final int idx = fontStr.indexOf(ch) >> skip;
            if (idx >= 0)
            {
                final int srcGlyph = srcData[idx];
                final int offsets = glyphData[idx];
                // Each glyph is drawn by placing the whole atlas image so that this glyph's cell
                // lands at the pen, and the clip hides the rest. For example, atlas x 40, pen
                // offset 1 and pen x 100 draw the image at 61, so the glyph shows at 101.
                final int offX = (offsets >>> 24) + x - (srcGlyph >>> 24);
                final int offY = (offsets >>> 16 & 255) + y - (srcGlyph >>> 16 & 255);
                final int w = srcGlyph >>> 8 & 255;
                final int h = srcGlyph & 255;
                final int drawW = offsets >>> 8 & 255;
                final int drawH = offsets & 255;
                final int dx = x + (offsets >>> 24);
                final int dy = y + (offsets >>> 16 & 255);
                // The first clip covers the glyph's advance cell at the pen, for the background
                // fill. clipToBounds intersects with the stored bounds, not with the current clip,
                // so the later glyph clip is not nested inside this one.
                clipToBounds(g, x, y, drawW, drawH);
                
                // 0xFF00FF marks a font without a filled background
                if (hasOutline && color != 16711935)
                {
                    final int[] pairs = glyphSizes[idx];
                    for (int j = pairs.length - 1; j >= 0; j--)
                    {
                        final int value = pairs[j];
                        final int ex = value >>> 24;
                        final int ey = value >>> 16 & 255;
                        final int ew = value >>> 8 & 255;
                        final int eh = value & 255;
                        g.fillRect(x + ex, y + ey, ew, eh);
                    }
                }
                if (w > 0 && h > 0)
                {
                    clipToBounds(g, dx, dy, w, h);
                    g.drawImage(images, offX, offY, 0);
                }
                // baseHeight is the same signed spacing byte that measureChars adds, so the drawn
                // width matches the measured width.
                x += drawW + baseHeight;
            }
            else if (ch == ' ')
            {
                x += baseWidth + baseHeight;
            }
        }

        // The stored bounds must be restored first, because setClipBounds also sets the Graphics
        // clip, which the next line then puts back exactly.
        setClipBounds(screenGraphics, savedClip[4], savedClip[5], savedClip[6], savedClip[7]);
        setClipRect(screenGraphics, savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    private static int measureString(int fontId, String text)
    {
        char[] str = text.toCharArray();
        return measureChars(fontId, str, 0, str.length);
    }

    private static void drawNumber(int fontId, int value, int width, int x, int y, boolean alignFlag, boolean flag)
    {
        int minusSign = 0;
        if (value < 0)
        {
            minusSign = 1;
            value = -value;
        }
        // Width -1 counts the digits, and 0 still takes one place.
        if (width == -1)
        {
            int tmp = value;
            width = 0;
            while (true)
            {
                if (tmp < 0)
                {
                    break;
                }
                width++;
                tmp /= 10;
                if (tmp == 0)
                {
                    break;
                }
            }
        }
        width += minusSign != 0 ? 1 : 0;
        if (levelChars == null || levelChars.length < width)
        {
            levelChars = new char[width];
        }
        // Digits fill from the right. Once value runs out, the remaining positions become spaces,
        // so 42 in width 5 draws "   42". A minus sign takes position 0, so -42 with width -1
        // draws "-42".
        for (int i = width - 1; i >= 0; i--)
        {
            levelChars[i] = '0';
            levelChars[i] += (char)(value % 10);
            if (value == 0 && i < width - 1)
            {
                levelChars[i] = ' ';
            }
            value /= 10;
        }
        if (minusSign != 0)
        {
            levelChars[0] = minusSign != 0 ? '-' : '+';
        }
        drawChars(fontId, levelChars, 0, width, x, y);
    }

    private static int[] wrapLines(char[] text, char separator, int availableWidth, int rectHeight, int fontId, int extraWidth, boolean wrapFlag)
    {
        setOverlayFrame(4);
        final int MAX_LINES = 100;
        int lineLength = text.length;
        int lineCount = 0;
        int maxLineWidth = 0;
        final int[] lineInfo = new int[MAX_LINES];

        int minWordWidth = measureChar(fontId, 'i', true);
        if (minWordWidth <= 0)
        {
            minWordWidth = 2;
        }
        // The scan window assumes every character is as wide as 'i', so it is at least as long as
        // any line that can fit. It is never shorter than 1.
        final int startMatchRatio = Math.max(availableWidth / minWordWidth, 1);
        int textOffset = 0;
        final int textLength = text.length;

        for (; lineLength >= 0 && lineCount < MAX_LINES; lineCount++)
        {
            int lineWidth = 0;
            lineLength = Math.min(startMatchRatio, textLength - textOffset);
            int runStartPos = -1;
            int textEnd = -1;
            int hasStarSubLine = -1;
            int pos1 = -1;
            int firstSpaceIdx = -1;
            int nextWordNeeded = 0;
            if (lineLength <= 0)
            {
                break;
            }
            for (int i = 0; i < lineLength && textEnd == -1 && pos1 == -1; i++)
            {
                if (lineWidth <= availableWidth)
                {
                    runStartPos = i + 1;
                }
                else if (firstSpaceIdx >= 0)
                {
                    break;
                }
                char separatorChar = text[textOffset + i];
                if (separatorChar == ' ')
                {
                    firstSpaceIdx = i;
                }
                else if (pos1 == -1 && separatorChar == '\\')
                {
                    pos1 = i;
                }
                else if (hasStarSubLine == -1 && separatorChar == '~')
                {
                    hasStarSubLine = i;
                }
                else if (hasStarSubLine == -1 && separatorChar == '_')
                {
                    hasStarSubLine = i;
                }
                else if (textEnd == -1 && i == lineLength - 1 && textOffset + lineLength == text.length)
                {
                    textEnd = i + 1;
                }
                else if (separatorChar == '|')
                {
                    // '|' is rewritten to a plain space in the caller's array. Since this comes
                    // after the space check, it is measured as a space but is not a break point in
                    // this pass.
                    separatorChar = (text[textOffset + i] = ' ');
                }
                lineWidth += measureChar(fontId, separatorChar, true);
            }
            if (firstSpaceIdx > -1)
            {
                lineLength = firstSpaceIdx;
            }
            if (pos1 > -1)
            {
                lineLength = pos1;
            }
            if (textEnd > -1)
            {
                lineLength = textEnd;
            }
            // Later checks override earlier ones, so '~' or '_' wins over the end of text, which
            // wins over '\', which wins over the latest space seen.
            if (hasStarSubLine > -1)
            {
                lineLength = hasStarSubLine;
            }
            int colWidth = 1;
            // no break point fits: cut the line and mark it as continued
            if (runStartPos < lineLength)
            {
                // The cut falls three characters before the last position that still fit. colWidth
                // 0 keeps the next line starting right at the cut instead of skipping a separator.
                lineLength = runStartPos - 3;
                colWidth = 0;
                nextWordNeeded = 1;
            }
            int width = measureChars(fontId, text, textOffset, lineLength);
            if (width > maxLineWidth)
            {
                maxLineWidth = width;
            }
            // Line entry layout: start offset in the high 16 bits, length in the low 15 bits, and
            // bit 15 set when the line was cut mid-word. drawLayout reads the same bit to append
            // cursorChar.
            lineInfo[lineCount] = (textOffset << 16) + lineLength + (nextWordNeeded != 0 ? 32768 : 0);
            textOffset += lineLength + colWidth;
        }
        // Header slots: 0 total lines, 1 rows that fit rectHeight, 2 lines on the current page, 3
        // first line of the page, 4 next line to lay out, 5 widest line, 6 total height, 7 page
        // height, 8 tallest page, 10 page counter, 11 and 12 quotient and remainder of spreading
        // the visible height over the lines, 13 font, 14 extra spacing, 15 line gap. Line entries
        // start at 16.
        final int[] layout = new int[lineCount + 16];
        final int rowHeight = getCharSpacing(fontId) + 2;
        final int visibleRows = rectHeight / rowHeight;

        layout[0] = lineCount;
        layout[15] = 2;
        layout[1] = visibleRows;
        layout[3] = -1;
        layout[4] = 0;
        layout[5] = maxLineWidth;
        layout[6] = lineCount * rowHeight;
        if (lineCount > 0)
        {
            layout[11] = visibleRows * rowHeight / lineCount;
            layout[12] = visibleRows * rowHeight % lineCount;
        }
        layout[10] = -1;
        layout[9] = 0;
        layout[13] = fontId;
        System.arraycopy(lineInfo, 0, layout, 16, lineCount);
        layout[8] = 0;
        while (!isLayoutFinished(layout))
        {
            layoutNextLine(text, layout);
            if (layout[8] < layout[7])
            {
                layout[8] = layout[7];
            }
        }
        layoutNextLine(text, layout);
        setOverlayFrame(-1);
        return layout;
    }

    private static void advanceLines(char[] text, int[] layout)
    {
        if (layout[3] <= 0)
        {
            return;
        }
        final int targetLine = layout[3];
        layout[3] = -1;
        layout[4] = 0;
        // The page loop replays from the top until it reaches targetLine. Setting layout[3] to -1
        // forces at least one step.
        while (layout[4] < targetLine || layout[3] == -1)
        {
            layoutNextLine(text, layout);
        }
    }

    private static void layoutNextLine(char[] text, int[] layout)
    {
        if (GameCanvas.isLayoutFinished(layout))
        {
            layout[3] = -1;
            layout[4] = 0;
        }
        // Once every line is used, the layout wraps to the first page. A page ends early after a
        // line that is followed by '~' or '_'.
        int unaffectedLayout = layout[3] = layout[4];
        int lineCount = layout[1];
        if (lineCount > layout[0] - unaffectedLayout)
        {
            lineCount = layout[0] - unaffectedLayout;
        }
        int linesDrawn = 0;
        int spaceCount = 0;
        int maxLineWidth = 0;
        layout[14] = extraSpacing;
        while (linesDrawn < lineCount)
        {
            int lineStartIdx = unaffectedLayout + 16 + linesDrawn;
            int lineStart = layout[lineStartIdx] >>> 16;
            int lineLength = layout[lineStartIdx] & 0x7FFF;
            int lastSpaceIdx = lineStart;
            int lineLengthInPixels = measureChars(layout[13], text, lineStart, lineLength);
            if (lineLengthInPixels > maxLineWidth)
            {
                maxLineWidth = lineLengthInPixels;
            }
            for (int j = lineStart; j < lineStart + lineLength; j++)
            {
                char c = text[j];
                if (c == ' ')
                {
                    // This counts runs of more than three characters between spaces. Each one adds
                    // lineSpacing2 to layout[14]; with two runs, spacing 4 and extraSpacing 2,
                    // that gives 10.
                    if (j - lastSpaceIdx > 3)
                    {
                        spaceCount++;
                    }
                    lastSpaceIdx = j;
                }
            }
            if ((lineStart + lineLength - lastSpaceIdx) > 3)
            {
                spaceCount++;
            }
            linesDrawn++;
            if (text.length > lineStart + lineLength)
            {
                // end because of paragraph
                char paragraphEnd = text[lineStart + lineLength];
                if (paragraphEnd == '_')
                {
                    // '_' drops the count, so that page gets only the base extra spacing.
                    spaceCount = 0;
                }
                if (paragraphEnd == '~' || paragraphEnd == '_')
                {
                    break;
                }
            }
        }
        layout[4] = unaffectedLayout + linesDrawn;
        layout[2] = linesDrawn;
        layout[14] += spaceCount * lineSpacing2;
        layout[7] = linesDrawn * (getCharSpacing(layout[13]) + layout[15]);
        layout[5] = maxLineWidth;
        layout[10]++;
    }

    private static boolean isLayoutFinished(int[] layout)
    {
        if (layout == null)
        {
            return true;
        }
        return layout[4] >= layout[0];
    }

    private static void drawLayout(int x, int y, int maxWidth, int justify, char[] text, int[] layout)
    {
        if (layout == null)
        {
            layout = wrapLines(text, '\0', GameCanvas.screenWidth, 1000, 0, 2, true);
        }
        final int fontIndex = layout[13];
        final int lineHeight = getCharSpacing(fontIndex) + layout[15];

        int unaffectedLayout = 16 + layout[3];
        final int clipWidth = layout[5];
        // Justify bits: 1 and 2 align each line within the block; 4 and 8 anchor the block's right
        // edge or centre at x; 16 and 32 anchor the bottom or middle at y.
        switch ((justify & 12))
        {
            case 4:
                x -= layout[5];
                break;
            case 8:
                x -= layout[5] >> 1;
                break;
        }

        switch (justify & 48)
        {
            case 16:
                y -= layout[7];
                break;
            case 32:
                y -= layout[7] >> 1;
                break;
        }

        // keep the block on screen
        if ((justify & 64) != 0)
        {
            int limit = 0;
            final int limitValue = GameCanvas.screenWidth;
            if (x < limit)
            {
                x = limit;
            }
            else if ((x + layout[5]) > limitValue)
            {
                x = limitValue - layout[5];
            }
            if (y < limit)
            {
                y = limit;
            }
        }

        final int drawY = layout[7] + y;

        // Iterate over visible lines starting from unaffectedLayout.
        while (unaffectedLayout < layout.length && y + lineHeight <= drawY)
        {
            int eorOffset = 0;
            final int start = layout[unaffectedLayout] >>> 16;
            int length = layout[unaffectedLayout] & 65535;

            boolean code = false;
            if ((length >>> 15) == 1)
            {
                length &= 32767;
                code = true;
            }

            final int lineWidth = measureChars(fontIndex, text, start, length);
            switch ((justify & 3))
            {
                case 1:
                    eorOffset = (clipWidth - lineWidth) >> 1;
                    break;
                case 2:
                    eorOffset = clipWidth - lineWidth;
                    break;
            }

            // A line wider than the block keeps its left edge at the block start.
            if (eorOffset < 0)
            {
                eorOffset = 0;
            }
            drawChars(fontIndex, text, start, length, x + eorOffset, y);

            // If flag set, draw cursor char right after line.
            if (code)
            {
                drawChars(fontIndex, cursorChar, 0, 1, x + eorOffset + lineWidth, y);
            }
            y += lineHeight;
            unaffectedLayout++;
            layout[4] = unaffectedLayout - 16;
            if (text.length <= start + length)
            {
                continue;
            }
            final char breakChar = text[start + length];

            if (breakChar != '~' && breakChar != '_')
            {
                continue;
            }
            break;
        }
    }
}
