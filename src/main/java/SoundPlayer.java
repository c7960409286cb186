import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sounds /s0.mid to /s14.mid through MMAPI, one at a time: effects 0 to 13 and the
 * looping menu music (GameCanvas.musicTrack). Vibration goes through Display.
 */
public final class SoundPlayer {

	static SoundPlayer instance;

	/**
	 * One player per sound, made on first use; null where the sound could not be made.
	 */
	Player[] players = new Player[GameCanvas.musicTrack + 1];

	Player current;

	GameCanvas app;

	public static final void init(GameCanvas app) {
		instance = new SoundPlayer();
		instance.app = app;
	}

	public static final void play(int sound) {
		SoundPlayer self = instance;
		stop();
		try {
			Player player = self.players[sound];
			if (player == null) {
				InputStream in = self.app.getClass().getResourceAsStream("/s" + sound + ".mid");
				player = Manager.createPlayer(in, "audio/midi");
				// Music loops until another sound or stop() ends it.
				player.setLoopCount(sound == GameCanvas.musicTrack ? -1 : 1);
				player.realize();
				self.players[sound] = player;
			}
			self.current = player;
			player.setMediaTime(0L);
			player.start();
		} catch (Throwable e) {
			// A phone or machine without audio plays nothing and the game goes on.
		}
	}

	public static final void stop() {
		SoundPlayer self = instance;
		if (self != null && self.current != null) {
			try {
				self.current.stop();
			} catch (Throwable e) {
			}
			self.current = null;
		}
	}

	public static final void release() {
		SoundPlayer self = instance;
		if (self != null) {
			stop();
			for (int i = 0; i < self.players.length; i++) {
				if (self.players[i] != null) {
					self.players[i].close();
					self.players[i] = null;
				}
			}
			instance = null;
		}
	}

	public static final void vibrate() {
		Display.getDisplay(GameMidlet.midlet).vibrate(200);
	}
}
