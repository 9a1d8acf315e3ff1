/*
 * Draws and drives a small NPC menu whose options, layout and actions depend on the screen id
 * passed to setup. A caller first calls setup to store the screen id, base position and monster
 * index (which may carry a packed variant), then loadOptions to fill the option arrays and images.
 * After that, paint draws the list, and handleKey or the pointer handlers move and confirm the
 * selection. Confirming an entry may close the menu by setting the owner's subState to -1 and
 * dropping resources, open another screen on the owner, change player or HUD state, or run the
 * task lookup in useItem and useItemByName. That lookup walks GameWorld task lists and opens a
 * task dialog through the client.
 */
package app.ui;

import app.command.CommandQueue;
import app.config.UiRenderer;
import app.game.BugbearSprite;
import app.game.GameWorld;
import app.game.NpcSprite;
import app.game.Task;
import app.game.entity.Record;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import prirevel.GameCanvasView;

/**
 * Holds one menu's state from setup until it is closed; all game state it reads or changes goes
 * through GameWorld.getInstance() and the owner view.
 */
public class UseItemPanel
{
	/**
	 * View that receives the results: handleKey writes its subState, hud fields and tip flags and
	 * calls its open methods, and release sets this back to null.
	 */
	private GameCanvasView owner = null;
	/**
	 * Packed frame image loaded from UI_useItem.bin; the frame helpers cut a body region from its
	 * top and a footer strip starting at source row 85, so the image must hold both.
	 */
	private Image background = null;
	/** 当前选中项 */
	private int selection = 0;
	/** 进入该菜单时的上下文ID */
	private int screenId = -1;
	/** 选中的道具索引 */
	private int itemIdx = -1;
	/** 子变体索引 */
	private int variant;
	private int cookie;
	/** 选项列表 */
	private String[] shopOptions = null;
	/**
	 * Each array serves one group of screens: shopOptions has four entries for 19–22, 57, 58 and
	 * any unlisted id; mainOptions has three for 18, 39 and 94; shortOptions has two for the
	 * talk/leave screens and 91–93; restartOptions and challengeOptions are the two lists of
	 * screen 36.
	 */
	private String[] mainOptions = null;
	private String[] shortOptions = null;
	private String[] restartOptions = null;
	private String[] challengeOptions = null;
	/**
	 * Backdrop image, drawn only for screens 57 and 58.
	 */
	private Image panelImage = null;
	/** X位置偏移 */
	private int x = 0;
	/** Y位置偏移 */
	private int y = 0;

	/**
	 * 构造函数
	 */
	public UseItemPanel(GameCanvasView view)
	{
		// Only the view is stored here; images and option lists come from loadOptions, which paint
		// and handleKey depend on.
		owner = view;
		cookie = 14145495;
		panelImage = null;
		variant = 0;
	}

	public void releaseResources()
	{

		// Drops every image and option array but keeps screenId, itemIdx, selection and position,
		// so calling loadOptions again rebuilds the same menu.
		background = null;
		shopOptions = null;
		shortOptions = null;
		mainOptions = null;
		restartOptions = null;
		panelImage = null;
		challengeOptions = null;
	}

	public void release()
	{
		// Cuts the link to the view that handleKey uses in almost every branch; System.gc() is
		// only a hint to the VM.
		owner = null;
		System.gc();
	}

	/**
	 * Builds the frame from two slices of the packed image: the top 17 rows (41 wide, from source
	 * 0,0) and the 17-row footer strip from source row 85 placed right below, 34 rows in all.
	 * Anchor 20 as paint passes it is Graphics.TOP | Graphics.LEFT.
	 */
	private void drawSmallFrame(Graphics g, Image img, int drawX, int drawY, int anchor)
	{
		UiRenderer.getInstance().drawClipped(g, img, drawX, drawY, 0, 0, 41, 17, anchor);
		UiRenderer.getInstance().drawClipped(g, img, drawX, drawY + 17, 0, 85, 41, 17, anchor);
	}

	/**
	 * Same as drawSmallFrame with a 34-row body, so the footer lands at drawY + 34 and the frame
	 * is 51 rows tall.
	 */
	private void drawMediumFrame(Graphics g, Image img, int drawX, int drawY, int anchor)
	{
		UiRenderer.getInstance().drawClipped(g, img, drawX, drawY, 0, 0, 41, 34, anchor);
		UiRenderer.getInstance().drawClipped(g, img, drawX, drawY + 34, 0, 85, 41, 17, anchor);
	}

	/**
	 * 68-row form: 51 body rows plus the footer; paint uses it for the four-entry shop screens
	 * 19–22.
	 */
	private void drawLargeFrame(Graphics g, Image img, int drawX, int drawY, int anchor)
	{
		UiRenderer.getInstance().drawClipped(g, img, drawX, drawY, 0, 0, 41, 51, anchor);
		UiRenderer.getInstance().drawClipped(g, img, drawX, drawY + 51, 0, 85, 41, 17, anchor);
	}

