package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Blessing (祈福): the NPC 2007's 我要祈福 -> the blessing page -> FIRE: needs holy water (831) and level > 7 -> 97. */
public class BlessingTest extends GameHarness {
    @Test
    public void theBlessingNeedsLevelEightThenGivesAGift() throws Exception {
        GameCanvasView canvas = newAccountWithRole("amy1", "pw1", "Amy");
        assertTrue(standIns.setLevel("Amy", 7) && standIns.giveItem("Amy", "831", 2));
        chooseRole(canvas, 0);

        pray(canvas);
        assertTrue("level 7 is refused (tip 37)", screenText(canvas).contains("\u4f60\u7684\u7b49\u7ea7\u4e0d\u591f"));
        assertEquals("the holy water is kept", 2, itemCount("831"));

        // out to the login menu (game menu 退出游戏), level 8, in again
        logOut(canvas);
        assertTrue(standIns.setLevel("Amy", 8));
        logIn(canvas, "amy1", "pw1");
        chooseRole(canvas, 0);

        pray(canvas);
        waitFor("the blessing's result (97)", () -> canvas.showInfo);
        assertTrue(canvas.infoText, canvas.infoText.startsWith("\u606d\u559c\u4f60\uff0c\u4f60\u7684\u7948\u798f\u4e3a\u4f60\u5e26\u6765\u4e86"));
        assertEquals("all the holy water is taken", 0, itemCount("831"));
        assertEquals(-1, canvas.subState);
    }

    /** From the town's start: UP a little (past the tree at 16,12), RIGHT, DOWN onto 祈福仙子 (17,13); 我要祈福, FIRE. */
    private static void pray(GameCanvasView canvas) throws Exception {
        // Walking stops on coordinates rather than step counts, so frame timing does not change
        // where the player ends up.
        walkUntil(canvas, Canvas.UP, "the player walks up", () -> playerY() <= 250);
        walkUntil(canvas, Canvas.RIGHT, "the player walks right", () -> playerX() >= 420);
        walkUntil(canvas, Canvas.DOWN, "the blessing NPC's menu", () -> canvas.subState == 20);
        assertTrue(screenText(canvas).contains("\u6211\u8981\u7948\u798f"));
        pressKey(FIRE);
        waitFor("the blessing page", () -> canvas.subState == 11);
        pressKey(FIRE);
    }
}
