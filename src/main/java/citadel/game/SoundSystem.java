/*
 * Turns the sound events GameState queues into jME audio playback. serve drains the queue on every
 * call and plays each event, and play loads each sample on first use into one AudioNode per table
 * index, attached under root and reused afterwards. Without a sounds folder at construction,
 * events are still drained but nothing is played.
 */
package citadel.game;

import citadel.core.GameState;
import citadel.core.SoundTable;

import com.jme3.asset.AssetManager;
import com.jme3.audio.AudioData;
import com.jme3.audio.AudioNode;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;

import java.io.File;

/** Plays the game's sound events from the WAV samples the convert tool writes into
 *  assets/sounds; events that carry a position are played positionally. */
public final class SoundSystem {

    /** Distance beyond which positional sounds fade no further. */
    private static final float MAX_DISTANCE = 12f;

    private final AssetManager assetManager;
    private final Node root;
    /**
     * One node per SoundTable entry, filled lazily; null means not loaded yet.
     */
    private final AudioNode[] cache = new AudioNode[SoundTable.ALL.length];
    private final File soundsDir;
    /**
     * Decided once at construction, so sounds converted later are not picked up.
     */
    private final boolean available;

    public SoundSystem(AssetManager assetManager, Node root, Assets assets) {
        this.assetManager = assetManager;
        this.root = root;
        soundsDir = new File(assets.assetRoot(), "sounds");
        available = soundsDir.isDirectory();
        if (!available) {
            System.out.println("no converted sounds found, running silent (run citadel.tools.Convert first)");
        }
    }

    /** Honours every request the state posted since the last frame. */
    public void serve(GameState game) {
        if (!available) {
            game.drainSounds();   // keep the queue empty so it never grows
            return;
        }
        for (GameState.SoundEvent e : game.drainSounds()) {
            play(e);
        }
    }

    private void play(GameState.SoundEvent e) {
        if (e.index < 0 || e.index >= SoundTable.ALL.length) {
            return;   // no such sound
        }
        AudioNode node = cache[e.index];
        if (node == null) {
            String path = "sounds/" + SoundTable.ALL[e.index].name + ".wav";
            // A missing file is not cached, so the disk is checked again on the next request for
            // that sound.
            if (!new File(soundsDir, SoundTable.ALL[e.index].name + ".wav").isFile()) {
                return;
            }
            try {
                node = new AudioNode(assetManager, path, AudioData.DataType.Buffer);
            } catch (RuntimeException ex) {
                System.out.println("cannot load " + path + ": " + ex.getMessage());
                return;
            }
            node.setLooping(false);
            node.setVolume(1);
            root.attachChild(node);
            cache[e.index] = node;
        }
        // The shared node is switched between positional and flat on every play, since one index
        // may be requested both ways.
        if (e.positional) {
            node.setPositional(true);
            node.setMaxDistance(MAX_DISTANCE);
            node.setRefDistance(1);
            // Game coordinates scaled by 1/1024; the map's X and Y lie on the ground plane.
            node.setLocalTranslation(new Vector3f(e.worldX / 1024f, 0.5f, e.worldY / 1024f));
        } else {
            node.setPositional(false);
        }
        // playInstance starts a separate copy, so repeated events overlap rather than cutting each
        // other off.
        node.playInstance();
    }
}
