/*
 * Draws a 64 by 64 cell level map into a 256 pixel square texture shown in the top right corner of
 * the screen. update builds a signature from the visited-cell count and the player's cell, and
 * repaints only when it changes. paint fills an int ARGB array with the backdrop, visited floors,
 * coloured wall edges and the player marker. upload then copies that array into the texture's byte
 * buffer. toggle hides the picture and also stops updates while it is hidden.
 */
package citadel.game;

import citadel.core.GameState;
import citadel.core.Level;

import com.jme3.asset.AssetManager;
import com.jme3.material.RenderState;
import com.jme3.scene.Spatial;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.ui.Picture;
import com.jme3.util.BufferUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The level map overlay: visited cells, their walls and the player's position.
 *
 * <p>Only cells the player has visited ({@link GameState#isVisited}) are drawn.
 * Walls are coloured by what they are: doors, switches and plain walls each
 * get their own colour.
 */
public final class Automap {
    /** Texture pixels per map cell, so that 64 cells span {@code 256}. */
    private static final int SCALE = 4;
    //texture side in pixels
    private static final int SIZE = 256;

    /**
     * Colours are packed ARGB ints; upload reorders them into the RGBA8 texture layout.
     */
    private static final int FLOOR = 0x50404860;
    private static final int WALL = 0xFFC0C0D0;
    private static final int DOOR = 0xFF40C0F0;
    private static final int SWITCH = 0xFFFFC040;
    private static final int PLAYER = 0xFF40FF40;

    private final Picture picture;
    private final Texture2D texture;
    private final ByteBuffer pixels;
    /**
     * Scratch image in ARGB, row 0 first, rebuilt wholesale on each paint before being copied to
     * pixels.
     */
    private final int[] argb = new int[SIZE * SIZE];

    private boolean visible = true;
    /**
     * Starts at -1 so the first visible update with a non-negative signature always repaints.
     */
    private int lastCells = -1;

    //translucent fill where no visited cell is drawn
    private static final int BACKDROP = 0x90101018;

    public Automap(AssetManager assetManager, int screenWidth, int screenHeight) {
        pixels = BufferUtils.createByteBuffer(SIZE * SIZE * 4);
        Image image = new Image(Image.Format.RGBA8, SIZE, SIZE, pixels, ColorSpace.sRGB);
        texture = new Texture2D(image);
        texture.setMagFilter(Texture.MagFilter.Nearest);
        texture.setMinFilter(Texture.MinFilter.NearestNoMipMaps);

        picture = new Picture("automap");
        picture.setTexture(assetManager, texture, true);
        picture.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        //square, at most a third of the screen height, in the top right corner
        int side = Math.min(SIZE, screenHeight / 3);
        picture.setWidth(side);
        picture.setHeight(side);
        picture.setPosition(screenWidth - side - 12, screenHeight - side - 12);
    }

    public Picture picture() { return picture; }

    /** Screen side of the map overlay, for anything docked above it. */
    public float side() { return picture.getLocalScale().y; }

    public boolean isVisible() { return visible; }

    /** Shows or hides the overlay. */
    public void toggle() {
        visible = !visible;
        // CullHint.Always keeps the picture attached but undrawn, so toggling never needs the GUI
        // node.
        picture.setCullHint(visible ? Spatial.CullHint.Never : Spatial.CullHint.Always);
    }

    public void update(GameState game) {
        // While hidden the signature is not refreshed, so showing the map again repaints at once
        // if anything changed meanwhile.
        if (!visible) return;
        //repaint only when the visited count or the player's cell has changed
        int signature = signatureOf(game);
        if (signature == lastCells) return;
        lastCells = signature;
        paint(game);
        upload();
    }

    /** Visited-cell count plus position, packed into one int. */
    private static int signatureOf(GameState game) {
        int n = 0;
        for (int y = 0; y < Level.GRID; y++) {
            for (int x = 0; x < Level.GRID; x++) if (game.isVisited(x, y)) n++;
        }
        // Count in the high bits, then cellX times 256, then cellY. For example, 10 visited cells
        // at (5, 7) gives 655360 + 1280 + 7 = 656647. Only the sum is compared, so different
        // states could share a value.
        return (n * 65536) + (game.cellX() * 256) + game.cellY();
    }

    private void paint(GameState game) {
        Arrays.fill(argb, BACKDROP);
        Level level = game.level;
        for (int y = 0; y < Level.GRID; y++) {
            for (int x = 0; x < Level.GRID; x++) {
                if (!game.isVisited(x, y)) continue;
                // Each cell covers a SCALE by SCALE block, so cell x 10 starts at texture column
                // 40.
                int px = x * SCALE;
                //flip map rows into texture rows
                int py = (Level.GRID - 1 - y) * SCALE;
                fill(px, py, SCALE, SCALE, FLOOR);
                for (int direction = 0; direction < 4; direction++) {
                    // A texture id of 0 means no wall on that side, so nothing is drawn there.
                    int texture = level.wallTexture(x, y, direction);
                    if (texture == 0) continue; //no wall on this side
                    // A door takes precedence over a switch, and a switch over a plain wall.
                    int colour = level.doorState(x, y, direction) != Level.DoorState.NONE ? DOOR
                            : level.isSwitch(x, y, direction) ? SWITCH : WALL;
                    switch (direction) {
                        // Direction 0 colours the block's first texture row, 1 its last column, 2
                        // its last row and anything else its first column.
                        case 0 -> fill(px, py, SCALE, 1, colour);
                        case 1 -> fill(px + SCALE - 1, py, 1, SCALE, colour);
                        case 2 -> fill(px, py + SCALE - 1, SCALE, 1, colour);
                        default -> fill(px, py, 1, SCALE, colour);
                    }
                }
            }
        }
        //player marker
        int px = game.cellX() * SCALE;
        int py = (Level.GRID - 1 - game.cellY()) * SCALE;
        // Inset by one pixel on each side, so with SCALE 4 the marker is a 2 by 2 square inside
        // the cell's walls.
        fill(px + 1, py + 1, SCALE - 2, SCALE - 2, PLAYER);
    }

    /**
     * Clips every pixel to the texture, so rectangles that reach past the edge are cut rather than
     * overflowing the array.
     */
    private void fill(int x, int y, int w, int h, int colour) {
        for (int j = y; j < y + h; j++) {
            if (j < 0 || j >= SIZE) continue;
            for (int i = x; i < x + w; i++) {
                if (i < 0 || i >= SIZE) continue;
                argb[(j * SIZE) + i] = colour;
            }
        }
    }

    private void upload() {
        // clear resets the position so the full buffer is rewritten from the start.
        pixels.clear();
        for (int c : argb) {
            // Reorders each ARGB int into R, G, B, A bytes; 0xAARRGGBB becomes RR GG BB AA.
            pixels.put((byte) ((c >> 16) & 0xFF)).put((byte) ((c >> 8) & 0xFF))
                .put((byte) (c & 0xFF)).put((byte) ((c >>> 24) & 0xFF));
        }
        // flip leaves the limit at the bytes written, and setUpdateNeeded makes the renderer
        // upload them again.
        pixels.flip();
        texture.getImage().setUpdateNeeded();
    }
}
