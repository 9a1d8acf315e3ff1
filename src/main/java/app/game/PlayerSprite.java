/*
 * Drives the player character on the map as an MIDP Sprite: it holds the character's stats and
 * frame sequences, moves it toward a target point (update) or by key state (onInput), and reacts
 * to what it touches. Both movement paths first reload posX/posY from the sprite position and then
 * move through moveBy. moveBy records the last offset so revertMove can undo it. Each path tests
 * the result against MapLayer.overlay and asks GameWorld to scroll the camera. animState and
 * animPhase are shared by all animation methods: animState picks a direction or a still sequence,
 * and animPhase tracks whether a start sequence, its looping follow-up or a still frame is
 * showing. The target-point path keeps a stack of blocked directions to steer around walls, while
 * the key path probes tiles beside a blocked step to slide around corners and sends fights, NPC
 * scripts and object dialogs to GameWorld's client.
 */
package app.game;

import app.config.GameConfig;
import game.client.res.ImageCache;
import app.script.CommandScript;
import game.client.store.RecordFile;
import app.ui.SpriteSheet;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Frame indices in the direction sequences refer to 32x34 cells of a player image; the start,
 * event and stun sequences index 48x44 cells of the images that setSpriteByType installs.
 */
public class PlayerSprite extends Sprite {

    // 四方向+静止的动画帧序列
    private int[] leftFrames = null;
    private int[] rightFrames = null;
    private int[] idleFrames = null;
    private int[] downWalkFrames;
    private int[] leftWalkFrames;
    private int[] idleDirFrames;
    private int trailTop = 0; // 移动记录表顶部
    private int[] upFrames = null;
    /**
     * Sixteen-entry sequence filled by initCells and shown by setSpriteByType type 8; resetState
     * sets it back to null.
     */
    public int[] cells = null;
    private int[] idleLastFrames = null;
    private int[] stillFrames = null;
    private int[] downFrames = null;
    public int[] lastFrames = null;
    private int[] trailFrames = null;
    private int[] startFrames;
    private int[] eventFrames;
    private int[] stunFrames;
    /**
     * Set when a key press starts a four-frame start sequence; onInput keeps a released key from
     * resetting the frame until that sequence reaches index 3.
     */
    private boolean hitFlag = false;
    /**
     * Set when the twelve-frame looping sequence is chosen; cleared once the sequence reaches
     * index 2, and until then a released key does not reset the frame.
     */
    private boolean paused = false;
    private boolean animToggled = false; // 按键移动时行走动画的切换
    /**
     * Values 0 to 3 are moving directions, -1 to -4 are the still states set by applyIdle, and -5
     * is the untouched start value that update replaces with -2.
     */
    public int animState = -5; // 当前方向动画状态
    /**
     * 0 means a still frame, 1 a start sequence and 2 its looping sequence; it stays -1 until the
     * first animation call.
     */
    public int animPhase = -1; // 当前动画阶段
    /**
     * Counts up from 1; the resting frame advances only when it reaches a multiple of 20, after
     * which it restarts at 1.
     */
    public int tickCounter = 1; // 计算静止动画播放
    /**
     * While true, onInput returns at once and the character ignores keys.
     */
    private boolean inputLocked = false; // 屏蔽角色移动
    private int savedState = -1;
    public String tagName = null;
    public String mode2 = null;
    public String skinName = null;
    public String nameText = null;
    public int bonusX = 0;
    public int bonusY = 0;
    public String imageA = "小毛";
    public int dodgeChance = 50;
    public String label = "华山";
    public int attackRange = 10;
    public String code1 = "1";
    public String code2 = "2";
    public String code3 = "3";
    public String code4 = "4";
    public String code5 = "5";
    public String code6 = "6";
    public String code7 = "7";
    public String code8 = "8";

    public int attackPower;
    public int mode;
    public int defense;
    public int minDefence; // 最小防御
    public int maxDefence; // 最大防御
    public int drops;
    public int bulletCount;
    public int coins;
    public int hits;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int score;
    public int stage;
    public int maxRange = 100;
    public int money;
    public int experience;
    public int level;
    public int reputation;
    public int bonusPoints;
    public int rank;
    public int lives = 5;
    public int stones, betLevel, shopCount;

    public Vector items;
    public Vector events;
    public Vector obstacles;

    public int savedX; // 记录坐标X
    public int savedY; // 记录坐标Y
    /**
     * Slot index of the monster-group unit last touched in onInput; -1 after resetState.
     */
    public int targetIndex = -1;
    /**
     * Index in GameWorld's monsters list of the object last touched in onInput.
     */
    public int mobIndex = -1;
    public int attackCooldown;
    public int targetId = -1;
    public int hitCount;
    public int kills;
    public int gold;
    public int buff;
    public int skill;
    public int walkSpeed = 12;
    public int frameDelay = 4;
    public Vector routeNodes;
    public Vector pending;
    public int combo;
    public int[] rangeMin = { -1, -1, -1, 0 };
    public int[] rangeMax = { -1, -1, -1, 0 };
    /**
     * Kept equal to getX() by moveBy. update and onInput reload it from getX() first, because
     * setPosition calls elsewhere, such as setSpriteByType type 1, do not change it.
     */
    public int posX; // 角色X定位
    public int posY; // 角色Y定位
    /**
     * Offset of the most recent moveBy; revertMove applies its negation, so it only undoes the
     * step made just before.
     */
    public int lastDx; // 角色X移动偏移
    public int lastDy; // 角色Y移动偏移
    /**
     * Position that updateCollision jumps to when the blocked-direction stack fills up.
     */
    public int lastX = -1;
    public int lastY = -1;
    private boolean[] trailValid = new boolean[100]; // 角色移动方向记录表
    /**
     * animState saved for each stack slot at the moment that heading was blocked; undoMove reads
     * it back to resume the heading.
     */
    private int[] trailStates = new int[100];
    /**
     * Slot currently probed by updateCollision, normally trailTop - 1.
     */
    private int trailIndex = 0;
    /**
     * Step size of the target-point walk in update and updateCollision; the key-driven path in
     * onInput uses its own step.
     */
    private int moveStep = 4; // 角色移动像素
    public boolean flagA = false; // 为true时优先横向判定
    public boolean flagN;
    public byte dirX;
    public byte dirY;
    public byte horizontalStep;
    public byte verticalStep;
    public SpriteSheet effect;
    public SpriteSheet shadow;
    public boolean visible;
    public boolean alive;

