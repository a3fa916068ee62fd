import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J11: game 3 (item 29, /g4.bin), build sets from the moving belt, played on one MIDlet in order.
 * A belt cell packs type (bits 0-3, 9 = empty), turn (bits 4-7) and index in its group (bits 8-11).
 * The belt is random, so before each shot every belt cell is set to one known piece: whichever
 * cell the shot meets is then that piece.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BeltGameTest extends GameHarness {

    private static final int EMPTY = 9;

    @BeforeClass
    public static void startMidlet() throws Exception {
        GameHarness.toMainMenu();
    }

    private static int[] ints(String field) throws Exception {
        return (int[]) GameHarness.get(field);
    }

    private static int score() throws Exception {
        return ints("scores")[num("currentPlayer")];
    }

    private static int tries() throws Exception {
        return ints("triesLeft")[num("currentPlayer")];
    }

    private static int[] tray() throws Exception {
        return ints("mapTiles").clone();
    }

    /** No shot in flight, no penalty blink, no tray moving out. */
    private static boolean settled() throws Exception {
        for (int kind : ints("activeSlots")) {
            if (kind != 0) {
                return false;
            }
        }
        return num("blinkTimer") == 0 && num("dropPhase") == 0;
    }

    /** Makes every belt cell the given piece (again, should the game shift the belt meanwhile). */
    private static void beltOf(int cell) throws Exception {
        GameHarness.waitFor(BeltGameTest::settled, 8000);
        int[] cells = ints("cells");
        boolean done;
        do {
            for (int i = 0; i < num("cellCount"); i++) {
                cells[i] = cell;
            }
            Thread.sleep(60);
            done = true;
            for (int i = 0; i < num("cellCount"); i++) {
                done &= cells[i] == cell;
            }
        } while (!done);
    }

    /** Shoots with the key at a belt of the given piece and waits until the shot has hit. */
    private static void shoot(int key, int cell) throws Exception {
        beltOf(cell);
        GameHarness.press(key);
        GameHarness.waitFor(() -> {
            for (int kind : ints("activeSlots")) {
                if (kind != 0) {
                    return false;
                }
            }
            return true;
        }, 5000);
    }

    private static void settle() throws Exception {
        GameHarness.waitFor(BeltGameTest::settled, 8000);
    }

    @Test
    public void j11a_playerCompletesASetAndLosesATryOnAWrongGrab() throws Exception {
        choose(36);
        choose(29);
        // first start: the game's instructions (text 9 + 3)
        GameHarness.waitFor(() -> GameHarness.text(12).equals(new String((char[]) GameHarness.get("menuTitle"))), 3000);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> num("state") == 108 && num("gameMode") == 3, 10000);
        assertEquals(0, num("beltState"));
        // the belt: two groups each of types 0 and 1 (3 pieces), 2 (2 pieces) and one type-3/4 piece
        int[] perType = new int[5];
        int[] cells = ints("cells");
        for (int i = 0; i < num("cellCount"); i++) {
            perType[cells[i] & 15]++;
            assertTrue(((cells[i] >> 8) & 15) < (((cells[i] & 15) == 2) ? 2 : 3));
        }
        assertEquals(17, num("cellCount"));
        assertEquals(1, perType[3] + perType[4]);
        assertEquals(6, perType[0]);
        assertEquals(6, perType[1]);
        assertEquals(4, perType[2]);
        assertArrayEquals(new int[] {1, 1, 1}, ints("bulletXs"));

        GameHarness.press(FIRE);
        assertEquals(1, num("beltState"));
        int x = num("pointerX");
        GameHarness.hold(LEFT, 300);
        assertTrue(num("pointerX") < x);
        x = num("pointerX");
        GameHarness.hold(RIGHT, 300);
        assertTrue(num("pointerX") > x);

        // a type-0 set, grabbed piece by piece with 2 and UP: +1 per piece, that set is done
        shoot(50, 0x000);
        shoot(UP, 0x100);
        shoot(50, 0x200);
        settle();
        assertEquals(3, score());
        assertEquals(3, tries());
        assertArrayEquals(new int[] {0, 1, 1}, ints("bulletXs"));
        // the completed tray moved out
        assertArrayEquals(new int[] {0x000, 0x100, 0x200}, ints("gapXs"));
        assertArrayEquals(new int[] {EMPTY, EMPTY, EMPTY}, tray());

        // a type-1 piece beside a type-0 piece fits nowhere: the tray blinks, then a try is lost
        shoot(UP, 0x000);
        shoot(UP, 0x001);
        assertTrue(num("blinkTimer") > 0);
        settle();
        assertEquals(2, tries());
        assertEquals(3, score());
        assertArrayEquals(new int[] {EMPTY, EMPTY, EMPTY}, tray());
        assertEquals(1, num("beltState"));
    }

    @Test
    public void j11b_turnShotTurnsTheHitPieceAndAGrabIsTakenOnlyWhereItFits() throws Exception {
        // a turn shot (FIRE) turns only the piece it hits, turn 3 wrapping to 0
        shoot(FIRE, 0x130);
        int[] cells = ints("cells");
        int turned = 0;
        for (int i = 0; i < num("cellCount"); i++) {
            if (cells[i] == 0x100) {
                turned++;
            } else {
                assertEquals(0x130, cells[i]);
            }
        }
        assertEquals(1, turned);
        assertArrayEquals(new int[] {EMPTY, EMPTY, EMPTY}, tray());

        // index 0 goes to column 0, but to column 2 when turned 2 or 3
        shoot(UP, 0x020);
        assertArrayEquals(new int[] {EMPTY, EMPTY, 0x020}, tray());
        // index 1 of the same type and turn goes to the middle beside it
        shoot(UP, 0x120);
        assertArrayEquals(new int[] {EMPTY, 0x120, 0x020}, tray());

        // the same piece with another turn does not fit: it drops into the free column, blinking
        GameHarness.set("mapTiles", new int[] {EMPTY, EMPTY, 0x020});
        int triesBefore = tries();
        shoot(UP, 0x110);
        assertArrayEquals(new int[] {0x110, EMPTY, 0x020}, tray());
        assertTrue(num("blinkTimer") > 0);
        settle();
        assertEquals(triesBefore - 1, tries());

        // a single type-3/4 piece goes only into an empty tray, to the middle, and scores 2
        GameHarness.set("mapTiles", new int[] {0x000, EMPTY, EMPTY});
        shoot(UP, 0x004);
        assertArrayEquals(new int[] {0x000, 0x004, EMPTY}, tray());
        assertTrue(num("blinkTimer") > 0);
        settle();
        int before = score();
        shoot(UP, 0x003);
        settle();
        // taken at once: the tray moved out with it in the middle
        assertArrayEquals(new int[] {EMPTY, 0x003, EMPTY}, ints("gapXs"));
        assertEquals(before + 2, score());
        assertArrayEquals(new int[] {EMPTY, EMPTY, EMPTY}, tray());
    }

    @Test
    public void j11c_packedCellFieldsReadBackAsWritten() throws Exception {
        // index 59 is past the belt's cells, so the running game does not touch it
        int[] cells = ints("cells");
        cells[59] = EMPTY;
        GameHarness.call("setCellField", 0, 59, 4);
        GameHarness.call("setCellField", 8, 59, 2);
        GameHarness.call("setCellField", 4, 59, 3);
        assertEquals(0x234, cells[59]);
        assertEquals(4, GameHarness.call("getCellField", 0, 59));
        assertEquals(3, GameHarness.call("getCellField", 4, 59));
        assertEquals(2, GameHarness.call("getCellField", 8, 59));
        // rewriting one field leaves the others
        GameHarness.call("setCellField", 4, 59, 1);
        GameHarness.call("setCellField", 0, 59, EMPTY);
        assertEquals(0x219, cells[59]);
        assertEquals(1, GameHarness.call("getCellField", 4, 59));
        assertEquals(2, GameHarness.call("getCellField", 8, 59));
    }
}
