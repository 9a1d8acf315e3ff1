/*
 * Buys from and sells to the smith NPC with a role that enters holding 160 money. On the buy
 * screen, SOFT_LEFT asks a 是/否 question per item and takes the price off at once, or refuses with
 * 金钱不足 when money is short. SOFT_RIGHT sends the purchases and closes the shop (subState -1). The
 * sell screen works the same way and adds the sell price. A fresh login then checks that the money
 * and bag kept by standIns match what the client showed.
 */
package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.game.GameWorld;

/** The NPC shop: the smith's 购买 (铁匠铺, 23) and 出售 (24), money and its check. */
public class ShopTest extends GameHarness {
    @Test
    public void theSmithSellsForMoneyAndBuysBack() throws Exception {
        GameCanvasView canvas = enterWithMoney("shop1", "Sho", 160);
        // From the town start: LEFT to the smith's column, UP into him: his menu (UseItemPanel 19).
        walkUntil(canvas, Canvas.LEFT, "the smith's column", () -> playerX() <= 222);
        walkUntil(canvas, Canvas.UP, "the smith's menu", () -> canvas.subState == 20);
        assertShows(canvas, "购买", "出售", "谈话", "离开");
        pressKey(FIRE);
        assertShows(canvas, "铁匠铺", "金钱    160", "1级剑", "1级盔", "80");
        // -6 asks 买入 1级盔? (否 preset); LEFT to 是, -6: the price comes off at once.
        pressKey(DOWN);
        pressKey(SOFT_LEFT);
        assertShows(canvas, "买入", "1级盔?", "是", "否");
        pressKey(LEFT);
        pressKey(SOFT_LEFT);
        assertShows(canvas, "金钱    80");
        // Money equal to the price still buys; then 80 more is too much: 金钱不足, nothing bought.
        pressKey(UP);
        pressKey(SOFT_LEFT);
        pressKey(LEFT);
        pressKey(SOFT_LEFT);
        assertShows(canvas, "金钱    0");
        pressKey(SOFT_LEFT);
        pressKey(LEFT);
        pressKey(SOFT_LEFT);
        assertShows(canvas, "金钱不足", "金钱    0");
        waitFor("the message ends", () -> !(Boolean) field(canvas.shopScreen, "notEnoughMoney"));
        // -7 sends the purchases (23); the reply brings the items and closes the shop.
        pressKey(SOFT_RIGHT);
        waitFor("the purchase (23)", () -> canvas.subState == -1);
        // The player's money is held in maxRange: 160 less two purchases at 80 each leaves 0.
        assertEquals(0, GameWorld.getInstance().player.maxRange);
        // The two items carried from the start, the potion and the skill book named after the
        // relogin, plus the sword and the helmet make 4.
        assertEquals(4, GameWorld.getInstance().player.items.size());
        // Away and back into the smith: 出售 lists the bag at sell prices; sell the helmet (row 2).
        walkUntil(canvas, Canvas.DOWN, "a step away", () -> playerY() > 130);
        walkUntil(canvas, Canvas.UP, "the smith's menu", () -> canvas.subState == 20);
        pressKey(DOWN);
        pressKey(FIRE);
        assertShows(canvas, "出售", "金创药1", "5", "2", "1级盔", "20");
        pressKey(DOWN);
        pressKey(DOWN);
        pressKey(SOFT_LEFT);
        assertShows(canvas, "卖出", "1级盔?");
        pressKey(LEFT);
        pressKey(SOFT_LEFT);
        assertShows(canvas, "金钱    20");
        pressKey(SOFT_RIGHT);
        waitFor("the sale (24)", () -> canvas.subState == -1);
        // Selling the helmet for 20 when holding 0 leaves 20.
        assertEquals(20, GameWorld.getInstance().player.maxRange);
        // The stand-in charged and paid the same: logged in again, the role has 20 and the sword.
        logOut(canvas);
        logIn(canvas, "shop1", "pw");
        chooseRole(canvas, 0);
        assertEquals(20, GameWorld.getInstance().player.maxRange);
        assertEquals("金创药1 技能书:雷电术 1级剑", names(GameWorld.getInstance().player.items));
    }

    static String names(java.util.Vector items) {
        StringBuilder b = new StringBuilder();
        // Single spaces separate the names with none in front: the separator is chosen by whether
        // the builder is still empty.
        for (Object item : items) b.append(b.length() == 0 ? "" : " ").append(((app.game.entity.Record) item).getDescription());
        return b.toString();
    }
}
