/*
 * Runs a two-screen shop dialog over the game canvas: screen 77 lists fixed goods the player can
 * tick and buy, and screen 78 shows pets with details and feeds the selected one. open loads
 * images, resets the cursor and scroll, and prepares the screen's data; paint draws the active
 * screen plus any timed message. dispatchKey waits for painting to finish, then handleKey moves
 * the cursor or calls sendRequest, which queues a packet with this object as listener. onResponse
 * applies the server reply to the player's items, the stall prices and the game's tip code. The
 * game's shelfBusy and shelfPainting flags keep painting and key handling from overlapping.
 */
package app.dialog;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.command.CommandQueue;
import app.protocol.ProtocolCodes;
import app.config.GameConfig;
import app.config.UiRenderer;
import app.game.GameWorld;
import app.game.entity.Record;
import app.net.PacketReader;
import app.net.PacketWriter;
import app.net.ResponseListener;
import app.shop.ui.LabelSet;
import app.shop.ui.ShopItem;
import prirevel.GameCanvasView;

public class ShopScreen implements ResponseListener {
    /**
     * Shared canvas whose hud vectors hold the list data this screen reads and writes, and whose
     * flags coordinate paint with dispatchKey.
     */
    private GameCanvasView game = null;
    /**
     * Picks the branch in paint and handleKey; 77 and 78 are the only handled values, so any other
     * id draws nothing and ignores keys.
     */
    private int screenId = -1;
    /**
     * Taken from open's subState; drawItemList shows the running total only when this equals 150.
     */
    private int phase = -1;

    /**
     * Highlighted row within the visible window, not the list index; selectedIndex adds
     * scrollOffset to get the absolute position.
     */
    private int cursor = 0;
    private int scrollOffset = 0;
    /**
     * Cycles 0 to 9 while the "..." line is drawn; the dots appear on even values, so they blink
     * on alternate paints.
     */
    private int blinkCounter = 0;
    private int rowHeight = 19;

    /**
     * When set, paint draws message messageIndex each frame and counts messageTimer down; at 0 it
     * hides and refills to 30, so a message lasts 30 paints.
     */
    private boolean showResult = false;
    private int messageTimer = 30;
    private int messageIndex = -1;

    /**
     * While set, paint overlays message 4 every frame and dispatchKey drops every key.
     */
    private boolean showError = false;

    private Image patternImage = null;
    private Image frameImage = null;
    private Image pointerImage = null;
    private Image tempImage = null;

    private int originX = 0;
    private int originY = 0;
    /**
     * Feeds the originY formula in open; with 60 the whole layout shifts up 30 pixels.
     */
    private int panelHeight = 60;
    private Image titleBarImage = null;
    /**
     * Window sizes for the three lists; the cursor stops at size minus one and further moves
     * scroll instead.
     */
    private int visibleRows = 2;
    private int itemCount = 0;
    private int visibleEntries = 2;
    private int entryCount = 0;
    private int visiblePetRows = 2;
    private int petCount = 0;
    /**
     * Set when feeding is requested with no pet food in the bag; while true, keys 2, 5, 8 and -6
     * drive the yes/no dialog instead of the pet list.
     */
    private boolean showConfirm = false;
    private String[] dialogOptions = null;
    /**
     * Index into dialogOptions: 0 is the first option ("否"), 1 the second ("是").
     */
    private int dialogChoice = 0;

    public ShopScreen(GameCanvasView game) {
        this.game = game;
    }

    /**
     * Scans in order and stops at the first Record whose getData() equals name; an empty vector
     * returns false, and every element must be a Record or the cast throws.
     */
    private boolean hasItemNamed(Vector items, String name) {
        boolean found = false;
        for (int i = 0; i < items.size(); i++) {
            if (((Record) items.elementAt(i)).getData().equals(name)) {
                found = true;
                break;
            }
            found = false;
        }
        return found;
    }

    /**
     * Drops the image and dialog-option references and requests collection; open loads the images
     * again before the next use.
     */
    public void releaseImages() {
        patternImage = null;
        frameImage = null;
        pointerImage = null;
        tempImage = null;
        titleBarImage = null;
        dialogOptions = null;
        System.gc();
    }

    /**
     * After this, paint, dispatchKey and sendRequest would dereference a null game, so call it
     * only once the screen is finished.
     */
    public void releaseGame() {
        game = null;
        System.gc();
    }

