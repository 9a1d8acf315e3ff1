/*
 * Drives two menu screens on a 128x160 canvas: a store list whose rows can be checked and bought
 * together, and a pet detail view that feeds the selected pet or offers to buy feed. enterScreen
 * loads the images and resets the cursor, paint draws the active screen each frame, and
 * handleCommand passes key codes to handleKey. Painting and key handling share the host's
 * shelfPainting and shelfBusy flags, so a key is applied only between frames and a frame is
 * skipped while a key is handled. Requests go through CommandQueue with this object as listener,
 * and onResponse merges returned items into the player's inventory and raises tips on the host.
 */
package app.shop.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.net.ResponseListener;
import app.net.PacketWriter;
import app.net.PacketReader;
import app.draw.GameConfig;
import app.draw.ScreenDrawer;
import app.game.GameWorld;
import app.game.entity.Record;
import app.command.CommandQueue;
import app.protocol.ProtocolCodes;
import prirevel.GameCanvasView;

/**
 * 商城界面控制器
 *
 * 77 - 手机商城：勾选物品后确认购买
 * 78 - 豹魔石：豹子详情，使用道具 "931" 喂养，没有时弹框询问是否购买
 */
public class ShopScreen implements ResponseListener {

    // ===== 界面常量 =====
    private static final int VISIBLE_ITEMS = 2;   // 道具列表最大可见行数
    private static final int VISIBLE_ENTRIES = 2; // 商城条目最大可见行数
    private static final int VISIBLE_PETS = 2;    // 豹子列表最大可见行数
    /**
     * Row pitch for every list: row i is drawn at the list's base y plus i * 19, so the second
     * visible row sits 19 pixels below the first.
     */
    private static final int LINE_HEIGHT = 19;

    private static final int TEXT_COLOR_HEADER = 14145495;
    private static final int TEXT_COLOR_CURSOR = 16776960;

    // ===== 网络请求类型 =====
    private static final int SHOP_BUY_ITEM = 117;
    /**
     * Command codes written by setCommand in sendRequest and matched against the first byte of
     * each reply in onResponse.
     */
    private static final int SHOP_BUY_CART = 106;
    private static final int SHOP_USE_ITEM = 109;

    // ===== 界面资源 =====
    private GameCanvasView game = null;
    /**
     * Images are loaded by enterScreen from bundled resource files and dropped by releaseImages;
     * buttonImage feeds the bottom indicator bar and frameImage the title banner.
     */
    private Image patternImage = null;
    private Image buttonImage = null;
    private Image pointerImage = null;
    private Image extraImage = null;
    private Image frameImage = null;

    // ===== 界面状态 =====
    private int screenId = -1;   // 当前主界面
    /**
     * Set by enterScreen; drawItemList shows the spending total only while it equals 150.
     */
    private int subState = -1;  // 当前操作状态
    /**
     * Row of the cursor inside the visible window, from 0 to the visible row count minus one;
     * selectedIndex adds scrollOffset to get the list index.
     */
    private int cursor = 0;          // 当前光标位置 (0-based)
    private int scrollOffset = 0;          // 滚动偏移
    /**
     * These counts are refreshed by the draw methods on every frame, so handleKey bounds the
     * cursor with the sizes seen in the last painted frame.
     */
    private int itemCount;         // 道具列表总项数
    private int entryCount;        // 商城条目总项数
    private int petCount;          // 豹子列表总项数
    private boolean confirmOpen;        // 确认弹框是否显示
    /**
     * Set to 0 by the left key and 1 by the right key while the dialog is open, and reset to 0
     * after every confirmation.
     */
    private int dialogChoice;        // 确认弹框光标 (0=否, 1=是)
    private String[] dialogOptions;    // 确认弹框选项
    /**
     * Advanced once per frame while the connecting text is drawn and wrapped back to 0 at 10.
     */
    private int blinkTick;        // 提示闪烁计数器

    // ===== 消息显示 =====
    private boolean showMessage = false;
    /**
     * Frames left for the current message; paint counts it down only while showMessage is set and
     * restores 30 when it reaches 0.
     */
    private int messageTimer = TIME_MESSAGE_DISPLAY;
    private int messageIndex = -1;

    /**
     * While true, handleCommand drops every key and paint overlays message 4 on top of the screen.
     */
    private boolean connecting = false;

    /**
     * Offsets added to most draw coordinates; enterScreen resets both to 0.
     */
    private int originX = 0;
    private int originY = 0;

    private static final int TIME_MESSAGE_DISPLAY = 30;

    public ShopScreen(GameCanvasView game) {
        this.game = game;
    }

    /**
     * Linear search of a vector of Record objects, true when any record's getData text equals
     * name; an empty vector gives false.
     */
    private boolean containsName(Vector vector, String name) {
        for (int i = 0; i < vector.size(); i++) {
            if (((Record) vector.elementAt(i)).getData().equals(name)) return true;
        }
        return false;
    }

