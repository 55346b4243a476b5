/*
 * Abstract battle mode that GameController creates and drives in modes 6 to 8; phase and subPhase
 * are counters for subclasses, starting at zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BattleState extends GameController
{
	public abstract void update();

	public abstract void render(Graphics g);

	public abstract void onKey(int key);

	public abstract void onKeyReleased(int key);

	public abstract void release();

	public int phase = 0;
	public int subPhase = 0;
}
