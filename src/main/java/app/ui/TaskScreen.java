/*
 * Shows a quest dialog on the game canvas: word-wrapped text that can scroll, an optional title,
 * and button indicators that depend on the state. The state is 40 for a timed display, 41 for
 * accept, 42 for complete and 43 for close only. enter(state) loads the images and sets the state,
 * and setTitle or setItems must supply the text before painting. handleKey, reached from keys or
 * touch boxes, accepts or completes the quest through GameContext and sets finished so paint shows
 * a waiting animation. Completing first removes the required items from the bag. handleResponse
 * applies a reward reply to the player's bag and quest lists, then closes the dialog by setting
 * activeDialog to -1.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.api.ActionListener;
import app.core.api.NetMessage;
import app.draw.GameConfig;
import app.draw.ScreenDrawer;
import app.game.GameContext;
import app.game.QuestEntry;
import app.game.entity.Record;
import prirevel.GameCanvas;

public class TaskScreen implements ActionListener
{
  /**
   * True from accept or complete until handleResponse or finishTask; while set, paint shows only
   * the waiting panel.
   */
  public boolean finished;
  /**
   * Stays -1 until enter; paint's switch draws nothing for -1.
   */
  private int state;
  private GameCanvas game;

  private String title;
  private Vector items;
  private int textColor;
  private int originX = 0;
  private int originY = 5;
  private int itemLeft;
  private int itemTop;
  /**
   * Index of the first visible line, kept between 0 and itemCount - pageSize.
   */
  private int scrollIndex;
  /**
   * Refreshed from items.size() on each drawItems, so scrolling uses the count from the last
   * paint.
   */
  private int itemCount;
  private int pageSize;
  private int hintColor;
  private int blinkTick;
  /**
   * In state 40 the text is shown for frameLimit paints; frameIndex counts them.
   */
  private int frameLimit = 0;
  private int frameIndex = 0;
  /**
   * {item id, amount} pairs built by consumeItem and passed to submitItems; enter starts a fresh
   * list.
   */
  private Vector rewards;

  private Image backgroundImage = null;
  private Image pointerImage;
  private Image buttonImage = null;

  private QuestEntry task = null;
  public TaskScreen(GameCanvas c, QuestEntry updateTask)
  {
    this.items = null;
    this.textColor = 16775065;
    this.game = null;
    this.task = null;
    this.state = -1;

    this.game = c;
    this.task = updateTask;

    this.itemLeft = 7;
    this.itemTop = 20;

    this.finished = false;
    this.blinkTick = 0;
    this.hintColor = 14145495;
    this.title = null;
    this.rewards = null;
    this.pointerImage = null;

    this.scrollIndex = 0;
    this.pageSize = 5;
    this.itemCount = 0;
  }

  /**
   * Also drops items and rewards, so text and state must be set again through setTitle or setItems
   * and enter before the next paint.
   */
  public void releaseImages()
  {
    this.buttonImage = null;
    this.backgroundImage = null;
    this.pointerImage = null;
    this.items = null;
    this.rewards = null;
  }

  public void release()
  {
    this.game = null;
    System.gc();
  }

  /**
   * Draws at most pageSize lines from scrollIndex. y grows by the font height plus 1 before each
   * line and the text is drawn 20 higher. With originY 15, itemTop 20 and a 12-pixel font, the
   * first line lands at 15+20+13-20 = 28.
   */
  private void drawItems(Graphics g) {
    g.drawImage(this.backgroundImage, 0, 0, 0);
    int x = this.originX + this.itemLeft;
    int y = this.originY + this.itemTop;
    this.itemCount = this.items.size();
    // Only one page of lines is drawn, starting at the scroll position
    for (int i = 0 + this.scrollIndex; i < (this.itemCount > this.pageSize ? this.pageSize : this.itemCount) + this.scrollIndex; i++)
    {
      y += GameConfig.defaultFont.getHeight() + 1;
      g.setClip(0, 0, 128, 160);
      ScreenDrawer.getInstance().drawText(g, this.items.elementAt(i).toString(), x + 5, y - 20, this.textColor, 20);
    }

    if ((this.title != null) && (!this.title.equals(""))) {
      drawTitle(g, this.title, 8, this.textColor, 20);
    }

    // The arrows get the total line count, the page size and the index just past the last visible
    // line.
    ScreenDrawer.getInstance().drawArrows(g, this.itemCount, this.pageSize, this.scrollIndex + this.pageSize, this.pointerImage, 25, 103, true, 0);
  }

  private void drawWaiting(Graphics g)
  {
    int x = this.originX + 4;
    int y = this.originY + 56;
    int dx = 8;
    int dy = 6;

    ScreenDrawer.getInstance().drawPanel(g);
    ScreenDrawer.getInstance().drawText(g, "网络连接请稍侯", x + dx, y + dy - 10, this.hintColor, 20);

    // blinkTick cycles 0 to 9, so the dots show on every other frame.
    if (this.blinkTick % 2 == 0) {
      g.setClip(0, 0, 128, 160);
      ScreenDrawer.getInstance().drawText(g, "......  ", x + dx + 10, y + dy, this.hintColor, 20);
    }

    this.blinkTick += 1;
    if (this.blinkTick == 10)
      this.blinkTick = 0;
  }

  /**
   * With frameLimit 30, the text is drawn on 30 paints and the 31st closes the dialog and frees
   * the images.
   */
  private void drawAnimated(Graphics g)
  {
    if (this.frameIndex < this.frameLimit)
      drawItems(g);
    else {
      this.game.activeDialog = -1;
      this.frameIndex = 0;
      releaseImages();
    }

    this.frameIndex += 1;
  }

  /**
   * Frames are drawn at x 5 and 110 and the text at a fixed (23,13). The caller passes the text
   * colour as y, which goes both to drawTitleFrame and to setColor.
   */
  private void drawTitle(Graphics g, String text, int x, int y, int anchor)
  {
    int rightOffset = 105;

    ScreenDrawer.getInstance().drawTitleFrame(g, 5, 20, x, y);
    ScreenDrawer.getInstance().drawTitleFrame(g, 5 + rightOffset, 20, x, y);

    g.setClip(0, 0, 128, 160);
    g.setColor(y);
    g.drawString(text, 23, 13, anchor);

  }

  /**
   * The touch boxes have exclusive bounds with y between 177 and 197. State 41 offers both
   * soft-key boxes, 42 only the left one and 43 only the right one, matching the keys handleKey
   * acts on in each state.
   */
  public void pointerPressed(int x, int y)
  {
    if (this.state == 41) {
      if ((x > 50) && (x < 80) && (y > 177) && (y < 197)) {
        this.game.leftSoftKeyDown = true;
        pressKey(-6);
      }
      if ((x > 160) && (x < 190) && (y > 177) && (y < 197)) {
        this.game.rightSoftKeyDown = true;
        pressKey(-7);
      }
    } else if (this.state == 42) {
      if ((x > 50) && (x < 80) && (y > 177) && (y < 197)) {
        this.game.leftSoftKeyDown = true;
        pressKey(-6);
      }
    } else if (this.state == 43) {
      if ((x > 160) && (x < 190) && (y > 177) && (y < 197)) {
        this.game.rightSoftKeyDown = true;
        pressKey(-7);
      }
    }
  }

  public void pointerReleased(int x, int y) {
    if (this.state == 41) {
      if ((x > 50) && (x < 80) && (y > 177) && (y < 197)) {
        this.game.leftSoftKeyDown = false;
      }
      if ((x > 160) && (x < 190) && (y > 177) && (y < 197)) {
        this.game.rightSoftKeyDown = false;
      }
    } else if (this.state == 42) {
      if ((x > 50) && (x < 80) && (y > 177) && (y < 197)) {
        this.game.leftSoftKeyDown = false;
      }
    } else if (this.state == 43) {
      if ((x > 160) && (x < 190) && (y > 177) && (y < 197))
        this.game.rightSoftKeyDown = false;
    }
  }

  /**
   * A button value of 2 means reward items follow: a count, then per item a long id, a name and an
   * int amount, which is held in def.
   */
  public void handleResponse(NetMessage m)
    throws Exception
  {
    int button = m.readInt();
    String packs = "";
    if (button == 2) {
      int n = m.readInt();
      System.out.println("Get task item num::" + n);
      for (int i = 0; i < n; i++) {
        long proto_id = m.readLong();
        String name = m.readString();
        int maxHp = 0;
        int atk = 0;
        int def = m.readInt();
        int count = 0;
        int num = GameContext.getInstance().player.items.size();
        // Stack onto an existing item with the same id if there is one
        for (int j = 0; j < num; j++) {
          Record e = (Record)GameContext.getInstance().player.items.elementAt(j);
          if (e.getId() == proto_id) {
            count = e.getCount();
            ((Record)GameContext.getInstance().player.items.elementAt(j)).setCount(count + def);
            count = 1;
            break;
          }
        }

        Record r = null;
        if (count == 0) {
          // New records get max HP and attack of 0. Their names are appended to packs with no
          // separator, and merged items do not appear in the tip.
          Record h = Record.create(name);
          h.setId(proto_id);
          h.setCount(def);
          h.setMaxHp(maxHp);
          h.setAttack(atk);
          packs = packs + h.getDisplayName();
          GameContext.getInstance().player.items.addElement(h);
        }
      }
      // The bag is marked full once it holds more than 20 entries.
      if (GameContext.getInstance().player.items.size() > 20) {
        GameContext.getInstance().bagFull = true;
      }
      String s = "得到" + packs;
      this.game.showTip(s);
    }
    // The quest moves from active to finished whatever the button value was.
    GameContext.getInstance().player.finishedQuests.addElement(this.task);
    GameContext.getInstance().activeQuests.removeElement(this.task);
    this.game.activeDialog = -1;
    this.finished = false;
    if (button == 2)
      this.game.itemsChanged = true;
  }

  /**
   * Does the same quest bookkeeping as handleResponse without reading a reply or granting items.
   */
  public void finishTask()
  {
    GameContext.getInstance().player.finishedQuests.addElement(this.task);
    GameContext.getInstance().activeQuests.removeElement(this.task);
    this.game.activeDialog = -1;
    this.finished = false;
  }

  public void onError(int code)
  {
  }

  /**
   * Also sets the origin to (0,15) and replaces rewards with an empty list.
   */
  public void enter(int state) {
    this.pointerImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");

    this.buttonImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");

    this.backgroundImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");

    this.originX = 0;
    this.originY = 15;
    this.state = state;
    this.rewards = new Vector();
  }

  public void paint(Graphics g)
  {
    if (this.finished)
      drawWaiting(g);
    else
      switch (this.state)
      {
      case 40:
        drawAnimated(g);
        break;
      case 42:
        drawItems(g);
        ScreenDrawer.getInstance().drawIndicators(g, this.buttonImage, 128, 160, 6, 0, 1, -1, 2, 105);
        break;
      case 43:
        drawItems(g);
        ScreenDrawer.getInstance().drawIndicators(g, this.buttonImage, 128, 160, 6, 0, 1, -1, 1, 105);
        break;
      case 41:
        drawItems(g);
        // State 41 adds a separator line under the title at y 33.
        g.setColor(6246931);
        g.drawLine(2, 33, 122, 33);
        ScreenDrawer.getInstance().drawIndicators(g, this.buttonImage, 128, 160, 6, 4, 5, -1, 2, 105);
      }
  }

  public void handleKey(int key)
  {
    switch (this.state)
    {
    case 41:
    case 42:
    case 43:
      // Scrolling, then falls through to the per-state key handling
      switch (key) {
      // Key 1 scrolls up and key 6 scrolls down, only when there are more lines than a page. With
      // 8 lines and a page of 5, scrollIndex stays between 0 and 3.
      case 1:
        if (this.itemCount > this.pageSize) {
          this.scrollIndex -= 1;
          if (this.scrollIndex < 0)
            this.scrollIndex = 0;
        }
        break;
      case 6:
        if (this.itemCount > this.pageSize) {
          this.scrollIndex += 1;
          int max = this.itemCount - this.pageSize;
          if (this.scrollIndex > max)
            this.scrollIndex = max;
        }
        break;
      }

    default:
      switch (this.state)
      {
      case 40:
        switch (key) {
        case 8:
        case -7:
          // Skipping sets frameIndex to the limit, so the next paint closes the dialog.
          this.frameIndex = this.frameLimit;
        }
        break;
      case 42:
        switch (key) {
        case 8:
        case -6:
          // Type 4 takes getItemCount of the named item and type 2 takes one of the target. Other
          // types complete without removing anything.
          if (this.task.getType() == 4) {
            consumeItem(this.task.getItemName(), this.task.getItemCount());
            GameContext.getInstance().submitItems(this.rewards);
          } else if (this.task.getType() == 2) {
            consumeItem(this.task.getTargetName(), 1);
            GameContext.getInstance().submitItems(this.rewards);
          }
          this.finished = true;
          GameContext.getInstance().completeQuest(this.task);
        }
        break;
      case 43:
        switch (key) {
        case -7:
          this.game.activeDialog = -1;
        }
        break;
      case 41:
        switch (key) {
        case 8:
        case -6:
          // Accepting only sets finished and notifies GameContext; the dialog stays open, showing
          // the waiting panel.
          this.finished = true;
          GameContext.getInstance().acceptQuest(this.task);
          break;
        case -7:
          this.game.activeDialog = -1;
        }
        break;
      }
      break;
    }
  }

  /**
   * Returns -2 only when the first byte is 31 and the command is non-zero; any other first byte
   * returns 0 as well.
   */
  public int parseResponse(NetMessage m) throws Exception {
    int error = 0;
    int p = 0;
    int command = -1;

    if (m.readByte() == 31) {
      System.out.println("\n////////////////////Task gettask///////////////////////////");
      command = m.readByte();
      switch (command) {
      case 0:
        break;
      default:
        error = -2;
      }
    }
    return error;
  }

  public void setTitle(String title, String content) {
    // Wraps content to 104 pixels wide; frameLimit is left as it was.
    this.title = title;
    this.items = ScreenDrawer.getInstance().wrapText(content, 104);
  }

  public void setItems(String content, int num)
  {
    int width = 104;
    // num is the number of paints the text stays up in state 40.
    this.frameLimit = num;
    this.items = ScreenDrawer.getInstance().wrapText(content, width);
  }

  public void pressKey(int key) {
    handleKey(key);
  }

  // Takes the needed amount of the named item from the bag and records {id, amount} for submission
  private void consumeItem(String itemName, int needCount) {
    int num = GameContext.getInstance().player.items.size();
    Record r = null;
    for (int i = 0; i < num; i++) {
      String s = ((Record)GameContext.getInstance().player.items.elementAt(i)).getName();
      int count = ((Record)GameContext.getInstance().player.items.elementAt(i)).getCount();
      // Only the first record with a matching name is used. With 5 held and 3 needed, the record
      // drops to 2 and {id, 3} is recorded. When the held count is not greater than needCount, the
      // record is removed, and needCount is still the amount recorded.
      if (itemName.equals(s)) {
        Record act = (Record)GameContext.getInstance().player.items.elementAt(i);
        long[] entry = { act.getId(), needCount };
        this.rewards.addElement(entry);
        if (count > needCount)
          act.setCount(count - needCount);
        else {
          GameContext.getInstance().player.items.removeElement(act);
        }
        break;
      }
    }
  }
}
