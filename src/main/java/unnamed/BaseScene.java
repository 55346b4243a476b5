/*
 * Abstract scene contract with a boolean load, per-frame update and render, key press and release
 * callbacks, release, and a host engine link.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScene
{
	public GameEngine host = null;

	public abstract boolean load();

	public abstract void update();

	public abstract void render(Graphics g);

	public abstract void onKey(int key);

	public abstract void onKeyReleased(int key);

	public abstract void release();
}
