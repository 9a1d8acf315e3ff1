package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * The PC game's leopard (喂豹): 传世/喂豹 -> 108 -> the list comes with poll 101 (type 116) ->
 * pet panel; FIRE feeds it with leopard food (931) -> 109, the result with poll 101 (type 117).
 */
public class PetTest extends GameHarness {
    @Test
    public void theLeopardIsShownAndFedWithFoodFromTheMall() throws Exception {
        GameCanvasView canvas = enterWorld("pia1", "pw1", "Pia");
        openMenu(canvas, 6, 1);
        waitFor("the pet panel (101 type 116)", () -> canvas.subState == 64);
        List<String> shown = screenText(canvas);
        assertTrue(shown.toString(), shown.containsAll(List.of("\u8c79\u9b54\u77f3", "\u5c0f\u8c79", "1\u7ea7", "( \u9965\u997f )")));

        // no food: the panel offers the mall (是), where the test's yuanbao buy some
        pressKey(FIRE);
        assertTrue(screenText(canvas).contains("\u9053\u5177\u680f\u5df2\u7ecf\u6ca1\u6709\u8c79\u7cae\uff0c"));
        // RIGHT moves to the confirm choice, so the next FIRE opens the mall.
        pressKey(RIGHT);
        pressKey(FIRE);
        assertTrue(screenText(canvas).contains("\u624b\u673a\u5546\u57ce"));
        // The mall is left so buyLeopardFood can open it from the menu, as it expects to.
        pressKey(SOFT_RIGHT);
        // 8 yuanbao pay for exactly one food.
        assertTrue(standIns.setYuanbao("pia1", 8));
        MallTest.buyLeopardFood(canvas);
        waitFor("the food bought", () -> itemCount("931") == 1);

        pressKey(FIRE);
        openMenu(canvas, 6, 1);
        waitFor("the pet panel", () -> canvas.subState == 64);
        pressKey(FIRE);
        waitFor("sent (109)", () -> canvas.tipCode == 21);
        assertEquals("the food is eaten", 0, itemCount("931"));
        waitFor("fed (101 type 117)", () -> canvas.tipCode == 9);
        assertTrue(screenText(canvas).contains("\u5582\u517b\u6210\u529f,\u5269\u4f59\u8c79\u7cae0\u4e2a"));
    }
}
