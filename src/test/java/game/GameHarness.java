/*
 * Drives the game for every test class: start launches the emulator host once, on a daemon thread,
 * and the other helpers send key codes to the running display and poll static game fields until
 * the expected state appears. Each wait polls every 20 ms and fails with an AssertionError at its
 * timeout, and fixed sleeps after keys and screen changes give the game thread time to take input.
 * The navigation helpers build on each other, from toWaitScreen through the main menu to the level
 * list and a started level, each expecting the state the one before it leaves.
 */
package game;

import java.lang.reflect.Method;

import z.playw.alexa.GameMIDlet;

/**
 * Starts the MIDlet once per JVM in MicroEmulator's headless host (its record stores live in memory), and
 * drives it by key events as a player would.
 */
public final class GameHarness {
	/**
	 * Key codes passed straight to keyPressed and keyReleased; the tests use them as the arrows,
	 * fire and the two soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Guarded by the synchronized start, so one host thread at most is launched per JVM.
	 */
	private static boolean started;

	/** A level is being played: no cutscene, no dialog. */
	public static final Condition PLAYING = new Condition() {
		public boolean met() {
			return GameCanvas.state == 2 && GameCanvas.stage != null && GameCanvas.stage.state == 2
					&& GameMIDlet.display.dialog == null;
		}
	};

	/** A cutscene holds the level. */
	public static final Condition CUTSCENE = new Condition() {
		public boolean met() {
			return GameCanvas.state == 2 && GameCanvas.stage != null && GameCanvas.stage.state == 1;
		}
	};

	/** The player stands still (mode 0) and takes the next key. */
	public static final Condition STANDING = new Condition() {
		public boolean met() {
			return GameScene.player.mode == 0;
		}
	};

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		// The flag is set before launch, so a later call returns at once even if the first startup
		// failed.
		started = true;
		Thread host = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "352", "416",
						"--propertiesjad", "game.jad", "z.playw.alexa.GameMIDlet" });
			}
		});
		// As a daemon, the host thread does not keep the JVM alive after the tests end.
		host.setDaemon(true);
		host.start();
		waitFor("the canvas", new Condition() {
			public boolean met() {
				return GameMIDlet.display != null && GameCanvas.running;
			}
		}, 20000);
	}

	public interface Condition {
		boolean met();
	}

	/**
	 * The condition is checked before the deadline, so one that already holds returns with no
	 * sleep; the timeout is in wall-clock milliseconds.
	 */
	public static void waitFor(String what, Condition c, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!c.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key, holding it for a few game steps. */
	public static void press(int keyCode) throws Exception {
		hold(keyCode, 100);
	}

	public static void hold(int keyCode, long ms) throws Exception {
		GameMIDlet.display.keyPressed(keyCode);
		Thread.sleep(ms);
		GameMIDlet.display.keyReleased(keyCode);
		// The extra 100 ms after release keeps the next press apart from this one.
		Thread.sleep(100);
	}

	/** Waits until the menu panel is ready for input on the given screen. */
	public static void waitForScreen(final int screen) throws Exception {
		Condition ready = new Condition() {
			public boolean met() {
				// panelPhase 4 is the point at which the menu panel takes input.
				return GameCanvas.state == 1 && GameCanvas.screen == screen && GameCanvas.panelPhase == 4
						&& GameMIDlet.display.dialog == null;
			}
		};
		// a closing dialog pauses 400 ms before the next screen is set, so the screen must hold
		do {
			waitFor("screen " + screen, ready, 20000);
			// The screen must still hold after 600 ms, or the wait starts over.
			Thread.sleep(600);
		} while (!ready.met());
	}

	/** Moves the main menu's highlight to the item at index and selects it. */
	public static void choose(int index) throws Exception {
		// Eight UP presses move the highlight to the top before it is moved down index times.
		for (int i = 0; i < 8; i++) {
			press(UP);
		}
		for (int i = 0; i < index; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/**
	 * Opens the pause menu, moves the player and the view to (x, y) while it holds the game, and
	 * resumes. Returns the pause menu's dialog.
	 */
	public static Dialog moveTo(int x, int y) throws Exception {
		press(SOFT_RIGHT);
		Dialog pause = waitForDialog();
		// resetView is private and reads startX and startY, so it is invoked by reflection while
		// the pause dialog holds the game.
		GameScene.startX = x;
		GameScene.startY = y;
		Method resetView = GameScene.class.getDeclaredMethod("resetView");
		resetView.setAccessible(true);
		resetView.invoke(GameCanvas.stage);
		press(FIRE);
		waitFor("play", PLAYING, 5000);
		// the closed dialog holds the game thread for 400 ms, in which keys would be lost
		Thread.sleep(600);
		return pause;
	}

	/** Waits for a dialog and returns it. */
	public static Dialog waitForDialog() throws Exception {
		waitFor("a dialog", new Condition() {
			public boolean met() {
				return GameMIDlet.display.dialog != null;
			}
		}, 10000);
		// The 300 ms lets the dialog become ready for keys before it is returned.
		Thread.sleep(300);
		return GameMIDlet.display.dialog;
	}

	/** From Play's level list with level 0 highlighted: its story and intro dialogs, then play. */
	public static void playLevel0() throws Exception {
		waitForScreen(7);
		press(FIRE);
		waitForDialog();
		press(FIRE);
		// The gap lets the story dialog close before the intro dialog is awaited.
		Thread.sleep(600);
		waitForDialog();
		press(FIRE);
		waitFor("play", PLAYING, 20000);
	}

	/** From a fresh start: the unlock cheat, the level at index in Play's list, its intro dialog, then play. */
	public static void playUnlockedLevel(int index) throws Exception {
		toUnlockedLevelList();
		for (int i = 0; i < index; i++) {
			press(DOWN);
		}
		// the level intro (only level 0 shows the story before it)
		press(FIRE);
		waitForDialog();
		press(FIRE);
		waitFor("play", PLAYING, 20000);
	}

	/** Waits for a cutscene, lets its message show, then skips it with the left soft key. */
	public static void skipCutscene() throws Exception {
		waitFor("a cutscene", CUTSCENE, 5000);
		Thread.sleep(1000);
		press(SOFT_LEFT);
		waitFor("play", PLAYING, 5000);
	}

	/** From a fresh start: the splash, the language list, the sound question and the wait screen. */
	public static void toMainMenu() throws Exception {
		toWaitScreen();
		press(FIRE);
		waitForScreen(0);
	}

	/** From a fresh start: the unlock cheat 1-1-1 on the wait screen, then the main menu. */
	public static void toUnlockedMainMenu() throws Exception {
		toWaitScreen();
		// Three NUM1 presses on the wait screen, followed by FIRE.
		for (int i = 0; i < 3; i++) {
			press(javax.microedition.lcdui.Canvas.KEY_NUM1);
		}
		press(FIRE);
		waitForScreen(0);
	}

	/** From a fresh start: the unlock cheat, then Play's level list. */
	public static void toUnlockedLevelList() throws Exception {
		toUnlockedMainMenu();
		choose(0);
		waitForScreen(7);
	}

	public static void toWaitScreen() throws Exception {
		start();
		// Screen 3 comes first and screen 4 asks about sound; DOWN then FIRE takes its second
		// item.
		waitForScreen(3);
		press(FIRE);
		waitForScreen(4);
		press(DOWN);
		press(FIRE);
		waitFor("the wait screen", new Condition() {
			public boolean met() {
				return GameCanvas.state == 3;
			}
		}, 20000);
	}
}
