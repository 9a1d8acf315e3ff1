/*
 * Runs an in-game menu of two levels drawn on a 176x220 canvas: a main list of eight entries and,
 * once one is picked, a submenu whose items and frame depend on the main index. open fills the
 * item arrays and loads the UI image, and it must run before render or onKey because both read
 * those arrays. onKey passes keys to handleKey unless a request is pending. handleKey then moves
 * the selection, opens a screen on the game view, raises a tip, or enqueues a server command with
 * this panel as listener. onResponse parses the replies to commands 49, 50, 83 and 108, fills HUD
 * data on the game view and opens the matching panel, while render draws the menus, timed tips and
 * loading notice each frame.
 */
package app.ui;

import app.command.CommandQueue;
import app.protocol.ProtocolCodes;
import app.config.UiRenderer;
import app.dialog.FriendEntry;
import app.game.GameWorld;
import app.net.PacketReader;
import app.net.ResponseListener;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import prirevel.GameCanvasView;

public class MenuPanel implements ResponseListener {
    /**
     * Set when the chosen entry or row has no action here. It is drawn as notice kind 0 until
     * tipTimer runs out, and while it is set, up and down keys are ignored.
     */
    private boolean showTip;
    /**
     * Drawn as notice kind 2 and cleared together with the other tips when the shared timer
     * expires.
     */
    private boolean showNetTip;
    private boolean showTransferTip;
    /**
     * Set when the reply to command 108 carries a count of 0, and drawn as notice kind 3.
     */
    private boolean showFeedTip;
    /**
     * True from the moment this panel enqueues a command until onResponse handles its reply. While
     * it is set, onKey drops every key and render draws the loading notice on top.
     */
    public boolean loading;
    /**
     * 16776960 is 0xFFFF00, used for every notice line.
     */
    private int textColor;
    /**
     * Selected main entry, from 0 to 7, wrapping at both ends. It also picks which submenu
     * drawSubMenu and handleKey use.
     */
    private int menuIndex;
    /**
     * Selected row in the open submenu. It is reset to 0 when backing out to the main list, so
     * reopening a submenu starts at its first row.
     */
    private int subIndex;
    /**
     * Frames left before all tips hide. It starts at 30 and is reset to 30 when it expires.
     */
    private int tipTimer;
    /**
     * Row count passed to every drawSelectableList call.
     */
    private int visibleRows;
    /**
     * Blink counter for the loading dots, cycling through 0 to 9.
     */
    private int animFrame;
    /**
     * 0 while the main list has focus, 1 while a submenu is open.
     */
    private int menuState;
    /**
     * Packed frame image loaded by open. The drawFrame methods cut pieces from it by source
     * rectangle.
     */
    private Image uiImage;
    private GameCanvasView game;
    private String[] mainMenuItems;
    /**
     * Submenu array last chosen by drawSubMenu (or by render for blocked entries). handleKey wraps
     * subIndex against its length, so it only matches the open submenu after at least one render
     * in state 1.
     */
    private String[] currentItems;
    private String[] worldMenuItems;
    private String[] shopMenuItems;
    private String[] chatMenuItems;
    private String[] mailMenuItems;
    private String[] teamMenuItems;
    private String[] itemMenuItems;
    private String[] cultivateMenuItems;
    private String[] settingsMenuItems;
    /**
     * Mode given to open, and -1 until then. A value of 1 blocks main entries 1 and 2 and the exit
     * row of the last submenu.
     */
    private int entryType;
    /**
     * Added to every menu's top edge, which shifts all frames and lists down by 5 pixels.
     */
    private int topOffset;

    /**
     * Only defaults are set here. The item arrays and image stay null until open, so render and
     * key handling need open to have run first.
     */
    public MenuPanel(GameCanvasView game) {
        this.itemMenuItems = null;
        this.worldMenuItems = null;
        this.teamMenuItems = null;
        this.chatMenuItems = null;
        this.mailMenuItems = null;
        this.cultivateMenuItems = null;
        this.settingsMenuItems = null;
        this.shopMenuItems = null;
        this.currentItems = null;
        this.mainMenuItems = null;
        this.topOffset = 5;
        this.visibleRows = 15;
        this.tipTimer = 30;
        this.showTip = false;
        this.menuState = 0;
        this.menuIndex = 0;
        this.subIndex = 0;
        this.uiImage = null;
        this.game = null;
        this.textColor = 16776960;
        this.loading = false;
        this.animFrame = 0;
        this.entryType = -1;
        this.showNetTip = false;
        this.showFeedTip = false;
        this.showTransferTip = false;
        this.game = game;
    }

