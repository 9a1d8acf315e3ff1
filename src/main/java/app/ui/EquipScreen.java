/*
 * Shows the player's equipped items on an eight-cell grid, moves a highlight with the direction
 * keys and briefly shows the selected item's stats. Data comes in through either loadEquipment,
 * which scans the game world's player item list, or loadItems, which copies the host HUD's slot
 * array. Both build the same 8×6 string table in bond, which the drawing helpers read.
 * setShowEquipMode loads the four images and the cell sizes that draw relies on. draw renders
 * title, grid, highlight, slot name and optional details each frame and counts down the details
 * timer, while handleKey changes selectedIndex and the details flags.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.entity.EquipRecord;
import app.game.entity.Record;
import app.config.UiRenderer;
import app.game.GameWorld;
import prirevel.GameCanvasView;

/**
 * 装备栏界面
 *
 * 显示8个装备槽位，支援方向键移动选择、选择键查看详细属性。
 *
 * 装备槽位排列 (3x3格):
 *   武器(0)     头盔(1)     项链(2)
 *   左手(3)     盔甲(4)     右手(5)
 *   左戒(6)     -          右戒(7)
 *
 * 按键操作:
 *   上/下/左/右 - 移动选择槽位
 *   选择(8)     - 短暂显示所选槽位详细属性
 *   清除(-7)    - 关闭界面 (subState = -1)
 */
public class EquipScreen {
    /**
     * Used for two things: handleKey(-7) writes its subState, and release and loadItems read its
     * hud.slots array. destroy clears it, so those methods must not run afterwards.
     */
    private GameCanvasView host;
    /**
     * Together with showDetail and delayFrames this forms the details timer. Select turns both
     * flags on, draw decrements delayFrames while the flag is on, and when it reaches 0 all three
     * are reset.
     */
    private boolean detailTimerOn;      // 详情倒计时进行中
    private int showDetail;             // 是否显示详情 (非0显示)
    private int delayFrames;            // 详情显示剩余帧数
    private int selectedIndex;          // 当前选中的槽位
    /**
     * The grid's top-left corner is the sum of origin and margin. With the constructor values that
     * is (24+28, 35+40) = (52, 75), and every cell position is counted from there.
     */
    private int gridLeft;               // 格子区域相对窗口的左边距
    private int gridTop;                // 格子区域相对窗口的上边距
    private int originX;                // 窗口原点X
    private int originY;                // 窗口原点Y
    private int imageWidth;             // 装备栏图片宽度
    private int cellWidth;              // 单格宽度
    private int cellHeight;             // 单格高度 (装备栏图片高度)
    private int level;                  // 角色等级
    /**
     * Stays -1 from the constructor until setShowEquipMode stores its mode argument. Only 0 picks
     * the fixed title; any other value shows the title field.
     */
    private int displayArr;             // 显示模式 (0 时显示默认标题)
    private int textColor;              // 文字颜色 (白色)
    private String title;               // 标题
    /**
     * Stays null until a loader runs and is then replaced as a whole. A row of nulls means the
     * slot is empty. Both loaders fill column 5 from getType(), and drawSlotName parses it as an
     * integer.
     */
    private String[][] bond;            // 装备数据数组 [8槽位][0=名称,1=攻击,2=防御,3=魔攻,4=魔防,5=需求等级]

    private Image imgBg;                // UI_Gui_EquipMenu.bin - 装备格背景
    private Image imgFrame;             // UI_FlowerPattern.bin - 详情背景花纹
    private Image imgWin;               // UI_l2.bin - 标题栏
    private Image imgButton;            // UI_OkCancel.bin - 确定/取消按钮

    /**
     * Only sets defaults. Images, sizes and bond stay empty until setShowEquipMode runs.
     * delayFrames starts at 30, which is how many draw calls the details panel stays up.
     */
    public EquipScreen(GameCanvasView gcv) {
        imgBg = null;
        imgFrame = null;
        imgWin = null;
        originX = 24;
        originY = 35;
        bond = null;
        level = 0;
        title = null;
        selectedIndex = 0;
        cellWidth = 0;
        cellHeight = 0;
        gridLeft = 28;
        gridTop = 40;
        imageWidth = 0;
        showDetail = 0;
        imgButton = null;
        host = null;
        textColor = 0xFFFFFF;
        delayFrames = 30;
        detailTimerOn = false;
        displayArr = -1;
        host = gcv;
    }

