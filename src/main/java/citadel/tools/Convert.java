/*
 * Converts a game data tree into PNG images, text dumps and WAV files under an output directory.
 * main parses the flags, and resolve sets every source and output directory in instance fields.
 * Each convert step reads those fields, so resolve must run before any of them. Graphics are built
 * per complex by joining several VIR files into one byte block, which VirReader slices at fixed
 * offsets. Maps, screens, intro animations, IFF art and sounds each go to their own subdirectory,
 * with an INDEX.txt log beside them, and missing or unreadable inputs are skipped rather than
 * stopping the run.
 */
package citadel.tools;

import citadel.core.BombGfx;
import citadel.core.GfxLayout;
import citadel.core.HudGfx;
import citadel.core.Io;
import citadel.core.MapFile;
import citadel.core.Palette;
import citadel.core.RawScreen;
import citadel.core.SoundTable;
import citadel.core.VirReader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Extracts the game's pictures, maps and sounds into PNG and WAV.
 */
public final class Convert {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: Convert <dataDir> <outDir> [--gfx] [--maps] [--sounds] [--intro] [--raw]");
            System.exit(2);
        }
        // Everything after the two directories is a flag, and unknown flags are ignored.
        List<String> flags = Arrays.asList(args).subList(2, args.length);
        // any is false when no known flag is given, and then every step except --raw runs. For
        // example, "Convert d o --foo" runs all the conversions, while "Convert d o --raw" runs
        // only the tile dump.
        boolean any = flags.contains("--gfx") || flags.contains("--maps")
                || flags.contains("--sounds") || flags.contains("--intro") || flags.contains("--raw");

        Convert c = new Convert();
        // Must come first, because it sets gfxDir, dataRoot, out and the other fields that every
        // later step reads.
        c.resolve(new File(args[0]), new File(args[1]));
        if (!any || flags.contains("--gfx")) c.convertGraphics();
        if (!any || flags.contains("--maps")) c.convertMaps();
        if (!any || flags.contains("--sounds")) c.convertSounds();
        // The intro and the headerless screens sit under dataRoot, outside GAME, so both take that
        // root explicitly.
        if (!any || flags.contains("--intro")) { c.convertIntro(c.dataRoot); c.convertScreens(c.dataRoot, c.out); }
        // The raw dump only runs when asked for by name.
        if (flags.contains("--raw")) c.dumpRawTiles();
        System.out.println("done -> " + c.out.getAbsolutePath());
    }


    /**
     * Set once by resolve. gfxDir, mapsDir, soundsDir and storeDir sit inside GAME, and dataRoot
     * is the level above it.
     */
    private File gfxDir, mapsDir, soundsDir, storeDir, dataRoot, out;

    private void resolve(File dataDir, File outDir) throws IOException
    {
        /* Accept either the directory containing GAME, or GAME itself. */
        File root = new File(dataDir, "GAME").isDirectory() ? new File(dataDir, "GAME") : dataDir;
        // Prefers Gfx_VIR, then MAP_GFX. If neither exists, the first is still used and the
        // per-file checks later find nothing.
        gfxDir = firstExisting(new File(root, "Gfx_VIR"), new File(root, "MAP_GFX"));
        mapsDir = new File(root, "MAPS");
        soundsDir = new File(root, "Sounds");
        storeDir = new File(root, "Store");
        // If dataDir /x holds GAME, root is /x/GAME and dataRoot is /x. If dataDir is /x/GAME
        // itself, it has no GAME child, its name is GAME, and dataRoot is again /x. In every other
        // case dataRoot equals root.
        dataRoot = "GAME".equals(root.getName())
                && root.getParentFile() != null ? root.getParentFile() : root;

        out = outDir;
        // The output root is made here so each step only needs to create its own subdirectories.
        Io.mkdirs(out);
        System.out.println("data : " + root.getAbsolutePath());
    }

    private static File firstExisting(File... candidates) {
        for (File f : candidates) if (f.isDirectory()) return f;
        // Falls back to the first candidate rather than null, so callers can build File paths from
        // the result without a null check.
        return candidates[0];
    }

    /* ==================================================================
     * Graphics.  One directory per complex, the complex's own palette.
     * ================================================================== */

    private void convertGraphics() throws IOException
    {
        // One log collects all complexes and is written once to gfx/INDEX.txt after the loop.
        StringBuilder log = new StringBuilder();
        // Complexes run from 1 to 8. Each has its own walls, enemies and, where present, colours,
        // but all share ITEMS01.VIR.
        for (int complex = 1; complex <= 8; complex++)
        {
            File  wa   = new File(gfxDir, "WALLS" + complex + "A.VIR");
            File  wb   = new File(gfxDir, "WALLS" + complex + "B.VIR");
            File  ea   = new File(gfxDir, "ENEMY" + complex + "A.VIR");
            File  eb   = new File(gfxDir, "ENEMY" + complex + "B.VIR");
            File  items= new File(gfxDir, "ITEMS01.VIR");
            File  cols = new File(gfxDir, String.format("COLS%02d.DAT", complex));

            // Only the wall pair is required. A missing enemy or item file is tolerated by place
            // and leaves its region zero.
            if (!wa.isFile() || !wb.isFile()) {
                System.out.println("complex " + complex + ": no wall set, skipped");
                continue;
            }

            /* The walls are split across two files, the sprites across two. */
            byte[] block = new byte[GfxLayout.BLOCK_SIZE];
            // A fresh zeroed block per complex keeps no bytes from the previous one. Regions start
            // at 0, 83200, 166400, 218400 and 270400, so each wall file gets 83200 bytes, each
            // enemy file 52000, and the items the last 28080 of the 298480.
            place(block, GfxLayout.WALLS_A, wa);
            place(block, GfxLayout.WALLS_B, wb);
            place(block, GfxLayout.ENEMY_A, ea);
            place(block, GfxLayout.ENEMY_B, eb);
            place(block, GfxLayout.ITEMS, items);

            // A complex without its own COLSnn.DAT is drawn with COLS01.DAT.
            Palette pal = Palette.load(cols.isFile() ? cols : new File(gfxDir, "COLS01.DAT"));
            // true picks the column-major order, one of the two orders that dumpRawTiles compares.
            VirReader vir = new VirReader(block, true);

            File dir = new File(out, String.format("gfx/complex%d", complex));
            Io.mkdirs(dir);
            // Each complex directory gets its palette both as text and as a swatch picture.
            Io.writeText(new File(dir, "palette.txt"), pal.toText());
            ImageIO.write(paletteStrip(pal), "png", new File(dir, "palette.png"));

            int written = 0, blank = 0;
            log.append("# complex ").append(complex).append("  palette ")
               .append(pal.name).append('\n');
            log.append("file                  offset  size   note\n");

            // Every layout entry is tried against each complex's block at the same offset and
            // size.
            for (GfxLayout.Entry e : GfxLayout.all())
            {
                // Anything whose group is not "wall" counts as a sprite. It uses the sprite lookup
                // table and may be skipped when empty.
                boolean sprite = !"wall".equals(e.group);
                // Walls are always written. Only sprite slots that VirReader reports blank are
                // counted and left out.
                if (sprite && vir.isBlank(e.offset, e.width, e.height)) {
                    blank++;
                    continue;
                }
                BufferedImage img = vir.extract(e.offset, e.width, e.height,
                        pal.lut(/*sprites*/sprite));
                File f = new File(dir, e.fileName());
                ImageIO.write(img, "png", f);
                written++;
                // The file name is padded to 20 and the offset right-aligned in 7, followed by
                // width x height and the layout note.
                log.append(String.format("%-20s %7d  %2dx%-3d %s%n",
                        e.fileName(), e.offset, e.width, e.height, e.note));
            }

            /* The bomb and the status panel are drawn from their own files,
             * not from the VIR set. */
            writeBomb(dir, pal, log);
            // These come after the VIR entries, so their lines follow them in the complex's log
            // section. They are redrawn with each complex's palette.
            writeHud(dir, gfxDir, pal, log);
            log.append('\n');

            System.out.printf("complex %d: %d graphics written, %d empty slots skipped%n",
                    complex, written, blank);
        }

        // Reached only after all eight complexes; an IOException earlier propagates and leaves no
        // index.
        Io.writeText(new File(out, "gfx/INDEX.txt"), log.toString());
    }

    /**
     * Copies a file into the block at a fixed offset, or reports it and leaves that region
     * untouched.
     */
    private void place(byte[] block, int at, File f) throws IOException {
        if (!f.isFile()) {
            System.out.println("  missing " + f.getName() + ", left blank");
            return;
        }
        byte[] d = Io.readAll(f);
        // The copy is capped at the room left after at. A shorter file leaves the rest of its
        // region zero. A 90000-byte file at 0 spills 6800 bytes into the next region, until a
        // later place call overwrites them.
        System.arraycopy(d, 0, block, at, Math.min(d.length, block.length - at));
    }

    /**
     * The warhead gauge, one 48x31 image per stage.
     */
    private void writeBomb(File dir, Palette pal, StringBuilder log) throws IOException
    {
        // Read from dataRoot/GAME/Store rather than storeDir. If the file is absent, no bomb
        // images are written.
        File src = new File(new File(dataRoot, "GAME/Store"), "Bomba.rawb");
        if (!src.isFile()) return;

        BombGfx bomb = BombGfx.load(src);
        int[] lut = pal.lut(/*sprites*/true);
        for (int stage = 0; stage < BombGfx.STAGES; stage++)
        {
            // Each stage's pixels are 48 to a row, and & 31 keeps each index inside the 32-entry
            // lookup table.
            int[] px = bomb.pixels(stage);
            BufferedImage img = new BufferedImage(BombGfx.WIDTH, BombGfx.HEIGHT,
                    BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < BombGfx.HEIGHT; y++)
                for (int x = 0; x < BombGfx.WIDTH; x++)
                    img.setRGB(x, y, lut[px[y * BombGfx.WIDTH + x] & 31]);
            String name = String.format("bomb_%02d.png", stage);
            ImageIO.write(img, "png", new File(dir, name));
            // The offset column holds the source name here, since these images have no VIR offset.
            log.append(String.format("%-20s %7s  %2dx%-3d %s%n",
                    name, "Bomba", BombGfx.WIDTH, BombGfx.HEIGHT,
                    "warhead gauge, " + (stage + 1) + " of 6 sections"));
        }
    }

    /**
     * The status panel, its counter digits and its font.
     */
    private void writeHud(File dir, File gfxDir, Palette pal, StringBuilder log) throws IOException
    {
        // Without WINDOW1.RAW the whole HUD set is skipped.
        if (!new File(gfxDir, "WINDOW1.RAW").isFile()) return;
        HudGfx hud = HudGfx.loadFrom(gfxDir);

        // The panel is a full 320x200 screen of indices, drawn with the wall table and masked to
        // 32 entries.
        int[] px = hud.panel();
        int[] lut = pal.lut(/*sprites*/false);
        BufferedImage panel = new BufferedImage(HudGfx.SCREEN_W, HudGfx.SCREEN_H,
                BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < HudGfx.SCREEN_H; y++)
            for (int x = 0; x < HudGfx.SCREEN_W; x++)
                panel.setRGB(x, y, lut[px[y * HudGfx.SCREEN_W + x] & 31]);
        ImageIO.write(panel, "png", new File(dir, "hud.png"));
        log.append(String.format("%-20s %7s  %2dx%-3d %s%n",
                "hud.png", "WINDOW1", HudGfx.SCREEN_W, HudGfx.SCREEN_H,
                "status panel, view window at 64,16 192x128"));

        /* The ten counter digits, side by side, 16x18 each. */
        ImageIO.write(mask(16 * 10, 18, (x, y) -> {
            // The strip is 160x18. x / 16 picks the digit and x % 16 the column in its 16-wide
            // bitmap, so x = 37 reads digit 2, column 5.
            boolean[] g = hud.digit(x / 16);
            return g[y * 16 + x % 16];
        }), "png", new File(dir, "hud_digits.png"));
        log.append(String.format("%-20s %7s  %2dx%-3d %s%n",
                "hud_digits.png", "NUMBERS", 16, 18,
                "ten counter digits, set bits are the plate"));

        ImageIO.write(mask(8 * 10, 7, (x, y) -> {
            // Same layout at 8x7, so x = 19 reads small digit 2, column 3.
            boolean[] g = hud.smallDigit(x / 8);
            return g[y * 8 + x % 8];
        }), "png", new File(dir, "hud_small_digits.png"));
        log.append(String.format("%-20s %7s  %2dx%-3d %s%n",
                "hud_small_digits.png", "NUMBERS", 8, 7,
                "small digits, for the card counts"));

        /* The character set, 8x8 glyphs, 32 to a row. */
        int cols = 32;
        // The height is 96 / 32 = 3 rows of 8 pixels, so the sheet is 256x24.
        ImageIO.write(mask(cols * 8, 96 / cols * 8, (x, y) -> {
            // g counts glyphs row by row. At x = 40, y = 9 it is 1 * 32 + 5 = 37, which reads the
            // character ' ' + 37, 'E'.
            int g = (y / 8) * cols + x / 8;
            boolean[] bits = hud.glyph((char) (' ' + g));
            // y % 8 and x % 8 give the pixel inside the glyph's 8x8 bitmap, which is stored row by
            // row.
            return bits[(y % 8) * 8 + x % 8];
        }), "png", new File(dir, "hud_font.png"));
        log.append(String.format("%-20s %7s  %2dx%-3d %s%n",
                "hud_font.png", "FONTS01", 8, 8,
                "96 glyphs, space to DEL, 32 to a row"));
    }

    /** A one-bit picture: set bits white, the rest transparent. */
    private static BufferedImage mask(int w, int h, Bit bits) {
        // ARGB is used so that clear bits stay fully transparent instead of black.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, bits.at(x, y) ? 0xFFFFFFFF : 0x00000000);
        return img;
    }

    /**
     * Lets the HUD lambdas answer, per pixel, whether the bit is set.
     */
    private interface Bit { boolean at(int x, int y); }

    private BufferedImage paletteStrip(Palette pal) {
        int sw = 24;
        // The strip holds 16 swatches across in 2 rows, each 24 pixels square, giving 384x48.
        BufferedImage img = new BufferedImage(sw * 16, sw * 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < Palette.SIZE; i++) {
            g.setColor(new Color(pal.opaque[i]));
            // Entry i lands at column i % 16 and row i / 16, so entry 17 is drawn at 24,24. Opaque
            // colours are used so that every entry is visible.
            g.fillRect((i % 16) * sw, (i / 16) * sw, sw, sw);
        }
        g.dispose();
        return img;
    }

    /**
     * Dump the tiles of complex 1 in both candidate addressing orders, to
     * compare by eye.  Output:  raw/tiles_columnmajor.png and
     * raw/tiles_rowmajor.png.
     */
    private void dumpRawTiles() throws IOException
    {
        // Fixed to complex 1 and COLS01.DAT. The block is assembled the same way convertGraphics
        // builds it.
        byte[] block = new byte[GfxLayout.BLOCK_SIZE];
        place(block, GfxLayout.WALLS_A, new File(gfxDir, "WALLS1A.VIR"));
        place(block, GfxLayout.WALLS_B, new File(gfxDir, "WALLS1B.VIR"));
        place(block, GfxLayout.ENEMY_A, new File(gfxDir, "ENEMY1A.VIR"));
        place(block, GfxLayout.ENEMY_B, new File(gfxDir, "ENEMY1B.VIR"));
        place(block, GfxLayout.ITEMS, new File(gfxDir, "ITEMS01.VIR"));
        Palette pal = Palette.load(new File(gfxDir, "COLS01.DAT"));

        File dir = new File(out, "raw");
        Io.mkdirs(dir);

        // The same block is read twice, once per addressing order, giving one atlas each.
        for (boolean colMajor : new boolean[] {true, false})
        {
            VirReader vir = new VirReader(block, colMajor);

            int tiles = 72;
            int cols  = 8;
            // Ceiling division: 72 tiles at 8 per row need 9 rows, so the atlas is 8 * 66 = 528 by
            // 9 * 80 = 720.
            int rows  = (tiles + cols - 1) / cols;
            // Each cell is a 64-pixel tile plus a 2-pixel gap. Rows are 80 high to leave room for
            // the label under each tile.
            int cell  = 64 + 2;

            BufferedImage atlas = new BufferedImage(cols * cell, rows * 80,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = atlas.createGraphics();
            g.setColor(new Color(0x101010));
            g.fillRect(0, 0, atlas.getWidth(), atlas.getHeight());
            g.setFont(new Font("Monospaced", Font.PLAIN, 10));

            for (int t = 0; t < tiles; t++)
            {
                // Tile t is read as 64x64 starting t * 4160 bytes into the block, with opaque
                // colours so every index shows.
                BufferedImage img = vir.extract(t * VirReader.TILE, 64, 64, pal.opaque);
                int px = (t % cols) * cell + 1;
                int py = (t / cols) * 80 + 1;
                g.drawImage(img, px, py, null);
                g.setColor(Color.LIGHT_GRAY);
                // The label's baseline is 76 pixels below the tile's top, under the 64-pixel tile
                // and inside the 80-pixel row.
                g.drawString("tile " + t, px, py + cell + 10);
            }
            g.dispose();

            ImageIO.write(atlas, "png", new File(dir,
                    colMajor ? "tiles_columnmajor.png" : "tiles_rowmajor.png"));
        }
        System.out.println("raw tile atlases written to " + dir);
    }

    /* ==================================================================
     * Maps.
     * ================================================================== */

    private void convertMaps() throws IOException
    {
        // listFiles gives null when the directory is missing or cannot be read.
        File[] files = mapsDir.listFiles();
        if (files == null) {
            System.out.println("no MAPS directory at " + mapsDir);
            return;
        }
        // Sorting fixes the summary order, which listFiles does not guarantee.
        Arrays.sort(files);

        File dir = new File(out, "maps");
        Io.mkdirs(dir);

        int n = 0;
        List<String> summary = new ArrayList<>();
        for (File f : files)
        {
            // Files shorter than 36904 bytes are passed over without a message.
            if (!f.isFile() || f.length() < MapFile.EVENTS_OFF) continue;
            try {
                MapFile map = MapFile.load(f);

                // Each run of characters other than letters, digits, dot, underscore and hyphen
                // becomes one underscore, so "L1 (A).MAP" gives "L1_A_.MAP".
                String base = f.getName().replaceAll("[^A-Za-z0-9._-]+", "_");
                ImageIO.write(MapRenderer.render(map), "png", new File(dir, base + ".png"));
                Io.writeText(new File(dir, base + ".txt"), map.toText());

                summary.add(String.format("%-28s spawn=(%2d,%2d) exit=(%2d,%2d) enemies=%d events=%d",
                        f.getName(), map.spawnX(), map.spawnY(), map.exitX(), map.exitY(),
                        map.enemies().size(), map.events().size()));
                n++;
            } catch (IOException e) {
                System.out.println("  " + f.getName() + ": " + e.getMessage());
            }
        }

        // The index is written even when no map converted.
        Io.writeText(new File(dir, "INDEX.txt"), join(summary));
        System.out.println("maps: " + n + " converted");
    }

    /**
     * Every line, the last one included, ends in a newline.
     */
    private static String join(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String s : lines) sb.append(s).append('\n');
        return sb.toString();
    }

    /* ==================================================================
     * Headerless screens from Data/INTRO: path, width, planes, palette
     * bytes, "ham" for Hold-and-Modify, and a note.
     * ================================================================== */

    private static final String[][] SCREENS = {
        { "INTRO/GFX/MT.raw",            "320", "4",  "32",  "-",  "main title" },
        { "INTRO/GFX/Panel_Hires.rawb",  "640", "4",  "32",  "-",  "hires panel" },
        { "INTRO/GFX/hangar.rawb",       "320", "6", "128",  "-",  "hangar, Polish" },
        { "INTRO/GFX/Hangar_ENG.rawb",   "320", "6", "128",  "-",  "hangar, English" },
        { "INTRO/GFX/MAPKA.rawb",        "320", "6", "128",  "-",  "the complex map" },
        { "INTRO/GFX/cytadela.rawb",     "320", "6", "128",  "ham","cover art, Hold-and-Modify" },
        { "INTRO/GFX/dysk.rawb",         "320", "6",  "64",  "-",  "disk prompt, Polish" },
        { "INTRO/GFX/dysk.ENG.rawb",     "320", "6",  "64",  "-",  "disk prompt, English" },
        { "INTRO/STORE/zabity.rawb",     "320", "5",  "64",  "-",  "the death picture" },
        { "INTRO/STORE/zabpanel.raw",    "320", "4",  "32",  "-",  "death panel, Polish" },
        { "INTRO/STORE/zabpanel_ENG.raw","320", "4",  "32",  "-",  "death panel, English" },
    };

    /**
     * Renders each SCREENS entry that exists under dataRoot into screens/ and logs its size.
     */
    private void convertScreens(File dataRoot, File out) throws IOException
    {
        File dst = new File(out, "screens");
        Io.mkdirs(dst);

        StringBuilder log = new StringBuilder();
        log.append("# headerless screens from Data/INTRO\n");
        log.append("file                      size       planes  note\n");

        int written = 0;
        for (String[] s : SCREENS)
        {
            File src = new File(dataRoot, s[0]);
            // Absent files are skipped silently, while load errors are reported.
            if (!src.isFile()) continue;

            // The table columns are text and are parsed per row: width, plane count, palette bytes
            // and the HAM marker.
            int width       = Integer.parseInt(s[1]);
            int planes      = Integer.parseInt(s[2]);
            int paletteBytes= Integer.parseInt(s[3]);
            boolean ham     = "ham".equals(s[4]);

            try {
                RawScreen screen = RawScreen.load(src, width, planes, paletteBytes);
                // Only the row marked "ham" goes through Hold-and-Modify decoding; the rest use
                // plain palette lookup.
                int[] px = ham ? screen.hamPixels() : screen.pixels();

                // The image size comes from the loaded screen, so its height is whatever RawScreen
                // derives, not a table value.
                BufferedImage img = new BufferedImage(screen.width, screen.height,
                        BufferedImage.TYPE_INT_ARGB);
                for (int y = 0; y < screen.height; y++)
                    for (int x = 0; x < screen.width; x++)
                        img.setRGB(x, y, px[y * screen.width + x]);

                // Drops the last extension and lowercases the rest, so "Hangar_ENG.rawb" becomes
                // "hangar_eng.png" and "dysk.ENG.rawb" becomes "dysk.eng.png".
                String name = src.getName().replaceAll("\\.[^.]+$", "").toLowerCase() + ".png";
                ImageIO.write(img, "png", new File(dst, name));
                written++;

                log.append(String.format("%-24s %4dx%-4d  %d       %s%n",
                        name, screen.width, screen.height, planes, s[5]));
            } catch (IOException e) {
                System.out.println("screens: " + src.getName() + " skipped, " + e.getMessage());
            }
        }

        /* The cursor used on the map screen. */
        written += writeArrow(dataRoot, dst, log);

        Io.writeText(new File(dst, "INDEX.txt"), log.toString());
        System.out.printf("screens: %d written%n", written);
    }

    /** The map screen's arrow, drawn on the MAPKA palette, transparent at 0. */
    private int writeArrow(File dataRoot, File dst, StringBuilder log) throws IOException
    {
        // Returns the number of images written, 0 or 1, which convertScreens adds to its count.
        File src = new File(dataRoot, "INTRO/GFX/strzalka.rawb");
        File mapka = new File(dataRoot, "INTRO/GFX/MAPKA.rawb");
        // Both files are needed, since the colours come from MAPKA.
        if (!src.isFile() || !mapka.isFile()) return 0;

        /* The arrow carries no palette of its own. */
        int[] palette = RawScreen.load(mapka, 320, 6, 128).palette;
        // The arrow is 16 wide with 6 planes and no palette bytes. MAPKA was loaded with the same
        // 320, 6, 128 as its SCREENS row.
        RawScreen arrow = RawScreen.load(src, 16, 6, 0);
        int[] idx = arrow.indices();

        BufferedImage img = new BufferedImage(arrow.width, arrow.height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < arrow.height; y++)
            for (int x = 0; x < arrow.width; x++) {
                int v = idx[y * arrow.width + x];
                // Index 0 becomes fully transparent. Other indices are masked to 6 bits, which
                // stays within 64 palette entries.
                img.setRGB(x, y, v == 0 ? 0 : palette[v & 0x3F]);
            }
        ImageIO.write(img, "png", new File(dst, "arrow.png"));

        log.append(String.format("%-24s %4dx%-4d  %d       %s%n",
                "arrow.png", arrow.width, arrow.height, 6, "MAPA cursor, map palette"));
        return 1;
    }


    /* ==================================================================
     * Intro.
     * ================================================================== */

    private void convertIntro(File dataRoot) throws IOException
    {
        // Animations are read from INTRO/ANIM2 under dataRoot, beside GAME.
        File animDir = new File(dataRoot, "INTRO/ANIM2");
        File outDir = new File(out, "intro");
        Io.mkdirs(outDir);

        StringBuilder log = new StringBuilder("name        size      planes  frames\n");

        /* The animations, one directory of frames each. */
        File[] anims = animDir.listFiles();
        if (anims != null) {
            Arrays.sort(anims);
            for (File f : anims) {
                // Files ending in .k are passed over; every other file is tried as an animation.
                if (!f.isFile() || f.getName().endsWith(".k")) continue;
                try {
                    AnimReader anim = AnimReader.load(f);
                    File frames = new File(outDir, f.getName());
                    Io.mkdirs(frames);
                    for (int i = 0; i < anim.frameCount(); i++)
                        ImageIO.write(anim.frame(i), "png",
                                new File(frames, String.format("%03d.png", i)));
                    log.append(String.format("%-10s  %4dx%-4d  %6d  %6d%n",
                            f.getName(), anim.width, anim.height, anim.planes, anim.frameCount()));
                    System.out.printf("intro %s: %d frames%n", f.getName(), anim.frameCount());
                } catch (IOException e) {
                    System.out.println("  " + f.getName() + ": " + e.getMessage());
                }
            }
        }

        /* IFF artwork; files that fail to load are skipped. */
        int art = 0;
        // All three directories feed one intro/art folder, and the single art counter covers them
        // all.
        for (String dir : new String[] { "INTRO/ART_INNE", "GAME/Gfx_IFF", "GAME/ScreenShots" })
        {
            File src = new File(dataRoot, dir);
            File[] files = src.listFiles();
            // A missing directory is skipped.
            if (files == null) continue;
            Arrays.sort(files);
            File dst = new File(outDir, "art");
            Io.mkdirs(dst);
            for (File f : files) {
                if (!f.isFile()) continue;
                try {
                    // Any file that IffReader rejects with an IOException is skipped without a
                    // message and not counted.
                    IffReader iff = IffReader.load(f);
                    String base = f.getName().replaceAll("[^A-Za-z0-9._-]+", "_");
                    ImageIO.write(iff.toImage(), "png", new File(dst, base + ".png"));
                    art++;
                } catch (IOException e) { /* not an IFF picture */ }
            }
        }

        // The index lists only the animations; artwork is reported only as a count on the console.
        Io.writeText(new File(outDir, "INDEX.txt"), log.toString());
        System.out.println("intro: " + art + " artwork images");
    }

    /* ==================================================================
     * Sounds.
     * ================================================================== */

    private void convertSounds() throws IOException
    {
        // ST.DAT under Store is the first source, and each sound is a slice of that one file.
        File st = new File(storeDir, "ST.DAT");
        File dir = new File(out, "sounds");
        Io.mkdirs(dir);

        StringBuilder log = new StringBuilder("name       offset  length  period   rate\n");

        // null stands for "no ST.DAT" and sends every sound to its own file.
        byte[] samples = st.isFile() ? Io.readAll(st) : null;
        int n = 0;
        for (SoundTable.Sfx s : SoundTable.ALL)
        {
            byte[] pcm;
            int off;
            // A sound uses ST.DAT only when its whole range fits. With offset 1000 and length 500,
            // the file needs at least 1500 bytes, or the sound falls back.
            if (samples != null && s.offset + s.length <= samples.length) {
                pcm = samples;
                off = s.offset;
            } else {
                /* Fall back to the sound's own file. */
                File alt = new File(soundsDir, s.name + ".snd");
                // With neither source the sound is reported and left out of both the log and the
                // count.
                if (!alt.isFile()) { System.out.println("  no source for " + s.name); continue; }
                pcm = Io.readAll(alt);
                // A .snd file is read from its start, with the length still taken from the table.
                off = 0;
            }

            // The rate passed in is the one that SoundTable derives for the sound.
            Io.write(new File(dir, s.name + ".wav"),
                    SoundTable.toWav(pcm, off, s.length, s.sampleRate()));
            // The table's offset is logged even when the bytes came from a .snd file. The period
            // prints as four hex digits.
            log.append(String.format("%-10s %6d  %6d  0x%04x  %5d%n",
                    s.name, s.offset, s.length, s.period, s.sampleRate()));
            n++;
        }

        Io.writeText(new File(dir, "INDEX.txt"), log.toString());
        System.out.println("sounds: " + n + " WAV files written"
                + (samples == null ? " (from Sounds/*.snd, ST.DAT not found)" : " (from ST.DAT)"));
    }
}
