/*
 * Holds one hit action read from a data stream. readFrom fills position, name, tile values, a
 * frame table and a list of hit points, then applies the action and position. collidesWith later
 * tests those points against a shape.
 */
package unnamed;

import java.io.DataInputStream;

public final class HitAction extends Actor {
	public int offsetX,

	offsetY;
	/** 战斗动作数据 */
	public int[][] frameData, hitBoxes;
	public String name;

	public HitAction(int type) {
		offsetX = 0;
		offsetY = 0;
		frameData = null;
		hitBoxes = null;
		name = null;
		this.type = type;
	}

	/**
	 * 判断给定形状是否与任一判定点相交
	 */
	public final boolean collidesWith(Shape shape) {
		// hitBoxes stays null until readFrom runs, so calling this first throws
		// NullPointerException; an empty list gives false.
		for (int i = 0; i < this.hitBoxes.length; i++) {
			if (shape.contains(this.hitBoxes[i][0], this.hitBoxes[i][1]))
				return true;
		}
		return false;
	}

	public final void readFrom(DataInputStream dataInputStream, Collider collider) throws Exception {
		// The shift distance is baseScale - scaleLog2, which is 0 with the current values, so
		// coordinates pass through unchanged.
		this.offsetX = dataInputStream.readShort() >> GameConfig.baseScale - GameConfig.scaleLog2;
		this.offsetY = dataInputStream.readShort() >> GameConfig.baseScale - GameConfig.scaleLog2;
		dataInputStream.readByte();
		dataInputStream.readByte();
		this.name = dataInputStream.readUTF();
		this.tileX = dataInputStream.readByte() >> GameConfig.baseScale - GameConfig.scaleLog2;
		this.tileY = dataInputStream.readByte() >> GameConfig.baseScale - GameConfig.scaleLog2;
		this.tileZ = dataInputStream.readByte();
		this.frameData = Collider.readIntTable(dataInputStream);
		// The point count is a signed byte; each point is a short x followed by a byte y.
		this.hitBoxes = new int[dataInputStream.readByte()][2];
		for (int i = 0; i < this.hitBoxes.length; i++) {
			this.hitBoxes[i][0] = dataInputStream.readShort();
			this.hitBoxes[i][1] = dataInputStream.readByte();
		}
		this.setAction(0, this.tileX, this.tileY, false);
		this.setPosition(this.offsetX, this.offsetY);
	}
}
