package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The inventory, rows of {item id, count}, and the sound: music and effects are MIDI tracks, track
 * n being /n.mid. A machine without sound goes on silently.
 */
public final class Audio
{
	public static int[][] inventory = new int[0][];
	public static Player music = null;
	public static Player effect = null;

	/** Adds to the row that holds the id, or appends a row. */
	public static void addItem(int id, int count)
	{
		for (int i = 0; i < inventory.length; i++)
			if (inventory[i][0] == id)
			{
				inventory[i][1] += count;
				return;
			}
		int[][] grown = new int[inventory.length + 1][];
		System.arraycopy(inventory, 0, grown, 0, inventory.length);
		grown[inventory.length] = new int[] { id, count };
		inventory = grown;
	}

	/** Takes count from a row and drops the row at zero. */
	public static void removeItem(int row, int count)
	{
		inventory[row][1] -= count;
		if (inventory[row][1] > 0)
			return;
		int[][] shrunk = new int[inventory.length - 1][];
		System.arraycopy(inventory, 0, shrunk, 0, row);
		System.arraycopy(inventory, row + 1, shrunk, row, shrunk.length - row);
		inventory = shrunk;
	}

	public static String findTrack(int track)
	{
		return "/" + track + ".mid";
	}

	/** Plays a sound effect the given number of times. */
	public static void play(int track, int times)
	{
		effect = open(effect, findTrack(track), times);
	}

	/** Makes a track the music and plays it the given number of times while music is on. */
	public static void start(String path, int times)
	{
		Session.musicPath = path;
		if (Session.musicOn)
			music = open(music, path, times);
	}

	/** Closes the old player and starts one for the path; null when the machine has no sound. */
	public static Player open(Player old, String path, int times)
	{
		try
		{
			if (old != null)
				old.close();
			Player player = Manager.createPlayer(Resources.openResource(Audio.class, path), "audio/midi");
			player.setLoopCount(times);
			player.start();
			return player;
		}
		catch (Throwable e)
		{
			return null;
		}
	}
}
