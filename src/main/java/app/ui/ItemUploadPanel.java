/*
 * Shows the player's uploadable items as a scrolling three-row list and lets the player upload one
 * after a yes/no prompt. setItems supplies parallel arrays of codes, names, values, detail texts
 * and lookup keys, and loadResources must run before paint so that the images, the origin and the
 * two prompt options exist. onKeyPressed passes each key to handleKey, which moves the cursor and
 * scroll window, opens a detail popup or the prompt, and on a confirmed yes matches the chosen key
 * against the player's items and hands the match to the controller. paint reads the same cursor,
 * mode and popup flags, and one shared frame counter hides the timed popups.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.entity.Record;
import app.config.GameConfig;
import app.config.UiRenderer;
import app.game.GameWorld;
import prirevel.GameCanvasView;

/**
 * 物品上传界面
 */
public class ItemUploadPanel {
    /**
     * Owning view; handleKey writes its subState as -1 to leave this panel and calls its
     * showItemDetail to start an upload.
     */
    private GameCanvasView controller = null;
    private static final int PANEL_HEIGHT = 60;
    private static final int TITLE_Y = 8;
    private static final int GOLD_HIGHLIGHT_COLOR = 0x00D7D7D7;
    private static final int NAME_COLUMN_OFFSET = -17;
    private static final int VALUE_COLUMN_X = 77;

    private static final int PANEL_X = 24;
    private static final int PANEL_Y_OFFSET = 35;

    private String [] itemCodes;
    private String [] names;
    private String [] values;
    private String [] detailKeys;
    private String [] itemIds;
    private String [] options;
    private Vector detailLines;

    /**
     * Set to 1 while paint or handleKey is running. onKeyPressed polls every 10 ms until painting
     * is 0, and paint returns at once while handling is 1.
     */
    int painting;
    int handling;

    private static final int SCREEN_HEIGHT = 220;
    private int originX = 0; // 左上角原点
    private int originY = 0;

    /**
     * Index of the first item in the visible window; cursorIndex is the row inside that window,
     * from 0 to visibleRows - 1, so the selected item is their sum.
     */
    private int scrollOffset = 0;
    private int itemCount;
    private int visibleRows = 3;
    private int cursorIndex;
    /**
     * 0 while browsing the list and 1 while the yes/no prompt is open; in mode 1, optionIndex
     * picks an entry of options.
     */
    private int mode;
    private int optionIndex = 1;
    private boolean showLowExpTip = false;
    private boolean showItemList = false;
    /**
     * Counts paint calls down while a popup is up. The low-experience tip and the detail popup
     * share it, and it is reset to 30 whenever it reaches 0.
     */
    public  int timer = 30; // 帧数
    private int itemType = 176; // 详情栏文字宽度

    private Image frameImage = null;
    private Image backgroundImage;
    private Image patternImage = null;
    private Image pointerImage = null;

    public ItemUploadPanel(GameCanvasView controller) {
        this.controller = controller;
    }

    /**
     * Drops every image and item array, so loadResources and setItems must run again before paint
     * or handleKey, which index these arrays.
     */
    public void clearCache() {
        patternImage = null;
        frameImage = null;
        pointerImage = null;

        itemCodes = null;
        names = null;
        values = null;
        detailKeys = null;
        backgroundImage = null;
        itemIds = null;
        options = null;
        detailLines = null;
    }

    /**
     * After this call, handleKey must not receive keys that leave the panel or upload, because
     * both dereference controller.
     */
    public void release() {
        controller = null;
        System.gc();
    }

    /**
     * Draws the tip over the shared panel background in yellow at (originX + 37, originY + 116),
     * which with the origin (24, 5) set in loadResources is (61, 121).
     */
    private void drawLowExpTip(Graphics g) {
        final int x = originX + 28;
        final int y = originY + 56;
        final int textMargin = 9;
        final int textVerticalPadding = 60;
        UiRenderer.getInstance().drawPanelBackground(g);
        UiRenderer.getInstance().drawText(g, "经验值不足", x + textMargin, y + textVerticalPadding, 0x00FFFF00, 20);
    }

