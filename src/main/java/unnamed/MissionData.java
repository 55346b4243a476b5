package unnamed;

import java.io.DataInputStream;

/**
 * Reads the mission table into Mission.cache: a short row count, then for each row seven signed
 * bytes, chapter, section, id and the four reward slots.
 */
public final class MissionData
{
	public final void load(String path) throws Exception
	{
		DataInputStream in = new DataInputStream(Resources.openResource(getClass(), path));
		Mission.cache = new int[in.readShort()][7];
		for (int i = 0; i < Mission.cache.length; i++)
			for (int j = 0; j < 7; j++)
				Mission.cache[i][j] = in.readByte();
		in.close();
	}
}
