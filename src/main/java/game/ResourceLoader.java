/*
 * Reads resources from the jar root through one lazily created shared instance; loadBytes and
 * loadImage each return null when the resource is absent or reading throws, so callers must handle
 * null.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads resources from the root of the jar.
 */
public final class ResourceLoader {
	private static ResourceLoader instance;

	public static ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	public final byte[] loadBytes(String name) {
		try {
			// The leading slash makes the name absolute from the jar root rather than relative to
			// package game.
			InputStream in = getClass().getResourceAsStream("/" + name);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			// Reads in 1 KB chunks until read returns -1, since the resource size is not known in
			// advance.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public final Image loadImage(String name) {
		try {
			return Image.createImage("/" + name);
		} catch (Exception e) {
			return null;
		}
	}
}
