/*
 * Runs paged dialog scripts. The constructor reads pages of encoded lines from a stream, and
 * loadPage or setLines picks one page. parseCurrentLine turns each line either into typed text
 * with a portrait and coloured segments, or into one or more '&'-joined commands run by
 * executeCommand. Each pending command is an int array built by parseArgs with its opcode as last
 * element, kept in commands beside a commandDone flag; a text line is the single entry {0}. update
 * types text or steps pending commands and calls nextLine once every flag is set, advanceTyping
 * handles a key press and draw paints the box. The work is done through shared statics of Session,
 * GameWorld and GameController and through the host's actors, player and camera.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * DialogScript Class
 *
 * Dialog scripting system.
 * Can execute multiple commands per line, separated by '&'.
 */
public class DialogScript {
	
	// Script data
	public int[][] commands = null;
	/**
	 * commandDone[i] is set once commands[i] has finished; the two arrays grow together in
	 * addCommand and are cleared together in nextLine.
	 */
	public boolean[] commandDone = null;
	/**
	 * scripts[page][line]: each line starts with "opcode#". Text lines (opcode 0 or more) add
	 * "speaker#" before the text. Command lines hold comma arguments and may chain more
	 * "opcode#args" parts with '&'.
	 */
	public String[][] scripts = null;

	// IO variables
	public int visibleChars = 0, charPos = 0, charStart = 0, lineSpacing = 2;
	/**
	 * charPos and visibleChars count characters of the current line typed so far; charStart is the
	 * first character of the page on screen, which holds lineSpacing rows of charsPerLine.
	 */
	public int charsPerLine;
	
	// Colored text segments of the current line and their colors
	public int[] colorValues;
	public String[] colorTexts;

	/**
	 * waitCounter counts -4 steps, shakeStep -3 steps and pauseCounter the -5 wait after the
	 * fade-in; loadedImageId is the opcode whose portrait is in dialogImage, 0 after reset.
	 */
	public int waitCounter = 0, shakeStep = 0, loadedImageId = 0, pauseCounter = 0;
	/**
	 * portraitIndex is the speaker parsed from a text line, an actor index or negative for the
	 * player; resultCode is handed to GameWorld.lastResult when nextLine finds scriptLines already
	 * cleared, as after -12.
	 */
	public int lineIndex = 0, portraitIndex = 0, resultCode = 0;
	public GameWorld host;
	public Image dialogImage = null;
	
	/**
	 * pageFinished is set when the current page of text is fully typed; stepDone means the box's
	 * fade-in has finished, so draw shows it at full height.
	 */
	public boolean pageFinished = false, readyForNext = true, shaking = false;
	public boolean stepDone = false;

	/**
	 * x, y and a count from a -3 line; the shake runs for twice that count of update steps.
	 */
	public int[] shakeParams = null;
	/**
	 * Set by -30 when a battle starts; static, so shared by every instance.
	 */
	public static boolean paused = false;

	/**
	 * pendingMessage is the argument text of a -5 line, whose length sets the wait after the
	 * fade-in. scriptLines is a copy of the loaded page whose entries parseCurrentLine rewrites in
	 * place as it strips prefixes.
	 */
	public String pendingMessage = null, scriptLines[];
	/**
	 * Opcode of the line or '&' part being run; parseArgs appends it to each argument array.
	 */
	public int currentOp = 0;
	/**
	 * Raw PNG bytes of dialogImage, loaded and cleared together with it.
	 */
	public byte[] dialogImageData = null;

	// Takes screen width into account too
	public DialogScript (GameWorld host, DataInputStream in) {
		this.host = host;
		// The 20 pixels leave the 10-pixel margin draw uses on each side; a 240-pixel screen with
		// 10-pixel glyphs gives 22 characters per row.
		charsPerLine = (Screen.width - 20) / Resources.charWidth;

		try {
			// Stream layout: a byte page count, then for each page a byte line count and that many
			// lines in readString's format. readByte is signed, so each count must be 0 to 127.
			scripts = new String[in.readByte()][];

			for (int l = 0; l < scripts.length; l++) {
				scripts[l] = new String[in.readByte()];
				for (int k = 0; k < scripts[l].length; k++)
					scripts[l][k] = readString(in);
			}
		}
		catch (IOException e) {
			// On a read error the exception is only printed, and pages or lines not reached stay
			// null.
			e.printStackTrace();
		}
	}

	public DialogScript () {
		// Until setLines supplies lines, draw and update do nothing, as both return while
		// scriptLines is null.
		charsPerLine = (Screen.width - 20) / Resources.charWidth;
	}

	public void loadPage (int num) {
		// reset clears scriptLines and the typing state but leaves commands as they are.
		reset();

		System.gc();

		scriptLines = null;
		// The page is copied because parseCurrentLine overwrites each line as it strips its
		// prefixes; the copy lets the same page be loaded again.
		scriptLines = new String[scripts[num].length];
		System.arraycopy(scripts[num], 0, scriptLines, 0, scripts[num].length);
		// Opcode -5 on the first line: skip parsing while GameController.mode is 0
		if (-5 == Integer.parseInt(scriptLines[0].substring(0, scriptLines[0].indexOf("#")))) {
			// With opcode -5 first and GameController.mode 0, nothing is parsed. In other modes stepDone
			// skips the fade-in animation.
			if (GameController.mode == 0) {
				stepDone = true;
				return;
			}
			stepDone = true;
			lineIndex = 0;
		}
		// In mode 0 no line is parsed here; update parses the first line once the mode changes.
		if (GameController.mode != 0)
			parseCurrentLine();
	}

