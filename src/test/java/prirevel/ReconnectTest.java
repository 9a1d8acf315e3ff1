/*
 * Drives a role into the world and stops standIns under it. The next failed poll sets exiting and
 * turns the timers off. The canvas then lands on the login menu (screenState 3) with the relogin
 * title and flags. Registering and logging in then succeed against standIns restarted on the same
 * port.
 */
package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import stubs.StandIns;

/** A lost connection in the world ends the session (126, event 157) at the login menu with 网络错误,重登陆; logging in works again. */
public class ReconnectTest extends GameHarness {
    @Test
    public void aLostConnectionLeadsBackToTheLoginMenu() throws Exception {
        GameCanvasView canvas = enterWorld("max1", "pw1", "Max");
        // Kept so that the restart below listens on the port the client still connects to.
        int port = standIns.port();
        standIns.stop();
        waitFor("the next poll fails (onError)", () -> canvas.exiting && !canvas.timersEnabled);
        standIns = StandIns.start(port);
        waitFor("the login menu", () -> canvas.screenState == 3);
        assertTrue(canvas.hintFlag && canvas.reloginRequired);
        assertEquals("网络错误,重登陆", field(field(canvas, "loginMenuScreen"), "title"));

        register(canvas, "max1", "pw1");
        logIn(canvas, "max1", "pw1");
        assertEquals("the new stand-ins have no roles for it", 0, canvas.messageList.size());
    }
}
