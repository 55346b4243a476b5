package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleStateTest
{
	@Test
	public void modeEightFightsInSwordModeAndReturnsToTheWorld() throws Exception
	{
		GameWorld world = Emulator.newGame();
		GameController.tutorial = false;
		GameController.requestMode(8);
		Emulator.until(() -> GameController.mode == 8 && ((BattleStateAlpha) GameController.battleState).phase == 2);
		BattleScene battle = ((BattleStateAlpha) GameController.battleState).scene;
		assertTrue(GameController.swordMode);
		Emulator.until(() -> battle.currentState.state == 35);
		while (GameController.mode == 8)
			Emulator.key(53);
		Emulator.until(() -> GameController.mode == 1);
		assertFalse(GameController.swordMode);
		assertTrue(GameController.worldScene == world && GameController.battleState.phase == 2);
	}
}
