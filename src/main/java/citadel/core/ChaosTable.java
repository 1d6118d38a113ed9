/*
 * Reads the Chaos gun's order table and turns it into per-frame lists of screen positions. load
 * decodes the words into order. isPermutation lets callers check that every value 0..1023 occurs
 * exactly once. frame expands the 32 values of one frame into five positions each. When the table
 * is a permutation, the 32 frames together touch each position 0..5119, an 80 by 64 grid, exactly
 * once.
 */
package citadel.core;

import java.io.File;
import java.io.IOException;

/**
 * The order the Chaos gun writes out the screen in. {@code CHAOSTAC.DAT} is 1024
 * big-endian words.
 *
 * <p>Each word is a position {@code y*80+x}. The 1024 entries split into 32 frames of 32,
 * each painted five times with the position offset by 1024 every time.
 */
public final class ChaosTable {

  public static final int SIZE = 1024;
  public static final int FRAMES = 32, PER_FRAME = SIZE / FRAMES;
  public static final int COLUMNS = 80, PIXELS_PER_COLUMN = 4;
  public static final int REPEATS = 5;
  public static final int ROW_PAIRS = 64, ROWS_PER_PAIR = 2;

  private final int[] order = new int[SIZE];

  private ChaosTable() {}

  public static ChaosTable load(File f) throws IOException {
    byte[] raw = Io.readAll(f);
    if (raw.length < SIZE * 2)
      throw new IOException(f + ": expected " + (SIZE * 2) + " bytes, got " + raw.length);
    ChaosTable t = new ChaosTable();
    // High byte first. Bytes past the first 2048 are ignored.
    for (int i = 0; i < SIZE; i++) t.order[i] = (raw[i * 2] & 0xff) << 8 | raw[i * 2 + 1] & 0xff;
    return t;
  }

  public static ChaosTable loadFrom(File dataRoot) throws IOException {
    return load(new File(new File(dataRoot, "GAME/Store"), "CHAOSTAC.DAT"));
  }

  /** The {@code y*80+x} entry at the given position in the order. */
  public int entry(int i) { return order[i]; }

  public boolean isPermutation() {
    boolean[] seen = new boolean[SIZE];
    for (int v : order) {
      // Any value out of range, or seen twice, fails the check.
      if (v < 0 || v >= SIZE || seen[v]) return false;
      seen[v] = true;
    }
    return true;
  }

  /** The pixels painted while one of the 32 frames plays, as {@code {x, y}}. */
  public int[][] frame(int frame) {
    // 32 entries times five repeats gives 160 points. frame must be 0..31.
    int[][] out = new int[PER_FRAME * REPEATS][2];
    int n = 0;
    for (int i = 0; i < PER_FRAME; i++) {
      int v = order[frame * PER_FRAME + i];
      for (int r = 0; r < REPEATS; r++) {
        out[n][0] = v % COLUMNS; out[n][1] = v / COLUMNS;
        // Example: entry 85 yields (5,1), then 1109 gives (69,13), then 2133 gives (53,26).
        n++; v += SIZE;
      }
    }
    return out;
  }
}
