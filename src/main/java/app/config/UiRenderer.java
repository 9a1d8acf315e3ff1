/*
 * Draws the interface of a 176 by 220 pixel MIDP screen and loads the images, raw resources and
 * sprite data it uses. One shared renderer comes from getInstance. The scrolling methods keep
 * per-instance state (offsetX, offsetY, scrollPos) that advances on each call, so they animate
 * only if the same instance draws every frame. Many draw methods narrow the Graphics clip to one
 * cell and draw a larger strip or grid image, shifted so the wanted frame falls inside that cell.
 * Several then restore the full-screen clip, while others leave their last clip in place. Text
 * wrapping goes through measureLineBreak, and drawPanel builds a centred box from a three-by-three
 * tile image.
 */
package app.config;

import app.ui.SpriteSheet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiRenderer {
   public static final byte MODE_NONE = 0;
   public static final byte MODE_FLIP_X = 2;
   public static final byte MODE_ROTATE_180 = 3;
   public static final byte MODE_FLIP_Y = 1;
   public static final byte MODE_ROTATE_90 = 4;
   public static final byte MODE_ROTATE_270 = 6;
   public static final byte MODE_TRANSPOSE = 5;
   private int flags = 3538944;
   /**
    * Anchor passed by the methods that draw with this.anchor; 20 is TOP|LEFT (16|4) in MIDP, so x
    * and y name the image's top-left corner.
    */
   public int anchor = 20;
   /**
    * Scroll offsets for drawScrollingBackground; they persist across calls and wrap between minus
    * one tile and one tile.
    */
   private int offsetX = 0;
   private int offsetY = 0;
   /**
    * Pixels that drawScrollingList has moved its lines up; it runs from 0 to scrollRange and then
    * restarts at 0.
    */
   public int scrollPos = 0;
   private static UiRenderer instance = null;
   /**
    * Lookup table for findFrameIndex, which returns an entry's position plus one.
    */
   public int[] frameIds;
   private int[] cosTable;
   private int[] sinTable;
   
   public UiRenderer() {
      // Cosine and sine for 0, 30, ..., 330 degrees in 4.12 fixed point, where 4096 stands for 1.0
      // and 3547 for about 0.866; rotateImage indexes both with angle / 30.
      this.cosTable = new int[]{4096, 3547, 2048, 0, -2048, -3547, -4096, -3547, -2048, 0, 2048, 3547};
      this.sinTable = new int[]{0, 2048, 3547, 4096, 3547, 2048, 0, -2048, -3547, -4096, -3547, -2048};
      this.frameIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 51, 52, 53, 54, 55, 56, 57, 71, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 401, 402, 403, 404, 405, 406, 411, 421, 422, 423, 424, 425, 426, 427, 428, 441, 442, 443, 444, 445, 801, 802, 803, 804, 811, 812, 813, 814, 821, 822, 823, 824, 825, 831, 901, 911, 912, 913, 921, 931, 941, 951, 965, 991, 992, 993, 998, 999, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016, 1017, 1018};
   }
   
   /**
    * Draws the srcX, srcY, width by height part of image at x, y under a clip. Modes up to 5 go
    * through drawRegion with the transform chosen below: 2 for mode 4 and 3 for mode 5 (the MIDP
    * mirror and 180-degree values), 0 otherwise. Higher modes draw the whole image shifted by srcX
    * and srcY instead, so the same part shows through the clip. A null image draws nothing and
    * leaves the clip unchanged.
    */
   public void drawModeRegion(Graphics g, int x, int y, int width, int height, int srcX, int srcY, int mode, Image image) {
      if(image == null) {
         return;
      }
      
      int transform = 0;
      int clipWidth = width;
      int clipHeight = height;
      int offsetLeft = srcX;
      int offsetTop = srcY;
      
      switch(mode) {
      case 1:
         // Modes 1 and 3 size the clip with width and height swapped, as for a region turned a
         // quarter turn.
         clipWidth = height;
         clipHeight = width;
         offsetLeft = srcY;
         offsetTop = image.getWidth() - srcX - width;
         break;
      case 2:
         offsetLeft = image.getWidth() - srcX - width;
         offsetTop = image.getHeight() - srcY - height;
         break;
      case 3:
         clipWidth = height;
         clipHeight = width;
         offsetLeft = image.getHeight() - srcY - height;
         offsetTop = srcX;
         break;
      case 4:
         transform = 2;
         offsetLeft = image.getWidth() - srcX - width;
         break;
      case 5:
         transform = 3;
         offsetTop = image.getHeight() - srcY - height;
         break;
      default:
         break;
      }
      
      g.setClip(x, y, clipWidth, clipHeight);
      if(mode > 5) {
         g.drawImage(image, x - offsetLeft, y - offsetTop, 20);
      } else {
         g.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
      }
      
      // Restores the full 176 by 220 clip so later draws are not cut to this region.
      g.setClip(0, 0, 176, 220);
   }
   
   /**
    * Returns null when the image cannot be created, for example for a missing path; the error is
    * only printed.
    */
   public Image loadImage(String path) {
      Object image = null;
      
      try {
         image = Image.createImage(path);
      } catch (Exception e) {
         System.out.println("load image error");
      }//catch
      
      return (Image)image;
   }
   
   /**
    * The array is sized from available(), so its length is whatever the stream reports before
    * reading. A missing resource makes getResourceAsStream return null, the next call throws, and
    * null is returned.
    */
   public byte[] loadResource(String path) {
      byte[] data = null;
      
      try {
         InputStream in = this.getClass().getResourceAsStream(path);
         data = new byte[in.available()];
         new DataInputStream(in).readFully(data);
         in.close();
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("Load resource error - ").append(e).toString());
      }//catch
      
      return data;
   }
   
   /**
    * Reads /res/data/<name>.dat. An exception inside load still returns the SpriteSheet created
    * before it, so the result is non-null even on failure.
    */
   public SpriteSheet loadAnimation(String name) {
      Object animation = null;
      
      try {
         // With name "hero" the path is /res/data/hero.dat.
         InputStream in = this.getClass().getResourceAsStream(new StringBuffer().append("/res/data/").append(name).append(".dat").toString());
         DataInputStream dataIn = new DataInputStream(in);
         animation = new SpriteSheet();
         ((SpriteSheet)animation).load(dataIn);
      } catch (Exception e) {
         System.out.println("load animation res error");
         e.printStackTrace();
      }//catch
      
      return (SpriteSheet)animation;
   }
   
   /**
    * Wraps text into lines no wider than maxWidth pixels in DEFAULT_FONT and appends them to
    * lines, keeping at most ten entries. Once ten are held, each new line first drops the oldest
    * at index 0, so the vector acts as a scroll-back log.
    */
   public void appendWrapped(Vector lines, String text, int maxWidth) {
      while(true) {
         int breakPos = this.measureLineBreak(text, GameConfig.DEFAULT_FONT, maxWidth, false);
         // 0 means the remaining text fits, so it is added whole and the loop ends; an empty text
         // therefore still adds one empty line.
         if(breakPos == 0) {
            if(lines.size() < 10) {
               lines.addElement(text);
            } else {
               lines.removeElementAt(0);
               lines.addElement(text);
            }
            return;
         }
         
         int lineEnd;
         // A break at a newline counts the newline in breakPos, so the line is cut one character
         // earlier to leave it out. For "ab\ncd", breakPos is 3, the line is "ab" and "cd" is
         // handled next.
         if(text.charAt(breakPos - 1) == 10) {
            lineEnd = breakPos - 1;
         } else {
            lineEnd = breakPos;
         }
         
         if(lines.size() < 10) {
            lines.addElement(text.substring(0, lineEnd));
         } else {
            lines.removeElementAt(0);
            lines.addElement(text.substring(0, lineEnd));
         }
         
         // Continuing from breakPos drops the newline; a text ending in a newline therefore ends
         // with an empty line.
         text = text.substring(breakPos, text.length());
      }
   }
   
   /**
    * Wraps the same way as appendWrapped, but into a new vector with no line limit.
    */
   public Vector splitLines(String text, int maxWidth) {
      Vector lines = new Vector();
      
      while(true) {
         int breakPos = this.measureLineBreak(text, GameConfig.DEFAULT_FONT, maxWidth, false);
         if(breakPos == 0) {
            lines.addElement(text);
            return lines;
         }
         
         int lineEnd;
         if(text.charAt(breakPos - 1) == 10) {
            lineEnd = breakPos - 1;
         } else {
            lineEnd = breakPos;
         }
         
         lines.addElement(text.substring(0, lineEnd));
         text = text.substring(breakPos, text.length());
      }
   }

   /**
    * All comparisons are strict, so points on the border count as outside: with left 10 and width
    * 20, px 10 and 30 fail while 11 to 29 pass.
    */
   public boolean isInside(int px, int py, int left, int top, int width, int height) {
      boolean inside = false;
      if(px > left && px < left + width && py > top && py < top + height) {
         inside = true;
      }
      
      return inside;
   }
   
   /**
    * The next getInstance builds a fresh renderer, so the scroll offsets and scrollPos start again
    * from 0; references already held keep the old object.
    */
   public static void clearInstance() {
      instance = null;
   }
   
   /**
    * Null or undecodable data is caught, the trace printed and null returned; a null array fails
    * at data.length inside the try.
    */
   public Image loadImageFromBytes(byte[] data) {
      Object image = null;
      
      try {
         image = Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         e.printStackTrace();
      }//catch
      
      return (Image)image;
   }
   
   /**
    * Loads from a path like loadImage and returns null on failure, but prints the stack trace
    * instead of a short message.
    */
   public Image loadImageChecked(String path, int tag) {
      Object image = null;
      
      try {
         image = Image.createImage(path);
      } catch (Exception e) {
         e.printStackTrace();
      }//catch
      
      return (Image)image;
   }
   
   // The resource starts with a big-endian 4-byte length followed by the image data.
   public Image loadPackedImage(String path) {
      Object image = null;
      byte[] data = null;
      
      try {
         InputStream in = this.getClass().getResourceAsStream(path);
         // The four header bytes form the length high byte first: 00 00 01 2C gives 300.
         int byte0 = in.read() & 255;
         int byte1 = in.read() & 255;
         int byte2 = in.read() & 255;
         int byte3 = in.read() & 255;
         data = new byte[(byte0 << 24) | (byte1 << 16) | (byte2 << 8) | byte3];
         // readFully throws if the stream ends before that many bytes, which takes the catch path
         // and returns null.
         new DataInputStream(in).readFully(data);
         in.close();
         in = null;
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
         image = null;
         System.gc();
         return (Image)image;
      }//catch
      
      // Decoding happens outside the try, so an undecodable payload throws to the caller instead
      // of returning null.
      image = Image.createImage(data, 0, data.length);
      return (Image)image;
   }
   
   /**
    * Fills a 146 by 60 box at 10, 115 and outlines it in a second colour. drawRect covers width
    * plus one pixels, so the outline spans x 10 to 155 and y 114 to 173.
    */
   public void drawPanelBackground(Graphics g) {
      g.setColor(6693637);
      g.fillRect(10, 115, 146, 60);
      g.setColor(15311384);
      g.drawRect(10, 114, 145, 59);
   }
   
   /**
    * Draws only whole tiles from the screen's top-left. With areaWidth 100 and a 30-pixel tile,
    * 100 / 30 gives 3 columns covering 90 pixels, and the last 10 stay undrawn.
    */
   public void tileFillArea(Graphics g, Image tile, int areaWidth, int areaHeight) {
      g.setClip(0, 0, 176, 220);
      
      for(int row = 0; row < areaHeight / tile.getHeight(); ++row) {
         for(int col = 0; col < areaWidth / tile.getWidth(); ++col) {
            g.drawImage(tile, col * tile.getWidth(), row * tile.getHeight(), this.anchor);
         }//for
      }//for
      
   }
   
   /**
    * Starts one tile above and left of the screen and adds three extra columns and rows; a
    * 32-pixel tile gives 176 / 32 + 3 = 8 columns at x -32 to 192.
    */
   public void tileFullScreen(Graphics g, Image tile) {
      g.setClip(0, 0, 176, 220);
      int tileWidth = tile.getWidth();
      int tileHeight = tile.getHeight();
      int cols = 176 / tileWidth + 3;
      int rows = 220 / tileHeight + 3;
      
      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            g.drawImage(tile, 0 - tileWidth + col * tileWidth, 0 - tileHeight + row * tileHeight, 20);
         }//for
      }//for
      
   }
   
   /**
    * Fills a 128-pixel square at 30, 24. The outline uses 127 because drawRect spans width plus
    * one pixels, so both cover x 30 to 157.
    */
   public void drawFrame(Graphics g) {
      g.setColor(6693637);
      g.fillRect(30, 24, 128, 128);
      g.setColor(15311384);
      g.drawRect(30, 24, 127, 127);
   }
   
   /**
    * Treats image as three tiles side by side (left end, middle and right end) and draws rowCount
    * rows of totalWidth pixels, rowSpacing apart. Each piece is clipped to one tile cell and the
    * image is shifted so the wanted tile falls in it: left by two tiles for the right end, by one
    * for the middle. With totalWidth 80 and tileWidth 16, a row gets 5 - 2 = 3 middle tiles. The
    * clip is not reset afterwards.
    */
   public void drawTiledRows(Graphics g, Image image, int rowCount, int x, int y, int totalWidth, int tileWidth, int tileHeight, int rowSpacing) {
      for(int row = 0; row < rowCount; ++row) {
         g.setClip(x, y + row * rowSpacing, tileWidth, tileHeight);
         g.drawImage(image, x, y + row * rowSpacing, this.anchor);
         g.setClip(x + totalWidth - tileWidth, y + row * rowSpacing, tileWidth, tileHeight);
         g.drawImage(image, x + totalWidth - tileWidth - 2 * tileWidth, y + row * rowSpacing, this.anchor);
         int middleCount = totalWidth / tileWidth - 2;
         
         for(int col = 0; col < middleCount; ++col) {
            g.setClip(x + tileWidth + col * tileWidth, y + row * rowSpacing, tileWidth, tileHeight);
            g.drawImage(image, x + tileWidth + col * tileWidth - tileWidth, y + row * rowSpacing, this.anchor);
         }//for
      }//for
      
   }
   
   /**
    * Image is a vertical strip of 13-pixel frames; shifting it up by frame * 13 shows that frame
    * in a one-icon clip. Slots sit at x 29, 74 and 119 and y 162. A count of one shows lastFrame
    * in the right slot, two show firstFrame left and lastFrame right, three fill all slots, and
    * any other count draws nothing.
    */
   public void drawSlotIcons(Graphics g, Image image, int x, int y, int width, int lastFrame, int firstFrame, int middleFrame, int slotCount, int style) {
      int iconWidth = image.getWidth();
      int iconHeight = 13;
      int baseX = 24;
      int baseY = 30;
      int padding = 5;
      int rowOffset = 132;
      int slotSpacing = 45;
      
      switch(slotCount) {
      case 1:
         g.setClip(baseX + padding + 2 * slotSpacing, baseY + rowOffset, iconWidth, iconHeight);
         g.drawImage(image, baseX + padding + 2 * slotSpacing, baseY + rowOffset - lastFrame * iconHeight, this.anchor);
         break;
      case 2:
         g.setClip(baseX + padding, baseY + rowOffset, iconWidth, iconHeight);
         g.drawImage(image, baseX + padding, baseY + rowOffset - firstFrame * iconHeight, this.anchor);
         g.setClip(baseX + padding + 2 * slotSpacing, baseY + rowOffset, iconWidth, iconHeight);
         g.drawImage(image, baseX + padding + 2 * slotSpacing, baseY + rowOffset - lastFrame * iconHeight, this.anchor);
         break;
      case 3:
         g.setClip(baseX + padding, baseY + rowOffset, iconWidth, iconHeight);
         g.drawImage(image, baseX + padding, baseY + rowOffset - firstFrame * iconHeight, this.anchor);
         g.setClip(baseX + padding  + slotSpacing, baseY + rowOffset, iconWidth, iconHeight);
         g.drawImage(image, baseX + padding  + slotSpacing, baseY + rowOffset - middleFrame * iconHeight, this.anchor);
         g.setClip(baseX + padding  + 2 * slotSpacing, baseY + rowOffset, iconWidth, iconHeight);
         g.drawImage(image, baseX + padding  + 2 * slotSpacing, baseY + rowOffset - lastFrame * iconHeight, this.anchor);
         break;
      default:
         break;
      }//switch
      
      g.setClip(0, 0, 176, 220);
   }
   
   public void drawTextLines(Graphics g, String text, int lineLength, int x, int y, int color, int anchor) {
      if(text == null) {
         text = "";
      }
      
      int lineHeight = 16;
      String second = null;
      String third = null;
      String fourth = null;
      String first;
      if(text.length() <= lineLength) {
         first = text;
      } else if(text.length() > lineLength && text.length() <= 2 * lineLength) {
         first = text.substring(0, lineLength);
         second = text.substring(lineLength, text.length());
      } else if(text.length() > 2 * lineLength && text.length() <= 3 * lineLength) {
         first = text.substring(0, lineLength);
         second = text.substring(lineLength, 2 * lineLength);
         third = text.substring(2 * lineLength, text.length());
      } else {
         first = text.substring(0, lineLength);
         second = text.substring(lineLength, 2 * lineLength);
         third = text.substring(2 * lineLength, 3 * lineLength);
         fourth = text.substring(3 * lineLength, text.length());
      }//if
      
      if(first != null) {
         // getInstance() here and this.drawText below give the same output, since drawText reads
         // no instance fields.
         getInstance().drawText(g, first, x, y, color, anchor);
      }
      
      if(second != null) {
         this.getInstance().drawText(g, second, x, y + lineHeight, color, anchor);
      }
      
      if(third != null) {
         this.drawText(g, third, x, y + 2 * lineHeight, color, anchor);
      }
      
      if(fourth != null) {
         this.drawText(g, fourth, x, y + 3 * lineHeight, color, anchor);
      }
      
   }
   
   /**
    * Effect 0 copies the srcX, srcY region to x, y. Effect 1 draws one-pixel columns, shifting the
    * image so column col shows source column srcX + width - 1 - col, which mirrors the region left
    * to right. Effect 2 does the same per row, flipping it top to bottom. With width 4 and col 0,
    * the image lands at x - srcX - 3 and shows source column srcX + 3. These positions hold for a
    * top-left anchor; other effects draw nothing.
    */
   public void drawStripe(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor, int effect) {
      if(effect == 0) {
         g.setClip(x, y, width, height);
         g.drawImage(image, x - srcX, y - srcY, anchor);
      } else if(effect == 1) {
         for(int col = 0; col < width; ++col) {
            g.setClip(x + col, y, 1, height);
            g.drawImage(image, x + col - srcX - width + col + 1, y - srcY, anchor);
         }
      } else if(effect == 2) {
         for(int row = 0; row < height; ++row) {
            g.setClip(x, y + row, width, 1);
            g.drawImage(image, x - srcX, y + row - srcY - height + row + 1, anchor);
         }
      }//if
      
      g.setClip(0, 0, 176, 220);
   }
   
   /**
    * Centres the panel box horizontally on the 176-pixel width and vertically in the height left
    * above bottomMargin, then places the icon 5 pixels right of and 126 below the box top. With
    * panelWidth 160 the box left is 8, so the icon sits at x 13. The clip is left at the icon.
    */
   private void drawCenteredIcon(Graphics g, Image icon, int panelWidth, int panelHeight, int bottomMargin, boolean visible) {
      int iconWidth = icon.getWidth();
      int iconHeight = icon.getHeight();
      int left = (176 - panelWidth) / 2;
      int top = (220 - bottomMargin - panelHeight) / 2;
      if(visible) {
         g.setClip(left + 5, top + 126, iconWidth, iconHeight);
         g.drawImage(icon, left + 5, top + 126, this.anchor);
      }//if
      
   }
   
   /**
    * Orientation 0 picks frame from a vertical strip by moving the image up by frame * height. Any
    * other orientation moves it left by frame * height, so frames are taken as height pixels wide.
    */
   public void drawSlicedImage(Graphics g, Image image, int x, int y, int width, int height, int frame, int anchor, int orientation) {
      if(orientation == 0) {
         g.setClip(x, y, width, height);
         g.drawImage(image, x, y - frame * height, anchor);
      } else {
         g.setClip(x, y, width, height);
         g.drawImage(image, x - frame * height, y, anchor);
      }//if
      
      g.setClip(0, 0, 176, 220);
   }
   
   /**
    * Image is a three-by-three grid of equal tiles. This draws the four corner tiles at the
    * panel's corners and repeats the top, bottom, left and right middle tiles along the edges,
    * clipping each to its cell and shifting the image by zero, one or two tiles. A 48 by 48 image
    * gives 16-pixel tiles, so a 160-wide panel gets (160 - 32) / 16 = 8 top and bottom edge tiles.
    */
   private void drawBorderCorners(Graphics g, Image image, int panelWidth, int panelHeight, int bottomMargin) {
      int tileWidth = image.getWidth() / 3;
      int tileHeight = image.getHeight() / 3;
      // Same centring as drawTiledGrid and drawCenteredIcon, so the parts that drawPanel combines
      // line up.
      int left = (176 - panelWidth) / 2;
      int top = (220 - bottomMargin - panelHeight) / 2;
      g.setClip(left, top, tileWidth, tileHeight);
      g.drawImage(image, left, top, this.anchor);
      g.setClip(left + panelWidth - tileWidth, top, tileWidth, tileHeight);
      g.drawImage(image, left + panelWidth - tileWidth - 2 * tileWidth, top, this.anchor);
      g.setClip(left, top + panelHeight - tileHeight, tileWidth, tileHeight);
      g.drawImage(
              image, left, top + panelHeight - tileHeight - 2 * tileHeight, this.anchor);
      g.setClip(left + panelWidth - tileWidth, top + panelHeight - tileHeight, tileWidth, tileHeight);
      g.drawImage(image, left + panelWidth - tileWidth - 2 * tileWidth, top + panelHeight - tileHeight - 2 * tileHeight, this.anchor);
      int horizontalCount = (panelWidth - 2 * tileWidth) / tileWidth;
      int verticalCount = (panelHeight - 2 * tileHeight) / tileHeight;
      
      for(int col = 0; col < horizontalCount; ++col) {
         g.setClip(left + tileWidth + col * tileWidth, top, tileWidth, tileHeight);
         g.drawImage(image, left + tileWidth + col * tileWidth - tileWidth, top, this.anchor);
         g.setClip(left + tileWidth + col * tileWidth, top + panelHeight - tileHeight, tileWidth, tileHeight);
         g.drawImage(image, left + tileWidth + col * tileWidth - tileWidth, top + panelHeight - tileHeight - 2 * tileHeight, this.anchor);
      }//for
      
      for(int row = 0; row < verticalCount; ++row) {
         g.setClip(left, top + tileHeight + row * tileHeight, tileWidth, tileHeight);
         g.drawImage(image, left, top + tileHeight + row * tileHeight - tileHeight, this.anchor);
         g.setClip(left + panelWidth - tileWidth, top + tileHeight + row * tileHeight, tileWidth, tileHeight);
         g.drawImage(image, left + panelWidth - tileWidth - 2 * tileWidth, top + tileHeight + row * tileHeight - tileHeight, this.anchor);
      }//for
      
   }
   
   /**
    * Draws a diamond joining the midpoints of the sides of the size square, plus an X between its
    * quarter points. Size 8 at 0, 0 gives diamond corners 0,4 4,0 8,4 4,8 and X ends 2,2 to 6,6
    * and 2,6 to 6,2. The clip stays set afterwards.
    */
   public void drawCross(Graphics g, int x, int y, int size, int color) {
      g.setClip(x, y, x + size, y + size);
      g.setColor(color);
      g.drawLine(x, y + size / 2, x + size / 2, y);
      g.drawLine(x + size / 2, y + size, x + size, y + size / 2);
      g.drawLine(x, y + size / 2, x + size / 2, y + size);
      g.drawLine(x + size / 2, y, x + size, y + size / 2);
      g.drawLine(x + size / 4, y + size / 4, x + size - size / 4, y + size - size / 4);
      g.drawLine(x + size / 4, y + size - size / 4, x + size - size / 4, y + size / 4);
   }
   
   /**
    * Shows the width by height part of image at srcX, srcY, placed at x, y, by shifting the image
    * left and up under a clip.
    */
   public void drawClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, anchor);
      g.setClip(0, 0, 176, 220);
   }
   
   /**
    * Shows only the top-left width by height part of image at x, y.
    */
   public void drawImageAt(Graphics g, Image image, int x, int y, int width, int height, int anchor) {
      g.setClip(x, y, width, height);
      g.drawImage(image, x, y, anchor);
      g.setClip(0, 0, 176, 220);
   }
   
   /**
    * The clip matches the image's own size, so with a top-left anchor the whole image shows.
    */
   public void drawImageAtOrigin(Graphics g, Image image, int x, int y, int anchor) {
      g.setClip(x, y, image.getWidth(), image.getHeight());
      g.drawImage(image, x, y, anchor);
      g.setClip(0, 0, 176, 220);
   }
   
   /**
    * Draws each entry 5 pixels in from x, y, moving down by the default font height plus 1 per
    * line. Mode 0 goes through drawText, which sets font and colour; other modes set only the
    * colour and keep the current font and clip.
    */
   public void drawMessageList(Graphics g, Vector lines, int x, int y, int color, int mode) {
      for(int i = 0; i < lines.size(); ++i) {
         if(mode == 0) {
            g.setClip(x, y, 176, 220);
            this.drawText(g, lines.elementAt(i).toString(), x + 5, y + 5, color, this.anchor);
         } else {
            g.setColor(color);
            g.drawString(lines.elementAt(i).toString(), x + 5, y + 5, this.anchor);
         }//if
         
         y += GameConfig.DEFAULT_FONT.getHeight() + 1;
      }//for
      
   }
   
   /**
    * Draws value as up to five digits from a strip of digit glyphs, right-aligned in five fixed
    * slots. A leading digit is skipped while all higher digits are zero, and the units digit
    * always shows. Digit d is read from x = d * digitWidth + style * digitWidth, so style shifts
    * the glyphs by whole digit widths. For 305 the slots hold 0, 0, 3, 0, 5: the first two are
    * skipped and the 0 after the 3 shows. Larger values show only their low five digits.
    */
   public void drawDigits(Graphics g, Image image, int value, int x, int y, int digitWidth, int digitHeight, int style, int anchor) {
      if(value % 100000 / 10000 != 0) {
         this.drawStripe(
                 g, image, x, y, value % 100000 / 10000 * digitWidth + digitWidth * style, 0, digitWidth, digitHeight, anchor, 0);
      }//if
      
      if(value % 100000 / 10000 != 0 || value % 10000 / 1000 != 0) {
         this.drawStripe(g, image, x + digitWidth, y, value % 10000 / 1000 * digitWidth + digitWidth * style, 0, digitWidth, digitHeight, anchor, 0);
      }//if
      
      if(value % 100000 / 10000 != 0 || value % 10000 / 1000 != 0 || value % 1000 / 100 != 0) {
         this.drawStripe(g, image, x + 2 * digitWidth, y, value % 1000 / 100 * digitWidth + digitWidth * style, 0, digitWidth, digitHeight, anchor, 0);
      }//if
      
      if(value % 100000 / 10000 != 0 || value % 10000 / 1000 != 0 || value % 1000 / 100 != 0 || value % 100 / 10 != 0) {
         this.drawStripe(g, image, x + 3 * digitWidth, y, value % 100 / 10 * digitWidth + digitWidth * style, 0, digitWidth, digitHeight, anchor, 0);
      }//if
      
      this.drawStripe(g, image, x + 4 * digitWidth, y, value % 10 * digitWidth + digitWidth * style, 0, digitWidth, digitHeight, anchor, 0);
   }
   
   /**
    * Interior first, then border, then icon, so each later layer is drawn over the earlier one.
    */
   public void drawPanel(Graphics g, Image tiles, Image icon, int width, int height, int bottomMargin, boolean showIcon) {
      this.drawTiledGrid(g, tiles, width, height, bottomMargin);
      this.drawBorderCorners(g, tiles, width, height, bottomMargin);
      this.drawCenteredIcon(g, icon, width, height, bottomMargin, showIcon);
   }
   
   /**
    * Lays a strip of tiles out as a column or row with spacing pixels between them. Orientation 0
    * reads a vertical strip and stacks its frames downward; orientation 1 reads a horizontal strip
    * and places them rightward. Tile i is clipped to its slot and shown by shifting the image back
    * by i tiles. Any other orientation gives count 0 and draws nothing.
    */
   public void drawRepeatedTiles(Graphics g, Image image, int x, int y, int tileWidth, int tileHeight, int spacing, int orientation) {
      int count = 0;
      switch(orientation) {
      case 0:
         count = image.getHeight() / tileHeight;
         break;
      case 1:
         count = image.getWidth() / tileWidth;
         break;
      }//switch
      
      for(int i = 0; i < count; ++i) {
         switch(orientation) {
         case 0:
            int tileY = y + i * tileHeight + i * spacing;
            g.setClip(x, tileY, tileWidth, tileHeight);
            g.drawImage(image, x, tileY - i * tileHeight, this.anchor);
            break;
         case 1:
            int tileX = x + i * tileWidth + i * spacing;
            g.setClip(tileX, y, tileWidth, tileHeight);
            g.drawImage(image, tileX - i * tileWidth, y, this.anchor);
            break;
         }//switch
      }//for
      
   }
   
   /**
    * Orientation 0 stacks rows downward, spacing apart, and 1 places them rightward; each clip
    * runs from the text start. Other orientations draw nothing.
    */
   public void drawStringRows(Graphics g, String[] rows, int x, int y, int spacing, int color, int orientation) {
      for(int i = 0; i < rows.length; ++i) {
         switch(orientation) {
         case 0:
            g.setClip(x, y + i * spacing, 176, 220);
            this.drawText(g, rows[i], x, y + i * spacing, color, this.anchor);
            break;
         case 1:
            g.setClip(x + i * spacing, y, 176, 220);
            this.drawText(g, rows[i], x + i * spacing, y, color, this.anchor);
            break;
         }//switch
      }//for
      
   }
   
   /**
    * Image holds two halves stacked vertically. half 1 draws the top half at x 88, y; any other
    * value draws the bottom half at y + spacing.
    */
   private void drawHalfIndicator(Graphics g, Image image, int y, int spacing, int half){
      int width = image.getWidth();
      int height = image.getHeight();
      int shiftX = 0;
      if(half == 1) {
         this.getInstance().drawImageAt(g, image, 88 + shiftX, y, width, height / 2, 20);
      } else {
         this.getInstance().drawClipped(g, image, 88 + shiftX, y + spacing, 0, height / 2, width, height / 2, 20);
      }//if
      
   }
   
   /**
    * Draws the oversized tile grid shifted right by offsetX and up by offsetY, then moves both on
    * one pixel, so each call steps the background diagonally. An offset that reaches the tile size
    * jumps back by two whole tiles, which leaves the pattern looking the same. With 16-pixel tiles
    * it runs 0 to 15, then -16 to 15 again. The overlay is drawn last at the top right.
    */
   public void drawScrollingBackground(Graphics g, Image tile, Image overlay) {
      g.setClip(0, 0, 176, 220);
      int tileWidth = tile.getWidth();
      int tileHeight = tile.getHeight();
      int cols = 176 / tileWidth + 3;
      int rows = 220 / tileHeight + 3;
      
      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            g.drawImage(tile, 0 - tileWidth + col * tileWidth + this.offsetX, 0 - tileHeight + row * tileHeight - this.offsetY, this.anchor);
         }//for
      }//for
      
      ++this.offsetX;
      ++this.offsetY;
      if(this.offsetX == tileWidth) {
         this.offsetX = -tileWidth;
      }//if
      
      if(this.offsetY == tileHeight) {
         this.offsetY = -tileHeight;
      }//if
      
      g.drawImage(overlay, 176 - overlay.getWidth(), 0, this.anchor);
   }
   
   /**
    * Lines start scrollRange pixels below y and rise by scrollPos, which grows by one per call.
    * Once scrollPos reaches scrollRange it returns to 0, so a cycle lasts scrollRange + 1 calls.
    * Lines are fontHeight + 2 apart, and the clip starting at x, y hides text that has risen above
    * y.
    */
   public void drawScrollingList(Graphics g, Vector lines, int x, int y, int scrollRange, int color) {
      g.setClip(x, y, 176, 220);
      int fontHeight = GameConfig.DEFAULT_FONT.getHeight();
      
      for(int i = 0; i < lines.size(); ++i) {
         this.drawText(g, lines.elementAt(i).toString(), x, y + scrollRange - this.scrollPos + i * (fontHeight + 2), color, this.anchor);
      }//for
      
      if(this.scrollPos >= scrollRange) {
         this.scrollPos = 0;
      } else {
        this.scrollPos++;
      }//if
      
   }
   
   /**
    * Draws every item in one fixed colour, then redraws items[selected] over it in selectedColor;
    * selected must be a valid index or the array access throws. Orientation 0 lays items downward,
    * 1 rightward, and others draw nothing.
    */
   public void drawSelectableList(Graphics g, String[] items, int x, int y, int spacing, int selected, int selectedColor, int orientation) {
      if(items == null) {
         return;
      }
      
      g.setClip(0, 0, 176, 220);
      switch(orientation) {
      case 0:
         for(int i = 0; i < items.length; ++i) {
            this.drawColoredText(g, items[i], x, y + i * spacing, 14145495, 0, this.anchor);
         }//for
         
         this.drawColoredText(g, items[selected], x, y + selected * spacing, selectedColor, 0, this.anchor);
         break;
      case 1:
         for(int i = 0; i < items.length; ++i) {
            this.drawColoredText(g, items[i], x + i * spacing, y, 14145495, 0, this.anchor);
         }//for
         
         this.drawColoredText(g, items[selected], x + selected * spacing, y, selectedColor, 0, this.anchor);
      }//switch
      
   }
   
   /**
    * Draws background at 24, 30; MIDP treats anchor 0 as top-left. When crossSize is not 0,
    * crosses go at 47, 50 and 117, 50, and the title is drawn at 67, 43.
    */
   public void drawTitleBar(Graphics g, Image background, String title, int crossSize, int color, int anchor) {
      int baseX = 24;
      int baseY = 30;
      int crossSpacing = 70;
      g.setClip(0, 0, 176, 220);
      g.drawImage(background, 0 + baseX, 0 + baseY, 0);
      if(crossSize != 0) {
         this.drawCross(g, 23 + baseX, 20 + baseY, crossSize, color);
         this.drawCross(g, 23 + baseX + crossSpacing, 20 + baseY, crossSize, color);
      }//if
      
      // drawCross leaves its own clip, so the full screen is restored before the title is drawn.
      g.setClip(0, 0, 176, 220);
      g.setFont(GameConfig.DEFAULT_FONT);
      g.setColor(color);
      g.drawString(title, 43 + baseX, 13 + baseY
              , anchor);
   }
   
   /**
    * Fills the panel interior with the centre tile of the three-by-three image. Each cell is
    * clipped and the image is placed one tile up and left of it, so the middle tile shows. A 160
    * by 112 panel with 16-pixel tiles gets 8 columns and 5 rows.
    */
   private void drawTiledGrid(Graphics g, Image image, int panelWidth, int panelHeight, int bottomMargin) {
      int tileWidth = image.getWidth() / 3;
      int tileHeight = image.getHeight() / 3;
      int cols = panelWidth / tileWidth - 2;
      int rows = panelHeight / tileHeight - 2;
      int left = (176 - panelWidth) / 2;
      int top = (220 - bottomMargin - panelHeight) / 2;
      
      for(int col = 0; col < cols; ++col) {
         for(int row = 0; row < rows; ++row) {
            g.setClip(left + tileWidth + col * tileWidth, top + tileHeight + row * tileHeight, tileWidth, tileHeight);
            g.drawImage(image, left + tileWidth - tileWidth + col * tileWidth, top + tileHeight - tileHeight + row * tileHeight, this.anchor);
         }//for
      }//for
      
   }
   
   /**
    * Draws only when total exceeds visible. Where offset is 0 only the bottom half shows, where
    * position equals total - pageSize only the top half, and anywhere else both. With total 10,
    * visible 5, pageSize 5 and relative false, position 0 gives the bottom half, 5 the top half
    * and 3 both. The end test compares position itself even when relative is true.
    */
   public void drawIndicator(Graphics g, int total, int visible, int position, Image image, int y, int spacing, boolean relative, int pageSize) {
      if(total > visible) {

          int offset = relative ? position - visible : position;
          if(offset == 0) {
              this.drawHalfIndicator(g,image,y,spacing,2);
          }
          else if(position == total - pageSize){
              this.drawHalfIndicator(g,image,y,spacing,1);
          }
          else {
              this.drawHalfIndicator(g,image,y,spacing,1);
              this.drawHalfIndicator(g,image,y,spacing,2);
          }
      }
      
   }
   
   /**
    * Creates the renderer on the first call and returns that same one until clearInstance.
    */
   public static UiRenderer getInstance() {
      if(instance == null) {
         instance = new UiRenderer();
      }//if
      
      return instance;
   }
   
   // Returns where the first line ends (past a newline, if any), or 0 when the whole text fits in maxWidth.
   private int measureLineBreak(String text, Font font, int maxWidth, boolean breakAtWord) {
      int lineWidth = 0;
      // Holds the index of the last character that still fit.
      int lastIndex = 0;
      
      for(int i = 0; i < text.length(); ++i) {
         // A newline ends the line: at index 0 it returns 1, otherwise lastIndex + 2, which equals
         // i + 1, so the newline is counted in the break position.
         if(text.charAt(i) == 10) {
            if(i == 0) {
               return lastIndex + 1;
            }
            
            return lastIndex + 2;
         }
         
         lineWidth += font.charWidth(text.charAt(i));
         // On overflow the line keeps the characters up to lastIndex: with 6-pixel characters and
         // maxWidth 20, the fourth character brings the width to 24, so 3 is returned. A first
         // character wider than maxWidth still returns 1, so the callers always move forward.
         if(lineWidth > maxWidth) {
            // Both callers pass false. When true, it scans back from lastIndex to the nearest
            // character below code 48 or at 128 and above, such as a space, and breaks after it;
            // if none is found, lastIndex stays.
            if(breakAtWord) {
               for(int j = lastIndex; j >= 0; --j) {
                  if(text.charAt(j) >= 48 && text.charAt(j) < 128) {
                     continue;
                  }
                  
                  lastIndex = j;
                  break;
               }//for
            }
            
            return lastIndex + 1;
         }
         
         lastIndex = i;
      }//for
      
      return 0;
   }
   
   /**
    * Returns the 1-based position of id in frameIds, scanning every entry so the last match wins:
    * "3" gives 3 and "51" gives 27. An id not in the table also returns 1, the same as "1". A
    * non-numeric id throws NumberFormatException to the caller.
    */
   public int findFrameIndex(String id) {
      int index = 0;
      
      for(int i = 0; i < this.frameIds.length; ++i) {
         if(this.frameIds[i] == Integer.parseInt(id)) {
            index = i;
         }//if
         
      }//for
      
      return index + 1;
   }
   
   /**
    * Reads an image in loadPackedImage's length-prefixed format, starting offset bytes into the
    * resource.
    */
   public Image loadImageAtOffset(String path, long offset) {
      Object image = null;
      byte[] data = null;
      
      try {
         InputStream in = this.getClass().getResourceAsStream(path);
         in.skip(offset);
         int byte0 = in.read() & 255;
         int byte1 = in.read() & 255;
         int byte2 = in.read() & 255;
         int byte3 = in.read() & 255;
         data = new byte[(byte0 << 24) | (byte1 << 16) | (byte2 << 8) | byte3];
         new DataInputStream(in).readFully(data);
         in.close();
         in = null;
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
         image = null;
         System.gc();
         return (Image)image;
      }//catch
      
      image = Image.createImage(data, 0, data.length);
      return (Image)image;
   }
   
   /**
    * Same header format, read from an in-memory array. A null source throws inside the try and
    * returns null. When source is shorter than the declared length, read fills only what remains
    * and leaves the rest of data zero; decoding then happens outside the try.
    */
   public Image loadImageFromBytesAtOffset(byte[] source, long offset) {
      Object image = null;
      byte[] data = null;
      
      try {
         ByteArrayInputStream byteIn = new ByteArrayInputStream(source);
         DataInputStream in = new DataInputStream(byteIn);
         in.skip(offset);
         int byte0 = in.read() & 255;
         int byte1 = in.read() & 255;
         int byte2 = in.read() & 255;
         int byte3 = in.read() & 255;
         data = new byte[(byte0 << 24) | (byte1 << 16) | (byte2 << 8) | byte3];
         in.read(data, 0, data.length);
         in.close();
         in = null;
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
         image = null;
         System.gc();
         return (Image)image;
      }//catch
      
      image = Image.createImage(data, 0, data.length);
      return (Image)image;
   }
   
   /**
    * Gives the same output as drawText; a null text returns before the font or colour changes.
    */
   public void drawColoredText(Graphics g, String text, int x, int y, int color, int style, int anchor) {
      if(text == null) {
         return;
      }
      
      g.setFont(GameConfig.DEFAULT_FONT);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }
   
   public void drawText(Graphics g, String text, int x, int y, int color, int anchor) {
      if(text == null) {
         return;
      }
      
      g.setFont(GameConfig.DEFAULT_FONT);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }
   
   // Rotates around the center in 30-degree steps using 4.12 fixed-point cos/sin tables.
   public Image rotateImage(Image image, int angle) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] source = new int[width * height];
      int[] target = new int[width * height];
      image.getRGB(source, 0, width, 0, 0, width, height);
      // The centre rounds up, so a width of 5 has centre 3.
      int centerX = (width + 1) / 2;
      int centerY = (height + 1) / 2;
      // One table step per 30 degrees, truncated, so 45 uses index 1. Angles must stay from 0 to
      // 359: 360 gives index 12 and negative angles a negative index, both outside the tables.
      angle /= 30;
      
      for(int row = 0; row < height; ++row) {
         for(int col = 0; col < width; ++col) {
            // Each source pixel is pushed to its rotated spot. For 90 degrees, cos 0 and sin 4096
            // give newX = centerX - (row - centerY) and newY = centerY + (col - centerX). Pixels
            // landing outside the image are dropped, and target spots that no pixel reaches keep
            // 0, which is fully transparent because alpha is processed.
            int newX = centerX + ((col - centerX) * this.cosTable[angle] >> 12) - ((row - centerY) * this.sinTable[angle] >> 12);
            int newY = centerY + ((col - centerX) * this.sinTable[angle] >> 12) + ((row - centerY) * this.cosTable[angle] >> 12);
            if(newX >= 0 && newX < width && newY >= 0 && newY < height) {
               target[width * newY + newX] = source[width * row + col];
            }//if
         }//for
      }//for
      
      return Image.createRGBImage(target, width, height, true);
   }
}
