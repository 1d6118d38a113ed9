/*
 * Builds the HUD's bottom panel from two 320x40 textures stretched to the screen width. One is an
 * opaque strip cut once from rows 160-199 of the complex's hud.png; the other is a transparent
 * overlay for the energy and ammo counters, the three card digits and the message scroller. Glyph
 * bitmaps come from HudGfx, and the scroller's text and position live in ScrollLine. update passes
 * a new message to the scroller and advances it once per elapsed 50 Hz tick; redraw then repaints
 * the overlay only when a reading changed or the scroller moved. place maps 320x200 screen
 * coordinates to scaled GUI coordinates for pictures drawn elsewhere.
 */
package citadel.game;

import citadel.core.GameState;
import citadel.core.HudGfx;
import citadel.core.ScrollLine;

import com.jme3.asset.AssetManager;
import com.jme3.material.RenderState;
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

/** The HUD panel: the static strip cut from the complex's HUD image, with the
 *  counters, card digits and message scroller drawn onto a transparent
 *  overlay. */
public final class HudPanel {

    /* Screen coordinates of a 320x200 screen, row 0 at the top; the panel
     * covers rows 160-199. */
    public static final int PANEL_W = 320, ROW0 = 160, PANEL_H = 40;
    /** Positions of the panel elements. */
    public static final int BOMB_X = 0, BOMB_ROW = 164;
    public static final int NRG_X = 56, NRG_ROW = 168;
    public static final int HEART_X = 104, HEART_ROW = 168;
    public static final int COMPASS_X = 144, COMPASS_ROW = 161;
    public static final int WEAPON_X = 184, WEAPON_ROW = 161;
    public static final int AMMO_X = 224, AMMO_ROW = 168;
    /**
     * Top row of the first card digit; the other two follow 8 rows lower, at 171 and 179.
     */
    public static final int CARD_X = 312, CARD_ROW = 163; /* small digits */

    private static final int WHITE = 0xFFFFFFFF, RED = 0xFFFF1100, SCROLL_COLOUR = 0xFFAAAAAA;

    /**
     * GUI pixels per screen pixel, screenWidth / 320, so a 640-wide screen gives 2.
     */
    private final float scale;
    private final HudGfx gfx;
    private final Picture strip;
    private final Picture overlay;
    private final Texture2D overlayTexture;
    private final ByteBuffer overlayPixels;
    private final int[] argb = new int[PANEL_W * PANEL_H];
    private final ScrollLine scroll;
    /**
     * Readings string of the last redraw; its empty start forces the first redraw.
     */
    private String shownState = "";
    private String shownMessage = "";
    /**
     * Fractional count of 50 Hz ticks not yet applied to the scroller, carried between frames.
     */
    private float vblanks;

    public HudPanel(AssetManager assetManager, Assets assets, int complex, int screenWidth) throws Exception {
        this.gfx = HudGfx.loadFrom(new File(assets.dataRoot(), "GAME/Gfx_VIR"));
        this.scroll = new ScrollLine(gfx);
        this.scale = screenWidth / (float) HudGfx.SCREEN_W;
        BufferedImage whole = ImageIO.read(new File(assets.assetRoot(),
                String.format("gfx/complex%d/hud.png", complex)));

        /* The static strip: the bottom 40 rows of the HUD image, fully opaque,
         * written bottom row first for the texture. */
        ByteBuffer stripPixels = BufferUtils.createByteBuffer(PANEL_W * PANEL_H * 4);
        // Strip row y comes from image row 160 + y, written from the last row upward because the
        // texture's first row is its bottom.
        for (int y = PANEL_H - 1; y >= 0; y--)
            for (int x = 0; x < PANEL_W; x++) {
                int v = whole.getRGB(x, ROW0 + y);
                // Alpha 0xFF, so every strip pixel is fully opaque.
                stripPixels.put((byte) (v >> 16 & 0xFF)).put((byte) (v >> 8 & 0xFF))
                        .put((byte) (v & 0xFF)).put((byte) 0xFF);
            }
        stripPixels.rewind();
        strip = picture(assetManager, "hudStrip", new Texture2D(
                new Image(Image.Format.RGBA8, PANEL_W, PANEL_H, stripPixels, ColorSpace.sRGB)), screenWidth);

        /* The counters and the scroller are drawn onto this one transparent
         * overlay. */
        overlayPixels = BufferUtils.createByteBuffer(PANEL_W * PANEL_H * 4);
        overlayTexture = new Texture2D(
                new Image(Image.Format.RGBA8, PANEL_W, PANEL_H, overlayPixels, ColorSpace.sRGB));
        overlay = picture(assetManager, "hudCounters", overlayTexture, screenWidth);
        // Depth 5 lifts the overlay above the strip, which picture left at depth 3.
        overlay.setLocalTranslation(0, 0, CitadelApp.Z_TEXT);
    }

    private Picture picture(AssetManager assetManager, String name, Texture2D tex, int width) {
        tex.setMagFilter(Texture.MagFilter.Nearest);
        tex.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
        Picture p = new Picture(name);
        p.setTexture(assetManager, tex, true);
        p.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        p.setWidth(width);
        // Height uses the same scale as the width, so 40 rows become 80 at scale 2.
        p.setHeight(PANEL_H * scale);
        p.setLocalTranslation(0, 0, CitadelApp.Z_PANEL);
        return p;
    }

