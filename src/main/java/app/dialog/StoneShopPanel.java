/*
 * Draws and drives a two-mode stone panel on a 176 by 220 canvas: mode 0 is a betting screen with
 * ratio and gender buttons, bet totals, animated icons and a result strip; mode 1 is a scrolling
 * list of purchasable stone items. setMode must run first, because it loads that mode's images and
 * fixes the panel origin used by every draw call. paint renders the current mode and pressKey
 * applies a key to the same state. The two share flags on the game view so that painting and key
 * handling never overlap. Bets, history and shop items live in game.hud; this class reads and
 * edits them and asks the game view to send requests.
 */
package app.dialog;

import app.config.GameConfig;
import app.config.UiRenderer;
import app.game.GameWorld;
import app.net.PacketReader;
import app.net.ResponseListener;
import app.shop.ui.ShopItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import prirevel.GameCanvasView;

/**
 * Also registered as a network response listener, but both callbacks are empty, so all data comes
 * from game.hud.
 */
public class StoneShopPanel implements ResponseListener {
   private int panelColor;
   private int borderColor;
   private int darkTextColor;
   private int buttonColor;
   private int focusColor;
   private int highlightColor;
   /**
    * Counts paint calls in mode 0 and holds at 40; nothing in this class resets it, so the frame
    * sequence plays once per instance.
    */
   private int animTimer;
   /**
    * Counts paint calls and wraps from 41 back to 0; even values light the centre box while a last
    * result exists.
    */
   private int blinkTimer;
   private int animFrame;
   private int originX;
   private int originY;
   public int panelWidth;
   public int panelHeight;
   /**
    * Space kept free below the panel when setMode centres it vertically.
    */
   private int bottomMargin;
   /**
    * Index of the first shop item shown in the list window; the cursor row adds to it to give the
    * absolute item index.
    */
   private int scrollOffset;
   private int visibleCount;
   /**
    * Item count cached by drawShop on each paint; the shop key handler relies on it, so a paint
    * must come before keys work on fresh data.
    */
   private int itemCount;
   /**
    * 0 selects the betting screen, any other value the shop list.
    */
   private int mode;
   /**
    * Ratio button chosen, 0 to 2; the key handler keeps it in range and skips 0 while
    * game.hud.targetIndex is set.
    */
   public int selectedRatio;
   public int selectedGender;
   /**
    * True while up and down move the ratio column; false moves the gender column.
    */
   private boolean buttonFocus;
   /**
    * Row of the cursor inside the visible window, 0 to visibleCount - 1, not an absolute item
    * index.
    */
   private int cursorIndex;
   private int rowHeight;
   private Image panelImage;
   private Image iconSheet;
   private Image shopBackground;
   private GameCanvasView game;

   public StoneShopPanel(GameCanvasView game) {
      panelImage = null;
      iconSheet = null;
      originX = 0;
      originY = 0;
      panelWidth = 0;
      panelHeight = 0;
      bottomMargin = 60;
      mode = 0;
      selectedRatio = 1;
      selectedGender = 0;
      buttonFocus = true;
      panelColor = 1249543;
      borderColor = 8282925;
      darkTextColor = 0;
      buttonColor = 5917749;
      focusColor = 9925948;
      highlightColor = 16769122;
      animTimer = 0;
      blinkTimer = 0;
      animFrame = 0;
      visibleCount = 3;
      itemCount = 0;
      scrollOffset = 0;
      cursorIndex = 0;
      rowHeight = 19;
      shopBackground = null;
      this.game = null;
      this.game = game;
   }

   /**
    * Drops every image and the game reference; paint and pressKey dereference game, so neither may
    * run after this or detachGame.
    */
   public void releaseResources() {
      panelImage = null;
      iconSheet = null;
      game = null;
      shopBackground = null;
      Thread.yield();
      System.gc();
   }

   public void detachGame() {
      game = null;
      System.gc();
   }

