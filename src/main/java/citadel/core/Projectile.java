/*
 * Holds the mutable state of one shot or short-lived effect. The moving constructor turns a launch
 * angle into a fixed per-step displacement by scaling GameState's forward factors by the type's
 * speed. Both constructors take the starting life from lifetimeOf, so the type decides speed and
 * lifetime together. cellX and cellY map the world position back onto the 64 by 64 grid.
 */
package citadel.core;

/** A projectile or effect: type, world position, per-step movement and
 *  remaining life. */
public final class Projectile
{
    /* Projectile and effect kinds. */
    public static final int IMPACT    = 1;  /* impact puff                 life 3 */
    public static final int DISCHARGE = 2;  /* discharge burst             life 3 */
    public static final int FIREBALL  = 3;  /* fireball                    life 30 */
    public static final int ELECTRIC  = 4;  /* electric shot               life 20 */
    public static final int ROCKET    = 5;  /* rocket in flight            life 20 */
    public static final int EXPLOSION = 6;  /* explosion                   life 7 */

    /* Speed by type: ELECTRIC and ROCKET travel fast, the rest slow. */
    public static final int SPEED_SLOW = 400;
    public static final int SPEED_FAST = 600;

    /** One of the values above. */
    public int type;

    /** Position in world units.  x/y index the grid as x/1024, y/1024. */
    public int x;
    public int y;

    /** Step on each axis: the launch direction times the type's speed. */
    public int dx;
    public int dy;

    /** Remaining lifetime. */
    public int life;

    /** Animation counter. */
    public int anim;

    /** Which record fired this -- the player or an enemy. */
    public int ownerSlot;
    public boolean fromPlayer;

    /** Lifetime for a type. */
    public static int lifetimeOf( int type )
    {
        switch( type )
        {
            case FIREBALL  : return 30;
            case ELECTRIC  : return 20;
            case ROCKET    : return 20;
            case EXPLOSION : return   7;
            // IMPACT, DISCHARGE and any unrecognised type all get 3.
            default        : return  3;
        }
    }

    /** Step size for a type: ELECTRIC and ROCKET are fast. */
    public static int speedOf( int type )
    {
        // Any type other than ELECTRIC and ROCKET, unknown ones included, gets the slow speed.
        return (type == ELECTRIC || type == ROCKET) ? SPEED_FAST
                                                    : SPEED_SLOW;
    }

    public Projectile( int type, int x, int y, int angle,
        int ownerSlot, boolean fromPlayer )
    {
        this.type = type;
        this.x    = x;
        this.y    = y;
        int speed = speedOf( type );
        // Rounded to the nearest unit; a forward factor of 0.5 gives dx = 200 for a FIREBALL and
        // 300 for a ROCKET.
        this.dx = (int) Math.round( GameState.forwardX( angle ) * speed );
        this.dy = (int) Math.round( GameState.forwardY( angle ) * speed );
        this.life = lifetimeOf( type );
        this.ownerSlot   = ownerSlot;
        this.fromPlayer  = fromPlayer;
    }

    /** A fixed placed effect: no velocity, never moves. */
    public Projectile( int type, int x, int y )
    {
        // Leaves dx and dy at 0, anim and ownerSlot at 0, and fromPlayer false.
        this.type = type;
        this.x    = x;
        this.y    = y;
        this.life = lifetimeOf( type );
    }

    /** IMPACT, DISCHARGE and EXPLOSION are effects rather than
     *  travellers. */
    public boolean isEffect()
    {
        return type == IMPACT || type == DISCHARGE || type == EXPLOSION;
    }

    /** Grid cell the projectile is currently inside. */
    public int cellX()
    {
        // For x = 5000 this gives cell 4. The mask wraps out-of-range positions back into 0..63,
        // so x = 70000 gives 68 & 63 = 4.
        return (x / Level.CELL_UNITS) & 0x3F;
    }

    public int cellY()
    {
        return (y / Level.CELL_UNITS) & 0x3F;
    }
}
