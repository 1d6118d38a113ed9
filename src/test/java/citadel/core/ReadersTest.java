/*
 * Runs each data reader over the generated files and checks what it decodes, in some cases against
 * words read straight from the bytes with Io. Several tests also cut a file short or ask for a
 * wrong size and expect an IOException. file() resolves a path inside the generated Data folder.
 */
package citadel.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import citadel.TestData;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The file readers on the generated data. */
class ReadersTest {

    static File file(String path) throws Exception {
        return new File(TestData.data(), path);
    }

    @Test
    void mapEvents() throws Exception {
        // The three events are the teleport, the button with its on-release section, and a card
        // reader with colour R.
        MapFile map = MapFile.load(TestData.map("LEVEL01A"));
        List<String> ev = map.events();
        assertEquals(3, ev.size());
        assertTrue(ev.get(0).contains("from (17, 3) -> (23, 3)"), ev.get(0));
        assertTrue(ev.get(1).startsWith("G button      (10, 5) wall=N"));
        assertTrue(ev.get(1).contains("-- on release --\n      SB set block"), ev.get(1));
        assertTrue(ev.get(2).contains("colour=R"));
        assertEquals(2, map.enemies().size());
        assertTrue(map.enemies().get(1).isSecondSpecies());

        // Level turns the map's events into teleports and triggers. The button's fourth command is
        // SET_ITEM 17, the medikit GameStateTest finds in 12, 6. Only its last command is flagged
        // onRelease.
        Level level = new Level(map);
        assertEquals(1, level.teleports().size());
        assertEquals(23, level.teleports().get(0).toX);
        Level.Trigger button = level.triggers().get(0);
        assertEquals(Level.NORTH_DIR, button.dir);
        assertFalse(button.isCardReader());
        assertEquals(6, button.commands.size());
        assertEquals(Level.Command.SET_ITEM, button.commands.get(3).code);
        assertEquals(17, button.commands.get(3).param);
        assertFalse(button.commands.get(4).onRelease);
        assertTrue(button.commands.get(5).onRelease);
        Level.Trigger reader = level.triggers().get(1);
        assertTrue(reader.isCardReader());
        assertEquals(1, reader.cardColour);
        assertEquals(Level.EAST_DIR, reader.commands.get(0).dir);

        // A map cut off at EVENTS_OFF reads as having no events, but one cut to 1000 bytes is
        // refused when loaded.
        byte[] bare = Arrays.copyOf(map.raw, MapFile.EVENTS_OFF);
        assertTrue(new MapFile("bare", bare).events().isEmpty());
        File tooShort = File.createTempFile("short", ".MAP");
        tooShort.deleteOnExit();
        Io.write(tooShort, Arrays.copyOf(map.raw, 1000));
        assertThrows(IOException.class, () -> MapFile.load(tooShort));
    }

    @Test
    void levelCellDecoding() throws Exception {
        Level l = Level.load(TestData.map("LEVEL01A"));
        assertEquals(Level.DoorState.CLOSED, l.doorState(7, 3, Level.EAST_DIR));
        assertEquals(Level.DoorState.CLOSED, l.doorState(14, 3, Level.WEST_DIR));
        assertFalse(l.isPassable(7, 3, Level.EAST_DIR));
        assertTrue(l.isPassable(2, 2, Level.EAST_DIR));
        assertFalse(l.isPassable(2, 1, Level.SOUTH_DIR));
        // setWallValue rewrites a face in place: 0x20 gives a passable door and 0x22 a closed,
        // moving one.
        l.setWallValue(7, 3, Level.EAST_DIR, 0x20);
        assertTrue(l.isPassable(7, 3, Level.EAST_DIR), "an open door");
        l.setWallValue(7, 3, Level.EAST_DIR, 0x22);
        assertFalse(l.isPassable(7, 3, Level.EAST_DIR), "a moving door");
        assertTrue(l.isSwitch(10, 5, Level.NORTH_DIR));
        assertEquals(21, l.wallSprite(10, 5, Level.NORTH_DIR));
        assertTrue(l.wallMirrored(4, 5, Level.NORTH_DIR));
        assertEquals(3, l.wallValue(4, 5, Level.NORTH_DIR), "texture 1, mirrored");
        assertEquals(1, l.wallBlood(3, 5, Level.NORTH_DIR));
        assertEquals(1, l.wallPlaque(5, 1, Level.SOUTH_DIR));
        assertEquals(3, l.wallPlaque(6, 1, Level.SOUTH_DIR));
        assertEquals(1, l.corpse(16, 5));
        assertEquals(0, l.column(16, 5));
        assertTrue(l.isBlocked(13, 3));
        assertEquals(1, l.enemyRef(11, 2));
        assertEquals(0, l.enemySpawns().get(0).species);
        assertEquals(1, l.enemySpawns().get(1).species);
        assertFalse(l.enemyTemplates[1].vulnerableTo(GameState.SHOT_BULLET));
        assertTrue(l.enemyTemplates[1].vulnerableTo(GameState.SHOT_ROCKET));
        // The player starts facing 256, the value GameStateTest calls EAST.
        assertEquals(256, l.spawnFacing);
        assertEquals(GfxLayout.ColumnKind.RAISED, GfxLayout.columnKind(l.column(18, 1)));
        assertEquals(GfxLayout.ColumnKind.LOWERED, GfxLayout.columnKind(l.column(19, 1)));
    }

