/*
 * Runs a shop screen that either buys from a stock list (shop types 23, 27, 29 and 31) or sells
 * from the player's bag (type 100). setShopType loads images and seeds the local gold balances,
 * and setItems supplies stock. paint draws the title, the gold, a three-row scrolling list,
 * prompts and timed messages on each frame. Key and touch handlers move the selection, open a
 * yes/no prompt and, on confirmation, update a local balance and a pending list. Leaving with a
 * non-empty list turns it into one packet queued through CommandQueue. The painting and inputBusy
 * flags keep input and paint from interleaving.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.command.CommandQueue;
import app.config.UiRenderer;
import app.game.GameWorld;
import app.game.entity.EquipRecord;
import app.game.entity.Record;
import app.net.PacketWriter;
import prirevel.GameCanvasView;

/**
 * setShopType must run before paint, because drawing uses the images and choices it creates. For a
 * buy shop, setItems must also run before any key or touch input, because handleKey and
 * handlePress call shopItems.size() whenever shopType is not 100.
 */
public class ShopScreen {
    private GameCanvasView game;
    /**
     * Set to 1 by the input handlers while they change selection state; paint returns without
     * drawing for as long as it is 1.
     */
    int inputBusy;
    /**
     * Set to 1 for the length of paint; handlePress, handleClick and handleAction sleep in 10 ms
     * steps until it drops back to 0.
     */
    int painting;
    /**
     * When true, paint draws the trade prompt and the two-option list. It is set by a tap on a row
     * or by key -6 in list mode, and cleared when the prompt is answered or cancelled.
     */
    boolean choosing;
    /**
     * Raised when a purchase would push the bag past 20 slots. It is drawn whether or not the main
     * panel is shown, and it clears itself after messageTimer frames.
     */
    boolean inventoryFull;
    /**
     * When false, paint skips the title, gold, list and prompts, leaving only the overlays. It is
     * turned off while a trade request is pending.
     */
    public boolean showMainPanel;
    /**
     * Raised by key 8 and drawn for detailTimer frames before paint clears it.
     */
    private boolean showDetail;
    private boolean notEnoughMoney;
    /**
     * True once the player leaves with pending purchases or sales. It hides the ok/cancel icons
     * and draws the waiting message until reset clears it.
     */
    private boolean trading;
    /**
     * Stock for the buy shops, given by setItems; a row is found at index selectedRow plus
     * scrollOffset.
     */
    private Vector shopItems;
    private Image okCancelImage;
    private Image titleImage;
    private Image patternImage;
    private Image pointerImage;
    /**
     * 23, 27, 29 and 31 select buying from shopItems, and 100 selects selling from the bag; any
     * other value only changes the title to the default text.
     */
    private int shopType;
    /**
     * 0 means the list takes up/down navigation; 1 means the yes/no prompt is open and left/right
     * keys move choiceIndex.
     */
    private int mode;
    private int panelX;
    private int panelY;
    private int panelHeight;
    private int columnOffset;
    private int rowStartY;
    private int rowCount;
    /**
     * Counts item kinds bought in this session that the bag did not already hold. It is added to
     * the bag size for the 20-slot check, because bought items only reach the bag after the server
     * answers. Nothing shown lowers it.
     */
    private int reservedSlots;
    /**
     * Frames left for the detail view; paint counts it down from 30 and reloads 30 when it reaches
     * 0.
     */
    private int detailTimer;
    /**
     * Local running balance for the buy shops, lowered by each confirmed purchase before the
     * server has confirmed anything.
     */
    private int shopGold;
    /**
     * Local running balance in sell mode, raised by each confirmed sale.
     */
    private int playerGold;
    /**
     * Refreshed from the bag size at the start of each paint, so handleKey's sell branch sees the
     * value from the last drawn frame.
     */
    private int bagSize;
    /**
     * Stock size captured only by setItems.
     */
    private int shopSize;
    /**
     * Index of the first visible item, from 0 to itemCount minus 3; the item under the cursor is
     * at scrollOffset plus selectedRow.
     */
    private int scrollOffset;
    /**
     * Visible row of the cursor, from 0 to 2, because the list shows at most three rows.
     */
    private int selectedRow;
    /**
     * Index into choices. 0 is the option that carries out the trade; 1 is the default that every
     * prompt resets to, so a careless confirm cancels.
     */
    private int choiceIndex;
    /**
     * While not 0, handleAction drops every key. It is set to 1 for the not-enough-money message
     * and for a pending trade, and put back to 0 when the message times out or reset runs.
     */
    private int messageState;
    /**
     * Blink counter for the waiting dots, cycling 0 to 9.
     */
    private int animFrame;
    /**
     * Shared 40-frame countdown for the not-enough-money and inventory-full messages; whichever is
     * showing decrements it.
     */
    private int messageTimer;
    private int textColor;
    private int pageMode;
    /**
     * Null until the first -6 in list mode. Buy shops store String[]{item data, count as text},
     * and sell mode stores long[]{timestamp, count}. saveBuys and saveSales cast the entries to
     * these shapes, so the two kinds must not mix.
     */
    private Vector purchases;
    /**
     * Two prompt labels filled by setShopType; index 0 is the option that carries out the trade.
     */
    private String[] choices;

    /**
     * Sets the layout origin (panelX 24, panelY 35) and the row geometry that the touch bands in
     * handlePress and handleClick rely on. All images stay null until setShopType.
     */
    public ShopScreen(GameCanvasView g) {
        titleImage = null;
        patternImage = null;
        okCancelImage = null;
        pointerImage = null;
        panelHeight = 60;
        panelX = 24;
        panelY = 35;
        columnOffset = 30;
        rowStartY = 60;
        bagSize = 0;
        shopSize = 0;
        shopType = 0;
        pageMode = 1;
        selectedRow = 0;
        choiceIndex = 1;
        scrollOffset = 0;
        mode = 0;
        shopItems = null;
        inventoryFull = false;
        purchases = null;
        messageState = 0;
        animFrame = 0;
        trading = false;
        showMainPanel = true;
        notEnoughMoney = false;
        messageTimer = 40;
        shopGold = 0;
        playerGold = 0;
        choosing = false;
        choices = null;
        textColor = 14145495;
        game = null;
        rowCount = 0;
        reservedSlots = 0;
        detailTimer = 30;
        showDetail = false;
        inputBusy = 0;
        painting = 0;
        game = g;
    }

