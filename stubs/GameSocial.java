package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game server's social side: other players on the map (10, 11 -> 12), chat
 * (51, 52, 53), friends (47-50), teams (69-73), viewing a player (88), stalls (81-87, wire
 * formats of app/dialog/StallScreen), the rank and record lists (122, 105). Messages for another role wait in its outbox and ride on
 * the reply to that role's next poll (11, 53, 86), as frames GameCanvasView.onResponse reads.
 */
final class GameSocial {
    private final GameServer g;
    private final State st;

    GameSocial(GameServer g) {
        this.g = g;
        this.st = g.st;
    }

    void answer(int cmd, Wire.In in, Wire.Out out) throws IOException {
        switch (cmd) {
            case 10: others(in, out); break;
            case 11: position(in, out); break;
            case 47: addFriend(in, out); break;
            case 48: deleteFriend(in, out); break;
            case 49: friends(in, out); break;
            case 50: players(in, out); break;
            case 51: channelChat(in, out); break;
            case 52: privateChat(in, out); break;
            case 53: chatPoll(in, out); break;
            case 69: invite(in, out); break;
            case 70: answerInvite(in, out); break;
            case 71: inviteList(in, out); break;
            case 72: teamInfo(in, out); break;
            case 73: leave(in, out); break;
            case 83: stalls(in, out); break;
            case 81: openStall(in, out); break;
            case 84: stallGoods(in, out); break;
            case 85: buyFromStall(in, out); break;
            case 87: closeStall(in, out); break;
            case 86: salesPoll(in, out); break;
            case 88: viewPlayer(in, out); break;
            case 105: records(in, out); break;
            case 122: rank(in, out); break;
            default: break;
        }
    }

    /** Online roles on a map other than r (at most five, the client's companion slots). */
    private List<State.Role> near(State.Role r, String mapId) {
        List<State.Role> list = new ArrayList<>();
        for (State.Role o : st.roles.values()) {
            if (o != r && o.online() && o.mapId.equals(mapId) && list.size() < 5) list.add(o);
        }
        return list;
    }

    private void playerList(Wire.Out out, List<State.Role> list) {
        out.i(list.size());
        for (State.Role o : list) out.s(o.name).s(o.sex).s(o.job).s(o.area).i(o.x).i(o.y);
    }

    /** 10: user, role, map -> players on the map when it is entered. */
    private void others(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        String mapId = in.str();
        if (r == null) { out.frame(10, GameServer.FAIL); return; }
        playerList(out.frame(10, GameServer.OK), near(r, mapId));
    }

    /** 11: user, role, map, x, y (position poll) -> 12 with the players around, then the outbox. */
    private void position(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        String mapId = in.str();
        int x = in.i32(), y = in.i32();
        if (r == null) { out.frame(12, GameServer.FAIL); return; }
        if (World.map(mapId) != null) r.mapId = mapId;
        r.x = x;
        r.y = y;
        playerList(out.frame(12, GameServer.OK), near(r, r.mapId));
        g.flushOutbox(r, out);
    }

    // ------------------------------------------------------------------ friends

    /** Friend rows: name, level, online (1) or not (0). */
    private void friendList(Wire.Out out, State.Role r) {
        out.i(r.friends.size());
        for (String name : r.friends) {
            State.Role f = st.role(name);
            out.s(name).i(f == null ? 0 : f.level).i(f != null && f.online() ? 1 : 0);
        }
    }

    /** 47: user, role, friend name, x, y -> the new friend row. */
    private void addFriend(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        State.Role f = st.role(in.str());
        if (r == null) { out.frame(47, GameServer.FAIL); return; }
        if (f == null || f == r) { out.frame(47, GameServer.NO_SUCH_USER); return; }
        if (r.friends.contains(f.name) || r.friends.size() >= 5) { out.frame(47, GameServer.FAIL); return; }
        r.friends.add(f.name);
        out.frame(47, GameServer.OK).s(f.name).i(f.level).i(f.online() ? 1 : 0);
    }

    /** 48: user, role, friend name, x, y. */
    private void deleteFriend(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        String name = in.str();
        if (r == null || !r.friends.remove(name)) { out.frame(48, GameServer.FAIL); return; }
        out.frame(48, GameServer.OK);
    }

