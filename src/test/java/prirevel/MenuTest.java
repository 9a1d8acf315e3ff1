/*
 * Walks the two in-game menus with one role that enters the world once for the whole class. The
 * tests run in name order because the second starts where the first leaves the role. start also
 * copies System.err into a buffer, and every test ends by asserting the buffer is empty, so any
 * exception the game loop prints while drawing fails the test that opened that screen. leave is
 * the common exit: it waits a few frames, presses the closing key and checks that the world is
 * back with no tip showing.
 */
package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game menu (-7), the main menu (-6) with its closed entries, and the screens it opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
    private static GameCanvasView canvas;
    /** What the game loop prints to System.err: an exception thrown while a frame is drawn. */
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        canvas = enterWorld("mia1", "pw1", "Mia");
        // The stream in place is kept so output still reaches the console as well as the buffer.
        PrintStream err = System.err;
        System.setErr(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                errors.write(b);
                err.write(b);
            }
        }, true));
    }

    /** -7: 返回游戏 closes the menu, 返回城镇 sends the role to (312, 264) of map 1 (152, 15). Pausing opens it: SessionTest. */
    @Test
    public void a_theGameMenuResumesAndReturnsToTown() throws Exception {
        // SOFT_RIGHT opens the game menu (subState 17), and FIRE on its first entry resumes play.
        pressKey(SOFT_RIGHT);
        assertEquals(17, canvas.subState);
        pressKey(FIRE);
        assertEquals(-1, canvas.subState);

        // Moving left first makes the return visible: the role must come back to x 312 rather than
        // simply stay there.
        walkUntil(canvas, Canvas.LEFT, "a few steps", () -> playerX() <= 282);
        pressKey(SOFT_RIGHT);
        // DOWN selects the second entry, the return to town.
        pressKey(DOWN);
        pressKey(FIRE);
        // The move completes in later frames, so all four conditions are polled together.
        waitFor("the town's start again", () -> playerY() == 264 && playerX() == 312 && canvas.gameStage == 2 && canvas.subState == -1);
        assertEquals("1", canvas.mapId);
        assertEquals("", errors.toString());
    }

    /** -6: entries marked as not open (属性, 设置) show their tip; 状态, 帮助, 客服, 关于 open, draw and return; the settings slot. */
    @Test
    public void b_theMainMenuOpensItsScreens() throws Exception {
        openMenu(canvas, 0, 2); // 个人/属性
        assertTrue("此功能暂不开放", (Boolean) field(canvas.mainMenuScreen, "showTip"));
        // Two presses are needed before subState is back at -1: one for the tip and one for the
        // menu.
        pressKey(SOFT_RIGHT);
        pressKey(SOFT_RIGHT);
        assertEquals(-1, canvas.subState);

        openMenu(canvas, 0, 3); // 个人/状态
        assertEquals(27, canvas.subState);
        // Index 8 of the status screen's values holds the starting town's map name.
        assertEquals("新手村", ((String[]) field(canvas.infoScreen, "values"))[8]);
        leave(SOFT_RIGHT);

        openMenu(canvas, 7, 0); // 系统/设置 is marked as not open
        assertTrue("此功能暂不开放", (Boolean) field(canvas.mainMenuScreen, "showTip"));
        pressKey(SOFT_RIGHT);
        pressKey(SOFT_RIGHT);
        // The settings slot (subState 23) has no opener in the program: the hub's own opener is called.
        canvas.openSettings();
        pressKey(RIGHT); // player names 名称, OK
        leave(SOFT_LEFT);
        // The setting chosen with RIGHT and confirmed with SOFT_LEFT shows up as hudToggle being
        // true.
        assertTrue("the player's name is drawn", canvas.hudToggle);

        openMenu(canvas, 7, 2); // 系统/帮助
        assertEquals(11, canvas.subState);
        pressKey(DOWN);
        // Help draws through roleScreen's pages; DOWN turning to pageIndex 1 shows the screen took
        // the key.
        assertEquals(1, field(canvas.roleScreen, "pageIndex"));
        leave(SOFT_RIGHT);

        openMenu(canvas, 7, 3); // 系统/客服
        assertEquals(10, canvas.subState);
        pressKey(DOWN);
        // Customer service uses skillScreen's pages in the same way.
        assertEquals(1, field(canvas.skillScreen, "pageIndex"));
        leave(SOFT_RIGHT);

        openMenu(canvas, 7, 4); // 系统/关于
        assertEquals(16, canvas.subState);
        leave(SOFT_RIGHT);
        assertEquals("", errors.toString());
    }

    /** Lets the open screen draw a few frames, then leaves it with the key: back in the world. */
    private static void leave(int key) throws InterruptedException {
        // Sleeping 200 ms lets the game loop draw the screen several times, so any drawing error
        // reaches the buffer before the screen is left.
        Thread.sleep(200);
        pressKey(key);
        assertEquals(-1, canvas.subState);
        assertFalse(canvas.showTip);
    }
}
