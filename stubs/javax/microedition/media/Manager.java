/*
 * A stand-in for the phone's media Manager (JSR-135), for running the game on this machine.
 * MicroEmulator 2.0.4, the host, lists no supported content type, so SoundManager would make no
 * player; its jar can still play MIDI through its own MidiAudioPlayer (on Java Sound), and the
 * rest of its media part is not served. This class stands before the host's jar on the class
 * path (target/test-classes) and holds only the two members that SoundManager calls.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

	private static final String MIDI = "audio/midi";

	/** The content types that createPlayer can play, whatever the protocol. */
	public static String[] getSupportedContentTypes(String protocol) {
		return new String[] { MIDI };
	}

	/** A MIDI player on the host's MidiAudioPlayer; other types are not supported. */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		// A null type throws here; JSR-135 would try to detect it.
		if (!MIDI.equals(type)) {
			throw new MediaException("unsupported content type: " + type);
		}
		MidiAudioPlayer player = new MidiAudioPlayer();
		// without a sound device it keeps no sequencer, yet its states still move
		player.open(stream, type);
		return player;
	}
}
