/*
 * Two upload tests share one role, made on a new account and given three items through standIns
 * before it enters the world. The first sends the bag's box and checks the amount limit, the box
 * leaving the bag and the two tips. The second uses the NPC's upload list. There the exp token is
 * refused for lack of exp, and the prop token passes through the area, server and account Forms
 * until it leaves the bag.
 */
package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Uploads to the PC game: a bag item to the linked PC account (117), and a prop or exp
 * token through the prop-upload service over HTTP at the NPC 传世老兵 (PropUploadScreen).
 */
public class UploadTest extends GameHarness {
    private static GameCanvasView canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = newAccountWithRole("uma1", "pw1", "Uma");
        // Each giveItem must return true, and all three happen before chooseRole takes the role
        // into the world.
        assertTrue(standIns.giveItem("Uma", "911", 1) && standIns.giveItem("Uma", "999", 1) && standIns.giveItem("Uma", "991", 1));
        chooseRole(canvas, 0);
    }

    /** Bag row 2 (神秘宝箱) -> 上传 -> amount Form (at most what is carried) -> 117 -> poll 101 type 114. */
    @Test
    public void aBagItemGoesToThePcAccount() throws Exception {
        openBag(canvas);
        pressKey(DOWN);
        pressKey(DOWN);
        pressKey(FIRE);
        pressKey(DOWN);
        pressKey(DOWN);
        pressKey(FIRE);
        fillForm("2");
        command(OK);
        // Two is refused because only one box is carried, and the Form takes a second try.
        assertEquals("\u4f60\u6ca1\u6709\u8fd9\u4e48\u591a\u9053\u5177", dismissAlert());
        fillForm("1");
        command(OK);
        // tipCode is 21 once 117 is sent and becomes 7 when the poll reports the upload.
        waitFor("sent (117)", () -> canvas.tipCode == 21);
        assertEquals("the box left the bag", 0, itemCount("911"));
        waitFor("uploaded (101 type 114)", () -> canvas.tipCode == 7);
        assertTrue(screenText(canvas).contains("\u4e0a\u4f20\u5b8c\u6210"));
        pressKey(SOFT_RIGHT);
    }

    /**
     * DOWN from the town's start onto 传世老兵 (13,13) -> 上传 -> list of the prop/exp tokens: the exp
     * token needs 10000 exp; the prop token (是) -> area, server and account Forms, each an HTTP
     * post (GetAreaList, GetServerList, ValiProp) -> the token is used (27), the result is shown.
     */
    @Test
    public void aPropIsUploadedOverHttpAtTheNpc() throws Exception {
        // The tests share one canvas, so this one starts only once no panel is open (subState -1).
        waitFor("the world without a panel", () -> canvas.subState == -1);
        walkUntil(canvas, Canvas.DOWN, "the NPC's menu", () -> canvas.subState == 20);
        pressKey(FIRE);
        waitFor("the upload list", () -> canvas.subState == 26);
        pressKey(DOWN);
        pressKey(SOFT_LEFT);
        pressKey(LEFT);
        pressKey(SOFT_LEFT);
        // The exp token is refused on the screen itself: the low-exp tip is set and
        // itemDetailScreen stays null.
        assertTrue("exp token with 0 exp", (Boolean) field(canvas.consumableScreen, "showLowExpTip"));
        assertEquals("nothing is posted", null, canvas.itemDetailScreen);
        pressKey(UP);
        pressKey(SOFT_LEFT);
        pressKey(LEFT);
        pressKey(SOFT_LEFT);

        Form area = shownForm();
        assertEquals("\u8bf7\u9009\u62e9\u6e38\u620f\u533a\u57df", area.get(0).getLabel());
        // Entry 1 of choice group 0 picks the area; the server list then arrives in the next Form.
        choose(0, 1);
        command(OK);
        waitFor("the server Form", () -> shownFormLabel().equals("\u8bf7\u9009\u62e9\u6e38\u620f\u670d\u52a1\u5668"));
        assertEquals("\u71d5\u5c71", ((ChoiceGroup) shownForm().get(0)).getString(0));
        command(OK);
        fillForm("pcuser");
        command(OK);
        waitFor("the result (ValiProp)", () -> canvas.subState == 25);
        // The dialog wraps the line where its width ends.
        assertTrue(String.join("", screenText(canvas)).contains("\u4f20\u4e16\u9053\u51772\u4e0a\u4f20\u6210\u529f\uff0c\u8bf7\u5230\u7535\u8111\u4e16\u754c\u4e2d\u627e\u8001\u5175\u6362\u53d6\u9053\u5177"));
        assertEquals("the token is used", 0, itemCount("999"));
        pressKey(SOFT_RIGHT);
        waitFor("the result closed", () -> canvas.subState == -1);
    }

    private static String shownFormLabel() {
        // Returns an empty label instead of failing while something other than a Form is current,
        // so the wait above can poll before the Form appears.
        return host().getCurrent() instanceof Form ? ((Form) host().getCurrent()).get(0).getLabel() : "";
    }
}