    /**
     * Adds one to the purchase count for the item keyed by name. An existing entry has its count
     * text parsed, incremented and written back. A new entry starts at "1" and, if no bag record
     * has the same data, reserves a slot. Example: buying the same item twice gives {name, "1"}
     * and then {name, "2"}, with reservedSlots raised only the first time.
     */
    private void recordPurchase(String name) {
        int listSize = purchases.size();
        if (listSize != 0) {
            boolean matched = false;
            for (int i = 0; i < listSize; ++i) {
                String[] entry = (String[])this.purchases.elementAt(i);
                if (!entry[0].equals(name)) continue;
                int count = Integer.parseInt(entry[1]);
                entry[1] = String.valueOf(++count);
                // Removing the entry and appending it again moves the most recently changed entry
                // to the end of the list; the loop breaks at once, so the shifted indices are
                // never read.
                this.purchases.removeElementAt(i);
                this.purchases.addElement(entry);
                matched = true;
                break;
            }
            if (!matched) {
                String[] entry = new String[]{name, "1"};
                this.purchases.addElement(entry);
                // This local hides the bagSize field and reads the live bag, which may be newer
                // than the value stored by the last paint.
                int bagSize = GameWorld.getInstance().player.items.size();
                boolean found = false;
                // The scan does not stop at the first hit; found only records whether any bag
                // record's data equals name.
                for (int i = 0; i < bagSize; ++i) {
                    if (!name.equals(((Record)GameWorld.getInstance().player.items.elementAt(i)).getData())) continue;
                    found = true;
                }
                // a kind not yet in the bag will take a new slot
                if (!found) {
                    ++this.reservedSlots;
                }
            }
        } else {
            String[] entry = new String[]{name, "1"};
            this.purchases.addElement(entry);
            int bagSize = GameWorld.getInstance().player.items.size();
            boolean found = false;
            for (int i = 0; i < bagSize; ++i) {
                if (!name.equals(((Record)GameWorld.getInstance().player.items.elementAt(i)).getData())) continue;
                found = true;
            }
            if (!found) {
                ++this.reservedSlots;
            }
        }
    }

    /**
     * Used after an item is removed from the bag, so that the cursor does not point past the
     * shorter list.
     */
    private void resetSelection() {
        this.selectedRow = 0;
        this.scrollOffset = 0;
    }

    /**
     * After this, setShopType must run again before the screen is drawn or a prompt is opened,
     * because choices is set to null here.
     */
    public void releaseImages() {
        this.pointerImage = null;
        this.okCancelImage = null;
        this.titleImage = null;
        this.patternImage = null;
        this.choices = null;
    }

    /**
     * Once game is null, reset, handleKey's exit path and sellItem's removal path throw
     * NullPointerException if called.
     */
    public void dispose() {
        this.game = null;
        this.shopItems = null;
        System.gc();
    }

    /**
     * Ends a trade session and sets messageState back to 0, so handleAction forwards keys again.
     * It also hands control back through game.subState -1. shopGold, playerGold and reservedSlots
     * are left as they are.
     */
    public void reset() {
        this.purchases = null;
        this.trading = false;
        this.notEnoughMoney = false;
        this.inventoryFull = false;
        this.messageState = 0;
        this.game.itemsReady = false;
        this.game.subState = -1;
    }

    /**
     * All the popups share an origin shifted from the panel by 28 and 86, which is (52, 121) with
     * the constructor values.
     */
    private void drawNotEnoughMoney(Graphics g) {
        int panelX = this.panelX + 28;
        int panelY = this.panelY + 86;
        int linePad = 9;
        int textY = 11;
        UiRenderer.getInstance().drawPanelBackground(g);
        UiRenderer.getInstance().drawText(g, "\u91d1\u94b1\u4e0d\u8db3", panelX + linePad, panelY + textY, this.textColor, 20);
    }

