/*
 * Drives the game's single MIDP canvas. It holds every screen and panel, paints the one that
 * screenState selects (inside the world state 9, also the panel that subState selects), sends key
 * presses to it, and handles every server reply by its command id. Requests go out through
 * CommandQueue with this canvas as the listener, and onResponse writes the results into
 * GameWorld's player, the GameHud lists, the record stores and the popup flags that render and
 * keyPressed read. Each open method first calls releaseScreens, which resets screenState to -1
 * (except during a fight) and waits for paintDone before freeing the screens; it then builds its
 * screen and sets the states. update polls held keys for walking and calls tick for the timed
 * polls, and initMainFrame must run before the canvas is shown.
 */
package prirevel;

import app.command.CommandQueue;
import app.protocol.ProtocolCodes;
import app.game.entity.Record;
import game.client.net.ConnectionManager;
import app.net.PacketReader;
import app.net.PacketWriter;
import app.net.ResponseListener;
import app.ui.LoginForm;
import app.dialog.PlayerListPanel;
import game.client.panel.ListEntry;
import app.dialog.LotteryScreen;
import app.dialog.SocialScreen;
import app.dialog.FriendEntry;
import app.dialog.StoneShopPanel;
import app.shop.ui.LabelSet;
import app.dialog.StallScreen;
import app.ui.AccountForm;
import app.config.GameConfig;
import game.client.res.ImageCache;
import app.config.UiRenderer;
import app.ui.ItemScreen;
import app.ui.ItemUploadPanel;
import app.ui.EquipScreen;
import app.ui.FightScene;
import app.ui.GameHud;
import app.ui.GameMenu;
import app.ui.HelpScreen;
import app.ui.StatusPanel;
import app.dialog.InputForm;
import app.ui.PropUploadScreen;
import app.ui.LoadingPanel;
import app.ui.LoginMenu;
import app.ui.MenuPanel;
import app.ui.LoginScreen2;
import app.ui.AboutScreen;
import app.ui.ServiceInfoPanel;
import app.ui.UseItemPanel;
import game.client.screen.RankScreen;
import app.ui.RegisterScreen;
import app.ui.TaskListScreen;
import app.ui.CharacterSelectScreen;
import app.ui.SettingsPanel;
import app.ui.ShopScreen;
import app.ui.SkillScreen;
import game.client.store.RecordFile;
import game.ui.team.TeamPanel;
import app.game.BugbearSprite;
import app.game.GameWorld;
import app.game.PlayerSprite;
import app.game.Task;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas: owns the screens, draws the current state and handles server responses.
 */
public class GameCanvasView extends GameCanvas implements ResponseListener {
    /**
     * Set to 1 by the command-86 handler while it edits the shelf lists and labels, and back to 0
     * when that entry is done; it is read outside this class.
     */
    public int shelfBusy;
    public AboutScreen noticeScreen;
    public EquipScreen npcTalkScreen;
    /**
     * Polled by the command-86 handler, which sleeps in 10 ms steps while this equals 1 before it
     * touches the shelf; within this class it is only set to 0.
     */
    public int shelfPainting;
    /**
     * Raises the drawTip overlay for tipCode; render counts it down through tipFrames and lowers
     * it when the count runs out.
     */
    public boolean showTip;
    /**
     * Raises the drawInfo overlay for infoText; it shares the tipFrames countdown with showTip.
     */
    public boolean showInfo;
    /**
     * volatile because releaseScreens spins on it from the key-handling side while render writes
     * it from the painting side; it is false from the start of render until the screens of that
     * frame are drawn.
     */
    public volatile boolean paintDone;
    /**
     * Set back to true when the item-use confirm is declined and when the command-101 type 115
     * reply arrives.
     */
    public boolean actionReady;
    /**
     * Set by the open methods that bring up a full screen, and reset to false by initMainFrame and
     * restartMainFrame.
     */
    private boolean screenShown;
    /**
     * While this is true, the command-61 handler stores map data without enqueueing local command
     * 153; initMainFrame and restartMainFrame set it to true.
     */
    public boolean initialMap;
    /**
     * true while one sale entry of the command-86 reply is being applied to the shelf and the bag.
     */
    public boolean saleInProgress;
    /**
     * Set when the player has to log in again: by restartMainFrame during a reconnect and by the
     * quick-enter reply when an upgrade is needed.
     */
    public boolean reloginRequired;
    /**
     * Set by onError. It makes restartMainFrame open the login menu with an error title, and it
     * makes the exit reply (126) enqueue command 157 directly instead of setting logoutState.
     */
    public boolean reconnecting;
    /**
     * While true, render draws the animated loading overlay above everything else; the command-119
     * success reply sets it, and the type 115 reply and openGameMenu clear it.
     */
    public boolean loadingData;
    /**
     * Popup flags that resetFlags clears together on every screen change; openLoginMenuWithError
     * raises hintFlag.
     */
    public boolean popupFlag;
    public boolean menuFlag;
    public boolean hintFlag;
    public boolean alertFlag;
    /**
     * While true, processRespawn brings defeated monsters back one at a time; it is cleared when
     * GameWorld's defeated list is empty.
     */
    public boolean respawnPending;
    /**
     * Gates tick: no position, shop, sale or chat poll runs while this is false. onError and the
     * lost-fight path of exitFight lower it.
     */
    public boolean timersEnabled;
    public boolean tradeListShown;
    public boolean autoFight;
    public boolean autoPick;
    /**
     * Gate for the trade list panel (subState 64) in keyPressed and render; reply handlers lower
     * it while they edit hud.stallItems or hud.tradeList.
     */
    public boolean listReady;
    /**
     * Item-use confirm popup. While true, keys go only to the popup and update does not move the
     * player.
     */
    public boolean showItemConfirm;
    /**
     * Gate for the pet panel (subState 60); openPetPanel raises it once the panel is initialised.
     */
    public boolean petPanelReady;
    /**
     * Raised by the command-69 reply for an incoming team invitation; keyPressed gives this popup
     * the highest priority.
     */
    private boolean showInvite;
    /**
     * Gate for the bag (subState 13 or the fight bag) and the shop (subState 21); code that
     * removes entries from player.items lowers it around the removal.
     */
    public boolean itemsReady;
    /**
     * While true, render shows the bag-full notice in the world and the next key press clears it
     * and opens the bag. It is set by the command-27 reply when the bag holds more than 20 items,
     * and after a tip when a level-up is pending.
     */
    public boolean bagFull;
    /**
     * Flipped together with labelToggle by the fire key in the world when no panel is open.
     */
    public boolean hudToggle;
    public boolean labelToggle;
    /**
     * Raised when a soft key is pressed before gameStage allows its menu; render then shows a
     * notice for 10 frames.
     */
    public boolean initTip;
    /**
     * While true, keyPressed drops every key and render draws an exit notice over the world;
     * onError sets it.
     */
    public boolean exiting;
    /**
     * Banner showing tipMessage for 30 frames in the world; any key press dismisses it early.
     */
    public boolean tipShowing;
    public boolean teamPanelOpen;
    /**
     * World popups drawn after the panels: the stone-win offer, the enter confirm and the bet
     * result; each takes all key input while raised.
     */
    public boolean showStoneWin;
    public boolean showEnterConfirm;
    public boolean showBetResult;
    public boolean chatEnabled;
    private boolean confirmFlag;
    private boolean closeFlag;
    public boolean upgradeRequired;
    // Soft-key highlight flags, set while a soft key is held on a touch screen.
    public boolean leftKeyPressed;
    public boolean centerKeyPressed;
    public boolean rightKeyPressed;
    // Flags the world, the player and the map script keep on the canvas.
    public boolean movementLocked;
    public boolean scriptRunning;
    public boolean pickingItem;
    public boolean questsChanged;
    public boolean charLoaded;
    public boolean mError;
    public boolean stopCaching;
    /**
     * Kept for the world and map code; this class only declares it.
     */
    public int stepCounter;
    // The blessing can be asked for once; HelpScreen lowers this after praying.
    public boolean canPray = true;
    // Title over the role slots, shared by the role select screen and the role form.
    public String targetName;
    // Register result popup; kept here because it must outlive the register screen it is shown on.
    public boolean showResult;
    /**
     * Filled together with showResult for the register result popup.
     */
    public int resultCode;
    public String errorDescription;
    public String userId;
    public int gameState;
    /**
     * Stone shop panel for subState 66. releaseScreens does not free it, so openScrollPanel reuses
     * one instance and the bet-result popup reads and resets its selectedRatio and selectedGender.
     */
    public StoneShopPanel scrollPanel;
    /**
     * Default settings: sound on, vibration off.
     */
    public boolean soundEnabled;
    public boolean stallPanelReady;
    /**
     * While true, render draws the sale icon at (160,160); the -7 key then clears it and opens the
     * stall, and the -6 key opens the main menu in mode 1.
     */
    public boolean saleIconShown;
    /**
     * Set by the command-86 reply; it makes the sale icon alternate colours on every fourth frame.
     */
    public boolean saleBlink;
    public boolean vibrateEnabled;
    /**
     * Pet panel for subState 60; like scrollPanel and mallPanel, releaseScreens does not free it.
     */
    public SocialScreen petPanel;
    public app.dialog.ShopScreen tradeListPanel;
    public PlayerListPanel friendPanel;
    /**
     * Battle scene for screenState 2. releaseScreens keeps it while screenState is 2, so panels
     * opened during a fight do not end the battle.
     */
    public FightScene fightScene;
    private int frameRate;
    public int selectedIndex;
    /**
     * Frame counter for the sale icon blink; it wraps to 0 once it passes 20.
     */
    private int blinkCounter;
    /**
     * Chat form; it survives screen changes and only releaseHud frees it.
     */
    public InputForm chatForm;
    /**
     * Account form shown while screenState is 8.
     */
    public AccountForm inputForm;
    /**
     * Fetched with getGraphics on the first render and reused; initMainFrame and restartMainFrame
     * clear it so the next frame fetches it again.
     */
    private Graphics graphics;
    /**
     * World HUD. It survives releaseScreens and only releaseHud frees it. Many reply handlers
     * write its lists and arrays without a null check, so it must exist before those replies
     * arrive.
     */
    public GameHud hud;
    /**
     * A HelpScreen used as the role screen, shown full-screen as state 11 or as world panel 11.
     */
    public HelpScreen roleScreen;
    public int objectImageOffset;
    public int loginCount;
    /**
     * Read from each map-entry reply (54, -3 and 15) together with the two image offsets and the
     * map name.
     */
    public int monsterImageCount;
    /**
     * Shared frame counter: the initTip notice runs for 10 frames and the tipShowing banner for
     * 30, and both reset it to 0.
     */
    private int tipTimer;
    private int moveSpeed;
    private long startTime;
    /**
     * Selects the full screen: -1 none, 1 loading, 2 fight, 3 login menu, 4 role select, 5
     * register, 6 help, 7 message, 8 account form, 9 world, 10 skills, 11 role screen, and 1000 to
     * 1002 for the splash sequence.
     */
    public int screenState;
    /**
     * Selects the panel drawn over the world (10 to 27 and 60 to 66, matching the cases in render
     * and keyPressed); -1 means no panel, and only then can the player walk.
     */
    public int subState;
    public int tileImageOffset;
    public int mapIndex;
    /**
     * Starts at -1; the soft keys compare it with 1 and 2, and the command-56 reply sets it to 2
     * on map "901".
     */
    public int gameStage;
    private int animFrame;
    public int chatCount;
    public int pickIndex;
    /**
     * Cursor shared by the two-choice popups, either 0 or 1. It indexes yesNoOptions, and in every
     * popup handler cursor 1 is the confirming choice.
     */
    private int menuCursor;
    /**
     * Set to 10 by the quick-enter reply when the client needs an upgrade.
     */
    public int upgradeCode;
    /**
     * 0 after declining, leaving or dissolving a team; 2 after accepting an invite; 1 when a join
     * reply arrives while it is not 2.
     */
    public int teamState;
    /**
     * Kind passed to the last openQuantity call.
     */
    private int quantityKind;
    private int maxHpBase;
    private int maxMpBase;
    /**
     * 30-frame countdown shared by showTip and showInfo. With both raised it drops by 2 per frame,
     * so each lasts 15 frames.
     */
    private int tipFrames;
    /**
     * The role arrays are stored by setRoles as they are passed in and are read by the role
     * selection screens.
     */
    public int[] roleLevels;
    /**
     * Auto-walk target that update compares with the player position.
     */
    private int targetX;
    private int targetY;
    /**
     * 0 when not auto-walking; otherwise one GameCanvas key-state bit (2 up, 4 left, 32 right, 64
     * down) that update passes to GameWorld as if it were held.
     */
    public int autoMoveDir;
    /**
     * Counts processRespawn calls; a monster comes back only when it passes 1.
     */
    private int respawnTick;
    /**
     * Frames counted by tick while timersEnabled; it is reset after each chat poll.
     */
    private int tickCount;
    public int roleCount;
    /**
     * Set to 1 at the end of initMainFrame.
     */
    public int startupStep;
    /**
     * Frame counter of the splash state 1002; it runs from 1 to 30.
     */
    private int splashTick;
    /**
     * -1 while playing; 0 after onError; 1 after the exit reply (update then waits for an idle
     * connection); 2 once command 157 is queued. The world soft keys act only while it is -1.
     */
    public int logoutState;
    private int taskIndex;
    /**
     * Selects the message drawTip shows; -1 selects none.
     */
    public int tipCode;
    /**
     * Frame counter of the loading dots, 0 to 9.
     */
    private int loadAnimTick;
    /**
     * Splash images loaded by initMainFrame; render drops the logo at state 1001 and the splash
     * after state 1002.
     */
    private Image splashImage;
    private Image logoImage;
    /**
     * Bag screen for subState 13; in a fight it is drawn and keyed when fightScene.busy is 4.
     */
    public ItemScreen bagScreen;
    /**
     * Amount taken from every carried item whose data is "951" when an item use is confirmed;
     * reset to 0 afterwards.
     */
    public int useCount;
    public CharacterSelectScreen roleSelectScreen;
    private LoginMenu loginMenuScreen;
    /**
     * Timestamp of the carried item whose count drops by one when the use is confirmed; set
     * through setItemConfirm.
     */
    private long pendingItemUid;
    public MenuPanel mainMenuScreen;
    public UseItemPanel quantityScreen;
    /**
     * Mall panel for subState 65; releaseScreens does not free it, so openMall reuses the
     * instance.
     */
    public LotteryScreen mallPanel;
    /**
     * Task dialog for subState 25; the command-30 reply calls it directly, so it must be open when
     * that reply arrives.
     */
    public TaskListScreen taskDialog;
    public GameMenu gameMenuScreen;
    public RegisterScreen registerScreen;
    /**
     * Created as an empty Vector by initMainFrame and restartMainFrame, and cleared by
     * closeMainFrame.
     */
    public Vector messageList;
    public HelpScreen helpScreen;
    public ItemUploadPanel consumableScreen;
    public LoginScreen2 messageScreen;
    /**
     * ServiceInfoPanel used as the skill screen, shown full-screen as state 10 or as world panel
     * 10.
     */
    public ServiceInfoPanel skillScreen;
    public SettingsPanel settingsScreen;
    public PropUploadScreen itemDetailScreen;
    /**
     * SkillScreen used as the equipment panel for subState 14; in a fight it is drawn and keyed
     * when fightScene.busy is 2.
     */
    public SkillScreen equipScreen;
    public LoginForm textInputForm;
    /**
     * Team member names and levels filled by the command-71 and 72 replies and then handed to the
     * team panel, which clears these references.
     */
    public String[] memberLevels;
    public String[] memberNames;
    public StallScreen stallPanel;
    public RankScreen rankScreen;
    private String useTargetId;
    private String confirmLine1;
    private String confirmLine2;
    private String useTargetName;
    /**
     * Account, role and map ids sent with nearly every request; setAccount and the map-entry
     * replies fill them.
     */
    public String userName;
    /**
     * Replaced by every map-entry reply. "901" turns on the bet overlay in render and makes the
     * command-56 reply set gameStage instead of enqueueing command 156.
     */
    public String mapId;
    public String mapName;
    private String pendingName;
    private String pendingKey;
    public StringBuffer chatBuffer;
    public String lastSender;
    public String lastMessage;
    /**
     * Name from the command-69 reply; the invite popup shows it and the command-70 messages use
     * it.
     */
    public String inviterName;
    public String infoText = "";
    public String[] roleNames;
    /**
     * Remaining count from the command-101 type 117 reply; tip code 9 shows it.
     */
    private String remainFood;
    public String password;
    public String accountName;
    public String roleName;
    public String[] roleIds;
    public String[] roleSexes;
    private String pendingValue;
    /**
     * Text of the tipShowing banner, set through setTipMessage.
     */
    private String tipMessage;
    public String[] roleJobs;
    /**
     * Two-entry option list built by initMainFrame for the yes/no popups.
     */
    private String[] yesNoOptions;
    public StatusPanel infoScreen;
    public TeamPanel teamPanel;
    /**
     * Set by the command-121 reply: 0 loss, 1 win. The bet-result popup uses it to pick its text
     * and closing behaviour.
     */
    private int betOutcome;
    public ShopScreen shopScreen;
    /**
     * Loading panel for screenState 1; setLoadingMessage writes to it only when it exists.
     */
    public LoadingPanel loadingScreen;

    /**
     * super(false) keeps key events flowing to keyPressed alongside the getKeyStates polling that
     * update uses. The constructor only sets defaults: with screenState -1, render draws nothing
     * and keyPressed sends keys nowhere until initMainFrame runs, and yesNoOptions stays null
     * until then.
     */
    public GameCanvasView() {
        super(false);
        showInfo = false;
        showEnterConfirm = false;
        showBetResult = false;
        showStoneWin = false;
        shelfBusy = 0;
        shelfPainting = 0;
        showItemConfirm = false;
        pendingName = null;
        pendingKey = null;
        pendingValue = null;
        tradeListShown = true;
        listReady = false;
        soundEnabled = true;
        vibrateEnabled = false;
        tradeListPanel = null;
        scrollPanel = null;
        selectedIndex = 0;
        remainFood = "";
        stallPanelReady = false;
        saleIconShown = false;
        saleBlink = false;
        saleInProgress = false;
        blinkCounter = 0;
        screenState = -1;
        subState = -1;
        graphics = null;
        timersEnabled = false;
        hudToggle = false;
        labelToggle = false;
        screenShown = false;
        initialMap = true;
        itemsReady = false;
        // paintDone starts true, so a releaseScreens call before the first frame does not spin.
        paintDone = true;
        petPanelReady = false;
        teamPanelOpen = false;
        loginCount = 0;
        autoFight = false;
        tipCode = -1;
        showTip = false;
        // One tip or info overlay lasts 30 frames before render lowers it.
        tipFrames = 30;
        logoutState = -1;
        gameStage = -1;
        monsterImageCount = 0;
        tickCount = 0;
        moveSpeed = 1;
        startTime = 0L;
        respawnTick = 0;
        accountName = null;
        stallPanel = null;
        friendPanel = null;
        petPanel = null;
        loadingScreen = null;
        fightScene = null;
        loginMenuScreen = null;
        roleSelectScreen = null;
        messageScreen = null;
        helpScreen = null;
        registerScreen = null;
        skillScreen = null;
        roleScreen = null;
        inputForm = null;
        hud = null;
        textInputForm = null;
        mainMenuScreen = null;
        equipScreen = null;
        bagScreen = null;
        settingsScreen = null;
        noticeScreen = null;
        gameMenuScreen = null;
        npcTalkScreen = null;
        rankScreen = null;
        quantityScreen = null;
        shopScreen = null;
        mallPanel = null;
        taskDialog = null;
        consumableScreen = null;
        itemDetailScreen = null;
        chatForm = null;
        infoScreen = null;
        splashImage = null;
        logoImage = null;
        frameRate = 30;
        animFrame = 1;
        splashTick = 1;
        teamPanel = null;
        memberLevels = null;
        memberNames = null;
        inviterName = null;
        mapIndex = 0;
        showInvite = false;
        roleCount = 0;
        userName = null;
        password = null;
        roleName = null;
        roleNames = null;
        roleJobs = null;
        roleSexes = null;
        roleIds = null;
        roleLevels = null;
        mapId = null;
        mapName = null;
        messageList = null;
        tileImageOffset = 0;
        objectImageOffset = 0;
        chatEnabled = false;
        initTip = false;
        exiting = false;
        tipTimer = 0;
        respawnPending = false;
        tipShowing = false;
        tipMessage = null;
        reloginRequired = false;
        bagFull = false;
        confirmFlag = false;
        closeFlag = false;
        startupStep = 0;
        upgradeCode = 0;
        teamState = 0;
        quantityKind = 0;
        maxHpBase = 100;
        maxMpBase = 100;
        taskIndex = 0;
        targetX = 0;
        targetY = 0;
        autoMoveDir = 0;
        lastMessage = null;
        lastSender = null;
        upgradeRequired = false;
        chatCount = 0;
        pickIndex = 0;
        autoPick = false;
        actionReady = true;
        menuFlag = false;
        popupFlag = false;
        hintFlag = false;
        alertFlag = false;
        betOutcome = 0;
        loadAnimTick = 0;
        loadingData = false;
        yesNoOptions = null;
        menuCursor = 0;
        useCount = 0;
        pendingItemUid = 0L;
        useTargetId = null;
        confirmLine1 = null;
        confirmLine2 = null;
        useTargetName = null;
        reconnecting = false;
        // Full-screen mode gives the whole display to this canvas; render assumes a 176 by 220
        // area.
        setFullScreenMode(true);
    }

