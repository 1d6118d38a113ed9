/*
 * Simulates one level of a grid world with 64×64 cells, each 1024 units wide, in a 16-bit
 * coordinate space, and mutates the shared Level as play goes on (wall faces, items, columns,
 * enemy occupancy). Each update first runs the 50 fps counters (timer, heart, immortality, death
 * and the low-energy beep). It then runs whole logic passes, and each pass moves the player, then
 * serves doors, pickups, map memory, the exit check, inventory, enemies and projectiles in that
 * order. Output leaves through queues and flags that the caller drains or consumes: log text,
 * sound events, a geometry-dirty flag and a teleported flag. Player input also arrives outside
 * update through fire(), use() and typeLetter().
 */
package citadel.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The whole simulation: player movement and inventory, doors
 * that open and close around the player, enemies that roam and shoot
 * back, projectiles, items, cheats, death, and the level timer.
 *
 * <p>Movement and enemies run on a logic loop (16 Hz by default);
 * the level timer, the heart and the low-energy beep run on the
 * native 50 fps frame clock.
 */
public final class GameState {

        /** Text entry for the first warhead stage; the stage from
         *  {@link BombGfx#stageFor} is added to it. */
        public static final int BOMB_TEXT = 77;

        public static final int MIN_DISTANCE = 320 + 47;

        /**
         * Distance kept between the player and a blocked face inside a cell, so the in-cell
         * coordinate is held between 307 and 717 on any axis that has a blocked face.
         */
        public static final int PLAYER_RADIUS = 256 + 51;
        /**
         * Half side of the square a column occupies, centred on 512, giving the inclusive box
         * 304..720.
         */
        public static final int COLUMN_HALF = 256 - 48;
        /**
         * Two units more than COLUMN_HALF, so a player pushed out of a column lands at 302 or 722,
         * just outside the 304..720 box.
         */
        public static final int COLUMN_PUSH = 256 - 46;

        public static final int WALK_SPEED = 250;

        /** Angle units turned per logic pass at full turn input
         *  (512 units make a full turn). */
        public static final int ROT_SPEED = 12;

    /** Native frame clock of the game. */
    public static final float FRAMES_PER_SECOND = 50f;
    /** Default logic rate in Hz. */
    public static final float DEFAULT_LOOP_HZ = 16f;
    /** Most logic passes run in one update after a long stall. */
    private static final int MAX_CATCHUP = 4;

    /** The logic rate, adjustable through {@link #setLoopHz}. */
    private float loopHz = DEFAULT_LOOP_HZ;
    /** Fractional passes carried across updates, so any rate
     *  averages out the same regardless of the display. */
    private float loopAccumulator;

    public float loopHz() { return loopHz; }

    /** Sets the logic rate, kept between 4 and 50 Hz. */
    public void setLoopHz(float hz) {
        // Clamps the rate: 100 becomes 50 and 1 becomes 4, so each logic pass stays between 20 ms
        // and 250 ms of real time.
        loopHz = Math.max(4f, Math.min(50f, hz));
    }

    /** Column value that teleports the player. */
    public static final int COLUMN_TELEPORT = 0x04;

    /**
     * Only these column values block movement: 0x18 and 1, 2 or 4. Value 4 is the teleport column,
     * which collide handles before this test, while stepEnemy treats it as a solid obstacle.
     */
    private static boolean blockingColumn(int v) {
        // Any value from 5 upward except 0x18, and 0 or 3, lets things pass.
        return v == 0x18 || (v != 0 && v < 0x05 && v != 0x03);
    }

    public final Level level;
    /**
     * World coordinates; the cell is the coordinate divided by 1024 and the position inside the
     * cell is the remainder.
     */
    public int posX;
    public int posY;

    /** In-cell position after the previous collision pass; a
     *  blocking column pushes the player back out on the side
     *  they came from. */
    private int lastInX = 512;
    /**
     * Both start at the cell centre, which lies inside the column box, so the first pass with no
     * earlier side pushes nothing out.
     */
    private int lastInY = 512;
        /**
         * Facing in 512ths of a turn, always masked to 0..511.
         */
        public int angle;
        /**
         * Set once, either by checkExit or by the EXIT cheat, and never cleared here.
         */
        private boolean levelComplete;
        /** @return true once, after a wall, item or column changed;
         *  the renderer then rebuilds its geometry. */
        public boolean consumeGeometryDirty() {
                // Read and clear in one call, so each change is reported to exactly one caller.
                boolean was = geometryDirty;
                geometryDirty = false;
                return was;
        }
        /**
         * Set when a command changes a wall, item or column, and when an item is picked up.
         */
        private boolean geometryDirty;

        private final List<String> log = new ArrayList<>();
        public final Inventory inventory = new Inventory();
        /**
         * May stay null; text() then falls back to its built-in strings.
         */
        private TextTable texts;
        /**
         * Fixed at construction from the level's spawns; dead enemies stay in the list and are
         * skipped.
         */
        private final List<Enemy> enemies = new ArrayList<>();
    /**
     * The fixed seed means enemy choices, weapon wear, spread and cheat rolls repeat exactly for
     * the same sequence of calls.
     */
    private final Random rnd = new Random(202878433L);
        /**
         * One flag per cell, indexed x + y * 64, filled by markVisited or the MAP cheat.
         */
        private final boolean[] visited = new boolean[Level.GRID * Level.GRID];

        private int levelSeconds;
        /**
         * Fractional native frames not yet folded into a whole second.
         */
        private float secondFrames;
        private boolean playerDead;
    /**
     * Frames left until the next critical-energy beep; 0 means the next critical frame beeps at
     * once.
     */
    private float beepCountdown;
    /**
     * Fractional frames not yet passed to the heart.
     */
    private float heartFrames;

    /**
     * Set by bump() during collision; stepLoop clears it before each move so only this pass's
     * contacts count.
     */
    private boolean bumped;
    private int animPhase;
    /**
     * Logic passes the disturbance still shows; startInterference() sets it to 2 and each pass
     * counts it down.
     */
    private int interferenceTime;
    private int interferenceFrame;

    /** Logic pass counter for animation phases. */
    public int animPhase() { return animPhase; }

    /**
     * Hides the disturbance without stopping interferenceTime, so turning it back on mid-effect
     * shows the rest.
     */
    private boolean interferenceOff;

    /** @return the new state of the toggle (on=true) */
    public boolean toggleInterference() {
        interferenceOff = !interferenceOff;
        // Text 92 when switched off and 91 when switched on.
        log.add(text(interferenceOff ? 92 : 91,
                interferenceOff ? "disturbances off" : "disturbances on"));
        return !interferenceOff;
    }

    /** Whether screen disturbances are showing. */
    public boolean interferenceActive() { return interferenceTime > 0 && !interferenceOff; }

    /** Index of the current disturbance frame. */
    public int interferenceFrame() { return interferenceFrame; }
    public final Heart heart = new Heart();
    /**
     * Written by stepLoop but read by heart ticks in serveCounters, which runs before the passes
     * of an update, so the heart sees the last pass of the previous update.
     */
    private boolean movedThisPass;
    public boolean isVisited(int x, int y) {
        // The bounds check comes first, because the index would otherwise wrap across rows or
        // leave the array.
        return Level.inside(x, y) && visited[x + y * Level.GRID];
    }

    public int levelSeconds() { return levelSeconds; }
        public boolean isPlayerDead() { return playerDead; }
    /** Whether the displayed energy is in the critical zone. */
    public boolean isEnergyCritical() { return inventory.energyReading() < 10; }

