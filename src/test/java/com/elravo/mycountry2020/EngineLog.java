/*
 * Reads the engine call log from the file that the ENGINE_LOG variable names and strips the engine
 * prefix from each line. A missing or unreadable file reads as no calls, so clear only deletes the
 * file. calls filters the lines by name prefix, and waitFor polls every 20 ms until a match
 * appears.
 */
package com.elravo.mycountry2020;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Reads what the engine stand-in was told: the file that ENGINE_LOG names, one "engine: NAME(args)" line per call. */
public final class EngineLog {
	private static Path path() {
		return Paths.get(System.getenv("ENGINE_LOG"));
	}

	public static List<String> lines() {
		try {
			List<String> out = new ArrayList<>();
			for (String line : Files.readAllLines(path(), StandardCharsets.UTF_8))
				out.add(line.startsWith("engine: ") ? line.substring(8) : line);
			return out;
		} catch (IOException e) {
			return new ArrayList<>();
		}
	}

	public static void clear() {
		try {
			Files.deleteIfExists(path());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The calls logged so far whose names start with one of the prefixes, in order. */
	public static List<String> calls(String... prefixes) {
		List<String> out = new ArrayList<>();
		for (String line : lines())
			for (String p : prefixes)
				if (line.startsWith(p)) {
					out.add(line);
					// The break stops a line that matches two prefixes from being added twice.
					break;
				}
		return out;
	}

	/** Waits until a call starting with the prefix is logged; true when it was. */
	public static boolean waitFor(String prefix, long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			for (String line : lines())
				if (line.startsWith(prefix)) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as not found.
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}
}
