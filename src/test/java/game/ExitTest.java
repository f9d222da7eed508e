package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.alexa.GameMIDlet;

/**
 * Exit, answered Yes, stops the game loop and ends the MIDlet.
 */
public class ExitTest {
	@Test
	public void exitYesEndsTheMidlet() throws Exception {
		GameHarness.toMainMenu();
		// Item 6 is Exit. Yes is the left soft key.
		GameHarness.choose(6);
		GameHarness.waitForDialog();
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor("the loop to stop", new GameHarness.Condition() {
			public boolean met() {
				return !GameCanvas.running;
			}
		}, 5000);
		// Both the canvas loop flag and the MIDlet flag must be off.
		assertTrue(!GameMIDlet.running);
	}
}