	/**
	 * Hit-tests the tap against rows of 35 by 16 pixels starting at x + 7, and only moves the
	 * selection. Bounds are strict, so a point exactly on a row edge matches no row. With x = 0
	 * and y = 0 on a shop screen, row 0 covers y 3 to 17 and row 1 covers y 19 to 33, while y = 18
	 * hits nothing.
	 */
	public void onPointerPressed(int screenX, int screenY)
	{

		if (this.screenId == 19 || this.screenId == 20 || this.screenId == 21 || this.screenId == 22)
		{
			int x1 = x;
			int y1 = y;
			int w = 35;
			int h = 16;
			int framePadding = 2;
			// Shop rows start 2 pixels below y; the three- and two-row groups below start 4 pixels
			// below it.
			int textX = x1 + 9 - framePadding;
			int textY = y1 + 2;
			if ((screenX > textX) && (screenX < (textX + w)) && (screenY > textY) && (screenY < (textY + h)))
			{
				setSelection(0);
			}
			textY += h;
			if ((screenX > textX) && (screenX < (textX + w)) && (screenY > textY) && (screenY < (textY + h)))
			{
				setSelection(1);
			}
			textY += h;
			if ((screenX > textX) && (screenX < (textX + w)) && (screenY > textY) && (screenY < (textY + h)))
			{
				setSelection(2);
			}
			textY += h;
			if ((screenX > textX) && (screenX < (textX + w)) && (screenY > textY) && (screenY < (textY + h)))
			{
				setSelection(3);
			}
		}
		else if (this.screenId == 18 || this.screenId == 39)
		{
			// Three rows, one for each of the three mainOptions entries of screens 18 and 39.
			int xBase = x;
			int yBase = y;
			int width = 35;
			int height = 16;
			int xOffset = xBase + 9 - 2;
			int baseY = yBase + 4;
			if ((screenX > xOffset) && (screenX < (xOffset + width)) && (screenY > baseY) && (screenY < (baseY + height)))
			{
				setSelection(0);
			}
			baseY += height;
			if ((screenX > xOffset) && (screenX < (xOffset + width)) && (screenY > baseY) && (screenY < (baseY + height)))
			{
				setSelection(1);
			}
			baseY += height;
			if ((screenX > xOffset) && (screenX < (xOffset + width)) && (screenY > baseY) && (screenY < (baseY + height)))
			{
				setSelection(2);
			}
		}
		else if ((this.screenId == 33) || (this.screenId == 34) || (this.screenId == 35) || (this.screenId == 36)
				|| (this.screenId == 37) || (this.screenId == 38))
		{
			// Two rows, one for each entry of the two-entry lists.
			int baseX = x;
			int baseY = y;
			int itemWidth = 35;
			int itemHeight = 16;
			int xOff = baseX + 9 - 2;
			int yOff = baseY + 4;
			if ((screenX > xOff) && (screenX < (xOff + itemWidth)) && (screenY > yOff) && (screenY < (yOff + itemHeight)))
			{
				setSelection(0);
			}
			yOff += itemHeight;
			if ((screenX > xOff) && (screenX < (xOff + itemWidth)) && (screenY > yOff) && (screenY < (yOff + itemHeight)))
			{
				setSelection(1);
			}
		}

	}

	/**
	 * Uses the same row rectangles as onPointerPressed, but on a hit it sends confirm code 8 to
	 * handleKey. handleKey acts on the current selection, not the row under the finger. A tap
	 * inside one row is selected on press and then confirmed here; a press in row 0 followed by a
	 * release in row 1 confirms row 0.
	 */
	public void onPointerReleased(int screenX, int screenY)
	{
		if (this.screenId == 19 || this.screenId == 20 || this.screenId == 21 || this.screenId == 22)
		{
			int x1 = x;
			int y1 = y;
			int w = 35;
			int h = 16;
			int xOff = x1 + 9 - 2;
			int rowY = y1 + 2;
			if ((screenX > xOff) && (screenX < (xOff + w)) && (screenY > rowY) && (screenY < (rowY + h)))
			{
				handleKeyCode(8);
			}
			rowY += h;
			if ((screenX > xOff) && (screenX < (xOff + w)) && (screenY > rowY) && (screenY < (rowY + h)))
			{
				handleKeyCode(8);
			}
			rowY += h;
			if ((screenX > xOff) && (screenX < (xOff + w)) && (screenY > rowY) && (screenY < (rowY + h)))
			{
				handleKeyCode(8);
			}
			rowY += h;
			if ((screenX > xOff) && (screenX < (xOff + w)) && (screenY > rowY) && (screenY < (rowY + h)))
			{
				handleKeyCode(8);
			}
		}
		else if (this.screenId == 18 || this.screenId == 39)
		{
			int startX = x;
			int startY = y;
			int lineH = 16;
			int boxW = 35;
			int left = startX + 9 - 2;
			int top = startY + 4;
			if ((screenX > left) && (screenX < (left + boxW)) && (screenY > top) && (screenY < (top + lineH)))
			{
				handleKeyCode(8);
			}
			top += lineH;
			if ((screenX > left) && (screenX < (left + boxW)) && (screenY > top) && (screenY < (top + lineH)))
			{
				handleKeyCode(8);
			}
			top += lineH;
			if ((screenX > left) && (screenX < (left + boxW)) && (screenY > top) && (screenY < (top + lineH)))
			{
				handleKeyCode(8);
			}
		}
		else if ((this.screenId == 33) || (this.screenId == 34) || (this.screenId == 35) || (this.screenId == 36)
				|| (this.screenId == 37) || (this.screenId == 38))
		{
			int baseX = x;
			int baseY = y;
			int itemWidth = 35;
			int itemHeight = 16;
			int xOff = baseX + 9 - 2;
			int yOff = baseY + 4;
			if ((screenX > xOff) && (screenX < (xOff + itemWidth)) && (screenY > yOff) && (screenY < (yOff + itemHeight)))
			{
				handleKeyCode(8);
			}
			yOff += itemHeight;
			if ((screenX > xOff) && (screenX < (xOff + itemWidth)) && (screenY > yOff) && (screenY < (yOff + itemHeight)))
			{
				handleKeyCode(8);
			}
		}

	}

