/*
 * Wraps the byte image of one level file and decodes it on demand, reading straight from raw on
 * every call. Grid accessors go through cellOffset and cellByte. Header accessors add HEADER_OFF.
 * enemies() and events() walk the fixed enemy table and the variable-length event stream. toText
 * calls all of these in turn to build one report. Since nothing is parsed up front, any change
 * written into raw shows in the next call, and load only checks that the file reaches EVENTS_OFF,
 * so the event stream may be empty.
 */
package citadel.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** One level, exactly as it sits on disk.
 *
 * The first 32768 bytes are a 64 by 64 grid at 8 bytes a cell, row by
 * row.  The 40-byte level header follows at offset 32768, then the 256
 * enemy records of 16 bytes each, then the event list.
 *
 * Cell bytes: +0 north wall, +1 east, +2 south, +3 west, +4 packs the
 * four plaques at two bits a face, +5 column and corpse, +6 item and
 * blocked flag, +7 enemy slot. */
public final class MapFile
{
    public static final int GRID        = 64;
    public static final int CELL_BYTES  = 8;
    public static final int HEADER_OFF  = 32768;
    public static final int HEADER_SIZE = 40;
    /**
     * Works out to 32808, so enemy slot i begins at 32808 + 16*i and the whole table ends at
     * 36904.
     */
    public static final int ENEMY_OFF   = HEADER_OFF + HEADER_SIZE;
    public static final int ENEMY_COUNT = 256;
    public static final int ENEMY_BYTES = 16;
    /* Where the static-object ("event") list starts: straight after the
     * level header and the 256 enemy records. */
    public static final int EVENTS_OFF  = ENEMY_OFF + ENEMY_COUNT * ENEMY_BYTES;

    /* Wall faces, in the engine's order. */
    public static final int NORTH = 0, EAST = 1, SOUTH = 2, WEST = 3;
    /**
     * Indexed by a face number 0..3; events() reaches it through kind & 3 and target & 3.
     */
    public static final String[] DIR_NAMES = { "N", "E", "S", "W" };

    /* The level-action command set, in command-code order. */
    public static final String[] COMMANDS = {
        "OD open door", "CD close door", "SB set block",
        "RB remove block", "W set wall", "I set item", "C set column" };

    public final String name;
    /**
     * Held by reference, not copied: the constructor stores the caller's array, so writes to it
     * show through every accessor.
     */
    public final byte[] raw;

    public MapFile( String name, byte[] raw )
    {
        this.name = name;
        this.raw  = raw;
    }

    public static MapFile load( File f ) throws IOException
    {
        byte[] raw = Io.readAll( f );
        // Rejects anything shorter than 36904 bytes, which keeps every header and enemy read in
        // range; a file of exactly that length loads with an empty event list.
        if( raw.length < EVENTS_OFF )
            throw new IOException( f + ": too short for a Citadel map ("
                + raw.length + " bytes)" );
        return new MapFile( f.getName(), raw );
    }

    /* ---- the grid ---------------------------------------------------- */

    public int cellOffset( int x, int y )  /* x = column 0..63, y = row 0..63 */
    {
        // Each row is 512 bytes; for x = 3, y = 2 this gives 1024 + 24 = 1048. There is no bounds
        // check, so callers must keep x and y in 0..63 or the read lands in another cell or past
        // the array.
        return y * (GRID * CELL_BYTES) + x * CELL_BYTES;
    }

    public int cellByte( int x, int y, int i )
    {
        // Masks to 0..255 because Java bytes are signed; i is the byte within the cell, 0..7, as
        // laid out in the class comment.
        return raw[ cellOffset( x, y ) + i ] & 0xFF;
    }

    /** Raw wall byte for a face: mirror bit, texture index and blood. */
    public int wall( int x, int y, int dir )
    {
        // dir doubles as the byte index within the cell, which is why the faces must stay numbered
        // 0..3 in cell order.
        return cellByte( x, y, dir );
    }

