package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.alexa.GameMIDlet;

/**
 * One exchange with the score server, run on its own thread: POSTs {@link #output} to
 * GameMIDlet.scoreUrl with the request type as the query "?t=type", then splits the reply into
 * the result byte and the rest. Also keeps the play statistics sent with every score request.
 */
public final class NetTask implements Runnable {

	/** Request body, filled before the thread starts. */
	public ByteArrayOutputStream output;

	/** Reply after the result byte; null until a reply has been read. */
	public ByteArrayInputStream input;

	/** Left open here; GameCanvas.closeConnection closes it. */
	public HttpConnection connection;

	/** The server's result 0..6, or -1 when the exchange failed. */
	public int result = -1;

	// 0 score and table, 2 submit a name, 3 ask for this device's login
	private int requestType;

	// statistics since the start: play time in ms, level starts, new games
	private static long playTime;
	private static int levelStarts;
	private static int newGames;

	public NetTask(int requestType, ByteArrayOutputStream output) {
		this.requestType = requestType;
		this.output = output;
	}

	public void run() {
		try {
			// The request type is sent as the number in the query string.
			connection = (HttpConnection) Connector.open(GameMIDlet.scoreUrl + "?t=" + requestType);
			connection.setRequestMethod(HttpConnection.POST);
			OutputStream out = connection.openOutputStream();
			out.write(output.toByteArray());
			out.close();
			InputStream in = connection.openInputStream();
			// The first byte is the result. An empty reply reads -1, like a failure.
			int code = in.read();
			ByteArrayOutputStream rest = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1)
				rest.write(b);
			in.close();
			input = new ByteArrayInputStream(rest.toByteArray());
			// an empty reply reads -1, the same as a failure
			result = code;
		} catch (IOException e) {
			// On failure input keeps its earlier value, null for a fresh task, and the connection
			// may still be open.
			result = -1;
		}
	}

	/**
	 * Adds to the statistics: (t,0,0,0) after play time t, (0,1,0,0) at a level start,
	 * (0,0,1,0) at a new game. The last argument is always 0.
	 */
	public static void setMode(long playTimeMs, int levelStartCount, int newGameCount, int unused) {
		// These totals are static and are never reset here, so they add up over every task.
		playTime += playTimeMs;
		levelStarts += levelStartCount;
		newGames += newGameCount;
	}

	/** Nothing to prepare: the statistics are running totals, written as they are. */
	public static void writeHeader() {
	}

	/** Writes long play time, int level starts, int new games; they are kept for a retry. */
	public static void writeBody(DataOutputStream out) throws IOException {
		// That is 16 bytes: 8 for the time, then 4 and 4.
		out.writeLong(playTime);
		out.writeInt(levelStarts);
		out.writeInt(newGames);
	}
}
