import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas's large font: widths from the canvas's table, glyphs drawn in their own columns. */
public class BitmapFontTest {

    private static BitmapFont font;

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
        font = (BitmapFont) GameHarness.get("largeFont");
    }

    @Test
    public void aSpaceTakesTheSpacingBetweenGlyphWidths() {
        // A 9, B 9, C 8 in the canvas's table; the space takes the spacing, 3
        assertEquals(9 + 9 + 3 + 8, font.stringWidth("AB C"));
        // 17 is the strip height plus the spacing of 3, so the glyphs are 14 pixels high.
        assertEquals(17, font.getSpacing());
    }

    @Test
    public void aDrawnWordFillsExactlyItsGlyphColumns() {
        Image image = Image.createImage(40, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 20);
        // The width of 18 (9 + 9 for "AB") and the RIGHT anchor must move nothing: the word still
        // starts at x 5.
        font.draw(g, "AB", 5, 3, 18, 14, Graphics.RIGHT);
        // Drawing leaves the clip at the whole image.
        assertEquals(40, g.getClipWidth());
        int[] rgb = new int[40 * 20];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 20);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 40; x++) {
                // The glyph cells must be white throughout and every other pixel black.
                boolean glyph = x >= 5 && x < 5 + 18 && y >= 3 && y < 3 + 14;
                assertEquals("pixel " + x + "," + y, glyph ? 0xffffff : 0, rgb[y * 40 + x] & 0xffffff);
            }
        }
    }
}
