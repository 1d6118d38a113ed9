/*
 * Checks the front end's state objects without drawing anything: WorldMap's choice and access
 * rules, HangarMenu's cursor and actions across its screens, and TextTable's lookups in the
 * generated message file.
 */
package citadel.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import citadel.TestData;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The hangar menu, the world map and the message dictionary behind the front end. */
class MenusTest {

    @Test
    void worldMapPicks() {
        WorldMap map = new WorldMap();
        map.setChoice(0);                    // PRISON, complex 7: not yet open
        assertEquals(WorldMap.Pick.INACCESSIBLE, map.pick(0));
        map.setChoice(2);                    // POWER PLANT, complex 2: open
        assertEquals(WorldMap.Pick.CHOSEN, map.pick(0));
        assertEquals(2, map.chosenComplex());
        map.markDone(2);
        assertEquals(WorldMap.Pick.ALREADY_EXPLORED, map.pick(0));
        assertEquals(WorldMap.Status.UNEXPLORED, map.statusOf(3), "complex 3 opens once 2 is done");
        // Once all seven complexes are done, the centre needs the whole bomb. pick takes the
        // warhead count, and -10 is refused while -12, the full count, is chosen.
        for (int c = 1; c <= 7; c++) map.markDone(c);
        map.setChoice(WorldMap.CENTRE);
        assertEquals(WorldMap.Pick.NEED_THE_BOMB, map.pick(-10));
        assertEquals(WorldMap.Pick.CHOSEN, map.pick(-12));
        // One step on from the centre lands on choice 0.
        map.move(1);
        assertEquals(0, map.choice());
        assertTrue(map.statusLine().contains("PRISON"));
    }

    @Test
    void hangarMenuActions() {
        HangarMenu m = new HangarMenu();
        // The main screen opens on START. Moves are relative to the cursor, so after -1, -4, +2
        // and +1 it has passed INFO, LOAD and TRAINING and rests on an empty line that gives NONE.
        assertEquals(HangarMenu.Action.START, m.select());
        m.move(-1);
        assertEquals(HangarMenu.Action.INFO, m.select());
        m.move(-4);
        assertEquals(HangarMenu.Action.LOAD, m.select());
        m.move(2);
        assertEquals(HangarMenu.Action.TRAINING, m.select());
        m.move(1);
        assertEquals(HangarMenu.Action.NONE, m.select(), "the empty line");
        // OPTIONS opens on the difficulty line. Selecting it switches to easy, and the first line
        // then reads EASY.
        m.open(HangarMenu.Screen.OPTIONS);
        assertEquals(HangarMenu.Action.DIFFICULTY, m.select());
        assertTrue(m.easy());
        assertTrue(m.lines()[0].contains("EASY"));
        m.move(5);
        assertEquals(HangarMenu.Action.BACK, m.select());
        m.open(HangarMenu.Screen.TRAINING);
        m.move(4);
        assertEquals(HangarMenu.Action.TRAIN_LEVEL, m.select());
        m.move(1);
        assertEquals(HangarMenu.Action.BACK, m.select());
    }

    @Test
    void textTableVariantsAndComments() throws Exception {
        // Message numbers count the '@' markers in the file, starting from 1, and t.size() is the
        // number of the last.
        TextTable t = TextTable.loadFrom(TestData.data());
        assertEquals("first aid", t.get(TextTable.TAKE_MEDIKIT));
        assertEquals("a door is in the way", t.get(TextTable.BUMP_DOOR), "first '@' is message 1");
        assertEquals("disturbances off", t.get(t.size()), "the last message");
        assertArrayEquals(new String[] {"ouch", "that hurt"}, t.variants(TextTable.BUMP_WALL));
        Set<String> seen = new HashSet<>();
        // get picks one of an entry's variants on each call, so twenty draws show both.
        for (int i = 0; i < 20; i++) seen.add(t.get(TextTable.BUMP_WALL));
        assertEquals(2, seen.size(), "both variants come up");
        assertEquals("warhead: 1 of 6 sections", t.get(GameState.BOMB_TEXT), "'^' stripped");
        assertEquals("", t.get(1), "an empty entry");
        // A number past the end gives an empty string, as an empty entry does, rather than
        // failing.
        assertEquals("", t.get(9999));
    }
}