    /**
     * Draws up to three rows. Each shows the name, coloured by rarityColor, and then the price
     * (field 10) in buy mode or the count (field 11) plus the group (field 12) in sell mode. Row i
     * sits at y = 35 + 60 - 1 + 19i, which is 94, 113 and 132, and these match the touch bands in
     * handlePress. The row count also goes into the rowCount field for drawItemPanel's indicator.
     */
    private void drawItemRows(Graphics g, int scrollOffset, int shopType) {
        int rowStep = 19;
        int priceAdjust = 0;
        int qtyAdjust = 0;
        if (shopType == 100) {
            rowCount = bagSize;
            int gold = playerGold;
            // Sell mode shifts the second column 13 px left to make room for the extra group
            // column.
            priceAdjust = -13;
        } else {
            rowCount = shopSize;
            int gold = shopGold;
        }
        // An empty list must stop here, because getFieldText would index past the end of the
        // vector.
        if (rowCount == 0) return;
        // Example: 5 items draw 3 rows; 2 items draw 2 rows.
        int rows = rowCount > 3 ? 3 : rowCount;
        int i = 0;
        while (i < rows) {
            g.setClip(0, 0, 176, 220);
            UiRenderer.getInstance().drawText(g, getFieldText(1, i, scrollOffset, shopType), this.panelX + this.columnOffset - 17 - 5, this.panelY + this.rowStartY - 1 + i * rowStep, this.rarityColor(i, scrollOffset, false, this.shopType), 20);
            if (shopType == 100) {
                UiRenderer.getInstance().drawText(g, String.valueOf(getFieldText(11, i, scrollOffset, shopType)), this.panelX + this.columnOffset + 70 - 5 + priceAdjust, this.panelY + this.rowStartY - 1 + i * rowStep, textColor, 20);
            } else {
                UiRenderer.getInstance().drawText(g, String.valueOf(getFieldText(10, i, scrollOffset, shopType)), this.panelX + this.columnOffset + 62 + priceAdjust, this.panelY + this.rowStartY - 1 + i * rowStep, textColor, 20);
            }
            if (shopType == 100) {
                UiRenderer.getInstance().drawText(g, String.valueOf(getFieldText(12, i, scrollOffset, shopType)), this.panelX + this.columnOffset + 80, this.panelY + this.rowStartY - 1 + i * rowStep, textColor, 20);
            }
            // Field 3 must parse as an int, or this throws NumberFormatException for that row.
            int itemType = Integer.parseInt(getFieldText(3, i, scrollOffset, shopType));
            if (itemType == 1) {
                int iconIndex = 0;
            } else if (itemType == 4) {
                int iconIndex = 1;
            } else if (itemType == 2) {
                int iconIndex = 2;
            } else if (itemType == 3) {
                int iconIndex = 3;
            } else if (itemType == 6) {
                int iconIndex = 4;
            } else if (itemType == 7 || itemType == 8) {
                int iconIndex = 5;
            } else if (itemType == 5) {
                int iconIndex = 6;
            } else if (itemType == 99) {
                int iconIndex = 7;
            } else if (itemType == 9) {
                int iconIndex = 8;
            } else if (itemType == 100) {
                int iconIndex = 9;
            }
            ++i;
        }
        // the selected row is drawn again on top in the highlight colour
        g.setClip(0, 0, 176, 220);
        // The highlight pass reads the cursor from the fields rather than the parameters, so it
        // always matches the current selection.
        UiRenderer.getInstance().drawText(g, getFieldText(1, this.selectedRow, this.scrollOffset, shopType), this.panelX + this.columnOffset - 5 - 17, this.panelY + this.rowStartY + this.selectedRow * rowStep, rarityColor(this.selectedRow, this.scrollOffset, true, this.shopType), 20);
        if (shopType == 100) {
            UiRenderer.getInstance().drawText(g, String.valueOf(getFieldText(11, this.selectedRow, this.scrollOffset, shopType)), this.panelX + this.columnOffset + 70 - 5 + priceAdjust, this.panelY + this.rowStartY + this.selectedRow * rowStep, 16777215, 20);
        } else {
            UiRenderer.getInstance().drawText(g, String.valueOf(getFieldText(10, this.selectedRow, this.scrollOffset, shopType)), this.panelX + this.columnOffset + 62 + priceAdjust, this.panelY + this.rowStartY + this.selectedRow * rowStep, 16777215, 20);
        }
        if (shopType == 100) {
            UiRenderer.getInstance().drawText(g, String.valueOf(getFieldText(12, this.selectedRow, this.scrollOffset, shopType)), this.panelX + this.columnOffset + 80, this.panelY + this.rowStartY - 1 + this.selectedRow * rowStep, 16777215, 20);
        }
    }

    /**
     * Draws the prompt text: a yellow verb label followed by the selected item's name and "?". In
     * sell mode nothing is drawn over the background when the bag is empty, because getFieldText
     * would have no row to read.
     */
    private void drawTradeButton(Graphics g) {
        int panelX = this.panelX + 28;
        int panelY = this.panelY + 86;
        int textX = -4;
        int textY = 4;
        UiRenderer.getInstance().drawPanelBackground(g);
        if (shopType == 100) {
            if (bagSize != 0) {
                UiRenderer.getInstance().drawText(g, "\u5356\u51fa", panelX + textX, panelY + textY, 16776960, 20);
                UiRenderer.getInstance().drawText(g, this.getFieldText(1, this.selectedRow, this.scrollOffset, shopType) + "?", panelX + textX + 30, panelY + textY, 16777215, 20);
            }
        } else {
            UiRenderer.getInstance().drawText(g, "\u4e70\u5165", panelX + textX, panelY + textY, 16776960, 20);
            UiRenderer.getInstance().drawText(g, this.getFieldText(1, this.selectedRow, this.scrollOffset, shopType) + "?", panelX + textX + 30, panelY + textY, 16777215, 20);
        }
    }

