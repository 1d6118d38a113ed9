/*
 * Runs each tool through its main or its loader on the generated test data, then checks the files
 * it writes or the text it prints. Tests that call a main wrap it in output, which swaps
 * System.out for a buffer and returns what was printed. png asserts that an image file exists
 * before reading it. Two tests check the converter's output tree and its single-step flags. The
 * others cover the map inspector, the IFF and ANIM readers, the mapping prober and the Hold row
 * decoder.
 */
package citadel.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import citadel.TestData;
import citadel.core.Io;
import citadel.core.Palette;
import citadel.core.SoundTable;
import citadel.core.VirReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tools, each through its own main or loader, on the generated data. */
class ToolsTest {

    /**
     * Its run may throw checked exceptions, so a lambda that calls a tool's main, which throws
     * Exception, can be passed to output.
     */
    interface Main { void run() throws Exception; }

    /**
     * The PrintStream autoflushes, and the old stream is restored in finally even when main
     * throws, so a failing tool cannot leave later tests printing into this buffer. The bytes are
     * decoded with the platform default charset.
     */
    static String output(Main main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    static BufferedImage png(File root, String path) throws Exception {
        File f = new File(root, path);
        // The path is the assertion message, so a missing file fails by name rather than inside
        // ImageIO.
        assertTrue(f.isFile(), path);
        return ImageIO.read(f);
    }

    @Test
    void convertWritesWhatTheGameLoads() throws Exception {
        // The same file sizes are checked in all eight complex folders.
        File out = TestData.assets();
        for (int c = 1; c <= 8; c++) {
            assertEquals(64, png(out, "gfx/complex" + c + "/wall_26.png").getWidth());
            assertEquals(32, png(out, "gfx/complex" + c + "/enemy2_23.png").getWidth());
            assertEquals(48, png(out, "gfx/complex" + c + "/bomb_05.png").getWidth());
            assertEquals(200, png(out, "gfx/complex" + c + "/hud.png").getHeight());
            assertEquals(160, png(out, "gfx/complex" + c + "/hud_digits.png").getWidth());
            assertEquals(80, png(out, "gfx/complex" + c + "/hud_small_digits.png").getWidth());
            assertEquals(256, png(out, "gfx/complex" + c + "/hud_font.png").getWidth());
            assertTrue(new File(out, "gfx/complex" + c + "/palette.txt").isFile());
        }
        assertTrue(new File(out, "gfx/complex1/object_27.png").isFile());
        // The object tiles stop at index 27, so no tile 28 may be written.
        assertFalse(new File(out, "gfx/complex1/object_28.png").exists(), "past the end of the block");

        // A wall pixel carries its complex's colour for the index the packed block holds there.
        File vir = new File(TestData.data(), "GAME/Gfx_VIR");
        // The expected colour of each sampled pixel comes from the packed wall block itself, read
        // through VirReader at tile 12's offset and mapped through complex 3's palette, so the PNG
        // must match the reader's index-to-colour path.
        Palette pal = Palette.load(new File(vir, "COLS03.DAT"));
        byte[] walls = Io.readAll(new File(vir, "WALLS3A.VIR"));
        VirReader reader = new VirReader(walls, true);
        BufferedImage wall = png(out, "gfx/complex3/wall_12.png");
        for (int[] xy : new int[][] {{0, 0}, {9, 3}, {40, 63}})
            assertEquals(pal.opaque[reader.pixel(12 * VirReader.TILE, xy[0], xy[1])], wall.getRGB(xy[0], xy[1]));
        // The unsigned shift isolates the alpha byte without sign extension, so an opaque pixel
        // would give 255 and a clear one 0.
        assertEquals(0, png(out, "gfx/complex3/item_00.png").getRGB(0, 0) >>> 24, "sprites keep index 0 clear");

        String index = new String(Io.readAll(new File(out, "maps/INDEX.txt")));
        // One index line per map file.
        assertEquals(26, index.lines().count());
        assertTrue(index.contains("LEVEL01A.MAP                 spawn=( 1, 3) exit=(26, 3) enemies=2 events=3"), index);
        assertTrue(new String(Io.readAll(new File(out, "maps/LEVEL01A.MAP.txt"))).contains("T teleport"));
        assertTrue(new File(out, "maps/LEVEL08A.MAP.png").isFile());

        for (SoundTable.Sfx s : SoundTable.ALL) {
            ByteBuffer wav = ByteBuffer.wrap(Io.readAll(new File(out, "sounds/" + s.name + ".wav")))
                    .order(ByteOrder.LITTLE_ENDIAN);
            // These are little-endian WAV header fields: byte 24 holds the sample rate and byte 40
            // the size of the data chunk, which must equal the sound's table length.
            assertEquals(s.sampleRate(), wav.getInt(24));
            assertEquals(s.length, wav.getInt(40));
        }
        for (String anim : new String[] {"start", "kabina", "explozycja"})
            assertEquals(5, new File(out, "intro/" + anim).list().length);
        assertEquals(320, png(out, "intro/art/Plansza_Tytulowa.iff.png").getWidth());
        assertEquals(200, png(out, "screens/mapka.png").getHeight());
        assertEquals(640, png(out, "screens/panel_hires.png").getWidth());
        assertEquals(16, png(out, "screens/arrow.png").getWidth());
        assertTrue(new File(out, "screens/hangar_eng.png").isFile() && new File(out, "screens/zabity.png").isFile());
    }

    @Test
    void convertFlagsRunTheirStepsAlone(@TempDir File dir) throws Exception {
        String data = TestData.data().getPath();
        File sounds = new File(dir, "sounds");
        // With --sounds, only the sounds folder may appear under the output root, and it must hold
        // one file per sound.
        output(() -> Convert.main(new String[] {data, sounds.getPath(), "--sounds"}));
        assertEquals(1, sounds.list().length);
        assertEquals(26, new File(sounds, "sounds").list().length);
        File raw = new File(dir, "raw");
        output(() -> Convert.main(new String[] {data, raw.getPath(), "--raw"}));
        BufferedImage atlas = png(raw, "raw/tiles_columnmajor.png");
        assertEquals(528, atlas.getWidth());
        assertTrue(new File(raw, "raw/tiles_rowmajor.png").isFile());
        // --raw writes only the raw atlases, and no gfx tree.
        assertFalse(new File(raw, "gfx").exists());
    }

    @Test
    void inspectPrintsTheCellsAround() throws Exception {
        String map = TestData.map("LEVEL01A").getPath();
        // The arguments are map, x, y and a third number that sets how far around the cell is
        // printed. The cell itself is marked "<=".
        String near = output(() -> Inspect.main(new String[] {map, "13", "3", "1"}));
        assertTrue(near.contains("(13, 3) <=  N=wall5  E=wall18[CLOSED]  S=wall5  BLOCKED"), near);
        assertTrue(near.contains("(14, 3)  W=wall18[CLOSED]"), near);
        String room = output(() -> Inspect.main(new String[] {map, "4", "3", "2"}));
        assertTrue(room.contains("N=wall1(mirror)"), room);
        assertTrue(room.contains("[blood1]"));
        String columns = output(() -> Inspect.main(new String[] {map, "17", "2", "3"}));
        assertTrue(columns.contains("(10, 5)") == false && columns.contains("column=4 -> column_3 FULL"), columns);
        assertTrue(columns.contains("corpse=1") && columns.contains("column=18 -> column_17 LOWERED"));
        String corner = output(() -> Inspect.main(new String[] {map, "1", "1", "3"}));
        // Around (1, 1) with 3, the printout must begin at ( 0, 0) and show no negative
        // coordinate, so the range is cut at the map edge.
        assertTrue(corner.contains("(-") == false && corner.contains("( 0, 0)") && corner.contains("item=2 -> item_1"));
        assertTrue(output(() -> Inspect.main(new String[] {map, "5", "1", "0"})).contains("S=wall1[plaque1]"));
        String rooms = output(() -> Inspect.main(new String[] {map, "10", "4", "1"}));
        assertTrue(rooms.contains("N=wall22[switch]") && rooms.contains("enemy slot") == false);
        assertTrue(output(() -> Inspect.main(new String[] {map, "11", "2", "0"})).contains("enemy slot 1"));
        // With only the map given, the usage text is printed.
        assertTrue(output(() -> Inspect.main(new String[] {map})).startsWith("usage: Inspect"));
    }

    @Test
    void iffReaderWritesPngsBeside(@TempDir File dir) throws Exception {
        // The files are copied to a temp folder because IffReader.main writes each PNG beside its
        // input, as name plus ".png".
        File art = new File(TestData.data(), "INTRO/ART_INNE");
        for (String name : new String[] {"Plansza_Tytulowa.iff", "ham_test.iff", "halfbrite_test.iff"})
            Files.copy(new File(art, name).toPath(), new File(dir, name).toPath());
        output(() -> IffReader.main(new String[] {new File(dir, "Plansza_Tytulowa.iff").getPath(),
                new File(dir, "ham_test.iff").getPath(), new File(dir, "halfbrite_test.iff").getPath()}));

        IffReader title = IffReader.load(new File(dir, "Plansza_Tytulowa.iff"));
        BufferedImage png = png(dir, "Plansza_Tytulowa.iff.png");
        assertEquals(200, png.getHeight());
        // Pixel (163, 87) lies in 32-wide column 5 and 40-high row 2. The expected index is 1 + (5
        // + 4) % 31 = 10, and this pixel comes from the packed (PackBits) body.
        assertEquals(title.palette[1 + (5 + 2 * 2) % 31], png.getRGB(5 * 32 + 3, 2 * 40 + 7), "PackBits body");

        IffReader ham = IffReader.load(new File(dir, "ham_test.iff"));
        assertTrue(ham.ham);
        BufferedImage hamPng = png(dir, "ham_test.iff.png");
        // In a 6-plane HAM byte, the top two bits select the operation, and 3 means modify green.
        // The low four bits become the new green, scaled by 17, so 15 gives 0xFF.
        int v = ham.indices[2] & 0xFF;       // x = 2: modify green
        assertEquals(3, v >> 4);
        assertEquals((v & 15) * 17, hamPng.getRGB(2, 0) >> 8 & 0xFF);

        IffReader ehb = IffReader.load(new File(dir, "halfbrite_test.iff"));
        assertFalse(ehb.ham);
        // In extra-half-brite mode, entries 32 to 63 are entries 0 to 31 at half brightness.
        // Masking with 0xFEFEFE first stops each channel's low bit from shifting into the channel
        // below. For example, 0x112233 becomes 0x102232 and then 0x081119.
        for (int i = 0; i < 32; i++)
            assertEquals((ehb.palette[i] & 0xFEFEFE) >> 1, ehb.palette[32 + i] & 0xFFFFFF, "half-brite " + i);
        // Index 41 is above 31, so the PNG must show the halved copy of the palette.
        assertEquals(ehb.palette[41], png(dir, "halfbrite_test.iff.png").getRGB(200, 0));
    }

    @Test
    void animReaderWritesEveryFrame(@TempDir File dir) throws Exception {
        for (String name : new String[] {"start", "kabina"}) {
            File copy = new File(dir, name);
            Files.copy(new File(TestData.data(), "INTRO/ANIM2/" + name).toPath(), copy.toPath());
            output(() -> AnimReader.main(new String[] {copy.getPath()}));
            AnimReader anim = AnimReader.load(copy);
            // The first ILBM frame plus four deltas gives five frames, each written as 000.png to
            // 004.png.
            assertEquals(5, anim.frameCount());
            assertEquals(5, new File(dir, name + "_frames").list().length);
            int which = name.equals("start") ? 1 : 2;
            for (int f = 0; f < 5; f++) {
                BufferedImage frame = png(dir, name + "_frames/" + String.format("%03d.png", f));
                // Frame f's bar fills 16-pixel column f * 4 + which, and 5 samples inside it. For
                // start (which 1) at frame 2, this gives column 9 and x 149. The previous frame's
                // bar was four columns (64 pixels) to the left, so checking that spot proves the
                // delta erased the old bar as well as drawing the new one.
                int barX = (f * 4 + which) * 16 + 5;
                assertEquals(anim.palette[15], frame.getRGB(barX, 100), "frame " + f + " has its bar");
                if (f > 0) assertNotEquals(anim.palette[15], frame.getRGB(barX - 64, 100), "the old bar is gone");
            }
        }
    }

    @Test
    void probeMappingFindsTheGamesTransform() throws Exception {
        File data = TestData.data();
        String out = output(() -> ProbeMapping.main(new String[] {
            new File(data, "GAME/Gfx_VIR/WALLS1A.VIR").getPath(),
            new File(data, "GAME/Gfx_IFF/WALLS1A_tiles.iff").getPath()}));
        // ProbeMapping prints a match rate per candidate byte transform. Only the bit-reversed top
        // five bits may reach 100%.
        assertTrue(out.contains("reverse5(byte>>3)      : 100.00%"), out);
        assertFalse(out.contains("byte&31                : 100.00%"));
    }

    @Test
    void holdDecodesBothDepths() {
        int[] palette = {0xFF102030, 0xFFFFFFFF};
        int[] out = new int[4];
        // The row starts from palette entry 0 as its previous colour. 0x1F modifies blue to 15
        // (0xFF), 0x21 then modifies red to 1 (0x11), 0x01 loads palette entry 1 (white), and 0x30
        // modifies green to 0.
        Hold.decodeRow(new byte[] {0x10 | 0x0F, 0x20 | 0x01, 0x01, 0x30}, 0, 4, palette, 6, out);
        assertEquals(0xFF1020FF, out[0]);
        assertEquals(0xFF1120FF, out[1]);
        assertEquals(0xFFFFFFFF, out[2]);
        assertEquals(0xFFFF00FF, out[3]);
        // At depth 8 the top two bits again select the operation. 0x80 modifies red with the
        // six-bit value 63, which gives full red 0xFF on top of entry 0's green and blue.
        Hold.decodeRow(new byte[] {(byte) (0x80 | 63)}, 0, 1, palette, 8, out);
        assertEquals(0xFFFF2030, out[0]);
        // isHam is true here only with the HAM flag at depth 6; depth 5, or no flag, gives false.
        assertTrue(Hold.isHam(Hold.HAM, 6) && !Hold.isHam(Hold.HAM, 5) && !Hold.isHam(0, 6));
    }
}
