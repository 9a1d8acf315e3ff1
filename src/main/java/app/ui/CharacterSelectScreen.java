/*
 * Shows the role-selection screen with up to two role slots plus a create and a delete action, and
 * turns key presses into input forms or queued server requests. loadImages must run before paint,
 * because paint reads the images and the origin and message positions it sets. Each paint rereads
 * the role list from game.messageList through drawSlots, which fills the slot fields and slotCount
 * that drawFocus then reads, so drawSlots has to come first. handleKey moves focus among four
 * modes and, on confirm, opens a form or queues a request; for the request queued on key -7 this
 * screen is the listener, and onResponse reads the reply.
 */
package app.ui;

import app.command.CommandQueue;
import app.config.UiRenderer;
import app.net.PacketReader;
import app.net.ResponseListener;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import prirevel.GameCanvasView;

/**
 * 角色选择界面
 *
 */
public class CharacterSelectScreen implements ResponseListener {

    /**
     * Shared canvas holding messageList, targetName, userName and the other values this screen
     * reads and writes.
     */
    private GameCanvasView game = null;
    /**
     * singleSlot is filled when the list holds one role, and firstSlot and secondSlot when it
     * holds two; drawSlots refreshes them on every paint.
     */
    private RoleInfo singleSlot = null;
    private RoleInfo firstSlot = null;
    private RoleInfo secondSlot = null;
    private Image slotImage = null;
    private Image barImage = null;
    private Image buttonsImage = null;
    private Image titleImage = null;
    private Image createImage = null;
    private Image backgroundImage = null;
    private int originX = 0;
    private int originY = 0;
    private int textColor = 0xD7D7D7;
    /**
     * Holds one of the four mode constants below and starts at 3, modeEnterFirst.
     */
    private int focus = 3;
    /**
     * Set in loadImages to 128 and 48; each slot is drawn a quarter of slotWidth wide, which is 32
     * pixels.
     */
    private int slotWidth = 0;
    private int slotHeight = 0;
    /**
     * slotX1 and slotX2 are the left edges of the two slot frames and slotY is their shared top;
     * paint outlines each one with a 31 by 31 drawRect.
     */
    private int slotX1 = 44;
    private int slotX2 = 94;
    private int slotY = 97;
    private int createOffsetX = 25;
    private int createOffsetY = 100;
    private int deleteOffsetX = 69;
    private int deleteOffsetY = 100;
    private int messageX = 0;
    private int messageY = 0;
    /**
     * Each flag keeps its message on screen until messageTimer runs out in paint.
     */
    private boolean showCreateError = false;
    private boolean showDeleteError = false;
    private boolean showSystemError = false;
    private int messageOffsetX = 9;
    private int messageOffsetY = 13;
    /**
     * Copied from messageList size inside drawSlots, so drawFocus and handleKey see the count from
     * the most recent paint.
     */
    private int slotCount = 0;
    private int frameCounter = 0;
    /**
     * Counts down once per paint for each error that is showing, starting from 30.
     */
    private int messageTimer = 30;
    private int sceneId = 0;
    /**
     * first stays true until UP or DOWN is pressed; returning is set by UP and cleared by DOWN,
     * and together they pick where LEFT and RIGHT move focus.
     */
    private boolean first = true;
    private boolean returning = false;
    private RoleInfo selectedSlot = null;
    private static final int modeCreate = 1;
    private static final int modeDelete = 2;
    private static final int modeEnterFirst = 3;
    private static final int modeEnterSecond = 4;
    /**
     * 0x7d is 125, the same command code that key -7 enqueues.
     */
    private static final int cancelResponse = 0x7d;

    public CharacterSelectScreen(GameCanvasView canvas) {
        game = canvas;
    }

    /**
     * Once these are cleared, paint throws on barImage.getWidth until loadImages runs again.
     */
    public void releaseImages() {
        titleImage = null;
        barImage = null;
        buttonsImage = null;
        slotImage = null;
        createImage = null;
        backgroundImage = null;
    }

    /**
     * Also clears game, and paint, drawFocus and handleKey all use game, so the screen cannot be
     * used after this call.
     */
    public void releaseSlots() {
        singleSlot = null;
        firstSlot = null;
        secondSlot = null;
        selectedSlot = null;
        game = null;
    }

    /**
     * With the positions set in loadImages, the text lands at 52 + 9 = 61 across and 118 + 13 =
     * 131 down, over the shared panel background.
     */
    private void drawCreateError(Graphics g) {
       

        UiRenderer.getInstance().drawPanelBackground(g);
        UiRenderer.getInstance().drawText(g, "不能创建",
                messageX + messageOffsetX, messageY + messageOffsetY,
                textColor, Graphics.LEFT | Graphics.TOP);


    }

