/*
 * Shows a two-page display settings screen, one page for the player and one for monsters, each
 * choosing between the two labels in labelGrid. The choice for each page is stored on the
 * controller as pickIndex and chatCount, so paint and handleKey read and write those fields
 * directly. loadResources must run first to build labelGrid and load the images. Keys 1 and 6 move
 * between pages, keys 2 and 5 cycle the page's choice, key -6 leaves and sets controller.hudToggle
 * from the choices, and key -7 leaves and resets both choices to 0.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.config.UiRenderer;
import prirevel.GameCanvasView;

/**
 * 设置界面（GameCanvas）
 */
public class SettingsPanel {

    private static final int TITLE_OFFSET_Y = 8;
    private static final int ITEM_OFFSET_X = 4;
    private static final int ITEM_OFFSET_Y = 44;
    private static final int TEXT_OFFSET_X = 70;
    private static final int TEXT_OFFSET_Y = 50;
    private static final int ARROW_OFFSET_X = 45;

    private static final int HEADER_COLOR = 0xD7D7D7;
    private static final int ADD_TEXT_COLOR = 0xFFFFFF;

    private GameCanvasView controller = null;

    private int originX = 24;
    private int originY = 35;
    /**
     * 0 for the player page and 1 for the monster page; handleKey wraps it between 0 and
     * labelGrid.length - 1.
     */
    private int selectedPanel;
    /**
     * Vertical distance between the two page rows, used by the page list, the labels and the
     * arrows.
     */
    private int rowSpacing = 24;

    /* 菜单内容 */
    private String[][] labelGrid;
    private String[] panelTitles;
    private String[] playerLabels;
    private String[] unusedLabels;
    private String[] monsterLabels;

    private Image frameImage = null;
    private Image patternImage = null;
    private Image pointerImage = null;
    private Image okCancelImage;

    private int spareIndex = 0;

    /**
     * While true, paint draws the info header and counts timer down; after 30 paints it is cleared
     * and timer is set back to 30.
     */
    private boolean showDetail = false;
    private int timer = 30;

    public SettingsPanel(GameCanvasView controller) {
        this.controller = controller;
    }

    /**
     * Also drops the label arrays, so loadResources must run again before paint or handleKey,
     * which index labelGrid.
     */
    public void releaseImages() {
        pointerImage = null;
        patternImage = null;
        frameImage = null; // 标题栏
        okCancelImage = null;
        panelTitles = null;
        playerLabels = null;
        monsterLabels = null;
        labelGrid = null;
    }

    public void release() {
        controller = null;
    }

    /**
     * Draws each page's current label in grey at x originX + 80 (104 with the default origin) and
     * y 79 and 103, then redraws the selected page's label in white. controller.pickIndex and
     * chatCount must stay 0 or 1 because they index the two-entry rows.
     */
    private void drawEntries(Graphics g) {
        int i = 0;
        g.setClip(0, 0, 176, 220);
        UiRenderer.getInstance().drawText(g, labelGrid[0][controller.pickIndex], originX + TEXT_OFFSET_X + 10, originY + i * rowSpacing
                + ITEM_OFFSET_Y, HEADER_COLOR, 20);
        i++;

        UiRenderer.getInstance().drawText(g, labelGrid[1][controller.chatCount], originX + TEXT_OFFSET_X + 10, originY + i * rowSpacing
                + ITEM_OFFSET_Y, HEADER_COLOR, 20);

        switch (selectedPanel) {
        case 0:
            UiRenderer.getInstance().drawText(g, labelGrid[0][controller.pickIndex], originX + TEXT_OFFSET_X + 10, originY + 0
                    * rowSpacing + ITEM_OFFSET_Y, ADD_TEXT_COLOR, 20);
            break;
        case 1:
            UiRenderer.getInstance().drawText(g, labelGrid[1][controller.chatCount], originX + TEXT_OFFSET_X + 10, originY + 1
                    * rowSpacing + ITEM_OFFSET_Y, ADD_TEXT_COLOR, 20);
            break;
        }

        // 显示箭头
        int arrowY = originY + TEXT_OFFSET_Y;
        // Arrows sit at x 94 and 139 and y 85 and 109. Each is cut from pointerImage as a 5 by 7
        // region: the left half for the left arrow and the right half for the right arrow.
        int arrowLeftX = originX + ARROW_OFFSET_X + 25;
        int arrowRightX = arrowLeftX + 45;
        int arrowWidth = 10;
        int arrowHeight = 7;
        for (i = 0; i < 2; i++) {
            // 显示左箭头
            UiRenderer.getInstance().drawClipped(g, pointerImage, arrowLeftX, arrowY + i * rowSpacing, 0, 0, arrowWidth / 2, arrowHeight, 20);
            // 显示右箭头
            UiRenderer.getInstance().drawClipped(g, pointerImage, arrowRightX, arrowY + i * rowSpacing, arrowWidth / 2, 0, arrowWidth / 2, arrowHeight, 20);
        }
    }

