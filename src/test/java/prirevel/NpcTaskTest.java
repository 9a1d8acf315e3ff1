/*
 * Walks one role to the town's NPCs and drives their menus. The three tests run in name order,
 * since each starts where the last left the role and its tasks. walkUntil moves the role until
 * touching an NPC opens the menu slot (subState 20), and quantityScreen's screenId tells which
 * NPC's menu it is. taskDialog's mode, message and listItems show what a choice answered. Task
 * progress is read from the player's routeNodes and pending lists and from the world's questList.
 */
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
import app.game.Task;

/** Touching the town's NPCs opens their menu (UseItemPanel): the healer heals, the elder gives and takes a task. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcTaskTest extends GameHarness {
    private static GameCanvasView canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = enterWorld("nina1", "pw1", "Nina");
    }

    /** Healer (contact code 6 -> menu 18): 治疗 fills the HP; her task needs level 5, so 谈话 offers none: her own words. */
    @Test
    public void a_theHealerHealsAndOffersNoTaskBelowItsLevel() throws Exception {
        // HP is lowered first so healing has something to restore; the assert compares with maxHp
        // rather than a fixed value.
        GameWorld.getInstance().player.hp = 10;
        // The path runs up past the pond, left to below the healer, then up into her, which opens
        // her menu.
        walkUntil(canvas, Canvas.UP, "above the pond", () -> playerY() <= 200);
        walkUntil(canvas, Canvas.LEFT, "below the healer", () -> playerX() <= 132);
        walkUntil(canvas, Canvas.UP, "the healer's menu", () -> canvas.subState == 20);
        assertEquals(18, field(canvas.quantityScreen, "screenId"));
        pressKey(FIRE);
        assertEquals(GameWorld.getInstance().player.maxHp, GameWorld.getInstance().player.hp);
        // Healing answers with a timed message in subState 25 that closes without a key.
        assertEquals(25, canvas.subState);
        assertEquals("[你的伤口已治愈]", dialogText());
        waitFor("the timed message closes itself", () -> canvas.subState == -1);

        walkUntil(canvas, Canvas.UP, "the healer's menu again", () -> canvas.subState == 20);
        // DOWN selects the second entry, talking.
        pressKey(DOWN);
        pressKey(FIRE);
        // Mode 43 is the NPC's own words, as opposed to a task offer (41) or a hand-in (42).
        assertEquals(43, field(canvas.taskDialog, "mode"));
        assertEquals("[受伤了就来找我]", dialogText());
        pressKey(SOFT_RIGHT);
        assertEquals(-1, canvas.subState);
    }

    /** Elder (code 7 -> menu 33): 谈话 offers 除鹿, OK accepts it (31); with 3 kills it is handed in (30). */
    @Test
    public void b_theElderGivesATaskAndTakesItBack() throws Exception {
        GameWorld world = GameWorld.getInstance();
        walkUntil(canvas, Canvas.RIGHT, "below the elder", () -> playerX() >= 312);
        walkUntil(canvas, Canvas.UP, "the elder's menu", () -> canvas.subState == 20);
        assertEquals(33, field(canvas.quantityScreen, "screenId"));
        pressKey(FIRE);
        assertEquals(41, field(canvas.taskDialog, "mode"));
        assertEquals("除鹿", field(canvas.taskDialog, "message"));
        // The offered task is kept so it can be followed through the lists after it is accepted.
        Task task = (Task) field(canvas.taskDialog, "task");
        pressKey(FIRE);
        waitFor("the accepted task (31)", () -> canvas.subState == -1 && world.player.routeNodes.contains(task));
        // Accepting puts the task in routeNodes and takes it out of questList.
        assertFalse(world.questList.contains(task));

        walkUntil(canvas, Canvas.UP, "the elder's menu again", () -> canvas.subState == 20);
        pressKey(FIRE);
        // While the task is unfinished, talking shows its description instead of the hand-in.
        assertEquals("not yet done: the task's description", "[还没杀够三只鹿]", dialogText());
        pressKey(SOFT_RIGHT);

        task.setState(3); // the kill count three won fights leave (FightScene counts them)
        walkUntil(canvas, Canvas.UP, "the elder's menu once more", () -> canvas.subState == 20);
        pressKey(FIRE);
        assertEquals(42, field(canvas.taskDialog, "mode"));
        assertEquals("[辛苦了]", dialogText());
        pressKey(FIRE);
        // Handing in moves the task from routeNodes to pending, which the next assert confirms.
        waitFor("the handed-in task (30)", () -> canvas.subState == -1 && world.player.pending.contains(task));
        assertFalse(world.player.routeNodes.contains(task));
    }

    /** With three active tasks no NPC offers another: the smith's 谈话 shows the full task list. */
    @Test
    public void c_threeActiveTasksFillTheTaskList() throws Exception {
        GameWorld world = GameWorld.getInstance();
        // Fills the list to three with whatever task is at hand: the first of questList, or the
        // handed-in one from pending when questList is empty. The same task may be added more than
        // once, since only the size counts.
        while (world.player.routeNodes.size() < 3)
            world.player.routeNodes.addElement(world.questList.isEmpty() ? world.player.pending.elementAt(0)
                    : world.questList.elementAt(0));
        walkUntil(canvas, Canvas.LEFT, "below the smith", () -> playerX() <= 222);
        walkUntil(canvas, Canvas.UP, "the smith's menu", () -> canvas.subState == 20);
        assertEquals(19, field(canvas.quantityScreen, "screenId"));
        // Two DOWNs reach the talk entry, third in the smith's menu.
        pressKey(DOWN);
        pressKey(DOWN);
        pressKey(FIRE);
        assertEquals("[你的任务栏已满，请先做目前的任务吧，好运！~~~]", dialogText());
        pressKey(SOFT_RIGHT);
        assertTrue(canvas.subState == -1);
    }

    private static String dialogText() {
        // listItems is turned into text by its toString and the separators are dropped, giving one
        // bracketed string such as the healer's reply.
        return String.valueOf(field(canvas.taskDialog, "listItems")).replace(", ", "");
    }
}
