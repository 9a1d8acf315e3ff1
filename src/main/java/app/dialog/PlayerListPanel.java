/*
 * Shows a scrollable list of player names with levels taken from the HUD's two column arrays, lets
 * the user pick one and requests that player's details through the command queue. loadAssets must
 * run before drawList, because it loads both images, sets the origin and copies the column arrays
 * from engine.hud. Key presses pass through onKeyPress to handleKey. Confirming a row enqueues
 * command 88 with this panel as listener and blocks input until onResponse or onError clears
 * showProcessing. A successful reply fills engine.hud.slots, opens the NPC talk view and drops the
 * list in both the panel and the HUD.
 */
package app.dialog;

import app.command.CommandQueue;
import app.protocol.ProtocolCodes;
import app.config.UiRenderer;
import app.game.GameWorld;
import app.game.entity.Record;
import app.net.PacketReader;
import app.net.ResponseListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import prirevel.GameCanvasView;

public class PlayerListPanel implements ResponseListener {
    private GameCanvasView engine = null;

    private Image backgroundImage = null;
    private Image uiImage         = null;

    private int originX  = 0;
    private int originY  = 0;
    private int rowHeight = 19;
    /**
     * selectedIndex is the highlighted row on screen, from 0 to visibleRows - 1. scrollOffset
     * counts the entries above the first visible row, so the chosen entry is
     * playerNames[selectedIndex + scrollOffset].
     */
    private int selectedIndex = 0;
    private int scrollOffset  = 0;

    /**
     * These are parallel arrays. playerLevels[i] is drawn beside playerNames[i], and both are
     * indexed with the same value.
     */
    private String[] playerNames  = null;
    private String[] playerLevels = null;

    private int visibleRows = 7;

    private boolean showProcessing = false;
    private boolean showOffline    = false;
    /**
     * Counts status draws. It drives the blinking dots and the timeout of the offline notice.
     */
    private int     blinkCounter   = 0;

    public PlayerListPanel(GameCanvasView engine) { this.engine = engine; }

    public void clearCache() {
        playerNames  = null;
        playerLevels = null;
        backgroundImage = null;
        uiImage = null;
        System.gc();
    }

    public void dispose() {
        engine = null;
        System.gc();
    }

    private void drawStatus(Graphics g, String msg) {
        int x = originX + 18 + 10;
        int y = originY + 86;
        int padX = 9;
        int padY = 11;
        UiRenderer.getInstance().drawPanelBackground(g);
        UiRenderer.getInstance().drawText(g, msg, x + padX - 10, y + padY, 0xd7d7d7, 20);
        // The trailing dots appear only on even counts, so they blink every other frame.
        if (msg.equals("数据处理中") && blinkCounter % 2 == 0) {
            g.setClip(0, 0, 176, 220);
            UiRenderer.getInstance().drawText(g, "....", x + padX + 70 - 10, y + padY, 0xd7d7d7, 20);
        }
        blinkCounter++;
        // After 30 draws the offline notice clears itself. showProcessing has no such timeout and
        // waits for a reply or onError.
        if (blinkCounter == 30) {
            showOffline = false;
            blinkCounter = 0;
        }
    }

    public void onError(int tick) {
        showProcessing = false;
    }

    public void loadAssets() {
        backgroundImage = UiRenderer.getInstance().loadImageAtOffset("/res/bin/butl2.bin", 0L);
        uiImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        originX = 16 + 6;
        originY = 35 + 0;
        // This is a reference comparison. The selection resets only when the HUD holds a different
        // array from the one already shown, so reopening with the same array keeps the cursor.
        if (engine.hud.firstColumn != null && engine.hud.firstColumn != playerNames) {
            selectedIndex = 0;
            scrollOffset  = 0;
        }
        if (engine.hud.firstColumn  != null) playerNames  = engine.hud.firstColumn;
        if (engine.hud.secondColumn != null) playerLevels = engine.hud.secondColumn;
    }

    public void drawList(Graphics g) {
        int labelLeft = 25;
        int rowLeft   = 18;
        int textIndent = 14 + 18;
        int textTop   = 13 + 20;

        UiRenderer.getInstance().drawTitleBar(g, uiImage, "玩 家", 8, 0xfff799, 20);
        UiRenderer.getInstance().drawSlotIcons(g, backgroundImage, 176, 220, 6, 0, 1, -1, 2, 60);

        if (playerNames == null) return;

        g.setClip(0, 0, 176, 220);
        int idx = 0;
        // Draws at most visibleRows rows, starting at scrollOffset. For example, 10 names with
        // scrollOffset 3 shows entries 3 to 9.
        for (int row = 0; row < (playerNames.length > visibleRows ? visibleRows : playerNames.length); row++) {
            int padding = 0;
            int color   = (selectedIndex == idx) ? 0xffff00 : 0xd7d7d7;
            UiRenderer.getInstance().drawText(g, playerNames[row + scrollOffset], originX + textIndent - 16, originY + textTop + row * rowHeight, color, 20);
            UiRenderer.getInstance().drawText(g, "Lv  " + playerLevels[row + scrollOffset], originX + textIndent + 60 - 10, originY + textTop + row * rowHeight, color, 20);
            idx++;
        }

        if (showProcessing) drawStatus(g, "数据处理中");
        if (showOffline)    drawStatus(g, "玩家不在线");
    }