    private void drawMessage(Graphics g, int code) {
        // 按提示码绘制两行提示信息
        int baseX = originX + 28;
        int baseY = originY + 86;
        int scrollDir = 0;
        int line2Y = 66;

        String line1 = null;
        String line2 = null;

        UiRenderer.getInstance().drawPanelBackground(g);

        // Only codes 0 to 14 are mapped; callers pass messageIndex (set to 0 in handleKey) or 4.
        switch (code) {
            case 14:
                line1 = "豹子已死亡";
                line2 = "无法喂养";
                break;
            case 13:
                line1 = "其他错误";
                line2 = "";
                break;
            case 12:
                line1 = "TargetID不匹配";
                line2 = "";
                break;
            case 11:
                line1 = "用户不存在";
                line2 = "";
                break;
            case 10:
                line1 = "元宝数量不足";
                line2 = "";
                break;
            case 9:
                line1 = "没有购买成功";
                line2 = "";
                break;
            case 8:
                line1 = "今天的喂豹次数已达";
                line2 = "３次，请改天喂养";
                break;
            case 7:
                line1 = "上传信息已发送，";
                line2 = "网络信息处理中";
                break;
            case 6:
                line1 = "订购信息已发送，";
                line2 = "网络信息处理中";
                break;
            case 5:
                line1 = "道具购买成功，";
                line2 = "请查收道具";
                break;
            case 4:
                line1 = "网络连接中";
                line2 = "...";
                break;
            case 3:
                line1 = "道具栏已满，";
                line2 = "无法完成本次购买";
                break;
            case 2:
                line1 = "网络连接失败，";
                line2 = "元宝没有花出去";
                break;
            case 1:
                line1 = "你的元宝不足，";
                line2 = "购买失败。";
                break;
            case 0:
                line1 = "尚未在传世中开";
                line2 = "通手机互通功能";
                break;
        }

        UiRenderer.getInstance().drawText(g, line1, baseX + scrollDir, baseY + line2Y - 2, 0xD7D7D7, 20);
        // "..." marks the connecting message, code 4, whose second line blinks and sits 8 pixels
        // below line1 instead of 13.
        if (line2.equals("...")) {
            if (blinkCounter % 2 == 0) {
                g.setClip(0, 0, 176, 220);
                UiRenderer.getInstance().drawText(g, line2, baseX + scrollDir, baseY + line2Y + 8, 0xD7D7D7, 20);
            }
            blinkCounter++;
            // Wraps at 10 so the counter never grows without bound and the even/odd pattern
            // continues.
            if (blinkCounter == 10) blinkCounter = 0;
        } else {
            UiRenderer.getInstance().drawText(g, line2, baseX + scrollDir, baseY + line2Y + 13, 0xD7D7D7, 20);
        }
    }

    /**
     * Draws up to visibleRows stallItems starting at scrollOffset, the cursor row in yellow, each
     * as shortened name plus price note; scrollOffset plus the drawn rows must stay inside the
     * vector.
     */
    private void drawItemList(Graphics g, int mode) {
        itemCount = this.game.hud.stallItems.size();
        int startX = 54;
        int startY = 48;

        g.setClip(0, 0, 176, 220);
        int i = 0;
        int row = 0;

        // Bound is min(itemCount, visibleRows): with 5 items and 2 visible rows only rows 0 and 1
        // are drawn.
        while (i < (itemCount > visibleRows ? visibleRows : itemCount)) {
            int color = 0xD7D7D7;
            LabelSet item = (LabelSet) this.game.hud.stallItems.elementAt(i + scrollOffset);
            String name = item.getName();
            String price = item.getNote();

            // A null name ends drawing at once, so the slot icons and total below are skipped too.
            if (name == null) return;

            if (cursor == row) {
                color = 0xFFFF00;
            }

            String displayName = null;
            // Names over four characters become their first three plus "..": a five-character name
            // shows as three characters and two dots.
            if (name.length() > 4) {
                displayName = name.substring(0, 3) + "..";
            } else {
                displayName = name;
            }

            // First row sits at y = -30 + 50 + 48 = 68, the second 19 pixels lower at 87.
            UiRenderer.getInstance().drawText(g, displayName + " 元宝" + price, originX + startX - 20, originY + 50 + startY + i * rowHeight, color, 20);
            i++;
            row++;
        }

        if (mode == 1) {
            UiRenderer.getInstance().drawSlotIcons(g, frameImage, 176, 220, 6, 0, -1, -1, 1, 60);
        } else {
            UiRenderer.getInstance().drawSlotIcons(g, frameImage, 176, 220, 6, 0, 1, -1, 2, 60);
        }

        if (phase == 150) {
            // hud.mapLayer holds the price total that handleKey adds up from ticked entries.
            UiRenderer.getInstance().drawText(g, "合计： 元宝 " + this.game.hud.mapLayer, originX + 40, originY + 160, 0xD7D7D7, 20);
        }
    }

