package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the game servers: the "login server" (POST /MobModule/loginpro?) and the "game
 * server" (POST /MobModule/playing?) share this one handler and one in-memory State. A request is
 * "s8 command, fields"; the reply is one frame "u8 command, u8 status, fields" (see Wire), plus,
 * for the canvas's polls (11, 53, 86, 101), the frames waiting in the role's outbox.
 *
 * This file: log in, roles, entering the world, maps, items, skills, tasks, fights,
 * shops, log out. Social commands are in GameSocial, the mall/interop/stone/blessing ones in
 * GameExtras. Replies follow the client's readers (GameCanvasView.onResponse, GameWorld.read*,
 * LoginForm, LoginScreen2, AccountForm, CharacterSelectScreen).
 */
final class GameServer {
    // Statuses the client tells apart.
    static final int OK = 0, FAIL = 1, WRONG_PASSWORD = 2, WRONG_CREDENTIALS = 3, DELETE_WRONG_PASSWORD = 5,
            EXISTS = 7, OFFLINE = 8, NO_SUCH_USER = 5, ENTER_FAILED = 1, NOTHING = 101;
    // LoginForm's own error table (-2 login).
    static final int LF_WRONG_PASSWORD = 51, LF_NO_USER = 52;

    final State st;
    final int port;
    final Random random = new Random();
    private final GameSocial social;
    private final GameExtras extras;

    GameServer(State st, int port) {
        this.st = st;
        this.port = port;
        this.social = new GameSocial(this);
        this.extras = new GameExtras(this);
    }

    /** Handles one request body and returns the reply body. */
    byte[] handle(byte[] body) throws IOException {
        Wire.In in = new Wire.In(body);
        Wire.Out out = new Wire.Out();
        synchronized (st) {
            int cmd = in.command();
            if (!answer(cmd, in, out)) {
                social.answer(cmd, in, out);
                extras.answer(cmd, in, out);
            }
        }
        return out.bytes();
    }

    /** The identity strings user, role lead most requests. The role must belong to the user (name or id). */
    State.Role role(String user, String roleName) {
        State.Role r = st.role(roleName);
        if (r == null || !(r.account.name.equals(user) || String.valueOf(r.account.userId).equals(user))) return null;
        r.lastSeen = System.currentTimeMillis();
        return r;
    }

    private boolean answer(int cmd, Wire.In in, Wire.Out out) throws IOException {
        switch (cmd) {
            case -2: loginForm(in, out); return true;
            case 3: roleList(in, out); return true;
            case 4: createRole(in, out); return true;
            case 5: deleteRole(in, out); return true;
            case 125: in.str(); out.frame(125, OK); return true;
            case 54: enter(in, out); return true;
            case 118: itemTable(out); return true;
            case 62: mapImage(in, out); return true;
            case 61: mapData(in, out); return true;
            case 9: roleInfo(in, out); return true;
            case 17: items(in, out); return true;
            case 18: skills(in, out); return true;
            case 28: in.str(); in.str(); out.frame(28, OK).blob(World.utf8(World.TASKS)); return true;
            case 32: tasks(in, out); return true;
            case 7: monsterImage(in, out); return true;
            case 56: monsterConfig(in, out); return true;
            case 15: changeMap(in, out); return true;
            case 16: fight(in, out); return true;
            case 21: learnSkill(in, out); return true;
            case 22: levelSkill(in, out); return true;
            case 23: buy(in, out); return true;
            case 24: sell(in, out); return true;
            case 27: useItems(in, out); return true;
            case 30: taskReward(in, out); return true;
            case 31: taskAccept(in, out); return true;
            case 35: saveSkillsAndTasks(in, out); return true;
            case 36: saveEquipment(in, out); return true;
            case 60: spendExp(in, out); return true;
            case 126: logout(in, out); return true;
            default: return false;
        }
    }

    // ------------------------------------------------------------------ accounts