    static final int COLLISION_Y = 29; // 碰撞区域Y偏移
    static final int COLLISION_HEIGHT = 5; // 碰撞区域高
    static final int FRAME_HEIGHT = 34; // 动画帧图画高
    static final int FRAME_WIDTH = 32; // 动画帧图画宽

    /**
     * initArrays builds the frame tables and the starting stats, so the sprite can animate as soon
     * as it is constructed; shadow is not assigned here.
     */
    public PlayerSprite(Image image, int width, int height) {
        super(image, width, height);
        initArrays();
        effect = new SpriteSheet();
    }

    /**
     * Stores the horizontal direction and restarts horizontalStep at 0, so the count begins again
     * with each new direction.
     */
    public void setHorizontal(byte horizontal) {
        this.dirX = horizontal;
        this.horizontalStep = 0;
    }

    public void setVertical(byte vertical) {
        this.dirY = vertical;
        this.verticalStep = 0;
    }

    // 角色方向移动动画
    public void moveDown() {
        // Each of the four move methods shifts by moveStep and advances one frame; for example,
        // moveDown from y 100 lands on 104. update chooses among them by animState: 0 up, 1 right,
        // 2 down, 3 left.
        moveBy(0, moveStep);
        super.nextFrame();
    }

    public void moveLeft() {
        moveBy(-moveStep, 0);
        super.nextFrame();
    }

    public void moveRight() {
        moveBy(moveStep, 0);
        super.nextFrame();
    }

    public void moveUp() {
        moveBy(0, -moveStep);
        super.nextFrame();
    }

    // 行走动画方向类型
    public void updateAction() {
        // Turns a direction state clockwise on screen, because each face method sets the next
        // state: 0 (up) becomes 1 (right), then 2 (down), then 3 (left), then 0 again.
        // updateCollision uses this to try a new heading after hitting a wall, and any negative
        // state goes to applyIdle instead.
        switch (animState) {
        case 0:
            faceRight();
            break;
        case 1:
            faceUp();
            break;
        case 2:
            faceLeft();
            break;
        case 3:
            faceDown();
            break;
        default: // 其他方向设值
            applyIdle();
        }
    }

    // 角色移动表记录
    public void resetTrail() {
        // Empties the blocked-direction stack by putting fresh 100-slot arrays in place, so every
        // slot reads false and 0 again.
        this.trailTop = 0;
        this.trailIndex = 0;
        this.trailStates = null;
        this.trailValid = null;
        this.trailStates = new int[100];
        this.trailValid = new boolean[100];
    }

    public void onIdle() {
    }

    public void resetState() {
        // Drops the sequences built by initCells along with the target and fight counters.
        // initCells must run again before setSpriteByType types 1, 3, 4 or 8 use those sequences;
        // otherwise setFrameSequence receives null, which MIDP treats as the default sequence.
        startFrames = null;
        eventFrames = null;
        stunFrames = null;
        cells = null;
        targetIndex = -1;
        hitCount = 0;
        kills = 0;
        flagN = false;
        targetId = -1;
    }

    public void playStartAnim() {
        // Key animations come in pairs: the start call shows a four-frame sequence (phase 1) and
        // the loop call a twelve-frame one (phase 2). Each call resets the sequence only from the
        // phase before it or when the state changes, so repeated calls while a key is held keep
        // the current sequence running. This pair is for the down key, with frames 0, 1, 0, 2
        // under state 1.
        if (animPhase == 0 || animState != 1) {
            setFrameSequence(idleFrames);
            animState = 1;
            animPhase = 1;
        }
    }

    public void playEndAnim() {
        // Switches to the looping sequence only from phase 1 or from a different state, so calling
        // it again in phase 2 does not restart the walk.
        if (animPhase == 1 || animState != 1) {
            setFrameSequence(upFrames);
            animState = 1;
            animPhase = 2;
        }
    }

    // 按类型创建角色
    public static PlayerSprite create(int spriteId) {
        // Ids 1 and 2 choose between the two player images, and any other id returns null. The
        // collision rectangle covers rows 29 to 33 of the 34-pixel frame across its full 32-pixel
        // width, so walls block only that bottom strip.
        PlayerSprite instance = null;
        switch (spriteId) {
        case 1:
            instance = new PlayerSprite(ImageCache.getInstance().firstPlayerImage, FRAME_WIDTH,
                    FRAME_HEIGHT);
            instance.defineCollisionRectangle(0, COLLISION_Y, FRAME_WIDTH,
                    COLLISION_HEIGHT); // 碰撞区域
            break;
        case 2:
            instance = new PlayerSprite(ImageCache.getInstance().secondPlayerImage, FRAME_WIDTH,
                    FRAME_HEIGHT);
            instance.defineCollisionRectangle(0, COLLISION_Y, FRAME_WIDTH,
                    COLLISION_HEIGHT); // 碰撞区域
            break;
        }
        return instance;
    }

    // 随机防御值
    public int rollDefence(int targetValue) {
        // Picks a value from minDefence*targetValue to maxDefence*targetValue, both ends included.
        // The range counts both ends, >>> 1 clears the sign bit so the remainder is never
        // negative, and the lower bound is added back. With the starting 0 and 2 and targetValue
        // 3, range is 7 and results run from 0 to 6. A range of 0 (maximum one below minimum after
        // scaling) is raised to 1 so the modulo cannot divide by zero.
        int range = maxDefence * targetValue - minDefence * targetValue + 1;
        if (range == 0) {
            range = 1;
        }
        int defence = new Random().nextInt() >>> 1;
        defence %= range;
        defence += minDefence * targetValue;
        System.out.println("PlayerDefence::" + defence);
        return defence;
    }

