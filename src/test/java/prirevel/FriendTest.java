/*
 * Drives the friend panel with keys and Forms from one account while two OtherRole clients, Bob
 * and Cat, are online. The list is opened from the menu (49). One friend is added by picking from
 * the player list (50, then 47) and another by typing a name (47). A duplicate name and an unknown
 * name are refused. A chat line to Bob is checked on his side (52), Bob is deleted (48), and
 * reopening the list shows that the server kept only Cat. Each step waits with shows() until the
 * panel is in its mode and no reply is pending.
 */
package prirevel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.dialog.FriendEntry;

/** Friends: 密谈/好友 (49), add by pick (50 -> 47) or by name (47), chat with, delete (48). */
public class FriendTest extends GameHarness {
    @Test
    public void friendsAreAddedChattedWithAndDeleted() throws Exception {
        GameCanvasView canvas = enterWorld("ann1", "pw1", "Ann");
        // bob is kept so the frames the server forwards to him can be read; Cat only needs to be
        // online.
        OtherRole bob = new OtherRole("bob1", "Bob");
        new OtherRole("cat1", "Cat");

        openMenu(canvas, 4, 2); // 密谈/好友 -> 49 -> panel 62, cursor on 添加好友
        waitFor("the friend list", () -> shows(canvas, 62));
        pressKey(FIRE); // popup 选择/输入/取消
        pressKey(FIRE); // 选择 -> 50 -> players (panel 63)
        waitFor("the players", () -> shows(canvas, 63));
        // Only the other two roles are listed, not Ann.
        assertEquals("[Bob, Cat]", java.util.Arrays.toString(canvas.hud.firstColumn));
        pressKey(FIRE); // Bob -> 47
        waitFor("a friend", () -> canvas.hud.playerList.size() == 1 && shows(canvas, 62));

        pressKey(DOWN); // the popup is still open (init keeps popupOpen)
        pressKey(FIRE); // 输入 -> Form mode 50
        fillForm("Cat");
        command(OK); // 47
        waitFor("the second friend", () -> canvas.hud.playerList.size() == 2);
        // names() appends each entry's state directly after its name, so this reads Bob with state
        // 1 and Cat with state 1.
        assertEquals("Bob1 Cat1 ", names(canvas));
        // A name already a friend is refused here (tip 2); a name nobody has, by the server (5 -> tip 0).
        pressKey(FIRE);
        fillForm("Bob");
        command(OK);
        // Checked at once, without waitFor: the duplicate is refused without waiting for any
        // reply.
        assertEquals(2, canvas.tipCode);
        pressKey(FIRE);
        fillForm("Zed");
        command(OK);
        waitFor("tip 0", () -> canvas.tipCode == 0);
        // The unknown name adds nobody.
        assertEquals(2, canvas.hud.playerList.size());

        pressKey(DOWN); // popup: 取消
        pressKey(FIRE);
        pressKey(DOWN); // Bob
        pressKey(FIRE);
        pressKey(FIRE); // 聊天 -> Form mode 54/3 -> 52
        fillForm("yo");
        command(OK);
        OtherRole.Frame line = OtherRole.find(bob.await(52), 52);
        // The chat frame starts with an int 1, followed by the line prefixed with the sender's
        // name.
        assertEquals(1, line.in.readInt());
        assertEquals("Ann>\uff1ayo", line.str());

        pressKey(FIRE); // popup
        pressKey(DOWN);
        pressKey(FIRE); // 删除 -> 48
        waitFor("Bob deleted", () -> canvas.hud.playerList.size() == 1 && shows(canvas, 62));
        pressKey(SOFT_RIGHT);
        openMenu(canvas, 4, 2); // the server's list (49)
        waitFor("the friend list again", () -> shows(canvas, 62));
        assertEquals("Cat1 ", names(canvas));
    }

    /** The social panel shows that mode and waits for no reply (it drops keys meanwhile). */
    private static boolean shows(GameCanvasView canvas, int mode) {
        // A panel still waitingServer drops keys, so the next key must wait until both its mode
        // and this flag fit.
        return canvas.subState == 60 && (Integer) field(canvas.petPanel, "mode") == mode
                && !(Boolean) field(canvas.petPanel, "waitingServer");
    }

    private static String names(GameCanvasView canvas) {
        StringBuilder s = new StringBuilder();
        for (Object e : canvas.hud.playerList) s.append(((FriendEntry) e).getName()).append(((FriendEntry) e).getState()).append(' ');
        return s.toString();
    }
}
