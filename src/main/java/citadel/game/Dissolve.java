/*
 * Freezes one rendered frame and dissolves it away in 32 steps, in the order given by a
 * ChaosTable. As a scene processor, it hears of viewport resizes and sees each finished frame
 * buffer. arm sets a flag that the next postFrame consumes, reading the frame into a BGRA8 buffer
 * and marking it opaque. start attaches the picture, and update turns frame time into 50 Hz ticks,
 * each clearing alpha over one step's cells. After step 31 the picture is detached and the capture
 * is spent, so each dissolve needs a new arm and capture.
 */
package citadel.game;

import citadel.core.ChaosTable;
import citadel.core.GameState;

import com.jme3.asset.AssetManager;
import com.jme3.material.RenderState;
import com.jme3.post.SceneProcessor;
import com.jme3.profile.AppProfiler;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.Renderer;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Node;
import com.jme3.texture.FrameBuffer;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.ui.Picture;
import com.jme3.util.BufferUtils;

import java.nio.ByteBuffer;

/**
 * The dissolve: a captured frame laid over the view and made transparent
 * cell by cell in the order of a {@link ChaosTable}, 32 steps at 50 Hz.
 *
 * <p>{@link #arm()} requests a capture; the next {@link #postFrame} reads the
 * rendered frame into a texture. {@link #start} then shows it, and each step
 * clears the alpha of that step's cells so whatever renders beneath shows
 * through. Cells are laid out on an 80×64 grid stretched over the viewport.
 */
public final class Dissolve implements SceneProcessor {
    private final AssetManager assetManager;

    private final ChaosTable chaos;

    /**
     * Taken in initialize; postFrame needs it to read the frame buffer.
     */
    private Renderer renderer;
    private boolean initialized;
    private boolean arming; //set by arm(), consumed in postFrame
    private boolean captured;

    //built on first capture, on the render thread
    private ByteBuffer frameBytes;
    /**
     * texture and picture are created together with frameBytes in build, and stay null until the
     * first capture.
     */
    private Texture2D texture;
    private Picture picture;
    /**
     * Kept equal to the viewport through reshape, so the capture buffer matches the frame it
     * reads.
     */
    private int width;
    private int height;

    //one reveal step per 50 Hz tick
    private boolean running;
    private int frame;
    /**
     * Fractional 50 Hz ticks carried between updates.
     */
    private float vblanks;

    public Dissolve(AssetManager assetManager, ChaosTable chaos, int width, int height) {
        this.assetManager = assetManager;
        this.chaos = chaos;
        this.width = width;
        this.height = height;
    }

    /** Snapshot the next rendered frame. */
    public void arm() { arming = true; }

    public boolean isCaptured() { return captured; }
    public boolean isRunning() { return running; }

    /** Starts the reveal, if a frame has been captured. */
    public void start(Node guiNode) {
        // Also guards against picture being null before any capture has happened.
        if (!captured) return;
        running = true;
        frame = 0;
        vblanks = 0;
        if (picture.getParent() == null) guiNode.attachChild(picture);
    }

    public void update(float tpf) {
        if (!running) return;
        vblanks += tpf * GameState.FRAMES_PER_SECOND;
        // The running test stops the loop as soon as the last step finishes, even if ticks remain.
        // At 60 fps the 32 steps take about 0.64 seconds.
        while (vblanks >= 1 && running) {
            vblanks -= 1;
            reveal(frame++);
            if (frame >= ChaosTable.FRAMES) {
                running = false;
                // The capture is spent, so start does nothing until another arm and postFrame.
                captured = false;
                picture.removeFromParent();
            }
        }
    }

    /** Makes one step's cells transparent. */
    private void reveal(int f) {
        for (int[] cell : chaos.frame(f)) {
            //the cell stretches with the viewport
            int x0 = (cell[0] * width) / ChaosTable.COLUMNS;
            int x1 = ((cell[0] + 1) * width) / ChaosTable.COLUMNS;
            int y0 = (cell[1] * height) / ChaosTable.ROW_PAIRS;
            int y1 = ((cell[1] + 1) * height) / ChaosTable.ROW_PAIRS;
            for (int y = y0; y < y1 && y < height; y++) {
                //cell rows count from the top, texture rows from the bottom
                int at = (((height - 1 - y) * width) + x0) * 4 + 3;
                for (int x = x0; x < x1 && x < width; x++) {
                    // Only alpha is cleared; the colour bytes stay, but blending hides them.
                    frameBytes.put(at, (byte) 0);
                    at += 4;
                }
            }
        }
        texture.getImage().setUpdateNeeded();
    }

    @Override public void initialize(RenderManager rm, ViewPort vp) {
        renderer = rm.getRenderer();
        initialized = true;
    }

    @Override public void reshape(ViewPort vp, int w, int h) {
        //a captured frame no longer fits the viewport; drop it and stop the reveal
        captured = false;
        running = false;
        if (picture != null) picture.removeFromParent();
        frameBytes = null;
        width = w;
        height = h;
    }

    @Override public boolean isInitialized() { return initialized; }
    @Override public void preFrame(float tpf) {}
    @Override public void postQueue(RenderQueue rq) {}

    /** Captures the frame just rendered when armed. */
    @Override
    public void postFrame(FrameBuffer out) {
        if (!arming || width <= 0 || height <= 0) {
            // The request is consumed even when it cannot be served, so an arm during a zero-size
            // viewport is lost.
            arming = false;
            return;
        }
        arming = false;
        if (frameBytes == null) build();
        frameBytes.clear();
        renderer.readFrameBufferWithFormat(out, frameBytes, Image.Format.BGRA8);
        // rewind resets the position without touching the limit, so the buffer stays complete for
        // the texture upload.
        frameBytes.rewind();
        //make the captured frame fully opaque
        for (int i = 3; i < frameBytes.capacity(); i += 4) frameBytes.put(i, (byte) 0xFF);
        texture.getImage().setUpdateNeeded();
        captured = true;
    }

    /** Sized to the viewport. */
    private void build() {
        frameBytes = BufferUtils.createByteBuffer(width * height * 4);
        Image image = new Image(Image.Format.BGRA8, width, height, frameBytes, ColorSpace.sRGB);
        texture = new Texture2D(image);
        texture.setMagFilter(Texture.MagFilter.Nearest);
        texture.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
        picture = new Picture("dissolve");
        picture.setTexture(assetManager, texture, true);
        picture.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        picture.setWidth(width);
        picture.setHeight(height);
        // A z of 1 puts it beneath the other overlays in the GUI node.
        picture.setLocalTranslation(0, 0, CitadelApp.Z_DISSOLVE);
    }

    /**
     * Clearing the flag lets the render manager initialize the processor again if it is re-added.
     */
    @Override public void cleanup() { initialized = false; }
    @Override public void setProfiler(AppProfiler profiler) {}
}
