import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J12: game 4 (text 30, /g5.bin). UP pumps the helper to store power, held FIRE spends it to rise
 * up the column; items count only while moving slowly; crashing into the top fails the try.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LiftGameTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.toMainMenu();
        choose(36);
        choose(30);
        // the first start of a game shows its intro text (9 + gameMode)
        GameHarness.waitFor(() -> GameHarness.text(13).equals(new String((char[]) GameHarness.get("menuTitle"))), 3000);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> (Integer) GameHarness.get("state") == 108 && num("liftState") == 0, 20000);
        assertEquals(4, num("gameMode"));
    }

    private static int[] a(String name) throws Exception {
        return (int[]) GameHarness.get(name);
    }

    private static void key(boolean down, int code) throws Exception {
        Object canvas = Class.forName("MainMidlet").getField("canvas").get(null);
        canvas.getClass().getMethod(down ? "keyPressed" : "keyReleased", int.class).invoke(canvas, code);
    }

    /** Presses FIRE through the prompts until a try is running (liftState 1). */
    private static void play() throws Exception {
        while (num("liftState") != 1) {
            GameHarness.press(FIRE);
        }
    }

    /** Holds UP, so the helper pumps again each time it settles, until power is stored; then lets it settle. */
    private static void pump(int power) throws Exception {
        key(true, UP);
        GameHarness.waitFor(() -> num("boostReserve") >= power, 30000);
        key(false, UP);
        settle();
    }

    private static void settle() throws Exception {
        GameHarness.waitFor(() -> !(Boolean) GameHarness.get("bumpActive") && num("bumpPower") == 0, 3000);
    }

    /**
     * Holds FIRE until the rise, left to gravity, tops out near jumpY = peak (or the power runs
     * out, or the try ends), then waits until the character is back on the ground. Returns the
     * highest point (lowest jumpY) reached.
     */
    private static int rise(int peak) throws Exception {
        key(true, FIRE);
        long end = System.currentTimeMillis() + 5000;
        int v;
        while (num("liftState") == 1 && num("boostReserve") > 0
                && num("jumpY") - ((v = num("jumpVel")) * v / 512 + v / 5) > peak && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        key(false, FIRE);
        int top = 0;
        end = System.currentTimeMillis() + 10000;
        while (num("liftState") == 1 && (num("jumpY") != 0 || num("jumpVel") != 0) && System.currentTimeMillis() < end) {
            top = Math.min(top, num("jumpY"));
            Thread.sleep(5);
        }
        return top;
    }

    /** jumpY at which the middle of the character is level with item k's middle. */
    private static int levelWith(int k) throws Exception {
        Object body = GameHarness.get("climberSprite");
        int h = body.getClass().getDeclaredField("tileHeight").getInt(body);
        // the character's middle is at baseY - h / 2 + (jumpY * 9 >> 9)
        return (num("barTop") + a("bubbleX")[k] - (num("baseY") - (h >> 1))) * 512 / 9;
    }

    @Test
    public void j12_collectsASlowItemThenFailsATryAtTheTop() throws Exception {
        GameHarness.press(FIRE);
        assertEquals(1, num("liftState"));
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0, 0, 0}, a("bubbleKinds")); // level 1: one fixed item
        pump(600);
        assertEquals(768, num("boostReserve")); // three pumps of 256
        // let go of FIRE so that the rise tops out at the item, where it moves slowly; retry on a miss
        for (int attempt = 0; attempt < 5 && num("liftState") == 1; attempt++) {
            if (num("boostReserve") < 700) {
                pump(700);
            }
            rise(levelWith(0) + 380);
        }
        assertEquals(5, num("liftState")); // all items collected: text 16 and 47
        assertEquals(1, a("scores")[0]);
        assertArrayEquals(new int[] {0, 0, 0, 0, 1}, a("pageDigits"));
        assertEquals(3, a("triesLeft")[0]);

        int barTop = num("barTop");
        GameHarness.press(FIRE); // next level: a taller column and two items, the second one moving
        assertEquals(0, num("liftState"));
        assertEquals(2, a("levelSizes")[0]);
        assertTrue(num("barTop") < barTop);
        assertArrayEquals(new int[] {1, 2, 0, 0, 0, 0, 0, 0}, a("bubbleKinds"));
        play();

        pump(1700);
        rise(Integer.MIN_VALUE); // full power into the top
        GameHarness.waitFor(() -> num("liftState") == 3, 10000);
        assertEquals(2, a("triesLeft")[0]);
        assertEquals(1, a("scores")[0]);
    }

    @Test
    public void j12r1_pumpStoresAtMost256AndTheStoreStopsAt2560() throws Exception {
        play();
        settle();
        GameHarness.set("boostReserve", 0);
        GameHarness.press(UP); // even a short press runs one whole pump
        settle();
        assertEquals(256, num("boostReserve"));
        GameHarness.set("boostReserve", 2400);
        GameHarness.press(UP);
        settle();
        assertEquals(2560, num("boostReserve"));
    }

    @Test
    public void j12r2_itemPassedTooFastIsNotCollected() throws Exception {
        play();
        GameHarness.set("birdY", 0); // keep the enemy at the top
        GameHarness.set("birdPause", 1000000);
        int score = a("scores")[0];
        int[] items = a("bubbleKinds").clone();
        GameHarness.set("boostReserve", 768);
        int top = rise(Integer.MIN_VALUE); // all the power at once: up past the item and back down
        assertTrue(top < levelWith(0));
        assertEquals(1, num("liftState"));
        assertEquals(score, a("scores")[0]);
        assertArrayEquals(items, a("bubbleKinds"));
    }
}
