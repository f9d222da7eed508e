/*
 * Runs the online score screens against a score server process on localhost. One server is started
 * before the tests, GameMIDlet.scoreUrl is pointed at it and screen 6 is opened. The tests run in
 * name order and share that screen and the login: the first registers AAA, the second restarts the
 * server so the login is unknown, and the third stops it so the connection fails.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.alexa.GameMIDlet;

/**
 * The online scores against the score stand-in in stubs/, on localhost: login (type 3), a name
 * typed with the number keys (type 2), the score and its table (type 0), the server's "no such
 * login" answer (2), and a connection that fails.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	private static final int PORT = 18642;

	private static Process server;

	private static void startServer() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Sends the process's output and errors to a log file instead of the test's console.
		server = new ProcessBuilder(java, "stubs/ScoreServer.java", String.valueOf(PORT)).redirectErrorStream(true)
				.redirectOutput(new File("target/score-stand-in.log")).start();
		// Polls up to 200 times, 100 ms apart (about 20 s), until a connection succeeds.
		for (int i = 0; i < 200; i++) {
			try {
				new Socket("127.0.0.1", PORT).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("the stand-in did not start");
	}

	private static void stopServer() throws Exception {
		server.destroy();
		// Waits for the process to end so the port is free before the next start.
		server.waitFor();
	}

	@BeforeClass
	public static void setUp() throws Exception {
		startServer();
		GameHarness.toMainMenu();
		// Setting it here is enough, since NetTask reads scoreUrl each time it runs.
		GameMIDlet.scoreUrl = "http://127.0.0.1:" + PORT + "/";
		GameHarness.choose(2);
		GameHarness.waitForScreen(6);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		stopServer();
	}

	private static void typeName(int key) throws Exception {
		// Three presses of one number key with 1200 ms between them give three letters, as the AAA
		// and DDD checks show.
		for (int i = 0; i < 3; i++) {
			GameHarness.press(key);
			Thread.sleep(1200);
		}
		GameHarness.press(GameHarness.SOFT_LEFT);
	}

	private static Dialog waitForTable() throws Exception {
		GameHarness.waitFor("the table", new GameHarness.Condition() {
			public boolean met() {
				Dialog d = GameMIDlet.display.dialog;
				// Screen type 1 marks the score table dialog.
				return d != null && d.screenType == 1;
			}
		}, 20000);
		return GameMIDlet.display.dialog;
	}

	@Test
	public void a_registerANameThenSendTheScore() throws Exception {
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForDialog();
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor("the name entry", new GameHarness.Condition() {
			public boolean met() {
				return GameCanvas.nameEntryMode;
			}
		}, 20000);
		typeName(Canvas.KEY_NUM2);
		waitForTable();
		assertEquals("AAA", GameMIDlet.login);
		// The only score sent so far ranks first under the new name.
		assertEquals("AAA", GameCanvas.highscoreEntries[0].name);
		assertEquals(1, GameCanvas.highscoreEntries[0].rank);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(0);
		// Reopens screen 6 so the next test starts where it expects.
		GameHarness.choose(2);
		GameHarness.waitForScreen(6);
	}

	@Test
	public void b_aServerWithoutTheLoginAsksForANameAgain() throws Exception {
		stopServer();
		startServer();
		// DOWN then FIRE picks the second item of screen 6.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		Dialog d = GameHarness.waitForDialog();
		assertEquals(GameCanvas.errorStrings[10], new String(d.content));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the name entry", new GameHarness.Condition() {
			public boolean met() {
				return GameCanvas.nameEntryMode;
			}
		}, 20000);
		typeName(Canvas.KEY_NUM3);
		GameHarness.waitForScreen(6);
		assertEquals("DDD", GameMIDlet.login);
	}

	@Test
	public void c_aFailedConnectionAsksToRetryAndNoReturns() throws Exception {
		stopServer();
		GameHarness.press(GameHarness.FIRE);
		Dialog d = GameHarness.waitForDialog();
		// The failure message joins two error strings with ". ", and the right soft key answers
		// No.
		assertEquals(GameCanvas.errorStrings[7] + ". " + GameCanvas.errorStrings[14], new String(d.content));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(6);
		// Starts the server again so tearDown has a running process to stop.
		startServer();
	}
}
