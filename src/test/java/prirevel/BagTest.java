/*
 * Plays the bag through key presses on a role given money by enterWithMoney, checking the drawn
 * text with assertShows and the player's state in GameWorld. The first test describes, uses and
 * drops the potion, then learns from the book until the bag is empty. After logging out and in, it
 * checks that the server kept the empty bag. The second test buys equipment up to 21 rows, checks
 * the full-bag subState 28 and the reopened bag at 13, and checks that dropping back to 20 rows
 * clears bagFull and returns to the world.
 */
package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import app.game.GameWorld;

/** The bag (个人/道具, ItemScreen): list, description, use and drop (27), a message as the last item goes, the full-bag prompt. */
public class BagTest extends GameHarness {
    @Test
    public void theBagListsDescribesUsesAndDropsItems() throws Exception {
        GameCanvasView canvas = enterWithMoney("bag1", "Bag", 200);
        openBag(canvas);
        assertShows(canvas, "道 具", "2/20", "金钱    200", "金创药1", "2", "技能书:雷电术");
        // FIRE opens the item menu (描述 使用 丢弃 取消); FIRE on 描述 shows the item table's description.
        pressKey(FIRE);
        pressKey(FIRE);
        assertShows(canvas, "描述", "使用", "丢弃", "取消", "恢复生命30点");
        // -7 closes the description (the menu stays). Hurt (as after a fight), 使用 heals the
        // potion's 30 and takes one potion.
        pressKey(SOFT_RIGHT);
        GameWorld.getInstance().player.setHp(20);
        pressKey(DOWN);
        pressKey(FIRE);
        // 20 hp plus the potion's 30 gives 50.
        assertEquals(50, GameWorld.getInstance().player.hp);
        // 丢弃 asks first (否 is preset); LEFT to 是, FIRE drops the last potion.
        pressKey(FIRE);
        pressKey(DOWN);
        pressKey(DOWN);
        pressKey(FIRE);
        assertShows(canvas, "丢弃 金创药1?", "是", "否");
        pressKey(LEFT);
        pressKey(FIRE);
        // The count falls from 2/20 to 1/20 because the potion's row goes with its last unit.
        assertShows(canvas, "1/20", "技能书:雷电术");
        // 使用 on the book, now the last item, teaches its skill (21): the message is timed with the
        // bag empty, and then the bag takes keys again.
        pressKey(FIRE);
        pressKey(DOWN);
        pressKey(FIRE);
        assertShows(canvas, "你学会了技能", "0/20");
        waitFor("the message closes (30 frames)", () -> !(Boolean) field(canvas.bagScreen, "showMessage"));
        // FIRE on the empty bag opens no menu, so -7 still leaves
        pressKey(FIRE);
        pressKey(FIRE);
        // -7 leaves and sends the used and the dropped potion and the book as 27; the stand-in keeps it.
        pressKey(SOFT_RIGHT);
        waitFor("the world", () -> canvas.subState == -1);
        logOut(canvas);
        logIn(canvas, "bag1", "pw");
        chooseRole(canvas, 0);
        openBag(canvas);
        List<String> shown = screenText(canvas);
        // Checks the whole drawn text rather than using assertShows, because it asserts that
        // something is absent.
        assertTrue(shown.toString(), shown.contains("0/20") && !shown.contains("金创药1"));
        pressKey(SOFT_RIGHT);
    }

    /**
     * Equipment bought in a shop takes a bag row each, and the shop lets a kind already carried in
     * even when the bag holds 20 rows. Over 20, leaving the bag shows 物品满，整理行囊 and the next
     * key opens the bag again, until a 27 reply finds 20 rows or fewer.
     */
    @Test
    public void aBagOverTwentyRowsAsksToBeTidied() throws Exception {
        GameCanvasView canvas = enterWithMoney("bag2", "Ful", 1880);
        // Three rounds of six smith items plus one more make 19 new rows, and with the potion and
        // the book that gives 21.
        for (int visit = 0; visit < 3; visit++) buyAtTheSmith(canvas, 0, 1, 2, 3, 4, 5);
        buyAtTheSmith(canvas, 0);
        assertEquals(21, GameWorld.getInstance().player.items.size());
        openBag(canvas);
        assertShows(canvas, "21/20");
        pressKey(SOFT_RIGHT);
        assertEquals(28, canvas.subState);
        assertShows(canvas, "物品满，整理行囊");
        // The next key opens the bag and then acts in it: DOWN selects row 1, the skill book.
        pressKey(DOWN);
        assertEquals(13, canvas.subState);
        // Drop the book (a single, so its row goes), then leave: 27's reply finds 20 rows.
        pressKey(FIRE);
        pressKey(DOWN);
        pressKey(DOWN);
        pressKey(FIRE);
        pressKey(LEFT);
        pressKey(FIRE);
        pressKey(SOFT_RIGHT);
        // Waits for the pending request list to empty, so the 27 reply has been handled before the
        // rows are counted.
        waitFor("27 is answered", () -> game.client.net.ConnectionManager.getInstance().pendingRequests.size() == 0);
        settle();
        assertEquals(20, GameWorld.getInstance().player.items.size());
        // The role is back in the world with bagFull cleared, since 20 rows no longer exceed the
        // limit.
        assertEquals(-1, canvas.subState);
        assertFalse(canvas.bagFull);
    }
}
