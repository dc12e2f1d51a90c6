/*
 * Checks that a press of the right soft key alone, in the open viewer, ends the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest
{
	@Test
	public void theRightSoftKeyEndsTheMidlet()
	{
		Phone.openViewer();
		Phone.display().keyPressed(Phone.SOFT_RIGHT);
		Phone.await("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != SlideMidlet.instance);
	}
}