	/**
	 * Runs the given lines as a page of their own, with the box shown at once since no fade
	 * command opens them. The intro, which has no host, uses this.
	 */
	public final void setLines (String[] lines) {
		// A new one-page scripts array replaces any pages read by the constructor.
		scripts = new String[][] { lines };
		loadPage(0);
		// Set after loadPage, since its reset clears stepDone.
		stepDone = true;

		// loadPage parses only when GameController.mode is not 0. The check stops a line from
		// being parsed twice, which would read its text, with prefixes already gone, as an opcode.
		if (commands == null)
			parseCurrentLine();
	}

	/**
	 * The one place dialog text is drawn: the box at the bottom, slid in by Session.fade until
	 * the fade-in is done, the portrait above it, and on a text line the typed characters, in
	 * lineSpacing rows of charsPerLine from charStart, with the coloured segments in their colour.
	 */
	public final void draw (Graphics g) {
		if (scriptLines == null)
			return;

		// The box is fadeBase + 16 pixels tall. While stepDone is false its top sits Session.fade
		// pixels above the bottom, capped at the full height: with fadeBase 48 and fade 24, only
		// the top 24 of 64 pixels show.
		int boxHeight = Session.fadeBase + 16;
		int top = Screen.height - (stepDone ? boxHeight : Math.min(Session.fade, boxHeight));

		// With fade at 0 or below and no finished fade-in, the box is off screen and nothing is
		// drawn.
		if (top >= Screen.height)
			return;

		g.setClip(0, 0, Screen.width, Screen.height);

		// BOTTOM|LEFT anchoring puts the portrait's bottom edge on the box's top, so it stands
		// above the box.
		if (dialogImage != null)
			g.drawImage(dialogImage, 4, top, Graphics.BOTTOM | Graphics.LEFT);

		Resources.drawFrame(g, 0, top, Screen.width, boxHeight);

		// Text is drawn only on a text line, whose command is {0}; on a command line the box shows
		// empty.
		if (commands == null || commands[0][commands[0].length - 1] < 0)
			return;

		String line = scriptLines[lineIndex];
		// Drawing stops at the typed count, the line end or the page end, whichever comes first;
		// with 22 per row and lineSpacing 2, a page spans charStart to charStart + 44.
		int end = Math.min(Math.min(visibleChars, line.length()), charStart + charsPerLine * lineSpacing);
		g.setFont(Resources.font);

		for (int i = charStart; i < end; i++) {
			int color = 0xF8F1DE;

			// Each colorTexts entry is a mask, blank except for its coloured run; the last mask
			// with a non-blank at i sets the colour.
			for (int k = 0; colorTexts != null && k < colorTexts.length; k++)
				if (colorTexts[k].charAt(i) != ' ')
					color = colorValues[k];

			g.setColor(color);
			// Position is relative to charStart: i - charStart = 25 with 22 per row gives column 3
			// of row 1, starting 10 pixels in, with font height + 2 pixels per row.
			g.drawChar(line.charAt(i), 10 + (i - charStart) % charsPerLine * Resources.charWidth,
					top + 8 + (i - charStart) / charsPerLine * (Resources.font.getHeight() + 2), 0);
		}
	}