    public GameState(Level level) {
        this.level = level;
        // The player starts at the centre of the spawn cell, so a spawn in cell (3,5) gives (3584,
        // 5632).
        this.posX = level.spawnCellX * Level.CELL_UNITS + 512;
        this.posY = level.spawnCellY * Level.CELL_UNITS + 512;
        // The mask keeps any stored facing inside 0..511.
        this.angle = level.spawnFacing & 0x1FF;
        for (Level.EnemySpawn s : level.enemySpawns()) {
            enemies.add(new Enemy(s));
        }
    }

    public void setTexts(TextTable texts) { this.texts = texts; }

    private String text(int index, String fallback) {
        // Missing table or empty entry: the English fallback is used instead.
        if (texts == null) return fallback;
        String t = texts.get(index);
        return t.isEmpty() ? fallback : t;
    }

    public List<Enemy> enemies() { return enemies; }

    /**
     * Coordinates are clamped to 0..65535 while moving, so the division already gives 0..63; the
     * mask also wraps any value set elsewhere.
     */
    public int cellX() { return (posX / Level.CELL_UNITS) & 0x3F; }
    public int cellY() { return (posY / Level.CELL_UNITS) & 0x3F; }

        public boolean isLevelComplete() { return levelComplete; }

        public void note(String message) { log.add(message); }

    /** A one-shot sound effect from the live world. */
    public static final class SoundEvent {
        public final int index;            // SoundTable index
        public final int worldX, worldY;   // emitter position
        public final boolean positional;   // false = at the player
        SoundEvent(int index, int worldX, int worldY, boolean positional) {
            this.index = index; this.worldX = worldX; this.worldY = worldY;
            this.positional = positional;
        }
    }

    private final List<SoundEvent> sounds = new ArrayList<>();

    /** Takes pending sound effects (a copy). */
    public List<SoundEvent> drainSounds() {
        // The copy is returned and the queue cleared, so each event reaches one caller exactly
        // once.
        List<SoundEvent> out = new ArrayList<>(sounds);
        sounds.clear();
        return out;
    }

    /** Queue a non-positional (player-level) sound. */
    private void playSound(int index) {
        // A negative index drops the sound without queueing anything.
        if (index >= 0) sounds.add(new SoundEvent(index, posX, posY, false));
    }
    /** Queue a world-positioned sound. */
    private void playSoundAt(int index, int x, int y) {
        if (index >= 0) sounds.add(new SoundEvent(index, x, y, true));
    }

    /** Takes the pending log messages (a copy). */
    public List<String> drainLog() {
        List<String> out = new ArrayList<>(log);
        log.clear();
        return out;
    }

    /** Facing angle in radians for the renderer. */
    public float angleRadians() { return (float) (angle * 2.0 * Math.PI / 512.0); }

    /** Facing unit vectors for an angle in 512ths of a turn. */
    public static double forwardX(int angle) { return -Math.cos(angle * 2.0 * Math.PI / 512.0); }
    /**
     * Angle 0 points to -x and angle 128 to +y; angle 256 gives (1, 0).
     */
    public static double forwardY(int angle) { return Math.sin(angle * 2.0 * Math.PI / 512.0); }

    private double forwardX() { return forwardX(angle); }
    private double forwardY() { return forwardY(angle); }
    /**
     * Right is forward turned a quarter (128 units): at angle 0 it gives (0, 1).
     */
    private double rightX() { return Math.sin(angle * 2.0 * Math.PI / 512.0); }
    private double rightY() { return Math.cos(angle * 2.0 * Math.PI / 512.0); }

    public static int angleTowards(int dx, int dy) {
        // The inverse of forwardX/forwardY: dx = -1, dy = 0 gives 0, and dx = 0, dy = 1 gives 128.
        // The mask turns negative results into 0..511, so -128 becomes 384.
        return (int) Math.round(Math.atan2(dy, -dx) * 256.0 / Math.PI) & 0x1FF;
    }

    /**
     * Advance by {@code dt} seconds of real time. Inputs are
     * direction and speed in -1..1; the number of logic passes
     * follows the logic rate, at most {@link #MAX_CATCHUP} per call.
     */
    public void update(float forward, float strafe, float turn, float dt) {
        // After death nothing advances, including the timer, heart and enemies.
        if (playerDead) return;
        serveCounters(dt * FRAMES_PER_SECOND);
        // Fractional passes carry over. At 16 Hz, dt = 0.1 s adds 1.6, runs one pass and keeps
        // 0.6.
        loopAccumulator += dt * loopHz;
        // After a 1 s stall the accumulator holds about 16; four passes run now and the remaining
        // 12 are worked off by later calls, at most four per call.
        int ticks = Math.min(MAX_CATCHUP, (int) loopAccumulator);
        loopAccumulator -= ticks;
        for (int i = 0; i < ticks; i++) stepLoop(forward, strafe, turn);
    }

        private void stepLoop(float forward, float strafe, float turn) {
        movedThisPass = false;
        // Full turn input adds 12 units and half input adds 6; the result is masked back into
        // 0..511.
        if (turn != 0) angle = (angle + Math.round(turn * ROT_SPEED)) & 0x1FF;
        if (forward != 0 || strafe != 0) {
            float mag = (float) Math.sqrt(forward * forward + strafe * strafe);
            // Combined input is capped at length 1, so forward 1 with strafe 1 becomes about 0.707
            // each and a diagonal walk is no faster than a straight one.
            if (mag > 1f) { forward /= mag; strafe /= mag; }
            double dx = (forward * forwardX() + strafe * rightX()) * walkSpeed();
            double dy = (forward * forwardY() + strafe * rightY()) * walkSpeed();
                        // Bump state is cleared before the move so hitWall only sees faces touched
                        // by this pass's step.
                        bumped = false;
                        movedThisPass = true;
            bumpedFace = -1;
            step(dx, dy);
            // Wall damage: only a bump while moving at least 120
            // units in this pass counts.
            if (bumped && Math.hypot(dx, dy) >= 120) {
                hitWall(dx, dy);
            }
        }
        animPhase++;
        if (interferenceTime > 0) { interferenceTime--; interferenceFrame++; }
        // Doors, pickups, map memory and the exit all read the cell reached by this pass's move,
        // so they must follow it.
        serveDoors();
        takeItems();
        markVisited();
        checkExit();
        inventory.tick();
        // Enemies act against the player position reached this pass.
        moveEnemies();
        updateProjectiles();
    }

    private void serveCounters(float frames) {
        // The level timer counts whole seconds and the heart ticks
        // once per native frame, both on the 50 fps clock rather
        // than the logic rate.
        secondFrames += frames;
        // A long frame can add several seconds at once; the remainder carries into the next call.
        while (secondFrames >= FRAMES_PER_SECOND) {
            secondFrames -= FRAMES_PER_SECOND;
            levelSeconds++;
        }
        heartFrames += frames;
        // The heart ticks once per whole native frame, so 0.1 s gives five ticks.
        while (heartFrames >= 1f) {
            heartFrames -= 1f;
            heart.tick(movedThisPass);
        }
        // With immortality on, any energy change is undone.
        // The critical beep repeats every 55 frames while the
        // displayed energy is critical.

        if (lastEnergy != Integer.MIN_VALUE && immortal
                && inventory.energy != lastEnergy) {
            inventory.energy = lastEnergy;
        } else { lastEnergy = inventory.energy; }
        // Death is only detected here, on the frame clock, before the logic passes; the update
        // that detects it runs no passes and later updates return at once.
        if (!inventory.isAlive()) {
            playerDead = true;
            heart.setFlatline(true);
            log.add(text(39, "you are dead"));
            playSound(SoundTable.PLAYER_HURT);
            return;
        }
        // The first critical frame beeps at once, because the countdown starts at 0 or below, and
        // then every 55 frames; leaving the critical zone resets it.
        if (isEnergyCritical()) {
            beepCountdown -= frames;
            if (beepCountdown <= 0) {
                beepCountdown = 55f;

                playSound(SoundTable.BEEP);
            }
        } else beepCountdown = 0f;
    }

