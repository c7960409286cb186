/*
 * Runs the game twice against a file-backed record store: the first run changes options, fakes
 * progress and quits, and the second must read all of it back. It then checks that the furthest
 * level loads with the level bar and the saved score and lives, while a restart shows only the
 * loading text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Settings and progress in the record store "OPT", kept on disk between two runs.
 */
public class SettingsTest {

	@Test
	public void settingsWrittenInOneRunComeBackInTheNextAndLevelsLoadBehindTheirScreens() throws Exception {
		// A fresh temporary home gives the file store no earlier data, so every value read in the
		// second run comes from the first.
		System.setProperty("user.home", Files.createTempDirectory("rms").toString());
		GameCanvas first = GameDriver.startToMenu("--rms", "file");
		GameDriver.choose(7);
		GameDriver.tap(GameDriver.KEY_6);
		GameDriver.tap(GameDriver.KEY_8);
		GameDriver.tap(GameDriver.KEY_6);
		GameDriver.tap(GameDriver.KEY_8);
		GameDriver.tap(GameDriver.KEY_4);
		GameDriver.tap(GameDriver.KEY_4);
		GameDriver.tap(GameDriver.POUND);
		// Progress as if level 4 had been reached with 1234 points and 3 lives.
		first.highestLevel = 4;
		first.bestScore = 1234;
		first.maxLives = 3;
		// Row 13 ends the run; the wait lets the first game finish before the second one starts.
		GameDriver.choose(13);
		GameDriver.waitFor("the end of the first run", () -> !first.gameThread.isAlive());

		// The stored values are checked right after start, before soundOffToMenu answers the
		// prompt.
		GameCanvas second = GameDriver.start("--rms", "file");
		assertNotSame(first, second);
		assertTrue(GameCanvas.soundOn);
		assertFalse(second.vibrationOn);
		assertEquals(1, second.graphicsQuality);
		assertEquals(4, second.highestLevel);
		assertEquals(1234, second.bestScore);
		assertEquals(3, second.maxLives);

		// A full load shows the bar, a restart its text.
		GameDriver.soundOffToMenu(second);
		GameDriver.tap(GameDriver.KEY_5);
		GameDriver.waitForPlay(second);
		assertEquals("Level 4", GfxUtil.barText);
		assertTrue(GfxUtil.barDone > 300);
		assertEquals("saved progress comes back on the furthest level", 1234, second.score);
		assertEquals(3, second.lives);
		GameDriver.pause(second);
		GameDriver.choose(2);
		GameDriver.waitForPlay(second);
		assertEquals(second.texts[0][5], GfxUtil.loadingText);
		GameDriver.assertPaintedWithoutError();
	}
}
