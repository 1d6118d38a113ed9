/*
 * Holds one enemy's position, heading and state, copied from its spawn record on creation and kept
 * in public fields that other code updates. cellX and cellY map world coordinates to a map cell.
 * frame picks a sprite frame from the enemy's heading relative to the viewer, through
 * viewDirection and GfxLayout.ENEMY_DIR_TAB.
 */
package citadel.core;

/**
 * One enemy, read from its spawn record. The state byte sits at offset 12.
 */
public final class Enemy {
  public static final int WALKING = 0, HIT = 1, KILLED = 2;
  public static final int BURNING = 3;
  public static final int SHOOTING = 4;

  public static final int RADIUS = 300;
  public static final int COLUMN_HALF = 210;

  public static final int SHOOT_COUNTER = 60;

  public final int slot;
  public final int species;
  public int x, y;
  public int angle;
  public int speed;
  public int energy;
  public int state;
  public int counter;
  public int reload;

  public Enemy(Level.EnemySpawn spawn) {
    slot = spawn.slot;
    species = spawn.species;
    x = spawn.worldX;
    y = spawn.worldY;
    byte[] raw = spawn.raw;
    energy = Io.u16(raw, 2);
    // Masked to 0..511, one full turn.
    angle = Io.u16(raw, 8) & 511;
    speed = Io.u16(raw, 10);
    state = Io.u8(raw, 12);
    counter = Io.u8(raw, 13);
  }

  /**
   * 1024 world units per cell, wrapped to a 64 by 64 grid.
   */
  public int cellX() { return (x / Level.CELL_UNITS) & 63; }
  public int cellY() { return (y / Level.CELL_UNITS) & 63; }
  public boolean isDead() { return state == KILLED; }
  public boolean isAlive() { return state != KILLED; }

  /** Widths of the six view sectors. They add up to 512, a full turn. */
  private static final int[] VIEW_SECTORS = {128, 96, 64, 64, 64, 96};

  /** Six views in 0..5, see {@link #VIEW_SECTORS}. */
  public int viewDirection(int viewAngle) {
    // The 64 offset centres sector 0 on the viewer's own heading, and the mask yields an even
    // value 0..510. Example: a heading 100 above viewAngle gives 164. Subtracting 128 leaves 36,
    // and then 96 makes it negative, so the view is 1.
    int rel = (angle - viewAngle + 64 + 512) & 510;
    for (int d = 0; d < VIEW_SECTORS.length; d++) {
      rel -= VIEW_SECTORS[d];
      if (rel < 0) return d;
    }
    // Not reached, since the sectors add up to 512 and rel is at most 510.
    return VIEW_SECTORS.length - 1;
  }

  /** The sprite frame for the view direction and the walk phase. */
  public int frame(int viewAngle, int walkPhase) {
    int dir = viewDirection(viewAngle);
    // Example: view 0 with phase 1 reads 56, which is frame 14.
    return GfxLayout.ENEMY_DIR_TAB[dir * 4 + (walkPhase & 3)] / 4;
  }
}
