/*
 * Lets the user pick one entry from the role arrays held by GameCanvasView and sends a login
 * request for it. setServerId must be called before paint, because it loads the images that paint
 * reads. Keys and taps go through handleKeyAction, then handleListKey. Confirming copies the
 * chosen entry into ConnectionManager and queues command 3 with this screen as listener.
 * onResponse then either fills gameState.messageList and opens role selection, or sets an error
 * code that paint shows in a popup for 30 frames. When the server id is not "0", a notice is drawn
 * over the list and swallows every key except -7.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.command.CommandQueue;
import app.protocol.ProtocolCodes;
import app.config.UiRenderer;
import app.net.PacketReader;
import app.net.ResponseListener;
import game.client.net.ConnectionManager;
import prirevel.GameCanvasView;
import prirevel.Prirevel;

public class LoginScreen2 implements ResponseListener {
    private Image barRimImage;
    private Image okCancelImage;
    private Image titleImage;
    private Image backgroundImage;
    private GameCanvasView gameState;
    private String selectedName;
    private String selectedHost;
    private String selectedPort;
    private String selectedUrl;
    /**
     * True while paint should draw the error popup; paint clears it once errorTimer reaches zero.
     */
    private boolean showError;
    /**
     * Index into the gameState role arrays; handleListKey wraps it within 0..roleCount-1.
     */
    private int selectedIndex;
    /**
     * Default RGB text colour passed to every drawText call on this screen.
     */
    private int textColor;
    /**
     * Width of each row frame; the level bar inside a row is 20 px narrower, so at most 52 px.
     */
    private int barWidth;
    private int panelX;
    private int panelY;
    private int rowHeight;
    /**
     * Picks the drawErrorPopup message; 0, 2, 3 and 6 have text, any other value draws only the
     * panel background.
     */
    private int errorCode;
    /**
     * Frames left for the error popup; paint decrements it only while showError is set and
     * restores 30 when it hits zero.
     */
    private int errorTimer;
    /**
     * Id given to setServerId; drawn in the transfer notice.
     */
    private String serverId;
    /**
     * True when setServerId received something other than "0"; while set, the notice covers the
     * list and only key -7 is handled.
     */
    private boolean hasServer;

    public LoginScreen2(GameCanvasView views) {
        this.selectedName = null;
        this.selectedHost = null;
        this.selectedPort = null;
        this.showError = false;
        this.panelX = 0;
        this.panelY = 0;
        this.rowHeight = 30;
        this.barWidth = 72;
        this.errorCode = 0;
        this.errorTimer = 30;
        this.selectedIndex = 0;
        this.barRimImage = null;
        this.okCancelImage = null;
        this.titleImage = null;
        this.backgroundImage = null;
        this.gameState = null;
        this.textColor = 14145495;
        this.serverId = "";
        this.hasServer = false;
        this.gameState = views;
    }

    /**
     * Copies the four strings of the selected entry into the selected* fields, then hands them to
     * ConnectionManager. If selectedIndex is not below roleCount, the loop matches nothing and the
     * fields keep their previous values.
     */
    private void loadSelected() {
        for (int index = 0; index < this.gameState.roleCount; ++index) {
            if (this.selectedIndex == index) {
                this.selectedHost = this.gameState.roleJobs[index];
                this.selectedName = this.gameState.roleNames[index];
                this.selectedUrl = this.gameState.roleSexes[index];
                this.selectedPort = this.gameState.roleIds[index];
            }
        }
        // setUrl runs on every confirm; setServer runs only when Prirevel.stateMode is 1.
        ConnectionManager.getInstance().setUrl(this.selectedHost, 0);
        if (Prirevel.stateMode == 1) {
            ConnectionManager.getInstance().setServer(this.selectedUrl, this.selectedPort, 1);
        }
    }

    public void releaseImages() {
        this.barRimImage = null;
        this.okCancelImage = null;
        this.titleImage = null;
        this.backgroundImage = null;
    }

    /**
     * Drops gameState along with the strings, so no paint, key or response call may follow it.
     */
    public void release() {
        this.selectedName = null;
        this.selectedHost = null;
        this.gameState = null;
        this.selectedPort = null;
        this.selectedUrl = null;
        System.gc();
    }

    private void drawTransferNotice(Graphics g) {
        UiRenderer.getInstance().drawImageAtOrigin(g, this.titleImage, this.panelX, this.panelY, 20);
        UiRenderer.getInstance().drawSlotIcons(g, this.okCancelImage, 176, 220, 6, 0, -1, -1, 3, 0);
        int textX = 32;
        int textY = 50;
        int lineHeight = 15;
        g.setClip(0, 0, 176, 220);
        UiRenderer.getInstance().drawText(g, "您账号", textX, textY, this.textColor, 20);
        UiRenderer.getInstance().drawText(g, "" + this.gameState.userName, textX, textY + lineHeight, this.textColor, 20);
        UiRenderer.getInstance().drawText(g, "已转移至《传奇世界》", textX, textY + 2 * lineHeight, this.textColor, 20);
        UiRenderer.getInstance().drawText(g, "账号", textX, textY + 3 * lineHeight, this.textColor, 20);
        UiRenderer.getInstance().drawText(g, "" + this.serverId, textX, textY + 4 * lineHeight, this.textColor, 20);
        UiRenderer.getInstance().drawText(g, ",密码不变。", textX, textY + 5 * lineHeight, this.textColor, 20);
    }

    /**
     * Draws over the shared panel background at (panelX+37, panelY+99), which is (61, 134) with
     * the origin set by setServerId.
     */
    private void drawErrorPopup(Graphics g) {
        int popupX = this.panelX + 28;
        int popupY = this.panelY + 86;
        UiRenderer.getInstance().drawPanelBackground(g);
        int offsetX = 9;
        int offsetY = 13;
        switch (this.errorCode) {
            case 0: {
                UiRenderer.getInstance().drawText(g, "处理错误", popupX + offsetX, popupY + offsetY, this.textColor, 20);
                break;
            }
            case 2: {
                UiRenderer.getInstance().drawText(g, "密码错误", popupX + offsetX, popupY + offsetY, this.textColor, 20);
                break;
            }
            case 3: {
                // This message is split over two lines, 4 px above and 10 px below the usual
                // baseline, so it fits the panel.
                UiRenderer.getInstance().drawText(g, "用户名或密码错", popupX + offsetX, popupY + offsetY - 4, this.textColor, 20);
                UiRenderer.getInstance().drawText(g, "误", popupX + offsetX, popupY + offsetY + 10, this.textColor, 20);
                break;
            }
            case 6: {
                UiRenderer.getInstance().drawText(g, "该账号正在使用", popupX + offsetX, popupY + offsetY, this.textColor, 20);
                break;
            }
        }
    }

    /**
     * Row i places its name at panelY+36+i*30 and a yellow level bar 20 px lower. Bar width is
     * (barWidth-20)*level/100; a level of 50 gives 52*50/100 = 26 px.
     */
    private void drawServerList(Graphics g) {
        int listX = 25;
        int listY = 36;
        g.setClip(0, 0, 176, 220);
        for (int index = 0; index < this.gameState.roleCount; ++index) {
            UiRenderer.getInstance().drawText(g, this.gameState.roleNames[index], this.panelX + listX, this.panelY + listY + index * this.rowHeight, this.textColor, 20);
            g.setColor(0xFFFF00);
            g.fillRect(this.panelX + listX + 10, this.panelY + listY + 20 + index * this.rowHeight, (this.barWidth - 20) * this.gameState.roleLevels[index] / 100, 3);
        }
        // Redraws the selected row's name in yellow over the normal-coloured text drawn in the
        // loop.
        UiRenderer.getInstance().drawText(g, this.gameState.roleNames[this.selectedIndex], this.panelX + listX, this.panelY + listY + this.selectedIndex * this.rowHeight, 0xFFFF00, 20);
    }

    /**
     * Touch hit boxes: the first row spans y 98–116 and the second y 128–146. The second row can
     * be chosen only when roleCount > 1. The three boxes at y 231–251 act as the keys -6, 8 and -7
     * and set the matching pressed flag for feedback.
     */
    public void pointerPressed(int a, int b) {
        if (a > 71 && a < 171 && b > 98 && b < 116) {
            this.selectedIndex = 0;
        }
        if (a > 71 && a < 171 && b > 128 && b < 146 && this.gameState.roleCount > 1) {
            this.selectedIndex = 1;
        }
        if (a > 50 && a < 80 && b > 231 && b < 251) {
            this.gameState.leftKeyPressed = true;
            this.handleKeyAction(-6);
        }
        if (a > 105 && a < 135 && b > 231 && b < 251) {
            this.gameState.centerKeyPressed = true;
            this.handleKeyAction(8);
        }
        if (a > 160 && a < 190 && b > 231 && b < 251) {
            this.gameState.rightKeyPressed = true;
            this.handleKeyAction(-7);
        }
    }

    /**
     * Releasing over a row confirms it with key 8, so one tap on a row both selects it (on press)
     * and sends the login. Releasing over a soft key only clears its pressed flag; the action
     * already ran on press.
     */
    public void pointerReleased(int a, int b) {
        if (a > 71 && a < 171 && b > 98 && b < 116) {
            this.handleKeyAction(8);
        }
        if (a > 71 && a < 171 && b > 128 && b < 146) {
            this.handleKeyAction(8);
        }
        if (a > 50 && a < 80 && b > 231 && b < 251) {
            this.gameState.leftKeyPressed = false;
        }
        if (a > 105 && a < 135 && b > 231 && b < 251) {
            this.gameState.centerKeyPressed = false;
        }
        if (a > 160 && a < 190 && b > 231 && b < 251) {
            this.gameState.rightKeyPressed = false;
        }
    }

    /**
     * Whatever n is, the generic "processing error" popup (code 0) is shown.
     */
    public void onError(int n) {
        this.showError = true;
        this.errorCode = 0;
        this.gameState.openMessage("0");
    }

    /**
     * Besides the notice flag, this loads the four images and fixes the panel origin at (24, 35),
     * so it must run before the first paint.
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
        if (serverId.equals("0")) {
            this.hasServer = false;
        } else {
            this.hasServer = true;
        }
        this.backgroundImage = UiRenderer.getInstance().loadPackedImage("/res/bin/back3.bin");
        this.titleImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        this.barRimImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_BarRim.bin");
        this.okCancelImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
        this.panelX = 24;
        this.panelY = 35;
    }

    /**
     * Draws in layers, back to front: background, title, soft keys, row frames, list, optional
     * error popup, and finally the transfer notice, which covers everything. With errorTimer at
     * 30, the popup stays for 30 paint calls after showError is set.
     */
    public void paint(Graphics g) {
        UiRenderer.getInstance().tileFullScreen(g, this.backgroundImage);
        int imgWidth = this.barRimImage.getWidth();
        int imgHeight = this.barRimImage.getHeight();
        UiRenderer.getInstance().drawTitleBar(g, this.titleImage, "\u670d\u52a1\u5668", 8, 16775065, 20);
        UiRenderer.getInstance().drawSlotIcons(g, this.okCancelImage, 176, 220, 6, 0, 1, 3, 3, 0);
        // Passes roleCount as the number of row frames and a third of the rim image width as the
        // slice width, with rows spaced by rowHeight.
        UiRenderer.getInstance().drawTiledRows(g, this.barRimImage, this.gameState.roleCount, this.panelX + 25, this.panelY + 52, this.barWidth, imgWidth / 3, imgHeight, this.rowHeight);
        this.drawServerList(g);
        this.drawExtras(g);
        if (this.showError) {
            this.drawErrorPopup(g);
            --this.errorTimer;
        }
        if (this.errorTimer == 0) {
            this.showError = false;
            this.errorTimer = 30;
        }
        if (this.hasServer) {
            this.drawTransferNotice(g);
        }
    }

    private void drawExtras(Graphics g) {
    }

    /**
     * Keys -6, 8 and -23 confirm the current entry, -7 goes back to the login menu, and 6 and 1
     * move down and up with wrap-around. For example, with roleCount 2 and index 1, key 6 gives 2,
     * which is past the end, so it becomes 0.
     */
    private void handleListKey(int n) {
        switch (n) {
            case -6:
            case 8:
            case -23: {
                this.loadSelected();
                this.gameState.showLoading();
                this.gameState.setLoadingMessage("\u6b63\u5728\u53d1\u9001\u8eab\u4efd\u9a8c\u8bc1\u4fe1\u606f");
                // Queues command 3 with the user name, password and selected name. This screen is
                // the listener, so the reply comes back through onResponse.
                CommandQueue.getInstance().enqueue(3, this.gameState.userName, this.gameState.password, this.selectedName, null, null, null, this);
                break;
            }
            case -7: {
                this.gameState.openLoginMenu();
                break;
            }
            case 6: {
                ++this.selectedIndex;
                if (this.selectedIndex <= this.gameState.roleCount - 1) break;
                this.selectedIndex = 0;
                break;
            }
            case 1: {
                --this.selectedIndex;
                if (this.selectedIndex >= 0) break;
                this.selectedIndex = this.gameState.roleCount - 1;
                break;
            }
        }
    }

    /**
     * Reads a type byte and handles only type 3; any other type returns -3. Next comes a result
     * byte. STATE_0 is followed by a count and then four strings per role (name, level, job, sex),
     * each wrapped in a RoleInfo. Known failures map to popup codes: STATE_9 gives 6, STATE_2
     * gives 2 and STATE_3 gives 3. Any other failure returns -3, and handled replies return 0.
     */
    public int onResponse(PacketReader pkg) throws Exception {
        int result = 0;
        int type = pkg.readByte();
        int selectedId = -1;
        int playerCount = 0;
        String[] gPlayerName = null;
        String[] gPlayerLvl = null;
        String[] gPlayerJobID = null;
        String[] gPlayerSex = null;
        if (type == 3) {
            int loginResult = pkg.readByte();
            if (loginResult == ProtocolCodes.STATE_0) {
                this.showError = false;
                playerCount = pkg.readCount();
                gPlayerName = new String[playerCount];
                gPlayerLvl = new String[playerCount];
                gPlayerJobID = new String[playerCount];
                gPlayerSex = new String[playerCount];
                RoleInfo[] players = new RoleInfo[playerCount];
                // Cleared before the loop so entries from an earlier login do not remain alongside
                // the new roles.
                this.gameState.messageList.removeAllElements();
                for (int i = 0; i < playerCount; ++i) {
                    gPlayerName[i] = pkg.readString();
                    gPlayerLvl[i] = pkg.readString();
                    gPlayerJobID[i] = pkg.readString();
                    gPlayerSex[i] = pkg.readString();
                    players[i] = new RoleInfo(gPlayerName[i], gPlayerLvl[i], gPlayerJobID[i], gPlayerSex[i]);
                    this.gameState.messageList.addElement(players[i]);
                }
                this.gameState.setLoadingMessage("身份验证成功");
                this.gameState.openRoleSelect();
            } else {
                // The numeric result code is appended to the loading message for every failure,
                // including unrecognised ones.
                this.gameState.setLoadingMessage(new StringBuffer().append("身份验证失败: ").append(loginResult).toString());
                if (loginResult == ProtocolCodes.STATE_9) {
                    this.showError = true;
                    this.errorCode = 6;
                    this.gameState.openMessage("0");
                } else if (loginResult == ProtocolCodes.STATE_2) {
                    this.showError = true;
                    this.errorCode = 2;
                    this.gameState.openMessage("0");
                } else if (loginResult == ProtocolCodes.STATE_3) {
                    this.showError = true;
                    this.errorCode = 3;
                    this.gameState.openMessage("0");
                } else {
                    result = -3;
                }
            }
        } else {
            result = -3;
        }

        return result;
    }

    public void resetSelection() {
        int i = 0;
        this.selectedIndex = i;
    }

    /**
     * While the notice is shown, every key except -7 is ignored, and -7 only hides the notice;
     * list keys work again only after that.
     */
    public void handleKeyAction(int n) {
        if (this.hasServer) {
            if (n == -7) {
                this.hasServer = false;
            }
        } else {
            this.handleListKey(n);
        }
    }
}
