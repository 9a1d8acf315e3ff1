/*
 * Draws an optional status message and a row of small squares that grows by one square on each
 * paint call, from none to seven and then back to none. tick is empty, so update has no effect.
 */
package app.ui;

import app.draw.ScreenDrawer;
import javax.microedition.lcdui.Graphics;

public class LoadingPanel {
    private int textColor;
    private int dotCount = 0;
    private String message = null;

    public LoadingPanel() {
        this.textColor = 16711680;
    }

    public void clearMessage() {
        this.message = null;
    }

    public void showProcessing() {
        this.message = "处理中";
    }

    public void paint(Graphics g) {
        if (this.message != null) {
            ScreenDrawer.getInstance().drawText(g, this.message, 10, 60, this.textColor, 20);
        }

        for (int i = 0; i < this.dotCount; ++i) {
            ScreenDrawer.getInstance().drawText(g, "■", 10 + 15 * i, 80, this.textColor, 20);
        }

        // The count wraps after the frame that shows seven squares; the squares sit 15 pixels
        // apart, from x 10 to x 100.
        ++this.dotCount;
        if (this.dotCount > 7) {
            this.dotCount = 0;
        }

    }

    public void tick(int tick) {

    }


    public void showText(String message) {
        this.message = message;
    }

    public void update(int v) {
        this.tick(v);
    }
}