    /**
     * Picks one of three layouts by the type code in field 3. Codes "1" to "6" get the stats
     * table, codes "90" to "95" get a fixed caption with an optional luck line, and anything else
     * gets the field 100 text wrapped over several lines. The decorative pattern image is drawn
     * behind all three.
     */
    private void drawItemDetail(Graphics g, int shopType) {
        String typeCode = getFieldText(3, this.selectedRow, this.scrollOffset, shopType);
        g.setClip(0, 0, 176, 220);
        g.drawImage((Image)this.patternImage, this.panelX, this.panelY + 50, 20);
        int lineY = -70;
        int wrapWidth = -5;
        int ox = 5;
        int oy = 60;
        if (!typeCode.equals("1") && !typeCode.equals("2") && !typeCode.equals("3") && !typeCode.equals("4") && !typeCode.equals("5") && !typeCode.equals("6")) {
            if (typeCode.equals("90") || typeCode.equals("91") || typeCode.equals("92") || typeCode.equals("93") || typeCode.equals("95") || typeCode.equals("94")) {
                // The luck value is the EquipRecord level of the record at the cursor in the
                // player's bag.
                int luck = ((EquipRecord)GameWorld.getInstance().player.items.elementAt(this.selectedRow + this.scrollOffset)).getLevel();
                String title3 = "";
                String description = "";
                int detailY = 0;
                if (typeCode.equals("90")) {
                    title3 = "\u53ef\u6362\u53d6\u7ecf\u9a8c\u503c\u7684\u795e\u79d8\u5929\u4e66";
                } else if (typeCode.equals("91")) {
                    title3 = "\u53ef\u6362\u53d6\u88c5\u5907\u7684\u795e\u5947\u5b9d\u7bb1";
                } else if (typeCode.equals("92")) {
                    title3 = "\u53ef\u6362\u53d6\u88c5\u5907\u7684\u5b9d\u7bb1";
                } else if (typeCode.equals("93")) {
                    title3 = "\u53ef\u7ef4\u6301\u8c79\u5b50\u751f\u547d\u529b\u7684\u795e\u5947\u5b9d\u7269";
                } else if (typeCode.equals("94")) {
                    title3 = "\u77ac\u95f4\u5c06\u602a\u7269\u51fb\u5012\u7684\u795e\u79d8\u9053\u5177";
                } else if (typeCode.equals("95")) {
                    title3 = "\u53ef\u7528\u6765\u5f00\u542f\u4e0a\u9501\u7684\u9053\u5177";
                }
                // A luck of 0 draws an empty line, and the caption stays at the top; any other
                // value draws the luck text and moves the caption 20 px down to make room.
                String luckText;
                if (luck == 0) {
                    luckText = "";
                } else {
                    luckText = String.valueOf((Object)new StringBuffer().append(" \u5e78\u8fd0+ ").append(luck));
                    detailY = 20;
                }
                UiRenderer.getInstance().drawText(g, luckText, this.panelX + ox, this.panelY + oy, 16776960, 20);
                UiRenderer.getInstance().drawTextLines(g, title3, 7, this.panelX + ox, this.panelY + oy + detailY, 16776960, 20);
            } else {
                // Field 100 comes from getIconPath and is shown here as wrapped text.
                String description = getFieldText(100, this.selectedRow, this.scrollOffset, shopType);
                UiRenderer.getInstance().drawTextLines(g, description, 8, this.panelX + ox, this.panelY + 55, 16777215, 20);
            }
        } else {
            UiRenderer.getInstance().drawText(g, "\u7b49\u7ea7", this.panelX + 7, this.panelY + lineY + 128, 16777215, 20);
            UiRenderer.getInstance().drawText(g, this.getFieldText(4, this.selectedRow, this.scrollOffset, shopType), this.panelX + 7 + 5 + 30, this.panelY + lineY + 128, 16777215, 20);
            UiRenderer.getInstance().drawText(g, "\u804c\u4e1a", this.panelX + 5 + 70, this.panelY + lineY + 128, 16777215, 20);
            String jobLabel;
            // Field 5 "1" and "2" select two different labels, and any other value selects a
            // third; the field is read twice here, so the lookup runs again for the second test.
            if (getFieldText(5, this.selectedRow, this.scrollOffset, shopType).equals("1")) {
                jobLabel = "\u6218";
            } else if (this.getFieldText(5, this.selectedRow, this.scrollOffset, shopType).equals("2")) {
                jobLabel = "\u6cd5";
            } else {
                jobLabel = "\u65e0";
            }
            UiRenderer.getInstance().drawText(g, jobLabel, this.panelX + 5 + 70 + 35, this.panelY + lineY + 112 + 16, 16777215, 20);
            UiRenderer.getInstance().drawText(g, "\u653b\u51fb", this.panelX + 7, this.panelY + lineY + 128 + 16, 16777215, 20);
            // Each stat pair shows two EquipRecord values separated by a dash: fields 13/6, 14/7,
            // 15/8 and 16/9.
            UiRenderer.getInstance().drawText(g, this.getFieldText(13, this.selectedRow, this.scrollOffset, shopType), this.panelX + 7 + 5 + 30 - 5, this.panelY + lineY + 128 + 16, 16777215, 20);
            UiRenderer.getInstance().drawText(g, "-", this.panelX + 7 + 5 + 35, this.panelY + lineY + 128 + 16, 16777215, 20);
            UiRenderer.getInstance().drawText(g, this.getFieldText(6, this.selectedRow, this.scrollOffset, shopType), this.panelX + 7 + 5 + 40, this.panelY + lineY + 128 + 16, 16777215, 20);
            UiRenderer.getInstance().drawText(g, "\u9632\u5fa1", this.panelX + 5 + 70, this.panelY + lineY + 128 + 16, 16777215, 20);
            UiRenderer.getInstance().drawText(g, this.getFieldText(14, this.selectedRow, this.scrollOffset, shopType), this.panelX + 7 + 5 + 70 + 30 - 5, this.panelY + lineY + 128 + 16, 16777215, 20);
            UiRenderer.getInstance().drawText(g, "-", this.panelX + 7 + 5 + 70 + 35, this.panelY + lineY + 128 + 16, 16777215, 20);
            UiRenderer.getInstance().drawText(g, this.getFieldText(7, this.selectedRow, this.scrollOffset, shopType), this.panelX + 7 + 5 + 70 + 40, this.panelY + lineY + 128 + 16, 16777215, 20);
            UiRenderer.getInstance().drawText(g, "\u9b54\u653b", this.panelX + 7, this.panelY + lineY + 128 + 32, 16777215, 20);
            UiRenderer.getInstance().drawText(g, this.getFieldText(15, this.selectedRow, this.scrollOffset, shopType), this.panelX + 7 + 5 + 30 - 5, this.panelY + lineY + 128 + 32, 16777215, 20);
            UiRenderer.getInstance().drawText(g, "-", this.panelX + 7 + 5 + 35, this.panelY + lineY + 128 + 32, 16777215, 20);
            UiRenderer.getInstance().drawText(g, this.getFieldText(8, this.selectedRow, this.scrollOffset, shopType), this.panelX + 7 + 5 + 40, this.panelY + lineY + 128 + 32, 16777215, 20);
            UiRenderer.getInstance().drawText(g, "\u9b54\u9632", this.panelX + 5 + 70, this.panelY + lineY + 128 + 32, 16777215, 20);
            UiRenderer.getInstance().drawText(g, this.getFieldText(16, this.selectedRow, this.scrollOffset, shopType), this.panelX + 7 + 5 + 70 + 30 - 5, this.panelY + lineY + 128 + 32, 16777215, 20);
            UiRenderer.getInstance().drawText(g, "-", this.panelX + 7 + 5 + 70 + 35, this.panelY + lineY + 128 + 32, 16777215, 20);
            UiRenderer.getInstance().drawText(g, this.getFieldText(9, this.selectedRow, this.scrollOffset, shopType), this.panelX + 7 + 5 + 70 + 40, this.panelY + lineY + 128 + 32, 16777215, 20);
        }
    }

    /**
     * The indicator gets the total row count, the visible count 3 and the absolute index, so it
     * can place the pointer image for scrolling.
     */
    private void drawItemPanel(Graphics g) {
        this.drawItemRows(g, this.scrollOffset, this.shopType);
        UiRenderer.getInstance().drawIndicator(g, this.rowCount, 3, this.selectedIndex(), this.pointerImage, 65, 90, false, 1);
    }

