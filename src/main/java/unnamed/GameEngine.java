package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas and its loop: some 15 ticks a second the current scene updates and is painted, and
 * keys go to it with their raw codes. switchScene passes through a TransitionScene: scene 3 is the
 * opening, scene 4 a new game.
 */
public final class GameEngine extends Canvas implements Runnable
{
	public static BaseScene currentScene = null;
	public static BaseScene nextScene = null;
	public static BaseScene previousScene = null;
	public TransitionScene transition = null;
	public boolean running = false;

	public GameEngine()
	{
		setFullScreenMode(true);
		Screen.width = getWidth();
		Screen.height = getHeight();
		Screen.centerX = Screen.width >> 1;
		Screen.centerY = Screen.height >> 1;
		this.transition = new TransitionScene(this);
		switchScene(3);
	}

	public final void start()
	{
		this.running = true;
		new Thread(this).start();
	}

	public final void run()
	{
		while (this.running)
		{
			long start = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			long wait = 66 - (System.currentTimeMillis() - start);
			if (wait > 0)
			{
				try
				{
					Thread.sleep(wait);
				}
				catch (InterruptedException e) {}
			}
		}
	}

	public final synchronized void tick()
	{
		currentScene.update();
	}

	protected final synchronized void paint(Graphics g)
	{
		currentScene.render(g);
	}

	protected final synchronized void keyPressed(int key)
	{
		currentScene.onKey(key);
	}

	protected final synchronized void keyReleased(int key)
	{
		currentScene.onKeyReleased(key);
	}

	/**
	 * The current scene waits in previousScene for the transition to release it, and the new one
	 * in nextScene for the transition to load it.
	 */
	public final void switchScene(int id)
	{
		previousScene = currentScene;
		if (id == 3)
			nextScene = new IntroScene(this);
		else
			nextScene = new GameController(this);
		this.transition.load();
		currentScene = this.transition;
	}
}
