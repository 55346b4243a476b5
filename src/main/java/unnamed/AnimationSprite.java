package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sequences of frames cut from one image. The binary file holds the frame width and height as
 * shorts, a byte count of sequences and, for each, a byte count of frames and the column of each
 * frame in the image. The row of the image is the variant given to the constructor, so one image
 * can hold several looks. Frames are drawn with their bottom centre on the point given.
 */
public final class AnimationSprite
{
	/** An image shared by the sprites that name it; dropped images load again when drawn. */
	public static final class Sheet
	{
		public String path = null;
		public Image image = null;
	}

	public Sheet sheet = null;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int[][] sequences = null;
	public int sequence = 0;
	public int frame = 0;
	public int variant = 0;

	public AnimationSprite(String binPath, String imagePath, int variant)
	{
		this.variant = variant;
		try
		{
			DataInputStream in = new DataInputStream(Resources.openResource(getClass(), binPath));
			this.frameWidth = in.readShort();
			this.frameHeight = in.readShort();
			this.sequences = new int[in.readByte()][];
			for (int i = 0; i < this.sequences.length; i++)
			{
				this.sequences[i] = new int[in.readByte()];
				for (int j = 0; j < this.sequences[i].length; j++)
					this.sequences[i][j] = in.readByte();
			}
			in.close();
		}
		catch (Exception e)
		{
			throw new RuntimeException("cannot read " + binPath);
		}
		this.sheet = (Sheet) Resources.cache.get(imagePath);
		if (this.sheet == null)
		{
			this.sheet = new Sheet();
			this.sheet.path = imagePath;
			Resources.cache.put(imagePath, this.sheet);
		}
	}

	public final void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	/** Moves to the next frame and answers true when the sequence has ended and starts again. */
	public final boolean step()
	{
		if (++this.frame < this.sequences[this.sequence].length)
			return false;
		this.frame = 0;
		return true;
	}

	public final void draw(Graphics g, int x, int y)
	{
		g.drawRegion(image(), column(), this.variant * this.frameHeight, this.frameWidth, this.frameHeight, 0, x, y,
				Graphics.BOTTOM | Graphics.HCENTER);
	}

	/** The pixels of the current frame, row by row. */
	public final int[] pixels()
	{
		int[] argb = new int[this.frameWidth * this.frameHeight];
		image().getRGB(argb, 0, this.frameWidth, column(), this.variant * this.frameHeight, this.frameWidth, this.frameHeight);
		return argb;
	}

	/** The x of the current frame in the image. */
	private int column()
	{
		return this.sequences[this.sequence][this.frame % this.sequences[this.sequence].length] * this.frameWidth;
	}

	private Image image()
	{
		if (this.sheet.image == null)
			this.sheet.image = Resources.createImage(Resources.loadBytes(this.sheet.path));
		return this.sheet.image;
	}

	public final void release()
	{
		this.sheet.image = null;
	}
}
