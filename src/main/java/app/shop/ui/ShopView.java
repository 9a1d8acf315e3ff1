/*
 * Draws and drives one screen on a 128x160 canvas in one of two modes. Mode 0 is a betting panel
 * with three rate buttons, a 男/女 pair, a blinking result box, a history strip and sprite icons;
 * any other mode is a scrolling gem shop over game.hud.stoneItems. setMode picks the mode, loads
 * that mode's images and computes the layout origin that every drawing step offsets from. paint
 * and onKey take turns through game.shelfPainting and game.shelfBusy so key handling does not run
 * mid-paint. Keys write choices into game.hud, call game.requestBet or game.requestStoneExchange,
 * and set game.subState to -1 to leave the screen.
 */
package app.shop.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.net.ResponseListener;
import app.net.PacketReader;
import app.draw.GameConfig;
import app.draw.ScreenDrawer;
import app.game.GameWorld;
import prirevel.GameCanvasView;

public class ShopView implements ResponseListener {

    /**
     * Shared canvas whose hud, request methods and state flags this view reads and writes; set to
     * null by release and detach.
     */
    private GameCanvasView game = null;
    private Image bgImage = null;
    private Image spriteImage = null;
    private int originX = 0;// x pos in the middle
    /**
     * Computed by setMode as (160 - bottomMargin - height) / 2; with height 160 and margin 60 that
     * is -30, so an inner offset such as +73 lands at y 43.
     */
    private int originY = 0;// y pos
    /**
     * Set to the full 128x160 canvas by setMode; the bet panel fill and the Start/Leave label
     * positions are sized from these.
     */
    public int width = 0;
    public int height = 0;
    /**
     * 60 pixels reserved below the content, used in the originY formula and passed to
     * drawIndicators.
     */
    private int bottomMargin = 0x3c;
    // 当前状态：0为倍率选择，1为宝石商城
    private int mode = 0;
    // 当前选中的按钮索引（0：倍比，1：平比，2：半比）
    public int selectedRow = 1;
    /**
     * 0 for 男, 1 for 女; copied into game.hud.betGuess on confirm.
     */
    public int selectedCol = 0;
    // 当前焦点：true为倍比按钮，false为男/女按钮
    private boolean focusOnButtons = true;
    // 颜色常量
    private int panelColor = 0x131107;
    private int borderColor = 0x7E632D;
    private int selectedTextColor = 0x0;
    private int normalColor = 0x5A4C35;
    private int focusDarkColor = 0x97753C;
    private int focusLightColor = 0xFFE062;
    // 动画帧计数
    private int arrowTick = 0;
    /**
     * Counts bet-panel paints and wraps to 0 after 40; even values light the result box, so it
     * flips color on every paint.
     */
    private int blinkTick = 0;
    private int arrowFrame = 0;

    private int visibleCount = 3;   //可显示条目数
    private int itemCount = 0;      //商城出售条目数
    private int scrollOffset = 0;   //滚动起始索引
    private int cursor = 0;         //选中位置（相对于显示条目）
    /**
     * Vertical pixels between shop rows; row i is drawn at originY + 76 + i * 19.
     */
    private int rowSpacing = 19;
    /**
     * Drawn by drawHeader; loaded only by the shop branch of setMode.
     */
    private Image titleImage = null;


    /**
     * Keeps the canvas reference only; images and the layout origin are filled in later by
     * setMode.
     */
    public ShopView(GameCanvasView game) {
        this.game = game;
    }

    /**
     * Drops the image and canvas references so they can be reclaimed, then yields and requests a
     * garbage collection; paint and onKey both dereference game, so this ends the view's use.
     */
    public void release() {
        bgImage = null;
        spriteImage = null;
        game = null;
        titleImage = null;
        Thread.yield();
        System.gc();
    }

