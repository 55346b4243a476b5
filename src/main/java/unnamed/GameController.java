/*
 * Runs the game's top-level state machine: update, render, onKey and onKeyReleased each switch on
 * the static mode and forward to the world, battle, death or battle-state object for it. A mode
 * change goes through requestMode, which parks the machine in mode 0. Update then grows a block
 * wipe (or steps a fade) until the screen is covered, does the load or teardown for the
 * lastMode/nextMode pair, shrinks the wipe, and finally sets mode to nextMode. The class also
 * keeps the accepted missions array, which is grown and shrunk by copying, and rolls random
 * enemies for world battles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Central mode dispatcher. Mode 0 is the transition between lastMode and nextMode, 1 is the world,
 * 2 the battle, 3 the world sub-screen, 5 death, and 6 to 8 the battle modes. All state is static and shared
 * by every instance.
 */
public class GameController extends BaseScene
{
	/**
	 * Shown on the loading screen as loadProgress*10 percent; requestMode and the constructor
	 * reset it to 0.
	 */
	public static int loadProgress = 0;
	/**
	 * Counts update calls and is set back to 0 once it passes 100000.
	 */
	public static int tickCounter = 0;
	public static GameWorld worldScene = null;
	public static GameEngine owner;
	public static BattleScene battleScene = null;
	public static DeathScene deathScene = null;
	public static DataStore dataStore = null;
	public static MissionData missionData = null;
	public static TextTable missionText = null;
	public static Mission[] missions = null;
	public static BattleState battleState = null;
	/**
	 * The mode before and the mode after the current transition; mode itself stays 0 until the
	 * wipe has fully retreated.
	 */
	public static int lastMode = 0;
	public static int nextMode = 0;
	/**
	 * -1 means no chapter change is queued; both values are applied and cleared when a battle
	 * returns to the world.
	 */
	public static int pendingChapter = -1;
	public static int pendingSection = -1;
	public static int mode = 0;
	/**
	 * Wipe progress in pixels along the diagonal: diagonal i is drawn once the offset exceeds i,
	 * and its blocks are full size once the offset exceeds i+16.
	 */
	public static int transitionOffset = 0;
	public static int[] spareBuffer = null;
	public static int[] enemyKinds = null;
	/**
	 * Number of 16-pixel block diagonals needed to cover the screen; for 240x320 it is 320/16 +
	 * 240/16 + 1 = 36, so the cover threshold of limit+16+8 is 60, reached after 8 steps of 8.
	 */
	public static int transitionLimit = ((Screen.height > Screen.width ? Screen.height : Screen.width) / 16) + Screen.width / 16 + 1;
	public static boolean transitioning = false;
	public static boolean loadingBattle = false;
	public static boolean inBattleChapter = false;
	public static boolean spareFlag = false;
	public static DialogScript scriptRunner;
	public static boolean fadingIn = false;
	/**
	 * One 16x16 ARGB tile that render repeats across the screen while fadingIn is set.
	 */
	public static int[] fadeBuffer = new int[256];
	public static int fadeStep = 0;
	public static int fadeSteps = 0;
	public static boolean extraFlag = false;
	/** The fighters, the first battle's tutorial, and the auto-battle switch of the sub-screen. */
	public static PartyMember[] party = null;
	public static boolean tutorial = false;
	public static boolean swordMode = false;

	/**
	 * Stores the engine in the static owner and creates the shared DataStore only on the first
	 * construction.
	 */
	public GameController(GameEngine gameInstance)
	{
		owner = gameInstance;
		loadProgress = 0;
		if (dataStore == null)
			dataStore = new DataStore();
	}

	/**
	 * Used by subclasses such as DeathScene and the battle states; it leaves the shared static
	 * state untouched.
	 */
	public GameController()
	{
	}

	/**
	 * Mode 0 has no case, so keys pressed during a transition are dropped; mode 3 goes straight to
	 * the player object.
	 */
	public void onKey(int key)
	{
		switch (mode)
		{
		case 1:
			worldScene.onKey(key);
			break;
		case 2:
			battleScene.handleKey(key);
			break;
		case 3:
			worldScene.player.onKey(key);
			break;
		case 5:
			deathScene.onKey(key);
			break;
		case 6:
		case 7:
		case 8:
			battleState.onKey(key);
			break;
		default:
			break;
		}
	}

