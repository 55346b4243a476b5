/*
 * Runs a new game in the emulator and checks the world: stepped map loading tracked in
 * GameController.loadProgress, blocked cells, random encounters, talking to actors, and the sub
 * screen opened by key 48.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest
{
	@Test
	public void theMapLoadsInSevenStepsAndThenAnswersAtOnce() throws Exception
	{
		GameWorld world = Emulator.newGame();
		GameController.loadProgress = 0;
		int steps = 1;
		// Each false return is one loading step that raises loadProgress by one. Six false calls,
		// reaching 6, are followed by a true call that sets 7, so steps ends at 7.
		while (!world.loadMap(world.map))
		{
			assertTrue(world.loadingMap);
			assertEquals(steps++, GameController.loadProgress);
		}
		assertEquals(7, steps);
		assertFalse(world.loadingMap);
		assertTrue(world.loadMap(world.map));
		assertEquals(7, GameController.loadProgress);
	}

	@Test
	public void aBlockedCellStopsTheHero() throws Exception
	{
		GameWorld world = Emulator.newGame();
		int y = world.player.y;
		world.onKey(-3);
		Emulator.tick(60);
		world.onKeyReleased(-3);
		assertEquals(16, world.player.x);
		assertEquals(y, world.player.y);
		// Holding key -3 for 60 ticks leaves the hero at x 16 because the cell at x 12 on that row
		// is blocked.
		assertTrue(world.blocked(12, y));
	}

	@Test
	public void walkingInABattleChapterMeetsABattle() throws Exception
	{
		GameWorld world = Emulator.newGame();
		GameController.tutorial = false;
		// Fixing the random source makes the encounter reproducible.
		Emulator.random(0);
		world.onKey(-3);
		Emulator.until(() -> GameController.mode == 2);
		assertEquals(world.player.x, Session.startX);
		assertFalse(Session.transition);
	}

	@Test
	public void confirmInFrontOfAPersonRunsItsPage() throws Exception
	{
		GameWorld world = Emulator.newGame();
		Actor elder = world.actorSet.actors[0];
		world.player.x = elder.x;
		// One 16-pixel cell below the actor, with direction 0, places the actor in front of the
		// hero for the confirm press.
		world.player.y = elder.y + 16;
		world.player.direction = 0;
		Emulator.key(53);
		assertNotNull(world.dialog.scriptLines);
		assertTrue(world.dialog.scriptLines[world.dialog.lineIndex].startsWith("长老"));
		assertEquals(1, elder.direction);
		while (world.dialog.scriptLines != null)
			Emulator.key(53);
		assertEquals(1, GameController.missions.length);
	}

	@Test
	public void keyZeroOpensTheSubScreenWhereTheSwitchToggles() throws Exception
	{
		Emulator.newGame();
		Emulator.key(48);
		Emulator.until(() -> GameController.mode == 3);
		Emulator.key(53);
		assertTrue(GameController.swordMode);
		Emulator.key(-2);
		Emulator.key(53);
		Emulator.until(() -> GameController.mode == 1);
		assertTrue(GameController.swordMode);
	}
}
