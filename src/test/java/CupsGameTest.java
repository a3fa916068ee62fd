import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J9: game 1 (/g2.bin), find the ball under the cup, played on one MIDlet in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupsGameTest extends GameHarness {

    private static int[] ints(String name) throws Exception {
        return ((int[]) GameHarness.get(name)).clone();
    }

    private static boolean[] flags(String name) throws Exception {
        return ((boolean[]) GameHarness.get(name)).clone();
    }

    private static void waitMode(int mode, long millis) throws Exception {
        GameHarness.waitFor(() -> num("cupsState") == mode, millis);
    }

    /** The slot the ball is in: the start slot of the cup marked as holding it. */
    private static int ballSlot() throws Exception {
        int[] from = ints("cupFrom");
        boolean[] ball = flags("cupHasBall");
        for (int i = 0; i < num("cupCount"); i++) {
            if (ball[i]) {
                return from[i];
            }
        }
        throw new AssertionError("no cup holds the ball");
    }

    /** Moves the arrow with RIGHT to the given slot and picks it with the given key. */
    private static void pick(int slot, int key) throws Exception {
        while (num("selectedCup") != slot) {
            GameHarness.press(RIGHT);
        }
        GameHarness.press(key);
    }

    /** Waits for the swaps and cuts them short, so that the arrow (sub-state 0) comes quickly. */
    private static void shortShuffle() throws Exception {
        waitMode(7, 5000);
        GameHarness.set("swapsLeft", 1);
        waitMode(0, 5000);
    }

    private static boolean showing(int text) throws Exception {
        return GameHarness.text(text).equals(new String((char[]) GameHarness.get("menuTitle")));
    }

    @Test
    public void j09_aRoundWithARightAndAWrongPick() throws Exception {
        GameHarness.toMainMenu();
        choose(36);
        GameHarness.waitFor(() -> showing(36), 3000);
        choose(27);
        // first start: the game's intro (text 10), then loading
        GameHarness.waitFor(() -> showing(10), 3000);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> num("state") == 108, 10000);
        assertEquals(1, num("gameMode"));
        assertEquals(2, num("cupCount"));
        assertEquals(4, num("cupsState"));
        assertEquals(3, ints("triesLeft")[0]);
        // the ball's cup is shown raised (24 px), then lowered before the swaps
        assertEquals(24 << 8, num("revealHeight"));
        GameHarness.press(FIRE);
        // the swap count is drawn on FIRE; the first swap ends well after this
        assertTrue(num("cupsState") == 5 || num("cupsState") == 7);
        int swaps = num("swapsLeft");
        assertTrue("swaps " + swaps, swaps >= 8 && swaps <= 13);
        waitMode(7, 3000);
        assertEquals(0, num("revealHeight"));
        waitMode(0, 15000);
        assertEquals(0, num("swapsLeft"));
        // the arrow wraps both ways; the left soft key does not pick
        while (num("selectedCup") != 0) {
            GameHarness.press(LEFT);
        }
        GameHarness.press(LEFT);
        assertEquals(1, num("selectedCup"));
        GameHarness.press(RIGHT);
        assertEquals(0, num("selectedCup"));
        GameHarness.press(LEFT_SOFT);
        assertEquals(0, num("cupsState"));
        // a right pick with FIRE: 2 x 2 cups, no try lost, text 51
        pick(ballSlot(), FIRE);
        waitMode(1, 5000);
        assertEquals(4, ints("scores")[0]);
        assertEquals(3, ints("triesLeft")[0]);
        assertEquals(false, GameHarness.get("wrongPick"));
        assertEquals("Right!", GameHarness.text(51));
        // next pick: a wrong one with key 5 lifts the chosen cup first, then the ball's; text 57
        GameHarness.press(FIRE);
        waitMode(0, 20000);
        pick(1 - ballSlot(), 53);
        while (num("cupsState") == 6) {
            // the ball's cup starts to lift only once the chosen one is fully up (liftDone)
            assertTrue((Boolean) GameHarness.get("liftDone") || num("revealHeight") == 0);
            Thread.sleep(10);
        }
        assertEquals(true, GameHarness.get("liftDone"));
        assertEquals(1, num("cupsState"));
        assertTrue(num("revealHeight") >= 24 << 8);
        assertEquals(4, ints("scores")[0]);
        assertEquals(2, ints("triesLeft")[0]);
        assertEquals(true, GameHarness.get("wrongPick"));
        assertEquals("Wrong!", GameHarness.text(57));
        assertEquals(2, num("attemptCount"));
    }

    @Test
    public void j09b_theCupCountGrowsAfterEachRoundToFiveAndNoFurther() throws Exception {
        GameHarness.press(FIRE);
        for (int cups = 2; cups <= 5; cups++) {
            shortShuffle();
            assertEquals(cups, num("cupCount"));
            int score = ints("scores")[0];
            // a round lasts max(5, cups + 1) picks: this is its last one
            GameHarness.set("attemptCount", Math.max(5, cups + 1) - 1);
            pick(ballSlot(), FIRE);
            waitMode(3, 5000);
            assertEquals(score + 2 * cups, ints("scores")[0]);
            GameHarness.press(FIRE);
            waitMode(4, 3000);
            assertEquals(Math.min(cups + 1, 5), num("cupCount"));
            assertEquals(0, num("attemptCount"));
            GameHarness.press(FIRE);
        }
        // with five cups the fifth pick does not end the round, the sixth does
        shortShuffle();
        GameHarness.set("attemptCount", 4);
        pick(ballSlot(), FIRE);
        waitMode(1, 5000);
        GameHarness.press(FIRE);
        shortShuffle();
        pick(ballSlot(), FIRE);
        waitMode(3, 5000);
        GameHarness.press(FIRE);
        waitMode(4, 3000);
        assertEquals(5, num("cupCount"));
        GameHarness.press(FIRE);
        shortShuffle();
    }

    @Test
    public void j09c_eachSwapMovesTheBallWithItsCupUnlessTheBallIsLeftResting() throws Exception {
        // sub-state 0 waits for a key and leaves the cups alone; the swaps are run here directly
        assertEquals(0, num("cupsState"));
        int[] from0 = ints("cupFrom");
        int[] to0 = ints("cupTo");
        boolean[] ball0 = flags("cupHasBall");
        int cups0 = num("cupCount");
        try {
            for (int cups = 2; cups <= 5; cups++) {
                GameHarness.set("cupCount", cups);
                // start from a plain row with the ball in cup 0
                for (int i = 0; i < 5; i++) {
                    ((int[]) GameHarness.get("cupFrom"))[i] = i;
                    ((int[]) GameHarness.get("cupTo"))[i] = i;
                    ((boolean[]) GameHarness.get("cupHasBall"))[i] = i == 0;
                }
                for (int round = 0; round < 200; round++) {
                    GameHarness.set("ballResting", false);
                    int[] to = ints("cupTo");
                    int cup = -1;
                    for (int i = 0; i < cups; i++) {
                        if (flags("cupHasBall")[i]) {
                            cup = i;
                        }
                    }
                    GameHarness.call("shuffleLanes");
                    int[] now = ints("cupFrom");
                    // the swap that was under way is finished: each cup is where it was going,
                    // and the ball is still in its own cup
                    assertArrayEquals(Arrays.copyOf(to, cups), Arrays.copyOf(now, cups));
                    assertTrue(flags("cupHasBall")[cup]);
                    // the next swap exchanges exactly two cups
                    int[] next = ints("cupTo");
                    int moved = 0;
                    for (int i = 0; i < cups; i++) {
                        if (next[i] != now[i]) {
                            moved++;
                        }
                    }
                    assertEquals(Arrays.toString(now) + " -> " + Arrays.toString(next), 2, moved);
                    int[] sorted = Arrays.copyOf(next, cups);
                    Arrays.sort(sorted);
                    for (int i = 0; i < cups; i++) {
                        assertEquals(i, sorted[i]);
                    }
                }
            }
            // the rare resting ball (two cups): the cups swap, the ball stays in its slot
            GameHarness.set("cupCount", 2);
            for (int slot = 0; slot < 2; slot++) {
                int[] from = {1 - slot, slot, 0, 0, 0};
                System.arraycopy(new int[] {slot, 1 - slot}, 0, GameHarness.get("cupTo"), 0, 2);
                System.arraycopy(from, 0, GameHarness.get("cupFrom"), 0, 5);
                System.arraycopy(new boolean[] {true, false}, 0, GameHarness.get("cupHasBall"), 0, 2);
                GameHarness.set("ballResting", true);
                GameHarness.call("shuffleLanes");
                assertEquals(1 - slot, ballSlot());
            }
        } finally {
            System.arraycopy(from0, 0, GameHarness.get("cupFrom"), 0, 5);
            System.arraycopy(to0, 0, GameHarness.get("cupTo"), 0, 5);
            System.arraycopy(ball0, 0, GameHarness.get("cupHasBall"), 0, 5);
            GameHarness.set("ballResting", false);
            GameHarness.set("cupCount", cups0);
        }
    }

    @Test
    public void j09d_outOfTriesLeadsToNameEntryThenTheNextPlayerThenTheEnd() throws Exception {
        assertEquals(0, num("cupsState"));
        // make it a two-player game, so that the turn can pass on
        GameHarness.set("playerCount", 2);
        int score = ints("scores")[0];
        ((int[]) GameHarness.get("triesLeft"))[0] = 0;
        pick((ballSlot() + 1) % num("cupCount"), FIRE);
        waitMode(2, 5000);
        assertEquals(-1, ints("triesLeft")[0]);
        // a score above the fifth best: name entry, saved to gameHY2 (game 1, first place)
        GameHarness.press(FIRE);
        waitMode(8, 2000);
        GameHarness.press(UP);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> num("currentPlayer") == 1 && num("cupsState") == 4, 5000);
        RecordStore rs = RecordStore.openRecordStore("gameHY2", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        in.skipBytes(5 * (4 + 10));
        assertEquals(score, in.readInt());
        assertEquals("BAAAA", "" + in.readChar() + in.readChar() + in.readChar() + in.readChar() + in.readChar());
        // the second player, out of tries with no score: no name entry, the game ends with the results
        GameHarness.press(FIRE);
        shortShuffle();
        ((int[]) GameHarness.get("triesLeft"))[1] = 0;
        pick((ballSlot() + 1) % num("cupCount"), FIRE);
        waitMode(2, 5000);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> num("state") != 108, 3000);
        assertEquals(false, GameHarness.get("canContinue"));
        String results = new String((char[]) GameHarness.get("menuTitle"));
        assertTrue(results, results.startsWith("BAAAA ... " + score + "\\"));
    }
}
