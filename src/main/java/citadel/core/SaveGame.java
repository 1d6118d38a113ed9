/*
 * Keeps a whole campaign save file in memory as one byte array and moves game progress in and out
 * of it. The file has six fixed blocks; player slots 0..4 map to blocks 1..5 through base, and
 * block 0 is only filled by empty. Every numeric field is a two-byte word at a fixed offset inside
 * a block, written high byte first by putWord and read back by word. store and storeMap fill a
 * slot from the running game and map, restore and restoreMap copy a slot back, and save writes the
 * whole array to disk.
 */
package citadel.core;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The campaign save file: 768 bytes, six 128-byte blocks.
 * Slot n lives in the block starting at [(slot + 1) * 128].
 */
public final class SaveGame {

    public static final int BLOCK = 128;
    public static final int SLOT_COUNT = 5;
    /**
     * With SLOT_COUNT of 5 this covers block 0 plus the five slot blocks, and both empty and the
     * padding in load depend on it.
     */
    public static final int FILE_SIZE = BLOCK * (SLOT_COUNT + 1);  // 768

    // block offsets
    private static final int OFF_SIZE      = 0;
    private static final int OFF_FLOOR     = 2;
    private static final int OFF_DETAILS   = 4;
    private static final int OFF_ENERGY    = 6;
    private static final int OFF_WARHEAD   = 8;
    private static final int OFF_KILLED    = 10;
    private static final int OFF_TIME      = 12;
    private static final int OFF_GUNS      = 14;  // 6 x 6 bytes: condition, per-pickup, ammo
    private static final int OFF_DIFFICULTY = 50;
    private static final int OFF_COMPLEX   = 60;
    private static final int OFF_LEVEL     = 62;  // letter - 'A'
    private static final int OFF_NAME      = 72;  // 16 bytes, space-padded, '@'-terminated
    private static final int NAME_LENGTH   = 16;
    private static final int OFF_DONE      = 64;  // mission map, complexes 1..8
    private static final int OFF_TAKEN     = 98;  // complexes taken
    private static final int OFF_TOTAL_KILLED = 90;

    /** Per-pickup ammo value stored for each of the six weapon slots. */
    private static final int[] AMMO_PER_PICKUP = { -10, -5, -15, -5, -5, -1 };

    /** Name written to an empty block. */
    public static final String EMPTY_NAME = "WOLNE";

    /**
     * This is the live file image, and every getter and setter works on it in place. save writes
     * it out unchanged, including any bytes past FILE_SIZE that load accepted.
     */
    private final byte[] data;

    private SaveGame(byte[] data) {
        this.data = data;
    }

    /**
     * A blank save: all six blocks hold defaults, blocks 1..5 are
     * named {@link #EMPTY_NAME}.
     */
    public static SaveGame empty() {
        // The array starts zeroed, so any byte that writeDefaults or putName does not set stays 0.
        byte[] b = new byte[FILE_SIZE];
        SaveGame save = new SaveGame(b);
        for (int slot = 0; slot <= SLOT_COUNT; ++slot) {
            save.writeDefaults(slot * BLOCK);
            // Block 0 gets defaults but no name, so its name field stays all zero bytes.
            if (slot > 0) save.putName(slot * BLOCK, EMPTY_NAME);
        }
        return save;
    }

    public static SaveGame load(File file) throws IOException {
        byte[] raw = Io.readAll(file);
        // accept a truncated file as well – missing bytes are zero
        if (raw.length < FILE_SIZE) {
            byte[] padded = new byte[FILE_SIZE];
            System.arraycopy(raw, 0, padded, 0, raw.length);
            raw = padded;
        }
        return new SaveGame(raw);
    }

    public void save(File file) throws IOException { Io.write(file, data); }

    private void writeDefaults(int base) {
        // These words match what store writes for a new game, with energy -150 and only the
        // per-pickup column of each weapon set. -150 is stored as the bytes 0xFF 0x6A.
        putWord(base + OFF_SIZE, 6);
        putWord(base + OFF_FLOOR, 1);
        putWord(base + OFF_ENERGY, -150);
        for (int i = 0; i < 6; ++i)
            putWord(base + OFF_GUNS + i * 6 + 2, AMMO_PER_PICKUP[i]);
        putWord(base + OFF_COMPLEX, 1);  // complex 1, level 'A'
    }

    /**
     * Slot 0 starts at byte 128 and slot 4 at byte 640. Any slot outside 0..4 gives an offset past
     * the standard file size.
     */
    private int base(int slot) { return (slot + 1) * BLOCK; }

    public boolean isEmpty(int slot) {
        String n = name(slot);
        // A slot counts as free when its name is blank or equals the placeholder that empty
        // writes.
        return n.isEmpty() || EMPTY_NAME.equals(n);
    }

