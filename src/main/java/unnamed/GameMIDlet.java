package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: startApp creates one GameEngine, shows it and starts its loop.
 */
public final class GameMIDlet extends MIDlet
{
	public GameEngine engine = null;

	protected void startApp()
	{
		if (this.engine != null)
			return;
		this.engine = new GameEngine();
		Display.getDisplay(this).setCurrent(this.engine);
		this.engine.start();
	}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional)
	{
		if (this.engine != null)
			this.engine.running = false;
	}
}
