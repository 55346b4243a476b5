package unnamed;

/**
 * Notes the time the game started.
 */
public final class FrameTimer
{
	public static long start = 0;

	public FrameTimer()
	{
		start = System.currentTimeMillis();
	}
}
