package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stand-in for the game server's data files: the one small world it serves, built in the formats
 * the client parses:
 *  - item table (reply 118): one comma-separated record per code, in ScreenDrawer.codes order;
 *  - maps (replies 54/15, 62, 61): two PNGs with length prefixes, the binary MapLayer record, the
 *    keyed-text object record and the map script (lines ending in CR);
 *  - monster config and images (replies 56, 7), skills (18/21/22), task table (28).
 * Map "1" (town) holds a healer, a shop NPC and a task NPC; an exit joins it to map "11", the
 * field with a monster group (11: a map id whose fight ground FightScene.setup knows). Images are plain coloured PNGs made with javax.imageio.
 */
final class World {
    private World() {}

    static final int TILE = 24;

    // ------------------------------------------------------------------ items

    static final class ItemDef {
        final String code;
        final String name;
        final boolean equip;
        final String useType;
        final int reqLevel;
        final int sell;
        int hp, mp;
        String skill = "";
        final int[] stats = new int[8];

        ItemDef(String code, String name, boolean equip, String useType, int reqLevel, int sell) {
            this.code = code;
            this.name = name;
            this.equip = equip;
            this.useType = useType;
            this.reqLevel = reqLevel;
            this.sell = sell;
        }

        /** Buy price the client shows and the shop charges: four times the sell price. */
        int buy() { return sell * 4; }

        /** The record_item line (EquipRecord or ItemRecord field order). */
        String record() {
            if (equip) {
                StringBuilder b = new StringBuilder();
                b.append("0,0,").append(name).append(',').append(useType).append(",0,").append(reqLevel);
                for (int s : stats) b.append(',').append(s);
                return b.append(',').append(sell).toString();
            }
            return name + "," + useType + ",0," + reqLevel + "," + (skill.isEmpty() ? "0" : skill) + "," + sell + ","
                    + hp + "," + mp + "," + (hp > 0 ? "恢复生命" + hp + "点" : mp > 0 ? "恢复法力" + mp + "点" : skill.isEmpty() ? name : "可学会技能" + skill);
        }
    }