	public final void update () {
		// commands is null with lines loaded when the page was loaded in mode 0 and its first line
		// is not parsed yet.
		if (commands == null) {
			// A page loaded while GameController.mode was 0 starts on the first update after it.
			if (scriptLines != null && GameController.mode != 0)
				parseCurrentLine();
			return;
		}

		// A text line types one character per call. charPos stops at the line end or when the page
		// holds charsPerLine * lineSpacing characters, and pageFinished then waits for
		// advanceTyping.
		if (commands[0][commands[0].length - 1] >= 0) { 
			// Typing characters
			if (charPos < scriptLines[lineIndex].length() && charPos - charStart != charsPerLine * lineSpacing)
				charPos++;
			else
				pageFinished = true;
			
			// visibleChars is what draw reads; it keeps pace with charPos and climbs at most five
			// past it once charPos stops.
			if (visibleChars < charPos + 5) {
				visibleChars++;
			}
		}
		else { // Command execution
			// Shaking is stepped only while a command line is pending. With a count of 3: step 1
			// offsets by (x, y), steps 2 and 4 by (-2x, -2y), steps 3 and 5 by (2x, 2y), step 6
			// clears the offset and step 7 ends the shake.
			if (this.shaking) { // Screen shake
				shakeStep++;

				if (shakeStep > shakeParams[2] << 1) // Done shaking
					this.shaking = false;
				else if (shakeStep == 1) { // First shake
					GameWorld.shakeX = shakeParams[0];
					GameWorld.shakeY = shakeParams[1];
				}
				else if (shakeStep == shakeParams[2] << 1) {
					GameWorld.shakeX = 0;
					GameWorld.shakeY = 0;
				}
				else if ((shakeStep >> 1 << 1 ^ shakeStep) == 1) {
					GameWorld.shakeX = shakeParams[0] << 1;
					GameWorld.shakeY = shakeParams[1] << 1;
				}
				else {
					GameWorld.shakeX = -(shakeParams[0] << 1);
					GameWorld.shakeY = -(shakeParams[1] << 1);
				}
			}
			// While commands run, every visible actor and the player keep animating, besides any
			// animation a command drives itself.
			for (int l = 0; l < host.actorSet.actors.length; l++) { // Animate actors
				if (host.actorSet.actors[l].visible)
					Resources.animate(host.actorSet.actors[l]);
			}
			if (host.player.visible)
				Resources.animate(host.player);

			// Commands that reach the default case, such as -2, -7, -28 and -29, are marked done
			// only by advanceTyping, so they hold the line until a key press.
			for (int p = 0; p < commands.length; p++) { // Check command completion
				if (commandDone[p])
					continue;

				Actor a;
				int opcode = commands[p][commands[p].length - 1];

				int destX, destY;
				switch (opcode) {
					case -4: // Wait
						// waitCounter is one field, reset by executeCommand -4; the wait ends on
						// the call where it equals the argument, so 30 means 30 calls.
						waitCounter++;

						if (waitCounter == commands[p][0])
							commandDone[p] = true;
						break;
					case -5: // Fade in, then wait for the message length
						// Session.fade grows by 8 per call until it passes the box height;
						// stepDone then holds the box at full height.
						if (!stepDone) { // Show dialog window animation
							Session.fade += 8;

							if (Session.fade > Session.fadeBase + 16)
								stepDone = true;
						}
						else {
							// Post-increment: with a 3-character message the counter reads 0, 1,
							// 2, 3 on successive calls and the command finishes on the fourth. The
							// decrement leaves it at the length.
							if (pauseCounter++ == pendingMessage.length()) {
								pauseCounter--;
								commandDone[p] = true;
							}
						}

						break;
					case -6: // Fade out
						// This runs after -6 cleared stepDone, so draw slides the box down as
						// Session.fade drops.
						Session.fade -= 8;

						if (Session.fade <= 0)
							commandDone[p] = true;

						break;
					case -9: // Actor movement
						// Arguments: [0] actor (-1 is the player), [1] movement direction, [2]
						// step counter set to 0 by executeCommand, [3] speed, [4] step count; [4]
						// = 8 gives eight moves of the scaled speed.
						if (commands[p][0] == -1) {
							switch (commands[p][1]) {
								case 0:
									// Directions 0–3 are up, down, left, right. Speed in [3] is
									// shifted right by baseScale - scaleLog2 each tick.
									host.moveBy(0, -(commands[p][3] >> GameConfig.baseScale - GameConfig.scaleLog2));
									break;
								case 1:
									host.moveBy(0, commands[p][3] >> GameConfig.baseScale - GameConfig.scaleLog2);
									break;
								case 2:
									host.moveBy(-(commands[p][3] >> GameConfig.baseScale - GameConfig.scaleLog2), 0);
									break;
								case 3:
									host.moveBy(commands[p][3] >> GameConfig.baseScale - GameConfig.scaleLog2, 0);
									break;
							}

							a = host.player;
						}
						else {
							switch (commands[p][1]) {
								case 0:
									host.moveActor(0, -(commands[p][3] >> GameConfig.baseScale - GameConfig.scaleLog2),
											host.actorSet.actors[commands[p][0]]);
									break;
								case 1:
									host.moveActor(0, commands[p][3] >> GameConfig.baseScale - GameConfig.scaleLog2,
											host.actorSet.actors[commands[p][0]]);
									break;
								case 2:
									host.moveActor(-(commands[p][3] >> GameConfig.baseScale - GameConfig.scaleLog2), 0,
											host.actorSet.actors[commands[p][0]]);
									break;
								case 3:
									host.moveActor(commands[p][3] >> GameConfig.baseScale - GameConfig.scaleLog2, 0,
											host.actorSet.actors[commands[p][0]]);
									break;
							}

							a = host.actorSet.actors[commands[p][0]];
						}

						Resources.animate(a);
						commands[p][2]++;

						if (commands[p][2] == commands[p][4])
							commandDone[p] = true;

						break;
					case -8: // Direction and frame
						// -8, -13, -24, -25 and -27 act fully in executeCommand, so they are done
						// on their first update.
						commandDone[p] = true;
						break;
					case -13: // Map flag
						commandDone[p] = true;
						break;
					case -16: // Camera movement
						// [0] and [1] are the target camera position worked out in executeCommand,
						// [2] the speed. Each axis steps toward its target, and a step that would
						// overshoot is cut short: camX 100, target 90, step 4 gives 96, 92, then
						// 90.
						destX = commands[p][0];
						destY = commands[p][1];

						if (host.camera.camX > destX) {
							if (host.camera.camX + -(commands[p][2] >> GameConfig.baseScale
									- GameConfig.scaleLog2) < destX) {
								host.camera.scroll(-(host.camera.camX - destX), 0, host.instant);
							}
							else {
								host.camera.scroll(-(commands[p][2] >> GameConfig.baseScale
										- GameConfig.scaleLog2), 0, host.instant);
							}
						}
						else if (host.camera.camX < destX) {
							if (host.camera.camX + (commands[p][2] >> GameConfig.baseScale
									- GameConfig.scaleLog2) > destX) {
								host.camera.scroll(destX - host.camera.camX, 0, host.instant);
							}
							else {
								host.camera.scroll(commands[p][2] >> GameConfig.baseScale - GameConfig.scaleLog2, 0,
										host.instant);
							}
						}

						if (host.camera.camY > destY) {
							if (host.camera.camY + -(commands[p][2] >> GameConfig.baseScale
									- GameConfig.scaleLog2) < destY) {
								host.camera.scroll(0, -(host.camera.camY - destY), host.instant);
							}
							else {
								host.camera.scroll(0, -(commands[p][2] >> GameConfig.baseScale - GameConfig.scaleLog2),
										host.instant);
							}
						}
						else if (host.camera.camY < destY) {
							if (host.camera.camY + (commands[p][2] >> GameConfig.baseScale - GameConfig.scaleLog2) > destY) {
								host.camera.scroll(0, destY - host.camera.camY, host.instant);
							}
							else {
								host.camera.scroll(0, commands[p][2] >> GameConfig.baseScale - GameConfig.scaleLog2,
										host.instant);
							}
						}

						if (commands[p][0] == host.camera.camX && commands[p][1] == host.camera.camY)
							commandDone[p] = true;

						break;
					case -17: // Sprite frame change
						// [1] is the number of animate calls to make and [2] the counter, both
						// arranged by executeCommand -17.
						Actor act = commands[p][0] == -1 ? host.player : host.actorSet.actors[commands[p][0]];
						Resources.animate(act);
						commands[p][2]++;

						if (commands[p][2] == commands[p][1])
							commandDone[p] = true;

						break;
					case -24: // Actor placement
						commandDone[p] = true;
						break;
					case -25: // Actor layer
						commandDone[p] = true;
						break;
					case -26: // Actor animation
						// The actor animates until its frame equals [1].
						if (commands[p][0] == -1) {
							if (host.player.frame == commands[p][1])
								commandDone[p] = true;
							else
								Resources.animate(host.player);
						}
						else {
							if (host.actorSet.actors[commands[p][0]].frame == commands[p][1])
								commandDone[p] = true;
							else
								Resources.animate(host.actorSet.actors[commands[p][0]]);
						}

						break;
					case -27: // Player lock
						commandDone[p] = true;
						break;
					case -34: // Sprite alpha fade
						// Arguments from executeCommand -34: [1] step counter starting at 0, [3]
						// and [4] start and end alpha percent, [5] step count.
						Actor actor = commands[p][0] == -1 ? host.player : host.actorSet.actors[commands[p][0]];

						if (++commands[p][1] != commands[p][5]) {
							for (int k = 0; k < actor.baseColors.length; k++) {
								// >> 24 sign-extends, so an alpha of 0x80 or more comes out
								// negative and the next line adds 256: 0xFF gives -1, then 255.
								int oldAlpha = (actor.baseColors[k] & 0xFF000000) >> 24;

								if (oldAlpha < 0)
									oldAlpha = 128 + (oldAlpha + 128);

								// Linear blend between the start and end percent of the base
								// alpha: base 255, 0 to 100 percent over 10 steps gives 127 at
								// step 5.
								int interpolated = oldAlpha * commands[p][3] / 100
										+ (oldAlpha * commands[p][4] / 100 - oldAlpha * commands[p][3] / 100)
										* commands[p][1] / commands[p][5];

								actor.colors[k] = (actor.colors[k] & 0x00FFFFFF | interpolated << 24);
							}
						}
						else {
							for (int k = 0; k < actor.baseColors.length; k++) {
								int oldAlpha = (actor.baseColors[k] & 0xFF000000) >> 24;

								if (oldAlpha < 0)
									oldAlpha = 128 + (oldAlpha + 128);
								// The final step sets the end alpha exactly, and at 100 percent
								// tinting is switched off.
								actor.colors[k] = (actor.colors[k] & 0x00FFFFFF | oldAlpha * commands[p][4] / 100
										<< 24);
							}

							if (commands[p][4] == 100)
								actor.tinted = false;

							commandDone[p] = true;
						}

						break;
					default:
						break;
				}
			}

			// Next line
			boolean nextLine = true;

			if (commandDone == null) {
				nextLine();
				return;
			}

			// The line ends only when every command is done; one unfinished command holds all of
			// them.
			for (int l = 0; l < commandDone.length; l++)
				if (!commandDone[l])
					nextLine = false;

			if (nextLine)
				nextLine();
		}
	}

