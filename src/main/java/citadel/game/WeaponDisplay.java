/*
 * Shows the current inventory item's sprite as a GUI picture and uncovers it cell by cell. `sync`
 * notices a slot change and calls `load`, which reads the image into an ARGB array and, if needed,
 * builds an RGBA8 texture backed by a direct byte buffer. `update` turns elapsed time into ticks
 * and calls `reveal` once per tick. `reveal` copies the cells that `WeaponChange` lists for that
 * frame through `put` into the shared buffer. The sprite, buffer, texture and size are reused
 * across items, and nothing draws until `sync` has started a reveal.
 */
package citadel.game;

import citadel.core.GameState;
import citadel.core.WeaponChange;

import com.jme3.asset.AssetManager;
import com.jme3.material.RenderState;
import com.jme3.scene.Node;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.ui.Picture;
import com.jme3.util.BufferUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * The picture of the current inventory item: its sprite, drawn progressively over a 32×27 grid in the order
 * given by {@link WeaponChange}. Shows nothing when there is no item sprite for the current slot.
 */
public final class WeaponDisplay {

    private static final int COLS = WeaponChange.WIDTH;
    private static final int ROWS = WeaponChange.HEIGHT;
    private static final float TICKS_PER_SECOND = 50f;

    private final AssetManager assetManager;
    private final Assets assets;
    private final WeaponChange order;

    private Picture picture;          // the quad attached to the GUI; its texture is the reusable surface below
    private Texture2D texture;        // a reusable RGBA8 surface, filled from the sprite as it is revealed
    private ByteBuffer pixels;
    private int[] sprite;
    private int width, height;        // the sprite's size, also the texture's size
    /**
     * Starting at -1 makes the first `sync` load a picture, unless the slot itself is -1.
     */
    private int shown = -1;
    private int frame;
    private float vblanks;            // ticks accumulated toward the next reveal frame
    private boolean revealing;

    public WeaponDisplay(AssetManager assetManager, Assets assets, WeaponChange order) {
        this.assetManager = assetManager;
        this.assets = assets;
        this.order = order;
    }

    /** Re-loads the picture when the current slot changes and starts a fresh reveal. */
    public void sync(Node guiNode, GameState game, int complex) {
        int slot = game.inventory.current;
        // Returning early keeps the per-frame `sync` calls from restarting a reveal already in
        // progress.
        if (slot == shown) return;
        // Recorded before loading, so a failed read is not retried until the slot changes again.
        shown = slot;
        if (!assets.exists(complex, "item", slot)) { // no sprite for this slot: no picture
            if (picture != null) picture.removeFromParent();
            revealing = false;
            return;
        }
        // On a read failure, the previous picture and reveal state stay as they were.
        if (!load(assets.texturePath(complex, "item", slot))) return;
        if (picture == null) picture = new Picture("weapon");
        picture.setTexture(assetManager, texture, true);
        picture.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        if (picture.getParent() == null) guiNode.attachChild(picture);
        revealing = true;
        frame = 0;
        vblanks = 0f;
    }

    public Picture picture() {
        return picture;
    }

    /** Advances the reveal by one frame per tick, at 50 ticks per second, until all 27 frames are drawn. */
    public void update(float tpf) {
        if (!revealing) return;
        // At 60 fps, a tpf of about 0.0167 gives 0.833 ticks, so most frames reveal one step and
        // some reveal none. A 0.1 s frame adds 5 ticks and runs five steps in one call.
        vblanks += tpf * TICKS_PER_SECOND;
        while (vblanks >= 1f && revealing) {
            vblanks -= 1f;
            reveal(frame++);
            // Frames 0 to 26 are drawn, one per grid row count, and then the reveal stops.
            if (frame >= WeaponChange.FRAMES) revealing = false;
        }
    }

    /** Copies the sprite's grid cells listed for frame {@code f} into the texture. */
    private void reveal(int f) {
        for (int[] p : order.frame(f)) {
            // Integer division spreads cells so they tile the sprite exactly. With width 64,
            // column 3 covers x from 6 up to 8.
            int x0 = p[0] * width / COLS, x1 = (p[0] + 1) * width / COLS;
            int y0 = p[1] * height / ROWS, y1 = (p[1] + 1) * height / ROWS;
            // The extra bounds checks keep cells that lie past the grid from reading outside the
            // sprite.
            for (int y = y0; y < y1 && y < height; y++) {
                for (int x = x0; x < x1 && x < width; x++) put(x, y, sprite[y * width + x]);
            }
        }
        // Marks the image dirty so the changed buffer is uploaded again.
        texture.getImage().setUpdateNeeded();
    }

    /** Writes one ARGB pixel into the texture at sprite (x, y) — flipping Y, since the image is top-down and the texture bottom-up. */
    private void put(int x, int y, int argb) {
        // For width 4 and height 2, pixel (1, 0) lands on row 1, at byte ((1·4)+1)·4 = 20.
        int at = ((height - 1 - y) * width + x) * 4;
        pixels.put(at, (byte) (argb >> 16 & 0xFF));
        pixels.put(at + 1, (byte) (argb >> 8 & 0xFF));
        pixels.put(at + 2, (byte) (argb & 0xFF));
        // The unsigned shift takes alpha from the top byte, completing the R, G, B, A order.
        pixels.put(at + 3, (byte) (argb >>> 24 & 0xFF));
    }

    /** Reads the sprite and (re)builds the RGBA8 texture when its size changes. */
    private boolean load(String path) {
        try {
            File file = new File(assets.assetRoot(), path);
            BufferedImage img = ImageIO.read(file);
            if (img == null) return false;
            width = img.getWidth();
            height = img.getHeight();
            sprite = img.getRGB(0, 0, width, height, null, 0, width); // ARGB
            // A new buffer and texture are made only when the size differs; otherwise the existing
            // ones are reused.
            if (texture == null || texture.getImage().getWidth() != width
                    || texture.getImage().getHeight() != height) {
                pixels = BufferUtils.createByteBuffer(width * height * 4);
                texture = new Texture2D(new Image(Image.Format.RGBA8, width, height, pixels, ColorSpace.sRGB));
                // Nearest filtering keeps each sprite pixel a hard-edged block when scaled.
                texture.setMagFilter(Texture.MagFilter.Nearest);
                texture.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
            }
            return true;
        } catch (Exception e) {
            // Any read error is printed and reported as false, leaving the caller to skip the
            // change.
            System.out.println("cannot read " + path + ": " + e);
            return false;
        }
    }
}
