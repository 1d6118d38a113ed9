/*
 * Detects cheat codes in the stream of typed keys. type stores each character upper-cased in the
 * ring, then tests every cheat against every window of the ring. Cheats are tried in enum
 * declaration order, so the first one declared wins when two match. A hit clears the ring, so the
 * same letters cannot fire again.
 */
package citadel.core;

import java.util.Arrays;

/**
 * The keyboard cheats. Typed characters go into a 16 character ring, and a cheat counts
 * when its code appears anywhere in the ring.
 */
public final class Cheats {
  public static final int BUFFER = 16;

  public enum Cheat {
    ENERGY("KBBMORMS", 66),
    ARSENAL("HOTKISS", 67),
    HOP("IDAHO", -1),
    IMMORTAL("HOTKIWI", 66),
    MAP("LORIEN", 75),
    EXIT("KITIARA", -1),
    BOMB("ALIBABA", -1);

    /** The word to type. */
    public final String code;
    /** The message shown on a hit, -1 means the cheat shows nothing. */
    public final int message;

    Cheat(String code, int message) { this.code = code; this.message = message; }
  }

  /** The last typed characters. Zeroed on a hit. */
  private final char[] ring = new char[BUFFER];
  /**
   * Next slot to write. It wraps at BUFFER.
   */
  private int at;

  /**
   * One typed character.
   *
   * @return the cheat, or null when nothing matched. A match erases the ring.
   */
  public Cheat type(char c) {
    ring[at] = Character.toUpperCase(c);
    at = (at + 1) % BUFFER;
    for (Cheat cheat : Cheat.values())
      if (matches(cheat.code)) {
        // Zero characters never equal a code letter, so cleared slots cannot form a match.
        Arrays.fill(ring, '\0');
        return cheat;
      }
    return null;
  }

  /** Any of the windows, not just the one ending at the last letter. */
  private boolean matches(String code) {
    // Windows wrap past the write position, so a match may join the newest characters to the
    // oldest ones.
    for (int start = 0; start < BUFFER; start++) {
      int i = 0;
      while (i < code.length() && ring[(start + i) % BUFFER] == code.charAt(i)) i++;
      if (i == code.length()) return true;
    }
    return false;
  }
}
