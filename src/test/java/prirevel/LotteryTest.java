package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Sky book and treasure box: bag -> 打开 -> "你要使用N把钥匙" 是 -> keys and book/box used,
 * 119 -> poll 101 (type 115) -> the lottery screen (mall slot, subState 65): the exp wheel for the
 * sky book, the item lottery for a box.
 */
public class LotteryTest extends GameHarness {
    @Test
    public void theSkyBookAndABoxOpenWithKeysIntoTheirLotteries() throws Exception {
        GameCanvasView canvas = newAccountWithRole("lou1", "pw1", "Lou");
        // Item 90 is given twice, 913 once and 951 five times; the counts asserted below start
        // from these amounts.
        assertTrue(standIns.giveItem("Lou", "90", 2) && standIns.giveItem("Lou", "913", 1) && standIns.giveItem("Lou", "951", 5));
        chooseRole(canvas, 0);

        // bag row 2 (after the potions and the skill book): 天书, two keys; the wheel opens again
        // for the second book
        for (int books = 1; books >= 0; books--) {
            open(canvas, "\u4f60\u8981\u4f7f\u7528\uff12\u628a\u94a5\u5319");
            // books counts down from 1 to 0, so after the first book one book and three keys (1 +
            // 2 * 1) remain, and after the second none and one key.
            assertEquals("a book is used", books, itemCount("90"));
            assertEquals("two keys are used", 1 + 2 * books, itemCount("951"));
            pressKey(SOFT_LEFT);
            // The wheel takes the stop key only once stopRequested is set, so the test waits for
            // it rather than pressing at once.
            waitFor("the wheel may be stopped", () -> (Boolean) field(canvas.mallPanel, "stopRequested"));
            pressKey(SOFT_LEFT);
            waitFor("the wheel's result", () -> (Boolean) field(canvas.mallPanel, "showResult"));
            // The expected text is built from the hud's gold value, so the amount shown is checked
            // against what the hud holds rather than a fixed number.
            assertTrue(screenText(canvas).contains("\u83b7\u5f97" + canvas.hud.gold + "\u4e07\u7ecf\u9a8c"));
            // SOFT_RIGHT closes the result before the next round opens the bag again.
            pressKey(SOFT_RIGHT);
        }

        // bag row 2 again: 白银宝箱, one key
        open(canvas, "\u4f60\u8981\u4f7f\u7528" + 1 + "\u628a\u94a5\u5319");
        assertEquals("the box is used", 0, itemCount("913"));
        assertEquals("the last key is used", 0, itemCount("951"));
        pressKey(SOFT_LEFT);
        // The item lottery reports progress in phase instead of the wheel's flags: the stop key
        // waits for 2, the result for 5.
        waitFor("the spin runs", () -> (Integer) field(canvas.mallPanel, "phase") == 2);
        pressKey(SOFT_LEFT);
        waitFor("the lottery's result", () -> (Integer) field(canvas.mallPanel, "phase") == 5);
        assertTrue(screenText(canvas).contains("\u83b7\u5f97\u4e86" + 1 + "\u4ef6\u9053\u5177\u5230"));
    }

    /**
     * Two DOWNs reach the bag's third row, FIRE opens the item's actions, and DOWN then FIRE picks
     * the second action. The prompt must be on screen before RIGHT moves to the confirm choice and
     * FIRE sends it. open returns only once subState is 65, so callers can assert item counts
     * straight away.
     */
    private static void open(GameCanvasView canvas, String prompt) throws Exception {
        openBag(canvas);
        pressKey(DOWN);
        pressKey(DOWN);
        pressKey(FIRE);
        pressKey(DOWN);
        pressKey(FIRE);
        List<String> shown = screenText(canvas);
        assertTrue(shown.toString(), shown.contains(prompt));
        pressKey(RIGHT);
        pressKey(FIRE);
        waitFor("the lottery screen (119, then 101 type 115)", () -> canvas.subState == 65);
    }
}
