/*
 * Walks one fresh account through the role list. The create Form refuses a five-letter name, a
 * name with a space and a duplicate name. It accepts two roles, after which the list refuses a
 * third. A delete asks for the account password and refuses a wrong one. Leaving returns to the
 * server list (screenState 7), and FIRE there brings the list back (screenState 4). Choosing a
 * role then sets roleName.
 */
package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ui.RoleInfo;

/** The role list - create (name, sex, job) and its refusals, delete, leave (125), choose. */
public class RoleTest extends GameHarness {
    @Test
    public void createDeleteLeaveAndChooseARole() throws Exception {
        GameCanvasView canvas = startGame();
        register(canvas, "kim1", "pw1");
        logIn(canvas, "kim1", "pw1");
        assertEquals(0, canvas.messageList.size());
        pressKey(FIRE);
        pressKey(DOWN); // the Form takes keys (shown once: a second setCurrent would leave it without focus)
        fillForm("Kimmy");
        command(OK);
        assertEquals("输入的用户名不能大于4个字", dismissAlert());
        fillForm("K m");
        command(OK);
        assertEquals("创建的角色名中不能有空格", dismissAlert());
        fillForm("Kim");
        command(OK);
        // The wait needs all three conditions: the list state, the new size and the canvas being
        // current again, so the next key reaches the list and not the Form.
        waitFor("Kim in the list", () -> canvas.screenState == 4 && canvas.messageList.size() == 1 && host().getCurrent() == canvas);
        pressKey(FIRE);
        fillForm("Kim");
        command(OK);
        assertEquals("已存在这个角色名", dismissAlert());
        fillForm("Kia");
        // Entry 1 of choice group 1 picks the second sex, which the created role later reports as
        // "2".
        choose(1, 1);
        command(OK);
        waitFor("Kia in the list", () -> canvas.screenState == 4 && canvas.messageList.size() == 2 && host().getCurrent() == canvas);
        assertEquals("女", "2", ((RoleInfo) canvas.messageList.elementAt(1)).getSex());
        pressKey(FIRE);
        // With two roles, FIRE no longer opens the Form; the screen's showCreateError flag is set
        // instead.
        assertTrue("at most two roles", (Boolean) field(canvas.roleSelectScreen, "showCreateError"));

        // RIGHT, DOWN and FIRE reach the delete of Kia, so Kim is the role left afterwards.
        pressKey(RIGHT);
        pressKey(DOWN);
        pressKey(FIRE);
        choose(0, 1);
        fillForm("bad");
        command(OK);
        assertEquals("输入的密码错误", dismissAlert());
        choose(0, 1);
        fillForm("pw1");
        command(OK);
        waitFor("Kia deleted", () -> canvas.screenState == 4 && canvas.messageList.size() == 1 && host().getCurrent() == canvas);
        assertEquals("Kim", ((RoleInfo) canvas.messageList.elementAt(0)).getName());

        pressKey(SOFT_RIGHT);
        waitFor("back at the server list", () -> canvas.screenState == 7);
        pressKey(FIRE);
        waitFor("the role list", () -> canvas.screenState == 4 && canvas.messageList.size() == 1 && host().getCurrent() == canvas);
        chooseRole(canvas, 0);
        assertEquals("Kim", canvas.roleName);
    }
}