    /** -2 (LoginForm): account, password, treasure pw, code, challenge, "3", version. */
    private void loginForm(Wire.In in, Wire.Out out) throws IOException {
        State.Account a = st.account(in.str());
        String password = in.str();
        if (a == null) { out.frame(-2, LF_NO_USER); return; }
        if (!a.password.equals(password)) { out.frame(-2, LF_WRONG_PASSWORD); return; }
        in.str(); in.str(); in.str(); in.str();
        if (!in.str().equals(st.clientVersion)) { out.frame(-2, OK).i(1); return; }
        out.frame(-2, OK).i(0).s("0").i(1);
        out.s("本地一区").s(host()).s("/MobModule/playing?").i(0);
    }

    /** 3 (LoginScreen2): user, password, server -> role list. */
    private void roleList(Wire.In in, Wire.Out out) throws IOException {
        State.Account a = st.account(in.str());
        String password = in.str();
        if (a == null) { out.frame(3, WRONG_CREDENTIALS); return; }
        if (!password.equals(a.password)) { out.frame(3, WRONG_PASSWORD); return; }
        out.frame(3, OK).i(a.roles.size());
        for (State.Role r : a.roles) out.s(r.name).s(r.level).s(r.job).s(r.sex);
    }

    /** 4 (AccountForm): account, role name, gender, job, "0" -> name, gender, job, level. */
    private void createRole(Wire.In in, Wire.Out out) throws IOException {
        State.Account a = st.account(in.str());
        String name = in.str(), gender = in.str(), job = in.str();
        if (a == null || name.isEmpty() || a.roles.size() >= 2) { out.frame(4, FAIL); return; }
        if (st.role(name) != null) { out.frame(4, EXISTS); return; }
        State.Role r = new State.Role(a, name, gender.equals("1") ? "1" : "2", job.isEmpty() ? "1" : job);
        newRole(r);
        a.roles.add(r);
        st.roles.put(name, r);
        out.frame(4, OK).s(r.name).s(r.sex).s(r.job).s(r.level);
    }

    /** A new role's start: town, level 1, a weapon in hand, two potions and a skill book. */
    private void newRole(State.Role r) {
        r.mapId = World.TOWN;
        r.x = World.TOWN_X;
        r.y = World.TOWN_Y;
        r.maxHp = r.hp = 60;
        r.maxMp = r.mp = 30;
        int[] base = {3, 6, 1, 3, 1, 2, 1, 2};
        System.arraycopy(base, 0, r.stats, 0, 8);
        r.money = 200;
        r.stones = 5;
        r.slots[0] = String.valueOf(st.give(r, "1", 1).uid);
        st.give(r, "801", 2);
        st.give(r, "822", 1);   // a book of a skill the role does not know yet (it knows skill 1)
        r.skills.add(new State.SkillState("1"));
    }

    /** 5 (AccountForm): account, role, password. */
    private void deleteRole(Wire.In in, Wire.Out out) throws IOException {
        State.Account a = st.account(in.str());
        State.Role r = st.role(in.str());
        String password = in.str();
        if (a == null || r == null || r.account != a) { out.frame(5, FAIL); return; }
        if (!a.password.equals(password)) { out.frame(5, DELETE_WRONG_PASSWORD); return; }
        social.leaveTeam(r);
        a.roles.remove(r);
        st.roles.remove(r.name);
        out.frame(5, OK);
    }

    String host() { return "127.0.0.1:" + port; }

    // ------------------------------------------------------------------ entering the world

    /** 54: user, role, level, "3" -> the role's map header. */
    private void enter(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        if (r == null) { out.frame(54, ENTER_FAILED); return; }
        enterWorld(r);
        mapHeader(out.frame(54, OK), r.mapId);
    }

    private void enterWorld(State.Role r) {
        r.inWorld = true;
        r.lastSeen = System.currentTimeMillis();
        r.outbox.clear();
    }

    /** Map header of 54, -3 and 15: id, monster image count, tile image offset, object image offset, name. */
    private void mapHeader(Wire.Out out, String mapId) {
        World.MapDef m = World.map(mapId);
        out.s(m.id).i(m.monsterImages()).i(0).i(World.objectImageOffset()).s(m.name);
    }

