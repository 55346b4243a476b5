/*
 * Starts the emulator and checks that the opening scene is the intro and the screen is 240 by 320.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void theMidletOpensOnTheIntroAfterTheTransition() throws Exception
	{
		Emulator.start();
		assertTrue(Emulator.opening instanceof IntroScene);
		assertEquals(240, Screen.width);
		assertEquals(320, Screen.height);
	}
}
