/*
 * Loads a text resource into parallel arrays: a short entry count, then for each entry a UTF name
 * and a byte-counted list of UTF records. Counts start at 0, and indices start at each entry's own
 * position.
 */
package unnamed;

import java.io.DataInputStream;

public final class TextTable {
	public int counts[], indices[];
	public String names[], records[][];

	/**
	 * 从本地资源文件加载文本资源
	 * 
	 * 资源文件格式：
	 * 1. 短整型：词条总数
	 * 2. 循环读取每个词条：
	 *    - 词条名称字符串
	 *    - 记录数量字节
	 *    - 记录内容字符串数组
	 * 
	 * @param scriptName 文本资源文件路径
	 * @throws Exception 文件读取异常
	 * 
	 */
	public final void loadFromResource(String scriptName) throws Exception {
		DataInputStream inputStream = new DataInputStream(Resources.openResource(new Object().getClass(), scriptName));
		int entryCount = inputStream.readShort();
		names = new String[entryCount];
		records = new String[entryCount][];
		counts = new int[entryCount];
		indices = new int[entryCount];

		int recordCount;
		for (int i = 0; i < entryCount; i++) {
			indices[i] = i;
			this.names[i] = inputStream.readUTF();
			this.counts[i] = 0;
			// This is a signed byte, so more than 127 records reads as negative and the allocation
			// throws.
			recordCount = inputStream.readByte();
			this.records[i] = new String[recordCount];

			for (int j = 0; j < recordCount; j++) {
				this.records[i][j] = inputStream.readUTF();
			}
		}

		inputStream.close();
		System.gc();
	}
}