    /** Item codes in the order of the client's code table (ScreenDrawer.codes / UiRenderer.frameIds). */
    static final int[] CODES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
            26, 51, 52, 53, 54, 55, 56, 57, 71, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 401, 402, 403, 404, 405, 406, 411,
            421, 422, 423, 424, 425, 426, 427, 428, 441, 442, 443, 444, 445, 801, 802, 803, 804, 811, 812, 813, 814, 821,
            822, 823, 824, 825, 831, 901, 911, 912, 913, 921, 931, 941, 951, 965, 991, 992, 993, 998, 999, 1001, 1002,
            1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016, 1017, 1018};

    private static final String[] SLOT_NAMES = {"剑", "盔", "项链", "衣", "手镯", "戒指"};
    private static final Map<String, ItemDef> ITEMS = new LinkedHashMap<>();

    private static ItemDef define(int code) {
        String c = String.valueOf(code);
        boolean equipRange = (code >= 1 && code <= 100) || (code >= 201 && code <= 300) || (code >= 401 && code <= 500)
                || (code >= 601 && code <= 700) || (code >= 901 && code <= 965);
        if (code == 90) return new ItemDef(c, "天书", true, "90", 1, 10);
        if (equipRange && code < 900) {
            int tier = code < 51 ? (code - 1) / 6 : code < 400 ? 2 : 3;
            int slot = code < 27 ? Math.min((code - 1) % 6, 5) : (code % 6);
            int req = 1 + tier * 5;
            ItemDef d = new ItemDef(c, (tier + 1) + "级" + SLOT_NAMES[slot], true, String.valueOf(slot + 1), req, 20 + 30 * tier);
            int p = 1 + tier;
            if (slot == 0) { d.stats[0] = 2 * p; d.stats[1] = 4 * p; }
            else if (slot == 5) { d.stats[4] = p; d.stats[5] = 2 * p; }
            else { d.stats[2] = p; d.stats[3] = 2 * p; d.stats[6] = p; d.stats[7] = p; }
            return d;
        }
        if (equipRange) {
            switch (code) {
                // Use types 90-95 are ItemScreen's PC-game goods: 91/92 boxes, 93 leopard food,
                // 94 monster charm, 95 key.
                // (named as ItemScreen's key prompt names them: 911 needs 4 keys, 912 2, 913 1)
                case 911: return new ItemDef(c, "神秘宝箱", true, "91", 1, 5);
                case 912: return new ItemDef(c, "赤金宝箱", true, "91", 1, 10);
                case 913: return new ItemDef(c, "白银宝箱", true, "92", 1, 20);
                case 931: return new ItemDef(c, "豹粮", true, "93", 1, 2);
                case 941: return new ItemDef(c, "降妖符", true, "94", 1, 5);
                case 951: return new ItemDef(c, "钥匙", true, "95", 1, 3);
                default: return new ItemDef(c, "宝物" + code, true, "0", 1, 5);
            }
        }
        ItemDef d;
        if (code >= 801 && code <= 804) {
            d = new ItemDef(c, "金创药" + (code - 800), false, "7", 1, 5 * (code - 800));
            d.hp = 30 * (code - 800);
        } else if (code >= 811 && code <= 814) {
            d = new ItemDef(c, "魔法药" + (code - 810), false, "8", 1, 5 * (code - 810));
            d.mp = 20 * (code - 810);
        } else if (code >= 821 && code <= 825) {
            SkillDef s = SKILLS.get(code - 821);
            d = new ItemDef(c, "技能书:" + s.name, false, "9", s.needLevel, 25);
            d.skill = s.name;
        } else if (code == 831) {
            d = new ItemDef(c, "祈福圣水", false, "0", 1, 10);
        } else if (code >= 991 && code <= 993) {
            d = new ItemDef(c, "经验符" + (code - 990), false, "98", 1, 1);
        } else if (code == 998 || code == 999) {
            d = new ItemDef(c, "传世道具" + (code - 997), false, "99", 1, 1);
        } else {
            d = new ItemDef(c, "任务物品" + (code - 1000), false, "0", 1, 1);
        }
        return d;
    }

    static ItemDef item(String code) {
        ItemDef d = ITEMS.get(code);
        return d != null ? d : ITEMS.get("1001");
    }

    static boolean knownItem(String code) { return ITEMS.containsKey(code); }

    /** Finds an item by its code or, failing that, by its name. */
    static ItemDef itemByName(String nameOrCode) {
        if (ITEMS.containsKey(nameOrCode)) return ITEMS.get(nameOrCode);
        for (ItemDef d : ITEMS.values()) if (d.name.equals(nameOrCode)) return d;
        return null;
    }

    /** Reply 118: every record in code-table order, so record n is the n-th code. */
    static List<byte[]> itemTable() {
        List<byte[]> out = new ArrayList<>();
        for (int code : CODES) out.add(utf8(ITEMS.get(String.valueOf(code)).record()));
        return out;
    }

    // ------------------------------------------------------------------ skills

    static final class SkillDef {
        final String id, name;
        final int needLevel, mp;
        final int[] factors;

        SkillDef(String id, String name, int needLevel, int mp, int... factors) {
            this.id = id;
            this.name = name;
            this.needLevel = needLevel;
            this.mp = mp;
            this.factors = factors;
        }

        /** Uses needed to level up at the given skill level. */
        int nextExp(int level) { return 10 * level; }
    }

    static final List<SkillDef> SKILLS = List.of(
            new SkillDef("1", "烈火剑", 1, 3, 2, 1, 1, 0, 0, 1),
            new SkillDef("2", "雷电术", 1, 5, 0, 0, 1, 2, 1, 1),
            new SkillDef("3", "治愈术", 5, 4, 0, 0, 1, 1, 2, 1),
            new SkillDef("4", "冰咆哮", 8, 8, 0, 0, 1, 3, 2, 1),
            new SkillDef("5", "半月弯刀", 10, 6, 3, 2, 1, 0, 0, 1));

    static {
        for (int code : CODES) ITEMS.put(String.valueOf(code), define(code));
    }

    static SkillDef skill(String idOrName) {
        for (SkillDef s : SKILLS) if (s.id.equals(idOrName) || s.name.equals(idOrName)) return s;
        return null;
    }

    // ------------------------------------------------------------------ monsters

    static final class MonsterDef {
        final String code, name;
        final int level, exp, maxHp, attack, defence, speed, gold;

        MonsterDef(String code, String name, int level, int exp, int maxHp, int attack, int defence, int speed, int gold) {
            this.code = code;
            this.name = name;
            this.level = level;
            this.exp = exp;
            this.maxHp = maxHp;
            this.attack = attack;
            this.defence = defence;
            this.speed = speed;
            this.gold = gold;
        }
    }

    static final MonsterDef DEER = new MonsterDef("11", "鹿", 1, 20, 30, 4, 1, 2, 12);
    /** The Sky Pass guard: its fight is decided by the stake's table (reply 96), not by hits. */
    static final MonsterDef GUARD = new MonsterDef("902", "守卫", 1, 0, 30, 4, 1, 0, 0);

    static MonsterDef monster(String code) { return DEER.code.equals(code) ? DEER : null; }

    // ------------------------------------------------------------------ tasks

    /** Task catalogue (reply 28), keyed text: key=code,kind,[kind],flag,[flag],8 texts,rewardKind,[reward]. */
    static final String TASKS =
            "1=1,1,1,99,3,11,3,0,杀死鹿,除鹿,还没杀够三只鹿,村外的鹿毁了庄稼 请去杀死三只鹿,辛苦了,村长,村长,1,0,2,100\n"
          + "2=2,3,1,4,11,500,1001,2,0,收集鹿角,鹿角,鹿角还不够,请带回两只鹿角,多谢,村长,村长,2,1001,1,150\n"
          // the healer's task needs level 5: a new role is not offered it and hears her own words
          + "3=3,1,5,99,3,11,10,0,杀死鹿,猎鹿,还没杀够十只鹿,去村外杀十只鹿,好身手,医师,医师,3,0,1,200\n";

    /** Catalogue facts the server needs to judge progress: kill/collect targets and rewards. */
    static final class TaskDef {
        final String code;
        final int flag;
        final String target;  // monster code (flag 3) or item code (flag 4)
        final int need;
        final int rewardKind, reward;

        TaskDef(String code, int flag, String target, int need, int rewardKind, int reward) {
            this.code = code;
            this.flag = flag;
            this.target = target;
            this.need = need;
            this.rewardKind = rewardKind;
            this.reward = reward;
        }
    }

    static final List<TaskDef> TASK_DEFS = List.of(
            new TaskDef("1", 3, "11", 3, 2, 100),
            new TaskDef("2", 4, "1001", 2, 1, 150),
            new TaskDef("3", 3, "11", 10, 1, 200));

    static TaskDef task(String code) {
        for (TaskDef t : TASK_DEFS) if (t.code.equals(code)) return t;
        return null;
    }

    // ------------------------------------------------------------------ maps

    static final class MapDef {
        final String id, name;
        final int cols, rows;
        final byte[] ground, objects;
        final String objectText;
        final String script;
        final String[] monsterKeys;   // monster config lines (empty: no monster group)

        MapDef(String id, String name, int cols, int rows, String objectText, String script, String... monsterKeys) {
            this.id = id;
            this.name = name;
            this.cols = cols;
            this.rows = rows;
            this.ground = new byte[cols * rows];
            this.objects = new byte[cols * rows];
            this.objectText = objectText;
            this.script = script;
            this.monsterKeys = monsterKeys;
        }

        void ground(int c, int r, int tile) { ground[r * cols + c] = (byte) tile; }

        void object(int c, int r, int tile) { objects[r * cols + c] = (byte) tile; }

        /** record_map rec 2: s16 cols, s16 rows, ground cells, object cells. */
        byte[] layer() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            try {
                d.writeShort(cols);
                d.writeShort(rows);
                d.write(ground);
                d.write(objects);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return b.toByteArray();
        }

        /** Monster config (reply 56 rec 1) in RecordParser keyed text. */
        String monsterConfig() {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < monsterKeys.length; i++) b.append(i + 1).append('=').append(monsterKeys[i]).append('\n');
            return b.toString();
        }

        int monsterImages() { return monsterKeys.length == 0 ? 0 : 1; }
    }

    /** Town spawn; also where a lost fight sends the role back (GameCanvasView.exitFight: map 1, 312, 264). */
    static final String TOWN = "1";
    static final int TOWN_X = 312, TOWN_Y = 264;

    static final Map<String, MapDef> MAPS = new LinkedHashMap<>();

    static {
        // Town: walls round the edge, a pond, three NPCs and an exit (point 41) on the east side.
        // Point tiles are compared with player tile + 2 (PlayerSprite), hence the +2 below.
        MapDef town = new MapDef(TOWN, "新手村", 20, 16,
                "1=6,6,医师,5,4,受伤了就来找我,48,48\n"
              + "2=1,1,铁匠,9,4,要买兵器吗,48,48\n"
              + "3=7,7,村长,13,4,村外不太平,48,48\n"
              // the PC-game NPCs (PlayerSprite contact codes): Sky Pass 1001, prop upload 5, blessing 2007
              + "4=1001,1001,天关使者,8,13,进天关试试运气,48,48\n"
              + "5=5,5,传世老兵,13,13,道具经验可上传,48,48\n"
              + "6=2007,2007,祈福仙子,17,13,祈福得好礼,48,48\n"
              // the exit is column 17, a whole tile before the wall: walking right along row 8 in
              // steps of 4 or 5 pixels lands in it from any x (column 18 is cleared at x = 432 only)
              + "41=" + (17 + 2) + "," + (8 + 2) + "\n",
                "[41]\rloadmap(11,48,192)\rreturn\r");
        MapDef field = new MapDef("11", "村外", 20, 16,
                "41=" + (1 + 2) + "," + (8 + 2) + "\n",
                // town column 16, beside its exit, behind a script condition that holds
                "[41]\rif(ten greater 5)\r{\rloadmap(1,384,192)\r}\rreturn\r",
                monsterLine(8, 4), monsterLine(12, 6), monsterLine(10, 11), monsterLine(15, 9));
        // Sky Pass (天关, reached only through the Sky Pass NPC: 152 to 901 at 240,120): the stake NPC
        // (object code 901) and two guards (monster code 902, they do not move).
        MapDef pass = new MapDef("901", "天关", 20, 16,
                "1=901,901,天关守将,10,2,下注吧,48,48\n",
                "",
                monsterLine(GUARD, 6, 9), monsterLine(GUARD, 14, 9));
        for (MapDef m : new MapDef[] {town, field, pass}) {
            for (int r = 0; r < m.rows; r++) {
                for (int c = 0; c < m.cols; c++) {
                    m.ground(c, r, m == town ? 1 + (c + r) % 2 : 3);
                    if (r == 0 || c == 0 || r == m.rows - 1 || c == m.cols - 1) m.object(c, r, 2);
                }
            }
            MAPS.put(m.id, m);
        }
        for (int c = 3; c <= 6; c++) town.object(c, 11, 3);   // pond
        town.object(16, 12, 1);                                // trees
        town.object(4, 13, 1);
        field.object(5, 5, 1);
        field.object(14, 12, 1);
    }

    private static String monsterLine(int tileX, int tileY) {
        return monsterLine(DEER, tileX, tileY);
    }

    private static String monsterLine(MonsterDef m, int tileX, int tileY) {
        return m.code + "," + m.level + ",32,32," + m.exp + "," + tileX + "," + tileY + "," + m.name + "," + m.maxHp + ","
                + m.attack + "," + m.defence + "," + m.speed + "," + m.gold + ",1";
    }

    static MapDef map(String id) { return MAPS.get(id); }

    /** record_map rec 1: tile image then object image, each as int32 length + PNG. */
    static byte[] mapImages(MapDef m) {
        return concat(lengthPrefixed(TILES), lengthPrefixed(OBJECTS));
    }

    /** Byte offset of the object image in mapImages (the 54/15 reply's fourth field). */
    static int objectImageOffset() { return 4 + TILES.length; }

    // ------------------------------------------------------------------ images

    /** Ground tiles 1 grass, 2 light grass, 3 field, 4 floor; 5-10 more for the fight ground of maps 11-30 (FightScene.setup). */
    static final byte[] TILES = strip(TILE, TILE, new Color(60, 140, 60), new Color(80, 160, 70), new Color(150, 130, 70),
            new Color(170, 160, 140), new Color(120, 110, 60), new Color(130, 120, 70), new Color(140, 130, 80),
            new Color(100, 150, 60), new Color(90, 130, 50), new Color(110, 140, 70));
    /** Object tiles 1 tree, 2 wall, 3 water; 4-7 more (stones, bushes) for the fight ground of maps 11-30; 8-21 (rocks) for the Sky Pass (901). */
    static final byte[] OBJECTS = strip(TILE, TILE, new Color(20, 90, 30), new Color(110, 100, 90), new Color(40, 80, 200),
            new Color(120, 120, 120), new Color(100, 100, 100), new Color(30, 100, 40), new Color(40, 110, 50),
            new Color(90, 80, 70), new Color(95, 85, 75), new Color(100, 90, 80), new Color(105, 95, 85), new Color(110, 100, 90),
            new Color(115, 105, 95), new Color(120, 110, 100), new Color(125, 115, 105), new Color(130, 120, 110),
            new Color(135, 125, 115), new Color(140, 130, 120), new Color(145, 135, 125), new Color(150, 140, 130),
            new Color(155, 145, 135));
    /** Monster sheet (reply 7): 24 frames of 32x32; fight sheet ("light", reply 56 rec 2). */
    static final byte[] MONSTER = sheet(32, 32, 6, 4, new Color(140, 90, 40));
    static final byte[] LIGHT = sheet(48, 44, 4, 4, new Color(230, 200, 60));

    /** One row of solid tiles, one per colour. */
    private static byte[] strip(int w, int h, Color... colors) {
        BufferedImage img = new BufferedImage(w * colors.length, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            g.fillRect(i * w, 0, w, h);
            g.setColor(colors[i].darker());
            g.drawRect(i * w, 0, w - 1, h - 1);
        }
        g.dispose();
        return png(img);
    }

    /** A cols x rows sheet of frames: a filled figure on a transparent ground, shifted per frame. */
    private static byte[] sheet(int w, int h, int cols, int rows, Color c) {
        BufferedImage img = new BufferedImage(w * cols, h * rows, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int r = 0; r < rows; r++) {
            for (int k = 0; k < cols; k++) {
                int x = k * w, y = r * h, shift = (k + r) % 2;
                g.setColor(c);
                g.fillOval(x + w / 4, y + shift, w / 2, h / 3);
                g.fillRect(x + w / 4, y + h / 3, w / 2, h / 2 - shift);
                g.setColor(c.darker());
                g.drawRect(x + w / 4, y + h / 3, w / 2 - 1, h / 2 - 1 - shift);
            }
        }
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            return b.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // ------------------------------------------------------------------ helpers

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static byte[] lengthPrefixed(byte[] b) {
        byte[] out = new byte[4 + b.length];
        out[0] = (byte) (b.length >>> 24);
        out[1] = (byte) (b.length >>> 16);
        out[2] = (byte) (b.length >>> 8);
        out[3] = (byte) b.length;
        System.arraycopy(b, 0, out, 4, b.length);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
