import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

	@Test
	public void startReachesSoundPromptAndItsKeyOpensMainMenu() throws Exception {
		GameCanvas game = GameDriver.start();
		GameDriver.tap(54);
		GameDriver.waitFor("the main menu", () -> GfxUtil.menuTable != null && game.inMenu);
		assertFalse("6 turns sound off", GameCanvas.soundOn);
		GameDriver.assertPaintedWithoutError();
	}
}
