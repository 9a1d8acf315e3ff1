package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import app.game.GameWorld;

public class WorldEntryTest extends GameHarness {
    /** Issue 8, world entry: the town with its NPCs, the role's values for the HUD, then one full poll cycle (11, 86, 101, 53). */
    @Test
    public void aNewRoleEntersTheTownAndItsPollsRunWithoutErrors() throws Exception {
        GameCanvasView canvas = enterWorld("ann1", "pw1", "Ann");
        GameWorld world = GameWorld.getInstance();
        assertEquals("Ann", canvas.roleName);
        assertEquals("\u65b0\u624b\u6751", world.client.mapName);
        assertEquals("the level the HUD draws", 1, world.player.mode);
        assertTrue(world.player.hp > 0 && world.player.hp == world.player.maxHp);
        assertTrue(world.player.mp > 0 && world.player.mp == world.player.maxMp);
        assertEquals("the HUD's HP bar is full", 100, fieldOf(canvas.hud, "barPercent"));
        assertTrue("the town's NPCs (reply 61)", world.monsters.size() > 0);
        assertEquals("the first is the healer", "\u533b\u5e08", ((app.game.NpcSprite) world.monsters.elementAt(0)).name);
        assertTrue("the town's exit", world.npcList.size() > 0);

        Field tick = GameCanvasView.class.getDeclaredField("tickCount");
        tick.setAccessible(true);
        waitFor("11, 86 and 101 are sent", () -> getInt(tick, canvas) > 275);
        waitFor("53 is sent (it restarts the cycle)", () -> getInt(tick, canvas) < 275);
        waitFor("its reply is read", () -> game.client.net.ConnectionManager.getInstance().pendingRequests.size() == 0);
        settle();
        assertEquals("still in the world", 9, canvas.screenState);
        assertTrue("no connection error (onError stops the timers)", canvas.timersEnabled && canvas.logoutState == -1);
    }

    private static int getInt(Field field, Object owner) {
        try {
            return field.getInt(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
