/*
 * Checks the upgrade path. A login answered with a different client version brings the login menu
 * up with the upgrade title, hintFlag and upgradeRequired. FIRE there makes one platformRequest
 * and clears Prirevel.instance.
 */
package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The login server asks for another client version; OK on the login menu opens the new version's page (platformRequest) and quits. */
public class UpgradeTest extends GameHarness {
    @Test
    public void anUpgradeReplyLeadsToTheNewVersionsPage() throws Exception {
        GameCanvasView canvas = startGame();
        Vector<String> requested = new Vector<>();
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        // A dynamic proxy around the host emulator records each platformRequest argument, then
        // passes every call on to the real host.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) requested.add((String) args[0]);
                    return method.invoke(host, args);
                }));
        register(canvas, "ned1", "pw1");
        standIns.setClientVersion("1.2.21");
        pressKey(FIRE);
        command(OK);
        waitFor("the login menu with the upgrade hint", () -> canvas.screenState == 3 && canvas.upgradeRequired);
        assertTrue(canvas.hintFlag);
        assertEquals("按OK键升级新版", field(field(canvas, "loginMenuScreen"), "title"));

        pressKey(FIRE);
        assertEquals("[http://games.example:8888/GD7/CS/Prirevel_K700.jad]", requested.toString());
        assertNull("then it quits", Prirevel.instance);
    }
}