    private void itemTable(Wire.Out out) {
        List<byte[]> table = World.itemTable();
        out.frame(118, OK).i(table.size());
        for (byte[] record : table) out.blob(record);
    }

    /** The map a request names, or the role's own map when the name is unknown. */
    private World.MapDef mapOf(String user, String roleName, String mapId) {
        World.MapDef m = World.map(mapId);
        State.Role r = st.role(roleName);
        if (m == null && r != null) m = World.map(r.mapId);
        return m != null ? m : World.map(World.TOWN);
    }

    /** 62: user, role, map, "3" -> both map images in one record. */
    private void mapImage(Wire.In in, Wire.Out out) throws IOException {
        World.MapDef m = mapOf(in.str(), in.str(), in.str());
        out.frame(62, OK).blob(World.mapImages(m));
    }

    /** 61: user, role, map, "3" -> layer, objects, script. */
    private void mapData(Wire.In in, Wire.Out out) throws IOException {
        World.MapDef m = mapOf(in.str(), in.str(), in.str());
        out.frame(61, OK).blob(m.layer()).blob(World.utf8(m.objectText)).blob(World.utf8(m.script));
    }

    /** 9: user, role, map -> the role's full record. */
    private void roleInfo(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        if (r == null) { out.frame(9, FAIL); return; }
        out.frame(9, OK).s(r.name).s(r.sex).s(r.job).s(r.area).i(r.x).i(r.y);
        out.s("").i(0).s("").i(0);
        for (String slot : r.slots) out.s(slot);
        out.i(r.level);
        for (int s : r.stats) out.i(s);
        out.i(r.hp).i(r.maxHp).i(r.mp).i(r.maxMp).i(r.exp).i(r.nextExp()).i(r.money).i(r.maxQili);
    }

    /** 17: carried items, equipped ones included (their uids are the slot codes of reply 9). */
    private void items(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        if (r == null) { out.frame(17, FAIL); return; }
        out.frame(17, OK).i(r.items.size());
        for (State.Stack s : r.items) out.l(s.uid).s(s.code).i(s.randLevel).i(s.level).i(s.num);
    }

    private void skills(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        if (r == null) { out.frame(18, FAIL); return; }
        out.frame(18, OK).i(r.skills.size());
        for (State.SkillState s : r.skills) skill(out, s, true);
    }

    /** Skill layout of 18 (with current exp), 21 and 22 (without). */
    private void skill(Wire.Out out, State.SkillState s, boolean withExp) {
        World.SkillDef d = World.skill(s.id);
        out.s(d.id).i(s.level).s(d.name).i(d.needLevel).i(d.mp + s.level - 1);
        for (int f : d.factors) out.i(f * s.level);
        if (withExp) out.i(s.exp);
        out.i(d.nextExp(s.level));
    }

    /** 32: active tasks (code, flag, value) and finished task codes. */
    private void tasks(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        if (r == null) { out.frame(32, FAIL); return; }
        out.frame(32, OK).i(r.tasks.size());
        for (State.TaskState t : r.tasks) out.s(t.code).i(t.flag).i(t.value);
        out.i(r.doneTasks.size());
        for (String code : r.doneTasks) out.s(code);
    }

    /** 7: user, map, "3", index -> the map's monster sheet. */
    private void monsterImage(Wire.In in, Wire.Out out) throws IOException {
        in.str();
        World.MapDef m = World.map(in.str());
        if (m == null || m.monsterImages() == 0) { out.frame(7, FAIL); return; }
        out.frame(7, OK).blob(World.MONSTER);
    }

    /** 56: user, map, "3" -> monster config and the fight sheet. */
    private void monsterConfig(Wire.In in, Wire.Out out) throws IOException {
        in.str();
        World.MapDef m = World.map(in.str());
        if (m == null || m.monsterImages() == 0) { out.frame(56, FAIL); return; }
        out.frame(56, OK).blob(World.utf8(m.monsterConfig())).blob(World.LIGHT);
    }

