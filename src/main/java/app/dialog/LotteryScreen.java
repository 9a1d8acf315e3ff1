/*
 * Runs two small game screens on a MIDP canvas. In scene 1, a cursor circles fourteen cells and
 * settles on the cell holding the reward amount. In scene 2, a highlight races round eight item
 * labels and stops on a chosen slot, then a reveal animation plays. open(scene) loads images and
 * sets the starting state. paint draws one frame and advances the animation, through update for
 * the lottery or inside drawWheel for the wheel. keyPressed changes the state between frames.
 * paint and keyPressed take turns through the canvas fields shelfPainting and shelfBusy. The
 * screen-size statics are shared by every instance and are set by applyScreenSize.
 */
package app.dialog;

import app.config.UiRenderer;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import prirevel.GameCanvasView;

public class LotteryScreen {

	/**
	 * Default label colour, used by drawReel and drawWrappedText.
	 */
	public static final int TEXT_COLOR = 16770691;
	/**
	 * The three fonts are created once in the static block, and drawMessageBox and drawWrappedText
	 * tell them apart by reference identity.
	 */
	public static Font largeFont;
	public static Font mediumFont;
	public static Font smallFont;
	/**
	 * Frames between highlight steps in the lottery. Being static, it is shared by every instance;
	 * resetLottery and the spin keys reset it, and update raises or lowers it.
	 */
	private static int stepDelay;
	/**
	 * Panel size is the area the lottery is laid out in; screen size is the clip used by
	 * drawLottery. Both pairs are static and rewritten by applyScreenSize.
	 */
	public static int panelHeight;
	public static int panelWidth;
	public static int screenHeight;
	public static int screenWidth;
	/**
	 * The state field holds the literal values 103, 104 and 105. In update and handleKey, 103 runs
	 * the spin, 104 shows the timed prompt, and 105 lets the player choose a slot.
	 */
	private static final int STATE_PROMPT = 104;
	/**
	 * The phase field holds 0 to 5 inside state 103. 0 is idle, 1 speeds up, 2 runs at full speed,
	 * 3 slows to the stop slot, 4 plays the reveal, and 5 shows the closing message.
	 */
	private static final int MODE_IDLE = 0;
	private static final int MODE_FAST = 1;
	private static final int MODE_STOPPING = 2;
	private static final int MODE_SLOWING = 3;
	private static final int MODE_REWARD = 4;
	private static final int STATE_SPIN = 103;
	private static final int STATE_RESULT = 105;
	private static final int MODE_MESSAGE = 5;
	private static final long TIMEOUT_FRAMES = 40L;
	private boolean blinkHidden;
	/**
	 * Wheel flag set by the first -6 press. While it is true, drawWheel moves the cursor and
	 * counts down slowdown until stopRequested becomes true.
	 */
	private boolean keyHeld;
	private boolean stopping;
	/**
	 * True once the stop spin has started; handleKey then ignores further -6 presses.
	 */
	private boolean spinning;
	private boolean hitTarget;
	/**
	 * True while a slot label blinks. drawReel counts flashTimer up to 35 and then clears this
	 * flag.
	 */
	private boolean flashing;
	boolean ready;
	/**
	 * When true, every scene-2 key is ignored by handleKey.
	 */
	private boolean busy;
	private boolean finished;
	private boolean showResult;
	private boolean targetReached;
	private boolean fastMove;
	private boolean stopRequested;
	/**
	 * Wheel mode entered with key 8, in which every cell except cell 1 is drawn as a question
	 * mark.
	 */
	private boolean mysteryMode;
	private boolean showReward;
	/**
	 * When true, drawLottery draws hiddenLabels instead of reelLabels, until the next flash ends.
	 */
	private boolean showList;
	/**
	 * 0 before any spin, 1 after a -6 spin starts, and 2 after key 8. With 2, the centre button is
	 * hidden and the reveal waits for autoStopTimer.
	 */
	private byte spinPhase;
	/**
	 * -1 until the first flash in the "911" flow ends, then 0. drawFrame draws the left and centre
	 * buttons for "911" only once this is 0.
	 */
	private byte guideState;
	/**
	 * Highlighted lottery slot, 0 to 7. It is moved by update while spinning and by the navigation
	 * keys in state 105.
	 */
	private int selectedIndex;
	private int moveTimer;
	private int gridX;
	private int gridY;
	private int rewardAmount;
	private int moveCount;
	private int hopTimer;
	private int cycles;
	private int flashTimer;
	private int blinkCounter;
	private int frameHeight;
	private int frameWidth;
	private int cellHeight;
	private int cellWidth;
	private int spacing;
	private int buttonState;
	private int finishTimer;
	public int screenMode;
	private int phase;
	private int stepTimer;
	private int maxMoves;
	private int offsetX;
	private int offsetY;
	/**
	 * One row per wheel cell: x, y and the value shown. The fourteen cells run clockwise from the
	 * top left. Cell 1 is the wide top cell that always holds 50.
	 */
	private int[][] buttonSlots;
	private int cursorIndex;
	private int randomIndex;
	private int newItemIndex;
	/**
	 * Index of the wheel cell where the stop spin ends, found by fillWheel.
	 */
	private int rewardSlot;
	private int slowdown;
	private int pickedIndex;
	private int rowHeight;
	private int tickCounter;
	private int state;
	/**
	 * Slot that holds the reward label and where the phase-3 slowdown stops. fillLabels draws it
	 * at random, and the phase-2 key may replace it.
	 */
	private int stopIndex;
	private int promptTimer;
	/**
	 * Frames left before the picked item reappears in phase 0; -1 or 0 means idle.
	 */
	private int countdown;
	private int rounds;
	private int autoStopTimer;
	/**
	 * 1 selects the wheel and 2 the lottery for paint and handleKey.
	 */
	private int scene;
	private int rewardFrame;
	private int rewardTicks;
	private Image borderImage;
	private Image cellImage;
	private Image itemBgImage;
	private Image titleImage;
	private Image strBgImage;
	private Image logoImage;
	private Image menuButtonImage;
	private Image panelBorderImage;
	private GameCanvasView gameCanvas = null;
	/**
	 * One generator shared by every instance, used for all wheel and lottery draws.
	 */
	public static final Random random;

	/**
	 * Index into rewardNames of the reward placed at stopIndex. fillLabels draws it anew only when
	 * newReward is true.
	 */
	int shopItemIndex;

	/**
	 * Wheel view size. The border loops in drawWheel draw fixed counts that fit 176 by 220.
	 */
	private int viewWidth;
	private int viewHeight;
	private String message;
	/**
	 * Item pools chosen by serviceCode in open. fillLabels fills the slots that carry no reward,
	 * rare item or picked item from the chosen pool.
	 */
	private String[] itemPool913;
	/**
	 * The eight labels drawn by drawReel, rebuilt by fillLabels each time.
	 */
	public String[] reelLabels;
	public String eventType;
	private String[] itemPool912;
	private String[] rarePool;
	private String[] rewardCounts;
	private String selectedName;
	private String[] rewardNames;
	private String[] itemPool911;
	/**
	 * Pool picked in open for the current event code; it stays as it was for any other code.
	 */
	private String[] pool;
	/**
	 * Eight "??" labels set by resetLottery and shown while showList is true.
	 */
	private String[] hiddenLabels;

	static {
		// Defaults that hold until applyScreenSize runs for a lottery.
		screenWidth = 176;
		screenHeight = 208;
		panelWidth = 176;
		panelHeight = 208;
		// Face 0 and style 0 are the system face and plain style. Sizes 8, 0 and 16 are the small,
		// medium and large constants of the MIDP Font class.
		smallFont = Font.getFont(0, 0, 8);
		mediumFont = Font.getFont(0, 0, 0);
		largeFont = Font.getFont(0, 0, 16);
		stepDelay = 8;
		random = new Random();
	}

