import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator headless, as the start command does, and sends it keys
 * through the emulator's display.
 */
final class GameDriver {

	interface Condition {
		boolean holds();
	}

	static final ByteArrayOutputStream output = new ByteArrayOutputStream();

	/**
	 * Starts the MIDlet and waits for the sound prompt.
	 */
	static GameCanvas start(String... options) throws Exception {
		PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				output.write(b);
				out.write(b);
			}
		}, true));
		String[] args = new String[options.length + 3];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "--appclassloader";
		args[options.length + 1] = "system";
		args[options.length + 2] = "GameMidlet";
		Headless.main(args);
		waitFor("the sound prompt", () -> GameMidlet.app != null && GameMidlet.app.showingIntro
				&& GameMidlet.app.introStage >= 2 && GameMidlet.app.introStage <= 3);
		return GameMidlet.app;
	}

	/**
	 * Starts the MIDlet and answers the sound prompt.
	 */
	static GameCanvas startToMenu(String... options) throws Exception {
		GameCanvas game = start(options);
		soundOffToMenu(game);
		return game;
	}

	/**
	 * Answers the sound prompt with 6 (sound off) and waits for the main menu.
	 */
	static void soundOffToMenu(GameCanvas game) throws InterruptedException {
		tap(KEY_6);
		waitFor("the main menu", () -> GfxUtil.menuTable != null && game.inMenu && !game.showingTextScreen);
	}

	static final int KEY_2 = 50;

	static final int KEY_4 = 52;

	static final int KEY_5 = 53;

	static final int KEY_6 = 54;

	static final int KEY_8 = 56;

	static final int STAR = 42;

	static final int POUND = 35;

	/**
	 * Moves the open menu's cursor down to the entry for table row, then chooses it.
	 */
	static void choose(int row) throws InterruptedException {
		for (int i = 0; i < 12 && currentRow() != row; i++) {
			tap(KEY_8);
		}
		if (currentRow() != row) {
			fail("no entry for menu row " + row);
		}
		tap(KEY_5);
	}

	static int currentRow() {
		byte[] list = GfxUtil.menuTable[GfxUtil.menuPath[GfxUtil.menuDepth]];
		return list[4 + list[3]];
	}

	/**
	 * Chooses Play, then New game, and waits for level 1.
	 */
	static void newGame(GameCanvas game) throws InterruptedException {
		choose(9);
		choose(14);
		waitForPlay(game);
	}

	/**
	 * Waits until the game loop runs a level in play.
	 */
	static void waitForPlay(GameCanvas game) throws InterruptedException {
		waitFor("play", () -> game.gameLoopActive && !game.loadingScreen && game.gameState == 0 && !game.inMenu
				&& game.actors != null);
		Thread.sleep(300);
	}

	/**
	 * Pauses the game with #.
	 */
	static void pause(GameCanvas game) throws InterruptedException {
		tap(POUND);
		waitFor("the pause menu", () -> game.paused && GfxUtil.menuTable != null);
	}

	/**
	 * Leaves play for the main menu through the pause menu.
	 */
	static void toMainMenu(GameCanvas game) throws InterruptedException {
		pause(game);
		choose(5);
		waitFor("the main menu", () -> game.inMenu && GfxUtil.menuTable != null);
	}

	static void press(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
	}

	static void release(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
	}

	static void tap(int code) throws InterruptedException {
		press(code);
		Thread.sleep(100);
		release(code);
		Thread.sleep(200);
	}

	/**
	 * Answers a message screen with 5, once its wait for a key has begun; the game clears keys
	 * that come before.
	 */
	static void confirm() throws InterruptedException {
		Thread.sleep(400);
		tap(KEY_5);
	}

	/**
	 * Holds a key for ms milliseconds.
	 */
	static void hold(int code, long ms) throws InterruptedException {
		press(code);
		Thread.sleep(ms);
		release(code);
		Thread.sleep(100);
	}

	static void waitFor(String what, Condition condition) throws InterruptedException {
		waitFor(what, condition, 20000);
	}

	static void waitFor(String what, Condition condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/**
	 * GameCanvas.paint reports any exception as "Paint Error".
	 */
	static void assertPaintedWithoutError() {
		assertFalse(output.toString(), output.toString().contains("Paint Error"));
	}
}
