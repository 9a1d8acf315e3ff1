/*
 * A plain holder with public fields; the tile and pixel positions are stored separately, and
 * nothing here converts one into the other.
 */
package app.game;

/**
 * A script point of the map (record_map record 3, keys 41..59): its record key, which is also the
 * script section it runs, and its tile and pixel position.
 */
public class ShopItem {
    public int index;
    public int tileX;
    public int tileY;
    public int pixelX;
    public int pixelY;
}
