/*
 * Draws and drives a small team screen on a 128×160 area, switching by mode among a waiting
 * animation (-1), a scrollable member list (63), a two-option dialog (65), a team menu with two
 * action entries plus a per-member popup (66) and a leave screen (67). setMode loads images and
 * resets the selection, setMembers supplies parallel name and level arrays, and draw renders the
 * current mode each frame. handleKey and onKey move the selection and enqueue numbered commands
 * through CommandQueue, using the host's user, role and map fields. While tipVisible is set, a tip
 * overlay replaces all other drawing until a frame counter clears it.
 */
package app.ui.team;

import app.draw.ScreenDrawer;
import app.game.GameWorld;
import app.command.CommandQueue;
import prirevel.GameCanvasView;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TeamPanel {
	/**
	 * When true, draw shows only the tip. Mode 66 sets it when the list already holds five or more
	 * names, and drawTip clears it when blinkTick wraps to 0.
	 */
	private boolean tipVisible;
	/**
	 * In mode 66, true means focus is on the two action entries picked by actionIndex rather than
	 * on the member rows. It also hides the popup and makes key 8 do nothing.
	 */
	private boolean creating;
	 int blinkTick;
  private int originX;
  private int originY;
  
  private Image bgImage = null;
  private Image menuImage  = null;
  /**
   * Index of the first name shown, so on-screen row k shows names[k + scrollOffset].
   */
  private int scrollOffset;
  private int rowHeight;
  private int panelHeight;
  /**
   * Row within the visible window, not an absolute index. In modes 66 and 67, -1 means focus sits
   * on the action entries above the list; in mode 65 it indexes options.
   */
  private int selectedIndex;
  /**
   * -1 is the waiting screen, which the constructor starts in and which the command paths return
   * to after enqueueing command 71.
   */
  private int mode;
  private Image titleImage = null;
  private String[] names;
  private String[] levels;
  private int menuIndex;
  private int actionIndex; 
  /**
   * Nonzero while the per-member popup of mode 66 is open; menuIndex then selects among menuItems.
   */
  private int menuOpen; 
  /**
   * Visible row limits for modes 63, 66 and 67, set by the constructor to 5, 2 and 3.
   */
  private int maxRows;
  private int maxRowsInvite;
  private int maxRowsKick;
  private Image headerImage;
  private int dotTick;
  private String[] menuItems;
  private String[] options;
  private GameCanvasView host = null;
  
  public void releaseImages() {
    this.bgImage = null;
    this.menuImage = null;
    this.options = null;
    this.menuItems = null;
    this.titleImage = null;
    this.headerImage = null;
    System.gc();
  }

  public void releaseHost() {
    this.host = null;
    System.gc();
  }

  /**
   * Draws the tip box only while tipVisible, but advances blinkTick on every call.
   */
  public void drawTip(Graphics paramGraphics)
  {
    if (this.tipVisible) {
      int i = this.originX + 4;
      int j = this.originY + 56;
      int k = 8;
      int m = 4;
      String str2="队伍上限5人";
      ScreenDrawer.getInstance().drawPanel(paramGraphics);
      
      ScreenDrawer.getInstance().drawText(paramGraphics, str2, i + k, j + m - 2, 14145495, 20);
    }
    
    // Starting from 0 the counter runs 1..10 and resets on the 11th call, so a tip lasts at most
    // 11 frames, or fewer if the counter was mid-cycle when tipVisible was set.
    this.blinkTick++;
    this.blinkTick = (this.blinkTick > 10 ? 0 : this.blinkTick);
    if (this.blinkTick == 0)
      this.tipVisible = false;
  }

  /**
   * Requires levels to be at least as long as names, since both arrays are indexed with the same
   * value.
   */
  private void drawMemberList(Graphics paramGraphics)
  {
    int i = 8;
    int j = 36;
    
    ScreenDrawer.getInstance().drawIndicators(paramGraphics, this.bgImage, 128, 160, 6, 0, 1, -1, 2, 60);
    if (this.names == null)
      return;
    paramGraphics.setClip(0, 0, 128, 160);
    // Shows min(names.length, maxRows) rows. For example, with 7 names and scrollOffset 2, rows
    // 0..4 show names 2..6.
    for (int k = 0; k < (this.names.length > this.maxRows ? this.maxRows : this.names.length); k++)
    {
      int m = 0;
      
      int i1 = 14145495;
      if (this.selectedIndex == k) {
        i1 = 16776960;
      }
      ScreenDrawer.getInstance().drawText(paramGraphics, this.names[(k + this.scrollOffset)], this.originX + i, this.originY + j + 
        k * this.rowHeight, i1, 20);
      ScreenDrawer.getInstance().drawText(paramGraphics, "Lv  " + this.levels[(k + this.scrollOffset)], this.originX + i + 60 + 3, 
        this.originY + j + k * this.rowHeight, i1, 20);
    }
  }

  /**
   * Both int parameters are ignored; the title bar position comes from ScreenDrawer.
   */
  private void drawHeader(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    ScreenDrawer.getInstance().drawTitleBar(paramGraphics, this.titleImage, "组　队", 8, 16775065, 20);
  }

  // draws the image in three horizontal slices (top third, a sixth, a third)
  private void drawSlicedImage(Graphics paramGraphics, Image paramImage, int paramInt1, int paramInt2, int paramInt3)
  {
    int i = paramImage.getWidth();
    int j = paramImage.getHeight();
    

    paramGraphics.setClip(paramInt1, paramInt2, i, j / 3);
    paramGraphics.drawImage(paramImage, paramInt1, paramInt2, paramInt3);
    

    paramGraphics.setClip(paramInt1, paramInt2 + j / 3, i, j / 6);
    // With a 60-pixel image, j/3 is 20 and j/6 is 10. This slice clips to y+20..y+29 and draws the
    // image at y, showing image rows 20..29; the next slice clips to y+30..y+49 and draws at y-10,
    // showing rows 40..59. The result is 50 pixels tall, skipping rows 30..39.
    paramGraphics.drawImage(paramImage, paramInt1, paramInt2 + j / 3 - 2 * (j / 6), paramInt3);
    

    paramGraphics.setClip(paramInt1, paramInt2 + j / 3 + j / 6, i, j / 3);
    paramGraphics.drawImage(paramImage, paramInt1, paramInt2 + j / 3 + j / 6 - 2 * (j / 3), paramInt3);
  }

  /**
   * Two action entries sit at the top and a member window of maxRowsInvite rows sits below it. The
   * entry picked by actionIndex is highlighted only while selectedIndex is -1.
   */
  private void drawTeamMenu(Graphics paramGraphics)
  {
    int i = 28;
    int j = 64;
    if (this.selectedIndex == -1)  ScreenDrawer.getInstance().drawIndicators(paramGraphics, this.bgImage, 128, 160, 6, 0, 1, -1, 2, 60);
    			else
    				ScreenDrawer.getInstance().drawIndicators(paramGraphics, this.bgImage, 128, 160, 6, 0, -1,-1, 1, 60);
    int n = 15577133;
    int i1 = 15577133;
    if (this.selectedIndex == -1)
    {
      if (this.actionIndex == 0) n = 16776960; 
      else
        i1 = 16776960;
    }else
    {
      n = 15577133;
      i1 = 15577133;
    }
    ScreenDrawer.getInstance().drawText(paramGraphics, "邀请", this.originX + 26, this.originY + 40, n, 20);
    ScreenDrawer.getInstance().drawText(paramGraphics, "离队", this.originX + 26, this.originY + 60, i1, 20);
    
    
    Image localImage1 = this.headerImage;
    
    // The header image is drawn only when there are two or more names.
    if (this.names.length >= 2) {
      paramGraphics.drawImage(localImage1, this.originX + i - 15, 
        this.originY + j  + 22, 0);
    }

    int i2= 0;int i6;
    for (i6 = 0; i6 < (this.names.length > this.maxRowsInvite ? this.maxRowsInvite : this.names.length); i6++)
    {
      int i3 = 14145495;
      if (this.selectedIndex == i6) {
        i3 = 16776960;
      }
      ScreenDrawer.getInstance().drawText(paramGraphics, this.names[(i6 + this.scrollOffset)], this.originX + i, this.originY + j + 20 + 
        (i6) * this.rowHeight, i3, 20);
      ScreenDrawer.getInstance().drawText(paramGraphics, this.levels[(i6 + this.scrollOffset)], this.originX + i + 70, 
        this.originY + j + 20 + (i6) * this.rowHeight, i3, 20);
    }
    
    // The popup appears only when it is open and focus is in the member list.
    if ((this.menuOpen == 0) || (this.creating))  
      return;
        // The popup follows the selected row. For selectedIndex 1 with originY 5, i4 = 5 + 64 + 19
        // - 5 = 83, and items are drawn 19 pixels apart from there.
        int i5 = this.originX + i + 60;
    int i4 = this.originY + j + this.selectedIndex * this.rowHeight - 5;
    

   drawSlicedImage(paramGraphics, this.menuImage, i5 - 10, i4 - 2, 20);
    // drawSlicedImage leaves the clip on its last slice, so the clip is widened again before the
    // item text is drawn.
    paramGraphics.setClip(0, 0, 128, 160);
    int i7 = 0;int i8;
    for (i8 = 0; i8 < this.menuItems.length; i8++)
    {
      int i9 = 14145495;
      if (this.menuIndex == i8) {
        i9 = 16776960;
      }
      ScreenDrawer.getInstance().drawText(paramGraphics, this.menuItems[i8], i5, i4 + i8 * this.rowHeight, i9, 20);
    }
  }

  /**
   * Relies on options having been filled by setMode(65); selectedIndex marks the highlighted
   * option.
   */
  private void drawInviteConfirm(Graphics paramGraphics)  {

    int i = this.originX + 4;
    int j = this.originY + 56;
    int k = 8;
    int m = 4;
    
    ScreenDrawer.getInstance().drawPanel(paramGraphics);
    ScreenDrawer.getInstance().drawText(paramGraphics, "邀请组队", i + k + 10, j + m - 10, 14145495, 20);
    
    int n = this.originX + 35;
    int i1 = this.originY + 97 - 24;
    ScreenDrawer.getInstance().drawMenu(paramGraphics, this.options, n, i1, this.rowHeight + 30, this.selectedIndex, 16776960, 1);
  }

  private void drawLeaveTeam(Graphics paramGraphics)
  {
    int i = 28;
    int j = 64;
    
    if (this.selectedIndex == -1)
      ScreenDrawer.getInstance().drawIndicators(paramGraphics, this.bgImage, 128, 160, 6, 0, 1, -1, 2, 60);
    else
      ScreenDrawer.getInstance().drawIndicators(paramGraphics, this.bgImage, 128, 160, 6, 0, -1, -1, 1, 60);
    int m = 0;
    if (this.selectedIndex == -1)
      m = 16776960;
    else {
      m = 15577133;
    }
    
    ScreenDrawer.getInstance().drawText(paramGraphics, "离队", this.originX + 26, this.originY + 40, m, 20);
    
    Image localImage1 = this.headerImage;
    if (this.names.length >= 2) {
      paramGraphics.drawImage(localImage1, this.originX + i - 3 - 15, 
        this.originY + j + 10, 0);
    }
    int i1 = 0;
    for (i1 = 0; i1 < (this.names.length > this.maxRowsKick ? this.maxRowsKick : this.names.length); i1++)
    {
      int i2 = 14145495;
      if (this.selectedIndex == i1) {
        i2 = 16776960;
      }
      ScreenDrawer.getInstance().drawText(paramGraphics, this.names[(i1 + this.scrollOffset)], this.originX + i, this.originY + j + 
        i1 * this.rowHeight, i2, 20);
      ScreenDrawer.getInstance().drawText(paramGraphics, this.levels[(i1 + this.scrollOffset)], this.originX + i + 50, 
        this.originY + j + i1 * this.rowHeight, i2, 20);
    }
  }

  private void drawWaiting(Graphics paramGraphics)
  {
    int i = this.originX + 4;
    int j = this.originY + 56;
    int k = 8;
    int m = 4;
    

    ScreenDrawer.getInstance().drawPanel(paramGraphics);
    ScreenDrawer.getInstance().drawText(paramGraphics, "网络连接请稍候", i + k - 16 + 10, j + m, 14145495, 20);
    
    // Dots show only on even ticks, and the tick cycles 0..9, so they blink every other frame.
    if (this.dotTick % 2 == 0)
    {
      paramGraphics.setClip(0, 0, 128, 160);
      ScreenDrawer.getInstance().drawText(paramGraphics, "....", i + k - 16 + 10, j + m + 10, 14145495, 20);
    }
    this.dotTick += 1;
    if (this.dotTick == 10) {
      this.dotTick = 0;
    }
  }
  /**
   * Starts in mode -1, so draw shows the waiting screen until setMode is called.
   */
  public TeamPanel(GameCanvasView paramGameCanvas) {
    this.panelHeight = 60;
    this.rowHeight = 19;
    this.mode = -1;
    this.maxRows = 5;
    this.maxRowsInvite = 2;
    this.maxRowsKick = 3;
    this.host = paramGameCanvas;
  }

  /**
   * The background and title are reloaded on every call. menuImage and headerImage are loaded only
   * for modes 66 and 67, so a mode switch after releaseImages must go through here before drawing.
   */
  public void setMode(int paramInt)
  {
	this.bgImage=ScreenDrawer.getInstance().loadImageAtOffset("/res/bin/butl2.bin", 0L);
    
	this.titleImage = ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");

    this.originX = 0;
    this.originY = 5;
    this.mode = paramInt;
    // Every mode starts at row 0 with scrollOffset 0.
    this.selectedIndex = 0;
    this.scrollOffset = 0;
    switch (paramInt)
    {
    case 63: 
      break;
    case 65: 
      this.options = new String[2];
      this.options[0] = "否";
      this.options[1] = "是";
      break;
    case 66: 
      this.selectedIndex = -1;
      this.creating = true;
      this.menuImage =  ScreenDrawer.getInstance().loadPackedImage("/res/bin/UI_useItem.bin");
      // A failed load is swallowed, leaving headerImage as it was before.
      try {
        this.headerImage = Image.createImage("/res/header.png");
      } catch (Exception localException) {
      }
      this.menuItems = new String[3];
      this.menuItems[0] = "开除";
      this.menuItems[1] = "队长";
      this.menuItems[2] = "取消";
      break;
    case 67: 
      try {
        this.headerImage = Image.createImage("/res/header.png");
      } catch (Exception localException) {
      }
      this.selectedIndex = -1;
      break;
    default: 
    	break;
    }
  }

  public void draw(Graphics paramGraphics)
  {
    if (this.tipVisible) {
      drawTip(paramGraphics);
    } else {
      switch (this.mode)
      {
      case -1: 
        drawWaiting(paramGraphics);
        break;
      case 63: 
        drawHeader(paramGraphics, 160, 3);
        drawMemberList(paramGraphics);
        break;
      case 66: 
    	  drawHeader(paramGraphics, 160, 3);
        drawTeamMenu(paramGraphics);
        break;
      case 65: 
        drawInviteConfirm(paramGraphics);
        break;
      case 67: 
        drawHeader(paramGraphics, 160, 3);
        drawLeaveTeam(paramGraphics);
        break;
      }
    }
  }
  /**
   * Key -7 clears host.subState in every mode except -1 and then falls through to the per-mode
   * handling below.
   */
  public void handleKey(int key){
	  if ((key == -7)  && (this.mode != -1)) {
		  host.subState = -1;
		  }
	  switch (this.mode)
	    {
	    case 63: 
	    	
	      switch (key)
	      {
	      case 1: 
	        if (this.selectedIndex > 0) this.selectedIndex -= 1; else
	        if (this.scrollOffset > 0) { this.scrollOffset -= 1; } break;
	
	      case 6: 
	        // Down moves within the window, then scrolls. With 7 names and maxRows 5,
	        // selectedIndex stops at 4 and scrollOffset then climbs to 2, so the last name (index
	        // 6) is reached.
	        if ((this.selectedIndex < this.maxRows - 1) && (this.selectedIndex < this.names.length - 1)) {
	          this.selectedIndex += 1;
	        } else if (this.scrollOffset < this.names.length - this.maxRows) {
	          this.scrollOffset += 1;
	        }
	        break;
	      case 8:
	      case -6:
		    host.subState = -1;
		    // Converts the window row into an absolute index; out-of-range indexes are ignored.
		    int sel=this.selectedIndex + this.scrollOffset;
		    if (sel >= names.length) break;
		    CommandQueue.getInstance().enqueue(69,host.userName, host.roleName, host.mapId, names[sel],null,null,host);
	        host.addMessage("你邀请了"+names[sel]+"加入你的队伍");
	        System.out.println(sel+"  =====");
			break;
		case -1:
			break;

		default:
	    	break;
	     }
	      break;
	    case 66: 
	      switch (key)
	      {
	      case 1: 
	        // Up inside the list scrolls back and, at the very top, hands focus back to the action
	        // entries. With the action entries focused, it picks the first one.
	        if (this.menuOpen == 0) {
	          if (!this.creating) {
	            if (this.selectedIndex > 0) {
	              this.selectedIndex -= 1;
	            } else if (this.scrollOffset > 0) {
	              this.scrollOffset -= 1;
	            } else {
	              this.selectedIndex = -1;
	              this.creating = true;
	            }
	          }
	          else this.actionIndex = 0;
	        }
	        else {
	          this.menuIndex -= 1;
	          if (this.menuIndex < 0) this.menuIndex = (this.menuItems.length - 1);
	        }
	        break;
	      case 6: 
	        if (this.menuOpen == 0) {
	          if (!this.creating) {
	            if ((this.selectedIndex < this.maxRowsInvite - 1) && (this.selectedIndex < this.names.length - 1)) {
	              this.selectedIndex += 1;
	            } else if (this.scrollOffset < this.names.length - this.maxRowsInvite) {
	              this.scrollOffset += 1;
	            }
	          } else {
	            // Pressing down past the second action entry moves focus into the list at row 0,
	            // leaving actionIndex at 1.
	            this.actionIndex += 1;
	            if (this.actionIndex > 1) {
	              this.actionIndex = 1;
	              this.creating= false;
	              this.selectedIndex = 0;
	            }
	          }
	        }
	        else {
	          this.menuIndex += 1;
	          if (this.menuIndex > this.menuItems.length - 1) this.menuIndex = 0;
	        }
	        break;
	      case -6: 
	        // Acts only when the popup is closed and the action entries are focused.
	        if ((this.menuOpen != 0) || (!this.creating)) break;
	        if (this.actionIndex == 1)
	        {
	          System.out.println("发离队指令");
	          CommandQueue.getInstance().enqueue(73,this.host.userName, names[0],null,null,null,null,host);
			  host.subState = -1;
	        }
	        else
	        {
	          System.out.println("发玩家列表指令");
	          // Command 71 is sent only while there are fewer than five names; it switches to the
	          // waiting screen. Otherwise the tip is raised instead.
	          if(names.length<5){
		          CommandQueue.getInstance().enqueue(71, GameWorld.getInstance().player.getX(), GameWorld.getInstance().player.getY(), Integer.parseInt("3"), 
	      		      host.userName, host.roleName, host.mapId, host);
		          mode= -1;
	          }else
	        	  tipVisible = true;
        }
        break;
      case 8: 
        // While in the list, the first press opens the popup at its first item and the next press
        // runs the chosen item.
        if (this.creating) break;
        if (this.menuOpen == 0) {
          this.menuOpen = 1;
          this.menuIndex = 0;
        } else {
          switch (this.menuIndex)
          {
          case 1: 
            System.out.println("队长");
            break;
          case 0: 
        	  host.subState = -1;
            System.out.println("开除");
            this.menuOpen = 0;
            // Sends command 73 with the absolute name under the cursor and closes the popup.
            CommandQueue.getInstance().enqueue(73,this.host.userName, names[selectedIndex + scrollOffset],null,null,null,null,host);
            break;
          case 2: 
            this.menuOpen = 0;
          }
        }
        break;
	      }
	      break;
	    case 65: //队伍邀请确认
	      switch (key)
	      {
	      // Both directions wrap around the options array.
	      case 5:
	        this.selectedIndex -= 1;
	        if (this.selectedIndex < 0) this.selectedIndex = (this.options.length - 1);
	        break;
	
	      case 2:
	        this.selectedIndex += 1;
	        if (this.selectedIndex > this.options.length - 1) this.selectedIndex = 0;
	        break;
	
	      case 8:
	        // Option 0 only clears host.subState. Any other option sends command 71 and switches
	        // to the waiting screen.
	        if (this.selectedIndex == 0) {
	        	host.subState = -1;
	          return;
	        }
	        CommandQueue.getInstance().enqueue(71, GameWorld.getInstance().player.getX(), GameWorld.getInstance().player.getY(), Integer.parseInt("3"), 
	        host.userName, host.roleName, host.mapId, host);
	        this.mode= -1;
	        break;
	      }
	      break;
	    case 67: //离开队伍
	      switch (key)
	      {
	      case 1: 
	        // Up at the top of the list moves focus to the single action entry (selectedIndex -1),
	        // which is the only state in which key -6 sends command 73.
	        if (this.selectedIndex > 0) {
	          this.selectedIndex -= 1;
	        } else if (this.scrollOffset > 0) {
	          this.scrollOffset -= 1;
	        } else {
	          this.selectedIndex = -1;
	        }
	        break;
	      case 6: 
	        if ((this.selectedIndex < this.maxRowsKick - 1) && (this.selectedIndex < this.names.length - 1)) {
	          this.selectedIndex += 1;
	        } else if (this.scrollOffset < this.names.length - this.maxRowsKick) {
	          this.scrollOffset += 1;
	        }
	        break;
	      case -6: 
	        if (this.selectedIndex == -1)
	        {
	          System.out.println("发离队指令");
	          CommandQueue.getInstance().enqueue(73, this.host.userName, host.roleName, null, null, null, null, host);
	          host.subState = -1;
	        }
	        break;
	      }
	      break;
	    }
  }

  /**
   * Stores the arrays themselves without copying. They must be set before drawing or handling keys
   * in modes 63, 66 and 67, and levels must match names in length.
   */
  public void setMembers(String[] paramArrayOfString1, String[] paramArrayOfString2) {
    this.names = paramArrayOfString1;
    this.levels = paramArrayOfString2;
  }

  /**
   * Passes the key straight to handleKey.
   */
  public void onKey(int paramInt) {
    handleKey(paramInt);
  }
}
