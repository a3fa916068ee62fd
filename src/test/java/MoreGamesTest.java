/*
 * Writes a copy of game.jad with a GET_MORE_GAMES_URL line appended, starts the MIDlet from that
 * copy and records every text microemu shows through Message. With the key present, the main menu
 * holds item 6 at index 2, which opens a confirmation, text 7. Answering it must show the URL,
 * clear pendingLink and leave the game thread null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** J20: with GET_MORE_GAMES_URL in the descriptor, More games asks, stops the loop and hands the URL over. */
public class MoreGamesTest extends GameHarness {

    @Test
    public void j20_moreGamesHandsTheUrlToThePlatform() throws Exception {
        File jad = new File("target/more-games.jad");
        Files.write(jad.toPath(), (new String(Files.readAllBytes(new File("game.jad").toPath()), "UTF-8")
                + "GET_MORE_GAMES_URL: http://localhost/more-games\n").getBytes("UTF-8"));
        // A thread-safe list, because the listener adds to it while the waitFor condition streams
        // over it.
        List<String> shown = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, t) -> shown.add(text));
        GameHarness.start(jad.getPath());
        GameHarness.toMainMenu();
        short[] ids = (short[]) GameHarness.get("itemIds");
        assertEquals(6, ids[2]);
        // Two DOWN presses move the cursor from index 0 to index 2, where the item with id 6 was
        // just asserted.
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> GameHarness.text(7).equals(new String((char[]) GameHarness.get("menuTitle"))), 3000);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> shown.stream().anyMatch(s -> s.contains("http://localhost/more-games")), 5000);
        assertFalse((Boolean) GameHarness.get("pendingLink"));
        assertTrue(GameHarness.get("gameThread") == null);
    }
}
