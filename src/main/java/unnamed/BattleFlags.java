package unnamed;

/**
 * Battle-wide switches: the flee command fails while fleeBlocked is set.
 */
public final class BattleFlags
{
	public static boolean fleeBlocked = false;
}