    private void drawCreateImage(Graphics g) {

       
        // With originX 24 and originY 32 from loadImages, the image's top-left corner is at (40,
        // 132).
        UiRenderer.getInstance().drawImageAtOrigin(g, createImage,
                originX + 16, originY + 100, Graphics.LEFT | Graphics.TOP);


    }

    private void drawDeleteError(Graphics g) {

        UiRenderer.getInstance().drawPanelBackground(g);
        UiRenderer.getInstance().drawText(g, "不能删除",
                messageX + messageOffsetX, messageY + messageOffsetY,
                textColor, Graphics.LEFT | Graphics.TOP);

    }

    private void drawSystemError(Graphics g) {

        UiRenderer.getInstance().drawPanelBackground(g);
        UiRenderer.getInstance().drawText(g, "系统错误",
                messageX + messageOffsetX, messageY + messageOffsetY,
                textColor, Graphics.LEFT | Graphics.TOP);


    }

    private void drawButtons(Graphics g) {
        int offset2x = 35;
        int offset2y = 42;

        g.setColor(0xffff00);
        // The current role name is drawn in yellow at (59, 74); the two action labels below use
        // the normal color, and drawFocus redraws whichever one has focus in yellow on top.
        g.drawString(game.targetName, originX + offset2x, originY + offset2y, Graphics.LEFT | Graphics.TOP);
        g.setColor(textColor);
        g.drawString("创建", originX + createOffsetX, originY + createOffsetY,
                Graphics.LEFT | Graphics.TOP);
        g.drawString("删除", originX + deleteOffsetX, originY + deleteOffsetY,
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Returns 0x40 (col true) or 0x60 (col false) when careerId is not "1", 0x20 only when col is
     * false and both ids are "1", and 0 in every other case; all of these are multiples of the
     * 32-pixel slot width.
     */
    public int slotFrameIndex(String careerId, String genderId, boolean col) {
        int frameIndex = 0;
        if (col) {
            if (careerId.equals("1")) {
                if (genderId.equals("1")) {
                    frameIndex = 0;
                }
            }
            else {
                frameIndex = 0x40;
            }

        } else {
            if (careerId.equals("1")) {
                if (genderId.equals("1")) {
                    frameIndex = 0x20;
                }
            }
            else {
                frameIndex = 0x60;
            }
        }

        return frameIndex;
    }

    public void onError(int tickCount) {
    }

    /**
     * Every path below is read through the packed-image loader; the positions set afterwards give
     * messageX = 52 and messageY = 118.
     */
    public void loadImages() {
        backgroundImage = UiRenderer.getInstance().loadPackedImage("/res/bin/back3.bin");
        titleImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        slotImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_ChoicePlayer.bin");
        barImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_BarWord.bin");
        buttonsImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
        createImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_ChoiceCreat.bin");
        originX = 24;
        originY = 32;
        messageX = originX + 28;
        messageY = originY + 86;
        slotWidth = 128;
        slotHeight = 48;
        game.targetName = "角色名称";
    }

    public void paint(Graphics g) {

        UiRenderer.getInstance().tileFullScreen(g, backgroundImage);

        // The bar image holds three equal pieces side by side, so a 96-pixel-wide image gives a
        // piece width of 32.
        int barImageTotalLeng = barImage.getWidth();
        int barImageHeight = barImage.getHeight();
        int barImageWidth = barImageTotalLeng / 3;

        int barX = 16;
        int barOffsetY = 42;
        int barLength = 96;

        UiRenderer.getInstance().drawTitleBar(g, titleImage, "选 择",
                8, 0xFFF799, Graphics.LEFT | Graphics.TOP);

        UiRenderer.getInstance().drawSlotIcons(g, buttonsImage, 176, 220, 6, 0, 1, 3, 3, 0);

        UiRenderer.getInstance().drawTiledRows(g, barImage, 1, originX + barX - 2, originY + barOffsetY, barLength,
                barImageWidth, barImageHeight, 0);

        // This clip still applies to the slot outlines, the create image, the button labels and
        // the slot images; drawFocus widens it to 176 by 220 only when create or delete has focus.
        g.setClip(0, 0, 128, 149);


        g.setColor(textColor);
        g.drawRect(slotX1, slotY, 31, 31);
        g.drawRect(slotX2, slotY, 31, 31);

        drawCreateImage(g);
        drawButtons(g);
        // Must run before drawFocus, which reads slotCount and the slot fields that drawSlots
        // sets.
        drawSlots(g);
        drawFocus(g);

        // If two errors are showing at once, the timer drops by two per paint and both clear after
        // 15 paints.
        if (showCreateError) {
            drawCreateError(g);
            messageTimer--;
        }

        if (showDeleteError) {
            drawDeleteError(g);
            messageTimer--;
        }

        if (showSystemError) {
            drawSystemError(g);
            messageTimer--;
        }
        //计时结束后清除错误提示
        if (messageTimer <= 0) {
            showCreateError = false;
            showDeleteError = false;
            showSystemError = false;
            // Reset so that the next error shows for the full 30 paints.
            messageTimer = 30;
        }
    }

    private void drawFocus(Graphics g) {

        // With no roles, the slot modes have nothing to show, so focus is forced back to create
        // and the placeholder name is restored.
        if (slotCount == 0) {
            game.targetName = "角色名称";
            focus = modeCreate;
        }

        int focusFrame = 0;
        // The counter runs 0 to 20 and then wraps; counts 0 to 4 give 0, 6 to 9 give 1, 16 and up
        // give 2, and 5 and 10 to 15 leave the default of 0.
        if (frameCounter < 5) {
            focusFrame = 0;
        } else if (frameCounter > 5 && frameCounter < 10) {
            focusFrame = 1;
        } else if (frameCounter > 15) {
            focusFrame = 2;
            if (frameCounter == 20) {
                frameCounter = 0;
            }
        }

        switch (focus) {

            case modeCreate:
                g.setClip(0, 0, 176, 220);
                g.setColor(0xffff00);
                g.drawString("创建", originX + createOffsetX, originY + createOffsetY,
                        Graphics.LEFT | Graphics.TOP);
                break;

            case modeDelete:
                g.setClip(0, 0, 176, 220);
                g.setColor(0xffff00);
                g.drawString("删除", originX + deleteOffsetX, originY + deleteOffsetY,
                        Graphics.LEFT | Graphics.TOP);
                break;

            case modeEnterFirst:
                // A focused slot is redrawn with col set to true, so the highlighted frame
                // replaces the plain frame drawSlots drew, and the role's name becomes targetName.
                if (slotCount == 1) {
                    game.targetName = singleSlot.getName();
                    int frame = slotFrameIndex(singleSlot.getSex(), singleSlot.getOccupation(), true);
                    UiRenderer.getInstance().drawClipped(g, slotImage, slotX1, slotY,
                            frame, 0, slotWidth / 4, slotHeight,
                            Graphics.LEFT | Graphics.TOP);
                } else if (slotCount == 2) {
                    game.targetName = firstSlot.getName();
                        int frame = slotFrameIndex(firstSlot.getSex(), firstSlot.getOccupation(), true);
                        UiRenderer.getInstance().drawClipped(g, slotImage, slotX1, slotY,
                        frame, 0, slotWidth / 4, slotHeight,
                        Graphics.LEFT | Graphics.TOP);
                }

                break;
            case modeEnterSecond:
                if (slotCount == 2) {
                    game.targetName = secondSlot.getName();
                    int frame = slotFrameIndex(secondSlot.getSex(), secondSlot.getOccupation(), true);
                    UiRenderer.getInstance().drawClipped(g, slotImage, slotX2, slotY,
                            frame, 0, slotWidth / 4, slotHeight,
                            Graphics.LEFT | Graphics.TOP);
                }

                break;
        }
        // Advanced once per paint; after it is reset at 20, this increment makes the next value 1.
        frameCounter++;
    }

    private void drawSlots(Graphics g) {
        // The count is taken fresh from the shared list on each paint, so roles added or removed
        // elsewhere appear on the next frame.
        slotCount = game.messageList.size();
        int startX = 0;
        switch (slotCount) {
            case 1:
                singleSlot = (RoleInfo) game.messageList.elementAt(0);
                int frame1 = slotFrameIndex(singleSlot.getSex(), singleSlot.getOccupation(), false);
                UiRenderer.getInstance().drawClipped(g, slotImage, slotX1, slotY,
                        frame1, 0, slotWidth / 4, slotHeight,
                        Graphics.LEFT | Graphics.TOP);

                break;
            case 2:
                firstSlot = (RoleInfo) game.messageList.elementAt(0);
                secondSlot = (RoleInfo) game.messageList.elementAt(1);
                int frame2 = slotFrameIndex(firstSlot.getSex(), firstSlot.getOccupation(), false);
                int frame3 = slotFrameIndex(secondSlot.getSex(), secondSlot.getOccupation(), false);
                UiRenderer.getInstance().drawClipped(g, slotImage, slotX1, slotY,
                        frame2, 0, slotWidth / 4, slotHeight,
                        Graphics.LEFT | Graphics.TOP);
                UiRenderer.getInstance().drawClipped(g, slotImage, slotX2, slotY,
                        frame3, 0, slotWidth / 4, slotHeight,
                        Graphics.LEFT | Graphics.TOP);

                break;
            // With zero roles or more than two, no slot images are drawn.
            default:
        }
    }

    /**
     * Focus forms a two-by-two grid, with the slots above create and delete; UP and DOWN move
     * within a column, and LEFT and RIGHT choose a column based on first and returning.
     */
    private void handleKey(int keyCode) {

        switch (keyCode) {
            case Canvas.UP:
                first = false;
                returning = true;
                // These checks run one after another but cannot chain, since UP only moves to the
                // upper modes and the second check looks for a lower one.
                if (focus == modeCreate) {
                    focus = modeEnterFirst;
                }
                if (focus == modeDelete) {
                    focus = modeEnterSecond;
                }
                break;

            case Canvas.DOWN:
                first = false;
                returning = false;
                if (focus == modeEnterFirst) {
                    focus = modeCreate;
                }
                if (focus == modeEnterSecond) {
                    focus = modeDelete;
                }
                break;

            case Canvas.LEFT:
                // After UP, or on the first key press, LEFT goes to the first slot; after DOWN it
                // goes to create. RIGHT works the same way for the second slot and delete.
                if (returning) {
                    focus = modeEnterFirst;
                    break;
                }
                if (first) {
                    focus = modeEnterFirst;
                } else {
                    focus = modeCreate;
                }
                break;

            case Canvas.RIGHT:
                if (returning) {
                    focus = modeEnterSecond;
                    break;
                }
                if (first) {
                    focus = modeEnterSecond;
                } else {
                    focus = modeDelete;
                }
                break;

            case -6:
            case Canvas.FIRE:
            {
                // Any confirm clears a system error at once, without waiting for the timer.
                showSystemError = false;
                //创建
                if (focus == modeCreate) {
                    //最多创建两个角色
                    if (slotCount < 2) {
                        // The create form opens only while fewer than two roles exist; a third
                        // attempt shows the create error.
                        game.openInputForm(5);
                    } else {
                        showCreateError = true;
                    }
                }
                //删除
                if (focus == modeDelete) {
                    if (slotCount != 0) {
                        game.openInputForm(6);
                    } else {
                        showDeleteError = true;
                    }
                }
                // Reads the role straight from messageList rather than from firstSlot or
                // singleSlot, so the list size decides whether entry is possible.
                if (focus == modeEnterFirst) {
                    if (game.messageList.size() > 0) {
                        selectedSlot = (RoleInfo) game.messageList.elementAt(0);
                        game.roleName = selectedSlot.getName();
                        game.mapId = selectedSlot.getRoleId();
                        game.showLoading();
                        game.setLoadingMessage("正在请求进入游戏");
                        // Queues command 54 with the user name, role name, role id and "3", with
                        // the canvas as listener, while the loading view is shown.
                        CommandQueue.getInstance().enqueue(54,
                                game.userName,
                                selectedSlot.getName(),
                                selectedSlot.getRoleId(), "3", null, null, game);

                        // Integer.parseInt throws NumberFormatException if the sex value is not a
                        // decimal number.
                        sceneId = Integer.parseInt(selectedSlot.getSex());

                        // Returns at once so that no later focus check runs in the same key press.
                        return;
                    }
                }
                if (focus == modeEnterSecond) {
                    if (game.messageList.size() > 1) {
                        selectedSlot = (RoleInfo) game.messageList.elementAt(1);
                        game.roleName = selectedSlot.getName();
                        game.mapId = selectedSlot.getRoleId();
                        game.showLoading();
                        game.setLoadingMessage("正在请求进入游戏");
                        CommandQueue.getInstance().enqueue(54,
                                game.userName,
                                selectedSlot.getName(),
                                selectedSlot.getRoleId(), "3", null, null, game);

                        sceneId = Integer.parseInt(selectedSlot.getSex());

                        return;
                    }
                }
            }
            break;
            // Shows loading and queues command 125 with this screen as listener, so the reply
            // comes back through onResponse.
            case -7: {
                game.showLoading();
        //返回
                CommandQueue.getInstance().enqueue(125,
                        game.userName,
                        null, null, null, null, null, this);
            }
            break;

        }
    }

    /**
     * Reads a leading code; only 125 is handled. Within it, option 0 opens message "0" and returns
     * 0, and any other option returns -2. Every other leading code returns 0 without reading
     * further.
     */
    public int onResponse(PacketReader p) throws Exception {

        int ret = 0;
        int optionsField = 0;

        int bodySize = -1;


        switch (p.readValue()) {

            case cancelResponse:
                optionsField = p.readValue();
                switch (optionsField) {
                    case 0:
                        System.out.println("Exit Game 2 successful!!");
                        game.openMessage("0");
                        break;
                    default:
                        ret = -2;
                        break;
                }
                break;

        }
        return ret;
    }

    public void keyPressed(int keyCode) {

        handleKey(keyCode);
    }
}