    // 绘制倍率选择界面
    private void drawBetPanel(Graphics g) {
        // Column of the three rate buttons, 36x19 each with tops 21 pixels apart; with originY -30
        // they sit at y 43, 64 and 85 before the 22-pixel shift below.
        int comX = originX + 12;
        int comY = originY + 73;
        int btnW = 36;
        int btnH = 19;
        int offsetY = 21;

        // --- 回合面板背景 ---
        // 外边框
        g.setColor(borderColor);
        // The border is filled first and 2 pixels larger on every side, so the panel fill painted
        // over it leaves a 2-pixel frame.
        g.fillRect(originX - 2, originY - 2, width + 4, height + 22 + 4);
        // 填充
        g.setColor(panelColor);
        g.fillRect(originX, originY, width, height + 22);
        g.setClip(0, 0, 128, 160);
        // Shifts all following drawing 22 pixels down; the matching translate(0, -22) at the end
        // restores the origin, and clip rectangles set in between use the shifted coordinates.
        g.translate(0, 22);
        // --- 绘制按钮 ---
        // 按钮1：倍比
        if (selectedRow == 0) {
            // The selected rate button is bright while focus is on the rate column and dark gold
            // while focus is on the 男/女 column; unselected buttons use normalColor.
            if (focusOnButtons) {
                g.setColor(focusLightColor);
            } else {
                g.setColor(focusDarkColor);
            }
        } else {
            g.setColor(normalColor);
        }
        g.fillRect(comX, comY, btnW, btnH);
        g.setColor(borderColor);
        g.drawRect(comX, comY, btnW, btnH);
        // While game.hud.targetIndex is set the 倍比 label turns grey, matching handleKey, which
        // then keeps selectedRow off row 0.
        if (game.hud.targetIndex == -1) {
            if (selectedRow == 0) {
                g.setColor(selectedTextColor);
            } else {
                g.setColor(focusLightColor);
            }
        } else {
            g.setColor(0xD7D7D7);
        }
        g.drawString("倍比", comX + 2, comY + 2, 20);
        // 按钮2：平比
        if (selectedRow == 1) {
            if (focusOnButtons) {
                g.setColor(focusLightColor);
            } else {
                g.setColor(focusDarkColor);
            }
        } else {
            g.setColor(normalColor);
        }
        g.fillRect(comX, comY + offsetY, btnW, btnH);
        g.setColor(borderColor);
        g.drawRect(comX, comY + offsetY, btnW, btnH);
        if (selectedRow == 1) {
            g.setColor(selectedTextColor);
        } else {
            g.setColor(focusLightColor);
        }
        g.drawString("平比", comX + 2, comY + offsetY + 2, 20);
        // 按钮3：半比
        if (selectedRow == 2) {
            if (focusOnButtons) {
                g.setColor(focusLightColor);
            } else {
                g.setColor(focusDarkColor);
            }
        } else {
            g.setColor(normalColor);
        }
        g.fillRect(comX, comY + offsetY * 2, btnW, btnH);
        g.setColor(borderColor);
        g.drawRect(comX, comY + offsetY * 2, btnW, btnH);
        if (selectedRow == 2) {
            g.setColor(selectedTextColor);
        } else {
            g.setColor(focusLightColor);
        }
        g.drawString("半比", comX + 2, comY + offsetY * 2 + 2, 20);
        // 男/女按钮
        int leftX = originX + 53;
        // The 男/女 pair sits at originX + 53 in 20-pixel-wide buttons; its highlight is the inverse
        // of the rate column, bright only while focusOnButtons is false.
        int ly = originY + 115;
        if (selectedCol == 0) {
            if (!focusOnButtons) {
                g.setColor(focusLightColor);
            } else {
                g.setColor(focusDarkColor);
            }
        } else {
            g.setColor(normalColor);
        }
        g.fillRect(leftX, ly, btnW - 16, btnH);
        g.setColor(borderColor);
        g.drawRect(leftX, ly, btnW - 16, btnH);
        if (selectedCol == 0) {
            g.setColor(selectedTextColor);
        } else {
            g.setColor(focusLightColor);
        }
        g.drawString("男", leftX + 2, ly + 2, 20);
        if (selectedCol == 1) {
            if (!focusOnButtons) {
                g.setColor(focusLightColor);
            } else {
                g.setColor(focusDarkColor);
            }
        } else {
            g.setColor(normalColor);
        }
        g.fillRect(leftX, ly + offsetY, btnW - 16, btnH);
        g.setColor(borderColor);
        g.drawRect(leftX, ly + offsetY, btnW - 16, btnH);
        if (selectedCol == 1) {
            g.setColor(selectedTextColor);
        } else {
            g.setColor(focusLightColor);
        }
        g.drawString("女", leftX + 2, ly + offsetY + 2, 20);
        // btnW is reused for the two 20x22 boxes at x + 81 that hold the fixed icons drawn later
        // with types 1 and 2; their X3 and X4 labels sit 22 pixels to the right.
        btnW = 20;
        int btnW23 = 22;
        g.setColor(normalColor);
        g.fillRect(originX + 81, originY + 77, btnW, btnW23);
        g.setColor(borderColor);
        g.drawRect(originX + 81, originY + 77, btnW, btnW23);
        g.setColor(normalColor);
        g.fillRect(originX + 81, originY + 107, btnW, btnW23);
        g.setColor(borderColor);
        g.drawRect(originX + 81, originY + 107, btnW, btnW23);
        g.setColor(focusLightColor);
        // Label y is originY + 21 + 77 - 18, i.e. 80 below the origin, three pixels below the top
        // of its box; the second label works out the same way for its box.
        g.drawString("X3", originX + 81 + 22, originY + offsetY + 77 - 18, 20);
        g.drawString("X4", originX + 81 + 22, originY + offsetY + 107 - 18, 20);
        // 恢复裁剪区域
        g.setClip(0, 0, 128, 160);
        // --- 结果框 ---
        // 有结果时根据blinkTick闪烁高亮
        if ((game.hud.lastIndex != -1) && (blinkTick % 2 == 0)) {
            // With a result present, blinkTick alternates odd and even on each paint, so the 27x41
            // box flashes between bright and normal.
            g.setColor(focusLightColor);
        } else {
            g.setColor(normalColor);
        }
        g.fillRect(originX + 51, originY + 73, 18 + 9, 22 + 19);
        g.setColor(borderColor);
        g.drawRect(originX + 51, originY + 73, 18 + 9, 22 + 19);
        // --- 历史记录格 ---
        g.setColor(normalColor);
        // Five history cells, 20x22 and 23 pixels apart starting at x 8; the history loop below
        // draws entry i at x 11 + i * 23 so it lands inside cell i.
        g.fillRect(originX + 8, originY + 9, 20, 22);
        g.setColor(borderColor);
        g.drawRect(originX + 8, originY + 9, 20, 22);
        g.setColor(normalColor);
        g.fillRect(originX + 31, originY + 9, 20, 22);
        g.setColor(borderColor);
        g.drawRect(originX + 31, originY + 9, 20, 22);
        g.setColor(normalColor);
        g.fillRect(originX + 54, originY + 9, 20, 22);
        g.setColor(borderColor);
        g.drawRect(originX + 54, originY + 9, 20, 22);
        g.setColor(normalColor);
        g.fillRect(originX + 77, originY + 9, 20, 22);
        g.setColor(borderColor);
        g.drawRect(originX + 77, originY + 9, 20, 22);
        g.setColor(normalColor);
        g.fillRect(originX + 100, originY + 9, 20, 22);
        g.setColor(borderColor);
        g.drawRect(originX + 100, originY + 9, 20, 22);
        g.setColor(focusLightColor);
        // Shows the stake from game.hud.betStones and the player's remaining stones, read fresh on
        // each paint.
        g.drawString(new StringBuffer().append("下注：　").append(game.hud.betStones).toString(), originX + 12, originY + 38, 20);//
        g.drawString(new StringBuffer().append("剩余：　").append(GameWorld.getInstance().player.stones).toString(), originX + 12, originY + 54, 20);

        // 按帧切换动画图标，停在最后一帧
        if (arrowTick == 0) {
            // Frames 4, 3, 1, 2 and 0 are picked at ticks 0, 10, 20, 30 and 40; between those
            // ticks arrowFrame keeps its previous value.
            arrowFrame = 4;
        } else if (arrowTick == 10) {
            arrowFrame = 3;
        } else if (arrowTick == 20) {
            arrowFrame = 1;
        } else if (arrowTick == 30) {
            arrowFrame = 2;
        } else if (arrowTick == 40) {
            arrowFrame = 0;
        }
        // The animated frame and the result icon share position (51, 73); the result icon, when
        // present, is drawn second and covers it.
        drawArrow(g, arrowFrame, 51, 73);
        arrowTick++;
        blinkTick++;
        // Capping at 40 after the increment means every later paint sees tick 40 and redraws frame
        // 0.
        if (arrowTick > 40) {
            arrowTick = 40;
        }
        if (blinkTick > 40) {
            blinkTick = 0;
        }
        // 绘制结果图标
        if (game.hud.lastIndex != -1) {
            // Result codes 0 to 3 map to sprite types 4, 3, 1 and 2, the same order the opening
            // animation runs through; any other code draws type 0.
            int arrowType = 0;
            if (game.hud.lastIndex == 0) {
                arrowType = 4;
            } else if (game.hud.lastIndex == 1) {
                arrowType = 3;
            } else if (game.hud.lastIndex == 2) {
                arrowType = 1;
            } else if (game.hud.lastIndex == 3) {
                arrowType = 2;
            }
            drawArrow(g, arrowType, 51, 73);
        }
        drawArrow(g, 1, 81, 77);
        drawArrow(g, 2, 81, 107);
        // 绘制开始和离开按钮（使用ScreenDrawer）
        ScreenDrawer sd = ScreenDrawer.getInstance();
        // Label y is originY + height - 22, which is 108 with the setMode layout, before the
        // 22-pixel shift.
        sd.drawText(g, "开始", originX + 10, originY + height - 22, 0xD7D7D7, 20);//
        sd.drawText(g, "离开", originX + width - 35, originY + height - 22, 0xD7D7D7, 20);//
        // 绘制历史记录
        for (int i = 0; i < game.hud.resultHistory.size(); i++) {
            // History entries are numeric strings; a non-numeric one makes parseInt throw
            // NumberFormatException, which leaves paint through its finally block.
            int t = Integer.parseInt((String) game.hud.resultHistory.elementAt(i));
            int arrowType = 0;
            if (t == 0) {
                arrowType = 4;
            } else if (t == 1) {
                arrowType = 3;
            } else if (t == 2) {
                arrowType = 1;
            } else if (t == 3) {
                arrowType = 2;
            }
            drawArrow(g, arrowType, 11 + i * 23, 15 - 4);
        }
        g.setClip(0, 0, 128, 160);
        // 绘制特殊结果图标
        if (game.hud.targetIndex != -1) {
            // Target codes 0, 1, 2 and 3 map to types 4, 3, 5 and 6, and any other value keeps
            // type 3; types 5 and 6 are the 33-pixel-tall sprites drawn 10 pixels further right.
            int aiType = 3;
            if (game.hud.targetIndex == 0) {
                aiType = 4;
            } else if (game.hud.targetIndex == 1) {
                aiType = 3;
            } else if (game.hud.targetIndex == 2) {
                aiType = 5;
            } else if (game.hud.targetIndex == 3) {
                aiType = 6;
            }
            drawArrow(g, aiType, 104, 40);
        }
        g.translate(0, -22);
    }

