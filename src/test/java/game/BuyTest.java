package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import z.playw.alexa.GameMIDlet;

/**
 * With the buy link on, Buy asks first; Yes hands the packed purchase code to the host and the
 * game stops.
 */
public class BuyTest {
	@Test
	public void buyYesOpensTheLinkAndStops() throws Exception {
		GameHarness.toMainMenu();
		// Set before Buy is chosen: with the link on, Buy asks the question in strings[36]; with
		// it off, the answer is strings[37], as MenuTest expects.
		GameMIDlet.buyLinkEnabled = true;
		GameHarness.choose(3);
		Dialog d = GameHarness.waitForDialog();
		assertEquals(GameCanvas.strings[36], new String(d.content));
		// The host writes the link it opens to standard output, so output is captured only around
		// the Yes press.
		ByteArrayOutputStream hostLog = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(hostLog, true));
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor("the loop to stop", new GameHarness.Condition() {
			public boolean met() {
				return !GameCanvas.running;
			}
		}, 5000);
		System.setOut(out);
		assertTrue(!GameMIDlet.running);
		// Purchase-Code 0010A0B0C packs to short 1, bytes 0A 0B 0C, 117, 1, int 1001, in Base64
		assertTrue(hostLog.toString(), hostLog.toString().indexOf("http://127.0.0.1:8642/shop?dat=AAEKCwx1AQAAA%2Bk%3D") != -1);
	}
}
