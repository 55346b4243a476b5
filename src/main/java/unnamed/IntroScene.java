/*
 * Plays the opening cutscene while the static state is 0. load reads a background, a glow strip of
 * three screen-wide frames and a character image whose pixels are copied into an ARGB array, then
 * starts the intro music. update pulses the character's alpha every tick and moves stage from 0 to
 * 1 after 20 frames. In stage 1 the dialogue is drawn and updated. The confirm key advances it and
 * switches the host to scene 4 when advanceTyping returns true.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScene extends BaseScene
{
	public static int state = 0;
	public int[] pixels = null;
	/**
	 * True where the source pixel had zero alpha; the pulse skips these pixels so they stay
	 * invisible.
	 */
	public boolean[] transparent = null;
	public int width = 0;
	public int height = 0;
	public int frame = 0;
	public int stage = 0;
	public byte[] bgBytes = null;
	public Image bgImage = null;
	public byte[] glowBytes = null;
	public Image glowImage = null;
	public DialogScript dialogue = null;
	/**
	 * The overlay covers the scene until the dialogue reaches its second line.
	 */
	public boolean showOverlay = true;
	/**
	 * Each line reads "a#b#text". The two numeric fields are passed to DialogScript unchanged.
	 */
	public String[] dialogueLines = { 
			"0#-2#？？？：艾文……艾文……", 
			"1#-1#艾文：你……", 
			"0#-2#多鲁卡女神：我是光明之神——多鲁卡", 
			"3#-1#艾文：艾梅尔在哪里？你能告诉我吗？", 
			"0#-2#多鲁卡女神：你那么想见艾梅尔吗？", 
			"3#-1#艾文：我连做梦都想！", 
			"0#-2#多鲁卡神女：好吧，跟我来…………" };

	public IntroScene(GameEngine owner)
	{
		this.host = owner;
	}

	public final boolean load()
	{
		switch (state)
		{
		case 0:
			Image dlkImage = Resources.createImage(Resources.loadBytes("/Anmiation/dlk.png"));
			bgBytes = Resources.loadBytes("/Anmiation/beijing0.png");
			bgImage = Resources.createImage(bgBytes);
			glowBytes = Resources.loadBytes("/Anmiation/beijingguang.png");
			glowImage = Resources.createImage(glowBytes);
			this.width = dlkImage.getWidth();
			this.height = dlkImage.getHeight();
			this.pixels = new int[this.width * this.height];
			this.transparent = new boolean[this.width * this.height];
			// Copies the image into a plain ARGB array so update can rewrite each pixel's alpha.
			dlkImage.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
			for (int i = 0; i < this.pixels.length; i++)
				if ((this.pixels[i] & 0xFF000000) == 0)
					this.transparent[i] = true;
			this.dialogue = new DialogScript();
			this.dialogue.setLines(this.dialogueLines);
			Session.musicPath = "/91.mid";
			// The music path is stored in Session in every case, but playback starts only when
			// music is on.
			if (Session.musicOn)
				Resources.playMusic();
			break;
		default:
			break;
		}
		return true;
	}

	public final void render(Graphics g)
	{
		switch (state)
		{
		case 0:
			switch (this.stage)
			{
			case 0:
				g.drawImage(bgImage, 0, 0, 0);
				// drawRGB with alpha processing, centred horizontally at the top of the screen.
				g.drawRGB(this.pixels, 0, this.width, (Screen.width - this.width) >> 1, 0, this.width, this.height, true);
				// Each glow frame is shown for 3 ticks: frames 0 to 2 draw at x 0, frames 3 to 5
				// at -width, 6 to 8 at -2*width, and 9 starts over.
				g.drawImage(glowImage, -(frame / 3 % 3) * Screen.width, 0, 0);
				if (showOverlay)
					Resources.drawOverlay(g, 0);
				break;
			case 1:
				g.drawImage(bgImage, 0, 0, 0);
				g.drawRGB(this.pixels, 0, this.width, (Screen.width - this.width) >> 1, 0, this.width, this.height, true);
				g.drawImage(glowImage, -(frame / 3 % 3) * Screen.width, 0, 0);
				if (showOverlay)
					Resources.drawOverlay(g, 0);
				this.dialogue.draw(g);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	public final void update()
	{
		switch (state)
		{
		case 0:
			switch (this.stage)
			{
			case 0:
				break;
			case 1:
				this.dialogue.update();
				break;
			default:
				return;
			}
			// frame counts only in stages 0 and 1 and keeps counting after stage 1 begins, so the
			// pulse continues during the dialogue.
			frame++;
			// Pulse the opaque pixels: fade out for 10 frames, then back in
			if (frame / 10 % 2 == 0)
			{
				for (int i = 0; i < this.pixels.length; i++)
				{
					if (this.transparent[i])
					{
						continue;
					}
					int alpha = (this.pixels[i] >> 24) & 0xFF;
					if (alpha < 0)
					{
						alpha = 128 + (128 + alpha);
					}
					// frame is increased before the test, so frames 1 to 9 dim an opaque pixel
					// from 255 to 165, and frames 10 to 19 raise it by 100 and clamp it back to
					// 255.
					alpha -= 10;
					if (alpha < 0)
					{
						alpha = 0;
					}
					this.pixels[i] = (alpha << 24) | (this.pixels[i] & 0xFFFFFF);
				}
			}
			else for (int i = 0; i < this.pixels.length; i++)
				if (this.transparent[i])
				{
					continue;
				}
				else
				{
					int alpha = (this.pixels[i] >> 24) & 0xFF;
					if (alpha < 0)
					{
						alpha = 128 + (128 + alpha);
					}
					alpha += 10;
					if (alpha > 255)
					{
						alpha = 255;
					}
					this.pixels[i] = (alpha << 24) | (this.pixels[i] & 0xFFFFFF);
				}
			// At frame 20 the dialogue stage begins; this check comes after the pixel update for
			// that frame.
			if (frame == 20)
			{
				this.stage = 1;
			}
			break;
		default:
			break;
		}
	}

	public final void onKey(int key)
	{
		switch (key)
		{
		// -5 and KEY_NUM5 are both handled as the confirm key.
		case -5:
		case Canvas.KEY_NUM5:
			// Confirm is ignored in stage 0, before the dialogue appears.
			if (this.stage == 1)
			{
				if (this.dialogue.advanceTyping())
				{
					this.host.switchScene(4);
				}
				if (this.dialogue.lineIndex >= 1)
				{
					this.showOverlay = false;
				}
			}
			break;
		default:
			break;
		}
	}

	public final void onKeyReleased(int key)
	{
	}

	public final void release()
	{
		System.gc();
	}
}
