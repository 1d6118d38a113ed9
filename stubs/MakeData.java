/*
 * STAND-IN DATA GENERATOR. The original game data cannot be had, so this writes a small stand-in
 * Data folder in the formats that the project's own readers parse: placeholder art (flat colours
 * and simple patterns), real maps and tables. Run: java stubs/MakeData.java <DataDir>
 * The output is the same on every run.
 *
 * LEVEL01A (cells as X,Y; north is +Y; angle 0 faces west, 128 north, 256 east, 384 south):
 *   spawn (1,3) facing 256 (east); room 1 is x 1..6, y 1..5 and holds one item of each kind,
 *     ids 2..20 in this order at (1,1)..(6,1), (1,2)..(6,2), (2,3)..(6,3), (1,4), (2,4)
 *   walls: blood on the north face of (3,5), a mirrored north face at (4,5), plaque 1 on the
 *     south face of (5,1), plaque 3 on the south face of (6,1), the animated wall at (22,1) S
 *   type-1 door (0x1E) between (7,3) east and (8,3) west; room 2 is x 8..12, y 1..5
 *   switch (0x2C) on the north face of (10,5) (stand there, angle 128, E or space):
 *     REMOVE_BLOCK (13,3), SET_WALL 0 on (12,5) N and (12,6) S (opens the closet (12,6)),
 *     SET_ITEM 17 at (12,6), SET_COLUMN 3 at (9,5); after 0xFFFE, on release: SET_BLOCK (13,3)
 *   blocked cell (13,3) in front of the type-2 door (0x24) between (13,3) east and (14,3) west
 *   card reader event at (14,3), colour R: OPEN_DOOR (13,3) E
 *   room 3 is x 14..20, y 1..5: columns 1 (blocking) at (15,1), 3 at (16,1), 10 (raised) at
 *     (18,1), 18 (lowered) at (19,1), 0x18 (blocking) at (20,1), 5 (animated) at (15,5);
 *     a corpse at (16,5); teleport column (4) at (17,3) -> (23,3)
 *   enemies: slot 1, species 1 (bullets, vulnerable to all), energy 10, at (11,2);
 *     slot 2, species 2 (fireballs, shrugs bullets), energy 30, at (25,2)
 *   room 4 is x 22..26, y 1..5; exit (26,3)
 */

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

/**
 * Writes a fixed, small Data folder of maps, graphics, store files and intro files under the
 * folder given as the one argument. main stores that folder in the static field that write
 * resolves every path against, so it must be set before maps, graphics, store and intro run, which
 * they do in that order. Each map is a 64 by 64 grid with 8 bytes per cell at (y * 64 + x) * 8,
 * then a header at 32768, then 256 enemy slots of 16 bytes, then event words ending in 0xFFFF
 * 0xFFFF. Wall and sprite art is packed into 72 tiles of 4160 bytes, each tile 64 columns of 65
 * bytes, and then cut into per-complex files. planar lays out interleaved bitplanes for the status
 * panel, the headerless screens and the ILBM and ANIM bodies, and chunk and form wrap those bodies
 * as IFF with odd lengths padded to even.
 */
public final class MakeData {