    private String[] appendString(String[] values, String value) {
        // Returns a new array one slot longer with value in the last slot; values itself is left
        // unchanged. For example, ["a","b"] with "c" gives ["a","b","c"].
        int length = values.length;
        String[] result = new String[length + 1];
        for (int i = 0; i < length; i++) {
            result[i] = values[i];
        }
        result[length] = value;
        return result;
    }

    private void removeShelfLabel(int index) {
        // Works from a copy with one extra "" slot, so labels[i + 1] stays in range even for the
        // last shelf slot. Example: labels [A,B,C], three shelf items, index 1 gives [A,C,""]. It
        // reads the size from hud.shelfItems, so it must run before removeShelfItem shrinks that
        // list, as the command-86 handler does.
        String[] labels = appendString(hud.labels, "");
        int size = hud.shelfItems.size();
        for (int i = index; i < size; i++) {
            hud.labels[i] = labels[i + 1];
        }
        // The slot freed at the end of the shelf is blanked; labels past the shelf size are not
        // touched.
        hud.labels[size - 1] = "";
    }

    /** Copies the role and NPC images bundled in the jar into the record stores. */
    private void loadLocalResources() {
        // Fills the same four record stores that the command 63 to 67 replies fill from the
        // server, with the same layout: a count record first in the NPC and skill stores, then one
        // image per record.
        RecordFile store = new RecordFile();
        int npcCount = 8;
        byte[][] npcImages = new byte[npcCount][];
        store.open("record_npcpic");
        // The count is stored as decimal text, the same form the command-63 handler writes.
        store.addRecord(String.valueOf(npcCount).getBytes());
        for (int i = 0; i < npcCount; i++) {
            npcImages[i] = UiRenderer.getInstance().loadResource("/res/imgRes/npc_1_3_" + String.valueOf(i + 1) + ".png");
            store.addRecord(npcImages[i]);
        }
        byte[] maleWalk = UiRenderer.getInstance().loadResource("/res/imgRes/img_1_3.png");
        // Both walk images go into record_rolewalkpic, male first and female second, in the same
        // order as the command-64 and 65 replies.
        store.open("record_rolewalkpic");
        store.addRecord(maleWalk);
        byte[] femaleWalk = UiRenderer.getInstance().loadResource("/res/imgRes/img_0_3.png");
        store.open("record_rolewalkpic");
        store.addRecord(femaleWalk);
        int maleSkillCount = 4;
        byte[][] maleSkills = new byte[maleSkillCount][];
        store.open("record_rolemanskillpic");
        store.addRecord(String.valueOf(maleSkillCount).getBytes());
        for (int i = 0; i < 4; i++) {
            maleSkills[i] = UiRenderer.getInstance().loadResource("/res/imgRes/img_1_3_" + String.valueOf(i + 1) + ".png");
            store.addRecord(maleSkills[i]);
        }
        int femaleSkillCount = 4;
        byte[][] femaleSkills = new byte[femaleSkillCount][];
        store.open("record_rolewomanskillpic");
        store.addRecord(String.valueOf(femaleSkillCount).getBytes());
        for (int i = 0; i < 4; i++) {
            femaleSkills[i] = UiRenderer.getInstance().loadResource("/res/imgRes/img_0_3_" + String.valueOf(i + 1) + ".png");
            store.addRecord(femaleSkills[i]);
        }
        store.close();
        // Ends like the command-67 handler: the image cache is reset so it reads the new stores,
        // then the role info (command 9) is requested. No download flag is written here.
        ImageCache.getInstance().reset();
        CommandQueue.getInstance().enqueue(9, userName, roleName, mapId, null, null, null, this);
    }

    public boolean containsItem(Vector items, String id) {
        // Linear search comparing each Record's data with id; it returns true at the first match
        // and false for an empty vector.
        boolean found = false;
        for (int i = 0; i < items.size(); i++) {
            if (((Record) items.elementAt(i)).getData().equals(id)) {
                found = true;
                break;
            }
            found = false;
        }
        return found;
    }

    public void requestAddSkill() {
        // Command 21; its reply is read by GameWorld.readSkillPacket.
        CommandQueue.getInstance().enqueue(21, userName, roleName, mapId, "1", null, null, this);
    }

    public void requestBuyItem() {
        // Command 23 body: account, role and map, then an int 2 followed by two string/int pairs,
        // ("1",1) and ("2",2). The reply goes to GameWorld.readItemsPacket.
        PacketWriter packet = new PacketWriter();
        packet.setCommand(23);
        packet.writeString(userName);
        packet.writeString(roleName);
        packet.writeString(mapId);
        packet.writeInt(2);
        packet.writeString("1");
        packet.writeInt(1);
        packet.writeString("2");
        packet.writeInt(2);
        CommandQueue.getInstance().enqueue(23, packet, this);
    }

    public void setServerUrl(String url) {
        // Sets connection slot 0 to url; when Prirevel.stateMode is 1, slot 1 also gets a fixed
        // game host.
        ConnectionManager.getInstance().setUrl(url, 0);
        if (Prirevel.stateMode == 1) {
            ConnectionManager.getInstance().setServer("203.0.113.10:7001", "/MobModule/playing?", 1);
        }
    }

    private void releaseScreens() {
        // Clears the popup flags and, outside a fight, moves to screenState -1, so no frame
        // started after this point draws a screen that is about to be freed.
        resetFlags();
        // During a fight (state 2) the state stays, so panels opened over the battle keep the
        // battle running.
        if (screenState != 2) {
            screenState = -1;
        }
        // wait until the current frame has been painted
        while (!paintDone) {}
        // Each screen is released and then nulled, so the open method that called this always
        // builds a fresh instance. hud, chatForm, petPanel, mallPanel, scrollPanel, textInputForm
        // and itemDetailScreen are not touched here.
        if (noticeScreen != null) {
            noticeScreen.releaseResources();
            noticeScreen = null;
        }
        if (stallPanel != null) {
            stallPanel.release();
            stallPanel = null;
        }
        if (tradeListPanel != null) {
            tradeListPanel.releaseImages();
            tradeListPanel = null;
        }
        if (npcTalkScreen != null) {
            npcTalkScreen.release();
            npcTalkScreen = null;
        }
        if (friendPanel != null) {
            friendPanel.clearCache();
            friendPanel = null;
        }
        // The fight scene is finished only when not fighting; during a fight only the overlay
        // panels are freed.
        if (screenState != 2 && fightScene != null) {
            fightScene.finishBattle();
            fightScene = null;
        }
        if (inputForm != null) {
            inputForm.releaseResources();
            inputForm = null;
        }
        if (roleScreen != null) {
            roleScreen.releaseImages();
            roleScreen = null;
        }
        if (bagScreen != null) {
            bagScreen.releaseResources();
            bagScreen = null;
        }
        if (roleSelectScreen != null) {
            roleSelectScreen.releaseImages();
            roleSelectScreen = null;
        }
        if (loginMenuScreen != null) {
            loginMenuScreen.releaseImages();
            loginMenuScreen = null;
        }
        if (mainMenuScreen != null) {
            mainMenuScreen.release();
            mainMenuScreen = null;
        }
        if (quantityScreen != null) {
            quantityScreen.release();
            quantityScreen = null;
        }
        if (taskDialog != null) {
            taskDialog.release();
            taskDialog = null;
        }
        if (gameMenuScreen != null) {
            gameMenuScreen.releaseMenu();
            gameMenuScreen = null;
        }
        if (registerScreen != null) {
            registerScreen.releaseImages();
            registerScreen = null;
        }
        if (helpScreen != null) {
            helpScreen.releaseImages();
            helpScreen = null;
        }
        if (consumableScreen != null) {
            consumableScreen.release();
            consumableScreen = null;
        }
        if (messageScreen != null) {
            messageScreen.release();
            messageScreen = null;
        }
        if (skillScreen != null) {
            skillScreen.releaseImages();
            skillScreen = null;
        }
        if (settingsScreen != null) {
            settingsScreen.release();
            settingsScreen = null;
        }
        if (equipScreen != null) {
            equipScreen.release();
            equipScreen = null;
        }
        if (rankScreen != null) {
            rankScreen.release();
            rankScreen = null;
        }
        if (shopScreen != null) {
            shopScreen.releaseImages();
            shopScreen = null;
        }
        if (loadingScreen != null) {
            loadingScreen.clearMessage();
            loadingScreen = null;
        }
        if (infoScreen != null) {
            infoScreen.releaseImages();
            infoScreen = null;
        }
        if (teamPanel != null) {
            teamPanel.releaseResources();
            teamPanel = null;
        }
    }

    public void releaseHud() {
        // Frees the HUD and the chat form, the two parts that releaseScreens keeps alive.
        if (hud != null) {
            hud.releaseResources();
            hud = null;
        }
        if (chatForm != null) {
            chatForm.release();
            chatForm = null;
        }
    }

    public int getKeys() {
        // Exposes the GameCanvas key-state bits to other classes.
        return getKeyStates();
    }

    public void closeMainFrame() {
        // Full shutdown: screens, role data and the message list are dropped, and the GameWorld
        // and ImageCache singletons are destroyed. restartMainFrame differs in that it keeps the
        // image cache and builds the login state again.
        System.out.println("Start to close main frame...");
        screenState = -1;
        releaseScreens();
        roleNames = null;
        roleJobs = null;
        roleIds = null;
        roleSexes = null;
        roleLevels = null;
        messageList = null;
        GameWorld.destroy();
        ImageCache.getInstance().clear();
        ImageCache.destroy();
        lastMessage = null;
        accountName = null;
        System.out.println("Main frame close successfully!");
    }

    private void resetFlags() {
        // Clears the four popup flags that any screen may leave raised; each screen change starts
        // without them.
        menuFlag = false;
        popupFlag = false;
        hintFlag = false;
        alertFlag = false;
    }

    public void requestFight() {
        // Command 16 with "2" and the player's target id and index; the reply goes to
        // GameWorld.readExpPacket, and a non-zero status returns -3.
        String monsterId = String.valueOf(GameWorld.getInstance().player.targetId);
        String monsterGroup = String.valueOf(GameWorld.getInstance().player.targetIndex);
        CommandQueue.getInstance().enqueue(16, userName, roleName, "2", monsterId, monsterGroup, null, this);
    }

    public void requestMapData() {
        // The two are enqueued in this order because the command-62 handler deletes and recreates
        // record_map, while the command-61 handler appends three more records to it.
        CommandQueue.getInstance().enqueue(62, userName, roleName, mapId, "3", null, null, this);
        CommandQueue.getInstance().enqueue(61, userName, roleName, mapId, "3", null, null, this);
    }

    public void downloadRoleResources() {
        // The four image stores are emptied first, so either source writes into fresh stores.
        RecordFile.delete("record_npcpic");
        RecordFile.delete("record_rolewalkpic");
        RecordFile.delete("record_rolemanskillpic");
        RecordFile.delete("record_rolewomanskillpic");
        // With stateFlag 0 the images come from the server through commands 63 to 67; each reply
        // fills one store, and the 67 reply marks the download done and requests role info.
        // Otherwise the jar copies are used.
        if (Prirevel.stateFlag == 0) {
            CommandQueue.getInstance().enqueue(63, userName, "3", null, null, null, null, this);
            CommandQueue.getInstance().enqueue(64, userName, "3", null, null, null, null, this);
            CommandQueue.getInstance().enqueue(65, userName, "3", null, null, null, null, this);
            CommandQueue.getInstance().enqueue(66, userName, "3", null, null, null, null, this);
            CommandQueue.getInstance().enqueue(67, userName, "3", null, null, null, null, this);
        } else {
            loadLocalResources();
        }
    }

    private void drawTip(Graphics g) {
        // Maps tipCode to a fixed message. Codes 0 to 24 and 30 to 37 have a branch; code 9
        // appends remainFood, which the command-101 type 117 reply fills in.
        String message = null;
        if (tipCode == 0) {
            message = "\u6ca1\u6709\u8fd9\u4e2a\u7528\u6237\u540d";
        } else if (tipCode == 1) {
            message = "\u73a9\u5bb6\u4e0d\u5728\u7ebf";
        } else if (tipCode == 2) {
            message = "\u5df2\u5b58\u5728\u8fd9\u4e2a\u597d\u53cb";
        } else if (tipCode == 3) {
            message = "\u8bf7\u8f93\u5165\u73a9\u5bb6\u59d3\u540d";
        } else if (tipCode == 4) {
            message = "\u7f51\u7edc\u9519\u8bef!";
        } else if (tipCode == 5) {
            message = "\u73a9\u5bb6\u79bb\u7ebf!";
        } else if (tipCode == 6) {
            message = "\u7f51\u7edc\u9519\u8bef!";
        } else if (tipCode == 7) {
            message = "\u4e0a\u4f20\u5b8c\u6210";
        } else if (tipCode == 8) {
            message = "\u8bf7\u67e5\u6536";
        } else if (tipCode == 9) {
            message = "\u5582\u517b\u6210\u529f,\u5269\u4f59\u8c79\u7cae" + remainFood + "\u4e2a";
        } else if (tipCode == 10) {
            message = "\u6ca1\u6709\u5f00\u901a";
        } else if (tipCode == 11) {
            message = "\u8c79\u5b50\u5df2\u6b7b\u4ea1";
        } else if (tipCode == 12) {
            message = "\u6263\u5143\u5b9d\u5931\u8d25";
        } else if (tipCode == 13) {
            message = "\u53d1\u751f\u5f02\u5e38";
        } else if (tipCode == 14) {
            message = "\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3";
        } else if (tipCode == 15) {
            message = "\u7528\u6237\u4e0d\u5b58\u5728";
        } else if (tipCode == 16) {
            message = "TargetID\u4e0d\u5339\u914d";
        } else if (tipCode == 17) {
            message = "\u5176\u4ed6\u9519\u8bef";
        } else if (tipCode == 18) {
            message = "\u4e0a\u4f20\u5931\u8d25";
        } else if (tipCode == 19) {
            message = "\u8c79\u5b50\u5df2\u6b7b\uff0c\u4e0d\u80fd\u5582\u517b";
        } else if (tipCode == 20) {
            message = "\u4f60\u7684\u8c79\u5b50\u997f\u4e86";
        } else if (tipCode == 21) {
            message = "\u4fe1\u606f\u5df2\u53d1,\u5904\u7406\u4e2d";
        } else if (tipCode == 22) {
            message = "\u8bf7\u6539\u5929\u5582\u517b";
        } else if (tipCode == 23) {
            message = "\u6b64\u529f\u80fd\u5373\u5c06\u5f00\u653e";
        } else if (tipCode == 24) {
            message = "\u8d2d\u4e70\u6210\u529f";
        } else if (tipCode == 30) {
            message = "\u5546\u57ce\u6682\u65f6\u5173\u95ed";
        } else if (tipCode == 31) {
            message = "\u5269\u4f59\u5b9d\u77f3\u4e0d\u8db3";
        } else if (tipCode == 32) {
            message = "\u8fd0\u6c14\u66f4\u91cd\u4e8e\u5b9e\u529b";
        } else if (tipCode == 33) {
            message = "\u5b9d\u77f3\u6570\u91cf\u4e0d\u8db3";
        } else if (tipCode == 34) {
            message = "\u4f60\u88ab\u6253\u8d25\u4e86";
        } else if (tipCode == 35) {
            message = "\u7948\u798f\u5931\u8d25\u4e86";
        } else if (tipCode == 36) {
            message = "\u4f60\u8fd8\u6ca1\u6709\u7948\u798f\u5723\u6c34";
        } else if (tipCode == 37) {
            message = "\u4f60\u7684\u7b49\u7ea7\u4e0d\u591f";
        }
        // The panel background is drawn under the message for every code.
        UiRenderer.getInstance().drawPanelBackground(g);
        UiRenderer.getInstance().drawText(g, message, 32, 132, 14145495, 20);
    }

    private void drawLoading(Graphics g) {
        // Panel with a fixed caption and blinking dots, drawn on every frame while loadingData is
        // set.
        int x = 28;
        int y = 56;
        int offsetX = 6;
        int offsetY = 72;
        UiRenderer.getInstance().drawPanelBackground(g);
        UiRenderer.getInstance().drawText(g, "\u8bfb\u53d6\u6570\u636e\u4e2d", x + offsetX, y + offsetY, 14145495, 20);
        // The dots are drawn while the counter is even, so with the wrap at 10 they show on 5 of
        // every 10 frames, alternating with blank frames.
        if (loadAnimTick % 2 == 0) {
            g.setClip(0, 0, 176, 220);
            UiRenderer.getInstance().drawText(g, "...", x + offsetX, y + offsetY + 10, 14145495, 20);
        }
        loadAnimTick++;
        if (loadAnimTick == 10) {
            loadAnimTick = 0;
        }
    }

    private void drawInfo(Graphics g) {
        // Framed box with infoText drawn as wrapped lines; the command-97 blessing reply fills
        // infoText.
        int x = 20;
        int y = 50;
        UiRenderer.getInstance().drawFrame(g);
        UiRenderer.getInstance().drawTextLines(g, infoText, 7, x + 5, y + 5, 14145495, 20);
        UiRenderer.getInstance().drawText(g, "", x + 5, y + 40, 16776960, 0);
    }

    private void drawItemConfirm(Graphics g) {
        // Confirm popup for using an item. confirmLine1 and confirmLine2 come from setItemConfirm,
        // and the cursor row highlights menuCursor over yesNoOptions.
        if (showItemConfirm) {
            int x = 10;
            int y = 112;
            UiRenderer.getInstance().drawPanelBackground(g);
            g.setClip(x + 10, y, 140, 60);
            UiRenderer.getInstance().drawText(g, confirmLine1, x + 16, y + 2, 14145495, 20);
            UiRenderer.getInstance().drawText(g, confirmLine2, x + 16, y + 19, 14145495, 20);
            // With menuCursor 1 highlighted, the fire key in keyPressed spends the item; with 0 it
            // declines.
            UiRenderer.getInstance().drawSelectableList(g, yesNoOptions, x + 16, y + 35, 49, menuCursor, 16776960, 1);
        }
    }

    private void drawInvite(Graphics g) {
        // Invitation popup naming inviterName; keyPressed sends command 70 with "1" or "0" from
        // the chosen row.
        if (showInvite) {
            int x = 25;
            int y = 108;
            UiRenderer.getInstance().drawPanelBackground(g);
            UiRenderer.getInstance().drawText(g, "\u662f\u5426\u63a5\u53d7" + inviterName, x + 16, y + 6, 14145495, 20);
            UiRenderer.getInstance().drawText(g, "\u7684\u7ec4\u961f\u9080\u8bf7?", x + 16, y + 21, 14145495, 20);
            UiRenderer.getInstance().drawSelectableList(g, yesNoOptions, x + 16, y + 37, 49, menuCursor, 16776960, 1);
        }
    }

