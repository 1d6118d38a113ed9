/*
 * Decodes three fixed-size graphics files into plain arrays. loadFrom reads each file, rejects any
 * that is too short for its layout, and keeps the raw bytes. Every accessor then decodes from
 * those bytes on each call; nothing is cached. All decoders use the same bit order: pixel x of a
 * line is bit 7 - (x & 7) of byte x >> 3, so the leftmost pixel is the high bit.
 */
package citadel.core;

import java.io.File;
import java.io.IOException;

/**
 * The game's heads-up display and font, decoded from the raw blobs in the
 * GFX folder (<tt>WINDOW1.RAW</tt>, <tt>NUMBERS.RAW</tt>, <tt>FONTS01.FNT</tt>).
 *
 * <p>Like {@link GfxLayout}, this only decodes — it produces plain pixel
 * arrays / boolean glyphs and leaves the rendering to the game.</p>
 *
 * <p><tt>WINDOW1.RAW</tt> is the whole 320×200 HUD background as a 5-plane
 * bitplane image (40 bytes per line per plane, planes interleaved per line).
 * The 3D viewport is the 192×128 window at (64, 16).</p>
 *
 * <p><tt>NUMBERS.RAW</tt> holds ten big digits of 16×18 pixels (2 bytes per
 * digit per line, 20 bytes per line, mono, bit 1 = ink), followed by ten
 * small digits of 8×7 (one byte per digit per line, 10 bytes per line).</p>
 *
 * <p><tt>FONTS01.FNT</tt> is an 8×8 mono bitmap font: one byte per line
 * (bit 1 = ink), 96 glyphs starting at ASCII 32.</p>
 */
public final class HudGfx {
    public static final int SCREEN_W = 320;
    public static final int SCREEN_H = 200;
    public static final int PLANES = 5;

    /** The 3D viewport: 192×128 at (64, 16). */
    public static final int VIEW_X = 64, VIEW_Y = 16, VIEW_W = 192, VIEW_H = 128;

    /**
     * Big digits sit side by side at 2 bytes each, so one 20-byte line holds all ten. The big
     * digits take 18 × 20 = 360 bytes, and the small digits take the next 7 × 10 = 70 bytes.
     */
    public static final int DIGIT_H = 18, DIGIT_W = 16, DIGIT_STRIDE = 20, DIGITS = 10;
    public static final int SMALL_DIGIT_W = 8, SMALL_DIGIT_H = 7, SMALL_DIGIT_STRIDE = 10, SMALL_DIGITS = 10;

    public static final int GLYPH_W = 8, GLYPH_H = 8, GLYPHS = 96;
    public static final char FIRST_GLYPH = 32;

    private final byte[] window, numbers, font;

    private HudGfx(byte[] window, byte[] numbers, byte[] font) {
        this.window = window;
        this.numbers = numbers;
        this.font = font;
    }

    /** Loads the three assets from the game's GFX folder. */
    public static HudGfx loadFrom(File gfxDir) throws IOException {
        // 320 × 5 × 200 / 8 = 40000 bytes.
        byte[] window = read(new File(gfxDir, "WINDOW1.RAW"), SCREEN_W * PLANES * SCREEN_H / 8);
        byte[] numbers = read(new File(gfxDir, "NUMBERS.RAW"),
                DIGIT_H * DIGIT_STRIDE + SMALL_DIGIT_H * SMALL_DIGIT_STRIDE);
        byte[] font = read(new File(gfxDir, "FONTS01.FNT"), GLYPHS * GLYPH_H);
        return new HudGfx(window, numbers, font);
    }

    private static byte[] read(File f, int want) throws IOException {
        byte[] raw = Io.readAll(f);
        // Only a short file fails; bytes beyond want are kept but never read.
        if (raw.length < want) throw new IOException(f + ": expected " + want + " bytes, got " + raw.length);
        return raw;
    }

    /**
     * The HUD background as {@code SCREEN_W*SCREEN_H} palette indices
     * (row-major), plane {@code p} supplying bit {@code p}.
     */
    public int[] panel() {
        int bytesPerRow = SCREEN_W / 8; // 40
        int[] out = new int[SCREEN_W * SCREEN_H];
        for (int y = 0; y < SCREEN_H; y++) {
            for (int p = 0; p < PLANES; p++) {
                int at = (y * PLANES + p) * bytesPerRow;
                for (int x = 0; x < SCREEN_W; x++) {
                    int bit = (window[at + (x >> 3)] >> (7 - (x & 7))) & 1;
                    // Plane p sets bit p, so a pixel inked in planes 0 and 2 gets index 5; indices
                    // run 0..31.
                    out[y * SCREEN_W + x] |= bit << p;
                }
            }
        }
        return out;
    }

    /** Big HUD digit {@code 0..9}: 18 rows of 16 ink flags, row-major. */
    public boolean[] digit(int d) {
        boolean[] out = new boolean[DIGIT_W * DIGIT_H];
        for (int y = 0; y < DIGIT_H; y++) {
            int at = y * DIGIT_STRIDE + d * 2;
            for (int x = 0; x < DIGIT_W; x++) {
                out[y * DIGIT_W + x] = ((numbers[at + (x >> 3)] >> (7 - (x & 7))) & 1) != 0;
            }
        }
        return out;
    }

    /** Small HUD digit {@code 0..9}: 7 rows of 8 ink flags, row-major. */
    public boolean[] smallDigit(int d) {
        int base = DIGIT_H * DIGIT_STRIDE; // small digits follow the big ones
        boolean[] out = new boolean[SMALL_DIGIT_W * SMALL_DIGIT_H];
        for (int y = 0; y < SMALL_DIGIT_H; y++) {
            int b = numbers[base + d + y * SMALL_DIGIT_STRIDE] & 0xFF;
            for (int x = 0; x < SMALL_DIGIT_W; x++) out[y * SMALL_DIGIT_W + x] = ((b >> (7 - x)) & 1) != 0;
        }
        return out;
    }

    /** Font glyph for {@code c} ({@code FIRST_GLYPH..}, else blank): 8×8 ink flags, row-major. */
    public boolean[] glyph(char c) {
        boolean[] out = new boolean[GLYPH_W * GLYPH_H];
        // 'A' (65) gives index 33, read from bytes 264..271. Codes below 32 or above 127 fall
        // outside 0..95 and return the all-false array.
        int index = c - FIRST_GLYPH;
        if (index < 0 || index >= GLYPHS) return out;
        for (int y = 0; y < GLYPH_H; y++) {
            int b = font[index * GLYPH_H + y] & 0xFF;
            for (int x = 0; x < GLYPH_W; x++) out[y * GLYPH_W + x] = ((b >> (7 - x)) & 1) != 0;
        }
        return out;
    }
}
