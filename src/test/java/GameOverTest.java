/*
 * Brings a game to each of its three endings by setting canvas fields through GameHarness instead
 * of playing them out. The tests share one started MIDlet and run in name order, and each starts a
 * new game from the menu the previous one leaves. LEFT in setup answers the sound prompt.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Game over, by the doc or by the fever, and the win after level 21. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
        GameHarness.action(Canvas.LEFT);
    }

    @Test
    public void a_theDocCatchingHerEndsTheGameWithHisText() throws Exception {
        GameHarness.newGame();
        while (GameHarness.integer("docDelay") > 0) Thread.sleep(10);
        // Once docDelay has run out, moving the doc onto Martha's x is what the test expects to
        // end the game on text page 9.
        GameHarness.set("docX", Integer.valueOf(GameHarness.integer("cowX")));
        endsWithTextPage(9);
    }

    @Test
    public void b_theFeverPassing43EndsTheGameWithItsText() throws Exception {
        GameHarness.newGame();
        GameHarness.set("temperature", Integer.valueOf(430));
        endsWithTextPage(10);
    }

    /** The game-over text page shows; FIRE goes on to the score check, and a low score to the menu. */
    private static void endsWithTextPage(int page) throws Exception {
        GameHarness.waitForState(GameHarness.CONFIRM, 3000);
        assertEquals(page, GameHarness.integer("textPage"));
        GameHarness.action(Canvas.FIRE);
        GameHarness.waitForState(GameHarness.MENU, 5000);
    }

    @Test
    public void c_finishingLevel21ShowsTheEnding() throws Exception {
        GameHarness.newGame();
        // Levels count from 0, so 19 is level 20. The second playLevel plays level 21, and its
        // FIRE leads to ending page 8.
        GameHarness.set("level", Integer.valueOf(19));
        assertEquals(GameHarness.LEVEL_UP, GameHarness.playLevel());
        GameHarness.action(Canvas.FIRE);
        assertEquals(20, GameHarness.integer("level"));
        assertEquals(GameHarness.LEVEL_UP, GameHarness.playLevel());
        GameHarness.action(Canvas.FIRE);
        assertEquals(GameHarness.ENDING_TEXT, GameHarness.state());
        assertEquals(8, GameHarness.integer("textPage"));
        GameHarness.action(Canvas.FIRE);
        GameHarness.waitForState(GameHarness.NAME_ENTRY, 5000);
    }
}
