/*
 * Keeps the one live game world: the player, the map's NPCs and shop spots, a shared monster
 * sprite group, five companion slots and the viewport that paint draws through. The read methods
 * decode server packets field by field into the player's bag (items), equipped list (obstacles),
 * skills (events) and quests (questList, routeNodes, pending), while the send and build methods
 * queue PacketWriter payloads on CommandQueue. Map data comes from RecordFile stores through
 * loadMap, loadMapObjects, loadBugRecords and loadQuests, some of which also set client.gameStage
 * or queue follow-up commands. Four int flags let readCompanionList, onExit and syncWait wait for
 * each other and for paint.
 */
package app.game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.command.CommandQueue;
import app.config.GameConfig;
import game.client.res.ImageCache;
import game.client.store.RecordFile;
import app.config.UiRenderer;
import app.game.entity.EquipRecord;
import app.game.entity.ItemRecord;
import app.game.entity.Record;
import app.game.entity.Skill;
import app.net.PacketReader;
import app.net.PacketWriter;
import app.script.CommandScript;
import app.script.RecordParser;
import prirevel.GameCanvasView;

public class GameWorld {
    // True once the monster records have been read.
    public static boolean loaded = false;
    // Busy flags used to keep the network, paint and tick threads from overlapping.
    int companionBusy;
    /**
     * Raised by onExit after its update pass and its wait. readCompanionList and syncWait wait on
     * it, and paint checks it.
     */
    int tickBusy;
    /**
     * Raised by syncWait. readCompanionList and onExit wait on it, and paint checks it. resetLocks
     * does not touch this one.
     */
    int syncBusy;
    /**
     * Raised in paint only when the other three flags are clear. readCompanionList, onExit and
     * syncWait all wait on it.
     */
    int paintBusy;
    /**
     * When set, the next onExit returns right after the player has handled its key and clears the
     * flag. The monster and companion updates and the tick flag are skipped for that tick.
     */
    public boolean needsReload;
    /**
     * Set by readExpPacket when a looted quest item brings a collect quest to its needed count.
     * The same call opens the task dialog and clears the flag. While screenState is 2 or
     * logoutState is not negative, the flag stays set for a later packet.
     */
    public boolean hasNewQuest;
    /**
     * Set whenever the bag holds more than 20 items after a loot or a reward. Only readExpPacket
     * acts on it: it turns the flag into client.subState 28 with bagFull set, and hasNewQuest
     * takes priority over it.
     */
    public boolean hasPendingLevelUp;
    /**
     * Replaced with an empty Vector by each loadBugRecords and dropped by reloadMap and release.
     * The player's learned skills are kept in player.events, not here.
     */
    public Vector skillList;
    /**
     * One BugbearSprite stands in for every monster of the map. It has per-index arrays for
     * positions, states and frames, and single fields for stats that the whole group shares. Its
     * label comes from field 0 of the monster records. The value "902" turns off the monster
     * updates in onExit, sends readExpPacket down its non-win path, and enables the marker in
     * paint.
     */
    public BugbearSprite monsterGroup;
    /**
     * Filled by loadMapObjects with ShopItem entries from keys 41 to 59 of map record 3. Each
     * entry holds tile and pixel coordinates only.
     */
    public Vector npcList;
    /**
     * Built by loadMap from map record 2. It is released before every rebuild and by release.
     */
    private MapLayer mapLayer;
    /**
     * Loaded the first time drawRoleInfo runs and kept after that. It stays null if the resource
     * cannot be read.
     */
    private Image backgroundImage;
    /**
     * Loaded again by every loadMap. paint draws its top-left 19 by 13 pixel region over the
     * monster at BugbearSprite.foundIndex.
     */
    private Image markerImage;
    /**
     * Created by getInstance on first use and cleared by destroy.
     */
    private static GameWorld instance = null;
    /**
     * Set through setClient. Almost every loader and packet method reads the user, role and map
     * names from it, so it must be set before any of them runs.
     */
    public GameCanvasView client = null;
    /**
     * World size in pixels, set by setViewSize. scrollCamera keeps the viewport inside it.
     */
    private int worldHeight;
    private int worldWidth;
    /**
     * Rebuilt by every readPlayerInfo. Several stat fields hold values other than their names say:
     * attackPower and defense hold min and max attack; drops, bulletCount, coins and hits hold the
     * magic attack and magic defence pairs; maxRange holds money and money holds max qili; mode is
     * the level; score and stage are current and next exp.
     */
    public PlayerSprite player;
    /**
     * NpcSprite entries from keys 1 to 20 of map record 3, drawn with their names. The monsters
     * that fight are kept in monsterGroup, not here.
     */
    public Vector monsters;
    /**
     * Five-slot controller for the other roles on the map. readRoleList or readCompanionList
     * creates it on first use, and later packets refill its slots.
     */
    public SpriteController companionGroup;
    String reservedLabel;
    String reservedCode;
    /**
     * The strE text of the last collect quest that a loot advanced. readExpPacket passes it to the
     * task dialog it opens.
     */
    public String lastQuestName;
    /**
     * Quest catalogue from record_task_cfg. readQuestUpdate moves started quests out to
     * player.routeNodes and finished ones to player.pending, so what stays here are the quests not
     * yet taken. It is null until loadQuests runs, and clearOnLevelMilestone sets it back to null
     * so that loadMap asks for it again.
     */
    public Vector questList;
    // Slot indexes of monsters beaten in a fight, woken again one by one by the canvas.
    public Vector defeatedMonsters = new Vector();
    /**
     * Viewport size in pixels, set by setViewport. loadMap uses 176 by 220.
     */
    private int viewHeight;
    private int viewWidth;
    /**
     * Top-left corner of the viewport in world pixels. paint translates by its negative, and
     * drawRoleInfo anchors its panel to it.
     */
    public int viewportX;
    public int viewportY;

    /**
     * Private, so getInstance is the only way to build the world. Every reference starts null and
     * every flag starts clear.
     */
    private GameWorld() {
        this.markerImage = null;
        this.mapLayer = null;
        this.worldWidth = 0;
        this.worldHeight = 0;
        this.viewportX = 0;
        this.viewportY = 0;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.monsters = null;
        this.npcList = null;
        this.questList = null;
        this.skillList = null;
        this.player = null;
        this.reservedLabel = null;
        this.reservedCode = null;
        this.backgroundImage = null;
        this.hasNewQuest = false;
        this.lastQuestName = null;
        this.hasPendingLevelUp = false;
        this.needsReload = false;
        this.companionBusy = 0;
        this.tickBusy = 0;
        this.syncBusy = 0;
        this.paintBusy = 0;
    }

    /**
     * Fills one companion slot from a roster entry. Target and home both take the given point. The
     * current position jumps there only while it is still (0, 0), so a slot that is already placed
     * keeps its position and walks to the new target. The areaCode goes into the label shared by
     * the whole group, so the last entry added decides its value.
     */
    private void addCompanion(String name, String sex, String job, String areaCode, int x, int y, int slot) {
        this.companionGroup.names[slot] = name;
        this.companionGroup.labels[slot] = sex;
        this.companionGroup.texts[slot] = job;
        this.companionGroup.label = areaCode;
        this.companionGroup.targetX[slot] = x;
        this.companionGroup.targetY[slot] = y;
        this.companionGroup.homeX[slot] = this.companionGroup.targetX[slot];
        this.companionGroup.homeY[slot] = this.companionGroup.targetY[slot];
        if (this.companionGroup.posX[slot] == 0 && this.companionGroup.posY[slot] == 0) {
            this.companionGroup.posX[slot] = this.companionGroup.targetX[slot];
            this.companionGroup.posY[slot] = this.companionGroup.targetY[slot];
        }
        // Places the shared active sprite as well. paint moves it again for each slot before
        // drawing.
        this.companionGroup.activeSprite.setPosition(x, y);
        this.companionGroup.active[slot] = true;
        this.companionGroup.horizontalFirst[slot] = false;
    }

    /**
     * Adds the eight stat slots of one equipped item onto the player: slot five to min attack, two
     * to max attack, seven and three to the defence pair, and nine, four, eight and six to the
     * magic pairs. The casts require the record passed in to be an EquipRecord.
     */
    private void addEquipBonus(Record item) {
        this.player.attackPower += ((EquipRecord) item).getSlotFive();
        this.player.defense += ((EquipRecord) item).getSlotTwo();
        this.player.minDefence += ((EquipRecord) item).getSlotSeven();
        this.player.maxDefence += ((EquipRecord) item).getSlotThree();
        this.player.drops += ((EquipRecord) item).getSlotNine();
        this.player.bulletCount += ((EquipRecord) item).getSlotFour();
        this.player.coins += ((EquipRecord) item).getSlotEight();
        this.player.hits += ((EquipRecord) item).getSlotSix();
    }

    /**
     * Walks the equipped list (player.obstacles). For each of the eight equipment codes, it adds
     * the bonus of the first entry whose serial matches that code. The local flags make each code
     * count once, yet one entry can count for two codes. With code7 equal to code8, the first
     * matching ring passes both checks and is added twice, and the second copy that equipOrStore
     * placed then matches neither. Bonuses go on top of the current stats, so both level-up paths
     * reset every stat just before calling this.
     */
    public void applyEquipBonuses() {
        int attackBonus = 0;
        int dodgeAdd = 0;
        int hitAdd = 0;
        int mattackBonus = 0;
        int mdefenceBonus = 0;
        int maxDef = 0;
        int ring1Done = 0;
        int ring2Done = 0;
        int count = this.player.obstacles.size();
        int index = 0;
        while (true) {
            // Returns once every equipped entry has been checked. An empty list adds nothing and
            // leaves the stats unchanged.
            if (index >= count) {
                return;
            } else {
                Record entry = (Record) this.player.obstacles.elementAt(index);
                // The serial is turned into decimal text because the equipment codes arrive from
                // the packet as strings.
                String content = String.valueOf(entry.getTimeStamp());
                if (attackBonus == 0 && content.equals(this.player.code1)) {
                    this.addEquipBonus(entry);
                    attackBonus = 1;
                }
                if (dodgeAdd == 0 && content.equals(this.player.code2)) {
                    this.addEquipBonus(entry);
                    dodgeAdd = 1;
                }
                if (hitAdd == 0 && content.equals(this.player.code3)) {
                    this.addEquipBonus(entry);
                    hitAdd = 1;
                }
                if (mattackBonus == 0 && content.equals(this.player.code4)) {
                    this.addEquipBonus(entry);
                    mattackBonus = 1;
                }
                if (mdefenceBonus == 0 && content.equals(this.player.code5)) {
                    this.addEquipBonus(entry);
                    mdefenceBonus = 1;
                }
                if (maxDef == 0 && content.equals(this.player.code6)) {
                    this.addEquipBonus(entry);
                    maxDef = 1;
                }
                if (ring1Done == 0 && content.equals(this.player.code7)) {
                    this.addEquipBonus(entry);
                    ring1Done = 1;
                }
                if (ring2Done == 0 && content.equals(this.player.code8)) {
                    this.addEquipBonus(entry);
                    ring2Done = 1;
                }
                ++index;
            }
        }
    }

    public void release() {
        // Drops every world reference so that the next login starts from scratch. Unlike
        // reloadMap, it also drops the player and the companions and releases the map layer.
        // questList and defeatedMonsters keep their contents.
        if (this.monsters != null) {
            this.monsters.removeAllElements();
            this.monsters = null;
        }
        if (this.npcList != null) {
            this.npcList.removeAllElements();
            this.npcList = null;
        }
        if (this.monsterGroup != null) {
            this.monsterGroup = null;
        }
        if (this.companionGroup != null) {
            this.companionGroup = null;
        }
        if (this.player != null) {
            this.player = null;
        }
        if (this.skillList != null) {
            this.skillList = null;
        }
        if (this.mapLayer != null) {
            this.mapLayer.release();
            this.mapLayer = null;
        }
    }

    /**
     * Calls release on the current instance, so getInstance must have run since the last destroy.
     * The next getInstance then builds a fresh world with every field back at its start value.
     */
    public static void destroy() {
        GameWorld.instance.release();
        GameWorld.instance = null;
    }

    /**
     * Blocks the calling thread until paint, the companion reader and the tick are all idle,
     * polling every 10 ms. An interrupted sleep is swallowed and the loop simply checks again.
     */
    public void syncWait() {
        while (this.paintBusy == 1 || this.companionBusy == 1 || this.tickBusy == 1) {
            try {
                Thread.currentThread();
                Thread.sleep(10L);
                continue;
            } catch (Exception e) {
            }
        }
        this.syncBusy = 1;
        this.syncBusy = 0;
    }

    /**
     * Deletes the cached stores so loadBugRecords reads only fresh data. It sends command 7 for
     * each index from 1 to monsterImageCount inclusive, then 56. Example: monsterImageCount 3
     * sends "1", "2", "3". With monsterImageCount <= 0 it ends loading at once with the same state
     * loadBugRecords sets.
     */
    public void requestMonsterData() {
        if (this.client.monsterImageCount > 0) {
            // Both stores are deleted before any request is queued, so loadBugRecords cannot read
            // a record left over from an earlier load.
            RecordFile.delete("record_bug_img");
            RecordFile.delete("record_bug_cfg");
            int recordIndex = 1;
            while (recordIndex <= this.client.monsterImageCount) {
                String indexText = String.valueOf(recordIndex);
                CommandQueue.getInstance().enqueue(7, this.client.userName, this.client.mapId, "3", indexText, null, null, this.client);
                recordIndex++;
            }
            // Queued after every image request, so it sits behind them in the queue.
            CommandQueue.getInstance().enqueue(56, this.client.userName, this.client.mapId, "3", null, null, null, this.client);
        } else {
            // Stage 2 and this message are what loadBugRecords sets on success, so a map without
            // monster images counts as a finished load.
            this.client.gameStage = 2;
            this.client.addMessage("\u6e38\u620f\u6570\u636e\u52a0\u8f7d\u7ed3\u675f");
        }
    }