   /**
    * Draws the betting screen: outer frame, three ratio buttons, two gender buttons, bet and
    * balance rows, the seven history boxes, animated icons and the start and leave labels.
    * Everything between the two translate calls is shifted down 22 pixels.
    */
   private void drawRatioMenu(Graphics graphics) {
      graphics.setColor(8282925);
      graphics.fillRect(originX - 2, originY - 2, panelWidth + 4, panelHeight + 22 + 4);
      graphics.setColor(panelColor);
      graphics.fillRect(originX, originY, panelWidth, panelHeight + 22);
      graphics.setClip(0, 0, 176, 220);
      // Shifts all following drawing down by 22; the matching translate at the end restores the
      // origin so later paint code is unaffected.
      graphics.translate(0, 22);
      int ratioX = 16;
      int ratioY = 117;
      int buttonWidth = 36;
      int buttonHeight = 19;
      int buttonSpacing = 21;
      // A selected button in the focused column uses highlightColor, a selected one in the other
      // column uses focusColor, and unselected ones use buttonColor; the same rule repeats for
      // each button.
      if (selectedRatio == 0) {
         if (buttonFocus) {
            graphics.setColor(highlightColor);
         } else {
            graphics.setColor(focusColor);
         }
      } else {
         graphics.setColor(buttonColor);
      }

      graphics.fillRect(originX + ratioX, originY + ratioY, buttonWidth, buttonHeight);
      graphics.setColor(borderColor);
      graphics.drawRect(originX + ratioX, originY + ratioY, buttonWidth, buttonHeight);
      // While a target is set, the first ratio label is drawn in a fixed colour, since the key
      // handler then skips that ratio.
      if (game.hud.targetIndex == -1) {
         if (selectedRatio == 0) {
            graphics.setColor(darkTextColor);
         } else {
            graphics.setColor(highlightColor);
         }
      } else {
         graphics.setColor(14145495);
      }

      graphics.drawString("倍比", originX + ratioX + 2, originY + ratioY + 2, 20);
      if (selectedRatio == 1) {
         if (buttonFocus) {
            graphics.setColor(highlightColor);
         } else {
            graphics.setColor(focusColor);
         }
      } else {
         graphics.setColor(buttonColor);
      }

      graphics.fillRect(originX + ratioX, originY + buttonSpacing + ratioY, buttonWidth, buttonHeight);
      graphics.setColor(borderColor);
      graphics.drawRect(originX + ratioX, originY + buttonSpacing + ratioY, buttonWidth, buttonHeight);
      if (selectedRatio == 1) {
         graphics.setColor(darkTextColor);
      } else {
         graphics.setColor(highlightColor);
      }

      graphics.drawString("平比", originX + ratioX + 2, originY + buttonSpacing + ratioY + 2, 20);
      if (selectedRatio == 2) {
         if (buttonFocus) {
            graphics.setColor(highlightColor);
         } else {
            graphics.setColor(focusColor);
         }
      } else {
         graphics.setColor(buttonColor);
      }

      graphics.fillRect(originX + ratioX, originY + 2 * buttonSpacing + ratioY, buttonWidth, buttonHeight);
      graphics.setColor(borderColor);
      graphics.drawRect(originX + ratioX, originY + 2 * buttonSpacing + ratioY, buttonWidth, buttonHeight);
      if (selectedRatio == 2) {
         graphics.setColor(darkTextColor);
      } else {
         graphics.setColor(highlightColor);
      }

      graphics.drawString("半比", originX + ratioX + 2, originY + 2 * buttonSpacing + ratioY + 2, 20);
      int genderX = 70;
      int genderY = 138;
      // The gender column is lit when buttonFocus is false, the reverse of the ratio column.
      if (selectedGender == 0) {
         if (!buttonFocus) {
            graphics.setColor(highlightColor);
         } else {
            graphics.setColor(focusColor);
         }
      } else {
         graphics.setColor(buttonColor);
      }

      graphics.fillRect(originX + genderX, originY + genderY, buttonWidth, buttonHeight);
      graphics.setColor(borderColor);
      graphics.drawRect(originX + genderX, originY + genderY, buttonWidth, buttonHeight);
      if (selectedGender == 0) {
         graphics.setColor(darkTextColor);
      } else {
         graphics.setColor(highlightColor);
      }

      graphics.drawString("男", originX + genderX + 2, originY + genderY + 2, 20);
      if (selectedGender == 1) {
         if (!buttonFocus) {
            graphics.setColor(highlightColor);
         } else {
            graphics.setColor(focusColor);
         }
      } else {
         graphics.setColor(buttonColor);
      }

      graphics.fillRect(originX + genderX, originY + buttonSpacing + genderY, buttonWidth, buttonHeight);
      graphics.setColor(borderColor);
      graphics.drawRect(originX + genderX, originY + buttonSpacing + genderY, buttonWidth, buttonHeight);
      if (selectedGender == 1) {
         graphics.setColor(darkTextColor);
      } else {
         graphics.setColor(highlightColor);
      }

      graphics.drawString("女", originX + genderX + 2, originY + buttonSpacing + genderY + 2, 20);
      graphics.setColor(buttonColor);
      graphics.fillRect(originX + 120, originY + 86, 20, 22);
      graphics.setColor(borderColor);
      graphics.drawRect(originX + 120, originY + 86, 20, 22);
      graphics.setColor(buttonColor);
      graphics.fillRect(originX + 120, originY + 123, 20, 22);
      graphics.setColor(borderColor);
      graphics.drawRect(originX + 120, originY + 123, 20, 22);
      graphics.setColor(highlightColor);
      graphics.drawString("X3", originX + 120 + 22, originY + buttonSpacing + 86 - 18, 20);
      graphics.drawString("X4", originX + 120 + 22, originY + buttonSpacing + 123 - 18, 20);
      graphics.setClip(0, 0, 176, 220);
      // blinkTimer alternates parity each paint, so the centre box flashes between two colours
      // while a last result exists.
      if (game.hud.lastIndex != -1 && blinkTimer % 2 == 0) {
         graphics.setColor(highlightColor);
      } else {
         graphics.setColor(buttonColor);
      }

      graphics.fillRect(originX + 64, originY + 75, 48, 61);
      graphics.setColor(borderColor);
      graphics.drawRect(originX + 64, originY + 75, 48, 61);
      graphics.setColor(buttonColor);
      graphics.fillRect(originX + 10, originY + 35, 156, 18);
      graphics.setColor(borderColor);
      graphics.drawRect(originX + 10, originY + 35, 156, 18);
      graphics.setColor(buttonColor);
      graphics.fillRect(originX + 10, originY + 52, 156, 18);
      graphics.setColor(borderColor);
      graphics.drawRect(originX + 10, originY + 52, 156, 18);
      graphics.setColor(buttonColor);
      // Seven equal boxes at 23 pixel steps starting at x 9; the history icons below use the
      // matching x 11 + slot * 23.
      graphics.fillRect(originX + 9, originY + 9, 20, 22);
      graphics.setColor(borderColor);
      graphics.drawRect(originX + 9, originY + 9, 20, 22);
      graphics.setColor(buttonColor);
      graphics.fillRect(originX + 32, originY + 9, 20, 22);
      graphics.setColor(borderColor);
      graphics.drawRect(originX + 32, originY + 9, 20, 22);
      graphics.setColor(buttonColor);
      graphics.fillRect(originX + 55, originY + 9, 20, 22);
      graphics.setColor(borderColor);
      graphics.drawRect(originX + 55, originY + 9, 20, 22);
      graphics.setColor(buttonColor);
      graphics.fillRect(originX + 78, originY + 9, 20, 22);
      graphics.setColor(borderColor);
      graphics.drawRect(originX + 78, originY + 9, 20, 22);
      graphics.setColor(buttonColor);
      graphics.fillRect(originX + 101, originY + 9, 20, 22);
      graphics.setColor(borderColor);
      graphics.drawRect(originX + 101, originY + 9, 20, 22);
      graphics.setColor(buttonColor);
      graphics.fillRect(originX + 124, originY + 9, 20, 22);
      graphics.setColor(borderColor);
      graphics.drawRect(originX + 124, originY + 9, 20, 22);
      graphics.setColor(buttonColor);
      graphics.fillRect(originX + 147, originY + 9, 20, 22);
      graphics.setColor(borderColor);
      graphics.drawRect(originX + 147, originY + 9, 20, 22);
      graphics.setColor(highlightColor);
      // Shows the current bet from game.hud and the player's stone balance from the game world
      // singleton.
      graphics.drawString("下注：　" + game.hud.betStones, originX + 12, originY + 38, 20);
      graphics.drawString("剩余：　" + GameWorld.getInstance().player.stones, originX + 12, originY + 54, 20);
      // Frames 5, 6, 7 and 8 are picked at timer values 0, 10, 20 and 30, then frame 0 from 40
      // onward, because the timer is clamped there.
      if (animTimer == 0) {
         animFrame = 5;
      } else if (animTimer == 10) {
         animFrame = 6;
      } else if (animTimer == 20) {
         animFrame = 7;
      } else if (animTimer == 30) {
         animFrame = 8;
      } else if (animTimer == 40) {
         animFrame = 0;
      }

      drawIcon(graphics, animFrame, 66, 95);
      ++animTimer;
      ++blinkTimer;
      if (animTimer > 40) {
         animTimer = 40;
      }

      if (blinkTimer > 40) {
         blinkTimer = 0;
      }

      // A last result of 0 to 3 overlays icon 8, 7, 5 or 6 at the same spot as the animation; any
      // other value draws icon 0.
      if (game.hud.lastIndex != -1) {
         int stoneIcon = 0;
         if (game.hud.lastIndex == 0) {
            stoneIcon = 8;
         } else if (game.hud.lastIndex == 1) {
            stoneIcon = 7;
         } else if (game.hud.lastIndex == 2) {
            stoneIcon = 5;
         } else if (game.hud.lastIndex == 3) {
            stoneIcon = 6;
         }

         drawIcon(graphics, stoneIcon, 66, 95);
      }

      drawIcon(graphics, 1, 123, 125);
      drawIcon(graphics, 2, 123, 89);
      UiRenderer.getInstance().drawText(graphics, "开始", originX + 10, originY + panelHeight - 22, 16776960, 20);
      UiRenderer.getInstance().drawText(graphics, "离开", originX + panelWidth - 35, originY + panelHeight - 22, 16776960, 20);

      // Each history entry is a decimal string; 0 to 3 map to icons 4, 3, 1 and 2, so the third
      // entry lands at x 11 + 2 * 23 = 57. A non-numeric entry makes parseInt throw and aborts the
      // paint.
      for (int slot = 0; slot < game.hud.resultHistory.size(); ++slot) {
         int stone = Integer.parseInt((String)game.hud.resultHistory.elementAt(slot));
         int slotIcon = 0;
         if (stone == 0) {
            slotIcon = 4;
         } else if (stone == 1) {
            slotIcon = 3;
         } else if (stone == 2) {
            slotIcon = 1;
         } else if (stone == 3) {
            slotIcon = 2;
         }

         drawIcon(graphics, slotIcon, 11 + slot * 23, 11);
      }

      graphics.setClip(0, 0, 176, 220);
      // Target 0 to 3 maps to icons 4, 3, 5 and 6; any other non -1 value keeps the default icon
      // 3.
      if (game.hud.targetIndex != -1) {
         int ratioIcon = 3;
         if (game.hud.targetIndex == 0) {
            ratioIcon = 4;
         } else if (game.hud.targetIndex == 1) {
            ratioIcon = 3;
         } else if (game.hud.targetIndex == 2) {
            ratioIcon = 5;
         } else if (game.hud.targetIndex == 3) {
            ratioIcon = 6;
         }

         drawIcon(graphics, ratioIcon, 36, 78);
      }

      graphics.translate(0, -22);
   }