    /**
     * Delegates to drawTitleFrame, passing 8 as the size of the two side icons and 0xFFF799 as
     * their and the title's colour.
     */
    private void drawHeader(Graphics g, String title) {
        int textY = 8;
        drawTitleFrame(g, titleBarImage, title, textY, 0xFFF799, 20);

        int subtitleY = 0;
        switch (screenId) {
            case 77:
                subtitleY = 16;
                break;
            case 78:
                subtitleY = 17;
                break;
        }
    }

    private void drawConfirmDialog(Graphics g) {
        // 缺少豹粮时询问是否购买
        if (showConfirm) {
            int dx = 50;
            int dy = 100;
            UiRenderer.getInstance().drawPanelBackground(g);
            // Clip limits the prompt to a 120 by 48 box starting 10 pixels right of the panel
            // origin, so text past it is cut.
            g.setClip(dx + 10, dy, 120, 48);
            UiRenderer.getInstance().drawText(g, "道具栏已经没有豹粮，", dx + 16, dy + 6, 0xD7D7D7, 20);
            UiRenderer.getInstance().drawText(g, "你是否购买?", dx + 16, dy + 19, 0xD7D7D7, 20);
            // Options start 30 pixels below the panel top, under the two prompt lines;
            // dialogChoice and the yellow colour are passed so the current answer can be marked.
            UiRenderer.getInstance().drawSelectableList(g, dialogOptions, dx + 16, dy + 30, 49,
                                        dialogChoice, 0xFFFF00, 1);
        }
    }

    /**
     * Draws a diamond through the midpoints of the size by size square plus an X over its inner
     * half; for x=43, y=50, size=8 the diamond points are (43,54), (47,50), (51,54), (47,58) and
     * the X runs from (45,52) to (49,56) and (45,56) to (49,52).
     */
    public void drawCloseIcon(Graphics g, int x, int y, int size, int color) {
        g.setClip(x, y, x + size, y + size);
        g.setColor(color);
        g.drawLine(x, y + size / 2, x + size / 2, y);
        g.drawLine(x + size / 2, y + size, x + size, y + size / 2);
        g.drawLine(x, y + size / 2, x + size / 2, y + size);
        g.drawLine(x + size / 2, y, x + size, y + size / 2);
        g.drawLine(x + size / 4, y + size / 4, x + size - size / 4, y + size - size / 4);
        g.drawLine(x + size / 4, y + size - size / 4, x + size - size / 4, y + size / 4);
    }

    /**
     * Walks the visible window of tradeList like the other lists, then draws name, level, feeding
     * status and experience for the pet at selectedIndex; a null title in the window returns
     * before any details are drawn.
     */
    private void drawPetDetails(Graphics g) {
        petCount = this.game.hud.tradeList.size();
        int startX = 54;
        int startY = 53;

        g.setClip(0, 0, 176, 220);
        int i = 0;
        int row = 0;

        while (i < (petCount > visiblePetRows ? visiblePetRows : petCount)) {
            int baseColor = 0xD7D7D7;
            int color = 0xD7D7D7;

            LabelSet pet = (LabelSet) this.game.hud.tradeList.elementAt(i + scrollOffset);
            String name = pet.getTitle();
            String status = pet.getHint();

            if (status.equals("饱")) {
                int statusColor = 0xFFE062;
            } else if (status.equals("微饿")) {
                int statusColor = 0xF49AC1;
            } else if (status.equals("饥饿")) {
                int statusColor = 0xFF0000;
            } else if (status.equals("死亡")) {
                int statusColor = 0x9A9A9A;
            }

            if (name == null) return;

            if (cursor == row) {
                color = 0xFFFF00;
            }

            String displayName = null;
            if (name.length() > 4) {
                displayName = name.substring(0, 3) + "..";
            } else {
                displayName = name;
            }
            i++;
            row++;
        }

        int selectedIndex = selectedIndex();
        // tradeList must hold an entry at cursor + scrollOffset; an empty list makes elementAt
        // throw here.
        LabelSet selected = (LabelSet) this.game.hud.tradeList.elementAt(selectedIndex);
        // The pet's nickname and exp are the first two pet fields of the 116 record (GCV: note, value).
        String petName = selected.getNote();
        String petType = "";
        String level = selected.getPath();
        String exp = selected.getValue();
        String status = selected.getHint();
        int detailY = 30;
        int detailX = 20;
        int textColor = 0;

        UiRenderer.getInstance().drawText(g, petName, originX + 12 + detailX, originY + 100 + detailY, 0xFF00, 20);
        UiRenderer.getInstance().drawText(g, level + "级", originX + 12 + detailX, originY + 100 + detailY + rowHeight, 0xD7D7D7, 20);

        // Status colours: 饱 yellow, 微饿 pink, 饥饿 red, 死亡 grey; any other status keeps 0, which
        // draws black.
        if (status.equals("饱")) {
            textColor = 0xFFE062;
        } else if (status.equals("微饿")) {
            textColor = 0xF49AC1;
        } else if (status.equals("饥饿")) {
            textColor = 0xFF0000;
        } else if (status.equals("死亡")) {
            textColor = 0x9A9A9A;
        }
        // Status goes on the level row, 40 pixels right of the level text, wrapped in parentheses.
        UiRenderer.getInstance().drawText(g, "( " + status + " )", originX + 12 + 20 + 20 + detailX, originY + 100 + detailY + rowHeight, textColor, 20);
        UiRenderer.getInstance().drawText(g, "经验值：\u3000" + exp, originX + 12 + detailX, originY + 100 + detailY + rowHeight * 2, 0xFFFFFF, 20);
        UiRenderer.getInstance().drawSlotIcons(g, frameImage, 176, 220, 6, 0, 13, -1, 2, 60);
    }

