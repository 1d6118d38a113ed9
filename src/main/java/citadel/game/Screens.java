/*
 * Shows whole-window pictures with an optional BitmapText caption on a GUI node: intro frames, the
 * title, death and hangar options screens, and plain messages. Every public screen method goes
 * through show, which swaps the single Picture's texture, places the caption and adds a dim when
 * there is text but no picture. The intro is a list of frame paths gathered once from the asset
 * folders and stepped by advanceIntro at a fixed rate. showList sets inPanel around its call to
 * show so the caption is fitted into the hangar panel rather than centred, and hide removes
 * everything show attached.
 */
package citadel.game;

import com.jme3.asset.AssetManager;
import com.jme3.asset.TextureKey;
import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.ui.Picture;
import com.jme3.util.BufferUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Full-screen pictures with captions over the game: the intro animation, the title, death
 *  and options screens, and centred messages.  The pictures come from the convert tool. */
public final class Screens {

    private static final float CAPTION_SIZE = 22;
    private static final float INTRO_FPS = 12;
    private final AssetManager assetManager;
    private final Node gui;
    private final File assetRoot;
    private final int width;
    private final int height;
    private final Picture picture = new Picture("screen");
    private final BitmapText caption;
    private boolean showing;
    /**
     * Asset paths relative to assetRoot, filled once by introFrameList.
     */
    private List<String> introFrames = new ArrayList<>();
    /**
     * Index of the intro frame now on screen.
     */
    private int introIndex;
    /**
     * Time carried towards the next intro frame.
     */
    private float introTimer;