	public void onKeyReleased(int key)
	{
		// While the battle scene reports busy, no release reaches any mode; modes 3 and 6 to 8
		// never receive releases.
		if (BattleScene.isBusy())
			return;
		switch (mode)
		{
		case 1:
			worldScene.onKeyReleased(key);
			break;
		case 2:
			break;
		case 5:
			deathScene.onKeyReleased(key);
			break;
		default:
			break;
		}
	}

	public void render(Graphics g)
	{
		g.setFont(Resources.font);
		switch (mode)
		{
		case 0:
			if (fadingIn)
			{
				int x, y;
				g.setClip(0, 0, Screen.width, Screen.height);
				for (y = 0; y < Screen.height; y += 16)
					for (x = 0; x < Screen.width; x += 16)
						g.drawRGB(fadeBuffer, 0, 16, x, y, 16, 16, true);
			}
			else
			{
				if (transitioning)
				{
					switch (nextMode)
					{
					case 1:
						worldScene.drawWorld(g);
						break;
					case 2:
						battleScene.paintBattle(g);
						break;
					case 3:
						worldScene.drawSubScreen(g);
						break;
					case 6:
					case 7:
					case 8:
						battleState.render(g);
						break;
					default:
						break;
					}
				}
				g.setColor(0);
				int steps = 0;
				int remaining = 0;
				int i = 0;
				g.setClip(0, 0, Screen.width, Screen.height);
				// Diagonal wipe of 16-pixel blocks
				for (i = 0; i < transitionOffset; i++)
				{
					remaining = transitionOffset - i;
					for (steps = 0; steps <= i; steps++)
					{
						int blockSize;
						if (remaining > 16)
							blockSize = 16;
						else blockSize = remaining;
						// Block (col, row) with col+row = i sits at (col*16, row*16). With an
						// offset of 8, diagonals 0 to 7 are drawn with block sizes 8 down to 1.
						g.fillRect(i - steps << 4, steps << 4, blockSize, blockSize);
					}
				}
				// The loading text appears only once the wipe is past its threshold and the screen
				// is fully black.
				if ((worldScene.loadingMap || loadingBattle) && transitionOffset > transitionLimit + 16 + 8)
				{
					g.setColor(-1);
					// One of three loading tips is chosen by chapter modulo 3; anchor 17 is
					// TOP|HCENTER.
					if (Session.chapter % 3 == 0)
					{
						g.drawString(loadProgress * 10 + "%", Screen.centerX, Screen.centerY - 42, 17);
						g.drawString("迷路的时候", Screen.centerX, Screen.centerY - 21, 17);
						g.drawString("可以按0号键", Screen.centerX, Screen.centerY, 17);
						g.drawString("开启小地图", Screen.centerX, Screen.centerY + 21, 17);
					}
					else if (Session.chapter % 3 == 1)
					{
						g.drawString(loadProgress * 10 + "%", Screen.centerX, Screen.centerY - 52, 17);
						g.drawString("尽心照顾好", Screen.centerX, Screen.centerY - 31, 17);
						g.drawString("你的宠物", Screen.centerX, Screen.centerY - 10, 17);
						g.drawString("会对您的战斗", Screen.centerX, Screen.centerY + 11, 17);
						g.drawString("有很大的帮助哦", Screen.centerX, Screen.centerY + 32, 17);
					}
					else
					{
						g.drawString(loadProgress * 10 + "%", Screen.centerX, Screen.centerY - 52, 17);
						g.drawString("如果有绝对战胜", Screen.centerX, Screen.centerY - 31, 17);
						g.drawString("怪物的把握", Screen.centerX, Screen.centerY - 10, 17);
						g.drawString("您可以开启自动战斗", Screen.centerX, Screen.centerY + 11, 17);
						g.drawString("迅速的战斗", Screen.centerX, Screen.centerY + 32, 17);
					}
				}
			}
			break;
		case 1:
			worldScene.drawWorld(g);
			break;
		case 2:
			battleScene.paintBattle(g);
			break;
		case 3:
			worldScene.drawSubScreen(g);
			break;
		case 5:
			deathScene.render(g);
			break;
		case 6:
		case 7:
		case 8:
			battleState.render(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Starts a plain block-wipe transition with no colour fade.
	 */
	public static void beginTransitionFade(int targetMode)
	{
		fadingIn = false;
		requestMode(targetMode);
	}

	/**
	 * Fills the tile with fillColor. steps is the number of ticks taken to reach full alpha; with
	 * steps=4, integer division gives alphas of 63, 126, 189 and 252.
	 */
	public static void beginFadeIn(int targetMode, int fillColor, int steps)
	{
		fadingIn = true;
		fadeStep = 0;
		fadeSteps = steps;
		for (int i = 0; i < fadeBuffer.length; i++)
		{
			fadeBuffer[i] = fillColor;
		}
		requestMode(targetMode);
	}

	/**
	 * Whatever mode is current becomes lastMode, so calling this while already in mode 0 makes the
	 * next transition run the lastMode-0 branches.
	 */
	public static void requestMode(int newMode)
	{
		lastMode = mode;
		nextMode = newMode;
		mode = 0;
		transitioning = false;
		transitionOffset = 0;
		loadProgress = 0;
	}

	public void update()
	{
		switch (mode)
		{
		case 0:
			// Covering phase: grow the wipe or the fade, then do the mode-pair work once the
			// screen is covered.
			if (!transitioning)
			{
				if (fadingIn)
				{
					if (fadeStep < fadeSteps)
					{
						fadeStep++;
						for (int i = 0; i < fadeBuffer.length; i++)
						{
							fadeBuffer[i] = (255 / fadeSteps * fadeStep << 24) | (fadeBuffer[i] & 0xFFFFFF);
						}
					}
					else
					{
						for (int i = 0; i < fadeBuffer.length; i++)
						{
							fadeBuffer[i] = 0xFF000000 | (fadeBuffer[i] & 0xFFFFFF);
						}
					}
				}
				else if (transitionOffset <= transitionLimit + 16 + 8)
				{
					transitionOffset += 8;
				}
				if (transitionOffset > transitionLimit + 16 + 8 || fadeStep == fadeSteps)
				{
					switch (lastMode)
					{
					case 0:
					case 1:
						switch (nextMode)
						{
						case 0:
							break;
						case 1:
							// While loadMap returns false, the offset is pinned above the
							// threshold and the method returns; the next tick retries the load
							// with the screen still covered.
							if (worldScene.loadMap(worldScene.map))
							{
								if (loadingBattle)
								{
									// Returning before transitioning is set makes the battle image
									// load retry on the following tick.
									if (!battleScene.loadBattleImages())
									{
										return;
									}
								}
								else if (battleScene != null && !inBattleChapter)
								{
									battleScene.destroy();
									battleScene = null;
								}
							}
							else
							{
								transitionOffset = transitionLimit + 16 + 8 + 8;
								return;
							}
							break;
						case 2:
							// World to battle: the world is suspended, and the enemy list is
							// rolled (or reused) before the battle starts with it.
							worldScene.suspend();
							chooseEnemies();
							battleScene.startBattle(enemyKinds);
							break;
						case 3:
						default:
							break;
						case 6:
							// A new battle-state object is built for each entry into modes 6, 7 or
							// 8.
							battleState = new BattleStateAlpha();
							break;
						case 7:
							battleState = new BattleStateBeta();
							break;
						case 8:
							battleState = new BattleStateGamma();
							break;
						}
						break;
					case 2:
						switch (nextMode)
						{
						case 1:
							// Clearing enemyKinds makes the next battle roll fresh enemies;
							// zeroing the movement stops the player from drifting after the
							// battle.
							battleScene.releaseResources();
							enemyKinds = null;
							worldScene.player.moveX = 0;
							worldScene.player.moveY = 0;
							// A chapter change queued while in the battle starts a fresh transition
							// to the world instead of resuming the current map.
							if (pendingChapter != -1)
							{
								Session.chapter = pendingChapter;
								Session.section = pendingSection;
								// Setting mode to 1 first makes beginTransitionFade record
								// lastMode 1, so the new transition takes the world branch and
								// loads the map for the queued chapter.
								mode = 1;
								beginTransitionFade(1);
								pendingChapter = -1;
								pendingSection = -1;
								return;
							}
							worldScene.player.enterMap(worldScene.map);
							worldScene.resume();
							break;
						default:
							break;
						}
						break;
					case 5:
						// Leaving the death screen frees the battle scene, so refreshBattleChapter
						// will build a new one.
						if (battleScene != null)
						{
							battleScene.destroy();
							battleScene = null;
						}
						break;
					case 6:
					case 7:
					case 8:
						battleState.release();
						break;
					default:
						break;
					}
					// Switches to the uncover phase. After a fade the offset is 0, so the next
					// tick already ends the transition.
					transitioning = true;
					if (fadingIn)
						transitionOffset = 0;
				}
			}
			else
			{
				// The wipe retreats 8 pixels per tick; at 60 that takes 8 ticks.
				transitionOffset -= 8;
				if (transitionOffset <= 0)
				{
					mode = nextMode;
					switch (lastMode)
					{
					case 0:
					case 1:
						switch (nextMode)
						{
						case 1:
							// The world is refreshed on arrival unless Transition.state is 1; the
							// state is then reset to 0 for every transition.
							if (Transition.state != 1)
							{
								worldScene.refresh();
							}
							break;
						case 3:
							worldScene.player.menuOpen = true;
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					Transition.state = 0;
				}
			}
			break;
		case 1:
			worldScene.tick();
			break;
		case 2:
			battleScene.updateBattle();
			break;
		case 5:
			deathScene.update();
			break;
		case 6:
		case 7:
		case 8:
			battleState.update();
			break;
		default:
			break;
		}
		tickCounter++;
		if (tickCounter > 100000)
			tickCounter = 0;
	}

	public void release()
	{
		if (battleScene != null)
		{
			battleScene.destroy();
			battleScene = null;
		}
		if (deathScene != null)
		{
			deathScene.release();
			deathScene = null;
		}
		Resources.releaseCache();
		missionData = null;
		missionText = null;
		Mission.cache = null;
		if (worldScene != null)
		{
			worldScene.dispose();
			worldScene = null;
		}
		for (int i = 0; i < missions.length; i++)
			missions[i] = null;
		missions = null;
		System.gc();
	}

	/** Random enemies of kinds 0 to 2 for a battle, unless enemyKinds already names them. */
	public static void chooseEnemies()
	{
		if (enemyKinds == null)
		{
			// The enemy list is built only once, with between 1 and
			// missions.length+1 entries. It is reused until the battle closes
			// and clears it.
			enemyKinds = new int[Resources.random(missions.length + 1) + 1];
			for (int i = 0; i < enemyKinds.length; i++)
			{
				enemyKinds[i] = Resources.random(3);
			}
		}
	}

	public boolean load()
	{
		scriptRunner = new DialogScript();
		new FrameTimer();
		missionData = new MissionData();
		missionText = new TextTable();
		try
		{
			missionData.load("/script/mission.bin");
			missionText.loadFromResource("/script/missionexplanation.bin");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		worldScene = new GameWorld();
		worldScene.init();
		SaveData.loaded = null;
		lastMode = 0;
		nextMode = 1;
		mode = 0;
		transitionOffset = 0;
		transitioning = false;
		deathScene = new DeathScene();
		return true;
	}

	public static void acceptMission(int chapter, int section)
	{
		Mission[] newMissions = new Mission[missions.length + 1];
		for (int i = 0; i < missions.length; i++)
		{
			newMissions[i] = missions[i];
		}
		newMissions[newMissions.length - 1] = new Mission(chapter, section);
		missions = null;
		missions = newMissions;
	}

	public static void finishMission(int missionId)
	{
		// Scripts name a mission by id; its array position depends on the order of acceptance.
		int missionIndex = 0;
		while (missions[missionIndex].id != missionId)
			missionIndex++;
		if (missions[missionIndex].firstReward != -1)
		{
			Audio.addItem(missions[missionIndex].firstReward + 10, 1);
		}
		if (missions[missionIndex].secondReward != -1)
		{
			Audio.addItem(missions[missionIndex].secondReward + 30, 1);
		}
		if (missions[missionIndex].thirdReward != -1)
		{
			Audio.addItem(missions[missionIndex].thirdReward + 70, 1);
		}
		if (missions[missionIndex].fourthReward != -1)
		{
			Audio.addItem(missions[missionIndex].fourthReward + 50, 1);
		}
		// The copy keeps every other mission in its order; the array shrinks by one.
		Mission[] newMissions = new Mission[missions.length - 1];
		int insertIndex = 0;
		for (int i = 0; i < missions.length; i++)
			if (i != missionIndex)
			{
				newMissions[insertIndex] = missions[i];
				insertIndex++;
			}
		missions = null;
		missions = newMissions;
	}

	public static void refreshBattleChapter()
	{
		inBattleChapter = false;
		loadingBattle = false;
		for (int i = 0; i < Session.battleChapters.length; i++)
			if (Session.battleChapters[i] == Session.chapter)
			{
				inBattleChapter = true;
				// loadingBattle is set only when the battle scene is newly created here.
				if (battleScene == null)
				{
					battleScene = new BattleScene();
					loadingBattle = true;
				}
				return;
			}
		inBattleChapter = false;
		loadingBattle = false;
	}
}