	/**
	 * Only fills in data and stores the canvas. No image is loaded until open, so paint must not
	 * run before open.
	 */
	public LotteryScreen(GameCanvasView gameCanvas) {
		this.scene = 0;
		this.viewWidth = 176;
		this.viewHeight = 220;
		this.rewardAmount = 0;
		// The value column starts at 0 and fillWheel fills it later. Cells 6 and 10 sit one pixel
		// lower than their row neighbours, and drawWheel lifts their text to match.
		this.buttonSlots = new int[][]{{30, 42, 0}, {52, 42, 0}, {122, 42, 0}, {122, 64, 0}, {122, 86, 0},
				{122, 108, 0}, {122, 131, 0}, {101, 130, 0}, {75, 130, 0}, {52, 130, 0}, {29, 131, 0},
				{29, 108, 0}, {29, 86, 0}, {29, 64, 0}};
		this.offsetX = 0;
		this.offsetY = 0;
		this.ready = true;
		this.eventType = "";
		this.message = "";
		// Mode 2 matches the 176 by 220 layout; setScreenMode must run before open for another
		// mode to take effect.
		this.screenMode = 2;
		this.selectedIndex = 0;
		this.shopItemIndex = 0;
		this.busy = false;
		this.hitTarget = false;
		this.pickedIndex = -1;
		this.newItemIndex = -1;
		this.rewardTicks = 0;
		this.rewardFrame = 0;
		this.rounds = 0;
		this.targetReached = false;
		this.stepTimer = 0;
		this.flashTimer = 0;
		this.flashing = false;
		// Frames that phase 4 waits, when the reveal is hidden after key 8, before the reward
		// panel appears.
		this.autoStopTimer = 50;
		this.showList = false;
		this.showReward = false;
		this.guideState = -1;
		this.countdown = -1;
		this.phase = 0;
		this.spinPhase = 0;
		this.hiddenLabels = null;
		this.promptTimer = -1;
		this.pool = null;
		this.rewardNames = null;
		this.rewardCounts = null;
		// The pool strings stay as written. Each event pool feeds the ordinary slots, and entries
		// may repeat across slots.
		this.itemPool911 = new String[]{"\u529b\u91cf\u6212\u6307", "\u731b\u58eb\u624b\u956f", "\u7eff\u8272\u9879\u94fe",
				"\u78a7\u87ba\u6212\u6307", "\u9f99\u9cde\u624b\u956f", "\u6076\u9b54\u9879\u94fe",
				"\u6cf0\u5766\u6212\u6307", "\u4e09\u773c\u62a4\u8155", "\u7075\u9b42\u9879\u94fe",
				"\u575a\u56fa\u624b\u5957", "\u73ca\u745a\u6212\u6307", "\u751f\u94c1\u6212\u6307",
				"\u7fe1\u7fe0\u9879\u94fe", "\u9b54\u955c", "\u864e\u9f7f\u9879\u94fe", "\u9b45\u529b\u6212\u6307",
				"\u9053\u58eb\u6212\u6307", "\u767d\u91d1\u9879\u94fe", "\u964d\u5996\u6212\u6307",
				"\u654f\u6377\u624b\u94fe", "\u73ca\u745a\u6212\u6307", "\u706b\u6676\u77f3(\u5c0f)",
				"\u6c34\u4e91\u77f3(\u5c0f)", "\u51b0\u6708\u77f3(\u5c0f)", "\u5723\u9b54\u77f3(\u5c0f)",
				"\u7d2b\u5fc3\u77f3(\u5c0f)", "\u9752\u6728\u77f3(\u5c0f)", "\u91d1\u521a\u77f3(\u5c0f)",
				"\u9ed1\u94c1\u77ff\u77f3", "\u91d1\u77ff", "\u94c1\u77ff", "\u94f6\u77ff", "\u5f52\u5143\u4e39",
				"\u8865\u5143\u4e39", "\u547d\u9b42\u7075\u77f3", "\u5929\u9b42\u7075\u77f3",
				"\u5730\u9b42\u7075\u77f3", "\u5929\u51b2\u7075\u77f3", "\u529b\u9b44\u7075\u77f3",
				"\u8349\u6728\u4e4b\u7075", "\u6606\u4ed1\u7384\u94c1", "\u5c71\u6d77\u7cbe\u534e",
				"\u7075\u6167\u7075\u77f3", "\u4e2d\u67a2\u7075\u77f3", "\u7ecf\u9a8c\u503c??",
				"\u5143\u795e\u7a81\u65a9", "\u5143\u795e\u7834\u51fb\u5251\u6cd5", "\u5143\u795e\u7834\u76fe\u65a9",
				"\u5143\u795e\u795e\u5149\u672f", "\u5143\u795e\u89e3\u6bd2\u672f", "\u706b\u6676\u77f3(\u4e2d)",
				"\u6c34\u4e91\u77f3(\u4e2d)", "\u51b0\u6708\u77f3(\u4e2d)", "\u5723\u9b54\u77f3(\u4e2d)",
				"\u7d2b\u5fc3\u77f3(\u4e2d)", "\u9752\u6728\u77f3(\u4e2d)", "\u91d1\u521a\u77f3(\u4e2d)",
				"\u6218\u795e\u5934\u76d4\u788e\u7247", "\u6218\u795e\u9879\u94fe\u788e\u7247",
				"\u6218\u795e\u624b\u956f\u788e\u7247", "\u6218\u795e\u6212\u6307\u788e\u7247",
				"\u6218\u795e\u9774\u5b50\u788e\u7247", "\u6218\u795e\u8170\u5e26\u788e\u7247",
				"\u9b54\u795e\u5934\u76d4\u788e\u7247", "\u9b54\u795e\u9879\u94fe\u788e\u7247",
				"\u9b54\u795e\u624b\u956f\u788e\u7247", "\u9b54\u795e\u6212\u6307\u788e\u7247",
				"\u9b54\u795e\u9774\u5b50\u788e\u7247", "\u9b54\u795e\u8170\u5e26\u788e\u7247",
				"\u9053\u795e\u5934\u76d4\u788e\u7247", "\u9053\u795e\u9879\u94fe\u788e\u7247",
				"\u9053\u795e\u624b\u956f\u788e\u7247", "\u9053\u795e\u6212\u6307\u788e\u7247",
				"\u9053\u795e\u9774\u5b50\u788e\u7247", "\u9053\u795e\u8170\u5e26\u788e\u7247",
				"\u653b\u51fb\u795e\u6c34", "\u9b54\u529b\u795e\u6c34", "\u7cbe\u795e\u795e\u6c34"};
		this.itemPool912 = new String[]{"\u529b\u91cf\u6212\u6307", "\u731b\u58eb\u624b\u956f", "\u7eff\u8272\u9879\u94fe",
				"\u78a7\u87ba\u6212\u6307", "\u9f99\u9cde\u624b\u956f", "\u6076\u9b54\u9879\u94fe",
				"\u6cf0\u5766\u6212\u6307", "\u4e09\u773c\u62a4\u8155", "\u7075\u9b42\u9879\u94fe",
				"\u575a\u56fa\u624b\u5957", "\u73ca\u745a\u6212\u6307", "\u751f\u94c1\u6212\u6307",
				"\u7fe1\u7fe0\u9879\u94fe", "\u9b54\u955c", "\u864e\u9f7f\u9879\u94fe", "\u9b45\u529b\u6212\u6307",
				"\u9053\u58eb\u6212\u6307", "\u767d\u91d1\u9879\u94fe", "\u964d\u5996\u6212\u6307",
				"\u654f\u6377\u624b\u94fe", "\u73ca\u745a\u6212\u6307", "\u706b\u6676\u77f3(\u5c0f)",
				"\u6c34\u4e91\u77f3(\u5c0f)", "\u51b0\u6708\u77f3(\u5c0f)", "\u5723\u9b54\u77f3(\u5c0f)",
				"\u7d2b\u5fc3\u77f3(\u5c0f)", "\u9752\u6728\u77f3(\u5c0f)", "\u91d1\u521a\u77f3(\u5c0f)",
				"\u9ed1\u94c1\u77ff\u77f3", "\u91d1\u77ff", "\u94c1\u77ff", "\u94f6\u77ff", "\u5f52\u5143\u4e39",
				"\u8865\u5143\u4e39", "\u547d\u9b42\u7075\u77f3", "\u5929\u9b42\u7075\u77f3",
				"\u5730\u9b42\u7075\u77f3", "\u5929\u51b2\u7075\u77f3", "\u529b\u9b44\u7075\u77f3",
				"\u8349\u6728\u4e4b\u7075", "\u6606\u4ed1\u7384\u94c1", "\u5c71\u6d77\u7cbe\u534e",
				"\u7075\u6167\u7075\u77f3", "\u4e2d\u67a2\u7075\u77f3", "\u5143\u795e\u9b54\u6cd5\u76fe",
				"\u5143\u795e\u70c8\u706b\u5251\u6cd5", "\u5143\u795e\u53ec\u5524\u795e\u517d",
				"\u5143\u795e\u96f7\u9706\u5251", "\u5143\u795e\u7a81\u65a9", "\u5143\u795e\u7834\u51fb\u5251\u6cd5",
				"\u5143\u795e\u7834\u76fe\u65a9", "\u5143\u795e\u795e\u5149\u672f", "\u5143\u795e\u89e3\u6bd2\u672f",
				"\u706b\u6676\u77f3(\u4e2d)", "\u6c34\u4e91\u77f3(\u4e2d)", "\u51b0\u6708\u77f3(\u4e2d)",
				"\u5723\u9b54\u77f3(\u4e2d)", "\u7d2b\u5fc3\u77f3(\u4e2d)", "\u9752\u6728\u77f3(\u4e2d)",
				"\u91d1\u521a\u77f3(\u4e2d)"};
		this.itemPool913 = new String[]{"\u529b\u91cf\u6212\u6307", "\u731b\u58eb\u624b\u956f", "\u7eff\u8272\u9879\u94fe",
				"\u78a7\u87ba\u6212\u6307", "\u9f99\u9cde\u624b\u956f", "\u6076\u9b54\u9879\u94fe",
				"\u6cf0\u5766\u6212\u6307", "\u4e09\u773c\u62a4\u8155", "\u7075\u9b42\u9879\u94fe",
				"\u575a\u56fa\u624b\u5957", "\u73ca\u745a\u6212\u6307", "\u751f\u94c1\u6212\u6307",
				"\u7fe1\u7fe0\u9879\u94fe", "\u9b54\u955c", "\u864e\u9f7f\u9879\u94fe", "\u9b45\u529b\u6212\u6307",
				"\u9053\u58eb\u6212\u6307", "\u767d\u91d1\u9879\u94fe", "\u964d\u5996\u6212\u6307",
				"\u654f\u6377\u624b\u94fe", "\u73ca\u745a\u6212\u6307", "\u706b\u6676\u77f3(\u5c0f)",
				"\u6c34\u4e91\u77f3(\u5c0f)", "\u51b0\u6708\u77f3(\u5c0f)", "\u5723\u9b54\u77f3(\u5c0f)",
				"\u7d2b\u5fc3\u77f3(\u5c0f)", "\u9752\u6728\u77f3(\u5c0f)", "\u91d1\u521a\u77f3(\u5c0f)",
				"\u9ed1\u94c1\u77ff\u77f3", "\u91d1\u77ff", "\u94c1\u77ff", "\u94f6\u77ff", "\u5f52\u5143\u4e39",
				"\u8865\u5143\u4e39", "\u547d\u9b42\u7075\u77f3", "\u5929\u9b42\u7075\u77f3",
				"\u5730\u9b42\u7075\u77f3", "\u5929\u51b2\u7075\u77f3", "\u529b\u9b44\u7075\u77f3",
				"\u8349\u6728\u4e4b\u7075", "\u6606\u4ed1\u7384\u94c1", "\u5c71\u6d77\u7cbe\u534e",
				"\u7075\u6167\u7075\u77f3", "\u4e2d\u67a2\u7075\u77f3", "\u7ecf\u9a8c\u503c??",
				"\u5143\u795e\u9b54\u6cd5\u76fe", "\u5143\u795e\u70c8\u706b\u5251\u6cd5",
				"\u5143\u795e\u53ec\u5524\u795e\u517d", "\u5143\u795e\u96f7\u9706\u5251", "\u5143\u795e\u7a81\u65a9",
				"\u5143\u795e\u7834\u51fb\u5251\u6cd5", "\u5143\u795e\u7834\u76fe\u65a9",
				"\u5143\u795e\u795e\u5149\u672f", "\u5143\u795e\u89e3\u6bd2\u672f", "\u706b\u6676\u77f3(\u4e2d)",
				"\u6c34\u4e91\u77f3(\u4e2d)", "\u51b0\u6708\u77f3(\u4e2d)", "\u5723\u9b54\u77f3(\u4e2d)",
				"\u7d2b\u5fc3\u77f3(\u4e2d)", "\u9752\u6728\u77f3(\u4e2d)", "\u91d1\u521a\u77f3(\u4e2d)"};
		// One entry of this list goes on a random free slot each time fillLabels runs.
		this.rarePool = new String[]{"\u5723\u6218\u624b\u956f", "\u5723\u6218\u6212\u6307", "\u5929\u5c0a\u624b\u956f",
				"\u5929\u5c0a\u6212\u6307", "\u6cd5\u795e\u624b\u956f", "\u6cd5\u795e\u6212\u6307",
				"\u5723\u6218\u5934\u76d4", "\u5723\u6218\u9879\u94fe", "\u5929\u5c0a\u5934\u76d4",
				"\u5929\u5c0a\u9879\u94fe", "\u6cd5\u795e\u5934\u76d4", "\u6cd5\u795e\u9879\u94fe",
				"\u5982\u610f\u9879\u94fe", "\u5929\u5c0a\u9053\u888d", "\u5929\u5e08\u9053\u888d",
				"\u5723\u6218\u6218\u7532", "\u5929\u9b54\u6218\u7532", "\u6cd5\u795e\u62ab\u98ce",
				"\u6cd5\u795e\u7fbd\u8863", "\u5e7b\u9b54\u9879\u94fe\u788e\u7247",
				"\u5e7b\u9b54\u5934\u76d4\u788e\u7247", "\u795e\u6b66\u9879\u94fe\u788e\u7247",
				"\u795e\u6b66\u5934\u76d4\u788e\u7247", "\u5929\u7384\u5934\u76d4\u788e\u7247",
				"\u5929\u7384\u9879\u94fe\u788e\u7247", "\u5e7b\u9b54\u624b\u956f\u788e\u7247",
				"\u5e7b\u9b54\u6212\u6307\u788e\u7247", "\u795e\u6b66\u624b\u956f\u788e\u7247",
				"\u795e\u6b66\u6212\u6307\u788e\u7247", "\u5929\u7384\u624b\u956f\u788e\u7247",
				"\u5929\u7384\u6212\u6307\u788e\u7247", "\u5929\u4e4b\u88c1\u51b3", "\u5929\u4e4b\u9f99\u7eb9",
				"\u5929\u4e4b\u9aa8\u7389", "\u5e7b\u9b54\u9879\u94fe\u788e\u7247",
				"\u5e7b\u9b54\u5934\u76d4\u788e\u7247", "\u795e\u6b66\u9879\u94fe\u788e\u7247",
				"\u795e\u6b66\u5934\u76d4\u788e\u7247", "\u5929\u7384\u5934\u76d4\u788e\u7247",
				"\u5929\u7384\u9879\u94fe\u788e\u7247", "\u5143\u795e\u91d1\u521a\u62a4\u4f53",
				"\u5143\u795e\u5f3a\u5316\u9ab7\u9ac5\u672f", "\u5143\u795e\u5e7d\u51a5\u706b\u5492",
				"\u5143\u795e\u72c2\u9f99\u7d2b\u7535", "\u795e\u6b66\u6218\u888d", "\u795e\u6b66\u6218\u7532",
				"\u5929\u7384\u9053\u888d", "\u5929\u7384\u9053\u8863", "\u5e7b\u9b54\u7fbd\u8863",
				"\u5e7b\u9b54\u62ab\u98ce", "\u6d41\u661f\u706b\u96e8", "\u64d2\u9f99\u624b", "\u9b54\u9b42\u672f",
				"\u5fc3\u7075\u53ec\u5524", "\u5929\u5c0a\u8170\u5e26", "\u5929\u5c0a\u9053\u9774",
				"\u6cd5\u795e\u8170\u5e26", "\u6cd5\u795e\u9774\u5b50", "\u5723\u6218\u9774\u5b50",
				"\u5723\u6218\u8170\u5e26", "\u795e\u6b66\u6218\u9774\u788e\u7247",
				"\u795e\u6b66\u8170\u5e26\u788e\u7247", "\u5e7b\u9b54\u8170\u5e26\u788e\u7247",
				"\u5929\u7384\u8170\u5e26\u788e\u7247", "\u5e7b\u9b54\u6cd5\u9774\u788e\u7247",
				"\u5929\u7384\u9053\u9774\u788e\u7247", "\u9053\u7384\u5251", "\u900d\u9065\u65e0\u6781\u6247",
				"\u96f7\u88c2\u5200", "\u96f7\u9706\u6012\u65a9", "\u9739\u96f3\u6cd5\u6756",
				"\u9f99\u7259\u5229\u5203"};
		// Kept until dispose; paint, open and keyPressed all read fields of this canvas.
		this.gameCanvas = gameCanvas;
	}