    public int wallTexture( int x, int y, int dir )
    {
        // Bits 1..5; for a wall byte 0xC5 this gives 0x04 >> 1 = 2, with the mirror bit set and
        // blood 3.
        return (wall( x, y, dir ) & 0x3E) >> 1;
    }

    public boolean wallMirrored( int x, int y, int dir )
    {
        return (wall( x, y, dir ) & 0x01) != 0;
    }

    /** Blood splashes on a wall face, 0..3. */
    public int wallBlood( int x, int y, int dir )
    {
        return (wall( x, y, dir ) >> 6) & 0x03;
    }

    /** Plaque fitted to a wall face (0 = none, 1..3 = the three plaques). */
    public int plaque( int x, int y, int dir )
    {
        // Two bits per face, north in bits 0-1 up to west in bits 6-7; for a byte 0x40 only WEST
        // reports plaque 1.
        return (cellByte( x, y, 4 ) >> (dir * 2)) & 0x03;
    }

    public int column( int x, int y )
    {
        // Low five bits, 0..31; the three bits above belong to corpse().
        return cellByte( x, y, 5 ) & 0x1F;
    }

    /** Corpse marker kept in the high bits of the column byte. */
    public int corpse( int x, int y )
    {
        return (cellByte( x, y, 5 ) >> 5) & 0x07;
    }

    /** Item id, 0..63. */
    public int item( int x, int y )
    {
        return cellByte( x, y, 6 ) & 0x3F;
    }

    public boolean blocked( int x, int y )
    {
        // Bit 6 of the item byte, so a cell can be blocked and hold an item at the same time.
        return (cellByte( x, y, 6 ) & 0x40) != 0;
    }

    /** Enemy record id, 0..255; 0 = none placed here. */
    public int enemy( int x, int y )
    {
        return cellByte( x, y, 7 );
    }

    /* ---- header ------------------------------------------------------ */

    public int header16( int off )
    {
        return Io.u16( raw, HEADER_OFF + off );
    }

    public int header8( int off )
    {
        return Io.u8( raw, HEADER_OFF + off );
    }

    /**
     * Header words at +16/+18 and +22/+24; the word at +20 between them is only shown raw by
     * toText.
     */
    public int spawnX()  { return header16( 16 ); }
    public int spawnY()  { return header16( 18 ); }
    public int exitX()   { return header16( 22 ); }
    public int exitY()   { return header16( 24 ); }

    /** One of the two enemy templates in the header: 0 = species 1 at
     *  header+4, 1 = species 2 at header+10. */
    public String enemyTemplate( int which )
    {
        // Any value other than 0 selects the second template at +10, so each template spans six
        // bytes: hits, weapon, then two 16-bit words.
        int base = which == 0 ? 4 : 10;
        int hits   = header8( base );
        int weapon = header8( base + 1 );
        int energy = header16( base + 2 );
        int aggro  = header16( base + 4 );
        // The hits byte carries two 2-bit counts, bits 2-3 and bits 0-1; aggression is also shown
        // divided by 50 with integer division, so 275 shows as 5.
        return String.format(
            "hitsA=%d hitsB=%d weapon=%d energy=%d aggression=%d (raw/50 = %d)",
            (hits >> 2) & 3, hits & 3, weapon, energy, aggro, aggro / 50 );
    }

    /* ---- enemies ----------------------------------------------------- */

    /** One placed enemy record. */
    public static final class Enemy
    {
        public int index;      /* slot id, 1..255                 */
        public int flags;      /* bit 0x80 = second species, +1   */
        public int energy;     /* energy, +2                      */
        public int x, y;       /* world position, +4 / +6         */
        public int state;      /* state, +12                      */
        public int counter;    /* state counter, +13              */
        public byte[] rawBytes;

        public boolean isSecondSpecies() { return (flags & 0x80) != 0; }
    }