    // 获得最大血值
    public int getMaxHp() {
        return this.maxHp;
    }

    // 获得最大魔法值
    public int getMaxMp() {
        return this.maxMp;
    }

    // 现HP值
    public int getHp() {
        return this.hp;
    }

    // 现MP值
    public int getMp() {
        return this.mp;
    }

    public void setHp(int value) {
        this.hp = value;
    }

    public void setMp(int value) {
        this.mp = value;
    }

    public void initArrays() {
        // Each four-entry start sequence alternates a standing frame with two step frames (0, 1,
        // 0, 2 for the first set). Each twelve-entry loop repeats the same four frames three ticks
        // apiece, so the loop changes pose a third as often. All two-entry still sequences hold
        // frame 0.
        idleFrames = new int[4];
        downFrames = new int[4];
        leftFrames = new int[4];
        rightFrames = new int[4];
        upFrames = new int[12];
        downWalkFrames = new int[12];
        leftWalkFrames = new int[12];
        idleDirFrames = new int[12];
        stillFrames = new int[2];
        lastFrames = new int[2];
        trailFrames = new int[2];
        idleLastFrames = new int[2];

        // 为所有帧数组赋值
        idleFrames[0] = 0;
        idleFrames[1] = 1;
        idleFrames[2] = 0;
        idleFrames[3] = 2;
        downFrames[0] = 9;
        downFrames[1] = 10;
        downFrames[2] = 9;
        downFrames[3] = 11;
        leftFrames[0] = 6;
        leftFrames[1] = 7;
        leftFrames[2] = 6;
        leftFrames[3] = 8;
        rightFrames[0] = 3;
        rightFrames[1] = 4;
        rightFrames[2] = 3;
        rightFrames[3] = 5;
        upFrames[0] = 0;
        upFrames[1] = 0;
        upFrames[2] = 0;
        upFrames[3] = 1;
        upFrames[4] = 1;
        upFrames[5] = 1;
        upFrames[6] = 0;
        upFrames[7] = 0;
        upFrames[8] = 0;
        upFrames[9] = 2;
        upFrames[10] = 2;
        upFrames[11] = 2;
        downWalkFrames[0] = 9;
        downWalkFrames[1] = 9;
        downWalkFrames[2] = 9;
        downWalkFrames[3] = 10;
        downWalkFrames[4] = 10;
        downWalkFrames[5] = 10;
        downWalkFrames[6] = 9;
        downWalkFrames[7] = 9;
        downWalkFrames[8] = 9;
        downWalkFrames[9] = 11;
        downWalkFrames[10] = 11;
        downWalkFrames[11] = 11;
        leftWalkFrames[0] = 6;
        leftWalkFrames[1] = 6;
        leftWalkFrames[2] = 6;
        leftWalkFrames[3] = 7;
        leftWalkFrames[4] = 7;
        leftWalkFrames[5] = 7;
        leftWalkFrames[6] = 6;
        leftWalkFrames[7] = 6;
        leftWalkFrames[8] = 6;
        leftWalkFrames[9] = 8;
        leftWalkFrames[10] = 8;
        leftWalkFrames[11] = 8;
        idleDirFrames[0] = 3;
        idleDirFrames[1] = 3;
        idleDirFrames[2] = 3;
        idleDirFrames[3] = 4;
        idleDirFrames[4] = 4;
        idleDirFrames[5] = 4;
        idleDirFrames[6] = 3;
        idleDirFrames[7] = 3;
        idleDirFrames[8] = 3;
        idleDirFrames[9] = 5;
        idleDirFrames[10] = 5;
        idleDirFrames[11] = 5;
        stillFrames[0] = 0;
        stillFrames[1] = 0;
        lastFrames[0] = 0;
        lastFrames[1] = 0;
        trailFrames[0] = 0;
        trailFrames[1] = 0;
        idleLastFrames[0] = 0;
        idleLastFrames[1] = 0;

        // 设置初始状态
        animPhase = -1;
        // hp and mp start full at 19 and 15, and the five lists start as empty Vectors rather than
        // null.
        attackPower = 1;
        mode = 4;
        defense = 7;
        minDefence = 0;
        maxDefence = 2;
        hp = 19;
        maxHp = 19;
        mp = 15;
        maxMp = 15;
        items = new Vector();
        events = new Vector();
        obstacles = new Vector();
        routeNodes = new Vector();
        pending = new Vector();
    }

    // 起始的动画记录值
    public void initCells() {
        // 为动画帧数组赋值
        startFrames = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
        // startFrames above shows frame 0 for 16 ticks and then frame 1 for 16. mode2 must be
        // non-null here, since equals is called on it; both branches build sixteen zero entries.
        eventFrames = new int[] { 0 };
        stunFrames = new int[] { 0 };
        if (mode2.equals("1")) {
            // 为动画帧数组赋值
            cells = new int[16];
            cells[0] = 0;
            cells[1] = 0;
            cells[2] = 0;
            cells[3] = 0;
            cells[4] = 0;
            cells[5] = 0;
            cells[6] = 0;
            cells[7] = 0;
            cells[8] = 0;
            cells[9] = 0;
            cells[10] = 0;
            cells[11] = 0;
            cells[12] = 0;
            cells[13] = 0;
            cells[14] = 0;
            cells[15] = 0;
        } else {
            // 为动画帧数组赋值
            cells = new int[16];
            cells[0] = 0;
            cells[1] = 0;
            cells[2] = 0;
            cells[3] = 0;
            cells[4] = 0;
            cells[5] = 0;
            cells[6] = 0;
            cells[7] = 0;
            cells[8] = 0;
            cells[9] = 0;
            cells[10] = 0;
            cells[11] = 0;
            cells[12] = 0;
            cells[13] = 0;
            cells[14] = 0;
            cells[15] = 0;
        }
    }

