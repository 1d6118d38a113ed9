/*
 * Loads a packed bomb graphic and unpacks any of its six animation stages into palette indices.
 * load checks only that the file holds at least 5580 bytes (36 × 31 × 5) and keeps the whole
 * array. stageFor maps a warhead value to a stage number. pixels then reads the five planes of
 * every line for that stage and stacks their bits into five-bit indices.
 */
package citadel.core;

import java.io.File;
import java.io.IOException;

/**
 * The bomb's animation frames. {@code GAME/Store/Bomba.rawb} holds 155 rows of 36 bytes,
 * one row per picture line and color plane. Each row holds the six stages side by side,
 * 48 pixels (six bytes) each.
 */
public final class BombGfx {
  public static final int WIDTH = 48, HEIGHT = 31, PLANES = 5, STAGES = 6;
  private static final int STRIDE = WIDTH / 8, ROW = STRIDE * STAGES;

  private final byte[] raw;

  private BombGfx(byte[] raw) { this.raw = raw; }

  public static BombGfx load(File f) throws IOException {
    byte[] raw = Io.readAll(f);
    int want = ROW * HEIGHT * PLANES;
    if (raw.length < want)
      throw new IOException(f + ": expected " + want + " bytes, got " + raw.length);
    return new BombGfx(raw);
  }

  public static BombGfx loadFrom(File dataRoot) throws IOException {
    return load(new File(new File(dataRoot, "GAME/Store"), "Bomba.rawb"));
  }

  /** Warhead -2 and -3 are stage 0, -4 is stage 1; outside -12..-1 there is none (-1). */
  public static int stageFor(int warhead) {
    int a = -warhead;
    if (a <= 0 || a >= 13) return -1;
    // Integer division truncates toward zero, so -12 gives (12-2)/2 = 5 and -1 gives (1-2)/2 = 0.
    return (a - 2) / 2;
  }

  /** One frame as {@link #WIDTH} by {@link #HEIGHT} palette indices built from the five planes. */
  public int[] pixels(int stage) {
    int[] out = new int[WIDTH * HEIGHT];
    for (int doubled = 0; doubled < HEIGHT * PLANES; doubled++) {
      int y = doubled / PLANES, plane = doubled % PLANES;
      // Planes interleave within each line, so row y*5+plane holds plane `plane` of line y. The
      // stage picks a six-byte slice of that row, so stage must be 0..5.
      int base = doubled * ROW + stage * STRIDE;
      for (int x = 0; x < WIDTH; x++) {
        // The leftmost pixel is the most significant bit of each byte.
        int bit = (raw[base + (x >> 3)] >> (7 - (x & 7))) & 1;
        out[y * WIDTH + x] |= bit << plane;
      }
    }
    return out;
  }
}
