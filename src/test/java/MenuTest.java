/*
 * Drives one running game through the main menu and the pause menu with simulated keys, checking
 * game fields after each step. The tests share one static game and run in name order, so each
 * starts where the previous one left it: options and help, a new game, Continue and Select level,
 * the pause choices, and last of all quitting, which ends the MIDlet and so has to come last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main menu "dm" and the pause menu, on one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	/**
	 * Started once for the whole class; every test reads it and changes it.
	 */
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = GameDriver.startToMenu();
	}

	@Test
	public void a_optionsChangedInTheMenuReachTheGame() throws Exception {
		assertEquals("Continue is off at level 1", 0, GfxUtil.menuTable[8][2]);
		// Row 7 opens the options, the taps below change them, and POUND leaves. The resulting
		// flags are checked only once help is showing.
		GameDriver.choose(7);
		GameDriver.tap(GameDriver.KEY_6);
		GameDriver.tap(GameDriver.KEY_8);
		GameDriver.tap(GameDriver.KEY_4);
		GameDriver.tap(GameDriver.KEY_8);
		GameDriver.tap(GameDriver.KEY_4);
		GameDriver.tap(GameDriver.POUND);
		GameDriver.choose(11);
		GameDriver.waitFor("help", () -> game.showingTextScreen);
		assertTrue(GameCanvas.soundOn);
		assertFalse(game.vibrationOn);
		assertEquals(2, game.graphicsQuality);
		GameDriver.tap(GameDriver.KEY_5);
		GameDriver.waitFor("the menu again", () -> !game.showingTextScreen);
	}

	@Test
	public void b_newGameStartsLevelOne() throws Exception {
		GameDriver.tap(GameDriver.KEY_2);
		GameDriver.tap(GameDriver.KEY_2);
		GameDriver.newGame(game);
		assertEquals(1, game.currentLevel);
		assertEquals("Level 1", GfxUtil.barText);
	}

	@Test
	public void c_continueAndLevelSelectFollowTheHighestLevel() throws Exception {
		// Set directly to fake progress; the menu that toMainMenu reaches reads it.
		game.highestLevel = 3;
		GameDriver.toMainMenu(game);
		assertEquals("the cursor starts on Continue", 8, GameDriver.currentRow());
		assertEquals("three levels listed", 3, GfxUtil.menuTable[3][2]);
		GameDriver.tap(GameDriver.KEY_5);
		GameDriver.waitForPlay(game);
		assertEquals(3, game.currentLevel);

		GameDriver.toMainMenu(game);
		GameDriver.tap(GameDriver.KEY_2);
		GameDriver.choose(9);
		assertEquals("Play starts on Select level", 3, GameDriver.currentRow());
		GameDriver.tap(GameDriver.KEY_5);
		for (int i = 0; i < 4; i++) {
			GameDriver.tap(GameDriver.KEY_8);
		}
		// Four steps through only three listed entries have to wrap; the assertion pins the cursor
		// on row 17, which is level 2.
		assertEquals("level 4 is not listed, so the cursor wraps to level 2", 17, GameDriver.currentRow());
		GameDriver.tap(GameDriver.KEY_5);
		GameDriver.waitForPlay(game);
		assertEquals(2, game.currentLevel);
	}

	@Test
	public void d_pauseChoicesResumeRestartAndSetSound() throws Exception {
		// Walking first moves the player off its start position, so a resume and a restart can be
		// told apart.
		GameDriver.hold(GameDriver.KEY_6, 800);
		int walked = game.actors[0][1];
		GameDriver.pause(game);
		assertFalse(game.gameLoopActive);
		GameDriver.choose(1);
		GameDriver.waitForPlay(game);
		assertEquals("resume keeps the place", walked, game.actors[0][1]);

		GameDriver.pause(game);
		// In the pause menu, 8 then 6 changes the sound option; the first test turned sound on, so
		// this turns it off.
		GameDriver.tap(GameDriver.KEY_8);
		GameDriver.tap(GameDriver.KEY_6);
		GameDriver.choose(2);
		GameDriver.waitForPlay(game);
		assertFalse("the sound option turned sound off", GameCanvas.soundOn);
		assertEquals("restart puts the player back at the start", 29, game.actors[0][1]);
		// A restart shows this loading text instead of the level bar.
		assertEquals(game.texts[0][5], GfxUtil.loadingText);
	}

	@Test
	public void e_quitFromThePauseMenuEndsTheMidlet() throws Exception {
		GameDriver.pause(game);
		// Row 6 quits; the game thread and the MIDlet do not come back, which is why this test
		// sorts last.
		GameDriver.choose(6);
		GameDriver.waitFor("the end of the game thread", () -> !game.gameThread.isAlive());
		GameDriver.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.midlet);
		GameDriver.assertPaintedWithoutError();
	}
}
