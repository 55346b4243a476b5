package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Mode 6, a plain battle on a BattleScene of its own; modes 7 and 8 are the same with the tutorial
 * or in sword mode. phase 0 loads the battle art, 1 starts the fight with GameController.enemyKinds,
 * or when none are set the tutorial's three enemies (as the trainer's -30 hands in) or random
 * enemies as mode 2 makes them, and 2 fights.
 */
public class BattleStateAlpha extends BattleState
{
	public BattleScene scene = null;
	public boolean withTutorial = false;
	public boolean withSword = false;
	/** The auto-battle switch as it was before sword mode took over. */
	public boolean savedSwordMode = false;

	public BattleStateAlpha()
	{
		this(false, false);
	}

	public BattleStateAlpha(boolean withTutorial, boolean withSword)
	{
		this.withTutorial = withTutorial;
		this.withSword = withSword;
	}

	public final void update()
	{
		switch (this.phase)
		{
		case 0:
			if (this.scene == null)
			{
				this.savedSwordMode = swordMode;
				swordMode = this.withSword;
				if (this.withTutorial)
					tutorial = true;
				this.scene = new BattleScene();
				loadProgress = 7;
			}
			if (this.scene.loadBattleImages())
				this.phase = 1;
			break;
		case 1:
			if (enemyKinds == null && this.withTutorial)
				enemyKinds = new int[] { 0, 1, 1 };
			chooseEnemies();
			this.scene.startBattle(enemyKinds);
			this.phase = 2;
			break;
		default:
			this.scene.updateBattle();
			break;
		}
	}

	public final void render(Graphics g)
	{
		if (this.phase == 2)
			this.scene.paintBattle(g);
		else
			Resources.clearScreen(g, 0);
	}

	public final void onKey(int key)
	{
		if (this.phase == 2)
			this.scene.handleKey(key);
	}

	public final void onKeyReleased(int key) {}

	/** Frees the scene and gives the world back its switch and its tiles. */
	public final void release()
	{
		if (this.scene != null)
			this.scene.destroy();
		swordMode = this.savedSwordMode;
		enemyKinds = null;
		worldScene.refresh();
	}
}
