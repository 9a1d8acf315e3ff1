/*
 * Shows a scrollable sheet of character values. loadImages loads the panel art and calls
 * buildRows, which reads the current player's numbers from GameWorld and turns them into ten label
 * and value rows. paint then draws four of those rows, starting at scrollTop. onKey moves that
 * window, or leaves the panel by setting subState on the canvas. paint needs loadImages to have
 * run, because values is null before it and again after releaseImages.
 */
package app.ui;

import app.draw.ScreenDrawer;
import app.game.GameWorld;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import prirevel.GameCanvasView;

public class StatusPanel {
    private String headerText = null;
    private String[] values = null;
    private String[] labels = null;
    private Image frameImage = null;
    private Image backgroundImage = null;
    private Image pointerImage = null;
    private int scrollOffset = 0;
    private int scrollTop = 0;
    private int visibleRows = 4;
    private Image okCancelImage = null;
    private int labelColor = 16775065;
    private GameCanvasView game = null;


    public StatusPanel(GameCanvasView canvas) {
        this.game = canvas;
    }

    /**
     * labels is kept but values is nulled, so paint fails until loadImages rebuilds the rows.
     */
    public void releaseImages() {
        this.pointerImage = null;
        this.frameImage = null;
        this.backgroundImage = null;
        this.values = null;
        this.headerText = null;
        this.okCancelImage = null;
    }

    public void releaseGame() {
        this.game = null;
    }


    private void drawPanel(Graphics g) {
        // Rows are 19 pixels apart starting at y 45, so the four visible rows land at 45, 64, 83
        // and 102, with labels at x 15 and values 40 pixels to their right.
        int rowHeight = 19;
        int left = 15;
        int top = 45;
        ScreenDrawer.getInstance().drawRepeatedRows(g, this.backgroundImage, 1, left, top - 30, 96, 24, 19, rowHeight);
        g.setClip(0, 0, 128, 149);
        ScreenDrawer.getInstance().drawText(g, this.headerText, left + 20, top - 29, this.labelColor, 20);

        for (int i = 0; i < this.visibleRows; ++i) {
            // Reads index i + scrollTop, which stays within the ten rows because onKey keeps
            // scrollTop between 0 and values.length - visibleRows.
            ScreenDrawer.getInstance().drawText(g, this.values[i + this.scrollTop], left + 40, top + i * rowHeight, 16777215, 20);
            ScreenDrawer.getInstance().drawText(g, this.labels[i + this.scrollTop], left, top + i * rowHeight, this.labelColor, 20);
        }
    }

    public void loadImages() {
        this.frameImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        this.backgroundImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_BarWord.bin");
        this.pointerImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
        this.okCancelImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
        this.buildRows();
    }


    public void paint(Graphics g) {
        g.drawImage(this.frameImage, 0, 0, 0);
        this.drawPanel(g);
        ScreenDrawer.getInstance().drawArrows(g, this.values.length, this.visibleRows, this.scrollTop + this.visibleRows, this.pointerImage, 35, 85, true, 1);
        ScreenDrawer.getInstance().drawIndicators(g, this.okCancelImage, 128, 160, 6, 0, -1, -1, 1, 105);
    }

    public void onKey(int keyCode) {
        switch (keyCode) {
            // Key -7 leaves the panel by setting the canvas subState to -1. Key 1 scrolls up, key
            // 6 scrolls down, and other codes are ignored.
            case -7:
                this.game.subState = -1;
                break;
            case 1:
                --this.scrollTop;
                if (this.scrollTop < 0) {
                    this.scrollTop = 0;
                }
                break;
            case 6:
                ++this.scrollTop;
                // With ten rows and four visible, scrollTop stops at 6.
                if (this.scrollTop > this.values.length - this.visibleRows) {
                    this.scrollTop = this.values.length - this.visibleRows;
                }
            default:
        }

    }

    public void buildRows() {
        this.headerText = GameWorld.getInstance().player.tagName;
        // All sixteen slots are filled. Each row below reads fixed slots; for example, the second
        // row shows mp and maxMp from slots 12 and 13.
        int[] stats = new int[16];
        this.values = new String[10];
        this.labels = new String[10];
        stats[0] = GameWorld.getInstance().player.hp;
        stats[1] = GameWorld.getInstance().player.maxHp;
        stats[2] = GameWorld.getInstance().player.attackPower;
        stats[3] = GameWorld.getInstance().player.defense;
        stats[4] = GameWorld.getInstance().player.minDefence;
        stats[5] = GameWorld.getInstance().player.maxDefence;
        stats[6] = GameWorld.getInstance().player.mode;
        // Computes an integer percentage of score over stage: score 45 and stage 200 give 22. A
        // stage of 0 throws ArithmeticException.
        stats[7] = GameWorld.getInstance().player.score * 100 / GameWorld.getInstance().player.stage;
        stats[8] = GameWorld.getInstance().player.drops;
        stats[9] = GameWorld.getInstance().player.bulletCount;
        stats[10] = GameWorld.getInstance().player.coins;
        stats[11] = GameWorld.getInstance().player.hits;
        stats[12] = GameWorld.getInstance().player.mp;
        stats[13] = GameWorld.getInstance().player.maxMp;
        // Positions are divided by 24 using integer division, so 100 gives 4 and 23 gives 0.
        stats[14] = GameWorld.getInstance().player.getX() / 24;
        stats[15] = GameWorld.getInstance().player.getY() / 24;

        this.labels[0] = "生命：";
        this.values[0] = String.valueOf(stats[0]) + "-" + String.valueOf(stats[1]);

        this.labels[1] = "法力：";
        this.values[1] = String.valueOf(stats[12]) + "-" + String.valueOf(stats[13]);

        this.labels[2] = "攻击：";
        this.values[2] = String.valueOf(stats[2]) + "-" + String.valueOf(stats[3]);

        this.labels[3] = "防御：";
        this.values[3] = String.valueOf(stats[4]) + "-" + String.valueOf(stats[5]);

        this.labels[4] = "魔攻：";
        this.values[4] = String.valueOf(stats[8]) + "-" + String.valueOf(stats[9]);

        this.labels[5] = "魔防：";
        this.values[5] = String.valueOf(stats[10]) + "-" + String.valueOf(stats[11]);

        this.labels[6] = "等级：";
        this.values[6] = String.valueOf(stats[6]);

        this.labels[7] = "经验：";
        this.values[7] = String.valueOf(stats[7]);

        this.labels[8] = "所在：";
        // Read from the canvas, so buildRows needs game to be set and fails after releaseGame.
        this.values[8] = this.game.mapName;
        this.labels[9] = "坐标：";
        this.values[9] = String.valueOf(stats[14]) + " : " + String.valueOf(stats[15]);


    }

    public void handleKey(int keyCode) {
        this.onKey(keyCode);
    }
}
