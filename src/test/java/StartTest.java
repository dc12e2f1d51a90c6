/*
 * Starts the MIDlet and checks the splash, loading and viewer screens by their centre colours. It
 * then reruns the image loader on a stream that returns at most 64 bytes a read, and checks that
 * the menu background and the next slide still come out right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

public class StartTest
{
	@Test
	public void splashThenLoadingThenAKeyOpensSlideOneWithTheMenuBar() throws IOException
	{
		long start = System.currentTimeMillis();
		Phone.start();
		Phone.await("splash", () -> GameCanvas.phase == 3);
		assertEquals(Phone.SPLASH, Phone.pixel(GameCanvas.buffer, 64, 64));

		Phone.await("loading screen", () -> GameCanvas.phase >= 4);
		// Phase 4 must not be reached sooner than 2.5 seconds after start, which sets a floor on
		// how long the splash lasts.
		assertTrue(System.currentTimeMillis() - start >= 2500);
		Phone.await("all loaded", () -> GameCanvas.phase == 5);
		assertEquals(Phone.LOADING, Phone.pixel(GameCanvas.buffer, 64, 64));
		assertEquals(11, ImageTransitions.loadedCount);

		Phone.press(Phone.FIRE);
		Phone.awaitMenu();
		assertEquals(1, ImageTransitions.imageIndex);
		assertEquals(Phone.SLIDES[0], Phone.pixel(GameCanvas.buffer, 64, 64));
		assertEquals(Phone.MENU, Phone.pixel(GameCanvas.buffer, 2, 120));

		// The loader again, on a stream that gives at most 64 bytes a read, as a jar's stream may
		ImageTransitions.resourceStream = new DataInputStream(new FilterInputStream(StartTest.class.getResourceAsStream("/files"))
		{
			public int read(byte[] bytes, int offset, int length) throws IOException
			{
				return super.read(bytes, offset, Math.min(length, 64));
			}
		});
		// Moves the stream past 6 bytes plus 4 for each imageOffsets entry before run() reads it,
		// so the loader starts where it expects to.
		ImageTransitions.resourceStream.skipBytes(6 + 4 * ImageTransitions.imageOffsets.length);
		ImageTransitions.instance.run();
		assertEquals(Phone.MENU, Phone.pixel(GameCanvas.menuBackground, 64, 8));
		Phone.run(2);
		Phone.assertSlide(2);
	}
}
