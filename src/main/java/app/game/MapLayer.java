/*
 * Turns the packed map record into a ground TiledLayer and a shared object TiledLayer of 24-pixel
 * tiles, and gives GameWorld the map's size in pixels. load must run before anything reads
 * overlay, cols or rows, and release drops both layers.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The map's two tile layers, built from record 2 of record_map: s16 columns, s16 rows, then
 * columns*rows ground tiles and columns*rows object tiles, one u8 each, row by row (0 = empty).
 * The object layer (overlay) is static because movers test their collisions against it.
 */
public class MapLayer {
	public static final int TILE_SIZE = 24;
	public static TiledLayer overlay;
	public static int cols;
	public static int rows;
	public TiledLayer background;

	public void load(byte[] layerData, Image tileImage, Image objectImage) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(layerData));
			cols = in.readShort();
			rows = in.readShort();
			background = new TiledLayer(cols, rows, tileImage, TILE_SIZE, TILE_SIZE);
			overlay = new TiledLayer(cols, rows, objectImage, TILE_SIZE, TILE_SIZE);
			// Cells are stored row by row, so with 3 columns byte 4 goes to column 1, row 1.
			for (int i = 0; i < cols * rows; i++) {
				background.setCell(i % cols, i / cols, in.readUnsignedByte());
			}
			for (int i = 0; i < cols * rows; i++) {
				overlay.setCell(i % cols, i / cols, in.readUnsignedByte());
			}
			in.close();
		} catch (Exception e) {
			System.out.println("load map layer error");
		}
		// This runs after the catch, so the view size is set even when reading failed; a 20 by 15
		// map gives 480 by 360 pixels.
		GameWorld.getInstance().setViewSize(cols * TILE_SIZE, rows * TILE_SIZE);
	}

	public void release() {
		background = null;
		overlay = null;
	}
}
