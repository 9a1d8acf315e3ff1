/*
 * Runs the item bag screen on a 176 by 220 canvas. It draws the player's items, an action menu for
 * the selected item and a discard prompt, and turns keys and taps into equipping, using, opening,
 * uploading or discarding. Three modes (list, menu, confirm) share selectedRow, scrollOffset,
 * menuIndex and confirmIndex. The canvas calls drawPage each frame while handleKeyAction and the
 * pointer handlers change that state, with the drawing and inputBusy flags used as a handshake
 * between the two sides. loadImages must run before the first draw because it allocates the option
 * arrays and snapshots the equipment slots, which the -7 key later compares so it can send changed
 * equipment and the tallied item uses to GameWorld.
 */
package app.ui;

import app.command.CommandQueue;
import app.config.UiRenderer;
import app.game.GameWorld;
import app.game.entity.ItemRecord;
import app.game.entity.EquipRecord;
import app.game.entity.Record;
import app.game.entity.Skill;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import prirevel.GameCanvasView;

/**
 * Bag and equipment data live on GameWorld.getInstance().player. This object keeps only view
 * state, images, the equipment snapshot taken at load and the usedItems tally of item uses not yet
 * sent.
 */
public class ItemScreen {

    /** 1 while a pointer or key event is being handled. */
    int inputBusy;
    /** 1 while the screen is being drawn. */
    int drawing;

    /** True while a status message is displayed. */
    private boolean showMessage;
    /** True while the description of the selected item is displayed. */
    private boolean showDetail;
    /** Color for item text. */
    private int textColor;
    /**
     * Offsets of the item rows from the panel origin. With panelX 24 and panelY 35, the first
     * row's name starts at x 37 and y 94.
     */
    private int listOffsetX;
    private int listOffsetY;
    /** Id of the status message to display. */
    private int messageId;
    /**
     * Top-left of the panel, the same corner where drawPanel draws the title image. Most text
     * positions on this screen are derived from these two values.
     */
    private int panelX = 24;
    private int panelY = 35;
    /** Frames the status message has been displayed. */
    private int messageTimer;
    /** Index of the first visible item. */
    private int scrollOffset;
    private int listTop;
    /** Total number of items in the bag. */
    private int itemCount;
    /** Highlighted row among the visible items (0..2). */
    private int selectedRow;
    /** Highlighted entry of the item menu. */
    private int menuIndex;
    /** Highlighted entry of the discard confirmation (0=yes, 1=no). */
    private int confirmIndex;
    /** Frames left to display the item description. */
    private int detailTimer;

    /**
     * Loaded by loadImages and dropped by releaseResources. The draw methods use them without null
     * checks, so loadImages must run before drawing.
     */
    private Image okCancelImage;
    private Image patternImage;
    private Image pointerImage;
    private Image titleImage;
    private Image useItemImage;

    /** 0=item list, 1=item menu, 2=discard confirmation. */
    private int mode;
    private int screenWidth;
    /**
     * Owning view. It also carries the shared flags this screen reads and writes: actionReady,
     * showItemConfirm, loadingData, itemsReady, subState, bagFull, and screenState, which is 2
     * during a fight, when fightScene receives use results.
     */
    private GameCanvasView canvas;

    /** Lines of the status message. */
    private String messageLine1;
    private String messageLine2;

    /** Equipment slot ids as they were when the screen was opened. */
    private String savedSlot1Id;
    /**
     * Pairing with the player fields: savedSlot5Id and savedSlot5AltId hold code5 and code6, and
     * savedSlot6Id and savedSlot6AltId hold code7 and code8, the two-slot equipment types 5 and 6.
     * The other snapshot fields hold code1 to code4.
     */
    private String savedSlot4Id;
    private String savedSlot5Id;
    private String savedSlot5AltId;
    private String savedSlot2Id;
    private String savedSlot3Id;
    private String savedSlot6Id;
    private String savedSlot6AltId;

    /**
     * confirmOptions has two entries: index 0 confirms the discard and index 1 declines it.
     * menuOptions has four entries that drawMenuButtons rewrites every frame to match the selected
     * item's use type.
     */
    private String[] confirmOptions;
    private String[] menuOptions;
    /** Use type of the selected item. */
    private String selectedUseType;
    /** Used items as {uid, count} pairs. */
    private Vector usedItems;

    /**
     * Only records the canvas and sets defaults; images, option arrays and the equipment snapshot
     * come later from loadImages. confirmIndex starts at 1 so the discard prompt opens on the
     * declining option, and detailTimer starts at 30 frames.
     */
    public ItemScreen(GameCanvasView canvas) {
        listOffsetX = 30;
        listOffsetY = 60;
        scrollOffset = 0;
        detailTimer = 30;
        screenWidth = 176;
        mode = 0;
        selectedRow = 0;
        menuIndex = 0;
        confirmIndex = 1;
        showDetail = false;
        menuOptions = null;
        confirmOptions = null;
        showMessage = false;
        itemCount = 0;
        messageTimer = 0;
        usedItems = null;
        listTop = 60;
        useItemImage = null;
        titleImage = null;
        okCancelImage = null;
        patternImage = null;
        pointerImage = null;
        this.canvas = null;
        // Light grey used for counts and unselected names; getRarityColor swaps it for white on
        // the highlighted row.
        textColor = 0xd7d7d7;
        selectedUseType = null;
        // -1 selects no preset text, so drawMessage shows messageLine1 and messageLine2 exactly as
        // a caller set them.
        messageId = -1;

        this.savedSlot1Id = null;
        this.savedSlot2Id = null;
        this.savedSlot3Id = null;
        this.savedSlot4Id = null;
        this.savedSlot5Id = null;
        this.savedSlot5AltId = null;
        this.savedSlot6Id = null;
        this.savedSlot6AltId = null;
        this.messageLine1 = null;
        this.messageLine2 = null;

        // Both handshake flags start clear, so neither the first drawPage nor the first input
        // event waits.
        inputBusy = 0;
        drawing = 0;
        this.canvas = canvas;
    }


    /**
     * Drops images, option arrays, the equipment snapshot and message lines, but keeps canvas,
     * usedItems and the selection. loadImages must run again before the next draw. It also retakes
     * the snapshot, so later equipment changes are measured from that new point.
     */
    public void releaseResources() {
        pointerImage = null;
        okCancelImage = null;
        patternImage = null;
        titleImage = null;
        useItemImage = null;
        confirmOptions = null;
        menuOptions = null;

        this.savedSlot1Id = null;
        this.savedSlot2Id = null;
        this.savedSlot3Id = null;
        this.savedSlot4Id = null;
        this.savedSlot5Id = null;
        this.savedSlot5AltId = null;
        this.savedSlot6Id = null;
        this.savedSlot6AltId = null;
        this.messageLine1 = null;
        this.messageLine2 = null;

    }

    /**
     * Final teardown, after releaseResources: drops the canvas and the usedItems tally. The input
     * handlers and draw methods dereference canvas, so they cannot run after this. System.gc only
     * requests a collection.
     */
    public void dispose() {
        canvas = null;
        usedItems = null;
        System.gc();
    }


    /** Returns 1 if the equipment is as it was when the screen was opened, -1 otherwise. */
    private int checkStateUnchanged() {
        // equals is called on the player fields, so each of code1 to code8 must be non-null; a
        // null saved value compares unequal and counts as a change. Example: equipping into slot 3
        // writes a new timestamp into code3, so the result is -1 and the -7 key calls
        // sendEquipment.
        if (GameWorld.getInstance().player.code1.equals(this.savedSlot1Id) && GameWorld.getInstance().player.code4.equals(this.savedSlot4Id) && GameWorld.getInstance().player.code2.equals(this.savedSlot2Id) && GameWorld.getInstance().player.code3.equals(this.savedSlot3Id) && GameWorld.getInstance().player.code7.equals(this.savedSlot6Id) && GameWorld.getInstance().player.code8.equals(this.savedSlot6AltId) && GameWorld.getInstance().player.code5.equals(this.savedSlot5Id) && GameWorld.getInstance().player.code6.equals(this.savedSlot5AltId)) {
            return 1;
        }

        return -1;
    }


