/*
 * Drives the MIDlet through MicroEmulator's host display, as a user would, for the game tests.
 * startGame starts the StandIns servers, routes the JVM's HTTP through them and launches the
 * MIDlet headless. The helpers then chain into flows: newAccountWithRole registers, logs in and
 * creates a role, enterWorld chooses that role, and toField, walkIntoMonster and waitForTurn lead
 * into and through fights. Every key or command is followed by settle, which waits until the
 * host's event thread has handled it, and state changes are awaited by polling with waitFor.
 * Screens are read through reflection (field) or by rendering one frame with a recording Graphics
 * (screenText).
 */
package prirevel;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import stubs.StandIns;

/**
 * Starts the stand-ins on a free port of this machine, points the JVM's HTTP proxy at them, and
 * runs the MIDlet in MicroEmulator's Headless (with stubs/HostFix), as the README's start command
 * does. Each test class runs in its own JVM (surefire reuseForks=false), because the MIDlet keeps
 * its state in statics.
 */
public abstract class GameHarness {
    /**
     * Set once by startGame; enterWithMoney uses it to give a role money on the servers.
     */
    protected static StandIns standIns;

    protected static GameCanvasView startGame() throws Exception {
        // The host fix of stubs/HostFix.java (walls, exits, NPCs and monsters collide pixel-level);
        // it must come before anything loads Sprite: no test may hold a PlayerSprite/BugbearSprite
        // in a lambda (JUnit would load Sprite through the lambda's signature before this runs).
        stubs.HostFix.patchSprite();
        // Port 0 lets the system pick a free port, which port() reads back for the proxy.
        standIns = StandIns.start(0);
        System.setProperty("java.awt.headless", "true");
        // Every HTTP connection the MIDlet opens then goes to the StandIns servers instead of the
        // hosts it names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIns.port()));
        // Record stores are kept in memory, so each JVM starts with none. With the system class
        // loader the MIDlet's classes are the ones the tests reference, so statics such as
        // Prirevel.instance and GameWorld can be read directly.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "prirevel.Prirevel"});
        // Headless.main returns before the MIDlet is ready, so the loop is awaited before its
        // canvas is read.
        waitFor("the MIDlet starts", () -> Prirevel.instance != null && Prirevel.instance.loop != null);
        return Prirevel.instance.loop.canvas;
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each wait has 20 s. The condition is polled every 20 ms, and a timeout fails as an
        // AssertionError naming what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Key codes of the host's default device, and the labels of the program's Form commands. */
    protected static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    protected static final String OK = "\u786e\u5b9a", CANCEL = "\u53d6\u6d88";

    /** The host's side of the display (MicroEmulator): keys, commands and the shown screen go through it. */
    protected static org.microemu.DisplayAccess host() {
        return org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Waits until the host's event thread has handled everything posted before (keys, commands),
     * or the MIDlet has quit (its event thread then stops).
     */
    protected static void settle() throws InterruptedException {
        // callSerially runs the count-down after every event queued before it, so a zero count
        // means those events are done.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        host().getDisplay().callSerially(done::countDown);
        // A null Prirevel.instance also ends the wait, since the event thread of a MIDlet that has
        // quit never runs the call.
        waitFor("the host's event thread handles the events", () -> done.getCount() == 0 || Prirevel.instance == null);
        Thread.sleep(40);
    }

    /**
     * Presses and releases a key as the host does (codes above), then lets the screen handle it.
     * The host's event thread is held meanwhile, so both halves of the tap reach the screen shown
     * now: a Form that the press opens would otherwise take the release, and the canvas's key
     * states would keep the key held (then the player does not walk).
     */
    protected static void pressKey(int keyCode) throws InterruptedException {
        // held shows that the event thread is blocked in the runnable below; tapped frees it once
        // both key events are queued behind it.
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch tapped = new java.util.concurrent.CountDownLatch(1);
        host().getDisplay().callSerially(() -> {
            held.countDown();
            try {
                tapped.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            waitFor("the host's event thread is free", () -> held.getCount() == 0);
            // Press and release are queued while the thread is blocked, so they are handled back
            // to back by the same screen.
            host().keyPressed(keyCode);
            host().keyReleased(keyCode);
        } finally {
            // Always counted down, or the host's event thread would stay blocked for the rest of
            // the JVM.
            tapped.countDown();
        }
        settle();
    }

    /** Waits until the host shows a Form and returns it. */
    protected static javax.microedition.lcdui.Form shownForm() throws InterruptedException {
        waitFor("a Form is shown", () -> host().getCurrent() instanceof javax.microedition.lcdui.Form);
        return (javax.microedition.lcdui.Form) host().getCurrent();
    }

    /**
     * Types the texts into the shown Form's TextFields in their order (null leaves one as it is),
     * as a user does: the Form's ItemStateListener hears each change.
     */
    protected static void fillForm(String... texts) throws InterruptedException {
        // Waits for a Form first, so it can follow a key or command that opens one.
        javax.microedition.lcdui.Form form = shownForm();
        int next = 0;
        // Non-TextField items do not use up a text, and texts beyond the last TextField are
        // ignored.
        for (int i = 0; i < form.size() && next < texts.length; i++) {
            if (form.get(i) instanceof javax.microedition.lcdui.TextField) {
                if (texts[next] != null) {
                    ((javax.microedition.lcdui.TextField) form.get(i)).setString(texts[next]);
                    // setString alone does not tell the listener; this call does, as typing would.
                    form.get(i).notifyStateChanged();
                }
                next++;
            }
        }
        settle();
    }

    /** Picks entry {@code index} of the shown Form's item {@code item} (a ChoiceGroup), as a user does. */
    protected static void choose(int item, int index) throws InterruptedException {
        javax.microedition.lcdui.ChoiceGroup group = (javax.microedition.lcdui.ChoiceGroup) shownForm().get(item);
        // true selects the entry; in an exclusive group that deselects the others.
        group.setSelectedIndex(index, true);
        group.notifyStateChanged();
        settle();
    }

    /** Fires the shown screen's command with that label (OK, CANCEL), as the host's soft key does. */
    protected static void command(String label) throws InterruptedException {
        // The shown Displayable is read first, so commandAction gets the screen the command
        // belongs to.
        javax.microedition.lcdui.Displayable shown = host().getCurrent();
        for (Object ui : host().getCurrentUI().getCommandsUI()) {
            javax.microedition.lcdui.Command c = ((org.microemu.device.ui.CommandUI) ui).getCommand();
            // Labels are compared trimmed, so padded labels still match.
            if (c.getLabel().trim().equals(label)) {
                host().commandAction(c, shown);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    /**
     * Waits until the host shows an Alert, presses its OK (the program's Alerts stay until
     * dismissed) and returns its text.
     */
    protected static String dismissAlert() throws InterruptedException {
        waitFor("an Alert is shown", () -> host().getCurrent() instanceof javax.microedition.lcdui.Alert);
        String text = ((javax.microedition.lcdui.Alert) host().getCurrent()).getString();
        // The Alert's own command is labelled "OK", not with the program's OK constant.
        command("OK");
        return text;
    }

    /**
     * Login menu (state 3) -> 注册账号 -> register screen (state 5) -> left soft key -> account Form
     * (mode 3: account, password, mobile number) -> OK -> FIRE sends it to the account server; the
     * program goes back to the login menu.
     */
    protected static void register(GameCanvasView canvas, String account, String password) throws Exception {
        waitFor("the login menu", () -> canvas.screenState == 3);
        // The cursor starts on the first entry, so one DOWN reaches 注册账号.
        pressKey(DOWN);
        pressKey(FIRE);
        waitFor("the register screen", () -> canvas.screenState == 5);
        pressKey(SOFT_LEFT);
        // Three TextFields, in order: account, password, mobile number.
        fillForm(account, password, "13800000000");
        command(OK);
        // host().getCurrent() == canvas means the Form has closed, not only that the state is 5.
        waitFor("the register screen again", () -> canvas.screenState == 5 && host().getCurrent() == canvas);
        pressKey(FIRE);
        waitFor("the login menu after registering", () -> canvas.screenState == 3 && host().getCurrent() == canvas);
    }

    /**
     * Login menu (state 3) -> 登录游戏 -> login Form -> OK (-2) -> server list (state 7) -> FIRE on
     * the first server (3) -> role list (state 4).
     */
    protected static void logIn(GameCanvasView canvas, String account, String password) throws Exception {
        waitFor("the login menu", () -> canvas.screenState == 3);
        pressKey(FIRE);
        fillForm(account, password);
        command(OK);
        // The same check as in register: the Form must be gone, not only the state reached.
        waitFor("the server list", () -> canvas.screenState == 7 && host().getCurrent() == canvas);
        pressKey(FIRE);
        waitFor("the role list", () -> canvas.screenState == 4 && host().getCurrent() == canvas);
    }

    /** Role list (state 4) -> LEFT, DOWN to 创建 -> FIRE -> role Form (mode 5) -> OK (4). */
    protected static void createRole(GameCanvasView canvas, String role) throws Exception {
        // The list size before creating, so the wait can tell when the new role has arrived.
        int before = canvas.messageList.size();
        pressKey(LEFT);
        pressKey(DOWN);
        pressKey(FIRE);
        fillForm(role);
        command(OK);
        waitFor("the new role in the list", () -> canvas.screenState == 4 && canvas.messageList.size() == before + 1
                && host().getCurrent() == canvas);
        // UP moves the cursor back onto the slots, where chooseRole expects it.
        pressKey(UP);
    }

    /**
     * Role list (state 4, cursor on the slots) -> LEFT/RIGHT to slot 0/1 -> FIRE (54) -> the map
     * loads -> the world with the HUD (state 9) once the map's start stage is reached (gameStage 2).
     */
    protected static void chooseRole(GameCanvasView canvas, int slot) throws Exception {
        // Only two slots: 0 is reached by LEFT, and any other slot by RIGHT.
        pressKey(slot == 0 ? LEFT : RIGHT);
        pressKey(FIRE);
        waitFor("the world", () -> canvas.screenState == 9 && canvas.gameStage == 2);
    }

    /** A field of the program that has no accessor (what a screen draws: its mode, rows, flags, notices), read by name. */
    protected static Object field(Object owner, String name) {
        // Walks up the class chain, so fields declared in a superclass are found; the first class
        // that declares the name wins. Primitive values come back boxed.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + owner.getClass());
    }

    /**
     * A new account with one new role, at the role list (state 4): register, log in, create the
     * role - from the program's start, or, where the game runs already in this JVM, after logging
     * out of the world.
     */
    protected static GameCanvasView newAccountWithRole(String account, String password, String role) throws Exception {
        // The first call in a JVM starts the game; later calls reuse the running canvas.
        GameCanvasView canvas = Prirevel.instance == null ? startGame() : Prirevel.instance.loop.canvas;
        // A role in the world is logged out first, because register starts from the login menu.
        if (canvas.screenState == 9) {
            logOut(canvas);
        }
        register(canvas, account, password);
        logIn(canvas, account, password);
        createRole(canvas, role);
        return canvas;
    }

    /** From the program's start to the world: register, log in, create the role, choose it. */
    protected static GameCanvasView enterWorld(String account, String password, String role) throws Exception {
        GameCanvasView canvas = newAccountWithRole(account, password, role);
        chooseRole(canvas, 0);
        return canvas;
    }

    /**
     * In the world (subState -1): -6 opens the main menu (subState 12, MenuPanel), DOWN to entry
     * (0 个人 .. 7 系统), -6 opens its submenu, DOWN to sub, -6 picks it. The submenu's rows are
     * known to MenuPanel (currentItems) only after a frame drew them.
     */
    protected static void openMenu(GameCanvasView canvas, int entry, int sub) throws Exception {
        waitFor("the world without a panel", () -> canvas.screenState == 9 && canvas.subState == -1);
        pressKey(SOFT_LEFT);
        waitFor("the main menu", () -> canvas.subState == 12);
        for (int i = 0; i < entry; i++) pressKey(DOWN);
        pressKey(SOFT_LEFT);
        Object menu = canvas.mainMenuScreen;
        // MenuPanel's field names for the row arrays, indexed by entry 0..7.
        String rows = new String[] {"itemMenuItems", "worldMenuItems", "teamMenuItems", "chatMenuItems", "mailMenuItems",
                "cultivateMenuItems", "shopMenuItems", "settingsMenuItems"}[entry];
        // Compared by identity: currentItems holds that very array once the submenu is drawn, and
        // DOWN pressed earlier would move in the wrong list.
        waitFor("a frame draws the submenu", () -> field(menu, "currentItems") == field(menu, rows));
        for (int i = 0; i < sub; i++) pressKey(DOWN);
        pressKey(SOFT_LEFT);
    }

    /**
     * Holds an arrow (a Canvas game action, e.g. Canvas.UP) as the host does, which sets the key
     * states the world reads each frame, until the condition holds; then releases it. Town walks
     * from the start (312,264): UP reaches the elder (task NPC);
     * LEFT to x <= 222 then UP the smith; UP to y <= 200 (above the pond), LEFT to x <= 132, then UP
     * the healer (NPC menu: subState 20).
     */
    protected static void walkUntil(GameCanvasView canvas, int gameAction, String what, BooleanSupplier until)
            throws InterruptedException {
        // The game action is turned into this device's key code.
        int keyCode = canvas.getKeyCode(gameAction);
        // Pressed and not released, so the key state stays set and the world moves the player
        // every frame.
        host().keyPressed(keyCode);
        try {
            waitFor(what, until);
        } finally {
            // Released in finally, so a timeout never leaves the key held for the next test.
            host().keyReleased(keyCode);
            settle();
        }
    }

    /**
     * What the screen shows: the texts one frame of the canvas draws, in drawing order. The game
     * loop is paused between two frames, and one frame is rendered into the host's own Graphics of
     * a spare image that also records each drawString.
     */
    protected static java.util.List<String> screenText(GameCanvasView canvas) throws Exception {
        java.util.List<String> texts = new java.util.ArrayList<>();
        // The same 176x220 as the canvas.
        org.microemu.device.j2se.J2SEMutableImage image = new org.microemu.device.j2se.J2SEMutableImage(176, 220);
        java.awt.Graphics2D awt = (java.awt.Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, 176, 220);
        // Each text is recorded and still drawn into the spare image.
        javax.microedition.lcdui.Graphics recorder = new org.microemu.device.j2se.J2SEDisplayGraphics(awt, image) {
            public void drawString(String text, int x, int y, int anchor) {
                texts.add(text);
                super.drawString(text, x, y, anchor);
            }
        };
        java.lang.reflect.Field graphics = GameCanvasView.class.getDeclaredField("graphics");
        graphics.setAccessible(true);
        // Paused so that no frame draws while the canvas's graphics field is swapped.
        Prirevel.instance.loop.pause();
        try {
            // Paused, the loop thread ends the frame under way and then only sleeps between frames.
            Thread loop = (Thread) field(Prirevel.instance.loop, "thread");
            waitFor("the game loop rests between two frames", () -> {
                StackTraceElement[] stack = loop.getStackTrace();
                int i = 0;
                while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread")) i++;
                // Thread frames such as sleep are skipped. The first frame of another class must
                // be GameLoop itself, that is, the loop is resting and not inside render.
                return i > 0 && i < stack.length && stack[i].getClassName().equals(GameLoop.class.getName());
            });
            Object own = graphics.get(canvas);
            // The canvas's own Graphics is put back in finally, so the loop draws normally again
            // even if render throws.
            graphics.set(canvas, recorder);
            try {
                canvas.render();
            } finally {
                graphics.set(canvas, own);
            }
        } finally {
            Prirevel.instance.loop.resume();
        }
        return texts;
    }

    /** From the world (no panel open): -7 game menu (subState 17) -> UP to 退出游戏 -> FIRE (126) -> login menu. */
    protected static void logOut(GameCanvasView canvas) throws Exception {
        waitFor("the world without a panel", () -> canvas.screenState == 9 && canvas.subState == -1);
        pressKey(SOFT_RIGHT);
        waitFor("the game menu", () -> canvas.subState == 17);
        pressKey(UP);
        pressKey(FIRE);
        waitFor("the login menu (126, then event 157)", () -> canvas.screenState == 3 && host().getCurrent() == canvas);
    }

    /**
     * A new account and role in the town with that much money (stand-in hook setMoney, read at
     * world entry): the game starts on the first call; later calls in the same JVM log out first.
     */
    protected static GameCanvasView enterWithMoney(String account, String role, int money) throws Exception {
        GameCanvasView canvas = newAccountWithRole(account, "pw", role);
        // Set after the role exists but before chooseRole, because the money is read at world
        // entry.
        standIns.setMoney(role, money);
        chooseRole(canvas, 0);
        return canvas;
    }

    /** Asserts that the screen (screenText) shows all these texts. */
    protected static void assertShows(GameCanvasView canvas, String... texts) throws Exception {
        java.util.List<String> shown = screenText(canvas);
        // The whole list is the failure message, to show what was drawn instead.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList(texts)));
    }

    /**
     * The smith's menu (canvas.openQuantity(19, 1), the call walking into him makes; ShopTest walks)
     * -> 购买 (铁匠铺) -> each row bought once (-6, LEFT to 是, -6) -> -7 sends them (23) -> its reply.
     */
    protected static void buyAtTheSmith(GameCanvasView canvas, int... rows) throws Exception {
        // Opens the smith's menu directly, with the call that walking into him makes, so no walk
        // is needed.
        canvas.openQuantity(19, 1);
        pressKey(FIRE);
        // at is the cursor row. It only moves DOWN, so rows must be ascending, and a repeated row
        // is bought again without moving.
        int at = 0;
        for (int row : rows) {
            for (; at < row; at++) pressKey(DOWN);
            pressKey(SOFT_LEFT);
            pressKey(LEFT);
            pressKey(SOFT_LEFT);
        }
        pressKey(SOFT_RIGHT);
        // The menu closes to subState -1 once the purchase has been answered.
        waitFor("the purchase (23)", () -> canvas.subState == -1);
    }

    /** From the town start (312,264): UP to row 8, RIGHT onto the exit -> the stand-in's field with its monster group. */
    protected static void toField(GameCanvasView canvas) throws Exception {
        // The walk only happens from the town (map 1); elsewhere only the wait below runs.
        if ("1".equals(canvas.mapId)) {
            // playerY() / 24 == 8 holds for y from 192 to 215.
            walkUntil(canvas, javax.microedition.lcdui.Canvas.UP, "row 8", () -> playerY() / 24 == 8);
            walkUntil(canvas, javax.microedition.lcdui.Canvas.RIGHT, "the field (152, 15)", () -> !"1".equals(canvas.mapId));
        }
        // A monster wandering into the waiting player may have opened a fight already (state 2).
        waitFor("the field's monsters", () -> (canvas.screenState == 9 || canvas.screenState == 2) && canvas.gameStage == 2
                && app.game.GameWorld.getInstance().monsterGroup != null);
    }

    /**
     * Walks by the arrows, as a user does, onto the first live monster of the map until the fight
     * opens (state 2) and its menu takes keys (the encounter is a pixel-level collision).
     */
    protected static void walkIntoMonster(GameCanvasView canvas) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        int held = 0;
        // Re-aims every 20 ms because the monster wanders; ends when the fight opens or after 30
        // s.
        while (canvas.screenState != 2 && System.currentTimeMillis() < end) {
            app.game.GameWorld world = app.game.GameWorld.getInstance();
            // Takes the first slot of the group that is active.
            int i = 0;
            while (!world.monsterGroup.activeFlags[i]) i++;
            // The player's feet (rows 29-33 of its frame) must meet the monster's body.
            int dx = world.monsterGroup.posX[i] - world.player.getX(), dy = world.monsterGroup.posY[i] - 16 - world.player.getY();
            // Within 5 pixels on both axes, DOWN pushes into the monster; otherwise the larger gap
            // picks the arrow.
            int action = Math.abs(dx) < 5 && Math.abs(dy) < 5 ? javax.microedition.lcdui.Canvas.DOWN
                    : Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? javax.microedition.lcdui.Canvas.RIGHT : javax.microedition.lcdui.Canvas.LEFT)
                    : (dy > 0 ? javax.microedition.lcdui.Canvas.DOWN : javax.microedition.lcdui.Canvas.UP);
            int key = canvas.getKeyCode(action);
            // The key changes only when the direction does, and the old key is released first, so
            // one arrow is held at a time.
            if (key != held) {
                if (held != 0) host().keyReleased(held);
                host().keyPressed(key);
                held = key;
            }
            Thread.sleep(20);
        }
        if (held != 0) host().keyReleased(held);
        settle();
        org.junit.Assert.assertEquals("the encounter opens the fight", 2, canvas.screenState);
        // The fight's menu may still be busy opening; the wait makes sure the first key counts.
        waitForTurn(canvas);
    }

    /** In a fight: waits until the round is over, i.e. the menu takes keys again (busy 0, state 20) or the fight has ended. */
    protected static void waitForTurn(GameCanvasView canvas) throws Exception {
        // Also ends when the state leaves 2, so it serves after the last round of a fight too.
        waitFor("the round", () -> canvas.screenState != 2
                || (canvas.fightScene != null && canvas.fightScene.busy == 0 && canvas.fightScene.state == 20));
    }

    /**
     * The player's position. Tests read it through these, not through a PlayerSprite in a lambda:
     * that would make JUnit load the host's Sprite before startGame() fixed it.
     */
    protected static int playerX() {
        return app.game.GameWorld.getInstance().player.getX();
    }

    protected static int playerY() {
        return app.game.GameWorld.getInstance().player.getY();
    }

    /** How many of the item with that code the bag holds (all its rows). */
    protected static int itemCount(String code) {
        int n = 0;
        for (Object item : app.game.GameWorld.getInstance().player.items) {
            app.game.entity.Record record = (app.game.entity.Record) item;
            // Adds each matching row's count, so a split stack is counted whole; the result is 0
            // when no row matches.
            if (record.getData().equals(code)) n += record.getGroup();
        }
        return n;
    }

    /** In the world: 个人/道具 opens the bag (subState 13, ItemScreen). */
    protected static void openBag(GameCanvasView canvas) throws Exception {
        openMenu(canvas, 0, 0);
        waitFor("the bag", () -> canvas.subState == 13);
    }
}
