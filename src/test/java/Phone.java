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
	public static final int SPLASH = 0xFFFFFF, LOADING = 0x5A5A5A, MENU = 0x1E1E1E;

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

	public static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static void press(int keyCode)
	{
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	/** Waits until no transition runs, the menu bar rests and the frame is drawn. */
	public static void awaitMenu()
	{
		await("menu at rest", () -> GameCanvas.phase == 6 && ImageTransitions.state < 0 && !GameCanvas.dirty && !GameCanvas.menuDirty);
		pause(100);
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

	public static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