    /**
     * Drops the image and the item arrays. open must run again before the next render or
     * navigation key.
     */
    public void release() {
        this.shopMenuItems = null;
        this.uiImage = null;
        this.itemMenuItems = null;
        this.worldMenuItems = null;
        this.chatMenuItems = null;
        this.mailMenuItems = null;
        this.cultivateMenuItems = null;
        this.settingsMenuItems = null;
        this.currentItems = null;
        this.mainMenuItems = null;
    }

    /**
     * handleKey, handleTravel and onResponse all dereference game, so none of them may run after
     * this.
     */
    public void detach() {
        this.game = null;
    }

    /**
     * Draws a full panel notice. Kind 0 is a single line, kind 1 is the loading line with blinking
     * dots, and kinds 2 to 4 have two lines at y 119 and 139.
     */
    private void drawNotice(Graphics g, int kind) {
        UiRenderer.getInstance().drawPanelBackground(g);
        String line1 = null;
        String line2 = null;
        if (kind == 0) {
            line1 = "\u6b64\u529f\u80fd\u6682\u4e0d\u5f00\u653e";
        } else if (kind == 1) {
            line1 = "\u8bfb\u53d6\u6570\u636e\u4e2d";
        } else if (kind == 2) {
            line1 = "\u5c1a\u672a\u5728\u4f20\u4e16\u4e2d\u5f00";
            line2 = "\u901a\u624b\u673a\u4e92\u901a\u529f\u80fd";
        } else if (kind == 3) {
            line1 = "\u5c1a\u672a\u5728\u4f20\u4e16\u4e2d\u5f00";
            line2 = "\u901a\u624b\u673a\u5582\u8c79\u529f\u80fd";
        } else if (kind == 4) {
            line1 = "\u4f20\u5947\u4e16\u754c\u8c79\u5b50";
            line2 = "\u6570\u636e\u4f20\u9001\u4e2d";
        }

        UiRenderer.getInstance().drawText(g, line1, 25, 119, this.textColor, 20);
        if (kind == 2 || kind == 3 || kind == 4) {
            UiRenderer.getInstance().drawText(g, line2, 25, 139, this.textColor, 20);
        }

        if (kind == 1) {
            // Dots show on even frames only. With the counter cycling 0 to 9, they are visible on
            // frames 0, 2, 4, 6 and 8, so they blink once every two frames.
            if (this.animFrame % 2 == 0) {
                // Restores the clip to the whole 176x220 screen so the dots are not cut by an
                // earlier clipped draw.
                g.setClip(0, 0, 176, 220);
                UiRenderer.getInstance().drawText(g, "...", 110, 119, this.textColor, 20);
            }

            ++this.animFrame;
            if (this.animFrame == 10) {
                this.animFrame = 0;
            }
        }

    }

    /**
     * Each frame is a top slice of the image from row 0, with the 17-row cap from source row 85
     * placed straight below it. This one is 23 + 17 = 40 pixels tall.
     */
    private void drawFrameShort(Graphics g, int x, int y) {
        UiRenderer.getInstance().drawClipped(g, this.uiImage, x, y, 0, 0, 41, 23, 20);
        UiRenderer.getInstance().drawClipped(g, this.uiImage, x, y + 23, 0, 85, 41, 17, 20);
    }

    /**
     * Same build with a 56-row top, giving 73 pixels in total.
     */
    private void drawFrameMedium(Graphics g, int x, int y) {
        UiRenderer.getInstance().drawClipped(g, this.uiImage, x, y, 0, 0, 41, 56, 20);
        UiRenderer.getInstance().drawClipped(g, this.uiImage, x, y + 56, 0, 85, 41, 17, 20);
    }

    /**
     * Same build with a 68-row top, giving 85 pixels in total.
     */
    private void drawFrameTall(Graphics g, int x, int y) {
        UiRenderer.getInstance().drawClipped(g, this.uiImage, x, y, 0, 0, 41, 68, 20);
        UiRenderer.getInstance().drawClipped(g, this.uiImage, x, y + 68, 0, 85, 41, 17, 20);
    }

