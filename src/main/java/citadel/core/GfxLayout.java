/*
 * Describes where each sprite lives inside the packed graphics block, as lists of entries with
 * byte offset, size and a note. Small helpers map map-cell values and animation phases to sprite
 * numbers. Offsets are built from 4160-byte tiles and are absolute within the block, and the
 * block-start constants match them: tile 40 begins at 166400 (ENEMY_A) and tile 65 at 270400
 * (ITEMS). all concatenates the groups in a fixed order, and each group numbers its own entries
 * from 0 for fileName.
 */
package citadel.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed offsets of the items inside the packed graphics blocks.
 */
public final class GfxLayout {

  public static final int WALLS_A    = 0;
  public static final int WALLS_B    = 83200;
  public static final int ENEMY_A    = 166400;
  public static final int ENEMY_B    = 218400;
  public static final int ITEMS      = 270400;
  /**
   * WALLS_B lies 20 tiles after WALLS_A. ENEMY_B, 218400, is half a tile into tile 52.
   */
  public static final int BLOCK_SIZE = 298480;

  /** The wall sprite that alternates with the next one. */
  public static final int ANIMATED_WALL_SPRITE = 23;
  /** The plaque sprite that alternates with the next one. */
  public static final int ANIMATED_PLAQUE_SPRITE = 5;

  public static final class Entry {
    public final String group;
    public final int index;
    /** Byte offset into the block. */
    public final int offset;
    public final int width, height;
    public final String note;

    Entry(String group, int index, int offset, int w, int h, String note) {
      this.group = group; this.index = index;
      this.offset = offset;
      this.width = w; this.height = h; this.note = note;
    }

    /**
     * Example: group "wall" with index 3 gives wall_03.png.
     */
    public String fileName() { return String.format("%s_%02d.png", group, index); }
  }

  private GfxLayout() {}

  /** Walls, doors, switches, floor and ceiling. */
  public static List<Entry> walls() {
    List<Entry> out = new ArrayList<>();
    // 27 entries, tiles 0..26, one 64 by 64 sprite per tile.
    for (int i = 0; i <= 26; i++)
      out.add(new Entry("wall", i, i * VirReader.TILE, 64, 64, wallNote(i)));
    return out;
  }

  private static String wallNote(int i) {
    switch (i) {
      case 12: return "floor texture (wall_floor1)";
      case 13: return "ceiling texture (wall_floor2)";
      case 15: return "door 1 closed (cell value 30)";
      case 16: return "door 1 open (cell value 32)";
      case 17: return "door 1 animating (cell value 34)";
      case 18: return "door 2 closed (cell value 36)";
      case 19: return "door 2 open (cell value 38)";
      case 20: return "door 2 animating (cell value 40)";
      case 22: return "switch out (cell value 44)";
      case 23: return "switch in (cell value 46)";
    }
    // Indices without a case get an empty note.
    return "";
  }

  /** Columns (full height, raised, lowered) and corpses. */
  public static List<Entry> columns() {
    List<Entry> out = new ArrayList<>();
    int i = 0;
    // Each full-height tile gives two 32-wide sprites, at +0 and at +2080, half of the tile's 4160
    // bytes.
    for (int t = 27; t <= 30; t++) {
      out.add(new Entry("column", i++, t * VirReader.TILE, 32, 64, "full height"));
      out.add(new Entry("column", i++, t * VirReader.TILE + VirReader.HALF, 32, 64, "full height"));
    }
    // Each of these four tiles gives four 32 by 32 sprites, at +0, +32, +2080 and +2080+32. Tiles
    // 31 and 32 are marked raised, 33 and 34 lowered.
    for (int t = 31; t <= 34; t++) {
      String kind = t <= 32 ? "raised (upper half)" : "lowered (lower half)";
      out.add(new Entry("column", i++, t * VirReader.TILE,                       32, 32, kind));
      out.add(new Entry("column", i++, t * VirReader.TILE + 32,                  32, 32, kind));
      out.add(new Entry("column", i++, t * VirReader.TILE + VirReader.HALF,      32, 32, kind));
      out.add(new Entry("column", i++, t * VirReader.TILE + VirReader.HALF + 32, 32, 32, kind));
    }
    // Corpses sit at 52*4160 and 64*4160+2080. These are the halves of tiles 52 and 64 that enemy2
    // does not use for its first and last entries.
    out.add(new Entry("column", i++, 216320, 32, 32, "corpse"));
    out.add(new Entry("column", i++, 216352, 32, 32, "corpse"));
    out.add(new Entry("column", i++, 268320, 32, 32, "corpse"));
    out.add(new Entry("column", i++, 268352, 32, 32, "corpse"));
    return out;
  }

  /** Pickups. */
  public static List<Entry> items() {
    List<Entry> out = new ArrayList<>();
    int i = 0;
    // Tiles 65..69 give four 32 by 32 sprites each, twenty in all. Tile 65 starts at ITEMS.
    for (int t = 65; t <= 69; t++) {
      out.add(new Entry("item", i++, t * VirReader.TILE,                       32, 32, ""));
      out.add(new Entry("item", i++, t * VirReader.TILE + 32,                  32, 32, ""));
      out.add(new Entry("item", i++, t * VirReader.TILE + VirReader.HALF,      32, 32, ""));
      out.add(new Entry("item", i++, t * VirReader.TILE + VirReader.HALF + 32, 32, 32, ""));
    }
    return out;
  }

