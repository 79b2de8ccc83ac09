/*
 * Routes the game's HTTP to a local ScoreServer through the proxy properties, which are set before
 * the game starts. The tests run in name order and share the server. a submits through the game's
 * screens and reads the world list back, b posts through ScoreRequests and ScoreSubmitter
 * directly, and c stops the server to see both failure messages. b's list holds a's entry, AAA,
 * because the server keeps it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Score upload and world list, against the stand-in score server on this machine, reached
 * through the http.proxy settings as the README starts the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineScoresTest {

    private static ScoreServer server;

    @BeforeClass
    public static void startGame() throws Exception {
        server = new ScoreServer().start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        GameHarness.start();
        GameHarness.action(Canvas.LEFT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Ends a new game in level 4 by the fever, so that its score tops the table, and enters the name. */
    private static void reachSubmit() throws Exception {
        GameHarness.newGame();
        // Level 3 is the fourth level. A game ended there tops the table, and its text begins with
        // 4.
        GameHarness.set("level", Integer.valueOf(3));
        GameHarness.set("temperature", Integer.valueOf(430));
        GameHarness.waitForState(GameHarness.CONFIRM, 3000);
        GameHarness.action(Canvas.FIRE);
        GameHarness.waitForState(GameHarness.NAME_ENTRY, 5000);
        // FIRE accepts the name as it stands, which the lists show as AAA.
        GameHarness.action(Canvas.FIRE);
        assertEquals(GameHarness.UPLOAD_SCORE, GameHarness.state());
    }

    /** HIGHSCORE > WORLD from the PLAY page of the menu. */
    private static void openWorldList() throws Exception {
        GameHarness.action(Canvas.LEFT);
        GameHarness.action(Canvas.DOWN);
        GameHarness.action(Canvas.DOWN);
        GameHarness.action(Canvas.FIRE);
        GameHarness.action(Canvas.DOWN);
        GameHarness.action(Canvas.FIRE);
    }

    @Test
    public void a_aSubmittedScoreGoesOnlineAndTheWorldListShowsIt() throws Exception {
        reachSubmit();
        // RIGHT on the upload screen sends the score.
        GameHarness.action(Canvas.RIGHT);
        assertEquals(GameHarness.STATUS, GameHarness.state());
        assertEquals("SCORE ONLINE", GameHarness.get("statusMessage"));
        GameHarness.action(Canvas.FIRE);
        assertEquals(GameHarness.MENU, GameHarness.state());

        openWorldList();
        assertEquals(GameHarness.ONLINE_VIEW, GameHarness.state());
        // The reply lists the entries as text;name; pairs, one after another.
        assertTrue(ScoreSubmitter.message, ScoreSubmitter.message.matches("4 - 0\\d\\d%;AAA;"));
        GameHarness.action(Canvas.LEFT);
        GameHarness.action(Canvas.LEFT);
    }

    @Test
    public void b_theWorldListIsAskedForBestFirstInSlices() throws Exception {
        ScoreSubmitter connection = new ScoreSubmitter();
        ScoreSubmitter.setCampaignId(0);
        ScoreSubmitter.setPassword("YOUR_PASSWORD");
        ScoreSubmitter.setGameId(0);
        new ScoreRequests(connection);
        String[] names = {"LOW", "HIGH", "MID"};
        int[] scores = {20010, 90090, 50050};
        for (int i = 0; i < names.length; i++) {
            // Builds the text the way the game's entries read: 50050 gives 5 + " - 0" + 50 + "%" =
            // "5 - 050%".
            ScoreRequests.submitScore(names[i], scores[i], scores[i] / 10000 + " - 0" + scores[i] % 100 + "%");
            awaitReply();
        }
        ScoreRequests.setMode(0);
        // Places count from 0, best first. HIGH holds place 0, so two entries from place 1 are MID
        // and the game's AAA, and LOW falls outside the slice.
        ScoreRequests.setRange(1, 2);
        awaitReply();
        assertEquals(0, ScoreSubmitter.status);
        assertTrue(ScoreSubmitter.message, ScoreSubmitter.message.matches("5 - 050%;MID;4 - 0\\d\\d%;AAA;"));
        ScoreSubmitter.stop();
        Thread.sleep(300);
    }

    private static void awaitReply() throws Exception {
        while (ScoreSubmitter.state != 1 && ScoreSubmitter.status == 0) Thread.sleep(10);
        assertEquals(0, ScoreSubmitter.status);
        ScoreSubmitter.reset();
    }

    @Test
    public void c_withNothingListeningSendingAndConnectingFail() throws Exception {
        // With the server stopped nothing answers on the proxy port. The upload then reports
        // SENDING FAILED! and the world list CONNECT FAILED!.
        server.stop();
        reachSubmit();
        GameHarness.action(Canvas.RIGHT);
        assertEquals("SENDING FAILED!", GameHarness.get("statusMessage"));
        GameHarness.action(Canvas.FIRE);

        openWorldList();
        assertEquals(GameHarness.STATUS, GameHarness.state());
        assertEquals("CONNECT FAILED!", GameHarness.get("statusMessage"));
    }
}
