import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataTest {

	@Test
	public void theMenuAndALevelPaintAndFramesGiveTheExtentsTheDefinitionsExpect() throws Exception {
		GameCanvas game = GameDriver.startToMenu();
		Thread.sleep(500);
		GameDriver.newGame(game);
		GameDriver.assertPaintedWithoutError();
		assertEquals("the player's top extent after painting", 40, game.actorDefs[0][6]);
		// Player frames: standing, walking, firing, falling, hurt, jumping and sinking are 40 high;
		// ducking is lower.
		for (int frame = 0; frame <= 53; frame = frame == 19 ? 51 : frame + 1) {
			if (frame != 5) {
				assertEquals("player frame " + frame, 40, game.frameLayers[7][frame]);
			}
		}
		assertEquals(28, game.frameLayers[7][20]);
		// Walking frames of types 1 to 6 and 8 to 10 against their definitions' top extents.
		int[] tops = { 0, 5, 10, 10, 10, 10, 10, 0, 9, 9, 9 };
		for (int type = 1; type <= 10; type++) {
			for (int frame = 16 + 5 * type; type != 7 && frame <= 20 + 5 * type; frame++) {
				assertEquals("type " + type + " frame " + frame, tops[type], game.frameLayers[7][frame]);
			}
		}
		// Every fixed frame drawn by number has a rectangle of the loaded item image.
		for (int frame = 245; frame <= 269; frame++) {
			assertTrue("frame " + frame, game.spriteFrames[2][frame] > 0 && game.spriteFrames[3][frame] > 0);
			assertEquals(16, game.spriteImageIndex[frame]);
		}
	}
}
