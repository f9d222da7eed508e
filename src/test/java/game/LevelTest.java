/*
 * Plays level 0 from a fresh main menu to the start of level 1, checking that the player walks on,
 * that each trigger opens a cutscene, that the pause dialog has screen type 6, that the exit
 * unlocks a second level, and that the next level index is 1.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game on level 0: the story and intro dialogs, walking, the pause menu, and the exit that
 * leads through the summary to level 1.
 */
public class LevelTest {
	@Test
	public void walkPauseAndReachTheExit() throws Exception {
		GameHarness.toMainMenu();
		GameHarness.choose(0);
		GameHarness.playLevel0();
		// the player starts on the floor at the level's start point, not above it
		assertEquals(GameScene.startY, GameScene.player.getY());
		Thread.sleep(500);
		int x = GameScene.player.getX();
		// the message trigger at x 100, then the script trigger at x 150, open their cutscenes;
		// the left soft key skips each
		for (int i = 0; i < 2; i++) {
			GameHarness.hold(GameHarness.RIGHT, 1000);
			assertTrue(GameScene.player.getX() > x);
			x = GameScene.player.getX();
			GameHarness.skipCutscene();
		}

		// while the game waits in the pause menu, the player and the view move next to the exit
		Dialog pause = GameHarness.moveTo(1180, 280);
		assertEquals(6, pause.screenType);
		// walk on, skipping any message on the way, until the exit opens the summary
		for (int i = 0; i < 10 && GameCanvas.state == 2; i++) {
			GameHarness.hold(GameHarness.RIGHT, 500);
			if (GameHarness.CUTSCENE.met()) {
				GameHarness.skipCutscene();
			}
		}
		// Screen 12 is the summary, and reaching the exit raises unlockedLevels to 2.
		GameHarness.waitForScreen(12);
		assertEquals(2, GameCanvas.unlockedLevels);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForDialog();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("play", GameHarness.PLAYING, 20000);
		assertEquals(1, GameCanvas.levelIndex);
	}
}