	public final void reset () {
		// Clears display, typing and shake state for a new page or the end of a dialog; commands
		// and resultCode are left untouched.
		stepDone = false;
		loadedImageId = 0;
		dialogImage = null;
		dialogImageData = null;
		visibleChars = 0;
		lineIndex = 0;
		charPos = 0;
		charStart = 0;
		shaking = false;
		GameWorld.shakeX = 0;
		GameWorld.shakeY = 0;
		colorValues = null;
		scriptLines = null;
		colorTexts = null;
		pageFinished = false;

		if (host != null) {
			// The player's position, direction and frame are copied to savedPlayer, and every
			// savedPositions row is set to the player's position and direction.
			host.savedPlayer.x = host.player.x;
			host.savedPlayer.y = host.player.y;
			host.savedPlayer.direction = host.player.direction;
			host.savedPlayer.frame = host.player.frame;
			
			for (int l = 0; l < host.savedPositions.length; l++) {
				host.savedPositions[l][0] = host.player.x;
				host.savedPositions[l][1] = host.player.y;
				host.savedPositions[l][2] = host.player.direction;
			}
			
			// A linked actor, if any, is restored with linkedValue and the link is cleared.
			if (host.linkedIndex != -1)
				host.actorSet.actors[host.linkedIndex].restore(host.linkedValue);
			
			host.linkedIndex = -1;
		}
	}

