/*
 * Lists the player's tasks, taken from player.routeNodes, as a three-row scrolling list of titles,
 * and shows a timed detail popup for the selected task. loadResources loads the images and fixes
 * taskCount from the current routeNodes size, so it must run before paint and again after the task
 * list changes. Every drawn value comes through getTaskField, which reads the task at cursorIndex
 * + scrollOffset and returns the field as a string; numeric fields are parsed back for the
 * progress line. onKeyPressed waits while painting is 1, and paint skips its frame while handling
 * is 1.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.config.GameConfig;
import app.config.UiRenderer;
import app.game.GameWorld;
import app.game.Task;
import prirevel.GameCanvasView;

/**
 * 任务界面
 */
public class TaskPanel {

    private static final int HEADER_TEXT_OFFSET_Y = 8;
    private static final int ROW_TEXT_COLOR = 0xD7D7D7;
    private static final int SELECTED_TEXT_COLOR = 0xFFFFFF;

    /**
     * Owning view; handleKey only writes its subState, setting it to -1 to leave the panel.
     */
    private GameCanvasView controller = null;
    int painting;
    int handling;

    private static final int ITEM_HEIGHT = 19;
    private static final int ITEM_OFFSET_X = 45;
    private static final int ITEM_OFFSET_Y = 40;
    private int originX = 24;
    private int originY = 35;

    /**
     * Index of the first task in the visible window; cursorIndex is the row inside it, and their
     * sum selects the task.
     */
    private int scrollOffset;
    private int taskCount;
    private int visibleRows = 3;
    private int cursorIndex;
    /* 界面元素 */
    private Image frameImage = null;
    private Image patternImage = null;
    private Image pointerImage = null;
    private Image okCancelImage;
    /**
     * Width passed to splitLines when the description is broken into lines.
     */
    private int itemType = 116; // 宽
    private Vector detailLines = null;

    private static final int DETAIL_OFFSET_Y = 50;
    /**
     * While true, paint draws the detail popup and counts timer down; at 0 it hides the popup and
     * resets timer to 30.
     */
    private boolean showDetail = false;
    private int timer = 30;


    public TaskPanel(GameCanvasView controller) {
        this.controller = controller;
    }

    /**
     * paint draws these images, so loadResources must run again before the next paint.
     */
    public void releaseImages() {
        frameImage = null; // 标题栏
        patternImage = null;
        pointerImage = null; // 指针
        okCancelImage = null;

        detailLines = null;
    }

    public void release() {
    	controller = null;
    }

    /**
     * Takes the scroll offset as a parameter and draws up to visibleRows titles 19 px apart at x
     * originX + 28 and y originY + 39, which is x 52 and y 74, 93 and 112 with the default origin.
     * It then redraws the cursor row in white.
     */
    private void drawTaskRows(Graphics g, int scrollOffset) {

        if (taskCount != 0) {
            // 逐行绘制
            for (int i = 0; i < (taskCount > visibleRows ? visibleRows : taskCount); i++) {
                g.setClip(0, 0, 176, 220);
                UiRenderer.getInstance().drawText(g, getTaskField(1, i, scrollOffset), originX + ITEM_OFFSET_X - 17,
                        originY + ITEM_OFFSET_Y - 1 + i
                        * ITEM_HEIGHT, ROW_TEXT_COLOR, 20);
            }
        }
        // 选中的高亮
        UiRenderer.getInstance().drawText(g, getTaskField(1, cursorIndex, scrollOffset), originX + ITEM_OFFSET_X - 17,
                originY + ITEM_OFFSET_Y - 1 + cursorIndex
                * ITEM_HEIGHT, SELECTED_TEXT_COLOR, 20);

    }