    private int walkSpeed() {
        int base = inventory.walkSpeed();
        // the heart monitor scales walking speed unless the speed
        // boost is active.
        return inventory.isSpeedBoosted() ? base : heart.walkSpeed(base);
    }

    /** The {@link #angle} while facing each map face head-on. */
    private static final int[] HEAD_ON = new int[4];
    static { HEAD_ON[0] = 128; HEAD_ON[1] = 256; HEAD_ON[2] = 384; HEAD_ON[3] = 0; }

    /** A wall only counts as hit when the move heads into it
     *  within this angle window. */
    private static final int BUMP_WINDOW = 124;
    /** Offset that centres {@link #BUMP_WINDOW} on the head-on angle. */
    private static final int BUMP_BIAS = 62;

    private int bumpedFace = -1;

    /** Records the face that pushed the player back this pass. */
    private void bump(int dir) { bumped = true; bumpedFace = dir; }

    /** Running into a wall: one energy unit (unless easy mode),
     *  a short disturbance and heart excitement. */
    private void hitWall(double dx, double dy) {
        // No face pushed back this pass, so nothing is hurt.
        if (bumpedFace < 0) return;
        int moveDir = angleTowards((int) Math.round(dx), (int) Math.round(dy));
        // rel is the move direction relative to the head-on angle, shifted by 62. Against face 1
        // (head-on 256), a move at angle 300 gives 106 and counts; at 330 it gives 136 and does
        // not.
        int rel = ((moveDir - HEAD_ON[bumpedFace] + BUMP_BIAS + 512) & 0x1FF);
        // Only moves within about 62 units either side of head-on count, so a glancing slide along
        // a wall does no damage.
        if (rel >= BUMP_WINDOW) return;
        if (!easy) {
            inventory.hurt(1);
        }
        log.add(text(TextTable.BUMP_WALL, "ouch"));
        startInterference();
        heart.excite();
    }

// Map memory.

    private void markVisited() {
        int cx = cellX(), cy = cellY();
        // The player's cell is always marked, even when every face is a wall.
        visited[cx + cy * Level.GRID] = true;
        for (int d = 0; d < 4; d++) {
            // Neighbours are only marked through faces without a wall, so the map shows what can
            // be seen from inside the cell.
            if (!level.hasWall(cx, cy, d)) {
                int nx = cx + Level.DX[d];
                int ny = cy + Level.DY[d];
                if (Level.inside(nx, ny)) visited[nx + ny * 64] = true;
            }
        }
    }

    private void takeItems() {
        int cx = cellX(), cy = cellY();
        int item = level.item(cx, cy);
        // Item 0 marks an empty cell.
        if (item == 0) return;
        int inX = posX % Level.CELL_UNITS;
        int inY = posY % Level.CELL_UNITS;
        // Items are picked up inside a square around the cell
        // centre, regardless of facing.
        if (inX < 512 - 220 || inX > 512 + 220
                 || inY < 512 - 220 || inY > 512 + 220) return;
        String what = inventory.take(item);
        // A null result means the inventory refused the item; it stays on the map and no sound or
        // message is produced.
        if (what == null) return;
                // Items 8..13 use sound 11, items 17..19 sound 14, and all others sound 22.
                int sound = item >= Inventory.FIRST_AMMO && item < Inventory.FIRST_CARD
                        ? SoundTable.TAKE_AMMO
                        : item >= Inventory.MEDIKIT && item <= Inventory.VODKA ? SoundTable.TAKE_AID
                        : SoundTable.TAKE_ITEM;
                playSound(sound);
        // The item is only removed after the inventory took it.
        level.setItem(cx, cy, 0);
                geometryDirty = true;  // the item model disappears
        if (item == Inventory.WARHEAD) {   // warhead: text for its current stage
            int stage = BombGfx.stageFor(inventory.warhead);
            // A negative stage is treated as stage 0, so the text index never drops below
            // BOMB_TEXT.
            log.add(text(BOMB_TEXT + Math.max(0, stage), what));
        } else {
            log.add(text(item, what));
        }
    }

    private void step(double dx, double dy) {
        // Sub-step long displacements: a step that travels more
        // than a wall's thickness could carry the player clean
        // across it without the collision ever seeing the wall.
        double len = Math.max(Math.abs(dx), Math.abs(dy));
        // One sub-step per 200 units of the longer axis: a 250-unit move becomes two steps of 125,
        // and a 150-unit move stays one step.
        int steps = Math.max(1, (int) Math.ceil(len / 200.0));
        for (int i = 0; i < steps; i++) {
            int fromX = cellX(), fromY = cellY();
            // Each sub-step is rounded on its own, so the total can differ from dx by a unit or
            // two.
            posX = clampCoord(posX + (int) Math.round(dx / steps));
            posY = clampCoord(posY + (int) Math.round(dy / steps));
            // Edge crossings are tested against the cell held before this sub-step; collide then
            // works in whatever cell results.
            blockCrossing(fromX, fromY);
            collide();
        }
    }

    /** Cancel whatever motion component crossed a blocked cell
     *  edge this sub-step. */
    private void blockCrossing(int fromX, int fromY) {
        int toX = cellX();
        // A blocked crossing sets the position back to the last unit of the starting cell. Moving
        // from cell 5 into 6 through a blocked face 1 sets posX to 6143, and collide then pulls it
        // to the 717 edge distance.
        if (toX != fromX) {
            int dir = toX > fromX ? 1 : 3;
            if (!level.isPassable(fromX, fromY, dir)) {
                posX = fromX * Level.CELL_UNITS + (dir == 1 ? 1023 : 0);
            }
        }
        int toY = cellY();
        if (toY != fromY) {
            int dir = toY > fromY ? 0 : 2;
            // The y crossing is tested on a face of the starting cell, even when the x crossing
            // already moved the player into the next column.
            if (!level.isPassable(fromX, fromY, dir)) {
                posY = fromY * Level.CELL_UNITS + (dir == 0 ? 1023 : 0);
            }
        }
    }

    // Clamp to the 16-bit map space.
    private static int clampCoord(int v) { return Math.max(0, Math.min(0xFFFF, v)); }

