/*
 * Copies one map's grid into per-face and per-cell arrays, builds the two enemy templates and the
 * spawn list, then scans the raw file for trigger and teleport records. Per-face arrays are
 * indexed cell × 4 + dir, and per-cell ones by cell = x + 64y, both through idx. After
 * construction the game reads cells through the accessors and changes walls, blocking, items,
 * columns and enemy references through the setters. Spawns, triggers and teleports stay as parsed.
 */
package citadel.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One parsed level, ready for the game: grid state in flat arrays (walls with
 * their mirror flag, blood and plaques, columns, corpses, items, blocking and
 * enemy references), the enemy spawns, and the event list of triggers and
 * teleports. Reading the file itself is done by {@link MapFile}.
 */
public final class Level {
    public static final int GRID = 64;
    /** World units per cell. */
    public static final int CELL_UNITS = 1024;

    /**
     * North is +y: DX/DY give the step to the neighbour across each face, so from (5,5) north
     * leads to (5,6) and west to (4,5).
     */
    public static final int NORTH_DIR = 0, EAST_DIR = 1, SOUTH_DIR = 2, WEST_DIR = 3;
    public static final int[] DX = {0, 1, 0, -1};
    public static final int[] DY = {1, 0, -1, 0};
    public static final int[] OPPOSITE = {SOUTH_DIR, WEST_DIR, NORTH_DIR, EAST_DIR};

    public static final int FLOOR_TEXTURE = 12, CEILING_TEXTURE = 13;

    public enum DoorState { NONE, CLOSED, OPEN, ANIMATING, BROKEN }

    public final String name;
    public final MapFile source;

    /**
     * Four entries per cell, one per face, at idx × 4 + dir.
     */
    private final byte[] wallTex = new byte[GRID * GRID * 4];
    private final byte[] wallFlags = new byte[GRID * GRID * 4]; // bit 0 = mirrored
    private final byte[] blood = new byte[GRID * GRID * 4]; // 0..3
    private final byte[] plaque = new byte[GRID * GRID * 4];
    private final byte[] column = new byte[GRID * GRID];
    private final byte[] corpse = new byte[GRID * GRID];
    private final byte[] item = new byte[GRID * GRID];
    private final boolean[] blocked = new boolean[GRID * GRID];
    /**
     * Held as short and read back masked, so references up to 65535 come back non-negative.
     */
    private final short[] enemyRef = new short[GRID * GRID];
    private final List<EnemySpawn> spawns = new ArrayList<>();
    private final List<Trigger> triggers = new ArrayList<>();
    private final List<Teleport> teleports = new ArrayList<>();
    public final EnemyTemplate[] enemyTemplates = new EnemyTemplate[2];

    public final int spawnCellX, spawnCellY, spawnFacing;
    public final int exitCellX, exitCellY;

    public static Level load(File f) throws IOException {
        return new Level(MapFile.load(f));
    }

