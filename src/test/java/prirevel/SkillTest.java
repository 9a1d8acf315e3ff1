package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.GameWorld;

/** Issue 10, skills: the list (个人/技能, SkillScreen), learning from a skill book (21), a level up (22). */
public class SkillTest extends GameHarness {
    private static GameCanvasView canvas;

    @BeforeClass
    public static void start() throws Exception {
        fixHostSpriteCollisions();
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
        openMenu(canvas, 0, 0);
        waitFor("the bag", () -> canvas.subState == 13);
        pressKey(DOWN);
        pressKey(FIRE);
        pressKey(DOWN);
        pressKey(FIRE);
        assertShows(canvas, "你学会了技能", "技能书:雷电术");
        waitFor("the new skill (21)", () -> GameWorld.getInstance().player.events.size() == 2);
        Thread.sleep(1200);
        pressKey(SOFT_RIGHT);
        waitFor("the world", () -> canvas.subState == -1);
        openMenu(canvas, 0, 4);
        waitFor("the skills", () -> canvas.subState == 14);
        assertShows(canvas, "烈火剑", "MP 3", "雷电术", "MP 5");
        pressKey(SOFT_RIGHT);
        // 烈火剑 rises after 10 uses (the stand-in's count for level 1): fight deer, always with it.
        if ("1".equals(canvas.mapId)) {
            walkUntil(canvas, Canvas.UP, "row 8", () -> GameWorld.getInstance().player.getY() / 24 == 8);
            walkUntil(canvas, Canvas.RIGHT, "the field (152, 15)", () -> !"1".equals(canvas.mapId));
        }
        for (int uses = 0; uses < 10; ) {
            walkIntoMonster();
            pressKey(RIGHT);
            while (canvas.screenState == 2 && uses < 10) {
                // Slot 1 opens the skills (subState 14), FIRE uses the first one.
                pressKey(FIRE);
                pressKey(FIRE);
                uses++;
                waitFor("the round", () -> canvas.screenState != 2
                        || canvas.fightScene != null && canvas.fightScene.busy == 0 && canvas.fightScene.state == 20);
            }
        }
        waitFor("the level up (22)", () -> ((app.game.entity.Skill) GameWorld.getInstance().player.events.lastElement()).getLevel() == 2);
        // The fight goes on with plain attacks (slot 0) to its end.
        pressKey(LEFT);
        while (canvas.screenState == 2) {
            pressKey(FIRE);
            waitFor("the round", () -> canvas.screenState != 2
                    || canvas.fightScene != null && canvas.fightScene.busy == 0 && canvas.fightScene.state == 20);
        }
        waitFor("the world", () -> canvas.screenState == 9 && canvas.subState == -1);
        // The risen skill now comes second: level 2, its MP cost one higher.
        openMenu(canvas, 0, 4);
        waitFor("the skills", () -> canvas.subState == 14);
        assertShows(canvas, "雷电术", "MP 5", "烈火剑", "MP 4");
        pressKey(DOWN);
        pressKey(FIRE);
        assertShows(canvas, "技能等级", "2", "当前修炼度", "0%");
    }

    /** Walks by the arrows onto the first live monster of the field until the fight opens (as FightTest does). */
    private static void walkIntoMonster() throws Exception {
        waitFor("the field's monsters", () -> canvas.screenState == 9 && canvas.gameStage == 2
                && GameWorld.getInstance().monsterGroup != null);
        long end = System.currentTimeMillis() + 30000;
        int held = 0;
        while (canvas.screenState != 2 && System.currentTimeMillis() < end) {
            GameWorld world = GameWorld.getInstance();
            int i = 0;
            while (!world.monsterGroup.activeFlags[i]) i++;
            int dx = world.monsterGroup.posX[i] - world.player.getX(), dy = world.monsterGroup.posY[i] - 16 - world.player.getY();
            int action = Math.abs(dx) < 5 && Math.abs(dy) < 5 ? Canvas.DOWN
                    : Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Canvas.RIGHT : Canvas.LEFT) : (dy > 0 ? Canvas.DOWN : Canvas.UP);
            int key = canvas.getKeyCode(action);
            if (key != held) {
                if (held != 0) host().keyReleased(held);
                host().keyPressed(key);
                held = key;
            }
            Thread.sleep(20);
        }
        if (held != 0) host().keyReleased(held);
        settle();
        assertEquals("the encounter opens the fight", 2, canvas.screenState);
    }
}
