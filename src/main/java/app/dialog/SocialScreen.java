/*
 * Draws and drives a social panel on a 176x220 canvas in one of five modes chosen by init: chat
 * log (60), private chat (61), friends (62), player list (63) and chat channel settings (64). init
 * loads the images and per-mode data, and paint picks a draw method by mode, then draws the timed
 * message and the waiting indicator on top. onKeyEvent passes keys to handleKey, which moves the
 * selection or sends a request through CommandQueue with this object as the listener. onResponse
 * reads the reply, clears waitingServer, and updates the friend list or player columns kept on
 * controller.hud. Keys are dropped while a request is pending, so the selection a reply relies on
 * is still the one in place when the request was sent.
 */
package app.dialog;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.command.CommandQueue;
import app.protocol.ProtocolCodes;
import app.config.GameConfig;
import app.config.UiRenderer;
import app.game.GameWorld;
import app.net.PacketReader;
import app.net.ResponseListener;
import prirevel.GameCanvasView;

/**
 * Implements ResponseListener so it can be passed as the last argument of CommandQueue.enqueue;
 * replies then come back through onResponse.
 */
public class SocialScreen implements ResponseListener {

    /**
     * Source of all shared data (hud lists, chat text, user and role names, map id) and of
     * navigation calls such as openPetPanel and openChatForm. Nearly every draw and key method
     * reads through it, so none of them may run after dispose has cleared it.
     */
    private GameCanvasView controller = null;

    // 对话面板可见行数
    private int maxNameLines;

    private Image titleImage;
    private Image buttonImage;
    private Image popupImage;

    private int originX;
    private int originY;

    /**
     * Vertical spacing in pixels between list rows. The highlight bar is 20 pixels tall, so it
     * covers 5 pixels of the row below.
     */
    private int rowHeight;

    // 0 = 第一行高亮  1 = 第二行高亮
    private int selectedIndex;
    /**
     * Last channel colour seen in the chat log. Lines with no known tag reuse it, so a wrapped
     * message continues in its channel's colour. It is kept between frames and starts the next
     * paint with the colour of the previous frame's last tagged line.
     */
    private int currentColor;

    /**
     * Mode number from init; -1 until init runs. In that state paint draws only the overlays, and
     * handleKey acts only on -7.
     */
    private int mode;

    private String[] playerNames;  // 玩家
    private String[] playerLevels; // 玩家等级

    private String noticeText;     // 公告字符串
    private String[] messageLines;     // 对话日志

    /**
     * Counts back from the newest recent-chat name: 0 shows the last element of
     * hud.recentChatNames.
     */
    private int historyIndex;   // 历史对话索引
    private int historyCount;
    /**
     * Three labels for the friend-row popup. popupItemsAlt holds the labels shown when the "add
     * friend" header (selectedIndex -1) is selected. Both must be as long as popupItems, because
     * that length drives drawing and wrap-around.
     */
    private String[] popupItems;
    private String[] popupItemsAlt;
    /**
     * Index of the list entry drawn in the first row; the entry at row i is i + scrollOffset.
     */
    private int scrollOffset;  // 滚动偏移
    /**
     * 记录好友数量
     */
    private int friendCount;
    /**
     * 最大可见行数  固定值
     */
    private int visibleRows = 3;
    /**
     * 1 while the action popup in friend mode is open, 0 otherwise. subIndex is the highlighted
     * popup item.
     */
    private int popupOpen = 0;
    private int subIndex = 0;

    /**
     * Code for drawMessage (0 list full, 1 duplicate friend, 3 incomplete input, 4 friend
     * offline). It is shown while showMessage is true.
     */
    private int messageType = 0; 
    private boolean showMessage = false; 
    /**
     * Set just before each enqueue and cleared first thing in onResponse. While true, onKeyEvent
     * drops keys and paint draws the code-5 "processing" message.
     */
    private boolean waitingServer = false;
    /**
     * Paint calls left before the current message hides; it resets to 30 each time it reaches
     * zero.
     */
    private int messageFrames = 30;

    /**
     * Rows shown per page in player-list mode, one more than the friend list's visibleRows.
     */
    private int visibleRowsPlayers= 4;
    private String[] settingNames;
    private String[] settingValues;
    /**
     * One value index per channel row in settings mode, each indexing settingValues. None of them
     * are reset by init, so choices survive reopening the screen.
     */
    private int setting0Index = 0;
    private int setting1Index = 0;
    private int setting2Index = 0;
    private int setting3Index = 0;
    private int setting4Index = 0;

    /**
     * Counts the code-5 message calls from 0 to 9 and wraps; the dots are drawn on even counts,
     * which makes them blink.
     */
    private int loadingFrame = 0;

    /**
     * 检查是否有相同名字
     */
    private boolean containsName(Vector v, String value) {
        // Linear scan that returns true at the first FriendEntry whose name equals value, and
        // false for an empty vector. Every element must be a FriendEntry, or the cast throws.
        boolean contains = false;
        for (int i = 0; i < v.size(); i++) {
            FriendEntry item = (FriendEntry)v.elementAt(i);
            
            if (value.equals(item.getName())) {
                contains = true;
                break;
            }
            contains = false;
        }
        return contains;
    }

