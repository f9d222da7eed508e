/*
 * Runs in name order on one main-menu session and reads the record store through the MIDP RMS API.
 * Each test leaves the menu and the save as the next one expects: a adds a short record, b writes
 * a real save and replaces the store, c and d keep it, and e clears it. With a save, Play opens
 * screen 1, whose FIRE continues to the level list and whose second item asks about a new game;
 * without one, Play goes straight to the level list, screen 7.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.alexa.GameMIDlet;

/**
 * The save in the record store, and the Play / Continue / New game paths that read it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	@BeforeClass
	public static void toMenu() throws Exception {
		GameHarness.toMainMenu();
	}

	private static byte[] record() throws Exception {
		// With createIfNecessary false, opening throws when the store does not exist; the first
		// record the enumeration yields is read.
		RecordStore rs = RecordStore.openRecordStore("alexaDA", false);
		byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
		rs.closeRecordStore();
		return data;
	}

	private static void playThenBack(int expectedScreen) throws Exception {
		GameHarness.choose(0);
		GameHarness.waitForScreen(expectedScreen);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(0);
	}

	@Test
	public void a_withoutASavePlayOpensTheLevelList() throws Exception {
		playThenBack(7);
		// a record too short to hold the level, unlocked levels and score counts as none
		RecordStore rs = RecordStore.openRecordStore("alexaDA", true);
		// A two-byte record, shorter than the level byte, the unlocked byte and the score int.
		rs.addRecord(new byte[] { 1, 2 }, 0, 2);
		rs.closeRecordStore();
		playThenBack(7);
	}

	@Test
	public void b_saveAndLoadRoundTrip() throws Exception {
		GameCanvas.levelIndex = 2;
		GameCanvas.unlockedLevels = 3;
		GameCanvas.score = 1234;
		GameCanvas.saveGame();
		// The layout is the level byte, the unlocked count byte and the score int, followed by the
		// weapon slots.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record()));
		assertEquals(2, in.readByte());
		assertEquals(3, in.readByte());
		assertEquals(1234, in.readInt());
		// the five weapon slots, as writeDefaultPlayer and Player.writeWeapon lay them out
		assertTrue(in.readBoolean());
		assertEquals(0, in.readInt());
		// Each slot is a boolean and an int, 5 bytes, so the four slots left take 4 * 5 = 20
		// bytes.
		assertEquals(20, in.available());
		// These are cleared in memory, so the values seen after Play can only come from the save.
		GameCanvas.unlockedLevels = 1;
		GameCanvas.score = 0;
		GameHarness.choose(0);
		GameHarness.waitForScreen(1);
		assertEquals(3, GameCanvas.unlockedLevels);
		assertEquals(1234, GameCanvas.score);
		// reading the save closed the store again: an open store cannot be deleted
		RecordStore.deleteRecordStore("alexaDA");
		GameCanvas.saveGame();
	}

	@Test
	public void c_continueSelectsTheHighestUnlockedLevelAndLockedOnesDoNothing() throws Exception {
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(7);
		// Continue highlights index 2, the highest of the 3 unlocked levels.
		assertEquals(2, GameMIDlet.display.selectedIndex);
		// DOWN moves to the locked fourth level, where FIRE leaves screen 7 in place and opens no
		// dialog.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		Thread.sleep(300);
		assertEquals(7, GameCanvas.screen);
		assertTrue(GameMIDlet.display.dialog == null);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(1);
	}

	@Test
	public void d_newGameAnsweredNoKeepsTheSave() throws Exception {
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForDialog();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(0);
		// Byte 1, the unlocked count, is still 3.
		assertEquals(3, record()[1]);
	}

	@Test
	public void e_newGameAnsweredYesClearsTheSave() throws Exception {
		GameHarness.choose(0);
		GameHarness.waitForScreen(1);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForDialog();
		// SOFT_LEFT answers yes.
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitForScreen(7);
		// The new game brings the unlocked count back to 1 and the score to 0.
		assertEquals(1, record()[1]);
		assertEquals(0, GameCanvas.score);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(0);
	}
}
