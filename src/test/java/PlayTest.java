import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1 played by keys: walking, jumping, firing, pickups, pieces and the goal, death and the
 * free camera.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = GameDriver.startToMenu();
		GameDriver.newGame(game);
	}

	@Test
	public void b_walkingAndJumpingMoveThePlayerAndTheCamera() throws Exception {
		int x = game.actors[0][1];
		GameDriver.hold(GameDriver.KEY_6, 1500);
		assertTrue("walked right", game.actors[0][1] > x + 50);
		assertTrue("the camera follows", game.cameraX > 0);
		int ground = game.actors[0][2];
		GameDriver.press(GameDriver.KEY_2);
		int top = ground;
		for (int i = 0; i < 40; i++, Thread.sleep(25)) {
			top = Math.max(top, game.actors[0][2]);
		}
		GameDriver.release(GameDriver.KEY_2);
		assertTrue("jumped", top > ground + 30);
		GameDriver.waitFor("landing", () -> game.playerMode == 0 && game.actors[0][9] >= 0);
	}

	@Test
	public void c_aShotCostsACoinAndKillsAWalker() throws Exception {
		int[] walker = game.actors[1];
		assertEquals(1, walker[0]);
		// The walker stands still, 92 pixels to the right of the player on the ground, where the shot
		// comes down.
		walker[4] = 0;
		game.actorTimers[1] = Long.MAX_VALUE / 2;
		GameDriver.waitFor("standing", () -> game.playerMode == 0);
		game.actors[0][1] = walker[1] - 92;
		game.actors[0][10] = game.actors[0][1] / 20;
		game.actors[0][2] = game.actors[0][9] = walker[2];
		game.actors[0][11] = walker[11];
		game.actors[0][7] = 1;
		int coins = game.coins;
		GameDriver.tap(GameDriver.KEY_5);
		GameDriver.waitFor("a coin spent", () -> game.coins == coins - 1);
		GameDriver.waitFor("the walker's death", () -> walker[0] == -1, 3000);
	}

	@Test
	public void a_aPickupRaisesTheScore() throws Exception {
		// A type 16 on the ground.
		int[] pickup = null;
		for (SpriteList node = game.mainSprites.next; node != null; node = node.next) {
			if (node.data[0] == 16 && node.data[2] < 80) {
				pickup = node.data;
			}
		}
		int score = game.score;
		GameDriver.waitFor("standing", () -> game.playerMode == 0);
		game.actors[0][1] = pickup[1] - 30;
		game.actors[0][10] = game.actors[0][1] / 20;
		GameDriver.press(GameDriver.KEY_6);
		GameDriver.waitFor("a pickup", () -> game.score > score, 5000);
		GameDriver.release(GameDriver.KEY_6);
		assertEquals("type 16 scores 5", score + 5, game.score);
	}

	@Test
	public void d_theLastPieceAndTheGoalLoadTheNextLevel() throws Exception {
		assertEquals(2, game.piecesTotal);
		// As if the piece on the platform were in; the last one lies on the ground before the goal.
		game.piecesCollected = 1;
		game.actors[0][1] = 37 * 20;
		game.actors[0][10] = 37;
		GameDriver.press(GameDriver.KEY_6);
		GameDriver.waitFor("the last piece", () -> game.piecesCollected == 2, 5000);
		GameDriver.waitFor("the goal", () -> game.actors[0][1] >= game.focusX, 5000);
		GameDriver.release(GameDriver.KEY_6);
		GameDriver.hold(GameDriver.KEY_2, 400);
		GameDriver.waitFor("level complete", () -> game.gameState == 5 && game.showingIntro);
		GameDriver.confirm();
		GameDriver.waitForPlay(game);
		assertEquals(2, game.currentLevel);
		assertEquals(2, game.highestLevel);
	}

	/**
	 * Puts the player, with 1 health, onto the type 5 enemy of level 2 while it is clear of the
	 * heart beside it. The player waits at the start first, where the enemy cannot keep it
	 * invulnerable by touching it again and again.
	 */
	private static void touchTheEnemyWithHealthOne() throws InterruptedException {
		int[] enemy = game.frontSprites.next.data;
		assertEquals(5, enemy[0]);
		GameDriver.waitFor("standing", () -> game.playerMode == 0);
		game.actors[0][1] = 29;
		game.actors[0][10] = 1;
		GameDriver.waitFor("no invulnerability, the enemy clear of the heart",
				() -> game.invulnTimer == 0 && enemy[1] > 80 && enemy[1] < 790, 60000);
		game.actors[0][3] = 1;
		game.actors[0][1] = enemy[1];
	}

	@Test
	public void e_dyingWithALifeLeftRevivesInPlace() throws Exception {
		// As if an extra life had been picked up.
		game.lives = 2;
		touchTheEnemyWithHealthOne();
		GameDriver.waitFor("death", () -> !game.playerAlive);
		assertEquals(1, game.lives);
		GameDriver.waitFor("revival", () -> game.playerAlive && game.gameState == 0, 8000);
		assertTrue("health is full again, less any new hit", game.actors[0][3] >= 80);
	}

	@Test
	public void f_losingAllHealthWithNoLivesLeftEndsInGameOverAndARestart() throws Exception {
		assertEquals(1, game.lives);
		touchTheEnemyWithHealthOne();
		GameDriver.waitFor("death", () -> !game.playerAlive);
		assertEquals(0, game.lives);
		GameDriver.waitFor("game over", () -> game.gameState == 10 && game.introStage == 10, 8000);
		assertEquals(game.texts[3][0], game.messageText);
		GameDriver.confirm();
		GameDriver.waitForPlay(game);
		assertEquals(2, game.currentLevel);
		assertEquals("back at the start", 29, game.actors[0][1]);
		assertEquals(100, game.actors[0][3]);
		assertTrue(game.playerAlive);
	}

	@Test
	public void g_theFreeCameraMovesTheViewButNotThePlayer() throws Exception {
		int x = game.actors[0][1];
		int cameraX = game.cameraX;
		GameDriver.tap(GameDriver.STAR);
		assertTrue(game.freeCam);
		GameDriver.hold(GameDriver.KEY_6, 600);
		assertTrue(game.cameraX > cameraX);
		assertEquals(x, game.actors[0][1]);
		GameDriver.tap(GameDriver.KEY_5);
		assertFalse(game.freeCam);
		GameDriver.assertPaintedWithoutError();
	}

	@Test
	public void h_theRowFollowsThePlayerDownASinkingPlatform() throws Exception {
		game.highestLevel = 3;
		GameDriver.toMainMenu(game);
		GameDriver.tap(GameDriver.KEY_5);
		GameDriver.waitForPlay(game);
		int[] platform = null;
		for (SpriteList node = game.mainSprites.next; node != null; node = node.next) {
			if (node.data[0] == 32) {
				platform = node.data;
			}
		}
		// Dropped just above the type 32 platform of level 3, which sinks 20 pixels under the player.
		game.actors[0][1] = platform[1] + 10;
		game.actors[0][10] = game.actors[0][1] / 20;
		game.actors[0][2] = platform[2] + 40;
		game.actors[0][11] = game.actors[0][2] / 20;
		game.actors[0][8] = -1;
		game.actors[0][9] = -1;
		final int[] sinking = platform;
		GameDriver.waitFor("the platform to sink", () -> game.grabbedSprite != null && sinking[9] >= sinking[8]);
		Thread.sleep(200);
		assertEquals(game.actors[0][2] / 20, game.actors[0][11]);
	}
}
