/*
 * Turns a Level's 64 by 64 map into a jME scene subgraph and keeps its moving parts in step with a
 * GameState. build() scans the grid once and makes batched wall, decal, floor, ceiling, column and
 * item geometry. While doing so it records the door panels and animated surfaces that the sync
 * methods later touch. Each frame, syncDoors slides door panels up and syncAnimations swaps
 * animated materials when the phase changes. syncEnemies creates, moves or removes enemy
 * billboards, and syncProjectiles rebuilds the shot sprites. The sync methods only act on what the
 * latest build() recorded, and a new build() drops the enemy and projectile nodes so the next sync
 * re-creates them.
 */
package citadel.game;

import citadel.core.Enemy;
import citadel.core.GameState;
import citadel.core.GfxLayout;
import citadel.core.Level;
import citadel.core.Projectile;

import com.jme3.material.Material;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.control.BillboardControl;
import com.jme3.scene.shape.Quad;
import com.jme3.util.BufferUtils;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The world geometry of one level as a jME scene subgraph: walls, doors,
 * floor, ceiling, columns, item pickups, enemies and projectiles.
 *
 * <p>Coordinate mapping from the engine's 1024-units-per-cell maps to the jME
 * world:
 * <ul>
 *   <li>map column {@code x} runs along +X;</li>
 *   <li>map row {@code y} runs along +Z.</li>
 * </ul>
 *
 * <p>Door faces (the engine's {@link Level.DoorState} flags) each get their
 * own quad so that {@link #syncDoors(GameState)} can lift every active panel
 * by its open fraction.  All other faces are merged ({@link QuadBatch}) into
 * one geometry per wall texture so the draw-call count stays bounded.
 */
public final class LevelGeometry {

    /** One engine map cell in world units. */
    public static final float CELL = 1f;
    /** Wall height in world units. */
    public static final float WALL_H = 1f;
    /** Offset (world units) a decal is pushed off the wall plane. */
    private static final float DECAL_INSET = 0.002f;
    /**
     * Read on every build and sync; the map supplies wall, door, decal, column, item and
     * reachability data.
     */
    private final Level level;
    private final Assets assets;
    /** Media complex whose GFX banks this level wears. */
    private final int complex;

    /**
     * No geometry exists until build() is called; the root node is allocated empty here.
     */
    public LevelGeometry(Level level, Assets assets, int complex) {
        this.level = level;
        this.assets = assets;
        this.complex = complex;
    }

    /**
     * One node object reused by every build(), so a caller that attached the returned node keeps
     * seeing the rebuilt contents.
     */
    private final Node root = new Node("level");

    /** Face key ({@link #faceKey}) -> door panel geometry, for lifting. */
    private final Map<Integer, Geometry> doorFaces = new HashMap<>();

    /**
     * Face key ({@link #faceKey}) -> door texture.  Remembered so the doors
     * survive a {@link #rebuild()} of the static geometry.
     */
    private final Map<Integer, Integer> doorTextures = new HashMap<>();

    /** Per-frame projectile sprites, rebuilt by {@link #syncProjectiles}. */
    private Node projectileNode;

    /** Key of face {@code dir} of cell ({@code x}, {@code y}). */
    public static int faceKey(int x, int y, int dir) {
        // Since + binds tighter than << and << tighter than |, this is ((y * 64 + x) << 2) | dir.
        // For example, cell (3, 2) face 1 gives (128 + 3) << 2 | 1 = 525. The key is unique while
        // x is 0..63 and dir is 0..3.
        return y * Level.GRID + x << 2 | dir;
    }

    /**
     * Build (or rebuild) all world geometry into the returned root node.
     * Enemy and projectile nodes are dropped and re-created by their sync
     * methods.
     */
    public Node build() {
        root.setName("level:" + level.name);
        // Everything under root is discarded, including the enemy and projectile nodes, so every
        // cached reference to old geometry is reset just below.
        root.detachAllChildren();
        doorFaces.clear();
        animatedColumns.clear();
        animatedWall = null;
        animatedPlaque = null;
        // The next syncAnimations then always re-textures the fresh geometry, even if the phase
        // has not changed.
        shownPhase = -1;
        enemyViews.clear();
        enemyNode = null;             // children discarded with the detach above
        projectileNode = null;        // likewise — syncProjectiles re-creates it
        // doorTextures is deliberately not cleared, so faces recorded as doors by an earlier build
        // are rebuilt as door panels.
        root.attachChild(buildWalls());
        // both meshes cover only the reachable cells (flood fill with doors
        // counted passable)
        root.attachChild(buildFloorAndCeiling(reachableCells()));
        // Columns and items are fixed per cell; enemies and projectiles get their own nodes from
        // the sync methods.
        root.attachChild(buildSprites());
        return root;
    }

    /** Rebuild the static geometry. */
    public void rebuild() {
        // Same as build(); the returned root is the same node object, so it is not needed here.
        build();
    }

    /**
     * The "object" sprite for one in-flight projectile by its type; two-frame
     * types alternate on the projectile's animation counter.
     */
    private static int spriteFor(Projectile p) {
        // Unknown types fall back to sprite 0, which is still shown if that sprite exists.
        switch (p.type) {
            case Projectile.DISCHARGE: return 8;
            // The low bit of the counter picks between two consecutive sprites; anim 7 gives 20 +
            // 1 = 21, and anim 8 gives 20.
            case Projectile.FIREBALL: return 20 + (p.anim & 1);
            case Projectile.ELECTRIC: return 4 + (p.anim & 1);
            case Projectile.ROCKET: return 16 + (p.anim & 1);
            case Projectile.EXPLOSION: return 24;
            default: return 0;
        }
    }

    /**
     * Rebuild the projectile sprites for this frame: every in-flight
     * projectile billboards at its point on the map plane.
     */
    public void syncProjectiles(GameState game) {
        // Created lazily because build() nulls it after detaching everything under root.
        if (projectileNode == null) {
            projectileNode = new Node("projectiles");
            root.attachChild(projectileNode);
        }
        // Every projectile sprite is recreated each call, so no per-projectile state is kept
        // between frames.
        projectileNode.detachAllChildren();
        for (Projectile p : game.projectiles()) {
            int sprite = spriteFor(p);
            if (!assets.exists(complex, "object", sprite)) {
                continue;
            }
            // Type 6 draws at twice the size of every other type.
            float size = p.type == Projectile.EXPLOSION ? 0.5f : 0.25f;
            // Engine positions are 1024 units per cell, so p.x = 2560 maps to world x 2.5, the
            // middle of column 2. The height 0.5 is half of WALL_H.
            addSpriteAt(projectileNode, "object", sprite, p.x / 1024f, p.y / 1024f,
                    size, size, 0.5f, "shot");
        }
    }

    /** Animated column sprites, by cell index. */
    private final Map<Integer, Geometry> animatedColumns = new HashMap<>();

    /** The animated wall (texture 23): only its material swaps per phase. */
    private Geometry animatedWall;

    /** The plaque decal drawn with sprite 5, when the map places one. */
    private Geometry animatedPlaque;

    /** The phase the materials were last set to; -1 forces the first sync. */
    private int shownPhase = -1;

    /**
     * Re-texture every animated surface for the current animation phase:
     * animated columns, wall texture 23 and the plaque decal.  A no-op until
     * the phase advances.
     */
    public void syncAnimations(GameState game) {
        // Cheap to call every frame: materials are only swapped when the phase value changes.
        int phase = game.animPhase();
        if (phase == shownPhase) {
            return;
        }
        shownPhase = phase;
        // The map key is x + y * 64, so cell 130 decodes back to x = 130 % 64 = 2 and y = 130 / 64
        // = 2.
        for (Map.Entry<Integer, Geometry> e : animatedColumns.entrySet()) {
            int cell = e.getKey();
            int still = GfxLayout.spriteIndexFor(
                    level.column(cell % Level.GRID, cell / Level.GRID));
            // The animated frame is derived from the still sprite the map places in that cell.
            int sprite = GfxLayout.columnSprite(still, phase);
            if (assets.exists(complex, "column", sprite)) {
                // If the frame for this phase is missing, the column keeps its previous material
                // instead of going blank.
                e.getValue().setMaterial(assets.material(complex, "column", sprite, true));
            }
        }
        // One geometry holds every face with wall texture 23, so a single material swap updates
        // all of them.
        int wall = GfxLayout.wallSprite(GfxLayout.ANIMATED_WALL_SPRITE, phase);
        if (animatedWall != null && assets.exists(complex, "wall", wall)) {
            animatedWall.setMaterial(assets.material(complex, "wall", wall, false));
        }
        // Only the plaque geometry built for sprite 5 animates; other plaque sprites keep their
        // build-time material.
        int plaque = GfxLayout.plaqueSprite(GfxLayout.ANIMATED_PLAQUE_SPRITE, phase);
        if (animatedPlaque != null && assets.exists(complex, "blood", plaque)) {
            animatedPlaque.setMaterial(assets.decal(complex, "blood", plaque));
        }
    }

    /** Lift every active door panel to its current open height, on both sides of the face. */
    public void syncDoors(GameState game) {
        // Inactive slots are skipped, so their panels keep whatever lift they last received.
        for (GameState.DoorSlot slot : game.doorSlots()) {
            if (slot.isActive()) {
                // The open fraction scales the full wall height; for example, 0.5 raises the panel
                // half a wall.
                float lift = slot.openFraction() * WALL_H;
                raise(slot.cellX(), slot.cellY(), slot.dir(), lift);
                // The same opening is seen from the neighbouring cell through its opposite face,
                // which has its own quad and must rise by the same amount.
                int nx = slot.cellX() + Level.DX[slot.dir()];
                int ny = slot.cellY() + Level.DY[slot.dir()];
                if (Level.inside(nx, ny)) {
                    raise(nx, ny, Level.OPPOSITE[slot.dir()], lift);
                }
            }
        }
    }

    /**
     * Faces that were never built as door panels have no entry in doorFaces and are ignored.
     */
    private void raise(int x, int y, int dir, float lift) {
        Geometry g = doorFaces.get(faceKey(x, y, dir));
        if (g != null) {
            g.setLocalTranslation(0f, lift, 0f);
        }
    }

    // ---- walls -----------------------------------------------------------

    private Node buildWalls() {
        Node node = new Node("walls");
        // Walls are grouped by texture so each texture becomes one mesh and one draw call.
        Map<Integer, QuadBatch> byTexture = new HashMap<>();
        QuadBatch animated = new QuadBatch();       // texture 23: the animated wall
        int animatedFaces = 0;
        Map<Integer, QuadBatch> byStain = new HashMap<>();   // stain -> decal pass
        Map<Integer, QuadBatch> byPlaque = new HashMap<>();  // plaque sprite -> decal pass
        for (int y = 0; y < Level.GRID; y++) {
            for (int x = 0; x < Level.GRID; x++) {
                for (int d = 0; d < 4; d++) {
                    // A negative value means the face has no wall; only those faces produce no
                    // geometry, unless a door was remembered there.
                    int tex = level.wallSprite(x, y, d);
                    int key = faceKey(x, y, d);
                    // Checked before the texture, so a remembered door face is rebuilt as a panel
                    // whatever the map now reports for it.
                    Integer remembered = doorTextures.get(key);
                    if (remembered != null) {
                        // a door panel of a rebuilt level: own quad, face and slide
                        addDoorFace(node, x, y, d, remembered);
                    } else if (tex >= 0) {
                        // Door faces get no blood or plaque decals and never join a batch, because
                        // each must move on its own.
                        if (level.doorState(x, y, d) != Level.DoorState.NONE) {
                            // a door panel: its own slidable quad
                            doorTextures.put(key, tex);
                            addDoorFace(node, x, y, d, tex);
                        } else {
                            // blood stain and plaque decals over this face
                            int stain = level.wallBlood(x, y, d);
                            // Stains are grouped by their raw map value; the sprite is looked up
                            // only when the batch becomes a geometry.
                            if (stain != 0) {
                                QuadBatch decal = byStain.get(stain);
                                if (decal == null) {
                                    decal = new QuadBatch();
                                    byStain.put(stain, decal);
                                }
                                addWallFace(decal, x, y, d, level.wallMirrored(x, y, d),
                                        DECAL_INSET);
                            }
                            int plaque = level.wallPlaque(x, y, d);
                            if (plaque != 0) {
                                // Plaques are grouped by sprite, unlike stains, so two map values
                                // sharing a sprite share one geometry.
                                int sprite = GfxLayout.plaqueSpriteFor(plaque);
                                QuadBatch b = byPlaque.get(sprite);
                                if (b == null) {
                                    b = new QuadBatch();
                                    byPlaque.put(sprite, b);
                                }
                                addPlaqueFace(b, x, y, d, level.wallMirrored(x, y, d));
                            }

                            // the animated wall texture keeps its own geometry so
                            // syncAnimations can re-texture it to the current frame
                            if (tex == GfxLayout.ANIMATED_WALL_SPRITE) {
                                // Faces with texture 23 are batched apart from byTexture so their
                                // material can be swapped as a group.
                                addWallFace(animated, x, y, d, level.wallMirrored(x, y, d));
                                animatedFaces++;
                            } else {
                                QuadBatch batch = byTexture.get(tex);
                                if (batch == null) {
                                    batch = new QuadBatch();
                                    byTexture.put(tex, batch);
                                }
                                addWallFace(batch, x, y, d, level.wallMirrored(x, y, d));
                            }
                        }
                    }
                }
            }
        }
        for (Map.Entry<Integer, QuadBatch> e : byTexture.entrySet()) {
            int tex = e.getKey();
            // A texture missing from the complex's bank is drawn with wall texture 0 rather than
            // left without a material.
            Material mat = assets.exists(complex, "wall", tex)
                    ? assets.material(complex, "wall", tex, false)
                    : assets.material(complex, "wall", 0, false);   // fallback texture
            Geometry g = new Geometry("wall:" + tex, e.getValue().toMesh());
            g.setMaterial(mat);
            node.attachChild(g);
        }
        // blood stains: one decal pass per stain value
        for (Map.Entry<Integer, QuadBatch> e : byStain.entrySet()) {
            // A stain whose sprite is missing is skipped entirely, and the wall under it shows
            // bare.
            int sprite = GfxLayout.spriteIndexFor(e.getKey());
            if (!assets.exists(complex, "blood", sprite)) {
                continue;
            }
            Geometry g = new Geometry("blood:" + sprite, e.getValue().toMesh());
            g.setMaterial(assets.decal(complex, "blood", sprite));
            // In jME's Transparent bucket the decals are drawn after the opaque walls they sit on,
            // sorted back to front.
            g.setQueueBucket(RenderQueue.Bucket.Transparent);
            node.attachChild(g);
        }
        // plaques: one geometry per sprite; sprite 5 joins syncAnimations'
        // per-phase re-texture
        for (Map.Entry<Integer, QuadBatch> e : byPlaque.entrySet()) {
            int sprite = e.getKey();
            if (!assets.exists(complex, "blood", sprite)) {
                continue;
            }
            Geometry g = new Geometry("plaque:" + sprite, e.getValue().toMesh());
            g.setMaterial(assets.decal(complex, "blood", sprite));
            g.setQueueBucket(RenderQueue.Bucket.Transparent);
            node.attachChild(g);
            // The reference lets syncAnimations re-texture this plaque geometry each phase.
            if (sprite == GfxLayout.ANIMATED_PLAQUE_SPRITE) {
                animatedPlaque = g;
            }
        }
        // Without any texture-23 faces no animated geometry is made and animatedWall stays null,
        // so syncAnimations skips it.
        if (animatedFaces > 0) {
            animatedWall = new Geometry("wall:animated", animated.toMesh());
            // Unlike the other wall textures, this material is requested without an existence
            // check or fallback.
            animatedWall.setMaterial(assets.material(complex, "wall", GfxLayout.ANIMATED_WALL_SPRITE,
                    false));
            node.attachChild(animatedWall);
        }
        return node;
    }

    /**
     * Each door panel gets a one-quad batch and its own geometry so it can be translated
     * independently.
     */
    private void addDoorFace(Node node, int x, int y, int dir, int texture) {
        QuadBatch batch = new QuadBatch();
        addWallFace(batch, x, y, dir, level.wallMirrored(x, y, dir));
        Geometry g = new Geometry("door:" + x + "," + y + "," + dir, batch.toMesh());
        g.setMaterial(assets.exists(complex, "wall", texture)
                ? assets.material(complex, "wall", texture, false)
                : assets.material(complex, "wall", 0, false));
        node.attachChild(g);
        // raise() moves exactly this geometry; translation is relative to the walls node, so a
        // lift of 0 restores the closed position.
        doorFaces.put(faceKey(x, y, dir), g);
    }

    private void addWallFace(QuadBatch batch, int cx, int cy, int d, boolean mirrored) {
        // No inset: full wall faces sit exactly on the cell boundary.
        addWallFace(batch, cx, cy, d, mirrored, 0f);
    }

    private void addWallFace(QuadBatch batch, int cx, int cy, int d, boolean mirrored,
                             float inset) {
        // The quad runs from the top edge to the bottom edge. Corners a and b are at WALL_H and c
        // and d are at floor level, so the computed normal points into the cell.
        float[] c = faceCorners(cx, cy, d, inset);
        batch.addQuad(c[0], WALL_H, c[1], c[2], WALL_H, c[3], c[2], 0f, c[3], c[0], 0f, c[1],
                mirrored);
    }

    /**
     * The two bottom-edge endpoints (x, z, x, z) of face {@code d} of cell
     * ({@code cx}, {@code cy}), shifted inward by {@code inset} — shared by
     * the full-face and decal builders.
     */
    private static float[] faceCorners(int cx, int cy, int d, float inset) {
        // Cell (cx, cy) covers x from cx to cx + 1 and z from cy to cy + 1 in world units, since
        // CELL is 1.
        float x0 = cx * CELL;
        float x1 = (cx + 1) * CELL;
        float z0 = cy * CELL;
        float z1 = (cy + 1) * CELL;
        // Faces 0 and 2 lie on the z edges at cy + 1 and cy; faces 1 and 3 lie on the x edges at
        // cx + 1 and cx. The endpoint order makes each face wind toward the cell interior.
        switch (d) {
            // The inset moves the edge toward the cell centre. For example, cell (3, 2) face 0
            // with the decal inset gives {4, 2.998, 3, 2.998}.
            case 0:  return new float[]{x1, z1 - inset, x0, z1 - inset};
            case 1:  return new float[]{x1 - inset, z0, x1 - inset, z1};
            case 2:  return new float[]{x0, z0 + inset, x1, z0 + inset};
            default: return new float[]{x0 + inset, z1, x0 + inset, z0};
        }
    }

    /**
     * Add one plaque decal quad: the middle half of face {@code d},
     * mirrored on the same per-face flag as the wall texture.
     */
    private void addPlaqueFace(QuadBatch batch, int cx, int cy, int d, boolean mirrored) {
        // The decal inset lifts the plaque off the wall plane so it does not z-fight with the
        // wall.
        float[] c = faceCorners(cx, cy, d, DECAL_INSET);
        // Points at one and three quarters along the bottom edge bound the middle half. With
        // endpoints x 4 and 3, ax = 3.75 and bx = 3.25.
        float ax = c[0] + 0.25f * (c[2] - c[0]);
        float az = c[1] + 0.25f * (c[3] - c[1]);
        float bx = c[0] + 0.75f * (c[2] - c[0]);
        float bz = c[1] + 0.75f * (c[3] - c[1]);
        // Vertically the plaque spans 0.25 to 0.75 of the wall height, giving a quad half the
        // face's width and height, centred on it.
        batch.addQuad(ax, 0.75f * WALL_H, az, bx, 0.75f * WALL_H, bz,
                bx, 0.25f * WALL_H, bz, ax, 0.25f * WALL_H, az, mirrored);
    }

    // ---- floor & ceiling ---------------------------------------------------

    private Node buildFloorAndCeiling(boolean[] reachable) {
        QuadBatch floor = new QuadBatch();
        QuadBatch ceiling = new QuadBatch();
        for (int y = 0; y < Level.GRID; y++) {
            for (int x = 0; x < Level.GRID; x++) {
                // Cells are indexed x + y * 64, the same layout used by reachableCells and seed.
                if (!reachable[x + y * Level.GRID]) {
                    continue;   // unreachable pocket: neither floor nor ceiling
                }
                float x0 = x * CELL, x1 = (x + 1) * CELL;
                float z0 = y * CELL, z1 = (y + 1) * CELL;
                // floor faces up (+Y), ceiling faces down (-Y)
                floor.addQuad(x0, 0f, z0, x1, 0f, z0, x1, 0f, z1, x0, 0f, z1, false);
                ceiling.addQuad(x0, WALL_H, z1, x1, WALL_H, z1, x1, WALL_H, z0, x0, WALL_H, z0, false);
            }
        }
        Node node = new Node("floors");
        Geometry f = new Geometry("floor", floor.toMesh());
        // Floor and ceiling always use wall textures 12 and 13, with no existence check or
        // fallback.
        f.setMaterial(assets.material(complex, "wall", Level.FLOOR_TEXTURE, false));
        node.attachChild(f);
        Geometry c = new Geometry("ceiling", ceiling.toMesh());
        c.setMaterial(assets.material(complex, "wall", Level.CEILING_TEXTURE, false));
        node.attachChild(c);
        return node;
    }

    /**
     * Flood fill over passable faces (no wall, or a door) from the spawn
     * point, the exit, every teleporter endpoint, every enemy spawn and every
     * trigger cell, to find the cells that get floor and ceiling.
     */
    private boolean[] reachableCells() {
        // Doubles as the visited set and the result: a cell is marked when first queued, so each
        // of the 4096 cells is queued at most once.
        boolean[] seen = new boolean[Level.GRID * Level.GRID];
        Deque<int[]> queue = new ArrayDeque<>();
        // Several seeds cover areas the spawn point cannot reach through passable faces, such as
        // the far end of a teleporter.
        seed(queue, seen, level.spawnCellX, level.spawnCellY);
        seed(queue, seen, level.exitCellX, level.exitCellY);
        for (Level.Teleport t : level.teleports()) {
            seed(queue, seen, t.fromX, t.fromY);
            seed(queue, seen, t.toX, t.toY);
        }
        for (Level.EnemySpawn e : level.enemySpawns()) {
            seed(queue, seen, e.cellX(), e.cellY());
        }
        for (Level.Trigger t : level.triggers()) {
            seed(queue, seen, t.cellX, t.cellY);
        }
        // Breadth-first: the search ends when no newly reached cell remains.
        while (!queue.isEmpty()) {
            int[] c = queue.poll();
            for (int d = 0; d < 4; d++) {
                // A door face counts as open even though it has a wall, so rooms behind closed
                // doors still get floor.
                if (!level.hasWall(c[0], c[1], d)
                        || level.doorState(c[0], c[1], d) != Level.DoorState.NONE) {
                    // Neighbours off the map are rejected inside seed, so edge cells need no
                    // special case.
                    seed(queue, seen, c[0] + Level.DX[d], c[1] + Level.DY[d]);
                }
            }
        }
        return seen;
    }

    private static void seed(Deque<int[]> queue, boolean[] seen, int x, int y) {
        // Out-of-range cells and already-seen cells are dropped here, which bounds the search and
        // keeps the array index in range.
        if (Level.inside(x, y) && !seen[x + y * Level.GRID]) {
            seen[x + y * Level.GRID] = true;
            queue.add(new int[]{x, y});
        }
    }

    // ---- sprites (columns and item pickups as camera-facing billboards) ----

    private Node buildSprites() {
        Node node = new Node("sprites");
        for (int y = 0; y < Level.GRID; y++) {
            for (int x = 0; x < Level.GRID; x++) {
                // A zero value means an empty cell for both columns and items.
                int col = level.column(x, y);
                if (col != 0) {
                    addColumn(node, x, y, col);
                }
                int item = level.item(x, y);
                if (item != 0) {
                    // A 0.5 by 0.5 quad centred at height 0.25 stands on the floor, from y 0 up to
                    // 0.5.
                    addSprite(node, "item", GfxLayout.spriteIndexFor(item), x, y, 0.5f, 0.5f, 0.25f, "item");
                }
            }
        }
        return node;
    }

    /** Enemy billboards by roster slot. */
    private final Map<Integer, Geometry> enemyViews = new HashMap<>();
    private Node enemyNode;

    /**
     * Sync the enemy billboards with the live roster: every living enemy is a
     * transparent billboard in its current frame and position; dead enemies
     * get theirs removed.
     */
    public void syncEnemies(GameState game) {
        // Lazy creation like projectileNode, because build() discards this node with the rest of
        // root's children.
        if (enemyNode == null) {
            enemyNode = new Node("enemies");
            root.attachChild(enemyNode);
        }
        // Views are kept per roster slot and updated in place, unlike projectiles, which are
        // recreated each call.
        for (Enemy e : game.enemies()) {
            Geometry g = enemyViews.get(e.slot);
            if (e.isDead()) {
                if (g != null) {
                    // The geometry's parent is its billboard pivot, so removing the parent drops
                    // the whole view from the scene.
                    g.getParent().removeFromParent();   // pivot node
                    enemyViews.remove(e.slot);
                }
                continue;
            }
            // Species 0 uses group enemy1; every other species value uses enemy2.
            String group = e.species == 0 ? "enemy1" : "enemy2";
            // The frame depends on the view angle and animation phase; a missing frame falls back
            // to frame 0.
            int frame = e.frame(game.angle, game.animPhase());
            if (!assets.exists(complex, group, frame)) {
                frame = 0;
            }
            if (g == null) {
                // The quad spans (0,0) to (0.5,0.9); shifting it by half its size centres it on
                // the pivot, so the billboard turns about its middle.
                g = new Geometry("enemy" + e.slot, new Quad(0.5f, 0.9f));
                g.setLocalTranslation(-0.25f, -0.45f, 0f);
                g.setQueueBucket(RenderQueue.Bucket.Transparent);
                Node pivot = new Node("enemy" + e.slot);
                pivot.attachChild(g);
                pivot.addControl(new BillboardControl());
                enemyNode.attachChild(pivot);
                enemyViews.put(e.slot, g);
            }
            // The material is set on every call, so a frame change shows without rebuilding the
            // view.
            g.setMaterial(assets.material(complex, group, frame, true));
            // A centre height of 0.45 with a 0.9-tall quad puts the sprite's bottom on the floor.
            // Positions convert from 1024 engine units per cell.
            g.getParent().setLocalTranslation(e.x / 1024f, 0.45f, e.y / 1024f);
        }
    }

    /** Column sprites by kind: full height, raised, or low. */
    private void addColumn(Node node, int x, int y, int cellValue) {
        // Columns are 0.6 wide. The kind only decides the height and how high the sprite is
        // centred.
        int sprite = GfxLayout.spriteIndexFor(cellValue);
        Geometry g;
        GfxLayout.ColumnKind kind = GfxLayout.columnKind(cellValue);
        // FULL spans the whole wall height, from 0 to 1. RAISED is half height centred at 0.75,
        // spanning 0.5 to 1. Any other kind is half height centred at 0.25, spanning 0 to 0.5.
        switch (kind) {
            case FULL:
                g = addSprite(node, "column", sprite, x, y, 0.6f, 1.0f, 0.5f, "col");
                break;
            case RAISED:
                g = addSprite(node, "column", sprite, x, y, 0.6f, 0.5f, 0.75f, "col");
                break;
            default:
                g = addSprite(node, "column", sprite, x, y, 0.6f, 0.5f, 0.25f, "col");
                break;
        }
        // animated column sprites are re-textured by syncAnimations
        if (g != null && GfxLayout.isAnimatedColumnSprite(sprite)) {
            // Keyed x + y * 64 so syncAnimations can recover the cell and its map value. A column
            // whose sprite is missing returns null and is not recorded.
            animatedColumns.put(x + y * Level.GRID, g);
        }
    }

    /** Add a camera-facing quad centred on cell ({@code cx}, {@code cy}) at world y. */
    private Geometry addSprite(Node node, String group, int sprite, int cx, int cy,
                               float w, float h, float centreY, String name) {
        // Adding 0.5 centres the sprite in its cell; cell (3, 2) lands at world (3.5, 3.5).
        return addSpriteAt(node, group, sprite, cx + 0.5f, cy + 0.5f, w, h, centreY, name);
    }

    /**
     * The same camera-facing quad at fractional map coordinates — what the
     * moving objects (projectiles) need.  Returns the geometry so callers can
     * swap its material, or null when the sprite does not exist.
     */
    private Geometry addSpriteAt(Node node, String group, int sprite, float wx, float wz,
                                 float w, float h, float centreY, String name) {
        // A negative index or a sprite missing from the complex's bank produces no geometry.
        if (sprite < 0 || !assets.exists(complex, group, sprite)) {
            return null;
        }
        Geometry g = new Geometry(name, new Quad(w, h));
        g.setMaterial(assets.material(complex, group, sprite, true));
        g.setQueueBucket(RenderQueue.Bucket.Transparent);
        Node pivot = new Node(name);
        // jME's Quad spans (0,0) to (w,h), so this offset centres it on the pivot that the
        // billboard rotates.
        g.setLocalTranslation(-w / 2f, -h / 2f, 0f);
        pivot.attachChild(g);
        // The control sits on the pivot rather than the geometry, so the centring offset survives
        // the camera-facing rotation.
        pivot.addControl(new BillboardControl());
        // wx maps to world x and wz to world z, matching the map-column and map-row mapping, with
        // centreY as the height.
        pivot.setLocalTranslation(new Vector3f(wx, centreY, wz));
        node.attachChild(pivot);
        return g;
    }

    // ---- QuadBatch ---------------------------------------------------------

    /**
     * Accumulates quads into one indexed triangle mesh with UVs and
     * normals — one draw call per texture.
     */
    private static final class QuadBatch {
        /**
         * Flat lists: three floats per vertex for positions and normals and two for UVs, four
         * vertices per quad.
         */
        private final List<Float> pos = new ArrayList<>();
        private final List<Float> uv = new ArrayList<>();
        private final List<Float> norm = new ArrayList<>();
        private final List<Integer> idx = new ArrayList<>();

        /** Corners a, b, c, d; the face normal is (d - a) x (c - d). */
        void addQuad(float ax, float ay, float az, float bx, float by, float bz,
                     float cx, float cy, float cz, float dx, float dy, float dz, boolean mirrored) {
            // The vertex count before this quad; its four corners become indices base to base + 3.
            int base = pos.size() / 3;
            push(ax, ay, az);
            push(bx, by, bz);
            push(cx, cy, cz);
            push(dx, dy, dz);
            // one texture repeat per quad, u flipped when mirrored
            float u0 = mirrored ? 1f : 0f;
            // Each quad gets the whole texture once. a and b take v = 0 and d and c take v = 1, so
            // for walls v runs from the top edge to the bottom edge.
            float u1 = mirrored ? 0f : 1f;
            uv.add(u0); uv.add(0f);
            uv.add(u1); uv.add(0f);
            uv.add(u1); uv.add(1f);
            uv.add(u0); uv.add(1f);
            // Both edges run through d, so the cross product is perpendicular to the quad, and all
            // four vertices share it.
            float e1x = dx - ax, e1y = dy - ay, e1z = dz - az;
            float e2x = cx - dx, e2y = cy - dy, e2z = cz - dz;
            float nx = e1y * e2z - e1z * e2y;
            float ny = e1z * e2x - e1x * e2z;
            float nz = e1x * e2y - e1y * e2x;
            // Degenerate quads give a zero vector, which is left unnormalised instead of dividing
            // by zero.
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (len > 0) {
                nx /= len; ny /= len; nz /= len;
            }
            for (int i = 0; i < 4; i++) {
                norm.add(nx); norm.add(ny); norm.add(nz);
            }
            // The triangles a-d-c and a-c-b wind counter-clockwise when seen from the normal's
            // side, matching the computed normal. For the floor, (d - a) x (c - a) = (0,0,1) x
            // (1,0,1) = +Y.
            idx.add(base); idx.add(base + 3); idx.add(base + 2);
            idx.add(base); idx.add(base + 2); idx.add(base + 1);
        }

        private void push(float x, float y, float z) {
            pos.add(x); pos.add(y); pos.add(z);
        }

        /**
         * An empty batch still yields a mesh; it just has no vertices or triangles.
         */
        Mesh toMesh() {
            Mesh m = new Mesh();
            m.setBuffer(VertexBuffer.Type.Position, 3, toFloats(pos));
            m.setBuffer(VertexBuffer.Type.TexCoord, 2, toFloats(uv));
            m.setBuffer(VertexBuffer.Type.Normal, 3, toFloats(norm));
            int[] indices = new int[idx.size()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = idx.get(i);
            }
            // Three indices per component, one triangle each.
            m.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(indices));
            // The bound is computed from the positions just set; without it the mesh's bounding
            // volume would not cover its geometry.
            m.updateBound();
            return m;
        }

        /**
         * Unboxes the accumulated Floats into a direct buffer of the same order and length, as jME
         * vertex buffers need.
         */
        private static FloatBuffer toFloats(List<Float> src) {
            float[] a = new float[src.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = src.get(i);
            }
            return BufferUtils.createFloatBuffer(a);
        }
    }
}