    /**
     * Draws the goods from monsterGroup, marking ticked entries with a square and highlighting the
     * cursor row, then shows the highlighted entry's description below the list.
     */
    private void drawEntryList(Graphics g) {
        entryCount = this.game.hud.monsterGroup.size();
        int startX = 28;
        int startY = 56;

        UiRenderer.getInstance().drawSlotIcons(g, frameImage, 176, 220, 6, 0, 1, 6, 3, 60);
        g.setClip(0, 0, 176, 220);

        int i = 0;
        int row = 0;

        while (i < (entryCount > visibleEntries ? visibleEntries : entryCount)) {
            int color = 0xD7D7D7;

            ShopItem entry = (ShopItem) this.game.hud.monsterGroup.elementAt(i + scrollOffset);
            String label = entry.getText();
            String value = entry.getKind();
            boolean selected = entry.isSelected();

            if (label == null) return;

            if (cursor == row) {
                color = 0xFFFF00;
            }

            if (selected) {
                // First row sits at y = -30 + 56 + 40 = 66; label starts 10 pixels right of the
                // mark and the value column 90 pixels right.
                UiRenderer.getInstance().drawText(g, "■", originX + startX, originY + startY + 40 + i * rowHeight, color, 20);
            }

            UiRenderer.getInstance().drawText(g, label, originX + startX + 10, originY + startY + 40 + i * rowHeight, color, 20);
            UiRenderer.getInstance().drawText(g, value, originX + startX + 90, originY + startY + 40 + i * rowHeight, color, 20);
            i++;
            row++;
        }

        int selectedIndex = selectedIndex();
        // monsterGroup must be non-empty; open fills it with six goods for screen 77 before the
        // first paint.
        ShopItem selected = (ShopItem) this.game.hud.monsterGroup.elementAt(selectedIndex);
        String desc = selected.getAmount();

        UiRenderer.getInstance().drawTextLines(g, desc, 8, originX + 42, originY + 150, 0xFFFF00, 20);
    }

    public void drawTitleFrame(Graphics g, Image bgImage, String title, int fontSize, int color, int lineWidth) {
        // 标题背景、两侧装饰图标与居中标题
        int closeSize = 20;
        int titleY = 30;
        int closeCenterY = 20;
        g.setClip(0, 0, 176, 220);
        // Background image is placed at (24, 30) with anchor 0, which MIDP treats as top-left.
        g.drawImage(bgImage, closeSize + 4, titleY + 0, 0);
        // fontSize is used as the icon size; from drawHeader this puts an 8-pixel icon at (43, 50)
        // and its twin at x = 20 + 43 + 63 = 126.
        drawCloseIcon(g, closeSize + 23, titleY + closeCenterY, fontSize, color);
        int closeX = closeSize + 43 + 63;
        drawCloseIcon(g, closeX, titleY + closeCenterY, fontSize, color);
        int mid = 176 / 2;
        g.setClip(0, 0, 176, 220);
        g.setFont(GameConfig.DEFAULT_FONT);
        g.setColor(color);
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the title is centred on x = 88 with its
        // top at y = 43.
        g.drawString(title, mid, titleY + 13, 17);
    }

