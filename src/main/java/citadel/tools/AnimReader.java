/*
 * Parses an IFF ANIM file into a list of decoded frames and renders each as an RGB image. load
 * walks the chunk stream once. BMHD sizes a single cumulative bitplane buffer, CMAP and CAMG fill
 * the palette and mode flags, and BODY fills the buffer. Each DLTA after an ANHD with operation 5
 * patches that same buffer in place. After every BODY or DLTA the whole buffer is converted to one
 * palette index byte per pixel and stored, so frames are independent snapshots that frame later
 * maps to RGB, through Hold for HAM or a plain palette lookup otherwise.
 */
package citadel.tools;

import citadel.core.Io;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Minimal ANIM (IFF ANIM, byte-vertical delta) decoder. Each frame's full
 * cumulative bitplane surface is kept and converted to chunky indices.
 */
public final class AnimReader {

    /**
     * Dimensions and plane count come from the BMHD seen before the first frame; planes excludes
     * any mask plane.
     */
    public final int width, height, planes;
    /**
     * Copy of the palette taken when the first frame is stored, so CMAP chunks after that are not
     * reflected here.
     */
    public final int[] palette;
    /** True when the frames hold HAM-encoded pixel indices. */
    public boolean ham;
    /**
     * One entry per BODY or DLTA chunk, each width*height bytes where bit n of a byte comes from
     * bitplane n.
     */
    private final List<byte[]> frames = new ArrayList<>();   // chunky per frame

    private AnimReader(int w, int h, int planes, int[] palette) {
        this.width = w; this.height = h; this.planes = planes; this.palette = palette;
    }

    public int frameCount() { return frames.size(); }