    /**
     * Draws min(itemCount, visibleRows) rows starting at scrollOffset, with names at originX + 5,
     * values at originX + 99 and rows 19 px apart from originY + 69, then redraws the cursor row
     * in white over the grey. With origin (24, 5): names at x 29, values at x 123, rows at y 74,
     * 93 and 112.
     */
    private void drawItemList(Graphics g) {
        int specialColor = 0;
        final int horizontalOffset = 22;
        final int verticalOffset = 70;
        final int lineHeight = 19;
        g.setClip(0, 0, 176, 220);
        for (int i = 0; i < (itemCount > visibleRows ? visibleRows : itemCount); i++) {
            if (itemCodes[i + scrollOffset].equals("98")) {
                specialColor = 0x0000000A;
            } else if (itemCodes[i + scrollOffset].equals("99")) {
                specialColor = 0x00000004;
            }
            UiRenderer.getInstance().drawText(g, names[i + scrollOffset], originX + horizontalOffset + NAME_COLUMN_OFFSET,
                    originY + verticalOffset - 1 + i * lineHeight, GOLD_HIGHLIGHT_COLOR, 20);
            UiRenderer.getInstance().drawText(g, values[i + scrollOffset], originX + horizontalOffset + VALUE_COLUMN_X,
                    originY + verticalOffset - 1 + i * lineHeight, GOLD_HIGHLIGHT_COLOR, 20);
        }
        // 高亮选中
        UiRenderer.getInstance().drawText(g, names[cursorIndex + scrollOffset], originX + horizontalOffset + NAME_COLUMN_OFFSET,
                originY + verticalOffset - 1 + cursorIndex * lineHeight, 0xFFFFFF, 20);
        UiRenderer.getInstance().drawText(g, values[cursorIndex + scrollOffset], originX + horizontalOffset + VALUE_COLUMN_X,
                originY + verticalOffset - 1 + cursorIndex * lineHeight, 0xFFFFFF, 20);
    }

    /**
     * Draws the flower pattern at originY + 55, then up to 3 lines of detailLines. Each line's y
     * grows by the font height + 1 before it is drawn 20 px higher, so the first line lands at
     * originY + 41 + font height.
     */
    private void drawDetails(Graphics g) {
        g.setClip(0, 0, 176, 220);
        {
            g.setClip(0, 0, 176, 220);
            g.drawImage(patternImage, originX, originY + 55, 20);
            int localVecSize = detailLines.size();
            int vPadding = originY + 60;
            for (int i = 0; i < (localVecSize > 3 ? 3 : localVecSize); i++) {
                vPadding += GameConfig.DEFAULT_FONT.getHeight() + 1;
                g.setClip(0, 0, 176, 220);
                UiRenderer.getInstance().drawText(g, detailLines.elementAt(i).toString(), originX + 5, vPadding - 20, 0x00FFFFFF,
                        20);
            }
        }
    }

    /**
     * Draws the question over the panel background and the two entries of options, with
     * optionIndex marked.
     */
    private void drawConfirmPrompt(Graphics g) {
        UiRenderer.getInstance().drawPanelBackground(g);
        UiRenderer.getInstance().drawText(g, "  是否上传？", originX + 8, originY + 4 + 5 + 72, 0x00FFFF00, 20);
        UiRenderer.getInstance().drawSelectableList(g, options, originX + 25 + 0, originY + 22 + 8 + 72, 56, optionIndex,
                0x00FFFF00, 1);
    }

    /**
     * Index into the parallel item arrays for the row under the cursor.
     */
    private int getSelectedIndex() {
        return cursorIndex + scrollOffset;
    }

