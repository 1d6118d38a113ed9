/*
 * Loads the intro font file whole and decodes glyphs on demand. indexOf turns a character into a
 * slot in the file, and glyph pulls that slot's thirteen rows out of its shared 32-byte unit.
 */
package citadel.core;

import java.io.File;
import java.io.IOException;

/**
 * The intro sequence's 8×13 font — {@code INTRO/STORE/KANE.fnt}.
 *
 * <p>Layout: 32-byte units, each holding two glyphs interleaved byte by byte
 * (one byte per line, mono, bit 1 = ink). Glyphs start at ASCII 32.</p>
 */
public final class KaneFont {
    public static final int GLYPH_W = 8, GLYPH_H = 13;
    private static final int PAIR_STRIDE = 32;

    public static final char FIRST_GLYPH = 32;

    /** Fallback for characters outside the font. */
    public static final char MISSING_GLYPH = '@';

    private final byte[] raw;

    private KaneFont(byte[] raw) {
        this.raw = raw;
    }

    public static KaneFont load(File f) throws IOException {
        byte[] raw = Io.readAll(f);
        if (raw.length < PAIR_STRIDE) throw new IOException(f + ": only " + raw.length + " bytes");
        return new KaneFont(raw);
    }

    /** Loads the font from {@code INTRO/STORE/KANE.fnt} under the data root. */
    public static KaneFont loadFrom(File dataRoot) throws IOException {
        return load(new File(new File(dataRoot, "INTRO/STORE"), "KANE.fnt"));
    }

    /** How many glyphs the font carries. */
    public int glyphs() {
        // Two glyphs per whole unit; a trailing partial unit is not counted, so 1550 bytes give 48
        // units and 96 glyphs.
        return raw.length / PAIR_STRIDE * 2;
    }

    /** Index of {@code c}'s glyph, or -1 when the font has none. */
    public int indexOf(char c) {
        int index = c - FIRST_GLYPH;
        if (index < 0) return -1;
        // 'A' (65) gives 33, shifted to slot 32.
        if (index >= 32) index--; // glyphs from code 64 on sit one slot earlier
        return index < glyphs() ? index : -1;
    }

    /** {@code c}'s glyph as {@code GLYPH_W*GLYPH_H} ink flags, row-major. */
    public boolean[] glyph(char c) {
        boolean[] out = new boolean[GLYPH_W * GLYPH_H];
        int index = indexOf(c);
        if (index < 0) return out;
        // Even slots take the unit's even bytes and odd slots the odd ones: slot 5 starts at byte
        // 2 × 32 + 1 = 65 and reads rows at 65, 67, ... 89.
        int base = (index >> 1) * PAIR_STRIDE + (index & 1); // two glyphs interleaved per unit
        for (int y = 0; y < GLYPH_H; y++) {
            int at = base + y * 2;
            // A truncated final unit leaves the remaining rows blank instead of reading past the
            // array.
            if (at >= raw.length) break;
            int b = raw[at] & 0xFF;
            for (int x = 0; x < GLYPH_W; x++) out[y * GLYPH_W + x] = ((b >> (7 - x)) & 1) != 0;
        }
        return out;
    }
}