    /**
     * Stretched frame: the 85-row top covers y to y+84, a 32-row middle slice from source row 17
     * fills y+85 to y+116, and the cap starts at y+117, giving 134 pixels in total.
     */
    private void drawFrameLong(Graphics g, int x, int y) {
        UiRenderer.getInstance().drawClipped(g, this.uiImage, x, y, 0, 0, 41, 85, 20);
        UiRenderer.getInstance().drawClipped(g, this.uiImage, x, y + 85, 0, 17, 41, 32, 20);
        UiRenderer.getInstance().drawClipped(g, this.uiImage, x, y + 102 + 15, 0, 85, 41, 17, 20);
    }

    /**
     * Same build with a 40-row top, giving 57 pixels in total.
     */
    private void drawFrameSmall(Graphics g, int x, int y) {
        UiRenderer.getInstance().drawClipped(g, this.uiImage, x, y, 0, 0, 41, 40, 20);
        UiRenderer.getInstance().drawClipped(g, this.uiImage, x, y + 40, 0, 85, 41, 17, 20);
    }

    /**
     * With topOffset 5 the frame starts at y 19 and the list at (16, 25), with menuIndex
     * highlighted.
     */
    private void drawMainMenu(Graphics g) {
        int top = 14 + this.topOffset;
        drawFrameLong(g, 10, top);
        UiRenderer.getInstance().drawSelectableList(g, this.mainMenuItems, 16, top + 6, visibleRows, this.menuIndex, 16776960, 0);
    }

    /**
     * Picks the submenu array for menuIndex, stores it in currentItems for handleKey's
     * wrap-around, and draws that submenu's frame at x 52. With defaults, top is 13, so rows start
     * at (59, 18). Index 5 has no case because render leaves state 1 before calling this with it.
     */
    private void drawSubMenu(Graphics g) {
        int indent = 10;
        int rowOffset = 6;
        int top = 8 + this.topOffset;

        switch (this.menuIndex) {
            case 0:
                this.currentItems = this.itemMenuItems;
                UiRenderer.getInstance().drawImageAtOrigin(g, uiImage, 52, top, 20);
                break;
            case 1:
                this.currentItems = this.worldMenuItems;
                UiRenderer.getInstance().drawImageAtOrigin(g, uiImage, 52, top, 20);
                break;
            case 2:
                this.currentItems = this.teamMenuItems;
                this.drawFrameShort(g, 52, top + 3);
                break;
            case 3:
                this.currentItems = this.chatMenuItems;
                this.drawFrameTall(g, 52, top);
                break;
            case 4:
                this.currentItems = this.mailMenuItems;
                this.drawFrameMedium(g, 52, top);
                break;
            case 5:
                this.currentItems = this.cultivateMenuItems;
                this.drawFrameTall(g, 52, top);
                break;
            case 6:
                this.currentItems = this.shopMenuItems;
                this.drawFrameMedium(g, 52, top + 3);
                break;
            case 7:
                this.currentItems = this.settingsMenuItems;
                UiRenderer.getInstance().drawImageAtOrigin(g, uiImage, 52, top, 20);
        }

        UiRenderer.getInstance().drawSelectableList(g, this.currentItems, 49 + indent, top + rowOffset - 1, visibleRows, this.subIndex, 16776960, 0);
    }

    /**
     * Ignores the reported value and leaves loading as it is.
     */
    public void onError(int value) {
    }

