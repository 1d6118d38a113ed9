/*
 * Loads a table of 864 pixel positions that drives the weapon-change animation, and hands them out
 * in groups of 32, one group per stage. load reads big-endian 16-bit entries. frame walks the
 * table backwards from its end and splits each entry into a column (low 5 bits) and a row
 * (remaining bits) of a 32×27 area. isPermutation checks that every position appears exactly once,
 * which means all stages together cover the area without overlap.
 */
package citadel.core;

import java.io.File;
import java.io.IOException;

/**
 * The weapon changing animation table CHAOSTAB.DAT: 27 frames x 32
 * words, MSB first. An entry encodes a pixel position: low 5 bits =
 * column, higher bits = row.
 */
public final class WeaponChange {

    public static final int WIDTH  = 32;
    public static final int HEIGHT = 27;
    /**
     * 864 entries at 32 per stage gives exactly FRAMES stages.
     */
    public static final int SIZE   = WIDTH * HEIGHT;   // 864
    public static final int PER_FRAME = 32;            // pixels drawn at one stage
    public static final int FRAMES = HEIGHT;           // stages of the animation

    /** CHAOSTAB entries, in file order. */
    private final int[] order = new int[SIZE];

    private WeaponChange() {}

    /** Loads CHAOSTAB.DAT (1728 bytes: 864 u16, MSB first). */
    public static WeaponChange load(File file) throws IOException {
        byte[] raw = Io.readAll(file);
        // Only a minimum size is enforced. Bytes past 1728 are ignored.
        if (raw.length < 2 * SIZE)
            throw new IOException(file + ": expected " + (2 * SIZE) + " bytes, got " + raw.length);
        WeaponChange table = new WeaponChange();
        // Each entry is built as an unsigned value (& 0xFF), so it is never negative. The v < 0
        // test in isPermutation therefore can only fail on other data.
        for (int i = 0; i < SIZE; ++i)
            table.order[i] = ((raw[2 * i] & 0xFF) << 8) | (raw[2 * i + 1] & 0xFF);
        return table;
    }

    /** Loads CHAOSTAB.DAT from a data package ({@code .../GAME/Store/CHAOSTAB.DAT}). */
    public static WeaponChange loadFrom(File dataRoot) throws IOException {
        return load(new File(new File(dataRoot, "GAME/Store"), "CHAOSTAB.DAT"));
    }

    /** Raw entry of the table (raw u16). */
    public int entry(int i) { return order[i]; }

    /** Is the table a permutation of 864 pixels? (sanity check) */
    public boolean isPermutation() {
        boolean[] seen = new boolean[SIZE];
        for (int v : order) {
            // A value of 864 or more, or a repeated value, makes the check fail at once.
            if (v < 0 || v >= SIZE || seen[v]) return false;
            seen[v] = true;
        }
        return true;
    }

    /**
     * The PER_FRAME cells of one stage, read backwards from the end of
     * the table: each cell is {x, y} with x = low 5 bits of the entry
     * and y = the rest.
     */
    public int[][] frame(int frame) {
        // A new array is allocated on each call, so callers may keep or change it.
        int[][] cells = new int[PER_FRAME][2];   // [i] = {x, y}
        // Stage 0 reads entries 863 down to 832, and stage 26 reads 31 down to 0. A frame outside
        // 0..26 reads beyond the array and throws.
        int at = SIZE - 1 - frame * PER_FRAME;
        for (int i = 0; i < PER_FRAME; ++i, --at) {
            int e = order[at];
            // Example: entry 100 gives x = 100 & 31 = 4 and y = 100 >> 5 = 3.
            cells[i][0] = e & 31;
            cells[i][1] = e >> 5;
        }
        return cells;
    }
}
