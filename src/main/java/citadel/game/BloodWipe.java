/*
 * Plays the death wipe as red columns filling a full-screen 320 by 200 texture. start attaches the
 * picture and resets the tick counter. update turns frame time into 50 Hz ticks and advances the
 * wipe once per three ticks. paint redraws every column to its current height. Once the wipe is
 * done the picture stays up until clear detaches it.
 */
package citadel.game;

import citadel.core.DeathWipe;
import citadel.core.GameState;

import com.jme3.asset.AssetManager;
import com.jme3.material.RenderState;
import com.jme3.scene.Node;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.ui.Picture;
import com.jme3.util.BufferUtils;

import java.nio.ByteBuffer;

/**
 * Renders {@link DeathWipe} (the death wipe) as a red overlay in the GUI node.
 *
 * <p>The wipe steps once every 3 frames of a 50 Hz clock driven by {@code tpf}.
 */
public final class BloodWipe {
    /**
     * Column heights come from here; this class only times the steps and draws them.
     */
    private final DeathWipe wipe = new DeathWipe();
    private final Picture picture;
    private final Texture2D texture;
    /**
     * The buffer starts zeroed, so every unpainted texel has alpha 0 and the scene shows through.
     */
    private final ByteBuffer pixels;

    private float frames;
    private boolean running;

    public BloodWipe(AssetManager assetManager, int width, int height) {
        //painted at 320x200 and stretched over the whole screen
        pixels = BufferUtils.createByteBuffer(DeathWipe.COLUMNS * DeathWipe.ROWS * 4);
        Image image = new Image(Image.Format.RGBA8, DeathWipe.COLUMNS, DeathWipe.ROWS, pixels,
                ColorSpace.sRGB);
        texture = new Texture2D(image);
        texture.setMagFilter(Texture.MagFilter.Nearest);
        texture.setMinFilter(Texture.MinFilter.NearestNoMipMaps);

        picture = new Picture("blood");
        picture.setTexture(assetManager, texture, true);
        picture.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        picture.setWidth(width);
        picture.setHeight(height);
        // A z of 6 places it above the bomb gauge at 4 and below the fade at 7 in the GUI node.
        picture.setLocalTranslation(0, 0, 6);
    }

    public Picture picture() { return picture; }

    public boolean isRunning() { return running; }
    public boolean isDone() { return wipe.isDone(); }

    public void start(Node guiNode) {
        running = true;
        // Only the tick counter is reset here; the wipe's progress and the painted pixels carry
        // over from any earlier run.
        frames = 0f;
        if (picture.getParent() == null) guiNode.attachChild(picture);
    }

    public void clear() {
        // Only detaches and stops updates; the wipe state and the pixels are left as they are.
        running = false;
        picture.removeFromParent();
    }

    /** Advances by real frame time; the wipe stays up once done. */
    public void update(float tpf) {
        if (!running || wipe.isDone()) return;
        // tpf is in seconds, so at 60 frames per second each frame adds about 0.83 ticks and a
        // step lands roughly every 3.6 frames.
        frames += tpf * GameState.FRAMES_PER_SECOND;
        boolean changed = false;
        while (frames >= DeathWipe.FRAMES_PER_PASS && !wipe.isDone()) {
            frames -= DeathWipe.FRAMES_PER_PASS;
            // Paints only when at least one step reports a change, which skips redundant uploads.
            changed |= wipe.step();
        }
        if (changed) paint();
    }

    private void paint() {
        for (int x = 0; x < DeathWipe.COLUMNS; x++) {
            int h = wipe.height(x);
            for (int y = 0; y < h; y++) {
                // Texture rows count from the bottom, so y 0 writes the top row, row 199, and
                // columns grow downward from the top edge.
                int at = (((DeathWipe.ROWS - 1 - y) * DeathWipe.COLUMNS) + x) * 4;
                pixels.put(at, (byte) (DeathWipe.COLOUR >> 16));      // R
                pixels.put(at + 1, (byte) (DeathWipe.COLOUR >> 8));   // G
                pixels.put(at + 2, (byte) DeathWipe.COLOUR);          // B
                pixels.put(at + 3, (byte) (DeathWipe.COLOUR >>> 24)); // A, only the column is shown
            }
        }
        // Pixels are never reset here, so a column's earlier texels stay red as it grows.
        texture.getImage().setUpdateNeeded();
    }
}
