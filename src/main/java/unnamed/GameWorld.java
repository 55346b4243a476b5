package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world, GameController's mode 1: a map of 16-pixel tiles with blocked cells, flags, spawn
 * points and people, each person with the dialog page it runs when talked to. The hero walks with
 * the direction keys, the pet follows his trail, confirm talks to the person in front of him and
 * 0 opens the sub-screen. In a battle chapter, walking meets a battle now and then.
 *
 * A map file, /map/chapter.bin, holds: bytes cols and rows; cols * rows tile numbers, each tile
 * being /map/tileN.png; cols * rows blocked bytes, 1 for blocked; a byte count of flags; a byte
 * count of spawn points, each short x, short y and a byte direction; a byte music track; a byte
 * count of people, each short x, short y, byte direction, byte look and byte page; then the
 * dialog pages that DialogScript reads. Positions are pixels under the feet.
 */
public final class GameWorld
{
	/** The map's data. */
	public static final class MapData
	{
		public int cols = 0;
		public int rows = 0;
		public byte[] tiles = null;
		public byte[] blocked = null;
		public int[] flags = null;
		public int[][] spawns = null;
		public int music = 0;
	}

	/** The people of the map and the dialog page of each. */
	public static final class ActorSet
	{
		public Actor[] actors = new Actor[0];
		public int[] pages = new int[0];
	}

	/** The top left corner of the view on the map. */
	public final class Camera
	{
		public int camX = 0;
		public int camY = 0;

		/** Moves the view; instant redraws the tiles at once rather than on the next draw. */
		public final void scroll(int dx, int dy, boolean instant)
		{
			this.camX += dx;
			this.camY += dy;
			refresh = true;
			if (instant)
				redraw();
		}

		/** Puts the point in the middle of the view, as far as the map's edges allow. */
		public final void centerOn(int x, int y)
		{
			this.camX = clamp(x - Screen.centerX, (map.cols << 4) - Screen.width);
			this.camY = clamp(y - Screen.centerY, (map.rows << 4) - Screen.height);
			refresh = true;
		}

		private int clamp(int value, int max)
		{
			return value > max ? (max > 0 ? max : 0) : (value < 0 ? 0 : value);
		}
	}

	/** Shows entry n of GameController.missionText until confirm closes it; -1 when closed. */
	public static final class MessageBox
	{
		public int entry = -1;

		public final void show(int n)
		{
			this.entry = n;
		}
	}

	/** The images of the status bars, their digits and the list cursor. */
	public static final class Hud
	{
		public Image cursorImage = null;
		public Image digitImage = null;
		public Image barBack = null;
		public Image hpBar = null;
		public Image mpBar = null;
		public int barColor = 0xFFBE64;
	}

	/** The tutorial battle's tips are the pages from this one on, on every map. */
	public static final int TUTORIAL_TIP = 0;
	public static int shakeX = 0;
	public static int shakeY = 0;
	/** How the last dialog ended: 9 when it opened the message box, else 0. */
	public static int lastResult = 0;
	/** Steps on each axis for directions 0 to 3: up, down, left, right. */
	public static final int[] DX = { 0, 0, -1, 1 };
	public static final int[] DY = { -1, 1, 0, 0 };

	public MapData map = new MapData();
	public ActorSet actorSet = new ActorSet();
	public Camera camera = new Camera();
	public MessageBox messageBox = new MessageBox();
	public Hud hud = new Hud();
	public DialogScript dialog = null;
	public HeroActor player = null;
	public PetActor pet = null;
	/** The hero as he was when the last dialog began. */
	public Actor savedPlayer = new Actor();
	/** The hero's last positions {x, y, direction}, newest first; the pet walks the oldest. */
	public int[][] savedPositions = new int[6][3];
	/** The person turned to the hero while talking, and the direction it turns back to. */
	public int linkedIndex = -1;
	public int linkedValue = 0;
	public boolean instant = false;
	/** The tiles are drawn into worldImage again on the next draw. */
	public boolean refresh = true;
	/** How wide a strip of worldImage the tiles are drawn into. */
	public int screenWidth = 0;
	public Image worldImage = null;
	public Graphics bufferGraphics = null;
	public Image[] tileImages = null;
	public boolean loadingMap = false;
	public DataInputStream mapStream = null;
	public String suspendedMusic = null;
	public int steps = 0;