    /**
     * The dots are drawn only on even frames, so with the 10-frame cycle they show on frames 0, 2,
     * 4, 6 and 8 and blink once every two paints.
     */
    private void drawTrading(Graphics g) {
        int panelX = this.panelX + 28;
        int panelY = this.panelY + 86;
        int textX = -8;
        int textY = 6;
        UiRenderer.getInstance().drawPanelBackground(g);
        UiRenderer.getInstance().drawText(g, "\u4ea4\u6613\u4e2d\uff0c\u8bf7\u7a0d\u4faf", panelX + textX, panelY + textY, this.textColor, 20);
        if (this.animFrame % 2 == 0) {
            g.setClip(0, 0, 176, 220);
            UiRenderer.getInstance().drawText(g, "......  ", panelX + textX + 10, panelY + textY + 10, this.textColor, 20);
        }
        ++this.animFrame;
        if (this.animFrame == 10) {
            this.animFrame = 0;
        }
    }

    private void drawInventoryFull(Graphics g) {
        int panelX = this.panelX + 28;
        int panelY = this.panelY + 86;
        int linePad = 9;
        int textY = 11;
        UiRenderer.getInstance().drawPanelBackground(g);
        UiRenderer.getInstance().drawText(g, "\u7269\u54c1\u6ee1\u4e0d\u80fd\u643a\u5e26", panelX + linePad, panelY + textY, this.textColor, 20);
    }

    /**
     * Acts on press. In list mode the 16x16 areas at (116,34) and (116,153) step the cursor up or
     * down and scroll once it reaches an edge, and the three row bands select a row directly and
     * open the prompt. In prompt mode the two 20x20 boxes pick choice 0 or 1. Nothing is confirmed
     * here; handleClick does that on release.
     */
    public void handlePress(int x, int y) {
        // wait until the current paint pass has finished
        while (this.painting == 1) {
            try {
                Thread.currentThread();
                Thread.sleep(10L);
            }
            catch (Exception e) {}
            continue;
        }
        // Blocks paint for the rest of this handler, so paint never draws a half-changed
        // selection.
        this.inputBusy = 1;
        int itemCount = 0;
        if (this.shopType == 100) {
            itemCount = GameWorld.getInstance().player.items.size();
        } else {
            itemCount = this.shopItems.size();
        }
        if (this.mode == 0) {
            if (UiRenderer.getInstance().isInside(x, y, 116, 34, 16, 16)) {
                if (this.selectedRow > 0) {
                    --this.selectedRow;
                } else if (this.scrollOffset > 0) {
                    --this.scrollOffset;
                }
            }
            if (UiRenderer.getInstance().isInside(x, y, 116, 153, 16, 16)) {
                // Example with 5 items: pressing down moves the cursor from row 0 to row 2, then
                // scrolls until scrollOffset is 2, so the last visible index is 2 + 2 = 4.
                if (this.selectedRow < 2 && this.selectedRow < itemCount - 1) {
                    ++this.selectedRow;
                } else if (this.scrollOffset < itemCount - 3) {
                    ++this.scrollOffset;
                }
            }
            // The bands y 96-111, 115-130 and 134-149 cover the drawn rows at y 94, 113 and 132
            // with small gaps between them.
            if (x > 40 && x < 185 && y > 96 && y < 111) {
                this.selectedRow = 0;
                this.choosing = true;
            }
            if (x > 40 && x < 185 && y > 115 && y < 130) {
                this.selectedRow = 1;
                this.choosing = true;
            }
            if (x > 40 && x < 185 && y > 134 && y < 149) {
                this.selectedRow = 2;
                this.choosing = true;
            }
        } else {
            if (x > 83 && x < 103 && y > 128 && y < 148) {
                this.choiceIndex = 0;
            }
            if (x > 138 && x < 158 && y > 128 && y < 148) {
                this.choiceIndex = 1;
            }
        }
        this.inputBusy = 0;
    }

    /**
     * Acts on release. A release on a row band or on either prompt box sends action 8 through
     * handleAction. With messageState 0, that action raises showDetail in handleKey.
     */
    public void handleClick(int x, int y) {
        while (this.painting == 1) {
            try {
                Thread.currentThread();
                Thread.sleep(10L);
            }
            catch (Exception e) {}
            continue;
        }
        this.inputBusy = 1;
        if (this.mode == 0) {
            // the scroll arrows do nothing on release
            if (UiRenderer.getInstance().isInside(x, y, 116, 34, 16, 16)) {
            }
            if (UiRenderer.getInstance().isInside(x, y, 116, 153, 16, 16)) {
            }
            if (x > 40 && x < 185 && y > 96 && y < 111) {
                this.handleAction(8);
            }
            if (x > 40 && x < 185 && y > 115 && y < 130) {
                this.handleAction(8);
            }
            if (x > 40 && x < 185 && y > 134 && y < 149) {
                this.handleAction(8);
            }
        } else {
            if (x > 83 && x < 103 && y > 128 && y < 148) {
                this.handleAction(8);
            }
            if (x > 138 && x < 158 && y > 128 && y < 148) {
                this.handleAction(8);
            }
        }
        this.inputBusy = 0;
    }

    /**
     * Maps the record's field 99 value to a text colour. Values 11 to 15 get fixed colours in both
     * states, so rare equipment keeps its colour even under the cursor. -1 (non-equipment) and
     * every other value use 16777215 when highlighted and textColor otherwise. Example: 13 gives
     * 16730962 highlighted or not.
     */
    private int rarityColor(int row, int scroll, boolean highlight, int shopType) {
        int color;
        switch (Integer.parseInt(getFieldText(99, row, scroll, this.shopType))) {
            case 11: {
                color = 4637015;
                break;
            }
            case 12: {
                color = 6476287;
                break;
            }
            case 13: {
                color = 16730962;
                break;
            }
            case 14: {
                color = 15421117;
                break;
            }
            case 15: {
                color = 16121120;
                break;
            }
            case -1: {
                color = highlight ? 16777215 : this.textColor;
                break;
            }
            default: {
                color = highlight ? 16777215 : this.textColor;
            }
        }
        return color;
    }

    private int selectedIndex() {
        return this.selectedRow + this.scrollOffset;
    }

