/*
 * Decodes a 64-byte colour file into two ARGB lookup tables that differ only at index 0. load does
 * all the work once. lut then hands back one of the two public arrays, so drawing code picks
 * transparency by choosing a table rather than testing the index per pixel.
 */
package citadel.core;

import java.io.File;
import java.io.IOException;

/** The colour table every resource is drawn through.
 *
 * 32 entries of 12-bit RGB: four bits per channel, stored as $0RGB,
 * high byte first.  Each channel's four bits are replicated to eight,
 * giving 0..255 values.
 *
 * Index 0 is the transparent key: it is black on screen but transparent
 * on sprites. */
public final class Palette
{
    public static final int SIZE = 32;

    /** Entries 0..19 are fixed engine colours; the rest is the level
     *  palette. */
    public static final int FIXED_ENTRIES = 20;

    /** 32 colours, packed 0xAARRGGBB, with index 0 opaque. */
    public final int[] opaque = new int[ SIZE ];

    /** As above, but index 0 transparent. */
    public final int[] keyed  = new int[ SIZE ];

    public final String name;

    private Palette( String name )
    {
        this.name = name;
    }

    public static Palette load( File f ) throws IOException
    {
        byte[] raw = Io.readAll( f );
        // Needs at least 64 bytes; anything past the first 64 is ignored.
        if( raw.length < SIZE * 2 )
            throw new IOException( f + ": expected " + (SIZE*2)
                + " bytes, got " + raw.length );

        Palette p = new Palette( f.getName() );
        for( int i = 0; i < SIZE; ++i )
        {
            // For the word 0x0F80 this gives r4 = 0xF, g4 = 0x8, b4 = 0, then 0xFF, 0x88, 0x00
            // after replication, so the entry is 0xFFFF8800.
            int v = ((raw[ i*2   ] & 0xFF) << 8) | (raw[ i*2+1 ] & 0xFF);
            int r4 = (v >> 8) & 0xF;
            int g4 = (v >> 4) & 0xF;
            int b4 = (v >> 0) & 0xF;

            /* 4 bits -> 8 bits by replication: 0xF -> 0xFF, 0x8 -> 0x88. */
            int r = (r4 << 4) | r4;
            int g = (g4 << 4) | g4;
            int b = (b4 << 4) | b4;

            int argb = 0xFF000000 | (r << 16) | (g << 8) | b;
            p.opaque[ i ] = argb;
            // Index 0 becomes fully clear, alpha included, and only in keyed.
            p.keyed [ i ] = (i == 0) ? 0x00000000 : argb;
        }
        return p;
    }

    public int[] lut( boolean transparentIndex0 )
    {
        // Returns the palette's own array, not a copy, so a caller that writes into it changes the
        // colours for every other user.
        return transparentIndex0 ? keyed : opaque;
    }

    /** A text listing of every entry. */
    public String toText()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "# " ).append( name ).append( '\n' );
        sb.append( "# index  0RGB  #RRGGBB   note\n" );
        for( int i = 0; i < SIZE; ++i )
        {
            int argb = opaque[ i ];
            int r = (argb >> 16) & 0xFF;
            int g = (argb >>  8) & 0xFF;
            int b = (argb      ) & 0xFF;
            String note = "";
            if( i == 0 )
                note = "transparent key on sprites";
            else if( i < FIXED_ENTRIES )
                note = "fixed engine colour";
            else
                note = "level palette";
            // Shifting the replicated byte right by four recovers the original 4-bit digit, so the
            // 0RGB column matches the word in the file.
            sb.append( String.format(
                "%7d  0%X%X%X  #%02X%02X%02X   %s%n",
                i, r >> 4, g >> 4, b >> 4, r, g, b, note ) );
        }
        return sb.toString();
    }
}
