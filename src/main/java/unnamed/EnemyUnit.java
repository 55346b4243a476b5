package unnamed;

/**
 * An enemy on the battle field, its stats taken by kind from STATS: {hp, attack, defense, level}.
 * Its sprite's sequences 0 to 3 walk up, down, left and right and 4 dies; the row of the image is
 * the kind. pixels holds its 32 by 50 standing frame for the fade after death.
 */
public final class EnemyUnit extends Actor
{
	public static final int[][] STATS = {
			{ 150, 60, 20, 1 },
			{ 400, 80, 30, 2 },
			{ 600, 100, 40, 3 } };

	public int kind = 0;
	public int hp = 0;
	public int attack = 0;
	public int defense = 0;
	public int level = 0;
	public boolean vanished = false;
	public int[] pixels = null;

	public EnemyUnit(int kind)
	{
		this.kind = kind;
		this.hp = STATS[kind][0];
		this.attack = STATS[kind][1];
		this.defense = STATS[kind][2];
		this.level = STATS[kind][3];
		this.sprite = new AnimationSprite("/AnmiationBin/enemy", "/AnmiationImg/enemy.png", kind);
		this.sprite.setSequence(1);
		this.pixels = this.sprite.pixels();
	}

	/** Plays the current action on by one frame and answers true once it has ended. */
	public final boolean animationDone()
	{
		this.sprite.setSequence(this.action);
		this.sprite.frame = this.frame;
		boolean done = this.sprite.step();
		this.frame = this.sprite.frame;
		return done;
	}
}
