package unnamed;

/**
 * The state of the last transition into the world: 1 keeps the world as it is, anything else
 * refreshes it.
 */
public final class Transition
{
	public static int state = 0;
}
