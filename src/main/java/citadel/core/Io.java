/*
 * Small file and byte helpers shared by the readers and the tools. The game data is Amiga data, so
 * every word is read high byte first.
 */
package citadel.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Whole-file reads and writes, and big-endian field access. */
public final class Io {

    private Io() {}

    /** The whole file. */
    public static byte[] readAll(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    /** Unsigned byte at off. */
    public static int u8(byte[] b, int off) {
        return b[off] & 0xFF;
    }

    /** Unsigned big-endian word at off. */
    public static int u16(byte[] b, int off) {
        return (u8(b, off) << 8) | u8(b, off + 1);
    }

    /** Signed big-endian word at off. */
    public static int s16(byte[] b, int off) {
        return (short) u16(b, off);
    }

    /** The folder and its parents. */
    public static void mkdirs(File dir) throws IOException {
        Files.createDirectories(dir.toPath());
    }

    /** Writes the bytes, replacing the file. */
    public static void write(File f, byte[] data) throws IOException {
        Files.write(f.toPath(), data);
    }

    /** Writes the text as UTF-8, making a missing parent folder. */
    public static void writeText(File f, String text) throws IOException {
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null) mkdirs(parent);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