    /** Player name, up to the '@' terminator. */
    public String name(int slot) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < NAME_LENGTH; ++i) {
            int c = data[base(slot) + OFF_NAME + i] & 0xFF;
            // A zero byte also ends the name, so a zero-filled block yields "" rather than sixteen
            // NUL characters.
            if (c == '@' || c == 0) break;
            sb.append((char) c);
        }
        // trim removes the space padding that putName leaves after short names.
        return sb.toString().trim();
    }

    public int complex(int slot)    { return word(base(slot) + OFF_COMPLEX); }
    public int levelIndex(int slot) { return word(base(slot) + OFF_LEVEL); }     // 0 = 'A'
    public int energy(int slot)     { return word(base(slot) + OFF_ENERGY); }
    public int totalKilled(int slot){ return word(base(slot) + OFF_TOTAL_KILLED); }

    /** Snapshot of the game into one slot. */
    public void store(int slot, GameState game, Campaign campaign,
                      int stageIndex, String playerName) {
        int base = base(slot);
        // The whole block is cleared first, so any field that is not written below, including the
        // mission map at 64..71 and the taken count, ends up as zero. Call storeMap after store,
        // not before it.
        Arrays.fill(data, base, base + BLOCK, (byte) 0);

        Inventory inv = game.inventory;
        putWord(base + OFF_SIZE, 6);
        putWord(base + OFF_FLOOR, 1);
        putWord(base + OFF_DETAILS, 0);
        putWord(base + OFF_ENERGY, inv.energy);
        putWord(base + OFF_WARHEAD, inv.warhead);
        // The killed count only covers enemies that are dead in the current game state.
        putWord(base + OFF_KILLED, countDead(game));
        putWord(base + OFF_TIME, game.levelSeconds());
        putWord(base + OFF_DIFFICULTY, 0);
        for (int i = 0; i < 6; ++i) {
            int slotNo = i + 1;
            // A weapon that is not owned stores condition 0. Its ammo word is still written, and
            // restore treats a non-zero ammo value as owned.
            putWord(base + OFF_GUNS + i * 6,
                    inv.owned[slotNo] ? inv.condition[slotNo] : 0);
            putWord(base + OFF_GUNS + i * 6 + 2, AMMO_PER_PICKUP[i]);
            putWord(base + OFF_GUNS + i * 6 + 4, inv.ammo[slotNo]);
        }

        // An out-of-range stageIndex falls back to the first campaign stage instead of failing.
        Campaign.Stage s = stageIndex >= 0 && stageIndex < campaign.size()
                ? campaign.stage(stageIndex) : campaign.stage(0);
        putWord(base + OFF_COMPLEX, s.complex);
        // The level letter is stored as an offset from 'A', so 'C' is stored as 2.
        putWord(base + OFF_LEVEL, s.letter - 'A');
        putName(base, playerName);
    }

    /**
     * Writes the mission map: byte [64 + c - 1] = complex c done
     * (complexes 1..8), word [98] = number of complexes taken.
     */
    public void storeMap(int slot, WorldMap map) {
        int base = base(slot);
        // Complex c uses the byte at OFF_DONE + c - 1, so complex 1 is byte 64 and complex 8 is
        // byte 71.
        for (int c = 1; c <= 8; ++c)
            data[base + OFF_DONE + c - 1] = (byte) (map.isDone(c) ? 1 : 0);
        putWord(base + OFF_TAKEN, map.complexesTaken());
    }

    /** Marks the complexes recorded as done in the slot. */
    public void restoreMap(int slot, WorldMap map) {
        int base = base(slot);
        // This only ever marks complexes as done and never clears them, so a map that already has
        // flags set keeps them.
        for (int c = 1; c <= 8; ++c)
            if (data[base + OFF_DONE + c - 1] != 0) map.markDone(c);
    }

    /**
     * Restores the campaign from the block – returns the stage to
     * start (complex + level). A weapon counts as owned when its
     * condition or ammo is non-zero.
     */
    public Campaign.Stage restore(int slot, GameState game, Campaign campaign) {
        int base = base(slot);
        Inventory inv = game.inventory;
        inv.energy = word(base + OFF_ENERGY);
        inv.warhead = word(base + OFF_WARHEAD);
        for (int i = 0; i < 6; ++i) {
            int slotNo = i + 1;
            int condition = word(base + OFF_GUNS + i * 6);
            int ammo      = word(base + OFF_GUNS + i * 6 + 4);
            // Owned is rebuilt from the data: condition 0 with ammo 5 still counts as owned, and
            // only a weapon with both values 0 counts as not owned.
            inv.owned[slotNo]     = condition != 0 || ammo != 0;
            inv.condition[slotNo] = condition;
            inv.ammo[slotNo]      = ammo;
        }
        // The selected weapon is always reset to 0, because the block does not record it.
        inv.current = 0;

        int complex = complex(slot);
        char letter = (char) ('A' + levelIndex(slot));
        // The stage is found by matching both the complex and the letter. If no stage matches, for
        // example in a zeroed block where complex 0 and letter 'A' match nothing, the first stage
        // is used.
        for (Campaign.Stage s : campaign.stages())
            if (s.complex == complex && s.letter == letter) return s;
        return campaign.stage(0);
    }

    private static int countDead(GameState game) {
        int n = 0;
        for (Enemy e : game.enemies()) if (e.isDead()) ++n;
        return n;
    }

    private void putName(int base, String name) {
        for (int i = 0; i < NAME_LENGTH; ++i) data[base + OFF_NAME + i] = ' ';
        // At most 15 characters are kept, so the '@' always fits inside the 16-byte field. A
        // 20-character name keeps its first 15 characters, with '@' at field byte 15.
        String clipped = name.length() > NAME_LENGTH - 1
                ? name.substring(0, NAME_LENGTH - 1) : name;
        // Each character is narrowed to its low byte by the (byte) cast.
        for (int i = 0; i < clipped.length(); ++i)
            data[base + OFF_NAME + i] = (byte) clipped.charAt(i);
        // one terminator after the name – the rest stays space padding
        data[base + OFF_NAME + clipped.length()] = '@';
    }

    /**
     * Every field read goes through this single helper, mirroring putWord.
     */
    private int word(int off) { return Io.s16(data, off); }

    /**
     * Writes the high byte first. Only the low 16 bits of value are kept, so 70000 is stored as
     * 0x11 0x70.
     */
    private void putWord(int off, int value) {
        data[off]     = (byte) (value >> 8);
        data[off + 1] = (byte) value;
    }
}
