package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J39: the engine's text images (jni_CreateText, then its width and height). */
@RunWith(RobolectricTestRunner.class)
public class TextRenderTest {

	@Test
	public void engineGetsPixelsOfTheSizeItIsTold() {
		byte[] pixels = SDLMain.jni_CreateText(20, 255, 0, 0, 0, 0, "Build a city", 0, 0);
		int width = SDLMain.jni_CreateTextWidth();
		int height = SDLMain.jni_CreateTextHeight();
		assertEquals(width * height * 4, pixels.length);

		// the border step pads every side
		SDLMain.jni_CreateText(20, 255, 0, 0, 0, 0, "Build a city", 3, 0);
		assertEquals(width + 6, SDLMain.jni_CreateTextWidth());
		assertEquals(height + 6, SDLMain.jni_CreateTextHeight());
	}

	@Test
	public void wrapWidthNarrowsTheImageButNeverWidensIt() {
		SDLMain.jni_CreateText(20, 0, 0, 255, 0, 1, "Build a city", 0, 0);
		int width = SDLMain.jni_CreateTextWidth();
		SDLMain.jni_CreateText(20, 0, 0, 255, width * 4, 1, "Build a city", 0, 0);
		assertEquals(width, SDLMain.jni_CreateTextWidth());
		SDLMain.jni_CreateText(20, 0, 0, 255, width / 2, 2, "Build a city", 0, 0);
		assertEquals(width / 2, SDLMain.jni_CreateTextWidth());
	}

	@Test
	public void emptyTextGivesNoImage() {
		assertNull(SDLMain.jni_CreateText(20, 255, 255, 255, 0, 0, "", 0, 0));
	}
}
