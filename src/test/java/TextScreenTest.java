/*
 * Walks one shared game, in name order, through Help, the About screen's level code and the
 * ending. The code unlocks every level, which lets the second test start level 9 so the third can
 * finish it and follow the ending back to the menu and a fresh game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Help "t1", About "t0" with its codes, and the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextScreenTest {

	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = GameDriver.startToMenu();
	}

	@Test
	public void a_helpOpensFromTheMenuAndAKeyBringsTheMenuBack() throws Exception {
		GameDriver.choose(11);
		GameDriver.waitFor("help", () -> game.showingTextScreen && GfxUtil.textLines != null);
		assertEquals("HOW TO PLAY", GfxUtil.textLines[0]);
		GameDriver.hold(GameDriver.KEY_8, 600);
		assertTrue("8 scrolls", GfxUtil.textScroll > 0);
		GameDriver.tap(GameDriver.KEY_5);
		GameDriver.waitFor("the menu", () -> !game.showingTextScreen && game.inMenu && GfxUtil.menuTable != null);
	}

	@Test
	public void b_theAllLevelsCodeOnAboutMakesLevelNineSelectable() throws Exception {
		GameDriver.choose(12);
		GameDriver.waitFor("about", () -> game.showingTextScreen);
		// These three raw key codes, typed on About, form the code; the assertions show it sets
		// allLevelsUnlocked and neither other flag.
		GameDriver.tap(55);
		GameDriver.tap(57);
		GameDriver.tap(55);
		GameDriver.tap(GameDriver.KEY_5);
		GameDriver.waitFor("the menu", () -> !game.showingTextScreen);
		assertTrue(game.allLevelsUnlocked);
		assertFalse("only its own flag", game.infiniteLives || game.freeCamDefault);
		assertEquals(9, GfxUtil.menuTable[3][2]);
		for (int i = 0; i < 6; i++) {
			GameDriver.tap(GameDriver.KEY_2);
		}
		GameDriver.choose(9);
		GameDriver.choose(3);
		// Row 24 is level 9: like row 17 for level 2, each level row sits 15 above its level
		// number.
		GameDriver.choose(24);
		GameDriver.waitForPlay(game);
		assertEquals(9, game.currentLevel);
	}

	@Test
	public void c_theEndShowsItsMessageThenAboutThenTheMainMenuFromWhichNewGamePlays() throws Exception {
		// As if every piece of level 9 were in, with the player on the ground under the goal.
		GameDriver.waitFor("standing", () -> game.playerMode == 0);
		// With every piece counted and the player under the goal, holding 2 completes the level,
		// as it does in level 1.
		game.piecesCollected = game.piecesTotal;
		game.actors[0][1] = game.focusX;
		game.actors[0][10] = game.focusX / 20;
		// 52 / 20 = 2, so the row in [11] matches the height, just as the column in [10] is x /
		// 20.
		game.actors[0][2] = game.actors[0][9] = 52;
		game.actors[0][11] = 2;
		GameDriver.hold(GameDriver.KEY_2, 500);
		GameDriver.waitFor("level complete", () -> game.gameState == 5 && game.showingIntro);
		GameDriver.confirm();
		// Finishing level 9 shows texts[3][2] instead of the next level; confirming it goes on to
		// About.
		GameDriver.waitFor("the final message", () -> game.texts[3][2].equals(game.messageText) && game.introStage == 10);
		GameDriver.confirm();
		GameDriver.waitFor("about at the end", () -> game.showingTextScreen);
		assertEquals("ABOUT", GfxUtil.textLines[0]);
		GameDriver.tap(GameDriver.KEY_5);
		GameDriver.waitFor("the main menu", () -> !game.showingTextScreen && game.inMenu && GfxUtil.menuTable != null);
		GameDriver.assertPaintedWithoutError();
		// After the end, New game plays level 1 instead of the ending once more.
		GameDriver.newGame(game);
		assertEquals(1, game.currentLevel);
		assertFalse(game.showingTextScreen);
	}
}
