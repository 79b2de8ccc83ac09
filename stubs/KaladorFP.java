import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the publisher's lifecycle library, which can't be had. Written from the calls in
 * MCMartha only: the first start answers 0, a later start (re-entry after a pause) answers 2,
 * and neither destroy call vetoes.
 */
public final class KaladorFP {

    private static boolean started = false;

    public static int fp_startApp(MIDlet midlet) {
        if (started) return 2;
        started = true;
        return 0;
    }

    public static boolean fp_destroyApp(boolean unconditional) {
        return false;
    }

    public static boolean fp_notifyDestroyed() {
        return false;
    }
}
