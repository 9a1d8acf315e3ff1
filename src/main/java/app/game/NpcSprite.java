/*
 * Builds NPC sprites whose images come from the "record_npcpic" record file. The static create
 * method first maps several ids onto shared images. It then reads record npcId + 1, decodes it as
 * an image and wraps it in a sprite that shows frame 0 and has a fixed collision box. The
 * constructor only sets the public fields to their defaults, with scale at 1.
 */
package app.game;

import game.client.store.RecordFile;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class NpcSprite extends Sprite {
   public int index;
   public int kind;
   public String name;
   public String title;
   public String dialogText;
   public String description;
   public int scale;
   public int groupId;
   public int tickCount;
   public int stateIndex;
   public int tileX, tileY, pixelX, pixelY;

   public NpcSprite(Image image, int frameWidth, int frameHeight) {
      super(image, frameWidth, frameHeight);
      this.name = null;
      this.index = 0;
      this.kind = 0;
      this.groupId = 0;
      this.tickCount = 0;
      this.stateIndex = 0;
      this.dialogText = null;
      this.title = null;
      this.description = null;
      this.scale = 1;
   }

   public static NpcSprite create(int npcId, int frameWidth, int frameHeight) {
      // Id 901 maps to 5, ids 1001 to 1003 map to 8 and id 2007 maps to 6, so for example id 2007
      // reads record 7.
      if (npcId == 901) {
         npcId = 5;
      }

      if (npcId == 1001 || npcId == 1003 || npcId == 1002) {
         npcId = 8;
      }

      if (npcId == 2007) {
         npcId = 6;
      }

      RecordFile reader = new RecordFile();
      reader.open("record_npcpic");
      byte[] data = reader.getRecord(npcId + 1);
      Image image = Image.createImage(data, 0, data.length);
      reader.close();
      NpcSprite sprite = new NpcSprite(image, frameWidth, frameHeight);
      sprite.setFrame(0);
      sprite.defineCollisionRectangle(13, 25, 27, 21);
      return sprite;
   }
}
