/*
 * Holds every map object (soldiers, explosives, triggers, pickups, lifts, sweeping rays and
 * scenery) in one class whose behavior is chosen by the state byte and refined by the action byte.
 * The static read methods parse one map record each from a DataInputStream and call a private
 * start method that sets state, action, position, size and the active flag. Each frame, update
 * dispatches by state to the trigger, pickup, lift, ray or soldier logic, and draw dispatches by
 * state to a drawing helper and then plays any pending explosion effect. tick changes remaining
 * hits; at zero the actor drops its item into GameCanvas.mapItems, explodes or starts dying. Much
 * of the state is shared through GameScene and GameCanvas statics: the player, input flags, the
 * checkpoint flag and the map item array.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Map actor: enemy soldiers, explosives, triggers, pickups, lifts and
 * other scene objects, selected by {@link #state}.
 */
public final class Actor extends GameObject {

	/** Enemy fire delays in ms, by level group. */
	public static final int[] retryDelays = { 3000, 3000, 2000 };
	// shot height offsets per lane
	public static final byte[] angleOffsets = { -48, -35 };

	/**
	 * Soldier frames indexed by variant (0 to 2): A is the waiting pose used in mode 22 and at
	 * spawn for actions 37 and 38, B the patrol walk of mode 20, C the pose set by startBlock.
	 */
	public static final byte[] animFramesA = { 28, 29, 30 };
	public static final byte[] animFramesB = { 0, 1, 2 };
	public static final byte[] animFramesC = { 12, 13, 14 };

	/**
	 * Indexed [lane][variant], so lane must be 0 or 1 and variant 0 to 2; used while aiming and
	 * firing in modes 21, 23 and 24.
	 */
	public static final byte[][] dirFrames = {
		{ 6, 7, 8 }, { 9, 10, 11 }
	};

	/**
	 * Indexed [lane][variant]; startRecover plays it for soldiers other than action 40.
	 */
	public static final byte[][] attackFrames = {
		{ 15, 16, 17 }, { 22, 23, 24 }
	};

	/**
	 * Indexed [lane][variant]; startDefend plays it when a soldier runs out of hits.
	 */
	public static final byte[][] guardFrames = {
		{ 18, 19, 20 }, { 22, 23, 24 }
	};

	/**
	 * Indexed by lane for action 40 bursts: A is played while fewer than three shots have been
	 * fired, B after the third shot before the pause.
	 */
	public static final byte[] stepFramesA = { 1, 10 };
	public static final byte[] stepFramesB = { 3, 11 };

	/** Behavior kind of this actor. */
	public byte state;

	/** Remaining hits; the actor is destroyed when this reaches zero. */
	public byte timer;

	/** Subtype within the current state. */
	public byte action;

	/** Type of the item dropped when destroyed; 31 drops nothing. */
	private byte param;

	// blast radius
	private byte radius;

	/**
	 * Static counter shared by all action-15 triggers; each one takes the current value as its
	 * slot and bumps it, so message triggers are numbered in creation order. Nothing in this class
	 * resets it.
	 */
	public static byte nextIndexA;

	/**
	 * Slot taken from nextIndexA; useAction adds it to a per-level base to pick the message.
	 */
	private byte slotA;

	/**
	 * Static counter for action-16 triggers, handed out like nextIndexA.
	 */
	public static byte nextIndexB;

	/**
	 * Slot taken from nextIndexB; on level 7 zero and non-zero choose different scripts.
	 */
	private byte slotB;

	/**
	 * Ray start x for state 2, the actor's x; returned by getCoord(0) and used by drawPath.
	 */
	private int drawX;

	/**
	 * Ray start y, 8 above the actor's y; returned by getCoord(1).
	 */
	private int drawY;

	/**
	 * Ray end x as filled in by GameScene.traceRay; returned by getCoord(2).
	 */
	private int targetX;

	/**
	 * Ray end y from GameScene.traceRay; returned by getCoord(3).
	 */
	private int targetY;

	/**
	 * Angle in degrees passed to GameScene ray tests: soldiers use 0 when facing right and 180
	 * when facing left; the state-2 ray stores its interpolated sweep angle here.
	 */
	private int heading;

	/**
	 * Sweep start angle; swapped with toAngle each time the ray reaches its end.
	 */
	private int fromAngle;

	/**
	 * Sweep end angle; the sweep reverses once heading equals it.
	 */
	private int toAngle;

	/**
	 * Passed to GameScene.lerp together with the time since the last reversal.
	 */
	private int turnSpeed;

	/**
	 * Timestamp of the last sweep reversal; drives the swing
	 * interpolation.
	 */
	public long lastTickTime;

	/**
	 * Passed to GameScene.traceRay as its third argument; readTrap truncates the record's int to a
	 * byte.
	 */
	private byte speed;

	/**
	 * Whether the hint frame and label are drawn.
	 */
	private boolean highlighted;

	/**
	 * Step through the path points, +1 or -1; flipped when an end of the path is passed.
	 */
	private byte direction;

	/**
	 * Vertical step added to the lift's posY each update, -750 or +750; its sign also picks the
	 * end test in updateReached and the dot color in drawUnit.
	 */
	private int spinRate;

	/**
	 * Point index the actor is leaving; a point's x is at path[index << 1] and its y at
	 * path[(index << 1) + 1].
	 */
	private byte prevIndex;

	/**
	 * Point index of the current target.
	 */
	private byte pathIndex;

	/**
	 * Interleaved x, y pairs; point 0 is the spawn position, so a record with no extra points
	 * yields a one-point path.
	 */
	private int[] path;

	/**
	 * Horizontal step added to posX on each patrol update: -1200 when heading left, 1200 when
	 * heading right.
	 */
	private int turnStep;

	/**
	 * 0 or 1, taken from the player's stance; selects the row of the frame tables and the shot
	 * height in angleOffsets.
	 */
	private byte lane;

	/**
	 * Frame-table column, 0 to 2, read from the soldier record.
	 */
	private byte variant;

	/**
	 * Facing direction: 0 right, 1 left.
	 */
	public byte facing;

	/**
	 * Time in ms a soldier in mode 24 waits before it may fire again.
	 */
	private long deadline;

	/**
	 * Shots fired in the current action-40 burst; the third shot switches to the pause mode 30.
	 */
	private byte shots;

	/**
	 * Set once a trigger or pickup has fired, so each acts only once.
	 */
	private boolean done;

	/**
	 * Number of times the explosion effect still plays; drawEffect counts it down.
	 */
	private byte fadeCount;

	// explosion effect state
	private int effectX;

	private int effectY;

	private long effectStart;

	private boolean effectActive;

	private byte effectType;

	/**
	 * Whether the actor is active, has hits left and can be hit.
	 */
	public final boolean isBusy() {
		// Inactive actors and actors with no hits left are not hittable whatever their state.
		if (!super.active || this.timer <= 0) {
			return false;
		}
		switch (this.state) {
		case 2:
		case 4:
		case 8:
			return true;
		case 10:
			// An action outside 37 to 40 falls through to the state-1 test below, so it counts
			// only if the action is 14.
			switch (this.action) {
			case 40:
				// Action 40 can be hit only once GameScene.unlockedA is set; tick uses the same
				// flag to ignore hits before then.
				if (GameScene.unlockedA) {
					return true;
				}
				return false;
			case 38:
				return true;
			case 37:
				return true;
			case 39:
				return false;
			}
		case 1:
			if (this.action == 14) {
				return true;
			}
			return false;
		}
		return false;
	}

	public final boolean isMoving() {
		// Active state-1 actors count as moving, as do active soldiers other than action 39; every
		// other state returns false.
		if (!super.active) {
			return false;
		}
		switch (this.state) {
		case 10:
			if (this.action != 39) {
				return true;
			}
			return false;
		case 1:
			return true;
		}
		return false;
	}