    /**
     * Drops the image references and the dialog labels and asks for a collection; enterScreen must
     * run again before the next paint, since the draw methods read these fields.
     */
    public void releaseImages() {
        buttonImage = null;
        pointerImage = null;
        extraImage = null;
        frameImage = null;
        patternImage = null;
        dialogOptions = null;
        System.gc();
    }

    /**
     * Clears the host reference, so paint and handleKey cannot be called afterwards.
     */
    public void release() {
        game = null;
        System.gc();
    }


    /**
     * Draws the panel and a two-line message chosen by msgType from a fixed table of texts for
     * codes 0 to 14, placed at a fixed offset from the origin.
     */
    private void drawMessage(Graphics graphics, int msgType) {
        int panelX = originX + 4;  // 消息提示窗口的X坐标
        int panelY = originY + 56;  // 消息提示窗口的Y坐标
        int textStartX = 9;  // 文本起始X坐标
        int textStartY = 20 - 9;  // 文本起始Y坐标
        String line1 = null;
        String line2 = null;

        ScreenDrawer.getInstance().drawPanel(graphics);  // 绘制消息提示窗口
        switch (msgType) {
            case 0:
                line1 = "尚未在传世中开";
                line2 = "通手机互通功能";
                break;
            case 1:
                line1 = "你的元宝不足，";
                line2 = "购买失败。";
                break;
            case 2:
                line1 = "网络连接失败，";
                line2 = "元宝没有花出去";
                break;
            case 3:
                line1 = "道具栏已满，";
                line2 = "无法完成本次购买";
                break;
            case 4:
                line1 = "网络连接中";
                line2 = "...";
                break;
            case 5:
                line1 = "道具购买成功，";
                line2 = "请查收道具";
                break;
            case 6:
                line1 = "订购信息已发送，";
                line2 = "网络信息处理中";
                break;
            case 7:
                line1 = "上传信息已发送，";
                line2 = "网络信息处理中";
                break;
            case 8:
                line1 = "今天的喂豹次数已达";
                line2 = "３次，请改天喂养";
                break;
            case 9:
                line1 = "没有购买成功";
                line2 = "";
                break;
            case 10:
                line1 = "元宝数量不足";
                line2 = "";
                break;
            case 11:
                line1 = "用户不存在";
                line2 = "";
                break;
            case 12:
                line1 = "TargetID不匹配";
                line2 = "";
                break;
            case 13:
                line1 = "其他错误";
                line2 = "";
                break;
            case 14:
                line1 = "豹子已死亡";
                line2 = "无法喂养";
                break;
        }

        ScreenDrawer.getInstance().drawText(graphics, line1, panelX + textStartX, panelY + textStartY - 2, TEXT_COLOR_HEADER, 20);

        // The connecting text "..." blinks: it is drawn only on even ticks, so with the wrap at 10
        // it shows on ticks 0, 2, 4, 6 and 8.
        if (line2.equals("...")) {
            if (blinkTick % 2 == 0) {
                graphics.setClip(0, 0, 128, 160);
                ScreenDrawer.getInstance().drawText(graphics, line2, panelX + textStartX, panelY + textStartY + 8, TEXT_COLOR_HEADER, 20);
            }
            blinkTick++;
            if (blinkTick == 10) {
                blinkTick = 0;
            }
        } else {
            // Static second line, including the empty one used by codes 9 to 13.
            ScreenDrawer.getInstance().drawText(graphics, line2, panelX + textStartX, panelY + textStartY + 13, TEXT_COLOR_HEADER, 20);
        }
    }

