/*
 * Loses a sword-mode fight with both members at 1 HP and presses key 53 on the death screen, mode
 * 5. The test checks that the opening scene returns at stage 0 with the world, missions and battle
 * all cleared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest
{
	@Test
	public void aLostFightLeadsBackToTheOpeningWithTheGameCleared() throws Exception
	{
		Emulator.newGame();
		GameController.tutorial = false;
		GameController.swordMode = true;
		GameController.party[0].hp = 1;
		GameController.party[1].hp = 1;
		Emulator.battle(2);
		Emulator.until(() -> GameController.mode == 5);
		Emulator.key(53);
		Emulator.until(() -> GameEngine.currentScene instanceof IntroScene);
		assertNull(GameController.worldScene);
		assertNull(GameController.missions);
		assertNull(GameController.battleScene);
		assertEquals(0, ((IntroScene) GameEngine.currentScene).stage);
		// A new game after the loss must bring the tutorial back and start with no missions.
		Emulator.newGame();
		assertTrue(GameController.tutorial);
		assertEquals(0, GameController.missions.length);
	}
}
