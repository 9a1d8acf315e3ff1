/*
 * Runs the inventory screen: it paints the player's bag from GameContext as a three-row scrolling
 * list and turns key and pointer input into equipping, using, learning skills from, opening,
 * uploading and discarding items. A single mode value drives painting and input together: 0 is the
 * list, 1 adds an action menu beside the selected row, and 2 adds a yes/no discard prompt. Items
 * consumed or discarded outside battle are collected in pendingItems as {timeStamp, count} pairs
 * and submitted on a back key press. Equipment changes are checked against a loadout snapshot
 * taken in loadResources, so loadResources must run before paint or input. The rendering and
 * handling flags let paint skip a frame while input is running, and let input wait while a frame
 * draws.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.draw.ScreenDrawer;
import app.game.entity.EquipRecord;
import app.game.entity.ItemRecord;
import app.game.entity.Record;
import app.game.entity.Skill;
import app.game.GameContext;
import app.protocol.NetClient;
import prirevel.GameCanvas;

/**
 * The cursor is split into a visible row (selectedRow, 0 to 2) and the bag index of the top
 * visible row (scrollOffset); their sum is the selected bag index. Together they must stay inside
 * the bag, since list reads index row plus offset without a bounds check.
 */
public class ItemPanel {

    /**
     * Origin added to every layout coordinate, so moving the panel means changing only these two
     * values.
     */
    private int panelX = 0;
    private int panelY = 5;
    /**
     * Grey used for unselected rows and counts; a selected row is redrawn in white.
     */
    private int textColor = 0xD7D7D7;
    private int itemLeft = 30, itemTop = 60;
    /**
     * Counts paints while a message is visible; drawItemPage hides the message once the count
     * passes 29.
     */
    private int messageTimer;
    private int scrollOffset;
    private int selectedRow;
    /**
     * Index into menuLabels for the action menu; key navigation wraps it over all four entries.
     */
    private int subOption;
    /**
     * 0 picks choiceLabels[0] ("yes") and 1 picks "no"; it starts at 1 and is reset to 1 each time
     * the menu opens, so the discard prompt defaults to no.
     */
    private int confirmChoice;
    /**
     * While detailOpen is true, each mode-1 paint draws the detail and decrements detailTimer; at
     * zero the detail closes and the timer is reset to 30.
     */
    private boolean detailOpen;
    private int detailTimer = 30;
    /**
     * 0 is the list, 1 the action menu and 2 the discard confirmation; paint and each input
     * handler branch on it.
     */
    private int mode;
    /**
     * Refreshed from the bag on every drawItemPage call, so paint code that runs after it sees the
     * current size.
     */
    private int itemCount;
    /**
     * Selects a fixed title and text in drawMessage. Only 0 to 8 overwrite messageTitle and
     * messageText, so for any other value the pair stored last is shown. Code that sets the text
     * directly relies on this.
     */
    private int messageType;
    private String messageTitle, messageText;
    /**
     * While true, drawItemPage shows the message and handleKey ignores every key.
     */
    private boolean messageVisible;
    private GameCanvas gameCanvas;
    /**
     * Holds long[]{timeStamp, count} entries for items used or discarded outside battle. It is
     * created lazily by handleKey before any call that adds to it. A back key press submits it
     * when it is non-empty and clears it to null when it is empty.
     */
    private Vector pendingItems;
    private Image okCancelImage;
    private Image flowerImage;
    private Image pointerImage;

    private String[] menuLabels;
    private String[] choiceLabels;

    /**
     * The eight slot fields hold the equipped slot values copied by saveLoadout. compareLoadout
     * checks them against the live slots on a back key press, so the server sync happens only when
     * the loadout changed.
     */
    private String slot1Id;
    private String slot2Id;
    private String slot3Id;
    private String slot4Id;
    private String slot5Id;
    private String slot5AltId;
    private String slot6Id;
    private String slot6AltId;
    private Image useItemImage;
    private Image titleImage;
    private int hintY;
    /**
     * Type code string of the selected item, re-read in drawActionMenu and in handleKey before it
     * is used.
     */
    private String currentType;
    /**
     * Set to 1 by paint while it draws; onKey and the pointer handlers poll every 10 ms until it
     * drops back to 0.
     */
    int rendering;
    /**
     * Set to 1 by input handlers while they change state; paint skips the whole frame when it sees
     * 1.
     */
    int handling;

    /**
     * Only stores the canvas and clears state. Images and the two label arrays stay null until
     * loadResources, so paint and menu navigation need that call first.
     */
    public ItemPanel(GameCanvas canvas) {
        itemCount = 0;
        scrollOffset = 0;
        confirmChoice = 1;
        hintY = 60;
        useItemImage = null;
        titleImage = null;
        okCancelImage = null;
        flowerImage = null;
        pointerImage = null;
        this.gameCanvas = null;
        
        currentType = null;
        messageType = -1;
        slot1Id = null;
        slot2Id = null;
        slot3Id = null;
        slot4Id = null;
        slot5Id = null;
        slot5AltId = null;
        slot6Id = null;
        slot6AltId = null;
        messageTitle = null;
        messageText = null;
        handling = 0;
        rendering = 0;
        rowWidth = 128;
        this.gameCanvas = canvas;
    }

    /**
     * Drops images, labels and the loadout snapshot, but keeps gameCanvas and pendingItems.
     * loadResources must run again before the panel is painted.
     */
    public void releaseResources() {
        pointerImage = null;
        okCancelImage = null;
        flowerImage = null;
        titleImage = null;
        useItemImage = null;
        menuLabels = null;
        choiceLabels = null;
        slot1Id = null;
        slot2Id = null;
        slot3Id = null;
        slot4Id = null;
        slot5Id = null;
        slot5AltId = null;
        slot6Id = null;
        slot6AltId = null;
        messageTitle = null;
        messageText = null;
    }

    /**
     * Releases the canvas and pending list as well; after this the panel cannot handle input.
     */
    public void dispose() {
        gameCanvas = null;
        pendingItems = null;
        System.gc();
    }

