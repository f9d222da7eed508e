/*
 * Plays level 1 through the harness and checks combat by reading game statics and map actors
 * directly. The tests run in name order on one level session opened by toLevel1, so each starts
 * where the last left off: a takes weapon 3, b switches weapons and sets off the barrel and the
 * alarm, c dies and restarts, and d dies, answers no and ends at the main menu. Actors are looked
 * up by their state value and x position, and every wait polls a condition instead of counting
 * frames.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.alexa.GameMIDlet;

/**
 * Combat on level 1: shooting a soldier until it drops its item, the sensor alarm and a barrel's
 * blast chaining into a mine, damage until death, and both answers of the retry question.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
	@BeforeClass
	public static void toLevel1() throws Exception {
		GameHarness.playUnlockedLevel(1);
		assertEquals(1, GameCanvas.levelIndex);
	}

	/** Confirms the dialogs in the way until the level is being played. */
	private static void toPlay() throws Exception {
		// The condition presses FIRE as a side effect on each poll while a dialog other than
		// screen type 3 is open, so it clicks through intro dialogs until play resumes.
		GameHarness.waitFor("play", new GameHarness.Condition() {
			public boolean met() {
				if (GameMIDlet.display.dialog != null && GameMIDlet.display.dialog.screenType != 3) {
					GameMIDlet.display.keyPressed(GameHarness.FIRE);
					GameMIDlet.display.keyReleased(GameHarness.FIRE);
				}
				return GameHarness.PLAYING.met();
			}
		}, 30000);
		// A pause after play resumes, so the next keys are not lost.
		Thread.sleep(600);
	}

	private static Actor item(int state, int x) {
		// The search runs from the end, so the match with the highest index is returned when
		// several actors share a state and an x.
		for (int i = GameCanvas.mapItems.length - 1; i >= 0; i--) {
			if (GameCanvas.mapItems[i].state == state && GameCanvas.mapItems[i].getX() == x) {
				return GameCanvas.mapItems[i];
			}
		}
		// Callers use the result without a null check, so a missing actor shows up as a
		// NullPointerException.
		return null;
	}

	private static void waitForDialog(final int screenType) throws Exception {
		GameHarness.waitFor("dialog " + screenType, new GameHarness.Condition() {
			public boolean met() {
				return GameMIDlet.display.dialog != null && GameMIDlet.display.dialog.screenType == screenType;
			}
		}, 20000);
		Thread.sleep(300);
	}

	/** The death animation plays, and 4 s of game time later the retry question appears. */
	private static void dieAndWaitForTheQuestion() throws Exception {
		// Mode 41 marks the player's death.
		GameHarness.waitFor("death", new GameHarness.Condition() {
			public boolean met() {
				return GameScene.player.mode == 41;
			}
		}, 20000);
		waitForDialog(3);
		// The delay is measured in game time through getGameTime and timeStamp, not in wall-clock
		// time.
		assertTrue(GameScene.getGameTime() - GameScene.player.timeStamp > 4000);
	}

	/** One shot, then wait until the actor is down to the given hits. */
	private static void fireUntil(final Actor a, final int hits) throws Exception {
		// Waiting for STANDING first means the FIRE press reaches a player who can act on it.
		GameHarness.waitFor("idle", GameHarness.STANDING, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(hits + " hits left", new GameHarness.Condition() {
			public boolean met() {
				// timer holds the hits left, so the wait ends when one shot has taken one hit.
				return a.timer == hits;
			}
		}, 3000);
	}

	@Test
	public void a_firingUntilASoldierDiesDropsItsItem() throws Exception {
		// Places the player at x 1330, 80 pixels right of the soldier at 1250.
		GameHarness.moveTo(1330, 340);
		Actor soldier = item(10, 1250);
		assertEquals(2, soldier.timer);
		// the pistol takes one hit per shot
		fireUntil(soldier, 1);
		fireUntil(soldier, 0);
		assertFalse(soldier.active);
		// the soldier drops weapon 3, which the player walks over and takes
		Actor drop = item(9, 1250);
		assertEquals(36, drop.action);
		// Walking left for 1.5 s from 1330 carries the player over the drop at 1250.
		GameHarness.hold(GameHarness.LEFT, 1500);
		assertFalse(drop.active);
		assertEquals(3, GameScene.player.weaponID);
		assertEquals(15, GameScene.player.getSelectedWeaponCapasity());
	}

	@Test
	public void b_alarmAndExplosiveChain() throws Exception {
		// '*' cycles the owned weapons, 3 -> 0
		GameHarness.waitFor("idle", GameHarness.STANDING, 5000);
		GameHarness.press(Canvas.KEY_STAR);
		assertEquals(0, GameScene.player.weaponID);
		// The alarm is seen through GameScene.invulnerable, so any alarm still running must end
		// for the later wait to catch a new one.
		GameHarness.waitFor("the end of an alarm", new GameHarness.Condition() {
			public boolean met() {
				return !GameScene.invulnerable;
			}
		}, 5000);
		// the barrel's blast destroys the mine beside it
		GameHarness.moveTo(1480, 340);
		// Life is recorded so that the blast can be shown to cost the player nothing.
		int life = GameScene.player.life;
		Actor barrel = item(8, 1400);
		Actor mine = item(4, 1365);
		fireUntil(barrel, 0);
		assertFalse(barrel.active);
		assertFalse(mine.active);
		assertEquals(life, GameScene.player.life);
		// the sensor's ray raises the alarm; the door lets its soldier out; the bonus falls
		int level = GameScene.difficultyLevel;
		GameHarness.moveTo(920, 340);
		GameHarness.waitFor("the alarm", new GameHarness.Condition() {
			public boolean met() {
				return GameScene.invulnerable;
			}
		}, 5000);
		assertEquals(level + 1, GameScene.difficultyLevel);
		assertTrue(GameScene.getDifficultyBonus() < 100);
		Thread.sleep(300);
		// The door at x 800 shows action 11 and its soldier is active.
		assertEquals(11, item(0, 800).action);
		assertTrue(item(10, 800).active);
	}

	@Test
	public void b_sensorRaysSeeThePlayerFromEverySide() throws Exception {
		// segmentHitsRect is private and static, so it is reached by reflection and invoked with a
		// null target.
		Method hits = GameScene.class.getDeclaredMethod("segmentHitsRect", int.class, int.class, int.class, int.class,
				int.class, int.class, int.class, int.class);
		hits.setAccessible(true);
		// rays to the right, the left, down and up, each ending inside the player's 20x40 rectangle at (100, 100)
		int[][] rays = { { 0, 120, 110, 120 }, { 200, 120, 110, 120 }, { 110, 0, 110, 120 }, { 110, 300, 110, 120 } };
		for (int i = 0; i < rays.length; i++) {
			assertEquals("ray " + i, Boolean.TRUE, hits.invoke(null, rays[i][0], rays[i][1], rays[i][2], rays[i][3], 100, 100, 20, 40));
		}
		// A horizontal ray at y 90 passes above the rectangle's top edge at 100 and so misses it.
		assertEquals(Boolean.FALSE, hits.invoke(null, 0, 90, 200, 90, 100, 100, 20, 40));
	}

	@Test
	public void c_damageUntilDeathThenRetryYesRestarts() throws Exception {
		// the mine costs 50; the soldier from the door shoots for 34 each hit
		int life = GameScene.player.life;
		int lives = GameCanvas.lives;
		GameHarness.moveTo(1040, 340);
		Thread.sleep(200);
		// After 200 ms at x 1040, the mine has taken exactly 50.
		assertEquals(life - 50, GameScene.player.life);
		dieAndWaitForTheQuestion();
		// SOFT_LEFT answers yes to the retry question.
		GameHarness.press(GameHarness.SOFT_LEFT);
		// the level starts again with a life less
		GameHarness.waitFor("the restart", new GameHarness.Condition() {
			public boolean met() {
				// A restart is seen by the player back at x 1760 with life 100.
				return GameScene.player.getX() == 1760 && GameScene.player.life == 100;
			}
		}, 10000);
		toPlay();
		assertEquals(lives - 1, GameCanvas.lives);
		// The soldier killed in test a is active again, so the restart rebuilds the map's actors.
		assertTrue(item(10, 1250).active);
	}

	@Test
	public void d_retryNoEndsInTheLoseSequenceAndTheMenu() throws Exception {
		// With life at 50, the mine's 50 alone is enough to kill.
		GameScene.player.life = 50;
		GameHarness.moveTo(1040, 340);
		dieAndWaitForTheQuestion();
		// SOFT_RIGHT answers no.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		waitForDialog(5);
		// After no, lives are back at 3 and the level index is 0.
		assertEquals(3, GameCanvas.lives);
		assertEquals(0, GameCanvas.levelIndex);
		// the lose screen takes keys once its text has run
		GameHarness.waitFor("the lose text", new GameHarness.Condition() {
			public boolean met() {
				return GameMIDlet.display.dialog.finished;
			}
		}, 20000);
		GameHarness.press(GameHarness.SOFT_LEFT);
		// the offer to send the score online
		waitForDialog(0);
		// SOFT_RIGHT declines the offer, which leads to the main menu, screen 0.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForScreen(0);
	}
}
