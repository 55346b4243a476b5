/*
 * Fights battles from a new world with the tutorial off and random answers fixed at 0, each
 * entered through Emulator.battle with chosen enemy kinds. Each test checks what one path leaves
 * behind: the rewards after a win, the HP after an item, a refused revive, fleeing, a skill's MP
 * cost and damage, the death screen, and the tutorial's refusal. Two tests cover sword mode, where
 * a fight runs with no key presses.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest
{
	/**
	 * Random answers are fixed only after newGame, because newGame makes them random again.
	 */
	private static GameWorld world() throws Exception
	{
		GameWorld world = Emulator.newGame();
		GameController.tutorial = false;
		Emulator.random(0);
		return world;
	}

	@Test
	public void aFightWonByAttacksReturnsToTheWorldWithItsRewards() throws Exception
	{
		world();
		BattleScene battle = Emulator.battle(0);
		assertTrue(BattleScene.isBusy());
		Emulator.key(53);
		Emulator.key(53);
		Emulator.until(() -> battle.currentState.state == 35);
		while (GameController.mode == 2)
			Emulator.key(53);
		Emulator.until(() -> GameController.mode == 1);
		assertFalse(BattleScene.isBusy());
		// Inventory row 2 must become {0, 10}, row 0's second column must be 4, and member 0 must
		// have 25 experience, that is (50 + 1) / 2.
		assertArrayEquals(new int[] { 0, 10 }, Audio.inventory[2]);
		assertEquals(4, Audio.inventory[0][1]);
		assertEquals((50 + 1) / 2, GameController.party[0].experience);
	}

	@Test
	public void anItemHealsTheMemberChosen() throws Exception
	{
		world();
		BattleScene battle = Emulator.battle(2);
		GameController.party[0].hp = 100;
		Emulator.ring(battle, 1);
		Emulator.key(53);
		assertEquals(7, battle.currentState.state);
		Emulator.key(53);
		Emulator.key(53);
		Emulator.until(() -> battle.activeUnitIndex == 1);
		// Item 90's row in ItemData gives 30 percent and 50 HP, so from 100 HP the expected value
		// is 100 + 346 * 30 / 100 + 50 = 100 + 103 + 50 = 253. Here 346 is the figure the test
		// takes for the percentage.
		assertEquals(100 + 346 * 30 / 100 + 50, GameController.party[0].hp);
		assertEquals(2, Audio.inventory[0][1]);
	}

	@Test
	public void aReviveIsRefusedWhileNobodyHasFallen() throws Exception
	{
		world();
		Audio.inventory = new int[][] { { 91, 1 } };
		BattleScene battle = Emulator.battle(2);
		Emulator.ring(battle, 1);
		Emulator.key(53);
		Emulator.key(53);
		// With only a revive in the inventory and nobody fallen, the second confirm leaves the
		// battle in state 7, the state reached just after choosing an item.
		assertEquals(7, battle.currentState.state);
	}

	@Test
	public void fleeingLeavesForTheWorldOrFailsForAnotherTurn() throws Exception
	{
		world();
		GameController.worldScene.pet.chance = 100;
		int attack = GameController.party[0].attack;
		// A pet chance of 100 with random at 99 opens the battle on the pet's bonus, state 40 in
		// Emulator.battle, and member 0's attack must rise.
		Emulator.random(99);
		BattleScene battle = Emulator.battle(2);
		assertTrue(GameController.party[0].attack > attack);
		Emulator.key(53);
		Emulator.until(() -> battle.currentState.state == 1);
		Emulator.ring(battle, 3);
		Emulator.key(53);
		assertEquals(27, battle.currentState.state);
		// From here random answers 0. The first flee, already in state 27, passes the turn to
		// member 1, and the second flee reaches the world with the attack back at its old value.
		Emulator.random(0);
		Emulator.key(53);
		Emulator.until(() -> battle.currentState.state == 1);
		assertEquals(1, battle.activeUnitIndex);
		Emulator.ring(battle, 3);
		Emulator.key(53);
		Emulator.until(() -> GameController.mode == 1);
		assertEquals(attack, GameController.party[0].attack);
	}

	@Test
	public void aSkillCostsMagicAndScalesTheAttack() throws Exception
	{
		world();
		BattleScene battle = Emulator.battle(2);
		Emulator.ring(battle, 4);
		Emulator.key(53);
		Emulator.key(53);
		Emulator.key(53);
		Emulator.until(() -> battle.currentState.state == 6);
		int skill = GameController.party[0].skills[0];
		// MP falls from 59 by 59 divided by column 2 of the skill's row. The damage follows
		// SkillMenu.pick: an attack of 220 scaled by column 1 as a percentage, minus a defence of
		// 40, the figures the test takes for member 0 and enemy kind 2.
		assertEquals(59 - 59 / GameConfig.skillTable[skill][2], GameController.party[0].mp);
		assertEquals(220 * GameConfig.skillTable[skill][1] / 100 - 40, battle.enemyUnits[0].damage);
	}

	@Test
	public void aDefeatReachesTheDeathScreen() throws Exception
	{
		world();
		BattleScene battle = Emulator.battle(2);
		// At 1 HP each, both members fall to the enemies, and mode 5 must follow.
		GameController.party[0].hp = 1;
		GameController.party[1].hp = 1;
		while (GameController.mode == 2)
			Emulator.key(53);
		Emulator.until(() -> GameController.mode == 5);
		assertTrue(battle.playerUnits[0].dead && battle.playerUnits[1].dead);
	}

	@Test
	public void theTutorialRefusesAWrongCommand() throws Exception
	{
		GameWorld world = Emulator.newGame();
		world.dialog.loadPage(world.actorSet.pages[3]);
		while (GameController.mode == 1)
			Emulator.key(53);
		BattleScene battle = GameController.battleScene;
		Emulator.until(() -> battle.currentState.state == 24);
		assertEquals(3, battle.enemyUnits.length);
		while (battle.currentState.state != 1)
			Emulator.key(53);
		Emulator.ring(battle, 1);
		Emulator.key(53);
		// The item command is refused: the dialog state 24 stays, the ring goes back to attack,
		// and the line shown asks for an attack on the leftmost enemy.
		assertEquals(24, battle.currentState.state);
		assertEquals(0, battle.cursorIndex);
		assertTrue(world.dialog.scriptLines[world.dialog.lineIndex].endsWith("攻击最左边的敌人。"));
	}

	@Test
	public void swordModeEndsAFightAlone() throws Exception
	{
		world();
		GameController.swordMode = true;
		BattleScene battle = Emulator.battle(0, 0);
		Emulator.until(() -> battle.currentState.state == 35);
		assertTrue(battle.enemyUnits[0].dead && battle.enemyUnits[1].dead);
	}

	@Test
	public void swordModeLetsTheNextEnemyStrikeWhenAMemberFalls() throws Exception
	{
		world();
		GameController.swordMode = true;
		GameController.party[0].hp = 1;
		int hp = GameController.party[1].hp;
		BattleScene battle = Emulator.battle(2, 2);
		Emulator.until(() -> battle.playerUnits[0].dead);
		Emulator.until(() -> battle.playerTurn);
		// Member 0 falls first, so the next enemy's strike lands on member 1. Its HP must drop by
		// 100 minus its defence, SkillMenu's damage rule with 100 as the enemy attack the test
		// assumes.
		assertEquals(hp - (100 - GameController.party[1].defense), GameController.party[1].hp);
	}
}
