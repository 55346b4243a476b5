package unnamed;

/**
 * One step of BattleScene's state tree: its state number, whether it has started, and its links.
 */
public final class BattleNode
{
	public int state = 0;
	public boolean started = false;
	public BattleNode next = null;
	public BattleNode prev = null;
	public BattleNode child = null;
	public BattleNode parent = null;

	public BattleNode(int state)
	{
		this.state = state;
	}
}
