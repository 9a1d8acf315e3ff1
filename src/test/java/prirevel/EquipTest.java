package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import app.game.GameWorld;

/** Equipment: wear and take off in the bag (36), the stats with the bonuses, the 装备 view. */
public class EquipTest extends GameHarness {
    @Test
    public void wornEquipmentAddsItsBonusesAndIsKept() throws Exception {
        GameCanvasView canvas = enterWithMoney("equ1", "Equ", 160);
        buyAtTheSmith(canvas, 0, 1);
        // code1 holds the worn sword's uid as text; it is compared later with the timestamp of the
        // record that was taken off.
        long oldSword = Long.parseLong(GameWorld.getInstance().player.code1);
        // Before anything bought is worn, the status shows the base ranges.
        assertEquals("防御：1-3 魔防：1-2", stats(canvas, "防御：", "魔防："));
        // Bag (potion, book, the new sword, the helmet): the helmet's 装备 fills the empty head slot.
        openBag(canvas);
        // Three DOWNs reach row 3, the helmet.
        for (int i = 0; i < 3; i++) pressKey(DOWN);
        pressKey(FIRE);
        pressKey(DOWN);
        assertTrue(screenText(canvas).contains("装备"));
        pressKey(FIRE);
        // The new sword takes the hand; the sword worn before goes back to the bag (taken off).
        pressKey(DOWN);
        pressKey(DOWN);
        // Row 2 is the new sword; its uid is read before equipping moves the rows.
        String newSword = uid(2);
        pressKey(FIRE);
        pressKey(DOWN);
        pressKey(FIRE);
        assertEquals(newSword, GameWorld.getInstance().player.code1);
        // The sword taken off is appended as the bag's last row.
        assertEquals(oldSword, ((app.game.entity.Record) GameWorld.getInstance().player.items.lastElement()).getTimeStamp());
        // -7 leaves; the changed slots go out as 36.
        pressKey(SOFT_RIGHT);
        waitFor("the world", () -> canvas.subState == -1);
        // The base 1-3 and 1-2 plus the helmet's 1-2 and 1-1 give 2-5 and 2-3.
        assertEquals("防御：2-5 魔防：2-3", stats(canvas, "防御：", "魔防："));
        // The stand-in kept the slots: logged in again, the same items are worn, their bonuses on.
        logOut(canvas);
        logIn(canvas, "equ1", "pw");
        chooseRole(canvas, 0);
        assertEquals(newSword, GameWorld.getInstance().player.code1);
        assertEquals("防御：2-5 魔防：2-3", stats(canvas, "防御：", "魔防："));
        // 个人/装备: the slot grid; RIGHT to the helmet, FIRE shows the worn item's values.
        openMenu(canvas, 0, 1);
        waitFor("the equipment", () -> canvas.subState == 18);
        assertShows(canvas, "装 备", "武器:", "1级剑");
        pressKey(RIGHT);
        pressKey(FIRE);
        assertShows(canvas, "头盔:", "1级盔", "需要等级", "防御", "1-2", "魔防", "1-1");
        pressKey(SOFT_RIGHT);
    }

    /**
     * The two ring slots fill in turn; a third ring pushes out the first, whose bonuses come off
     * as the new one's go on. An item above the role's level is refused (你的等级不足).
     */
    @Test
    public void ringsShareTwoSlotsAndLevelsBindEquipment() throws Exception {
        GameCanvasView canvas = enterWithMoney("equ2", "Rin", 440);
        // buyAtTheSmith picks goods by position: three of item 4 and one of item 5.
        buyAtTheSmith(canvas, 4, 4, 4, 5);
        // The base range before any ring is worn.
        assertEquals("魔攻：1-2", stats(canvas, "魔攻："));
        openBag(canvas);
        // Rows: potion, book, 1级戒指 x3 (one stack, one uid), 2级剑. 装备 the rings three times.
        pressKey(DOWN);
        pressKey(DOWN);
        String ring = uid(2);
        String[] ringSlots = new String[3];
        for (int i = 0; i < 3; i++) {
            pressKey(FIRE);
            pressKey(DOWN);
            pressKey(FIRE);
            // Each pass records both ring slots, where 0 means empty.
            ringSlots[i] = GameWorld.getInstance().player.code7 + " " + GameWorld.getInstance().player.code8;
        }
        assertEquals(ring + " 0", ringSlots[0]);
        assertEquals(ring + " " + ring, ringSlots[1]);
        // The third ring pushes out the ring in the first slot, so the pair reads the same as
        // after the second ring.
        assertEquals(ring + " " + ring, ringSlots[2]);
        assertEquals("the pushed-out ring is back in the bag", "金创药1 技能书:雷电术 2级剑 1级戒指", ShopTest.names(GameWorld.getInstance().player.items));
        // The 2级剑 (level 6, row 2) is refused at level 1; the hand keeps its sword.
        String sword = GameWorld.getInstance().player.code1;
        pressKey(DOWN);
        pressKey(DOWN);
        pressKey(FIRE);
        pressKey(DOWN);
        pressKey(FIRE);
        assertShows(canvas, "你的等级不足", "无法装备");
        assertEquals(sword, GameWorld.getInstance().player.code1);
        waitFor("the message closes (30 frames)", () -> !(Boolean) field(canvas.bagScreen, "showMessage"));
        pressKey(SOFT_RIGHT);
        waitFor("the world", () -> canvas.subState == -1);
        // The base 1-2 plus two rings of 1-2 each gives 3-6.
        assertEquals("two rings' bonuses", "魔攻：3-6", stats(canvas, "魔攻："));
    }

    /** The uid of bag row i, as the slot codes hold it. */
    static String uid(int i) {
        return String.valueOf(((app.game.entity.Record) GameWorld.getInstance().player.items.elementAt(i)).getTimeStamp());
    }

    /** 个人/状态 (StatusPanel, 4 rows; DOWN twice shows 攻击 to 魔防): labels with their values, then -7. */
    static String stats(GameCanvasView canvas, String... labels) throws Exception {
        openMenu(canvas, 0, 3);
        waitFor("the status", () -> canvas.subState == 27);
        pressKey(DOWN);
        pressKey(DOWN);
        List<String> shown = screenText(canvas);
        StringBuilder b = new StringBuilder();
        // Each row draws its value, then its label.
        for (String label : labels) b.append(b.length() == 0 ? "" : " ").append(label).append(shown.get(shown.indexOf(label) - 1));
        pressKey(SOFT_RIGHT);
        waitFor("the world", () -> canvas.subState == -1);
        return b.toString();
    }
}