    /** 15: user, role, new map, "3", x, y -> the new map's header. */
    private void changeMap(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        String mapId = in.str();
        in.str();
        int x = in.i32(), y = in.i32();
        if (r == null || World.map(mapId) == null) { out.frame(15, FAIL); return; }
        r.mapId = mapId;
        r.x = x;
        r.y = y;
        mapHeader(out.frame(15, OK), mapId);
    }

    // ------------------------------------------------------------------ fights

    /**
     * 16 win: user, role, "1", monster code, hp, mp, n, n x (item code, 1) -> exp, drops, level-up or money.
     * 16 loss: user, role, "2", hp, mp, 0 -> the new exp; the role goes back to town.
     */
    private void fight(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        String kind = in.str();
        if (r == null) { out.frame(16, FAIL); return; }
        if (kind.equals("2")) {
            in.str();                         // hp: the role is healed in town
            int mp = parse(in.str(), r.mp);
            r.mp = Math.max(0, mp);
            r.pot = 0;
            if (r.level > 10) r.exp -= r.exp / 100;
            r.mapId = World.TOWN;
            r.x = World.TOWN_X;
            r.y = World.TOWN_Y;
            r.hp = r.maxHp;
            r.records.add(0, new State.Entry(r.name, "败", today(), "战斗失败"));
            out.frame(16, OK).s("2").i(0).i(r.exp);
            return;
        }
        String code = in.str();
        int hp = parse(in.str(), r.hp), mp = parse(in.str(), r.mp);
        World.MonsterDef m = World.monster(code);
        if (m == null) { out.frame(16, FAIL); return; }
        r.hp = Math.max(1, hp);
        r.mp = Math.max(0, mp);
        List<State.Stack> got = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        int n = in.i32();
        for (int i = 0; i < n; i++) {
            String item = in.str();
            int num = in.i32();
            if (World.knownItem(item) && dropAllowed(r, item)) {
                State.Stack s = st.give(r, item, num);
                got.add(s);
                counts.add(num);
                countTask(r, 4, item);
            }
        }
        countTask(r, 3, m.code);
        r.exp += m.exp;
        int money = r.money + m.gold;
        boolean up = false;
        while (r.exp >= r.nextExp()) {
            levelUp(r);
            up = true;
        }
        r.money = money;
        out.frame(16, OK).s("1").i(m.exp).i(got.size());
        for (int i = 0; i < got.size(); i++) out.l(got.get(i).uid).s(got.get(i).code).i(got.get(i).randLevel).i(counts.get(i));
        if (up) {
            out.s("1").i(r.level);
            for (int s : r.stats) out.i(s);
            out.i(r.hp).i(r.maxHp).i(r.mp).i(r.maxMp).i(r.exp).i(r.nextExp()).i(r.money).i(r.maxQili);
        } else {
            out.s("0").i(r.money);
        }
    }

    /** A dropped item counts only for an active collect task (flag 4) for that item. */
    private boolean dropAllowed(State.Role r, String item) {
        for (State.TaskState t : r.tasks) {
            World.TaskDef d = World.task(t.code);
            if (d != null && d.flag == 4 && d.target.equals(item)) return true;
        }
        return false;
    }

    /** Kill (flag 3) and collect (flag 4) tasks count towards their need. */
    private void countTask(State.Role r, int flag, String target) {
        for (State.TaskState t : r.tasks) {
            World.TaskDef d = World.task(t.code);
            if (d != null && d.flag == flag && d.target.equals(target) && t.value < d.need) t.value++;
        }
    }

    private void levelUp(State.Role r) {
        r.level++;
        int[] gain = {1, 2, 1, 1, 1, 1, 0, 1};
        for (int i = 0; i < 8; i++) r.stats[i] += gain[i];
        r.maxHp += 15;
        r.maxMp += 8;
        r.hp = r.maxHp;
        r.mp = r.maxMp;
        r.records.add(0, new State.Entry(r.name, String.valueOf(r.level), today(), "升级"));
    }