    public void playLeftStart() {
        // Left-key start: frames 6, 7, 6, 8 under state 2.
        if (animPhase == 0 || animState != 2) {
            setFrameSequence(leftFrames);
            animState = 2;
            animPhase = 1;
        }
    }

    public void playLeftLoop() {
        // Left-key loop: the same frames held three ticks each, also under state 2.
        if (animPhase == 1 || animState != 2) {
            setFrameSequence(leftWalkFrames);
            animState = 2;
            animPhase = 2;
        }
    }

    // 角色更新移动
    public void moveBy(int deltaX, int deltaY) {
        // Moves relative to posX/posY rather than getX/getY, so those fields must match the sprite
        // before the call; both movement entry points reload them first. Recording the offset lets
        // revertMove step back exactly.
        setPosition(posX + deltaX, posY + deltaY);
        posX += deltaX;
        posY += deltaY;
        lastDx = deltaX;
        lastDy = deltaY;
    }

    // 判断区块移动
    public void updateCollision(int startX, int startY, int endX, int endY,
            TiledLayer layer) {
        // Chooses the heading for the target-point walk when the probed stack slot is empty, and
        // needs at least moveStep pixels on an axis to move. For example, with flagA false, a
        // start of (100,100) and a target of (140,120) give deltaY 20 ≥ 4, so faceUp sets state 2
        // and update moves toward +y, even though x differs more. If neither axis differs by
        // moveStep, applyIdle turns the state into its still value.
        if (!trailValid[trailIndex]) {
            int deltaX = endX - startX;
            int deltaY = endY - startY;
            if (flagA) {
                // 横竖判定
                if (deltaX >= moveStep) {
                    faceRight();
                } else if (deltaX <= -moveStep) {
                    faceLeft();
                } else if (deltaY >= moveStep) {
                    faceUp();
                } else if (deltaY <= -moveStep) {
                    faceDown();
                } else {
                    applyIdle();
                }
            } else {
                // 竖横判定
                if (deltaY >= moveStep) {
                    faceUp();
                } else if (deltaY <= -moveStep) {
                    faceDown();
                } else if (deltaX >= moveStep) {
                    faceRight();
                } else if (deltaX <= -moveStep) {
                    faceLeft();
                } else {
                    applyIdle();
                }
            }
        }

        // On contact with a filled tile (a collision-rectangle test, not pixel-level), the last
        // step is undone and the blocked heading is pushed onto the stack. updateAction then turns
        // clockwise to try the next heading. At 99 entries the sprite jumps to lastX/lastY and the
        // stack is cleared, which keeps trailTop inside the 100-slot arrays.
        if (collidesWith(layer, false)) {
            revertMove();
            trailValid[trailTop] = true;
            trailStates[trailTop] = animState;
            updateAction();
            trailTop++;
            if (trailTop == 99) {
                setPosition(lastX, lastY);
                posX = lastX;
                posY = lastY;
                resetTrail();
            }
            // trailIndex follows the top entry so the probe below tests the heading that was
            // blocked most recently.
            if (trailTop > 0) {
                trailIndex = trailTop - 1;
            }
        }

        // While a blocked heading is on the stack, each call probes one moveStep toward it. If the
        // probe still collides it is undone and the detour heading continues. If the way is clear
        // the probe is kept, and undoMove pops the entry and restores that heading. The case
        // numbers match the states: 0 is -y, 1 is +x, 2 is +y, 3 is -x.
        if (trailValid[trailIndex]) {
            switch (trailStates[trailIndex]) {
            case 0:
                moveBy(0, -moveStep);
                if (collidesWith(layer, false)) {
                    revertMove();
                } else {
                    undoMove();
                }
                break;
            case 1:
                moveBy(moveStep, 0);
                if (collidesWith(layer, false)) {
                    revertMove();
                } else {
                    undoMove();
                }
                break;
            case 2:
                moveBy(0, moveStep);
                if (collidesWith(layer, false)) {
                    revertMove();
                } else {
                    undoMove();
                }
                break;
            case 3:
                moveBy(-moveStep, 0);
                if (collidesWith(layer, false)) {
                    revertMove();
                } else {
                    undoMove();
                }
                break;
            }
        }
    }

    // 方向移动确定
    private void undoMove() {
        // applyDirection maps the saved state back to the same state value (0 through faceDown, 1
        // through faceRight, and so on), so popping resumes the heading that was blocked.
        // trailIndex moves only while entries remain; when the stack empties it stays where it
        // was.
        applyDirection(trailStates[trailIndex]);
        trailValid[trailIndex] = false;
        trailTop--;
        if (trailTop > 0) {
            trailIndex = trailTop - 1;
        }
    }

    public void playDownStart() {
        // Right-key start (key 32): frames 9, 10, 9, 11 under state 3.
        if (animPhase == 0 || animState != 3) {
            setFrameSequence(downFrames);
            animState = 3;
            animPhase = 1;
        }
    }

    public void playDownLoop() {
        // Right-key loop: the same frames held three ticks each under state 3.
        if (animPhase == 1 || animState != 3) {
            setFrameSequence(downWalkFrames);
            animState = 3;
            animPhase = 2;
        }
    }

    /**
     * Values outside 0 to 3 change neither the state nor the sequence.
     */
    private void applyDirection(int direction) {
        switch (direction) {
        case 0:
            faceDown();
            break;
        case 1:
            faceRight();
            break;
        case 2:
            faceUp();
            break;
        case 3:
            faceLeft();
            break;
        }
    }