	public final void parseCurrentLine () {
		// Masks from the previous line are dropped before this line is parsed.
		colorTexts = null;
		colorValues = null;
		// The opcode prefix is cut from the stored line itself, so each line is parsed only once.
		currentOp = Integer.parseInt(scriptLines[lineIndex].substring(0, scriptLines[lineIndex].indexOf("#")));
		scriptLines[lineIndex] = scriptLines[lineIndex].substring(
				scriptLines[lineIndex].indexOf("#") + 1, scriptLines[lineIndex].length());

		// On a text line the opcode is the portrait image id, and the next field is the speaker:
		// an actor index, or negative for the player.
		if (currentOp >= 0) {
			portraitIndex = Integer
					.parseInt(scriptLines[lineIndex].substring(0, scriptLines[lineIndex].indexOf("#")));
			scriptLines[lineIndex] = scriptLines[lineIndex].substring(
					scriptLines[lineIndex].indexOf("#") + 1, scriptLines[lineIndex].length());

			if (GameController.worldScene != null) { // Reset the speaker's animation unless it is frozen
				if (portraitIndex >= 0) {
					Actor talkingActor = host.actorSet.actors[portraitIndex];
					if (!talkingActor.frozen) {
						talkingActor.animIndex = 0;
						talkingActor.animTimer = 0;
					}
				}
				else if (!host.player.frozen) {
					host.player.animIndex = 0;
					host.player.animTimer = 0;
				}
			}

			// Each pass removes the first "setColor(r,g,b)...ColorEnd" and records a mask. "Hi
			// setColor(255,0,0)BobColorEnd!" becomes "Hi Bob!" with mask "   Bob " and colour
			// 0xFF0000. Earlier masks keep later markup as blanks, so they are at least as long as
			// the final line and their runs still line up.
			while (scriptLines[lineIndex].indexOf("setColor") != -1) {
				String oldLine = scriptLines[lineIndex];
				// Text between "setColor(r,g,b)" and "ColorEnd"
				String cutText = oldLine.substring(oldLine.indexOf(")") + 1, oldLine.indexOf("ColorEnd"));
				// Line with the color markup removed
				String newLine = oldLine.substring(0, oldLine.indexOf("setColor")) + cutText
						+ oldLine.substring(oldLine.indexOf("ColorEnd") + 8, oldLine.length());
				String leadingText = newLine.substring(0, oldLine.indexOf("setColor"));
				String remainingText = newLine.substring(leadingText.length() + cutText.length(), newLine.length());
				String colorCall = oldLine.substring(oldLine.indexOf("setColor"), oldLine.indexOf(")") + 1);
				scriptLines[lineIndex] = newLine;

				int r = Integer.parseInt(colorCall.substring(colorCall.indexOf("(") + 1, colorCall.indexOf(","))) << 16;
				String rest = colorCall.substring(colorCall.indexOf(",") + 1, colorCall.length());
				int g = Integer.parseInt(rest.substring(0, rest.indexOf(","))) << 8;
				rest = rest.substring(rest.indexOf(",") + 1, rest.length());
				int b = Integer.parseInt(rest.substring(0, rest.indexOf(")")));
				int color = r + g + b;
				String coloredText = "";

				for (int p = 0; p < leadingText.length(); p++)
					coloredText = coloredText + " ";

				coloredText = coloredText + cutText;

				for (int p = 0; p < remainingText.length(); p++)
					coloredText = coloredText + " ";

				if (colorTexts == null) {
					colorTexts = new String[1];
					colorValues = new int[1];
					colorTexts[0] = coloredText;
					colorValues[0] = color;
				}
				else {
					String[] texts = new String[colorTexts.length + 1];
					System.arraycopy(colorTexts, 0, texts, 0, colorTexts.length);
					texts[texts.length - 1] = coloredText;
					colorTexts = texts;
					int[] values = new int[colorValues.length + 1];
					System.arraycopy(colorValues, 0, values, 0, colorValues.length);
					values[values.length - 1] = color;
					colorValues = values;
				}
			}

			// {0} marks a text line: its last element, 0, is the value draw, update and
			// advanceTyping test for being 0 or more.
			addCommand(new int[] { 0 });
			// The portrait is reloaded only when the id changes; an id of 0 keeps the image
			// already shown.
			if (currentOp != loadedImageId) {
				if (currentOp > 0) {
					dialogImageData = null;
					dialogImage = null;

					if (currentOp != 0) {
						dialogImageData = Resources.loadBytes("/dialog/" + currentOp + ".png");
						dialogImage = Resources.createImage(dialogImageData);
						loadedImageId = currentOp;
					}
				}
			}
		}
		else { // Execute
			String oldLine;

			// Each '&' part but the last is cut out and run, then the next part's "opcode#" prefix
			// is stripped; the last part runs after the loop.
			while (scriptLines[lineIndex].indexOf("&") != -1) {
				oldLine = scriptLines[lineIndex];
				scriptLines[lineIndex] = scriptLines[lineIndex].substring(0,
						scriptLines[lineIndex].indexOf("&"));

				executeCommand();

				scriptLines[lineIndex] = oldLine.substring(oldLine.indexOf("&") + 1, oldLine.length());
				currentOp = Integer.parseInt(scriptLines[lineIndex].substring(0,
						scriptLines[lineIndex].indexOf("#")));
				scriptLines[lineIndex] = scriptLines[lineIndex].substring(
						scriptLines[lineIndex].indexOf("#") + 1, scriptLines[lineIndex].length());
			}

			executeCommand();

			// If no part added a command, the next line is parsed at once, so a run of instant
			// lines is handled in one call through nextLine and parseCurrentLine calling each
			// other.
			if (commandDone == null) {
				nextLine();
				return;
			}

			// Any added command starts pending, so this returns and update finishes the line.
			for (int l = 0; l < commandDone.length; l++)
				if (!commandDone[l])
					return;

			nextLine();
		}
	}

	/*
	 * Runs the command given by currentOp with the arguments of the current line.
	 */