   /**
    * Draws a diamond through the midpoints of the square's edges plus an X over its inner half.
    * With size 8 the diamond passes through x, y+4 and x+4, y, and the X runs from x+2, y+2 to
    * x+6, y+6.
    */
   public void drawCross(Graphics graphics, int x, int y, int size, int color) {
      graphics.setClip(x, y, x + size, y + size);
      graphics.setColor(color);
      graphics.drawLine(x, y + size / 2, x + size / 2, y);
      graphics.drawLine(x + size / 2, y + size, x + size, y + size / 2);
      graphics.drawLine(x, y + size / 2, x + size / 2, y + size);
      graphics.drawLine(x + size / 2, y, x + size, y + size / 2);
      graphics.drawLine(x + size / 4, y + size / 4, x + size - size / 4, y + size - size / 4);
      graphics.drawLine(x + size / 4, y + size - size / 4, x + size - size / 4, y + size / 4);
   }

   /**
    * Draws the shop title and, when items exist, up to visibleCount rows of name and cost starting
    * at scrollOffset, then the cursor item's amount text and the stone balance. With no items only
    * the title is drawn.
    */
   private void drawShop(Graphics graphics) {
      this.drawTitle(graphics, this.shopBackground, "宝石商城", 8, 16775065, 20);
      // Recounts the items on every paint, so the list follows changes to game.hud.stoneItems
      // without extra calls.
      this.itemCount = this.game.hud.stoneItems.size();
      if (this.itemCount != 0) {
         int textX = 28;
         int textY = 76;
         UiRenderer.getInstance().drawSlotIcons(graphics, this.panelImage, 176, 220, 6, 0, 1, 6, 3, 60);
         graphics.setClip(0, 0, 176, 220);
         int row = 0;
         int rowIndex = 0;

         // Row count is the smaller of itemCount and visibleCount, so with 2 items only 2 rows are
         // read.
         while(row < (this.itemCount > this.visibleCount ? this.visibleCount : this.itemCount)) {
            int color = 14145495;
            ShopItem item = (ShopItem)this.game.hud.stoneItems.elementAt(row + this.scrollOffset);
            String name = item.getText();
            String cost = item.getKind();
            boolean picked = item.isSelected();
            // A null name ends the paint at once, skipping the remaining rows, the amount text and
            // the balance line.
            if (name == null) {
               return;
            }

            // Rows are 19 pixels apart; with originY -24 the three rows sit at y 92, 111 and 130,
            // and only the cursor row gets the brighter colour.
            if (this.cursorIndex == rowIndex) {
               color = 16776960;
            }

            if (picked) {
               // A square mark before the name shows that the item is picked for purchase.
               UiRenderer.getInstance().drawText(graphics, "■", this.originX + textX, this.originY + textY + 40 + row * this.rowHeight, color, 20);
            }

            UiRenderer.getInstance().drawText(graphics, name, this.originX + textX + 10, this.originY + textY + 40 + row * this.rowHeight, color, 20);
            UiRenderer.getInstance().drawText(graphics, cost, this.originX + textX + 90, this.originY + textY + 40 + row * this.rowHeight, color, 20);
            ++row;
            ++rowIndex;
         }

         // Reads the absolute index from getCursor, so the amount shown follows both cursor moves
         // and scrolling.
         String label = ((ShopItem)this.game.hud.stoneItems.elementAt(this.getCursor())).getAmount();
         UiRenderer.getInstance().drawTextLines(graphics, label, 8, this.originX + 42, this.originY + 170, 16776960, 20);
         UiRenderer.getInstance().drawText(graphics, "宝石：" + GameWorld.getInstance().player.stones, this.originX + 36, this.originY + 96, 14145495, 20);
      }
   }

