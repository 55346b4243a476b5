package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loading of bytes and images, the font, random numbers, actor animation, music, and the drawing
 * helpers the scenes share. cache holds the animation sheets by image path.
 */
public final class Resources
{
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/** The width of one character of the game's text. */
	public static int charWidth = font.charWidth('字');
	public static Random randomizer = new Random();
	public static Hashtable cache = new Hashtable();
	public static Image overlay = null;
	public static int overlayColor = 0;

	/**
	 * Opens a resource of the suite. A class of the host's own library finds none on a desktop
	 * JVM, so the game's class loader is asked then.
	 */
	public static InputStream openResource(Class owner, String path)
	{
		InputStream in = owner.getResourceAsStream(path);
		if (in == null)
			in = Resources.class.getResourceAsStream(path);
		return in;
	}

	public static byte[] loadBytes(String path)
	{
		try
		{
			InputStream in = openResource(Resources.class, path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			throw new RuntimeException("cannot read " + path);
		}
	}

	public static Image createImage(byte[] bytes)
	{
		return Image.createImage(bytes, 0, bytes.length);
	}

	/** A number from 0 to bound - 1. */
	public static int random(int bound)
	{
		return randomizer.nextInt(bound);
	}

	/**
	 * Moves an actor's walk on by one frame every second call; a frozen actor holds the frame in
	 * animIndex.
	 */
	public static void animate(Actor actor)
	{
		if (actor.frozen)
		{
			actor.frame = actor.animIndex;
			return;
		}
		if (++actor.animTimer < 2)
			return;
		actor.animTimer = 0;
		actor.sprite.setSequence(actor.direction);
		actor.sprite.frame = actor.frame;
		actor.sprite.step();
		actor.frame = actor.sprite.frame;
	}

	/** Plays Session.musicPath over and over. */
	public static void playMusic()
	{
		Audio.music = Audio.open(Audio.music, Session.musicPath, -1);
	}

	public static void releaseCache()
	{
		cache.clear();
		overlay = null;
	}

	public static void clearScreen(Graphics g, int color)
	{
		g.setClip(0, 0, Screen.width, Screen.height);
		g.setColor(color);
		g.fillRect(0, 0, Screen.width, Screen.height);
	}

	/** Veils the whole screen with the colour at half opacity. */
	public static void drawOverlay(Graphics g, int color)
	{
		if (overlay == null || overlayColor != color)
		{
			int[] argb = new int[Screen.width * Screen.height];
			for (int i = 0; i < argb.length; i++)
				argb[i] = 0x80000000 | color;
			overlay = Image.createRGBImage(argb, Screen.width, Screen.height, true);
			overlayColor = color;
		}
		g.setClip(0, 0, Screen.width, Screen.height);
		g.drawImage(overlay, 0, 0, 0);
	}

	public static void drawImageAt(Image image, int x, int y, int anchor, Graphics g)
	{
		g.drawImage(image, x, y, anchor);
	}

	/** Draws a region of an image at x, y; transform 1 mirrors it left to right. */
	public static void drawImagePart(Image image, int srcX, int srcY, int width, int height, int x, int y, int transform, Graphics g)
	{
		g.drawRegion(image, srcX, srcY, width, height, transform == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, 0);
	}

	public static int digitCount(int value)
	{
		int count = 1;
		while ((value /= 10) != 0)
			count++;
		return count;
	}

	/**
	 * Draws the last count digits of value from a strip of ten digit images, each width by
	 * height, the first at x.
	 */
	public static void drawDigits(Graphics g, Image digits, int x, int y, int width, int height, int count, int value)
	{
		for (int i = count - 1; i >= 0; i--)
		{
			g.setClip(x + i * width, y, width, height);
			g.drawImage(digits, x + i * width - value % 10 * width, y, 0);
			value /= 10;
		}
		g.setClip(0, 0, Screen.width, Screen.height);
	}

	public static void drawIconCount(Graphics g, Image digits, int x, int y, int width, int height, int count, int value)
	{
		drawDigits(g, digits, x, y, width, height, count, value);
	}

	/** A bar of the given length at x, y whose thumb shows which of total rows come first. */
	public static void drawScrollBar(int x, int y, int total, int length, int first, Graphics g, int width)
	{
		g.setColor(0x333333);
		g.fillRect(x, y, width, length);
		if (total <= 5)
			return;
		g.setColor(0xFFBE64);
		g.fillRect(x, y + length * first / total, width, length * 5 / total);
	}

	/** A one-line message in a box across the middle of the screen. */
	public static void drawMessage(Graphics g, String text)
	{
		g.setClip(0, 0, Screen.width, Screen.height);
		g.setFont(font);
		int height = font.getHeight() + 12;
		drawFrame(g, 0, Screen.centerY - height / 2, Screen.width, height);
		g.setColor(0xF8F1DE);
		g.drawString(text, Screen.centerX, Screen.centerY - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
	}

	/** A black box with a gold frame just inside its edge. */
	public static void drawFrame(Graphics g, int x, int y, int width, int height)
	{
		g.setColor(0x000000);
		g.fillRect(x, y, width, height);
		g.setColor(0xFFBE64);
		g.drawRect(x + 1, y + 1, width - 3, height - 3);
	}

	/** Breaks text into lines no wider than width pixels. */
	public static String[] wrapText(int width, String text)
	{
		String[] lines = new String[0];
		int start = 0;
		while (start < text.length())
		{
			int end = start + 1;
			while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= width)
				end++;
			String[] grown = new String[lines.length + 1];
			System.arraycopy(lines, 0, grown, 0, lines.length);
			grown[lines.length] = text.substring(start, end);
			lines = grown;
			start = end;
		}
		return lines;
	}

	/**
	 * A bar length pixels long: the back image, the bar image cut to value out of max, a frame in
	 * color and the value's digits at its right end.
	 */
	public static void drawBar(Graphics g, int x, int y, Image back, Image bar, int value, int max, Image digits, int color, int length)
	{
		g.setClip(0, 0, Screen.width, Screen.height);
		g.drawImage(back, x, y, 0);
		g.setClip(x, y, length * value / max, bar.getHeight());
		g.drawImage(bar, x, y, 0);
		g.setClip(0, 0, Screen.width, Screen.height);
		g.setColor(color);
		g.drawRect(x - 1, y - 1, length + 1, bar.getHeight() + 1);
		drawDigits(g, digits, x + length - digitCount(value) * 5, y - 8, 5, 7, digitCount(value), value);
	}

	public static boolean inRange(int x1, int y1, int x2, int y2, int range)
	{
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) <= range * range;
	}

	/**
	 * True when two boxes, each given by its four corners (top left, top right, bottom left,
	 * bottom right), overlap; boxes that only touch do not.
	 */
	public static boolean intersects(int ax1, int ay1, int ax2, int ay2, int ax3, int ay3, int ax4, int ay4, int bx1, int by1, int bx2, int by2, int bx3, int by3, int bx4, int by4)
	{
		return ax1 < bx4 && bx1 < ax4 && ay1 < by4 && by1 < ay4;
	}
}
