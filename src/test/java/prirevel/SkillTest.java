/*
 * Uses one role, entered once for the whole class, to check the skills screen (subState 14). Using
 * a skill book from the bag adds 雷电术. Ten uses of 烈火剑 across fights raise it to level 2. Skills
 * are held in the player's events vector, so its size and its last element track the learning and
 * the level.
 */
package prirevel;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.GameWorld;

/** Skills: the list (个人/技能, SkillScreen), learning from a skill book (21), a level up (22). */
public class SkillTest extends GameHarness {
    private static GameCanvasView canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = enterWorld("ski1", "pw1", "Ski");
    }

    @Test
    public void aBookTeachesASkillAndUsesRaiseOne() throws Exception {
        openMenu(canvas, 0, 4);
        waitFor("the skills", () -> canvas.subState == 14);
        List<String> shown = screenText(canvas);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("技 能", "烈火剑", "MP 3")) && !shown.contains("雷电术"));
        pressKey(FIRE);
        assertShows(canvas, "技能等级", "1", "当前修炼度", "0%");
        pressKey(SOFT_RIGHT);
        pressKey(SOFT_RIGHT);
        // Bag row 1 is the book 技能书:雷电术; 使用 teaches it (21) and uses the book up.
        openBag(canvas);
        pressKey(DOWN);
        pressKey(FIRE);
        pressKey(DOWN);
        pressKey(FIRE);
        assertShows(canvas, "你学会了技能", "技能书:雷电术");
        waitFor("the new skill (21)", () -> GameWorld.getInstance().player.events.size() == 2);
        waitFor("the message closes (30 frames)", () -> !(Boolean) field(canvas.bagScreen, "showMessage"));
        pressKey(SOFT_RIGHT);
        waitFor("the world", () -> canvas.subState == -1);
        openMenu(canvas, 0, 4);
        waitFor("the skills", () -> canvas.subState == 14);
        assertShows(canvas, "烈火剑", "MP 3", "雷电术", "MP 5");
        pressKey(SOFT_RIGHT);
        // 烈火剑 rises after 10 uses (the stand-in's count for level 1): fight deer, always with it.
        for (int uses = 0; uses < 10; ) {
            // Each pass starts a fresh fight with a deer; the outer loop repeats only when a fight
            // ends (screenState leaves 2) before ten uses are counted.
            toField(canvas);
            walkIntoMonster(canvas);
            pressKey(RIGHT);
            // Stops at the tenth use even in the middle of a fight, so the level-up wait below can
            // run while the fight is still going.
            while (canvas.screenState == 2 && uses < 10) {
                // Slot 1 opens the skills (subState 14), FIRE uses the first one.
                pressKey(FIRE);
                pressKey(FIRE);
                uses++;
                waitForTurn(canvas);
            }
        }
        // The risen skill is read as the last entry of events, matching its place second on the
        // skills screen afterwards.
        waitFor("the level up (22)", () -> ((app.game.entity.Skill) GameWorld.getInstance().player.events.lastElement()).getLevel() == 2);
        // The fight goes on with plain attacks (slot 0) to its end.
        pressKey(LEFT);
        while (canvas.screenState == 2) {
            pressKey(FIRE);
            waitForTurn(canvas);
        }
        waitFor("the world", () -> canvas.screenState == 9 && canvas.subState == -1);
        // The risen skill now comes second: level 2, its MP cost one higher.
        openMenu(canvas, 0, 4);
        waitFor("the skills", () -> canvas.subState == 14);
        // The MP cost goes from 3 at level 1 to 4 at level 2.
        assertShows(canvas, "雷电术", "MP 5", "烈火剑", "MP 4");
        pressKey(DOWN);
        pressKey(FIRE);
        assertShows(canvas, "技能等级", "2", "当前修炼度", "0%");
    }
}