    public void loadResources() {
        backgroundImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
        frameImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        pointerImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
        patternImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_FlowerPattern.bin");

        originX = PANEL_X;
        // (220 - 60 - 220) / 2 + 35 = -30 + 35 = 5.
        originY = (SCREEN_HEIGHT - PANEL_HEIGHT - SCREEN_HEIGHT) / 2 + PANEL_Y_OFFSET;

        // Index 0 is yes and index 1 is no; handleKey uploads only when optionIndex is not 1.
        options = new String[2];
        options[1] = "否";
        options[0] = "是";
    }

    /**
     * Draws in this order: title bar, list, prompt over the list, scroll indicator, timed popups,
     * and the bottom icons last, on top.
     */
    public void paint(Graphics g) {
        if (handling == 1) {
            return;
        }
        painting = 1;
        g.setClip(0, 0, 176, 220);
        g.setColor(0x005F5213);
        g.drawLine(26, 73, 146, 73);
        UiRenderer.getInstance().drawTitleBar(g, frameImage, "上 传", TITLE_Y, 0x00FFF799, 20);
        if (itemCount != 0) { //存在物品
            drawItemList(g);
            if (mode == 1) {
                drawConfirmPrompt(g);
            }

            UiRenderer.getInstance().drawIndicator(g, itemCount, visibleRows,
                    cursorIndex + scrollOffset, pointerImage, 70, 60, false, 1);
        }

        // Each paint while the tip shows takes one off timer, so on its own the tip lasts 30
        // paints before it hides and timer returns to 30.
        if (showLowExpTip) {
            drawLowExpTip(g);
            timer--;
        }
        if (timer == 0) {
            showLowExpTip = false;
            timer = 30;
        }
        // The detail popup counts down the same timer as the tip.
        if (showItemList) {
            drawDetails(g);
            timer--;
        }
        if (timer == 0) {
            showItemList = false;
            timer = 30;
        }

        UiRenderer.getInstance().drawSlotIcons(g, backgroundImage, 176, 220, 6, 0, 1, -1, 2, 105);

        painting = 0;
    }