    // 绘制菱形加叉号的装饰图案
    public void drawCross(Graphics g, int posx, int posy, int size, int color) {
        g.setClip(posx, posy, posx + size, posy + size);
        g.setColor(color);

        // Four lines join the midpoints of the square's edges into a diamond and two more join its
        // quarter points into an X. For size 8 at (23, 20) the diamond runs through (23, 24), (27,
        // 20), (31, 24) and (27, 28), and the X spans (25, 22) to (29, 26). The clip set here
        // stays in force, so callers reset it afterwards, as drawHeader does.
        g.drawLine(posx, posy + size / 2, posx + size / 2, posy);
        g.drawLine(posx + size / 2, posy + size, posx + size, posy + size / 2);
        g.drawLine(posx, posy + size / 2, posx + size / 2, posy + size);
        g.drawLine(posx + size / 2, posy, posx + size, posy + size / 2);
        g.drawLine(posx + size / 4, posy + size / 4, posx + size - size / 4, posy + size - size / 4);
        g.drawLine(posx + size / 4, posy + size - size / 4, posx + size - size / 4, posy + size / 4);
    }


    // 绘制宝石商城界面
    private void drawGemShop(Graphics g) {
        drawHeader(g, titleImage, "宝石商城", 8, 0xFFF799, 20);//
        // Refreshes itemCount from the hud list on every paint; handleKey's scrolling and
        // selection loops use this cached count. An empty list shows only the header.
        itemCount = game.hud.stoneItems.size();
        if (itemCount == 0) {
            return;
        }
        int startX = 28;
        int startY = 76;

        ScreenDrawer.getInstance().drawIndicators(g, bgImage, 128, 160, 6, 0, 1, 6, 3, bottomMargin);

        // 保证裁剪区域不会影响后续绘制
        g.setClip(0, 0, 128, 160);
        // Draws at most visibleCount rows: with 5 items and scrollOffset 2, the rows show items 2,
        // 3 and 4. pos always equals i, so cursor is compared against the row number.
        int drawCount = (itemCount > visibleCount) ? (visibleCount) : (itemCount);
        for (int i = 0, pos = 0; i < drawCount; i++, pos++) {
            int color = 0xD7D7D7;
            ShopItem item = ((ShopItem) game.hud.stoneItems.elementAt(i + scrollOffset));
            String text = item.getText();
            String amountText = item.getKind();
            boolean selected = item.isSelected();
            // A null text ends the whole paint early, skipping the description and the gem count
            // as well.
            if (text == null) {
                return;
            }
            if (cursor == pos) {
                color = 0xffff00;
            }
            // 仅在selected为true时绘制方框
            if (selected) {
                // The ■ marker sits 15 pixels left of the name and the price text 60 pixels right
                // of it, both in the row color.
                ScreenDrawer.getInstance().drawText(g, "■", originX + startX - 15, originY + startY + i * rowSpacing, color, 20);//
            }
            ScreenDrawer.getInstance().drawText(g, text, originX + startX, originY + startY + i * rowSpacing, color, 20);//
            ScreenDrawer.getInstance().drawText(g, amountText, originX + startX + 60, originY + startY + i * rowSpacing, color, 20);//
        }

        // The description under the list belongs to the cursor row, currentIndex(), not to the
        // selected items.
        ShopItem item = ((ShopItem) game.hud.stoneItems.elementAt(currentIndex()));

        String desc = item.getAmount();
        ScreenDrawer.getInstance().drawWrappedText(g, desc, 8, originX + 38, originY + 145, 0xffff00, 20);

        // 绘制宝石数量
        ScreenDrawer.getInstance().drawText(g, "宝石：" + GameWorld.getInstance().player.stones, originX + 36, originY + 60, 0xD7D7D7, 20);//
    }