   /**
    * Draws the background image at 24, 30 with a cross on each side of the title. The title is
    * centred on x 88, since anchor 17 is HCENTER plus TOP. The anchor parameter is not used.
    */
   public void drawTitle(Graphics graphics, Image image, String title, int crossSize, int color, int anchor) {
      int offsetX = 20;
      int offsetY = 30;
      int crossGap = 63;
      graphics.setClip(0, 0, 176, 220);
      graphics.drawImage(image, 4 + offsetX, 0 + offsetY, 0);
      this.drawCross(graphics, 23 + offsetX, 20 + offsetY, crossSize, color);
      this.drawCross(graphics, 43 + offsetX + crossGap, 20 + offsetY, crossSize, color);
      graphics.setClip(0, 0, 176, 220);
      graphics.setFont(GameConfig.DEFAULT_FONT);
      graphics.setColor(color);
      graphics.drawString(title, 88, 13 + offsetY, 17);
   }

   /**
    * Copies one region of iconSheet to the panel-relative position; icons 0 to 4 are drawn at x as
    * given, 5 and 6 ten pixels right, 7 and 8 fifteen pixels right. Values outside 0 to 8 draw
    * nothing.
    */
   private void drawIcon(Graphics graphics, int icon, int x, int y) {
      if (icon == 0) {
         UiRenderer.getInstance().drawClipped(graphics, this.iconSheet, this.originX + x, this.originY + y, 64, 0, 38, 26, 20);
      } else if (icon == 1) {
         UiRenderer.getInstance().drawClipped(graphics, this.iconSheet, this.originX + x, this.originY + y, 49, 0, 12, 15, 20);
      } else if (icon == 2) {
         UiRenderer.getInstance().drawClipped(graphics, this.iconSheet, this.originX + x, this.originY + y, 30, 0, 12, 15, 20);
      } else if (icon == 3) {
         UiRenderer.getInstance().drawClipped(graphics, this.iconSheet, this.originX + x, this.originY + y, 12, 0, 12, 15, 20);
      } else if (icon == 4) {
         UiRenderer.getInstance().drawClipped(graphics, this.iconSheet, this.originX + x, this.originY + y, 0, 0, 12, 15, 20);
      } else if (icon == 5) {
         UiRenderer.getInstance().drawClipped(graphics, this.iconSheet, this.originX + 10 + x, this.originY + y, 46, 0, 17, 33, 20);
      } else if (icon == 6) {
         UiRenderer.getInstance().drawClipped(graphics, this.iconSheet, this.originX + 10 + x, this.originY + y, 23, 0, 21, 33, 20);
      } else if (icon == 7) {
         UiRenderer.getInstance().drawClipped(graphics, this.iconSheet, this.originX + 15 + x, this.originY + y, 13, 0, 10, 33, 20);
      } else if (icon == 8) {
         UiRenderer.getInstance().drawClipped(graphics, this.iconSheet, this.originX + 15 + x, this.originY + y, 0, 0, 12, 33, 20);
      }

   }