    /**
     * 清除数据并释放图片资源
     */
    public void release() {
        // Drops the images and the data table. After this, draw needs a new setShowEquipMode or
        // loader call first, because drawSlotName indexes bond without a null check.
        imgBg = null;
        imgWin = null;
        imgButton = null;
        imgFrame = null;
        bond = null;
        title = null;
        // Also clears the host HUD's slot array that loadItems copies from. loadItems therefore
        // cannot be used again until that array is set again.
        if (host.hud.slots != null) {
            host.hud.slots = null;
        }
    }

    /**
     * Call release before this, because release dereferences host and would fail once it is null.
     */
    public void destroy() {
        host = null;
    }

    /**
     * 绘制装备槽位背景 (从装备栏图片中截取各格)
     */
    private void drawBackground(Graphics g) {
        // Top-left cell (slot 0). Every call cuts from imgBg at multiples of imageWidth/6, so the
        // image is used as six equal-width tiles. The anchor 20 is TOP|LEFT in MIDP.
        UiRenderer.getInstance().drawClipped(g, imgBg, 
            originX + gridLeft, originY + gridTop, 
            0, 0, imageWidth/6, cellHeight, 20);

        // One call covers slots 1 and 2 together: it starts one cell to the right and copies two
        // tile widths starting at tile 2. For a 150-pixel image that is source x 50, width 50.
        UiRenderer.getInstance().drawClipped(g, imgBg, 
            originX + gridLeft+cellWidth, originY + gridTop, 
            2*(imageWidth/6), 0, 2*(imageWidth/6), cellHeight, 20);

        // The middle row (slots 3, 4, 5) is offset down by cellWidth. Its outer cells reuse tile 5
        // and the centre uses tile 1.
        UiRenderer.getInstance().drawClipped(g, imgBg, 
            originX + gridLeft, originY + gridTop+cellWidth, 
            5*(imageWidth/6), 0, imageWidth/6, cellHeight, 20);

        UiRenderer.getInstance().drawClipped(g, imgBg, 
            originX + gridLeft+cellWidth, originY + gridTop+cellWidth, 
            1*(imageWidth/6), 0, imageWidth/6, cellHeight, 20);

        UiRenderer.getInstance().drawClipped(g, imgBg, 
            originX + gridLeft+2*cellWidth, originY + gridTop+cellWidth, 
            5*(imageWidth/6), 0, imageWidth/6, cellHeight, 20);

        // The bottom row draws only the two ring cells, left and right, both from tile 4. The
        // middle of that row is left blank to match the layout in the class comment.
        UiRenderer.getInstance().drawClipped(g, imgBg, 
            originX + gridLeft, originY + gridTop+cellWidth*2, 
            4*(imageWidth/6), 0, imageWidth/6, cellHeight, 20);

        UiRenderer.getInstance().drawClipped(g, imgBg, 
            originX + gridLeft+2*cellWidth, originY + gridTop+cellWidth*2, 
            4*(imageWidth/6), 0, imageWidth/6, cellHeight, 20);
    }

    /**
     * 绘制槽位选择框
     */
    private void drawSelection(Graphics g) {
        int selX = 0, selY = 0;


        // Maps the index to a grid cell: 0–2 are the top row, 3–5 the middle row, 6 is bottom-left
        // and 7 is bottom-right. For index 4 with 25-pixel cells: x = 52 + 1×25 = 77, y = 75 + 25
        // = 100. handleKey keeps the index within 0..7, so the zero fallback is not reached.
        if (selectedIndex <= 2) {
            selX = originX + gridLeft + selectedIndex * cellWidth;
            selY = originY + gridTop + 0;
        } else if (selectedIndex > 2 && selectedIndex < 6) {
            selX = originX + gridLeft + (selectedIndex - 3) * cellWidth;
            selY = originY + gridTop + cellHeight;
        } else if (selectedIndex == 6) {
            selX = originX + gridLeft;
            selY = originY + gridTop + cellHeight * 2;
        } else if (selectedIndex == 7) {
            selX = originX + gridLeft + cellWidth * 2;
            selY = originY + gridTop + cellHeight * 2;
        }

        g.setColor(0x62FFBB);
        // In MIDP, drawRect covers width+1 by height+1 pixels, so the clip is one pixel larger to
        // keep the right and bottom edges. This clip stays in effect after the method returns.
        g.setClip(selX, selY, imageWidth/6 + 1, cellHeight+ 1);
        g.drawRect(selX, selY, imageWidth/6, cellHeight);

    }

