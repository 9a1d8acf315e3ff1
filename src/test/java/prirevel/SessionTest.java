/*
 * Checks the host lifecycle on a role in the world. pauseApp opens the game menu (subState 17) and
 * freezes tickCount, and startApp lets it advance again. UP and FIRE in that menu set exiting,
 * then return to the login menu with roleName cleared. UP and FIRE there clear Prirevel.instance
 * and the MIDlet's loop.
 */
package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause/resume from the host, log out from the game menu (126, event 157), quit from the login menu. */
public class SessionTest extends GameHarness {
    @Test
    public void pauseResumeLogOutAndQuit() throws Exception {
        GameCanvasView canvas = enterWorld("lee1", "pw1", "Lee");
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals("the game menu opens over the world", 17, canvas.subState);
        Thread.sleep(100); // a frame already under way ends
        // field returns a boxed object, so the equals checks compare values, not identity.
        Object paused = field(canvas, "tickCount");
        Thread.sleep(300);
        assertEquals("the game loop stands still", paused, field(canvas, "tickCount"));
        MIDletBridge.getMIDletAccess().startApp();
        waitFor("the game loop runs again", () -> !paused.equals(field(canvas, "tickCount")));

        pressKey(UP);
        pressKey(FIRE);
        assertTrue("正在退出游戏 ...", canvas.exiting);
        waitFor("the login menu (126, then event 157)", () -> canvas.screenState == 3);
        assertNull("the session is closed", canvas.roleName);

        Prirevel midlet = Prirevel.instance;
        pressKey(UP);
        pressKey(FIRE);
        assertNull("the MIDlet is gone", Prirevel.instance);
        assertNull("its game loop has stopped", midlet.loop);
    }
}
