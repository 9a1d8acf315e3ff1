/*
 * Draws and drives the stall panel: open picks the mode and, for a new stall, copies the bag onto
 * the hud shelf; draw paints whichever list the mode selects; handleKey moves the cursor or sends
 * requests through CommandQueue; onResponse applies the replies. Drawing and key handling shut
 * each other out through the shared game flags shelfPainting and shelfBusy. While a request is
 * pending, showProcessing covers the list with a status box and keys are dropped, until onResponse
 * or onError clears it. The hud also carries values between this panel and the chat forms it
 * opens, such as chatTarget and lastQuantity.
 */
package app.dialog;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.command.CommandQueue;
import app.config.UiRenderer;
import app.game.GameWorld;
import app.game.entity.Record;
import app.net.PacketReader;
import app.net.PacketWriter;
import app.net.ResponseListener;
import app.protocol.ProtocolCodes;
import prirevel.GameCanvasView;

/**
 * The stall (摆摊) panel, subState 63. Modes 74 and 68 lay out this player's shelf (74 fills it
 * from the bag after the stall name is typed, 68 comes back after a price and count were typed),
 * 69 shows the running stall, 71 lists the other players' stalls from the 83 reply and 72 the goods
 * of the stall picked there. The shelf, the stall list and the goods live in the hud, so they
 * survive the hub re-creating this panel on every openStall. Replies 81 (stall opened), 84 (goods
 * of a stall), 85 (purchase, sent by InputForm) and 87 (stall closed) come back to onResponse.
 */
public class StallScreen implements ResponseListener {
    private GameCanvasView game = null;

    private Image titleImage = null;
    private Image buttonImage = null;

    /**
     * Decides which list rowCount, draw and onKey use; it stays -1 until open is called.
     */
    private int mode = -1;
    /**
     * Rows start 56 pixels below originY, and the three columns are drawn 4, 74 and 108 pixels
     * right of originX.
     */
    private int originX = 24;
    private int originY = 30;
    private int rowHeight = 19;
    private int visibleRows = 4;
    /**
     * A screen row from 0 to visibleRows-1, not a list index; the list index is selectedIndex +
     * scrollOffset.
     */
    private int selectedIndex = 0;
    private int scrollOffset = 0;

    /**
     * Set when a request is enqueued and cleared by onResponse or onError; while true, draw adds
     * the status box and handleKey ignores keys.
     */
    private boolean showProcessing = false;
    /**
     * Counts frames for the blinking dots and wraps from 10 back to 0.
     */
    private int blinkCounter = 0;

    public StallScreen(GameCanvasView game) {
        this.game = game;
    }

    /**
     * The selection is a screen row; a value of visibleRows or more highlights no row.
     */
    public void open(int mode, int selection) {
        this.mode = mode;
        this.selectedIndex = selection;
        this.scrollOffset = 0;
        titleImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        buttonImage = UiRenderer.getInstance().loadImageAtOffset("/res/bin/butl2.bin", 0L);
        if (mode == 74) {
            // A new stall: every bag item becomes a shelf entry without price or count. The
            // entries are copies, because the price form writes the count it offers into them.
            Vector bag = GameWorld.getInstance().player.items;
            game.hud.shelfItems.removeAllElements();
            // labels and descriptions are written for every shelf index below, so after this call
            // they are expected to hold at least bag.size() entries.
            game.hud.allocateLabels(bag.size());
            for (int i = 0; i < bag.size(); i++) {
                Record carried = (Record) bag.elementAt(i);
                Record entry = Record.createRecord(carried.getData());
                entry.setTimeStamp(carried.getTimeStamp());
                entry.setGroup(carried.getGroup());
                game.hud.shelfItems.addElement(entry);
                // An empty count marks an entry as not for sale; openStall keeps only the entries
                // whose count text is not empty.
                game.hud.labels[i] = "";
                game.hud.descriptions[i] = "";
            }
            // refresh gates key -6 in modes 74 and 68, so a fresh shelf cannot be opened until
            // something sets it again.
            game.hud.refresh = false;
        }
    }

    /**
     * The hub calls this before it changes the shelf for a sale, so the cursor starts again at the
     * top instead of pointing past a removed entry.
     */
    public void refresh() {
        selectedIndex = 0;
        scrollOffset = 0;
    }

