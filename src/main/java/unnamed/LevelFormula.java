package unnamed;

/**
 * A stat curve: each method gives one stat at a level.
 */
public abstract class LevelFormula
{
	public abstract int scaleHealth(int level);

	public abstract int scaleAttack(int level);

	public abstract int scaleDefense(int level);

	public abstract int scaleSpeed(int level);

	public abstract int scaleMagic(int level);

	public abstract int scaleIdentity(int level);
}
