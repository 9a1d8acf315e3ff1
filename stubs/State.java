package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the servers' account and role database: everything is held in memory and is lost
 * when the stand-ins stop. Shared by the account server (AccountServer) and the game servers
 * (GameServer); callers synchronize on the State object.
 */
final class State {
    /** Account name -> account. */
    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Role name -> role (role names are unique over all accounts). */
    final Map<String, Role> roles = new LinkedHashMap<>();
    /** The client version the login server accepts (LoginForm sends "1.2.20"); another one is told to upgrade. */
    String clientVersion = "1.2.20";
    private long nextUid = 1000;
    private int nextUserId = 10001;

    static final class Account {
        final String name;
        String password;
        final int userId;
        String session;
        /** Mall currency; starts at 0 and is set only by a test (StandIns.setYuanbao). */
        int yuanbao;
        /** The linked PC character's leopard: exp, and the day it was last fed. */
        int petExp;
        String petFedDay;
        final List<Role> roles = new ArrayList<>();

        Account(String name, String password, int userId) {
            this.name = name;
            this.password = password;
            this.userId = userId;
        }
    }

    /** One stack of carried items (equipped ones too: the slot codes hold their uid). */
    static final class Stack {
        final long uid;
        final String code;
        int randLevel;
        int level;
        int num;

        Stack(long uid, String code, int num) {
            this.uid = uid;
            this.code = code;
            this.num = num;
        }
    }

    static final class SkillState {
        final String id;
        int level = 1;
        int exp;

        SkillState(String id) { this.id = id; }
    }

    /** An active task: flag as in the catalogue, value = state (flag 3) or progress (flag 4). */
    static final class TaskState {
        final String code;
        int flag;
        int value;

        TaskState(String code, int flag, int value) {
            this.code = code;
            this.flag = flag;
            this.value = value;
        }
    }

    /** One line of the rank / record lists (replies 122 and 105). */
    static final class Entry {
        final String name, value, time, note;

        Entry(String name, String value, String time, String note) {
            this.name = name;
            this.value = value;
            this.time = time;
            this.note = note;
        }
    }

    /** A stall (摆摊) item on offer, with the buyers' purchases waiting for the owner's poll 86. */
    static final class StallOffer {
        final long uid;
        final String code;
        int price;
        int amount;

        StallOffer(long uid, String code, int price, int amount) {
            this.uid = uid;
            this.code = code;
            this.price = price;
            this.amount = amount;
        }
    }

    static final class Role {
        final Account account;
        final String name;
        final String sex;     // "1" male, "2" female (PlayerSprite.create)
        final String job;
        String area = "1";
        String mapId;
        int x, y;
        int level = 1;
        int exp;
        int hp, maxHp, mp, maxMp;
        int money;
        int maxQili = 100;
        /** Eight base stats: atk min/max, def min/max, magic atk min/max, magic def min/max. */
        final int[] stats = new int[8];
        /** Equipment slot codes (uid as text, "0" = empty): weapon, hat, neck, cloth, 2 hands, 2 rings. */
        final String[] slots = {"0", "0", "0", "0", "0", "0", "0", "0"};
        final List<Stack> items = new ArrayList<>();
        final List<SkillState> skills = new ArrayList<>();
        final List<TaskState> tasks = new ArrayList<>();
        final List<String> doneTasks = new ArrayList<>();
        final List<String> friends = new ArrayList<>();
        final List<Entry> records = new ArrayList<>();
        final List<StallOffer> stall = new ArrayList<>();
        String stallName;
        int stones;
        /** Stones won in the Sky Pass fight, waiting for the bet (121) or the balance (120). */
        int pot;
        String lastBlessDay;
        /** Team: the leader's role (this role when it leads); null when not in a team. */
        Role leader;
        final List<Role> team = new ArrayList<>();
        /** Name of the role that invited this one and waits for the answer (70). */
        String invitedBy;
        /** Frames waiting for this role's next poll (chat, team, stall sales, async results). */
        final List<byte[]> outbox = new ArrayList<>();
        boolean inWorld;
        long lastSeen;

        Role(Account account, String name, String sex, String job) {
            this.account = account;
            this.name = name;
            this.sex = sex;
            this.job = job;
        }

        boolean online() {
            return inWorld && System.currentTimeMillis() - lastSeen < 120_000;
        }

        int nextExp() { return level * level * 100; }

        Stack stack(long uid) {
            for (Stack s : items) if (s.uid == uid) return s;
            return null;
        }

        Stack stackOf(String code) {
            for (Stack s : items) if (s.code.equals(code)) return s;
            return null;
        }

        TaskState task(String code) {
            for (TaskState t : tasks) if (t.code.equals(code)) return t;
            return null;
        }

        SkillState skill(String id) {
            for (SkillState s : skills) if (s.id.equals(id)) return s;
            return null;
        }
    }

    Account account(String name) { return accounts.get(name); }

    Role role(String name) { return roles.get(name); }

    Account addAccount(String name, String password) {
        Account a = new Account(name, password, nextUserId++);
        accounts.put(name, a);
        return a;
    }

    long newUid() { return nextUid++; }

    /** Adds num of code to the role: to the stack with that code, or as a new stack. */
    Stack give(Role r, String code, int num) {
        Stack s = r.stackOf(code);
        if (s == null || World.item(code).equip) {
            s = new Stack(newUid(), code, 0);
            r.items.add(s);
        }
        s.num += num;
        return s;
    }

    /** Takes num from the stack; drops it (and any slot holding it) when it runs out. */
    void take(Role r, Stack s, int num) {
        s.num -= num;
        if (s.num <= 0) {
            r.items.remove(s);
            for (int i = 0; i < 8; i++) {
                if (r.slots[i].equals(String.valueOf(s.uid))) r.slots[i] = "0";
            }
        }
    }
}