	/**
	 * 按名称在任务列表中查找匹配的任务并发送对应消息
	 */
	public void useItemByName(String itemName)
	{

		// Scans questList for the first task that can be offered. Kind 1 needs its NPC name to
		// equal itemName and player.mode to lie within getIntA()..getIntB() inclusive. Kind 2
		// needs a bag Record whose data equals getStrA(). Kind 3 needs a pending task whose code
		// equals getStrB(). Other kinds are skipped. A hit opens dialog 41 with the title and
		// start text; otherwise dialog 43 shows the description of monster itemIdx.
		int i = 0;
		int n = 0;
		int foundFlag = 0;
		int j = 0;
		boolean handled = false;

		// At three or more active tasks no quest is offered: message 43 in the hub's mode 100
		// ("task list full"). This also requires activeTasks to be non-null.
		if (GameWorld.getInstance().player.routeNodes.size() >= 3)
		{
			GameWorld.getInstance().client.openTaskDialog(43, 100, "",
					((NpcSprite) GameWorld.getInstance().monsters.elementAt(itemIdx)).description, null);
		}
		else if (GameWorld.getInstance().questList == null)
		{
			// A null questList also falls back to the monster's description, here in mode 1 rather
			// than 100.
			GameWorld.getInstance().client.openTaskDialog(43, 1, "",
					((NpcSprite) GameWorld.getInstance().monsters.elementAt(itemIdx)).description, null);
		}
		else
		{
			int totalQuests = GameWorld.getInstance().questList.size();

			String qName = null;
			int qType = 0;
			int qMinLv = 0;
			int qMaxLv = 0;
			String qItemid = null;
			Task foundQuest = null;
			String qItemName = null;
			// An empty list skips the scan and shows the monster description, just as a miss does.
			if (totalQuests != 0)
			{
				// The label lets a match leave the switch and the for loop in one step; a plain
				// break would only leave the switch.
				questLoop:
				for (i = 0; i < totalQuests; i++)
				{
					qName = ((Task) GameWorld.getInstance().questList.elementAt(i)).getNpcName();
					qType = ((Task) GameWorld.getInstance().questList.elementAt(i)).getKind();
					switch (qType)
					{
						case 1:
							qMinLv = ((Task) GameWorld.getInstance().questList.elementAt(i)).getIntA();
							qMaxLv = ((Task) GameWorld.getInstance().questList.elementAt(i)).getIntB();
							// Example: with mode 12, getIntA() 10 and getIntB() 15, the task
							// matches if the names agree; with mode 16 it is skipped.
							if (itemName.equals(qName)
									&& ((GameWorld.getInstance().player.mode >= qMinLv)
											&& (GameWorld.getInstance().player.mode <= qMaxLv)))
							{
								foundQuest = (Task) GameWorld.getInstance().questList.elementAt(i);
								handled = true;
							}
							if (handled)
							{
								break questLoop;
							}
							break;
						case 2:
							qItemid = ((Task) GameWorld.getInstance().questList.elementAt(i)).getStrA();
							// foundFlag is reset for each task so that a bag hit for an earlier
							// task does not carry over.
							foundFlag = 0;
							n = GameWorld.getInstance().player.items.size();
							for (j = 0; j < n; j++)
							{
								if (((Record) GameWorld.getInstance().player.items.elementAt(j)).getData().equals(qItemid))
								{
									foundFlag = 1;
									break;
								}
							}
							if (foundFlag != 0)
							{
								foundQuest = (Task) GameWorld.getInstance().questList.elementAt(i);
								handled = true;
							}
							if (handled)
							{
								break questLoop;
							}
							break;

						case 3:
							qItemName = ((Task) GameWorld.getInstance().questList.elementAt(i)).getStrB();
							foundFlag = 0;
							n = GameWorld.getInstance().player.pending.size();
							for (j = 0; j < n; j++)
							{
								// equals is called on the quest's getStrB() value, so kind 3 tasks
								// must carry a non-null one.
								if (qItemName.equals(((Task) GameWorld.getInstance().player.pending.elementAt(j))
										.getCode()))
								{
									foundFlag = 1;
									break;
								}
							}
							if (foundFlag != 0)
							{
								foundQuest = (Task) GameWorld.getInstance().questList.elementAt(i);
								handled = true;
							}
							if (handled)
							{
								break questLoop;
							}
							break;

						default:
							break;
					}
				}
				// foundQuest is set only together with handled, so getTitle() is reached only when
				// a task was found.
				if (handled)
				{
					GameWorld.getInstance().client.openTaskDialog(41, 1, foundQuest.getTitle(), foundQuest.getStartText(),
							foundQuest);
				}
				else
				{
					GameWorld.getInstance().client.openTaskDialog(43, 1, "",
							((NpcSprite) GameWorld.getInstance().monsters.elementAt(itemIdx)).description, foundQuest);
				}
			}
			else
			{
				GameWorld.getInstance().client.openTaskDialog(43, 1, "",
						((NpcSprite) GameWorld.getInstance().monsters.elementAt(itemIdx)).description, foundQuest);
			}
		}

	}

