/*
 * Plays dialog pages on a new game's world and checks their effects. These cover script commands
 * that move the hero, people and camera, set and test script variables and change the map, and
 * others that hide, layer, freeze and untint people and open the message box. A last test checks
 * that text is cut into colour segments and into boxes that turn with key 53.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DialogScriptTest
{
	/** Runs a page of lines on the world's dialog until it ends or the mode changes. */
	private static DialogScript run(GameWorld world, String... lines)
	{
		// The page replaces all scripts, so page 0 is exactly these lines.
		world.dialog.scripts = new String[][] { lines };
		world.dialog.loadPage(0);
		Emulator.until(() -> world.dialog.scriptLines == null || GameController.mode != 1);
		return world.dialog;
	}

	@Test
	public void commandsPlaceWalkMoveTheCameraSkipAndChangeTheMap() throws Exception
	{
		GameWorld world = Emulator.newGame();
		run(world, "-5#", "-24#-1,100,120", "-24#0,60,60&-9#0,3,3,4,5", "-16#10,5,8", "-1#3,7", "-22#1,1,1,3,7", "-1#4,1",
				"-22#1,1,1,3,0", "-1#5,1", "-1#6,1", "-10#1,0");
		assertEquals(100, world.player.x);
		assertEquals(120, world.player.y);
		assertEquals(80, world.actorSet.actors[0].x);
		assertEquals(3, world.actorSet.actors[0].direction);
		assertEquals(48, world.camera.camX);
		// Variables 3 to 6 read 7, 1, 0, 1. First -1#3,7 sets variable 3 to 7. The -22 test of
		// variable 3 against 7 holds, so variable 4 is set. The test against 0 fails, so the line
		// that sets variable 5 is skipped, and variable 6 is set.
		assertArrayEquals(new int[] { 0, 0, 0, 7, 1, 0, 1 }, subArray(Session.variables.values, 7));
		assertEquals(1, Session.chapter);
		// The map change waits on the pending mode: the 16-column map is checked only once mode 1
		// is back.
		assertEquals(1, GameController.nextMode);
		Emulator.until(() -> GameController.mode == 1);
		assertEquals(16, world.map.cols);
	}

	@Test
	public void theOtherCommandsChangeThePeopleTheMapAndOpenTheMessageBox() throws Exception
	{
		GameWorld world = Emulator.newGame();
		Actor[] people = world.actorSet.actors;
		run(world, "-5#", "-19#1", "-25#2,300", "-35#3,1", "-13#1,2", "-34#4,40,50,0,100,4", "-8#-1,2,1", "-27#1", "-12#0");
		assertFalse(people[1].visible);
		assertEquals(300, people[2].layer);
		assertTrue(people[3].frozen);
		assertEquals(1, people[3].animIndex);
		assertEquals(2, world.map.flags[1]);
		assertEquals(40, people[4].x);
		assertFalse(people[4].tinted);
		assertEquals(2, world.player.direction);
		assertTrue(world.player.locked);
		assertEquals(9, GameWorld.lastResult);
		assertEquals(0, world.messageBox.entry);
		Emulator.key(53);
		// The last command opened the message box at entry 0, and one key 53 closes it to -1.
		assertEquals(-1, world.messageBox.entry);
	}

	private static int[] subArray(int[] values, int length)
	{
		int[] part = new int[length];
		System.arraycopy(values, 0, part, 0, length);
		return part;
	}

	@Test
	public void colourSegmentsAreCutOutAndLongTextTurnsPages() throws Exception
	{
		GameWorld world = Emulator.newGame();
		DialogScript dialog = world.dialog;
		StringBuffer longText = new StringBuffer();
		for (int i = 0; i < dialog.charsPerLine * dialog.lineSpacing + 3; i++)
			longText.append('字');
		dialog.scripts = new String[][] { { "0#-1#Hi setColor(255,0,0)BobColorEnd!", "0#-1#" + longText } };
		dialog.loadPage(0);
		assertEquals("Hi Bob!", dialog.scriptLines[0]);
		// Colour markup is cut from the shown text. colorTexts keeps the coloured run at the same
		// positions, with spaces elsewhere, and 255,0,0 becomes 0xFF0000.
		assertEquals("   Bob ", dialog.colorTexts[0]);
		assertEquals(0xFF0000, dialog.colorValues[0]);
		world.onKey(53);
		assertTrue(dialog.pageFinished);
		world.onKey(53);
		assertEquals(1, dialog.lineIndex);
		assertNull(dialog.colorTexts);
		world.onKey(53);
		// One box holds charsPerLine * lineSpacing characters. A key shows the whole first box,
		// the next key starts the second box at that position, and two more keys show the last 3
		// characters and close the page.
		assertEquals(dialog.charsPerLine * dialog.lineSpacing, dialog.charPos);
		world.onKey(53);
		assertEquals(dialog.charsPerLine * dialog.lineSpacing, dialog.charStart);
		assertFalse(dialog.pageFinished);
		world.onKey(53);
		world.onKey(53);
		assertNull(dialog.scriptLines);
	}
}
