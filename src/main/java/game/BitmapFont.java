/*
 * Loads a packed font (a header of metrics, a sorted character table with one advance per glyph,
 * then an embedded PNG of cells laid out columns to a row) and keeps a plain and a tinted copy of
 * the image. Every drawing path finds a glyph's cell and advance through indexOf. buildTiles turns
 * text into {start, end} rows, and drawRows aligns them in a box and clips them to a character
 * budget. The paged-reveal state set by setTitle is drawn by drawPage and advanced by reset, so
 * setTitle must come first and setSpeed must give a nonzero speed.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's bitmap font ("gamefont.nfont"): a PNG of glyph cells with an advance per
 * character. It draws anchored lines and wrapped text boxes, breaks text into rows for the
 * scrolling dialogs, and reveals a paged text letter by letter (the typewriter title).
 */
public final class BitmapFont{
	/** RGB the glyph image is multiplied by while color is not 0 (the HUD's "00" uses -1). */
	private static final int TINT = 0xFFD040;

	/**
	 * Height of one glyph cell, the vertical stride between cell rows in the image, and the height
	 * used for vertical anchoring.
	 */
	public int lineHeight;
	/**
	 * Pixels added between drawn rows; the pitch is lineHeight + lineGap, and no gap follows the
	 * last row.
	 */
	public int lineGap;
	/** 0 draws the glyphs as they are in the image, any other value draws the tinted copy. */
	public byte color;

	/**
	 * A glyph k sits at column k % columns and row k / columns of the image, each cell cellWidth
	 * wide.
	 */
	private int cellWidth, columns;
	private char[] chars; // sorted; glyph k is cell k
	/**
	 * Advances are stored as signed bytes and always read with & 0xFF, so stored values 128 to 255
	 * act as wide advances rather than negative ones.
	 */
	private byte[] advances;
	/**
	 * Advance used for every character that has no glyph, so unknown characters leave a blank gap
	 * of this width.
	 */
	private int spaceAdvance;
	private Image image, tinted;

	// the typewriter page
	private char[] title;
	/**
	 * Rows of title as built by buildTiles for titleW.
	 */
	private short[][] titleRows;
	private int titleX, titleY, titleW, titleH, titleAnchor;
	/**
	 * pageRows is the number of rows per page, and page is the shown page, whose first row is page
	 * * pageRows.
	 */
	private int pageRows, page;
	/**
	 * The reveal shows (now - startTime) / speed characters of the current page.
	 */
	private long startTime;
	private int speed;

	/**
	 * Reads version, lineHeight, lineGap, cellWidth, columns, the glyph count and per glyph its
	 * character and advance, then the PNG length and the PNG. Returns null if the data is short.
	 */
	public static BitmapFont load(byte[] data){
		BitmapFont font = new BitmapFont();
		try{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// The version byte is read only to step past it.
			in.readUnsignedByte();
			font.lineHeight = in.readUnsignedByte();
			font.lineGap = in.readUnsignedByte();
			font.cellWidth = in.readUnsignedByte();
			font.columns = in.readUnsignedByte();
			// chars must arrive in ascending order, because indexOf binary-searches them.
			int count = in.readUnsignedShort();
			font.chars = new char[count];
			font.advances = new byte[count];
			for(int i = 0; i < count; i++){
				font.chars[i] = in.readChar();
				font.advances[i] = in.readByte();
			}
			byte[] png = new byte[in.readInt()];
			in.readFully(png);
			font.image = Image.createImage(png, 0, png.length);
		}catch(IOException e){
			return null;
		}
		int k = font.indexOf(' ');
		// With no space glyph, half a cell: a cellWidth of 12 gives an advance of 6.
		font.spaceAdvance = k < 0 ? font.cellWidth >> 1 : font.advances[k] & 0xFF;
		int w = font.image.getWidth(), h = font.image.getHeight();
		int[] argb = new int[w * h];
		// All pixels are copied out row by row so that the tint can be applied in memory.
		font.image.getRGB(argb, 0, w, 0, 0, w, h);
		for(int i = 0; i < argb.length; i++){
			int p = argb[i];
			// Alpha is kept and each colour channel is scaled by the matching TINT channel over
			// 255: white 0xFFFFFFFF becomes red 255, green 255*208/255 = 208, blue 255*64/255 =
			// 64, that is 0xFFFFD040, while black stays black.
			argb[i] = (p & 0xFF000000)
					| (((p >> 16 & 0xFF) * (TINT >> 16 & 0xFF) / 255) << 16)
					| (((p >> 8 & 0xFF) * (TINT >> 8 & 0xFF) / 255) << 8)
					| ((p & 0xFF) * (TINT & 0xFF) / 255);
		}
		// With processAlpha true, the transparent parts of the cells stay transparent in the
		// tinted copy.
		font.tinted = Image.createRGBImage(argb, w, h, true);
		return font;
	}

