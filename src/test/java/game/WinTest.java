package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.alexa.GameMIDlet;

/**
 * The last level's exit leads through the summary to the win text, which fits its window and so
 * stays at its top.
 */
public class WinTest {
	@Test
	public void theLastExitShowsTheWinText() throws Exception {
		GameHarness.playUnlockedLevel(7);
		assertEquals(7, GameCanvas.levelIndex);
		GameHarness.moveTo(1700, 340);
		GameHarness.hold(GameHarness.RIGHT, 1500);
		GameHarness.waitForScreen(12);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the win text", new GameHarness.Condition() {
			public boolean met() {
				Dialog d = GameMIDlet.display.dialog;
				return d != null && d.screenType == 4 && d.finished;
			}
		}, 10000);
		assertEquals(0, GameMIDlet.display.dialog.scrollOffset);
	}
}
