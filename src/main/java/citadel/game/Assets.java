/*
 * Finds the asset and data directories and builds textured materials for map tiles, caching one
 * material per texture and use. The constructor picks each directory from a system property or a
 * fallback path, then registers the asset root with the asset manager. That registration is what
 * lets the relative paths made by texturePath load. material and decal both go through build,
 * which reuses a cached material when it can. Otherwise build loads the texture with pixel-exact
 * filtering and sets blending and culling to suit the use.
 */
package citadel.game;

import com.jme3.asset.AssetManager;
import com.jme3.asset.TextureKey;
import com.jme3.asset.plugins.FileLocator;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.texture.Texture;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the asset and data directories and builds cached materials.
 *
 * <p>Textures are PNG files under {@code gfx/complexN/<group>_<index>.png} in the
 * asset root, loaded through a {@link FileLocator}. Walls, sprites and decals each
 * get their own cached material per texture.
 */
public final class Assets {
    /**
     * Used for both texture loading and material creation, so the locator registered in the
     * constructor applies to every load here.
     */
    private final AssetManager assetManager;
    /** Decoded PNG tree, {@code build/assets} by default. */
    private final File assetRoot;
    /** Original data directory. */
    private final File dataRoot;

    /**
     * Keyed by texture path plus a use suffix, so one PNG used as a wall and as a sprite yields
     * two separate materials.
     */
    private final Map<String, Material> cache = new HashMap<>();

    public Assets(AssetManager assetManager) {
        this.assetManager = assetManager;
        // Registering the locator below needs this directory already resolved, so resolution
        // happens first.
        this.assetRoot = resolve("citadel.assets", "build/assets");
        this.dataRoot = resolve("citadel.data", "../Amiga-Citadel/Data");
        assetManager.registerLocator(assetRoot.getAbsolutePath(), FileLocator.class);
    }

    /**
     * Uses the property when set, else the fallback, taken relative to the working directory. When
     * that is not a directory, it tries the fallback one level up. If neither exists, the first
     * candidate is returned anyway, so callers may get a missing directory.
     */
    private static File resolve(String property, String fallback) {
        String v = System.getProperty(property);
        //step up a level when the directory is not found from the working directory
        File f = v != null ? new File(v) : new File(fallback);
        if (!f.isDirectory()) {
            // The step-up always uses the fallback path, even when a property value was given.
            File up = new File("..", fallback);
            if (up.isDirectory()) return up;
        }
        return f;
    }

    public File dataRoot() { return dataRoot; }
    public File mapsDir() { return new File(dataRoot, "GAME/MAPS"); }
    public File assetRoot() { return assetRoot; }

    /** Level complex 1-8 from a map file name like {@code L0104ae.MAP}. @return {@code 1} when undetectable */
    public static int complexOf(String mapName) {
        //the first two consecutive digits, e.g. "01" in L0104ae
        for (int i = 0; i + 1 < mapName.length(); i++) {
            // Scans left to right and stops at the first digit pair, so "L0104ae.MAP" gives "01"
            // rather than "04".
            if (Character.isDigit(mapName.charAt(i)) && Character.isDigit(mapName.charAt(i + 1))) {
                int n = Integer.parseInt(mapName.substring(i, i + 2));
                // A pair outside 1-8 such as "09" or "00" maps to 1, the same as a name with no
                // digits.
                return n >= 1 && n <= 8 ? n : 1;
            }
        }
        return 1;
    }

    public String texturePath(int complex, String group, int index) {
        // The index is zero-padded to two digits, so complex 2, group "wall", index 3 gives
        // "gfx/complex2/wall_03.png".
        return String.format("gfx/complex%d/%s_%02d.png", complex, group, index);
    }

    public boolean exists(int complex, String group, int index) {
        // Checks the file on disk under the asset root, so callers can test before a load that
        // would fail in the asset manager.
        return new File(assetRoot, texturePath(complex, group, index)).isFile();
    }

    /** A wall or sprite tile. */
    public Material material(int complex, String group, int index, boolean sprite) {
        // Walls get no flip, no blending and back-face culling. Sprites get flipped, blended and
        // two-sided, all three tied to the one flag.
        return build(complex, group, index, sprite ? "#s" : "#w", sprite, sprite, sprite);
    }

    /** A decal, drawn transparent over a wall quad. */
    public Material decal(int complex, String group, int index) {
        // Decals blend but keep culling and are not flipped, which is why they need their own "#d"
        // cache entry.
        return build(complex, group, index, "#d", false, true, false);
    }

    /**
     * @param flip vertical flip of the loaded texture
     * @param blend alpha-blend because the texture carries transparent pixels
     * @param twoSided never back-face cull
     */
    private Material build(int complex, String group, int index, String kind, boolean flip, boolean blend,
            boolean twoSided) {
        String path = texturePath(complex, group, index);
        // The suffix keeps materials with different flip, blend or cull settings apart for the
        // same texture.
        String cacheKey = path + kind;
        Material cached = cache.get(cacheKey);
        if (cached != null) return cached;

        TextureKey key = new TextureKey(path, flip);
        // Nearest filtering without mipmaps keeps tile texels sharp at any distance, and edge
        // clamping stops the opposite border bleeding in.
        key.setGenerateMips(false);
        Texture tex = assetManager.loadTexture(key);
        tex.setMagFilter(Texture.MagFilter.Nearest);
        tex.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
        tex.setWrap(Texture.WrapMode.EdgeClamp);

        Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setTexture("ColorMap", tex);
        if (blend) {
            mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            //discard mostly transparent texels
            mat.setFloat("AlphaDiscardThreshold", 0.5f);
        }
        if (twoSided) {
            mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        }
        // Only materials built here are cached, and entries are never removed, so the map grows
        // with each distinct texture and use.
        cache.put(cacheKey, mat);
        return mat;
    }

    /** A flat, uncached colour material. */
    public Material solid(ColorRGBA colour) {
        // Every call creates a new material, so callers that need the same colour repeatedly
        // should keep the result.
        Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", colour);
        return mat;
    }
}