	/**
	 * 加载“使用物品”菜单的图片与选项
	 */
	public void loadOptions()
	{
		// Must run after setup, since the text chosen depends on screenId and, for screen 36, on
		// variant. All five arrays are recreated on each call, so entries not filled below stay
		// null.
		this.background = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_useItem.bin");
		this.shopOptions = new String[4];
		this.mainOptions = new String[3];
		this.shortOptions = new String[2];
		this.restartOptions = new String[3];
		this.challengeOptions = new String[7];
		try
		{
			// A failed PNG load is swallowed, and panelImage keeps whatever value it had before.
			this.panelImage = Image.createImage("/res/UI_useItem_2.png");
		}
		catch (Exception localException)
		{
		}
		// Screens 18, 94 and 39 fill mainOptions; 91–93 and the talk/leave screens fill
		// shortOptions; 57, 58 and every unlisted id fill shopOptions, which is how shop screens
		// 19–22 reach the last else.
		if (this.screenId == 18)
		{
			this.mainOptions[0] = "治疗";
			this.mainOptions[1] = "谈话";
			this.mainOptions[2] = "离开";
		}
		else if (this.screenId == 94)
		{
			this.mainOptions[0] = "我要祈福";
			this.mainOptions[1] = "活动介绍";
			this.mainOptions[2] = "我要离开";
		}
		else if (this.screenId == 39)
		{
			this.mainOptions[0] = "上传";
			this.mainOptions[1] = "谈话";
			this.mainOptions[2] = "离开";
		}
		else
		{
			if ((this.screenId == 91) || (this.screenId == 92) || (this.screenId == 93))
			{
				this.shortOptions[0] = "进入天关";
				this.shortOptions[1] = "离开";
			}
			else if (this.screenId == 33)
			{
				this.shortOptions[0] = "谈话";
				this.shortOptions[1] = "离开";
			}
			else if (this.screenId == 34)
			{
				this.shortOptions[0] = "谈话";
				this.shortOptions[1] = "离开";
			}
			else if (this.screenId == 35)
			{
				this.shortOptions[0] = "谈话";
				this.shortOptions[1] = "离开";
			}
			else if (this.screenId == 36)
			{
				// variant is the hundreds digit given to setup. Value 1 shows the seven-entry
				// list, whose first five entries map to bets of 1 to 5 stones in handleKey; any
				// other value shows the three-entry restart list.
				if (this.variant == 1)
				{
					this.challengeOptions[0] = "压1宝石挑战。";
					this.challengeOptions[1] = "压2宝石挑战。";
					this.challengeOptions[2] = "压3宝石挑战。";
					this.challengeOptions[3] = "压4宝石挑战。";
					this.challengeOptions[4] = "压5宝石挑战。";
					this.challengeOptions[5] = "离开传手天关。";
					this.challengeOptions[6] = "天关规则介绍。";
				}
				else
				{
					this.restartOptions[0] = "重新开始挑战。";
					this.restartOptions[1] = "离开传手天关。";
					this.restartOptions[2] = "天关规则介绍。";
				}
			}
			else if (this.screenId == 37)
			{
				this.shortOptions[0] = "谈话";
				this.shortOptions[1] = "离开";
			}
			else if (this.screenId == 38)
			{
				this.shortOptions[0] = "谈话";
				this.shortOptions[1] = "离开";
			}
			else if (this.screenId == 56)
			{
				this.shortOptions[0] = "谈话";
				this.shortOptions[1] = "离开";
			}
			else if (this.screenId == 57)
			{
				this.shopOptions[0] = "离神试炼";
				this.shopOptions[1] = "元神复活";
				this.shopOptions[2] = "元神归元";
				this.shopOptions[3] = "离开";
			}
			else if (this.screenId == 58)
			{
				this.shopOptions[0] = "创建行会";
				this.shopOptions[1] = "解散行会";
				this.shopOptions[2] = "谈话";
				this.shopOptions[3] = "离开";
			}
			else if (this.screenId == 59)
			{
				this.shortOptions[0] = "谈话";
				this.shortOptions[1] = "离开";
			}
			else if (this.screenId == 60)
			{
				this.shortOptions[0] = "谈话";
				this.shortOptions[1] = "离开";
			}
			else
			{
				this.shopOptions[0] = "购买";
				this.shopOptions[1] = "出售";
				this.shopOptions[2] = "谈话";
				this.shopOptions[3] = "离开";
			}
		}
	}

