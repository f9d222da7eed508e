/*
 * Plays the last level end to end through the harness. It triggers the boss script, fires until
 * the stage leaves state 2, waits for the boss to go inactive, then exits and checks the final
 * dialog. Each step relies on the game state the previous one left, so the order matters.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.alexa.GameMIDlet;

/**
 * On the last level, the script before the boss wakes it, and shot it gives up and leaves; the
 * exit leads through the summary to the win text, which fits its window and so stays at its top.
 */
public class WinTest {
	@Test
	public void theLastExitShowsTheWinText() throws Exception {
		GameHarness.playUnlockedLevel(7);
		assertEquals(7, GameCanvas.levelIndex);
		// the second script trigger, at x 1300, plays script 3, whose end wakes the boss
		GameHarness.moveTo(1276, 340);
		GameHarness.hold(GameHarness.RIGHT, 1000);
		GameHarness.skipCutscene();
		assertTrue(GameScene.unlockedA);
		// the boss takes shots until it gives up in script 4, and leaves
		Actor found = null;
		for (int i = 0; i < GameCanvas.mapItems.length; i++) {
			// Scanning the whole array keeps the last matching item.
			if (GameCanvas.mapItems[i].state == 10 && GameCanvas.mapItems[i].action == 40) {
				found = GameCanvas.mapItems[i];
			}
		}
		// Copied into a final local so the anonymous Condition below can read it.
		final Actor boss = found;
		// Fires at most 30 times, stopping as soon as the stage state leaves 2.
		for (int i = 0; i < 30 && GameCanvas.stage.state == 2; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		GameHarness.skipCutscene();
		GameHarness.waitFor("the boss to leave", new GameHarness.Condition() {
			public boolean met() {
				return !boss.active;
			}
		}, 3000);
		GameHarness.moveTo(1700, 340);
		GameHarness.hold(GameHarness.RIGHT, 1500);
		GameHarness.waitForScreen(12);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the win text", new GameHarness.Condition() {
			public boolean met() {
				Dialog d = GameMIDlet.display.dialog;
				// Waiting for finished means the scroll offset is read only after the text is
				// fully shown.
				return d != null && d.screenType == 4 && d.finished;
			}
		}, 10000);
		assertEquals(0, GameMIDlet.display.dialog.scrollOffset);
	}
}