    /** 49: user, role, x, y -> friend rows. */
    private void friends(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        if (r == null) { out.frame(49, GameServer.FAIL); return; }
        friendList(out.frame(49, GameServer.OK), r);
    }

    /** 50: user, role, map, x, y -> online players on the map: name, level. */
    private void players(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        String mapId = in.str();
        if (r == null) { out.frame(50, GameServer.FAIL); return; }
        List<State.Role> list = new ArrayList<>();
        for (State.Role o : st.roles.values()) if (o != r && o.online() && o.mapId.equals(mapId)) list.add(o);
        out.frame(50, GameServer.OK).i(list.size());
        for (State.Role o : list) out.s(o.name).i(o.level);
    }

    // ------------------------------------------------------------------ chat

    /** Queues a frame for a role's next poll. */
    static void push(State.Role to, Wire.Out frame) { to.outbox.add(frame.bytes()); }

    /**
     * 51: user, role, map, x, y, channel, text. Channel 1 = area (same map), 2 = all. The sender
     * shows its own line; the others get a 51 frame.
     */
    private void channelChat(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        String mapId = in.str();
        in.i32();
        in.i32();
        int channel = in.i32();
        String text = in.str();
        if (r == null) { out.frame(51, GameServer.FAIL); return; }
        for (State.Role o : st.roles.values()) {
            if (o == r || !o.online()) continue;
            boolean reach = channel == 2 || (channel == 1 && o.mapId.equals(mapId));
            if (reach) push(o, new Wire.Out().frame(51, GameServer.OK).i(1).i(channel).s(r.name + "：" + text));
        }
        out.frame(51, GameServer.OK).i(0);
    }

    /** 52: user, role, map, target, x, y, text -> private line to the target. */
    private void privateChat(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        in.str();
        String target = in.str();
        in.i32();
        in.i32();
        String text = in.str();
        if (r == null) { out.frame(52, GameServer.FAIL); return; }
        State.Role t = st.role(target);
        if (t == null) { out.frame(52, GameServer.NO_SUCH_USER); return; }
        if (!t.online()) { out.frame(52, GameServer.OFFLINE); return; }
        push(t, new Wire.Out().frame(52, GameServer.OK).i(1).s(r.name + ">：" + text));
        out.frame(52, GameServer.OK).i(0);
    }

    /** 53: user, role, map, x, y (message poll) -> system lines, then the outbox. */
    private void chatPoll(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        if (r == null) { out.frame(53, GameServer.OK).i(0); return; }
        out.frame(53, GameServer.OK).i(0);
        g.flushOutbox(r, out);
    }

    // ------------------------------------------------------------------ team

    /** First role of the account that is in the world (73 names only the user). */
    private State.Role roleOfUser(String user) {
        State.Account a = st.account(user);
        if (a == null) return null;
        for (State.Role r : a.roles) if (r.inWorld) return r;
        return null;
    }

    /** 69: user, role, map, member -> invite sent (1, member); the member gets 69 (0, inviter). */
    private void invite(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        in.str();
        State.Role m = st.role(in.str());
        if (r == null || m == null || m == r || !m.online() || m.leader != null
                || (r.leader != null && r.leader != r)) { out.frame(69, GameServer.FAIL); return; }
        m.invitedBy = r.name;
        push(m, new Wire.Out().frame(69, GameServer.OK).i(0).s(r.name));
        out.frame(69, GameServer.OK).i(1).s(m.name);
    }

    /** 70: user, role, map, inviter, 1/0 -> joined (or refused) lines for both sides. */
    private void answerInvite(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        in.str();
        State.Role lead = st.role(in.str());
        boolean yes = in.i32() == 1;
        if (r == null || lead == null || !lead.name.equals(r.invitedBy)) { out.frame(70, GameServer.FAIL); return; }
        r.invitedBy = null;
        if (!yes || !lead.online() || r.leader != null) {
            push(lead, new Wire.Out().frame(70, GameServer.OK).i(0).i(1).s(r.name));
            out.frame(70, GameServer.OK).i(0).i(1).s(r.name);
            return;
        }
        if (lead.leader == null) {
            lead.leader = lead;
            lead.team.add(lead);
        }
        for (State.Role o : lead.team) {
            push(o, new Wire.Out().frame(70, GameServer.OK).i(1).i(1).s(r.name));
        }
        r.leader = lead;
        lead.team.add(r);
        out.frame(70, GameServer.OK).i(1).i(1).s(r.name);
    }

