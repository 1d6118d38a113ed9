/*
 * Loads the game's message dictionary from a text file and returns message texts by index. load
 * splits the file on '@', and parseBlock turns each piece into a list of cleaned variant lines.
 * get then returns one variant, chosen at random when there are several. The named constants are
 * fixed message indexes used by callers, and loadFrom chooses which language file to read.
 */
package citadel.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The message dictionary from a TEXT.* file. Messages are separated by
 * '@'; one message may hold several variant lines, of which one is
 * picked at random. '^' is stripped and ';' starts a comment.
 * Indexes follow the dictionary (first @ = 1).
 */
public final class TextTable {

    /** Random source of message variants, with a fixed seed. */
    private final Random rnd = new Random(33949199134L);

    // Indexes of the basic messages:
    public static final int BUMP_DOOR      = 40;
    public static final int PAUSED         = 41;
    public static final int BUMP_WALL      = 42;
    public static final int DOOR_MOVING    = 43;
    public static final int SEE_COLUMN     = 44;
    public static final int SEE_WALL       = 47;
    public static final int SEE_NOTHING    = 49;
    public static final int DOOR_SHUT      = 50;
    public static final int DOOR_OPEN      = 51;
    public static final int DOOR_ANIMATING = 52;
    public static final int SWITCH_USED    = 53;
    public static final int SWITCH_STUCK   = 54;
    public static final int SLOT_FULL      = 58;
    public static final int WRONG_COLOUR   = 59;
    public static final int NO_CARD        = 61;
    public static final int OUT_OF_AMMO    = 65;
    public static final int WEAPON_DAMAGED = 76;
    public static final int TAKE_WEAPON_BASE = 2;
    public static final int TAKE_AMMO_BASE   = 8;
    public static final int TAKE_CARD_BASE   = 14;
    public static final int TAKE_MEDIKIT  = 17;
    public static final int TAKE_POWER    = 18;
    public static final int TAKE_VODKA    = 19;

    /**
     * Each entry holds the non-empty variant lines of one message and always has at least one
     * element.
     */
    private final List<String[]> messages = new ArrayList<>();

    private TextTable() {}

    /** Number of messages in the dictionary. */
    public int size() { return messages.size(); }

    /** Loads the dictionary from a TEXT.* file (read as ISO-8859-1). */
    public static TextTable load(File file) throws IOException {
        // ISO-8859-1 maps each byte to exactly one character, so no byte sequence in the file can
        // fail to decode.
        String raw = new String(Io.readAll(file), "ISO-8859-1");
        TextTable table = new TextTable();
        // first token before the first @ is the header (empty or a stray line)
        String[] blocks = raw.split("@", -1);
        // The piece before the first '@' is skipped. Because split uses -1, a trailing empty piece
        // after the last '@' is kept and becomes a message holding one empty line.
        for (int i = 1; i < blocks.length; ++i)
            table.messages.add(parseBlock(blocks[i]));
        return table;
    }

    /**
     * Loads the message dictionary from the first language file found:
     * GAME/Store/TEXT.ENG, TEXT.POL or TEXT.GER.
     */
    public static TextTable loadFrom(File dataRoot) throws IOException {
        // The first file that exists wins, in the fixed order ENG, POL, GER. Further files are
        // never read.
        for (String v : new String[] { "TEXT.ENG", "TEXT.POL", "TEXT.GER" }) {
            File file = new File(new File(dataRoot, "GAME/Store"), v);
            if (file.isFile()) return load(file);
        }
        throw new IOException("no TEXT.* found under " + dataRoot);
    }

    private static String[] parseBlock(String block) {
        List<String> lines = new ArrayList<>();
        // The pattern accepts both CRLF and LF line endings.
        for (String line : block.split("\r?\n")) {
            // '^' is removed before the comment cut, so a '^' written after a ';' has no effect on
            // the result.
            line = line.replace("^", "");
            int note = line.indexOf(';');
            if (note >= 0) line = line.substring(0, note);
            line = line.trim();
            if (!line.isEmpty()) lines.add(line);
        }
        // A message made only of comments or blank lines still takes up its index, and it yields
        // "".
        if (lines.isEmpty()) lines.add("");
        return lines.toArray(new String[0]);
    }

    /**
     * Text of a message by index; with several variants one is drawn
     * at random. Out of range → empty text.
     */
    public String get(int index) {
        // An index below 1 or past the end gives "" instead of an exception; message n sits at
        // list position n - 1.
        if (index < 1 || index > messages.size()) return "";
        String[] variants = messages.get(index - 1);
        // The random source is used only when there is more than one variant. Because its seed is
        // fixed, the order of picks repeats from run to run.
        return variants[variants.length == 1 ? 0 : rnd.nextInt(variants.length)];
    }

    /** All variants of a message. */
    public String[] variants(int index) {
        if (index < 1 || index > messages.size()) return new String[0];
        // The clone prevents callers from changing the stored variants.
        return messages.get(index - 1).clone();
    }
}
