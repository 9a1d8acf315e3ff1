/*
 * Plays fights through the real key path and checks the combat rules directly. One role, entered
 * once in @BeforeClass, is shared by all four tests, so each test starts with toField from
 * wherever the previous one left the role. Two tests drive FightScene with pressKey and call
 * waitForTurn between rounds. The rules test builds a bare FightScene and calls its private steps
 * by reflection. The result test feeds hand-built reply frames to GameWorld.readExpPacket and
 * restores the role's values afterwards. Screen checks read either the recorded drawString texts
 * or the canvas's offscreen pixels.
 */
package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.BugbearSprite;
import app.game.GameWorld;
import app.game.PlayerSprite;
import app.game.entity.Record;
import app.game.entity.Skill;
import app.net.PacketReader;
import app.ui.FightScene;

/**
 * A monster group of the stand-in's field (the exit of map 1) is met by walking into it,
 * and the fight (state 2, FightScene) is played by keys: menu slots 0 attack, 1 skill, 2 item,
 * 3 guard, 4 flee (LEFT/RIGHT choose, FIRE confirms).
 */
public class FightTest extends GameHarness {
    /**
     * Shared by every test of this class, so the world, role and map carry over from one test to
     * the next in this JVM.
     */
    private static GameCanvasView canvas;

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class; no test logs out or enters again.
        canvas = enterWorld("fay1", "pw1", "Fay");
    }

    /** Number of pixels of that colour the canvas shows now. */
    private static int pixels(int rgb) throws Exception {
        // Reads GameCanvas's private offscreenBuffer by reflection, the image the frames are drawn
        // into; 176x220 is the same size screenText renders at.
        java.lang.reflect.Field buffer = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        Image screen = (Image) buffer.get(canvas);
        int[] data = new int[176 * 220];
        screen.getRGB(data, 0, 176, 0, 0, 176, 220);
        int n = 0;
        // The mask drops the alpha byte, so rgb is given as 0xRRGGBB; only exact matches count, so
        // blended edge pixels are not included.
        for (int v : data) if ((v & 0xFFFFFF) == rgb) n++;
        return n;
    }

    @Test
    public void aMonsterIsFoughtByKeysToAWinAndComesBackLater() throws Exception {
        // Works from town or field: toField only walks when the map is 1.
        toField(canvas);
        GameWorld world = GameWorld.getInstance();
        // These are the two fields the result (16) raises, as the asserts after the win show:
        // score by monsterGroup.score and maxRange by rewardGold.
        int exp = world.player.score, money = world.player.maxRange;
        walkIntoMonster(canvas);
        // The slot of the monster met; after the win its flag must clear, and later it must be set
        // again.
        int slot = world.player.targetIndex;
        // Drawn: the names over both fighters, the player (/res/playerBoy.png, blue) and the
        // monster (the stand-in's fight sheet, record_bug_cfg rec 2, yellow).
        assertTrue(screenText(canvas).containsAll(java.util.Arrays.asList("Fay", "\u9e7f")));
        assertTrue("the player is drawn", pixels(0x283CC8) > 100);
        assertTrue("the monster is drawn", pixels(0xE6C83C) > 100);

        // Skill: RIGHT to slot 1, FIRE opens the skill list (subState 14), FIRE casts the first skill.
        pressKey(RIGHT);
        // One RIGHT took the cursor from slot 0 to slot 1.
        pressKey(FIRE);
        assertEquals(14, canvas.subState);
        // The cost is read before casting; the first entry of events is the skill that the first
        // FIRE in the list casts.
        int mp = world.player.mp, cost = ((Skill) world.player.events.elementAt(0)).getUseMp();
        pressKey(FIRE);
        // Checked before waitForTurn, so the MP is spent when the skill is cast and not at the end
        // of the round.
        assertEquals("the skill's MP is spent", mp - cost, world.player.mp);
        waitForTurn(canvas);
        // enemyHpLeft is the scene's running HP for the monster; any damage leaves it below the
        // group's full hp.
        assertTrue("the skill hit the monster", (Integer) field(canvas.fightScene, "enemyHpLeft") < world.monsterGroup.hp);

        // Item: slot 2 opens the fight bag (subState 13); FIRE, DOWN to 使用, FIRE drinks the potion (801).
        pressKey(RIGHT);
        // The cursor stayed on slot 1 through the skill round, so one RIGHT reaches slot 2: the
        // menu keeps its slot between rounds.
        pressKey(FIRE);
        assertEquals(13, canvas.subState);
        Record potion = (Record) world.player.items.elementAt(0);
        assertEquals("801", potion.getData());
        // getGroup is the stack's count.
        int potions = potion.getGroup(), hp = world.player.hp;
        pressKey(FIRE);
        pressKey(DOWN);
        pressKey(FIRE);
        assertEquals(potions - 1, potion.getGroup());
        // The expected HP treats the potion's getPrice as the amount healed, capped at maxHp: hp
        // 50, price 30 and maxHp 60 give 60, not 80.
        assertEquals(Math.min(world.player.maxHp, hp + ((app.game.entity.ItemRecord) potion).getPrice()), world.player.hp);
        waitForTurn(canvas);

        // Guard: slot 3 gives the round to the monster, which strikes.
        pressKey(RIGHT);
        // Read after moving to slot 3 but before FIRE, so only this round's strike can lower it.
        hp = world.player.hp;
        pressKey(FIRE);
        waitForTurn(canvas);
        assertTrue("the monster struck", world.player.hp < hp);

        // Attack (slot 0) until the monster falls; the result (16) is sent and its reply read.
        pressKey(LEFT);
        // Three LEFTs go from guard (slot 3) back to attack (slot 0).
        pressKey(LEFT);
        pressKey(LEFT);
        // At most 20 rounds. The cursor stays on attack, so each FIRE attacks again, and the loop
        // stops as soon as the state leaves 2.
        for (int round = 0; round < 20 && canvas.screenState == 2; round++) {
            pressKey(FIRE);
            waitForTurn(canvas);
        }
        waitFor("the world", () -> canvas.screenState == 9);
        // The slot is cleared once the world is back, before the result reply is awaited.
        assertFalse("the defeated monster is gone", world.monsterGroup.activeFlags[slot]);
        // Awaited rather than asserted: the result reply may arrive after the world is shown
        // again.
        waitFor("the result (16)", () -> GameWorld.getInstance().player.score == exp + GameWorld.getInstance().monsterGroup.score);
        assertEquals(money + world.monsterGroup.rewardGold, world.player.maxRange);
        // The summary goes to the HUD's ticker (its queue, or the line it is scrolling).
        assertTrue((canvas.hud.messageQueue.toString() + field(canvas.hud, "currentMessage")).contains("\u4f60\u6740\u6b7b\u4e86:\u9e7f"));
        // processRespawn wakes it after one or two poll cycles (325 frames each).
        // A monster that wanders into the waiting player starts a fight: it is attacked to its end.
        long end = System.currentTimeMillis() + 45000;
        // A deadline loop instead of waitFor: waitFor gives up after 20 s, and any fight that
        // starts meanwhile has to be played out by keys before the respawn can show.
        while (!world.monsterGroup.activeFlags[slot] && System.currentTimeMillis() < end) {
            // FIRE on the kept attack slot fights a wandering monster until the fight ends.
            if (canvas.screenState == 2) {
                pressKey(FIRE);
                waitForTurn(canvas);
            }
            Thread.sleep(100);
        }
        assertTrue("the monster comes back", world.monsterGroup.activeFlags[slot]);
    }

    @Test
    public void aFightIsFledAndAnotherLostBackToTown() throws Exception {
        toField(canvas);
        GameWorld world = GameWorld.getInstance();
        int exp = world.player.score;
        // Remembered to show that fleeing leaves the role on the same map.
        String map = canvas.mapId;
        // Flee: slot 4; a failed try (half the time) gives the monster a strike, then the menu again.
        walkIntoMonster(canvas);
        // Four RIGHTs from slot 0 reach flee.
        for (int i = 0; i < 4; i++) pressKey(RIGHT);
        // Each failed flee brings the menu back with the cursor still on flee; at a half chance,
        // 20 failures in a row come about once in a million fights.
        for (int round = 0; round < 20 && canvas.screenState == 2; round++) {
            pressKey(FIRE);
            waitForTurn(canvas);
        }
        waitFor("the world", () -> canvas.screenState == 9);
        assertEquals("still in the field", map, canvas.mapId);
        assertEquals("no experience for fleeing", exp, world.player.score);

        // Defeat: a weakened role (1 HP) guards (slot 3); the monster's strike ends the fight and
        // the program moves the role to town (152 to map 1 at 312,264).
        world.player.setHp(1);
        walkIntoMonster(canvas);
        // A new fight opens with the cursor on slot 0, so three RIGHTs reach guard.
        for (int i = 0; i < 3; i++) pressKey(RIGHT);
        pressKey(FIRE);
        // The wait also needs gameStage 2, so the town has finished loading and not only changed
        // its id.
        waitFor("the town", () -> "1".equals(canvas.mapId) && canvas.screenState == 9 && canvas.gameStage == 2);
        assertEquals(312, world.player.getX());
        assertEquals(264, world.player.getY());
        assertEquals("a defeated role keeps 1 HP", 1, world.player.hp);
        assertEquals("the field's slots waiting to respawn are dropped with its group", 0, world.defeatedMonsters.size());
        world.player.setHp(world.player.maxHp); // as the town's healer does
    }

    /** A bare fight scene between a test player and monster (the fields setup() would fill). */
    private static FightScene scene(Object player, Object monster, int monsterHp) throws Exception {
        // setup() never runs, so only the three fields set below are filled.
        FightScene scene = new FightScene(canvas);
        set(scene, "player", player);
        set(scene, "role", monster);
        set(scene, "enemyHpLeft", monsterHp);
        return scene;
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // Looks only in the object's own class: unlike field() in GameHarness, set does not search
        // superclasses. f.set unboxes an Integer into an int field.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    private static Object call(FightScene scene, String name, Object... args) throws Exception {
        // The first declared method with that name is invoked, whatever its parameter types; boxed
        // arguments such as the 1 passed to hitPlayer are unboxed by Method.invoke.
        for (Method m : FightScene.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(scene, args);
            }
        }
        // A name that FightScene does not declare fails the test, naming it.
        throw new AssertionError(name);
    }

    @Test
    public void aRoundsDamageAndTheFleeChanceFollowTheRules() throws Exception {
        toField(canvas); // the rules read the map's monster group (its code "902" changes them)
        // Built outside any lambda, after startGame has run patchSprite.
        PlayerSprite player = new PlayerSprite(Image.createImage(96, 136), 32, 34);
        BugbearSprite monster = new BugbearSprite(Image.createImage(32, 32), 32, 32);
        // The numbers make every asserted result exact: with attackPower 10 and monster defence 3,
        // an attack deals 10 - 3 + 1 = 8.
        player.attackPower = 10;
        player.defense = 10;
        player.minDefence = 4;
        // Equal bounds fix the defence roll at 4.
        player.maxDefence = 4;
        player.hp = 60;
        player.maxHp = 60;
        monster.defense = 3;
        // hitPlayer uses moveCount as the monster's attack: 12 - 4 + 1 = 9 below.
        monster.moveCount = 12;

        // Attack: a roll in [attackMin, attackMax] less the monster's defence plus 1, at least 1.
        FightScene scene = scene(player, monster, 30);
        // 30 - 8 = 22, and the scene also writes the new HP into monster.targetXValue.
        call(scene, "hitEnemy");
        assertEquals(8, field(scene, "damageShown"));
        assertEquals(22, field(scene, "enemyHpLeft"));
        assertEquals(22, monster.targetXValue);
        monster.defense = 50;
        // Defence 50 gives 10 - 50 + 1 = -39, raised to the minimum of 1, so 22 - 1 = 21.
        call(scene, "hitEnemy");
        assertEquals(1, field(scene, "damageShown"));
        assertEquals(21, field(scene, "enemyHpLeft"));
        monster.defense = 3;
        // Skill: a roll in [attackMin*base, attackMax*power] divided by the divisor (0 counts as 50).
        set(scene, "skillBase", 2);
        set(scene, "skillPower", 2);
        set(scene, "hitRoll", 1);
        // 18 fits a roll of 10 * 2 = 20, divided by hitRoll 1, less defence 3 plus 1; 21 - 18
        // leaves 3.
        call(scene, "applySkillHit");
        assertEquals(18, field(scene, "damageShown"));
        assertEquals(3, field(scene, "enemyHpLeft"));
        set(scene, "hitRoll", 0);
        // With a divisor of 50, 20 / 50 is 0 in integer division, and the floor of 1 applies.
        call(scene, "applySkillHit");
        assertEquals(1, field(scene, "damageShown"));
        // The monster's strike: its attack less a defence roll in [defenceMin, defenceMax] plus 1, at least 1.
        call(scene, "hitPlayer", 1);
        // 12 - 4 + 1 = 9, so 60 - 9 leaves 51.
        assertEquals(9, field(scene, "playerDamage"));
        assertEquals(51, player.hp);
        monster.moveCount = 2;
        // 2 - 4 + 1 = -1 is raised to 1, so 51 - 1 = 50.
        call(scene, "hitPlayer", 1);
        assertEquals(1, field(scene, "playerDamage"));
        assertEquals(50, player.hp);
        // Rolls stay in their range; a reversed range gives its first bound.
        for (int i = 0; i < 200; i++) {
            // Only the bounds are checked; 200 draws give each of the five values many chances to
            // appear.
            int roll = scene.randomRange(3, 7);
            assertTrue(roll >= 3 && roll <= 7);
        }
        assertEquals(7, scene.randomRange(7, 3));
        // Flee succeeds half the time.
        int fled = 0;
        // For 2000 fair tries the standard deviation is about 22, so 850..1150 is nearly seven
        // deviations either side of 1000, and the check almost never fails by chance.
        for (int i = 0; i < 2000; i++) {
            if ((Boolean) call(scene, "rollEscape")) fled++;
        }
        assertTrue("fled " + fled + " of 2000", fled > 850 && fled < 1150);
    }

    /** The fields of a reply 16 frame as the stand-in sends them. */
    private static PacketReader reply(Object... fields) throws Exception {
        // The fields are encoded in the order the reader consumes them.
        return new PacketReader(OtherRole.encode(fields));
    }

    @Test
    public void theResultAddsExperienceMoneyAndDropsToTheBagAndRaisesTheLevel() throws Exception {
        toField(canvas); // the reply reads the map's monster group code
        GameWorld world = GameWorld.getInstance();
        PlayerSprite player = world.player;
        // The first bag row serves as the stacked item whose count the win raises.
        Record stack = (Record) player.items.elementAt(0);
        int exp = player.score, items = player.items.size(), count = stack.getGroup();
        // The role's values are put back afterwards: the stand-in never saw these replies.
        String[] values = {"score", "maxRange", "money", "mode", "stage", "hp", "maxHp", "mp", "maxMp", "attackPower",
                "defense", "minDefence", "maxDefence", "drops", "bulletCount", "coins", "hits"};
        // Each of these int fields of the role is saved by name, because the level-up reply
        // overwrites many of them.
        int[] kept = new int[values.length];
        for (int i = 0; i < values.length; i++) kept[i] = (Integer) field(player, values[i]);
        // The finally restores the role even when an assert fails, so the tests that share this
        // role do not see the changed values.
        try {
            // Win: exp, two drops (a new item, and one more of a stacked item by its serial), the money total.
            world.readExpPacket(reply("1", 20, 2, 900001L, "1001", 0, 1, stack.getTimeStamp(), stack.getData(), 0, 2, "0", 512));
            assertEquals(exp + 20, player.score);
            // 512 is taken as the total, not added.
            assertEquals(512, player.maxRange);
            // Only one new row is added: the second drop merges into the existing stack.
            assertEquals(items + 1, player.items.size());
            Record drop = (Record) player.items.lastElement();
            assertEquals("1001", drop.getData());
            assertEquals(900001L, drop.getTimeStamp());
            assertEquals(count + 2, stack.getGroup());

            // A win that raises the level: the role's new level and values, the equipment's bonuses on top.
            int weaponBonus = 0;
            // The worn record whose serial equals code1 adds its getSlotFive to attackPower; the
            // bonus is 0 when none matches.
            for (int i = 0; i < player.obstacles.size(); i++) {
                Record worn = (Record) player.obstacles.elementAt(i);
                if (String.valueOf(worn.getTimeStamp()).equals(player.code1)) weaponBonus = ((app.game.entity.EquipRecord) worn).getSlotFive();
            }
            // A level-up reply. The asserts read level 2 into mode, base attack 7, maxHp 75, mp
            // 38, score exp + 50, stage 200 and maxRange 530; the role's own money is passed back
            // unchanged.
            world.readExpPacket(reply("1", 30, 0, "1", 2, 7, 12, 3, 5, 1, 2, 1, 2, 75, 75, 38, 38, exp + 50, 200, 530, player.money));
            assertEquals(2, player.mode);
            assertEquals(exp + 50, player.score);
            assertEquals(200, player.stage);
            assertEquals(75, player.maxHp);
            assertEquals(38, player.mp);
            assertEquals(530, player.maxRange);
            // 7 from the reply plus the equipment: a bonus of 3 gives 10.
            assertEquals(7 + weaponBonus, player.attackPower);

            // Loss: the experience the server keeps.
            world.readExpPacket(reply("2", 0, exp + 40));
            // Loss reply "2": its third field replaces score outright, even though exp + 40 is
            // lower than the exp + 50 just set.
            assertEquals(exp + 40, player.score);
        } finally {
            for (int i = 0; i < values.length; i++) set(player, values[i], kept[i]);
            stack.setGroup(count);
            // Only the one drop row appended at index items is removed.
            if (player.items.size() > items) player.items.removeElementAt(items);
        }
    }
}
