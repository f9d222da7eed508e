/*
 * A plain stand-in for the game's score server, for running the game on this machine.
 * Run: java stubs/ScoreServer.java [port]   (default port 8642; listens on 127.0.0.1)
 *
 * Everything is kept in memory and lost when it stops. A device is the caller's IP address
 * and the URL path it calls (the server's only view of the phone), so a second phone on this
 * machine uses a JAD whose Score-URL ends in another path, say /score2. A login belongs to
 * one device.
 *
 * Every request is a POST to /?t=<type>; every reply is HTTP 200 with the result byte first.
 *   t=3 ask for this device's login, empty body:
 *       4 + writeUTF(login) when the device has one, else 0 (the client then asks for a name).
 *   t=2 register a name, body = the name's bytes (no length):
 *       4 + writeUTF(login) when the device already has one; 2 when the name is not 3-14 of
 *       A-Z 0-9; 3 + writeUTF(free name) when another device has it; else 0, registered.
 *   t=0 score / table, body = byte mode, long play ms, int level starts, int new games,
 *       byte 5, writeUTF(game id), writeUTF(version), int score, int unlocked levels:
 *       2 when the device has no login (the client asks for a name again); else 0 + table:
 *       byte n (0 = empty, nothing follows), int total ranked, then n x {int score,
 *       writeUTF(login), 3 bytes code = "L" + 2-digit unlocked levels, long date ms, int rank}.
 *       Mode 1 keeps the score when it beats the login's best, then lists ranks 1-3 and the
 *       ranks around the player's (own - 2 .. own + 2). Any other mode (3) records nothing and
 *       lists ranks 1-10, plus the player's own entry when it is below them.
 *   Unknown type: 6 + byte 1. A body that does not decode: 6 + byte 2.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

	static class Entry {
		String login;
		int score;
		String code;
		long date;
	}

	// device address -> login
	static final Map<String, String> logins = new HashMap<>();
	// login -> best entry
	static final Map<String, Entry> scores = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ScoreServer::handle);
		server.start();
		System.out.println("score stand-in on http://127.0.0.1:" + port + "/");
	}

	static void handle(HttpExchange ex) throws IOException {
		String device = ex.getRemoteAddress().getAddress().getHostAddress() + ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		byte[] body = ex.getRequestBody().readAllBytes();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(reply);
		String type = query != null && query.startsWith("t=") ? query.substring(2) : "";
		try {
			switch (type) {
			case "3":
				askLogin(device, out);
				break;
			case "2":
				register(device, new String(body, StandardCharsets.ISO_8859_1), out);
				break;
			case "0":
				score(device, new DataInputStream(new ByteArrayInputStream(body)), out);
				break;
			default:
				out.writeByte(6);
				out.writeByte(1);
			}
		} catch (IOException e) {
			reply.reset();
			out.writeByte(6);
			out.writeByte(2);
		}
		byte[] data = reply.toByteArray();
		System.out.println(device + " t=" + type + " -> " + data[0]);
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}

	static void askLogin(String device, DataOutputStream out) throws IOException {
		String login = logins.get(device);
		if (login != null) {
			out.writeByte(4);
			out.writeUTF(login);
		} else {
			out.writeByte(0);
		}
	}

	static void register(String device, String name, DataOutputStream out) throws IOException {
		if (logins.containsKey(device)) {
			askLogin(device, out);
		} else if (!name.matches("[A-Z0-9]{3,14}")) {
			out.writeByte(2);
		} else if (logins.containsValue(name)) {
			String base = name.length() > 12 ? name.substring(0, 12) : name;
			int n = 1;
			while (logins.containsValue(base + n))
				n++;
			out.writeByte(3);
			out.writeUTF(base + n);
		} else {
			logins.put(device, name);
			System.out.println(device + " registered " + name);
			out.writeByte(0);
		}
	}

	static void score(String device, DataInputStream in, DataOutputStream out) throws IOException {
		int mode = in.readByte();
		long playTime = in.readLong();
		int levelStarts = in.readInt();
		int newGames = in.readInt();
		if (in.readByte() != 5)
			throw new IOException("no marker");
		String gameId = in.readUTF();
		String version = in.readUTF();
		int score = in.readInt();
		int levels = in.readInt();
		String login = logins.get(device);
		System.out.println(device + " " + login + " mode " + mode + " score " + score + " levels " + levels
				+ " play " + playTime + " ms, " + levelStarts + " level starts, " + newGames + " new games, "
				+ gameId + " " + version);
		if (login == null) {
			out.writeByte(2);
			return;
		}
		Entry own = scores.get(login);
		if (mode == 1 && (own == null || score > own.score)) {
			own = new Entry();
			own.login = login;
			own.score = score;
			own.code = String.format("L%02d", levels);
			own.date = System.currentTimeMillis();
			scores.put(login, own);
		}
		List<Entry> ranked = new ArrayList<>(scores.values());
		ranked.sort((a, b) -> a.score != b.score ? Integer.compare(b.score, a.score) : Long.compare(a.date, b.date));
		int ownRank = own == null ? 0 : ranked.indexOf(own) + 1;
		List<Integer> ranks = new ArrayList<>();
		for (int r = 1; r <= ranked.size(); r++) {
			boolean shown = mode == 1
					? r <= 3 || Math.abs(r - ownRank) <= 2
					: r <= 10 || r == ownRank;
			if (shown)
				ranks.add(r);
		}
		out.writeByte(0);
		out.writeByte(ranks.size());
		if (ranks.isEmpty())
			return;
		out.writeInt(ranked.size());
		for (int r : ranks) {
			Entry e = ranked.get(r - 1);
			out.writeInt(e.score);
			out.writeUTF(e.login);
			out.write(e.code.getBytes(StandardCharsets.ISO_8859_1));
			out.writeLong(e.date);
			out.writeInt(r);
		}
	}
}
