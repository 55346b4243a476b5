package unnamed;

/**
 * Mode 7: a battle with the tutorial.
 */
public final class BattleStateBeta extends BattleStateAlpha
{
	public BattleStateBeta()
	{
		super(true, false);
	}
}