    /**
     * Only resets fields and stores the controller. Images, origin and mode data are set by init,
     * which must run before paint or handleKey do anything useful.
     */
    public SocialScreen(GameCanvasView controller) {
        titleImage = null;
        buttonImage = null;
        popupImage = null;

        originX = 0;
        originY = 0;

        rowHeight = 15;

        selectedIndex = 0;

        mode = -1;

        messageLines = null;

        maxNameLines = 10;
        noticeText = null;

        historyIndex = 0;

        historyCount = 0;

        popupItems = null;
        popupItemsAlt = null;

        scrollOffset = 0;

        friendCount = 0;

        visibleRows = 3;

        popupOpen = 0;
        subIndex = 0;

        messageType = 0;
        showMessage = false;
        waitingServer = false;
        messageFrames = 30;

        playerNames = null;
        playerLevels = null;

        visibleRowsPlayers = 4;

        settingNames = null;
        settingValues = null;
        setting0Index = 0;
        setting1Index = 0;
        setting2Index = 0;
        setting3Index = 0;
        setting4Index = 0;

        loadingFrame = 0;
        currentColor = 0;
        this.controller = controller;
    }

    /**
     * Drops the button and popup images and the popup and settings arrays, but keeps titleImage
     * and controller. Painting mode 62 or 64 afterwards needs another init to rebuild them.
     */
    public void releaseImages() {
        buttonImage = null;
        popupImage = null;
         
        popupItems = null;
        popupItemsAlt = null;
         
        settingValues = null;
        settingNames = null;
        System.gc();
    }

    /**
     * Clears the controller reference; after this the object must not be painted or fed keys.
     */
    public void dispose() {
        this.controller = null;
        System.gc();
    }
     
    /**
     * Draws a one-line message over the panel background at (30,124), choosing the text by the
     * code in value.
     */
    private void drawMessage(Graphics g, int value) {
        int x = 30;
        int y = 124;

        UiRenderer.getInstance().drawPanelBackground(g);

        String msg = null;
        if (value == 0)  
            msg = "已达最大人数";
        else if (value == 1) 
            msg = "已存在这个好友";
        else if (value == 3)  
            msg = "请输入完整信息";
        else if(value == 4) 
            msg = "该好友不在线";
        else if (value == 5) {
            msg = "数据处理中";
            // With loadingFrame cycling 0..9, the dots appear on counts 0, 2, 4, 6 and 8. The
            // counter advances once per code-5 call, so the blink speed follows the paint rate.
            if (loadingFrame % 2 == 0) {
                g.setClip(0, 0, 176, 220);
                UiRenderer.getInstance().drawText(g, "....", x + 80, y, 0xD7D7D7, 20);
            }
            loadingFrame++;
            if (loadingFrame == 10)
                loadingFrame = 0;
        }
        UiRenderer.getInstance().drawText(g, msg, x, y, 0xD7D7D7, 20);
    }

    /**
     * Fills a 20-pixel bar at row selectedIndex, starting 3 pixels left of startX, then draws a
     * cyan border one pixel up and left of it. Example: startY 78, selectedIndex 2, rowHeight 15
     * puts the bar at y 108.
     */
    private void drawHighlight(Graphics g, int startX, int startY, int width) {
        g.setColor(0x453DE4);
        g.fillRect(startX - 3, startY + selectedIndex * rowHeight, width, 20);
        g.setColor(0x27F3F5);
        g.drawRect(startX - 3 - 1, startY - 1 + selectedIndex * rowHeight, width - 1, 19);
    }