    /**
     * Builds a fresh image on every call, one row at a time; i must be below frameCount or the
     * list throws. Indices are masked with 0xFF so values above 127 do not go negative.
     */
    public BufferedImage frame(int i) {
        byte[] idx = frames.get(i);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] line = new int[width];
        for (int y = 0; y < height; y++) {
            if (ham) {
                // HAM pixels depend on the pixel to their left, so the whole row is handed to Hold
                // rather than mapped pixel by pixel.
                Hold.decodeRow(idx, y * width, width, palette, planes, line);
            } else {
                for (int x = 0; x < width; x++) line[x] = palette[idx[y * width + x] & 0xFF];
            }
            img.setRGB(0, y, width, 1, line, 0, width);
        }
        return img;
    }

    /** @throws IOException when the file is not an ANIM or holds no frames. */
    public static AnimReader load(File f) throws IOException {
        byte[] d = Io.readAll(f);
        // The header is FORM, a four-byte size that is not checked, then the form type; chunk
        // parsing starts right after it at offset 12.
        if (d.length < 12 || !ascii(d, 0, "FORM") || !ascii(d, 8, "ANIM")) {
            throw new IOException(f + ": not an IFF ANIM");
        }
        // These values persist across chunks, so a later BMHD, CMAP or CAMG changes how subsequent
        // chunks are read.
        int w = 0, h = 0, planes = 0, comp = 0, mask = 0, cmapEntries = 0, camg = 0;
        boolean hamMode = false;
        int[] pal = new int[256];
        AnimReader anim = null;
        byte[] current = null;
        int rowBytes = 0, totalPlanes = 0, lastOperation = -1;

        int p = 12;
        // Each chunk is a four-character id and a big-endian length; a negative or overrunning
        // length ends parsing without an error, keeping any frames read so far.
        while (p + 8 <= d.length) {
            String id = new String(d, p, 4, "ISO-8859-1");
            int len = readS32(d, p + 4);
            int payload = p + 8;
            if (len < 0) break;
            if (System.getProperty("iff.verbose") != null) {
                System.out.printf("  @%08x %s len=%d%n", p, id, len);
            }
            // Only the id, size and form type of a nested FORM are skipped, so its chunks are read
            // by this same flat loop and each frame's ANHD precedes its DLTA.
            if ("FORM".equals(id)) { p = payload + 4; continue; }   // descend into nested FORM
            if (payload + len > d.length) break;
            if ("BMHD".equals(id)) {
                if (len < 11) throw new IOException(f + ": truncated BMHD chunk");
                w = Io.u16(d, payload); h = Io.u16(d, payload + 2);
                planes = Io.u8(d, payload + 8); mask = Io.u8(d, payload + 9);
                comp = Io.u8(d, payload + 10);
                // Each plane row is padded to whole 16-bit words: width 320 gives (335/16)*2 = 40
                // bytes, width 321 gives 42.
                rowBytes = ((w + 15) / 16) * 2;
                // A mask value of 1 means a mask plane follows the colour planes in every row; it
                // takes buffer space but never contributes a colour bit.
                totalPlanes = planes + (mask == 1 ? 1 : 0);
                // Computed in long so a huge header cannot overflow the buffer size or the later
                // w*h chunky array.
                if ((long) rowBytes * totalPlanes * h > Integer.MAX_VALUE
                        || (long) w * h > Integer.MAX_VALUE) {
                    throw new IOException(f + ": BMHD dimensions too large");
                }
                current = new byte[rowBytes * totalPlanes * h];
            } else if ("CMAP".equals(id)) {
                int count = 0;
                // Reads at most 256 RGB triplets and ignores a trailing partial one; a length of
                // 10 yields three entries.
                for (int i = 0; (i * 3 + 2) < len && i < 256; i++) {
                    pal[i] = 0xFF000000 | (Io.u8(d, payload + i * 3) << 16)
                            | (Io.u8(d, payload + i * 3 + 1) << 8) | Io.u8(d, payload + i * 3 + 2);
                    count = i + 1;
                }
                cmapEntries = count;
            } else if ("CAMG".equals(id)) {
                if (len >= 4) camg = readS32(d, payload);
            } else if ("ANHD".equals(id)) {
                // Only the operation byte is kept; the next DLTA is checked against it.
                if (len >= 1) lastOperation = Io.u8(d, payload);   // [0]=operation
            } else if ("BODY".equals(id)) {
                if (current == null) throw new IOException(f + ": BODY before BMHD");
                // Decide HAM before deriving half-brite entries.
                if (!Hold.isHam(camg, planes)) expandHalfBrite(pal, cmapEntries, planes, camg);
                // Stored per BODY and copied onto the reader at 106, so the latest BODY sets the
                // HAM flag for every frame.
                hamMode = Hold.isHam(camg, planes);
                int used = readBody(d, payload, len, current, rowBytes, totalPlanes, h, comp);
                if (System.getProperty("iff.verbose") != null) {
                    System.out.printf("  BODY consumed %d of %d bytes, buffer %d%n",
                            used, len, current.length);
                }
                // The reader is created lazily at the first frame, capturing the current size and
                // palette.
                anim = ensure(anim, w, h, planes, pal);
                anim.ham = hamMode;
                anim.frames.add(toChunky(current, w, h, rowBytes, planes, totalPlanes));
            } else if ("DLTA".equals(id)) {
                // Other operations are rejected, because every later frame is built on this
                // cumulative buffer and skipping a delta would corrupt them all.
                if (lastOperation != 5) {
                    throw new IOException(f + ": unsupported ANIM operation " + lastOperation
                            + " (only 5, byte vertical delta, is implemented)");
                }
                if (current == null) throw new IOException(f + ": DLTA before BMHD");
                applyDelta5(d, payload, len, current, rowBytes, planes, totalPlanes, h);
                anim = ensure(anim, w, h, planes, pal);
                anim.frames.add(toChunky(current, w, h, rowBytes, planes, totalPlanes));
            }
            // Chunks are padded to even length: a 7-byte chunk whose payload starts at P puts the
            // next chunk at P+8.
            p = payload + len + (len & 1);
        }
        if (anim == null) throw new IOException(f + ": no frames found");
        return anim;
    }

    private static AnimReader ensure(AnimReader anim, int w, int h, int planes, int[] pal) {
        return anim != null ? anim : new AnimReader(w, h, planes, pal.clone());
    }

    /** Fills the palette above the CMAP entries with half-brightness copies when EHB applies. */
    static void expandHalfBrite(int[] pal, int cmapEntries, int planes, int camg) {
        // Half-brite applies when CAMG has bit 0x80 set, or, without it, for six planes and a CMAP
        // of 1 to 32 colours.
        boolean ehb = (camg & 0x80) != 0
                || (planes == 6 && cmapEntries > 0 && cmapEntries <= 32);
        if (!ehb || cmapEntries <= 0) return;
        // Entry cmapEntries+i becomes entry i with each channel halved, e.g. 0xFFFF8844 becomes
        // 0xFF7F4422; the loop stops at index 255.
        for (int i = 0; i < cmapEntries && cmapEntries + i < 256; i++) {
            int c = pal[i];
            pal[cmapEntries + i] = 0xFF000000 | (((c >> 16) & 0xFF) >> 1) << 16
                    | (((c >> 8) & 0xFF) >> 1) << 8 | ((c & 0xFF) >> 1);
        }
    }

    /**
     * Source rows come in the order y0p0, y0p1, ..., which is also the buffer layout, so output is
     * written sequentially. Uncompressed data that runs short stops early and leaves the rest of
     * the buffer unchanged; the result is the count of source bytes consumed.
     */
    private static int readBody(byte[] d, int off, int len, byte[] dst,
                                int rowBytes, int totalPlanes, int h, int comp) {
        int src = off, out = 0, end = off + len;
        byte[] row = new byte[rowBytes];
        for (int y = 0; y < h; y++) {
            for (int pl = 0; pl < totalPlanes; pl++) {
                // PackBits decoding fills exactly one plane row, even if a run would continue past
                // it.
                if (comp == 1) src = unpackRow(d, src, row);
                else {
                    if (src + rowBytes > end) return src - off;
                    System.arraycopy(d, src, row, 0, rowBytes); src += rowBytes;
                }
                System.arraycopy(row, 0, dst, out, rowBytes); out += rowBytes;
            }
        }
        return src - off;   // bytes actually consumed by this BODY chunk
    }

    /** PackBits decode of up to rowBytes output bytes; returns new src pos. */
    private static int unpackRow(byte[] src, int p, byte[] dst) {
        int o = 0;
        while (o < dst.length && p < src.length) {
            // The control byte is signed: 0..127 copies n+1 literal bytes, -1..-127 repeats the
            // next byte 1-n times, and -128 does nothing; -3 writes the next byte four times.
            int n = src[p++];
            if (n >= 0) {                                   // literal run
                for (int i = 0; i <= n && o < dst.length && p < src.length; i++) dst[o++] = src[p++];
            } else if (n != -128) {                         // replicate run
                if (p >= src.length) break;
                int cnt = 1 - n; byte v = src[p++];
                for (int i = 0; i < cnt && o < dst.length; i++) dst[o++] = v;
            }
        }
        return p;
    }

    /** Mode-5 byte vertical delta, applied in place to the cumulative bitplanes.
     *  Plane offsets are relative to the DLTA chunk data start. */
    private static void applyDelta5(byte[] d, int off, int len, byte[] bitmap,
                                    int rowBytes, int planes, int totalPlanes, int h) {
        // Moving down one pixel row within a plane skips every plane row of that scan line: 40
        // bytes per row with five planes gives 200.
        int stride = rowBytes * totalPlanes;   // bytes per bitmap row, mask plane included
        // The chunk begins with 32-bit plane offsets; only the first planes entries are read, so
        // the mask plane is never patched.
        for (int plane = 0; plane < planes && plane < 16; plane++) {
            if (plane * 4 + 4 > len) return;
            int planeOff = readS32(d, off + plane * 4);   // per-plane offset; 0 = plane unchanged
            if (planeOff == 0) continue;
            if (planeOff < 0 || planeOff >= len) continue;
            int p = off + planeOff;
            // Each plane is encoded column by column: a column is a one-byte-wide vertical strip,
            // and its ops walk downward from the top row.
            for (int column = 0; column < rowBytes; column++) {       // one op count per byte column
                if (p >= off + len) return;
                int opCount = Io.u8(d, p++);
                int dst = plane * rowBytes + column;
                for (int op = 0; op < opCount && p < off + len; op++) {
                    int code = Io.u8(d, p++);
                    if (code == 0) {                                  // same-op: count, value
                        if (p + 2 > off + len) return;
                        // That many rows receive the same byte; a count of zero writes nothing but
                        // still consumes both bytes.
                        int cnt = Io.u8(d, p++);
                        byte value = d[p++];
                        for (int i = 0; i < cnt; i++) {
                            // Writes outside the buffer are dropped instead of raising an index
                            // error.
                            if (dst >= 0 && dst < bitmap.length) bitmap[dst] = value;
                            dst += stride;
                        }
                    } else if (code < 0x80) {                         // skip (unchanged) rows
                        // A code from 1 to 127 skips that many rows; code 3 with a stride of 200
                        // advances 600 bytes.
                        dst += code * stride;
                    } else {                                          // literal-op: run of bytes
                        // The low seven bits give how many following bytes are written, one per
                        // row.
                        int cnt = code & 0x7F;
                        for (int i = 0; i < cnt && p < off + len; i++) {
                            if (dst >= 0 && dst < bitmap.length) bitmap[dst] = d[p];
                            p++;                                      // consume even where dst is off-surface
                            dst += stride;
                        }
                    }
                }
            }
        }
    }

    /** Unpack a bitplane surface (rows = y0p0,y0p1,...) to chunky indices. */
    private static byte[] toChunky(byte[] bitmap, int w, int h, int rowBytes, int planes, int totalPlanes) {
        // The array starts zeroed and ORs in one bit per plane, so a pixel's index is the sum of
        // 1<<pl over the planes where its bit is set.
        byte[] idx = new byte[w * h];
        for (int y = 0; y < h; y++) {
            int rowBase = y * rowBytes * totalPlanes;
            for (int pl = 0; pl < planes; pl++) {
                int base = rowBase + pl * rowBytes;
                for (int x = 0; x < w; x++) {
                    // Pixels are packed most significant bit first: x = 10 reads byte 1 of the row
                    // with mask 0x20.
                    if ((bitmap[base + (x >> 3)] & (0x80 >> (x & 7))) != 0) idx[y * w + x] |= (1 << pl);
                }
            }
        }
        return idx;
    }

    private static boolean ascii(byte[] d, int off, String s) {
        // Compares raw bytes with characters; the 12-byte length check in load keeps both header
        // reads in range.
        for (int i = 0; i < s.length(); i++) if ((d[off + i] & 0xFF) != s.charAt(i)) return false;
        return true;
    }

    /**
     * Big-endian; a set top bit makes the result negative, which load treats as the end of usable
     * data.
     */
    private static int readS32(byte[] d, int off) {
        return ((d[off] & 0xFF) << 24) | ((d[off + 1] & 0xFF) << 16)
                | ((d[off + 2] & 0xFF) << 8) | (d[off + 3] & 0xFF);
    }

    /** arg: <file.anim> [<file2.anim> ...] — dumps frames as PNG to a sibling folder. */
    public static void main(String[] args) throws Exception {
        for (String a : args) {
            File f = new File(a);
            AnimReader anim = load(f);
            System.out.printf("%s: %dx%d, %d planes, %d frames%n",
                    f.getName(), anim.width, anim.height, anim.planes, anim.frameCount());
            // Frames go into a folder named after the input file, such as intro.anim_frames,
            // beside it.
            File dir = new File(f.getParentFile(), f.getName() + "_frames");
            Io.mkdirs(dir);
            for (int i = 0; i < anim.frameCount(); i++) {
                // Names are zero-padded to three digits, so up to 1000 frames sort in order.
                ImageIO.write(anim.frame(i), "png",
                        new File(dir, String.format("%03d.png", i)));
            }
            System.out.println("  -> " + dir);
        }
    }
}
