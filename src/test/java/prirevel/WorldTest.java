package prirevel;

import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import app.command.CommandQueue;
import app.game.GameWorld;
import app.game.PlayerSprite;

/** Issue 5: walking out of a map by key states, and a fight from its start to its result (16). */
public class WorldTest extends GameHarness {
    private static GameCanvasView canvas;

    @BeforeClass
    public static void start() throws Exception {
        fixHostSpriteCollisions();
        canvas = startGame();
        waitFor("the login menu", () -> canvas.screenState == 3);
        enterNewRole(canvas, "erin", "Erin");
    }

    /** Holds a key as the host does (that sets the key states) until the condition holds. */
    private static void hold(int gameAction, String what, BooleanSupplier until) throws InterruptedException {
        int keyCode = canvas.getKeyCode(gameAction);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        try {
            waitFor(what, until);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        }
    }

    @Test
    public void walkingOntoTheTownExitChangesTheMap() throws Exception {
        PlayerSprite player = GameWorld.getInstance().player;
        Object before = GameWorld.getInstance().monsters;
        CommandQueue.getInstance().enqueue(152, "1", "312", "264", null, null, null);
        waitFor("the town's new objects", () -> canvas.gameStage == 2 && GameWorld.getInstance().monsters != null
                && GameWorld.getInstance().monsters != before);
        // The town's exit (script point 41) is the player tile (18, 8); the player is at (312, 264).
        hold(Canvas.UP, "the player walks up to row 8", () -> GameWorld.getInstance().player.getY() / 24 == 8);
        hold(Canvas.RIGHT, "the exit sends the player to map 11 (152, then 15)", () -> "11".equals(canvas.mapId));
        waitFor("map 11 is loaded", () -> "村外".equals(canvas.mapName) && canvas.screenState == 9 && canvas.gameStage == 2);
        assertEquals(48, player.getX());
        assertEquals(192, player.getY());
    }

    @Test
    public void aFightRunsFromItsStartToItsResult() throws Exception {
        GameWorld world = GameWorld.getInstance();
        PlayerSprite player = world.player;
        Object before = world.monsterGroup;
        CommandQueue.getInstance().enqueue(152, "11", "48", "192", null, null, null);
        waitFor("the field's new monster group", () -> canvas.gameStage == 2 && world.monsterGroup != null
                && world.monsterGroup != before && world.monsterGroup.activeFlags[0]);
        int exp = player.score;
        int money = player.maxRange;
        // The encounter, as PlayerSprite.onInput starts it on contact with monster slot 0 (the
        // monsters wander, so walking into one takes a random time): with the game loop paused,
        // the slot becomes the target and the fight scene opens.
        Prirevel.instance.loop.pause();
        Thread.sleep(150);
        player.targetIndex = 0;
        player.savedX = player.getX();
        player.savedY = player.getY();
        canvas.openFightScene();
        Prirevel.instance.loop.resume();
        assertEquals(2, canvas.screenState);
        // Attack (menu slot 0) until the fight ends and the world is back.
        long end = System.currentTimeMillis() + 60000;
        while (canvas.screenState != 9 && System.currentTimeMillis() < end) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(canvas.getKeyCode(Canvas.FIRE));
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(canvas.getKeyCode(Canvas.FIRE));
            Thread.sleep(200);
        }
        assertEquals(9, canvas.screenState);
        // The result (16) went out and its reply was read: the deer gives 20 exp and 12 money.
        waitFor("the fight result (16)", () -> GameWorld.getInstance().player.score == exp + 20);
        assertEquals(money + 12, player.maxRange);
    }
}