    /**
     * Draws the title image at (4, 0), a cross of the given size and color at x 23 and x 106, and
     * the caption centered at x 68, y 13 in the default font. The clip is reset to the full canvas
     * before and after the crosses because drawCross leaves its own clip set.
     */
    public void drawHeader(Graphics g, Image image, String s, int size, int co, int align) {
        int x = 0;
        int y = 0;
        int midX = 63;
        g.setClip(0, 0, 128, 160);
        g.drawImage(image, 4 + x, 0 + y, 0);
        drawCross(g, 23 + x, 20 + y, size, co);
        drawCross(g, 43 + x + midX, 20 + y, size, co);
        g.setClip(0, 0, 128, 160);
        g.setFont(GameConfig.defaultFont);
        g.setColor(co);
        g.drawString(s, 54 + 14, 13 + y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Only the images for the requested mode are loaded; images from an earlier mode stay
     * referenced. The layout always fills the 128x160 canvas, giving originX 0 and originY -30.
     */
    public void setMode(int m) {
        mode = m;
        // 根据模式加载相应的图像资源
        if (mode == 0) {
            // 倍率选择模式
            spriteImage = ScreenDrawer.getInstance().loadImageSafe("/res/bin/tianguan.png", 0);
        } else {
            // 宝石商城模式
            bgImage = ScreenDrawer.getInstance().loadImageAtOffset("/res/bin/butl2.bin", 0L);
            titleImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        }
        width = 128;
        height = 160;
        originX = (128 - width) / 2;
        originY = (160 - bottomMargin - height) / 2;
    }

    // implement core ActionListener API
    public void onKey(int key) {
        // Waits in 10 ms sleeps while paint has shelfPainting set, then holds shelfBusy during key
        // handling so paint skips its frame instead of drawing half-updated state. An interrupted
        // sleep is swallowed and the wait continues.
        while (true) {
            if (game.shelfPainting != 1) {
                game.shelfBusy = 1;
                handleKey(key);
                game.shelfBusy = 0;
                break;
            }
            try {
                Thread.currentThread();
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Responses are ignored and 0 is returned; onError likewise does nothing.
     */
    public int onResponse(PacketReader msg) {
        return 0;
    }

    public void onError(int delta) {
    }

    /**
     * Skips the frame while a key is being handled; otherwise marks painting in progress, and the
     * finally block clears the mark even if drawing throws, so onKey does not wait forever.
     */
    public void paint(Graphics g) {
        if (game.shelfBusy == 1) {
            return;
        }
        game.shelfPainting = 1;
        try {
            if (mode == 0) {
                drawBetPanel(g);
            } else {
                drawGemShop(g);
            }
        } finally {
            game.shelfPainting = 0;
        }
    }

    // handle input
    private void handleKey(int key) {
        // Key codes are handled per mode; codes not listed in a mode's switch are ignored.
        if (mode == 0) {
            // 倍率选择模式
            switch (key) {
                // Leaving the bet panel clears the result history and sets subState to -1.
                case -7:
                    game.hud.resultHistory.removeAllElements();
                    game.subState = -1;
                    break;
                case -6: // 确认下注
                case 8:
                    // A bet is taken only while game.hud.resultReady is set, and the flag is
                    // cleared after any attempt, even one refused for lack of stones, so each
                    // ready result allows one try.
                    if (game.hud.resultReady) {
                        game.hud.betType = selectedRow;
                        game.hud.betGuess = selectedCol;
                        // 倍比 needs twice the stake: with betStones 10 the player must hold at
                        // least 20 stones, otherwise tip 33 is shown and no request is sent. The
                        // other rates are sent without a check.
                        if (selectedRow == 0) {
                            if (GameWorld.getInstance().player.stones >= game.hud.betStones * 2) {
                                game.requestBet();
                            } else {
                                game.tipCode = 33;
                                game.showTip = true;
                            }
                        } else {
                            game.requestBet();
                        }
                        game.hud.resultReady = false;
                    }
                    break;
                case 1: // UP
                    // Rows wrap 0 to 2 normally; while targetIndex is set they cycle only between
                    // 1 and 2, e.g. up from 1 goes to 2 and down from 2 goes to 1. With two
                    // columns, up and down both just toggle 男/女.
                    if (game.hud.targetIndex == -1) {
                        if (focusOnButtons) {
                            selectedRow--;
                            if (selectedRow < 0) {
                                selectedRow = 2;
                            }
                        } else {
                            // 在男/女按钮间移动
                            selectedCol--;
                            if (selectedCol < 0) {
                                selectedCol = 1;
                            }
                        }
                    } else {
                        if (focusOnButtons) {
                            selectedRow--;
                            if (selectedRow < 1) {
                                selectedRow = 2;
                            }
                        } else {
                            // 在男/女按钮间移动
                            selectedCol--;
                            if (selectedCol < 0) {
                                selectedCol = 1;
                            }
                        }
                    }
                    break;
                case 6: // DOWN
                    if (game.hud.targetIndex == -1) {
                        if (focusOnButtons) {
                            selectedRow++;
                            if (selectedRow > 2) {
                                selectedRow = 0;
                            }
                        } else {
                            // 在男/女按钮间移动
                            selectedCol++;
                            if (selectedCol > 1) {
                                selectedCol = 0;
                            }
                        }
                    } else {
                        if (focusOnButtons) {
                            selectedRow++;
                            if (selectedRow > 2) {
                                selectedRow = 1;
                            }
                        } else {
                            // 在男/女按钮间移动
                            selectedCol++;
                            if (selectedCol > 1) {
                                selectedCol = 0;
                            }
                        }
                    }
                    break;
                case 2: // LEFT
                    // Left and right only move focus between the two columns; the choice in each
                    // column is kept.
                    focusOnButtons = true;
                    break;
                case 5: // RIGHT
                    focusOnButtons = false;
                    break;
            }
        } else {
            switch (key) {
                case -7: // 返回
                    // Backing out clears every selection flag so the next visit starts with
                    // nothing selected.
                    for (int i = 0; i < itemCount; i++) {
                        ((ShopItem) game.hud.stoneItems.elementAt(i)).setSelected(false);
                    }

                    game.subState = -1;
                    break;
                case 1: // 上
                    // Up moves the highlight within the visible rows and scrolls the list once the
                    // highlight is at the top.
                    if (cursor > 0) {
                        cursor--;
                    } else if (scrollOffset > 0) {
                        scrollOffset--;   // 列表向上滚动
                    }
                    break;

                case 6: // 下
                    // Down moves the cursor until the last visible row or the last item, then
                    // scrolls while items remain below. With 5 items and 3 rows: cursor 0, 1, 2,
                    // then scrollOffset 1, 2, reaching item 4. With 2 items the cursor stops at 1,
                    // and itemCount - visibleCount is negative, so there is no scroll.
                    if (cursor < visibleCount - 1 && cursor < itemCount - 1) {
                        cursor++;
                    } else if (scrollOffset < itemCount - visibleCount) {
                        scrollOffset++;   // 列表向下滚动
                    }
                    break;
                case 8: // 确认
                    // Every pass fetches the item under the cursor, but only the pass where i
                    // equals currentIndex() flips it, so the net effect is one toggle of that
                    // item; the other passes write its flag back unchanged.
                    for (int i = 0; i < itemCount; i++) {
                        ShopItem item = (ShopItem) game.hud.stoneItems.elementAt(currentIndex());
                        boolean sel = item.isSelected();
                        if (i == currentIndex()) {
                            sel = !sel;
                        }
                        item.setSelected(sel);
                    }

                    break;
                case -6: // 购买
                    String s;
                    // The purchase list and total are rebuilt from scratch from every item's
                    // selected flag and price. Each item's price string is parsed, selected or
                    // not, so any non-numeric price throws. Example: selected prices 30 and 50
                    // give totalCost 80.
                    game.hud.stoneIds.removeAllElements();
                    game.hud.totalCost = 0;
                    for (int i = 0; i < game.hud.stoneItems.size(); i++) {
                        ShopItem items = (ShopItem) game.hud.stoneItems.elementAt(i);
                        boolean selected = items.isSelected();
                        s = items.getLabel();
                        int price = Integer.parseInt(items.getKind());
                        if (selected) {
                            game.hud.stoneIds.addElement(s);
                            game.hud.totalCost += price;
                        }
                    }

                    // On success the exchange request is sent, screenState becomes 9 and
                    // selections are cleared before leaving. On a shortage tip 33 is shown and the
                    // selections stay for another try.
                    if (GameWorld.getInstance().player.stones >= game.hud.totalCost) {

                        game.requestStoneExchange();
                        game.screenState = 9;

                        for (int i = 0; i < itemCount; i++) {
                            ((ShopItem) game.hud.stoneItems.elementAt(i)).setSelected(false);
                        }

                        game.subState = -1;
                        game.hud.totalCost = 0;
                    } else {
                        game.tipCode = 33;
                        game.showTip = true;
                        System.out.println(new StringBuffer().append(game.hud.totalCost).append("  stone^^^ ").toString());
                    }
                    break;
            }
        }
    }

    /**
     * Copies one fixed source rectangle of spriteImage per type to the given spot, offset by the
     * origin. Types 1 to 4 are 12x15 cells; type 0 is 19x13 and drawn 5 pixels lower; types 5 to 8
     * are 33 pixels tall and shifted 10 or 15 pixels right. Any other type draws nothing.
     */
    private void drawArrow(Graphics g, int type, int x, int y) {
        if (type == 0) {
            ScreenDrawer.getInstance().drawClippedImage(g, spriteImage, originX + x, originY + y + 5, 103, 0, 19, 13, 20);
        } else if (type == 1) {
            ScreenDrawer.getInstance().drawClippedImage(g, spriteImage, originX + x, originY + y, 0x31, 0, 0xC, 0xF, 20);
        } else if (type == 2) {
            ScreenDrawer.getInstance().drawClippedImage(g, spriteImage, originX + x, originY + y, 0x1E, 0, 0xC, 0xF, 20);
        } else if (type == 3) {
            ScreenDrawer.getInstance().drawClippedImage(g, spriteImage, originX + x, originY + y, 0xC, 0, 0xC, 0xF, 20);
        } else if (type == 4) {
            ScreenDrawer.getInstance().drawClippedImage(g, spriteImage, originX + x, originY + y, 0, 0, 0xC, 0xF, 20);
        } else if (type == 5) {
            ScreenDrawer.getInstance().drawClippedImage(g, spriteImage, originX + 10 + x, originY + y, 0x2E, 0, 0x11, 0x21, 20);
        } else if (type == 6) {
            ScreenDrawer.getInstance().drawClippedImage(g, spriteImage, originX + 10 + x, originY + y, 0x17, 0, 0x15, 0x21, 20);
        } else if (type == 7) {
            ScreenDrawer.getInstance().drawClippedImage(g, spriteImage, originX + 15 + x, originY + y, 0xD, 0, 0xA, 0x21, 20);
        } else if (type == 8) {
            ScreenDrawer.getInstance().drawClippedImage(g, spriteImage, originX + 15 + x, originY + y, 0, 0, 0xC, 0x21, 20);
        }
    }

    /**
     * 根据当前cursor和scrollOffset返回真实索引
     */
    private int currentIndex() {
        // Under the bounds handleKey applies, cursor + scrollOffset stays at most itemCount - 1
        // for the count cached at the last paint.
        return cursor + scrollOffset;
    }

    /**
     * Unlike release, drops only the canvas reference and leaves the images loaded.
     */
    public void detach() {
        game = null;
        System.gc();
    }
}