    /**
     * Dispatches on the key code. Codes 2 and 5 step optionIndex forward and back only while the
     * prompt is open, wrapping between 0 and options.length - 1.
     */
    private void handleKey(int key) {

        switch (key) {
        // Backs out one level: the prompt first, then the detail popup, and otherwise leaves the
        // panel through controller.subState = -1.
        case -7:
            if(mode == 1){
                mode = 0;
            }else if(showItemList){
                showItemList = false;
            }else{
                controller.subState = -1;
            }
            break;
        // Ignored when there are no items. In mode 0 it opens the prompt with no preselected; in
        // mode 1 it acts on the choice and always returns to mode 0.
        case -6:
            if (itemCount == 0){
                break;
            }

            switch (mode) {
            case 0:
                mode = 1;
                optionIndex = 1;
                break;
            case 1:
                if (optionIndex != 1) {
                    Record selectedItem = null;
                    // Finds the first player item whose getData equals the key at the selected
                    // index; if itemIds is null or nothing matches, selectedItem stays null and
                    // nothing is uploaded.
                    int index = getSelectedIndex();
                    // 确定选中的物品
                    if (itemIds != null) {
                        String target = itemIds[index];
                        int itemCount = GameWorld.getInstance().player.items.size();
                        for (int i = 0; i < itemCount; i++) {
                            if (target.equals(((Record) GameWorld.getInstance().player.items.elementAt(i)).getData())) {
                                selectedItem = (Record) GameWorld.getInstance().player.items.elementAt(i);
                                break;
                            }
                        }
                    }
                    int uploadType = 0;
                    int uploadValue = 0;
                    boolean allowUpload = false;
                    // Code "999" always passes, with type 1 and value 1. Codes "991", "992" and
                    // "993" need player.score of at least 10000, 50000 or 100000 and pass that
                    // amount with type 2; otherwise they raise the tip. Any other code does
                    // nothing. For example, score 30000 with "992" shows the tip.
                    if (selectedItem != null) {
                        if (selectedItem.getData().equals("999")) {
                            allowUpload = true;
                            uploadValue = 1;
                            uploadType = 1;
                        } else if (selectedItem.getData().equals("991")) {
                            if (GameWorld.getInstance().player.score >= 10000) {
                                allowUpload = true;
                                uploadValue = 10000;
                                uploadType = 2;
                            } else {
                                showLowExpTip = true;
                            }
                        } else if (selectedItem.getData().equals("992")) {
                            if (GameWorld.getInstance().player.score >= 50000) {
                                allowUpload = true;
                                uploadValue = 50000;
                                uploadType = 2;
                            } else {
                                showLowExpTip = true;
                            }
                        } else if (selectedItem.getData().equals("993")) {
                            if (GameWorld.getInstance().player.score >= 100000) {
                                allowUpload = true;
                                uploadType = 2;
                                uploadValue = 100000;
                            } else {
                                showLowExpTip = true;
                            }
                        }

                        if (allowUpload) {
                            controller.showItemDetail(selectedItem, uploadType, uploadValue);
                        }
                    }
                }
                mode = 0;
                break;
            }
            break;
        // Moves the cursor up inside the window; on the top row it scrolls the window back one
        // item until scrollOffset is 0.
        case 1: // up
            if (cursorIndex > 0) {
                cursorIndex--;
            } else {
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
            }
            break;
        case 2:
            if (mode == 1) {
                optionIndex++;
                if (optionIndex > options.length - 1) {
                    optionIndex = 0;
                }
            }
            break;
        case 5:
            if (mode == 1) {
                optionIndex--;
                if (optionIndex < 0) {
                    optionIndex = options.length - 1;
                }
            }
            break;
        // Moves the cursor until the last visible row or the last item, then scrolls while
        // scrollOffset < itemCount - visibleRows. With 5 items and 3 rows, the cursor reaches 2,
        // then scrollOffset goes to 1 and 2 and stops on items 2 to 4. With 2 items the bound is
        // -1, so the window never scrolls.
        case 6: // down
            if(cursorIndex < visibleRows-1 && cursorIndex < itemCount-1)
            {
                cursorIndex++;
            }
            else
            {
                if(scrollOffset < itemCount-visibleRows)
                {
                    scrollOffset++;
                }
            }
            break;
        // Splits the selected item's detail text into lines itemType wide and shows them for one
        // timer run.
        case 8:
            if (itemCount == 0) {
                break;
            }
            detailLines = UiRenderer.getInstance().splitLines(detailKeys[cursorIndex + scrollOffset], itemType);
            showItemList = true;
            break;
        }
    }

    /**
     * Keeps the arrays by reference and takes itemCount from itemId, so the other arrays, indexed
     * the same way, must be at least as long. isEnabled false sets the count to 0, which hides the
     * list and makes keys -6 and 8 do nothing. Cursor and scroll are left as they were.
     */
    public void setItems(boolean isEnabled, String[] itemId, String[] itemName, String[] itemValue, String[] itemDetail,
            String[] itemKey) {
        itemCodes = itemId;
        names = itemName;
        values = itemValue;
        detailKeys = itemDetail;
        itemIds = itemKey;
        if (isEnabled) {
            itemCount = itemId.length;
        } else {
            itemCount = 0;
        }
    }

    /**
     * Lets the caller preset the prompt choice; handleKey resets it to 1 each time the prompt
     * opens.
     */
    public void setOptionIndex(int index) {
        optionIndex = index;
    }

    public void onKeyPressed(int key) {
        while(painting == 1){
            try{ Thread.currentThread().sleep(10); }catch(Exception e){}
        }
        handling = 1;
        handleKey(key);
        handling = 0;
    }
}
