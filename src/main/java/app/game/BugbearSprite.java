/*
 * Drives up to maxUnits wandering monsters with one shared Sprite. Each unit's position,
 * direction, target and detour history live in parallel arrays indexed by unit, and the sprite is
 * moved to a unit's coordinates whenever that unit is stepped or tested for collision. updateAll
 * runs over the active units: it steps each one pixel in its direction, then updateAi steers it
 * toward its aim point and around walls, checkTurn decides when it has arrived, and chooseTarget
 * picks a new point near its spawn. The constructor builds the tables, but initFrames must run
 * before setFrameSet can give the sprite an animation.
 */
package app.game;

import app.draw.ScreenDrawer;
import app.ui.SpriteSheet;

import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class BugbearSprite extends Sprite {
    public String name = null;
    /**
     * Set by findIndex to the last unit found; a failed search leaves it unchanged.
     */
    public static int foundIndex = -1;

    public boolean alive;
    public int targetXValue;
    public int targetYValue;
    public int hp;
    public SpriteSheet sheet;
    public int moveCount;
    public String label;
    public String[] labels;
    /**
     * Direction code per unit: each tick in updateAll, 0 moves y by −1, 1 moves x by +1, 2 moves y
     * by +1 and 3 moves x by −1.
     */
    public int[] states;
    public int level;
    /**
     * Logical position of each unit; the shared sprite's own position only matches the unit
     * currently being processed.
     */
    public int[] posX;
    public int[] posY;
    /**
     * Home point of each unit; targets are chosen around it, and it is the fallback for blocked or
     * out-of-range targets.
     */
    public int[] spawnX;
    public int[] spawnY;
    public int[][] frameOffsets;
    public int[] dirX;
    public int[] dirY;
    public int[] animStart;
    public int[] animSpeed;
    public int pendingCount;
    public int targetX;
    public int targetY;
    public int score;
    public byte speed;
    public byte direction;
    public int[] frames;
    public int[] startDirection;
    /**
     * Current target point of each unit, set by chooseTarget.
     */
    public int[] aimX;
    public int[] aimY;
    private int[] idleFrames;
    private int[] walkFrames;
    private int[] attackFrames;
    // per unit: the direction that was blocked at each step of the detour history
    private int[][] moveLog;
    public int[] moveHistoryX;
    public int[] moveHistoryY;
    /**
     * historyCount is the number of outstanding detour entries per unit; historyIndex is the slot
     * of the newest one, which updateAi probes.
     */
    private int[] historyCount;
    private int[] historyIndex;
    /**
     * Last offset applied by moveBy, so undoMove can step back once; undoMove itself records the
     * reversed offset, so a second undo repeats the move.
     */
    private int[] moveDx;
    private int[] moveDy;
    /**
     * Step size in pixels used by moveUp, moveDown, moveLeft and moveRight.
     */
    private int spawnCount;
    /**
     * True when a unit should get a new target on its next update; allocateArrays sets every entry
     * to true.
     */
    private boolean[] needsTarget;
    /**
     * Chooses axis priority in updateAi and which axis checkTurn tests; it flips each time a
     * target is reached.
     */
    public boolean[] turnFlags;
    public int turnCount;
    private boolean[][] blockedMoves;
    public int[] lastY;
    public int[] lastX;
    /**
     * Only units flagged here are updated by updateAll; all start false.
     */
    public boolean[] activeFlags;
    /**
     * Size of every per-unit array; allocateArrays must run again after changing it.
     */
    public static byte maxUnits = 50;
    public static int betLevel;
    private static final Random random = new Random();
    public int defense, width, height, moveSpeed, rewardGold, levelReq, respawnTime;

    /**
     * Builds the sprite with frames of pixelX by pixelY, fills the animation tables and allocates
     * the per-unit arrays; the step size starts at 1 pixel.
     */
    public BugbearSprite(Image img, int pixelX, int pixelY) {
        super(img, pixelX, pixelY);
        label = null;
        level = 0;
        turnCount = 0;
        score = 0;
        targetX = 0;
        targetXValue = 0;
        moveCount = 0;
        pendingCount = 0;
        targetYValue = 0;
        targetY = 0;
        hp = 0;
        dirY = null;
        animStart = null;
        animSpeed = null;
        dirX = null;
        idleFrames = null;
        walkFrames = null;
        frameOffsets = null;
        attackFrames = null;
        startDirection = new int[]{-1, -1, -1, 0};
        spawnCount = 1;
        initAnimTables();
        sheet = new SpriteSheet();
        allocateArrays();
    }

    /**
     * A setFrameSet call after this passes null to setFrameSequence, which the MIDP Sprite treats
     * as a request for its default frame sequence.
     */
    public void clearFrames() {
        idleFrames = null;
        walkFrames = null;
        frameOffsets = null;
        attackFrames = null;
    }

    /**
     * Each array lists frame indices in play order, and repeating an index holds that frame for
     * more ticks; for example, idleFrames shows frame 6 for 16 ticks, then frame 12 for 16. Every
     * index must exist in the sprite's image, or setFrameSequence throws.
     */
    public void initFrames() {
        this.idleFrames = new int[]{
                6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
                12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12
        };
        this.walkFrames = new int[]{
                8, 8, 8, 8,
                13, 13, 13, 13, 13,
                14, 14, 14,
                15, 15, 15, 14, 14, 14,
                15, 15, 15,
                16, 16, 16, 16,
                8, 8, 8, 8,
                6, 6, 6, 6
        };
        this.frameOffsets = new int[][]{
                {82, 50},
                {-8, 0},
                {-8, 0},
                {-8, 0},
                {-8, 0},
                {-8, 0},
                {-8, 0},
                {-8, 0},
                {-8, 0},
                {-8, 0},
                {-45, 0},
                {-45, 0},
                {-45, 0},
                {-45, 0},
                {-45, 0},
                {-45, 0},
                {-45, 0},
                {-45, 0},
                {-45, 0},
                {-45, 0},
                {-45, 0},
                {-45, 0},
                {-16, 0},
                {-16, 0},
                {-16, 0},
                {-16, 0},
                {-8, 0},
                {-8, 0},
                {-8, 0},
                {-8, 0},
                {0, 0},
                {0, 0},
                {0, 0},
                {0, 0}
        };
        this.attackFrames = new int[]{17};
    }


    /**
     * Rebuilds the four 20-entry lookup tables; entries come in groups (0–3 with 10–13, 4–9, and
     * 14–19) that share the same value in every table. The old arrays are dropped and System.gc()
     * is requested before the new ones are allocated.
     */
    public void initAnimTables() {
        dirX = null;
        dirY = null;
        animStart = null;
        animSpeed = null;
        System.gc();
        dirX = new int[20];
        dirY = new int[20];
        animStart = new int[20];
        animSpeed = new int[20];
        dirX[0] = 0;
        dirX[1] = 0;
        dirX[2] = 0;
        dirX[3] = 0;
        dirX[4] = 1;
        dirX[5] = 1;
        dirX[6] = 1;
        dirX[7] = 1;
        dirX[8] = 1;
        dirX[9] = 1;
        dirX[10] = 0;
        dirX[11] = 0;
        dirX[12] = 0;
        dirX[13] = 0;
        dirX[14] = 2;
        dirX[15] = 2;
        dirX[16] = 2;
        dirX[17] = 2;
        dirX[18] = 2;
        dirX[19] = 2;
        dirY[0] = 9;
        dirY[1] = 9;
        dirY[2] = 9;
        dirY[3] = 9;
        dirY[4] = 10;
        dirY[5] = 10;
        dirY[6] = 10;
        dirY[7] = 10;
        dirY[8] = 10;
        dirY[9] = 10;
        dirY[10] = 9;
        dirY[11] = 9;
        dirY[12] = 9;
        dirY[13] = 9;
        dirY[14] = 11;
        dirY[15] = 11;
        dirY[16] = 11;
        dirY[17] = 11;
        dirY[18] = 11;
        dirY[19] = 11;
        animStart[0] = 6;
        animStart[1] = 6;
        animStart[2] = 6;
        animStart[3] = 6;
        animStart[4] = 7;
        animStart[5] = 7;
        animStart[6] = 7;
        animStart[7] = 7;
        animStart[8] = 7;
        animStart[9] = 7;
        animStart[10] = 6;
        animStart[11] = 6;
        animStart[12] = 6;
        animStart[13] = 6;
        animStart[14] = 8;
        animStart[15] = 8;
        animStart[16] = 8;
        animStart[17] = 8;
        animStart[18] = 8;
        animStart[19] = 8;
        animSpeed[0] = 3;
        animSpeed[1] = 3;
        animSpeed[2] = 3;
        animSpeed[3] = 3;
        animSpeed[4] = 4;
        animSpeed[5] = 4;
        animSpeed[6] = 4;
        animSpeed[7] = 4;
        animSpeed[8] = 4;
        animSpeed[9] = 4;
        animSpeed[10] = 3;
        animSpeed[11] = 3;
        animSpeed[12] = 3;
        animSpeed[13] = 3;
        animSpeed[14] = 5;
        animSpeed[15] = 5;
        animSpeed[16] = 5;
        animSpeed[17] = 5;
        animSpeed[18] = 5;
        animSpeed[19] = 5;
    }

    /**
     * Allocates every per-unit array at maxUnits entries, with 100 detour slots per unit, after
     * releasing the old ones. This also resets all positions, states and flags, so every unit
     * starts inactive at (0, 0) with needsTarget true and an empty label.
     */
    public void allocateArrays() {
        spawnX = null;
        spawnY = null;
        aimX = null;
        aimY = null;
        posX = null;
        posY = null;
        blockedMoves = null;
        moveLog = null;
        historyCount = null;
        historyIndex = null;
        moveDx = null;
        moveDy = null;
        lastY = null;
        lastX = null;
        states = null;
        moveHistoryX = null;
        moveHistoryY = null;
        frames = null;
        needsTarget = null;
        turnFlags = null;
        activeFlags = null;
        System.gc();
        spawnX = new int[maxUnits];
        spawnY = new int[maxUnits];
        aimX = new int[maxUnits];
        aimY = new int[maxUnits];
        posX = new int[maxUnits];
        posY = new int[maxUnits];
        blockedMoves = new boolean[maxUnits][100];
        moveLog = new int[maxUnits][100];
        historyCount = new int[maxUnits];
        historyIndex = new int[maxUnits];
        moveDx = new int[maxUnits];
        moveDy = new int[maxUnits];
        lastY = new int[maxUnits];
        lastX = new int[maxUnits];
        states = new int[maxUnits];
        moveHistoryX = new int[maxUnits];
        moveHistoryY = new int[maxUnits];
        frames = new int[maxUnits];
        needsTarget = new boolean[maxUnits];
        turnFlags = new boolean[maxUnits];
        activeFlags = new boolean[maxUnits];
        this.labels = new String[maxUnits];
        for (int i = 0; i < maxUnits; ++i) {
            this.needsTarget[i] = true;
            this.labels[i] = "";
        }
    }

    public int getTargetX() {
        return targetXValue;
    }

    public int getTargetY() {
        return targetYValue;
    }

    public void setTargetY(int yVal) {
        targetYValue = yVal;
    }

    public void setTargetX(int xVal) {
        targetXValue = xVal;
    }

    public static BugbearSprite createBugbear(int width, int height) {
        Object dragon = null;
        // Height 1 builds a sprite: the image is loaded from the bugbear resource at byte offset
        // width and cut into 24 by 48 frames, and collision is limited to the lower 24 by 24
        // square.
        switch (height) {
            case 1:{
                Image dragonImg = ScreenDrawer.getInstance().loadImageAtOffset("/res/bugbear.bin", (long) width);
                dragon = new BugbearSprite(dragonImg, 24, 48);
                break;
            }
            default:{
                break;
            }
        }
        ((Sprite) dragon).defineCollisionRectangle(0, 24, 24, 24);
        return (BugbearSprite) dragon;
    }

    // picks a random point near the spawn; falls back to the spawn when it is blocked or off the map
    public void chooseTarget(int index) {
        // Java's % keeps the sign of nextInt(), so each offset lies between −71 and 71; with spawn
        // x 100 and a remainder of −30, the aim x is 70. The sprite is moved onto the aim point to
        // test it against MapLayer.overlay, and undoMove moves it back in either case.
        aimX[index] = random.nextInt() % 72 + spawnX[index];
        aimY[index] = random.nextInt() % 72 + spawnY[index];
        moveBy(aimX[index] - posX[index], aimY[index] - posY[index], index);
        if (((Sprite) this).collidesWith(MapLayer.overlay, false)) {
            aimX[index] = spawnX[index];
            aimY[index] = spawnY[index];
            undoMove(index);
        } else {
            undoMove(index);
        }
        // An aim beyond cols × 24 or rows × 24 pixels falls back to the spawn point.
        if (aimX[index] > MapLayer.cols * 24 || aimY[index] > MapLayer.rows * 24) {
            aimX[index] = spawnX[index];
            aimY[index] = spawnY[index];
        }
        // Clears the request and empties the detour history so the new target starts without
        // leftover detours.
        needsTarget[index] = false;
        resetHistory(index);
    }

    /**
     * Replaces both history arrays with fresh 100-slot ones and zeroes the counters, discarding
     * any detour in progress.
     */
    public void resetHistory(int index) {
        historyCount[index] = 0;
        historyIndex[index] = 0;
        moveLog[index] = null;
        blockedMoves[index] = null;
        moveLog[index] = new int[100];
        blockedMoves[index] = new boolean[100];
    }

    public static BugbearSprite create(Image img, int xx, int yx) {
        Object mon = null;
        BugbearSprite mon2 = new BugbearSprite(img, xx, yx);
        ((Sprite) mon2).defineCollisionRectangle(0, yx - 28, xx, 28);
        return mon2;
    }

    public void setSpeed(byte result) {
        speed = result;
        direction = 0;
    }

    public void moveBy(int dx, int dy, int index) {
        // Moves the shared sprite and the unit's logical position together and remembers the
        // offset for undoMove.
        this.setPosition(posX[index] + dx, posY[index] + dy);
        posX[index] += dx;
        posY[index] += dy;
        moveDx[index] = dx;
        moveDy[index] = dy;
    }

    public void moveDown(int index) {
        moveBy(0, spawnCount, index);
    }

    public void moveLeft(int index) {
        moveBy(-spawnCount, 0, index);
    }

    public void moveRight(int index) {
        moveBy(spawnCount, 0, index);
    }

    public void moveUp(int index) {
        moveBy(0, -spawnCount, index);
    }

    public int findIndex(int findX, int findY) {
        // Returns the first unit exactly at (findX, findY) and records it in foundIndex; inactive
        // units are included in the scan.
        for (int i = 0; i < maxUnits; ++i) {
            if (posX[i] == findX && posY[i] == findY) {
                return foundIndex = i;
            }
        }
        return -1;
    }

    public void applyState(int index) {
        // Advances the direction code one step around the cycle 0→1→2→3→0, and any other code
        // becomes 0; updateAi uses this to turn a unit after a collision.
        switch (states[index]) {
            case 0: {
                setStateRight(index);
                break;
            }
            case 1: {
                setStateLeft(index);
                break;
            }
            case 2: {
                setStateUp(index);
                break;
            }
            case 3: {
                setStateDown(index);
                break;
            }
            default: {
                setStateDown(index);
                break;
            }
        }
    }

    public void undoMove(int index) {
        moveBy(-moveDx[index], -moveDy[index], index);
    }

    public void checkTurn(int index) {
        // A unit counts as arrived when it is within 3 pixels of its aim on the tested axis (y
        // when turnFlags is set, x otherwise). For example, posY 100 and aimY 103 differ by 3, so
        // a new target is requested and the axis priority flips.
        if (turnFlags[index]) {
            if (Math.abs(posY[index] - aimY[index]) < 4) {
                needsTarget[index] = true;
                turnFlags[index] = !turnFlags[index];
            }
        } else if (Math.abs(posX[index] - aimX[index]) < 4) {
            needsTarget[index] = true;
            turnFlags[index] = !turnFlags[index];
        }
    }

    // steers toward the goal; on a collision the blocked direction is logged and a side step is tried until the way is clear
    public void updateAi(int startX, int startY, int goalX, int goalY, TiledLayer layer, int index) {
        // While the newest history slot is blocked, the unit keeps its detour direction. Otherwise
        // it steers toward the goal with a 3-pixel dead band per axis, trying x before y when
        // turnFlags is set and y before x when it is not. Codes follow the states mapping; for
        // example, deltaY > 3 gives code 2, a +1 step in y.
        if (!blockedMoves[index][historyIndex[index]]) {
            int deltaX = goalX - startX;
            int deltaY = goalY - startY;
            if (turnFlags[index]) {
                if (deltaX > 3) {
                    setStateRight(index);
                } else if (deltaX < -3) {
                    setStateUp(index);
                } else if (deltaY > 3) {
                    setStateLeft(index);
                } else if (deltaY < -3) {
                    setStateDown(index);
                }
            } else if (deltaY > 3) {
                setStateLeft(index);
            } else if (deltaY < -3) {
                setStateDown(index);
            } else if (deltaX > 3) {
                setStateRight(index);
            } else if (deltaX < -3) {
                setStateUp(index);
            }
        }
        // On hitting the layer, the step is undone, the blocked direction is pushed onto the
        // history, and the unit turns to the next direction in applyState's cycle.
        if (((Sprite) this).collidesWith(layer, false)) {
            undoMove(index);
            blockedMoves[index][historyCount[index]] = true;
            moveLog[index][historyCount[index]] = states[index];
            applyState(index);
            ++historyCount[index];
            // A unit stuck through 98 stacked detours is put back at its spawn with an empty
            // history.
            if (historyCount[index] == 98) {
                this.setPosition(spawnX[index], spawnY[index]);
                posX[index] = spawnX[index];
                posY[index] = spawnY[index];
                resetHistory(index);
            }
            if (historyCount[index] > 0) {
                historyIndex[index] = historyCount[index] - 1;
            }
        }
        // Probes the most recently blocked direction with a 2-pixel step. If it is still blocked,
        // the probe is undone; otherwise the unit keeps the step and revertMove resumes that
        // direction. For example, code 0 had blocked a −1 step in y, so its probe is (0, −2).
        if (blockedMoves[index][historyIndex[index]]) {
            switch (moveLog[index][historyIndex[index]]) {
                case 0: {
                    moveBy(0, -2, index);
                    if (((Sprite) this).collidesWith(layer, false)) {
                        undoMove(index);
                        break;
                    }
                    revertMove(index);
                    break;
                }
                case 1: {
                    moveBy(2, 0, index);
                    if (((Sprite) this).collidesWith(layer, false)) {
                        undoMove(index);
                        break;
                    }
                    revertMove(index);
                    break;
                }
                case 2: {
                    moveBy(0, 2, index);
                    if (((Sprite) this).collidesWith(layer, false)) {
                        undoMove(index);
                        break;
                    }
                    revertMove(index);
                    break;
                }
                case 3: {
                    moveBy(-2, 0, index);
                    if (((Sprite) this).collidesWith(layer, false)) {
                        undoMove(index);
                        break;
                    }
                    revertMove(index);
                    break;
                }
            }
        }
    }

    private void revertMove(int index) {
        // Restores the logged direction code and pops the entry; when the count reaches 0,
        // historyIndex stays at a slot that was just cleared.
        applyDirection(moveLog[index][historyIndex[index]], index);
        blockedMoves[index][historyIndex[index]] = false;
        --historyCount[index];
        if (historyCount[index] > 0) {
            historyIndex[index] = historyCount[index] - 1;
        }
    }

    private void applyDirection(int direction, int index) {
        // Maps each logged code back to itself (0 to 0 through 3 to 3), unlike applyState, which
        // advances it; other values leave the state unchanged.
        switch (direction) {
            case 0: {
                setStateDown(index);
                break;
            }
            case 1: {
                setStateRight(index);
                break;
            }
            case 2: {
                setStateLeft(index);
                break;
            }
            case 3: {
                setStateUp(index);
                break;
            }
        }
    }

    private void setStateLeft(int index) {
        if (states[index] != 2) {
            states[index] = 2;
        }
    }

    private void setStateUp(int index) {
        if (states[index] != 3) {
            states[index] = 3;
        }
    }

    private void setStateDown(int index) {
        if (states[index] != 0) {
            states[index] = 0;
        }
    }

    private void setStateRight(int index) {
        if (states[index] != 1) {
            states[index] = 1;
        }
    }

    public void setFrameSet(int frameSet) {
        // 1 selects idleFrames, 2 walkFrames and 3 attackFrames; other values leave the sequence
        // unchanged.
        switch (frameSet) {
            case 1: {
                ((Sprite) this).setFrameSequence(this.idleFrames);
                break;
            }
            case 2: {
                ((Sprite) this).setFrameSequence(this.walkFrames);
                break;
            }
            case 3: {
                ((Sprite) this).setFrameSequence(this.attackFrames);
                break;
            }
        }
    }

    public void updateAll() {
        // Each active unit steps spawnCount pixels in its direction, then goes through collision
        // steering, the arrival check and, if needed, target choice, in that order. frames[i]
        // records the shared sprite's current frame, so all units processed in one call get the
        // same value. An exception stops the remaining units for this call and is only printed.
        try {
            for (int i = 0; i < maxUnits; ++i) {
                if (!this.activeFlags[i]) continue;
                this.frames[i] = ((Sprite) this).getFrame();
                switch (this.states[i]) {
                    case 0: {
                        this.moveUp(i);
                        break;
                    }
                    case 1: {
                        this.moveRight(i);
                        break;
                    }
                    case 2: {
                        this.moveDown(i);
                        break;
                    }
                    case 3: {
                        this.moveLeft(i);
                        break;
                    }
                    default: {
                        this.setPosition(this.posX[i], this.posY[i]);
                        break;
                    }
                }
                this.updateAi(this.posX[i], this.posY[i], this.aimX[i], this.aimY[i], MapLayer.overlay, i);
                this.checkTurn(i);
                if (!this.needsTarget[i]) continue;
                this.chooseTarget(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
