package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

import z.playw.alexa.GameMIDlet;

/**
 * The music files are valid MIDI, and the sound setting switches on and off through the menus.
 * MicroEmulator 2.0.4 lists no supported content types, so SoundManager keeps no player there and
 * the game runs silently.
 */
public class SoundTest {
	@Test
	public void musicFilesAreMidiWithNotes() throws Exception {
		for (int i = 0; i < GameCanvas.musicFiles.length; i++) {
			byte[] data = ResourceLoader.getInstance().loadBytes(GameCanvas.musicFiles[i]);
			assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength() > 1000000L);
		}
	}

	@Test
	public void soundOnAndOffRunSilentlyWhereTheHostListsNoType() throws Exception {
		GameHarness.start();
		GameHarness.waitForScreen(3);
		assertEquals(-1, GameCanvas.menuMusicId);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(4);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the wait screen", new GameHarness.Condition() {
			public boolean met() {
				return GameCanvas.state == 3;
			}
		}, 10000);
		assertTrue(GameMIDlet.musicEnabled && SoundManager.getInstance().enabled);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(0);
		GameHarness.choose(1);
		GameHarness.waitForScreen(2);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(4);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(2);
		assertTrue(!GameMIDlet.musicEnabled && !SoundManager.getInstance().enabled);
	}
}
