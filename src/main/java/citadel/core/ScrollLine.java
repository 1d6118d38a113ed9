/*
 * Scrolls a one-line text message across a field of on/off pixels, advancing by one call to tick
 * per frame. show sets the text and resets the feed position. While letters remain, each tick
 * shifts the field left by a full glyph width and draws the next glyph at the right edge. After
 * the last letter, each tick shifts it left by one pixel until the field is blank. The caller
 * draws the field from pixels.
 */
package citadel.core;

import java.util.Arrays;

/**
 * The line of text on the map: letters arrive one by one at the right
 * edge of a field 272 pixels wide, and every empty frame shifts the
 * whole line left by one pixel. Glyphs are 8x7 bits.
 */
public final class ScrollLine {

    public static final int WIDTH  = 272;
    public static final int HEIGHT = 7;
    public static final int X = 48;
    public static final int ROW = 190;
    public static final int PLANE = 0;

    private final HudGfx font;
    /** Pixels of the field: WIDTH * HEIGHT, row by row. */
    private final boolean[] pixels = new boolean[WIDTH * HEIGHT];

    /**
     * The upper-cased text still to be fed in, together with the index of the next letter in it.
     * Once at reaches the length, feeding is finished.
     */
    private String pending = "";
    private int at;

    public ScrollLine(HudGfx font) { this.font = font; }

    /** Puts a message on the line (restarts the letter feed). */
    public void show(String text) {
        // A null text becomes an empty string, so isPrinting is immediately false and only the
        // sliding continues.
        pending = text == null ? "" : text.toUpperCase();
        at = 0;
    }

    /** Still inside the letter feed. */
    public boolean isPrinting() { return at < pending.length(); }

    /** The field is empty and nothing is left to print. */
    public boolean isEmpty() {
        if (isPrinting()) return false;
        // After the feed ends, the line only counts as empty once every pixel has slid off. That
        // takes at most WIDTH ticks.
        for (boolean p : pixels) if (p) return false;
        return true;
    }

    /** Field pixels, row by row. */
    public boolean[] pixels() { return pixels; }

    /** One frame: next letter or empty frame (1px shift). */
    public void tick() {
        // Each tick feeds at most one letter, so a 10-letter message takes 10 ticks to appear in
        // full.
        if (isPrinting()) {
            // letter: shift by its width, new glyph at the right edge
            shift(HudGfx.GLYPH_W);
            char ch = pending.charAt(at++);
            boolean[] glyph = font.glyph(ch);
            // The glyph fills the rightmost 8 columns, 264..271, of each of the 7 rows.
            for (int y = 0; y < HEIGHT; ++y)
                for (int x = 0; x < HudGfx.GLYPH_W; ++x)
                    pixels[y * WIDTH + WIDTH - HudGfx.GLYPH_W + x] =
                            glyph[y * HudGfx.GLYPH_W + x];
        } else {
            // Each empty frame moves the line one pixel, so the last glyph leaves the field after
            // WIDTH of these ticks.
            shift(1);       // empty frame: the line slides away
        }
    }

    /**
     * Works one row at a time, so pixels never spill from one row into the next. The freed columns
     * on the right are cleared to off.
     */
    private void shift(int by) {
        for (int y = 0; y < HEIGHT; ++y) {
            int row = y * WIDTH;
            System.arraycopy(pixels, row + by, pixels, row, WIDTH - by);
            Arrays.fill(pixels, row + WIDTH - by, row + WIDTH, false);
        }
    }
}
