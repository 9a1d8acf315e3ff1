/*
 * Draws the title menu on a GameCanvasView and turns key codes into menu movement or actions.
 * loadResources must run before paint or handleKey, since both index menuItems and paint draws the
 * images it loads; releaseImages undoes that. paint also runs a countdown for the hint panel:
 * while the game's hintFlag is set, each paint draws the panel with the title text and decrements
 * hintTimer, and the flag is cleared after 150 such paints.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.draw.ScreenDrawer;
import prirevel.GameCanvasView;
import prirevel.Prirevel;

public class LoginMenu {

    private int originX;
    private int originY;

    private int selectedIndex;
    /**
     * Starts at 150 and returns to 150 whenever it reaches 0 in paint.
     */
    public int hintTimer;

    private String[] menuItems = null;
    private String title;

    private Image logoImage;
    private Image pointerImage;

    private GameCanvasView game;

    public LoginMenu(GameCanvasView game) {
        selectedIndex = 0;
        originX = 0;
        originY = 0;
        title = null;
        hintTimer = 150;
        logoImage = null;
        pointerImage = null;
        this.game = null;
        this.game = game;
    }

    public void releaseImages() {
        pointerImage = null;
        logoImage = null;
        menuItems = null;
    }

    public void releaseGame() {
        game = null;
    }

    private void drawTitle(Graphics graphics) {
        // The text x works out to 48 + 9 - 5 - 30 - 15 = 7, and y to 64 + 11 - 5 = 70.
        int baseX = 48;
        int baseY = 64;
        int dx = 9;
        int dy = 11;

        ScreenDrawer.getInstance().drawPanel(graphics);
        ScreenDrawer.getInstance().drawText(
                graphics,
                title,
                (baseX + dx) - 5 - 30 - 15,
                (baseY + dy) - 5,
                0xd7d7d7,
                20);
    }

    public void loadResources() {
        pointerImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_logopoint.bin");
        logoImage = ScreenDrawer.getInstance().loadImageSafe("/res/bin/logo.png", 0);
        menuItems = new String[5];
        menuItems[0] = "\u767b\u5f55\u6e38\u620f";
        menuItems[1] = "\u6ce8\u518c\u8d26\u53f7";
        menuItems[2] = "\u5ba2\u670d\u4fe1\u606f";
        menuItems[3] = "\u6e38\u620f\u5e2e\u52a9";
        menuItems[4] = "\u9000\u51fa\u6e38\u620f";
    }

    public void paint(Graphics graphics) {
        int baseX = 40;
        int baseY = 110;

        graphics.setColor(0x131107);
        // Both arrows come from pointerImage: the left one from its 12 by 8 region at x 0, the
        // right one from x 12. They are drawn at y originY + 120, at x originX + 20 and originX +
        // 100, around the selected label.
        graphics.drawImage(logoImage, 6, 15, 0x14);

        // Left arrow.
        ScreenDrawer.getInstance().drawClippedImage(
                graphics,
                pointerImage,
                originX + baseX - 20,
                originY + baseY + 5 + 5,
                0,
                0,
                12,
                8,
                0x14);

        // Right arrow.
        ScreenDrawer.getInstance().drawClippedImage(
                graphics,
                pointerImage,
                (originX + baseX) + 60,
                originY + baseY + 5 + 5,
                12,
                0,
                12,
                8,
                0x14);

        // Selected menu item.
        ScreenDrawer.getInstance().drawTextWithAnchor(
                graphics,
                menuItems[selectedIndex],
                (originX + baseX) - 3,
                originY + baseY + 5,
                0xfff799,
                0,
                0x14);

        ScreenDrawer.getInstance().drawText(
                graphics,
                "Ver: 1.21",
                40,
                135,
                16775065,
                20);

        if (game.hintFlag) {
            drawTitle(graphics);
            hintTimer--;
        }

        // hintTimer only counts down while hintFlag is set, so reaching 0 means 150 hint paints
        // have passed; it is then reset for the next hint.
        if (hintTimer == 0) {
            game.hintFlag = false;
            hintTimer = 150;
        }

    }

    /**
     * Keys -23 and 8 confirm, 1 moves up and 6 moves down, wrapping over the five entries; all
     * other codes are ignored.
     */
    public void handleKey(int key) {
        switch (key) {
            // Confirm the selected item.
            case -23:
            case 8:
                // After an upgrade reply the menu shows "按OK键升级新版": OK fetches the new version.
                if (game.upgradeRequired) {
                    Prirevel.openWebsiteAndQuit();
                    return;
                }
                switch (selectedIndex) {
                    case 0:
                        game.openTextInput(2);
                        break;

                    case 1:
                        game.openRegister();
                        break;

                    case 2:
                        game.openSkills("1");
                        break;

                    case 3:
                        game.openRoleScreen("1", 0);
                        break;

                    case 4:
                        Prirevel.quit();
                        break;

                    default:
                        break;
                }

                return;
            // Move selection up.
            case 1:
                selectedIndex--;
                // Example: going up from 0 wraps to menuItems.length - 1, which is 4.
                if (selectedIndex < 0) {
                    selectedIndex = menuItems.length - 1;
                }
                break;

            // Move selection down.
            case 6:
                selectedIndex++;
                // Going down from 4 wraps to 0; falling through into the empty default has no
                // effect.
                if (selectedIndex > menuItems.length - 1) {
                    selectedIndex = 0;
                }
            default:
                break;
        }
    }

    public void resetSelection() {
        selectedIndex = 0;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Passes straight to handleKey, so both entry points behave the same.
     */
    public void keyPressed(int key) {
        handleKey(key);
    }

}