    // ------------------------------------------------------------------ skills

    /** 21: user, role, map, skill name (from the skill book) -> the new skill. */
    private void learnSkill(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        in.str();
        World.SkillDef d = World.skill(in.str());
        if (r == null || d == null || r.skill(d.id) != null || r.level < d.needLevel) { out.frame(21, FAIL); return; }
        State.SkillState s = new State.SkillState(d.id);
        r.skills.add(s);
        skill(out.frame(21, OK), s, false);
    }

    /** 22: user, role, map, skill id -> 0 + the skill one level up, or 1 when it cannot rise (level 5 is the top). */
    private void levelSkill(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        in.str();
        String id = in.str();
        State.SkillState s = r == null ? null : r.skill(id);
        if (s == null) { out.frame(22, FAIL); return; }
        if (s.level >= 5 || r.level < World.skill(id).needLevel + s.level - 1) { out.frame(22, OK).i(1); return; }
        s.level++;
        s.exp = 0;
        skill(out.frame(22, OK).i(0), s, false);
    }

    /** 35: user, role, n x (skill id, exp), m x (task code, flag, [value]). Tasks no longer listed are finished. */
    private void saveSkillsAndTasks(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        if (r == null) { out.frame(35, FAIL); return; }
        int n = in.i32();
        for (int i = 0; i < n; i++) {
            State.SkillState s = r.skill(in.str());
            int exp = in.i32();
            if (s != null) s.exp = exp;
        }
        List<String> listed = new ArrayList<>();
        int m = in.i32();
        for (int i = 0; i < m; i++) {
            String code = in.str();
            int flag = in.i32();
            int value = flag >= 1 && flag <= 4 ? in.i32() : 0;
            listed.add(code);
            State.TaskState t = r.task(code);
            if (t == null && !r.doneTasks.contains(code) && World.task(code) != null) r.tasks.add(t = new State.TaskState(code, flag, 0));
            if (t != null && (flag == 3 || flag == 4)) t.value = Math.max(t.value, value);
        }
        for (State.TaskState t : new ArrayList<>(r.tasks)) {
            if (!listed.contains(t.code)) finishTask(r, t);
        }
        out.frame(35, OK);
    }

    // ------------------------------------------------------------------ tasks

    /** 31: user, role, task code, flag, [1, title, 1] -> the task becomes active. */
    private void taskAccept(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        String code = in.str();
        int flag = in.i32();
        World.TaskDef d = World.task(code);
        if (r == null || d == null) { out.frame(31, FAIL); return; }
        if (r.task(code) == null && !r.doneTasks.contains(code)) r.tasks.add(new State.TaskState(code, flag, 0));
        out.frame(31, OK);
    }

    /**
     * 30: user, role, task code, reward kind, ... -> the task is handed in and rewarded. The reply
     * carries TaskListScreen.handleRewards' result int (2 would be followed by reward items; the
     * catalogue pays money or exp only, so 1).
     */
    private void taskReward(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        String code = in.str();
        State.TaskState t = r == null ? null : r.task(code);
        if (t == null) { out.frame(30, FAIL); return; }
        finishTask(r, t);
        out.frame(30, OK).i(1);
    }

    /** Moves an active task to the finished list; the reward is paid when its goal was reached. */
    private void finishTask(State.Role r, State.TaskState t) {
        r.tasks.remove(t);
        if (!r.doneTasks.contains(t.code)) r.doneTasks.add(t.code);
        World.TaskDef d = World.task(t.code);
        if (d == null || t.value < d.need) return;
        if (d.rewardKind == 1) r.money += d.reward;
        if (d.rewardKind == 2) {
            r.exp += d.reward;
            while (r.exp >= r.nextExp()) levelUp(r);
        }
        if (d.flag == 4) {
            State.Stack s = r.stackOf(d.target);
            if (s != null) st.take(r, s, Math.min(s.num, d.need));
        }
        r.records.add(0, new State.Entry(r.name, t.code, today(), "完成任务"));
    }

