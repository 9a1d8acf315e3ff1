/*
 * Runs two small game screens drawn with MIDP Graphics. One is a 14-slot board where a highlight
 * circles the border and stops on the slot holding expValue, which comes from the hud. The other
 * is an 8-row item list where a cursor spins, stops on a winning row, and a panel animation then
 * reveals items. enterState picks the game and prepares its data from canvas.hud; paint then draws
 * it each frame and also advances its counters, so all timing is counted in paint calls. Keys
 * arrive through dispatchKey, which uses the canvas flags shelfPainting and shelfBusy so that
 * handleKey and paint do not overlap. Static fields (sizes, fonts, stepInterval, random) are
 * shared by every instance.
 */
package app.shop.ui;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.draw.ScreenDrawer;
import prirevel.GameCanvasView;

public class TreasureBoxScreen {
  /**
   * Screen and panel sizes are static, so every instance shares them. applyScreenSize overwrites
   * them from screenMode. paintScreen clips to screenWidth by screenHeight, while row, frame and
   * overlay positions use panelWidth and panelHeight.
   */
  public static int screenWidth;
  public static int screenHeight;
  /**
   * The board for the 14-slot game is fixed at 128 by 160 in the constructor. drawBoard, tileImage
   * and the box origin use these sizes rather than the static panel sizes.
   */
  private int boardWidth;
  private int boardHeight;
  public static int panelWidth;
  public static int panelHeight;
  boolean active;
  private GameCanvasView canvas;
  /**
   * screenMode picks the image set and row spacing in loadImages and the sizes in applyScreenSize.
   * Value 3, the constructor default, also makes drawItemList cut names to four characters.
   */
  public int screenMode;
  public static Font smallFont;
  public static Font mediumFont;
  public static Font largeFont;
  public static final int TEXT_COLOR = 0xffe683;
  /**
   * secretCode is copied from canvas.hud.serviceCode in enterState. The values "911", "912" and
   * "913" choose the item pool. "911" also turns on the opening message, the row-choice step and
   * the extra input locking.
   */
  public String secretCode;
  /**
   * cursorIndex is the highlighted row, 0 to 7. Rows 0 to 3 form the right column from top to
   * bottom and rows 4 to 7 the left column from bottom to top, so adding one walks the ring
   * clockwise.
   */
  private int cursorIndex;
  private int idleCounter;
  private int messageTimer;
  private int roundCount;
  private int boxOriginX;
  private int boxOriginY;
  private int expValue;
  /**
   * stepInterval is the number of ticks between cursor moves in the item-list spin. It is static;
   * initSession and the start key reset it to 8, and updateState shrinks or grows it.
   */
  private static int stepInterval;
  public static final Random random;
  private int spinTicks;
  private int holdTicks;
  private int blinkCount;
  /**
   * stepDelay is how many frames the board highlight waits between moves. It falls from 6 to 0
   * during the free spin and climbs back to 8 during the stop.
   */
  private int stepDelay;
  /**
   * targetSlot is the board slot the stop lands on. shuffleSlots sets it to the first slot whose
   * value equals expValue.
   */
  private int targetSlot;
  private int tempIndex;
  private int phase;
  /**
   * buttonState (1 to 5) chooses which button strip drawBoard paints. drawBoard recomputes it from
   * the spin flags at the start of every board frame.
   */
  private int buttonState;
  /**
   * maxSteps and stepCount bound the slow final lap. The stop key sets stepCount to targetSlot and
   * maxSteps to targetSlot plus 14, so exactly 14 single-slot moves are made.
   */
  private int maxSteps;
  private int stepCount;
  private int resultTimer;
  private boolean spinning;
  private boolean slowing;
  private boolean stopRequested;
  private boolean fastSpin;
  private boolean blinking;
  private boolean resultPending;
  /**
   * When concealed is set, the board shows "?" in every slot except slot 1. Key 8 sets it, and it
   * is cleared when resultPending is set.
   */
  private boolean concealed;
  private boolean showReward;
  private boolean readyToStop;
  /**
   * While inputLocked is true, handleKey ignores every key on the item-list screen. It is set
   * during the opening message, the respin countdown, and the "911" highlight that follows that
   * countdown.
   */
  private boolean inputLocked;
  private boolean reachedTarget;
  private int stopTimer;
  private int selectedSlot;
  /**
   * currentItems holds the eight names shown in the item list. setItems rebuilds it, and
   * drawItemList may shorten its entries in place.
   */
  public String[] currentItems;
  /**
   * playMode is 0 before the first spin, 1 after a normal start and 2 after key 8. Only mode 0
   * accepts key 8. In mode 2 the reveal waits for autoSpinCountdown before it starts.
   */
  private byte playMode;
  /**
   * revealRounds counts how many times the reveal animation has tried to go past its last frame.
   * After the third time the summary message is shown.
   */
  private int revealRounds;
  int randomIndex;
  private boolean hasMatch;
  /**
   * previousSlot and replacementIndex are the rows tied to the player's choice in the "911" flow.
   * A value of -1 means no such row, so it never equals a list index in setItems.
   */
  private int previousSlot;
  private int replacementIndex;
  private String[] itemNames;
  private String selectedItemName;
  private String[] itemCounts;
  private int offsetX;
  private int offsetY;
  private int rollTicks;
  private boolean rollEnabled;
  /**
   * choiceState stays -1 until the first highlight on the "911" play screen ends, then becomes 0.
   * For "911", drawFrame shows the left and centre buttons only once it is 0.
   */
  private byte choiceState;
  /**
   * rollIndex is the frame of the reveal animation in phase 4, from 0 to 8. Frames 1 and 8 each
   * last 30 ticks; the rest last 2.
   */
  private int rollIndex;
  private int stripHalfWidth;
  private int rowHeight;
  private int rowSpacing;
  /**
   * winningIndex is the row that receives the hud item and where the phase-3 spin stops.
   */
  private int winningIndex;
  private int spareCounter;
  private String messageText;
  private int autoSpinCountdown;
  private String[] itemNamesMode1;
  private String[] itemNamesMode2;
  private String[] itemNamesMode3;
  private String[] extraItemNames;
  private String[] activeItemNames;
  private String[] alternateItems;
  private boolean useAltList;
  private int itemFrameWidth;
  private int itemFrameHeight;
  /**
   * screenState is the sub-screen of the item-list game: STATE_MESSAGE for the opening text,
   * STATE_SELECT for choosing a row, and STATE_PLAY for spinning and revealing.
   */
  private int screenState;
  private static final int STATE_PLAY = 103;
  private static final int STATE_MESSAGE = 104;
  private static final int STATE_SELECT = 105;
  private int respinTimer;
  /**
   * gameState chooses which game paint and handleKey serve: STATE_BOX for the board, STATE_STRBOX
   * for the item list. STATE_MENU matches neither, so nothing is drawn and keys are ignored.
   */
  private int gameState;
  private static final int STATE_MENU = 0;
  private static final int STATE_BOX = 1;
  private static final int STATE_STRBOX = 2;
  private static final int CODE_THREE = 3;
  private static final int CODE_FOUR = 4;
  private static final int CODE_FIVE = 5;
  private static final long FRAME_MS = 40L;
  private Image logoImage;
  private Image buttonSprite;
  private Image borderTile;
  private Image borderImage;
  private Image titleBanner;
  private Image itemSprite;
  private Image rowBackground;
  private Image moneyIcon;
  private Image panelSprite;
  /**
   * highlightActive and highlightTimer drive a 35-frame blink of the cursor row. Only drawItemList
   * advances the timer, so the blink lasts 35 paint calls of the item-list screen.
   */
  private boolean highlightActive;
  private int highlightTimer;
  private int initialGap;
  /**
   * slotGrid has one entry per board slot: x, y and the value shown. initBoard starts every value
   * at 0 and shuffleSlots fills them in.
   */
  private int[][] slotGrid;
  private long startTime;
  private long lastTime;

  /**
   * The constructor only sets defaults and loads nothing. gameState starts at STATE_MENU, so paint
   * draws nothing until enterState has chosen a game and prepared its images and lists.
   */
  public TreasureBoxScreen(GameCanvasView canvas){
    this.gameState=STATE_MENU;
    this.initialGap=40;
    this.boardWidth=128;
    this.boardHeight=160;
    this.expValue=0;
    this.slotGrid=null;
    this.offsetX=0;
    this.offsetY=0;
    this.active=true;
    this.secretCode="";
    this.messageText="";
    this.screenMode=3;
    this.cursorIndex=0;
    this.randomIndex=0;
    this.inputLocked=false;
    this.hasMatch=false;
    this.previousSlot=-1;
    this.replacementIndex=-1;
    this.rollTicks=0;
    this.rollIndex=0;
    this.revealRounds=0;
    this.reachedTarget=false;
    this.spinTicks=0;
    this.highlightTimer=0;
    this.highlightActive=false;
    this.autoSpinCountdown=50;
    this.useAltList=false;
    this.rollEnabled=false;
    this.choiceState=-1;
    this.respinTimer=-1;
    this.phase=0;
    this.playMode=0;
    this.alternateItems=null;
    this.messageTimer=-1;
    this.activeItemNames=null;
    this.itemNames=null;
    this.itemCounts=null;
    this.itemNamesMode1=null;
    this.itemNamesMode2=null;
    this.itemNamesMode3=null;
    this.extraItemNames=null;
    this.canvas=canvas;
  }

  /**
   * Drops the current game's resources so the garbage collector can reclaim them. The board branch
   * also clears the spin flags and slotGrid, so initBoard must run again before the board is
   * drawn. The other branch drops the item-list images and the item and message data.
   */
  public void reset(){
    if(this.gameState==STATE_BOX){
      this.logoImage=null;
      this.buttonSprite=null;
      this.borderTile=null;
      this.selectedSlot=1;
      this.idleCounter=0;
      this.stopTimer=0;
      this.holdTicks=0;
      this.blinkCount=0;
      this.stepDelay=6;
      this.targetSlot=0;
      this.tempIndex=0;
      this.roundCount=0;
      this.boxOriginX=0;
      this.boxOriginY=0;
      this.buttonState=1;
      this.resultTimer=0;
      this.spinning=false;
      this.slowing=false;
      this.stopRequested=false;
      this.fastSpin=true;
      this.blinking=false;
      this.resultPending=false;
      this.readyToStop=false;
      this.concealed=false;
      this.showReward=false;
      this.slotGrid=null;
    }else{
      // Any gameState other than STATE_BOX takes this branch, including STATE_MENU.
      if(this.borderImage!=null){
        this.borderImage=null;
      }
      if(this.borderImage!=null){
        this.titleBanner=null;
      }
      if(this.itemSprite!=null){
        this.itemSprite=null;
      }
      if(this.rowBackground!=null){
        this.rowBackground=null;
      }
      if(this.moneyIcon!=null){
        this.moneyIcon=null;
      }
      if(this.moneyIcon!=null){
        this.panelSprite=null;
      }
      if(this.currentItems!=null){
        this.currentItems=null;
      }
      if(this.alternateItems!=null){
        this.alternateItems=null;
      }
      if(this.messageText!=null){
        this.messageText=null;
      }
    }
    // System.gc only requests a collection. Clearing the image references above is what makes
    // their memory collectable.
    System.gc();
  }

