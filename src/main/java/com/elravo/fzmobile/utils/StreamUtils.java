/*
 * Keeps the overlay's key/value text in SharedPreferences and copies streams. Writes made before
 * selectStorage go into the in-memory pending map. selectStorage sets the target file and flushes
 * that map into it once, after which getValue and setValue work on the file directly. save and
 * load keep Serializable objects as letter text under a prefixed key in the same selected storage.
 * The fixed-storage methods always use the default preferences file, whatever has been selected.
 */
package com.elravo.fzmobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.elravo.fzmobile.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Streams and the overlay's stored values.
 * <p>
 * Values of the page and the player (getValue, putValue, save, ...) go to the selected storage:
 * FzView.init selects one per overlay host, so that a test host's data does not mix with the
 * production one. Values written before a storage is selected are held in memory and moved into
 * it when it is selected. Shared values and preferences (push state, read also without a FzView)
 * go to one fixed storage.
 */
public final class StreamUtils {

	/**
	 * Gives objects from save their own key space, so save(ctx, "x", ...) never overwrites
	 * setValue(ctx, "x", ...).
	 */
	private static final String OBJECT_PREFIX = "object_";
	private static final int BUFFER_SIZE = 4096;

	private static String storageName = null;
	/**
	 * Holds values while no storage is selected. The map is synchronized itself and is also
	 * guarded by the class lock in the methods that use it.
	 */
	private static final Map<String, String> pending = Collections.synchronizedMap(new HashMap<String, String>());

	private StreamUtils() {
	}

	/**
	 * Output stream that reports how much of the expected length was written, in percent.
	 */
	public static abstract class ProgressOutputStream extends FilterOutputStream {
		private final long total;
		private long written = 0;
		/**
		 * Starts at -1 so the first write always reports, even when it rounds down to 0%.
		 */
		private int lastPercent = -1;

		public ProgressOutputStream(OutputStream out, long total) {
			super(out);
			this.total = total;
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			progress(1);
		}

		@Override
		public void write(byte[] buffer, int offset, int count) throws IOException {
			// Forwards the whole array in one call instead of FilterOutputStream's byte-by-byte
			// default, and counts it once.
			out.write(buffer, offset, count);
			progress(count);
		}

		private void progress(int count) {
			written += count;
			// Example: with total 200, a first write of 50 bytes reports 25, and bytes past total
			// stay capped at 100. Percentages that a large write skips over are never reported.
			int percent = (int) Math.min(100, written * 100 / total);
			if (percent != lastPercent) {
				lastPercent = percent;
				onProgress(percent);
			}
		}

		public abstract void onProgress(int percent);
	}

	// selected storage

	public static synchronized void selectStorage(Context context, String name) {
		// Selecting null switches back to pending mode, and later writes stay in memory until a
		// name is selected again.
		storageName = name;
		if (name != null && !pending.isEmpty()) {
			synchronized (pending) {
				SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
				for (Map.Entry<String, String> entry : pending.entrySet()) {
					// Pending values overwrite any value already stored under the same key.
					editor.putString(entry.getKey(), entry.getValue());
				}
				editor.commit();
				// Pending is cleared only after the synchronous commit has run.
				pending.clear();
			}
		}
	}

	public static void selectDefaultStorage(Context context) {
		selectStorage(context, Constants.SHARED_PREFERENCES_DEFAULT_NAME);
	}

	public static synchronized String getValue(Context context, String key, String defaultValue) {
		String value;
		// While no storage is selected, only pending values are visible. A stored empty string is
		// returned as is, and only null falls back to the default.
		if (storageName == null) {
			value = pending.get(key);
		} else {
			value = context.getSharedPreferences(storageName, Context.MODE_PRIVATE).getString(key, null);
		}
		return value != null ? value : defaultValue;
	}