	public final boolean executeCommand () {
		// Returns true only for -10 and -32, which begin a scene change; parseCurrentLine does not
		// use the result.
		int[] values;
		int p;
		Actor subject;
		int var;
		switch (currentOp) {
			case -35: // Set sprite fixed frame
				// A first argument of 0 or more picks that actor; anything else picks the player.
				subject = ((values = parseArgs(scriptLines[lineIndex], 2))[0] >= 0)
						? host.actorSet.actors[values[0]]
								: host.player;
				subject.frozen = true;
				subject.animIndex = values[1];
				subject.animTimer = 0;
				break;
			case -36: // Set sprite animation
				subject = ((values = parseArgs(scriptLines[lineIndex], 1))[0] >= 0)
						? host.actorSet.actors[values[0]]
								: host.player;
				subject.frozen = false;
				break;
			case -34: // Place sprite and set its alpha
				// Arguments: actor, x, y, start alpha percent, end alpha percent, step count; the
				// position is scaled by the same shift as movement speeds.
				values = parseArgs(scriptLines[lineIndex], 6);
				
				if (values[0] == -1) {
					host.player.x = values[1] >> GameConfig.baseScale - GameConfig.scaleLog2;
					host.player.y = values[2] >> GameConfig.baseScale - GameConfig.scaleLog2;
					subject = host.player;
				}
				else {
					host.actorSet.actors[values[0]].x = values[1] >> GameConfig.baseScale - GameConfig.scaleLog2;
					host.actorSet.actors[values[0]].y = values[2] >> GameConfig.baseScale - GameConfig.scaleLog2;
					host.setActorLayer(host.actorSet.actors[values[0]], host.actorSet.actors[values[0]].depth);
					subject = host.actorSet.actors[values[0]];
				}

				subject.reset();
				subject.tinted = true;
				int oldAlpha = 0, frame = 0;

				for (p = 0; p < subject.baseColors.length; p++) {
					// >>> 24 gives alpha 0 to 255 here without the sign fix update needs.
					oldAlpha = subject.baseColors[p] >>> 24;
					subject.colors[p] = (subject.colors[p] & 0x00FFFFFF | oldAlpha * values[3] / 100
							<< 24);
				}

				// [1], the x already applied, is reused as update's step counter starting at 0.
				values[1] = frame;
				addCommand(values);
				break;
			case -32: // Start scene with a color
				values = parseArgs(scriptLines[lineIndex], 6);
				// RGB from arguments 2 to 4, so 255,128,0 gives 0xFF8000, passed to beginFadeIn
				// with argument 5.
				frame = values[2] << 16 | values[3] << 8 | values[4];
				Session.chapter = values[0];
				Session.section = values[1];
				GameWorld.lastResult = 0;
				GameController.beginFadeIn(1, frame, values[5]);
				shaking = false;
				GameWorld.shakeX = 0;
				GameWorld.shakeY = 0;
				// No command is added, so parseCurrentLine moves to the next line at once.
				return true;
			case -31: // Reset and open the sub-screen
				reset();
				GameController.beginTransitionFade(3);
				break;
			case -30: // Set the enemies and start position, start a battle
				// For example, "2,4,7,10,12" gives enemies {4, 7} and start position (10, 12).
				p = Integer.parseInt(scriptLines[lineIndex].substring(0,
						scriptLines[lineIndex].indexOf(",")));
				values = parseArgs(scriptLines[lineIndex], p + 3);
				GameController.enemyKinds = new int[p];

				for (int l = 0; l < p; l++)
					GameController.enemyKinds[l] = values[l + 1];

				Session.startX = values[p + 1];
				Session.startY = values[p + 2];
				GameWorld.lastResult = 0;
				Session.transition = false;
				GameController.beginTransitionFade(2);
				shaking = false;
				GameWorld.shakeX = 0;
				GameWorld.shakeY = 0;
				paused = true;
				break;
			case -29: // Finish a mission
				values = parseArgs(scriptLines[lineIndex], 1);
				// These stay pending in commands until advanceTyping marks them done.
				addCommand(values);
				GameController.finishMission(values[0]);
				break;
			case -28: // Accept a mission
				values = parseArgs(scriptLines[lineIndex], 2);
				addCommand(values);
				GameController.acceptMission(values[0], values[1]);
				break;
			case -27: // Player lock
				values = parseArgs(scriptLines[lineIndex], 1);
				
				// Any value but 1 unlocks the player.
				if (values[0] == 1)
					host.player.locked = true;
				else
					host.player.locked = false;

				addCommand(values);
				break;
			case -26: // Actor animation
				values = parseArgs(scriptLines[lineIndex], 2);
				addCommand(values);
				break;
			case -25: // Change actor layer depth
				values = parseArgs(scriptLines[lineIndex], 2);
				if (values[0] == -1)
					host.player.layer = values[1] >> GameConfig.baseScale - GameConfig.scaleLog2;
				else
					host.actorSet.actors[values[0]].layer = values[1] >> GameConfig.baseScale - GameConfig.scaleLog2;
				
				addCommand(values);
				break;
			case -24: // Actor instantaneous movement
				values = parseArgs(scriptLines[lineIndex], 3);
				
				if (values[0] == -1) {
					host.player.x = values[1] >> GameConfig.baseScale - GameConfig.scaleLog2;
					host.player.y = values[2] >> GameConfig.baseScale - GameConfig.scaleLog2;
					// Teleporting the player also overwrites every savedPositions row, as reset
					// does.
					for (int l = 0; l < host.savedPositions.length; l++) {
						host.savedPositions[l][0] = host.player.x;
						host.savedPositions[l][1] = host.player.y;
						host.savedPositions[l][2] = host.player.direction;
					}
				}
				else {
					host.actorSet.actors[values[0]].x = values[1] >> GameConfig.baseScale - GameConfig.scaleLog2;
					host.actorSet.actors[values[0]].y = values[2] >> GameConfig.baseScale - GameConfig.scaleLog2;
					host.setActorLayer(host.actorSet.actors[values[0]], host.actorSet.actors[values[0]].depth);
				}
				addCommand(values);
				break;
			case -22: // Skip lines when a variable differs
				p = Integer.parseInt(scriptLines[lineIndex].substring(0, scriptLines[lineIndex].indexOf(",")));
				scriptLines[lineIndex] = scriptLines[lineIndex].substring(
						scriptLines[lineIndex].indexOf(",") + 1, scriptLines[lineIndex].length());
				var = Integer.parseInt(scriptLines[lineIndex].substring(0, scriptLines[lineIndex].indexOf(",")));
				scriptLines[lineIndex] = scriptLines[lineIndex].substring(
						scriptLines[lineIndex].indexOf(",") + 1, scriptLines[lineIndex].length());
				values = parseArgs(scriptLines[lineIndex], var * 3);

				for (int l = 0; l < var; l++)
					switch (values[l * 3]) {
						case 1:
							if (Session.variables.values[values[l * 3 + 1]] != values[l * 3 + 2]) {
								lineIndex += p;
								advanceTyping();
								return false;
							}
						break;
					}

				// With commands still null, advanceTyping returns at once.
				advanceTyping();
				return false;
			case -21: // Change dialog
				// Switches page mid-line; loadPage's reset restarts lineIndex at 0.
				loadPage(Integer.parseInt(scriptLines[lineIndex]));
				break;
			case -19: // Make player/actor invisible
				// -1 means the player; any other value is an actor index.
				int unit = Integer.parseInt(scriptLines[lineIndex]);
				
				if (unit == -1)
					host.player.visible = false;
				else
					host.actorSet.actors[Integer.parseInt(scriptLines[lineIndex])].visible = false;
				
				break;
			case -18: // Make player/actor visible
				if ((unit = Integer.parseInt(scriptLines[lineIndex])) == -1)
					host.player.visible = true;
				else
					host.actorSet.actors[Integer.parseInt(scriptLines[lineIndex])].visible = true;
				
				break;
			case -17: // Change sprite animation
				values = parseArgs(scriptLines[lineIndex], 2);
				// Actor and count stay in [0] and [1], the opcode moves to [3], and [2] becomes
				// update's counter starting at 0.
				int temp[] = new int[values.length + 1];
				System.arraycopy(values, 0, temp, 0, values.length);
				temp[3] = temp[2];
				temp[2] = 0;
				addCommand(temp);
			break;
			case -16: // Move camera to point
				values = parseArgs(scriptLines[lineIndex], 3);
				int prevX = host.camera.camX;
				int prevY = host.camera.camY;
				// centerOn only computes the target. The resulting camX and camY are stored in the
				// command and the camera is put back, so update can scroll there gradually.
				// Arguments are shifted left by scaleLog2, then 8 is added.
				host.camera.centerOn((values[0] << GameConfig.scaleLog2) + 8,
						(values[1] << GameConfig.scaleLog2) + 8);
				values[0] = host.camera.camX;
				values[1] = host.camera.camY;
				host.camera.camX = prevX;
				host.camera.camY = prevY;
				addCommand(values);
				break;
			case -13: // Map flag
				values = parseArgs(scriptLines[lineIndex], 2);
				host.map.flags[values[0]] = values[1];

				// A flag value above 1 also sets host.refresh and host.screenWidth.
				if (values[1] > 1) {
					host.refresh = true;
					host.screenWidth = Screen.width;
				}
				break;
			case -12: // Show message box
				values = parseArgs(scriptLines[lineIndex], 1);
				// reset clears scriptLines, so nextLine then finds none and hands resultCode 9 to
				// GameWorld.lastResult.
				reset();
				host.messageBox.show(values[0]);
				resultCode = 9;
				break;
			case -10: // Load scene
				values = parseArgs(scriptLines[lineIndex], 2);
				Session.chapter = values[0];
				Session.section = values[1];
				GameWorld.lastResult = 0;
				GameController.beginTransitionFade(1);
				shaking = false;
				GameWorld.shakeX = 0;
				GameWorld.shakeY = 0;
				return true;
			case -9: // Actor movement
				values = parseArgs(scriptLines[lineIndex], 5);
				if (values[0] == -1) {
					// [2] sets the facing and is then reset to 0 as the step counter; [1] is the
					// movement direction update uses.
					host.player.direction = values[2];
				}
				else {
					host.actorSet.actors[values[0]].direction = values[2];
				}

				values[2] = 0;
				addCommand(values);
				break;
			case -8: // Set player/unit orientation/frame
				values = parseArgs(scriptLines[lineIndex], 3);

				if (values[0] == -1) {
					host.player.direction = values[1];
					host.player.frame = values[2];
				}
				else {
					host.actorSet.actors[values[0]].direction = values[1];
					host.actorSet.actors[values[0]].frame = values[2];
				}

				addCommand(values);
				break;
			case -7: // Sound effect
				values = parseArgs(scriptLines[lineIndex], 2);
				addCommand(values);
				Audio.play(values[0], values[1]);
				break;
			case -6: // Fade out
				values = parseArgs(scriptLines[lineIndex], 0);
				addCommand(values);
				Session.inputLocked = true;
				// Clearing stepDone lets draw follow Session.fade down again.
				stepDone = false;
				break;
			case -5: // Fade in, then wait
				values = parseArgs(scriptLines[lineIndex], 0);
				pauseCounter = 0;
				// The text after "-5#" is not parsed; only its length matters, as the wait after
				// the fade-in.
				pendingMessage = scriptLines[lineIndex];
				addCommand(values);
				Session.inputLocked = false;
				// The box restarts fully hidden unless loadPage already set stepDone.
				Session.fade = 0;
				break;
			case -4: // Wait
				values = parseArgs(scriptLines[lineIndex], 1);
				addCommand(values);
				waitCounter = 0;
				break;
			case -3: // Screen shake
				// No command is added, so the shake advances only while later command lines keep
				// update in its command branch.
				shakeParams = parseArgs(scriptLines[lineIndex], 3);
				shakeStep = 0;
				shaking = true;
				break;
			case -2: // Start music
				values = parseArgs(scriptLines[lineIndex], 2);
				addCommand(values);
				Audio.start(Audio.findTrack(values[0]), 1);
				break;
			case -1: // Set variable value
				// Format "index,value", written straight into Session.variables.
				int index = Integer.parseInt(scriptLines[lineIndex].substring(0,
						scriptLines[lineIndex].indexOf(",")));
				int val = Integer.parseInt(scriptLines[lineIndex].substring(
						scriptLines[lineIndex].indexOf(",") + 1, scriptLines[lineIndex].length()));
				Session.variables.values[index] = val;
				break;
		}

		return false;
	}