	/**
	 * In scene 1 this resets the wheel state, drops its images and clears the cell values in
	 * buttonSlots, which only the constructor creates. In other scenes it drops the label arrays
	 * and most images. System.gc only asks the VM to collect the dropped objects.
	 */
	public void release() {
		if (scene == 1) {
			logoImage = null;
			menuButtonImage = null;
			borderImage = null;
			// Same starting values that initWheel sets, so a later initWheel starts from a known
			// state.
			cursorIndex = 1;
			moveTimer = 0;
			tickCounter = 0;
			hopTimer = 0;
			blinkCounter = 0;
			slowdown = 6;
			rewardSlot = 0;
			randomIndex = 0;
			cycles = 0;
			gridX = 0;
			gridY = 0;
			buttonState = 1;
			finishTimer = 0;
			keyHeld = false;
			stopping = false;
			spinning = false;
			fastMove = true;
			blinkHidden = false;
			finished = false;
			stopRequested = false;
			mysteryMode = false;
			showResult = false;
			// Emptying the value column matters because the first loop of fillWheel only writes
			// into cells that hold 0.
			for (int i = 0; i < buttonSlots.length; i++) {
				buttonSlots[i][2] = 0;
			}
		} else {
			if (panelBorderImage != null) {
				panelBorderImage = null;
			}
			if (titleImage != null) {
				titleImage = null;
			}
			if (cellImage != null) {
				cellImage = null;
			}
			if (strBgImage != null) {
				strBgImage = null;
			}
			if (reelLabels != null) {
				reelLabels = null;
			}
			if (hiddenLabels != null) {
				hiddenLabels = null;
			}
			if (message != null) {
				message = null;
			}
		}
		System.gc();
	}

	/**
	 * Afterwards paint, open and keyPressed must not be called, because each reads gameCanvas.
	 */
	public void dispose() {
		gameCanvas = null;
		System.gc();
	}

	/**
	 * Draws a shared panel background, then the wrapped text, then optional labels placed above
	 * the top edge of the box.
	 */
	private void drawMessageBox(Graphics graphics, String text, Font font, int charsPerLine, int lines, String leftLabel,
			String rightLabel) {
		int boxX = 4;
		int boxY = 125;
		int boxWidth = 0;
		int lineOffset = 0;
		// The panel background comes from the shared UiRenderer, so its size and place are fixed
		// by that class, not by boxX and boxY.
		UiRenderer.getInstance().drawPanelBackground(graphics);
		drawWrappedText(graphics, text, font, charsPerLine, boxX + 16, boxY + 2);
		int labelOffset = 0;
		// The label lift depends on which of the three static fonts is passed in; any other font
		// leaves it at 0.
		if (font == largeFont) {
			labelOffset = 14;
		} else if (font == smallFont) {
			labelOffset = 10;
		} else if (font == mediumFont) {
			labelOffset = 12;
		}
		if (leftLabel != null) {
			graphics.drawString(leftLabel, boxX + 10, boxY + lineOffset - labelOffset, 20);
		}
		if (rightLabel != null) {
			// Right-aligns the label by subtracting its pixel width from the right edge of the
			// box.
			graphics.drawString(rightLabel, boxX + boxWidth - 10 - font.stringWidth(rightLabel), boxY + lineOffset - labelOffset, 20);
		}
	}

	/**
	 * Clips to the whole view first, so a clip left by an earlier draw does not cut the tiles.
	 */
	public void tileImage(Graphics graphics, Image image, int width, int height) {
		graphics.setClip(0, 0, viewWidth, viewHeight);
		// The extra +1 tile in each loop covers a partial tile when the size is not a multiple of
		// the image size. For example 176 / 50 gives 3, so 4 tiles are drawn.
		for (int row = 0; row < width / image.getWidth() + 1; row++) {
			for (int col = 0; col < height / image.getHeight() + 1; col++) {
				graphics.drawImage(image, col * image.getWidth(), row * image.getHeight(), 20);
			}
		}
	}

	/**
	 * Draws the lottery background, border, footer, title and the row of buttons at the bottom.
	 * Each image is skipped if it failed to load.
	 */
	private void drawFrame(Graphics graphics) {
		if (itemBgImage != null) {
			for (int i = 0; i < panelWidth / 10; i++) {
				for (int j = 0; j < panelHeight / 12; j++) {
					// Repeats one 10 by 12 patch of itemBgImage across the panel as background
					// texture.
					graphics.drawRegion(itemBgImage, 6, 6, 10, 12, 0, 10 * j, 12 * i, 20);
				}
			}
			// The central ornament is drawn twice, the second time with transform 2 (mirror), so
			// one 39-pixel half forms a 78-pixel symmetric shape.
			graphics.drawRegion(itemBgImage, 52, 25, 39, 88, 0, panelWidth / 2 - 39, (panelHeight - 88) / 2, 20);
			graphics.drawRegion(itemBgImage, 52, 25, 39, 88, 2, panelWidth / 2, (panelHeight - 88) / 2, 20);
		}
		// Border strips run along the top, along the bottom above the 22-pixel footer, and down
		// both sides, with the right side mirrored. The corners are drawn last so they cover the
		// ends of the strips.
		if (panelBorderImage != null) {
			for (int i = 0; i < panelWidth / 8; i++) {
				graphics.drawRegion(panelBorderImage, 16, 0, 8, 15, 0, 8 * i, 0, 20);
				graphics.drawRegion(panelBorderImage, 40, 0, 8, 7, 0, 8 * i, panelHeight - 22 - 7, 20);
			}
			for (int i = 0; i < panelHeight / 8; i++) {
				graphics.drawRegion(panelBorderImage, 16, 15, 6, 8, 0, panelWidth - 6 - 3, 8 * i, 20);
				graphics.drawRegion(panelBorderImage, 16, 15, 6, 8, 2, 3, 8 * i, 20);
			}
			graphics.drawRegion(panelBorderImage, 0, 0, 16, 24, 0, 0, 0, 20);
			graphics.drawRegion(panelBorderImage, 24, 0, 16, 24, 0, 0, panelHeight - 24 - 22, 20);
			graphics.drawRegion(panelBorderImage, 0, 0, 16, 24, 2, panelWidth - 16, 0, 20);
			graphics.drawRegion(panelBorderImage, 24, 0, 16, 24, 2, panelWidth - 16, panelHeight - 24 - 22, 20);
		}
		// Solid footer bar where the buttons are drawn.
		graphics.setColor(2626304);
		graphics.fillRect(0, panelHeight - 22, panelWidth, 22);
		if (titleImage != null) {
			graphics.drawImage(titleImage, (panelWidth - titleImage.getWidth()) / 2, 2, 20);
		}
		// cellImage holds seven button frames stacked vertically, cellHeight apart. The frame row
		// is chosen from state and phase. For example, a 140-pixel-tall image gives cellHeight 20,
		// so phase 2 reads its left button from y 40.
		if (cellImage != null) {
			// In the slot-choosing state, row 6 goes on the left and row 5 on the right.
			if (state == 105) {
				graphics.drawRegion(cellImage, 0, 6 * cellHeight, cellWidth, cellHeight, 0, 5, panelHeight - cellHeight - 3, 20);
				graphics.drawRegion(cellImage, 0, 5 * cellHeight, cellWidth, cellHeight, 0, panelWidth - cellWidth - 5, panelHeight - cellHeight - 3, 20);
			} else if (phase == 0) {
				if (eventType.equals("911")) {
					if (guideState == 0) {
						graphics.drawRegion(cellImage, 0, 0, cellWidth, cellHeight, 0, 5, panelHeight - cellHeight - 3, 20);
					}
				} else {
					graphics.drawRegion(cellImage, 0, 0, cellWidth, cellHeight, 0, 5, panelHeight - cellHeight - 3, 20);
				}
				// After key 8 switches to hidden labels, the centre button is dropped.
				if (spinPhase != 2) {
					if (eventType.equals("911")) {
						if (guideState == 0) {
							graphics.drawRegion(cellImage, 0, 4 * cellHeight, cellWidth, cellHeight, 0, (panelWidth - cellWidth) / 2, panelHeight - cellHeight - 3, 20);
						}
					} else {
						graphics.drawRegion(cellImage, 0, 4 * cellHeight, cellWidth, cellHeight, 0, (panelWidth - cellWidth) / 2, panelHeight - cellHeight - 3, 20);
					}
				}
				graphics.drawRegion(cellImage, 0, 5 * cellHeight, cellWidth, cellHeight, 0, panelWidth - cellWidth - 5, panelHeight - cellHeight - 3, 20);
			} else if (phase == 1) {
				graphics.drawRegion(cellImage, 0, 1 * cellHeight, cellWidth, cellHeight, 0, 5, panelHeight - cellHeight - 3, 20);
				graphics.drawRegion(cellImage, 0, 5 * cellHeight, cellWidth, cellHeight, 0, panelWidth - cellWidth - 5, panelHeight - cellHeight - 3, 20);
			} else if (phase == 2) {
				graphics.drawRegion(cellImage, 0, 2 * cellHeight, cellWidth, cellHeight, 0, 5, panelHeight - cellHeight - 3, 20);
				graphics.drawRegion(cellImage, 0, 5 * cellHeight, cellWidth, cellHeight, 0, panelWidth - cellWidth - 5, panelHeight - cellHeight - 3, 20);
			} else if (phase != 3 && phase != 4) {
				if (phase == 5) {
					graphics.drawRegion(cellImage, 0, 5 * cellHeight, cellWidth, cellHeight, 0, panelWidth - cellWidth - 5, panelHeight - cellHeight - 3, 20);
				}
			} else {
				graphics.drawRegion(cellImage, 0, 3 * cellHeight, cellWidth, cellHeight, 0, 5, panelHeight - cellHeight - 3, 20);
				graphics.drawRegion(cellImage, 0, 5 * cellHeight, cellWidth, cellHeight, 0, panelWidth - cellWidth - 5, panelHeight - cellHeight - 3, 20);
			}
		}
	}