    /** 71: user, role, map, "3", x, y -> players nearby who are not in a team. */
    private void inviteList(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        String mapId = in.str();
        if (r == null) { out.frame(71, GameServer.FAIL); return; }
        List<State.Role> list = new ArrayList<>();
        for (State.Role o : near(r, mapId)) if (o.leader == null) list.add(o);
        out.frame(71, GameServer.OK).i(list.size());
        for (State.Role o : list) out.s(o.name).i(o.level);
    }

    /** 72: user, role, map, x, y -> 1 and the members (leader first), or 0 when not in a team. */
    private void teamInfo(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        if (r == null) { out.frame(72, GameServer.FAIL); return; }
        if (r.leader == null) { out.frame(72, GameServer.OK).i(0); return; }
        List<State.Role> team = r.leader.team;
        out.frame(72, GameServer.OK).i(1).i(team.size());
        for (State.Role o : team) out.s(o.name).i(o.level);
    }

    /** 73: user, member -> the member leaves (or is sent away by the leader). */
    private void leave(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = roleOfUser(in.str());
        State.Role m = st.role(in.str());
        if (r == null || m == null || r.leader == null || m.leader != r.leader || (m != r && r.leader != r)) {
            out.frame(73, GameServer.FAIL);
            return;
        }
        if (m != r) push(m, new Wire.Out().frame(73, GameServer.OK).i(1).s(m.name));
        leaveTeam(m);
        // A leader who sends a member away is among those leaveTeam tells; one who leaves hears it here.
        if (m == r) out.frame(73, GameServer.OK).i(1).s(m.name);
        else out.frame(73, GameServer.OK).i(0);
    }

    /** Takes r out of its team; the others hear it (73), and a team left with one role is dissolved (74). */
    void leaveTeam(State.Role r) {
        State.Role lead = r.leader;
        if (lead == null) return;
        lead.team.remove(r);
        r.leader = null;
        for (State.Role o : lead.team) push(o, new Wire.Out().frame(73, GameServer.OK).i(1).s(r.name));
        if (r == lead || lead.team.size() < 2) {
            for (State.Role o : new ArrayList<>(lead.team)) {
                push(o, new Wire.Out().frame(74, GameServer.OK));
                o.leader = null;
            }
            lead.team.clear();
            r.team.clear();
        }
    }

    // ------------------------------------------------------------------ stalls, viewing, lists

    /** 83: user, role, map, x, y -> stalls on the map: owner, stall name. */
    private void stalls(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        String mapId = in.str();
        if (r == null) { out.frame(83, GameServer.FAIL); return; }
        List<State.Role> list = new ArrayList<>();
        for (State.Role o : st.roles.values()) {
            if (o != r && o.online() && o.mapId.equals(mapId) && !o.stall.isEmpty()) list.add(o);
        }
        out.frame(83, GameServer.OK).i(list.size());
        for (State.Role o : list) out.s(o.name).s(o.stallName == null ? o.name : o.stallName);
    }

