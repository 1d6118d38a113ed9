/*
 * Loads a planar picture whose pixel body is followed by a 12-bit palette, and works out the
 * height from what is left once the palette bytes are set aside. The body is kept for later
 * decoding. indices() reassembles one palette index per pixel from the interleaved planes.
 * pixels() and hamPixels() both start from those indices: the first resolves each one by direct
 * lookup, the second carries colour along each row.
 */
package citadel.core;

import java.io.File;
import java.io.IOException;

/** A bitplane picture with a 12-bit palette appended to the end.
 *
 * Each row holds one line per plane in turn, so the file is read as
 * planes of the given width; the height follows from the file size. */
public final class RawScreen
{
    /** Source dimensions as they sit in the file. */
    public final int width;
    public final int height;
    public final int planes;
    public final int[] palette;          /* 2^planes entries, 0xAARRGGBB */

    private final byte[] body;

    private RawScreen( int width, int height, int planes,
        int[] palette, byte[] body )
    {
        this.width   = width;
        this.height  = height;
        this.planes  = planes;
        this.palette = palette;
        this.body    = body;
    }

    /**
     * @param widthInFile  the width the file is parsed as
     * @param paletteBytes bytes of trailing 12-bit palette
     */
    public static RawScreen load( File f, int widthInFile, int planes,
        int paletteBytes ) throws IOException
    {
        byte[] raw = Io.readAll( f );
        // At least one byte of body must remain after the palette.
        if( raw.length <= paletteBytes )
            throw new IOException( f + ": only " + raw.length + " bytes" );

        int bodyLen = raw.length - paletteBytes;
        int rowBytes = widthInFile / 8;
        // Each image row spans rowBytes times planes bytes. For a width of 320 and 5 planes that
        // is 200, so a 51200-byte body gives a height of 256. The width must be a multiple of 8,
        // since the division drops any remainder.
        if( bodyLen % (rowBytes * planes) != 0 )
            throw new IOException( f + ": " + bodyLen
                + " bytes is not a whole number of "
                + widthInFile + " pixel rows in " + planes + " planes" );
        int height = bodyLen / (rowBytes * planes);

        int nColours = 1 << planes;
        int[] palette = new int[ nColours ];
        for( int i = 0; i < nColours; ++i )
        {
            // Palette words start right where the body ends, two bytes per entry.
            int off = bodyLen + i * 2;
            // Entries the trailing bytes do not cover, for example when paletteBytes is smaller
            // than 2 * 2^planes, become opaque black.
            if( off + 1 >= raw.length )
            {
                palette[ i ] = 0xFF000000;
                continue;
            }
            int v = ((raw[off] & 0xFF) << 8) | (raw[off+1] & 0xFF);
            int r = (v >> 8) & 0xF, g = (v >> 4) & 0xF, b = v & 0xF;
            /* Replicate, so 0xF -> 0xFF and not 240. */
            palette[ i ] = 0xFF000000
                         | ((r | (r << 4)) << 16)
                         | ((g | (g << 4)) <<  8)
                         | ((b | (b << 4))      );
        }

        byte[] body = new byte[ bodyLen ];
        // Only the body is kept here; the palette survives in decoded form.
        System.arraycopy( raw, 0, body, 0, bodyLen );
        return new RawScreen( widthInFile, height, planes, palette, body );
    }

    /** Palette indices, one per pixel. */
    public int[] indices()
    {
        int rowBytes = width / 8;
        int[] out = new int[ width * height ];
        for( int y = 0; y < height; ++y )
            for( int p = 0; p < planes; ++p )
            {
                // Plane p of row y starts after y full rows and p earlier plane lines of the same
                // row.
                int base = (y * planes + p) * rowBytes;
                for( int x = 0; x < width; ++x )
                {
                    // Bit 7 of each byte is the leftmost of its eight pixels; plane p supplies bit
                    // p of the index.
                    int bit = (body[ base + (x >> 3) ] >> (7 - (x & 7))) & 1;
                    out[ y * width + x ] |= bit << p;
                }
            }
        return out;
    }

    /** Resolved through the palette. */
    public int[] pixels()
    {
        int[] idx = indices();
        int[] out = new int[ idx.length ];
        for( int i = 0; i < idx.length; ++i )
            out[ i ] = palette[ idx[ i ] & (palette.length - 1) ];
        return out;
    }

    /** Decoded as HAM: each pixel takes its colour from the one before
     *  it.  Control bits 00 select from the 16-entry palette; 01/10/11
     *  change only blue/red/green, the others holding. */
    public int[] hamPixels()
    {
        int[] idx = indices();
        int[] out = new int[ idx.length ];
        for( int y = 0; y < height; ++y )
        {
            // Colour restarts from black at each row, so a row's first pixel is relative to black
            // unless it selects a palette entry.
            int r = 0, g = 0, b = 0;
            for( int x = 0; x < width; ++x )
            {
                int v   = idx[ y * width + x ];
                // The control comes from index bits 4 and up, the value from bits 0-3; with six
                // planes an index of 0x25 means set red to 5 * 17 = 85.
                int ctl = v >> 4;
                int val = v & 0xF;
                switch( ctl )
                {
                    case 0  :
                        int c = palette[ val ];
                        r = (c >> 16) & 0xFF;
                        g = (c >>  8) & 0xFF;
                        b = (c      ) & 0xFF;
                        break;
                    // Multiplying by 17 replicates the 4-bit value, so 0xF becomes 255, the same
                    // scale the palette entries use.
                    case 1  : b = val * 17; break;   /* modify blue  */
                    case 2  : r = val * 17; break;   /* modify red   */
                    default : g = val * 17; break;   /* modify green */
                }
                out[ y * width + x ] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return out;
    }
}
