package unnamed;

/**
 * A party member on the battle field. Its sprite's sequences 0 to 3 walk up, down, left and right
 * and 8 falls; the row of the image is the role. healHp and healMp wait for state 9 to apply them.
 */
public final class PlayerUnit extends Actor
{
	public int healHp = 0;
	public int healMp = 0;

	public PlayerUnit(int roleId)
	{
		this.sprite = new AnimationSprite("/AnmiationBin/role", "/AnmiationImg/role.png", roleId);
	}
}
