/*
 * Drives the MIDlet through the host's pause, start and destroy calls. It checks that resuming
 * redraws the whole viewer frame over a buffer that was blacked out while the canvas was hidden.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class LifecycleTest
{
	@Test
	public void pauseAndStartShowTheCanvasRedrawnWholeAndDestroyEndsTheMidlet() throws Exception
	{
		Phone.openViewer();
		MIDletAccess host = MIDletBridge.getMIDletAccess();
		Display display = Display.getDisplay(SlideMidlet.instance);
		host.pauseApp();
		display.setCurrent(new Form("elsewhere"));
		Phone.await("the canvas hidden", () -> display.getCurrent() != GameCanvas.instance);
		// The 128 by 128 buffer is painted black while hidden, so the colour checks after startApp
		// pass only if the slide and the menu bar are drawn again.
		Graphics scribble = GameCanvas.buffer.getGraphics();
		scribble.setColor(0);
		scribble.fillRect(0, 0, 128, 128);

		host.startApp();
		Phone.await("the canvas shown", () -> display.getCurrent() == GameCanvas.instance);
		Phone.awaitMenu();
		assertEquals(Phone.SLIDES[0], Phone.pixel(GameCanvas.buffer, 64, 64));
		assertEquals(Phone.MENU, Phone.pixel(GameCanvas.buffer, 2, 120));

		host.destroyApp(true);
		Phone.await("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != SlideMidlet.instance);
	}
}
