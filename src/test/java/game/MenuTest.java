/*
 * Drives the main menu with key presses and checks the screens, dialogs and settings each item
 * reaches. The tests run in name order on one game set up once, and each ends back on screen 0 so
 * the next can start from the main menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.alexa.GameMIDlet;

/**
 * The main menu's items and the screens they lead to, driven by keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void toMenu() throws Exception {
		// Every test depends on the unlocked main menu this leaves, since none of them sets up its
		// own state.
		GameHarness.toUnlockedMainMenu();
	}

	@Test
	public void a_cheatUnlocksAllLevels() {
		assertTrue(GameCanvas.cheatUnlocked[0]);
		// The unlock is expected to open all 8 levels.
		assertEquals(8, GameCanvas.unlockedLevels);
	}

	@Test
	public void b_backOnTheMainMenuStaysThere() throws Exception {
		GameHarness.press(GameHarness.SOFT_RIGHT);
		Thread.sleep(200);
		assertEquals(0, GameCanvas.screen);
		// A stack top of -1 means Back stacked no screen, so the menu stays the only one.
		assertEquals(-1, GameMIDlet.display.stackTop);
	}

	@Test
	public void c_optionsSetSoundAndLanguageAndGoBack() throws Exception {
		// Item 1 opens options (screen 2); FIRE there opens the sound choice (screen 4), whose
		// first entry turns music on and whose second, after DOWN, turns it off.
		GameHarness.choose(1);
		GameHarness.waitForScreen(2);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(4);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(2);
		assertTrue(GameMIDlet.musicEnabled);
		assertTrue(SoundManager.getInstance().enabled);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(4);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(2);
		assertTrue(!GameMIDlet.musicEnabled);

		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(3);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(2);
		// Index 1 picks "de", so the strings reload in German and strings[8] reads "Optionen".
		assertEquals(1, GameMIDlet.languageIndex);
		assertEquals("Optionen", GameCanvas.strings[8]);
		// back to English, then Back to the menu
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(3);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(2);
		assertEquals("Options", GameCanvas.strings[8]);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(0);
	}

	@Test
	public void d_helpTopicOpensAndScrolls() throws Exception {
		// Item 4 opens help (screen 5); two DOWN presses pick the third topic, whose text is
		// strings[41].
		GameHarness.choose(4);
		GameHarness.waitForScreen(5);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		Dialog d = GameHarness.waitForDialog();
		assertEquals(GameCanvas.strings[41], new String(d.content));
		// Holding DOWN for 600 ms must move the dialog's scroll offset above 0.
		GameHarness.hold(GameHarness.DOWN, 600);
		assertTrue(d.scrollOffset > 0);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(5);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(0);
	}

	@Test
	public void e_aboutShowsTheVersion() throws Exception {
		GameHarness.choose(5);
		Dialog d = GameHarness.waitForDialog();
		assertTrue(new String(d.content).indexOf("V.1.0.0") != -1);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(0);
	}

	@Test
	public void f_buyWithoutLinkSaysNotAvailable() throws Exception {
		// With the buy link off, Buy shows strings[37] instead of the question in strings[36].
		GameHarness.choose(3);
		Dialog d = GameHarness.waitForDialog();
		assertEquals(GameCanvas.strings[37], new String(d.content));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(0);
	}

	@Test
	public void g_exitAnsweredNoStaysInTheMenu() throws Exception {
		GameHarness.choose(6);
		GameHarness.waitForDialog();
		// The right soft key answers No, so the loop keeps running.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(0);
		assertTrue(GameCanvas.running);
	}
}