    /**
     * Draws up to two rows of the stall items, starting at scrollOffset, as a shortened name with
     * its price; bottomBtnStyle 1 picks one indicator layout and any other value the other.
     */
    private void drawItemList(Graphics graphics, int bottomBtnStyle) { //显示道具列表
        // Shifts the whole list 20 left and 50 up; the matching translate after the loop restores
        // the origin before the indicators are drawn.
        graphics.translate(-20, -50);
        itemCount = game.hud.stallItems.size();
        int itemX = 54;
        int itemY = 80 - 32;
        graphics.setClip(0, 0, 128, 160);

        // Draws min(itemCount, 2) rows, so a list of one item draws a single row and an empty list
        // draws none.
        for (int i = 0; i < (itemCount > VISIBLE_ITEMS ? VISIBLE_ITEMS : itemCount); i++) {
            int textColor = TEXT_COLOR_HEADER;
            // Each visible row shows list element i + scrollOffset, so scrolling shifts the data
            // and not the screen position.
            LabelSet itemData = (LabelSet) game.hud.stallItems.elementAt(i + scrollOffset);
            String iconName = itemData.getName();
            String priceText = itemData.getNote();

            // A null name ends drawing at once, which also skips the total and the indicator bar
            // for this frame.
            if (iconName == null) {
                return;
            } else {
                if (cursor == i) {
                    textColor = TEXT_COLOR_CURSOR;  // 光标颜色
                }
                String displayName = null;
                // Names longer than four characters keep their first three plus "..": a
                // five-character name becomes its first three characters followed by "..", while a
                // name of four characters is shown whole.
                if (iconName.length() > 4) {
                    displayName = iconName.substring(0, 3) + "..";
                } else {
                    displayName = iconName;
                }
                ScreenDrawer.getInstance().drawText(graphics, displayName + "  元宝" + priceText, originX + itemX - 20, originY + 50 + itemY + i * LINE_HEIGHT, textColor, 20);
            }
        }
        // mapLayer holds the summed prices of the checked entries, added up when a cart purchase
        // is confirmed.
        if (subState == 150) {
            ScreenDrawer.getInstance().drawText(graphics, "消费合计： 元宝 " + game.hud.mapLayer, originX + 45, originY + 160, TEXT_COLOR_HEADER, 20);
        }
        graphics.translate(20, 50);
        if (bottomBtnStyle == 1)
            ScreenDrawer.getInstance().drawIndicators(graphics, buttonImage, 128, 160, 6, 0, -1, -1, 1, 60);
        else
            ScreenDrawer.getInstance().drawIndicators(graphics, buttonImage, 128, 160, 6, 0, 1, -1, 2, 60);
    }

    /**
     * Draws the banner through drawHeader using frameImage, 8-pixel icons and the given title
     * text.
     */
    private void drawTitle(Graphics graphics, String title) {
        drawHeader(graphics, frameImage, title, 8, 16775065, 20);
        int headerType = 0;
        switch (screenId) {
            case 77://手机商城
                headerType = 16;
                break;
            case 78://豹魔石
                headerType = 17;
                break;
        }
    }

    /**
     * Draws the buy-feed question only while confirmOpen is set; the 否/是 menu highlights the
     * option at dialogChoice.
     */
    private void drawConfirm(Graphics graphics) { //确认提示窗口
        if (confirmOpen) {
            int confirmX = -8;
            int confirmY = 45;

            // =====确认对话框=====
            ScreenDrawer.getInstance().drawPanel(graphics);
            // Clips to a 120x48 box so the question and the menu stay inside the panel area.
            graphics.setClip(confirmX + 10, confirmY, 120, 48);

            ScreenDrawer.getInstance().drawText(graphics, "道具栏已经没有豹粮，", confirmX + 16, confirmY + 6, TEXT_COLOR_HEADER, 20);
            ScreenDrawer.getInstance().drawText(graphics, "你是否购买?", confirmX + 16, confirmY + 19, TEXT_COLOR_HEADER, 20);
            ScreenDrawer.getInstance().drawMenu(graphics, dialogOptions, confirmX + 16, confirmY + 30, 49, dialogChoice, TEXT_COLOR_CURSOR, 1);
        }
    }

    /**
     * 绘制关闭图标
     */
    public void drawCloseIcon(Graphics graphics, int x, int y, int size, int color) {
        graphics.setClip(x, y, x + size, y + size);
        graphics.setColor(color);
        // With size 8 at (23, 20) the four edge lines join the side midpoints (23,24), (27,20),
        // (31,24) and (27,28) into a diamond.
        graphics.drawLine(x, y + size / 2, x + size / 2, y);
        graphics.drawLine(x + size / 2, y + size, x + size, y + size / 2);
        graphics.drawLine(x, y + size / 2, x + size / 2, y + size);
        graphics.drawLine(x + size / 2, y, x + size, y + size / 2);
        // The two diagonals span the middle half of the box, from (25,22) to (29,26) and from
        // (25,26) to (29,22) in the same example.
        graphics.drawLine(x + size / 4, y + size / 4, x + size - size / 4 - 0, y + size - size / 4 - 0);
        graphics.drawLine(x + size / 4, y + size - size / 4, x + size - size / 4 - 0, y + size / 4);
    }

