import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * All state is static, and menus, messages and record I/O share these fields, so only one of each
 * can run at a time.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    private static long[] timeTable;
    private static int[] counters;
    private static int[] positions;
    private static int[] limits;
    private static boolean[] switches;
    private static boolean[] flags;
    private static int frameCount;
    private static int stepCount;
    private static Image backgroundImage;
    private static int modeIndex;
    private static Entity entity;
    private static Entity[] entities;
    private static int[][] offsetTable = {{20, 27, 44}, {19, 28, 43}};
    private static int phase;
    private static long startTime;
    private static int stage;
    private static boolean paused;
    private static int lives = 3;
    private static int score = 0;
    private static int tick;
    private static int scrollX;
    private static int scrollY;
    private static int originX;
    private static int originY;
    private static int areaX;
    private static int areaY;
    private static int areaSize;
    private static Image splashImage;
    private static Image logoImage;
    private static int[][] highScores;
    private static char[][][] highScoreNames;
    private static int lastPlayerCount;
    private static int[][] nameLetters;
    private static int loopingTrack;
    private static byte[][] dataChunks;
    private static int[] soundTable;
    private static int yesTextId;
    private static int noTextId;
    private static int messageFrame;
    private static int messageSlot;
    private static int messageCount;
    private static int hitIndex;
    private static int defaultIndex;
    private static int[] chunkOffsets;
    private static DataInputStream dataInput;
    private static int chunkEnd;
    private static String dataName;
    private static int saveVersion;
    private static char[] textChars;
    private static char[][] itemTexts;
    private static short[] itemIds;
    private static byte[] itemTypes;
    private static short[] itemValues;
    private static int[] itemRanges;
    private static int[] itemTags;
    private static int prevCursor;
    private static int cursor;
    private static int itemCount;
    private static int menuSize;
    private static int scrollPos;
    private static int menuType;
    private static boolean menuDone;
    private static int chosenId;
    private static boolean backChosen;
    private static int callerId;
    private static long lastTextTime;
    private static int keptActionKey;
    private static int cursorRow;
    private static int menuHandle;
    private static boolean clearItemsOnExit;
    private static ByteArrayOutputStream recordBuffer;
    private static RecordStore recordStore;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static int musicVolume;
    private static int soundVolume;
    private static Player musicPlayer;
    private static Player[] playerPool;
    private static int lastEffect;
    private static StringBuffer textBuffer;
    private static GameMidlet midlet;
    private static long lastTimeMillis;
    private static int sleepCarry;
    /**
     * volatile because the frame loops read and reset these while key events may set them from
     * another thread.
     */
    private static volatile int keyState;
    private static volatile int actionKey;
    private static boolean vibrationEnabled;

    /**
     * The read order is the record layout. A missing record or short read gives false and
     * lastPlayerCount 2; fields read before the failure keep their new values.
     */
    private static boolean loadSettings() {
        DataInputStream in = openRecordInput("prefsHY3");
        boolean loaded = true;

        try {
            flags[0] = in.readBoolean();
            flags[1] = in.readBoolean();
            flags[2] = in.readBoolean();
            flags[3] = in.readBoolean();
            flags[4] = in.readBoolean();
            soundEnabled = in.readBoolean();
            musicEnabled = in.readBoolean();
            vibrationEnabled = in.readBoolean();
            setVolume(false, in.readInt()); // sound
            setVolume(true, in.readInt()); // music
            lastPlayerCount = in.readInt();
        } catch (Exception e) {
            lastPlayerCount = 2;
            loaded = false;
        }

        return loaded;
    }

    /**
     * Layout: 25 entries of one int and five chars, then 15 ints, 25 × 14 + 15 × 4 = 410 bytes;
     * loadGame reads the same order. A failure, including a null stream, is ignored and can leave
     * the store empty.
     */
    private static void saveGame() {
        DataOutputStream out = openRecordOutput("gameHY2", false);

        try {
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++) {
                    out.writeInt(highScores[i][j]);
                    for (int k = 0; k < 5; k++) {
                        out.writeChar(highScoreNames[i][j][k]);
                    }
                }
            }

            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    out.writeInt(nameLetters[i][j]);
                }
            }

            flushRecordOutput();
        } catch (Exception e) { }
    }

    /**
     * A missing or short record returns false and resets everything: scores and nameLetters to 0,
     * and each name to spaces overlaid with the start of string 39. Values read before the
     * failure are overwritten as well.
     */
    private static boolean loadGame() {
        DataInputStream in = openRecordInput("gameHY2");
        boolean loaded = true;

        try {
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++) {
                    highScores[i][j] = in.readInt();
                    for (int k = 0; k < 5; k++) {
                        highScoreNames[i][j][k] = in.readChar();
                    }
                }
            }

            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    nameLetters[i][j] = in.readInt();
                }
            }
        } catch (Exception e) { 
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++) {
                    highScores[i][j] = 0;
                    for (int k = 0; k < highScoreNames[i][j].length; k++) {
                        highScoreNames[i][j][k] = ' ';
                    }
                    
                    char[] str = null;
                    
                    try {
                        str = getString(39);
                    } catch (Exception xe) { }
                    
                    if (str != null) {
                        for (int k = 0; k < Math.min(highScoreNames[i][j].length, str.length); k++) {
                            highScoreNames[i][j][k] = str[k];
                        }
                    }
                }
            }

            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    nameLetters[i][j] = 0;
                }
            }
            
            loaded = false;
        }

        return loaded;
    }

    private static char[] stripCaretMarkers(char[] s) {
        StringBuffer sb = textBuffer;
        sb.setLength(0);
        sb.append(s);

        // Each '^' is removed together with the character after it, e.g. "x^1y" becomes "xy", so a
        // '^' must not be last. Uses and empties the shared textBuffer.
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '^') {
                char c = sb.charAt(i + 1);
                sb.delete(i, i + 2);
                i--;
            }
        }

        char[] newString = new char[sb.length()];
        sb.getChars(0, newString.length, newString, 0);
        sb.setLength(0);

        return newString;
    }

    /**
     * A negative chunk reads the whole resource; otherwise one chunk of a packed file is read.
     */
    private static byte[] readBytes(String resourcePath, int dataChunk) {
        if (dataChunk >= 0) {
            return readDataChunk(resourcePath, dataChunk);
        } else {
            return readResourceBytes(resourcePath);
        }
    }

    // Read data from the application JAR
    private static final byte[] readResourceBytes(String path) {
        // A missing resource or read error yields the bytes read so far, possibly none, never
        // null.
        setBuffer(0);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        try {
            InputStream is = midlet.getClass().getResourceAsStream(path);
            int c;

            while ((c = is.read()) != -1) {
                bout.write(c);
            }

            is.close();
        } catch (Exception e) {
        }

        setBuffer(-1);

        return bout.toByteArray();
    }

    /**
     * Returns null when no bytes were read.
     */
    private static Image loadImage(String resourcePath, int dataChunk, int imageWidth, int imageHeight) {
        byte[] data = readBytes(resourcePath, dataChunk);
        Image image = null;
        
        if (data != null && data.length != 0) {
            image = Image.createImage(data, 0, data.length);
        }

        return image;
    }

    private static void openDataFile(String fileName) {
        if (fileName == null) {
            closeDataFile();
            return;
        }

        // Same file: keep the open stream and its position, which readDataChunk uses to reach
        // later chunks without reopening.
        if (fileName.equals(dataName)) { // current file
            return;
        }

        try {
            if (dataInput != null) { // close old file first
                dataInput.close();
            }

            dataName = fileName; // update filename

            // open new data file
            dataInput = new DataInputStream(midlet.getClass().getResourceAsStream(dataName));

            // skip the header
            dataInput.skip(3);

            // The first offset also gives the table length. It is the position of chunk 0, counted
            // from the end of the 3-byte header, and the table fills exactly that space, so a
            // value of 20 means 5 offsets. Entry i starts chunk i and entry i + 1 ends it, so the
            // last entry only marks an end.
            chunkEnd = dataInput.readInt();

            chunkOffsets = new int[chunkEnd >> 2];
            chunkOffsets[0] = chunkEnd;

            // After this loop the stream stands at chunkEnd, the start of chunk 0. From here on
            // chunkEnd tracks the stream position.
            for (int i = 1; i < chunkOffsets.length; i++) {
                chunkOffsets[i] = dataInput.readInt();
            }
        } catch (Exception e) {
        }
    }

    private static void closeDataFile() {
        try {
            if (dataInput != null) {
                dataInput.close();
            }

            dataInput = null;
            chunkOffsets = null;
            dataName = null;
            // -1 marks that no file is open; readDataChunk checks it before using the stream.
            chunkEnd = -1;
        } catch (Exception e) {
        }
    }

    private static byte[] readDataChunk(String fileName, int chunk) {
        setBuffer(0);

        byte[] data = null;

        try {
            boolean closeAfterRead = false;
            String currentName = dataName;

            if (dataInput == null || chunkEnd == -1 || !(fileName.equals(currentName))) {
                openDataFile(fileName);
                closeAfterRead = true;
            }

            int start = chunkOffsets[chunk], end = chunkOffsets[chunk + 1];

            // The stream can only move forward. If it already stands past the chunk start,
            // dataName is cleared so openDataFile skips its same-file shortcut and reopens at
            // chunk 0.
            if (start < chunkEnd) {
                dataName = null;
                openDataFile(fileName); // restart stream
            }

            // use DataInputStream.skip() to move through the stream to the location where the bytes are
            // pass the relative distance to skip to skip() in order to reach the correct data position
            dataInput.skip(start - chunkEnd);

            // Example: with offsets {20, 50, 90} and the stream at 20, chunk 1 skips 30 bytes,
            // reads 40 and leaves chunkEnd at 90. The chunk index must be below
            // chunkOffsets.length - 1, because the next entry gives the end.
            data = new byte[end - start];
            dataInput.readFully(data);
            chunkEnd = end;

            // A file opened only for this read is closed again, and the file that was open before
            // is reopened. That puts it back at chunk 0 rather than where it stood.
            if (closeAfterRead) {
                closeDataFile();

                if (currentName != null) {
                    openDataFile(currentName);
                }
            }
        } catch (Exception e) {
        }

        System.gc();
        setBuffer(-1);

        return data;
    }

    //
    // Menu code
    //
    private static void initMenu(int type) {
        setBuffer(3);
        
        setBuffer(-1);

        // A menu holds at most 26 items.
        itemTexts = new char[26][];
        itemIds = new short[26];
        itemTypes = new byte[26];
        itemValues = new short[26];
        itemRanges = new int[26];
        itemTags = new int[26];
        
        prevCursor = -1;
        cursor = -1;
        itemCount = 0;

        // init data
        menuType = type;

        // Type 1 behaves as type 0.
        if (type == 1) {
            menuType = 0;
        }

        // By default runMenu drops itemIds and itemValues on exit; addToggle and addSlider turn
        // this off.
        clearItemsOnExit = true;

        // init text animation
        messageSlot = -1;
        messageFrame = -1;
        messageCount = 0;
    }

    private static void addLabel(char[] text) {
        setText(text, 0, menuType);
    }

    /**
     * itemTypes stays 0 from initMenu, so selecting the option ends the menu with its id. A later
     * isDefault option overrides an earlier one.
     */
    private static void addOption(int id, char[] optionName, boolean isDefault) {
        // add menu option to arrays
        itemIds[itemCount] = (short)id;
        itemTags[itemCount] = -1;
        itemTexts[itemCount] = optionName;

        if (isDefault) { // preselect this option
            cursor = itemCount;
        }

        itemCount++;
    }

    /**
     * tag names the setting: 0 vibration, 1 sound, 2 music. runMenu replaces the isOn state from
     * the matching global every frame.
     */
    private static void addToggle(int id, char[] optionName, boolean isOn, int tag, boolean isProfile) {
        // add menu option to arrays
        itemIds[itemCount] = (short)id;
        itemTexts[itemCount] = optionName;
        itemTypes[itemCount] = 1;
        itemValues[itemCount] = (short)(isOn ? 1 : 0);
        itemTags[itemCount] = tag;

        itemCount++;
        clearItemsOnExit = false; // keep item data after the menu closes
    }

    /**
     * tag names the setting: 66 for sound volume, 77 for music volume.
     */
    private static void addSlider(int id, char[] optionName, int min, int max, int defaultVal, int tag, boolean isScrollable, boolean isLive) {
        // add menu option to arrays
        itemIds[itemCount] = (short)id;
        itemTexts[itemCount] = optionName;
        itemTypes[itemCount] = 2;
        itemValues[itemCount] = (short)defaultVal;
        itemRanges[itemCount] = 100 << 16; // range 0..100: max in the high half, min in the low half
        itemTags[itemCount] = tag;

        itemCount++;
        
        clearItemsOnExit = false; // keep item data after the menu closes
    }

    private static int runMenu(int backButton) {
        backChosen = false;
        hitIndex = -1; // no selection

        int backIdx = -1;

        // Scanning downward, the lowest index with the back id wins.
        for (int i = itemCount - 1; i >= 0; i--) {
            if (itemIds[i] == backButton) { // remember index of option "back"
                backIdx = i;
            }
        }

        // An empty menu returns -1 without handling any input.
        if (itemCount <= 0) {
            return -1;
        }

        menuSize = itemCount;

        if (cursor < 0) {
            cursor = 0;
        }

        cursorRow = cursor % menuSize;
        scrollPos = 0;
        menuDone = false;

        chosenId = -1;

        resetInput(); // clear user input

        menuHandle = swapState(104, 0);
        int deltaTime = 50; // estimate delta time for the first frame, millisec

        while (!menuDone) {
            boolean clearInput = true; // should we clear input at the end of this frame?

            lastTimeMillis = System.currentTimeMillis();
            int currentKey = keyState, key = actionKey;

            switch (key) {
                case 1: // up
                    // Menu type 3 is a message box: the cursor stays put and any select answers
                    // with the first item's id.
                    if (menuType != 3) {
                        if (--cursor < 0) {
                            cursor = itemCount - 1;
                        }
                    }

                    break;

                case 3: // down
                    if (menuType != 3) {
                        if (++cursor >= itemCount) {
                            cursor = 0;
                        }
                    }

                    break;

                case 4: // left
                case 2: // right
                    if (menuType != 3) {
                        // check if selected option can be changed
                        boolean canChange = itemTypes[cursor] == 2 || itemTypes[cursor] == 3;

                        if (canChange) {
                            // stop repeating once the key state has changed
                            if (keyState != actionKey) {
                                actionKey = 0; // reset action key
                            }

                            int value = itemValues[cursor];
                            // itemRanges packs the maximum in the high 16 bits and the minimum,
                            // sign-extended, in the low 16: 100 << 16 gives 100 and 0. Values then
                            // move by 5 and are clamped to that range.
                            int maxVal = (itemRanges[cursor] >> 16);
                            int minVal = (short)itemRanges[cursor];
                            int step = 0;

                            if (System.currentTimeMillis() > 300 && (itemTypes[cursor] == 2 || itemTypes[cursor] == 3)) {
                                step = 5;
                            }

                            if (actionKey == 4 && value > minVal) {
                                value -= step;

                                if (value < minVal) {
                                    value = minVal;
                                }
                            }

                            if (actionKey == 2 && value < maxVal) {
                                value += step;

                                if (value > maxVal) {
                                    value = maxVal;
                                }
                            }
                            
                            itemValues[cursor] = (short)value;
                            
                            // live change
                            if (itemTags[cursor] >= 0) { // change option?
                                int tag = itemTags[cursor];
                                int slider = itemValues[cursor];

                                switch (tag) {
                                    // Tag 66 sets sound volume and tag 77 music volume, each only
                                    // while that kind of audio is switched on.
                                    case 66:
                                        if (soundEnabled) {
                                            setVolume(false, slider);
                                        }

                                        break;

                                    case 77:
                                        if (musicEnabled) {
                                            setVolume(true, slider);
                                        }

                                        break;
                                }
                            }

                            // Keeping the key makes a held left or right repeat the change every
                            // frame.
                            clearInput = false;
                        }
                    }

                    break;

                case 9:
                case 10: // select
                    // check if selected option can be toggled
                    boolean canToggle = !(itemTypes[cursor] == 2 || itemTypes[cursor] == 3);

                    if (canToggle) {
                        if (menuType == 3) { // message type
                            chosenId = itemIds[0];
                            menuDone = true;
                        } else {
                            switch (itemTypes[cursor]) {
                                case 1: // toggle
                                    itemValues[cursor] = (short)(1 - itemValues[cursor]);
                                    updateTweens();
                                    
                                    if (itemTags[cursor] >= 0) { // change option?
                                        int tag = itemTags[cursor];
                                        boolean state = itemValues[cursor] == 1;

                                        switch (tag) {
                                            case 0:
                                                vibrationEnabled = state;

                                                if (state) {
                                                    vibrate(180);
                                                }

                                                break;

                                            case 1:
                                                soundEnabled = state;

                                                if (state) {
                                                    // play sound
                                                    setBuffer(5);
                                                    loopingTrack = -1;
                                                    setMusicState(1);
                                                    playSfx(1);
                                                    setBuffer(-1);
                                                }

                                                break;

                                            case 2:
                                                musicEnabled = state;

                                                if (!state) {
                                                    playSfx(-2);
                                                    break;
                                                }

                                                // play sound
                                                setBuffer(5);
                                                loopingTrack = -1;
                                                setMusicState(0);
                                                playSfx(-3);
                                                setBuffer(-1);

                                                break;
                                        }
                                    }

                                    break;

                                case 0:
                                case 2:
                                case 3:
                                case 4:
                                    chosenId = itemIds[cursor];
                                    menuDone = true;
                                    break;
                            }
                        }

                        // update menu tweens for toggled value
                        if (menuDone) {
                            updateTweens();
                        }
                    }

                    break;

                case 11:
                case 14: // back
                    // Back does nothing when no item carries the back id.
                    if (backIdx >= 0) { // selected option "back"?
                        chosenId = itemIds[backIdx];
                        menuDone = true;
                        cursor = backIdx;

                        // update menu tweens for selected option
                        updateTweens();

                        menuDone = true;
                    }

                    break;
            }

            cursorRow = cursor % menuSize;

            if (clearInput) { // clear user input
                resetInput();
            } else {
                keyState = currentKey;
                actionKey = key;
            }

            // Every frame, tagged items are reloaded from the globals. Toggles come from
            // vibrationEnabled, soundEnabled and musicEnabled; sliders come from soundVolume (tag 66) and
            // musicVolume (tag 77), the levels playSound gives effects and music. A slider move that
            // does not change those fields is replaced on the next frame.
            for (int i = 0; i < itemCount; i++) {
                if (itemTags[i] >= 0) {
                    if (itemTypes[i] == 1) {
                        int tag = itemTags[i];
                        itemValues[i] = (short)((tag == 0 ? vibrationEnabled : tag == 1
                            ? soundEnabled : tag == 2 ? musicEnabled : false) ? 1 : 0);
                    } else {
                        int tag = itemTags[i];
                        itemValues[i] = (short)(tag == 66 ? soundVolume : tag == 77 ? musicVolume : 0);
                    }
                }
            }

            // Frame time handed to the sound update is clamped to 0..1000 ms.
            updateSounds(Math.min(Math.max(deltaTime * 100 / 100, 0), 1000));

            if (!menuDone && textChars != null) {
                updateText(deltaTime, 0);
            }

            // render frame
            render();

            // sync frame
            deltaTime = syncFrame(); // frame has ended
        }

        swapState(menuHandle, -1);

        itemTexts = null;
        itemTypes = null;
        itemRanges = null;
        itemTags = null;

        setText(null, -1, -1);

        if (backIdx >= 0) {
            // True when the menu ended on the back item.
            backChosen = chosenId == itemIds[backIdx];
        }

        // itemIds and itemValues survive only when a toggle or slider was added, so the caller can
        // read the final states after the menu closes. Option-only menus free them and reset
        // itemCount.
        if (clearItemsOnExit) {
            itemIds = null;
            itemValues = null;
            itemCount = 0;
        }

        lastTimeMillis = System.currentTimeMillis();

        return chosenId;
    }

    /**
     * Yes is preselected. No (id 1) is also the back id, so the back key answers no. Returns 0 for
     * yes and 1 for no.
     */
    private static int showMenu(char[] question, char[][] options) {
        initMenu(3);
        setText(question, 1, 3);

        addOption(0, getString(yesTextId), true);
        addOption(1, getString(noTextId), false);

        return runMenu(1);
    }

    private static void runMessage(char[] labelText, int callback, int messageType) {
        setText(labelText, 2, messageType);
        callerId = callback;

        // -1 selects defaultIndex; any other value, including -2, is kept.
        if (callback == -1) {
            callerId = defaultIndex;
        }

        // A pending key equal to keptActionKey survives the input reset, so a key already down is
        // not lost when the message opens or closes.
        boolean pressed = actionKey == keptActionKey;
        
        if (pressed) { // keep the pending key after clearing input
            resetInput();
            actionKey = keptActionKey;
        } else {
            resetInput();
        }

        menuHandle = swapState(104, 1);
        saveVersion = 1;
        lastTextTime = System.currentTimeMillis();
        menuDone = false;
        backChosen = false;

        int deltaTime = 50; // estimate delta time for the first frame, millisec

        // This method never sets menuDone; the loop runs until it is set elsewhere.
        while (!menuDone) {
            lastTimeMillis = System.currentTimeMillis();

            updateText(callback, 2);

            updateSounds(Math.min(Math.max(deltaTime * 100 / 100, 0), 1000));

            // render frame
            render();

            // sync frame
            deltaTime = syncFrame(); // frame has ended
        }

        swapState(menuHandle, -1);
        menuHandle = -1;

        setText(null, -1, -1);

        lastTimeMillis = System.currentTimeMillis();

        boolean pressed2 = actionKey == keptActionKey;
        
        if (pressed2) { // keep the pending key after clearing input
            resetInput();
            actionKey = keptActionKey;
        } else {
            resetInput();
        }
    }

    /**
     * The text always runs with callback -2, which runMessage keeps unchanged.
     */
    private static void showText(int textId, int param, int mode) {
        runMessage(getString(textId), -2, 0);
    }

  
    private static int syncFrame() {
        long time = System.currentTimeMillis(); // finish time of current frame

        // time left until the 50 ms frame is over
        int dtime = (int)(50L - time + lastTimeMillis + sleepCarry);

        if (dtime > 0) {
            sleepFrame(dtime);
        } else {
            sleepFrame(1); // pause for at least 1 ms
        }

        long finishTime = time;
		
        time = System.currentTimeMillis(); // start time of current frame

        // check if we have slept too much
        sleepCarry = (int)(dtime - (time - finishTime));

        // maximum of 1 second frame lag
        if (sleepCarry > 1000) {
            sleepCarry = 1000;
        }

        // calculate delta time in milliseconds
        int deltaTime = (int)(time - lastTimeMillis);
        // Measured from lastTimeMillis, which the loops set at the top of each frame.
        deltaTime = advanceTime(deltaTime);

        return deltaTime;
    }

    private static void closeStore(RecordStore store) {
        if (store == null) {
            return;
        }

        boolean closing = true;

        // RecordStore counts one open per openRecordStore call. Closing repeats until the store
        // reports it is not open, so it ends fully closed however often it was opened.
        while (closing) {
            try {
                store.closeRecordStore(); // close record store
            } catch (RecordStoreNotOpenException e1) {
                closing = false;
            } catch (Exception e2) {
            }
        }
    }

    private static byte[] readRecord(String fileName) {
        byte[] data = null;

        try {
            recordStore = RecordStore.openRecordStore(fileName, false); // open existing record store for reading
            // The newest ID is present because openRecordOutput leaves each store with a single
            // record.
            int recordId = recordStore.getNextRecordID() - 1; // get latest record id
            data = recordStore.getRecord(recordId); // read record data
        } catch (Exception e1) {
        } finally {
            closeStore(recordStore);
        }

        return data;
    }

    private static DataInputStream openRecordInput(String recordName) {
        byte[] data;

        // A missing store or record gives null, which the loaders treat as a read failure.
        if ((data = readRecord(recordName)) == null) {
            return null;
        }

        // create data inputstream from recordstore record
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static DataOutputStream openRecordOutput(String recordName, boolean isLoading) {
        DataOutputStream out = null;

        try {
            // create or open record list for writing and caching
            recordStore = RecordStore.openRecordStore(recordName, true);

            // Deleting and recreating keeps one record per store, so readRecord finds it at
            // getNextRecordID() - 1. The store is closed first because deleteRecordStore refuses
            // an open store.
            if (recordStore.getNumRecords() > 0) { // reset whole record list
                closeStore(recordStore);
                RecordStore.deleteRecordStore(recordName);
                recordStore = RecordStore.openRecordStore(recordName, true);
            }

            // Data stays in memory; nothing reaches the store until flushRecordOutput.
            recordBuffer = new ByteArrayOutputStream();
            out = new DataOutputStream(recordBuffer);
        } catch (Exception e) {
        }

        return out;
    }

    /**
     * Requires a successful openRecordOutput. An empty buffer leaves the recreated store without
     * records, so the next read returns null, and a failed add loses the data.
     */
    private static void flushRecordOutput() {
        if (recordBuffer.size() > 0) { // write only if data has been written
            byte[] buffer = recordBuffer.toByteArray();

            try {
                recordStore.addRecord(buffer, 0, buffer.length); // write new record to recordstore
                recordBuffer.reset();
            } catch (Exception e) { // disk full, or other problem...
            }
        }

        recordBuffer = null;
        closeStore(recordStore);
    }

    private static void playSound(int id, byte[] data, boolean loadOnly) {
        if (id == -1 || data == null) {
            return;
        }

        try {
            // Bits 8 to 23 pick the format and the low byte the slot, and bit 0x1000 must be set
            // for anything to load. Example: 0x1203 is WAV in slot 3 and 0x80001100 is MIDI music.
            // Bits 24 and 31 fall outside both masks, so the flags playEffect keeps there leave
            // the format alone.
            int type = id & 0xFFFF00;
            int trackId = id & 0xFF;

            boolean isSound = (type & 0x1000) != 0;

            if (!isSound) {
                return;
            }

            ByteArrayInputStream mediaFile = new ByteArrayInputStream(data);
            String mime = null; // audio format
            Player m = null; // audio player

            // pick the MIME type from the audio type bits
            switch (type) {
                case 4352:
                    mime = "audio/midi";
                    break;

                case 4608:
                    mime = "audio/x-wav";
                    break;

                case 4864:
                    mime = "audio/amr";
                    break;

                case 5120:
                    mime = "audio/x-smaf";
                    break;
            }

            // create audio player
            m = Manager.createPlayer(mediaFile, mime);

            if (m.getState() == Player.UNREALIZED) {
                try {
                    m.realize(); // get resources and check format
                } catch (Exception e) { // out of memory, corrupt file...
                }
            }

            // loadOnly stops after realize, leaving prefetch undone.
            if (m.getState() == Player.REALIZED && !loadOnly) {
                try {
                    m.prefetch(); // preload sound
                } catch (Exception e) { // out of memory, corrupt file...
                }
            }

            // set volume level to the music or sound volume
            VolumeControl vol = (VolumeControl)m.getControl("VolumeControl");

            if (vol != null) {
                vol.setLevel((id & 0x80000000) != 0 ? musicVolume : soundVolume);
            }

            // Bit 31 marks music: it goes to musicPlayer at the musicVolume level, and everything else
            // goes to playerPool at the soundVolume level.
            if ((id & 0x80000000) == 0) {
                playerPool[trackId] = m;
            } else {
                musicPlayer = m;
            }
        } catch (Exception e) { // catches IOException, MediaException & IllegalArgumentException
        }
    }

    private static void playEffect(int track) {
        // Each soundTable entry is a packed sound id in the form playSound reads; -1 means the
        // slot has no sound.
        int info = soundTable[track];

        if (info == -1) {
            return;
        }

        try {
            boolean isSoundOn = false;

            // Effects play only while soundEnabled is set and music only while musicEnabled is set,
            // the same flags the menu toggles with tags 1 and 2 change.
            if ((info & 0x80000000) == 0) { // sfx
                if (soundEnabled) {
                    isSoundOn = true;
                }
            } else { // mus
                if (musicEnabled) {
                    isSoundOn = true;
                }
            }

            if (!isSoundOn) { // only play if sound is on
                return;
            }

            applySoundSettings();

            // With bit 0x1000000 clear, the data is read and a new player is built on every call;
            // with it set, the player made earlier is reused.
            if ((info & 0x1000000) == 0) { // load the sound data now
                int trackId = info & 0xFF;

                boolean isMusic = (info & 0x80000000) != 0;
                byte[] chunk = null;

                if (isMusic) { // music is read directly from the resource file
                    chunk = readBytes("/mus", -1);
                } else if (dataChunks != null && dataChunks[trackId] != null) { // sfx chunk is already loaded into memory
                    chunk = dataChunks[trackId];
                } else { // read sfx chunk from data file
                    chunk = readBytes("/sfx.bin", trackId);
                }

                if (chunk == null) {
                    return;
                }

                playSound(info, chunk, false);
            }

            if ((info & 0x1000) == 0) {
                return;
            }

            boolean isMusic = (info & 0x80000000) != 0;

            // Effects are looked up by table position, while playSound stored them under info &
            // 0xFF. Each soundTable entry's low byte must therefore equal its own index.
            Player p = isMusic ? musicPlayer : playerPool[track];

            if (isMusic) { // loop music
                // -1 repeats the music until it is stopped.
                p.setLoopCount(-1);
            }

            VolumeControl vol = (VolumeControl)p.getControl("VolumeControl");

            if (vol != null) {
                vol.setLevel(isMusic ? musicVolume : soundVolume);
            }

            // play new sound
            p.start();
            vol = (VolumeControl)p.getControl("VolumeControl");

            if (vol != null) {
                vol.setLevel(isMusic ? musicVolume : soundVolume);
            }

            // Holds the whole info word of the last effect, not its table index; music leaves it
            // unchanged.
            if ((info & 0x80000000) == 0) {
                lastEffect = info;
            }
        } catch (Exception e) {
        }
    }

    private static void applySoundSettings() {
        stopPlayer(true);
        stopPlayer(false);
    }
}
