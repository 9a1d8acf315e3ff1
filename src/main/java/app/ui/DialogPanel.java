/*
 * Holds the state for an on-screen dialog area and drives a ticker at the bottom of the screen.
 * addMessage queues text, and each paint call takes the oldest queued line, grows a coloured bar
 * upward one pixel per frame, then scrolls the line from right to left across it until the line
 * has passed. init must run before paint or addMessage, because it creates the vectors and loads
 * the pointer image they use. clearAll drops them again, so init is needed once more after it.
 * Most other public fields are plain storage that the constructor sets to defaults.
 */
package app.ui;

import java.util.Vector;

import app.draw.ScreenDrawer;
import app.widget.Option;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogPanel {
    public String message;
    public String title;
    public String caption;
    public String[] optionNames;
    public String[] optionValues;
    public String lang;
    public String versionFlag;
    public String emergencyNumber;

    public int selected;
    public int state;
    public int tick;
    public int pauseTicks;

    // 滚动提示条
    private boolean hasLine;
    private String currentLine = null;
    private int startY;
    private int slideStep;
    private int scrollX;

    public boolean visible;
    public Vector history;

    public Vector menuItems;
    public Vector overlays;
    public Vector labelsList;
    public int messageId;
    public String[] hintTexts;
    public String[] hintNames;
    public String[] hintValues;
    public Vector animations;
    public Vector icons;
    public Vector effects;
    public int pageCount;

    public boolean active;
    public Vector buttons;
    public Vector pendingLines = null;
    public Vector messageQueue2;
    public boolean finished;
    public Vector extras;
    private Image pointerImage;
    public Vector popups;


    public int cursorX;
    public Vector cells;



    /**
     * Gives every field a default: all collections stay null until init, the ticker starts
     * collapsed (slideStep 1, startY 25, scrollX 0), and lang and versionFlag both start as "1".
     */
    public DialogPanel() {
        active = true;
        buttons = null;
        pendingLines = null;
        optionNames = null;
        optionValues = null;
        this.title = null;
        this.message = null;
        visible = true;
        choices = null;
        caption = null;
        overlays = null;
        texts = null;
        finished = false;
        pageCount = 0;
        selected = 0;
        extras = null;
        popups = null;
        effects = null;
        menuItems = null;
        icons = null;
        animations = null;
        history = null;
        charIndex = 0;
        linePos = 0;
        lang = "1";
        messageId = 0;
        hasLine = false;
        this.labelsList = null;
        this.messageQueue2 = null;
        pointerImage = null;
        startY = 25;
        hintTexts = null;
        hintValues = null;
        hintNames = null;
        cursorX = 0;
        emergencyNumber = "911";
        this.speed = 0;
        this.counter = 0;
        this.pauseTicks = 0;
        this.firstVisible = 0;
        scrollX = 0;
        slideStep = 1;
        offsetY = 0;
        skipping = false;
        stepOffsets = new int[]{10, 20, 30, 40, 50, 60, 70, 80};
        blinkPattern = new int[]{1, 0, 1, 0, 1, 0, 1, 0};
        state = 0;
        tick = 0;
        cursorIndex = -1;
        lastIndex = -1;
        cells = null;
        versionFlag = "1";
    }

    /**
     * Replaces both option arrays with new ones of the same length and discards their earlier
     * contents; a negative count throws NegativeArraySizeException.
     */
    public void initOptions(int count) {
        optionNames = new String[count];
        optionValues = new String[count];
    }

    public void initHints(int count) {
        hintNames = new String[count];
        hintValues = new String[count];
    }



    /**
     * 资源释放
     */
    public void clearAll() {

        // Each vector is emptied before it is dropped, so its elements are released even if
        // another reference to the vector survives. The ticker's scalar state (hasLine,
        // currentLine, slideStep, scrollX) and the texts, choices and hint arrays are left as they
        // are.
        if (animations != null) {
            animations.removeAllElements();
            animations = null;
        }
        if (cells != null) {
            cells.removeAllElements();
            cells = null;
        }

        if (history != null) {
            history.removeAllElements();
            history = null;
        }

        if (menuItems != null) {
            menuItems.removeAllElements();
            menuItems = null;
        }
        if (icons != null) {
            icons.removeAllElements();
            icons = null;
        }

        if (effects != null) {
            effects.removeAllElements();
            effects = null;
        }

        pointerImage = null;


        message = null;

        title = null;

        optionNames = null;
        optionValues = null;

        if (labelsList != null) {
            labelsList.removeAllElements();
            labelsList = null;
        }
        labelsList = null;
        if (messageQueue2 != null) {
            messageQueue2.removeAllElements();
            messageQueue2 = null;
        }
        messageQueue2 = null;

        if (buttons != null) {
            buttons.removeAllElements();
            buttons = null;
        }
        buttons = null;
        if (pendingLines != null) {
            pendingLines.removeAllElements();
            pendingLines = null;
        }
        pendingLines = null;

        if (overlays != null) {
            overlays.removeAllElements();
            overlays = null;
        }

        if (extras != null) {
            extras.removeAllElements();
            extras = null;
        }
        if (popups != null) {
            popups.removeAllElements();
            popups = null;
        }
    }

    public void init() {
        // Loaded once here and drawn twice in every paint call, at x 10 and x 108.
        this.pointerImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
        this.labelsList = new Vector();
        this.messageQueue2 = new Vector();
        this.buttons = new Vector();
        // These numbers are only initial capacities; each Vector still grows as elements are
        // added.
        this.pendingLines = new Vector(3);

        this.overlays = new Vector(5);
        this.extras = new Vector(5);
        this.popups = new Vector(5);
        this.menuItems = new Vector(1);
        this.history = new Vector(1);
        this.icons = new Vector(5);
        this.effects = new Vector(5);
        this.animations = new Vector(5);
        this.cells = new Vector(5);
    }


    public void paint(Graphics g) {
        int pointerY = 148;
        // The oldest queued line is taken only when no line is showing, so lines play one at a
        // time in the order addMessage queued them.
        if (!this.hasLine && this.messageQueue2.size() != 0) {
            this.currentLine = (String) this.messageQueue2.elementAt(0);
            this.hasLine = true;
            this.messageQueue2.removeElementAt(0);
        }

        if (this.hasLine) {
            // While a line is showing, the two pointers move up from y 148 to y 128.
            pointerY = 128;
            this.drawBackdrop(g);
            // Text appears only once the bar is at full height. slideStep goes 1, 2, … 24, and the
            // call that draws at 24 raises it to 25, so the text starts in that same call.
            if (this.slideStep > 24) {
                this.drawScrollingText(g);
            }
        }

        ScreenDrawer.getInstance().drawClippedImage(g, this.pointerImage, 10, pointerY, 0, 6, 10, 6, 0);
        ScreenDrawer.getInstance().drawClippedImage(g, this.pointerImage, 108, pointerY, 0, 6, 10, 6, 0);
    }

    private void drawBackdrop(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(6505489);
        // The bar's top is startY - slideStep + 140 and its height is slideStep, so its bottom
        // stays at 165, below the 160-pixel clip, while the top rises. At slideStep 1 the top is
        // at 164, and at 25 it is at 140.
        g.fillRect(0, this.startY - this.slideStep + 130 + 10, 149, this.slideStep);
        // Growth stops when slideStep reaches startY, which is 25 as set in the constructor and on
        // reset.
        if (this.startY - this.slideStep > 0) {
            ++this.slideStep;
        }

    }

    private void drawScrollingText(Graphics g) {
        int strLen = this.currentLine.length();
        g.setClip(0, 0, 128, 160);
        // A line ends once scrollX exceeds 160 plus 10 pixels per character. A 4-character line
        // ends when scrollX reaches 205, after 41 drawn frames, and the reset lets paint take the
        // next queued line.
        if (this.scrollX > 160 + strLen * 10) {
            this.hasLine = false;
            this.startY = 25;
            this.slideStep = 1;
            this.scrollX = 0;
        }

        if (this.currentLine != null) {
            // The x position falls by 5 each frame from 128, the right edge of the clip, so the
            // text enters from the right and moves left.
            ScreenDrawer.getInstance().drawText(g, this.currentLine, 128 - this.scrollX, 141, 16775065, 20);
        }

        this.scrollX += 5;
    }


    // 最多排队 7 条滚动消息；mess 为 0 时同时写入文本列表
    public void addMessage(String text, int mess) {
        // Once seven lines are waiting, further text is left out of the ticker without notice, but
        // the mess == 0 branch below still records it.
        if (this.messageQueue2.size() < 7) {
            this.messageQueue2.addElement(text);
        }
        if (mess == 0) {
            ScreenDrawer.getInstance().appendWrapped(this.labelsList, text, 120);
        }

    }

    public String[] texts;
    public int speed;
    public int counter;
    public int charIndex;
    public int linePos;
    public int offsetY;
    public int firstVisible;
    public int lastIndex;
    public int cursorIndex;
    public boolean skipping;
    public Option[] choices;
    public int[] stepOffsets;
    public int[] blinkPattern;

}
