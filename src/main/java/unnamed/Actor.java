package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A figure on the map or in a battle. Its position is the point under its feet; direction 0 to 3
 * is up, down, left and right, and in the world it is also the sprite's sequence. layer orders the
 * drawing. A tinted actor is drawn from colors, a copy of its frame's pixels that scripts fade.
 */
public class Actor
{
	public int x = 0;
	public int y = 0;
	public int direction = 1;
	public int frame = 0;
	public int animIndex = 0;
	public int animTimer = 0;
	public int layer = 0;
	public int depth = 0;
	public boolean visible = true;
	public boolean frozen = false;
	public boolean tinted = false;
	public int[] baseColors = null;
	public int[] colors = null;
	public AnimationSprite sprite = null;

	/** Battle state: the action is the sprite's sequence, bounds the box round the feet. */
	public int action = 0;
	public int width = 0;
	public int height = 0;
	public int[] bounds = { 0, 0, 0, 0 };
	public int damage = 0;
	public boolean hit = false;
	public boolean dead = false;

	public final void setAnimation(int action)
	{
		this.action = action;
		this.frame = 0;
	}

	/**
	 * Sets the frame, a square box of size above the feet, and the drawing depth. The sprites
	 * hold a sequence for each direction, so mirrored changes nothing.
	 */
	public final void placeAt(int frame, int size, int depth, boolean mirrored)
	{
		this.frame = frame;
		this.bounds = new int[] { -size / 2, -size, size / 2, 0 };
		this.depth = depth;
	}

	public void draw(Graphics g)
	{
		drawAt(g, this.x, this.y);
	}

	/** Draws the sprite's current frame with its feet at x, y, or the faded pixels of a tinted actor. */
	public final void drawAt(Graphics g, int x, int y)
	{
		if (this.tinted)
			g.drawRGB(this.colors, 0, this.sprite.frameWidth, x - this.sprite.frameWidth / 2, y - this.sprite.frameHeight,
					this.sprite.frameWidth, this.sprite.frameHeight, true);
		else
			this.sprite.draw(g, x, y);
	}

	/** Takes the current frame's pixels as the colours to fade from. */
	public final void reset()
	{
		this.sprite.setSequence(this.direction);
		this.sprite.frame = this.frame;
		this.baseColors = this.sprite.pixels();
		this.colors = new int[this.baseColors.length];
		System.arraycopy(this.baseColors, 0, this.colors, 0, this.colors.length);
	}

	/** Turns the actor back to the direction it had before a dialog. */
	public final void restore(int direction)
	{
		this.direction = direction;
	}

	public final void release()
	{
		if (this.sprite != null)
			this.sprite.release();
	}
}
