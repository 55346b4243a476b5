/*
 * Checks the mission list kept in static fields of GameController: accepting missions through
 * dialogue pages or by id, finishing them by id with rewards added to Audio.inventory, and item
 * stacking. The tests overwrite shared static tables directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MissionTest
{
	@Test
	public void aFinishedMissionGivesItsRewardsAndLeavesTheList() throws Exception
	{
		GameWorld world = Emulator.newGame();
		world.dialog.loadPage(world.actorSet.pages[0]);
		while (world.dialog.scriptLines != null)
			Emulator.key(53);
		assertEquals(1, GameController.missions.length);
		assertEquals(0, GameController.missions[0].id);
		world.dialog.loadPage(world.actorSet.pages[1]);
		while (world.dialog.scriptLines != null)
			Emulator.key(53);
		// Page 1 finishes mission 0, which removes it from the list and adds its rewards as item
		// and count rows.
		assertEquals(0, GameController.missions.length);
		assertArrayEquals(new int[] { 90, 4 }, Audio.inventory[0]);
		assertArrayEquals(new int[] { 70, 1 }, Audio.inventory[2]);
	}

	@Test
	public void aMissionIsFinishedByItsIdWhereverItStands()
	{
		int[][] table = Mission.cache;
		// The two rows' first two values match the acceptMission arguments below.
		Mission.cache = new int[][] { { 5, 0, 1, 1, -1, -1, -1 }, { 5, 1, 0, 2, -1, -1, -1 } };
		GameController.missions = new Mission[0];
		Audio.inventory = new int[0][];
		GameController.acceptMission(5, 0);
		GameController.acceptMission(5, 1);
		GameController.finishMission(0);
		// The real table is put back before the asserts, so a failing assert cannot leave the test
		// table in place.
		Mission.cache = table;
		assertEquals(1, GameController.missions.length);
		assertEquals(1, GameController.missions[0].id);
		assertArrayEquals(new int[] { 12, 1 }, Audio.inventory[0]);
	}

	@Test
	public void theTextTableReadsNamesAndRecords() throws Exception
	{
		TextTable table = new TextTable();
		table.loadFromResource("/script/missionexplanation.bin");
		assertEquals("送合金", table.names[0]);
		assertEquals(3, table.records[0].length);
		assertEquals("报酬：宠物粮、回复药", table.records[0][2]);
	}

	@Test
	public void itemsStackAndARowEmptiedGoes()
	{
		Audio.inventory = new int[][] { { 91, 1 } };
		Audio.addItem(90, 2);
		Audio.addItem(90, 1);
		// Both adds of item 90 stack into one row with count 3, placed after the existing row for
		// item 91.
		assertArrayEquals(new int[] { 90, 3 }, Audio.inventory[1]);
		Audio.removeItem(0, 1);
		assertEquals(1, Audio.inventory.length);
		assertEquals(1, ItemData.listItems().length);
	}
}
