/*
 * Moves up to five actors, each a slot in parallel arrays, four pixels per tick toward a target
 * while backing away from wall collisions. updateAll drives every slot: it advances the position
 * according to the slot's state, then updateCollision picks a new state from the distance to the
 * target. updateCollision also undoes any move that hits the tiled layer and keeps blocked states
 * on a per-slot stack, which it replays until each entry can move. All slots share one
 * activeSprite for placement and collision tests, so each slot is placed on it just before its own
 * test.
 */
package app.game;

import game.client.res.ImageCache;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class SpriteController {
   public String label = null;
   public String[] names;
   public String[] labels;
   public String[] texts;
   public int[] speed;
   Sprite altSprite;
   Sprite primarySprite;
   /**
    * The single sprite that every slot is positioned on and tested with; it starts as
    * primarySprite.
    */
   Sprite activeSprite;
   /**
    * Pixels moved by each call of moveDown, moveLeft, moveRight and moveUp; the constructor sets
    * it to 4.
    */
   private int step;
   public int[] posX;
   public int[] posY;
   public int[] steps;
   /**
    * Position a slot is sent back to when its blocked-move stack fills; it is -1 until set.
    */
   public int[] homeX;
   public int[] homeY;
   public int[] targetX;
   public int[] targetY;
   /**
    * Delta of the slot's most recent moveBy, which undoMove reverses.
    */
   public int[] lastDx;
   public int[] lastDy;
   /**
    * State 0 moves by (0, -step), 1 by (+step, 0), 2 by (0, +step) and 3 by (-step, 0). The values
    * -1 to -4 are the idle forms of 1, 2, 3 and 0, and -5 marks a slot not yet updated.
    */
   public int[] state;
   public int[] stateScale;
   public int[] frameIndex;
   public int[] animOffsets;
   public int[] downFrames;
   public int[] leftFrames;
   public int[] upFrames;
   public int[] startFrame;
   public int[] lastFrame;
   public int[] counter;
   public int[] sequence;
   public boolean[] active;
   /**
    * When true, updateCollision closes the x distance before the y distance; otherwise it closes y
    * first.
    */
   public boolean[] horizontalFirst;
   /**
    * Index of the top entry of each slot's blocked-move stack, kept at queueLength - 1 while the
    * stack is not empty.
    */
   private int[] queueHead;
   private int[] queueLength;
   /**
    * Per slot, queuedMoves holds a blocked state value and queued flags the entries that are still
    * pending.
    */
   public boolean[][] queued;
   public int[][] queuedMoves;

   public SpriteController(Image image, int frameWidth, int frameHeight) {
      this.animOffsets = null;
      this.downFrames = null;
      this.leftFrames = null;
      this.upFrames = null;
      this.startFrame = null;
      this.lastFrame = null;
      this.counter = null;
      this.sequence = null;
      this.step = 4;
      // initTables fills the animation frame tables and initArrays allocates the per-slot arrays.
      this.initTables();
      this.initArrays();
      // The frame size is fixed at 32 by 34 pixels for both sprites.
      this.primarySprite = new Sprite(image, 32, 34);
      this.altSprite = new Sprite(ImageCache.getInstance().secondPlayerImage, 32, 34);
      this.activeSprite = this.primarySprite;
   }

   /**
    * Drops the old slot arrays and calls System.gc() before reallocating them, so the old arrays
    * are eligible for collection before the new ones are allocated.
    */
   public void initArrays() {
      this.state = null;
      this.stateScale = null;
      this.labels = null;
      this.texts = null;
      this.names = null;
      this.speed = null;
      this.steps = null;
      this.homeX = null;
      this.homeY = null;
      this.targetX = null;
      this.targetY = null;
      this.lastDx = null;
      this.lastDy = null;
      this.posX = null;
      this.posY = null;
      this.frameIndex = null;
      this.queued = null;
      this.queuedMoves = null;
      this.queueLength = null;
      this.queueHead = null;
      this.active = null;
      this.horizontalFirst = null;
      System.gc();
      this.state = new int[5];
      this.stateScale = new int[5];
      this.labels = new String[5];
      this.texts = new String[5];
      this.names = new String[5];
      this.speed = new int[5];
      this.steps = new int[5];
      this.homeX = new int[5];
      this.homeY = new int[5];
      this.targetX = new int[5];
      this.targetY = new int[5];
      this.lastDx = new int[5];
      this.lastDy = new int[5];
      this.posX = new int[5];
      this.posY = new int[5];
      // Each stack holds 100 entries; updateCollision resets a slot when its length reaches 99, so
      // at most index 98 is written.
      this.queued = new boolean[5][100];
      this.queuedMoves = new int[5][100];
      this.queueLength = new int[5];
      this.queueHead = new int[5];
      this.active = new boolean[5];
      this.horizontalFirst = new boolean[5];
      this.frameIndex = new int[5];

      // Every slot starts in state -5 with scale 1 and home (-1, -1).
      for(int index = 0; index < 5; ++index) {
         this.state[index] = -5;
         this.stateScale[index] = 1;
         this.homeX[index] = this.homeY[index] = -1;
      }

   }

   public void moveDown(int index) {
      this.moveBy(0, this.step, index);
   }

   public void moveLeft(int index) {
      this.moveBy(-this.step, 0, index);
   }

   public void moveRight(int index) {
      this.moveBy(this.step, 0, index);
   }

   public void moveUp(int index) {
      this.moveBy(0, -this.step, index);
   }

   /**
    * Rotates a moving state one step through the setters, 0 to 1 to 2 to 3 to 0. Any other value
    * goes to setIdle, which leaves -1 to -5 unchanged.
    */
   public void applyState(int index) {
      switch(this.state[index]) {
      case 0:
         this.setStateRight(index);
         return;
      case 1:
         this.setStateDown(index);
         return;
      case 2:
         this.setStateUp(index);
         return;
      case 3:
         this.setStateLeft(index);
         return;
      default:
         this.setIdle(index);
      }
   }

   /**
    * Empties the slot's stack by replacing both arrays with fresh ones, so no pending flag is left
    * behind.
    */
   public void resetQueue(int index) {
      this.queueLength[index] = 0;
      this.queueHead[index] = 0;
      this.queuedMoves[index] = null;
      this.queued[index] = null;
      this.queuedMoves[index] = new int[100];
      this.queued[index] = new boolean[100];
   }

   /**
    * Kind 1 uses firstPlayerImage and kind 2 uses secondPlayerImage; any other kind returns null.
    */
   public static SpriteController create(int kind) {
      SpriteController controller = null;
      switch(kind) {
      case 1:
         controller = new SpriteController(ImageCache.getInstance().firstPlayerImage, 32, 34);
         break;
      case 2:
         controller = new SpriteController(ImageCache.getInstance().secondPlayerImage, 32, 34);
      }

      return controller;
   }

   /**
    * Each direction table cycles base, base + 1, base, base + 2, for example downFrames 9, 10, 9,
    * 11, in step with animOffsets 0, 1, 0, 2; the single-cell arrays start at zero.
    */
   public void initTables() {
      this.animOffsets = new int[4];
      this.downFrames = new int[4];
      this.leftFrames = new int[4];
      this.upFrames = new int[4];
      this.startFrame = new int[1];
      this.lastFrame = new int[1];
      this.counter = new int[1];
      this.sequence = new int[1];
      this.animOffsets[0] = 0;
      this.animOffsets[1] = 1;
      this.animOffsets[2] = 0;
      this.animOffsets[3] = 2;
      this.downFrames[0] = 9;
      this.downFrames[1] = 10;
      this.downFrames[2] = 9;
      this.downFrames[3] = 11;
      this.leftFrames[0] = 6;
      this.leftFrames[1] = 7;
      this.leftFrames[2] = 6;
      this.leftFrames[3] = 8;
      this.upFrames[0] = 3;
      this.upFrames[1] = 4;
      this.upFrames[2] = 3;
      this.upFrames[3] = 5;
      this.startFrame[0] = 0;
      this.lastFrame[0] = 0;
      this.counter[0] = 0;
      this.sequence[0] = 0;
   }

   /**
    * Places the sprite first, then commits the new position and records the delta so that undoMove
    * can reverse it.
    */
   public void moveBy(int dx, int dy, int index) {
      this.activeSprite.setPosition(this.posX[index] + dx, this.posY[index] + dy);
      this.posX[index] += dx;
      this.posY[index] += dy;
      this.lastDx[index] = dx;
      this.lastDy[index] = dy;
   }

   // Steers toward the goal; a move blocked by the layer is queued and retried until it succeeds.
   public void updateCollision(int currentX, int currentY, int goalX, int goalY, TiledLayer walls, int index) {
      // Steering runs only when the top stack entry is not pending. If both distances are under 4
      // the slot goes idle. For example, with horizontalFirst and a distance of (-10, 3), x <= -4
      // gives state 3.
      if (!this.queued[index][this.queueHead[index]]) {
         int distanceX = goalX - currentX;
         int distanceY = goalY - currentY;
         if (this.horizontalFirst[index]) {
            if (distanceX >= 4) {
               this.setStateRight(index);
            } else if (distanceX <= -4) {
               this.setStateUp(index);
            } else if (distanceY >= 4) {
               this.setStateDown(index);
            } else if (distanceY <= -4) {
               this.setStateLeft(index);
            } else {
               this.setIdle(index);
            }
         } else if (distanceY >= 4) {
            this.setStateDown(index);
         } else if (distanceY <= -4) {
            this.setStateLeft(index);
         } else if (distanceX >= 4) {
            this.setStateRight(index);
         } else if (distanceX <= -4) {
            this.setStateUp(index);
         } else {
            this.setIdle(index);
         }
      }

      // On a hit the move is undone, the current state is pushed, and applyState rotates the state
      // so that the next tick tries the next direction.
      if (this.activeSprite.collidesWith(walls, false)) {
         this.undoMove(index);
         this.queuedMoves[index][this.queueLength[index]] = this.state[index];
         this.queued[index][this.queueLength[index]] = true;
         this.applyState(index);
         ++this.queueLength[index];
         // A stack of 99 blocked moves sends the slot home and empties the stack.
         if (this.queueLength[index] == 99) {
            this.posX[index] = this.homeX[index];
            this.posY[index] = this.homeY[index];
            this.activeSprite.setPosition(this.homeX[index], this.homeY[index]);
            this.resetQueue(index);
         }

         // The head follows the newest entry, so replay is last-in, first-out.
         if (this.queueLength[index] > 0) {
            this.queueHead[index] = this.queueLength[index] - 1;
         }
      }

      // Replays the top entry with a 4-pixel move in its direction. If it is still blocked, the
      // move is undone and the entry kept for the next tick; otherwise the entry is popped.
      if (this.queued[index][this.queueHead[index]]) {
         switch(this.queuedMoves[index][this.queueHead[index]]) {
         case 0:
            this.moveBy(0, -4, index);
            if (this.activeSprite.collidesWith(walls, false)) {
               this.undoMove(index);
               return;
            }

            this.popQueue(index);
            break;
         case 1:
            this.moveBy(4, 0, index);
            if (this.activeSprite.collidesWith(walls, false)) {
               this.undoMove(index);
               return;
            }

            this.popQueue(index);
            break;
         case 2:
            this.moveBy(0, 4, index);
            if (this.activeSprite.collidesWith(walls, false)) {
               this.undoMove(index);
               return;
            }

            this.popQueue(index);
            break;
         case 3:
            this.moveBy(-4, 0, index);
            if (this.activeSprite.collidesWith(walls, false)) {
               this.undoMove(index);
               return;
            }

            this.popQueue(index);
         }
      }

   }

   /**
    * applyAction restores the slot's state to the popped value, then the entry is cleared and the
    * head moves down. When the stack empties, the head stays at 0.
    */
   private void popQueue(int index) {
      this.applyAction(this.queuedMoves[index][this.queueHead[index]], index);
      this.queued[index][this.queueHead[index]] = false;
      --this.queueLength[index];
      if (this.queueLength[index] > 0) {
         this.queueHead[index] = this.queueLength[index] - 1;
      }

   }

   private void applyAction(int action, int index) {
      switch(action) {
      case 0:
         this.setStateLeft(index);
         return;
      case 1:
         this.setStateRight(index);
         return;
      case 2:
         this.setStateDown(index);
         return;
      case 3:
         this.setStateUp(index);
      default:
      }
   }

   /**
    * Turns moving state 2, 1 or 3 into its negative and state 0 into -4, which stops the slot;
    * negative states stay as they are.
    */
   private void setIdle(int index) {
      if (this.state[index] != -2 && this.state[index] == 2) {
         this.state[index] = -2;
      } else if (this.state[index] != -1 && this.state[index] == 1) {
         this.state[index] = -1;
      } else if (this.state[index] != -3 && this.state[index] == 3) {
         this.state[index] = -3;
      } else if (this.state[index] != -4 && this.state[index] == 0) {
         this.state[index] = -4;
      }

   }

   private void setStateDown(int index) {
      if (this.state[index] != 2) {
         this.state[index] = 2;
      }

   }

   private void setStateUp(int index) {
      if (this.state[index] != 3) {
         this.state[index] = 3;
      }

   }

   private void setStateRight(int index) {
      if (this.state[index] != 1) {
         this.state[index] = 1;
      }

   }

   private void setStateLeft(int index) {
      if (this.state[index] != 0) {
         this.state[index] = 0;
      }

   }

   /**
    * Moves back by the last delta. Because moveBy then records the reversed delta, a second call
    * re-applies the original move.
    */
   public void undoMove(int index) {
      this.moveBy(-this.lastDx[index], -this.lastDy[index], index);
   }

   public void updateAll() {
      if (this.activeSprite == null) {
         return;
      }

      for(int index = 0; index < 5; ++index) {
         // A slot's first update turns the initial -5 into the idle state -2.
         if (this.state[index] == -5) {
            this.state[index] = -2;
         }

         // Takes the shared sprite's current frame, so this value is the same source for every
         // slot.
         this.frameIndex[index] = this.activeSprite.getFrame();
         switch(this.state[index]) {
         case 0:
            this.moveUp(index);
            break;
         case 1:
            this.moveRight(index);
            break;
         case 2:
            this.moveDown(index);
            break;
         case 3:
            this.moveLeft(index);
            break;
         default:
            // An idle slot is only placed at its stored position, so the collision test below sees
            // it there.
            this.activeSprite.setPosition(this.posX[index], this.posY[index]);
         }

         // Tests against MapLayer.overlay and steers toward the slot's targetX and targetY.
         this.updateCollision(this.posX[index], this.posY[index], this.targetX[index], this.targetY[index], MapLayer.overlay, index);
      }

   }
}