    private void applyIdle() {
        // Turns a moving state into its still counterpart: 2 becomes -2, 1 becomes -1, 3 becomes
        // -3 and 0 becomes -4. A state that is already negative matches no branch and stays as it
        // is.
        if (animState != -2 && animState == 2) {
            setFrameSequence(stillFrames);
            animState = -2;
        } else if (animState != -1 && animState == 1) {
            setFrameSequence(lastFrames);
            animState = -1;
        } else if (animState != -3 && animState == 3) {
            setFrameSequence(trailFrames);
            animState = -3;
        } else if (animState != -4 && animState == 0) {
            setFrameSequence(idleLastFrames);
            animState = -4;
        }
    }

    private void faceUp() {
        // Each face method sets the sequence only when the state actually changes, so a sequence
        // already playing keeps its position. This one gives state 2, which update moves toward
        // +y.
        if (this.animState != 2) {
            setFrameSequence(upFrames);
            this.animState = 2;
        }

    }

    private void faceLeft() {
        // Gives state 3, which update moves toward -x.
        if (this.animState != 3) {
            setFrameSequence(leftWalkFrames);
            this.animState = 3;
        }

    }

    private void faceRight() {
        // Gives state 1, which update moves toward +x.
        if (this.animState != 1) {
            setFrameSequence(downWalkFrames);
            this.animState = 1;
        }

    }

    private void faceDown() {
        // Gives state 0, which update moves toward -y.
        if (this.animState != 0) {
            setFrameSequence(idleDirFrames);
            this.animState = 0;
        }

    }

    // 按类型切换角色图片与帧序列
    public void setSpriteByType(int type, int param) {
        // Swaps image and sequence by type. Type 0 shows a single frame 0, and type 1 shows the
        // 48x44 start image with startFrames, placed at (19,95). Types 3 and 4 show the stun and
        // event images with their one-frame sequences, and type 8 plays cells on the current
        // image. Type 9 restores a 32x34 player image with the bottom-strip collision rectangle,
        // where mode2 "1" picks the first player image and anything else the second. Other types
        // change nothing, and setPosition here leaves posX/posY as they were.
        if (mode2.equals("1")) {
            switch (type) {
            case 0:
                setFrameSequence(new int[] { 0 });
                break;
            case 3:
                setImage(ImageCache.getInstance().stunImage, 48, 44);
                this.setFrameSequence(stunFrames);
                break;
            case 4:
                setImage(ImageCache.getInstance().eventImage, 48, 44);
                this.setFrameSequence(eventFrames);
                break;
            case 8:
                this.setFrameSequence(cells);
                break;
            case 1:
                setImage(ImageCache.getInstance().startImage, 48, 44);
                this.setFrameSequence(startFrames);
                this.setPosition(19, 95);
                break;
            case 9:
                this.setImage(ImageCache.getInstance().firstPlayerImage, FRAME_WIDTH, FRAME_HEIGHT);
                this.defineCollisionRectangle(0, COLLISION_Y, FRAME_WIDTH,
                        COLLISION_HEIGHT);
                break;
        }
    } else{
    switch (type) {
    case 0:
        setFrameSequence(new int[] { 0 });
        break;
    case 3:
        setImage(ImageCache.getInstance().stunImage, 48, 44);
        this.setFrameSequence(stunFrames);
        break;
    case 4:
        setImage(ImageCache.getInstance().eventImage, 48, 44);
        this.setFrameSequence(eventFrames);
        break;
    case 8:
        this.setFrameSequence(cells);
        break;
    case 1:
        setImage(ImageCache.getInstance().startImage, 48, 44);
        this.setFrameSequence(startFrames);
        this.setPosition(19, 95);
        break;
    case 9:
        this.setImage(ImageCache.getInstance().secondPlayerImage, FRAME_WIDTH, FRAME_HEIGHT);
        this.defineCollisionRectangle(0, COLLISION_Y, FRAME_WIDTH,
                  COLLISION_HEIGHT);
        break;
    }
    }
  }

    // 角色图片复位
    public void resetFrame() {
        // Falls back to a still sequence once per rest: only while animPhase is not 0, after which
        // phase 0 stops later calls from resetting again. Each state maps to one still table, and
        // initArrays fills them all with frame 0.
        if (animPhase != 0) {
            switch (animState) {
            case 0:
                setFrameSequence(idleLastFrames);
                break;
            case 1:
                setFrameSequence(stillFrames);
                break;
            case 2:
                setFrameSequence(trailFrames);
                break;
            case 3:
                setFrameSequence(lastFrames);
                break;
            default:
                setFrameSequence(stillFrames);
                break;
            }
            animPhase = 0;
        }
    }

    public void unlockInput() {
        inputLocked = false;
    }

    public void lockInput() {
        inputLocked = true;
    }

    /**
     * Goes through moveBy, so it also replaces lastDx/lastDy with their negation; a second call
     * right after reapplies the original step.
     */
    public void revertMove() {
        moveBy(-lastDx, -lastDy);
    }

    public void playIdle() {
        // Up-key start (key 2): frames 3, 4, 3, 5 under state 0.
        if (animPhase == 0 || animState != 0) {
            setFrameSequence(rightFrames);
            animState = 0;
            animPhase = 1;
        }
    }

    public void playIdleLoop() {
        // Up-key loop: the same frames held three ticks each under state 0.
        if (animPhase == 1 || animState != 0) {
            setFrameSequence(idleDirFrames);
            animState = 0;
            animPhase = 2;
        }
    }

    // 向目标点移动
    public void update(int x, int y) {
        // One target-point step: reload the position, let updateCollision choose or keep the
        // heading, then move one moveStep that way. The first call turns the initial state -5 into
        // the still state -2.
        posX = getX();
        posY = getY();

        updateCollision(posX, posY, x, y, MapLayer.overlay);
        if (animState == -5) {
            setFrameSequence(stillFrames);
            animState = -2;
        }
        // Still states advance the frame only on every 20th call. Starting from tickCounter 1,
        // nineteen calls raise it to 20 and return early; the twentieth advances the frame and
        // resets the counter to 1. The camera is not scrolled on those early returns.
        switch (animState) {
        case 0:
            moveUp();
            break;
        case 1:
            moveRight();
            break;
        case 2:
            moveDown();
            break;
        case 3:
            moveLeft();
            break;
        default:
            if (tickCounter % 20 != 0) {
                tickCounter++;
                return;
            }
            tickCounter = 1;
            nextFrame();
            break;
        }
        GameWorld.getInstance().scrollCamera(posX, posY, getWidth(),
                getHeight());
    }

