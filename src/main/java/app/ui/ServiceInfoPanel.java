/*
 * Shows a two-page contact panel on the owner canvas. loadImages must run before paint, which
 * tiles the background and draws the title, the button bar, the current page's lines and a page
 * counter. keyPressed flips pages or leaves the panel through the owner.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.config.UiRenderer;
import prirevel.GameCanvasView;

public class ServiceInfoPanel
{
    private Image titleImage;
    private GameCanvasView owner;
    private Image buttonImage;
    private boolean exitOnBack;
    private Image backImage;
    private int backgroundColor;
    private int pageIndex;
    /**
     * Each inner array is one page. paint draws as many rows as page 0 has, so every page must be
     * at least that long.
     */
    String[][] pages;
    
    public ServiceInfoPanel(final GameCanvasView owner) {
        this.titleImage = null;
        this.owner = null;
        this.buttonImage = null;
        this.exitOnBack = true;
        this.backImage = null;
        this.backgroundColor = 16775065;
        this.pages = new String[][] { { "客服电话:", "000-00000000", "", "E-mail:", "service@mail", "" }, { ".example", "官方网站：", "www.portal", ".example", "", "" } };
        this.pageIndex = 0;
        this.owner = owner;
    }
    
    public void releaseImages() {
        this.titleImage = null;
        this.buttonImage = null;
        this.backImage = null;
    }
    
    public void clearOwner() {
        this.owner = null;
    }
    
    public void loadImages() {
        this.titleImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        this.buttonImage = UiRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
        this.backImage = UiRenderer.getInstance().loadPackedImage("/res/bin/back3.bin");
    }
    
    /**
     * Rows start at x 32, y 70 and are 18 pixels apart, so six rows span y 70 to 160.
     */
    public void paint(final Graphics graphics) {
        UiRenderer.getInstance().tileFullScreen(graphics, this.backImage);
        final int n = 32;
        final int n2 = 70;
        final int n3 = 15;
        graphics.setClip(0, 0, 176, 220);
        UiRenderer.getInstance().drawTitleBar(graphics, this.titleImage, "客 服", 12, 16775065, 20);
        UiRenderer.getInstance().drawSlotIcons(graphics, this.buttonImage, 176, 220, 6, 0, -1, -1, 1, 0);
        graphics.setClip(0, 0, 176, 220);
        for (int i = 0; i < this.pages[0].length; ++i) {
            graphics.drawString(this.pages[this.pageIndex][i], n, n2 + i * 18, 0);
        }
        // The page number and "/total" are drawn as two strings, for example "1" at x 72 and "/2"
        // at x 86.
        graphics.drawString(new StringBuffer().append("").append(this.pageIndex + 1).toString(), 72, 160, 0);
        graphics.drawString(new StringBuffer().append("/").append(this.pages.length).toString(), 86, 160, 0);
    }
    
    /**
     * Key 1 goes to the previous page and key 6 to the next, both wrapping: with two pages, key 1
     * on page 0 gives page 1. Keys 8 and -7 leave the panel, calling openLoginMenu when exitOnBack
     * is set and otherwise setting the owner's subState to -1.
     */
    private void handleKey(final int n) {
        switch (n) {
            case 1: {
                --this.pageIndex;
                if (this.pageIndex < 0) {
                    this.pageIndex = this.pages.length - 1;
                    break;
                }
                break;
            }
            case 6: {
                ++this.pageIndex;
                if (this.pageIndex > this.pages.length - 1) {
                    this.pageIndex = 0;
                    break;
                }
                break;
            }
            case 8:
            case -7: {
                if (this.exitOnBack) {
                    this.owner.openLoginMenu();
                    break;
                }
                this.owner.subState = -1;
                break;
            }
        }
    }
    
    /**
     * Chooses how handleKey leaves the panel; the constructor sets it to true.
     */
    public void setExitOnBack(final boolean exitOnBack) {
        this.exitOnBack = exitOnBack;
    }
    
    public void keyPressed(final int n) {
        this.handleKey(n);
    }
}