	public final boolean advanceTyping () {
		// Handles a key press and returns true when the dialog has ended. On a text line the first
		// press completes the page; the next press shows the following page or, at the line end,
		// moves on.
		if (commands == null)
			return false;

		if (commands[0][commands[0].length - 1] >= 0) {           // Typing characters ; just scrap the
			if (!pageFinished) {                                  // typing effect and jump to the end
				// Jump to the page end, capped at the line length: with 44 per page and charStart
				// 44 on a 60-character line, charPos becomes 60.
				charPos = charStart + charsPerLine * lineSpacing; // of the text
				if (charPos > scriptLines[lineIndex].length())
					charPos = scriptLines[lineIndex].length();
				visibleChars = charPos + 5;
				pageFinished = true;
			}
			else {
				if (charPos >= scriptLines[lineIndex].length()) // Whole line shown ; next line
					return nextLine();
				else { // Pressing action ; next page
					// The next page starts where this one stopped.
					charStart = charPos;
					pageFinished = false;
					visibleChars = charStart;
				}
			}
			return false;
		}

		// On a command line a press completes only the commands whose effect already happened when
		// they ran; moves, waits and fades still run in update.
		for (int l = 0; l < commands.length; l++) {// Go for line finish
			switch (commands[l][commands[l].length - 1]) {
				// Skip the following commands on advancing typing
				case -2: // Start music 
				case -7: // Sound effect
				case -12: // Show message box
				case -28: // Accept a mission
				case -29: // Finish a mission
					commandDone[l] = true;
				break;
			}
		}

		// Any operation left ; hold it
		if (commandDone == null)
			return nextLine();

		for (int l = 0; l < commandDone.length; l++)
			if (!commandDone[l])
				return false;

		return nextLine();
	}