  /**
   * Drops the canvas reference. paint and dispatchKey both read canvas fields, so neither can be
   * used after this.
   */
  public void dispose(){
    this.canvas=null;
    System.gc();
  }

  /**
   * Draws the shared ScreenDrawer panel, then the text wrapped at charsPerLine characters starting
   * at (5, 52). Both callers pass null for leftText and rightText, so only the wrapped text
   * appears.
   */
  private void drawHeader(Graphics g,String text,Font headerFont, int charsPerLine, int textY,
      String leftText, String rightText){
    int left = 0;
    int top = 50;
    int width = 0;
    int height = 0;
    ScreenDrawer.getInstance().drawPanel(g);
    this.drawWrappedText(g, text, headerFont, charsPerLine, 5 + left, top + 2);
    // textOffset lifts the side labels by an amount tied to the font's size class. A font other
    // than the three static ones leaves it at 0.
    int textOffset = 0;
    if(headerFont == largeFont) {
      textOffset = 14;
    } else if(headerFont == smallFont) {
      textOffset = 10;
    } else if(headerFont == mediumFont) {
      textOffset = 12;
    }
    if(leftText != null) {
      g.drawString(leftText, left + 10, top + height - textOffset, 20);
    }
    if(rightText != null) {
      g.drawString(rightText, left + width - 10 - headerFont.stringWidth(rightText), top + height - textOffset, 20);
    }
  }

  /**
   * Covers a width by height area with copies of the tile, drawing one extra column and row so any
   * remainder is filled. For example, width 128 with a 16-pixel tile gives 128/16+1 = 9 columns.
   * The clip is reset to the whole board first.
   */
  public void tileImage(Graphics g, Image tile, int width, int height) {
    g.setClip(0, 0, this.boardWidth, this.boardHeight);
    for(int x=0;x<width/tile.getWidth()+1; x=x+1) {
      for(int y=0;y<height/tile.getHeight()+1; y=y+1) {
        g.drawImage(tile,x*tile.getWidth() , y*tile.getHeight(), 20);
      }
    }
  }

  /**
   * Paints the item-list background from back to front: the tiled panel pattern, the border, the
   * bottom strip, the optional money icon and title banner, then button frames chosen by
   * screenState, phase and secretCode. Each image layer is skipped when its image failed to load.
   */
  private void drawFrame(Graphics g) {
    if (this.panelSprite!=null) {
      int cx;
      int cy;
      for(cx=0;cx<panelWidth/10; cx++) {
        for(cy=0;cy<panelHeight/12; cy++) {
          g.drawRegion(this.panelSprite, 6, 6, 10, 12, 0, 10*cy , 12*cx, 20);
        }
      }
      // Transform 2 is the MIDP Sprite mirror. The same 39-pixel half is drawn left of centre and
      // mirrored right of centre, forming a symmetric centrepiece.
      g.drawRegion(this.panelSprite, 52, 25, 39, 88, 0, panelWidth/2-39, (this.panelHeight-88)/2, 20);
      g.drawRegion(this.panelSprite, 52, 25, 39, 88, 2, panelWidth/2, (this.panelHeight-88)/2, 20);
    }
    if(this.borderImage!=null) {
      // Draws the top and bottom edges every 8 pixels, then side edges with the left one mirrored,
      // then the four 16 by 24 corners. The lower border sits 22 pixels above the panel bottom,
      // leaving room for the filled strip.
      for (int i = 0; i < this.panelWidth / 8; ++i) {
        g.drawRegion(this.borderImage, 16, 0, 8, 15, 0, 8 * i, 0, 20);
        g.drawRegion(this.borderImage, 40, 0, 8, 7, 0, 8 * i, this.panelHeight - 22 - 7, 20);
      }
      for(int i = 0; i < this.panelHeight / 8; ++i) {
        g.drawRegion(this.borderImage, 16, 15, 6, 8, 0, this.panelWidth - 6-3, 8 * i, 20);
        g.drawRegion(this.borderImage, 16, 15, 6, 8, 2, 3, 8 * i, 20);
      }
      g.drawRegion(this.borderImage, 0, 0, 16, 24, 0, 0, 0, 20);
      g.drawRegion(this.borderImage, 24, 0, 16, 24, 0, 0, this.panelHeight-24-22, 20);
      g.drawRegion(this.borderImage, 0, 0, 16, 24, 2, this.panelWidth-16, 0, 20);
      g.drawRegion(this.borderImage, 24, 0, 16, 24, 2, this.panelWidth-16, this.panelHeight-24-22, 20);
    }
    g.setColor(2626304);
    g.fillRect(0, this.panelHeight- 22, this.panelWidth, 22);
    if(this.moneyIcon!=null) {
      g.drawImage(this.moneyIcon, (this.panelWidth-this.moneyIcon.getWidth())/2,this.panelHeight- 28-this.moneyIcon.getHeight(), 20);
    }
    if(this.titleBanner!=null) {
      g.drawImage(this.titleBanner, (this.panelWidth-this.titleBanner.getWidth())/2,2, 20);
    }
    // itemSprite holds seven equal frames stacked vertically, since itemFrameHeight is a seventh
    // of its height. Frame 5 is drawn at the right in every branch. The left frame follows the
    // phase: 0, 1 and 2 in phases 0 to 2, 3 in phases 3 and 4, none in phase 5, and frame 6 while
    // selecting.
    if(this.itemSprite!=null) {
      if(this.screenState==STATE_SELECT) {
        g.drawRegion(this.itemSprite, 0, this.itemFrameHeight*6, this.itemFrameWidth, this.itemFrameHeight, 0, 5, this.panelHeight-this.itemFrameHeight-3, 20);
        g.drawRegion(this.itemSprite, 0, this.itemFrameHeight*5, this.itemFrameWidth, this.itemFrameHeight, 0, this.panelWidth-this.itemFrameWidth-5, this.panelHeight-this.itemFrameHeight-3, 20);
      }else{
        // With code "911", the left and centre buttons stay hidden until choiceState is 0; other
        // codes show them at once. The centre frame 4 is left out in playMode 2, because key 8 is
        // no longer accepted there.
        if(this.phase==0){
          if(this.secretCode.equals("911")){
            if(this.choiceState==0){
              g.drawRegion(this.itemSprite, 0, 0, this.itemFrameWidth, this.itemFrameHeight, 0, 5, this.panelHeight-this.itemFrameHeight-3, 20);
            }
          }else{
            g.drawRegion(this.itemSprite, 0, 0, this.itemFrameWidth, this.itemFrameHeight, 0, 5, this.panelHeight-this.itemFrameHeight-3, 20);
          }
          if(this.playMode!=2){
            if(this.secretCode.equals("911")){
              if(this.choiceState==0){
                g.drawRegion(this.itemSprite, 0, this.itemFrameHeight*4, this.itemFrameWidth, this.itemFrameHeight, 0, (this.panelWidth-this.itemFrameWidth)/2, this.panelHeight-this.itemFrameHeight-3, 20);
              }
            }else{
              g.drawRegion(this.itemSprite, 0, this.itemFrameHeight*4, this.itemFrameWidth, this.itemFrameHeight, 0, (this.panelWidth-this.itemFrameWidth)/2, this.panelHeight-this.itemFrameHeight-3, 20);
            }
          }
          g.drawRegion(this.itemSprite, 0, this.itemFrameHeight*5, this.itemFrameWidth, this.itemFrameHeight, 0, this.panelWidth-this.itemFrameWidth-5, this.panelHeight-this.itemFrameHeight-3, 20);
        }else if(this.phase==1){
          g.drawRegion(this.itemSprite, 0, this.itemFrameHeight, this.itemFrameWidth, this.itemFrameHeight, 0, 5, this.panelHeight-this.itemFrameHeight-3, 20);
          g.drawRegion(this.itemSprite, 0, this.itemFrameHeight*5, this.itemFrameWidth, this.itemFrameHeight, 0, this.panelWidth-this.itemFrameWidth-5, this.panelHeight-this.itemFrameHeight-3, 20);
        }else if(this.phase==2){
          g.drawRegion(this.itemSprite, 0, this.itemFrameHeight*2, this.itemFrameWidth, this.itemFrameHeight, 0, 5, this.panelHeight-this.itemFrameHeight-3, 20);
          g.drawRegion(this.itemSprite, 0, this.itemFrameHeight*5, this.itemFrameWidth, this.itemFrameHeight, 0, this.panelWidth-this.itemFrameWidth-5, this.panelHeight-this.itemFrameHeight-3, 20);
        }else if(this.phase==3||this.phase==4){
          g.drawRegion(this.itemSprite, 0, this.itemFrameHeight*3, this.itemFrameWidth, this.itemFrameHeight, 0, 5, this.panelHeight-this.itemFrameHeight-3, 20);
          g.drawRegion(this.itemSprite, 0, this.itemFrameHeight*5, this.itemFrameWidth, this.itemFrameHeight, 0, this.panelWidth-this.itemFrameWidth-5, this.panelHeight-this.itemFrameHeight-3, 20);
        }else if(this.phase==5){
          g.drawRegion(this.itemSprite, 0, this.itemFrameHeight*5, this.itemFrameWidth, this.itemFrameHeight, 0, this.panelWidth-this.itemFrameWidth-5, this.panelHeight-this.itemFrameHeight-3, 20);
        }
      }
    }
  }

