/*
 * Runs one level of the game: a cutscene overlay with a sliding portrait and paged text, then
 * gameplay that reads keys, ticks the shared player, the map items and a pool of ten bullets, and
 * paints a tile-scrolled world with a top HUD and a bottom bar. update drives a small state
 * machine, with state 1 running the cutscene through updateTransition and state 2 running gameplay
 * through updatePlayerInput and updateGame. paint follows the same states and draws nothing until
 * the first gameplay update has run resetView. Much of the state is static and shared through
 * GameCanvas: the item array, key flags, score and the fixed-point camera. loadLevel positions the
 * player, camera and offscreen tile ring from startX, startY and the loaded map, so those must be
 * set first.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import z.playw.alexa.GameMIDlet;

public final class GameScene{
	public static byte hudPadding = 10;
 
	public static byte topBarHeight = 27;
 
	public static byte bottomBarHeight = 20;
 
	public static final int topBarSpacing = topBarHeight;
 
	public static final int topBarGap = topBarHeight;
 
	/**
	 * topBarY (28) and bottomBarY (21) are one pixel taller than their bars; the world clip starts
	 * at topBarY.
	 */
	public static byte topBarY = (byte)(topBarHeight + 1);
 
	public static byte bottomBarY = (byte)(bottomBarHeight + 1);
 

	/**
	 * Height of the world viewport between the bars on the 416-pixel-tall screen: 416 - 28 - 21 =
	 * 367.
	 */
	public static final int viewHeight = 416 - topBarY - bottomBarY;

	/**
	 * exitRequested ends cutscene phase 2. confirmPending marks that the exit came from the skip
	 * key, so phase 3 jumps straight to the closing curtain instead of advancing the script.
	 */
	private boolean exitRequested, confirmPending;
	/**
	 * Cutscene phase, 0 to 4: curtains close, portrait slides in, text shows, portrait slides out,
	 * curtains open.
	 */
	private byte transitionPhase;
	/**
	 * Height in pixels of each curtain bar, from 0 to 80.
	 */
	private byte curtainHeight;
	/**
	 * Wall-clock start of the current cutscene phase; each phase measures its elapsed time from
	 * here.
	 */
	private long phaseStartTime;     
	/**
	 * Index into GameCanvas.strings for the cutscene text; setMessageIndex stores 78 plus its
	 * argument.
	 */
	private static byte messageIndex = 77;
	public static boolean showHint = false;
	public static boolean unlockedA = false, unlockedB = false;
	/**
	 * When set by startScript, the cutscene plays frameSequences[scriptIndex] step by step;
	 * scriptStep is the current step and scriptFrame the portrait animation for it.
	 */
	private static boolean scriptActive;
	private static byte scriptIndex,
						scriptStep,
						scriptFrame;
	/**
	 * Side the portrait enters from: 0 draws it slideOffset pixels from the left, 1 draws it that
	 * far in from the right edge at 352.
	 */
	private static byte direction;
	/**
	 * How far the portrait has slid in, from 0 to 40 pixels.
	 */
	private int slideOffset;
	/**
	 * Scene mode read by update and paint: 0 does nothing, 1 runs the cutscene, 2 runs gameplay.
	 */
	public byte state;				
	/**
	 * True only in cutscene phase 2, the one phase in which handleInput consumes keys.
	 */
	private boolean moveReady;
	/**
	 * World bounds for camera clamping; setPlayerStart sets the minimums to 0 and the maximums to
	 * the map size in pixels.
	 */
	private static int viewMinX, viewMinY, worldWidth, worldHeight;
	/**
	 * Ring-buffer origin of the offscreen tile image: the slot row and column that hold the
	 * top-left visible tile.
	 */
	private int tileRow, tileCol;
	/**
	 * Map tile under the camera when the offscreen image was last brought up to date; setFacing
	 * compares the current camera tile against it.
	 */
	private int scrollOriginCol, scrollOriginRow;
	/**
	 * Camera position with 10 fractional bits, and the whole-pixel target it eases toward.
	 */
	private static int cameraXFixed, cameraYFixed, cameraTargetX, cameraTargetY;
	/**
	 * Viewport size and the fractions of it that focusCamera uses to place the player; setupView
	 * fills them.
	 */
	private static int viewWidth, viewHeightFull, halfViewHeight, twoThirdsWidth, thirdWidth, thirdHeight, halfViewCenter;
	/**
	 * Pulse-trace state: waveAngle is the trace head's x with 10 fractional bits, waveStep its
	 * advance per update, waveAmp the spike height and waveY the current y.
	 */
	private int waveAngle, waveY, waveStep, waveAmp;
	/**
	 * One hit effect at a time: setEffect records its place, start and kind, and drawEffect hides
	 * it once its animation ends.
	 */
	private byte effectKind;
	private boolean effectVisible;
	private long effectStart;
	private int effectX, effectY;	
	public static Player player;
	/**
	 * Cleared by the first updateGame call after resetView; until then paint draws nothing.
	 */
	private boolean needsInit = true;
	/**
	 * World point of the player's hitbox, kept for drawing the aim line.
	 */
	private int hudX, hudY;
	 
	/**
	 * Fixed pool of ten bullets; bulletList hands out free ones and is walked from head through
	 * next to update and draw them.
	 */
	private Bullet[] bullets;		 
	private BulletList bulletList;	 
	public static boolean faceRight, hasCheckpoint;
	/**
	 * Game clock in milliseconds, the sum of the dt values passed to updateGame; invulnerability,
	 * messages, effects and item timers compare against it.
	 */
	private static long gameTime;
	public static boolean invulnerable;
	/**
	 * Start of the current invulnerable spell, which lasts 3000 ms of gameTime.
	 */
	private static long invulnerableSince;
	/**
	 * Banner text and its start time; it is cleared once 2000 ms of gameTime have passed.
	 */
	private String message; 
	private long messageStart;
	private boolean showMessage;
	/**
	 * Outputs of tryGrab, tryClimbItem and checkGroundAhead: the item caught and the point the
	 * player should move to.
	 */
	public static Actor grabbedItem;
	public static int targetX, targetY;
	public static boolean wasPaused;
	/**
	 * Set together with the level-end message; it blocks player input and makes updateGame call
	 * saveProgress when the message expires.
	 */
	private boolean messagePending;
	/**
	 * One-shot requests read by processFlags each update: 0 shows the end message, 2 and 4 start a
	 * cutscene, 1 and 3 are only cleared.
	 */
	public static boolean[] inputFlags = new boolean[5];
	/**
	 * Dirty flags for HUD parts, so paint redraws each part only when it is flagged.
	 */
	public static boolean redrawHud = true, redrawBar = true, redrawTimer = true, redrawStatus = true;
 
	public static int startX,startY;
	/**
	 * Counts hits taken through triggerInvulnerability since loadLevel; getDifficultyBonus turns
	 * it into a score bonus.
	 */
	public static byte difficultyLevel = 0;
	public static boolean hasShield = false;
	/**
	 * Ring slots computed by moveTiles, the new origin and the previous one; the scroll methods
	 * use them to pick which slots to redraw.
	 */
	public int wrappedRow, wrappedCol, prevRow, prevCol;
	/**
	 * The player is static and shared, so only the first scene creates it; each scene gets its own
	 * bullet pool.
	 */
	public GameScene(){
		initPlayer();
	}

	/**
	 * Adds 250 to the level-end score only when no shield is held.
	 */
	public static final int getShieldBonus(){
		if(hasShield)
			return 0;
		else
			return 250;
	}
	/**
	 * Life bonus: exactly 100 gives 100, 66 to 99 give 50, 33 to 65 give 25, and anything lower,
	 * or no player, gives 0.
	 */
	public static final int getLifeBonus(){
		if(player == null)
			return 0;
		if(player.life == 100)
			return 100;
		else if(player.life >= 66)
			return 50;
		else if(player.life < 66 && player.life >= 33)
			return 25;
		return 0;
	}
	/**
	 * Each hit raises difficultyLevel, so no hits earn 100, one hit costs 25, two cost 60 and
	 * three or more cost 100.
	 */
	public static final int getDifficultyBonus(){
		switch(difficultyLevel){
		case 0:
			return 100;
		case 1:
			return -25;
		case 2:
			return -60;
		}
		return -100;
	}
	/**
	 * Level-end score is 500 plus the three bonuses; with no hits, full life and no shield that is
	 * 500 + 100 + 100 + 250 = 950.
	 */
	private static void addBonuses(){
		GameCanvas.score += 500;
		GameCanvas.score += getDifficultyBonus();
		GameCanvas.score += getLifeBonus();
		GameCanvas.score += getShieldBonus();
	}
	private static void resetFlags(){
		redrawHud = redrawBar = redrawTimer = redrawStatus = true;
	}
	/**
	 * Cutscene strings begin at index 78. Script steps pass frameOffsets[script] + step, so script
	 * 2, step 1 reads string 78 + 20 + 1 = 99.
	 */
	public static final void setMessageIndex(byte i){
		messageIndex = (byte)(78 + i);
	}
	/**
	 * Puts the pulse-trace head back at x 240 with its slowest speed and its full spike height.
	 */
	private final void resetLayout(){   
		waveAngle = 240 * 1024;
		waveStep = 800;
		waveAmp = 6;
	}
	/**
	 * Hands the current cutscene string to the font as a paged title box 72 pixels tall starting
	 * at y 2. The text keeps clear of the portrait's side: it starts after spaceX when the
	 * portrait is on the left (direction 0) and at x 2 when it is on the right. Both boxes are 352
	 * - spaceX wide.
	 */
	private static void drawMessage(long ticks){
		final int spaceX = 40 +(GameCanvas.portraitSprite.animLength(0) >> 1) + 2;
		GameCanvas.font.setStartTime(ticks);
		switch(direction){
		case 0:
			GameCanvas.font.setTitle(GameCanvas.strings[messageIndex], spaceX, 2, 352 - spaceX, 72, 20);
		break;
		case 1:
			GameCanvas.font.setTitle(GameCanvas.strings[messageIndex], 2, 2, 352 - spaceX, 72, 20);
		break;
		}
	}

	private void initPlayer() {
		if(player == null)
			player = new Player();
		initBullets();
	}
	/**
	 * Builds the pool once; a second call leaves the existing bullets alone.
	 */
	private void initBullets() {					 
		if (bullets == null) {						 
			bullets = new Bullet[10];				 
			for (int i = 0; i < 10; i++) {			 
				bullets[i] = new Bullet();			 
			}										 
			bulletList = new BulletList(bullets);	 
		}											 
	}												 
	/**
	 * Passes each inactive bullet to bulletList.remove.
	 */
	private void updateBullets() {
		for (GameObject b = bulletList.head; b != null; b = b.next) {
			if(!b.active)
				updateBullet((Bullet)b);
		}
	}
	private void updateBullet(Bullet b) {
		bulletList.remove(b);
	}
	/**
	 * Sets the world bounds from the map size; for example, 100 columns of 16-pixel tiles give a
	 * world width of 1600. The start position itself comes from startX and startY.
	 */
	public static void setPlayerStart(int dx,int dy,byte tileW,byte tileH){
		viewMinX = viewMinY = 0;
		worldWidth = dx * tileW;
		worldHeight = dy * tileH;
	}

	/**
	 * Switches the scene to the cutscene and rewinds it to phase 0. Without an earlier
	 * startScript, the cutscene is a single page with portrait animation 9 entering from the right
	 * edge. In player modes 2 and 3 the player is also put into state 39 with animation 51.
	 */
	private void startLevel(){
		state = 1;
		phaseStartTime = System.currentTimeMillis();
		transitionPhase = 0;
		moveReady = false;
		exitRequested = false;
		if(!scriptActive){
			scriptFrame = 9;
			direction = 1;
		}
		switch(player.mode){
			case 2:
			case 3:
				player.enterState((byte)39,gameTime);
				player.setAnim((byte)0,51,true);
			break;
		}
	}
	 
	/**
	 * Runs only while the text page is up. It clears the direction, pause and fire keys so that
	 * presses made during the cutscene do not reach gameplay. The key in slot 5 skips the rest of
	 * the cutscene, and the fire keys call the font's reset with the current time while text
	 * shows.
	 */
	private void handleInput(){
		if(moveReady){
			if(GameCanvas.keyDown[0] || GameCanvas.keyDown[9]){
				GameCanvas.keyDown[0] = false;
				GameCanvas.keyDown[9] = false;
			}else if(GameCanvas.keyDown[1] || GameCanvas.keyDown[15]){
				GameCanvas.keyDown[1] = false;
				GameCanvas.keyDown[15] = false;
			}
			if(GameCanvas.keyDown[6]){
				GameCanvas.keyDown[6] = false;
			}
			if(GameCanvas.keyDown[5]){
				confirmPending = true;
				exitRequested = true;
				GameCanvas.keyDown[5] = false;
			}
			if(GameCanvas.keyDown[12] || GameCanvas.keyDown[4]){
				if(transitionPhase == 2)
					GameCanvas.font.reset(System.currentTimeMillis());
				GameCanvas.keyDown[12] = false;
				GameCanvas.keyDown[4] = false;
			}
		}
	}
	 
	/**
	 * Ignored while the level-end message is pending. Each axis is checked on its own, and the
	 * first listed key wins that axis. Fire is not cleared, so it is sent again each update while
	 * held. The keys in slots 6, 17, 18 and 7 are one-shot and cleared after use, and only one of
	 * fire or these runs per update.
	 */
	private void updatePlayerInput() {
		if(messagePending)
			return;
		if(GameCanvas.keyDown[2] || GameCanvas.keyDown[13])
			player.pressRight(gameTime);
		else if(GameCanvas.keyDown[3] || GameCanvas.keyDown[11])
			player.pressLeft(gameTime);
		if(GameCanvas.keyDown[0] || GameCanvas.keyDown[9])
			player.pressUp(gameTime);
		else if(GameCanvas.keyDown[1] || GameCanvas.keyDown[15])
			player.pressDown(gameTime);
		if(GameCanvas.keyDown[12] || GameCanvas.keyDown[4]){
			player.pressFire(gameTime);
			redrawHud = true;
		}else if(GameCanvas.keyDown[6] && player.mode != 40 && player.mode != 41){
			showPauseMenu();
			GameCanvas.keyDown[6] = false;
		}else if(GameCanvas.keyDown[17]){
			player.toggleOxygen(gameTime);
			GameCanvas.keyDown[17] = false;
		}else if(GameCanvas.keyDown[18]){
			player.switchWeapon(gameTime);
			GameCanvas.keyDown[18] = false;
		}else if(GameCanvas.keyDown[7]){
			player.toggleAim(gameTime);
			GameCanvas.keyDown[7] = false;
		}
	}
	 
	/**
	 * Blocks inside Dialog.runScreen. Result 0 repaints the whole HUD, 1 does nothing more and 2
	 * leaves to the menu.
	 */
	private void showPauseMenu(){
		switch(Dialog.runScreen(5, 6, null, "PAUSE".toCharArray(), GameCanvas.font, GameMIDlet.display, 1)){
		case 0:
			redrawBar = redrawTimer = redrawStatus = redrawHud = true;
			break;
		case 1:
			break;
		case 2:
			exitToMenu();
			break;
		}
	}
	 
	/**
	 * Drives the cutscene from wall-clock time. For example, 250 ms into phase 0 the curtains are
	 * lerp(0, 80, 250, 500) = 40 pixels tall. Each finishing phase resets phaseStartTime, so the
	 * next phase starts from zero elapsed time.
	 */
	private void updateTransition(){
		long elapsed = System.currentTimeMillis() - phaseStartTime;
		// Marks the bottom bar and HUD dirty on every step so they are redrawn beneath the moving
		// curtains.
		redrawStatus = true;redrawHud = true;
		switch(transitionPhase){
		case 0:
			if(elapsed > 500){
				phaseStartTime = System.currentTimeMillis();
				transitionPhase = 1;
				moveReady = false;
				// The title is set again on entering phases 1 and 2, so its text timing starts
				// with the new phase.
				drawMessage(System.currentTimeMillis());
				curtainHeight = (byte)80;
			}else
				curtainHeight = (byte)lerp(0,80,elapsed,500);
			break;
		case 1:
			if(elapsed > 250){
				phaseStartTime = System.currentTimeMillis();
				transitionPhase = 2;
				moveReady = true;
				drawMessage(System.currentTimeMillis());
				slideOffset = 40;
			}else
				slideOffset = lerp(0,40,elapsed,250);
			break;
		case 2:
			// Set by the skip key, or by drawCutscene when the font runs out of pages.
			if(exitRequested){
				phaseStartTime = System.currentTimeMillis();
				transitionPhase = 3;
				moveReady = false;
				exitRequested = false;
			}else handleInput();
			break;
		case 3:
			if(elapsed > 250){
				// A skip jumps straight to the closing phase. Otherwise a script advances to its
				// next step if one is left, going back to phase 1 with the new portrait and text.
				if(!confirmPending){
					if(scriptActive){
						if(scriptStep < frameSequences[scriptIndex].length - 1){
							scriptStep++;
							scriptFrame = frameSequences[scriptIndex][scriptStep];
							setMessageIndex((byte)(frameOffsets[scriptIndex] + scriptStep));
							// The portrait swaps sides only when the new frame differs from the
							// previous one.
							if(frameSequences[scriptIndex][scriptStep - 1] != frameSequences[scriptIndex][scriptStep])
								direction = (byte)((direction + 1) % 2);
							phaseStartTime = System.currentTimeMillis();
							transitionPhase = 1;
							moveReady = false;
						}else{
							transitionPhase = 4;
							phaseStartTime = System.currentTimeMillis();
						}
					}else{
						transitionPhase = 4;
						phaseStartTime = System.currentTimeMillis();
					}
				}else{
					confirmPending = false;
					transitionPhase = 4;
					phaseStartTime = System.currentTimeMillis();
				}
				slideOffset = 0;
			}else
				slideOffset = lerp(40,0,elapsed,250);
			break;
		// Curtains open. At the end, gameplay resumes, level 7 scripts 3 and 4 set their unlock
		// flags, and triggerEndAction sends a release for the player's facing direction.
		case 4:
			if(elapsed > 500){
				state = 2;
				scriptActive = false;
				if(GameCanvas.levelIndex == 7){
					switch(scriptIndex){
					case 3:
						unlockedA = true;
						break;
					case 4:
						GameCanvas.cheatUnlocked[1] = unlockedB = true;
						break;
					}
				}
				curtainHeight = 0;
				triggerEndAction();
			}else
				curtainHeight = (byte)lerp(80,0,elapsed,500);
			break;
		} 
	}
	 
	/**
	 * Per-frame entry. dt reaches gameTime only during gameplay, so the game clock stands still
	 * during cutscenes.
	 */
	public final void update(long dt){
		switch(state){
		case 0:
			break;
		case 1: 
			updateTransition();
			break;
		case 2: 
			updatePlayerInput();
			updateGame(dt);
			break;
		}
	}
	/**
	 * One gameplay step. The first call after loadLevel rebuilds the view. In player mode 41 the
	 * step only waits until 4000 ms of gameTime have passed since the player's timestamp and then
	 * handles the death. Otherwise it runs in this order: player, item contacts, pulse trace,
	 * bullets, items, hazard check, flags, message expiry, and finally pruning of inactive
	 * bullets.
	 */
	private void updateGame(long dt){
		if(needsInit){
			resetView();
			needsInit = false;
		}
		gameTime += dt;
		switch(player.mode){
		case 41:
			if(gameTime - player.timeStamp > 4000)
				handleDeath();
		return;
		}
		player.tick(gameTime);
		checkItemContacts();
		updateWave();
		updateActiveBullets();
		updateSprites(gameTime);
		// A hazard hit starts 3000 ms of invulnerability and raises difficultyLevel; further hits
		// do not restart it, and spawner items are polled while it lasts.
		if(checkDanger() && !invulnerable){
			triggerInvulnerability();
			checkItemSpawns();
		}
		if(invulnerable){
			checkItemSpawns();
			if(gameTime - invulnerableSince > 3000)
				invulnerable = false;
		}
		processFlags();
		// messageStart is compared even when no message is showing, which keeps the banner
		// cleared.
		if(gameTime - messageStart > 2000){
			if(messagePending){
				saveProgress();
				messagePending = false;
			}
			showMessage = false;
			message = null;
		}
		updateBullets();
	}
	/**
	 * Level complete. Unlocks the next level when this was the highest unlocked one below 7.
	 * Bonuses are added before score is copied into pendingBonus, so pendingBonus includes them.
	 * The play time is reported through NetTask, then the game is saved and moves to screen 12.
	 */
	private final void saveProgress(){
		if(GameCanvas.levelIndex == GameCanvas.unlockedLevels - 1 && GameCanvas.levelIndex < 7)
			GameCanvas.unlockedLevels++;
		addBonuses();
		NetTask.setMode(GameCanvas.gameTime,0,0,0);
		 
		GameCanvas.gameTime = 0;
				 
		GameCanvas.pendingBonus = GameCanvas.score;
		GameCanvas.nextState = 12;
		GameCanvas.nextMode = 1;
		GameCanvas.saveGame();
		GameCanvas.screen = 12;
		GameCanvas.showLevelTitle();
		GameCanvas.startMenu();
	}
	/**
	 * Prepares the current level. mapItems is dropped before triggerPressure, so the old array can
	 * be collected during the pause, and then reloaded from the level's items file. Levels 2 and 7
	 * add one skill-39 item each. The player, HUD flags, pulse trace and per-level flags are
	 * reset, and the camera and offscreen tiles are built around startX and startY.
	 */
	public final void loadLevel(){
		needsInit = true;
		GameCanvas.mapItems = null;
		triggerPressure();
		GameCanvas.mapItems = MapData.loadItems("level" + GameCanvas.levelIndex + ".map" + ".items");  
		switch(GameCanvas.levelIndex){
		case 2:
			spawnItem(1000,100,(byte)39,(byte)1);
		break;
		case 7:
			spawnItem(1581,200,(byte)39,(byte)1);
			break;
		}
		player.reset();
		player.respawn(startX, startY);
		resetFlags();
		resetLayout();
		difficultyLevel = 0;
		invulnerable = false;
		hasShield = false;
		exitRequested = false;
		showHint = false;
		unlockedA = false;
		confirmPending = messagePending = false;
		hasCheckpoint = false;
		setupView(startX,startY,352,viewHeight);
		resetTileCursor();
	}
	private void restartLevel(){
		loadLevel();
		NetTask.setMode(0,1,0,0);
	}
	/**
	 * Reports play time, then costs a life. With lives left, a dialog offers a choice: 1 restarts
	 * the level, 2 falls through to a full reset, and anything else returns. With no lives left
	 * the dialog is skipped and resetGame runs.
	 */
	private final void handleDeath(){
		NetTask.setMode(GameCanvas.gameTime,0,0,0);
		 
		GameCanvas.gameTime = 0;
				 
		GameCanvas.pendingBonus = GameCanvas.score;
		GameCanvas.lives -= 1;
		if(GameCanvas.lives > 0)
		switch(Dialog.runScreen(1, 3,GameCanvas.strings[77].toCharArray(), "".toCharArray(), GameCanvas.font, GameMIDlet.display, 3)){
		case 1:
			restartLevel();
		return;
		case 2:
		break;
		default:
		return;
		}
		resetGame();
	}
	/**
	 * Starts a new game from level 0 with 3 lives and a score of 0, saves it and returns to menu
	 * state 10.
	 */
	private static void resetGame(){
		GameCanvas.score = 0;
		GameCanvas.levelIndex = 0;                  
		GameCanvas.lives = 3;
		GameCanvas.saveGame();
		GameCanvas.nextState = 10;
		GameCanvas.nextMode = 1;
		GameCanvas.startMenu();
	}
	/**
	 * Saves without the level-end bonuses and goes to menu state 0.
	 */
	private static void exitToMenu(){
		NetTask.setMode(GameCanvas.gameTime,0,0,0);
		 
		GameCanvas.gameTime = 0;
				 
		GameCanvas.nextState = 0;
		GameCanvas.nextMode = 1;
		GameCanvas.saveGame();
		GameCanvas.startMenu();
	}
	/**
	 * Each flag is cleared once handled, so it acts a single time. Flag 0 shows string 72 and
	 * marks the message pending, which leads to saveProgress 2000 ms later.
	 */
	private final void processFlags(){
		if(inputFlags[1]){
			inputFlags[1] = false;
		}
		if(inputFlags[4]){
			startLevel();
			inputFlags[4] = false;
		}
		if(inputFlags[0]){
			message = GameCanvas.strings[72];
			messageStart = gameTime;
			showMessage = messagePending = true;
			inputFlags[0] = false;
		}
		if(inputFlags[3]){
			inputFlags[3] = false;
		}
		if(inputFlags[2]){
			startLevel();
			inputFlags[2] = false;
		}
	}
	/**
	 * Direction 0 releases right, direction 1 releases left, and other values release nothing.
	 */
	private static void triggerEndAction(){
		switch(player.direction){
		case 0:
			player.releaseRight(gameTime);
			break;
		case 1:
			player.releaseLeft(gameTime);
			break;
		}
	}
	/**
	 * Runs once per level from updateGame. Item timers are set to the current gameTime, and the
	 * player, camera and offscreen tiles go back to the start point.
	 */
	private final void resetView(){
		updateItemTimers(gameTime);
		setPlayerStartX();
		setupView(startX,startY,352,viewHeight);
		resetTileCursor();
	}
	private static void setPlayerStartX(){
		player.setX(startX);
		player.setY(startY);
	}
	/**
	 * On-screen items in state 0 with action 10 spawn one skill-37 item at their position and move
	 * to action 11, which stops them spawning again here. The new item gets mode 1 when the
	 * spawner is right of the player, else 0.
	 */
	private static final void checkItemSpawns(){
		for(int i = 0;i < GameCanvas.mapItems.length;i++){
			if(GameCanvas.mapItems[i].state == 0){
				if(isOnScreen(GameCanvas.mapItems[i].getLeft(),GameCanvas.mapItems[i].getTop(),GameCanvas.mapItems[i].getWidth(),
						GameCanvas.mapItems[i].getHeight()))
						switch(GameCanvas.mapItems[i].action){
				case 10:
					GameCanvas.mapItems[i].action = 11;
					spawnItem(GameCanvas.mapItems[i].getX(),GameCanvas.mapItems[i].getY(),(byte)37,(byte)((GameCanvas.mapItems[i].getX() > player.getX()) ? 1 : 0));
					break;
					}
			}
		}
	}
	/**
	 * Appends a new Actor by copying mapItems into an array one longer, so each call copies the
	 * whole array. The item's kind, range and delay follow the level: levels 0-1 give 0, 10 and
	 * 3000; levels 2-4 give 2, 20 and 2500; later levels give 1, 40 and 2000. It gets a one-point
	 * path at the spawn position, and its timestamp is the current gameTime.
	 */
	public static final void spawnItem(int x,int y,byte skill,byte mode){
		GameCanvas.mapItems = growArray(GameCanvas.mapItems, 1);
		GameCanvas.mapItems[GameCanvas.mapItems.length - 1] = new Actor();
		GameCanvas.mapItems[GameCanvas.mapItems.length - 1].startSkill(skill, getSpawnKind(),(byte) 31,mode,getSpawnRange(),getSpawnDelay(),x,y,(byte)22);
		GameCanvas.mapItems[GameCanvas.mapItems.length - 1].setPathLength((byte)1);
		GameCanvas.mapItems[GameCanvas.mapItems.length - 1].setPathPoint(x, y, 0);
		GameCanvas.mapItems[GameCanvas.mapItems.length - 1].timeStamp = gameTime;
	}
	private final static int getSpawnDelay(){
		switch(GameCanvas.levelIndex){
		case 0:
		case 1:
			return 3000;
		case 2:
		case 3:
		case 4:
			return 2500;
		}
		return 2000;
	}
	private final static int getSpawnRange(){
		switch(GameCanvas.levelIndex){
		case 0:
		case 1:
			return 10;
		case 2:
		case 3:
		case 4:
			return 20;
		}
		return 40;
	}
	private final static byte getSpawnKind(){
		switch(GameCanvas.levelIndex){
		case 0:
		case 1:
			return 0;
		case 2:
		case 3:
		case 4:
			return 2;
		}
		return 1;
	}
	/**
	 * State 2 items restart their tick clock at now, and state 10 items their timestamp.
	 */
	private static void updateItemTimers(long now){
		for(int i = 0;i < GameCanvas.mapItems.length;i++){				
			switch(GameCanvas.mapItems[i].state){
			case 2:
				GameCanvas.mapItems[i].lastTickTime = now;
				break;
			case 10:
				GameCanvas.mapItems[i].timeStamp = now;
				break;
			}
		}
	}
	/**
	 * Launches a pooled bullet from the origin toward the end point; when all ten bullets are in
	 * use the shot is dropped.
	 */
	public final void tick(int originX, int originY, int endX, int endY, byte hitKind) {
		Bullet b = getFreeBullet();
		if (b != null) b.launch(originX, originY, endX, endY, hitKind);
	}
	/**
	 * Same as tick, but goes through launchAt and takes no hit kind.
	 */
	public final void fireShotAt(int originX, int originY, int endX, int endY) {
		Bullet b = getFreeBullet();       
		if (b != null) b.launchAt(originX, originY, endX, endY);
	}
	private Bullet getFreeBullet() {
		return (Bullet) bulletList.acquire();
	}
	private void updateActiveBullets() {						
		for (GameObject b = bulletList.head; b != null; b = b.next) {
			if (b.active) updateActorCollision(b);
		}
	}
	/**
	 * Updates only active items near the view. State 2 items count as visible 20 pixels beyond
	 * each side, so they keep updating slightly off-screen.
	 */
	private static void updateSprites(long now){
		for(int i = 0;i < GameCanvas.mapItems.length;i++){
			if(GameCanvas.mapItems[i].active){
				boolean skip = false;
				switch(GameCanvas.mapItems[i].state){
					case 2:
						skip = !isOnScreen(GameCanvas.mapItems[i].getLeft() - 20,GameCanvas.mapItems[i].getTop(),GameCanvas.mapItems[i].getWidth() + 40,GameCanvas.mapItems[i].getHeight());
					break;
					default:
						skip = !isOnScreen(GameCanvas.mapItems[i].getLeft(),GameCanvas.mapItems[i].getTop(),GameCanvas.mapItems[i].getWidth(),GameCanvas.mapItems[i].getHeight());
					break;
				}
				if(skip)
					continue;
				else
					GameCanvas.mapItems[i].update(now);
			}
		}
	}
	/**
	 * Besides starting the invulnerable spell, each call lowers the level-end score through
	 * difficultyLevel.
	 */
	public static final void triggerInvulnerability(){
		invulnerable = true;
		invulnerableSince = gameTime;
		difficultyLevel++;
	}
	private final void setEffect(int x,int y,long time,byte kind){
		effectX = x;
		effectY = y;
		effectStart = time;
		effectVisible = true;
		effectKind = kind;
	}

	/**
	 * Advances one bullet, then drops it once it is not wholly inside the view. State 0 bullets
	 * stop at map items or solid tiles; with weapon 3, a tile hit shows its effect at the player's
	 * spritePosition point. State 1 bullets check the player first. Outside player mode 19 they
	 * take 34 life and stop the player's timer if it had completed. In mode 19 they pass through
	 * and skip the item and tile checks for this update.
	 */
	private final void updateActorCollision(GameObject a) {
		Bullet b = (Bullet) a;
		b.update(gameTime);
		if (!isRectInView(b.getX(), b.getY(), b.getWidth(), b.getHeight())) {
			b.active = false;
			return;
		}
		switch(b.state){
		case 0:
			if(handleItemCollision(b)){
				setEffect(b.getX(),b.getY(),gameTime,b.hitKind);
				b.active = false;
				return;
			}           
			if (isSolidTile(b.getX(), b.getY())) {
				setEffect(player.weaponID == 3 ? player.spritePosition[0] : b.getX(), player.weaponID == 3 ? player.spritePosition[1] : b.getY(), gameTime,b.hitKind);
				b.active = false;
				return;
			}
			break;
		case 1:
			if(overlaps(player.getLeft(),player.getTop(),player.getWidth(),player.getHeight(),a.getLeft(),a.getTop(),a.getWidth(),a.getHeight())){
				if(player.mode != 0x13){
		            setEffect(b.getX(),b.getY(),gameTime,b.hitKind);
					player.addHealth(-34);
					if(player.bTimerComplete){
						player.stopTimer(gameTime);
						GameCanvas.titleSprite.setVariant(0);
					}
					b.active = false;
				}
				return;
			}
			if(handleItemCollision(b)){
				setEffect(b.getX(),b.getY(),gameTime,b.hitKind);
				b.active = false;
				return;
			}                
			if(isSolidTile(b.getX(),b.getY())){
				setEffect(b.getX(),b.getY(),gameTime,b.hitKind);
				b.active = false;
				return;
			}     
			break;
		}
	}
	/**
	 * Finds the first on-screen busy item the shot overlaps, deactivates the shot, and shows the
	 * effect at the item's edge on the side given by the shot's direction. Only attacking items
	 * are ticked: weapons 0, 1 and 2 tick by -1, -2 and -3. Weapons 3 and 4, and a state-0
	 * weapon-2 shot on an action-14 item, tick by minus the item's timer. Returns true on any
	 * overlap, whether or not the item was ticked.
	 */
	private final boolean handleItemCollision(Bullet shot) {
		for (int i = 0; i < GameCanvas.mapItems.length; i++) {
				if(isOnScreen(GameCanvas.mapItems[i].getLeft(),GameCanvas.mapItems[i].getTop(),GameCanvas.mapItems[i].getWidth(),GameCanvas.mapItems[i].getHeight())){
				if(GameCanvas.mapItems[i].isBusy()){
				if(overlaps(shot.getLeft(),shot.getTop(),shot.getWidth(),shot.getHeight(),GameCanvas.mapItems[i].getLeft(),GameCanvas.mapItems[i].getTop(),GameCanvas.mapItems[i].getWidth(),GameCanvas.mapItems[i].getHeight())){
					setEffect(applyOffset(shot.getDirection(),GameCanvas.mapItems[i].getX(),GameCanvas.mapItems[i].getWidth()),shot.getY(),gameTime,shot.hitKind);
					shot.active = false;
					if(GameCanvas.mapItems[i].isAttacking()){
						if(shot.state == 0 && GameCanvas.mapItems[i].action == 14 && player.weaponID == 2)
							GameCanvas.mapItems[i].tick((byte)-GameCanvas.mapItems[i].timer);
						else
						switch(player.weaponID){
							case 0:
								GameCanvas.mapItems[i].tick((byte)-1);
							break;
							case 1:
								GameCanvas.mapItems[i].tick((byte)-2);
							break;
							case 2:
								GameCanvas.mapItems[i].tick((byte)-3);
							break;
							case 3:
								GameCanvas.mapItems[i].tick((byte)-GameCanvas.mapItems[i].timer);
							break;
							case 4:
								GameCanvas.mapItems[i].tick((byte)-GameCanvas.mapItems[i].timer);
								break;
							default:
								GameCanvas.mapItems[i].tick((byte)-1);
							break;
						}
					}
					return true;
				}
			}
			}
		}
		return false;
	}											
	/**
	 * Advances the trace head by waveStep and wraps it from past x 291 back to 240. Between x 262
	 * and 270 (8192 fixed-point units) the position maps to a 0-360 degree sine spike. For
	 * example, 2048 units in, theta is 90 and waveY is 9 + 6 = 15 at full amplitude.
	 */
	private void updateWave() {
		waveAngle += waveStep;
		if((waveAngle >> 10) > 291)
			waveAngle = 240 * 1024;
		if (waveAngle > 262 * 1024 && waveAngle < 270 * 1024) {
			int theta = lerp(0, 360, waveAngle - 262 * 1024, 8192);
			waveY = 9 + (waveAmp * sinFixed(theta) >> 10);
		} else {
			waveY = 9;
		}
	}
	/**
	 * Key-release handling: the direction keys send release events to the player only during
	 * gameplay.
	 */
	public final void handleKey(int key){
		switch(key){
		case 0:
		case 9:
			switch(state){
			case 2: 
				player.releaseUp(gameTime);
				break;
			}
		break;
		case 1:
		case 15:
			switch(state){
			case 2: 
				player.releaseDown(gameTime);
				break;
			}
		break;
		case 2:
		case 13:
			switch(state){
			case 2: 
				player.releaseRight(gameTime);
				break;
			}
		break;
		case 3:
		case 11:
			switch(state){
			case 2: 
				player.releaseLeft(gameTime);
				break;
			}
		break;
		}
	}
	// Camera position in pixels (stored with 10 fractional bits)
	public static final int getCameraX(){
		return cameraXFixed >> 10;
	}
	private static int getCameraY(){
		return cameraYFixed >> 10;
	}
	/**
	 * Tile under the camera's top-left corner.
	 */
	private static int getTileColumn(){
		return getCameraX() / GameCanvas.map.tileWidth;
	}
	private static int getTileRow(){
		return getCameraY() / GameCanvas.map.tileHeight;
	}
	/**
	 * Camera x minus the left edge of the scroll-origin tile; with 16-pixel tiles, camera x 100
	 * and origin column 5 give 20.
	 */
	public final int getScrollOffsetX(){
		return getCameraX() - scrollOriginCol * GameCanvas.map.tileWidth;
	}
	public final int getScrollOffsetY(){
		return getCameraY() - scrollOriginRow * GameCanvas.map.tileHeight;
	}
	/**
	 * Eases the camera toward its target at 3000 fixed-point units per update, about 2.9 pixels,
	 * scaled by the number of updates in this frame. The x speed doubles in player modes 3 and 35,
	 * and the y speed in mode 33. A step that reaches or passes the target snaps exactly onto it,
	 * so the camera never overshoots.
	 */
	private static void updateCamera(){
		int speedX;
		switch(player.mode){
		case 3:
		case 35:
			speedX = 6000;
			break;
		default:
			speedX = 3000;
			break;
		}
		int speedY = player.mode == 33 ? 6000 : 3000;
		int stepX = speedX * GameCanvas.updatesThisFrame;
		int stepY = speedY * GameCanvas.updatesThisFrame;
		if(getCameraX() != cameraTargetX){
			if(getCameraX() < cameraTargetX){
				cameraXFixed += stepX;
				if(getCameraX() >= cameraTargetX)
					cameraXFixed = cameraTargetX << 10;
			}else{
				cameraXFixed -= stepX;
				if(getCameraX() < cameraTargetX)
					cameraXFixed = cameraTargetX << 10;
			}
		}
		if(getCameraY() != cameraTargetY){
			if(getCameraY() < cameraTargetY){
				cameraYFixed += stepY;
				if(getCameraY() < cameraTargetY)
					return;
			}else{
				cameraYFixed -= stepY;
				if(getCameraY() >= cameraTargetY)
					return;
			}
			cameraYFixed = cameraTargetY << 10;
		}
	}
	/**
	 * Draws one map cell into the offscreen image. The second argument is the offscreen row slot
	 * (multiplied by the tile height), the third is the column slot, and gridRow and gridCol pick
	 * the map cell. Layer 0 is drawn first so layer 1 appears over it. Empty cells and tile index
	 * 0 draw nothing, and tile index n uses image n - 1 of that layer's tileset.
	 */
	private static void drawTiles(Graphics g,int tileX,int tileY, int gridRow, int gridCol) {
		int screenX = tileY * GameCanvas.map.tileWidth;
		int screenY = tileX * GameCanvas.map.tileHeight;
		int tileIndexInMap = gridRow * GameCanvas.map.cols + gridCol;
		int layerIndex = 0;
		for (byte i = 0; i < 2; i = (byte)(++layerIndex)) {
			int tileData = GameCanvas.map.cellAt(i,tileIndexInMap);
			if (tileData == 0) continue;
			byte gid = MapData.tileIndex((byte)tileData);
			byte flags = MapData.tileFlags((byte)tileData);
			if (gid > 0) {
				GameCanvas.tilesets[layerIndex].draw(g,screenX, screenY,gid - 1,flags);
			}
		}
	}
	// Fills the tile scroll delta and returns a direction bit mask
	public final int setFacing(byte[] direction){
		// For example, a camera that moved from column 5 to column 7 on the same row gives
		// direction {2, 0} and a result of 2.
		int result = 0;
		int col = getTileColumn(), row = getTileRow();
		direction[0] = (byte)(col - scrollOriginCol);
		direction[1] = (byte)(row - scrollOriginRow);
		switch(direction[0]){
		case 0:
		break;
		default:
			result = (direction[0] > 0) ? 2 : 1;			
		break;
		}
		switch(direction[1]){
		case 0:
		break;
		default:
			result |= (direction[1] > 0) ? 8 : 4;
		break;
		}
		return result;
	}
	/**
	 * Fills the whole offscreen ring from the camera's tile, with the ring origin back at slot
	 * 0,0.
	 */
	private void resetTileCursor(){
		tileCol = tileRow = 0;
		int row = getTileRow();
		int col = getTileColumn();
		int rowTile = row;
		for(int i = 0;i < GameCanvas.offscreenRows;i++){
			int colTile = col;
			for(int k = 0;k < GameCanvas.offscreenCols;k++){
				drawTiles(GameCanvas.offscreenGraphics,i,k,rowTile,colTile);
				colTile++;
			}
			rowTile++;
		}
	}
	/**
	 * Moves the ring origin by the tile delta from setFacing, wrapping both ways, then redraws
	 * only the exposed strips and records the new scroll origin. With 12 columns, origin 11 moving
	 * +2 becomes (11 + 2) % 12 = 1, and origin 0 moving -1 becomes 11. Rows go before columns, and
	 * the wrapped and prev values are set before the scroll calls read them.
	 */
	public final void moveTiles(byte[] direction){
		if(direction[1] != 0){
			if(direction[1] > 0)
				wrappedRow = (tileRow + direction[1]) % GameCanvas.offscreenRows;
			else{
				wrappedRow = tileRow + direction[1];
				if(wrappedRow < 0) wrappedRow += GameCanvas.offscreenRows;
			}
			prevRow = tileRow;
			tileRow = wrappedRow;
		}
		if(direction[0] != 0){
			if(direction[0] > 0)
				wrappedCol = (tileCol + direction[0]) % GameCanvas.offscreenCols;
			else{
				wrappedCol = tileCol + direction[0];
				if(wrappedCol < 0) wrappedCol += GameCanvas.offscreenCols;
			}
			prevCol = tileCol;
			tileCol = wrappedCol;
		}
		if(direction[1] != 0){
			if(direction[1] > 0)
				scrollDown(direction[1]); 
			else
				scrollUp(direction[1]);
			scrollOriginRow = getTileRow();
		}
		if(direction[0] != 0){
			if(direction[0] > 0)
				scrollRight(direction[0]); 
			else
				scrollLeft(direction[0]); 
			scrollOriginCol = getTileColumn();
		}
	}

	/**
	 * Moving left: starting at the new origin column slot, the ring receives the |step| map
	 * columns that begin at the camera's tile column, across every row from the ring's row origin.
	 */
	private final void scrollLeft(byte step){
		final int startY = getTileRow();
		final int startX = getTileColumn();
		int curCol = wrappedCol;
		int colIdx = startX;
		for(int i = 0;i < Math.abs(step);i++){
			int rowIdx = startY;
			int tileRow = this.tileRow;
			for(int k = 0;k < GameCanvas.offscreenRows;k++){
				drawTiles(GameCanvas.offscreenGraphics,tileRow, curCol,rowIdx,colIdx);
				rowIdx++;
				tileRow = (tileRow + 1) % GameCanvas.offscreenRows;
			}
			colIdx++;
			curCol = (curCol + 1) % GameCanvas.offscreenCols;
		}
	}

	/**
	 * Moving right: the slots just vacated at the old origin become the right edge, so they
	 * receive the map columns that end at the view's far side. With 12 columns and a step of 1,
	 * the old slot gets map column startX + 11.
	 */
	private final void scrollRight(byte step){
		int startY = getTileRow();
		int startX = getTileColumn();
		int colIdx = startX + GameCanvas.offscreenCols - step;
		int curCol = prevCol;
		for(int i = 0;i < step;i++){
			int rowIdx = startY;
			int tileRow = this.tileRow;
			for(int k = 0;k < GameCanvas.offscreenRows;k++){
				drawTiles(GameCanvas.offscreenGraphics,tileRow, curCol,rowIdx,colIdx);
				rowIdx++;
				tileRow = (tileRow + 1) % GameCanvas.offscreenRows;
			}
			colIdx++;
			curCol = (curCol + 1) % GameCanvas.offscreenCols;
		}
	}

	/**
	 * Moving up: starting at the new origin row slot, the ring receives the |step| map rows that
	 * begin at the camera's tile row, across every column.
	 */
	private final void scrollUp(byte step){
		int startY = getTileRow();
		int startX = getTileColumn();
		int curRow = wrappedRow;
		int colIdx =  startY;
		for(int i = 0;i < Math.abs((int)step);i++){
			int rowIdx = startX;
			int tileCol = this.tileCol;
			for(int k = 0;k < GameCanvas.offscreenCols;k++){
				drawTiles(GameCanvas.offscreenGraphics,curRow, tileCol,colIdx,rowIdx);
				rowIdx++;
				tileCol = (tileCol + 1) % GameCanvas.offscreenCols;
			}
			colIdx++;
			curRow = (curRow + 1) % GameCanvas.offscreenRows;
		}
		
	}
	/**
	 * Moving down: the old origin row slots become the bottom edge and receive map rows from
	 * startY + offscreenRows - step onward.
	 */
	private final void scrollDown(byte step){
		int startY = getTileRow();
		int rowIdx = startY + GameCanvas.offscreenRows - step;
		int startX = getTileColumn();
		int curRow = prevRow;
		for(int i = 0;i < step;i++){
			int colIdx = startX;
			int tileCol = this.tileCol;
			for(int k = 0;k < GameCanvas.offscreenCols;k++){
				drawTiles(GameCanvas.offscreenGraphics,curRow, tileCol,rowIdx,colIdx);
				colIdx++;
				tileCol = (tileCol + 1) % GameCanvas.offscreenCols;
			}
			rowIdx++;
			curRow = (curRow + 1) % GameCanvas.offscreenRows;
		}
	}
	/**
	 * Bounds are inclusive, so an x equal to worldWidth still counts as inside.
	 */
	private static boolean isInsideWorld(int x, int y) {
		if (x < 0 || y < 0)
			return false;
		if (x > worldWidth || y > worldHeight)
			return false;
		return true;
	}     
	/**
	 * Solid means layer-0 code 1, 2, 3, 9 or 12, or layer-1 code 5, 6, 7, 8 or 10.
	 */
	private static boolean isSolidTile(int x,int y) {
		final byte groundTile = getTileCode(x,y,0);
		final byte decoTile = getTileCode(x,y,1);
		switch (groundTile) {
		case 1:
		case 2:
		case 3:
		case 9:
		case 12:
			return true;
		}
		switch (decoTile) {
		case 5:
		case 6:
		case 7:
		case 8:
		case 10:
			return true;  
		}
		return false;
	}
	/**
	 * Walks the ray one pixel at a time along its dominant axis and reports the first solid pixel.
	 * Near-horizontal angles step x and add i times the tangent to y; steep angles step y and use
	 * the tangent of 90 - angle. The step count is maxSteps projected on that axis, or exactly
	 * maxSteps at 0, 90, 180 and 270. For example, angle 30 with maxSteps 100 gives 100 * 886 >>
	 * 10 = 86 steps, and at step 10 y moves by 10 * 591 >> 10 = 5. outHit receives the last point
	 * on every return.
	 */
	public static final boolean traceRay(int originX, int originY, int maxSteps, int angleInt, int[] outHit) {
		int finalX = originX;
		int finalY = originY;
		int stepX = 0;
		int angle = (angleInt + 360) % 360;
		int direction = 0;
		int isHorizontal = 0; 
		if ((angle >= 0 && angle <= 45) || (angle >= 315 && angle < 360)) {
			direction = 1;                    
			stepX = Math.abs((maxSteps * cosFixed(angle)) >> 10);
			isHorizontal = 1;                 
		} else if (angle > 45 && angle < 135) {
			direction = 1;                    
			stepX = Math.abs((maxSteps * sinFixed(angle)) >> 10);
		} else if (angle >= 135 && angle <= 225) {
			direction = -1;                   
			stepX = Math.abs((maxSteps * cosFixed(angle)) >> 10);
			isHorizontal = 1;
		} else {
			direction = -1;
			stepX = Math.abs((maxSteps * sinFixed(angle)) >> 10);
		}
		if(angle == 90 || angle == 270 || angle == 0 || angle == 180)
			stepX = maxSteps;
		for (int i = 0; i < stepX; i++) {
			if (isHorizontal != 0) {
				finalX = originX + direction * i;
				finalY = originY + ((direction * i * getTan(angle)) >> 10);
			} else {
				finalY = originY + direction * i;
				finalX = originX + ((direction * i * getTan(90 - angle)) >> 10);
			}
			if (!isInsideWorld(finalX, finalY)) {
				outHit[0] = finalX;
				outHit[1] = finalY;
				return false;
			}
			if (isSolidTile(finalX, finalY)) { 
				outHit[0] = finalX;
				outHit[1] = finalY;
				return true;
			}
		}
		outHit[0] = finalX;
		outHit[1] = finalY;
		return false;
	}
	public static final int divide(int a,int b){return a / b;}
	public static final int tileQuotient(int a,int b){return a / b;}
	/**
	 * Returns the tileset's code for the map cell holding pixel (gx, gy) on the given layer, not
	 * the raw map value. Off-map pixels, a null tileset array, empty cells and tile index 0 all
	 * give 0.
	 */
	public static final byte getTileCode(int gx,int gy,int layer){
		if(gx < 0 || gy < 0 || gy >= GameCanvas.map.rows * GameCanvas.map.tileHeight || gx >= GameCanvas.map.cols * GameCanvas.map.tileWidth)
			return 0;
		if(GameCanvas.tilesets == null)
			return 0;
		final int row = tileQuotient(gy, GameCanvas.map.tileHeight);
		final int col = divide(gx, GameCanvas.map.tileWidth);
		final int index = row * GameCanvas.map.cols + col;
		byte code;
		if((code = GameCanvas.map.cellAt(layer, index)) == 0)
			return 0;
		final byte tileIndex = MapData.tileIndex(code);
		if(tileIndex > 0)
			return GameCanvas.tilesets[layer].getCell(tileIndex - 1);
		return 0;
	}
	public static final boolean isTileCode(int x,int y,int layer,byte code){
		if(getTileCode(x,y,layer) == code)
			return true;
		return false;
	}
	/**
	 * Returns the first active, on-screen state-10 item that overlaps the player, or null.
	 */
	public static final Actor findTouchedItem(){
		for(int i = 0;i < GameCanvas.mapItems.length;i++){
			if(GameCanvas.mapItems[i].state == 10 && GameCanvas.mapItems[i].active
					&& isOnScreen(GameCanvas.mapItems[i].getLeft(),GameCanvas.mapItems[i].getTop(),GameCanvas.mapItems[i].getWidth(),GameCanvas.mapItems[i].getHeight())
					&& objectsOverlap(player, GameCanvas.mapItems[i]))
				return GameCanvas.mapItems[i];
		}
		return null;
	}
	/**
	 * Ground for walking is layer-0 code 1, 2 or 3, or layer-1 code 2 or 3.
	 */
	public static final boolean isGroundTile(int x,int y){
		final byte groundTile = getTileCode(x,y,0);
		final byte decoTile = getTileCode(x,y,1);
		switch(groundTile){
		case 1:
		case 2:
		case 3:
			return true;
		}
		switch(decoTile){
		case 2:
		case 3:
			return true;
		}
		return false;
	}
	/**
	 * Sets every other item that overlaps the actor to a y 20 pixels above the actor's y.
	 */
	public static final void liftOverlapping(Actor actor){
		for(int i = 0;i < GameCanvas.mapItems.length;i++){
			if(GameCanvas.mapItems[i] != actor && objectsOverlap(actor, GameCanvas.mapItems[i]))
				GameCanvas.mapItems[i].setY(actor.getY() - 20);
		}
	}
	/**
	 * Looks for a moving item in a 2 by 6 box around the player's position. The target keeps the
	 * player's x. A state-10 item is ticked by minus its timer and the target y is its bottom; for
	 * any other item the target y is its top.
	 */
	public static final boolean tryGrab(){
		grabbedItem = findGrabbableAt(player.getX() - 1, player.getY() - 3, 2, 6);
		if(grabbedItem != null){
			targetX = player.getX();
			switch(grabbedItem.state){
			case 10:
				grabbedItem.tick((byte)-grabbedItem.timer);
				targetY = grabbedItem.getBottom();
				break;
			default:
				targetY = grabbedItem.getTop();
				break;
			}
			return true;
		}
		return false;
	}
	/**
	 * Looks for a state-7 item at the player's leading edge (the left edge when direction is 1,
	 * else the right edge) at the player's y, and targets 20 pixels above that item's bottom.
	 */
	public static final boolean tryClimbItem(){
		int footX;
		switch(player.direction){
		case 1:
			footX = player.getLeft();
			break;
		default:
			footX = player.getRight();
			break;
		}
		Actor step;
		if((step = findStepAt(footX, player.getY())) != null){
			targetX = player.getX();
			targetY = step.getBottom() - 20;
			return true;
		}
		return false;
	}
	/**
	 * Decides whether the player may keep moving ahead. With no ground 2 pixels below the leading
	 * edge, it returns false. targetY becomes the tile boundary below if there is ground there or
	 * the player's bottom sits on it, and targetX sits half a body width back from that tile's
	 * edge. For example, with 16-pixel tiles and a leading edge at 70 for any direction but 1,
	 * targetX = 64 - width / 2. With ground, it returns true only when neither the head spot nor
	 * the two tiles above the feet hold a blocking code. Otherwise the player keeps its y and gets
	 * the same edge target.
	 */
	public static final boolean checkGroundAhead(){
		int footX;
		switch(player.direction){
		case 1:
			footX = player.getLeft();
			break;
		default:
			footX = player.getRight();
			break;
		}
		if(!isGroundTile(footX, player.getBottom() + 2)){
			int groundY = tileQuotient(player.getBottom() + 2, GameCanvas.map.tileHeight) * GameCanvas.map.tileHeight;
			if(isGroundTile(footX, groundY) || player.getBottom() == groundY)
				targetY = groundY;
			switch(player.direction){
			case 1:
				targetX = divide(footX, GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth + GameCanvas.map.tileWidth + (player.getWidth() >> 1);
				break;
			default:
				targetX = divide(footX, GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth - (player.getWidth() >> 1);
				break;
			}
			return false;
		}
		if(isPassable(footX, player.getTop()) && hasHeadroom(footX, player.getBottom()))
			return true;
		targetY = player.getY();
		switch(player.direction){
		case 1:
			targetX = divide(footX, GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth + GameCanvas.map.tileWidth + (player.getWidth() >> 1);
			break;
		default:
			targetX = divide(footX, GameCanvas.map.tileWidth) * GameCanvas.map.tileWidth - (player.getWidth() >> 1);
			break;
		}
		return false;
	}
	/**
	 * Overlapping an on-screen state-4 item ticks that item by -1 each update.
	 */
	private static void checkItemContacts(){
		for(int i = 0;i < GameCanvas.mapItems.length;i++){
			if(isOnScreen(GameCanvas.mapItems[i].getLeft(),GameCanvas.mapItems[i].getTop(),GameCanvas.mapItems[i].getWidth(),GameCanvas.mapItems[i].getHeight())
					&& GameCanvas.mapItems[i].state == 4
					&& overlaps(player.getLeft(),player.getTop(),player.getWidth(),player.getHeight(),GameCanvas.mapItems[i].getLeft(),GameCanvas.mapItems[i].getTop(),GameCanvas.mapItems[i].getWidth(),GameCanvas.mapItems[i].getHeight()))
				GameCanvas.mapItems[i].tick((byte)-1);
		}
	}
	/**
	 * Tests a one-pixel-wide column as tall as the player and ending at y against prepared
	 * on-screen items. On a hit the player is centred on the item and true is returned.
	 */
	public static final boolean landOnPlatform(int x,int y){
		for(int i = 0;i < GameCanvas.mapItems.length;i++){
			if(isOnScreen(GameCanvas.mapItems[i].getLeft(),GameCanvas.mapItems[i].getTop(),GameCanvas.mapItems[i].getWidth(),GameCanvas.mapItems[i].getHeight())
					&& GameCanvas.mapItems[i].isPrepared()
					&& overlaps(x, y - player.getHeight(), 1, player.getHeight(),GameCanvas.mapItems[i].getLeft(),GameCanvas.mapItems[i].getTop(),GameCanvas.mapItems[i].getWidth(),GameCanvas.mapItems[i].getHeight())){
				player.setX(GameCanvas.mapItems[i].getLeft() + (GameCanvas.mapItems[i].getWidth() >> 1));
				return true;
			}
		}
		return false;
	}
	/**
	 * Checks the two tiles above y for layer-0 code 12 or 2 and layer-1 code 2.
	 */
	private static boolean hasHeadroom(int x,int y){
		int checkY = y - GameCanvas.map.tileHeight;
		for(int i = 0;i < 2;i++){
			if(isTileCode(x, checkY, 0, (byte)12) || isTileCode(x, checkY, 0, (byte)2) || isTileCode(x, checkY, 1, (byte)2))
				return false;
			checkY -= GameCanvas.map.tileHeight;
		}
		return true;
	}
	private static boolean isPassable(int x,int y){
		if(!isTileCode(x, y, 0, (byte)12) && !isTileCode(x, y, 0, (byte)2) && !isTileCode(x, y, 1, (byte)2))
			return true;
		return false;
	}
	/**
	 * Interval overlap: [min, max] meets [low, high] when low <= max and high >= min.
	 */
	public static final boolean isWithin(int max,int min,int low,int high){
		if(low <= max && high >= min)
			return true;
		return false;
	}
	public static final Actor findStepAt(int x,int y){
		for(int i = 0;i < GameCanvas.mapItems.length;i++){
			if(isOnScreen(GameCanvas.mapItems[i].getLeft(),GameCanvas.mapItems[i].getTop(),GameCanvas.mapItems[i].getWidth(),GameCanvas.mapItems[i].getHeight())
					&& GameCanvas.mapItems[i].state == 7
					&& overlaps(x, y, 1, 1,GameCanvas.mapItems[i].getLeft(),GameCanvas.mapItems[i].getTop(),GameCanvas.mapItems[i].getWidth(),GameCanvas.mapItems[i].getHeight()))
				return GameCanvas.mapItems[i];
		}
		return null;
	}
	public static final Actor findGrabbableAt(int x,int y,int w,int h){
		for(int i = 0;i < GameCanvas.mapItems.length;i++){
			if(isOnScreen(GameCanvas.mapItems[i].getLeft(),GameCanvas.mapItems[i].getTop(),GameCanvas.mapItems[i].getWidth(),GameCanvas.mapItems[i].getHeight())
					&& GameCanvas.mapItems[i].isMoving()
					&& overlaps(x, y, w, h,GameCanvas.mapItems[i].getLeft(),GameCanvas.mapItems[i].getTop(),GameCanvas.mapItems[i].getWidth(),GameCanvas.mapItems[i].getHeight()))
				return GameCanvas.mapItems[i];
		}
		return null;
	}
	// Looks up to three tiles above for a hang point and stores its y in out[0]
	public static final boolean findHangPoint(int x,int y,int[] out){
		int checkY = y;
		for(int i = 0;i < 3;i++){
			checkY -= GameCanvas.map.tileHeight;
			if(isTileCode(x, checkY, 1, (byte)5)){
				// The hang y is the bottom of the hit tile plus 8 for layer-1 code 5, and plus 17
				// for layer-1 code 7 or layer-0 code 9. With 16-pixel tiles, y 100 finding code 5
				// one tile up gives 80 + 16 + 8 = 104. Only code 9 sets faceRight.
				out[0] = tileQuotient(checkY, GameCanvas.map.tileHeight) * GameCanvas.map.tileHeight + GameCanvas.map.tileHeight + 8;
				faceRight = false;
				return true;
			}
			if(isTileCode(x, checkY, 1, (byte)7)){
				out[0] = tileQuotient(checkY, GameCanvas.map.tileHeight) * GameCanvas.map.tileHeight + GameCanvas.map.tileHeight + 17;
				faceRight = false;
				return true;
			}
			if(isTileCode(x, checkY, 0, (byte)9)){
				out[0] = tileQuotient(checkY, GameCanvas.map.tileHeight) * GameCanvas.map.tileHeight + GameCanvas.map.tileHeight + 17;
				faceRight = true;
				return true;
			}
		}
		out[0] = 0;
		return false;
	}
	/**
	 * Only horizontal rays are tested: angle 0 checks a one-pixel strip from the origin to the hit
	 * point, and 180 checks a strip from the hit point back. Any other angle, a completed player
	 * timer or player mode 19 gives false.
	 */
	public static final boolean rayHitsPlayer(int x,int y,int length,int angle){
		int[] hit = new int[2];
		if(!player.bTimerComplete && player.mode != 19){
			traceRay(x, y, length, angle, hit);
			switch(angle){
			case 0:
				return overlaps(x, y, Math.abs(x - hit[0]), 1, player.getLeft(), player.getTop(), player.getWidth(), player.getHeight());
			case 180:
				return overlaps(hit[0], hit[1], Math.abs(x - hit[0]), 1, player.getLeft(), player.getTop(), player.getWidth(), player.getHeight());
			}
		}
		return false;
	}
	public static final byte getPlayerStance(){
		return player.stance;
	}
	/**
	 * Draws curtain bars curtainHeight pixels tall at the top and bottom of the 352 by 416 screen,
	 * a line on each bar's inner edge, then the portrait. During phase 2 the font pages the text.
	 * When drawPage reports no more pages, the cutscene ends as a normal exit rather than a skip,
	 * so a script continues. String 51 is drawn along the bottom.
	 */
	private void drawCutscene(Graphics g){
		g.setColor(-16777216);
		g.setClip(0, 0, 352, 416);
		g.fillRect(0, 0, 352, curtainHeight);
		g.fillRect(0, 416 - curtainHeight, 352, curtainHeight);
		g.setColor(-12990985);
		g.drawLine(0, curtainHeight, 352, curtainHeight);
		g.drawLine(0, 416 - curtainHeight, 352, 416 - curtainHeight);
		drawPortrait(g);
		if(transitionPhase == 2){
			if(!GameCanvas.font.drawPage(g, System.currentTimeMillis())){
				exitRequested = true;
				confirmPending = false;
			}
			GameCanvas.font.drawText(g, GameCanvas.strings[51], 2, 416 - GameCanvas.font.lineHeight - 2, 20);
		}
	}
	/**
	 * Phases 1 and 3 play animation scriptFrame while sliding; phase 2 plays scriptFrame + 1 while
	 * the text shows. The x is slideOffset from the left for direction 0 and slideOffset in from
	 * the right edge for direction 1.
	 */
	private final void drawPortrait(Graphics g){
		switch(transitionPhase){
		case 1:
		case 3:
			switch(direction){
			case 0:
				GameCanvas.portraitSprite.playAnim(g, scriptFrame, System.currentTimeMillis(), slideOffset, 32, true);
				break;
			case 1:
				GameCanvas.portraitSprite.playAnim(g, scriptFrame, System.currentTimeMillis(), 352 - slideOffset, 32, true);
				break;
			}
			break;
		case 2:
			switch(direction){
			case 0:
				GameCanvas.portraitSprite.playAnim(g, scriptFrame + 1, System.currentTimeMillis(), slideOffset, 32, true);
				break;
			case 1:
				GameCanvas.portraitSprite.playAnim(g, scriptFrame + 1, System.currentTimeMillis(), 352 - slideOffset, 32, true);
				break;
			}
			break;
		}
	}
	/**
	 * Draws nothing until updateGame has run resetView. World layers are clipped to the band under
	 * the top bar and shifted down by its height through getCameraY() - top. In player mode 41 the
	 * player is drawn again, above the message. The HUD draws every frame, the bottom bar only
	 * when flagged, and the cutscene last so it covers everything.
	 */
	public final void paint(Graphics g, int mapX, int mapY){
		if(needsInit)
			return;
		byte top = topBarY;
		drawTiledBackground(g, mapX, mapY, GameCanvas.map.tileWidth, GameCanvas.map.tileHeight);
		g.setClip(0, top, 352, viewHeight);
		drawItems(g, gameTime, getCameraX(), getCameraY() - top);
		drawActors(g, getCameraX(), getCameraY() - top);
		if(effectVisible){
			g.setClip(0, top, 352, viewHeight);
			drawEffect(g, getCameraX(), getCameraY() - topBarY);
		}
		if(showMessage && message != null)
			GameCanvas.font.drawText(g, message, 0, 0, 352, 416, 3);
		switch(player.mode){
		case 41:
			player.draw(g, gameTime, getCameraX(), getCameraY() - top);
			break;
		}
		g.setClip(0, 0, 352, 416);
		drawHud(g);
		if(redrawStatus){
			drawBottomBar(g);
			redrawStatus = false;
		}
		switch(state){
		case 1:
			drawCutscene(g);
			break;
		}
	}
	/**
	 * The offscreen image is a ring of tiles whose origin slot is at (tileCol, tileRow). Drawing
	 * it four times, shifted left and up by the origin and right and down by the remaining width
	 * and height, puts the wrapped quadrants back in map order.
	 */
	private final void drawTiledBackground(Graphics g, int mapX, int mapY, byte tileW, byte tileH) {
		int rightCol = GameCanvas.offscreenCols - tileCol;
		int bottomRow = GameCanvas.offscreenRows - tileRow;
		int startX = tileCol * tileW;
		int rightOffset = rightCol * tileW;
		int startY = tileRow * tileH;
		int bottomOffset = bottomRow * tileH;
		g.setClip(0, topBarY, 352, viewHeight);
		g.drawImage(GameCanvas.offscreen, mapX - startX, mapY - startY, Graphics.LEFT | Graphics.TOP);
		g.drawImage(GameCanvas.offscreen, mapX + rightOffset, mapY - startY, Graphics.LEFT | Graphics.TOP);
		g.drawImage(GameCanvas.offscreen, mapX - startX, mapY + bottomOffset, Graphics.LEFT | Graphics.TOP);
		g.drawImage(GameCanvas.offscreen, mapX + rightOffset, mapY + bottomOffset, Graphics.LEFT | Graphics.TOP);
	}
	/**
	 * The aim line is drawn while the player is in water. In player mode 19 the player is skipped
	 * here because drawItems has already drawn it between item layers.
	 */
	private final void drawActors(Graphics g, int ox, int oy){
		g.setClip(0, topBarY, 352, viewHeight);
		if(player.isInWater())
			drawAimLine(g, ox, oy);
		if(player.mode != 19)
			player.draw(g, gameTime, ox, oy);
		drawBullets(g, gameTime, ox, oy);
	}
	/**
	 * Effect kind 10 plays animation 0 and every other kind plays 3; once animate returns -1 the
	 * effect is hidden.
	 */
	private final void drawEffect(Graphics g, int ox, int oy){
		g.setClip(0, topBarY, 352, viewHeight);
		int anim;
		switch(effectKind){
		case 10:
			anim = 0;
			break;
		default:
			anim = 3;
			break;
		}
		if(GameCanvas.displaySprite.animate(g, anim, gameTime - effectStart, effectX - ox, effectY - oy + 10, (byte)0, false) == -1)
			effectVisible = false;
	}
	/**
	 * A full redraw also forces the weapon icon and ammo to redraw, because the bar background
	 * paints over them. The health meter draws every frame because the pulse trace moves.
	 */
	private final void drawHud(Graphics g){
		if(redrawHud){
			g.setColor(-16777216);
			g.fillRect(0, 0, 352, topBarHeight);
			GameCanvas.hudSprite.drawFrame(g, 0, 176, 27, (byte)0);
			g.setColor(-13925469);
			g.drawLine(0, topBarHeight, 352, topBarHeight);
			g.setColor(-12990985);
			g.drawLine(0, topBarHeight + 1, 352, topBarHeight + 1);
			redrawBar = true;
			redrawTimer = true;
			redrawHud = false;
		}
		if(redrawTimer){
			drawWeaponIcon(g);
			redrawTimer = false;
		}
		if(redrawBar){
			drawAmmo(g);
			redrawBar = false;
		}
		drawHealthMeter(g, player.life, 100);
	}
	/**
	 * Clears the icon slot with HUD frame 0, then draws icon 1, 3, 2, 4 or 5 for weapons 0 to 4;
	 * any other weapon leaves the slot blank.
	 */
	private static void drawWeaponIcon(Graphics g){
		g.setClip(57, 0, 31, 19);
		GameCanvas.hudSprite.drawFrame(g, 0, 176, 27, (byte)0);
		int icon;
		switch(player.weaponID){
		case 0:
			icon = 1;
			break;
		case 1:
			icon = 3;
			break;
		case 2:
			icon = 2;
			break;
		case 3:
			icon = 4;
			break;
		case 4:
			icon = 5;
			break;
		default:
			return;
		}
		GameCanvas.hudSprite.drawFrame(g, icon, 176, 27, (byte)0);
	}
	/**
	 * Bar length and hue both scale with value: at 50 of 100 the bar is 25 pixels and the hue is
	 * 44. Lower values also make the trace faster and flatter; at 50, waveStep is 2000 and waveAmp
	 * 3.
	 */
	private final void drawHealthMeter(Graphics g, int value, int max){
		g.setClip(240, 0, 57, topBarGap);
		GameCanvas.hudSprite.drawFrame(g, 0, 176, 27, (byte)0);
		int barWidth = lerp(0, 51, value, max);
		int hue = lerp(0, 89, value, max);
		g.setColor(hsvToRgb(hue, 97, 79));
		g.fillRect(243, 20, barWidth, 1);
		g.setColor(hsvToRgb(hue, 100, 62));
		g.fillRect(243, 21, barWidth, 1);
		// Lower health makes the pulse line beat faster and flatter
		waveStep = lerp(3200, 800, value, max);
		waveAmp = lerp(0, 6, value, max);
		int px = waveAngle >> 10;
		g.setClip(242, 5, 37, 15);
		// Draws 20 points of the trace leftward from its head, fading value from 100 to 0. It uses
		// the same 262 to 270 spike as updateWave but on a baseline of 12, and skips points left
		// of x 240.
		for(int i = 0;i < 20;i++){
			g.setColor(hsvToRgb(hue, 100, lerp(100, 0, i, 20)));
			if(px >= 262 && px <= 270){
				int theta = lerp(0, 360, (px << 10) - 262 * 1024, 8192);
				waveY = (waveAmp * sinFixed(theta) >> 10) + 12;
			}else{
				waveY = 12;
			}
			if(px >= 240)
				g.drawLine(px, waveY, px, waveY);
			px--;
		}
		g.setColor(hsvToRgb(hue, 100, 100));
	}
	/**
	 * Weapon 0 shows 00 in font colour -1 and 12 pips. Other weapons show their capacity and
	 * capacity % 12 pips, 2 pixels apart from x 176, so 30 rounds give 6 pips.
	 */
	private static void drawAmmo(Graphics g){
		g.setClip(97, 0, 28, topBarSpacing);
		GameCanvas.hudSprite.drawFrame(g, 0, 176, 27, (byte)0);
		int count;
		switch(player.weaponID){
		case 0:
			byte color = GameCanvas.font.color;
			GameCanvas.font.color = -1;
			GameCanvas.font.drawText(g, "00", 97, 5, 28, 9, 3);
			GameCanvas.font.color = color;
			count = 12;
			break;
		default:
			GameCanvas.font.drawText(g, "" + player.getSelectedWeaponCapasity(), 97, 5, 28, 9, 3);
			count = player.getSelectedWeaponCapasity() % 12;
			break;
		}
		int px = 176;
		for(int i = 0;i < count;i++){
			GameCanvas.hudSprite.drawFrame(g, 9, px, 27, (byte)0);
			px += 2;
		}
	}
	/**
	 * Fills the bar, draws its frame and the two separator lines, then the oxygen line on top.
	 */
	private final void drawBottomBar(Graphics g){
		g.setColor(-16777216);
		g.setClip(0, 0, 352, 416);
		g.fillRect(0, 416 - bottomBarHeight, 352, bottomBarHeight);
		GameCanvas.hudSprite.drawFrame(g, 11, 176, 416, (byte)0);
		g.setColor(-12990985);
		g.drawLine(0, 416 - (bottomBarHeight + 1), 352, 416 - (bottomBarHeight + 1));
		g.setColor(-13925469);
		g.drawLine(0, 416 - (bottomBarHeight + 2), 352, 416 - (bottomBarHeight + 2));
		drawBottomFrame(g);
		drawEnergyBar(g);
	}
	/**
	 * The line is oxyPercentRemaining pixels long, starting at x 76.
	 */
	private static void drawEnergyBar(Graphics g){
		int length = player.oxyPercentRemaining;
		g.setColor(-4789271);
		g.drawLine(76, 407, 76 + length, 407);
		g.setColor(-7883855);
		g.drawLine(76, 408, 76 + length, 408);
	}
	/**
	 * Draws in two passes so that items in states 10, 2 and 9 appear above the other items, with
	 * the player drawn between the passes in mode 19.
	 */
	private static void drawItems(Graphics g, long now, int ox, int oy){
		for(int i = 0;i < GameCanvas.mapItems.length;i++){
			if(GameCanvas.mapItems[i] != null && GameCanvas.mapItems[i].state != 10 && GameCanvas.mapItems[i].state != 2 && GameCanvas.mapItems[i].state != 9
					&& isOnScreen(GameCanvas.mapItems[i].getLeft(),GameCanvas.mapItems[i].getTop(),GameCanvas.mapItems[i].getWidth(),GameCanvas.mapItems[i].getHeight()))
				GameCanvas.mapItems[i].draw(g, now, ox, oy);
		}
		if(player.mode == 19)
			player.draw(g, now, ox, oy);
		for(int i = 0;i < GameCanvas.mapItems.length;i++){
			if(GameCanvas.mapItems[i] != null && (GameCanvas.mapItems[i].state == 10 || GameCanvas.mapItems[i].state == 2 || GameCanvas.mapItems[i].state == 9)
					&& isOnScreen(GameCanvas.mapItems[i].getLeft(),GameCanvas.mapItems[i].getTop(),GameCanvas.mapItems[i].getWidth(),GameCanvas.mapItems[i].getHeight()))
				GameCanvas.mapItems[i].draw(g, now, ox, oy);
		}
	}
	private static void drawBottomFrame(Graphics g){
		GameCanvas.hudSprite.drawFrame(g, 10, 176, 416, (byte)0);
	}
	/**
	 * Line from the player's hitbox point to spritePosition, in screen coordinates.
	 */
	private void drawAimLine(Graphics g, int ox, int oy){
		hudX = player.getX() + player.getHitboxX();
		hudY = player.getY() + player.getHitboxY();
		g.setColor(-65536);
		g.drawLine(hudX - ox, hudY - oy, player.spritePosition[0] - ox, player.spritePosition[1] - oy);
	}
	private void drawBullets(Graphics g, long now, int ox, int oy){
		for (GameObject b = bulletList.head; b != null; b = b.next) {
			if (b.active) b.draw(g, now, ox, oy);
		}
	}
	public static final long getGameTime(){
		return gameTime;
	}
	/**
	 * No hazard applies once the player's timer has completed. State 2 items are tested by whether
	 * the segment from their coordinates 0,1 to 2,3 crosses the player's box, counting only when
	 * the item has a timer and the player is not in mode 19.
	 */
	private static boolean checkDanger(){
		if(player.bTimerComplete)
			return false;
		for(int i = 0;i < GameCanvas.mapItems.length;i++){
			if(isOnScreen(GameCanvas.mapItems[i].getLeft(),GameCanvas.mapItems[i].getTop(),GameCanvas.mapItems[i].getWidth(),GameCanvas.mapItems[i].getHeight())){
				switch(GameCanvas.mapItems[i].state){
				case 2:
					if(segmentHitsRect(GameCanvas.mapItems[i].getCoord(0), GameCanvas.mapItems[i].getCoord(1), GameCanvas.mapItems[i].getCoord(2), GameCanvas.mapItems[i].getCoord(3),
							player.getLeft(), player.getTop(), player.getWidth(), player.getHeight()) && player.mode != 19 && GameCanvas.mapItems[i].hasTimer())
						return true;
					return false;
				}
			}
		}
		return false;
	}
	/**
	 * Edge of a box of that width on the side given by dir: 0 gives the left edge x - width / 2, 1
	 * the right edge, and other values give 0.
	 */
	public static final int applyOffset(byte dir, int x, int width){
		switch(dir){
		case 0:
			return x - (width >> 1);
		case 1:
			return x + (width >> 1);
		}
		return 0;
	}
	/**
	 * Stores the view size and its derived fractions, then points the camera straight at its
	 * target with no easing and makes the current tile the scroll origin. With the 352 by 367
	 * view, the thirds across are 117 and 234, half the height is 183 and a third of it is 122.
	 */
	private void setupView(int x, int y, int width, int height){
		viewWidth = width;
		viewHeightFull = height;
		halfViewHeight = viewHeightFull >> 1;
		halfViewCenter = halfViewHeight;
		twoThirdsWidth = 2 * viewWidth / 3;
		thirdHeight = viewHeightFull / 3;
		thirdWidth = viewWidth / 3;
		focusCamera(x, y);
		cameraXFixed = cameraTargetX << 10;
		cameraYFixed = cameraTargetY << 10;
		scrollOriginCol = getTileColumn();
		scrollOriginRow = getTileRow();
	}
	/**
	 * Keeps the target inside the world: negative values go to the minimum of 0, and a view that
	 * would run past the far edge is pulled back. For example, a world width of 1000, a view of
	 * 352 and x 800 give 648.
	 */
	private static void clampCamera(int x, int y){
		cameraTargetX = x < 0 ? viewMinX : x;
		cameraTargetY = y < 0 ? viewMinY : y;
		if(x + viewWidth > worldWidth)
			cameraTargetX = worldWidth - viewWidth;
		if(y + viewHeightFull > worldHeight)
			cameraTargetY = worldHeight - viewHeightFull;
	}
	/**
	 * Places the player two thirds across the view when direction is 1 and one third across
	 * otherwise. Vertically it sits half way down, except in modes 31 and 34, where it sits a
	 * third down.
	 */
	private void focusCamera(int x, int y){
		int left = x - (player.direction == 1 ? twoThirdsWidth : thirdWidth);
		int top = y - ((player.mode != 31 && player.mode != 34) ? halfViewCenter : thirdHeight);
		clampCamera(left, top);
	}
	/**
	 * Moves the camera one easing step toward the previous target, then aims the target at the
	 * player's current x and top.
	 */
	public final void followPlayer(){
		updateCamera();
		focusCamera(player.getX(), player.getTop());
	}
	/**
	 * True only when the box lies wholly inside the view, unlike isOnScreen, which accepts any
	 * overlap.
	 */
	private static boolean isRectInView(int x, int y, int w, int h){
		if(getCameraX() <= x && getCameraX() + viewWidth >= x + w && getCameraY() <= y && getCameraY() + viewHeightFull >= y + h)
			return true;
		return false;
	}
	public static final boolean isOnScreen(int x, int y, int w, int h){
		return overlaps(x, y, w, h, getCameraX(), getCameraY(), viewWidth, viewHeightFull);
	}
	// Sine in degrees, scaled by 1024
	public static final int sinFixed(int angle){
		// Folds the angle into 0-359, then into the 0-90 table by symmetry: sinFixed(200) =
		// -sinTable[20] = -350, and -30 becomes 330, giving -511.
		if(angle < 0)
			angle = 360 + angle % 360;
		else if(angle >= 360)
			angle = angle % 360;
		if(angle > 270)
			return -sinTable[360 - angle];
		if(angle > 180)
			return -sinTable[angle - 180];
		if(angle > 90)
			return sinTable[180 - angle];
		return sinTable[angle];
	}
	/**
	 * For example, cosFixed(30) = sinFixed(60) = 886.
	 */
	public static final int cosFixed(int angle){
		return sinFixed(90 - angle);
	}
	/**
	 * Tangent scaled by 1024, read from a table indexed by whole degrees 0 to 359.
	 */
	private static int getTan(int angle){
		if(angle < 0)
			angle = 360 + angle % 360;
		else if(angle >= 360)
			angle = angle % 360;
		return tanTable[angle];
	}
	/**
	 * Requests a garbage collection, then blocks the calling thread for 400 ms.
	 */
	public static final void triggerPressure(){
		System.gc();
		try{
			Thread.sleep(400L);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
	}
	/**
	 * Both ends are inclusive: randomRange(1, 6) yields 1 to 6.
	 */
	public static final int randomRange(int min, int max){
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}
	/**
	 * Integer interpolation with progress in 10 fractional bits, clamped at both ends: lerp(0, 80,
	 * 250, 500) has progress 512 and returns 40.
	 */
	public static final int lerp(int a, int b, long t, long maxT) {
		if (t <= 0) return a;
		if (t >= maxT) return b;
		long progress = (t << 10) / maxT;
		return (int) (a + ((progress * (b - a)) >> 10));
	}                     
	/**
	 * Edges are inclusive, so boxes that only touch count as overlapping; a box at x 0 with width
	 * 10 meets one at x 10.
	 */
	public static final boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2){
		if(y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1)
			return true;
		return false;
	}
	private static boolean objectsOverlap(GameObject a, GameObject b){
		return overlaps(a.getLeft(), a.getTop(), a.getWidth(), a.getHeight(), b.getLeft(), b.getTop(), b.getWidth(), b.getHeight());
	}
	/**
	 * Copies references into a longer array; the new slots stay null until filled.
	 */
	public static final Actor[] growArray(Actor[] items, int extra){
		Actor[] grown = new Actor[items.length + extra];
		System.arraycopy(items, 0, grown, 0, items.length);
		return grown;
	}
	// Hue in degrees, saturation and value in percent
	public static final int hsvToRgb(int hue, int sat, int val){
		int[] rgb = new int[3];
		if(sat == 0){
			rgb[0] = val * 255 / 100;
			rgb[1] = val * 255 / 100;
			rgb[2] = val * 255 / 100;
		}else{
			if(hue == 360)
				hue = 0;
			// Sector and fraction are kept in hundredths: hue 90 gives scaled 150, sector 100 and
			// frac 50, so at full saturation and value the colour is 127, 255, 0. The result is
			// 0xRRGGBB with no alpha byte.
			int scaled = hue * 100 / 60;
			int sector = hue / 60 * 100;
			int frac = scaled - sector;
			int p = val * (100 - sat) / 100;
			int q = (100 - sat * frac / 100) * val / 100;
			int t = (100 - sat * (100 - frac) / 100) * val / 100;
			switch(sector / 100){
			case 0:
				rgb[0] = val * 255 / 100;
				rgb[1] = t * 255 / 100;
				rgb[2] = p * 255 / 100;
				break;
			case 1:
				rgb[0] = q * 255 / 100;
				rgb[1] = val * 255 / 100;
				rgb[2] = p * 255 / 100;
				break;
			case 2:
				rgb[0] = p * 255 / 100;
				rgb[1] = val * 255 / 100;
				rgb[2] = t * 255 / 100;
				break;
			case 3:
				rgb[0] = p * 255 / 100;
				rgb[1] = q * 255 / 100;
				rgb[2] = val * 255 / 100;
				break;
			case 4:
				rgb[0] = t * 255 / 100;
				rgb[1] = p * 255 / 100;
				rgb[2] = val * 255 / 100;
				break;
			case 5:
				rgb[0] = val * 255 / 100;
				rgb[1] = p * 255 / 100;
				rgb[2] = q * 255 / 100;
				break;
			}
		}
		return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
	}
	/**
	 * Half-open range: low is inside, high is not.
	 */
	public static final boolean inRange(int low, int high, int value){
		if(value >= low && value < high)
			return true;
		return false;
	}
	// The edges run clockwise, so segmentsIntersect, which drops crossings with a positive
	// denominator, keeps the crossing where the segment enters the rectangle from any side.
	private static boolean segmentHitsRect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh){
		if(segmentsIntersect((long)x1, (long)y1, (long)x2, (long)y2, (long)rx, (long)ry, (long)(rx + rw), (long)ry))
			return true;
		if(segmentsIntersect((long)x1, (long)y1, (long)x2, (long)y2, (long)rx, (long)(ry + rh), (long)rx, (long)ry))
			return true;
		if(segmentsIntersect((long)x1, (long)y1, (long)x2, (long)y2, (long)(rx + rw), (long)ry, (long)(rx + rw), (long)(ry + rh)))
			return true;
		if(segmentsIntersect((long)x1, (long)y1, (long)x2, (long)y2, (long)(rx + rw), (long)(ry + rh), (long)rx, (long)(ry + rh)))
			return true;
		return false;
	}
	public static final void swapPair(int[] pair){
		int first = pair[0];
		pair[0] = pair[1];
		pair[1] = first;
	}
	// Parameters along both segments use 12 fractional bits (4096 = end point)
	private static boolean segmentsIntersect(long ax1, long ay1, long ax2, long ay2, long bx1, long by1, long bx2, long by2){
		long dxA = ax2 - ax1;
		long dyA = ay2 - ay1;
		long dxB = bx2 - bx1;
		long dyB = by2 - by1;
		long nxB = dyB;
		long nyB = -dxB;
		long nxA = dyA;
		long nyA = -dxA;
		// denom is B's normal dotted with A's direction. The check below equals -denom < 0, so it
		// rejects every case where denom is positive.
		long denom = nxB * (ax2 - ax1) + nyB * (ay2 - ay1);
		if(-dyB * dxA + dxB * dyA < 0L)
			return false;
		boolean hit;
		// Parallel segments count only when they are collinear and start at the same point.
		if(denom == 0L){
			if(dxA == 0L && dyA == 0L || (ax1 - bx1) * nxB + (ay1 - by1) * nyB != 0L){
				hit = false;
			}else{
				if(ax1 == bx1 && ay1 == by1)
					return true;
				hit = false;
			}
		}else{
			try{
				// ta is where the crossing falls along A and tb where it falls along B, both in
				// steps of 1/4096; the crossing counts when both lie from 0 to 4096 inclusive.
				long ta = ((nxB * (bx1 - ax1) + nyB * (by1 - ay1)) << 12) / denom;
				long tb = ((nxA * (ax1 - bx1) + nyA * (ay1 - by1)) << 12) / (nxA * (bx2 - bx1) + nyA * (by2 - by1));
				hit = ta >= 0L && ta <= 4096L && tb >= 0L && tb <= 4096L;
			}catch(ArithmeticException e){
				hit = false;
			}
		}
		return hit;
	}
	/**
	 * Arms a multi-step cutscene. A later startLevel keeps these values instead of its defaults,
	 * and the portrait starts on the given side with the script's first frame.
	 */
	public static final void startScript(byte index, byte side){
		scriptActive = true;
		scriptIndex = index;
		scriptFrame = frameSequences[scriptIndex][0];
		direction = side;
		scriptStep = 0;
	}
	public static final int[] tanTable = new int[] {
		0		,17		,35		,53		,71		,
		89		,107	,125	,143	,162	,
		180		,199	,217	,236	,255	,
		274		,293	,313	,332	,352	,
		372		,393	,413	,434	,455	,
		477		,499	,521	,544	,567	,
		591		,615	,639	,664	,690	,
		717		,743	,771	,800	,829	,
		859		,890	,922	,954	,988	,
		1023	,1060	,1098	,1137	,1177	,
		1220	,1264	,1310	,1358	,1409	,
		1462	,1518	,1576	,1638	,1704	,
		1773	,1847	,1925	,2009	,2099	,
		2195	,2299	,2412	,2534	,2667	,
		2813	,2973	,3151	,3349	,3571	,
		3821	,4107	,4435	,4817	,5268	,
		5807	,6465	,7286	,8339	,9742	,
		11704	,14643	,19539	,29323	,58664	,
		0x7FFFFFFF		,-58664	,-29323	,-19539	,-14643	,
		-11704	,-9742	,-8339	,-7286	,-6465	,
		-5807	,-5268	,-4817	,-4435	,-4107	,
		-3821	,-3571	,-3349	,-3151	,-2973	,
		-2813	,-2667	,-2534	,-2412	,-2299	,
		-2195	,-2099	,-2009	,-1925	,-1847	,
		-1773	,-1704	,-1638	,-1576	,-1518	,
		-1462	,-1409	,-1358	,-1310	,-1264	,
		-1220	,-1177	,-1137	,-1098	,-1060	,
		-1024	,-988	,-954	,-922	,-890	,
		-859	,-829	,-800	,-771	,-743	,
		-717	,-690	,-664	,-639	,-615	,
		-591	,-567	,-544	,-521	,-499	,
		-477	,-455	,-434	,-413	,-393	,
		-372	,-352	,-332	,-313	,-293	,
		-274	,-255	,-236	,-217	,-199	,
		-180	,-162	,-143	,-125	,-107	,
		-89		,-71	,-53	,-35	,-17	,
		0		,17		,35		,53		,71		,
		89		,107	,125	,143	,162	,
		180		,199	,217	,236	,255	,
		274		,293	,313	,332	,352	,
		372		,393	,413	,434	,455	,
		477		,499	,521	,544	,567	,
		591		,615	,639	,664	,690	,
		717		,743	,771	,800	,829	,
		859		,890	,922	,954	,988	,
		1023	,1060	,1098	,1137	,1177	,
		1220	,1264	,1310	,1358	,1409	,
		1462	,1518	,1576	,1638	,1704	,
		1773	,1847	,1925	,2009	,2099	,
		2195	,2299	,2412	,2534	,2667	,
		2813	,2973	,3151	,3349	,3571	,
		3821	,4107	,4435	,4817	,5268	,
		5807	,6465	,7286	,8339	,9742	,
		11704	,14643	,19539	,29323	,58664	,
		0x7FFFFFFF		,-58664	,-29323	,-19539	,-14643	,
		-11704	,-9742	,-8339	,-7286	,-6465	,
		-5807	,-5268	,-4817	,-4435	,-4107	,
		-3821	,-3571	,-3349	,-3151	,-2973	,
		-2813	,-2667	,-2534	,-2412	,-2299	,
		-2195	,-2099	,-2009	,-1925	,-1847	,
		-1773	,-1704	,-1638	,-1576	,-1518	,
		-1462	,-1409	,-1358	,-1310	,-1264	,
		-1220	,-1177	,-1137	,-1098	,-1060	,
		-1024	,-988	,-954	,-922	,-890	,
		-859	,-829	,-800	,-771	,-743	,
		-717	,-690	,-664	,-639	,-615	,
		-591	,-567	,-544	,-521	,-499	,
		-477	,-455	,-434	,-413	,-393	,
		-372	,-352	,-332	,-313	,-293	,
		-274	,-255	,-236	,-217	,-199	,
		-180	,-162	,-143	,-125	,-107	,
		-89		,-71	,-53	,-35	,-17	
	};
	public static final int[] sinTable = new int[] {
		0,17,35,53,71,89,107,124,142,160,177,195,212,230,247,265,
		282,299,316,333,350,366,383,400,416,432,448,464,480,496,511,527,
		542,557,572,587,601,616,630,644,658,671,685,698,711,724,736,748,
		760,772,784,795,806,817,828,838,848,858,868,877,886,895,904,912,
		920,928,935,942,949,955,962,968,973,979,984,989,993,997,1001,1005,
		1008,1011,1014,1016,1018,1020,1021,1022,1023,1023, 1024
	};
	private static Random random = new Random(System.currentTimeMillis());

	/**
	 * Portrait animation for each step of each script; the portrait changes side whenever
	 * consecutive entries differ.
	 */
	public static final byte [][]frameSequences = new byte[][]{    
		{0,9,0},          
		{0,9,0},
		{0,11,0,11,0,11},
		{9,5},
		{5,0,5,0,5,0,5,0,11,0,11,0},
		{0,11}
	};
	
	 
	/**
	 * Each script's first string relative to 78: running sums of the sequence lengths after 14,
	 * giving 14, 17, 20, 26, 28 and 40.
	 */
	public static final byte offset1 = (byte)(14 + frameSequences[0].length);      
	public static final byte offset2 = (byte)(offset1 + frameSequences[1].length); 
	public static final byte offset3 = (byte)(offset2 + frameSequences[2].length);  
	public static final byte offset4 = (byte)(offset3 + frameSequences[3].length);    
	public static final byte offset5 = (byte)(offset4 + frameSequences[4].length);     
	public static final byte[] frameOffsets = new byte[]{14,offset1,offset2,offset3,offset4,offset5};
}