    /**
     * Field 0 chooses the progress line. Types 1 and 2 get none, type 4 shows field 5 over field
     * 6, type 3 shows field 4 then field 3, and any other type shows only the pattern and the
     * description. The line sits at originY + 90, which is y 125.
     */
    private void drawTaskDetail(Graphics g) {
        int type = Integer.parseInt(getTaskField(0, cursorIndex, scrollOffset));
        g.setClip(0, 0, 176, 220);
        g.drawImage(patternImage, originX, originY + 50, 20);
        if (type == 1 || type == 2) {
            // 不显示完成度
        }else if(type == 4){
            	int progress = Integer.parseInt(getTaskField(5, cursorIndex, scrollOffset));
            	int finish = Integer.parseInt(getTaskField(6, cursorIndex, scrollOffset));
            	UiRenderer.getInstance().drawText(g, "任务完成度：", originX + 3 + 3, originY - 70
            	                + 160, 0x00FFFFFF, 20); // 标题
            	                UiRenderer.getInstance().drawText(g, "" + progress + " / " + finish, originX + 3 + 6
                        + 85, originY - 70 + 160, 0x00FFFFFF, 20);
        } else if (type == 3) {
            int progress = Integer.parseInt(getTaskField(3, cursorIndex, scrollOffset));
            int finish = Integer.parseInt(getTaskField(4, cursorIndex, scrollOffset));

            UiRenderer.getInstance().drawText(g, "任务完成度：", originX + 3 + 6, originY - 70
                    + 160, 0x00FFFF00, 20); // 标题
            UiRenderer.getInstance().drawText(g, "" + finish + " / " + progress, originX + 3 + 6
                    + 85, originY - 70 + 160, 0x00FFFFFF, 20);
        }

        // Holds the lines produced by splitLines when key 8 opened the popup. At most 2 are drawn,
        // the first at originY + 36 + font height.
        int localVecSize = detailLines.size(); // 分割后的字符串
        /* y坐标 */
        int vPadding = originY + DETAIL_OFFSET_Y + 5;
        // 任务简述 [2]
        for (int i = 0; i < (localVecSize > 2 ? 2 : localVecSize); i++) { // 栏目占2行
            vPadding += GameConfig.DEFAULT_FONT.getHeight() + 1;
            g.setClip(0, 0, 176, 220);
            UiRenderer.getInstance().drawText(g, detailLines.elementAt(i).toString(), originX + 5, vPadding
                    - 20, 0x00FFFFFF, 20);
        }
    }
// 0:type 1:title 2:description 3:target count 4:done count 5:progress 6:goal
    private String getTaskField(int id, int taskIndex, int index2) {
        // The task index is taskIndex + index2, the same cursor-plus-scroll sum used elsewhere. An
        // id outside 0 to 6 returns null.
        Task task = (Task) GameWorld.getInstance().player.routeNodes.elementAt(taskIndex + index2);
        String taskField = null;
        switch (id) {
        case 0:
            taskField = String.valueOf(task.getFlag());
            break;
        case 1:
            taskField = task.getTitle();
            break;
        case 2:
            taskField = task.getDescription();
            break;
        case 3:
            taskField = String.valueOf(task.getNumA());
            break;
        case 4:
            taskField = String.valueOf(task.getState());
            break;
        case 5:
            taskField = String.valueOf(task.getProgress());
            break;
        case 6:
            taskField = String.valueOf(task.getNumD());
            break;
        }

        return taskField;
    }

    public void loadResources() {
        /* 加载图片资源 */
        frameImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        patternImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_FlowerPattern.bin");
        pointerImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
        okCancelImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");

        // Read once here, so the list and the bounds in handleKey use the size at load time.
        taskCount = GameWorld.getInstance().player.routeNodes.size();
    }

    /**
     * The scroll indicator and the bottom icons are drawn even when there are no tasks.
     */
    public void paint(Graphics g) {
        if(handling == 1) return;
        painting = 1;

        UiRenderer.getInstance().drawTitleBar(g, frameImage, "任 务", HEADER_TEXT_OFFSET_Y, 0x00FFF799, 20);
        if (taskCount != 0) { // 存在任务
            drawTaskRows(g, scrollOffset);
        }
        if (showDetail) {
            drawTaskDetail(g);
            timer--;
        }
        if (timer == 0) {
            showDetail = false;
            timer = 30;
        }

        UiRenderer.getInstance().drawIndicator(g, taskCount, visibleRows, cursorIndex + scrollOffset, pointerImage,
                65, 90, false, 1);
        UiRenderer.getInstance().drawSlotIcons(g, okCancelImage, 176, 220, 6, 0, 1, -1, 2, 105);

        painting = 0;
    }

    private void handleKey(int key) {
        switch (key) { // 监听按键
        // Closes the popup first; otherwise leaves the panel.
        case -7:
            if (showDetail) {
                showDetail = false;
            } else {
                controller.subState = -1;
            }
            break;
        // Moves the cursor up inside the window, or scrolls back one task once the cursor is on
        // the top row.
        case 1: // up
            if (cursorIndex > 0) {
                cursorIndex--;
            } else {
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
            }
            break;
        // Moves the cursor down until the last visible row or the last task, then scrolls while
        // scrollOffset < taskCount - visibleRows. With 4 tasks the cursor reaches 2, then
        // scrollOffset goes to 1 and stops.
        case 6: // down
            if(cursorIndex < visibleRows-1 && cursorIndex < taskCount-1)
            {
                cursorIndex++;
            }
            else
            {
                if(scrollOffset < taskCount-visibleRows)
                {
                    scrollOffset++;
                }
            }
            break;
        // Splits the selected task's description into lines itemType wide and shows the popup.
        case 8:
            if (taskCount != 0) {
                detailLines = UiRenderer.getInstance().splitLines(getTaskField(2, cursorIndex, scrollOffset), itemType);
                showDetail = true;
            }
            break;
        }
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