    /** Keep the player off blocked faces and out of blocking columns. */
    private void collide() {
        int cx = cellX(), cy = cellY();
        // The in-cell position is adjusted below and recombined with the cell at the end, so the
        // player never leaves the current cell here.
        int inX = posX % Level.CELL_UNITS, inY = posY % Level.CELL_UNITS;
        int origin = 512;
        int r = PLAYER_RADIUS;
        int far = Level.CELL_UNITS - r;
        // Each axis clamps to at most one face; near face 3 the far face is not checked in the
        // same pass.
        if (inX < r && !level.isPassable(cx, cy, 3)) { inX = r; bump(3); }
        else if (inX > far && !level.isPassable(cx, cy, 1)) { inX = far; bump(1); }
        if (inY < r && !level.isPassable(cx, cy, 2)) { inY = r; bump(2); }
        else if (inY > far && !level.isPassable(cx, cy, 0)) { inY = far; bump(0); }

        int col = level.column(cx, cy);
        // Columns only act when the position is inside their box.
        if (col != 0 && insideColumnBox(inX, inY)) {
            if (col == COLUMN_TELEPORT) {
                // teleport column: a matching teleport moves the
                // player and ends this collision pass.
                if (teleportFrom(cx, cy)) return;
            } else if (blockingColumn(col)) {
            // push out on the side the player was on in the
            // previous pass
                if (lastInX < origin - COLUMN_PUSH + 1) inX = origin - COLUMN_PUSH;
                else if (lastInX > origin + COLUMN_PUSH - 1) inX = origin + COLUMN_PUSH;
                else if (lastInY < origin - COLUMN_PUSH + 1) inY = origin - COLUMN_PUSH;
                else if (lastInY > origin + COLUMN_PUSH - 1) inY = origin + COLUMN_PUSH;
            }
        }
        // x is fixed first and y is then fixed with the updated x, so at most one axis is snapped
        // back per corner.
        inX = fixDiagonal(cx, cy, inX, inY, true);
        inY = fixDiagonal(cx, cy, inX, inY, false);
        posX = cx * Level.CELL_UNITS + inX;
        posY = cy * Level.CELL_UNITS + inY;
        // Stored for the next pass's column push-out.
        lastInX = inX;
        lastInY = inY;
    }

    /** @return true when the position lies inside the column
     *  collision square. */
    private static boolean insideColumnBox(int inX, int inY) {
        int lo = 512 - COLUMN_HALF;
        int hi = 512 + COLUMN_HALF;
        // Inclusive bounds: 304 and 720 are both inside.
        return inX >= lo && inX <= hi && inY >= lo && inY <= hi;
    }

    /** Keep a diagonal slide legal: when the position is in a
     *  corner whose neighbouring walls block, back off along the
     *  axis that penetrates less deeply. */
    private int fixDiagonal(int cx, int cy, int inX, int inY, boolean wantX) {
        int r = PLAYER_RADIUS;
        int far = Level.CELL_UNITS - r;
        // -1 means the position is not in the edge zone on that axis, so only positions near both
        // an x face and a y face go on.
        int dirX = inX < r ? 3 : (inX > far ? 1 : -1);
        int dirY = inY < r ? 2 : (inY > far ? 0 : -1);
        if (dirX < 0 || dirY < 0) return wantX ? inX : inY;

    int nx = cx + Level.DX[dirX];
    int ny = cy + Level.DY[dirX];
    int mx = cx + Level.DX[dirY];
    int my = cy + Level.DY[dirY];
    // The corner is blocked when the cell across the x face has a wall on the y side, or the cell
    // across the y face has a wall on the x side; cells off the map never block.
    boolean blocked = (Level.inside(nx, ny) && !level.isPassable(nx, ny, dirY))
        || (Level.inside(mx, my) && !level.isPassable(mx, my, dirX));
        if (!blocked) return wantX ? inX : inY;

    int penX = dirX == 3 ? r - inX : inX - far;
    int penY = dirY == 2 ? r - inY : inY - far;
    // The axis that penetrates deeper, y on a tie, is snapped to its edge. With inX 290 and inY
    // 280 near faces 3 and 2, penX is 17 and penY 27, so inY becomes 307 and inX stays.
    if (penY >= penX) return wantX ? inX : (dirY == 2 ? r : far);
    return wantX ? (dirX == 3 ? r : far) : inY;
    }

    /** Teleport column: look up the teleport starting at this cell
     *  and move the player to its destination. @return true when
     *  the player was moved, false when no teleport starts here. */
    private boolean teleportFrom(int cx, int cy) {
        for (Level.Teleport t : level.teleports()) {
            // The first teleport in the list that starts at this cell wins.
            if (t.fromX == cx && t.fromY == cy) {
                posX = t.toX * Level.CELL_UNITS + 512;
                posY = t.toY * Level.CELL_UNITS + 512;
                // The stored side is reset to the centre so the destination cell's column does not
                // push using the old cell's side.
                lastInX = 512;
                lastInY = 512;
                log.add("teleported to (" + t.toX + "," + t.toY + ")");
                teleported = true;
                return true;
            }
        }
        return false;
    }

    private void checkExit() {
        // Reaching the exit cell completes the level once; later visits do nothing.
        if (!levelComplete && cellX() == level.exitCellX && cellY() == level.exitCellY) {
            levelComplete = true;
            log.add("level complete");
        }
    }

    /**
     * A live door animation for one door type. A door face in the
     * player's cell is claimed and opened while the player stands
     * there, and closed again once the player has left.
     */
    public static final class DoorSlot {
        final int type;       // door type, 1 or 2
        /**
         * Wall values for this type: type 1 uses 0x1E, 0x20 and 0x22, type 2 uses 0x24, 0x26 and
         * 0x28.
         */
        final int closed, open, animating;
        boolean inUse;
        boolean opening;
        /**
         * openFraction maps 5 to 0, 3 to 0.4 and 0 to 1.
         */
        int counter = 5;      // 0 open .. 5 closed
        int cellX, cellY, dir;
        /**
         * Whether the neighbour across the face lies on the map; if so its opposite face is
         * animated in step.
         */
        boolean hasBack;
        int backX, backY, backDir;

        DoorSlot(int type) {
            this.type = type;
            this.closed = type == 1 ? 0x1E : 0x24;
            this.open = type == 1 ? 0x20 : 0x26;
            this.animating = type == 1 ? 0x22 : 0x28;
        }

        /** Whether this slot is tracking a door at all. */
        public boolean isActive() { return inUse; }
        public int cellX() { return cellX; }
        public int cellY() { return cellY; }
        public int dir() { return dir; }
        /** Door opening progress for this door (0..1). */
        public float openFraction() { return (5 - counter) / 5f; }
    }

    /**
     * One slot per type, so at most one door of each type animates at a time.
     */
    private final DoorSlot[] doors = {new DoorSlot(1), new DoorSlot(2)};

    /** The live door slots, one per door type. */
    public DoorSlot[] doorSlots() { return doors; }

    /** Called once per logic pass. */
    private void serveDoors() {
        int cx = cellX(), cy = cellY();
        for (DoorSlot slot : doors) {
            boolean wantOpen = false;
            // A blocked cell never opens a door.
            if (!level.isBlocked(cx, cy)) {
                for (int d = 0; d < 4; d++) {
                    int v = level.wallValue(cx, cy, d) & 0xFF;
                    // The range covers the six values from closed up: 0x1E..0x23 for type 1 and
                    // 0x24..0x29 for type 2, so a door already opening or open keeps its claim.
                    if (v >= slot.closed && v < slot.closed + 6) {
                        // A slot is only reclaimed when it points at a different face; the same
                        // face just keeps opening.
                        if (!slot.inUse || slot.cellX != cx || slot.cellY != cy
                                || slot.dir != d) {
                            claim(slot, cx, cy, d);
                        }
                        wantOpen = true;
                        break;   // first door face of this type wins
                    }
                }
            }
            // With no door face of this type in the player's cell, the slot's current door closes.
            slot.opening = wantOpen; // opening counts down to 0, closing up to 5
            animate(slot);
        }
    }

