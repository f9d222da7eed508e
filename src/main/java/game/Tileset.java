package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile images cut from one tileset picture, with a collision code per
 * tile.
 */
public final class Tileset {

	// transform by cell flags: none, mirror, flip, both
	private static final int[] transforms = { javax.microedition.lcdui.game.Sprite.TRANS_NONE,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
			javax.microedition.lcdui.game.Sprite.TRANS_ROT180 };

	private Image image;

	private byte tileWidth, tileHeight;

	// tiles per image row
	private int columns;

	// collision code per tile
	private byte[] codes;

	/**
	 * Cut the image into tileW x tileH tiles, row by row.
	 */
	public Tileset(String image, byte tileW, byte tileH) {
		this.image = ResourceLoader.getInstance().loadImage(image);
		this.tileWidth = tileW;
		this.tileHeight = tileH;
		// Pixels left over past the last whole tile are never used.
		this.columns = this.image.getWidth() / tileW;
	}

	/**
	 * Read one collision code byte per tile, in tile order.
	 */
	public static void loadInfo(String name, Tileset ts) {
		// codes is null when the file is missing.
		ts.codes = ResourceLoader.getInstance().loadBytes(name);
	}

	/**
	 * Draw a 0-based tile with its top-left at (x, y).
	 */
	public void draw(Graphics g, int x, int y, int index, byte flags) {
		// With 8 columns, tile 10 is cut at (2 * tileWidth, 1 * tileHeight).
		g.drawRegion(this.image, index % this.columns * this.tileWidth, index / this.columns * this.tileHeight,
				this.tileWidth, this.tileHeight, transforms[flags & 3], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public byte getCell(int index) {
		return this.codes[index];
	}
}
