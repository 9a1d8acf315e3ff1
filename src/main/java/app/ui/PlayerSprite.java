/*
 * Animates a player figure and an opponent figure together. drawPlayer advances the player
 * animation held by the world object, updateMovement advances the opponent animation held by the
 * game object, and update calls both each frame before stepping a small mode counter.
 * attachToWorld must be called first, because it stores both objects and loads the images and
 * animations that every drawing method uses; release nulls them again. drawX, drawY, targetXStatic
 * and targetYStatic are static, so all instances share them, and each new instance copies its
 * fixed positions from whatever values earlier instances left there.
 */
package app.ui;

import game.client.store.RecordFile;
import app.draw.ScreenDrawer;
import app.game.BugbearSprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerSprite {
    private final String playerImageName;
    private final String enemyPrefix;
    /**
     * Several constants share a value, for example HURT_FRAME and FALL_FRAME are both 3, and
     * SKILL_FRAME and GUARD_FRAME are both 2, so such pairs cannot both be case labels in one
     * switch.
     */
    public static final byte START_FRAME = 0;
    public static final byte MOVE_FRAME = 1;
    public static final byte SKILL_FRAME = 2;
    public static final byte HURT_FRAME = 3;
    public static final byte FALL_FRAME = 3;
    public static final byte GUARD_FRAME = 2;
    public static final byte BLOCK_FRAME = 4;
    public static final byte SPECIAL_FRAME = 5;
    public static final byte DIE_FRAME = 9;
    public static final byte JUMP_FRAME = 8;
    public static final byte TURN_FRAME = 1;
    public static final byte REST_FRAME = 0;
    public static final byte HIT_FRAME = 10;
    public static final byte CAST_FRAME = 11;
    public static final byte WIN_FRAME = 12;
    public static final byte DEAD_FRAME = 13;
    public static final byte RESPAWN_FRAME = 19;

    public static final byte NONE_FRAME = 0;
    public static final byte IDLE_FRAME = 1;
    public static final byte ATTACK_FRAME = 2;

    BugbearSprite game;
    app.game.PlayerSprite world;

    /**
     * These four finals are copied from the static positions at construction and never change.
     * With the static fields' initial values they are targetX 100, baseY 80, initialX 20 and
     * initialY 80.
     */
    final int targetX;
    final int baseY;
    final int initialX;
    final int initialY;
    static int targetXStatic = 100;
    static int targetYStatic = 80;

    // 人物位置
    static int drawX = 20;
    static int drawY = 80;

    byte mode;
    int stepCounter;
    int jumpHeight;

    public boolean started;
    public boolean finished = false;
    public boolean outOfBounds = false;

    public boolean paused;
    public boolean attacking;
    public boolean dead = false;

    Image sprite;
    Image boyImage;
    Image effectImage;
    public int facing = -1;



    public PlayerSprite( ) {
        initialX = drawX;
        initialY = drawY;
        targetX = targetXStatic;
        baseY = drawY;
        stepCounter = 0;
        jumpHeight = 20;
        mode = 0;
        this.playerImageName = "playerBoy";
        this.enemyPrefix = "enemy";
    }

    public void changeState(int state) {
        switch (state) {
            case 0:
                // Only state 0 has an effect. It first places the opponent 20 pixels right of the
                // player's start position, which is 40, 80 with the initial values.
                targetXStatic = initialX + 20;
                targetYStatic = initialY;
                // When the opponent animation is on its last frame, the player's next frame set is
                // chosen from paused, attacking and whether mode2 is "1", and the scene is marked
                // finished. If paused is true, no frame set is chosen, but finished is still set.
                if (this.game.startDirection[2] == this.game.sheet.getFrameCount(this.game.startDirection) - 1) {
                    if (!this.paused) {
                        if (!this.attacking) {
                            if (this.world.mode2.equals("1")) {
                                this.world.setHorizontal((byte) SKILL_FRAME);

                            }else{
                                this.world.setHorizontal((byte) WIN_FRAME);
                            }
                        }else{
                            if (this.world.mode2.equals("1")) {
                                this.world.setHorizontal((byte) FALL_FRAME);
                            }else{
                                this.world.setHorizontal((byte) DEAD_FRAME);
                            }
                        }

                    }
                    this.finished = true;
                }
                // If game.alive is true, the opponent returns to its own fixed position and mode 8
                // starts with jumpHeight steps, which is 20 by default.
                if (this.game.alive) {
                    targetXStatic = this.targetX;
                    targetYStatic = baseY;
                    mode = 8;
                    stepCounter = jumpHeight;
                    this.outOfBounds = true;
                }
            default:
                ;
        }

    }

    public void loadImage() {
        this.boyImage = ScreenDrawer.getInstance().loadImage("/res/playerBoy.png");
    }

    public void updateMovement(Graphics g) {
        // game.alive is passed into setAnimation and advance and is reassigned from each. The
        // value that advance returns after the frame is drawn decides whether setSpeed(0) runs.
        this.game.alive = this.game.sheet.setAnimation(this.game.speed, false, this.game.startDirection, this.game.alive);
        this.game.sheet.drawAnimationFrame(g, this.sprite, targetXStatic, targetYStatic, false, false, this.game.startDirection[0]);
        this.game.direction = (byte) this.game.startDirection[2];
        this.game.alive = this.game.sheet.advance(this.game.startDirection);
        if (this.game.alive) {
            this.game.setSpeed((byte) 0);
        }

    }


    public void drawPlayer(Graphics g){
        // Runs the same draw-then-advance sequence as updateMovement on the player animation. The
        // visible flag returned by advance then selects frame set 1 or HIT_FRAME, depending on
        // mode2.
        this.world.visible = this.world.effect.setAnimation(this.world.dirX, false, this.world.rangeMin, this.world.visible);
        this.world.effect.drawAnimationFrame(g, this.boyImage, drawX, drawY, false, false, this.world.rangeMin[0]);
        this.world.horizontalStep = (byte) this.world.rangeMin[2];
        this.world.visible = this.world.effect.advance(this.world.rangeMin);
        if (this.world.visible) {
            if (this.world.mode2.equals("1")) {
                this.world.setHorizontal((byte) 1);
            }else{
                this.world.setHorizontal((byte) PlayerSprite.HIT_FRAME);
            }


        }
    }

    public void handleEvent(int event) {
        switch (event) {
            // Event 10 switches the player to frame set 9 or RESPAWN_FRAME by mode2, and also sets
            // outOfBounds when the player animation is visible. Other events are ignored.
            case 10:

                if (this.world.mode2.equals("1")) {
                    this.world.setHorizontal((byte) 9);
                }else{
                    this.world.setHorizontal((byte) PlayerSprite.RESPAWN_FRAME);
                }

                if (this.world.visible) {
                    this.outOfBounds = true;
                }
            default:
                ;
        }
    }

    // 资源释放
    public void release() {
        System.out.println("资源释放！");
        // After this call, update and the other drawing methods throw NullPointerException until
        // attachToWorld runs again, because they dereference world and game.
        this.boyImage = null;
        this.sprite = null;
        this.effectImage = null;
        this.world = null;
        this.game = null;
        System.gc();
    }

    public void update(Graphics g) {
        this.drawPlayer(g); //先画人物
        this.updateMovement(g); //画怪物
        // Mode 0 resets the player's frame set and the opponent's speed on every call. Mode 8
        // counts stepCounter down and returns to mode 0 when it reaches zero, so with jumpHeight
        // 20 it lasts 20 calls and mode 0 runs on the 21st.
        switch (this.mode) {
            case 0:
                if (this.world.mode2.equals("1")) {
                    this.world.setHorizontal((byte) 1);
                }else{
                    this.world.setHorizontal((byte) 10);
                }
                this.game.setSpeed((byte) 0);
                break;
            case 8:
                --this.stepCounter;
                if (this.stepCounter <= 0) {
                    this.mode = 0;
                }
            default:
                ;
        }
    }

    public void attachToWorld(app.game.PlayerSprite textBox, BugbearSprite gameCanvas) {
        this.world = textBox;
        this.game = gameCanvas;
        System.out.println("怪物图片序号|区域号： " + this.game.level + "|" + this.game.label);
        this.started = true;

        // Any exception ends this block and is discarded, so each load after the failing step is
        // skipped and its field keeps its earlier value, which is null for a new instance. started
        // has already been set to true even if a load fails.
        try {
            this.loadImage();
            RecordFile config = new RecordFile();
            config.open("record_bug_cfg");

            // Record 2 of the record store holds the encoded image bytes for the opponent sprite
            // that updateMovement draws.
            byte[] spriteData = config.getRecord(2);
            this.sprite = Image.createImage(spriteData, 0, spriteData.length);

            spriteData = null;

            config.close();
            this.world.effect = ScreenDrawer.getInstance().loadAnimation("playerBoy");
            // Label "902" loads the enemy11 animation. Any other label is appended to the prefix,
            // so label 5 loads enemy5.
            if (!this.game.label.equals("902")) {
                this.game.sheet = ScreenDrawer.getInstance().loadAnimation(this.enemyPrefix + this.game.label);
            }else {
                this.game.sheet = ScreenDrawer.getInstance().loadAnimation("enemy11");
            }
        } catch (Exception e) {
        }

    }

    public void updateCamera() {
        // Writes the shared static positions. The player moves 20 pixels left of the opponent's
        // fixed x and onto its base line, which is 80, 80 with the initial values.
        this.drawX = this.targetX - 20;
        this.drawY = this.baseY;
        // When the player animation reaches its second-to-last frame, the opponent speed is set to
        // 2 and the scene is marked finished; a visible player is then sent back to its start
        // position.
        if (this.world.rangeMin[2] == this.world.effect.getFrameCount(this.world.rangeMin) - 2) {
            this.game.setSpeed((byte) 2);
            this.finished = true;
        }

        if (this.world.visible) {

            this.outOfBounds = true;
            this.drawX = this.initialX;
            this.drawY = this.initialY;
        }
    }
}