    private void drawStoneWin(Graphics g) {
        // The won amount is hud.thresholds at BugbearSprite.betLevel, filled by the command-96
        // reply; openFightScene copies betLevel from the player.
        if (showStoneWin) {
            int x = 30;
            int y = 45;
            UiRenderer.getInstance().drawFrame(g);
            g.setClip(x, y, 130, 130);
            UiRenderer.getInstance().drawText(g,
                    "\u4f60\u8d62\u5f97\u4e86" + hud.thresholds[BugbearSprite.betLevel] + "\u5b9d\u77f3\uff0e", x + 6, y + 2,
                    14145495, 20);
            UiRenderer.getInstance().drawText(g, "\u4f60\u53ef\u4ee5\u7528\u8fd9\u4e9b\u5b9d", x + 6, y + 19, 14145495, 20);
            UiRenderer.getInstance().drawText(g, "\u77f3\u731c\u4e00\u4e0b\u8fd9\u4e2a\u5377", x + 6, y + 38, 14145495, 20);
            UiRenderer.getInstance().drawText(g, "\u8f74\u91cc\u4f1a\u51fa\u73b0\u4ec0\u4e48\uff0e", x + 6, y + 57, 14145495, 20);
            // Row 0 opens the stone shop panel and row 1 closes the offer, as handled in
            // keyPressed.
            String[] options = {"\u63a5\u53d7", "\u79bb\u5f00"};
            UiRenderer.getInstance().drawSelectableList(g, options, x + 6, y + 20 + 57, 68, menuCursor, 16776960, 1);
        }
    }

    private void drawEnterConfirm(Graphics g) {
        // Drawn while showEnterConfirm is set; row 1 spends one stone through commands 152 and
        // 124.
        if (showEnterConfirm) {
            int x = 30;
            int y = 55;
            UiRenderer.getInstance().drawFrame(g);
            g.setClip(x, y, 130, 130);
            UiRenderer.getInstance().drawText(g, "\u8fdb\u5165\u5929\u5173\u9700\u8981\u6d88", x + 6, y + 2, 14145495, 20);
            UiRenderer.getInstance().drawText(g, "\u8017\uff11\u4e2a\u5b9d\u77f3\u662f\u5426", x + 6, y + 19, 14145495, 20);
            UiRenderer.getInstance().drawText(g, "\u8fdb\u5165\uff1f", x + 6, y + 38, 14145495, 20);
            UiRenderer.getInstance().drawSelectableList(g, yesNoOptions, x + 10, y + 0 + 57, 68, menuCursor, 16776960, 1);
        }
    }

    private void drawBetResult(Graphics g) {
        // Result of the last bet from the command-121 reply; only the -7 key closes it.
        if (showBetResult) {
            int x = 0;
            int y = 125;
            UiRenderer.getInstance().drawPanelBackground(g);
            g.setClip(x + 10, y, 120, 48);
            String line1;
            String line2;
            String action;
            // On a loss the text has no amount; on a win the amount is hud.wonStones for every
            // betType.
            if (betOutcome == 0) {
                line1 = "\u4f60\u8f93\u4e86\uff01\u8bf7\u518d\u63a5";
                line2 = "\u518d\u5389\uff0e";
                action = "\u79bb\u5f00";
            } else {
                line1 = "\u4f60\u8d62\u4e86\uff01\u4f60\u8d62\u5f97";
                int won;
                if (hud.betType == 0) {
                    won = 1 * hud.wonStones;
                } else if (hud.betType == 1) {
                    won = 1 * hud.wonStones;
                } else {
                    won = hud.wonStones;
                }
                line2 = "\u4e86" + won + "\u5b9d\u77f3\uff0e";
                action = "\u53d6\u6d88";
            }
            UiRenderer.getInstance().drawText(g, line1, x + 16, y + 2, 14145495, 20);
            UiRenderer.getInstance().drawText(g, line2, x + 16, y + 19, 14145495, 20);
            UiRenderer.getInstance().drawText(g, action, x + 100, y + 30, 16776960, 20);
        }
    }

    public void restartMainFrame() {
        // Same teardown as closeMainFrame, except that the image cache survives, followed by the
        // reset part of initMainFrame, after which the login screen opens.
        System.out.println("Start to close main frame...");
        screenState = -1;
        releaseScreens();
        roleNames = null;
        roleJobs = null;
        roleIds = null;
        roleSexes = null;
        roleLevels = null;
        messageList = null;
        // GameWorld is destroyed first and then handed this canvas again through setClient, so the
        // new world reports back to the same canvas.
        GameWorld.destroy();
        System.out.println("Main frame close successfully!");
        System.out.println("Init main frame!");
        screenState = -1;
        graphics = null;
        logoutState = -1;
        gameStage = -1;
        timersEnabled = false;
        hudToggle = false;
        labelToggle = false;
        screenShown = false;
        initialMap = true;
        exiting = false;
        monsterImageCount = 0;
        tickCount = 0;
        moveSpeed = 1;
        startTime = 0L;
        loadingScreen = null;
        fightScene = null;
        loginMenuScreen = null;
        roleSelectScreen = null;
        messageScreen = null;
        helpScreen = null;
        registerScreen = null;
        skillScreen = null;
        roleScreen = null;
        inputForm = null;
        hud = null;
        roleCount = 0;
        roleNames = null;
        roleJobs = null;
        roleIds = null;
        roleSexes = null;
        userName = null;
        password = null;
        roleName = null;
        roleLevels = null;
        mapId = null;
        mapName = null;
        messageList = new Vector();
        chatBuffer = new StringBuffer();
        chatEnabled = false;
        GameWorld.getInstance().setClient(this);
        // A normal restart shows the plain login menu. After a network error (reconnecting) it
        // shows the menu with an error title and asks for a fresh login.
        if (!reconnecting) {
            openLoginMenu();
        } else {
            reloginRequired = true;
            openLoginMenuWithError("\u7f51\u7edc\u9519\u8bef,\u91cd\u767b\u9646");
        }
        // The connection points back at the login module so that the next requests are login
        // requests.
        ConnectionManager.getInstance().setUrl("http://203.0.113.20:7001/MobModule/loginpro?", 0);
        if (Prirevel.stateMode == 1) {
            ConnectionManager.getInstance().setServer("203.0.113.20:7001", "/MobModule/loginpro?", 1);
        }
        System.out.println("Game start successfully!");
    }

    public void onError(int code) {
        // Called on a connection error. It flags a reconnect, drops every queued request and
        // response, and shows the exit notice, because exiting is set on the client registered
        // with GameWorld.
        reconnecting = true;
        ConnectionManager.getInstance().pendingRequests.removeAllElements();
        ConnectionManager.getInstance().pendingResponses.removeAllElements();
        GameWorld.getInstance().client.exiting = true;
        // When there is no player, the exit request carries position 100,100.
        String x = "100";
        String y = "100";
        if (GameWorld.getInstance().player != null) {
            GameWorld.getInstance().player.resetFrame();
            x = String.valueOf(GameWorld.getInstance().player.getX());
            y = String.valueOf(GameWorld.getInstance().player.getY());
        }
        GameWorld.getInstance().client.subState = -1;
        ConnectionManager.getInstance().reset();
        // Sends exit (126) with the last position. Because reconnecting is set, its reply enqueues
        // command 157 instead of going through logoutState.
        CommandQueue.getInstance().enqueue(126, GameWorld.getInstance().client.userName,
                GameWorld.getInstance().client.roleName, x, y, null, null, GameWorld.getInstance().client);
        GameWorld.getInstance().client.timersEnabled = false;
        // logoutState 0 stops the world soft keys, which act only at -1, and timersEnabled false
        // stops the polls.
        GameWorld.getInstance().client.logoutState = 0;
    }

    public void clearScene() {
        // Delegates to GameWorld, which rebuilds the current map.
        GameWorld.getInstance().reloadMap();
    }

    public void initMainFrame() {
        // Row 0 and row 1 of every yes/no popup; menuCursor indexes this array.
        yesNoOptions = new String[2];
        yesNoOptions[0] = "\u5426";
        yesNoOptions[1] = "\u662f";
        System.out.println("Init main frame!");
        exiting = false;
        screenState = -1;
        graphics = null;
        logoutState = -1;
        gameStage = -1;
        timersEnabled = false;
        hudToggle = false;
        labelToggle = false;
        screenShown = false;
        initialMap = true;
        paintDone = true;
        monsterImageCount = 0;
        tickCount = 0;
        moveSpeed = 1;
        startTime = 0L;
        loadingScreen = null;
        fightScene = null;
        loginMenuScreen = null;
        roleSelectScreen = null;
        messageScreen = null;
        helpScreen = null;
        registerScreen = null;
        skillScreen = null;
        roleScreen = null;
        inputForm = null;
        hud = null;
        roleCount = 0;
        roleNames = null;
        roleJobs = null;
        roleSexes = null;
        roleIds = null;
        userName = null;
        password = null;
        roleName = null;
        roleLevels = null;
        mapId = null;
        mapName = null;
        messageList = new Vector();
        chatBuffer = new StringBuffer();
        chatEnabled = false;
        // Splash images are read from offset 0 of the bundled bin files; render shows the first
        // during state 1002.
        splashImage = UiRenderer.getInstance().loadImageAtOffset("/res/bin/red.bin", 0L);
        logoImage = UiRenderer.getInstance().loadImageAtOffset("/res/bin/sina.bin", 0L);
        GameWorld.getInstance().setClient(this);
        // The login menu is built now but not shown; the splash states 1001 and 1002 run first,
        // and state 1002 switches to 3 after 30 frames.
        prepareLoginMenu();
        // Starts the splash sequence: render turns 1001 into 1002 on the next frame.
        screenState = 1001;
        new Random();
        startupStep = 1;
    }