  /**
   * Draws eight rows, four per column, and also runs the highlight timer for the cursor row. It is
   * the only place highlightTimer advances. The list needs at least eight entries, and the method
   * returns without drawing when the row image or the list is null.
   */
  private void drawItemList(Graphics g,String[] itemNames) {
    g.setFont(smallFont);
    g.setColor(TEXT_COLOR);
    if(this.rowBackground==null || itemNames==null) {
      return;
    }
    for(int i=0;i<8; ++i) {
      // In screenMode 3, names longer than four characters are cut by writing back into the passed
      // array. currentItems therefore keeps the shortened text for later name comparisons.
      if(this.screenMode == 3 && itemNames[i].length() > 4) {
        itemNames[i] = itemNames[i].substring(0, 4);
      }
      // Rows 4 to 7 go in the left column with y based on 7 - i. Row 4 is lowest and row 7 at the
      // top, continuing the ring from row 3 at the bottom right.
      if(i>3) {
        if(i==this.cursorIndex) {
          if(this.highlightActive) {
            // While the highlight runs on the "911" play screen in phase 0, input stays locked.
            // After 35 frames the highlight and the hidden list both end, and the first such
            // ending also unlocks input and sets choiceState to 0.
            ++this.highlightTimer;
            if(this.highlightActive && this.screenState==STATE_PLAY && this.phase==0 && this.secretCode.equals("911")) {
              this.inputLocked=true;
            }
            if(this.highlightTimer>=35) {
              this.highlightTimer=0;
              this.highlightActive=false;
              this.useAltList=false;
              if(this.choiceState==-1 && this.screenState==STATE_PLAY && this.phase==0 && this.secretCode.equals("911")) {
                this.inputLocked=false;
                this.choiceState=0;
              }
            }
            // The highlighted row switches every 5 frames between the two halves of rowBackground
            // and their text colours. Timer values 0 to 4 use the second half, 5 to 9 the first,
            // and so on.
            if(this.highlightTimer%10>=5) {
              g.drawRegion(this.rowBackground, 0, 0, this.stripHalfWidth, this.rowHeight, 0, (panelWidth- this.rowBackground.getWidth())/2, 20+ this.rowSpacing * (7 - i), 20);
              this.drawOutlinedText(g, itemNames[i], 9, 23+ this.rowSpacing * (7 - i)-1+2, 0, 0x947c15, 20);
            }else {
              g.drawRegion(this.rowBackground, this.stripHalfWidth, 0, this.stripHalfWidth, this.rowHeight, 0, (panelWidth- this.rowBackground.getWidth())/2, 20+ this.rowSpacing  * (7 - i), 20);
              this.drawOutlinedText(g, itemNames[i], 9, 23+ this.rowSpacing * (7 - i)-1+2, 0x7b2e00, 0xffef4e, 20);
            }
          }else {
            g.drawRegion(this.rowBackground, this.stripHalfWidth, 0, this.stripHalfWidth, this.rowHeight, 0, (panelWidth- this.rowBackground.getWidth())/2, 20+ this.rowSpacing * (7 - i), 20);
            this.drawOutlinedText(g, itemNames[i], 9, 23+ this.rowSpacing * (7 - i)-1+2, 0x7b2e00, 0xffef4e, 20);
          }
        }else {
          // Rows other than the cursor row use the first half of rowBackground with black-outlined
          // text, one pixel lower than the cursor row's text.
          g.drawRegion(this.rowBackground, 0, 0, this.stripHalfWidth, this.rowHeight, 0, (panelWidth- this.rowBackground.getWidth())/2, 20+ this.rowSpacing * (7 - i), 20);
          this.drawOutlinedText(g, itemNames[i], 9, 23+ this.rowSpacing * (7 - i)+2, 0, 0x947c15, 20);
        }
      }else if(i==this.cursorIndex) {
        if(this.highlightActive) {
          ++this.highlightTimer;
          if(this.highlightActive && this.screenState==STATE_PLAY && this.phase==0 && this.secretCode.equals("911")) {
            this.inputLocked=true;
          }
          if(this.highlightTimer>=35) {
            this.highlightTimer=0;
            this.highlightActive=false;
            this.useAltList=false;
            if(this.choiceState==-1 && this.screenState==STATE_PLAY && this.phase==0 && this.secretCode.equals("911")) {
              this.inputLocked=false;
              this.choiceState=0;
            }
          }
          if(this.highlightTimer%10>=5) {
            g.drawRegion(this.rowBackground, 0, 0, this.stripHalfWidth, this.rowHeight, 0, panelWidth/2, 20+ this.rowSpacing * i, 20);
            this.drawOutlinedText(g, itemNames[i], panelWidth/2+4, 23+ this.rowSpacing * i-1+2, 0, 0x947c15, 20);
          }else {
            g.drawRegion(this.rowBackground, this.stripHalfWidth, 0, this.stripHalfWidth, this.rowHeight, 0, panelWidth/2, 20+ this.rowSpacing * i, 20);
            this.drawOutlinedText(g, itemNames[i], panelWidth/2+4, 23+ this.rowSpacing * i-1+2, 0x7b2e00, 0xffef4e, 20);
          }
        }else {
          g.drawRegion(this.rowBackground, this.stripHalfWidth, 0, this.stripHalfWidth, this.rowHeight, 0, panelWidth/2, 20+ this.rowSpacing * i, 20);
          this.drawOutlinedText(g, itemNames[i], panelWidth/2+4, 23+ this.rowSpacing * i-1+2, 0x7b2e00, 0xffef4e, 20);
        }
      }else {
        g.drawRegion(this.rowBackground, 0, 0, this.stripHalfWidth, this.rowHeight, 0, panelWidth/2, 20+ this.rowSpacing * i, 20);
        this.drawOutlinedText(g, itemNames[i], panelWidth/2+4, 23+ this.rowSpacing * i+2, 0, 0x947c15, 20);
      }
    }
  }

  /**
   * In phase 4, once the highlight has ended and rolling is enabled, draws the reveal frame chosen
   * by rollIndex; in phase 5 it draws the summary message. Frames 0 to 4 draw a left half plus its
   * mirror (transform 2). Frames 5 to 8 draw vertically flipped halves (transforms 1 and 3).
   */
  private void drawRollOverlay(Graphics g) {
    if(this.phase==4) {
      if(this.panelSprite!=null) {
        if(!this.highlightActive&&this.rollEnabled) {
          // Panel heights are 89, 149, 109, 71 and 22 for frames 0 to 4, then 22, 71, 109 and 149
          // for frames 5 to 8. Frames 1 to 3 print the winning row's name at six characters per
          // line; frames 7 and 8 list the hud items instead.
          if(this.rollIndex==0) {
            g.drawRegion(this.panelSprite, 0, 0, 42, 89, 0, panelWidth/2-42, 30, 20);
            g.drawRegion(this.panelSprite, 0, 0, 42, 89, 2, panelWidth/2, 30, 20);
          }else if(this.rollIndex==1||this.rollIndex==8) {
            if(this.rollIndex==1) {
              g.drawRegion(this.panelSprite, 42, 0, 49, 149, 0, panelWidth/2-49, (panelHeight-149)/2, 20);
              g.drawRegion(this.panelSprite, 42, 0, 49, 149, 2, panelWidth/2, (panelHeight-149)/2, 20);
              this.drawWrappedText(g, this.currentItems[this.winningIndex], smallFont, 6, (panelWidth-smallFont.stringWidth(this.currentItems[this.winningIndex]))/2, panelHeight/2);
            }else if(this.rollIndex==8) {
              g.drawRegion(this.panelSprite, 42, 0, 49, 149, 1, panelWidth/2-49, (panelHeight-149)/2, 20);
              g.drawRegion(this.panelSprite, 42, 0, 49, 149, 3, panelWidth/2, (panelHeight-149)/2, 20);
              this.drawItemNames(g);
            }
          }else if(this.rollIndex==2||this.rollIndex==7) {
            if(this.rollIndex==2) {
              g.drawRegion(this.panelSprite, 91, 0, 49, 109, 0, panelWidth/2-49, (panelHeight-109)/2, 20);
              g.drawRegion(this.panelSprite, 91, 0, 49, 109, 2, panelWidth/2, (panelHeight-109)/2, 20);
              this.drawWrappedText(g, this.currentItems[this.winningIndex], smallFont, 6, (panelWidth-smallFont.stringWidth(this.currentItems[this.winningIndex]))/2, panelHeight/2);
            }
            if(this.rollIndex==7) {
              g.drawRegion(this.panelSprite, 91, 0, 49, 109, 1, panelWidth/2-49, (panelHeight-109)/2, 20);
              g.drawRegion(this.panelSprite, 91, 0, 49, 109, 3, panelWidth/2, (panelHeight-109)/2, 20);
              this.drawItemNames(g);
            }
          }else if(this.rollIndex==3||this.rollIndex==6) {
            if(this.rollIndex==3) {
              g.drawRegion(this.panelSprite, 140, 0, 49, 71, 0, panelWidth/2-49, (panelHeight-71)/2, 20);
              g.drawRegion(this.panelSprite, 140, 0, 49, 71, 2, panelWidth/2, (panelHeight-71)/2, 20);
              this.drawWrappedText(g, this.currentItems[this.winningIndex], smallFont, 6, (panelWidth-smallFont.stringWidth(this.currentItems[this.winningIndex]))/2, panelHeight/2);
            }else {
              g.drawRegion(this.panelSprite, 140, 0, 49, 71, 1, panelWidth/2-49, (panelHeight-71)/2, 20);
              g.drawRegion(this.panelSprite, 140, 0, 49, 71, 3, panelWidth/2, (panelHeight-71)/2, 20);
            }
          }else if(this.rollIndex==4) {
            g.drawRegion(this.panelSprite, 140, 72, 49, 22, 0, panelWidth/2-49, (panelHeight-22)/2, 20);
            g.drawRegion(this.panelSprite, 140, 72, 49, 22, 2, panelWidth/2, (panelHeight-22)/2, 20);
          }else if(this.rollIndex==5) {
            g.drawRegion(this.panelSprite, 140, 72, 49, 22, 1, panelWidth/2-49, (panelHeight-22)/2, 20);
            g.drawRegion(this.panelSprite, 140, 72, 49, 22, 3, panelWidth/2, (panelHeight-22)/2, 20);
          }
        }
      }
    }else if(this.phase==5) {
      this.drawHeader(g, this.messageText, smallFont, 7, 1, null, null);
    }
  }

