/*
 * Death screen for controller mode 5. The first render loads the die image, and each frame then
 * draws it centred over an overlay with a caption above it. Any key switches the owner to scene 3.
 * Release drops both fields, so the next render loads the image again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DeathScene extends GameController
{
	public Image dieImage = null;
	public byte[] dieBytes = null;

	public final boolean load()
	{
		return true;
	}

	public final void update() {}

	public final void render(Graphics g)
	{
		if (this.dieBytes == null)
		{
			this.dieBytes = Resources.loadBytes("/game/die.png");
			this.dieImage = Resources.createImage(this.dieBytes);
		}
		Resources.drawOverlay(g, 0);
		g.setColor(-1);
		g.setClip(0, 0, Screen.width, Screen.height);
		g.drawImage(this.dieImage, Screen.centerX, Screen.centerY, 3);
		// Anchor 33 is BOTTOM|HCENTER, so the caption's baseline edge touches the image's top
		// edge.
		g.drawString("艾梅尔!!!!!!!!", Screen.centerX, Screen.centerY - (this.dieImage.getHeight() >> 1), 33);
	}

	public final void onKey(int key)
	{
		this.owner.switchScene(3);
	}

	public final void onKeyReleased(int key) {}

	public final void release()
	{
		this.dieImage = null;
		this.dieBytes = null;
	}
}
