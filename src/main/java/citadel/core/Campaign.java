/*
 * Builds the fixed list of campaign stages once, in play order, and looks stages up by map file
 * name. Each stage pairs a complex number, counted from 1, with a level letter, and its map name
 * is derived from both. indexOf normalises a name before searching, and next builds on it. file
 * checks the map name against a maps directory.
 */
package citadel.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The campaign, in play order.
 *
 * <p>Twenty-one maps in eight complexes. The first complex has two levels, the last one
 * has one, every other one has three.
 */
public final class Campaign {

  /** Complex by complex. */
  private static final String[] COMPLEX_LEVELS = {
    "AB", "ABC", "ABC", "ABC", "ABC", "ABC", "ABC", "A"
  };

  public static final class Stage {
    public final int complex;
    public final char letter;

    Stage(int complex, char letter) { this.complex = complex; this.letter = letter; }

    /** {@code LEVEL01A.MAP}. */
    public String mapName() { return String.format("LEVEL%02d%c.MAP", complex, letter); }

    @Override public String toString() { return mapName(); }
  }

  private final List<Stage> stages = new ArrayList<>();

  /**
   * Complexes are numbered from 1, so the first stage is LEVEL01A.MAP and the 21st is
   * LEVEL08A.MAP.
   */
  public Campaign() {
    for (int c = 0; c < COMPLEX_LEVELS.length; c++)
      for (char letter : COMPLEX_LEVELS[c].toCharArray())
        stages.add(new Stage(c + 1, letter));
  }

  public int size() { return stages.size(); }
  public Stage stage(int i) { return stages.get(i); }
  /**
   * Returns a new list, so callers cannot change the campaign order.
   */
  public List<Stage> stages() { return new ArrayList<>(stages); }

  /** The position of a map in the campaign, -1 if it is not one. */
  public int indexOf(String mapName) {
    // mapName must not be null. Case and a missing extension are forgiven: "level02b" becomes
    // "LEVEL02B.MAP" and is found at index 3.
    String want = mapName.toUpperCase();
    if (!want.endsWith(".MAP")) want += ".MAP";
    for (int i = 0; i < stages.size(); i++)
      if (stages.get(i).mapName().equals(want)) return i;
    return -1;
  }

  /** {@code null} after the last one. */
  public Stage next(String mapName) {
    int i = indexOf(mapName);
    // An unknown map also yields null, the same as the last stage.
    return (i < 0 || i + 1 >= stages.size()) ? null : stages.get(i + 1);
  }

  /** The file behind a stage, {@code null} when the data does not have it. */
  public File file(File mapsDir, Stage stage) {
    File f = new File(mapsDir, stage.mapName());
    // The result is also null when the path exists but is a directory.
    return f.isFile() ? f : null;
  }
}
