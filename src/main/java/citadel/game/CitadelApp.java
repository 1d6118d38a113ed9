/*
 * Runs the game as a jMonkeyEngine application. main checks provisioning and opens a 1280x800
 * window; simpleInitApp loads the requested map, builds the scene, HUD pieces and front-end
 * screens, and picks the first mode. Input arrives through onAction, onAnalog and a raw key
 * listener: in play it sets movement flags and calls into GameState, and outside play it drives
 * the menus through handleFrontEndKey. Each frame simpleUpdate feeds the flags to game.update,
 * then mirrors the game into the geometry, HUD, sound and camera. The fields level, game, geometry
 * and currentMap are replaced together whenever a level is loaded, advanced, restarted or restored
 * from a slot.
 */
package citadel.game;

import citadel.core.BombGfx;
import citadel.core.Campaign;
import citadel.core.ChaosTable;
import citadel.core.GameState;
import citadel.core.HangarMenu;
import citadel.core.Heart;
import citadel.core.Inventory;
import citadel.core.Level;
import citadel.core.MapFile;
import citadel.core.SaveGame;
import citadel.core.TextTable;
import citadel.core.WeaponChange;
import citadel.core.WorldMap;

import com.jme3.app.SimpleApplication;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.font.BitmapText;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.RawInputListener;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.AnalogListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.input.controls.MouseAxisTrigger;
import com.jme3.input.controls.MouseButtonTrigger;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.texture.Image;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.ui.Picture;
import com.jme3.util.BufferUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * First-person view of a Citadel level.
 * <p>
 * The game rules live in {@link GameState}; the geometry in {@link LevelGeometry}.  Here are input, camera,
 * HUD and the front-end screens.
 * <p>
 * The 2D layers stack on the Z axis: the dissolve below the interference, the panels above them, the text
 * on top.
 */
public final class CitadelApp extends SimpleApplication implements ActionListener, AnalogListener {

    /**
     * Height of the eye above the floor, in cells.
     */
    private static final float EYE_HEIGHT = 0.55f;

    /**
     * Turn added per unit of horizontal mouse motion.
     */
    private static final float MOUSE_TURN = 30f;

    /**
     * How far the view may tilt away from the horizon, about 45 degrees either way.
     */
    private static final float MAX_PITCH = FastMath.QUARTER_PI;

    /**
     * Map name or file-name prefix from the command line; findMap first tries it as an exact file
     * name, then as a case-insensitive prefix.
     */
    private final String requested;
    private Level level;
    private GameState game;
    private LevelGeometry geometry;
    private SoundSystem sound;
    private BitmapText hud;

    private Automap automap;

    private Compass compass;

    private HeartMonitor heartMonitor;
    private BombGauge bombGauge;

    private HudPanel hudPanelView;

    private BloodWipe bloodWipe;

    private Fade fade;

    /**
     * Held-key flags, set on press and cleared on release by onAction, then read once per frame by
     * simpleUpdate to form the move, strafe and turn inputs.
     */
    private boolean forward;
    private boolean back;
    private boolean left;
    private boolean right;
    private boolean turnLeft;
    private boolean turnRight;
    /**
     * Horizontal mouse motion gathered since the last frame; simpleUpdate adds it to the key turn
     * and resets it to zero.
     */
    private float mouseTurn;
    /**
     * View tilt in radians, kept within plus or minus MAX_PITCH by onAnalog and applied only to
     * the camera, never to the game state.
     */
    private float pitch;

    private ScreenshotAppState shots;
    /**
     * Counts frames only in screenshot mode, where it times the scripted steps and the capture.
     */
    private int frame;
    /**
     * Set when the citadel.screen property is "play", so screenshot mode presses confirm through
     * the front end by itself.
     */
    private boolean autoStart;
    /**
     * True while fire is held; serveAutoFire reads it every frame in play.
     */
    private boolean firing;
    /**
     * Inventory weapon index of the machinegun, the one weapon that repeats while fire is held.
     */
    private static final int MACHINEGUN = 3;

    public CitadelApp(String requested) {
        this.requested = requested;
    }

