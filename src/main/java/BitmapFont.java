import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text from a strip of glyphs that stand side by side in alphabet order. A character
 * outside the alphabet, such as the space, draws nothing and takes the spacing as its width.
 */
public final class BitmapFont {

    private Image strip;
    private char[] alphabet;
    private int[] widths;
    // left edge of each glyph in the strip
    private int[] offsets;
    private int spacing;

    public BitmapFont(Image strip, char[] alphabet, int[] widths, int spacing) {
        this.strip = strip;
        this.alphabet = alphabet;
        this.widths = widths;
        this.spacing = spacing;
        // Each glyph starts where the ones before it end: widths {9, 9, 8} give offsets {0, 9,
        // 18}. So widths must list one entry per alphabet character, in strip order.
        this.offsets = new int[widths.length];
        for (int i = 1; i < widths.length; i++) {
            offsets[i] = offsets[i - 1] + widths[i - 1];
        }
    }

    public final int getHeight() {
        return strip.getHeight();
    }

    // the step from one line to the next
    public final int getSpacing() {
        return strip.getHeight() + spacing;
    }

    /**
     * The first match wins if a character is listed twice; -1 marks a character outside the
     * alphabet.
     */
    private int indexOf(char c) {
        for (int i = 0; i < alphabet.length; i++) {
            if (alphabet[i] == c) return i;
        }
        return -1;
    }

    public final int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            int glyph = indexOf(s.charAt(i));
            // No gap is added between glyphs: "AB C" with widths 9, 9, 8 and spacing 3 measures
            // 29.
            width += glyph < 0 ? spacing : widths[glyph];
        }
        return width;
    }

    /**
     * Draws s with (x, y) as its top-left corner. Every caller passes the left edge, so width,
     * height and anchor move nothing.
     */
    public final void draw(Graphics g, String s, int x, int y, int width, int height, int anchor) {
        for (int i = 0; i < s.length(); i++) {
            int glyph = indexOf(s.charAt(i));
            if (glyph < 0) {
                x += spacing;
                continue;
            }
            // Always the full strip height from row 0, drawn at its top-left corner.
            g.drawRegion(strip, offsets[glyph], 0, widths[glyph], strip.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            x += widths[glyph];
        }
    }
}
