package unnamed;

/**
 * One accepted mission: its id and four reward slots, taken from the row of the mission table
 * (cache, read by MissionData) that matches its chapter and section. -1 marks an empty slot.
 */
public final class Mission
{
	/** Rows of {chapter, section, id, four rewards}. */
	public static int[][] cache = null;

	public int id = 0;
	public int firstReward = -1;
	public int secondReward = -1;
	public int thirdReward = -1;
	public int fourthReward = -1;

	public Mission(int chapter, int section)
	{
		for (int i = 0; i < cache.length; i++)
			if (cache[i][0] == chapter && cache[i][1] == section)
			{
				this.id = cache[i][2];
				this.firstReward = cache[i][3];
				this.secondReward = cache[i][4];
				this.thirdReward = cache[i][5];
				this.fourthReward = cache[i][6];
				return;
			}
	}
}
