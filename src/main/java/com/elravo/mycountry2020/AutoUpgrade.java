/*
 * Reads and writes 32-bit ints on streams, big-endian through SDLMain or little-endian here.
 */
package com.elravo.mycountry2020;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Int reading and writing for the game's binary files and server answers
public class AutoUpgrade {
	// Reads a big-endian int
	public static int ReadInt(InputStream file) throws IOException {
		return SDLMain.ReadInt(file);
	}

	// Writes a big-endian int, as ReadInt reads it
	public static void WriteInt(OutputStream file, int value) throws IOException {
		// write keeps only the low 8 bits of its argument, so the four shifts emit the bytes from
		// high to low: 0x01020304 gives 01 02 03 04.
		file.write(value >>> 24);
		file.write(value >>> 16);
		file.write(value >>> 8);
		file.write(value);
	}

	// Reads a little-endian int (the bytes in reverse order)
	public static int ReadIntBack(InputStream file) throws IOException {
		// The first byte read is the lowest, so the bytes 04 03 02 01 give 0x01020304.
		return file.read() | (file.read() << 8) | (file.read() << 16) | (file.read() << 24);
	}
}