    @Test
    void paletteReplicatesTwelveBitColours() throws Exception {
        File f = file("GAME/Gfx_VIR/COLS01.DAT");
        byte[] raw = Io.readAll(f);
        Palette p = Palette.load(f);
        for (int i = 0; i < Palette.SIZE; i++) {
            int v = Io.u16(raw, i * 2);
            // Each 12-bit word holds red, green and blue nibbles, and each is widened by
            // multiplying by 0x11, so a nibble of 0xA becomes 0xAA, under a fixed 0xFF alpha.
            int want = 0xFF000000 | ((v >> 8) & 15) * 0x110000 | ((v >> 4) & 15) * 0x1100 | (v & 15) * 0x11;
            assertEquals(want, p.opaque[i]);
        }
        // In the keyed palette, entry 0 becomes fully transparent 0 while other entries equal the
        // opaque ones.
        assertEquals(0, p.keyed[0]);
        assertEquals(p.opaque[5], p.keyed[5]);
        File half = File.createTempFile("cols", ".DAT");
        half.deleteOnExit();
        Io.write(half, Arrays.copyOf(raw, 40));
        assertThrows(IOException.class, () -> Palette.load(half));
    }

    @Test
    void rawScreenHeightsAndHam() throws Exception {
        RawScreen death = RawScreen.load(file("INTRO/STORE/zabity.rawb"), 320, 5, 64);
        // At width 320 the death screen comes out 200 rows high with 32 palette colours. The same
        // file read as 336 wide is rejected.
        assertEquals(200, death.height);
        assertEquals(32, death.palette.length);
        assertThrows(IOException.class, () -> RawScreen.load(file("INTRO/STORE/zabity.rawb"), 336, 5, 64));

        RawScreen cover = RawScreen.load(file("INTRO/GFX/cytadela.rawb"), 320, 6, 128);
        int[] idx = cover.indices(), ham = cover.hamPixels();
        int y = 7, at = y * 320;
        assertEquals(cover.palette[idx[at]], ham[at], "a row starts from a palette entry");
        for (int x = 1; x < 6; x++) {
            int v = idx[at + x], before = ham[at + x - 1], now = ham[at + x];
            // This is HAM decoding. The high bits of an index pick the colour to change: 1 for
            // blue (shift 0), 2 for red (shift 16), otherwise green (shift 8). The low nibble
            // times 17 replaces that byte, so index 0x2A sets red to 0xAA and keeps green and blue
            // from the left neighbour.
            int shift = (v >> 4) == 1 ? 0 : (v >> 4) == 2 ? 16 : 8;
            assertEquals((v & 15) * 17, now >> shift & 0xFF, "the modified component");
            assertEquals(before & ~(0xFF << shift), now & ~(0xFF << shift), "the others held");
        }
    }

    @Test
    void bombStages() throws Exception {
        // Every two warhead sections raise the stage by one, from -2 at stage 0 to -12 at stage 5.
        // Counts outside that range, 0 or -13, give -1.
        assertEquals(0, BombGfx.stageFor(-2));
        assertEquals(1, BombGfx.stageFor(-4));
        assertEquals(5, BombGfx.stageFor(-12));
        assertEquals(-1, BombGfx.stageFor(0));
        assertEquals(-1, BombGfx.stageFor(-13));
        BombGfx bomb = BombGfx.loadFrom(TestData.data());
        int previous = -1;
        for (int s = 0; s < BombGfx.STAGES; s++) {
            int lit = 0;
            // Counts pixels equal to 9 in each stage, and each stage must have more than the one
            // before.
            for (int v : bomb.pixels(s)) if (v == 9) lit++;
            assertTrue(lit > previous, "each stage lights more of the bomb");
            previous = lit;
        }
    }