	public final boolean nextLine () {
		// Pending commands are cleared first, so the line parsed below starts with an empty list.
		commands = null;
		commandDone = null;

		System.gc();

		// scriptLines is null when a reset ran during the line, as -12 does; resultCode is then
		// passed on and cleared.
		if (scriptLines == null) {
			reset(); // Dialog ended
			dialogImage = null;
			dialogImageData = null;
			GameWorld.lastResult = this.resultCode;
			this.resultCode = 0;
			pageFinished = false;
			shaking = false;
			GameWorld.shakeX = 0;
			GameWorld.shakeY = 0;
			return true;
		}
		else if (++lineIndex < scriptLines.length) {
			// Advance one line
			charStart = 0;
			charPos = 0;
			visibleChars = 0;
			// parseCurrentLine may itself call nextLine for a command line with nothing to wait
			// for, so this call can run several lines.
			parseCurrentLine();
			pageFinished = false;
			readyForNext = true;
			return false;
		}
		else {
			// Past the last line, the dialog ends with lastResult 0.
			reset(); // Dialog ended
			GameWorld.lastResult = 0;
			dialogImage = null;
			dialogImageData = null;

			return true;
		}
	}

	public final int[] parseArgs (String line, int argCount) {
		// Reads argCount comma-separated integers and appends currentOp: "3,5,7" with 3 gives {3,
		// 5, 7, op}, and 0 gives {op}. The last argument takes the rest of the line, which must
		// then be a single integer.
		int[] values = new int[argCount + 1];

		for (int k = 0; k < argCount; k++)
			if (k == argCount - 1) {
				values[k] = Integer.parseInt(line.substring(0, line.length()));
			}																			   
			else {
				values[k] = Integer.parseInt(line.substring(0, line.indexOf(",")));
				line = line.substring(line.indexOf(",") + 1, line.length());
			}

		values[argCount] = currentOp;
		return values;
	}

	public final void addCommand (int[] cmd) {
		// Grows commands and commandDone by one, copying the old entries; the new command starts
		// not done.
		if (commands == null) {
			commands = new int[1][];
			commands[0] = cmd;
			commandDone = new boolean[1];
			commandDone[commandDone.length - 1] = false;
		}
		else {
			int[][] temp = new int[commands.length + 1][];
			System.arraycopy(commands, 0, temp, 0, commands.length);
			temp[temp.length - 1] = cmd;
			commands = temp;

			boolean[] tempBool = new boolean[commandDone.length + 1];
			System.arraycopy(commandDone, 0, tempBool, 0, commandDone.length);
			commandDone = tempBool;
			commandDone[commandDone.length - 1] = false;
		}
	}

	public static String readString (DataInputStream inStream) throws IOException {
		// A signed opcode byte comes first. For an opcode of 0 or more a speaker byte follows,
		// then characters up to a -128 terminator; for a negative opcode the rest is a readUTF
		// string. The result is "op#speaker#text" or "op#args", as parseCurrentLine expects.
		byte next = inStream.readByte();
		String str = next + "#";
		
		if (next >= 0) {
			str += inStream.readByte() + "#";
			
			while ((next = inStream.readByte()) != -128) {
				if (next >= 0)
					str += GameConfig.glyphs[next];
				else {
					// Three-byte encoded character
					next &= 0x0F;
					// The lead byte keeps its low 4 bits and each of the two following bytes gives
					// 6 bits, making a 16-bit char as in the UTF-8 three-byte form. Non-negative
					// bytes are instead indexes into GameConfig.glyphs.
					int full = next << 12;
					full |= (inStream.readByte() & 0x3F) << 6;
					full |= inStream.readByte() & 0x3F;
					str += (char) full;
				}
			}
		}
		else {
			// readUTF reads a two-byte length followed by modified UTF-8, as DataInputStream
			// defines.
			str += inStream.readUTF();
		}
		
		return str;
	}
}
