/*
 * Collects player input for several game actions on one reusable form: adding a player to a list,
 * sending chat, pricing a shelf item, naming a stall, listing a bag item for sale and buying from
 * a seller. initMode must run before the form is shown; it stores mode, subType and index and
 * rebuilds the fields and commands. commandAction later reads those same fields to validate the
 * input, showing an alert over this form on bad input or else acting and returning to the game
 * view. Actions either change hud state directly or enqueue requests on CommandQueue, and
 * onResponse parses replies for codes 47, 51 and 52 into list entries, tips and chat lines.
 */
package app.dialog;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.command.CommandQueue;
import app.protocol.ProtocolCodes;
import app.game.GameWorld;
import app.game.entity.EquipRecord;
import app.game.entity.Record;
import app.net.PacketReader;
import app.net.PacketWriter;
import app.net.ResponseListener;
import app.shop.ui.LabelSet;
import prirevel.GameCanvasView;
import prirevel.Prirevel;

/**
 * One instance serves every mode: the mode chosen in initMode decides both the layout and what the
 * OK command does, so mode, subType, index and quantity must stay unchanged between initMode and
 * the command press.
 */
public class InputForm extends Form implements CommandListener, ResponseListener {

    private Command okCommand = null;

    private Command cancelCommand = null;

    private GameCanvasView game = null;

    /**
     * Selects the layout built by initMode and the branch taken by commandAction; the handled
     * values are 50, 54, 70, 73, 80 and 81.
     */
    private int mode = 0;

    /**
     * In mode 54 it picks the chat channel; in mode 81 it is the position of the chosen entry in
     * hud.sellList, read again by sendPurchase.
     */
    private int subType = 0;

    /**
     * Used by modes 50, 70, 73, 80 and 81; it keeps the last created field until initMode replaces
     * it.
     */
    private TextField firstField = null;

    /**
     * Used by modes 54 and 70 only.
     */
    private TextField secondField = null;

    /**
     * Position in hud.shelfItems for mode 70, or in the player's items for mode 80.
     */
    private int index = 0;

    /**
     * In mode 70 it holds the shelf entry's group as the upper bound for the new amount; in mode
     * 81 it holds the parsed purchase amount that sendPurchase writes.
     */
    private int quantity = 0;

