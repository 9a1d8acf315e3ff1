/*
 * Covers storage on one role entered once for the class. RecordFile is used directly: opening
 * creates a store, records are numbered from 1 in the order added, and delete empties the store.
 * The save test changes a task and a skill, waits for the save to go out, clears the player's
 * lists and requeues 153 so the map load reads everything back. The map test checks the layer
 * size, overlay cells, NPCs and exits built from the stored map records.
 */
package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import app.command.CommandQueue;
import app.game.GameWorld;
import app.game.MapLayer;
import app.game.NpcSprite;
import app.game.PlayerSprite;
import app.game.ShopItem;
import app.game.Task;
import app.game.entity.EquipRecord;
import app.game.entity.ItemRecord;
import app.game.entity.Record;
import app.game.entity.Skill;
import game.client.net.ConnectionManager;
import game.client.store.RecordFile;

/** Items, skills and tasks stored and read back, the RMS wrapper, and the stored map records. */
public class StorageTest extends GameHarness {
    private static GameCanvasView canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = enterWorld("dora", "pw1", "Dora");
    }

    @Test
    public void theRecordFileCreatesAppendsInOrderAndDeletes() {
        // Deleting a store that was never made must not throw, since the test goes straight on.
        RecordFile.delete("never_made");
        RecordFile file = new RecordFile();
        file.open("notes");
        assertEquals(0, file.getNumRecords());
        file.addRecord("first".getBytes());
        file.addRecord("second".getBytes());
        file.close();
        file.open("notes");
        assertEquals(2, file.getNumRecords());
        assertEquals("first", new String(file.getRecord(1)));
        assertEquals("second", new String(file.getRecord(2)));
        // Past the last record, getRecord gives null instead of throwing.
        assertNull(file.getRecord(3));
        file.close();
        RecordFile.delete("notes");
        // Opening after a delete gives an empty store again.
        file.open("notes");
        assertEquals(0, file.getNumRecords());
        file.close();
    }

    @Test
    public void itemsSkillsAndTasksAreSavedAndReadBackInANewSession() throws Exception {
        GameWorld world = GameWorld.getInstance();
        PlayerSprite player = world.player;
        waitFor("the task catalogue", () -> world.questList != null && world.questList.size() == 3);
        // Moving the first of the three catalogue tasks into routeNodes in state 2 makes it the
        // player's task, so after the read-back the catalogue holds only the other 2.
        Task task = (Task) world.questList.elementAt(0);
        world.questList.removeElement(task);
        player.routeNodes.addElement(task);
        task.setState(2);
        ((Skill) player.events.elementAt(0)).setCurrentExp(7);
        world.sendSkillsAndQuests();
        // Both the queue and the connection must be idle, so the save has been sent and answered
        // before the lists are cleared.
        waitFor("the save (35)", () -> CommandQueue.getInstance().isEmpty() && ConnectionManager.getInstance().isIdle());

        // A new session: the lists are empty until the map load reads them back.
        player.items.removeAllElements();
        player.obstacles.removeAllElements();
        player.events.removeAllElements();
        player.routeNodes.removeAllElements();
        world.questList = null;
        canvas.initialMap = true;
        CommandQueue.getInstance().enqueue(153);
        waitFor("the read-back", () -> world.player.events.size() == 1 && world.player.routeNodes.size() == 1
                && world.player.items.size() == 2);

        ItemRecord potion = (ItemRecord) find(player.items, "801");
        assertEquals("金创药1", potion.getDescription());
        assertEquals(2, potion.getGroup());
        assertEquals(5, potion.getCount());
        EquipRecord weapon = (EquipRecord) find(player.obstacles, "1");
        assertEquals("1级剑", weapon.getDescription());
        assertEquals(1, weapon.getType());

        Skill skill = (Skill) player.events.elementAt(0);
        assertEquals("烈火剑", skill.getName());
        assertEquals(7, skill.getCurrentExp());

        Task read = (Task) player.routeNodes.elementAt(0);
        assertEquals("1", read.getCode());
        // Flag 3 and the title come with the task, and state 2 is the value set before the save.
        assertEquals(3, read.getFlag());
        assertEquals(2, read.getState());
        assertEquals("除鹿", read.getTitle());
        assertEquals(2, world.questList.size());
    }

    /**
     * Matches on getData and returns null when nothing matches; the callers cast the result
     * directly.
     */
    private static Record find(Vector records, String code) {
        for (int i = 0; i < records.size(); i++)
            if (((Record) records.elementAt(i)).getData().equals(code))
                return (Record) records.elementAt(i);
        return null;
    }

    @Test
    public void theStoredMapRecordsBuildTheLayersObjectsAndExits() throws Exception {
        // The map objects are built after world entry, so the wait covers both lists.
        waitFor("the map objects", () -> GameWorld.getInstance().monsters != null && GameWorld.getInstance().npcList != null);
        assertEquals(20, MapLayer.cols);
        assertEquals(16, MapLayer.rows);
        assertEquals(2, MapLayer.overlay.getCell(0, 0));   // wall
        assertEquals(3, MapLayer.overlay.getCell(4, 11));  // pond
        assertEquals(0, MapLayer.overlay.getCell(10, 8));
        Vector npcs = GameWorld.getInstance().monsters;
        // Here the monsters list holds six NpcSprite entries with the smith second, at tile column
        // 9, and npcList holds the exits as ShopItem.
        assertEquals(6, npcs.size());
        NpcSprite smith = (NpcSprite) npcs.elementAt(1);
        assertEquals("铁匠", smith.name);
        assertEquals(9, smith.tileX);
        ShopItem exit = (ShopItem) GameWorld.getInstance().npcList.elementAt(0);
        assertEquals(41, exit.index);
        assertEquals(19, exit.tileX);
        assertEquals(10, exit.tileY);
    }
}
