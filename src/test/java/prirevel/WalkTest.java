package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.GameWorld;

/** Walking in the town (walls, names, the position poll) and leaving it through its exit and back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest extends GameHarness {
    private static GameCanvasView canvas;
    private static OtherRole olga;

    @BeforeClass
    public static void start() throws Exception {
        canvas = enterWorld("walt", "pw1", "Walt");
    }

    /** Arrows walk 5 px a frame until the wall; FIRE shows the names; the position poll (11) tells the server. */
    @Test
    public void a_arrowsWalkToTheWallAndThePositionReachesTheServer() throws Exception {
        assertEquals(312, playerX());
        assertEquals(264, playerY());
        olga = new OtherRole("olga1", "Olga");
        int[] polls = {0};
        // The feet (frame columns 8-23, rows 29-33) would enter the wall column 0 (x < 24) left of x 17:
        // held on, the player stays there.
        walkUntil(canvas, Canvas.LEFT, "the wall stops the player", () -> playerX() <= 17 && ++polls[0] > 40);
        assertEquals(17, playerX());
        walkUntil(canvas, Canvas.DOWN, "a step down", () -> playerY() >= 274);
        int y = playerY();

        assertFalse(canvas.labelToggle || canvas.hudToggle);
        pressKey(FIRE);
        assertTrue("names shown", canvas.labelToggle && canvas.hudToggle);
        pressKey(FIRE);
        assertFalse(canvas.labelToggle || canvas.hudToggle);

        waitFor("the other player sees Walt where he stands (11 -> 12)", () -> seen("1", 17, y));
    }

    /** Reply 10 to the other player lists Walt on that map with the position the server holds. */
    private static boolean seen(String map, int x, int y) {
        try {
            OtherRole.Frame list = OtherRole.find(olga.send(10, olga.account, olga.name, map), 10);
            for (int n = list.in.readInt(); n > 0; n--) {
                String name = list.str();
                list.str();
                list.str();
                list.str();
                if (name.equals("Walt") && list.in.readInt() == x && list.in.readInt() == y)
                    return true;
            }
            Thread.sleep(500);
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The town's exit (map script point 41, player tile (17, 8)) runs loadmap: 152, 15, and the field
     * is drawn. The walk starts where the elder's contact leaves the player (308,116), an x that
     * steps of 5 never bring to the one x of the tile before the wall.
     */
    @Test
    public void b_theTownExitLeadsToTheField() throws Exception {
        walkUntil(canvas, Canvas.UP, "above the pond", () -> playerY() <= 200);
        walkUntil(canvas, Canvas.RIGHT, "below the elder", () -> playerX() >= 312);
        walkUntil(canvas, Canvas.UP, "the elder's menu", () -> canvas.subState == 20);
        pressKey(SOFT_RIGHT);
        assertEquals(308, playerX());
        walkUntil(canvas, Canvas.DOWN, "row 8", () -> playerY() / 24 == 8);
        walkUntil(canvas, Canvas.RIGHT, "the exit changes the map", () -> !"1".equals(canvas.mapId));
        waitFor("the field is loaded", () -> canvas.screenState == 9 && canvas.gameStage == 2 && canvas.subState == -1);
        assertEquals("\u6751\u5916", canvas.mapName);
        assertEquals(48, playerX());
        assertEquals(192, playerY());
        assertTrue("the field's deer", GameWorld.getInstance().monsterGroup.activeFlags[0]);
        olga.send(15, olga.account, olga.name, canvas.mapId, "3", 48, 240);
        assertTrue("the server moved Walt to the field (15)", seen(canvas.mapId, 48, 192));
        // The field's west exit runs loadmap behind a script condition (if, greater) and leads back
        // beside the town's exit, not onto it: the town stays.
        walkUntil(canvas, Canvas.LEFT, "the field's exit", () -> "1".equals(canvas.mapId));
        waitFor("the town is loaded", () -> canvas.screenState == 9 && canvas.gameStage == 2 && canvas.subState == -1);
        assertEquals(384, playerX());
        Thread.sleep(2000);
        assertEquals("1", canvas.mapId);
    }
}