    /**
     * Draws the pattern at the fixed point (24, 85) and the selected page's title at (originX + 4,
     * originY + 66), which is (28, 101) with the default origin.
     */
    private void drawInfoHeader(Graphics g) {
        UiRenderer.getInstance().drawImageAtOrigin(g, patternImage, 24, 85, 0);
        String title = null;
        if (selectedPanel == 0) {
            title = "玩家的显示信息";
        } else if (selectedPanel == 1) {
            title = "怪物的显示信息";
        }
        UiRenderer.getInstance().drawText(g, title, originX + 4, originY + TITLE_OFFSET_Y + 58, 0x00FFFFFF,
                20);

    }

    public void loadResources() {
        /* 加载图片资源 */
        frameImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        pointerImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_rlPointer.bin"); // >按钮
        patternImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_FlowerPattern.bin"); // 花边
        okCancelImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");

        panelTitles = new String[2];// 两个选项
        panelTitles[0] = "玩家信息";
        panelTitles[1] = "怪物信息";

        /* 玩家设置 */
        playerLabels = new String[2];
        playerLabels[0] = "  无";
        playerLabels[1] = "名称";
        /* 怪物设置 */
        monsterLabels = new String[2];
        monsterLabels[0] = "  无";
        monsterLabels[1] = "名称";

        // labelGrid[page][option]: page 0 is the player, page 1 the monster. controller.pickIndex
        // picks the player option and controller.chatCount the monster option, each 0 or 1.
        labelGrid = new String[2][2]; // [页][level数量]
        labelGrid[0] = playerLabels;
        labelGrid[1] = monsterLabels;
    }

    /**
     * Draws the title, the page list, the bottom icons and the labels, then the timed header on
     * top.
     */
    public void paint(Graphics g) {
        UiRenderer.getInstance().drawTitleBar(g, frameImage, "设　置", TITLE_OFFSET_Y, 0x00FFF799, 20);
        // 绘制选项
        UiRenderer.getInstance().drawSelectableList(g, panelTitles, originX + ITEM_OFFSET_X, originY + ITEM_OFFSET_Y, rowSpacing,
                selectedPanel, 0x00FFFFFF, 0);
        // 底部操作按钮
        UiRenderer.getInstance().drawSlotIcons(g, okCancelImage, 176, 220, 6, 0, 1, -1, 2, 105);

        // 具体设置项 - 绘制
        drawEntries(g);
        if (showDetail) {
            drawInfoHeader(g);
            timer--;
        }
        if (timer == 0) {
            showDetail = false;
            timer = 30;
        }
    }

    public void handleKey(int key) {
        switch (key) { // 监听按键
        // Leaves without keeping changes: both choices return to 0.
        case -7:
            controller.subState = -1;
            controller.pickIndex = 0;
            controller.chatCount = 0;
            break;
        // Leaves and turns hudToggle on if either choice is non-zero; for example, player 1 and
        // monster 0 gives true.
        case -6:
            controller.subState = -1;
            if (controller.pickIndex == 0 && controller.chatCount == 0) {
                controller.hudToggle = false;
            } else {
                controller.hudToggle = true;
            }
            break;
        // Wraps upward, so moving up from page 0 selects page 1.
        case 1: // up
            selectedPanel--;
            if (selectedPanel < 0)
            {
                selectedPanel = labelGrid.length - 1;
            }
            break;
        // Steps the selected page's choice back, wrapping from 0 to the last label, index 1.
        case 2: // left
            switch (selectedPanel) {
            case 0:
                controller.pickIndex--;

                if (controller.pickIndex < 0)
                {
                    controller.pickIndex = labelGrid[selectedPanel].length - 1;
                }
                break;
            case 1:
                controller.chatCount--;
                if (controller.chatCount < 0)
                {
                    controller.chatCount = labelGrid[selectedPanel].length - 1;
                }
                break;
            }

            break;
        // Steps the selected page's choice forward, wrapping from the last label back to 0.
        case 5:
            switch (selectedPanel) {
            case 0:
                controller.pickIndex++;
                if (controller.pickIndex > labelGrid[selectedPanel].length - 1)
                {
                    controller.pickIndex = 0;
                }
                break;
            case 1:
                controller.chatCount++;
                if (controller.chatCount > labelGrid[selectedPanel].length - 1)
                {
                    controller.chatCount = 0;
                }
                break;
            }

            break;
        case 6: // down
            selectedPanel++;
            if (selectedPanel > labelGrid.length - 1)
            {
                selectedPanel = 0;
            }
            break;
        // Shows the info header for the selected page.
        case 8:
            showDetail = true;
        }
    }

    public void onKeyPressed(int key){
        handleKey(key);
    }

}
