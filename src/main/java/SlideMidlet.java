/*
 * MIDlet entry point that stores itself statically, builds a GameCanvas when constructed and shows
 * GameCanvas.instance when started.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SlideMidlet extends MIDlet
{
	public static SlideMidlet instance;
	
	public SlideMidlet()
	{
		instance = this;
		
		new GameCanvas();
	}
	
	public void startApp()
	{
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}
	
	public void pauseApp()
	{
		notifyPaused();
	}
	
	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
