/*
 * Checks GameState's rules of play on the LEVEL01A map from the generated data, with the message
 * table loaded so log texts can be matched. Each test builds its own game with game() and, in most
 * cases, sets every enemy to KILLED with calmEnemies. It then places the player with at() and
 * drives the logic with passes(), which calls update once per pass. The assertions read the
 * level's cell state, the inventory, and the log and sound queues that the passes fill.
 */
package citadel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import citadel.TestData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules of play on the generated LEVEL01A (cells listed in stubs/MakeData.java). */
class GameStateTest {

    /**
     * Facings in the game's angle units, a quarter turn apart. 0 faces west, as the wall-bump test
     * notes, and SOUTH walks toward lower y: from row 2 the player ends in row 1.
     */
    static final int EAST = 256, NORTH = 128, SOUTH = 384;

    /**
     * A new game for each call, so no test sees another's changed cells or inventory. setTexts is
     * needed for log checks such as "you are dead" and the pickup messages.
     */
    static GameState game() throws Exception {
        GameState g = new GameState(Level.load(TestData.map("LEVEL01A")));
        g.setTexts(TextTable.loadFrom(TestData.data()));
        return g;
    }

    /**
     * A cell is 1024 units wide, so x * 1024 + 512 is the middle of cell x; cell 7 gives posX
     * 7680.
     */
    static void at(GameState g, int x, int y, int angle) {
        g.posX = x * 1024 + 512;
        g.posY = y * 1024 + 512;
        g.angle = angle;
    }

    /** One logic pass per call. */
    static void passes(GameState g, int n, float forward) {
        // The first update argument moves the player: forward 1 walks toward his angle, 0 leaves
        // him standing. Standing passes are enough for pickups and enemy fire.
        for (int i = 0; i < n; i++) g.update(forward, 0, 0, 1 / 16f);
    }

    /**
     * KILLED enemies fire no shots, so movement, item and door tests see no damage from them.
     */
    static void calmEnemies(GameState g) {
        for (Enemy e : g.enemies()) e.state = Enemy.KILLED;
    }

    @Test
    void closedDoorStopsThePlayerUntilItOpensAroundHim() throws Exception {
        GameState g = game();
        calmEnemies(g);
        at(g, 7, 3, EAST);
        // One pass into the shut east door of (7, 3) starts it animating but leaves the player in
        // cell 7.
        passes(g, 1, 1);
        assertEquals(7, g.cellX(), "the closed door holds the player in his cell");
        assertEquals(Level.DoorState.ANIMATING, g.level.doorState(7, 3, Level.EAST_DIR));
        // Ten more passes let the door finish opening, and he crosses into cell 8.
        passes(g, 10, 1);
        assertEquals(8, g.cellX(), "the opened door lets him through");
        // Another twelve passes carry him on while the door shuts. Both of its faces read CLOSED
        // again: east of 7 and west of 8.
        passes(g, 12, 1);
        assertEquals(Level.DoorState.CLOSED, g.level.doorState(7, 3, Level.EAST_DIR), "it shuts behind him");
        assertEquals(Level.DoorState.CLOSED, g.level.doorState(8, 3, Level.WEST_DIR));
    }

    @Test
    void blockedCellKeepsItsDoorShut() throws Exception {
        GameState g = game();
        calmEnemies(g);
        // Cell 13, 3 is marked blocked, so walking at its door for ten passes neither moves the
        // player nor starts the door.
        at(g, 13, 3, EAST);
        passes(g, 10, 1);
        assertEquals(13, g.cellX());
        assertEquals(Level.DoorState.CLOSED, g.level.doorState(13, 3, Level.EAST_DIR));
    }

    @Test
    void wallBumpsHurtExceptInEasyMode() throws Exception {
        GameState g = game();
        calmEnemies(g);
        at(g, 1, 2, 0);                      // west, into the room's wall
        passes(g, 3, 1);
        // 225 is the reading at the start. Three passes into a wall lower it, while the easy game
        // below keeps exactly 225.
        assertTrue(g.inventory.energyReading() < 225);
        GameState easy = game();
        calmEnemies(easy);
        easy.setEasy(true);
        at(easy, 1, 2, 0);
        passes(easy, 3, 1);
        assertEquals(225, easy.inventory.energyReading());
    }

