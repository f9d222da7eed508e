package game;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything placed on the map: the player, the actors and the bullets. Positions are
 * pixels << 10; x is the body centre and y the feet.
 */
public abstract class GameObject {
	public int posX;

	public int posY;

	/** posY before the last jump step moved it. */
	public int prevPosY;

	public int width;

	public int height;

	public boolean active;

	/** Link in the in-use bullet list. */
	public GameObject next;

	/** State id; the player's state or the actor's phase. */
	public byte mode;

	/** Game time the mode was entered; the animation clock. */
	public long timeStamp;

	/** Set by draw once a non-looping animation has finished. */
	public boolean justEntered;

	/** Last step index returned by the animation, or -1. */
	public int animState;

	/** Animation id in render mode 0, frame id in mode 1. */
	public int animId;

	/** The loop flag of the animation. */
	public boolean mirrored;

	/** 0 animate, 1 drawFrame, 2 drawPose. */
	public byte renderMode;

	private byte savedMode;

	private byte savedRenderMode;

	private int savedAnimId;

	private boolean savedLoop;

	public final int getX() {
		// The arithmetic shift floors, so a posX of -1 gives -1, not 0.
		return this.posX >> 10;
	}

	public final int getY() {
		return this.posY >> 10;
	}

	public final void setX(int x) {
		// x must stay within about ±2^21 px, or the shift overflows.
		this.posX = x << 10;
	}

	public final void setY(int y) {
		this.posY = y << 10;
	}

	public final int getLeft() {
		// With an odd width the edges span width - 1. Width 5 at x 10 gives left 8 and right 12.
		return getX() - (getWidth() >> 1);
	}

	public final int getTop() {
		return getY() - getHeight();
	}

	public final int getRight() {
		return getX() + (getWidth() >> 1);
	}

	public final int getBottom() {
		return getY();
	}

	public final int getPrevY() {
		return this.prevPosY >> 10;
	}

	public abstract int getWidth();

	public abstract int getHeight();

	public final void enterState(byte mode, long time) {
		this.mode = mode;
		this.timeStamp = time;
		// Clearing justEntered lets a non-looping animation report that it has finished again in
		// the new mode.
		this.justEntered = false;
	}

	public final void setAnim(byte renderMode, int animId, boolean loop) {
		this.renderMode = renderMode;
		this.animId = animId;
		// mirrored holds the loop flag, not a flip.
		this.mirrored = loop;
	}

	/**
	 * Remember the patrol phase and pose before a soldier engages the player.
	 */
	public final void resetMotion() {
		// A second call overwrites the kept phase and pose, so only the latest survives.
		this.savedMode = this.mode;
		this.savedRenderMode = this.renderMode;
		this.savedAnimId = this.animId;
		this.savedLoop = this.mirrored;
	}

	/**
	 * Go back to the phase and pose that resetMotion kept, once the player is out of sight.
	 */
	public final void updateAnim(long time) {
		// timeStamp restarts at time, so the restored animation begins from its first step.
		enterState(this.savedMode, time);
		setAnim(this.savedRenderMode, this.savedAnimId, this.savedLoop);
	}

	public abstract void draw(Graphics g, long time, int camX, int camY);
}