    private void drawFriendList(Graphics g) {
        int startX = 28;
        int startY = 64;

        // Refreshed on every paint from hud.playerList. Key handling in mode 62 bounds its
        // movement by the count from the last frame drawn.
        this.friendCount = this.controller.hud.playerList.size();

        UiRenderer.getInstance().drawSlotIcons(g, buttonImage, 176, 220, 6, 0, 1, -1, 2, 60);
        
        int color;
        int x;
        int y;
        // The "add friend" header turns bright yellow when the selection is above the first friend
        // row (-1).
        if (selectedIndex == -1) {
            color = 0xFFFF00;
        } else {
            color = 0xEDB02D;
        }
        // With init's origin (24,30), the header lands at (50,70), just above the first friend row
        // at y 94.
        UiRenderer.getInstance().drawText(g, "添加好友", originX + 24 + 2, originY + 10 + 30, color, 20);
        g.setClip(0, 0, 176, 220);
        // Draws min(friendCount, visibleRows) rows, taking entry i + scrollOffset. Example: 5
        // friends with scrollOffset 2 show entries 2, 3 and 4.
        for (int i = 0; i < (this.friendCount > this.visibleRows ? this.visibleRows : this.friendCount); i++) {
            int sai = 0;
            FriendEntry entry = (FriendEntry)this.controller.hud.playerList.elementAt(i + this.scrollOffset);
            String name = entry.getName();
            String level = entry.getLevel();
            String state = entry.getState();

            // A null name ends the whole method, so the rows below it and the popup are not drawn
            // this frame.
            if (name == null) {
                return;
            }
            // The selected row is white. Otherwise a friend whose state is "0" is grey and any
            // other state is light yellow; handleKey allows chat only for state "1".
            if (selectedIndex == i) {
                color = 0xFFFFFF;
            }else{
                if (state.equals("0")) {
                    color = 0xD3CFC7;
                }else{
                    color = 0xFFF799;
                }
            }
            
            UiRenderer.getInstance().drawText(g, name, originX + startX - 12, originY + startY + i * rowHeight, color, 20);
            // A level of "0" hides the "Lv" column for that row.
            if (!level.equals("0")) {
                UiRenderer.getInstance().drawText(g, "Lv " + level, originX + startX + 60, originY + startY + i * rowHeight, color, 20);    
            }
        }
        if (this.popupOpen == 1) {
            // The popup is anchored beside the selected row. Example: origin (24,30) with
            // selectedIndex 1 gives x 112 and y 30+64+15-4 = 105.
            x = originX + startX + 60;
            y = originY + startY + selectedIndex * rowHeight - 4;
            drawButton(g, popupImage, x - 10, y - 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 176, 220);
            // Both counters step together, so 具体i always equals i.
            for (int i = 0, 具体i = 0; i < this.popupItems.length; i++, 具体i++) {
                int sai = 0;
                if (this.subIndex == 具体i) {
                    color = 0xFFFF00;
                } else {
                    color = 0xD7D7D7;
                }
                // When the header is selected, the alternate labels replace the friend actions.
                if (selectedIndex == -1) {
                    UiRenderer.getInstance().drawText(g, this.popupItemsAlt[i], x - 2, y + i * rowHeight, color, 20);
                } else {
                    UiRenderer.getInstance().drawText(g, this.popupItems[i], x - 2, y + i * rowHeight, color, 20);
                }
                
            }
        }
    }

    /**
     * Repaints the whole screen in the panel brown first, so no other mode's drawing remains.
     */
    private void drawChatLog(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0x744A18);
        g.fillRect(0, 0, 176, 220);

