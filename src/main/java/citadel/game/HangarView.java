/*
 * Draws the hangar terminal as two stacked GUI pictures: the hangar art scaled to the given size
 * at depth 3, and an alpha-blended 320x200 RGBA overlay at depth 5 that carries the menu text and
 * cursor dots. update builds a signature of the menu state and compares it with the last one
 * drawn. Only when it differs does it clear a CPU-side ARGB array, plot glyphs and dots into it
 * through plot, copy the array into the overlay's byte buffer and flag the image for re-upload.
 * attach and detach add or remove both pictures together, so isShowing only needs to test the
 * background's parent.
 */
package citadel.game;

import citadel.core.HangarMenu;
import citadel.core.KaneFont;

import com.jme3.asset.AssetManager;
import com.jme3.asset.TextureKey;
import com.jme3.material.RenderState;
import com.jme3.scene.Node;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.ui.Picture;
import com.jme3.util.BufferUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** The hangar terminal screen: the hangar art as background, with the menu
 *  text and the cursor dots drawn onto a transparent overlay. */
public final class HangarView {

    /**
     * W and H fix the overlay's pixel grid whatever screen size it is stretched to; INK is the
     * ARGB colour every plotted pixel gets.
     */
    private static final int W = 320, H = 200, INK = 0xFFFFFFFF;
    /**
     * Each entry is one row mask of the cursor bitmap, tested from bit 7 for the leftmost column.
     */
    private static final int[] DOT = {0x3C, 0x7E, 0xFF, 0xFF, 0xFF, 0xFF, 0x7E, 0x3C};

    private final KaneFont font;
    private final Picture background;
    private final Picture overlay;
    private final Texture2D texture;
    private final ByteBuffer pixels;
    /**
     * CPU-side canvas indexed y * W + x with row 0 at the top; it is cleared, redrawn and
     * converted into pixels on each change.
     */
    private final int[] argb = new int[W * H];
    /**
     * Signature of the last drawn menu; it starts empty so the first update always draws.
     */
    private String shown = "";

    public HangarView(AssetManager assetManager, Assets assets, int width, int height) throws Exception {
        this.font = KaneFont.loadFrom(assets.dataRoot());

        /* Prefer the English hangar art when it is present. */
        String art = new File(assets.assetRoot(),
                "screens/hangar_eng.png").isFile() ? "screens/hangar_eng.png" : "screens/hangar.png";
        // The second argument flips the image on load, so its first row is the bottom as the
        // Picture expects.
        TextureKey key = new TextureKey(art, true);
        key.setGenerateMips(false);
        Texture tex = assetManager.loadTexture(key);
        tex.setMagFilter(Texture.MagFilter.Nearest);
        tex.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
        background = new Picture("hangar");
        background.setTexture(assetManager, (Texture2D) tex, false);
        background.setWidth(width);
        background.setHeight(height);
        background.setLocalTranslation(0, 0, CitadelApp.Z_PANEL);

        // Four bytes per pixel for RGBA8; the image wraps this buffer, so rewriting it and
        // flagging the image is enough to change the texture.
        pixels = BufferUtils.createByteBuffer(W * H * 4);
        texture = new Texture2D(new Image(Image.Format.RGBA8, W, H, pixels, ColorSpace.sRGB));
        texture.setMagFilter(Texture.MagFilter.Nearest);
        texture.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
        overlay = new Picture("hangarText");
        overlay.setTexture(assetManager, texture, true);
        // Alpha blending lets the zero-alpha pixels of the overlay show the hangar art through.
        overlay.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        overlay.setWidth(width);
        overlay.setHeight(height);
        overlay.setLocalTranslation(0, 0, CitadelApp.Z_TEXT);
    }

    public void attach(Node gui) {
        // Checking the background alone keeps a second call from attaching both pictures twice,
        // which holds because both are always attached and removed together.
        if (background.getParent() == null) {
            gui.attachChild(background);
            gui.attachChild(overlay);
        }
    }

    public void detach() {
        background.removeFromParent();
        overlay.removeFromParent();
    }

    public boolean isShowing() {
        return background.getParent() != null;
    }

    /** Redraws the menu text and the cursor dots, but only when the menu
     *  changed since the last call. */
    public void update(HangarMenu menu) {
        String[] lines = menu.lines();
        StringBuilder sig = new StringBuilder().append(menu.screen()).append(menu.line());
        for (String l : lines) sig.append(l);
        // An equal signature means nothing visible changed, so the costly repaint and upload are
        // skipped.
        if (sig.toString().equals(shown)) return;
        shown = sig.toString();

        Arrays.fill(argb, 0);
        for (int i = 0; i < lines.length; i++) {
            int row = HangarMenu.TEXT_ROW + i * HangarMenu.LINE_STEP;
            text(HangarMenu.TEXT_X, row, lines[i], menu.isWide(i));
        }
        int cursorRow = HangarMenu.CURSOR_ROW + menu.line() * HangarMenu.LINE_STEP;
        dot(HangarMenu.CURSOR_LEFT_X, cursorRow);
        dot(HangarMenu.CURSOR_RIGHT_X, cursorRow);

        pixels.clear();
        /* argb row 0 is the top of the screen, the texture's first row is the
         * bottom, so write the rows bottom-up. */
        for (int y = H - 1; y >= 0; y--)
            for (int x = 0; x < W; x++) {
                int v = argb[y * W + x];
                // Splits the ARGB int into R, G, B, A bytes, the order RGBA8 expects.
                pixels.put((byte) (v >> 16 & 0xFF)).put((byte) (v >> 8 & 0xFF))
                        .put((byte) (v & 0xFF)).put((byte) (v >>> 24 & 0xFF));
            }
        pixels.rewind();
        // Without this flag the renderer keeps showing the previously uploaded pixels.
        texture.getImage().setUpdateNeeded();
    }

    /** Draws 8x13 font glyphs at (x, row) with a pen advance of 8 per char. */
    private void text(int x, int row, String s, boolean wide) {
        for (int i = 0; i < s.length(); i++) {
            boolean[] g = font.glyph(s.charAt(i));
            // Fixed 8-pixel advance; glyph bits are row-major, 8 per row over 13 rows, and
            // characters past column 320 are dropped by plot's clipping.
            int at = x + i * KaneFont.GLYPH_W;
            for (int y = 0; y < KaneFont.GLYPH_H; y++)
                for (int px = 0; px < KaneFont.GLYPH_W; px++)
                    if (g[y * KaneFont.GLYPH_W + px]) plot(at + px, row + y);
        }
    }

    /** The 8x8 cursor dot bitmap, one byte per row, high bit leftmost. */
    private void dot(int cx, int topRow) {
        for (int y = 0; y < DOT.length; y++) {
            int mask = DOT[y];
            for (int px = 0; px < 8; px++)
                if ((mask >> (7 - px) & 1) != 0) plot(cx + px, topRow + y);
        }
    }

    private void plot(int x, int y) {
        // Out-of-range pixels are dropped, so text and dots may run off the edges without
        // throwing.
        if (x < 0 || x >= W || y < 0 || y >= H) return;
        argb[y * W + x] = INK;
    }
}