    /**
     * Central row accessor. It picks the bag record (type 100) or the stock record at row plus
     * scroll and returns one field as text. Fields 6 to 9 and 13 to 16 cast to EquipRecord, so
     * they are valid only for equipment rows, and a plain Record throws ClassCastException. An
     * unlisted field number returns null. Fields 2 and 12 both read getGroup.
     */
    private String getFieldText(int field, int row, int scroll, int shopType) {
        String text = null;
        Record item = null;
        item = shopType == 100 ? (Record)GameWorld.getInstance().player.items.elementAt(row + scroll) : (Record)this.shopItems.elementAt(row + scroll);
        switch (field) {
            case 0: {
                text = item.getData();
                break;
            }
            case 1: {
                text = item.getDescription();
                break;
            }
            case 2: {
                text = String.valueOf(item.getGroup());
                break;
            }
            case 3: {
                text = item.getRawRecord();
                break;
            }
            case 4: {
                text = String.valueOf(item.getType());
                break;
            }
            case 5: {
                text = item.getLabel();
                break;
            }
            case 6: {
                text = String.valueOf(((EquipRecord)item).getSlotTwo());
                break;
            }
            case 7: {
                text = String.valueOf(((EquipRecord)item).getSlotThree());
                break;
            }
            case 8: {
                text = String.valueOf(((EquipRecord)item).getSlotFour());
                break;
            }
            case 9: {
                text = String.valueOf(((EquipRecord)item).getSlotSix());
                break;
            }
            case 10: {
                // Field 10 is the value shown as the buy price and charged by handleKey.
                text = String.valueOf(item.getId());
                break;
            }
            case 11: {
                // Field 11 is the value shown in the sell list and credited by handleKey when
                // selling.
                text = String.valueOf(item.getCount());
                break;
            }
            case 12: {
                text = String.valueOf(item.getGroup());
                break;
            }
            case 13: {
                text = String.valueOf(((EquipRecord)item).getSlotFive());
                break;
            }
            case 14: {
                text = String.valueOf(((EquipRecord)item).getSlotSeven());
                break;
            }
            case 15: {
                text = String.valueOf(((EquipRecord)item).getSlotNine());
                break;
            }
            case 16: {
                text = String.valueOf(((EquipRecord)item).getSlotEight());
                break;
            }
            case 99: {
                // luck of equipment, -1 for every other item type
                String typeCode = this.getFieldText(3, row, scroll, shopType);
                if (typeCode.equals("1") || typeCode.equals("2") || typeCode.equals("3") || typeCode.equals("4") || typeCode.equals("5") || typeCode.equals("6")) {
                    text = String.valueOf(((EquipRecord)item).getLevel());
                    break;
                }
                text = String.valueOf(-1);
                break;
            }
            case 100: {
                text = item.getIconPath();
                break;
            }
            case 200: {
                // Field 200 is the key used for selling: addSoldItem and sellItem match bag
                // records by this timestamp.
                text = String.valueOf(item.getTimeStamp());
                break;
            }
        }
        return text;
    }

    /**
     * The four buy-shop types read shopGold, type 100 reads playerGold, and any other type gets 0,
     * so no purchase can pass the balance check there.
     */
    private int getGold(int type) {
        int gold = 0;
        if (type == 23 || type == 27 || type == 29 || type == 31) {
            gold = this.shopGold;
        } else if (type == 100) {
            gold = this.playerGold;
        }
        return gold;
    }

    /**
     * Returns an empty vector for equipment codes "1" to "6". For any other row it splits the
     * field 100 text into lines at width 162.
     */
    private Vector loadItemImages() {
        String typeCode = this.getFieldText(3, this.selectedRow, this.scrollOffset, this.shopType);
        int wrapWidth = 162;
        Vector imageList = null;
        if (typeCode.equals("1") || typeCode.equals("2") || typeCode.equals("3") || typeCode.equals("4") || typeCode.equals("5") || typeCode.equals("6")) {
            imageList = new Vector();
        } else {
            String description = this.getFieldText(100, this.selectedRow, this.scrollOffset, this.shopType);
            imageList = UiRenderer.getInstance().splitLines(description, wrapWidth);
        }
        return imageList;
    }

    /**
     * Must be called before paint. It loads the four packed images, builds the two prompt labels
     * with index 0 as the trade option, and seeds both local balances from player.maxRange.
     */
    public void setShopType(int shopType) {
        this.shopType = shopType;
        this.okCancelImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
        this.titleImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        this.patternImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_FlowerPattern.bin");
        this.pointerImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
        this.choices = new String[2];
        this.choices[1] = "\u5426";
        this.choices[0] = "\u662f";
        this.shopGold = GameWorld.getInstance().player.maxRange;
        this.playerGold = GameWorld.getInstance().player.maxRange;
    }

    /**
     * Finds the first bag record whose timestamp equals id and takes one unit off it. A stack with
     * group above 1 is decremented. A last unit is removed from the bag, with game.itemsReady held
     * false during the removal and the cursor reset, because indices after it shift down. Only the
     * first match is changed.
     */
    private void sellItem(long id) {
        int listSize = GameWorld.getInstance().player.items.size();
        if (listSize == 0) return;
        for (int i = 0; i < listSize; ++i) {
            Record item = (Record)GameWorld.getInstance().player.items.elementAt(i);
            if (id != item.getTimeStamp()) continue;
            int count = item.getGroup();
            if (count > 1) {
                ((Record)GameWorld.getInstance().player.items.elementAt(i)).setGroup(count - 1);
            } else {
                this.game.itemsReady = false;
                GameWorld.getInstance().player.items.removeElementAt(i);
                this.resetSelection();
                this.game.itemsReady = true;
            }
            break;
        }
    }

