package unnamed;

/**
 * The items. Ids from 90 are used in battle and have a row in itemTable at id - 90: {id, price,
 * HP percent, HP, MP percent, MP, kind}, where kind 0 heals the living and kind 1 revives the
 * fallen. Every id has a name and a description.
 */
public final class ItemData
{
	public static final int[][] itemTable = {
			{ 90, 20, 30, 50, 0, 0, 0 },
			{ 91, 60, 20, 0, 0, 0, 1 },
			{ 92, 40, 0, 0, 30, 20, 0 } };

	public static final int[] ids = { 0, 10, 30, 50, 70, 90, 91, 92 };

	public static final String[] names = { "金币", "合金", "矿石", "钢铁", "宠物粮", "回复药", "复活药", "魔法药" };

	public static final String[] descriptions = { "买东西用的钱。", "钢铁厂炼成的合金。", "矿工挖出的矿石。", "吉亚钢铁厂的钢铁。",
			"宠物最喜欢的食物。", "回复30%生命和50点生命。", "复活倒下的同伴。", "回复30%魔法和20点魔法。" };

	public static final int[] itemRow(int id)
	{
		return itemTable[id - 90];
	}

	public static final String itemName(int id)
	{
		return names[indexOf(id)];
	}

	public static final String itemDescription(int id)
	{
		return descriptions[indexOf(id)];
	}

	private static int indexOf(int id)
	{
		int i = 0;
		while (ids[i] != id)
			i++;
		return i;
	}

	/**
	 * The rows of Audio.inventory that hold battle items, or null when there are none.
	 */
	public static final int[] listItems()
	{
		int count = 0;
		for (int i = 0; i < Audio.inventory.length; i++)
			if (Audio.inventory[i][0] >= 90)
				count++;
		if (count == 0)
			return null;
		int[] rows = new int[count];
		count = 0;
		for (int i = 0; i < Audio.inventory.length; i++)
			if (Audio.inventory[i][0] >= 90)
				rows[count++] = i;
		return rows;
	}
}
