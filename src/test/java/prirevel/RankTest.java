package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Ranking: the world entry asks for the rank list (122), which the rank slot (subState 19,
 * RankScreen) draws. No key or menu of the program opens that slot (GameCanvasView.openRank has no
 * caller), so the test calls the hub's opener.
 */
public class RankTest extends GameHarness {
    @Test
    public void theRankListOfTheWorldEntryIsDrawnInTheRankSlot() throws Exception {
        GameCanvasView canvas = newAccountWithRole("rex1", "pw1", "Rex");
        createRole(canvas, "Rob");
        // Level 3 is meant to put Rob ahead of Rex, which the indexOf check relies on.
        assertTrue(standIns.setLevel("Rob", 3));
        chooseRole(canvas, 0);
        // The list arrives after entering the world, so its size is polled rather than read once.
        waitFor("the rank list (122)", () -> canvas.hud.rankList.size() == 2);

        canvas.openRank();
        List<String> shown = screenText(canvas);
        assertTrue(shown.toString(), shown.containsAll(List.of("\u6392 \u884c", "Rob", "3", "Rex", "\u79bb\u7ebf")));
        // screenText keeps the drawing order, so the earlier index is the higher rank.
        assertTrue("by level: Rob first", shown.indexOf("Rob") < shown.indexOf("Rex"));
        pressKey(SOFT_RIGHT);
        assertEquals(-1, canvas.subState);
    }
}