    /**
     * Drops the images so System.gc can reclaim them; open loads them again.
     */
    public void release() {
        titleImage = null;
        buttonImage = null;
        System.gc();
    }

    /**
     * For mode 71 the count is 0 until the stall list has arrived. The shelf modes 74, 68 and 69
     * all fall to the default.
     */
    private int rowCount() {
        switch (mode) {
            case 71:
                return game.hud.firstColumn == null ? 0 : game.hud.firstColumn.length;
            case 72:
                return game.hud.sellList.size();
            default:
                return game.hud.shelfItems.size();
        }
    }

    public void draw(Graphics g) {
        // Same lock as the other list panels: no frame while a key or a sale changes the lists.
        if (game.shelfBusy == 1) return;
        // handleKey spins while this is 1. The only early return comes before this line, so every
        // frame that sets it clears it at the end.
        game.shelfPainting = 1;
        if (mode == 71 || mode == 72) {
            // The buyer modes 71 and 72 get one title, and the owner's modes get the other.
            UiRenderer.getInstance().drawTitleBar(g, titleImage, "购 买", 8, 0xfff799, 20);
        } else {
            UiRenderer.getInstance().drawTitleBar(g, titleImage, "摆 摊", 8, 0xfff799, 20);
        }
        UiRenderer.getInstance().drawSlotIcons(g, buttonImage, 176, 220, 6, 0, 1, -1, 2, 60);
        if (mode == 74 || mode == 68 || mode == 69) {
            UiRenderer.getInstance().drawText(g, game.hud.stallName, originX + 4, originY + 36, 0xd7d7d7, 20);
        } else if (mode == 72) {
            UiRenderer.getInstance().drawText(g, game.hud.chatTarget, originX + 4, originY + 36, 0xd7d7d7, 20);
        }

        g.setClip(0, 0, 176, 220);
        int count = rowCount();
        // At most visibleRows rows are drawn, starting at list index scrollOffset; with 6 entries
        // and scrollOffset 2, indexes 2 to 5 are shown.
        for (int row = 0; row < (count > visibleRows ? visibleRows : count); row++) {
            int i = row + scrollOffset;
            int color = (selectedIndex == row) ? 0xffff00 : 0xd7d7d7;
            int y = originY + 56 + row * rowHeight;
            String name;
            String price;
            String amount;
            // Mode 71 shows the name and the second column; mode 72 shows the two ints of the 84
            // reply, stored as count and group; the shelf modes show the typed price and count
            // texts.
            if (mode == 71) {
                name = game.hud.firstColumn[i];
                price = game.hud.secondColumn[i];
                amount = "";
            } else if (mode == 72) {
                Record item = (Record) game.hud.sellList.elementAt(i);
                name = item.getDescription();
                price = String.valueOf(item.getCount());
                amount = String.valueOf(item.getGroup());
            } else {
                Record item = (Record) game.hud.shelfItems.elementAt(i);
                name = item.getDescription();
                price = game.hud.labels[i];
                amount = game.hud.descriptions[i];
            }
            UiRenderer.getInstance().drawText(g, name, originX + 4, y, color, 20);
            UiRenderer.getInstance().drawText(g, price, originX + 74, y, color, 20);
            UiRenderer.getInstance().drawText(g, amount, originX + 108, y, color, 20);
        }

        if (showProcessing) drawStatus(g);
        game.shelfPainting = 0;
    }

    /**
     * Paints the waiting box over the list. The dots appear on even counter values, so with the
     * wrap at 10 they show on 5 of every 10 frames.
     */
    private void drawStatus(Graphics g) {
        UiRenderer.getInstance().drawPanelBackground(g);
        UiRenderer.getInstance().drawText(g, "数据处理中", 27, 132, 0xd7d7d7, 20);
        if (blinkCounter % 2 == 0) {
            UiRenderer.getInstance().drawText(g, "....", 97, 132, 0xd7d7d7, 20);
        }
        blinkCounter++;
        if (blinkCounter == 10) blinkCounter = 0;
    }

    /**
     * Keys are dropped while a reply is awaited; otherwise they wait for the frame being drawn.
     */
    public void handleKey(int key) {
        if (showProcessing) return;
        while (game.shelfPainting == 1) {
            try {
                Thread.sleep(10L);
            } catch (Exception e) {}
        }
        // shelfBusy is raised only after the wait, and draw returns at once while it is 1, so the
        // lists never change in the middle of a frame.
        game.shelfBusy = 1;
        onKey(key);
        game.shelfBusy = 0;
    }

