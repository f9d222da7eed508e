/*
 * Runs the player character as a state machine keyed on the inherited mode field: input handlers
 * choose a new mode and animation, and tick() calls updateAction once per frame to move the body
 * and to advance modes whose animation has ended. Several handlers, when called in idle mode 0,
 * store their key in actionState and enter mode 1; on the next tick handleActions calls the same
 * handler again, which then takes its mode 1 branch. The end of an animation is reported by
 * draw(), which sets justEntered, so draw and tick must both run each frame for the modes that
 * wait on it. Alongside movement it keeps per-slot ammo and unlock flags (saved by writeWeapon and
 * restored by readWeapon in the same order), an oxygen budget measured against game time, and an
 * aim angle whose frame selects the muzzle offsets used for shots and ray traces. Positions live
 * in posX/posY shifted left by 10, as respawn shows.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Inherits mode, posX/posY, prevPosY, justEntered, timeStamp, animState, renderMode, animId and
 * mirrored together with enterState, setAnim and the position helpers; nearly every branch below
 * is chosen by mode, then by direction or stance.
 */
public final class Player extends GameObject
{
	/**
	 * body height per stance
	 */
	public static final byte[] stepSpeeds = {50, 35};

	/**
	 * frames played while pulling up onto a ledge
	 */
	public static final int[] framesOrder = {0, 20, 21, 22, 35};

	/**
	 * bullet y offset per stance
	 */
	public static final byte[] dropSpeeds = {-50, -31};

	/**
	 * Indexed by direction and passed to moveHorizontal in mode 38; the sign is opposite to the
	 * facing, so with direction 0 the player moves by -200 per tick.
	 */
	public static final int[] knockbackSpeeds = {-200, 200};

	/**
	 * Per-tick step for mode 2 and for crawling in updateCrawl; since posX is shifted left by 10,
	 * 1000 is just under one pixel.
	 */
	public static final int[] dashSpeeds = {1000, -1000};

	/**
	 * Per-tick step in mode 3, 3.75 times the mode 2 step.
	 */
	public static final int[] jumpSpeeds = {3750, -3750};

	/**
	 * Per-tick step in mode 4, which a crouched player enters where a standing one would enter
	 * mode 2.
	 */
	public static final int[] crouchSpeeds = {2500, -2500};

	/**
	 * Indexed by weaponID; played on entering mode 7, which sets stance 0 and goes idle when it
	 * ends.
	 */
	public static final byte[] walkWeaponAnimIDs = {52, 54, 53, 62, 10};

	/**
	 * Indexed by weaponID; played on entering mode 8 from standing idle, which sets stance 1 when
	 * it ends.
	 */
	public static final byte[] HurtWeaponAnimIDs = {3, 5, 4, 61, 2};

	/**
	 * Indexed by weaponID; played in mode 16 when fire is pressed on a touched item that lies in
	 * front of the player while facing the other way from it.
	 */
	public static final byte[] deathWeaponAnimIDs = {31, 32, 30, 26, 26};

	/**
	 * first aiming frame per stance
	 */
	public static final byte[] ladderFrames = {8, 15};

	/**
	 * Rows by stance, columns by weaponID; a single frame of it is the idle pose in setIdleAnim,
	 * and the full animation is played in mode 6, which returns to idle when it ends.
	 */
	public static final byte[][] attackFrames = { {0x24, 0x26, 0x25, 0x3a, 0x27}, {0x2b, 0x2d, 0x2c, 0x3b, 0x2e}};

	/**
	 * Same layout; played in mode 10 for a shot, and attack() runs when that animation ends.
	 */
	public static final byte[][] blockFrames = { {2, 6, 4, 11, 1}, {3, 7, 5, 0x12, 0}};

	/**
	 * Same layout; played in mode 15, which flips direction when it ends.
	 */
	public static final byte[][] climbFrames = { {0x17, 0x18, 0x19, 0x47, 13}, {0x13, 0x11, 0x12, 70, 0x10}};

	/**
	 * Per stance; played in mode 5, which enters mode 1 when it ends so the queued action is
	 * replayed.
	 */
	public static final byte[] pauseFrames = {34, 41};

	/**
	 * Per stance; the frame picked as the still pose of mode 1.
	 */
	public static final byte[] cooldownFrames = {10, 16};

	/**
	 * muzzle offsets {x, y} per aiming frame while standing
	 */
	public static final int[][] muzzleOffsetsStanding = {{15, -84}, {24, -75}, {31, -64}, {36, -50}, {37, -34}, {32, -20}, {17, -10}};

	/**
	 * muzzle offsets {x, y} per aiming frame while crouching
	 */
	public static final int[][] muzzleOffsetsCrouching = {{22, -63}, {32, -55}, {39, -44}, {42, -31}, {42, -16}, {37, -2}, {25, 10}};

	/**
	 * ammo used per shot for each weapon
	 */
	public static final byte[] damageTable = {1, 10, 1, 1, 1};

	/**
	 * current aiming frame index
	 */
	private int frame;

	/**
	 * aiming angle, -63 ~ 63
	 */
	private int fireYPos;

	/**
	 * ammo per weapon
	 */
	private int[] WeaponCapasityList;

	/**
	 * Weapon
	 */
	public byte weaponID;

	/**
	 * weapon unlock list
	 */
	private boolean[] WeaponUnlockedList;

	/**
	 * Direction (0 : right, 1 : left)
	 */
	public byte direction;

	/**
	 * stance (0 : standing, 1 : crouching)
	 */
	public byte stance;

	/**
	 * Life
	 */
	public int life;

	/**
	 * life counter
	 */
	private byte lifeCounter;

	/**
	 * 산소 타이머가 진행 중인지 여부
	 */
	public boolean bTimerComplete;

	/**
	 * 산소 남은시간
	 */
	private long oxyTimeLeft;

	/**
	 * 산소 현재 시작시간
	 */
	private long oxyStartTime;

	/**
	 * 산소 남은 시간 비율
	 */
	public int oxyPercentRemaining;

	/**
	 * One-shot flag: updateLedgeClimb uses it to start the final slide once, and updateDescend to
	 * snap and restart mode 24 only once on landing; tryLaunch and pressDown clear it before those
	 * phases.
	 */
	private boolean bJumpAttack = false;

	/**
	 * Pull-up endpoints: tryLaunch and pressUp fill start and target, updateLedgeClimb
	 * interpolates between them, and updateClimbOut reuses moveTargetY as the height it rises to.
	 */
	private int moveStartX;

	private int moveStartY;

	private int moveTargetX;

	private int moveTargetY;

	/**
	 * Time in ms for the framesOrder sequence before the slide; tryLaunch sets 200.
	 */
	private int moveDuration;

	/**
	 * Start time and length (50 ms) of the slide from moveStart to moveTarget once the last
	 * pull-up frame is shown.
	 */
	private long moveStartTime;

	private long moveTimeLimit;

	/**
	 * Jump arc state: startJump sets jumpBase and jumpCounter to 32768 and jumpStartY to posY, and
	 * updateJump places posY at jumpStartY + jumpCounter - jumpBase.
	 */
	private int jumpBase;

	private int jumpCounter;

	private int jumpStartY;

	private boolean jumpRising;

	/**
	 * sprite position holder
	 */
	public int[] spritePosition = new int[2];

	/**
	 * vertical speed while hanging
	 */
	private int speed;

	/**
	 * sub state ID
	 */
	private byte subStateID;

	/**
	 * return to aiming after turning around
	 */
	private boolean resumeAiming;

	/**
	 * pending action once the current animation has finished
	 */
	private byte actionState;

	static
	{
		int[] slideSpeeds = {600, -600};
	}

	/**
	 * All slot arrays are created inside reset, so readWeapon and the other slot methods depend on
	 * this having run.
	 */
	public Player()
	{
		reset();
	}