    /**
     * 绘制槽位名称区域
     * 显示当前选中槽位的名称和装备名 (装备名颜色按需求等级区分)
     */
    private void drawSlotName(Graphics g) {
        // Resets the clip to the whole 176×220 screen. Without this, the label would be clipped to
        // the small selection box left by drawSelection.
        g.setClip(0, 0, 176, 220);

        // The label depends only on the index, so it shows even for an empty slot. An index
        // outside 0..7 would leave it blank.
        String slotName = "";
        if (selectedIndex == 0) slotName = "武器:";
        else if (selectedIndex == 1) slotName = "头盔:";
        else if (selectedIndex == 2) slotName = "项链:";
        else if (selectedIndex == 3) slotName = "左手套:";
        else if (selectedIndex == 4) slotName = "盔甲:";
        else if (selectedIndex == 5) slotName = "右手套:";
        else if (selectedIndex == 6) slotName = "左戒指:";
        else if (selectedIndex == 7) slotName = "右戒指:";

        UiRenderer.getInstance().drawText(g, slotName, originX+8, originY+121, 0xFFFF00, 20);

        // Column 0 being null marks an empty slot, because a loader fills all six columns of a row
        // or none of them.
        if (bond[selectedIndex][0] == null) {
            UiRenderer.getInstance().drawText(g, "无", originX+12+50, originY+121, textColor, 20);
        } else {
            int color = textColor;

            // The rarity colour comes from column 5. Values 11 to 15 choose green, blue, red,
            // magenta or yellow, and any other value keeps the white textColor. The value must
            // parse as an int, or Integer.parseInt throws while drawing.
            int color2 = Integer.parseInt(bond[selectedIndex][5]);
            switch(color2) {
                case 11:
                    color = 0x46C157;
                    break;
                case 12:
                    color = 0x62D1FF;
                    break;
                case 13:
                    color = 0xFF4B52;
                    break;
                case 14:
                    color = 0xEB4EBD;
                    break;
                case 15:
                    color = 0xF5FD20;
            }
            UiRenderer.getInstance().drawText(g, bond[selectedIndex][0], originX+12+45, originY+121, color, 20);
        }
    }

    /**
     * 绘制装备属性详情 (显示选中槽位的需求等级和攻防数值)
     */
    private void drawDetails(Graphics g) {
        // The clip is reset for the same reason as in drawSlotName: drawing order alone does not
        // guarantee a full-screen clip.
        g.setClip(0, 0, 176, 220);

        int lineH = 16;
        int leftX = 2;
        int topY = 51;
        int colSpacing = 35;

        // The patterned background goes behind the text, starting 10 pixels above the first text
        // row at y = originY + 41.
        g.drawImage(imgFrame, originX, topY+originY-10, Graphics.TOP | Graphics.LEFT);

        if (bond[selectedIndex][0] == null) {
            UiRenderer.getInstance().drawText(g, "无", originX+2*leftX, topY+originY, textColor, 20);
        } else {
            // Row 0 shows the requirement value from column 5 at x = originX + 77. Rows 1 and 2
            // sit 16 and 32 pixels lower.
            UiRenderer.getInstance().drawText(g, "需要等级", originX+leftX, topY+originY-3, textColor, 20);
            UiRenderer.getInstance().drawText(g, bond[selectedIndex][5], originX+leftX+colSpacing+40, topY+originY-3, textColor, 20);

            // The two stat pairs per row use columns 35 pixels apart. With originX 24, the label,
            // value, label and value start at x = 26, 61, 96 and 131. Each value is the "a-b"
            // string a loader built.
            UiRenderer.getInstance().drawText(g, "攻击", originX+leftX, topY+lineH+originY, textColor, 20);
            UiRenderer.getInstance().drawText(g, bond[selectedIndex][1], originX+leftX+colSpacing, topY+lineH+originY, textColor, 20);

            UiRenderer.getInstance().drawText(g, "防御", originX+leftX+colSpacing*2, topY+lineH+originY, textColor, 20);
            UiRenderer.getInstance().drawText(g, bond[selectedIndex][2], originX+leftX+colSpacing*3, topY+lineH+originY, textColor, 20);

            UiRenderer.getInstance().drawText(g, "魔攻", originX+leftX, topY+lineH*2+originY, textColor, 20);
            UiRenderer.getInstance().drawText(g, bond[selectedIndex][3], originX+leftX+colSpacing, topY+lineH*2+originY, textColor, 20);

            UiRenderer.getInstance().drawText(g, "魔防", originX+leftX+colSpacing*2, topY+lineH*2+originY, textColor, 20);
            UiRenderer.getInstance().drawText(g, bond[selectedIndex][4], originX+leftX+colSpacing*3, topY+lineH*2+originY, textColor, 20);
        }

    }

