/*
 * A second set of stat curves. At level 3: health 356, attack 254, defense 51, speed 163, magic
 * 56. At level 1, defense drops to 43.
 */
package unnamed;

public final class LevelFormulaB extends LevelFormula
{
	public final int scaleHealth(int level)
	{
		return 320 + level * 2 * (level * 2);
	}

	public final int scaleAttack(int level)
	{
		return 200 + level * 18;
	}

	public final int scaleDefense(int level)
	{
		return 45 + level * 2 * (level - 2);
	}

	public final int scaleSpeed(int level)
	{
		return 55 + 18 * (level * 2);
	}

	public final int scaleMagic(int level)
	{
		return 40 + (level + 1) * (level + 1);
	}

	public final int scaleIdentity(int level)
	{
		return level;
	}
}