    public Picture strip() {
        return strip;
    }

    public Picture overlay() {
        return overlay;
    }

    /** Places a picture of w x h screen pixels at the given screen column and
     *  row (row 0 at the top). */
    public void place(Picture p, int panelX, int panelRow, int w, int h) {
        p.setWidth(w * scale);
        p.setHeight(h * scale);
        // GUI y grows upward, so the bottom edge is 200 - row - h; an 18-row picture at row 168
        // with scale 2 goes to y = (200 - 168 - 18) * 2 = 28.
        p.setLocalTranslation(panelX * scale, (HudGfx.SCREEN_H - panelRow - h) * scale,
                CitadelApp.Z_FURNITURE);
    }

    /** tpf is in seconds; the scroller advances one step per 50 Hz vertical
     *  blank. */
    public void update(GameState game, String message, float tpf) {
        // Only a changed message restarts the scroller; passing the same text every frame leaves
        // it scrolling.
        if (!message.equals(shownMessage)) {
            shownMessage = message;
            scroll.show(message);
        }
        // With tpf 0.05 this adds 2.5, so two ticks run and 0.5 carries to the next frame.
        vblanks += tpf * GameState.FRAMES_PER_SECOND;
        boolean moved = false;
        while (vblanks >= 1f) {
            vblanks -= 1f;
            // Ticks are consumed even while the scroller is empty, so no backlog builds up to rush
            // the next message.
            if (!scroll.isEmpty()) {
                scroll.tick();
                moved = true;
            }
        }
        redraw(game, moved);
    }

    private void redraw(GameState game, boolean scrolled) {
        int energy = game.inventory.energyReading();
        int ammo = game.inventory.ammoReading();
        // Joins every reading the overlay shows, so any change in them, or a scroller step,
        // triggers a full repaint.
        String state = energy + "/" + ammo + "/" + game.inventory.current + "/"
                + game.inventory.cardReading(0) + "," + game.inventory.cardReading(1) + ","
                + game.inventory.cardReading(2) + "/" + game.isEnergyCritical();
        if (state.equals(shownState) && !scrolled) return;
        shownState = state;

        Arrays.fill(argb, 0);
        counter(NRG_X, NRG_ROW, energy, game.isEnergyCritical() ? RED : WHITE);
        // The ammo counter stays blank while the current weapon index is 0.
        if (game.inventory.current != 0)
            counter(AMMO_X, AMMO_ROW, ammo, WHITE);
        // Card readings are clamped to a single digit 0-9 before drawing.
        for (int card = 0; card < 3; card++)
            smallDigit(CARD_X, CARD_ROW + card * 8, clamp(game.inventory.cardReading(card)));
        // The scroller bitmap is 272x7 and lands at column 48, screen row 190, which is panel row
        // 30.
        blit(scroll.pixels(), ScrollLine.WIDTH, ScrollLine.HEIGHT, ScrollLine.X, ScrollLine.ROW,
                SCROLL_COLOUR);

        /* argb row 0 is the top: write the rows bottom-up for the texture. */
        overlayPixels.clear();
        for (int y = PANEL_H - 1; y >= 0; y--)
            for (int x = 0; x < PANEL_W; x++) {
                int v = argb[y * PANEL_W + x];
                overlayPixels.put((byte) (v >> 16 & 0xFF)).put((byte) (v >> 8 & 0xFF))
                        .put((byte) (v & 0xFF)).put((byte) (v >>> 24 & 0xFF));
            }
        overlayPixels.rewind();
        overlayTexture.getImage().setUpdateNeeded();
    }

    private static int clamp(int v) { return Math.max(0, Math.min(9, v)); }

    private void counter(int x, int row, int value, int colour) {
        // Always three digits with leading zeros: 42 draws 0, 4, 2 at x, x + 16 and x + 32; values
        // outside 0-999 are clamped.
        int v = Math.max(0, Math.min(999, value));
        int[] digits = {v / 100, (v / 10) % 10, v % 10};
        for (int i = 0; i < digits.length; i++)
            blit(gfx.digit(digits[i]), HudGfx.DIGIT_W, HudGfx.DIGIT_H, x + i * HudGfx.DIGIT_W, row,
                    colour);
    }

    private void smallDigit(int x, int row, int digit) {
        blit(gfx.smallDigit(digit), HudGfx.SMALL_DIGIT_W, HudGfx.SMALL_DIGIT_H, x, row, WHITE);
    }

    private void blit(boolean[] bits, int w, int h, int x, int row, int colour) {
        // Converts the screen row to a panel row; pixels outside the 320x40 panel are skipped one
        // by one, and only set bits are written, so clear bits keep what lies below.
        int y0 = row - ROW0;
        for (int y = 0; y < h; y++) {
            int py = y0 + y;
            if (py < 0 || py >= PANEL_H) continue;
            for (int px = 0; px < w; px++)
                if (bits[y * w + px] && x + px >= 0 && x + px < PANEL_W)
                    argb[py * PANEL_W + x + px] = colour;
        }
    }
}