	/** A new game: the start map, the party of roles 0 and 1, no missions and a few items. */
	public final void init()
	{
		Session.chapter = 0;
		Session.section = 0;
		Session.transition = true;
		Session.variables = new Session();
		GameController.party = new PartyMember[] { new PartyMember(0), new PartyMember(1) };
		GameController.tutorial = true;
		GameController.swordMode = false;
		GameController.enemyKinds = null;
		GameController.missions = new Mission[0];
		Audio.inventory = new int[][] { { 90, 3 }, { 91, 1 } };
		this.player = new HeroActor();
		this.pet = new PetActor();
		this.worldImage = Image.createImage(Screen.width, Screen.height);
		this.bufferGraphics = this.worldImage.getGraphics();
		this.screenWidth = Screen.width;
		this.hud.cursorImage = Resources.createImage(Resources.loadBytes("/hud/cursor.png"));
		this.hud.digitImage = Resources.createImage(Resources.loadBytes("/hud/digits.png"));
		this.hud.barBack = Resources.createImage(Resources.loadBytes("/hud/barback.png"));
		this.hud.hpBar = Resources.createImage(Resources.loadBytes("/hud/hpbar.png"));
		this.hud.mpBar = Resources.createImage(Resources.loadBytes("/hud/mpbar.png"));
	}

