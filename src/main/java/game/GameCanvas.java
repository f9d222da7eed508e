/*
 * Runs the whole game screen on the MIDP canvas. run() is a fixed-step loop: each 30 ms of elapsed
 * time it moves queued key presses into per-tick taps, advances the current top-level state (title
 * sequence, menus, gameplay or the short wait splash), and then repaints once. paint() branches on
 * the same state, and shows a progress bar while assets load synchronously between forced
 * repaints. Menus are list screens whose item ids index the localized strings, with a four-deep
 * stack for Back and an animated panel that opens the main menu. Progress is saved to a record
 * store, and online score submission runs network tasks on worker threads while modal dialogs wait
 * for them.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.playw.alexa.GameMIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
	// letters cycled through by each numeric key while entering a name
	public static char[][] keyLetters =
	{
		{ '0' },
		{ '1' },
		{ 'A', 'B', 'C', '2' },
		{ 'D', 'E', 'F', '3' },
		{ 'G', 'H', 'I', '4' },
		{ 'J', 'K', 'L', '5' },
		{ 'M', 'N', 'O', '6' },
		{ 'P', 'Q', 'R', 'S', '7' },
		{ 'T', 'U', 'V', '8' },
		{ 'W', 'X', 'Y', 'Z', '9' },
		{ },
		{ }
	};
	
	/**
	 * loadMusicIds registers entry 0 as the menu track and entry 1 as the gameplay track.
	 */
	public static final String[] musicFiles =
	{
		"music0.mid",
		"music1.mid"
	};
	
	/**
	 * Player handles returned by SoundManager.addPlayer and passed to playMusic.
	 */
	public static int menuMusicId;
	public static int gameMusicId;
	
	/**
	 * Top-level states read by updateGame and paint. STATE_WAIT is the short splash after the
	 * sound choice, and it is the only state where cheat codes are read.
	 */
	private static final byte	STATE_TITLE			= 0,
								STATE_MENU			= 1,
								STATE_GAME			= 2,
								STATE_WAIT			= 3;
	
	public static byte state = STATE_TITLE;
	
	/**
	 * Screen id and mode used when a pending transition is handled in the menu branch of
	 * updateGame.
	 */
	public static byte nextState;
	public static byte nextMode;
	public static boolean transitionPending = false;
	
	/**
	 * Each row is a three-tap sequence of button ids as produced by processKey, and the row index
	 * matches the CHEAT_ constants below. For example, 8 is the id that the fallback table in
	 * processKey gives KEY_NUM1.
	 */
	public static final int[][] cheatCodes =
	{
		{ 8, 8, 8 },
		{ 10, 10, 10 },
		{ 14, 14, 14 },
		{ 16, 16, 16 },
		{ 7, 7, 7 }
	};
	
	private static final byte CHEAT_UNLOCK_LEVELS = 0,
								CHEAT_GOD_MODE = 1,
								CHEAT_ALL_WEAPONS = 2,
								CHEAT_UNLIMITED_AMMO = 3,
								CHEAT_FAKE_HIGHSCORES = 4;
	
	/**
	 * cheatIndex picks the row being matched, and cheatStep counts how many of its keys have
	 * matched so far.
	 */
	public static byte cheatIndex, cheatStep;
	/**
	 * One flag per cheat row, set when its sequence completes. writeDefaultPlayer and the restart
	 * command read these flags.
	 */
	public static boolean[] cheatUnlocked;
	
	/**
	 * Phases of the main-menu panel opening, advanced by updatePanelPhase and drawn by drawPanel.
	 */
	private static final byte	PANEL_GROW		= 0,
								PANEL_TITLE		= 1,
								PANEL_EXTEND	= 2,
								PANEL_SETTLE	= 3,
								PANEL_READY		= 4;
	
	/**
	 * Current corner of the growing panel in pixels. The frame and the crosshair lines are drawn
	 * through this point.
	 */
	public static int panelW;
	public static int panelH;
	public static byte panelPhase;
	/**
	 * Wall-clock time when the current panel phase began.
	 */
	public static long phaseStartTime;
	
	/**
	 * Screen ids. Ids 0 to 7 also index screenItemIds, and in showLevelTitle's default case they
	 * index the title string.
	 */
	private static final byte	SCREEN_MAIN_MENU	= 0,
								SCREEN_NEW_GAME		= 1,
								SCREEN_OPTIONS		= 2,
								SCREEN_LANGUAGE		= 3,
								SCREEN_SOUND		= 4,
								SCREEN_HELP			= 5,
								SCREEN_HISCORES		= 6,
								SCREEN_LEVELS		= 7,
								SCREEN_STORY		= 8,
								SCREEN_LEVEL_INTRO	= 9,
								SCREEN_LOSE			= 10,
								SCREEN_WIN			= 11,
								SCREEN_SUMMARY		= 12;
	
	public static byte screen = SCREEN_MAIN_MENU;
	
	/**
	 * Endpoint pairs for the selection bar colour. drawBar swaps each pair after 1500 ms, so the
	 * colour runs back and forth.
	 */
	private int[] pulseRangeA = { 46, 77 } ;
	private int[] pulseRangeB = { 48, 97 } ;
	private int[] pulseRangeC = { 64, 100 } ;
	private int[] pulseRangeD = { 45, 100 } ;
	
	/**
	 * Start of the current colour half-cycle in drawBar.
	 */
	private long barStartTime;
	
	public static Image	zedLogo;
	public static int logoX;
	public static int logoY;
	public static int logoHeight;
	/**
	 * Replaced with the measured width only when showZedLogo is off; in that case zedLogo refers
	 * to the same image as playwLogo.
	 */
	public static int logoWidth = 126;
	public static Image playwLogo;
	public static int playwX, playwY, playwWidth, playwHeight;
	/**
	 * Shared by two title steps. In SPLASH_WIPE it is a fixed-point pixel distance with 10
	 * fractional bits. In SPLASH_ZED_WIPE it counts blacked-out regions from 0 to 8.
	 */
	public static int wipeProgress;
	/**
	 * gameTime of the last step change, used for the step delays.
	 */
	public static long lastActionTime;
	/**
	 * Current title step, one of the SPLASH_ constants.
	 */
	public static int stepIndex = 0;
	
	private static final byte	SPLASH_START	= 0,
								SPLASH_ZED		= 1,
								SPLASH_WIPE		= 2,
								SPLASH_ZED_WIPE	= 3,
								SPLASH_ZED_DOTS	= 4,
								SPLASH_PLAYW	= 5,
								SPLASH_PLAYW_WAIT = 6,
								SPLASH_DONE		= 7;
	
	/**
	 * gameTime when STATE_WAIT began. updateWait leaves the state 5000 ms later.
	 */
	private long waitStartTime;
	
	/**
	 * Localized text lines, indexed by menu item id and by fixed indices. setLanguage loads them.
	 */
	public static String[] strings;
	public static BitmapFont font;
	
	public static Image menuBackground;
	public static Image splashImage;
	public static Image loseImage;
	public static Image winImage;
	
	public static GameScene stage;
	
	/**
	 * Tile buffer. createOffscreen sizes it with one or two spare tiles in each direction.
	 */
	public static Image offscreen;
	public static int offscreenCols;
	public static int offscreenRows;
	public static Graphics offscreenGraphics;
	
	/**
	 * Levels with an index below this count can be chosen from the level list.
	 */
	public static int unlockedLevels = 1;
	
	public static Tileset[] tilesets;
	public static MapData map;
	public static Actor[] mapItems;
	
	public static byte levelIndex;
	public static int score = 0;
	/**
	 * Sent in the score record by writeSave, and cleared after the lose and win screens.
	 */
	public static int pendingBonus = 0;
	public static byte lives = 3;
	
	public static Sprite titleSprite;
	public static Sprite hudSprite;
	public static Sprite tileSprite;
	public static Sprite tileOverlaySprite;
	public static Sprite playerSprite;
	public static Sprite enemySprite;
	public static Sprite displaySprite;
	public static Sprite portraitSprite;
	
	/**
	 * Picked by the variant that loadLevel derives from the map's first tileset.
	 */
	public static final String[] playerSpriteFiles = { "07_1.aej", "07_2.aej", "07_3.aej" };
	public static final String[] enemySpriteFiles = { "08.aej", "09.aej", "10.aej" };
	
	public static byte enemyVariant;
	/**
	 * Mode flags passed to setScreen. Bits 0 to 3 choose which footer labels drawUnlockIcons
	 * draws, and bit 2 (value 4) also makes setScreen push the current screen. So mode 5 shows
	 * labels 32 and 34 and enables Back.
	 */
	public static byte unlockFlags = 0;
	
	// menu item ids of each list screen
	public static short[][] screenItemIds =
	{
		{ 7, 8, 9, 10, 11, 12, 13 },
		{ 15, 14 },
		{ 17, 18 },
		GameMIDlet.languageItems,
		{ 19, 20 },
		{ 23, 24, 25 },
		{ 22, 21 },
		{ 42, 43, 44, 45, 46, 47, 48, 49 }
	};
	
	/**
	 * Row of screenItemIds for the current screen. selectedIndex indexes into it.
	 */
	public short[] currentItems;
	
	/**
	 * scrollTop is the first visible row, visibleEnd the last visible row (inclusive) and
	 * selectedIndex the highlighted row. listY is where the first drawn row sits.
	 */
	public int scrollTop = 0;
	public int visibleEnd = 0;
	public int selectedIndex = 0;
	public int listY;
	
	/**
	 * Back stack, four deep: screen id, mode flags, and scroll plus selection packed into one
	 * byte. stackTop is -1 when the stack is empty.
	 */
	public byte[] stackScreens = new byte[4];
	public byte[] stackModes = new byte[4];
	public byte[] stackScrollPos = new byte[4];
	public int stackTop = -1;
	
	/**
	 * refreshFrame adds to fadeTicks, and drawLoading fills fadeTicks of fadeDuration steps. paint
	 * keeps showing the loading screen until fadeTicks reaches fadeDuration.
	 */
	public static int fadeTicks = 0;
	public static int fadeDuration = 0;
	public static boolean loading = false;
	
	/**
	 * Text typed with multi-tap keys while nameEntryMode is set.
	 */
	public static final StringBuffer nameBuffer = new StringBuffer();
	
	/**
	 * Button ids that index keyDown, keyTaps and keyPresses. processKey maps number keys 0 to 9 to
	 * ids 7 to 16, so KEY_2, KEY_5 and KEY_8 are 9, 12 and 15.
	 */
	private static final byte	KEY_UP			= 0,
								KEY_DOWN		= 1,
								KEY_SELECT		= 4,
								KEY_FIRE		= 5,
								KEY_BACK		= 6,
								KEY_2			= 9,
								KEY_5			= 12,
								KEY_8			= 15;
	
	/**
	 * keyDown holds whether each button is held. keyPresses counts presses queued by the event
	 * thread. keyTaps holds the count for the current tick, filled by updateKeyTaps.
	 */
	public static boolean[] keyDown = new boolean[20];
	public static byte[] keyTaps = new byte[20];
	public static byte[] keyPresses = new byte[20];
	
	/**
	 * Multi-tap state. Pressing lastKeyCode again within 500 ms of lastKeyTime replaces the last
	 * letter with the next one in the cycle.
	 */
	public static long lastKeyTime;
	public static int cycleIndex;
	public static int lastKeyCode;
	public static int maxNameLength = 16;
	public static boolean nameEntryMode = false;
	
	/**
	 * When set, paint draws the menu background and this dialog in place of the state's own view.
	 */
	public Dialog dialog = null;
	/**
	 * These flags make repeated loads skip the work and repeated unloads do nothing.
	 */
	public boolean assetsLoaded = false;
	private boolean levelLoaded;
	private boolean stageLoaded;
	/**
	 * Set once drawSequence has drawn the current title step. updateSequence waits for it before
	 * advancing timed steps.
	 */
	public boolean frameReady = false;
	
	/**
	 * Grows by FRAME_INTERVAL each tick, so it counts simulated time, not wall time.
	 */
	public static long gameTime = 0L;
	public static boolean running = false;
	public static boolean frameUpdated = false;
	/**
	 * Wall time when playMusic last started a track. updateGame starts the track again after 38000
	 * ms in menus and after 1000 ms in play.
	 */
	public static long lastNetworkTime = 0L;
	public static long totalElapsed = 0L;
	public static long lastFrameTime;
	/**
	 * Milliseconds not yet consumed by update ticks.
	 */
	public static int frameAccumulator;
	public static int updatesThisFrame;
	
	/**
	 * Lines of the second text file, used for network prompts and errors.
	 */
	public static String[] errorStrings;
	
	/**
	 * Entries parsed from the server reply by readHighscores.
	 */
	public static HighscoreEntry[] highscoreEntries;
	public static int highscoreCount;
	
	private static final int FRAME_INTERVAL = 30;
	
	/**
	 * List layout: at most 6 rows inside the 266-pixel area that starts at y 98. Each row is 30
	 * pixels high with a 10-pixel gap, so rows are 40 pixels apart.
	 */
	private static final int LIST_MAX_ROWS = 6;
	private static final int LIST_TOP = 98;
	private static final int LIST_HEIGHT = 266;
	private static final int LIST_ROW_HEIGHT = 30;
	private static final int LIST_ROW_GAP = 10;
	private static final int LIST_ITEM_HEIGHT = 40;
	
	/**
	 * One row of the server's score list as read by readHighscores.
	 */
	public static final class HighscoreEntry
	{
		public int score;
		public String code;
		public String name;
		public long date; public int rank;
	}
	
	/**
	 * Only switches to full screen and clears cheat progress. All loading starts later from run()
	 * through updateSequence.
	 */
	public GameCanvas()
	{
		this.enableFullScreen();
		resetCheats();
	}
	
	/**
	 * Allocates the five flags on first use, then clears them and the matching progress.
	 */
	private static void resetCheats()
	{
		if (GameCanvas.cheatUnlocked == null)
			GameCanvas.cheatUnlocked = new boolean[5];
		for (int i = 0; i < 5; ++i)
			GameCanvas.cheatUnlocked[i] = false;
		GameCanvas.cheatIndex = 0;
		GameCanvas.cheatStep = 0;
	}
	
	/**
	 * Feeds one tick's taps into the cheat matcher, and does nothing outside STATE_WAIT. A tap
	 * that matches the expected key advances the step; finishing a row sets its flag and starts
	 * matching over. A wrong key can still begin a different code, as the else branch shows.
	 */
	private static void checkCheatCode()
	{
		if (GameCanvas.state != STATE_WAIT)
			return;
		int pressedKey = -1;
		// If several buttons were tapped in one tick, the highest button id wins.
		for (int i = 0; i < 20; ++i)
		{
			if (GameCanvas.keyTaps[i] > 0)
				pressedKey = i;
		}
		if (pressedKey == -1)
			return;
		if (GameCanvas.cheatCodes[GameCanvas.cheatIndex][GameCanvas.cheatStep] == pressedKey)
		{
			++GameCanvas.cheatStep;
			// Whole sequence entered: apply the cheat and reset both counters.
			if (GameCanvas.cheatStep == GameCanvas.cheatCodes[GameCanvas.cheatIndex].length)
			{
				switch (GameCanvas.cheatIndex)
				{
					case CHEAT_UNLOCK_LEVELS:
						// Opens all eight levels on the level list.
						GameCanvas.unlockedLevels = 8;
						System.out.println("CHEAT_UNLOCK_LEVELS");
						break;
					case CHEAT_GOD_MODE:
						System.out.println("CHEAT_GOD_MODE");
						break;
					case CHEAT_ALL_WEAPONS:
						System.out.println("CHEAT_ALL_WEAPONS");
						break;
					case CHEAT_UNLIMITED_AMMO:
						System.out.println("CHEAT_UNLIMITED_AMMO");
						break;
					case CHEAT_FAKE_HIGHSCORES:
						System.out.println("CHEAT_FAKE_HIGHSCORES");
						break;
				}
				GameCanvas.cheatUnlocked[GameCanvas.cheatIndex] = true;
				GameCanvas.cheatStep = 0;
				GameCanvas.cheatIndex = 0;
			}
		}
		else
		{
			GameCanvas.cheatIndex = 0;
			GameCanvas.cheatStep = 0;
			// With cheatStep at 0, looks for a row that starts with the tapped key, trying at most
			// five rows. Example: while matching row 0, button 10 is tapped. Row 0 starts with 8,
			// row 1 starts with 10, so matching continues at row 1, step 1.
			for (int tries = 0; GameCanvas.cheatCodes[GameCanvas.cheatIndex][GameCanvas.cheatStep] != pressedKey && tries < 5; ++tries)
			{
				GameCanvas.cheatIndex = (byte)((GameCanvas.cheatIndex + 1) % 5);
			}
			if (GameCanvas.cheatCodes[GameCanvas.cheatIndex][GameCanvas.cheatStep] == pressedKey)
			{
				GameCanvas.cheatStep = (byte)(GameCanvas.cheatStep + 1);
			}
			else
			{
				GameCanvas.cheatIndex = 0;
				GameCanvas.cheatStep = 0;
			}
		}
	}
	
	private void enableFullScreen()
	{
		this.setFullScreenMode(true);
	}
	
	/**
	 * Loads both logos and centres them on the 352x416 screen, repainting the progress bar between
	 * loads. Example: a 100-pixel-wide image gets x = 176 - 50 = 126. When showZedLogo is off,
	 * zedLogo reuses playwLogo, so later steps that draw zedLogo still have an image.
	 */
	private void loadLogos()
	{
		loading = true;
		fadeDuration = 3;
		fadeTicks = 0;
		refreshFrame();
		
		GameCanvas.playwLogo = ResourceLoader.getInstance().loadImage( "playw.png" );
		
		playwWidth = GameCanvas.playwLogo.getWidth();
		playwHeight = GameCanvas.playwLogo.getHeight();
		
		playwX = 176 - (playwWidth >> 1);
		playwY = 208 - (playwHeight >> 1);
		refreshFrame();
		
		if (GameMIDlet.showZedLogo)
		{
			GameCanvas.zedLogo = ResourceLoader.getInstance().loadImage( "zed.png" );
		}
		else
		{
			GameCanvas.zedLogo = GameCanvas.playwLogo;
			logoWidth = zedLogo.getWidth();
		}
		logoHeight = GameCanvas.zedLogo.getHeight();
		logoX = 176 - (logoWidth >> 1);
		logoY = 208 - (logoHeight >> 1);
		
		refreshFrame();
		loading = false;
	}
	
	/**
	 * Cleared when the title sequence ends, because the menus never draw the logos.
	 */
	private static void unloadLogos()
	{
		GameCanvas.playwLogo = null;
		GameCanvas.zedLogo = null;
		GameScene.triggerPressure();
	}
	
	private static void loadMusicIds()
	{
		menuMusicId = SoundManager.getInstance().addPlayer(musicFiles[0]);
		gameMusicId = SoundManager.getInstance().addPlayer(musicFiles[1]);
	}
	
	/**
	 * Loads what the title sequence and loading screen need: the font, the title sprite with its
	 * palette entries, and both music tracks. The sprite is left on variant 2, the same variant
	 * startLevel and loadMenuAssets select while loading.
	 */
	private void loadStartAssets()
	{
		font = BitmapFont.load(ResourceLoader.getInstance().loadBytes("gamefont.nfont"));
		
		GameCanvas.titleSprite = new Sprite(ResourceLoader.getInstance().loadBytes("01.aej"), -1);
		GameCanvas.titleSprite.setPalette(2, 0xFF000000, 0);
		GameCanvas.titleSprite.setVariant(2);
		GameCanvas.titleSprite.setPalette(1, 0xFF009900, 0x009900);
		
		loadMusicIds();
	}
	
	/**
	 * Loads the four menu images only once; unloadMenuAssets clears assetsLoaded so they load
	 * again later. The paired refreshFrame calls move the progress bar before and after the loads.
	 */
	private void loadMenuAssets()
	{
		if (assetsLoaded)
			return;
		loading = true;
		if (titleSprite != null)
			GameCanvas.titleSprite.setVariant(2);
		fadeDuration = 3;
		fadeTicks = 0;
		refreshFrame();
		refreshFrame();
		
		GameCanvas.menuBackground = ResourceLoader.getInstance().loadImage("m_bg.png");
		GameCanvas.splashImage = ResourceLoader.getInstance().loadImage("splash.png");
		GameCanvas.loseImage = ResourceLoader.getInstance().loadImage("lose.png");
		GameCanvas.winImage = ResourceLoader.getInstance().loadImage("win.png");
		
		refreshFrame();
		refreshFrame();
		assetsLoaded = true;
		loading = false;
	}
	
	/**
	 * Does something only while loading. It adds one bar tick and forces a synchronous repaint,
	 * because these loads block the loop thread that normally calls repaint in run().
	 */
	private void refreshFrame()
	{
		if (loading)
		{
			++GameCanvas.fadeTicks;
			this.repaint();
			this.serviceRepaints();
		}
	}
	
	private void unloadMenuAssets()
	{
		GameCanvas.menuBackground = null;
		GameCanvas.splashImage = null;
		GameCanvas.loseImage = null;
		GameCanvas.winImage = null;
		
		GameScene.triggerPressure();
		assetsLoaded = false;
	}
	
	/**
	 * Shows a 10-tick progress bar while the level and the stage load. lastFrameTime is reset
	 * afterwards so frameDelta does not count the loading time as one long frame.
	 */
	private void startLevel(byte levelId)
	{
		loading = true;
		GameCanvas.titleSprite.setVariant(2);
		fadeDuration = 10;
		fadeTicks = 0;
		
		loadLevel(levelId);
		loadStageAssets();
		
		GameCanvas.titleSprite.setVariant(0);
		loading = false;
		lastFrameTime = System.currentTimeMillis();
	}
	
	/**
	 * Loads the map, two tilesets, the tile, overlay, enemy and player sprites, and the map items.
	 * If the level is already loaded, it only advances the bar five ticks, so the bar still fills.
	 */
	private final void loadLevel(byte levelId)
	{
		if (levelLoaded)
		{
			for (int i = 0; i < 5; ++i)
				this.refreshFrame();
			return;
		}
		
		final int[] tmp = new int[1];
		
		GameCanvas.map = MapData.load("level" + levelId + ".map");
		
		this.refreshFrame();
		
		if (GameCanvas.tilesets == null)
			GameCanvas.tilesets = new Tileset[2];
		
		this.refreshFrame();
		
		for (byte i = 0; i < 2; ++i)
		{
			GameCanvas.tilesets[i] = new Tileset("tileset" + map.getTilesetId(i) + ".png", GameCanvas.map.tileWidth, GameCanvas.map.tileHeight);
			Tileset.loadInfo("graphicSet" + map.getTilesetId(i) + ".nfo", GameCanvas.tilesets[i]);
			
			this.refreshFrame();
		}
		
		// Levels 0 to 3 use one tile sprite file, and every later level uses the other.
		switch (levelIndex)
		{
			case 0:
			case 1:
			case 2:
			case 3:
				GameCanvas.tileSprite = new Sprite(ResourceLoader.getInstance().loadBytes("03.aej"), tmp, false, 3000);
				break;
				
			default:
				GameCanvas.tileSprite = new Sprite(ResourceLoader.getInstance().loadBytes("04.aej"), tmp, false, 3000);
				break;
		}
		
		// Only levels 2 and 7 get an overlay sprite; every other level clears it.
		switch (levelIndex)
		{
			default:
				GameCanvas.tileOverlaySprite = null;
				break;
				
			case 2:
				GameCanvas.tileOverlaySprite = new Sprite(ResourceLoader.getInstance().loadBytes("05.aej"), -1);
				break;
				
			case 7:
				GameCanvas.tileOverlaySprite = new Sprite(ResourceLoader.getInstance().loadBytes("05.aej"), -1);
				break;
		}
		
		int variant = 0;
		
		// The first tileset id picks the sprite set: ids 0 and 1 give variant 0, 2 and 3 give 1, 4
		// and 5 give 2, and any other id gives 0. Example: tileset id 3 loads 09.aej for the enemy
		// and 07_2.aej for the player.
		switch (GameCanvas.map.getTilesetId((byte) 0))
		{
			case 0:
			case 1:
				variant = GameCanvas.enemyVariant = 0;
				break;
				
			case 2:
			case 3:
				variant = GameCanvas.enemyVariant = 1;
				break;
				
			case 4:
			case 5:
				variant = GameCanvas.enemyVariant = 2;
				break;
				
			default:
				variant = GameCanvas.enemyVariant = 0;
				break;
		}
		
		GameCanvas.enemySprite = new Sprite(ResourceLoader.getInstance().loadBytes(GameCanvas.enemySpriteFiles[GameCanvas.enemyVariant]), tmp, false, -1);
		
		GameCanvas.mapItems = MapData.loadItems("level" + levelId + ".map.items");
		
		// Only levels 2 and 7 call GameScene.spawnItem, each with its own fixed arguments.
		switch (levelIndex)
		{
			case 2:    GameScene.spawnItem(1000, 100, (byte) 39, (byte) 1);    break;
			case 7:    GameScene.spawnItem(1581, 200, (byte) 39, (byte) 0);    break;
		}
		
		GameCanvas.playerSprite = new Sprite(ResourceLoader.getInstance().loadBytes(GameCanvas.playerSpriteFiles[variant]), tmp, false, -1);
		
		this.refreshFrame();
		
		levelLoaded = true;
	}
	
	/**
	 * Builds the tile buffer, the scene and the display, portrait and HUD sprites, using the same
	 * skip-if-loaded rule as loadLevel. The GameScene object is created once and then reused.
	 * setPlayerStart receives the map's size before stage.loadLevel runs.
	 */
	private final void loadStageAssets()
	{
		if (stageLoaded)
		{
			for (int i = 0; i < 5; ++i)
				this.refreshFrame();
			return;
		}
		
		final int[] cachePriority = new int[1];
		
		GameCanvas.createOffscreen(352, GameScene.viewHeight, (byte)20, (byte)20);
		
		this.refreshFrame();
		
		if (GameCanvas.stage == null)
			GameCanvas.stage = new GameScene();
		GameScene.setPlayerStart(GameCanvas.map.cols, GameCanvas.map.rows, GameCanvas.map.tileWidth, GameCanvas.map.tileHeight);
		GameCanvas.stage.loadLevel();
		
		this.refreshFrame();
		
		GameCanvas.displaySprite = new Sprite(ResourceLoader.getInstance().loadBytes("display.aej"), cachePriority, false, -1);
		
		this.refreshFrame();
		
		GameCanvas.portraitSprite = new Sprite(ResourceLoader.getInstance().loadBytes("portraits.aej"), cachePriority, false, 1000);
		
		GameCanvas.hudSprite = new Sprite(ResourceLoader.getInstance().loadBytes("02.aej"), cachePriority, false, 10000);
		
		this.refreshFrame();
		stageLoaded = true;
		
		this.refreshFrame();
	}
	
	/**
	 * Sizes the buffer in whole tiles plus spare: one extra tile when the size divides evenly, two
	 * otherwise. Example: width 352 with 20-pixel tiles is 17 remainder 12, so 19 columns, 380
	 * pixels wide.
	 */
	private static void createOffscreen(final int w, final int h, final byte tw, final byte th)
	{
		offscreenCols = w / tw + ((w % tw == 0) ? 1 : 2);
		offscreenRows = h / th + ((h % th == 0) ? 1 : 2);
		GameCanvas.offscreen = Image.createImage(GameCanvas.offscreenCols * tw, GameCanvas.offscreenRows * th);
		GameCanvas.offscreenGraphics = GameCanvas.offscreen.getGraphics();
	}
	
	private static void releaseOffscreen()
	{
		GameCanvas.offscreen = null;
		GameCanvas.offscreenGraphics = null;
	}
	
	/**
	 * Unloads the stage first, then the level data.
	 */
	private void unloadAll()
	{
		unloadStage();
		unloadLevel();
	}
	
	/**
	 * Clears the level references only when a level is loaded, so a second call does nothing.
	 */
	private final void unloadLevel()
	{
		if (levelLoaded)
		{
			GameCanvas.map = null;
			GameCanvas.mapItems = null;
			GameCanvas.tilesets = null;
			GameCanvas.tileSprite = null;
			GameCanvas.tileOverlaySprite = null;
			GameCanvas.playerSprite = null;
			levelLoaded = false;
			
			GameScene.triggerPressure();
		}
	}
	
	/**
	 * Same guard as unloadLevel, using stageLoaded.
	 */
	private final void unloadStage()
	{
		if (stageLoaded)
		{
			releaseOffscreen();
			
			GameCanvas.stage = null;
			GameCanvas.hudSprite = null;
			GameCanvas.portraitSprite = null;
			GameCanvas.displaySprite = null;
			
			stageLoaded = false;
			
			GameScene.triggerPressure();
		}
	}
	
	/**
	 * Stores the language index, then loads both text files whose names contain that language's
	 * code. Either array becomes null if its file fails to load.
	 */
	private static void setLanguage(int languageIndex)
	{
		GameMIDlet.languageIndex = languageIndex;
		GameMIDlet.setLocale();
		GameCanvas.strings = loadTextFile("lang" + GameMIDlet.languageCodes[GameMIDlet.languageIndex] + ".dat");
		GameCanvas.errorStrings = loadTextFile("highscores" + GameMIDlet.languageCodes[GameMIDlet.languageIndex] + ".dat");
	}
	
	/**
	 * Cuts the text after each match and appends the part before it plus the replacement. Example:
	 * "a^b^" with "^" replaced by a newline appends "a\n", then "b\n", then the empty rest. An
	 * empty text or an empty pattern comes back unchanged.
	 */
	private static String replaceAll(String text, String pattern, String replacement)
	{
		if (text.length() == 0)
			return text;
		final int length = pattern.length();
		if (length == 0)
			return text;
		final StringBuffer buffer = new StringBuffer();
		int index;
		for (; (index = text.indexOf(pattern)) != -1; text = text.substring(index + length))
		{
			if (index != 0)
				buffer.append(text.substring(0, index) + replacement);
			else
				buffer.append(replacement);
		}
		buffer.append(text);
		return buffer.toString();
	}
	
	// splits a UTF-8 file into lines; '^' in a line stands for a line break
	private static String[] loadTextFile(String fileName)
	{
		// A line is kept only when a newline byte ends it, so bytes after the last newline are not
		// returned. A trailing carriage return is removed after the caret replacement. Any
		// exception makes the method return null.
		String[] lines;
		try
		{
			final byte[] data = ResourceLoader.getInstance().loadBytes(fileName);
			final Vector vector = new Vector();
			final ByteArrayInputStream input = new ByteArrayInputStream(data);
			final ByteArrayOutputStream line = new ByteArrayOutputStream();
			int read;
			while ((read = input.read()) != -1)
			{
				if (read != 10)
					line.write(read);
				if (read == 10)
				{
					vector.addElement(new String(line.toByteArray(), "UTF-8"));
					line.reset();
				}
			}
			lines = new String[vector.size()];
			for (int i = 0; i < vector.size(); ++i)
			{
				lines[i] = (String) vector.elementAt(i);
				lines[i] = replaceAll(lines[i], "^", "\n");
				if (lines[i].endsWith("\r"))
					lines[i] = lines[i].substring(0, lines[i].length() - 1);
			}
			input.close();
			line.close();
		}
		catch (Exception e)
		{
			return null;
		}
		GameScene.triggerPressure();
		return lines;
	}
	
	/**
	 * Writes the player data for a save made with no Player: five entries, each a boolean then an
	 * int. Without cheats, only entry 0 is true and every count is 0. CHEAT_ALL_WEAPONS sets every
	 * flag, and CHEAT_UNLIMITED_AMMO sets every count to 99.
	 */
	private static final void writeDefaultPlayer(DataOutputStream outStr)
	{
		try
		{
			for (int i = 0; i < 5; ++i)
			{
				outStr.writeBoolean(cheatUnlocked[CHEAT_ALL_WEAPONS] ? true : i == 0);
				outStr.writeInt(cheatUnlocked[CHEAT_UNLIMITED_AMMO] ? 99 : 0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes every existing record and adds a single new one. Its layout is: level index byte,
	 * unlocked count byte, score int, then the player data. Any failure is printed and the save is
	 * skipped.
	 */
	public static final void saveGame()
	{
		try
		{
			final RecordStore store = RecordStore.openRecordStore("alexaDA", true);
			final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement())
				store.deleteRecord(enumeration.nextRecordId());
			final ByteArrayOutputStream b = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(b);
			dos.writeByte(levelIndex);
			dos.writeByte(unlockedLevels);
			dos.writeInt(score);
			if (GameScene.player != null)
				GameScene.player.writeWeapon(dos);
			else
				writeDefaultPlayer(dos);
			final byte[] data = b.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the first record back in saveGame's order, creating a Player if there is none. The
	 * store is closed in finally even when reading fails. A missing or unreadable store returns
	 * false, which the menu treats as no saved game.
	 */
	private static boolean loadGame()
	{
		try
		{
			final RecordStore store = RecordStore.openRecordStore("alexaDA", false);
			try
			{
				final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
				final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(enumeration.nextRecord()));
				levelIndex = dis.readByte();
				unlockedLevels = dis.readByte();
				score = dis.readInt();
				if (GameScene.player == null)
					GameScene.player = new Player();
				GameScene.player.readWeapon(dis);
				return true;
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * During play, hiding the canvas clears all queued input and marks Back as held.
	 */
	public final void hideNotify()
	{
		if (GameCanvas.stage != null && state == STATE_GAME && !loading)
		{
			clearKeys();
			GameCanvas.keyDown[KEY_BACK] = true;
		}
	}
	
	/**
	 * Showing the canvas again during play does the same as hideNotify.
	 */
	public final void showNotify()
	{
		if (GameCanvas.stage != null && state == STATE_GAME && !loading)
		{
			clearKeys();
			GameCanvas.keyDown[KEY_BACK] = true;
		}
	}
	
	/**
	 * Paints black until run() has started. While loading, it draws the progress screen until
	 * fadeTicks reaches fadeDuration, then clears loading and paints the normal view. An open
	 * dialog covers every state.
	 */
	public final void paint(final Graphics g)
	{
		if (!running)
		{
			g.setColor(0xFF000000);
			g.fillRect(0, 0, 352, 416);
			return;
		}
		
		if (loading)
		{
			drawLoading(g);
			
			if (fadeTicks < fadeDuration)
				return;
			
			loading = false;
		}
		if (dialog != null)
		{
			drawMenuBackground(g);
			dialog.paint(g);
			return;
		}
		switch (state)
		{
			case STATE_TITLE:
				drawSequence(g);
				return;
				
			case STATE_MENU:
				if (assetsLoaded)
				{
					drawMenuBackground(g);
					drawPanel(g);
					return;
				}
				break;
				
			case STATE_GAME:
				drawStage(g);
				return;
				
			case STATE_WAIT:
				drawSplash(g);
				return;
				
			case 4:
				return;
				
			default:
				g.setColor(0xFF000000);
				g.fillRect(0, 0, 352, 416);
				break;
		}
	}
	
	/**
	 * The time in 100 ms steps, modulo 3, shows the prompt one step in three, so it blinks.
	 */
	private static void drawSplash(final Graphics g)
	{
		int mode = (int)((System.currentTimeMillis() / 100L) % 3L);
		
		g.drawImage(GameCanvas.splashImage, 0, 0, 20);
		
		switch (mode)
		{
			case 0:
				g.setClip(0, 0, 352, 416);
				GameCanvas.font.drawText(g, " - " + GameCanvas.strings[50] + " - ", 0, 277, 352, 138, 3);
				break;
		}
	}
	
	/**
	 * Draws the current title step. frameReady tells updateSequence that this step has been drawn
	 * at least once.
	 */
	private void drawSequence(Graphics g)
	{
		frameReady = false;
		switch (stepIndex)
		{
			case SPLASH_ZED:
				if (GameMIDlet.showZedLogo)
				{
					g.setColor(0xFF9ECE0E);
					g.fillRect(0, 0, 352, 416);
					g.drawImage(zedLogo, logoX, logoY, 20);
				}
				else
				{
					g.setColor(0xFFFF9900);
					g.fillRect(0, 0, 352, 416);
				}
				break;
				
			case SPLASH_WIPE:
				g.setColor(0xFF000000);
				
				if (GameMIDlet.showZedLogo)
					drawDiagonalHatch(g, logoX + logoWidth - 24, logoY + logoHeight, 24);
				
				// wipeProgress >> 10 turns the fixed-point value into pixels. All four logo edges
				// extend outward by that many pixels.
				g.drawLine(logoX - (wipeProgress >> 10), logoY, logoX + logoWidth + (wipeProgress >> 10), logoY);
				g.drawLine(logoX - (wipeProgress >> 10), logoY + logoHeight, logoX + logoWidth + (wipeProgress >> 10), logoY + logoHeight);
				g.drawLine(logoX, logoY - (wipeProgress >> 10), logoX, logoY + logoHeight + (wipeProgress >> 10));
				g.drawLine(logoX + logoWidth, logoY - (wipeProgress >> 10), logoX + logoWidth, logoY + logoHeight + (wipeProgress >> 10));
				break;
				
			case SPLASH_ZED_WIPE:
				g.setClip(0, 0, 352, 416);
				g.setColor(0xFF000000);
				
				// Each value from 0 to 7 blacks out one region around the logo. A value of 8 or
				// more draws nothing and ends the step's drawing.
				switch (wipeProgress)
				{
					case 0:
						g.fillRect(0, logoY + logoHeight, logoX, 416 - (logoY + logoHeight));
						break;
						
					case 1:
						g.fillRect(logoX, 0, logoWidth, logoY);
						break;
						
					case 2:
						g.fillRect(logoX + logoWidth, logoY + logoHeight, 352 - (logoX + logoWidth), 416 - (logoY + logoHeight));
						break;
						
					case 3:
						g.fillRect(logoX + logoWidth, 0, 352 - (logoX + logoWidth), logoY);
						break;
						
					case 4:
						g.fillRect(0, logoY, logoX, logoHeight);
						break;
						
					case 5:
						g.fillRect(logoX, logoY + logoHeight, logoWidth, 416 - (logoY + logoHeight));
						break;
						
					case 6:
						g.fillRect(0, 0, logoWidth, logoY);
						break;
						
					case 7:
						g.fillRect(logoX + logoWidth, logoY, 352 - (logoX + logoWidth), logoHeight);
						break;
						
					default:
						frameReady = true;
						return;
				}
				break;
				
			case SPLASH_ZED_DOTS:
				g.setColor(0x000000);
				drawGridHatch(g, logoX, logoY, zedLogo.getWidth(), logoHeight);
				break;
				
			case SPLASH_PLAYW:
				g.setColor(0x000000);
				g.drawImage(playwLogo, playwX, playwY, 20);
				drawGridHatch(g, playwX, playwY, playwWidth, playwHeight);
				break;
				
			case SPLASH_PLAYW_WAIT:
				g.setColor(0x000000);
				g.drawImage(playwLogo, playwX, playwY, 20);
				break;
		}
		
		frameReady = true;
	}
	
	/**
	 * Draws a right triangle size lines tall, with the right edge at x + size. Example: size 24
	 * gives 24 lines whose widths shrink from 24 to 1 pixel going up.
	 */
	private static void drawDiagonalHatch(Graphics g, int x, int y, int size)
	{
		for (int i = 0; i < size; ++i)
			g.drawLine(x + i, y - i, x + size, y - i);
	}
	
	/**
	 * Lines every second pixel, first across and then down, make a grid over the rectangle.
	 * Example: h 40 gives 20 horizontal lines at y, y+2, ... y+38.
	 */
	private static void drawGridHatch(Graphics g, int x, int y, int w, int h)
	{
		final int rows = h >> 1;
		for (int i = 0; i < rows; ++i)
			g.drawLine(x, y + (i << 1), x + w, y + (i << 1));
		final int cols = w >> 1;
		for (int i = 0; i < cols; ++i)
			g.drawLine(x + (i << 1), y, x + (i << 1), y + h);
	}
	
	/**
	 * During the opening phases, the clip ends at the panel's current height so nothing below the
	 * moving edge shows. The list is drawn from PANEL_SETTLE on, and PANEL_READY uses the full
	 * screen.
	 */
	private void drawPanel(Graphics g)
	{
		switch (panelPhase)
		{
			case PANEL_GROW:
				g.setClip(0, 0, 352, panelH + 1);
				drawMapFrame(g);
				drawCursor(g);
				return;
			case PANEL_TITLE:
				g.setClip(0, 0, 352, panelH + 1);
				drawMapFrame(g);
				drawCursor(g);
				drawPanelTimer(g);
				return;
			case PANEL_EXTEND:
				g.setClip(0, 0, 352, panelH + 1);
				drawMapFrame(g);
				drawCursor(g);
				drawPanelTimer(g);
				return;
			case PANEL_SETTLE:
				g.setClip(0, 0, 352, panelH + 1);
				drawMapFrame(g);
				drawCursor(g);
				break;
			case PANEL_READY:
				g.setClip(0, 0, 352, 416);
				drawMapFrame(g);
				break;
				
			default:
				return;
		}
		drawPanelTimer(g);
		drawScreen(g);
	}
	
	private static void drawPanelTimer(Graphics g)
	{
		GameCanvas.font.drawPage(g, System.currentTimeMillis());
	}
	
	/**
	 * Summary screen: five labels, strings 72 to 76, at 40-pixel steps from y 129. Each has a
	 * value right-aligned at x 310: a fixed 500, three bonuses from GameScene, then the score.
	 */
	private static void drawHighscores(Graphics g)
	{
		for (int i = 0, y = 129; i < 5; ++i, y += 40)
		{
			g.setClip(0, 0, 352, 416);
			GameCanvas.font.drawText(g, GameCanvas.strings[72 + i], 38, y, 20);
			switch (i)
			{
				case 0:
					GameCanvas.font.drawText(g, "500", 310, y, 24);
					break;
				case 1:
					GameCanvas.font.drawText(g, String.valueOf(GameScene.getDifficultyBonus()), 310, y, 24);
					break;
				case 2:
					GameCanvas.font.drawText(g, String.valueOf(GameScene.getLifeBonus()), 310, y, 24);
					break;
				case 3:
					GameCanvas.font.drawText(g, String.valueOf(GameScene.getShieldBonus()), 310, y, 24);
					break;
				case 4:
					GameCanvas.font.drawText(g, "" + GameCanvas.score, 310, y, 24);
					break;
			}
		}
		
		drawUnlockIcons(g, GameCanvas.unlockFlags);
	}
	
	private final void drawScreen(Graphics g)
	{
		switch (GameCanvas.screen)
		{
			case SCREEN_SUMMARY:
				drawHighscores(g);
				return;
				
			default:
				drawList(g);
				return;
		}
	}
	
	/**
	 * Draws rows scrollTop to visibleEnd at 40-pixel steps from listY, centred at x 176. The
	 * selected row gets the pulsing bar, and offset centres the 30-pixel bar on the font's line
	 * height. Chevrons appear while rows remain below visibleEnd.
	 */
	private final void drawList(Graphics g)
	{
		final int offset = (LIST_ROW_HEIGHT - GameCanvas.font.lineHeight) >> 1;
		int i, y;
		for (i = this.scrollTop, y = this.listY; i <= this.visibleEnd; ++i, y += 40)
		{
			if (i == this.selectedIndex)
				this.drawBar(g, 66, y - offset, 216);
			
			g.setClip(0, 0, 352, 416);
			
			switch (GameCanvas.screen)
			{
				default:
					GameCanvas.font.drawText(g, GameCanvas.strings[this.currentItems[i]], 176, y, 17);
					break;
					
				case SCREEN_LANGUAGE:
					GameCanvas.font.drawText(g, GameMIDlet.languageNames[i], 176, y, 17);
					break;
			}
		}
		
		if (this.visibleEnd < this.currentItems.length - 1)
			Dialog.drawBottomChevrons(g, 0xFF2B83A3);
		
		drawUnlockIcons(g, GameCanvas.unlockFlags);
	}
	
	/**
	 * The title box follows the panel corner until panelH reaches 84, then stays 276 by 30. The
	 * subtitle and list boxes are drawn in every phase.
	 */
	private static void drawMapFrame(Graphics g)
	{
		g.setColor(0xFF39C5F7);
		
		if (panelH < 84)
			g.drawRect(36, 54, panelW - 36 + 1, panelH - 54);
		else
			g.drawRect(36, 54, 276, 30);
		
		g.drawRect(84, 84, 180, 14);
		g.drawRect(36, 98, 276, 266);
	}
	
	/**
	 * Marks the panel's moving corner with a small square and with lines across the whole screen.
	 */
	private static void drawCursor(Graphics g)
	{
		g.setColor(0xFF39C5F7);
		g.drawRect(panelW - 2, panelH - 2, 4, 4);
		
		g.setColor(0xFF2B83A3);
		g.drawLine(0, panelH, 352, panelH);
		g.drawLine(panelW, 0, panelW, 416);
	}
	
	private static void drawMenuBackground(final Graphics g)
	{
		if ( GameCanvas.menuBackground != null )
			g.drawImage( GameCanvas.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT );
	}
	
	/**
	 * Colour pulse: two values are interpolated between their range endpoints over 1500 ms, then
	 * the endpoints swap so the next half-cycle runs back. On the level list, a locked level uses
	 * ranges C and D, with 0 in place of 196 as the first hsvToRgb argument.
	 */
	private void drawBar(final Graphics g, final int x, final int y, final int w)
	{
		final int r, p, b;
		final long t = System.currentTimeMillis() - this.barStartTime;
		
		switch ( GameCanvas.screen )
		{
			default:
			{
				r = GameScene.lerp( this.pulseRangeA[0], this.pulseRangeA[1], t, 1500L );
				p = GameScene.lerp( this.pulseRangeB[0], this.pulseRangeB[1], t, 1500L );
				if ( t > 1500L )
				{
					this.barStartTime = System.currentTimeMillis();
					GameScene.swapPair( this.pulseRangeA );
					GameScene.swapPair( this.pulseRangeB );
				}
				b = 196;
			}
			break;
			
			case SCREEN_LEVELS:
			{
				if ( this.selectedIndex < GameCanvas.unlockedLevels )
				{
					r = GameScene.lerp( this.pulseRangeA[0], this.pulseRangeA[1], t, 1500L );
					p = GameScene.lerp( this.pulseRangeB[0], this.pulseRangeB[1], t, 1500L );
					if ( t > 1500L )
					{
						this.barStartTime = System.currentTimeMillis();
						GameScene.swapPair( this.pulseRangeA );
						GameScene.swapPair( this.pulseRangeB );
					}
					b = 196;
				}
				else
				{
					r = GameScene.lerp( this.pulseRangeC[0], this.pulseRangeC[1], t, 1500L );
					p = GameScene.lerp( this.pulseRangeD[0], this.pulseRangeD[1], t, 1500L );
					if ( t > 1500L )
					{
						this.barStartTime = System.currentTimeMillis();
						GameScene.swapPair( this.pulseRangeC );
						GameScene.swapPair( this.pulseRangeD );
					}
					b = 0;
				}
			}
			break;
		}
		
		g.setColor( GameScene.hsvToRgb( b, r, p ) );
		g.drawRect(x, y, w, LIST_ITEM_HEIGHT - 10);
		// Connectors run from x 37 to the bar and from the bar to x 311. They sit at y + 20 - 5 =
		// y + 15, the middle of the 30-pixel bar.
		g.drawLine(37, (y + LIST_ITEM_HEIGHT / 2) - 5, x, (y + LIST_ITEM_HEIGHT / 2) - 5);
		g.drawLine(x + w, (y + LIST_ITEM_HEIGHT / 2) - 5, 311, (y + LIST_ITEM_HEIGHT / 2) - 5);
	}
	
	/**
	 * Bit 0 draws its label at the bottom left. Bits 1 to 3 all draw in the same bottom-right box,
	 * so with several of them set the labels are drawn over each other.
	 */
	public static void drawUnlockIcons(Graphics g, int unlockFlags)
	{
		g.setClip(0, 0, 352, 416);
		
		if ((unlockFlags & 0x1) == 0x1)
			GameCanvas.font.drawText(g, GameCanvas.strings[32], 2, 384, 100, 32, 3);
		if ((unlockFlags & 0x2) == 0x2)
			GameCanvas.font.drawText(g, GameCanvas.strings[33], 250, 384, 100, 32, 3);
		if ((unlockFlags & 0x4) == 0x4)
			GameCanvas.font.drawText(g, GameCanvas.strings[34], 250, 384, 100, 32, 3);
		if ((unlockFlags & 0x8) == 0x8)
			GameCanvas.font.drawText(g, GameCanvas.strings[35], 250, 384, 100, 32, 3);
	}
	
	private static void drawLoading( final Graphics g )
	{
		g.setColor( 0xFF000000 );
		g.fillRect( 0, 0, 352, 416 );
		
		g.setClip( 0, 0, 352, 416 );
		
		// progress bar
		g.setColor( 0xFF000000 );
		g.drawRect( 2, 408, 348, 6 );
		
		g.setColor( 0xFF39C5F7 );
		// The bar fills in fadeTicks steps of 346 / fadeDuration pixels, rounded down. Example:
		// fadeDuration 10 gives 34-pixel steps, so 340 pixels when full.
		g.fillRect( 4, 410, fadeTicks * (346 / fadeDuration), 2 );
		
		if ( GameCanvas.titleSprite != null )
			GameCanvas.titleSprite.playAnim( g, 0, System.currentTimeMillis(), 176, 208, true );
	}
	
	/**
	 * lastKeyTime is also the wall-clock multi-tap timer during name entry, so it is set to game
	 * time only outside that mode.
	 */
	public final void keyPressed(final int keyCode)
	{
		if (running)
		{
			processKey(keyCode, true);
			if (!nameEntryMode)
				lastKeyTime = GameScene.getGameTime();
		}
	}
	
	/**
	 * During play, only key releases are forwarded to the scene. The button id comes from
	 * processKey and is -1 for keys it does not map.
	 */
	public final void keyReleased(final int keyCode)
	{
		if (running)
		{
			final int buttonId = processKey(keyCode, false);
			
			switch (GameCanvas.state)
			{
				case STATE_GAME:
					GameCanvas.stage.handleKey(buttonId);
					break;
			}
		}
	}
	
	private static void drawStage(Graphics g)
	{
		if (running && stage != null)
			stage.paint(g, -stage.getScrollOffsetX(), -stage.getScrollOffsetY() + GameScene.topBarY);
	}
	
	/**
	 * Runs one 30 ms tick. In menus it starts the menu track again after 38 s, and completes a
	 * pending return from play by unloading the level and reloading menu assets. It then advances
	 * the panel and the list input. In play it starts the game track again after 1 s and steps the
	 * scene by 30 ms.
	 */
	private final void updateGame()
	{
		GameCanvas.gameTime += FRAME_INTERVAL;
		
		switch (GameCanvas.state)
		{
			case STATE_TITLE:
				updateSequence();
				return;
				
			case STATE_MENU:
				if (GameMIDlet.musicEnabled && System.currentTimeMillis() - lastNetworkTime > 38000L)
					playMusic(menuMusicId);
				
				if (transitionPending)
				{
					this.unloadAll();
					this.loadMenuAssets();
					// setScreen can run modal dialogs and can start a game, so the menu update
					// stops if the state is no longer STATE_MENU.
					this.setScreen(nextState, nextMode);
					transitionPending = false;
					if (GameCanvas.state != STATE_MENU)
						return;
				}
				updatePanelPhase();
				updateStage();
				return;
				
			case STATE_GAME:
				if (GameMIDlet.musicEnabled && System.currentTimeMillis() - lastNetworkTime > 1000L)
					playMusic(gameMusicId);
				GameCanvas.stage.update(FRAME_INTERVAL);
				break;
				
			case STATE_WAIT:
				updateWait();
				return;
		}
	}
	
	/**
	 * Leaves the wait splash after 5000 ms of game time, or earlier when processCheats sees a
	 * confirm key.
	 */
	private final void updateWait()
	{
		this.processCheats();
		if (gameTime - waitStartTime > 5000L)
		{
			GameCanvas.state = STATE_MENU;
			this.setScreen(SCREEN_MAIN_MENU, (byte) 1);
			initScreenTime();
		}
	}
	
	/**
	 * Moving more than one step skips the steps that only the zedLogo path uses.
	 */
	private static void advanceStep(final int steps)
	{
		GameCanvas.lastActionTime = GameCanvas.gameTime;
		GameCanvas.stepIndex += steps;
	}
	
	/**
	 * Title sequence. Step 0 loads the start assets synchronously. The timed steps also require
	 * frameReady, so each step is drawn before it ends. Without showZedLogo the sequence goes from
	 * step 1 to the block fill, then straight to the SPLASH_PLAYW_WAIT step.
	 */
	private void updateSequence()
	{
		switch (GameCanvas.stepIndex)
		{
			case SPLASH_START:
				loadStartAssets();
				loadLogos();
				GameCanvas.advanceStep(1);
				return;
				
			case SPLASH_ZED:
				if (frameReady && GameCanvas.gameTime - GameCanvas.lastActionTime > 1000L)
				{
					if (GameMIDlet.showZedLogo)
						GameCanvas.advanceStep(1);
					else
						GameCanvas.advanceStep(2);
				}
				break;
				
			case SPLASH_WIPE:
				// Adds 2703 / 1024, about 2.64 pixels, per tick. The step ends once the lines have
				// moved farther than both logoX and logoY, which takes them past the screen edges.
				wipeProgress += 2703;
				if (wipeProgress >> 10 > logoX && wipeProgress >> 10 > logoY)
				{
					GameCanvas.advanceStep(1);
					wipeProgress = 0;
				}
				break;
				
			case SPLASH_ZED_WIPE:
				// Blacks out one more region every 100 ms of game time, up to 8.
				if (frameReady && GameCanvas.gameTime - GameCanvas.lastActionTime > 100L && wipeProgress < 8)
				{
					++wipeProgress;
					GameCanvas.lastActionTime = GameCanvas.gameTime;
				}
				
				if (GameMIDlet.showZedLogo)
				{
					if (wipeProgress >= 8 && GameCanvas.gameTime - GameCanvas.lastActionTime > 1000L)
						GameCanvas.advanceStep(1);
				}
				else if (wipeProgress >= 8)
				{
					GameCanvas.advanceStep(3);
				}
				break;
				
			case SPLASH_ZED_DOTS:
				if (frameReady && GameCanvas.gameTime - GameCanvas.lastActionTime > 100L)
					GameCanvas.advanceStep(1);
				break;
				
			case SPLASH_PLAYW:
				if (frameReady && GameCanvas.gameTime - GameCanvas.lastActionTime > 100L)
					GameCanvas.advanceStep(1);
				break;
				
			case SPLASH_PLAYW_WAIT:
				if (frameReady && GameCanvas.gameTime - GameCanvas.lastActionTime > 1000L)
					GameCanvas.advanceStep(1);
				break;
				
			// Frees the logos and loads the menu images and text. It opens the sound screen if a
			// language is already set; otherwise it defaults to language 0 and opens the language
			// list.
			case SPLASH_DONE:
				unloadLogos();
				loadMenuAssets();
				
				if (GameMIDlet.languageIndex != -1)
				{
					setLanguage(GameMIDlet.languageIndex);
					this.setScreen(SCREEN_SOUND, (byte) 1);
				}
				else
				{
					GameMIDlet.languageIndex = 0;
					setLanguage(GameMIDlet.languageIndex);
					this.setScreen(SCREEN_LANGUAGE, (byte) 1);
				}
				GameCanvas.state = STATE_MENU;
				showLevelTitle();
				break;
		}
	}
	
	/**
	 * Called once per repaint during play, after the ticks. When setFacing returns non-zero, the
	 * two values it wrote into aux are passed to moveTiles.
	 */
	private static void processInput()
	{
		final byte[] aux = new byte[2];
		
		GameCanvas.stage.followPlayer();
		
		if (GameCanvas.stage.setFacing(aux) != 0)
			GameCanvas.stage.moveTiles(aux);
	}
	
	/**
	 * The unloading itself waits for the next menu tick, where transitionPending is handled with
	 * nextState and nextMode.
	 */
	public static final void startMenu()
	{
		SoundManager.getInstance().stopAll();
		GameCanvas.state = STATE_MENU;
		transitionPending = true;
	}
	
	/**
	 * Story, level intro, lose and win screens are chains of modal dialogs; they end by starting a
	 * game or by returning to the main menu. The summary screen only stores its flags. List
	 * screens reset the selection, push the current screen when mode bit 4 is set (otherwise the
	 * stack is emptied), and lay out the list. Every path that does not return early restarts the
	 * panel animation.
	 */
	private void setScreen(byte screenId, byte mode)
	{
		switch (screenId)
		{
			case SCREEN_STORY:
				Dialog.runScreen(1, 0, GameCanvas.strings[56].toCharArray(), GameCanvas.strings[55].toCharArray(), GameCanvas.font, this, 1);
				setScreen(SCREEN_LEVEL_INTRO, (byte) 1);
				return;
				
			case SCREEN_LEVEL_INTRO:
				Dialog.runScreen(1, 0, GameCanvas.strings[58 + GameCanvas.levelIndex].toCharArray(), GameCanvas.strings[57].toCharArray(), GameCanvas.font, this, 1);
				startNewGame();
				return;
				
			case SCREEN_LOSE:
				Dialog.runScreenWithImage(0, 5, GameCanvas.strings[56].toCharArray(), GameCanvas.strings[55].toCharArray(), GameCanvas.font, this, 1, loseImage);
				// The && chain stops at the first refusal or failure. The confirmation dialog
				// appears only after a successful send.
				if (GameMIDlet.onlineEnabled
						&& Dialog.runScreen(1, 0, GameCanvas.errorStrings[0].toCharArray(), GameCanvas.strings[9].toCharArray(), GameCanvas.font, this, 3) == 1
						&& ensureLogin() && sendRecord((byte) 1))
				{
					Dialog.runScreen(0, 1, null, GameCanvas.strings[22].toCharArray(), GameCanvas.font, this, 1);
				}
				GameCanvas.pendingBonus = 0;
				setScreen(SCREEN_MAIN_MENU, (byte) 1);
				return;
				
			case SCREEN_WIN:
				Dialog.runScreenWithImage(0, 4, (GameCanvas.strings[28] + "V." + GameMIDlet.version + GameCanvas.strings[29]).toCharArray(), GameCanvas.strings[55].toCharArray(), GameCanvas.font, this, 1, winImage);
				if (GameMIDlet.onlineEnabled
						&& Dialog.runScreen(1, 0, GameCanvas.errorStrings[0].toCharArray(), GameCanvas.strings[9].toCharArray(), GameCanvas.font, this, 3) == 1
						&& ensureLogin() && sendRecord((byte) 1))
				{
					Dialog.runScreen(0, 1, null, GameCanvas.strings[22].toCharArray(), GameCanvas.font, this, 1);
					setScreen(SCREEN_MAIN_MENU, (byte) 1);
				}
				GameCanvas.pendingBonus = 0;
				resetCheats();
				setScreen(SCREEN_MAIN_MENU, (byte) 1);
				return;
				
			case SCREEN_SUMMARY:
				this.selectedIndex = 0;
				this.scrollTop = 0;
				GameCanvas.screen = screenId;
				GameCanvas.unlockFlags = mode;
				break;
				
			default:
				if ((mode & 4) == 4)
					this.pushScreen();
				else
					this.stackTop = -1;
				this.selectedIndex = 0;
				this.scrollTop = 0;
				GameCanvas.screen = screenId;
				this.currentItems = GameCanvas.screenItemIds[screenId];
				GameCanvas.unlockFlags = mode;
				this.layoutList();
				break;
		}
		initScreenTime();
	}
	
	/**
	 * Only the main menu replays the panel opening, starting from the top-left corner at (36, 54).
	 * Every other screen shows its own title at once.
	 */
	private static void initScreenTime()
	{
		if (GameCanvas.screen == SCREEN_MAIN_MENU)
		{
			GameCanvas.phaseStartTime = System.currentTimeMillis();
			GameCanvas.panelPhase = PANEL_GROW;
			GameCanvas.panelW = 36;
			GameCanvas.panelH = 54;
		}
		else
			showLevelTitle();
	}
	
	/**
	 * Skips the opening: the panel is set to full size (312, 364) in PANEL_READY, and the title is
	 * given to the font with the same settings updatePanelPhase uses.
	 */
	public static final void showLevelTitle()
	{
		GameCanvas.phaseStartTime = System.currentTimeMillis();
		GameCanvas.panelPhase = PANEL_READY;
		GameCanvas.panelW = 312;
		GameCanvas.panelH = 364;
		String strTitle;
		switch (GameCanvas.screen)
		{
			case SCREEN_MAIN_MENU: strTitle = GameCanvas.strings[0]; break;
			case SCREEN_LANGUAGE: strTitle = GameMIDlet.languageTitles[GameMIDlet.languageIndex]; break;
			case SCREEN_SUMMARY: strTitle = GameCanvas.strings[71]; break;
			// Other screens use their own id as the title string index.
			default: strTitle = GameCanvas.strings[GameCanvas.screen]; break;
		}
		
		GameCanvas.font.setTitle(strTitle, 36, 54, 276, 30, 3);
		GameCanvas.font.setStartTime(GameCanvas.phaseStartTime);
		GameCanvas.font.setSpeed(15);
	}
	
	/**
	 * Panel opening, one phase at a time. PANEL_GROW moves the corner from (36, 54) to (312, 84)
	 * over 1000 ms. PANEL_TITLE then holds for 1000 ms. PANEL_EXTEND grows the height to 364 over
	 * 1000 ms. PANEL_SETTLE moves to PANEL_READY once more than 1 ms has passed.
	 */
	private static void updatePanelPhase()
	{
		final long now = System.currentTimeMillis();
		final long elapsed = now - GameCanvas.phaseStartTime;
		byte nextPhase;
		
		switch (GameCanvas.panelPhase)
		{
			case PANEL_GROW:
				if (elapsed > 1000L)
				{
					GameCanvas.panelPhase = PANEL_TITLE;
					GameCanvas.phaseStartTime = now;
					String strTitle;
					switch (GameCanvas.screen)
					{
						case SCREEN_MAIN_MENU: strTitle = GameCanvas.strings[0]; break;
						case SCREEN_LANGUAGE: strTitle = GameMIDlet.languageTitles[GameMIDlet.languageIndex]; break;
						case SCREEN_SUMMARY: strTitle = GameCanvas.strings[71]; break;
						default: strTitle = GameCanvas.strings[GameCanvas.screen]; break;
					}
					GameCanvas.panelW = 312;
					GameCanvas.panelH = 84;
					GameCanvas.font.setTitle(strTitle, 36, 54, 276, 30, 3);
					GameCanvas.font.setStartTime(GameCanvas.phaseStartTime);
					GameCanvas.font.setSpeed(15);
					return;
				}
				GameCanvas.panelW = GameScene.lerp(36, 312, elapsed, 1000L);
				GameCanvas.panelH = GameScene.lerp(54, 84, elapsed, 1000L);
				return;
				
			case PANEL_TITLE:
				if (elapsed > 1000L)
				{
					nextPhase = PANEL_EXTEND;
					break;
				}
				return;
				
			case PANEL_EXTEND:
				if (elapsed > 1000L)
				{
					GameCanvas.panelPhase = PANEL_SETTLE;
					GameCanvas.phaseStartTime = now;
					GameCanvas.panelH = 364;
					return;
				}
				GameCanvas.panelH = GameScene.lerp(84, 364, elapsed, 1000L);
				return;
				
			case PANEL_SETTLE:
				if (elapsed > 1L)
				{
					nextPhase = PANEL_READY;
					break;
				}
				return;
				
			default:
				return;
		}
		GameCanvas.panelPhase = nextPhase;
		GameCanvas.phaseStartTime = now;
	}
	
	private void popScreen()
	{
		// The packed byte holds scrollTop in the high four bits and selectedIndex in the low four.
		// Example: 0x23 restores scrollTop 2 and selectedIndex 3.
		this.scrollTop     = this.stackScrollPos[stackTop] >> 4;
		this.selectedIndex = this.stackScrollPos[stackTop] & 0xF;
		GameCanvas.screen  = this.stackScreens[stackTop];
		this.currentItems  = GameCanvas.screenItemIds[stackScreens[stackTop]];
		GameCanvas.unlockFlags = this.stackModes[stackTop];
		layoutList();
		initScreenTime();
		this.stackTop--;
	}
	
	/**
	 * Centres the drawn rows in the list area. Example: 2 items need 2*30 + 1*10 = 70 pixels, (266
	 * - 70) >> 1 = 98, so listY = 98 + 98 = 196.
	 */
	private void layoutList()
	{
		updateVisibleEnd();
		int rows = currentItems.length;
		if (rows > LIST_MAX_ROWS)
			rows = LIST_MAX_ROWS;
		listY = LIST_TOP + (LIST_HEIGHT - (rows * LIST_ROW_HEIGHT + (rows - 1) * LIST_ROW_GAP) >> 1);
	}
	
	/**
	 * Stack depth is 4. Each half of the packed byte holds values 0 to 15.
	 */
	private void pushScreen()
	{
		this.stackTop++;
		this.stackScreens[this.stackTop] = GameCanvas.screen;
		this.stackModes[this.stackTop] = GameCanvas.unlockFlags;
		this.stackScrollPos[this.stackTop] = (byte)(this.scrollTop << 4);
		this.stackScrollPos[this.stackTop] |= (byte)(this.selectedIndex & 0xF);
	}
	
	private void updateVisibleEnd()
	{
		// visibleEnd is scrollTop + 5 when six rows fit from scrollTop, otherwise the last item.
		// Example: 8 items with scrollTop 2 give 7; 2 items with scrollTop 0 give 1.
		visibleEnd = (scrollTop + LIST_MAX_ROWS - 1 < currentItems.length ? scrollTop + LIST_MAX_ROWS : currentItems.length) - 1;
	}
	
	private static void playMusic(final int musicId)
	{
		if (GameMIDlet.musicEnabled)
		{
			SoundManager.getInstance().startPlayer(musicId);
			lastNetworkTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Runs the cheat matcher first. Then any confirm key (fire, select or 5) goes straight to the
	 * main menu.
	 */
	private final void processCheats()
	{
		GameCanvas.checkCheatCode();
		if ((GameCanvas.keyTaps[KEY_5] + GameCanvas.keyTaps[KEY_FIRE] + GameCanvas.keyTaps[KEY_SELECT]) > 0)
		{
			GameCanvas.state = STATE_MENU;
			this.setScreen(SCREEN_MAIN_MENU, (byte) 1);
			initScreenTime();
		}
	}
	
	/**
	 * While the panel is opening, a confirm key jumps to the finished panel. When ready, up or 2
	 * and down or 8 move the selection once per tap and scroll at the edges. Back pops when the
	 * stack is not empty, and confirm runs the selected item's id.
	 */
	private final void updateStage()
	{
		switch (panelPhase)
		{
			case PANEL_GROW:
			case PANEL_TITLE:
			case PANEL_EXTEND:
			case PANEL_SETTLE:
				if (GameCanvas.keyTaps[KEY_FIRE] > 0 || GameCanvas.keyTaps[KEY_SELECT] > 0 || GameCanvas.keyTaps[KEY_5] > 0)
					showLevelTitle();
				break;
				
			case PANEL_READY:
				for (int nav = GameCanvas.keyTaps[KEY_UP] + GameCanvas.keyTaps[KEY_2]; nav > 0; --nav)
				{
					this.selectedIndex = this.selectedIndex - 1 >= 0 ? this.selectedIndex - 1 : 0;
					if (this.selectedIndex <= this.scrollTop)
					{
						this.scrollTop = this.scrollTop - 1 >= 0 ? this.scrollTop - 1 : 0;
						updateVisibleEnd();
					}
				}
				for (int nav = GameCanvas.keyTaps[KEY_DOWN] + GameCanvas.keyTaps[KEY_8]; nav > 0; --nav)
				{
					this.selectedIndex = this.selectedIndex + 1 < currentItems.length ? this.selectedIndex + 1 : currentItems.length - 1;
					if (this.selectedIndex >= visibleEnd && currentItems.length > visibleEnd + 1)
					{
						// Scrolling is capped at length - 6, so the last six items fill the view.
						this.scrollTop = this.scrollTop + 1 < currentItems.length - 6 ? this.scrollTop + 1 : currentItems.length - 6;
						updateVisibleEnd();
					}
				}
				if (GameCanvas.keyTaps[KEY_BACK] > 0 && stackTop >= 0)
					popScreen();
				
				if (GameCanvas.keyTaps[KEY_FIRE] > 0 || GameCanvas.keyTaps[KEY_SELECT] > 0 || GameCanvas.keyTaps[KEY_5] > 0)
					handleAction(currentItems[this.selectedIndex]);
				break;
		}
	}
	
	/**
	 * Frees the menu images and loads the level. It then puts the player at the level's start,
	 * clears input and enters play.
	 */
	private final void startNewGame()
	{
		SoundManager.getInstance().stopAll();
		unloadMenuAssets();
		startLevel(GameCanvas.levelIndex);
		
		GameScene.player.respawn(GameScene.startX, GameScene.startY);
		
		clearKeys();
		
		GameCanvas.stage.state = 2;
		
		NetTask.setMode(0L, 1, 0, 0);
		GameCanvas.state = STATE_GAME;
	}
	
	/**
	 * The language and summary screens act on position, not on the item id. On other screens the
	 * id is the same one drawList uses as a string index. Submenus open with mode 5, whose push
	 * bit lets Back return to the screen that opened them.
	 */
	private void handleAction(final int commandId)
	{
		if (screen == SCREEN_LANGUAGE)
		{
			setLanguage(selectedIndex);
			
			if (stackTop < 0)
			{
				setScreen(SCREEN_SOUND, (byte) 1);
				return;
			}
			popScreen();
			return;
		}
		
		if (screen == SCREEN_SUMMARY)
		{
			// Level 7 is the last: its summary leads to the win screen. Any other level moves on
			// to the next level's intro.
			if (levelIndex == 7)
			{
				setScreen(SCREEN_WIN, (byte) 1);
				nextState = SCREEN_WIN;
				nextMode = 1;
				return;
			}
			GameCanvas.levelIndex++;
			setScreen(SCREEN_LEVEL_INTRO, (byte) 1);
			return;
		}
		
		switch (commandId)
		{
			case 7:
				// With a save present, the screen with items 15 and 14 opens. Without one, the
				// level list opens directly.
				if (loadGame())
				{
					setScreen(SCREEN_NEW_GAME, (byte) 5);
					return;
				}
				NetTask.setMode(0L, 0, 1, 0);
				setScreen(SCREEN_LEVELS, (byte) 5);
				return;
				
			case 8:
				setScreen(SCREEN_OPTIONS, (byte) 5);
				return;
				
			case 9:
				NetTask.setMode(gameTime, 0, 0, 0);
				gameTime = 0L;
				setScreen(SCREEN_HISCORES, (byte) 5);
				return;
				
			case 10:
				if (GameMIDlet.buyLinkEnabled)
				{
					try
					{
						if (Dialog.runScreen(1, 0, GameCanvas.strings[36].toCharArray(), GameCanvas.strings[10].toCharArray(), GameCanvas.font, this, 3) == 1)
						{
							openBrowserLink();
							return;
						}
						setScreen(SCREEN_MAIN_MENU, (byte) 1);
						return;
					}
					catch (final Exception ex)
					{
						setScreen(SCREEN_MAIN_MENU, (byte) 1);
						return;
					}
				}
				Dialog.runScreen(0, 0, GameCanvas.strings[37].toCharArray(), GameCanvas.strings[10].toCharArray(), GameCanvas.font, this, 1);
				setScreen(SCREEN_MAIN_MENU, (byte) 1);
				return;
				
			case 11:
				setScreen(SCREEN_HELP, (byte) 5);
				return;
				
			case 12:
				Dialog.runScreen(1, 0, (GameCanvas.strings[28] + "V." + GameMIDlet.version + GameCanvas.strings[29]).toCharArray(), GameCanvas.strings[12].toCharArray(), GameCanvas.font, this, 1);
				return;
				
			case 13:
				if (Dialog.runScreen(1, 0, GameCanvas.strings[38].toCharArray(), GameCanvas.strings[13].toCharArray(), GameCanvas.font, this, 3) == 1)
					GameMIDlet.instance.exitGame();
				return;
				
			case 14:
				if (Dialog.runScreen(1, 0, GameCanvas.strings[16].toCharArray(), null, GameCanvas.font, this, 3) == 1)
				{
					GameMIDlet.deleteRecordStore("alexaDA");
					score = 0;
					// A reset keeps the level cheat's effect.
					unlockedLevels = cheatUnlocked[CHEAT_UNLOCK_LEVELS] ? 8 : 1;
					NetTask.setMode(0L, 0, 1, 0);
					score = 0;
					levelIndex = 0;
					lives = 3;
					saveGame();
					setScreen(SCREEN_LEVELS, (byte) 5);
					// going back from the level list leads to the main menu
					stackScreens[stackTop] = SCREEN_MAIN_MENU;
					stackModes[stackTop] = 1;
					return;
				}
				popScreen();
				return;
				
			case 15:
				setScreen(SCREEN_LEVELS, (byte) 5);
				// Preselects the highest unlocked level and scrolls until it is visible. Example:
				// 8 unlocked gives index 7 and scrollTop 7 - 6 + 1 = 2.
				selectedIndex = unlockedLevels - 1;
				if (selectedIndex >= 6)
					scrollTop = selectedIndex - 6 + 1;
				layoutList();
				return;
				
			case 17:
				setScreen(SCREEN_SOUND, (byte) 5);
				return;
				
			case 18:
				setScreen(SCREEN_LANGUAGE, (byte) 5);
				return;
				
			case 19:
				SoundManager.getInstance().enabled = true;
				GameMIDlet.musicEnabled = true;
				// When the stack has entries (opened from options), this returns to the caller. At
				// first start it enters the wait splash instead.
				playMusic(state != STATE_GAME ? menuMusicId : gameMusicId);
				lastNetworkTime = System.currentTimeMillis();
				if (stackTop >= 0)
				{
					popScreen();
					return;
				}
				waitStartTime = gameTime;
				state = STATE_WAIT;
				return;
				
			case 20:
				SoundManager.getInstance().enabled = false;
				GameMIDlet.musicEnabled = false;
				SoundManager.getInstance().stopAll();
				if (stackTop >= 0)
				{
					popScreen();
					return;
				}
				waitStartTime = gameTime;
				state = STATE_WAIT;
				return;
				
			case 21:
				// Needs a login first. A successful send shows a confirmation, and accepting it
				// returns to the main menu.
				if (GameMIDlet.onlineEnabled)
				{
					if (ensureLogin())
					{
						if (sendRecord((byte) 3))
						{
							if (Dialog.runScreen(1, 1, null, GameCanvas.strings[21].toCharArray(), GameCanvas.font, this, 1) == 1)
								setScreen(SCREEN_MAIN_MENU, (byte) 1);
						}
						return;
					}
					setScreen(SCREEN_MAIN_MENU, (byte) 1);
					return;
				}
				setScreen(SCREEN_MAIN_MENU, (byte) 1);
				return;
				
			case 22:
				if (GameMIDlet.onlineEnabled)
				{
					if (ensureLogin())
					{
						if (sendRecord((byte) 1))
						{
							if (Dialog.runScreen(1, 1, null, GameCanvas.strings[22].toCharArray(), GameCanvas.font, this, 1) == 1)
								setScreen(SCREEN_MAIN_MENU, (byte) 1);
						}
						return;
					}
					setScreen(SCREEN_MAIN_MENU, (byte) 1);
					return;
				}
				setScreen(SCREEN_MAIN_MENU, (byte) 1);
				return;
				
			case 23:
				Dialog.runScreen(1, 0, GameCanvas.strings[39].toCharArray(), GameCanvas.strings[52].toCharArray(), GameCanvas.font, this, 1);
				return;
				
			case 24:
				Dialog.runScreen(1, 0, GameCanvas.strings[40].toCharArray(), GameCanvas.strings[53].toCharArray(), GameCanvas.font, this, 1);
				return;
				
			case 25:
				Dialog.runScreen(1, 0, GameCanvas.strings[41].toCharArray(), GameCanvas.strings[54].toCharArray(), GameCanvas.font, this, 1);
				return;
				
			// Return from play: everything is unloaded, the menu images are reloaded, the stack is
			// emptied and the main menu opens.
			case 31:
				unloadAll();
				loadMenuAssets();
				state = STATE_MENU;
				stackTop = -1;
				setScreen(SCREEN_MAIN_MENU, (byte) 1);
				playMusic(menuMusicId);
				return;
				
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
				// Locked levels ignore the selection. Level 0 shows the story before its intro.
				if (selectedIndex < unlockedLevels)
				{
					levelIndex = (byte)selectedIndex;
					switch (levelIndex)
					{
						case 0:
							setScreen(SCREEN_STORY, (byte) 1);
							return;
						default:
							setScreen(SCREEN_LEVEL_INTRO, (byte) 1);
							return;
					}
				}
				return;
				
			default:
				return;
		}
	}
	
	/**
	 * Fixed-step loop. It adds the capped elapsed time, then runs one 30 ms tick for each interval
	 * while more than 30 ms is pending. It paints once if any tick ran, and sleeps 5 ms so the
	 * event thread can run. Example: 95 ms pending runs three ticks and leaves 5 ms.
	 */
	public final void run()
	{
		GameCanvas.lastFrameTime = System.currentTimeMillis();
		GameCanvas.frameAccumulator = 0;
		GameCanvas.running = true;
		
		while (GameCanvas.running)
		{
			frameUpdated = false;
			GameCanvas.frameAccumulator += GameCanvas.frameDelta();
			
			for (GameCanvas.updatesThisFrame = 0; GameCanvas.frameAccumulator > FRAME_INTERVAL && GameCanvas.running; ++GameCanvas.updatesThisFrame)
			{
				updateKeyTaps();
				updateGame();
				GameCanvas.frameAccumulator -= FRAME_INTERVAL;
				frameUpdated = true;
			}
			
			if (frameUpdated)
			{
				if (GameCanvas.state == STATE_GAME)
					processInput();
				this.repaint();
				this.serviceRepaints();
			}
			
			try
			{
				Thread.sleep(5L);
			}
			catch ( InterruptedException ex )
			{
				ex.printStackTrace();
			}
		}
	}
	
	// time since the previous call, capped at 120 ms; long stalls pause the game
	public static long frameDelta()
	{
		final long now = System.currentTimeMillis();
		final long delta = now - GameCanvas.lastFrameTime;
		GameCanvas.lastFrameTime = now;
		totalElapsed += delta;
		
		// A gap over 2000 ms during play clears input and marks Back as held. In any state it also
		// asks for the HUD and status to be redrawn.
		if (delta > 2000L)
		{
			if ( GameCanvas.stage != null && GameCanvas.state == STATE_GAME )
			{
				GameCanvas.clearKeys();
				keyDown[KEY_BACK] = true;
			}
			GameScene.redrawHud = true;
			GameScene.redrawStatus = true;
		}
		
		// Capping each delta limits how many catch-up ticks one pass of run() can add.
		if (delta < 120L)
			return delta;
		return 120L;
	}
	
	/**
	 * Gives the row in keyLetters for multi-tap. Star is row 10 and pound row 11, both empty.
	 */
	private static int keyToDigit(final int code)
	{
		switch (code)
		{
			case Canvas.KEY_POUND: return 11;
			case Canvas.KEY_STAR: return 10;
			case Canvas.KEY_NUM0: return 0;
			case Canvas.KEY_NUM1: return 1;
			case Canvas.KEY_NUM2: return 2;
			case Canvas.KEY_NUM3: return 3;
			case Canvas.KEY_NUM4: return 4;
			case Canvas.KEY_NUM5: return 5;
			case Canvas.KEY_NUM6: return 6;
			case Canvas.KEY_NUM7: return 7;
			case Canvas.KEY_NUM8: return 8;
			case Canvas.KEY_NUM9: return 9;
			default: return -1;
		}
	}
	
	/**
	 * Turns a raw key code into a button id. KeyMapper's results come first; otherwise number keys
	 * map to 7 to 16, star to 18 and pound to 17. It records whether the button is held and, on a
	 * press, queues a tap for the loop thread. In name entry, raw code 9 deletes a character, and
	 * a digit edits nameBuffer.
	 */
	private static int processKey(final int keyCode, final boolean isDown)
	{
		int buttonId = -1;
		
		switch (KeyMapper.mapKey(keyCode))
		{
			case 0:
				buttonId = KEY_FIRE;
				break;
			case 1:
				buttonId = KEY_BACK;
				break;
			case 2:
				buttonId = KEY_SELECT;
				break;
			case 3:
				buttonId = 3;
				break;
			case 4:
				buttonId = 2;
				break;
			case 5:
				buttonId = KEY_UP;
				break;
			case 6:
				buttonId = KEY_DOWN;
				break;
			case 9:
				buttonId = 19;
				break;
			default:
				break;
		}
		
		if (buttonId == -1)
		{
			switch (keyCode)
			{
				case Canvas.KEY_POUND: buttonId = 17; break;
				case Canvas.KEY_STAR:  buttonId = 18; break;
				case Canvas.KEY_NUM0:  buttonId = 7; break;
				case Canvas.KEY_NUM1:  buttonId = 8; break;
				case Canvas.KEY_NUM2:  buttonId = 9; break;
				case Canvas.KEY_NUM3:  buttonId = 10; break;
				case Canvas.KEY_NUM4:  buttonId = 11; break;
				case Canvas.KEY_NUM5:  buttonId = 12; break;
				case Canvas.KEY_NUM6:  buttonId = 13; break;
				case Canvas.KEY_NUM7:  buttonId = 14; break;
				case Canvas.KEY_NUM8:  buttonId = 15; break;
				case Canvas.KEY_NUM9:  buttonId = 16; break;
				default: break;
			}
		}
		
		if (buttonId != -1)
			keyDown[buttonId] = isDown;
		
		if (isDown)
		{
			if (buttonId != -1)
				keyPresses[buttonId]++;
			if (nameEntryMode)
			{
				if (keyCode == 9 && nameBuffer.length() > 0)
					nameBuffer.deleteCharAt(nameBuffer.length() - 1);
				
				int digit = keyToDigit(keyCode);
				if (digit != -1)
				{
					// Removes the tap counted above, so typing a letter does not also trigger menu
					// actions.
					if (buttonId != -1)
						--keyPresses[buttonId];
					final long now = System.currentTimeMillis();
					final char[] letters = keyLetters[digit];
					if (letters.length != 0)
					{
						// Same key within 500 ms: the last letter is replaced by the next one in
						// that key's cycle. Example: three quick presses of 2 give A, then B, then
						// C.
						if (now - lastKeyTime < 500L && lastKeyCode == keyCode)
						{
							cycleIndex = (cycleIndex + 1) % letters.length;
							nameBuffer.deleteCharAt(nameBuffer.length() - 1);
						}
						else
						{
							cycleIndex = 0;
						}
						// Once the name is maxNameLength long, a new letter is dropped. Cycling
						// deletes before appending, so it still changes the last letter.
						if (nameBuffer.length() < maxNameLength)
							nameBuffer.append(letters[cycleIndex]);
						lastKeyTime = now;
						lastKeyCode = keyCode;
					}
				}
			}
		}
		return buttonId;
	}
	
	/**
	 * Clears the previous tick's taps, then empties keyPresses into keyTaps. Presses queued by the
	 * event thread are handled in the next tick.
	 */
	public static final void updateKeyTaps()
	{
		for (int i = 0; i < 20; ++i)
			keyTaps[i] = 0;
		for (int i = 0; i < 20; ++i)
		{
			while (keyPresses[i] > 0)
				keyTaps[i] += keyPresses[i]--;
		}
	}
	
	/**
	 * Drops all queued presses, per-tick taps and held keys.
	 */
	private static void clearKeys()
	{
		for (int i = 0; i < 20; ++i)
		{
			keyPresses[i] = 0;
			keyTaps[i] = 0;
			keyDown[i] = false;
		}
	}
	
	/**
	 * Body of a score submission: mode byte, NetTask.writeBody's data, a fixed byte 5, the game id
	 * and version strings, the pending bonus and the unlocked level count.
	 */
	private static void writeSave( final byte mode, DataOutputStream outStr ) throws IOException
	{
		outStr.writeByte( mode );
		NetTask.writeHeader();
		NetTask.writeBody(outStr);
		outStr.writeByte( 5 );
		outStr.write( GameMIDlet.encodeString( GameMIDlet.gameId ) );
		outStr.write( GameMIDlet.encodeString( GameMIDlet.version ) );
		outStr.writeInt( pendingBonus );
		outStr.writeInt( unlockedLevels );
	}
	
	/**
	 * Reply format: a count byte, and when it is non-zero, an int total followed by that many
	 * entries (score, name, three code bytes, date, rank). A count of zero gives an empty list and
	 * leaves highscoreCount unchanged.
	 */
	private boolean readHighscores( ByteArrayInputStream inStr ) throws IOException
	{
		DataInputStream dis = new DataInputStream(inStr);
		
		byte propertyCount = dis.readByte();
		if (propertyCount == 0)
			GameCanvas.highscoreEntries = new HighscoreEntry[0];
		
		if (propertyCount != 0)
		{
			GameCanvas.highscoreCount = dis.readInt();
			
			GameCanvas.highscoreEntries = new HighscoreEntry[propertyCount];
			
			for (int i = 0; i < GameCanvas.highscoreEntries.length; ++i)
			{
				GameCanvas.highscoreEntries[i] = new HighscoreEntry();
				GameCanvas.highscoreEntries[i].score = dis.readInt();
				GameCanvas.highscoreEntries[i].name = GameMIDlet.readString( inStr );
				final byte[] code = new byte[3];
				dis.read(code);
				GameCanvas.highscoreEntries[i].code = new String(code);
				GameCanvas.highscoreEntries[i].date = dis.readLong();
				GameCanvas.highscoreEntries[i].rank = dis.readInt();
			}
		}
		return true;
	}
	
	/**
	 * Two-button question. Callers treat 1 as accepting and 2 as refusing.
	 */
	private int showChoice(final String msg)
	{
		return Dialog.runScreen(1, 0, msg.toCharArray(), GameCanvas.strings[9].toCharArray(), GameCanvas.font, this, 3);
	}
	
	/**
	 * Shows a modal loading message until the worker thread finishes.
	 */
	private void waitForThread(final Thread t) throws Exception
	{
		Dialog.runLoading(errorStrings[6].toCharArray(), font, t, this );
	}
	
	private void showError(final String msg)
	{
		Dialog.runScreen(0, 0, msg.toCharArray(), GameCanvas.strings[9].toCharArray(), GameCanvas.font, this, 1);
	}
	
	/**
	 * Opens a modal text input and returns what was typed.
	 */
	private String translateText( final String szMsg, final int nMinChars, final int nMaxChars)
	{
		return Dialog.runTextInput( szMsg.toCharArray(), GameCanvas.strings[9].toCharArray(), GameCanvas.font, this );
	}
	
	/**
	 * Closes the task's input stream and then its connection, printing any failure, and then calls
	 * System.gc.
	 */
	private static void closeConnection(final NetTask ntTask)
	{
		if (ntTask != null && ntTask.input != null)
		{
			try
			{
				ntTask.input.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		if ( ntTask != null && ntTask.connection != null )
		{
			try
			{
				((Connection) ntTask.connection).close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		System.gc();
	}
	
	/**
	 * Returns true at once when a login exists. Otherwise it asks the player, then repeats a
	 * type-3 request until a login is set or handleNetError says to stop. A result of 0 moves on
	 * to asking for a code instead.
	 */
	private boolean ensureLogin()
	{
		if (!GameMIDlet.login.equals(""))
			return true;
		
		if (showChoice(GameCanvas.errorStrings[2]) == 2)
			return false;
		
		NetTask ntTask = null;
		try
		{
			boolean done = false;
			do
			{
				// When handleNetError says to stop and no login was set, the loop runs again and
				// reaches this exit, returning false. If result 4 set a login, the loop ends and
				// returns true instead.
				if (done)
				{
					closeConnection(ntTask);
					return false;
				}
				ntTask = new NetTask(3, new ByteArrayOutputStream());
				final Thread t = new Thread(ntTask);
				t.start();
				waitForThread(t);
				if (ntTask.result == 0)
				{
					closeConnection(ntTask);
					return requestCode();
				}
				done = handleNetError(ntTask);
				closeConnection(ntTask);
			}
			while (GameMIDlet.login.equals(""));
			GameMIDlet.setLocale();
			return true;
		}
		catch (Exception e)
		{
			showError("-1: " + GameCanvas.errorStrings[7]);
			closeConnection(ntTask);
			return false;
		}
	}
	
	/**
	 * Prompts for a code, passing limits 3 and 14, and submits it unless it is empty.
	 */
	private boolean requestCode()
	{
		GameMIDlet.pendingLogin = translateText(GameCanvas.errorStrings[5], 3, 14);
		if (!GameMIDlet.pendingLogin.equals(""))
			return submitCode();
		return false;
	}
	
	/**
	 * Sends the entered code as a type-2 request until it is accepted or handleNetError says to
	 * stop. On acceptance the code becomes the login.
	 */
	private boolean submitCode()
	{
		NetTask ntTask = null;
		try
		{
			boolean valid = false;
			while (!valid)
			{
				ntTask = new NetTask( 2, new ByteArrayOutputStream() );
				final Thread t = new Thread( ntTask );
				ntTask.output.write( GameMIDlet.pendingLogin.getBytes() );
				t.start();
				waitForThread(t);
				if ( ntTask.result == 0 )
				{
					GameMIDlet.login = GameMIDlet.pendingLogin;
					GameMIDlet.setLocale();
					closeConnection(ntTask);
					return true;
				}
				valid = handleNetError(ntTask);
				closeConnection( ntTask );
			}
		}
		catch (Exception e)
		{
			showError("-2: " + GameCanvas.errorStrings[7]);
			closeConnection(ntTask);
			return false;
		}
		closeConnection(ntTask);
		return false;
	}
	
	/**
	 * Sends the score record and, on success, reads the returned score list. It retries for as
	 * long as handleNetError allows.
	 */
	private boolean sendRecord( byte mode )
	{
		NetTask ntTask = null;
		try
		{
			boolean done = false;
			while (!done)
			{
				ntTask = new NetTask( 0, new ByteArrayOutputStream() );
				final Thread t = new Thread( ntTask );
				final DataOutputStream b = new DataOutputStream( ntTask.output );
				// The body is written before the thread starts, so the worker sends complete data.
				writeSave( mode, b );
				t.start();
				waitForThread(t);
				b.close();
				if ( ntTask.result == 0 )
				{
					final boolean success = readHighscores( ntTask.input );
					closeConnection(ntTask);
					return success;
				}
				done = handleNetError(ntTask);
				closeConnection(ntTask);
			}
		}
		catch (Exception e)
		{
			showError("-3: " + GameCanvas.errorStrings[7]);
			closeConnection(ntTask);
			return false;
		}
		closeConnection(ntTask);
		return false;
	}
	
	// returns true when the request should not be retried
	private boolean handleNetError(NetTask ntTask) throws Exception
	{
		// Results 1, 2, 4 and 5 always stop. Results 3, 6 and any other code ask the player, and
		// stop only on refusal. Results 3 and 4 read a login string from the reply, and result 6
		// reads one code byte to show. Results 2 and 3 may ask for a new code.
		switch (ntTask.result)
		{
			case 1:
				showError(GameCanvas.errorStrings[9]);
				return true;
				
			case 2:
				showError(GameCanvas.errorStrings[10]);
				requestCode();
				return true;
				
			case 3:
				GameMIDlet.pendingLogin = GameMIDlet.readString(ntTask.input).toUpperCase();
				if (showChoice(GameCanvas.errorStrings[11] + " " + GameMIDlet.pendingLogin) == 2)
				{
					requestCode();
					return true;
				}
				break;
				
			case 4:
				GameMIDlet.login = GameMIDlet.readString(ntTask.input).toUpperCase();
				GameMIDlet.setLocale();
				showError(GameCanvas.errorStrings[13] + " " + GameMIDlet.login);
				return true;
				
			case 5:
				showError(GameCanvas.errorStrings[12]);
				GameMIDlet.pendingLogin = "";
				return true;
				
			case 6:
				if (showChoice(String.valueOf((byte) ntTask.input.read()) + ": " + GameCanvas.errorStrings[7] + ". " + GameCanvas.errorStrings[14]) == 2)
					return true;
				break;
				
			default:
				if (showChoice(GameCanvas.errorStrings[7] + ". " + GameCanvas.errorStrings[14]) == 2)
					return true;
				break;
		}
		return false;
	}
	
	/**
	 * Builds the purchase request: the first three characters of purchaseCode as a short, the rest
	 * as hex bytes, then fixed trailing values. All of it is encoded into the dat query parameter
	 * of buyUrl. After handing the URL to the platform, it stops both run loops.
	 */
	private static void openBrowserLink() throws Exception
	{
		try
		{
			final int requestCode = Integer.parseInt( GameMIDlet.purchaseCode.substring( 0, 3 ) );
			final byte[] bytes = hexToBytes( GameMIDlet.purchaseCode.substring( 3 ) );
			final ByteArrayOutputStream b = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream( b );
			dos.writeShort(requestCode);
			dos.write(bytes);
			dos.write(117);
			dos.write(1);
			dos.writeInt(1001);
			final String encoded = GameMIDlet.encodeText(GameMIDlet.encodeBytes(b.toByteArray()), false);
			((MIDlet)GameMIDlet.instance).platformRequest( GameMIDlet.buyUrl + "?dat=" + encoded);
			running = false;
			GameMIDlet.running = false;
		}
		catch ( IOException ex )
		{
			ex.printStackTrace();
		}
	}
	
	private static byte[] hexToBytes(final String hex)
	{
		// Two hex digits per byte. Example: "0aff" gives 10 and -1. A final odd digit is ignored.
		final byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; ++i)
		{
			bytes[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