    @Test
    void switchRunsItsCommandsButNotTheOnReleaseOne() throws Exception {
        GameState g = game();
        calmEnemies(g);
        // The switch sits on the north face of cell 10, 5. use() returns true only because a
        // switch is on the face ahead.
        at(g, 10, 5, NORTH);
        assertTrue(g.use());
        Level l = g.level;
        assertFalse(l.isBlocked(13, 3), "REMOVE_BLOCK, and the SET_BLOCK after 0xFFFE skipped");
        assertEquals(0, l.wallTexture(12, 5, Level.NORTH_DIR));
        assertEquals(0, l.wallTexture(12, 6, Level.SOUTH_DIR));
        assertEquals(Inventory.MEDIKIT, l.item(12, 6));
        assertEquals(3, l.column(9, 5));
        // After its commands run, the switch face changes to texture 23, and the geometry flag is
        // raised once for the renderer to pick up.
        assertEquals(23, l.wallTexture(10, 5, Level.NORTH_DIR), "the switch shows pressed");
        assertTrue(g.consumeGeometryDirty());

        // The REMOVE_BLOCK command has cleared 13, 3, so the same walk that failed in
        // blockedCellKeepsItsDoorShut now reaches cell 14.
        at(g, 13, 3, EAST);
        passes(g, 10, 1);
        assertEquals(14, g.cellX(), "the unblocked cell opens its door");

        at(g, 9, 3, NORTH);
        assertFalse(g.use(), "no switch on that face");
    }

    @Test
    void teleportColumnMovesThePlayer() throws Exception {
        GameState g = game();
        calmEnemies(g);
        at(g, 16, 3, EAST);
        // The teleport event runs from (17, 3) to (23, 3). The loop stops the moment he lands, so
        // no further pass walks him past 23.
        for (int i = 0; i < 10 && g.cellX() != 23; i++) passes(g, 1, 1);
        assertEquals(23, g.cellX());
        assertEquals(3, g.cellY());
        assertTrue(g.consumeTeleported());
    }

    @Test
    void blockingColumnsStopThePlayerAndOthersDoNot() throws Exception {
        GameState g = game();
        calmEnemies(g);
        // Column 1 stands in (15, 1), and walking south holds the player more than COLUMN_HALF
        // past the cell middle.
        at(g, 15, 2, SOUTH);
        passes(g, 8, 1);
        assertEquals(1, g.cellY());
        assertTrue(g.posY % 1024 > 512 + GameState.COLUMN_HALF, "held off column 1");
        // Column 3 in (16, 1) lets him walk through, and he stops only at the south wall,
        // PLAYER_RADIUS into the cell.
        at(g, 16, 2, SOUTH);
        passes(g, 8, 1);
        assertEquals(GameState.PLAYER_RADIUS, g.posY % 1024, "column 3 does not block, the wall does");
    }

    @Test
    void eachItemKindChangesTheInventory() throws Exception {
        GameState g = game();
        calmEnemies(g);
        Inventory inv = g.inventory;
        // Items 2 to 20 lie along rows 1 to 4, six cells to a row, skipping (1, 3). The id counts
        // up as the loops walk them.
        int id = 2;
        for (int y = 1; y <= 4 && id <= 20; y++)
            for (int x = 1; x <= 6 && id <= 20; x++) {
                if (x == 1 && y == 3) continue;
                assertEquals(id, g.level.item(x, y));
                int energy = inv.energy, boost = inv.speedBoost, vodka = inv.vodka, warhead = inv.warhead;
                int[] ammo = inv.ammo.clone(), cards = inv.cards.clone();
                at(g, x, y, EAST);
                // One standing pass in a cell takes its item.
                passes(g, 1, 0);
                assertEquals(0, g.level.item(x, y), "item " + id + " taken");
                // The check depends on the id. Ids 2 to 7 own and select weapon id - 1. Ids 8 to
                // 13 lower ammo[id - 7], so 9 checks ammo[2]. Ids 14 to 16 drop card id - 14 by
                // one. 17 takes 30 off energy, 18 and 19 raise speedBoost and vodka, and 20 takes
                // 2 off warhead.
                if (id < 8) assertTrue(inv.owned[id - 1] && inv.current == id - 1);
                else if (id < 14) assertTrue(inv.ammo[id - 7] < ammo[id - 7]);
                else if (id < 17) assertEquals(cards[id - 14] - 1, inv.cards[id - 14]);
                else if (id == 17) assertEquals(energy - 30, inv.energy);
                else if (id == 18) assertTrue(inv.speedBoost > boost);
                else if (id == 19) assertTrue(inv.vodka > vodka);
                else assertEquals(warhead - 2, inv.warhead);
                id++;
            }
        // drainLog hands back the messages gathered since the last drain.
        List<String> log = g.drainLog();
        assertTrue(log.contains("picked up the handgun"), log.toString());
        assertTrue(log.contains("warhead: 1 of 6 sections"), log.toString());
    }