	/**
	 * Loads the map of Session.chapter one step a call while GameController.loadProgress goes
	 * from 0 to 7, and answers true once it is loaded.
	 */
	public final boolean loadMap(MapData map)
	{
		try
		{
			switch (GameController.loadProgress)
			{
			case 0:
				this.loadingMap = true;
				GameController.refreshBattleChapter();
				this.mapStream = new DataInputStream(Resources.openResource(getClass(), "/map/" + Session.chapter + ".bin"));
				map.cols = this.mapStream.readByte();
				map.rows = this.mapStream.readByte();
				map.tiles = new byte[map.cols * map.rows];
				this.mapStream.readFully(map.tiles);
				break;
			case 1:
				map.blocked = new byte[map.cols * map.rows];
				this.mapStream.readFully(map.blocked);
				break;
			case 2:
				map.flags = new int[this.mapStream.readByte()];
				map.spawns = new int[this.mapStream.readByte()][];
				for (int i = 0; i < map.spawns.length; i++)
					map.spawns[i] = new int[] { this.mapStream.readShort(), this.mapStream.readShort(), this.mapStream.readByte() };
				map.music = this.mapStream.readByte();
				break;
			case 3:
				releasePeople();
				this.actorSet.actors = new Actor[this.mapStream.readByte()];
				this.actorSet.pages = new int[this.actorSet.actors.length];
				for (int i = 0; i < this.actorSet.actors.length; i++)
				{
					Actor person = new Actor();
					person.x = this.mapStream.readShort();
					person.y = this.mapStream.readShort();
					person.direction = this.mapStream.readByte();
					person.sprite = new AnimationSprite("/AnmiationBin/npc", "/AnmiationImg/npc.png", this.mapStream.readByte());
					this.actorSet.pages[i] = this.mapStream.readByte();
					setActorLayer(person, person.depth);
					this.actorSet.actors[i] = person;
				}
				break;
			case 4:
				this.dialog = new DialogScript(this, this.mapStream);
				this.mapStream.close();
				this.mapStream = null;
				break;
			case 5:
				int kinds = 0;
				for (int i = 0; i < map.tiles.length; i++)
					if (map.tiles[i] >= kinds)
						kinds = map.tiles[i] + 1;
				this.tileImages = new Image[kinds];
				for (int i = 0; i < kinds; i++)
					this.tileImages[i] = Resources.createImage(Resources.loadBytes("/map/tile" + i + ".png"));
				break;
			case 6:
				Session.transition = true;
				this.player.enterMap(map);
				this.player.locked = false;
				refresh();
				Session.musicPath = Audio.findTrack(map.music);
				if (Session.musicOn)
					Resources.playMusic();
				this.loadingMap = false;
				break;
			default:
				return true;
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException("cannot read map " + Session.chapter);
		}
		return ++GameController.loadProgress == 7;
	}

	public final void setActorLayer(Actor actor, int depth)
	{
		actor.layer = actor.y + depth;
	}

	/** Moves the hero, with the pet a few steps behind. */
	public final void moveBy(int dx, int dy)
	{
		moveActor(dx, dy, this.player);
		for (int i = this.savedPositions.length - 1; i > 0; i--)
			System.arraycopy(this.savedPositions[i - 1], 0, this.savedPositions[i], 0, 3);
		this.savedPositions[0][0] = this.player.x;
		this.savedPositions[0][1] = this.player.y;
		this.savedPositions[0][2] = this.player.direction;
		followHero();
	}

	public final void moveActor(int dx, int dy, Actor actor)
	{
		actor.x += dx;
		actor.y += dy;
		setActorLayer(actor, actor.depth);
	}

	private void followHero()
	{
		int[] last = this.savedPositions[this.savedPositions.length - 1];
		this.pet.x = last[0];
		this.pet.y = last[1];
		this.pet.direction = last[2];
		setActorLayer(this.pet, -1);
	}

	/** Runs the dialog, or walks the hero when no dialog or message holds him. */
	public final void tick()
	{
		if (this.dialog.scriptLines != null)
		{
			this.dialog.update();
			return;
		}
		if (this.messageBox.entry >= 0 || this.player.locked || this.player.moveX == 0 && this.player.moveY == 0)
			return;
		int x = this.player.x + this.player.moveX * 4;
		int y = this.player.y + this.player.moveY * 4;
		if (blocked(x, y))
			return;
		moveBy(x - this.player.x, y - this.player.y);
		Resources.animate(this.player);
		this.pet.frame = this.player.frame;
		this.camera.centerOn(this.player.x, this.player.y);
		if (GameController.battleScene != null && !GameController.tutorial && ++this.steps > 24 && Resources.random(100) < 4)
		{
			this.steps = 0;
			Session.startX = this.player.x;
			Session.startY = this.player.y;
			Session.transition = false;
			GameController.beginTransitionFade(2);
		}
	}

	/** True outside the map, on a blocked cell, or where a person stands. */
	public final boolean blocked(int x, int y)
	{
		if (x < 0 || y < 0 || x >> 4 >= this.map.cols || y >> 4 >= this.map.rows || this.map.blocked[(y >> 4) * this.map.cols + (x >> 4)] != 0)
			return true;
		return personAt(x, y) != -1;
	}

	private int personAt(int x, int y)
	{
		for (int i = 0; i < this.actorSet.actors.length; i++)
			if (this.actorSet.actors[i].visible && Math.abs(this.actorSet.actors[i].x - x) < 12 && Math.abs(this.actorSet.actors[i].y - y) < 12)
				return i;
		return -1;
	}

	public final void onKey(int key)
	{
		boolean confirm = key == -5 || key == Canvas.KEY_NUM5;
		if (this.dialog.scriptLines != null)
		{
			if (confirm && !Session.inputLocked)
				this.dialog.advanceTyping();
			return;
		}
		if (this.messageBox.entry >= 0)
		{
			if (confirm)
				this.messageBox.entry = -1;
			return;
		}
		int direction = direction(key);
		if (direction != -1)
		{
			this.player.direction = direction;
			this.player.moveX = DX[direction];
			this.player.moveY = DY[direction];
		}
		else if (confirm)
		{
			talk();
		}
		else if (key == Canvas.KEY_NUM0)
		{
			GameController.beginTransitionFade(3);
		}
	}

	public final void onKeyReleased(int key)
	{
		if (direction(key) != -1)
		{
			this.player.moveX = 0;
			this.player.moveY = 0;
			this.player.frame = 0;
		}
	}

	/** The direction a key walks, -1 for other keys. */
	private static int direction(int key)
	{
		switch (key)
		{
		case -1:
		case Canvas.KEY_NUM2:
			return 0;
		case -2:
		case Canvas.KEY_NUM8:
			return 1;
		case -3:
		case Canvas.KEY_NUM4:
			return 2;
		case -4:
		case Canvas.KEY_NUM6:
			return 3;
		default:
			return -1;
		}
	}

	/** Runs the page of the person in front of the hero, who turns to face him meanwhile. */
	private void talk()
	{
		int i = personAt(this.player.x + DX[this.player.direction] * 16, this.player.y + DY[this.player.direction] * 16);
		if (i == -1)
			return;
		this.player.moveX = 0;
		this.player.moveY = 0;
		this.dialog.loadPage(this.actorSet.pages[i]);
		this.linkedIndex = i;
		this.linkedValue = this.actorSet.actors[i].direction;
		this.actorSet.actors[i].direction = this.player.direction ^ 1;
	}

	/** Draws the tiles under the view into worldImage. */
	public final void redraw()
	{
		this.refresh = false;
		this.bufferGraphics.setClip(0, 0, this.screenWidth, Screen.height);
		this.bufferGraphics.setColor(0);
		this.bufferGraphics.fillRect(0, 0, this.screenWidth, Screen.height);
		for (int row = this.camera.camY >> 4; row < this.map.rows && row <= this.camera.camY + Screen.height >> 4; row++)
			for (int col = this.camera.camX >> 4; col < this.map.cols && col <= this.camera.camX + this.screenWidth >> 4; col++)
				this.bufferGraphics.drawImage(this.tileImages[this.map.tiles[row * this.map.cols + col]], (col << 4) - this.camera.camX,
						(row << 4) - this.camera.camY, 0);
	}

	/** The tiles, the people, the pet and the hero by layer, the dialog and the message box. */
	public final void drawWorld(Graphics g)
	{
		if (this.refresh)
			redraw();
		g.setClip(0, 0, Screen.width, Screen.height);
		g.drawImage(this.worldImage, shakeX, shakeY, 0);
		Actor[] shown = new Actor[this.actorSet.actors.length + 2];
		int count = 0;
		for (int i = 0; i < this.actorSet.actors.length; i++)
			if (this.actorSet.actors[i].visible)
				shown[count++] = this.actorSet.actors[i];
		if (this.player.visible)
		{
			shown[count++] = this.pet;
			shown[count++] = this.player;
		}
		for (int i = 0; i < count; i++)
		{
			int lowest = i;
			for (int j = i + 1; j < count; j++)
				if (shown[j].layer < shown[lowest].layer)
					lowest = j;
			Actor actor = shown[lowest];
			shown[lowest] = shown[i];
			actor.sprite.setSequence(actor.direction);
			actor.sprite.frame = actor.frame;
			actor.drawAt(g, actor.x + shakeX - this.camera.camX, actor.y + shakeY - this.camera.camY);
		}
		this.dialog.draw(g);
		if (this.messageBox.entry >= 0)
			drawMessageBox(g, GameController.missionText.names[this.messageBox.entry], GameController.missionText.records[this.messageBox.entry]);
	}

	private static void drawMessageBox(Graphics g, String title, String[] lines)
	{
		int lineHeight = Resources.font.getHeight() + 2;
		int height = (lines.length + 1) * lineHeight + 12;
		int top = Screen.centerY - height / 2;
		g.setClip(0, 0, Screen.width, Screen.height);
		g.setFont(Resources.font);
		Resources.drawFrame(g, 8, top, Screen.width - 16, height);
		g.setColor(0xFFBE64);
		g.drawString(title, Screen.centerX, top + 6, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xF8F1DE);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], 16, top + 6 + (i + 1) * lineHeight, 0);
	}

	/**
	 * The sub-screen: the party with levels, HP and MP, a small map with the hero's place, and the
	 * auto-battle switch.
	 */
	public final void drawSubScreen(Graphics g)
	{
		Resources.clearScreen(g, 0);
		g.setFont(Resources.font);
		int lineHeight = Resources.font.getHeight() + 2;
		for (int i = 0; i < GameController.party.length; i++)
		{
			PartyMember member = GameController.party[i];
			g.setColor(0xFFBE64);
			g.drawString(GameConfig.heroNames[member.roleId] + " Lv" + member.level, 8, 6 + i * 2 * lineHeight, 0);
			g.setColor(0xF8F1DE);
			g.drawString("HP " + member.hp + "/" + member.maxHp + "  MP " + member.mp + "/" + member.maxMp, 8, 6 + (i * 2 + 1) * lineHeight, 0);
		}
		int cell = Math.min(4, Math.min((Screen.width - 16) / this.map.cols, 100 / this.map.rows));
		int left = (Screen.width - this.map.cols * cell) / 2;
		int top = 12 + GameController.party.length * 2 * lineHeight;
		for (int i = 0; i < this.map.blocked.length; i++)
		{
			g.setColor(this.map.blocked[i] != 0 ? 0x5A3C1E : 0x3C783C);
			g.fillRect(left + i % this.map.cols * cell, top + i / this.map.cols * cell, cell, cell);
		}
		g.setColor(0xFF0000);
		g.fillRect(left + (this.player.x >> 4) * cell, top + (this.player.y >> 4) * cell, cell, cell);
		top += this.map.rows * cell + 8;
		g.setColor(0xF8F1DE);
		g.drawString((this.player.menuCursor == 0 ? "> " : "  ") + "自动战斗：" + (GameController.swordMode ? "开" : "关"), 8, top, 0);
		g.drawString((this.player.menuCursor == 1 ? "> " : "  ") + "返回", 8, top + lineHeight, 0);
	}

	/** Before a battle: the world keeps its music to play again after. */
	public final void suspend()
	{
		this.suspendedMusic = Session.musicPath;
	}

	public final void resume()
	{
		Session.musicPath = this.suspendedMusic;
		if (Session.musicOn)
			Resources.playMusic();
		refresh();
	}

	/** Centres the view on the hero and redraws the tiles, which a battle draws over. */
	public final void refresh()
	{
		this.camera.centerOn(this.player.x, this.player.y);
		for (int i = 0; i < this.savedPositions.length; i++)
		{
			this.savedPositions[i][0] = this.player.x;
			this.savedPositions[i][1] = this.player.y;
			this.savedPositions[i][2] = this.player.direction;
		}
		followHero();
	}

	private void releasePeople()
	{
		for (int i = 0; i < this.actorSet.actors.length; i++)
			this.actorSet.actors[i].release();
	}

	public final void dispose()
	{
		releasePeople();
		this.player.release();
		this.pet.release();
		this.dialog = null;
		this.tileImages = null;
		this.worldImage = null;
		this.bufferGraphics = null;
	}
}