    private void handleKey(int key) {
        switch (key) {
            // Closes the panel. The list is dropped here and in the HUD, and engine.subState is
            // set to -1.
            case -7:
                playerNames  = null;
                playerLevels = null;
                engine.hud.firstColumn  = null;
                engine.hud.secondColumn = null;
                engine.subState = -1;
                break;
            case -6:
            case 8:
                if (playerNames != null) {
                    showProcessing = true;
                    int px = GameWorld.getInstance().player.getX();
                    int py = GameWorld.getInstance().player.getY();
                    // showProcessing is set before the enqueue, so onKeyPress ignores keys until
                    // onResponse or onError runs.
                    CommandQueue.getInstance().enqueue(88,
                        px, py, 0L, 0L, 0L, 0L,
                        playerNames[selectedIndex + scrollOffset],
                        engine.userName, engine.roleName, engine.mapId,
                        null, null, this);
                }
                break;
            case 1:
                if (playerNames != null) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                }
                break;
            case 6:
                if (playerNames != null) {
                    // With 10 names the cursor moves down to row 6, and further presses raise
                    // scrollOffset up to 3 (10 - 7). With 4 names the cursor stops at row 3 and
                    // scrollOffset stays 0, because 4 - 7 is negative.
                    if (selectedIndex < visibleRows - 1 && selectedIndex < playerNames.length - 1) {
                        selectedIndex++;
                    } else if (scrollOffset < playerNames.length - visibleRows) {
                        scrollOffset++;
                    }
                }
                break;
        }
    }

    /**
     * Keys stay blocked until this reply or onError clears showProcessing. Any other reply code
     * shows the offline notice. The method always returns 0.
     */
    public int onResponse(PacketReader reader) throws Exception {
        int type = reader.readCode();
        switch (type) {
            case 88:
                // A second code gives the outcome. Only STATE_0 is followed by the name, the
                // account and the item list.
                type = reader.readCode();
                if (type == ProtocolCodes.STATE_0) {
                    String name    = reader.readString();
                    String account = reader.readString();
                    int count = reader.readInt();
                    // Slots are rebuilt on every reply. Raw records "1" to "6" map to fixed slots,
                    // with "5" filling slot 3 then slot 5 and "6" filling slot 6 then slot 7. A
                    // third item of either kind overwrites the second.
                    engine.hud.slots = new Record[8];
                    for (int i = 0; i < count; i++) {
                        long id     = reader.readLong();
                        String code = reader.readString();
                        int amount  = reader.readInt();
                        int grade   = reader.readInt();
                        Record item  = null;
                        item = Record.createRecord(code);
                        item.setTimeStamp(id);
                        item.onCountChanged(amount);
                        item.onTypeChanged(grade);
                        if (item.getRawRecord().equals("1")) engine.hud.slots[0] = item;
                        if (item.getRawRecord().equals("2")) engine.hud.slots[1] = item;
                        if (item.getRawRecord().equals("3")) engine.hud.slots[2] = item;
                        if (item.getRawRecord().equals("5")) {
                            if (engine.hud.slots[3] == null) engine.hud.slots[3] = item;
                            else engine.hud.slots[5] = item;
                        }
                        if (item.getRawRecord().equals("4")) engine.hud.slots[4] = item;
                        if (item.getRawRecord().equals("6")) {
                            if (engine.hud.slots[6] == null) engine.hud.slots[6] = item;
                            else engine.hud.slots[7] = item;
                        }
                    }
                    showProcessing = false;
                    engine.openNpcTalk(name, account, 1);
                    // The list is cleared in the panel and the HUD, so the next loadAssets sees a
                    // new array and resets the cursor.
                    playerNames  = null;
                    playerLevels = null;
                    engine.hud.firstColumn  = null;
                    engine.hud.secondColumn = null;
                } else {
                    showProcessing = false;
                    showOffline    = true;
                }
                break;
        }
        return 0;
    }

    public void onKeyPress(int key) {
        if (!showProcessing) handleKey(key);
    }
}
