import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs SlideMidlet in MicroEmulator's headless start on the project's device, and presses its keys. */
public class Phone
{
	// Key codes of org/microemu/device/default/slides-device.xml
	public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;
	// The flat colours of the slides and the menu bar in src/main/resources/files
	public static final int[] SLIDES = { 0xC82828, 0x28A028, 0x2828C8, 0xC8C828, 0xA028A0, 0x28B4B4 };
	public static final int SPLASH = 0xFFFFFF, LOADING = 0x5A5A5A, MENU = 0x1E1E1E, CURSOR = 0xFFC800;

	public static void start()
	{
		Headless.main(new String[] { "--device", "org/microemu/device/default/slides-device.xml", "--appclassloader", "system", "SlideMidlet" });
	}

	/** Starts the MIDlet, waits for the loading to end and opens the viewer on slide 1 with its menu bar. */
	public static void openViewer()
	{
		start();
		await("loaded", () -> GameCanvas.phase == 5);
		press(FIRE);
		awaitMenu();
	}

	/** Moves the menu cursor right until it stands on the slot. */
	public static void select(int slot)
	{
		while (GameCanvas.selectedItem != slot)
		{
			press(RIGHT);
			awaitMenu();
		}
	}

	/** Runs a menu slot and waits until what it started has ended. */
	public static void run(int slot)
	{
		select(slot);
		press(FIRE);
		awaitMenu();
	}

	/** Chooses an effect (1 to 8) in the effect chooser and keeps it with FIRE. */
	public static void chooseEffect(int effect)
	{
		run(6);
		while (ImageTransitions.variant != effect)
		{
			press(ImageTransitions.variant < effect ? RIGHT : LEFT);
		}
		press(FIRE);
		awaitMenu();
	}

	public static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, and waits until the MIDlet has taken both. */
	public static void press(int keyCode)
	{
		hold(keyCode);
		release(keyCode);
	}

	public static void hold(int keyCode)
	{
		display().keyPressed(keyCode);
		awaitEvents();
	}

	public static void release(int keyCode)
	{
		display().keyReleased(keyCode);
		awaitEvents();
	}

	/** Waits until the events sent before are handled, as the host runs them in order. */
	private static void awaitEvents()
	{
		AtomicBoolean done = new AtomicBoolean();
		display().getDisplay().callSerially(() -> done.set(true));
		await("events handled", done::get);
	}

	/** Waits until no transition runs, the menu bar and the stages rest and the frame is drawn. */
	public static void awaitMenu()
	{
		await("the viewer at rest", () -> GameCanvas.phase == 6 && GameCanvas.nextPhase == 0 && ImageTransitions.state < 0
				&& !GameCanvas.dirty && !GameCanvas.menuDirty && hidden("slideSpeed") == 0
				&& (GameCanvas.slideshowStage == 0 || GameCanvas.slideshowStage == 3) && (hidden("freeViewStage") == 0 || hidden("freeViewStage") == 3));
		pause(50);
	}

	/** Reads a private byte or short field of GameCanvas. */
	private static int hidden(String name)
	{
		try
		{
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return ((Number) field.get(null)).intValue();
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	public static void await(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(5);
		}
	}

	public static void pause(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Asserts that slide n (1-based) is shown and fills the whole canvas. */
	public static void assertSlide(int n)
	{
		assertEquals(n, ImageTransitions.imageIndex);
		int[] rgb = new int[128 * 128];
		ImageTransitions.canvasImage.getRGB(rgb, 0, 128, 0, 0, 128, 128);
		for (int i = 0; i < rgb.length; i++)
		{
			assertEquals("pixel " + i, SLIDES[n - 1], rgb[i] & 0xFFFFFF);
		}
	}

	public static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