	/**
	 * Each call resets the clip to the 176 by 220 area, then draws one of six layouts chosen by
	 * screenId. Each layout uses the array loadOptions filled for that id and highlights the row
	 * at selection.
	 */
	public void paint(Graphics g)
	{
		int xOffset = 0;
		int yOffset = 0;
		int itemHeight = 16;
		int paddingX = 0;
		int paddingY = 0;
		g.setClip(0, 0, 176, 220);
		if ((this.screenId == 19) || (this.screenId == 20) || (this.screenId == 21) || (this.screenId == 22))
		{
			xOffset = 12;
			yOffset = 30;
			paddingX = 21;
			paddingY = 2;
			drawLargeFrame(g, this.background, x + xOffset, y + yOffset, 20);
			// The list sits at (x + 18, y + 32) with 16-pixel rows, inside the 68-row frame drawn
			// at (x + 12, y + 30).
			UiRenderer.getInstance().drawSelectableList(g, this.shopOptions, x + paddingX - 3, y + paddingY + 30,
					16, this.selection, 16776960, 0);
		}
		else if ((this.screenId == 18) || (this.screenId == 39) || (this.screenId == 94))
		{
			paddingX = 21 - 3;
			paddingY = 36 - 4;
			// The box and its border use fixed screen coordinates, not x and y. Only the list
			// follows the base position, at (x + 38, y + 37), from 18 + 20 and 32 + 5.
			g.setColor(6693637);
			g.fillRect(70, 55, 84, 84);
			g.setColor(15311384);
			g.drawRect(70, 54, 83, 83);
			UiRenderer.getInstance().drawSelectableList(g, this.mainOptions, x + paddingX + 20, y + paddingY + 5,
					16, this.selection, 16776960, 0);
		}
		else if ((this.screenId == 57) || (this.screenId == 58))
		{
			paddingX = 9;
			paddingY = 6;
			// panelImage is drawn at the base position, and the list 9 pixels right and 6 pixels
			// down.
			UiRenderer.getInstance().drawImageAtOrigin(g, this.panelImage, x, y, 0);
			UiRenderer.getInstance().drawSelectableList(g, this.shopOptions, x + paddingX, y + paddingY, 16,
					this.selection, 16776960, 0);
		}
		else if (this.screenId == 36)
		{
			// xOffset -41 plus 40 puts the list one pixel left of x; the bet list starts at y + 1
			// and the restart list 30 pixels lower.
			xOffset = -41;
			yOffset = 1;
			UiRenderer.getInstance().drawFrame(g);
			if (this.variant == 1)
			{
				UiRenderer.getInstance().drawSelectableList(g, this.challengeOptions, x + xOffset + 40, y + yOffset,
						itemHeight, this.selection, 16776960, 0);
			}
			else
			{
				UiRenderer.getInstance().drawSelectableList(g, this.restartOptions, x + xOffset + 40, y + yOffset + 30,
						itemHeight, this.selection, 16776960, 0);
			}
		}
		else if ((this.screenId == 91) || (this.screenId == 92) || (this.screenId == 93))
		{
			// Fixed 74 by 43 box, with the list drawn at (x + 42, y + 36).
			paddingX = 39;
			paddingY = 36;
			g.setColor(6693637);
			g.fillRect(80, 60, 74, 43);
			g.setColor(15311384);
			g.drawRect(80, 59, 73, 42);
			UiRenderer.getInstance().drawSelectableList(g, this.shortOptions, x + paddingX + 3, y + paddingY,
					itemHeight, this.selection, 16776960, 0);
		}
		else
		{
			// Fallback for the two-entry screens: a 34-row frame at (x + 12, y + 30) and the list
			// at (x + 19, y + 32).
			xOffset = 12;
			yOffset = 30;
			paddingX = 21;
			paddingY = 36;
			drawSmallFrame(g, this.background, x + xOffset, y + yOffset, 20);
			UiRenderer.getInstance().drawSelectableList(g, this.shortOptions, x + paddingX - 2, y + paddingY - 4,
					itemHeight, this.selection, 16776960, 0);
		}

	}

