/*
 * Checks the music assets with javax.sound.midi, then follows the menu and game music players as
 * the menus, a level and the pause menu switch sound on and off. Player states are read from
 * SoundManager's private players array by reflection, indexed by GameCanvas.menuMusicId and
 * gameMusicId. In the Mobile Media API a stopped player returns to PREFETCHED, so that state
 * stands for stopped here, and REALIZED for a game player not yet started.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

/**
 * The music files are valid MIDI (without a sound device the host's player never reads them), and
 * through the media stand-in (stubs/javax/microedition/media/Manager.java) the menu and game music
 * players start and stop with the sound question, Options, a level and the pause menu's sound item.
 */
public class SoundTest {
	@Test
	public void musicFilesAreMidiWithNotes() throws Exception {
		for (int i = 0; i < GameCanvas.musicFiles.length; i++) {
			byte[] data = ResourceLoader.getInstance().loadBytes(GameCanvas.musicFiles[i]);
			// Each file must last more than one second, that is 1,000,000 microseconds.
			assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength() > 1000000L);
		}
	}

	@Test
	public void aPathWithoutAnExtensionGetsNoPlayer() {
		// A path with no extension gets -1 instead of a player id.
		assertEquals(-1, SoundManager.getInstance().addPlayer("music0"));
	}

	private static Player player(int id) throws Exception {
		Field players = SoundManager.class.getDeclaredField("players");
		players.setAccessible(true);
		return ((Player[]) players.get(SoundManager.getInstance()))[id];
	}

	/** Waits until the menu and game music players are in the given states. */
	private static void waitForMusic(final int menuState, final int gameState) throws Exception {
		GameHarness.waitFor("music states " + menuState + ", " + gameState, new GameHarness.Condition() {
			public boolean met() {
				try {
					// Both players are read on every poll, and a reflection failure fails the test
					// instead of counting as not met.
					return player(GameCanvas.menuMusicId).getState() == menuState
							&& player(GameCanvas.gameMusicId).getState() == gameState;
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}, 5000);
	}

	@Test
	public void musicFollowsTheMenusTheLevelAndThePauseMenu() throws Exception {
		GameHarness.start();
		GameHarness.waitForScreen(3);
		assertEquals(0, GameCanvas.menuMusicId);
		assertEquals(1, GameCanvas.gameMusicId);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(4);
		// Sound On
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the wait screen", new GameHarness.Condition() {
			public boolean met() {
				return GameCanvas.state == 3;
			}
		}, 10000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(0);
		// The menu music plays, and the game player has not yet been started.
		waitForMusic(Player.STARTED, Player.REALIZED);

		// Options, Sound: Off stops every player, On starts the menu music again
		GameHarness.choose(1);
		GameHarness.waitForScreen(2);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(4);
		// DOWN then FIRE takes Sound Off.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(2);
		waitForMusic(Player.PREFETCHED, Player.REALIZED);
		// FIRE on the first item switches the sound on again.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(4);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(2);
		waitForMusic(Player.STARTED, Player.REALIZED);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(0);

		// a level stops the menu music and plays its own
		GameHarness.choose(0);
		GameHarness.playLevel0();
		// The level stops the menu music and starts the game music.
		waitForMusic(Player.PREFETCHED, Player.STARTED);

		// the pause menu's sound item: off stops every player, on starts the game music
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForDialog();
		// DOWN then FIRE on the pause dialog's sound item switches it off; the next FIRE switches
		// it back on.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		waitForMusic(Player.PREFETCHED, Player.PREFETCHED);
		GameHarness.press(GameHarness.FIRE);
		waitForMusic(Player.PREFETCHED, Player.STARTED);
	}
}