    /**
     * Applies one key reading per call. Only single values match a branch: 4 left, 32 right, 2 up,
     * 64 down. Any other value, including 0 or a combined mask, moves the sprite by nothing, and 0
     * also lets the character rest.
     */
    public void onInput(int key) {
        if (inputLocked || GameWorld.getInstance().client.movementLocked)
            return;

        posX = getX();
        posY = getY();
        int moveX = 0;
        int moveY = 0;
        boolean firstClear = true;
        boolean secondClear = true;
        boolean itemCollision = false;

        // A start sequence (hitFlag) counts as finished at index 3 and a loop (paused) at index 2;
        // until then a released key will not reset the frame.
        if (hitFlag && getFrame() == 3) {
            hitFlag = false;
            paused = false;
        }
        if (paused && getFrame() == 2) {
            paused = false;
        }

        if (key == 0) { // 无按键
            if (!paused && !hitFlag) {
                resetFrame();
            }
            animToggled = false;
            // Once resting, only every 20th idle call goes on to the movement and contact checks
            // below; the other calls count and return.
            if (animPhase == 0) {
                if (tickCounter % 20 != 0) {
                    tickCounter++;
                    return;
                }
                tickCounter = 1;
            }
        }

        // The move is tried with pixel-level collision against MapLayer.overlay and undone at
        // once; only the result is kept. Key moves are 5 pixels, not moveStep.
        if (key == 4) { // 左
            // A blocked step is turned into a slide. The two tiles checked lie in the column 5
            // pixels left of the sprite, in the rows holding getY()+36 and getY()+36+TILE_SIZE-5.
            // A free upper tile moves the sprite 5 up instead, and a free lower one moves it 5
            // down. If both tiles are free or both are filled, the 5-pixel left move stays, and
            // the overlay test after the move undoes it if it still hits. Any exception from the
            // lookup, such as a cell outside the layer, counts as both free.
            moveX = -5;
            moveBy(moveX, moveY);
            if (collidesWith(MapLayer.overlay, true)) {
                itemCollision = true;
            }
            revertMove();
            if (itemCollision) {
                // 检查左侧上下两格，空出的一侧可绕行
                try {
                    int mapTileX1 = (getX() - 5) / MapLayer.TILE_SIZE;
                    int mapTileY1 = (getY() + 36) / MapLayer.TILE_SIZE;
                    if (MapLayer.overlay.getCell(mapTileX1, mapTileY1) > 0) {
                        firstClear = false;
                    }
                    int mapTileX2 = (getX() - 5) / MapLayer.TILE_SIZE;
                    int mapTileY2 = (getY() + 36 + MapLayer.TILE_SIZE - 5)
                            / MapLayer.TILE_SIZE;
                    if (MapLayer.overlay.getCell(mapTileX2, mapTileY2) > 0) {
                        secondClear = false;
                    }
                } catch (Exception e1) {
                    firstClear = true;
                    secondClear = true;
                }
                if (firstClear && secondClear) {
                    moveY = 0;
                } else if (firstClear) {
                    moveX = 0;
                    moveY = -5;
                } else if (secondClear) {
                    moveX = 0;
                    moveY = 5;
                }
            }
            // The first call of a press shows the four-frame start sequence and sets hitFlag;
            // later calls while the key stays down switch to the twelve-frame loop and set paused.
            // animToggled is cleared only by a key-0 call.
            if (!animToggled) {
                playLeftStart();
                hitFlag = true;
                animToggled = true;
            } else if (animToggled) {
                playLeftLoop();
                paused = true;
                hitFlag = false;
            }
        } else if (key == 32) { // 右
            // Same probe on the right side: the checked column is one tile right of getX(), with
            // the same two rows as for left. A free upper tile slides the sprite 5 up and a free
            // lower one slides it 5 down.
            moveX = 5;
            moveBy(moveX, moveY);
            if (collidesWith(MapLayer.overlay, true)) {
                itemCollision = true;
            }
            revertMove();
            if (itemCollision) {
                // 检查右侧上下两格，空出的一侧可绕行
                try {
                    int mapTileX1 = (getX() + MapLayer.TILE_SIZE)
                            / MapLayer.TILE_SIZE;
                    int mapTileY1 = (getY() + 36) / MapLayer.TILE_SIZE;
                    if (MapLayer.overlay.getCell(mapTileX1, mapTileY1) > 0) {
                        firstClear = false;
                    }
                    int mapTileX2 = (getX() + MapLayer.TILE_SIZE)
                            / MapLayer.TILE_SIZE;
                    int mapTileY2 = (getY() + 36 + MapLayer.TILE_SIZE - 5)
                            / MapLayer.TILE_SIZE;
                    if (MapLayer.overlay.getCell(mapTileX2, mapTileY2) > 0) {
                        secondClear = false;
                    }
                } catch (Exception e1) {
                    firstClear = true;
                    secondClear = true;
                }
                if (firstClear && secondClear) {
                    moveY = 0;
                } else if (firstClear) {
                    moveX = 0;
                    moveY = -5;
                } else if (secondClear) {
                    moveX = 0;
                    moveY = 5;
                }
            }
            if (!animToggled) {
                playDownStart();
                hitFlag = true;
                animToggled = true;
            } else if (animToggled) {
                playDownLoop();
                paused = true;
                hitFlag = false;
            }
        } else if (key == 2) { // 上
            // Up probe: the row holds getY()+31 and the columns hold getX() and
            // getX()+TILE_SIZE-5. A free left tile slides the sprite 5 left and a free right one
            // slides it 5 right.
            moveY = -5;
            moveBy(moveX, moveY);
            if (collidesWith(MapLayer.overlay, true)) {
                itemCollision = true;
            }
            revertMove();
            if (itemCollision) {
                // 检查上方左右两格，空出的一侧可绕行
                try {
                    int mapTileX1 = getX() / MapLayer.TILE_SIZE;
                    int mapTileY1 = (getY() + 36 - 5) / MapLayer.TILE_SIZE;
                    if (MapLayer.overlay.getCell(mapTileX1, mapTileY1) > 0) {
                        firstClear = false;
                    }
                    int mapTileX2 = (getX() + MapLayer.TILE_SIZE - 5)
                            / MapLayer.TILE_SIZE;
                    int mapTileY2 = (getY() + 36 - 5) / MapLayer.TILE_SIZE;
                    if (MapLayer.overlay.getCell(mapTileX2, mapTileY2) > 0) {
                        secondClear = false;
                    }
                } catch (Exception e1) {
                    firstClear = true;
                    secondClear = true;
                }
                if (firstClear && secondClear) {
                    moveX = 0;
                } else if (firstClear) {
                    moveX = -5;
                    moveY = 0;
                } else if (secondClear) {
                    moveX = 5;
                    moveY = 0;
                }
            }
            if (!animToggled) {
                playIdle();
                hitFlag = true;
                animToggled = true;
            } else if (animToggled) {
                playIdleLoop();
                paused = true;
                hitFlag = false;
            }
        } else if (key == 64) { // 下
            // Down probe: the row is one tile below getY()+36, with the same two columns as up. A
            // free left tile slides the sprite left and a free right one slides it right.
            moveY = 5;
            moveBy(moveX, moveY);
            if (collidesWith(MapLayer.overlay, true)) {
                itemCollision = true;
            }
            revertMove();
            if (itemCollision) {
                // 检查下方左右两格，空出的一侧可绕行
                try {
                    int mapTileX1 = getX() / MapLayer.TILE_SIZE;
                    int mapTileY1 = (getY() + 36 + MapLayer.TILE_SIZE)
                            / MapLayer.TILE_SIZE;
                    if (MapLayer.overlay.getCell(mapTileX1, mapTileY1) > 0) {
                        firstClear = false;
                    }
                    int mapTileX2 = (getX() + MapLayer.TILE_SIZE - 5)
                            / MapLayer.TILE_SIZE;
                    int mapTileY2 = (getY() + 36 + MapLayer.TILE_SIZE)
                            / MapLayer.TILE_SIZE;
                    if (MapLayer.overlay.getCell(mapTileX2, mapTileY2) > 0) {
                        secondClear = false;
                    }
                } catch (Exception e1) {
                    firstClear = true;
                    secondClear = true;
                }
                if (firstClear && secondClear) {
                    moveX = 0;
                } else if (firstClear) {
                    moveX = -5;
                    moveY = 0;
                } else if (secondClear) {
                    moveX = 5;
                    moveY = 0;
                }
            }
            if (!animToggled) {
                playStartAnim();
                hitFlag = true;
                animToggled = true;
            } else if (animToggled) {
                playEndAnim();
                paused = true;
                hitFlag = false;
            }
        }
        // The chosen step is applied once, and scrollCamera gets the updated posX/posY. A
        // pixel-level hit on the overlay just below undoes the step and scrolls again.
        moveBy(moveX, moveY);
        super.nextFrame();
        GameWorld.getInstance().scrollCamera(posX, posY, getWidth(), getHeight());

        // 图片碰撞后恢复
        if (MapLayer.overlay != null
                && collidesWith(MapLayer.overlay, true)) {
            revertMove();
            GameWorld.getInstance().scrollCamera(posX, posY, getWidth(),
                    getHeight());
        }

        // 与怪物组的碰撞
        if (GameWorld.getInstance().monsterGroup != null) {
            // The one monsterGroup sprite serves every unit: each active slot moves it to that
            // unit's position before the pixel test, so after the loop it sits at the last active
            // slot. While hud.mode is 2, contacts are ignored. Otherwise the slot index and
            // current position are saved, the animation flags cleared and a fight scene opened,
            // with label "902" requesting stone rewards first. The loop does not stop at a hit, so
            // targetIndex ends on the last unit touched.
            for (int i = 0; i < BugbearSprite.maxUnits; i++) {
                if (GameWorld.getInstance().monsterGroup.activeFlags[i]) {
                    GameWorld.getInstance().monsterGroup.setPosition(
                            GameWorld.getInstance().monsterGroup.posX[i],
                            GameWorld.getInstance().monsterGroup.posY[i]);
                    if (this.collidesWith(GameWorld.getInstance().monsterGroup,
                            true)) {
                        if (GameWorld.getInstance().client.hud.mode == 2) {

                        } else {
                            GameWorld.getInstance().client.stepCounter = 0;
                            targetIndex = i;
                            savedX = getX();
                            savedY = getY();
                            hitFlag = false;
                            paused = false;
                            GameWorld.getInstance().client.selectedIndex = -1;
                            if (GameWorld.getInstance().monsterGroup.label
                                    .equals("902")) {
                                GameWorld.getInstance().client.requestStoneRewards();
                                GameWorld.getInstance().client.openFightScene();
                            } else {
                                GameWorld.getInstance().client.openFightScene();
                            }
                            GameWorld.getInstance().needsReload = true;
                        }
                    }
                }
            }
        }
        if (GameWorld.getInstance().npcList != null) {
            for (int i = 0; i < GameWorld.getInstance().npcList.size(); i++) {
                // The tile position adds 2 to x divided by GameConfig.lineHeight and to y divided
                // by GameConfig.frameCounter, and only an exact tile match counts. Below progress
                // 2 the NPC blocks like a wall. From 2 on, input is locked and the script section
                // named by the point index runs.
                int mapTileX = (getX() / GameConfig.lineHeight) + 2;
                int mapTileY = (getY() / GameConfig.frameCounter) + 2;
                ShopItem shopItem = (ShopItem) GameWorld.getInstance().npcList
                        .elementAt(i);
                if (mapTileX == shopItem.tileX && mapTileY == shopItem.tileY) {
                    if (GameWorld.getInstance().client.gameStage < 2) {
                        revertMove();
                        GameWorld.getInstance().scrollCamera(posX, posY, getWidth(),
                                getHeight());
                    } else {
                        GameWorld.getInstance().client.scriptRunning = true;
                        GameWorld.getInstance().player.lockInput();
                        CommandScript.getInstance().runSection(
                                String.valueOf(shopItem.index));
                    }
                }
            }
        }

        // 与地图物件的碰撞
        if (GameWorld.getInstance().monsters == null) {
            // Entries in GameWorld's monsters list are cast to NpcSprite, and null entries are
            // skipped.
            return;
        }
        for (int i = 0; i < GameWorld.getInstance().monsters.size(); i++) {
            if (((NpcSprite) GameWorld.getInstance().monsters.elementAt(i)) == null) {
            } else if (this.collidesWith(
                    (NpcSprite) GameWorld.getInstance().monsters.elementAt(i),
                    true)) {
                mobIndex = i;
                // The object's title must parse as an integer, or Integer.parseInt throws
                // NumberFormatException. Codes map to openQuantity ids, several of them in pairs:
                // 1 and 104 give 19, 2 and 101 give 20, 3 and 102 give 22, 4 and 109 give 21, 5
                // and 105 give 39. Unknown codes open nothing but still get the position snap
                // below.
                switch (Integer
                        .parseInt(((NpcSprite) GameWorld.getInstance().monsters
                                .elementAt(i)).title)) {
                case 1:
                case 104:
                    GameWorld.getInstance().client.openQuantity(19,
                            mobIndex);
                    break;
                case 2:
                case 101:
                    GameWorld.getInstance().client.openQuantity(20,
                            mobIndex);
                    break;
                case 3:
                case 102:
                    GameWorld.getInstance().client.openQuantity(22,
                            mobIndex);
                    break;
                case 4:
                case 109:
                    GameWorld.getInstance().client.openQuantity(21,
                            mobIndex);
                    break;
                case 5:
                case 105:
                    GameWorld.getInstance().client.openQuantity(39,
                            mobIndex);
                    break;
                case 6:
                    GameWorld.getInstance().client.openQuantity(18,
                            mobIndex);
                    break;
                case 7:
                    GameWorld.getInstance().client.openQuantity(33,
                            mobIndex);
                    break;
                case 8:
                    GameWorld.getInstance().client.openQuantity(34,
                            mobIndex);
                    break;
                case 9:
                    GameWorld.getInstance().client.openQuantity(35,
                            mobIndex);
                    break;
                case 10:
                    GameWorld.getInstance().client.openQuantity(36,
                            mobIndex);
                    break;
                case 11:
                    GameWorld.getInstance().client.openQuantity(37,
                            mobIndex);
                    break;
                case 12:
                    GameWorld.getInstance().client.openQuantity(38,
                            mobIndex);
                    break;
                case 103:
                    GameWorld.getInstance().client.openQuantity(56,
                            mobIndex);
                    break;
                case 106:
                    GameWorld.getInstance().client.openQuantity(57,
                            mobIndex);
                    break;
                case 107:
                    GameWorld.getInstance().client.openQuantity(58,
                            mobIndex);
                    break;
                case 108:
                    GameWorld.getInstance().client.openQuantity(59,
                            mobIndex);
                    break;
                case 110:
                    GameWorld.getInstance().client.openQuantity(60,
                            mobIndex);
                    break;
                case 901:
                    // Code 901 acts only when the record store "record_bug_cfg" holds at least one
                    // record. The hud mode is then folded into the second argument: mode 0 adds
                    // 100 and mode 2 adds 200 to mobIndex, so index 3 in mode 2 gives 203. Mode 1
                    // shows tip 32 instead.
                    RecordFile recordFile = new RecordFile();
                    recordFile.open("record_bug_cfg");
                    int size = recordFile.getNumRecords();
                    recordFile.close();
                    if (size != 0) {
                        if (GameWorld.getInstance().client.hud.mode == 0) {
                            GameWorld.getInstance().client.openQuantity(36,
                                    100 + mobIndex);
                        } else if (GameWorld.getInstance().client.hud.mode == 1) {
                            GameWorld.getInstance().client.tipCode = 32;
                            GameWorld.getInstance().client.showTip = true;
                        } else if (GameWorld.getInstance().client.hud.mode == 2) {
                            GameWorld.getInstance().client.openQuantity(36,
                                    200 + mobIndex);
                        }
                    }
                    break;
                case 1001:
                    GameWorld.getInstance().client.openQuantity(91,
                            mobIndex);
                    break;
                case 1002:
                    GameWorld.getInstance().client.openQuantity(92,
                            mobIndex);
                    break;
                case 1003:
                    GameWorld.getInstance().client.openQuantity(93,
                            mobIndex);
                    break;
                case 2007:
                    GameWorld.getInstance().client.openQuantity(94,
                            mobIndex);
                    break;
                default:
                    break;
                }
                // After any contact the sprite snaps to a fixed offset from the object's tile on a
                // 24-pixel grid: tile (5,3) gives x 5*24-4 = 116 and y 3*24+20 = 92. posX/posY are
                // set first so they match the sprite afterwards.
                GameWorld.getInstance().client.stepCounter = 0;
                posY = ((NpcSprite) GameWorld.getInstance().monsters
                        .elementAt(i)).tileY * 24 + 20;
                posX = ((NpcSprite) GameWorld.getInstance().monsters
                        .elementAt(i)).tileX * 24 - 4;
                setPosition(posX, posY);
            }
        }
    }

}
