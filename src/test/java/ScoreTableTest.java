/*
 * Checks ScoreStore's ranking on a store of its own, then the game's table in "mcm". The defaults
 * are 30050, 20050 and 10050. A game ended by the fever in level 1 stays below them, while one
 * that clears level 1 first ranks third. The tests run in name order in one started game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The local best scores in "mcm", and the ScoreStore rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTableTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
        GameHarness.action(Canvas.LEFT);
    }

    @Test
    public void a_rankAndInsertAtTheTopTheMiddleAndPastTheEnd() throws Exception {
        ScoreStore store = new ScoreStore("ranks");
        store.open();
        store.close();
        // A score must beat an entry to take its place. A tie with 30050 ranks below it, and
        // 10050, equal to the last entry, is left out.
        assertEquals(0, store.getRank(40000));
        assertEquals(1, store.getRank(30050));
        assertEquals(-1, store.getRank(10050));

        // 40000 takes place 0 and pushes MARTHA to 1 and DOC to 2. 35000 then takes place 1 and
        // pushes MARTHA to 2. 10050 ranks -1 and changes nothing.
        store.insert(40000, "TOP");
        store.insert(35000, "MID");
        store.insert(10050, "LOW");
        assertArrayEquals(new int[] {40000, 35000, 30050}, store.getScores());
        assertArrayEquals(new String[] {"TOP", "MID", "MARTHA"}, store.getNames());

        // A second store of the same name loads the records insert wrote, since open finds them
        // filled.
        ScoreStore reread = new ScoreStore("ranks");
        reread.open();
        reread.close();
        assertArrayEquals(store.getScores(), reread.getScores());
        assertArrayEquals(store.getNames(), reread.getNames());
    }

    @Test
    public void b_aScoreBelowTheTableSkipsTheNameEntry() throws Exception {
        GameHarness.newGame();
        GameHarness.set("temperature", Integer.valueOf(430));
        GameHarness.waitForState(GameHarness.CONFIRM, 3000);
        GameHarness.action(Canvas.FIRE);
        GameHarness.waitForState(GameHarness.MENU, 5000);
        assertArrayEquals(new int[] {30050, 20050, 10050}, (int[]) GameHarness.get("topScores"));
    }

    @Test
    public void c_aRankedScoreAsksTheNameAndBestCowsListsIt() throws Exception {
        GameHarness.newGame();
        assertEquals(GameHarness.LEVEL_UP, GameHarness.playLevel());
        GameHarness.action(Canvas.FIRE);
        GameHarness.set("temperature", Integer.valueOf(430));
        GameHarness.waitForState(GameHarness.CONFIRM, 3000);
        GameHarness.action(Canvas.FIRE);
        GameHarness.waitForState(GameHarness.NAME_ENTRY, 5000);
        // UP turns the first letter of the default AAA into B.
        GameHarness.action(Canvas.UP);
        GameHarness.action(Canvas.FIRE);
        assertEquals(GameHarness.UPLOAD_SCORE, GameHarness.state());
        GameHarness.action(Canvas.LEFT);
        assertEquals(GameHarness.MENU, GameHarness.state());
        assertEquals("BAA", ((HighScoreStore) GameHarness.get("settingsStore")).getValues()[1]);

        GameHarness.action(Canvas.LEFT);
        GameHarness.action(Canvas.DOWN);
        GameHarness.action(Canvas.DOWN);
        GameHarness.action(Canvas.FIRE);
        GameHarness.action(Canvas.FIRE);
        assertEquals(GameHarness.BEST_SCORES, GameHarness.state());
        assertEquals("BAA", ((String[]) GameHarness.get("topNames"))[2]);
        // Dividing by 10000 gives 2 for a game ended in the second level, the same number the
        // score texts begin with.
        assertEquals(2, ((int[]) GameHarness.get("topScores"))[2] / 10000);

        ScoreStore kept = new ScoreStore("mcm");
        kept.open();
        kept.close();
        assertEquals("BAA", kept.getNames()[2]);
    }
}
