/*
 * Drives the whole account flow through key presses and form commands on the running game. It
 * covers the register screen's empty-form message, the phone length and character rules, a
 * successful registration, a duplicate name reported as result code 10, and the login errors. It
 * ends by checking that the login form remembers the account but not the password once 否 is
 * chosen. As the waits name them, screenState 3 is the login menu, 5 the register screen and 7 the
 * server list.
 */
package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Register an account, log in (one flow from the start: the MIDlet keeps its state in statics). */
public class AccountTest extends GameHarness {
    @Test
    public void registerAndLogInWithTheirErrorsAndTheRememberedAccount() throws Exception {
        GameCanvasView canvas = startGame();
        waitFor("the login menu", () -> canvas.screenState == 3);
        pressKey(DOWN);
        pressKey(FIRE);
        waitFor("the register screen", () -> canvas.screenState == 5);
        // FIRE with nothing filled in keeps the register screen and sets its bshowMsg flag.
        pressKey(FIRE);
        assertTrue("请输入完整信息 is drawn", (Boolean) field(canvas.registerScreen, "bshowMsg"));
        assertEquals(5, canvas.screenState);

        pressKey(SOFT_LEFT);
        // A ten-digit phone number trips the length check.
        fillForm("amy1", "pw1", "1380000000");
        command(OK);
        assertEquals("输入的电话号码位数应为11", dismissAlert());
        // An upper-case letter in the account trips the character rule.
        fillForm("Amy1", "pw1", "13800000000");
        command(OK);
        assertEquals("注册账号和密码只能由小写字母和数字组成，而且注册账号首位不能是数字。", dismissAlert());
        // Only the account is filled in again; the password and phone are expected to stay from
        // the last attempt.
        fillForm("amy1");
        command(OK);
        pressKey(FIRE);
        waitFor("the login menu after registering", () -> canvas.screenState == 3);

        pressKey(DOWN);
        pressKey(FIRE);
        pressKey(SOFT_LEFT);
        fillForm("amy1", "pw2", "13800000000");
        command(OK);
        pressKey(FIRE);
        waitFor("昵称已存在 on the register screen", () -> canvas.screenState == 5 && canvas.showResult && canvas.resultCode == 10);

        pressKey(SOFT_RIGHT);
        pressKey(FIRE);
        assertEquals("the registered account is filled in", "amy1", formText(0));
        assertEquals("pw1", formText(1));
        fillForm("amy1", "");
        command(OK);
        assertEquals("请输入完整的信息", dismissAlert());
        fillForm("amy1", "bad");
        command(OK);
        assertEquals("密码错误", dismissAlert());
        fillForm("nob1", "pw1");
        command(OK);
        assertEquals("用户不存在", dismissAlert());
        fillForm("amy1", "pw1");
        // Picks the option at form item 5 that the last assertion shows as not saving the
        // password.
        choose(5, 1);
        command(OK);
        waitFor("the server list", () -> canvas.screenState == 7);

        pressKey(SOFT_RIGHT);
        waitFor("the login menu", () -> canvas.screenState == 3);
        pressKey(FIRE);
        assertEquals("amy1", formText(0));
        assertEquals("否 (do not save the password) is remembered", "", formText(1));
    }

    /**
     * Reads the given item of the Form on screen, which must be a TextField.
     */
    private static String formText(int item) throws Exception {
        return ((TextField) shownForm().get(item)).getString();
    }
}
