/**
 * Builds the score server's requests and posts them through the ScoreSubmitter it was handed.
 */
public final class ScoreRequests {

    /**
     * These are statics, so the last submitter handed to a constructor serves every caller. One
     * instance must be built before setRange or submitScore.
     */
    private static ScoreSubmitter connection;
    private static int mode = 0;

    public ScoreRequests(ScoreSubmitter submitter) {
        connection = submitter;
    }

    // which list the next download asks for
    public static void setMode(int listMode) {
        mode = listMode;
    }

    // asks for count entries of the list from place first on
    public static void setRange(int first, int count) {
        // mode is read here, so setMode must come before setRange.
        connection.submit("mode=" + mode + "&first=" + first + "&count=" + count, "list", 1);
    }

    public static void submitScore(String name, int score, String scoreText) {
        connection.submit("name=" + encode(name) + "&score=" + score + "&text=" + encode(scoreText), "submit", 1);
    }

    // form encoding: letters and digits stay, every other character becomes %XX
    private static String encode(String s) {
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                encoded.append(c);
            } else {
                // OR-ing with 0x100 forces three hex digits and substring(1) keeps two: a space
                // (0x20) gives "120", then "%20". Only the low byte of each character is sent.
                encoded.append('%').append(Integer.toHexString(0x100 | (c & 0xff)).substring(1).toUpperCase());
            }
        }
        return encoded.toString();
    }
}
