/*
 * Drives the scripted tutorial battle, mode 7, from a fresh game with random answers fixed at 0.
 * Each pass turns the command ring and moves the target or skill cursor when a choice state shows,
 * then confirms with key 53, for at most 300 passes. The test then checks that the world is back,
 * the tutorial flag is cleared, all three enemies are dead and the world is the same object the
 * game started with.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleStateTest
{
	@Test
	public void modeSevenPlaysTheTutorialOnItsThreeEnemiesAndReturnsToTheWorld() throws Exception
	{
		GameWorld world = Emulator.newGame();
		Emulator.random(0);
		GameController.beginTransitionFade(7);
		Emulator.until(() -> GameController.mode == 7 && GameController.battleState.phase == 2);
		BattleScene battle = ((BattleStateAlpha) GameController.battleState).scene;
		assertArrayEquals(new int[] { 0, 1, 1 }, new int[] { battle.enemyUnits[0].kind, battle.enemyUnits[1].kind, battle.enemyUnits[2].kind });
		// The tutorial's commands: attack the left enemy, attack the right one, a skill on the
		// right one, an item on the first member and the second member's third skill, then skills.
		for (int i = 0; i < 300 && GameController.mode == 7; i++)
		{
			int round = battle.battleRound;
			// Rounds 0 and 1 attack (0). In round 3 the first member uses an item (1). Every other
			// turn from round 2 on uses a skill (4): round 3 with member 1, for example, gives 4.
			int command = round < 2 ? 0 : round == 3 && battle.activeUnitIndex == 0 ? 1 : 4;
			if (battle.currentState.state == 1)
				Emulator.ring(battle, command);
			// Round 0 aims at index 0, the left enemy, and later rounds at index 2 until that
			// enemy is dead.
			if (battle.currentState.state == 2 || battle.currentState.state == 13)
				while (battle.activeTargetIndex != (round == 0 ? 0 : 2) && !battle.enemyUnits[2].dead)
					Emulator.key(-4);
			// Round 3 wants the skill at index 2, which is the second member's third skill; other
			// rounds want the first.
			if (battle.currentState.state == 11)
				while (battle.skillScroll + battle.skillCursor != (round == 3 ? 2 : 0))
					Emulator.key(-2);
			Emulator.key(53);
		}
		Emulator.until(() -> GameController.mode == 1);
		assertFalse(GameController.tutorial);
		assertTrue(battle.enemyUnits[0].dead && battle.enemyUnits[1].dead && battle.enemyUnits[2].dead);
		assertTrue(GameController.worldScene == world);
	}
}