    /** 81: user, role, map, x, y, stall name, n x (uid, item code, price, count) -> the stall opens. */
    private void openStall(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        in.str();
        in.i32();
        in.i32();
        String name = in.str();
        int n = in.i32();
        List<State.StallOffer> offers = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            long uid = in.i64();
            String code = in.str();
            int price = in.i32(), count = in.i32();
            State.Stack s = r == null ? null : r.stack(uid);
            if (s != null && s.code.equals(code) && price >= 0 && count > 0) {
                offers.add(new State.StallOffer(uid, code, price, Math.min(count, s.num)));
            }
        }
        if (r == null) { out.frame(81, GameServer.OFFLINE); return; }
        if (offers.isEmpty()) { out.frame(81, GameServer.FAIL); return; }
        r.stallName = name;
        r.stall.clear();
        r.stall.addAll(offers);
        out.frame(81, GameServer.OK);
    }

    /** 87: user, role, map, x, y -> the stall closes. */
    private void closeStall(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        if (r == null) { out.frame(87, GameServer.FAIL); return; }
        r.stall.clear();
        r.stallName = null;
        out.frame(87, GameServer.OK);
    }

    /** 84: user, role, map, stall owner, x, y -> the owner's goods: uid, item code, price, count. */
    private void stallGoods(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        in.str();
        State.Role owner = st.role(in.str());
        if (r == null || owner == null || !owner.online()) { out.frame(84, GameServer.OFFLINE); return; }
        out.frame(84, GameServer.OK).i(owner.stall.size());
        for (State.StallOffer o : owner.stall) out.l(o.uid).s(o.code).i(o.price).i(o.amount);
    }

    /** 85: user, role, map, seller, item code, price, quantity, x, y -> bought: uid, item code, price. */
    private void buyFromStall(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        in.str();
        State.Role seller = st.role(in.str());
        String code = in.str();
        int price = in.i32(), qty = in.i32();
        State.StallOffer offer = null;
        if (seller != null) for (State.StallOffer o : seller.stall) if (o.code.equals(code)) offer = o;
        State.Stack stock = offer == null ? null : seller.stack(offer.uid);
        if (r == null || offer == null || stock == null || !seller.online() || qty <= 0 || qty > offer.amount
                || qty > stock.num || price != offer.price || r.money < price * qty) {
            out.frame(85, GameServer.FAIL);
            return;
        }
        r.money -= price * qty;
        seller.money += price * qty;
        State.Stack bought = st.give(r, code, qty);
        st.take(seller, stock, qty);
        offer.amount -= qty;
        if (offer.amount == 0) seller.stall.remove(offer);
        push(seller, new Wire.Out().frame(86, GameServer.OK).i(1).s(r.name).l(offer.uid).s(code).i(-1).i(-1).i(price).i(qty));
        out.frame(85, GameServer.OK).l(bought.uid).s(code).i(price);
    }

    /** 86: user, role, map, x, y (sales poll) -> no new sale in this frame; sales wait in the outbox. */
    private void salesPoll(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        out.frame(86, GameServer.OK).i(0);
        g.flushOutbox(r, out);
    }

    /** 88: user, role, map, target, x, y -> the target's name, level (text, EquipScreen.loadItems parses it), equipped items. */
    private void viewPlayer(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        in.str();
        State.Role t = st.role(in.str());
        if (r == null || t == null || !t.online()) { out.frame(88, GameServer.OFFLINE); return; }
        List<State.Stack> worn = new ArrayList<>();
        for (String slot : t.slots) {
            State.Stack s = t.stack(GameServer.parseLong(slot));
            if (s != null) worn.add(s);
        }
        out.frame(88, GameServer.OK).s(t.name).s(t.level).i(worn.size());
        for (State.Stack s : worn) out.l(s.uid).s(s.code).i(s.randLevel).i(s.level);
    }

    /** 105: user, role, map, x, y -> the role's own records (level-ups, tasks, bets, blessings). */
    private void records(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        if (r == null) { out.frame(105, GameServer.FAIL); return; }
        entries(out.frame(105, GameServer.OK), r.records.subList(0, Math.min(10, r.records.size())));
    }

    /** 122: user, role, map, x, y -> all roles ranked by level, then exp. */
    private void rank(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        if (r == null) { out.frame(122, GameServer.FAIL); return; }
        List<State.Role> all = new ArrayList<>(st.roles.values());
        all.sort((a, b) -> a.level != b.level ? b.level - a.level : b.exp - a.exp);
        List<State.Entry> list = new ArrayList<>();
        for (int i = 0; i < all.size() && i < 10; i++) {
            State.Role o = all.get(i);
            list.add(new State.Entry(o.name, String.valueOf(o.level), String.valueOf(i + 1), o.online() ? "在线" : "离线"));
        }
        entries(out.frame(122, GameServer.OK), list);
    }

    private void entries(Wire.Out out, List<State.Entry> list) {
        out.i(list.size());
        for (State.Entry e : list) out.s(e.name).s(e.value).s(e.time).s(e.note);
    }
}
