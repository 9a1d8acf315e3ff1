/*
 * Follows the stone game on one role. The role enters with 5 stones, pays one to enter map 901,
 * and stakes a stone with the stake NPC. It then wins the guard fight and bets on the guess panel.
 * stones() reads the player's stone count after each step, so every cost and payout is checked as
 * a change in that count.
 */
package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.game.GameWorld;

/**
 * The stone game (天关): the stones (120 at world entry); NPC 天关使者 -> 进入天关 -> 是 (124,
 * map 901); the stake NPC -> stake (96; not more than the stones); the guard fight (monster "902",
 * decided by 96's table) -> 你赢得了N宝石 -> 接受 -> the guess panel -> 开始 (121) -> the bet result.
 */
public class StoneGameTest extends GameHarness {
    @Test
    public void aStakeIsFoughtForAndBetOnTheScroll() throws Exception {
        GameCanvasView canvas = enterWorld("sam1", "pw1", "Sam");
        waitFor("the stone total (120)", () -> stones() == 5);
        walkUntil(canvas, Canvas.LEFT, "the player walks left", () -> playerX() <= 210);
        walkUntil(canvas, Canvas.DOWN, "the Sky Pass NPC's menu", () -> canvas.subState == 20);
        pressKey(FIRE);
        assertTrue(screenText(canvas).contains("\u8fdb\u5165\u5929\u5173\u9700\u8981\u6d88"));
        pressKey(RIGHT);
        pressKey(FIRE);
        waitFor("the Sky Pass (152, 124)", () -> "901".equals(canvas.mapId) && canvas.gameStage == 2 && canvas.subState == 11);
        pressKey(SOFT_RIGHT);   // its rules page
        assertEquals("the entry costs a stone", 4, stones());

        // a stake above the stones is refused (tip 31); then one stone
        walkUntil(canvas, Canvas.UP, "the stake NPC's list", () -> canvas.subState == 20);
        // Four DOWN presses pick a row whose stake exceeds the 4 stones held, and the refusal
        // leaves the count at 4.
        for (int i = 0; i < 4; i++) pressKey(DOWN);
        pressKey(FIRE);
        assertTrue(screenText(canvas).contains("\u5269\u4f59\u5b9d\u77f3\u4e0d\u8db3"));
        assertEquals(4, stones());
        walkUntil(canvas, Canvas.DOWN, "the player steps back", () -> playerY() >= 100);
        walkUntil(canvas, Canvas.UP, "the stake NPC's list", () -> canvas.subState == 20);
        // The top row stakes one stone: betStones becomes 1 and the count falls from 4 to 3.
        pressKey(FIRE);
        assertEquals(1, canvas.hud.betStones);
        assertEquals(3, stones());

        // guard slot 0 at tile (6,9) falls (96's table)
        walkUntil(canvas, Canvas.DOWN, "the player walks down", () -> playerY() >= 200);
        walkUntil(canvas, Canvas.LEFT, "the guard fight (96)", () -> canvas.screenState == 2);
        waitForTurn(canvas);
        // Capped at 20 rounds, so a fight that never ends fails at the wait below instead of
        // looping forever.
        for (int round = 0; round < 20 && canvas.screenState == 2; round++) {
            pressKey(FIRE);
            waitForTurn(canvas);
        }
        waitFor("the world", () -> canvas.screenState == 9);
        // The win message is built around 2, the stones won for the stake of 1.
        assertTrue(screenText(canvas).contains("\u4f60\u8d62\u5f97\u4e86" + 2 + "\u5b9d\u77f3\uff0e"));
        pressKey(FIRE);
        assertEquals("the guess panel", 66, canvas.subState);
        pressKey(SOFT_LEFT);   // 平比, 男
        waitFor("the bet result (121)", () -> canvas.showBetResult);
        List<String> shown = screenText(canvas);
        // The test does not fix the bet's outcome, so betOutcome picks which branch is checked. A
        // win adds 3 to the 3 stones held, giving 6; a loss leaves 3.
        if ((Integer) field(canvas, "betOutcome") == 1) {
            assertTrue(shown.toString(), shown.contains("\u4e86" + 3 + "\u5b9d\u77f3\uff0e"));
            assertEquals("the stake's 2 stones at 平比 gave 3", 6, stones());
        } else {
            assertTrue(shown.toString(), shown.contains("\u4f60\u8f93\u4e86\uff01\u8bf7\u518d\u63a5"));
            assertEquals(3, stones());
        }
        pressKey(SOFT_RIGHT);
        assertTrue(!canvas.showBetResult);
    }

    private static int stones() {
        return GameWorld.getInstance().player.stones;
    }
}
