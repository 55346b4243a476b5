package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.BooleanSupplier;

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
	/** The scene current when the MIDlet's own loop was stopped. */
	public static BaseScene opening = null;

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
		opening = GameEngine.currentScene;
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

	public static void until(BooleanSupplier condition)
	{
		for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++)
			tick(1);
		assertTrue("the game never got there", condition.getAsBoolean());
	}

	/** Presses and releases a key, then lets the game run a while. */
	public static void key(int key)
	{
		engine.keyPressed(key);
		engine.keyReleased(key);
		tick(12);
	}

	/** Scene 4 from a fresh start: a new game, stepped until the world shows. */
	public static GameWorld newGame() throws Exception
	{
		start();
		random(-1);
		engine.switchScene(4);
		until(() -> GameEngine.currentScene instanceof GameController && GameController.mode == 1);
		GameController.worldScene.pet.chance = 0;
		return GameController.worldScene;
	}

	/** Makes Resources.random answer value (within its bound) from now on, or really random for -1. */
	public static void random(final int value)
	{
		Resources.randomizer = value < 0 ? new Random() : new Random()
		{
			public int nextInt(int bound)
			{
				return Math.min(value, bound - 1);
			}
		};
	}

	/** From the world, a battle against the given enemy kinds, stepped until it runs its ring or shows the pet's bonus (40). */
	public static BattleScene battle(int... kinds)
	{
		GameController.enemyKinds = kinds;
		GameController.beginTransitionFade(2);
		until(() -> GameController.mode == 2 && (GameController.swordMode || GameController.battleScene.currentState.state == 1
				|| GameController.battleScene.currentState.state == 40));
		return GameController.battleScene;
	}

	/** Turns the battle's command ring to a command: 0 attack, 1 item, 2 pass, 3 flee, 4 skill. */
	public static void ring(BattleScene battle, int command)
	{
		while (battle.cursorIndex != command)
			key(-3);
	}
}
