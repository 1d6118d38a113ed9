/*
 * Simulates comm interference with a texture 1 pixel wide and 128 rows tall, stretched over the
 * whole screen at depth 2 and alpha-blended so unlit rows are transparent. update attaches the
 * picture while active and rolls new streaks only when the caller's frame number changes, so the
 * pattern stays steady across repeated calls within one frame. Deactivation detaches the picture
 * and forgets the frame. roll clears every row and then lights randomly chosen rows in place.
 */
package citadel.game;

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
import java.util.Random;

/** The comm interference: a 1x128 texture stretched over the screen, with
 *  random rows lit as horizontal streaks. */
public final class Interference {

    /**
     * STREAKS counts random draws, not distinct rows: a row may be picked more than once, so fewer
     * than 81 rows can end up lit.
     */
    private static final int ROWS = 128, STREAKS = 81, COLOUR = 0xFF9999DD;

    private final Picture picture;
    private final Texture2D texture;
    private final ByteBuffer pixels;
    private final Random rnd = new Random();
    private int shownFrame = -1;

    public Interference(AssetManager assetManager, int screenWidth, int screenHeight) {
        pixels = BufferUtils.createByteBuffer(ROWS * 4);
        Image image = new Image(Image.Format.RGBA8, 1, ROWS, pixels, ColorSpace.sRGB);
        texture = new Texture2D(image);
        texture.setMagFilter(Texture.MagFilter.Nearest);
        texture.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
        picture = new Picture("interference");
        picture.setTexture(assetManager, texture, true);
        picture.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        picture.setWidth(screenWidth);
        picture.setHeight(screenHeight);
        picture.setLocalTranslation(0, 0, CitadelApp.Z_INTERFERENCE);
    }

    public Picture picture() {
        return picture;
    }

    /** While active, shows the interference and rolls new streaks whenever
     *  the frame number changes; when inactive, removes it. */
    public void update(Node guiNode, boolean active, int frame) {
        if (!active) {
            // Resetting to -1 makes the next activation roll fresh streaks even if it arrives with
            // the frame number last shown.
            shownFrame = -1;
            picture.removeFromParent();
            return;
        }
        if (frame != shownFrame) {
            shownFrame = frame;
            roll();
        }
        if (picture.getParent() == null)
            guiNode.attachChild(picture);
    }

    private void roll() {
        pixels.clear();
        // Zeroing all four bytes gives every row alpha 0, invisible until lit below.
        for (int i = 0; i < ROWS * 4; i++)
            pixels.put((byte) 0);
        for (int i = 0; i < STREAKS; i++) {
            int row = rnd.nextInt(ROWS);
            int at = row * 4;
            // Absolute puts do not move the buffer position; each picked row gets the red, green,
            // blue and alpha bytes of COLOUR.
            pixels.put(at, (byte) (COLOUR >> 16));
            pixels.put(at + 1, (byte) (COLOUR >> 8));
            pixels.put(at + 2, (byte) COLOUR);
            pixels.put(at + 3, (byte) (COLOUR >>> 24));
        }
        pixels.rewind();
        texture.getImage().setUpdateNeeded();
    }
}
