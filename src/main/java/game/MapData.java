package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Level map: two layers of tile cells (0 ground, 1 decor) with their
 * tileset ids, and the reader of the level's item records.
 */
public final class MapData {

	/** Tile size in px. */
	public byte tileWidth, tileHeight;

	/** Map size in tiles. */
	public int cols, rows;

	// tileset id per layer
	private byte[] tilesetIds;

	// cells per layer, row-major
	private byte[][] layers;

	/**
	 * Raw cell of a layer at row * cols + col; 0 is empty.
	 */
	public byte cellAt(int layer, int index) {
		return this.layers[layer][index];
	}

	/**
	 * 1-based tile number of a cell (low 6 bits); 0 is none.
	 */
	public static byte tileIndex(byte cell) {
		return (byte) (cell & 0x3f);
	}

	/**
	 * Transform flags of a cell (high 2 bits).
	 */
	public static byte tileFlags(byte cell) {
		// The byte shift sign-extends and & 3 keeps two bits. Cell (byte)0xC5 has flags 3 and tile
		// 5.
		return (byte) ((cell >> 6) & 3);
	}

	public int getTilesetId(int layer) {
		return this.tilesetIds[layer];
	}

	/**
	 * Read a map: u8 tileWidth, u8 tileHeight, u16 cols, u16 rows,
	 * u8 tilesetId[2], then cols * rows cells of layer 0 and of layer 1.
	 */
	public static MapData load(String name) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(name)));
			MapData map = new MapData();
			// The sizes are read signed, so a tile wider or taller than 127 px comes out negative.
			map.tileWidth = dis.readByte();
			map.tileHeight = dis.readByte();
			map.cols = dis.readUnsignedShort();
			map.rows = dis.readUnsignedShort();
			map.tilesetIds = new byte[2];
			dis.readFully(map.tilesetIds);
			// The offscreen ring reads one row and one column past the far edges when the camera
			// is at the bottom right (GameScene.resetTileCursor), so the layers get an empty
			// row and cell of padding.
			map.layers = new byte[2][map.cols * (map.rows + 1) + 1];
			dis.readFully(map.layers[0], 0, map.cols * map.rows);
			dis.readFully(map.layers[1], 0, map.cols * map.rows);
			dis.close();
			return map;
		} catch (Exception e) {
			e.printStackTrace();
			// A missing resource or short data lands here and gives null.
			return null;
		}
	}

	/**
	 * Read the item records: u16 count, then count x {u8 kind; body}, the
	 * body read by the Actor factory of that kind. Unreadable records are
	 * left out.
	 */
	public static Actor[] loadItems(String name) {
		// The trigger slots count from 0 on every load.
		Actor.nextIndexA = 0;
		Actor.nextIndexB = 0;
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(name)));
			int count = dis.readUnsignedShort();
			Actor[] items = new Actor[count];
			int n = 0;
			for (int i = 0; i < count; i++) {
				Actor item = null;
				// An unknown kind leaves item null. It is then dropped, like a record its factory
				// rejects.
				switch (dis.readUnsignedByte()) {
				case 0:
					item = Actor.readCaster(dis);
					break;
				case 1:
					item = Actor.readKnight(dis);
					break;
				case 2:
					item = Actor.readTrap(dis);
					break;
				case 3:
					item = Actor.readRider(dis);
					break;
				case 4:
					item = Actor.readArcher(dis);
					break;
				case 5:
					item = Actor.readPriest(dis);
					break;
				case 6:
					item = Actor.readMarker(dis);
					break;
				case 7:
					item = Actor.readRoute(dis);
					break;
				case 8:
					item = Actor.readMage(dis);
					break;
				case 9:
					item = Actor.readSoldier(dis);
					break;
				case 10:
					item = Actor.readHero(dis);
					break;
				}
				if (item != null) {
					items[n++] = item;
				}
			}
			dis.close();
			// The array is trimmed so it holds no null entries.
			if (n < count) {
				Actor[] tmp = new Actor[n];
				System.arraycopy(items, 0, tmp, 0, n);
				items = tmp;
			}
			return items;
		} catch (Exception e) {
			e.printStackTrace();
			// An unreadable file gives an empty array, never null.
			return new Actor[0];
		}
	}
}
