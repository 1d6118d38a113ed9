/*
 * Holds the player's weapons, ammunition, keycards, energy and timed effects as public counters
 * that grow more negative as the player gains. take() maps a map item id onto one mutation and
 * returns a log line. tick() runs the effect timers down once per tick, and hurt() moves energy
 * toward zero. The reading methods negate the counters for display.
 */
package citadel.core;

/**
 * Kane's inventory, health and ammunition, free of graphics so it is
 * unit-testable off-device.
 *
 * <p><b>Vitals are countdown values.</b> Energy, ammunition and keycards are
 * stored as <em>negative</em> numbers, and the readouts report their absolute
 * value through {@link #energyReading()}, {@link #ammoReading()} and
 * {@link #cardReading(int)}.</p>
 *
 * <p>Pickups: first aid <b>+30</b> energy, speed boost lasts <b>300</b> ticks,
 * vodka bottles <b>+190</b> each, warhead sections <b>-2</b> each.</p>
 */
public final class Inventory {
    public static final int WEAPON_COUNT = 7;
    public static final int HAND = 0;

    /** One-line names used in the log. */
    public static final String[] WEAPON_NAMES = {
            "hand", "handgun", "shotgun", "machinegun",
            "flamer", "bolter", "launcher"
    };

    /** Counted units per pickup, indexed by weapon slot 1..6 (slot 0 never used). */
    private static final int[] AMMO_PER_PICKUP = {0, -10, -5, -15, -5, -5, -1};
    /** Lowest value a clamped counter can reach. */
    public static final int LIMIT = -999;

    /**
     * Item id ranges: 2..7 are weapons (slot = id - 1), 8..13 ammunition (slot = id - 7), 14..16
     * keycards, and 17..20 the single pickups below.
     */
    public static final int FIRST_WEAPON = 2, FIRST_AMMO = 8, FIRST_CARD = 14;
    public static final int MEDIKIT = 17, POWER = 18, VODKA = 19, WARHEAD = 20;

    public final boolean[] owned = new boolean[WEAPON_COUNT];
    /** Condition of each held weapon. */
    public final int[] condition = new int[WEAPON_COUNT];
    /** Countdown ammunition per weapon slot. */
    public final int[] ammo = new int[WEAPON_COUNT];
    /** Keycard counters in RGB order; a negative count means the card is held. */
    public final int[] cards = new int[3];
    public int current = HAND;

    /** Negative energy; {@code energy >= 0} is death. */
    public int energy = -225;
    public int speedBoost;
    public int vodka;
    /** Warhead sections collected, counted downward. */
    public int warhead;

    /**
     * The hand reads as 1111 ammunition; slot 0 gets no pickups, so clamp never touches that
     * value.
     */
    public Inventory() {
        owned[HAND] = true;
        condition[HAND] = 671;
        ammo[HAND] = -1111;
    }

    /** Displayed energy: the absolute value of the energy countdown. */
    public int energyReading() { return -energy; }

    public int ammoReading() { return -ammo[current]; }
    public int cardReading(int colour) { return -cards[colour]; }
    /**
     * An out-of-range colour gives false here, whereas cardReading would throw on it.
     */
    public boolean hasCard(int colour) { return colour >= 0 && colour < 3 && cards[colour] < 0; }
    public boolean isAlive() { return energy < 0; }
    public int walkSpeed() { return speedBoost > 0 ? 300 : 250; }

    public boolean isSpeedBoosted() { return speedBoost > 0; }

    /** Per-tick effect countdowns. */
    public void tick() {
        if (speedBoost > 0) speedBoost--;
        if (vodka > 0) vodka--;
    }

    private static int clamp(int v) {
        // Pickups subtract, so the floor is applied with max: -995 plus a -10 pickup becomes -999,
        // shown as 999.
        return Math.max(LIMIT, v);
    }

    /**
     * Collects an item by its map id, mutating the inventory. Returns a short
     * log message, or {@code null} if the id is not an inventory item.
     */
    public String take(int itemValue) {
        if (itemValue >= FIRST_WEAPON && itemValue < FIRST_AMMO) {
            int slot = itemValue - 1;
            owned[slot] = true;
            // Math.random() * 64 truncates to 0..63, so a fresh weapon's condition is 90..153.
            condition[slot] = 90 + (int) (Math.random() * 64.0);
            current = slot;
            return "picked up the " + WEAPON_NAMES[slot];
        }
        if (itemValue >= FIRST_AMMO && itemValue < FIRST_CARD) {
            // Id 8 gives slot 1 (handgun, 10 rounds); id 13 gives slot 6 (launcher, 1).
            int slot = itemValue - FIRST_AMMO + 1;
            ammo[slot] = clamp(ammo[slot] + AMMO_PER_PICKUP[slot]);
            return "ammunition for the " + WEAPON_NAMES[slot];
        }
        if (itemValue >= FIRST_CARD && itemValue < MEDIKIT) {
            int colour = itemValue - FIRST_CARD;
            cards[colour]--;
            return "picked up the " + "RGB".charAt(colour) + " card";
        }
        switch (itemValue) {
            case MEDIKIT: energy = clamp(energy - 30); return "first aid";
            // The boost restarts at 300 rather than adding up, while vodka stacks 190 per bottle.
            case POWER: speedBoost = 300; return "speed boost";
            case VODKA: vodka += 190; return "vodka";
            case WARHEAD: warhead -= 2; return "warhead section";
            default: return null;
        }
    }

    /** Switches to the given weapon slot if it is owned; returns whether it did. */
    public boolean select(int slot) {
        if (slot < 0 || slot >= WEAPON_COUNT || !owned[slot]) return false;
        current = slot;
        return true;
    }

    /**
     * Positive damage moves energy toward zero and stops there. From -225, hurt(30) leaves -195
     * (reading 195), and hurt(300) leaves 0, which isAlive treats as dead.
     */
    public void hurt(int amount) { energy = Math.min(0, energy + amount); }
}
