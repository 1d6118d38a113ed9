/*
 * Decodes Hold-and-Modify rows into ARGB pixels, where each byte either picks a palette colour or
 * replaces one component of the colour carried from the pixel to its left. isHam tests the mode
 * word and the depth. decodeRow keeps a running red, green and blue across a row, starting from
 * palette entry 0.
 */
package citadel.tools;

/**
 * Hold-and-Modify decoding.  The pixel byte carries a two-bit command over
 * the data; one command takes a palette entry, the other three change one
 * component of the previous pixel's colour.
 */
public final class Hold
{
    /** The HAM bit of the CAMG mode word. */
    public static final int HAM = 0x800;

    private Hold() {}

    /** True when the mode word has the HAM bit and the depth is 6 or 8 planes. */
    public static boolean isHam(int camg, int planes) {
        return (camg & HAM) != 0 && (planes == 6 || planes == 8);
    }

    /**
     * Decode one row.  Each pixel byte is two command bits over the data bits,
     * four for a 6-plane screen, six for an 8-plane one; command 0 takes a
     * palette entry, 1 modifies blue, 2 red and 3 green.
     *
     * @param palette ARGB entries; entry 0 is what the row starts from
     */
    public static void decodeRow(byte[] indices, int offset, int width, int[] palette,
                                 int planes, int[] out)
    {
        // Six planes give 4 data bits and mask 15, while eight give 6 bits and mask 63. The
        // command bits sit just above the data.
        int dataBits = planes == 8 ? 6 : 4;
        int mask = (1 << dataBits) - 1;

        int r = (palette[0] >> 16) & 0xFF;
        int g = (palette[0] >> 8) & 0xFF;
        int b = palette[0] & 0xFF;

        for (int x = 0; x < width; x++)
        {
            // For 6 planes, 0x2A gives mode 2 and data 0xA, so red becomes 0xAA and green and blue
            // stay.
            int v = indices[offset + x] & 0xFF;
            int mode = (v >> dataBits) & 3;
            int data = v & mask;

            switch (mode)
            {
                case 0:                                 /* palette entry, full colour */
                    // Data indexes the palette directly, so it needs 16 entries for 6 planes and
                    // 64 for 8.
                    int c = palette[data];
                    r = (c >> 16) & 0xFF; g = (c >> 8) & 0xFF; b = c & 0xFF;
                    break;

                case 1:  b = expand(data, dataBits); break;     /* modify blue */
                case 2:  r = expand(data, dataBits); break;     /* modify red  */
                default: g = expand(data, dataBits); break;     /* modify green */
            }

            // Alpha is always opaque.
            out[x] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
    }

    /**
     * Widen a component to eight bits by repeating its top bits in the low
     * ones.
     */
    private static int expand(int value, int bits) {
        // With 4 bits, 0xA becomes 0xAA. With 6 bits, 0x3F becomes 0xFF and 0x20 becomes 0x82.
        if (bits == 4) return (value << 4) | value;
        return (value << 2) | (value >> 4);
    }
}
