import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It makes the one GameCanvas, whose own thread runs the game.
 */
public final class GameMidlet extends MIDlet {

	static GameMidlet midlet;

	static GameCanvas app;

	protected final void startApp() {
		// A resume after pauseApp keeps the canvas and its thread.
		if (midlet != this) {
			midlet = this;
			app = new GameCanvas();
			app.initScreen();
		}
	}

	protected final void pauseApp() {
		GameCanvas.stopSound();
	}

	protected final void destroyApp(boolean unconditional) {
	}

	public static final void exit() {
		midlet.notifyDestroyed();
	}
}