    // ------------------------------------------------------------------ items and shops

    /** 23: user, role, map, n x (item code, count) -> cost, n x (uid, code, count). */
    private void buy(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        in.str();
        int n = in.i32();
        List<String> codes = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        int cost = 0;
        for (int i = 0; i < n; i++) {
            String code = in.str();
            int count = in.i32();
            if (!World.knownItem(code) || count <= 0) continue;
            codes.add(code);
            counts.add(count);
            cost += World.item(code).buy() * count;
        }
        if (r == null || cost > r.money) { out.frame(23, FAIL); return; }
        r.money -= cost;
        out.frame(23, OK).i(cost).i(codes.size());
        for (int i = 0; i < codes.size(); i++) {
            State.Stack s = st.give(r, codes.get(i), counts.get(i));
            out.l(s.uid).s(s.code).i(counts.get(i));
        }
    }

    /** 24: user, role, map, n x (uid, count) -> the money received. */
    private void sell(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        in.str();
        int n = in.i32(), gain = 0;
        for (int i = 0; i < n; i++) {
            long uid = in.i64();
            int count = in.i32();
            State.Stack s = r == null ? null : r.stack(uid);
            if (s == null || count <= 0) continue;
            count = Math.min(count, s.num);
            gain += World.item(s.code).sell * count;
            st.take(r, s, count);
        }
        if (r == null) { out.frame(24, FAIL); return; }
        r.money += gain;
        out.frame(24, OK).i(gain);
    }

    /** 27: user, role, map, n x (uid, count): items used up, thrown away or handed in. */
    private void useItems(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        in.str();
        int n = in.i32();
        for (int i = 0; i < n; i++) {
            long uid = in.i64();
            int count = in.i32();
            State.Stack s = r == null ? null : r.stack(uid);
            if (s == null || count <= 0) continue;
            World.ItemDef d = World.item(s.code);
            if (d.hp > 0) r.hp = Math.min(r.maxHp, r.hp + d.hp * count);
            if (d.mp > 0) r.mp = Math.min(r.maxMp, r.mp + d.mp * count);
            st.take(r, s, Math.min(count, s.num));
        }
        out.frame(27, r == null ? FAIL : OK);
    }

    /** 36: user, role, 8 slot codes (uids of the equipped items, "0" for none). */
    private void saveEquipment(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        String[] slots = new String[8];
        for (int i = 0; i < 8; i++) slots[i] = in.str();
        if (r == null) { out.frame(36, FAIL); return; }
        for (int i = 0; i < 8; i++) {
            long uid = parseLong(slots[i]);
            r.slots[i] = uid > 0 && r.stack(uid) != null ? slots[i] : "0";
        }
        out.frame(36, OK);
    }

    /** 60: user, role, amount -> the new exp total (exp spent on an upload). */
    private void spendExp(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        int amount = in.i32();
        if (r == null || amount < 0 || amount > r.exp) { out.frame(60, FAIL); return; }
        r.exp -= amount;
        out.frame(60, OK).s(String.valueOf(r.exp));
    }

    /** 126: user, role -> the role leaves the world (and its team). */
    private void logout(Wire.In in, Wire.Out out) throws IOException {
        State.Role r = role(in.str(), in.str());
        if (r != null) {
            social.leaveTeam(r);
            r.inWorld = false;
            r.stall.clear();
            r.outbox.clear();
        }
        out.frame(126, OK);
    }

    // ------------------------------------------------------------------ helpers

    /** Appends the frames waiting for the role (only to the canvas's poll replies). */
    void flushOutbox(State.Role r, Wire.Out out) {
        if (r == null) return;
        for (byte[] frame : r.outbox) out.append(frame);
        r.outbox.clear();
    }

    static int parse(String s, int fallback) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    static long parseLong(String s) {
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    static String today() { return java.time.LocalDate.now().toString(); }
}