    public List<Enemy> enemies()
    {
        // Marks every slot that some cell points at, so records no cell references are never
        // reported, and a slot used by several cells is reported once.
        boolean[] placed = new boolean[ ENEMY_COUNT ];
        for( int y = 0; y < GRID; y++ )
            for( int x = 0; x < GRID; x++ )
                placed[ enemy( x, y ) ] = true;

        List<Enemy> out = new ArrayList<>();
        // Ascending slot order, so the list comes out sorted by index; slot 0 is marked by every
        // empty cell and is skipped here.
        for( int i = 1; i < ENEMY_COUNT; i++ )   /* slot 0 means no enemy */
        {
            if( !placed[ i ] )
                continue;
            // Slot 1 starts at 32824; bytes +8..+11 and +14..+15 are not decoded but survive in
            // rawBytes.
            int off = ENEMY_OFF + i * ENEMY_BYTES;
            Enemy e = new Enemy();
            e.index   = i;
            e.flags   = Io.u8( raw, off + 1 );
            e.energy  = Io.u16( raw, off + 2 );
            e.x       = Io.u16( raw, off + 4 );
            e.y       = Io.u16( raw, off + 6 );
            e.state   = Io.u8( raw, off + 12 );
            e.counter = Io.u8( raw, off + 13 );
            e.rawBytes = new byte[ ENEMY_BYTES ];
            // A private copy, so later writes to raw do not alter an Enemy already returned.
            System.arraycopy( raw, off, e.rawBytes, 0, ENEMY_BYTES );
            out.add( e );
        }
        return out;
    }

    /* ---- events ------------------------------------------------------

     * A stream of 16-bit words delimited by the sentinel 0xFFFF.  Each
     * trigger starts after a 0xFFFF with a word that packs the cell as
     * bits 3-8 = x, bits 9-14 = y, and the KIND in bits 0-2:
     *     kind 0..3  = button on wall N,E,S,W
     *     kind 4     = teleporter pad (next word is the destination cell,
     *                  same packing)
     *     kind 5     = card reader    (next word is its colour, 1..3 = R/G/B)
     * Buttons and card readers are followed by effects, each a command
     * word and a target word, until 0xFFFF.  The command word's low byte
     * is the command code and its high byte the parameter; the target
     * packs x and y like the trigger, with the wall face in bits 0-2 when
     * they are below 4.  A 0xFFFE command word marks where the effects
     * run on release begin. */
    public List<String> events()
    {
        List<String> out = new ArrayList<>();
        int p = EVENTS_OFF;
        // Scans word by word and skips anything that is not 0xFFFF. Stray words between triggers,
        // including any after a teleporter's destination, are ignored.
        while( p + 1 < raw.length )
        {
            int word = Io.s16( raw, p );
            p += 2;
            if( word != -1 )
                continue;
            // Two sentinels in a row, or a sentinel in the last word, end the list.
            if( p + 1 >= raw.length || Io.s16( raw, p ) == -1 )
                break;

            // For loc 0x0A53 (2643): kind = 3, x = (2643 >> 3) & 63 = 10, y = (2643 >> 9) & 63 =
            // 5, so a button on the west wall of cell (10,5).
            int loc  = Io.u16( raw, p );       p += 2;
            int kind = loc & 7;
            int cx   = (loc >> 3) & 0x3F;
            int cy   = (loc >> 9) & 0x3F;

            StringBuilder sb = new StringBuilder();
            if( kind == 4 )
            {
                int dest = Io.u16( raw, p );   p += 2;
                sb.append( String.format( "T teleport  from (%2d,%2d) -> (%2d,%2d)",
                    cx, cy, (dest >> 3) & 0x3F, (dest >> 9) & 0x3F ) );
                out.add( sb.toString() );
                // Teleporters carry no effect list, so control goes straight back to the sentinel
                // scan.
                continue;
            }
            if( kind == 5 )
            {
                // A colour of 0 prints '-' and anything above 3 is clamped to 'B', so every value
                // still yields one character.
                int colour = Io.u16( raw, p ); p += 2;
                sb.append( String.format( "K card reader (%2d,%2d) colour=%s",
                    cx, cy, "-RGB".charAt( Math.max( 0, Math.min( 3, colour ) ) ) ) );
            }
            else
            {
                // Kinds 6 and 7 also land here and print as buttons, with kind & 3 giving faces S
                // and W.
                sb.append( String.format( "G button      (%2d,%2d) wall=%s",
                    cx, cy, DIR_NAMES[ kind & 3 ] ) );
            }

            /* The effect list runs until 0xFFFF; 0xFFFE starts the
             * on-release effects. */
            while( p + 3 < raw.length )
            {
                int cmd = Io.s16( raw, p );
                // The sentinel is left unread so the outer loop consumes it and starts the next
                // trigger from it; advancing p here would skip that trigger.
                if( cmd == -1 )
                    break;
                p += 2;
                // 0xFFFE has no target word, so only the command word is consumed before the loop
                // continues.
                if( cmd == -2 )
                {
                    sb.append( "\n      -- on release --" );
                    continue;
                }
                int target = Io.u16( raw, p ); p += 2;
                int code   = cmd & 0xFF;
                int param  = (cmd >> 8) & 0xFF;
                String what = code < COMMANDS.length ? COMMANDS[ code ]
                                                     : "?" + code;
                sb.append( String.format( "%n      %-16s at (%2d,%2d)%s%s",
                    what,
                    (target >> 3) & 0x3F, (target >> 9) & 0x3F,
                    (target & 7) < 4 ? " wall="+DIR_NAMES[ target & 3 ] : "",
                    code >= 4 ? " param="+param : "" ) );
            }
            out.add( sb.toString() );
        }
        return out;
    }

