package game;

import javax.microedition.lcdui.Canvas;

import z.playw.alexa.GameMIDlet;

/**
 * Turns a device key code into a key class: 0 left soft key, 1 right soft key, 2 fire, 3 left,
 * 4 right, 5 up, 6 down, 9 clear, -1 for number keys and everything else.
 */
public final class KeyMapper {
	public static final int mapKey(int keyCode) {
		switch (keyCode) {
		// These negative codes are read as soft keys and clear before the game-action lookup.
		case -6:
			return 0;
		case -7:
			return 1;
		case -8:
			return 9;
		}
		// Number keys, '*' and '#' have positive codes and are left to the caller.
		if (keyCode >= 0) {
			return -1;
		}
		// Only negative codes reach here. Codes with no matching game action give -1.
		switch (GameMIDlet.display.getGameAction(keyCode)) {
		case Canvas.FIRE:
			return 2;
		case Canvas.LEFT:
			return 3;
		case Canvas.RIGHT:
			return 4;
		case Canvas.UP:
			return 5;
		case Canvas.DOWN:
			return 6;
		}
		return -1;
	}
}