    /**
     * Each array length sets how many rows that submenu has, and therefore where up and down wrap.
     * The order of entries here must match the subIndex cases in handleKey.
     */
    public void open(int entryType) {
        this.entryType = entryType;
        this.uiImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_useItem.bin");
        this.itemMenuItems = new String[6];
        this.worldMenuItems = new String[6];
        this.teamMenuItems = new String[2];
        this.chatMenuItems = new String[5];
        this.mailMenuItems = new String[4];
        this.cultivateMenuItems = new String[5];
        this.settingsMenuItems = new String[6];
        this.shopMenuItems = new String[3];
        this.mainMenuItems = new String[8];
        this.itemMenuItems[0] = "\u9053\u5177";
        this.itemMenuItems[1] = "\u88c5\u5907";
        this.itemMenuItems[2] = "\u5c5e\u6027";
        this.itemMenuItems[3] = "\u72b6\u6001";
        this.itemMenuItems[4] = "\u6280\u80fd";
        this.itemMenuItems[5] = "\u4efb\u52a1";
        this.worldMenuItems[0] = "\u5730\u56fe";
        this.worldMenuItems[1] = "\u67e5\u770b";
        this.worldMenuItems[2] = "\u4ea4\u6613";
        this.worldMenuItems[3] = "P K";
        this.worldMenuItems[4] = "\u6446\u644a";
        this.worldMenuItems[5] = "\u8d2d\u4e70";
        this.teamMenuItems[0] = "\u961f\u4f0d";
        this.teamMenuItems[1] = "\u5e2e\u6d3e";
        this.chatMenuItems[0] = "\u5168\u4f53";
        this.chatMenuItems[1] = "\u533a\u57df";
        this.chatMenuItems[2] = "\u961f\u4f0d";
        this.chatMenuItems[3] = "\u884c\u4f1a";
        this.chatMenuItems[4] = "\uff27\uff2d";
        this.mailMenuItems[0] = "\u8bb0\u5f55";
        this.mailMenuItems[1] = "\u79c1\u804a";
        this.mailMenuItems[2] = "\u597d\u53cb";
        this.mailMenuItems[3] = "\u4fe1\u7bb1";
        this.cultivateMenuItems[0] = "\u72b6\u6001";
        this.cultivateMenuItems[1] = "\u8bd5\u7ec3";
        this.cultivateMenuItems[2] = "\u4fee\u884c";
        this.cultivateMenuItems[3] = "\u63a2\u7d22";
        this.cultivateMenuItems[4] = "\u53ec\u5524";
        this.settingsMenuItems[0] = "\u8bbe\u7f6e";
        this.settingsMenuItems[1] = "\u9891\u9053";
        this.settingsMenuItems[2] = "\u5e2e\u52a9";
        this.settingsMenuItems[3] = "\u5ba2\u670d";
        this.settingsMenuItems[4] = "\u5173\u4e8e";
        this.settingsMenuItems[5] = "\u9000\u51fa";
        this.shopMenuItems[0] = "\u5546\u57ce";
        this.shopMenuItems[1] = "\u5582\u8c79";
        this.shopMenuItems[2] = "\u5e97\u94fa";
        this.mainMenuItems[0] = "\u4e2a\u4eba";
        this.mainMenuItems[1] = "\u533a\u57df";
        this.mainMenuItems[2] = "\u793e\u4ea4";
        this.mainMenuItems[3] = "\u804a\u5929";
        this.mainMenuItems[4] = "\u5bc6\u8c08";
        this.mainMenuItems[5] = "\u5143\u795e";
        this.mainMenuItems[6] = "\u4f20\u4e16";
        this.mainMenuItems[7] = "\u7cfb\u7edf";
    }

    public void render(Graphics g) {
        // In state 1 the submenu is drawn first and the main list after it, so the main list stays
        // visible with its selection. Entry 5 drops straight back to state 0. Entries 1 and 2 in
        // mode 1 draw no submenu and only set currentItems.
        switch (this.menuState) {
            case 0:
                this.drawMainMenu(g);
                break;
            case 1:
                if (this.menuIndex != 5) {
                    if ((this.menuIndex != 1 || this.entryType != 1) && (this.menuIndex != 2 || this.entryType != 1)) {
                        this.drawSubMenu(g);
                    } else {
                        this.currentItems = this.worldMenuItems;
                    }
                } else {
                    this.menuState = 0;
                }

                this.drawMainMenu(g);
        }

        // Tips are drawn in a fixed order, so a later kind paints over an earlier one when several
        // are set. Each one drawn takes a frame from the shared timer.
        if (this.showTip) {
            this.drawNotice(g, 0);
            --this.tipTimer;
        }

        if (this.showNetTip) {
            this.drawNotice(g, 2);
            --this.tipTimer;
        }

        if (this.showFeedTip) {
            this.drawNotice(g, 3);
            --this.tipTimer;
        }

        if (this.showTransferTip) {
            this.drawNotice(g, 4);
            --this.tipTimer;
        }

        // The timer is shared by all four tips and each shown tip takes one from it per frame.
        // With one tip up it lasts 30 frames. It resets to 30, hiding every tip, once it
        // reaches 0 or below.
        if (this.tipTimer <= 0) {
            this.showTip = false;
            this.showTransferTip = false;
            this.showNetTip = false;
            this.showFeedTip = false;
            this.tipTimer = 30;
        }

        // Drawn after the tips so the loading notice is on top. It is not timed and stays until
        // onResponse clears loading.
        if (this.loading) {
            this.drawNotice(g, 1);
        }

    }

