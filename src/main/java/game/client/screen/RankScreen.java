/*
 * Draws a scrolling window of at most visibleRows entries of hud.rankList and moves a cursor with
 * key codes. selectedIndex is the cursor's row within the window and scrollOffset is the list
 * index of the window's first entry, so the entry under the cursor is rankList[selectedIndex +
 * scrollOffset]. init loads the images and resets both counters, and release drops the images. Key
 * -7 leaves by setting subState to -1.
 */
package game.client.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.config.UiRenderer;
import game.client.panel.ListEntry;
import prirevel.GameCanvasView;

/**
 * The ranking screen, subState 19. It shows hud.rankList, which the 122 reply fills when a map is
 * entered: name and value per row, and the time and note of the row under the cursor below the
 * list.
 */
public class RankScreen {
    private GameCanvasView game = null;

    private Image titleImage = null;
    private Image buttonImage = null;

    private int originX = 24;
    private int originY = 30;
    private int rowHeight = 19;
    private int visibleRows = 3;
    private int selectedIndex = 0;
    private int scrollOffset = 0;

    public RankScreen(GameCanvasView game) {
        this.game = game;
    }

    public void init() {
        titleImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        buttonImage = UiRenderer.getInstance().loadImageAtOffset("/res/bin/butl2.bin", 0L);
        selectedIndex = 0;
        scrollOffset = 0;
    }

    public void draw(Graphics g) {
        UiRenderer.getInstance().drawTitleBar(g, titleImage, "排 行", 8, 0xfff799, 20);
        UiRenderer.getInstance().drawSlotIcons(g, buttonImage, 176, 220, 6, 0, -1, -1, 1, 60);
        int count = game.hud.rankList.size();
        if (count == 0) return;

        g.setClip(0, 0, 176, 220);
        // Draws min(count, visibleRows) rows; with 5 entries and scrollOffset 2 it shows entries 2
        // to 4, numbered 3 to 5.
        for (int row = 0; row < (count > visibleRows ? visibleRows : count); row++) {
            ListEntry entry = (ListEntry) game.hud.rankList.elementAt(row + scrollOffset);
            // The highlight compares against the window row, not the list index.
            int color = (selectedIndex == row) ? 0xffff00 : 0xd7d7d7;
            int y = originY + 36 + row * rowHeight;
            UiRenderer.getInstance().drawText(g, String.valueOf(row + scrollOffset + 1), originX + 4, y, color, 20);
            UiRenderer.getInstance().drawText(g, entry.getName(), originX + 20, y, color, 20);
            UiRenderer.getInstance().drawText(g, entry.getValue(), originX + 90, y, color, 20);
        }
        ListEntry selected = (ListEntry) game.hud.rankList.elementAt(selectedIndex + scrollOffset);
        // Time and note sit below the full window height even when fewer rows are drawn: 30 + 36 +
        // 3*19 + 4 = 127 and 140 pixels.
        UiRenderer.getInstance().drawText(g, selected.getTime(), originX + 4, originY + 36 + visibleRows * rowHeight + 4, 0xd7d7d7, 20);
        UiRenderer.getInstance().drawText(g, selected.getNote(), originX + 4, originY + 36 + visibleRows * rowHeight + 17, 0xd7d7d7, 20);
    }

    public void handleKey(int key) {
        int count = game.hud.rankList.size();
        switch (key) {
            case -7:
                game.subState = -1;
                break;
            case 1:
                // UP moves the cursor first and scrolls only once the cursor is on the top row.
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else if (scrollOffset > 0) {
                    scrollOffset--;
                }
                break;
            case 6:
                // DOWN moves the cursor until it reaches the window's last row or the list's last
                // entry, then scrolls while entries remain below; with 5 entries scrollOffset
                // stops at 2.
                if (selectedIndex < visibleRows - 1 && selectedIndex < count - 1) {
                    selectedIndex++;
                } else if (scrollOffset < count - visibleRows) {
                    scrollOffset++;
                }
                break;
        }
    }

    public void release() {
        titleImage = null;
        buttonImage = null;
        System.gc();
    }
}