    @Test
    void hudGlyphsDigitsAndPanel() throws Exception {
        HudGfx hud = HudGfx.loadFrom(file("GAME/Gfx_VIR"));
        assertTrue(count(hud.glyph('A')) > 0);
        assertFalse(Arrays.equals(hud.glyph('A'), hud.glyph('B')));
        // A space and a char outside the font both give an empty glyph rather than an error.
        assertEquals(0, count(hud.glyph(' ')));
        assertEquals(0, count(hud.glyph((char) 200)));
        assertFalse(Arrays.equals(hud.digit(1), hud.digit(7)));
        assertFalse(Arrays.equals(hud.smallDigit(3), hud.smallDigit(8)));
        int[] panel = hud.panel();
        // The panel is 320 wide and row-major. It is 0 inside the view window at (100, 100) and
        // drawn at (2, 180).
        assertEquals(0, panel[100 * 320 + 100], "the view window");
        assertNotEquals(0, panel[180 * 320 + 2]);
    }

    @Test
    void kaneFontSlots() throws Exception {
        KaneFont font = KaneFont.loadFrom(TestData.data());
        // Space is slot 0, '?' slot 31 and 'A' slot 32. '@' borrows the '?' slot, and char 20,
        // below space, has no slot and gives -1.
        assertEquals(96, font.glyphs());
        assertEquals(0, font.indexOf(' '));
        assertEquals(31, font.indexOf('?'));
        assertEquals(31, font.indexOf('@'), "'@' has no slot of its own");
        assertEquals(32, font.indexOf('A'));
        assertEquals(-1, font.indexOf((char) 20));
        assertArrayEquals(font.glyph('?'), font.glyph('@'));
        assertFalse(Arrays.equals(font.glyph('A'), font.glyph('B')), "interleaved pair told apart");
        assertTrue(count(font.glyph('W')) > 0);
    }

    @Test
    void chaosAndWeaponChangeFramesCoverTheirAreas() throws Exception {
        ChaosTable chaos = ChaosTable.loadFrom(TestData.data());
        assertTrue(chaos.isPermutation());
        // The chaos frames together may paint each cell of the 80 by 64 area at most once.
        boolean[] painted = new boolean[80 * 64];
        for (int f = 0; f < ChaosTable.FRAMES; f++)
            for (int[] xy : chaos.frame(f)) {
                int i = xy[1] * 80 + xy[0];
                assertFalse(painted[i]);
                painted[i] = true;
            }
        WeaponChange wc = WeaponChange.loadFrom(TestData.data());
        assertTrue(wc.isPermutation());
        boolean[] cells = new boolean[WeaponChange.SIZE];
        for (int f = 0; f < WeaponChange.FRAMES; f++)
            for (int[] xy : wc.frame(f)) {
                assertTrue(xy[0] < WeaponChange.WIDTH && xy[1] < WeaponChange.HEIGHT);
                // WeaponChange entries pack x in the low 5 bits and y above them on a 32-wide
                // grid. Frame 0 starts from the last entry, so that entry unpacks to frame(0)[0].
                assertFalse(cells[xy[1] * 32 + xy[0]]);
                cells[xy[1] * 32 + xy[0]] = true;
            }
        int last = wc.entry(WeaponChange.SIZE - 1);
        assertArrayEquals(new int[] {last & 31, last >> 5}, wc.frame(0)[0], "read from the end");
    }

    @Test
    void soundToWav() throws Exception {
        byte[] st = Io.readAll(file("GAME/Store/ST.DAT"));
        SoundTable.Sfx door = SoundTable.ALL[SoundTable.DOOR1];
        byte[] wav = SoundTable.toWav(st, door.offset, door.length, door.sampleRate());
        // The WAV header is 44 bytes, little-endian, with the sample rate at byte 24 and the data
        // length at byte 40.
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "ISO-8859-1"));
        assertEquals(4263, door.sampleRate());
        assertEquals(4263, b.getInt(24));
        assertEquals(door.length, b.getInt(40));
        assertEquals(44 + door.length, wav.length);
        // Signed 8-bit samples become unsigned by adding 128, so -128 becomes 0 and 0 becomes 128.
        for (int i = 0; i < 50; i++) assertEquals((st[door.offset + i] + 128) & 0xFF, wav[44 + i] & 0xFF);
        // Asking for 100 bytes 10 from the end yields only the 10 that exist.
        byte[] cut = SoundTable.toWav(st, st.length - 10, 100, 8000);
        assertEquals(10, ByteBuffer.wrap(cut).order(ByteOrder.LITTLE_ENDIAN).getInt(40), "clipped to the data");
    }

    static int count(boolean[] bits) {
        int n = 0;
        for (boolean b : bits) if (b) n++;
        return n;
    }
}
