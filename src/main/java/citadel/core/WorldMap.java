/*
 * Models the mission-selection map: an arrow moves over seven targets, each tied to a complex
 * number. done records which complexes are finished. statusOf derives each target's status from
 * those flags, pick turns the status at the arrow into a choice result, and statusLine builds the
 * text strip for the target under the arrow. SaveGame writes and restores the done flags through
 * isDone and markDone.
 */
package citadel.core;

/**
 * The mission map: an arrow cycles through seven targets, each a
 * complex with a name and a status. A target is explored once its
 * complex is done; of the complexes not yet done, only the first
 * OPEN_AT_ONCE in ORDER are accessible. The CENTER needs the whole bomb.
 */
public final class WorldMap {

    /** Number of targets on the map. */
    public static final int TARGETS = 7;
    /** The index of the CENTER. */
    public static final int CENTRE = 6;

    /** Names of the complexes by target. */
    public static final String[] NAMES = {
            "PRISON", "HANGAR", "POWER PLANT", "STORES", "LABORATORY", "SEWERS", "CENTER"
    };

    /** COMPLEX[target] — which complex the target is. */
    public static final int[] COMPLEX = { 7, 4, 2, 3, 5, 6, 8 };

    /** Arrow position to use after each target. */
    public static final int[] CURSOR_AFTER = { 6, 2, 3, 1, 4, 5, 0, 6 };

    /**
     * Complexes in opening order; the first OPEN_AT_ONCE not yet done
     * are accessible.
     */
    public static final int[] ORDER = { 2, 5, 6, 3, 4, 7, 8 };
    /**
     * With nothing done, complexes 2, 5 and 6 are open. After complex 2 is done, the window moves
     * forward to 5, 6 and 3.
     */
    public static final int OPEN_AT_ONCE = 3;

    /** Arrow positions above each target. */
    public static final int[][] ARROW = {
            {256, 119}, {272, 58}, {208, 2}, {80, 15}, {16, 32}, {48, 93}, {160, 60}
    };

    /** The arrow's vertical swing, one dy per frame. */
    public static final int[] BOB = {
            0, 1, 2, 3, 4, 5, 5, 6, 7, 7, 8, 8, 8, 9, 9,
            9, 9, 9, 9, 8, 8, 8, 7, 7, 6, 5, 5, 4, 3, 2, 1, 0
    };

    /** Status of a target. */
    public enum Status { UNEXPLORED, EXPLORED, NO_ACCESS }

    /** Texts shown on the map. */
    public static final String[] STATUS_NAMES = { "UNEXPLORED", "EXPLORED", "NO ACCESS" };
    public static final String EXPLORED_TEXT  = "THIS COMPLEX HAS ALREADY BEEN EXPLORED";
    public static final String NO_ACCESS_TEXT = " THIS COMPLEX IS STILL INACCESSIBLE!  ";
    public static final String NEED_BOMB_TEXT = "YOU MUST HAVE THE WHOLE BOMB TO ENTER!";

    /** Effect of choosing a target. */
    public enum Pick { CHOSEN, ALREADY_EXPLORED, INACCESSIBLE, NEED_THE_BOMB }

    // which complexes are done (number 1..8)
    private final boolean[] done = new boolean[9];

    /**
     * Starts at target 0. move and setChoice keep it within 0..TARGETS-1, so the array lookups
     * with it stay in range.
     */
    private int choice;       // the arrow's current position (index into COMPLEX)

    /** The arrow's current position (index into COMPLEX). */
    public int choice() { return choice; }

    /** Moves the arrow by {@code delta} targets, with wrap‑around. */
    public void move(int delta) {
        // Adding TARGETS before the second modulo makes a negative delta wrap correctly: from 0, a
        // move of -1 gives ((-1 % 7) + 7) % 7 = 6.
        choice = ((choice + delta) % TARGETS + TARGETS) % TARGETS;
    }

    /** Moves the arrow to the given target. */
    public void setChoice(int target) { choice = ((target % TARGETS) + TARGETS) % TARGETS; }

    /** Marks a complex (number 1..8) as done. */
    public void markDone(int complex) {
        // Numbers outside 1..8 are ignored silently, and index 0 is never set.
        if (complex >= 1 && complex < done.length) done[complex] = true;
    }

    public boolean isDone(int complex) {
        return complex >= 1 && complex < done.length && done[complex];
    }

    /** Number of complexes done. */
    public int complexesTaken() {
        // This counts every done complex from 1 to 8, not only those that are map targets. Complex
        // 1 is not in COMPLEX, but it still counts here.
        int n = 0;
        for (int i = 1; i < done.length; ++i) if (done[i]) ++n;
        return n;
    }

    /** Status of a target: explored / accessible / closed. */
    public Status statusOf(int pickedTarget) {
        // pickedTarget must be 0..6, otherwise this lookup throws.
        int complex = COMPLEX[pickedTarget];
        if (isDone(complex)) return Status.EXPLORED;
        // only the first OPEN_AT_ONCE complexes from ORDER that are not done are available
        int budget = OPEN_AT_ONCE;
        for (int c : ORDER) {
            if (isDone(c)) continue;
            if (c == complex) return Status.UNEXPLORED;   // this one is available
            if (--budget == 0) break;                       // closed, deeper
        }
        return Status.NO_ACCESS;
    }

    /**
     * Pressing fire on a target. On {@link Pick#CHOSEN} the complex is
     * {@link #chosenComplex}.
     */
    public Pick pick(int warheadCondition) {
        // The status is checked first, so the CENTER's bomb requirement only applies once the
        // CENTER is actually open.
        Status status = statusOf(choice);
        if (status == Status.EXPLORED) return Pick.ALREADY_EXPLORED;
        if (status == Status.NO_ACCESS) return Pick.INACCESSIBLE;
        // the CENTER: seven complexes taken and the warhead at -12
        if (choice == CENTRE
                && (complexesTaken() != 7
                    || warheadCondition != -12))
            return Pick.NEED_THE_BOMB;
        // Every remaining case, including the CENTER with both conditions met, is reported as a
        // valid choice.
        return Pick.CHOSEN;
    }

    /** The number of the complex under the arrow. */
    public int chosenComplex() { return COMPLEX[choice]; }

    /** Status strip under the map: target name + status, 40 characters. */
    public String statusLine() {
        // The template is 40 characters: the name goes after "COMPLEX: " at column 10 and the
        // status after "STATUS: " at column 29. Both fit without overlap, since the longest name,
        // "POWER PLANT", ends at column 20.
        StringBuilder sb = new StringBuilder(" COMPLEX:            STATUS:            ");
        put(sb, 10, NAMES[choice]);
        put(sb, 29, STATUS_NAMES[statusOf(choice).ordinal()]);
        return sb.toString();
    }

    private static void put(StringBuilder sb, int at, String text) {
        // Text that would run past the end of the strip is cut off, so the strip always stays 40
        // characters long.
        for (int i = 0; i < text.length() && at + i < sb.length(); ++i)
            sb.setCharAt(at + i, text.charAt(i));
    }
}
