/*
 * Drives the game from launch through the sound prompt, main menu, about screen and exit, all
 * through one game started once before any test. The tests run in name order and share that game,
 * so each starts in the state the previous one left. A test that fails can therefore make the ones
 * after it fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, sound prompt, main menu, about and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    @Test
    public void a_startShowsTheSoundPromptFullScreen() throws Exception {
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof MCMartha);
        assertTrue(GameHarness.display().isFullScreenMode());
        assertEquals(220, GameHarness.canvas().getHeight());
        assertEquals(GameHarness.SOUND_MENU, GameHarness.state());
    }

    @Test
    public void b_soundChoiceIsStoredAndReadBackByANewCanvas() throws Exception {
        // Choosing on the sound prompt moves to the menu and stores "1" as the first settings
        // value.
        GameHarness.action(Canvas.RIGHT);
        assertEquals(GameHarness.MENU, GameHarness.state());
        HighScoreStore settings = (HighScoreStore) GameHarness.get("settingsStore");
        assertEquals("1", settings.getValues()[0]);

        // Clearing the flag first shows that the new canvas sets soundOn to TRUE from the stored
        // value, not from what was left in memory.
        GameHarness.set("soundOn", Boolean.FALSE);
        GameHarness.newCanvas();
        assertEquals(Boolean.TRUE, GameHarness.get("soundOn"));
    }

    @Test
    public void c_menuMovesAndAboutGoesBack() throws Exception {
        GameHarness.action(Canvas.DOWN);
        GameHarness.action(Canvas.DOWN);
        GameHarness.action(Canvas.DOWN);
        assertEquals(3, GameHarness.integer("menuSelection"));
        // UP then DOWN returns to entry 3, so FIRE opens the about screen.
        GameHarness.action(Canvas.UP);
        GameHarness.action(Canvas.DOWN);
        GameHarness.action(Canvas.FIRE);
        assertEquals(GameHarness.ABOUT, GameHarness.state());
        GameHarness.action(Canvas.LEFT);
        assertEquals(GameHarness.MENU, GameHarness.state());
    }

    @Test
    public void d_exitDestroysTheMidlet() throws Exception {
        MCMartha midlet = (MCMartha) MIDletBridge.getCurrentMIDlet();
        // Starts from entry 3, which the previous test left, so one DOWN reaches entry 4, the exit
        // entry.
        GameHarness.action(Canvas.DOWN);
        assertEquals(4, GameHarness.integer("menuSelection"));
        GameHarness.display().keyPressed(GameHarness.canvas().getKeyCode(Canvas.FIRE));
        // Polls every 20 ms, for at most about 2 seconds, until the current MIDlet is no longer
        // this one.
        for (int wait = 0; wait < 100 && MIDletBridge.getCurrentMIDlet() == midlet; wait++) Thread.sleep(20);
        assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);
    }
}