    public void keyPressed(int keyCode) {
        // Key handling runs in order: dismiss a tip, open the bag if it is full, turn the key into
        // a game action, then give it to the first raised popup, or else to the screen chosen by
        // screenState.
        int isGameKey = 0;
        int key = 0;
        // While exiting, every key is dropped, including soft keys.
        if (exiting) {
            return;
        }
        if (exiting) {
            return;
        }
        // Any key closes the tip banner. If a level-up is pending, this raises bagFull, so the
        // block below clears it and opens the bag during the same press.
        if (tipShowing) {
            tipShowing = false;
            tipTimer = 0;
            if (GameWorld.getInstance().hasPendingLevelUp) {
                subState = 28;
                bagFull = true;
                GameWorld.getInstance().hasPendingLevelUp = false;
            }
        }
        // The bag-full notice is closed by any key and replaced by the bag panel.
        if (bagFull) {
            bagFull = false;
            subState = -1;
            openBag();
        }
        // The raw codes -6 and -7 bypass getGameAction. The five game actions kept are the MIDP
        // values UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8; every other key is passed on as its raw
        // key code.
        if (keyCode != -6 && keyCode != -7) {
            switch (getGameAction(keyCode)) {
                case 1:
                    key = 1;
                    isGameKey = 1;
                    break;
                case 2:
                    key = 2;
                    isGameKey = 1;
                    break;
                case 5:
                    key = 5;
                    isGameKey = 1;
                    break;
                case 6:
                    key = 6;
                    isGameKey = 1;
                    break;
                case 8:
                    key = 8;
                    isGameKey = 1;
                    break;
                default:
                    break;
            }
        }
        if (isGameKey == 0) {
            key = keyCode;
        }
        // Only one popup gets the key, in this order: invite, stone win, bet result, enter
        // confirm, item confirm. In each, LEFT picks row 0, RIGHT picks row 1 and FIRE acts.
        if (showInvite) {
            switch (key) {
                case 2:
                    menuCursor = 0;
                    break;
                case 5:
                    menuCursor = 1;
                    break;
                case 8:
                    // Row 1 accepts: command 70 with "1" and teamState 2. Row 0 declines with "0"
                    // and teamState 0. Both close the popup.
                    if (menuCursor == 1) {
                        CommandQueue.getInstance().enqueue(70, userName, roleName, mapId, inviterName, "1", null, this);
                        showInvite = false;
                        teamState = 2;
                        break;
                    }
                    if (menuCursor == 0) {
                        CommandQueue.getInstance().enqueue(70, userName, roleName, mapId, inviterName, "0", null, this);
                        showInvite = false;
                        teamState = 0;
                    }
                    break;
                default:
                    break;
            }
        } else if (showStoneWin) {
            switch (key) {
                case 2:
                    menuCursor = 0;
                    break;
                case 5:
                    menuCursor = 1;
                    break;
                case 8:
                    // Row 0 opens the stone shop panel in mode 0; row 1 only closes the panel
                    // state. Both hide the popup and reset the cursor.
                    if (menuCursor == 0) {
                        openScrollPanel(0);
                    } else if (menuCursor == 1) {
                        subState = -1;
                    }
                    showStoneWin = false;
                    menuCursor = 0;
                    break;
                default:
                    break;
            }
        } else if (showBetResult) {
            // Only -7 closes the result; the other keys are ignored while it is up.
            if (key == -7) {
                showBetResult = false;
                hud.lastIndex = -1;
                // selectedRatio is checked before it is reset to 1 on the next lines, so a bet
                // with a non-default ratio also clears hud.targetIndex.
                if (scrollPanel != null && scrollPanel.selectedRatio != 0) {
                    hud.targetIndex = -1;
                }
                if (scrollPanel != null) {
                    scrollPanel.selectedRatio = 1;
                    scrollPanel.selectedGender = 0;
                }
                // A loss also leaves the panel state and clears the target, while a win keeps the
                // stone panel open.
                if (betOutcome == 0) {
                    subState = -1;
                    hud.targetIndex = -1;
                }
            }
        } else if (showEnterConfirm) {
            switch (key) {
                case 2:
                    menuCursor = 0;
                    break;
                case 5:
                    menuCursor = 1;
                    break;
                case 8:
                    // Row 1 with at least one stone enqueues local command 152 with "901", "240",
                    // "120" and then server command 124, whose reply takes one stone off. Without
                    // a stone, tip 33 is shown instead. Every FIRE closes the popup.
                    if (menuCursor == 1) {
                        if (GameWorld.getInstance().player.stones >= 1) {
                            CommandQueue.getInstance().enqueue(152, "901", "240", "120", null, null, null);
                            CommandQueue.getInstance().enqueue(124, userName, roleName, mapId, "1", null, null, this);
                        } else {
                            tipCode = 33;
                            showTip = true;
                        }
                    }
                    subState = -1;
                    menuCursor = 0;
                    showEnterConfirm = false;
                    break;
                default:
                    break;
            }
        } else if (showItemConfirm) {
            switch (key) {
                case 2:
                    menuCursor = 0;
                    break;
                case 5:
                    menuCursor = 1;
                    break;
                case 8:
                    {
                        GameWorld.getInstance().player.getX();
                        GameWorld.getInstance().player.getY();
                        // Confirm: first every "951" item loses useCount, then the chosen item
                        // loses one, and then the use request (119) goes out. A failed 119 reply
                        // puts one item back.
                        if (menuCursor == 1) {
                            for (int i = 0; i < GameWorld.getInstance().player.items.size(); i++) {
                                Record item = (Record) GameWorld.getInstance().player.items.elementAt(i);
                                if (item.getData().equals("951")) {
                                    item.setGroup(item.getGroup() - useCount);
                                }
                            }
                            // Finds the item by timestamp, not by id, so only that stack changes;
                            // a stack of 1 is removed outright.
                            int i = 0;
                            while (i < GameWorld.getInstance().player.items.size()) {
                                Record item = (Record) GameWorld.getInstance().player.items.elementAt(i);
                                if (item.getTimeStamp() != pendingItemUid) {
                                    i++;
                                    continue;
                                }
                                if (item.getGroup() > 1) {
                                    item.setGroup(item.getGroup() - 1);
                                } else {
                                    // itemsReady is lowered around the removal so that render and
                                    // keyPressed skip the bag while the Vector changes.
                                    itemsReady = false;
                                    GameWorld.getInstance().player.items.removeElement(item);
                                    itemsReady = true;
                                }
                                break;
                            }
                            requestUseItem(useTargetId, useTargetName);
                            showItemConfirm = false;
                            useCount = 0;
                        } else if (menuCursor == 0) {
                            // Declining re-enables actions and spends nothing.
                            actionReady = true;
                            showItemConfirm = false;
                        }
                        menuCursor = 0;
                        break;
                    }
                default:
                    break;
            }
        } else {
            // With no popup raised, the key goes to the current screen; states 8 and 1000 to 1002
            // have no case, so keys are dropped there.
            switch (screenState) {
                case 1:
                    if (loadingScreen != null) {
                        loadingScreen.update(key);
                    }
                    break;
                case 2:
                    if (fightScene != null) {
                        // In a fight with a panel open, the key goes to the equipment panel when
                        // busy is 2 and to the bag when busy is 4; in any other busy state it is
                        // dropped. Without a panel, the battle gets it.
                        if (subState != -1) {
                            if (fightScene.busy == 2) {
                                equipScreen.keyPressed(key);
                                break;
                            }
                            if (fightScene.busy == 3 || fightScene.busy != 4) {
                                break;
                            }
                            bagScreen.handleKeyAction(key);
                            break;
                        }
                        fightScene.handleInput(key);
                    }
                    break;
                case 3:
                    if (loginMenuScreen != null) {
                        loginMenuScreen.handleKey(key);
                    }
                    break;
                case 4:
                    if (roleSelectScreen != null) {
                        roleSelectScreen.keyPressed(key);
                    }
                    break;
                case 5:
                    if (registerScreen != null) {
                        registerScreen.onKey(key);
                    }
                    break;
                case 6:
                    if (helpScreen != null) {
                        helpScreen.onKey(key);
                    }
                    break;
                case 7:
                    if (messageScreen != null) {
                        messageScreen.handleKeyAction(key);
                    }
                    break;
                case 9:
                    // In the world, an open panel takes every key, and some panels also require
                    // their ready flag; the soft-key and fire handling below runs only when no
                    // panel is open.
                    if (subState != -1) {
                        switch (subState) {
                            case 10:
                                if (skillScreen != null) {
                                    skillScreen.keyPressed(key);
                                }
                                break;
                            case 11:
                                if (roleScreen != null) {
                                    roleScreen.onKey(key);
                                }
                                break;
                            case 12:
                                if (mainMenuScreen != null) {
                                    mainMenuScreen.onKey(key);
                                }
                                break;
                            case 13:
                                if (bagScreen != null && itemsReady) {
                                    bagScreen.handleKeyAction(key);
                                }
                                break;
                            case 14:
                                if (equipScreen != null) {
                                    equipScreen.keyPressed(key);
                                }
                                break;
                            case 16:
                                if (noticeScreen != null) {
                                    noticeScreen.handleKey(key);
                                }
                                break;
                            case 17:
                                if (gameMenuScreen != null) {
                                    gameMenuScreen.handleKey(key);
                                }
                                break;
                            case 18:
                                if (npcTalkScreen != null) {
                                    npcTalkScreen.handleKey(key);
                                }
                                break;
                            case 19:
                                if (rankScreen != null) {
                                    rankScreen.handleKey(key);
                                }
                                break;
                            case 20:
                                if (quantityScreen != null) {
                                    quantityScreen.handleKey(key);
                                }
                                break;
                            case 21:
                                if (shopScreen != null && itemsReady) {
                                    shopScreen.handleAction(key);
                                }
                                break;
                            case 23:
                                if (settingsScreen != null) {
                                    settingsScreen.handleKey(key);
                                }
                                break;
                            case 25:
                                if (taskDialog != null) {
                                    taskDialog.onKey(key);
                                }
                                break;
                            case 26:
                                if (consumableScreen != null) {
                                    consumableScreen.onKeyPressed(key);
                                }
                                break;
                            case 27:
                                if (infoScreen != null) {
                                    infoScreen.handleKey(key);
                                }
                                break;
                            case 60:
                                if (petPanel != null && petPanelReady) {
                                    petPanel.onKeyEvent(key);
                                }
                                break;
                            case 61:
                                if (teamPanel != null) {
                                    teamPanel.handleKey(key);
                                }
                                break;
                            case 62:
                                if (friendPanel != null) {
                                    friendPanel.onKeyPress(key);
                                }
                                break;
                            case 63:
                                if (stallPanel != null && stallPanelReady) {
                                    stallPanel.handleKey(key);
                                }
                                break;
                            case 64:
                                if (tradeListPanel != null && listReady) {
                                    tradeListPanel.dispatchKey(key);
                                }
                                break;
                            case 65:
                                if (mallPanel != null) {
                                    mallPanel.keyPressed(key);
                                }
                                break;
                            case 66:
                                if (scrollPanel != null) {
                                    scrollPanel.pressKey(key);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // A soft key pressed before its gameStage is reached shows the initialising
                    // notice instead of a menu: -6 needs stage 1 and -7 needs stage 2.
                    if (key == -6 && logoutState == -1 && gameStage < 1) {
                        initTip = true;
                    }
                    if (key == -7 && logoutState == -1 && gameStage < 2) {
                        initTip = true;
                    }
                    // -7 at stage 2 opens the game menu unless the sale icon is showing; in that
                    // case it opens the stall (mode 69) below and clears the icon.
                    if (key == -7 && logoutState == -1 && gameStage == 2 && !saleIconShown) {
                        openGameMenu();
                    }
                    // -6 opens the main menu, in mode 1 while the sale icon is showing and in mode
                    // 0 otherwise.
                    if (key == -6 && logoutState == -1 && gameStage >= 1 && !saleIconShown) {
                        openMainMenu(0);
                    }
                    if (key == -6 && logoutState == -1 && gameStage >= 1 && saleIconShown) {
                        openMainMenu(1);
                    }
                    if (key == -7 && saleIconShown) {
                        saleIconShown = false;
                        saleBlink = false;
                        openStall(69, 0);
                    }
                    // FIRE in the open world flips both HUD toggles together.
                    if (key == 8) {
                        hudToggle = !hudToggle;
                        labelToggle = !labelToggle;
                    }
                    break;
                case 10:
                    if (skillScreen != null) {
                        skillScreen.keyPressed(key);
                    }
                    break;
                case 11:
                    if (roleScreen != null) {
                        roleScreen.onKey(key);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void requestSkillLevelUp() {
        // Command 22; its reply goes to GameWorld.readSkillUpdate, and a non-zero status returns
        // -3.
        CommandQueue.getInstance().enqueue(22, userName, roleName, mapId, "1", null, null, this);
    }

    public void enterMap(String mapId, String x, String y) {
        // Shows the loading screen first; the command-15 reply then reads the new map and enqueues
        // the map image and data downloads.
        setLoadingMessage("\u6b63\u5728\u4e0b\u8f7d\u76ee\u6807\u5730\u56fe\u6570\u636e");
        showLoading();
        // x and y must be decimal text, because parseInt throws on anything else before any
        // request is sent.
        GameWorld.getInstance().player.bonusX = Integer.parseInt(x);
        GameWorld.getInstance().player.bonusY = Integer.parseInt(y);
        GameWorld.getInstance().client.mapId = mapId;
        CommandQueue.getInstance().enqueue(15, userName, roleName, mapId, "3", x, y, this);
    }

    protected void pointerPressed(int x, int y) {}

    protected void pointerReleased(int x, int y) {}

    private void requestUseItem(String targetId, String targetName) {
        // Command 119 body: account, role, map and position, then the four fields of the first
        // hud.stallItems entry, the use target, and "1".
        PacketWriter packet = new PacketWriter();
        packet.setCommand(119);
        packet.writeString(userName);
        packet.writeString(roleName);
        packet.writeString(mapId);
        packet.writeInt(GameWorld.getInstance().player.getX());
        packet.writeInt(GameWorld.getInstance().player.getY());
        // elementAt(0) requires hud.stallItems to hold at least one entry; the command 100, 101
        // and 102 replies fill it.
        LabelSet entry = (LabelSet) hud.stallItems.elementAt(0);
        packet.writeString(entry.getSubtitle());
        packet.writeString(entry.getDescription());
        packet.writeString(entry.getName());
        packet.writeString(entry.getTitle());
        packet.writeString(targetId);
        packet.writeString(targetName);
        packet.writeString("1");
        CommandQueue.getInstance().enqueue(119, packet, this);
    }

    public void prepareTaskReward(Task task) {
        // Command 30 body: account, role, task code and reward kind, followed by fields that
        // depend on the kind.
        PacketWriter packet = new PacketWriter();
        packet.setCommand(30);
        packet.writeString(userName);
        packet.writeString(roleName);
        packet.writeString(task.getCode());
        packet.writeInt(task.getRewardKind());
        // Kind 1 sends rewardA and kind 2 sends rewardB. Kind 3 sends the count followed by name,
        // number, count and flag per item; for example 2 items write an int 2 and then two such
        // groups. Any other kind sends nothing more.
        switch (task.getRewardKind()) {
            case 1:
                packet.writeInt(task.getRewardA());
                break;
            case 2:
                packet.writeInt(task.getRewardB());
                break;
            case 3:
                {
                    int itemCount = task.getRewardCount();
                    packet.writeInt(task.getRewardCount());
                    for (int i = 0; i < itemCount; i++) {
                        packet.writeString(task.getRewardNames()[i]);
                        packet.writeInt(task.getRewardNums()[i]);
                        packet.writeInt(task.getRewardCounts()[i]);
                        packet.writeInt(task.getRewardFlags()[i]);
                    }
                    break;
                }
            default:
                break;
        }
        CommandQueue.getInstance().enqueue(30, packet, this);
    }

    public void requestBlessing() {
        // Command 97 body: account, role, map and position, four empty strings, "831" and one more
        // empty string; the reply branches on a type string from 0 to 4.
        PacketWriter packet = new PacketWriter();
        packet.setCommand(97);
        packet.writeString(userName);
        packet.writeString(roleName);
        packet.writeString(mapId);
        packet.writeInt(GameWorld.getInstance().player.getX());
        packet.writeInt(GameWorld.getInstance().player.getY());
        packet.writeString("");
        packet.writeString("");
        packet.writeString("");
        packet.writeString("");
        packet.writeString("831");
        packet.writeString("");
        CommandQueue.getInstance().enqueue(97, packet, this);
    }

    public void requestStoneRewards() {
        // Command 96 with the stake hud.betStones; its reply fills hud.thresholds and hud.flags
        // and opens the fight scene.
        CommandQueue.getInstance().enqueue(96, userName, roleName, mapId, String.valueOf(hud.betStones), null, null, this);
    }

    public void requestStoneBalance() {
        // Command 120 with the player's betLevel; the reply sets the player's stone total.
        CommandQueue.getInstance().enqueue(120, userName, roleName, mapId,
                String.valueOf(GameWorld.getInstance().player.betLevel), null, null, this);
        System.out.println(String.valueOf(GameWorld.getInstance().player.betLevel) + "    $$$$444");
    }

    public void requestBet() {
        // Command 121 with the bet type and guess; the reply decides betOutcome and raises the
        // result popup.
        CommandQueue.getInstance().enqueue(121, userName, roleName, mapId, String.valueOf(hud.betType),
                String.valueOf(hud.betGuess), null, this);
        System.out.println(hud.betType + "    ^^^^^  " + hud.betGuess);
    }

    public void requestStoneExchange() {
        // Command 123 body: account, role, map, position, the first stall entry's four fields,
        // then stoneType, the id count and each id from hud.stoneIds.
        PacketWriter packet = new PacketWriter();
        packet.setCommand(123);
        packet.writeString(userName);
        packet.writeString(roleName);
        packet.writeString(mapId);
        packet.writeInt(GameWorld.getInstance().player.getX());
        packet.writeInt(GameWorld.getInstance().player.getY());
        LabelSet entry = (LabelSet) hud.stallItems.elementAt(0);
        packet.writeString(entry.getSubtitle());
        packet.writeString(entry.getDescription());
        packet.writeString(entry.getName());
        packet.writeString(entry.getTitle());
        packet.writeInt(hud.stoneType);
        // The count is written before the ids so the reader knows how many strings follow; an
        // empty hud.stoneIds sends 0 and no ids.
        int size = hud.stoneIds.size();
        packet.writeInt(size);
        for (int i = 0; i < size; i++) {
            packet.writeString((String) hud.stoneIds.elementAt(i));
            System.out.println((String) hud.stoneIds.elementAt(i) + "  putMsg ID Stone");
        }
        CommandQueue.getInstance().enqueue(123, packet, this);
    }

    /**
     * Handles one server response by its command id. Returns 0 when handled, -2 on an
     * unexpected status and -3 when received data could not be used.
     */
    public int onResponse(PacketReader reader) throws Exception {
        // Stays 0 unless a branch returns early. Commands 29, 53 (on STATE_8), 56 (with no config
        // data) and any command id not listed throw instead of returning a code.
        int result = 0;
        // The first byte picks the branch. Each branch then reads a status byte, and the fields
        // after it must be read in exactly the order the server wrote them.
        int command = reader.readByte();
        // Enter game. On success it stores the map data and asks for the item config (118), whose
        // reply goes on to the map download and the role image check.
        if (command == 54) {
            System.out.println("\n///////////////////Enter Game///////////////////////////");
            int status = reader.readByte();
            if (status == 0) {
                mapId = reader.readString();
                this.monsterImageCount = reader.readInt();
                tileImageOffset = reader.readInt();
                objectImageOffset = reader.readInt();
                mapName = reader.readString();
                CommandQueue.getInstance().enqueue(118, userName, roleName, mapId, null, null, null, this);
            } else {
                // STATE_1 sends the player back to role selection with the failure status in the
                // loading text; any other status returns -2.
                if (status != ProtocolCodes.STATE_1) {
                    return -2;
                }
                setLoadingMessage("\u8fdb\u5165\u6e38\u620f\u5931\u8d25: " + status);
                openRoleSelect();
            }
        } else if (command == 117) {
            // Reply to the upload request: uid, id, an unused field, level and durability are all
            // read before the status is checked, so the reader stays aligned.
            int status = reader.readByte();
            String uid = reader.readString();
            String id = reader.readString();
            reader.readString();
            String level = reader.readString();
            String durability = reader.readString();
            // Success only shows tip 21. Status 255 returns the pending items to the bag, and any
            // other status returns -2.
            if (status == ProtocolCodes.STATE_0) {
                tipCode = 21;
                showTip = true;
            } else {
                if (status != 255) {
                    return -2;
                }
                // The count returned is hud.pendingCount as decimal text; it is added to every
                // carried item with this id, or a new record is created when none exists.
                if (containsItem(GameWorld.getInstance().player.items, id)) {
                    for (int i = 0; i < GameWorld.getInstance().player.items.size(); i++) {
                        Record item = (Record) GameWorld.getInstance().player.items.elementAt(i);
                        if (item.getData().equals(id)) {
                            item.setGroup(item.getGroup() + Integer.parseInt(hud.pendingCount));
                        }
                    }
                } else {
                    Record item = Record.createRecord(id);
                    item.setTimeStamp(Long.parseLong(uid));
                    item.setGroup(Integer.parseInt(hud.pendingCount));
                    item.onCountChanged(Integer.parseInt(durability));
                    item.onTypeChanged(Integer.parseInt(level));
                    GameWorld.getInstance().player.items.addElement(item);
                }
                tipCode = 23;
                showTip = true;
            }
        } else if (command == 97) {
            // Blessing reply; type "0" to "4" selects the reward and the fields that follow.
            if (reader.readByte() == ProtocolCodes.STATE_0) {
                String type = reader.readString();
                if (type.equals("0")) {
                    String exp = reader.readString();
                    // Type 0 adds experience to the player's score; for example, score 500 with
                    // "120" becomes 620.
                    GameWorld.getInstance().player.score = Integer.parseInt(exp) + GameWorld.getInstance().player.score;
                    subState = -1;
                    infoText = "\u606d\u559c\u4f60\uff0c\u4f60\u7684\u7948\u798f\u4e3a\u4f60\u5e26\u6765\u4e86\u65b0\u5947\u7684\u793c\u7269\uff1a \u7ecf\u9a8c\u503c "
                            + exp;
                    showInfo = true;
                } else if (type.equals("1")) {
                    // Type 1 reads the gift text first and then one item. Only the first carried
                    // item with the same id gets the count, and -1 in level or durability means
                    // the field is left unset on a new record.
                    String gift = reader.readString();
                    subState = -1;
                    infoText = "\u606d\u559c\u4f60\uff0c\u4f60\u7684\u7948\u798f\u4e3a\u4f60\u5e26\u6765\u4e86\u65b0\u5947\u7684\u793c\u7269\uff1a "
                            + gift;
                    showInfo = true;
                    String uid = reader.readString();
                    String id = reader.readString();
                    String count = reader.readString();
                    String level = reader.readString();
                    String durability = reader.readString();
                    if (containsItem(GameWorld.getInstance().player.items, id)) {
                        for (int i = 0; i < GameWorld.getInstance().player.items.size(); i++) {
                            Record item = (Record) GameWorld.getInstance().player.items.elementAt(i);
                            item.getTimeStamp();
                            if (item.getData().equals(id)) {
                                item.setGroup(item.getGroup() + Integer.parseInt(count));
                                break;
                            }
                        }
                    } else {
                        Record item = Record.createRecord(id);
                        item.setTimeStamp(Long.parseLong(uid));
                        item.setGroup(Integer.parseInt(count));
                        if (Integer.parseInt(durability) != -1) {
                            item.onCountChanged(Integer.parseInt(durability));
                        }
                        if (Integer.parseInt(level) != -1) {
                            item.onTypeChanged(Integer.parseInt(level));
                        }
                        GameWorld.getInstance().player.items.addElement(item);
                    }
                } else if (type.equals("2")) {
                    String money = reader.readString();
                    // Type 2 adds the money amount to the player's maxRange.
                    GameWorld.getInstance().player.maxRange = Integer.parseInt(money) + GameWorld.getInstance().player.maxRange;
                    subState = -1;
                    infoText = "\u606d\u559c\u4f60\uff0c\u4f60\u7684\u7948\u798f\u4e3a\u4f60\u5e26\u6765\u4e86\u65b0\u5947\u7684\u793c\u7269\uff1a \u91d1\u94b1 "
                            + money;
                    showInfo = true;
                } else if (type.equals("3")) {
                    // Types 3 and 4 always add a new record, even when the id is already carried,
                    // and then show their fixed text.
                    String uid = reader.readString();
                    String id = reader.readString();
                    String count = reader.readString();
                    String level = reader.readString();
                    String durability = reader.readString();
                    Record item = Record.createRecord(id);
                    item.setTimeStamp(Long.parseLong(uid));
                    item.setGroup(Integer.parseInt(count));
                    item.onCountChanged(Integer.parseInt(durability));
                    item.onTypeChanged(Integer.parseInt(level));
                    GameWorld.getInstance().player.items.addElement(item);
                    subState = -1;
                    infoText = "\u4eca\u5929\u4f60\u5df2\u7ecf\u7948\u798f\u8fc7\u4e86\uff0c\u8fc7\u91cf\u7684\u7948\u798f\u662f\u6ca1\u6709\u6548\u679c\u7684\uff0c\u8bf7\u660e\u5929\u518d\u6765\u5427\u3002";
                    showInfo = true;
                } else if (type.equals("4")) {
                    String uid = reader.readString();
                    String id = reader.readString();
                    String count = reader.readString();
                    String level = reader.readString();
                    String durability = reader.readString();
                    Record item = Record.createRecord(id);
                    item.setTimeStamp(Long.parseLong(uid));
                    item.setGroup(Integer.parseInt(count));
                    item.onCountChanged(Integer.parseInt(durability));
                    item.onTypeChanged(Integer.parseInt(level));
                    GameWorld.getInstance().player.items.addElement(item);
                    subState = -1;
                    infoText = "\u6d3b\u52a8\u65f6\u95f4\u5c1a\u672a\u5f00\u59cb\uff0c\u8bf7\u572820\uff1a07\u5206\u4ee5\u540e\u7948\u798f\u3002";
                    showInfo = true;
                }
                hud.refresh = true;
            } else {
                // Any other status still carries an item record, which is added before tip 35 is
                // shown.
                String uid = reader.readString();
                String id = reader.readString();
                String count = reader.readString();
                String level = reader.readString();
                String durability = reader.readString();
                Record item = Record.createRecord(id);
                item.setTimeStamp(Long.parseLong(uid));
                item.setGroup(Integer.parseInt(count));
                item.onCountChanged(Integer.parseInt(durability));
                item.onTypeChanged(Integer.parseInt(level));
                GameWorld.getInstance().player.items.addElement(item);
                tipCode = 35;
                showTip = true;
            }
            hud.refresh = true;
        } else if (command == 124) {
            // Success takes one stone off the player; this follows the enter confirm that enqueued
            // command 124.
            if (reader.readByte() == ProtocolCodes.STATE_0) {
                GameWorld.getInstance().player.stones = GameWorld.getInstance().player.stones - 1;
            }
        } else if (command == 96) {
            // The count is checked against both hud arrays before anything is written, so a count
            // above either length, or below 0, returns -3 with no array changed.
            if (reader.readByte() == ProtocolCodes.STATE_0) {
                int count = reader.readInt();
                if (count < 0 || count > hud.thresholds.length || count > hud.flags.length) {
                    return -3;
                }
                for (int i = 0; i < count; i++) {
                    hud.thresholds[i] = reader.readInt();
                    Thread.yield();
                }
                for (int i = 0; i < count; i++) {
                    hud.flags[i] = reader.readInt();
                    Thread.yield();
                }
                // Thresholds and flags are filled before the fight scene opens, since the
                // stone-win popup and the scene read them. Any other status falls through and
                // returns 0.
                openFightScene();
                return result;
            }
        } else if (command == 120) {
            if (reader.readByte() == ProtocolCodes.STATE_0) {
                // An int of 0 carries the new stone total directly; otherwise the total is
                // wonStones plus bonusStones. Both cases clear the stake.
                if (reader.readInt() == 0) {
                    GameWorld.getInstance().player.stones = reader.readInt();
                    hud.betStones = 0;
                } else {
                    hud.wonStones = reader.readInt();
                    hud.bonusStones = reader.readInt();
                    GameWorld.getInstance().player.stones = hud.wonStones + hud.bonusStones;
                    hud.betStones = 0;
                }
            }
        } else if (command == 121) {
            if (reader.readByte() == ProtocolCodes.STATE_0) {
                hud.lastIndex = reader.readInt();
                // Keeps at most 7 results: at 7 entries the oldest is dropped before the add, so
                // the count stays 7, while from 6 the add makes 7.
                if (hud.resultHistory.size() > 6) {
                    hud.resultHistory.removeElementAt(0);
                }
                hud.resultHistory.addElement(new String(String.valueOf(hud.lastIndex)));
                hud.wonStones = reader.readInt();
                hud.bonusStones = reader.readInt();
                hud.targetIndex = reader.readInt();
                GameWorld.getInstance().player.stones = hud.wonStones + hud.bonusStones;
                hud.betStones = 0;
                showBetResult = true;
                // Only a result different from the guess and no higher than 1 is a loss. Example:
                // guess 0 and result 1 loses; guess 0 and result 3, or guess 2 and result 2,
                // counts as a win.
                if (hud.lastIndex != hud.betGuess && hud.lastIndex <= 1) {
                    betOutcome = 0;
                } else {
                    betOutcome = 1;
                }
                hud.resultReady = true;
            }
            // resultReady is raised whatever the status, so the waiting code is released even when
            // the bet failed.
            hud.resultReady = true;
        } else if (command == 122) {
            // Rank list rows (name, value, time, note) are appended to hud.rankList; a count of 0
            // adds nothing, and both cases return 0.
            if (reader.readByte() != ProtocolCodes.STATE_0) {
                return -2;
            }
            int count = reader.readInt();
            if (count != 0) {
                for (int i = 0; i < count; i++) {
                    ListEntry entry = new ListEntry();
                    entry.setName(reader.readString());
                    entry.setValue(reader.readString());
                    entry.setTime(reader.readString());
                    entry.setNote(reader.readString());
                    hud.rankList.addElement(entry);
                }
                return result;
            }
        } else if (command == 123) {
            // Exchange reply: the item count arrives as text and is parsed again on every loop
            // test. Each item is added to every carried stack with its id, or stored as a new
            // record.
            if (reader.readByte() == ProtocolCodes.STATE_0) {
                String count = reader.readString();
                for (int i = 0; i < Integer.parseInt(count); i++) {
                    String uid = reader.readString();
                    String id = reader.readString();
                    String level = reader.readString();
                    String durability = reader.readString();
                    int amount = Integer.parseInt(reader.readString());
                    if (containsItem(GameWorld.getInstance().player.items, id)) {
                        for (int j = 0; j < GameWorld.getInstance().player.items.size(); j++) {
                            Record item = (Record) GameWorld.getInstance().player.items.elementAt(j);
                            if (item.getData().equals(id)) {
                                item.setGroup(item.getGroup() + amount);
                            }
                        }
                    } else {
                        Record item = Record.createRecord(id);
                        item.setTimeStamp(Long.parseLong(uid));
                        item.setGroup(amount);
                        item.onCountChanged(Integer.parseInt(durability));
                        item.onTypeChanged(Integer.parseInt(level));
                        GameWorld.getInstance().player.items.addElement(item);
                    }
                }
                // On success and on failure alike, one field is skipped and the new stone total is
                // read.
                reader.readString();
                String stones = reader.readString();
                GameWorld.getInstance().player.stones = Integer.parseInt(stones);
                return result;
            }
            reader.readString();
            String stones = reader.readString();
            GameWorld.getInstance().player.stones = Integer.parseInt(stones);
        } else if (command == -3) {
            System.out.println("\n///////////////////Enter Game/////quick//////////////////////");
            // Quick enter game: map data comes straight in this reply, so no item config request
            // is made, unlike command 54.
            int status = reader.readByte();
            if (status == 0) {
                // An int of 0 means the client version is accepted; anything else sends the player
                // back to role select with the upgrade flags set.
                if (reader.readInt() == 0) {
                    mapId = reader.readString();
                    this.monsterImageCount = reader.readInt();
                    tileImageOffset = reader.readInt();
                    objectImageOffset = reader.readInt();
                    mapName = reader.readString();
                    // Map image and data are requested at once, then the role images are checked.
                    requestMapData();
                    setLoadingMessage("\u8fdb\u5165\u6e38\u620f\u6210\u529f,\u6b63\u5728\u4e0b\u8f7d\u89d2\u8272\u4fe1\u606f");
                    RecordFile flagStore = new RecordFile();
                    flagStore.open("record_downloadflag");
                    // No record in record_downloadflag means no download has finished yet, so all
                    // role images are fetched (or copied from the jar).
                    if (flagStore.getNumRecords() == 0) {
                        flagStore.close();
                        downloadRoleResources();
                    } else {
                        try {
                            // Only the text "1", written by the command-67 handler, skips the
                            // download; for any other value the images are fetched again. A store
                            // read failure returns -3.
                            String flag = new String(flagStore.getRecord(1), "UTF-8");
                            flagStore.close();
                            if (flag.equals("1")) {
                                ImageCache.getInstance().reset();
                                CommandQueue.getInstance().enqueue(9, userName, roleName, mapId, null, null, null, this);
                            } else {
                                downloadRoleResources();
                            }
                        } catch (Exception e) {
                            return -3;
                        }
                    }
                } else {
                    setLoadingMessage("\u60a8\u7684\u6e38\u620f\u9700\u8981\u5347\u7ea7");
                    System.out.println("\u60a8\u7684\u6e38\u620f\u9700\u8981\u5347\u7ea7QUICK");
                    openRoleSelect();
                    reloginRequired = true;
                    upgradeCode = 10;
                    upgradeRequired = true;
                }
            } else {
                if (status != ProtocolCodes.STATE_1) {
                    return -2;
                }
                setLoadingMessage("\u8fdb\u5165\u6e38\u620f\u5931\u8d25: " + status);
                openRoleSelect();
            }
        } else if (command == 119) {
            // Reply to the item use (119); the fields are read before the status is checked.
            int status = reader.readByte();
            String uid = reader.readString();
            String id = reader.readString();
            reader.readString();
            String level = reader.readString();
            String durability = reader.readString();
            // Success shows the loading overlay. Status 255 returns the one item taken off on
            // confirm, either adding 1 to each stack with the id or creating a one-item record.
            if (status == ProtocolCodes.STATE_0) {
                loadingData = true;
            } else {
                if (status != 255) {
                    return -2;
                }
                if (containsItem(GameWorld.getInstance().player.items, id)) {
                    for (int i = 0; i < GameWorld.getInstance().player.items.size(); i++) {
                        Record item = (Record) GameWorld.getInstance().player.items.elementAt(i);
                        if (item.getData().equals(id)) {
                            item.setGroup(item.getGroup() + 1);
                        }
                    }
                } else {
                    Record item = Record.createRecord(id);
                    item.setTimeStamp(Long.parseLong(uid));
                    item.setGroup(1);
                    item.onCountChanged(Integer.parseInt(durability));
                    item.onTypeChanged(Integer.parseInt(level));
                    GameWorld.getInstance().player.items.addElement(item);
                }
                tipCode = 23;
                showTip = true;
            }
        } else if (command == 118) {
            // Item config: record_item is deleted and rewritten with one record per entry, in the
            // order received, before the map download starts.
            if (reader.readByte() == ProtocolCodes.STATE_0) {
                RecordFile.delete("record_item");
                RecordFile itemStore = new RecordFile();
                itemStore.open("record_item");
                int count = reader.readInt();
                for (int i = 0; i < count; i++) {
                    itemStore.addRecord(reader.readBytes());
                }
                System.out.println(count + "   ====== " + itemStore.getNumRecords());
                itemStore.close();
                requestMapData();
                setLoadingMessage("\u8fdb\u5165\u6e38\u620f\u6210\u529f,\u6b63\u5728\u4e0b\u8f7d\u89d2\u8272\u4fe1\u606f");
                RecordFile flagStore = new RecordFile();
                flagStore.open("record_downloadflag");
                // Same download-flag check as the quick-enter branch: an empty store, or a value
                // other than "1", triggers downloadRoleResources; "1" only resets the cache and
                // asks for role info.
                if (flagStore.getNumRecords() == 0) {
                    flagStore.close();
                    downloadRoleResources();
                    return result;
                }
                try {
                    String flag = new String(flagStore.getRecord(1), "UTF-8");
                    flagStore.close();
                    if (flag.equals("1")) {
                        ImageCache.getInstance().reset();
                        CommandQueue.getInstance().enqueue(9, userName, roleName, mapId, null, null, null, this);
                        return result;
                    }
                    downloadRoleResources();
                    return result;
                } catch (Exception e) {
                    return -3;
                }
            }
            // A status other than STATE_0 returns -2.
            return -2;
        } else if (command == 86) {
            // another player bought items from this player's shelf
            int status = reader.readByte();
            if (status == ProtocolCodes.STATE_0) {
                // Each sale entry is applied in turn: shelf lookup, wait for drawing to finish,
                // shelf and bag update, then money and a chat message.
                int count = reader.readInt();
                for (int i = 0; i < count; i++) {
                    saleInProgress = true;
                    if (stallPanel != null) {
                        stallPanel.refresh();
                    }
                    saleBlink = true;
                    String buyer = reader.readString();
                    long uid = reader.readLong();
                    String id = reader.readString();
                    int durability = reader.readInt();
                    int level = reader.readInt();
                    int price = reader.readInt();
                    int amount = reader.readInt();
                    Record item = Record.createRecord(id);
                    item.setTimeStamp(uid);
                    if (durability != -1) {
                        item.onCountChanged(durability);
                    }
                    if (level != -1) {
                        item.onTypeChanged(level);
                    }
                    // The shelf slot defaults to 0 when no shelf item has this uid; if several
                    // match, the last one wins.
                    int shelfIndex = 0;
                    for (int j = 0; j < hud.shelfItems.size(); j++) {
                        if (((Record) hud.shelfItems.elementAt(j)).getTimeStamp() == uid) {
                            shelfIndex = j;
                        }
                    }
                    // Waits for the shelf drawing code to finish (shelfPainting 1) before taking
                    // the shelf with shelfBusy.
                    while (shelfPainting == 1) {
                        try {
                            Thread.sleep(10L);
                        } catch (Exception e) {}
                    }
                    shelfBusy = 1;
                    // owned is the count of the carried stack with this uid, or 0 when none
                    // exists.
                    int owned = 0;
                    for (int j = 0; j < GameWorld.getInstance().player.items.size(); j++) {
                        Record carried = (Record) GameWorld.getInstance().player.items.elementAt(j);
                        if (carried.getTimeStamp() == uid) {
                            owned = carried.getGroup();
                            break;
                        }
                    }
                    // A sale of the whole stack, matching both the shelf count and the carried
                    // count, removes the label first (it reads the current shelf size), then the
                    // shelf item, then the carried item.
                    if (amount == ((Record) hud.shelfItems.elementAt(shelfIndex)).getGroup() && amount == owned) {
                        removeShelfLabel(shelfIndex);
                        removeShelfItem(uid);
                        for (int j = 0; j < GameWorld.getInstance().player.items.size(); j++) {
                            Record carried = (Record) GameWorld.getInstance().player.items.elementAt(j);
                            if (carried.getTimeStamp() == uid) {
                                GameWorld.getInstance().player.items.removeElement(carried);
                                break;
                            }
                        }
                    } else {
                        // Otherwise the quantity text in hud.descriptions is lowered: "5" with 2
                        // sold becomes "3", and the carried stack loses the same amount.
                        hud.descriptions[shelfIndex] = String.valueOf(Integer.parseInt(hud.descriptions[shelfIndex]) - amount);
                        for (int j = 0; j < GameWorld.getInstance().player.items.size(); j++) {
                            Record carried = (Record) GameWorld.getInstance().player.items.elementAt(j);
                            if (carried.getTimeStamp() == uid) {
                                carried.setGroup(carried.getGroup() - amount);
                            }
                        }
                    }
                    saleInProgress = false;
                    shelfBusy = 0;
                    // Earnings are price times amount added to maxRange; for example, a price of
                    // 120 with 3 sold adds 360.
                    GameWorld.getInstance().player.maxRange = GameWorld.getInstance().player.maxRange + price * amount;
                    addMessage(buyer + " \u8d2d\u4e70\u4e86\u4f60\u7684\u9053\u5177 " + item.getDescription() + "!");
                }
                return result;
            }
            // Every status other than STATE_0 returns -2.
            if (status == ProtocolCodes.STATE_8) {
                return -2;
            }
            return -2;
        } else if (command == 62) {
            // Map image: record_map is deleted and recreated with this single record, which is why
            // requestMapData enqueues 62 before 61.
            if (reader.readByte() != 0) {
                return -2;
            }
            byte[] data = reader.readBytes();
            RecordFile mapStore = new RecordFile();
            RecordFile.delete("record_map");
            mapStore.open("record_map");
            mapStore.addRecord(data);
            mapStore.close();
            System.out.println("Download Map img data size: " + data.length);
        } else if (command == 61) {
            // Map data: three more records are appended after the image record.
            if (reader.readByte() != 0) {
                return -2;
            }
            byte[] data2 = reader.readBytes();
            byte[] data3 = reader.readBytes();
            byte[] data4 = reader.readBytes();
            RecordFile mapStore = new RecordFile();
            mapStore.open("record_map");
            mapStore.addRecord(data2);
            mapStore.addRecord(data3);
            mapStore.addRecord(data4);
            mapStore.close();
            System.out.println("Download Map  data2 size: " + data2.length);
            System.out.println("Download Map  data3 size: " + data3.length);
            System.out.println("Download Map  data4 size: " + data4.length);
            // After the first map, a finished download also enqueues local command 153.
            if (!initialMap) {
                CommandQueue.getInstance().enqueue(153);
            }
        } else if (command == 49) {
            // Player list rows: a name and two ints stored as decimal text are appended to
            // hud.playerList.
            if (reader.readByte() != ProtocolCodes.STATE_0) {
                return -2;
            }
            int count = reader.readInt();
            if (count != 0) {
                for (int i = 0; i < count; i++) {
                    FriendEntry entry = new FriendEntry(reader.readString(), String.valueOf(reader.readInt()),
                            String.valueOf(reader.readInt()));
                    hud.playerList.addElement(entry);
                }
                return result;
            }
        } else if (command == 63) {
            // NPC images: a count byte, then that many images. A count below 0 returns -3 before
            // anything is written.
            if (reader.readByte() == 0) {
                RecordFile store = new RecordFile();
                store.open("record_npcpic");
                int count = reader.readByte();
                if (count < 0) {
                    store.close();
                    return -3;
                }
                // The count record is written before the images are checked, so if a later image
                // fails to decode, the store keeps the count and the images before it.
                store.addRecord(String.valueOf(count).getBytes());
                byte[][] images = new byte[count][];
                for (int i = 0; i < count; i++) {
                    images[i] = reader.readBytes();
                }
                int i = 0;
                // Each image must decode with Image.createImage before it is stored; i advances
                // only on success, and the first failure returns -3.
                while (i < count) {
                    try {
                        Image.createImage(images[i], 0, images[i].length);
                        store.addRecord(images[i]);
                        i++;
                    } catch (Exception e) {
                        System.out.println("Download img failed");
                        return -3;
                    }
                }
                store.close();
                return result;
            }
            System.out.println("DownLoad npcpic failed");
            return -2;
        } else if (command == 64) {
            // Male walk image: it is decoded to check it, then appended to record_rolewalkpic.
            if (reader.readByte() != 0) {
                System.out.println("Download Male pic failed");
                return -2;
            }
            RecordFile store = new RecordFile();
            store.open("record_rolewalkpic");
            byte[] image = reader.readBytes();
            try {
                Image.createImage(image, 0, image.length);
                store.addRecord(image);
            } catch (Exception e) {
                System.out.println("Download Male pic failed");
                return -3;
            }
            store.close();
        } else if (command == 65) {
            // Female walk image, appended after the male one in the same store.
            if (reader.readByte() != 0) {
                return -2;
            }
            RecordFile store = new RecordFile();
            store.open("record_rolewalkpic");
            byte[] image = reader.readBytes();
            try {
                Image.createImage(image, 0, image.length);
                store.addRecord(image);
            } catch (Exception e) {
                System.out.println("Download Male pic failed");
                return -3;
            }
            store.close();
        } else if (command == 66) {
            // Male skill images: same count, check and store steps as the NPC images.
            if (reader.readByte() == 0) {
                RecordFile store = new RecordFile();
                store.open("record_rolemanskillpic");
                int count = reader.readByte();
                if (count < 0) {
                    store.close();
                    return -3;
                }
                store.addRecord(String.valueOf(count).getBytes());
                byte[][] images = new byte[count][];
                for (int i = 0; i < count; i++) {
                    images[i] = reader.readBytes();
                }
                int i = 0;
                while (i < count) {
                    try {
                        Image.createImage(images[i], 0, images[i].length);
                        store.addRecord(images[i]);
                        i++;
                    } catch (Exception e) {
                        System.out.println("Down male skill pic failed");
                        return -3;
                    }
                }
                store.close();
                return result;
            }
            return -2;
        } else if (command == 67) {
            // Female skill images: the last of the five downloads, so its success also marks the
            // whole download as done.
            if (reader.readByte() == 0) {
                RecordFile store = new RecordFile();
                store.open("record_rolewomanskillpic");
                int count = reader.readByte();
                if (count < 0) {
                    store.close();
                    return -3;
                }
                store.addRecord(String.valueOf(count).getBytes());
                byte[][] images = new byte[count][];
                for (int i = 0; i < count; i++) {
                    images[i] = reader.readBytes();
                }
                int i = 0;
                while (i < count) {
                    try {
                        Image.createImage(images[i], 0, images[i].length);
                        store.addRecord(images[i]);
                        i++;
                    } catch (Exception e) {
                        System.out.println("Down female skill pic failed");
                        return -3;
                    }
                }
                store.close();
                // all role images are stored now: mark the download as done
                RecordFile flagStore = new RecordFile();
                flagStore.open("record_downloadflag");
                String flag = "1";
                // Record 1 is overwritten when it already exists, so the store keeps a single flag
                // record.
                if (flagStore.getNumRecords() > 0) {
                    flagStore.setRecord(1, flag.getBytes());
                } else {
                    flagStore.addRecord(flag.getBytes());
                }
                flagStore.close();
                // The cache reset makes the images be read from the new stores, and role info (9)
                // is requested, as on the path that skips the download.
                ImageCache.getInstance().reset();
                CommandQueue.getInstance().enqueue(9, userName, roleName, mapId, null, null, null, this);
                return result;
            }
            return -2;
        } else if (command == 60) {
            if (reader.readByte() != 0) {
                return -2;
            }
            String exp = reader.readString();
            // Replaces the score with the value sent; it is not added.
            GameWorld.getInstance().player.score = Integer.parseInt(exp);
            System.out.println("Minues Exp success!");
        } else if (command == 35) {
            System.out.println("\n///////////////////Refresh task and skill///////////////////////////");
            // Status-only replies for the task/skill and weapon refreshes; nothing else is read.
            if (reader.readByte() != 0) {
                return -2;
            }
            System.out.println("Refresh task and skill success");
        } else if (command == 36) {
            System.out.println("\n///////////////////Refresh change arm///////////////////////////");
            if (reader.readByte() != 0) {
                return -2;
            }
            System.out.println("refresh change arm success");
        } else if (command == 9) {
            System.out.println("\n///////////////////Read My Role Info///////////////////////////");
            // Own role info; GameWorld reads the rest of the packet.
            if (reader.readByte() != 0) {
                return -2;
            }
            GameWorld.getInstance().readPlayerInfo(reader);
        } else if (command == 10) {
            System.out.println("\n///////////////////Read Other Player Info///////////////////////////");
            // Other players' info. A failed status returns 0 here, so the error is not reported.
            if (reader.readByte() != 0) {
                return 0;
            }
            GameWorld.getInstance().readRoleList(reader);
        } else if (command == 28) {
            System.out.println("\n///////////////////Download task config///////////////////////////");
            if (reader.readByte() != 0) {
                return -2;
            }
            // The task config store is deleted and rewritten with the new data before GameWorld
            // loads the quests from it.
            RecordFile.delete("record_task_cfg");
            RecordFile taskStore = new RecordFile();
            taskStore.open("record_task_cfg");
            taskStore.addRecord(reader.readBytes());
            taskStore.close();
            GameWorld.getInstance().loadQuests();
        } else if (command == 29) {
            System.out.println("\n////////////////////Task addItem///////////////////////////");
            // A failed task item add is shown in chat and then thrown, so the caller sees an
            // exception instead of a code.
            int status = reader.readByte();
            if (status != 0) {
                System.out.println("Task addItem failed:" + status);
                addMessage("\u6dfb\u52a0\u4efb\u52a1\u9053\u5177\u5931\u8d25:" + status);
                throw new Exception();
            }
        } else if (command == 30) {
            System.out.println("\n////////////////////Task getreward///////////////////////////");
            if (reader.readByte() != 0) {
                return -2;
            }
            // taskDialog must be open, because the reward list is handed to it.
            taskDialog.handleRewards(reader);
        } else if (command == 32) {
            System.out.println("\n////////////////////Task readtaskinfo///////////////////////////");
            if (reader.readByte() != 0) {
                return -2;
            }
            GameWorld.getInstance().readQuestUpdate(reader);
        } else if (command == 7) {
            System.out.println("\n///////////////////Download bug image///////////////////////////");
            // Bug image: a decoding failure in ImageCache returns -3.
            if (reader.readByte() != 0) {
                return -2;
            }
            byte[] data = reader.readBytes();
            try {
                ImageCache.getInstance().setBugImage(data);
            } catch (Exception e) {
                return -3;
            }
            System.out.println("Download bug img data size: " + data.length);
        } else if (command == 56) {
            System.out.println("\n///////////////////Download bug config file///////////////////////////");
            if (reader.readByte() != 0) {
                return -2;
            }
            byte[] config = reader.readBytes();
            byte[] light = reader.readBytes();
            // Missing config data is thrown as an exception; the light data is stored with it
            // without a check.
            if (config == null) {
                System.out.println("Download bug config file failed: wrong config file data.");
                throw new Exception();
            }
            RecordFile store = new RecordFile();
            store.open("record_bug_cfg");
            store.addRecord(config);
            store.addRecord(light);
            store.close();
            System.out.println("Download bug config file data size: " + config.length);
            System.out.println("Download bug light file data size: " + light.length);
            // mapId is set by an earlier map-entry reply. Map "901" only sets gameStage to 2;
            // other maps enqueue local command 156.
            if (!mapId.equals("901")) {
                CommandQueue.getInstance().enqueue(156);
            } else {
                gameStage = 2;
            }
        } else if (command == 12) {
            // Companion list: a failed status returns 0, and read errors are swallowed.
            if (reader.readByte() != 0) {
                return 0;
            }
            try {
                GameWorld.getInstance().readCompanionList(reader);
            } catch (Exception e) {}
        } else if (command == 126) {
            // Exit reply. Success and failure take the same path, failure only being logged first:
            // a normal exit sets logoutState 1 so update finishes the logout, and a reconnect
            // enqueues 157 at once.
            int status = reader.readByte();
            if (status != 0) {
                System.out.println("Exit game failed: " + status);
                if (!reconnecting) {
                    logoutState = 1;
                } else {
                    CommandQueue.getInstance().enqueue(157);
                }
                return 0;
            }
            if (!reconnecting) {
                logoutState = 1;
            } else {
                CommandQueue.getInstance().enqueue(157);
            }
        } else if (command == 15) {
            // The unit limit is set to 50 before the status check, so a failed reply changes it
            // too.
            BugbearSprite.maxUnits = 50;
            System.out.println("\n///////////////////Enter new map///////////////////////////");
            if (reader.readByte() != 0) {
                return -2;
            }
            System.out.println("Enter new map ... ");
            Thread.yield();
            // New map: the same fields as the enter-game reply, then the image and data downloads.
            mapId = reader.readString();
            this.monsterImageCount = reader.readInt();
            tileImageOffset = reader.readInt();
            objectImageOffset = reader.readInt();
            mapName = reader.readString();
            requestMapData();
            setLoadingMessage("\u76ee\u6807\u5730\u56fe\u6570\u636e\u4e0b\u8f7d\u6210\u529f,\u6b63\u5728\u521d\u59cb\u5316\u5730\u56fe\u6570\u636e");
        } else if (command == 16) {
            System.out.println("\n///////////////////Fight result///////////////////////////");
            // Fight result: a failed status returns -3, and otherwise GameWorld reads the
            // experience data.
            if (reader.readByte() != 0) {
                return -3;
            }
            GameWorld.getInstance().readExpPacket(reader);
        } else if (command == 100) {
            // Stall entries of four fields each are appended to hud.stallItems. STATE_8 returns 0
            // and any other failure returns -2.
            int status = reader.readByte();
            if (status == ProtocolCodes.STATE_0) {
                int count = reader.readInt();
                if (count != 0) {
                    for (int i = 0; i < count; i++) {
                        LabelSet entry = new LabelSet();
                        entry.setSubtitle(reader.readString());
                        entry.setDescription(reader.readString());
                        entry.setName(reader.readString());
                        entry.setTitle(reader.readString());
                        hud.stallItems.addElement(entry);
                    }
                    return result;
                }
            } else if (status != ProtocolCodes.STATE_8) {
                return -2;
            }
        } else if (command == 105) {
            // Record list rows are appended to hud.recordList; a count of 0 adds nothing.
            if (reader.readByte() != ProtocolCodes.STATE_0) {
                return -2;
            }
            int count = reader.readInt();
            if (count != 0) {
                for (int i = 0; i < count; i++) {
                    ListEntry entry = new ListEntry();
                    entry.setName(reader.readString());
                    entry.setValue(reader.readString());
                    entry.setTime(reader.readString());
                    entry.setNote(reader.readString());
                    hud.recordList.addElement(entry);
                }
                return result;
            }
        } else if (command == 101) {
            // Multi-purpose reply: a type string from "112" to "117" picks the action and the
            // fields that follow.
            int status = reader.readByte();
            if (status == 0) {
                String type = reader.readString();
                // Type 112 appends one stall entry.
                if (type.equals("112")) {
                    LabelSet entry = new LabelSet();
                    entry.setSubtitle(reader.readString());
                    entry.setDescription(reader.readString());
                    entry.setName(reader.readString());
                    entry.setTitle(reader.readString());
                    hud.stallItems.addElement(entry);
                } else if (type.equals("113")) {
                    // Type 113 skips three fields and removes the first stall entry whose title
                    // equals the fourth, with listReady lowered during the removal.
                    reader.readString();
                    reader.readString();
                    reader.readString();
                    String itemId = reader.readString();
                    for (int i = 0; i < hud.stallItems.size(); i++) {
                        LabelSet entry = (LabelSet) hud.stallItems.elementAt(i);
                        if (entry.getTitle().equals(itemId)) {
                            listReady = false;
                            hud.stallItems.removeElement(entry);
                            listReady = true;
                            return result;
                        }
                    }
                    return result;
                } else if (type.equals("114")) {
                    // Type 114: a first field of "0" means success and shows tip 7. Otherwise the
                    // item is returned: hud.pendingCount is added to the stack with this uid when
                    // the count is above 0, or a new record is made, and tip 18 is shown.
                    if (!reader.readString().equals("0")) {
                        String uid = reader.readString();
                        String id = reader.readString();
                        String count = reader.readString();
                        String level = reader.readString();
                        String durability = reader.readString();
                        int found = 0;
                        for (int i = 0; i < GameWorld.getInstance().player.items.size(); i++) {
                            Record item = (Record) GameWorld.getInstance().player.items.elementAt(i);
                            if (item.getTimeStamp() == Long.parseLong(uid)) {
                                if (Integer.parseInt(count) > 0) {
                                    item.setGroup(item.getGroup() + Integer.parseInt(hud.pendingCount));
                                }
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            Record item = Record.createRecord(id);
                            item.setTimeStamp(Long.parseLong(uid));
                            item.setGroup(Integer.parseInt(hud.pendingCount));
                            item.onCountChanged(Integer.parseInt(durability));
                            item.onTypeChanged(Integer.parseInt(level));
                            GameWorld.getInstance().player.items.addElement(item);
                        }
                        tipCode = 18;
                        showTip = true;
                        return result;
                    }
                    tipCode = 7;
                    showTip = true;
                } else if (type.equals("115")) {
                    // Type 115 reads up to three flags in turn. A non-"0" first flag returns the
                    // item as type 114 does, with tip 26. A non-"0" second flag fills the two hud
                    // columns and opens the mall in mode 2.
                    if (!reader.readString().equals("0")) {
                        String uid = reader.readString();
                        String id = reader.readString();
                        String count = reader.readString();
                        String level = reader.readString();
                        String durability = reader.readString();
                        int found = 0;
                        for (int i = 0; i < GameWorld.getInstance().player.items.size(); i++) {
                            Record item = (Record) GameWorld.getInstance().player.items.elementAt(i);
                            if (item.getTimeStamp() == Long.parseLong(uid)) {
                                if (Integer.parseInt(count) > 0) {
                                    item.setGroup(item.getGroup() + Integer.parseInt(hud.pendingCount));
                                }
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            Record item = Record.createRecord(id);
                            item.setTimeStamp(Long.parseLong(uid));
                            item.setGroup(Integer.parseInt(hud.pendingCount));
                            item.onCountChanged(Integer.parseInt(durability));
                            item.onTypeChanged(Integer.parseInt(level));
                            GameWorld.getInstance().player.items.addElement(item);
                        }
                        tipCode = 26;
                        showTip = true;
                    } else if (!reader.readString().equals("0")) {
                        int count = Integer.parseInt(reader.readString());
                        hud.allocateColumns(count);
                        for (int i = 0; i < count; i++) {
                            hud.firstColumn[i] = reader.readString();
                            hud.secondColumn[i] = reader.readString();
                        }
                        loadingData = false;
                        openMall(2);
                    } else {
                        // When both flags are "0", one field is skipped and the value is stored
                        // divided by 10000, using integer division: 250000 becomes 25. The mall
                        // then opens in mode 1.
                        reader.readString();
                        int value = Integer.parseInt(reader.readString());
                        loadingData = false;
                        hud.gold = value / 10000;
                        openMall(1);
                    }
                    // Every type 115 path re-enables actions.
                    actionReady = true;
                } else if (type.equals("116")) {
                    // Type 116 replaces hud.tradeList: the list is cleared, then 12 fields are
                    // read per row, 3 of which are discarded.
                    int count = Integer.parseInt(reader.readString());
                    listReady = false;
                    hud.tradeList.removeAllElements();
                    listReady = true;
                    for (int i = 0; i < count; i++) {
                        LabelSet entry = new LabelSet();
                        entry.setSubtitle(reader.readString());
                        entry.setDescription(reader.readString());
                        entry.setName(reader.readString());
                        entry.setTitle(reader.readString());
                        reader.readString();
                        reader.readString();
                        reader.readString();
                        entry.setNote(reader.readString());
                        entry.setValue(reader.readString());
                        entry.setPath(reader.readString());
                        entry.setHint(reader.readString());
                        entry.setDetail(reader.readString());
                        hud.tradeList.addElement(entry);
                    }
                    // Stops the main menu's loading state and shows the list in mode 78 with no
                    // selection.
                    if (mainMenuScreen != null) {
                        mainMenuScreen.loading = false;
                    }
                    openTradeList(78, -1);
                    return result;
                } else if (type.equals("117")) {
                    // Type 117 (feeding): result code, uid, id, remaining count, level and
                    // durability. remainFood keeps its value for tip 9.
                    String code = reader.readString();
                    String uid = reader.readString();
                    String id = reader.readString();
                    remainFood = reader.readString();
                    String level = reader.readString();
                    String durability = reader.readString();
                    // A non-"0" code returns the item: each stack with this id gains 1 when the
                    // remaining count is above 0, or a one-item record is created.
                    if (!code.equals("0")) {
                        int found = 0;
                        for (int i = 0; i < GameWorld.getInstance().player.items.size(); i++) {
                            Record item = (Record) GameWorld.getInstance().player.items.elementAt(i);
                            if (item.getData().equals(id)) {
                                if (Integer.parseInt(remainFood) > 0) {
                                    item.setGroup(item.getGroup() + 1);
                                }
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            Record item = Record.createRecord(id);
                            item.setTimeStamp(Long.parseLong(uid));
                            item.setGroup(1);
                            item.onCountChanged(Integer.parseInt(durability));
                            item.onTypeChanged(Integer.parseInt(level));
                            GameWorld.getInstance().player.items.addElement(item);
                        }
                    }
                    // Codes "0", "1", "2", "3" and "10" map to tips 9 to 13; any other code shows
                    // no tip.
                    if (code.equals("0")) {
                        tipCode = 9;
                        showTip = true;
                    } else if (code.equals("1")) {
                        tipCode = 10;
                        showTip = true;
                    } else if (code.equals("2")) {
                        tipCode = 11;
                        showTip = true;
                    } else if (code.equals("3")) {
                        tipCode = 12;
                        showTip = true;
                    } else if (code.equals("10")) {
                        tipCode = 13;
                        showTip = true;
                    }
                }
            } else if (status == ProtocolCodes.STATE_8) {
                // STATE_8 closes the panel and shows tip 5. Status 101 is only logged, and any
                // other status returns -2.
                subState = -1;
                tipCode = 5;
                showTip = true;
            } else {
                if (status != 101) {
                    return -2;
                }
                System.out.println("101");
            }
        } else if (command == 102) {
            int status = reader.readByte();
            if (status == 0) {
                // An int of 1 carries one stall entry of eight fields; any other value adds
                // nothing. STATE_8 shows tip 5, STATE_4 shows tip 6, and other failures return -2.
                if (reader.readInt() == 1) {
                    LabelSet entry = new LabelSet();
                    entry.setSubtitle(reader.readString());
                    entry.setDescription(reader.readString());
                    entry.setName(reader.readString());
                    entry.setTitle(reader.readString());
                    entry.setKey(reader.readString());
                    entry.setLabel(reader.readString());
                    entry.setTag(reader.readString());
                    entry.setText(reader.readString());
                    hud.stallItems.addElement(entry);
                }
            } else if (status == ProtocolCodes.STATE_8) {
                subState = -1;
                tipCode = 5;
                showTip = true;
            } else {
                if (status != ProtocolCodes.STATE_4) {
                    return -2;
                }
                subState = -1;
                tipCode = 6;
                showTip = true;
            }
        } else if (command == 17) {
            System.out.println("\n///////////////////Read role item///////////////////////////");
            // Items, skills, friends and shop results are read by GameWorld after the status
            // check. Commands 22, 23, 24 and 27 return -3 on failure, the others -2.
            if (reader.readByte() != 0) {
                return -2;
            }
            GameWorld.getInstance().readItemList(reader);
        } else if (command == 18) {
            System.out.println("\n///////////////////Read role skill///////////////////////////");
            if (reader.readByte() != 0) {
                return -2;
            }
            GameWorld.getInstance().readSkillList(reader);
        } else if (command == 19) {
            System.out.println("\n///////////////////Read role store///////////////////////////");
            // Store reply: only the status is checked.
            if (reader.readByte() != 0) {
                return -2;
            }
        } else if (command == 20) {
            System.out.println("\n///////////////////Read role friend///////////////////////////");
            if (reader.readByte() != 0) {
                return -2;
            }
            GameWorld.getInstance().readFriendList(reader);
        } else if (command == 21) {
            System.out.println("\n///////////////////Add skill///////////////////////////");
            if (reader.readByte() != 0) {
                return -2;
            }
            GameWorld.getInstance().readSkillPacket(reader);
        } else if (command == 22) {
            System.out.println("\n///////////////////Levelup Skill///////////////////////////");
            if (reader.readByte() != 0) {
                return -3;
            }
            GameWorld.getInstance().readSkillUpdate(reader);
        } else if (command == 23) {
            System.out.println("\n///////////////////Buy Item///////////////////////////");
            if (reader.readByte() != 0) {
                return -3;
            }
            GameWorld.getInstance().readItemsPacket(reader);
        } else if (command == 24) {
            System.out.println("\n///////////////////Sell Item///////////////////////////");
            if (reader.readByte() != 0) {
                return -3;
            }
            GameWorld.getInstance().readMoneyPacket(reader);
        } else if (command == 27) {
            System.out.println("\n///////////////////Use Item///////////////////////////");
            // Item use success. Outside a fight, a bag of more than 20 items raises the bag-full
            // notice and panel state 28.
            if (reader.readByte() != 0) {
                return -3;
            }
            System.out.println("Use Item success!");
            if (GameWorld.getInstance().player.items.size() > 20 && screenState != 2) {
                subState = 28;
                bagFull = true;
            }
        } else if (command == 51) {
            // Chat lines: a channel int and text for each line, read first and then posted.
            // Channel 1 gets one prefix and every other channel gets the other. A count below 0
            // returns -3.
            if (reader.readByte() == ProtocolCodes.STATE_0) {
                int count = reader.readInt();
                if (count < 0) {
                    return -3;
                }
                String[] texts = new String[count];
                int[] channels = new int[count];
                Thread.yield();
                for (int i = 0; i < count; i++) {
                    channels[i] = reader.readInt();
                    texts[i] = reader.readString();
                    Thread.yield();
                }
                // Lines are added to the HUD only; addMessage drops them if the HUD does not
                // exist.
                for (int i = 0; i < count; i++) {
                    if (channels[i] == 1) {
                        addMessage("\u3010\u533a\u3011" + texts[i]);
                    } else {
                        addMessage("\u3010\u5168\u3011" + texts[i]);
                    }
                    Thread.yield();
                }
                return result;
            }
            return 0;
        } else if (command == 52) {
            // Private messages get their own prefix. A failed status returns 0.
            if (reader.readByte() == ProtocolCodes.STATE_0) {
                int count = reader.readInt();
                if (count < 0) {
                    return -3;
                }
                String[] texts = new String[count];
                for (int i = 0; i < count; i++) {
                    texts[i] = reader.readString();
                }
                for (int i = 0; i < count; i++) {
                    addMessage("\u3010\u79c1\u3011" + texts[i]);
                }
                return result;
            }
            return 0;
        } else if (command == 53) {
            // System messages are posted unchanged. STATE_8 throws, and other failures return 0.
            int status = reader.readByte();
            if (status == ProtocolCodes.STATE_0) {
                int count = reader.readInt();
                if (count < 0) {
                    return -3;
                }
                String[] texts = new String[count];
                for (int i = 0; i < count; i++) {
                    texts[i] = reader.readString();
                }
                for (int i = 0; i < count; i++) {
                    addMessage(texts[i]);
                }
                return result;
            }
            // The exception goes to the caller of onResponse.
            if (status == ProtocolCodes.STATE_8) {
                throw new Exception();
            }
            return 0;
        } else if (command == 71) {
            // Team member list: names and levels are stored as text, then the team panel opens in
            // mode 63 and takes the arrays.
            if (reader.readByte() == 0) {
                int count = reader.readInt();
                if (count < 0) {
                    return -3;
                }
                memberNames = new String[count];
                memberLevels = new String[count];
                for (int i = 0; i < count; i++) {
                    memberNames[i] = reader.readString();
                    memberLevels[i] = String.valueOf(reader.readInt());
                }
                openTeamPanel(63);
                return result;
            }
            return -2;
        } else if (command == 69) {
            // An int of 1 confirms that this player's own invite was sent. Otherwise an invite has
            // arrived, so the popup is raised with the inviter's name.
            if (reader.readByte() != 0) {
                return -2;
            }
            if (reader.readInt() == 1) {
                System.out.println("\u9080\u8bf7\u53d1\u9001\u5b8c\u6bd5");
                this.inviterName = reader.readString();
            } else {
                this.inviterName = reader.readString();
                showInvite = true;
                System.out.println("B\u5f97\u5230\u6d88\u606f\uff1a" + this.inviterName + "\u7684\u9080\u8bf7");
                System.out.println("1\u952e\u4e3a\u63a5\u53d7\uff0c2\u952e\u4e3a\u62d2\u7edd");
            }
        } else if (command == 70) {
            // An int of 1 lists members who joined; any other value lists players who refused.
            if (reader.readByte() == 0) {
                if (reader.readInt() == 1) {
                    System.out.println("\u670d\u52a1\u5668\u8fd4\u56de\u7ed9" + roleName + "\u7ec4\u961f\u4fe1\u606f");
                    // A player who accepted keeps teamState 2; otherwise joining sets 1.
                    if (teamState != 2) {
                        teamState = 1;
                    }
                    int count = reader.readInt();
                    for (int i = 0; i < count; i++) {
                        String member = reader.readString();
                        // Picks between two messages: the one naming inviterName when it is set
                        // and differs from the member, the other otherwise.
                        if (this.inviterName != null && !this.inviterName.equals(member)) {
                            addMessage(member + "\u52a0\u5165" + this.inviterName + "\u7684\u961f\u4f0d\u3002");
                        } else {
                            addMessage(member + "\u52a0\u5165\u4f60\u7684\u961f\u4f0d\u3002");
                        }
                    }
                    return result;
                }
                int count = reader.readInt();
                for (int i = 0; i < count; i++) {
                    if (this.inviterName != null) {
                        addMessage(reader.readString() + "\u62d2\u7edd\u4e86" + this.inviterName + "\u7684\u9080\u8bf7\u3002");
                    } else {
                        addMessage(reader.readString() + "\u62d2\u7edd\u4e86\u7ec4\u961f\u9080\u8bf7\u3002");
                    }
                }
                System.out.println("\u88ab\u62d2\u7edd");
                return result;
            }
            return -2;
        } else if (command == 72) {
            // A non-zero int carries the team list. The team panel opens in mode 66 when this role
            // is the first member and in mode 67 otherwise; with no team it opens in mode 65 and
            // teamState is reset.
            if (reader.readByte() == 0) {
                if (reader.readInt() != 0) {
                    int count = reader.readInt();
                    if (count < 0) {
                        return -3;
                    }
                    memberLevels = null;
                    memberNames = null;
                    memberNames = new String[count];
                    memberLevels = new String[count];
                    for (int i = 0; i < count; i++) {
                        memberNames[i] = reader.readString();
                        memberLevels[i] = String.valueOf(reader.readInt());
                    }
                    if (roleName.equals(memberNames[0])) {
                        openTeamPanel(66);
                        return result;
                    }
                    openTeamPanel(67);
                    return result;
                }
                openTeamPanel(65);
                teamState = 0;
            }
        } else if (command == 73) {
            // Members who left are announced; teamState drops to 0 only if this role is among
            // them.
            if (reader.readByte() == 0) {
                int count = reader.readInt();
                for (int i = 0; i < count; i++) {
                    String member = reader.readString();
                    if (roleName.equals(member)) {
                        teamState = 0;
                    }
                    addMessage(member + "\u9000\u51fa\u4e86\u961f\u4f0d");
                }
                System.out.println("Group away success");
                return result;
            }
        } else {
            // Every command id without a branch above throws.
            if (command != 74) {
                throw new Exception();
            }
            // Team dissolved: teamState is reset and the player is told in chat.
            if (reader.readByte() == 0) {
                System.out.println("Group dissolve success");
                teamState = 0;
                addMessage("\u4f60\u7684\u961f\u4f0d\u5df2\u89e3\u6563");
            }
        }
        return result;
    }

    private void processRespawn() {
        // Runs from tick once per poll cycle. respawnTick must exceed 1, so the first call after a
        // reset only counts and the next one brings back the oldest defeated monster: one monster
        // per two cycles.
        if (respawnPending && (GameWorld.getInstance().defeatedMonsters != null && ++respawnTick > 1)) {
            // An empty list still resets the counter and ends the pending state.
            if (GameWorld.getInstance().defeatedMonsters.size() != 0) {
                int monsterIndex = ((Integer) GameWorld.getInstance().defeatedMonsters.elementAt(0)).intValue();
                GameWorld.getInstance().monsterGroup.activeFlags[monsterIndex] = true;
                System.out.println("\u5237\u65b0\u602a\u7269\uff1a " + monsterIndex);
                GameWorld.getInstance().defeatedMonsters.removeElementAt(0);
                respawnTick = 0;
                if (GameWorld.getInstance().defeatedMonsters.size() == 0) {
                    respawnPending = false;
                }
            } else {
                respawnTick = 0;
                if (GameWorld.getInstance().defeatedMonsters.size() == 0) {
                    respawnPending = false;
                }
            }
        }
    }

    /** Sends the periodic position, shop and chat polls while in the game world. */
    public void tick() {
        // All polling waits for timersEnabled; tickCount advances once per update frame while it
        // is set.
        if (timersEnabled) {
            tickCount++;
            // The position report (11) at frame 125 is sent only if nothing is pending; since it
            // needs that exact frame, a busy connection skips it for the whole cycle.
            if (screenState != 2 && (tickCount == 125 && ConnectionManager.getInstance().pendingRequests.size() == 0)) {
                if (screenState != 2) {
                    int x = GameWorld.getInstance().player.getX();
                    int y = GameWorld.getInstance().player.getY();
                    String posX = String.valueOf(x);
                    String posY = String.valueOf(y);
                    CommandQueue.getInstance().enqueue(11, userName, roleName, mapId, posX, posY, null, this);
                } else {
                    CommandQueue.getInstance().enqueue(11, userName, roleName, mapId,
                            String.valueOf(GameWorld.getInstance().player.savedX),
                            String.valueOf(GameWorld.getInstance().player.savedY), null, this);
                }
            }
            // Respawn runs at frame 125 whether or not requests are pending.
            if (screenState != 2 && tickCount == 125) {
                processRespawn();
            }
            // Frames 200 and 275 poll sales (86) and the stall/mall channel (101), also only when
            // the queue is empty.
            if (screenState != 2 && (tickCount == 200 && ConnectionManager.getInstance().pendingRequests.size() == 0)) {
                int x = GameWorld.getInstance().player.getX();
                int y = GameWorld.getInstance().player.getY();
                CommandQueue.getInstance().enqueue(86, x, y, 0L, userName, roleName, mapId, this);
            }
            if (screenState != 2 && (tickCount == 275 && ConnectionManager.getInstance().pendingRequests.size() == 0)) {
                int x = GameWorld.getInstance().player.getX();
                int y = GameWorld.getInstance().player.getY();
                CommandQueue.getInstance().enqueue(101, x, y, 0L, userName, roleName, mapId, this);
            }
            // The chat poll (53) closes the cycle at 25 times the interval: frame 325 in the world
            // and frame 500 in a fight.
            int interval;
            if (screenState != 2) {
                interval = 13;
            } else {
                interval = 20;
            }
            // When requests are pending at that frame, tickCount keeps growing and the poll is
            // retried each frame until the queue is empty; only then does the cycle restart.
            if (tickCount >= 25 * interval && ConnectionManager.getInstance().pendingRequests.size() == 0) {
                int x = GameWorld.getInstance().player.getX();
                int y = GameWorld.getInstance().player.getY();
                CommandQueue.getInstance().enqueue(53, x, y, 0L, userName, roleName, mapId, this);
                tickCount = 0;
            }
        }
    }

    public void removeShelfItem(long uid) {
        // stallPanelReady is lowered while the shelf list changes, so render and keyPressed skip
        // the stall panel in between.
        stallPanelReady = false;
        for (int i = 0; i < hud.shelfItems.size(); i++) {
            Record item = (Record) hud.shelfItems.elementAt(i);
            if (item.getTimeStamp() == uid) {
                hud.shelfItems.removeElement(item);
            }
        }
        stallPanelReady = true;
    }

    public void render() {
        // Marks a frame in progress so that releaseScreens waits before freeing screens.
        paintDone = false;
        if (graphics == null) {
            graphics = getGraphics();
        }
        graphics.setFont(GameConfig.DEFAULT_FONT);
        // Outside state -1, the full 176 by 220 area is cleared to black first, so each screen
        // paints on a blank frame.
        if (screenState != -1) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
        }
        switch (screenState) {
            case 1:
                // The loading and fight screens also draw the invite and item-confirm popups, so
                // those replies can be answered there.
                if (loadingScreen != null) {
                    loadingScreen.paint(graphics);
                    drawInvite(graphics);
                    drawItemConfirm(graphics);
                }
                break;
            case 2:
                if (fightScene != null) {
                    fightScene.paint(graphics);
                    // In a fight, the equipment panel draws when busy is 2 and the bag when busy
                    // is 4 (only while itemsReady); the battle is drawn beneath.
                    if (subState != -1) {
                        if (fightScene.busy == 2) {
                            equipScreen.paint(graphics);
                            if (fightScene.isShowing()) {
                                equipScreen.drawNoManaPopup(graphics);
                            }
                        } else if (fightScene.busy == 4) {
                            if (itemsReady) {
                                bagScreen.drawPage(graphics);
                            }
                        } else if (fightScene.busy == 3 && fightScene.isShowing()) {}
                    }
                    drawInvite(graphics);
                    drawItemConfirm(graphics);
                }
                break;
            case 3:
                if (loginMenuScreen != null) {
                    loginMenuScreen.paint(graphics);
                }
                break;
            case 4:
                if (roleSelectScreen != null) {
                    roleSelectScreen.paint(graphics);
                }
                break;
            case 5:
                if (registerScreen != null) {
                    registerScreen.paint(graphics);
                }
                break;
            case 6:
                if (helpScreen != null) {
                    helpScreen.paint(graphics);
                }
                break;
            case 7:
                if (messageScreen != null) {
                    messageScreen.paint(graphics);
                }
                break;
            case 9:
                // World layers from bottom to top: map and sprites, the stone counters on map
                // "901", HUD, notices, sale icon, the panel chosen by subState, then the popups.
                GameWorld.getInstance().paint(graphics, 0, 0);
                // The stake and remaining stone lines appear only on map "901" once the HUD and
                // player exist.
                if (mapId != null && hud != null && GameWorld.getInstance().player != null && mapId.equals("901")) {
                    UiRenderer.getInstance().drawText(graphics, "\u4e0b\u6ce8\u5b9d\u77f3 : " + hud.betStones, 16, 110,
                            65280, 20);
                    UiRenderer.getInstance().drawText(graphics,
                            "\u5269\u4f59\u5b9d\u77f3 : " + GameWorld.getInstance().player.stones, 16, 130, 65280, 20);
                }
                if (hud != null) {
                    hud.render(graphics);
                }
                // The initialising notice lasts 10 frames, counted with the shared tipTimer.
                if (initTip) {
                    if (tipTimer++ < 10) {
                        UiRenderer.getInstance().drawPanelBackground(graphics);
                        int x = 14;
                        int y = 150;
                        graphics.setClip(x + 10, y - 20, 120, 48);
                        UiRenderer.getInstance().drawText(graphics, "\u6b63\u5728\u521d\u59cb\u5316 ...", x + 16, y - 20,
                                16776960, 20);
                    } else {
                        tipTimer = 0;
                        initTip = false;
                    }
                }
                if (tipShowing) {
                    // The tip banner lasts 30 frames. When it ends with a level-up pending,
                    // bagFull is raised, as a key press would do.
                    if (tipTimer++ < 30) {
                        UiRenderer.getInstance().drawPanelBackground(graphics);
                        int x = 14;
                        int y = 150;
                        graphics.setClip(x + 10, y, 120, 48);
                        UiRenderer.getInstance().drawText(graphics, tipMessage, x + 20, y + 12, 16776960, 20);
                    } else {
                        tipTimer = 0;
                        tipShowing = false;
                        if (GameWorld.getInstance().hasPendingLevelUp) {
                            subState = 28;
                            bagFull = true;
                            GameWorld.getInstance().hasPendingLevelUp = false;
                        }
                    }
                }
                if (saleIconShown) {
                    // The icon is drawn in its base colour on every frame; while saleBlink is set,
                    // every fourth frame draws it again in a second colour, which makes it blink.
                    UiRenderer.getInstance().drawColoredText(graphics, "\uffe5", 160, 160, 16711680, 16777215, 0);
                    blinkCounter++;
                    if (saleBlink && blinkCounter % 4 == 0) {
                        UiRenderer.getInstance().drawColoredText(graphics, "\uffe5", 160, 160, 255, 16777215, 0);
                    }
                    if (blinkCounter > 20) {
                        blinkCounter = 0;
                    }
                }
                // The bag-full and exit notices are drawn under the panels and popups.
                if (bagFull && screenState != 2) {
                    UiRenderer.getInstance().drawPanelBackground(graphics);
                    int x = 23;
                    int y = 124;
                    graphics.setClip(x, y, 120, 48);
                    UiRenderer.getInstance().drawText(graphics, "\u7269\u54c1\u6ee1\uff0c\u6574\u7406\u884c\u56ca", x, y,
                            16776960, 20);
                }
                if (exiting) {
                    UiRenderer.getInstance().drawPanelBackground(graphics);
                    int x = 14;
                    int y = 150;
                    graphics.setClip(x + 10, y - 20, 120, 48);
                    UiRenderer.getInstance().drawText(graphics, "\u6b63\u5728\u9000\u51fa\u6e38\u620f ...", x + 20, y - 20,
                            16776960, 20);
                }
                // Only the panel chosen by subState is drawn, and the bag, shop, pet, stall and
                // trade panels also need their ready flags.
                if (subState != -1) {
                    switch (subState) {
                        case 10:
                            if (skillScreen != null) {
                                skillScreen.paint(graphics);
                            }
                            break;
                        case 11:
                            if (roleScreen != null) {
                                roleScreen.paint(graphics);
                            }
                            break;
                        case 12:
                            if (mainMenuScreen != null) {
                                mainMenuScreen.render(graphics);
                            }
                            break;
                        case 13:
                            if (bagScreen != null && itemsReady) {
                                bagScreen.drawPage(graphics);
                            }
                            break;
                        case 14:
                            if (equipScreen != null) {
                                equipScreen.paint(graphics);
                            }
                            break;
                        case 16:
                            if (noticeScreen != null) {
                                noticeScreen.paint(graphics);
                            }
                            break;
                        case 17:
                            if (gameMenuScreen != null) {
                                gameMenuScreen.paint(graphics);
                            }
                            break;
                        case 18:
                            if (npcTalkScreen != null) {
                                npcTalkScreen.draw(graphics);
                            }
                            break;
                        case 19:
                            if (rankScreen != null) {
                                rankScreen.draw(graphics);
                            }
                            break;
                        case 20:
                            if (quantityScreen != null) {
                                quantityScreen.paint(graphics);
                            }
                            break;
                        case 21:
                            if (shopScreen != null && itemsReady) {
                                shopScreen.paint(graphics);
                            }
                            break;
                        case 23:
                            if (settingsScreen != null) {
                                settingsScreen.paint(graphics);
                            }
                            break;
                        case 25:
                            if (taskDialog != null) {
                                taskDialog.paint(graphics);
                            }
                            break;
                        case 26:
                            if (consumableScreen != null) {
                                consumableScreen.paint(graphics);
                            }
                            break;
                        case 27:
                            if (infoScreen != null) {
                                infoScreen.paint(graphics);
                            }
                            break;
                        case 60:
                            if (petPanel != null && petPanelReady) {
                                petPanel.paint(graphics);
                            }
                            break;
                        case 61:
                            if (teamPanel != null) {
                                teamPanel.paint(graphics);
                            }
                            break;
                        case 62:
                            if (friendPanel != null) {
                                friendPanel.drawList(graphics);
                            }
                            break;
                        case 63:
                            if (stallPanel != null && stallPanelReady) {
                                stallPanel.draw(graphics);
                            }
                            break;
                        case 64:
                            if (tradeListPanel != null && listReady) {
                                tradeListPanel.paint(graphics);
                            }
                            break;
                        case 65:
                            if (mallPanel != null) {
                                mallPanel.paint(graphics);
                            }
                            break;
                        case 66:
                            if (scrollPanel != null) {
                                scrollPanel.paint(graphics);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Popups are drawn last so they sit above any panel; each draw method returns at
                // once when its flag is down.
                drawInvite(graphics);
                drawItemConfirm(graphics);
                drawStoneWin(graphics);
                drawEnterConfirm(graphics);
                drawBetResult(graphics);
                break;
            case 10:
                if (skillScreen != null) {
                    skillScreen.paint(graphics);
                }
                break;
            case 11:
                if (roleScreen != null) {
                    roleScreen.paint(graphics);
                }
                break;
            // Splash sequence: 1000 moves to 1001, 1001 drops the logo and moves to 1002, and 1002
            // shows the splash image for 30 frames.
            case 1000:
                screenState = 1001;
                break;
            case 1001:
                screenState = 1002;
                animFrame = 1;
                logoImage = null;
                break;
            case 1002:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 220);
                // Centres the image on the 176 by 220 screen with a top-left anchor (20 is
                // Graphics.TOP|LEFT): a 120-pixel-wide image starts at x = 88 - 60 = 28.
                graphics.drawImage(splashImage, 88 - splashImage.getWidth() / 2, 110 - splashImage.getHeight() / 2, 20);
                // splashTick goes from 1 to 30 while the image is shown; at 30 the login menu
                // (state 3) takes over and the image is dropped.
                if (splashTick % 30 != 0) {
                    splashTick++;
                    break;
                }
                screenState = 3;
                splashTick = 1;
                splashImage = null;
                break;
            default:
                break;
        }
        // Tip and info overlays are drawn for every screenState and share the tipFrames countdown.
        if (showTip) {
            drawTip(graphics);
            tipFrames--;
        }
        if (showInfo) {
            drawInfo(graphics);
            tipFrames--;
        }
        // When the count runs out, both overlays close together and the count is set back to 30.
        if (tipFrames <= 0) {
            showTip = false;
            showInfo = false;
            tipFrames = 30;
        }
        // The loading overlay is drawn after the tips, so it covers them.
        if (loadingData) {
            drawLoading(graphics);
        }
        checkScreen();
        // paintDone is raised once the screens are drawn, which is the point releaseScreens waits
        // for, and before the flush: the host's flush waits for its event thread, where a key
        // handler may be spinning in releaseScreens.
        paintDone = true;
        flushGraphics();
    }

    public PacketWriter buildExitPacket() {
        // Exit packet (126) with only the account and role; onError enqueues its own exit request
        // with the position instead.
        if (GameWorld.getInstance().player != null) {
            GameWorld.getInstance().player.getX();
            GameWorld.getInstance().player.getY();
        }
        PacketWriter packet = new PacketWriter();
        packet.setCommand(126);
        packet.writeString(userName);
        packet.writeString(roleName);
        return packet;
    }

    public void exitFight() {
        // Ends the battle and frees its images. A lost fight (outcome 2) stops the timers, resets
        // the connection and enqueues local command 152 with "1", "312", "264" instead of
        // returning to the world.
        int movedToTown = 0;
        if (fightScene != null) {
            screenState = -1;
            fightScene.finishBattle();
            fightScene.releaseImages();
            if (fightScene.outcome == 2) {
                GameWorld.getInstance().client.timersEnabled = false;
                GameWorld.getInstance().player.resetFrame();
                ConnectionManager.getInstance().reset();
                CommandQueue.getInstance().enqueue(152, "1", "312", "264", null, null, null);
                movedToTown = 1;
            }
            fightScene.outcome = 0;
            // The image cache is reset after the battle so the world images are read again.
            ImageCache.getInstance().reset();
            fightScene.destroy();
            fightScene = null;
        }
        // After any other outcome, GameWorld leaves fight mode and the world state 9 resumes;
        // after a loss, screenState stays -1 until the move completes.
        if (movedToTown == 0) {
            GameWorld.getInstance().endFight();
            screenState = 9;
        }
    }

    public void setStartTime(long startTime) {
        // Stores the start time as given.
        this.startTime = startTime;
    }

    public void addMessage(String text) {
        // Messages that arrive before openHud, or after releaseHud, are dropped.
        if (hud != null) {
            hud.addMessage(text, 0);
        }
    }

    public void setRoles(int roleCount, String[] roleNames, String[] roleJobs, int[] roleLevels, String[] roleSexes,
            String[] roleIds) {
        // Stores the arrays by reference; the role screens read them by index up to roleCount.
        this.roleCount = roleCount;
        this.roleNames = roleNames;
        this.roleJobs = roleJobs;
        this.roleSexes = roleSexes;
        this.roleIds = roleIds;
        this.roleLevels = roleLevels;
    }

    public void setAccount(String userName, String password) {
        // Stores the login pair that nearly every request sends.
        this.userName = userName;
        this.password = password;
    }

    public void setItemConfirm(long pendingItemUid, String useTargetId, String confirmLine1, String confirmLine2,
            String useTargetName) {
        // Stores what the item-confirm popup shows and what its confirm step uses; the caller
        // raises showItemConfirm separately.
        this.pendingItemUid = pendingItemUid;
        this.useTargetId = useTargetId;
        this.confirmLine1 = confirmLine1;
        this.confirmLine2 = confirmLine2;
        this.useTargetName = useTargetName;
    }

    public void setTipMessage(String tipMessage) {
        // Text for the next tip banner; the caller raises tipShowing.
        this.tipMessage = tipMessage;
    }

    public void setLoadingMessage(String text) {
        // Does nothing while no loading screen exists.
        if (loadingScreen != null) {
            loadingScreen.showText(text);
        }
    }

    public void openNotice() {
        // Every open method follows this pattern: releaseScreens, build the screen (after the
        // release it is always null, except for the unreleased panels), then set screenState 9 and
        // the panel's subState.
        releaseScreens();
        if (noticeScreen == null) {
            noticeScreen = new AboutScreen(this);
            noticeScreen.loadImages();
        }
        screenState = 9;
        subState = 16;
    }

    public void openNpcTalk(String title, String text, int mode) {
        // Mode 0 shows equipment; any other mode shows title and text.
        releaseScreens();
        if (npcTalkScreen == null) {
            npcTalkScreen = new EquipScreen(this);
        }
        npcTalkScreen.setShowEquipMode(mode);
        if (mode == 0) {
            npcTalkScreen.loadEquipment();
        } else {
            npcTalkScreen.loadItems(title, text);
        }
        screenState = 9;
        subState = 18;
    }

    public void openScrollPanel(int mode) {
        // scrollPanel survives releaseScreens, so the same panel is reused and only its mode
        // changes.
        releaseScreens();
        if (scrollPanel == null) {
            scrollPanel = new StoneShopPanel(this);
        }
        scrollPanel.setMode(mode);
        screenState = 9;
        subState = 66;
    }

    public void show() {
        // Makes this canvas the current display again, for example after a form.
        Prirevel.display.setCurrent(this);
    }

    public void openPetPanel(int mode) {
        // The pet panel is reused across opens; petPanelReady is raised only after init, so keys
        // and drawing wait for it.
        releaseScreens();
        if (petPanel == null) {
            petPanel = new SocialScreen(this);
        }
        petPanel.init(mode);
        screenState = 9;
        subState = 60;
        petPanelReady = true;
    }

    public void openTradeList(int mode, int selection) {
        // listReady and tradeListShown are raised after open so the panel is ready before it gets
        // keys or is drawn.
        releaseScreens();
        if (tradeListPanel == null) {
            tradeListPanel = new app.dialog.ShopScreen(this);
        }
        tradeListPanel.open(mode, selection);
        screenState = 9;
        subState = 64;
        listReady = true;
        tradeListShown = true;
    }

    private void checkScreen() {
        if (screenShown) {}
    }

    public void openFriendPanel() {
        releaseScreens();
        if (friendPanel == null) {
            friendPanel = new PlayerListPanel(this);
        }
        friendPanel.loadAssets();
        screenState = 9;
        subState = 62;
    }

    public void openFightScene() {
        // The fight state keeps an existing scene, so a call during a fight only sets the state.
        releaseScreens();
        if (fightScene == null) {
            PlayerSprite player = GameWorld.getInstance().player;
            // Copies the bet level for the stone-win popup, frees the world images and switches
            // GameWorld to fight mode before the scene loads its own.
            BugbearSprite.betLevel = player.betLevel;
            ImageCache.getInstance().unload();
            GameWorld.getInstance().enterFight();
            // Pauses 200 ms before building the scene.
            try {
                Thread.sleep(200L);
            } catch (Exception e) {}
            fightScene = new FightScene(this);
            fightScene.setup(player, GameWorld.getInstance().monsterGroup);
        }
        screenState = 2;
        screenShown = true;
    }

    public void showInputForm() {
        // Hands the display to the account form; the canvas gets no keys until it is made current
        // again.
        Prirevel.display.setCurrent(inputForm);
    }

    public void openChatForm(int mode, int target, int channel) {
        // Reuses one chat form, re-initialised for each mode, target and channel.
        if (chatForm == null) {
            chatForm = new InputForm(this);
        }
        chatForm.initMode(mode, target, channel);
        Prirevel.display.setCurrent(chatForm);
    }

    public void openInputForm(int mode) {
        // Only the flags are reset; the screens stay allocated. State 8 has no case in render or
        // keyPressed, so the canvas only clears to black while the form is up.
        resetFlags();
        if (inputForm == null) {
            inputForm = new AccountForm(this);
        }
        screenState = 8;
        inputForm.setMode(mode);
        showInputForm();
    }

    public void openHud() {
        // The HUD is built once and survives later releaseScreens calls; this call only frees the
        // other screens and shows the world.
        releaseScreens();
        if (hud == null) {
            hud = new GameHud();
            hud.loadResources();
        }
        screenState = 9;
        screenShown = true;
    }

    public void openRoleScreen(String fullScreen, int mode) {
        releaseScreens();
        if (roleScreen == null) {
            roleScreen = new HelpScreen(this);
        }
        // "1" shows the role screen full-screen (state 11); any other value shows it as a world
        // panel.
        if (fullScreen.equals("1")) {
            roleScreen.setAtStart(true);
            roleScreen.setStage(mode);
            screenState = 11;
            screenShown = true;
        } else {
            roleScreen.setAtStart(false);
            roleScreen.setStage(mode);
            screenState = 9;
            subState = 11;
        }
    }

    public void openBag() {
        // During a fight the state stays 2, so the bag opens over the battle, which draws it when
        // busy is 4.
        releaseScreens();
        if (bagScreen == null) {
            bagScreen = new ItemScreen(this);
        }
        bagScreen.loadImages();
        if (screenState == -1) {
            screenState = 9;
        }
        subState = 13;
        // Raised after loadImages so the bag is not drawn before its images exist.
        itemsReady = true;
    }

    public void openRoleSelect() {
        releaseScreens();
        if (roleSelectScreen == null) {
            roleSelectScreen = new CharacterSelectScreen(this);
            roleSelectScreen.loadImages();
        }
        // Role selection talks to the login module, so the connection is pointed back there.
        ConnectionManager.getInstance().setUrl("http://203.0.113.20:7001/MobModule/loginpro?", 0);
        if (Prirevel.stateMode == 1) {
            ConnectionManager.getInstance().setServer("203.0.113.20:7001", "/MobModule/loginpro?", 1);
        }
        screenState = 4;
        screenShown = true;
    }

    public void openLoginMenu() {
        releaseScreens();
        // The splash images are no longer needed once the login menu is shown.
        if (splashImage != null) {
            splashImage = null;
        }
        if (logoImage != null) {
            logoImage = null;
        }
        if (loginMenuScreen == null) {
            loginMenuScreen = new LoginMenu(this);
            loginMenuScreen.loadResources();
        }
        ConnectionManager.getInstance().setUrl("http://203.0.113.20:7001/MobModule/loginpro?", 0);
        if (Prirevel.stateMode == 1) {
            ConnectionManager.getInstance().setServer("203.0.113.20:7001", "/MobModule/loginpro?", 1);
        }
        screenState = 3;
    }

    public void prepareLoginMenu() {
        // Builds the login menu and points the connection at the login module without changing
        // screenState; initMainFrame uses it so the splash can run first.
        releaseScreens();
        if (loginMenuScreen == null) {
            loginMenuScreen = new LoginMenu(this);
            loginMenuScreen.loadResources();
        }
        ConnectionManager.getInstance().setUrl("http://203.0.113.20:7001/MobModule/loginpro?", 0);
        if (Prirevel.stateMode == 1) {
            ConnectionManager.getInstance().setServer("203.0.113.20:7001", "/MobModule/loginpro?", 1);
        }
    }

    public void openLoginMenuWithError(String message) {
        releaseScreens();
        if (splashImage != null) {
            splashImage = null;
        }
        if (logoImage != null) {
            logoImage = null;
        }
        if (loginMenuScreen == null) {
            loginMenuScreen = new LoginMenu(this);
            loginMenuScreen.loadResources();
        }
        ConnectionManager.getInstance().setUrl("http://203.0.113.20:7001/MobModule/loginpro?", 0);
        if (Prirevel.stateMode == 1) {
            ConnectionManager.getInstance().setServer("203.0.113.20:7001", "/MobModule/loginpro?", 1);
        }
        // The error text becomes the menu title, and hintFlag is raised for the login menu.
        loginMenuScreen.setTitle(message);
        hintFlag = true;
        screenState = 3;
    }

    public void openMainMenu(int mode) {
        releaseScreens();
        // mode reaches the menu only when it is built, which always happens here because
        // releaseScreens has just nulled it.
        if (mainMenuScreen == null) {
            mainMenuScreen = new MenuPanel(this);
            mainMenuScreen.open(mode);
        }
        screenState = 9;
        subState = 12;
    }

    public void openQuantity(int quantityKind, int value) {
        // The kind is kept on the canvas for code that runs after the panel closes.
        this.quantityKind = quantityKind;
        releaseScreens();
        if (quantityScreen == null) {
            quantityScreen = new UseItemPanel(this);
        }
        quantityScreen.setup(quantityKind, 40, 25, value);
        quantityScreen.loadOptions();
        screenState = 9;
        subState = 20;
    }

    public void openMall(int mode) {
        // The mall panel survives releaseScreens and is reopened in the new mode.
        releaseScreens();
        if (mallPanel == null) {
            mallPanel = new LotteryScreen(this);
        }
        mallPanel.open(mode);
        screenState = 9;
        subState = 65;
    }

    public void openTaskDialog(int taskIndex, int mode, String title, String text, Task task) {
        // Mode 0 and mode 100 replace the text with fixed messages, mode 1 uses the given title
        // and text, and mode 200 passes the text with a limit of 60.
        this.taskIndex = taskIndex;
        releaseScreens();
        if (taskDialog == null) {
            taskDialog = new TaskListScreen(this, task);
        }
        taskDialog.enter(taskIndex);
        switch (mode) {
            case 0:
                taskDialog.setTitleAndItems("", "\u7b49\u7ea7\u4f4e\uff0c\u4e0d\u80fd\u63a5\u4efb\u52a1");
                break;
            case 1:
                taskDialog.setTitleAndItems(title, text);
                break;
            case 100:
                taskDialog.setTitleAndItems("", "\u4f60\u7684\u4efb\u52a1\u680f\u5df2\u6ee1\uff0c\u8bf7\u5148\u505a\u76ee\u524d\u7684\u4efb\u52a1\u5427\uff0c\u597d\u8fd0\uff01~~~");
                break;
            case 200:
                taskDialog.setItemsWithLimit(text, 60);
                break;
            default:
                break;
        }
        // During a fight the state is left alone, so the dialog does not replace the battle.
        if (screenState == -1) {
            subState = 25;
            screenState = 9;
        }
    }

    public void openGameMenu() {
        // Clears the loading overlay that a pending request may have left.
        loadingData = false;
        releaseScreens();
        if (gameMenuScreen == null) {
            gameMenuScreen = new GameMenu(this);
            gameMenuScreen.loadMenu();
        }
        screenState = 9;
        subState = 17;
    }

    public void openRegister() {
        releaseScreens();
        if (registerScreen == null) {
            registerScreen = new RegisterScreen(this);
            registerScreen.loadImages();
        }
        // Registration also goes to the login module.
        ConnectionManager.getInstance().setUrl("http://203.0.113.20:7001/MobModule/loginpro?", 0);
        if (Prirevel.stateMode == 1) {
            ConnectionManager.getInstance().setServer("203.0.113.20:7001", "/MobModule/loginpro?", 1);
        }
        screenState = 5;
        screenShown = true;
    }

    public void openHelp() {
        releaseScreens();
        if (helpScreen == null) {
            helpScreen = new HelpScreen(this);
            // Stage 0 is set only when the screen is built, which always happens after the
            // release.
            helpScreen.setStage(0);
        }
        screenState = 6;
        screenShown = true;
    }

    public void openConsumables() {
        // Lists the carried items whose raw record type is "99" or "98" and hands their details to
        // the consumable panel.
        releaseScreens();
        if (consumableScreen == null) {
            consumableScreen = new ItemUploadPanel(this);
            consumableScreen.loadResources();
        }
        int size = GameWorld.getInstance().player.items.size();
        // "|"-separated indexes of the items of type 99 or 98
        String indexList = "";
        int count = 0;
        // First pass: count the matching items and record their indexes as "|"-terminated text.
        for (int i = 0; i < size; i++) {
            String type = ((Record) GameWorld.getInstance().player.items.elementAt(i)).getRawRecord();
            if (type.equals("99") || type.equals("98")) {
                count++;
                indexList = indexList + String.valueOf(i) + '|';
            }
        }
        String[] types = new String[count];
        String[] names = new String[count];
        String[] counts = new String[count];
        String[] descriptions = new String[count];
        String[] ids = new String[count];
        // Second pass: each "|" ends one index. Example: types [99, 5, 98] give "0|2|"; at the
        // first "|" the substring "0" is parsed, and at the second "2". The arrays fill in that
        // order.
        int length = indexList.length();
        int start = -1;
        int index = 0;
        for (int i = 0; i < length; i++) {
            if (indexList.charAt(i) == '|') {
                int itemIndex = Integer.parseInt(indexList.substring(start + 1, i));
                types[index] = ((Record) GameWorld.getInstance().player.items.elementAt(itemIndex)).getRawRecord();
                names[index] = ((Record) GameWorld.getInstance().player.items.elementAt(itemIndex)).getDescription();
                counts[index] = String.valueOf(((Record) GameWorld.getInstance().player.items.elementAt(itemIndex)).getGroup());
                descriptions[index] = ((Record) GameWorld.getInstance().player.items.elementAt(itemIndex)).getIconPath();
                ids[index] = ((Record) GameWorld.getInstance().player.items.elementAt(itemIndex)).getData();
                start = i;
                index++;
            }
        }
        // With no matches the panel gets false and null arrays instead of empty ones.
        if (count == 0) {
            consumableScreen.setItems(false, null, null, null, null, null);
        } else {
            consumableScreen.setItems(true, types, names, counts, descriptions, ids);
        }
        screenState = 9;
        subState = 26;
    }

    public void openMessage(String text) {
        releaseScreens();
        // The text reaches the message screen only when it is built, which always happens after
        // the release.
        if (messageScreen == null) {
            messageScreen = new LoginScreen2(this);
            messageScreen.setServerId(text);
        }
        screenState = 7;
        screenShown = true;
    }

    public void openSkills(String fullScreen) {
        releaseScreens();
        if (skillScreen == null) {
            skillScreen = new ServiceInfoPanel(this);
        }
        // "1" shows the skills full-screen (state 10) and makes back exit; any other value shows
        // them as a world panel.
        if (fullScreen.equals("1")) {
            skillScreen.setExitOnBack(true);
            skillScreen.loadImages();
            screenState = 10;
            screenShown = true;
        } else {
            skillScreen.setExitOnBack(false);
            skillScreen.loadImages();
            screenState = 9;
            subState = 10;
        }
    }

    public void openSettings() {
        releaseScreens();
        if (settingsScreen == null) {
            settingsScreen = new SettingsPanel(this);
            settingsScreen.loadResources();
        }
        screenState = 9;
        subState = 23;
    }

    public void showItemDetail(Record item, int x, int y) {
        // Built only when no detail screen exists. screenState and subState become -1, so the
        // canvas clears nothing and sends keys nowhere while it is up; the other screens are not
        // released.
        if (itemDetailScreen == null) {
            screenState = -1;
            subState = -1;
            itemDetailScreen = new PropUploadScreen(item, x, y);
            itemDetailScreen.loadAreaList();
        }
    }

    public void openEquip() {
        // Like openBag, the fight state is kept, so the equipment panel opens over the battle
        // (busy 2).
        releaseScreens();
        if (equipScreen == null) {
            equipScreen = new SkillScreen(this);
            equipScreen.loadImages();
        }
        if (screenState == -1) {
            screenState = 9;
        }
        subState = 14;
    }

    public void openTextInput(int mode) {
        // Reuses one login form, switched to the given mode, and makes it the current display.
        if (textInputForm == null) {
            textInputForm = new LoginForm(this);
        }
        textInputForm.setMode(mode);
        Prirevel.display.setCurrent(textInputForm);
    }

    public void openStall(int mode, int selection) {
        releaseScreens();
        // stallPanelReady is raised after open so the panel is drawn and keyed only once it is
        // filled.
        if (stallPanel == null) {
            stallPanel = new StallScreen(this);
        }
        stallPanel.open(mode, selection);
        screenState = 9;
        subState = 63;
        stallPanelReady = true;
    }

    public void openRank() {
        releaseScreens();
        if (rankScreen == null) {
            rankScreen = new RankScreen(this);
            rankScreen.init();
        }
        screenState = 9;
        subState = 19;
    }

    public void openInfo() {
        releaseScreens();
        if (infoScreen == null) {
            infoScreen = new StatusPanel(this);
            infoScreen.loadImages();
        }
        screenState = 9;
        subState = 27;
    }

    public void openTeamPanel(int mode) {
        // The panel takes the member arrays filled by the 71 or 72 reply; the canvas then drops
        // its references so the next reply starts fresh.
        releaseScreens();
        if (teamPanel == null) {
            teamPanel = new TeamPanel(this);
        }
        teamPanel.enterScreen(mode);
        teamPanel.setMembers(memberNames, memberLevels);
        memberLevels = null;
        memberNames = null;
        screenState = 9;
        subState = 61;
        teamPanelOpen = true;
    }

    public void openShop(int shopId) {
        // The shop contents are a fixed catalogue per shop id: 23 and 27 list six item ids, 29
        // lists five and 31 lists nine; any other id gives an empty shop.
        releaseScreens();
        if (shopScreen == null) {
            shopScreen = new ShopScreen(this);
        }
        shopScreen.setShopType(shopId);
        Vector goods = new Vector();
        switch (shopId) {
            case 23:
                {
                    Record[] items = new Record[6];
                    items[0] = Record.createRecord("81");
                    items[1] = Record.createRecord("82");
                    items[2] = Record.createRecord("411");
                    items[3] = Record.createRecord("51");
                    items[4] = Record.createRecord("441");
                    items[5] = Record.createRecord("442");
                    goods.addElement(items[0]);
                    goods.addElement(items[1]);
                    goods.addElement(items[2]);
                    goods.addElement(items[3]);
                    goods.addElement(items[4]);
                    goods.addElement(items[5]);
                    break;
                }
            case 27:
                {
                    Record[] items = new Record[6];
                    items[0] = Record.createRecord("1");
                    items[1] = Record.createRecord("2");
                    items[2] = Record.createRecord("3");
                    items[3] = Record.createRecord("4");
                    items[4] = Record.createRecord("6");
                    items[5] = Record.createRecord("7");
                    goods.addElement(items[0]);
                    goods.addElement(items[1]);
                    goods.addElement(items[2]);
                    goods.addElement(items[3]);
                    goods.addElement(items[4]);
                    goods.addElement(items[5]);
                    break;
                }
            case 29:
                {
                    Record[] items = new Record[5];
                    items[0] = Record.createRecord("401");
                    items[1] = Record.createRecord("402");
                    items[2] = Record.createRecord("421");
                    items[3] = Record.createRecord("422");
                    items[4] = Record.createRecord("423");
                    goods.addElement(items[0]);
                    goods.addElement(items[1]);
                    goods.addElement(items[2]);
                    goods.addElement(items[3]);
                    goods.addElement(items[4]);
                    break;
                }
            case 31:
                {
                    Record[] items = new Record[9];
                    items[0] = Record.createRecord("801");
                    items[1] = Record.createRecord("802");
                    items[2] = Record.createRecord("803");
                    items[3] = Record.createRecord("811");
                    items[4] = Record.createRecord("812");
                    items[5] = Record.createRecord("813");
                    items[6] = Record.createRecord("821");
                    items[7] = Record.createRecord("822");
                    items[8] = Record.createRecord("823");
                    goods.addElement(items[0]);
                    goods.addElement(items[1]);
                    goods.addElement(items[2]);
                    goods.addElement(items[3]);
                    goods.addElement(items[4]);
                    goods.addElement(items[5]);
                    goods.addElement(items[6]);
                    goods.addElement(items[7]);
                    goods.addElement(items[8]);
                    break;
                }
            default:
                break;
        }
        // itemsReady is raised after the list is set, because keys and drawing of subState 21 wait
        // for it.
        shopScreen.setItems(goods);
        shopScreen.showMainPanel = true;
        screenState = 9;
        subState = 21;
        itemsReady = true;
    }

    public void showLoading() {
        // Builds the loading panel only once and, unlike the open methods, frees no other screen.
        if (loadingScreen == null) {
            loadingScreen = new LoadingPanel();
            loadingScreen.showProcessing();
        }
        // Takes the display back from any form and shows state 1.
        Prirevel.display.setCurrent(this);
        screenState = 1;
        screenShown = true;
    }

    public void update() {
        // Held keys are read as GameCanvas key-state bits, so walking continues for as long as a
        // key is held.
        int keyStates = getKeyStates();
        switch (screenState) {
            // In a fight the battle advances and then the polls run.
            case 2:
                if (fightScene != null) {
                    fightScene.tick();
                }
                tick();
                break;
            case 9:
                // The player moves only with no popup and no panel open; the polls in tick still
                // run.
                if (!showInvite && !showItemConfirm && !showStoneWin && !showEnterConfirm && !showBetResult
                        && (subState == -1 && (!showInvite && !showItemConfirm))) {
                    // A finished exit (logoutState 1) waits for an idle connection, then shows
                    // loading and enqueues 157; logoutState 2 stops this from repeating.
                    if (logoutState == 1) {
                        if (ConnectionManager.getInstance().isIdle()) {
                            screenState = -1;
                            showLoading();
                            CommandQueue.getInstance().enqueue(157);
                            logoutState = 2;
                        }
                    } else if (keyStates != 0) {
                        GameWorld.getInstance().onExit(keyStates);
                        autoMoveDir = 0;
                    } else if (autoMoveDir != 0) {
                        // keep walking towards the target until it is within 10 pixels on both axes
                        GameWorld.getInstance().onExit(autoMoveDir);
                        // The direction is re-chosen after each step. Walking vertically (2 or
                        // 64), once within 10 pixels in y it turns toward the target in x, or
                        // stops when x is also close. Example: player (100,100), target (150,105),
                        // walking down: dy is 5 and dx is 50, so it switches to 32 (right).
                        int dx = targetX - GameWorld.getInstance().player.getX();
                        int dy = targetY - GameWorld.getInstance().player.getY();
                        if (autoMoveDir != 32 && autoMoveDir != 4) {
                            if (Math.abs(dy) < 10) {
                                if (Math.abs(dx) < 10) {
                                    autoMoveDir = 0;
                                } else if (dx > 0) {
                                    autoMoveDir = 32;
                                } else {
                                    autoMoveDir = 4;
                                }
                            }
                        } else if (Math.abs(dx) < 10) {
                            // Walking horizontally, once within 10 pixels in x it turns up or down
                            // toward the target, or stops when y is also within 10.
                            if (Math.abs(dy) < 10) {
                                autoMoveDir = 0;
                            } else if (dy > 0) {
                                autoMoveDir = 64;
                            } else {
                                autoMoveDir = 2;
                            }
                        }
                    } else {
                        // With no key and no auto-walk, the zero key state is still passed on, so
                        // GameWorld sees a frame with no keys held.
                        GameWorld.getInstance().onExit(keyStates);
                    }
                }
                // Polls run on every world frame, whether or not a popup or panel is open.
                tick();
                break;
            default:
                break;
        }
    }

    public void requestMonsterFight(String monster) {
        // Command 16 with "1", "1" and the player's target id and index; the reply is read by
        // GameWorld.readExpPacket, as with requestFight.
        String monsterId = String.valueOf(GameWorld.getInstance().player.targetId);
        String monsterGroup = String.valueOf(GameWorld.getInstance().player.targetIndex);
        CommandQueue.getInstance().enqueue(16, userName, roleName, "1", "1", monsterId, monsterGroup, this);
    }
}
