import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless in this JVM, as MicroEmulator loads it on a phone, with RMS in
 * memory, and plays it through the display's keys. Each test class runs in a JVM of its own.
 */
public final class GameHarness {

    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    // the canvas's game states
    public static final int PLAY = 1, AIR = 2, CONTROLS = 4, MENU = 5, LEVEL_UP = 7, CONFIRM = 8,
        NAME_ENTRY = 9, UPLOAD_SCORE = 10, BEST_SCORES = 11, ABOUT = 12, STATUS = 13, ONLINE_VIEW = 14,
        ENDING_TEXT = 16, SOUND_MENU = 17, STORY_NEXT = 19;

    /** Starts MCMartha and waits for its sound prompt. */
    public static void start() throws Exception {
        // Classes come from the system class loader, so the canvas can be cast to CowGameCanvas
        // and its fields read by reflection.
        Headless.main(new String[] {"--usesystemclassloader", "MCMartha"});
        waitForState(SOUND_MENU, 10000);
    }

    public static CowGameCanvas canvas() {
        return (CowGameCanvas) display().getCurrent();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses a key by its code once the game takes input again, between two frames, so that the
     * next frame takes it in; releases it when that frame has ended.
     */
    public static void key(int keyCode) throws Exception {
        waitFor("inputCooldown", 0);
        // The press lands just after one frame end and is held until the next, so a whole frame
        // sees it.
        nextFrameEnd();
        display().keyPressed(keyCode);
        nextFrameEnd();
        display().keyReleased(keyCode);
    }

    public static void waitFrames(int frames) throws Exception {
        for (int i = 0; i < frames; i++) nextFrameEnd();
    }

    private static void nextFrameEnd() throws Exception {
        // A frame counts as ended when frameEndTime changes. The call fails after 10 s without a
        // change.
        Object end = get("frameEndTime");
        long timeout = System.currentTimeMillis() + 10000;
        while (end.equals(get("frameEndTime"))) {
            if (System.currentTimeMillis() > timeout) throw new AssertionError("no frame ends");
            Thread.sleep(2);
        }
    }

    /**
     * Builds a new canvas, which reads the stores as at the next start. The canvases share their
     * statics, so the game's thread is stopped meanwhile and started again after.
     */
    public static void newCanvas() throws Exception {
        CowGameCanvas shown = canvas();
        // The thread must stop before the new canvas is built, since the canvases share statics.
        // thread is cleared before the shown canvas starts again.
        Thread frames = (Thread) get("thread");
        set("running", Boolean.FALSE);
        frames.join(5000);
        new CowGameCanvas((MCMartha) MIDletBridge.getCurrentMIDlet());
        set("thread", null);
        shown.start();
    }

    /** Presses the key of a game action (Canvas.UP, Canvas.FIRE, ...). */
    public static void action(int gameAction) throws Exception {
        key(canvas().getKeyCode(gameAction));
    }

    /** From the main menu or its PLAY page: PLAY > NEW, then RIGHT skips the story into level 1. */
    public static void newGame() throws Exception {
        if (integer("menuPage") == 1) action(Canvas.FIRE);
        action(Canvas.FIRE);
        action(Canvas.RIGHT);
        waitForState(PLAY, 5000);
    }

    /**
     * Plays on until the game leaves play: presses the key of the first pending object once it is
     * on screen, as a player who knows the hints does. Returns the state play ended in.
     */
    public static int playLevel() throws Exception {
        // Indexed by an object's hint, at offset 4: 1 LEFT, 2 RIGHT, 3 UP, 4 DOWN. Hint 0 is never
        // pressed.
        int[] actions = {0, Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN};
        int[] pressedIn = null;
        int pressedAt = -1;
        long end = System.currentTimeMillis() + 60000;
        while (state() == PLAY || state() == AIR) {
            if (System.currentTimeMillis() > end) throw new AssertionError("level did not end");
            int[] objects = (int[]) get("objects");
            // Six ints per object. [0] is its x. [2] is its kind; kind 1 is pressed only while
            // keys > 0. [3] is 1 while it is pending.
            for (int i = 0; i < objects.length; i += 6) {
                if (objects[i + 3] == 1 && objects[i + 4] > 0) {
                    // Less than 170 right of the camera and more than 40 ahead of the cow.
                    boolean onScreen = objects[i] - integer("cameraX") < 170 && objects[i] - integer("cowX") > 40;
                    // Guards against pressing twice for one object. The array is compared by
                    // identity, so a new level's array resets it.
                    boolean pressed = objects == pressedIn && i == pressedAt;
                    if (onScreen && !pressed && (objects[i + 2] != 1 || integer("keys") > 0)) {
                        int code = canvas().getKeyCode(actions[objects[i + 4]]);
                        display().keyPressed(code);
                        Thread.sleep(60);
                        display().keyReleased(code);
                        pressedIn = objects;
                        pressedAt = i;
                    }
                    // Only the first pending object is looked at each pass, even when it is not on
                    // screen yet.
                    break;
                }
            }
            Thread.sleep(40);
        }
        return state();
    }

    public static Object get(String field) throws Exception {
        Field f = CowGameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        // Static fields are read with no target; instance fields from the canvas shown at the time
        // of the call.
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : canvas());
    }

    public static int integer(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    public static void set(String field, Object value) throws Exception {
        Field f = CowGameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(Modifier.isStatic(f.getModifiers()) ? null : canvas(), value);
    }

    public static int state() throws Exception {
        return integer("gameState");
    }

    public static void waitForState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // state() reads the canvas, so the displayed item must also be the canvas.
        while (!(display().getCurrent() instanceof CowGameCanvas) || state() != state) {
            if (System.currentTimeMillis() > end) throw new AssertionError("state " + state() + ", not " + state);
            Thread.sleep(20);
        }
    }

    private static void waitFor(String field, int value) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (integer(field) != value) {
            if (System.currentTimeMillis() > end) throw new AssertionError(field + " stays " + integer(field));
            Thread.sleep(10);
        }
    }
}
