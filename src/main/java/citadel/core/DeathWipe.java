/*
 * Tracks the growing height of each screen column for the death wipe. Each call to step performs
 * one pass until PASSES passes have run. After that, step changes nothing and returns false.
 */
package citadel.core;

import java.util.Random;

/**
 * The wipe that covers the dead player's screen. Every pass raises each of the 320
 * columns by a random one to four pixels, up to the full 200 rows, for 71 passes.
 */
public final class DeathWipe {
  public static final int COLUMNS = 320, PASSES = 71, FRAMES_PER_PASS = 3;
  public static final int COLOUR = 0xFFBB0000;
  public static final int ROWS = 200;

  private final int[] height = new int[COLUMNS];
  private final Random rnd = new Random();
  private int pass;

  public int height(int column) { return height[column]; }

  public int pass() { return pass; }

  public boolean isDone() { return pass >= PASSES; }

  /** One pass, false once the wipe is done. */
  public boolean step() {
    if (isDone()) return false;
    for (int x = 0; x < COLUMNS; x++)
      height[x] = Math.min(ROWS, height[x] + 1 + rnd.nextInt(4));
    pass++;
    return true;
  }
}