	// Draws the eight item labels: slots 0-3 on the right column, 4-7 on the left column from the bottom up.
	private void drawReel(Graphics graphics, String[] labels) {
		// Slots are placed clockwise. With rowHeight 30, slot 2 is at y 80 in the right half and
		// slot 5 is at y 80 in the left half, since the left column uses row 7 - i.
		graphics.setFont(smallFont);
		graphics.setColor(TEXT_COLOR);
		if (strBgImage != null && labels != null) {
			for (int i = 0; i < 8; i++) {
				// In mode 3 the label is cut to four characters inside the passed array itself, so
				// the shortened text stays for later frames.
				if (screenMode == 3 && labels[i].length() > 4) {
					labels[i] = labels[i].substring(0, 4);
				}
				// Slots 4 to 7 form the left column.
				if (i > 3) {
					if (i == selectedIndex) {
						// The blink is counted per drawn frame. flashTimer % 10 < 5 shows the
						// bright frame and 5 to 9 the plain one, so it swaps every five frames and
						// stops at 35.
						if (flashing) {
							flashTimer++;
							// In the "911" opening flow, keys stay blocked while the picked item
							// blinks. When the first blink ends, keys are freed and guideState
							// moves to 0.
							if (flashing && state == 103 && phase == 0 && eventType.equals("911")) {
								busy = true;
							}
							// Ending the flash also clears showList, so the next frame draws the
							// real labels in place of the question marks.
							if (flashTimer >= 35) {
								flashTimer = 0;
								flashing = false;
								showList = false;
								if (guideState == -1 && state == 103 && phase == 0 && eventType.equals("911")) {
									busy = false;
									guideState = 0;
								}
							}
							// strBgImage holds two frames side by side, plain and bright, each
							// frameWidth wide. A lit label is drawn one pixel higher than a plain
							// one.
							if (flashTimer % 10 >= 5) {
								graphics.drawRegion(strBgImage, 0, 0, frameWidth, frameHeight, 0, (panelWidth - strBgImage.getWidth()) / 2, 20 + rowHeight * (7 - i),
										20);
								drawOutlinedText(graphics, labels[i], 15, 23 + rowHeight * (7 - i) - 1 + 5, 0, 9731093, 20);
							} else {
								graphics.drawRegion(strBgImage, frameWidth, 0, frameWidth, frameHeight, 0, (panelWidth - strBgImage.getWidth()) / 2, 20 + rowHeight * (7 - i),
										20);
								drawOutlinedText(graphics, labels[i], 15, 23 + rowHeight * (7 - i) - 1 + 5, 8072704, 16772942, 20);
							}
						} else {
							graphics.drawRegion(strBgImage, frameWidth, 0, frameWidth, frameHeight, 0, (panelWidth - strBgImage.getWidth()) / 2, 20 + rowHeight * (7 - i), 20);
							drawOutlinedText(graphics, labels[i], 15, 23 + rowHeight * (7 - i) - 1 + 5, 8072704, 16772942, 20);
						}
					} else {
						graphics.drawRegion(strBgImage, 0, 0, frameWidth, frameHeight, 0, (panelWidth - strBgImage.getWidth()) / 2, 20 + rowHeight * (7 - i), 20);
						drawOutlinedText(graphics, labels[i], 15, 23 + rowHeight * (7 - i) + 5, 0, 9731093, 20);
					}
				} else if (i == selectedIndex) {
					// Right-column copy of the same blink timing and busy handling.
					if (flashing) {
						flashTimer++;
						if (flashing && state == 103 && phase == 0 && eventType.equals("911")) {
							busy = true;
						}
						if (flashTimer >= 35) {
							flashTimer = 0;
							flashing = false;
							showList = false;
							if (guideState == -1 && state == 103 && phase == 0 && eventType.equals("911")) {
								busy = false;
								guideState = 0;
							}
						}
						if (flashTimer % 10 >= 5) {
							graphics.drawRegion(strBgImage, 0, 0, frameWidth, frameHeight, 0, panelWidth / 2, 20 + rowHeight * i, 20);
							drawOutlinedText(graphics, labels[i], panelWidth / 2 + 10, 23 + rowHeight * i - 1 + 5, 0, 9731093, 20);
						} else {
							graphics.drawRegion(strBgImage, frameWidth, 0, frameWidth, frameHeight, 0, panelWidth / 2, 20 + rowHeight * i, 20);
							drawOutlinedText(graphics, labels[i], panelWidth / 2 + 10, 23 + rowHeight * i - 1 + 5, 8072704, 16772942, 20);
						}
					} else {
						graphics.drawRegion(strBgImage, frameWidth, 0, frameWidth, frameHeight, 0, panelWidth / 2, 20 + rowHeight * i, 20);
						drawOutlinedText(graphics, labels[i], panelWidth / 2 + 10, 23 + rowHeight * i - 1 + 5, 8072704, 16772942, 20);
					}
				} else {
					graphics.drawRegion(strBgImage, 0, 0, frameWidth, frameHeight, 0, panelWidth / 2, 20 + rowHeight * i, 20);
					drawOutlinedText(graphics, labels[i], panelWidth / 2 + 10, 23 + rowHeight * i + 5, 0, 9731093, 20);
				}
			}
		}
	}

	/**
	 * Phase 4 plays a nine-step panel animation from itemBgImage; phase 5 shows the closing
	 * message. Nothing is drawn while a flash runs or before showReward is true.
	 */
	private void drawRewardPanel(Graphics graphics) {
		if (phase == 4) {
			if (itemBgImage != null && !flashing && showReward) {
				// Frame 0 is a closed 42 by 89 panel. Frames 1 to 3 shrink from 149 to 71 pixels
				// tall and show the reward name, and frames 4 and 5 are a 22-pixel strip. Frames 6
				// to 8 grow back, turned by transforms 1 and 3, and frames 7 and 8 list the other
				// rewards.
				if (rewardFrame == 0) {
					graphics.drawRegion(itemBgImage, 0, 0, 42, 89, 0, panelWidth / 2 - 42, 30, 20);
					graphics.drawRegion(itemBgImage, 0, 0, 42, 89, 2, panelWidth / 2, 30, 20);
				} else if (rewardFrame != 1 && rewardFrame != 8) {
					if (rewardFrame != 2 && rewardFrame != 7) {
						if (rewardFrame != 3 && rewardFrame != 6) {
							if (rewardFrame == 4) {
								graphics.drawRegion(itemBgImage, 140, 72, 49, 22, 0, panelWidth / 2 - 49, (panelHeight - 22) / 2, 20);
								graphics.drawRegion(itemBgImage, 140, 72, 49, 22, 2, panelWidth / 2, (panelHeight - 22) / 2, 20);
							} else if (rewardFrame == 5) {
								graphics.drawRegion(itemBgImage, 140, 72, 49, 22, 1, panelWidth / 2 - 49, (panelHeight - 22) / 2, 20);
								graphics.drawRegion(itemBgImage, 140, 72, 49, 22, 3, panelWidth / 2, (panelHeight - 22) / 2, 20);
							}
						} else if (rewardFrame == 3) {
							graphics.drawRegion(itemBgImage, 140, 0, 49, 71, 0, panelWidth / 2 - 49, (panelHeight - 71) / 2, 20);
							graphics.drawRegion(itemBgImage, 140, 0, 49, 71, 2, panelWidth / 2, (panelHeight - 71) / 2, 20);
							drawWrappedText(graphics, reelLabels[stopIndex], smallFont, 6, (panelWidth - smallFont.stringWidth(reelLabels[stopIndex])) / 2, panelHeight / 2);
						} else {
							graphics.drawRegion(itemBgImage, 140, 0, 49, 71, 1, panelWidth / 2 - 49, (panelHeight - 71) / 2, 20);
							graphics.drawRegion(itemBgImage, 140, 0, 49, 71, 3, panelWidth / 2, (panelHeight - 71) / 2, 20);
						}
					} else {
						if (rewardFrame == 2) {
							graphics.drawRegion(itemBgImage, 91, 0, 49, 109, 0, panelWidth / 2 - 49, (panelHeight - 109) / 2, 20);
							graphics.drawRegion(itemBgImage, 91, 0, 49, 109, 2, panelWidth / 2, (panelHeight - 109) / 2, 20);
							drawWrappedText(graphics, reelLabels[stopIndex], smallFont, 6, (panelWidth - smallFont.stringWidth(reelLabels[stopIndex])) / 2, panelHeight / 2);
						}
						if (rewardFrame == 7) {
							graphics.drawRegion(itemBgImage, 91, 0, 49, 109, 1, panelWidth / 2 - 49, (panelHeight - 109) / 2, 20);
							graphics.drawRegion(itemBgImage, 91, 0, 49, 109, 3, panelWidth / 2, (panelHeight - 109) / 2, 20);
							drawRewardList(graphics);
						}
					}
				} else if (rewardFrame == 1) {
					graphics.drawRegion(itemBgImage, 42, 0, 49, 149, 0, panelWidth / 2 - 49, (panelHeight - 149) / 2, 20);
					graphics.drawRegion(itemBgImage, 42, 0, 49, 149, 2, panelWidth / 2, (panelHeight - 149) / 2, 20);
					drawWrappedText(graphics, reelLabels[stopIndex], smallFont, 6, (panelWidth - smallFont.stringWidth(reelLabels[stopIndex])) / 2, panelHeight / 2);
				} else if (rewardFrame == 8) {
					graphics.drawRegion(itemBgImage, 42, 0, 49, 149, 1, panelWidth / 2 - 49, (panelHeight - 149) / 2, 20);
					graphics.drawRegion(itemBgImage, 42, 0, 49, 149, 3, panelWidth / 2, (panelHeight - 149) / 2, 20);
					drawRewardList(graphics);
				}
			}
		} else if (phase == 5) {
			// Closing message built by update when the reveal has looped enough times.
			drawMessageBox(graphics, message, smallFont, 8, 1, null, null);
		}
	}