    private void onKey(int key) {
        int count = rowCount();
        // The list index of the highlighted row, used by the confirm keys.
        int index = selectedIndex + scrollOffset;
        switch (key) {
            // Key 1 moves the highlight up, and scrolls up once it is on the top row.
            case 1:
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else if (scrollOffset > 0) {
                    scrollOffset--;
                }
                break;
            // Key 6 moves the highlight down within the visible rows and the list, and then
            // scrolls; with 6 entries and 4 rows the offset stops at 2, so the last index reached
            // is 3 + 2 = 5.
            case 6:
                if (selectedIndex < visibleRows - 1 && selectedIndex < count - 1) {
                    selectedIndex++;
                } else if (scrollOffset < count - visibleRows) {
                    scrollOffset++;
                }
                break;
            case 8:
                // Key 8 confirms the highlighted entry, and does nothing on an empty list.
                if (count == 0) break;
                if (mode == 74 || mode == 68) {
                    // Form 70 receives the shelf index as its third argument, while form 81 below
                    // receives the goods index as its second.
                    game.openChatForm(70, 0, index);
                } else if (mode == 71) {
                    requestGoods(index);
                } else if (mode == 72) {
                    game.openChatForm(81, index, 0);
                }
                break;
            // Key -6 opens the stall from the shelf, closes a running stall with request 87, or
            // does what key 8 does in the buyer modes.
            case -6:
                if (mode == 74 || mode == 68) {
                    if (game.hud.refresh) openStall();
                } else if (mode == 69) {
                    showProcessing = true;
                    CommandQueue.getInstance().enqueue(87, startPacket(87), this);
                } else if (mode == 71 && count != 0) {
                    requestGoods(index);
                } else if (mode == 72 && count != 0) {
                    game.openChatForm(81, index, 0);
                }
                break;
            // Key -7 steps back from a stall's goods to the stall list; in every other mode it
            // closes the panel by setting subState to -1.
            case -7:
                if (mode == 72) {
                    mode = 71;
                    selectedIndex = 0;
                    scrollOffset = 0;
                } else {
                    if (mode == 69) {
                        // Leaving the running stall keeps it open, so the sale icon comes back.
                        game.saleIconShown = true;
                    } else if (mode != 71) {
                        // In modes other than 69 and 71, the shelf has not been opened as a stall,
                        // so it is discarded.
                        game.hud.shelfItems.removeAllElements();
                    }
                    game.subState = -1;
                }
                break;
        }
    }

    /**
     * Builds the common head of the stall requests: the command byte, the user, role and map
     * strings, then the player's x and y as int32.
     */
    private PacketWriter startPacket(int command) {
        PacketWriter writer = new PacketWriter();
        writer.setCommand(command);
        writer.writeString(game.userName);
        writer.writeString(game.roleName);
        writer.writeString(game.mapId);
        writer.writeInt(GameWorld.getInstance().player.getX());
        writer.writeInt(GameWorld.getInstance().player.getY());
        return writer;
    }

    /**
     * Only the entries given a price and count stay on the shelf; the others are dropped so the
     * shelf, labels and counts keep the same indexes as the 86 sale reply expects.
     */
    private void openStall() {
        // Three parallel vectors collect the kept entries. For example, counts "", "3" and "" keep
        // only index 1, which becomes index 0.
        Vector items = new Vector();
        Vector labels = new Vector();
        Vector counts = new Vector();
        for (int i = 0; i < game.hud.shelfItems.size(); i++) {
            if (!game.hud.descriptions[i].equals("")) {
                items.addElement(game.hud.shelfItems.elementAt(i));
                labels.addElement(game.hud.labels[i]);
                counts.addElement(game.hud.descriptions[i]);
            }
        }
        // The shelf vector is replaced rather than edited, and the arrays are sized to the kept
        // count before copyInto fills them from index 0.
        game.hud.shelfItems = items;
        game.hud.allocateLabels(items.size());
        labels.copyInto(game.hud.labels);
        counts.copyInto(game.hud.descriptions);
        selectedIndex = 0;
        scrollOffset = 0;

        // Request 81 continues with the stall name and the entry count, then gives each entry's
        // timestamp as int64, its data string, and the price and count parsed from the typed
        // texts.
        PacketWriter writer = startPacket(81);
        writer.writeString(game.hud.stallName);
        writer.writeInt(items.size());
        for (int i = 0; i < items.size(); i++) {
            Record item = (Record) items.elementAt(i);
            writer.writeLong(item.getTimeStamp());
            writer.writeString(item.getData());
            writer.writeInt(Integer.parseInt(game.hud.labels[i]));
            writer.writeInt(Integer.parseInt(game.hud.descriptions[i]));
        }
        showProcessing = true;
        CommandQueue.getInstance().enqueue(81, writer, this);
    }

