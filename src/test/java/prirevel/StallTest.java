/*
 * Plays both sides of a stall between Ann on the canvas and Bob, an OtherRole sending raw frames.
 * Ann opens a stall of two potions at 30, and Bob lists it and buys one. Ann then sees the sale
 * reported along with her money and counts changing, and closes the stall. Bob opens his own stall
 * of two potions at 10, and Ann buys one through the stall list; Bob receives the sale.
 */
package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.game.GameWorld;
import app.game.entity.Record;

/**
 * Stalls: 区域/摆摊 -> name, price and count -> 81, the sale icon, a sale
 * reported (86), -7 reopens the stall -> 87 closes it; 区域/购买 -> 83 -> 84 -> amount -> 85.
 */
public class StallTest extends GameHarness {
    @Test
    public void aStallIsSetUpSoldFromAndClosedAndAnotherPlayersStallIsBoughtFrom() throws Exception {
        GameCanvasView canvas = enterWorld("ann1", "pw1", "Ann");
        OtherRole bob = new OtherRole("bob1", "Bob");

        openMenu(canvas, 1, 4); // 区域/摆摊 -> Form mode 73
        fillForm("Shop");
        command(OK);
        waitFor("the shelf (panel 74)", () -> canvas.subState == 63);
        assertEquals("the bag's potions first", "801", ((Record) canvas.hud.shelfItems.elementAt(0)).getData());
        pressKey(FIRE); // Form mode 70: price, count
        fillForm("30", "3");
        command(OK);
        assertEquals("\u4f60\u6ca1\u6709\u90a3\u4e48\u591a\u9053\u5177", dismissAlert()); // more than carried
        fillForm("30", "2");
        command(OK);
        waitFor("the shelf again (68)", () -> canvas.subState == 63 && host().getCurrent() == canvas);
        pressKey(SOFT_LEFT); // 81
        waitFor("the stall open", () -> canvas.saleIconShown && canvas.subState == -1);
        assertTrue("the sale icon", screenText(canvas).contains("\uffe5"));

        OtherRole.Frame stalls = OtherRole.find(bob.send(83, "bob1", "Bob", "1", 0, 0), 83);
        assertEquals(1, stalls.in.readInt());
        assertEquals("Ann", stalls.str());
        assertEquals("Shop", stalls.str());
        // The frame names Ann and the potion code 801 with 30 and 1, the price and an amount; a
        // reply status of 0 is what the test requires.
        OtherRole.Frame bought = OtherRole.find(bob.send(85, "bob1", "Bob", "1", "Ann", "801", 30, 1, 0, 0), 85);
        assertEquals(0, bought.status);
        waitFor("the sale reported (86)", () -> canvas.hud.queue.contains("Bob \u8d2d\u4e70\u4e86\u4f60\u7684\u9053\u5177 \u91d1\u521b\u836f1!"));
        // 30 for the sold potion takes the money from 200 to 230.
        assertEquals("money", 230, GameWorld.getInstance().player.maxRange);
        // Two potions went on the shelf and one was sold, so the first shelf description reads 1.
        assertEquals("left on the shelf", "1", canvas.hud.descriptions[0]);
        assertEquals("left in the bag", 1, itemCount("801"));

        pressKey(SOFT_RIGHT); // the running stall (69)
        waitFor("the running stall", () -> canvas.subState == 63);
        pressKey(SOFT_LEFT); // 87
        waitFor("the stall closed", () -> !canvas.saleIconShown && canvas.subState == -1);

        OtherRole.Frame items = OtherRole.find(bob.send(17, "bob1", "Bob"), 17); // Bob sets up a stall: his potions
        long potionUid = 0;
        // Each entry of Bob's item reply is a uid, a code string and 12 more bytes; the uid of the
        // entry coded 801 is kept for his stall frame.
        for (int i = items.in.readInt(); i > 0; i--) {
            long uid = items.in.readLong();
            if (items.str().equals("801")) potionUid = uid;
            items.in.skipBytes(12);
        }
        // Bob's stall, named Bobs, offers that potion at 10, two of them, which is why the amount
        // Form below refuses 3.
        assertEquals(0, OtherRole.find(bob.send(81, "bob1", "Bob", "1", 0, 0, "Bobs", 1, potionUid, "801", 10, 2), 81).status);

        openMenu(canvas, 1, 5); // 区域/购买 -> 83 -> the stalls (71)
        waitFor("the stall list", () -> canvas.subState == 63 && canvas.stallPanelReady);
        assertEquals("[Bob]", java.util.Arrays.toString(canvas.hud.firstColumn));
        pressKey(FIRE); // 84 -> his goods (72)
        waitFor("his goods", () -> (Integer) field(canvas.stallPanel, "mode") == 72);
        assertEquals(1, canvas.hud.sellList.size());
        pressKey(FIRE); // Form mode 81: amount
        fillForm("3");
        command(OK);
        assertEquals("\u5356\u5bb6\u6ca1\u6709\u8fd9\u4e48\u591a\u9053\u5177", dismissAlert()); // more than offered
        fillForm("1");
        command(OK); // 85
        waitFor("bought (tip 24)", () -> canvas.tipCode == 24);
        // One potion at 10 takes Ann's 230 to 220, and her bag count goes from 1 to 2.
        assertEquals("money", 220, GameWorld.getInstance().player.maxRange);
        assertEquals("in the bag", 2, itemCount("801"));
        OtherRole.Frame sale = OtherRole.find(bob.await(86), 86);
        assertEquals(1, sale.in.readInt());
        assertEquals("Ann", sale.str());
    }
}