    public Level(MapFile map) {
        source = map;
        name = map.name;
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                int cell = x + y * GRID;
                for (int d = 0; d < 4; d++) {
                    // Example: wall byte 0xA5 gives mirror 1, texture (0xA5 & 0x3E) >> 1 = 18,
                    // which doorState reports as closed, and blood (0xA5 >> 6) & 3 = 2.
                    int wall = map.wall(x, y, d);
                    // Wall byte layout: bit 0 mirror; bits 1-5 texture << 1;
                    // bits 6-7 blood.
                    wallTex[cell * 4 + d] = (byte) ((wall & 0x3E) >> 1);
                    wallFlags[cell * 4 + d] = (byte) (wall & 1);
                    blood[cell * 4 + d] = (byte) ((wall >> 6) & 3);
                    plaque[cell * 4 + d] = (byte) map.plaque(x, y, d);
                }
                column[cell] = (byte) map.column(x, y);
                corpse[cell] = (byte) map.corpse(x, y);
                item[cell] = (byte) map.item(x, y);
                blocked[cell] = map.blocked(x, y);
                enemyRef[cell] = (short) map.enemy(x, y);
            }
        }
        // Template 0 is read from header offset 4 and template 1 from offset 10.
        enemyTemplates[0] = new EnemyTemplate(map, 0);
        enemyTemplates[1] = new EnemyTemplate(map, 1);
        spawnCellX = map.spawnX();
        spawnCellY = map.spawnY();
        spawnFacing = map.header16(20);
        exitCellX = map.exitX();
        exitCellY = map.exitY();
        for (MapFile.Enemy e : map.enemies()) spawns.add(new EnemySpawn(e));
        // Fills triggers and teleports from the raw bytes; the grid copied above is not consulted.
        parseEvents(map);
    }

    /**
     * No range check: x = 64, y = 0 lands on cell (0,1), and coordinates outside the array throw,
     * so callers must test inside() first.
     */
    private static int idx(int x, int y) {
        return x + y * GRID;
    }

    public static boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < GRID && y < GRID;
    }

    /** Texture index of the wall, 0 for none. */
    public int wallTexture(int x, int y, int dir) {
        return wallTex[idx(x, y) * 4 + dir] & 0xFF;
    }

    /** Sprite index the wall's texture refers to — a texture reference and a
     *  sprite index are different namespaces. */
    public int wallSprite(int x, int y, int dir) {
        return GfxLayout.spriteIndexFor(wallTexture(x, y, dir));
    }

    public boolean wallMirrored(int x, int y, int dir) {
        return wallFlags[idx(x, y) * 4 + dir] != 0;
    }

    /** Blood on the wall face: 0 none, 1..3. */
    public int wallBlood(int x, int y, int dir) {
        return blood[idx(x, y) * 4 + dir] & 0xFF;
    }

    /** Plaque on the wall face, 0 for none. */
    public int wallPlaque(int x, int y, int dir) {
        return plaque[idx(x, y) * 4 + dir] & 0xFF;
    }

    public boolean hasWall(int x, int y, int dir) {
        // Any non-zero texture counts, open and broken doors included; isPassable decides whether
        // the face can be crossed.
        return wallTexture(x, y, dir) != 0;
    }

    /** Overwrites the wall's texture and mirror flag from a wall byte; blood is left as is. */
    public void setWallValue(int x, int y, int dir, int value) {
        int i = idx(x, y) * 4 + dir;
        // Bits 6-7 of value are ignored here, unlike in the constructor.
        wallTex[i] = (byte) ((value & 0x3E) >> 1);
        wallFlags[i] = (byte) (value & 1);
    }

    /** The wall byte in the file's own encoding (inverse of the constructor's
     *  decode): bit 0 mirror flag, bits 1-5 texture index << 1. Blood is not
     *  included. */
    public int wallValue(int x, int y, int dir) {
        int i = idx(x, y) * 4 + dir;
        // Example: texture 18 with the mirror flag encodes as 18 << 1 | 1 = 37.
        return ((wallTex[i] & 0xFF) << 1) | (wallFlags[i] & 1);
    }

    /**
     * The setters truncate: setItem with 300 stores 44, since only the low 8 bits fit.
     */
    public void setBlocked(int x, int y, boolean value) { blocked[idx(x, y)] = value; }

    public void setItem(int x, int y, int value) { item[idx(x, y)] = (byte) value; }

    public void setColumn(int x, int y, int value) { column[idx(x, y)] = (byte) value; }

    public void setEnemyRef(int x, int y, int slot) { enemyRef[idx(x, y)] = (short) slot; }

    /** Column at the cell, 0 for none. */
    public int column(int x, int y) {
        return column[idx(x, y)] & 0xFF;
    }

    /** Corpse at the cell, 0 for none. */
    public int corpse(int x, int y) {
        return corpse[idx(x, y)] & 0xFF;
    }

    /** Pickup id placed at the cell, 0 for none. */
    public int item(int x, int y) {
        return item[idx(x, y)] & 0xFF;
    }

    public boolean isBlocked(int x, int y) {
        return blocked[idx(x, y)];
    }

    public int enemyRef(int x, int y) {
        return enemyRef[idx(x, y)] & 0xFFFF;
    }

    /** What a drawn wall shows about itself as a door. */
    public DoorState doorState(int x, int y, int dir) {
        switch (wallTexture(x, y, dir)) {
            // Textures 15..17 and 18..20 each map to closed, open and animating in that order; 27
            // is broken.
            case 15: case 18: return DoorState.CLOSED;
            case 16: case 19: return DoorState.OPEN;
            case 17: case 20: return DoorState.ANIMATING;
            case 27: return DoorState.BROKEN;
            default: return DoorState.NONE;
        }
    }

    public boolean isSwitch(int x, int y, int dir) {
        int tex = wallTexture(x, y, dir);
        return tex == 22 || tex == 23;
    }

    /**
     * Can the player step across this wall edge? Only with no wall, an open
     * door (textures 16 and 19) or a broken door (texture 27).
     */
    public boolean isPassable(int x, int y, int dir) {
        // Masking with 0x3E drops the mirror bit and keeps the texture bits, so 0, 32, 38 and 54
        // are textures 0, 16, 19 and 27 shifted left once. Mirroring never affects passability.
        switch (wallValue(x, y, dir) & 0x3E) {
            case 0: case 32:
            case 38: case 54:
                return true;
            default:
                return false;
        }
    }

    /** Per-type enemy tuning record (header offsets 4 and 10 of the map file). */
    public static final class EnemyTemplate {
        public final int vulnerability, weapon, energy, aggression;

        EnemyTemplate(MapFile map, int which) {
            // Each template is a six-byte header record: a flag byte, a weapon byte, then 16-bit
            // energy and aggression.
            int base = which == 0 ? 4 : 10;
            // Only the low four bits are kept, one for each type tested in vulnerableTo.
            vulnerability = map.header8(base) & 0xF;
            weapon = map.header8(base + 1);
            energy = map.header16(base + 2);
            aggression = map.header16(base + 4);
        }

        public boolean vulnerableTo(int type) {
            // Types 1, 3, 4 and 5 map to bits 0..3, and every other type always returns true. With
            // vulnerability 0b0101, types 1, 4 and 2 return true and types 3 and 5 return false.
            switch (type) {
                case 1: return (vulnerability & 1) != 0;
                case 3: return (vulnerability & 2) != 0;
                case 4: return (vulnerability & 4) != 0;
                case 5: return (vulnerability & 8) != 0;
                default: return true;
            }
        }

        @Override public String toString() {
            return "vulnerability=" + Integer.toBinaryString(vulnerability)
                    + " weapon=" + weapon + " energy=" + energy + " aggression=" + aggression;
        }
    }

    public static final class EnemySpawn {
        public final int slot;
        /** 0 or 1 — selects {@link EnemyTemplate} statistics. */
        public final int species;
        /** World coordinates (1024 units per cell); cell = coord/1024. */
        public final int worldX, worldY;
        public final int energy;
        public final byte[] raw;

        EnemySpawn(MapFile.Enemy enemy) {
            slot = enemy.index;
            // A clear bit 0 gives species 1, a set bit species 0.
            species = (enemy.flags & 1) ^ 1; // flag bit 0 is stored inverted
            worldX = enemy.x;
            worldY = enemy.y;
            energy = enemy.energy;
            raw = enemy.rawBytes;
        }

        public int cellX() {
            // Integer division: worldX 5000 lies in cell 4.
            return worldX / CELL_UNITS;
        }

        public int cellY() {
            return worldY / CELL_UNITS;
        }
    }

    /**
     * One command of a trigger. {@link #cellX}/{@link #cellY} name the
     * target cell; {@link #dir} only matters for the wall commands.
     */
    public static final class Command {
        public static final int OPEN_DOOR = 0;
        public static final int CLOSE_DOOR = 1;
        public static final int SET_BLOCK = 2;
        public static final int REMOVE_BLOCK = 3;
        public static final int SET_WALL = 4;
        public static final int SET_ITEM = 5;
        public static final int SET_COLUMN = 6;

        public final int code, param, cellX, cellY, dir;
        /** The command follows the release marker in the event data. */
        public final boolean onRelease;

        Command(int code, int param, int loc, boolean onRelease) {
            this.code = code;
            this.param = param;
            // loc packs dir in bits 0-1, x in bits 3-8 and y in bits 9-14, so loc 1035 gives cell
            // (1,2) with dir 3.
            cellX = (loc >> 3) & (GRID - 1);
            cellY = (loc >> 9) & (GRID - 1);
            dir = loc & 3;
            this.onRelease = onRelease;
        }

        @Override public String toString() {
            // Codes past the end of COMMANDS print under its last name.
            return MapFile.COMMANDS[Math.min(code, MapFile.COMMANDS.length - 1)]
                    + " (" + cellX + "," + cellY + ") " + MapFile.DIR_NAMES[dir]
                    + (code >= 4 ? " param=" + param : "")
                    + (onRelease ? " [on release]" : "");
        }
    }

    /**
     * An event set attached to a wall face, or to a card reader.
     */
    public static final class Trigger {
        public final int cellX, cellY, dir;
        /** R/G/B (0/1/2) for a card-reader trigger, or {@code -1} for ordinary. */
        public final int cardColour;
        public final List<Command> commands;

        Trigger(int cellX, int cellY, int dir, int cardColour, List<Command> commands) {
            this.cellX = cellX;
            this.cellY = cellY;
            this.dir = dir;
            this.cardColour = cardColour;
            // Wrapped once here; parseEvents builds a fresh list per trigger and does not touch it
            // afterward, so the view does not change.
            this.commands = Collections.unmodifiableList(commands);
        }

        public boolean isCardReader() {
            return cardColour >= 0;
        }
    }

    public static final class Teleport {
        public final int fromX, fromY, toX, toY;

        Teleport(int fromX, int fromY, int toX, int toY) {
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }
    }

    public List<EnemySpawn> enemySpawns() {
        // Read-only views over the live lists, which nothing here adds to after construction.
        return Collections.unmodifiableList(spawns);
    }

    public List<Trigger> triggers() {
        return Collections.unmodifiableList(triggers);
    }

    public List<Teleport> teleports() {
        return Collections.unmodifiableList(teleports);
    }

    private void parseEvents(MapFile map) {
        byte[] raw = map.raw;
        // The event section is scanned from its fixed place in the raw map.
        int p = MapFile.EVENTS_OFF;
        while (p + 1 < raw.length) {
            // Words that are not 0xFFFF are skipped, which also steps over whatever follows a
            // teleport record.
            if (Io.s16(raw, p) != -1) { p += 2; continue; } // skip to the next record marker
            p += 2;
            // A marker followed directly by another 0xFFFF ends the section, as does running out
            // of data.
            if (p + 1 >= raw.length || Io.s16(raw, p) == -1) break; // section terminator
            int loc = Io.u16(raw, p); p += 2;
            // The low three bits pick the record kind: 4 is a teleport, 5 a card reader, and
            // anything else a face trigger. The rest of loc is the cell, packed as in Command.
            int kind = loc & 7, cx = (loc >> 3) & (GRID - 1), cy = (loc >> 9) & (GRID - 1);
            if (kind == 4) { // teleport: from-loc -> to-loc
                // The destination word uses the same cell packing; its low three bits are dropped.
                int dest = Io.u16(raw, p); p += 2;
                teleports.add(new Teleport(cx, cy, (dest >> 3) & (GRID - 1), (dest >> 9) & (GRID - 1)));
                continue;
            }
            int colour = -1;
            if (kind == 5) { colour = Io.u16(raw, p); p += 2; } // card reader colour index
            List<Command> cmds = new ArrayList<>();
            boolean onRelease = false;
            // Each command needs four bytes, a code word and a target word; with fewer left the
            // list ends.
            while (p + 3 < raw.length) {
                int cmd = Io.s16(raw, p);
                // The 0xFFFF is left unread, so it serves as the marker that opens the next record
                // or, doubled, ends the section.
                if (cmd == -1) break;
                p += 2;
                // -2 splits the list: every command after it is flagged onRelease.
                if (cmd == -2) { onRelease = true; continue; }
                int target = Io.u16(raw, p); p += 2;
                // The low byte is the command code and the high byte its parameter: word 0x0304
                // gives code 4 (SET_WALL) with param 3.
                cmds.add(new Command(cmd & 0xFF, (cmd >> 8) & 0xFF, target, onRelease));
            }
            // Card readers get dir -1 plus their colour; other kinds use kind & 3 as the face, so
            // kinds 6 and 7 give south and west.
            triggers.add(new Trigger(cx, cy, kind == 5 ? -1 : kind & 3, colour, cmds));
        }
    }

    @Override public String toString() {
        return name + " spawn=(" + spawnCellX + "," + spawnCellY + ") exit=(" + exitCellX + "," + exitCellY
                + ") enemies=" + spawns.size() + " triggers=" + triggers.size()
                + " teleports=" + teleports.size();
    }
}