    /* ---- summary ----------------------------------------------------- */

    /** Everything readable from the file, as a text report. */
    public String toText()
    {
        // Sections come in a fixed order: header, enemy table, items, events, then a grid census.
        // Each section calls its accessor afresh, so the report reflects raw at the moment of the
        // call.
        StringBuilder sb = new StringBuilder();
        sb.append( "# " ).append( name ).append( "  (" )
          .append( raw.length ).append( " bytes)\n\n" );

        sb.append( "## Header\n" );
        sb.append( "enemy species 1 : " ).append( enemyTemplate( 0 ) ).append( '\n' );
        sb.append( "enemy species 2 : " ).append( enemyTemplate( 1 ) ).append( '\n' );
        sb.append( String.format( "player spawn    : (%d,%d)%n", spawnX(), spawnY() ) );
        sb.append( String.format( "level exit      : (%d,%d)%n", exitX(), exitY() ) );
        sb.append( "header+20       : " ).append( header16( 20 ) )
          .append( "   (spawn facing, unconfirmed)\n" );
        sb.append( "unused words    : +0=" ).append( header16( 0 ) )
          .append( " +2=" ).append( header16( 2 ) ).append( '\n' );

        List<Enemy> en = enemies();
        sb.append( "\n## Enemies (" ).append( en.size() ).append( " placed)\n" );
        sb.append( "slot  species  energy   pos          raw\n" );
        for( Enemy e : en )
        {
            StringBuilder hex = new StringBuilder();
            for( byte b : e.rawBytes )
                hex.append( String.format( "%02x ", b ) );
            sb.append( String.format( "%4d  %7d  %6d   (%5d,%5d)  %s%n",
                e.index, e.isSecondSpecies() ? 2 : 1,
                e.energy, e.x, e.y, hex.toString().trim() ) );
        }

        sb.append( "\n## Items\n" );
        sb.append( "cell      value  what\n" );
        for( int y = 0; y < GRID; y++ )
            for( int x = 0; x < GRID; x++ )
            {
                int v = item( x, y );
                // Item 0 marks an empty cell and is left out, so the list runs row by row, y outer
                // and x inner.
                if( v != 0 )
                    sb.append( String.format( "(%2d,%2d)   %4d   %s%n",
                        x, y, v, itemName( v ) ) );
            }

        List<String> ev = events();
        sb.append( "\n## Events (" ).append( ev.size() ).append( ")\n" );
        for( String s : ev )
            sb.append( s ).append( '\n' );

        /* Census: what actually sits on the grid, by role. */
        sb.append( "\n## Cell census\n" );
        int walls = 0, doors = 0, columns = 0, items = 0, enemies = 0;
        int blocks = 0, plaques = 0;
        for( int y = 0; y < GRID; y++ )
            for( int x = 0; x < GRID; x++ )
            {
                for( int d = 0; d < 4; d++ )
                {
                    // The mask keeps only the texture bits, so the mirror and blood bits alone
                    // never make a bare face count as a wall.
                    int v = wall( x, y, d ) & 0x3E;
                    if( v == 0 )
                        continue;
                    if( isDoor( v ) )
                        doors++;
                    else
                        walls++;
                    // Plaques are counted only on faces that have a texture; a plaque on a bare
                    // face is passed over by the continue above.
                    if( plaque( x, y, d ) != 0 )
                        plaques++;
                }
                if( column( x, y ) != 0 ) columns++;
                if( item( x, y )   != 0 ) items++;
                // Counts cells, not distinct slots, so it can differ from the placed count in the
                // Enemies section.
                if( enemy( x, y )  != 0 ) enemies++;
                if( blocked( x, y )     ) blocks++;
            }
        sb.append( "wall faces  : " ).append( walls ).append( '\n' );
        sb.append( "door faces  : " ).append( doors ).append( '\n' );
        sb.append( "plaques     : " ).append( plaques ).append( '\n' );
        sb.append( "columns     : " ).append( columns ).append( '\n' );
        sb.append( "items       : " ).append( items ).append( '\n' );
        sb.append( "enemy cells : " ).append( enemies ).append( '\n' );
        sb.append( "blocked     : " ).append( blocks ).append( '\n' );
        return sb.toString();
    }

