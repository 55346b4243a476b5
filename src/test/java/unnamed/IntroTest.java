/*
 * Presses confirm (key 53) through the intro scene until it is replaced, counting the dialogue
 * lines shown and checking that a game controller comes next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntroTest
{
	@Test
	public void confirmWalksTheSevenLinesAndTheLastStartsANewGame() throws Exception
	{
		GameEngine engine = Emulator.start();
		engine.switchScene(3);
		Emulator.until(() -> GameEngine.currentScene instanceof IntroScene);
		IntroScene intro = (IntroScene) GameEngine.currentScene;
		Emulator.tick(20);
		// Starts at one because the first line is showing before any press.
		int lines = 1;
		while (GameEngine.currentScene == intro)
		{
			int line = intro.dialogue.lineIndex;
			Emulator.key(53);
			// A press that ends the scene is not counted as a line.
			if (GameEngine.currentScene == intro && intro.dialogue.lineIndex != line)
			{
				lines++;
				assertFalse("the overlay shows on the first line only", intro.showOverlay);
			}
		}
		assertEquals(7, lines);
		assertTrue(GameEngine.nextScene instanceof GameController || GameEngine.currentScene instanceof GameController);
	}
}
