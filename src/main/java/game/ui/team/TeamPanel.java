/*
 * Draws and drives a team screen on a 176x220 canvas, with the mode chosen by the type code given
 * to enterScreen: -1 shows a waiting animation, 0x3f a scrollable list of players to invite, 0x41
 * a two-choice prompt, 0x42 invite and leave buttons over the member list with a per-member popup,
 * and 0x43 a leave button over the member list. The owning view calls enterScreen, supplies the
 * parallel name and level arrays through setMembers, then alternates paint with key handling. All
 * modes share selectedIndex, which is -1 while focus is on the buttons and a row index otherwise.
 * Confirming keys queue numbered commands on CommandQueue with the owner's user, role and map, and
 * some then switch to the waiting mode or set owner.subState to -1.
 */
package game.ui.team;

import app.command.CommandQueue;
import app.config.UiRenderer;
import app.game.GameWorld;
import prirevel.GameCanvasView;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TeamPanel 
{
	/**
	 * Supplies userName, roleName, mapId, subState and addMessage to the key handler, so handleKey
	 * must not reach those accesses after dispose has cleared it.
	 */
	private GameCanvasView owner=null;
	
	private Image backgroundImage = null;
	private Image itemImage=null;
	private Image titleImage = null;
	private Image headerImage=null;

	private int originX = 0;
	private int originY = 0;
	private int panelHeight = 60;
	/**
	 * Vertical step between list rows; drawYesNo spaces its two choices at rowHeight+30, that is
	 * 49 pixels.
	 */
	private int rowHeight = 19;
	/**
	 * Highlighted row; in 0x3f it is relative to the visible window, so the member is
	 * selectedIndex+scrollOffset, and in 0x42 and 0x43 the value -1 means the buttons have focus.
	 */
	private int selectedIndex = 0;
	/**
	 * Chooses both the paint branch and the key branch; -1 is the waiting animation, set after a
	 * command 71 is queued.
	 */
	private int screenType = -1;
	private int optionIndex = 0;
	/**
	 * 0 while moving through the list or buttons, 1 while the per-member popup of 0x42 is open and
	 * the up, down and confirm keys act on optionIndex.
	 */
	private int menuState = 0;
	/**
	 * Which of the two 0x42 buttons is lit, 0 for the first and 1 for the second; it only changes
	 * while pendingInvite is true.
	 */
	private int buttonIndex=0;
	private int animTick;
	/**
	 * Index of the first member drawn in 0x3f, kept between 0 and memberNames.length-visibleRows
	 * by the down key.
	 */
	private int scrollOffset=0;
	private int visibleRows=5;

	private String[] choices = null;
	private String[] menuItems =null;
	private String[] memberNames=null;
	private String[] levels=null;
	
	/**
	 * True while focus in 0x42 is on the buttons rather than the member rows; enterScreen sets it
	 * and the up and down keys move focus across the boundary.
	 */
	private boolean pendingInvite;
	/**
	 * Set when inviting into a team that already has five members; while true, paint draws only
	 * the notice.
	 */
	private boolean showNotice=false;
	/**
	 * Counts paints of the notice; it goes 0 to 10, and the paint that would make it 11 resets it
	 * to 0, so a fresh notice stays up for eleven frames.
	 */
	int blinkTimer=0;
	public TeamPanel(GameCanvasView v)
	{
		owner = v;
	}

	/**
	 * Drops the images and string arrays loaded by enterScreen; headerImage, memberNames and
	 * levels are kept, and enterScreen must run again before painting a mode that uses the dropped
	 * ones.
	 */
	public void releaseResources()
	{
		backgroundImage = null;
		itemImage = null;
		choices = null;
		menuItems = null;
		titleImage = null;
		System.gc();
	}

	public void dispose()
	{
		owner = null;
		System.gc();
	}
	public void drawNotice(Graphics g)
	{
		if(showNotice)
		{
			int baseX = originX + 28;
			int baseY = originY + 86;
			int xOffset = 9;
			int yOffset = 11;
			
			UiRenderer.getInstance().drawPanelBackground(g);
			UiRenderer.getInstance().drawText(g, "队伍上限5人", baseX+ xOffset, baseY + yOffset-2, 0xD7D7D7, Graphics.LEFT|Graphics.TOP);
		}	
		// the notice hides itself once the timer wraps around
		blinkTimer++;
		blinkTimer=blinkTimer>10?0:blinkTimer;
		if(blinkTimer==0)
		{
			showNotice=false;
		}
	}
	
	/**
	 * Draws at most visibleRows rows starting at scrollOffset; with 8 members and scrollOffset 3,
	 * rows 0 to 4 show members 3 to 7. The background is drawn even when no members have been set.
	 */
	private void drawMemberList(Graphics g)
	{
		int x = 32;
		int y = 36;
		UiRenderer.getInstance().drawSlotIcons(g, this.backgroundImage, 176, 220, 0x06, 0x00, 1, -1, 2, 60);
		if(memberNames==null)
		return;
		g.setClip(0, 0, 176, 220);
			for(int i=0,j=0;i<(memberNames.length>visibleRows?visibleRows:memberNames.length);i++,j++)
			{
				
				int colorString = selectedIndex == j ? 0xFFFF00 : 0xD7D7D7;
				UiRenderer.getInstance().drawText(g, memberNames[i+scrollOffset], originX + x-10, originY + y + i * rowHeight, colorString, Graphics.LEFT|Graphics.TOP);
				
				UiRenderer.getInstance().drawText(g, "Lv  "+levels[i+scrollOffset], originX + x+60-3, originY + y + i * rowHeight, colorString, Graphics.LEFT|Graphics.TOP);	
					
			}
		}
	private void drawTitle(Graphics g, int textWidth, int yOffset)
	{
		UiRenderer.getInstance().drawTitleBar(g, 
				                              this.titleImage, 
				                              "组　队", 
				                              8, 
				                              0xFFF799, 
				                              Graphics.LEFT|Graphics.TOP);                           
	}

	/**
	 * Stacks three bands of img using clips: image rows 0 to h/3, then h/3 to h/2, then 2h/3 to h,
	 * leaving out the middle band. With h=60 the clips cover 20, 10 and 20 pixels, drawn at
	 * startY, startY and startY-10, giving a 50-pixel panel.
	 */
	private void drawTiledImage(Graphics g, Image img, int startX, int startY, int anchor)
	{
		int w = img.getWidth();
		int h = img.getHeight();
		g.setClip(startX, startY, w, h/3);
		g.drawImage(img, startX, startY,  anchor);
		g.setClip(startX, startY+h/3, w, h/6);
		g.drawImage(img, startX, (startY+h/3)-2*(h/6), anchor);
		g.setClip(startX, startY+h/3+h/6, w, h/3);
		g.drawImage(img, startX, (startY+h/3+h/6)-2*(h/3), anchor);
	}

	/**
	 * The background variant depends on whether the buttons or the rows have focus, and the lit
	 * button follows buttonIndex only while selectedIndex is -1.
	 */
	private void drawInviteMenu(Graphics g)
	{
		int MEMBERLIST_X=28;
		int MEMBERLIST_Y=64;
		
			if(selectedIndex == -1)
			{
				UiRenderer.getInstance().drawSlotIcons(g, this.backgroundImage, 176, 220, 0x06, 0x00, 1, -1, 2, 60);
			}
			else
			{
				UiRenderer.getInstance().drawSlotIcons(g, this.backgroundImage, 176, 220, 0x06, 0x00, -1, -1, 1, 60);
			}
			
			int yuyueTextColor =  0xEDB02D;
			int quitTextColor = 0xEDB02D;
			if(selectedIndex == -1)
			{
				if(buttonIndex == 0)
				{
					yuyueTextColor = 0xFFFF00;
				}
				else
				{
					quitTextColor = 0xFFFF00;
				}
			}
			else{
				yuyueTextColor = 0xEDB02D;
				quitTextColor = 0xEDB02D;
			}
		
			UiRenderer.getInstance().drawText(g, "邀请", originX + 26, originY + 40, yuyueTextColor, Graphics.LEFT|Graphics.TOP);
			UiRenderer.getInstance().drawText(g, "离队", originX + 26, originY + 60, quitTextColor, Graphics.LEFT|Graphics.TOP);
			
		
		if(memberNames.length >= 2)
		{
			g.drawImage(headerImage, originX + MEMBERLIST_X - 15, originY + MEMBERLIST_Y + 22, 0);
		}
	
		for(int i=0,j=0;i<memberNames.length;i++,j++)
		{
			int colorString = selectedIndex == j ? 0xFFFF00 : 0xD7D7D7;
			UiRenderer.getInstance().drawText(g, memberNames[i], originX + MEMBERLIST_X, originY + MEMBERLIST_Y + 20 + i * rowHeight, colorString, Graphics.LEFT|Graphics.TOP);
			
			UiRenderer.getInstance().drawText(g, levels[i], originX + MEMBERLIST_X + 50, originY + MEMBERLIST_Y + 20 + i * rowHeight, colorString, Graphics.LEFT|Graphics.TOP);	
		}

		// The popup sits beside the selected member; with originY 35 and selectedIndex 2 its first
		// option is drawn at y = 35+64+38-5 = 132, one rowHeight per option below.
		if(menuState == 1 && !pendingInvite)
		{
			int currentX = originX + MEMBERLIST_X + 60;
			int currentY = originY + MEMBERLIST_Y + selectedIndex * rowHeight - 5;
			
			// 0x14 is Graphics.TOP|LEFT; the clip is reset afterwards because drawTiledImage
			// leaves it on its last band.
			this.drawTiledImage(g, itemImage, currentX - 10, currentY - 2, 0x14);
			
			g.setClip(0, 0, 176, 220);
			
			for(int i = 0; i < menuItems.length; i++)
			{
				int textColor = optionIndex == i ? 0xFFFF00 : 0xD7D7D7;
				UiRenderer.getInstance().drawText(g, menuItems[i], currentX, currentY + i * rowHeight, textColor, Graphics.LEFT|Graphics.TOP);
			}
		}
	}

	private void drawYesNo(Graphics g)
	{
		int baseX = originX + 28;
		int baseY = originY + 86;
		int xOffset = 18;
		int yOffset = 4;
		
		UiRenderer.getInstance().drawPanelBackground(g);
		
		UiRenderer.getInstance().drawText(g, "邀请组队", baseX + xOffset-8, baseY + yOffset-8, 0xD7D7D7, Graphics.LEFT|Graphics.TOP);
		UiRenderer.getInstance().drawSelectableList(g, this.choices, originX + 35, originY + 97+2, rowHeight+30, selectedIndex, 0xFFFF00, 0x01);
	}

	private void drawLeaveMenu(Graphics g)
	{
		int MEMBERLIST_X=28;
		int MEMBERLIST_Y=64;
		
			if(selectedIndex == -1)
			{
				UiRenderer.getInstance().drawSlotIcons(g, this.backgroundImage, 176, 220, 0x06, 0x00, 1, -1, 2, 60);
			}
			else
			{
				UiRenderer.getInstance().drawSlotIcons(g, this.backgroundImage, 176, 220, 0x06, 0x00, -1, -1, 1, 60);
			}
		
			int quitTextColor = 0xEDB02D;
			if(selectedIndex == -1)
			{
				quitTextColor = 0xFFFF00;
			}
			else{
				quitTextColor = 0xEDB02D;
			}
		
		UiRenderer.getInstance().drawText(g, "离队", originX + 26, originY + 40,quitTextColor, Graphics.LEFT|Graphics.TOP);
			
		
		if(memberNames.length >= 2)
			g.drawImage(headerImage, originX + MEMBERLIST_X -3- 15, originY + MEMBERLIST_Y+10, 0);

		for(int i=0,j=0;i<memberNames.length;i++,j++)
		{
			int colorString = selectedIndex == j ? 0xFFFF00 : 0xD7D7D7;
			UiRenderer.getInstance().drawText(g, memberNames[i], originX + MEMBERLIST_X, originY + MEMBERLIST_Y + i * rowHeight, colorString, Graphics.LEFT|Graphics.TOP);
			
			UiRenderer.getInstance().drawText(g, levels[i], originX + MEMBERLIST_X + 50, originY + MEMBERLIST_Y + i * rowHeight, colorString, Graphics.LEFT|Graphics.TOP);	
		}
	}

	/**
	 * The dots are drawn on even ticks only, and the tick wraps at 10, so they appear on every
	 * other paint.
	 */
	private void drawWaiting(Graphics g)
	{
		int baseX = originX + 28;
		int baseY = originY + 86;
		int xOffset = 18;
		int yOffset = 4;
		UiRenderer.getInstance().drawPanelBackground( g);
		UiRenderer.getInstance().drawText(g, "网络连接请稍候", baseX + xOffset-18-24, baseY + yOffset , 0xD7D7D7, Graphics.LEFT|Graphics.TOP);
		if((animTick % 2) == 0) 
		{
			g.setClip(0, 0, 176, 220);
			UiRenderer.getInstance().drawText(g, "....", baseX + xOffset-18-24, baseY + yOffset+10, 0xD7D7D7, Graphics.LEFT|Graphics.TOP);
		}
		
		++animTick;
		if(animTick == 10)
		{
			animTick = 0;
		}
	}

	/**
	 * Loads the shared images, places the panel at (24,35) and resets selection and menu state;
	 * types 0x42 and 0x43 start with focus on the buttons. If header.png fails to load, the
	 * exception is ignored and headerImage keeps whatever it held before.
	 */
	public void enterScreen(int type)
	{
		this.backgroundImage = UiRenderer.getInstance()
				                            .loadImageAtOffset("/res/bin/butl2.bin", 0L);
		
		this.titleImage = UiRenderer.getInstance()
				                            .loadPackedImage("/res/bin/UI_l2.bin");
		originX = 24;
		originY = 35;

		screenType = type;
		// scrollOffset, menuState, buttonIndex and optionIndex start again from zero on each
		// screen.
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.menuState = 0;
		this.buttonIndex = 0;
		this.optionIndex = 0;

		switch(screenType)
		{
			case 0x41:
				choices = new String[2];
				choices[0] = "否";
				choices[1] = "是";
				break;

			case 0x42:
				selectedIndex=-1;
				pendingInvite = true;
				itemImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_useItem.bin");
				try
				{
					headerImage=Image.createImage("/res/header.png");	
				}
				catch(Exception e) {}
				menuItems = new String[3];
				menuItems[0]="开除";
				menuItems[1]="队长";
				menuItems[2]="取消";
				
				break;
			case 0x43:
				try
				{
					headerImage=Image.createImage("/res/header.png");	
				}
				catch(Exception e) {}
				selectedIndex=-1;
				break;
		}
	}

	public void paint(Graphics g)
	{
		
		
			// The notice is checked first, so while it is up no mode is painted and the mode's own
			// animation counters do not advance.
			if(showNotice)
			{
				this.drawNotice(g);
			}
			else
			{
				switch(this.screenType)
				{
					case -1:
						drawWaiting(g);
						break;
					case 0x3f:
						drawTitle(g, 220, 3);
						drawMemberList(g);
						break;
					case 0x41:
						drawYesNo(g);
						break;
					case 0x42:
						drawTitle(g, 220, 3);
						drawInviteMenu(g);
						break;

					case 0x43:
						drawTitle(g, 220, 3);
						drawLeaveMenu(g);
						break;

				}
			}

	}

	
	public void handleKey(int k)
	{		
    
	    	// The -7 key sets owner.subState to -1 in every mode except waiting, and the per-mode
	    	// switch below still runs for the same key.
	    	if(k==-7&&this.screenType != -1)
			{
				owner.subState = -1;
			}
			
		    switch(this.screenType)
			{
				//成员列表
				case 0x3f:
					switch(k)
					{
						case -6:
						case 8:
							//邀请
							owner.subState = -1;
							// Converts the window row to a member index; with scrollOffset 2 and
							// selectedIndex 1 the invite targets memberNames[3].
							int s=selectedIndex+scrollOffset;
							CommandQueue.getInstance().enqueue(
							69,
							owner.userName,
							owner.roleName,
							this.owner.mapId,
							this.memberNames[s],
							null,
							null,
							this.owner);
							owner.addMessage("你邀请了"+this.memberNames[s]+"加入你的队伍");
							System.out.println(s+"  =====");
							break;

						// Key codes 1, 6, 2, 5 and 8 match the MIDP game actions UP, DOWN, LEFT,
						// RIGHT and FIRE. Up moves the highlight until the top row, then scrolls
						// the window instead.
						case 1:
							if(selectedIndex > 0)
							{
								selectedIndex--;
							}
							else 
							{
								if(scrollOffset>0)
									scrollOffset--;
							}
							break;

						// With 8 members the highlight stops at row 4 and the window then scrolls
						// until scrollOffset is 3; with 3 members the highlight stops at row 2 and
						// 0 < 3-5 prevents scrolling.
						case 6:
							if (selectedIndex < visibleRows-1&& selectedIndex < memberNames.length-1)
							{
								selectedIndex++;
							}
							else
							{
								if(scrollOffset < memberNames.length - visibleRows)					
									scrollOffset++;
							}
							break;
					}
					break;

				case 0x41:
					switch(k)
					{
						case 2:
							selectedIndex++;
							if(selectedIndex > choices.length-1)
							{
								selectedIndex = 0;
							}
							break;

						case 5:
							selectedIndex--;
							if(selectedIndex < 0)
							{
								selectedIndex = choices.length-1;
							}
							break;

						case 8:
							// Index 0 is the first entry of choices and only closes the panel; the
							// other entry asks for the nearby player list with command 71 and
							// waits.
							if (selectedIndex == 0)
							{
								owner.subState = -1;
							}
							else{							
							CommandQueue.getInstance().enqueue(
									     71,
										 GameWorld.getInstance().player.getX(),
										 GameWorld.getInstance().player.getY(),
										Integer.parseInt("3"),
												this.owner.userName,
												this.owner.roleName,
												this.owner.mapId,
											this.owner);
									
							this.screenType = -1;
							}
							break;
					}
					
					break;

				case 0x42:
					switch(k)
					{
						case -6:
							// Acts only while the buttons have focus and no popup is open;
							// pressing it on a member row does nothing.
							if(menuState == 0 && pendingInvite)
							{
								if(buttonIndex == 1)
								{
									System.out.println("发离队指令");
									CommandQueue.getInstance().enqueue(
										     73,
										     this.owner.userName,
										     this.memberNames[0],
											null,
											null,
											null,
											null,
											this.owner);
									owner.subState = -1;
								}
								else
								{
									System.out.println("发玩家列表指令");
									// The limit of five matches the notice text; a full team gets
									// the notice instead of a command.
									if(memberNames.length < 5)
									{
										CommandQueue.getInstance().enqueue(
											     71,
												 GameWorld.getInstance().player.getX(),
												 GameWorld.getInstance().player.getY(),
												Integer.parseInt("3"),
												this.owner.userName,
												this.owner.roleName,
												this.owner.mapId,
												this.owner);
										this.screenType = -1;
									}
									else
									{
										// the team is full
										showNotice = true;
									}
								}
							}
							break;

						// Moving up from row 0 returns focus to the buttons; while on the buttons,
						// up always lights button 0.
						case 1:
							if(menuState == 0)
							{
								if(!pendingInvite)
								{
									selectedIndex--;
									if(selectedIndex < 0)
									{
										selectedIndex = -1;
										pendingInvite=true;
									}
								}
								else
								{
									buttonIndex=0;
									
								}
							}
							else
							{
								optionIndex--;

								if(optionIndex < 0)
								{
									optionIndex = menuItems.length-1;
								}
							}

							break;

						case 6:
							if(menuState == 0)
							{
								if(!pendingInvite)
								{
									selectedIndex++;
						
									if(selectedIndex > memberNames.length-1)
									{
										selectedIndex = memberNames.length-1;
									}
								}
								else
								{
									// Moving down past button 1 hands focus to member row 0,
									// leaving buttonIndex at 1 for the next return.
									buttonIndex++;
									if(buttonIndex>1)
									{
										buttonIndex=1;
										pendingInvite=false;
										selectedIndex=0;								
									}
								}

							}
							else
							{
								optionIndex++;

								if(optionIndex > menuItems.length-1)
								{
									optionIndex = 0;
								}
							}

							break;

						// Confirm works only on member rows: the first press opens the popup at
						// option 0, and the next press runs the chosen option.
						case 8:
							if(!pendingInvite)
							{
								if(menuState == 0)
								{
									menuState = 1;
									optionIndex = 0;
								}
								else
								{
									switch(optionIndex)
									{
										// Option 0 queues command 73 with the highlighted member's
										// name and closes the panel; option 1 only logs, and
										// option 2 closes the popup.
										case 0:
											owner.subState = -1;
											System.out.println("开除");
//											 将选中成员请出队伍
											CommandQueue.getInstance().enqueue(
												     73,
												     this.owner.userName,
												     this.memberNames[selectedIndex],
													null,
													null,
													null,
													null,
													this.owner);
											break;

										case 1:
											System.out.println("队长");
											break;

										case 2:
											menuState = 0;
											break;
									}
								}
							}							
							break;
					}
				break;

				case 0x43:
					switch(k)
					{
						case -6:
							// The leave command is queued only while the button has focus,
							// carrying the owner's role name where 0x42 passes memberNames[0].
							if(selectedIndex == -1)
							{	
								System.out.println("发离队指令");
								CommandQueue.getInstance().enqueue(
										     73,
										     this.owner.userName,
										     this.owner.roleName,
											null,
											null,
											null,
											null,
											this.owner);
								owner.subState = -1;
							}
							break;

						case 1:
							 selectedIndex--;
							if(selectedIndex < 0)
							{
								selectedIndex = -1;
							}
							break;

						case 6:
							selectedIndex++;
							if(selectedIndex > memberNames.length-1)
							{
								selectedIndex = memberNames.length-1;
							}
							break;
					}
				break;
			}
	}

	/**
	 * The arrays are stored as given and read in parallel by index, so levels must be at least as
	 * long as memberNames; the list draws and the key handlers need memberNames to be set first.
	 */
	public void setMembers(String[] arr, String[] arr2)
	{
		this.memberNames = arr;
		this.levels=arr2;
	}

	
	public void keyPressed(int k) 
	{
			handleKey(k);
	}
	
}
