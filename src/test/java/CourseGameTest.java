import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J10, game 2 (text 28): steer down the walled course to the goal. Played in order on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CourseGameTest extends GameHarness {

    @BeforeClass
    public static void startCourseGame() throws Exception {
        GameHarness.toMainMenu();
        choose(36);
        GameHarness.waitFor(() -> GameHarness.text(36).equals(dialogText()), 3000);
        choose(28);
        // the first start of a game shows its instructions (text 9 + 2) first
        GameHarness.waitFor(() -> GameHarness.text(11).equals(dialogText()), 3000);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> state() == 108 && courseState() == 0, 10000);
        assertEquals(2, GameHarness.get("gameMode"));
    }

    private static int state() throws Exception {
        return (Integer) GameHarness.get("state");
    }

    private static int courseState() throws Exception {
        return (Integer) GameHarness.get("courseState");
    }

    private static int at(String name, int i) throws Exception {
        return ((int[]) GameHarness.get(name))[i];
    }

    private static TileSheet sheet(String name) throws Exception {
        return (TileSheet) GameHarness.get(name);
    }

    private static void key(String how, int code) throws Exception {
        Object canvas = MainMidlet.class.getField("canvas").get(null);
        canvas.getClass().getMethod(how, int.class).invoke(canvas, code);
    }

    /** Waits until the try is settled (the skater has stopped): sub-state 3, 5 or 8. */
    private static void waitSettled() throws Exception {
        GameHarness.waitFor(() -> courseState() == 3 || courseState() == 5 || courseState() == 8, 15000);
    }

    @Test
    public void j10_steeringDownToTheGoalScoresAndFireBuildsTheNextLongerCourse() throws Exception {
        assertEquals(700, num("courseLength"));
        GameHarness.press(FIRE);
        assertEquals(1, courseState());
        // steer with LEFT/RIGHT as a player would: keep the heading towards the course centre
        int held = 0;
        int top = 0;
        long end = System.currentTimeMillis() + 40000;
        while (courseState() == 1 && System.currentTimeMillis() < end) {
            top = Math.max(top, num("skaterSpeed"));
            int target = Math.max(-15, Math.min(15, (176 - (num("skaterPosX") >> 8)) / 2));
            int want = num("angle") >> 8 < target ? RIGHT : LEFT;
            if (want != held) {
                key("keyPressed", held = want);
            }
            Thread.sleep(20);
        }
        key("keyReleased", held);
        // the speed built up by itself to 128 + 8 x level and no further; the goal was reached
        assertEquals(136, top);
        assertEquals(4, courseState());
        waitSettled();
        assertEquals(5, courseState());
        // 4 + level 1, no try lost; text 16 and text 47 are shown until FIRE
        assertEquals(5, at("scores", 0));
        assertEquals(3, at("triesLeft", 0));
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> courseState() == 0, 3000);
        assertEquals(2, at("difficulty", 0));
        assertEquals(560 + 140 * 2, num("courseLength"));
        assertEquals(128 + 8 * 2, num("skaterTopSpeed"));
    }

    @Test
    public void rulesCourseBuiltForALevelHasItsLengthStartGoalAndObstacles() throws Exception {
        int itemW = sheet("itemSprite").tileWidth;
        int itemH = sheet("itemSprite").tileHeight;
        int borderH = sheet("borderSprite").tileHeight;
        int edge = (itemW >> 1) + (sheet("postSprite").tileWidth >> 1);
        int spread = sheet("obstacleSprite").tileWidth;
        for (int level = 1; level <= 16; level++) {
            ((int[]) GameHarness.get("difficulty"))[0] = level;
            GameHarness.call("buildTrack", 0);
            int length = num("courseLength");
            assertEquals(560 + 140 * level, length);
            assertEquals(Math.min(128 + 8 * level, 255), num("skaterTopSpeed"));
            int count = num("courseItemCount");
            int[] type = Arrays.copyOf((int[]) GameHarness.get("itemKinds"), count);
            int[] x = (int[]) GameHarness.get("itemX");
            int[] y = (int[]) GameHarness.get("itemY");
            // the start item first, the goal at the bottom centre last, sorted by y in between
            assertEquals(0, type[0]);
            assertEquals(176 - (itemW >> 1), x[0]);
            assertEquals(itemH, y[0]);
            assertEquals(1, type[count - 1]);
            assertEquals(176, x[count - 1]);
            assertEquals(length - (itemH >> 3) - borderH, y[count - 1]);
            for (int i = 1; i < count - 1; i++) {
                assertTrue(y[i - 1] <= y[i] && y[i] < y[count - 1]);
                assertTrue("kind " + type[i], type[i] >= 2 && type[i] <= 5);
                if (type[i] == 2) {
                    // edge obstacles stand along the left or right wall
                    assertTrue(x[i] >= edge && x[i] < edge + spread || x[i] <= 352 - edge && x[i] > 352 - edge - spread);
                }
            }
            // the two other characters stand at the bottom, left and right of the goal
            assertEquals(88, at("skaterX", 1));
            assertEquals(264, at("skaterX", 2));
            assertEquals(length - borderH - (borderH >> 2), at("skaterY", 1));
        }
        ((int[]) GameHarness.get("difficulty"))[0] = 2;
        GameHarness.call("buildTrack", 0);
    }

    @Test
    public void rulesWallHitOnEitherSideFailsTheTryAndTheLastTryEndsInNameEntry() throws Exception {
        int wall = ((TileSheet[]) GameHarness.get("skaterSprites"))[0].tileWidth >> 1;
        for (int side = -1; side <= 1; side += 2) {
            assertEquals(0, courseState());
            if (side == 1) {
                ((int[]) GameHarness.get("triesLeft"))[0] = 0;
            }
            int tries = at("triesLeft", 0);
            // below the edge obstacles, above the characters and the goal; heading straight at a wall
            GameHarness.set("skaterPosX", (176 + side * 130) << 8);
            GameHarness.set("skaterPosY", 600 << 8);
            GameHarness.set("angle", side * 90 << 8);
            key("keyPressed", FIRE);
            GameHarness.waitFor(() -> courseState() == 2, 5000);
            // the skater is at the wall (half its width from the edge) when it fails
            int x = num("skaterPosX") >> 8;
            int wallX = side < 0 ? wall : 352 - wall;
            assertTrue("x " + x, side < 0 ? x >= wallX - 1 && x <= wallX + 8 : x <= wallX + 1 && x >= wallX - 8);
            key("keyReleased", FIRE);
            waitSettled();
            // a side wall reflects the heading (360° - a, in 8.8 degrees)
            assertEquals(side * 90, 92160 - num("angle") >> 8);
            assertEquals(tries - 1, at("triesLeft", 0));
            if (side < 0) {
                assertEquals(3, courseState());
                GameHarness.press(FIRE);
                GameHarness.waitFor(() -> courseState() == 0, 3000);
            }
        }
        // out of tries with 5 points, above the empty table: name entry; FIRE saves it and ends
        assertEquals(8, courseState());
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> GameHarness.menuOpen() && GameHarness.text(22).equals(dialogText()), 10000);
        assertEquals(5, ((int[][]) GameHarness.get("bestScores"))[2][0]);
    }
}