    /**
     * Draws the role sheet as a panel 40 pixels in from the viewport corner. Text sits in two
     * columns at x 45 and 130 from the viewport, one row every 20 pixels. The first column runs
     * from y 60 to 180 and the second from y 80 to 180. The clip set here is not put back by this
     * method; paint restores the caller's saved clip at its end.
     */
    private void drawRoleInfo(Graphics g) {
        String roleName = this.player.tagName;
        String roleSex = this.player.mode2;
        String roleJob = this.player.skinName;
        String mapName = this.client.mapId;
        int level = this.player.mode;
        int minAttack = this.player.attackPower;
        int maxAttack = this.player.defense;
        int minDefence = this.player.minDefence;
        int maxDefence = this.player.maxDefence;
        int hp = this.player.hp;
        int maxHp = this.player.maxHp;
        int mp = this.player.mp;
        int maxMp = this.player.maxMp;
        if (this.backgroundImage == null) {
            try {
                this.backgroundImage = Image.createImage("/res/bg.png");
            } catch (IOException e) {
            }
        }
        // The clip and the 162-pixel blue outline start one pixel before the image at (40, 40), so
        // the border frames the background.
        g.setClip(40 + this.viewportX - 1, 40 + this.viewportY - 1, 163, 163);
        g.drawImage(this.backgroundImage, 40 + this.viewportX, 40 + this.viewportY, 0);
        g.setColor(0, 0, 255);
        g.drawRect(40 + this.viewportX - 1, 40 + this.viewportY - 1, 162, 162);
        String regionLabel = null;
        String sexLabel;
        // Sex and job arrive as text codes. "1" picks the first label and any other value picks
        // the second.
        if (roleSex.equals("1")) {
            sexLabel = "\u7537";
        } else {
            sexLabel = "\u5973";
        }
        String jobLabel;
        if (roleJob.equals("1")) {
            jobLabel = "\u6218\u58eb";
        } else {
            jobLabel = "\u6cd5\u5e08";
        }
        // Only map ids "1" and "11" have a region name. For any other id regionLabel stays null,
        // and string concatenation prints it as "null".
        if (mapName.equals("1")) {
            regionLabel = "\u843d\u971e\u6751";
        } else if (mapName.equals("11")) {
            regionLabel = "\u843d\u971e\u5c9b";
        }
        g.setColor(255, 0, 0);
        g.drawString("\u89d2\u8272\u540d\u79f0: " + roleName, 45 + this.viewportX, 60 + this.viewportY, 0);
        g.drawString("\u89d2\u8272\u6027\u522b: " + sexLabel, 45 + this.viewportX, 80 + this.viewportY, 0);
        g.drawString("\u89d2\u8272\u804c\u4e1a: " + jobLabel, 45 + this.viewportX, 100 + this.viewportY, 0);
        g.drawString("\u89d2\u8272\u533a\u57df: " + regionLabel, 45 + this.viewportX, 120 + this.viewportY, 0);
        g.drawString("\u7b49\u7ea7: " + level, 45 + this.viewportX, 140 + this.viewportY, 0);
        g.drawString("\u6700\u5c0f\u653b\u51fb: " + minAttack, 45 + this.viewportX, 160 + this.viewportY, 0);
        g.drawString("\u6700\u5927\u653b\u51fb: " + maxAttack, 45 + this.viewportX, 180 + this.viewportY, 0);
        g.drawString("\u6700\u5c0f\u9632\u5fa1: " + minDefence, 130 + this.viewportX, 80 + this.viewportY, 0);
        g.drawString("\u6700\u5927\u9632\u5fa1: " + maxDefence, 130 + this.viewportX, 100 + this.viewportY, 0);
        g.drawString("\u5f53\u524d\u751f\u547d\u503c: " + hp, 130 + this.viewportX, 120 + this.viewportY, 0);
        g.drawString("\u6700\u5927\u751f\u547d\u503c: " + maxHp, 130 + this.viewportX, 140 + this.viewportY, 0);
        g.drawString("\u5f53\u524d\u9b54\u6cd5\u503c: " + mp, 130 + this.viewportX, 160 + this.viewportY, 0);
        g.drawString("\u6700\u5927\u9b54\u6cd5\u503c: " + maxMp, 130 + this.viewportX, 180 + this.viewportY, 0);
    }

    /**
     * Clears the lists tied to the map and rebuilds through loadMap. The player, the companions
     * and the quest catalogue are kept. loadMap releases the old map layer itself, so it is not
     * touched here.
     */
    public void reloadMap() {
        if (this.monsters != null) {
            this.monsters.removeAllElements();
            this.monsters = null;
        }
        if (this.npcList != null) {
            this.npcList.removeAllElements();
            this.npcList = null;
        }
        if (this.monsterGroup != null) {
            this.monsterGroup = null;
            // Its slots waiting to respawn go with it (GameCanvasView.processRespawn wakes them).
            this.defeatedMonsters.removeAllElements();
        }
        if (this.skillList != null) {
            this.skillList.removeAllElements();
            this.skillList = null;
        }
        this.loadMap();
        // loadMap has already unlocked input, so this second unlock only repeats that state.
        this.player.unlockInput();
    }

    /**
     * Creates the shared world lazily. Many methods reach the player and client through this
     * accessor rather than through this, so only one instance may exist at a time.
     */
    public static GameWorld getInstance() {
        if (GameWorld.instance == null) {
            GameWorld.instance = new GameWorld();
        }
        return GameWorld.instance;
    }

    /**
     * Converts world coordinates to viewport-relative ones; scrollCamera compares the results with
     * half the view size.
     */
    private int toViewX(int x) {
        return x - this.viewportX;
    }

    private int toViewY(int y) {
        return y - this.viewportY;
    }

    /**
     * Linear search of the five companion slots by name. It returns the slot as a byte, or -1 when
     * no slot holds that name. companionGroup must already exist.
     */
    private byte findCompanion(String name) {
        for (int slot = 0; slot < 5; slot++) {
            if (this.companionGroup.names[slot] != null && this.companionGroup.names[slot].equals(name)) {
                return (byte) slot;
            }
        }
        return -1;
    }

    /**
     * Order matters: the old layer is released before the new one is built. Record 1 holds both
     * images, at byte offsets client.tileImageOffset and client.objectImageOffset. Record 2 holds
     * layer data and record 4 the script; record 3 is read by loadMapObjects.
     */
    public void loadMap() {
        this.markerImage = UiRenderer.getInstance().loadImageChecked("/res/bin/xiao.png", 0);
        // Stage 0 while the map loads; the client's auto-move direction is reset as well.
        this.client.gameStage = 0;
        GameWorld.getInstance().client.autoMoveDir = 0;
        long tileOffset = this.client.tileImageOffset;
        long objectOffset = this.client.objectImageOffset;
        if (this.mapLayer != null) {
            this.mapLayer.release();
            this.mapLayer = null;
        }
        // One RecordFile handle serves records 1, 2 and 4. It is closed only after the script has
        // loaded.
        RecordFile storage = new RecordFile();
        storage.open("record_map");
        byte[] imageData = storage.getRecord(1);
        // Both images are decoded from the same record 1 byte array, each starting at its own
        // offset. The long offsets are narrowed to int here.
        ImageCache.getInstance().tileImage = UiRenderer.getInstance().loadImageFromBytesAtOffset(imageData, (int) tileOffset);
        ImageCache.getInstance().objectImage = UiRenderer.getInstance().loadImageFromBytesAtOffset(imageData, (int) objectOffset);
        this.mapLayer = new MapLayer();
        byte[] layerData = storage.getRecord(2);
        this.mapLayer.load(layerData, ImageCache.getInstance().tileImage, ImageCache.getInstance().objectImage);
        // The script singleton is discarded first, so loadScript fills a fresh instance with
        // record 4 instead of the previous map's one.
        CommandScript.releaseInstance();
        CommandScript.getInstance().loadScript(storage.getRecord(4));
        storage.close();
        // bonusX and bonusY hold the spawn point that readPlayerInfo received.
        this.player.setPosition(this.player.bonusX, this.player.bonusY);
        // Starts the 176 by 220 view at (126 - bonusX, 168 - bonusY). A spawn at (120, 160) gives
        // viewport (6, 8); a spawn at (200, 300) gives (-74, -132). setViewport accepts negative
        // corners.
        this.setViewport(6 - (this.player.bonusX - 120), 8 - (this.player.bonusY - 160), 176, 220);
        this.client.openHud();
        // The bars take whole percentages: hp 45 out of 60 gives 45 * 100 / 60 = 75. A maxHp or
        // maxMp of 0 would throw ArithmeticException, so both must be positive by this point.
        this.client.hud.setBarPercentAt(this.player.hp * 100 / this.player.maxHp, this.player.mp * 100 / this.player.maxMp);
        this.client.timersEnabled = true;
        this.client.addMessage(new StringBuilder("-\u6b22\u8fce\u8fdb\u5165").append(this.client.mapName).append(
                "-").toString());
        this.client.addMessage("\u6b63\u5728\u4f20\u9001\u7f51\u7edc\u6570\u636e...");
        GameWorld.getInstance().player.unlockInput();
        if (this.questList == null) {
            // The reply to 28 stores the quest catalogue in record_task_cfg and calls loadQuests.
            CommandQueue.getInstance().enqueue(28, this.client.userName, this.client.roleName, null, null, null, null, this.client);
        }
        // Only the first map after login sends the role, position, roster and stone requests. The
        // flag is cleared afterwards, so reloads skip all of them.
        if (this.client.initialMap) {
            CommandQueue.getInstance().enqueue(17, this.client.userName, this.client.roleName, this.client.mapId, null, null, null, this.client);
            // Commands 100, 122 and 105 carry the player's position, which was just set from the
            // spawn point.
            CommandQueue.getInstance().enqueue(100, GameWorld.getInstance().player.getX(), GameWorld.getInstance().player.getY(), 0L, this.client.userName, this.client.roleName, this.client.mapId, this.client);
            CommandQueue.getInstance().enqueue(122, GameWorld.getInstance().player.getX(), GameWorld.getInstance().player.getY(), 0L, this.client.userName, this.client.roleName, this.client.mapId, this.client);
            CommandQueue.getInstance().enqueue(105, GameWorld.getInstance().player.getX(), GameWorld.getInstance().player.getY(), 0L, this.client.userName, this.client.roleName, this.client.mapId, this.client);
            // The stone total (120) too: nothing else tells the client its stones, which the Sky
            // Pass entry checks.
            this.client.requestStoneBalance();
            CommandQueue.getInstance().enqueue(18, this.client.userName, this.client.roleName, this.client.mapId, null, null, null, this.client);
            this.client.initialMap = false;
        }
        // Queued on every load, whether or not it is the first map.
        CommandQueue.getInstance().enqueue(154);
    }

    /**
     * Clears the paint, tick and companion flags so that a blocked wait can go on. syncBusy is
     * left as it is.
     */
    public void resetLocks() {
        this.companionBusy = 0;
        this.tickBusy = 0;
        this.paintBusy = 0;
    }

    /**
     * Builds the monster group from record 1 of "record_bug_cfg", which requestMonsterData
     * refilled. With monsterImageCount <= 0 it only clears monsterGroup and leaves loadState as it
     * is; requestMonsterData sets loadState itself in that case.
     */
    public void loadBugRecords()
    {
        if(client.monsterImageCount <= 0)
        {
            monsterGroup = null;
            return;
        }
        // Fields of record key n: 0 code, 1 level, 2 width, 3 height, 4 exp, 5 and 6 tile x and y,
        // 7 name, 8 hp, 9 attack, 10 defence, 11 speed, 12 gold, 13 level requirement.
        // Integer.parseInt throws NumberFormatException on a missing numeric field.
        RecordParser recordParser = new RecordParser();
        skillList = null;
        skillList = new Vector();
        RecordFile recordStorage = new RecordFile();
        recordStorage.open("record_bug_cfg");
        byte buffer[] = recordStorage.getRecord(1);
        // The store is closed before parsing, so the parser works only on the copied byte array.
        recordStorage.close();
        recordParser.parse(buffer);
        // Every monster is cut from the one image that ImageCache already holds.
        Image monsterImage = ImageCache.getInstance().getMonsterImage();

        System.out.println("=========================");
        byte loadedCount = 0;
        System.out.println("\u521d\u59cb\u6570\u91cf\uff1a " + BugbearSprite.maxUnits);
        // Reads keys "1" upward and stops at the first key that has no field 0, capped at the
        // previous maxUnits plus 8. loadedCount also counts the pass that finds the gap, which is
        // why one is subtracted below. Example: keys 1 to 6 present and maxUnits 10. Indexes 0 to
        // 5 load, index 6 breaks with loadedCount 7, and maxUnits becomes 6.
        for(int index = 0; index < BugbearSprite.maxUnits + 8; index++)
        {
            loadedCount++;
            loaded = false;
            String key = String.valueOf(index + 1);
            String code = recordParser.getField(key, 0);
            if(code == null) {
            	break;
            }
            String levelText = recordParser.getField(key, 1);
            String widthText = recordParser.getField(key, 2);
            String heightText = recordParser.getField(key, 3);
            // The sprite is built once, from the first record's width and height. Later records
            // reuse that frame size.
            if(monsterGroup == null) {
            	monsterGroup = BugbearSprite.create(monsterImage, Integer.parseInt(widthText), Integer.parseInt(heightText));
            }
            String monsterId = String.valueOf(index);
            String expText = recordParser.getField(key, 4);
            String tileXText = recordParser.getField(key, 5);
            String tileYText = recordParser.getField(key, 6);
            String nameText = recordParser.getField(key, 7);
            String maxHpText = recordParser.getField(key, 8);
            String attackText = recordParser.getField(key, 9);
            String defenceText = recordParser.getField(key, 10);
            String speedText = recordParser.getField(key, 11);
            String goldText = recordParser.getField(key, 12);
            int levelReq = Integer.parseInt(recordParser.getField(key, 13));
            // These scalar fields are overwritten by every record, so after the loop they hold the
            // last monster's values. Only the indexed arrays differ per monster.
            monsterGroup.name = monsterId;
            monsterGroup.label = code;
            monsterGroup.level = Integer.parseInt(levelText);
            monsterGroup.width = Integer.parseInt(widthText);
            monsterGroup.height = Integer.parseInt(heightText);
            monsterGroup.score = Integer.parseInt(expText);
            monsterGroup.lastX[index] = Integer.parseInt(tileXText);
            monsterGroup.lastY[index] = Integer.parseInt(tileYText);
            System.out.println(monsterGroup.lastX[index] + "|" + monsterGroup.lastY[index]);
            monsterGroup.labels[index] = nameText;
            monsterGroup.hp = Integer.parseInt(maxHpText);
            monsterGroup.moveCount = Integer.parseInt(attackText);
            monsterGroup.defense = Integer.parseInt(defenceText);
            monsterGroup.moveSpeed = Integer.parseInt(speedText);
            monsterGroup.rewardGold = Integer.parseInt(goldText);
            monsterGroup.levelReq = levelReq;
            // Spawn pixels are tile x times GameConfig.lineHeight and tile y times
            // GameConfig.frameCounter, the same scale loadMapObjects uses. Aim and current
            // position both start at the spawn.
            monsterGroup.spawnX[index] = monsterGroup.lastX[index] * GameConfig.lineHeight;
            monsterGroup.spawnY[index] = monsterGroup.lastY[index] * GameConfig.frameCounter;
            monsterGroup.aimX[index] = monsterGroup.spawnX[index];
            monsterGroup.aimY[index] = monsterGroup.spawnY[index];
            monsterGroup.posX[index] = monsterGroup.aimX[index];
            monsterGroup.posY[index] = monsterGroup.aimY[index];
            monsterGroup.activeFlags[index] = true;
            monsterGroup.activeFlags[index] = true;
            System.out.println("\u602a\u7269\u5750\u6807\uff1a " + monsterGroup.posX[index] + "|" + monsterGroup.posY[index]);

            // Yields after each record so that other threads can run during a long load.
            Thread.currentThread();
            Thread.yield();
        }

        // Becomes the loop bound for paint, so the per-index arrays must be at least this long.
        BugbearSprite.maxUnits = (byte)(loadedCount - 1);
        System.out.println("--------------------------" + BugbearSprite.maxUnits);

        // Parks the shared sprite on the spawn point of the last monster loaded.
        monsterGroup.setPosition(monsterGroup.spawnX[BugbearSprite.maxUnits - 1], monsterGroup.spawnY[BugbearSprite.maxUnits - 1]);

        loaded = true;
        System.out.println("=========================");
        recordParser.release();
        // Stage 2 ends loading, and the fixed message is logged once.
        client.gameStage = 2;
        client.addMessage("\u6e38\u620f\u6570\u636e\u52a0\u8f7d\u7ed3\u675f");
    }


