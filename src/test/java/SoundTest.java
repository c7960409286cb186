/*
 * Checks that a SoundPlayer exists only while sound is on. There is none after a sound-off start,
 * there are menu music and the pause menu's effect once sound is switched on, and there is none
 * again after quitting.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SoundTest {

	@Test
	public void soundOffPlaysNothingAndSoundOnReachesPlayers() throws Exception {
		GameCanvas game = GameDriver.startToMenu();
		GameDriver.newGame(game);
		assertNull("with sound off no player is made", SoundPlayer.instance);

		GameDriver.pause(game);
		GameDriver.tap(GameDriver.KEY_8);
		GameDriver.tap(GameDriver.KEY_6);
		// In the pause menu, 8 then 6 flips sound from off to on; row 5 returns to the main menu.
		GameDriver.choose(5);
		GameDriver.waitFor("the main menu", () -> game.inMenu && GfxUtil.menuTable != null);
		assertNotNull("the menu music", SoundPlayer.instance.players[GameCanvas.musicTrack]);
		assertSame(SoundPlayer.instance.players[GameCanvas.musicTrack], SoundPlayer.instance.current);
		assertNotNull("the pause menu's closing effect", SoundPlayer.instance.players[3]);

		GameDriver.choose(13);
		GameDriver.waitFor("the end of the game thread", () -> !game.gameThread.isAlive());
		assertNull("quitting releases the players", SoundPlayer.instance);
	}
}