    @Test
    void firingKillsAVulnerableEnemyAndTheOtherShrugsBullets() throws Exception {
        GameState g = game();
        // Enemy 0 is the guard, whose reference sits in cell 11, 2. Enemy 1 is of the second
        // species, which bullets do not hurt.
        Enemy guard = g.enemies().get(0), other = g.enemies().get(1);
        g.inventory.take(2);                 // handgun
        g.inventory.take(8);                 // and its ammunition
        // From 9, 2 facing east, the guard is in the line of fire. The first shot leaves him HIT,
        // the second kills him and clears his cell reference.
        at(g, 9, 2, EAST);
        assertTrue(g.fire());
        assertEquals(Enemy.HIT, guard.state);
        assertTrue(g.fire());
        assertTrue(guard.isDead());
        assertEquals(0, g.level.enemyRef(11, 2));

        Set<String> roars = new HashSet<>();
        g.inventory.ammo[1] = -100;
        // Each round resets the guard to HIT with 100 energy and the weapon's condition to 100, so
        // every shot lands on a living target. Over forty shots the positional sounds must cover
        // all four roars.
        for (int i = 0; i < 40; i++) {
            guard.state = Enemy.HIT;
            guard.energy = 100;
            g.inventory.condition[1] = 100;
            g.fire();
            for (GameState.SoundEvent s : g.drainSounds())
                if (s.positional) roars.add(SoundTable.ALL[s.index].name);
        }
        assertEquals(Set.of("en1", "en2", "en3", "en4"), roars, "a hit enemy roars one of the four roars");
        guard.state = Enemy.KILLED;

        // Species 2 keeps its 30 energy against bullets and logs "no effect". The launcher (7) and
        // its ammunition (13) give a rocket that kills it within ten passes.
        at(g, 23, 2, EAST);
        g.fire();
        assertEquals(30, other.energy, "bullets do nothing to species 2");
        assertTrue(g.drainLog().contains("no effect"));
        g.inventory.take(7);                 // launcher
        g.inventory.take(13);
        assertTrue(g.fire());
        for (int i = 0; i < 10 && other.isAlive(); i++) passes(g, 1, 0);
        assertTrue(other.isDead(), "a rocket kills it");

        // With launcher ammunition at 0, fire() refuses and returns false.
        g.inventory.ammo[6] = 0;
        assertFalse(g.fire(), "no ammunition");
    }

    @Test
    void enemyShotsHurtAndZeroEnergyKills() throws Exception {
        GameState g = game();
        // Only the guard stays active. Up to 3000 standing passes give it time to shoot and lower
        // the reading below 225.
        g.enemies().get(1).state = Enemy.KILLED;
        at(g, 9, 2, EAST);
        for (int i = 0; i < 3000 && g.inventory.energyReading() == 225; i++) passes(g, 1, 0);
        assertTrue(g.inventory.energyReading() < 225, "the guard shot the player");

        // hurt lowers energy at once, but death is noticed by the next update pass.
        g.inventory.hurt(1000);
        passes(g, 1, 0);
        assertTrue(g.isPlayerDead());
        assertTrue(g.drainLog().contains("you are dead"));
    }

    @Test
    void exitCellCompletesTheLevel() throws Exception {
        GameState g = game();
        calmEnemies(g);
        // Standing in 25, 3 does not finish the level. Eight passes walking east do.
        at(g, 25, 3, EAST);
        passes(g, 1, 0);
        assertFalse(g.isLevelComplete());
        passes(g, 8, 1);
        assertTrue(g.isLevelComplete());
    }

    @Test
    void cheats() throws Exception {
        GameState g = game();
        calmEnemies(g);
        // Cheat words are typed one letter at a time. Lower case works as well as upper, and the
        // word is still found after two stray letters: this one gives every weapon and card 2.
        for (char c : "xxhotkiss".toCharArray()) g.typeLetter(c);
        for (int w = 0; w < Inventory.WEAPON_COUNT; w++) assertTrue(g.inventory.owned[w]);
        assertTrue(g.inventory.hasCard(2));
        for (char c : "ALIBABA".toCharArray()) g.typeLetter(c);
        // ALIBABA sets warhead to -12, the count WorldMap.pick accepts for the centre.
        assertEquals(-12, g.inventory.warhead);
        for (char c : "LORIEN".toCharArray()) g.typeLetter(c);
        assertTrue(g.isVisited(63, 63));
        for (char c : "HOTKIWI".toCharArray()) g.typeLetter(c);
        // HOTKIWI takes hold over a pass. After it, even hurt(500) leaves the player alive, and
        // KITIARA then completes the level.
        passes(g, 1, 0);
        g.inventory.hurt(500);
        passes(g, 1, 0);
        assertFalse(g.isPlayerDead(), "immortal");
        for (char c : "KITIARA".toCharArray()) g.typeLetter(c);
        assertTrue(g.isLevelComplete());
    }
}
