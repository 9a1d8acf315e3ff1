/*
 * Shows the player's skills, read from GameWorld's player.events, in a two-row window with MP cost
 * and a training bar, plus a detail view of the selected skill. scrollOffset is the index of the
 * first visible skill and selectedIndex is the row (0 or 1) inside the window. getSkill adds the
 * two to reach the real element. loadImages must run before paint, because it loads the images and
 * takes the skillCount snapshot. keyPressed and paint share the handling and drawing flags, so a
 * frame is never drawn while handleKey is changing the selection. Confirm passes the skill to
 * fightScene when gameState.screenState is 2; otherwise it opens the detail view.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.config.UiRenderer;
import app.game.GameWorld;
import app.game.entity.Skill;
import prirevel.GameCanvasView;

public class SkillScreen {
    private Image barRimImage;
    private Image okCancelImage;
    private Image flowerImage;
    private Image pointerImage;
    private Image titleImage = null;
    private GameCanvasView gameState;
    private int panelX;
    private int panelY;
    private int barWidth;
    private int textColor;
    private int rowHeight;
    /**
     * Taken from player.events.size() in loadImages and not refreshed on later changes to the
     * list.
     */
    private int skillCount;
    private int direction;
    private int selectedIndex;
    private int scrollOffset;
    /**
     * 0 is the list view and 1 the detail view; it switches back to 0 after pendingTicks frames or
     * on key -7.
     */
    private int mode;
    private boolean actionPending;
    /**
     * Paint calls left before the detail view closes on its own; it counts down only while
     * actionPending is set.
     */
    private int pendingTicks;
    String levelText;
    /**
     * 1 while keyPressed is running handleKey; paint returns without drawing during that time.
     */
    int handling;
    /**
     * 1 while paint is drawing; keyPressed waits until it drops back to 0.
     */
    int drawing;

    public SkillScreen(GameCanvasView views) {
        this.barRimImage = null;
        this.okCancelImage = null;
        this.flowerImage = null;
        this.pointerImage = null;
        this.panelX = 24;
        this.panelY = 35;
        this.rowHeight = 31;
        this.skillCount = 0;
        this.direction = 1;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.barWidth = 60;
        this.textColor = 14145495;
        this.gameState = null;
        this.actionPending = false;
        this.mode = 0;
        this.pendingTicks = 30;
        this.levelText = null;
        this.handling = 0;
        this.drawing = 0;
        this.gameState = views;
    }

    public void dispose() {
        this.flowerImage = null;
        this.okCancelImage = null;
        this.titleImage = null;
        this.barRimImage = null;
        this.pointerImage = null;
        this.levelText = null;
        this.release();
    }

    public void release() {
        this.gameState = null;
    }

    /**
     * Draws the "not enough mana" text at (panelX+54, panelY+102), which is (78, 137) with the
     * default origin.
     */
    public void drawNoManaPopup(Graphics g) {
        int popupX = this.panelX + 28;
        int popupY = this.panelY + 86;
        int offsetX = 26;
        int offsetY = 16;
        UiRenderer.getInstance().drawPanelBackground(g);
        UiRenderer.getInstance().drawText(g, "法力不足", popupX + offsetX, popupY + offsetY, this.textColor, 20);
    }

    /**
     * Draws at most two rows, starting from scrollOffset. When nextExp is 0 the bar is shown full,
     * which also avoids dividing by zero. For example, current 30 and next 120 give 25%, so the
     * bar is (96-20)*25/100 = 19 px wide.
     */
    private void drawSkillList(Graphics g, int offset) {
        int imgWidth = this.barRimImage.getWidth();
        int imgHeight = this.barRimImage.getHeight();
        int listX = 12;
        int listY = 52;
        int listW = 96;
        UiRenderer.getInstance().drawTiledRows(g, this.barRimImage, this.skillCount > 2 ? 2 : this.skillCount, this.panelX + listX, this.panelY + listY, listW, imgWidth / 3, imgHeight, this.rowHeight);
        for (int i = 0; i < (this.skillCount > 2 ? 2 : this.skillCount); ++i) {
            int percent;
            int x;
            g.setClip(0, 0, 176, 220);
            UiRenderer.getInstance().drawText(g, this.getSkill(i, this.scrollOffset).getName(), this.panelX + listX - 5, this.panelY + listY - 16 + i * this.rowHeight, this.textColor, 20);
            UiRenderer.getInstance().drawText(g, new StringBuffer().append("MP ").append(this.getSkill(i, this.scrollOffset).getUseMp()).toString(), this.panelX + listX + 65, this.panelY + listY - 16 + i * this.rowHeight, this.textColor, 20);
            g.setColor(0xFFFF00);
            x = 0;
            if (this.getSkill(i, this.scrollOffset).getNextExp() == 0) {
                percent = 100;
            } else {
                percent = this.getSkill(i, this.scrollOffset).getCurrentExp() * 100 / this.getSkill(i, this.scrollOffset).getNextExp();
            }
            g.fillRect(this.panelX + listX + 10, this.panelY + listY + 4 + i * this.rowHeight, (listW - 20) * percent / 100, 3);
        }
        // With no skills, getSkill would read past the end of the vector, so the highlight step is
        // skipped.
        if (this.skillCount == 0) {
            return;
        }
        UiRenderer.getInstance().drawText(g, this.getSkill(this.selectedIndex, this.scrollOffset).getName(), this.panelX + listX - 5, this.panelY + listY - 16 + this.selectedIndex * this.rowHeight, 0xFFFF00, 20);
        UiRenderer.getInstance().drawText(g, new StringBuffer().append("MP ").append(this.getSkill(this.selectedIndex, this.scrollOffset).getUseMp()).toString(), this.panelX + listX + 65, this.panelY + listY - 16 + this.selectedIndex * this.rowHeight, 0xFFFF00, 20);
    }

    private void drawSkillDetail(Graphics g) {
        int listX = 12;
        int listY = 55;
        int valueOffset = 90;
        int lineHeight = 16;
        g.drawImage(this.flowerImage, this.panelX, this.panelY + 50, 20);
        g.setClip(0, 0, 176, 220);
        UiRenderer.getInstance().drawText(g, "技能等级", this.panelX + listX, this.panelY + listY, 0xFFFFFF, 20);
        UiRenderer.getInstance().drawText(g, String.valueOf(this.getSkill(this.selectedIndex, this.scrollOffset).getLevel()), this.panelX + listX + valueOffset, this.panelY + listY, 0xFFFFFF, 20);
        UiRenderer.getInstance().drawText(g, "当前修炼度", this.panelX + listX, this.panelY + listY + lineHeight, 0xFFFFFF, 20);
        // A zero nextExp shows "100" without the percent sign; otherwise the text is
        // current*100/next followed by "%".
        if (this.getSkill(this.selectedIndex, this.scrollOffset).getNextExp() == 0) {
            this.levelText = "100";
        } else {
            this.levelText = new StringBuffer().append(String.valueOf(this.getSkill(this.selectedIndex, this.scrollOffset).getCurrentExp() * 100 / this.getSkill(this.selectedIndex, this.scrollOffset).getNextExp())).append("%").toString();
        }
        UiRenderer.getInstance().drawText(g, this.levelText, this.panelX + listX + valueOffset, this.panelY + listY + lineHeight, 0xFFFFFF, 20);
        UiRenderer.getInstance().drawText(g, new StringBuffer().append("修炼所需等级").append(String.valueOf(this.getSkill(this.selectedIndex, this.scrollOffset).getNeedLevel())).toString(), this.panelX + listX, this.panelY + listY + 2 * lineHeight, 0xFFFFFF, 20);
    }

    /**
     * entry is the row within the window and offset is the scroll position; the sum indexes
     * player.events, and each element there is cast to Skill.
     */
    private Skill getSkill(int entry, int offset) {
        return (Skill)GameWorld.getInstance().player.events.elementAt(entry + offset);
    }

    public void loadImages() {
        this.titleImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        this.flowerImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_FlowerPattern.bin");
        this.barRimImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_BarRim.bin");
        this.pointerImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
        this.okCancelImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
        this.skillCount = GameWorld.getInstance().player.events.size();
    }

    /**
     * Skips the whole frame while a key is being handled. The indicator receives the absolute
     * index, scrollOffset+selectedIndex.
     */
    public void paint(Graphics g) {
        if (this.handling == 1) {
            return;
        }
        this.drawing = 1;
        UiRenderer.getInstance().drawTitleBar(g, this.titleImage, "\u6280 \u80fd", 8, 16775065, 20);
        if (this.mode == 0) {
            if (this.skillCount != 0) {
                this.drawSkillList(g, this.scrollOffset);
                UiRenderer.getInstance().drawIndicator(g, this.skillCount, 3, this.scrollOffset + this.selectedIndex, this.pointerImage, 65, 90, false, 1);
            }
        } else {
            this.drawSkillDetail(g);
        }
        if (this.actionPending) {
            --this.pendingTicks;
        }
        // Thirty paint calls after confirm opened the detail view, the screen returns to the list
        // and the timer resets.
        if (this.pendingTicks == 0) {
            this.mode = 0;
            this.pendingTicks = 30;
            this.actionPending = false;
        }
        UiRenderer.getInstance().drawSlotIcons(g, this.okCancelImage, 176, 220, 6, 0, -1, -1, 1, 105);
        this.drawing = 0;
    }

    /**
     * Up/down first move the highlight inside the two-row window and scroll only at its edge. For
     * example, with 5 skills, offset 0 and row 1, key 6 sets offset to 1. The offset stops at
     * skillCount-2 = 3, so the last visible index is 4.
     */
    public void handleKey(int key) {
        switch (key) {
            case 1: {
                this.direction = 1;
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                    break;
                }
                if (this.scrollOffset > 0) {
                    --this.scrollOffset;
                    break;
                }
                break;
            }
            case 6: {
                this.direction = 2;
                // With a single skill, skillCount-1 is 0, so the highlight stays on row 0 and the
                // offset check also fails.
                if (this.selectedIndex < 1 && this.selectedIndex < this.skillCount - 1) {
                    ++this.selectedIndex;
                    break;
                }
                if (this.scrollOffset < this.skillCount - 2) {
                    ++this.scrollOffset;
                    break;
                }
                break;
            }
            case 8: {
                // In screen state 2, the matching skill is found again in player.events by id and
                // handed to fightScene.onSkillSelect. With no skills, the sub-screen is closed and
                // slot 0 is selected instead.
                if (this.gameState.screenState == 2) {
                    if (((GameWorld)GameWorld.getInstance()).player.events.size() != 0) {
                        Skill tmpS = null;
                        for (int i = 0; i < ((GameWorld)GameWorld.getInstance()).player.events.size(); ++i) {
                            String sid = ((Skill)((GameWorld)GameWorld.getInstance()).player.events.elementAt(i)).getId();
                            if (this.getSkill(this.selectedIndex, this.scrollOffset).getId().equals(sid)) {
                                tmpS = (Skill)((GameWorld)GameWorld.getInstance()).player.events.elementAt(i);
                                break;
                            }
                        }
                        this.gameState.fightScene.onSkillSelect(key, tmpS);
                        break;
                    }
                    this.gameState.subState = -1;
                    this.gameState.fightScene.setSelectedSlot(0);
                    break;
                }
                // Outside that state, confirm opens the detail view and starts the 30-frame
                // countdown in paint.
                if (((GameWorld)GameWorld.getInstance()).player.events.size() != 0) {
                    this.mode = 1;
                    this.actionPending = true;
                }
                break;
            }
            case -7: {
                // In screen state 2, cancel passes a null skill to fightScene. Otherwise it closes
                // the screen from the list view, or returns from the detail view to the list.
                if (this.gameState.screenState == 2) {
                    this.gameState.fightScene.onSkillSelect(key, (Skill) null);
                    break;
                }
                if (this.mode == 0) {
                    this.gameState.subState = -1;
                    break;
                }
                this.mode = 0;
                break;
            }
        }
    }

    /**
     * Polls in 10 ms steps until paint has finished. It then sets handling so that any paint
     * starting during handleKey returns at once. If sleep throws, the exception is dropped and the
     * wait goes on.
     */
    public void keyPressed(int key) {
        // wait until the current frame has finished drawing
        while (this.drawing == 1) {
            try {
                Thread.currentThread();
                Thread.sleep(10L);
            }
            catch (Exception exception) {}
        }
        this.handling = 1;
        this.handleKey(key);
        this.handling = 0;
    }
}
