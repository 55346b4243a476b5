package unnamed;

/**
 * The game's saved state: the map (chapter) and spawn point (section), the chapters where battles
 * happen, the music, the dialog box's slide, the script variables, and where the hero stands after
 * a battle.
 */
public final class Session
{
	public static int chapter = 0;
	public static int section = 0;
	public static int[] battleChapters = { 0, 1 };
	public static String musicPath = null;
	public static boolean musicOn = true;
	/** The dialog box slides in while fade grows past fadeBase + 16, its height. */
	public static int fade = 0;
	public static int fadeBase = 40;
	public static Session variables = new Session();
	public static boolean inputLocked = false;
	/** True when the hero enters a map at its spawn point, false to stand at startX, startY. */
	public static boolean transition = true;
	public static int startX = 0;
	public static int startY = 0;

	/** The script variables that -1 sets and -22 tests. */
	public int[] values = new int[32];
}