    /**
     * Key codes: -7 backs out, -6 or 8 selects, 1 moves up, and 6 moves down. Any other code does
     * nothing.
     */
    private void handleKey(int key) {
        switch (key) {
            // back
            case -7:
                // From a submenu, back returns to the main list. From the main list, it either
                // leaves the menu through game.subState, or, while the sale icon is shown, hides
                // the icon and opens stall screen 69.
                if (this.menuState == 1) {
                    this.menuState = 0;
                    this.subIndex = 0;
                } else if (!this.game.saleIconShown) {
                    this.game.subState = -1;
                } else {
                    this.game.saleIconShown = false;
                    this.game.openStall(69, 0);
                }
                break;
            // select
            case -6:
            case 8:
                if (this.menuState == 0) {
                    // Entry 5, and entries 1 and 2 in mode 1, never open a submenu; they raise the
                    // tip and stay on the main list.
                    if (this.menuIndex == 5 || this.menuIndex == 1 && this.entryType == 1 || this.menuIndex == 2 && this.entryType == 1) {
                        this.showTip = true;
                        this.menuState = 0;
                    } else {
                        this.menuState = 1;
                    }
                } else {
                    // In a submenu, menuIndex names the submenu and subIndex the row. Rows without
                    // an action here only raise the tip.
                    switch (this.menuIndex) {
                        case 0:
                            switch (this.subIndex) {
                                case 0:
                                    if (!this.game.saleIconShown) {
                                        this.game.openBag();
                                    } else {
                                        this.showTip = true;
                                    }
                                    break;
                                case 1:
                                    this.game.openNpcTalk("", "", 0);
                                    break;
                                case 2:
                                    this.showTip = true;
                                    break;
                                case 3:
                                    this.game.openInfo();
                                    break;
                                case 4:
                                    this.game.openEquip();
                                    break;
                                case 5:
                                    this.showTip = true;
                            }
                            break;
                        case 1:
                            // In mode 1 the tip is raised, but the row's action below still runs.
                            if (this.entryType == 1) {
                                this.showTip = true;
                            }

                            switch (this.subIndex) {
                                case 0:
                                    this.showTip = true;
                                    break;
                                case 1:
                                    // loading is set before enqueueing so that every key is
                                    // dropped until the reply arrives. The command carries the
                                    // player's position and names this panel as listener, so the
                                    // reply comes back through onResponse under command 50.
                                    this.loading = true;
                                    int x = GameWorld.getInstance().player.getX();
                                    int y = GameWorld.getInstance().player.getY();
                                    CommandQueue.getInstance().enqueue(50, x, y, 1L, this.game.userName, this.game.roleName, this.game.mapId, this);
                                    break;
                                case 2:
                                    this.showTip = true;
                                    break;
                                case 3:
                                    this.showTip = true;
                                    break;
                                case 4:
                                    this.game.openChatForm(73, 0, 0);
                                    break;
                                case 5:
                                    // Command 83 carries the player's position with 0L where
                                    // command 50 sends 1L. Its reply opens stall screen 71 in
                                    // onResponse.
                                    this.loading = true;
                                    int buyX = GameWorld.getInstance().player.getX();
                                    int buyY = GameWorld.getInstance().player.getY();
                                    CommandQueue.getInstance().enqueue(83, buyX, buyY, 0L, this.game.userName, this.game.roleName, this.game.mapId, this);
                            }
                            break;
                        case 2:
                            if (this.entryType == 1) {
                                this.showTip = true;
                            }

                            switch (this.subIndex) {
                                case 0:
                                    this.handleTravel();
                                    break;
                                case 1:
                                    this.showTip = true;
                            }
                            break;
                        case 3:
                            switch (this.subIndex) {
                                case 0:
                                    this.game.openChatForm(54, 1, 0);
                                    break;
                                case 1:
                                    this.game.openChatForm(54, 2, 0);
                                    break;
                                case 2:
                                    this.showTip = true;
                                    break;
                                case 3:
                                    this.showTip = true;
                                    break;
                                case 4:
                                    this.showTip = true;
                            }
                            break;
                        case 4:
                            switch (this.subIndex) {
                                case 0:
                                    this.game.openPetPanel(60);
                                    break;
                                case 1:
                                    // Clears the HUD chat target before opening pet panel 61, so
                                    // that panel starts with no target.
                                    this.game.hud.chatTarget = null;
                                    this.game.openPetPanel(61);
                                    break;
                                case 2:
                                    // Command 49 is sent with a null map id. Its reply refills the
                                    // HUD player list and opens pet panel 62.
                                    this.loading = true;
                                    CommandQueue.getInstance().enqueue(49, GameWorld.getInstance().player.getX(), GameWorld.getInstance().player.getY(), 0L, this.game.userName, this.game.roleName, (String)null, this);
                                    break;
                                case 3:
                                    this.showTip = true;
                            }
                            break;
                        case 5:
                            this.showTip = true;
                            switch (this.subIndex) {
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            switch (this.subIndex) {
                                case 0:
                                    System.out.println("\u5546\u57ce-----");
                                    this.game.openTradeList(77, -1);
                                    break;
                                case 1:
                                    System.out.println("\u8c79\u5b50-----");
                                    // Command 108 reply either ends loading or raises the feed tip
                                    // when its count is 0.
                                    this.loading = true;
                                    CommandQueue.getInstance().enqueue(108, GameWorld.getInstance().player.getX(), GameWorld.getInstance().player.getY(), 0L, this.game.userName, this.game.roleName, this.game.mapId, this);
                                    break;
                                case 2:
                                    // Store panel 1 opens only if the player has at least one
                                    // shop. Otherwise the tip is raised.
                                    if (GameWorld.getInstance().player.shopCount > 0) {
                                        this.game.openPetPanel(1);
                                    } else {
                                        this.showTip = true;
                                    }
                            }
                            break;
                        case 7:
                            switch (this.subIndex) {
                                case 0:
                                    this.showTip = true;
                                    break;
                                case 1:
                                    this.showTip = true;
                                    break;
                                case 2:
                                    this.game.openRoleScreen("2", 0);
                                    break;
                                case 3:
                                    this.game.openSkills("2");
                                    break;
                                case 4:
                                    this.game.openNotice();
                                    break;
                                case 5:
                                    // In mode 1 the last system row only raises the tip instead of
                                    // opening the game menu.
                                    if (this.entryType == 1) {
                                        this.showTip = true;
                                    } else {
                                        this.game.openGameMenu();
                                    }
                            }
                    }
                }
                break;
            // up
            case 1:
                // Navigation is frozen only by showTip; the other tips do not block it. Example:
                // at menuIndex 0, up wraps to 7, the last main entry.
                if (!this.showTip) {
                    if (this.menuState == 0) {
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                            this.menuIndex = this.mainMenuItems.length - 1;
                        }
                    } else {
                        // Wraps against currentItems, so in the first submenu (six rows), up from
                        // row 0 goes to row 5.
                        --this.subIndex;
                        if (this.subIndex < 0) {
                            this.subIndex = this.currentItems.length - 1;
                        }
                    }
                }
                break;
            // down
            case 6:
                if (!this.showTip) {
                    if (this.menuState == 0) {
                        // Down from 7 wraps back to 0, and down from a submenu's last row wraps to
                        // row 0.
                        ++this.menuIndex;
                        if (this.menuIndex > this.mainMenuItems.length - 1) {
                            this.menuIndex = 0;
                        }
                    } else {
                        ++this.subIndex;
                        if (this.subIndex > this.currentItems.length - 1) {
                            this.subIndex = 0;
                        }
                    }
                }
        }

    }

