package unnamed;

/**
 * A loaded save; a new game clears it.
 */
public final class SaveData
{
	public static byte[] loaded = null;
}
