/*
 * Draws the bottom HUD of a 176x220 screen and runs a ticker that scrolls queued messages across
 * it one at a time. loadResources must run first: it loads the bar and digit images and creates
 * the vectors that render and addMessage use. addMessage feeds messageQueue; render takes the head
 * when nothing is showing, waits 24 frames, then scrolls it left until it has passed. Most public
 * fields are shared state for other screens and are not read here.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.entity.Record;
import app.game.GameWorld;
import app.config.GameConfig;
import app.config.UiRenderer;

public class GameHud {

    public Vector menuItems = null;
    public Vector particles = null;
    public Vector cards = null;
    public Vector sprites = null;
    public Vector pendingItems = null;
    public Vector bullets = null;
    public Vector effects = null;
    public Vector entities = null;
    public Vector tiles = null;
    private Image bottomBar;
    private Image keyBar;
    private Image leftBar;
    private Image rightBar;
    public String stateKey = "1";
    public String sceneId = "1";
    public String[] stateLabels;
    public String[] descriptions;
    public int[] thresholds = new int[] { 10, 20, 30, 40, 50, 60, 70, 80 };
    public int[] flags = new int[] { 1, 0, 1, 0, 1, 0, 1, 0 };

    /**
     * Red share of the health bar, measured from the bottom.
     */
    private int barPercent;

    /**
     * Delay before scrolling: textTimer counts up from 1 to textLimit, and scrolling starts once
     * it passes 24.
     */
    private int textLimit = 25;
    private int textTimer = 1;
    /**
     * Grows by 5 per scrolled frame; cleared when the message has scrolled out.
     */
    private int scrollX = 0;
    private boolean messageShown = false;
    private String currentMessage = null;

    public String lastMessage;
    private Image numberFont = null; // 数字字体图片
    public Vector queue = null; // 消息队列
    public Vector messageQueue = null;
    public boolean running = true;
    public Vector buttons = null;
    public Vector events = null;
    public boolean messageActive;
    public int cursor;
    public int mode;
    public String[] firstColumn;
    public String[] secondColumn;
    public int turn;
    public String heroName;
    public String title;
    public Record[] slots;
    public String[] labels;
    public int selection;
    public String serviceCode = "911";
    public int experience;
    public int level;
    public int frameCount;
    public int scrollOffset;
    public boolean hintVisible = true;
    public int menuState;
    public String[] options;
    public boolean gameOver;
    public int gold;
    public int cursorRow;
    public int lastIndex;
    public int targetIndex;
    public int damage;
    public int counter;
    // Trade, stall, bet, rank and chat data kept here for the screens that show them.
    public Vector shelfItems = new Vector(), stallItems = new Vector(), tradeList = new Vector(), playerList = new Vector();
    public Vector rankList = new Vector(), recordList = new Vector(), stoneIds = new Vector(), resultHistory = new Vector();
    public Vector recentChatNames = new Vector(), sellList = new Vector(), monsterGroup = new Vector(), itemNames = new Vector();
    public Vector stoneItems = new Vector(), pendingList = new Vector(), feedItems = new Vector();
    public int betType, betGuess, betStones, wonStones, bonusStones, stoneType = -1;
    public int itemCount, lastQuantity, mapLayer, totalCost, payMode, pendingAction, selectedCount;
    public String pendingCount, chatText, chatTarget, stallName, zoneId;
    // resultReady starts set so the first bet can be placed; each bet reply sets it again.
    public boolean refresh, resultReady = true, dirty, paying, showLabels;

    public GameHud() {
        this.lastIndex = -1;
        this.targetIndex = -1;
    }

    /**
     * Fresh arrays with every entry null; earlier contents are dropped, not copied.
     */
    public void allocateColumns(int size) {
        this.firstColumn = new String[size];
        this.secondColumn = new String[size];
    }

    public void allocateLabels(int size) {
        this.labels = new String[size];
        this.descriptions = new String[size];
    }

    /**
     * Empties and nulls the thirteen vectors loadResources creates; the trade, stall and chat
     * vectors are kept. Afterwards messageQueue is null, so render and addMessage need
     * loadResources again.
     */
    public void releaseResources() {
        numberFont = null;
        if (this.menuItems != null) {
            this.menuItems.removeAllElements();
            this.menuItems = null;
        }
        if (this.pendingItems != null) {
            this.pendingItems.removeAllElements();
            this.pendingItems = null;
        }
        if (this.bullets != null) {
            this.bullets.removeAllElements();
            this.bullets = null;
        }
        if (this.particles != null) {
            this.particles.removeAllElements();
            this.particles = null;
        }
        if (this.effects != null) {
            this.effects.removeAllElements();
            this.effects = null;
        }
        if (this.entities != null) {
            this.entities.removeAllElements();
            this.entities = null;
        }

        keyBar = null;
        leftBar = null;
        bottomBar = null;
        rightBar = null;

        title = null;
        heroName = null;
        firstColumn = null;
        secondColumn = null;

        if (queue != null) {
            queue.removeAllElements();
            queue = null;
        }
        queue = null;

        if (messageQueue != null) {
            messageQueue.removeAllElements();
            messageQueue = null;
        }
        messageQueue = null;

        if (buttons != null) {
            buttons.removeAllElements();
            buttons = null;
        }
        buttons = null;

        if (events != null) {
            events.removeAllElements();
            events = null;
        }
        events = null;

        if (cards != null) {
            cards.removeAllElements();
            cards = null;
        }

        if (tiles != null) {
            tiles.removeAllElements();
            tiles = null;
        }

        if (sprites != null) {
            sprites.removeAllElements();
            sprites = null;
        }
    }

    /**
     * Map name at x 19, and "x:y" coordinates at x 97, on the top row; anchor 20 is
     * Graphics.TOP|Graphics.LEFT.
     */
    private void drawPlayerInfo(Graphics g) {
        int mapX = 42;
        int posX = 87;
        int yPos = 1;
        g.setClip(0, 0, 176, 220);
        g.setColor(327424);
        g.setFont(GameConfig.DEFAULT_FONT);

        g.drawString(GameWorld.getInstance().client.mapName, mapX - 3 - 20, yPos, 20); // 当前地图名字
        String coordText = new StringBuffer().append("").append(GameWorld.getInstance().player.getX())
                .append(":").append(GameWorld.getInstance().player.getY()).toString();
        g.drawString(coordText, posX + 10, yPos, 20); // 地图坐标
    }

    /**
     * Key slots sit 24 pixels apart on y 196: a whole 24x24 one at 48, drawClipped ones at 72, 96
     * and 120, and two more at 144 and 152 over the right bar.
     */
    private void drawButtons(Graphics g) {
        int barY = 176;
        int rightX = 144;
        int keyX = 48;
        int keyY = 196;
        UiRenderer.getInstance().drawImageAtOrigin(g, leftBar, keyX, barY, 20);

        UiRenderer.getInstance().drawImageAtOrigin(g, rightBar, rightX, barY + 3, 20);

        for (int i = 0; i < 1; i++) {
            UiRenderer.getInstance().drawImageAt(g, keyBar, keyX + i * 24, keyY, 24, 24, 20);
        }

        for (int i = 1; i < 4; i++) {
            UiRenderer.getInstance().drawClipped(g, keyBar, keyX + i * 24, keyY, 24, 0, 24, 24, 20);
        }
        UiRenderer.getInstance().drawClipped(g, keyBar, rightX + 8, keyY, 48, 0, 24, 24, 20);
        UiRenderer.getInstance().drawClipped(g, keyBar, rightX, keyY, 48, 0, 8, 24, 20);
    }

    /**
     * With textTimer starting at 1, the 24th call brings it to textLimit (25), and render starts
     * scrolling that same frame.
     */
    private void updateTextTimer(Graphics g) {
        g.setClip(0, 0, 176, 220);
        int remaining = textLimit - textTimer;
        if (remaining > 0) {
            textTimer++;
        }
    }

    /**
     * Grey covers the top rows left after integer division: 50 gives fillHeight 12, so the lower
     * 12 rows stay red; 99 gives 23; 100 leaves a grey of zero height.
     */
    private void drawHealthBar(Graphics g) {
        int barX = 9;
        int barY = 176;
        int barWidth = 27;
        int barHeight = 24;
        g.setColor(0xFF0000);// 红色
        g.fillRect(barX, barY, barWidth, barHeight);

        int fillHeight = (barPercent * barHeight) / 100;
        g.setColor(0x979797);
        g.fillRect(barX, barY, barWidth, barHeight - fillHeight);
    }

    /**
     * Text is drawn at x 176 - scrollX. The reset point allows 10 pixels per character after 160:
     * a 6-character message resets when scrollX passes 220, on the 46th call. That call still
     * draws and adds 5, so the next message starts at scrollX 5.
     */
    private void drawScrollingText(Graphics g) {
        int ww = currentMessage.length();
        g.setClip(0, 0, 176, 220);
        int resetPoint = 160 + ww * 10;
        if (scrollX > resetPoint) {
            messageShown = false;
            textLimit = 25;
            textTimer = 1;
            scrollX = 0;
        }

        if (currentMessage != null) {
            int yPos = 199;
            int textColor = 16775065;

            int xPos = 160 - scrollX + 16;
            UiRenderer.getInstance().drawText(g, currentMessage, xPos, yPos, textColor, 20);
        }

        scrollX += 5;
    }

    private void drawLevelDigits(Graphics g) {
        int digitX = 2;
        int levelValue = GameWorld.getInstance().player.mode;
        int digitY = 207;
        int digitWidth = 5;
        int digitHeight = 10;
        int maxDigits = 3;
        UiRenderer.getInstance().drawDigits(g, numberFont, levelValue, digitX, digitY, digitWidth, digitHeight,
                maxDigits, 20);
    }

    /**
     * The Vector sizes are only initial capacities; each vector starts empty.
     */
    public void loadResources() {
        numberFont = UiRenderer.getInstance().loadImageChecked("/res/bin/number.png", 0);
        bottomBar = UiRenderer.getInstance().loadImageChecked("/res/bin/mainb.png", 0);
        leftBar = UiRenderer.getInstance().loadImageChecked("/res/bin/mainl.png", 0);
        rightBar = UiRenderer.getInstance().loadImageChecked("/res/bin/mainr.png", 0);
        keyBar = UiRenderer.getInstance().loadImageChecked("/res/bin/maink.png", 0);
        queue = new Vector();
        messageQueue = new Vector();
        buttons = new Vector();
        events = new Vector(3);
        cards = new Vector(5);
        tiles = new Vector(5);
        sprites = new Vector(5);

        pendingItems = new Vector(1);
        menuItems = new Vector(1);
        bullets = new Vector(5);
        particles = new Vector(5);
        effects = new Vector(5);
        entities = new Vector(7);
    }

    /**
     * bottomBar is painted after the buttons and text, so it covers them where they overlap; the
     * level digits go last, on top. Each message is removed as it is taken, so it shows once.
     */
    public void render(Graphics g) {
        drawHealthBar(g);
        drawPlayerInfo(g);
        drawButtons(g);
        int barY = 195;
        if (!messageShown && messageQueue.size() != 0) {
            currentMessage = (String) messageQueue.elementAt(0);
            messageShown = true;
            messageQueue.removeElementAt(0);
        }

        if (messageShown) {
            int rightX = 175;

            updateTextTimer(g);

            if (textTimer > 24) {
                drawScrollingText(g);
            }
        }

        int mainX = 0;
        int mainY = 151;
        UiRenderer.getInstance().drawImageAtOrigin(g, bottomBar, mainX, mainY, 20);

        drawLevelDigits(g);
    }

    /**
     * With ten already waiting, a new message skips the ticker, but flag 0 still wraps it at width
     * 160 into queue.
     */
    public void addMessage(String message, int flag) {
        if (messageQueue.size() < 10) {
            messageQueue.addElement(message);
        }
        if (flag == 0) {
            UiRenderer.getInstance().appendWrapped(queue, message, 160);
        }
    }

    /**
     * No clamping: the value goes straight to drawHealthBar.
     */
    public void setBarPercent(int index) {
        this.barPercent = index;
    }

    public void setBarPercentAt(int pos, int xOffset) {
        this.barPercent = pos;
    }
}