    /**
     * 加载图片资源和玩家装备数据，并设置显示模式
     */
    public void setShowEquipMode(int mode) {
        // Reloads all four images each time it is called. imgBg must be loaded before the size
        // reads below, because the cell sizes come from its dimensions.
        imgFrame = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_FlowerPattern.bin");
        imgWin = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        imgBg = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_Gui_EquipMenu.bin");
        imgButton = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");

        // Cell height is the full image height, and the width is one sixth. For example, a 150×25
        // image gives 25×25 cells.
        imageWidth = imgBg.getWidth();
        cellHeight = imgBg.getHeight();

        // 每格宽度 = 装备栏图片宽度 / 6
        cellWidth = imageWidth / 6;

        // Data is taken from the player list here. A caller that wants the HUD array instead can
        // call loadItems afterwards, because that simply replaces bond.
        loadEquipment();
        // The mode is stored last. It only affects which title draw shows.
        displayArr = mode;
    }

    // =====================================================================
    // 绘制
    // =====================================================================

    /**
     * 主绘制方法
     */
    public void draw(Graphics g) {
        // Mode 0 uses the fixed label. Otherwise the title from the last loader is shown, which
        // can be null if no loader has run.
        if (displayArr == 0) {
            UiRenderer.getInstance().drawTitleBar(g, imgWin, "装 备", 8, 0xFFF799, 20);
        } else {
            UiRenderer.getInstance().drawTitleBar(g, imgWin, title, 8, 0xFFF799, 20);
        }

        // The order matters: the highlight must be drawn over the cell tiles, and drawSlotName
        // must come after drawSelection so that it resets the clip drawSelection leaves.
        drawBackground(g);
        drawSelection(g);
        drawSlotName(g);

        // 绘制装备详情 (按选择键显示)
        if (showDetail != 0 && bond != null) {
            // Drawn last, so the panel covers the grid for as long as the timer runs.
            drawDetails(g);
        }

        // 详情显示倒计时
        if (detailTimerOn) {
            // The countdown advances once per draw call, so the panel's lifetime depends on the
            // frame rate, not on wall-clock time.
            delayFrames--;
        }
        // Starting from 30, the panel is drawn on 30 calls: on the 30th, delayFrames reaches 0
        // after drawing and everything resets. If the flag is off, delayFrames stays at 30, so
        // this check does not fire.
        if (delayFrames == 0) {
            showDetail = 0;
            delayFrames = 30;
            detailTimerOn = false;
        }
    }

    // =====================================================================
    // 按键处理
    // =====================================================================