    /**
     * Draws nothing while an input handler holds inputBusy. Otherwise it draws, in this order, the
     * title, gold, ok/cancel icons, list, money message and prompt; then the trading,
     * inventory-full and detail overlays, so later ones cover earlier ones. The message and detail
     * timers advance only here, so their lengths are counted in frames.
     */
    public void paint(Graphics g) {
        if (this.inputBusy == 1) {
            return;
        }
        this.painting = 1;
        this.bagSize = GameWorld.getInstance().player.items.size();
        int itemWidth = 56;
        if (this.showMainPanel) {
            String title = null;
            if (this.shopType == 23) {
                title = "\u9996\u9970\u5e97";
            } else if (this.shopType == 27) {
                title = "\u94c1\u5320\u94fa";
            } else if (this.shopType == 29) {
                title = "\u670d\u9970\u5e97";
            } else if (this.shopType == 31) {
                title = "\u6742\u8d27\u94fa";
            } else {
                title = "\u51fa\u552e";
            }
            UiRenderer.getInstance().drawTitleBar(g, this.titleImage, title, 8, 16775065, 20);
            int gold = 0;
            // Sell mode shows the player's balance and buy shops show the shop balance; both
            // change only through adjustGold.
            gold = this.shopType == 100 ? this.playerGold : this.shopGold;
            g.setClip(0, 0, 176, 220);
            UiRenderer.getInstance().drawText(g, "\u91d1\u94b1    " + gold, this.panelX + 20, this.panelY + 40, this.textColor, 20);
            if (!this.trading) {
                UiRenderer.getInstance().drawSlotIcons(g, this.okCancelImage, 176, 220, 6, 0, 1, -1, 2, 105);
            }
            if (this.shopType == 100) {
                if (this.bagSize != 0) {
                    this.drawItemPanel(g);
                }
            } else if (this.shopSize != 0) {
                this.drawItemPanel(g);
            }
            // Example: after a failed purchase, messageTimer runs 40 to 0 over 40 paints. It then
            // clears the flag and sets messageState back to 0, and handleAction forwards keys
            // again.
            if (this.notEnoughMoney) {
                this.drawNotEnoughMoney(g);
                --this.messageTimer;
                if (this.messageTimer == 0) {
                    this.notEnoughMoney = false;
                    this.messageState = 0;
                    this.messageTimer = 40;
                }
            }
            if (this.choosing) {
                this.drawTradeButton(g);
                UiRenderer.getInstance().drawSelectableList(g, this.choices, this.panelX + 25, this.panelY + 74 + 35, itemWidth, this.choiceIndex, 16776960, 1);
            }
        }
        if (this.trading) {
            this.drawTrading(g);
        }
        if (this.inventoryFull) {
            this.drawInventoryFull(g);
            --this.messageTimer;
            if (this.messageTimer == 0) {
                this.inventoryFull = false;
                this.messageState = 0;
                this.messageTimer = 40;
            }
        }
        // detailTimer only counts down while the detail is shown. The check below runs every
        // frame, so reaching 0 hides the detail and reloads 30 for the next time.
        if (this.showDetail) {
            this.drawItemDetail(g, this.shopType);
            --this.detailTimer;
        }
        if (this.detailTimer == 0) {
            this.showDetail = false;
            this.detailTimer = 30;
        }
        this.painting = 0;
    }

