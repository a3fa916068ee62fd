import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The rules under the About text and every text the game shows: markers, the version placeholder, the string table. */
public class TextRulesTest {

    @Test
    public void aboutTextLosesCaretMarkersAndGetsTheVersion() throws Exception {
        assertEquals("About v:0:", new String((char[]) GameHarness.call("stripCaretMarkers", "^3About ^1v:0:".toCharArray())));
        StringBuffer buffer = (StringBuffer) GameHarness.get("textBuffer");
        buffer.setLength(0);
        buffer.append("v:0: (:0:)");
        GameHarness.call("replacePlaceholders", 0, "1.0.0".toCharArray());
        assertEquals("v1.0.0 (1.0.0)", buffer.toString());
    }

    /** count 3, buffer 4, one range: bytes 0..9 are 'a'..'j'. */
    private static char[][] load(int... strings) throws Exception {
        byte[] head = {3, 0, 4, 0, 1, 0, 10, 'a', 0, 0, 0, 0, 0};
        byte[] all = new byte[head.length + strings.length];
        System.arraycopy(head, 0, all, 0, head.length);
        for (int i = 0; i < strings.length; i++) {
            all[head.length + i] = (byte) strings[i];
        }
        GameHarness.call("loadStringTable", new ByteArrayInputStream(all));
        return (char[][]) GameHarness.get("strings");
    }

    @Test
    public void stringTableMapsBytesThroughItsRangesAndStopsAtABadOne() throws Exception {
        char[][] ok = load(0, 1, 0xFF, 0xFF, 9, 0xFF);
        assertArrayEquals("ab".toCharArray(), ok[0]);
        assertArrayEquals(new char[0], ok[1]);
        assertArrayEquals("j".toCharArray(), ok[2]);
        // byte 20 is in no range: the table is cut there and the rest stays unset
        char[][] bad = load(0, 0xFF, 20, 0xFF, 1, 0xFF);
        assertArrayEquals("a".toCharArray(), bad[0]);
        assertNull(bad[1]);
        assertNull(bad[2]);
        // a string longer than the buffer is rejected the same way
        assertNull(load(0, 1, 2, 3, 4, 0xFF, 0xFF, 0xFF)[0]);
    }
}