    /**
     * 按键处理
     *
     *   -7 : 关闭界面 (subState = -1)
     *   8  : 显示所选槽位详情
     *   1  : 上移一行
     *   6  : 下移一行
     *   2  : 前一个槽位
     *   5  : 后一个槽位
     */
    public void handleKey(int keyCode) {
        switch (keyCode) {
            case -7: // 清除键
                // Nothing here hides the screen itself. Closing depends on the host reacting to
                // subState -1.
                host.subState = -1;
                break;

            case 8: // 选择键 → 显示详情
                // Pressing select while the panel is already showing does not restart delayFrames,
                // so the panel still closes when the first countdown ends.
                showDetail = 1;
                detailTimerOn = true;
                break;

            case 2: // 左方向键 (index -1, 循环)
                // Moves back through the indices 0..7 in order, not by grid geometry, and wraps
                // from 0 to 7.
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 7;
                    break;
                }

                break;

            case 5: // 右方向键 (index +1, 循环)
                // Wraps from 7 back to 0, so left and right together cycle through all eight
                // slots.
                selectedIndex++;

                if(selectedIndex > 7 ) {
                    selectedIndex = 0;
                }
                break;

            case 1: // 上方向键

                // Moving up: 6→3, 3→0, 4→1, 7→5, 5→2, and the top row stays put. Using else-if
                // stops a cascade, for example 6 becoming 3 and then 0 in one press.
                if(selectedIndex == 6) {
                    selectedIndex = 3;
                } else if(selectedIndex == 3) {
                    selectedIndex = 0;
                }
                if(selectedIndex == 4) {
                    selectedIndex = 1;
                }

                // Slot 7 moves to 5 and stops. Without the else-if, 5 would continue on to 2 in
                // the same press.
                if(selectedIndex == 7) {
                    selectedIndex = 5;
                    break;
                } else if(selectedIndex == 5) {
                    selectedIndex = 2;
                }

                break;

            case 6: // 下方向键
                // Moving down: 0→3, 3→6, 1→4, 2→5, 5→7. Slots 4, 6 and 7 do not move, because the
                // cell below 4 is blank.
                if(selectedIndex == 0) {
                    selectedIndex = 3;
                } else if(selectedIndex == 3) {
                    selectedIndex = 6;
                }
                // This is a separate if, safe because no earlier branch produces 1. Likewise,
                // nothing before it can produce 4, so the centre cell is never pushed further.
                if(selectedIndex == 1) {
                    selectedIndex = 4;
                }

                // The break keeps 2 from being moved on to 7. The else-if beside it handles a
                // starting index of 5.
                if(selectedIndex == 2) {
                    selectedIndex = 5;
                    break;
                } else if(selectedIndex == 5) {
                    selectedIndex = 7;
                }

                break;
        }
    }

    /**
     * 从玩家物品列表加载已装备物品数据
     */
    public void loadEquipment() {
        // Every element of the player's item list is checked. Items whose time stamp matches none
        // of the eight codes are skipped, and their slots stay null.
        int itemCount = GameWorld.getInstance().player.obstacles.size();
        title = GameWorld.getInstance().player.imageA;
        // The mode value is turned into a string and parsed back, so it must be written as a plain
        // integer. Otherwise Integer.parseInt throws before any slot is filled.
        level = Integer.parseInt(String.valueOf(GameWorld.getInstance().player.mode));
        // The table is built locally and assigned at the end, so bond changes in one step.
        String[][] slots = new String[8][6];

        for (int i = 0; i < itemCount; i++) {
            String slotType = String.valueOf(((Record) GameWorld.getInstance().player.obstacles.elementAt(i)).getTimeStamp());

            // The time stamp is compared as a string with the player's code fields. Because this
            // is an else-if chain, if two codes share a value, the earlier slot wins. A later item
            // with the same code overwrites an earlier one.
            if(slotType.equals(GameWorld.getInstance().player.code1)) {
                slots[0][0] = ((EquipRecord) GameWorld.getInstance().player.obstacles.elementAt(i)).getDescription();
                // Each stat cell joins two values with a hyphen. For example, getSlotFive() = 12
                // and getSlotTwo() = 18 give "12-18".
                slots[0][1] = (((EquipRecord) GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotFive() + "-" +
                        (((EquipRecord) GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotTwo();
                slots[0][2] =  (((EquipRecord) GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotSeven() + "-" +
                        (((EquipRecord) GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotThree();
                slots[0][3] =  (((EquipRecord) GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotNine() + "-" +
                        (((EquipRecord) GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotFour();
                slots[0][4] =  (((EquipRecord) GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotEight() + "-" +
                        (((EquipRecord) GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotSix();
                slots[0][5] = String.valueOf(((EquipRecord) GameWorld.getInstance().player.obstacles.elementAt(i)).getType());
            } else if(slotType.equals(GameWorld.getInstance().player.code2)) {
                slots[1][0] = ((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i)).getDescription();
                slots[1][1] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotFive() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotTwo();
                slots[1][2] =  (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotSeven() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotThree();
                slots[1][3] =  (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotNine() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotFour();
                slots[1][4] =  (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotEight() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotSix();
                slots[1][5] = String.valueOf(((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i)).getType());
            } else if(slotType.equals(GameWorld.getInstance().player.code3)) {
                slots[2][0] = ((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i)).getDescription();
                slots[2][1] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotFive() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotTwo();
                slots[2][2] =  (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotSeven() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotThree();
                slots[2][3] =  (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotNine() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotFour();
                slots[2][4] =  (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotEight() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotSix();
                slots[2][5] = String.valueOf(((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i)).getType());
            } else if(slotType.equals(GameWorld.getInstance().player.code5)) {
                // The codes do not map in numeric order: code5 fills cell 3, the left hand.
                slots[3][0] = ((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i)).getDescription();
                slots[3][1] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotFive() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotTwo();
                slots[3][2] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotSeven() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotThree();
                slots[3][3] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotNine() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotFour();
                slots[3][4] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotEight() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotSix();
                slots[3][5] = String.valueOf(((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i)).getType());
            } else if(slotType.equals(GameWorld.getInstance().player.code6)) {
                // code6 fills cell 5, the right hand, and code4 (below) fills cell 4, the armour.
                // Reordering these branches changes nothing as long as the codes are distinct.
                slots[5][0] = ((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i)).getDescription();
                slots[5][1] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotFive() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotTwo();
                slots[5][2] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotSeven() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotThree();
                slots[5][3] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotNine() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotFour();
                slots[5][4] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotEight() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotSix();
                slots[5][5] = String.valueOf(((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i)).getType());
            } else if(slotType.equals(GameWorld.getInstance().player.code4)) {
                slots[4][0] = ((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i)).getDescription();
                slots[4][1] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotFive() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotTwo();
                slots[4][2] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotSeven() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotThree();
                slots[4][3] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotNine() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotFour();
                slots[4][4] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotEight() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotSix();
                slots[4][5] = String.valueOf(((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i)).getType());
            } else if(slotType.equals(GameWorld.getInstance().player.code7)) {
                // The ring codes code7 and code8 map to the two bottom cells, 6 and 7.
                slots[6][0] = ((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i)).getDescription();
                slots[6][1] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotFive() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotTwo();
                slots[6][2] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotSeven() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotThree();
                slots[6][3] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotNine() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotFour();
                slots[6][4] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotEight() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotSix();
                slots[6][5] = String.valueOf(((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i)).getType());
            } else if(slotType.equals(GameWorld.getInstance().player.code8)) {
                slots[7][0] = ((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i)).getDescription();
                slots[7][1] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotFive() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotTwo();
                slots[7][2] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotSeven() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotThree();
                slots[7][3] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotNine() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotFour();
                slots[7][4] = (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotEight() + "-" +
                        (((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i))).getSlotSix();
                slots[7][5] = String.valueOf(((EquipRecord)GameWorld.getInstance().player.obstacles.elementAt(i)).getType());
            }
        }
        // The cast to EquipRecord happens only for matched items, so only those need to be
        // equipment records.
        bond = slots;
    }

    /**
     * 用给定的标题、等级和宿主的装备数组加载装备栏数据
     */
    public void loadItems(String charTitle, String charLevel) {
        // Sets the title and level from the arguments but loads no images and leaves displayArr
        // unchanged. draw therefore still needs the resources from setShowEquipMode.
        title = charTitle;
        // A non-numeric charLevel makes Integer.parseInt throw before bond is touched, which
        // leaves the previous data in place.
        level = Integer.parseInt(charLevel);
        String[][] slots = new String[8][6];

        // host.hud.slots is indexed directly from 0 to 7, so it must be non-null with at least
        // eight entries. A null entry leaves that row empty, which shows as "无".
        if (host.hud.slots[0] != null) {
            // The columns are built exactly as in loadEquipment, so both sources draw the same
            // way.
            slots[0][0] = ((EquipRecord)host.hud.slots[0]).getDescription();
            slots[0][1] = (((EquipRecord)host.hud.slots[0])).getSlotFive() + "-" +
                    (((EquipRecord)host.hud.slots[0])).getSlotTwo();
            slots[0][2] =  (((EquipRecord)host.hud.slots[0])).getSlotSeven() + "-" +
                    (((EquipRecord)host.hud.slots[0])).getSlotThree();
            slots[0][3] =  (((EquipRecord)host.hud.slots[0])).getSlotNine() + "-" +
                    (((EquipRecord)host.hud.slots[0])).getSlotFour();
            slots[0][4] =  (((EquipRecord)host.hud.slots[0])).getSlotEight() + "-" +
                    (((EquipRecord)host.hud.slots[0])).getSlotSix();
            slots[0][5] = String.valueOf(((EquipRecord)host.hud.slots[0]).getType());
        }
        if (host.hud.slots[1] != null) {
            slots[1][0] = ((EquipRecord)host.hud.slots[1]).getDescription();
            slots[1][1] = (((EquipRecord)host.hud.slots[1])).getSlotFive() + "-" +
                    (((EquipRecord)host.hud.slots[1])).getSlotTwo();
            slots[1][2] =  (((EquipRecord)host.hud.slots[1])).getSlotSeven() + "-" +
                    (((EquipRecord)host.hud.slots[1])).getSlotThree();
            slots[1][3] =  (((EquipRecord)host.hud.slots[1])).getSlotNine() + "-" +
                    (((EquipRecord)host.hud.slots[1])).getSlotFour();
            slots[1][4] =  (((EquipRecord)host.hud.slots[1])).getSlotEight() + "-" +
                    (((EquipRecord)host.hud.slots[1])).getSlotSix();
            slots[1][5] = String.valueOf(((EquipRecord)host.hud.slots[1]).getType());
        }
        if (host.hud.slots[2] != null) {
            slots[2][0] = ((EquipRecord)host.hud.slots[2]).getDescription();
            slots[2][1] = (((EquipRecord)host.hud.slots[2])).getSlotFive() + "-" +
                    (((EquipRecord)host.hud.slots[2])).getSlotTwo();
            slots[2][2] =  (((EquipRecord)host.hud.slots[2])).getSlotSeven() + "-" +
                    (((EquipRecord)host.hud.slots[2])).getSlotThree();
            slots[2][3] =  (((EquipRecord)host.hud.slots[2])).getSlotNine() + "-" +
                    (((EquipRecord)host.hud.slots[2])).getSlotFour();
            slots[2][4] =  (((EquipRecord)host.hud.slots[2])).getSlotEight() + "-" +
                    (((EquipRecord)host.hud.slots[2])).getSlotSix();
            slots[2][5] = String.valueOf(((EquipRecord)host.hud.slots[2]).getType());
        }
        if (host.hud.slots[3] != null) {
            slots[3][0] = ((EquipRecord)host.hud.slots[3]).getDescription();
            slots[3][1] = (((EquipRecord)host.hud.slots[3])).getSlotFive() + "-" +
                    (((EquipRecord)host.hud.slots[3])).getSlotTwo();
            slots[3][2] = (((EquipRecord)host.hud.slots[3])).getSlotSeven() + "-" +
                    (((EquipRecord)host.hud.slots[3])).getSlotThree();
            slots[3][3] = (((EquipRecord)host.hud.slots[3])).getSlotNine() + "-" +
                    (((EquipRecord)host.hud.slots[3])).getSlotFour();
            slots[3][4] = (((EquipRecord)host.hud.slots[3])).getSlotEight() + "-" +
                    (((EquipRecord)host.hud.slots[3])).getSlotSix();
            slots[3][5] = String.valueOf(((EquipRecord)host.hud.slots[3]).getType());
        }
        // HUD entries are checked in index order here, unlike the code order in loadEquipment.
        // Each entry goes to its own cell, with no remapping.
        if (host.hud.slots[5] != null) {
            slots[5][0] = ((EquipRecord)host.hud.slots[5]).getDescription();
            slots[5][1] = (((EquipRecord)host.hud.slots[5])).getSlotFive() + "-" +
                    (((EquipRecord)host.hud.slots[5])).getSlotTwo();
            slots[5][2] = (((EquipRecord)host.hud.slots[5])).getSlotSeven() + "-" +
                    (((EquipRecord)host.hud.slots[5])).getSlotThree();
            slots[5][3] = (((EquipRecord)host.hud.slots[5])).getSlotNine() + "-" +
                    (((EquipRecord)host.hud.slots[5])).getSlotFour();
            slots[5][4] = (((EquipRecord)host.hud.slots[5])).getSlotEight() + "-" +
                    (((EquipRecord)host.hud.slots[5])).getSlotSix();
            slots[5][5] = String.valueOf(((EquipRecord)host.hud.slots[5]).getType());
        }
        if (host.hud.slots[4] != null) {
            slots[4][0] = ((EquipRecord)host.hud.slots[4]).getDescription();
            slots[4][1] = (((EquipRecord)host.hud.slots[4])).getSlotFive() + "-" +
                    (((EquipRecord)host.hud.slots[4])).getSlotTwo();
            slots[4][2] = (((EquipRecord)host.hud.slots[4])).getSlotSeven() + "-" +
                    (((EquipRecord)host.hud.slots[4])).getSlotThree();
            slots[4][3] = (((EquipRecord)host.hud.slots[4])).getSlotNine() + "-" +
                    (((EquipRecord)host.hud.slots[4])).getSlotFour();
            slots[4][4] = (((EquipRecord)host.hud.slots[4])).getSlotEight() + "-" +
                    (((EquipRecord)host.hud.slots[4])).getSlotSix();
            slots[4][5] = String.valueOf(((EquipRecord)host.hud.slots[4]).getType());
        }
        if (host.hud.slots[6] != null) {
            slots[6][0] = ((EquipRecord)host.hud.slots[6]).getDescription();
            slots[6][1] = (((EquipRecord)host.hud.slots[6])).getSlotFive() + "-" +
                    (((EquipRecord)host.hud.slots[6])).getSlotTwo();
            slots[6][2] = (((EquipRecord)host.hud.slots[6])).getSlotSeven() + "-" +
                    (((EquipRecord)host.hud.slots[6])).getSlotThree();
            slots[6][3] = (((EquipRecord)host.hud.slots[6])).getSlotNine() + "-" +
                    (((EquipRecord)host.hud.slots[6])).getSlotFour();
            slots[6][4] = (((EquipRecord)host.hud.slots[6])).getSlotEight() + "-" +
                    (((EquipRecord)host.hud.slots[6])).getSlotSix();
            slots[6][5] = String.valueOf(((EquipRecord)host.hud.slots[6]).getType());
        }
        if (host.hud.slots[7] != null) {
            slots[7][0] = ((EquipRecord)host.hud.slots[7]).getDescription();
            slots[7][1] = (((EquipRecord)host.hud.slots[7])).getSlotFive() + "-" +
                    (((EquipRecord)host.hud.slots[7])).getSlotTwo();
            slots[7][2] = (((EquipRecord)host.hud.slots[7])).getSlotSeven() + "-" +
                    (((EquipRecord)host.hud.slots[7])).getSlotThree();
            slots[7][3] = (((EquipRecord)host.hud.slots[7])).getSlotNine() + "-" +
                    (((EquipRecord)host.hud.slots[7])).getSlotFour();
            slots[7][4] = (((EquipRecord)host.hud.slots[7])).getSlotEight() + "-" +
                    (((EquipRecord)host.hud.slots[7])).getSlotSix();
            slots[7][5] = String.valueOf(((EquipRecord)host.hud.slots[7]).getType());
        }

        // As in loadEquipment, the finished table replaces bond in a single assignment.
        bond = slots;
    }


    public void processKey(int translated) {
        // The key code is passed through unchanged, so the caller must already supply the codes
        // handleKey tests: -7, 8, 1, 2, 5 and 6.
        handleKey(translated);
    }
}
