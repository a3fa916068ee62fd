/*
 * Drives one MIDlet through start-up, the main menu, Help, About and Exit. JUnit's NAME_ASCENDING
 * order makes each test start where the one before left the app, so j01 and j02 must run first and
 * j21, which ends the MIDlet, must run last. Screens are told apart by comparing text ids with
 * dialogText. Menus are checked through the item ids in itemIds and the index in selectedItem.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J1 start-up, J2 main menu, J18 Help, J19 About, J21 Exit: played in order on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends GameHarness {

    @BeforeClass
    public static void startMidlet() throws Exception {
        GameHarness.start();
    }

    /**
     * Copies only the first menuItemCount entries of itemIds, so slots past the open menu's count
     * never reach the comparison; widening short to int lets assertArrayEquals compare against int
     * literals.
     */
    private static int[] menuIds() throws Exception {
        short[] ids = (short[]) GameHarness.get("itemIds");
        int[] out = new int[(Integer) GameHarness.get("menuItemCount")];
        for (int i = 0; i < out.length; i++) {
            out[i] = ids[i];
        }
        return out;
    }

    private static int selected() throws Exception {
        return (Integer) GameHarness.get("selectedItem");
    }

    @Test
    public void j01_startUpAsksForSoundThenShowsSplashesAndTitle() throws Exception {
        // The first screen is the sound question, text 3; the left soft key answers it and must
        // switch both soundOn and musicOn on.
        assertEquals(GameHarness.text(3), dialogText());
        GameHarness.press(LEFT_SOFT);
        assertTrue((Boolean) GameHarness.get("soundOn"));
        assertTrue((Boolean) GameHarness.get("musicOn"));
        // The states come in a fixed order, 113, then 114, then 102, and each wait allows a few
        // seconds more than one splash lasts.
        GameHarness.waitFor(() -> (Integer) GameHarness.get("state") == 113, 5000);
        // each splash ends by itself after 3.5 s
        GameHarness.waitFor(() -> (Integer) GameHarness.get("state") == 114, 6000);
        GameHarness.waitFor(() -> (Integer) GameHarness.get("state") == 102, 6000);
        // By the time state 102 is reached, both the splash image and the title sprite have to be
        // loaded.
        assertTrue(GameHarness.get("splashImage") != null && GameHarness.get("titleSprite") != null);
    }

    @Test
    public void j02_mainMenuOpensByItselfWrapsAndCancelsToExit() throws Exception {
        // No key is pressed here: the title opens the main menu, text 22, by itself within 9 s.
        GameHarness.waitFor(GameHarness::menuOpen, 9000);
        assertEquals(GameHarness.text(22), dialogText());
        assertArrayEquals(new int[] {36, 33, 34, 35, 31, 23, 25}, menuIds());
        assertEquals(0, selected());
        // The cursor wraps both ways: UP from index 0 goes to the last index, 6, of the seven
        // items, and DOWN from 6 comes back to 0.
        GameHarness.press(UP);
        assertEquals(6, selected());
        GameHarness.press(DOWN);
        assertEquals(0, selected());
        // the right soft key goes to the cancel item, Exit, which asks first; No returns
        GameHarness.press(RIGHT_SOFT);
        // Text 5 is the exit question; pressing the right soft key a second time answers No and
        // must return to text 22.
        GameHarness.waitFor(() -> GameHarness.text(5).equals(dialogText()), 3000);
        GameHarness.press(RIGHT_SOFT);
        GameHarness.waitFor(() -> GameHarness.text(22).equals(dialogText()), 3000);
    }

    @Test
    public void j18_helpShowsControlsAndEachGamesInstructions() throws Exception {
        // Item 31 opens a list, text 31. Item 32 in it shows text 14, and item 28 shows text 11,
        // which is 9 + 2 and matches the 9 + gameMode rule for game instructions. Each right soft
        // key backs out one level, first to 31 and then to 22.
        choose(31);
        GameHarness.waitFor(() -> GameHarness.text(31).equals(dialogText()), 3000);
        assertArrayEquals(new int[] {32, 26, 27, 28, 29, 30, 2}, menuIds());
        choose(32);
        GameHarness.waitFor(() -> GameHarness.text(14).equals(dialogText()), 3000);
        GameHarness.press(RIGHT_SOFT);
        GameHarness.waitFor(() -> GameHarness.text(31).equals(dialogText()), 3000);
        choose(28);
        GameHarness.waitFor(() -> GameHarness.text(11).equals(dialogText()), 3000);
        GameHarness.press(RIGHT_SOFT);
        GameHarness.waitFor(() -> GameHarness.text(31).equals(dialogText()), 3000);
        GameHarness.press(RIGHT_SOFT);
        GameHarness.waitFor(() -> GameHarness.text(22).equals(dialogText()), 3000);
    }

    @Test
    public void j19_aboutShowsTheVersion() throws Exception {
        choose(23);
        GameHarness.waitFor(() -> dialogText().contains("1.0.0"), 3000);
        assertFalse(dialogText().contains(":0:"));
        GameHarness.press(RIGHT_SOFT);
        GameHarness.waitFor(() -> GameHarness.text(22).equals(dialogText()), 3000);
    }

    @Test
    public void j21_exitEndsTheMidletOnYes() throws Exception {
        choose(25);
        GameHarness.waitFor(() -> GameHarness.text(5).equals(dialogText()), 3000);
        // FIRE answers Yes to text 5. The game thread field must be cleared and quitRequested set,
        // and microemu's current MIDlet must stop being a MainMidlet.
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> GameHarness.get("gameThread") == null, 3000);
        assertTrue((Boolean) GameHarness.get("quitRequested"));
        GameHarness.waitFor(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MainMidlet), 3000);
    }
}