    /**
     * Refreshes petCount from the trade list and draws the selected pet's name, level, hunger
     * state and experience, then the indicator bar; the per-row loop only derives colours and
     * shortened names.
     */
    private void drawPetDetail(Graphics graphics) {
        petCount = game.hud.tradeList.size();
        graphics.setClip(0, 0, 128, 160);

        for (int i = 0; i < (petCount > VISIBLE_PETS ? VISIBLE_PETS : petCount); i++) {
            int textColor = TEXT_COLOR_HEADER;
            int textColor2 = TEXT_COLOR_HEADER;
            LabelSet itemData = (LabelSet) game.hud.tradeList.elementAt(i + scrollOffset);
            String iconName = itemData.getTitle();
            String priceText = itemData.getHint();

            // Each of the four hunger words maps to its own colour; any other text keeps the
            // header colour.
            if (priceText.equals("饱")) {
                textColor2 = 16769122;
            } else if (priceText.equals("微饿")) {
                textColor2 = 16030401;
            } else if (priceText.equals("饥饿")) {
                textColor2 = 16711680;
            } else if (priceText.equals("死亡")) {
                textColor2 = 10132122;
            }

            if (iconName == null) {
                return;
            } else {
                if (cursor == i) {
                    textColor = TEXT_COLOR_CURSOR;  // 光标颜色
                }
                String displayName = null;
                if (iconName.length() > 4) {
                    displayName = iconName.substring(0, 3) + "..";
                } else {
                    displayName = iconName;
                }
            }
        }

        // Detail lines come from element cursor + scrollOffset, so that index must exist in the
        // trade list.
        LabelSet petData = (LabelSet) game.hud.tradeList.elementAt(selectedIndex());
        String petName = petData.getLabel();
        String petLevel = petData.getPath();
        String petExp = petData.getUrl();
        String petHunger = petData.getHint();

        int offX = 0;
        int offY = -55;

        ScreenDrawer.getInstance().drawText(graphics, petName, originX + 12 + offX, originY + 100 + offY, 0x00FF00, 20);

        ScreenDrawer.getInstance().drawText(graphics, petLevel + "级", originX + 12 + offX, originY + 100 + offY + LINE_HEIGHT, TEXT_COLOR_HEADER, 20);

        int hungerColor = 0;
        if (petHunger.equals("饱")) {
            hungerColor = 16769122;
        } else if (petHunger.equals("微饿")) {
            hungerColor = 16030401;
        } else if (petHunger.equals("饥饿")) {
            hungerColor = 16711680;
        } else if (petHunger.equals("死亡")) {
            hungerColor = 10132122;
        }
        // The hunger word is shown in brackets 40 pixels right of the level, in the colour of its
        // state; an unknown state is drawn with colour 0.
        ScreenDrawer.getInstance().drawText(graphics, "( " + petHunger + " )", originX + 12 + 20 + 20 + offX, originY + 100 + offY + LINE_HEIGHT, hungerColor, 20);

        ScreenDrawer.getInstance().drawText(graphics, "经验值：　" + petExp, originX + 12 + offX, originY + 100 + offY + LINE_HEIGHT * 2, 16777215, 20);


        // Same bottom bar call as the other lists, with a different set of indicator arguments.
        ScreenDrawer.getInstance().drawIndicators(graphics, buttonImage, 128, 160, 6, 0, 13, -1, 2, 60);

    }

    /**
     * Draws up to two store rows from monsterGroup, starting at scrollOffset, each with a check
     * mark when selected, its title and its price, then the selected entry's amount text wrapped
     * below.
     */
    private void drawEntryList(Graphics graphics) {
        int itemX = 28;
        int itemY = 40;
        int itemStringGap = 10;
        int itemTitleGap = 90;
        entryCount = game.hud.monsterGroup.size();
        graphics.setClip(0, 0, 128, 160);

        for (int i = 0; i < (entryCount > VISIBLE_ENTRIES ? VISIBLE_ENTRIES : entryCount); i++) {
            int textColor = TEXT_COLOR_HEADER;
            ShopItem itemData = (ShopItem) game.hud.monsterGroup.elementAt(i + scrollOffset);
            String itemTitle = itemData.getText();
            String itemPrice = itemData.getKind();
            boolean ifCheck = itemData.isSelected();

            if (itemTitle == null) {
                return;
            } else {
                if (cursor == i) {
                    textColor = TEXT_COLOR_CURSOR;  // 光标颜色
                }
                // The check mark sits 10 pixels left of the title so the titles stay aligned
                // whether or not a row is checked.
                if (ifCheck)
                    ScreenDrawer.getInstance().drawText(graphics, "■", originX + itemX - 15, originY + itemY + i * LINE_HEIGHT, textColor, 20);
                ScreenDrawer.getInstance().drawText(graphics, itemTitle, originX + itemX + itemStringGap - 15, originY + itemY + i * LINE_HEIGHT, textColor, 20);
                ScreenDrawer.getInstance().drawText(graphics, itemPrice, originX + itemX + itemTitleGap - 15, originY + itemY + i * LINE_HEIGHT, textColor, 20);
            }
        }

        // Uses element cursor + scrollOffset, which must exist, and wraps the amount text with a
        // width argument of 8.
        String itemAmount = ((ShopItem) game.hud.monsterGroup.elementAt(selectedIndex())).getAmount();
        ScreenDrawer.getInstance().drawWrappedText(graphics, itemAmount, 8, originX + 42 - 15, originY + 70 + 20, 0xFFFF00, 20);
        ScreenDrawer.getInstance().drawIndicators(graphics, buttonImage, 128, 160, 6, 0, 1, 6, 3, 60);
    }

