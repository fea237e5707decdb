/*
 * Checks the engine's text images from SDLMain.jni_CreateText. The returned bytes are width ×
 * height × 4 and draw the text in the given colour. A larger font or a border enlarges the image,
 * a wrap width only narrows it, and empty text gives null. The size is read afterwards from
 * jni_CreateTextWidth and jni_CreateTextHeight, which report the last image made.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J39: the engine's text images (jni_CreateText, then its width and height). */
@RunWith(RobolectricTestRunner.class)
public class TextRenderTest {

	@Test
	public void engineGetsTheTextDrawnInItsColourAtTheSizeItIsTold() {
		byte[] pixels = SDLMain.jni_CreateText(30, 200, 40, 90, 0, 0, "Hi", 0, 0);
		int width = SDLMain.jni_CreateTextWidth();
		int height = SDLMain.jni_CreateTextHeight();
		// Four bytes per pixel, so a 40 by 20 image must be 3200 bytes.
		assertEquals(width * height * 4, pixels.length);

		// the bytes read back in the bitmap's own format, so that the colour does not depend on the host's byte order
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		image.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
		int drawn = 0;
		// Only fully opaque pixels must match the colour; edge pixels with lower alpha are
		// skipped, and more than 50 opaque ones show the text was drawn.
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				if (Color.alpha(image.getPixel(x, y)) == 255) {
					assertEquals(Color.rgb(200, 40, 90), image.getPixel(x, y));
					drawn++;
				}
		assertTrue("drawn pixels: " + drawn, drawn > 50);

		// a larger font gives a larger image
		SDLMain.jni_CreateText(60, 200, 40, 90, 0, 0, "Hi", 0, 0);
		assertTrue(SDLMain.jni_CreateTextWidth() > width && SDLMain.jni_CreateTextHeight() > height);

		// the border step pads every side
		SDLMain.jni_CreateText(30, 200, 40, 90, 0, 0, "Hi", 3, 0);
		// A border of 3 adds 3 pixels on each side, so width and height each grow by 6.
		assertEquals(width + 6, SDLMain.jni_CreateTextWidth());
		assertEquals(height + 6, SDLMain.jni_CreateTextHeight());
	}

	@Test
	public void wrapWidthNarrowsTheImageButNeverWidensIt() {
		SDLMain.jni_CreateText(20, 0, 0, 255, 0, 1, "Build a city", 0, 0);
		int width = SDLMain.jni_CreateTextWidth();
		int height = SDLMain.jni_CreateTextHeight();
		// A wrap width four times the natural width leaves it unchanged; half of it gives exactly
		// that width and more lines.
		SDLMain.jni_CreateText(20, 0, 0, 255, width * 4, 1, "Build a city", 0, 0);
		assertEquals(width, SDLMain.jni_CreateTextWidth());
		SDLMain.jni_CreateText(20, 0, 0, 255, width / 2, 2, "Build a city", 0, 0);
		assertEquals(width / 2, SDLMain.jni_CreateTextWidth());
		assertTrue("the text wraps onto more lines", SDLMain.jni_CreateTextHeight() > height);
	}

	@Test
	public void emptyTextGivesNoImage() {
		assertNull(SDLMain.jni_CreateText(20, 255, 255, 255, 0, 0, "", 0, 0));
	}
}
