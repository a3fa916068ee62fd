/*
 * Plays the shared game rules on one MIDlet in test-name order, a_ to j_. Each test relies on what
 * the one before left behind: d_ saves a game that e_ continues, f_ leaves a game to continue that
 * g_ answers with Yes, and j_ reads the player count stored by g_. Game 0's raceState drives most
 * of the waits: 0 is the start prompt, 1 a running try, 3 at rest after a failure, and 8 name
 * entry. Game 2 uses courseState 3 for at rest.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J3-J7, J13, J14: starting, leaving, continuing and pausing a game, and the rules every game shares
 * (tries, extra tries, name entry, turn order). Played in order on one MIDlet, mostly in game 0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayFlowTest extends GameHarness {

    /**
     * The standard MIDP key code for the star key, 42.
     */
    private static final int STAR = 42;

    @BeforeClass
    public static void startMidlet() throws Exception {
        GameHarness.toMainMenu();
    }

    // ---- helpers ----

    private static int state() throws Exception {
        // States seen here are 105 for the player-count screen, 107 for loading, 108 for play and
        // 3 while hidden or paused by the platform.
        return (Integer) GameHarness.get("state");
    }

    private static int[] ints(String name) throws Exception {
        return (int[]) GameHarness.get(name);
    }

    /**
     * Returns a List so that tests can use contains and get on the live menu.
     */
    private static List<Integer> menuIds() throws Exception {
        short[] ids = (short[]) GameHarness.get("itemIds");
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < num("menuItemCount"); i++) {
            out.add((int) ids[i]);
        }
        return out;
    }

    /**
     * Needs an open menu as well as matching text, and allows 8 s so that a wait can span a
     * loading screen.
     */
    private static void waitText(int id) throws Exception {
        GameHarness.waitFor(() -> GameHarness.menuOpen() && GameHarness.text(id).equals(dialogText()), 8000);
    }

    /**
     * Reads the newest record, whose id is one below getNextRecordID. The stream reads a byte
     * array returned by getRecord, so it stays usable after the store is closed.
     */
    private static DataInputStream record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(rs.getNextRecordID() - 1)));
        } finally {
            rs.closeRecordStore();
        }
    }

    /** From the main menu, through the list (36 or 33) to a game (26-30); skips its instructions. */
    private static void startGame(int list, int game) throws Exception {
        waitText(22);
        choose(list);
        waitText(list);
        choose(game);
        GameHarness.waitFor(() -> !GameHarness.menuOpen() || !GameHarness.text(list).equals(dialogText()), 5000);
        if (GameHarness.menuOpen() && GameHarness.text(38).equals(dialogText())) {
            GameHarness.press(FIRE);
        }
        if (GameHarness.menuOpen() && GameHarness.text(9 + game - 26).equals(dialogText())) {
            GameHarness.press(FIRE);
        }
    }

    /** Game 0: waits until the running team has hit an obstacle and come to rest (raceState 3). */
    private static void failRun() throws Exception {
        // Allows 30 s, since the team runs until it hits an obstacle.
        GameHarness.waitFor(() -> num("raceState") == 3, 30000);
    }

    private static int player() throws Exception {
        return num("currentPlayer");
    }

    /** Game 0, at rest after a failure: FIRE and wait for name entry (8), the next player (0) or the title. */
    private static void goOn() throws Exception {
        // Returns once either the title has replaced play (state 108) or raceState has moved off
        // 3.
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> state() != 108 || num("raceState") != 3, 5000);
    }

    private static char[][] names(int mode) throws Exception {
        return ((char[][][]) GameHarness.get("bestNames"))[mode];
    }

    /** One key in name entry; pressed again if the game missed it (it reads the held key). */
    private static void edit(int key) throws Exception {
        // Holds the live nameLetters row, so a key that took effect shows up as a change in its
        // letters or in cursorPos. After five presses with no change, the test fails.
        int p = player();
        int[] letters = ((int[][]) GameHarness.get("nameLetters"))[p];
        for (int attempt = 0; attempt < 5; attempt++) {
            String before = Arrays.toString(letters) + num("cursorPos");
            GameHarness.press(key);
            if (!before.equals(Arrays.toString(letters) + num("cursorPos"))) {
                return;
            }
        }
        throw new AssertionError("name entry ignores key " + key);
    }

    /** The name player p has spelled in name entry. */
    private static String entered(int p) throws Exception {
        // Maps each letter index through the alphabet array.
        char[] alphabet = (char[]) GameHarness.get("alphabet");
        StringBuilder name = new StringBuilder();
        for (int letter : ((int[][]) GameHarness.get("nameLetters"))[p]) {
            name.append(alphabet[letter]);
        }
        return name.toString();
    }

    private static int[] best(int mode) throws Exception {
        return ((int[][]) GameHarness.get("bestScores"))[mode];
    }

    // ---- one test per job ----

    @Test
    public void a_j03_onePlayerGameShowsItsInstructionsTheFirstTimeThenLoadsAndPlays() throws Exception {
        // Text 9 is game 0's instructions. Dismissing them must set visited[0] and store true as
        // the first boolean in prefsHY3.
        waitText(22);
        choose(36);
        waitText(36);
        assertEquals(Arrays.asList(26, 27, 28, 29, 30, 2), menuIds());
        choose(26);
        waitText(9);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> state() == 108, 8000);
        assertTrue(((boolean[]) GameHarness.get("visited"))[0]);
        assertTrue("intro seen is saved", record("prefsHY3").readBoolean());
        assertEquals(0, num("gameMode"));
        assertEquals(1, num("playerCount"));
        assertEquals(0, player());
        assertEquals(3, ints("triesLeft")[0]);
        assertEquals(0, ints("scores")[0]);
        assertEquals(0, num("raceState"));
    }

    @Test
    public void b_j07_startPromptTriesScoreDigitsAndNameEntry() throws Exception {
        // FIRE at the start prompt (text 47) starts the run; a failure costs a try
        GameHarness.press(FIRE);
        assertEquals(1, num("raceState"));
        failRun();
        assertEquals(2, ints("triesLeft")[0]);
        int score = ints("scores")[0];
        assertTrue(score > 0);
        // pageDigits holds the score as five decimal digits, most significant first; a score of
        // 137 is {0, 0, 1, 3, 7}.
        int[] digits = ints("pageDigits");
        assertEquals(score, digits[0] * 10000 + digits[1] * 1000 + digits[2] * 100 + digits[3] * 10 + digits[4]);
        // FIRE goes on from the same place
        goOn();
        assertEquals(1, num("raceState"));
        assertTrue(ints("scores")[0] >= score);
        // out of tries with a score above the 5th best: name entry
        ints("triesLeft")[0] = 0;
        failRun();
        assertEquals(-1, ints("triesLeft")[0]);
        goOn();
        assertEquals(8, num("raceState"));
        edit(UP); // A -> B
        edit(RIGHT);
        edit(DOWN); // A -> ' ' (wraps to the last of A-Z 0-9 - space)
        edit(RIGHT);
        edit(RIGHT);
        edit(LEFT);
        edit(DOWN); // A -> ' '
        edit(DOWN); // -> '-'
        edit(DOWN); // -> '9'
        // Trace: UP makes position 0 'B'. RIGHT and DOWN make position 1 a space. RIGHT, RIGHT and
        // LEFT leave the cursor at 2, and three DOWN presses step it from A through space and '-'
        // to '9'. The name becomes "B 9AA", with the cursor at 2.
        assertEquals(2, num("cursorPos"));
        final int entered = ints("scores")[0];
        GameHarness.press(FIRE);
        waitText(22);
        // The name and score take rank 0 of game 0. The saved gameHY2 record starts with that
        // score as an int, followed by the name's chars.
        assertEquals("B 9AA", new String(names(0)[0]));
        assertEquals(entered, best(0)[0]);
        assertFalse((Boolean) GameHarness.get("canContinue"));
        assertFalse(menuIds().contains(24));
        DataInputStream saved = record("gameHY2");
        assertEquals(entered, saved.readInt());
        assertEquals('B', saved.readChar());
    }

    @Test
    public void c_j06_loadingShowsAHintAndFillsTheBar() throws Exception {
        choose(36);
        waitText(36);
        choose(26);
        // Collects each new loadStep seen while state is 107. They must rise strictly, there must
        // be more than three of them, and the last must be at least 11.
        List<Integer> cells = new ArrayList<>();
        long end = System.currentTimeMillis() + 8000;
        while (state() != 108 && System.currentTimeMillis() < end) {
            if (state() == 107 && (cells.isEmpty() || cells.get(cells.size() - 1) != num("loadStep"))) {
                cells.add(num("loadStep"));
            }
            Thread.sleep(5);
        }
        assertEquals(108, state());
        // The loading hint shown is one of texts 18 to 21.
        int hint = num("messageId");
        assertTrue("hint " + hint, hint >= 18 && hint <= 21);
        assertTrue(GameHarness.get("labelBuffer") != null);
        assertTrue("cells " + cells, cells.size() > 3 && cells.get(cells.size() - 1) >= 11);
        for (int i = 1; i < cells.size(); i++) {
            assertTrue("cells " + cells, cells.get(i) > cells.get(i - 1));
        }
        assertEquals(0, num("gameMode"));
    }

    @Test
    public void d_j13_rightSoftKeyInPlaySavesAndReturnsToTheTitleWithContinue() throws Exception {
        GameHarness.press(FIRE);
        assertEquals(1, num("raceState"));
        // The score store is deleted first, so the record read afterwards can only come from the
        // save that the right soft key makes.
        RecordStore.deleteRecordStore("gameHY2");
        GameHarness.press(RIGHT_SOFT);
        // the title is reloaded and its menu opens at once
        waitText(22);
        assertTrue((Boolean) GameHarness.get("canContinue"));
        // 410 bytes fits the gameHY2 layout built in OptionsScoresTest: 5 games times 5 ranks of a
        // 4-byte int and 5 two-byte chars is 350 bytes, plus 15 ints of 4 bytes each.
        assertEquals(410, record("gameHY2").available());
        assertEquals(24, (int) menuIds().get(0));
    }

    @Test
    public void e_j05_continueResumesTheSameGameAndANewGameAsksFirst() throws Exception {
        // The arrays are cloned, because the live ones are compared after the game is reloaded.
        int[] scores = ints("scores").clone();
        int[] tries = ints("triesLeft").clone();
        // a new game over it asks first (text 38); No keeps the game
        choose(36);
        waitText(36);
        // Picking another game, 27, over the saved one asks text 38. No goes back to list 36, and
        // the right soft key then goes back to the title with Continue still offered.
        choose(27);
        waitText(38);
        GameHarness.press(RIGHT_SOFT);
        waitText(36);
        GameHarness.press(RIGHT_SOFT);
        waitText(22);
        assertTrue((Boolean) GameHarness.get("canContinue"));
        choose(24);
        GameHarness.waitFor(() -> state() == 108, 8000);
        assertEquals(0, num("gameMode"));
        assertEquals(0, player());
        assertArrayEquals(scores, ints("scores"));
        assertArrayEquals(tries, ints("triesLeft"));
        // the run waits for FIRE before it goes on
        Thread.sleep(300);
        // After a continue, the try is still in raceState 1 but paused, and FIRE clears the pause.
        assertTrue((Boolean) GameHarness.get("paused"));
        assertEquals(1, num("raceState"));
        GameHarness.press(FIRE);
        assertFalse((Boolean) GameHarness.get("paused"));
    }

    @Test
    public void f_j14_pauseMenuFromStarAndAfterTheMidletIsHiddenAndShown() throws Exception {
        // The star key opens the pause menu, text 43, with two items and the cursor on the first.
        GameHarness.press(STAR);
        waitText(43);
        assertEquals(Arrays.asList(0, 1), menuIds());
        assertEquals(0, num("selectedItem"));
        GameHarness.press(FIRE); // 42 Resume
        GameHarness.waitFor(() -> state() == 108, 3000);
        MainMidlet midlet = (MainMidlet) org.microemu.MIDletBridge.getCurrentMIDlet();
        // Both the MIDlet's pauseApp and the canvas's hideNotify take the game to state 3. The 500
        // ms sleep checks that it stays there until startApp or showNotify, each of which reopens
        // the pause menu.
        midlet.pauseApp();
        GameHarness.waitFor(() -> state() == 3, 3000);
        midlet.startApp();
        waitText(43);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> state() == 108, 3000);
        Object canvas = MainMidlet.class.getField("canvas").get(null);
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        GameHarness.waitFor(() -> state() == 3, 3000);
        Thread.sleep(500);
        assertEquals(3, state());
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        waitText(43);
        // The store is deleted again, so the 410-byte record proves that leaving through the pause
        // menu also saved the game.
        RecordStore.deleteRecordStore("gameHY2");
        choose(1); // 41 Main menu
        waitText(22);
        assertTrue((Boolean) GameHarness.get("canContinue"));
        assertEquals(410, record("gameHY2").available());
        assertEquals(24, (int) menuIds().get(0));
    }

    @Test
    public void g_j04_multiplayerChoosesTheCountThenPlayersTakeTurnsAndSeeTheResults() throws Exception {
        // over a game that can be continued: text 38, Yes; then the count screen, right soft key backs out
        choose(33);
        waitText(33);
        choose(26);
        waitText(38);
        // Yes discards the saved game, as the missing Continue item (24) shows after backing out
        // of the count screen, which starts at 2.
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> state() == 105, 3000);
        assertEquals(2, num("playerCount"));
        GameHarness.press(RIGHT_SOFT);
        waitText(22);
        assertFalse(menuIds().contains(24));
        startGame(33, 26);
        GameHarness.waitFor(() -> state() == 105, 3000);
        // Two presses each way show the count held between 2 and 3: UP twice from 2 gives 3, and
        // DOWN twice from 3 gives 2.
        GameHarness.press(UP);
        GameHarness.press(UP);
        assertEquals(3, num("playerCount"));
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);
        assertEquals(2, num("playerCount"));
        GameHarness.press(UP);
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> state() == 108, 8000);
        assertEquals(3, num("savedPlayerCount"));
        DataInputStream prefs = record("prefsHY3");
        // The player count follows 8 flag bytes and two volume ints in prefsHY3, hence the skip of
        // 8 + 8 bytes.
        prefs.skipBytes(8 + 8);
        assertEquals(3, prefs.readInt());
        assertEquals(3, num("playerCount"));
        // The default player names are texts 15, 58 and 44.
        char[][] defaults = ((char[][]) GameHarness.get("playerNames")).clone();
        assertEquals(GameHarness.text(15) + GameHarness.text(58) + GameHarness.text(44),
                new String(defaults[0]) + new String(defaults[1]) + new String(defaults[2]));
        Object[] characters = ((Object[]) GameHarness.get("racerSprites")).clone();
        int[] played = new int[3];
        for (int p = 0; p < 3; p++) {
            assertEquals(p, player());
            assertEquals(0, num("raceState"));
            // Slot 0 of racerSprites must hold the character of whichever player's turn it is.
            assertTrue("own character", characters[p] == ((Object[]) GameHarness.get("racerSprites"))[0]);
            GameHarness.press(FIRE);
            // The tries are zeroed after FIRE starts the run, so this one failure ends the
            // player's game.
            ints("triesLeft")[p] = 0;
            failRun();
            played[p] = ints("scores")[p];
            goOn();
            assertEquals(8, num("raceState")); // each beats the 5th best
            // Player p presses UP p + 1 times, so the first letters become B, C and D and each
            // player's name differs from the others.
            for (int i = 0; i <= p; i++) {
                edit(UP);
            }
            GameHarness.press(FIRE);
            // After the last player, raceState is not awaited; the results box, messageStyle 11,
            // opens instead.
            if (p < 2) {
                GameHarness.waitFor(() -> num("raceState") == 0, 5000);
            }
        }
        GameHarness.waitFor(() -> GameHarness.menuOpen() && (Integer) GameHarness.get("messageStyle") == 11, 5000);
        // each player's entered name with their score
        char[][] players = (char[][]) GameHarness.get("playerNames");
        StringBuilder results = new StringBuilder();
        for (int p = 0; p < 3; p++) {
            assertEquals(entered(p), new String(players[p]));
            // Each result line is the name, " ... ", the score and one backslash; the backslash
            // separates lines in the box's text.
            results.append(players[p]).append(" ... ").append(played[p]).append('\\');
        }
        assertEquals(results.toString(), dialogText());
        GameHarness.press(FIRE);
        waitText(22);
        assertFalse(menuIds().contains(24));
    }

    // ---- the rules under them ----

    @Test
    public void h_rule_eachNewHundredGivesATryUpToThree() throws Exception {
        startGame(36, 26);
        GameHarness.waitFor(() -> state() == 108, 8000);
        int[] tries = ints("triesLeft");
        tries[0] = 1;
        // One try is left. Each bonus is worth 2 points, so 50 bonuses lift the score past 100 and
        // give one try, for 2. Then 200 bonuses cross three more hundreds but stop the tries at 3,
        // and 250 bonuses leave them at 3.
        GameHarness.press(FIRE);
        // bonuses (2 points each) lift the score past 100: one more try
        GameHarness.set("bonusCount", 50);
        GameHarness.waitFor(() -> ints("scores")[0] >= 100, 2000);
        assertEquals(2, tries[0]);
        // past three more hundreds at once: one try each, but never above 3
        GameHarness.set("bonusCount", 200);
        GameHarness.waitFor(() -> ints("scores")[0] >= 400, 2000);
        assertEquals(3, tries[0]);
        GameHarness.set("bonusCount", 250);
        GameHarness.waitFor(() -> ints("scores")[0] >= 500, 2000);
        assertEquals(3, tries[0]);
        GameHarness.press(RIGHT_SOFT);
        waitText(22);
    }

    @Test
    public void i_rule_nameEntryNeedsToBeatTheFifthBestAndATieRanksAboveTheOlderEntry() throws Exception {
        // There are two rounds on one preset table. A score of 10 equals the 5th best and goes
        // straight to the title. A score of 30 ties rank 2, is placed above the older 30, and
        // pushes 10 off the bottom, giving {50, 40, 30, 30, 20}.
        int[] table = {50, 40, 30, 20, 10};
        for (int score : new int[] {10, 30}) {
            startGame(36, 26);
            GameHarness.waitFor(() -> state() == 108, 8000);
            for (int i = 0; i < 5; i++) {
                best(0)[i] = table[i];
                names(0)[i] = ("P" + i + "   ").toCharArray();
            }
            GameHarness.press(FIRE);
            ints("triesLeft")[0] = 0;
            failRun();
            // The score is set after the failure, so points earned during the run play no part;
            // goOn then makes the comparison.
            ints("scores")[0] = score;
            goOn();
            if (score == 10) {
                // equal to the 5th best: no name entry, the game ends
                waitText(22);
                assertArrayEquals(table, best(0));
            }
        }
        assertEquals(8, num("raceState"));
        GameHarness.press(FIRE);
        waitText(22);
        assertArrayEquals(new int[] {50, 40, 30, 30, 20}, best(0));
        assertEquals(Arrays.asList("P0   ", "P1   ", entered(0), "P2   ", "P3   "), Arrays.asList(
                new String(names(0)[0]), new String(names(0)[1]), new String(names(0)[2]), new String(names(0)[3]), new String(names(0)[4])));
        DataInputStream saved = record("gameHY2");
        // Each entry is 4 + 5 × 2 = 14 bytes, so skipping two entries reaches rank 2. There the
        // new name must sit, with the older 30, P2, after it.
        saved.skipBytes(2 * 14);
        assertEquals(30, saved.readInt());
        for (int c = 0; c < 5; c++) {
            assertEquals(entered(0).charAt(c), saved.readChar());
        }
        assertEquals(30, saved.readInt());
        assertEquals('P', saved.readChar());
        assertEquals('2', saved.readChar());
    }

    @Test
    public void j_rule_turnsSkipPlayersWhoAreOutAndEndWhenAllAre() throws Exception {
        // game 2 passes the turn after every try; the count screen starts at the stored 3
        startGame(33, 28);
        GameHarness.waitFor(() -> state() == 105, 3000);
        assertEquals(3, num("playerCount"));
        GameHarness.press(FIRE);
        GameHarness.waitFor(() -> state() == 108, 8000);
        int[] tries = ints("triesLeft");
        // Player 1 is already out, at -1, and player 2 is on its last try, at 0. On the third
        // turn, player 0 is also put on its last try, so after that try nobody is left.
        tries[1] = -1;
        tries[2] = 0;
        int[] order = new int[3];
        for (int turn = 0; turn < 3; turn++) {
            order[turn] = player();
            if (turn == 2) {
                tries[0] = 0;
            }
            GameHarness.press(FIRE);
            // Game 2 is at rest once courseState reaches 3. FIRE then passes the turn or, once
            // everyone is out, goes to the results.
            GameHarness.waitFor(() -> num("courseState") == 3, 30000);
            GameHarness.press(FIRE);
        }
        // 0, then 2 (1 is out), then 0 again (1 is out and 2 has just gone out)
        assertArrayEquals(new int[] {0, 2, 0}, order);
        // nobody left: the results, then the title
        GameHarness.waitFor(() -> GameHarness.menuOpen() && (Integer) GameHarness.get("messageStyle") == 11, 5000);
        GameHarness.press(FIRE);
        waitText(22);
        assertFalse(menuIds().contains(24));
    }
}