	/**
	 * Whether the actor still has hits left.
	 */
	public final boolean hasTimer() {
		if (this.timer <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Start an explosion effect at (x, y), played the given number of times.
	 */
	private final void startEffect(int startX, int startY, long startTime, byte type, byte fade) {
		// The fade argument is the number of times the effect plays; every call in this class
		// passes 1, so the effect plays once and stops.
		this.effectX = startX;
		this.effectY = startY;
		this.fadeCount = fade;
		this.effectStart = startTime;
		this.effectType = type;
		this.effectActive = true;
	}

	/**
	 * Play the current explosion effect; when it ends, either stop or
	 * replay it at a randomly shifted position.
	 */
	private final void drawEffect(Graphics g, long currentTime, int camX, int camY) {
		// Limits drawing to the 352-pixel-wide play area below the top bar.
		g.setClip(0, GameScene.topBarY, 352, GameScene.viewHeight);
		// A return of -1 from animate is taken as the end of a playback; the position is made
		// screen-relative and shifted 18 pixels down.
		int frame = GameCanvas.playerSprite.animate(g, this.effectType, currentTime - this.effectStart,
				this.effectX - camX, this.effectY - camY + 18, (byte) 0, false);
		// With fade 3, the first two endings count down to 2 and 1 and restart the effect up to 20
		// pixels away in each axis; the third ending reaches 0 and stops it.
		if (frame == -1 && this.fadeCount > 0) {
			this.fadeCount -= 1;
			if (this.fadeCount == 0) {
				this.effectActive = false;
				return;
			}
			this.effectX += GameScene.randomRange(-20, 20);
			this.effectY += GameScene.randomRange(-20, 20);
			// Restarting the clock replays the animation from its first frame at the new position.
			this.effectStart = GameScene.getGameTime();
		}
	}

	/**
	 * Whether this is a state-0 actor of subtype 11.
	 */
	public final boolean isPrepared() {
		// State 0 with any other action reaches default and returns false.
		switch (this.state) {
		case 0:
			switch (this.action) {
			case 11:
				return true;
			}
		default:
			return false;
		}
	}

	/**
	 * Return the ray start (0, 1) or end (2, 3) coordinate.
	 */
	public final int getCoord(int index) {
		// Any index other than 0 to 3 returns -1.
		switch (index) {
		case 0:
			return this.drawX;
		case 1:
			return this.drawY;
		case 2:
			return this.targetX;
		case 3:
			return this.targetY;
		}
		return -1;
	}

	/**
	 * Whether this actor is in a hittable state.
	 */
	public final boolean isAttacking() {
		switch (this.state) {
		case 10:
			switch (this.action) {
			case 40:
				return true;
			case 38:
				return true;
			case 37:
				return true;
			case 39:
				return false;
			default:
				return false;
			}
		case 1:
			switch (this.action) {
			case 14:
				return true;
			}
			return false;
		case 2:
		case 4:
		case 8:
			return true;
		}
		return false;
	}

	/**
	 * Whether this actor has a path of more than one point.
	 */
	public final boolean hasPath() {
		// path.length >> 1 is the point count; two or more points are needed to patrol, e.g. a
		// record with no extra points gives 2 ints, one point, false.
		if (this.path == null || this.path.length >> 1 <= 1) {
			return false;
		}
		return true;
	}

	/**
	 * Advance to the next patrol standpoint and turn to face it.
	 */
	private final void advancePath() {
		// Bounces between the ends: with 3 points at index 2 moving +1, index 3 is out of range,
		// so it goes to 1 with direction -1; from index 0 moving -1 it goes to 1 with direction
		// +1.
		this.prevIndex = this.pathIndex;
		this.pathIndex = (byte) (this.pathIndex + this.direction);
		if (this.pathIndex >= this.path.length >> 1) {
			this.pathIndex = (byte) (this.prevIndex - 1);
			this.direction = -1;
		}
		if (this.pathIndex < 0) {
			this.pathIndex = 1;
			this.direction = 1;
		}
		// Compares the x of the old and new points to set facing, heading and the sign of
		// turnStep; callers check hasPath first, because one point would index outside the array.
		if (this.path[this.prevIndex << 1] > this.path[this.pathIndex << 1]) {
			this.turnStep = -1200;
			this.facing = (byte) 1;
			this.heading = 180;
		} else {
			this.turnStep = 1200;
			this.facing = (byte) 0;
			this.heading = 0;
		}
	}

	/**
	 * Start a state-1 actor; subtype 14 takes three hits.
	 */
	private void startWalk(byte action, byte variant, int startX, int startY) {
		// Action 13 gets 99 hits and action 14 three; other subtypes keep their current hits.
		this.state = 1;
		this.action = action;
		// param is the drop type; readKnight passes 31 plus the record byte, so a byte of 0 drops
		// nothing.
		this.param = variant;
		setX(startX);
		setY(startY);
		switch (this.action) {
		case 14:
			this.timer = 3;
			break;
		case 13:
			this.timer = 99;
			break;
		}
		// Full 41x50 size; updateIdleState switches to the flattened 19-pixel height when hits
		// reach zero.
		super.width = 41;
		super.height = 50;
		super.active = true;
	}

	/**
	 * Start a pickup ({@link Actor#state} = 9).
	 */
	private void startIdle(byte action, int startX, int startY) {
		this.state = 9;
		this.action = action;
		setX(startX);
		setY(startY);
		super.width = 39;
		super.height = 20;
		super.active = true;
		// Highlighted so drawLabel shows the blinking frame and name until applyBuff collects it.
		this.highlighted = true;
		this.done = false;
	}

	/**
	 * Start a state-0 actor; the second byte is not used.
	 */
	private void startRun(byte action, byte variant, int startX, int startY) {
		// The variant byte is ignored; state 0 has no update case and is only drawn.
		this.state = 0;
		this.action = action;
		setX(startX);
		setY(startY);
		super.width = 40;
		super.height = 69;
		super.active = true;
	}

	/**
	 * Start a sweeping ray ({@link Actor#state} = 2) that swings between
	 * two angles.
	 */
	private void startHit(int fromAngle, int toAngle, int turnSpeed, byte speed, int startX, int startY) {
		this.state = 2;
		this.action = 70;
		this.fromAngle = fromAngle;
		this.toAngle = toAngle;
		this.turnSpeed = turnSpeed;
		this.speed = speed;
		// One hit stops the sweep: updateHoming and drawPath both test timer > 0.
		this.timer = 1;
		setX(startX);
		setY(startY);
		super.width = 10;
		super.height = 22;
		super.active = true;
	}

	/**
	 * Start a trigger zone ({@link Actor#state} = 3). Numbers message and
	 * script triggers in the order they are created.
	 */
	private void startCast(byte action, int startX, int startY) {
		this.state = 3;
		this.action = action;
		// Actions 15 and 16 take numbered slots from the static counters; 17 records its position
		// in GameScene at load time; 19 shows its badge until touched.
		switch (this.action) {
		case 15:
			this.slotA = nextIndexA;
			nextIndexA++;
			break;
		case 16:
			this.slotB = nextIndexB;
			nextIndexB++;
			break;
		case 17:
			GameScene.startX = startX;
			GameScene.startY = startY;
			break;
		case 19:
			this.highlighted = true;
			break;
		}
		// Triggers are rearmed on creation; useAction sets done after the first touch.
		this.done = false;
		setX(startX);
		setY(startY);
		super.width = 20;
		super.height = 20;
		super.active = true;
	}

	/**
	 * Start an explosive ({@link Actor#state} = 4) with the given blast radius.
	 */
	private void startDie(byte radius, int startX, int startY) {
		this.state = 4;
		this.action = 70;
		// One hit sets off the explosion handled in tick; radius sizes the blast box in
		// shoveNeighbors.
		this.timer = 1;
		this.radius = radius;
		setX(startX);
		setY(startY);
		super.width = 16;
		super.height = 6;
		super.active = true;
	}

	/**
	 * Start a state-5 actor, sized by subtype.
	 */
	private void startAttackPhase(byte action, int startX, int startY) {
		// State 5 has no case in update, so these actors are only drawn by drawStatus; subtypes
		// without a case keep their current size.
		this.state = 5;
		this.action = action;
		setX(startX);
		setY(startY);
		switch (this.action) {
		case 21:
			super.width = 41;
			super.height = 47;
			break;
		case 22:
			super.width = 9;
			super.height = 15;
			break;
		case 23:
			super.width = 16;
			super.height = 36;
			break;
		}
		super.active = true;
	}

	/**
	 * Start a state-6 actor, sized by subtype.
	 */
	private void startStrike(byte action, int startX, int startY) {
		// State 6 is not updated either; drawBody draws it by subtype.
		this.state = 6;
		this.action = action;
		setX(startX);
		setY(startY);
		switch (this.action) {
		case 24:
			super.width = 19;
			super.height = 17;
			break;
		case 25:
			super.width = 14;
			super.height = 11;
			break;
		case 26:
			super.width = 12;
			super.height = 24;
			break;
		case 27:
			super.width = 25;
			super.height = 26;
			break;
		case 28:
			super.width = 25;
			super.height = 26;
			break;
		}
		super.active = true;
	}

	/**
	 * Start a lift ({@link Actor#state} = 7) that carries the player
	 * along its path.
	 */
	private void startWalkInit(int startX, int startY) {
		this.state = 7;
		this.action = 70;
		setX(startX);
		setY(startY);
		super.width = 60;
		super.height = 65;
		// The path is null here; readRoute allocates and fills it right after this call.
		this.prevIndex = 0;
		this.pathIndex = 0;
		this.path = null;
		this.direction = 1;
		// Shows the lift's hint label; startTurnPath clears it once the lift is used.
		this.highlighted = true;
		super.active = true;
	}

	/**
	 * Start an explosive ({@link Actor#state} = 8) with the given blast radius.
	 */
	private void startGuard(byte action, byte radius, int startX, int startY) {
		// Explosive like state 4, but sized by subtype and drawn by drawOverlay; radius comes from
		// the record's second byte.
		this.state = 8;
		this.timer = 1;
		this.action = action;
		this.radius = radius;
		setX(startX);
		setY(startY);
		switch (this.action) {
		case 29:
			super.width = 50;
			super.height = 75;
			break;
		case 30:
			super.width = 11;
			super.height = 25;
			break;
		}
		super.active = true;
	}

	/**
	 * Initialize an enemy soldier ({@link Actor#state} = 10).
	 */
	public final void startSkill(byte action, byte variant, byte param, byte specialState, int reserved, int delay,
			int startX, int startY, byte pickup) {
		// The record's reserved value is accepted but not stored; delay becomes the fire-again
		// wait in deadline.
		this.state = 10;
		this.action = action;
		this.variant = variant;
		this.facing = specialState;
		this.param = param;
		this.deadline = delay;
		this.shots = 0;
		// Enters the initial mode (readHero passes 22, the waiting mode) before the animation is
		// set.
		enterState(pickup, 0L);
		switch (this.action) {
		case 39:
			setAnim((byte) 0, 0, true);
			break;
		case 40:
			setAnim((byte) 0, 0, true);
			// Hits scale with the level: on levelIndex 2, action 40 gets 8 hits and actions 37 and
			// 38 get 3; action 39 keeps zero hits and is never hittable.
			this.timer = (byte) (GameCanvas.levelIndex + 6);
			break;
		case 37:
		case 38:
			setAnim((byte) 0, animFramesA[this.variant], true);
			this.timer = (byte) (GameCanvas.levelIndex + 1);
			break;
		}
		super.active = true;
		setX(startX);
		setY(startY);
		super.width = 24;
		super.height = 66;
		this.prevIndex = 0;
		this.pathIndex = 0;
		this.path = null;
		this.direction = 1;
		// specialState 1 starts the soldier facing left with heading 180; any other value faces
		// right.
		switch (specialState) {
		case 1:
			this.heading = 180;
			break;
		default:
			this.heading = 0;
			break;
		}
	}

	/**
	 * Change the remaining hits. At zero the actor drops its item and is
	 * destroyed; a waiting or patrolling soldier turns to the player and
	 * fires.
	 *
	 * @param dt
	 *            change in hits
	 */
	public final void tick(byte dt) {
		// Action 39 ignores all changes and action 40 ignores them until GameScene.unlockedA is
		// set; every other actor takes the change.
		switch (this.state) {
		case 10:
			switch (this.action) {
			case 39:
				break;
			case 40:
				if (GameScene.unlockedA) {
					this.timer += dt;
				}
				break;
			default:
				this.timer += dt;
				break;
			}
			break;
		default:
			this.timer += dt;
			break;
		}
		// The active check makes the death run once: later hits only clamp the counter back to
		// zero.
		if (this.timer <= 0) {
			if (super.active) {
				// The dropped item is added before the blast, and as a pickup it is not hittable,
				// so the blast does not destroy it.
				spawnChild();
				switch (this.state) {
				case 4:
					// Explosion effect 3 plays once, centered half the actor's height above its
					// feet; active is cleared only after the blast has hit its neighbours.
					startEffect(getX(), getY() - (getHeight() >> 1), GameScene.getGameTime(), (byte) 3, (byte) 1);
					shoveNeighbors();
					super.active = false;
					break;
				case 8:
					startEffect(getX(), getY() - (getHeight() >> 1), GameScene.getGameTime(), (byte) 3, (byte) 1);
					shoveNeighbors();
					super.active = false;
					break;
				case 10:
					// A soldier out of hits goes to death mode 32 through startDefend.
					startDefend(GameScene.getGameTime());
					break;
				}
			}
			this.timer = 0;
		}
		// Runs after every change, not only at zero: state-1 actors resize and play effect 4 at
		// their top.
		switch (this.state) {
		case 1:
			updateIdleState();
			startEffect(getX(), getTop(), GameScene.getGameTime(), (byte) 4, (byte) 1);
			break;
		case 10:
			// A soldier that is patrolling (20), waiting (22) or aiming (23) turns to face the
			// player and fires at once.
			switch (this.mode) {
			case 23:
			case 22:
			case 20:
				// Mode 23 has already stopped moving when it started aiming, so only the other two
				// reset their motion.
				if (this.mode != 23) {
					resetMotion();
				}
				if (GameScene.player.getX() < getX()) {
					this.facing = 1;
					this.heading = 180;
				} else {
					this.facing = 0;
					this.heading = 0;
				}
				if (!GameScene.invulnerable) {
					GameScene.triggerInvulnerability();
				}
				// The lane is taken before entering fire mode 21 so the shot height and frame
				// match the player's stance.
				this.lane = GameScene.getPlayerStance();
				enterState((byte) 21, GameScene.getGameTime());
				setAnim((byte) 0, dirFrames[this.lane][this.variant], false);
				break;
			}
			break;
		}
	}

	/**
	 * Destroy nearby hittable actors and hurt the player within this
	 * actor's blast radius.
	 */
	private final void shoveNeighbors() {
		// The blast box spans radius to each side of x and 2 * radius upward from y: radius 30
		// covers x - 30 to x + 30 and y - 60 to y.
		for (int i = 0; i < GameCanvas.mapItems.length; i++) {
			// This actor is excluded because it is still active and busy here; hitting it again
			// would re-enter tick.
			if (GameCanvas.mapItems[i].isBusy() && GameCanvas.mapItems[i] != this &&
					GameScene.overlaps(GameCanvas.mapItems[i].getLeft(), GameCanvas.mapItems[i].getTop(), GameCanvas.mapItems[i].getWidth(), GameCanvas.mapItems[i].getHeight(), getX() - this.radius, getY() - (this.radius << 1), this.radius << 1, this.radius << 1)) {
				// tick(-timer) drives a neighbour's hits to zero, running its own death, so a
				// nearby explosive sets off its own blast in turn.
				GameCanvas.mapItems[i].tick((byte) -GameCanvas.mapItems[i].timer);
			}
		}
		// The player loses 50 health if its bounds overlap the same box.
		if (GameScene.overlaps(GameScene.player.getLeft(), GameScene.player.getTop(), GameScene.player.getWidth(), GameScene.player.getHeight(), getX() - this.radius,
				getY() - (this.radius << 1), this.radius << 1, this.radius << 1)) {
			GameScene.player.addHealth(-50);
		}
	}

	/**
	 * Drop this actor's item as a new pickup, unless its type is 31.
	 */
	private final void spawnChild() {
		// The array grows by one for each drop; the new pickup uses this actor's param as its
		// action, so 32 to 36 select the effect in applyBuff.
		if (this.param != 31) {
			GameCanvas.mapItems = GameScene.growArray(GameCanvas.mapItems, 1);
			GameCanvas.mapItems[GameCanvas.mapItems.length - 1] = new Actor();
			GameCanvas.mapItems[GameCanvas.mapItems.length - 1].startIdle(this.param, getX(), getY());
		}
	}

  /**
	 * Resize the state-1 actor by its remaining hits; at zero it goes inactive.
	 */
	private final void updateIdleState() {
    // Hits 0 flatten the actor to 19 pixels high and deactivate it; 1 to 3 keep it full size;
    // other counts, such as the 99 of action 13, change nothing.
    switch (this.timer) {
    case 0:
      super.width = 41;
      super.height = 19;
      super.active = false;
      break;
    case 1:
    case 2:
    case 3:
      super.width = 41;
      super.height = 50;
      break;
    }
  }

	public final int getHeight() {
		return super.height;
	}

	public final int getWidth() {
		return super.width;
	}

	private final Sprite getAnimator() {
		// Only soldiers (state 10) call this; other actions return null.
		switch (this.action) {
		case 37:
		case 38:
			return GameCanvas.tileSprite;
		case 39:
		case 40:
			return GameCanvas.tileOverlaySprite;
		}
		return null;
	}

	public final void setPathLength(byte length) {
		// Two ints per point; a length of zero or less leaves the path unchanged.
		if (length > 0) {
			this.path = new int[length << 1];
		}
	}

	/**
	 * Index is a point number, not an array offset.
	 */
	public final void setPathPoint(int x, int y, int index) {
		this.path[index << 1] = x;
		this.path[(index << 1) + 1] = y;
	}

	/**
	 * Advance the actor's current state per tick and dispatch each
	 * frame to the active sequence handler.
	 *
	 * @param currentTime
	 *            current game time
	 */
	public final void update(long currentTime) {
		// States 0, 1, 4, 5, 6 and 8 have no per-frame logic; they change only through tick and
		// drawing.
		switch (this.state) {
		case 3:
			useAction();
			break;
		case 9:
			applyBuff();
			break;
		case 7:
			updateProjectile();
			break;
		case 2:
			updateHoming(currentTime);
			break;
		case 10:
			updateByAction(currentTime);
			break;
		}
	}

	private final int getFootY() {
		return getY() - 2;
	}

	private final void updateByAction(long currentTime) {
		// Action 39 does nothing, 40 runs the scripted burst in updateAttack, 37 and 38 run the
		// patrol AI.
		switch (this.action) {
		case 39:
			return;
		case 40:
			updateAttack(currentTime);
			return;
		case 37:
		case 38:
			updateAi(currentTime);
			break;
		}
	}

	private final void updateAttack(long currentTime) {
		// State machine for action 40; justEntered, which drawEffects sets when a non-mirrored
		// animation finishes, marks the end of each animation.
		switch (this.mode) {
		case 31:
			// Waits for GameScene.unlockedB, then clears the flag so the event is consumed once
			// and the soldier leaves.
			if (GameScene.unlockedB) {
				enterState((byte) 33, currentTime);
				setAnim((byte) 0, 7, false);
				GameScene.unlockedB = false;
				super.active = false;
			}
			break;
		case 21:
			if (this.justEntered) {
				switch (this.facing) {
				case 0:
					// Fires from the leading edge of the body at a lane-dependent height, with a
					// speed argument of +16000 to the right or -16000 to the left.
					GameCanvas.stage.tick(getRight(), getY() + angleOffsets[this.lane], 16000, 0, (byte) 1);
					break;
				case 1:
					GameCanvas.stage.tick(getLeft(), getY() + angleOffsets[this.lane], -16000, 0, (byte) 1);
					break;
				}
				this.shots = (byte) (this.shots + 1);
				// The lane is refreshed after each shot so the next one follows the player's
				// stance.
				this.lane = GameScene.player.stance;
				// Three shots form a burst; the third switches to mode 30, which restarts the
				// burst when its animation ends.
				if (this.shots < 3) {
					enterState((byte) 21, currentTime);
					setAnim((byte) 0, stepFramesA[this.lane], false);
				} else {
					enterState((byte) 30, currentTime);
					setAnim((byte) 0, stepFramesB[this.lane], false);
				}
			}
			break;
		case 30:
			if (this.justEntered) {
				this.shots = 0;
				enterState((byte) 21, currentTime);
				setAnim((byte) 0, stepFramesA[this.lane], false);
			}
			break;
		case 29:
			if (this.justEntered) {
				this.shots = 0;
				enterState((byte) 21, currentTime);
				setAnim((byte) 0, stepFramesA[this.lane], false);
			}
			break;
		case 22:
			// Waits until GameScene.unlockedA is set, then plays frame set 4 and moves to mode 29,
			// which starts the first burst.
			if (GameScene.unlockedA) {
				enterState((byte) 29, currentTime);
				setAnim((byte) 0, 4, false);
			}
			break;
		case 33:
			break;
		case 32:
			// When the death animation ends, the soldier moves to waiting mode 31 and starts
			// message offset4 and script 4.
			if (this.justEntered) {
				enterState((byte) 31, currentTime);
				setAnim((byte) 0, 9, true);
				GameScene.setMessageIndex(GameScene.offset4);
				GameScene.startScript((byte) 4, (byte) 1);
				GameScene.inputFlags[4] = true;
			}
			break;
		}
	}

	public final void startBlock(long currentTime) {
		// Re-entry is ignored so the item is dropped only once.
		if (this.mode == 34) {
			return;
		}
		spawnChild();
		// Snaps to the player's x before playing the pose; updateAi then flips its facing and
		// finishes in mode 33.
		setX(GameScene.player.getX());
		enterState((byte) 34, currentTime);
		setAnim((byte) 0, animFramesC[this.variant], false);
		super.active = false;
	}

	public final void startRecover(long currentTime) {
		// Ignored if already dying; action 40 stays active and drops nothing, others drop their
		// item and deactivate.
		if (this.mode == 32) {
			return;
		}
		switch (this.action) {
		case 40:
			enterState((byte) 32, currentTime);
			setAnim((byte) 0, 6, false);
			break;
		default:
			spawnChild();
			enterState((byte) 32, currentTime);
			setAnim((byte) 0, attackFrames[this.lane][this.variant], false);
			super.active = false;
			break;
		}
	}

	public final void startAdvance(long currentTime) {
		// Action 40 ignores this; other soldiers turn to the player and aim exactly as when they
		// spot the player.
		if (this.action == 40) {
			return;
		}
		resetMotion();
		if (GameScene.player.getX() < getX()) {
			this.facing = 1;
			this.heading = 180;
		} else {
			this.facing = 0;
			this.heading = 0;
		}
		enterState((byte) 23, currentTime);
		setAnim((byte) 1, getAnimator().pickFrame(0, dirFrames[this.lane][this.variant]), true);
	}

	private void startDefend(long currentTime) {
		// Unlike startRecover this drops nothing, because tick has already dropped the item before
		// calling it.
		if (this.mode == 32) {
			return;
		}
		switch (this.action) {
		case 40:
			enterState((byte) 32, currentTime);
			setAnim((byte) 0, 6, false);
			break;
		default:
			enterState((byte) 32, currentTime);
			setAnim((byte) 0, guardFrames[this.lane][this.variant], false);
			super.active = false;
			break;
		}
	}

	/**
	 * Delay before an enemy fires, in ms: 50 while the player is
	 * invulnerable, otherwise taken from {@link #retryDelays} by level.
	 */
	private static int getAttackDelay() {
		// While the player is invulnerable, enemies fire after 50 ms; otherwise levels 0 and 1 use
		// the first entry, 2 to 4 the second and all later levels the third, e.g. level 5 waits
		// 2000 ms.
		if (GameScene.invulnerable) {
			return 50;
		}
		switch (GameCanvas.levelIndex) {
		case 0:
		case 1:
			return retryDelays[0];
		case 2:
		case 3:
		case 4:
			return retryDelays[1];
		default:
			return retryDelays[2];
		}
	}

	private final void applyTurn() {
		// Moves the raw posX, not the value returned by getX, by turnStep.
		super.posX = super.posX + this.turnStep;
	}

	public final void startTurnPath() {
		// Same bounce as advancePath but for a vertical lift: it compares the y of the two points,
		// so spinRate is negative when the next point has a smaller y.
		this.prevIndex = this.pathIndex;
		this.pathIndex = (byte) (this.pathIndex + this.direction);
		if (this.pathIndex >= this.path.length >> 1) {
			this.pathIndex = (byte) (this.prevIndex - 1);
			this.direction = -1;
		}
		if (this.pathIndex < 0) {
			this.pathIndex = 1;
			this.direction = 1;
		}
		if (this.path[(this.prevIndex << 1) + 1] > this.path[(this.pathIndex << 1) + 1]) {
			this.spinRate = -750;
		} else {
			this.spinRate = 750;
		}
		this.highlighted = false;
		// Setting hasCheckpoint lets updateProjectile move the lift; highlighted is cleared so the
		// hint label stops.
		GameScene.hasCheckpoint = true;
	}

	private final boolean reachedPathTarget() {
		// The test follows facing, and the x is clamped to the point so a large step cannot
		// overshoot it.
		int threshold = this.path[this.pathIndex << 1];
		switch (this.facing) {
		case 0:
			if (getX() >= threshold) {
				setX(threshold);
				return true;
			}
			return false;
		case 1:
			if (getX() <= threshold) {
				setX(threshold);
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Enemy soldier AI: patrol the path, wait, spot the player, aim and
	 * fire.
	 */
	private final void updateAi(long currentTime) {
		// Time since super.timeStamp drives the waits in modes 22, 23 and 24.
		long dt = currentTime - super.timeStamp;
		switch (this.mode) {
		case 22:
			// After 2 s of waiting, a soldier with a path walks to the next point; one without a
			// path restarts its waiting animation.
			if (dt > 2000L) {
				if (hasPath()) {
					advancePath();
					enterState((byte) 20, currentTime);
					setAnim((byte) 0, animFramesB[this.variant], true);
					return;
				}
				enterState((byte) 22, currentTime);
				setAnim((byte) 0, animFramesA[this.variant], true);
				return;
			}
			// Returns unless the forward ray hits the player or, while the player is invulnerable,
			// the backward ray does.
			if (!GameScene.rayHitsPlayer(getX(), getFootY(), 352, this.heading)
					&& (!GameScene.invulnerable || !GameScene.rayHitsPlayer(getX(), getFootY(), 352, this.heading)
							&& !GameScene.rayHitsPlayer(getX(), getFootY(), 352, (this.heading + 180) % 360))) {
				return;
			}
			resetMotion();
			if (GameScene.player.getX() < getX()) {
				this.facing = 1;
				this.heading = 180;
			} else {
				this.facing = 0;
				this.heading = 0;
			}
			enterState((byte) 23, currentTime);
			setAnim((byte) 1, getAnimator().pickFrame(0, dirFrames[this.lane][this.variant]), true);
			return;
		case 20:
			// Moves one step and stops to wait once the target x is reached.
			applyTurn();
			if (reachedPathTarget()) {
				enterState((byte) 22, currentTime);
				setAnim((byte) 0, animFramesA[this.variant], true);
				return;
			}
			// Same sight test as in mode 22: the forward ray, or either ray while the player is
			// invulnerable.
			if (GameScene.invulnerable && (GameScene.rayHitsPlayer(getX(), getFootY(), 352, this.heading)
					|| GameScene.rayHitsPlayer(getX(), getFootY(), 352, (this.heading + 180) % 360))
					|| GameScene.rayHitsPlayer(getX(), getFootY(), 352, this.heading)) {
				resetMotion();
				if (GameScene.player.getX() < getX()) {
					this.facing = 1;
					this.heading = 180;
				} else {
					this.facing = 0;
					this.heading = 0;
				}
				enterState((byte) 23, currentTime);
				setAnim((byte) 1, getAnimator().pickFrame(0, dirFrames[this.lane][this.variant]), true);
				return;
			}
			return;
		case 23:
			// Once the delay from getAttackDelay has passed and the ray still hits, it fires only
			// if the player is not yet invulnerable, and makes them so; if the ray misses it falls
			// to updateAnim.
			if (dt > getAttackDelay()) {
				if (GameScene.rayHitsPlayer(getX(), getFootY(), 352, this.heading)) {
					if (!GameScene.invulnerable) {
						GameScene.triggerInvulnerability();
						this.lane = GameScene.getPlayerStance();
						enterState((byte) 21, currentTime);
						setAnim((byte) 0, dirFrames[this.lane][this.variant], false);
						return;
					}
					return;
				}
				break;
			}
			return;
		case 21:
			// On the animation's end the shot is fired, then mode 24 waits with the lane
			// refreshed.
			if (this.justEntered) {
				switch (this.facing) {
				case 0:
					GameCanvas.stage.tick(getRight(), getY() + angleOffsets[this.lane], 16000, 0, (byte) 1);
					break;
				case 1:
					GameCanvas.stage.tick(getLeft(), getY() + angleOffsets[this.lane], -16000, 0, (byte) 1);
					break;
				}
				enterState((byte) 24, currentTime);
				this.lane = GameScene.getPlayerStance();
				setAnim((byte) 1, getAnimator().pickFrame(0, dirFrames[this.lane][this.variant]), true);
			}
			return;
		case 32:
			if (this.justEntered) {
				// Death: deactivated at once, then mode 33 plays frame set 21 and does nothing
				// further.
				super.active = false;
				enterState((byte) 33, currentTime);
				setAnim((byte) 0, 21, true);
				return;
			}
			return;
		case 34:
			if (this.justEntered) {
				super.active = false;
				// Flips the facing before the final pose.
				this.facing = (byte) ((this.facing + 1) % 2);
				enterState((byte) 33, currentTime);
				setAnim((byte) 0, 21, true);
			}
			return;
		case 33:
			return;
		case 24:
			// After deadline it fires again if the player is still in the ray; otherwise, or when
			// the player leaves the ray earlier, it falls to updateAnim.
			if (dt > this.deadline) {
				if (GameScene.rayHitsPlayer(getX(), getFootY(), 352, this.heading)) {
					enterState((byte) 21, currentTime);
					this.lane = GameScene.getPlayerStance();
					setAnim((byte) 0, dirFrames[this.lane][this.variant], false);
					return;
				}
				break;
			}
			if (!GameScene.rayHitsPlayer(getX(), getFootY(), 352, this.heading)) {
				break;
			}
			return;
		default:
			return;
		}
		updateAnim(currentTime);
	}

	/**
	 * Fire this trigger once when the player touches it.
	 */
	private final void useAction() {
		if (this.done) {
			return;
		}
		// Acts only while the player's bounds overlap the trigger's; done is set on the first
		// overlap even for an action with no case.
		if (GameScene.overlaps(GameScene.player.getLeft(), GameScene.player.getTop(), GameScene.player.getWidth(), GameScene.player.getHeight(), getLeft(), getTop(),
				getWidth(), getHeight())) {
			switch (this.action) {
			case 15:
				// Each level has its own message base: the second message trigger (slot 1) on
				// level 1 shows message 6; other levels set no message but still raise the flag.
				switch (GameCanvas.levelIndex) {
				case 0:
					GameScene.setMessageIndex(this.slotA);
					break;
				case 1:
					GameScene.setMessageIndex((byte) (5 + this.slotA));
					break;
				case 2:
					GameScene.setMessageIndex((byte) (9 + this.slotA));
					break;
				case 3:
					GameScene.setMessageIndex((byte) (10 + this.slotA));
					break;
				}
				GameScene.inputFlags[2] = true;
				break;
			case 16:
				switch (GameCanvas.levelIndex) {
				case 0:
					GameScene.setMessageIndex((byte) 14);
					GameScene.startScript((byte) 0, (byte) 0);
					break;
				case 1:
					GameScene.setMessageIndex(GameScene.offset1);
					GameScene.startScript((byte) 1, (byte) 0);
					break;
				case 2:
					GameScene.setMessageIndex(GameScene.offset2);
					GameScene.startScript((byte) 2, (byte) 0);
					break;
				case 3:
					GameScene.setMessageIndex(GameScene.offset3);
					GameScene.startScript((byte) 3, (byte) 0);
					break;
				// On level 7 a non-zero slot replays script 3 and shows the hint; slot 0 runs
				// script 5.
				case 7:
					if (this.slotB != 0) {
						GameScene.setMessageIndex(GameScene.offset3);
						GameScene.startScript((byte) 3, (byte) 0);
						GameScene.showHint = true;
					} else {
						GameScene.setMessageIndex(GameScene.offset5);
						GameScene.startScript((byte) 5, (byte) 0);
					}
					break;
				}
				GameScene.inputFlags[4] = true;
				break;
			case 18:
				GameScene.inputFlags[0] = true;
				break;
			case 19:
				GameScene.inputFlags[3] = true;
				this.highlighted = false;
				break;
			case 20:
				GameScene.inputFlags[1] = true;
				// Records this trigger's position as the new GameScene start point.
				GameScene.startX = getX();
				GameScene.startY = getY();
				break;
			}
			this.done = true;
		}
	}

	private final void applyBuff() {
		if (this.done) {
			return;
		}
		if (!GameScene.overlaps(GameScene.player.getLeft(), GameScene.player.getTop(), GameScene.player.getWidth(), GameScene.player.getHeight(), getLeft(), getTop(),
				getWidth(), getHeight())) {
			return;
		}
		// Action 32 heals 50; 33 to 36 unlock weapons 2, 1, 4 and 3 with 8, 100, 3 and 15 energy,
		// select that weapon and flag the HUD for redraw.
		switch (this.action) {
		case 32:
			GameScene.player.addHealth(50);
			break;
		case 33:
			GameScene.player.weaponUnlocked((byte) 2);
			GameScene.player.addEnergy((byte) 2, 8);
			GameScene.player.weaponID = 2;
			GameScene.redrawTimer = true;
			GameScene.redrawBar = true;
			break;
		case 34:
			GameScene.player.weaponUnlocked((byte) 1);
			GameScene.player.addEnergy((byte) 1, 100);
			GameScene.player.weaponID = 1;
			GameScene.redrawTimer = true;
			GameScene.redrawBar = true;
			break;
		case 35:
			GameScene.player.weaponUnlocked((byte) 4);
			GameScene.player.addEnergy((byte) 4, 3);
			GameScene.player.weaponID = 4;
			GameScene.redrawTimer = true;
			GameScene.redrawBar = true;
			break;
		case 36:
			GameScene.player.weaponUnlocked((byte) 3);
			GameScene.player.addEnergy((byte) 3, 15);
			GameScene.player.weaponID = 3;
			GameScene.redrawTimer = true;
			GameScene.redrawBar = true;
			break;
		}
		// Collected pickups deactivate, so draw stops showing them.
		super.active = false;
		this.highlighted = false;
		this.done = true;
	}

	private final void updateProjectile() {
		// The lift moves only while GameScene.hasCheckpoint is set; arriving clears it, so each
		// trip needs a new startTurnPath call.
		if (!hasPath() || !GameScene.hasCheckpoint) {
			return;
		}
		super.posY += this.spinRate;
		if (updateReached()) {
			GameScene.hasCheckpoint = false;
		}
		// The player is carried by being placed 20 above the lift's y on every update, including
		// the arrival frame.
		GameScene.player.setY(getY() - 20);
		GameScene.liftOverlapping(this);
	}

	private final boolean updateReached() {
		// Direction comes from the sign of spinRate; the y is clamped to the point's y so it
		// cannot overshoot.
		if (this.spinRate > 0) {
			if (getY() >= this.path[(this.pathIndex << 1) + 1]) {
				setY(this.path[(this.pathIndex << 1) + 1]);
				return true;
			}
			return false;
		}
		if (getY() <= this.path[(this.pathIndex << 1) + 1]) {
			setY(this.path[(this.pathIndex << 1) + 1]);
			return true;
		}
		return false;
	}

	private final void updateHoming(long currentTime) {
		int[] hit = new int[2];
		// A ray with no hits left stops sweeping and keeps its last end points.
		if (this.timer <= 0) {
			return;
		}
		long elapsed = currentTime - this.lastTickTime;
		// The angle moves from fromAngle toward toAngle as time passes since the last reversal.
		this.heading = GameScene.lerp(this.fromAngle, this.toAngle, elapsed, this.turnSpeed);
		this.drawX = getX();
		this.drawY = getY() - 8;
		GameScene.traceRay(this.drawX, this.drawY, this.speed, this.heading, hit);
		this.targetX = hit[0];
		this.targetY = hit[1];
		// Once heading reaches toAngle the ends are swapped and the clock restarts, so the ray
		// sweeps back: from -30 to -90, then -90 to -30.
		if (this.heading == this.toAngle) {
			int tmp = this.fromAngle;
			this.fromAngle = this.toAngle;
			this.toAngle = tmp;
			this.lastTickTime = currentTime;
		}
	}

	/**
	 * Draw the actor at its current world-space position.
	 *
	 * @param g
	 *            graphics target
	 * @param currentTime
	 *            current game time
	 * @param camX
	 *            camera x
	 * @param camY
	 *            camera y
	 */
	public final void draw(Graphics g, long currentTime, int camX, int camY) {
		// States with no case draw nothing of their own; the explosion effect is still drawn after
		// the switch.
		g.setClip(0, GameScene.topBarY, 352, GameScene.viewHeight);
		switch (this.state) {
		case 7:
			drawUnit(g, camX, camY);
			break;
		case 2:
			drawPath(g, camX, camY);
			break;
		case 5:
			drawStatus(g, camX, camY);
			break;
		case 8:
			drawOverlay(g, camX, camY);
			break;
		case 6:
			drawBody(g, currentTime, camX, camY);
			break;
		case 3:
			drawBadge(g, camX, camY);
			break;
		case 4:
			// Explosives and pickups are drawn only while active, so they vanish once destroyed or
			// collected.
			if (super.active) {
				drawSprite(g, currentTime, camX, camY);
			}
			break;
		case 9:
			if (super.active) {
				drawLabel(g, currentTime, camX, camY);
			}
			break;
		case 10:
			switch (this.action) {
			case 40:
				if (GameScene.showHint) {
					drawEffects(g, currentTime, camX, camY);
				}
				break;
			default:
				drawEffects(g, currentTime, camX, camY);
				break;
			}
			break;
		case 0:
			drawMarker(g, camX, camY);
			break;
		case 1:
			drawIcon(g, camX, camY);
			break;
		}
		// Drawn last so the blast sits on top, and it keeps playing after the actor has been
		// deactivated.
		if (this.effectActive) {
			drawEffect(g, currentTime, camX, camY);
		}
	}

	private final void drawLabel(Graphics g, long currentTime, int camX, int camY) {
		String text = null;
		switch (this.action) {
		case 36:
			GameCanvas.enemySprite.playAnim(g, 13, currentTime, getX() - camX, getY() - camY, true);
			text = GameCanvas.strings[69];
			break;
		case 32:
			GameCanvas.enemySprite.playAnim(g, 12, currentTime, getX() - camX, getY() - camY, true);
			text = GameCanvas.strings[70];
			break;
		case 35:
			GameCanvas.enemySprite.playAnim(g, 9, currentTime, getX() - camX, getY() - camY, true);
			text = GameCanvas.strings[68];
			break;
		case 34:
			GameCanvas.enemySprite.playAnim(g, 11, currentTime, getX() - camX, getY() - camY, true);
			text = GameCanvas.strings[67];
			break;
		case 33:
			GameCanvas.enemySprite.playAnim(g, 10, currentTime, getX() - camX, getY() - camY, true);
			text = GameCanvas.strings[66];
			break;
		}
		// The corner frame appears on one in three 100 ms steps, so it blinks; the leader line and
		// name stay visible.
		if (this.highlighted && text != null) {
			int t = (int) (System.currentTimeMillis() / 100L) % 3;
			g.setColor(-12990985);
			if (t == 0) {
				drawFrame(g, getLeft() - camX, getTop() - camY, getWidth(), getHeight(), 2, 4);
			}
			// The leader line rises 3 pixels from 22 pixels into the top edge, then runs 67 pixels
			// to the right; the text sits 10 pixels above it.
			g.drawLine(getLeft() - camX + 22, getTop() - camY, getLeft() - camX + 22 + 5, (getTop() - camY) - 3);
			g.drawLine(getLeft() - camX + 22 + 5, (getTop() - camY) - 3, getLeft() - camX + 22 + 22 + 5 + 40, (getTop() - camY) - 3);
			drawText(g, text, getLeft() - camX + 22 + 5, ((getTop() - camY) - 3) - 10);
		}
	}

	private final void drawIcon(Graphics g, int camX, int camY) {
		switch (this.action) {
		case 13:
		    // Frames depend on GameCanvas.enemyVariant; enemy variant 1 uses a different frame.
		    switch (GameCanvas.enemyVariant) {
		    case 1:
					GameCanvas.enemySprite.drawFrame(g, 15, getX() - camX, getY() - camY, (byte) 0);
		      break;
			case 2:
				GameCanvas.enemySprite.drawFrame(g, 8, getX() - camX, getY() - camY, (byte) 0);
		      break;
		    case 0:
					GameCanvas.enemySprite.drawFrame(g, 8, getX() - camX, getY() - camY, (byte) 0);
		    }
			break;
		case 14:
		    switch (GameCanvas.enemyVariant) {
		    case 2:
		      // Frames step with the remaining hits: 3, 2 and 1 show successive frames; zero or
		      // any other count shows the last one.
		      switch (this.timer) {
		      case 1:
		        GameCanvas.enemySprite.drawFrame(g, 21, getX() - camX, getY() - camY, (byte) 0);
		        break;
		      case 2:
		        GameCanvas.enemySprite.drawFrame(g, 20, getX() - camX, getY() - camY, (byte) 0);
		        break;
		      case 3:
		        GameCanvas.enemySprite.drawFrame(g, 19, getX() - camX, getY() - camY, (byte) 0);
		        break;
		      default:
		        GameCanvas.enemySprite.drawFrame(g, 22, getX() - camX, getY() - camY, (byte) 0);
		      }
		      break;
		    default:
		      switch (this.timer) {
		      case 1:
					GameCanvas.enemySprite.drawFrame(g, 34, getX() - camX, getY() - camY, (byte) 0);
		        break;
		      case 2:
					GameCanvas.enemySprite.drawFrame(g, 33, getX() - camX, getY() - camY, (byte) 0);
		        break;
		      case 3:
					GameCanvas.enemySprite.drawFrame(g, 32, getX() - camX, getY() - camY, (byte) 0);
		        break;
		      default:
						GameCanvas.enemySprite.drawFrame(g, 35, getX() - camX, getY() - camY, (byte) 0);
		      }
		      break;
		    }
			break;
		}
	}

	private final void drawOverlay(Graphics g, int camX, int camY) {
		switch (this.action) {
		case 30:
      switch (GameCanvas.enemyVariant) {
      case 0:
        // Remaining hits 0 shows the destroyed frame, any other count the intact one; action 30
        // draws nothing for enemy variant 1.
        switch (this.timer) {
        case 0:
          GameCanvas.enemySprite.drawFrame(g, 4, getX() - camX, getY() - camY, (byte) 0);
          break;
        default:
          GameCanvas.enemySprite.drawFrame(g, 3, getX() - camX, getY() - camY, (byte) 0);
        }
        break;
      case 2:
        switch (this.timer) {
        case 0:
          GameCanvas.enemySprite.drawFrame(g, 4, getX() - camX, getY() - camY, (byte) 0);
          break;
        default:
          GameCanvas.enemySprite.drawFrame(g, 3, getX() - camX, getY() - camY, (byte) 0);
        }
        break;
      }
      break;
		case 29:
      switch (GameCanvas.enemyVariant) {
      case 0:
        switch (this.timer) {
        case 0:
					GameCanvas.enemySprite.drawFrame(g, 17, getX() - camX, getY() - camY, (byte) 0);
          break;
        default:
					GameCanvas.enemySprite.drawFrame(g, 16, getX() - camX, getY() - camY, (byte) 0);
        }
        break;
      case 2:
        switch (this.timer) {
        case 0:
          GameCanvas.enemySprite.drawFrame(g, 18, getX() - camX, getY() - camY, (byte) 0);
          break;
        default:
          GameCanvas.enemySprite.drawFrame(g, 17, getX() - camX, getY() - camY, (byte) 0);
        }
        break;
      case 1:
        switch (this.timer) {
        case 0:
          GameCanvas.enemySprite.drawFrame(g, 24, getX() - camX, getY() - camY, (byte) 0);
          break;
        default:
          GameCanvas.enemySprite.drawFrame(g, 23, getX() - camX, getY() - camY, (byte) 0);
        }
        break;
      }
      break;
		}
	}

	private final void drawMarker(Graphics g, int camX, int camY) {
		switch (this.action) {
		case 11:
      switch (GameCanvas.enemyVariant) {
      case 0:
        GameCanvas.enemySprite.drawFrame(g, 9, getX() - camX, getY() - camY, (byte) 0);
        break;
      case 2:
        GameCanvas.enemySprite.drawFrame(g, 9, getX() - camX, getY() - camY, (byte) 0);
        break;
      case 1:
        // With enemy variant 1 the bounds are filled black instead of drawing a sprite frame.
        g.setColor(0);
        g.fillRect(getLeft() - camX, getTop() - camY, getWidth(), getHeight());
        break;
      }
      break;
		case 10:
      switch (GameCanvas.enemyVariant) {
      case 0:
        GameCanvas.enemySprite.drawFrame(g, 10, getX() - camX, getY() - camY, (byte) 0);
        break;
      case 2:
        GameCanvas.enemySprite.drawFrame(g, 10, getX() - camX, getY() - camY, (byte) 0);
        break;
      case 1:
        GameCanvas.enemySprite.drawFrame(g, 17, getX() - camX, getY() - camY, (byte) 0);
        break;
      }
      break;
		}
	}

	private final void drawPath(Graphics g, int camX, int camY) {
    switch (GameCanvas.enemyVariant) {
    case 0:
      GameCanvas.enemySprite.drawFrame(g, 12, getX() - camX, getY() - camY, (byte) 0);
      break;
    case 2:
      GameCanvas.enemySprite.drawFrame(g, 12, getX() - camX, getY() - camY, (byte) 0);
      break;
    case 1:
      GameCanvas.enemySprite.drawFrame(g, 19, getX() - camX, getY() - camY, (byte) 0);
      break;
    }
		// The red beam is drawn only while the ray has hits left, from the start to the end stored
		// by updateHoming.
		if (this.timer > 0) {
			g.setColor(16711680);
			g.drawLine(this.drawX - camX, this.drawY - camY, this.targetX - camX, this.targetY - camY);
		}
	}

	private final void drawBadge(Graphics g, int camX, int camY) {
		// The badge shows until useAction clears highlighted on first touch.
		if (this.action == 19 && this.highlighted) {
			int t = (int) (System.currentTimeMillis() / 100L) % 3;
			g.setColor(-12990985);
			if (t == 0) {
				drawFrame(g, getLeft() - camX, getTop() - camY, getWidth(), getHeight(), 2, 4);
			}
			g.drawLine(getLeft() - camX + 22, getTop() - camY, getLeft() - camX + 22 + 5, (getTop() - camY) - 3);
			g.drawLine(getLeft() - camX + 22 + 5, (getTop() - camY) - 3, getLeft() - camX + 22 + 22 + 5 + 40, (getTop() - camY) - 3);
			drawText(g, GameCanvas.strings[57], getLeft() - camX + 22 + 5, ((getTop() - camY) - 3) - 10);
		}
	}

	private final void drawSprite(Graphics g, long currentTime, int camX, int camY) {
		// Animation 2 of enemySprite plays in a loop.
		GameCanvas.enemySprite.playAnim(g, 2, currentTime, getX() - camX, getY() - camY, true);
	}

	private final void drawBody(Graphics g, long currentTime, int camX, int camY) {
		switch (this.action) {
		case 25:
      switch (GameCanvas.enemyVariant) {
      case 1:
        GameCanvas.enemySprite.drawFrame(g, 21, getX() - camX, getY() - camY, (byte) 0);
        break;
      case 0:
        GameCanvas.enemySprite.drawFrame(g, 14, getX() - camX, getY() - camY, (byte) 0);
        break;
      }
      break;
		case 24:
      // Action 24 is drawn only for enemy variant 2.
      switch (GameCanvas.enemyVariant) {
      case 0:
        break;
      case 2:
        GameCanvas.enemySprite.drawFrame(g, 14, getX() - camX, getY() - camY, (byte) 0);
        break;
      case 1:
        break;
      }
      break;
		case 26:
			// Action 26 animates while the player is invulnerable and shows a still frame
			// otherwise.
			if (GameScene.invulnerable) {
				GameCanvas.enemySprite.playAnim(g, 0, currentTime, getX() - camX, getY() - camY, true);
			} else {
				GameCanvas.enemySprite.drawFrame(g, 0, getX() - camX, getY() - camY, (byte) 0);
			}
			break;
		}
	}

	/**
	 * Draw the lift, its blinking direction dot and its hint label.
	 */
	private final void drawUnit(Graphics g, int camX, int camY) {
		// The dot blinks on one in three 50 ms steps while the lift is moving: red and higher when
		// moving to a smaller y, green and lower otherwise.
		int t = (int) (System.currentTimeMillis() / 50L) % 3;
      switch (GameCanvas.enemyVariant) {
      case 0:
        break;
      case 2:
        GameCanvas.enemySprite.drawFrame(g, 15, getX() - camX, getY() - camY, (byte) 0);
        break;
      case 1:
        GameCanvas.enemySprite.drawFrame(g, 36, getX() - camX, getY() - camY, (byte) 0);
        break;
      }
		if (GameScene.hasCheckpoint && t == 0) {
			if (this.spinRate < 0) {
				g.setColor(16711680);
				g.drawRect((getX() - camX) - 17, (getY() - camY) - 60, 1, 1);
			} else {
				g.setColor(65280);
				g.drawRect((getX() - camX) - 17, (getY() - camY) - 52, 1, 1);
			}
		}
		// The hint is shown until the lift is first used, and only if the path has more than one
		// point (more than two ints).
		if (this.highlighted && this.path.length > 2) {
			int t2 = (int) (System.currentTimeMillis() / 100L) % 3;
			g.setColor(-12990985);
			if (t2 == 0) {
				drawFrame(g, (getX() - camX) - 35, (getY() - camY) - 67, 27, 51, 6, 11);
			}
			g.drawLine((getX() - camX) - 7, getY() - camY - 67, getX() - camX - 1, getY() - camY - 71);
			g.drawLine(getX() - camX - 1, getY() - camY - 71, getX() - camX + 48, getY() - camY - 71);
			drawText(g, GameCanvas.strings[50], getX() - camX - 1, ((getY() - camY) - 67) - 16);
		}
	}

	/**
	 * Draw four corner marks of a UI frame.
	 */
	private static void drawFrame(Graphics g, int x, int y, int w, int h, int mark, int depth) {
		// Each corner gets a horizontal tick of length mark and a vertical tick of length depth;
		// the middle of each side is left open.
		g.drawLine(x, y, x + mark, y);
		g.drawLine((x + w) - mark, y, x + w, y);
		g.drawLine(x, y + h, x + mark, y + h);
		g.drawLine((x + w) - mark, y + h, x + w, y + h);
		g.drawLine(x, y, x, y + depth);
		g.drawLine(x, (y + h) - depth, x, y + h);
		g.drawLine(x + w, y, x + w, y + depth);
		g.drawLine(x + w, (y + h) - depth, x + w, y + h);
	}

	private static void drawText(Graphics g, String text, int x, int y) {
		// Resets the clip to the play area before each string.
		g.setClip(0, GameScene.topBarY, 352, GameScene.viewHeight);
		GameCanvas.font.drawText(g, text, x, y, 20);
	}

	private final void drawStatus(Graphics g, int camX, int camY) {
		switch (this.action) {
		case 23:
			GameCanvas.enemySprite.drawFrame(g, 28, getX() - camX, getY() - camY, (byte) 0);
			break;
		case 21:
      switch (GameCanvas.enemyVariant) {
      case 0:
        break;
      case 2:
        GameCanvas.enemySprite.drawFrame(g, 5, getX() - camX, getY() - camY, (byte) 0);
        break;
      case 1:
        GameCanvas.enemySprite.drawFrame(g, 3, getX() - camX, getY() - camY, (byte) 0);
        break;
      }
      break;
		case 22:
      switch (GameCanvas.enemyVariant) {
      case 0:
        GameCanvas.enemySprite.drawFrame(g, 7, getX() - camX, getY() - camY, (byte) 0);
        break;
      case 2:
        GameCanvas.enemySprite.drawFrame(g, 7, getX() - camX, getY() - camY, (byte) 0);
        break;
      default:
        GameCanvas.enemySprite.drawFrame(g, 8, getX() - camX, getY() - camY, (byte) 0);
      }
		}
	}

	private final void drawEffects(Graphics g, long currentTime, int camX, int camY) {
		long dt = currentTime - super.timeStamp;
		Sprite anim = getAnimator();
		// While aiming (mode 23), animation 2 of playerSprite is drawn 10 pixels above the
		// soldier's head.
		if (this.mode == 23) {
			GameCanvas.playerSprite.playAnim(g, 2, dt, getX() - camX, (getTop() - camY) - 10, false);
		}
		switch (this.renderMode) {
		case 0:
			// Mirrored playback does not record the result, so only non-mirrored animations set
			// justEntered, which updateAi and updateAttack use to advance.
			if (this.mirrored) {
				anim.animate(g, this.animId, dt, getX() - camX, getY() - camY, this.facing, this.mirrored);
			} else {
				this.animState = anim.animate(g, this.animId, dt, getX() - camX, getY() - camY, this.facing, this.mirrored);
				if (this.animState == -1) {
					this.justEntered = true;
				}
			}
			break;
		case 1:
			anim.drawFrame(g, this.animId, getX() - camX, getY() - camY, this.facing);
			break;
		case 2:
			anim.drawPose(g, this.animId, getX() - camX, getY() - camY, this.facing);
			break;
		}
	}

	/**
	 * Read a pickup from a map record; returns null if the record
	 * cannot be read.
	 */
	public static final Actor readSoldier(DataInputStream dis) {
		try {
			// Pickup record: a type byte offset by 31, giving actions 32 to 36 for types 1 to 5;
			// any read error returns null.
			byte type = dis.readByte();
			int x = dis.readInt();
			int y = dis.readInt();
			Actor item = null;
			item = new Actor();
			item.startIdle((byte) (31 + type), x, y);
			return item;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Actor readPriest(DataInputStream dis) {
		try {
			byte type = dis.readByte();
			// The second byte is read only to skip it.
			dis.readByte();
			int x = dis.readInt();
			int y = dis.readInt();
			Actor item = null;
			item = new Actor();
			item.startAttackPhase((byte) (21 + type), x, y);
			return item;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Actor readMarker(DataInputStream dis) {
		try {
			// State-6 record; the type maps to actions 24 to 28.
			byte type = dis.readByte();
			int x = dis.readInt();
			int y = dis.readInt();
			Actor item = null;
			item = new Actor();
			item.startStrike((byte) (24 + type), x, y);
			return item;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Actor readArcher(DataInputStream dis) {
		try {
			byte type = dis.readByte();
			// The int is read only to skip it; the type byte is used directly as the blast radius.
			dis.readInt();
			int x = dis.readInt();
			int y = dis.readInt();
			Actor item = null;
			item = new Actor();
			item.startDie(type, x, y);
			return item;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Actor readRider(DataInputStream dis) {
		try {
			// Trigger record; the type maps to actions 15 to 20 and trigger numbering follows the
			// record order.
			byte type = dis.readByte();
			int x = dis.readInt();
			int y = dis.readInt();
			Actor item = null;
			item = new Actor();
			item.startCast((byte) (15 + type), x, y);
			return item;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Actor readCaster(DataInputStream dis) {
		try {
			byte type = dis.readByte();
			// The variant is read but startRun ignores it.
			byte variant = dis.readByte();
			int x = dis.readInt();
			int y = dis.readInt();
			Actor item = null;
			item = new Actor();
			item.startRun((byte) (10 + type), variant, x, y);
			return item;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Actor readKnight(DataInputStream dis) {
		try {
			byte type = dis.readByte();
			// Type maps to action 13 or 14; the variant, offset by 31, is the drop type, so 0
			// drops nothing.
			byte variant = dis.readByte();
			int x = dis.readInt();
			int y = dis.readInt();
			Actor item = null;
			item = new Actor();
			item.startWalk((byte) (13 + type), (byte) (31 + variant), x, y);
			return item;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Actor readMage(DataInputStream dis) {
		try {
			// The second byte is the blast radius; the type maps to action 29 or 30.
			byte type = dis.readByte();
			byte variant = dis.readByte();
			int x = dis.readInt();
			int y = dis.readInt();
			Actor item = null;
			item = new Actor();
			item.startGuard((byte) (29 + type), variant, x, y);
			return item;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Actor readTrap(DataInputStream dis) {
		try {
			// fromAngle is the negated first value and toAngle that minus the second: a record of
			// 30 and 60 sweeps from -30 to -90.
			int fromAngle = -dis.readInt();
			int toAngle = -dis.readInt() + fromAngle;
			int turnSpeed = dis.readInt();
			int speed = dis.readInt();
			int x = dis.readInt();
			int y = dis.readInt();
			Actor item = null;
			item = new Actor();
			item.startHit(fromAngle, toAngle, turnSpeed, (byte) speed, x, y);
			return item;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Actor readRoute(DataInputStream dis) {
		try {
			int x = dis.readInt();
			int y = dis.readInt();
			Actor item = null;
			item = new Actor();
			item.startWalkInit(x, y);
			// The byte counts the extra points: 2 gives a 6-int path whose point 0 is the spawn
			// position followed by two read x, y pairs.
			byte length = dis.readByte();
			item.setPathLength((byte) (length + 1));
			item.setPathPoint(x, y, 0);
			int index = 1;
			while (length > 0) {
				item.setPathPoint(dis.readInt(), dis.readInt(), index);
				index++;
				length = (byte) (length - 1);
			}
			return item;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Actor readHero(DataInputStream dis) {
		try {
			// Soldier record: type maps to actions 37 to 40, param1 is the variant, param2 plus 31
			// the drop type, the fourth byte is skipped and param4 is the initial facing.
			byte type = dis.readByte();
			byte param1 = dis.readByte();
			byte param2 = dis.readByte();
			dis.readByte();
			byte param4 = dis.readByte();
			int param5 = dis.readInt();
			int param6 = dis.readInt();
			int x = dis.readInt();
			int y = dis.readInt();
			Actor item = null;
			item = new Actor();
			// The soldier starts in waiting mode 22; its patrol path follows in the same layout
			// readRoute uses.
			item.startSkill((byte) (37 + type), param1, (byte) (31 + param2), param4, param5, param6, x, y, (byte) 22);
			byte length = dis.readByte();
			item.setPathLength((byte) (length + 1));
			item.setPathPoint(x, y, 0);
			int index = 1;
			while (length > 0) {
				item.setPathPoint(dis.readInt(), dis.readInt(), index);
				index++;
				length = (byte) (length - 1);
			}
			return item;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
