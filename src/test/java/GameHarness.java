import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the real MainMidlet in MicroEmulator (headless, in this JVM, 240x320) and drives its
 * canvas with key presses, as a player would. Each test class runs in a fresh JVM (see pom.xml),
 * so each gets a fresh MIDlet and an empty in-memory record store.
 */
public class GameHarness {

    /** Key codes as the canvas receives them. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static Object canvas;

    protected GameHarness() {
    }

    /** Starts the MIDlet once and waits for the sound question (a box over state 111). */
    public static void start() throws Exception {
        start("game.jad");
    }

    /** As start(), with the given descriptor for the app properties. */
    public static synchronized void start(String jad) throws Exception {
        if (canvas == null) {
            Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", jad, "--device", "org/microemu/device/resizable/device.xml",
                    "--resizableDevice", "240", "320", "MainMidlet"}));
            t.setDaemon(true);
            t.start();
            long end = System.currentTimeMillis() + 30000;
            while ((canvas = Class.forName("MainMidlet").getField("canvas").get(null)) == null) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("MainMidlet did not start");
                }
                Thread.sleep(50);
            }
        }
        // MicroEmulator sometimes delivers a hideNotify after the first showNotify while the game
        // loop is still calling setCurrent; the game then stays paused (state 3) until the platform
        // shows it again, which is what a user bringing the application to the front would do.
        waitFor(() -> {
            if ((Integer) get("state") == 3 && (Long) get("hiddenAt") > (Long) get("lastResumedAt")) {
                canvas.getClass().getMethod("showNotify").invoke(canvas);
            }
            return menuOpen() && (Integer) get("menuBackState") == 111;
        }, 30000);
    }

    /** From the sound question: answers No, skips both splashes and the title, opens the main menu. */
    public static void toMainMenu() throws Exception {
        start();
        press(RIGHT_SOFT);
        waitFor(() -> (Integer) get("state") == 113, 5000);
        press(FIRE);
        waitFor(() -> (Integer) get("state") == 114, 5000);
        press(FIRE);
        waitFor(() -> (Integer) get("state") == 102, 5000);
        press(FIRE);
        waitFor(() -> menuOpen(), 8000);
    }

    /** A list menu or message box is open (state 104 with menu sub-mode 0 or 1). */
    public static boolean menuOpen() throws Exception {
        return (Integer) get("state") == 104;
    }

    public static void press(int key) throws Exception {
        hold(key, 100);
    }

    public static void hold(int key, long millis) throws Exception {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
        Thread.sleep(millis);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, key);
        Thread.sleep(200);
    }

    public static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    public static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    public static Object call(String name, Object... args) throws Exception {
        for (Method m : Class.forName("GameCanvas").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static int num(String name) throws Exception {
        return (Integer) get(name);
    }

    /** The text of the open message box or confirmation, or the open menu's title. */
    public static String dialogText() throws Exception {
        char[] text = (char[]) get("menuTitle");
        return text == null ? "" : new String(text);
    }

    /** Moves the open menu's highlight down to the item with this id and chooses it. */
    public static void choose(int id) throws Exception {
        waitFor(GameHarness::menuOpen, 5000);
        short[] ids = (short[]) get("itemIds");
        int index = 0;
        while (ids[index] != id) {
            if (++index >= num("menuItemCount")) {
                throw new AssertionError("no menu item " + id);
            }
        }
        while (num("selectedItem") != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    public static String text(int id) throws Exception {
        return new String((char[]) call("resolveText", id));
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + get("state"));
            }
            Thread.sleep(20);
        }
    }

    private static Field field(String name) throws Exception {
        Field f = Class.forName("GameCanvas").getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