    /**
     * The first byte names the command, and the next byte is a status checked against
     * ProtocolCodes. An unexpected status returns -2; otherwise 0 is returned. A command byte not
     * listed here is left unread beyond that point and returns 0.
     */
    public int onResponse(PacketReader reader) throws Exception {
        int result = 0;
        int failure = -1;
        int command = reader.readByte();
        if (command == 49) {
            if (reader.readByte() != ProtocolCodes.STATE_0) {
                this.loading = false;
                return -2;
            }

            // The list is emptied before reading, so a count of 0 leaves it empty. Each entry is a
            // string followed by two ints, stored as decimal strings. For example, the ints 3 and
            // 12 become "3" and "12".
            int count = reader.readInt();
            this.game.hud.playerList.removeAllElements();
            if (count != 0) {
                for(int i = 0; i < count; ++i) {
                    FriendEntry entry = new FriendEntry(reader.readString(), String.valueOf(reader.readInt()), String.valueOf(reader.readInt()));
                    this.game.hud.playerList.addElement(entry);
                }
            }

            this.loading = false;
            this.game.openPetPanel(62);
        } else if (command == 50) {
            if (reader.readByte() != ProtocolCodes.STATE_0) {
                this.loading = false;
                return -2;
            }

            // Pairs are read into local vectors first, and the HUD columns are allocated and
            // filled only after every read succeeds. A count of 0 skips allocation and keeps the
            // earlier column contents.
            int count = reader.readInt();
            if (count < 0) {
                return -2;
            }

            if (count != 0) {
                Vector names = new Vector();
                Vector values = new Vector();
                for(int i = 0; i < count; ++i) {
                    names.addElement(reader.readString());
                    values.addElement(String.valueOf(reader.readInt()));
                }

                this.game.hud.allocateColumns(count);

                for(int i = 0; i < count; ++i) {
                    this.game.hud.firstColumn[i] = (String)names.elementAt(i);
                    this.game.hud.secondColumn[i] = (String)values.elementAt(i);
                }
            }

            this.loading = false;
            this.game.openFriendPanel();
        } else if (command == 83) {
            // Same layout as command 50, except the second value of each pair is a string.
            int status = reader.readByte();
            if (status == ProtocolCodes.STATE_0) {
                int count = reader.readInt();
                if (count < 0) {
                    return -2;
                }

                if (count != 0) {
                    Vector names = new Vector();
                    Vector values = new Vector();
                    for(int i = 0; i < count; ++i) {
                        names.addElement(reader.readString());
                        values.addElement(reader.readString());
                    }

                    this.game.hud.allocateColumns(count);

                    for(int i = 0; i < count; ++i) {
                        this.game.hud.firstColumn[i] = (String)names.elementAt(i);
                        this.game.hud.secondColumn[i] = (String)values.elementAt(i);
                    }
                }

                this.loading = false;
                this.game.openStall(71, 0);
            } else if (status == ProtocolCodes.STATE_1) {
                this.game.subState = -1;
                this.game.tipCode = 6;
                this.game.showTip = true;
            } else {
                if (status != ProtocolCodes.STATE_6) {
                    return -2;
                }

                this.game.subState = -1;
                this.game.tipCode = 6;
                this.game.showTip = true;
            }
        } else if (command == 108) {
            // Only the count's zero test matters; the feed items themselves are not read here.
            if (reader.readByte() != ProtocolCodes.STATE_0) {
                this.loading = false;
                return -2;
            }

            // Any count ends loading. Only a count of 0 shows the feed tip.
            if (reader.readInt() != 0) {
                this.loading = false;
                if (this.game.hud.feedItems.size() != 0) {
                }
            } else {
                this.loading = false;
                this.showFeedTip = true;
            }
        }

        return result;
    }

