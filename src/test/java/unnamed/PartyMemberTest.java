/*
 * Checks PartyMember levelling. Reaching 100 experience from level 1 raises the member to level 2.
 * The stats then match the level formula chosen by the constructor argument, and a new level can
 * add a skill.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PartyMemberTest
{
	@Test
	public void aLevelUpSetsTheStatsOfLevelFormulaA()
	{
		PartyMember member = new PartyMember(0);
		assertTrue(member.addExperience(100));
		LevelFormula curve = new LevelFormulaA();
		assertEquals(2, member.level);
		assertEquals(curve.scaleHealth(2), member.maxHp);
		assertEquals(curve.scaleAttack(2), member.attack);
		assertEquals(curve.scaleDefense(2), member.defense);
		assertEquals(curve.scaleSpeed(2), member.speed);
		assertEquals(curve.scaleMagic(2), member.magic);
		// A level-up also refills hp to the new maximum.
		assertEquals(member.maxHp, member.hp);
	}

	@Test
	public void otherRolesFollowLevelFormulaB()
	{
		PartyMember member = new PartyMember(1);
		assertEquals(new LevelFormulaB().scaleHealth(1), member.maxHp);
		member.addExperience(100);
		assertEquals(new LevelFormulaB().scaleAttack(2), member.attack);
	}

	@Test
	public void theSkillOfTheNewLevelIsLearned()
	{
		PartyMember member = new PartyMember(1);
		// Setting the level directly lets 700 experience cause the level-up at which role 1 learns
		// skill 4.
		member.level = 7;
		int known = member.skills.length;
		assertTrue(member.addExperience(700));
		assertEquals(known, member.learnLimit);
		assertEquals(known + 1, member.skills.length);
		assertEquals(4, member.skills[known]);
	}

	@Test
	public void experienceShortOfALevelAnswersFalse()
	{
		PartyMember member = new PartyMember(0);
		// 99 is one short of the 100 needed, and it is kept, so a single further point levels up.
		assertFalse(member.addExperience(99));
		assertEquals(1, member.level);
		assertTrue(member.addExperience(1));
	}
}