    static File data;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("usage: java stubs/MakeData.java <DataDir>");
            System.exit(2);
        }
        data = new File(args[0]);
        maps();
        graphics();
        store();
        intro();
        System.out.println("stand-in data written to " + data.getAbsolutePath());
    }

    /* ---------------------------------------------------------------- files */

    static void write(String path, byte[] bytes) throws IOException {
        File f = new File(data, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    static void put16(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    static void put32(ByteArrayOutputStream out, int v) {
        out.write(v >> 24); out.write(v >> 16); out.write(v >> 8); out.write(v);
    }

    static void chunk(ByteArrayOutputStream out, String id, byte[] body) {
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        put32(out, body.length);
        out.writeBytes(body);
        if ((body.length & 1) != 0) out.write(0);
    }

    static byte[] form(String type, byte[]... chunks) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(type.getBytes(StandardCharsets.ISO_8859_1));
        for (byte[] c : chunks) body.writeBytes(c);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chunk(out, "FORM", body.toByteArray());
        return out.toByteArray();
    }

    static byte[] chunk(String id, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chunk(out, id, body);
        return out.toByteArray();
    }

    /* ----------------------------------------------------------------- maps */

    static final int HEADER = 32768, ENEMIES = HEADER + 40, EVENTS = ENEMIES + 256 * 16;
    static final int[] DX = {0, 1, 0, -1}, DY = {1, 0, -1, 0};
    static final int N = 0, E = 1, S = 2, W = 3;

    /** A map under construction: floor cells get walls towards every solid neighbour. */
    static final class Map {
        final byte[] raw = new byte[EVENTS];
        final boolean[] floor = new boolean[64 * 64];
        final int[] tex = new int[64 * 64];
        final ByteArrayOutputStream events = new ByteArrayOutputStream();

        void room(int x0, int y0, int x1, int y1, int texture) {
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++) {
                    floor[x + y * 64] = true;
                    tex[x + y * 64] = texture;
                }
        }

        int at(int x, int y, int i) { return (y * 64 + x) * 8 + i; }

        void face(int x, int y, int d, int value) { raw[at(x, y, d)] = (byte) value; }

        /** A face on both sides of the edge. */
        void edge(int x, int y, int d, int value) {
            face(x, y, d, value);
            face(x + DX[d], y + DY[d], (d + 2) & 3, value);
        }

        void walls() {
            for (int y = 0; y < 64; y++)
                for (int x = 0; x < 64; x++) {
                    if (!floor[x + y * 64]) continue;
                    for (int d = 0; d < 4; d++) {
                        int nx = x + DX[d], ny = y + DY[d];
                        boolean open = nx >= 0 && ny >= 0 && nx < 64 && ny < 64 && floor[nx + ny * 64];
                        if (!open) face(x, y, d, tex[x + y * 64] << 1);
                    }
                }
        }

        void header(int spawnX, int spawnY, int facing, int exitX, int exitY) {
            raw[HEADER + 4] = 0x0F;          // species 1: hurt by every shot type
            raw[HEADER + 5] = 1;             // handgun bullets
            put16(raw, HEADER + 6, 100);
            put16(raw, HEADER + 8, 400);
            raw[HEADER + 10] = 0x0E;         // species 2: bullets do nothing
            raw[HEADER + 11] = 4;            // fireballs
            put16(raw, HEADER + 12, 100);
            put16(raw, HEADER + 14, 400);
            put16(raw, HEADER + 16, spawnX);
            put16(raw, HEADER + 18, spawnY);
            put16(raw, HEADER + 20, facing);
            put16(raw, HEADER + 22, exitX);
            put16(raw, HEADER + 24, exitY);
        }

        void enemy(int slot, int species, int energy, int x, int y) {
            int off = ENEMIES + slot * 16;
            raw[off + 1] = (byte) (species == 1 ? 0x01 : 0x80);
            put16(raw, off + 2, energy);
            put16(raw, off + 4, x * 1024 + 512);
            put16(raw, off + 6, y * 1024 + 512);
            put16(raw, off + 8, 256);        // facing
            put16(raw, off + 10, 96);        // speed
            raw[at(x, y, 7)] = (byte) slot;
        }

        void word(int... words) {
            for (int w : words) { events.write(w >> 8); events.write(w); }
        }

        byte[] bytes() {
            word(0xFFFF, 0xFFFF);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(raw);
            out.writeBytes(events.toByteArray());
            return out.toByteArray();
        }
    }

    static int loc(int x, int y, int kind) { return kind | x << 3 | y << 9; }

    static void maps() throws IOException {
        write("GAME/MAPS/LEVEL01A.MAP", level01a());
        String[] names = {"LEVEL01B", "LEVEL02A", "LEVEL02B", "LEVEL02C", "LEVEL03A", "LEVEL03B",
            "LEVEL03C", "LEVEL04A", "LEVEL04B", "LEVEL04C", "LEVEL05A", "LEVEL05B", "LEVEL05C",
            "LEVEL06A", "LEVEL06B", "LEVEL06C", "LEVEL07A", "LEVEL07B", "LEVEL07C", "LEVEL08A",
            "LEVEL01T", "LEVEL03T", "LEVEL03K", "LEVEL05T", "LEVEL06T"};
        for (int i = 0; i < names.length; i++)
            write("GAME/MAPS/" + names[i] + ".MAP", plainLevel(i, names[i]));
    }

    static byte[] level01a() {
        Map m = new Map();
        m.room(1, 1, 6, 5, 1);
        m.room(7, 3, 7, 3, 5);
        m.room(8, 1, 12, 5, 2);
        m.room(12, 6, 12, 6, 6);
        m.room(13, 3, 13, 3, 5);
        m.room(14, 1, 20, 5, 3);
        m.room(22, 1, 26, 5, 4);
        m.walls();
        m.header(1, 3, 256, 26, 3);

        // Items 2..20, one of each kind, in room 1.
        int id = 2;
        for (int y = 1; y <= 4 && id <= 20; y++)
            for (int x = 1; x <= 6 && id <= 20; x++) {
                if (x == 1 && y == 3) continue;
                m.raw[m.at(x, y, 6)] = (byte) id++;
            }
        m.raw[m.at(3, 5, N)] |= (byte) 0x40;                 // blood
        m.raw[m.at(4, 5, N)] |= 1;                           // mirrored
        m.raw[m.at(5, 1, 4)] = (byte) (1 << (S * 2));        // plaque 1
        m.raw[m.at(6, 1, 4)] = (byte) (3 << (S * 2));        // plaque 3
        m.face(22, 1, S, 24 << 1);                           // the animated wall

        m.edge(7, 3, E, 0x1E);                               // door type 1
        m.edge(13, 3, E, 0x24);                              // door type 2
        m.face(10, 5, N, 0x2C);                              // switch
        m.edge(12, 5, N, 6 << 1);                            // closet wall
        m.raw[m.at(13, 3, 6)] |= 0x40;                       // blocked

        int[][] columns = {{15, 1, 1}, {16, 1, 3}, {18, 1, 10}, {19, 1, 18}, {20, 1, 0x18},
            {15, 5, 5}, {17, 3, 4}};
        for (int[] c : columns) m.raw[m.at(c[0], c[1], 5)] = (byte) c[2];
        m.raw[m.at(16, 5, 5)] = (byte) (1 << 5);             // corpse

        m.enemy(1, 1, 10, 11, 2);
        m.enemy(2, 2, 30, 25, 2);

        m.word(0xFFFF, loc(17, 3, 4), loc(23, 3, 0));        // teleport
        m.word(0xFFFF, loc(10, 5, N),                        // the switch
            0x0003, loc(13, 3, 0),
            0x0004, loc(12, 5, N),
            0x0004, loc(12, 6, S),
            17 << 8 | 0x05, loc(12, 6, 0),
            3 << 8 | 0x06, loc(9, 5, 0),
            0xFFFE,
            0x0002, loc(13, 3, 0));
        m.word(0xFFFF, loc(14, 3, 5), 1, 0x0000, loc(13, 3, E));   // card reader
        return m.bytes();
    }

    /** Two rooms joined by a door, an enemy, two items and the exit; the first stages of
     *  complexes 2..6 add a warhead section, so the bomb is whole with LEVEL01A's. */
    static byte[] plainLevel(int n, String name) {
        Map m = new Map();
        int t = 1 + n % 9;
        m.room(1, 1, 4, 3, t);
        m.room(5, 2, 5, 2, 5);
        m.room(6, 1, 10, 3, 1 + (n + 4) % 9);
        m.walls();
        m.edge(5, 2, E, n % 2 == 0 ? 0x1E : 0x24);
        m.header(1, 2, 256, 10, 2);
        m.raw[m.at(3, 1, 6)] = (byte) (8 + n % 6);
        m.raw[m.at(3, 3, 6)] = 17;
        m.raw[m.at(2, 3, 5)] = 1;
        if (name.endsWith("A") && name.compareTo("LEVEL07A") < 0) m.raw[m.at(4, 2, 6)] = 20;
        m.enemy(1, 1 + n % 2, 10, 8, 3);
        return m.bytes();
    }

    /* ------------------------------------------------------------- graphics */

    static int reverse5(int v) {
        int r = 0;
        for (int i = 0; i < 5; i++) r = (r << 1) | ((v >> i) & 1);
        return r;
    }

    /** 32 colours as 0x0RGB; entries 20..31 change with the complex. */
    static int[] palette(int complex) {
        int[] p = new int[32];
        for (int i = 1; i < 32; i++) {
            int k = i < 20 ? i : i + complex * 3;
            int r = (k * 5 + 2) % 16, g = (k * 9 + 5) % 16, b = (k * 13 + 9) % 16;
            p[i] = Math.max(r, 3) << 8 | Math.max(g, 3) << 4 | Math.max(b, 3);
        }
        return p;
    }

    /** Colour index of pixel (x, y) of tile t: walls filled, sprites as blobs on index 0. */
    static int tilePixel(int complex, int t, int x, int y) {
        if (t < 27) {
            int base = 1 + (t * 7 + complex) % 31;
            if (t == 12 || t == 13) return ((x / 8 + y / 8) & 1) != 0 ? base : 1 + (base + 5) % 31;
            if (t >= 15 && t <= 20) return x == 31 || x == 32 ? 1 : (x / 4) % 2 == 0 ? base : 1 + (base + 3) % 31;
            if ((t == 22 || t == 23) && x >= 24 && x < 40 && y >= 24 && y < 40) return t == 22 ? 21 : 25;
            boolean mortar = y % 16 == 0 || (x + (y / 16 % 2) * 16) % 32 == 0;
            return mortar ? 1 + (base + 11) % 31 : base;
        }
        int sx = x % 16, sy = y % 16;
        if (sx < 2 || sx > 13 || sy < 2 || sy > 13) return 0;
        return 1 + (t * 5 + (x / 16) * 3 + (y / 16) * 7 + complex) % 31;
    }

    /** The whole packed block of one complex, column by column, 65-byte lines. */
    static byte[] block(int complex) {
        byte[] b = new byte[72 * 4160];
        for (int t = 0; t < 72; t++)
            for (int x = 0; x < 64; x++)
                for (int y = 0; y < 64; y++)
                    b[t * 4160 + x * 65 + y] = (byte) (reverse5(tilePixel(complex, t, x, y)) << 3 | ((x ^ y) & 7));
        return b;
    }

    static byte[] slice(byte[] b, int from, int to) {
        byte[] out = new byte[to - from];
        System.arraycopy(b, from, out, 0, to - from);
        return out;
    }

    static void graphics() throws IOException {
        String dir = "GAME/Gfx_VIR/";
        for (int c = 1; c <= 8; c++) {
            byte[] b = block(c);
            write(dir + "WALLS" + c + "A.VIR", slice(b, 0, 83200));
            write(dir + "WALLS" + c + "B.VIR", slice(b, 83200, 166400));
            write(dir + "ENEMY" + c + "A.VIR", slice(b, 166400, 218400));
            write(dir + "ENEMY" + c + "B.VIR", slice(b, 218400, 270400));
            if (c == 1) write(dir + "ITEMS01.VIR", slice(b, 270400, 298480));
            byte[] cols = new byte[64];
            int[] p = palette(c);
            for (int i = 0; i < 32; i++) put16(cols, i * 2, p[i]);
            write(dir + String.format("COLS%02d.DAT", c), cols);
        }
        write(dir + "WINDOW1.RAW", planar(320, 200, 5, MakeData::panelPixel));
        write(dir + "NUMBERS.RAW", numbers());
        byte[] font = new byte[96 * 8];
        for (int g = 0; g < 96; g++) {
            boolean[][] ink = glyph((char) (32 + g), 8, 8, 9, false);
            for (int y = 0; y < 8; y++) font[g * 8 + y] = (byte) bits(ink[y]);
        }
        write(dir + "FONTS01.FNT", font);

        // Complex 1's first five wall tiles, side by side, for ProbeMapping.
        int[] pal = palette(1);
        write("GAME/Gfx_IFF/WALLS1A_tiles.iff", ilbm(320, 64, 5, cmap(pal, 32), 0, false,
            (x, y) -> tilePixel(1, x / 64, x % 64, y)));
    }

    /** The status panel: a plate round the view window and boxes in the bottom strip. */
    static int panelPixel(int x, int y) {
        if (x >= 64 && x < 256 && y >= 16 && y < 144) return 0;
        if (y >= 160) {
            if (y == 160 || y == 199 || x == 0 || x == 319) return 2;
            boolean box = (x >= 4 && x < 100 && y >= 164 && y < 196) || (x >= 196 && x < 316 && y >= 164 && y < 196);
            return box ? 3 : 4;
        }
        return ((x / 16 + y / 16) & 1) != 0 ? 5 : 6;
    }

    static byte[] numbers() {
        byte[] n = new byte[18 * 20 + 7 * 10];
        for (int d = 0; d < 10; d++) {
            boolean[][] big = glyph((char) ('0' + d), 16, 18, 20, true);
            for (int y = 0; y < 18; y++) {
                int v = bits(big[y]);
                n[y * 20 + d * 2] = (byte) (v >> 8);
                n[y * 20 + d * 2 + 1] = (byte) v;
            }
            boolean[][] small = glyph((char) ('0' + d), 8, 7, 8, false);
            for (int y = 0; y < 7; y++) n[360 + y * 10 + d] = (byte) bits(small[y]);
        }
        return n;
    }

    static int bits(boolean[] row) {
        int v = 0;
        for (boolean b : row) v = v << 1 | (b ? 1 : 0);
        return v;
    }

    /** A character drawn in the machine's monospaced font, as ink flags [y][x]. */
    static boolean[][] glyph(char c, int w, int h, int size, boolean bold) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.MONOSPACED, bold ? Font.BOLD : Font.PLAIN, size));
        int adv = g.getFontMetrics().charWidth(c);
        g.drawString(String.valueOf(c), Math.max(0, (w - adv) / 2), h - Math.max(1, h / 8));
        g.dispose();
        boolean[][] ink = new boolean[h][w];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) ink[y][x] = (img.getRGB(x, y) & 0xFF) > 127;
        return ink;
    }

    interface Pixels { int at(int x, int y); }

    /** Rows of planes, plane p giving bit p, leftmost pixel in the high bit. */
    static byte[] planar(int w, int h, int planes, Pixels px) {
        int rowBytes = w / 8;
        byte[] out = new byte[rowBytes * planes * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int v = px.at(x, y);
                for (int p = 0; p < planes; p++)
                    if ((v >> p & 1) != 0) out[(y * planes + p) * rowBytes + x / 8] |= (byte) (0x80 >> (x & 7));
            }
        return out;
    }

    /* ---------------------------------------------------------------- store */

    static void store() throws IOException {
        // The bomb: six 48x31 stages side by side, stage s with s + 1 sections lit.
        byte[] bomb = new byte[36 * 31 * 5];
        for (int s = 0; s < 6; s++)
            for (int y = 0; y < 31; y++)
                for (int x = 0; x < 48; x++) {
                    double dx = (x - 23.5) / 23.0, dy = (y - 15) / 14.0;
                    if (dx * dx + dy * dy > 1) continue;
                    int v = dx * dx + dy * dy > 0.75 ? 1 : x / 8 <= s ? 9 : 3;
                    for (int p = 0; p < 5; p++)
                        if ((v >> p & 1) != 0) bomb[(y * 5 + p) * 36 + s * 6 + x / 8] |= (byte) (0x80 >> (x & 7));
                }
        write("GAME/Store/Bomba.rawb", bomb);

        // Sounds: each table range a plain tone that fades, signed 8-bit.
        int[][] ranges = {{0, 2680}, {2680, 750}, {3430, 5270}, {8700, 902}, {9602, 6416},
            {16018, 1794}, {17812, 4964}, {22776, 488}, {23264, 4842}, {28106, 7028},
            {35134, 4164}, {39298, 2806}, {42104, 3336}, {45440, 8870}, {54310, 3570},
            {57880, 7028}, {64908, 3746}, {68654, 4798}, {73452, 3268}, {76720, 5306},
            {82026, 5218}, {87244, 710}, {87954, 1406}, {89360, 8176}, {97536, 4572}};
        byte[] st = new byte[97536 + 4572];
        for (int k = 0; k < ranges.length; k++) {
            int off = ranges[k][0], len = ranges[k][1];
            for (int i = 0; i < len; i++)
                st[off + i] = (byte) Math.round(100 * (1 - (double) i / len) * Math.sin(i * 2 * Math.PI / (6 + k)));
        }
        write("GAME/Store/ST.DAT", st);

        write("GAME/Store/TEXT.ENG", text().getBytes(StandardCharsets.ISO_8859_1));
        write("GAME/Store/CHAOSTAC.DAT", permutation(1024, 1));
        write("GAME/Store/CHAOSTAB.DAT", permutation(864, 2));
    }

    static byte[] permutation(int n, long seed) {
        int[] v = new int[n];
        for (int i = 0; i < n; i++) v[i] = i;
        Random rnd = new Random(seed);
        for (int i = n - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1), t = v[i];
            v[i] = v[j];
            v[j] = t;
        }
        byte[] out = new byte[n * 2];
        for (int i = 0; i < n; i++) put16(out, i * 2, v[i]);
        return out;
    }

    /** The message dictionary, one '@' before each message; index 1 follows the first '@'. */
    static String text() {
        String[] m = new String[93];
        String[] weapons = {"handgun", "shotgun", "machinegun", "flamer", "bolter", "launcher"};
        for (int i = 0; i < 6; i++) {
            m[2 + i] = "picked up the " + weapons[i];
            m[8 + i] = "ammunition for the " + weapons[i];
        }
        m[14] = "picked up the R card";
        m[15] = "picked up the G card";
        m[16] = "picked up the B card";
        m[17] = "first aid";
        m[18] = "speed boost";
        m[19] = "vodka";
        m[20] = "warhead section";
        m[39] = "you are dead";
        m[40] = "a door is in the way";
        m[41] = "paused";
        m[42] = "ouch\nthat hurt ;two variants, one picked at random";
        m[43] = "the door is moving";
        m[44] = "a column";
        m[47] = "a wall";
        m[49] = "nothing to use here";
        m[50] = "the door is shut";
        m[51] = "the door is open";
        m[52] = "the door is moving";
        m[53] = "switch fired";
        m[54] = "switch has no wiring";
        m[58] = "no room for that";
        m[59] = "wrong colour";
        m[61] = "no card";
        m[65] = "no ammunition";
        m[66] = "energy";
        m[67] = "arsenal";
        m[72] = "hit";
        m[75] = "map";
        m[76] = "the weapon is broken";
        for (int s = 0; s < 6; s++) m[77 + s] = "warhead: " + (s + 1) + " of 6 sections^";
        m[91] = "disturbances on";
        m[92] = "disturbances off";
        StringBuilder sb = new StringBuilder("; stand-in message dictionary\n");
        for (int i = 1; i < m.length; i++) sb.append('@').append(m[i] == null ? "" : m[i]).append('\n');
        return sb.toString();
    }

    /* ---------------------------------------------------------------- intro */

    static void intro() throws IOException {
        // Headerless screens: path, width, planes, palette bytes.
        Object[][] screens = {
            {"INTRO/GFX/MT.raw", 320, 4, 32}, {"INTRO/GFX/Panel_Hires.rawb", 640, 4, 32},
            {"INTRO/GFX/hangar.rawb", 320, 6, 128}, {"INTRO/GFX/Hangar_ENG.rawb", 320, 6, 128},
            {"INTRO/GFX/MAPKA.rawb", 320, 6, 128}, {"INTRO/GFX/dysk.rawb", 320, 6, 64},
            {"INTRO/GFX/dysk.ENG.rawb", 320, 6, 64}, {"INTRO/STORE/zabity.rawb", 320, 5, 64},
            {"INTRO/STORE/zabpanel.raw", 320, 4, 32}, {"INTRO/STORE/zabpanel_ENG.raw", 320, 4, 32}};
        for (Object[] s : screens) {
            int w = (Integer) s[1], planes = (Integer) s[2], pal = (Integer) s[3];
            int colours = 1 << planes;
            Pixels px = ((String) s[0]).contains("MAPKA") ? MakeData::mapPixel
                : (x, y) -> 1 + ((x / 20 + y / 25) * 3) % (colours - 1);
            write((String) s[0], screen(w, 200, planes, px, pal));
        }
        // The cover, Hold-and-Modify: a palette colour at each row's start, then modifications.
        write("INTRO/GFX/cytadela.rawb", screen(320, 200, 6,
            (x, y) -> x == 0 ? 1 + y % 15 : (1 + x % 3) << 4 | ((x / 20 + y / 13) & 15), 128));
        // The map arrow: 16 wide, 6 planes, no palette.
        write("INTRO/GFX/strzalka.rawb", planar(16, 12, 6,
            (x, y) -> Math.abs(x - 7.5) < 7.5 - y * 0.6 ? 5 + y % 3 : 0));

        // KANE.fnt: 8x13 glyphs from ' ', '@' sharing the slot before it, two glyphs to a unit.
        byte[] kane = new byte[48 * 32];
        for (int slot = 0; slot < 95; slot++) {
            char c = (char) (slot < 32 ? 32 + slot : 33 + slot);
            boolean[][] ink = glyph(c, 8, 13, 12, true);
            for (int y = 0; y < 13; y++) kane[(slot >> 1) * 32 + (slot & 1) + y * 2] = (byte) bits(ink[y]);
        }
        write("INTRO/STORE/KANE.fnt", kane);

        write("INTRO/ANIM2/start", anim(1, true));
        write("INTRO/ANIM2/kabina", anim(2, false));
        write("INTRO/ANIM2/explozycja", anim(3, false));

        int[] pal = palette(1);
        write("INTRO/ART_INNE/Plansza_Tytulowa.iff", ilbm(320, 200, 5, cmap(pal, 32), 0, true,
            (x, y) -> 1 + ((x / 32) + (y / 40) * 2) % 31));
        write("INTRO/ART_INNE/ham_test.iff", ilbm(320, 200, 6, cmap(pal, 16), 0x800, false,
            (x, y) -> x == 0 ? 1 : (1 + x % 3) << 4 | ((x / 20 + y / 13) & 15)));
        write("INTRO/ART_INNE/halfbrite_test.iff", ilbm(320, 200, 6, cmap(pal, 32), 0x80, false,
            (x, y) -> 1 + (x / 5) % 63));
    }

    /** The world map: seven framed targets on a plain ground. */
    static int mapPixel(int x, int y) {
        int[][] targets = {{256, 119}, {272, 58}, {208, 2}, {80, 15}, {16, 32}, {48, 93}, {160, 60}};
        for (int[] t : targets)
            if (x >= t[0] && x < t[0] + 32 && y >= t[1] + 14 && y < t[1] + 38) return 10 + (x + y) % 4;
        return y >= 192 ? 0 : 2 + ((x / 40 + y / 48) & 1);
    }

    static byte[] screen(int w, int h, int planes, Pixels px, int paletteBytes) {
        byte[] body = planar(w, h, planes, px);
        byte[] out = new byte[body.length + paletteBytes];
        System.arraycopy(body, 0, out, 0, body.length);
        int[] pal = palette(1);
        for (int i = 0; i * 2 < paletteBytes; i++) put16(out, body.length + i * 2, i == 0 ? 0 : pal[1 + (i - 1) % 31]);
        return out;
    }

    static byte[] cmap(int[] pal, int n) {
        byte[] out = new byte[n * 3];
        for (int i = 0; i < n; i++) {
            out[i * 3] = (byte) ((pal[i] >> 8 & 15) * 17);
            out[i * 3 + 1] = (byte) ((pal[i] >> 4 & 15) * 17);
            out[i * 3 + 2] = (byte) ((pal[i] & 15) * 17);
        }
        return out;
    }

    static byte[] bmhd(int w, int h, int planes, boolean packed) {
        byte[] b = new byte[20];
        put16(b, 0, w);
        put16(b, 2, h);
        b[8] = (byte) planes;
        b[10] = (byte) (packed ? 1 : 0);
        b[14] = 10;
        b[15] = 11;
        put16(b, 16, w);
        put16(b, 18, h);
        return b;
    }

    static byte[] camg(int mode) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put32(out, mode);
        return out.toByteArray();
    }

    static byte[] ilbm(int w, int h, int planes, byte[] cmap, int mode, boolean packed, Pixels px) {
        byte[] body = planar(w, h, planes, px);
        return form("ILBM", chunk("BMHD", bmhd(w, h, planes, packed)), chunk("CMAP", cmap),
            chunk("CAMG", camg(mode)), chunk("BODY", packed ? packBits(body, w / 8) : body));
    }

    /** PackBits, row by row: runs of three or more equal bytes repeat, the rest are literal. */
    static byte[] packBits(byte[] src, int rowBytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int row = 0; row < src.length; row += rowBytes) {
            int p = row, end = row + rowBytes;
            while (p < end) {
                int run = 1;
                while (p + run < end && run < 128 && src[p + run] == src[p]) run++;
                if (run >= 3) {
                    out.write(1 - run);
                    out.write(src[p]);
                    p += run;
                    continue;
                }
                int lit = 0;
                while (p + lit < end && lit < 128
                        && !(p + lit + 2 < end && src[p + lit] == src[p + lit + 1] && src[p + lit] == src[p + lit + 2]))
                    lit++;
                out.write(lit - 1);
                out.write(src, p, lit);
                p += lit;
            }
        }
        return out.toByteArray();
    }

    /** An ANIM: a first ILBM frame, then four operation-5 deltas that move a bar across. */
    static byte[] anim(int which, boolean packed) {
        int w = 320, h = 200, planes = 4, rowBytes = w / 8;
        int[] pal = palette(which);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] prev = planar(w, h, planes, animPixels(which, 0));
        all.writeBytes(form("ILBM", chunk("BMHD", bmhd(w, h, planes, packed)), chunk("CMAP", cmap(pal, 16)),
            chunk("BODY", packed ? packBits(prev, rowBytes) : prev)));
        for (int f = 1; f <= 4; f++) {
            byte[] next = planar(w, h, planes, animPixels(which, f));
            byte[] anhd = new byte[40];
            // Only the operation byte of this 40-byte ANHD is set, and width, height, reltime,
            // interleave and the remaining fields stay zero. In the ANIM format, a zero interleave
            // is read as two frames back, while the delta below is built against the frame just
            // before.
            anhd[0] = 5;
            all.writeBytes(form("ILBM", chunk("ANHD", anhd), chunk("DLTA", delta(prev, next, rowBytes, planes, h))));
            prev = next;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes("ANIM".getBytes(StandardCharsets.ISO_8859_1));
        body.writeBytes(all.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chunk(out, "FORM", body.toByteArray());
        return out.toByteArray();
    }

    static Pixels animPixels(int which, int frame) {
        return (x, y) -> x / 16 == frame * 4 + which ? 15 : 1 + ((x / 40 + y / 40 + which) % 7);
    }

    /** Byte-vertical delta: per plane, per byte column, skips over equal rows and literal runs. */
    static byte[] delta(byte[] prev, byte[] next, int rowBytes, int planes, int h) {
        int stride = rowBytes * planes;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[16];
        for (int p = 0; p < planes; p++) {
            ByteArrayOutputStream plane = new ByteArrayOutputStream();
            boolean changed = false;
            for (int col = 0; col < rowBytes; col++) {
                ByteArrayOutputStream ops = new ByteArrayOutputStream();
                int count = 0, y = 0;
                while (y < h) {
                    int skip = 0;
                    while (y + skip < h && skip < 127 && same(prev, next, (y + skip) * stride + p * rowBytes + col)) skip++;
                    if (skip > 0) {
                        if (y + skip < h) { ops.write(skip); count++; }
                        y += skip;
                        continue;
                    }
                    int lit = 0;
                    while (y + lit < h && lit < 127 && !same(prev, next, (y + lit) * stride + p * rowBytes + col)) lit++;
                    // Only skip ops and literal runs are written. The op-5 repeat op, a zero byte
                    // followed by a count and a value, is never used, so a column of equal changed
                    // bytes goes out as a literal run; a trailing skip that reaches the bottom row
                    // is left out of the ops and of the count.
                    ops.write(0x80 | lit);
                    for (int i = 0; i < lit; i++) ops.write(next[(y + i) * stride + p * rowBytes + col]);
                    count++;
                    y += lit;
                    changed = true;
                }
                plane.write(count);
                plane.writeBytes(ops.toByteArray());
            }
            if (changed) {
                offsets[p] = 64 + data.size();
                data.writeBytes(plane.toByteArray());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int o : offsets) put32(out, o);
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    static boolean same(byte[] a, byte[] b, int i) { return a[i] == b[i]; }
}