    /**
     * Absolute list index: cursor 1 with scrollOffset 3 selects entry 4.
     */
    private int selectedIndex() {
        return cursor + scrollOffset;
    }

    /**
     * Does nothing, so a failed request leaves showError, the cursor and all lists as they were.
     */
    public void onError(int key) {
    }

    /**
     * Must run before paint, since it loads the images the draw methods use and resets cursor and
     * scroll for the new screen.
     */
    public void open(int screenId, int subState) {
        this.screenId = screenId;
        this.phase = subState;

        this.patternImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_FlowerPattern.bin");
        this.titleBarImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        this.frameImage = UiRenderer.getInstance().loadImageAtOffset("/res/bin/butl3.bin", 0L);
        this.pointerImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");

        this.originX = 0;
        // (220 - 60 - 220) / 2 = -30, so every position drawn relative to originY sits 30 pixels
        // higher.
        this.originY = (220 - this.panelHeight - 220) / 2;
        this.screenId = screenId;
        this.cursor = 0;
        this.scrollOffset = 0;

        if (this.screenId == 77) {
            // Nothing else fills the goods: they are fixed, as the NPC shops' are (GCV.openShop),
            // the PC-game goods the bag handles (book, boxes, leopard food, key) at the shop price.
            String[] codes = {"90", "911", "912", "913", "931", "951"};
            // The size check stops once monsterGroup holds six entries, so reopening adds nothing;
            // with four entries already present, only codes "90" and "911" are appended.
            for (int i = 0; i < codes.length && this.game.hud.monsterGroup.size() < codes.length; i++) {
                Record goods = Record.createRecord(codes[i]);
                ShopItem entry = new ShopItem();
                entry.setLabel(codes[i]);
                entry.setText(goods.getDescription());
                // kind holds the goods id as text; handleKey parses it with Integer.parseInt and
                // adds it to the total as the price.
                entry.setKind(String.valueOf(goods.getId()));
                entry.setAmount(goods.getDescription());
                this.game.hud.monsterGroup.addElement(entry);
            }
            // Clears every tick on each open, so an earlier unfinished selection is never sent.
            for (int i = 0; i < this.game.hud.monsterGroup.size(); i++) {
                ((ShopItem) this.game.hud.monsterGroup.elementAt(i)).setSelected(false);
            }
        } else if (this.screenId == 78) {
            // Options for the missing-food dialog, indexed by dialogChoice.
            dialogOptions = new String[2];
            dialogOptions[0] = "否";
            dialogOptions[1] = "是";
        }
    }

    public void paint(Graphics g) {
        // Skips the whole frame while handleKey is running so lists are not read mid-change.
        if (this.game.shelfBusy == 1) return;
        // Tells dispatchKey to wait; cleared at the end of paint, so an exception here would leave
        // it stuck at 1.
        this.game.shelfPainting = 1;

        switch (this.screenId) {
            case 77:
                drawHeader(g, "手机商城");
                drawEntryList(g);
                break;
            case 78:
                drawHeader(g, "豹魔石");
                drawPetDetails(g);
                drawConfirmDialog(g);
                break;
        }

        if (showResult) {
            drawMessage(g, messageIndex);
            messageTimer--;
        }
        // Checked after the decrement, so the timer refills on the same frame it reaches zero.
        if (messageTimer == 0) {
            showResult = false;
            messageTimer = 30;
        }

        if (showError) {
            drawMessage(g,  4);
        }

        this.game.shelfPainting = 0;
    }