    private void requestGoods(int index) {
        // The seller is kept as the target that the purchase form (85) sends.
        game.hud.chatTarget = game.hud.firstColumn[index];
        showProcessing = true;
        // The 84 reply fills sellList and switches this panel to mode 72.
        CommandQueue.getInstance().enqueue(84, GameWorld.getInstance().player.getX(),
                GameWorld.getInstance().player.getY(), 0L, 0L, 0L, 0L,
                game.userName, game.roleName, game.mapId, game.hud.chatTarget, null, null, this);
    }

    public int onResponse(PacketReader reader) throws Exception {
        // Every reply starts with its command and status bytes. showProcessing is cleared right
        // after they are read, so the status box goes away whatever the outcome.
        int command = reader.readByte();
        int status = reader.readByte();
        showProcessing = false;
        if (status != ProtocolCodes.STATE_0) {
            // The purchase form has already closed the panel when 85 comes back.
            if (command != 85) game.subState = -1;
            // Status STATE_8 shows tip 5 and any other failure shows tip 6. The return value is 0,
            // so handleResponses does not post the request again.
            game.tipCode = (status == ProtocolCodes.STATE_8) ? 5 : 6;
            game.showTip = true;
            return 0;
        }
        // Reply 81 means the stall is open: the sale icon is shown and the panel closes, while the
        // shelf stays in the hud as the running stall.
        if (command == 81) {
            game.saleIconShown = true;
            game.subState = -1;
        } else if (command == 87) {
            // Reply 87 means the stall is closed, so its shelf and sale icon state are cleared.
            game.hud.shelfItems.removeAllElements();
            game.saleIconShown = false;
            game.saleBlink = false;
            game.subState = -1;
        } else if (command == 84) {
            // The reply holds an int count, then for each good an int64 kept as the timestamp, its
            // data string and two ints stored as count and group; sellList is rebuilt from
            // scratch.
            int count = reader.readInt();
            game.hud.sellList.removeAllElements();
            for (int i = 0; i < count; i++) {
                long uid = reader.readLong();
                Record item = Record.createRecord(reader.readString());
                item.setTimeStamp(uid);
                item.setCount(reader.readInt());
                item.setGroup(reader.readInt());
                game.hud.sellList.addElement(item);
            }
            mode = 72;
            selectedIndex = 0;
            scrollOffset = 0;
        } else if (command == 85) {
            // The amount bought is the one InputForm kept in lastQuantity.
            long uid = reader.readLong();
            String code = reader.readString();
            int price = reader.readInt();
            Vector bag = GameWorld.getInstance().player.items;
            boolean found = false;
            // Every bag entry with the same data string gets the bought amount added to its group,
            // and a new entry is made only when none matches. For example, buying 3 of an item
            // held as 2 leaves one entry with group 5.
            for (int i = 0; i < bag.size(); i++) {
                Record carried = (Record) bag.elementAt(i);
                if (carried.getData().equals(code)) {
                    carried.setGroup(carried.getGroup() + game.hud.lastQuantity);
                    found = true;
                }
            }
            if (!found) {
                Record item = Record.createRecord(code);
                item.setTimeStamp(uid);
                item.setGroup(game.hud.lastQuantity);
                bag.addElement(item);
            }
            // maxRange is lowered by price times quantity; for example, price 10 and quantity 3
            // take 30.
            GameWorld.getInstance().player.maxRange = GameWorld.getInstance().player.maxRange - price * game.hud.lastQuantity;
            game.tipCode = 24;
            game.showTip = true;
        }
        return 0;
    }

    /**
     * A failed request only clears the status box, while the mode, cursor and lists stay as they
     * were.
     */
    public void onError(int code) {
        showProcessing = false;
    }
}