	// Draws the experience wheel: fourteen cells around a board, the highlighted cell and the buttons.
	private void drawWheel(Graphics graphics) {
		// Needs the three images from initWheel; drawWheel reads them without null checks.
		graphics.setColor(0);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
		// The fixed counts, 18 strips across and 21 down, fit the 176 by 220 view.
		for (int i = 0; i < 18; i++) {
			graphics.drawRegion(borderImage, 16, 0, 8, 15, 0, 16 + i * 8, 0, 20);
		}
		for (int i = 0; i < 21; i++) {
			graphics.drawRegion(borderImage, 16, 15, 6, 8, 0, 0, 24 + i * 8, 20);
			graphics.drawRegion(borderImage, 16, 15, 6, 8, 2, viewWidth - 6, 24 + i * 8, 20);
		}
		// Subtraction binds before the shift, so this centres the logo. For example, (176 - 60) >>
		// 1 gives 58.
		graphics.drawImage(logoImage, viewWidth - logoImage.getWidth() >> 1, 2, 20);
		graphics.setColor(8218129);
		// Draws the cell outlines from gridX and gridY, set by initWheel. They follow the same
		// clockwise order as buttonSlots, with the 69-pixel wide cell second.
		graphics.drawRect(gridX, gridY, 23, 22);
		graphics.drawRect(gridX + 23, gridY, 69, 22);
		graphics.drawRect(gridX + 92, gridY, 23, 22);
		graphics.drawRect(gridX + 92, gridY + 22, 23, 22);
		graphics.drawRect(gridX + 92, gridY + 44, 23, 22);
		graphics.drawRect(gridX + 92, gridY + 66, 23, 22);
		graphics.drawRect(gridX + 92, gridY + 88, 23, 22);
		graphics.drawRect(gridX + 69, gridY + 88, 23, 22);
		graphics.drawRect(gridX + 46, gridY + 88, 23, 22);
		graphics.drawRect(gridX + 23, gridY + 88, 23, 22);
		graphics.drawRect(gridX, gridY + 88, 23, 22);
		graphics.drawRect(gridX, gridY + 66, 23, 22);
		graphics.drawRect(gridX, gridY + 44, 23, 22);
		graphics.drawRect(gridX, gridY + 22, 23, 22);
		for (int i = 0; i < 18; i++) {
			graphics.drawRegion(borderImage, 40, 0, 8, 7, 2, 16 + i * 8, viewHeight - 29, 20);
		}
		graphics.drawRegion(borderImage, 0, 0, 16, 24, 0, 0, 0, 20);
		graphics.drawRegion(borderImage, 24, 0, 16, 24, 0, 0, viewHeight - 46, 20);
		graphics.drawRegion(borderImage, 0, 0, 16, 24, 2, viewWidth - 16, 0, 20);
		graphics.drawRegion(borderImage, 24, 0, 16, 24, 2, viewWidth - 16, viewHeight - 46, 20);
		// Later checks win: finished beats stopping, which beats stopRequested, which beats
		// keyHeld, which beats mystery mode.
		if (mysteryMode && !keyHeld) {
			buttonState = 5;
		}
		if (keyHeld) {
			buttonState = 2;
		}
		if (stopRequested) {
			buttonState = 3;
		}
		if (stopping) {
			buttonState = 2;
		}
		if (finished) {
			buttonState = 4;
		}
		switch (buttonState) {
			case 1:
				// Three 48-pixel buttons with 8-pixel gaps span 160 pixels. (176 - 160) >> 1 puts
				// the first one at x 8.
				graphics.drawRegion(menuButtonImage, 0, 0, 48, 20, 0, viewWidth - 160 >> 1, viewHeight - 21, 20);
				graphics.drawRegion(menuButtonImage, 0, 80, 48, 20, 0, (viewWidth - 160 >> 1) + 48 + 8, viewHeight - 21, 20);
				graphics.drawRegion(menuButtonImage, 0, 100, 48, 20, 0, (viewWidth - 160 >> 1) + 48 + 8 + 48 + 8, viewHeight - 21, 20);
				break;
			case 2:
				graphics.drawRegion(menuButtonImage, 0, 20, 48, 20, 0, viewWidth - 160 >> 1, viewHeight - 21, 20);
				if (stopping) {
					graphics.drawRegion(menuButtonImage, 0, 60, 48, 20, 0, viewWidth - 160 >> 1, viewHeight - 21, 20);
				}
				graphics.drawRegion(menuButtonImage, 0, 100, 48, 20, 0, (viewWidth - 160 >> 1) + 48 + 8 + 48 + 8, viewHeight - 21, 20);
				break;
			case 3:
				graphics.drawRegion(menuButtonImage, 0, 40, 48, 20, 0, viewWidth - 160 >> 1, viewHeight - 21, 20);
				graphics.drawRegion(menuButtonImage, 0, 100, 48, 20, 0, (viewWidth - 160 >> 1) + 48 + 8 + 48 + 8, viewHeight - 21, 20);
				break;
			case 4:
				graphics.drawRegion(menuButtonImage, 0, 20, 48, 20, 0, viewWidth - 160 >> 1, viewHeight - 21, 20);
				graphics.drawRegion(menuButtonImage, 0, 100, 48, 20, 0, (viewWidth - 160 >> 1) + 48 + 8 + 48 + 8, viewHeight - 21, 20);
				break;
			case 5:
				graphics.drawRegion(menuButtonImage, 0, 0, 48, 20, 0, viewWidth - 160 >> 1, viewHeight - 21, 20);
				graphics.drawRegion(menuButtonImage, 0, 100, 48, 20, 0, (viewWidth - 160 >> 1) + 48 + 8 + 48 + 8, viewHeight - 21, 20);
				break;
			default:
				break;
		}
		graphics.setColor(16777215);
		// Each value is drawn digit by digit. A single digit goes at +5, two digits at +2 and +11,
		// and 50 sits at +25 so it is centred in the wide cell.
		for (int i = 0; i < buttonSlots.length; i++) {
			// In mystery mode only cell 1 shows its value.
			if (mysteryMode) {
				if (i == 1) {
					graphics.drawString("5", buttonSlots[i][0] + 25, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
					graphics.drawString("0", buttonSlots[i][0] + 9 + 25, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
				} else {
					graphics.drawString("?", buttonSlots[i][0] + 7, buttonSlots[i][1] + 7 + (i != 6 && i != 10 ? 0 : -2), 20);
				}
			} else {
				// Only the listed values get text, so a cell holding, for example, a reward amount
				// of 7 is drawn blank.
				switch (buttonSlots[i][2]) {
					case 1:
						graphics.drawString("1", buttonSlots[i][0] + 5, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						break;
					case 3:
						graphics.drawString("3", buttonSlots[i][0] + 5, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						break;
					case 5:
						graphics.drawString("5", buttonSlots[i][0] + 5, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						break;
					case 8:
						graphics.drawString("8", buttonSlots[i][0] + 5, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						break;
					case 10:
						graphics.drawString("1", buttonSlots[i][0] + 2, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						graphics.drawString("0", buttonSlots[i][0] + 9 + 2, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						break;
					case 15:
						graphics.drawString("1", buttonSlots[i][0] + 2, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						graphics.drawString("5", buttonSlots[i][0] + 9 + 2, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						break;
					case 20:
						graphics.drawString("2", buttonSlots[i][0] + 2, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						graphics.drawString("0", buttonSlots[i][0] + 9 + 2, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						break;
					case 25:
						graphics.drawString("2", buttonSlots[i][0] + 2, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						graphics.drawString("5", buttonSlots[i][0] + 9 + 2, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						break;
					case 30:
						graphics.drawString("3", buttonSlots[i][0] + 2, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						graphics.drawString("0", buttonSlots[i][0] + 9 + 2, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						break;
					case 35:
						graphics.drawString("3", buttonSlots[i][0] + 2, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						graphics.drawString("5", buttonSlots[i][0] + 9 + 2, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						break;
					case 40:
						graphics.drawString("4", buttonSlots[i][0] + 2, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						graphics.drawString("0", buttonSlots[i][0] + 9 + 2, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						break;
					case 50:
						graphics.drawString("5", buttonSlots[i][0] + 25, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						graphics.drawString("0", buttonSlots[i][0] + 9 + 25, buttonSlots[i][1] + 6 + (i != 6 && i != 10 ? 0 : -2), 20);
						break;
					default:
						break;
				}
			}
		}
		// blinkHidden hides the cursor on alternate blink steps after the spin stops. The box
		// offsets vary per cell because the cell positions are uneven.
		if (!blinkHidden) {
			graphics.setColor(12624384);
			switch (cursorIndex) {
				case 0:
					graphics.fillRect(buttonSlots[cursorIndex][0] - 1, buttonSlots[cursorIndex][1] + 5, 22, 21);
					break;
				case 1:
					graphics.fillRect(buttonSlots[cursorIndex][0], buttonSlots[cursorIndex][1] + 6, 68, 20);
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					graphics.fillRect(buttonSlots[cursorIndex][0] - 1, buttonSlots[cursorIndex][1] + 5, 22, 21);
					break;
				case 6:
					graphics.fillRect(buttonSlots[cursorIndex][0] - 1, buttonSlots[cursorIndex][1] + 4, 22, 21);
					break;
				case 7:
					graphics.fillRect(buttonSlots[cursorIndex][0] - 3, buttonSlots[cursorIndex][1] + 5, 22, 21);
					break;
				case 8:
					graphics.fillRect(buttonSlots[cursorIndex][0], buttonSlots[cursorIndex][1] + 5, 22, 21);
					break;
				case 9:
					graphics.fillRect(buttonSlots[cursorIndex][0], buttonSlots[cursorIndex][1] + 5, 22, 21);
					break;
				case 10:
					graphics.fillRect(buttonSlots[cursorIndex][0], buttonSlots[cursorIndex][1] + 4, 22, 21);
					break;
				case 11:
					graphics.fillRect(buttonSlots[cursorIndex][0], buttonSlots[cursorIndex][1] + 5, 22, 21);
					break;
				case 12:
				case 13:
					graphics.fillRect(buttonSlots[cursorIndex][0], buttonSlots[cursorIndex][1] + 5, 22, 21);
					break;
				default:
					break;
			}
			graphics.setColor(16776960);
			if (mysteryMode) {
				if (cursorIndex != 1) {
					graphics.drawString("?", buttonSlots[cursorIndex][0] + 7, buttonSlots[cursorIndex][1] + 7 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
				} else {
					graphics.drawString("5", buttonSlots[cursorIndex][0] + 25, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
					graphics.drawString("0", buttonSlots[cursorIndex][0] + 9 + 25, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
				}
			} else {
				// Redraws the value under the cursor in the cursor text colour so it stays
				// readable on the filled box.
				switch (buttonSlots[cursorIndex][2]) {
					case 1:
						graphics.drawString("1", buttonSlots[cursorIndex][0] + 5, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						break;
					case 3:
						graphics.drawString("3", buttonSlots[cursorIndex][0] + 5, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						break;
					case 5:
						graphics.drawString("5", buttonSlots[cursorIndex][0] + 5, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						break;
					case 8:
						graphics.drawString("8", buttonSlots[cursorIndex][0] + 5, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						break;
					case 10:
						graphics.drawString("1", buttonSlots[cursorIndex][0] + 2, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						graphics.drawString("0", buttonSlots[cursorIndex][0] + 9 + 2, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						break;
					case 15:
						graphics.drawString("1", buttonSlots[cursorIndex][0] + 2, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						graphics.drawString("5", buttonSlots[cursorIndex][0] + 9 + 2, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						break;
					case 20:
						graphics.drawString("2", buttonSlots[cursorIndex][0] + 2, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						graphics.drawString("0", buttonSlots[cursorIndex][0] + 9 + 2, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						break;
					case 25:
						graphics.drawString("2", buttonSlots[cursorIndex][0] + 2, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						graphics.drawString("5", buttonSlots[cursorIndex][0] + 9 + 2, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						break;
					case 30:
						graphics.drawString("3", buttonSlots[cursorIndex][0] + 2, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						graphics.drawString("0", buttonSlots[cursorIndex][0] + 9 + 2, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						break;
					case 35:
						graphics.drawString("3", buttonSlots[cursorIndex][0] + 2, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						graphics.drawString("5", buttonSlots[cursorIndex][0] + 9 + 2, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						break;
					case 40:
						graphics.drawString("4", buttonSlots[cursorIndex][0] + 2, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						graphics.drawString("0", buttonSlots[cursorIndex][0] + 9 + 2, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						break;
					case 50:
						graphics.drawString("5", buttonSlots[cursorIndex][0] + 25, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						graphics.drawString("0", buttonSlots[cursorIndex][0] + 9 + 25, buttonSlots[cursorIndex][1] + 6 + (cursorIndex != 6 && cursorIndex != 10 ? 0 : -2), 20);
						break;
					default:
						break;
				}
			}
		}
		// Result panel, with the won amount inserted into the fixed text.
		if (showResult) {
			int boxX = 15;
			int boxY = 132;
			UiRenderer.getInstance().drawPanelBackground(graphics);
			graphics.setClip(boxX + 10, boxY, 120, 48);
			UiRenderer.getInstance()
					.drawText(graphics,
					new StringBuffer().append("\u83b7\u5f97").append(rewardAmount).append("\u4e07\u7ecf\u9a8c").toString(),
					boxX + 16, boxY + 2, 14145495, 20);
			UiRenderer.getInstance().drawText(graphics, "\u5230\u4f20\u4e16\u8001\u5175\u9886\u53d6", boxX + 16, boxY + 19, 14145495, 20);
		}
		// Counts frames after finished is set and then shows the result panel; the limit is 55
		// while mysteryMode is set and 30 otherwise.
		if (finished && ++finishTimer > (mysteryMode ? 55 : 30)) {
			showResult = true;
		}
		// While the key is held, every 11th frame lowers slowdown by one from 6. The tick after it
		// reaches 0 sets stopRequested, so a stop press becomes possible about 77 frames after the
		// first press.
		if (keyHeld && ++tickCounter > 10) {
			if (slowdown > 0) {
				slowdown--;
			} else {
				slowdown = 0;
				stopRequested = true;
			}
			tickCounter = 0;
		}
		// Stop spin. The cursor first jumps one cell per frame until it reaches rewardSlot, then
		// makes one slowing lap of exactly 14 hops back onto it.
		if (spinning) {
			// slowdown is forced to 0 here, so the slowing lap starts from one hop per frame.
			if (cursorIndex != rewardSlot && fastMove) {
				slowdown = 0;
				if (cursorIndex < buttonSlots.length - 1) {
					cursorIndex++;
				} else {
					cursorIndex = 0;
				}
			} else {
				// Each hop needs hopTimer to exceed slowdown, which rises by one per hop up to 8.
				// The gaps between hops grow from 1 to 9 frames.
				fastMove = false;
				if (++hopTimer > slowdown) {
					if (moveCount < maxMoves) {
						moveCount++;
						if (cursorIndex < buttonSlots.length - 1) {
							cursorIndex++;
						} else {
							cursorIndex = 0;
						}
					}
					hopTimer = 0;
					if (slowdown < 8) {
						slowdown++;
					} else {
						slowdown = 8;
					}
				}
				// handleKey starts moveCount at rewardSlot and sets maxMoves to rewardSlot + 14.
				// For example, slot 4 counts 4 to 18 and ends back on cell 4.
				if (moveCount >= maxMoves) {
					cursorIndex = rewardSlot;
					if (cycles > 5) {
						blinkHidden = false;
						mysteryMode = false;
						finished = true;
						return;
					}
					// The cursor toggles every 5 frames. After 6 toggles, finished is set and
					// mysteryMode is cleared so the real values show.
					if (++blinkCounter > 4) {
						blinkHidden = !blinkHidden;
						blinkCounter = 0;
						cycles++;
					}
					return;
				}
			}
			stopRequested = false;
		} else if (++moveTimer > slowdown && keyHeld) {
			if (cursorIndex < buttonSlots.length - 1) {
				cursorIndex++;
			} else {
				cursorIndex = 0;
			}
			moveTimer = 0;
		}
	}

	/**
	 * Each frame advances the state machine before drawing, so the drawing shows the state after
	 * this frame's step.
	 */
	private void drawLottery(Graphics graphics) {
		update();
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The offset centres the panel on larger screens, and the translate is undone at the end
		// so other drawing is not shifted.
		graphics.translate(offsetX, offsetY);
		// 103 draws the spin with its reveal panel, 104 only the prompt box, and 105 the frame and
		// labels for choosing.
		switch (state) {
			case 103:
				drawFrame(graphics);
				if (showList) {
					drawReel(graphics, hiddenLabels);
				} else {
					drawReel(graphics, reelLabels);
				}
				drawRewardPanel(graphics);
				break;
			case 104:
				drawMessageBox(graphics, message, smallFont, 7, 2, null, null);
				break;
			case 105:
				drawFrame(graphics);
				drawReel(graphics, reelLabels);
				break;
			default:
				break;
		}
		graphics.translate(-offsetX, -offsetY);
	}

	/**
	 * Lists each reward with its count, skipping any whose name equals the stopped label. Only
	 * drawn entries take a line.
	 */
	private void drawRewardList(Graphics graphics) {
		int line = 0;
		for (int i = 0; i < rewardNames.length; i++) {
			if (!rewardNames[i].equals(this.reelLabels[stopIndex])) {
				// Each entry is centred horizontally on its full text width. The block is centred
				// on the full rewardNames count plus 10 pixels, so skipped entries still take
				// vertical space. For example, with 3 names and a row pitch of 14, the first line
				// sits at (panelHeight - 42) / 2 + 10.
				drawWrappedText(graphics, new StringBuffer().append(rewardNames[i]).append(rewardCounts[i]).toString(), smallFont, 10,
						(panelWidth - smallFont.stringWidth(new StringBuffer().append(rewardNames[i]).append(rewardCounts[i]).toString())) / 2,
						(panelHeight - (smallFont.getHeight() + 2) * rewardNames.length) / 2 + line * (smallFont.getHeight() + 2) + 10);
				line++;
			}
		}
	}

	/**
	 * Four copies shifted one pixel up, down, left and right form a one-pixel outline under the
	 * final text.
	 */
	private void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int color, int anchor) {
		graphics.setFont(smallFont);
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Breaks text every charsPerLine characters, with no regard to word boundaries. A charsPerLine
	 * of 0 throws ArithmeticException.
	 */
	private void drawWrappedText(Graphics graphics, String text, Font font, int charsPerLine, int x, int y) {
		int lineCount = text.length() / charsPerLine;
		graphics.setColor(TEXT_COLOR);
		graphics.setFont(font);
		int lineHeight;
		if (font == largeFont) {
			lineHeight = 18;
		} else {
			lineHeight = 16;
		}
		for (int line = 0; line <= lineCount; line++) {
			if (line < lineCount) {
				graphics.drawString(text.substring(line * charsPerLine, (line + 1) * charsPerLine), x, y + lineHeight * line, 20);
			} else {
				graphics.drawString(text.substring(line * charsPerLine, text.length()), x, y + lineHeight * line, 20);
			}
		}
	}

	/**
	 * Returns a value in [min, max], both ends included, and throws IllegalArgumentException if
	 * max is below min.
	 */
	protected static final int randomRange(int min, int max) {
		if (max < min) {
			throw new IllegalArgumentException();
		}
		// The remainder of nextInt lies strictly between -n and n, so its absolute value is 0 to
		// n-1. For example, randomRange(0, 13) takes n = 14 and yields 0 to 13.
		return min + Math.abs(random.nextInt() % (max - min + 1));
	}

	/**
	 * Resets the per-round lottery counters and measures the images. It must run after loadImages;
	 * a failed load leaves a null image and getWidth throws NullPointerException.
	 */
	private void resetLottery() {
		hiddenLabels = new String[]{"??", "??", "??", "??", "??", "??", "??", "??"};
		selectedIndex = 0;
		rewardTicks = 0;
		rewardFrame = 0;
		rounds = 0;
		flashing = false;
		spinPhase = 0;
		stepDelay = 8;
		stepTimer = 0;
		targetReached = false;
		guideState = -1;
		autoStopTimer = 50;
		newItemIndex = -1;
		pickedIndex = -1;
		countdown = -1;
		// cellImage is read as seven stacked frames and strBgImage as two frames side by side,
		// matching the offsets used in drawFrame and drawReel.
		cellWidth = cellImage.getWidth();
		cellHeight = cellImage.getHeight() / 7;
		frameWidth = strBgImage.getWidth() / 2;
		frameHeight = strBgImage.getHeight();
	}

	/**
	 * Loads the wheel images, resets every wheel counter and fills the cells. A failed load is
	 * swallowed and keeps whatever image was held before.
	 */
	public void initWheel() {
		try {
			logoImage = Image.createImage("/res/bin/logo1.png");
			menuButtonImage = Image.createImage("/res/bin/boxbut.png");
			borderImage = Image.createImage("/res/bin/border.png");
		} catch (IOException e) {}
		cursorIndex = 1;
		moveTimer = 0;
		this.tickCounter = 0;
		hopTimer = 0;
		blinkCounter = 0;
		slowdown = 6;
		cycles = 0;
		rewardSlot = 0;
		randomIndex = 0;
		// Top-left corner of the cell outlines drawn by drawWheel.
		gridX = 28;
		gridY = 46;
		buttonState = 1;
		finishTimer = 0;
		maxMoves = 0;
		moveCount = 0;
		keyHeld = false;
		stopping = false;
		spinning = false;
		fastMove = true;
		blinkHidden = false;
		finished = false;
		stopRequested = false;
		mysteryMode = false;
		showResult = false;
		// Must come after the counters are reset, since fillWheel sets rewardSlot.
		fillWheel();
	}

	/**
	 * Scene 1 starts the wheel. Every other value takes the lottery path, but paint draws only
	 * scenes 1 and 2.
	 */
	public void open(int scene) {
		this.scene = scene;
		if (scene == 1) {
			// The wheel reward amount is read from the canvas HUD when the scene opens.
			rewardAmount = gameCanvas.hud.gold;
			initWheel();
		} else {
			// The reward columns must be set before loadImages, because fillLabels reads
			// rewardNames.
			rewardNames = gameCanvas.hud.firstColumn;
			rewardCounts = gameCanvas.hud.secondColumn;
			pickedIndex = -1;
			newItemIndex = -1;
			showList = false;
			// An event code other than the three leaves pool unchanged, which is null on a first
			// open.
			eventType = gameCanvas.hud.serviceCode;
			if (eventType.equals("911")) {
				pool = itemPool911;
			} else if (eventType.equals("912")) {
				pool = itemPool912;
			} else if (eventType.equals("913")) {
				pool = itemPool913;
			}
			// Order matters: loadImages needs the pool and columns, resetLottery needs the loaded
			// images, and applyScreenSize sets the offsets last.
			loadImages();
			resetLottery();
			// "911" first shows a prompt for 75 frames with keys blocked, then moves to slot
			// choosing. Other codes go straight to the idle spin.
			if (eventType.equals("911")) {
				message = "\u9009\u62e9\u4e00\u4ef6\u4f60\u6700\u5e0c\u671b\u83b7\u5f97\u7684\u9053\u5177";
				state = 104;
				promptTimer = 75;
				busy = true;
			} else {
				state = 103;
				phase = 0;
			}
			applyScreenSize();
		}
	}

	/**
	 * Returns null on a missing resource. The draw methods check for null, but resetLottery does
	 * not.
	 */
	private Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Loads the lottery images and then builds a fresh set of labels with a newly drawn reward.
	 */
	private void loadImages() {
		panelBorderImage = loadImage("/res/bin/border.png");
		titleImage = loadImage("/res/bin/strbox.png");
		// Mode 3 uses the smaller assets and a row pitch of 26 instead of 30.
		if (screenMode == 3) {
			cellImage = loadImage("/res/bin/boxbut1.png");
			strBgImage = loadImage("/res/bin/boxStrBg1.png");
			rowHeight = 26;
		} else {
			cellImage = loadImage("/res/bin/boxbut.png");
			strBgImage = loadImage("/res/bin/boxStrBg.png");
			rowHeight = 30;
		}
		itemBgImage = loadImage("/res/bin/boxItemBg.png");
		fillLabels(pool, true);
	}

	/**
	 * Per-frame step of the lottery, called from drawLottery once before each drawn frame.
	 */
	private void update() {
		switch (state) {
			case 103:
				// Phase 0 only runs the countdown after a pick. When it reaches 0, the picked name
				// is written at newItemIndex and that slot starts blinking.
				if (phase == 0) {
					if (countdown > 0) {
						busy = true;
						countdown--;
						if (countdown == 0) {
							selectedIndex = newItemIndex;
							this.reelLabels[newItemIndex] = selectedName;
							flashing = true;
							flashTimer = 0;
						}
					}
					break;
				}
				// Phases 1 and 2 share the code after this block.
				if (phase != 1 && phase != 2) {
					// Phase 3 steps every stepDelay frames, starting at 2. After the highlight
					// first lands on stopIndex, each step raises the delay by one until it reaches
					// 8.
					if (phase == 3) {
						stepTimer++;
						if (stepTimer == stepDelay) {
							selectedIndex++;
							if (selectedIndex > 7) {
								selectedIndex = 0;
							}
							if (!targetReached && stopIndex == selectedIndex) {
								targetReached = true;
							}
							stepTimer = 0;
							// Because the delay reaches 8 only five steps after the target, the
							// highlight goes one more full lap and stops eight steps later on
							// stopIndex.
							if (targetReached) {
								if (stepDelay < 8) {
									stepDelay++;
									break;
								}
								stepDelay = 8;
								// The stop starts the blink and then phase 4. The reveal waits if
								// spinPhase is 2.
								if (stopIndex == selectedIndex) {
									if (spinPhase == 2) {
										showReward = false;
									} else {
										showReward = true;
									}
									flashing = true;
									flashTimer = 0;
									phase = 4;
									targetReached = false;
								}
							}
						}
						break;
					}
					// The reveal runs only after the stop blink has ended.
					if (phase == 4 && !flashing) {
						// Hidden-label mode shows the reveal after a 50-frame pause rather than at
						// once.
						if (!showReward) {
							showReward = false;
							if (autoStopTimer > 0) {
								autoStopTimer--;
								if (autoStopTimer == 0) {
									showReward = true;
								}
							}
						}
						if (showReward) {
							rewardTicks++;
							int interval;
							// Frames 1 and 8 hold for a 30-tick interval and the rest for 2. The
							// test uses the running tick count modulo the interval, so switching
							// to 30 waits until the count next reaches 29 mod 30.
							if (rewardFrame == 1) {
								interval = 30;
							} else if (rewardFrame == 8) {
								interval = 30;
							} else {
								interval = 2;
							}
							if (rewardTicks % interval == interval - 1) {
								rewardFrame++;
								// Frame 8 is held and each further interval adds a round. The
								// third round, about 60 ticks after frame 8 first shows, switches
								// to the closing message.
								if (rewardFrame > 7) {
									rewardFrame = 8;
									rounds++;
									if (rounds > 2) {
										message = new StringBuffer().append("\u83b7\u5f97\u4e86").append(rewardNames.length)
												.append("\u4ef6\u9053\u5177")
												.append("\u5230\u4f20\u4e16\u8001\u5175\u5904\u9886\u53d6").toString();
										phase = 5;
									}
								}
							}
						}
					}
					break;
				}
				// Phase 1 lowers the delay from 8 to 1 on each step, so steps come after 8, 7, ...
				// 1 frames. At delay 1 it enters phase 2, which keeps stepping every frame until
				// the stop key.
				stepTimer++;
				if (stepTimer == stepDelay) {
					selectedIndex++;
					if (selectedIndex > 7) {
						selectedIndex = 0;
					}
					stepTimer = 0;
					if (stepDelay > 1) {
						stepDelay--;
						break;
					}
					stepDelay = 1;
					phase = 2;
				}
				break;
			// The timed prompt counts down and then frees the keys for slot choosing.
			case 104:
				if (promptTimer > 0) {
					promptTimer--;
					if (promptTimer == 0) {
						state = 105;
						busy = false;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Skips the frame entirely while keyPressed is inside handleKey. Otherwise it flags painting
	 * so keyPressed waits.
	 */
	public void paint(Graphics graphics) {
		if (gameCanvas.shelfBusy == 1) {
			return;
		}
		gameCanvas.shelfPainting = 1;
		switch (scene) {
			case 1:
				drawWheel(graphics);
				break;
			case 2:
				drawLottery(graphics);
				break;
			default:
				break;
		}
		gameCanvas.shelfPainting = 0;
	}

	/**
	 * Dispatches a key by scene and state. The calls happen only through keyPressed, which has
	 * already waited out any paint in progress.
	 */
	private void handleKey(int keyCode) {
		switch (scene) {
			case 1:
				switch (keyCode) {
					// Releases the screen's resources and sets the canvas subState to -1.
					case -7:
						release();
						gameCanvas.subState = -1;
						break;
					// The first press starts the held run. A press once stopRequested is set
					// starts the stop spin.
					case -6:
						if (finished) {
							return;
						}
						if (spinning) {
							return;
						}
						keyHeld = true;
						stopping = false;
						if (!stopRequested) {
							return;
						}
						// The stop spin runs 14 hops from rewardSlot, so it ends on rewardSlot
						// after one full lap.
						if (stopRequested) {
							stopping = true;
							keyHeld = false;
							spinning = true;
							maxMoves = rewardSlot + 14;
							moveCount = rewardSlot;
						}
						break;
					// Mystery mode is allowed only before any spin has started, and the wheel is
					// filled again.
					case 8:
						if (!mysteryMode && !finished && !stopping && !keyHeld && !stopRequested) {
							mysteryMode = true;
							fillWheel();
							break;
						}
						return;
					default:
						break;
				}
				break;
			case 2:
				// Keys are ignored during the prompt timer, the pick countdown and the first "911"
				// blink.
				if (busy) {
					return;
				}
				switch (state) {
					case 103:
						switch (keyCode) {
							case -7:
								release();
								gameCanvas.subState = -1;
								spinPhase = 0;
								break;
							// -6 has an effect only in phase 0, where it starts the speed-up, and
							// in phase 2, where it starts the slowdown.
							case -6:
								switch (phase) {
									case 0:
										phase = 1;
										stepTimer = 0;
										stepDelay = 8;
										if (spinPhase == 0) {
											spinPhase = 1;
										}
										break;
									case 2:
										if (hitTarget) {
											// If the pick matched the reward slot, 7 of the 10
											// outcomes (0 to 6) move the stop to newItemIndex; the
											// rest move it to pickedIndex.
											if (Math.abs(random.nextInt() % 10) < 7) {
												stopIndex = newItemIndex;
											} else {
												stopIndex = pickedIndex;
											}
										}
										phase = 3;
										stepTimer = 0;
										stepDelay = 2;
										break;
									default:
										break;
								}
								break;
							// Only before the first spin: switches to "??" labels and rebuilds the
							// labels without drawing a new reward.
							case 8:
								if (spinPhase == 0) {
									spinPhase = 2;
									showReward = false;
									showList = true;
									fillLabels(pool, false);
									switch (phase) {
										case 0:
											phase = 0;
											break;
										default:
											break;
									}
								}
								break;
							default:
								break;
						}
						break;
					case 104:
						switch (keyCode) {
							case -6:
								state = 105;
								break;
							default:
								break;
						}
						break;
					// Slot choosing: -6 confirms the highlighted slot, and the other keys move the
					// highlight.
					case 105:
						switch (keyCode) {
							case -7:
								release();
								gameCanvas.subState = -1;
								break;
							// Records whether the pick hit the reward slot, chooses where the
							// picked item will reappear, and starts the 10-frame countdown.
							case -6:
								pickedIndex = selectedIndex;
								if (pickedIndex == stopIndex) {
									hitTarget = true;
								} else {
									hitTarget = false;
								}
								pickReplacement(pickedIndex);
								state = 103;
								phase = 0;
								countdown = 10;
								break;
							// Key 1 moves one row up and key 6 one row down, wrapping within the
							// column. On the left column that means raising or lowering the index.
							// For example, slot 5 on row 2 goes to slot 6 on row 1.
							case 1:
								if (selectedIndex <= 3) {
									selectedIndex--;
									if (selectedIndex < 0) {
										selectedIndex = 3;
									}
									break;
								}
								if (selectedIndex >= 4) {
									selectedIndex++;
									if (selectedIndex > 7) {
										selectedIndex = 4;
									}
								}
								break;
							// 7 - i jumps to the other column on the same row, since left slot j
							// is drawn on row 7 - j.
							case 2:
								selectedIndex = 7 - selectedIndex;
								break;
							case 5:
								selectedIndex = 7 - selectedIndex;
								break;
							case 6:
								if (selectedIndex <= 3) {
									selectedIndex++;
									if (selectedIndex > 3) {
										selectedIndex = 0;
									}
									break;
								}
								if (selectedIndex >= 4) {
									selectedIndex--;
									if (selectedIndex < 4) {
										selectedIndex = 7;
									}
								}
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	// Puts values on the wheel cells, then places the reward amount on a random cell other than the 50 cell.
	public void fillWheel() {
		// Puts 1, 3, 8, 10, 20 and 40 once each on random empty cells. i = 1 is skipped, and cell
		// 1 is always set to 50.
		for (int i = 0; i < 7; i++) {
			// randomIndex is a field used here only as scratch.
			randomIndex = randomRange(0, 13);
			int value = 0;
			switch (i) {
				case 0:
					value = 1;
					break;
				case 1:
					continue;
				case 2:
					value = 3;
					break;
				case 3:
					value = 8;
					break;
				case 4:
					value = 10;
					break;
				case 5:
					value = 20;
					break;
				case 6:
					value = 40;
					break;
				default:
					break;
			}
			for (int j = 0; j < buttonSlots.length; j++) {
				// A start on cell 1 is moved to cell 2. A full cell is passed by probing forward
				// with wraparound, for at most fourteen tries.
				if (buttonSlots[randomIndex = randomIndex == 1 ? randomIndex + 1 : randomIndex][2] == 0) {
					buttonSlots[randomIndex][2] = value;
					break;
				}
				if (randomIndex < 13) {
					randomIndex++;
				} else {
					randomIndex = 0;
				}
			}
			buttonSlots[1][2] = 50;
		}
		// Any cell still empty gets one of the six values at random, so values repeat.
		for (int i = 0; i < buttonSlots.length; i++) {
			if (buttonSlots[i][2] == 0) {
				int value = 0;
				randomIndex = randomRange(1, 6);
				switch (randomIndex) {
					case 1:
						value = 1;
						break;
					case 2:
						value = 3;
						break;
					case 3:
						value = 8;
						break;
					case 4:
						value = 10;
						break;
					case 5:
						value = 20;
						break;
					case 6:
						value = 40;
						break;
					default:
						break;
				}
				buttonSlots[i][2] = value;
			}
		}
		// The reward amount overwrites a random cell other than cell 1.
		randomIndex = randomRange(0, 13);
		if (randomIndex == 1) {
			randomIndex = 2;
		}
		buttonSlots[randomIndex][2] = rewardAmount;
		// Takes the lowest-index cell holding the reward amount. If an earlier cell already holds
		// the same value, the stop spin lands there; a reward of 50, for example, resolves to cell
		// 1.
		for (int i = 0; i < buttonSlots.length; i++) {
			if (buttonSlots[i][2] == rewardAmount) {
				rewardSlot = i;
				return;
			}
		}
	}

	/**
	 * Chooses newItemIndex, where the picked item reappears after the countdown, and remembers the
	 * picked label in selectedName.
	 */
	private void pickReplacement(int picked) {
		int slot;
		// Draws until the slot differs from the pick.
		for (slot = Math.abs(random.nextInt() % 8); slot == picked; slot = Math.abs(random.nextInt() % 8)) {}
		// The trace lines go to standard output only.
		System.out.println(new StringBuffer().append("this.strBoxItemName[rndNum]=").append(this.reelLabels[slot]).toString());
		System.out.println(new StringBuffer().append("this.strBoxItemName[this.iStopIndex]=").append(this.reelLabels[stopIndex])
				.toString());
		// Redraws while the slot's label equals the reward label. This check alone does not
		// exclude the picked slot.
		for (; this.reelLabels[slot].equals(this.reelLabels[stopIndex]); slot = Math.abs(random.nextInt() % 8)) {}
		newItemIndex = slot;
		selectedName = this.reelLabels[picked];
		System.out.println(new StringBuffer()
				.append("\u9009\u4e2d\u7684\u88c5\u5907\u548c\u66ff\u6362\u7684\u88c5\u5907\uff1athis.strSelectItemName=")
				.append(selectedName).toString());
	}

	// Fills the eight labels: the reward at the stop slot, one rare item and random items from the pool.
	public void fillLabels(String[] labels, boolean newReward) {
		// A fresh array each time, so no label carries over from the previous set.
		this.reelLabels = null;
		this.reelLabels = new String[8];
		int missed;
		// Whether the last stop missed the pick is read before stopIndex is drawn again.
		if (stopIndex != pickedIndex) {
			missed = 1;
		} else {
			missed = 0;
		}
		stopIndex = Math.abs(random.nextInt() % 8);
		System.out.println(new StringBuffer().append("\u53d6\u968f\u673a\u9053\u5177this.iStopIndex=").append(stopIndex)
				.toString());
		// With newReward a reward index is drawn from rewardNames, which must be non-empty or %
		// throws ArithmeticException. Otherwise the last reward is kept.
		if (newReward) {
			shopItemIndex = Math.abs(random.nextInt() % rewardNames.length);
		} else if (eventType.equals("911")) {
			int slot = Math.abs(random.nextInt() % 8);
			if (missed != 0) {
				for (; slot == stopIndex; slot = Math.abs(random.nextInt() % 8)) {}
				pickedIndex = slot;
				this.reelLabels[pickedIndex] = selectedName;
			} else {
				pickedIndex = stopIndex;
			}
			// newItemIndex is kept apart from the stop and picked slots, and it also gets the
			// picked name.
			for (; slot == stopIndex || slot == pickedIndex; slot = Math.abs(random.nextInt() % 8)) {}
			newItemIndex = slot;
			this.reelLabels[newItemIndex] = selectedName;
		}
		// The reward is written after the picked item, so it wins if both share stopIndex.
		this.reelLabels[stopIndex] = rewardNames[shopItemIndex];
		int rareSlot;
		// The rare item avoids the stop, picked and new-item slots. On open the last two are -1,
		// so only stopIndex is excluded.
		for (rareSlot = Math.abs(random.nextInt() % 8); rareSlot == stopIndex || rareSlot == pickedIndex || rareSlot == newItemIndex; rareSlot = Math.abs(random.nextInt() % 8)) {}
		int rareIndex = Math.abs(random.nextInt() % rarePool.length);
		this.reelLabels[rareSlot] = rarePool[rareIndex];
		// Every slot left over takes a random pool entry, so pool items may repeat.
		for (int i = 0; i < this.reelLabels.length; i++) {
			if (i != rareSlot && i != stopIndex && i != pickedIndex && i != newItemIndex) {
				int poolIndex = Math.abs(random.nextInt() % labels.length);
				this.reelLabels[i] = labels[poolIndex];
			}
		}
	}

	/**
	 * Not read by open, which takes the event code from the canvas HUD.
	 */
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	/**
	 * Must be called before open, since loadImages picks the assets and row pitch from screenMode
	 * and applyScreenSize reads it.
	 */
	public void setScreenMode(int screenMode) {
		this.screenMode = screenMode;
	}

	/**
	 * Sets the static sizes for the chosen mode. Only mode 0 centres the panel. For example, (240
	 * - 176) / 2 = 32 and (320 - 208) / 2 = 56. Other modes keep the current offsets.
	 */
	private void applyScreenSize() {
		if (screenMode == 0) {
			screenWidth = 240;
			screenHeight = 320;
			panelWidth = 176;
			panelHeight = 208;
			offsetX = (screenWidth - panelWidth) / 2;
			offsetY = (screenHeight - panelHeight) / 2;
		} else if (screenMode == 1) {
			screenWidth = 176;
			screenHeight = 208;
			panelWidth = 176;
			panelHeight = 208;
		} else if (screenMode == 2) {
			screenWidth = 176;
			screenHeight = 220;
			panelWidth = 176;
			panelHeight = 220;
		} else if (screenMode == 3) {
			screenWidth = 128;
			screenHeight = 160;
			panelWidth = 128;
			panelHeight = 160;
		}
		// Size trace printed to standard output.
		System.out.println(new StringBuffer().append("this.SCREEN_WIDTH=").append(screenWidth).toString());
		System.out.println(new StringBuffer().append("this.SCREEN_HEIGHT=").append(screenHeight).toString());
	}

	// Waits until painting has finished before handling the key.
	public void keyPressed(int keyCode) {
		// Polls every 10 milliseconds until a paint in progress ends. An interrupted sleep is
		// ignored and polling goes on.
		while (gameCanvas.shelfPainting == 1) {
			try {
				Thread.sleep(10L);
			} catch (Exception e) {}
		}
		// Raising shelfBusy makes paint skip frames while the key is handled, so the handler never
		// races a draw.
		gameCanvas.shelfBusy = 1;
		handleKey(keyCode);
		gameCanvas.shelfBusy = 0;
	}
}