    /**
     * Handles one key code. In list mode, 1 moves up and 6 moves down. In prompt mode, 2 and 5
     * cycle choiceIndex and wrap at both ends. Then -7 leaves or cancels, 8 opens the detail view,
     * and -6 opens or answers the prompt. It does not wait for paint itself, so callers go through
     * handleAction for that guard.
     */
    public void handleKey(int key) {
        int itemCount = 0;
        itemCount = this.shopType == 100 ? GameWorld.getInstance().player.items.size() : this.shopItems.size();
        if (this.mode == 0) {
            switch (key) {
                case 1: {
                    if (this.selectedRow > 0) {
                        --this.selectedRow;
                        break;
                    }
                    if (this.scrollOffset <= 0) break;
                    --this.scrollOffset;
                    break;
                }
                case 6: {
                    this.pageMode = 2;
                    if (this.selectedRow < 2 && this.selectedRow < itemCount - 1) {
                        ++this.selectedRow;
                        break;
                    }
                    if (this.scrollOffset >= itemCount - 3) break;
                    ++this.scrollOffset;
                    break;
                }
            }
        } else {
            switch (key) {
                case 2: {
                    // With two choices, index 1 plus one is 2, which is past the last index 1, so
                    // it wraps to 0.
                    ++this.choiceIndex;
                    if (this.choiceIndex <= this.choices.length - 1) break;
                    this.choiceIndex = 0;
                    break;
                }
                case 5: {
                    --this.choiceIndex;
                    if (this.choiceIndex >= 0) break;
                    this.choiceIndex = this.choices.length - 1;
                    break;
                }
            }
        }
        // In list mode: with no list started, it leaves through subState -1. An empty list is
        // dropped before leaving. A non-empty list hides the panel, sets messageState to 1 so
        // handleAction ignores further keys, and sends the batch. In prompt mode, -7 only closes
        // the prompt.
        if (key == -7) {
            switch (this.shopType) {
                case 23: 
                case 27: 
                case 29: 
                case 31: {
                    switch (this.mode) {
                        case 0: {
                            if (this.purchases != null) {
                                if (this.purchases.size() == 0) {
                                    this.purchases = null;
                                    this.trading = false;
                                    this.showMainPanel = true;
                                    this.messageState = 0;
                                    this.game.subState = -1;
                                    break;
                                }
                                this.trading = true;
                                this.showMainPanel = false;
                                this.messageState = 1;
                                this.saveBuys();
                                break;
                            }
                            this.game.subState = -1;
                            break;
                        }
                        case 1: {
                            this.choosing = false;
                            this.mode = 0;
                            break;
                        }
                    }
                    break;
                }
                case 100: {
                    switch (this.mode) {
                        case 0: {
                            if (this.purchases != null) {
                                if (this.purchases.size() == 0) {
                                    this.purchases = null;
                                    this.trading = false;
                                    this.showMainPanel = true;
                                    this.messageState = 0;
                                    this.game.subState = -1;
                                    break;
                                }
                                this.trading = true;
                                this.showMainPanel = false;
                                this.messageState = 1;
                                this.saveSales();
                                break;
                            }
                            this.game.subState = -1;
                            break;
                        }
                        case 1: {
                            this.choosing = false;
                            this.mode = 0;
                            break;
                        }
                    }
                    break;
                }
            }
        } else if (key == 8) {
            this.showDetail = true;
        } else if (key == -6) {
            switch (this.shopType) {
                case 23: 
                case 27: 
                case 29: 
                case 31: {
                    if (this.shopItems.size() <= 0) break;
                    switch (this.mode) {
                        case 0: {
                            if (this.purchases == null) {
                                this.purchases = new Vector();
                            }
                            this.mode = 1;
                            this.choosing = true;
                            break;
                        }
                        case 1: {
                            if (this.choiceIndex == 0) {
                                int gold = Integer.parseInt(this.getFieldText(10, this.selectedRow, this.scrollOffset, this.shopType));
                                // Slot check before the money check. Example: 18 bag items plus 2
                                // reserved gives 20, which passes. A third new kind raises
                                // reserved to 3, so the next attempt gives 21 and shows the
                                // inventory-full message.
                                if (GameWorld.getInstance().player.items.size() + this.reservedSlots <= 20) {
                                    // Example: a balance of 100 and a price of 120 give -20, so
                                    // the money message is shown and nothing is recorded.
                                    if (this.getGold(this.shopType) - gold >= 0) {
                                        this.adjustGold(this.shopType, gold);
                                        this.recordPurchase(this.getFieldText(0, this.selectedRow, this.scrollOffset, this.shopType));
                                    } else {
                                        this.notEnoughMoney = true;
                                        this.messageState = 1;
                                    }
                                } else {
                                    this.inventoryFull = true;
                                }
                                this.choosing = false;
                                this.mode = 0;
                                this.choiceIndex = 1;
                                break;
                            }
                            this.choosing = false;
                            this.choiceIndex = 1;
                            this.mode = 0;
                            break;
                        }
                    }
                    break;
                }
                case 100: {
                    if (this.bagSize <= 0) break;
                    switch (this.mode) {
                        case 0: {
                            if (this.purchases == null) {
                                this.purchases = new Vector();
                            }
                            this.mode = 1;
                            this.choosing = true;
                            break;
                        }
                        case 1: {
                            if (this.choiceIndex == 0) {
                                // Both the credit from field 11 and the timestamp are read before
                                // sellItem runs, because removing the record shifts the bag and
                                // row plus scroll would then point at another item.
                                int gold = Integer.parseInt(this.getFieldText(11, this.selectedRow, this.scrollOffset, this.shopType));
                                this.adjustGold(this.shopType, gold);
                                long id = Long.parseLong(this.getFieldText(200, this.selectedRow, this.scrollOffset, this.shopType));
                                this.addSoldItem(id);
                                this.sellItem(id);
                                this.choosing = false;
                                this.choiceIndex = 1;
                                this.mode = 0;
                                break;
                            }
                            this.choosing = false;
                            this.choiceIndex = 1;
                            this.mode = 0;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Packs every pending purchase into a type 23 packet: user, role and map strings, the entry
     * count, then each item's data string and its count parsed back to an int. It is queued as
     * command 23 with the game. purchases must be non-null and hold String[] entries.
     */
    public void saveBuys() {
        PacketWriter pw = new PacketWriter();
        pw.writeType(23);
        pw.writeString(this.game.userName);
        pw.writeString(this.game.roleName);
        pw.writeString(this.game.mapId);
        int size = this.purchases.size();
        pw.writeInt(size);
        for (int n = 0; n < size; ++n) {
            String[] entry = (String[])this.purchases.elementAt(n);
            pw.writeString(entry[0]);
            pw.writeInt(Integer.parseInt(entry[1]));
        }
        CommandQueue.getInstance().enqueue(23, pw, this.game);
    }

    /**
     * Same layout as saveBuys but type 24, with each entry sent as a long timestamp and an int
     * count; purchases must hold long[] entries, as addSoldItem creates them.
     */
    public void saveSales() {
        PacketWriter pw = new PacketWriter();
        pw.writeType(24);
        pw.writeString(this.game.userName);
        pw.writeString(this.game.roleName);
        pw.writeString(this.game.mapId);
        int size = this.purchases.size();
        pw.writeInt(size);
        for (int n = 0; n < size; ++n) {
            long[] entry = (long[])this.purchases.elementAt(n);
            pw.writeLong(entry[0]);
            pw.writeInt((int)entry[1]);
        }
        CommandQueue.getInstance().enqueue(24, pw, this.game);
    }

    /**
     * Adds one sold unit to the entry keyed by timestamp, or appends {id, 1}. Unlike
     * recordPurchase, it reserves no bag slot, because selling frees space.
     */
    private void addSoldItem(long id) {
        int listSize = this.purchases.size();
        if (listSize != 0) {
            boolean matched = false;
            for (int i = 0; i < listSize; ++i) {
                long[] entry = (long[])this.purchases.elementAt(i);
                if (id != entry[0]) continue;
                // The count is changed inside the stored array itself, and the same array is then
                // moved to the end of the list.
                entry[1] += 1L;
                this.purchases.removeElementAt(i);
                this.purchases.addElement(entry);
                matched = true;
                break;
            }
            if (!matched) {
                long[] entry = new long[]{id, 1L};
                this.purchases.addElement(entry);
            }
        } else {
            long[] entry = new long[]{id, 1L};
            this.purchases.addElement(entry);
        }
    }

    /**
     * Buying subtracts the price from shopGold and selling adds the credited value to playerGold.
     * Example: shopGold 500 and price 120 give 380. Other types leave both balances alone.
     */
    private void adjustGold(int type, int amount) {
        if (type == 23 || type == 27 || type == 29 || type == 31) {
            this.shopGold -= amount;
        } else if (type == 100) {
            this.playerGold += amount;
        }
    }

    /**
     * shopSize is captured only here, so the paint check and the row limit use the size at this
     * call, while handleKey reads the live vector size.
     */
    public void setItems(Vector items) {
        this.shopItems = items;
        this.shopSize = items.size();
    }

    /**
     * Entry point for key actions and touch releases. It waits for any paint in progress, then
     * blocks paint while it runs. It forwards the action to handleKey only when messageState is 0,
     * so every action is dropped while a message or a trade request is pending.
     */
    public void handleAction(int action) {
        while (this.painting == 1) {
            try {
                Thread.currentThread();
                Thread.sleep(10L);
            }
            catch (Exception e) {}
            continue;
        }
        this.inputBusy = 1;
        if (this.messageState == 0) {
            this.handleKey(action);
        }
        this.inputBusy = 0;
    }
}