    // 1 if the equipped slots still match the saved loadout, else -1
    private int compareLoadout() {
        // Compares with equals on the live player fields, so each of the eight live slot strings
        // must be non-null; the snapshot side may be null, which just yields -1.
        if(GameContext.getInstance().player.equipSlot1.equals(slot1Id) && GameContext.getInstance().player.equipSlot4.equals(slot4Id) && GameContext.getInstance().player.equipSlot2.equals(slot2Id) && GameContext.getInstance().player.equipSlot3.equals(slot3Id) && GameContext.getInstance().player.equipSlot6.equals(slot6Id) && GameContext.getInstance().player.equipSlot6Alt.equals(slot6AltId) && GameContext.getInstance().player.equipSlot5.equals(slot5Id) && GameContext.getInstance().player.equipSlot5Alt.equals(slot5AltId)) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Draws the shared panel background and two white text lines at fixed offsets; the box origin
     * is panelX + 4, panelY + 49.
     */
    private void drawMessage(Graphics graphics) {
        byte textLeft = 9;
        byte textTop = 11;
        int boxX = panelX + 4;
        int boxY = panelY + 56 - 7;
        ScreenDrawer.getInstance().drawPanel(graphics);
        // Each case matches where the code sets it: 0 for too low a level, 1 for discarding in
        // battle, 2 for a known skill, 3 for an unusable item, 4 and 5 for learning or equipping
        // in battle, 6 for no linked role, 7 for an unopenable item, 8 for too few keys.
        switch(messageType) {
        case 0:
            messageTitle = "你的等级不足";
            messageText = "无法装备";
            break;
        case 1:
            messageTitle = "战斗中";
            messageText = "无法丢弃物品";
            break;
        case 2:
            messageTitle = "你已学会此技能";
            messageText = "";
            break;
        case 3:
            messageTitle = "此物品不能使用";
            messageText = "";
            break;
        case 4:
            messageTitle = "战斗中";
            messageText = "无法学习技能";
            break;
        case 5:
            messageTitle = "战斗中";
            messageText = "无法装备物品";
            break;
        case 6:
            messageTitle = "尚未在传世中开";
            messageText = "通手机互通功能";
            break;
        case 7:
            messageTitle = "此物品不能打开";
            messageText = "";
            break;
        case 8:
            messageTitle = "钥匙不足";
            messageText = "";
        }

        ScreenDrawer.getInstance().drawText(graphics, messageTitle, boxX + textLeft, boxY + textTop - 2 - 5, 16777215, 20);
        ScreenDrawer.getInstance().drawText(graphics, messageText, boxX + textLeft, boxY + textTop + 13 - 5, 16777215, 20);
    }

    /**
     * Draws at most three rows starting at bag index offset. It then redraws the selected row one
     * pixel lower in brighter colours on top, which is how the highlight appears.
     */
    private void drawItemList(Graphics graphics, int offset) {
        int rowHeight = 19;
        if(itemCount != 0) {
            // The row limit is min(itemCount, 3). Each row reads bag index row + offset, so offset
            // + rows must not exceed the bag size.
            for(int row = 0; row < (itemCount > 3?3:itemCount); ++row) {
                graphics.setClip(0, 0, 128, 160);
                // Name at x 8, count at x 85; row y is panelY + itemTop - 1 + row * 19, so row 2
                // sits at y 102.
                ScreenDrawer.getInstance().drawText(graphics, getItemField(1, row, offset), panelX + itemLeft - 17 - 5, panelY + itemTop - 1 + row * rowHeight, getRarityColor(row, offset, false), 20);
                ScreenDrawer.getInstance().drawText(graphics, String.valueOf(getItemField(2, row, offset)), panelX + itemLeft + 55, panelY + itemTop - 1 + row * rowHeight, textColor, 20);
                // icon index per item type; it is not drawn
                byte iconIndex = 0;
                // The type code must be a numeric string; parseInt throws NumberFormatException
                // otherwise, which would abort the paint.
                int typeCode = Integer.parseInt(getItemField(3, row, offset));
                if(typeCode == 1) {
                    iconIndex = 0;
                } else if(typeCode == 4) {
                    iconIndex = 1;
                } else if(typeCode == 2) {
                    iconIndex = 2;
                } else if(typeCode == 3) {
                    iconIndex = 3;
                } else if(typeCode == 6) {
                    iconIndex = 4;
                } else if(typeCode != 7 && typeCode != 8) {
                    if(typeCode == 5) {
                        iconIndex = 6;
                    } else if(typeCode == 99) {
                        iconIndex = 7;
                    } else if(typeCode == 9) {
                        iconIndex = 8;
                    } else if(typeCode == 100 || typeCode == 30 || typeCode == 31 || typeCode == 32 || typeCode == 33) {
                        iconIndex = 9;
                    }
                } else {
                    iconIndex = 5;
                }
            }

            graphics.setClip(0, 0, 128, 160);
            // Same row as above but one pixel lower, with the highlight colour from getRarityColor
            // and a white count.
            ScreenDrawer.getInstance().drawText(graphics, getItemField(1, selectedRow, offset), panelX + itemLeft - 5 - 17, panelY + itemTop + selectedRow * rowHeight, getRarityColor(selectedRow, offset, true), 20);
            ScreenDrawer.getInstance().drawText(graphics, String.valueOf(getItemField(2, selectedRow, offset)), panelX + itemLeft + 55, panelY + itemTop + selectedRow * rowHeight, 16777215, 20);
        }

    }

    /**
     * Asks for confirmation before discarding the selected item: a title built from the item name,
     * and the two choiceLabels with confirmChoice highlighted in yellow.
     */
    private void drawDiscardConfirm(Graphics graphics) {
        byte titleLeft = 8;
        byte titleTop = 4;
        byte menuLeft = 25;
        byte menuTop = 25;
        byte menuSpacing = 56;
        int boxX = panelX + 4;
        int boxY = panelY + 56;
        ScreenDrawer.getInstance().drawPanel(graphics);
        ScreenDrawer.getInstance().drawText(graphics, "丢弃 " + getItemField(1, selectedRow, scrollOffset) + "?", boxX + titleLeft, boxY + titleTop - 10, 16777215, 20);
        // choiceLabels is allocated in loadResources; before that call the menu has no labels to
        // draw.
        ScreenDrawer.getInstance().drawMenu(graphics, choiceLabels, boxX + menuLeft, boxY + menuTop - 10, menuSpacing, confirmChoice, 16776960, 1);
    }

    /**
     * Draws the page background at y 5, a close mark at x 23 and another 92 pixels to the right,
     * then the title at (43, 18).
     */
    public void drawPanel(Graphics graphics, Image image, String title, int iconSize, int color, int anchor) {
        byte imageTop = 5;
        byte iconSpacing = 92;
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(image, 0, imageTop, 0);
        drawCloseIcon(graphics, 23, 25, iconSize, color);
        drawCloseIcon(graphics, 23 + iconSpacing, 25, iconSize, color);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(color);
        graphics.drawString(title, 43, 18, anchor);
    }

    /**
     * Draws a diamond through the midpoints of a size-by-size square, plus an X over its inner
     * half. For size 8 at (23, 25), the diamond points are (23,29), (27,25), (31,29) and (27,33),
     * and the X runs from (25,27) to (29,31) and from (25,31) to (29,27).
     */
    public void drawCloseIcon(Graphics graphics, int x, int y, int size, int color) {
        graphics.setClip(x, y, x + size, y + size);
        graphics.setColor(color);
        graphics.drawLine(x, y + size / 2, x + size / 2, y);
        graphics.drawLine(x + size / 2, y + size, x + size, y + size / 2);
        graphics.drawLine(x, y + size / 2, x + size / 2, y + size);
        graphics.drawLine(x + size / 2, y, x + size, y + size / 2);
        graphics.drawLine(x + size / 4, y + size / 4, x + size - size / 4, y + size - size / 4);
        graphics.drawLine(x + size / 4, y + size - size / 4, x + size - size / 4, y + size / 4);
    }

    private void drawItemPage(Graphics graphics) {
        // itemCount is refreshed here every frame; drawItemList and the mode-1 and mode-2 paint
        // checks rely on it.
        itemCount = GameContext.getInstance().player.items.size();
        byte countLeft = 6;
        byte countTop = 18;
        drawPanel(graphics, titleImage, "道 具", 8, 16775065, 20);
        int countColor = 14145495;
        String countText;
        // Both branches build the same "count/20" text; a bag over 20 only switches the colour to
        // red (0xFF0000).
        if(itemCount > 20) {
            countText = (new StringBuffer()).append(String.valueOf(itemCount)).append("/").append(String.valueOf(20)).toString();
            countColor = 16711680;
        } else {
            countText = (new StringBuffer()).append(String.valueOf(itemCount)).append("/").append(String.valueOf(20)).toString();
        }

        ScreenDrawer.getInstance().drawText(graphics, countText, panelX + countLeft + 75, panelY + countTop - 3, countColor, 20);
        int money = GameContext.getInstance().player.money;
        graphics.setClip(0, 0, 128, 160);
        ScreenDrawer.getInstance().drawText(graphics, (new StringBuffer()).append("金钱    ").append(money).toString(), panelX + 20, panelY + 40, textColor, 20);
        if(itemCount != 0) {
            drawItemList(graphics, scrollOffset);
            // The arrows receive the absolute selected index, the bag size and a page of 3, so
            // they match the scrolling in handleKey.
            ScreenDrawer.getInstance().drawArrows(graphics, itemCount, 3, getSelectedIndex(), pointerImage, 35, 90, false, 1);
        }

        if(messageVisible) {
            // The post-increment shows the message for timer values 0 to 29, 30 paints in all; the
            // 31st paint resets the timer and hides it, which unblocks handleKey.
            if(messageTimer++ < 30) {
                drawMessage(graphics);
            } else {
                messageTimer = 0;
                messageVisible = false;
            }
        }

        ScreenDrawer.getInstance().drawIndicators(graphics, okCancelImage, 128, 160, 6, 0, 1, -1, 2, 105);
    }

    /**
     * Places the menu frame beside the selected row, at y panelY + 44 + selectedRow * 15, and
     * fills menuLabels for the selected item's type. The label order must match the subOption
     * cases in handleKey.
     */
    private void drawActionMenu(Graphics graphics) {
        byte frameLeft = 24;
        byte frameTop = 52;
        byte rowHeight = 15;
        drawFrame(graphics, panelX + frameLeft, panelY + frameTop - 8 + selectedRow * rowHeight);
        currentType = getItemField(3, selectedRow, scrollOffset);
        // For equipment types 1 to 6, index 1 is equip and index 3 is cancel.
        if(currentType.equals("1") || currentType.equals("2") || currentType.equals("3") || currentType.equals("4") || currentType.equals("5") || currentType.equals("6")) {
            menuLabels[0] = "描述";
            menuLabels[1] = "装备";
            menuLabels[2] = "丢弃";
            menuLabels[3] = "取消";
        } else if(currentType.equals("90") || currentType.equals("91") || currentType.equals("92")) {
            menuLabels[0] = "描述";
            menuLabels[1] = "打开";
            menuLabels[2] = "上传";
            menuLabels[3] = "丢弃";
        } else {
            menuLabels[0] = "描述";
            menuLabels[1] = "使用";
            menuLabels[2] = "丢弃";
            menuLabels[3] = "取消";
        }

        ScreenDrawer.getInstance().drawMenu(graphics, menuLabels, panelX + frameLeft + 6, panelY + frameTop - 4 + selectedRow * rowHeight, rowHeight, subOption, 16776960, 0);
    }

    /**
     * Builds the menu frame from two slices of useItemImage; the second slice is drawn 51 pixels
     * below the first, right under the first slice's 51-pixel height.
     */
    private void drawFrame(Graphics graphics, int x, int y) {
        ScreenDrawer.getInstance().drawClippedImage(graphics, useItemImage, x, y, 0, 0, 41, 51, 20);
        ScreenDrawer.getInstance().drawClippedImage(graphics, useItemImage, x, y + 51, 0, 85, 41, 17, 20);
    }

    private int rowWidth;

    /**
     * Equips a bag record when its id falls in one of the four equipment ranges and the player
     * level reaches the record's type value. The raw record string names the slot. Slots 1 to 4 go
     * straight to equipItem. Slots 5 and 6 hold two pieces each: the first empty position is
     * filled, and when both are full the pieces shift. Ids outside the ranges do nothing.
     */
    private void useItem(Record item, int index) {
        int itemId = Integer.parseInt(item.getData());
        int requiredLevel = item.getType();
        String slot = item.getRawRecord();
        // Ids must parse as integers. For example, id 250 lies in 201 to 300 and passes, while 150
        // matches no range and returns silently.
        if(itemId >= 1 && itemId <= 100 || itemId >= 401 && itemId <= 500 || itemId >= 201 && itemId <= 300 || itemId >= 601 && itemId <= 700) {
            if(GameContext.getInstance().player.level >= requiredLevel) {
                if(slot.equals("1")) {
                    equipItem(item, GameContext.getInstance().player.equipSlot1, slot, index);
                } else if(slot.equals("2")) {
                    equipItem(item, GameContext.getInstance().player.equipSlot2, slot, index);
                } else if(slot.equals("3")) {
                    equipItem(item, GameContext.getInstance().player.equipSlot3, slot, index);
                } else if(slot.equals("4")) {
                    equipItem(item, GameContext.getInstance().player.equipSlot4, slot, index);
                } else if(slot.equals("5")) {
                    String firstId = GameContext.getInstance().player.equipSlot5;
                    String secondId = GameContext.getInstance().player.equipSlot5Alt;
                    // A slot value of "0" means empty; filled slots hold the equipped record's
                    // timestamp as a decimal string.
                    if(firstId.equals("0")) {
                        GameContext.getInstance().player.equipSlot5 = String.valueOf(item.getTimeStamp());
                        // The equipment copy always has count 1, carries the source's level and
                        // slot-one value, and keeps its timestamp, so equipItem can later find it
                        // by timestamp.
                        Record copy = null;
                        copy = Record.createRecord(item.getData());
                        copy.setTimeStamp(item.getTimeStamp());
                        copy.setGroup(1);
                        copy.onCountChanged(((EquipRecord)item).getLevel());
                        copy.onTypeChanged(((EquipRecord)item).getSlotOne());
                        GameContext.getInstance().player.equipment.addElement(copy);
                        applyItemStats(item, 1);
                        // A stack loses one piece; the last piece is removed from the bag instead.
                        if (item.getGroup() > 1) {
                            item.setGroup(item.getGroup() - 1);
                        } else {
                            // itemsReady is lowered around the removal, and the cursor returns to
                            // the top so selectedRow + scrollOffset cannot point past the shrunk
                            // bag.
                            gameCanvas.itemsReady = false;
                            resetCursor();
                            GameContext.getInstance().player.items.removeElement(item);
                            gameCanvas.itemsReady = true;
                        }
                    } else if(secondId.equals("0")) {
                        GameContext.getInstance().player.equipSlot5Alt = String.valueOf(item.getTimeStamp());
                        Record copy = null;
                        copy = Record.createRecord(item.getData());
                        copy.setTimeStamp(item.getTimeStamp());
                        copy.setGroup(1);
                        copy.onCountChanged(((EquipRecord)item).getLevel());
                        copy.onTypeChanged(((EquipRecord)item).getSlotOne());
                        GameContext.getInstance().player.equipment.addElement(copy);
                        applyItemStats(item, 1);
                        if (item.getGroup() > 1) {
                            item.setGroup(item.getGroup() - 1);
                        } else {
                            gameCanvas.itemsReady = false;
                            resetCursor();
                            GameContext.getInstance().player.items.removeElement(item);
                            gameCanvas.itemsReady = true;
                        }
                    } else {
                        // both slots taken: the second moves to the first, the new item replaces the old first
                        GameContext.getInstance().player.equipSlot5 = GameContext.getInstance().player.equipSlot5Alt;
                        String movedId = GameContext.getInstance().player.equipSlot5;
                        secondId = GameContext.getInstance().player.equipSlot5Alt;
                        equipItem(item, firstId, slot, index);
                    }
                } else if(slot.equals("6")) {
                    String firstId = GameContext.getInstance().player.equipSlot6;
                    String secondId = GameContext.getInstance().player.equipSlot6Alt;
                    if(firstId.equals("0")) {
                        GameContext.getInstance().player.equipSlot6 = String.valueOf(item.getTimeStamp());
                        Record copy = null;
                        copy = Record.createRecord(item.getData());
                        copy.setTimeStamp(item.getTimeStamp());
                        copy.setGroup(1);
                        copy.onCountChanged(((EquipRecord)item).getLevel());
                        copy.onTypeChanged(((EquipRecord)item).getSlotOne());
                        GameContext.getInstance().player.equipment.addElement(copy);
                        applyItemStats(item, 1);
                        if (item.getGroup() > 1) {
                            item.setGroup(item.getGroup() - 1);
                        } else {
                            gameCanvas.itemsReady = false;
                            resetCursor();
                            GameContext.getInstance().player.items.removeElement(item);
                            gameCanvas.itemsReady = true;
                        }
                    } else if(secondId.equals("0")) {
                        GameContext.getInstance().player.equipSlot6Alt = String.valueOf(item.getTimeStamp());
                        Record copy = null;
                        copy = Record.createRecord(item.getData());
                        copy.setTimeStamp(item.getTimeStamp());
                        copy.setGroup(1);
                        copy.onCountChanged(((EquipRecord)item).getLevel());
                        copy.onTypeChanged(((EquipRecord)item).getSlotOne());
                        GameContext.getInstance().player.equipment.addElement(copy);
                        applyItemStats(item, 1);
                        if (item.getGroup() > 1) {
                            item.setGroup(item.getGroup() - 1);
                        } else {
                            gameCanvas.itemsReady = false;
                            resetCursor();
                            GameContext.getInstance().player.items.removeElement(item);
                            gameCanvas.itemsReady = true;
                        }
                    } else {
                        // Same shift as for slot 5: the second piece moves to the first position,
                        // and equipItem returns the old first piece to the bag.
                        GameContext.getInstance().player.equipSlot6 = GameContext.getInstance().player.equipSlot6Alt;
                        equipItem(item, firstId, slot, index);
                    }
                }
            } else {
                System.out.println("等级不够");
                // messageType 0 shows the level message for 30 paints.
                messageVisible = true;
                messageType = 0;
            }
        }

    }

    /**
     * Touch press only moves the selection; pointerReleased then confirms through onKey(8). It
     * first waits for any paint in progress, and it does not check inputEnabled.
     */
    public void pointerPressed(int x, int y) {
        while(rendering == 1) {
            try {
                Thread.currentThread();
                Thread.sleep(10L);
            } catch (Exception e) {
                ;
            }
        }
        handling = 1;
        int size = GameContext.getInstance().player.items.size();
        if(mode == 0) {
            // Hit box (116, 34, 16, 16) scrolls up by one row, the same way key 1 does in mode 0.
            if(ScreenDrawer.getInstance().isInRect(x, y, 116, 34, 16, 16)) {
                if(selectedRow > 0) {
                    --selectedRow;
                } else if(scrollOffset > 0) {
                    --scrollOffset;
                }
            }

            if(ScreenDrawer.getInstance().isInRect(x, y, 116, 153, 16, 16)) {
                // Moves the row down until row 2 or the last item, then scrolls while items remain
                // below. With 5 items, the row goes 0, 1, 2 and then the offset goes 0, 1, 2,
                // where index 4 is the last visible item.
                if(selectedRow < 2 && selectedRow < size - 1) {
                    ++selectedRow;
                } else if(scrollOffset < size - 3) {
                    ++scrollOffset;
                }
            }

            // Row bands are 15 pixels tall and 19 apart, starting at y 96; rows 1 and 2 respond
            // only when the bag holds that many items.
            if(x > 40 && x < 185 && y > 96 && y < 111) {
                selectedRow = 0;
                subOption = 0;
            }

            if(x > 40 && x < 185 && y > 115 && y < 130 && size > 1) {
                selectedRow = 1;
                subOption = 0;
            }

            if(x > 40 && x < 185 && y > 134 && y < 149 && size > 2) {
                selectedRow = 2;
                subOption = 0;
            }
        } else if(mode == 1) {
            // In the action menu, the three touch bands start 15 pixels lower for each
            // selectedRow, following the frame. Only subOption 0 to 2 can be reached by touch;
            // subOption 3 needs the keys.
            if(selectedRow == 0) {
                if(x > 173 && x < 213 && y > 96 && y < 111) {
                    subOption = 0;
                }

                if(x > 173 && x < 213 && y > 111 && y < 126) {
                    subOption = 1;
                }

                if(x > 173 && x < 213 && y > 126 && y < 141) {
                    subOption = 2;
                }
            } else if(selectedRow == 1) {
                if(x > 173 && x < 213 && y > 111 && y < 126) {
                    subOption = 0;
                }

                if(x > 173 && x < 213 && y > 126 && y < 141) {
                    subOption = 1;
                }

                if(x > 173 && x < 213 && y > 141 && y < 156) {
                    subOption = 2;
                }
            } else if(selectedRow == 2) {
                if(x > 173 && x < 213 && y > 126 && y < 141) {
                    subOption = 0;
                }

                if(x > 173 && x < 213 && y > 141 && y < 156) {
                    subOption = 1;
                }

                if(x > 173 && x < 213 && y > 156 && y < 171) {
                    subOption = 2;
                }
            }
        } else {
            // The two confirmation boxes select yes (confirmChoice 0) on the left or no (1) on the
            // right.
            if(x > 83 && x < 103 && y > 128 && y < 148) {
                confirmChoice = 0;
            }

            if(x > 138 && x < 158 && y > 128 && y < 148) {
                confirmChoice = 1;
            }
        }

        handling = 0;
    }

    /**
     * Each band hit in the current mode sends onKey(8), which acts on the row, option or choice
     * that pointerPressed just picked. Arrow hits do nothing on release.
     */
    public void pointerReleased(int x, int y) {
        while(rendering == 1) {
            try {
                Thread.currentThread();
                Thread.sleep(10L);
            } catch (Exception e) {
                ;
            }
        }
        handling = 1;
        if(mode == 0) {
            if(ScreenDrawer.getInstance().isInRect(x, y, 116, 34, 16, 16)) {
                ;
            }

            if(ScreenDrawer.getInstance().isInRect(x, y, 116, 153, 16, 16)) {
                ;
            }

            if(x > 40 && x < 185 && y > 96 && y < 111) {
                onKey(8);
            }

            if(x > 40 && x < 185 && y > 115 && y < 130) {
                onKey(8);
            }

            if(x > 40 && x < 185 && y > 134 && y < 149) {
                onKey(8);
            }
        } else if(mode == 1) {
            if(selectedRow == 0) {
                if(x > 173 && x < 213 && y > 96 && y < 111) {
                    onKey(8);
                }

                if(x > 173 && x < 213 && y > 111 && y < 126) {
                    onKey(8);
                }

                if(x > 173 && x < 213 && y > 126 && y < 141) {
                    onKey(8);
                }
            } else if(selectedRow == 1) {
                if(x > 173 && x < 213 && y > 111 && y < 126) {
                    onKey(8);
                }

                if(x > 173 && x < 213 && y > 126 && y < 141) {
                    onKey(8);
                }

                if(x > 173 && x < 213 && y > 141 && y < 156) {
                    onKey(8);
                }
            } else if(selectedRow == 2) {
                if(x > 173 && x < 213 && y > 126 && y < 141) {
                    onKey(8);
                }

                if(x > 173 && x < 213 && y > 141 && y < 156) {
                    onKey(8);
                }

                if(x > 173 && x < 213 && y > 156 && y < 171) {
                    onKey(8);
                }
            }
        } else {
            if(x > 83 && x < 103 && y > 128 && y < 148) {
                onKey(8);
            }

            if(x > 138 && x < 158 && y > 128 && y < 148) {
                onKey(8);
            }
        }

        handling = 0;
    }

    /**
     * Colour comes from field 99, which is the equipment level, or -1 for non-equipment. Levels 11
     * to 15 get fixed colours in both states; other values give grey when unselected and white
     * when selected. Example: an unselected potion yields "-1" and returns textColor.
     */
    private int getRarityColor(int row, int offset, boolean selected) {
        int color = 16777215;
        switch(Integer.parseInt(getItemField(99, row, offset))) {
        case -1:
            if(!selected) {
                color = textColor;
            } else {
                color = 16777215;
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
            if(!selected) {
                color = textColor;
            } else {
                color = 16777215;
            }
        }

        return color;
    }

    private int getSelectedIndex() {
        return selectedRow + scrollOffset;
    }

    /**
     * Reads field code field from the bag record at row + offset, and returns null for codes it
     * does not know. Codes 6 to 13 cast to EquipRecord, so they are valid only for equipment
     * records. Code 99 checks the type first and returns "-1" for non-equipment.
     */
    private String getItemField(int field, int row, int offset) {
        Record item = (Record)GameContext.getInstance().player.items.elementAt(row + offset);
        String value = null;
        switch(field) {
        case 0:
            value = item.getData();
            break;
        case 1:
            value = item.getDescription();
            break;
        case 2:
            value = String.valueOf(item.getGroup());
            break;
        case 3:
            value = item.getRawRecord();
            break;
        case 4:
            value = String.valueOf(item.getType());
            break;
        case 5:
            value = item.getLabel();
            break;
        case 6:
            // Stat pairs used by drawItemDetail and applyItemStats: 10 and 6 give attack min and
            // max, 11 and 7 defense, 12 and 8 magic attack, 13 and 9 magic defense.
            value = String.valueOf(((EquipRecord)item).getSlotTwo());
            break;
        case 7:
            value = String.valueOf(((EquipRecord)item).getSlotThree());
            break;
        case 8:
            value = String.valueOf(((EquipRecord)item).getSlotFour());
            break;
        case 9:
            value = String.valueOf(((EquipRecord)item).getSlotSix());
            break;
        case 10:
            value = String.valueOf(((EquipRecord)item).getSlotFive());
            break;
        case 11:
            value = String.valueOf(((EquipRecord)item).getSlotSeven());
            break;
        case 12:
            value = String.valueOf(((EquipRecord)item).getSlotNine());
            break;
        case 13:
            value = String.valueOf(((EquipRecord)item).getSlotEight());
            break;
        case 99:
            String type = getItemField(3, row, offset);
            if(!type.equals("1") && !type.equals("2") && !type.equals("3") && !type.equals("4") && !type.equals("5") && !type.equals("6")) {
                value = "-1";
            } else {
                value = String.valueOf(((EquipRecord)item).getLevel());
            }
            break;
        case 100:
            value = item.getIconPath();
        }

        return value;
    }

    /**
     * Returns the stack count of the bag record whose id is "951", or 0 when none exists. If
     * several records match, the last one counted wins.
     */
    private int countKeys() {
        int keys = 0;

        for(int i = 0; i < GameContext.getInstance().player.items.size(); ++i) {
            Record item = (Record)GameContext.getInstance().player.items.elementAt(i);
            if(item.getData().equals("951")) {
                keys = item.getGroup();
            }
        }

        return keys;
    }

    /**
     * For non-equipment, wraps the field-100 text to width 114; equipment yields an empty vector.
     */
    private Vector loadDetailLines() {
        String type = getItemField(3, selectedRow, scrollOffset);
        byte lineWidth = 114;
        Vector lines;
        if(!type.equals("1") && !type.equals("2") && !type.equals("3") && !type.equals("4") && !type.equals("5") && !type.equals("6")) {
            lines = ScreenDrawer.getInstance().wrapText(getItemField(100, selectedRow, scrollOffset), lineWidth);
        } else {
            lines = new Vector();
        }

        return lines;
    }

    /**
     * Must run before paint or input. It loads the five images, creates the yes/no labels and the
     * four-entry menu array, and snapshots the equipped slots for compareLoadout.
     */
    public void loadResources() {
        titleImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        flowerImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_FlowerPattern.bin");
        pointerImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
        useItemImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_useItem.bin");
        okCancelImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
        choiceLabels = new String[2];
        choiceLabels[1] = "否";
        choiceLabels[0] = "是";
        menuLabels = new String[4];
        saveLoadout();
    }

    // discards one of the selected item
    private void useSelectedItem() {
        // Requires pendingItems to be non-null outside battle; handleKey creates it before calling
        // here.
        Record item = null;
        long timeStamp = 0L;
        int index = getSelectedIndex();
        if(GameContext.getInstance().player.items.size() != 0) {
            item = (Record)GameContext.getInstance().player.items.elementAt(index);
            timeStamp = item.getTimeStamp();
            // In battle (gameState 2) nothing is removed; message 1 is shown instead.
            if(gameCanvas.gameState != 2) {
                if(item != null) {
                    addToList(timeStamp, pendingItems);
                    if (item.getGroup() > 1) {
                        item.setGroup(item.getGroup() - 1);
                    } else {
                        gameCanvas.itemsReady = false;
                        resetCursor();
                        GameContext.getInstance().player.items.removeElement(item);
                        gameCanvas.itemsReady = true;
                    }
                }
            } else {
                messageVisible = true;
                messageType = 1;
            }

        } else {
            // With an empty bag there is nothing to discard, so the panel returns to the list.
            System.out.println("No item to use.");
            mode = 0;
            return;
        }
    }

    /**
     * Skips the whole frame while input is being handled. Otherwise it marks rendering for the
     * duration and draws the list, then the action menu and detail in mode 1, or the menu and
     * discard prompt in mode 2.
     */
    public void paint(Graphics graphics) {
        if(handling != 1) {
            rendering = 1;
            switch(mode) {
            case 0:
                drawItemPage(graphics);
                break;
            case 1:
                drawItemPage(graphics);
                // Overlays need a selected item; with an empty bag only the list page is drawn.
                if(itemCount != 0) {
                    drawActionMenu(graphics);
                }

                if(detailOpen) {
                    drawItemDetail(graphics);
                    --detailTimer;
                }

                // The detail stays open for 30 paints after it opens, unless a back key press
                // closes it first.
                if(detailTimer == 0) {
                    detailOpen = false;
                    detailTimer = 30;
                }
                break;
            case 2:
                drawItemPage(graphics);
                if(itemCount != 0) {
                    drawActionMenu(graphics);
                    drawDiscardConfirm(graphics);
                }
            }

            rendering = 0;
        }
    }

    /**
     * Draws item details over a patterned backdrop. Box types 90 to 95 show a fixed description,
     * plus a luck line when the record's level is non-zero. Other non-equipment shows its
     * field-100 text. Equipment shows level, job and four min-max stat ranges.
     */
    private void drawItemDetail(Graphics graphics) {
        graphics.drawImage(flowerImage, panelX, panelY + 50, 20);
        byte lineHeight = 16;
        byte gap = 3;
        byte top = -68;
        String type = getItemField(3, selectedRow, scrollOffset);
        graphics.setClip(0, 0, 128, 160);
        if(!type.equals("1") && !type.equals("2") && !type.equals("3") && !type.equals("4") && !type.equals("5") && !type.equals("6")) {
            if(type.equals("90") || type.equals("91") || type.equals("92") || type.equals("93") || type.equals("95") || type.equals("94")) {
                // Casts to EquipRecord, so box-type records must be EquipRecord instances.
                int luck = ((EquipRecord)GameContext.getInstance().player.items.elementAt(selectedRow + scrollOffset)).getLevel();
                String description = "";
                String luckText = "";
                int descriptionOffset = 0;
                if(type.equals("90")) {
                    description = "可换取经验值的神秘天书";
                } else if(type.equals("91")) {
                    description = "可换取装备的神奇宝箱";
                } else if(type.equals("92")) {
                    description = "可换取装备的宝箱";
                } else if(type.equals("93")) {
                    description = "可以维持豹子生命力的神奇宝物";
                } else if(type.equals("94")) {
                    description = "瞬间将怪物击倒的神秘道具";
                } else if(type.equals("95")) {
                    description = "可用来开启上锁的道具";
                }

                // Example: luck 0 leaves the luck text empty and draws the description at y 65;
                // luck 3 shows the luck line at y 65 and moves the description 20 pixels down to y
                // 85.
                if(luck == 0) {
                    luckText = "";
                } else {
                    luckText = String.valueOf((new StringBuffer()).append(" 幸运+ ").append(luck).toString());
                    descriptionOffset = 20;
                }

                ScreenDrawer.getInstance().drawText(graphics, luckText, panelX + 5, panelY + 60, 16776960, 20);
                ScreenDrawer.getInstance().drawWrappedText(graphics, description, 7, panelX + 5, panelY + 60 + descriptionOffset, 16776960, 20);
            } else {
                String description = getItemField(100, selectedRow, scrollOffset);
                ScreenDrawer.getInstance().drawWrappedText(graphics, description, 8, panelX + 5, panelY + 60, 16777215, 20);
            }
        } else {
            // With top -68 and panelY 5, the first row sits at y 65; the job value uses top + 112
            // + 16, which is the same y 65.
            ScreenDrawer.getInstance().drawText(graphics, "等级", panelX + 7 - 2, panelY + top + 128, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, getItemField(4, selectedRow, scrollOffset), panelX + 12 + 30, panelY + top + 128, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, "职业", panelX + 5 + 70 - 5, panelY + top + 128, 16777215, 20);
            String jobText = null;
            // Field 5 is "1" or "2" for the two jobs; anything else shows a third label.
            if(getItemField(5, selectedRow, scrollOffset).equals("1")) {
                jobText = "战";
            } else if(getItemField(5, selectedRow, scrollOffset).equals("2")) {
                jobText = "法";
            } else {
                jobText = "无";
            }

            ScreenDrawer.getInstance().drawText(graphics, jobText, panelX + 5 + 70 + 35, panelY + top + 112 + lineHeight, 16777215, 20);
            // Attack, defense, magic attack and magic defense rows show min - max from the field
            // pairs 10/6, 11/7, 12/8 and 13/9, on rows 16 pixels apart at y 81 and 97.
            ScreenDrawer.getInstance().drawText(graphics, "攻击", panelX + 7 - 2, panelY + top + 128 + lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, getItemField(10, selectedRow, scrollOffset), panelX + 30 + 6, panelY + top + 128 + lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, "-", panelX + gap + 12 + 35 - 10 + 6, panelY + top + 128 + lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, getItemField(6, selectedRow, scrollOffset), panelX + gap + 18 + 40 - 10 + 6, panelY + top + 128 + lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, "防御", panelX + 5 + 70 - 8, panelY + top + 128 + lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, getItemField(11, selectedRow, scrollOffset), panelX + 70 + 30, panelY + top + 128 + lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, "-", panelX + gap + 70 + 35 + 2, panelY + top + 128 + lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, getItemField(7, selectedRow, scrollOffset), panelX + gap + 4 + 70 + 40, panelY + top + 128 + lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, "魔攻", panelX + 7 - 2, panelY + top + 128 + 2 * lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, getItemField(12, selectedRow, scrollOffset), panelX + 30 + 6, panelY + top + 128 + 2 * lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, "-", panelX + gap + 12 + 35 - 10 + 6, panelY + top + 128 + 2 * lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, getItemField(8, selectedRow, scrollOffset), panelX + gap + 18 + 40 - 10 + 6, panelY + top + 128 + 2 * lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, "魔防", panelX + 70 - 3, panelY + top + 128 + 2 * lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, getItemField(13, selectedRow, scrollOffset), panelX + 70 + 30, panelY + top + 128 + 2 * lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, "-", panelX + gap + 70 + 35 + 2, panelY + top + 128 + 2 * lineHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(graphics, getItemField(9, selectedRow, scrollOffset), panelX + gap + 4 + 70 + 40, panelY + top + 128 + 2 * lineHeight, 16777215, 20);
        }

    }

    // direction 1 adds the item's stats to the player, 2 removes them
    private void applyItemStats(Record item, int direction) {
        // The slot getters pair as in getItemField: five and two for attack, seven and three for
        // defense, nine and four for magic attack, eight and six for magic defense. Equip and
        // unequip must use the same item values so the totals return to where they were.
        if(direction == 1) {
            GameContext.getInstance().player.attackMin += ((EquipRecord)item).getSlotFive();
            GameContext.getInstance().player.attackMax += ((EquipRecord)item).getSlotTwo();
            GameContext.getInstance().player.defenseMin += ((EquipRecord)item).getSlotSeven();
            GameContext.getInstance().player.defenseMax += ((EquipRecord)item).getSlotThree();
            GameContext.getInstance().player.magicAttackMin += ((EquipRecord)item).getSlotNine();
            GameContext.getInstance().player.magicAttackMax += ((EquipRecord)item).getSlotFour();
            GameContext.getInstance().player.magicDefenseMin += ((EquipRecord)item).getSlotEight();
            GameContext.getInstance().player.magicDefenseMax += ((EquipRecord)item).getSlotSix();
        } else if(direction == 2) {
            GameContext.getInstance().player.attackMin -= ((EquipRecord)item).getSlotFive();
            GameContext.getInstance().player.attackMax -= ((EquipRecord)item).getSlotTwo();
            GameContext.getInstance().player.defenseMin -= ((EquipRecord)item).getSlotSeven();
            GameContext.getInstance().player.defenseMax -= ((EquipRecord)item).getSlotThree();
            GameContext.getInstance().player.magicAttackMin -= ((EquipRecord)item).getSlotNine();
            GameContext.getInstance().player.magicAttackMax -= ((EquipRecord)item).getSlotFour();
            GameContext.getInstance().player.magicDefenseMin -= ((EquipRecord)item).getSlotEight();
            GameContext.getInstance().player.magicDefenseMax -= ((EquipRecord)item).getSlotSix();
        }

    }

    /**
     * Applies one key press to the current mode. Presses are dropped while a dialog is open, while
     * a message is showing or while input is locked. Keys 1 and 6 move the cursor, 2 and 5 switch
     * the yes/no choice, -6 and 8 confirm, and -7 backs out.
     */
    public void handleKey(int key) {
        int size = GameContext.getInstance().player.items.size();
        if(this.gameCanvas.dialogOpen) {
            return;
        }

        if(messageVisible) {
            return;
        }

        if(gameCanvas.inputLocked) {
            return;
        }
        switch(key) {
        case -7:
            // A back key press while the detail is open only closes it and leaves everything else
            // untouched.
            if(detailOpen) {
                mode = 1;
                detailOpen = false;
                break;
            }

            if(mode == 2) {
                mode = 1;
            } else if(mode == 1) {
                mode = 0;
            } else {
                gameCanvas.nextScreen = -1;
            }

            // state 2: in battle
            if(gameCanvas.gameState == 2) {
                gameCanvas.battle.handleItemKey(key, (Record)null);
            } else {
                // A non-empty list is submitted and an empty one is dropped to null. The bag-full
                // screen (nextScreen 28) is reached only when no list exists and the bag holds
                // more than 20 items.
                if(pendingItems != null) {
                    if(pendingItems.size() != 0) {
                        GameContext.getInstance().submitUsedItems(pendingItems);
                    } else {
                        pendingItems = null;
                    }
                } else if(GameContext.getInstance().player.items.size() > 20) {
                    gameCanvas.nextScreen = 28;
                    gameCanvas.bagFull = true;
                }

                if(compareLoadout() == -1) {
                    GameContext.getInstance().syncEquipment();
                }
            }
            break;
        case -6:
        case 8:
            switch(mode) {
            // Opening the menu starts on its first entry and resets the discard prompt to no.
            case 0:
                mode = 1;
                subOption = 0;
                confirmChoice = 1;
                break;
            case 1:
                currentType = getItemField(3, selectedRow, scrollOffset);
                // The subOption cases follow the label order set in drawActionMenu for non-box
                // types: describe, use or equip, discard, cancel.
                if(!currentType.equals("90") && !currentType.equals("91") && !currentType.equals("92")) {
                    switch(subOption) {
                    case 0:
                        detailOpen = true;
                        break;
                    case 1:
                        if(GameContext.getInstance().player.items.size() > 0) {
                            // pendingItems must exist before resetSelection, since that method
                            // adds to it without a null check.
                            if(pendingItems == null) {
                                pendingItems = new Vector();
                            }

                            mode = 0;
                            resetSelection();
                        }
                        break;
                    case 2:
                        // Discarding is refused in battle with message 1, and the panel drops back
                        // to the list.
                        if(gameCanvas.gameState != 2) {
                            mode = 2;
                        } else {
                            messageVisible = true;
                            messageType = 1;
                            mode = 0;
                        }
                        break;
                    case 3:
                        mode = 0;
                        break;
                    default:
                        return;
                    }
                } else {
                    // Box branch: reads the selected record's id, timestamp and level. The level
                    // cast requires an EquipRecord. The stack size goes to linkInfo for the later
                    // dialog.
                    Record item = (Record)GameContext.getInstance().player.items.elementAt(getSelectedIndex());
                    String itemId = item.getData();
                    long timeStamp = item.getTimeStamp();
                    int level = ((EquipRecord)item).getLevel();
                    gameCanvas.linkInfo.itemCount = item.getGroup();
                    switch(subOption) {
                    case 0:
                        detailOpen = true;
                        break;
                    case 1:
                        if(gameCanvas.dialogOpen) {
                            return;
                        }
                        mode = 0;
                        String question = "";
                        String target = "";
                        if(currentType.equals("90")) {
                            // Type 90 needs two keys; with fewer, message 8 shows and no dialog
                            // opens.
                            if(countKeys() < 2) {
                                messageVisible = true;
                                messageType = 8;
                                break;
                            }
                            // With a linked role, the confirm dialog opens and input is disabled
                            // until it closes; without one, message 6 is shown instead.
                            if(gameCanvas.linkInfo.linkedRoles.size() != 0) {
                                question = "你要使用２把钥匙";
                                target = "打开传世天书吗";
                                gameCanvas.keysNeeded = 2;
                                gameCanvas.showConfirm(timeStamp, itemId, question, target, String.valueOf(level));
                                gameCanvas.inputEnabled = false;
                                gameCanvas.dialogOpen = true;
                                break;
                            }
                            gameCanvas.inputEnabled = true;
                            messageType = 6;
                            messageVisible = true;
                            break;
                        }

                        if(itemId.equals("921")) {
                            messageVisible = true;
                            messageType = 7;
                            break;
                        }

                        // Key cost by id: 911 needs 4, 912 needs 2 and 913 needs 1; any other id
                        // needs 0, so the check below passes. Example: id 912 with one key gives 1
                        // < 2, which shows message 8.
                        int keysNeeded = 0;
                        String boxName = "";
                        if(itemId.equals("911")) {
                            keysNeeded = 4;
                            boxName = "神秘宝箱";
                        } else if(itemId.equals("912")) {
                            keysNeeded = 2;
                            boxName = "赤金宝箱";
                        } else if(itemId.equals("913")) {
                            keysNeeded = 1;
                            boxName = "白银宝箱";
                        }

                        if(countKeys() < keysNeeded) {
                            messageVisible = true;
                            messageType = 8;
                            break;
                        }

                        if(gameCanvas.linkInfo.linkedRoles.size() != 0) {
                            gameCanvas.keysNeeded = keysNeeded;
                            question = String.valueOf((new StringBuffer()).append("你要使用").append(keysNeeded).append("把钥匙").toString());
                            target = String.valueOf((new StringBuffer()).append("打开").append(boxName).append("吗").toString());
                            gameCanvas.linkInfo.itemId = itemId;
                            gameCanvas.showConfirm(timeStamp, itemId, question, target, String.valueOf(level));
                            gameCanvas.inputEnabled = false;
                            gameCanvas.dialogOpen = true;
                        } else {
                            gameCanvas.inputEnabled = true;
                            messageType = 6;
                            messageVisible = true;
                        }
                        break;
                    case 2:
                        if(gameCanvas.dialogOpen) {
                            return;
                        }

                        if(gameCanvas.linkInfo.linkedRoles.size() != 0) {
                            // Sends request 80 with the numeric item id and the bag index, only
                            // when a linked role exists.
                            gameCanvas.requestItemAction(80, Integer.parseInt(itemId), this.getSelectedIndex());
                        } else {
                            messageType = 6;
                            messageVisible = true;
                        }

                        mode = 0;
                        break;
                    case 3:
                        if(gameCanvas.gameState != 2) {
                            mode = 2;
                        } else {
                            messageVisible = true;
                            messageType = 1;
                            mode = 0;
                        }
                        break;
                    default:
                        return;
                    }
                }
                break;
            case 2:
                // Yes discards one of the selected item and returns to the list; no goes back to
                // the action menu.
                if(confirmChoice == 0) {
                    if(pendingItems == null) {
                        pendingItems = new Vector();
                    }

                    useSelectedItem();
                    mode = 0;
                } else {
                    mode = 1;
                }
            }
            break;
        case 1:
            if(mode == 0) {
                if(selectedRow > 0) {
                    --selectedRow;
                } else if(scrollOffset > 0) {
                    --scrollOffset;
                }
            } else if(mode == 1) {
                // Wraps upward, so from entry 0 the cursor moves to entry 3.
                --subOption;
                if(subOption < 0) {
                    subOption = menuLabels.length - 1;
                }
            }
            break;
        case 2:
            // Left and right move only the discard prompt choice, wrapping over its two labels.
            if(mode == 2) {
                --confirmChoice;
                if(confirmChoice < 0) {
                    confirmChoice = choiceLabels.length - 1;
                }
            }
            break;
        case 5:
            if(mode == 2) {
                ++confirmChoice;
                if(confirmChoice > choiceLabels.length - 1) {
                    confirmChoice = 0;
                }
            }
            break;
        case 6:
            if(mode == 0) {
                if(selectedRow < 2 && selectedRow < size - 1) {
                    ++selectedRow;
                } else if(scrollOffset < size - 3) {
                    ++scrollOffset;
                }
            } else if(mode == 1) {
                ++subOption;
                if(subOption > menuLabels.length - 1) {
                    subOption = 0;
                }
            }
        }

    }

    /**
     * Puts item into slot, after taking out whatever equippedId points to. The previous equipment
     * record is looked up by timestamp before the new copy is added, so the lookup cannot pick the
     * new copy. The previous record's stats are then removed, and it returns to the bag.
     * equippedId must be "0" or a numeric timestamp string.
     */
    private void equipItem(Record item, String equippedId, String slot, int index) {
        if(!equippedId.equals("0")) {
            int equipmentSize = GameContext.getInstance().player.equipment.size();
            Record previous = null;

            for(int i = 0; i < equipmentSize; ++i) {
                if(((Record)GameContext.getInstance().player.equipment.elementAt(i)).getTimeStamp() == Long.parseLong(equippedId)) {
                    previous = (Record)GameContext.getInstance().player.equipment.elementAt(i);
                    break;
                }
            }

            // setSlotId writes the second position for slots 5 and 6. For those, the caller has
            // already moved the old second piece into the first position.
            setSlotId(slot, item);
            Record copy = null;
            copy = Record.createRecord(item.getData());
            copy.setTimeStamp(item.getTimeStamp());
            copy.setGroup(1);
            copy.onCountChanged(((EquipRecord)item).getLevel());
            copy.onTypeChanged(((EquipRecord)item).getSlotOne());
            GameContext.getInstance().player.equipment.addElement(copy);
            applyItemStats(item, 1);
            if (item.getGroup() > 1) {
                item.setGroup(item.getGroup() - 1);
            } else {
                gameCanvas.itemsReady = false;
                resetCursor();
                GameContext.getInstance().player.items.removeElement(item);
                gameCanvas.itemsReady = true;
            }
            // the replaced item goes back into the bag
            if(previous != null) {
                GameContext.getInstance().player.equipment.removeElement(previous);
                applyItemStats(previous, 2);
                int itemsSize = GameContext.getInstance().player.items.size();
                int found = 0;
                int foundIndex = -1;
                int foundCount = 0;

                for(int i = 0; i < itemsSize; ++i) {
                    long stamp = ((Record)GameContext.getInstance().player.items.elementAt(i)).getTimeStamp();
                    if(previous.getTimeStamp() == stamp) {
                        found = 1;
                        foundIndex = i;
                        foundCount = ((Record)GameContext.getInstance().player.items.elementAt(i)).getGroup();
                        break;
                    }
                }

                if(found == 1) {
                    ((Record)GameContext.getInstance().player.items.elementAt(foundIndex)).setGroup(foundCount + 1);
                } else {
                    gameCanvas.itemsReady = false;
                    resetCursor();
                    GameContext.getInstance().player.items.addElement(previous);
                    gameCanvas.itemsReady = true;
                }
            }
        } else {
            setSlotId(slot, item);
            Record copy = null;
            copy = Record.createRecord(item.getData());
            copy.setTimeStamp(item.getTimeStamp());
            copy.setGroup(1);
            copy.onCountChanged(((EquipRecord)item).getLevel());
            copy.onTypeChanged(((EquipRecord)item).getSlotOne());
            GameContext.getInstance().player.equipment.addElement(copy);
            applyItemStats(item, 1);
            if (item.getGroup() > 1) {
                item.setGroup(item.getGroup() - 1);
            } else {
                gameCanvas.itemsReady = false;
                resetCursor();
                GameContext.getInstance().player.items.removeElement(item);
                gameCanvas.itemsReady = true;
            }
        }

    }

    /**
     * Copies the eight slot strings; later reassignment of the player's fields does not change
     * this snapshot.
     */
    private void saveLoadout() {
        slot1Id = GameContext.getInstance().player.equipSlot1;
        slot4Id = GameContext.getInstance().player.equipSlot4;
        slot2Id = GameContext.getInstance().player.equipSlot2;
        slot3Id = GameContext.getInstance().player.equipSlot3;
        slot6Id = GameContext.getInstance().player.equipSlot6;
        slot6AltId = GameContext.getInstance().player.equipSlot6Alt;
        slot5Id = GameContext.getInstance().player.equipSlot5;
        slot5AltId = GameContext.getInstance().player.equipSlot5Alt;
    }

    /**
     * Writes the item's timestamp into the slot named by slot. Slots 5 and 6 write their second
     * position, so callers must have freed it first. Unknown slot strings change nothing.
     */
    private void setSlotId(String slot, Record item) {
        if(slot.equals("1")) {
            GameContext.getInstance().player.equipSlot1 = String.valueOf(item.getTimeStamp());
        } else if(slot.equals("2")) {
            GameContext.getInstance().player.equipSlot2 = String.valueOf(item.getTimeStamp());
        } else if(slot.equals("3")) {
            GameContext.getInstance().player.equipSlot3 = String.valueOf(item.getTimeStamp());
        } else if(slot.equals("4")) {
            GameContext.getInstance().player.equipSlot4 = String.valueOf(item.getTimeStamp());
        } else if(slot.equals("5")) {
            GameContext.getInstance().player.equipSlot5Alt = String.valueOf(item.getTimeStamp());
        } else if(slot.equals("6")) {
            GameContext.getInstance().player.equipSlot6Alt = String.valueOf(item.getTimeStamp());
        }

    }

    public void resetCursor() {
        selectedRow = 0;
        scrollOffset = 0;
    }

    /**
     * Waits in 10 ms sleeps for any paint in progress and blocks further paints while it runs. It
     * forwards the key only when the canvas allows input, so a key pressed while input is disabled
     * is lost.
     */
    public void onKey(int key) {
        while(rendering == 1) {
            try {
                Thread.currentThread();
                Thread.sleep(10L);
            } catch (Exception e) {
                ;
            }
        }
        handling = 1;
        if(this.gameCanvas.inputEnabled) {
            handleKey(key);
        }

        handling = 0;
    }

    // uses the selected item: learns a skill book, equips gear or drinks a potion
    private void resetSelection() {
        Record item = null;
        // Acts on the bag record at selectedRow + scrollOffset; with an empty bag it only returns
        // to the list.
        int index = getSelectedIndex();
        boolean blocked = false;
        if(GameContext.getInstance().player.items.size() != 0) {
            item = (Record)GameContext.getInstance().player.items.elementAt(index);
            int itemIndex = index;
            if(item != null) {
                int itemId = Integer.parseInt(item.getData());
                long timeStamp = item.getTimeStamp();
                // Ids 801 to 900 are handled here only when the raw record is "9". The book must
                // not be used in battle, the level must be high enough, and no known skill may
                // have a description equal to the book's title.
                if(itemId >= 801 && itemId <= 900) {
                    String skillName = ((ItemRecord)item).getTitle();
                    int requiredLevel = ((ItemRecord)item).getType();
                    if(item.getRawRecord().equals("9")) {
                        if(gameCanvas.gameState != 2) {
                            if(GameContext.getInstance().player.level >= requiredLevel) {
                                int known = 0;

                                for(int i = 0; i < GameContext.getInstance().player.skills.size(); ++i) {
                                    if(skillName.equals(((Skill)GameContext.getInstance().player.skills.elementAt(i)).getDescription())) {
                                        known = 1;
                                        break;
                                    }
                                }

                                // The book is consumed and logged in pendingItems; request 21 then
                                // sends the skill name with the session ids. The message text is
                                // set directly, which works through drawMessage's default branch.
                                if(known == 0) {
                                    addToList(timeStamp, pendingItems);
                                    if (item.getGroup() > 1) {
                                        item.setGroup(item.getGroup() - 1);
                                    } else {
                                        gameCanvas.itemsReady = false;
                                        resetCursor();
                                        GameContext.getInstance().player.items.removeElement(item);
                                        gameCanvas.itemsReady = true;
                                    }

                                    NetClient.getInstance().send(21, GameContext.getInstance().session.userId, GameContext.getInstance().session.roleId, GameContext.getInstance().session.serverId, skillName, null, null, GameContext.getInstance().session);
                                    messageTitle = "你学会了技能";
                                    messageText = item.getDescription();
                                    messageVisible = true;
                                } else {
                                    messageType = 2;
                                    messageVisible = true;
                                }
                            } else {
                                System.out.println("等级不够");
                                messageType = 0;
                                messageVisible = true;
                            }
                        } else {
                            messageType = 4;
                            messageVisible = true;
                            // blocked sends a battle-blocked book down the message branch below,
                            // so it is not treated as a consumable.
                            blocked = true;
                        }
                    }
                } else if(itemId >= 1 && itemId <= 100 || itemId >= 201 && itemId <= 300 || itemId >= 401 && itemId <= 500 || itemId >= 601 && itemId <= 700) {
                    if(gameCanvas.gameState != 2) {
                        useItem(item, itemIndex);
                    } else {
                        messageType = 5;
                        messageVisible = true;
                    }
                }
            }

            // Ids 901 to 999 show message 3, and ids above 1000 show a direct text. The else
            // branch handles unblocked ids 801 to 900 as consumables keyed by raw record "7" or
            // "8".
            if(item == null || Integer.parseInt(item.getData()) < 801 || Integer.parseInt(item.getData()) > 900 || blocked) {
                if(item != null && Integer.parseInt(item.getData()) >= 901 && Integer.parseInt(item.getData()) <= 999) {
                    messageVisible = true;
                    messageType = 3;
                } else if(item != null && Integer.parseInt(item.getData()) > 1000) {
                    messageTitle = "任务道具无法使用";
                    messageText = "";
                    messageVisible = true;
                }
            } else {
                String kind = item.getRawRecord();
                long stamp = item.getTimeStamp();
                // Raw record "7" restores HP by the record's price value, capped at max. Example:
                // hp 80, max 100 and amount 50 give 130, which is capped to 100.
                if(kind.equals("7")) {
                    if(gameCanvas.gameState == 2) {
                        // In battle the use is logged in battle.usedItems; outside it, in
                        // pendingItems.
                        addToList(stamp, gameCanvas.battle.usedItems);
                    } else {
                        addToList(stamp, pendingItems);
                    }

                    if (item.getGroup() > 1) {
                        item.setGroup(item.getGroup() - 1);
                    } else {
                        gameCanvas.itemsReady = false;
                        resetCursor();
                        GameContext.getInstance().player.items.removeElement(item);
                        gameCanvas.itemsReady = true;
                    }

                    // The record was removed from the bag above, but this reference is still held,
                    // so the amount can be read afterwards.
                    int amount = ((ItemRecord)item).getPrice();
                    int hp = GameContext.getInstance().player.getHp();
                    int maxHp = GameContext.getInstance().player.getMaxHp();
                    hp += amount;
                    if(hp >= maxHp) {
                        hp = maxHp;
                    }

                    GameContext.getInstance().player.setHp(hp);
                } else if(kind.equals("8")) {
                    if (this.gameCanvas.gameState == 2) {
                        addToList(stamp, gameCanvas.battle.usedItems);
                    } else {
                        addToList(stamp, pendingItems);
                    }

                    if (item.getGroup() > 1) {
                        item.setGroup(item.getGroup() - 1);
                    } else {
                        gameCanvas.itemsReady = false;
                        resetCursor();
                        GameContext.getInstance().player.items.removeElement(item);
                        gameCanvas.itemsReady = true;
                    }

                    int amount = ((ItemRecord)item).getStock();
                    int mp = GameContext.getInstance().player.getMp();
                    int maxMp = GameContext.getInstance().player.getMaxMp();
                    mp += amount;
                    if(mp > maxMp) {
                        mp = maxMp;
                    }

                    GameContext.getInstance().player.setMp(mp);
                }

                // In battle, the battle is told the item was used with key -6, and nextScreen -1
                // is set.
                if(gameCanvas.gameState == 2) {
                    this.gameCanvas.battle.handleItemKey(-6, item);
                    gameCanvas.nextScreen = -1;
                }
            }

        } else {
            System.out.println("No item to use.");
            this.mode = 0;
        }
    }

    // entries are {timeStamp, count}; an updated entry moves to the end
    private void addToList(long timeStamp, Vector list) {
        // Example: with [{5,1}, {9,2}], adding 5 gives [{9,2}, {5,2}]. The loop breaks right after
        // moving the entry, so the size read before the loop is never used on the changed list.
        // list must be non-null.
        int size = list.size();
        if(size != 0) {
            boolean found = false;

            for(int i = 0; i < size; ++i) {
                long[] entry = (long[])list.elementAt(i);
                if(entry[0] == timeStamp) {
                    ++entry[1];
                    list.removeElementAt(i);
                    list.addElement(entry);
                    found = true;
                    break;
                }
            }

            if(!found) {
                long[] entry = new long[]{timeStamp, 1L};
                list.addElement(entry);
            }
        } else {
            long[] entry = new long[]{timeStamp, 1L};
            list.addElement(entry);
        }

    }
}
