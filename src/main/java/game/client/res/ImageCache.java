/*
 * Keeps one shared set of images behind a singleton that is created on first use and dropped by
 * destroy. reset loads the walk images from record_rolewalkpic. setBugImage decodes the monster
 * image and also writes it to record_bug_img, so getMonsterImage can read it back after unload or
 * clear has dropped it. clear also drops the map's tile and object images.
 */
package game.client.res;

import javax.microedition.lcdui.Image;

import game.client.store.RecordFile;

/**
 * Images shared by the world and the fight: the map's tile and object images (set by the map
 * loader), the male and female walk images from record_rolewalkpic and the monster image.
 */
public class ImageCache {
	private static ImageCache instance;
	public Image tileImage;
	public Image objectImage;
	/** Male walk image, record 1 of record_rolewalkpic. */
	public Image firstPlayerImage;
	/** Female walk image, record 2 of record_rolewalkpic. */
	public Image secondPlayerImage;
	private Image monsterImage;
	/** Fight pose pictures of the role, 48x44 frames. */
	public Image stunImage;
	public Image eventImage;
	public Image startImage;

	public static ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	public static void destroy() {
		instance = null;
	}

	/** Reloads the walk images from record_rolewalkpic. */
	public void reset() {
		RecordFile store = new RecordFile();
		store.open("record_rolewalkpic");
		// Both records must exist, because getRecord returns null on a failed read and data.length
		// needs an array.
		byte[] data = store.getRecord(1);
		firstPlayerImage = Image.createImage(data, 0, data.length);
		data = store.getRecord(2);
		secondPlayerImage = Image.createImage(data, 0, data.length);
		store.close();
	}

	/** Drops the walk and monster images before a fight; reset loads the walk images again. */
	public void unload() {
		firstPlayerImage = null;
		secondPlayerImage = null;
		monsterImage = null;
		System.gc();
	}

	public void clear() {
		unload();
		tileImage = null;
		objectImage = null;
	}

	/** Keeps the downloaded monster image in record_bug_img; bad image data throws. */
	public void setBugImage(byte[] data) {
		// The image is decoded before the store is touched, so bad data throws here and the stored
		// copy stays as it was.
		monsterImage = Image.createImage(data, 0, data.length);
		// Deleting and recreating the store keeps the single image as record 1, the id
		// getMonsterImage reads.
		RecordFile.delete("record_bug_img");
		RecordFile store = new RecordFile();
		store.open("record_bug_img");
		store.addRecord(data);
		store.close();
	}

	public Image getMonsterImage() {
		// The image is rebuilt only when it is null, so after unload or clear the next call reads
		// record 1 of record_bug_img again.
		if (monsterImage == null) {
			RecordFile store = new RecordFile();
			store.open("record_bug_img");
			byte[] data = store.getRecord(1);
			store.close();
			monsterImage = Image.createImage(data, 0, data.length);
		}
		return monsterImage;
	}
}
