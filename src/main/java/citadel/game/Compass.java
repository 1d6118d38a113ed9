/*
 * Draws a 32 by 27 compass texture, a ring with a needle at the player's angle, and shows it four
 * times larger just above the automap. update repaints only when the angle changes. paint fills
 * the backdrop, marks ring pixels by squared distance from the centre, then draws the needle with
 * an integer line routine and puts the pivot on top. upload copies the ARGB array into the RGBA8
 * texture buffer.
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

/**
 * The compass: a ring with a needle turned by the player's angle, drawn at
 * four times its 32×27 size above the automap.
 */
public final class Compass {
    private static final int W = 8 * 4;
    private static final int H = 27;

    private static final int BACKDROP = 0xA0101018;
    private static final int RING = 0xFF404858;
    private static final int NEEDLE = 0xFF40FF40;
    private static final int PIVOT = 0xFFC0C0D0;

    private final Picture picture;
    private final Texture2D texture;
    private final ByteBuffer pixels;
    private final int[] argb = new int[W * H];
    /**
     * -1 forces a repaint on the first update unless the angle is itself -1.
     */
    private int lastAngle = -1;

    public Compass(AssetManager assetManager, int screenWidth, int screenHeight, float mapSide) {
        pixels = BufferUtils.createByteBuffer(W * H * 4);
        Image image = new Image(Image.Format.RGBA8, W, H, pixels, ColorSpace.sRGB);
        texture = new Texture2D(image);
        texture.setMagFilter(Texture.MagFilter.Nearest);
        texture.setMinFilter(Texture.MinFilter.NearestNoMipMaps);

        picture = new Picture("compass");
        picture.setTexture(assetManager, texture, true);
        picture.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        float scale = 4;
        picture.setWidth(W * scale);
        picture.setHeight(H * scale);
        // mapSide comes from the automap's side, so the compass sits 20 pixels above the map. For
        // example, on a 720 pixel screen with a 240 side it sits at y = 720 - 240 - 108 - 20 =
        // 352.
        picture.setPosition(screenWidth - (W * scale) - 12,
                screenHeight - mapSide - (H * scale) - 20);
    }

    public Picture picture() { return picture; }

    public void update(GameState game) {
        if (game.angle == lastAngle) return;
        lastAngle = game.angle;
        paint(game.angle);
        upload();
    }

    /** Draws the ring, the needle for the given angle and the pivot. */
    private void paint(int angle) {
        Arrays.fill(argb, BACKDROP);
        final int centreX = 16;
        final int centreY = 13;
        //the ring around the centre
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int dx = x - centreX;
                int dy = y - centreY;
                int r2 = dx * dx + dy * dy;
                // Squared distances 121 to 169 inclusive give a ring about three pixels thick,
                // radii 11 to 13.
                if (r2 >= 11 * 11 && r2 <= 13 * 13) argb[(y * W) + x] = RING;
            }
        }
        //the needle; a full turn is 512 angle units
        final int reach = 11;
        // Angle units map to radians by 2π/512; angle 128 gives π/2.
        double a = (angle * 2.0 * Math.PI) / 512.0;
        // Angle 0 puts the tip at (16 - 11, 13) = (5, 13), and angle 128 at (16, 13 - 11) = (16,
        // 2).
        int tipX = centreX + (int) Math.round(-reach * Math.cos(a));
        int tipY = centreY + (int) Math.round(-reach * Math.sin(a));
        line(centreX, centreY, tipX, tipY, NEEDLE);
        //pivot over the line
        argb[(centreY * W) + centreX] = PIVOT;
    }

    /**
     * Integer Bresenham line drawn in all octants; each pixel is bounds-checked, so an off-texture
     * end is clipped rather than indexing past the array.
     */
    private void line(int x0, int y0, int x1, int y1, int colour) {
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            if (x0 >= 0 && x0 < W && y0 >= 0 && y0 < H) argb[(y0 * W) + x0] = colour;
            // The end point is plotted before this test, so both ends of the line are always
            // drawn.
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    private void upload() {
        // Same ARGB to RGBA reordering as the automap; the texture uploads again after
        // setUpdateNeeded.
        pixels.clear();
        for (int c : argb) {
            pixels.put((byte) ((c >> 16) & 0xFF)).put((byte) ((c >> 8) & 0xFF))
                .put((byte) (c & 0xFF)).put((byte) ((c >>> 24) & 0xFF));
        }
        pixels.flip();
        texture.getImage().setUpdateNeeded();
    }
}