    /** Human names for the item ids. */
    public static String itemName( int id )
    {
        // Ids 2..7 map to WEAPON_NAMES entries 1..6, and ids 8..13 reuse the same entries, so id 9
        // names ammunition for the weapon of id 3.
        if( id >= Inventory.FIRST_WEAPON && id < Inventory.FIRST_AMMO )
            return "weapon: " + Inventory.WEAPON_NAMES[ id - 1 ];
        if( id >= Inventory.FIRST_AMMO && id < Inventory.FIRST_CARD )
            return "ammunition for the " + Inventory.WEAPON_NAMES[ id - 7 ];
        // Ids 14, 15 and 16 pick R, G and B.
        if( id >= Inventory.FIRST_CARD && id < Inventory.MEDIKIT )
            return "card " + "RGB".charAt( id - Inventory.FIRST_CARD );
        switch( id )
        {
            case 1  : return "hand (not normally placed)";
            case Inventory.MEDIKIT : return "first aid";
            case Inventory.POWER   : return "speed boost";
            case Inventory.VODKA   : return "vodka";
            case Inventory.WARHEAD : return "warhead section";
            default : return "unknown";
        }
    }

    public static boolean isDoor( int maskedWall )   /* maskedWall = (b & 0x3E) */
    {
        // Expects the value already masked with 0x3E, as the census passes it; an unmasked byte
        // with mirror or blood bits set matches none of these.
        return maskedWall == 0x1E || maskedWall == 0x20 || maskedWall == 0x22
            || maskedWall == 0x24 || maskedWall == 0x26 || maskedWall == 0x28
            || maskedWall == 0x36;
    }

    public static boolean isSwitch( int maskedWall )
    {
        return maskedWall == 0x2C || maskedWall == 0x2E;
    }
}
