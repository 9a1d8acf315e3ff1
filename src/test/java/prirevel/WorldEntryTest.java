/*
 * Enters the world with a new role and checks the name, map and HUD values the client read. It
 * then follows the canvas's tick counter through one poll cycle and checks that the connection
 * stayed up.
 */
package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.game.GameWorld;

public class WorldEntryTest extends GameHarness {
    /**
     * World entry: the town, the role's values for the HUD, then one full poll cycle (11, 86,
     * 101, 53). The town's layers, NPCs and exit: StorageTest.theStoredMapRecordsBuildTheLayersObjectsAndExits.
     */
    @Test
    public void aNewRoleEntersTheTownAndItsPollsRunWithoutErrors() throws Exception {
        GameCanvasView canvas = enterWorld("ann1", "pw1", "Ann");
        GameWorld world = GameWorld.getInstance();
        assertEquals("Ann", canvas.roleName);
        assertEquals("\u65b0\u624b\u6751", world.client.mapName);
        assertEquals("the level the HUD draws", 1, world.player.mode);
        assertTrue(world.player.hp > 0 && world.player.hp == world.player.maxHp);
        assertTrue(world.player.mp > 0 && world.player.mp == world.player.maxMp);
        assertEquals("the HUD's HP bar is full", 100, field(canvas.hud, "barPercent"));
        // tickCount rising past 275 marks the earlier requests as sent; falling back below 275
        // marks the restart that comes with 53.
        waitFor("11, 86 and 101 are sent", () -> (Integer) field(canvas, "tickCount") > 275);
        waitFor("53 is sent (it restarts the cycle)", () -> (Integer) field(canvas, "tickCount") < 275);
        // An empty pendingRequests queue means the last reply has been read.
        waitFor("its reply is read", () -> game.client.net.ConnectionManager.getInstance().pendingRequests.size() == 0);
        settle();
        assertEquals("still in the world", 9, canvas.screenState);
        assertTrue("no connection error (onError stops the timers)", canvas.timersEnabled && canvas.logoutState == -1);
    }
}
