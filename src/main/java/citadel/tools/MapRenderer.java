/*
 * Draws a 64 by 64 cell map into an 800 by 800 debug image: a 16 px margin on each side plus 64
 * cells of 12 px. Cells are painted in row-major order, each with its blocked fill, grid outline,
 * coloured wall edges, column square, item dot and enemy dot, so later layers cover earlier ones
 * inside the cell. Spawn and exit outlines are drawn after every cell so that no cell paints over
 * them. Only the public render method is used from outside; markCell is a helper for it.
 */
package citadel.tools;

import citadel.core.MapFile;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Offline top-down debug image of a map, showing the decoded data (walls,
 * doors, switches, blocked cells, columns, items, enemies, spawn/exit).
 * One cell = 12 px.
 */
public final class MapRenderer {
    private static final int CELL = 12;
    private static final int PAD = 16;

    private static final Color BG = new Color(20, 20, 24);
    private static final Color GRID = new Color(36, 36, 44);
    private static final Color WALL = new Color(208, 208, 216);
    private static final Color DOOR = new Color(80, 192, 240);
    private static final Color SWITCH = new Color(255, 192, 64);
    private static final Color BLOCK = new Color(64, 32, 32);
    private static final Color COLUMN = new Color(144, 144, 168);
    private static final Color ITEM = new Color(80, 224, 112);
    private static final Color ENEMY = new Color(224, 64, 64);
    private static final Color SPAWN = new Color(64, 128, 255);
    private static final Color EXIT = new Color(64, 255, 64);

    private MapRenderer() {}

    public static BufferedImage render(MapFile map) {
        // The grid size is fixed at 64 whatever the map holds, matching the bounds check in
        // markCell.
        int n = MapFile.GRID;
        int size = PAD * 2 + n * CELL;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setColor(BG);
        g.fillRect(0, 0, size, size);

        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                int px = PAD + x * CELL;
                int py = PAD + y * CELL;
                if (map.blocked(x, y)) {
                    g.setColor(BLOCK);
                    g.fillRect(px, py, CELL, CELL);
                }
                g.setColor(GRID);
                // drawRect covers CELL + 1 pixels, so neighbouring cells share their outline
                // pixels.
                g.drawRect(px, py, CELL, CELL);

                // walls: draw coded walls on each edge
                g.setStroke(new BasicStroke(2));
                for (int d = 0; d < 4; d++) {
                    // Only bits 1 to 5 of the wall value are kept; a wall with none of them set
                    // draws nothing, and isDoor and isSwitch see the masked value.
                    int v = map.wall(x, y, d) & 0x3E;
                    if (v == 0) continue;
                    // A value that counts as a door is drawn in the door colour even if it would
                    // also count as a switch.
                    g.setColor(MapFile.isDoor(v) ? DOOR : MapFile.isSwitch(v) ? SWITCH : WALL);
                    // Directions map to edges in image coordinates, where y grows downward: 0 top,
                    // 1 right, 2 bottom, 3 left.
                    switch (d) {
                        case 0 -> g.drawLine(px, py, px + CELL, py);                 // top edge
                        case 1 -> g.drawLine(px + CELL, py, px + CELL, py + CELL);   // right edge
                        case 2 -> g.drawLine(px, py + CELL, px + CELL, py + CELL);   // bottom edge
                        default -> g.drawLine(px, py, px, py + CELL);                // left edge
                    }
                }
                g.setStroke(new BasicStroke(1));

                if (map.column(x, y) != 0) {
                    g.setColor(COLUMN);
                    // A 5 by 5 square inset 4 px; the item oval uses the same box and is drawn
                    // after it, and the 7 by 7 enemy oval at 3 px is drawn last over both.
                    g.fillRect(px + 4, py + 4, CELL - 7, CELL - 7);
                }
                if (map.item(x, y) != 0) {
                    g.setColor(ITEM);
                    g.fillOval(px + 4, py + 4, CELL - 7, CELL - 7);
                }
                if (map.enemy(x, y) != 0) {
                    g.setColor(ENEMY);
                    g.fillOval(px + 3, py + 3, CELL - 5, CELL - 5);
                }
            }
        }
        markCell(g, map.spawnX(), map.spawnY(), SPAWN);
        markCell(g, map.exitX(), map.exitY(), EXIT);
        g.dispose();
        return img;
    }

    private static void markCell(Graphics2D g, int x, int y, Color c) {
        // Coordinates outside 0..63 draw nothing, so an absent spawn or exit stored as a negative
        // value is ignored.
        if (x < 0 || y < 0 || x >= MapFile.GRID || y >= MapFile.GRID) return;
        g.setColor(c);
        g.setStroke(new BasicStroke(2));
        // The outline is inset 1 px and sized CELL - 2 so the 2 px stroke stays inside the cell.
        g.drawRect(PAD + x * CELL + 1, PAD + y * CELL + 1, CELL - 2, CELL - 2);
        g.setStroke(new BasicStroke(1));
    }
}
