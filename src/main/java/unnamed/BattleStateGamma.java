package unnamed;

/**
 * Mode 8: a battle in sword mode, which fights by itself.
 */
public final class BattleStateGamma extends BattleStateAlpha
{
	public BattleStateGamma()
	{
		super(false, true);
	}
}