    /** Take a slot for a door face, unless it is mid-animation. */
    private void claim(DoorSlot slot, int cx, int cy, int d) {
        // A slot in the middle of an animation (counter 1..4) keeps its current face; only a fully
        // open or closed door hands the slot over.
        if (slot.inUse && slot.counter != 5 && slot.counter != 0) return;
        slot.inUse = true;
        slot.cellX = cx; slot.cellY = cy; slot.dir = d;
        int nx = cx + Level.DX[d], ny = cy + Level.DY[d];
        slot.hasBack = Level.inside(nx, ny);
        if (slot.hasBack) {
            slot.backX = nx; slot.backY = ny;
            // The back face is the neighbour's side facing this cell, so both cells show the same
            // door.
            slot.backDir = Level.OPPOSITE[d];
        }
        int v = level.wallValue(cx, cy, d) & 0xFF;
        // Only an exact match with the open value starts fully open; anything else starts closed.
        slot.counter = (v == slot.open) ? 0 : 5;   // already open stays open
        // The door sound plays only when the door starts from closed.
        if (slot.counter != 0)
            // door sound, played from the door's cell.
            playSoundAt(slot.type == 1 ? SoundTable.DOOR1 : SoundTable.DOOR2,
                    cx * Level.CELL_UNITS + 512, cy * Level.CELL_UNITS + 512);
    }

    /** One animation step of five, then release. */
    private void animate(DoorSlot slot) {
        if (!slot.inUse) return;
        // Opening takes five passes: counter 4..1 writes the animating value and 0 writes the open
        // one.
        if (slot.opening) {
            if (slot.counter > 0) {
                slot.counter--;
                writeDoor(slot, slot.counter == 0 ? slot.open : slot.animating);
            }
        } else {
            if (slot.counter < 5) {
                slot.counter++;
                // Closing mirrors opening, and 5 writes the closed value.
                writeDoor(slot, slot.counter == 5 ? slot.closed : slot.animating);
            } else {
                // One pass after reaching closed, the slot writes closed again and is released.
                writeDoor(slot, slot.closed);
                slot.inUse = false;
            }
        }
    }

    private void writeDoor(DoorSlot slot, int value) {
        setFace(slot.cellX, slot.cellY, slot.dir, value);
        if (slot.hasBack) setFace(slot.backX, slot.backY, slot.backDir, value);
    }

    private void setFace(int x, int y, int dir, int value) {
        // Keep the face's mirror bit.
        int mirror = level.wallValue(x, y, dir) & 0x01;
        level.setWallValue(x, y, dir, value | mirror);
    }

// Enemies.

        private void moveEnemies() {
                int px = cellX(), py = cellY();
                for (Enemy e : enemies) {
                        // Dead enemies are skipped entirely.
                        if (e.isDead()) continue;
                        // Enemies more than 12 cells away stay idle.
                        if (Math.abs(e.cellX() - px) > 12 || Math.abs(e.cellY() - py) > 12) continue;
                        switch (e.state) {
                            case Enemy.HIT -> {
                                // hit: stunned for a few passes
                                if (--e.counter <= 0) e.state = Enemy.WALKING;
                            }
                            case Enemy.BURNING -> {
                                // dying: energy counts down, then dead
                                if (--e.energy <= 0) kill(e);
                            }
                            case Enemy.SHOOTING -> {
                                // attacking: the shot goes off once
                                // the counter reaches 68.
                                e.counter += 4;
                                // beginShooting sets 60, so the counter reads 64 and then 68 and
                                // the shot fires on the second pass.
                                if (e.counter >= 68) {
                                    fire(e);
                                    e.state = Enemy.WALKING;
                                    e.counter = 0;
                                }
                            }
                            default -> {
                                // Reload only counts down in state 0, so stunned or attacking
                                // passes do not shorten it.
                                if (e.reload > 0) e.reload--;
                                think(e);
                            }
                        }
                }
        }

    /** One decision of a moving enemy: wander, or turn to the
     *  player and start shooting when it has a line of sight. */
    private void think(Enemy e) {
        int dx = e.x - posX, dy = e.y - posY;
        int dist = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
        Level.EnemyTemplate stats = level.enemyTemplates[e.species];
        // roll lies in 0..8191 and drives every choice below.
        int roll = rnd.nextInt(0x2000);
        if (e.reload > 0) { wander(e); return; }  // reloading: never attack
        // Stand-off is chosen when the roll does not exceed distance plus energy: at distance 3000
        // and energy 100, any roll up to 3100.
        boolean standOff = dist + stats.energy >= roll;
        int toPlayer = angleTowards(-dx, -dy);
        if (standOff) {
            // A stand-off only turns to shoot when roll ≥ 5000, which needs distance plus energy
            // of at least 5000.
            if (roll < 5000) { wander(e); return; }
            e.angle = toPlayer;
            if (canShoot(e.x, e.y, posX, posY)) beginShooting(e); else wander(e);
            return;
        }
        // The enemy faces the player here whether it shoots or not, so a wander starts toward the
        // player.
        e.angle = toPlayer;
        int spread = (dist + stats.aggression);
        // Attack when the distance is below roll mod (distance + aggression). With distance 2000,
        // aggression 500 and roll 7000 this is 7000 mod 2500 = 2000, which is not below 2000, so
        // it wanders. A zero sum compares against 1.
        if (dist < (spread == 0 ? 1 : (roll % spread)) && canShoot(e.x, e.y, posX, posY)) beginShooting(e);
        else wander(e);
    }

    /** Begin shooting: enter the firing state. The reload is set
     *  at the shot ({@link #fire(Enemy)}). */
    private void beginShooting(Enemy e) {
        e.state = Enemy.SHOOTING;
        // 60 plus 4 per pass reaches the firing point of 68 after two passes.
        e.counter = Enemy.SHOOT_COUNTER;
    }

        private void wander(Enemy e) {
        // Up to three headings are tried; if all fail the enemy stays put, keeping its last turned
        // heading.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (stepEnemy(e)) {
                // After a successful step, a roll of 240..255 (1 in 16) adds an even turn of
                // -126..126 units.
                if (rnd.nextInt(256) >= 240) e.angle = (e.angle + (rnd.nextInt(127) - 63) * 2) & 0x1FF;
                return;
            }
            e.angle = (e.angle + (rnd.nextInt(127) - 63) * 2) & 0x1FF;
        }
    }

    private boolean stepEnemy(Enemy e) {
        int nx = e.x + (int) Math.round(forwardX(e.angle) * e.speed);
        int ny = e.y + (int) Math.round(forwardY(e.angle) * e.speed);
        // Moves that would leave the 16-bit map are refused rather than clamped.
        if (nx < 0 || ny < 0 || nx >= 65536 || ny >= 65536) return false;
        int fromX = e.cellX(), fromY = e.cellY();
        int cx = nx / Level.CELL_UNITS, cy = ny / Level.CELL_UNITS;
        int inX = nx % Level.CELL_UNITS, inY = ny % Level.CELL_UNITS;
        int other = level.enemyRef(cx, cy);
        // A cell holding another enemy's slot blocks; 0 marks a free cell.
        if (other != 0 && other != e.slot) return false;   // cell taken by another enemy
        if (cx != fromX) {
            int dir = cx > fromX ? 1 : 3;
            // The x crossing is tested from the starting cell.
            if (!level.isPassable(fromX, fromY, dir)) return false;
        }
        if (cy != fromY) {
            int dir = cy > fromY ? 0 : 2;
            // The y crossing is tested from the cell reached after the x move, (cx, fromY).
            if (!level.isPassable(cx, fromY, dir)) return false;
        }
        // Enemies keep 300 units from blocked faces, against the player's 307.
        int r = Enemy.RADIUS, far = Level.CELL_UNITS - r;   // enemies stay clear of the walls
        if (inX < r && !level.isPassable(cx, cy, 3)) return false;
        if (inX > far && !level.isPassable(cx, cy, 1)) return false;
        if (inY < r && !level.isPassable(cx, cy, 2)) return false;
        if (inY > far && !level.isPassable(cx, cy, 0)) return false;
        // The enemy column box is two units larger per side (302..722), and teleport columns block
        // here too.
        int lo = 512 - Enemy.COLUMN_HALF;
        int hi = 512 + Enemy.COLUMN_HALF;
        int col = level.column(cx, cy);
        if (blockingColumn(col) && inX >= lo && inX <= hi && inY >= lo && inY <= hi) return false;
        // Enemies never move within 300 units of the player on both axes.
        if (Math.abs(posX - nx) < 300 && Math.abs(posY - ny) < 300) return false;
        // The old cell is only cleared when it still holds this enemy's slot.
        if (level.enemyRef(fromX, fromY) == e.slot) level.setEnemyRef(fromX, fromY, 0);
        e.x = nx;
        e.y = ny;
        // The new cell is claimed with this slot, which the occupancy check then reads.
        level.setEnemyRef(cx, cy, e.slot);
        return true;
    }

