/*
 * Plays one game through its first level and into the second, one step per test. Each test starts
 * in the state the previous one left, so the tests rely on name order. Setup answers the sound
 * prompt with RIGHT, then FIRE. The tests read and write canvas fields by name through GameHarness
 * and watch the objects array, which keeps six ints per object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Controls, story, running, objects, level end, pause and music; sound on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
        GameHarness.action(Canvas.RIGHT);
        GameHarness.action(Canvas.FIRE);
    }

    @Test
    public void a_controlsPagesItsTextAndGoesBack() throws Exception {
        // DOWN twice and FIRE open CONTROLS. The two UPs at the end put the selection back where
        // b_ expects FIRE to start a game.
        GameHarness.action(Canvas.DOWN);
        GameHarness.action(Canvas.DOWN);
        GameHarness.action(Canvas.FIRE);
        assertEquals(GameHarness.CONTROLS, GameHarness.state());
        int next = GameHarness.integer("textNext");
        assertTrue(next > 0);
        GameHarness.action(Canvas.DOWN);
        // DOWN pages on: the offset jumps to textNext, where the first page stopped.
        assertEquals(next, GameHarness.integer("textOffset"));
        GameHarness.action(Canvas.FIRE);
        assertEquals(GameHarness.MENU, GameHarness.state());
        GameHarness.action(Canvas.UP);
        GameHarness.action(Canvas.UP);
    }

    @Test
    public void b_newGameTellsTheStoryInSevenBoxesThenStartsLevelOne() throws Exception {
        HighScoreStore settings = (HighScoreStore) GameHarness.get("settingsStore");
        // Settings value 3 counts the games started, as a decimal string, and a new game adds one.
        int games = Integer.parseInt(settings.getValues()[3]);
        GameHarness.action(Canvas.FIRE);
        int boxes = 0;
        while (GameHarness.state() != GameHarness.PLAY) {
            if (GameHarness.state() == GameHarness.STORY_NEXT) {
                boxes++;
                GameHarness.action(Canvas.FIRE);
            }
            Thread.sleep(20);
        }
        assertEquals(7, boxes);
        assertEquals(games + 1, Integer.parseInt(settings.getValues()[3]));
        assertEquals(0, GameHarness.integer("level"));
        assertTrue(GameHarness.integer("cowX") < 64);
        assertEquals(GameHarness.integer("cowX") - 20, GameHarness.integer("docX"));
        assertNotNull(GameHarness.get("soundPlayer"));
    }

    @Test
    public void c_marthaSpeedsUpTheCameraFollowsAndTheFeverRises() throws Exception {
        while (GameHarness.integer("cowX") < 110) Thread.sleep(10);
        // Past x 110, twelve frames must raise the temperature by exactly one.
        int fever = GameHarness.integer("temperature");
        GameHarness.waitFrames(12);
        assertEquals(fever + 1, GameHarness.integer("temperature"));
        assertTrue(GameHarness.integer("speed") > 2);
        assertEquals(176 / 4, GameHarness.integer("cowX") - GameHarness.integer("cameraX"));
    }

    @Test
    public void d_theHintedKeyClearsAnObstacleAWrongOneCostsFeverAndPillsLowerIt() throws Exception {
        // The array is read once and its cells are watched live. For each object, [0] is x and [2]
        // the kind (10 the pole, 4 the pill, 1 the elevator). [3] is 1 while it waits for its key,
        // and [4] indexes playLevel's action list.
        final int[] objects = (int[]) GameHarness.get("objects");
        final int pole = 6, pill = 12;
        assertEquals(10, objects[pole + 2]);
        while (objects[pole] - GameHarness.integer("cameraX") > 160) Thread.sleep(10);
        int fever = GameHarness.integer("temperature");
        // DOWN is not the pole's key, so the pole stays pending and the fever rises by at least 3;
        // UP then clears it.
        GameHarness.action(Canvas.DOWN);
        assertEquals(1, objects[pole + 3]);
        assertTrue(GameHarness.integer("temperature") >= fever + 3);
        GameHarness.action(Canvas.UP);
        assertEquals(0, objects[pole + 3]);

        assertEquals(4, objects[pill + 2]);
        while (objects[pill] - GameHarness.integer("cowX") > 24) Thread.sleep(5);
        fever = GameHarness.integer("temperature");
        while (objects[pill + 3] != 0) Thread.sleep(5);
        assertTrue(GameHarness.integer("temperature") <= fever - 9);
    }

    @Test
    public void e_aKeyOpensTheElevatorThatEndsTheLevelAndFireLoadsTheNext() throws Exception {
        int[] objects = (int[]) GameHarness.get("objects");
        assertEquals(GameHarness.LEVEL_UP, GameHarness.playLevel());
        // The last object is the elevator, kind 1, and it is now cleared with keys back to 0. cowX
        // stays below 50 * 16 - 110 = 690.
        assertEquals(1, objects[objects.length - 6 + 2]);
        assertEquals(0, objects[objects.length - 6 + 3]);
        assertEquals(0, GameHarness.integer("keys"));
        assertTrue(GameHarness.integer("cowX") < 50 * 16 - 110);

        // LEFT at the level end goes to the menu, which releases the music; CONTINUE plays it again
        GameHarness.action(Canvas.LEFT);
        assertEquals(GameHarness.MENU, GameHarness.state());
        assertNull(GameHarness.get("soundPlayer"));
        GameHarness.action(Canvas.DOWN);
        GameHarness.action(Canvas.FIRE);
        assertEquals(GameHarness.LEVEL_UP, GameHarness.state());
        assertNotNull(GameHarness.get("soundPlayer"));

        // Each full 32 of Martha's lead over the doc, less 12, takes one off the fever at the next
        // level. For example, cowX - docX = 100 gives 88 >> 5 = 2.
        int lead = GameHarness.integer("cowX") - GameHarness.integer("docX") - 12;
        int fever = GameHarness.integer("temperature");
        GameHarness.action(Canvas.FIRE);
        assertEquals(1, GameHarness.integer("level"));
        assertEquals(fever - (lead >> 5), GameHarness.integer("temperature"));
        assertTrue(GameHarness.integer("cowX") < 64);
        assertEquals(16 * 6 + 2, GameHarness.integer("cowY"));
        assertEquals(12, GameHarness.integer("docX"));
        assertTrue(GameHarness.integer("docDelay") > 30);
    }

    @Test
    public void f_menuAndContinueResumePlayAndTheHostsPauseShowsPause() throws Exception {
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals(GameHarness.MENU, GameHarness.state());
        assertNull(GameHarness.get("soundPlayer"));
        int x = GameHarness.integer("cowX");
        // the menu keeps CONTINUE selected from the level end
        GameHarness.action(Canvas.FIRE);
        assertEquals(GameHarness.PLAY, GameHarness.state());
        assertNotNull(GameHarness.get("soundPlayer"));
        Thread.sleep(300);
        assertTrue(GameHarness.integer("cowX") > x);

        // Pausing as the host would shows the PAUSE status and releases the music. FIRE after
        // startApp resumes play.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(GameHarness.STATUS, GameHarness.state());
        assertEquals("PAUSE", GameHarness.get("statusMessage"));
        assertNull(GameHarness.get("soundPlayer"));
        MIDletBridge.getMIDletAccess().startApp();
        GameHarness.action(Canvas.FIRE);
        assertEquals(GameHarness.PLAY, GameHarness.state());
    }
}
