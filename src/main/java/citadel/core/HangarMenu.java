/*
 * Keeps the hangar menu's state (the open screen, the cursor line and the difficulty flag) and
 * turns a selection into an Action for the caller. Every screen has six lines of 16 characters.
 * move wraps the cursor over all six, open switches screen and resets the cursor, and select
 * interprets the line for the current screen. The only state select changes is the easy flag.
 * Moving between screens is left to whoever receives the Action.
 */
package citadel.core;

/**
 * The hangar: START, LOAD, OPTIONS, TRAINING, INFO, with an options screen and a
 * training level screen.
 */
public final class HangarMenu {

  public static final int LINES = 6, COLUMNS = 16;
  /**
   * TEXT_ROW is 61 and CURSOR_ROW is 63.
   */
  public static final int TEXT_ROW = 7 * 8 + 5, LINE_STEP = 15;
  public static final int TEXT_X = 96;
  public static final int CURSOR_ROW = TEXT_ROW + 2;
  public static final int CURSOR_LEFT_X = 88, CURSOR_RIGHT_X = 224, CURSOR_SIZE = 8;

  public enum Screen {MAIN, OPTIONS, TRAINING}

  public enum Action {NONE, START, LOAD, OPTIONS, TRAINING, INFO, BACK, TRAIN_LEVEL, DIFFICULTY}

  private static final String[] MAIN = {
    "     START      ",
    "   LOAD GAME    ",
    "    OPTIONS     ",
    "    TRAINING    ",
    "                ",
    "      INFO      "
  };
  private static final String[] TRAINING = {
    "    DUNGEONS    ",
    "    STORES 1    ",
    "    STORES 2    ",
    "   LABORATORY   ",
    "     SEWERS     ",
    "      MENU      "
  };

  /** The maps behind the first five training lines. */
  public static final String[] TRAINING_MAPS = {
    "LEVEL01T.MAP", "LEVEL03T.MAP", "LEVEL03K.MAP", "LEVEL05T.MAP", "LEVEL06T.MAP"
  };

  /** Which main menu rows are drawn wide. */
  private static final boolean[] MAIN_WIDE = {true, true, true, false, false, false};

  private Screen screen = Screen.MAIN;
  private int line;
  private boolean easy;

  public Screen screen() { return screen; }
  public int line() { return line; }
  public boolean easy() { return easy; }

  public String[] lines() {
    switch (screen) {
      case OPTIONS:  return options();
      // Clones are returned, so callers cannot change the fixed tables.
      case TRAINING: return TRAINING.clone();
      default:       return MAIN.clone();
    }
  }

  /** Whether a row of the current screen is drawn wide. */
  public boolean isWide(int line) {
    // Only the first three rows of the main screen are wide. The options and training screens
    // never are.
    return screen == Screen.MAIN && line >= 0 && line < MAIN_WIDE.length && MAIN_WIDE[line];
  }

  private String[] options() {
    // Rebuilt on each call, so the first line follows the current easy flag.
    return new String[] {
      pad("DIFFICULTY " + (easy ? "EASY" : "HARD")),
      pad(""), pad(""), pad(""), pad(""),
      "      MENU      "
    };
  }

  private static String pad(String s) {
    StringBuilder sb = new StringBuilder(s);
    // Spaces go on the left first, so an odd gap leaves the extra one on the left. "DIFFICULTY
    // EASY", 15 characters, becomes one space plus the text.
    while (sb.length() < COLUMNS) {
      sb.insert(0, ' ');
      if (sb.length() < COLUMNS) sb.append(' ');
    }
    return sb.substring(0, COLUMNS);
  }

  /** Moves the cursor, wrapping around at either end. */
  public void move(int by) {
    line = ((line + by) % LINES + LINES) % LINES;
  }

  public void open(Screen s) {
    screen = s;
    line = 0;
  }

  public Action select() {
    if (screen == Screen.TRAINING) return line == 5 ? Action.BACK : Action.TRAIN_LEVEL;
    if (screen == Screen.OPTIONS) {
      if (line == 5) return Action.BACK;
      if (line == 0) {
        easy = !easy;
        return Action.DIFFICULTY;
      }
      return Action.NONE;
    }
    switch (line) {
      case 0: return Action.START;
      case 1: return Action.LOAD;
      case 2: return Action.OPTIONS;
      case 3: return Action.TRAINING;
      // Row 4 is blank and falls through to NONE.
      case 5: return Action.INFO;
      default: return Action.NONE;
    }
  }
}
