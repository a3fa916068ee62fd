import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J8, game 0 (text 26), the obstacle run, played in order on one MIDlet. Between tests the team
 * stands stopped after a failed try (raceState 3). Positions are read in pixels: the leader's centre
 * is racerX[0] >> 8, and the obstacles start at trackOffset plus the running sum of segmentLengths times 16.
 * To reach a situation quickly a test moves the track (trackOffset) or the bonus (bonusX) in front of
 * the stopped team.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RunGameTest extends GameHarness {

    @BeforeClass
    public static void startMidlet() throws Exception {
        GameHarness.toMainMenu();
    }

    private static int[] ints(String name) throws Exception {
        return (int[]) GameHarness.get(name);
    }

    /** The leader's centre in pixels. */
    private static int x() throws Exception {
        return ints("racerX")[0] >> 8;
    }

    private static int raceState() throws Exception {
        return num("raceState");
    }

    private static int score() throws Exception {
        return ints("scores")[0];
    }

    private static int tries() throws Exception {
        return ints("triesLeft")[0];
    }

    /** Where obstacle i of the 16-piece track starts, in pixels. */
    private static int obstacleStart(int i) throws Exception {
        int start = num("trackOffset");
        for (int k = 0; k <= i; k++) {
            start += ints("segmentLengths")[k] << 4;
        }
        return start;
    }

    /** Moves the track so that obstacle i starts the given distance ahead of the leader; returns that start. */
    private static int placeObstacle(int i, int ahead) throws Exception {
        GameHarness.set("trackOffset", num("trackOffset") + x() + ahead - obstacleStart(i));
        return obstacleStart(i);
    }

    private static void runTo(int px) throws Exception {
        GameHarness.waitFor(() -> x() >= px || raceState() != 1, 15000);
    }

    private static void waitStopped() throws Exception {
        GameHarness.waitFor(() -> raceState() == 3, 15000);
    }

    /** From a stopped team: FIRE runs on. */
    private static void runOn() throws Exception {
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> raceState() == 1, 3000);
    }

    private static void jumpAt(int px) throws Exception {
        runTo(px);
        GameHarness.hold(UP, 100);
    }

    @Test
    public void j08_aTryRunsToItsEndAndFireRunsOnFromThere() throws Exception {
        choose(36);
        GameHarness.waitFor(() -> GameHarness.text(36).equals(new String((char[]) GameHarness.get("menuTitle"))), 3000);
        choose(26);
        // the first start shows the game's instructions (text 9) first
        GameHarness.waitFor(() -> GameHarness.text(9).equals(new String((char[]) GameHarness.get("menuTitle"))), 3000);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> num("state") == 108 && num("gameMode") == 0, 15000);
        assertEquals(0, raceState());
        assertEquals(3, tries());
        assertEquals(1, num("runnerCount"));
        int start = x();
        Thread.sleep(500);
        assertEquals("the team waits for FIRE", start, x());

        // no key: the speed builds up by itself, and the first obstacle, a fence, is not jumped
        runOn();
        GameHarness.waitFor(() -> raceState() == 2, 8000);
        assertEquals(0, num("lastResult"));
        int hit = x();
        assertTrue(hit > obstacleStart(0) && hit < obstacleStart(0) + num("fenceWidth"));
        assertEquals(3, tries());
        // the team slows to a stop, and only then is the try taken
        waitStopped();
        assertEquals(0, num("charge"));
        assertTrue(x() > hit);
        assertEquals(2, tries());
        assertEquals((ints("racerX")[0] >> 16) + 2 * num("bonusCount"), score());
        assertTrue(score() > 0);

        // FIRE runs on from the same place; the next fence ends the next try
        int stop = x();
        runOn();
        assertEquals(-1, num("lastResult"));
        assertTrue(x() >= stop && x() < stop + 50);
        GameHarness.waitFor(() -> raceState() == 2, 8000);
        assertEquals(0, num("lastResult"));
        assertTrue(x() > obstacleStart(1));
        waitStopped();
        assertEquals(1, tries());
    }

    @Test
    public void rule1_aFenceIsPassedOnlyInTheAirAndTheFollowersJumpWhereTheLeaderJumped() throws Exception {
        ints("triesLeft")[0] = 3;
        int fence = placeObstacle(0, 300);
        assertEquals(0, ints("segmentTypes")[0]);
        runOn();
        runTo(fence - 70);
        MainMidlet.canvas.keyPressed(UP);
        GameHarness.waitFor(() -> ints("jumpPhases")[0] > 0, 1000);
        MainMidlet.canvas.keyReleased(UP);
        // jumpX[n] holds where runner n took off until the runner behind it takes off there too
        int takeOff = ints("jumpX")[0];
        assertTrue(takeOff >> 8 > fence - 80 && takeOff >> 8 < fence - 50);
        GameHarness.waitFor(() -> ints("jumpPhases")[1] > 0, 3000);
        int followerTakeOff = ints("jumpX")[1];
        assertTrue(followerTakeOff - takeOff >= 0 && followerTakeOff - takeOff < 2048);
        runTo(fence + 60);
        assertEquals("jumped over the fence", 1, raceState());
        assertTrue(num("charge") >= 168);

        // the next fence, not jumped, fails the try
        int next = obstacleStart(1);
        assertEquals(0, ints("segmentTypes")[1]);
        GameHarness.waitFor(() -> raceState() == 2, 8000);
        assertEquals(0, num("lastResult"));
        assertTrue(x() > next && x() < next + num("fenceWidth") + 10);
        waitStopped();
        assertEquals(2, tries());
    }

    @Test
    public void rule2_aRaisedBarIsPassedOnlyDuckingNotJumping() throws Exception {
        ints("triesLeft")[0] = 3;
        // not ducked
        int bar = placeObstacle(2, 300);
        assertEquals(1, ints("segmentTypes")[2]);
        runOn();
        GameHarness.waitFor(() -> raceState() == 2, 8000);
        assertEquals(1, num("lastResult"));
        assertTrue(x() > bar);
        waitStopped();

        // ducked: DOWN held from just before the bar until past it
        bar = placeObstacle(2, 300);
        runOn();
        runTo(bar - 40);
        MainMidlet.canvas.keyPressed(DOWN);
        try {
            runTo(bar + 50);
        } finally {
            MainMidlet.canvas.keyReleased(DOWN);
        }
        assertEquals("ducked under the bar", 1, raceState());
        assertTrue(num("charge") >= 168);

        // jumped: fails under a raised bar
        bar = placeObstacle(2, 200);
        jumpAt(bar - 70);
        GameHarness.waitFor(() -> raceState() == 2, 8000);
        assertEquals(1, num("lastResult"));
        waitStopped();
        assertEquals(1, tries());
    }

    @Test
    public void rule3_aBonusCountsTwoOnlyAtTheTopOfAJump() throws Exception {
        ints("triesLeft")[0] = 3;
        int before = num("bonusCount");
        // no obstacle near; the bonus 300 px ahead
        GameHarness.set("trackOffset", x() + 2000);
        int bonus = x() + 300;
        GameHarness.set("bonusX", bonus);
        GameHarness.set("bonusVisible", true);
        runOn();
        jumpAt(bonus - 75);
        runTo(bonus + 60);
        assertEquals(1, raceState());
        assertEquals(before + 1, num("bonusCount"));
        assertFalse((Boolean) GameHarness.get("bonusVisible"));
        // the score is the distance plus 2 for each bonus, while running and once stopped
        GameHarness.waitFor(() -> score() == (ints("racerX")[0] >> 16) + 2 * (before + 1), 1000);

        // a jump that is still low when passing the bonus does not take it
        bonus = x() + 200;
        GameHarness.set("bonusX", bonus);
        GameHarness.set("bonusVisible", true);
        jumpAt(bonus - 10);
        runTo(bonus + 60);
        assertEquals(before + 1, num("bonusCount"));
        assertTrue((Boolean) GameHarness.get("bonusVisible"));

        placeObstacle(0, 150);
        waitStopped();
        assertEquals((ints("racerX")[0] >> 16) + 2 * (before + 1), score());
    }

    @Test
    public void rule4_theHitTestFindsTheObstacleUnderTheCentreAndTheTrackRepeats() throws Exception {
        int size = 32;
        int fence = obstacleStart(0);
        int bar = obstacleStart(2);
        int width = num("fenceWidth");
        int length = num("trackTotal");
        assertEquals(5760, length);
        int[][] cases = {{fence + 1, 0}, {fence + width - 1, 0}, {fence, -1}, {fence + width, -1}, {fence + 100, -1},
            {bar + 16, 1}, {fence + length + 16, 0}, {bar + length + 16, 1}};
        for (int[] c : cases) {
            int pos = c[0] - size / 2 << 8;
            assertEquals("centre at " + (c[0] - fence) + " px from the first fence", c[1],
                    (int) (Integer) GameHarness.call("findObstacle", pos, size));
        }
        // once the end of the track has scrolled off the left, paint moves it on by its length
        int moved = -num("scrollX") - length - width - 8;
        GameHarness.set("trackOffset", moved);
        GameHarness.waitFor(() -> num("trackOffset") != moved, 3000);
        assertEquals(moved + length, num("trackOffset"));
    }

    @Test
    public void rule5_outOfTriesGoesToNameEntryThenTheEnd() throws Exception {
        ints("triesLeft")[0] = 0;
        placeObstacle(0, 300);
        runOn();
        waitStopped();
        assertEquals(-1, tries());
        int score = score();
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> raceState() == 8, 3000);
        GameHarness.press(UP);
        assertEquals(1, ((int[][]) GameHarness.get("nameLetters"))[0][0]);
        GameHarness.press(FIRE);
        // the end: back to the title, whose menu opens by itself
        GameHarness.waitFor(() -> num("state") == 102 || GameHarness.menuOpen(), 8000);
        assertFalse((Boolean) GameHarness.get("canContinue"));
        assertEquals(score, ((int[][]) GameHarness.get("bestScores"))[0][0]);
        assertEquals('B', ((char[][][]) GameHarness.get("bestNames"))[0][0][0]);
        RecordStore store = RecordStore.openRecordStore("gameHY2", false);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
            assertEquals(score, in.readInt());
            assertEquals('B', in.readChar());
        } finally {
            store.closeRecordStore();
        }
        assertArrayEquals(new int[] {-1, 3, 3}, ints("triesLeft"));
    }

    @Test
    public void rule6_withTwoPlayersTheNextPlayerRunsFromTheStartAndTheLastEndsWithTheResults() throws Exception {
        GameHarness.waitFor(GameHarness::menuOpen, 8000);
        choose(33);
        GameHarness.waitFor(() -> GameHarness.text(33).equals(new String((char[]) GameHarness.get("menuTitle"))), 3000);
        choose(26);
        GameHarness.waitFor(() -> num("state") == 105, 3000);
        assertEquals(2, num("playerCount"));
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> num("state") == 108 && raceState() == 0, 15000);
        int start = x();
        Object firstRunner = ((Object[]) GameHarness.get("racerSprites"))[0];
        Object secondRunner = ((Object[]) GameHarness.get("racerSprites"))[1];
        for (int player = 0; player < 2; player++) {
            assertEquals(player, num("currentPlayer"));
            ints("triesLeft")[player] = 0;
            placeObstacle(0, 300);
            runOn();
            waitStopped();
            GameHarness.press(FIRE);
            GameHarness.waitFor(() -> raceState() == 8, 3000);
            GameHarness.press(FIRE);
            if (player == 0) {
                // the next player: the team stands at the start again, led by that player's runner
                GameHarness.waitFor(() -> num("state") == 108 && num("currentPlayer") == 1 && raceState() == 0, 8000);
                assertEquals(start, x());
                assertEquals(0, ints("scores")[1]);
                assertEquals(3, ints("triesLeft")[1]);
                assertEquals(1, num("runnerCount"));
                assertTrue(((Object[]) GameHarness.get("racerSprites"))[0] == secondRunner);
                assertTrue(((Object[]) GameHarness.get("racerSprites"))[2] == firstRunner);
            }
        }
        // the end: a message lists each player's name and score
        GameHarness.waitFor(() -> num("state") == 102 || GameHarness.menuOpen(), 8000);
        String results = new String((char[]) GameHarness.get("menuTitle"));
        assertTrue(results, results.contains(" ... " + ints("scores")[0]) && results.contains(" ... " + ints("scores")[1]));
        assertFalse((Boolean) GameHarness.get("canContinue"));
    }
}
