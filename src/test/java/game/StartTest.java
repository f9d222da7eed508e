package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import z.playw.alexa.GameMIDlet;

/**
 * The first start: splash, language list, sound question, wait screen, main menu.
 */
public class StartTest {
	@Test
	public void firstStartReachesMainMenuAndKeepsTheLanguage() throws Exception {
		GameHarness.toMainMenu();
		// The first language in the list is English.
		assertEquals("Play", GameCanvas.strings[7]);
		// toWaitScreen answers the sound question with Off.
		assertTrue(!GameMIDlet.musicEnabled);
		// the language chosen on the first start is kept for the next one
		RecordStore rs = RecordStore.openRecordStore("alexaST", false);
		// The first byte of record 1 holds the language index, 0 here.
		assertEquals(0, rs.getRecord(1)[0]);
		rs.closeRecordStore();
	}
}
