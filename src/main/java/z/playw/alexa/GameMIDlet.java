package z.playw.alexa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.GameCanvas;

/**
 * The MIDlet: reads the distribution settings from the JAD, keeps the player's settings, and runs
 * the canvas's loop on its own thread. The MIDlet ends when that loop stops.
 */
public class GameMIDlet extends MIDlet implements Runnable {
	public static GameMIDlet instance;

	public static GameCanvas display;

	// one list item per language; GameCanvas reads this when it loads
	public static short[] languageItems = { 0, 1 };

	public static int languageIndex = -1;

	public static String[] languageCodes = { "en", "de" };

	public static String[] languageNames = { "English", "Deutsch" };

	public static String[] languageTitles = { "Language", "Sprache" };

	public static boolean showZedLogo;

	public static boolean musicEnabled;

	public static boolean onlineEnabled;

	public static boolean buyLinkEnabled;

	public static String buyUrl;

	public static String purchaseCode;

	public static String version;

	public static String gameId;

	/** Where NetTask posts its requests. */
	public static String scoreUrl;

	public static String login = "";

	public static String pendingLogin = "";

	public static boolean running;

	private static final String SETTINGS_STORE = "alexaST";

	private static final char[] BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	protected void startApp() {
		// startApp runs again after a pause. The guard keeps a single canvas and a single loop
		// thread.
		if (instance != null) {
			return;
		}
		instance = this;
		version = getAppProperty("MIDlet-Version");
		gameId = getAppProperty("Game-Id");
		scoreUrl = getAppProperty("Score-URL");
		buyUrl = getAppProperty("Buy-URL");
		purchaseCode = getAppProperty("Purchase-Code");
		// Only the exact text "true" enables a flag. An absent property gives false.
		showZedLogo = "true".equals(getAppProperty("Zed-Logo"));
		onlineEnabled = "true".equals(getAppProperty("Online"));
		buyLinkEnabled = "true".equals(getAppProperty("Buy-Link"));
		loadLocale();
		running = true;
		display = new GameCanvas();
		Display.getDisplay(this).setCurrent(display);
		// The loop runs on its own thread so that startApp can return.
		new Thread(this).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// This only clears the flags. run() calls notifyDestroyed once the loop has ended.
		running = false;
		GameCanvas.running = false;
	}

	/** Runs the game loop; once it stops, the MIDlet ends. */
	public void run() {
		display.run();
		destroyApp(true);
		notifyDestroyed();
	}

	/** Stops both loops; run() then ends the MIDlet. */
	public void exitGame() {
		running = false;
		GameCanvas.running = false;
	}

	private static void loadLocale() {
		try {
			// false means the store is not created here. With no store the catch sets
			// languageIndex to -1, meaning no language chosen, and login keeps its value.
			RecordStore rs = RecordStore.openRecordStore(SETTINGS_STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			// The byte is signed, so a stored -1 reads back as -1.
			languageIndex = in.readByte();
			login = in.readUTF();
			rs.closeRecordStore();
		} catch (Exception e) {
			languageIndex = -1;
		}
	}

	/** Keeps the language and the login, apart from the game's save. */
	public static void setLocale() {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			out.writeByte(languageIndex);
			out.writeUTF(login);
			byte[] data = b.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(SETTINGS_STORE, true);
			// In a new record store the first record added gets ID 1, which loadLocale reads.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void deleteRecordStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	/** Reads one string as encodeString writes it: a length, then its UTF-8 bytes. */
	public static String readString(InputStream in) throws IOException {
		return new DataInputStream(in).readUTF();
	}

	public static byte[] encodeString(String s) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// writeUTF writes a 2-byte length and then modified UTF-8. A string over 65535 bytes
		// throws.
		new DataOutputStream(b).writeUTF(s);
		return b.toByteArray();
	}

	/** Base64 text of the bytes. */
	public static String encodeBytes(byte[] data) {
		StringBuffer sb = new StringBuffer();
		// Each 3 input bytes give 4 characters, and a short tail is padded with '='. Four bytes
		// give 8 characters ending "==".
		for (int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xFF) << 16;
			if (i + 1 < data.length) {
				n |= (data[i + 1] & 0xFF) << 8;
			}
			if (i + 2 < data.length) {
				n |= data[i + 2] & 0xFF;
			}
			sb.append(BASE64[(n >> 18) & 63]);
			sb.append(BASE64[(n >> 12) & 63]);
			sb.append(i + 1 < data.length ? BASE64[(n >> 6) & 63] : '=');
			sb.append(i + 2 < data.length ? BASE64[n & 63] : '=');
		}
		return sb.toString();
	}

	/**
	 * Percent-encodes every character but letters, digits and "-_.~" so the text can stand in a
	 * URL; with plusForSpace a space becomes '+'.
	 */
	public static String encodeText(String s, boolean plusForSpace) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) != -1) {
				sb.append(c);
			} else if (c == ' ' && plusForSpace) {
				sb.append('+');
			} else {
				sb.append('%');
				// Two hex digits are written, so a space without plusForSpace becomes "%20".
				sb.append("0123456789ABCDEF".charAt((c >> 4) & 15));
				sb.append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return sb.toString();
	}
}
