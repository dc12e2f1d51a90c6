import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void splashThenLoadingThenAKeyOpensSlideOneWithTheMenuBar()
	{
		long start = System.currentTimeMillis();
		Phone.start();
		Phone.await("splash", () -> GameCanvas.phase == 3);
		assertEquals(Phone.SPLASH, Phone.pixel(GameCanvas.buffer, 64, 64));

		Phone.await("loading screen", () -> GameCanvas.phase >= 4);
		assertTrue(System.currentTimeMillis() - start >= 2500);
		Phone.await("all loaded", () -> GameCanvas.phase == 5);
		assertEquals(Phone.LOADING, Phone.pixel(GameCanvas.buffer, 64, 64));
		assertEquals(11, ImageTransitions.loadedCount);

		Phone.press(Phone.FIRE);
		Phone.awaitMenu();
		assertEquals(1, ImageTransitions.imageIndex);
		assertEquals(Phone.SLIDES[0], Phone.pixel(GameCanvas.buffer, 64, 64));
		assertEquals(Phone.MENU, Phone.pixel(GameCanvas.buffer, 2, 120));
	}
}
