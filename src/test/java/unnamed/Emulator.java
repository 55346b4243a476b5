package unnamed;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless device, as the README's start does in its
 * window, then stops the loop so that tests step the engine themselves.
 */
public final class Emulator
{
	public static GameEngine engine = null;
	public static Image screen = null;

	public static synchronized GameEngine start() throws Exception
	{
		if (engine != null)
			return engine;
		System.setProperty("java.awt.headless", "true");
		Session.musicOn = false;
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "unnamed.GameMIDlet" });
		for (int i = 0; i < 200 && !(GameEngine.currentScene instanceof IntroScene); i++)
			Thread.sleep(50);
		engine = ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).engine;
		engine.running = false;
		Thread.sleep(300);
		screen = Image.createImage(Screen.width, Screen.height);
		return engine;
	}

	/** Steps the current scene and paints it, as the loop does. */
	public static void tick(int times)
	{
		for (int i = 0; i < times; i++)
		{
			engine.tick();
			GameEngine.currentScene.render(screen.getGraphics());
		}
	}

	public static void key(int key)
	{
		engine.keyPressed(key);
		engine.keyReleased(key);
		tick(1);
	}
}
