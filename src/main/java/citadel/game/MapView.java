/*
 * Draws the map screen as two stacked jME pictures: the map texture, loaded once and scaled into
 * the top 192/200 of the window, and a 320x200 RGBA texture redrawn on the CPU with the arrow and
 * the status text. The constructor loads the font and arrow mask and builds both pictures, and
 * attach and detach add or remove them together. Each update advances the bob phase at 50 ticks a
 * second, composes the frame in argb through drawArrow, text and plot, then copies it into the
 * texture's buffer. flash replaces the status line until flash("") restores it.
 */
package citadel.game;

import citadel.core.GameState;
import citadel.core.HudGfx;
import citadel.core.WorldMap;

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

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** The map screen: the map image, a bobbing arrow at the chosen venue and a status line below
 *  the map, drawn into a 320x200 overlay laid over the whole frame. */
public final class MapView {

    /** A whole frame, 320x200. */
    private static final int W = 320;
    private static final int H = 200;
    /**
     * Rows 0..191 belong to the map picture and rows 192..199 form the status strip; TEXT_ROW 193
     * plus the 7 glyph rows ends exactly at row 199.
     */
    private static final int MAP_H = 192;
    private static final int TEXT_ROW = 193;

    private static final int INK = 0xFFFFFFFF;   // status-line text colour

    private final HudGfx font;
    /**
     * Opacity mask of the arrow image, true where its alpha byte is non-zero; drawArrow plots only
     * those pixels.
     */
    private final boolean[] arrow;
    /** The arrow image's own colours, drawn as they are. */
    private final int[] arrowColour;
    private final int arrowW;
    private final int arrowH;
    private final Picture background;
    private final Picture overlay;
    private final Texture2D texture;
    /**
     * Direct buffer behind the overlay texture's image; update refills it in place, so the image
     * object is never rebuilt.
     */
    private final ByteBuffer pixels;
    /**
     * The frame being composed, one ARGB int per pixel, row 0 at the top.
     */
    private final int[] argb = new int[W * H];

    /**
     * Index into WorldMap.BOB, giving the arrow's current vertical offset.
     */
    private int bob;
    /**
     * Fractional 50-per-second ticks not yet turned into bob steps.
     */
    private float vblanks;
    /**
     * Key of the last drawn frame (choice, line and bob); update skips the redraw while it is
     * unchanged.
     */
    private String shown = "";
    private String flash = "";

    public MapView(AssetManager assetManager, Assets assets, int width, int height) throws Exception {
        font = HudGfx.loadFrom(new File(assets.dataRoot(), "GAME/Gfx_VIR"));

        BufferedImage img = ImageIO.read(new File(assets.assetRoot(), "screens/arrow.png"));
        arrowW = img.getWidth();
        arrowH = img.getHeight();
        arrow = new boolean[arrowW * arrowH];
        arrowColour = new int[arrowW * arrowH];
        for (int y = 0; y < arrowH; y++) {
            for (int x = 0; x < arrowW; x++) {
                int v = img.getRGB(x, y);
                // The full ARGB value is kept, so semi-transparent edge pixels are written with
                // their own alpha.
                arrow[y * arrowW + x] = (v >>> 24) != 0;
                arrowColour[y * arrowW + x] = v;
            }
        }

        TextureKey key = new TextureKey("screens/mapka.png", true);
        key.setGenerateMips(false);
        Texture tex = assetManager.loadTexture(key);
        tex.setMagFilter(Texture.MagFilter.Nearest);
        tex.setMinFilter(Texture.MinFilter.NearestNoMipMaps);

        background = new Picture("mapka");
        background.setTexture(assetManager, (Texture2D) tex, false);
        background.setWidth(width);
        // With an 800-pixel-high window the map is 768 high and raised 32 pixels, leaving the
        // bottom strip onto which the overlay's 8 status rows scale.
        background.setHeight(height * MAP_H / H);
        background.setLocalTranslation(0, height * (H - MAP_H) / (float) H, CitadelApp.Z_PANEL);

        pixels = BufferUtils.createByteBuffer(W * H * 4);
        texture = new Texture2D(new Image(Image.Format.RGBA8, W, H, pixels, ColorSpace.sRGB));
        texture.setMagFilter(Texture.MagFilter.Nearest);
        texture.setMinFilter(Texture.MinFilter.NearestNoMipMaps);

        overlay = new Picture("mapkaText");
        // Alpha blending lets the zero-alpha pixels of the overlay show the map beneath.
        overlay.setTexture(assetManager, texture, true);
        overlay.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        overlay.setWidth(width);
        overlay.setHeight(height);
        // Z 5 keeps the overlay in front of the map picture at z 3.
        overlay.setLocalTranslation(0, 0, CitadelApp.Z_TEXT);
    }

