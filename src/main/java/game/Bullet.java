package game;

import javax.microedition.lcdui.Graphics;

/**
 * A shot in flight. It moves by its velocity, in position units, once per 30 ms step.
 */
public final class Bullet extends GameObject {
	/** Owner: 0 the player, 1 an enemy. */
	public byte state;

	/** Effect kind shown where the shot hits. */
	public byte hitKind;

	private int velocityX;

	private int velocityY;

	public Bullet() {
		super.active = false;
		// The box is 4 x 4 px, centred on x with its bottom at y.
		super.width = 4;
		super.height = 4;
	}

	public final void launch(int x, int y, int vx, int vy, byte owner) {
		setX(x);
		setY(y);
		this.velocityX = vx;
		this.velocityY = vy;
		this.state = owner;
		this.hitKind = 0;
		super.active = true;
	}

	/** Weapon 4's shot, which hits with effect kind 10. */
	public final void launchAt(int x, int y, int vx, int vy) {
		launch(x, y, vx, vy, (byte) 0);
		this.hitKind = 10;
	}

	public final void update(long time) {
		// Velocity is in position units (px << 10). A vx of 2048 moves 2 px per step.
		super.posX += this.velocityX;
		super.posY += this.velocityY;
	}

	public final byte getDirection() {
		// 0 covers vx >= 0, so a purely vertical shot counts as facing right.
		return (byte) (this.velocityX >= 0 ? 0 : 1);
	}

	public final int getWidth() {
		return super.width;
	}

	public final int getHeight() {
		return super.height;
	}

	public final void draw(Graphics g, long time, int camX, int camY) {
		// Yellow for the player's shots, orange for an enemy's.
		g.setColor(this.state == 0 ? 0xFFFFFF00 : 0xFFFF4000);
		g.fillRect(getLeft() - camX, getTop() - camY, getWidth(), getHeight());
	}
}
