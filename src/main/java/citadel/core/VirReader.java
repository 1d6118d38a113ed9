/*
 * Decodes textures from a raw byte block in which every pixel is one byte and rows (or columns)
 * are STRIDE bytes apart. pixel finds the byte for (x, y) in the chosen layout and maps it to a
 * 5-bit colour index through a precomputed table. extract turns that into an image by passing each
 * index through a caller-supplied palette, and isBlank checks whether a texture holds any colour
 * other than index 0.
 */
package citadel.core;

import java.awt.image.BufferedImage;

/**
 * Texture reader for a block of 65-byte-stride tiles (4160 = 65 * 64
 * bytes per tile). Pixels are read row by row or column by column;
 * a pixel byte's bits 3..7, in reversed order, give the 5-bit colour
 * index.
 */
public final class VirReader {

    /**
     * Consecutive lines of a texture start 65 bytes apart, and a tile holds 64 such lines.
     */
    public static final int STRIDE = 65;
    public static final int TILE = STRIDE * 64;        // 4160 bytes per texture
    public static final int HALF = TILE / 2;

    /**
     * The block is used as given, without a copy, so later changes to it show up in what is read.
     */
    private final byte[] block;
    private final boolean columnMajor;   // true = column by column

    /** columnMajor: true reads the block column by column. */
    public VirReader(byte[] block, boolean columnMajor) {
        this.block = block;
        this.columnMajor = columnMajor;
    }

    /** Size of the whole block. */
    public int size() { return block.length; }

    /** Byte -> colour index: bits 3..7 of the byte, reversed. */
    private static final int[] BYTE_TO_INDEX = new int[256];
    static {
        // Example: byte 0x08 gives bits 3..7 = 00001, which reversed is 10000, so index 16. Byte
        // 0xF8 gives 31. Bits 0..2 never affect the result.
        for (int b = 0; b < 256; ++b) {
            int v = (b >> 3) & 31, r = 0;
            for (int i = 0; i < 5; ++i) r = (r << 1) | ((v >> i) & 1);
            BYTE_TO_INDEX[b] = r;
        }
    }

    /** Colour index in {@code 0..31} of texture pixel (x, y); 0 outside the block. */
    public int pixel(int base, int x, int y) {
        // In column-major mode, x selects the line and y the position within it. With base 0, x 2
        // and y 3 that is byte 133, while row-major order gives byte 197 for the same point.
        int off = columnMajor ? base + x * STRIDE + y : base + y * STRIDE + x;
        // Offsets outside the block read as index 0, so a texture that runs past the end of the
        // block is padded with colour 0 instead of failing.
        if (off < 0 || off >= block.length) return 0;
        return BYTE_TO_INDEX[block[off] & 0xFF];
    }

    /** Extracts a width x height texture from {@code base}, colours through the map {@code index -> ARGB}. */
    public BufferedImage extract(int base, int width, int height, int[] lut) {
        // Each row is built in a reused buffer and written with one setRGB call. lut must have at
        // least 32 entries.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] row = new int[width];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x)
                row[x] = lut[pixel(base, x, y) & 31];
            img.setRGB(0, y, width, 1, row, 0, width);
        }
        return img;
    }

    /** Does the texture have only index‑0 pixels (empty)? */
    public boolean isBlank(int base, int width, int height) {
        // Stops at the first pixel that is not index 0. An area lying entirely outside the block
        // counts as blank.
        for (int x = 0; x < width; ++x)
            for (int y = 0; y < height; ++y)
                if (pixel(base, x, y) != 0) return false;
        return true;
    }
}