    /**
     * Linear scan that returns true at the first FriendEntry whose name equals the given one, and
     * false for an empty vector; each element must be a FriendEntry and name must not be null.
     */
    private boolean containsName(Vector Vector, String name) {
        boolean flag = false;
        for (int i = 0; i < Vector.size(); i++) {
            if (!name.equals(((FriendEntry) Vector.elementAt(i)).getName())) {
                flag = false;
            }
            else {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * Echoes hud.chatText as a private line to hud.chatTarget in the local log, then enqueues
     * command 52 with the position and both strings, with this form as listener so the reply
     * reaches onResponse case 52.
     */
    public void sendLocation() {
        int playerX = GameWorld.getInstance().player.getX();
        int playerY = GameWorld.getInstance().player.getY();
        game.addMessage(new StringBuffer("\u3010\u79c1\u3011").append(game.hud.chatTarget).append("<\uff1a")
                .append(game.hud.chatText).toString());
        CommandQueue.getInstance().enqueue(52, playerX, playerY, 0, 0, (long) 0, (long) 0,
                game.userName, game.roleName, game.mapId, game.hud.chatText, game.hud.chatTarget,
                null, this);
    }

    public void onShown() {

    }

    /**
     * Drops the held references; after this any command press or onError would reach a null game.
     */
    public void release() {
        okCommand = null;
        cancelCommand = null;

        firstField = null;
        secondField = null;

        game = null;
    }

    /**
     * The OK command runs the per-mode action; any other command only returns to the game view.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // Position is read once here and reused by the 47, 51 and 52 requests below.
            int x = GameWorld.getInstance().player.getX();
            int y = GameWorld.getInstance().player.getY();

            String name;
            Alert alert;
            String playerName;
            String quantityString;

            switch (mode) {
                case 50:
                    // When pickIndex is 2 the name is kept locally in recentChatNames with no
                    // server request; the list stays at three by dropping the oldest first, so [a,
                    // b, c] plus d gives [b, c, d].
                    if (game.pickIndex == 2) {
                        if (firstField.getString().equals("")) {
                            alert = new Alert("");
                            alert.setString("\u8bf7\u8f93\u5165\u73a9\u5bb6\u7684\u540d\u5b57\uff01");
                            Prirevel.display.setCurrent(alert, this);

                            return;
                        }
                        if (game.hud.recentChatNames.size() >= 3) {
                            game.hud.recentChatNames.removeElementAt(0);
                        }
                        game.hud.recentChatNames.addElement(firstField.getString());
                    }
                    else {
                        playerName = firstField.getString();

                        if (playerName.equals("")) {
                            alert = new Alert("");
                            alert.setString("\u8bf7\u8f93\u5165\u73a9\u5bb6\u7684\u540d\u5b57\uff01");
                            Prirevel.display.setCurrent(alert, this);

                            return;
                        }
                        // A name already in playerList sets tip code 2 locally instead of sending
                        // command 47.
                        if (containsName(game.hud.playerList, playerName)) {
                            game.tipCode = 2;
                            game.showTip = true;
                        }
                        else {
                            CommandQueue.getInstance().enqueue(47, x, y, 1, game.userName,
                                    game.roleName, playerName, this);
                        }
                    }
                    // Both branches above return on an empty name, so reaching this point always
                    // shows the game view.
                    if (!firstField.getString().equals("")) {
                      	game.show();
                        
                    }
                    break;
                case 54:
                    if (secondField != null) {
                        if (secondField.getString().equals("")) {
                            alert = new Alert("");
                            alert.setString("\u8bf7\u8f93\u5165\u804a\u5929\u4fe1\u606f\uff01");
                            Prirevel.display.setCurrent(alert, this); 
                        }
                        else {
                            // The text goes into hud.chatText before sending because sendLocation
                            // and the request below read it from there.
                            game.hud.chatText = secondField.getString();
                            int code = 0;
                            String tag = null;
                            // Maps subType to the channel code sent and the prefix shown: 1 gives
                            // code 2, 2 gives code 1, 4 gives 3 and 5 gives 4; other subtypes
                            // leave code 0 and a null tag.
                            switch (subType) {
                                case 1:
                                    code = 2;
                                    tag = "\u3010\u5168\u3011";
                                    break;
                                case 2:
                                    code = 1;
                                    tag = "\u3010\u533a\u3011";
                                    break;
                                case 4:
                                    code = 3;
                                    tag = "\u3010\u961f\u3011";
                                    break;
                                case 5:
                                    code = 4;
                                    tag = "\u3010\u5e2e\u3011";
                                    break;
                                default:
                                    break;

                            }
                            // subType 3 is private chat through sendLocation, 6 is private chat to
                            // the fixed target "G M", and the rest broadcast as command 51 with
                            // the channel code.
                            if (subType == 3) {
                                if (game.chatEnabled) {
                                    sendLocation();
                                }
                            }
                            else if (subType == 6) {

                                game.addMessage(new StringBuffer().append("\u3010\u79c1\u3011").append("G M")
                                        .append("<\uff1a").append(game.hud.chatText).toString());

                                CommandQueue.getInstance().enqueue(52, x, y, 0, 0, (long) 0,
                                        (long) 0, game.userName, game.roleName, game.mapId,
                                        game.hud.chatText, "G M", null, this);
                            }
                            else {
                                game.addMessage(new StringBuffer().append(tag).append(game.roleName).append("\uff1a")
                                        .append(game.hud.chatText).toString());
                                CommandQueue.getInstance().enqueue(51, x, y, code, 0, (long) 0, (long) 0,
                                        game.userName, game.roleName, game.mapId, game.hud.chatText, null,
                                        null, this);
                            }
                        }
                    }
                    if (!secondField.getString().equals("")) {
                       game.show();
                    }
                    break;
                case 70:
                    String pstr = firstField.getString();
                    String qstr = secondField.getString();
                    if (pstr.equals("") || qstr.equals("")) {
                        alert = new Alert("");
                        alert.setString("\u8bf7\u5b8c\u6574\u8f93\u5165\u4ef7\u683c\u548c\u6570\u91cf\u4fe1\u606f\uff01");
                        Prirevel.display.setCurrent(alert, this);

                        return;
                    }
                    // Both fields are NUMERIC, and the text is parsed only after the empty check
                    // above.
                    int price = Integer.parseInt(pstr);
                    int quantity1 = Integer.parseInt(qstr);
                    // Price zero is accepted but the amount must be at least one; the next check
                    // uses quantity from initMode, so with a shelf group of 5 an entry of 6 alerts
                    // and 5 passes.
                    if (price < 0 || quantity1 <= 0) {
                        alert = new Alert("");
                        alert.setString("\u4ef7\u683c\u4e0d\u80fd\u4e3a\u8d1f\u503c\u6216\u6570\u91cf\u5e94\u4e3a\u5927\u4e8e\u96f6\u7684\u6570");
                        Prirevel.display.setCurrent(alert, this);

                        return;
                    }
                    if (quantity1 > quantity) {
                        alert = new Alert("");
                        alert.setString("\u4f60\u6ca1\u6709\u90a3\u4e48\u591a\u9053\u5177");
                        Prirevel.display.setCurrent(alert, this);

                        return;
                    }
                    // Price and amount are stored as strings in the parallel hud arrays at index,
                    // and the amount also becomes the shelf Record's group; refresh marks the hud
                    // for redraw.
                    game.hud.labels[index] = String.valueOf(price);

                    game.hud.descriptions[index] = String.valueOf(quantity1);

                    ((Record) game.hud.shelfItems.elementAt(index)).setGroup(quantity1);
                    game.hud.refresh = true;

                    // The stall view is reopened with code 68 after the shelf entry changed.
                    game.openStall(68, 0);
                    game.show();
                    break;
                case 73:
                    // The stall name is stored without any check, so an empty name is accepted,
                    // then the stall view opens with code 74.
                    name = firstField.getString();
                    game.hud.stallName = name;
                    game.openStall(74, 0);
                    game.show();
                    break;
                case 80:
                    quantityString = firstField.getString();

                    if (quantityString.equals("")) {
                        alert = new Alert("");
                        alert.setString("\u8bf7\u8f93\u5165\u6570\u91cf\uff01");
                        Prirevel.display.setCurrent(alert, this);

                        return;
                    }
                    // Checks run in order: empty, not positive, above itemCount set in initMode,
                    // above 30; with 50 in the bag, an entry of 40 passes the first three and
                    // fails the cap of 30.
                    int qu = Integer.parseInt(quantityString);

                    if (qu <= 0) {
                        alert = new Alert("");
                        alert.setString("\u6570\u91cf\u8981\u5927\u4e8e\u96f6");
                        Prirevel.display.setCurrent(alert, this);

                        return;
                    }
                    if (qu > game.hud.itemCount) {
                        alert = new Alert("");
                        alert.setString("\u4f60\u6ca1\u6709\u8fd9\u4e48\u591a\u9053\u5177");
                        Prirevel.display.setCurrent(alert, this);

                        return;
                    }
                    if (qu > 30) {
                        alert = new Alert("");
                        alert.setString("\u4e00\u6b21\u4e0a\u4f20\u7684\u6570\u91cf\u4e0d\u80fd\u5927\u4e8e30");
                        Prirevel.display.setCurrent(alert, this);

                        return;
                    }
                    // The game view is shown before the bag update and the listing request.
                    game.show();
                    // The entered text is kept as a string; the subtraction below parses it and
                    // sendListing writes it unchanged.
                    game.hud.pendingCount = firstField.getString();
                    Record istall = null;
                    int tp = 0;
                    String itemName = "";
                    // index refers to the player's items; the item's data and slot-one value are
                    // read for the listing.
                    if (GameWorld.getInstance().player.items.size() != 0) {
                        istall = (Record) GameWorld.getInstance().player.items.elementAt(index);
                        itemName = istall.getData();
                        tp = ((EquipRecord) istall).getSlotOne();
                    }
                    // A partial listing lowers the group, otherwise the record leaves the bag:
                    // with group 10, listing 4 leaves 6, while listing 10 removes it.
                    if (istall.getGroup() > Integer.parseInt(game.hud.pendingCount)) {
                        istall.setGroup(istall.getGroup() - Integer.parseInt(game.hud.pendingCount));
                    }
                    else {
                        // The bag is flagged as not ready while the item is taken out of it
                        game.itemsReady = false;
                        GameWorld.getInstance().player.items.removeElement(istall);
                        game.itemsReady = true;
                    }
                    // The request is queued after the local bag change, with game as its reply
                    // handler.
                    sendListing(itemName, tp);

                    break;
                case 81:
                    quantityString = firstField.getString();

                    if (quantityString.equals("")) {
                        alert = new Alert("");
                        alert.setString("\u8bf7\u8f93\u5165\u6570\u91cf\uff01");
                        Prirevel.display.setCurrent(alert, this);

                        return;
                    }
                    // Stored in the field rather than a local because sendPurchase writes it and
                    // records it in hud.lastQuantity.
                    quantity = Integer.parseInt(quantityString);

                    if (quantity <= 0) {
                        alert = new Alert("");
                        alert.setString("\u6570\u91cf\u8981\u5927\u4e8e\u96f6");
                        Prirevel.display.setCurrent(alert, this);

                        return;
                    }
                    // The upper bound is the seller entry's group at position subType in
                    // hud.sellList.
                    if (quantity > ((Record) game.hud.sellList.elementAt(subType)).getGroup()) {
                        alert = new Alert("");
                        alert.setString("\u5356\u5bb6\u6ca1\u6709\u8fd9\u4e48\u591a\u9053\u5177");
                        Prirevel.display.setCurrent(alert, this);

                        return;
                    }
                    Record item = (Record) game.hud.sellList.elementAt(subType);

                    System.out.println(new StringBuffer().append(quantity * item.getCount()).append("  total money").toString());

                    // Cost is amount times the entry's getCount, compared with player.maxRange;
                    // buying 3 at 120 needs maxRange of at least 360 before the purchase is sent
                    // and subState is reset to -1.
                    if (GameWorld.getInstance().player.maxRange >= quantity * item.getCount()) {
                        sendPurchase();
                        game.subState = -1;
                      	game.show();
                    }
                    else {
                        alert = new Alert("");
                        alert.setString("\u4f60\u7684\u91d1\u989d\u4e0d\u8db3");
                        Prirevel.display.setCurrent(alert, this);

                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        else {
            // Any command other than OK returns to the game view for each handled mode without
            // touching hud state.
            switch (mode) {
                case 50:
                    game.show();
                    break;
                case 54:
                  	game.show();
                    break;
                case 70:
                  	game.show();

                    break;
                case 80:
                 	game.show();
                    break;
                case 73:
                  	game.show();
                    break;
                case 81:
                  	game.show();
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Ignores the error type and forwards key code 0 to the game.
     */
    public void onError(int type) {
        
    	 game.keyPressed(0);
    }

    /**
     * initMode creates fresh commands each time, so the previous ones must be removed first or
     * they would pile up. Before the first call both are null (the host's removeCommand fails on
     * null).
     */
    public void clearForm() {
        // Removes every item appended by the previous mode; both commands are removed together
        // because initMode always creates them as a pair.
        deleteAll();
        if (okCommand != null) {
            removeCommand(okCommand);
            removeCommand(cancelCommand);
        }
    }

    // Sends the chosen bag item and amount to be put on the stall shelf
    private void sendListing(String itemName, int tp) {
        // Field order is account, role, map, position, four strings from the first LabelSet in
        // hud.stallItems, item name, slot value as text and the pending amount text.
        PacketWriter writer = new PacketWriter();
        writer.start(117);
        writer.writeString(game.userName);
        writer.writeString(game.roleName);
        writer.writeString(game.mapId);
        writer.writeInt(GameWorld.getInstance().player.getX());
        writer.writeInt(GameWorld.getInstance().player.getY());
        LabelSet pinfo = (LabelSet) game.hud.stallItems.elementAt(0);
        writer.writeString(pinfo.getSubtitle());
        writer.writeString(pinfo.getDescription());
        writer.writeString(pinfo.getName());
        writer.writeString(pinfo.getTitle());

        writer.writeString(itemName);
        writer.writeString(String.valueOf(tp));
        writer.writeString(game.hud.pendingCount);

        CommandQueue.getInstance().enqueue(117, writer, game);
    }

    /**
     * Reads an outer code, then an inner status for 47, 51 and 52; an unknown status returns -2,
     * and any other outer code returns 0 without reading further.
     */
    public int onResponse(PacketReader reader) throws Exception {

        int result = 0;

        int commonErrorCode = -1;
        String[] members;
        int[] tp;
        int code = reader.readCode();

        switch (code) {
            case 47:
                code = reader.readCode();
                if (code == ProtocolCodes.STATE_0) {
                    // On success a FriendEntry is built from one string and two ints turned into
                    // strings, in wire order, and appended to playerList.
                    FriendEntry entry = new FriendEntry(reader.readString(), String.valueOf(reader.readInt()), String
                            .valueOf(reader.readInt()));
                    game.hud.playerList.addElement(entry);
                  	game.show();
                }
                else if (code == ProtocolCodes.STATE_5) {
                    // STATE_5 and STATE_8 set tip codes 0 and 1 and show the game view.
                    game.tipCode = 0;
                    game.showTip = true;

                    game.show();
                }
                else if (code == ProtocolCodes.STATE_8) {
                    game.tipCode = 1;
                    game.showTip = true;

                    game.show();
                }
                else {
                	
                    result = -2;
                }
                break;
            case 51:
                code = reader.readCode();
                if (code == ProtocolCodes.STATE_0) {
                    // Reads a count, then (type, text) pairs in wire order; all pairs are read
                    // before any line is added to the log.
                    int length = reader.readInt();
                    members = new String[length];
                    tp = new int[length];
                    String target = "";
                    String message = "";
                    for (int i = 0; i < length; i++) {
                        tp[i] = reader.readInt();
                        members[i] = reader.readString();
                    }
                    for (int i = 0; i < length; i++) {
                        message = members[i];
                        // Incoming types 1, 2, 4 and 5 get the same prefixes as outgoing subTypes
                        // 1, 2, 4 and 5; target is not reset per line, so another type keeps the
                        // previous line's prefix, or none for the first.
                        switch (tp[i]) {
                            case 1:
                                target = "\u3010\u5168\u3011";
                                break;
                            case 2:
                                target = "\u3010\u533a\u3011";
                                break;
                            case 4:
                                target = "\u3010\u961f\u3011";
                                break;
                            case 5:
                                target = "\u3010\u5e2e\u3011";
                                break;
                            default:
                                break;
                        }
                        game.addMessage(new StringBuffer().append(target).append(message).toString());
                    }
                  	game.show();
                }
                else {
                	
                    result = -2;

                }
                break;
            case 52:
                code = reader.readCode();
                if (code == ProtocolCodes.STATE_0) {
                    // Reads a count followed by that many strings, which are added to the log
                    // unchanged.
                    int ln = reader.readInt();
                    members = new String[ln];
                    for (int i = 0; i < ln; i++) {
                        members[i] = reader.readString();
                    }
                    for (int i = 0; i < ln; i++) {
                        game.addMessage(members[i]);
                    }
                  	game.show();
                }
                else if (code == ProtocolCodes.STATE_5) {
                    // Same tip handling as the replies for command 47.
                    game.tipCode = 0;
                    game.showTip = true;

                  	game.show();
                }
                else if (code == ProtocolCodes.STATE_8) {
                    game.tipCode = 1;
                    game.showTip = true;

                  	game.show();
                }
                else {

                    result = -2;

                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Only the title and game are set here; no field or command exists until initMode runs.
     */
    public InputForm(GameCanvasView theGame) {
        super("");

        game = theGame;
    }

    /**
     * Each handled mode clears the form first, builds its fields and stores any bound the OK
     * handler needs later.
     */
    public void initMode(int mode, int subType, int index) {
        this.mode = mode;
        this.subType = subType;
        this.index = index;
        String stall = "";
        switch (this.mode) {
            case 50:
                clearForm();
                setTitle("\u8bf7\u8f93\u5165\u73a9\u5bb6\u7684\u540d\u5b57");
                // The name field holds at most 8 characters.
                firstField = new TextField("\u540d\u5b57 ", "", 8, TextField.ANY);
                append(firstField);
                break;
            case 54:
                clearForm();
                setTitle("\u8bf7\u8f93\u5165\u804a\u5929\u4fe1\u606f");
                String name = "";
                // subType chooses the label of the chat field, which holds up to 400 characters.
                switch (subType) {
                    case 1:
                        name = "\u3010\u5168\u4f53\u3011";
                        break;
                    case 2:
                        name = "\u3010\u533a\u57df\u3011";
                        break;
                    case 3:
                        name = "\u3010\u79c1\u804a\u3011";
                        break;
                    case 4:
                        name = "\u3010\u961f\u4f0d\u3011";
                        break;
                    case 5:
                        name = "\u3010\u5e2e\u6d3e\u3011";
                        break;
                    case 6:
                        name = "\u3010G M\u3011";
                    default:
                        break;
                }

                secondField = new TextField(name, "", 400, TextField.ANY);
                append(secondField);
                break;
            case 70:
                clearForm();

                // The shelf entry's getCount is the default price and its group is both the
                // default amount and the stored bound in quantity.
                Record shelfItem = (Record) game.hud.shelfItems.elementAt(index);
                int price = shelfItem.getCount();
                quantity = shelfItem.getGroup();

                setTitle("\u8bf7\u8f93\u5165\u9053\u5177\u7684\u4ef7\u683c\u548c\u6570\u91cf");
                firstField = new TextField("\u5355\u4ef7 ", new StringBuffer().append("").append(price).toString(), 7, TextField.NUMERIC);
                secondField = new TextField("\u6570\u91cf ", new StringBuffer().append(quantity).append("").toString(), 10, TextField.NUMERIC);

                append(firstField);
                append(secondField);
                break;
            case 73:
                clearForm();
                setTitle("\u8bf7\u8f93\u5165\u6446\u644a\u7684\u540d\u79f0");
                if (game.hud.stallName != null) {
                    stall = game.hud.stallName;
                }
                // The stall name field starts empty and holds at most 5 characters.
                firstField = new TextField("\u644a\u540d ", "", 5, TextField.ANY);
                append(firstField);
                break;
            case 80:
                clearForm();
                // The bag count of the chosen item is the default and the upper bound of the amount.
                game.hud.itemCount = ((Record) GameWorld.getInstance().player.items.elementAt(index)).getGroup();
                setTitle("\u8bf7\u8f93\u5165\u4e0a\u4f20\u9053\u5177\u7684\u6570\u91cf");
                firstField = new TextField("\u6570\u91cf ", new StringBuffer().append("").append(game.hud.itemCount).toString(), 7, TextField.NUMERIC);
                append(firstField);
                break;
            case 81:
                clearForm();
                setTitle("\u8bf7\u8f93\u5165\u8d2d\u4e70\u9053\u5177\u7684\u6570\u91cf");
                // The purchase amount defaults to the seller entry's whole group.
                Record item = (Record) game.hud.sellList.elementAt(subType);
                firstField = new TextField("\u6570\u91cf ", new StringBuffer().append("").append(item.getGroup()).toString(), 10, TextField.NUMERIC);
                append(firstField);
                break;
        }


        // A new pair is created on every call, which clearForm removes on the next call; the
        // listener routes both to commandAction.
        okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
        cancelCommand = new Command("\u53d6\u6d88 ", Command.OK, 1);

        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);

    }
    
    /**
     * Writes account, role, map, hud.chatTarget, the entry's data and unit count, the amount and
     * the position; the reply goes to game.stallPanel, not this form.
     */
    private void sendPurchase() {
        PacketWriter writer = new PacketWriter();
        writer.start(85);
        writer.writeString(game.userName);
        writer.writeString(game.roleName);
        writer.writeString(game.mapId);
        writer.writeString(game.hud.chatTarget);
        Record item = (Record) game.hud.sellList.elementAt(subType);
        writer.writeString(item.getData());
        writer.writeInt(item.getCount());
        writer.writeInt(quantity);
        game.hud.lastQuantity = quantity;
        int x = GameWorld.getInstance().player.getX();
        int y = GameWorld.getInstance().player.getY();
        writer.writeInt(x);
        writer.writeInt(y);

        CommandQueue.getInstance().enqueue(85, writer, game.stallPanel);
    }
}
