/*
 * Starts the game, answers the sound prompt with 6, and checks that sound ends off.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

	@Test
	public void startReachesSoundPromptAndItsKeyOpensMainMenu() throws Exception {
		GameDriver.startToMenu();
		assertFalse("6 turns sound off", GameCanvas.soundOn);
		GameDriver.assertPaintedWithoutError();
	}
}