    public void attach(Node gui) {
        if (background.getParent() == null) {
            gui.attachChild(background);
            gui.attachChild(overlay);
        }
    }

    public void detach() {
        background.removeFromParent();
        overlay.removeFromParent();
    }

    /** A status flash shown in place of the venue line. */
    public void flash(String text) {
        flash = text;
        // Clearing shown forces the next update to redraw even if the bob has not moved.
        shown = "";
    }

    public void update(WorldMap map, float tpf) {
        // At tpf 0.05 this adds 2.5, so the loop takes two bob steps and keeps 0.5; at 60 fps some
        // frames take no step at all.
        vblanks += tpf * GameState.FRAMES_PER_SECOND;
        boolean moved = false;
        while (vblanks >= 1) {
            vblanks -= 1;
            bob = (bob + 1) % WorldMap.BOB.length;
            moved = true;
        }

        String line = flash.isEmpty() ? map.statusLine() : flash;
        String state = map.choice() + "/" + line + "/" + bob;
        // Nothing is redrawn or uploaded when the bob did not step and the choice and line match
        // the last frame.
        if (!moved && state.equals(shown)) {
            return;
        }
        shown = state;

        // Transparent over the map image, black under the status line.
        Arrays.fill(argb, 0);
        for (int y = MAP_H; y < H; y++) {
            Arrays.fill(argb, y * W, (y + 1) * W, 0xFF000000);
        }

        int[] at = WorldMap.ARROW[map.choice()];
        drawArrow(at[0], at[1] + WorldMap.BOB[bob]);
        text(0, TEXT_ROW, line);

        pixels.clear();
        // jME images start at the bottom row, so rows are written from y 199 down to 0, and each
        // ARGB int becomes R, G, B, A bytes for RGBA8.
        for (int y = H - 1; y >= 0; y--) {
            for (int x = 0; x < W; x++) {
                int v = argb[y * W + x];
                pixels.put((byte) (v >> 16 & 0xFF)).put((byte) (v >> 8 & 0xFF))
                      .put((byte) (v & 0xFF)).put((byte) (v >>> 24 & 0xFF));
            }
        }
        // Rewinding lets the image be read from the start, and setUpdateNeeded makes the renderer
        // upload it again.
        pixels.rewind();
        texture.getImage().setUpdateNeeded();
    }

    private void drawArrow(int x, int row) {
        for (int y = 0; y < arrowH; y++) {
            for (int px = 0; px < arrowW; px++) {
                if (arrow[y * arrowW + px]) {
                    plot(x + px, row + y, arrowColour[y * arrowW + px]);
                }
            }
        }
    }

    private void text(int x, int row, String s) {
        for (int i = 0; i < s.length(); i++) {
            boolean[] g = font.glyph(s.charAt(i));
            // Fixed 8-pixel cells with 7 glyph rows; a 320-wide line holds 40 characters and plot
            // clips the rest.
            int at = x + i * HudGfx.GLYPH_W;
            for (int y = 0; y < 7; y++) {
                for (int px = 0; px < HudGfx.GLYPH_W; px++) {
                    if (g[y * HudGfx.GLYPH_W + px]) {
                        plot(at + px, row + y, INK);
                    }
                }
            }
        }
    }

    private void plot(int x, int y, int colour) {
        // Clips everything off the 320x200 frame, so the arrow or text may run past an edge
        // without indexing outside argb.
        if (x >= 0 && x < W && y >= 0 && y < H) {
            argb[y * W + x] = colour;
        }
    }
}
