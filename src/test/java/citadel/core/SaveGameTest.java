/*
 * Stores a played game and a world map in save slot 2, writes the save file and reads it back into
 * a fresh GameState and WorldMap. The test then checks the inventory, the campaign stage and the
 * finished complexes that come back. campaignOrder checks the fixed stage list that next and
 * indexOf walk.
 */
package citadel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import citadel.TestData;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SaveGameTest {

    @Test
    void slotRoundTripRestoresInventoryStageAndWorldMap(@TempDir File dir) throws Exception {
        Campaign campaign = new Campaign();
        GameState game = new GameState(Level.load(TestData.map("LEVEL01A")));
        game.inventory.take(4);              // machinegun
        game.inventory.take(10);
        game.inventory.hurt(25);
        // Taking the warhead lowers warhead to -2, which the restore must give back.
        game.inventory.take(Inventory.WARHEAD);
        WorldMap map = new WorldMap();
        map.markDone(1);
        map.markDone(5);

        SaveGame save = SaveGame.empty();
        assertTrue(save.isEmpty(2));
        // The slot stores a stage index in the campaign, and restore turns it back into the stage
        // for LEVEL02B.
        int stage = campaign.indexOf("LEVEL02B");
        save.store(2, game, campaign, stage, "KANE");
        save.storeMap(2, map);
        File file = new File(dir, "Savegame.DAT");
        save.save(file);
        // The file has a fixed size however many slots are filled.
        assertEquals(SaveGame.FILE_SIZE, file.length());

        SaveGame loaded = SaveGame.load(file);
        assertFalse(loaded.isEmpty(2));
        assertTrue(loaded.isEmpty(1));
        assertEquals("KANE", loaded.name(2));
        GameState fresh = new GameState(Level.load(TestData.map("LEVEL01A")));
        Campaign.Stage s = loaded.restore(2, fresh, campaign);
        assertEquals("LEVEL02B.MAP", s.mapName());
        assertEquals(game.inventory.energy, fresh.inventory.energy);
        assertEquals(-2, fresh.inventory.warhead);
        assertTrue(fresh.inventory.owned[3]);
        // The handgun was never taken, so it must stay unowned after the restore.
        assertFalse(fresh.inventory.owned[1]);
        assertEquals(game.inventory.ammo[3], fresh.inventory.ammo[3]);
        WorldMap back = new WorldMap();
        loaded.restoreMap(2, back);
        assertTrue(back.isDone(1) && back.isDone(5));
        assertEquals(2, back.complexesTaken());
    }

    @Test
    void campaignOrder() {
        Campaign c = new Campaign();
        assertEquals(21, c.size());
        // next ignores case and accepts a name with or without ".MAP". It gives null after the
        // last stage, and a name outside the order has index -1.
        assertEquals("LEVEL02A.MAP", c.next("level01b").mapName());
        assertNull(c.next("LEVEL08A.MAP"));
        assertEquals(-1, c.indexOf("LEVEL01T"));
    }
}