    /**
     * @param args map name, file name prefix; default LEVEL01A
     */
    public static void main(String[] args) {
        // A false result from Provision.ensure ends the program with status 0 before any window
        // opens; an exception is printed and exits with status 1.
        try {
            if (!Provision.ensure()) {
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        String want = args.length > 0 ? args[0] : "LEVEL01A";
        CitadelApp app = new CitadelApp(want);
        AppSettings settings = new AppSettings(true);                                                                                                             //true = load defaults first
        settings.setTitle("Citadel - " + want);
        settings.setResolution(1280, 800);
        settings.setVSync(true);
        app.setSettings(settings);
        app.setShowSettings(false);
        // The game keeps updating when the window loses focus.
        app.setPauseOnLostFocus(false);
        app.start();
    }

    @Override
    public void simpleInitApp() {
        //locating data
        assets = new Assets(assetManager);
        // assets is set just before this because every map, data and save path comes from it; a
        // map that cannot be found or read stops start-up with an exception.
        File map = findMap(assets.mapsDir(), requested);
        if (map == null) {
            throw new IllegalStateException("no map matching '" + requested + "' under " + assets.mapsDir());
        }
        try {
            level = Level.load(map);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + map, e);
        }
        // The complex number is taken from the file name and handed to LevelGeometry and HudPanel.
        int complex = Assets.complexOf(map.getName());
        System.out.println("loaded " + level + "  (complex " + complex + ")");

        //state
        currentMap = map.getName();
        // currentMap keeps only the file name; later loads rebuild the path from assets.mapsDir().
        game = new GameState(level);

        //-Dcitadel.pace sets the game loop frequency
        String paceProperty = System.getProperty("citadel.pace");
        if (paceProperty != null) {
            // A value that is not a number throws here and aborts start-up; without the property
            // pace keeps its default of 16 loops per second.
            pace = Float.parseFloat(paceProperty);
        }
        game.setLoopHz(pace);
        try {
            // texts stays null when no TEXT file loads, and textOr then falls back to plain
            // wording.
            texts = TextTable.loadFrom(assets.dataRoot());
            game.setTexts(texts);
        } catch (Exception e) {
            System.out.println("no TEXT file found, using plain wording");
        }

        //-Dcitadel.at=X,Y[,angle] starts the player in the middle of that cell
        String at = System.getProperty("citadel.at");
        if (at != null) {
            String[] parts = at.split(",");
            // Cell coordinates become file units: cell X=3 gives 3*1024+512 = 3584, the middle of
            // that cell; a missing Y part throws.
            game.posX = Integer.parseInt(parts[0].trim()) * Level.CELL_UNITS + 512;
            game.posY = Integer.parseInt(parts[1].trim()) * Level.CELL_UNITS + 512;
            if (parts.length > 2) {
                // The mask keeps the angle in 0..511, so 600 becomes 88 and -1 becomes 511.
                game.angle = Integer.parseInt(parts[2].trim()) & 511;
            }
        }

        //world
        geometry = new LevelGeometry(level, assets, complex);
        sound = new SoundSystem(assetManager, rootNode, assets);
        // The built level is the only child of rootNode; every later level swap detaches all
        // children and attaches a fresh build.
        rootNode.attachChild(geometry.build());

        //camera and input
        viewPort.setBackgroundColor(ColorRGBA.Black);
        // Near and far planes are in cells, since syncCamera places the camera at one world unit
        // per cell.
        cam.setFrustumPerspective(70f, (float) cam.getWidth() / cam.getHeight(), 0.01f, 200f);
        // The fly camera is off because syncCamera sets the camera from the game state every
        // frame.
        flyCam.setEnabled(false);
        setupInput();

        //heads-up display
        setupHud();
        interference = new Interference(assetManager, cam.getWidth(), cam.getHeight());

        //the teleport dissolve, driven by the chaos table
        try {
            // The dissolve works as a processor on the main viewport; if the chaos table cannot be
            // read, dissolve stays null and serveTeleport does nothing.
            dissolve = new Dissolve(assetManager, ChaosTable.loadFrom(assets.dataRoot()),
                                                             cam.getWidth(), cam.getHeight());
            viewPort.addProcessor(dissolve);
        } catch (Exception e) {
            System.out.println("no CHAOSTAC.DAT, teleports will cut straight over");
        }

        automap = new Automap(assetManager, cam.getWidth(), cam.getHeight());
        guiNode.attachChild(automap.picture());

        compass = new Compass(assetManager, cam.getWidth(), cam.getHeight(), automap.side());
        guiNode.attachChild(compass.picture());

        try {
            // When the weapon change table fails, weaponDisplay stays null and every per-frame
            // weapon step is skipped.
            weaponDisplay = new WeaponDisplay(assetManager, assets,
                                                                                                                                     WeaponChange.loadFrom(assets.dataRoot()));
        } catch (Exception e) {
            System.out.println("no CHAOSTAB.DAT, weapons will appear at once");
        }

        //the death wipe and the fade to black
        bloodWipe = new BloodWipe(assetManager, cam.getWidth(), cam.getHeight());
        fade = new Fade(assetManager, cam.getWidth(), cam.getHeight());

        heartMonitor = new HeartMonitor(assetManager);
        guiNode.attachChild(heartMonitor.picture());

        bombGauge = new BombGauge(assetManager, assets, 0f, 0f);
        try {
            // If the panel artwork fails, hudPanelView stays null, the pieces keep their own
            // positions, and the plain text band from setupHud carries the readout.
            hudPanelView = new HudPanel(assetManager, assets, complex, cam.getWidth());
            guiNode.attachChild(hudPanelView.strip());
            guiNode.attachChild(hudPanelView.overlay());
            // The compass, heart monitor and bomb gauge are pinned to fixed spots on the panel
            // once here; the weapon picture is placed every frame in simpleUpdate instead.
            hudPanelView.place(compass.picture(), HudPanel.COMPASS_X, HudPanel.COMPASS_ROW, 32, 27);
            hudPanelView.place(heartMonitor.picture(), HudPanel.HEART_X, HudPanel.HEART_ROW,
                    Heart.WIDTH, Heart.HEIGHT);
            hudPanelView.place(bombGauge.picture(), HudPanel.BOMB_X, HudPanel.BOMB_ROW,
                    BombGfx.WIDTH, BombGfx.HEIGHT);
        } catch (Exception e) {
            System.out.println("no status panel artwork, keeping the plain readout: " + e);
        }

        try {
            // A null hangarView makes confirm on the title go straight into play.
            hangarView = new HangarView(assetManager, assets, cam.getWidth(), cam.getHeight());
        } catch (Exception e) {
            System.out.println("no hangar artwork, the title goes straight into play: " + e);
        }
        try {
            // A null mapView makes advanceToNextLevel load the next stage in order instead of
            // showing the world map.
            mapView = new MapView(assetManager, assets, cam.getWidth(), cam.getHeight());
        } catch (Exception e) {
            System.out.println("no map artwork, complexes follow each other in order: " + e);
        }

        layer(automap.picture(), Z_FURNITURE);                                                                                                                       //the map always on top of the interference
        // Puts the camera at the start position before the first frame renders.
        syncCamera();

        //the front end, in the font the GUI ships with
        screens = new Screens(assetManager, guiNode,
                assetManager.loadFont("Interface/Fonts/Default.fnt"), assets.assetRoot(),
                cam.getWidth(), cam.getHeight());
        // citadel.screen names the first screen; "play", "slots" and the mode names are the words
        // checked below.
        String want = System.getProperty("citadel.screen");
        //a frame rendered on request shows the game unless a screen was asked for
        boolean skipFrontEnd = System.getProperty("citadel.screenshot") != null && want == null
                                                   || System.getProperty("citadel.at") != null;
        // Because && binds tighter than ||, the front end is skipped either when a screenshot is
        // asked for with no screen named, or whenever citadel.at places the player; unrecognised
        // or absent names end on INTRO when the screens have one, else TITLE.
        enter(skipFrontEnd ? Mode.PLAYING
                                      : "hangar".equals(want) ? Mode.HANGAR
                                              : "map".equals(want) ? Mode.MAP
                                                        : "title".equals(want) ? Mode.TITLE
                                                                  : "dead".equals(want) ? Mode.DEAD
                                                                            : "victory".equals(want) ? Mode.VICTORY
                                                                                      : screens.hasIntro() ? Mode.INTRO : Mode.TITLE);
        autoStart = "play".equals(want);
        // "slots" opens the load list over the title, so confirming or backing out returns to
        // TITLE.
        if ("slots".equals(want)) {
            openSlots(SlotAction.LOAD, Mode.TITLE);
        }

        //-Dcitadel.screenshot=dir renders a few frames, saves one and quits
        String shotDir = System.getProperty("citadel.screenshot");
        if (shotDir != null) {
            // Screenshots go into the named directory with the map name as file prefix, numbered
            // from 0.
            shots = new ScreenshotAppState(shotDir, requested, 0L);
            stateManager.attach(shots);
            setDisplayStatView(false);
            setDisplayFps(false);
            // The top-down plan view is offered only in screenshot mode.
            if ("top".equals(System.getProperty("citadel.cam"))) {
                topDownCamera();
            }
        }
    }

    //typed characters, not key codes, feed the cheat letters during play
    private void setupCheatKeys() {
        // The raw listener sees every key event, including the typed character that the named
        // mappings do not carry.
        inputManager.addRawInputListener(new RawInputListener() {
            @Override
            public void onKeyEvent(KeyInputEvent evt) {
                // Only fresh presses during play count, so a held key does not type the same
                // letter again and menu keys never reach the cheat letters.
                if (mode != Mode.PLAYING || !evt.isPressed() || evt.isRepeating()) {
                    return;
                }
                char c = evt.getKeyChar();
                // Keys that produce no character report 0 and are dropped.
                if (c == 0 || game == null) {
                    return;
                }
                //Z also toggles the interference
                if (c == 'z' || c == 'Z') {
                    game.toggleInterference();
                }
                // Every letter, Z included, still goes on to typeLetter.
                game.typeLetter(c);
            }

            @Override
            public void beginInput() {
            }

            @Override
            public void endInput() {
            }

            @Override
            public void onJoyAxisEvent(JoyAxisEvent evt) {
            }

            @Override
            public void onJoyButtonEvent(JoyButtonEvent evt) {
            }

            @Override
            public void onMouseMotionEvent(MouseMotionEvent evt) {
            }

            @Override
            public void onMouseButtonEvent(MouseButtonEvent evt) {
            }

            @Override
            public void onTouchEvent(TouchEvent evt) {
            }
        });
    }

    private void setupInput() {
        inputManager.setCursorVisible(false);
        setupCheatKeys();
        //the up and down arrows mirror forward and back; left and right turn
        inputManager.addMapping("fwd", new KeyTrigger(KeyInput.KEY_W), new KeyTrigger(KeyInput.KEY_UP));
        inputManager.addMapping("back", new KeyTrigger(KeyInput.KEY_S), new KeyTrigger(KeyInput.KEY_DOWN));
        inputManager.addMapping("left", new KeyTrigger(KeyInput.KEY_A));
        inputManager.addMapping("right", new KeyTrigger(KeyInput.KEY_D));
        inputManager.addMapping("turnL", new KeyTrigger(KeyInput.KEY_LEFT));
        inputManager.addMapping("turnR", new KeyTrigger(KeyInput.KEY_RIGHT));
        // E, space and the right button share "use"; outside play the same name means going back
        // in the slot list and the hangar.
        inputManager.addMapping("use", new KeyTrigger(KeyInput.KEY_E),
                new KeyTrigger(KeyInput.KEY_SPACE),
                new MouseButtonTrigger(MouseInput.BUTTON_RIGHT));
        // Fire is handled on both press and release so the held state can be tracked.
        inputManager.addMapping("fire", new KeyTrigger(KeyInput.KEY_LCONTROL), new MouseButtonTrigger(MouseInput.BUTTON_LEFT));
        inputManager.addMapping("map", new KeyTrigger(KeyInput.KEY_M));
        inputManager.addMapping("save", new KeyTrigger(KeyInput.KEY_F5));
        inputManager.addMapping("load", new KeyTrigger(KeyInput.KEY_F9));
        // Confirm does nothing during play; onAction only uses it through the front end.
        inputManager.addMapping("confirm", new KeyTrigger(KeyInput.KEY_RETURN), new KeyTrigger(KeyInput.KEY_NUMPADENTER));
        //minus and plus change the pace
        inputManager.addMapping("slower", new KeyTrigger(KeyInput.KEY_MINUS), new KeyTrigger(KeyInput.KEY_SUBTRACT));
        inputManager.addMapping("faster", new KeyTrigger(KeyInput.KEY_EQUALS), new KeyTrigger(KeyInput.KEY_ADD));
        // All action names go to this one listener, and onAction dispatches on the name.
        inputManager.addListener(this, "fwd", "back", "left", "right", "turnL", "turnR",
                "use", "fire", "map", "save", "load", "confirm", "slower", "faster");
        //0-6 choose weapon slots 0-6
        int[] keys = {KeyInput.KEY_0, KeyInput.KEY_1, KeyInput.KEY_2, KeyInput.KEY_3,
                      KeyInput.KEY_4, KeyInput.KEY_5, KeyInput.KEY_6};
        // Each mapping is named "weapon" plus its digit, which onAction turns back into the slot
        // number.
        for (int i = 0; i < keys.length; i++) {
            inputManager.addMapping("weapon" + i, new KeyTrigger(keys[i]));
            inputManager.addListener(this, "weapon" + i);
        }
        //the mouse turns and tilts the view
        inputManager.addMapping("mouseL", new MouseAxisTrigger(MouseInput.AXIS_X, true));
        inputManager.addMapping("mouseR", new MouseAxisTrigger(MouseInput.AXIS_X, false));
        inputManager.addMapping("mouseU", new MouseAxisTrigger(MouseInput.AXIS_Y, false));
        inputManager.addMapping("mouseD", new MouseAxisTrigger(MouseInput.AXIS_Y, true));
        // Each axis direction is its own mapping reporting a positive amount; onAnalog gives each
        // its sign.
        inputManager.addListener(this, "mouseL", "mouseR", "mouseU", "mouseD");
    }

    @Override
    public void onAction(String name, boolean pressed, float tpf) {
        // Outside play only presses reach the front end and releases are dropped, so each menu key
        // acts once.
        if (mode != Mode.PLAYING) {
            if (pressed) {
                handleFrontEndKey(name);
            }
            return;
        }
        if ("fwd".equals(name)) {
            forward = pressed;
        } else if ("back".equals(name)) {
            back = pressed;
        } else if ("left".equals(name)) {
            left = pressed;
        } else if ("right".equals(name)) {
            right = pressed;
        } else if ("turnL".equals(name)) {
            turnLeft = pressed;
        } else if ("turnR".equals(name)) {
            turnRight = pressed;
        } else if ("use".equals(name) && pressed) {
            game.use();
        } else if ("slower".equals(name) && pressed) {
            // Each press moves the pace by 2 loops per second; setPace reads back what the game
            // accepted.
            setPace(game.loopHz() - 2f);
        } else if ("faster".equals(name) && pressed) {
            setPace(game.loopHz() + 2f);
        } else if ("map".equals(name) && pressed) {
            automap.toggle();
        } else if ("save".equals(name) && pressed) {
            openSlots(SlotAction.SAVE, Mode.PLAYING);
        } else if ("load".equals(name) && pressed) {
            openSlots(SlotAction.LOAD, Mode.PLAYING);
        } else if ("fire".equals(name)) {
            // firing mirrors the button so serveAutoFire knows it is still held.
            firing = pressed;
            if (pressed) {
                game.fire();           //one shot on press; the machinegun keeps firing while held
            }
        } else if (name.startsWith("weapon") && pressed) {
            // The slot is the last character of the mapping name: "weapon3" gives '3' - '0' = 3.
            int slot = name.charAt(name.length() - 1) - '0';
            // When select refuses, the weapon name for that slot goes into the game log and so
            // onto the HUD message line.
            if (!game.inventory.select(slot)) {
                game.note("you have no " + Inventory.WEAPON_NAMES[slot]);
            }
        }
    }

    //the campaign decides which map follows which
    private final Campaign campaign = new Campaign();
    /**
     * Set first in simpleInitApp; every map, data and save path comes from it.
     */
    private Assets assets;
    /**
     * The file that stands loaded, just its name.
     */
    private String currentMap;
    /**
     * Held while the next level is being loaded, so it is only loaded once.
     */
    private boolean advancing;
    /**
     * The game's texts, loaded once and handed to every level built from here on.
     */
    private TextTable texts;

    /**
     * Carry the whole inventory into the next level.
     * <p>
     * When the campaign has no next stage the game is won.
     */
    private void advanceToNextLevel() {
        // campaign.next picks the following stage from the current file name; null means the last
        // stage is done and the game is won.
        Campaign.Stage next = campaign.next(currentMap);
        if (next == null) {
            // Clearing advancing lets simpleUpdate advance again after a later level completes.
            advancing = false;
            enter(Mode.VICTORY);
            return;
        }
        //a new complex is chosen on the world map
        int finished = Assets.complexOf(currentMap);
        // Moving into a different complex goes through the world map when its artwork loaded;
        // without mapView, or within the same complex, the next stage loads here directly.
        if (mapView != null && next.complex != finished) {
            worldMap.markDone(finished);
            // The cursor start is looked up by the finished complex, clamped to the table: complex
            // 1 reads entry 0, complex 0 also reads entry 0, and a complex past the table reads
            // the last entry.
            worldMap.setChoice(WorldMap.CURSOR_AFTER[Math.max(0,
                                                                   Math.min(finished - 1, WorldMap.CURSOR_AFTER.length - 1))]);
            mapView.flash("");
            advancing = false;
            // The level itself is loaded later by startComplex, once a complex is picked on the
            // map.
            enter(Mode.MAP);
            return;
        }
        // A null file means the stage's map is not on disk; the player is told and the current
        // level stays.
        File f = campaign.file(assets.mapsDir(), next);
        if (f == null) {
            game.note("missing map " + next.mapName());
            return;
        }
        try {
            //keep the inventory before the game state is replaced
            Inventory carried = game.inventory;
            // carried keeps the old inventory because game is about to point at a fresh state;
            // only the fields copyInventory lists travel with it.
            level = Level.load(f);
            currentMap = f.getName();
            GameState fresh = new GameState(level);
            fresh.setTexts(texts);
            // Every new GameState needs the texts, pace and difficulty set again, since all three
            // belong to the state.
            fresh.setLoopHz(pace);
            fresh.setEasy(hangarMenu.easy());
            copyInventory(carried, fresh.inventory);
            game = fresh;
            // Detaching all children drops the old level's scene before the new build goes in.
            rootNode.detachAllChildren();
            geometry = new LevelGeometry(level, assets, Assets.complexOf(currentMap));
            rootNode.attachChild(geometry.build());
            syncCamera();
            game.note("ENTERING " + currentMap);
            System.out.println("advanced to " + level);
        } catch (Exception e) {
            // When the load fails the old game stays in place and the message goes into its log.
            game.note("cannot load " + next.mapName() + ": " + e.getMessage());
        } finally {
            advancing = false;
        }
    }

    /**
     * Load a level by file name into a fresh game state and show it.
     */
    private boolean loadLevel(String mapName) {
        // The name is taken as a file directly in the maps directory, and a missing file returns
        // false before any state changes.
        File f = new File(assets.mapsDir(), mapName);
        if (!f.isFile()) {
            return false;
        }
        try {
            level = Level.load(f);
            currentMap = f.getName();
            game = new GameState(level);
            game.setTexts(texts);
            game.setLoopHz(pace);
            // The hangar's difficulty choice is applied to every level loaded this way.
            game.setEasy(hangarMenu.easy());
            rootNode.detachAllChildren();
            geometry = new LevelGeometry(level, assets, Assets.complexOf(currentMap));
            rootNode.attachChild(geometry.build());
            syncCamera();
            System.out.println("loaded " + level);
            return true;
        } catch (Exception e) {
            // Any failure is reported as false, and callers show their own message.
            System.out.println("cannot load " + mapName + ": " + e);
            return false;
        }
    }

    private static void copyInventory(Inventory from, Inventory to) {
        // Each copy takes the source array's length, so every target array must be at least as
        // long as its source.
        System.arraycopy(from.owned, 0, to.owned, 0, from.owned.length);
        System.arraycopy(from.condition, 0, to.condition, 0, from.condition.length);
        System.arraycopy(from.ammo, 0, to.ammo, 0, from.ammo.length);
        System.arraycopy(from.cards, 0, to.cards, 0, from.cards.length);
        // current, energy and warhead are plain values copied as they are.
        to.current = from.current;
        to.energy = from.energy;
        to.warhead = from.warhead;
    }

    /**
     * Mode selects which input handler and which per-frame work is active; only PLAYING runs the
     * game.
     */
    private enum Mode {INTRO, TITLE, HANGAR, MAP, PLAYING, DEAD, VICTORY, SLOTS}

    private enum SlotAction {SAVE, LOAD}

    /**
     * Slot list state: what confirming does, the highlighted row, and the mode that backing out
     * returns to.
     */
    private SlotAction slotAction = SlotAction.LOAD;
    private int slotIndex;
    private Mode slotReturn = Mode.TITLE;

    private void openSlots(SlotAction action, Mode back) {
        // The list is opened without going through enter, so HUD and cursor are set here, and
        // enter runs again only on leaving.
        slotAction = action;
        slotReturn = back;
        slotIndex = 0;
        mode = Mode.SLOTS;
        if (hangarView != null) {
            hangarView.detach();
        }
        setHudVisible(false);
        inputManager.setCursorVisible(true);
        paintSlots();
    }

    /**
     * Reads the save file fresh on every call; a missing or unreadable file yields an empty save,
     * so every slot then shows as free.
     */
    private SaveGame slots() {
        File f = saveFile();
        try {
            return f.isFile() ? SaveGame.load(f) : SaveGame.empty();
        } catch (Exception e) {
            return SaveGame.empty();
        }
    }

    private void paintSlots() {
        SaveGame save = slots();
        List<String> lines = new ArrayList<>();
        // Five slots, numbered 1 to 5 on screen but 0 to 4 in the save.
        for (int i = 0; i < SaveGame.SLOT_COUNT; i++) {
            if (save.isEmpty(i)) {
                lines.add(String.format("%d.  - free -", i + 1));
            } else {
                // The level letter is 'A' plus the stored level index, so index 1 shows as B; the
                // energy is printed with its sign flipped.
                lines.add(String.format("%d.  %-16s  complex %d-%c   energy %d",
                        i + 1, save.name(i), save.complex(i),
                        (char) ('A' + save.levelIndex(i)), -save.energy(i)));
            }
        }
        screens.showList(slotAction == SlotAction.SAVE ? "SAVE GAME" : "LOAD GAME",
                lines, slotIndex, "W/S or arrows to choose    ENTER to confirm    E to go back");
    }

    private void confirmSlot() {
        SaveGame save = slots();
        if (slotAction == SlotAction.SAVE) {
            try {
                // The map name is stored without its extension: "LEVEL01A.MAP" becomes "LEVEL01A".
                save.store(slotIndex, game, campaign, campaign.indexOf(currentMap),
                        currentMap.replace(".MAP", ""));
                // The world map progress goes into the same slot, then the whole file is written
                // back.
                save.storeMap(slotIndex, worldMap);
                save.save(saveFile());
            } catch (Exception e) {
                System.out.println("cannot save: " + e.getMessage());
            }
            // Whether or not saving worked, the list closes and the mode it was opened from
            // returns.
            enter(slotReturn);
            return;
        }
        // Loading an empty slot does nothing and leaves the list open.
        if (save.isEmpty(slotIndex)) {
            return;
        }
        loadFromSlot(save, slotIndex);
    }

    /**
     * Starts as PLAYING, but simpleInitApp always calls enter to set the real first mode.
     */
    private Mode mode = Mode.PLAYING;
    private Screens screens;

    /**
     * Sets the mode, shows the matching screen, then resets cursor, mouse settling and HUD
     * visibility, so these stay in step with the mode; openSlots sets them itself.
     */
    private void enter(Mode next) {
        mode = next;
        // Releases outside play are dropped, so every mode starts with no key held.
        forward = back = left = right = turnLeft = turnRight = firing = false;
        switch (next) {
            case INTRO -> screens.startIntro();
            case TITLE -> screens.showTitle("ENTER for the hangar    ESC to quit");
            // HANGAR and MAP hide the text screens and attach their own views, which are null when
            // their artwork failed.
            case HANGAR -> {
                screens.hide();
                if (hangarView != null) {
                    hangarView.attach(guiNode);
                    hangarView.update(hangarMenu);
                }
            }
            case MAP -> {
                screens.hide();
                if (mapView != null) {
                    mapView.attach(guiNode);
                    mapView.update(worldMap, 0f);
                }
            }
            case DEAD -> screens.showDeath(
                    textOr(39, "YOU ARE DEAD")
                            + "\n\nENTER to restart the level    F9 to load");
            case VICTORY -> screens.showMessage(
                    "THE CITADEL HAS FALLEN\n\nENTER to return to the title");
            // PLAYING, and any mode not listed, just hides the text screens.
            default -> screens.hide();
        }
        //the hangar and map screens go away with their mode
        if (next != Mode.HANGAR && hangarView != null) {
            hangarView.detach();
        }
        if (next != Mode.MAP && mapView != null) {
            mapView.detach();
        }
        //the cursor shows everywhere but in play
        inputManager.setCursorVisible(next != Mode.PLAYING);
        // Resetting the settle count makes onAnalog ignore the next frames of mouse motion; the
        // countdown in simpleUpdate runs only during play.
        mouseSettle = MOUSE_SETTLE;
        setHudVisible(next == Mode.PLAYING);
    }

    //shows or hides every HUD element at once; the automap only shows when it is toggled on
    private void setHudVisible(boolean visible) {
        // Never forces drawing and Always forces culling, so visibility does not depend on bounds.
        Spatial.CullHint hint = visible ? Spatial.CullHint.Never : Spatial.CullHint.Always;
        if (hud != null) {
            hud.setCullHint(hint);
        }
        if (hudPanel != null) {
            hudPanel.setCullHint(hint);
        }
        if (hudPanelView != null) {
            hudPanelView.strip().setCullHint(hint);
            hudPanelView.overlay().setCullHint(hint);
        }
        if (weaponDisplay != null && weaponDisplay.picture() != null) {
            weaponDisplay.picture().setCullHint(hint);
        }
        if (heartMonitor != null) {
            heartMonitor.picture().setCullHint(hint);
        }
        if (bombGauge != null) {
            bombGauge.picture().setCullHint(hint);
        }
        if (compass != null) {
            compass.picture().setCullHint(hint);
        }
        // Hiding always hides the automap; showing shows it only if it was toggled on.
        if (automap != null && (!visible || automap.isVisible())) {
            automap.picture().setCullHint(hint);
        }
    }

    private String textOr(int index, String fallback) {
        // Falls back when no text table loaded or the entry at that index is empty.
        return texts == null || texts.get(index).isEmpty() ? fallback : texts.get(index);
    }

    //what a key does outside play
    private void handleFrontEndKey(String name) {
        if (mode == Mode.SLOTS) {
            if ("fwd".equals(name)) {
                // Moving up wraps around: from row 0, (0+5-1)%5 gives row 4.
                slotIndex = (slotIndex + SaveGame.SLOT_COUNT - 1) % SaveGame.SLOT_COUNT;
                paintSlots();
            } else if ("back".equals(name)) {
                slotIndex = (slotIndex + 1) % SaveGame.SLOT_COUNT;
                paintSlots();
            } else if ("confirm".equals(name)) {
                confirmSlot();
            } else if ("use".equals(name)) {
                // E backs out to the mode that opened the list.
                enter(slotReturn);
            }
            return;
        }
        if (mode == Mode.HANGAR) {
            serveHangarKey(name);
            return;
        }
        if (mode == Mode.MAP) {
            serveMapKey(name);
            return;
        }
        // Outside slots, hangar and map, only confirm and load do anything.
        if ("confirm".equals(name)) {
            switch (mode) {
                case INTRO -> enter(Mode.TITLE);
                // Without hangar artwork the title goes straight into play.
                case TITLE -> enter(hangarView != null ? Mode.HANGAR : Mode.PLAYING);
                // Confirm on the death screen reloads the current map from disk.
                case DEAD -> restartLevel();
                case VICTORY -> {
                    // A finished run starts over on the map the program was started with.
                    loadLevel(findMap(assets.mapsDir(), requested).getName());
                    worldMap = new WorldMap();
                    enter(Mode.TITLE);
                }
                default -> enter(Mode.PLAYING);
            }
        } else if ("load".equals(name)) {
            // F9 opens the load list and returns to whichever front-end mode was showing.
            openSlots(SlotAction.LOAD, mode);
        }
    }

    /**
     * One menu for the whole run, so its position and difficulty survive leaving and re-entering
     * the hangar.
     */
    private final HangarMenu hangarMenu = new HangarMenu();
    private HangarView hangarView;

    private void serveHangarKey(String name) {
        if (screens.isShowing()) {
            if ("confirm".equals(name)) {
                enter(Mode.HANGAR);
            }
            return;
        }
        if ("fwd".equals(name)) {
            hangarMenu.move(-1);
        } else if ("back".equals(name)) {
            hangarMenu.move(1);
        } else if ("use".equals(name)) {
            //E goes back to the main menu
            hangarMenu.open(HangarMenu.Screen.MAIN);
        } else if ("confirm".equals(name)) {
            // select reports what the highlighted line does; cases that change mode return early
            // so the hangar picture is not redrawn over the new screen.
            switch (hangarMenu.select()) {
                case START -> {
                    enter(Mode.PLAYING);
                    return;
                }
                case LOAD -> {
                    openSlots(SlotAction.LOAD, Mode.HANGAR);
                    return;
                }
                case OPTIONS -> hangarMenu.open(HangarMenu.Screen.OPTIONS);
                case TRAINING -> hangarMenu.open(HangarMenu.Screen.TRAINING);
                case TRAIN_LEVEL -> {
                    startTraining(hangarMenu.line());
                    return;
                }
                case BACK -> hangarMenu.open(HangarMenu.Screen.MAIN);
                // The difficulty toggle reaches the state already loaded; loadLevel applies it
                // again to each later level.
                case DIFFICULTY -> game.setEasy(hangarMenu.easy());
                case INFO -> {
                    // The mode stays HANGAR, so the next key goes back to the hangar handler.
                    hangarView.detach();
                    screens.showMessage("CITADEL\n\nVirtual Design, 1995\n"
                            + "Java and jMonkeyEngine port by Alex Sample\n\nENTER to go back");
                    return;
                }
                // Other results leave the menu as select left it.
                default -> {
                }
            }
        }
        // Redraws after every key that stays in the hangar.
        hangarView.update(hangarMenu);
    }

    //the world map between complexes: arrows choose, Enter goes
    private WorldMap worldMap = new WorldMap();
    /**
     * Null when the map artwork failed, and advanceToNextLevel then never enters MAP.
     */
    private MapView mapView;

    private void serveMapKey(String name) {
        // Both strafe and turn keys move the cursor, one complex per press.
        if ("left".equals(name) || "turnL".equals(name)) {
            worldMap.move(-1);
            mapView.flash("");
        } else if ("right".equals(name) || "turnR".equals(name)) {
            worldMap.move(1);
            mapView.flash("");
        } else if ("confirm".equals(name)) {
            // pick checks the choice against the warhead the player carries; any result but the
            // three refusals starts the chosen complex.
            switch (worldMap.pick(game.inventory.warhead)) {
                default -> {
                    startComplex(worldMap.chosenComplex());
                    return;
                }
                case NEED_THE_BOMB -> mapView.flash(WorldMap.NEED_BOMB_TEXT);
                case INACCESSIBLE -> mapView.flash(WorldMap.NO_ACCESS_TEXT);
                case ALREADY_EXPLORED -> mapView.flash(WorldMap.EXPLORED_TEXT);
            }
        }
        // Redraws after moves and refusals; a successful pick has already returned.
        mapView.update(worldMap, 0f);
    }

    /**
     * Enter the first lab of the chosen complex: the carried inventory goes with you.
     */
    private void startComplex(int complex) {
        // Complex 3 gives "LEVEL03A.MAP", always the A map of that complex.
        String map = String.format("LEVEL%02dA.MAP", complex);
        // Taken before loadLevel replaces game, so the old inventory can be copied into the new
        // state.
        Inventory carried = game.inventory;
        // On failure the map screen stays up with the message.
        if (!loadLevel(map)) {
            mapView.flash("MISSING MAP " + map);
            mapView.update(worldMap, 0f);
            return;
        }
        // The copy overwrites the fresh inventory, so the player keeps what was carried.
        copyInventory(carried, game.inventory);
        game.note("ENTERING " + currentMap);
        enter(Mode.PLAYING);
    }

    private void startTraining(int index) {
        String map = HangarMenu.TRAINING_MAPS[Math.max(0,
                                                                Math.min(index, HangarMenu.TRAINING_MAPS.length - 1))];
        if (!loadLevel(map)) {
            // The note goes into the old game's log, and the hangar is redrawn.
            game.note("no such training level: " + map);
            hangarView.update(hangarMenu);
            return;
        }
        enter(Mode.PLAYING);
    }

    /**
     * Set the game loop frequency and report the one the game took.
     */
    private void setPace(float hz) {
        // The game may adjust the requested value; pace takes what it kept so later levels start
        // at the same rate.
        game.setLoopHz(hz);
        pace = game.loopHz();
        game.note(String.format("pace %.0f loops/s", pace));
    }

    /**
     * Pace in game loops per second, handed to every new GameState.
     */
    private float pace = GameState.DEFAULT_LOOP_HZ;

    /**
     * Frames of mouse motion ignored after a mode switch.
     */
    private static final int MOUSE_SETTLE = 3;
    /**
     * Counts down only in PLAYING, one per frame, from MOUSE_SETTLE set by enter.
     */
    private int mouseSettle;
    private Interference interference;
    private Dissolve dissolve;
    /**
     * True from the loop that flags a teleport to the one that takes the image: the camera holds its place.
     */
    private boolean holdingCamera;

    //layering on the Z axis of the purely 2D layers
    static final float Z_DISSOLVE = 1f;           //the dissolve, lowest
    static final float Z_INTERFERENCE = 2f;           //interference above the dissolve
    static final float Z_PANEL = 3f;           //panel backgrounds
    static final float Z_FURNITURE = 4f;           //elements above the panels
    static final float Z_TEXT = 5f;           //text, on top of everything

    /**
     * The translucent top band built in setupHud, hidden with the rest of the HUD.
     */
    private Picture hudPanel;
    /**
     * Null when the weapon table failed to load.
     */
    private WeaponDisplay weaponDisplay;

    /**
     * Reload the current level from its map file with a fresh game state.
     */
    private void restartLevel() {
        // On a failed reload the previous state stays, and play still resumes.
        try {
            level = Level.load(new File(assets.mapsDir(), currentMap));
            // A fresh state with no inventory copied, so nothing carries over from the dead run.
            game = new GameState(level);
            game.setTexts(texts);
            game.setLoopHz(pace);
            game.setEasy(hangarMenu.easy());
            rootNode.detachAllChildren();
            geometry = new LevelGeometry(level, assets, Assets.complexOf(currentMap));
            rootNode.attachChild(geometry.build());
            syncCamera();
        } catch (Exception e) {
            System.out.println("cannot restart: " + e.getMessage());
        }
        enter(Mode.PLAYING);
    }

    //one savegame file beside the asset root, holding all the slots
    private File saveFile() {
        // One file, in the parent folder of the asset root, holds all five slots.
        return new File(assets.assetRoot().getParentFile(), "Savegame.DAT");
    }

    private void loadFromSlot(SaveGame save, int slot) {
        try {
            //a throwaway state tells which stage the slot holds
            GameState probe = new GameState(level);
            Campaign.Stage stage = save.restore(slot, probe, campaign);
            // worldMap is restored right away, before the map file is checked, and holds only the
            // slot's complexes.
            worldMap = new WorldMap();
            save.restoreMap(slot, worldMap);
            File map = campaign.file(assets.mapsDir(), stage);
            if (map == null) {
                game.note("missing map " + stage.mapName());
                return;
            }
            level = Level.load(map);
            currentMap = map.getName();
            game = new GameState(level);
            game.setTexts(texts);
            game.setLoopHz(pace);
            game.setEasy(hangarMenu.easy());
            // The loaded level may advance again, even when the last one found no next map.
            advancing = false;
            // The second restore fills the real state for the map just loaded.
            save.restore(slot, game, campaign);
            rootNode.detachAllChildren();
            geometry = new LevelGeometry(level, assets, Assets.complexOf(currentMap));
            rootNode.attachChild(geometry.build());
            syncCamera();
            enter(Mode.PLAYING);
            game.note("LOADED " + currentMap);
        } catch (Exception e) {
            game.note("cannot load: " + e.getMessage());
        }
    }

    /**
     * The machinegun fires every frame while fire is held.
     */
    private void serveAutoFire() {
        // Runs once per simpleUpdate frame in play, just before game.update.
        if (firing && game.inventory.current == MACHINEGUN) {
            game.fire();
        }
    }

    /**
     * The mouse turns the view left/right and tilts it up and down.
     */
    @Override
    public void onAnalog(String name, float value, float tpf) {
        // Mouse motion counts only during play and once the settle countdown from enter has run
        // out.
        if (mode != Mode.PLAYING || mouseSettle > 0) {
            return;
        }
        if ("mouseL".equals(name)) {
            // One unit of motion to the left subtracts 30 from mouseTurn; simpleUpdate negates the
            // total and passes it on as turn.
            mouseTurn -= value * MOUSE_TURN;
        } else if ("mouseR".equals(name)) {
            mouseTurn += value * MOUSE_TURN;
        } else if ("mouseU".equals(name)) {
            // Tilt moves 2 radians per unit of motion and is clamped so it never passes MAX_PITCH.
            pitch = Math.min(MAX_PITCH, pitch + value * 2f);
        } else if ("mouseD".equals(name)) {
            pitch = Math.max(-MAX_PITCH, pitch - value * 2f);
        }
    }

    @Override
    public void simpleUpdate(float tpf) {
        // Screenshot mode scripts the run by frame number: cheat letters and damage on frame 2,
        // confirms on frames 4, 8 and 12, capture on citadel.frame.
        if (shots != null) {
            frame++;
            //confirm through the front end on a few frames
            if (autoStart && mode != Mode.PLAYING && (frame == 4 || frame == 8 || frame == 12)) {
                handleFrontEndKey("confirm");
            }
            //-Dcitadel.cheat=letters types the letters as if keyed in
            String cheat = System.getProperty("citadel.cheat");
            // The letters go straight to typeLetter, so Z here does not toggle the interference as
            // the keyboard does.
            if (cheat != null && frame == 2 && mode == Mode.PLAYING) {
                for (char ch : cheat.toCharArray()) {
                    game.typeLetter(ch);
                }
            }
            String hurt = System.getProperty("citadel.hurt");
            if (hurt != null && frame == 2 && mode == Mode.PLAYING) {
                // parseInt throws on a malformed value.
                game.inventory.hurt(Integer.parseInt(hurt));
            }
            String walk = System.getProperty("citadel.walk");
            // With citadel.walk=10 the player walks forward on frames 1 to 9 and then stands;
            // without it forward is forced off every frame, over the keys.
            forward = walk != null && frame < Integer.parseInt(walk);
            //the screenshot frame, 20 by default; the app stops a few frames later
            int shotAt = Integer.getInteger("citadel.frame", 20);
            // With the default of 20 the capture is taken on frame 20 and the app stops from frame
            // 26 on.
            if (frame == shotAt) {
                shots.takeScreenshot();
            } else if (frame > shotAt + 5) {
                stop();
            }
        }
        // The intro plays on its own time and moves to the title when advanceIntro reports the
        // end.
        if (mode == Mode.INTRO) {
            if (screens.advanceIntro(tpf)) {
                enter(Mode.TITLE);
            }
            return;
        }
        // The other front-end modes need no per-frame work; they change only on keys.
        if (mode != Mode.PLAYING) {
            return;
        }
        // Opposite keys cancel: forward and back held together give 0.
        float fwd = (forward ? 1f : 0f) - (back ? 1f : 0f);
        // Strafe is negated like the turn, so D alone gives -1, a step toward the screen's right.
        float strafe = (left ? 1f : 0f) - (right ? 1f : 0f);
        // Turn is the negated sum: the right arrow alone gives -1, and with 0.02 of rightward
        // mouse motion mouseTurn is 0.6, giving -(1 + 0.6) = -1.6.
        float turn = -((turnRight ? 1f : 0f) - (turnLeft ? 1f : 0f) + mouseTurn);
        mouseTurn = 0f;
        //a screenshot without -Dcitadel.walk keeps the player still
        if (shots != null && System.getProperty("citadel.walk") == null) {
            turn = 0f;
            strafe = 0f;
            fwd = 0f;
        }
        serveAutoFire();
        // The step is capped at 0.1 s, so a stall of 0.5 s is simulated as 0.1 s.
        game.update(fwd, strafe, turn, Math.min(tpf, 0.1f));

        // Once dead the scene stops being mirrored; only the wipe and fade run until the death
        // screen.
        if (game.isPlayerDead()) {
            serveDying(tpf);
            return;
        }

        if (game.isLevelComplete()) {
            //the fade to black has to be over before the next map loads
            if (fade != null && !advancing) {
                if (!fade.isRunning() && !fade.isDone()) {
                    fade.start(guiNode);
                }
                fade.update(tpf);
                if (!fade.isDone()) {
                    return;
                }
                fade.clear();
            }
            // advancing keeps the next level from loading twice across frames while
            // isLevelComplete stays true.
            if (!advancing) {
                advancing = true;
                advanceToNextLevel();
            }
        }
        // Rebuilds only when the game flags the geometry as changed; reading the flag clears it.
        if (game.consumeGeometryDirty()) {
            geometry.rebuild();
        }
        // The syncs read the state after game.update, so the scene shows this frame's result.
        geometry.syncAnimations(game);
        geometry.syncDoors(game);
        geometry.syncEnemies(game);
        geometry.syncProjectiles(game);
        automap.update(game);
        compass.update(game);
        heartMonitor.update(game);
        bombGauge.update(guiNode, game, Assets.complexOf(currentMap));
        // The interference follows the game's interference flag and frame, which the Z key toggles.
        interference.update(guiNode, game.interferenceActive(), game.interferenceFrame());
        if (weaponDisplay != null) {
            weaponDisplay.sync(guiNode, game, Assets.complexOf(currentMap));
            weaponDisplay.update(tpf);
            //keep the weapon picture in its place on the status panel
            if (hudPanelView != null && weaponDisplay.picture() != null) {
                // Pinned again every frame, after sync and update have run.
                hudPanelView.place(weaponDisplay.picture(), HudPanel.WEAPON_X, HudPanel.WEAPON_ROW,
                        WeaponChange.WIDTH, WeaponChange.HEIGHT);
            }
        }
        sound.serve(game);
        serveTeleport(tpf);
        // A held camera keeps the old view for the frame the dissolve captures.
        if (!holdingCamera) {
            syncCamera();
        }
        if (mouseSettle > 0) {
            // The countdown runs only here, so frames spent in menus do not use it up.
            mouseSettle--;
        }
        // Kept for updateHud, which passes it to the status panel.
        lastTpf = tpf;
        updateHud();
    }

    /**
     * Take the dissolve and play it, once per teleport.
     */
    private void serveTeleport(float tpf) {
        // With no chaos table teleports are a plain cut.
        if (dissolve == null) {
            return;
        }
        dissolve.update(tpf);
        // On the frame after arming the camera is released and the dissolve plays if it captured
        // the old view; syncCamera then moves to the new place in the same frame.
        if (holdingCamera) {
            holdingCamera = false;
            if (dissolve.isCaptured()) {
                dissolve.start(guiNode);
            }
            //without a capture the view simply cuts
        } else if (game.consumeTeleported()) {
            holdingCamera = true;
            dissolve.arm();
        }
    }

    private void syncCamera() {
        // The plan view of screenshot mode keeps its camera on every frame.
        if (shots != null && "top".equals(System.getProperty("citadel.cam"))) {
            topDownCamera();
            return;
        }
        float scale = 1f / Level.CELL_UNITS;                                                                                                             //1024 file units = 1 cell
        // Game X maps to world X and game Y to world Z; with posX = 3584 the camera sits at x =
        // 3.5.
        cam.setLocation(new Vector3f(game.posX * scale, EYE_HEIGHT, game.posY * scale));
        //yaw comes from the game angle, pitch from the mouse
        float flat = FastMath.cos(pitch);
        // At pitch 0 the look is flat; as pitch grows the horizontal part shrinks by cos(pitch)
        // while sin(pitch) raises it.
        Vector3f look = new Vector3f(
                (float) GameState.forwardX(game.angle) * flat,
                FastMath.sin(pitch),
        (float) GameState.forwardY(game.angle) * flat);
        // UNIT_Y as up keeps the horizon level; no roll is ever applied.
        cam.lookAtDirection(look, Vector3f.UNIT_Y);
    }

    /**
     * The wipe, the fade, and only then the death screen.
     */
    private void serveDying(float tpf) {
        // Without the wipe the death screen comes at once.
        if (bloodWipe == null) {
            enter(Mode.DEAD);
            return;
        }
        // start runs once, since afterwards the wipe is either running or done.
        if (!bloodWipe.isRunning() && !bloodWipe.isDone()) {
            bloodWipe.start(guiNode);
        }
        bloodWipe.update(tpf);
        if (!bloodWipe.isDone()) {
            return;
        }
        // The same fade object as at level end, started only after the wipe has finished.
        if (!fade.isRunning() && !fade.isDone()) {
            fade.start(guiNode);
        }
        fade.update(tpf);
        if (fade.isDone()) {
            // The overlays are cleared before the death screen so they do not stay over it or
            // into the next run.
            bloodWipe.clear();
            fade.clear();
            interference.update(guiNode, false, 0);
            enter(Mode.DEAD);
        }
    }

    /**
     * Straight down, a plan view of the level.
     */
    private void topDownCamera() {
        // The camera sits above the point (32, 32) at height 70.
        float mid = 32f;
        cam.setLocation(new Vector3f(mid, 70f, mid));
        // The small Z component keeps the direction from being exactly parallel to the up vector,
        // which lookAtDirection cannot orient; its sign puts row 0 at the top, as on the automap.
        cam.lookAtDirection(new Vector3f(0f, -1f, -0.0001f), Vector3f.UNIT_Y);
        // Wider near and far planes fit the whole level in the plan view.
        cam.setFrustumPerspective(60f, (float) cam.getWidth() / cam.getHeight(), 1f, 300f);
    }

    //moves a 2D spatial onto the given Z layer
    private static void layer(Spatial s, float z) {
        // x and y stay; only depth changes, which orders the GUI pictures.
        Vector3f t = s.getLocalTranslation();
        s.setLocalTranslation(t.x, t.y, z);
    }

    /**
     * The readout: a translucent band along the top with a line of text over it.
     */
    private void setupHud() {
        float barHeight = 30f;
        // A single black pixel stretched over the band gives the backdrop; in RGBA8 the fourth
        // byte is its alpha.
        Image black = new Image(Image.Format.RGBA8, 1, 1,
                BufferUtils.createByteBuffer(new byte[]{0, 0, 0, (byte) 0xB0}),
                                               ColorSpace.sRGB);
        hudPanel = new Picture("hudPanel");
        hudPanel.setTexture(assetManager, new Texture2D(black), true);
        // Without alpha blending the pixel would draw opaque.
        hudPanel.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        hudPanel.setWidth(cam.getWidth());
        hudPanel.setHeight(barHeight);
        // GUI coordinates start at the bottom left, so the band's bottom edge sits 30 below the
        // top of the screen.
        hudPanel.setPosition(0f, cam.getHeight() - barHeight);
        layer(hudPanel, Z_FURNITURE);
        guiNode.attachChild(hudPanel);

        hud = new BitmapText(assetManager.loadFont("Interface/Fonts/Default.fnt"));
        hud.setSize(19f);
        hud.setColor(ColorRGBA.White);
        // BitmapText is placed by its top left, here 8 pixels below the top edge, on the text
        // layer.
        hud.setLocalTranslation(12f, cam.getHeight() - 8f, Z_TEXT);
        guiNode.attachChild(hud);
    }

    /**
     * message is the log line on show and messageTimer its remaining time.
     */
    private String message = "";
    private float messageTimer;
    private float lastTpf;                                                                                                             //the frame time handed to the status panel

    private void updateHud() {
        //the most recent event in the drained log stays on screen for about three seconds
        List<String> events = game.drainLog();
        if (!events.isEmpty()) {
            message = events.get(events.size() - 1);
            messageTimer = 3f;
        } else if (messageTimer > 0f) {
            // The timer falls by a fixed 1/60 per frame, so 3 lasts 180 frames whatever the frame
            // time.
            messageTimer -= 1f / 60f;
            if (messageTimer <= 0f) {
                message = "";
            }
        }
        Inventory inv = game.inventory;
        if (hudPanelView != null) {
            // The panel gets the message in capitals.
            hudPanelView.update(game, message.toUpperCase(), lastTpf);
        }
        // levelSeconds 125 prints as 2:05; the status tag shows death first, then the exit.
        hud.setText(String.format("%s%s   %d:%02d   cell (%d,%d) facing %s%s",
                Inventory.WEAPON_NAMES[inv.current],
                inv.speedBoost > 0 ? "  [fast]" : "",
                game.levelSeconds() / 60, game.levelSeconds() % 60,
                game.cellX(), game.cellY(),
                MapFile.DIR_NAMES[game.facingDir()],
                game.isPlayerDead() ? "   [YOU ARE DEAD]" :
                        game.isLevelComplete() ? "   [EXIT REACHED]" : ""));
    }

    private static File findMap(File dir, String want) {
        // An exact name wins; otherwise the first file whose name starts with the request,
        // ignoring case, so "level01" matches "LEVEL01A.MAP".
        File exact = new File(dir, want);
        if (exact.isFile()) {
            return exact;
        }
        // listFiles returns null when the folder is missing or unreadable, and its order is not
        // defined, so among several prefix matches any may come first.
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        String needle = want.toUpperCase();
        for (File f : files) {
            if (f.isFile() && f.getName().toUpperCase().startsWith(needle)) {
                return f;
            }
        }
        return null;
    }
}
