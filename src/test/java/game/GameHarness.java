package game;

import java.io.File;

import z.playw.alexa.GameMIDlet;

/**
 * Starts the MIDlet once per JVM in MicroEmulator's headless host, with a fresh record store, and
 * drives it by key events as a player would.
 */
public final class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		File home = new File(System.getProperty("user.home"));
		delete(new File(home, ".microemulator"));
		Thread host = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "352", "416",
						"--propertiesjad", "game.jad", "z.playw.alexa.GameMIDlet" });
			}
		});
		host.setDaemon(true);
		host.start();
		waitFor("the canvas", new Condition() {
			public boolean met() {
				return GameMIDlet.display != null && GameCanvas.running;
			}
		}, 20000);
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				delete(children[i]);
			}
		}
		f.delete();
	}

	public interface Condition {
		boolean met();
	}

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
		Thread.sleep(100);
	}

	/** Waits until the menu panel is ready for input on the given screen. */
	public static void waitForScreen(final int screen) throws Exception {
		waitFor("screen " + screen, new Condition() {
			public boolean met() {
				return GameCanvas.state == 1 && GameCanvas.screen == screen && GameCanvas.panelPhase == 4;
			}
		}, 20000);
	}

	/** From a fresh start: the splash, the language list, the sound question and the wait screen. */
	public static void toMainMenu() throws Exception {
		start();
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
		press(FIRE);
		waitForScreen(0);
	}
}
