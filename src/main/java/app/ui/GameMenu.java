/*
 * Draws a three-entry in-game menu over a patterned background and acts on the chosen entry.
 * loadMenu must run before paint or handleKey, since both use labels. pointerPressed selects an
 * entry from fixed screen bands, and pointerMoved confirms the current selection; keys move the
 * selection with wrap-around. Confirming writes the result into shared canvas fields such as
 * subState, and the exit entry also queues a logout request.
 */
package app.ui;

import app.command.CommandQueue;
import app.config.UiRenderer;
import app.game.GameWorld;
import game.client.net.ConnectionManager;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import prirevel.GameCanvasView;

/**
 * 游戏菜单类
 *
 */
public class GameMenu {

    private String[] labels = null;
    private int menuX = 0;
    private int menuY = 0;
    private int fontSize = 16;
    private int selected = 0;//当前选中项目
    private int menuHeight = 60;
    private Image backgroundImage = null;
    private int color = 0xD7D7D7;
    private GameCanvasView game = null;

    public GameMenu(GameCanvasView canvas) {
        game = canvas;
    }

    public void releaseMenu() {
        backgroundImage = null;
        labels = null;
    }

    public void releaseAll() {
        game = null;        
        System.gc();
    }

    public void pointerPressed(int x, int y) {
        // Only x values from 87 to 155 count; y from 115 to 129 selects entry 0, 130 to 144 entry
        // 1, and 146 to 160 entry 2.
        if (x > 86 && x < 156) {
            if (y > 114 && y < 130) {
                setSelected(0);
            }
            if (y > 129 && y < 145) {
                setSelected(1);
            }
            if (y > 145 && y < 161) {
                setSelected(2);
            }
        }
    }

    public void pointerMoved(int x, int y) {
        // A move over any band confirms whatever entry is already selected, not the entry under
        // that band.
        if (x > 86 && x < 156) {
            if (y > 114 && y < 130) {
                keyPressed(Canvas.FIRE);
            }
            if (y > 129 && y < 145) {
                keyPressed(Canvas.FIRE);
            }
            if (y > 145 && y < 161) {
                keyPressed(Canvas.FIRE);
            }
        }
    }

    public void loadMenu() {
        backgroundImage = UiRenderer.getInstance().loadImageAtOffset("/res/bin/UI_FlowerPattern.bin", 0);
        menuX = 24;
        menuY = 5;
        // Array order sets the on-screen order: back to game, back to town, then exit game.
        labels = new String[3];
        labels[0] = "返回游戏";
        labels[2] = "退出游戏";
        labels[1] = "返回城镇";
    }

    public void paint(Graphics g) {
        int x = 30;
        int y = 75 + 2;

        UiRenderer.getInstance().drawImageAtOrigin(g, backgroundImage, 24, 75, 0);
        
        // The list starts at 24 + 30 = 54 across and 5 + 77 = 82 down, one entry every 16 pixels,
        // with the selected entry in yellow.
        UiRenderer.getInstance().drawSelectableList(g, labels, menuX + x, menuY + y, fontSize, selected, 0xffff00, 0);
        
    }

    public void handleKey(int keyCode) {
        switch (keyCode) {
            case Canvas.UP:
                selected--;
                // Wraps around, so pressing UP on entry 0 selects entry 2, and pressing DOWN on
                // entry 2 selects entry 0.
                if (selected < 0) {
                    selected = labels.length - 1;
                }
                break; 
            case Canvas.DOWN:
                selected++;
                if (selected > labels.length - 1) {
                    selected = 0;
                }
                break;
            case -6:
            case Canvas.FIRE:
                switch (selected) {
                    case 0:
                        // Setting subState to -1 is the step every confirm branch shares, and the
                        // -7 key does it too.
                        game.subState = -1;
                        break;

                    case 1:
                        // Queues command 152 with fixed arguments before setting subState.
                        CommandQueue.getInstance().enqueue(152, "1", "312", "264", null, null, null);
                        game.subState = -1;
                        break;

                    case 2:
                        game.exiting = true;
                        GameWorld.getInstance().player.resetFrame();
                        game.subState = -1;

                        // The player's position is read before the connection reset and goes out
                        // as strings in command 126, along with the user and role names, with the
                        // canvas as listener.
                        String mapX = String.valueOf(GameWorld.getInstance().player.getX());
                        String mapY = String.valueOf(GameWorld.getInstance().player.getY());

                        ConnectionManager.getInstance().reset();

                        CommandQueue.getInstance().enqueue(126, game.userName, game.roleName,
                                mapX, mapY, null, null, game);

                        game.timersEnabled = false;
                        game.logoutState = 0;
                        break;
                }
                break;
            case -7:
                game.subState = -1;
                break;
        }
    }

    public void resetSelection() {
        selected = 0;
    }

    public void setSelected(int index) {
        this.selected = index;
    }

    public void keyPressed(int keyCode) {
        handleKey(keyCode);
    }
}
