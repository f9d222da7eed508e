package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet read from an .aej file: frames (a rectangle of the sheet image plus an anchor
 * offset), animations made of (frame, ms) steps, and the image with its colour variants.
 */
public final class Sprite {

	private static final int TRANS_MIRROR = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;

	private short[] frameX, frameY, frameW, frameH, frameOX, frameOY;

	private short[][] stepFrame;

	private short[][] stepTime;

	private int[] totalTime;

	private Image[] images = new Image[3];

	private Image image;

	private int currentFrame;

	public Sprite(byte[] data, int param) {
		this(data, new int[1], false, param);
	}

	public Sprite(byte[] data, int[] shared, boolean flag, int param) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// The version byte is skipped.
			in.readUnsignedByte();
			int count = in.readUnsignedShort();
			frameX = new short[count];
			frameY = new short[count];
			frameW = new short[count];
			frameH = new short[count];
			frameOX = new short[count];
			frameOY = new short[count];
			for (int i = 0; i < count; i++) {
				frameX[i] = in.readShort();
				frameY[i] = in.readShort();
				// Sizes are read unsigned but kept in shorts, so values over 32767 turn negative.
				frameW[i] = (short) in.readUnsignedShort();
				frameH[i] = (short) in.readUnsignedShort();
				frameOX[i] = in.readShort();
				frameOY[i] = in.readShort();
			}
			count = in.readUnsignedShort();
			stepFrame = new short[count][];
			stepTime = new short[count][];
			totalTime = new int[count];
			for (int i = 0; i < count; i++) {
				int steps = in.readUnsignedShort();
				stepFrame[i] = new short[steps];
				stepTime[i] = new short[steps];
				for (int j = 0; j < steps; j++) {
					stepFrame[i][j] = (short) in.readUnsignedShort();
					stepTime[i][j] = (short) in.readUnsignedShort();
					// totalTime is the sum of the step times. A looping animation needs it above 0
					// for the modulo below.
					totalTime[i] += stepTime[i][j];
				}
			}
			byte[] png = new byte[in.readInt()];
			in.readFully(png);
			images[0] = Image.createImage(png, 0, png.length);
			image = images[0];
		} catch (IOException e) {
			// On short data the fields read so far stay, and image may remain null.
			e.printStackTrace();
		}
	}

	/**
	 * Draw the step of animation anim current at time ms, mirrored when flip is 1, and return
	 * its index. Past the end a looping animation starts over; otherwise the last step stays
	 * drawn and -1 is returned.
	 */
	public int animate(Graphics g, int anim, long time, int x, int y, byte flip, boolean loop) {
		short[] times = stepTime[anim];
		int total = totalTime[anim];
		int result;
		// A time before the start shows the first step.
		if (time < 0)
			time = 0;
		if (time >= total) {
			if (!loop) {
				// A finished non-looping animation holds its last step.
				currentFrame = stepFrame[anim][times.length - 1];
				drawFrame(g, currentFrame, x, y, flip);
				return -1;
			}
			// With steps {100, 50}, a time of 170 wraps to 20, which is step 0.
			time %= total;
		}
		int t = (int) time;
		// The last step is taken without a test. With {100, 50}, t 30 gives step 0 and t 120 gives
		// step 1.
		for (result = 0; result < times.length - 1; result++) {
			t -= times[result];
			if (t < 0)
				break;
		}
		currentFrame = stepFrame[anim][result];
		drawFrame(g, currentFrame, x, y, flip);
		return result;
	}

	public void playAnim(Graphics g, int anim, long time, int x, int y, boolean loop) {
		animate(g, anim, time, x, y, (byte) 0, loop);
	}

	/** Draw frame by id with its anchor at (x, y), mirrored about x when flip is 1. */
	public void drawFrame(Graphics g, int frame, int x, int y, byte flip) {
		int w = frameW[frame];
		if (flip == 1)
			g.drawRegion(image, frameX[frame], frameY[frame], w, frameH[frame], TRANS_MIRROR,
					x - frameOX[frame] - w, y + frameOY[frame], Graphics.TOP | Graphics.LEFT);
		else
			g.drawRegion(image, frameX[frame], frameY[frame], w, frameH[frame], 0,
					x + frameOX[frame], y + frameOY[frame], Graphics.TOP | Graphics.LEFT);
	}

	public void drawPose(Graphics g, int id, int x, int y, byte flip) {
		// A pose is the first step of animation id.
		drawFrame(g, pickFrame(0, id), x, y, flip);
	}

	/** Frame id of step `step` of animation anim; steps past the end give the last one. */
	public int pickFrame(int step, int anim) {
		short[] frames = stepFrame[anim];
		// A step past the end clamps to the last step. A negative step is not clamped.
		return frames[step < frames.length ? step : frames.length - 1];
	}

	public int getCurrentFrame() {
		return currentFrame;
	}

	/** Pixel width of frame. */
	public int animLength(int frame) {
		return frameW[frame];
	}

	/** Vertical anchor offset of frame. */
	public int offset(int frame) {
		return frameOY[frame];
	}

	/** Build colour variant `variant`: the base image with every fromArgb pixel set to toArgb. */
	public void setPalette(int variant, int fromArgb, int toArgb) {
		// Variants are always built from the base image, so colour swaps never stack. Matching is
		// on the exact ARGB value, alpha included.
		Image base = images[0];
		int w = base.getWidth();
		int h = base.getHeight();
		int[] rgb = new int[w * h];
		base.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++) {
			if (rgb[i] == fromArgb)
				rgb[i] = toArgb;
		}
		// images holds 3 entries, and variant 0 is the base, so a variant of 0 replaces it.
		images[variant] = Image.createRGBImage(rgb, w, h, true);
	}

	public void setVariant(int variant) {
		// A variant that setPalette has not built leaves image null.
		image = images[variant];
	}
}
