package unnamed;

/**
 * The screen's size, set from the canvas by GameEngine before any scene class loads.
 */
public final class Screen
{
	public static int width = 0;
	public static int height = 0;
	public static int centerX = 0;
	public static int centerY = 0;
}
