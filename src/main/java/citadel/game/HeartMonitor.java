/*
 * Renders the heart trace into a 40x12 RGBA texture shown as a 160x48 alpha-blended GUI picture at
 * screen position (12, 12). Each update refills the whole ARGB array with the backdrop, paints the
 * trace columns supplied by the game state, converts the array into the texture's shared byte
 * buffer and marks the image for upload. There is no change check, so every call repaints and
 * re-uploads.
 */
package citadel.game;

import citadel.core.GameState;

import com.jme3.asset.AssetManager;
import com.jme3.material.RenderState;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.ui.Picture;
import com.jme3.util.BufferUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** The heart monitor: a 40x12 texture, scaled by 4, showing the heart trace
 *  over a translucent backdrop. */
public final class HeartMonitor {

    private static final int W = 40, H = 12, SCALE = 4;
    private static final int BACKDROP = 0xA0101018, TRACE = 0xFF00CC00;

    private final Picture picture;
    private final Texture2D texture;
    private final ByteBuffer pixels;
    private final int[] argb = new int[W * H];

    public HeartMonitor(AssetManager assetManager) {
        pixels = BufferUtils.createByteBuffer(W * H * 4);
        Image image = new Image(Image.Format.RGBA8, W, H, pixels, ColorSpace.sRGB);
        texture = new Texture2D(image);
        texture.setMagFilter(Texture.MagFilter.Nearest);
        texture.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
        picture = new Picture("heart");
        picture.setTexture(assetManager, texture, true);
        picture.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        // Each texture pixel becomes a 4x4 block through nearest filtering.
        picture.setWidth(W * SCALE);
        picture.setHeight(H * SCALE);
        picture.setPosition(12f, 12f);
    }

    public Picture picture() {
        return picture;
    }

    /** Redraws the trace; each trace column is {x, first row, row count}. */
    public void update(GameState game) {
        // Filling with the backdrop first erases the previous trace completely before the new
        // columns are drawn.
        Arrays.fill(argb, BACKDROP);
        for (int[] col : game.heart.trace()) {
            int x = col[0];
            // A column {5, 3, 4} lights rows 3 to 6 at x 5; points outside the 40x12 grid are
            // skipped rather than wrapping into a neighbouring row.
            for (int i = 0; i < col[2]; i++) {
                int y = col[1] + i;
                if (x >= 0 && x < W && y >= 0 && y < H) argb[y * W + x] = TRACE;
            }
        }
        pixels.clear();
        // Rows go out in array order without a flip, so trace row 0 becomes the texture's first
        // row; each ARGB int becomes R, G, B, A bytes.
        for (int v : argb) {
            pixels.put((byte) (v >> 16 & 0xFF));
            pixels.put((byte) (v >> 8 & 0xFF));
            pixels.put((byte) (v & 0xFF));
            pixels.put((byte) (v >> 24 & 0xFF));
        }
        pixels.rewind();
        texture.getImage().setUpdateNeeded();
    }
}