	/**
	 * Runs in two stages for every key. First, code 1 or 6 moves the selection up or down,
	 * wrapping over the array paint uses for this screen. Then the screen's branch acts: -7
	 * closes, and 8 or -6 confirms the current selection. Closing means setting owner.subState to
	 * -1 and calling releaseResources.
	 */
	public void handleKey(int pressedKey)
	{
		switch (pressedKey)
		{
			case 1:
				// Example: on the four-entry shop list, moving up from 0 gives -1, which wraps to
				// 3.
				this.selection -= 1;
				if ((this.screenId == 19) || (this.screenId == 20) || (this.screenId == 21) || (this.screenId == 22)
						|| (this.screenId == 57) || (this.screenId == 58))
				{
					if (this.selection < 0)
					{
						this.selection = (this.shopOptions.length - 1);
					}
				}
				else if ((this.screenId == 18) || (this.screenId == 39) || (this.screenId == 94))
				{
					if (this.selection < 0)
					{
						this.selection = (this.mainOptions.length - 1);
					}
				}
				else if (this.screenId == 36)
				{
					if (this.variant == 1)
					{
						if (this.selection < 0)
						{
							this.selection = (this.challengeOptions.length - 1);
						}
					}
					else if (this.selection < 0)
					{
						this.selection = (this.restartOptions.length - 1);
					}
				}
				else if (this.selection < 0)
				{
					this.selection = (this.shortOptions.length - 1);
				}
				break;
			case 6:
				// Moving down past the last index wraps to 0, e.g. from 3 to 0 on the shop list.
				this.selection += 1;
				if ((this.screenId == 19) || (this.screenId == 20) || (this.screenId == 21) || (this.screenId == 22)
						|| (this.screenId == 57) || (this.screenId == 58))
				{
					if (this.selection > (this.shopOptions.length - 1))
					{
						this.selection = 0;
					}
				}
				else if ((this.screenId == 18) || (this.screenId == 39) || (this.screenId == 94))
				{
					if (this.selection > (this.mainOptions.length - 1))
					{
						this.selection = 0;
					}
				}
				else if (this.screenId == 36)
				{
					if (this.variant == 1)
					{
						if (this.selection > (this.challengeOptions.length - 1))
						{
							this.selection = 0;
						}
					}
					else if (this.selection > (this.restartOptions.length - 1))
					{
						this.selection = 0;
					}
				}
				else if (this.selection > (this.shortOptions.length - 1))
				{
					this.selection = 0;
				}

		}

		// Read before the key is examined, so every key, navigation included, needs itemIdx to be
		// a valid index into GameWorld monsters, and that element must be an NpcSprite.
		String itemID = ((NpcSprite) GameWorld.getInstance().monsters.elementAt(this.itemIdx)).name;
		switch (this.screenId)
		{
			case 18:
			{
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							// Heals fully, sets the HUD bar to 100 to match, then shows dialog 40;
							// the panel stays open.
							GameWorld.getInstance().player.hp = GameWorld.getInstance().player.maxHp;
							this.owner.hud.setBarPercent(100);
							GameWorld.getInstance().client.openTaskDialog(40, 200, "", "你的伤口已治愈", null);
							break;
						case 1:
							useItem(itemID);
							break;
						case 2:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
			}
			case 19:
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							// The first entry opens a shop id specific to each screen (27, 29, 31
							// and 23 for screens 19 to 22), while the second entry opens 100 on
							// all four.
							this.owner.openShop(27);
							break;
						case 1:
							this.owner.openShop(100);
							break;
						case 2:
							useItem(itemID);
							break;
						case 3:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
			case 20:
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							this.owner.openShop(29);
							break;
						case 1:
							this.owner.openShop(100);
							break;
						case 2:
							useItem(itemID);
							break;
						case 3:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
			case 21:
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							this.owner.openShop(31);
							break;
						case 1:
							this.owner.openShop(100);
							break;
						case 2:
							useItem(itemID);
							break;
						case 3:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
			case 22:
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							this.owner.openShop(23);
							break;
						case 1:
							this.owner.openShop(100);
							break;
						case 2:
							useItem(itemID);
							break;
						case 3:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
			case 33:
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							useItem(itemID);
							break;
						case 1:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
			case 34:
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							useItem(itemID);
							break;
						case 1:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
			case 35:
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							useItem(itemID);
							break;
						case 1:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
			case 36:
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					if (this.variant == 1)
					{
						switch (this.selection)
						{
							case 0:
								// Entries 0–4 only record the bet here; the stone check and the
								// reset below run for all of them afterwards.
								this.owner.hud.payMode = 1;
								this.owner.hud.betStones = 1;
								break;
							case 1:
								this.owner.hud.payMode = 1;
								this.owner.hud.betStones = 2;
								break;
							case 2:
								this.owner.hud.payMode = 1;
								this.owner.hud.betStones = 3;
								break;
							case 3:
								this.owner.hud.payMode = 1;
								this.owner.hud.betStones = 4;
								break;
							case 4:
								this.owner.hud.payMode = 1;
								this.owner.hud.betStones = 5;
								break;
							case 5:
								this.owner.hud.payMode = 0;
								this.owner.subState = -1;
								releaseResources();
								this.owner.hud.pendingList.removeAllElements();
								// Leaving clears the HUD's pending list and queues command 152
								// with the current zoneId after closing the panel.
								CommandQueue.getInstance()
										.enqueue(152, this.owner.hud.zoneId, "312", "264", null, null, null);
								break;
							case 6:
								this.owner.openRoleScreen("2", 3);
						}
						// Worked case: with 3 stones and a bet of 2, stones drop to 1, the monster
						// group's active flags are cleared, paying is reset and bug records
						// reload. With a bet of 4, the bet is zeroed and tip 31 is shown instead.
						if (this.selection < 5)
						{
							if (GameWorld.getInstance().player.stones >= this.owner.hud.betStones)
							{
								GameWorld.getInstance().player.stones -= this.owner.hud.betStones;
								if (null != GameWorld.getInstance().monsterGroup)
								{
									for (int i = 0; i < GameWorld.getInstance().monsterGroup.activeFlags.length; i++)
									{
										GameWorld.getInstance().monsterGroup.activeFlags[i] = false;
									}
								}
								this.owner.hud.paying = false;
								BugbearSprite.foundIndex = -1;
								GameWorld.getInstance().loadBugRecords();
							}
							else
							{
								this.owner.hud.betStones = 0;
								this.owner.tipCode = 31;
								this.owner.showTip = true;
							}
						}
						// Entry 6 opens the rules screen and leaves subState untouched. Every
						// other entry closes the panel, though only entry 5 also releases
						// resources.
						if (this.selection == 6)
						{
							break;
						}
						this.owner.subState = -1;
					}
					else
					{
						switch (this.selection)
						{
							case 0:
								// 100 + itemIdx uses the encoding that setup decodes: itemIdx 5
								// becomes 105, which a later setup reads as item 5 with variant 1.
								this.owner.openQuantity(36, 100 + this.itemIdx);
								break;
							case 1:
								this.owner.hud.payMode = 0;
								this.owner.subState = -1;
								releaseResources();
								this.owner.hud.pendingList.removeAllElements();
								CommandQueue.getInstance()
										.enqueue(152, this.owner.hud.zoneId, "312", "264", null, null, null);
								break;
							case 2:
								this.owner.openRoleScreen("2", 3);
						}
						// pendingAction is reset on every confirm in this list, whichever entry
						// was chosen.
						this.owner.hud.pendingAction = -1;
					}
				}
				break;
			case 37:
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							useItem(itemID);
							break;
						case 1:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
			case 38:
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							useItem(itemID);
							break;
						case 1:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
			case 39:
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							this.owner.openConsumables();
							break;
						case 1:
							useItem(itemID);
							break;
						case 2:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
			case 56:
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							useItem(itemID);
							break;
						case 1:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
			case 57:
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							this.owner.subState = -1;
							releaseResources();
							break;
						case 1:
							this.owner.subState = -1;
							releaseResources();
							break;
						case 2:
							this.owner.subState = -1;
							releaseResources();
							break;
						case 3:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
			case 58:
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							this.owner.subState = -1;
							releaseResources();
							break;
						case 1:
							this.owner.subState = -1;
							releaseResources();
							break;
						case 2:
							useItem(itemID);
							break;
						case 3:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
			case 59:
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							useItem(itemID);
							break;
						case 1:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
			case 60:
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							useItem(itemID);
							break;
						case 1:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
			case 91:
			case 92:
			case 93:
				// zoneId is set from the screen id before the key is checked, so a navigation key
				// or a close also updates it.
				if (this.screenId == 91)
				{
					this.owner.hud.zoneId = "1";
				}
				else if (this.screenId == 92)
				{
					this.owner.hud.zoneId = "2";
				}
				else if (this.screenId == 93)
				{
					this.owner.hud.zoneId = "3";
				}
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							// Entering only raises showEnterConfirm on the owner and closes the
							// panel; the owner takes the next step.
							this.owner.showEnterConfirm = true;
							this.owner.subState = -1;
							releaseResources();
							break;
						case 1:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
			case 94:
				if (pressedKey == -7)
				{
					this.owner.subState = -1;
					releaseResources();
				}
				else if ((pressedKey == 8) || (pressedKey == -6))
				{
					switch (this.selection)
					{
						case 0:
							// Entry 0 releases resources without touching subState, while entry 1
							// keeps them loaded.
							this.owner.openRoleScreen("2", 5);
							releaseResources();
							break;
						case 1:
							this.owner.openRoleScreen("2", 4);
							break;
						case 2:
							this.owner.subState = -1;
							releaseResources();
					}
				}
				break;
		}
	}

	public void resetSelection()
	{
		this.selection = 0;
	}

	/**
	 * 设置菜单类型、位置与条目索引
	 */
	public void setup(int screenId, int baseX, int baseY, int itemIdx)
	{
		// x and y are the base that paint and both pointer handlers add their offsets to. Example
		// for itemIdx: 136 gives item 36, variant 1 and selection 0; 36 stores 36 and leaves
		// variant and selection as they were.
		this.x = baseX;
		this.y = baseY;
		this.screenId = screenId;
		// 大于 99 时：余数为条目索引，百位为变体
		if (itemIdx > 99)
		{
			this.itemIdx = (itemIdx % 100);
			this.variant = (itemIdx / 100);
			this.selection = 0;
		}
		else
		{
			this.itemIdx = itemIdx;
		}
	}

	/**
	 * 设置当前选中项
	 */
	public void setSelection(int sel)
	{
		this.selection = sel;
	}

	/**
	 * 根据 itemName 在当前任务列表中查找对应任务并处理，找不到时转交 useItemByName
	 */
	private void useItem(String itemName)
	{
		// Walks the player's routeNodes in order. A task whose target name equals itemName opens
		// dialog 42 with its end text and returns when its flag's condition holds; otherwise
		// dialog 43 shows its description and the walk goes on. A task whose NPC name equals
		// itemName opens dialog 41 and is removed only if its flag is 2 and the bag lacks
		// getStrC(); otherwise dialog 43 opens. Either way the method returns. A null routeNodes
		// does nothing.
		Task task = null;
		String itemCode = null;
		boolean success = false;
		if (GameWorld.getInstance().player.routeNodes != null)
		{
			int taskCount = GameWorld.getInstance().player.routeNodes.size();

			String itemCode2 = null;
			String taskName = null;
			if (taskCount != 0)
			{
				for (int i = 0; i < taskCount; i++)
				{
					itemCode2 = ((Task) GameWorld.getInstance().player.routeNodes.elementAt(i)).getTargetName();
					taskName = ((Task) GameWorld.getInstance().player.routeNodes.elementAt(i)).getNpcName();
					if (itemCode2.equals(itemName))
					{
						task = (Task) GameWorld.getInstance().player.routeNodes.elementAt(i);
						success = false;
						itemCode = task.getStrC();
						// Flag 1 counts as done at once. Flag 2 needs a bag Record whose data
						// equals getStrC(), flag 3 needs getState() >= getNumA(), and flag 4 needs
						// getProgress() >= getNumD(). Other flags open no dialog. Example: flag 3
						// with state 5 and numA 5 completes, while state 4 does not.
						switch (task.getFlag())
						{
							case 1:
								GameWorld.getInstance().client.openTaskDialog(42, 1, "", task.getEndText(), task);
								success = true;
								break;
							case 2:
								boolean foundTaskItem = false;
								int bagSize = GameWorld.getInstance().player.items.size();
								for (int j = 0; j < bagSize; j++)
								{
									if (((Record) GameWorld.getInstance().player.items.elementAt(j)).getData().equals(itemCode))
									{
										foundTaskItem = true;
										break;
									}
								}
								if (foundTaskItem)
								{
									GameWorld.getInstance().client.openTaskDialog(42, 1, "", task.getEndText(), task);
									success = true;
								}
								else
								{
									GameWorld.getInstance().client.openTaskDialog(43, 1, "", task.getDescription(), task);
								}
								break;
							case 3:
								if (task.getState() >= task.getNumA())
								{
									GameWorld.getInstance().client.openTaskDialog(42, 1, "", task.getEndText(), task);
									success = true;
								}
								else
								{
									GameWorld.getInstance().client.openTaskDialog(43, 1, "", task.getDescription(), task);
								}
								break;
							case 4:
								if (task.getProgress() >= task.getNumD())
								{
									GameWorld.getInstance().client.openTaskDialog(42, 1, "", task.getEndText(), task);
									success = true;
								}
								else
								{
									GameWorld.getInstance().client.openTaskDialog(43, 1, "", task.getDescription(), task);
								}
								break;

						}
						// Without success the loop continues, so a later task may open another
						// dialog.
						if (success)
						{
							return;
						}
					}
					else
					{
						if (taskName.equals(itemName))
						{
							task = (Task) GameWorld.getInstance().player.routeNodes.elementAt(i);
							success = true;
							if (task.getFlag() == 2)
							{
								int bagCount = GameWorld.getInstance().player.items.size();
								for (int l = 0; l < bagCount; l++)
								{
									String bagId = ((Record) GameWorld.getInstance().player.items.elementAt(l)).getData();
									if (task.getStrC().equals(bagId))
									{
										success = false;
										break;
									}
								}
							}
							else
							{
								success = false;
							}
							if (success)
							{
								GameWorld.getInstance().player.routeNodes.removeElement(task);
								GameWorld.getInstance().client.openTaskDialog(41, 1, task.getTitle(), task.getStartText(),
										task);
								return;
							}
							GameWorld.getInstance().client.openTaskDialog(43, 1, "", task.getDescription(), task);
							return;
						}
						// Reached only when the last task goes through the non-target branch
						// without a name match. Example: with two tasks matching neither name, at
						// i = 1 the lookup falls through to useItemByName.
						if ((taskCount == 1) || (taskCount == i + 1))
						{
							useItemByName(itemName);
						}
					}
				}
			}
			else
			{
				// With no tasks, the offer lookup runs directly.
				useItemByName(itemName);
			}
		}
	}

	/**
	 * Entry point used by the pointer handlers; passes the code straight to handleKey.
	 */
	public void handleKeyCode(int keyCode)
	{
		handleKey(keyCode);
	}
}
