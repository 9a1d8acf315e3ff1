/*
 * Runs a shop screen on a 128 by 160 canvas where the player browses either shop stock (types 23,
 * 27, 29 and 31, given by setItems) or the player's own bag (type 100). Each purchase or sale is
 * confirmed on a yes/no panel and added to a pending list, while the shown money is adjusted
 * locally. Touch, click and key handlers move cursorRow, scrollRow, mode and selectedButton, and
 * paint reads those fields, along with timed message flags, to decide what to draw each frame.
 * Leaving with key -7 sends the pending list as command 23 or 24 through PacketWriter and
 * CommandQueue, or sets game.subState to -1 when nothing is pending. init(type) has to run before
 * painting or input, and buying shops also need setItems before any key reads items.size();
 * inputLock and drawLock form a handshake between paint and the locked input handlers.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.net.PacketWriter;
import app.draw.ScreenDrawer;
import app.game.GameWorld;
import app.game.entity.EquipRecord;
import app.game.entity.Record;
import app.command.CommandQueue;
import prirevel.GameCanvasView;

public class ShopPanel {
    /**
     * Set to 1 by handleTouch, handleClick and handleKeyLocked while they change state; paint
     * draws nothing at all while it is 1.
     */
    int inputLock;
    /**
     * Held at 1 for the length of a paint call; the locked input methods sleep in 10 ms steps
     * until it drops back to 0.
     */
    int drawLock;
    /**
     * Raised when a buy would drive the balance below zero; paint shows the shortage message for
     * msgTimer frames and then clears it.
     */
    private boolean goldShortage;
    /**
     * When true, paint draws the confirm panel and the yes/no menu; handleTouch sets it directly
     * when a row is tapped, handleKey sets it on key -6.
     */
    boolean showPanel;
    /**
     * True from sending the pending list until resetState; paint then draws the waiting message
     * and hides the indicators.
     */
    private boolean trading;
    public boolean showMenu;
    /**
     * Set by key 8; paint draws the item detail card for detailTimer frames.
     */
    private boolean showDetail;
    /**
     * Raised when a buy would push the bag past 20 entries; cleared by paint after msgTimer
     * frames.
     */
    boolean bagFull;
    /**
     * Shop stock given by setItems; read at index row plus scroll whenever the shop type is not
     * 100.
     */
    private Vector items;
    private int textColor;
    private int columnX;
    private int rowY;
    private int originX;
    private int originY;
    private int msgTimer;
    /**
     * Index of the first list entry on screen; the selected entry is cursorRow plus scrollRow.
     */
    private int scrollRow;
    private int boxHeight;
    /**
     * Entry count of the list being drawn, refreshed by drawItemRows and read by drawList right
     * after for the arrows.
     */
    private int visibleCount;
    /**
     * Size of items captured in setItems; paint only draws the stock list when it is nonzero.
     */
    private int listSize;
    /**
     * Number of bought kinds that will need a new bag slot; added to the bag size when checking
     * the limit of 20.
     */
    private int pendingCount;
    /**
     * Bag size refreshed at the start of every paint; key -6 in sell mode checks this copy rather
     * than the live bag.
     */
    private int bagCount;
    /**
     * Row of the highlight within the three visible rows, 0 to 2.
     */
    private int cursorRow;
    /**
     * Choice on the yes/no panel; 0 is the first choice, which handleKey treats as confirm, and 1
     * is the default after each confirm.
     */
    private int selectedButton;
    /**
     * Frames left on the detail card; counted down by paint and reset to 30 when it reaches 0.
     */
    private int detailTimer;
    private int scrollStep;
    /**
     * Nonzero while a shortage message or a trade is in progress; handleKeyLocked drops every key
     * while it is nonzero.
     */
    private int messageState;
    /**
     * Blink counter for the trade wait dots, cycling 0 to 9.
     */
    private int animFrame;
    private Image okCancelImage;
    private Image flowerImage;
    private Image pointerImage;
    private Image titleImage = null;
    /**
     * 0 while browsing the list, 1 while the yes/no panel is open; keys and taps are read
     * differently in each.
     */
    private int mode;
    private GameCanvasView game;
    /**
     * Balance shown and spent in the buying shops.
     */
    private int shopFunds;
    /**
     * Balance shown and raised in sell mode.
     */
    private int playerMoney;
    private String[] choices;
    // 23, 27, 29 and 31 are the buying shops, 100 sells from the player's bag
    private int shopType;
    /**
     * Trade list sent on leaving: String[]{key, count} entries when buying, long[]{timeStamp,
     * count} when selling; null until the first key -6 in mode 0.
     */
    private Vector pending;

    /**
     * Only stores the game view; images, choices and both balances stay empty until init runs.
     */
    public ShopPanel(GameCanvasView game) {
        this.flowerImage = null;
        this.okCancelImage = null;
        this.pointerImage = null;
        this.boxHeight = 60;
        this.originX = 0;
        this.originY = 0;
        this.columnX = 30;
        this.rowY = 60;
        this.bagCount = 0;
        this.listSize = 0;
        this.shopType = 0;
        this.scrollStep = 1;
        this.cursorRow = 0;
        this.selectedButton = 1;
        this.scrollRow = 0;
        this.mode = 0;
        this.items = null;
        this.bagFull = false;
        this.pending = null;
        this.messageState = 0;
        this.animFrame = 0;
        this.trading = false;
        this.showMenu = true;
        this.goldShortage = false;
        this.msgTimer = 40;
        this.shopFunds = 0;
        this.playerMoney = 0;
        this.showPanel = false;
        this.choices = null;
        this.textColor = 14145495;
        this.game = null;
        this.visibleCount = 0;
        this.pendingCount = 0;
        this.detailTimer = 30;
        this.showDetail = false;
        this.inputLock = 0;
        this.drawLock = 0;
        this.game = game;
    }

    /**
     * Adds one unit of itemKey to the buy list: an existing entry has its count raised and moves
     * to the end, and a new kind gets count 1. Buying the same kind twice while the bag lacks it
     * leaves one entry with count 2 and raises pendingCount once. pending must already be
     * non-null, which key -6 in mode 0 ensures before any confirm.
     */
    private void addPending(String itemKey) {
        int size = this.pending.size();
        if (size != 0) {
            boolean found = false;

            int index;
            for (index = 0; index < size; ++index) {
                String[] entry = (String[]) this.pending.elementAt(index);
                if (entry[0].equals(itemKey)) {
                    found = true;

                    int amount = Integer.parseInt(entry[1]);
                    ++amount;

                    entry[1] = String.valueOf(amount);
                    // Removing and re-adding keeps the most recently changed entry last; the loop
                    // breaks right after, so the shifted indices are not visited again.
                    this.pending.removeElementAt(index);
                    this.pending.addElement(entry);
                    break;
                }
            }

            if (!found) {
                String[] entry = new String[]{itemKey, "1"};
                this.pending.addElement(entry);
                // index is reused here to hold the bag size.
                index = GameWorld.getInstance().player.items.size();
                boolean inBag = false;

                // Matches on the record data string, the same field 0 that handleKey passes in as
                // the key.
                for (int bagIndex = 0; bagIndex < index; ++bagIndex) {
                    if (itemKey.equals(((Record) GameWorld.getInstance().player.items.elementAt(bagIndex)).getData())) {
                        inBag = true;
                    }
                }

                // a kind not yet in the bag takes a new slot
                if (!inBag) {
                    ++this.pendingCount;
                }
            }
        } else {
            // With an empty list the same steps as for a new kind run without a search.
            String[] entry = new String[]{itemKey, "1"};
            this.pending.addElement(entry);
            int bagSize = GameWorld.getInstance().player.items.size();
            boolean inBag = false;

            for (int bagIndex = 0; bagIndex < bagSize; ++bagIndex) {
                if (itemKey.equals(((Record) GameWorld.getInstance().player.items.elementAt(bagIndex)).getData())) {
                    inBag = true;
                }
            }

            if (!inBag) {
                ++this.pendingCount;
            }
        }

    }

    /**
     * Called after a bag record is removed, so the cursor cannot point past the shortened list.
     */
    private void resetCursor() {
        this.cursorRow = 0;
        this.scrollRow = 0;
    }

    /**
     * Drops the images and the choice labels; paint and the confirm menu need init again after
     * this.
     */
    public void releaseImages() {
        this.pointerImage = null;
        this.okCancelImage = null;
        this.titleImage = null;
        this.flowerImage = null;
        this.choices = null;
    }

    /**
     * Drops the game view and the stock list and asks the VM to run garbage collection; paint and
     * the handlers read both fields, so the panel cannot be used afterward.
     */
    public void releaseAll() {
        this.game = null;
        this.items = null;
        System.gc();
    }

    /**
     * Ends a trade by clearing the pending list and the message flags and setting game.subState to
     * -1, the same value handleKey sets when the player leaves with nothing to send. pendingCount
     * and both balances keep their values.
     */
    public void resetState() {
        this.pending = null;
        this.trading = false;
        this.goldShortage = false;
        this.bagFull = false;
        this.messageState = 0;
        this.game.itemsReady = false;
        this.game.subState = -1;
    }

    /**
     * Draws the shared panel with the shortage message at (originX + 13, originY + 67).
     */
    private void drawGoldShortage(Graphics graphics) {
        int left = this.originX + 4;
        int top = this.originY + 56;
        byte offsetX = 9;
        byte offsetY = 11;
        ScreenDrawer.getInstance().drawPanel(graphics);
        ScreenDrawer.getInstance().drawText(graphics, "金钱不足", left + offsetX, top + offsetY, this.textColor, 20);
    }

    /**
     * Draws up to three rows starting at list index scroll, then draws the cursor row again over
     * them in the selected colour. In sell mode each row shows the name, field 11 and field 12,
     * and the middle column moves 13 pixels left; otherwise a row shows the name and field 10.
     * With originX 0, columnX 30 and rowY 60, names sit at x 6, the middle column at x 92 (79 when
     * selling), field 12 at x 108, and rows at y 59, 78 and 97.
     */
    private void drawItemRows(Graphics graphics, int scroll, int type) {
        int lineHeight = 19;
        int priceOffset = 0;
        if (type == 100) {
            // visibleCount is set here as a side effect so drawList can pass it to drawArrows.
            this.visibleCount = this.bagCount;
            priceOffset = -13;
        } else {
            this.visibleCount = this.listSize;
            priceOffset = 0;
        }

        if (this.visibleCount != 0) {
            int row;
            // Each row reads index row plus scroll, so scroll must leave at least as many entries
            // after it as there are rows drawn.
            for (row = 0; row < (this.visibleCount > 3 ? 3 : this.visibleCount); ++row) {
                graphics.setClip(0, 0, 128, 160);
                ScreenDrawer.getInstance().drawText(graphics, this.getItemField(1, row, scroll, type), this.originX + this.columnX - 24, this.originY + this.rowY - 1 + row * lineHeight, this.getRarityColor(row, scroll, false, this.shopType), 20);
                if (type == 100) {
                    ScreenDrawer.getInstance().drawText(graphics, String.valueOf(this.getItemField(11, row, scroll, type)), this.originX + this.columnX + 62 + priceOffset, this.originY + this.rowY - 1 + row * lineHeight, this.textColor, 20);
                } else {
                    ScreenDrawer.getInstance().drawText(graphics, String.valueOf(this.getItemField(10, row, scroll, type)), this.originX + this.columnX + 62 + priceOffset, this.originY + this.rowY - 1 + row * lineHeight, this.textColor, 20);
                }

                if (type == 100) {
                    ScreenDrawer.getInstance().drawText(graphics, String.valueOf(this.getItemField(12, row, scroll, type)), this.originX + this.columnX + 78, this.originY + this.rowY - 1 + row * lineHeight, this.textColor, 20);
                }

                // the item type is parsed here, but the value is not used
                int itemType = Integer.parseInt(this.getItemField(3, row, scroll, type));
            }

            // The highlighted row uses cursorRow and scrollRow rather than the parameters, and its
            // name and middle column sit one pixel lower than in the loop.
            graphics.setClip(0, 0, 128, 160);
            ScreenDrawer.getInstance().drawText(graphics, this.getItemField(1, this.cursorRow, this.scrollRow, type), this.originX + this.columnX - 24, this.originY + this.rowY + this.cursorRow * lineHeight, this.getRarityColor(this.cursorRow, this.scrollRow, true, this.shopType), 20);
            if (type == 100) {
                ScreenDrawer.getInstance().drawText(graphics, String.valueOf(this.getItemField(11, this.cursorRow, this.scrollRow, type)), this.originX + this.columnX + 62 + priceOffset, this.originY + this.rowY + this.cursorRow * lineHeight, 16777215, 20);
            } else {
                ScreenDrawer.getInstance().drawText(graphics, String.valueOf(this.getItemField(10, this.cursorRow, this.scrollRow, type)), this.originX + this.columnX + 62 + priceOffset, this.originY + this.rowY + this.cursorRow * lineHeight, 16777215, 20);
            }

            if (type == 100) {
                ScreenDrawer.getInstance().drawText(graphics, String.valueOf(this.getItemField(12, this.cursorRow, this.scrollRow, type)), this.originX + this.columnX + 78, this.originY + this.rowY - 1 + this.cursorRow * lineHeight, 16777215, 20);
            }
        }

    }

    /**
     * Draws the confirm question: the sell label with the item name and a question mark, or the
     * buy label in a shop. In sell mode only the bare panel appears once the bag is empty.
     */
    private void drawBuySellPanel(Graphics graphics) {
        int left = this.originX + 4;
        int top = this.originY + 56;
        byte offsetX = 8;
        byte offsetY = 1;
        ScreenDrawer.getInstance().drawPanel(graphics);
        if (this.shopType == 100) {
            if (this.bagCount != 0) {
                ScreenDrawer.getInstance().drawText(graphics, "卖出", left + offsetX, top + offsetY, 16776960, 20);
                ScreenDrawer.getInstance().drawText(graphics, this.getItemField(1, this.cursorRow, this.scrollRow, this.shopType) + "?", left + offsetX + 30, top + offsetY, 16777215, 20);
            }
        } else {
            ScreenDrawer.getInstance().drawText(graphics, "买入", left + offsetX, top + offsetY, 16776960, 20);
            ScreenDrawer.getInstance().drawText(graphics, this.getItemField(1, this.cursorRow, this.scrollRow, this.shopType) + "?", left + offsetX + 30, top + offsetY, 16777215, 20);
        }

    }

    /**
     * Draws the detail card for the selected item in one of three layouts chosen by field 3. Types
     * 1 to 6 get a stat table, 90 to 95 a fixed text with an optional bonus line, and any other
     * type the wrapped string from field 100.
     */
    private void drawItemDetail(Graphics graphics, int type) {
        String itemType = this.getItemField(3, this.cursorRow, this.scrollRow, type);
        String description = null;
        graphics.setClip(0, 0, 128, 160);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the pattern's top-left corner sits at
        // (originX, originY + 50).
        graphics.drawImage(this.flowerImage, this.originX, this.originY + 50, 20);
        byte lineHeight = 16;
        // baseY plus 128 puts the first stat row at originY + 58, with the next rows 16 and 32
        // pixels lower.
        byte baseY = -70;
        byte spacing = -5;
        if (!itemType.equals("1") && !itemType.equals("2") && !itemType.equals("3") && !itemType.equals("4") && !itemType.equals("5") && !itemType.equals("6")) {
            if (!itemType.equals("90") && !itemType.equals("91") && !itemType.equals("92") && !itemType.equals("93") && !itemType.equals("95") && !itemType.equals("94")) {
                // Field 100 is the record's getIconPath value, wrapped by drawWrappedText.
                description = this.getItemField(100, this.cursorRow, this.scrollRow, type);
                ScreenDrawer.getInstance().drawWrappedText(graphics, description, 8, this.originX + 5, this.originY + 3 + 52, 16777215, 20);
            } else {
                // This branch reads the bag in sell mode and items otherwise, at cursor + scroll,
                // and casts the entry to EquipRecord.
                int luck = ((EquipRecord) (type == 100 ? GameWorld.getInstance().player.items : this.items).elementAt(this.cursorRow + this.scrollRow)).getLevel();
                String text = "";
                String extraText = "";
                boolean hasLuck = false;
                String luckText;
                if (itemType.equals("90")) {
                    text = "上传到传世可换取经验值的神秘天书";
                } else if (itemType.equals("91")) {
                    text = "上传到传世可换取装备的神奇宝箱";
                } else if (itemType.equals("92")) {
                    text = "上传到传世可换取装备的宝箱";
                } else if (itemType.equals("93")) {
                    text = "穿越异界的束缚，可以维持传世豹子生命力的神奇宝物";
                } else if (itemType.equals("94")) {
                    text = "瞬间将怪物击倒的神秘道具";
                } else if (itemType.equals("95")) {
                    text = "金属制的钥匙，可用来开启上锁的道具";
                }

                // A zero level adds an empty bonus line; otherwise the bonus line is drawn and the
                // text below moves down 20 pixels.
                if (luck == 0) {
                    luckText = "";
                } else {
                    luckText = String.valueOf((new StringBuffer()).append(" 幸运+ ").append(luck));
                    hasLuck = true;
                }

                ScreenDrawer.getInstance().drawText(graphics, luckText, this.originX + 5, this.originY + 60, 16776960, 20);
                ScreenDrawer.getInstance().drawWrappedText(graphics, text, 8, this.originX + 5, this.originY + 60 + (hasLuck ? 20 : 0), 16776960, 20);
            }
        } else {
            // First row: field 4 (getType) as the level value, then a class label chosen from
            // field 5 (getLabel), where "1" and "2" pick the two class names and any other value
            // the none label.
            ScreenDrawer.getInstance().drawText(graphics, "等级", this.originX + 7 - 4, this.originY + baseY + 128, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, this.getItemField(4, this.cursorRow, this.scrollRow, type), this.originX + 12 + 30, this.originY + baseY + 128, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, "职业", this.originX + 5 + 70 - 4, this.originY + baseY + 128, 16777215, 20);
            String job = null;
            if (this.getItemField(5, this.cursorRow, this.scrollRow, type).equals("1")) {
                job = "战";
            } else if (this.getItemField(5, this.cursorRow, this.scrollRow, type).equals("2")) {
                job = "法";
            } else {
                job = "无";
            }

            // lineHeight - 16 is zero, so the class value stays on the first row beside its label.
            ScreenDrawer.getInstance().drawText(graphics, job, this.originX + 5 + 70 + 35, this.originY + baseY + 128 + lineHeight - 16, 16777215, 20);
            // Each of the next two rows shows two ranges: the low values come from fields 13, 14,
            // 15 and 16, the high values from fields 6, 7, 8 and 9, with a dash between.
            ScreenDrawer.getInstance().drawText(graphics, "攻击", this.originX + 7 - 4, this.originY + baseY + 128 + lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, this.getItemField(13, this.cursorRow, this.scrollRow, type), this.originX + 12 + 30 - 10 + 4, this.originY + baseY + 128 + lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, "-", this.originX + 5 + 12 + 35 - 10 + 4, this.originY + baseY + 128 + lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, this.getItemField(6, this.cursorRow, this.scrollRow, type), this.originX + 5 + 12 + 40 - 10 + 4, this.originY + baseY + 128 + lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, "防御", this.originX + 5 + 70 - 2 - 4, this.originY + baseY + 128 + lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, this.getItemField(14, this.cursorRow, this.scrollRow, type), this.originX + 12 + 70 + 30 - 10, this.originY + baseY + 128 + lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, "-", this.originX + 5 + 2 + 70 + 35, this.originY + baseY + 128 + lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, this.getItemField(7, this.cursorRow, this.scrollRow, type), this.originX + 5 + 2 + 70 + 40, this.originY + baseY + 128 + lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, "魔攻", this.originX + 7 - 4, this.originY + baseY + 128 + 2 * lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, this.getItemField(15, this.cursorRow, this.scrollRow, type), this.originX + 2 + 30 + 4, this.originY + baseY + 128 + 2 * lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, "-", this.originX + 5 + 2 + 35 + 4, this.originY + baseY + 128 + 2 * lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, this.getItemField(8, this.cursorRow, this.scrollRow, type), this.originX + 5 + 2 + 40 + 4, this.originY + baseY + 128 + 2 * lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, "魔防", this.originX + 5 + 70 - 2 - 4, this.originY + baseY + 128 + 2 * lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, this.getItemField(16, this.cursorRow, this.scrollRow, type), this.originX + 2 + 70 + 30, this.originY + baseY + 128 + 2 * lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, "-", this.originX + 5 + 2 + 70 + 35, this.originY + baseY + 128 + 2 * lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, this.getItemField(9, this.cursorRow, this.scrollRow, type), this.originX + 5 + 2 + 70 + 40, this.originY + baseY + 128 + 2 * lineHeight, 16777215, 20);
        }

    }

    /**
     * Passes the list size, a page of 3 and the absolute selection index to drawArrows along with
     * the pointer image.
     */
    private void drawList(Graphics graphics) {
        drawItemRows(graphics, this.scrollRow, this.shopType);
        ScreenDrawer.getInstance().drawArrows(graphics, this.visibleCount, 3, this.getSelectedIndex(), this.pointerImage, 30, 90, false, 1);
    }

    /**
     * Draws the waiting message while a trade is in flight; the dots appear only on even values of
     * animFrame, so they blink on every other paint.
     */
    private void drawTradingWait(Graphics graphics) {
        int left = this.originX + 4;
        int top = this.originY + 56;
        byte offsetX = 8;
        byte offsetY = 6;
        ScreenDrawer.getInstance().drawPanel(graphics);
        ScreenDrawer.getInstance().drawText(graphics, "交易中，请稍侯", left + offsetX, top + offsetY, 16775065, 20);
        if (this.animFrame % 2 == 0) {
            graphics.setClip(0, 0, 128, 160);
            ScreenDrawer.getInstance().drawText(graphics, "......  ", left + offsetX + 10, top + offsetY + 10, 16775065, 20);
        }

        ++this.animFrame;
        if (this.animFrame == 10) {
            this.animFrame = 0;
        }

    }

    /**
     * Draws the shared panel with the bag-full message at the same spot as the shortage message.
     */
    private void drawBagFull(Graphics graphics) {
        int left = this.originX + 4;
        int top = this.originY + 56;
        byte offsetX = 9;
        byte offsetY = 11;
        ScreenDrawer.getInstance().drawPanel(graphics);
        ScreenDrawer.getInstance().drawText(graphics, "物品满不能携带", left + offsetX, top + offsetY, this.textColor, 20);
    }

    /**
     * Applies a pointer press. In mode 0 the arrow boxes at (116, 34) and (116, 153) move the
     * cursor or scroll, and the three row bands select a row and open the panel. In mode 1 the two
     * button boxes pick the choice. A row is picked without changing scrollRow, so tapping the
     * second band with scrollRow 4 selects the entry at index 5.
     */
    public void handleTouch(int x, int y) {
        // wait until the current frame has been drawn
        while (this.drawLock == 1) {
            try {
                Thread.currentThread();
                Thread.sleep(10L);
            } catch (Exception e) {
                ;
            }
        }

        this.inputLock = 1;
        int size = 0;
        // Sell mode counts the live bag, not bagCount.
        if (this.shopType == 100) {
            size = GameWorld.getInstance().player.items.size();
        } else {
            size = this.items.size();
        }

        if (this.mode == 0) {
            if (ScreenDrawer.getInstance().isInRect(x, y, 116, 34, 16, 16)) {
                if (this.cursorRow > 0) {
                    --this.cursorRow;
                } else if (this.scrollRow > 0) {
                    --this.scrollRow;
                }
            }

            if (ScreenDrawer.getInstance().isInRect(x, y, 116, 153, 16, 16)) {
                // Down moves the highlight until the third row or the last entry, then scrolls
                // while entries remain below. With 5 entries the cursor goes 0, 1, 2, then
                // scrollRow goes 0, 1, 2 and stops.
                if (this.cursorRow < 2 && this.cursorRow < size - 1) {
                    ++this.cursorRow;
                } else if (this.scrollRow < size - 3) {
                    ++this.scrollRow;
                }
            }

            // The size checks keep a tap on an empty band from selecting a row with no entry;
            // showPanel is raised but mode stays 0.
            if (x > 40 && x < 185 && y > 96 && y < 111 && size > 0) {
                this.cursorRow = 0;
                this.showPanel = true;
            }

            if (x > 40 && x < 185 && y > 115 && y < 130 && size > 1) {
                this.cursorRow = 1;
                this.showPanel = true;
            }

            if (x > 40 && x < 185 && y > 134 && y < 149 && size > 2) {
                this.cursorRow = 2;
                this.showPanel = true;
            }
        } else {
            // Button 0 is the first choice, which handleKey treats as confirm.
            if (x > 83 && x < 103 && y > 128 && y < 148) {
                this.selectedButton = 0;
            }

            if (x > 138 && x < 158 && y > 128 && y < 148) {
                this.selectedButton = 1;
            }
        }

        this.inputLock = 0;
    }

    /**
     * Handles a pointer click: a click over any row band or either panel button becomes key 8,
     * which opens the detail card, and the arrow boxes are tested with no action.
     */
    public void handleClick(int x, int y) {
        while (this.drawLock == 1) {
            try {
                Thread.currentThread();
                Thread.sleep(10L);
            } catch (Exception e) {
                ;
            }
        }

        this.inputLock = 1;
        if (this.mode == 0) {
            if (ScreenDrawer.getInstance().isInRect(x, y, 116, 34, 16, 16)) {
                ;
            }

            if (ScreenDrawer.getInstance().isInRect(x, y, 116, 153, 16, 16)) {
                ;
            }

            if (x > 40 && x < 185 && y > 96 && y < 111) {
                // handleKeyLocked waits on drawLock, sets and clears inputLock itself, and drops
                // the key while messageState is nonzero.
                this.handleKeyLocked(8);
            }

            if (x > 40 && x < 185 && y > 115 && y < 130) {
                this.handleKeyLocked(8);
            }

            if (x > 40 && x < 185 && y > 134 && y < 149) {
                this.handleKeyLocked(8);
            }
        } else {
            if (x > 83 && x < 103 && y > 128 && y < 148) {
                this.handleKeyLocked(8);
            }

            if (x > 138 && x < 158 && y > 128 && y < 148) {
                this.handleKeyLocked(8);
            }
        }

        this.inputLock = 0;
    }

    /**
     * The colour depends on field 99. Equipment levels 11 to 15 get fixed colours whether selected
     * or not; anything else, including non-equipment at -1, gets the highlight colour when
     * selected and textColor otherwise. A level-13 item therefore looks the same on the cursor
     * row, and the lookup uses shopType.
     */
    private int getRarityColor(int row, int scroll, boolean selected, int type) {
        int color;
        switch (Integer.parseInt(this.getItemField(99, row, scroll, this.shopType))) {
            case -1:
                if (selected) {
                    color = 16777215;
                } else {
                    color = this.textColor;
                }
                break;
            case 11:
                color = 4637015;
                break;
            case 12:
                color = 6476287;
                break;
            case 13:
                color = 16730962;
                break;
            case 14:
                color = 15421117;
                break;
            case 15:
                color = 16121120;
                break;
            default:
                if (selected) {
                    color = 16777215;
                } else {
                    color = this.textColor;
                }
                break;
        }

        return color;
    }

    /**
     * Absolute list index of the highlighted entry.
     */
    private int getSelectedIndex() {
        return this.cursorRow + this.scrollRow;
    }

    /**
     * Reads one field of the entry at row plus scroll, from the bag in sell mode and from items
     * otherwise, and returns it as a string. Fields 6 to 9 and 13 to 16 cast the record to
     * EquipRecord, and an unlisted field number returns null. Callers parse fields 10, 11 and 200
     * as numbers and compare field 3 with type strings.
     */
    private String getItemField(int field, int row, int scroll, int type) {
        Record record = null;
        String value = null;
        if (type == 100) {
            record = (Record) GameWorld.getInstance().player.items.elementAt(row + scroll);
        } else {
            record = (Record) this.items.elementAt(row + scroll);
        }

        switch (field) {
            case 0:
                value = record.getData();
                break;
            case 1:
                value = record.getDescription();
                break;
            case 2:
                // Fields 2 and 12 both return getGroup, the value removeItem lowers by one per
                // sale.
                value = String.valueOf(record.getGroup());
                break;
            case 3:
                value = record.getRawRecord();
                break;
            case 4:
                value = String.valueOf(record.getType());
                break;
            case 5:
                value = record.getLabel();
                break;
            case 6:
                value = String.valueOf(((EquipRecord) record).getSlotTwo());
                break;
            case 7:
                value = String.valueOf(((EquipRecord) record).getSlotThree());
                break;
            case 8:
                value = String.valueOf(((EquipRecord) record).getSlotFour());
                break;
            case 9:
                value = String.valueOf(((EquipRecord) record).getSlotSix());
                break;
            case 10:
                value = String.valueOf(record.getId());
                break;
            case 11:
                value = String.valueOf(record.getCount());
                break;
            case 12:
                value = String.valueOf(record.getGroup());
                break;
            case 13:
                value = String.valueOf(((EquipRecord) record).getSlotFive());
                break;
            case 14:
                value = String.valueOf(((EquipRecord) record).getSlotSeven());
                break;
            case 15:
                value = String.valueOf(((EquipRecord) record).getSlotNine());
                break;
            case 16:
                value = String.valueOf(((EquipRecord) record).getSlotEight());
                break;
            case 99: {
                // only equipment (types 1 to 6) has a level
                String itemType = this.getItemField(3, row, scroll, type);
                if (itemType.equals("1") || itemType.equals("2") || itemType.equals("3") || itemType.equals("4") || itemType.equals("5") || itemType.equals("6")) {
                    value = String.valueOf(((EquipRecord) record).getLevel());
                } else {
                    value = "-1";
                }
                break;
            }
            case 100:
                value = record.getIconPath();
                break;
            case 200:
                value = String.valueOf(record.getTimeStamp());
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * Balance checked before a purchase: shopFunds for the buying shops, playerMoney in sell mode,
     * and 0 for any other type.
     */
    private int getMoney(int type) {
        if (type != 23 && type != 27 && type != 29 && type != 31) {
            return type == 100 ? this.playerMoney : 0;
        } else {
            return this.shopFunds;
        }
    }

    /**
     * Returns the selected item's field 100 text wrapped to 114 pixels for non-equipment, and an
     * empty Vector for types 1 to 6, which use a stat table instead.
     */
    private Vector loadSlotImages() {
        String itemType = this.getItemField(3, this.cursorRow, this.scrollRow, this.shopType);
        byte width = 114;
        Vector lines = null;
        if (!itemType.equals("1") && !itemType.equals("2") && !itemType.equals("3") && !itemType.equals("4") && !itemType.equals("5") && !itemType.equals("6")) {
            lines = ScreenDrawer.getInstance().wrapText(this.getItemField(100, this.cursorRow, this.scrollRow, this.shopType), width);
        } else {
            lines = new Vector();
        }

        return lines;
    }

    /**
     * Sets the shop type and loads the four UI images, the two choices and both balances. Both
     * balances start from player.maxRange; buying lowers shopFunds and selling raises playerMoney,
     * and neither writes back to the player here.
     */
    public void init(int type) {
        this.shopType = type;
        this.okCancelImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
        this.titleImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        this.flowerImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_FlowerPattern.bin");
        this.pointerImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
        // choices has two entries, so selectedButton wraps between 0 and 1.
        this.choices = new String[]{"是", "否"};
        this.shopFunds = GameWorld.getInstance().player.maxRange;
        this.playerMoney = GameWorld.getInstance().player.maxRange;
    }

    /**
     * Removes one unit of the bag record whose timestamp matches. A group above 1 drops by one and
     * the record stays, so selling one of three leaves a group of 2; a group of 1 removes the
     * record and resets the cursor. Only the first match is handled.
     */
    private void removeItem(long timeStamp) {
        int size = GameWorld.getInstance().player.items.size();
        if (size != 0) {
            for (int index = 0; index < size; ++index) {
                Record record = (Record) GameWorld.getInstance().player.items.elementAt(index);
                long recordStamp = record.getTimeStamp();
                if (timeStamp == recordStamp) {
                    int group = record.getGroup();
                    if (group > 1) {
                        ((Record) GameWorld.getInstance().player.items.elementAt(index)).setGroup(group - 1);
                        return;
                    }

                    // itemsReady is lowered before the removal and raised after it, and the cursor
                    // reset keeps cursorRow plus scrollRow inside the shorter bag.
                    this.game.itemsReady = false;
                    GameWorld.getInstance().player.items.removeElementAt(index);
                    this.resetCursor();
                    this.game.itemsReady = true;
                    return;
                }
            }

        }
    }

    /**
     * Draws one frame unless an input handler holds inputLock, in which case the whole frame is
     * skipped. Layers come in order: title, money and list, then the shortage message and confirm
     * panel while showMenu is set, then trade wait, bag-full message, detail card and indicators.
     * Timers count paints, so the shortage and bag-full messages last 40 frames and the detail
     * card 30.
     */
    public void paint(Graphics graphics) {
        if (this.inputLock != 1) {
            this.drawLock = 1;
            // bagCount is refreshed here every frame, and key -6 in sell mode checks this copy.
            this.bagCount = GameWorld.getInstance().player.items.size();
            byte menuHeight = 56;
            if (this.showMenu) {
                Object emptyRef = null;
                String title;
                if (this.shopType == 23) {
                    title = "首饰店";
                } else if (this.shopType == 27) {
                    title = "铁匠铺";
                } else if (this.shopType == 29) {
                    title = "服饰店";
                } else if (this.shopType == 31) {
                    title = "杂货铺";
                } else {
                    title = "出售";
                }

                ScreenDrawer.getInstance().drawTitleBar(graphics, this.titleImage, title, 8, 16775065, 20);
                int money = 0;
                // The balance shown matches getMoney: playerMoney when selling, shopFunds
                // otherwise.
                if (this.shopType == 100) {
                    money = this.playerMoney;
                } else {
                    money = this.shopFunds;
                }

                graphics.setClip(0, 0, 128, 160);
                ScreenDrawer.getInstance().drawText(graphics, "金钱    " + money, this.originX + 20, this.originY + 40, this.textColor, 20);
                if (this.shopType == 100) {
                    if (this.bagCount != 0) {
                        this.drawList(graphics);
                    }
                } else if (this.listSize != 0) {
                    this.drawList(graphics);
                }

                if (this.goldShortage) {
                    this.drawGoldShortage(graphics);
                    --this.msgTimer;
                    if (this.msgTimer == 0) {
                        this.goldShortage = false;
                        // Clearing the shortage also clears messageState, which lets
                        // handleKeyLocked pass keys again.
                        this.messageState = 0;
                        this.msgTimer = 40;
                    }
                }

                if (this.showPanel) {
                    this.drawBuySellPanel(graphics);
                    // The yes/no menu is drawn at originY + 74 with selectedButton highlighted.
                    ScreenDrawer.getInstance().drawMenu(graphics, this.choices, this.originX + 25, this.originY + 18 + menuHeight, menuHeight, this.selectedButton, 16776960, 1);
                }
            }

            if (this.trading) {
                this.drawTradingWait(graphics);
            }

            if (this.bagFull) {
                this.drawBagFull(graphics);
                --this.msgTimer;
                if (this.msgTimer == 0) {
                    this.bagFull = false;
                    this.messageState = 0;
                    this.msgTimer = 40;
                }
            }

            // detailTimer only counts down while the card is shown; at 0 the card closes and the
            // timer returns to 30, so a later key 8 shows it for a full 30 frames.
            if (this.showDetail) {
                this.drawItemDetail(graphics, this.shopType);
                --this.detailTimer;
            }

            if (this.detailTimer == 0) {
                this.showDetail = false;
                this.detailTimer = 30;
            }

            // The indicators are hidden for as long as the trade wait message is up.
            if (!this.trading) {
                ScreenDrawer.getInstance().drawIndicators(graphics, this.okCancelImage, 128, 160, 6, 0, 1, -1, 2, 92 + 13);
            }

            this.drawLock = 0;
        }
    }

    /**
     * Handles one key without taking the locks; handleKeyLocked is the locked entry point. Keys 1
     * and 6 move through the list in mode 0, and keys 2 and 5 cycle the choices in mode 1. Key -7
     * leaves or backs out, 8 opens the detail card, and -6 opens the confirm panel or carries out
     * the confirmed buy or sell.
     */
    public void handleKey(int key) {
        int size = 0;
        if (this.shopType == 100) {
            size = GameWorld.getInstance().player.items.size();
        } else {
            size = this.items.size();
        }

        if (this.mode == 0) {
            switch (key) {
                case 1:
                    if (this.cursorRow > 0) {
                        --this.cursorRow;
                    } else if (this.scrollRow > 0) {
                        --this.scrollRow;
                    }
                    break;
                case 6:
                    this.scrollStep = 2;
                    // Down follows the same rule as the down arrow in handleTouch.
                    if (this.cursorRow < 2 && this.cursorRow < size - 1) {
                        ++this.cursorRow;
                    } else if (this.scrollRow < size - 3) {
                        ++this.scrollRow;
                    }
            }
        } else {
            switch (key) {
                case 2:
                    // Choices wrap: from 1, key 2 gives 0, and from 0, key 5 gives 1.
                    ++this.selectedButton;
                    if (this.selectedButton > this.choices.length - 1) {
                        this.selectedButton = 0;
                    }
                    break;
                case 5:
                    --this.selectedButton;
                    if (this.selectedButton < 0) {
                        this.selectedButton = this.choices.length - 1;
                    }
            }
        }

        // Key -7 is handled after the navigation switch, in both modes.
        if (key == -7) {
            switch (this.shopType) {
                case 23:
                case 27:
                case 29:
                case 31:
                    switch (this.mode) {
                        case 0:
                            // In mode 0 a non-empty pending list starts the trade and sends it; an
                            // empty list is dropped and the panel exits through subState -1; with
                            // no list at all it exits right away.
                            if (this.pending != null) {
                                if (this.pending.size() != 0) {
                                    this.trading = true;
                                    this.showMenu = false;
                                    this.messageState = 1;
                                    this.sendBuyList();
                                } else {
                                    this.pending = null;
                                    this.trading = false;
                                    this.showMenu = true;
                                    this.messageState = 0;
                                    this.game.subState = -1;
                                }
                            } else {
                                this.game.subState = -1;
                            }
                            break;
                        // In mode 1 the key only closes the confirm panel and returns to browsing,
                        // and the pending list is kept.
                        case 1:
                            this.showPanel = false;
                            this.mode = 0;
                    }
                    break;
                case 100:
                    switch (this.mode) {
                        case 0:
                            if (this.pending != null) {
                                if (this.pending.size() != 0) {
                                    this.trading = true;
                                    this.showMenu = false;
                                    this.messageState = 1;
                                    // Sell mode mirrors the buy branch but sends command 24.
                                    this.sendSellList();
                                } else {
                                    this.pending = null;
                                    this.trading = false;
                                    this.showMenu = true;
                                    this.messageState = 0;
                                    this.game.subState = -1;
                                }
                            } else {
                                this.game.subState = -1;
                            }
                            break;
                        case 1:
                            this.showPanel = false;
                            this.mode = 0;
                    }
            }
        } else if (key == 8) {
            // Key 8 works in either mode and only raises showDetail.
            this.showDetail = true;
        } else if (key == -6) {
            switch (this.shopType) {
                case 23:
                case 27:
                case 29:
                case 31:
                    if (this.items.size() > 0) {
                        switch (this.mode) {
                            case 0:
                                // Creating the list here makes pending non-null before addPending
                                // or addSoldRecord can run in mode 1.
                                if (this.pending == null) {
                                    this.pending = new Vector();
                                }

                                this.mode = 1;
                                this.showPanel = true;
                                break;
                            case 1:
                                if (this.selectedButton == 0) {
                                    // Field 10 is the price for shop stock.
                                    int price = Integer.parseInt(this.getItemField(10, this.cursorRow, this.scrollRow, this.shopType));
                                    // The bag limit is checked first: with 19 items and one new
                                    // kind pending the sum is 20 and the buy passes, while 20
                                    // items and one pending give 21 and only bagFull is raised,
                                    // leaving messageState at 0.
                                    if (GameWorld.getInstance().player.items.size() + this.pendingCount <= 20) {
                                        // The money check comes second: with 100 and a price of 30
                                        // the balance drops to 70 and the item is added; with 25
                                        // the result would be -5, so the shortage message is
                                        // raised and keys are held off until it clears.
                                        if (this.getMoney(this.shopType) - price >= 0) {
                                            this.adjustMoney(this.shopType, price);
                                            this.addPending(this.getItemField(0, this.cursorRow, this.scrollRow, this.shopType));
                                        } else {
                                            this.goldShortage = true;
                                            this.messageState = 1;
                                        }
                                    } else {
                                        this.bagFull = true;
                                    }

                                    // Either outcome closes the panel and resets the choice to 1.
                                    this.showPanel = false;
                                    this.mode = 0;
                                    this.selectedButton = 1;
                                } else {
                                    this.showPanel = false;
                                    this.selectedButton = 1;
                                    this.mode = 0;
                                }
                        }
                    }
                    break;
                case 100:
                    if (this.bagCount > 0) {
                        switch (this.mode) {
                            case 0:
                                if (this.pending == null) {
                                    this.pending = new Vector();
                                }

                                this.mode = 1;
                                this.showPanel = true;
                                break;
                            case 1:
                                if (this.selectedButton == 0) {
                                    // Field 11 is the sale price added to playerMoney. Price and
                                    // timestamp are both read before removeItem, which may delete
                                    // the record and reset the cursor, changing what row plus
                                    // scroll points at.
                                    this.adjustMoney(this.shopType, Integer.parseInt(this.getItemField(11, this.cursorRow, this.scrollRow, this.shopType)));
                                    long timeStamp = Long.parseLong(this.getItemField(200, this.cursorRow, this.scrollRow, this.shopType));
                                    this.addSoldRecord(timeStamp);
                                    this.removeItem(timeStamp);
                                    this.showPanel = false;
                                    this.mode = 0;
                                    this.selectedButton = 1;
                                } else {
                                    this.showPanel = false;
                                    this.selectedButton = 1;
                                    this.mode = 0;
                                }
                        }
                    }
            }
        }

    }

    /**
     * Builds command 23 with the user, role and map, then the entry count, then each item key with
     * its count parsed back from the string, and hands it to CommandQueue with the game view.
     * pending must hold String[] entries, as built by addPending.
     */
    public void sendBuyList() {
        PacketWriter message = new PacketWriter();
        message.setCommand(23);
        message.write(this.game.userName);
        message.write(this.game.roleName);
        message.write(this.game.mapId);
        int size = this.pending.size();
        message.writeInt(size);

        for (int index = 0; index < size; ++index) {
            String[] entry = (String[]) this.pending.elementAt(index);
            message.write(entry[0]);
            message.writeInt(Integer.parseInt(entry[1]));
        }

        CommandQueue.getInstance().enqueue(23, message, this.game);
    }

    /**
     * Command 24 counterpart: after the same header it writes each entry's timestamp and its count
     * narrowed to int. pending must hold long[] entries, as built by addSoldRecord, since the cast
     * expects them.
     */
    public void sendSellList() {
        PacketWriter message = new PacketWriter();
        message.setCommand(24);
        message.write(this.game.userName);
        message.write(this.game.roleName);
        message.write(this.game.mapId);
        int size = this.pending.size();
        message.writeInt(size);

        for (int index = 0; index < size; ++index) {
            long[] entry = (long[]) this.pending.elementAt(index);
            message.write(entry[0]);
            message.writeInt((int) entry[1]);
        }

        CommandQueue.getInstance().enqueue(24, message, this.game);
    }

    /**
     * Records one sale of the bag record with this timestamp: a matching entry gets its count
     * raised and moves to the end, otherwise a new entry with count 1 is added. Selling two units
     * of the same stack gives one entry {timeStamp, 2}.
     */
    private void addSoldRecord(long timeStamp) {
        int size = this.pending.size();
        if (size != 0) {
            boolean found = false;

            for (int index = 0; index < size; ++index) {
                long[] entry = (long[]) this.pending.elementAt(index);
                if (timeStamp == entry[0]) {
                    found = true;
                    ++entry[1];
                    this.pending.removeElementAt(index);
                    this.pending.addElement(entry);
                    break;
                }
            }

            if (!found) {
                long[] entry = new long[]{timeStamp, 1L};
                this.pending.addElement(entry);
            }
        } else {
            long[] entry = new long[]{timeStamp, 1L};
            this.pending.addElement(entry);
        }

    }

    /**
     * Buying shops subtract amount from shopFunds, sell mode adds it to playerMoney, and any other
     * type changes nothing.
     */
    private void adjustMoney(int type, int amount) {
        if (type != 23 && type != 27 && type != 29 && type != 31) {
            if (type == 100) {
                this.playerMoney += amount;
            }
        } else {
            this.shopFunds -= amount;
        }

    }

    /**
     * Keeps the caller's Vector and records its size once; listSize is not updated if the Vector
     * changes later, while handleKey reads items.size() each time.
     */
    public void setItems(Vector items) {
        this.items = items;
        this.listSize = items.size();
    }

    /**
     * Locked entry point for keys: it waits for any paint in progress and holds inputLock so paint
     * skips frames meanwhile. The key reaches handleKey only while no message or trade holds
     * messageState.
     */
    public void handleKeyLocked(int key) {
        while (this.drawLock == 1) {
            try {
                Thread.currentThread();
                Thread.sleep(10L);
            } catch (Exception e) {
                ;
            }
        }

        this.inputLock = 1;
        if (this.messageState == 0) {
            this.handleKey(key);
        }

        this.inputLock = 0;
    }
}
