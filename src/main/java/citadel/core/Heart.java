/*
 * Simulates the player's heart rate and produces the samples for its trace display. beat is the
 * length of one heartbeat in cursor units: excite shortens it, and tick lengthens it slowly. Each
 * tick also advances the cursor through the beat and pushes one waveform sample into the ring.
 * trace reads the newest 29 samples in order, and exhaustion and walkSpeed are derived from beat.
 */
package citadel.core;

/**
 * The heart monitor. The beat shortens under fire and recovers over time, and a ring of
 * samples feeds the on-screen trace.
 */
public final class Heart {

  public static final int MIN_BEAT = 44, MAX_BEAT = 224;
  public static final int EXCITE_STEP = 44;
  public static final int REGEN_STEP = 4;
  /** Ticks between recovery steps, standing still and moving. */
  public static final int REGEN_STILL = 25, REGEN_MOVING = 50;

  /** Samples in the beat waveform. */
  public static final int TRACE_LENGTH = MAX_BEAT / 4;
  /** Size of the sample ring. */
  public static final int RING = 32;
  public static final int COLUMNS = 29;
  /** How far ahead of the read position new samples are written. */
  private static final int WRITE_AHEAD = 29;
  public static final int WIDTH = 40, HEIGHT = 12;
  public static final int FIRST_COLUMN = 6;

  /** The beat waveform: a spike, then flat line. */
  private static final int[][] SHAPE = new int[TRACE_LENGTH][];

  static {
    int[][] spike = {{6,1},{5,1},{4,1},{2,2},{0,2},{2,4},{6,4},{10,2},{8,2},{7,1}};
    System.arraycopy(spike, 0, SHAPE, 0, spike.length);
    for (int i = spike.length; i < TRACE_LENGTH; i++) SHAPE[i] = new int[]{6, 1};
  }

  private int beat = MAX_BEAT;
  private int cursor;
  /**
   * Starting at 1 makes the first tick recover at once.
   */
  private int regen = 1;
  private final int[][] ring = new int[RING][];
  private int ringCursor;
  private boolean flatline;

  public Heart() {
    for (int i = 0; i < RING; i++) ring[i] = new int[]{6, 1};
  }

  public void excite() {
    // From rest, five hits give 224, 180, 136, 92, 48, and then the beat clamps at 44.
    beat = Math.max(MIN_BEAT, beat - EXCITE_STEP);
  }

  public void setFlatline(boolean on) {
    flatline = on;
  }

  public int beat() { return beat; }

  /** 0 when rested, 1 at the fastest beat. */
  public float exhaustion() {
    return (MAX_BEAT - beat) / (float) (MAX_BEAT - MIN_BEAT);
  }

  /** One step. Moving makes recovery slower. */
  public void tick(boolean moving) {
    if (--regen <= 0) {
      regen = moving ? REGEN_MOVING : REGEN_STILL;
      beat = Math.min(MAX_BEAT, beat + REGEN_STEP);
    }
    cursor += REGEN_STEP;
    // One beat lasts beat/4 ticks: 56 at rest and 11 at the fastest.
    if (cursor >= beat) cursor = 0;
    // cursor stays below beat, which is at most 224, so the index is under 56. The first ten ticks
    // of each beat draw the spike. Flatline replaces the samples, but the cursor keeps running.
    int[] sample = flatline ? new int[]{6, 1} : SHAPE[(cursor / REGEN_STEP) % TRACE_LENGTH];
    // Written 29 ahead, so that after the increment this sample is the last one trace reads. Three
    // ring slots are never shown.
    ring[(ringCursor + WRITE_AHEAD) % RING] = sample;
    ringCursor = (ringCursor + 1) % RING;
  }

  /** The visible part of the ring as {@code {column, sample[0], sample[1]}}, oldest first. */
  public int[][] trace() {
    int[][] out = new int[COLUMNS][3];
    for (int i = 0; i < COLUMNS; i++) {
      int[] sample = ring[(ringCursor + i) % RING];
      out[i][0] = FIRST_COLUMN + i;
      out[i][1] = sample[0];
      out[i][2] = sample[1];
    }
    return out;
  }

  /** Scales a speed by the beat: unchanged at 224, slower as the beat gets faster. */
  public int walkSpeed(int base) {
    // The long keeps the product from overflowing. At 224, 512>>9 leaves base unchanged. At 44,
    // base 100 gives 33200>>9 = 64.
    return (int) (((long) base * (beat + 288)) >> 9);
  }
}