    /**
     * Reads map record 3 into two lists. Keys 1 to 20 become NpcSprite entries in monsters, and
     * keys 41 to 59 become ShopItem entries in npcList. Each range stops at its first key without
     * field 0. Both lists are replaced, not appended to. Command 10 is queued afterwards with
     * user, role and map id.
     */
    public void loadMapObjects() {
        RecordParser recordParser = new RecordParser();
        RecordFile storage = new RecordFile();
        storage.open("record_map");
        recordParser.parse(storage.getRecord(3));
        storage.close();
        this.monsters = null;
        this.monsters = new Vector();
        int index = 1;
        // Stops at key 20 even when record 3 has more NPC keys.
        while (index < 21 && recordParser.getField(String.valueOf(index), 0) != null) {
            // For NPC keys, fields are 0 title, 1 kind, 2 name, 3 and 4 tile x and y, 5
            // description. The kind and fields 6 and 7 are passed to NpcSprite.create.
            NpcSprite item = NpcSprite.create(Integer.parseInt(recordParser.getField(String.valueOf(index), 1)),
                    Integer.parseInt(recordParser.getField(String.valueOf(index), 6)),
                    Integer.parseInt(recordParser.getField(String.valueOf(index), 7)));
            item.index = index;
            item.title = recordParser.getField(String.valueOf(index), 0);
            item.kind = Integer.parseInt(recordParser.getField(String.valueOf(index), 1));
            item.name = recordParser.getField(String.valueOf(index), 2);
            item.tileX = Integer.parseInt(recordParser.getField(String.valueOf(index), 3));
            item.tileY = Integer.parseInt(recordParser.getField(String.valueOf(index), 4));
            item.description = recordParser.getField(String.valueOf(index), 5);
            // Tile-to-pixel conversion uses the same GameConfig factors as the monster spawns.
            item.pixelX = item.tileX * GameConfig.lineHeight;
            item.pixelY = item.tileY * GameConfig.frameCounter;
            item.setPosition(item.pixelX, item.pixelY);
            this.monsters.addElement(item);
            ++index;
        }
        // Every NPC titled "901" opens the role screen with ("2", 3), so two such NPCs would open
        // it twice.
        int checkIndex = 0;
        while (checkIndex < this.monsters.size()) {
            if (((NpcSprite) this.monsters.elementAt(checkIndex)).title.equals("901")) {
                this.client.openRoleScreen("2", 3);
            }
            ++checkIndex;
        }
        this.npcList = null;
        this.npcList = new Vector();
        int shopIndex = 41;
        while (shopIndex < 60 && recordParser.getField(String.valueOf(shopIndex), 0) != null) {
            ShopItem shopItem = new ShopItem();
            shopItem.index = shopIndex;
            // Shop keys carry only a tile position, in fields 0 and 1.
            shopItem.tileX = Integer.parseInt(recordParser.getField(String.valueOf(shopIndex), 0));
            shopItem.tileY = Integer.parseInt(recordParser.getField(String.valueOf(shopIndex), 1));
            shopItem.pixelX = shopItem.tileX * GameConfig.lineHeight;
            shopItem.pixelY = shopItem.tileY * GameConfig.frameCounter;
            this.npcList.addElement(shopItem);
            ++shopIndex;
        }
        recordParser.release();
        CommandQueue.getInstance().enqueue(10, this.client.userName, this.client.roleName, this.client.mapId,
                null, null, null, this.client);
    }

    /**
     * Parses record 1 of record_task_cfg into the quest catalogue, up to 100 keys, stopping at the
     * first key with no field 0. The fields of a quest vary in number. The kind decides what
     * follows the code, the flag decides the goal fields, and the reward kind decides the tail, so
     * fieldIndex walks forward through each section. Command 32 is queued afterwards.
     */
    public void loadQuests() {
        RecordParser recordParser = new RecordParser();
        RecordFile storage = new RecordFile();
        storage.open("record_task_cfg");
        recordParser.parse(storage.getRecord(1));
        storage.close();
        // Replaced whole on each call. Quests already moved to routeNodes or pending stay in those
        // lists.
        this.questList = new Vector();
        String code = null;
        int fieldIndex = 0;
        int recordIndex = 1;
        Task task = null;
        while (recordIndex <= 100) {
            code = recordParser.getField(String.valueOf(recordIndex), 0);
            if (code == null) {
                break;
            }
            task = new Task();
            fieldIndex = 0;
            task.setCode(code);
            task.setKind(Integer.parseInt(recordParser.getField(String.valueOf(recordIndex), 1)));
            // Kind 1 carries two ints in fields 2 and 3; kinds 2 and 3 carry one string in field
            // 2. The flag field comes right after.
            switch (task.getKind())
            {
            case 1:
                task.setIntA(Integer.parseInt(recordParser.getField(String.valueOf(recordIndex), 2)));
                task.setIntB(Integer.parseInt(recordParser.getField(String.valueOf(recordIndex), 3)));
                fieldIndex = 4;
                break;

            case 2:
                task.setStrA(recordParser.getField(String.valueOf(recordIndex), 2));
                fieldIndex = 3;
                break;

            case 3:
                task.setStrB(recordParser.getField(String.valueOf(recordIndex), 2));
                fieldIndex = 3;
                break;

            default:
                break;
            }
            task.setFlag(Integer.parseInt(recordParser.getField(String.valueOf(recordIndex), fieldIndex)));
            fieldIndex++;
            // Flag 2 adds one string. Flag 3 adds four fields: strD, numA, state, strE. Flag 4
            // adds six: strF, numC, strG, numD, progress, strE. numD and progress are the needed
            // and current counts that readExpPacket uses for collect quests, and extra, read
            // below, holds the item code it matches.
            switch (task.getFlag())
            {
            case 2:
                task.setStrC(recordParser.getField(String.valueOf(recordIndex), fieldIndex));
                fieldIndex++;
                break;

            case 3:
                task.setStrD(recordParser.getField(String.valueOf(recordIndex), fieldIndex));
                fieldIndex++;
                task.setNumA(Integer.parseInt(recordParser.getField(String.valueOf(recordIndex), fieldIndex)));
                fieldIndex++;
                task.setState(Integer.parseInt(recordParser.getField(String.valueOf(recordIndex), fieldIndex)));
                fieldIndex++;
                task.setStrE(recordParser.getField(String.valueOf(recordIndex), fieldIndex));
                fieldIndex++;
                break;

            case 4:
                task.setStrF(recordParser.getField(String.valueOf(recordIndex), fieldIndex));
                fieldIndex++;
                task.setNumC(Integer.parseInt(recordParser.getField(String.valueOf(recordIndex), fieldIndex)));
                fieldIndex++;
                task.setStrG(recordParser.getField(String.valueOf(recordIndex), fieldIndex));
                fieldIndex++;
                task.setNumD(Integer.parseInt(recordParser.getField(String.valueOf(recordIndex), fieldIndex)));
                fieldIndex++;
                task.setProgress(Integer.parseInt(recordParser.getField(String.valueOf(recordIndex), fieldIndex)));
                fieldIndex++;
                task.setStrE(recordParser.getField(String.valueOf(recordIndex), fieldIndex));
                fieldIndex++;
                break;

            default:
                break;
            }
            // Eight text fields follow the goal section. Layout for kind 1 with flag 3: flag at 4,
            // goal fields 5 to 8, texts 9 to 16, rewardKind at 17. For reward kind 3, the count is
            // at 18 and the entries start at 19.
            task.setTitle(recordParser.getField(String.valueOf(recordIndex), fieldIndex++));
            task.setDescription(recordParser.getField(String.valueOf(recordIndex), fieldIndex++));
            task.setStartText(recordParser.getField(String.valueOf(recordIndex), fieldIndex++));
            task.setEndText(recordParser.getField(String.valueOf(recordIndex), fieldIndex++));
            task.setNpcName(recordParser.getField(String.valueOf(recordIndex), fieldIndex++));
            task.setTargetName(recordParser.getField(String.valueOf(recordIndex), fieldIndex++));
            task.setTargetCode(recordParser.getField(String.valueOf(recordIndex), fieldIndex++));
            task.setExtra(recordParser.getField(String.valueOf(recordIndex), fieldIndex++));
            task.setRewardKind(Integer.parseInt(recordParser.getField(String.valueOf(recordIndex), fieldIndex++)));
            switch (task.getRewardKind())
            {
            case 1:
                task.setRewardA(Integer.parseInt(recordParser.getField(String.valueOf(recordIndex), fieldIndex++)));
                break;

            case 2:
                task.setRewardB(Integer.parseInt(recordParser.getField(String.valueOf(recordIndex), fieldIndex++)));
                break;

            case 3:
            {
                // Reward kind 3 lists rewardCount entries of four fields each: name, num, count,
                // flag. buildQuestRewardPacket writes them back in the same order.
                int rewardCount = Integer.parseInt(recordParser.getField(String.valueOf(recordIndex), fieldIndex++));
                task.setRewardCount(rewardCount);
                String names[] = new String[rewardCount];
                int nums[] = new int[rewardCount];
                int counts[] = new int[rewardCount];
                int flags[] = new int[rewardCount];
                int rewardField = fieldIndex;
                int rewardIndex = 0;
                while (rewardIndex < rewardCount)
                {
                    names[rewardIndex] = recordParser.getField(String.valueOf(recordIndex), rewardField);
                    rewardField++;
                    nums[rewardIndex] = Integer.parseInt(recordParser.getField(String.valueOf(recordIndex), rewardField));
                    rewardField++;
                    counts[rewardIndex] = Integer.parseInt(recordParser.getField(String.valueOf(recordIndex), rewardField));
                    rewardField++;
                    flags[rewardIndex] = Integer.parseInt(recordParser.getField(String.valueOf(recordIndex), rewardField));
                    rewardIndex++;
                    rewardField++;
                }
                task.setRewardNames(names);
                task.setRewardNums(nums);
                task.setRewardCounts(counts);
                task.setRewardFlags(flags);
                break;
            }

            default:
                break;
            }
            this.questList.addElement(task);
            recordIndex++;
        }
        CommandQueue.getInstance().enqueue(32, client.userName, client.roleName, client.mapId, null, null, null, client);
    }

    /**
     * Moves the viewport so the target lands exactly at half the view size minus the margin, then
     * clamps the viewport to the world. Example: view width 176, margin 0, viewportX 0, target x
     * 150. In view coordinates 150 is above 88, so viewportX grows by 62 to 62, unless worldWidth
     * - 176 is smaller. Moving back clamps at 0; moving forward clamps at world size minus view
     * size.
     */
    public void scrollCamera(int targetX, int targetY, int marginX, int marginY) {
        if (this.toViewX(targetX) < (this.viewWidth / 2) - marginX) {
            this.viewportX += this.toViewX(targetX) - (this.viewWidth / 2) + marginX;
            if (this.viewportX < 0) {
                this.viewportX = 0;
            }
        }
        if (this.toViewX(targetX) > (this.viewWidth / 2) - marginX) {
            this.viewportX += this.toViewX(targetX) - (this.viewWidth / 2) + marginX;
            if (this.viewportX > this.worldWidth - this.viewWidth) {
                this.viewportX = this.worldWidth - this.viewWidth;
            }
        }
        if (this.toViewY(targetY) < (this.viewHeight / 2) - marginY) {
            this.viewportY += this.toViewY(targetY) - (this.viewHeight / 2) + marginY;
            if (this.viewportY < 0) {
                this.viewportY = 0;
            }
        }
        if (this.toViewY(targetY) > (this.viewHeight / 2) - marginY) {
            this.viewportY += this.toViewY(targetY) - (this.viewHeight / 2) + marginY;
            if (this.viewportY > this.worldHeight - this.viewHeight) {
                this.viewportY = this.worldHeight - this.viewHeight;
            }
        }
    }

    public void onUpdate() {
    }

