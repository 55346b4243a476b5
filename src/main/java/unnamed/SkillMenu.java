package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays an attack or skill for BattleScene and then sets the damage on the units marked hit:
 * attack minus defence, at least 1, where a skill first scales attack by column 1 of its
 * GameConfig.skillTable row. Sequence n of the skill animation plays skill n, the basic attacks
 * follow the skill rows by role, and the enemies' attack comes after them.
 */
public final class SkillMenu
{
	public BattleScene scene = null;
	public AnimationSprite effect = null;
	public int skillId = 0;
	public boolean enemyTurn = false;
	/** The unit the effect plays on. */
	public Actor target = null;

	public SkillMenu(int roleId, int enemyKind, BattleScene scene, int skillId, boolean enemyTurn)
	{
		this.scene = scene;
		this.skillId = skillId;
		this.enemyTurn = enemyTurn;
		this.effect = new AnimationSprite("/AnmiationBin/skill", "/AnmiationImg/skill.png", 0);
		this.effect.setSequence(enemyTurn ? GameConfig.skillTable.length + 3 : skillId);
		if (enemyTurn)
		{
			this.target = scene.playerUnits[scene.activeUnitIndex];
		}
		else
		{
			this.target = scene.enemyUnits[scene.activeTargetIndex];
			this.target.hit = true;
		}
	}

	/**
	 * -1 while the animation plays; then the damage is set and the state that applies it comes
	 * back, 6 for the enemies and 21 for the party.
	 */
	public final int pick()
	{
		if (!this.effect.step())
			return -1;
		if (this.enemyTurn)
		{
			int attack = this.scene.enemyUnits[this.scene.activeTargetIndex].attack;
			for (int i = 0; i < this.scene.playerUnits.length; i++)
				if (this.scene.playerUnits[i].hit)
					this.scene.playerUnits[i].damage = damage(attack, GameController.party[i].defense);
			return 21;
		}
		int attack = GameController.party[this.scene.activeUnitIndex].attack;
		if (this.skillId < GameConfig.skillTable.length)
			attack = attack * GameConfig.skillTable[this.skillId][1] / 100;
		for (int i = 0; i < this.scene.enemyUnits.length; i++)
			if (this.scene.enemyUnits[i].hit)
				this.scene.enemyUnits[i].damage = damage(attack, this.scene.enemyUnits[i].defense);
		return 6;
	}

	private static int damage(int attack, int defense)
	{
		return attack - defense < 1 ? 1 : attack - defense;
	}

	/** The whole screen: the field, the party and the enemies still standing, and the effect on the target. */
	public final void draw(Graphics g)
	{
		g.setClip(0, 0, Screen.width, Screen.height);
		g.drawImage(GameController.worldScene.worldImage, 0, 0, 0);
		for (int i = 0; i < this.scene.playerUnits.length + this.scene.enemyUnits.length; i++)
		{
			Actor unit = i < this.scene.playerUnits.length ? this.scene.playerUnits[i]
					: this.scene.enemyUnits[i - this.scene.playerUnits.length];
			if (i >= this.scene.playerUnits.length && unit.dead)
				continue;
			unit.sprite.setSequence(unit.action);
			unit.sprite.frame = unit.frame;
			unit.draw(g);
		}
		this.effect.draw(g, this.target.x, this.target.y);
	}

	public final void close()
	{
		this.effect.release();
	}
}