	/**
	 * A null value removes the key.
	 */
	public static synchronized void setValue(Context context, String key, String value) {
		if (storageName == null) {
			if (value == null) {
				pending.remove(key);
			} else {
				pending.put(key, value);
			}
		} else {
			SharedPreferences.Editor editor = context.getSharedPreferences(storageName, Context.MODE_PRIVATE).edit();
			if (value == null) {
				editor.remove(key);
			} else {
				editor.putString(key, value);
			}
			// commit writes to disk before returning.
			editor.commit();
		}
	}

	public static void putValue(Context context, String key, String value) {
		setValue(context, key, value);
	}

	public static void putFlag(Context context, String key, String value) {
		setValue(context, key, value);
	}

	public static String getStoredValue(Context context, String key, String defaultValue) {
		return getValue(context, key, defaultValue);
	}

	public static void setStoredValue(Context context, String key, String value) {
		setValue(context, key, value);
	}

	public static void savePreference(Context context, String key, String value) {
		setValue(context, key, value);
	}

	/**
	 * Stores a serializable object in the selected storage.
	 */
	public static void save(Context context, String key, Serializable object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream stream = new ObjectOutputStream(bytes);
			stream.writeObject(object);
			stream.close();
			StringBuilder text = new StringBuilder();
			// two letters 'a'..'p' per byte, one per nibble
			for (byte b : bytes.toByteArray()) {
				// Example: byte 0x3C gives 'd' (3) then 'm' (12). The mask makes a negative byte
				// such as -1 give 'p','p' instead of sign bits.
				text.append((char) (((b >> 4) & 0xf) + 'a'));
				text.append((char) ((b & 0xf) + 'a'));
			}
			setValue(context, OBJECT_PREFIX + key, text.toString());
		} catch (IOException e) {
			// NotSerializableException is an IOException, so an object graph with a
			// non-serializable member ends here.
			throw new IllegalArgumentException("Object can't be serialized", e);
		}
	}

	/**
	 * @throws FileNotFoundException when nothing is stored under the key
	 */
	public static Object load(Context context, String key) throws IOException, ClassNotFoundException {
		String text = getValue(context, OBJECT_PREFIX + key, null);
		// An empty stored string counts as absent.
		if (text == null || text.length() == 0) {
			throw new FileNotFoundException("Object " + key + " not found");
		}
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Reverses save: 'd','m' gives (3<<4)+12 = 60, which is cast back to the byte 0x3C.
			bytes[i] = (byte) (((text.charAt(2 * i) - 'a') << 4) + (text.charAt(2 * i + 1) - 'a'));
		}
		ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return stream.readObject();
		} finally {
			stream.close();
		}
	}

	// fixed storage

	private static SharedPreferences fixedStorage(Context context) {
		// This is the same file that selectDefaultStorage selects, so after that call the selected
		// and fixed values share one file.
		return context.getSharedPreferences(Constants.SHARED_PREFERENCES_DEFAULT_NAME, Context.MODE_PRIVATE);
	}

	public static String getSharedValue(Context context, String key, String defaultValue) {
		return fixedStorage(context).getString(key, defaultValue);
	}

	public static void setSharedValue(Context context, String key, String value) {
		if (value == null) {
			fixedStorage(context).edit().remove(key).commit();
		} else {
			fixedStorage(context).edit().putString(key, value).commit();
		}
	}

	public static String getPreference(Context context, String key, String defaultValue) {
		return getSharedValue(context, key, defaultValue);
	}

	public static void setPreference(Context context, String key, String value) {
		setSharedValue(context, key, value);
	}

	public static void saveString(Context context, String key, String value) {
		setSharedValue(context, key, value);
	}

	// streams

	public static String read(File file) throws IOException {
		// readString closes the FileInputStream.
		return readString(new FileInputStream(file));
	}

	/**
	 * Reads the stream to its end as UTF-8 and closes it.
	 * @return null for a null stream
	 */
	public static String readString(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
		} finally {
			// Closes the input even when copying fails.
			in.close();
		}
		return out.toString("UTF-8");
	}

	/**
	 * Reads to the end of the stream in chunks of up to 4096 bytes. It closes neither stream and
	 * does not flush out.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		copy(in, out);
	}
}
