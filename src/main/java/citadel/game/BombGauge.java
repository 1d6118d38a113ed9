/*
 * Shows the bomb picture that matches the current warhead stage, scaled to 144 by 93 pixels.
 * update asks BombGfx for the stage and reloads the texture only when the stage differs from the
 * last one shown. When the stage is negative or its PNG is missing, the picture is detached
 * instead.
 */
package citadel.game;

import citadel.core.BombGfx;
import citadel.core.GameState;

import com.jme3.asset.AssetManager;
import com.jme3.asset.TextureKey;
import com.jme3.material.RenderState;
import com.jme3.scene.Node;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.ui.Picture;

/**
 * The bomb gauge: shows the bomb picture for the current warhead stage,
 * drawn at three times its 48×31 size.
 */
public final class BombGauge {
    private static final int SCALE = 3;

    private final AssetManager assetManager;
    private final Assets assets;
    private final Picture picture;
    /**
     * MIN_VALUE differs from any stage a first call can produce that is worth comparing, so the
     * first update always acts.
     */
    private int shown = Integer.MIN_VALUE;

    public BombGauge(AssetManager assetManager, Assets assets, float x, float y) {
        this.assetManager = assetManager;
        this.assets = assets;
        picture = new Picture("bomb");
        picture.setWidth(BombGfx.WIDTH * SCALE);
        picture.setHeight(BombGfx.HEIGHT * SCALE);
        picture.setLocalTranslation(x, y, CitadelApp.Z_FURNITURE);
    }

    public Picture picture() { return picture; }

    /** Swaps in the picture for the warhead stage, or detaches it when there is none. */
    public void update(Node guiNode, GameState game, int complex) {
        int stage = BombGfx.stageFor(game.inventory.warhead);
        if (stage == shown) return;
        // Recorded before the existence check, so a missing picture is not looked for again until
        // the stage changes. A change of complex alone does not reload it either.
        shown = stage;
        if (stage < 0 || !assets.exists(complex, "bomb", stage)) {
            picture.removeFromParent();
            return;
        }
        // The key flips vertically, as for sprites in Assets, and bypasses the Assets material
        // cache.
        TextureKey key = new TextureKey(assets.texturePath(complex, "bomb", stage), true);
        key.setGenerateMips(false);
        Texture tex = assetManager.loadTexture(key);
        tex.setMagFilter(Texture.MagFilter.Nearest);
        tex.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
        picture.setTexture(assetManager, (Texture2D) tex, true);
        picture.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        // Attaches only when detached, so repeated stage changes never add the picture twice.
        if (picture.getParent() == null) guiNode.attachChild(picture);
    }
}
