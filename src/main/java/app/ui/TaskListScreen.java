/*
 * Shows one task's wrapped text as a scrollable list and runs its dialog in one of four modes.
 * Mode 40 is a timed display that closes itself, 41 offers confirm and cancel and sends a progress
 * packet, 42 confirms by handing in items and sending a reward packet, and 43 only cancels. Keys
 * and soft-key taps all reach onKey, paint dispatches on mode, and the busy flag swaps the list
 * for a waiting panel until handleRewards, finishTask or onResponse clears it. Callers construct
 * it, call enter, then fill the list with setTitleAndItems or setItemsWithLimit before the first
 * paint.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameWorld;
import app.game.Task;
import app.config.GameConfig;
import app.config.UiRenderer;
import app.game.entity.Record;
import app.net.PacketReader;
import app.net.ResponseListener;
import prirevel.GameCanvasView;

public class TaskListScreen implements ResponseListener
{
   /**
    * Set by onKey in modes 41 and 42 just before a packet is built; while true, paint draws only
    * the waiting panel.
    */
   public boolean busy;
   private int textColor;
   private int hintColor;
   private int offsetX;
   private int offsetY;
   private int padX;
   private int padY;
   /**
    * Index of the first shown line, kept by onKey between 0 and itemCount minus visibleCount.
    */
   private int scrollIndex;
   private int visibleCount;
   /**
    * Wrapped lines from splitLines; null until one of the two setters runs and again after
    * resetImages, and drawTaskList needs it non-null.
    */
   private Vector listItems;
   private GameCanvasView context;
   /**
    * Counts paints in mode 40 only; compared against totalFrames to end the timed display.
    */
   private int frameCounter;
   private int totalFrames;
   private int mode;
   /**
    * Refreshed on every drawTaskList, so onKey scrolls by the count seen at the last paint.
    */
   private int itemCount;
   private int blinkTick;
   private Image buttonImage;
   private Image pointerImage;
   private Image backgroundImage;
   private String message;
   private Task task;
   /**
    * Pairs of {item timestamp, amount} built by recordItem and sent by sendItemList; created in
    * enter.
    */
   private Vector selectedItems;

   private void drawTaskList(Graphics g)
   {
      g.drawImage(backgroundImage, 24, 35, 0);
      int x = this.offsetX + this.padX;
      int y = this.offsetY + this.padY;
      this.itemCount = this.listItems.size();
      int index = 0 + this.scrollIndex;

      for(int shown = this.itemCount > this.visibleCount ? this.visibleCount : this.itemCount; index < shown + this.scrollIndex; ++index)
      {
         // y advances before each draw, so even the first line sits one font height plus one pixel
         // below offsetY + padY.
         y += GameConfig.DEFAULT_FONT.getHeight() + 1;
         g.setClip(0, 0, 176, 220);
         UiRenderer.getInstance().drawText(g, this.listItems.elementAt(index).toString(), x + 5, y - 20, this.textColor, 20);
      }

      if (this.message != null && !this.message.equals(""))
      {
         this.drawTitle(g, this.message, 8, this.textColor, 20);
      }

      // Passes the bottom of the visible window, scrollIndex + visibleCount, as the scroll
      // position.
      UiRenderer.getInstance().drawIndicator(g, this.itemCount, this.visibleCount, this.scrollIndex + this.visibleCount, this.pointerImage, 60, 102, true, 0);
   }

   private void drawWaiting(Graphics g)
   {
      int x = this.offsetX + 28;
      int y = this.offsetY + 86 + 35;
      int padLeft = 8;
      int padTop = 6;
      UiRenderer.getInstance().drawPanelBackground(g);
      UiRenderer.getInstance().drawText(g, "网络连接请稍候", x + padLeft - 24, y + padTop - 35 - 20, this.hintColor, 20);
      // The dots show on even ticks only, so they blink once per paint; wrapping at 10 keeps the
      // counter small without changing the parity.
      if (this.blinkTick % 2 == 0)
      {
         g.setClip(0, 0, 176, 220);
         UiRenderer.getInstance().drawText(g, "......  ", x + padLeft - 13, y + padTop - 8 - 8 - 20, this.hintColor, 20);
      }

      this.blinkTick++;
      if (this.blinkTick == 10)
      {
         this.blinkTick = 0;
      }

   }

   private void drawAnimated(Graphics g)
   {
      // With totalFrames 30 the list shows for 30 paints and the 31st closes the screen; with the
      // default 0 it closes on the first paint.
      if (this.frameCounter < this.totalFrames)
      {
         this.drawTaskList(g);
      }
      else
      {
         // Setting subState to -1 closes the screen; the images and lists are dropped because this
         // mode ends on its own.
         this.context.subState = -1;
         this.frameCounter = 0;
         this.resetImages();
      }

      ++this.frameCounter;
   }

   private void drawTitle(Graphics g, String text, int variant, int color, int anchor)
   {
      int titleWidth = 98;
      UiRenderer.getInstance().drawCross(g, 29, 52, variant, color);
      // The second cross lands at x 127, i.e. 5 + 98 + 24.
      UiRenderer.getInstance().drawCross(g, 5 + titleWidth + 24, 52, variant, color);
      g.setClip(0, 0, 176, 220);
      g.setColor(color);
      g.drawString(text, 47, 48, anchor);
   }

   /**
    * The bounds are exclusive: the left soft key is x 51 to 79, the right one x 161 to 189, both y
    * 178 to 196. Mode 41 has both keys, 42 only the left, 43 only the right. A press marks the key
    * and runs its command; a release only clears the mark.
    */
   public void onPointerPressed(int x, int y)
   {
      if (this.mode == 41)
      {
         if (x > 50 && x < 80 && y > 177 && y < 197)
         {
            this.context.leftKeyPressed = true;
            this.onCommand(-6);
         }

         if (x > 160 && x < 190 && y > 177 && y < 197)
         {
            this.context.rightKeyPressed = true;
            this.onCommand(-7);
         }
      }
      else if (this.mode == 42)
      {
         if (x > 50 && x < 80 && y > 177 && y < 197)
         {
            this.context.leftKeyPressed = true;
            this.onCommand(-6);
         }
      }
      else if (this.mode == 43 && x > 160 && x < 190 && y > 177 && y < 197)
      {
         this.context.rightKeyPressed = true;
         this.onCommand(-7);
      }

   }

   public void onPointerReleased(int x, int y)
   {
      if (this.mode == 41)
      {
         if (x > 50 && x < 80 && y > 177 && y < 197)
         {
            this.context.leftKeyPressed = false;
         }

         if (x > 160 && x < 190 && y > 177 && y < 197)
         {
            this.context.rightKeyPressed = false;
         }
      }
      else if (this.mode == 42)
      {
         if (x > 50 && x < 80 && y > 177 && y < 197)
         {
            this.context.leftKeyPressed = false;
         }
      }
      else if (this.mode == 43 && x > 160 && x < 190 && y > 177 && y < 197)
      {
         this.context.rightKeyPressed = false;
      }

   }

   public void handleRewards(PacketReader reader) throws Exception
   {
      // Fields must be read in packet order: a result, then for result 2 a count and per entry a
      // long id, a name and an int amount.
      int result = reader.readInt();
      String gained = "";
      if (result == 2)
      {
         int count = reader.readInt();
         System.out.println("Get task item num::" + count);

         for(int i = 0; i < count; ++i)
         {
            long itemId = reader.readLong();
            String itemName = reader.readString();
            int level = 0;
            int quality = 0;
            int amount = reader.readInt();
            boolean found = false;
            int size = GameWorld.getInstance().player.items.size();

            for(int j = 0; j < size; ++j)
            {
               Record existing = (Record)GameWorld.getInstance().player.items.elementAt(j);
               // Rewards match held items by timestamp; a match only raises its amount and adds
               // nothing to the gained text.
               if (existing.getTimeStamp() == itemId)
               {
                  found = true;
                  int current = existing.getGroup();
                  ((Record)GameWorld.getInstance().player.items.elementAt(j)).setGroup(current + amount);
                  break;
               }
            }

            if (!found)
            {
               Record item = Record.createRecord(itemName);
               item.setTimeStamp(itemId);
               item.setGroup(amount);
               item.onCountChanged(level);
               item.onTypeChanged(quality);
               gained = gained + item.getDescription();
               GameWorld.getInstance().player.items.addElement(item);
            }
         }

         // Holding more than 20 items after the rewards raises the world's pending level-up flag.
         if (GameWorld.getInstance().player.items.size() > 20)
         {
            GameWorld.getInstance().hasPendingLevelUp = true;
         }

         String gainMessage = "得到" + gained;
         this.context.setTipMessage(gainMessage);
      }

      // busy is cleared here, which stops the waiting panel started in onKey. The task leaves the
      // active list (the twin TaskScreen's activeQuests), not the catalogue it left on accepting.
      GameWorld.getInstance().player.pending.addElement(this.task);
      GameWorld.getInstance().player.routeNodes.removeElement(this.task);
      this.context.subState = -1;
      this.busy = false;
      // The tip set above is shown only when a reward list was read.
      if (result == 2)
      {
         this.context.tipShowing = true;
      }

   }

   /**
    * Does the same bookkeeping as handleRewards when no reward packet needs reading.
    */
   public void finishTask()
   {
      GameWorld.getInstance().player.pending.addElement(this.task);
      GameWorld.getInstance().player.routeNodes.removeElement(this.task);
      this.context.subState = -1;
      this.busy = false;
   }

   public void enter(int newMode)
   {
      this.pointerImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
      this.buttonImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
      this.backgroundImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
      this.offsetX = 24;
      // Replaces the constructor's offsetY of 35, so lists drawn after enter start 15 pixels
      // lower.
      this.offsetY = 50;
      this.mode = newMode;
      // Must exist before a mode 42 confirm, because recordItem appends to it.
      this.selectedItems = new Vector();
   }

   public void paint(Graphics g)
   {
      if (this.busy)
      {
         this.drawWaiting(g);
      }
      else
      {
         // Modes 41 to 43 differ only in the extra drawing and the slot icon arguments after the
         // list; other modes draw nothing.
         switch(this.mode)
         {
         case 40:
            this.drawAnimated(g);
            break;
         case 41:
            this.drawTaskList(g);
            g.setColor(6246931);
            g.drawLine(26, 68, 146, 68);
            UiRenderer.getInstance().drawSlotIcons(g, this.buttonImage, 176, 220, 6, 4, 5, -1, 2, 105);
            break;
         case 42:
            this.drawTaskList(g);
            UiRenderer.getInstance().drawSlotIcons(g, this.buttonImage, 176, 220, 6, 0, 1, -1, 2, 105);
            break;
         case 43:
            this.drawTaskList(g);
            UiRenderer.getInstance().drawSlotIcons(g, this.buttonImage, 176, 220, 6, 0, 1, -1, 1, 105);
         }

      }
   }

   public void onKey(int key)
   {
      switch(this.mode)
      {
      case 41:
      case 42:
      case 43:
         switch(key)
         {
         // Key 1 scrolls up and key 6 down, and only when the list is longer than the window; with
         // 8 lines and 5 visible, scrollIndex stays in 0 to 3.
         case 1:
            if (this.itemCount > this.visibleCount)
            {
               --this.scrollIndex;
               if (this.scrollIndex < 0)
               {
                  this.scrollIndex = 0;
               }
            }
            break;
         case 6:
            if (this.itemCount > this.visibleCount)
            {
               ++this.scrollIndex;
               int maxScroll = this.itemCount - this.visibleCount;
               if (this.scrollIndex > maxScroll)
               {
                  this.scrollIndex = maxScroll;
               }
            }
         }
      }

      switch(this.mode)
      {
      case 40:
         switch(key)
         {
         case -7:
         case 8:
            // Jumping the counter to totalFrames makes the next paint close the screen.
            this.frameCounter = this.totalFrames;
         }
         break;
      case 41:
         switch(key)
         {
         case -7:
            this.context.subState = -1;
            break;
         case 8:
         case -6:
            // busy is set before the packet is built, so the next paint shows the waiting panel.
            this.busy = true;
            GameWorld.getInstance().buildQuestProgressPacket(this.task);
         }
         break;
      case 42:
         switch(key)
         {
         case 8:
         case -6:
            // Flag 4 hands in getNumD of the item named by getExtra, flag 2 hands in one of the
            // item named by getStrC; any other flag sends only the reward packet.
            if (this.task.getFlag() == 4)
            {
               this.recordItem(this.task.getExtra(), this.task.getNumD());
               GameWorld.getInstance().sendItemList(this.selectedItems);
            }
            else if (this.task.getFlag() == 2)
            {
               this.recordItem(this.task.getStrC(), 1);
               GameWorld.getInstance().sendItemList(this.selectedItems);
            }

            this.busy = true;
            GameWorld.getInstance().buildQuestRewardPacket(this.task);
         }
         break;
      case 43:
         switch(key)
         {
         case -7:
            this.context.subState = -1;
         }
      }

   }

   public void resetImages()
   {
      this.buttonImage = null;
      this.backgroundImage = null;
      this.pointerImage = null;
      // Also drops listItems and selectedItems, so enter and a setter must run again before this
      // screen is painted or confirmed.
      this.listItems = null;
      this.selectedItems = null;
   }

   public void release()
   {
      // After this no method that uses context may run.
      this.context = null;
      System.gc();
   }

   public void onError(int code)
   {
   }

   public int onResponse(PacketReader reader) throws Exception
   {
      int result = 0;
      // Only packet type 31 is handled; other types return 0 and change nothing.
      if (reader.getType() == 31)
      {
         System.out.println("\n////////////////////Task gettask///////////////////////////");
         if (reader.getType() != 0)
         {
            return -2;
         }
         // The accepted task becomes active; clearing busy ends the waiting panel.
         GameWorld.getInstance().player.routeNodes.addElement(this.task);
         GameWorld.getInstance().questList.removeElement(this.task);
         this.context.subState = -1;
         this.busy = false;
      }

      return result;
   }

   public void setTitleAndItems(String title, String text)
   {
      this.message = title;
      // Wraps the body at a width of 112; the title is drawn separately by drawTitle.
      this.listItems = UiRenderer.getInstance().splitLines(text, 112);
   }

   /**
    * Used for mode 40: wraps at 162 and sets how many paints the text stays up.
    */
   public void setItemsWithLimit(String text, int frames)
   {
      int lineWidth = 162;
      this.totalFrames = frames;
      this.listItems = UiRenderer.getInstance().splitLines(text, lineWidth);
   }

   public void onCommand(int command)
   {
      this.onKey(command);
   }

   public TaskListScreen(GameCanvasView view, Task task)
   {
      this.offsetX = 24;
      this.offsetY = 35;
      this.totalFrames = 0;
      this.frameCounter = 0;
      this.backgroundImage = null;
      this.buttonImage = null;
      this.listItems = null;
      // Text and hint colors start equal; visibleCount 5 sets the list window height.
      this.textColor = 16775065;
      this.context = null;
      this.task = null;
      this.mode = -1;
      this.padX = 7;
      this.padY = 20;
      this.busy = false;
      this.blinkTick = 0;
      this.hintColor = 16775065;
      this.message = null;
      this.selectedItems = null;
      this.pointerImage = null;
      this.scrollIndex = 0;
      this.visibleCount = 5;
      this.itemCount = 0;
      this.context = view;
      this.task = task;
   }

   // Consumes the given amount of the named item and records its id and amount for sending.
   private void recordItem(String name, int amount)
   {
      int size = GameWorld.getInstance().player.items.size();
      int index = 0;

      while(true)
      {
         if (index < size)
         {
            String itemName = ((Record)GameWorld.getInstance().player.items.elementAt(index)).getData();
            int itemCount = ((Record)GameWorld.getInstance().player.items.elementAt(index)).getGroup();
            // Only the first item whose data equals name is used; if none matches, nothing is
            // recorded or removed.
            if (!name.equals(itemName))
            {
               ++index;
               continue;
            }

            Record item = (Record)GameWorld.getInstance().player.items.elementAt(index);
            long[] entry = new long[]{item.getTimeStamp(), (long)amount};
            this.selectedItems.addElement(entry);
            // Holding 5 and handing in 3 leaves 2; holding 3 or fewer removes the record, while
            // the requested amount is still what gets recorded.
            if (itemCount > amount)
            {
               item.setGroup(itemCount - amount);
            }
            else
            {
               GameWorld.getInstance().player.items.removeElement(item);
            }
         }

         return;
      }
   }
}
