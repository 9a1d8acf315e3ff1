/*
 * Checks the nearby player list and one player's equipment, with two extra players made through
 * OtherRole. Cat leaves the world after the list is shown, so the first FIRE takes the refusal
 * path and the second, on Bob, shows his equipment.
 */
package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Other players: 区域/查看 -> 50 -> the player list -> FIRE -> 88 -> his equipment. */
public class PlayersTest extends GameHarness {
    @Test
    public void theNearbyPlayersAreListedAndOnesEquipmentIsShown() throws Exception {
        GameCanvasView canvas = enterWorld("ann1", "pw1", "Ann");
        new OtherRole("bob1", "Bob");
        OtherRole cat = new OtherRole("cat1", "Cat");

        openMenu(canvas, 1, 1); // 区域/查看 -> 50
        waitFor("the player list", () -> canvas.subState == 62);
        // The reply fills the hud's columns: names in firstColumn and each name's value in
        // secondColumn.
        assertEquals("[Bob, Cat]", java.util.Arrays.toString(canvas.hud.firstColumn));
        assertEquals("[1, 1]", java.util.Arrays.toString(canvas.hud.secondColumn));
        // A player who left meanwhile: 88 is refused (8), "玩家不在线" shows and the list stays.
        cat.send(126, "cat1", "Cat");
        pressKey(DOWN);
        pressKey(FIRE);
        waitFor("the offline notice", () -> (Boolean) field(canvas.friendPanel, "showOffline"));
        // UP moves the cursor from Cat back to Bob, first in the list.
        pressKey(UP);
        pressKey(FIRE); // 88 for Bob
        waitFor("his equipment", () -> canvas.subState == 18);
        // Slot 0 holds the weapon, and its data is the item code 1.
        assertEquals("his weapon", "1", canvas.hud.slots[0].getData());
        assertTrue(screenText(canvas).containsAll(java.util.Arrays.asList("Bob", "\u6b66\u5668:", "1\u7ea7\u5251")));
    }
}