    /**
     * Draws the world in layer order: map background and overlay, NPCs, monsters, companions, the
     * player, then the optional role sheet and the marker. Everything is drawn in world pixels.
     * The translate maps the viewport corner to (offsetX, offsetY), and the clip is narrowed to
     * the viewport rectangle. The caller's clip is saved first and restored at the end.
     */
    public void paint(Graphics g, int offsetX, int offsetY) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // After this call, the world point (viewportX, viewportY) draws at (offsetX, offsetY) on
        // the screen.
        g.translate(offsetX - this.viewportX, offsetY - this.viewportY);
        g.clipRect(this.viewportX, this.viewportY, this.viewWidth, this.viewHeight);
        if (this.mapLayer != null && this.mapLayer.background != null) {
            this.mapLayer.background.paint(g);
        }
        // overlay is a static field of MapLayer, so it is checked separately from the layer's own
        // background.
        if (this.mapLayer != null && MapLayer.overlay != null) {
            MapLayer.overlay.paint(g);
        }
        if (this.monsters != null) {
            int index = 0;
            while (index < this.monsters.size()) {
                NpcSprite entry = (NpcSprite) this.monsters.elementAt(index);
                entry.paint(g);
                // All names sit 10 pixels above their sprite. NPCs titled "901" have the name
                // drawn a further 20 pixels to the left.
                if (this.client.labelToggle) {
                    if (entry.title.equals("901")) {
                        UiRenderer.getInstance().drawColoredText(g, entry.name, entry.getX() - 20,
                                entry.getY() - 10,
                                65280, 16777215, 20);
                    } else {
                        UiRenderer.getInstance().drawColoredText(g, entry.name, entry.getX(),
                                entry.getY() - 10,
                                65280, 16777215, 20);
                    }
                }
                ++index;
            }
        }
        if (this.monsterGroup != null) {
            int index = 0;
            // One shared sprite draws every monster. It is moved, given a sequence and frame, and
            // painted once per living index, so after the loop it holds the last monster's state.
            // The per-index arrays must be at least BugbearSprite.maxUnits long.
            while (index < BugbearSprite.maxUnits) {
                // Inactive indexes are skipped entirely, so they are neither drawn nor labelled.
                if (this.monsterGroup.activeFlags[index]) {
                    this.monsterGroup.setPosition(
                            this.monsterGroup.posX[index], this.monsterGroup.posY[index]);
                    // The state picks the frame sequence for this monster. A null or empty
                    // sequence, or a state outside 0 to 3, leaves on the shared sprite whatever
                    // sequence the previous monster set.
                    switch (this.monsterGroup.states[index]) {
                        case 0: {
                            if (this.monsterGroup.animSpeed != null && this.monsterGroup.animSpeed.length > 0) {
                                this.monsterGroup.setFrameSequence(this.monsterGroup.animSpeed);
                            }
                            break;
                        }
                        case 1: {
                            if (this.monsterGroup.dirY != null && this.monsterGroup.dirY.length > 0) {
                                this.monsterGroup.setFrameSequence(this.monsterGroup.dirY);
                            }
                            break;
                        }
                        case 2: {
                            if (this.monsterGroup.animSpeed != null && this.monsterGroup.dirX.length > 0) {
                                this.monsterGroup.setFrameSequence(this.monsterGroup.dirX);
                            }
                            break;
                        }
                        case 3: {
                            if (this.monsterGroup.animStart != null && this.monsterGroup.animStart.length > 0) {
                                this.monsterGroup.setFrameSequence(this.monsterGroup.animStart);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Non-negative states restore the monster's saved frame and step it once for
                    // drawing. The step is not written back to frames.
                    if (this.monsterGroup.states[index] >= 0) {
                        this.monsterGroup.setFrame(this.monsterGroup.frames[index]);
                        this.monsterGroup.nextFrame();
                    }
                    this.monsterGroup.paint(g);
                    if (this.client.labelToggle) {
                        UiRenderer.getInstance().drawColoredText(g,
                                this.monsterGroup.labels[index],
                                this.monsterGroup.getX(),
                                this.monsterGroup.getY() - 10, 65280, 16777215, 20);
                    }
                    // With HUD labels on, each monster gets a number 20 pixels above its stored
                    // position: its threshold while its HUD flag is 0, otherwise "0" in a second
                    // colour. hud.flags and hud.thresholds must be at least maxUnits long.
                    if (this.client.hud.showLabels) {
                        String valueText;
                        int color;
                        if (this.client.hud.flags[index] == 0) {
                            valueText = String.valueOf(this.client.hud.thresholds[index]);
                            color = 14145495;
                        } else {
                            valueText = "0";
                            color = 16711680;
                        }
                        UiRenderer.getInstance().drawText(g, valueText,
                                this.monsterGroup.posX[index],
                                this.monsterGroup.posY[index] - 20,
                                color, 20);
                    }
                }
                ++index;
            }
        }
        // Each active slot borrows one of two shared sprites by its sex label, where "1" picks
        // primarySprite. States -4 to -1 only set a sequence, which restarts it at frame 0 as MIDP
        // Sprite.setFrameSequence does. States 0 to 3 also restore the slot's frame and step it.
        // Any exception is printed and skipped, so the player and later layers are still drawn.
        if (this.companionGroup != null && this.companionGroup.activeSprite != null) {
            try {
                int slot = 0;
                while (slot < 5) {
                    if (this.companionGroup.active[slot]) {
                        if (this.companionGroup.labels[slot].equals("1")) {
                            this.companionGroup.activeSprite = this.companionGroup.primarySprite;
                        } else {
                            this.companionGroup.activeSprite = this.companionGroup.altSprite;
                        }
                        this.companionGroup.activeSprite.setPosition(this.companionGroup.posX[slot],
                                this.companionGroup.posY[slot]);
                        switch (this.companionGroup.state[slot]) {
                            case -4: {
                                if (this.companionGroup.startFrame != null
                                        && this.companionGroup.startFrame.length > 0) {
                                    this.companionGroup.activeSprite.setFrameSequence(this.companionGroup.startFrame);
                                }
                                break;
                            }
                            case -3: {
                                if (this.companionGroup.lastFrame != null && this.companionGroup.lastFrame.length > 0) {
                                    this.companionGroup.activeSprite.setFrameSequence(this.companionGroup.lastFrame);
                                }
                                break;
                            }
                            case -2: {
                                if (this.companionGroup.counter != null && this.companionGroup.counter.length > 0) {
                                    this.companionGroup.activeSprite.setFrameSequence(this.companionGroup.counter);
                                }
                                break;
                            }
                            case -1: {
                                if (this.companionGroup.sequence != null && this.companionGroup.sequence.length > 0) {
                                    this.companionGroup.activeSprite.setFrameSequence(this.companionGroup.sequence);
                                }
                                break;
                            }
                            case 0: {
                                if (this.companionGroup.upFrames != null && this.companionGroup.upFrames.length > 0) {
                                    this.companionGroup.activeSprite.setFrameSequence(this.companionGroup.upFrames);
                                }
                                break;
                            }
                            case 1: {
                                if (this.companionGroup.downFrames != null && this.companionGroup.downFrames.length > 0) {
                                    this.companionGroup.activeSprite.setFrameSequence(this.companionGroup.downFrames);
                                }
                                break;
                            }
                            case 2: {
                                if (this.companionGroup.upFrames != null && this.companionGroup.animOffsets.length > 0) {
                                    this.companionGroup.activeSprite.setFrameSequence(this.companionGroup.animOffsets);
                                }
                                break;
                            }
                            case 3: {
                                if (this.companionGroup.leftFrames != null && this.companionGroup.leftFrames.length > 0) {
                                    this.companionGroup.activeSprite.setFrameSequence(this.companionGroup.leftFrames);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        if (this.companionGroup.state[slot] >= 0) {
                            this.companionGroup.activeSprite.setFrame(this.companionGroup.frameIndex[slot]);
                            this.companionGroup.activeSprite.nextFrame();
                        }
                        this.companionGroup.activeSprite.paint(g);
                        if (this.client.labelToggle) {
                            UiRenderer.getInstance().drawColoredText(g, this.companionGroup.names[slot], this.companionGroup.activeSprite.getX(),
                                    this.companionGroup.activeSprite.getY() - 10, 65280,
                                    16777215, 20);
                        }
                    }
                    ++slot;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.companionBusy != 1 && this.tickBusy != 1 && this.syncBusy != 1) {
            this.paintBusy = 1;
            this.paintBusy = 0;
        }
        if (this.player != null) {
            this.player.paint(g);
            // While saleIconShown is set, the player's name gets a one-character prefix. Player
            // names use a different text colour from the others.
            if (this.client.hudToggle) {
                String prefix = "";
                if (this.client.saleIconShown) {
                    prefix = "\uffe5";
                }
                UiRenderer.getInstance().drawColoredText(g, new StringBuilder(String.valueOf(prefix)).append(this.player.tagName).toString(),
                        this.player.getX(),
                        this.player.getY() - 10,
                        16711680, 16777215, 20);
            }
        }
        // drawRoleInfo replaces the clip with its panel square, so while the sheet is open the
        // marker below is clipped to that panel.
        if (this.client.pickingItem) {
            this.drawRoleInfo(g);
        }
        // The marker shows only in a "902" group, with HUD mode 1 and a found index. It is drawn
        // at that monster's stored position, not at the shared sprite's.
        if (this.monsterGroup != null && this.monsterGroup.label != null) {
            if (BugbearSprite.foundIndex != -1 && this.client.hud.mode == 1 && this.monsterGroup.label.equals("902")) {
                UiRenderer.getInstance().drawClipped(g, this.markerImage, this.monsterGroup.posX[BugbearSprite.foundIndex],
                        this.monsterGroup.posY[BugbearSprite.foundIndex], 0, 0, 19, 13, 20);
            }
        }

        // Undoes the translate exactly. The clip is reset from the saved values because clipRect
        // can only narrow it.
        g.translate(-offsetX + this.viewportX, -offsetY + this.viewportY);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Prints every bag item, serial included, to standard output. The id from getData picks extra
     * lines: ids 1–100, 201–300, 401–500 and 601–700 print equipment slots, and 701–800 print
     * consumable fields, each through a cast that needs the matching record class. Other ids print
     * only the common lines. A non-numeric id throws NumberFormatException.
     */
    private void printItemsDebug() {
        int index = 0;
        while (index < GameWorld.getInstance().player.items.size()) {
            Record item = (Record) GameWorld.getInstance().player.items.elementAt(index);
            int itemId = Integer.parseInt(item.getData());
            System.out.println(
                    new StringBuilder("Item Serial").append(item.getTimeStamp()).toString());
            System.out.println(
                    new StringBuilder("Item ID: ").append(item.getData()).toString());
            System.out.println(new StringBuilder("Item Name: ").append(item.getDescription()).toString());
            System.out.println(
                    new StringBuilder("Item type: ").append(item.getRawRecord()).toString());
            System.out.println(new StringBuilder("Item Need Level: ").append(item.getType()).toString());
            System.out.println(new StringBuilder("Item Limit Job: ").append(item.getLabel()).toString());
            System.out.println(new StringBuilder("Buy price: ").append(item.getId()).toString());
            System.out.println(new StringBuilder("Sell price: ").append(item.getCount()).toString());
            System.out.println(new StringBuilder("Item num: ").append(item.getGroup()).toString());
            if (itemId >= 1 && itemId <= 100) {
                System.out.println("\u653b\u51fb\u7269\u54c1");
                System.out.println(new StringBuilder("Item Random Level: ").append(((EquipRecord) item).getLevel()).toString());
                System.out.println(
                        new StringBuilder("Item Level: ").append(((EquipRecord) item).getSlotOne()).toString());
                System.out.println(new StringBuilder("Item MaxAttack: ").append(((EquipRecord) item).getSlotTwo()).toString());
                System.out.println(new StringBuilder("Item MinAttack: ").append(((EquipRecord) item).getSlotFive()).toString());
                System.out.println(new StringBuilder("Item MaxDefence: ").append(((EquipRecord) item).getSlotThree()).toString());
                System.out.println(new StringBuilder("Item MinDefence: ").append(((EquipRecord) item).getSlotSeven()).toString());
                System.out.println(new StringBuilder("Item MaxMAttack: ").append(((EquipRecord) item).getSlotFour()).toString());
                System.out.println(new StringBuilder("Item MinMAttack: ").append(((EquipRecord) item).getSlotNine()).toString());
                System.out.println(
                        new StringBuilder("Item MaxMDefence: ").append(((EquipRecord) item).getSlotSix()).toString());
                System.out.println(new StringBuilder("Item MinMDefence: ").append(((EquipRecord) item).getSlotEight()).toString());
            }
            if (itemId >= 201 && itemId <= 300) {
                System.out.println("\u9b54\u51fb\u7269\u54c1");
                System.out.println(new StringBuilder("Item Random Level: ").append(((EquipRecord) item).getLevel()).toString());
                System.out.println(
                        new StringBuilder("Item Level: ").append(((EquipRecord) item).getSlotOne()).toString());
                System.out.println(new StringBuilder("Item MaxAttack: ").append(((EquipRecord) item).getSlotTwo()).toString());
                System.out.println(new StringBuilder("Item MinAttack: ").append(((EquipRecord) item).getSlotFive()).toString());
                System.out.println(new StringBuilder("Item MaxDefence: ").append(((EquipRecord) item).getSlotThree()).toString());
                System.out.println(new StringBuilder("Item MinDefence: ").append(((EquipRecord) item).getSlotSeven()).toString());
                System.out.println(new StringBuilder("Item MaxMAttack: ").append(((EquipRecord) item).getSlotFour()).toString());
                System.out.println(new StringBuilder("Item MinMAttack: ").append(((EquipRecord) item).getSlotNine()).toString());
                System.out.println(
                        new StringBuilder("Item MaxMDefence: ").append(((EquipRecord) item).getSlotSix()).toString());
                System.out.println(new StringBuilder("Item MinMDefence: ").append(((EquipRecord) item).getSlotEight()).toString());
            }
            if (itemId >= 401 && itemId <= 500) {
                System.out.println("\u9632\u5fa1\u7269\u54c1");
                System.out.println(new StringBuilder("Item Random Level: ").append(((EquipRecord) item).getLevel()).toString());
                System.out.println(
                        new StringBuilder("Item Level: ").append(((EquipRecord) item).getSlotOne()).toString());
                System.out.println(new StringBuilder("Item MaxAttack: ").append(((EquipRecord) item).getSlotTwo()).toString());
                System.out.println(new StringBuilder("Item MinAttack: ").append(((EquipRecord) item).getSlotFive()).toString());
                System.out.println(new StringBuilder("Item MaxDefence: ").append(((EquipRecord) item).getSlotThree()).toString());
                System.out.println(new StringBuilder("Item MinDefence: ").append(((EquipRecord) item).getSlotSeven()).toString());
                System.out.println(new StringBuilder("Item MaxMAttack: ").append(((EquipRecord) item).getSlotFour()).toString());
                System.out.println(new StringBuilder("Item MinMAttack: ").append(((EquipRecord) item).getSlotNine()).toString());
                System.out.println(
                        new StringBuilder("Item MaxMDefence: ").append(((EquipRecord) item).getSlotSix()).toString());
                System.out.println(new StringBuilder("Item MinMDefence: ").append(((EquipRecord) item).getSlotEight()).toString());
            }
            if (itemId >= 601 && itemId <= 700) {
                System.out.println("\u9b54\u9632\u7269\u54c1");
                System.out.println(new StringBuilder("Item Random Level: ").append(((EquipRecord) item).getLevel()).toString());
                System.out.println(
                        new StringBuilder("Item Level: ").append(((EquipRecord) item).getSlotOne()).toString());
                System.out.println(new StringBuilder("Item MaxAttack: ").append(((EquipRecord) item).getSlotTwo()).toString());
                System.out.println(new StringBuilder("Item MinAttack: ").append(((EquipRecord) item).getSlotFive()).toString());
                System.out.println(new StringBuilder("Item MaxDefence: ").append(((EquipRecord) item).getSlotThree()).toString());
                System.out.println(new StringBuilder("Item MinDefence: ").append(((EquipRecord) item).getSlotSeven()).toString());
                System.out.println(new StringBuilder("Item MaxMAttack: ").append(((EquipRecord) item).getSlotFour()).toString());
                System.out.println(new StringBuilder("Item MinMAttack: ").append(((EquipRecord) item).getSlotNine()).toString());
                System.out.println(
                        new StringBuilder("Item MaxMDefence: ").append(((EquipRecord) item).getSlotSix()).toString());
                System.out.println(new StringBuilder("Item MinMDefence: ").append(((EquipRecord) item).getSlotEight()).toString());
            }
            if (itemId >= 701 && itemId <= 800) {
                System.out.println("\u6d88\u8017\u7c7b\u7269\u54c1");
                System.out.println(
                        new StringBuilder("Can Study Skill ID: ").append(((ItemRecord) item).getTitle()).toString());
                System.out.println(
                        new StringBuilder("Resume HealthNum: ").append(((ItemRecord) item).getPrice()).toString());
                System.out.println(
                        new StringBuilder("Resume HealthMana: ").append(((ItemRecord) item).getStock()).toString());
            }
            System.out.println(
                    new StringBuilder("Item Des: ").append(item.getIconPath()).append("\n").toString());
            System.out.println("-----------------------------");
            ++index;
        }
    }

    public void onFriendListLoaded() {
    }

    /**
     * The same dump as printItemsDebug without the serial line. readItemsPacket and readItemList
     * call it after changing the bag.
     */
    public void printItems() {
        int index = 0;
        while (index < GameWorld.getInstance().player.items.size()) {
            Record item = (Record) GameWorld.getInstance().player.items.elementAt(index);
            int itemId = Integer.parseInt(item.getData());
            System.out.println(
                    new StringBuilder("Item ID: ").append(item.getData()).toString());
            System.out.println(new StringBuilder("Item Name: ").append(item.getDescription()).toString());
            System.out.println(
                    new StringBuilder("Item type: ").append(item.getRawRecord()).toString());
            System.out.println(new StringBuilder("Item Need Level: ").append(item.getType()).toString());
            System.out.println(new StringBuilder("Item Limit Job: ").append(item.getLabel()).toString());
            System.out.println(new StringBuilder("Buy price: ").append(item.getId()).toString());
            System.out.println(new StringBuilder("Sell price: ").append(item.getCount()).toString());
            System.out.println(new StringBuilder("Item num: ").append(item.getGroup()).toString());
            if (itemId >= 1 && itemId <= 100) {
                System.out.println("\u653b\u51fb\u7269\u54c1");
                System.out.println(
                        new StringBuilder("Item Random Level: ").append(((EquipRecord) item).getLevel()).toString());
                System.out.println(
                        new StringBuilder("Item Level: ").append(((EquipRecord) item).getSlotOne()).toString());
                System.out.println(
                        new StringBuilder("Item MaxAttack: ").append(((EquipRecord) item).getSlotTwo()).toString());
                System.out.println(
                        new StringBuilder("Item MinAttack: ").append(((EquipRecord) item).getSlotFive()).toString());
                System.out.println(
                        new StringBuilder("Item MaxDefence: ").append(((EquipRecord) item).getSlotThree()).toString());
                System.out.println(
                        new StringBuilder("Item MinDefence: ").append(((EquipRecord) item).getSlotSeven()).toString());
                System.out.println(
                        new StringBuilder("Item MaxMAttack: ").append(((EquipRecord) item).getSlotFour()).toString());
                System.out.println(
                        new StringBuilder("Item MinMAttack: ").append(((EquipRecord) item).getSlotNine()).toString());
                System.out.println(
                        new StringBuilder("Item MaxMDefence: ").append(((EquipRecord) item).getSlotSix()).toString());
                System.out.println(
                        new StringBuilder("Item MinMDefence: ").append(((EquipRecord) item).getSlotEight()).toString());
            }
            if (itemId >= 201 && itemId <= 300) {
                System.out.println("\u9b54\u51fb\u7269\u54c1");
                System.out.println(
                        new StringBuilder("Item Random Level: ").append(((EquipRecord) item).getLevel()).toString());
                System.out.println(
                        new StringBuilder("Item Level: ").append(((EquipRecord) item).getSlotOne()).toString());
                System.out.println(
                        new StringBuilder("Item MaxAttack: ").append(((EquipRecord) item).getSlotTwo()).toString());
                System.out.println(
                        new StringBuilder("Item MinAttack: ").append(((EquipRecord) item).getSlotFive()).toString());
                System.out.println(
                        new StringBuilder("Item MaxDefence: ").append(((EquipRecord) item).getSlotThree()).toString());
                System.out.println(
                        new StringBuilder("Item MinDefence: ").append(((EquipRecord) item).getSlotSeven()).toString());
                System.out.println(
                        new StringBuilder("Item MaxMAttack: ").append(((EquipRecord) item).getSlotFour()).toString());
                System.out.println(
                        new StringBuilder("Item MinMAttack: ").append(((EquipRecord) item).getSlotNine()).toString());
                System.out.println(
                        new StringBuilder("Item MaxMDefence: ").append(((EquipRecord) item).getSlotSix()).toString());
                System.out.println(
                        new StringBuilder("Item MinMDefence: ").append(((EquipRecord) item).getSlotEight()).toString());
            }
            if (itemId >= 401 && itemId <= 500) {
                System.out.println("\u9632\u5fa1\u7269\u54c1");
                System.out.println(
                        new StringBuilder("Item Random Level: ").append(((EquipRecord) item).getLevel()).toString());
                System.out.println(
                        new StringBuilder("Item Level: ").append(((EquipRecord) item).getSlotOne()).toString());
                System.out.println(
                        new StringBuilder("Item MaxAttack: ").append(((EquipRecord) item).getSlotTwo()).toString());
                System.out.println(
                        new StringBuilder("Item MinAttack: ").append(((EquipRecord) item).getSlotFive()).toString());
                System.out.println(
                        new StringBuilder("Item MaxDefence: ").append(((EquipRecord) item).getSlotThree()).toString());
                System.out.println(
                        new StringBuilder("Item MinDefence: ").append(((EquipRecord) item).getSlotSeven()).toString());
                System.out.println(
                        new StringBuilder("Item MaxMAttack: ").append(((EquipRecord) item).getSlotFour()).toString());
                System.out.println(
                        new StringBuilder("Item MinMAttack: ").append(((EquipRecord) item).getSlotNine()).toString());
                System.out.println(
                        new StringBuilder("Item MaxMDefence: ").append(((EquipRecord) item).getSlotSix()).toString());
                System.out.println(
                        new StringBuilder("Item MinMDefence: ").append(((EquipRecord) item).getSlotEight()).toString());
            }
            if (itemId >= 601 && itemId <= 700) {
                System.out.println("\u9b54\u9632\u7269\u54c1");
                System.out.println(
                        new StringBuilder("Item Random Level: ").append(((EquipRecord) item).getLevel()).toString());
                System.out.println(
                        new StringBuilder("Item Level: ").append(((EquipRecord) item).getSlotOne()).toString());
                System.out.println(
                        new StringBuilder("Item MaxAttack: ").append(((EquipRecord) item).getSlotTwo()).toString());
                System.out.println(
                        new StringBuilder("Item MinAttack: ").append(((EquipRecord) item).getSlotFive()).toString());
                System.out.println(
                        new StringBuilder("Item MaxDefence: ").append(((EquipRecord) item).getSlotThree()).toString());
                System.out.println(
                        new StringBuilder("Item MinDefence: ").append(((EquipRecord) item).getSlotSeven()).toString());
                System.out.println(
                        new StringBuilder("Item MaxMAttack: ").append(((EquipRecord) item).getSlotFour()).toString());
                System.out.println(
                        new StringBuilder("Item MinMAttack: ").append(((EquipRecord) item).getSlotNine()).toString());
                System.out.println(
                        new StringBuilder("Item MaxMDefence: ").append(((EquipRecord) item).getSlotSix()).toString());
                System.out.println(
                        new StringBuilder("Item MinMDefence: ").append(((EquipRecord) item).getSlotEight()).toString());
            }
            if (itemId >= 701 && itemId <= 800) {
                System.out.println("\u6d88\u8017\u7c7b\u7269\u54c1");
                System.out.println(
                        new StringBuilder("Can Study Skill ID: ").append(((ItemRecord) item).getTitle()).toString());
                System.out.println(
                        new StringBuilder("Resume HealthNum: ").append(((ItemRecord) item).getPrice()).toString());
                System.out.println(
                        new StringBuilder("Resume HealthMana: ").append(((ItemRecord) item).getStock()).toString());
            }
            System.out.println(new StringBuilder("Item Des: ").append(item.getIconPath()).append("\n").toString());
            System.out.println("-----------------------------");
            ++index;
        }
    }

    /**
     * Prints every learned skill in player.events. It runs after each skill packet that changes
     * that list.
     */
    public void printSkillsDebug() {
        int index = 0;
        while (index < GameWorld.getInstance().player.events.size()) {
            Skill skill = (Skill) GameWorld.getInstance().player.events.elementAt(index);
            System.out.println(new StringBuilder("Skill ID: ").append(skill.getId()).toString());
            System.out.println(new StringBuilder("Skill Level: ").append(skill.getLevel()).toString());
            System.out.println(new StringBuilder("Skill Name: ").append(skill.getName()).toString());
            System.out.println(
                    new StringBuilder("Skill NeedLevel: ").append(skill.getNeedLevel()).toString());
            System.out.println(new StringBuilder("Skill Use Mp: ").append(skill.getUseMp()).toString());
            System.out.println(new StringBuilder("Skill NBS: ").append(skill.getNbs()).toString());
            System.out.println(new StringBuilder("Skill NJF: ").append(skill.getNjf()).toString());
            System.out.println(new StringBuilder("Skill NWT: ").append(skill.getNwt()).toString());
            System.out.println(new StringBuilder("Skill MBS: ").append(skill.getMbs()).toString());
            System.out.println(new StringBuilder("Skill MJF: ").append(skill.getMjf()).toString());
            System.out.println(new StringBuilder("Skill MWT: ").append(skill.getMwt()).toString());
            System.out.println(
                    new StringBuilder("Skill CurrentExp: ").append(skill.getCurrentExp()).toString());
            System.out.println(new StringBuilder("Skill NextExp: ").append(skill.getNextExp()).toString());
            System.out.println(new StringBuilder("Skill Des: ").append(skill.getDescription()).toString());
            ++index;
        }
    }

    /**
     * Handles a purchase reply. An int cost is taken off money (player.maxRange), then comes a
     * count of entries, each a long serial, a string item code and an int amount. An entry whose
     * serial is already in the bag raises that stack's count; any other becomes a new record with
     * random level and level 0. The shop screen is reset afterwards.
     */
    public void readItemsPacket(PacketReader reader) throws Exception {
        int cost = reader.readInt();
        this.player.maxRange -= cost;
        int typeCount = reader.readInt();
        System.out.println(new StringBuilder("Item type num: ").append(typeCount).toString());
        int typeIndex = 0;
        while (typeIndex < typeCount) {
            long serial = reader.readLong();
            String itemCode = reader.readString();
            int randomLevel = 0;
            int level = 0;
            int num = reader.readInt();
            System.out.println(new StringBuilder("Item num: ").append(num).toString());
            boolean found = false;
            int size = GameWorld.getInstance().player.items.size();
            if (size != 0) {
                int index = 0;
                while (index < size) {
                    Record item = (Record) GameWorld.getInstance().player.items.elementAt(index);
                    // The serial, stored as the record's timestamp, identifies a stack. Example:
                    // holding serial 42 with count 3, a reply of 42 with amount 2 leaves count 5.
                    if (item.getTimeStamp() == serial) {
                        int oldNum = item.getGroup();
                        ((Record) GameWorld.getInstance().player.items.elementAt(index)).setGroup(
                                oldNum + num);
                        found = true;
                        break;
                    }
                    ++index;
                }
            }
            if (!found) {
                Record newItem = Record.createRecord(itemCode);
                newItem.setTimeStamp(serial);
                newItem.setGroup(num);
                // Both level hooks get 0 because this packet carries no level fields.
                newItem.onCountChanged(randomLevel);
                newItem.onTypeChanged(level);
                GameWorld.getInstance().player.items.addElement(newItem);
            }
            ++typeIndex;
        }
        this.client.shopScreen.reset();
        printItems();
    }

    /**
     * Adds the int it reads to money, which is kept in player.maxRange, and resets the shop
     * screen.
     */
    public void readMoneyPacket(PacketReader reader) throws Exception {
        int money = reader.readInt();
        this.player.maxRange += money;
        System.out.println(new StringBuilder("Get money: ").append(money).toString());
        this.client.shopScreen.reset();
    }

    /**
     * Sends opcode 36 with user, role and the eight equipment codes in slot order code1 to code8,
     * the same order in which readPlayerInfo reads them.
     */
    public void sendEquipment() {
        PacketWriter writer = new PacketWriter();
        writer.writeOpcode(36);
        writer.writeString(GameWorld.getInstance().client.userName);
        writer.writeString(GameWorld.getInstance().client.roleName);
        writer.writeString(GameWorld.getInstance().player.code1);
        writer.writeString(GameWorld.getInstance().player.code2);
        writer.writeString(GameWorld.getInstance().player.code3);
        writer.writeString(GameWorld.getInstance().player.code4);
        writer.writeString(GameWorld.getInstance().player.code5);
        writer.writeString(GameWorld.getInstance().player.code6);
        writer.writeString(GameWorld.getInstance().player.code7);
        writer.writeString(GameWorld.getInstance().player.code8);
        CommandQueue.getInstance().enqueue(36, writer, GameWorld.getInstance().client);
    }

    /**
     * Sends opcode 30 for a quest reward: user, role, quest code and reward kind. Kind 1 then adds
     * rewardA, kind 2 rewardB, and kind 3 the count plus four fields per entry, matching the
     * layout loadQuests parsed. Other kinds send only the header.
     */
    public void buildQuestRewardPacket(Task task) {
        PacketWriter writer = new PacketWriter();
        writer.writeOpcode(30);
        writer.writeString(this.client.userName);
        writer.writeString(this.client.roleName);
        writer.writeString(task.getCode());
        writer.writeInt(task.getRewardKind());
        switch (task.getRewardKind()) {
            case 1: {
                writer.writeInt(task.getRewardA());
                break;
            }
            case 2: {
                writer.writeInt(task.getRewardB());
                break;
            }
            case 3: {
                int count = task.getRewardCount();
                writer.writeInt(task.getRewardCount());
                for (int index = 0; index < count; ++index) {
                    writer.writeString(task.getRewardNames()[index]);
                    writer.writeInt(task.getRewardNums()[index]);
                    writer.writeInt(task.getRewardCounts()[index]);
                    writer.writeInt(task.getRewardFlags()[index]);
                }
                break;
            }
            default:
                break;
        }
        CommandQueue.getInstance().enqueue(30, writer, this.client);
    }

    /**
     * Sends opcode 31 with the quest code and flag. For flag 2 it adds a count of 1 and a single
     * entry of the title followed by the number 1. It is queued with the task dialog as its target
     * instead of the client.
     */
    public void buildQuestProgressPacket(Task task) {
        PacketWriter writer = new PacketWriter();
        writer.writeOpcode(31);
        writer.writeString(this.client.userName);
        writer.writeString(this.client.roleName);
        writer.writeString(task.getCode());
        writer.writeInt(task.getFlag());
        if (task.getFlag() == 2) {
            int count = 1;
            writer.writeInt(count);
            for (int index = 0; index < count; ++index) {
                writer.writeString(task.getTitle());
                writer.writeInt(1);
            }
        }
        CommandQueue.getInstance().enqueue(31, writer, this.client.taskDialog);
    }

    /**
     * Sends opcode 35 with every skill's id and current exp, then every active quest in routeNodes
     * with its code and flag and one int: 0 for flags 1 and 2, state for flag 3, progress for flag
     * 4. Other flags add no int, so the reader must know which flags carry one.
     */
    public void sendSkillsAndQuests() {
        PacketWriter writer = new PacketWriter();
        writer.writeOpcode(35);
        writer.writeString(GameWorld.getInstance().client.userName);
        writer.writeString(GameWorld.getInstance().client.roleName);
        int index = 0;
        int skillCount = GameWorld.getInstance().player.events.size();
        writer.writeInt(skillCount);
        while (index < skillCount) {
            String skillId = ((Skill) GameWorld.getInstance().player.events.elementAt(index)).getId();
            int currentExp = ((Skill) GameWorld.getInstance().player.events.elementAt(index)).getCurrentExp();
            writer.writeString(skillId);
            writer.writeInt(currentExp);
            ++index;
        }
        index = 0;
        int questCount = GameWorld.getInstance().player.routeNodes.size();
        writer.writeInt(questCount);
        while (index < questCount) {
            Task task = (Task) GameWorld.getInstance().player.routeNodes.elementAt(index);
            writer.writeString(task.getCode());
            writer.writeInt(task.getFlag());
            switch (task.getFlag())
            {
            case 1:
                writer.writeInt(0);
                break;

            case 2:
                writer.writeInt(0);
                break;

            case 3:
                writer.writeInt(task.getState());
                break;

            case 4:
                writer.writeInt(task.getProgress());
                break;

            default:
                break;
            }
            ++index;
        }
        CommandQueue.getInstance().enqueue(35, writer, GameWorld.getInstance().client);
    }

    /**
     * Sends opcode 27 with user, role, map and a list. Each entry is a long[] whose element 0 is
     * written as a long serial and element 1 is narrowed to an int. Example: {1234, 2} writes 1234
     * as a long and 2 as an int.
     */
    public void sendItemList(Vector entries) {
        PacketWriter writer = new PacketWriter();
        writer.writeOpcode(27);
        writer.writeString(GameWorld.getInstance().client.userName);
        writer.writeString(GameWorld.getInstance().client.roleName);
        writer.writeString(GameWorld.getInstance().client.mapId);
        int index = 0;
        int count = entries.size();
        writer.writeInt(count);
        while (index < count) {
            long[] entry = (long[]) entries.elementAt(index);
            writer.writeLong(entry[0]);
            writer.writeInt((int) entry[1]);
            ++index;
        }
        CommandQueue.getInstance().enqueue(27, writer, GameWorld.getInstance().client);
    }

    /**
     * Fires at levels 1, 11, 21 and so on; level 11 gives (11 + 9) % 10 == 0. It drops the
     * catalogue and empties the active and finished quests, so the next loadMap requests the
     * catalogue with command 28 again.
     */
    public void clearOnLevelMilestone() {
        if ((GameWorld.getInstance().player.mode + 9) % 10 == 0) {
            this.questList = null;
            this.player.routeNodes.removeAllElements();
            this.player.pending.removeAllElements();
        }
    }

    /**
     * Adds one newly learned skill read in the order id, level, name, need level, use mp, six
     * ints, next exp. Current exp starts at 0 and the description is a fixed text.
     */
    public void readSkillPacket(PacketReader reader) throws Exception {
        Skill skill = new Skill();
        skill.setId(reader.readString());
        skill.setLevel(reader.readInt());
        skill.setName(reader.readString());
        skill.setNeedLevel(reader.readInt());
        skill.setUseMp(reader.readInt());
        skill.setNbs(reader.readInt());
        skill.setNjf(reader.readInt());
        skill.setNwt(reader.readInt());
        skill.setMbs(reader.readInt());
        skill.setMjf(reader.readInt());
        skill.setMwt(reader.readInt());
        skill.setCurrentExp(0);
        skill.setNextExp(reader.readInt());
        skill.setDescription("\u6709\u5f85\u751f\u6210");
        GameWorld.getInstance().player.events.addElement(skill);
        printSkillsDebug();
    }

    /**
     * Handles the end of a fight. The leading string is always read first, so the packet stays
     * aligned even in "902" maps. A "1" outside a "902" group is a win: exp is added, loot is
     * merged into the bag, collect quests advance, then either a full level-up block or just the
     * new money follows. Any other case reads an ignored int and the new exp total. At the end, at
     * most one follow-up opens: the task dialog for a completed collect quest, otherwise the
     * bag-full state.
     */
    public void readExpPacket(PacketReader reader) throws Exception {
        if (reader.readString().equals("1") && !GameWorld.getInstance().monsterGroup.label.equals("902")) {
            int exp = reader.readInt();
            this.player.score += exp;
            this.client.chatBuffer.append("\u83b7\u5f97\u7ecf\u9a8c\u503c:" + exp + ",");
            System.out.println(new StringBuilder("Player add exp: ").append(exp).toString());
            int typeCount = reader.readInt();
            System.out.println(
                    new StringBuilder("Item type num: ").append(typeCount).toString());
            if (typeCount > 0) {
                this.client.chatBuffer.append("\u83b7\u5f97\u7269\u54c1:");
            }

            for (int typeIndex = 0; typeIndex < typeCount; ++typeIndex) {
                // Loot entries carry a random level but no level, so new stacks get level 0.
                long serial = reader.readLong();
                String itemCode = reader.readString();
                int randomLevel = reader.readInt();
                int level = 0;
                int num = reader.readInt();
                System.out.println(new StringBuilder("Item num: ").append(num).toString());
                boolean found = false;
                int size = GameWorld.getInstance().player.items.size();
                if (size != 0) {
                    for (int index = 0; index < size; ++index) {
                        Record item = (Record) GameWorld.getInstance().player.items.elementAt(index);
                        if (item.getTimeStamp() == serial) {
                            int oldNum = item.getGroup();
                            ((Record) GameWorld.getInstance().player.items.elementAt(index)).setGroup(oldNum + num);
                            this.client.chatBuffer.append(item.getDescription() + ",");
                            int progress = 0;
                            int needCount = 0;
                            // Codes above 1000 are quest items. The first active flag-4 quest
                            // whose extra equals the code gains one progress, capped at numD.
                            // hasNewQuest uses the old progress: with need 5 and progress 4,
                            // progress becomes 5 and 4 + 1 == 5 raises the flag.
                            if (Integer.parseInt(itemCode) > 1000) {
                                int questCount = this.player.routeNodes.size();

                                for (int questIndex = 0; questIndex < questCount; ++questIndex) {
                                    String target = ((Task) this.player.routeNodes.elementAt(questIndex)).getExtra();
                                    if (((Task) this.player.routeNodes.elementAt(questIndex)).getFlag() == 4
                                            && (target != null && target.equals(itemCode))) {
                                        needCount = ((Task) this.player.routeNodes.elementAt(questIndex)).getNumD();
                                        progress = ((Task) this.player.routeNodes.elementAt(questIndex)).getProgress();
                                        this.lastQuestName = ((Task) this.player.routeNodes.elementAt(questIndex)).getStrE();
                                        if (progress + 1 <= needCount) {
                                            ((Task) this.player.routeNodes.elementAt(questIndex)).setProgress(progress + 1);
                                        }
                                        break;
                                    }
                                }
                            }
                            // With no matching quest both counts stay 0; 0 + 1 == 0 is false, so
                            // nothing is raised.
                            if (progress + 1 == needCount) {
                                this.hasNewQuest = true;
                            }
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    Record newItem = Record.createRecord(itemCode);
                    newItem.setTimeStamp(serial);
                    newItem.setGroup(num);
                    newItem.onCountChanged(randomLevel);
                    newItem.onTypeChanged(level);

                    GameWorld.getInstance().player.items.addElement(newItem);
                    // A new stack also advances a matching collect quest, here without the numD
                    // cap and without raising hasNewQuest.
                    if (Integer.parseInt(itemCode) > 1000) {
                        int questCount = this.player.routeNodes.size();

                        for (int questIndex = 0; questIndex < questCount; ++questIndex) {
                            String target = ((Task) this.player.routeNodes.elementAt(questIndex)).getExtra();
                            if (((Task) this.player.routeNodes.elementAt(questIndex)).getFlag() == 4
                                    && (target != null && target.equals(itemCode))) {
                                int progress = ((Task) this.player.routeNodes.elementAt(questIndex)).getProgress();
                                ((Task) this.player.routeNodes.elementAt(questIndex)).setProgress(progress + 1);
                                break;
                            }
                        }
                    }

                    this.client.chatBuffer.append(newItem.getDescription() + ",");
                    // More than 20 items marks the bag as overfull; the check at the end of this
                    // method acts on it.
                    if (GameWorld.getInstance().player.items.size() > 20) {
                        this.hasPendingLevelUp = true;
                    }
                }
            }
            String levelUp = reader.readString();
            // Money before the block, kept so the gain can be shown. Example: 100 before and 130
            // after gives 30.
            int oldMoney = GameWorld.getInstance().player.maxRange;
            if (levelUp.equals("1")) {
                // The level-up block is seventeen ints: level, the eight attack and defence
                // values, hp, max hp, mp, max mp, exp, next exp, money and max qili.
                GameWorld.getInstance().player.mode = reader.readInt();
                GameWorld.getInstance().player.attackPower = reader.readInt();
                GameWorld.getInstance().player.defense = reader.readInt();
                GameWorld.getInstance().player.minDefence = reader.readInt();
                GameWorld.getInstance().player.maxDefence = reader.readInt();
                GameWorld.getInstance().player.drops = reader.readInt();
                GameWorld.getInstance().player.bulletCount = reader.readInt();
                GameWorld.getInstance().player.coins = reader.readInt();
                GameWorld.getInstance().player.hits = reader.readInt();
                GameWorld.getInstance().player.hp = reader.readInt();
                GameWorld.getInstance().player.maxHp = reader.readInt();
                GameWorld.getInstance().player.mp = reader.readInt();
                GameWorld.getInstance().player.maxMp = reader.readInt();
                GameWorld.getInstance().player.score = reader.readInt();
                GameWorld.getInstance().player.stage = reader.readInt();
                GameWorld.getInstance().player.maxRange = reader.readInt();
                GameWorld.getInstance().player.money = reader.readInt();
                this.client.chatBuffer.append("\u60a8\u5347\u5230\u4e86:" + GameWorld.getInstance().player.mode
                        + "\u7ea7,");
                // The bars go to full, and equipment bonuses are added again on the fresh base
                // stats before the milestone check.
                this.client.hud.setBarPercentAt(100, 100);
                this.applyEquipBonuses();
                this.clearOnLevelMilestone();
            } else {
                GameWorld.getInstance().player.maxRange = reader.readInt();
                System.out.println("Player don't level up!");
            }
            int gainedMoney = GameWorld.getInstance().player.maxRange - oldMoney;
            this.client.chatBuffer.append("\u5f97\u5230\u91d1\u94b1\uff1a" + gainedMoney);
        } else {
            reader.readInt();
            this.player.score = reader.readInt();
            // Levels above 10 get a different message from lower ones; the exp value itself comes
            // from the packet.
            if (this.player.mode > 10) {
                this.client.chatBuffer.append("\u51cf\u5c11\u7ecf\u9a8c1%\uff0c\u81ea\u52a8\u8fd4\u56de\u57ce\u4e2d\u3002");
            } else {
                this.client.chatBuffer.append("\u81ea\u52a8\u8fd4\u56de\u57ce\u4e2d\u3002");
            }
        }
        // The text built up in chatBuffer is shown only outside a "902" group. The buffer is
        // replaced with an empty one either way.
        if (!GameWorld.getInstance().monsterGroup.label.equals("902")) {
            this.client.hud.addMessage(this.client.chatBuffer.toString(), 1);
        }
        this.client.chatBuffer = null;
        this.client.chatBuffer = new StringBuffer();
        // The quest dialog waits while screenState is 2 or logoutState is not negative. The
        // bag-full state only needs screenState other than 2. Each flag stays set until its
        // condition is met.
        if (this.hasNewQuest && this.client.screenState != 2 && this.client.logoutState < 0) {
            GameWorld.getInstance().client.openTaskDialog(43, 1, "", this.lastQuestName, null);
            this.hasNewQuest = false;
        } else if (this.hasPendingLevelUp && this.client.screenState != 2) {
            this.client.subState = 28;
            this.client.bagFull = true;
            this.hasPendingLevelUp = false;
        }
        printItemsDebug();
    }

    /**
     * Result 0 carries an upgraded skill. It replaces the entry with the same id by removing it
     * and appending the new one, so that skill moves to the end of player.events; with no matching
     * id nothing is added. Result 1 only logs, and any other result throws a plain Exception.
     */
    public void readSkillUpdate(PacketReader reader) throws Exception {
        int result = reader.readInt();
        if (result == 0) {
            Skill skill = new Skill();
            skill.setId(reader.readString());
            skill.setLevel(reader.readInt());
            skill.setName(reader.readString());
            skill.setNeedLevel(reader.readInt());
            skill.setUseMp(reader.readInt());
            skill.setNbs(reader.readInt());
            skill.setNjf(reader.readInt());
            skill.setNwt(reader.readInt());
            skill.setMbs(reader.readInt());
            skill.setMjf(reader.readInt());
            skill.setMwt(reader.readInt());
            skill.setCurrentExp(0);
            skill.setNextExp(reader.readInt());
            skill.setDescription("\u6709\u5f85\u751f\u6210");
            int index = 0;
            while (index < this.player.events.size()) {
                if (((Skill) this.player.events.elementAt(index)).getId().equals(skill.getId())) {
                    this.player.events.removeElementAt(index);
                    this.player.events.addElement(skill);
                    break;
                }
                ++index;
            }
            this.printSkillsDebug();
            return;
        }
        if (result != 1) {
            throw new Exception();
        }

        System.out.println("Cann't levelup!");
    }

    /**
     * Merges task items into the bag by serial and appends each name to chatBuffer. Once the bag
     * holds 20 items a new stack is refused and the method returns at once, leaving the later
     * entries of the packet unread.
     */
    public void readTaskItems(PacketReader reader) throws Exception {
        int itemCount = reader.readInt();
        System.out.println(new StringBuilder("Get task item num::").append(itemCount).toString());
        int itemIndex = 0;
        while (true) {
            if (itemIndex >= itemCount) {
                return;
            }
            long serial = reader.readLong();
            String itemCode = reader.readString();
            int randomLevel = 0;
            int level = 0;
            int num = reader.readInt();
            boolean found = false;
            int size = GameWorld.getInstance().player.items.size();
            int index = 0;
            while (index < size) {
                Record item = (Record) GameWorld.getInstance().player.items.elementAt(index);
                if (item.getTimeStamp() != serial) {
                    ++index;
                    continue;
                }
                int oldNum = item.getGroup();
                ((Record) GameWorld.getInstance().player.items.elementAt(index)).setGroup(oldNum + num);
                this.client.chatBuffer.append(item.getDescription());
                found = true;
                break;
            }
            if (!found) {
                Record newItem = Record.createRecord(itemCode);
                newItem.setTimeStamp(serial);
                newItem.setGroup(num);
                newItem.onCountChanged(randomLevel);
                newItem.onTypeChanged(level);
                if (GameWorld.getInstance().player.items.size() >= 20) {
                    return;
                }
                GameWorld.getInstance().player.items.addElement(newItem);
                this.client.chatBuffer.append(newItem.getDescription());
            }
            ++itemIndex;
        }
    }

    /**
     * Applies a quest reward, then retires the quest. Kind 1 adds money. Kind 2 adds exp with an
     * optional level-up block laid out as in readExpPacket. Kind 3 is a list of items, each with
     * serial, code, random level, level and count. Each of the three kinds clears the dialog state
     * and shows a tip. The quest code that follows moves the quest from routeNodes to pending, and
     * questsChanged is raised whether or not it was found.
     */
    public void readRewardPacket(PacketReader reader) throws Exception {
        // The reward kind int comes first. Kinds other than 1 to 3 go straight to the quest code.
        switch (reader.readInt()) {
            case 1: {
                int money = reader.readInt();
                String tip = "\u5f97\u5230" + money + "\u91d1\u94b1";
                this.client.subState = -1;
                this.client.taskDialog.busy = false;
                this.client.setTipMessage(tip);
                this.client.tipShowing = true;
                this.player.maxRange += money;
                break;
            }
            case 2: {
                int exp = reader.readInt();
                this.player.score += exp;
                String levelUp = reader.readString();
                if (levelUp.equals("1")) {
                    GameWorld.getInstance().player.mode = reader.readInt();
                    GameWorld.getInstance().player.attackPower = reader.readInt();
                    GameWorld.getInstance().player.defense = reader.readInt();
                    GameWorld.getInstance().player.minDefence = reader.readInt();
                    GameWorld.getInstance().player.maxDefence = reader.readInt();
                    GameWorld.getInstance().player.drops = reader.readInt();
                    GameWorld.getInstance().player.bulletCount = reader.readInt();
                    GameWorld.getInstance().player.coins = reader.readInt();
                    GameWorld.getInstance().player.hits = reader.readInt();
                    GameWorld.getInstance().player.hp = reader.readInt();
                    GameWorld.getInstance().player.maxHp = reader.readInt();
                    GameWorld.getInstance().player.mp = reader.readInt();
                    GameWorld.getInstance().player.maxMp = reader.readInt();
                    GameWorld.getInstance().player.score = reader.readInt();
                    GameWorld.getInstance().player.stage = reader.readInt();
                    GameWorld.getInstance().player.maxRange = reader.readInt();
                    GameWorld.getInstance().player.money = reader.readInt();
                    this.client.hud.setBarPercentAt(100, 100);
                    System.out.println("Level up \n");
                    System.out.println("Level UP: " + GameWorld.getInstance().player.mode);
                    System.out.println("Min Attack: " + GameWorld.getInstance().player.attackPower);
                    System.out.println("Max Attack: " + GameWorld.getInstance().player.defense);
                    System.out.println("Min Defence: " + GameWorld.getInstance().player.minDefence);
                    System.out.println("Max Defence: " + GameWorld.getInstance().player.maxDefence);
                    System.out.println("MMin Attack: " + GameWorld.getInstance().player.drops);
                    System.out.println("MMax Attack: " + GameWorld.getInstance().player.bulletCount);
                    System.out.println("MMin Defence: " + GameWorld.getInstance().player.coins);
                    System.out.println("MMax Defence: " + GameWorld.getInstance().player.hits);
                    System.out.println("Cur Hp: " + GameWorld.getInstance().player.hp);
                    System.out.println("Max Hp: " + GameWorld.getInstance().player.maxHp);
                    System.out.println("Cur MP: " + GameWorld.getInstance().player.mp);
                    System.out.println("Max MP: " + GameWorld.getInstance().player.maxMp);
                    System.out.println("Cur Exp:" + GameWorld.getInstance().player.score);
                    System.out.println("Next Exp:" + GameWorld.getInstance().player.stage);
                    System.out.println("Money: " + GameWorld.getInstance().player.maxRange);
                    System.out.println("Max Qili: " + GameWorld.getInstance().player.money);
                    System.out.println("Level up end.\n");
                    this.applyEquipBonuses();
                    this.clearOnLevelMilestone();
                } else {
                    // Without a level-up, the packet carries the exp total, which replaces the
                    // value just added.
                    GameWorld.getInstance().player.score = reader.readInt();
                    System.out.println("Player don't level up!");
                }
                if (levelUp.equals("1")) {
                    this.client.subState = -1;
                    this.client.taskDialog.busy = false;
                    String levelTip = "\u5f97\u5230" + exp + "\u7ecf\u9a8c,\u60a8\u5347\u5230\u4e86\uff1a" + this.player.mode
                            + "\u7ea7";
                    this.client.setTipMessage(levelTip);
                    this.client.tipShowing = true;
                    break;
                }
                this.client.subState = -1;
                this.client.taskDialog.busy = false;
                String expTip = "\u5f97\u5230" + exp + "\u7ecf\u9a8c";
                this.client.setTipMessage(expTip);
                this.client.tipShowing = true;
                break;
            }
            case 3: {
                int itemCount = reader.readInt();
                String itemNames = "";
                for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                    long serial = reader.readLong();
                    String itemCode = reader.readString();
                    int randomLevel = reader.readInt();
                    int level = reader.readInt();
                    int num = reader.readInt();

                    boolean found = false;
                    int size = GameWorld.getInstance().player.items.size();
                    if (size != 0) {
                        for (int index = 0; index < size; index++) {
                            Record item = (Record) GameWorld.getInstance().player.items
                                    .elementAt(index);
                            if (item.getTimeStamp() == serial) {
                                int oldNum = item.getGroup();
                                ((Record) GameWorld.getInstance().player.items
                                        .elementAt(index)).setGroup(oldNum + num);
                                itemNames = itemNames
                                        + ((Record) GameWorld.getInstance().player.items
                                        .elementAt(index)).getDescription();
                                found = true;
                                break;
                            }
                        }
                    }

                    if (!found) {
                        Record newItem = Record.createRecord(itemCode);
                        newItem.setTimeStamp(serial);
                        newItem.setGroup(num);
                        newItem.onCountChanged(randomLevel);
                        newItem.onTypeChanged(level);
                        GameWorld.getInstance().player.items.addElement(newItem);
                        itemNames = itemNames + newItem.getDescription();
                    }
                    // Raises the bag-full flag, but this method does not act on it; readExpPacket
                    // does at its end.
                    if (GameWorld.getInstance().player.items.size() > 20) {
                        this.hasPendingLevelUp = true;
                    }
                }

                this.client.subState = -1;
                this.client.taskDialog.busy = false;
                String itemTip = "\u5f97\u5230" + itemNames;
                this.client.setTipMessage(itemTip);
                this.client.tipShowing = true;
                break;
            }
            default:
                break;
        }

        String questCode = reader.readString();
        int questCount = this.player.routeNodes.size();
        Task finished = null;
        boolean found = false;
        int questIndex = 0;
        while (questIndex < questCount) {
            if (((Task) this.player.routeNodes.elementAt(questIndex)).getCode().equals(questCode)) {
                finished = (Task) this.player.routeNodes.elementAt(questIndex);
                found = true;
                break;
            }
            ++questIndex;
        }
        // A quest that is not found is only logged; the reward already applied stays.
        if (found) {
            this.player.routeNodes.removeElement(finished);
            this.player.pending.addElement(finished);
        } else {
            System.out.println("\u5b8c\u6210\u4efb\u52a1player\u5c5e\u6027\u6709\u8bef");
        }
        this.client.questsChanged = true;
    }

    /**
     * Reads a count of active quests, each a code, a flag and a value. The value sets state for
     * flag 3 and progress for flag 4, and the quest moves from questList to player.routeNodes.
     * Then comes a count of finished codes, each moved to player.pending. Codes missing from
     * questList are skipped with their fields still consumed. questList must already be loaded.
     */
    public void readQuestUpdate(PacketReader reader) throws Exception {
        int activeCount = reader.readInt();
        int activeIndex = 0;
        while (true) {
            if (activeIndex >= activeCount) {
                break;
            }
            String questCode = reader.readString();
            int flag = reader.readInt();
            int value = reader.readInt();
            Task task = null;
            int size = this.questList.size();
            int index = 0;
            while (index < size) {
                if (!((Task) this.questList.elementAt(index)).getCode().equals(questCode)) {
                    ++index;
                    continue;
                }
                task = (Task) this.questList.elementAt(index);
                break;
            }
            if (task != null) {
                if (flag == 3) {
                    task.setState(value);
                } else if (flag == 4) {
                    task.setProgress(value);
                }
                GameWorld.getInstance().player.routeNodes.addElement(task);
                this.questList.removeElement(task);
            }
            ++activeIndex;
        }

        int doneCount = reader.readInt();
        int doneIndex = 0;
        while (doneIndex < doneCount) {
            String questCode = reader.readString();
            Task task = null;
            int size = this.questList.size();
            int index = 0;
            while (index < size) {
                if (!((Task) this.questList.elementAt(index)).getCode().equals(questCode)) {
                    ++index;
                    continue;
                }
                task = (Task) this.questList.elementAt(index);
                break;
            }
            if (task != null) {
                GameWorld.getInstance().player.pending.addElement(task);
                this.questList.removeElement(task);
            }
            ++doneIndex;
        }
    }

    /**
     * Refreshes the companion slots from a roster packet while holding companionBusy, after
     * waiting for paint, tick and sync to be idle. Every slot is switched off first, so a slot
     * that the packet leaves out disappears. Entries past the fifth are not read. A name already
     * present keeps its data, and only the slot at its packet position gets a new target.
     */
    public void readCompanionList(PacketReader reader) throws Exception {
        while (this.paintBusy == 1 || this.tickBusy == 1 || this.syncBusy == 1) {
            try {
                Thread.currentThread();
                Thread.sleep(10L);
                continue;
            } catch (Exception e) {
            }
        }
        this.companionBusy = 1;
        Thread.currentThread();
        Thread.yield();
        int count = reader.readInt();
        // Created with type 1 here, while readRoleList uses the first role's sex.
        if (this.companionGroup == null) {
            this.companionGroup = SpriteController.create(1);
        }

        for (int slot = 0; slot < 5; ++slot) {
            this.companionGroup.active[slot] = false;
        }

        Thread.currentThread();
        Thread.yield();
        for (int slot = 0; slot < count && slot < 5; ++slot) {
            String name = reader.readString();
            String sex = reader.readString();
            String job = reader.readString();
            String areaCode = reader.readString();
            int x = reader.readInt();
            int y = reader.readInt();
            if (this.findCompanion(name) == -1) {
                if (slot < 5) {
                    this.addCompanion(name, sex, job, areaCode, x, y, slot);
                }
            } else {
                this.moveCompanion(x, y, slot);
            }
            Thread.currentThread();
            Thread.yield();
        }
        this.companionBusy = 0;
    }

    /**
     * Points a slot at a new target and home, resets its walk queue through resetQueue, and turns
     * the slot back on after readCompanionList switched it off.
     */
    private void moveCompanion(int x, int y, int slot) {
        this.companionGroup.targetX[slot] = x;
        this.companionGroup.targetY[slot] = y;
        this.companionGroup.homeX[slot] = this.companionGroup.targetX[slot];
        this.companionGroup.homeY[slot] = this.companionGroup.targetY[slot];
        this.companionGroup.horizontalFirst[slot] = !this.companionGroup.horizontalFirst[slot];
        this.companionGroup.resetQueue(slot);
        this.companionGroup.active[slot] = true;
        this.companionGroup.horizontalFirst[slot] = false;
    }

    /** Before a fight: the world player takes no input until endFight. */
    public void enterFight() {
        this.player.lockInput();
    }

    /** After a fight, back on the map: the player walks again. */
    public void endFight() {
        this.player.unlockInput();
    }

    public void setClient(GameCanvasView client) {
        this.client = client;
    }

    /**
     * Sets the world size that scrollCamera clamps against; the view size is set by setViewport.
     */
    public void setViewSize(int worldWidth, int worldHeight) {
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;
    }

    /**
     * Places the viewport and sets its size. A negative width or height throws
     * IllegalArgumentException, while a negative position is accepted, as loadMap can produce one.
     */
    public void setViewport(int x, int y, int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException();
        }
        this.viewportX = x;
        this.viewportY = y;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    // Puts an item into the equipped list when its serial matches an equipment slot, else into the bag.
    private void equipOrStore(Record item) {
        // Serials are compared as decimal text against the eight codes from readPlayerInfo.
        String serial = String.valueOf(item.getTimeStamp());
        // Codes 1 to 4 are single slots. A stack of one is equipped whole. A larger stack gives
        // one copy to the equipped list, and the rest, one fewer, goes to the bag without the
        // 20-item check.
        if (serial.equals(this.player.code1) || serial.equals(this.player.code2)
                || serial.equals(this.player.code3)
                || serial.equals(this.player.code4)) {
            if (item.getGroup() == 1) {
                GameWorld.getInstance().player.obstacles.addElement(item);
            } else {
                Record single = Record.createRecord(item.getData());
                single.setTimeStamp(item.getTimeStamp());
                single.setGroup(1);
                single.onCountChanged(((EquipRecord) item).getLevel());
                single.onTypeChanged(((EquipRecord) item).getSlotOne());
                GameWorld.getInstance().player.obstacles.addElement(single);
                item.setGroup(item.getGroup() - 1);
                GameWorld.getInstance().player.items.addElement(item);
            }
        } else if (!serial.equals(this.player.code5)
                && !serial.equals(this.player.code6)) {
            // Items matching neither hand code reach this branch. Rings use the paired handling
            // below, and any other item goes to the bag only while it holds fewer than 20 items.
            if (serial.equals(this.player.code7) || serial.equals(this.player.code8)) {
                // The same serial in both ring codes is one stack worn twice, so two single copies
                // are equipped. The stack goes to the bag only if it had more than 2. Example:
                // count 3 gives two worn copies and a bag stack of 1; count 2 leaves nothing in
                // the bag.
                if (this.player.code7.equals(this.player.code8)) {
                    Record single = null;
                    int copy = 1;
                    while (copy <= 2) {
                        single = Record.createRecord(item.getData());
                        single.setTimeStamp(item.getTimeStamp());
                        single.setGroup(1);
                        single.onCountChanged(((EquipRecord) item).getLevel());
                        single.onTypeChanged(((EquipRecord) item).getSlotOne());
                        GameWorld.getInstance().player.obstacles.addElement(single);
                        ++copy;
                    }
                    if (item.getGroup() > 2) {
                        item.setGroup(item.getGroup() - 2);
                        GameWorld.getInstance().player.items.addElement(item);
                    }
                } else if (item.getGroup() == 1) {
                    GameWorld.getInstance().player.obstacles.addElement(item);
                } else {
                    Record single = Record.createRecord(item.getData());
                    single.setTimeStamp(item.getTimeStamp());
                    single.setGroup(1);
                    single.onCountChanged(((EquipRecord) item).getLevel());
                    single.onTypeChanged(((EquipRecord) item).getSlotOne());
                    GameWorld.getInstance().player.obstacles.addElement(single);
                    item.setGroup(item.getGroup() - 1);
                    GameWorld.getInstance().player.items.addElement(item);
                }
            } else if (GameWorld.getInstance().player.items.size() < 20) {
                GameWorld.getInstance().player.items.addElement(item);
            }
        } else if (this.player.code5.equals(this.player.code6)) {
            // Equal hand codes follow the same rule as equal rings: two copies are equipped and
            // anything above 2 goes to the bag.
            Record single = null;
            int copy = 1;
            while (copy <= 2) {
                single = Record.createRecord(item.getData());
                single.setTimeStamp(item.getTimeStamp());
                single.setGroup(1);
                single.onCountChanged(((EquipRecord) item).getLevel());
                single.onTypeChanged(((EquipRecord) item).getSlotOne());
                GameWorld.getInstance().player.obstacles.addElement(single);
                ++copy;
            }
            if (item.getGroup() > 2) {
                item.setGroup(item.getGroup() - 2);
                GameWorld.getInstance().player.items.addElement(item);
            }
        } else if (item.getGroup() == 1) {
            // A single hand slot behaves like codes 1 to 4.
            GameWorld.getInstance().player.obstacles.addElement(item);
        } else {
            Record single = Record.createRecord(item.getData());
            single.setTimeStamp(item.getTimeStamp());
            single.setGroup(1);
            single.onCountChanged(((EquipRecord) item).getLevel());
            single.onTypeChanged(((EquipRecord) item).getSlotOne());
            GameWorld.getInstance().player.obstacles.addElement(single);
            item.setGroup(item.getGroup() - 1);
            GameWorld.getInstance().player.items.addElement(item);
        }
    }

    /**
     * Reads a count and skips that many entries of a long, a string and an int, changing no state.
     */
    public void readTaskHeader(PacketReader reader) throws Exception {
        int itemCount = reader.readInt();
        System.out.println(new StringBuilder("Get task item num::").append(itemCount).toString());
        int itemIndex = 0;
        while (itemIndex < itemCount) {
            reader.readLong();
            reader.readString();
            reader.readInt();
            GameWorld.getInstance().player.items.size();
            ++itemIndex;
        }
    }

    /**
     * Runs one world tick for a key code. The player handles the key first; if that set
     * needsReload, the tick ends there and the flag is cleared. Otherwise monsters update unless
     * the group is "902", companions update, and the method waits for paint, companion and sync to
     * be idle before raising its own flag.
     */
    public void onExit(int keyCode) {
        if (this.player != null) {
            this.player.onInput(keyCode);
            if (this.needsReload) {
                this.needsReload = false;
                return;
            }
        }

        if (this.monsterGroup != null && this.monsterGroup.label != null && !this.monsterGroup.label.equals("902")) {
            this.monsterGroup.updateAll();
        }

        if (this.companionGroup != null) {
            this.companionGroup.updateAll();
        }

        while (this.paintBusy == 1 || this.companionBusy == 1 || this.syncBusy == 1) {
            try {
                Thread.currentThread();
                Thread.sleep(10L);
                continue;
            } catch (Exception e) {
            }
        }
        this.tickBusy = 1;
        this.tickBusy = 0;
    }

    /**
     * Reads the first roster of other roles: name, sex, job, area code, x and y per entry. The
     * controller is created from the first role's sex. Up to five entries fill slots directly,
     * with position, target and home all at the given point, so they appear in place. At the sixth
     * entry the loop stops after reading it, leaving any later entries unread. Then charLoaded and
     * stage 1 are set and command 155 is queued.
     */
    public void readRoleList(PacketReader pktReader) throws Exception {

        int roleCount = pktReader.readInt();
        System.out.println("======================" + "\u521d\u6b21\u8bfb\u53d6\u89d2\u8272\u4fe1\u606f" + "Role num: "
                + roleCount);

        for (int roleID = 0; roleID < roleCount; roleID++) {
            String roleName = pktReader.readString();
            String roleMode = pktReader.readString();
            String roleJobStatus = pktReader.readString();
            String roleAreaCode = pktReader.readString();
            int roleX = pktReader.readInt();
            int roleY = pktReader.readInt();
            System.out.println("Role Name: " + roleName);
            System.out.println("Role Sex: " + roleMode);
            System.out.println("Role Job: " + roleJobStatus);
            System.out.println("Role AreaCode: " + roleAreaCode);
            System.out.println("Role X: " + roleX);
            System.out.println("Role Y: " + roleY);

            if (companionGroup == null) {
                companionGroup = SpriteController.create(Integer.parseInt(roleMode));
            }
            if (roleID >= 5) {
                break;
            }
            companionGroup.names[roleID] = roleName;
            companionGroup.labels[roleID] = roleMode;
            companionGroup.texts[roleID] = roleJobStatus;
            companionGroup.label = roleAreaCode;
            companionGroup.targetX[roleID] = roleX;
            companionGroup.targetY[roleID] = roleY;
            companionGroup.homeX[roleID] = companionGroup.targetX[roleID];
            companionGroup.homeY[roleID] = companionGroup.targetY[roleID];
            companionGroup.homeX[roleID] = companionGroup.targetX[roleID];
            companionGroup.homeY[roleID] = companionGroup.targetY[roleID];
            companionGroup.posX[roleID] = companionGroup.targetX[roleID];
            companionGroup.posY[roleID] = companionGroup.targetY[roleID];
            companionGroup.active[roleID] = true;
            companionGroup.horizontalFirst[roleID] = false;
            companionGroup.activeSprite.setPosition(roleX, roleY);
        }
        client.charLoaded = true;
        client.gameStage = 1;
        CommandQueue.getInstance().enqueue(155);
    }

    /**
     * Reads the friend count, logs it and calls onFriendListLoaded.
     */
    public void readFriendList(PacketReader pktReader) throws Exception {
        int friendCount = pktReader.readInt();
        System.out.println("Friend num: " + friendCount);

        for (int friendID = 0; friendID < friendCount; friendID++) {

        }

        onFriendListLoaded();
    }

    /**
     * Loads the whole inventory: a count, then serial, code, random level, level and amount per
     * entry. equipOrStore sorts each entry into the equipped list or the bag. Bonuses are applied
     * once at the end, on top of the current stats, so the base stats from readPlayerInfo must
     * already be in place.
     */
    public void readItemList(PacketReader pktReader) throws Exception {
        int itemTypeCount = pktReader.readInt();
        System.out.println("Item type num: " + itemTypeCount);

        for (int itemID = 0; itemID < itemTypeCount; itemID++) {
            long itemSerial = pktReader.readLong();
            String itemCode = pktReader.readString();
            int itemRandomLevel = pktReader.readInt();
            int itemLevel = pktReader.readInt();
            int itemNum = pktReader.readInt();
            System.out.println("Item num: " + itemNum);

            Record item = Record.createRecord(itemCode);
            item.setTimeStamp(itemSerial);
            item.setGroup(itemNum);
            item.onCountChanged(itemRandomLevel);
            item.onTypeChanged(itemLevel);
            System.out.println("\u7269\u54c1\u540d\u79f0\uff1a\uff1a" + item.getDescription());
            equipOrStore(item);
        }
        printItems();
        applyEquipBonuses();
    }

    /**
     * Loads every learned skill with its saved current exp, unlike readSkillPacket, which starts a
     * new skill at 0.
     */
    public void readSkillList(PacketReader pktReader) throws Exception {
        int itemCount = pktReader.readInt();
        System.out.println("Item num: " + itemCount);

        for (int itemID = 0; itemID < itemCount; itemID++) {
            Skill skill = new Skill();
            skill.setId(pktReader.readString());
            skill.setLevel(pktReader.readInt());
            skill.setName(pktReader.readString());
            skill.setNeedLevel(pktReader.readInt());
            skill.setUseMp(pktReader.readInt());
            skill.setNbs(pktReader.readInt());
            skill.setNjf(pktReader.readInt());
            skill.setNwt(pktReader.readInt());
            skill.setMbs(pktReader.readInt());
            skill.setMjf(pktReader.readInt());
            skill.setMwt(pktReader.readInt());
            skill.setCurrentExp(pktReader.readInt());
            skill.setNextExp(pktReader.readInt());
            skill.setDescription("\u6709\u5f85\u751f\u6210");
            GameWorld.getInstance().player.events.addElement(skill);
        }
        printSkillsDebug();
    }

    /**
     * Rebuilds the player from the role info packet. The order is six role fields, then title,
     * prestige, guild, pk value and eight equipment codes, then seventeen ints for level, stats,
     * hp and mp, exp, money and max qili. The old player gets onIdle before it is replaced.
     * PlayerSprite.create parses the sex as an int, so it must be numeric. Command 150 is queued
     * at the end.
     */
    public void readPlayerInfo(PacketReader pktReader) throws Exception {
        String roleName = pktReader.readString();
        String roleMode = pktReader.readString();
        String roleJob = pktReader.readString();
        String roleAreaCode = pktReader.readString();
        int roleX = pktReader.readInt();
        int roleY = pktReader.readInt();

        String title = pktReader.readString();
        int playerPrestige = pktReader.readInt();
        String guild = pktReader.readString();
        int pkValue = pktReader.readInt();
        String weapon = pktReader.readString();
        String hat = pktReader.readString();
        String neck = pktReader.readString();
        String cloth = pktReader.readString();
        String hand1 = pktReader.readString();
        String hand2 = pktReader.readString();
        String ring1 = pktReader.readString();
        String ring2 = pktReader.readString();

        int playerLevel = pktReader.readInt();
        int playerMinAttack = pktReader.readInt();
        int playerMaxAttack = pktReader.readInt();
        int playerMinDefence = pktReader.readInt();
        int playerMaxDefence = pktReader.readInt();
        int playerMMinAttack = pktReader.readInt();
        int playerMMaxAttack = pktReader.readInt();
        int playerMMinDefence = pktReader.readInt();
        int playerMMaxDefence = pktReader.readInt();

        int playerHp = pktReader.readInt();
        int playerMaxHp = pktReader.readInt();
        int playerMp = pktReader.readInt();
        int playerMaxMp = pktReader.readInt();

        int playerExp = pktReader.readInt();
        int playerNextExp = pktReader.readInt();
        int playerMoney = pktReader.readInt();
        int playerMaxQili = pktReader.readInt();

        if (player != null) {
            player.onIdle();
            player = null;
        }
        player = PlayerSprite.create(Integer.parseInt(roleMode));
        player.tagName = roleName;
        player.mode2 = roleMode;
        player.skinName = roleJob;
        player.nameText = roleAreaCode;
        // The role point is kept as bonusX and bonusY, which loadMap later uses as the spawn and
        // to place the first viewport.
        player.bonusX = roleX;
        player.bonusY = roleY;

        player.imageA = title;
        player.dodgeChance = playerPrestige;
        player.label = guild;
        player.attackRange = pkValue;
        // Equipment codes are item serials as text. applyEquipBonuses and equipOrStore compare
        // them with each record's timestamp.
        player.code1 = weapon;
        player.code2 = hat;
        player.code3 = neck;
        player.code4 = cloth;
        player.code5 = hand1;
        player.code6 = hand2;
        player.code7 = ring1;
        player.code8 = ring2;

        player.mode = playerLevel;
        player.attackPower = playerMinAttack;
        player.defense = playerMaxAttack;
        player.minDefence = playerMinDefence;
        player.maxDefence = playerMaxDefence;
        player.drops = playerMMinAttack;
        player.bulletCount = playerMMaxAttack;
        player.coins = playerMMinDefence;
        player.hits = playerMMaxDefence;
        player.hp = playerHp;
        player.maxHp = playerMaxHp;
        player.mp = playerMp;
        player.maxMp = playerMaxMp;
        player.score = playerExp;
        player.stage = playerNextExp;
        player.maxRange = playerMoney;
        player.money = playerMaxQili;

        System.out.println("Role Name: " + player.tagName);
        System.out.println("Role Sex: " + player.mode2);
        System.out.println("Role Job: " + player.skinName);
        System.out.println("Role AreaCode: " + player.nameText);
        System.out.println("Role X: " + player.bonusX);
        System.out.println("Role Y: " + player.bonusY);
        System.out.println("Cheng hao: " + player.imageA);
        System.out.println("Sheng wang: " + player.dodgeChance);
        System.out.println("Bang pai: " + player.label);
        System.out.println("PK: " + player.attackRange);
        System.out.println("Weapon: " + player.code1);
        System.out.println("Hat: " + player.code2);
        System.out.println("Neck: " + player.code3);
        System.out.println("Cloth: " + player.code4);
        System.out.println("Hand1: " + player.code5);
        System.out.println("Hand2: " + player.code6);
        System.out.println("Ring1: " + player.code7);
        System.out.println("Ring2: " + player.code8);
        System.out.println("Level: " + player.mode);
        System.out.println("Min Attack: " + player.attackPower);
        System.out.println("Max Attack: " + player.defense);
        System.out.println("Min Defence: " + player.minDefence);
        System.out.println("Max Defence: " + player.maxDefence);
        System.out.println("MMin Attack: " + player.drops);
        System.out.println("MMax Attack: " + player.bulletCount);
        System.out.println("MMin Defence: " + player.coins);
        System.out.println("MMax Defence: " + player.hits);
        System.out.println("Cur hp: " + player.hp);
        System.out.println("Max hp: " + player.maxHp);
        System.out.println("Cur mp: " + player.mp);
        System.out.println("Max mp: " + player.maxMp);
        System.out.println("Current Exp: " + player.score);
        System.out.println("Next Exp: " + player.stage);
        System.out.println("Money: " + player.maxRange);
        System.out.println("MaxQili: " + player.money);

        // The sprite stands at the role point now; loadMap places it again from bonusX and bonusY
        // when it builds the map.
        player.setPosition(roleX, roleY);
        client.setLoadingMessage("\u89d2\u8272\u4fe1\u606f\u4e0b\u8f7d\u6210\u529f, \u6b63\u5728\u521d\u59cb\u5316\u5730\u56fe\u6570\u636e");
        CommandQueue.getInstance().enqueue(150);
    }
}