        // Set only to an empty string, and only when the queue was empty at init.
        if (this.noticeText != null) {
            g.setColor(0xFFFFFF);
            g.drawString(this.noticeText, 24, 110, 0);
        }
        if (this.messageLines != null) {
            
            //加色
            int[] isColor = new int[this.messageLines.length];
            for (int i = 0; i < isColor.length; i++) {
                // Lines too short to hold a tag keep the running colour, so substring(0, 3) never
                // runs on them.
                if (this.messageLines[i].length() < 3) {
                    isColor[i] = currentColor;
                }else{
                    // Each channel tag is three characters: full-width brackets around one
                    // character. The GM tag is four characters, which is why that branch uses
                    // startsWith instead.
                    if (this.messageLines[i].substring(0, 3).equals("【全】")) {
                        currentColor = 0x88E2D0;
                        isColor[i] = 0x88E2D0;
                    }else if(this.messageLines[i].substring(0, 3).equals("【区】")) {
                        currentColor = 0xE8B777;
                        isColor[i] = 0xE8B777;
                    }else if(this.messageLines[i].substring(0, 3).equals("【私】")) {
                        currentColor = 0xFFFFFF;
                        isColor[i] = 0xFFFFFF;
                    }else if(this.messageLines[i].substring(0, 3).equals("【队】")) {
                        currentColor = 0x73DF94;
                        isColor[i] = 0x73DF94;
                    }else if(this.messageLines[i].substring(0, 3).equals("【帮】")) {
                        currentColor = 0x5586E9;
                        isColor[i] = 0x5586E9;
                    }else if(this.messageLines[i].startsWith("【GM】")) {
                        currentColor = 0xFFF980;
                        isColor[i] = 0xFFF980;
                    }else if(this.messageLines[i].substring(0, 3).equals("【系】")) {
                        currentColor = 0xEE91B0;
                        isColor[i] = 0xEE91B0;
                    }else{
                        isColor[i] = currentColor;
                    }
                }
                g.setColor(isColor[i]);
                g.setFont(GameConfig.DEFAULT_FONT);
                // Lines are drawn 17 pixels apart from y 24, so the 10-line cap puts the last line
                // at y 177.
                g.drawString(this.messageLines[i], 12, 24 + i * 17, 0);
            }
        }
        
    }
    private void drawPlayerList(Graphics g) {
        int startX = 32;
        int startY = 36;
        
        UiRenderer.getInstance().drawSlotIcons(g, buttonImage, 176, 220, 6, 0, 1, -1, 2, 60);
        // Until player columns are set, only the slot icons are drawn.
        if (playerNames == null) {
            return;
        }
        g.setClip(0, 0, 176, 220);
        // Draws min(length, 4) rows from index scrollOffset. playerLevels must be at least as long
        // as playerNames, because both use the same index.
        for (int i = 0; i < (playerNames.length > visibleRowsPlayers ? visibleRowsPlayers : playerNames.length); i++) {
            int sai = 0;
            int color;
            if (selectedIndex == i) {
                color = 0xFFFF00;
            }else{
                color = 0xD7D7D7;
            }
            UiRenderer.getInstance().drawText(g, playerNames[i + this.scrollOffset],originX + startX - 12, originY + startY + i * rowHeight, color, 20);
            UiRenderer.getInstance().drawText(g, "Lv  " + playerLevels[i + this.scrollOffset],originX + startX + 50, originY + startY + i * rowHeight, color, 20);
        }
    } 
    private void drawHistoryPanel(Graphics g) {
        // Refreshed every paint, and the left and right keys use it as the wrap bound.
        this.historyCount = this.controller.hud.recentChatNames.size();
        
        g.setClip(0, 0, 176, 220);
         // 清除上一个人的名字
        g.setColor(0x744A18);
        // Clears the name box before redrawing, so a shorter name leaves none of the longer one
        // behind.
        g.fillRect(originX + 24, originY + 36, 80, 21);
        g.setColor(0xFFFF00);
        g.drawString("<", originX + 24 - 13, originY + 36, 20);
        g.drawString(">", originX + 24 + 80 + 5, originY + 36, 20);
        if (this.historyCount != 0) {
            // Shows names newest first. Example: 3 names with historyIndex 1 shows element 1.
            // Drawing also writes that name into hud.chatTarget, so the chat target follows the
            // name on screen every frame.
            String name = this.controller.hud.recentChatNames.elementAt(this.historyCount - 1 - this.historyIndex).toString();
            this.controller.hud.chatTarget = name;
            UiRenderer.getInstance().drawText(g, name, originX + 36, originY + 36, 0xD7D7D7, 20);
        }

        //框
        g.setColor(0x744A18);
        g.fillRect(originX + 24, originY + 72, 80, 44);

        // The cyan border marks the focused row: the name box for row 0, the text box otherwise.
        if (selectedIndex == 0) {
            g.setColor(0x62FFBB);
            g.drawRect(originX + 24 - 1, originY + 36 - 1, 80, 21);
        }else{
            g.setColor(0x62FFBB);
            g.drawRect(originX + 24, originY + 72, 80, 44);
        }
        //内容
        if (this.controller.hud.chatText != null) {
            String strUse = null;
            // Shows at most the first four characters of the chat text; "hello world" becomes
            // "hell ...".
            if (this.controller.hud.chatText.length() <= 4) {
                strUse = this.controller.hud.chatText;
            }else{
                strUse = this.controller.hud.chatText.substring(0, 4);
                strUse += " ...";
            }
            UiRenderer.getInstance().drawTextLines(g, strUse, 6, originX + 32, originY + 80, 0xD7D7D7, 20);
        }
        int surface = 1;
        // The middle slot argument passed to drawSlotIcons switches between 6 and 11 with the
        // focused row.
        if (selectedIndex == 0) {
            surface = 6;
        }else{
            surface = 11;
        }
         UiRenderer.getInstance().drawSlotIcons(g, buttonImage, 176, 220, 6, 0, surface, 2, 3, 60);
    }

    private void drawSettings(Graphics g) {
        int i = 0;
        int startX = originX + 10;
        int startY = originY + 48;
        int color = 0xD7D7D7;
        int startR = 80;
        
        g.setClip(0, 0, 176, 220);
        // Highlight bar 126 pixels wide behind the selected channel row.
        drawHighlight(g, startX, startY, 126);

        // k and i advance together, so the selected name row turns yellow at the same index the
        // bar marks.
        for (int k = 0; i < settingNames.length; i++, k++) {
            int sai = 0;
            if (selectedIndex == k) {
                color = 0xFFFF00;
            }else{
                color = 0xD7D7D7;
            }
            UiRenderer.getInstance().drawText(g, settingNames[i], startX, startY + i * rowHeight , color, 20);
        }
        // Draws each channel's current value 80 pixels right of its name. Each setting index must
        // stay within settingValues, which the left and right keys keep by wrapping.
        UiRenderer.getInstance().drawText(g, settingValues[setting0Index], startX + startR, startY + 0 * rowHeight, 0xD7D7D7 , 20);
        UiRenderer.getInstance().drawText(g, settingValues[setting1Index], startX + startR, startY + 1 * rowHeight, 0xD7D7D7 , 20);
        UiRenderer.getInstance().drawText(g, settingValues[setting2Index], startX + startR, startY + 2 * rowHeight, 0xD7D7D7 , 20);
        UiRenderer.getInstance().drawText(g, settingValues[setting3Index], startX + startR, startY + 3 * rowHeight, 0xD7D7D7 , 20);
        UiRenderer.getInstance().drawText(g, settingValues[setting4Index], startX + startR, startY + 4 * rowHeight, 0xD7D7D7 , 20);

        // Redraws only the selected row's value in yellow over the grey one drawn just above.
        switch (selectedIndex) {
            case 0:
                UiRenderer.getInstance().drawText(g, settingValues[setting0Index], startX + startR, startY + 0 * rowHeight, 0xFFFF00 , 20);
                break;
            case 1:
                UiRenderer.getInstance().drawText(g, settingValues[setting1Index], startX + startR, startY + 1 * rowHeight, 0xFFFF00 , 20);
                break;
            case 2:
                UiRenderer.getInstance().drawText(g, settingValues[setting2Index], startX + startR, startY + 2 * rowHeight, 0xFFFF00 , 20);
                break;
        case 3:
                UiRenderer.getInstance().drawText(g, settingValues[setting3Index], startX + startR, startY + 3 * rowHeight, 0xFFFF00 , 20);
                break;
                case 4:
                UiRenderer.getInstance().drawText(g, settingValues[setting4Index], startX + startR, startY + 4 * rowHeight, 0xFFFF00 , 20);
                break;
        }
        UiRenderer.getInstance().drawSlotIcons(g, buttonImage, 176, 220, 6, -1, 0, -1, 1, 60);
    }

    /**
     * Builds the popup frame from two slices of the image: a 41x34 top taken from source (0,0),
     * then a 41x17 bottom taken from source y 85 and placed right under it, 51 pixels tall in all.
     */
    private void drawButton(Graphics g, Image image, int x, int y, int anchor) {
        UiRenderer.getInstance().drawClipped(g, image, x, y, 0, 0, 41, 34, anchor);
        UiRenderer.getInstance().drawClipped(g, image, x, y + 34, 0, 85, 41, 17, anchor);
    }

    public void onPointerPressed(int x, int y) {

    }

    public void onPointerReleased(int px, int py) {  
    }
    
    /**
     * 获取绝对索引
     */
    private int selectedAbsoluteIndex() {
        // Turns the on-screen row into a list index. Example: scrollOffset 2 and selectedIndex 1
        // give entry 3.
        return this.selectedIndex + this.scrollOffset;
    }

    /**
     * Forwards key 0 to the controller's keyPressed whenever an error is reported.
     */
    public void onError(int dir) {
        controller.keyPressed(0);
    }

    public void init(int value) {
        // Title and button images are reloaded on every init, whatever the mode.
        titleImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        buttonImage = UiRenderer.getInstance().loadImageAtOffset("/res/bin/butl2.bin", 0L);

        // Origin used by every draw method as the panel's top-left offset.
        originX = 24;
        originY = 30;


        mode = value;

        // Only the selection and scroll are reset here. popupOpen, subIndex, historyIndex and the
        // setting indexes keep their values across init calls.
        selectedIndex = 0;
        scrollOffset = 0;
        switch (value) {
            case 60: {
                    if(controller.hud.queue.size() != 0) {
                        // Copies the first min(queue size, maxNameLines) entries. Example: 14
                        // queued lines give elements 0 to 9.
                        int i = ((controller.hud.queue.size()) < this.maxNameLines) ? controller.hud.queue.size() : this.maxNameLines;
                        this.messageLines = new String[i];
                        for (int j = 0; j < i; j++) {
                            this.messageLines[j] = (String)controller.hud.queue.elementAt(j);
                        }
                    }else{
                        this.noticeText = "";
                    }
                }
                break;

            case 61:  
                // Private chat starts with chatEnabled false and pickIndex 0; pickIndex is set to
                // 2 later if the user goes on to pick a name.
                this.controller.chatEnabled = false;
                this.controller.pickIndex = 0;
                break;
            case 62:  
            this.controller.chatEnabled = true;
            this.controller.pickIndex = 0;
            // Friend mode opens with the header selected. The popup image and both label sets are
            // built only in this mode.
            selectedIndex = -1;
            popupImage = UiRenderer.getInstance().loadImageAtOffset("/res/bin/UI_useItem.bin", 0L);
            popupItems = new String[3]; 
            popupItems[0] = "聊天";
            popupItems[1] = "删除";
            popupItems[2] = "取消";
            popupItemsAlt = new String[3]; 
            popupItemsAlt[0] = "选择";
            popupItemsAlt[1] = "输入";
            popupItemsAlt[2] = "取消";
                break;
            case 63:  
                // Stores references to hud's arrays, not copies. Writes that onResponse makes into
                // those arrays are seen here, but a new array placed on hud is not.
                this.playerNames = this.controller.hud.firstColumn;
                this.playerLevels = this.controller.hud.secondColumn;
                break;
            case 64:  
                // Five channel rows in the same order as the chat-log tags: all, area, private,
                // team, guild. Each can be set to one of two values, show or block.
                this.settingNames = new String[5]; 
                this.settingNames[0] = "全体"; 
                this.settingNames[1] = "区域"; 
                this.settingNames[2] = "私聊"; 
                this.settingNames[3] = "队伍"; 
                this.settingNames[4] = "帮派"; 
                this.settingValues = new String[2]; 
                this.settingValues[0] = "显示"; 
                this.settingValues[1] = "屏蔽"; 
                break;

        }
    }

    public void paint(Graphics g) {
        switch (this.mode) { 
            case 60:
                drawChatLog(g);
                break;
            case 61:
                UiRenderer.getInstance().drawTitleBar(g, this.titleImage, "私 聊", 8, 0xFFF799, 20);
                drawHistoryPanel(g);
                break;
            case 62:
                UiRenderer.getInstance().drawTitleBar(g, this.titleImage, "好 友", 8, 0xFFF799, 20);
                drawFriendList(g);
                break;
            case 63:
                UiRenderer.getInstance().drawTitleBar(g, this.titleImage, "玩 家", 8, 0xFFF799, 20);
                drawPlayerList(g);
                break;
            case 64:
                UiRenderer.getInstance().drawTitleBar(g, this.titleImage, "设 定", 8, 0xFFF799, 20);
                drawSettings(g);
                break;
        }
        
        // Shows the message for 30 paint calls, counting down only while it is visible, then hides
        // it and resets the counter for the next message.
        if (showMessage) {
            drawMessage(g,messageType);
            messageFrames--;
        }
        if (messageFrames == 0) {
            showMessage = false;
            messageFrames = 30;
        }
        // Drawn last, so the "processing" message covers the mode's own drawing.
        if (this.waitingServer) {
            drawMessage(g, 5);
        }
    }

    // 按键码: -7 右软键, -6 左软键, 8 确认, 1 上, 6 下, 2 左, 5 右
    public void handleKey(int keyCode) {   
        // The player position is read on every key so it can be passed to any request sent below.
        int x = GameWorld.getInstance().player.getX();
        int y = GameWorld.getInstance().player.getY();

        // The right soft key sets subState to -1 and clears hud's player columns in every mode;
        // the mode's own handling below still runs. With the columns cleared, the next list
        // request goes back to the server with command 50.
        if (keyCode == -7) {
            this.controller.subState = -1;
            controller.hud.firstColumn = null;
            controller.hud.secondColumn = null;
        }

        switch (this.mode) {
            case 60:
                // Both the left soft key and confirm close the chat log.
                if (keyCode == -6 || keyCode == 8) {
                    this.controller.subState = -1;
                }

                break;
            case 61:
                switch (keyCode) {
                    case 2:
                        // Left and right wrap historyIndex within [0, historyCount-1]. With no
                        // names, left leaves it at -1, but drawing skips the lookup when
                        // historyCount is 0.
                        if (selectedIndex == 0) {
                            historyIndex--;

                            if (historyIndex < 0) {
                                historyIndex = historyCount - 1;
                            }
                        }
                        break;
                    case 5:
                        if (selectedIndex == 0) {
                            historyIndex++;

                            if (historyIndex > historyCount - 1) {
                                historyIndex = 0;
                            }
                        }
                        break;
                    case 1:
                        selectedIndex = 0;
                        break;

                    case 6:
                            selectedIndex = 1;

                        break;
                    case -6:
                        // On the name row: if no player columns are cached, send command 50 and
                        // wait for onResponse; otherwise call openPetPanel(63) at once. pickIndex
                        // 2 makes a later player pick go into the recent list and return with
                        // openPetPanel(61).
                        if (selectedIndex == 0) {
                            if (this.controller.hud.firstColumn == null) {
                                waitingServer = true;
                                CommandQueue.getInstance().enqueue (50, 
                                    x, y, 0L, 
                                    this.controller.userName, this.controller.roleName, this.controller.mapId, this);
                            }else{
                                this.controller.openPetPanel(63);
                            }
                            this.controller.pickIndex = 2;
                        }else{
                            // Sending needs at least one recent name and some chat text; otherwise
                            // message 3 is shown.
                            if (this.controller.hud.recentChatNames.size() != 0 && this.controller.hud.chatText != null) {
                                this.controller.chatForm.sendLocation();
                                this.controller.subState = -1;
                            }else{
                                showMessage = true;
                                messageType = 3;
                            }
                        }
                        break;
                    case 8:
                        // Confirm opens the chat form with different arguments for the name row
                        // and the text row, and only the name row sets pickIndex 2.
                        if (selectedIndex == 0) {
                            this.controller.openChatForm(50,0,0);
                            this.controller.pickIndex = 2;
                        }else{
                            this.controller.openChatForm(54,3,0);
                        }
                        break;
                }
                break;
            case 62:
                switch (keyCode) {
                    case 1:
                    // With the popup closed, up moves within the page, then scrolls, then at the
                    // top row moves onto the header (-1). With the popup open, it wraps subIndex.
                    if (popupOpen == 0) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        }else if (scrollOffset > 0) {
                            scrollOffset--;
                        }else{
                            selectedIndex = -1;
                        }
                    }else{
                        subIndex--;
                        if (subIndex < 0) {
                            subIndex = this.popupItems.length - 1;
                        }
                    }
                        break;

                    case 6:
                    if (popupOpen == 0) {
                        // Down moves until the last visible row or the last friend, then scrolls
                        // until the last friend sits on the bottom row. Example: 5 friends and 3
                        // rows move selectedIndex 0 to 2, then scrollOffset 0 to 2. From the
                        // header (-1) it goes to row 0.
                        if (selectedIndex < this.visibleRows - 1 && selectedIndex < this.friendCount - 1) {
                            selectedIndex++;
                        }else if (scrollOffset < this.friendCount - this.visibleRows) {
                            scrollOffset++;
                        }
                    }else{
                       
                        subIndex++;
                        if (subIndex > this.popupItems.length - 1) {
                            subIndex = 0;
                        }
                    }
                        break;

                    case -6:
                    case 8:
                    // The first confirm opens the popup on item 0. The next confirm acts on
                    // subIndex, on the header's items or on the selected friend's.
                    if (popupOpen == 0) {
                        popupOpen = 1;
                        subIndex = 0;
                    }else if(selectedIndex == -1) {
                        // Header items: 0 picks from the player list, sending command 50 first if
                        // nothing is cached; 1 opens the input form; 2 closes the popup. pickIndex
                        // 1 makes mode 63 treat the pick as an add-friend request.
                        switch (subIndex) {
                            case 0:
                                if (this.controller.hud.firstColumn == null) {
                                    waitingServer = true;
                                    CommandQueue.getInstance().enqueue (50, 
                                        x, y, 0L, 
                                        this.controller.userName, this.controller.roleName, this.controller.mapId, this);
                                }else{
                                    this.controller.openPetPanel(63);
                                }
                                this.controller.pickIndex = 1;
                            break;
                            case 1:
                                this.controller.openChatForm(50,0,0);
                                this.controller.pickIndex = 1;
                                break;
                            case 2:
                                popupOpen = 0;
                                break;
                        }
                    }else{
                        // Any action on a friend row, cancel included, first makes that friend the
                        // chat target and appends the name to the recent list. The list is capped
                        // at 3 by dropping the oldest: [A,B,C] plus D gives [B,C,D]. Names already
                        // in the list are not checked.
                        FriendEntry entry = (FriendEntry)this.controller.hud.playerList.elementAt(selectedIndex + scrollOffset);
                        controller.hud.chatTarget = entry.getName();
                        if (this.controller.hud.recentChatNames.size() >= 3) {
                            this.controller.hud.recentChatNames.removeElementAt(0);
                        }
                        this.controller.hud.recentChatNames.addElement(entry.getName());
                        String state = entry.getState();
                        
                        switch (subIndex) {
                            case 0:
                            // Chat opens only for a friend whose state is "1"; any other state
                            // shows message 4.
                            if (state.equals("1")) {    
                                this.controller.openChatForm(54,3,0);
                                popupOpen = 0;
                            }else{
                                showMessage = true;
                                messageType = 4;
                            }
                            break;
                            case 1:
                                // Delete sends command 48 with the target's name. The reply
                                // removes the entry at selectedAbsoluteIndex, which still points
                                // at this friend because keys are blocked until the reply arrives.
                                waitingServer = true;
                                CommandQueue.getInstance().enqueue (48, 
                                            x, y, 0L, 
                                            this.controller.userName, this.controller.roleName, controller.hud.chatTarget, this);
                            break;
                            case 2:
                                popupOpen = 0;
                            break;
                        }
                        
                    }
                    
                        break;
                }
                break;
            case 63:
                switch (keyCode) {
                    case 1:
                        // The same paging as the friend list, but with no header row and 4 visible
                        // rows. Example: 6 players move selectedIndex 0 to 3, then scrollOffset 0
                        // to 2.
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        }else if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        break;

                    case 6:
                        if (playerNames == null) {
                            break;
                        }
                        if (selectedIndex < this.visibleRowsPlayers - 1 && selectedIndex < this.playerNames.length - 1) {
                            selectedIndex++;
                        }else if (scrollOffset < this.playerNames.length - this.visibleRowsPlayers) {
                            scrollOffset++;
                        }
                        break;

                    case -6:
                    case 8:
                        if (playerNames != null) {
                            // The picked player becomes hud.chatTarget no matter which pickIndex
                            // branch runs.
                            this.controller.hud.chatTarget = this.playerNames[selectedAbsoluteIndex()];
                            if (this.controller.pickIndex == 1) {
                                // Adding a friend is refused with message 0 once the list holds 5
                                // entries, and with message 1 if the name is already present.
                                // Otherwise command 47 is sent.
                                if (this.controller.hud.playerList.size() >= 5) {
                                    showMessage = true;
                                    messageType = 0;
                                }else{
                                    if (containsName(this.controller.hud.playerList, this.playerNames[selectedAbsoluteIndex()]) ) {
                                        showMessage = true;
                                        messageType = 1;
                                    }else{
                                        // 添加好友 发送数据
                                        waitingServer = true;
                                        CommandQueue.getInstance().enqueue (47, 
                                            x, y, 0L, 
                                            this.controller.userName, this.controller.roleName, this.playerNames[selectedAbsoluteIndex()], this);
                                    }
                                }
                            }else if(this.controller.pickIndex == 2) {
                                // For a private-chat pick, the name goes into the recent list,
                                // capped at 3 like the friend path, before openPetPanel(61).
                                if (this.controller.hud.recentChatNames.size() >= 3) {
                                    this.controller.hud.recentChatNames.removeElementAt(0);
                                }
                                this.controller.hud.recentChatNames.addElement(this.playerNames[selectedAbsoluteIndex()]);
                                this.controller.openPetPanel(61);
                            }
                        }
                        break;
                }
                break;
            case 64:
                switch (keyCode) {
                    case 1:
                        // Up and down wrap over the five channel rows.
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = this.settingNames.length - 1;    
                        }
                        break;

                    case 6:
                        selectedIndex++;
                        if (selectedIndex > this.settingNames.length - 1) {
                            selectedIndex = 0;
                        }
                        break;

                    case 2:
                        // Left and right cycle only the selected row's value index over
                        // settingValues; with two values each press toggles between show and
                        // block.
                        switch (selectedIndex) {
                            case 0:
                                setting0Index--;
                                if (setting0Index < 0) {
                                    setting0Index = this.settingValues.length - 1;
                                }
                                break;
                            case 1:
                                setting1Index--;
                                if (setting1Index < 0) {
                                    setting1Index = this.settingValues.length - 1;
                                }
                                break;
                            case 2:
                                setting2Index--;
                                if (setting2Index < 0) {
                                    setting2Index = this.settingValues.length - 1;
                                }
                                break;
                            case 3:
                                setting3Index--;
                                if (setting3Index < 0) {
                                    setting3Index = this.settingValues.length - 1;
                                }
                                break;
                            case 4:
                                setting4Index--;
                                if (setting4Index < 0) {
                                    setting4Index = this.settingValues.length - 1;
                                }
                                break;
                        }
                        break;

                    case 5:
                        switch (selectedIndex) {
                            case 0:
                                setting0Index++;
                                if (setting0Index > this.settingValues.length - 1) {
                                    setting0Index = 0;
                                }
                                break;
                            case 1:
                                setting1Index++;
                                if (setting1Index > this.settingValues.length - 1) {
                                    setting1Index = 0;
                                }
                                break;
                            case 2:
                                setting2Index++;
                                if (setting2Index > this.settingValues.length - 1) {
                                    setting2Index = 0;
                                }
                                break;
                            case 3:
                                setting3Index++;
                                if (setting3Index > this.settingValues.length - 1) {
                                    setting3Index = 0;
                                }
                                break;
                            case 4:
                                setting4Index++;
                                if (setting4Index > this.settingValues.length - 1) {
                                    setting4Index = 0;
                                }
                                break;
                        }
                        break;

                }
                break;
        }
    }

    /**
     * Reads a type byte, then a status byte. Returns 0 on success and -2 when the status is not
     * STATE_0. A type other than 47, 48 or 50 reads nothing more and returns 0.
     */
    public int onResponse(PacketReader packet) throws Exception {
        int result = 0;
        int type = -1;
        type = packet.readByte();
        // Cleared before parsing, so keys work again even when the reply reports failure or
        // parsing throws.
        waitingServer = false;
        switch (type) {
            case 47: {

                int add = -1;
                add = packet.readByte();  
                if(add == ProtocolCodes.STATE_0) {
                    // Reads the new entry in the order string, int, int and passes them, the ints
                    // turned to strings, to FriendEntry's constructor.
                    FriendEntry entry = new FriendEntry(packet.readString(), String.valueOf(packet.readInt()), String.valueOf(packet.readInt()));
                    this.controller.hud.playerList.addElement(entry);
                    this.controller.openPetPanel(62);
                    waitingServer = false;  
                } else {
                    return -2;
                }
                break;
            }

            case 48: {

                int add = -1;
                add = packet.readByte();  
                if(add == ProtocolCodes.STATE_0) {
                        // petPanelReady is false only while the entry is removed and the selection
                        // reset.
                        this.controller.petPanelReady = false;
                        // Resetting to the top after removal keeps the selection within the now
                        // shorter list.
                        this.controller.hud.playerList.removeElementAt(this.selectedAbsoluteIndex());
                        selectedIndex = 0;
                        scrollOffset = 0;
                        this.controller.petPanelReady = true;
                        popupOpen = 0;
                    waitingServer = false;  
                } else {
                    return -2;
                }
                break;
            }
            case 50: {
                int add = -1;
                add = packet.readByte();  
                 
                if(add == ProtocolCodes.STATE_0) {
                    
                    int friendNumber = packet.readInt();  
                    // A negative count is rejected. A count of zero skips allocation and reading,
                    // leaving hud's columns as they were.
                    if (friendNumber < 0) {
                        return -2;
                    }
                    if (friendNumber != 0) {
                        // The loop then reads friendNumber pairs of string and int into the
                        // columns, so allocateColumns must leave both arrays holding at least that
                        // many entries.
                        this.controller.hud.allocateColumns (friendNumber);
                        for (int i = 0; i < friendNumber; i++) {    
                            this.controller.hud.firstColumn[i] = packet.readString();
                            this.controller.hud.secondColumn[i] = String.valueOf(packet.readInt());
                        }
                    }
                    this.controller.openPetPanel(63);
                   
                    waitingServer = false;   
                } else {
                    return -2;
                }
                break;
                
            }
        }
        
        return result;
    }
    
    /**
     * The only guard between raw keys and handleKey; it drops every key while a request is
     * pending.
     */
    public void onKeyEvent(int keyCode) {
        // 等待服务器响应时忽略按键
        if (!waitingServer) {
            handleKey(keyCode);
        }
    }
}
