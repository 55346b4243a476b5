package unnamed;

/**
 * One fighter of GameController.party. Stats follow LevelFormulaA for role 0 and LevelFormulaB for
 * the others; skills holds rows of GameConfig.skillTable. A new member knows the skills of its
 * role up to level 6, which the tutorial battle teaches, and learns the rest at their levels.
 */
public final class PartyMember
{
	public int roleId = 0;
	public int level = 1;
	public int experience = 0;
	public int hp = 0;
	public int mp = 0;
	public int maxHp = 0;
	public int maxMp = 0;
	public int attack = 0;
	public int magic = 0;
	public int defense = 0;
	public int speed = 0;
	public int savedAttack = 0;
	public int savedMagic = 0;
	public int savedDefense = 0;
	public int savedSpeed = 0;
	public int[] skills = new int[0];
	/** How many skills the member knew before its last level-up. */
	public int learnLimit = 0;
	public LevelFormula formula = null;

	public PartyMember(int roleId)
	{
		this.roleId = roleId;
		if (roleId == 0)
			this.formula = new LevelFormulaA();
		else
			this.formula = new LevelFormulaB();
		for (int i = 1; i <= 6; i++)
			learnSkills(i);
		this.learnLimit = this.skills.length;
		setStats();
	}

	/**
	 * Adds experience and answers true when it reaches the next level, 100 per level: the level
	 * rises by one, the stats follow the curve and the skills of the new level are learned.
	 */
	public final boolean addExperience(int amount)
	{
		this.experience += amount;
		if (this.experience < this.level * 100)
			return false;
		this.experience -= this.level * 100;
		this.level++;
		this.learnLimit = this.skills.length;
		learnSkills(this.level);
		setStats();
		return true;
	}

	private void learnSkills(int level)
	{
		for (int i = 0; i < GameConfig.skillTable.length; i++)
			if (GameConfig.skillTable[i][0] == level && GameConfig.skillTable[i][3] == this.roleId)
			{
				int[] grown = new int[this.skills.length + 1];
				System.arraycopy(this.skills, 0, grown, 0, this.skills.length);
				grown[this.skills.length] = i;
				this.skills = grown;
			}
	}

	/** Sets the stats of the current level and fills HP and MP; MP follows magic. */
	private void setStats()
	{
		this.maxHp = this.formula.scaleHealth(this.level);
		this.attack = this.formula.scaleAttack(this.level);
		this.defense = this.formula.scaleDefense(this.level);
		this.speed = this.formula.scaleSpeed(this.level);
		this.magic = this.formula.scaleMagic(this.level);
		this.maxMp = this.magic;
		this.hp = this.maxHp;
		this.mp = this.maxMp;
	}
}