   /**
    * Absolute item index under the cursor: window row plus scroll offset, for example row 2 at
    * offset 2 gives item 4.
    */
   private int getCursor() {
      return this.cursorIndex + this.scrollOffset;
   }

   public void onError(int tick) {
   }

   /**
    * Loads only the images the chosen mode draws: the icon sheet for mode 0, the list panel and
    * title background otherwise. It then fixes the panel at 176 by 208.
    */
   public void setMode(int mode) {
      this.mode = mode;
      if (mode == 0) {
         this.iconSheet = UiRenderer.getInstance().loadImageChecked("/res/bin/tianguan.png", 0);
      } else {
         this.panelImage = UiRenderer.getInstance().loadImageAtOffset("/res/bin/butl2.bin", 0L);
         this.shopBackground = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
      }

      this.panelWidth = 176;
      this.panelHeight = 208;
      // originX = (176 - 176) / 2 = 0 and originY = (220 - 60 - 208) / 2 = -24, so the panel
      // starts above the canvas top and the 22 pixel shift in mode 0 brings it to -2.
      this.originX = (176 - this.panelWidth) / 2;
      this.originY = (220 - this.bottomMargin - this.panelHeight) / 2;
   }

   public void paint(Graphics graphics) {
      // skip painting while a key is being handled
      if (this.game.shelfBusy == 1) {
         return;
      }

      // Raised while drawing so that pressKey waits; the reset after the draw must run or pressKey
      // will loop forever.
      this.game.shelfPainting = 1;
      if (this.mode == 0) {
         this.drawRatioMenu(graphics);
      } else {
         this.drawShop(graphics);
      }

      this.game.shelfPainting = 0;
   }