	/**
	 * Writes one boolean and then one int per slot; with five slots that is 5 × (1 + 4) = 25
	 * bytes. Exceptions are printed and swallowed, so the stream can end after a partial record.
	 */
	public final void writeWeapon(DataOutputStream dataOutputStream)
	{
		try
		{
			for (int i = 0; i < WeaponUnlockedList.length; i++)
			{
				dataOutputStream.writeBoolean(WeaponUnlockedList[i]);
				dataOutputStream.writeInt(WeaponCapasityList[i]);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Load 순서는 Save순서와 일치해야한다.
	 * 
	 * @see Player#writeWeapon(DataOutputStream)
	 */
	public final void readWeapon(DataInputStream dataInputStream)
	{
		// Reads the same 25-byte layout straight into the existing arrays; if an exception stops
		// the loop, the slots not yet reached keep their previous values.
		try
		{
			for (int i = 0; i < WeaponUnlockedList.length; i++)
			{
				WeaponUnlockedList[i] = dataInputStream.readBoolean();
				WeaponCapasityList[i] = dataInputStream.readInt();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Clamps to ±63 before picking the frame, because getFrame maps only that range; at 60,
	 * adjustFrame(5) gives 63. The frame is taken from getAnim(), which in mode 9 is hudSprite,
	 * and the ray is traced from the muzzle offset of that new frame since getFrame runs before
	 * getHitboxX/Y.
	 */
	private final void adjustFrame(int vertical)
	{
		fireYPos += vertical;
		if (fireYPos > 63)
		{
			fireYPos = 63;
		}
		if (fireYPos < -63)
		{
			fireYPos = -63;
		}
		setAnim((byte) 1, getAnim().pickFrame(0, getFrame()), false);
		GameScene.traceRay(getX() + getHitboxX(), getY() + getHitboxY(), 352, getAimDirection(), spritePosition);
	}

	/**
	 * 좌우 값을 보고 조준 각도 결정
	 */
	private int getAimDirection()
	{
		// Mirrors the angle for facing left: fireYPos 20 becomes 160 and -30 becomes 210, while
		// facing right passes it unchanged.
		switch (direction)
		{
			case 1:
				return 180 - fireYPos;
			default:
				return fireYPos;
		}
	}

	public final int getSelectedWeaponCapasity()
	{
		return WeaponCapasityList[weaponID];
	}

	/**
	 * @return true while in state 9
	 */
	public final boolean isInWater()
	{
		// Mode 9 is the aiming mode entered by toggleAim and by pressFire with weapon 3, where up
		// and down change fireYPos.
		switch (mode)
		{
			case 9:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Reads frame as last set by getFrame; aiming code calls getFrame (inside pickFrame's
	 * argument) before calling this.
	 */
	public final int getHitboxY()
	{
		switch (stance)
		{
			case 0:
				return muzzleOffsetsStanding[frame][1];
			default:
				return muzzleOffsetsCrouching[frame][1];
		}
	}

	/**
	 * The x offset is negated when facing left so the muzzle sits on the facing side: standing aim
	 * frame 3 gives 36 facing right and -36 facing left.
	 */
	public final int getHitboxX()
	{
		switch (stance)
		{
			case 0:
				if (direction == 1)
				{
					return -muzzleOffsetsStanding[frame][0];
				}
				return muzzleOffsetsStanding[frame][0];
			default:
				if (direction == 1)
				{
					return -muzzleOffsetsCrouching[frame][0];
				}
				return muzzleOffsetsCrouching[frame][0];
		}
	}

	/**
	 * x and y are pixels stored shifted left by 10, so respawn(10, 20) sets posX to 10240 and posY
	 * to 20480.
	 */
	public final void respawn(int x, int y)
	{
		posX = x << 10;
		posY = y << 10;
		setIdleAnim(GameScene.getGameTime());
		setInitDirection();
	}

	/**
	 * @see Player#direction
	 */
	private final void setInitDirection()
	{
		// Levels 1, 2 and 5 start facing left (direction 1); every other level starts facing
		// right.
		switch (GameCanvas.levelIndex)
		{
			case 1:
			case 2:
			case 5:
				direction = 1;
				break;
			default:
				direction = 0;
				break;
		}
	}

	/**
	 * Modes 31 and 34 use a low, wide 51 by 24 box; every other mode uses width 26 and the stance
	 * height.
	 */
	public final int getWidth()
	{
		switch (mode)
		{
			case 31:
			case 34:
				return 51;
			default:
				return 26;
		}
	}

	/**
	 * Outside modes 31 and 34 the height comes from stepSpeeds by stance: 50 standing, 35
	 * crouching.
	 */
	public final int getHeight()
	{
		switch (mode)
		{
			case 31:
			case 34:
				return 24;
			default:
				return stepSpeeds[stance];
		}
	}

	/**
	 * Allocates the arrays only when null, so later resets reuse them. With cheat 3 every slot
	 * gets 99 ammo, otherwise 0; tryUseWeapon also spends nothing under that cheat.
	 */
	private final void initEnergy()
	{
		if (WeaponCapasityList == null)
		{
			WeaponCapasityList = new int[5];
		}
		if (WeaponUnlockedList == null)
		{
			WeaponUnlockedList = new boolean[5];
		}
		for (int i = 0; i < 5; i++)
		{
			WeaponCapasityList[i] = GameCanvas.cheatUnlocked[3] ? 99 : 0;
		}
	}

	/**
	 * initEnergy must run before initSlots, which reads WeaponUnlockedList.length, and setIdleAnim
	 * comes last because it reads the stance and weaponID set above; oxyPercentRemaining 70 is the
	 * full value updateAir produces.
	 */
	public final void reset()
	{
		actionState = -1;
		life = 100;
		fireYPos = 0;
		justEntered = false;
		resumeAiming = false;
		stance = 0;
		weaponID = 0;
		oxyPercentRemaining = 70;
		initEnergy();
		resetTimer();
		initSlots();
		setIdleAnim(GameScene.getGameTime());
	}

	/**
	 * Restores the full 10000 ms budget and marks the timer stopped; oxyStartTime is left as it
	 * was.
	 */
	private void resetTimer()
	{
		bTimerComplete = false;
		oxyTimeLeft = 10000L;
	}

	/**
	 * Positive values heal and negative ones hurt; cheat 1 blocks both. Only the top is clamped,
	 * so life 10 plus -30 stays at -20 while death starts.
	 */
	public final void addHealth(int healthVarable)
	{
		if (GameCanvas.cheatUnlocked[1])
			return;
		life += healthVarable;
		if (life <= 0)
			damage((byte) -1);
		if (life > 100)
			life = 100;
	}

	private void damage(byte damage)
	{
		// lifeCounter starts at 0, so the first call with -1 brings it to -1 and starts death. The
		// mode 40 and 41 checks keep death from restarting.
		lifeCounter += damage;
		if (lifeCounter <= 0 && mode != 40 && mode != 41)
		{
			// A running oxygen timer is stopped and the sprite variant set back to 0 before the
			// death mode starts.
			if (bTimerComplete)
			{
				stopTimer(GameScene.getGameTime());
				GameCanvas.titleSprite.setVariant(0);
			}
			enterState((byte) 40, GameScene.getGameTime());
			setAnim((byte) 0, 27, false);
		}
	}

	/**
	 * @return basicWeapon(id = 0)의 경우 항상 true리턴
	 */
	private boolean tryUseWeapon()
	{
		// Under cheat 3 every shot is allowed and nothing is spent. Otherwise a slot with ammo
		// pays its damageTable cost, clamped at 0, and flags the HUD bar: slot 1 with 5 left still
		// fires once and ends at 0. An empty slot returns false, and callers then step to the next
		// loaded slot.
		if (!GameCanvas.cheatUnlocked[3])
		{
			switch (weaponID)
			{
				case 0:
					return true;
				default:
					if (WeaponCapasityList[weaponID] > 0)
					{
						WeaponCapasityList[weaponID] -= damageTable[weaponID];
						if (WeaponCapasityList[weaponID] <= 0)
						{
							WeaponCapasityList[weaponID] = 0;
						}
						GameScene.redrawBar = true;
						return true;
					}
					return false;
			}
		}
		return true;
	}

	/**
	 * Steps through slots cyclically and skips locked ones, so from slot 4 it wraps to 0. The loop
	 * ends only when some slot is unlocked; initSlots unlocks slot 0 or every slot.
	 */
	private void nextSlot()
	{
		do
		{
			weaponID = (byte) ((weaponID + 1) % 5);
		}
		while (!WeaponUnlockedList[weaponID]);
		GameScene.redrawTimer = true;
		GameScene.redrawBar = true;
	}

	/**
	 * Changes neither ammo nor the current selection.
	 */
	public final void weaponUnlocked(byte weaponSlotID)
	{
		WeaponUnlockedList[weaponSlotID] = true;
	}

	/**
	 * Adds with no upper bound and sets no HUD redraw flag.
	 */
	public final void addEnergy(byte id, int value)
	{
		WeaponCapasityList[id] += value;
	}

	/**
	 * Ignored when the budget is used up or the timer already runs, so the start time of a running
	 * interval is never moved.
	 */
	private void startTimer(long startTime)
	{
		if (oxyTimeLeft > 0L && !bTimerComplete)
		{
			oxyStartTime = startTime;
			bTimerComplete = true;
		}
	}

	/**
	 * Charges the elapsed interval against the budget: started at 1000 with 10000 left and stopped
	 * at 4000 leaves 7000. The parameter is the current game time.
	 */
	public final void stopTimer(long startTime)
	{
		long timer = startTime - oxyStartTime;
		oxyTimeLeft -= timer;
		bTimerComplete = false;
		GameScene.redrawStatus = true;
	}

	/**
	 * Remaining time is computed here but not stored, so oxyTimeLeft changes only on stop or
	 * expiry. The percentage maps remaining time onto 0-70 over 10000 ms. On expiry the timer
	 * stops, and mode 37 plays only if the player is idle in mode 0.
	 */
	private final void updateAir(long startTime)
	{
		long timer = startTime - oxyStartTime;
		long remainingTime = oxyTimeLeft - timer;
		oxyPercentRemaining = GameScene.lerp(0, 70, remainingTime, 10000L);
		if (remainingTime <= 0L)
		{
			oxyTimeLeft = 0L;
			bTimerComplete = false;
			GameCanvas.titleSprite.setVariant(0);
			if (mode == 0)
			{
				enterState((byte) 37, startTime);
				setAnim((byte) 0, 66, false);
			}
		}
	}

	/**
	 * Runs on every reset, so unlocks gained in play are cleared unless readWeapon restores them
	 * afterwards.
	 */
	private void initSlots()
	{
		for (byte i = 0; i < WeaponUnlockedList.length; i++)
		{
			if (GameCanvas.cheatUnlocked[2])
				WeaponUnlockedList[i] = true;
			else
				switch (i)
				{
					case 0:
						WeaponUnlockedList[i] = true;
						break;
					default:
						WeaponUnlockedList[i] = false;
						break;
				}
		}
	}

	/**
	 * Oxygen keeps draining while GameScene.hasCheckpoint is set, but the state machine is frozen,
	 * in line with the input handlers that return early on that flag.
	 */
	public final void tick(long startTime)
	{
		if (bTimerComplete)
		{
			updateAir(startTime);
			GameScene.redrawStatus = true;
		}
		if (GameScene.hasCheckpoint)
			return;
		updateAction(startTime);
	}

	/**
	 * @see Player#direction
	 */
	private final void changeDirection()
	{
		// Toggles between 0 and 1.
		direction = (byte) ((direction + 1) % 2);
	}

	/**
	 * Idle shows one frame of attackFrames via pickFrame(1, ...), the same IDs that mode 6 plays
	 * in full before coming back here.
	 */
	private final void setIdleAnim(long time)
	{
		justEntered = true;
		enterState((byte) 0, time);
		setAnim((byte) 1, getAnim().pickFrame(1, attackFrames[stance][weaponID]), false);
	}

	/**
	 * keeps the player inside the map and the visible screen
	 */
	private final void limitPlayertoScreen()
	{
		// Only the edge the player faces is tested, because the callers move in the facing
		// direction. 352 is the view width also used as the clip width in draw, and half the body
		// width keeps the edge rather than the centre at the limit.
		switch (direction)
		{
			case 0:
				if (getRight() > GameCanvas.map.cols * GameCanvas.map.tileWidth)
				{
					setX(GameCanvas.map.cols * GameCanvas.map.tileWidth - (getWidth() >> 1));
				}
				if (getRight() > GameScene.getCameraX() + 352)
				{
					setX(GameScene.getCameraX() + 352 - (getWidth() >> 1));
				}
				return;
			case 1:
				if (getLeft() < 0)
				{
					setX(getWidth() >> 1);
				}
				if (getLeft() < GameScene.getCameraX())
				{
					setX(GameScene.getCameraX() + (getWidth() >> 1));
				}
				return;
			default:
				return;
		}
	}

	/**
	 * After the step, checks run in a fixed order and the first match ends the move: a grab
	 * target, a grabbable actor under the feet, an actor in front, a climbable item, and missing
	 * ground ahead. Stopping cases clear keys 2, 3, 11 and 13 so a held key does not restart
	 * walking at once.
	 */
	private final void moveHorizontal(int modifier)
	{
		posX += modifier;
		limitPlayertoScreen();
		int playerX;
		switch (direction)
		{
			case 1:
				// Probe x for the actor in front: 2 pixels past the left edge when facing left,
				// exactly on the right edge when facing right.
				playerX = getLeft() - 2;
				break;
			default:
				playerX = getRight();
				break;
		}
		if (GameScene.tryGrab())
		{
			setX(GameScene.targetX);
			setY(GameScene.targetY);
			return;
		}
		Actor below;
		// An actor 2 pixels below the feet sends the player back to the previous y, onto that
		// actor's edge, and into idle.
		if ((below = GameScene.findGrabbableAt(getX(), getBottom() + 2, 1, 2)) != null)
		{
			switch (direction)
			{
				case 1:
					setX(below.getLeft());
					break;
				default:
					setX(below.getRight());
					break;
			}
			setY(getPrevY());
			setIdleAnim(GameScene.getGameTime());
			GameCanvas.keyDown[11] = false;
			GameCanvas.keyDown[13] = false;
			GameCanvas.keyDown[2] = false;
			GameCanvas.keyDown[3] = false;
			return;
		}
		Actor item;
		if ((item = GameScene.findGrabbableAt(playerX, getTop() + (getHeight() >> 1) - 2, 4, 4)) != null)
		{
			// Outside mode 3, an item in state 10 stops the player 1 pixel clear of it.
			if (item.state == 10 && mode != 3)
			{
				switch (direction)
				{
					case 0:
						setX(item.getLeft() - (getWidth() >> 1) - 1);
						break;
					case 1:
						setX(item.getRight() + (getWidth() >> 1) + 1);
						break;
					default:
						return;
				}
				return;
			}
			// After the check above this is true for any item not in state 10, which leaves the
			// player flush against it.
			if (item.state != 10 || mode != 3)
			{
				if (item.state == 10)
				{
					item.startAdvance(GameScene.getGameTime());
				}
				switch (direction)
				{
					case 1:
						setX(item.getRight() + (getWidth() >> 1));
						break;
					default:
						setX(item.getLeft() - (getWidth() >> 1));
						break;
				}
				return;
			}
			// running into a pushable item
			enterState((byte) 17, GameScene.getGameTime());
			setAnim((byte) 0, 50, false);
			item.startRecover(GameScene.getGameTime());
		}
		if (GameScene.tryClimbItem())
		{
			setX(GameScene.targetX);
			setY(GameScene.targetY);
			return;
		}
		// With no ground ahead, GameScene supplies the stop position and the player goes idle
		// there with the direction keys cleared.
		if (!GameScene.checkGroundAhead())
		{
			setX(GameScene.targetX);
			setY(GameScene.targetY);
			setIdleAnim(GameScene.getGameTime());
			GameCanvas.keyDown[11] = false;
			GameCanvas.keyDown[13] = false;
			GameCanvas.keyDown[2] = false;
			GameCanvas.keyDown[3] = false;
		}
	}

	/**
	 * Only mode 30 tests tiles; in other modes, such as the falls in updateDropDown and
	 * updateDescend, it only adds to posY.
	 */
	private final void moveVertical(int modifier)
	{
		posY += modifier;
		switch (mode)
		{
			case 30:
				if (modifier < 0)
				{
					// Moving up, a matching tile at the head snaps y to that tile row and ends the
					// climb in mode 27, unless the tile 16 pixels higher is code 4 on layer 1.
					if ((GameScene.isTileCode(getX(), getTop(), 0, (byte) 1)
							|| GameScene.isTileCode(getX(), getTop(), 0, (byte) 2)
							|| GameScene.isTileCode(getX(), getTop(), 0, (byte) 3)
							|| GameScene.isTileCode(getX(), getTop(), 1, (byte) 3))
							&& !GameScene.isTileCode(getX(), getTop() - 16, 1, (byte) 4))
					{
						setY(GameScene.tileQuotient(getTop(), GameCanvas.map.tileHeight) * GameCanvas.map.tileHeight);
						enterState((byte) 27, GameScene.getGameTime());
						setAnim((byte) 0, 8, false);
					}
					// The same test 10 pixels to the left and then to the right also snaps x to
					// that tile column unless the tile there is code 12. The three tests run one
					// after another, so when several match, the last one sets the final position.
					if ((GameScene.isTileCode(getLeft() - 10, getTop(), 0, (byte) 1)
							|| GameScene.isTileCode(getLeft() - 10, getTop(), 0, (byte) 2)
							|| GameScene.isTileCode(getLeft() - 10, getTop(), 0, (byte) 3)
							|| GameScene.isTileCode(getLeft() - 10, getTop(), 1, (byte) 3))
							&& !GameScene.isTileCode(getX(), getTop() - 16, 1, (byte) 4))
					{
						int iY = GameScene.tileQuotient(getTop(), GameCanvas.map.tileHeight) * GameCanvas.map.tileHeight;
						int iX = GameScene.divide(getLeft() - 10, GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth;
						if (GameScene.getTileCode(iX, iY - GameScene.hudPadding, 0) != 12)
						{
							setY(iY);
							setX(iX);
							enterState((byte) 27, GameScene.getGameTime());
							setAnim((byte) 0, 8, false);
						}
					}
					if ((GameScene.isTileCode(getRight() + 10, getTop(), 0, (byte) 1)
							|| GameScene.isTileCode(getRight() + 10, getTop(), 0, (byte) 2)
							|| GameScene.isTileCode(getRight() + 10, getTop(), 0, (byte) 3)
							|| GameScene.isTileCode(getRight() + 10, getTop(), 1, (byte) 3))
							&& !GameScene.isTileCode(getX(), getTop() - 16, 1, (byte) 4))
					{
						int iY = GameScene.tileQuotient(getTop(), GameCanvas.map.tileHeight) * GameCanvas.map.tileHeight;
						int iX = GameScene.divide(getRight() + 10, GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth;
						if (GameScene.getTileCode(iX, iY - GameScene.hudPadding, 0) != 12)
						{
							setY(iY);
							setX(iX);
							enterState((byte) 27, GameScene.getGameTime());
							setAnim((byte) 0, 8, false);
						}
					}
				}
				else if (GameScene.isTileCode(getX(), getY(), 0, (byte) 1)
						|| GameScene.isTileCode(getX(), getY(), 0, (byte) 2))
				{
					// Moving down, tile code 1 or 2 at the feet ends the move on that row with
					// animation 63.
					setY(GameScene.tileQuotient(getY(), GameCanvas.map.tileHeight) * GameCanvas.map.tileHeight);
					enterState((byte) 27, GameScene.getGameTime());
					setAnim((byte) 0, 63, false);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * @return true while the key for the facing direction is held
	 */
	private final boolean isBlockingInput()
	{
		// Keys 2 and 13 pair with direction 0, keys 3 and 11 with direction 1; mode 2 uses this to
		// choose between carrying on into mode 3 and going idle.
		if (GameCanvas.keyDown[2] || GameCanvas.keyDown[13])
		{
			if (direction == 0)
			{
				return true;
			}
		}
		else if ((GameCanvas.keyDown[3] || GameCanvas.keyDown[11]) && direction == 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * 각 무기에 설정된 속도와 Y 조정값으로 총알을 발사한다.
	 */
	private final void attack(long gw)
	{
		// Runs when the shot animation of mode 10 ends. Only weapon 3 angles its shot; weapon 4
		// goes to fireShotAt with its own speed of 6000; the rest fire level through stage.tick.
		// Holding fire (key 12 or 4) chains another shot, otherwise the player returns to idle.
		int speedX;
		int speedY;
		switch (weaponID)
		{
			case 3:
				// 16000 is multiplied by the cosine and sine from cosFixed/sinFixed of fireYPos
				// and shifted right by 10.
				speedX = 16000 * GameScene.cosFixed(fireYPos) >> 10;
				speedY = 16000 * GameScene.sinFixed(fireYPos) >> 10;
				break;
			default:
				speedX = 16000;
				speedY = 0;
				break;
		}

		switch (direction)
		{
			case 0:
				if (weaponID == 4)
				{
					// The shot starts at the front edge, dropSpeeds[stance] above getY().
					GameCanvas.stage.fireShotAt(getRight(), getY() + dropSpeeds[stance], 6000, speedY);
					break;
				}
				GameCanvas.stage.tick(getRight(), getY() + dropSpeeds[stance], speedX, speedY, (byte) 0);
				break;
			case 1:
				if (weaponID == 4)
				{
					GameCanvas.stage.fireShotAt(getLeft(), getY() + dropSpeeds[stance], -6000, speedY);
					break;
				}
				GameCanvas.stage.tick(getLeft(), getY() + dropSpeeds[stance], -speedX, speedY, (byte) 0);
				break;
			default:
				break;
		}

		// Fire released: the chain ends and the player goes idle.
		if (!GameCanvas.keyDown[12] && !GameCanvas.keyDown[4])
		{
			switch (weaponID)
			{
				case 3:
					enterState((byte) 0, gw);
					break;
				default:
					break;
			}
			setIdleAnim(gw);
			return;
		}
		// Fire still held: spend ammo for the next shot. Weapon 3 keeps its aim frame in mode 10,
		// so the next animation end calls attack again.
		if (tryUseWeapon())
		{
			switch (weaponID)
			{
				case 3:
					enterState((byte) 10, gw);
					setAnim((byte) 0, getFrame(), false);
					return;
				default:
					enterState((byte) 10, gw);
					setAnim((byte) 0, blockFrames[stance][weaponID], false);
					return;
			}
		}
		// Out of ammo: move to the next slot that has ammo, or to slot 0, and play that slot's
		// mode 6 animation.
		do
		{
			nextSlot();
		}
		while (WeaponCapasityList[weaponID] <= 0 && weaponID != 0);
		enterState((byte) 6, GameScene.getGameTime());
		setAnim((byte) 0, attackFrames[stance][weaponID], false);
	}

	/**
	 * per-frame update of the current state
	 */
	private final void updateAction(long gw)
	{
		// Modes that test justEntered act once their animation has ended, as reported by draw; the
		// others run every tick. Modes 0, 9 and 39 change only through input handlers.
		switch (mode)
		{
			case 0:
			case 9:
			case 39:
				return;
			// Mode 1 lasts one tick: the queued action is replayed from here.
			case 1:
				handleActions(gw);
				return;
			// Mode 2 moves 1000 per tick until its animation ends, then carries on into mode 3 if
			// the facing key is still held.
			case 2:
				if (justEntered)
				{
					if (isBlockingInput())
					{
						enterState((byte) 3, gw);
						setAnim((byte) 0, 0, true);
						return;
					}
					setIdleAnim(gw);
					return;
				}
				moveHorizontal(dashSpeeds[direction]);
				return;
			// In mode 3, holding the key for the other side starts a turn (mode 15) instead of the
			// step.
			case 3:
				switch (direction)
				{
					case 0:
						if (GameCanvas.keyDown[11] || GameCanvas.keyDown[3])
						{
							enterState((byte) 15, gw);
							setAnim((byte) 0, climbFrames[stance][weaponID], false);
							return;
						}
						break;
					case 1:
						if (GameCanvas.keyDown[13] || GameCanvas.keyDown[2])
						{
							enterState((byte) 15, gw);
							setAnim((byte) 0, climbFrames[stance][weaponID], false);
							return;
						}
						break;
					default:
						return;
				}
				moveHorizontal(jumpSpeeds[direction]);
				return;
			// Mode 4 restarts itself while the facing key is held and moves by crouchSpeeds each
			// tick meanwhile.
			case 4:
				if (justEntered)
				{
					if ((GameCanvas.keyDown[11] || GameCanvas.keyDown[3]) && direction == 1
							|| (GameCanvas.keyDown[13] || GameCanvas.keyDown[2]) && direction == 0)
					{
						enterState((byte) 4, gw);
						setAnim((byte) 0, 9, false);
						return;
					}
					setIdleAnim(gw);
					return;
				}
				moveHorizontal(crouchSpeeds[direction]);
				return;
			// Mode 5 ends in mode 1 so handleActions replays the stored action.
			case 5:
				if (justEntered)
				{
					enterState((byte) 1, gw);
					setAnim((byte) 1, getAnim().pickFrame(2, cooldownFrames[stance]), false);
				}
				return;
			// Mode 6 normally returns to idle; with resumeAiming set it goes back to aiming at the
			// kept fireYPos instead.
			case 6:
				if (justEntered)
				{
					if (resumeAiming)
					{
						enterState((byte) 9, gw);
						setAnim((byte) 1, getAnim().pickFrame(0, getFrame()), false);
						GameScene.traceRay(getX() + getHitboxX(), getY() + getHitboxY(), 352, getAimDirection(), spritePosition);
						resumeAiming = false;
						return;
					}
					setIdleAnim(gw);
				}
				return;
			case 7:
				if (justEntered)
				{
					stance = 0;
					setIdleAnim(gw);
				}
				return;
			case 8:
				if (justEntered)
				{
					stance = 1;
					setIdleAnim(gw);
				}
				return;
			// Mode 10 fires when its animation ends; see attack.
			case 10:
				if (justEntered)
				{
					attack(gw);
				}
				return;
			case 11:
				if (justEntered)
				{
					setIdleAnim(gw);
				}
				return;
			// Turn finished: flip direction, then walk or crawl on if the key for the new facing
			// is held, or go idle.
			case 15:
				if (justEntered)
				{
					changeDirection();
					if ((GameCanvas.keyDown[11] || GameCanvas.keyDown[3]) && direction == 1
							|| (GameCanvas.keyDown[13] || GameCanvas.keyDown[2]) && direction == 0)
					{
						switch (stance)
						{
							case 0:
								enterState((byte) 2, gw);
								setAnim((byte) 0, 1, false);
								return;
							case 1:
								enterState((byte) 4, gw);
								setAnim((byte) 0, 9, false);
								return;
							default:
								return;
						}
					}
					setIdleAnim(gw);
				}
				return;
			case 16:
				if (justEntered)
				{
					setIdleAnim(gw);
				}
				return;
			// Mode 17 moves 500 per tick while its animation plays, with no collision checks, and
			// goes idle when it ends.
			case 17:
				if (justEntered)
				{
					setIdleAnim(gw);
					return;
				}
				switch (direction)
				{
					case 0:
						posX += 500;
						return;
					case 1:
						posX -= 500;
						return;
					default:
						return;
				}
			case 18:
				if (justEntered)
				{
					enterState((byte) 19, gw);
					setAnim((byte) 1, getAnim().pickFrame(4, 14), false);
				}
				return;
			case 20:
				if (justEntered)
				{
					setIdleAnim(gw);
				}
				return;
			// Ledge pull-up: updateLedgeClimb sets justEntered itself after the slide, which moves
			// the player to hanging in mode 22.
			case 21:
				if (justEntered)
				{
					enterState((byte) 22, gw);
					setAnim((byte) 0, 7, false);
					return;
				}
				updateLedgeClimb();
				return;
			case 22:
				return;
			case 23:
				if (justEntered)
				{
					stance = 0;
					setIdleAnim(gw);
				}
				return;
			// Mode 24 covers both the fall from a hang and the landing animation; updateDescend
			// restarts it once on touching ground, and its end sets stance 0 and idle.
			case 24:
				if (justEntered)
				{
					stance = 0;
					setIdleAnim(gw);
					return;
				}
				updateDescend(gw);
				return;
			// Modes 25 and 26 align x to the tile column plus hudPadding and settle in mode 29, a
			// still frame from which up and down start mode 30.
			case 25:
				if (justEntered)
				{
					setX(GameScene.divide(getX(), GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth + GameScene.hudPadding);
					enterState((byte) 29, gw);
					setAnim((byte) 1, getAnim().pickFrame(0, 21), true);
				}
				return;
			case 26:
				if (justEntered)
				{
					setY(getY() + getAnim().offset(67));
					setX(GameScene.divide(getX(), GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth + GameScene.hudPadding);
					enterState((byte) 29, gw);
					setAnim((byte) 1, getAnim().pickFrame(0, 21), true);
				}
				return;
			case 27:
			case 28:
				if (justEntered)
				{
					stance = 0;
					setIdleAnim(gw);
				}
				return;
			case 30:
				moveVertical(speed);
				return;
			case 32:
				updateClimbOut(gw);
				return;
			case 33:
				updateDropDown(gw);
				return;
			case 34:
				updateCrawl();
				return;
			case 35:
				updateJump(gw);
				return;
			// Mode 36 starts the oxygen timer and switches the sprite variant only when its
			// animation ends, then plays mode 6 back to idle.
			case 36:
				if (justEntered)
				{
					startTimer(gw);
					GameCanvas.titleSprite.setVariant(1);
					enterState((byte) 6, gw);
					setAnim((byte) 0, attackFrames[stance][weaponID], false);
				}
				return;
			case 37:
				if (justEntered)
				{
					enterState((byte) 6, gw);
					setAnim((byte) 0, attackFrames[stance][weaponID], false);
				}
				return;
			// Moves by knockbackSpeeds until the animation ends, then stands up through mode 7.
			case 38:
				if (justEntered)
				{
					enterState((byte) 7, gw);
					setAnim((byte) 0, walkWeaponAnimIDs[weaponID], false);
					return;
				}
				moveHorizontal(knockbackSpeeds[direction]);
				return;
			// After the death animation, mode 41 shows a fixed frame, and no case here leaves it.
			case 40:
				if (justEntered)
				{
					enterState((byte) 41, gw);
					setAnim((byte) 1, getAnim().pickFrame(3, 27), false);
				}
				return;
			default:
				return;
		}
	}

	/**
	 * replays the input that was queued in actionState
	 */
	private final void handleActions(long gw)
	{
		// Each handler runs while mode is 1, so it takes its mode 1 branch.
		switch (actionState)
		{
			case 0:
				pressUp(gw);
				return;
			case 1:
				pressDown(gw);
				return;
			case 2:
				pressLeft(gw);
				return;
			case 3:
				pressRight(gw);
				return;
			case 4:
				pressFire(gw);
				return;
			case 5:
				switchWeapon(gw);
				break;
			default:
				break;
		}
	}

	/**
	 * From standing idle the action is queued through mode 1 unless a step actor is at the feet;
	 * from crouched idle the player stands up. In mode 1 the tests run in order: platform (mode
	 * 18), code 4 tile overhead (mode 25), ledge pull-up, hang point (mode 32), and otherwise a
	 * plain jump in mode 35.
	 */
	public final void pressUp(long gw)
	{
		if (GameScene.hasCheckpoint)
		{
			return;
		}
		switch (mode)
		{
			case 0:
				switch (stance)
				{
					case 1:
						enterState((byte) 7, gw);
						setAnim((byte) 0, walkWeaponAnimIDs[weaponID], false);
						return;
					default:
						if (GameScene.findStepAt(getX(), getY()) != null)
						{
							return;
						}
						actionState = 0;
						justEntered = true;
						enterState((byte) 1, gw);
						setAnim((byte) 1, getAnim().pickFrame(2, cooldownFrames[stance]), false);
						return;
				}
			case 1:
			{
				// One-slot output for findHangPoint; its value becomes the height updateClimbOut
				// rises to.
				int[] climbTarget = new int[1];
				if (GameScene.landOnPlatform(getX(), getY()) && !GameScene.invulnerable)
				{
					enterState((byte) 18, gw);
					setAnim((byte) 0, 14, false);
					actionState = -1;
					return;
				}
				if (GameScene.isTileCode(getX(), getTop(), 1, (byte) 4))
				{
					enterState((byte) 25, gw);
					setAnim((byte) 0, 20, false);
					actionState = -1;
					return;
				}
				if (!tryLaunch(gw, false))
				{
					if (GameScene.findHangPoint(getX(), getTop(), climbTarget))
					{
						subStateID = 0;
						moveTargetY = climbTarget[0];
						enterState((byte) 32, gw);
						setAnim((byte) 0, 2, false);
					}
					else
					{
						enterState((byte) 35, gw);
						setAnim((byte) 1, 46, false);
						startJump();
					}
				}
				actionState = -1;
				return;
			}
			case 9:
				// Up raises the aim one step, clamped at -63.
				adjustFrame(-1);
				return;
			case 19:
				enterState((byte) 20, gw);
				setAnim((byte) 0, 15, false);
				return;
			// Climbing up from a hang: move one tile in the facing direction and 47 up, the same
			// 47 that tryLaunch adds below the ledge top.
			case 22:
				if (justEntered)
				{
					switch (direction)
					{
						case 0:
							moveStartX = getX() + GameCanvas.map.tileWidth;
							break;
						case 1:
							moveStartX = getX() - GameCanvas.map.tileWidth;
							break;
						default:
							break;
					}
					moveStartY = getY();
					moveTargetX = moveStartX;
					moveTargetY = moveStartY - 47;
					setX(moveTargetX);
					setY(moveTargetY);
					enterState((byte) 23, gw);
					setAnim((byte) 0, 8, false);
				}
				return;
			// Mode 30 moves by speed each tick until a release returns to mode 29.
			case 29:
				enterState((byte) 30, gw);
				setAnim((byte) 0, 21, true);
				speed = -3000;
				return;
			default:
				return;
		}
	}

	/**
	 * Looks hudPadding below the feet for a code 4 tile on layer 1, first under the centre and
	 * then past the facing edge, and writes the matching tile column plus hudPadding to
	 * GameScene.targetX.
	 */
	private final boolean canGrabLedge()
	{
		if (GameScene.isTileCode(getX(), getY() + GameScene.hudPadding, 1, (byte) 4))
		{
			GameScene.targetX = GameScene.divide(getX(), GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth + GameScene.hudPadding;
			return true;
		}
		switch (direction)
		{
			case 0:
				if (GameScene.isTileCode(getRight() + GameScene.hudPadding, getY() + GameScene.hudPadding, 1, (byte) 4))
				{
					GameScene.targetX = GameScene.divide(getRight() + GameScene.hudPadding, GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth + GameScene.hudPadding;
					return true;
				}
				break;
			case 1:
				if (GameScene.isTileCode(getLeft() - GameScene.hudPadding, getY() + GameScene.hudPadding, 1, (byte) 4))
				{
					GameScene.targetX = GameScene.divide(getLeft() - GameScene.hudPadding, GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth + GameScene.hudPadding;
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Standing idle crouches via mode 8; crouched idle queues the action through mode 1. In mode 1
	 * the player hangs from a ledge found by canGrabLedge, climbs over the floor edge to hang
	 * below it, or goes back to idle through mode 6.
	 */
	public final void pressDown(long gameTime)
	{
		if (GameScene.hasCheckpoint)
		{
			return;
		}
		switch (mode)
		{
			case 0:
				switch (stance)
				{
					case 0:
						enterState((byte) 8, gameTime);
						setAnim((byte) 0, HurtWeaponAnimIDs[weaponID], false);
						return;
					default:
						actionState = 1;
						justEntered = true;
						enterState((byte) 1, gameTime);
						setAnim((byte) 1, getAnim().pickFrame(2, cooldownFrames[stance]), false);
						return;
				}
			case 1:
			{
				int iX = 0;
				if (canGrabLedge())
				{
					setX(GameScene.targetX);
					enterState((byte) 26, gameTime);
					setAnim((byte) 0, 64, false);
					actionState = -1;
					return;
				}
				// The hang branch below runs when the feet are on a code 3 tile on either layer or
				// tryGrab succeeds.
				if (!GameScene.isTileCode(getX(), getY(), 0, (byte) 3)
						&& !GameScene.isTileCode(getX(), getY(), 1, (byte) 3)
						&& !GameScene.tryGrab())
				{
					if (GameScene.isTileCode(getX(), getY() + 8, 1, (byte) 4))
					{
						enterState((byte) 26, gameTime);
						setAnim((byte) 0, 64, false);
					}
					else
					{
						enterState((byte) 6, gameTime);
						setAnim((byte) 0, attackFrames[stance][weaponID], false);
					}
				}
				else
				{
					int iY;
					if (GameScene.grabbedItem != null)
					{
						// Hanging from a grabbed item: turn back toward it, 7 pixels outside its
						// edge and 47 below its top.
						iY = GameScene.grabbedItem.getTop() + 47;
						switch (direction)
						{
							case 0:
								direction = 1;
								iX = GameScene.grabbedItem.getRight() + 7;
								break;
							case 1:
								direction = 0;
								iX = GameScene.grabbedItem.getLeft() - 7;
								break;
							default:
								break;
						}
					}
					else
					{
						if (GameScene.isTileCode(getX() - GameCanvas.map.tileWidth, getY(), 0, (byte) 0)
								|| GameScene.isTileCode(getX() - GameCanvas.map.tileWidth, getY(), 0, (byte) 13))
						{
							iX = GameScene.divide(getX(), GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth + GameScene.hudPadding;
							if (direction != 0)
							{
								direction = (byte) ((direction + 1) % 2);
							}
						}
						else if (GameScene.isTileCode(getX() + GameCanvas.map.tileWidth, getY(), 0, (byte) 0)
								|| GameScene.isTileCode(getX() + GameCanvas.map.tileWidth, getY(), 0, (byte) 13))
						{
							iX = GameScene.divide(getX(), GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth
									+ GameCanvas.map.tileWidth - 16 + 8;
							if (direction != 1)
							{
								direction = (byte) ((direction + 1) % 2);
							}
						}
						// Hang 47 below the tile row; the final x comes from the direction switch
						// below, 6 pixels outside the tile column on the side the player now
						// faces.
						iY = GameScene.tileQuotient(getY(), GameCanvas.map.tileHeight) * GameCanvas.map.tileHeight + 47;
						switch (direction)
						{
							case 0:
								iX = GameScene.divide(getX(), GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth - 6;
								break;
							case 1:
								iX = GameScene.divide(getX(), GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth
										+ GameCanvas.map.tileWidth + 6;
								break;
							default:
								break;
						}
					}
					setX(iX);
					setY(iY);
					enterState((byte) 22, gameTime);
					setAnim((byte) 0, 7, false);
				}
				actionState = -1;
				return;
			}
			case 9:
				adjustFrame(1);
				return;
			case 19:
				enterState((byte) 20, gameTime);
				setAnim((byte) 0, 15, false);
				return;
			// Dropping from a hang: turn around and fall in mode 24; clearing bJumpAttack lets
			// updateDescend run its landing once.
			case 22:
				if (justEntered)
				{
					bJumpAttack = false;
					enterState((byte) 24, gameTime);
					direction = (byte) ((direction + 1) % 2);
					setAnim((byte) 1, getAnim().pickFrame(1, 49), false);
				}
				return;
			case 29:
				enterState((byte) 30, gameTime);
				setAnim((byte) 0, 21, true);
				speed = 3000;
				return;
			// From the crawl pose, move 22 down and let updateDropDown start at step 0.
			case 31:
				subStateID = 0;
				setY(getY() + 22);
				enterState((byte) 33, gameTime);
				setAnim((byte) 0, 49, false);
				return;
			default:
				return;
		}
	}

	/**
	 * In idle, pressing toward the back starts a turn (mode 15) and pressing toward the front
	 * queues a walk through mode 1. While aiming, a right-facing player just flips and retraces; a
	 * left-facing one queues the walk and sets resumeAiming so aiming resumes when the walk ends.
	 */
	public final void pressLeft(long gw)
	{
		if (GameScene.hasCheckpoint)
		{
			return;
		}
		switch (mode)
		{
			case 0:
				switch (direction)
				{
					case 0:
						enterState((byte) 15, gw);
						setAnim((byte) 0, climbFrames[stance][weaponID], false);
						return;
					case 1:
						actionState = 2;
						justEntered = true;
						enterState((byte) 1, gw);
						setAnim((byte) 1, getAnim().pickFrame(2, cooldownFrames[stance]), false);
						return;
					default:
						return;
				}
			// The queued walk starts mode 2 standing or mode 4 crouched.
			case 1:
				switch (stance)
				{
					case 0:
						enterState((byte) 2, gw);
						setAnim((byte) 0, 1, false);
						break;
					case 1:
						enterState((byte) 4, gw);
						setAnim((byte) 0, 9, false);
						break;
					default:
						break;
				}
				actionState = -1;
				break;
			// Turning while aiming keeps fireYPos; getAimDirection mirrors it for the new facing.
			case 9:
				switch (direction)
				{
					case 0:
						direction = 1;
						GameScene.traceRay(getX() + getHitboxX(), getY() + getHitboxY(), 352, getAimDirection(), spritePosition);
						break;
					case 1:
						enterState((byte) 5, gw);
						setAnim((byte) 0, pauseFrames[stance], false);
						GameScene.traceRay(getX() + getHitboxX(), getY() + getHitboxY(), 352, getAimDirection(), spritePosition);
						actionState = 2;
						resumeAiming = true;
						return;
					default:
						break;
				}
				return;
			// From the crawl pose: face left and start the looping crawl of mode 34.
			case 31:
				direction = 1;
				enterState((byte) 34, gw);
				setAnim((byte) 0, 48, true);
				return;
			default:
				break;
		}
	}

	/**
	 * Mirrors pressLeft with the directions swapped.
	 */
	public final void pressRight(long gw)
	{
		if (GameScene.hasCheckpoint)
		{
			return;
		}
		switch (mode)
		{
			case 0:
				switch (direction)
				{
					case 0:
						justEntered = true;
						enterState((byte) 1, gw);
						setAnim((byte) 1, getAnim().pickFrame(2, cooldownFrames[stance]), false);
						actionState = 3;
						break;
					case 1:
						enterState((byte) 15, gw);
						setAnim((byte) 0, climbFrames[stance][weaponID], false);
						return;
					default:
						break;
				}
				return;
			case 1:
				switch (stance)
				{
					case 0:
						enterState((byte) 2, gw);
						setAnim((byte) 0, 1, false);
						break;
					case 1:
						enterState((byte) 4, gw);
						setAnim((byte) 0, 9, false);
						break;
					default:
						break;
				}
				actionState = -1;
				break;
			case 9:
				switch (direction)
				{
					case 0:
						enterState((byte) 5, gw);
						setAnim((byte) 0, pauseFrames[stance], false);
						GameScene.traceRay(getX() + getHitboxX(), getY() + getHitboxY(), 352, getAimDirection(), spritePosition);
						actionState = 3;
						resumeAiming = true;
						break;
					case 1:
						direction = 0;
						GameScene.traceRay(getX() + getHitboxX(), getY() + getHitboxY(), 352, getAimDirection(), spritePosition);
						return;
					default:
						break;
				}
				return;
			case 31:
				direction = 0;
				enterState((byte) 34, gw);
				setAnim((byte) 0, 48, true);
				return;
			default:
				break;
		}
	}

	/**
	 * starts or stops breathing from the oxygen supply
	 */
	public final void toggleOxygen(long gameTime)
	{
		// Only in idle: with the timer stopped and time left, breathing starts through mode 36;
		// otherwise mode 37 plays and the timer is stopped.
		switch (mode)
		{
			case 0:
				if (!bTimerComplete && oxyTimeLeft > 0L)
				{
					enterState((byte) 36, gameTime);
					setAnim((byte) 0, 65, false);
					return;
				}
				GameCanvas.titleSprite.setVariant(0);
				enterState((byte) 37, gameTime);
				setAnim((byte) 0, 66, false);
				stopTimer(gameTime);
				break;
			default:
				break;
		}
	}

	/**
	 * Leaving mode 9 this way also ends aiming, since mode 6 returns to idle.
	 */
	public final void switchWeapon(long gw)
	{
		switch (mode)
		{
			case 0:
			case 9:
				nextSlot();
				enterState((byte) 6, gw);
				setAnim((byte) 0, attackFrames[stance][weaponID], false);
				break;
			default:
				break;
		}
	}

	/**
	 * Only weapon 3 aims. Aiming starts level: fireYPos 0 lies in -9 to 9, aim frame 3, so a
	 * standing player uses frame 11 and muzzle offset {36, -50}.
	 */
	public final void toggleAim(long gw)
	{
		switch (mode)
		{
			case 0:
				if (weaponID == 3)
				{
					fireYPos = 0;
					enterState((byte) 9, gw);
					setAnim((byte) 1, getAnim().pickFrame(0, getFrame()), false);
					GameScene.traceRay(getX() + getHitboxX(), getY() + getHitboxY(), 352, getAimDirection(), spritePosition);
					return;
				}
				break;
			case 9:
				setIdleAnim(gw);
				break;
			default:
				break;
		}
	}

	/**
	 * The fire keys (12 and 4) are cleared on most paths so one press acts once. A running oxygen
	 * timer stops first. In idle, a touched item takes priority, then a step actor with a path
	 * under the player, then the weapon itself.
	 */
	public final void pressFire(long gw)
	{
		if (GameScene.hasCheckpoint)
		{
			GameCanvas.keyDown[12] = false;
			GameCanvas.keyDown[4] = false;
			return;
		}
		if (bTimerComplete)
		{
			stopTimer(gw);
			GameCanvas.titleSprite.setVariant(0);
		}
		switch (mode)
		{
			case 0:
			{
				Actor grabbable;
				if ((grabbable = GameScene.findTouchedItem()) != null)
				{
					GameScene.wasPaused = true;
					GameScene.grabbedItem = grabbable;
					// Both stances take the same path, and stance is forced to standing first.
					switch (stance)
					{
						case 0:
						case 1:
							stance = 0;
							// Same facing as the item: fire is queued through modes 5 and 1, and
							// mode 1 then enters mode 11 and calls startBlock on the item.
							if (direction == grabbable.facing)
							{
								enterState((byte) 5, gw);
								setAnim((byte) 0, pauseFrames[stance], false);
								actionState = 4;
								GameCanvas.keyDown[12] = false;
								GameCanvas.keyDown[4] = false;
								return;
							}
							if (direction == 1 && grabbable.getX() < getX() || direction == 0 && getX() < grabbable.getX())
							{
								enterState((byte) 16, gw);
								setAnim((byte) 0, deathWeaponAnimIDs[weaponID], false);
								GameScene.grabbedItem.startRecover(gw);
								GameCanvas.keyDown[12] = false;
								GameCanvas.keyDown[4] = false;
								return;
							}
							switch (weaponID)
							{
								case 3:
									fireYPos = 0;
									enterState((byte) 9, gw);
									setAnim((byte) 1, getAnim().pickFrame(0, getFrame()), false);
									GameScene.traceRay(getX() + getHitboxX(), getY() + getHitboxY(), 352, getAimDirection(), spritePosition);
									GameCanvas.keyDown[4] = false;
									GameCanvas.keyDown[12] = false;
									return;
								default:
									if (!tryUseWeapon())
									{
										do
										{
											nextSlot();
										}
										while (WeaponCapasityList[weaponID] <= 0 && weaponID != 0);
										enterState((byte) 6, GameScene.getGameTime());
										setAnim((byte) 0, attackFrames[stance][weaponID], false);
									}
									else
									{
										enterState((byte) 10, gw);
										setAnim((byte) 0, blockFrames[stance][weaponID], false);
									}
									return;
							}
						default:
							break;
					}
					return;
				}
				Actor trigger;
				// A step actor reacts only when the player's left-right span lies within its span.
				if ((trigger = GameScene.findStepAt(getX(), getY())) != null && trigger.hasPath()
						&& GameScene.isWithin(getLeft(), getRight(), trigger.getLeft(), trigger.getRight()))
				{
					trigger.startTurnPath();
					GameCanvas.keyDown[12] = false;
					GameCanvas.keyDown[4] = false;
					return;
				}
				switch (weaponID)
				{
					case 3:
						fireYPos = 0;
						enterState((byte) 9, gw);
						setAnim((byte) 1, getAnim().pickFrame(0, getFrame()), false);
						GameScene.traceRay(getX() + getHitboxX(), getY() + getHitboxY(), 352, getAimDirection(), spritePosition);
						GameCanvas.keyDown[12] = false;
						GameCanvas.keyDown[4] = false;
						return;
					default:
						if (tryUseWeapon())
						{
							enterState((byte) 10, gw);
							setAnim((byte) 0, blockFrames[stance][weaponID], false);
							return;
						}
						do
						{
							nextSlot();
						}
						while (WeaponCapasityList[weaponID] <= 0 && weaponID != 0);
						enterState((byte) 6, GameScene.getGameTime());
						setAnim((byte) 0, attackFrames[stance][weaponID], false);
						return;
				}
			}
			case 1:
				// wasPaused is set above when a touched item is stored in grabbedItem; clearing it
				// here makes the item react once.
				if (GameScene.wasPaused)
				{
					GameCanvas.keyDown[12] = false;
					GameCanvas.keyDown[4] = false;
					enterState((byte) 11, gw);
					setAnim((byte) 0, 26, false);
					GameScene.grabbedItem.startBlock(gw);
					GameScene.wasPaused = false;
				}
				actionState = -1;
				break;
			case 9:
				// Aiming: fires with the current aim frame; further shots while fire is held are
				// chained by attack.
				if (tryUseWeapon())
				{
					enterState((byte) 10, gw);
					setAnim((byte) 0, getFrame(), false);
					return;
				}
				do
				{
					nextSlot();
				}
				while (WeaponCapasityList[weaponID] <= 0 && weaponID != 0);
				enterState((byte) 6, GameScene.getGameTime());
				setAnim((byte) 0, attackFrames[stance][weaponID], false);
				return;
			case 19:
				enterState((byte) 20, gw);
				setAnim((byte) 0, 15, false);
				return;
			default:
				break;
		}
	}

	public final void releaseRight(long gw)
	{
		switch (mode)
		{
			case 3:
				switch (direction)
				{
					case 0:
						// If key 3 or 11 is still held the player turns; otherwise walking ends.
						if (!GameCanvas.keyDown[3] && !GameCanvas.keyDown[11])
						{
							enterState((byte) 6, GameScene.getGameTime());
							setAnim((byte) 0, attackFrames[stance][weaponID], false);
							return;
						}
						enterState((byte) 15, gw);
						setAnim((byte) 0, climbFrames[stance][weaponID], false);
						return;
					default:
						enterState((byte) 6, GameScene.getGameTime());
						setAnim((byte) 0, attackFrames[stance][weaponID], false);
						return;
				}
			// Stops crawling and keeps the current frame as the still pose of mode 31.
			case 34:
				enterState((byte) 31, gw);
				setAnim((byte) 1, getAnim().getCurrentFrame(), false);
				return;
			case 39:
				enterState((byte) 6, GameScene.getGameTime());
				setAnim((byte) 0, attackFrames[stance][weaponID], false);
				return;
			default:
				return;
		}
	}

	public final void releaseLeft(long gw)
	{
		switch (mode)
		{
			case 3:
				switch (direction)
				{
					case 1:
						if (!GameCanvas.keyDown[2] && !GameCanvas.keyDown[13])
						{
							enterState((byte) 6, GameScene.getGameTime());
							setAnim((byte) 0, attackFrames[stance][weaponID], false);
							return;
						}
						enterState((byte) 15, gw);
						setAnim((byte) 0, climbFrames[stance][weaponID], false);
						return;
					default:
						enterState((byte) 6, GameScene.getGameTime());
						setAnim((byte) 0, attackFrames[stance][weaponID], false);
						return;
				}
			case 34:
				enterState((byte) 31, gw);
				setAnim((byte) 1, getAnim().getCurrentFrame(), false);
				return;
			case 39:
				enterState((byte) 6, GameScene.getGameTime());
				setAnim((byte) 0, attackFrames[stance][weaponID], false);
				return;
			default:
				return;
		}
	}

	/**
	 * Ends the mode 30 climb and keeps the current frame as the mode 29 pose.
	 */
	public final void releaseUp(long gw)
	{
		switch (mode)
		{
			case 30:
				enterState((byte) 29, gw);
				setAnim((byte) 1, getAnim().getCurrentFrame(), false);
				break;
			default:
				break;
		}
	}

	public final void releaseDown(long gw)
	{
		switch (mode)
		{
			case 30:
				enterState((byte) 29, gw);
				setAnim((byte) 1, getAnim().getCurrentFrame(), false);
				break;
			default:
				break;
		}
	}

	/**
	 * crawling; stops when the crawl space ends in front of the player
	 */
	private final void updateCrawl()
	{
		// Moves 1000 per tick and tests the tile at the front edge and head height;
		// GameScene.faceRight selects which tile codes count as the end of the crawl. At the end,
		// x is set half the current frame's length inside the tile column edge.
		posX += dashSpeeds[direction];
		limitPlayertoScreen();
		int newX;
		switch (direction)
		{
			case 0:
			{
				if (GameScene.faceRight)
				{
					if (!GameScene.isTileCode(getRight(), getTop(), 0, (byte) 0)
							&& !GameScene.isTileCode(getRight(), getTop(), 1, (byte) 10))
					{
						return;
					}
				}
				else
				{
					if (!GameScene.isTileCode(getRight(), getTop(), 1, (byte) 0))
					{
						return;
					}
				}
				enterState((byte) 31, GameScene.getGameTime());
				setAnim((byte) 1, getAnim().getCurrentFrame(), false);
				newX = GameScene.divide(getRight(), GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth
						- (getAnim().animLength(getAnim().getCurrentFrame()) >> 1);
				break;
			}
			case 1:
				if (GameScene.faceRight)
				{
					if (!GameScene.isTileCode(getLeft(), getTop(), 0, (byte) 0)
							&& !GameScene.isTileCode(getLeft(), getTop(), 1, (byte) 10))
					{
						return;
					}
					enterState((byte) 31, GameScene.getGameTime());
					setAnim((byte) 1, getAnim().getCurrentFrame(), false);
					newX = GameScene.divide(getLeft(), GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth
							+ GameCanvas.map.tileWidth
							+ (getAnim().animLength(getAnim().getCurrentFrame()) >> 1);
					break;
				}
				if (GameScene.isTileCode(getLeft(), getTop(), 1, (byte) 0))
				{
					enterState((byte) 31, GameScene.getGameTime());
					setAnim((byte) 1, getAnim().getCurrentFrame(), false);
					newX = GameScene.divide(getLeft(), GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth
							+ GameCanvas.map.tileWidth
							+ (getAnim().animLength(getAnim().getCurrentFrame()) >> 1);
					break;
				}
				return;
			default:
				return;
		}
		setX(newX);
	}

	/**
	 * climbs up to moveTargetY and then crawls
	 */
	private final void updateClimbOut(long gw)
	{
		// Step 0 waits for the entry animation to end, shows the climb frame and turns around;
		// step 1 rises 8000 per tick until the top reaches moveTargetY; step 2 snaps to that
		// height and enters the crawl pose of mode 31.
		switch (subStateID)
		{
			case 0:
				if (justEntered)
				{
					setAnim((byte) 1, getAnim().pickFrame(3, 47), false);
					subStateID++;
					direction = (byte) ((direction + 1) % 2);
					return;
				}
				break;
			case 1:
				if (getTop() <= moveTargetY)
				{
					subStateID++;
					return;
				}
				posY -= 8000;
				return;
			case 2:
				setY(moveTargetY);
				enterState((byte) 31, gw);
				setAnim((byte) 1, getAnim().pickFrame(0, 48), false);
				break;
			default:
				break;
		}
	}

	/**
	 * drops down from a crawl space until landing
	 */
	private final void updateDropDown(long gw)
	{
		// Step 0 waits until draw reports animState of at least 1, then shows the falling frame;
		// step 1 falls 10000 per tick until ground, a grab or a climbable item, then stands in
		// mode 6. Landing on ground also turns the player around.
		switch (subStateID)
		{
			case 0:
				if (animState >= 1)
				{
					setAnim((byte) 1, getAnim().pickFrame(1, 49), false);
					subStateID++;
					return;
				}
				break;
			case 1:
				if (GameScene.isGroundTile(getX(), getY()))
				{
					direction = (byte) ((direction + 1) % 2);
					setY(GameScene.tileQuotient(getY(), GameCanvas.map.tileHeight) * GameCanvas.map.tileHeight);
					stance = 0;
					enterState((byte) 6, gw);
					setAnim((byte) 0, attackFrames[stance][weaponID], false);
					subStateID++;
					return;
				}
				if (!GameScene.tryGrab() && !GameScene.tryClimbItem())
				{
					moveVertical(10000);
					break;
				}
				setY(GameScene.targetY);
				setX(GameScene.targetX);
				stance = 0;
				enterState((byte) 6, gw);
				setAnim((byte) 0, attackFrames[stance][weaponID], false);
				subStateID++;
				return;
			default:
				break;
		}
	}

	/**
	 * @return true when no blocking tile is found in the three tiles upward from (left, top)
	 */
	private static boolean isPathClear(int left, int top)
	{
		// Tests the given point and the two rows above it, one tileHeight apart, against five tile
		// tests.
		for (int k = 0; k < 3; k++)
		{
			if (GameScene.isTileCode(left, top, 0, (byte) 12)
					|| GameScene.isTileCode(left, top, 0, (byte) 2)
					|| GameScene.isTileCode(left, top, 0, (byte) 3)
					|| GameScene.isTileCode(left, top, 1, (byte) 3)
					|| GameScene.isTileCode(left, top, 0, (byte) 1))
			{
				return false;
			}
			top -= GameCanvas.map.tileHeight;
		}
		return true;
	}

	/**
	 * finds a ledge or a climbable item in front of (x, y); out receives its {x, top}
	 */
	private final boolean findSafeSpot(int x, int y, int[] out)
	{
		// Active on-screen map items (state 1, timer above 0) that overlap a 4 by 4 probe at (x,
		// y) come first; their x comes from applyOffset, moved 7 pixels back. Otherwise the row at
		// the player's top and the one above are searched at x for code 3; a code 2 tile 20 pixels
		// behind rejects the spot, and x snaps 7 pixels outside the tile column.
		for (int i = 0; i < GameCanvas.mapItems.length; i++)
		{
			if (GameScene.isOnScreen(GameCanvas.mapItems[i].getLeft(), GameCanvas.mapItems[i].getTop(), GameCanvas.mapItems[i].getWidth(), GameCanvas.mapItems[i].getHeight())
					&& GameCanvas.mapItems[i].state == 1
					&& GameCanvas.mapItems[i].timer > 0
					&& GameScene.overlaps(x, y, 4, 4, GameCanvas.mapItems[i].getLeft(), GameCanvas.mapItems[i].getTop(), GameCanvas.mapItems[i].getWidth(), GameCanvas.mapItems[i].getHeight()))
			{
				out[0] = GameScene.applyOffset(direction, GameCanvas.mapItems[i].getX(), GameCanvas.mapItems[i].getWidth());
				switch (direction)
				{
					case 0:
						out[0] -= 7;
						break;
					case 1:
						out[0] += 7;
						break;
					default:
						break;
				}
				out[1] = GameCanvas.mapItems[i].getTop();
				return true;
			}
		}
		int k = getTop();
		for (int l = 0; l < 2; l++)
		{
			if (!GameScene.isTileCode(x, k, 1, (byte) 3) && !GameScene.isTileCode(x, k, 0, (byte) 3))
			{
				k -= GameCanvas.map.tileHeight;
				continue;
			}
			switch (direction)
			{
				case 1:
					if (!GameScene.isTileCode(x + 20, k, 0, (byte) 2))
					{
						out[0] = GameScene.divide(x, GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth + 7 + GameCanvas.map.tileWidth;
						break;
					}
					return false;
				default:
					if (!GameScene.isTileCode(x - 20, k, 0, (byte) 2))
					{
						out[0] = GameScene.divide(x, GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth - 7;
						break;
					}
					return false;
			}
			out[1] = GameScene.tileQuotient(k, GameCanvas.map.tileHeight) * GameCanvas.map.tileHeight;
			return true;
		}
		return false;
	}

	/**
	 * @param immediate true to hang on the ledge at once, false to play the pull-up move
	 */
	private final boolean tryLaunch(long gw, boolean immediate)
	{
		// Probes 2 pixels past the facing edge, 2 above mid-height. Both outcomes hang the player
		// 47 below the spot's top: immediate goes straight to mode 22, otherwise mode 21 animates
		// over 200 ms and then slides for 50 ms.
		int[] defaultOut = new int[2];
		boolean found;
		switch (direction)
		{
			case 0:
				found = findSafeSpot(getRight() + 2, getTop() + (getHeight() >> 1) - 2, defaultOut);
				break;
			case 1:
				found = findSafeSpot(getLeft() - 2, getTop() + (getHeight() >> 1) - 2, defaultOut);
				break;
			default:
				found = false;
				break;
		}
		if (found)
		{
			if (immediate)
			{
				setX(defaultOut[0]);
				setY(defaultOut[1] + 47);
				enterState((byte) 22, gw);
				setAnim((byte) 0, 7, false);
			}
			else
			{
				moveStartX = getX();
				moveStartY = getY();
				moveTargetX = defaultOut[0];
				moveTargetY = defaultOut[1] + 47;
				moveDuration = 200;
				bJumpAttack = false;
				enterState((byte) 21, gw);
				setAnim((byte) 1, framesOrder[0], false);
			}
		}
		return found;
	}

	/**
	 * aiming frame for the current angle and stance
	 */
	private final int getFrame()
	{
		// Splits -63..63 into seven ranges 18 wide starting at -63, so fireYPos 10 lies in 9 to 27
		// and gives aim frame 4; standing then uses frame 8 + 4 = 12. At exactly 63 no range
		// matches, and frame keeps its previous value.
		int rangeMin = -63;
		int rangeMax = -45;
		for (int frameIndex = 0; frameIndex < 7; frameIndex++)
		{
			if (fireYPos >= rangeMin && fireYPos < rangeMax)
			{
				frame = frameIndex;
				break;
			}
			rangeMin = rangeMax;
			rangeMax += 18;
		}
		return ladderFrames[stance] + frame;
	}

	/**
	 * climbing down; lands on the floor or on an item
	 */
	private final void updateDescend(long gw)
	{
		// Airborne, it falls 10000 per tick; a grabbable actor at the feet in state 10 gets tick
		// with its negated timer and the fall goes on, while any other actor becomes the floor. On
		// ground the first tick snaps to the row and restarts mode 24 for the landing; bJumpAttack
		// keeps that from repeating.
		if (GameScene.isGroundTile(getX(), getY()))
		{
			if (!bJumpAttack)
			{
				setY(GameScene.tileQuotient(getY(), GameCanvas.map.tileHeight) * GameCanvas.map.tileHeight);
				enterState((byte) 24, gw);
				setAnim((byte) 0, 10, false);
				bJumpAttack = true;
			}
		}
		else
		{
			moveVertical(10000);
			Actor item;
			if ((item = GameScene.findGrabbableAt(getX(), getY(), 1, 1)) != null)
			{
				switch (item.state)
				{
					case 10:
						item.tick((byte) -item.timer);
						return;
					default:
						setY(item.getTop());
						stance = 0;
						enterState((byte) 6, gw);
						setAnim((byte) 0, attackFrames[stance][weaponID], false);
						break;
				}
			}
		}
	}

	/**
	 * pull-up animation, then moves to the ledge by linear interpolation
	 */
	private final void updateLedgeClimb()
	{
		// First steps through framesOrder over moveDuration ms; when the last frame is reached it
		// starts a 50 ms linear slide from moveStart to moveTarget. Setting justEntered at the end
		// lets updateAction move on to mode 22.
		long elapsed = GameScene.getGameTime() - timeStamp;
		frame = framesOrder[GameScene.lerp(0, 4, elapsed, moveDuration)];
		setAnim((byte) 1, frame, false);
		if (frame == framesOrder[4])
		{
			if (!bJumpAttack)
			{
				moveTimeLimit = 50L;
				moveStartTime = GameScene.getGameTime();
				bJumpAttack = true;
				return;
			}
			setX(GameScene.lerp(moveStartX, moveTargetX, GameScene.getGameTime() - moveStartTime, moveTimeLimit));
			setY(GameScene.lerp(moveStartY, moveTargetY, GameScene.getGameTime() - moveStartTime, moveTimeLimit));
			if (GameScene.getGameTime() - moveStartTime >= moveTimeLimit)
			{
				justEntered = true;
			}
		}
	}

	/**
	 * Rising, the offset drops by 3125 each tick from 0: on the 11th tick it is -31250, after
	 * which jumpCounter is -1607 and the fall begins, adding 3750 per tick so the descent is
	 * faster. A blocked new height skips the vertical move but the counter keeps going; the player
	 * drifts 5000 per tick while the front is clear.
	 */
	private final void updateJump(long gw)
	{
		int offset;
		if (jumpRising)
		{
			setAnim((byte) 1, getAnim().pickFrame(1, 12), false);
			offset = jumpCounter - jumpBase;
			jumpCounter -= 3125;
			if (jumpCounter < 0)
			{
				jumpRising = false;
			}
		}
		else
		{
			jumpCounter += 3750;
			setAnim((byte) 1, getAnim().pickFrame(2, 12), false);
			offset = jumpCounter - jumpBase;
		}
		// The height test uses the new y in pixels (shifted right by 10) minus 3.
		if (isPathClear(getX(), (jumpStartY + offset >> 10) - 3))
		{
			prevPosY = posY;
			posY = jumpStartY + offset;
		}
		switch (direction)
		{
			case 0:
				if (isPathClear(getRight() + 2, getY()))
				{
					posX += 5000;
				}
				break;
			case 1:
				if (isPathClear(getLeft() - 2, getY()))
				{
					posX -= 5000;
				}
				break;
			default:
				break;
		}
		limitPlayertoScreen();
		if (!jumpRising)
		{
			// Only while falling: a ledge ahead is grabbed at once; failing that a grab or
			// climbable item, then ground 2 pixels below, each ending through mode 7.
			if (tryLaunch(gw, true))
			{
				return;
			}
			if (GameScene.tryGrab() || GameScene.tryClimbItem())
			{
				setY(GameScene.targetY);
				setX(GameScene.targetX);
				enterState((byte) 7, gw);
				setAnim((byte) 0, walkWeaponAnimIDs[weaponID], false);
				return;
			}
			if (GameScene.isGroundTile(getX(), getY() + 2))
			{
				setY(GameScene.tileQuotient(getY() + 2, GameCanvas.map.tileHeight) * GameCanvas.map.tileHeight);
				enterState((byte) 7, gw);
				setAnim((byte) 0, walkWeaponAnimIDs[weaponID], false);
			}
		}
	}

	/**
	 * updateJump reads these every tick of mode 35, so pressUp calls this right after entering
	 * that mode.
	 */
	private final void startJump()
	{
		jumpBase = 32768;
		jumpCounter = jumpBase;
		jumpStartY = posY;
		jumpRising = true;
	}

	/**
	 * Modes 9 and 10 use hudSprite for aim frames, all others titleSprite. Because the choice
	 * depends on mode, callers enter the new mode before calling getAnim() for pickFrame.
	 */
	private Sprite getAnim()
	{
		switch (mode)
		{
			case 9:
			case 10:
				return GameCanvas.hudSprite;
			default:
				return GameCanvas.titleSprite;
		}
	}

	/**
	 * Elapsed time is measured from the inherited timeStamp. In render mode 0 the unmirrored path
	 * sets justEntered when animate returns -1, the end signal most updateAction cases wait for,
	 * while the mirrored path only stores animState. Render modes 1 and 2 draw a fixed frame or
	 * pose.
	 */
	public final void draw(Graphics g, long gw, int camH, int camV)
	{
		long elapsed = gw - timeStamp;
		Sprite sprite = getAnim();
		// Clips to the 352-wide play area starting at topBarY, viewHeight tall.
		g.setClip(0, GameScene.topBarY, 352, GameScene.viewHeight);
		switch (renderMode)
		{
			case 0:
				if (mirrored)
				{
					animState = sprite.animate(g, animId, elapsed, getX() - camH, getY() - camV, direction, mirrored);
					return;
				}
				animState = sprite.animate(g, animId, elapsed, getX() - camH, getY() - camV, direction, mirrored);
				if (animState == -1)
				{
					justEntered = true;
					return;
				}
				break;
			case 1:
				sprite.drawFrame(g, animId, getX() - camH, getY() - camV, direction);
				return;
			case 2:
				sprite.drawPose(g, animId, getX() - camH, getY() - camV, direction);
				return;
			default:
				System.out.println("INVALID RENDER CONTENT");
				break;
		}
	}
}
