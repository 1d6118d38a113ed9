/*
 * Fades the screen to black with one RGBA texel stretched over the screen and alpha-blended. start
 * sets step 0 and attaches the picture. update turns frame time into 50 Hz ticks and advances one
 * step per two ticks, rewriting the texel's alpha each time. The last step is fully black, and the
 * picture stays up until clear resets step to -1 and detaches it.
 */
package citadel.game;

import citadel.core.GameState;

import com.jme3.asset.AssetManager;
import com.jme3.material.RenderState;
import com.jme3.scene.Node;
import com.jme3.texture.Image;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.ui.Picture;
import com.jme3.util.BufferUtils;

import java.nio.ByteBuffer;

/**
 * Seventeen-step fade-to-black.
 *
 * <p>A full-screen black quad whose alpha climbs to 1 over 17 steps, two
 * frames of a 50 Hz clock each.
 */
public final class Fade {
    public static final int STEPS = 17;
    public static final int FRAMES_PER_STEP = 2;

    private final Picture picture;

    private final ByteBuffer pixel;
    private final Texture2D texture;
    /**
     * -1 means idle, 0 to 16 running and 17 or more done; isRunning and isDone read it this way.
     */
    private int step = -1;
    private float frames;

    public Fade(AssetManager assetManager, int width, int height) {
        //one texel, stretched over the screen
        pixel = BufferUtils.createByteBuffer(new byte[] {0, 0, 0, 0});

        texture = new Texture2D(new Image(Image.Format.RGBA8, 1, 1, pixel, ColorSpace.sRGB));

        picture = new Picture("fade");
        picture.setTexture(assetManager, texture, true);
        picture.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        picture.setWidth(width);
        picture.setHeight(height);
        picture.setLocalTranslation(0, 0, 7);
    }

    public Picture picture() { return picture; }


    /**
     * 17 steps of 2 ticks make 34 ticks, about 0.68 seconds at 50 Hz.
     */
    public boolean isRunning() { return step >= 0 && step < STEPS; }

    /** Fully black; stays so until {@link #clear()} is called. */
    public boolean isDone() { return step >= STEPS; }

    public void start(Node guiNode) {
        step = 0;
        frames = 0f;
        // Applied right away so a stale alpha from a previous run is never shown.
        apply();
        if (picture.getParent() == null) guiNode.attachChild(picture);
    }

    /** Back to not running and detached. */
    public void clear() {
        step = -1;
        picture.removeFromParent();
    }

    /** Advances by real frame time; stays black once done. */
    public void update(float tpf) {
        if (!isRunning()) return;
        frames += tpf * GameState.FRAMES_PER_SECOND;
        while (frames >= FRAMES_PER_STEP && isRunning()) {
            frames -= FRAMES_PER_STEP;
            step++;
            apply();
        }
    }

    private void apply() {
        // Divides by STEPS - 1 so step 16 already reaches 1. Step 8 gives 0.5, stored as 128, and
        // step 17 is clamped to 1.
        float alpha = Math.min(1f, step / (float) (STEPS - 1));
        // Writes only byte 3, the alpha of the single RGBA texel; 255 stores as byte -1, which the
        // GPU reads as 0xFF.
        pixel.put(3, (byte) Math.round(alpha * 255));
        texture.getImage().setUpdateNeeded();
    }
}