    /**
     * Returns to the top of the main list with no submenu open.
     */
    public void resetSelection() {
        this.menuIndex = 0;
        this.subIndex = 0;
        this.menuState = 0;
    }

    /**
     * teamState 0 opens team panel 65. States 1 and 2 both close the menu and enqueue command 72
     * with the game view as listener, so that reply bypasses this panel and loading stays false.
     * Other states do nothing.
     */
    private void handleTravel() {
        if (this.game.teamState == 0) {
            this.game.openTeamPanel(65);
        } else if (this.game.teamState == 1) {
            this.game.subState = -1;
            CommandQueue.getInstance().enqueue(72, GameWorld.getInstance().player.getX(), GameWorld.getInstance().player.getY(), 0L, this.game.userName, this.game.roleName, this.game.mapId, this.game);
        } else if (this.game.teamState == 2) {
            this.game.subState = -1;
            CommandQueue.getInstance().enqueue(72, GameWorld.getInstance().player.getX(), GameWorld.getInstance().player.getY(), 0L, this.game.userName, this.game.roleName, this.game.mapId, this.game);
        }

    }

    public void onKey(int key) {
        // Every key is dropped while a request is outstanding. loading is cleared only in
        // handlePacket, so a negative count for 50 or 83, or the FAIL/ERROR path for 83, leaves
        // input blocked.
        if (!this.loading) {
            this.handleKey(key);
        }
    }
}