// Projectiles.

    private final List<Projectile> projectiles = new ArrayList<>();

    /**
     * Shot types index SHOT_DAMAGE: bullets deal 5, fireballs 25, electric shots 20 and rockets
     * 40.
     */
    public static final int SHOT_BULLET = 1;
    public static final int SHOT_FIREBALL = 3;
    public static final int SHOT_ELECTRIC = 4;
    public static final int SHOT_ROCKET = 5;

    /** Damage per shot type. */
    private static final int[] SHOT_DAMAGE = {0, 5, 0, 25, 20, 40};

    /** Weapon index → shot type. */
    private static final int[] WEAPON_SHOT = {0, SHOT_BULLET, SHOT_BULLET, SHOT_BULLET,
        SHOT_FIREBALL, SHOT_ELECTRIC, SHOT_ROCKET};

    /** Pellets per shot (weapon 2 fires five). */
    private static final int[] WEAPON_PELLETS = {0, 1, 5, 1, 1, 1, 1};

    /** Length of one sampling step of a player bullet. */
    private static final int SHOT_STEP = 400;
    /** Sampling steps of a player bullet before it gives up. */
    private static final int SHOT_STEPS = 20;

    public List<Projectile> projectiles() { return projectiles; }

    /** Cheat input and the states cheats switch. */
    private final Cheats cheats = new Cheats();
    private boolean immortal;
    /**
     * Integer.MIN_VALUE marks "not yet recorded", so the first frame always records.
     */
    private int lastEnergy = Integer.MIN_VALUE;   // energy kept while immortal
    /**
     * Only hitWall reads this flag.
     */
    private boolean easy;   // easy mode: wall bumps deal no damage

    /** Set when the player was teleported, until consumed. */
    private boolean teleported;

    /** Feed one typed letter to the cheat recogniser.
     *  @return whether it completed a cheat. */
    public boolean typeLetter(char c) {
        Cheats.Cheat cheat = cheats.type(c);
        if (cheat == null) return false;
        apply(cheat);
        // A negative message index logs nothing; otherwise the table text is used, with the
        // lower-case cheat name as fallback.
        if (cheat.message >= 0) log.add(text(cheat.message, cheat.name().toLowerCase()));
        return true;
    }

    private void apply(Cheats.Cheat cheat) {
        switch (cheat) {
            case ENERGY -> {
                inventory.energy = -666;
                // lastEnergy is synced so immortality does not undo the new value.
                lastEnergy = inventory.energy;
            }
            case ARSENAL -> {
                // every weapon with a random condition, all keycards
                for (int i = 0; i < Inventory.WEAPON_COUNT; i++) {
                    inventory.owned[i] = true;
                    inventory.condition[i] = rnd.nextInt(1000);
                    // fire() refuses while ammo is 0 or more and adds one per round, so -666
                    // allows 666 rounds.
                    inventory.ammo[i] = -666;
                }
                for (int i = 0; i < inventory.cards.length; i++) inventory.cards[i] = -6;
            }
            case HOP -> {
                // jump one cell forward; collision sorts out the rest.
                posX += (int) Math.round(forwardX() * Level.CELL_UNITS);
                posY += (int) Math.round(forwardY() * Level.CELL_UNITS);
            }
            case IMMORTAL -> immortal = !immortal;
            case MAP -> Arrays.fill(visited, true);   // reveal the whole map
            case EXIT -> levelComplete = true;
            case BOMB -> inventory.warhead = -12;
            default -> { }
        }
    }

    /** Enable or disable easy mode: wall bumps deal no damage. */
    public void setEasy(boolean on) { easy = on; }

    public boolean isEasy() { return easy; }

    /** Whether immortality is active. */
    public boolean isImmortal() { return immortal; }

    /** @return true once after the player was teleported. */
    public boolean consumeTeleported() {
        boolean was = teleported;
        teleported = false;
        return was;
    }

    /** Show the screen disturbance for two logic passes. */
    void startInterference() { interferenceTime = 2; }

    /** The player was hurt: disturbance, heart excitement and a
     *  small random turn. */
    void jolt() {
        startInterference();
        heart.excite();
        // The signed byte gives -128..127 and the arithmetic shift gives -8..7: a roll of 200
        // becomes -56, then -4.
        angle = (angle + ((byte) rnd.nextInt(256) >> 4)) & 0x1FF;
    }

    // Projectiles move in sub-steps so a fast shot cannot skip a wall.

    private static final int PROJECTILE_SUBSTEPS = 4;

    private void updateProjectiles() {
        // Iterating from the end lets entries be removed in place, and projectiles appended by
        // impact or explode during the loop land past the index and wait for the next pass.
        for (int i = projectiles.size() - 1; i >= 0; i--) {
            Projectile p = projectiles.get(i);
            p.anim ^= 1;                                  // alternate animation frame
            // Life is spent before moving, so a projectile with life 1 is removed without moving.
            if (--p.life <= 0) { projectiles.remove(i); continue; }
            if (p.isEffect()) continue;                   // effects do not move
            if (!advanceProjectile(p)) projectiles.remove(i);
        }
    }

    /** One movement step of a real projectile. @return false when it
     *  ends: leaving the map, hitting a wall, the player or an enemy. */
    private boolean advanceProjectile(Projectile p) {
        for (int s = 0; s < PROJECTILE_SUBSTEPS; s++) {
            // Integer division splits the velocity into four pieces; a remainder below 4 is lost
            // each pass.
            int nx = p.x + p.dx / PROJECTILE_SUBSTEPS;
            int ny = p.y + p.dy / PROJECTILE_SUBSTEPS;
            // Leaving the map ends the shot with no impact effect.
            if (nx < 0 || ny < 0 || nx >= 65536 || ny >= 65536) return false;
            int cx = p.cellX(), cy = p.cellY();
            int ncx = nx / Level.CELL_UNITS, ncy = ny / Level.CELL_UNITS;
            // crossing a blocked cell edge ends the shot
            if (ncx != cx && !level.isPassable(cx, cy, ncx > cx ? 1 : 3)) return impact(p);
            if (ncy != cy && !level.isPassable(ncx, cy, ncy > cy ? 0 : 2)) return impact(p);
            p.x = nx; p.y = ny;
            // enemy shots hit the player
            if (!p.fromPlayer && Math.abs(posX - p.x) < 300 && Math.abs(posY - p.y) < 300) {
                hitPlayer(p);
                return impact(p);
            }
            // The owner slot is excluded: player shots pass 0 and explosion fireballs -1, so they
            // can hit any enemy.
            Enemy hit = enemyNear(p.x, p.y, p.ownerSlot);
            if (hit != null) { hitEnemy(hit, p.type); return impact(p); }
        }
        return true;
    }

    /** What happens when a projectile ends its flight. */
    private boolean impact(Projectile p) {
        // Rockets burst; every other shot leaves a stationary effect at its stop point, kind 2 for
        // electric shots and kind 1 otherwise.
        if (p.type == SHOT_ROCKET) explode(p.x, p.y);
        else projectiles.add(new Projectile(
                p.type == SHOT_ELECTRIC ? Projectile.DISCHARGE : Projectile.IMPACT, p.x, p.y));
        // Always false, so the caller removes the shot that ended.
        return false;
    }

    private void explode(int x, int y) {
        // These are added directly, so an explosion can push the list past the 30-shot cap that
        // spawnProjectile keeps.
        projectiles.add(new Projectile(Projectile.EXPLOSION, x, y));          // explosion effect
        playSoundAt(SoundTable.EXPLODE, x, y);
        for (int i = 0; i < 8; i++)
            projectiles.add(new Projectile(Projectile.FIREBALL, x, y, i * 64, -1, false));   // eight fireballs in all directions
    }

    /** An enemy shot reaches the player: energy damage plus the
     *  hurt jolt. */
    private void hitPlayer(Projectile p) {
        // The type is clamped to the table, so an unknown type uses the last entry.
        int damage = SHOT_DAMAGE[Math.min(p.type, SHOT_DAMAGE.length - 1)];
        inventory.hurt(damage);
        playSound(SoundTable.PLAYER_HURT);
        log.add(text(72, "hit for " + damage));
        jolt();
    }

    /** The live enemy near a point, or null; {@code exceptSlot}
     *  keeps a shot from matching its own shooter. */
    private Enemy enemyNear(int x, int y, int exceptSlot) {
        // The first live enemy in list order within 300 units on both axes is returned.
        for (Enemy e : enemies) {
            if (e.isDead() || e.slot == exceptSlot) continue;
            if (Math.abs(e.x - x) < 300 && Math.abs(e.y - y) < 300) return e;
        }
        return null;
    }

    private void spawnProjectile(int type, int x, int y, int angle, int ownerSlot,
            boolean fromPlayer) {
        // New shots beyond 30 live projectiles are dropped silently.
        if (projectiles.size() >= 30) return;   // at most 30 projectiles
        projectiles.add(new Projectile(type, x, y, angle, ownerSlot, fromPlayer));
    }

    /** Logic passes an enemy waits after a shot. */
    public static final int ENEMY_RELOAD = 25;

    /** An enemy fires along its own angle. Some enemies fire
     *  projectiles, others deal damage at once when they can see
     *  the player. */
    private void fire(Enemy e) {
        // Reload is set even when a bullet finds no line of sight.
        e.reload = ENEMY_RELOAD;
        Level.EnemyTemplate stats = level.enemyTemplates[e.species];
        int type = enemyShotType(stats.weapon);
        // shot sound, from the shooter's position.
        playSoundAt(SoundTable.fireSound(Math.max(1, stats.weapon)), e.x, e.y);
        if (type != SHOT_BULLET) {
            spawnProjectile(type, e.x, e.y, e.angle, e.slot, false);
            return;
        }
        // Bullets are instant hits: the line of sight is checked again at the moment of firing,
        // since the player may have moved during the two attack passes.
        if (!canShoot(e.x, e.y, posX, posY)) return;   // no line of sight, no hit
        int damage = SHOT_DAMAGE[type];
        inventory.hurt(damage);
        playSound(SoundTable.PLAYER_HURT);
        log.add(text(72, "hit for " + damage));
        jolt();
    }

    /** Map an enemy weapon onto its shot type. */
    private static int enemyShotType(int weapon) {
        return switch (weapon) {
            case 4 -> SHOT_FIREBALL;
            case 5 -> SHOT_ELECTRIC;
            case 6 -> SHOT_ROCKET;
            default -> SHOT_BULLET;
        };
    }

    /** Take energy from an enemy: it dies at zero, otherwise it is
     *  stunned for a moment. */
    public void damageEnemy(Enemy e, int amount) {
        e.energy -= amount;
        // The same outcome as hitEnemy for an ordinary shot, but with no vulnerability test and no
        // slow death.
        if (e.energy <= 0) {
            kill(e);
        } else {
            e.state = Enemy.HIT;
            e.counter = 8;
        }
    }

    private void kill(Enemy e) {
        e.state = Enemy.KILLED;
        // The occupancy entry is cleared only when it still names this enemy, so its cell becomes
        // free for others.
        if (level.enemyRef(e.cellX(), e.cellY()) == e.slot) level.setEnemyRef(e.cellX(), e.cellY(), 0);
        log.add("enemy down");
    }

    /** Line-of-sight check: steps along the ray and fails at the
     *  first blocked cell edge. Enemies and columns do not block. */
    public boolean canShoot(int fromX, int fromY, int toX, int toY) {
        int cx = fromX / Level.CELL_UNITS, cy = fromY / Level.CELL_UNITS;
        int tx = toX / Level.CELL_UNITS, ty = toY / Level.CELL_UNITS;
        double dx = toX - fromX, dy = toY - fromY;
        double len = Math.max(Math.abs(dx), Math.abs(dy));
        // Points closer than one unit always see each other.
        if (len < 1) return true;
        double x = fromX, y = fromY;
        // Sample every sixteenth of a cell so no edge is skipped.
        double sx = dx / len * 64.0;
        double sy = dy / len * 64.0;
        // 4096 samples of 64 units cover 262,144 units, more than any path across the map.
        for (int guard = 0; guard < 4096; guard++) {
            // Reaching the target's cell counts as seen, even before the exact point.
            if (cx == tx && cy == ty) return true;
            x += sx;
            y += sy;
            int ncx = (int) (x / Level.CELL_UNITS), ncy = (int) (y / Level.CELL_UNITS);
            // A ray that leaves the map fails.
            if (!Level.inside(ncx, ncy)) return false;
            if (ncx != cx) {
                int dir = ncx > cx ? 1 : 3;
                if (!level.isPassable(cx, cy, dir)) return false;
                cx = ncx;
            }
            if (ncy != cy) {
                int dir = ncy > cy ? 0 : 2;
                // The y test uses the column already updated for an x crossing in the same sample.
                if (!level.isPassable(cx, cy, dir)) return false;
                cy = ncy;
            }
        }
        return false;
    }

    // Fire.

    /** Fire the current weapon. Bullet weapons hit along the facing
        direction per pellet with a small spread, other weapons launch
        a projectile. Weapon 0 uses whatever the player faces. */
    public boolean fire() {
        int w = inventory.current;
        // Weapon 0 acts as the use key.
        if (w == 0) return use();
        if (!inventory.owned[w]) { log.add("you have no " + Inventory.WEAPON_NAMES[w]); return false; }
        // Ammo counts up toward 0, so 0 or more means empty.
        if (inventory.ammo[w] >= 0) {
            playSound(SoundTable.NO_AMMO);
            log.add(text(TextTable.OUT_OF_AMMO, "no ammunition"));
            return false;
        }
    if (inventory.condition[w] <= 0) { playSound(SoundTable.NO_AMMO); log.add(text(TextTable.WEAPON_DAMAGED, "the " + Inventory.WEAPON_NAMES[w] + " is broken")); return false; }
    // Each shot wears the weapon by 0 or 1.
    inventory.condition[w] = Math.max(0, inventory.condition[w] - rnd.nextInt(2));
    // The round is spent before any hit is traced.
    inventory.ammo[w]++;             // one round fired
    playSound(SoundTable.fireSound(w));   // shot sound
    int type = WEAPON_SHOT[w];
    if (type != SHOT_BULLET) {
        // projectile from the player position into the facing
        // direction
        spawnProjectile(type, posX, posY, angle, 0, true);
        return true;
    }
    int pellets = WEAPON_PELLETS[w];
    int hits = 0;
    for (int i = 0; i < pellets; i++) {
        // several pellets spread up to 8 angle units either way.
        int spread = pellets == 1 ? 0 : rnd.nextInt(17) - 8;
        if (shoot((angle + spread) & 0x1FF, type)) hits++;
    }
    if (hits > 0) log.add(hits == 1 ? "hit" : hits + " hits");
    return true;
    }

    /** Trace one bullet along the sight line; the first enemy met takes the hit. */
    private boolean shoot(int shotAngle, int type) {
        // 20 steps of 400 units give a range of 8000 units, just under eight cells.
        double dx = forwardX(shotAngle) * SHOT_STEP;
        double dy = forwardY(shotAngle) * SHOT_STEP;
        double x = posX, y = posY;
        int cx = cellX(), cy = cellY();
        for (int step = 0; step < SHOT_STEPS; step++) {
            x += dx;
            y += dy;
            // A bullet leaving the map misses.
            if (x < 0 || y < 0 || x >= 65536.0 || y >= 65536.0) return false;
            int ncx = (int) (x / Level.CELL_UNITS), ncy = (int) (y / Level.CELL_UNITS);
            if (ncx != cx) {
                if (!level.isPassable(cx, cy, ncx > cx ? 1 : 3)) return false;
                cx = ncx;
            }
            if (ncy != cy) {
                if (!level.isPassable(cx, cy, ncy > cy ? 0 : 2)) return false;
                cy = ncy;
            }
            // -1 excludes no enemy; the 300-unit test per 400-unit step can miss an enemy passed
            // only at the step's edge.
            Enemy hit = enemyNear((int) x, (int) y, -1);
            if (hit != null) { hitEnemy(hit, type); return true; }
        }
        return false;
    }

    /** A shot hits an enemy, if the enemy is vulnerable to its type. */
    private void hitEnemy(Enemy e, int type) {
        // Dying or dead enemies absorb nothing.
        if (e.state == Enemy.KILLED || e.state == Enemy.BURNING) return;
        Level.EnemyTemplate stats = level.enemyTemplates[e.species];
        if (!stats.vulnerableTo(type)) { log.add("no effect"); return; }
    // The enemy turns opposite to the player's facing, toward the shooter.
    e.angle = (angle + 256) & 0x1FF;
    e.energy -= SHOT_DAMAGE[type];
    // One of the enemy roars is picked at random, played from the enemy.
    playSoundAt(SoundTable.ENEMY_ROAR_FIRST + rnd.nextInt(SoundTable.ENEMY_ROAR_COUNT), e.x, e.y);
        if (e.energy > 0) {
            // stunned for a moment, then back to business.
            e.state = Enemy.HIT;
            e.counter = 8;
        } else if (type == SHOT_FIREBALL) {
            // a fireball kill dies slowly: energy counts down first.
            e.state = Enemy.BURNING;
            // The enemy gets 20 energy back as its dying counter.
            e.energy = 20;
        } else {
            kill(e);
        }
    }

    // Switches and level commands.

    /** Facing as a map direction 0..3. */
    public int facingDir() {
        // Adding 64 rounds to the nearest quarter turn, and the mask clears the low bit and wraps.
        int rest = (angle + 64) & 0x1FE;
        int dir = 2;
        // dir ends at 3 plus the whole quarters: angle 0 gives 3, 128 gives 0, 256 gives 1 and 384
        // gives 2, matching HEAD_ON; angle 450 wraps to 2 and gives 3.
        do { dir++; rest -= 128; } while (rest >= 0);
        return dir & 3;
    }

    /** Use the switch the player faces and run its commands.
     *  @return whether a wired switch was used. */
    public boolean use() {
        int cx = cellX(), cy = cellY(), dir = facingDir();
        // Only faces the level marks as switches can be used.
        if (!level.isSwitch(cx, cy, dir)) { log.add(text(TextTable.SEE_NOTHING, "nothing to use here")); return false; }
        for (Level.Trigger t : level.triggers()) {
            // The first trigger on the same cell and face wins.
            if (t.cellX == cx && t.cellY == cy && t.dir == dir) {
                // The switch face flips before its commands run.
                toggleSwitch(cx, cy, dir);
                playSound(SoundTable.SWITCH);
                runCommands(t);
                return true;
            }
        }
        log.add(text(TextTable.SWITCH_STUCK, "switch has no wiring"));
        return false;
    }

    private void toggleSwitch(int x, int y, int dir) {
        int v = level.wallValue(x, y, dir);
        int mirror = v & 0x01;           // keep the mirror bit
        int base = v & 0x3E;
        // 0x2C becomes 0x2E; any other base, 0x2E included, becomes 0x2C.
        level.setWallValue(x, y, dir, (base == 0x2C ? 0x2E : 0x2C) | mirror);
    }

    private void runCommands(Level.Trigger t) {
        int n = 0;
        for (Level.Command c : t.commands) {
            if (c.onRelease) continue;   // on-release commands are skipped
            apply(c);
            // The count includes commands whose code does nothing.
            n++;
        }
        log.add(text(TextTable.SWITCH_USED, "switch fired " + n + " command" + (n == 1 ? "" : "s")));
    }

    private void apply(Level.Command c) {
        int x = c.cellX, y = c.cellY, d = c.dir;
        // Commands aimed off the map are ignored.
        if (!Level.inside(x, y)) return;
        switch (c.code) {
            // Door and blocking commands leave the geometry flag alone; only wall, item and column
            // changes raise it.
            case 0x00 -> forceDoor(x, y, d, true);
            case 0x01 -> forceDoor(x, y, d, false);
            case 0x02 -> level.setBlocked(x, y, true);
            case 0x03 -> level.setBlocked(x, y, false);
            case 0x04 -> { level.setWallValue(x, y, d, c.param); geometryDirty = true; } // wall changed
            case 0x05 -> { level.setItem(x, y, c.param); geometryDirty = true; } // item changed
            case 0x06 -> { level.setColumn(x, y, c.param); geometryDirty = true; } // column changed
            default -> { }
        }
    }

    private void forceDoor(int x, int y, int dir, boolean open) {
        int v = level.wallValue(x, y, dir) & 0x3E;
        // Bases 0x24..0x29 count as type 2 and everything else as type 1.
        int type = v >= 0x24 && v <= 0x29 ? 2 : 1;
        int target = open ? (type == 1 ? 0x20 : 0x26) : (type == 1 ? 0x1E : 0x24);
        // The door is set straight to open or closed on both sides; the animated door slots are
        // not touched.
        setFace(x, y, dir, target);
        int nx = x + Level.DX[dir], ny = y + Level.DY[dir];
        if (Level.inside(nx, ny)) setFace(nx, ny, Level.OPPOSITE[dir], target);
    }
}
