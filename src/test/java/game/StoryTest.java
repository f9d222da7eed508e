/*
 * Plays level 3 in name order: test a rides the lift from the floor at y 340 to the upper floor at
 * 220, and test b moves the player through the pause menu to the script trigger and plays its
 * script. Private GameScene fields are read by reflection through scene, which widens any numeric
 * field to int. TYPING pairs cutscene state 1 with transitionPhase 2, so keys are only sent while
 * a message takes them.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 3's story parts: the lift ride up to the upper floor, then the script trigger played to the end of
 * its script, one message after another with the portrait changing side.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
	/** A cutscene's message is typing (phase 2) and takes keys. */
	private static final GameHarness.Condition TYPING = new GameHarness.Condition() {
		public boolean met() {
			return GameCanvas.stage.state == 1 && scene("transitionPhase") == 2;
		}
	};

	private static int scene(String name) {
		try {
			// The field is looked up on every call and read from the current stage.
			Field f = GameScene.class.getDeclaredField(name);
			f.setAccessible(true);
			return ((Number) f.get(GameCanvas.stage)).intValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@BeforeClass
	public static void toLevel3() throws Exception {
		GameHarness.playUnlockedLevel(3);
		assertEquals(3, GameCanvas.levelIndex);
	}

	@Test
	public void a_theLiftCarriesThePlayerUp() throws Exception {
		Actor lift = null;
		// The last actor with state 7 is taken as the lift; with none, the loop below fails on a
		// null lift.
		for (int i = 0; i < GameCanvas.mapItems.length; i++) {
			if (GameCanvas.mapItems[i].state == 7) {
				lift = GameCanvas.mapItems[i];
			}
		}
		// walk right onto the lift, skipping the two messages on the way
		for (int i = 0; i < 100 && GameScene.player.getLeft() < lift.getLeft() + 4; i++) {
			GameHarness.hold(GameHarness.RIGHT, 250);
			// Stage state 1 means a cutscene has opened, so its message is skipped once it is
			// typing.
			if (GameCanvas.stage.state == 1) {
				GameHarness.waitFor("a message", TYPING, 5000);
				GameHarness.press(GameHarness.SOFT_LEFT);
				GameHarness.waitFor("play", GameHarness.PLAYING, 5000);
			}
		}
		assertEquals(340, GameScene.player.getY());
		GameHarness.waitFor("standing", GameHarness.STANDING, 2000);
		// FIRE starts the ride, and hasCheckpoint is set while it lasts.
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameScene.hasCheckpoint);
		GameHarness.waitFor("the ride's end", new GameHarness.Condition() {
			public boolean met() {
				return !GameScene.hasCheckpoint;
			}
		}, 10000);
		// At the ride's end the lift is at y 240 and the player at 220.
		assertEquals(240, lift.getY());
		assertEquals(220, GameScene.player.getY());
		// Walking right for 1.5 s takes the player past the lift's right edge with y still 220, so
		// the upper floor holds them.
		GameHarness.hold(GameHarness.RIGHT, 1500);
		assertEquals(220, GameScene.player.getY());
		assertTrue(GameScene.player.getLeft() > lift.getRight());
	}

	@Test
	public void b_theScriptTriggerPlaysItsScriptToTheEnd() throws Exception {
		// in the pause menu, the player moves in front of the script trigger at x 1060
		GameHarness.moveTo(1036, 340);
		GameHarness.hold(GameHarness.RIGHT, 1000);
		// script 3: strings 104 and 105, portrait frames 9 then 5, so the second is on the other side
		GameHarness.waitFor("the first message", TYPING, 5000);
		assertEquals(104, scene("messageIndex"));
		// direction 0 for the first portrait, then 1 for the second.
		assertEquals(0, scene("direction"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the second message", new GameHarness.Condition() {
			public boolean met() {
				return TYPING.met() && scene("messageIndex") == 105;
			}
		}, 5000);
		assertEquals(1, scene("direction"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("play", GameHarness.PLAYING, 5000);
		// messageIndex stays at 105, so no message follows the second, and unlockedA stays false.
		assertEquals(105, scene("messageIndex"));
		assertFalse(GameScene.unlockedA);
	}
}
