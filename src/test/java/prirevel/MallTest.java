package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Mobile mall (手机商城): 传世/商城 -> FIRE marks goods -> -6 buys them (106) with yuanbao. */
public class MallTest extends GameHarness {
    @Test
    public void goodsAreBoughtOnlyWithEnoughYuanbao() throws Exception {
        GameCanvasView canvas = enterWorld("mia1", "pw1", "Mia");
        List<String> mall = buyLeopardFood(canvas);
        // The marked list must hold the mall's title, the item's name, its price of 8 and the mark
        // drawn beside a chosen item.
        assertTrue(mall.toString(), mall.containsAll(List.of("\u624b\u673a\u5546\u57ce", "\u8c79\u7cae", "8", "\u25a0")));
        waitFor("the refusal (255)", () -> canvas.tipCode == 14);
        assertTrue(screenText(canvas).contains("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3"));
        assertEquals("nothing is bought", 0, itemCount("931"));
        // The refused attempt must leave the balance untouched at 0.
        assertEquals(0, standIns.yuanbao("mia1"));

        // A balance of 8, the price, leaves 0 after one purchase, which the last assert checks.
        assertTrue(standIns.setYuanbao("mia1", 8));
        pressKey(FIRE);
        buyLeopardFood(canvas);
        waitFor("the purchase (106)", () -> canvas.tipCode == 24);
        assertTrue(screenText(canvas).contains("\u8d2d\u4e70\u6210\u529f"));
        assertEquals("the food is in the bag", 1, itemCount("931"));
        assertEquals("the yuanbao are spent", 0, standIns.yuanbao("mia1"));
    }

    /** 传世/商城, DOWN to 豹粮 (row 4, 8 yuanbao), FIRE marks it, -6 buys; returns what the marked list showed. */
    static List<String> buyLeopardFood(GameCanvasView canvas) throws Exception {
        openMenu(canvas, 6, 0);
        waitFor("the mall", () -> canvas.subState == 64);
        // Four DOWNs move the cursor from the first row to the food.
        for (int i = 0; i < 4; i++) pressKey(DOWN);
        pressKey(FIRE);
        // The text is taken after marking and before the buy key, so callers see the list as
        // marked.
        List<String> shown = screenText(canvas);
        pressKey(SOFT_LEFT);
        return shown;
    }
}