    /**
     * 绘制菜单标题
     */
    public void drawHeader(Graphics graphics, Image bannerImage, String headerText, int iconSize, int color, int rightMargin) {
        // Draws the banner image at the top left, one icon on each side of the title, and the
        // title centred.
        int offsetX = 0;
        int offsetY = 0;
        int iconSpacing = 82;

        // 绘制标题条背景
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(bannerImage, 0 + offsetX, 0 + offsetY, 0);

        drawCloseIcon(graphics, 23 + offsetX, 20 + offsetY, iconSize, color);
        // The second icon is placed 82 pixels to the right of the first, at x 105 against the
        // first at x 23.
        drawCloseIcon(graphics, 23 + offsetX + iconSpacing, 20 + offsetY, iconSize, color);

        // 绘制标题文字
        graphics.setClip(0, 0, 128, 160);
        graphics.setFont(GameConfig.defaultFont);
        graphics.setColor(color);
        // x 64 is half of the 128-pixel clip width, so HCENTER centres the title on the screen.
        graphics.drawString(headerText, 64, 13 + offsetY, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Absolute list index of the highlighted row: cursor 1 with scrollOffset 3 gives element 4.
     */
    private int selectedIndex() {
        return cursor + scrollOffset;
    }

    // ===== ActionListener 实现 =====
    public void onError(int _version) {
    }

    /**
     * Records the screen and state, loads the images, and puts the cursor and scroll back on the
     * first row; must run before paint, since the draw methods use these images.
     */
    public void enterScreen(int _mview, int _sw) {
        this.screenId = _mview;
        this.subState = _sw;
        patternImage = ScreenDrawer.getInstance().loadImage("/res/bin/UI_FlowerPattern.bin");
        frameImage = ScreenDrawer.getInstance().loadImage("/res/bin/UI_l2.bin");
        buttonImage = ScreenDrawer.getInstance().loadImageAtOffset("/res/bin/butl3.bin", 0L);
        pointerImage = ScreenDrawer.getInstance().loadImage("/res/bin/UI_MenuPointer.bin");
        originX = 0;
        originY = 0;
        this.screenId = screenId;
        cursor = 0;
        scrollOffset = 0;

        // The store screen starts with every entry unchecked; the pet screen builds the two dialog
        // labels, index 0 for 否 and 1 for 是.
        if (screenId == 77) {
            for (int i = 0; i < game.hud.monsterGroup.size(); i++) {
                ((ShopItem) game.hud.monsterGroup.elementAt(i)).setSelected(false);
            }
        } else if (screenId == 78) {
            dialogOptions = new String[2];  // 确认弹框
            dialogOptions[0] = "否";
            dialogOptions[1] = "是";
        }
    }

    /**
     * Draws one frame of the active screen, then any timed message and the connecting overlay on
     * top.
     */
    public void paint(Graphics graphics) {
        // handleCommand sets shelfBusy while it handles a key; skipping the frame avoids drawing
        // lists that are being changed, and shelfPainting tells handleCommand to wait until the
        // frame ends.
        if (game.shelfBusy == 1) {
            return;
        }
        game.shelfPainting = 1;
        switch (screenId) {
            case 77://手机商城
                drawTitle(graphics, "手机商城");
                drawEntryList(graphics);
                break;
            case 78://豹魔石
                drawTitle(graphics, "豹魔石");
                drawPetDetail(graphics);
                drawConfirm(graphics);  // 确认弹框
                break;
        }
        // A message stays for 30 painted frames: each frame that draws it lowers the timer, and at
        // 0 the message is hidden and the timer reset for the next one.
        if (showMessage) { //消息提示
            drawMessage(graphics, messageIndex);
            messageTimer--;
        }
        if (messageTimer == 0) {
            showMessage = false;
            messageTimer = TIME_MESSAGE_DISPLAY;
        }
        // Drawn after the timed message so the connecting text lies on top of it.
        if (connecting) {
            drawMessage(graphics, 4);
        }
        game.shelfPainting = 0;
    }


    /**
     * Maps key codes to actions for the active screen: -7 cancels, -6 confirms, 1 and 6 move up
     * and down, 8 toggles a row or confirms, 2 and 5 choose in the dialog.
     */
    private void handleKey(int key) {

        switch (screenId) {
            case 77: //手机商城
                switch (key) {
                    // Cancel clears the check marks on the first entryCount entries and sets the
                    // host's subState to -1.
                    case -7: //取消
                        for (int i = 0; i < entryCount; i++) {
                            ShopItem itemData = (ShopItem) game.hud.monsterGroup.elementAt(i);
                            itemData.setSelected(false);
                        }
                        game.subState = -1;
                        break;
                    case -6: //确认购买
                        // Rebuilds the cart from scratch: the label of each checked entry goes
                        // into itemNames and its price is parsed as an int and added to mapLayer.
                        game.hud.itemNames.removeAllElements(); //购物车列表
                        for (int i = 0; i < game.hud.monsterGroup.size(); i++) {
                            ShopItem itemData = (ShopItem) game.hud.monsterGroup.elementAt(i);
                            boolean ifCheck = itemData.isSelected();
                            String itemName = itemData.getLabel();
                            int priceText = Integer.parseInt(itemData.getKind());
                            if (ifCheck) {
                                game.hud.itemNames.addElement(itemName);
                                // Prices are parsed with Integer.parseInt, so every entry's price
                                // text, checked or not, must be a plain integer or a
                                // NumberFormatException leaves the loop early.
                                game.hud.mapLayer += priceText;
                            }
                        }
                        // With a non-empty stall list the cart request is sent, the host switches
                        // to screenState 9 and mapLayer goes back to 0 after sendRequest has
                        // written it; otherwise message 0 is shown and mapLayer keeps the sum.
                        if (game.hud.stallItems.size() != 0) {
                            sendRequest(SHOP_BUY_CART, selectedIndex(), -1);
                            game.screenState = 9;
                            game.subState = -1;
                            game.hud.mapLayer = 0;
                            break;
                        }
                        messageIndex = 0;
                        showMessage = true;
                        System.out.println(game.hud.mapLayer + "  ^^^ ");
                        break;
                    case 1: // 上
                        if (cursor > 0) {
                            cursor--;
                        } else if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        break;
                    case 6: // 下
                        // Moves the cursor until the last visible row, then scrolls: with 5
                        // entries the cursor stops at 1 and scrollOffset rises to 3, so the last
                        // index reached is 1 + 3 = 4; up works the same way in reverse.
                        if (cursor < VISIBLE_ENTRIES - 1 && cursor < entryCount - 1) {
                            cursor++;
                        } else if (scrollOffset < entryCount - VISIBLE_ENTRIES) {
                            scrollOffset++;
                        }
                        break;
                    case 8: //勾选/取消勾选当前条目
                        // Only the iteration where i equals the selected index flips the flag; the
                        // others write back the value they just read, so the net effect is one
                        // toggle of the highlighted entry.
                        for (int i = 0; i < entryCount; i++) {
                            ShopItem itemData = (ShopItem) game.hud.monsterGroup.elementAt(selectedIndex());
                            boolean beSelected = itemData.isSelected();
                            if (i == selectedIndex()) {
                                if (beSelected) {
                                    beSelected = false;
                                } else beSelected = true;
                            }
                            itemData.setSelected(beSelected);
                        }
                        break;
                }
                break;
            case 78://豹魔石
                switch (key) {
                    case -7: //取消
                        game.subState = -1;
                        break;
                    case -6:
                    case 8: //确定
                        // While the dialog is open, confirm acts on it: 否 closes it and sets
                        // subState to -1, 是 closes it and opens the trade list for screen 77;
                        // either way the choice resets to 否.
                        if (confirmOpen) {
                            if (dialogChoice == 0) {
                                confirmOpen = false;  // 关闭确认弹框
                                game.subState = -1;
                            } else if (dialogChoice == 1) {
                                confirmOpen = false;
                                game.openTradeList(77, -1);
                            }
                            dialogChoice = 0;
                            break;
                        }
                        // Feeding needs a "931" record in the player's items; without one the buy
                        // dialog opens instead.
                        if (containsName(GameWorld.getInstance().player.items, "931")) {
                            // A pet whose hunger text is "死亡" is not fed and tip 19 is raised; in
                            // both cases the host's subState goes back to -1.
                            if (!((LabelSet) game.hud.tradeList.elementAt(selectedIndex())).getHint().equals("死亡")) {
                                sendRequest(SHOP_USE_ITEM, selectedIndex(), -1);
                            } else {
                                game.tipCode = 19;
                                game.showTip = true;
                            }
                            game.subState = -1;
                        } else confirmOpen = true;
                        break;
                    case 1: // 上
                        if (cursor > 0) {
                            cursor--;
                        } else if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        break;
                    case 2: // 左
                        if (confirmOpen) {
                            dialogChoice = 0;  // 否
                        }
                        break;
                    case 5: // 右
                        if (confirmOpen) {
                            dialogChoice = 1;  // 是
                        }
                        break;
                    case 6: // 下
                        if (cursor < VISIBLE_PETS - 1 && cursor < petCount - 1) {
                            cursor++;
                        } else if (scrollOffset < petCount - VISIBLE_PETS) {
                            scrollOffset++;
                        }
                        break;
                }
                break;
        }
    } //键盘响应

    // ===== 网络请求 =====
    private void sendRequest(int requestType, int itemIndex, int buyIndex) {
        // Builds one packet: the command code, the user, role and map names, the player position,
        // four strings from a LabelSet, then the fields for the request type, and queues it with
        // this object as listener.
        String c1 = "";
        String c2 = "";
        String c3 = "";
        String c4 = "";

        PacketWriter requestData = new PacketWriter();
        requestData.setCommand(requestType);

        // Every request starts with the same identity and position fields, in this order, before
        // the type-specific data.
        requestData.writeString(game.userName);
        requestData.writeString(game.roleName);
        requestData.writeString(game.mapId);
        requestData.writeInt(GameWorld.getInstance().player.getX());
        requestData.writeInt(GameWorld.getInstance().player.getY());

        LabelSet shopData = null;
        // The four descriptive strings come from petList at itemIndex for feeding, and from
        // element 0 of itemList otherwise. That element must exist or elementAt throws
        // ArrayIndexOutOfBoundsException.
        if (requestType == SHOP_USE_ITEM) { //喂豹
            shopData = (LabelSet) game.hud.tradeList.elementAt(itemIndex);
        } else {
            shopData = (LabelSet) game.hud.stallItems.elementAt(0);
        }
        c1 = shopData.getSubtitle();
        c2 = shopData.getDescription();
        c3 = shopData.getName();
        c4 = shopData.getTitle();
        requestData.writeString(c1);
        requestData.writeString(c2);
        requestData.writeString(c3);
        requestData.writeString(c4);

        if (requestType == SHOP_BUY_ITEM) {
            // buyIndex carries two numbers in one int: 1234 is sent as "12" and "34", the quotient
            // and remainder of division by 100.
            int tt = buyIndex - (buyIndex / 100) * 100;
            requestData.writeString(String.valueOf(buyIndex / 100));
            requestData.writeString(String.valueOf(tt));
            requestData.writeString(game.hud.pendingCount);
        } else if (requestType == SHOP_BUY_CART) {
            // Cart payload: the summed price, the number of names, then each name in itemNames in
            // order.
            requestData.writeInt(game.hud.mapLayer);
            int ts = game.hud.itemNames.size();
            requestData.writeInt(ts);
            for (int li = 0; li < ts; li++) {
                requestData.writeString((String) game.hud.itemNames.elementAt(li));
                System.out.println((String) game.hud.itemNames.elementAt(li) + "  putMsg ID");
            }
        } else if (requestType == SHOP_USE_ITEM) {
            // Feeding always sends a count of "1".
            requestData.writeString("1");
        }

        // The reply comes back to onResponse, since this object is registered as the listener.
        CommandQueue.getInstance().enqueue(requestType, requestData, this);
    }

    // ===== 网络响应 =====
    public int onResponse(PacketReader response) throws Exception {
        // Reads the command byte and a result byte, then the fields for that command; returns -2
        // when a buy-item or feed reply has an unknown result and 0 in every other case.
        int command = -1;
        command = response.readByte();
        if (command == SHOP_BUY_ITEM) {
            int result = response.readByte();
            // Five strings follow the result; the third is read only to move past it.
            String timeText = response.readString();
            String itemName = response.readString();
            response.readString();
            String typeText = response.readString();
            String countText = response.readString();
            // STATE_0 raises tip 21; 255 adds pendingCount to every record whose name matches or
            // creates a new record from the returned time, count and type.
            if (result == ProtocolCodes.STATE_0) {
                game.tipCode = 21;
                game.showTip = true;
            } else if (result == 255) {
                // Matching records each get pendingCount added to their group; a new record starts
                // with pendingCount as its group and gets the returned count and type through the
                // change callbacks.
                if (containsName(GameWorld.getInstance().player.items, itemName)) {
                    for (int k = 0; k < GameWorld.getInstance().player.items.size(); k++) {
                        Record rec02 = (Record) GameWorld.getInstance().player.items.elementAt(k);
                        if (rec02.getData().equals(itemName)) {
                            rec02.setGroup(rec02.getGroup() + Integer.parseInt(game.hud.pendingCount));
                        }
                    }
                } else {
                    Record rec03 = null;
                    rec03 = Record.createRecord(itemName);
                    rec03.setTimeStamp(Long.parseLong(timeText));
                    rec03.setGroup(Integer.parseInt(game.hud.pendingCount));
                    rec03.onCountChanged(Integer.parseInt(countText));
                    rec03.onTypeChanged(Integer.parseInt(typeText));
                    GameWorld.getInstance().player.items.addElement(rec03);
                }
                game.tipCode = 23;
                game.showTip = true;
            } else {
                // Any other result returns -2 without changing the inventory or raising a tip.
                return -2;
            }
        } else if (command == SHOP_USE_ITEM) { //喂豹
            // Five strings follow the result; the second is the item name and the third its count,
            // the others are read only to move past them.
            int resultCode = response.readByte();
            response.readString();
            String petId = response.readString();
            String countText = response.readString();
            response.readString();
            response.readString();

            if (resultCode == ProtocolCodes.STATE_0) {
                for (int kk = 0; kk < GameWorld.getInstance().player.items.size(); kk++) {
                    Record tttRec = (Record) GameWorld.getInstance().player.items.elementAt(kk);
                    if (tttRec.getData().equals(petId)) {
                        // A count of 1 or less removes the first matching record and stops the
                        // loop; a larger count lowers each matching record's group by one.
                        if (Integer.parseInt(countText) <= 1) {
                            // listReady and itemsReady are false while the record is removed and
                            // are set back to true right after.
                            game.listReady = false;
                            game.itemsReady = false;
                            GameWorld.getInstance().player.items.removeElement(tttRec);
                            game.listReady = true;
                            game.itemsReady = true;
                            break;
                        } else tttRec.setGroup(tttRec.getGroup() - 1);
                    }
                }
                game.tipCode = 21;
                game.showTip = true;
            } else if (resultCode == 255) {
                game.tipCode = 22;
                game.showTip = true;
            } else {
                return -2;
            }
        } else if (command == SHOP_BUY_CART) {
            // On STATE_0 the reply holds a count followed by five strings per item, then a class
            // and cost pair; on 255 only the class and cost pair; 254, 253, 251 and 10 each raise
            // their own tip.
            int resultCode = response.readByte();

            if (resultCode == ProtocolCodes.STATE_0) {
                String listLen = response.readString();
                // The count is sent as text and parsed again on every pass, so it must be a plain
                // integer.
                for (int k = 0; k < Integer.parseInt(listLen); k++) {
                    String msg01 = response.readString();
                    String petId = response.readString();
                    String msg03 = response.readString();
                    String msg04 = response.readString();
                    int cn = Integer.parseInt(response.readString());   //数量
                    // Existing records with this name gain cn in their group; otherwise a new
                    // record is built with group cn and the returned time, count and type.
                    if (containsName(GameWorld.getInstance().player.items, petId)) {
                        for (int k2 = 0; k2 < GameWorld.getInstance().player.items.size(); k2++) {
                            Record rec = (Record) GameWorld.getInstance().player.items.elementAt(k2);
                            if (rec.getData().equals(petId)) {
                                rec.setGroup(rec.getGroup() + cn);
                            }
                        }
                    } else {
                        Record rec03 = null;
                        rec03 = Record.createRecord(petId);
                        rec03.setTimeStamp(Long.parseLong(msg01));
                        rec03.setGroup(cn);
                        rec03.onCountChanged(Integer.parseInt(msg04));
                        rec03.onTypeChanged(Integer.parseInt(msg03));
                        GameWorld.getInstance().player.items.addElement(rec03);
                    }
                }
                // The stall item whose title equals the returned class gets its shown price
                // replaced by the returned cost.
                String mpClass = response.readString();
                String mpCost = response.readString();

                for (int k = 0; k < game.hud.stallItems.size(); k++) {
                    LabelSet shopData = (LabelSet) game.hud.stallItems.elementAt(k);
                    if (shopData.getTitle().equals(mpClass)) {
                        shopData.setNote(mpCost);
                    }
                }
                game.tipCode = 24;
                game.showTip = true;
            } else if (resultCode == 255) {
                // The 255 case also refreshes the stall price for the returned class, then raises
                // tip 14.
                String mpClass = response.readString();
                String mpCost = response.readString();
                for (int k = 0; k < game.hud.stallItems.size(); k++) {
                    LabelSet shopData = (LabelSet) game.hud.stallItems.elementAt(k);
                    if (shopData.getTitle().equals(mpClass)) {
                        shopData.setNote(mpCost);
                    }
                }
                game.tipCode = 14;
                game.showTip = true;
            } else if (resultCode == 254) {
                game.tipCode = 15;
                game.showTip = true;
            } else if (resultCode == 253) {
                game.tipCode = 16;
                game.showTip = true;
            } else if (resultCode == 251) {
                game.tipCode = 17;
                game.showTip = true;
            } else if (resultCode == 10) {
                game.tipCode = 30;
                game.showTip = true;
            }
        }
        // Reached after every handled reply and for command codes not matched above.
        return 0;
    }

    /**
     * Entry point for key presses: ignored while connecting, otherwise waits in 10 ms sleeps until
     * the current frame has finished painting.
     */
    public void handleCommand(int cmdType) {
        if (connecting) {
            return;
        }
        // 等待当前一帧绘制完成
        while (game.shelfPainting == 1) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
        // shelfBusy makes paint skip frames while handleKey changes the lists, and is cleared once
        // the key has been handled.
        game.shelfBusy = 1;
        handleKey(cmdType);
        game.shelfBusy = 0;
    }
}