   /**
    * Applies one key code to the current mode; -7 leaves, -6 confirms, 1 and 6 move up and down, 2
    * and 5 switch columns in mode 0, and 8 confirms in mode 0 but toggles an item in the shop.
    */
   private void handleKey(int key) {
      if (this.mode == 0) {
         switch(key) {
         // Leaving clears the result history and sets subState to -1.
         case -7:
            this.game.hud.resultHistory.removeAllElements();
            this.game.subState = -1;
            break;
         // A bet goes out only once game.hud.resultReady is set, and the flag is cleared
         // afterwards so that one result allows one bet.
         case -6:
         case 8:
            if (this.game.hud.resultReady) {
               this.game.hud.betType = this.selectedRatio;
               this.game.hud.betGuess = this.selectedGender;
               // The first ratio needs twice the bet in stones; with a bet of 50 the player needs
               // 100, otherwise tip 33 is shown and no request is sent.
               if (this.selectedRatio == 0) {
                  if (GameWorld.getInstance().player.stones >= this.game.hud.betStones * 2) {
                     this.game.requestBet();
                  } else {
                     this.game.tipCode = 33;
                     this.game.showTip = true;
                  }
               } else {
                  this.game.requestBet();
               }

               this.game.hud.resultReady = false;
            }
            break;
         // With no target the ratio cycles 0, 2, 1 and the gender cycles 0 and 1; once a target is
         // set, any ratio below 1 wraps to 2, so the ratio alternates between 1 and 2.
         case 1:
            if (this.game.hud.targetIndex == -1) {
               if (this.buttonFocus) {
                  --this.selectedRatio;
                  if (this.selectedRatio < 0) {
                     this.selectedRatio = 2;
                  }
               } else {
                  --this.selectedGender;
                  if (this.selectedGender < 0) {
                     this.selectedGender = 1;
                  }
               }
            } else if (this.buttonFocus) {
               --this.selectedRatio;
               if (this.selectedRatio < 1) {
                  this.selectedRatio = 2;
               }
            } else {
               --this.selectedGender;
               if (this.selectedGender < 0) {
                  this.selectedGender = 1;
               }
            }
            break;
         // Key 2 gives up and down to the ratio column and key 5 to the gender column.
         case 2:
            this.buttonFocus = true;
            break;
         case 5:
            this.buttonFocus = false;
            break;
         // Mirror of key 1: ratio above 2 wraps to 0 with no target, or to 1 when a target is set.
         case 6:
            if (this.game.hud.targetIndex == -1) {
               if (this.buttonFocus) {
                  ++this.selectedRatio;
                  if (this.selectedRatio > 2) {
                     this.selectedRatio = 0;
                  }
               } else {
                  ++this.selectedGender;
                  if (this.selectedGender > 1) {
                     this.selectedGender = 0;
                  }
               }
            } else if (this.buttonFocus) {
               ++this.selectedRatio;
               if (this.selectedRatio > 2) {
                  this.selectedRatio = 1;
               }
            } else {
               ++this.selectedGender;
               if (this.selectedGender > 1) {
                  this.selectedGender = 0;
               }
            }
         }
      } else {
         switch(key) {
         // Clears every pick before leaving, so the next visit starts with nothing marked.
         case -7:
            for(int index = 0; index < this.itemCount; ++index) {
               ((ShopItem)this.game.hud.stoneItems.elementAt(index)).setSelected(false);
            }

            this.game.subState = -1;
            break;
         // Rebuilds the id list and total from scratch on each confirm, so a purchase that failed
         // earlier leaves no stale ids behind.
         case -6:
            this.game.hud.stoneIds.removeAllElements();
            this.game.hud.totalCost = 0;

            for(int index = 0; index < this.game.hud.stoneItems.size(); ++index) {
               ShopItem item = (ShopItem)this.game.hud.stoneItems.elementAt(index);
               boolean picked = item.isSelected();
               String id = item.getLabel();
               // The cost column doubles as the price; a non-numeric value makes parseInt throw
               // and ends the confirm before any request.
               int cost = Integer.parseInt(item.getKind());
               if (picked) {
                  this.game.hud.stoneIds.addElement(id);
                  this.game.hud.totalCost += cost;
               }
            }

            // Example: picks costing 30 and 20 give a total of 50; with 40 stones the tip is shown
            // and the picks stay marked for another try.
            if (GameWorld.getInstance().player.stones >= this.game.hud.totalCost) {
               this.game.requestStoneExchange();
               // After sending the exchange the screen state moves to 9, all picks are cleared and
               // the panel closes.
               this.game.screenState = 9;

               for(int index = 0; index < this.itemCount; ++index) {
                  ((ShopItem)this.game.hud.stoneItems.elementAt(index)).setSelected(false);
               }

               this.game.subState = -1;
               this.game.hud.totalCost = 0;
            } else {
               this.game.tipCode = 33;
               this.game.showTip = true;
               System.out.println(this.game.hud.totalCost + "  stone^^^ ");
            }
            break;
         // Moves the cursor up inside the window, and only scrolls once it is on the top row.
         case 1:
            if (this.cursorIndex > 0) {
               --this.cursorIndex;
            } else if (this.scrollOffset > 0) {
               --this.scrollOffset;
            }
            break;
         // With 5 items and 3 visible rows the cursor goes to row 2, then the offset goes to 1 and
         // 2, so getCursor reaches 4. With 2 items the cursor stops at row 1 and the scroll test 0
         // < -1 fails.
         case 6:
            if (this.cursorIndex < this.visibleCount - 1 && this.cursorIndex < this.itemCount - 1) {
               ++this.cursorIndex;
            } else if (this.scrollOffset < this.itemCount - this.visibleCount) {
               ++this.scrollOffset;
            }
            break;
         case 8:
            // toggles the pick state of the item under the cursor
            for(int index = 0; index < this.itemCount; ++index) {
               // Every pass reads the cursor item, but only the pass whose index equals getCursor
               // flips it; the other passes write back the same state, so the net effect is one
               // toggle.
               ShopItem item = (ShopItem)this.game.hud.stoneItems.elementAt(this.getCursor());
               boolean picked = item.isSelected();
               if (index == this.getCursor()) {
                  picked = !picked;
               }

               item.setSelected(picked);
            }
         }
      }

   }

   /**
    * Shop and bet responses are not read here; this callback always returns 0.
    */
   public int onResponse(PacketReader reader) {
      return 0;
   }

   /**
    * Callers pass a key here rather than into handleKey, so that key handling and painting are
    * kept apart by the shared flags.
    */
   public void pressKey(int key) {
      // wait until painting has finished before handling the key
      while(this.game.shelfPainting == 1) {
         try {
            Thread.currentThread();
            Thread.sleep(10L);
         } catch (Exception e) {
         }
      }

      // shelfBusy stays 1 while the key runs, so a paint arriving meanwhile is skipped and never
      // sees half-updated state.
      this.game.shelfBusy = 1;
      this.handleKey(key);
      this.game.shelfBusy = 0;
   }
}
