/*
 * Parses an IFF FORM/ILBM byte image into width, height, plane count, a 256-entry ARGB palette and
 * one index byte per pixel, and can render that to a BufferedImage. load walks the chunks after
 * the 12-byte header, collecting BMHD fields, CMAP colours, the CAMG word and a copy of BODY, then
 * splits the body row by row and plane by plane into per-pixel indices. toImage maps those indices
 * through the palette, or passes each row to Hold.decodeRow when the ham flag is set. main chains
 * load and toImage for every argument and writes a PNG beside each input.
 */
package citadel.tools;

import citadel.core.Io;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Minimal reader for IFF‑ILBM images (uncompressed or PackBits), handling
 * Amiga HAM/half‑bright modes.
 */
public final class IffReader {
    /** Dimensions, palette (0xAARRGGBB), per-pixel indices, and HAM flag. */
    public final int width, height, planes;
    public final int[] palette;
    /**
     * Row-major, pixel (x, y) at y * width + x; bit pl of each byte holds that pixel's bit from
     * bitplane pl.
     */
    public final byte[] indices; // per-pixel value assembled from the first `planes` bitplanes
    public final boolean ham;

    private IffReader(int w, int h, int planes, int[] pal, byte[] idx, boolean ham) {
        this.ham = ham; this.width = w; this.height = h; this.planes = planes;
        this.palette = pal; this.indices = idx;
    }

    public static IffReader load(File f) throws IOException {
        byte[] d = Io.readAll(f);
        // The FORM tag sits at offset 0 and the ILBM type at offset 8; the FORM length at offset 4
        // is never read.
        if (d.length < 12 || !ascii(d, 0, "FORM") || !ascii(d, 8, "ILBM")) throw new IOException(f + ": not an ILBM file");

        int w = 0, h = 0, planes = 0, compression = 0, masking = 0, cmapEntries = 0, camg = 0;
        int[] pal = new int[256];
        byte[] body = null;

        int p = 12;
        // The loop needs a whole 8-byte chunk header, and it stops at a negative length or at a
        // chunk running past the end, keeping whatever was parsed before it.
        while (p + 8 <= d.length) {
            String id = new String(d, p, 4, "ISO-8859-1");
            int len = readS32(d, p + 4);
            int payload = p + 8;
            if (len < 0 || payload + len > d.length) break;
            if ("BMHD".equals(id)) {
                w = Io.u16(d, payload); h = Io.u16(d, payload + 2);
                planes = Io.u8(d, payload + 8); masking = Io.u8(d, payload + 9); compression = Io.u8(d, payload + 10);
            } else if ("CMAP".equals(id)) {
                // Only complete RGB triplets are read, capped at 256, so a 96-byte CMAP gives 32
                // entries and cmapEntries ends at 32.
                for (int i = 0; i * 3 + 2 < len && i < 256; i++) {
                    pal[i] = 0xFF000000 | Io.u8(d, payload + i*3) << 16 | Io.u8(d, payload + i*3 + 1) << 8 | Io.u8(d, payload + i*3 + 2);
                    cmapEntries = i + 1;
                }
            } else if ("CAMG".equals(id)) {
                camg = readS32(d, payload);
            } else if ("BODY".equals(id)) {
                body = new byte[len]; System.arraycopy(d, payload, body, 0, len);
            }
            // Chunks are padded to even lengths, so a 5-byte chunk is followed by the next header
            // at payload + 6.
            p = payload + len + (len & 1);
        }
        if (body == null || w == 0 || planes == 0) throw new IOException(f + ": incomplete ILBM");

        // Non-HAM images may use Extra Half-Brite; extend the palette accordingly.
        boolean ham = Hold.isHam(camg, planes);
        if (!ham) AnimReader.expandHalfBrite(pal, cmapEntries, planes, camg);

        // Each plane row is padded to whole 16-bit words: w = 320 gives 40 bytes, w = 100 gives 7
        // words, which is 14 bytes.
        int rowBytes = ((w + 15) / 16) * 2;
        // With masking 1 a mask plane follows the colour planes in each row; it is read to advance
        // src but never stored.
        int totalPlanes = planes + (masking == 1 ? 1 : 0);
        byte[] idx = new byte[w * h];
        int src = 0;
        byte[] row = new byte[rowBytes];
        for (int y = 0; y < h; y++) {
            for (int pl = 0; pl < totalPlanes; pl++) {
                // unpackRow returns the new source position, because a packed row uses a variable
                // number of body bytes.
                if (compression == 1) src = unpackRow(body, src, row);
                else { System.arraycopy(body, src, row, 0, Math.min(rowBytes, body.length - src)); src += rowBytes; }
                if (pl < planes) {
                    for (int x = 0; x < w; x++) {
                        // The leftmost pixel is the most significant bit: x = 10 reads byte 1 with
                        // mask 0x80 >> 2 = 0x20.
                        if ((row[x >> 3] & (0x80 >> (x & 7))) != 0) idx[y * w + x] |= (byte) (1 << pl);
                    }
                }
            }
        }
        return new IffReader(w, h, planes, pal, idx, ham);
    }

    /**
     * PackBits decoding: a control byte n of 0..127 copies the next n + 1 bytes literally,
     * -1..-127 repeats the next byte 1 - n times (n = -3 gives 4 copies), and -128 is skipped; it
     * ends when dst is full or the source runs out.
     */
    private static int unpackRow(byte[] src, int p, byte[] dst) {
        int o = 0;
        while (o < dst.length && p < src.length) {
            int n = src[p++];
            if (n >= 0) { int count = n + 1; for (int i = 0; i < count && o < dst.length && p < src.length; i++) dst[o++] = src[p++]; }
            else if (n != -128) { int count = 1 - n; byte v = src[p++]; for (int i = 0; i < count && o < dst.length; i++) dst[o++] = v; }
        }
        return p;
    }

    public BufferedImage toImage() {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] line = new int[width];
        for (int y = 0; y < height; y++) {
            if (ham) Hold.decodeRow(indices, y * width, width, palette, planes, line);
            else for (int x = 0; x < width; x++) line[x] = palette[indices[y * width + x] & 0xFF];
            img.setRGB(0, y, width, 1, line, 0, width);
        }
        return img;
    }

    private static boolean ascii(byte[] d, int off, String s) {
        for (int i = 0; i < s.length(); i++) if ((d[off + i] & 0xFF) != s.charAt(i)) return false;
        return true;
    }
    private static int readS32(byte[] d, int off) {
        // Big-endian 32-bit read, as IFF stores chunk lengths and the CAMG value.
        return ((d[off] & 0xFF) << 24) | ((d[off + 1] & 0xFF) << 16) | ((d[off + 2] & 0xFF) << 8) | (d[off + 3] & 0xFF);
    }

    /** Convert each given IFF to a PNG next to it. */
    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            File f = new File(arg);
            IffReader iff = load(f);
            // The suffix is appended to the full name, so pic.iff becomes pic.iff.png in the same
            // directory.
            File out = new File(f.getParentFile(), f.getName() + ".png");
            ImageIO.write(iff.toImage(), "png", out);
            System.out.printf("%s : %dx%d, %d planes -> %s%n", f.getName(), iff.width, iff.height, iff.planes, out);
        }
    }
}
