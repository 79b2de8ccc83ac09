/*
 * Holds a single test because it writes the settings the game reads at each start. It sets SOUND
 * and THEMP through SETTINGS and checks their values 0 and 4. THEMP's 1 means Celsius and 0 means
 * Fahrenheit, as the HUD checks show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** SOUND and THEMP under SETTINGS are saved, read back at the next start and shown in the HUD. */
public class SettingsTest {

    @Test
    public void settingsAreSavedReadBackAndShownInTheirUnit() throws Exception {
        GameHarness.start();
        GameHarness.action(Canvas.LEFT);
        GameHarness.action(Canvas.DOWN);
        GameHarness.action(Canvas.FIRE);
        GameHarness.action(Canvas.FIRE);
        GameHarness.action(Canvas.DOWN);
        GameHarness.action(Canvas.FIRE);
        HighScoreStore settings = (HighScoreStore) GameHarness.get("settingsStore");
        assertEquals("1", settings.getValues()[0]);
        assertEquals("1", settings.getValues()[4]);
        assertEquals(Boolean.FALSE, GameHarness.get("useFahrenheit"));

        // Setting the fields alone writes nothing, so the new canvas must bring back sound on and
        // Celsius.
        GameHarness.set("soundOn", Boolean.FALSE);
        GameHarness.set("useFahrenheit", Boolean.TRUE);
        GameHarness.newCanvas();
        assertEquals(Boolean.TRUE, GameHarness.get("soundOn"));
        assertEquals(Boolean.FALSE, GameHarness.get("useFahrenheit"));

        GameHarness.action(Canvas.LEFT);
        GameHarness.newGame();
        Thread.sleep(1500);
        // After 1.5 s of play the HUD reads Celsius, 36.0 to 39.9.
        assertTrue((String) GameHarness.get("temperatureText"), ((String) GameHarness.get("temperatureText")).matches("3[6-9]\\.\\d"));

        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.action(Canvas.LEFT);
        GameHarness.action(Canvas.DOWN);
        GameHarness.action(Canvas.FIRE);
        GameHarness.action(Canvas.DOWN);
        GameHarness.action(Canvas.FIRE);
        // Choosing THEMP again writes 0. The next game's HUD then reads 90.0 to 99.9, in
        // Fahrenheit.
        assertEquals("0", settings.getValues()[4]);
        GameHarness.action(Canvas.LEFT);
        GameHarness.action(Canvas.FIRE);
        GameHarness.action(Canvas.DOWN);
        GameHarness.action(Canvas.FIRE);
        GameHarness.waitForState(GameHarness.PLAY, 2000);
        Thread.sleep(1500);
        assertTrue((String) GameHarness.get("temperatureText"), ((String) GameHarness.get("temperatureText")).matches("9\\d\\.\\d"));
    }
}