    /**
     * Runs only through dispatchKey, which sets shelfBusy around it; key codes map to actions per
     * screen.
     */
    private void handleKey(int key) {
        switch (screenId) {
            case 77:
                switch (key) {
                    case -6:
                        // Emptied first so repeated presses don't pile up names from earlier
                        // attempts.
                        game.hud.itemNames.removeAllElements();
                        for (int i = 0; i < game.hud.monsterGroup.size(); i++) {
                            ShopItem entry = (ShopItem) game.hud.monsterGroup.elementAt(i);
                            boolean selected = entry.isSelected();
                            String name = entry.getLabel();
                            String count = entry.getKind();
                            // Parsed before the tick test, so every entry's kind must be numeric,
                            // ticked or not.
                            int price = Integer.parseInt(count);
                            if (selected) {
                                game.hud.itemNames.addElement(name);
                                // Ticked kinds "30" and "50" would leave mapLayer at 80, which
                                // sendRequest writes into the packet.
                                game.hud.mapLayer += price;
                            }
                        }
                        if (game.hud.stallItems.size() != 0) {
                            int idx = selectedIndex();
                            // sendRequest reads mapLayer and itemNames while building the packet,
                            // so the reset to 0 below runs only after they are captured.
                            sendRequest(106, idx, -1);
                            game.screenState = 9;
                            game.subState = -1;
                            game.hud.mapLayer = 0;
                        } else {
                            // Message 0 is shown for 30 paints when there are no stall items to
                            // base the purchase on.
                            messageIndex = 0;
                            showResult = true;
                            System.out.println(game.hud.mapLayer + "  ^^^ ");
                        }
                        break;
                    case -7:
                        // Uses entryCount from the last drawEntryList, so it clears the ticks of
                        // entries drawn so far.
                        for (int i = 0; i < entryCount; i++) {
                            ((ShopItem) game.hud.monsterGroup.elementAt(i)).setSelected(false);
                        }
                        game.subState = -1;
                        break;
                    // Moves the highlight up first, then scrolls: cursor 0 with scrollOffset 3
                    // becomes scrollOffset 2.
                    case 1:
                        if (cursor > 0) {
                            cursor--;
                        } else if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        break;
                    case 6:
                        // With 6 entries and 2 visible the cursor goes 0 to 1, then scrollOffset
                        // climbs to 4, making the last index 1 + 4 = 5.
                        if (cursor < visibleEntries - 1 && cursor < entryCount - 1) {
                            cursor++;
                        } else if (scrollOffset < entryCount - visibleEntries) {
                            scrollOffset++;
                        }
                        break;
                    case 8:
                        // Every pass works on the selected entry but flips it only when i equals
                        // selectedIndex, so the net effect is one toggle of that entry's tick.
                        for (int i = 0; i < entryCount; i++) {
                            ShopItem entry = (ShopItem) game.hud.monsterGroup.elementAt(selectedIndex());
                            boolean selected = entry.isSelected();
                            if (i == selectedIndex()) {
                                selected = !selected;
                            }
                            entry.setSelected(selected);
                        }
                        break;
                }
                break;

            case 78:
                switch (key) {
                    case -7:
                        game.subState = -1;
                        break;
                    case -6:
                    case 8:
                        // While the dialog shows, confirm keys answer it: choice 0 closes the
                        // screen, choice 1 opens screen 77 to buy food; either way the choice
                        // resets to 0.
                        if (showConfirm) {
                            if (dialogChoice == 0) {
                                showConfirm = false;
                                game.subState = -1;
                            } else if (dialogChoice == 1) {
                                showConfirm = false;
                                game.openTradeList(77, -1);
                            }
                            dialogChoice = 0;
                            break;
                        }
                        // 背包中是否有豹粮(931)
                        if (hasItemNamed(GameWorld.getInstance().player.items, "931")) {
                            int selIdx = selectedIndex();
                            LabelSet pet = (LabelSet) game.hud.tradeList.elementAt(selIdx);
                            String status = pet.getHint();
                            // Only living pets are fed; a dead one gets tip 19 and no request is
                            // sent.
                            if (!status.equals("死亡")) {
                                sendRequest(109, selectedIndex(), -1);
                            } else {
                                game.tipCode = 19;
                                game.showTip = true;
                            }
                            // The screen closes after the request or tip, without waiting for the
                            // reply.
                            game.subState = -1;
                        } else {
                            // Without food the confirm dialog opens and the screen stays active.
                            showConfirm = true;
                        }
                        break;
                    case 1:
                        if (cursor > 0) {
                            cursor--;
                        } else if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        break;
                    case 2:
                        // Left/right style keys 2 and 5 only change the answer while the dialog is
                        // visible.
                        if (showConfirm) {
                            dialogChoice = 0;
                        }
                        break;
                    case 5:
                        if (showConfirm) {
                            dialogChoice = 1;
                        }
                        break;
                    case 6:
                        // Same scroll rule as screen 77, bounded by petCount from the last
                        // drawPetDetails.
                        if (cursor < visiblePetRows - 1 && cursor < petCount - 1) {
                            cursor++;
                        } else if (scrollOffset < petCount - visiblePetRows) {
                            scrollOffset++;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Builds one packet: command id, user, role, map and player position, four strings from a
     * LabelSet, then a tail chosen by cmdId, and queues it.
     */
    private void sendRequest(int cmdId, int selectedIndex, int count) {
        PacketWriter w = new PacketWriter();
        w.writeCommand(cmdId);
        w.writeString(this.game.userName);
        w.writeString(this.game.roleName);
        w.writeString(this.game.mapId);
        w.writeInt(GameWorld.getInstance().player.getX());
        w.writeInt(GameWorld.getInstance().player.getY());
        LabelSet item = null;
        // The item fields come from the selected pet for 109 and from element 0 of goodsList
        // otherwise, so that list must not be empty.
        if (cmdId == 109) {
            // For 109 the index must point inside tradeList, as handleKey passes selectedIndex.
            item = (LabelSet) this.game.hud.tradeList.elementAt(selectedIndex);
        } else {
            item = (LabelSet) this.game.hud.stallItems.elementAt(0);
        }
        w.writeString(item.getSubtitle());
        w.writeString(item.getDescription());
        w.writeString(item.getName());
        w.writeString(item.getTitle());

        if (cmdId == 117) {
            // Splits count into hundreds and remainder: 1203 gives moniId 12 and typeId 3.
            int moniId = count / 100;
            int typeId = count - moniId * 100;
            w.writeString(String.valueOf(moniId));
            w.writeString(String.valueOf(typeId));
            w.writeString(this.game.hud.pendingCount);
        } else if (cmdId == 106) {
            // Total price, then the number of names, then each ticked label, in the order the
            // entries were ticked in the list.
            w.writeInt(this.game.hud.mapLayer);
            int count2 = this.game.hud.itemNames.size();
            w.writeInt(count2);

            for (int i = 0; i < count2; i++) {
                w.writeString((String) this.game.hud.itemNames.elementAt(i));
                System.out.println((String) this.game.hud.itemNames.elementAt(i) + "  putMsg ID");
            }
        } else if (cmdId == 109) {
            w.writeString("1");
        }

        // Passing this registers the screen as listener, so the reply arrives in onResponse.
        CommandQueue.getInstance().enqueue(cmdId, w, this);
    }

    /**
     * Reads the echoed command byte, then a status; 0 comes back for handled and unknown commands,
     * -2 when a 117 or 109 status matches no branch.
     */
    public int onResponse(PacketReader r) throws Exception {
        int result = 0;
        int errorCode = -1;

        int cmdId = r.readByte();
        if (cmdId == 117) {
            // All string fields are read before the status test, so the reader position is the
            // same whatever the status.
            int status = r.readByte();

            String uid = r.readString();
            String nextClientId = r.readString();
            r.readString();
            String itemStr = r.readString();
            String moniId = r.readString();
            if (status == ProtocolCodes.STATE_0) {
                this.game.tipCode = 21;
                this.game.showTip = true;
            } else if (status == 255) {
                // On success the pending count is added to every stack with that code, or a new
                // Record is built from the reply and appended.
                if (hasItemNamed(GameWorld.getInstance().player.items, nextClientId)) {
                    for (int i = 0; i < GameWorld.getInstance().player.items.size(); i++) {
                        Record item = (Record)GameWorld.getInstance().player.items.elementAt(i);
                        if (item.getData().equals(nextClientId)) {
                            // Integer.parseInt throws NumberFormatException if pendingCount is not
                            // numeric.
                            item.setGroup(item.getGroup() + Integer.parseInt(this.game.hud.pendingCount));
                        }
                    }
                } else {
                    Record tempItem = null;
                    tempItem = Record.createRecord(nextClientId);
                    tempItem.setTimeStamp(Long.parseLong(uid));
                    tempItem.setGroup(Integer.parseInt(this.game.hud.pendingCount));
                    tempItem.onCountChanged(Integer.parseInt(moniId));
                    tempItem.onTypeChanged(Integer.parseInt(itemStr));
                    GameWorld.getInstance().player.items.addElement(tempItem);
                }
                this.game.tipCode = 23;
                this.game.showTip = true;
            } else {
                return -2;
            }
        } else if (cmdId == 109) {
            int code = r.readByte();
            r.readString();
            String itemId = r.readString();
            String damage = r.readString();
            r.readString();
            r.readString();
            // On success the matching food stack loses one; a count of 1 or less removes the
            // record instead.
            if (code == ProtocolCodes.STATE_0) {
                for (int i = 0; i < GameWorld.getInstance().player.items.size(); i++) {
                    Record item = (Record)GameWorld.getInstance().player.items.elementAt(i);
                    if (item.getData().equals(itemId)) {
                        int count = Integer.parseInt(damage);
                        if (count <= 1) {
                            // Both ready flags are cleared around the removal so other code sees
                            // the item list as not ready while it shrinks.
                            this.game.listReady = false;
                            this.game.itemsReady = false;
                            GameWorld.getInstance().player.items.removeElement(item);
                            this.game.listReady = true;
                            this.game.itemsReady = true;
                            // Leaves the loop after removal, since the vector has shifted and i
                            // would skip the next record.
                            break;
                        }
                        item.setGroup(item.getGroup() - 1);
                    }
                }
                this.game.tipCode = 21;
                this.game.showTip = true;
                // Returns 0 here so the failure checks below are not reached.
                return result;
            }

            if (code == 255) {
                this.game.tipCode = 22;
                this.game.showTip = true;
            } else {
                return -2;
            }
        } else if (cmdId == 106) {
            int status = r.readByte();
            if (status == ProtocolCodes.STATE_0) {
                String count = r.readString();
                // num groups of five strings follow, each merged into the bag like the 117 reply.
                int num = Integer.parseInt(count);
                for (int i = 0; i < num; i++) {
                    String uid = r.readString();
                    String nextClientId = r.readString();
                    String moniId = r.readString();
                    String itemStr = r.readString();
                    int nextUid = Integer.parseInt(r.readString());
                    if (hasItemNamed(GameWorld.getInstance().player.items, nextClientId)) {
                        for (int j = 0; j < GameWorld.getInstance().player.items.size(); j++) {
                            Record item = (Record)GameWorld.getInstance().player.items.elementAt(j);
                            if (item.getData().equals(nextClientId)) {
                                item.setGroup(item.getGroup() + nextUid);
                            }
                        }
                    } else {
                        Record tempItem = null;
                        tempItem = Record.createRecord(nextClientId);
                        tempItem.setTimeStamp(Long.parseLong(uid));
                        tempItem.setGroup(nextUid);
                        tempItem.onCountChanged(Integer.parseInt(itemStr));
                        tempItem.onTypeChanged(Integer.parseInt(moniId));
                        GameWorld.getInstance().player.items.addElement(tempItem);
                    }
                }
                // After the goods, the reply carries a stall id and its new note, which replaces
                // the price note on every stall entry with that title.
                String itemId = r.readString();
                String itemQuality = r.readString();
                for (int i = 0; i < this.game.hud.stallItems.size(); i++) {
                    LabelSet goods = (LabelSet) this.game.hud.stallItems.elementAt(i);
                    if (goods.getTitle().equals(itemId)) {
                        goods.setNote(itemQuality);
                    }
                }
                this.game.tipCode = 24;
                this.game.showTip = true;
            } else if (status == 255) {
                // Failure status 255 still carries the updated note, so the stall price is
                // refreshed before tip 14.
                String itemId = r.readString();
                String itemQuality = r.readString();
                for (int i = 0; i < this.game.hud.stallItems.size(); i++) {
                    LabelSet goods = (LabelSet)this.game.hud.stallItems.elementAt(i);
                    if (goods.getTitle().equals(itemId)) {
                        goods.setNote(itemQuality);
                    }
                }
                this.game.tipCode = 14;
                this.game.showTip = true;
            } else if (status == 254) {
                this.game.tipCode = 15;
                this.game.showTip = true;
            } else if (status == 253) {
                this.game.tipCode = 16;
                this.game.showTip = true;
            } else if (status == 251) {
                this.game.tipCode = 17;
                this.game.showTip = true;
            } else if (status == 10) {
                this.game.tipCode = 30;
                this.game.showTip = true;
            }
        }

        return result;
    }

    public void dispatchKey(int key) {
        // Keys are dropped entirely while the connecting overlay is up.
        if (showError) return;

        // 等待绘制结束后再处理按键
        while (this.game.shelfPainting == 1) {
            try {
                Thread.currentThread();
                // Polls every 10 milliseconds until paint clears shelfPainting; an interrupt is
                // swallowed and the wait continues.
                Thread.sleep(10L);
            } catch (Exception e) {}
        }

        // Makes paint skip frames while handleKey changes cursor, lists or flags.
        this.game.shelfBusy = 1;
        handleKey(key);
        this.game.shelfBusy = 0;
    }
}