    public Screens(AssetManager assetManager, Node gui, BitmapFont font,
            File assetRoot, int width, int height) {
        this.assetManager = assetManager;
        this.gui = gui;
        this.assetRoot = assetRoot;
        this.width = width;
        this.height = height;
        // The art is 320x200; letterbox nothing, stretch to the window.
        picture.setWidth(width);
        picture.setHeight(height);
        picture.setPosition(0, 0);
        caption = new BitmapText(font);
        caption.setSize(CAPTION_SIZE);
        caption.setColor(ColorRGBA.White);
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean hasIntro() {
        return !introFrameList().isEmpty();
    }

    private List<String> introFrameList() {
        // The list is cached only once it holds frames; an empty result is scanned again on every
        // call.
        if (!introFrames.isEmpty()) {
            return introFrames;
        }
        // The three intro animations, played in this order.
        for (String anim : new String[] { "start", "kabina", "explozycja" }) {
            File dir = new File(assetRoot, "intro/" + anim);
            // listFiles gives null for a missing folder, which is skipped; sorting by name fixes
            // the frame order within each animation.
            File[] files = dir.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    if (f.getName().endsWith(".png")) {
                        introFrames.add("intro/" + anim + "/" + f.getName());
                    }
                }
            }
        }
        return introFrames;
    }

    /** Starts the intro animation from its first frame. */
    public void startIntro() {
        // Builds the list even if hasIntro was never called.
        introFrameList();
        introIndex = 0;
        introTimer = 0;
        if (introFrames.isEmpty()) {
            return;
        }
        show(introFrames.get(0), "");
    }

    /** Advances the intro; returns true once it has been watched through. */
    public boolean advanceIntro(float tpf) {
        if (introFrames.isEmpty()) {
            return true;
        }
        introTimer += tpf;
        float period = 1f / INTRO_FPS;
        // At 12 frames a second the period is about 0.083 s, so a 0.2 s frame steps two frames and
        // carries about 0.033 s.
        while (introTimer >= period) {
            introTimer -= period;
            introIndex++;
            if (introIndex >= introFrames.size()) {
                // Past the last frame it reports done but leaves that picture up; hide takes it
                // down.
                return true;
            }
            show(introFrames.get(introIndex), "");
        }
        return false;
    }

    /** The title picture, with the prompt over it. */
    public void showTitle(String prompt) {
        // The first file that exists wins; if none does, show gets null and the prompt appears
        // alone over the dim.
        show(firstExisting("intro/art/CITADEL_title_ENG.iff.png",
                "intro/art/Plansza_Tytulowa.iff.png",
                "intro/art/Winieta_EngCover.iff.png"), prompt);
    }

    public void showMessage(String text) {
        show(null, text);
    }

    /** The death screen, with the prompt over it. */
    public void showDeath(String prompt) {
        show(firstExisting("screens/zabity.png"), prompt);
    }

    /** The OPTIONS screen: the Hangar picture with the choices written over its panel. */
    public void showList(String heading, List<String> entries, int selected, String prompt) {
        StringBuilder sb = new StringBuilder(heading).append("\n\n");
        for (int i = 0; i < entries.size(); i++) {
            // The selected entry gets a marker and the others two spaces, so the names line up.
            sb.append(i == selected ? "> " : "  ").append(entries.get(i)).append('\n');
        }
        sb.append('\n').append(prompt);
        // Only this flag makes show fit the caption to the panel; clearing it straight after keeps
        // other screens centred.
        inPanel = true;
        show(firstExisting("screens/hangar_eng.png", "screens/hangar.png"), sb.toString());
        inPanel = false;
    }

    /** Set while showList lays its caption inside the hangar panel. */
    private boolean inPanel;
    /** The hangar panel in the 320x200 picture's pixels: x 96..224, y 53..154 from the top. */
    private static final int PANEL_X = 96;
    private static final int PANEL_ROW = 53;
    private static final int PANEL_W = 128;
    private static final int PANEL_H = 102;

    private void placeInHangarPanel(String text) {
        // Scale from the 320x200 art to the window; 1280x800 gives 4 each way, so the panel is 512
        // wide and 408 high.
        float sx = width / 320f;
        float sy = height / 200f;
        float boxW = PANEL_W * sx;
        float boxH = PANEL_H * sy;
        int lines = Math.max(1, text.split("\n", -1).length);
        // One spare line of height is allowed for: 10 lines in 408 pixels allow 37, so the cap of
        // 22 applies.
        float size = Math.min(CAPTION_SIZE, boxH / (lines + 1));
        caption.setSize(size);
        caption.setText(text);
        // The text is set again after each size change so getLineWidth measures the new size;
        // shrinking stops at 7 even if the text still overflows.
        while (caption.getLineWidth() > boxW && size > 7) {
            size -= 1;
            caption.setSize(size);
            caption.setText(text);
        }
        float used = caption.getLineHeight() * caption.getLineCount();
        // GUI y grows upward and the caption hangs down from its translation, so the panel's top
        // edge is (200 - 53) * sy; subtracting half the unused height centres the block.
        float top = (200 - PANEL_ROW) * sy - Math.max(0, (boxH - used) / 2);
        caption.setLocalTranslation(PANEL_X * sx + 4, top, 1);
    }

    /** Takes the screen down when the picture stops being needed. */
    public void hide() {
        showing = false;
        picture.removeFromParent();
        caption.removeFromParent();
        // Also removes the dim that a picture-less caption put up.
        showDim(false);
    }

    /** A dim over the playing field behind a caption shown without a picture. */
    private Picture dim;

    private String firstExisting(String... paths) {
        for (String p : paths) {
            if (new File(assetRoot, p).isFile()) {
                return p;
            }
        }
        return null;
    }

    /** A full-window dim, alpha-blended over the field. */
    private void showDim(boolean on) {
        if (!on) {
            if (dim != null) {
                dim.removeFromParent();
            }
            return;
        }
        if (dim == null) {
            // A single black RGBA8 pixel whose fourth byte is its alpha, stretched over the
            // window; it is built once and reused.
            Image img = new Image(Image.Format.RGBA8, 1, 1,
                    BufferUtils.createByteBuffer(new byte[] { 0, 0, 0, (byte) 0xD8 }),
                    ColorSpace.sRGB);
            dim = new Picture("dim");
            dim.setTexture(assetManager, new Texture2D(img), true);
            RenderState rs = dim.getMaterial().getAdditionalRenderState();
            rs.setBlendMode(RenderState.BlendMode.Alpha);
            dim.setWidth(width);
            dim.setHeight(height);
            dim.setPosition(0, 0);
        }
        if (dim.getParent() == null) {
            gui.attachChild(dim);
        }
    }

    private void show(String texturePath, String text) {
        showing = true;
        // The dim appears only for a caption without a picture; every other call takes it down.
        showDim(texturePath == null && text != null && !text.isEmpty());
        if (texturePath != null) {
            try {
                TextureKey key = new TextureKey(texturePath, true);
                key.setGenerateMips(false);
                Texture tex = assetManager.loadTexture(key);
                tex.setMagFilter(Texture.MagFilter.Nearest);
                tex.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
                picture.setTexture(assetManager, (Texture2D) tex, true);
                // The screens are opaque whole-screen art; the alpha blend on the base
                // Picture material would leave transparent patches showing the playing field.
                picture.getMaterial().getAdditionalRenderState()
                        .setBlendMode(RenderState.BlendMode.Off);
                if (picture.getParent() == null) {
                    gui.attachChild(picture);
                }
            } catch (RuntimeException e) {
                // A picture that fails to load leaves just the caption, and without the dim.
                picture.removeFromParent();
            }
        } else {
            picture.removeFromParent();
        }
        if (text != null && !text.isEmpty()) {
            if (inPanel) {
                // Inside the hangar's panel: the text must fit it, so the font shrinks
                // until the widest line fits the panel width.
                placeInHangarPanel(text);
            } else {
                caption.setSize(CAPTION_SIZE);
                caption.setText(text);
                float block = caption.getLineHeight() * caption.getLineCount();
                // Several lines are centred vertically as one block, while a single line sits with
                // its bottom about 6% of the height above the bottom edge.
                float y = caption.getLineCount() > 1
                        ? (height + block) / 2
                        : block + height * 0.06f;   // single line: just above the bottom edge
                // Centred horizontally on its widest line.
                caption.setLocalTranslation((width - caption.getLineWidth()) / 2, y, 1);
            }
            if (caption.getParent() == null) {
                gui.attachChild(caption);
            }
            caption.setCullHint(Spatial.CullHint.Never);
        } else {
            caption.removeFromParent();
        }
    }
}
