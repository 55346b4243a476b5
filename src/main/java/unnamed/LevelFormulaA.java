/*
 * Level-scaled stat curves. At level 3: health 350+6*4=374, attack 260, defense 45+6*2=57, speed
 * 180, magic 75; scaleIdentity returns the level.
 */
package unnamed;

public final class LevelFormulaA extends LevelFormula
{
	public final int scaleHealth(int level)
	{
		return 350 + level * 2 * (level * 3 - 5);
	}

	public final int scaleAttack(int level)
	{
		return 200 + level * 20;
	}

	public final int scaleDefense(int level)
	{
		return 45 + level * 2 * (level / 3 + level / 3);
	}

	public final int scaleSpeed(int level)
	{
		return 60 + 20 * (level * 2);
	}

	public final int scaleMagic(int level)
	{
		return 50 + (level + 2) * (level + 2);
	}

	public final int scaleIdentity(int level)
	{
		return level;
	}
}