    /**
     * Draws the status box over the panel background. x resolves to 52 and y to 121, so the two
     * lines land at (37, 124) and (37, 139). drawItemPage calls this each frame while showMessage
     * holds.
     */
    private void drawMessage(Graphics g) {
        int x = panelX + 28;
        int y = panelY + 86;

        int dx = 9;
        int dy = 11;

        UiRenderer.getInstance().drawPanelBackground(g);

        // other ids keep the lines that were set directly
        switch (messageId) {
        // Preset ids 0 to 8 overwrite both lines on every frame. Handlers set messageId together
        // with showMessage, and drawItemPage clears showMessage after 30 frames.
        case 0:
            messageLine1 = "你的等级不足";
            messageLine2 = "无法装备";
            break;
        case 1:
            messageLine1 = "战斗中";
            messageLine2 = "无法丢弃物品";
            break;
        case 2:
            messageLine1 = "你已学会此技能";
            messageLine2 = "";
            break;
        case 3:
            messageLine1 = "此物品不能使用";
            messageLine2 = "";
            break;
        case 4:
            messageLine1 = "战斗中";
            messageLine2 = "无法学习技能";
            break;
        case 5:
            messageLine1 = "战斗中";
            messageLine2 = "无法装备物品";
            break;
        case 6:
            messageLine1 = "尚未在传世中开";
            messageLine2 = "通手机互通功能";
            break;
        case 7:
            messageLine1 = "此物品不能打开";
            messageLine2 = "";
            break;
        case 8:
            messageLine1 = "钥匙不足";
            messageLine2 = "";
            break;
        default:
            break;
        }

        UiRenderer.getInstance().drawText(g, messageLine1, x + dx - 24, y + dy - 2 - 6, 0xffffff, Graphics.TOP | Graphics.LEFT);
        UiRenderer.getInstance().drawText(g, messageLine2, x + dx - 24, y + dy + 13 - 6, 0xffffff, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Draws up to three visible rows starting at bag index offset: the name in its rarity color at
     * x 37 and the count at x 124, with rows 19 pixels apart from y 94. With 5 items and offset 2,
     * the rows show items 2, 3 and 4.
     */
    private void drawItemList(Graphics g, int offset) {
        int color;
        int lineHeight = 19;

        // getItemField would index an empty Vector here, so the method returns first.
        if (itemCount == 0) return;

        // The row count is the smaller of itemCount and 3, so a bag of 2 items draws rows 0 and 1
        // only.
        for (int i = 0; i < (itemCount > 3 ? 3 : itemCount); i++) {
            g.setClip(0, 0, 176, 220);
            UiRenderer.getInstance().drawText(g, getItemField(1, i, offset), panelX + listOffsetX - 17, panelY + listOffsetY - 1 + (i * lineHeight), getRarityColor(i, offset, false), Graphics.TOP | Graphics.LEFT);
            UiRenderer.getInstance().drawText(g, String.valueOf(getItemField(2, i, offset)), panelX + listOffsetX + 70, panelY + listOffsetY - 1 + (i * lineHeight), this.textColor, Graphics.TOP | Graphics.LEFT);

            int colorId = Integer.parseInt(getItemField(3, i, offset));
            if (colorId == 1) {
                color = 0;
            } else if (colorId == 4) {
                color = 1;
            } else if (colorId == 2) {
                color = 2;
            } else if (colorId == 3) {
                color = 3;
            } else if (colorId == 6) {
                color = 4;
            } else if (colorId == 7 || colorId == 8) {
                color = 5;
            } else if (colorId == 5) {
                color = 6;
            } else if (colorId == 99) {
                color = 7;
            } else if (colorId == 9) {
                color = 8;
            } else if (colorId == 100) {
                color = 9;
            }
        }

        // redraw the highlighted row
        g.setClip(0, 0, 176, 220);
        // The highlighted row is drawn one pixel lower than the normal row and with selected set
        // to true, so a plain item's name turns white, as does the count. selectedRow must be
        // below the number of visible rows, or getItemField reads past the list.
        UiRenderer.getInstance().drawText(g, getItemField(1, selectedRow, scrollOffset), panelX + listOffsetX - 17, panelY + listOffsetY + (selectedRow * lineHeight), getRarityColor(selectedRow, scrollOffset, true), Graphics.TOP | Graphics.LEFT);
        UiRenderer.getInstance().drawText(g, String.valueOf(getItemField(2, selectedRow, scrollOffset)), panelX + listOffsetX + 70, panelY + listOffsetY + (selectedRow * lineHeight), 0xffffff, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Shown in mode 2 on top of the list and menu: a question built from the selected item's name,
     * then the two confirmOptions with confirmIndex highlighted in yellow. The question starts at
     * (40, 125) and the options at (47, 146).
     */
    private void drawDiscardConfirm(Graphics g) {
        int x = panelX + 28;
        int y = panelY + 86;
        int w = 8;
        int h = 4;
        int dx = 25;
        int dy = 25;
        int id = 56;

        UiRenderer.getInstance().drawPanelBackground(g);

        UiRenderer.getInstance().drawText(g, "丢弃 " + getItemField(1, selectedRow, scrollOffset) + "?", x + w - 20, y + h, 0xffffff, Graphics.TOP | Graphics.LEFT);
        UiRenderer.getInstance().drawSelectableList(g, confirmOptions, x + dx - 30, y + dy, id, confirmIndex, 0xffff00, 1);
    }

    /**
     * Draws the description overlay for the selected item, with the layout chosen by its use-type
     * string. Types 1 to 6 get a stat sheet, 90 to 95 a fixed text plus a luck line, and anything
     * else the wrapped text of field 100.
     */
    private void drawItemDetail(Graphics g) {
        g.drawImage(patternImage, panelX, panelY + 50, Graphics.TOP | Graphics.LEFT);

        String useType = getItemField(3, selectedRow, scrollOffset);

        g.setClip(0, 0, 176, 220);

        final int lineHeight = 16;
        final int titleOffset = -68;
        final int textOffsetX = -5;

        // Equipment sheet. The first row shows level (field 4) and profession. The next rows show
        // attack, defence, magic attack and magic defence as pairs joined by a dash: the first
        // value comes from fields 10, 11, 12 and 13, the second from 6, 7, 8 and 9. Rows sit 16
        // pixels apart from y 95.
        if (useType.equals("1") || useType.equals("2") || useType.equals("3") || useType.equals("4") || useType.equals("5") || useType.equals("6")) {
            UiRenderer.getInstance().drawText(g, "等级", panelX + 7, panelY + titleOffset + 128, 0xffffff, Graphics.TOP | Graphics.LEFT);
            UiRenderer.getInstance().drawText(g, getItemField(4, selectedRow, scrollOffset), panelX + 12 + 30, panelY + titleOffset + 128, 0xffffff, Graphics.TOP | Graphics.LEFT);

            UiRenderer.getInstance().drawText(g, "职业", panelX + 5 + 70, panelY + titleOffset + 128, 0xffffff, Graphics.TOP | Graphics.LEFT);

            // Field 5 maps "1" and "2" to the two profession labels; any other value shows the
            // fallback label.
            String profession = null;
            if (getItemField(5, selectedRow, scrollOffset).equals("1")) {
                profession = "战";
            }
            if (getItemField(5, selectedRow, scrollOffset).equals("2")) {
                profession = "法";
            }
            if (profession == null) {
                profession = "无";
            }
            // Lands on the first row, y 95, because 112 plus lineHeight equals 128.
            UiRenderer.getInstance().drawText(g, profession, panelX + 5 + 70 + 35, panelY + titleOffset + 112 + lineHeight, 0xffffff, Graphics.TOP | Graphics.LEFT);

            UiRenderer.getInstance().drawText(g, "攻击", panelX + 4, panelY + titleOffset + 128 + lineHeight, 0xffffff, Graphics.TOP | Graphics.LEFT);
            UiRenderer.getInstance().drawText(g, getItemField(10, selectedRow, scrollOffset), panelX + 10 + 30 - 5, panelY + titleOffset + 128 + lineHeight, 0xffffff, Graphics.TOP | Graphics.LEFT);

            UiRenderer.getInstance().drawText(g, "-", panelX + textOffsetX + 12 + 35, panelY + titleOffset + 128 + lineHeight, 0xffffff, Graphics.TOP | Graphics.LEFT);
            UiRenderer.getInstance().drawText(g, getItemField(6, selectedRow, scrollOffset), panelX + textOffsetX + 18 + 40, panelY + titleOffset + 128 + lineHeight, 0xffffff, Graphics.TOP | Graphics.LEFT);

            UiRenderer.getInstance().drawText(g, "防御", panelX + 5 + 65, panelY + titleOffset + 128 + lineHeight, 0xffffff, Graphics.TOP | Graphics.LEFT);
            UiRenderer.getInstance().drawText(g, getItemField(11, selectedRow, scrollOffset), panelX + 10 + 65 + 30 - 5, panelY + titleOffset + 128 + lineHeight, 0xffffff, Graphics.TOP | Graphics.LEFT);

            UiRenderer.getInstance().drawText(g, "-", panelX + textOffsetX + 12 + 65 + 35, panelY + titleOffset + 128 + lineHeight, 0xffffff, Graphics.TOP | Graphics.LEFT);
            UiRenderer.getInstance().drawText(g, getItemField(7, selectedRow, scrollOffset), panelX + textOffsetX + 14 + 65 + 40, panelY + titleOffset + 128 + lineHeight, 0xffffff, Graphics.TOP | Graphics.LEFT);

            UiRenderer.getInstance().drawText(g, "魔攻", panelX + 7, panelY + titleOffset + 128 + (2 * lineHeight), 0xffffff, Graphics.TOP | Graphics.LEFT);
            UiRenderer.getInstance().drawText(g, getItemField(12, selectedRow, scrollOffset), panelX + 10 + 30 - 5, panelY + titleOffset + 128 + (2 * lineHeight), 0xffffff, Graphics.TOP | Graphics.LEFT);

            UiRenderer.getInstance().drawText(g, "-", panelX + textOffsetX + 12 + 35, panelY + titleOffset + 128 + (2 * lineHeight), 0xffffff, Graphics.TOP | Graphics.LEFT);
            UiRenderer.getInstance().drawText(g, getItemField(8, selectedRow, scrollOffset), panelX + textOffsetX + 18 + 40, panelY + titleOffset + 128 + (2 * lineHeight), 0xffffff, Graphics.TOP | Graphics.LEFT);

            UiRenderer.getInstance().drawText(g, "魔防", panelX + 5 + 65, panelY + titleOffset + 128 + (2 * lineHeight), 0xffffff, Graphics.TOP | Graphics.LEFT);
            UiRenderer.getInstance().drawText(g, getItemField(13, selectedRow, scrollOffset), panelX + 10 + 65 + 30 - 5, panelY + titleOffset + 128 + (2 * lineHeight), 0xffffff, Graphics.TOP | Graphics.LEFT);

            UiRenderer.getInstance().drawText(g, "-", panelX + textOffsetX + 12 + 65 + 35, panelY + titleOffset + 128 + (2 * lineHeight), 0xffffff, Graphics.TOP | Graphics.LEFT);
            UiRenderer.getInstance().drawText(g, getItemField(9, selectedRow, scrollOffset), panelX + textOffsetX + 14 + 65 + 40, panelY + titleOffset + 128 + (2 * lineHeight), 0xffffff, Graphics.TOP | Graphics.LEFT);

        } else if (useType.equals("90") || useType.equals("91") || useType.equals("92") || useType.equals("93") || useType.equals("95") || useType.equals("94")) {
            // Records of these types are cast to EquipRecord for getLevel, which is shown as a
            // luck bonus. With luck 3, the luck line is drawn at y 95 and the fixed text is pushed
            // down 20 pixels to y 115. Luck 0 draws an empty line and keeps the text at y 95.
            int addLuck = ((EquipRecord) GameWorld.getInstance().player.items.elementAt(selectedRow + scrollOffset)).getLevel();
            String s = "";
            String desc;
            int dy = 0;

            if (useType.equals("90")) {
                s = "可换取经验值的神秘天书";
            } else if (useType.equals("91")) {
                s = "可换取装备的神奇宝箱";
            } else if (useType.equals("92")) {
                s = "可换取装备的宝箱";
            } else if (useType.equals("93")) {
                s = "可维持豹子生命力的神奇宝物";
            } else if (useType.equals("94")) {
                s = "瞬间将怪物击倒的神秘道具";
            } else if (useType.equals("95")) {
                s = "可用来开启上锁的道具";
            }

            if (addLuck == 0) {
                desc = "";
            } else {
                desc = " 幸运+ " + addLuck;
                dy = 20;
            }
            UiRenderer.getInstance().drawText(g, desc, panelX + 5, panelY + 60, 0xffff00, Graphics.TOP | Graphics.LEFT);
            UiRenderer.getInstance().drawTextLines(g, s, 7, panelX + 5, panelY + 60 + dy, 0xffff00, Graphics.TOP | Graphics.LEFT);
        } else {
            // Other use types show field 100, read through getIconPath, as wrapped white text
            // instead of a stat sheet.
            String desc = getItemField(100, selectedRow, scrollOffset);
            UiRenderer.getInstance().drawTextLines(g, desc, 8, panelX + 5, panelY + 60, 0xffffff, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Builds the menu backdrop from two regions of useItemImage: its top 51 rows, then a 17-row
     * strip taken from y 85 and placed directly below, giving a 41 by 68 block.
     */
    private void drawItemIcon(Graphics g, int x, int y) {
        UiRenderer.getInstance().drawClipped(g, useItemImage, x, y, 0, 0, 41, 51, Graphics.TOP | Graphics.LEFT);
        UiRenderer.getInstance().drawClipped(g, useItemImage, x, y + 51, 0, 85, 41, 17, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the title image at the fixed corner (24, 35), two crosses at y 55 and x 42 and 132,
     * and the title text at (57, 48). The clip is set to the full screen before the image and
     * again before the text.
     */
    private void drawPanel(Graphics g, Image titleImg, String title, int crossType, int color, int anchor) {
        int rightWidth = 90;
        g.setClip(0, 0, 176, 220);
        g.drawImage(titleImg, 24, 35, 0);
        UiRenderer.getInstance().drawCross(g, 42, 55, crossType, color);
        UiRenderer.getInstance().drawCross(g, 18 + rightWidth + 24, 55, crossType, color);
        g.setClip(0, 0, 176, 220);
        g.setColor(color);
        g.drawString(title, 57, 48, anchor);
    }

    /**
     * Base layer for every mode. It draws the panel, the item count against the capacity of 20,
     * the value of player.maxRange after the money label, the visible rows with the scroll
     * indicator, any active status message, and the soft-key icons.
     */
    private void drawItemPage(Graphics g) {

        // drawPage reads itemCount right after this call to decide whether the menu may be drawn,
        // so it reflects the bag as of this frame.
        itemCount = GameWorld.getInstance().player.items.size();
        int countX = 6;
        int countY = 18;

        drawPanel(g, titleImage, "道 具", 8, 0xfff799, Graphics.TOP | Graphics.LEFT);

        int countColor = 0xd7d7d7;
        String countStr = String.valueOf(itemCount) + "/" + String.valueOf(20);
        // With 21 items the text reads 21/20 in red; handleKey checks the same limit of 20 when it
        // sets bagFull.
        if (itemCount > 20) {
            countColor = 0xff0000;
        }
        UiRenderer.getInstance().drawText(g, countStr, panelX + countX + 60, panelY + countY - 3, countColor, Graphics.TOP | Graphics.LEFT);

        int gold = GameWorld.getInstance().player.maxRange;
        g.setClip(0, 0, 176, 220);
        String goldStr = "金钱    " + gold;
        UiRenderer.getInstance().drawText(g, goldStr, panelX + 20, panelY + 40, this.textColor, Graphics.TOP | Graphics.LEFT);

        if (itemCount != 0) {
            drawItemList(g, scrollOffset);

            // Passes the total, three visible rows and the absolute selected index selectedRow +
            // scrollOffset, from which the indicator places its pointer.
            UiRenderer.getInstance().drawIndicator(g, itemCount, 3, getSelectedIndex(), pointerImage, 65, 90, false, 1);
        }

        // A status message lasts 30 frames, drawn and timed whatever the number of items.
        if (showMessage) {
            // messageTimer++ compares the old value, so the calls where it is 0 to 29 draw, and
            // the 31st call resets and hides the message.
            if (messageTimer++ < 30) {
                drawMessage(g);
            } else {
                messageTimer = 0;
                showMessage = false;
            }
        }

        UiRenderer.getInstance().drawSlotIcons(g, okCancelImage, 176, 220, 6, 0, 1, -1, 2, 105);
    }

    /**
     * Draws the action menu beside the selected row, 15 pixels lower for each row down, and fills
     * the four menuOptions by use type. Equipment (1 to 6) gets describe, equip, discard and
     * cancel; 90 to 92 get describe, open, upload and discard; everything else gets describe, use,
     * discard and cancel. handleKey reads menuIndex against these same groups.
     */
    private void drawMenuButtons(Graphics g) {
        int x = panelX + 24;
        int y = panelY + 52;
        int rowHeight = 15;

        drawItemIcon(g, x, y - 8 + selectedRow * rowHeight);

        // Refreshed every frame, so selectedUseType follows the current selection while the menu
        // is open. menuOptions must already exist, which loadImages ensures.
        selectedUseType = getItemField(3, selectedRow, scrollOffset);

        if (selectedUseType.equals("1") || selectedUseType.equals("2") || selectedUseType.equals("3") || selectedUseType.equals("4") || selectedUseType.equals("5") || selectedUseType.equals("6")) {
            this.menuOptions[0] = "描述";
            this.menuOptions[1] = "装备";
            this.menuOptions[2] = "丢弃";
            this.menuOptions[3] = "取消";
        } else if (selectedUseType.equals("90") || selectedUseType.equals("91") || selectedUseType.equals("92")) {
            this.menuOptions[0] = "描述";
            this.menuOptions[1] = "打开";
            this.menuOptions[2] = "上传";
            this.menuOptions[3] = "丢弃";
        } else {
            this.menuOptions[0] = "描述";
            this.menuOptions[1] = "使用";
            this.menuOptions[2] = "丢弃";
            this.menuOptions[3] = "取消";
        }

        // The list starts at y 83 plus 15 per row: y 83 for row 0, 98 for row 1 and 113 for row 2.
        UiRenderer.getInstance().drawSelectableList(g, this.menuOptions, x + 6, y - 2 - 2 + selectedRow * rowHeight, rowHeight, menuIndex, 0xffff00, 0);
    }

    /** Equips the item into a slot, returning the item previously stored under oldUid to the bag. */
    private void mergeAndUse(Record item, String oldUid, String useTypeKey, int selIdx) {
        // "0" marks an empty slot. Otherwise oldUid must parse as a long; it is matched against
        // the timestamp of each record in player.obstacles to find the equipped item.
        if (!oldUid.equals("0")) {
            int len = GameWorld.getInstance().player.obstacles.size();
            Record oldItem = null;
            for (int i = 0; i < len; i++) {
                if (((Record) GameWorld.getInstance().player.obstacles.elementAt(i)).getTimeStamp() == Long.parseLong(oldUid)) {
                    oldItem = (Record) GameWorld.getInstance().player.obstacles.elementAt(i);
                    break;
                }
            }

            // Writes the item's timestamp into the slot field that setPlayerField picks from
            // useTypeKey, before the equipped copy is built.
            setPlayerField(useTypeKey, item);

            // The equipped entry is a fresh record with count 1 that carries the bag record's
            // timestamp, level and getSlotOne value, so the bag record and the equipped one are
            // separate objects.
            Record newCopy = Record.createRecord(item.getData());
            newCopy.setTimeStamp(item.getTimeStamp());
            newCopy.setGroup(1);
            newCopy.onCountChanged(((EquipRecord) item).getLevel());
            newCopy.onTypeChanged(((EquipRecord) item).getSlotOne());
            GameWorld.getInstance().player.obstacles.addElement(newCopy);
            applyItemStats(item, 1);

            // A stacked bag entry loses one from its count; a single one is removed. The selection
            // is reset first because selectedRow + scrollOffset could otherwise point past the
            // shortened list. canvas.itemsReady is false while the Vector changes.
            if (item.getGroup() > 1) {
                item.setGroup(item.getGroup() - 1);
            } else {
                canvas.itemsReady = false;
                resetSelection();
                GameWorld.getInstance().player.items.removeElement(item);
                canvas.itemsReady = true;
            }

            // A found previous item leaves player.obstacles, its stats are subtracted, and it goes
            // back to the bag. If a bag record has the same timestamp, that record's count rises
            // by one; otherwise the old record itself is appended. Example: a stack of 2 with that
            // timestamp becomes 3.
            if (oldItem != null) {
                GameWorld.getInstance().player.obstacles.removeElement(oldItem);
                applyItemStats(oldItem, 2);

                int size2 = GameWorld.getInstance().player.items.size();
                boolean find = false;
                int idx = -1;
                int newCount = 0;
                for (int i = 0; i < size2; i++) {
                    long uid = ((Record) GameWorld.getInstance().player.items.elementAt(i)).getTimeStamp();
                    if (oldItem.getTimeStamp() == uid) {
                        find = true;
                        idx = i;
                        newCount = ((Record) GameWorld.getInstance().player.items.elementAt(i)).getGroup();
                        break;
                    }
                }

                if (find == true) {
                    ((Record) GameWorld.getInstance().player.items.elementAt(idx)).setGroup(newCount + 1);
                } else {
                    canvas.itemsReady = false;
                    resetSelection();
                    GameWorld.getInstance().player.items.addElement(oldItem);
                    canvas.itemsReady = true;
                }
            }

        } else {
            setPlayerField(useTypeKey, item);

            Record newCopy = Record.createRecord(item.getData());
            newCopy.setTimeStamp(item.getTimeStamp());
            newCopy.setGroup(1);
            newCopy.onCountChanged(((EquipRecord) item).getLevel());
            newCopy.onTypeChanged(((EquipRecord) item).getSlotOne());
            GameWorld.getInstance().player.obstacles.addElement(newCopy);
            applyItemStats(item, 1);

            if (item.getGroup() > 1) {
                item.setGroup(item.getGroup() - 1);
            } else {
                canvas.itemsReady = false;
                resetSelection();
                GameWorld.getInstance().player.items.removeElement(item);
                canvas.itemsReady = true;
            }
        }
    }


    /**
     * A press only moves the highlight; handlePointerReleased then activates it through FIRE.
     * Coordinates are screen pixels, and all hit boxes are fixed numbers.
     */
    public void handlePointerPressed(int x, int y) {
        // Waits in 10 ms sleeps while drawPage runs, then holds inputBusy so that drawPage skips
        // frames while the selection changes.
        while (drawing == 1) {
            try {
                Thread.currentThread().sleep(10);
            } catch (Exception e) {
            }
        }

        inputBusy = 1;
        int size = GameWorld.getInstance().player.items.size();
        boolean match;

        if (mode == 0) {
            // The 16 by 16 boxes at (116, 34) and (116, 153) act as up and down arrows, with the
            // same logic as Canvas.UP and Canvas.DOWN in mode 0 of handleKey.
            match = UiRenderer.getInstance().isInside(x, y, 116, 34, 16, 16);
            if (match) {
                if (selectedRow > 0) {
                    selectedRow = selectedRow - 1;
                } else {
                    if (scrollOffset > 0) {
                        scrollOffset = scrollOffset - 1;
                    }
                }
            }

            match = UiRenderer.getInstance().isInside(x, y, 116, 153, 16, 16);
            if (match) {
                if (selectedRow < 2 && selectedRow < size - 1) {
                    selectedRow = selectedRow + 1;
                } else {
                    if (scrollOffset < size - 3) {
                        scrollOffset = scrollOffset + 1;
                    }
                }
            }

            // Row boxes are 15 pixels tall and start at y 96, 115 and 134, 19 pixels apart like
            // the drawn rows. Rows 1 and 2 select only when the bag has more than 1 or 2 items.
            // menuIndex is reset so that the menu opens on its first entry.
            match = x > 40 && x < 185 && y > 96 && y < 96 + 15;
            if (match) {
                selectedRow = 0;
                menuIndex = 0;
            }

            match = x > 40 && x < 185 && y > 115 && y < 115 + 15 && size > 1;
            if (match) {
                selectedRow = 1;
                menuIndex = 0;
            }

            match = x > 40 && x < 185 && y > 134 && y < 134 + 15 && size > 2;
            if (match) {
                selectedRow = 2;
                menuIndex = 0;
            }
        } else if (mode == 1) {
            // Menu entries sit in a 40-pixel column from x 173, 15 pixels each, and the column
            // moves down 15 pixels for each row below the top, as in drawMenuButtons. Example:
            // with selectedRow 1, a tap at y 120 falls inside 111 to 126 and picks menuIndex 0.
            int left = 173;
            int smallRowWidth = 15;

            if (selectedRow == 0) {

                if (x > left && x < left + 40 && y > 96 && y < 96 + smallRowWidth) {
                    menuIndex = 0;
                }

                if (x > left && x < left + 40 && y > 96 + smallRowWidth && y < 96 + (smallRowWidth * 2)) {
                    menuIndex = 1;
                }

                if (x > left && x < left + 40 && y > 96 + (smallRowWidth * 2) && y < 96 + (smallRowWidth * 3)) {
                    menuIndex = 2;
                }

            } else if (selectedRow == 1) {
                if (x > left && x < left + 40 && y > 96 + smallRowWidth && y < 96 + (smallRowWidth * 2)) {
                    menuIndex = 0;
                }

                if (x > left && x < left + 40 && y > 96 + (smallRowWidth * 2) && y < 96 + (smallRowWidth * 3)) {
                    menuIndex = 1;
                }

                if (x > left && x < left + 40 && y > 96 + (smallRowWidth * 3) && y < 96 + (smallRowWidth * 4)) {
                    menuIndex = 2;
                }

            } else if (selectedRow == 2) {

                if (x > left && x < left + 40 && y > 96 + (smallRowWidth * 2) && y < 96 + (smallRowWidth * 3)) {
                    menuIndex = 0;
                }

                if (x > left && x < left + 40 && y > 96 + (smallRowWidth * 3) && y < 96 + (smallRowWidth * 4)) {
                    menuIndex = 1;
                }

                if (x > left && x < left + 40 && y > 96 + (smallRowWidth * 4) && y < 96 + (smallRowWidth * 5)) {
                    menuIndex = 2;
                }
            }
        } else {
            // Confirm mode: the two 20 by 20 boxes at x 83 and x 138, both from y 128, pick
            // confirmIndex 0 and 1.
            match = x > 83 && x < 103 && y > 128 && y < 148;
            if (match) {
                confirmIndex = 0;
            }

            match = x > 138 && x < 158 && y > 128 && y < 148;
            if (match) {
                confirmIndex = 1;
            }
        }

        inputBusy = 0;
    }

    /**
     * Repeats the hit tests of the press handler and sends FIRE through handleKeyAction when the
     * release lands on a row, a menu entry or a confirm box. A tap therefore first highlights and
     * then activates the same spot. The arrow boxes do nothing on release.
     */
    public void handlePointerReleased(int x, int y) {
        while (drawing == 1) {
            try {
                Thread.currentThread().sleep(10);
            } catch (Exception e) {
            }
        }

        inputBusy = 1;
        boolean match;

        if (mode == 0) {
            match = UiRenderer.getInstance().isInside(x, y, 116, 34, 16, 16);
            if (match) {
            }

            match = UiRenderer.getInstance().isInside(x, y, 116, 153, 16, 16);
            if (match) {
            }

            match = x > 40 && x < 185 && y > 96 && y < 96 + 15;
            if (match) {
                // FIRE opens the menu in mode 0, runs the highlighted entry in mode 1, and applies
                // confirmIndex in mode 2.
                handleKeyAction(Canvas.FIRE);
            }

            match = x > 40 && x < 185 && y > 115 && y < 115 + 15;
            if (match) {
                handleKeyAction(Canvas.FIRE);
            }

            match = x > 40 && x < 185 && y > 134 && y < 134 + 15;
            if (match) {
                handleKeyAction(Canvas.FIRE);
            }
        } else if (mode == 1) {
            int left = 173;
            int smallRowWidth = 15;

            if (selectedRow == 0) {

                if (x > left && x < left + 40 && y > 96 && y < 96 + smallRowWidth) {
                    handleKeyAction(Canvas.FIRE);
                }

                if (x > left && x < left + 40 && y > 96 + smallRowWidth && y < 96 + (smallRowWidth * 2)) {
                    handleKeyAction(Canvas.FIRE);
                }

                if (x > left && x < left + 40 && y > 96 + (smallRowWidth * 2) && y < 96 + (smallRowWidth * 3)) {
                    handleKeyAction(Canvas.FIRE);
                }

            } else if (selectedRow == 1) {
                if (x > left && x < left + 40 && y > 96 + smallRowWidth && y < 96 + (smallRowWidth * 2)) {
                    handleKeyAction(Canvas.FIRE);
                }

                if (x > left && x < left + 40 && y > 96 + (smallRowWidth * 2) && y < 96 + (smallRowWidth * 3)) {
                    handleKeyAction(Canvas.FIRE);
                }

                if (x > left && x < left + 40 && y > 96 + (smallRowWidth * 3) && y < 96 + (smallRowWidth * 4)) {
                    handleKeyAction(Canvas.FIRE);
                }

            } else if (selectedRow == 2) {

                if (x > left && x < left + 40 && y > 96 + (smallRowWidth * 2) && y < 96 + (smallRowWidth * 3)) {
                    handleKeyAction(Canvas.FIRE);
                }

                if (x > left && x < left + 40 && y > 96 + (smallRowWidth * 3) && y < 96 + (smallRowWidth * 4)) {
                    handleKeyAction(Canvas.FIRE);
                }

                if (x > left && x < left + 40 && y > 96 + (smallRowWidth * 4) && y < 96 + (smallRowWidth * 5)) {
                    handleKeyAction(Canvas.FIRE);
                }
            }
        } else {
            match = x > 83 && x < 103 && y > 128 && y < 148;
            if (match) {
                handleKeyAction(Canvas.FIRE);
            }

            match = x > 138 && x < 158 && y > 128 && y < 148;
            if (match) {
                handleKeyAction(Canvas.FIRE);
            }
        }

        inputBusy = 0;
    }


    /**
     * Colors a row by the luck value from field 99: values 11 to 15 map to fixed colors, while -1
     * (non-equipment) and any other value use textColor, or white when the row is highlighted.
     * Example: equipment whose getLevel is 13 is drawn in 0xff4b52.
     */
    private int getRarityColor(int index, int offset, boolean selected) {
        int color;
        int c = 0xffffff;
        // Integer.parseInt accepts the "-1" that getItemField returns for non-equipment records.
        int type = Integer.parseInt(getItemField(99, index, offset));

        switch (type) {
        case 12:
            color = 0x62d1ff;
            break;
        case 13:
            color = 0xff4b52;
            break;
        case 14:
            color = 0xeb4ebd;
            break;
        case 15:
            color = 0xf5fd20;
            break;
        case -1:
            if (selected == false) {
                color = this.textColor;
            } else {
                color = c;
            }
            break;
        case 11:
            color = 0x46c157;
            break;

        default:
            if (selected == false) {
                color = this.textColor;
            } else {
                color = c;
            }
            break;
        }

        return color;
    }

    /**
     * Absolute bag index of the highlight, for example row 2 with scroll offset 3 gives item 5.
     */
    private int getSelectedIndex() {
        return selectedRow + scrollOffset;
    }

    /**
     * Reads one property of the bag record at index + offset and returns it as a string, so
     * callers compare or parse it uniformly. Fields 0 to 5 and 100 work for any Record. Fields 6
     * to 13 cast to EquipRecord and need an equipment record. Field 99 chooses its value by use
     * type, and unknown ids return null.
     */
    private String getItemField(int fieldId, int index, int offset) {
        Record item = (Record) GameWorld.getInstance().player.items.elementAt(index + offset);
        String result = null;

        switch (fieldId) {
        case 0:
            result = item.getData();
            break;
        case 1:
            result = item.getDescription();
            break;
        case 2:
            result = String.valueOf(item.getGroup());
            break;
        case 3:
            // Field 3 is the use-type string that drives the menus, the detail layout and
            // equipping. "1" to "6" are equipment slots, "7" and "8" restore HP and MP, "9"
            // teaches a skill, and "90" to "95" get the special texts and menu.
            result = item.getRawRecord();
            break;
        case 4:
            result = String.valueOf(item.getType());
            break;
        case 5:
            result = item.getLabel();
            break;
        case 6:
            result = String.valueOf(((EquipRecord) item).getSlotTwo());
            break;
        case 7:
            result = String.valueOf(((EquipRecord) item).getSlotThree());
            break;
        case 8:
            result = String.valueOf(((EquipRecord) item).getSlotFour());
            break;
        case 9:
            result = String.valueOf(((EquipRecord) item).getSlotSix());
            break;
        case 10:
            result = String.valueOf(((EquipRecord) item).getSlotFive());
            break;
        case 11:
            result = String.valueOf(((EquipRecord) item).getSlotSeven());
            break;
        case 12:
            result = String.valueOf(((EquipRecord) item).getSlotNine());
            break;
        case 13:
            result = String.valueOf(((EquipRecord) item).getSlotEight());
            break;

        case 99:
            // luck bonus of equipment, -1 for other items
            String s = getItemField(3, index, offset);

            if (s.equals("1") || s.equals("2") || s.equals("3") || s.equals("4") || s.equals("5") || s.equals("6")) {
                result = String.valueOf(((EquipRecord) item).getLevel());
            } else {
                result = "-1";
            }
            break;

        case 100:
            result = item.getIconPath();
            break;

        default:
            break;
        }

        return result;
    }

    /** Returns how many keys (item 951) are in the bag. */
    private int countItemsById() {
        int count = 0;
        // Takes the count of the last record whose data is "951" instead of summing. With no such
        // record the result is 0, which fails every key check that needs one or more.
        for (int i = 0; i < GameWorld.getInstance().player.items.size(); i++) {
            Record item = (Record) GameWorld.getInstance().player.items.elementAt(i);
            if (item.getData().equals("951")) {
                count = item.getGroup();
            }
        }
        return count;
    }

    /**
     * Returns an empty Vector for equipment use types. For other types it returns field 100 split
     * by UiRenderer into lines no wider than 162 pixels.
     */
    private Vector wrapDescription() {
        String type = getItemField(3, selectedRow, scrollOffset);
        Vector v;
        int maxWidth = 162;

        v = null;

        if (type.equals("1") || type.equals("2") || type.equals("3") || type.equals("4") || type.equals("5") || type.equals("6")) {
            v = new Vector();
        } else {
            String content = getItemField(100, selectedRow, scrollOffset);
            v = UiRenderer.getInstance().splitLines(content, maxWidth);
        }

        return v;
    }

    /**
     * Must run before the first drawPage. It loads the five images, allocates confirmOptions
     * (index 0 yes, index 1 no) and the four-slot menuOptions that drawMenuButtons fills, and
     * snapshots the equipment slots for checkStateUnchanged.
     */
    public void loadImages() {
        titleImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        patternImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_FlowerPattern.bin");
        pointerImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
        useItemImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_useItem.bin");
        okCancelImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");

        confirmOptions = new String[2];
        confirmOptions[1] = "否";
        confirmOptions[0] = "是";
        menuOptions = new String[4];

        loadPlayerState();
    }

    /** Discards one of the selected item. */
    private void useFirstItem() {
        Record targetItem = null;
        long uid = 0;
        int selIdx = getSelectedIndex();
        // An empty bag only resets the mode. Outside a fight, the discard is tallied in usedItems,
        // which handleKey creates beforehand, and the stack shrinks by one or the record is
        // removed. During a fight nothing changes and message 1 is shown.
        int count0 = GameWorld.getInstance().player.items.size();
        if (count0 != 0) {
            targetItem = (Record) GameWorld.getInstance().player.items.elementAt(selIdx);
            uid = targetItem.getTimeStamp();

            if (canvas.screenState != 2) {
                if (targetItem != null) {
                    addToList(uid, usedItems);

                    if (targetItem.getGroup() > 1) {
                        targetItem.setGroup(targetItem.getGroup() - 1);
                    } else {
                        canvas.itemsReady = false;
                        resetSelection();
                        GameWorld.getInstance().player.items.removeElement(targetItem);
                        canvas.itemsReady = true;
                    }
                }
            } else {
                showMessage = true;
                messageId = 1;
            }
        } else {
            System.out.println("No item to use.");
            this.mode = 0;
        }
    }

    /**
     * Per-frame entry. It skips the frame while input is being handled, then draws the list and,
     * on top of it, the menu (mode 1) or the menu plus the discard prompt (mode 2). The menu is
     * left out for an empty bag because it reads the selected record.
     */
    public void drawPage(Graphics g) {
        if (inputBusy == 1) {
            return;
        }

        drawing = 1;

        switch (mode) {
        case 0:
            drawItemPage(g);
            break;
        case 1:
            drawItemPage(g);
            if (itemCount != 0) {
                drawMenuButtons(g);
            }

            // The detail overlay stays up for 30 drawn frames. Each frame decrements detailTimer,
            // and at 0 the overlay closes and the timer is set back to 30, unless the -7 key
            // closes the overlay first.
            if (showDetail == true) {
                drawItemDetail(g);
                detailTimer--;
            }

            if (detailTimer == 0) {
                showDetail = false;
                detailTimer = 30;
            }
            break;

        case 2:
            drawItemPage(g);
            if (itemCount != 0) {
                drawMenuButtons(g);
                drawDiscardConfirm(g);
            }

            break;

        default:
            break;
        }

        drawing = 0;
    }

    /** Adds (type 1) or removes (type 2) the item's bonuses to or from the player. */
    private void applyItemStats(Record item, int type) {
        // Maps EquipRecord slots to player fields: five to attackPower, two to defense, seven to
        // minDefence, three to maxDefence, nine to drops, four to bulletCount, eight to coins and
        // six to hits. Applying type 1 and later type 2 cancels out; for example, getSlotFive 12
        // raises attackPower by 12 and then lowers it by 12. Other type values do nothing.
        if (type == 1) {
            GameWorld.getInstance().player.attackPower += ((EquipRecord) item).getSlotFive();
            GameWorld.getInstance().player.defense += ((EquipRecord) item).getSlotTwo();
            GameWorld.getInstance().player.minDefence += ((EquipRecord) item).getSlotSeven();
            GameWorld.getInstance().player.maxDefence += ((EquipRecord) item).getSlotThree();
            GameWorld.getInstance().player.drops += ((EquipRecord) item).getSlotNine();
            GameWorld.getInstance().player.bulletCount += ((EquipRecord) item).getSlotFour();
            GameWorld.getInstance().player.coins += ((EquipRecord) item).getSlotEight();
            GameWorld.getInstance().player.hits += ((EquipRecord) item).getSlotSix();
        }
        else if (type == 2) {
            GameWorld.getInstance().player.attackPower -= ((EquipRecord) item).getSlotFive();
            GameWorld.getInstance().player.defense -= ((EquipRecord) item).getSlotTwo();
            GameWorld.getInstance().player.minDefence -= ((EquipRecord) item).getSlotSeven();
            GameWorld.getInstance().player.maxDefence -= ((EquipRecord) item).getSlotThree();
            GameWorld.getInstance().player.drops -= ((EquipRecord) item).getSlotNine();
            GameWorld.getInstance().player.bulletCount -= ((EquipRecord) item).getSlotFour();
            GameWorld.getInstance().player.coins -= ((EquipRecord) item).getSlotEight();
            GameWorld.getInstance().player.hits -= ((EquipRecord) item).getSlotSix();
        }
    }

    /**
     * Key logic for all three modes, reached through handleKeyAction. Keys are ignored while an
     * item confirmation is shown, while a status message is up and while the canvas loads data, so
     * a message must time out before the next key counts.
     */
    public void handleKey(int gameAction) {
        int size = GameWorld.getInstance().player.items.size();

        if (canvas.showItemConfirm) return;
        if (showMessage) return;
        if (canvas.loadingData) return;

        switch (gameAction) {

        // Key code -7 steps back: it closes the detail overlay, or goes from prompt to menu, from
        // menu to list, or sets canvas.subState to -1 from the list. In a fight the key then goes
        // to fightScene with no record and nothing is sent. Otherwise, on every step back, tallied
        // uses are sent or an empty tally is dropped, and changed equipment is sent.
        case -7:
            if (showDetail) {
                mode = 1;
                showDetail = false;
                break;
            }

            if (mode == 2) {
                mode = 1;
            } else if (mode == 1) {
                mode = 0;
            } else {
                canvas.subState = -1;
            }

            if (canvas.screenState == 2) {
                canvas.fightScene.onFightResult(gameAction, null);
                break;
            }

            if (usedItems != null) {
                if (usedItems.size() != 0) {
                    // sendItemList receives the long[] {uid, count} pairs gathered by addToList.
                    GameWorld.getInstance().sendItemList(usedItems);
                } else {
                    usedItems = null;
                }
            } else if (GameWorld.getInstance().player.items.size() > 20) {
                canvas.subState = 28;
                canvas.bagFull = true;
            }

            // Compares against the snapshot taken in loadImages; a change in any slot sends the
            // equipment state.
            if (checkStateUnchanged() == -1) {
                GameWorld.getInstance().sendEquipment();
            }
            break;

        // Key code -6 behaves exactly like FIRE.
        case -6:
        case Canvas.FIRE:
            switch (mode) {
            case 0:
                // Opens the menu on its first entry, with the discard prompt preset to its second
                // option. An empty bag stays in the list.
                if (size == 0) break;
                mode = 1;
                menuIndex = 0;
                confirmIndex = 1;
                break;
            case 1:
                selectedUseType = getItemField(3, selectedRow, scrollOffset);

                // Use types 90 to 92 follow the describe, open, upload, discard layout from
                // drawMenuButtons, so menuIndex 3 means discard here, not cancel. The record is
                // cast to EquipRecord for its luck value, and its count is copied to the HUD
                // before the entry runs.
                if (selectedUseType.equals("90") || selectedUseType.equals("91") || selectedUseType.equals("92")) {
                    String itemId = null;
                    long uid = 0;
                    int addLuck = 0;
                    int realIndex;

                    realIndex = getSelectedIndex();

                    Record item = (Record) GameWorld.getInstance().player.items.elementAt(realIndex);
                    itemId = item.getData();
                    uid = item.getTimeStamp();
                    addLuck = ((EquipRecord) item).getLevel();
                    canvas.hud.selectedCount = item.getGroup();

                    switch (menuIndex) {
                    case 0:
                        showDetail = true;
                        break;
                    case 1:
                        if (canvas.showItemConfirm) return;

                        mode = 0;

                        // Type 90 needs at least 2 keys. An empty canvas.hud.stallItems stops with
                        // message 6 and sets actionReady back to true. Otherwise the two prompt
                        // lines go to setItemConfirm, and actionReady is set to false, which makes
                        // handleKeyAction ignore keys.
                        if (selectedUseType.equals("90")) {
                            if (countItemsById() < 2) {
                                showMessage = true;
                                messageId = 8;
                                return;
                            }

                            if (canvas.hud.stallItems.size() == 0) {
                                canvas.actionReady = true;
                                messageId = 6;
                                showMessage = true;
                                break;
                            }

                            String msg1 = "你要使用２把钥匙";
                            String msg2 = "打开传世天书吗";
                            canvas.useCount = 2;
                            canvas.setItemConfirm(uid, itemId, msg1, msg2, String.valueOf(addLuck));
                            canvas.actionReady = false;
                            canvas.showItemConfirm = true;
                            break;

                        } else if (itemId.equals("921")) {
                            showMessage = true;
                            messageId = 7;
                        } else {
                            // Data 911, 912 and 913 need 4, 2 and 1 keys; any other data keeps
                            // count 0, which the key check always passes. Example: data 912 with 3
                            // keys passes, with 1 key it shows message 8. In both cases mode is
                            // already back to the list.
                            int count = 0;
                            String keyName = "";

                            if (itemId.equals("911")) {
                                count = 4;
                                keyName = "神秘宝箱";
                            } else if (itemId.equals("912")) {
                                count = 2;
                                keyName = "赤金宝箱";
                            } else if (itemId.equals("913")) {
                                count = 1;
                                keyName = "白银宝箱";
                            }

                            if (countItemsById() < count) {
                                showMessage = true;
                                messageId = 8;
                                return;
                            }

                            if (canvas.hud.stallItems.size() == 0) {
                                canvas.actionReady = true;
                                messageId = 6;
                                showMessage = true;
                                break;
                            }

                            canvas.useCount = count;

                            String msg1 = "你要使用" + count + "把钥匙";
                            String msg2 = "打开" + keyName + "吗";
                            // serviceCode is set on the HUD only in this branch, not for type 90.
                            canvas.hud.serviceCode = itemId;
                            canvas.setItemConfirm(uid, itemId, msg1, msg2, String.valueOf(addLuck));
                            canvas.actionReady = false;
                            canvas.showItemConfirm = true;
                            break;
                        }

                        break;

                    // Upload opens the canvas chat form with 80, the record data as a number and
                    // the absolute index, but only when stallItems is non-empty. Either way the
                    // screen returns to the list.
                    case 2:
                        if (canvas.showItemConfirm) return;

                        if (canvas.hud.stallItems.size() != 0) {
                            canvas.openChatForm(80, Integer.parseInt(itemId), getSelectedIndex());
                        } else {
                            messageId = 6;
                            showMessage = true;
                        }
                        mode = 0;
                        break;

                    // Discard opens the confirmation outside a fight; in a fight it shows message
                    // 1 and closes the menu.
                    case 3:
                        if (canvas.screenState != 2) {
                            mode = 2;
                        } else {
                            showMessage = true;
                            messageId = 1;
                            mode = 0;
                        }
                        break;

                    default:
                        break;
                    }

                } else {
                    // All other use types: describe, use, discard, cancel.
                    switch (menuIndex) {
                    case 0:
                        showDetail = true;
                        break;
                    case 1:
                        // The tally is created first because useSelectedItem appends to it through
                        // addToList, which needs a non-null list.
                        if (GameWorld.getInstance().player.items.size() > 0) {
                            if (usedItems == null) {
                                usedItems = new Vector();
                            }
                            mode = 0;
                            useSelectedItem();
                        }
                        break;
                    case 2:
                        if (canvas.screenState != 2) {
                            mode = 2;
                        } else {
                            showMessage = true;
                            messageId = 1;
                            mode = 0;
                        }
                        break;
                    case 3:
                        mode = 0;
                        break;
                    default:
                        break;
                    }
                }

                break;
            case 2:
                // Index 0 discards one of the selected item and returns to the list; index 1 goes
                // back to the menu.
                if (confirmIndex == 0) {
                    if (usedItems == null) {
                        usedItems = new Vector();
                    }

                    useFirstItem();
                    mode = 0;
                } else {
                    mode = 1;
                }
                break;
            default:
                break;
            }
            break;

        // In the list, UP moves the highlight within the three rows and scrolls once it is at the
        // top. In the menu it wraps from entry 0 to entry 3.
        case Canvas.UP:
            switch (mode) {
            case 0:
                if (selectedRow > 0) {
                    selectedRow = selectedRow - 1;
                } else {
                    if (scrollOffset > 0) {
                        scrollOffset = scrollOffset - 1;
                    }
                }
                break;
            case 1:
                menuIndex = menuIndex - 1;
                if (menuIndex < 0) {
                    menuIndex = menuOptions.length - 1;
                }
                break;
            default:
                break;
            }
            break;

        // LEFT and RIGHT act only in the prompt, cycling confirmIndex between 0 and 1 with
        // wrap-around.
        case Canvas.LEFT:
            if (mode == 2) {
                confirmIndex = confirmIndex - 1;
                if (confirmIndex < 0) {
                    confirmIndex = confirmOptions.length - 1;
                }
            }
            break;

        case Canvas.RIGHT:
            if (mode == 2) {
                confirmIndex = confirmIndex + 1;
                if (confirmIndex > confirmOptions.length - 1) {
                    confirmIndex = 0;
                }
            }
            break;

        // DOWN moves the highlight while it is below row 2 and above the last item, then scrolls
        // while scrollOffset < size - 3. Example: with 5 items and the highlight on row 2, presses
        // scroll to offset 1 and then 2, where the rows show items 2 to 4, and a further press
        // does nothing.
        case Canvas.DOWN:
            switch (mode) {
            case 0:
                if (selectedRow < 2 && selectedRow < size - 1) {
                    selectedRow = selectedRow + 1;
                } else {
                    if (scrollOffset < size - 3) {
                        scrollOffset = scrollOffset + 1;
                    }
                }
                break;
            case 1:
                menuIndex = menuIndex + 1;
                if (menuIndex > menuOptions.length - 1) {
                    menuIndex = 0;
                }
                break;
            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    /** Equips the item if the player's level allows it. */
    private void useItem(Record item, int index) {
        // Only record data in 1-100, 201-300, 401-500 or 601-700 is handled; other data returns
        // silently. The level test compares player.mode with the record's getType. Use types 1 to
        // 4 go to code1 to code4 through mergeAndUse, while 5 and 6 each have two slots,
        // code5/code6 and code7/code8.
        int itemId = Integer.parseInt(item.getData());
        int itemLevel = item.getType();
        String itemType = item.getRawRecord();

        if ((itemId >= 1 && itemId <= 100) || (itemId >= 401 && itemId <= 500) || (itemId >= 201 && itemId <= 300) || (itemId >= 601 && itemId <= 700)) {
            if (GameWorld.getInstance().player.mode >= itemLevel) {
                if (itemType.equals("1")) {
                    mergeAndUse(item, GameWorld.getInstance().player.code1, itemType, index);

                } else if (itemType.equals("2")) {
                    mergeAndUse(item, GameWorld.getInstance().player.code2, itemType, index);

                } else if (itemType.equals("3")) {
                    mergeAndUse(item, GameWorld.getInstance().player.code3, itemType, index);

                } else if (itemType.equals("4")) {
                    mergeAndUse(item, GameWorld.getInstance().player.code4, itemType, index);

                } else if (itemType.equals("5")) {
                    String uChecker1 = GameWorld.getInstance().player.code5;
                    String uChecker2 = GameWorld.getInstance().player.code6;

                    // Fills the first free slot of the pair directly; mergeAndUse swaps an item
                    // out only when both slots are taken.
                    if (uChecker1.equals("0")) {
                        GameWorld.getInstance().player.code5 = String.valueOf(item.getTimeStamp());

                        Record newCopy = Record.createRecord(item.getData());
                        newCopy.setTimeStamp(item.getTimeStamp());
                        newCopy.setGroup(1);
                        newCopy.onCountChanged(((EquipRecord) item).getLevel());
                        newCopy.onTypeChanged(((EquipRecord) item).getSlotOne());
                        GameWorld.getInstance().player.obstacles.addElement(newCopy);

                        applyItemStats(item, 1);

                        if (item.getGroup() > 1) {
                            item.setGroup(item.getGroup() - 1);
                        } else {
                            canvas.itemsReady = false;
                            resetSelection();
                            GameWorld.getInstance().player.items.removeElement(item);
                            canvas.itemsReady = true;
                        }
                    } else {
                        if (uChecker2.equals("0")) {
                            GameWorld.getInstance().player.code6 = String.valueOf(item.getTimeStamp());

                            Record newCopy = Record.createRecord(item.getData());
                            newCopy.setTimeStamp(item.getTimeStamp());
                            newCopy.setGroup(1);
                            newCopy.onCountChanged(((EquipRecord) item).getLevel());
                            newCopy.onTypeChanged(((EquipRecord) item).getSlotOne());
                            GameWorld.getInstance().player.obstacles.addElement(newCopy);

                            applyItemStats(item, 1);

                            if (item.getGroup() > 1) {
                                item.setGroup(item.getGroup() - 1);
                            } else {
                                canvas.itemsReady = false;
                                resetSelection();
                                GameWorld.getInstance().player.items.removeElement(item);
                                canvas.itemsReady = true;
                            }
                        } else {
                            // both slots taken: shift the second into the first and replace the old first one
                            GameWorld.getInstance().player.code5 = GameWorld.getInstance().player.code6;

                            // Example: code5 holds A, code6 holds B, and the new item is C. code5
                            // becomes B, then mergeAndUse writes C into code6 through
                            // setPlayerField and removes A from obstacles with its stats,
                            // returning it to the bag. B and C end up equipped.
                            mergeAndUse(item, uChecker1, itemType, index);
                        }
                    }


                } else if (itemType.equals("6")) {
                    String uChecker1 = GameWorld.getInstance().player.code7;
                    String uChecker2 = GameWorld.getInstance().player.code8;

                    if (uChecker1.equals("0")) {
                        GameWorld.getInstance().player.code7 = String.valueOf(item.getTimeStamp());

                        Record newCopy = Record.createRecord(item.getData());
                        newCopy.setTimeStamp(item.getTimeStamp());
                        newCopy.setGroup(1);
                        newCopy.onCountChanged(((EquipRecord) item).getLevel());
                        newCopy.onTypeChanged(((EquipRecord) item).getSlotOne());
                        GameWorld.getInstance().player.obstacles.addElement(newCopy);

                        applyItemStats(item, 1);

                        if (item.getGroup() > 1) {
                            item.setGroup(item.getGroup() - 1);
                        } else {
                            canvas.itemsReady = false;
                            resetSelection();
                            GameWorld.getInstance().player.items.removeElement(item);
                            canvas.itemsReady = true;
                        }
                    } else {
                        if (uChecker2.equals("0")) {
                            GameWorld.getInstance().player.code8 = String.valueOf(item.getTimeStamp());

                            Record newCopy = Record.createRecord(item.getData());
                            newCopy.setTimeStamp(item.getTimeStamp());
                            newCopy.setGroup(1);
                            newCopy.onCountChanged(((EquipRecord) item).getLevel());
                            newCopy.onTypeChanged(((EquipRecord) item).getSlotOne());
                            GameWorld.getInstance().player.obstacles.addElement(newCopy);

                            applyItemStats(item, 1);

                            if (item.getGroup() > 1) {
                                item.setGroup(item.getGroup() - 1);
                            } else {
                                canvas.itemsReady = false;
                                resetSelection();
                                GameWorld.getInstance().player.items.removeElement(item);
                                canvas.itemsReady = true;
                            }
                        } else {
                            // both slots taken: shift the second into the first and replace the old first one
                            GameWorld.getInstance().player.code7 = GameWorld.getInstance().player.code8;

                            // Same shift for type 6: code7 takes the code8 item, mergeAndUse puts
                            // the new item in code8, and the former code7 item goes back to the
                            // bag.
                            mergeAndUse(item, uChecker1, itemType, index);
                        }
                    }
                }
            } else {
                // Level too low: message 0 is shown and nothing moves.
                System.out.println("等级不够");
                showMessage = true;
                messageId = 0;
            }
        }
    }

    /**
     * Public key entry. It waits while a frame is being drawn, raises inputBusy, and passes the
     * key to handleKey only while canvas.actionReady is true; the open paths in handleKey set that
     * flag to false while the canvas shows its confirmation.
     */
    public void handleKeyAction(int key) {
        while (drawing == 1) {
            try {
                Thread.currentThread().sleep(10);
            } catch (Exception e) {
            }
        }

        inputBusy = 1;

        if (canvas.actionReady == true) {
            handleKey(key);
        }

        inputBusy = 0;
    }

    /**
     * Moves the highlight to the first item. The remove and append paths call this before they
     * change the bag, so the absolute index stays inside the list.
     */
    public void resetSelection() {
        selectedRow = 0;
        scrollOffset = 0;
    }

    /**
     * Runs the use entry for the selected record, split by its data number. 801-900 are
     * consumables handled in two passes, the equipment ranges go to useItem outside a fight,
     * 901-999 show message 3, and data above 1000 shows a custom line with messageId -1.
     */
    private void useSelectedItem() {
        Record targetItem = null;
        int count0;
        long uid = 0;

        int selIdx = getSelectedIndex();
        count0 = GameWorld.getInstance().player.items.size();
        boolean blocked = false;

        if (count0 != 0) {
            targetItem = (Record) GameWorld.getInstance().player.items.elementAt(selIdx);

            if (targetItem != null) {
                int itemCode = Integer.parseInt(targetItem.getData());
                uid = targetItem.getTimeStamp();

                // First pass for 801-900: use type 9 teaches a skill outside a fight when the
                // player's level is high enough and player.events holds no skill with that title.
                // The tally grows, the stack shrinks, and command 21 goes to CommandQueue with the
                // client's user, role, map and the skill name.
                if ((itemCode >= 801 && itemCode <= 900)) {


                    String skillName = ((ItemRecord) targetItem).getTitle();
                    int itemRequiredLevel = ((ItemRecord) targetItem).getType();

                    if (targetItem.getRawRecord().equals("9")) {
                        if (canvas.screenState != 2) {
                            if (GameWorld.getInstance().player.mode >= itemRequiredLevel) {
                                boolean learned = false;

                                for (int i = 0; i < GameWorld.getInstance().player.events.size(); i++) {
                                    if (skillName.equals(((Skill) GameWorld.getInstance().player.events.elementAt(i)).getName())) {
                                        learned = true;
                                        break;
                                    }
                                }

                                if (learned == false) {
                                    addToList(uid, usedItems);

                                    if (targetItem.getGroup() > 1) {
                                        targetItem.setGroup(targetItem.getGroup() - 1);
                                    } else {
                                        canvas.itemsReady = false;
                                        resetSelection();
                                        GameWorld.getInstance().player.items.removeElement(targetItem);
                                        canvas.itemsReady = true;
                                    }
                                    CommandQueue.getInstance().enqueue(21, GameWorld.getInstance().client.userName, GameWorld.getInstance().client.roleName, GameWorld.getInstance().client.mapId, skillName, null, null, GameWorld.getInstance().client);
                                    messageId = -1;
                                    messageLine1 = "你学会了技能";
                                    this.messageLine2 = targetItem.getDescription();
                                    showMessage = true;
                                } else {
                                    messageId = 2;
                                    showMessage = true;
                                }
                            } else {
                                System.out.println("等级不够");
                                messageId = 0;
                                showMessage = true;
                            }
                        } else {
                            // Learning is refused during a fight, and blocked is set so the second
                            // pass skips this record.
                            messageId = 4;
                            showMessage = true;
                            blocked = true;
                        }
                    }
                } else if ((itemCode >= 1 && itemCode <= 100) || (itemCode >= 201 && itemCode <= 300) || (itemCode >= 401 && itemCode <= 500) || (itemCode >= 601 && itemCode <= 700)) {
                    if (canvas.screenState != 2) {
                        useItem(targetItem, selIdx);
                    } else {
                        messageId = 5;
                        showMessage = true;
                    }
                }
            }

            // Second pass for 801-900 unless blocked. Use type 7 restores HP by getPrice and type
            // 8 restores MP by getStock, each capped at its maximum. In a fight the use is tallied
            // in fightScene.items, otherwise in usedItems. Example: HP 30 of 100 plus 50 gives 80
            // and an 80 percent bar; HP 80 plus 50 is capped at 100.
            if (targetItem != null && Integer.parseInt(targetItem.getData()) >= 801 && Integer.parseInt(targetItem.getData()) <= 900 && blocked == false) {

                String useType = targetItem.getRawRecord();
                uid = targetItem.getTimeStamp();

                if (useType.equals("7")) {
                    if (canvas.screenState == 2) {
                        addToList(uid, canvas.fightScene.items);
                    } else {
                        addToList(uid, usedItems);
                    }

                    if (targetItem.getGroup() > 1) {
                        targetItem.setGroup(targetItem.getGroup() - 1);
                    } else {
                        canvas.itemsReady = false;
                        resetSelection();
                        GameWorld.getInstance().player.items.removeElement(targetItem);
                        canvas.itemsReady = true;
                    }

                    int rechargePoints = ((ItemRecord) targetItem).getPrice();
                    int currentHp = GameWorld.getInstance().player.getHp();
                    int maxHp = GameWorld.getInstance().player.getMaxHp();
                    int hpSum = rechargePoints + currentHp;

                    // HP is capped with >= and MP with >, which give the same value at the limit.
                    if (hpSum >= maxHp) {
                        hpSum = maxHp;
                    }

                    GameWorld.getInstance().player.setHp(hpSum);
                    canvas.hud.setBarPercent(hpSum * 100 / maxHp);

                } else if (useType.equals("8")) {
                    if (canvas.screenState == 2) {
                        addToList(uid, canvas.fightScene.items);
                    } else {
                        addToList(uid, usedItems);
                    }

                    if (targetItem.getGroup() > 1) {
                        targetItem.setGroup(targetItem.getGroup() - 1);
                    } else {
                        canvas.itemsReady = false;
                        resetSelection();
                        GameWorld.getInstance().player.items.removeElement(targetItem);
                        canvas.itemsReady = true;
                    }

                    int rechargePoints = ((ItemRecord) targetItem).getStock();
                    int currentMp = GameWorld.getInstance().player.getMp();
                    int maxMp = GameWorld.getInstance().player.getMaxMp();
                    int mpSum = rechargePoints + currentMp;

                    if (mpSum > maxMp) {
                        mpSum = maxMp;
                    }

                    GameWorld.getInstance().player.setMp(mpSum);
                }

                // Any record from this range that reaches here during a fight ends with the fight
                // callback carrying the record, and subState is set to -1.
                if (canvas.screenState == 2) {
                    canvas.fightScene.onFightResult(-6, targetItem);
                    canvas.subState = -1;
                }
            } else if (targetItem != null && Integer.parseInt(targetItem.getData()) >= 901 && Integer.parseInt(targetItem.getData()) <= 999) {
                showMessage = true;
                messageId = 3;
            } else if (targetItem != null && Integer.parseInt(targetItem.getData()) > 1000) {
                messageId = -1;
                messageLine1 = "任务道具无法使用";
                this.messageLine2 = "";
                showMessage = true;
            }

        } else {
            System.out.println("No item to use.");
            this.mode = 0;
        }
    }

    /**
     * Snapshot compared by checkStateUnchanged. It is taken only in loadImages, so equipment
     * changes are measured from the last load.
     */
    private void loadPlayerState() {
        savedSlot1Id = GameWorld.getInstance().player.code1;
        savedSlot4Id = GameWorld.getInstance().player.code4;
        savedSlot2Id = GameWorld.getInstance().player.code2;
        savedSlot3Id = GameWorld.getInstance().player.code3;
        savedSlot6Id = GameWorld.getInstance().player.code7;
        savedSlot6AltId = GameWorld.getInstance().player.code8;
        savedSlot5Id = GameWorld.getInstance().player.code5;
        savedSlot5AltId = GameWorld.getInstance().player.code6;
    }

    /**
     * Stores the record's timestamp as the slot id. Use types 1 to 4 write code1 to code4, while 5
     * and 6 write the second slot of their pair, code6 and code8, which the shift in useItem
     * relies on. Other values change nothing.
     */
    private void setPlayerField(String slotId, Record item) {
        if (slotId.equals("1")) {
            GameWorld.getInstance().player.code1 = String.valueOf(item.getTimeStamp());
        } else if (slotId.equals("2")) {
            GameWorld.getInstance().player.code2 = String.valueOf(item.getTimeStamp());
        } else if (slotId.equals("3")) {
            GameWorld.getInstance().player.code3 = String.valueOf(item.getTimeStamp());
        } else if (slotId.equals("4")) {
            GameWorld.getInstance().player.code4 = String.valueOf(item.getTimeStamp());
        } else if (slotId.equals("5")) {
            GameWorld.getInstance().player.code6 = String.valueOf(item.getTimeStamp());
        } else if (slotId.equals("6")) {
            GameWorld.getInstance().player.code8 = String.valueOf(item.getTimeStamp());
        }
    }

    /** Counts one more use of the item; the entry moves to the end of the list. */
    private void addToList(long itemId, Vector list) {
        // Entries are long[] {uid, count}, and the list must be non-null. Example: [{7,1},{9,1}]
        // plus uid 7 becomes [{9,1},{7,2}], while plus uid 4 it becomes [{7,1},{9,1},{4,1}].
        int listSize = list.size();

        if (listSize != 0) {
            boolean found = false;

            for (int i = 0; i < listSize; i++) {
                long[] vc = (long[]) list.elementAt(i);
                if (vc[0] == itemId) {
                    vc[1] = vc[1] + 1;
                    list.removeElementAt(i);
                    list.addElement(vc);
                    found = true;
                    break;
                }
            }

            if (found == false) {
                list.addElement(new long[] {
                    itemId, 1
                });
            }
        } else {
            list.addElement(new long[] {
                itemId, 1
            });
        }
    }

}
