/*
 * Draws a two-sprite battle scene and steps it through a small turn sequence. setContext must run
 * first: it stores a PlayerSprite and a BugbearSprite and loads their images and animations, and
 * every draw and event method dereferences them. Each frame renderFrame draws the PlayerSprite at
 * baseX/baseY, then the BugbearSprite at currentX/currentY, then advances the state. onEventStep,
 * onEnemyTurn and updateBasePosition move the shared static positions, pick scene animations and
 * raise turnEnded or needsRefresh; nothing here clears those flags.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.BugbearSprite;
import app.game.PlayerSprite;
import app.config.UiRenderer;
import game.client.store.RecordFile;

public class Actor {

    /**
     * Frames spent in state 8 after onEventStep; copied into stepCount, so the default 20 holds
     * the state for 20 renderFrame calls.
     */
    int attackDelay;
    public static final byte STATE_IDLE = 1;
    public static final byte STATE_WALK = 2;
    public static final byte STATE_REST = 0;
    private final String enemySpriteName;
    private final String playerSpriteName;
    public static final byte FACE_DOWN = 0;
    public static final byte STATE_HURT = 3;
    public static final byte STATE_DEAD = 9;
    public static final byte FACE_RIGHT = 2;
    public static final byte STATE_CAST = 11;
    public static final byte STATE_SKILL = 13;
    public static final byte STATE_WIN = 19;
    public static final byte STATE_ATTACK = 12;
    public static final byte STATE_HEAL = 10;
    final int homeX;
    final int homeY;
    final int spawnX;
    final int spawnY;
    public static final byte STATE_FLEE = 8;
    public static final byte FACE_UP = 1;
    public static final byte FACE_LEFT = 2;
    public static final byte STATE_GUARD = 4;
    public static final byte STATE_SPECIAL = 3;
    public static final byte STATE_NONE = 0;
    public static final byte STATE_ITEM = 5;
    public static final byte STATE_APPROACH = 1;
    BugbearSprite battle;
    PlayerSprite scene;
    public boolean enemyTurn;
    public boolean loaded;
    public boolean animationDone = false;
    public boolean turnEnded = false;
    public boolean needsRefresh = false;
    public boolean dead;
    byte state;
    public int targetIndex = -1;

    Image spriteSheet;
    Image playerImage;

    Image shadowImage;

    // 战斗精灵的绘制位置
    static int currentX = 150, currentY = 120;

    /**
     * Static, so every Actor shares and moves the same draw positions.
     */
    static int baseX = 50;
    static int baseY = 120;

    /**
     * Reads the statics at construction time: with the defaults, spawn is (50,120) and home is
     * (150,120). An Actor built after updateBasePosition has moved baseX/baseY gets a different
     * spawn.
     */
    public Actor() {
        spawnX = Actor.baseX;
        spawnY = Actor.baseY;

        homeX = Actor.currentX;
        homeY = Actor.baseY;

        attackDelay = 20;
        playerSpriteName = "playerBoy";
        enemySpriteName = "enemy";
    }

    /**
     * Only step 0 is handled. When the BugbearSprite is on its next-to-last frame (index
     * frameCount-2), a live actor picks a scene animation from mode2 and enemyTurn ("1" gives 2 or
     * 3, otherwise 12 or 13), and the turn is marked ended even when dead.
     */
    public void onEventStep(int eventStepNo) {
        switch (eventStepNo) {
            case 0: {
                currentX = spawnX + 20;
                currentY = spawnY;
                if (this.battle.startDirection[2] == battle.sheet.getFrameCount(battle.startDirection) - 2) {
                    if (!this.dead) {
                        if (!enemyTurn) {
                            if (this.scene.mode2.equals("1")) {
                                this.scene.setHorizontal((byte) 2);
                            } else {
                                this.scene.setHorizontal((byte) 12);
                            }
                        } else {
                            if (this.scene.mode2.equals("1")) {
                                this.scene.setHorizontal((byte) 3);
                            } else {
                                this.scene.setHorizontal((byte) 13);
                            }
                        }
                    }
                    this.turnEnded = true;
                }

                // When alive is set, the 20-pixel push is undone at once, so that shifted position
                // is never drawn in this case.
                if (this.battle.alive) {
                    currentX = homeX;
                    currentY = homeY;
                    this.state = (byte) 8;
                    this.stepCount = attackDelay;
                    this.needsRefresh = true;
                }
                break;
            }
        }
    }

    private int stepCount;

    public void loadPlayerImage() {
        String imagePath = "/res/" + playerSpriteName + ".png"; // 获取图片路径
        this.playerImage = UiRenderer.getInstance().loadImage(imagePath);
    }

    /**
     * Draws the BugbearSprite with the record-store sheet; setAnimation and advance both write
     * into alive, and the frame index startDirection[2] is copied into direction between them.
     */
    public void drawPlayer(Graphics g) {

        this.battle.alive = this.battle.sheet.setAnimation(this.battle.speed, false, this.battle.startDirection,
                this.battle.alive);

        this.battle.sheet.drawAnimationFrame(g, this.spriteSheet, Actor.currentX, Actor.currentY, false, false,
                this.battle.startDirection[0]);

        this.battle.direction = (byte) this.battle.startDirection[2];

        this.battle.alive = this.battle.sheet.advance(this.battle.startDirection);

        if (this.battle.alive) {

            this.battle.setSpeed((byte) 0);
        }

    }

    /**
     * Same pattern for the PlayerSprite, except a true visible resets its animation to 1 (mode2
     * "1") or 10.
     */
    public void drawBaseSprite(Graphics g) {

        this.scene.visible = this.scene.effect.setAnimation(this.scene.dirX, false, this.scene.rangeMin,
                this.scene.visible);

        this.scene.effect.drawAnimationFrame(g, this.playerImage, Actor.baseX, Actor.baseY, false, false,
                this.scene.rangeMin[0]);

        this.scene.horizontalStep = (byte) this.scene.rangeMin[2];

        this.scene.visible = this.scene.effect.advance(this.scene.rangeMin);

        if (this.scene.visible) {

            if (this.scene.mode2.equals("1")) {
                this.scene.setHorizontal((byte) 1);
            } else {
                this.scene.setHorizontal((byte) 10);
            }
        }
    }

    public void onEnemyTurn(int eventStepNo) {
        switch (eventStepNo) {
            case 10: {

                if (this.scene.mode2.equals("1")) {
                    this.scene.setHorizontal((byte) 9);
                } else {
                    this.scene.setHorizontal((byte) 19);
                }

                if (this.scene.visible) {
                    this.needsRefresh = true;
                }
                break;
            }
        }
    }

    /**
     * Every draw and event method dereferences scene or battle, so none may run again until
     * setContext.
     */
    public void releaseResources() {
        System.out.println("资源释放！");
        this.playerImage = null;
        this.spriteSheet = null;
        this.shadowImage = null;
        this.scene = null;
        this.battle = null;

        System.gc();
    }

    /**
     * The switch runs after drawing, so its changes show next frame. Example: state 8 with
     * stepCount 20 reaches 0 on the 20th call and turns to STATE_REST; the following call resets
     * both animations.
     */
    public void renderFrame(Graphics g) {

        drawBaseSprite(g);

        drawPlayer(g);

        switch (this.state) {
            case STATE_REST: {

                if (this.scene.mode2.equals("1")) {
                    this.scene.setHorizontal((byte) 1);
                } else {
                    this.scene.setHorizontal((byte) 10);
                }
                this.battle.setSpeed((byte) 0);

                break;
            }
            case STATE_FLEE: {
                stepCount--;
                if (stepCount <= 0) {
                    this.state = STATE_REST;
                }
                break;
            }

        }
    }

    /**
     * battle must be non-null, as its level and label are printed first. The enemy animation is
     * "enemy" plus the label, except label "902", which loads "enemy11".
     */
    public void setContext(PlayerSprite scene, BugbearSprite battle) {
        this.scene = scene;
        this.battle = battle;

        System.out.println("怪物图片序号|区域号： " + this.battle.level + "|" + this.battle.label);

        // Set before loading, and cleared again if loading throws.
        this.loaded = true;

        // On an exception loaded is cleared. Fields set before the failure keep their values and
        // the rest stay null.
        try {
            loadPlayerImage();

            RecordFile rs = new RecordFile();
            rs.open("record_bug_cfg");
            byte[] imageData = rs.getRecord(2);
            this.spriteSheet = Image.createImage(imageData, 0, imageData.length);
            imageData = null;
            rs.close();

            scene.effect = UiRenderer.getInstance().loadAnimation("playerBoy");
            if (!this.battle.label.equals("902")) {
                this.battle.sheet = UiRenderer.getInstance().loadAnimation("enemy" + this.battle.label);
            } else {
                this.battle.sheet = UiRenderer.getInstance().loadAnimation("enemy11");
            }

        } catch (Exception e) {
            e.printStackTrace();
            this.loaded = false;
        }
    }

    /**
     * With the defaults the base moves to (130,120). If the scene is on its next-to-last frame the
     * enemy speed becomes 2 and the turn ends.
     */
    public void updateBasePosition() {
        Actor.baseX = this.homeX - 20;
        Actor.baseY = this.homeY;
        if (this.scene.rangeMin[2] == this.scene.effect.getFrameCount(this.scene.rangeMin) - 2) {
            this.battle.setSpeed((byte) 2);
            this.turnEnded = true;
        }

        // A visible scene sends the base back to spawn within this same call, so the shifted base
        // is not drawn.
        if (this.scene.visible) {

            this.needsRefresh = true;

            Actor.baseX = this.spawnX;
            Actor.baseY = this.spawnY;
        }
    }
}