	/**
	 * Binary search of the sorted chars; the index found is also the glyph's cell number, and -1
	 * means no glyph.
	 */
	private int indexOf(char c){
		int lo = 0, hi = chars.length - 1;
		while(lo <= hi){
			int mid = (lo + hi) >>> 1;
			if(chars[mid] < c)
				lo = mid + 1;
			else if(chars[mid] > c)
				hi = mid - 1;
			else
				return mid;
		}
		return -1;
	}

	/**
	 * A character without a glyph counts as spaceAdvance, the same step drawChars takes.
	 */
	private int advance(char c){
		int k = indexOf(c);
		return k < 0 ? spaceAdvance : advances[k] & 0xFF;
	}

	/**
	 * Sums advances over [start, end), matching exactly how far drawChars moves the pen.
	 */
	private int width(char[] s, int start, int end){
		int w = 0;
		for(int i = start; i < end; i++)
			w += advance(s[i]);
		return w;
	}

	/**
	 * The pen steps by each glyph's advance, not by cellWidth, so the drawn cells overlap when an
	 * advance is smaller than the cell.
	 */
	private void drawChars(Graphics g, char[] s, int start, int end, int x, int y){
		// color is read on every call, so changing it between draws switches the image.
		Image img = color == 0 ? image : tinted;
		for(int i = start; i < end; i++){
			int k = indexOf(s[i]);
			// A character without a glyph draws nothing but still moves the pen.
			if(k >= 0)
				g.drawRegion(img, (k % columns) * cellWidth, (k / columns) * lineHeight, cellWidth, lineHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
			x += k < 0 ? spaceAdvance : advances[k] & 0xFF;
		}
	}

	/**
	 * Draws count rows from first, each aligned in [x, x + w] by the anchor's HCENTER or RIGHT,
	 * the block aligned in [y, y + h] by VCENTER or BOTTOM. Only the first chars characters show.
	 */
	private void drawRows(Graphics g, char[] s, short[][] rows, int first, int count, int x, int y, int w, int h, int anchor, int chars){
		// A block of count rows is count * pitch - lineGap tall: lineHeight 10, lineGap 2 and 3
		// rows give 34.
		final int pitch = lineHeight + lineGap;
		// With h 40 and that 34-pixel block, VCENTER moves y down by (40 - 34) >> 1 = 3; a block
		// taller than h gives a negative offset and rises above y.
		if((anchor & Graphics.VCENTER) != 0)
			y += (h - (count * pitch - lineGap)) >> 1;
		else if((anchor & Graphics.BOTTOM) != 0)
			y += h - (count * pitch - lineGap);
		// chars is a budget spent row by row, and the loop stops once it is gone. With rows of 5
		// and 7 characters and a budget of 8, the first row shows whole, the second shows 3, and
		// the budget ends at -4.
		for(int i = 0; i < count && chars > 0; i++, y += pitch){
			short[] row = rows[first + i];
			int rx = x;
			// Alignment uses the full row width even when only part of the row is revealed, so
			// text does not shift sideways as it appears.
			if((anchor & Graphics.HCENTER) != 0)
				rx += (w - width(s, row[0], row[1])) >> 1;
			else if((anchor & Graphics.RIGHT) != 0)
				rx += w - width(s, row[0], row[1]);
			// Math.min cuts the row at the remaining budget.
			drawChars(g, s, row[0], row[0] + Math.min(row[1] - row[0], chars), rx, y);
			chars -= row[1] - row[0];
		}
	}

	/** Draws s as one line with its anchor (Graphics LEFT/HCENTER/RIGHT, TOP/VCENTER/BOTTOM) at (x, y). */
	public void drawText(Graphics g, String s, int x, int y, int anchor){
		char[] c = s.toCharArray();
		int w = width(c, 0, c.length);
		// The width is that of the whole line: 41 pixels with HCENTER moves x left by 20.
		if((anchor & Graphics.HCENTER) != 0)
			x -= w >> 1;
		else if((anchor & Graphics.RIGHT) != 0)
			x -= w;
		// Only lineHeight is used, since the text is drawn as one line with no wrapping.
		if((anchor & Graphics.VCENTER) != 0)
			y -= lineHeight >> 1;
		else if((anchor & Graphics.BOTTOM) != 0)
			y -= lineHeight;
		drawChars(g, c, 0, c.length, x, y);
	}

	public void drawText(Graphics g, String s, int x, int y, int w, int h, int anchor){
		drawText(g, s.toCharArray(), x, y, w, h, anchor);
	}

	/** Wraps s to w and aligns the rows in the box (x, y, w, h) by the anchor; 3 centres both ways. */
	public void drawText(Graphics g, char[] s, int x, int y, int w, int h, int anchor){
		// The rows are rebuilt on every call; Integer.MAX_VALUE as the budget shows every
		// character.
		short[][] rows = buildTiles(s, w);
		drawRows(g, s, rows, 0, rows.length, x, y, w, h, anchor, Integer.MAX_VALUE);
	}

	/**
	 * Breaks text into rows of at most width pixels, at '\n', else after the last space that
	 * fits, else inside the word. Each row is {start, end}; a row holds at least one character,
	 * so a width <= 0 gives one character per row. An empty text gives no rows.
	 */
	public short[][] buildTiles(char[] text, int width){
		Vector rows = new Vector();
		int start = 0;
		while(start < text.length){
			// w is the width taken so far in this row, and space is the last space seen in it.
			int end = start, w = 0, space = -1;
			while(end < text.length && text[end] != '\n'){
				int a = advance(text[end]);
				// The end > start test lets a row keep its first character even when that
				// character alone is wider than width.
				if(end > start && w + a > width)
					break;
				if(text[end] == ' ')
					space = end;
				w += a;
				end++;
			}
			// By default the next row starts past the stopping character, which skips a '\n' or a
			// space, or leaves the end of the text.
			int next = end + 1;
			// Only a stop by width on a non-space character needs a break point: the last space
			// after start if there is one (that space is dropped), else a split inside the word.
			// For "ab cd" with advances 5 and width 15, the scan stops at 'c' (15 + 5 > 15), the
			// space at 2 gives row {0, 2}, and the next row starts at 3 and gives {3, 5}.
			if(end < text.length && text[end] != '\n' && text[end] != ' '){
				if(space > start){
					end = space;
					next = space + 1;
				}else
					next = end;
			}
			// Positions are kept as shorts, so they hold indexes up to 32767.
			rows.addElement(new short[]{ (short)start, (short)end });
			start = next;
		}
		short[][] result = new short[rows.size()][];
		rows.copyInto(result);
		return result;
	}

	/** Draws rowCount rows from firstRow at y + i * (lineHeight + lineGap), aligned in [x, x + w] (1 = HCENTER). */
	public void drawTileMap(Graphics g, char[] text, short[][] rows, int x, int y, int w, int align, int firstRow, int rowCount){
		// h is 0, so no vertical alignment shifts the rows unless VCENTER or BOTTOM is set, and
		// rowCount is cut to the rows that remain after firstRow.
		drawRows(g, text, rows, firstRow, Math.min(rowCount, rows.length - firstRow), x, y, w, 0, align, Integer.MAX_VALUE);
	}

	/** Sets the paged text and its box, split into pages of as many rows as fit in h, and shows page 0. */
	public void setTitle(String s, int x, int y, int w, int h, int anchor){
		title = s.toCharArray();
		titleRows = buildTiles(title, w);
		titleX = x;
		titleY = y;
		titleW = w;
		titleH = h;
		titleAnchor = anchor;
		// As many rows as fit in h, counting only the gaps between rows: h 60, lineHeight 10 and
		// lineGap 2 give 62 / 12 = 5 rows (58 pixels), and never fewer than 1.
		pageRows = Math.max(1, (h + lineGap) / (lineHeight + lineGap));
		// Only the page is reset here; the reveal clock comes from setStartTime.
		page = 0;
	}

	public void setStartTime(long time){
		startTime = time;
	}

	public void setSpeed(int msPerChar){
		speed = msPerChar;
	}

	/** Draws the current page with (now - start) / speed characters shown; false once past the last page. */
	public boolean drawPage(Graphics g, long now){
		int first = page * pageRows;
		// An empty title has no rows, so the first call already returns false.
		if(first >= titleRows.length)
			return false;
		// speed must be set to a nonzero value before this runs, since it divides; a time before
		// startTime gives a negative budget, and nothing is drawn.
		drawRows(g, title, titleRows, first, Math.min(pageRows, titleRows.length - first), titleX, titleY, titleW, titleH, titleAnchor, (int)((now - startTime) / speed));
		return true;
	}

	/** Turns to the next page and restarts its reveal at now. */
	public void reset(long now){
		// No bound is checked here; drawPage reports when the page is past the last row.
		page++;
		startTime = now;
	}
}
