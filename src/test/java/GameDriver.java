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
	 * Answers the sound prompt with 6 (sound off) and waits for the main menu.
	 */
	static GameCanvas startToMenu() throws Exception {
		GameCanvas game = start();
		tap(54);
		waitFor("the main menu", () -> GfxUtil.menuTable != null && game.inMenu && !game.showingTextScreen);
		return game;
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