  /** 16 by 16 sprites, sixteen per tile. */
  public static List<Entry> objects() {
    List<Entry> out = new ArrayList<>();
    int i = 0;
    // x steps 16*65 = 1040 bytes and y steps 16 bytes, with y in the inner loop. So index 1 is at
    // tt*4160+16 and index 4 at tt*4160+1040.
    for (int tt = 70; tt <= 71; tt++)
      for (int x = 0; x < 4; x++)
        for (int y = 0; y < 4; y++)
          out.add(new Entry("object", i++,
              tt * VirReader.TILE + x * 16 * VirReader.STRIDE + y * 16, 16, 16, ""));
    return out;
  }

  /** Blood decals, card readers and signs. */
  public static List<Entry> blood() {
    List<Entry> out = new ArrayList<>();
    // Tiles 35 to 37 hold the decals. Tile 38 holds the four 32 by 32 sprites, at +0, +32, +2080
    // and +2080+32.
    out.add(new Entry("blood", 0, 145600, 64, 64, "blood decal"));
    out.add(new Entry("blood", 1, 149760, 64, 64, "blood decal"));
    out.add(new Entry("blood", 2, 153920, 64, 64, "blood decal"));
    out.add(new Entry("blood", 3, 158080, 32, 32, "card reader, red lamp"));
    out.add(new Entry("blood", 4, 158112, 32, 32, "card reader, green lamp"));
    out.add(new Entry("blood", 5, 160160, 32, 32, "KEEP OUT sign"));
    out.add(new Entry("blood", 6, 160192, 32, 32, "KEEP OUT sign, second frame"));
    return out;
  }

  /** Enemy species 1. */
  public static List<Entry> enemy1() {
    List<Entry> out = new ArrayList<>();
    int i = 0;
    // Tiles 40..51, two 32 by 64 sprites each, make 24 entries. Tile 40 begins at ENEMY_A.
    for (int t = 40; t <= 51; t++) {
      out.add(new Entry("enemy1", i++, t * VirReader.TILE, 32, 64, ""));
      out.add(new Entry("enemy1", i++, t * VirReader.TILE + VirReader.HALF, 32, 64, ""));
    }
    return out;
  }

  /** Enemy species 2. */
  public static List<Entry> enemy2() {
    List<Entry> out = new ArrayList<>();
    int i = 0;
    // 218400 is ENEMY_B, the second half of tile 52. With tiles 53..63 and the first half of tile
    // 64, this group also has 24 entries.
    out.add(new Entry("enemy2", i++, 218400, 32, 64, ""));
    for (int t = 53; t <= 63; t++) {
      out.add(new Entry("enemy2", i++, t * VirReader.TILE, 32, 64, ""));
      out.add(new Entry("enemy2", i++, t * VirReader.TILE + VirReader.HALF, 32, 64, ""));
    }
    out.add(new Entry("enemy2", i++, 266240, 32, 64, ""));
    return out;
  }

  /** The sprite a map cell value shows. */
  public static int spriteIndexFor(int cellValue) { return cellValue - 1; }

  /** Which of the column shapes a cell value takes. */
  public enum ColumnKind {FULL, RAISED, LOWERED}

  public static ColumnKind columnKind(int cellValue) {
    // Below 9 is full, 9..16 is raised, and 17 and above is lowered.
    if (cellValue < 9) return ColumnKind.FULL;
    return cellValue < 17 ? ColumnKind.RAISED : ColumnKind.LOWERED;
  }

  /** A plaque cell value shows {@code plaqueIndex+2}. */
  public static int plaqueSpriteFor(int plaqueValue) { return plaqueValue + 2; }

  /** Column sprites that cycle through four frames. */
  public static boolean isAnimatedColumnSprite(int sprite) {
    return sprite == 4 || sprite == 12 || sprite == 20;
  }

  public static int columnSprite(int sprite, int phase) {
    // Sprites 4, 12 and 20 step through themselves and the next three. For example, 12 with phase
    // 6 gives 14.
    return isAnimatedColumnSprite(sprite) ? sprite + (phase & 3) : sprite;
  }

  public static int wallSprite(int sprite, int phase) {
    // Sprite 23 becomes 24 on odd phases. Every other sprite is returned unchanged.
    return sprite == ANIMATED_WALL_SPRITE ? sprite + (phase & 1) : sprite;
  }

  public static int plaqueSprite(int sprite, int phase) {
    // Sprite 5 becomes 6 on odd phases. Every other sprite is returned unchanged.
    return sprite == ANIMATED_PLAQUE_SPRITE ? sprite + (phase & 1) : sprite;
  }

  /** Enemy frames times four, four per view direction; {@link Enemy#frame} divides by four. */
  public static final int[] ENEMY_DIR_TAB = {
    52, 56, 52, 56, 44, 40, 48, 40, 32, 36, 32, 36, 4, 0, 8, 0, 12, 16, 12, 16, 24, 20, 28, 20
  };

  /** Every entry, group by group. */
  public static List<Entry> all() {
    List<Entry> out = new ArrayList<>();
    out.addAll(walls());
    out.addAll(columns());
    out.addAll(items());
    out.addAll(objects());
    out.addAll(blood());
    out.addAll(enemy1());
    out.addAll(enemy2());
    return out;
  }
}