  /**
   * Paints the board and then advances its animation, so each call is one tick. It draws the
   * frame, cells and buttons, then slot values and the selected slot, then the reward panel, and
   * finally runs the timers that move selectedSlot. initBoard must have set slotGrid and the
   * images first.
   */
  private void drawBoard(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, this.boardWidth, this.boardHeight);
    for(int x=0;x<(this.boardWidth-32)/8; x=x+1) {
      g.drawRegion(this.borderTile, 16, 0, 8, 15, 0, 16+x*8 , 0, 20);
    }
    for(int y=0;y<(this.boardHeight-48)/8; y=y+1) {
      g.drawRegion(this.borderTile, 16, 15, 6, 8, 0, 0, 24+y*8, 20);
      g.drawRegion(this.borderTile, 16, 15, 6, 8, 2, this.boardWidth-6, 24+y*8, 20);
    }
    // A shift binds more loosely than subtraction, so this is (boardWidth - logoWidth) / 2, which
    // centres the logo.
    g.drawImage(this.logoImage, this.boardWidth-this.logoImage.getWidth()>>1, 2, 20);
    // The same precedence applies: x = (128 - 120) / 2 = 4 and y = (160 - 32 - 120) / 2 + 9 = 13
    // for the fixed board size.
    int x=this.boardWidth-120>>1;
    int y=(this.boardHeight-32-120>>1)+9;
    // Outlines the 14 cells in ring order: three across the top (the middle one 69 wide), four
    // down the right side, four back along the bottom and three up the left, matching the slotGrid
    // order.
    g.setColor(0x7d6611);
    g.drawRect(x, y, 23, 22);
    g.drawRect(x+23, y, 69, 22);
    g.drawRect(x+92, y, 23, 22);
    g.drawRect(x+92, y+22, 23, 22);
    g.drawRect(x+92, y+22*2, 23, 22);
    g.drawRect(x+92, y+22*3, 23, 22);
    g.drawRect(x+92, y+22*4, 23, 22);
    g.drawRect(x+69, y+22*4, 23, 22);
    g.drawRect(x+23*2, y+22*4, 23, 22);
    g.drawRect(x+23, y+22*4, 23, 22);
    g.drawRect(x, y+22*4, 23, 22);
    g.drawRect(x, y+22*3, 23, 22);
    g.drawRect(x, y+22*2, 23, 22);
    g.drawRect(x, y+22, 23, 22);
    for(int xx=0;xx<(this.boardWidth-32)/8; xx=xx+1) {
      g.drawRegion(this.borderTile, 40, 0, 8, 7, 2, 16+xx*8 , this.boardHeight-29, 20);
    }
    g.drawRegion(this.borderTile, 0, 0, 16, 24, 0, 0, 0, 20);
    g.drawRegion(this.borderTile, 24, 0, 16, 24, 0, 0, this.boardHeight-24-22, 20);
    g.drawRegion(this.borderTile, 0, 0, 16, 24, 2, this.boardWidth-16, 0, 20);
    g.drawRegion(this.borderTile, 24, 0, 16, 24, 2, this.boardWidth-16, this.boardHeight-24-22, 20);
    // Later checks override earlier ones. The priority is resultPending (4), then slowing (2),
    // readyToStop (3), spinning (2) and concealed while idle (5). When none holds, the previous
    // state is kept.
    if(this.concealed&&!this.spinning) {
      this.buttonState=5;
    }
    if(this.spinning) {
      this.buttonState=2;
    }
    if(this.readyToStop) {
      this.buttonState=3;
    }
    if(this.slowing) {
      this.buttonState=2;
    }
    if(this.resultPending) {
      this.buttonState=4;
    }
    // Each state draws 36 by 15 buttons taken from buttonSprite rows 15 pixels apart. The right
    // button (row 75) appears in every state; the middle one (row 60) appears only in state 1.
    switch(this.buttonState) {
      case 1:
        g.drawRegion(this.buttonSprite, 0, 0, 36, 15, 0, this.boardWidth-124>>1, this.boardHeight-18, 20);
        g.drawRegion(this.buttonSprite, 0, 60, 36, 15, 0, (this.boardWidth-124>>1)+36+8, this.boardHeight-18, 20);
        g.drawRegion(this.buttonSprite, 0, 75, 36, 15, 0, (this.boardWidth-124>>1)+36+8+36+8, this.boardHeight-18, 20);
        break;
      case 2:
        g.drawRegion(this.buttonSprite, 0, 15, 36, 15, 0, this.boardWidth-124>>1, this.boardHeight-18, 20);
        if(this.slowing) {
          g.drawRegion(this.buttonSprite, 0, 45, 36, 15, 0, this.boardWidth-124>>1, this.boardHeight-18, 20);
        }
        g.drawRegion(this.buttonSprite, 0, 75, 36, 15, 0, (this.boardWidth-124>>1)+36+8+36+8, this.boardHeight-18, 20);
        break;
      case 3:
        g.drawRegion(this.buttonSprite, 0, 30, 36, 15, 0, this.boardWidth-124>>1, this.boardHeight-18, 20);
        g.drawRegion(this.buttonSprite, 0, 75, 36, 15, 0, (this.boardWidth-124>>1)+36+8+36+8, this.boardHeight-18, 20);
        break;
      case 4:
        g.drawRegion(this.buttonSprite, 0, 15, 36, 15, 0, this.boardWidth-124>>1, this.boardHeight-18, 20);
        g.drawRegion(this.buttonSprite, 0, 75, 36, 15, 0, (this.boardWidth-124>>1)+36+8+36+8, this.boardHeight-18, 20);
        break;
      case 5:
        g.drawRegion(this.buttonSprite, 0, 0, 36, 15, 0, this.boardWidth-124>>1, this.boardHeight-18, 20);
        g.drawRegion(this.buttonSprite, 0, 75, 36, 15, 0, (this.boardWidth-124>>1)+36+8+36+8, this.boardHeight-18, 20);
        break;
    }
    g.setColor(0xffffff);
    // Values are drawn one character at a time about 9 pixels apart, with slots 6 and 10 raised 2
    // pixels. A value outside the listed cases, such as an expValue of 2, draws nothing.
    for(int i=0;i<this.slotGrid.length; ++i) {
      if(this.concealed) {
        if(i==1) {
          // While concealed, slot 1 still shows its 50 and every other slot shows "?".
          g.drawString("5", this.slotGrid[i][0]+5+20, this.slotGrid[i][1]+6+(i==6||i==10?-2:0), 20);
          g.drawString("0", this.slotGrid[i][0]+9+20+5, this.slotGrid[i][1]+6+(i==6||i==10?-2:0), 20);
        }else {
          g.drawString("?", this.slotGrid[i][0]+7, this.slotGrid[i][1]+7+(i==6||i==10?-2:0), 20);
        }
      }else {
        switch(this.slotGrid[i][2]) {
          case 1:
          case 3:
          case 5:
          case 8:
            g.drawString(""+this.slotGrid[i][2], this.slotGrid[i][0]+5, this.slotGrid[i][1]+6+(i==6||i==10?-2:0), 20);
            break;
          case 10:
          case 15:
          case 20:
          case 25:
          case 30:
          case 35:
          case 40:
            // Two-digit values are split into their two characters. For example, 25 draws "2" at
            // x+2 and "5" at x+11.
            g.drawString(new StringBuffer().append(this.slotGrid[i][2]).append("").toString().charAt(0)+"", this.slotGrid[i][0]+2, this.slotGrid[i][1]+6+(i==6||i==10?-2:0), 20);
            g.drawString(new StringBuffer().append(this.slotGrid[i][2]).append("").toString().charAt(1)+"", this.slotGrid[i][0]+9+2, this.slotGrid[i][1]+6+(i==6||i==10?-2:0), 20);
            break;
          // 50 is the value shuffleSlots puts in the wide slot 1, so its digits are pushed 20
          // pixels right to sit inside that cell.
          case 50:
            g.drawString("5", this.slotGrid[i][0]+5+20, this.slotGrid[i][1]+6+(i==6||i==10?-2:0), 20);
            g.drawString("0", this.slotGrid[i][0]+9+20+5, this.slotGrid[i][1]+6+(i==6||i==10?-2:0), 20);
            break;
        }
      }
    }
    // When blinking is false, the selected slot gets a filled box and its value is redrawn in
    // yellow on top. The offsets per slot line the box up with each cell. Toggling blinking
    // therefore makes the stopped slot flash.
    if(!this.blinking) {
      g.setColor(0xc0a200);
      switch(this.selectedSlot) {
        case 0:
          g.fillRect(this.slotGrid[this.selectedSlot][0]-1, this.slotGrid[this.selectedSlot][1]+5, 22, 21);
          break;
        case 1:
          g.fillRect(this.slotGrid[this.selectedSlot][0], this.slotGrid[this.selectedSlot][1]+6, 68, 20);
          break;
        case 2:
        case 3:
        case 4:
        case 5:
          g.fillRect(this.slotGrid[this.selectedSlot][0]-1, this.slotGrid[this.selectedSlot][1]+5, 22, 21);
          break;
        case 6:
          g.fillRect(this.slotGrid[this.selectedSlot][0]-1, this.slotGrid[this.selectedSlot][1]+4, 22, 21);
          break;
        case 7:
          g.fillRect(this.slotGrid[this.selectedSlot][0]-3, this.slotGrid[this.selectedSlot][1]+5, 22, 21);
          break;
        case 8:
        case 9:
          g.fillRect(this.slotGrid[this.selectedSlot][0], this.slotGrid[this.selectedSlot][1]+5, 22, 21);
          break;
        case 10:
          g.fillRect(this.slotGrid[this.selectedSlot][0], this.slotGrid[this.selectedSlot][1]+4, 22, 21);
          break;
        case 11:
          g.fillRect(this.slotGrid[this.selectedSlot][0], this.slotGrid[this.selectedSlot][1]+5, 22, 21);
          break;
        case 12:
        case 13:
          g.fillRect(this.slotGrid[this.selectedSlot][0], this.slotGrid[this.selectedSlot][1]+5, 22, 21);
          break;
      }
      g.setColor(0xffff00);
      if(this.concealed) {
        if(this.selectedSlot==1) {
          g.drawString("5", this.slotGrid[this.selectedSlot][0]+5+20, this.slotGrid[this.selectedSlot][1]+6+(this.selectedSlot==6||this.selectedSlot==10?-2:0), 20);
          g.drawString("0", this.slotGrid[this.selectedSlot][0]+9+20+5, this.slotGrid[this.selectedSlot][1]+6+(this.selectedSlot==6||this.selectedSlot==10?-2:0), 20);
        }else {
          g.drawString("?", this.slotGrid[this.selectedSlot][0]+7, this.slotGrid[this.selectedSlot][1]+7+(this.selectedSlot==6||this.selectedSlot==10?-2:0), 20);
        }
      }else {
        switch(this.slotGrid[this.selectedSlot][2]) {
          case 1:
          case 3:
          case 5:
          case 8:
            g.drawString(""+this.slotGrid[this.selectedSlot][2], this.slotGrid[this.selectedSlot][0]+5, this.slotGrid[this.selectedSlot][1]+6+(this.selectedSlot==6||this.selectedSlot==10?-2:0), 20);
            break;
          case 10:
          case 15:
          case 20:
          case 25:
          case 30:
          case 35:
          case 40:
            g.drawString(new StringBuffer().append(this.slotGrid[this.selectedSlot][2]).append("").toString().charAt(0)+"", this.slotGrid[this.selectedSlot][0]+2, this.slotGrid[this.selectedSlot][1]+6+(this.selectedSlot==6||this.selectedSlot==10?-2:0), 20);
            g.drawString(new StringBuffer().append(this.slotGrid[this.selectedSlot][2]).append("").toString().charAt(1)+"", this.slotGrid[this.selectedSlot][0]+9+2, this.slotGrid[this.selectedSlot][1]+6+(this.selectedSlot==6||this.selectedSlot==10?-2:0), 20);
            break;
          case 50:
            g.drawString("5", this.slotGrid[this.selectedSlot][0]+5+20, this.slotGrid[this.selectedSlot][1]+6+(this.selectedSlot==6||this.selectedSlot==10?-2:0), 20);
            g.drawString("0", this.slotGrid[this.selectedSlot][0]+9+20+5, this.slotGrid[this.selectedSlot][1]+6+(this.selectedSlot==6||this.selectedSlot==10?-2:0), 20);
            break;
        }
      }
    }
    // The reward panel shows expValue in text clipped to 120 by 48 pixels at (2, 45).
    if(this.showReward) {
      int textX = -8;
      int textY = 45;
      ScreenDrawer.getInstance().drawPanel(g);
      g.setClip(10 + textX, textY, 120, 48);
      ScreenDrawer.getInstance().drawText(g, "获得" + this.expValue + "万经验值", textX + 16, textY + 2, 0xd7d7d7, 20);
      ScreenDrawer.getInstance().drawText(g, "到传世老兵处领取", textX + 16, textY + 15 + 4, 0xd7d7d7, 20);
    }
    // Once resultPending is set, showReward follows after resultTimer passes 30 frames, or 55 if
    // concealed is still set.
    if(this.resultPending) {
        this.resultTimer=this.resultTimer+1;
      if(this.resultTimer>(this.concealed?55:30)) {
        this.showReward=true;
      }
    }
    // During the free spin, stepDelay drops by one every 11 frames. From 6 it reaches 0 after 66
    // frames, and readyToStop is set at the next 11-frame mark, about 77 frames after the start.
    if(this.spinning) {
      this.stopTimer=this.stopTimer+1;
      if(this.stopTimer>10) {
        if(this.stepDelay>0) {
          this.stepDelay=this.stepDelay-1;
        }else {
          this.stepDelay=0;
          this.readyToStop=true;
        }
        this.stopTimer=0;
      }
    }
    // The stop runs in three stages: fast travel to targetSlot, then a slowing lap of 14 moves,
    // then six blink toggles five frames apart. After that, resultPending is set and concealed is
    // cleared.
    if(this.stopRequested) {
      // keep moving at full speed until the highlight reaches the target slot, then slow down
      if(this.selectedSlot!=this.targetSlot&&this.fastSpin) {
        this.stepDelay=0;
        if(this.selectedSlot<this.slotGrid.length-1) {
          this.selectedSlot=this.selectedSlot+1;
        }else {
          this.selectedSlot=0;
        }
      }else {
        // A slow move happens when holdTicks exceeds stepDelay, and stepDelay grows by one per
        // move up to 8. Starting from 0, the gaps between moves are 1, 2, ... 9 frames and then
        // stay at 9.
        this.fastSpin=false;
        this.holdTicks=this.holdTicks+1;
        if(this.holdTicks>this.stepDelay) {
          if(this.stepCount<this.maxSteps) {
            this.stepCount=this.stepCount+1;
            if(this.selectedSlot<this.slotGrid.length-1) {
              this.selectedSlot=this.selectedSlot+1;
            }else {
              this.selectedSlot=0;
            }
          }
          this.holdTicks=0;
          if(this.stepDelay<8) {
            this.stepDelay=this.stepDelay+1;
          }else {
            this.stepDelay=8;
          }
        }
        // After the 14th move the highlight is set to targetSlot. A lap of 14 moves over 14 slots
        // ends where it began, so this is the slot already reached.
        if(this.stepCount>=this.maxSteps) {
          this.selectedSlot=this.targetSlot;
          if(this.roundCount>5) {
            this.blinking=false;
            this.concealed=false;
            this.resultPending=true;
            return;
          }
          this.blinkCount=this.blinkCount+1;
          if(this.blinkCount>4) {
            this.blinking=!this.blinking;
            this.blinkCount=0;
            this.roundCount=this.roundCount+1;
          }
          return;
        }
      }
      this.readyToStop=false;
    }else {
      // In the free spin the highlight moves when idleCounter exceeds stepDelay. With stepDelay 6
      // it moves every 7 frames; with 0 it moves every frame. The counter keeps running while the
      // board is idle.
      this.idleCounter=this.idleCounter+1;
      if(this.idleCounter>this.stepDelay&&this.spinning) {
        if(this.selectedSlot<this.slotGrid.length-1) {
          this.selectedSlot=this.selectedSlot+1;
        }else {
          this.selectedSlot=0;
        }
        this.idleCounter=0;
      }
    }
  }

  /**
   * Advances the item-list state once per frame before drawing, then draws the current sub-screen
   * in the translated panel area. The translation is undone at the end, so paint's caller gets
   * back screen coordinates.
   */
  private void paintScreen(Graphics g) {
    this.updateState();
    g.setClip(0, 0, screenWidth, screenHeight);
    // offsetX and offsetY are set only in screenMode 0. There they centre the 176 by 208 panel on
    // a 240 by 320 screen: (240-176)/2 = 32 and (320-208)/2 = 56.
    g.translate(this.offsetX, this.offsetY);
    switch(this.screenState) {
      case STATE_PLAY:
        this.drawFrame(g);
        if(this.useAltList) {
          this.drawItemList(g, this.alternateItems);
        }else {
          this.drawItemList(g, this.currentItems);
        }
        this.drawRollOverlay(g);
        break;
      case STATE_MESSAGE:
        this.drawHeader(g, this.messageText, smallFont, 7, 2, null, null);
        break;
      case STATE_SELECT:
        this.drawFrame(g);
        this.drawItemList(g, this.currentItems);
        break;
    }
    g.translate(-this.offsetX, -this.offsetY);
  }

  /**
   * Lists each hud item as its firstColumn name followed by its secondColumn count, skipping names
   * equal to the winning row's text. itemCounts must be at least as long as itemNames.
   */
  private void drawItemNames(Graphics g) {
    int row=0;
    for(int i=0;i<this.itemNames.length; ++i) {
      if(!this.itemNames[i].equals(this.currentItems[this.winningIndex])) {
        // The block is centred for itemNames.length lines, skipped entries included, then moved 10
        // pixels down. Lines are smallFont height plus 2 apart, and row counts only the entries
        // actually drawn.
        this.drawWrappedText(g, new StringBuffer().append(this.itemNames[i]).append(this.itemCounts[i]).toString(), smallFont, 10, (panelWidth-smallFont.stringWidth(new StringBuffer().append(this.itemNames[i]).append(this.itemCounts[i]).toString()))/2, (this.panelHeight-(smallFont.getHeight()+2)*this.itemNames.length)/2+row*(smallFont.getHeight()+2)+10);
        ++row;
      }
    }
  }

  /**
   * Draws the text four times shifted one pixel left, right, up and down in outlineColor, then
   * once in textColor on top, giving a one-pixel outline. It always switches to smallFont.
   */
  private void drawOutlinedText(Graphics g, String text, int textX,
      int textY, int outlineColor, int textColor, int anchor) {
    g.setFont(smallFont);
    g.setColor(outlineColor);
    g.drawString(text, textX-1, textY, anchor);
    g.drawString(text, textX+1, textY, anchor);
    g.drawString(text, textX, textY-1, anchor);
    g.drawString(text, textX, textY+1, anchor);

    g.setColor(textColor);
    g.drawString(text, textX, textY, anchor);
  }

  /**
   * Splits the text into lines of charsPerPage characters, ignoring word boundaries, spaced 18
   * pixels for largeFont and 16 otherwise. For example, 25 characters at 7 per line gives index 3:
   * three full lines and a last line of 4 characters. When the length is an exact multiple, the
   * last line is an empty string. A charsPerPage of 0 throws ArithmeticException.
   */
  private void drawWrappedText(Graphics g,
      String text, Font font, int charsPerPage, int xpos, int ypos) {
    int index = text.length() / charsPerPage;
    g.setColor(TEXT_COLOR);
    g.setFont(font);
    int lineHeight;
    if(font == largeFont) {
      lineHeight = 18;
    } else {
      lineHeight = 16;
    }
    for(int i = 0; i <= index; ++i) {
      if(i < index) {
        g.drawString(text.substring(i * charsPerPage, (i + 1) * charsPerPage), xpos, ypos + lineHeight * i, 20);
      } else {
        g.drawString(text.substring(i * charsPerPage, text.length()), xpos, ypos + lineHeight * i, 20);
      }
    }
  }

  /**
   * Returns a value from min to max inclusive by taking the absolute value of nextInt modulo the
   * range size. For (0, 13), the remainder lies in -13..13, so its absolute value lies in 0..13.
   * Throws IllegalArgumentException when max is less than min.
   */
  protected static final int randomInRange(int min,int max) {
    if (max < min)
        throw new IllegalArgumentException();
    return min + Math.abs(TreasureBoxScreen.random.nextInt()%(max - min + 1));
  }

  /**
   * Resets the spin and reveal state of the item list for a new session and takes frame sizes from
   * the loaded images. loadImages must run first: a null itemSprite or rowBackground makes the
   * size calls throw NullPointerException.
   */
  private void initSession(){
    // alternateItems is the eight-entry list drawn in place of the real names while useAltList is
    // set.
    this.alternateItems=new String[]{"??","??","??","??","??","??","??","??"};
    this.cursorIndex=0;
    this.rollTicks=0;
    this.rollIndex=0;
    this.revealRounds=0;
    this.highlightActive=false;
    this.playMode=0;
    stepInterval=8;
    this.spinTicks=0;
    this.reachedTarget=false;
    this.choiceState=-1;
    this.autoSpinCountdown=50;
    this.replacementIndex=-1;
    this.previousSlot=-1;
    this.respinTimer=-1;
    this.itemFrameWidth=this.itemSprite.getWidth();
    this.itemFrameHeight=this.itemSprite.getHeight()/7;
    this.stripHalfWidth=this.rowBackground.getWidth()/2;
    this.rowHeight=this.rowBackground.getHeight();
  }

  /**
   * Prepares a fresh board: slot coordinates, images, an idle spin state, and then a new value
   * layout from shuffleSlots. expValue must already be set, because shuffleSlots places it and
   * derives targetSlot from it.
   */
  public void initBoard() {
    // Each entry is {x, y, value}. Index 1 is the wide top cell, and indices rise clockwise: top
    // row, right side downwards, bottom row leftwards, left side upwards.
    this.slotGrid = new int[][]{{6, 9, 0},{28, 9, 0},{98, 9, 0},{98, 31, 0},{98, 53, 0},{98, 75, 0},{98, 98, 0},{77, 97, 0},{51, 97, 0},{28, 97, 0},{5, 98, 0},{5, 75, 0},{5, 53, 0},{5, 31, 0}};
    // An IOException is caught without any other action, so the image that failed and any loaded
    // after it keep their previous values.
    try {
      this.logoImage=Image.createImage("/res/bin/logo1.png");
      this.buttonSprite=Image.createImage("/res/bin/boxbut1.png");
      this.borderTile=Image.createImage("/res/bin/border.png");
    } catch (IOException e) {
    }
    this.selectedSlot=1;
    this.idleCounter=0;
    this.stopTimer=0;
    this.holdTicks=0;
    this.blinkCount=0;
    this.stepDelay=6;
    this.roundCount=0;
    this.targetSlot=0;
    this.tempIndex=0;
    // boxOriginX and boxOriginY use the same centring as drawBoard's cells, but 3 pixels lower: 4
    // and 16 for the 128 by 160 board.
    this.boxOriginX=this.boardWidth-120>>1;
    this.boxOriginY=(this.boardHeight-32-120>>1)+12;
    this.buttonState=1;
    this.maxSteps=0;
    this.stepCount=0;
    this.resultTimer=0;
    this.spinning=false;
    this.slowing=false;
    this.stopRequested=false;
    this.fastSpin=true;
    this.blinking=false;
    this.resultPending=false;
    this.readyToStop=false;
    this.concealed=false;
    this.showReward=false;
    this.shuffleSlots();
  }

  /**
   * Switches to the given game and prepares it. For STATE_BOX it sets expValue from
   * canvas.hud.gold before building the board. Any other state builds the item pools, takes the
   * hud columns and code, loads images (which deals the first list), resets the session, then
   * opens the message screen for "911" or goes straight to play. loadImages needs itemNames and
   * activeItemNames, and initSession needs the images.
   */
  public void enterState(int state){
    this.gameState=state;
    if(state==STATE_BOX){
      this.expValue=this.canvas.hud.gold;
      this.initBoard();
    }else{
      this.itemNamesMode1=new String[]{"\u529b\u91cf\u6212\u6307", "\u731b\u58eb\u624b\u956f", "\u7eff\u8272\u9879\u94fe",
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
          "\u5143\u795e\u7a81\u65a9", "\u5143\u795e\u7834\u51fb\u5251\u6cd5",
          "\u5143\u795e\u7834\u76fe\u65a9", "\u5143\u795e\u795e\u5149\u672f",
          "\u5143\u795e\u89e3\u6bd2\u672f", "\u706b\u6676\u77f3(\u4e2d)", "\u6c34\u4e91\u77f3(\u4e2d)",
          "\u51b0\u6708\u77f3(\u4e2d)", "\u5723\u9b54\u77f3(\u4e2d)", "\u7d2b\u5fc3\u77f3(\u4e2d)",
          "\u9752\u6728\u77f3(\u4e2d)", "\u91d1\u521a\u77f3(\u4e2d)", "\u6218\u795e\u5934\u76d4\u788e\u7247",
          "\u6218\u795e\u9879\u94fe\u788e\u7247", "\u6218\u795e\u624b\u956f\u788e\u7247",
          "\u6218\u795e\u6212\u6307\u788e\u7247", "\u6218\u795e\u9774\u5b50\u788e\u7247",
          "\u6218\u795e\u8170\u5e26\u788e\u7247", "\u9b54\u795e\u5934\u76d4\u788e\u7247",
          "\u9b54\u795e\u9879\u94fe\u788e\u7247", "\u9b54\u795e\u624b\u956f\u788e\u7247",
          "\u9b54\u795e\u6212\u6307\u788e\u7247", "\u9b54\u795e\u9774\u5b50\u788e\u7247",
          "\u9b54\u795e\u8170\u5e26\u788e\u7247", "\u9053\u795e\u5934\u76d4\u788e\u7247",
          "\u9053\u795e\u9879\u94fe\u788e\u7247", "\u9053\u795e\u624b\u956f\u788e\u7247",
          "\u9053\u795e\u6212\u6307\u788e\u7247", "\u9053\u795e\u9774\u5b50\u788e\u7247",
          "\u9053\u795e\u8170\u5e26\u788e\u7247", "\u653b\u51fb\u795e\u6c34", "\u9b54\u529b\u795e\u6c34",
          "\u7cbe\u795e\u795e\u6c34"};
      this.itemNamesMode2=new String[]{"\u529b\u91cf\u6212\u6307", "\u731b\u58eb\u624b\u956f", "\u7eff\u8272\u9879\u94fe",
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
          "\u5143\u795e\u96f7\u9706\u5251", "\u5143\u795e\u7a81\u65a9",
          "\u5143\u795e\u7834\u51fb\u5251\u6cd5", "\u5143\u795e\u7834\u76fe\u65a9",
          "\u5143\u795e\u795e\u5149\u672f", "\u5143\u795e\u89e3\u6bd2\u672f", "\u706b\u6676\u77f3(\u4e2d)",
          "\u6c34\u4e91\u77f3(\u4e2d)", "\u51b0\u6708\u77f3(\u4e2d)", "\u5723\u9b54\u77f3(\u4e2d)",
          "\u7d2b\u5fc3\u77f3(\u4e2d)", "\u9752\u6728\u77f3(\u4e2d)", "\u91d1\u521a\u77f3(\u4e2d)"};
      this.itemNamesMode3=new String[]{"\u529b\u91cf\u6212\u6307", "\u731b\u58eb\u624b\u956f", "\u7eff\u8272\u9879\u94fe",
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
          "\u5143\u795e\u53ec\u5524\u795e\u517d", "\u5143\u795e\u96f7\u9706\u5251",
          "\u5143\u795e\u7a81\u65a9", "\u5143\u795e\u7834\u51fb\u5251\u6cd5",
          "\u5143\u795e\u7834\u76fe\u65a9", "\u5143\u795e\u795e\u5149\u672f",
          "\u5143\u795e\u89e3\u6bd2\u672f", "\u706b\u6676\u77f3(\u4e2d)", "\u6c34\u4e91\u77f3(\u4e2d)",
          "\u51b0\u6708\u77f3(\u4e2d)", "\u5723\u9b54\u77f3(\u4e2d)", "\u7d2b\u5fc3\u77f3(\u4e2d)",
          "\u9752\u6728\u77f3(\u4e2d)", "\u91d1\u521a\u77f3(\u4e2d)"};
      this.extraItemNames=new String[]{"\u5723\u6218\u624b\u956f", "\u5723\u6218\u6212\u6307", "\u5929\u5c0a\u624b\u956f",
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
      // itemNames and itemCounts refer to the hud's own arrays. The winning row is always dealt
      // one of these names.
      this.itemNames=this.canvas.hud.firstColumn;
      this.itemCounts=this.canvas.hud.secondColumn;
      this.previousSlot=-1;
      this.replacementIndex=-1;
      this.hasMatch=false;
      this.useAltList=false;
      this.secretCode=this.canvas.hud.serviceCode;
      // A code other than "911", "912" or "913" leaves activeItemNames unchanged, which is null on
      // the first entry.
      if(this.secretCode.equals("911")){
        this.activeItemNames=this.itemNamesMode1;
      }else if(this.secretCode.equals("912")){
        this.activeItemNames=this.itemNamesMode2;
      }else if(this.secretCode.equals("913")){
        this.activeItemNames=this.itemNamesMode3;
      }
      this.loadImages();
      this.initSession();
      // Only "911" shows the opening message. It lasts 75 frames with input locked, and then
      // updateState moves to row selection.
      if(this.secretCode.equals("911")){
        this.messageText="你打开的是神秘宝箱，你可以选择一件你最希望获得的道具。";
        this.screenState=STATE_MESSAGE;
        this.messageTimer=75;
        this.inputLocked=true;
      }else{
        this.screenState=STATE_PLAY;
        this.phase=0;
      }
      this.applyScreenSize();
    }
  }

  /**
   * Wraps Image.createImage so that a missing resource gives null instead of an exception.
   * drawFrame and drawItemList check these images for null before using them.
   */
  private Image loadImage(String path){
    try{
      return Image.createImage(path);
    }catch(IOException e){
      return null;
    }
  }

  /**
   * Loads the item-list images. screenMode 3 uses the smaller button and row images with 26-pixel
   * row spacing and no money icon; other modes use the other set with 30-pixel spacing. It ends by
   * dealing the first list.
   */
  private void loadImages() {
    this.borderImage =loadImage("/res/bin/border.png");
    this.titleBanner=loadImage("/res/bin/strbox.png");
    if(this.screenMode==3){
      this.itemSprite=loadImage("/res/bin/boxbut1.png");
      this.rowBackground=loadImage("/res/bin/boxStrBg1.png");
      this.moneyIcon=null;
      this.rowSpacing=26;
    }else{
      this.itemSprite=loadImage( "/res/bin/boxbut.png");
      this.rowBackground=loadImage( "/res/bin/boxStrBg.png");
      this.moneyIcon=loadImage("/resbin/bin/money.png");
      this.rowSpacing=30;
    }
    this.panelSprite=loadImage("/res/bin/boxItemBg.png");
    // initialLoad is true here, so this deal also picks randomIndex, the hud item that sits in the
    // winning row for the whole session.
    this.setItems(this.activeItemNames, true);
  }

  /**
   * Advances the item-list state one tick per paint: the message countdown, the respin countdown
   * in phase 0, the speeding spin in phases 1 and 2, the slowing stop in phase 3 and the reveal
   * frames in phase 4. Phase 5 and STATE_SELECT have nothing to advance.
   */
  private void updateState() {
    switch(this.screenState){
      case STATE_MESSAGE:
        if(this.messageTimer>0){
          this.messageTimer=this.messageTimer-1;
          if(this.messageTimer==0){
            this.screenState=STATE_SELECT;
            this.inputLocked=false;
          }
        }
        break;
      case STATE_PLAY:
        // Phase 0 after a choice: ten frames after the choice, the chosen name is written into the
        // replacement row and that row is highlighted. Input stays locked throughout the
        // countdown.
        if(this.phase==0){
          if(this.respinTimer>0){
            this.inputLocked=true;
            this.respinTimer=this.respinTimer-1;
            if(this.respinTimer==0){
              this.cursorIndex=this.replacementIndex;
              this.currentItems[this.replacementIndex]=this.selectedItemName;
              this.highlightActive=true;
              this.highlightTimer=0;
            }
          }
        }else if(this.phase==1||this.phase==2){
          // speed up until one step per tick
          this.spinTicks=this.spinTicks+1;
          // The cursor moves when spinTicks reaches stepInterval. Intervals run 8, 7, ... 1, so
          // phase 1 makes 8 moves over 8+7+...+1 = 36 ticks before phase 2 begins.
          if(this.spinTicks!=stepInterval) {
            break;
          }
          this.cursorIndex=this.cursorIndex+1;
          if(this.cursorIndex>7){
            this.cursorIndex=0;
          }
          this.spinTicks=0;
          if(stepInterval>1){
            stepInterval=stepInterval-1;
            break;
          }
          // Phase 2 shares this branch. With stepInterval at 1 it keeps moving one row per tick
          // until the stop key switches to phase 3.
          stepInterval=1;
          this.phase=2;
        }else if(this.phase==3){
          // slow down once the cursor has passed the winning row, then stop on it
          this.spinTicks=this.spinTicks+1;
          if(this.spinTicks!=stepInterval) {
            break;
          }
          this.cursorIndex=this.cursorIndex+1;
          if(this.cursorIndex>7){
            this.cursorIndex=0;
          }
          // reachedTarget marks the first time the cursor lands on winningIndex. The interval
          // grows only after that.
          if(!this.reachedTarget&&this.winningIndex==this.cursorIndex){
            this.reachedTarget=true;
          }
          this.spinTicks=0;
          // Example: the move onto the target raises the interval to 3, and the next five moves
          // raise it to 8. The stop check runs only at interval 8; six rows past the target it
          // fails, so the cursor stops two moves later, back on the target after one full lap of
          // eight rows.
          if(this.reachedTarget){
            if(stepInterval<8){
              stepInterval=stepInterval+1;
              break;
            }
            stepInterval=8;
            if(this.winningIndex==this.cursorIndex){
              // In playMode 2 the reveal waits for autoSpinCountdown instead of starting as soon
              // as the highlight ends.
              if(this.playMode==2){
                this.rollEnabled=false;
              }else{
                this.rollEnabled=true;
              }
              this.highlightActive=true;
              this.highlightTimer=0;
              this.phase=4;
              this.reachedTarget=false;
            }
          }
        }else if(this.phase==4){
          // Nothing happens until drawItemList has ended the 35-frame highlight. If rolling is not
          // yet enabled, 50 frames are counted down first and then it is enabled.
          if(!this.highlightActive){
            if(!this.rollEnabled){
              this.rollEnabled=false;
              if(this.autoSpinCountdown>0){
                this.autoSpinCountdown=this.autoSpinCountdown-1;
                if(this.autoSpinCountdown==0){
                  this.rollEnabled=true;
                }
              }
            }
            if(this.rollEnabled){
              this.rollTicks=this.rollTicks+1;
              // A frame advances when rollTicks % frameTicks equals frameTicks - 1: every 2 ticks
              // normally, every 30 on frames 1 and 8. rollTicks is not reset when frameTicks
              // changes, so the first wait on a long frame can be shorter than 30.
              int frameTicks=2;
              if(this.rollIndex==1){
                frameTicks=30;
              }else if(this.rollIndex==8){
                frameTicks=30;
              }
              if(this.rollTicks%frameTicks==frameTicks-1){
                this.rollIndex=this.rollIndex+1;
                // Past frame 7 the index is held at 8. Reaching frame 8 counts the first round,
                // and each further 30-tick advance counts another, so the third round switches to
                // the summary and phase 5.
                if(this.rollIndex>7){
                  this.rollIndex=8;
                  this.revealRounds=this.revealRounds+1;
                  if(this.revealRounds>2){
                    // The summary message includes itemNames.length as the number of items.
                    this.messageText=new StringBuffer().append("获得了").append(this.itemNames.length).append("件道具").append("，请到传世老兵处领取。").toString();
                    this.phase=5;
                  }
                }
              }
            }
          }
        }
        break;
    }
  }

  /**
   * Entry point for drawing. It skips the frame while a key is being handled (shelfBusy is 1) and
   * keeps shelfPainting at 1 while drawing so that dispatchKey waits. Since drawing also advances
   * the animation, skipped frames pause the game.
   */
  public void paint(Graphics g){
    if(this.canvas.shelfBusy==1) {
      return;
    }
    this.canvas.shelfPainting=1;
    switch(this.gameState){
      case STATE_BOX:
        this.drawBoard(g);
        break;
      case STATE_STRBOX:
        this.paintScreen(g);
        break;
    }
    this.canvas.shelfPainting=0;
  }

  /**
   * Applies one key to the current game and is called only from dispatchKey. -7 calls reset and
   * sets canvas.subState to -1. -6 starts and stops spins or confirms a choice. 8 starts concealed
   * or hidden-list play. 1, 2, 5 and 6 move the row cursor while selecting.
   */
  private void handleKey(int key) {
    switch(gameState){
      case STATE_BOX:
        switch(key){
          case -7:
            this.reset();
            this.canvas.subState=-1;
            break;
          // The first press starts the free spin, and presses before readyToStop only keep it
          // spinning. Once readyToStop is set, a press starts the stop sequence. Presses are
          // ignored during the stop and after the result.
          case -6:
            if(this.resultPending) {
              return;
            }
            if(this.stopRequested) {
              return;
            }
            this.spinning=true;
            this.slowing=false;
            if(!this.readyToStop) {
              return;
            }
            if(this.readyToStop){
              this.slowing=true;
              this.spinning=false;
              this.stopRequested=true;
              // Example: targetSlot 5 gives stepCount 5 and maxSteps 19, so 14 slow moves remain
              // once fast travel has reached slot 5.
              this.maxSteps=this.targetSlot+14;
              this.stepCount=this.targetSlot;
            }
            break;
          // Key 8 works only with the board idle and not yet concealed. It hides the values and
          // runs shuffleSlots again. Because every slot already holds a value, only the placement
          // of expValue and the target can change.
          case 8:
            if(!this.concealed&&!this.resultPending&&!this.slowing&&!this.spinning&&!this.readyToStop){
              this.concealed = true;
              shuffleSlots();
              break;
            }
            return;
        }
        break;

      case STATE_STRBOX:
        // inputLocked blocks every key on this screen, including -7.
        if(this.inputLocked) {
          return;
        }
        switch(this.screenState){
          case STATE_PLAY:
            switch(key) {
            case -7:
              this.reset();
              this.canvas.subState=-1;
              playMode=0;
              break;
            case -6:
              switch(this.phase){
              // Starts phase 1 from interval 8. playMode goes from 0 to 1, but stays 2 if key 8
              // was used.
              case 0:
                this.phase=1;
                spinTicks=0;
                stepInterval=8;
                if(playMode==0){
                  playMode=1;
                }
                break;
              // The stop key acts only at full speed in phase 2; in phase 1 or after the stop it
              // does nothing.
              case 2:
                // If the chosen row was the winning row, the stop moves to the replacement row
                // when the remainder falls in 0 to 6 of 0 to 9, and otherwise to the chosen row.
                // Without a match, winningIndex stays as dealt.
                if(this.hasMatch){
                  if(Math.abs(random.nextInt()%10)<7){
                    this.winningIndex=this.replacementIndex;
                  }else{
                    this.winningIndex=this.previousSlot;
                  }
                }
                this.phase=3;
                spinTicks=0;
                stepInterval=2;
                break;
              }
              break;
            // Key 8 before the first spin sets playMode 2, re-deals the list, and shows
            // alternateItems in place of the names until a highlight ends.
            case 8:
              if(this.playMode==0) {
                this.playMode=2;
                this.rollEnabled=false;
                this.useAltList=true;
                this.setItems(this.activeItemNames, false);
                switch(this.phase){
                case 0:
                  this.phase=0;
                  break;
                }
              }
              break;
            }
            break;
          // In this state handleKey has already returned for any key unless inputLocked is false,
          // and the message countdown keeps it locked until the countdown ends.
          case STATE_MESSAGE:
            switch(key){
            case -6:
              this.screenState=STATE_SELECT;
              break;
            }
            break;
          case STATE_SELECT:
            switch(key){
            case -7:
              this.reset();
              this.canvas.subState=-1;
              break;
            // Choosing a row records it, notes whether it is the winning row, and picks a
            // different replacement row. It then returns to phase 0, where the 10-frame respin
            // countdown moves the chosen name into that row.
            case -6:
              this.previousSlot=this.cursorIndex;
              if(this.previousSlot==this.winningIndex){
                this.hasMatch=true;
              }else{
                this.hasMatch=false;
              }
              this.pickStopItem(this.previousSlot);
              this.screenState=STATE_PLAY;
              this.phase=0;
              this.respinTimer=10;
              break;
            // Key 1 moves the cursor up its column with wrap-around. In the right column the index
            // falls and 0 wraps to 3; in the left column, drawn bottom-up, it rises and 7 wraps to
            // 4.
            case 1:
              if(this.cursorIndex<=3){
                this.cursorIndex=this.cursorIndex-1;
                if(this.cursorIndex<0){
                  this.cursorIndex=3;
                }
              }else if(this.cursorIndex>=4){
                this.cursorIndex=this.cursorIndex+1;
                if(this.cursorIndex>7){
                  this.cursorIndex=4;
                }
              }
              break;
            // Keys 2 and 5 switch columns. Rows i and 7 - i are at the same height; for example,
            // rows 1 and 6 both sit at 20 + rowSpacing.
            case 2:
              this.cursorIndex=7-this.cursorIndex;
              break;
            case 5:
              this.cursorIndex=7-this.cursorIndex;
              break;
            // Key 6 is the downward counterpart of key 1, with the same wrap-around in each
            // column.
            case 6:
              if(this.cursorIndex<=3){
                this.cursorIndex=this.cursorIndex+1;
                if(this.cursorIndex>3){
                  this.cursorIndex=0;
                }
              }else if(this.cursorIndex>=4){
                this.cursorIndex=this.cursorIndex-1;
                if(this.cursorIndex<4){
                  this.cursorIndex=7;
                }
              }
              break;
            }
            break;
          }
    }
  }

  /**
   * Fills the board values. Each of 1, 3, 8, 10, 20 and 40 goes once to a random empty slot, slot
   * 1 gets 50, and the slots still empty get a random choice of those six. expValue then
   * overwrites one random slot other than 1. targetSlot is the lowest slot equal to expValue,
   * which can be an earlier duplicate: with expValue 10 placed at slot 9 and slot 4 already 10,
   * the target is 4.
   */
  public void shuffleSlots() {
    for (int i = 0; i < 7; ++i) {
   // 随机生成一个起始位置
        this.tempIndex = randomInRange(0, 13);
        int value = 0;
        // Iteration 1 is skipped because slot 1 is kept for 50. The search starts at a random
        // slot, steps past slot 1, wraps after 13, and takes the first slot still 0.
        switch(i) {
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
        }
        for(int j = 0; j < this.slotGrid.length; ++j) {
            if(this.tempIndex == 1) {
                ++this.tempIndex;
            }
            if(this.slotGrid[this.tempIndex][2] == 0) {
                this.slotGrid[this.tempIndex][2] = value;
                break;
            }
            if(this.tempIndex < 13) {
                ++this.tempIndex;
            } else {
                this.tempIndex = 0;
            }
        }
        // This is rewritten on every pass. Together with the skip in the search, it keeps slot 1
        // at 50.
        this.slotGrid[1][2] = 50;
    }
    // Any slot still 0 gets a value from randomInRange(1, 6), mapped onto the same six values.
    for(int i = 0; i < this.slotGrid.length; ++i) {
        if(this.slotGrid[i][2] == 0) {
            int value = 0;
            this.tempIndex = randomInRange(1, 6);
            switch(this.tempIndex) {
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
            }
            this.slotGrid[i][2] = value;
        }
    }
    // Index 1 is changed to 2, so the wide 50 slot is never overwritten and slot 2 receives the
    // draws for both 1 and 2.
    this.tempIndex = randomInRange(0, 13);
    if(this.tempIndex == 1) {
        this.tempIndex = 2;
    }
    this.slotGrid[this.tempIndex][2] = this.expValue;
    // The first match wins, so an earlier slot with the same value becomes the target instead of
    // the slot just written.
    for(int i = 0; i < this.slotGrid.length; ++i) {
        if(this.slotGrid[i][2] == this.expValue) {
            this.targetSlot = i;
            break;
        }
    }
}

  /**
   * Picks replacementIndex: first a random row other than itemIndex, then fresh draws until that
   * row's name differs from the winning row's name. It also stores the chosen row's name in
   * selectedItemName and prints both names to System.out.
   */
  private void pickStopItem(int itemIndex) {
    int index;
    for(index=Math.abs(random.nextInt()%8);index==itemIndex;index=Math.abs(random.nextInt()%8)){
    }
    System.out.println(new StringBuffer().append("this.strBoxItemName[rndNum]=").append(this.currentItems[index]).toString());
    System.out.println(new StringBuffer().append("this.strBoxItemName[this.iStopIndex]=").append(this.currentItems[this.winningIndex]).toString());
    while(this.currentItems[index].equals(this.currentItems[this.winningIndex])){
      index=Math.abs(random.nextInt()%8);
    }
    this.replacementIndex = index;
    this.selectedItemName = this.currentItems[itemIndex];
    System.out.println(new StringBuffer().append("选中的装备和替换的装备：this.strSelectItemName=").append(this.selectedItemName).toString());
  }

  /**
   * Deals eight names into a new currentItems. A new random winningIndex gets
   * itemNames[randomIndex], one other row gets a random extraItemNames entry, and in the "911"
   * re-deal the choice rows get selectedItemName. Every other row gets a random sourceItems entry.
   * Each pick is independent, so names can repeat.
   */
  public void setItems(String[] sourceItems, boolean initialLoad) {
    this.currentItems = null;
    this.currentItems = new String[8];
    boolean stopChanged;
    // This must be computed before winningIndex is redrawn. It records whether the earlier choice
    // (previousSlot) differed from the old winning row.
    if(this.winningIndex!=this.previousSlot){
      stopChanged=true;
    }else{
      stopChanged=false;
    }
    this.winningIndex=Math.abs(random.nextInt()%8);
    System.out.println(new StringBuffer().append("取随机道具this.iStopIndex=").append(this.winningIndex).toString());
    // randomIndex is chosen only on the first deal, so later deals keep the same hud item in the
    // winning row.
    if(initialLoad){
      this.randomIndex=Math.abs(random.nextInt()%this.itemNames.length);
    }else if(this.secretCode.equals("911")){
      int slot=Math.abs(random.nextInt()%8);
      if(stopChanged){
        while(slot==this.winningIndex){
          slot=Math.abs(random.nextInt()%8);
        }
        this.previousSlot=slot;
        this.currentItems[this.previousSlot]=this.selectedItemName;
      }else{
        this.previousSlot=this.winningIndex;
      }
      while(slot==this.winningIndex||slot==this.previousSlot){
        slot=Math.abs(random.nextInt()%8);
      }
      this.replacementIndex=slot;
      this.currentItems[this.replacementIndex]=this.selectedItemName;
    }
    // This is written after the "911" rows, so the hud item replaces the chosen name when
    // previousSlot equals winningIndex.
    this.currentItems[this.winningIndex]=this.itemNames[this.randomIndex];
    int extraSlot;
    // extraSlot avoids the winning row and both choice rows; while those are -1, only the winning
    // row is excluded.
    for(extraSlot=Math.abs(random.nextInt()%8);extraSlot==this.winningIndex||extraSlot==this.previousSlot||extraSlot==this.replacementIndex;extraSlot=Math.abs(random.nextInt()%8)){
    }
    int extraIndex=Math.abs(random.nextInt()%this.extraItemNames.length);
    this.currentItems[extraSlot]=this.extraItemNames[extraIndex];
    // The remaining rows draw from sourceItems, which must be non-null and non-empty whenever any
    // such row exists.
    for(int k=0;k<this.currentItems.length;++k){
      if(k!=extraSlot&&k!=this.winningIndex&&k!=this.previousSlot&&k!=this.replacementIndex){
        int sourceIndex=Math.abs(random.nextInt()%sourceItems.length);
        this.currentItems[k]=sourceItems[sourceIndex];
      }
    }
  }

  /**
   * Replaces secretCode. enterState overwrites it from canvas.hud.serviceCode when the item-list
   * game is entered.
   */
  public void setCode(String code){
    this.secretCode=code;
  }

  /**
   * The image set and sizes follow the new mode at the next enterState. The four-character cut in
   * drawItemList applies from the next paint.
   */
  public void setScreenMode(int mode){
    screenMode=mode;
  }

  /**
   * Sets the shared static screen and panel sizes for modes 0 to 3; any other value changes
   * nothing. Only mode 0 has a screen larger than the panel and sets the centring offsets. Other
   * modes keep the current offsets, which stay 0 unless mode 0 ran earlier.
   */
  private void applyScreenSize() {
    //根据不同的窗口模式，设置不同的屏幕尺寸
    if(screenMode == 0) {
      screenWidth = 240;
      screenHeight = 320;
      panelWidth = 176;
      panelHeight = 208;
      this.offsetX = (screenWidth - panelWidth) / 2;
      this.offsetY = (screenHeight - panelHeight) / 2;
    } else if(screenMode == 1) {
      screenWidth = 176;
      screenHeight = 208;
      panelWidth = 176;
      panelHeight = 208;
    } else if(screenMode == 2) {
      screenWidth = 176;
      screenHeight = 220;
      panelWidth = 176;
      panelHeight = 220;
    } else if(screenMode == 3) {
      screenWidth = 128;
      screenHeight = 160;
      panelWidth = 128;
      panelHeight = 160;
    }
    System.out.println(new StringBuffer().append("this.SCREEN_WIDTH=").append(screenWidth).toString());
    System.out.println(new StringBuffer().append("this.SCREEN_HEIGHT=").append(screenHeight).toString());
  }

  /**
   * Entry point for key input. It waits in 10 ms sleeps while paint is drawing, then sets
   * shelfBusy so that paint skips frames while handleKey runs, and clears it afterwards.
   */
  public void dispatchKey(int key){
    // wait until the current frame has been painted
    while(this.canvas.shelfPainting==1){
      try{
        Thread.currentThread();
        Thread.sleep(10L);
      }catch(Exception e){
      }
    }
    canvas.shelfBusy=1;
    this.handleKey(key);
    this.canvas.shelfBusy=0;
  }

  static{
    // These sizes apply until applyScreenSize runs.
    screenWidth=176;
    screenHeight=208;
    panelWidth=176;
    panelHeight=208;
    // Font.getFont(face, style, size) is called with face 0 (system) and style 0 (plain). The
    // sizes 8, 0 and 16 are the MIDP small, medium and large constants.
    smallFont=Font.getFont(0,0,8);
    mediumFont=Font.getFont(0,0,0);
    largeFont=Font.getFont(0,0,16);
    stepInterval=8;
    // A single Random is shared by all instances and serves both games.
    random=new Random();
  }
}
