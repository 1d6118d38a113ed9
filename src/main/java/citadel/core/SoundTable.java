/*
 * Describes each sound effect as a slice of one shared sounds file plus a playback period, and
 * converts such a slice into a WAV file. Effects are addressed by their index in ALL, and the
 * named constants and fireSound map game events and weapon slots to those indexes. A caller takes
 * an Sfx, cuts its bytes out of the sounds data, and passes them to toWav along with the effect's
 * sampleRate.
 */
package citadel.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The sound effects table: 25 effects stored back to back in the
 * sounds file, each with a period; playback rate = 3546895 / period Hz.
 */
public final class SoundTable {

    /** Clock the periods are relative to: 3546895 Hz (PAL clock). */
    public static final double PAL_CLOCK = 3_546_895.0;

    /**
     * One table entry. offset and length are in bytes of the sounds file, with one byte per
     * sample. period sets the speed: for period 512, sampleRate gives 3546895 / 512 ≈ 6927.5,
     * rounded to 6928 Hz.
     */
    public static final class Sfx {
        public final String name;
        public final int offset;   // offset in the sounds file
        public final int length;   // in samples = bytes
        public final int period;

        Sfx(String name, int offset, int length, int period) {
            this.name = name;
            this.offset = offset;
            this.length = length;
            this.period = period;
        }

        /** Playback rate: PAL clock / period. */
        public int sampleRate() { return (int) Math.round(PAL_CLOCK / period); }
    }

    /** Table order: effect number -> sounds file range + period. */
    public static final Sfx[] ALL = {
            new Sfx("arrgh2", 0, 2680, 512),       //  0
            new Sfx("switch", 2680, 750, 300),     //  1
            new Sfx("handgun", 3430, 5270, 576),   //  2
            new Sfx("machine", 8700, 902, 500),    //  3
            new Sfx("flamer", 9602, 6416, 272),    //  4
            new Sfx("bolter", 16018, 1794, 500),   //  5
            new Sfx("launcher", 17812, 4964, 352), //  6
            new Sfx("noammo", 22776, 488, 400),    //  7
            new Sfx("door1", 23264, 4842, 832),    //  8
            new Sfx("door2", 28106, 7028, 832),    //  9
            new Sfx("explode", 35134, 4164, 576),  // 10
            new Sfx("ammotake", 39298, 2806, 576), // 11
            new Sfx("arrgh", 42104, 3336, 512),    // 12
            new Sfx("fire", 45440, 8870, 576),     // 13
            new Sfx("apteczka", 54310, 3570, 832), // 14
            new Sfx("door3", 57880, 7028, 480),    // 15
            new Sfx("en1", 64908, 3746, 832),      // 16
            new Sfx("en2", 68654, 4798, 832),      // 17
            new Sfx("en3", 73452, 3268, 832),      // 18
            new Sfx("en4", 76720, 5306, 832),      // 19
            new Sfx("karta", 82026, 5218, 560),    // 20
            new Sfx("pik", 87244, 710, 528),       // 21
            new Sfx("ooo", 87954, 1406, 896),      // 22
            new Sfx("machine2", 89360, 8176, 384), // 23
            new Sfx("shotgun", 97536, 4572, 656),  // 24
    };

    /** Indexes of single effects in {@link #ALL}. */
    public static final int SWITCH       = 1;
    /**
     * These values are indexes into ALL and must stay in step with its order.
     */
    public static final int CARD         = 20;
    public static final int NO_AMMO      = 7;
    public static final int FIRE_HANDGUN = 6;
    public static final int FIRE_MACHINEGUN = 23;
    public static final int FIRE_FLAMER  = 4;
    public static final int FIRE_BOLTER  = 5;
    public static final int FIRE_LAUNCHER = 2;
    public static final int FIRE_SHOTGUN = 24;
    public static final int EXPLODE      = 10;
    public static final int DOOR1        = 8;
    public static final int DOOR2        = 9;
    public static final int DOOR3        = 15;
    public static final int TAKE_AID     = 14;
    public static final int TAKE_AMMO    = 11;
    public static final int TAKE_ITEM    = 22;
    public static final int PLAYER_HURT  = 12;
    public static final int BEEP         = 21;
    public static final int BUMP         = 0;

    /** Fire sound of weapon slot 1..6; -1 for any other slot. */
    public static int fireSound(int weaponSlot) {
        // The weapon slot numbers are the same 1..6 that Inventory and SaveGame use. The returned
        // value is an index into ALL, or -1 when there is nothing to play.
        switch (weaponSlot) {
            case 1: return FIRE_HANDGUN;
            case 2: return FIRE_SHOTGUN;
            case 3: return FIRE_MACHINEGUN;
            case 4: return FIRE_FLAMER;
            case 5: return FIRE_BOLTER;
            case 6: return FIRE_LAUNCHER;
            default: return -1; // -1 = no sound
        }
    }

    /** Enemy roar range: ENEMY_ROAR_COUNT effects starting at ENEMY_ROAR_FIRST. */
    public static final int ENEMY_ROAR_FIRST = 16;
    /**
     * Together with ENEMY_ROAR_FIRST this marks a run of consecutive indexes in ALL, 16 through
     * 19.
     */
    public static final int ENEMY_ROAR_COUNT = 4;

    private SoundTable() {}

    /** Turns a fragment of 8-bit signed PCM into an 8-bit unsigned mono WAV. */
    public static byte[] toWav(byte[] pcmSigned, int off, int len, int rate) throws IOException {
        // The buffer is sized for the fixed 44-byte header plus the samples.
        ByteArrayOutputStream out = new ByteArrayOutputStream(len + 44);
        // The length is clamped to the bytes actually present after off. An off at or past the end
        // of the array gives an empty data chunk instead of an exception, although a negative off
        // still fails when the samples are read.
        int dataLen = Math.max(0, Math.min(len, pcmSigned.length - off));
        writeAscii(out, "RIFF");
        // The RIFF size counts everything after its own 8-byte header: the 36 remaining header
        // bytes plus the data.
        writeLe32(out, 36 + dataLen);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        // The fmt chunk is 16 bytes long for plain PCM.
        writeLe32(out, 16);
        writeLe16(out, 1);        // PCM
        writeLe16(out, 1);        // mono
        writeLe32(out, rate);
        // With one 8-bit channel, each sample is exactly one byte, so the byte rate equals the
        // sample rate.
        writeLe32(out, rate);     // byte rate (8 bits mono)
        writeLe16(out, 1);        // block align
        writeLe16(out, 8);        // bit depth
        writeAscii(out, "data");
        writeLe32(out, dataLen);
        // the source is signed (zero at 0x00), WAV expects unsigned (zero at 0x80)
        for (int i = 0; i < dataLen; ++i)
            out.write((pcmSigned[off + i] & 0xFF) ^ 0x80);
        // toByteArray returns a separate copy, so the caller owns the result.
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        for (int i = 0; i < s.length(); ++i) out.write(s.charAt(i));
    }

    /**
     * WAV header fields are little-endian, so the low byte is written first. This is the reverse
     * of the word order used in SaveGame.
     */
    private static void writeLe16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    /**
     * Four bytes, lowest first. For example, 36 + 2680 = 2716 is written as 9C 0A 00 00.
     */
    private static void writeLe32(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
        out.write((v >> 16) & 0xFF);
        out.write((v >> 24) & 0xFF);
    }
}
