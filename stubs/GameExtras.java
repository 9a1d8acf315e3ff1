package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game server's extras: the mobile mall paid in yuanbao (106), the link to the
 * PC game (100 interop list, 117 upload, 119 treasure box, 108/109 pet, 101 async results), the
 * Sky Pass stone game (96, 120, 121, 124) and the blessing (97).
 *
 * Each account is linked to one PC character (reply 100), which has one leopard. Yuanbao start at 0 and
 * change only through StandIns.setYuanbao (a test's call) and mall purchases.
 */
final class GameExtras {
    private final GameServer g;
    private final State st;

    GameExtras(GameServer g) {
        this.g = g;
        this.st = g.st;
    }

    void answer(int cmd, Wire.In in, Wire.Out out) throws IOException {
        switch (cmd) {
            case 96: stake(in, out); break;
            case 97: bless(in, out); break;
            case 100: interopList(in, out); break;
            case 101: asyncPoll(in, out); break;
            case 106: mall(in, out); break;
            case 108: pets(in, out); break;
            case 109: feed(in, out); break;
            case 117: upload(in, out); break;
            case 119: openBox(in, out); break;
            case 120: balance(in, out); break;
            case 121: bet(in, out); break;
            case 124: enterPass(in, out); break;
            default: break;
        }
    }

    // ------------------------------------------------------------------ mall

    /**
     * 106: user, role, map, x, y, uid, type id, item name, goods name, total, n x item name.
     * Status 255 (the client's "元宝数量不足") when the account's yuanbao do not cover the total.
     */
    private void mall(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        in.str();
        in.i32();
        in.i32();
        in.str();
        in.str();
        in.str();
        String goods = in.str();
        int total = in.i32();
        int n = in.i32();
        List<World.ItemDef> wanted = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            World.ItemDef d = World.itemByName(in.str());
            if (d != null) wanted.add(d);
        }
        if (r == null || total < 0) { out.frame(106, 253); return; }
        if (r.account.yuanbao < total) { out.frame(106, 255).s(goods).s("0"); return; }
        r.account.yuanbao -= total;
        out.frame(106, GameServer.OK).s(String.valueOf(wanted.size()));
        for (World.ItemDef d : wanted) {
            State.Stack s = st.give(r, d.code, 1);
            out.s(String.valueOf(s.uid)).s(d.code).s("0").s("0").s("1");
        }
        out.s(goods).s("1");
    }

    // ------------------------------------------------------------------ PC game link

    /** 100: user, role, map, x, y -> the account's linked PC character (owner id, name, server, id). */
    private void interopList(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        if (r == null) { out.frame(100, GameServer.OFFLINE); return; }
        out.frame(100, GameServer.OK).i(1).s(String.valueOf(r.account.userId)).s(r.name).s("传世一区").s("1");
    }

    /** 101: user, role, map, x, y -> waiting results (in the outbox), or status 101 "nothing new". */
    private void asyncPoll(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        if (r == null || r.outbox.isEmpty()) { out.frame(101, GameServer.NOTHING); return; }
        g.flushOutbox(r, out);
    }

    /** Reads the head of a PC-game request (117, 119): user, role, map, x, y, 4 link strings; returns the role. */
    private State.Role linkedRole(Wire.In in) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        in.str();
        in.i32();
        in.i32();
        for (int i = 0; i < 4; i++) in.str();
        return r;
    }

    /**
     * 117: user, role, map, x, y, 4 link strings, item code, slot, amount -> the items go to the PC
     * character; the final "upload done" comes with the next 101 poll (type 114).
     */
    private void upload(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = linkedRole(in);
        String code = in.str();
        in.str();
        int amount = GameServer.parse(in.str(), 0);
        State.Stack s = r == null ? null : r.stackOf(code);
        if (s == null || amount <= 0 || amount > s.num) {
            out.frame(117, GameServer.FAIL).s("0").s(code).s("").s("0").s("0");
            return;
        }
        out.frame(117, GameServer.OK).s(String.valueOf(s.uid)).s(code).s("").s(s.level).s(s.randLevel);
        st.take(r, s, amount);
        GameSocial.push(r, new Wire.Out().frame(101, GameServer.OK).s("114").s("0"));
    }

    /**
     * 119: user, role, map, x, y, 4 link strings, box code, box name, "1" -> opening starts (the
     * keys go too: 2 for the sky book 90, 4/2/1 for the boxes 911/912/913); the prize comes with
     * the next 101 poll (type 115): the sky book gives exp for the PC character (in units of
     * 10000, the client's wheel), a box gives an item (name, count) for the PC character (the
     * client's box lottery, LotteryScreen 2, which draws only for the box codes).
     */
    private void openBox(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = linkedRole(in);
        String box = in.str();
        State.Stack s = r == null ? null : r.stackOf(box);
        if (s == null) { out.frame(119, GameServer.FAIL).s("0").s(box).s("").s("0").s("0"); return; }
        out.frame(119, GameServer.OK).s(String.valueOf(s.uid)).s(box).s("").s(s.level).s(s.randLevel);
        st.take(r, s, 1);
        int keys = box.equals("911") ? 4 : box.equals("912") || box.equals("90") ? 2 : box.equals("913") ? 1 : 0;
        State.Stack key = r.stackOf("951");
        if (key != null && keys > 0) st.take(r, key, Math.min(keys, key.num));
        Wire.Out prize = new Wire.Out().frame(101, GameServer.OK).s("115").s("0");
        if (box.equals("90")) {
            int value = 10000 * (1 + g.random.nextInt(5));
            r.records.add(0, new State.Entry(r.name, String.valueOf(value), GameServer.today(), "天书"));
            prize.s("0").s("").s(String.valueOf(value));
        } else {
            String item = World.item(String.valueOf(401 + g.random.nextInt(6))).name;
            r.records.add(0, new State.Entry(r.name, item, GameServer.today(), "开宝箱"));
            prize.s("1").s("1").s(item).s("1");
        }
        GameSocial.push(r, prize);
    }

    // ------------------------------------------------------------------ leopard (PC game pet)

    /**
     * 108: user, role, map, x, y -> the number of leopards of the linked PC character (one); the
     * list itself follows with the next 101 poll (type 116): 4 link strings, 3 spare strings, then
     * nickname, exp, level, state (饱/饥饿), a spare string.
     */
    private void pets(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        if (r == null) { out.frame(108, GameServer.OFFLINE); return; }
        out.frame(108, GameServer.OK).i(1);
        State.Account a = r.account;
        GameSocial.push(r, new Wire.Out().frame(101, GameServer.OK).s("116").s("1")
                .s(String.valueOf(a.userId)).s(r.name).s("传世一区").s("1").s("").s("").s("")
                .s("小豹").s(String.valueOf(a.petExp)).s(String.valueOf(1 + a.petExp / 100))
                .s(GameServer.today().equals(a.petFedDay) ? "饱" : "饥饿").s(""));
    }

    /**
     * 109: user, role, map, x, y, 4 link strings, "1" -> one leopard food (931) is eaten: the count
     * of the stack before, then (101 type 117) code 0 and the food left; no food -> 255.
     */
    private void feed(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        State.Stack food = r == null ? null : r.stackOf("931");
        if (food == null) { out.frame(109, 255).s("").s("931").s("0").s("").s(""); return; }
        out.frame(109, GameServer.OK).s(String.valueOf(food.uid)).s("931").s(String.valueOf(food.num)).s("").s("");
        st.take(r, food, 1);
        r.account.petExp += 10;
        r.account.petFedDay = GameServer.today();
        GameSocial.push(r, new Wire.Out().frame(101, GameServer.OK).s("117").s("0").s(String.valueOf(food.uid)).s("931")
                .s(String.valueOf(food.num)).s("0").s("0"));
    }

    // ------------------------------------------------------------------ blessing

    /**
     * 97: user, role, map, x, y, 4 empty strings, "831", "" -> all the holy water (831) is taken
     * (HelpScreen says so and drops the stack); the first blessing of a day gives exp, money or a
     * potion, a second one gives one water back (type 3).
     */
    private void bless(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        State.Stack water = r == null ? null : r.stackOf("831");
        if (water == null) return;
        st.take(r, water, water.num);
        if (GameServer.today().equals(r.lastBlessDay)) {
            State.Stack back = new State.Stack(st.newUid(), "831", 1);
            r.items.add(back);
            out.frame(97, GameServer.OK).s("3").s(String.valueOf(back.uid)).s("831").s("1").s("0").s("0");
            return;
        }
        r.lastBlessDay = GameServer.today();
        int pick = g.random.nextInt(3);
        if (pick == 0) {
            int exp = 50 * r.level;
            r.exp += exp;
            out.frame(97, GameServer.OK).s("0").s(String.valueOf(exp));
        } else if (pick == 1) {
            int money = 100 * r.level;
            r.money += money;
            out.frame(97, GameServer.OK).s("2").s(String.valueOf(money));
        } else {
            State.Stack gift = new State.Stack(st.newUid(), "802", 1);
            r.items.add(gift);
            out.frame(97, GameServer.OK).s("1").s(World.item("802").name)
                    .s(String.valueOf(gift.uid)).s("802").s("1").s("0").s("0");
        }
        r.records.add(0, new State.Entry(r.name, "祈福", GameServer.today(), "祈福"));
    }

    // ------------------------------------------------------------------ Sky Pass (stone game)

    /** 124: user, role, map, value -> one stone is the entry fee. */
    private void enterPass(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        if (r == null || r.stones < 1) { out.frame(124, GameServer.FAIL); return; }
        r.stones--;
        out.frame(124, GameServer.OK);
    }

    /** Stones won at stake level i (index 0 = 1 stone). */
    private static final int[] REWARDS = {2, 4, 6, 8, 10};

    /**
     * 96: user, role, map, stake -> per guard of the Sky Pass (monster slot i): the stones it
     * gives, then its fate (0: the guard falls, 1: the role falls; FightScene "902"). Every guard
     * gives the stake's reward; the even slots fall. The stake is taken.
     */
    private void stake(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        in.str();
        int stake = in.i32();
        if (r == null || stake < 1 || stake > REWARDS.length || stake > r.stones) { out.frame(96, GameServer.FAIL); return; }
        r.stones -= stake;
        // the client reports no win of the guard fight (FightScene sends no 16 for "902"): the
        // guess (121) that follows it plays for the stake's reward; a lost fight (16 "2") drops it
        r.pot = REWARDS[stake - 1];
        int guards = World.map("901").monsterKeys.length;
        out.frame(96, GameServer.OK).i(guards);
        for (int i = 0; i < guards; i++) out.i(REWARDS[stake - 1]);
        for (int i = 0; i < guards; i++) out.i(i % 2);
    }

    /**
     * 121: user, role, map, ratio (0 double, 1 even, 2 half), guess (0/1) -> result, won, bonus
     * (won + bonus = the new stone total), bet state.
     */
    private void bet(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        in.str();
        int ratio = in.i32(), guess = in.i32();
        if (r == null) { out.frame(121, GameServer.FAIL); return; }
        int result = g.random.nextInt(2);
        int won = 0;
        if (result == guess) won = ratio == 0 ? r.pot * 2 : ratio == 1 ? r.pot + r.pot / 2 : r.pot + r.pot / 4;
        r.pot = 0;
        r.records.add(0, new State.Entry(r.name, String.valueOf(won), GameServer.today(), "天关"));
        out.frame(121, GameServer.OK).i(result).i(won).i(r.stones).i(result == guess ? 1 : 0);
        r.stones += won;
    }

    /** 120: user, role, map, bet level -> the stone total (an unclaimed pot is added to it). */
    private void balance(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = g.role(in.str(), in.str());
        if (r == null) { out.frame(120, GameServer.FAIL); return; }
        r.stones += r.pot;
        r.pot = 0;
        out.frame(120, GameServer.OK).i(0).i(r.stones);
    }
}
