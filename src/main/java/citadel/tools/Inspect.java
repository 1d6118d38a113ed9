/*
 * Loads a level with Level.load and prints its summary, its two enemy templates, and then one line
 * for each cell in the square of the given radius (default 2) around a centre cell. Each line
 * lists the non-zero data decoded for that cell: wall textures per direction with mirror, door,
 * switch, blood and plaque flags, then column, item, corpse, the blocked flag and the enemy slot.
 * Rows run from the highest y down to the lowest, with a blank line between rows.
 */
package citadel.tools;

import citadel.core.GfxLayout;
import citadel.core.Level;
import citadel.core.MapFile;

import java.io.File;

/**
 * Prints the decoded cells and entities around a given cell (walls, doors,
 * switches, columns, items, corpses, enemies).
 */
public final class Inspect {
    public static void main(String[] args) throws Exception {
        // At least the map file and both cell coordinates are required; the radius is optional.
        if (args.length < 3) { System.out.println("usage: Inspect <map file> <cellX> <cellY> [radius]"); return; }
        Level level = Level.load(new File(args[0]));
        int cx = Integer.parseInt(args[1]), cy = Integer.parseInt(args[2]);
        int r = args.length > 3 ? Integer.parseInt(args[3]) : 2;
        System.out.println(level);
        System.out.println("species 1: " + level.enemyTemplates[0]);
        System.out.println("species 2: " + level.enemyTemplates[1]);
        System.out.println();
        // y counts down from cy + r, so the first block printed is the highest row and y grows
        // upward in the output.
        for (int y = cy + r; y >= cy - r; y--) {
            for (int x = cx - r; x <= cx + r; x++) {
                // Cells outside the level are skipped, so a radius reaching past the map edge only
                // prints the cells that exist.
                if (!Level.inside(x, y)) continue;
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("(%2d,%2d)", x, y));
                if (x == cx && y == cy) sb.append(" <=");
                // The four directions are indexed 0 to 3 and labelled through MapFile.DIR_NAMES.
                for (int d = 0; d < 4; d++) {
                    int t = level.wallTexture(x, y, d);
                    // Door, switch, blood and plaque are only reported on sides whose wall texture
                    // is non-zero.
                    if (t != 0) {
                        sb.append("  ").append(MapFile.DIR_NAMES[d]).append("=wall").append(t);
                        if (level.wallMirrored(x, y, d)) sb.append("(mirror)");
                        if (level.doorState(x, y, d) != Level.DoorState.NONE)
                            sb.append("[").append(level.doorState(x, y, d)).append("]");
                        if (level.isSwitch(x, y, d)) sb.append("[switch]");
                        if (level.wallBlood(x, y, d) != 0) sb.append("[blood").append(level.wallBlood(x, y, d)).append("]");
                        if (level.wallPlaque(x, y, d) != 0) sb.append("[plaque").append(level.wallPlaque(x, y, d)).append("]");
                    }
                }
                if (level.column(x, y) != 0) {
                    int v = level.column(x, y);
                    // The raw column value is printed together with the sprite index and kind that
                    // GfxLayout derives from it.
                    sb.append("  column=").append(v).append(" -> column_").append(GfxLayout.spriteIndexFor(v))
                        .append(" ").append(GfxLayout.columnKind(v));
                }
                if (level.item(x, y) != 0) {
                    int v = level.item(x, y);
                    sb.append("  item=").append(v).append(" -> item_").append(GfxLayout.spriteIndexFor(v));
                }
                if (level.corpse(x, y) != 0) sb.append("  corpse=").append(level.corpse(x, y));
                if (level.isBlocked(x, y)) sb.append("  BLOCKED");
                if (level.enemyRef(x, y) != 0) sb.append("  enemy slot ").append(level.enemyRef(x, y));
                System.out.println(sb);
            }
            System.out.println();
        }
    }
}
