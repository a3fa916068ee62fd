import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J15 Options, J16 score reset, J17 high-score tables, kept in the record stores prefsHY3 and gameHY2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsScoresTest extends GameHarness {

    @BeforeClass
    public static void startMidlet() throws Exception {
        GameHarness.toMainMenu();
    }

    /** Waits until a menu or message box with this text has opened and taken its keys. */
    private static void waitForDialog(int textId) throws Exception {
        waitForDialog(() -> GameHarness.text(textId).equals(dialogText()));
    }

    private static void waitForDialog(GameHarness.Condition text) throws Exception {
        GameHarness.waitFor(() -> GameHarness.menuOpen() && (Integer) GameHarness.get("menu") >= 0 && text.holds(), 5000);
    }

    /** Moves the menu cursor down to the item with this id (a key that lands in a busy frame is retried). */
    private static void select(int id) throws Exception {
        short[] ids = (short[]) GameHarness.get("itemIds");
        int index = 0;
        while (ids[index] != id) {
            index++;
        }
        for (int n = 0; n < 30 && (Integer) GameHarness.get("selectedItem") != index; n++) {
            GameHarness.press(DOWN);
        }
        assertEquals(index, (int) (Integer) GameHarness.get("selectedItem"));
    }

    /** FIRE on a toggle item; waits for its setting to flip and for the frame (tween, sound) to end. */
    private static boolean toggle(int id, String setting) throws Exception {
        select(id);
        boolean before = (Boolean) GameHarness.get(setting);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> (Boolean) GameHarness.get(setting) != before, 3000);
        Thread.sleep(800);
        return !before;
    }

    private static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getNumRecords() == 0 ? null : rs.getRecord(rs.getNextRecordID() - 1);
        } finally {
            rs.closeRecordStore();
        }
    }

    private static void writeRecord(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    /** A gameHY2 record: game g, rank r has score 100 * (g + 1) - 10 * r and the name "G<g>R<r>X". */
    private static byte[] scoreRecord() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int g = 0; g < 5; g++) {
            for (int r = 0; r < 5; r++) {
                out.writeInt(100 * (g + 1) - 10 * r);
                out.writeChars("G" + g + "R" + r + "X");
            }
        }
        for (int i = 0; i < 15; i++) {
            out.writeInt(i % 38);
        }
        return bytes.toByteArray();
    }

    private static void assertDefaultScores() throws Exception {
        int[][] scores = (int[][]) GameHarness.get("bestScores");
        char[][][] names = (char[][][]) GameHarness.get("bestNames");
        char[] name = GameHarness.text(39).toCharArray();
        for (int g = 0; g < 5; g++) {
            for (int r = 0; r < 5; r++) {
                assertEquals(0, scores[g][r]);
                for (int c = 0; c < 5; c++) {
                    assertEquals(c < name.length ? name[c] : ' ', names[g][r][c]);
                }
            }
        }
        for (int[] letters : (int[][]) GameHarness.get("nameLetters")) {
            assertArrayEquals(new int[5], letters);
        }
    }

    /** Lines of the page the message box shows: layout slot 3 is its first line, slot 2 its count. */
    private static String[] pageLines() throws Exception {
        int[] layout = (int[]) GameHarness.get("titleLayout");
        char[] text = (char[]) GameHarness.get("menuTitle");
        String[] lines = new String[layout[2]];
        for (int i = 0; i < lines.length; i++) {
            int entry = layout[16 + layout[3] + i];
            lines[i] = new String(text, entry >>> 16, entry & 0x7FFF);
        }
        return lines;
    }

    /** Runs startup step 11 (settings), as a new start of the MIDlet does. */
    private static void startupReadsSettings() throws Exception {
        GameHarness.set("loadStep", 11);
        GameHarness.call("loadStartup");
    }

    @Test
    public void j15_optionsAreAppliedSavedInPrefsAndReadBackOnANewStart() throws Exception {
        // the fresh start found no record: volumes 80 and the defaults written
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("prefsHY3")));
        in.skipBytes(8);
        assertEquals(80, in.readInt());
        assertEquals(80, in.readInt());

        choose(35);
        waitForDialog(35);
        assertTrue(toggle(53, "soundOn"));
        assertTrue(toggle(52, "musicOn"));
        assertEquals(6, num("lastMenuIndex")); // the title music was started
        assertFalse(toggle(52, "musicOn"));
        assertEquals(-1, num("lastMenuIndex")); // faded out and stopped; the volume survives
        assertEquals(80, num("musicVolume"));
        assertTrue(toggle(52, "musicOn"));
        assertTrue(toggle(54, "vibrateOn"));
        // a tap, let go before the next frame, moves a slider one step
        select(56);
        GameHarness.hold(RIGHT, 0);
        int sfx = num("sfxVolume");
        assertTrue(sfx > 80 && sfx < 100 && sfx % 5 == 0);
        select(55);
        GameHarness.hold(LEFT, 0);
        int music = num("musicVolume");
        assertTrue(music < 80 && music > 0 && music % 5 == 0);
        GameHarness.press(RIGHT_SOFT);
        waitForDialog(22);

        in = new DataInputStream(new ByteArrayInputStream(record("prefsHY3")));
        boolean[] flags = new boolean[8];
        for (int i = 0; i < 8; i++) {
            flags[i] = in.readBoolean();
        }
        assertArrayEquals(new boolean[] {false, false, false, false, false, true, true, true}, flags);
        assertEquals(sfx, in.readInt());
        assertEquals(music, in.readInt());
        assertEquals(2, in.readInt());

        GameHarness.set("soundOn", false);
        GameHarness.set("musicOn", false);
        GameHarness.set("vibrateOn", false);
        GameHarness.set("sfxVolume", 0);
        GameHarness.set("musicVolume", 0);
        startupReadsSettings();
        assertTrue((Boolean) GameHarness.get("soundOn") && (Boolean) GameHarness.get("musicOn") && (Boolean) GameHarness.get("vibrateOn"));
        assertEquals(sfx, num("sfxVolume"));
        assertEquals(music, num("musicVolume"));
    }

    @Test
    public void j16_resetScoresEmptiesTheStoreAndReloadsTheDefaults() throws Exception {
        writeRecord("gameHY2", scoreRecord());
        assertTrue((Boolean) GameHarness.call("loadGame"));
        assertEquals(200, ((int[][]) GameHarness.get("bestScores"))[1][0]);

        choose(35);
        waitForDialog(35);
        choose(48);
        waitForDialog(50);
        GameHarness.press(FIRE);
        waitForDialog(49);
        RecordStore rs = RecordStore.openRecordStore("gameHY2", false);
        assertEquals(0, rs.getNumRecords());
        rs.closeRecordStore();
        assertDefaultScores();
        GameHarness.press(FIRE);
        waitForDialog(35);
        GameHarness.press(RIGHT_SOFT);
        waitForDialog(22);
    }

    @Test
    public void j17_highScoresShowOnePagePerGameFromTheStore() throws Exception {
        writeRecord("gameHY2", scoreRecord());
        assertTrue((Boolean) GameHarness.call("loadGame")); // as startup step 8 does

        choose(34);
        waitForDialog(() -> dialogText().startsWith(GameHarness.text(26)));
        String[] page = pageLines();
        assertEquals(6, page.length);
        assertEquals(GameHarness.text(26), page[0]);
        for (int r = 0; r < 5; r++) {
            assertEquals((r + 1) + ". G0R" + r + "X ... " + (100 - 10 * r), page[1 + r]);
        }
        GameHarness.press(DOWN);
        assertEquals(GameHarness.text(27), pageLines()[0]);
        assertEquals("1. G1R0X ... 200", pageLines()[1]);
        GameHarness.press(UP);
        assertEquals(GameHarness.text(26), pageLines()[0]);
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);
        assertEquals(GameHarness.text(30), pageLines()[0]);
        assertEquals("5. G4R4X ... 460", pageLines()[5]);
        // DOWN on the last page closes the box
        GameHarness.press(DOWN);
        waitForDialog(22);

        // the right soft key closes it at once
        choose(34);
        waitForDialog(() -> dialogText().startsWith(GameHarness.text(26)));
        GameHarness.press(RIGHT_SOFT);
        waitForDialog(22);
    }

    @Test
    public void r1_aMissingOrShortRecordGivesTheDefaults() throws Exception {
        // prefs: a record cut after the sound flag; the flags read keep their value, the rest is default
        writeRecord("prefsHY3", new byte[] {1, 0, 0, 0, 0, 0});
        GameHarness.set("sfxVolume", 35);
        GameHarness.set("musicVolume", 40);
        GameHarness.set("savedPlayerCount", 3);
        startupReadsSettings();
        assertTrue(((boolean[]) GameHarness.get("visited"))[0]);
        assertEquals(80, num("sfxVolume"));
        assertEquals(80, num("musicVolume"));
        assertEquals(2, num("savedPlayerCount"));
        byte[] saved = record("prefsHY3");
        assertEquals(20, saved.length);
        assertEquals(80, saved[11]);
        assertEquals(80, saved[15]);

        // scores: a short record, then no record at all
        writeRecord("gameHY2", new byte[] {0, 0, 3, (byte) 231, 0, 'Q'});
        assertFalse((Boolean) GameHarness.call("loadGame"));
        assertDefaultScores();
        RecordStore.openRecordStore("gameHY2", false).closeRecordStore();
        RecordStore.deleteRecordStore("gameHY2");
        ((int[][]) GameHarness.get("bestScores"))[4][4] = 9;
        assertFalse((Boolean) GameHarness.call("loadGame"));
        assertDefaultScores();
    }

    @Test
    public void r2_volumeSlidersStopAt0And100() throws Exception {
        // off the 5-grid, so a step past the end has to be cut back, and held on so it repeats
        GameHarness.set("soundOn", true);
        GameHarness.set("musicOn", true);
        GameHarness.set("sfxVolume", 97);
        GameHarness.set("musicVolume", 3);
        choose(35);
        waitForDialog(35);
        select(56);
        GameHarness.hold(RIGHT, 1000);
        assertEquals(100, num("sfxVolume"));
        select(55);
        GameHarness.hold(LEFT, 1000);
        assertEquals(0, num("musicVolume"));
        GameHarness.press(RIGHT_SOFT);
        waitForDialog(22);
    }
}
