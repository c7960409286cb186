/*
 * Runs a tile-based scrolling platform game on a MIDP canvas. One game thread, started by
 * initScreen, plays the intro, the main and pause menus, and a fixed-delay game loop; the key
 * callbacks on the UI thread only record the last key in shared fields, which the game thread then
 * reads. A level is built from resources into a tile map, sprite frame tables and actor records.
 * Each tick, updateGame moves the player, the entities and the particles, and paint draws the map,
 * actors, effects and HUD relative to the camera. World y grows upward and is flipped to screen y
 * when drawn. releaseLevel drops a level's data before the menu or the next level is built.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends BaseCanvas implements Runnable {

	/**
	 * Fill colours for the health gauge. drawGaugeColumn reads exactly four entries, one per shade
	 * band, so the array must keep four values.
	 */
	static final int[] healthColors;

	/**
	 * Colours for the gauge's empty background, drawn over the whole span before the fill. The
	 * same four-entry rule as healthColors applies.
	 */
	static final int[] gaugeColors;

	/**
	 * Score for each pickup. Entries 0 and 1 go to types 16 and 17, entries 2 to 4 to the three
	 * type-18 variants chosen by data[15], and entry 5 to type 21.
	 */
	static final int[] pickupValues = { 5, 1, 30, 20, 10, 25 };

	/**
	 * Remaining upward boost. handleJump sets it to 25 minus the launch speed, then spends it to
	 * hold the rise speed at 4 while jump stays pressed. Platforms load it from their own
	 * definitions when the player lands on them.
	 */
	int jumpPower;

	/**
	 * Ammunition for thrown projectiles, capped at 99 by addCoins. Each throw costs one, and
	 * processKey only starts a throw while the count is above zero.
	 */
	byte coins;

	/**
	 * Blink countdown. The HUD hides the coin count on odd values, so a value of 10 gives five
	 * hidden frames over ten ticks.
	 */
	byte coinBlink;

	String coinText;

	// Animation table: rows 0-6 hold sprite frames per layer, row 7 the frame height.
	short[][] frameLayers;

	/**
	 * The four arrow flags point toward the exit when it is off screen. updatePlayer clears and
	 * recomputes them every tick, but only after all pieces are collected.
	 */
	boolean arrowDown;

	/**
	 * Flips between 0 and 1 each tick, so the arrows shift one pixel back and forth.
	 */
	byte arrowPhase;

	boolean arrowLeft;

	boolean arrowRight;

	boolean arrowUp;

	/**
	 * Parallax offset of the background image. It is recomputed whenever the camera moves, so the
	 * image scrolls more slowly than the tiles.
	 */
	int bgOffsetX;

	int bgOffsetY;

	Image background;

	/**
	 * Packed RGB colour built from level bytes 3 to 5. It fills the screen behind everything, and
	 * it backs opaque tiles at low graphics quality.
	 */
	int skyColor;

	/**
	 * Ticks left in the current bubble burst. A new burst of 10 ticks starts every 3 seconds,
	 * timed by nextBubbleTime.
	 */
	byte bubbleTimer;

	long nextBubbleTime;

	/**
	 * Set by the duck key and cleared on any key release. While it is set, scrollCamera uses
	 * cameraBottomMargin instead of cameraTopMargin, which puts the player higher on screen so
	 * more lies below.
	 */
	boolean ducking;

	/**
	 * Six bytes per tile: sheet x, sheet y, width, height, then draw offsets x and y.
	 * loadTileImages rewrites the high bits of the first two bytes as it passes through the
	 * sheets.
	 */
	byte[] tileSheetBytes;

	/**
	 * Set once the scene under the pause menu has been painted. From then on paint only draws the
	 * menu over it.
	 */
	boolean pauseDrawn;

	int menuHeight;

	/**
	 * Pause menu table passed to GfxUtil.openMenu. runPauseMenu writes the vibration and sound
	 * settings into rows 3 and 4 before opening it and reads them back afterwards.
	 */
	byte[][] menuItems;

	int menuWidth;

	int menuX;

	int menuY;

	boolean paused;

	/**
	 * Frame table indexed by frame id. Rows 0 and 1 are the sheet x and y, rows 2 and 3 the width
	 * and height, and rows 4 and 5 the draw offsets. Row 5 also serves as a layer's height in
	 * loadFrameLayers.
	 */
	byte[][] spriteFrames;

	/**
	 * The spriteImages entry that each frame is cut from.
	 */
	byte[] spriteImageIndex;

	boolean exitRequested;

	/**
	 * Actor records of 18 ints: 0 type (-1 when free), 1-2 world x and y, 3 health, 4 walk flag, 5
	 * motion-table position, 7 facing, 8 vertical speed or step, 9 ground y (-1 when airborne, a
	 * step counter for list enemies), 10-11 tile column and row, 12-17 animation. Slot 0 is the
	 * player and slots 1-24 hold type-1 walkers.
	 */
	int[][] actors;

	/**
	 * Chain holding every spawned type that is not a walker or a list enemy: pickups, platforms,
	 * bubbles, vents and hazards. updateEntities removes a node by unlinking it from its
	 * predecessor.
	 */
	SpriteList mainSprites = new SpriteList(null);

	/**
	 * Enemy types 2 to 7 and 15. These are checked for contact with the player and can be hit by
	 * projectiles.
	 */
	SpriteList frontSprites;

	/**
	 * Types 8 to 10. They are moved by moveEnemy and drawn before the tiles, and nothing checks
	 * them for contact with the player.
	 */
	SpriteList backSprites = new SpriteList(null);

	/**
	 * Per-slot timers in milliseconds. Walkers use theirs to switch between walking and resting,
	 * and slot 0 holds the time of the player's last throw.
	 */
	long[] actorTimers;

	/**
	 * Reach of the activity area around the player's box. List entities and walkers farther away
	 * than this are not updated (type 11 works the other way round).
	 */
	int screenWidth;

	int screenHeight;

	/**
	 * Per-type tuning rows: 0 horizontal speed, 1 vertical step, 3 full health, 4-7 left, right,
	 * top and bottom extents, 8 contact damage, 9 motion table (-1 for none, above 255 for a
	 * looping table), 10 jump speed or vertical delay, 11 gravity. Several types share one array,
	 * so writing one entry changes all of them.
	 */
	int[][] actorDefs;

	/**
	 * 0 is normal play. The other values are 1 reload, 2 death, 3 next level, 4 ending, 5 level
	 * complete and 10 message box; updateGame runs a non-zero state once stateTimer has counted
	 * down to 0.
	 */
	int gameState;

	int stateTimer;

	/**
	 * State entered after the message box of state 10 is dismissed.
	 */
	int nextState;

	/**
	 * World position of the exit actor (type 14), used to point the off-screen arrows.
	 */
	int focusX;

	int focusY;

	/**
	 * 100 particle slots of 18 ints: 0 type or -1, 1-2 position, 3-4 velocity, 5-6 last tile
	 * column and row, 12 colour or size. effectIndex is the ring cursor that spawnEffect advances.
	 */
	int[][] effectList;

	byte effectIndex;

	boolean gameLoopActive;

	/**
	 * Cheat flags read back from the text screen in runMainMenu: no loss of lives, all levels
	 * unlocked, and free camera at the start of a level.
	 */
	boolean infiniteLives;

	boolean allLevelsUnlocked;

	boolean freeCamDefault;

	int canvasHeight;

	int centerY;

	/**
	 * Pixels at the top of the health gauge left unfilled. changeHealth recomputes it on every
	 * call.
	 */
	int healthBarY;

	/**
	 * Gauge height in pixels: slotHeight minus 11, which is 25.
	 */
	int healthBarSpan;

	/**
	 * Blink countdown for the health bar, set to 5 on every heal and every accepted hit.
	 */
	int hurtBlink;

	int lowHealthFrame;

	int hudHeight;

	int coinPanelWidth;

	int livesPanelWidth;

	int scorePanelWidth;

	/**
	 * Speed of the piece panel. A positive value slides it up and a negative one down, and
	 * updateGame halves it every tick until it reaches 0.
	 */
	int slotsVelocity;

	int slotHeight;

	int slotWidth;

	int slotHalfWidth;

	int slotsX;

	int slotsY;

	int messageColor;

	int messageHeight;

	String messageText;

	int messageWidth;

	int messageX;

	/**
	 * Latest key code. keyPressed writes it on the UI thread and the game thread reads and clears
	 * it; 0 means no key.
	 */
	int lastKey;

	/**
	 * True once processKey has acted on lastKey. A key released before that sets keyReleasedFlag
	 * instead, so even a short tap is handled for one tick before run clears it.
	 */
	boolean keyProcessed;

	boolean keyReleasedFlag;

	/**
	 * Sound ids at or above this value are music; playSound refuses them when they are requested
	 * as effects.
	 */
	static int musicTrack = 14;

	byte currentLevel;

	byte highestLevel;

	String livesText;

	/**
	 * maxLives is the life count carried into the highest level reached and is saved with the
	 * settings. moveActor also lowers it by one, down to 1, when the player falls off the map.
	 */
	byte lives;

	byte maxLives;

	byte livesBlink;

	/**
	 * While set, key events and painting go to GfxUtil's text screen.
	 */
	boolean showingTextScreen;

	/**
	 * False during the death sequence. changeHealth then ignores every change, and updateGame
	 * stops updating entities.
	 */
	boolean playerAlive;

	/**
	 * Level record of 1644 bytes: bytes 0-1 the map size, 2 the background, 3-5 the sky colour,
	 * 9-10 the player start, 244 actor entries of 3 bytes from offset 12, and 300 tile blocks of 3
	 * bytes from offset 744. It is kept only while loading.
	 */
	byte[] levelData;

	Image splashImage;

	boolean loadingScreen;

	boolean showingIntro;

	/**
	 * Chooses what paint shows while showingIntro is set: 0 splash, 1 sliding logo, 2-3 start
	 * prompt, 7-9 growing message box, 10 message over a line pattern, 11 finish scene.
	 */
	byte introStage;

	int slideX;

	int slideY;

	/**
	 * Set when the total heap is under 250000 bytes; the menu background then shows no fire
	 * sprites.
	 */
	boolean lowMemory;

	/**
	 * Tile ids indexed [row][column], with row 0 at the bottom of the world; 0 means empty.
	 */
	short[][] tileMap;

	int worldHeight;

	int mapRows;

	int mapCols;

	/**
	 * First visible column and row. lastCol and lastRow are one past the last drawn and reach two
	 * tiles beyond the visible count, so partly visible tiles are covered.
	 */
	int scrollCol;

	int scrollRow;

	int worldWidth;

	int cameraX;

	/**
	 * Screen position of the first drawn tile column and row, so tiles sit at the right pixel
	 * offset as the camera scrolls.
	 */
	int tileOffsetX;

	int cameraY;

	int tileOffsetY;

	int lastRow;

	int lastCol;

	boolean inMenu;

	byte[][] mainMenuTable;

	int menuBoxWidth;

	int menuBoxX;

	/**
	 * Horizontal offsets of the three menu background strips, each kept within one parallaxWidth
	 * by wrapping.
	 */
	int[] parallaxOffsets;

	int bgStripHeight;

	Image parallaxImage;

	int parallaxWidth;

	String scoreText;

	int score;

	int bestScore;

	byte scoreBlink;

	/**
	 * Loading-only tables: which sprite images are needed, which of them need mirrored copies, and
	 * which tiles must be cut. All three are dropped once loading ends.
	 */
	boolean[] flippedTypes;

	boolean[] usedTiles;

	boolean[] spawnedTypes;

	/**
	 * Distance the camera keeps between the player and the view's left edge while the player faces
	 * right. rightLimit applies while facing left, so more of the way ahead stays visible.
	 */
	int leftLimit;

	int rightLimit;

	/**
	 * Height of the player above the view's bottom edge that the camera keeps, normally and while
	 * ducking.
	 */
	int cameraTopMargin;

	int cameraBottomMargin;

	/**
	 * Ticks of invulnerability after a hit; the player blinks while it counts down.
	 */
	byte invulnTimer;

	Image frameImage;

	Image logoImage;

	/**
	 * Ranges from 0 to 3. Sparks appear only at 1 and 3, background images load from 2 up, and
	 * tiles are cut opaque at 0 and 1.
	 */
	byte graphicsQuality;

	boolean freeCam;

	boolean playerVisible;

	boolean showStats;

	long mathTime;

	long paintTime;

	long frameDelay;

	/**
	 * Horizontal slide applied each time the player lands on a stair tile: 2 for tiles 88-95 and
	 * -2 for tiles 96-105.
	 */
	int stairStep;

	/**
	 * Per-tile draw offsets. For composite tiles the two bytes instead hold the ids of the two
	 * part tiles.
	 */
	byte[] tileOffsetsX;

	byte[] tileOffsetsY;

	static boolean soundOn;

	Image tileSheet;

	Image[] tileImages;

	int visibleRows;

	int visibleCols;

	/**
	 * 0 standing on ground or a platform, 1 jumping, 2 falling.
	 */
	byte playerMode;

	/**
	 * The platform node the player stands on, or null.
	 */
	SpriteList grabbedSprite;

	String[][] texts;

	/**
	 * Piece variants shown in the panels, in collection order.
	 */
	byte[] slotValues;

	byte piecesTotal;

	byte piecesCollected;

	/**
	 * Number of panels that fit across the screen; slotIndex is the next panel to fill.
	 */
	byte slotCount;

	byte slotIndex;

	/**
	 * Blink countdown for the newest piece panel.
	 */
	byte slotFlash;

	long nextSlotTime;

	Thread gameThread;

	long lastTickTime;

	/**
	 * Motion tables of dx, dy pairs, stepped through by applyActorMotion.
	 */
	byte[][] actorMoves;

	/**
	 * 17 sprite images, with their mirrored copies 17 slots up.
	 */
	Image[] spriteImages;

	boolean vibrationOn;

	/**
	 * One row per effect type; entries 0 and 1 scale the x and y speed. Row 0 also holds the
	 * projectile damage (2), the throw cooldown in milliseconds (6) and the starting coins (7).
	 * Rows 2 to 5 share one array.
	 */
	int[][] effectDefs;

	int canvasWidth;

	int centerX;

	static {
		healthColors = new int[] { 34274, 4633599, 22964, 13101311 };
		gaugeColors = new int[] { 9013899, 13027530, 6711401, 15658992 };
	}

	/**
	 * Sets defaults only. The thread is created here but started by initScreen once the canvas
	 * knows its size, and frameDelay of 80 ms is the tick length passed to waitFrame.
	 */
	public GameCanvas() {
		frontSprites = new SpriteList(null);
		introStage = 12;
		frameDelay = 80L;
		arrowPhase = 1;
		showingIntro = true;
		infiniteLives = false;
		allLevelsUnlocked = false;
		freeCamDefault = false;
		graphicsQuality = 3;
		menuItems = new byte[][] { { 0, -1, 6, 0, 1, 4, 3, 2, 5, 6 }, { 1, 3, 1 }, { 1, 4, 1 },
				{ 2, 2, 0, 1, 8, 9 }, { 2, 2, 0, 1, 6, 7 }, { 1, 5, 1 }, { 1, 2, 1 } };
		lastKey = 0;
		stairStep = 0;
		lastTickTime = System.currentTimeMillis();
		gameThread = new Thread(this);
	}

	/**
	 * Advances the player's animation for one tick and returns whether moveActor should run this
	 * tick. It returns false only while a walk is being stopped, so the walk's last frame shows
	 * before the player idles.
	 */
	private final boolean updatePlayer() {
		int[] player = actors[0];
		int anim = player[12];
		int lastFrame = player[14];
		int frame = player[15];

		// While invulnerable, visibility flips each tick, which makes the player blink for the 30
		// ticks set by changeHealth.
		if (invulnTimer > 0) {
			invulnTimer--;
			playerVisible = !playerVisible;
		} else {
			playerVisible = true;
		}

		if (bubbleTimer > 0) {
			bubbleTimer--;
			// Bubbles rise from the top of the player's box, whose height drawAnimated refreshes
			// from the current frame.
			spawnEffect(3, player[1] - 1 + GfxUtil.randomBits(2), player[2] + actorDefs[0][6], 0, 5,
					2 + GfxUtil.randomBits(2));
		} else if (nextBubbleTime < System.currentTimeMillis()) {
			nextBubbleTime = System.currentTimeMillis() + 3000L;
			bubbleTimer = 10;
		}

		arrowDown = false;
		arrowUp = false;
		arrowRight = false;
		arrowLeft = false;

		// Arrows show only once every piece is collected, pointing the way the exit lies outside
		// the view.
		if (piecesCollected == piecesTotal) {
			arrowPhase = (byte) (1 - arrowPhase);
			if (focusX < cameraX) {
				arrowLeft = true;
			} else if (focusX > cameraX + canvasWidth) {
				arrowRight = true;
			}

			if (focusY < cameraY) {
				arrowDown = true;
			} else if (focusY > cameraY + canvasHeight) {
				arrowUp = true;
			}
		}

		switch (anim) {
		case 1:
			// A walk with no key held on the ground first jumps to the cycle's last frame, lets
			// that frame run for its delay, and then switches to idle.
			if (lastKey == 0 && playerMode == 0) {
				if (frame < lastFrame) {
					player[15] = lastFrame;
					return false;
				}
				if (frame != lastFrame || player[17] != player[16]) {
					changeState(player, 1);
					return false;
				}
				setActorAnim(player, 0, 0);
			}
			return true;
		case 2:
			// The projectile is released on the first tick of the second-to-last throw frame,
			// costing one coin; it flies in the facing direction.
			if (player[15] == player[14] - 1 && player[17] == 0) {
				spawnEffect(0, player[1], player[2] + 20, player[7], 1, 0);
				addCoins(-1);
				playSoundEffect(4);
			}
			if (!changeState(player, 2)) {
				setActorAnim(player, 0, 0);
			}
			break;
		case 3:
			if (!changeState(player, 3)) {
				setActorAnim(player, 3, 0);
			}
			break;
		// Once the hurt animation ends, the player idles if standing; otherwise the player falls
		// with no ground set.
		case 4:
			if (!changeState(player, 4)) {
				if (playerMode == 0) {
					setActorAnim(player, 0, 0);
					break;
				}
				playerMode = 2;
				player[9] = -1;
				setActorAnim(player, 3, 0);
			}
			break;
		case 5:
			// A jump animation ends when a fall has started in mode 2, or in mode 1 when the jump
			// key is no longer held past the first two frames; jumpPower is dropped either way.
			if (playerMode == 2 && player[8] < 0
					|| playerMode == 1 && lastKey != -59 && lastKey != KEY_NUM2 && player[15] > player[13] + 1) {
				setActorAnim(player, 3, 0);
				jumpPower = 0;
				break;
			}
			if (!changeState(player, 5)) {
				setActorAnim(player, 5, 0);
			}
			break;
		// The duck frame holds only while ducking is set, which any key release clears.
		case 6:
			if (!ducking) {
				setActorAnim(player, 0, 0);
			}
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Reads a byte as 0 to 255; for example -1 gives 255.
	 */
	private static int toUnsigned(byte b) {
		if (b >= 0) {
			return b;
		}
		return 256 + b;
	}

	/**
	 * Moves the camera by at most stepX and stepY toward where the player should sit, clamps it to
	 * the world, and rebuilds the tile window if it moved. Returns true when the camera did not
	 * move. Callers pass the world size as steps to snap at once.
	 */
	private final boolean scrollCamera(int stepX, int stepY) {
		boolean updated = true;
		int prevCameraY = this.cameraY;
		int prevCameraX = this.cameraX;
		int targetY = ducking ? cameraBottomMargin : cameraTopMargin;
		int dy = actors[0][2] - this.cameraY;
		int dx = actors[0][1] - this.cameraX;
		// dy is the player's height above the view's bottom edge. With dy 50, targetY 36 and stepY
		// 10, the camera rises by 10; with dy 40 it rises only the 4 still missing.
		if (dy >= targetY) {
			if (dy - targetY > stepY) {
				this.cameraY += stepY;
			} else {
				this.cameraY += dy - targetY;
			}
		} else if (targetY - dy > stepY) {
			this.cameraY -= stepY;
		} else {
			this.cameraY -= targetY - dy;
		}

		// Facing right keeps the player leftLimit from the left edge, and facing left keeps the
		// player at rightLimit, so the view always leads in the facing direction.
		if (actors[0][7] > 0) {
			if (dx <= leftLimit) {
				if (leftLimit - dx > stepX) {
					this.cameraX -= stepX;
				} else {
					this.cameraX -= leftLimit - dx;
				}
			} else if (dx - leftLimit > stepX) {
				this.cameraX += stepX;
			} else {
				this.cameraX += dx - leftLimit;
			}
		} else if (dx >= rightLimit) {
			if (dx - rightLimit > stepX) {
				this.cameraX += stepX;
			} else {
				this.cameraX += dx - rightLimit;
			}
		} else if (rightLimit - dx > stepX) {
			this.cameraX -= stepX;
		} else {
			this.cameraX -= rightLimit - dx;
		}

		// The clamps run after the follow step, so near the world's edges the player may sit
		// anywhere on screen.
		if (this.cameraX + canvasWidth >= worldWidth) {
			this.cameraX = worldWidth - canvasWidth;
		}

		if (this.cameraX < 0) {
			this.cameraX = 0;
		}

		if (this.cameraY + canvasHeight >= worldHeight) {
			this.cameraY = worldHeight - canvasHeight;
		}

		if (this.cameraY < 0) {
			this.cameraY = 0;
		}

		if (prevCameraX != this.cameraX) {
			// The tile window is recomputed only when the camera actually moved; this is also why
			// initLevel sets the camera to -1 first.
			scrollCol = this.cameraX / 20;
			lastCol = scrollCol + visibleCols + 2;
			if (lastCol > mapCols) {
				lastCol = mapCols;
			}

			tileOffsetX = scrollCol * 20 - this.cameraX;
			if (background != null) {
				// Maps camera x from 0..worldWidth-canvasWidth onto 0..imageWidth-canvasWidth. For
				// example, a 300 px image, a 176 px canvas, an 800 px world and camera 312 give
				// 312*124/624 = 62.
				bgOffsetX = this.cameraX * (background.getWidth() - canvasWidth) / (worldWidth - canvasWidth);
			}

			updated = false;
		}

		if (prevCameraY != this.cameraY) {
			scrollRow = this.cameraY / 20;
			lastRow = scrollRow + visibleRows + 2;
			// Screen y of the top of row lastRow-1. With canvas 208 and cameraY 30, scrollRow is 1
			// and lastRow is 13, giving 208-260+30 = -22, so that row starts 22 px above the
			// screen.
			tileOffsetY = canvasHeight - lastRow * 20 + this.cameraY;
			if (background != null) {
				bgOffsetY = canvasHeight + this.cameraY * (background.getHeight() - canvasHeight)
						/ (worldHeight - canvasHeight);
			}

			updated = false;
		}

		// False means the camera moved this call.
		return updated;
	}

	/**
	 * Tests a swept projectile box against one target and returns 0 for a miss, 1 for a hit and 2
	 * for a kill. A kill frees an array slot by setting its type to -1; list nodes are removed by
	 * the caller.
	 */
	private final byte hitEnemy(int left, int right, int top, int bottom, int[] target) {
		int type = target[0];
		int x = target[1];
		int y = target[2];
		// The target box is built from the type's extents: x minus left to x plus right, and y
		// plus top down to y minus bottom.
		if (rectsOverlap(left, right, top, bottom, x - actorDefs[type][4], x + actorDefs[type][5],
				y + actorDefs[type][6], y - actorDefs[type][7])) {
			target[3] -= effectDefs[0][2];
			// A kill gives a burst of 6 effects instead of 3.
			spawnEffects(target[3] <= 0 ? 6 : 3, 4, x - 16, y, 2, 3, 5, 0, 2, 2);
			if (target[3] <= 0) {
				target[0] = -1;
				playSoundEffect(7);
				return 2;
			}
			playSoundEffect(5);
			return 1;
		}

		return 0;
	}

	/**
	 * Builds frameLayers for 80 animation frames of 7 bytes each (560 bytes). Sprites with zero
	 * width or height are left out, so spriteFrames must be loaded first.
	 */
	private final void loadFrameLayers() {
		// 80 frames of 7 layer bytes each; a byte of 0 means no sprite on that layer.
		byte[] data = GfxUtil.readResource("ca", 0, 560);
		frameLayers = new short[8][270];
		int index = 0;
		for (int frame = 0; frame < 80; frame++) {
			byte height = 0;
			int layer = 0;
			while (layer < 7) {
				short sprite = (short) toUnsigned(data[index]);
				// Layers whose sprite has zero width or height stay 0, and drawAnimated stops at
				// the first 0 layer.
				if (sprite > 0 && spriteFrames[2][sprite] != 0 && spriteFrames[3][sprite] != 0) {
					frameLayers[layer][frame] = sprite;
					// The largest y offset among the frame's layers is stored in row 7, and
					// drawAnimated copies it into the type's top extent.
					if (spriteFrames[5][sprite] > height) {
						height = spriteFrames[5][sprite];
					}
				}
				layer++;
				index++;
			}
			frameLayers[7][frame] = (short) height;
		}
		GfxUtil.stepProgress(1);
	}

	private final void loadBackground() {
		// Background images load only at quality 2 or 3. Level byte 2 picks the image, and if it
		// fails the code tries image 0 before leaving background null.
		if (graphicsQuality >= 2) {
			try {
				background = loadImage("/bk" + levelData[2] + ".png");
			} catch (Exception e) {
				background = null;
				tileSheet = null;
				try {
					background = loadImage("/bk0.png");
				} catch (Exception ex) {
				}
			}
		}

		// tileSheet is only ever a temporary holder and is cleared once the load finishes.
		tileSheet = null;
		GfxUtil.stepProgress(10);
	}

	private final void initActor(int[] actor, int type, int x, int y) {
		actor[0] = type;
		actor[1] = x;
		// The y passed in is the top of the ground tile, so the actor is placed one tile lower and
		// that position is also stored as its ground.
		actor[2] = y - 20;
		actor[3] = actorDefs[type][3];
		actor[4] = actorDefs[type][8];
		actor[9] = actor[2];
		actor[10] = x / 20;
		actor[11] = y / 20 - 1;
		int moveId = actorDefs[type][9];
		// Ids above 255 mark looping motion tables. Narrowing to a byte gives the table index, so
		// 256 becomes table 0.
		if (moveId > 255) {
			moveId = (byte) moveId;
		}

		if (moveId >= 0) {
			// Starts at a random pair of the table. actorMoves[0] has 18 bytes, that is 9 pairs,
			// so the start is an even index from 0 to 16.
			actor[5] = GfxUtil.randomBits(31) % (actorMoves[moveId].length >> 1) << 1;
		}

		actor[8] = 0;
		actor[7] = 0;
		actor[6] = 0;
	}

	/**
	 * Copies a region onto a new mutable image prefilled with color, so the result has no
	 * transparency.
	 */
	private static Image cropImage(Image src, int x, int y, int w, int h, int color) throws Exception {
		Image cropped = Image.createImage(w, h);
		Graphics g = cropped.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		// Drawing at minus x and minus y moves the wanted region to the new image's origin;
		// everything outside it is clipped.
		g.drawImage(src, -x, -y, Graphics.TOP | Graphics.LEFT);
		return cropped;
	}

	private final Image loadImage(String path) throws Exception {
		// Copies the image over a background of colour 0, so any transparency becomes opaque
		// black.
		Image src = Image.createImage(path);
		return cropImage(src, 0, 0, src.getWidth(), src.getHeight(), 0);
	}

	/**
	 * Tiles are 20 px square. Visible counts use integer division, so a 176 px canvas shows 8 full
	 * columns and the window adds two more.
	 */
	private final void setWorldSize(int tileCols, int tileRows) {
		mapCols = tileCols;
		mapRows = tileRows;
		worldWidth = mapCols * 20;
		worldHeight = mapRows * 20;
		visibleCols = canvasWidth / 20;
		visibleRows = canvasHeight / 20;
		tileMap = new short[mapRows][];
		for (int i = 0; i < mapRows; ++i) {
			tileMap[i] = new short[mapCols];
		}

		GfxUtil.stepProgress(1);
	}

	private final void loadTileSheets() {
		// Each of four passes opens one tile sheet and cuts the tiles assigned to it. A sheet that
		// fails to load stays null, and loadTileImages then skips that pass entirely.
		tileSheet = null;
		tileImages = new Image[162];
		tileOffsetsX = new byte[162];
		tileOffsetsY = new byte[162];

		for (byte sheet = 0; sheet <= 3; sheet++) {
			try {
				tileSheet = Image.createImage("/l" + sheet + ".png");
			} catch (IOException e) {
				tileSheet = null;
			}
			loadTileImages(1, 161);
			tileSheet = null;
		}
	}

	private final void loadSpriteFrames() {
		// 270 frame records of 6 bytes each.
		byte[] data = GfxUtil.readResource("cu", 0, 1620);
		byte layer = 0;
		spriteFrames = new byte[6][270];
		spriteImageIndex = new byte[270];
		spriteImages = new Image[34];

		try {
			int dataIndex = 0;
			int frameIndex = 0;
			while (frameIndex < 270) {
				int srcIndex = dataIndex;
				// A record that starts with two -1 bytes is a marker. If its third byte is also
				// -1, the record borrows its sheet rectangle from record number byte 3 but keeps
				// its own offsets.
				if (data[dataIndex] == -1 && data[dataIndex + 1] == -1) {
					if (data[dataIndex + 2] == -1) {
						srcIndex = toUnsigned(data[dataIndex + 3]) * 6;
					} else {
						// a marker starts a new image; flag 1 means a mirrored copy is needed
						layer = data[dataIndex + 2];
						if (flippedTypes != null) {
							// Byte 3 of a new-image marker records whether that image needs a
							// mirrored copy; flippedTypes is null outside level loading.
							flippedTypes[layer] = data[dataIndex + 3] == 1;
						}
					}
				}

				// srcIndex points at the borrowed record when one was named, so only the rectangle
				// is copied from it.
				spriteFrames[0][frameIndex] = data[srcIndex++];
				spriteFrames[1][frameIndex] = data[srcIndex++];
				spriteFrames[2][frameIndex] = data[srcIndex++];
				spriteFrames[3][frameIndex] = data[srcIndex];
				spriteFrames[4][frameIndex] = data[dataIndex + 4];
				spriteFrames[5][frameIndex] = data[dataIndex + 5];
				// Each frame uses the image set by the last marker before it.
				spriteImageIndex[frameIndex] = layer;
				frameIndex++;
				dataIndex += 6;
			}
		} catch (Exception e) {
		}

		GfxUtil.stepProgress(1);
	}

	/**
	 * Drops all level-sized arrays and clears the three sprite lists so their memory can be
	 * reclaimed before a menu or another level is built. Everything dropped here must be rebuilt
	 * before the next update or paint.
	 */
	private void releaseLevel() {
		frameLayers = null;
		tileMap = null;
		spriteImages = null;
		tileImages = null;
		spriteFrames = null;
		spriteImageIndex = null;
		tileOffsetsY = null;
		tileOffsetsX = null;
		effectList = null;
		actors = null;
		actorTimers = null;
		background = null;
		grabbedSprite = null;
		backSprites.clear();
		frontSprites.clear();
		mainSprites.clear();
	}

	private final void updateGame() {
		if (gameState == 0) {
			// The panel slides with a speed that halves each tick: 36 becomes 18, 9, 4, 2, 1, so
			// the panel moves 34 px in total. It then stays 3 seconds before sliding back down.
			if (slotsVelocity != 0) {
				slotsVelocity /= 2;
				slotsY -= slotsVelocity;
				if (slotsVelocity == 0) {
					nextSlotTime = System.currentTimeMillis() + 3000L;
				}
			} else if (nextSlotTime < System.currentTimeMillis() && slotsY < canvasHeight) {
				slotsVelocity = -slotHeight;
			}

			if (slotFlash > 0) {
				slotFlash--;
			}

			if (coinBlink > 0) {
				coinBlink--;
			}

			if (hurtBlink > 0) {
				hurtBlink--;
			}

			if (scoreBlink > 0) {
				scoreBlink--;
			}

			if (livesBlink > 0) {
				livesBlink--;
			}

			if (updatePlayer()) {
				moveActor(0);
			}

			// The vertical step follows a fast fall, using the negated falling speed, so the
			// camera keeps up; otherwise it moves 10 px per tick.
			scrollCamera(20, actors[0][8] < 0 ? -actors[0][8] : 10);
			// While the player is dead, entities stay frozen; effects still update.
			if (playerAlive) {
				updateEntities();
			}

			updateEffects();
			return;
		}

		int[] player = actors[0];
		// Outside play, stateTimer counts down and the state's action runs when it reaches 0. Most
		// actions are blocking sequences that draw their own frames.
		stateTimer--;
		if (stateTimer <= 0) {
			switch (gameState) {
			case 1:
				// Reload restarts the current level from level data, reusing the loaded images.
				GfxUtil.loadingText = texts[0][5];
				loadingScreen = true;
				flushFrame();
				loadLevel(true);
				stateTimer = 0;
				gameState = 0;
				return;
			case 2: {
				lastKey = 0;
				playSoundEffect(13);
				// Death sequence: play the death animation, then let the body rise in bubbles
				// toward the nearest solid tile above before respawning or ending.
				int column = player[10];
				int row = player[11];
				player[7] = 1;
				if (row >= 0) {
					// Searches down from the player's row for the first solid tile; rise is the
					// distance to that tile, in steps of 20 px.
					while (row > 0 && !isTileSolid(row, column)) {
						row--;
					}

					int rise = (player[11] - row) * 20;
					long skipTime = System.currentTimeMillis() + 1500L;
					long endTime = skipTime + 3500L;
					GfxUtil.resetFrameTimer();
					// Blocks until the death animation's last frame, painting each frame.
					while (changeState(player, 8)) {
						flushFrame();
						GfxUtil.waitFrame(frameDelay);
					}

					// Rises 2 px per frame until rise is used up. The loop ends after 5 seconds,
					// or on a key press more than 1.5 seconds in; an earlier key is only cleared.
					do {
						spawnEffect(3, player[1] - 16 + GfxUtil.randomBits(5), player[2] + 10, 0,
								3 + GfxUtil.randomBits(2), 2 + GfxUtil.randomBits(2));
						if (rise > 0) {
							player[2] -= 2;
							rise -= 2;
							scrollCamera(20, 20);
						}

						flushFrame();
						updateEffects();
						GfxUtil.waitFrame(frameDelay);
						if (lastKey != 0) {
							if (System.currentTimeMillis() > skipTime) {
								break;
							}

							lastKey = 0;
						}
					} while (System.currentTimeMillis() <= endTime);
				}

				// The player respawns on the spot with 30 ticks of invulnerability if lives
				// remain; otherwise a message is shown, after which state 1 reloads the level.
				if (lives > 0 && actors[0][2] >= 0) {
					playerAlive = true;
					gameState = 0;
					setActorAnim(player, 1, 0);
					invulnTimer = 30;
				} else {
					showMessage(texts[3][0], 5271224, 1);
				}

				lastKey = 0;
				return;
			}
			case 3:
				nextLevel();
				return;
			case 4:
				// Ending: drop the level, show a text screen over the splash image, then return to
				// the main menu.
				releaseLevel();
				showingTextScreen = true;
				if (splashImage == null) {
					try {
						splashImage = Image.createImage("/lo.png");
					} catch (Exception e) {
					}
				}

				GfxUtil.openTextScreen("t0", 1000, 0, 0, canvasWidth, canvasHeight, true, GfxUtil.SCREEN_COLOR,
						5271224, 8176383, splashImage, null);
				GfxUtil.runTextScreen(true);
				GfxUtil.closeTextScreen();
				showingTextScreen = false;
				// Back in the main menu, so the next level loaded starts in play.
				gameState = 0;
				inMenu = true;
				gameLoopActive = false;
				return;
			case 5: {
				// Level complete: the player walks back and forth under a message while pickups
				// drift down the view, until any key; then the next level loads.
				setActorAnim(player, 1, 0);
				int savedX = player[1];
				int savedY = player[2];
				// The player's position is saved and moved just below the view's centre for the
				// scene, then restored at the end.
				player[1] = cameraX + centerX;
				player[2] = cameraY + centerY + GfxUtil.fontHeight + 3;
				mainSprites.clear();

				for (int i = 0; i < 100; i++) {
					effectList[i][0] = -1;
				}

				messageText = texts[3][1];
				messageColor = 5271224;
				messageWidth = GfxUtil.stringWidth(messageText) + 30;
				messageX = centerX - (messageWidth - 30 >> 1);
				messageHeight = GfxUtil.fontHeight + 20;
				showingIntro = true;
				introStage = 11;
				byte bubbleDelay = 0;
				long resumeTime = 0L;
				boolean walking = true;
				// The walk turns back within 15 px of each side of the message box.
				int minX = player[1] - (messageWidth >> 1) + 15;
				int maxX = player[1] + (messageWidth >> 1) - 15;
				lastKey = 0;
				GfxUtil.resetFrameTimer();

				while (lastKey == 0) {
					flushFrame();
					// At each end of the walk, the player idles for one second before walking the
					// other way.
					if (walking || resumeTime < System.currentTimeMillis()) {
						walking = true;
						player[1] += 2 * player[7];
						if (player[1] >= minX && player[1] <= maxX) {
							changeState(player, 1);
						} else {
							player[7] = -player[7];
							walking = false;
							resumeTime = System.currentTimeMillis() + 1000L;
							setActorAnim(player, 0, 0);
						}
					}

					SpriteList node = mainSprites.next;
					if (node != null) {
						SpriteList previous = mainSprites;
						for (; node != null; node = node.next) {
							// Pickups drift down 3 px per frame and are unlinked once below the
							// view. node is set back to previous so the loop continues with the
							// successor.
							if ((node.data[2] -= 3) < cameraY) {
								node = previous;
								previous.removeNext();
							}

							if ((node.data[0] == 16 || node.data[0] == 17) && ++node.data[17] > 1) {
								node.data[17] = 0;
								if (++node.data[15] > 3) {
									node.data[15] = 0;
								}
							}

							if (--bubbleDelay <= 0) {
								spawnEffect(3, node.data[1] + GfxUtil.randomBits(4),
										node.data[2] + 10 + GfxUtil.randomBits(3), 0, 3 + GfxUtil.randomBits(2),
										3 + GfxUtil.randomBits(1));
								bubbleDelay = 2;
							}

							previous = node;
						}
					}

					// A new pickup is added whenever the list is empty or its first node has
					// dropped 30 px below the top. Roughly half are type 16 and a fifth type 17,
					// the rest the three type-18 variants.
					if (mainSprites.next == null || mainSprites.next.data[2] < cameraY + canvasHeight - 30) {
						int roll = GfxUtil.randomBits(31) % 100;
						int type = roll < 50 ? 16 : roll < 70 ? 17 : 18 + GfxUtil.randomBits(31) % 3;
						int[] spawned = spawnActor(type, cameraX + GfxUtil.randomBits(31) % canvasWidth,
								cameraY + canvasHeight);
						if (spawned != null && type > 17) {
							spawned[0] = 18;
							spawned[15] = type - 18;
						}
					}

					updateEffects();
					GfxUtil.waitFrame(frameDelay);
				}

				player[1] = savedX;
				player[2] = savedY;
				mainSprites.clear();
				lastKey = 0;
				showingIntro = false;
				nextLevel();
				return;
			}
			case 10:
				// Message box: grows by 20 by 10 px over stages 7 to 9, is set to the text width
				// plus 30, and then waits for a key.
				showingIntro = true;
				GfxUtil.resetFrameTimer();
				introStage = 7;

				while (introStage < 10) {
					flushFrame();
					GfxUtil.waitFrame(frameDelay);
					introStage++;
					messageWidth += 20;
					messageHeight += 10;
				}

				// messageX is the centre minus half the text width, so for a 100 px text this
				// gives (50 + 15) * 2 = 130.
				messageWidth = (centerX - messageX + 15) << 1;
				messageHeight = GfxUtil.fontHeight + 30;
				flushFrame();

				lastKey = 0;
				while (lastKey == 0) {
					GfxUtil.waitFrame(frameDelay);
				}

				messageText = null;
				showingIntro = false;
				introStage = 0;
				// stateTimer is already 0 here, so the next tick runs the next state's action at
				// once.
				gameState = nextState;
				lastKey = 0;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Adds leading zeros up to the given length; for example, 7 with length 4 gives "0007". Longer
	 * numbers are kept whole.
	 */
	private static String padLeft(int value, int length) {
		String s = Integer.toString(value);
		while (s.length() < length) {
			s = "0" + s;
		}
		return s;
	}

	/**
	 * Must run before anything else: it fixes all layout values from the canvas size, then makes
	 * the canvas current and starts the game thread.
	 */
	public final void initScreen() {
		setFullScreenMode(true);
		canvasWidth = getWidth();
		centerX = canvasWidth >> 1;
		canvasHeight = getHeight();
		centerY = canvasHeight >> 1;
		leftLimit = 40;
		rightLimit = canvasWidth - 40;
		// Smaller screens keep the player lower. A 208 px screen gives margins 36 and 144, and a
		// 120 px screen gives 16 and 72.
		cameraTopMargin = canvasHeight < 128 ? (canvasHeight < 110 ? 8 : 16) : 36;
		cameraBottomMargin = canvasHeight <= 128 ? canvasHeight - 48 : canvasHeight - 64;
		screenWidth = canvasWidth;
		screenHeight = canvasHeight;
		GfxUtil.init(this, canvasWidth, canvasHeight);
		// HUD panel widths fit their widest number: two digits of coins, four of score and one of
		// lives, plus room for the icon.
		coinPanelWidth = GfxUtil.stringWidth("00") + 18;
		hudHeight = GfxUtil.fontHeight + 6;
		if (hudHeight < 21) {
			hudHeight = 21;
		}

		scorePanelWidth = GfxUtil.stringWidth("0000") + 21;
		livesPanelWidth = GfxUtil.stringWidth("0") + 25;
		slotWidth = 31;
		slotHalfWidth = slotWidth >> 1;
		slotHeight = 36;
		healthBarSpan = slotHeight - 11;
		// totalMemory is the heap the VM holds now, not the most it could grow to.
		if (Runtime.getRuntime().totalMemory() < 250000L) {
			lowMemory = true;
		} else {
			lowMemory = false;
		}

		Display.getDisplay(GameMidlet.midlet).setCurrent(this);
		gameThread.start();
	}

	/**
	 * Returns the widest string in pixels, or 0 for an empty array.
	 */
	private static int maxWidth(String[] list) {
		int maxWidth = 0;

		for (int i = list.length - 1; i >= 0; --i) {
			int w = GfxUtil.stringWidth(list[i]);
			if (maxWidth < w) {
				maxWidth = w;
			}
		}

		return maxWidth;
	}

	/**
	 * Integer division truncates toward zero, so any x offset from -19 to 19 maps to column 0.
	 */
	private final int tileColumn(int actor, int offset) {
		return (actors[actor][1] + offset) / 20;
	}

	private final int tileRow(int actor, int offset) {
		return (actors[actor][2] + offset) / 20;
	}

	/**
	 * Applies gravity and landing to an airborne actor; actors with a ground (actor[9] >= 0) are
	 * left alone. It handles the fall out of the map, landing on walkable tiles or stairs, and,
	 * for the player, a head bump on solid tiles.
	 */
	private final void moveActor(int index) {
		int[] actor = actors[index];
		if (actor[9] >= 0) {
			return;
		}

		// During a jump the player also moves forward in the facing direction every tick.
		if (index == 0 && playerMode == 1) {
			moveActorHorizontal(index, actor[7] < 0);
		}

		int type = actor[0];
		int prevY = actor[2];
		int column = actor[10];
		int row = actor[11];
		actor[2] += actor[8];
		// Gravity is added after moving, so the new speed applies next tick. The player's gravity
		// is -1: a jump at speed 8 rises 8, 7, 6 px and so on, and the speed is capped at 20.
		actor[8] += actorDefs[type][11];
		if (actor[8] > 20) {
			actor[8] = 20;
		}

		updateTileY(index);
		// The actor is falling or level. Only then are landings and the drop below row 0 checked.
		if (prevY >= actor[2]) {
			int lowRow = actor[11];
			// Below the bottom row, the player loses all remaining health and the death sequence
			// starts directly; the body is pushed further down by its top extent.
			if (lowRow < 0 && !infiniteLives) {
				if (maxLives > 1) {
					maxLives--;
				}

				changeHealth(-actor[3]);
				actor[2] -= actorDefs[type][6];
				gameState = 2;
				return;
			}

			// Scans from the old row down to the new one for a walkable tile whose surface, 12 px
			// into the tile, is at or above the new y. The highest match wins, because after it
			// lower surfaces lie below the new y.
			for (int r = row; r >= lowRow; r--) {
				int groundY = r * 20 + 12;
				if (isTileWalkable(r, column) && groundY >= actor[2]) {
					actor[9] = groundY;
					actor[2] = groundY;
					actor[8] = 0;
					updateTileY(index);
					if (index == 0) {
						// Landing on a stair keeps the player falling and slides it 2 px, so it
						// steps down the stair tile by tile.
						if (isStairTile(r, column)) {
							actor[1] += stairStep;
							actor[9] = -1;
							updateTileX(index);
							playerMode = 2;
							if (actor[12] != 3) {
								setActorAnim(actor, 3, 0);
							}
						} else if (playerMode != 0) {
							playerMode = 0;
							setActorAnim(actor, 0, 0);
							// After a landing, if the row above has a solid tile under either edge
							// of the box, the player is pushed inward by that edge's extent so it
							// is not stuck in a wall.
							if (actor[11] + 1 < mapRows) {
								column = tileColumn(0, -actorDefs[0][4]);
								int rightColumn = tileColumn(0, actorDefs[0][5]);
								if (column >= 0 && isTileSolid(actor[11] + 1, column)) {
									actor[1] += actorDefs[0][4];
								}

								if (rightColumn < mapCols && isTileSolid(actor[11] + 1, rightColumn)) {
									actor[1] -= actorDefs[0][5];
								}

								updateTileX(0);
							}
						}
					}
				}
			}
			return;
		}

		// Rising: only the player checks for a ceiling. A solid tile at head height stops the rise
		// just below it and takes one more point of speed.
		if (type == 0) {
			int headRow = tileRow(index, actorDefs[type][6]);
			if (headRow >= mapRows) {
				actor[8] = 0;
				return;
			}

			if (isTileSolid(headRow, column)) {
				actor[2] = headRow * 20 - actorDefs[type][6] - 1;
				actor[8]--;
				updateTileY(index);
			}
		}
	}

	private void loadMenus() {
		// Builds the menu layouts, then fills in the actor, motion and effect definitions that
		// every level uses; it needs texts to be loaded first.
		mainMenuTable = GfxUtil.readTable("dm", 146);
		menuBoxWidth = maxWidth(texts[1]) + 44;
		if (menuBoxWidth > canvasWidth) {
			menuBoxWidth = canvasWidth - 10;
		}

		menuBoxX = canvasWidth - menuBoxWidth >> 1;

		// The pause menu reuses main menu labels 0, 1, 2 and 4, and labels 10 to 17 as entries 6
		// to 13.
		texts[2][0] = texts[1][0];
		texts[2][1] = texts[1][1];
		texts[2][2] = texts[1][2];
		texts[2][3] = texts[1][4];

		for (int i = 10; i <= 17; i++) {
			texts[2][i - 4] = texts[1][i];
		}

		menuWidth = maxWidth(texts[2]) + 44;
		if (menuWidth > canvasWidth) {
			menuWidth = canvasWidth - 10;
		}

		menuX = canvasWidth - menuWidth >> 1;
		// The pause menu gets one line per row plus one more, cut down if the screen is too short.
		menuHeight = (GfxUtil.lineHeight() + 4) * (menuItems.length + 1);
		if (menuHeight + GfxUtil.lineHeight() + 8 > canvasHeight) {
			menuHeight = canvasHeight - GfxUtil.lineHeight() - 8;
		}

		menuY = canvasHeight - menuHeight - GfxUtil.lineHeight() - 6 >> 1;

		actorDefs = new int[36][];
		actorDefs[0] = new int[] { 5, 12, 0, 100, 9, 9, 40, 0, 5, -1, 8, -1 };
		actorDefs[1] = new int[] { 1, 0, 1, 10, 3, 3, 5, 0, 5, -1, 9, -1 };
		actorDefs[2] = new int[] { 0, 4, 0, 20, 10, 10, 10, 20, 15, -1, 1, 0 };
		actorDefs[3] = new int[] { 0, 4, 0, 20, 10, 10, 10, 20, 20, -1, 1, 0 };
		actorDefs[4] = new int[] { 2, 1, 0, 50, 30, 30, 10, 15, 30, -1, -1, 0 };
		actorDefs[5] = new int[] { 4, 1, 0, 30, 35, 35, 10, 10, 10, -1, -1, 0 };
		actorDefs[6] = new int[] { 4, 1, 0, 40, 30, 30, 10, 10, 20, -1, -1, 0 };
		// Types 8, 9 and 10 share this one array, so the changes that initLevel and runMainMenu
		// make to actorDefs[8] apply to all three.
		int[] actorDef = new int[] { 2, 1, 0, 100, 10, 10, 9, 9, 0, -1, -1, 0 };
		actorDefs[10] = actorDef;
		actorDefs[9] = actorDef;
		actorDefs[8] = actorDef;
		actorDefs[11] = new int[] { 0, 0, 0, 100, 12, 12, 40, 0, 0, -1, 0, 0 };
		// A motion id of 256 selects table 0 and makes it loop.
		actorDefs[12] = new int[] { 0, 0, 0, 100, 14, 14, 20, 0, 0, 256, 14, 0 };
		actorDefs[13] = new int[] { 0, 1, 0, 100, 12, 12, 35, 0, 0, -1, 0, 0 };
		actorDefs[14] = new int[] { 0, 0, 0, 100, 24, 24, 24, 24, 0, 256, 0, 0 };
		actorDefs[15] = new int[] { 0, 0, 0, 20, 23, 23, 23, 23, 50, 256, 5, 0 };
		actorDef = new int[] { 0, 0, 0, 100, 0, 16, 30, 0, 0, 256, 0, 0 };
		// Types 16 to 30 share one array; type 21 gets its own right after.
		for (int i = 16; i <= 30; i++) {
			actorDefs[i] = actorDef;
		}
		actorDefs[21] = new int[] { 0, 0, 0, 100, 0, 20, 40, 0, 0, -1, 0, 0 };
		actorDefs[31] = new int[] { 0, -4, 0, 100, 12, 12, 40, 0, 20, -1, 0, 0 };
		actorDefs[32] = new int[] { 0, 0, 0, 100, 0, 35, 32, 0, 0, 256, 40, 0 };
		actorDefs[33] = new int[] { 0, 0, 0, 100, 0, 48, 20, 0, 0, 256, 0, 0 };
		actorDef = new int[] { 0, 0, 0, 100, 0, 14, 10, 0, 10, -1, 0, 0 };
		actorDefs[35] = actorDef;
		actorDefs[34] = actorDef;
		actorMoves = new byte[4][];
		// Nine dy pairs that rise 2 px and fall 2 px over a cycle, so a looping actor bobs in
		// place.
		actorMoves[0] = new byte[] { 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, -1, 0, 0, 0, -1 };

		effectDefs = new int[6][8];
		// Projectile speeds are 8 and 4 on wider screens and 6 and 5 on screens 130 px or
		// narrower.
		effectDefs[0] = new int[] { 8, 4, 10, canvasWidth, canvasHeight, 0, 500, 20 };
		if (canvasWidth <= 130) {
			effectDefs[0][0] = 6;
			effectDefs[0][1] = 5;
		}

		effectDefs[1] = new int[] { 1, 1, 0, canvasWidth, canvasHeight, 0, 0, 0 };
		int[] effectDef = new int[] { 0, 1, 0, canvasWidth, canvasHeight, 0, 0, 0 };
		effectDefs[5] = effectDef;
		effectDefs[4] = effectDef;
		effectDefs[3] = effectDef;
		effectDefs[2] = effectDef;
	}

	/**
	 * Tiles 1 to 105 are solid. A column outside the map counts as solid while the row is inside
	 * it, which walls off both world edges; rows outside the map are never solid.
	 */
	private final boolean isTileSolid(int row, int col) {
		try {
			short tile = tileMap[row][col];
			if (tile < 1 || tile > 105) {
				return false;
			}
			return true;
		} catch (Exception e) {
			if (row >= 0 && row < mapRows) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Same as isTileSolid, except tiles 67 and 68 are solid but cannot be landed on.
	 */
	private final boolean isTileWalkable(int row, int col) {
		try {
			short tile = tileMap[row][col];
			if (tile < 1 || tile > 105 || tile == 67 || tile == 68) {
				return false;
			}
			return true;
		} catch (Exception e) {
			if (row >= 0 && row < mapRows) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Besides answering, it sets stairStep for the tile found, so moveActor uses the direction of
	 * the last stair tested.
	 */
	private final boolean isStairTile(int row, int col) {
		try {
			short tile = tileMap[row][col];
			if (tile < 88 || tile > 105) {
				return false;
			}
			stairStep = tile < 96 ? 2 : -2;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Runs on the UI thread and only records keys for the game thread, except on text screens and
	 * menus, where keys go straight to GfxUtil.
	 */
	protected final void keyPressed(int keyCode) {
		if (showingIntro) {
			// These keys count only from stage 2. showingIntro stays set while a message (state
			// 10) is up, because updateGame clears it there.
			if (introStage >= 2) {
				switch (keyCode) {
				case -62:
				case -61:
				case -26:
				case -4:
				case -1:
				case KEY_POUND:
				case KEY_STAR:
				case KEY_NUM4:
				case KEY_NUM5:
				case KEY_NUM6:
					showingIntro = gameState == 10;
					lastKey = keyCode;
					keyProcessed = false;
					break;
				default:
					break;
				}
			}
			return;
		}

		// Keys are dropped while a loading bar is shown.
		if (loadingScreen) {
			return;
		}

		if (showingTextScreen) {
			GfxUtil.textKeyPressed(keyCode);
			return;
		}

		if (!inMenu && !paused) {
			lastKey = keyCode;
			keyProcessed = false;
			return;
		}

		GfxUtil.menuKeyPressed(keyCode);
	}

	/**
	 * On release during play, lastKey is cleared only if processKey already handled it; otherwise
	 * run clears it after one handled tick.
	 */
	protected final void keyReleased(int keyCode) {
		if (loadingScreen) {
			return;
		}

		if (showingTextScreen) {
			GfxUtil.textKeyReleased();
			return;
		}

		if (!inMenu && !paused) {
			if (keyProcessed) {
				lastKey = 0;
			} else {
				keyReleasedFlag = true;
			}

			ducking = false;
			return;
		}

		GfxUtil.menuKeyReleased();
	}

	private final void initLevel() {
		// Slot 0 is the player; all 24 walker slots are freed before the level's actors spawn.
		for (int i = 1; i < 25; i++) {
			actors[i][0] = -1;
		}

		int[] player = actors[0];
		player[0] = 0;
		// Level bytes 9 and 10 give the start column and the row counted from the top, in tiles; x
		// is moved in by the left extent.
		player[1] = toUnsigned(levelData[9]) * 20 + actorDefs[0][4];
		player[2] = worldHeight - toUnsigned(levelData[10]) * 20;
		player[3] = actorDefs[0][3];
		player[4] = 0;
		player[5] = 0;
		player[6] = 0;
		player[7] = 1;
		player[8] = 0;
		player[9] = -1;
		player[10] = player[1] / 20;
		player[11] = player[2] / 20;
		grabbedSprite = null;
		ducking = false;
		playerVisible = true;
		playerAlive = true;
		freeCam = freeCamDefault;
		scoreBlink = 0;
		bubbleTimer = 0;
		invulnTimer = 0;
		livesBlink = 0;
		effectIndex = 0;
		piecesCollected = 0;
		slotIndex = 0;
		slotCount = 0;
		piecesTotal = 0;
		slotsX = canvasWidth;
		slotsY = canvasHeight;
		nextSlotTime = 0L;
		slotsVelocity = 0;
		lowHealthFrame = 0;
		hurtBlink = 0;
		healthBarY = 0;
		coins = (byte) effectDefs[0][7];
		// Replaying the highest level starts with the score and lives saved on reaching it; an
		// earlier level starts with one life and no score.
		if (currentLevel == highestLevel) {
			score = bestScore;
			lives = maxLives;
		} else {
			lives = 1;
			score = 0;
		}

		// The player starts falling and is dropped onto the ground by the first ticks of
		// moveActor.
		playerMode = 2;
		addScore(0);
		addCoins(0);
		changeHealth(0);
		setActorAnim(actors[0], 3, 0);
		// Setting the camera to -1 makes scrollCamera see a change and build the tile window,
		// while the world-sized steps snap the view in one call.
		cameraX = -1;
		cameraY = -1;
		scrollRow = 0;
		scrollCol = 0;
		bgOffsetX = 0;
		bgOffsetY = canvasHeight;
		scrollCamera(worldWidth, worldHeight);

		// Tiles 160 and 161 each spawn a type-34 hazard centred in its tile.
		for (int row = 0; row < mapRows; row++) {
			for (int col = 0; col < mapCols; col++) {
				short tile = tileMap[row][col];
				if (tile == 160 || tile == 161) {
					spawnActor(34, col * 20 + (20 - actorDefs[34][5]) / 2, (row + 1) * 20);
				}
			}
		}

		GfxUtil.stepProgress(1);
		int entry = 1;
		int offset = 12;
		// 244 actor entries of 3 bytes: column, row from the top, and type; a type of 0 or below
		// is empty.
		while (entry < 245) {
			byte type = levelData[offset + 2];
			if (lowMemory) {
				type = castByte(type);
			}

			if (type > 0) {
				int[] spawned = spawnActor(type, toUnsigned(levelData[offset]) * 20,
						worldHeight - toUnsigned(levelData[offset + 1]) * 20);
				switch (type) {
				case 12:
					// Types 12, 26 and 27 are moved half a tile to the right.
					spawned[1] += 10;
					break;
				case 14:
					focusX = spawned[1];
					focusY = spawned[2];
					break;
				case 15:
					// Type 15 gets a random direction of -1 or 1 on each axis.
					spawned[7] = (GfxUtil.randomBits(1) << 1) - 1;
					spawned[8] = (GfxUtil.randomBits(1) << 1) - 1;
					break;
				case 18:
				case 19:
				case 20:
					spawned[0] = 18;
					spawned[15] = type - 18;
					break;
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					if (type == 26 || type == 27) {
						spawned[1] += 10;
					}

					// Piece types 22 to 27 become type 22 with variant 1 to 6. Each adds to the
					// total, and a panel is added only while one more still fits within the screen
					// width minus 15.
					spawned[0] = 22;
					spawned[15] = type - 21;
					piecesTotal++;
					if ((slotCount + 1) * slotWidth < canvasWidth - 15) {
						slotCount++;
					}
					break;
				case 32:
				case 33: {
					// Lifts measure the free space above them, up to def[10] = 40 px, in whole
					// tiles; that becomes their maximum rise in data[8], with the current rise in
					// data[9] starting at 0.
					int row = spawned[11];
					int height = 0;
					while (height < actorDefs[32][10] && !isTileSolid(row - 1, spawned[10])) {
						row--;
						height += 20;
					}

					if (height < actorDefs[32][10]) {
						spawned[8] = height;
					} else {
						spawned[8] = actorDefs[32][10];
					}

					spawned[9] = 0;
					break;
				}
				case 35:
					// A vent's limit for the bubbles it releases is 100 px above its own position.
					spawned[9] += 100;
					break;
				default:
					break;
				}
			}

			entry++;
			offset += 3;
		}

		GfxUtil.stepProgress(1);
		slotValues = null;
		slotValues = new byte[slotCount];

		// Walkers are dropped onto their ground with a huge fall speed. infiniteLives is set for
		// the drop so that a walker falling out of the map cannot start the death sequence, then
		// it is restored.
		boolean savedInfiniteLives = infiniteLives;
		infiniteLives = true;

		for (int i = 0; i < 25; i++) {
			if (actors[i][0] == 1 || actors[i][0] == 3) {
				actors[i][8] = -worldHeight;
				actors[i][9] = -1;
				moveActor(i);
			}
		}

		infiniteLives = savedInfiniteLives;
		GfxUtil.stepProgress(1);
		effectList = null;
		effectList = new int[100][];

		for (int i = 0; i < 100; i++) {
			effectList[i] = new int[18];
			effectList[i][0] = -1;
		}

		// Restores the walking values that runMainMenu changed for its background animation.
		actorDefs[8][0] = 2;
		actorDefs[8][10] = 0;
		actorDefs[5][10] = -1;
		actorDefs[6][10] = -1;
	}

	/**
	 * With reload true, only the level's state is rebuilt from its record and the loaded images
	 * are reused. Otherwise the full load runs behind a progress bar, and the settings are saved
	 * afterwards.
	 */
	private final void loadLevel(boolean reload) {
		parallaxImage = null;
		parallaxOffsets = null;
		logoImage = null;
		loadingScreen = true;
		mainSprites.clear();
		backSprites.clear();
		frontSprites.clear();
		if (reload) {
			levelData = GfxUtil.readResource("ll", (currentLevel - 1) * 1644, 1644);
			initLevel();
			levelData = null;
			loadingScreen = false;
			gameLoopActive = true;
			return;
		}

		// The bar height grows with the screen: 6, 8, 10 or 15 px.
		int barHeight = canvasHeight >= 320 ? 15 : (canvasHeight >= 204 ? 10 : (canvasHeight >= 160 ? 8 : 6));
		GfxUtil.showLoadingBar(657, 3461845, 10, canvasHeight - barHeight - 10, canvasWidth - 20, barHeight,
				frameImage, logoImage, texts[0][4] + currentLevel);
		splashImage = null;
		logoImage = null;
		frameImage = null;
		loadLevelData();
		saveSettings();
		GfxUtil.hideLoadingBar();
		playSoundEffect(3);
		gameLoopActive = true;
		loadingScreen = false;
	}

	/**
	 * Reads the level record, marks which sprite images and tiles this level needs, builds the
	 * tile map from 4x4 blocks, loads only those graphics, then spawns the level. The steps must
	 * stay in this order, because each reads what the previous one built.
	 */
	private final void loadLevelData() {
		levelData = GfxUtil.readResource("ll", (currentLevel - 1) * 1644, 1644);
		GfxUtil.stepProgress(1);
		skyColor = (toUnsigned(levelData[3]) << 16) + (toUnsigned(levelData[4]) << 8) + toUnsigned(levelData[5]);
		loadBackground();

		// Indexed by sprite image, not actor type. Images 0, 7 and 16 are always loaded.
		spawnedTypes = new boolean[17];
		spawnedTypes[16] = true;
		spawnedTypes[7] = true;
		spawnedTypes[0] = true;
		flippedTypes = new boolean[17];
		usedTiles = new boolean[162];

		int entry = 1;
		int offset = 12;
		while (entry < 245) {
			byte type = levelData[offset + 2];
			if (lowMemory) {
				type = castByte(type);
			}

			// Pickup types 16 to 30 need no mark of their own because image 16 is always loaded.
			// Type 6 uses image 5, types 15, 32 and 33 use image 11, and type 35 uses image 13.
			if (type < 16 || type > 30) {
				switch (type) {
				case 6:
					spawnedTypes[5] = true;
					break;
				case 15:
				case 32:
				case 33:
					spawnedTypes[11] = true;
					break;
				case 35:
					spawnedTypes[13] = true;
					break;
				default:
					spawnedTypes[type] = true;
					break;
				}
			}

			entry++;
			offset += 3;
		}

		GfxUtil.stepProgress(1);
		// Level bytes hold the map size minus one, so 255 means 256 tiles.
		setWorldSize(toUnsigned(levelData[0]) + 1, toUnsigned(levelData[1]) + 1);
		byte[] blocks = GfxUtil.readResource("obg", 0, 3024);
		GfxUtil.stepProgress(1);
		tileSheetBytes = GfxUtil.readResource("cc", 0, 972);
		// Without a remap resource, every tile maps to itself.
		byte[] remap = GfxUtil.readResource("ccl", 0, 162);
		if (remap == null) {
			remap = new byte[162];

			for (int i = 0; i < 162; i++) {
				remap[i] = (byte) i;
			}
		}

		GfxUtil.stepProgress(1);

		// each level block places a 4x4 tile pattern
		int block = 0;
		int blockOffset = 744;
		// 300 blocks of 3 bytes: column, row from the top, and pattern id. Pattern n uses bytes
		// (n-1)*16 onward in 16-byte patterns, four tiles per row.
		while (block < 300) {
			byte blockX = levelData[blockOffset];
			byte blockY = levelData[blockOffset + 1];
			int patternId = toUnsigned(levelData[blockOffset + 2]);
			if (patternId != 0) {
				int patternStart = (patternId - 1) * 16;
				// Rows are counted from the bottom, so the pattern's first row lands at mapRows -
				// blockY - 1 and later rows go downward.
				int topRow = mapRows - blockY - 1;
				for (int dy = 0; dy < 4; dy++) {
					int row = topRow - dy;
					int patternOffset = patternStart + dy * 4;
					if (row >= 0 && row < mapRows) {
						for (int dx = 0; dx < 4; dx++) {
							int column = blockX + dx;
							// Only empty cells are filled, so when blocks overlap the first one
							// placed wins.
							if (column >= 0 && column < mapCols && tileMap[row][column] == 0) {
								int tile = toUnsigned(remap[toUnsigned(blocks[patternOffset + dx])]);
								tileMap[row][column] = (short) tile;
								usedTiles[tile] = true;
								// Composite tiles in these ranges mark their two part tiles as
								// used; the second part is cut only above quality 1.
								if (tile >= 75 && tile <= 87 || tile >= 94 && tile <= 99
										|| tile >= 122 && tile <= 129) {
									int partOffset = tile * 6;
									usedTiles[toUnsigned(tileSheetBytes[partOffset++])] = true;
									usedTiles[toUnsigned(tileSheetBytes[partOffset])] = graphicsQuality > 1;
								}
							}
						}
					}
				}
			}

			block++;
			blockOffset += 3;
		}

		GfxUtil.stepProgress(1);
		loadTileSheets();
		tileSheetBytes = null;
		usedTiles = null;
		loadSpriteFrames();
		// Image loading order; the two -1 entries are skipped. Unused images still advance the
		// progress bar by 10.
		byte[] loadOrder = new byte[] { 5, 0, 4, 2, 3, 11, 16, 13, 14, 7, 1, 12, 8, 9, 10, -1, -1 };

		for (int i = 0; i < 17; i++) {
			byte image = loadOrder[i];
			if (image >= 0) {
				if (spawnedTypes[image]) {
					loadSpriteImage(image, flippedTypes[image]);
				} else {
					GfxUtil.stepProgress(10);
				}
			}
		}

		flippedTypes = null;
		spawnedTypes = null;
		// actors must exist before initLevel fills it. loadFrameLayers runs after
		// loadSpriteFrames because it reads spriteFrames.
		actors = new int[25][18];
		actorTimers = new long[25];
		initLevel();
		levelData = null;
		loadFrameLayers();
		GfxUtil.releaseCache();
		GfxUtil.stepProgress(1);
	}

	/**
	 * Cuts each needed tile from the current sheet. Bytes 0 and 1 carry a sheet counter in their
	 * high bits: x at 128 or above counts 2 and y at 128 or above counts 1. Each pass lowers the
	 * counter by one, and the tile is cut on the pass where it reaches 0, so a tile marked 3 comes
	 * from sheet 3.
	 */
	private void loadTileImages(int first, int last) {
		if (tileSheetBytes != null && tileSheet != null) {
			int offset = first * 6;
			boolean opaque = graphicsQuality <= 1;
			int tile = first;
			while (tile <= last) {
				// usedTiles marks only tiles this level places and their composite parts, so no
				// other tile is cut.
				if (tileImages[tile] == null && usedTiles[tile]) {
					int x = toUnsigned(tileSheetBytes[offset]);
					int y = toUnsigned(tileSheetBytes[offset + 1]);
					int w = toUnsigned(tileSheetBytes[offset + 2]);
					int h = toUnsigned(tileSheetBytes[offset + 3]);
					// Width and height of 255 mark a composite tile, whose x and y bytes are
					// stored as its part ids.
					if (w == 255 && h == 255) {
						tileOffsetsX[tile] = (byte) x;
						tileOffsetsY[tile] = (byte) y;
					} else if (x >= 128) {
						if (y >= 128) {
							tileSheetBytes[offset + 1] = (byte) (y - 128);
						} else {
							tileSheetBytes[offset] = (byte) (x - 128);
							tileSheetBytes[offset + 1] = (byte) (y + 128);
						}
					} else if (y >= 128) {
						tileSheetBytes[offset + 1] = (byte) (y - 128);
					} else {
						tileOffsetsX[tile] = tileSheetBytes[offset + 4];
						tileOffsetsY[tile] = tileSheetBytes[offset + 5];
						if (w > 0 && h > 0) {
							// At quality 0 and 1, most tiles are cut opaque over the sky colour;
							// tiles 109-116 and those from 139 up always keep transparency.
							if (opaque && (tile < 109 || tile > 116 && tile < 139)) {
								try {
									tileImages[tile] = cropImage(tileSheet, x, y, w, h, skyColor);
								} catch (Exception e) {
								}
							} else {
								tileImages[tile] = Image.createImage(tileSheet, x, y, w, h, Sprite.TRANS_NONE);
							}
						}
					}
				}

				GfxUtil.stepProgress(1);
				tile++;
				offset += 6;
			}
		}
	}

	private final void loadSpriteImage(int image, boolean flipped) {
		if (spriteImages[image] == null) {
			try {
				spriteImages[image] = Image.createImage("/u" + image + ".png");
			} catch (Exception e) {
				spriteImages[image] = null;
			}
		}

		// Mirrored copies live 17 slots up, made with TRANS_MIRROR. Without a mirror, that slot
		// points at the original, so flipped frames draw unmirrored.
		int mirrored = image + 17;
		if (flipped) {
			if (spriteImages[mirrored] == null) {
				try {
					// tileSheet is reused here as a temporary reference to the source image.
					tileSheet = spriteImages[image];
					spriteImages[mirrored] = Image.createImage(tileSheet, 0, 0, tileSheet.getWidth(),
							tileSheet.getHeight(), Sprite.TRANS_MIRROR);
				} catch (Exception e) {
					System.out.println("fuck");
					spriteImages[mirrored] = null;
				}
			}

			tileSheet = null;
		} else {
			spriteImages[mirrored] = spriteImages[image];
		}

		GfxUtil.stepProgress(10);
	}

	private static byte castByte(byte b) {
		return b;
	}

	/**
	 * Animates the main menu background: floaters turn at random or at the world's top and bottom,
	 * bubbles are fed in, and the three strips scroll.
	 */
	public final void updateBackground() {
		if (backSprites.next != null) {
			for (SpriteList node = backSprites.next; node != null; node = node.next) {
				if (node.data[2] < 0 || node.data[2] > worldHeight) {
					node.data[8] = -node.data[8];
				}

				if (GfxUtil.randomBits(7) < 1) {
					node.data[7] = -node.data[7];
				}

				if (GfxUtil.randomBits(7) < 1) {
					node.data[8] = -node.data[8];
				}
			}
		}

		updateEntities();
		// A new bubble appears when the list is empty or its first node has risen above 40. It
		// gets a random size of 27 to 36 and pops at a random height in the upper half.
		if (mainSprites.next == null || mainSprites.next != null && mainSprites.next.data[2] > 40) {
			int[] bubble = spawnActor(13, 40 + centerX + GfxUtil.randomBits(32) % centerX, 0);
			int size = 36 - GfxUtil.randomBits(31) % 10;
			bubble[13] = size;
			bubble[14] = size + 3;
			bubble[9] = centerY + GfxUtil.randomBits(31) % centerY;
		}

		// The three strips move 2, 1 and 3 px per tick and wrap back by one image width, so
		// drawing can start at a negative x and tile the screen.
		if ((parallaxOffsets[0] -= 2) <= -parallaxWidth) {
			parallaxOffsets[0] += parallaxWidth;
		}

		if (--parallaxOffsets[1] <= -parallaxWidth) {
			parallaxOffsets[1] += parallaxWidth;
		}

		if ((parallaxOffsets[2] -= 3) <= -parallaxWidth) {
			parallaxOffsets[2] += parallaxWidth;
		}
	}

	/**
	 * Draws the main menu background: the top strip, the middle strip near the bottom, bubbles,
	 * the bottom strip in front of them, and then the floaters.
	 */
	public final void drawScene(Graphics graphics) {
		if (parallaxImage != null) {
			for (int x = parallaxOffsets[0]; x < canvasWidth; x += parallaxWidth) {
				graphics.setClip(x, 0, parallaxWidth, bgStripHeight);
				graphics.drawImage(parallaxImage, x, 0, Graphics.TOP | Graphics.LEFT);
			}

			// The middle strip is drawn two strip heights above the bottom. Shifting the image up
			// by one strip shows its second band inside the clip, and shifting by two shows its
			// third.
			int y = canvasHeight - bgStripHeight - bgStripHeight;

			for (int x = parallaxOffsets[1]; x < canvasWidth; x += parallaxWidth) {
				graphics.setClip(x, y, parallaxWidth, bgStripHeight);
				graphics.drawImage(parallaxImage, x, y - bgStripHeight, Graphics.TOP | Graphics.LEFT);
			}
		}

		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		drawSpriteList(graphics, mainSprites);
		if (parallaxImage != null) {
			int y = canvasHeight - bgStripHeight;

			for (int x = parallaxOffsets[2]; x < canvasWidth; x += parallaxWidth) {
				graphics.setClip(x, y, parallaxWidth, bgStripHeight);
				graphics.drawImage(parallaxImage, x, y - bgStripHeight - bgStripHeight, Graphics.TOP | Graphics.LEFT);
			}
		}

		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		drawSpriteList(graphics, backSprites);
		drawSpriteList(graphics, frontSprites);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
	}

	/**
	 * Only sets the state; keyReleased ends the duck.
	 */
	private final void startDuck() {
		setActorAnim(actors[0], 6, 0);
		ducking = true;
	}

	/**
	 * Runs one tick of every entity: the main list's pickups and platforms, the back and front
	 * enemy lists, and the walker slots. Contact with the player uses the player's box, and the
	 * method returns early if a hit kills the player.
	 */
	private final void updateEntities() {
		int[] player = actors[0];
		int left = player[1] - actorDefs[0][4];
		int right = player[1] + actorDefs[0][5];
		int top = player[2] + actorDefs[0][6];
		int bottom = player[2] - actorDefs[0][7];
		// Milliseconds since the previous update, used by time-based counters such as the type-11
		// spawner.
		long elapsed = System.currentTimeMillis() - lastTickTime;
		if (mainSprites.next != null) {
			SpriteList node = mainSprites.next;
			SpriteList previous = mainSprites;
			for (; node != null; node = node.next) {
				int[] data = node.data;
				int type = data[0];
				if (type >= 0) {
					int[] def = actorDefs[type];
					// Types 13 and 31 always update. Other nodes update only within a screen's
					// reach of the player, and the XOR inverts this for type 11, so spawners act
					// only while out of reach.
					if (type == 13 || type == 31 || rectsOverlap(data[1], data[1], data[2], data[2], left - screenWidth,
							right + screenWidth, top + screenHeight, bottom - screenHeight) ^ type == 11) {
						if (def[9] >= 0) {
							applyActorMotion(data, def);
						}

						int x = data[1];
						int y = data[2];
						int boxLeft = x - def[4];
						int boxRight = x + def[5];
						int boxTop = y + def[6];
						int boxBottom = y - def[7];
						boolean remove = false;
						boolean touched = rectsOverlap(boxLeft, boxRight, boxTop, boxBottom, left, right, top, bottom);
						switch (type) {
						case 11:
							// Each timeout spawns a falling type-31 drop and rearms for 4000 ms
							// plus randomBits(12).
							if (data[12] - elapsed <= 0L) {
								data[12] = 4000 + GfxUtil.randomBits(12);
								spawnActor(31, x, y);
								break;
							}
							data[12] = (int) (data[12] - elapsed);
							break;
						case 12:
							// Standing area: the player's point must lie between the top of the
							// platform and 20 px below it. A new landing needs the player to be
							// falling.
							if (rectsOverlap(boxLeft, boxRight, boxTop, boxTop - 20, player[1], player[1], player[2],
									player[2])) {
								if (grabbedSprite == node) {
									if (playerMode == 0) {
										snapPlayerY(y + 12);
									}
									break;
								}
								if (grabbedSprite == null && player[8] < 0) {
									grabbedSprite = node;
									jumpPower = def[10];
									data[15] = 1;
									snapPlayerY(y + 12);
								}
								break;
							}
							// After the player leaves, data[15] shows 2 for three ticks and then
							// returns to 0.
							if (data[15] == 2) {
								if (++data[17] > 2) {
									data[17] = 0;
									data[15] = 0;
								}
							} else {
								data[15] = 0;
							}
							if (grabbedSprite == node) {
								releaseGrab();
								data[15] = 2;
							}
							break;
						case 13:
							// Frames 4 and 5 are the pop. After them the bubble is removed, and a
							// player standing on it is dropped.
							if (data[15] > 3) {
								if (++data[15] > 5) {
									remove = true;
									if (grabbedSprite == node) {
										grabbedSprite = null;
										releaseGrab();
									}
								}
								break;
							}
							// The bubble rises by the type's vertical step and pops above its
							// limit in data[9] or the top of the world.
							data[2] += actorDefs[type][1];
							if (data[2] > worldHeight || data[2] > data[9]) {
								data[15] = 4;
							}
							if (rectsOverlap(boxLeft, boxRight, boxTop, boxTop - 20, player[1], player[1], player[2],
									player[2])) {
								if (grabbedSprite == node) {
									// While stood on, the bubble squashes through frames 0 to 2.
									if (data[15] < 2) {
										data[15]++;
									}
									if (playerMode == 0) {
										snapPlayerY(data[2] + data[14] - 12);
									}
									break;
								}
								if (grabbedSprite == null && player[8] < 0) {
									grabbedSprite = node;
									jumpPower = actorDefs[0][10];
									snapPlayerY(data[2] + data[14] - 5);
								}
								break;
							}
							if (grabbedSprite == node) {
								releaseGrab();
								data[15] = 0;
							}
							break;
						case 14:
							// The exit opens only once all pieces are collected; touching it while
							// rising ends the level through state 5.
							if (piecesCollected == piecesTotal) {
								if (touched && player[8] > 0) {
									playSoundEffect(12);
									gameState = 5;
								}
								if (++data[12] == 2) {
									spawnEffect(4, data[1] - 20 + GfxUtil.randomBits(5),
											data[2] - 60 + GfxUtil.randomBits(4), 0, 4, 4 + GfxUtil.randomBits(3));
									data[12] = 0;
								}
							}
							break;
						case 16:
						case 17:
							// Sparkles appear on phases 0 and 2 of the four-phase cycle.
							if (data[15] == 0 || data[15] == 2) {
								spawnEffect(2, x + GfxUtil.randomBits(4), y + 10 + GfxUtil.randomBits(3), 0,
										3 + GfxUtil.randomBits(2), type == 16 ? 16776960 : 16777215);
							}
							if (++data[15] > 3) {
								data[15] = 0;
							}
							if (touched) {
								addScore(pickupValues[type - 16]);
								if (type == 16) {
									playSoundEffect(1);
								}
								remove = true;
							}
							break;
						case 18:
							if (touched) {
								addScore(pickupValues[2 + data[15]]);
								playSoundEffect(1);
								remove = true;
							}
							if (++data[17] > 1) {
								data[17] = 0;
								spawnEffect(2, x + GfxUtil.randomBits(4), y + 10 + GfxUtil.randomBits(3), 0,
										2 + GfxUtil.randomBits(2),
										data[15] == 0 ? 16316487 : data[15] == 1 ? 16660771 : 5176213);
							}
							break;
						case 21:
							if (++data[17] > 1) {
								data[17] = 0;
								spawnEffect(2, x + GfxUtil.randomBits(4), y + 30, 0, 3 + GfxUtil.randomBits(2),
										16776960);
							}
							if (touched) {
								addScore(pickupValues[5]);
								playSoundEffect(1);
								remove = true;
							}
							break;
						case 22:
							if (touched) {
								// data[15] holds the piece variant, 1 to 6, set by initLevel.
								collectPiece((byte) data[15]);
								playSoundEffect(2);
								remove = true;
								spawnEffects(10, 2, x - 8, y, 3, 16776960, 5, 5, 2, 0);
							}
							break;
						case 28:
							if (++data[17] > 1) {
								data[17] = 0;
								spawnEffect(3, x + GfxUtil.randomBits(4), y + 20, 0, 3 + GfxUtil.randomBits(2),
										2 + GfxUtil.randomBits(2));
							}
							if (touched) {
								// Refills health; changeHealth caps it at the full 100.
								changeHealth(actorDefs[0][3]);
								playSoundEffect(3);
								remove = true;
							}
							break;
						case 29:
							if (touched) {
								// Lives are capped at 9. changeHealth(0) only refreshes the lives
								// text.
								if (lives < 9) {
									lives++;
								}
								changeHealth(0);
								playSoundEffect(3);
								livesBlink = 10;
								remove = true;
							}
							break;
						case 30:
							if (touched) {
								// Refills coins by the starting amount, with the 99 cap.
								addCoins(effectDefs[0][7]);
								coinBlink = 10;
								remove = true;
							}
							break;
						case 31:
							// A drop is removed when it hits the player, dealing its damage, or
							// when it enters a solid tile; its step of -4 makes it fall 4 px per
							// tick.
							if (touched) {
								spawnEffects(5, 4, x - 16, y - 16, 2, 3, 5, 5, 2, 2);
								remove = true;
								changeHealth(-def[8]);
							}
							data[2] += def[1];
							data[11] = data[2] / 20;
							if (isTileSolid(data[11], data[10])) {
								spawnEffects(5, 4, x - 16, y - 16, 2, 5, 5, 5, 2, 2);
								remove = true;
							}
							break;
						case 32:
						case 33:
							if (rectsOverlap(boxLeft, boxRight, boxTop, boxTop - 20, player[1], player[1], player[2],
									player[2])) {
								if (grabbedSprite == node) {
									// While stood on, a lift rises 3 px per tick up to its limit
									// in data[8] and carries the player with it; once left, it
									// sinks back 3 px per tick.
									if (data[9] < data[8]) {
										data[2] -= 3;
										data[9] += 3;
									}
									if (playerMode == 0) {
										snapPlayerY(data[2] + def[6] - 4);
									}
									if (type == 33) {
										// Type 33 pushes the player 1 px per tick away from its
										// centre.
										int push = player[1] < data[1] + (actorDefs[type][5] >> 1) ? -1 : 1;
										player[1] += push;
										updateTileX(0);
										changeState(player, 3);
									}
									break;
								}
								if (grabbedSprite == null && player[8] < 0) {
									grabbedSprite = node;
									jumpPower = actorDefs[0][10];
									snapPlayerY(data[2] + def[6] - 4);
								}
								break;
							}
							if (grabbedSprite == node) {
								releaseGrab();
							}
							if (data[9] > 0) {
								data[9] -= 3;
								data[2] += 3;
							}
							break;
						case 34:
							if (touched) {
								// Damage applies every tick of contact; changeHealth ignores it
								// during the 30 ticks of invulnerability after a hit.
								changeHealth(-def[8]);
							}
							spawnEffect(2, x + 2 + GfxUtil.randomBits(4), y + 4 + GfxUtil.randomBits(4), 0, 2,
									16777215);
							break;
						case 35:
							if (++data[12] == 2) {
								spawnEffect(4, data[1] + 8 + GfxUtil.randomBits(4), data[2] + GfxUtil.randomBits(4), 0,
										4, 4 + GfxUtil.randomBits(3));
								data[12] = 0;
							}
							data[13] += actorDefs[13][1];
							if (data[13] >= 45) {
								int[] bubble = spawnActor(13, data[1] + GfxUtil.randomBits(5),
										data[2] + 20 + GfxUtil.randomBits(3));
								int size = 36 - GfxUtil.randomBits(31) % 10;
								bubble[13] = size;
								bubble[14] = size + 3;
								bubble[9] = data[9];
								data[13] = 0;
							}
							break;
						default:
							break;
						}

						// Stepping node back to previous lets the for-update move on to the
						// removed node's successor.
						if (remove) {
							node = previous;
							previous.removeNext();
						}
					}
				}

				previous = node;
			}
		}

		if (backSprites.next != null) {
			for (SpriteList node = backSprites.next; node != null; node = node.next) {
				moveEnemy(node.data, node.data[7] < 0);
			}
		}

		if (frontSprites.next != null) {
			SpriteList node = frontSprites.next;
			SpriteList previous = frontSprites;
			for (; node != null; node = node.next) {
				int type = node.data[0];
				int[] def = actorDefs[type];
				int x = node.data[1];
				int y = node.data[2];
				int boxLeft = x - def[4];
				int boxRight = x + def[5];
				int boxTop = y + def[6];
				int boxBottom = y - def[7];
				// Type 15 follows its motion table, deals its damage once on contact, and is
				// destroyed by that contact.
				if (type == 15) {
					applyActorMotion(node.data, def);
					if (rectsOverlap(boxLeft, boxRight, boxTop, boxBottom, left, right, top, bottom)) {
						changeHealth(-def[8]);
						playSoundEffect(11);
						spawnEffects(5, 4, x - 16, y - 16, 2, 3, 5, 5, 2, 2);
						node = previous;
						previous.removeNext();
						// If that hit killed the player, the rest of the tick is skipped.
						if (!playerAlive) {
							return;
						}
					}
				} else {
					// Other front enemies deal damage on every tick of contact; changeHealth
					// ignores it while invulnerable, and the sounds also play only then.
					if (rectsOverlap(boxLeft, boxRight, boxTop, boxBottom, left, right, top, bottom)) {
						if (invulnTimer == 0) {
							if (type == 4) {
								playSoundEffect(9);
							} else if (type == 6) {
								playSoundEffect(10);
							}
						}

						changeHealth(-def[8]);
						if (!playerAlive) {
							return;
						}
					}

					moveEnemy(node.data, node.data[7] < 0);
				}

				previous = node;
			}
		}

		// Walkers are updated only when standing on ground and within reach of the player.
		for (int index = 1; index < 25; index++) {
			if (actors[index][0] > 0 && actors[index][9] >= 0) {
				int[] actor = actors[index];
				int type = actor[0];
				int[] def = actorDefs[type];
				int x = actor[1];
				int y = actor[2];
				if (rectsOverlap(x, x, y, y, left - screenWidth, right + screenWidth, top + screenHeight,
						bottom - screenHeight)) {
					int boxLeft = x - def[4];
					int boxRight = x + def[5];
					int boxTop = y + def[6];
					int boxBottom = y - def[7];
					int wasWalking = actor[4];
					int direction = actor[7];
					if (rectsOverlap(boxLeft, boxRight, boxTop, boxBottom, left, right, top, bottom)) {
						if (invulnTimer == 0 && type > 1) {
							playSoundEffect(8);
						}

						changeHealth(-def[8]);
						if (!playerAlive) {
							return;
						}
					}

					boolean walking = false;
					long now = System.currentTimeMillis();
					long waited = now - actorTimers[index];
					switch (type) {
					case 1:
						// Walkers alternate between walking and resting. A resting walker whose
						// timer has passed starts walking for 2000 ms plus randomBits(11); a
						// walking walker whose timer has passed rests for 1000 ms plus
						// randomBits(10). Dead walkers (health 0) never walk.
						walking = actor[3] > 0 && (actor[9] >= 0 & (wasWalking == 0 ^ waited <= 0L));
						actor[4] = walking ? 1 : 0;
						if (wasWalking == 0 && walking) {
							actorTimers[index] = now + 2000L + GfxUtil.randomBits(11);
						}

						if (wasWalking != 0 && !walking) {
							actorTimers[index] = now + 1000L + GfxUtil.randomBits(10);
						}

						if (walking && GfxUtil.randomBits(7) < 1) {
							actor[7] = -direction;
						}
						break;
					default:
						break;
					}

					if (walking) {
						moveActorHorizontal(index, actor[7] < 0);
					}

					// If the step left the walker without ground, it gets its ground back, turns,
					// and steps the other way.
					if (actor[9] < 0) {
						actor[9] = actor[2];
						if (walking) {
							actor[7] = -direction;
							moveActorHorizontal(index, -direction < 0);
						}
					}
				}
			}
		}

		lastTickTime = System.currentTimeMillis();
	}

	/**
	 * Moves every live particle one tick. Projectiles check hits along their path, types 0 and 1
	 * bounce off tiles, and every type is pulled down by one unit of speed per tick.
	 */
	private final void updateEffects() {
		for (int i = 0; i < 100; i++) {
			int[] effect = effectList[i];
			int type = effect[0];
			if (type >= 0) {
				int dx = effect[3];
				int nextX = effect[1] + dx;
				int dy = effect[4];
				int nextY = effect[2] + dy;
				// A particle is freed when its speed is zero or when its next position leaves the
				// world.
				if (dx == 0 && dy == 0 || nextX < 0 || nextX >= worldWidth || nextY < 0 || nextY >= worldHeight) {
					effect[0] = -1;
				} else {
					// A projectile leaves a bubble trail. It tests the box it sweeps between its
					// old and new positions, first against walker slots and then against the front
					// list.
					if (type == 0) {
						spawnEffect(3, effect[1], effect[2], dx, 3, 1 + GfxUtil.randomBits(2));
						int minX;
						int maxX;
						if (dx > 0) {
							minX = effect[1];
							maxX = nextX;
						} else {
							maxX = effect[1];
							minX = nextX;
						}

						int minY;
						int maxY;
						if (dy > 0) {
							minY = effect[2];
							maxY = nextY;
						} else {
							maxY = effect[2];
							minY = nextY;
						}

						try {
							for (int j = 1; j < 25; j++) {
								if (actors[j][0] > 0 && hitEnemy(minX, maxX, maxY, minY, actors[j]) > 0) {
									effect[0] = -1;
									break;
								}
							}

							if (effect[0] >= 0 && frontSprites.next != null) {
								for (SpriteList previous = frontSprites; previous.next != null; previous = previous.next) {
									byte hit = hitEnemy(minX, maxX, maxY, minY, previous.next.data);
									if (hit > 0) {
										// Only a kill (2) removes a list enemy; array actors are
										// freed by hitEnemy setting their type to -1.
										if (hit == 2) {
											previous.removeNext();
										}

										effect[0] = -1;
										break;
									}
								}
							}
						} catch (Exception e) {
						}

						if (effect[0] < 0) {
							continue;
						}
					}

					// Gravity is applied before the bounce, so the halved bounce speed already
					// includes it.
					dy--;
					if (type < 2) {
						int column = nextX / 20;
						int row = nextY / 20;
						if (isTileSolid(row, column)) {
							// bounce off the side of the tile that was entered
							if (column == effect[5] && row != effect[6]) {
								nextY = dy > 0 ? row * 20 : effect[6] * 20 - 1;
								row = effect[6];
								dx /= 2;
								dy = -dy / 2;
							} else if (column != effect[5] && row == effect[6]) {
								// Hitting a wall from the side reverses and halves dx and halves
								// dy; for example, dx 8 and dy 3 become -4 and 1.
								nextX = dx > 0 ? column * 20 : effect[5] * 20 - 1;
								column = effect[5];
								dx = -dx / 2;
								dy /= 2;
							} else if (column != effect[5] && row != effect[6]) {
								nextX = dx > 0 ? column * 20 : effect[5] * 20 - 1;
								nextY = dy > 0 ? row * 20 : effect[6] * 20 - 1;
								column = effect[5];
								row = effect[6];
								dx = -dx / 2;
								dy = -dy / 2;
							}
						}

						effect[5] = column;
						effect[6] = row;
					}

					effect[1] = nextX;
					effect[2] = nextY;
					effect[3] = dx;
					effect[4] = dy;
				}
			}
		}
	}

	/**
	 * Moves a list enemy one step. It turns at walls, sometimes at random, and moves vertically in
	 * row steps every few ticks. Callers pass the current facing, so the first test returns early
	 * only when the direction is 0.
	 */
	private final void moveEnemy(int[] actor, boolean left) {
		if (!(left ^ actor[7] > 0)) {
			actor[7] = -actor[7];
			return;
		}

		// Animation 7 plays a turn; the enemy reverses on the turn's last frame and then walks
		// again.
		if (actor[12] == 7) {
			if (changeState(actor, 7)) {
				if (actor[15] == actor[14] && actor[17] == 0) {
					actor[7] = -actor[7];
				}

				return;
			}

			setActorAnim(actor, 1, 0);
		}

		int type = actor[0];
		int dx = actor[7];
		int dy = actor[8];
		int column = actor[10];
		int row = actor[11];
		// A solid tile two columns ahead, or a random draw of 0 from randomBits(7), makes types 4
		// to 6 play the turn animation, other types reverse, and types 2 and 3 keep going.
		if (isTileSolid(row, column + dx + dx) || GfxUtil.randomBits(7) < 1) {
			if (type >= 4 && type <= 6) {
				setActorAnim(actor, 7, 0);
				return;
			}

			if (type != 2 && type != 3) {
				actor[7] = -actor[7];
				dx = -dx;
			}
		}

		// actor[8] is a row step of ±1 that reverses at the map's top and bottom and at solid
		// tiles.
		int nextRow = row + dy;
		if (nextRow < 0 || nextRow >= mapRows || isTileSolid(nextRow, column)) {
			actor[8] = -actor[8];
			dy = -dy;
		}

		actor[1] += dx * actorDefs[type][0];
		actor[10] = actor[1] / 20;
		// actor[9] is a countdown that moves the enemy vertically when it reaches 0. With def[10]
		// = 3 it goes 3, 2, 1, 0 (move), -1, then restarts. With 0 or -1 it never reaches 0 after
		// a decrement, so the enemy only moves horizontally.
		if (actor[9] < 0) {
			actor[9] = actorDefs[type][10];
		} else if (--actor[9] == 0) {
			actor[2] += dy * actorDefs[type][1];
			actor[11] = actor[2] / 20;
		}

		changeState(actor, actor[12]);
	}

	/**
	 * Steps a slot actor sideways and settles it against walls, ledges and the world edges. A
	 * request against the current facing only turns the actor this tick.
	 */
	private final void moveActorHorizontal(int index, boolean left) {
		int[] actor = actors[index];
		if (!(left ^ actor[7] > 0)) {
			actor[7] = -actor[7];
			return;
		}

		int type = actor[0];
		int prevX = actor[1];
		int speed = actorDefs[type][0];
		if (actor[9] >= 0) {
			changeState(actor, 1);
		}

		// At a world edge the actor is placed 1 px inside; walkers also lose their ground there.
		if (left) {
			if (actor[1] - speed - actorDefs[type][4] < 0) {
				actor[1] = actorDefs[type][4] + 1;
				updateTileX(index);
				if (index > 0) {
					actor[9] = -1;
				}

				return;
			}

			actor[1] -= speed;
		} else {
			if (actor[1] + speed + actorDefs[type][5] - 1 >= worldWidth) {
				actor[1] = worldWidth - actorDefs[type][5] - 1;
				updateTileX(index);
				if (index > 0) {
					actor[9] = -1;
				}

				return;
			}

			actor[1] += speed;
		}

		updateTileX(index);
		int edgeColumn = left ? tileColumn(index, -actorDefs[type][4]) : tileColumn(index, actorDefs[type][5]);
		// The player checks ground under its centre column and walkers under their leading edge,
		// so walkers turn before stepping over a ledge.
		int footColumn = index == 0 ? actor[10] : edgeColumn;
		int headRow = tileRow(index, actorDefs[type][6]);
		int row = actor[11];

		int wallRow = headRow;
		// Any solid tile between head height and foot row at the leading edge cancels the step and
		// makes the actor airborne.
		while (wallRow > row && !isTileSolid(wallRow, edgeColumn)) {
			wallRow--;
		}

		if (wallRow > row) {
			actor[1] = prevX;
			actor[9] = -1;
			updateTileX(index);
			return;
		}

		// An airborne actor above the surface of a solid foot tile (12 px into it) lands there;
		// the player also becomes grounded.
		if (isTileSolid(row, footColumn) && actor[8] <= 0) {
			int groundY = row * 20 + 12;
			if (actor[9] < 0 && groundY < actor[2]) {
				if (index == 0) {
					if (actor[12] != 1) {
						setActorAnim(actor, 0, 0);
					}

					playerMode = 0;
				}

				actor[9] = groundY;
				actor[2] = groundY;
				updateTileY(index);
			}
			return;
		}

		// No ground ahead: walkers step back and become airborne, while the player starts falling
		// unless it stands on a platform.
		if (index > 0) {
			actor[1] = prevX;
			updateTileX(index);
		} else {
			if (grabbedSprite != null) {
				return;
			}

			if (playerMode == 0) {
				playerMode = 2;
				setActorAnim(actors[0], 3, 0);
			}
		}

		actor[9] = -1;
	}

	/**
	 * Free-camera move. It clamps to the world like scrollCamera but always rebuilds the tile
	 * window.
	 */
	private final void moveCamera(int dx, int dy) {
		cameraX += dx;
		cameraY += dy;
		if (cameraX < 0) {
			cameraX = 0;
		}

		if (cameraY < 0) {
			cameraY = 0;
		}

		if (cameraX + canvasWidth >= worldWidth) {
			cameraX = worldWidth - canvasWidth;
		}

		if (cameraY + canvasHeight >= worldHeight) {
			cameraY = worldHeight - canvasHeight;
		}

		scrollCol = cameraX / 20;
		lastCol = scrollCol + visibleCols + 2;
		if (lastCol > mapCols) {
			lastCol = mapCols;
		}

		tileOffsetX = scrollCol * 20 - cameraX;
		if (background != null) {
			bgOffsetX = cameraX * (background.getWidth() - canvasWidth) / (worldWidth - canvasWidth);
		}

		scrollRow = cameraY / 20;
		lastRow = scrollRow + visibleRows + 2;
		tileOffsetY = canvasHeight - lastRow * 20 + cameraY;
		if (background != null) {
			bgOffsetY = canvasHeight + cameraY * (background.getHeight() - canvasHeight) / (worldHeight - canvasHeight);
		}
	}

	private final void applyActorMotion(int[] actor, int[] def) {
		int moveId = def[9];
		int frame = actor[5];
		if (frame >= 0) {
			if (moveId > 255) {
				moveId = (byte) moveId;
			}

			// Adds the next dx, dy pair. Only tables with a looping id wrap back to the start.
			actor[1] += actorMoves[moveId][frame];
			actor[2] += actorMoves[moveId][frame + 1];
			frame += 2;
			if (frame >= actorMoves[moveId].length && def[9] > 255) {
				frame = 0;
			}

			actor[5] = frame;
		}
	}

	/**
	 * Jump key. It launches from a platform, extends a jump already in progress, or starts a jump
	 * from the ground or from a stair tile.
	 */
	private final void handleJump() {
		if (grabbedSprite != null) {
			actors[0][8] = jumpPower;
			actors[0][9] = -1;
			// A type-12 platform launches the player as a fall with the platform's speed and plays
			// its bounce. Other platforms start a normal jump, whose extra boost is 25 minus the
			// launch speed.
			if (grabbedSprite.data[0] == 12) {
				playerMode = 2;
				grabbedSprite.data[15] = 2;
			} else {
				jumpPower = 25 - jumpPower;
				playerMode = 1;
				grabbedSprite.data[15] = 0;
			}

			setActorAnim(actors[0], 5, 0);
			grabbedSprite = null;
		}

		// Holding jump keeps the rise speed at 4 for as long as boost remains. For example, a
		// launch at 8 leaves 17 of boost; when gravity brings the speed to 3, one unit is spent to
		// put it back to 4.
		if (actors[0][12] == 5) {
			if (jumpPower > 0) {
				if (actors[0][8] < 4) {
					jumpPower -= 4 - actors[0][8];
					actors[0][8] = 4;
				}
				return;
			}

			setActorAnim(actors[0], 3, 0);
			return;
		}

		// Stairs allow a jump even while the player counts as falling.
		if (playerMode == 0 && actors[0][9] >= 0 || isStairTile(actors[0][11], actors[0][10])) {
			actors[0][9] = -1;
			actors[0][8] = actorDefs[0][10];
			playerMode = 1;
			jumpPower = 25 - actors[0][8];
			setActorAnim(actors[0], 5, 0);
		}
	}

	/**
	 * Creates an actor record and returns it. Type 1 takes a free walker slot and returns null
	 * when all 24 are used; types 2-10 and 15 go to the back or front list; every other type goes
	 * to the main list.
	 */
	private final int[] spawnActor(int type, int x, int y) {
		if (type == 1) {
			for (int i = 1; i < 25; i++) {
				if (actors[i][0] == -1) {
					int[] actor = actors[i];
					initActor(actor, type, x + 10, y);
					actor[7] = -1;
					actor[9] = actor[2];
					setActorAnim(actor, 1, 0);
					actorTimers[i] = 0L;
					return actor;
				}
			}

			return null;
		}

		if (type >= 2 && type <= 10 || type == 15) {
			int[] actor = new int[18];
			initActor(actor, type, x + 10, y);
			actor[7] = 1;
			actor[8] = -1;
			// List enemies start facing right, with a row step of -1 and the vertical countdown
			// set to def[10].
			actor[9] = actorDefs[type][10];
			setActorAnim(actor, 1, 0);
			if (type >= 8 && type <= 10) {
				SpriteList.add(actor, backSprites);
			} else {
				SpriteList.add(actor, frontSprites);
			}

			return actor;
		}

		int[] actor = new int[18];
		initActor(actor, type, x, y);
		SpriteList.add(actor, mainSprites);
		return actor;
	}

	/**
	 * Writes a particle into the ring of 100 slots. The newest particle overwrites the oldest one,
	 * except that live projectiles are skipped. Sparks (type 2) are dropped at quality 0 and 2.
	 */
	private final void spawnEffect(int type, int x, int y, int dx, int dy, int param) {
		if (type == 2 && (graphicsQuality == 2 || graphicsQuality == 0)) {
			return;
		}

		int[] effect = effectList[effectIndex];
		effect[0] = type;
		effect[1] = x;
		effect[2] = y;
		// Speeds are scaled by the effectDefs row for this effect type.
		effect[3] = effectDefs[type][0] * dx;
		effect[4] = effectDefs[type][1] * dy;
		if (type < 2) {
			effect[5] = x / 20;
		}

		effect[6] = y / 20;
		effect[13] = 0;
		effect[11] = 0;
		effect[10] = 0;
		effect[12] = param;
		// The cursor advances after writing, so it always points at the slot to use next.
		if (++effectIndex >= 100) {
			effectIndex = 0;
		}

		// projectiles keep their slot
		while (effectList[effectIndex][0] == 0) {
			if (++effectIndex >= 100) {
				effectIndex = 0;
			}
		}
	}

	/**
	 * Spawns count particles, adding randomBits of the given widths to position, rise speed and
	 * parameter.
	 */
	private final void spawnEffects(int count, int type, int x, int y, int dy, int param, int xBits, int yBits,
			int dyBits, int paramBits) {
		for (int i = count - 1; i >= 0; i--) {
			spawnEffect(type, x + GfxUtil.randomBits(xBits), y + GfxUtil.randomBits(yBits), 0,
					dy + GfxUtil.randomBits(dyBits), param + GfxUtil.randomBits(paramBits));
		}
	}

	/**
	 * Opens state 10 with a 20x10 box. A stateTimer of 1 makes it run on the next tick, and next
	 * is the state entered once a key dismisses it.
	 */
	private final void showMessage(String text, int color, int next) {
		gameState = 10;
		stateTimer = 1;
		nextState = next;
		messageText = text;
		messageColor = color;
		messageWidth = 20;
		messageHeight = 10;
		messageX = centerX - (GfxUtil.stringWidth(messageText) >> 1);
	}

	/**
	 * Advances an actor's animation by one tick, or switches to anim when a different one is
	 * playing. It returns false only when a one-shot animation has finished; animations 1, 3 and 5
	 * loop.
	 */
	private final boolean changeState(int[] actor, int anim) {
		int current = actor[12];
		if (current != anim) {
			// A hurt animation (4) is never interrupted: the call reports true without switching.
			if (current != 4) {
				setActorAnim(actor, anim, 0);
			}
			return true;
		}

		// Each frame shows for delay + 1 ticks, so with delay 1 the frame advances every second
		// call.
		actor[17]++;
		if (actor[17] > actor[16]) {
			if (actor[15] >= actor[14]) {
				if (current != 1 && current != 5 && current != 3) {
					// A finished one-shot stays pinned so that later calls keep returning false.
					actor[17] = actor[16];
					return false;
				}

				actor[15] = actor[13];
				actor[17] = 0;
				return true;
			}

			actor[15]++;
			actor[17] = 0;
		}

		int frame = actor[15];
		int lastFrame = actor[14];
		// Frames whose first layer is empty are skipped.
		while (frameLayers[0][frame] == 0 && frame < lastFrame) {
			frame++;
		}

		if (frame >= lastFrame && frameLayers[0][frame] == 0) {
			if (current != 1 && current != 5 && current != 3) {
				return false;
			}

			actor[15] = actor[13];
			actor[17] = 0;
			return true;
		}

		actor[15] = frame;
		return true;
	}

	/**
	 * Advances up to level 9. Reaching a level for the first time records the current score and
	 * lives as that level's starting values; after level 9 the ending message leads to state 4.
	 */
	private final void nextLevel() {
		if (currentLevel < 9) {
			currentLevel++;
			if (highestLevel < currentLevel) {
				highestLevel = currentLevel;
				bestScore = score;
				maxLives = lives;
			}

			releaseLevel();
			if (frameImage == null) {
				try {
					frameImage = Image.createImage("/or.png");
				} catch (Exception e) {
				}
			}

			loadLevel(false);
			stateTimer = 0;
			gameState = 0;
			return;
		}

		showMessage(texts[3][2], 5271224, 4);
	}

	/**
	 * Draws whatever the game thread set up. The intro stages come first, then the loading bar,
	 * text screens, the play view with HUD, and otherwise the menu; any exception is printed
	 * rather than thrown.
	 */
	public final void paint(Graphics graphics) {
		try {
			if (showingIntro) {
				switch (introStage) {
				case 0:
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, canvasWidth, canvasHeight);
					graphics.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
					return;
				case 1:
					graphics.setColor(GfxUtil.SCREEN_COLOR);
					graphics.fillRect(0, 0, canvasWidth, canvasHeight);
					if (frameImage != null) {
						graphics.drawImage(frameImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
					}

					if (logoImage != null) {
						graphics.drawImage(logoImage, slideX, slideY, Graphics.HCENTER | Graphics.VCENTER);
					}
					return;
				case 2:
				case 3: {
					graphics.setColor(GfxUtil.SCREEN_COLOR);
					graphics.fillRect(0, 0, canvasWidth, canvasHeight);
					if (frameImage != null) {
						graphics.drawImage(frameImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
					}

					if (logoImage != null) {
						graphics.drawImage(logoImage, slideX, slideY, Graphics.HCENTER | Graphics.VCENTER);
					}

					// The prompt box is sized from the first text line. It shows only on stage 2,
					// so run's alternation makes it blink.
					int halfWidth = GfxUtil.stringWidth(texts[0][0]) + 10 >> 1;
					int halfHeight = GfxUtil.lineHeight() + 10;
					if (introStage == 2) {
						GfxUtil.drawPanel(graphics, centerX - halfWidth, centerY - halfHeight, halfWidth << 1,
								halfHeight << 1);
						GfxUtil.fillAlphaRect(graphics, centerX - halfWidth + 2, centerY - halfHeight + 2,
								(halfWidth << 1) - 4, (halfHeight << 1) - 4, -2142212424);
						GfxUtil.drawString(graphics, texts[0][0], centerX, centerY - 3,
								Graphics.HCENTER | Graphics.BOTTOM);
						GfxUtil.drawString(graphics, texts[0][1], centerX, centerY, Graphics.HCENTER | Graphics.TOP);
					}

					halfHeight -= 5;
					int leftWidth = GfxUtil.stringWidth(texts[0][2]);
					GfxUtil.drawBox(graphics, 0, canvasHeight - halfHeight, leftWidth + 8, halfHeight, 5271224);
					GfxUtil.drawString(graphics, texts[0][2], 4, canvasHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
					int rightWidth = GfxUtil.stringWidth(texts[0][3]);
					GfxUtil.drawBox(graphics, canvasWidth - rightWidth - 8, canvasHeight - halfHeight,
							rightWidth + 8, halfHeight, 5271224);
					GfxUtil.drawString(graphics, texts[0][3], canvasWidth - rightWidth - 4, canvasHeight - 4,
							Graphics.LEFT | Graphics.BOTTOM);
					return;
				}
				case 7:
				case 8:
				case 9:
					GfxUtil.drawBox(graphics, centerX - (messageWidth >> 1), centerY - (messageHeight >> 1),
							messageWidth, messageHeight, messageColor);
					return;
				case 10:
				case 11: {
					graphics.setColor(64);
					if (introStage == 10) {
						// Diagonal lines every 2 px fill the screen behind the message.
						for (int i = canvasHeight + canvasWidth; i >= 0; i -= 2) {
							graphics.drawLine(0, i, i, 0);
						}
					} else {
						graphics.setColor(GfxUtil.SCREEN_COLOR);
						graphics.fillRect(0, 0, canvasWidth, canvasHeight);
						if (background != null) {
							graphics.drawImage(background, centerX, 0, Graphics.HCENTER | Graphics.TOP);
						}

						drawSpriteList(graphics, mainSprites);
						graphics.setClip(0, 0, canvasWidth, canvasHeight);
						for (int i = 99; i >= 0; i--) {
							if (effectList[i][0] >= 0) {
								drawEffect(graphics, i);
							}
						}
					}

					drawAnimated(graphics, actors[0]);
					graphics.setClip(0, 0, canvasWidth, canvasHeight);
					GfxUtil.drawBox(graphics, centerX - (messageWidth >> 1), centerY - (messageHeight >> 1),
							messageWidth, messageHeight, messageColor);
					GfxUtil.drawString(graphics, messageText, messageX, centerY - (GfxUtil.fontHeight >> 1),
							Graphics.TOP | Graphics.LEFT);
					int width = GfxUtil.stringWidth(texts[0][7]);
					int height = GfxUtil.lineHeight() + 5;
					GfxUtil.drawBox(graphics, canvasWidth - width - 8, canvasHeight - height, width + 8, height,
							5271224);
					GfxUtil.drawString(graphics, texts[0][7], canvasWidth - width - 4, canvasHeight - 4,
							Graphics.LEFT | Graphics.BOTTOM);
					return;
				}
				default:
					return;
				}
			}

			if (loadingScreen) {
				GfxUtil.paintLoadingBar(graphics);
				return;
			}

			if (showingTextScreen) {
				GfxUtil.paintTextScreen(graphics);
				return;
			}

			// The play view is drawn back to front: sky, background image, back list, tiles, main
			// list, player, walkers, front list, effects, then the HUD.
			if (!inMenu && !pauseDrawn) {
				int tileX = tileOffsetX;
				int tileY = tileOffsetY;
				int startX = tileX;
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				graphics.setColor(skyColor);
				graphics.fillRect(0, 0, canvasWidth, canvasHeight);
				if (background != null) {
					graphics.drawImage(background, -bgOffsetX, bgOffsetY, Graphics.LEFT | Graphics.BOTTOM);
				}

				drawSpriteList(graphics, backSprites);
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				// Rows are drawn from the top visible row downward, since row numbers grow upward
				// while screen y grows downward.
				int row = lastRow - 1;
				while (row >= scrollRow) {
					if (row < mapRows && row >= 0) {
						int column = scrollCol;
						while (column < lastCol) {
							drawTile(graphics, tileMap[row][column], tileX, tileY);
							column++;
							tileX += 20;
						}
						tileX = startX;
					}
					row--;
					tileY += 20;
				}

				drawSpriteList(graphics, mainSprites);
				if (playerVisible) {
					drawAnimated(graphics, actors[0]);
				}

				for (int i = 24; i > 0; i--) {
					if (actors[i][0] >= 0) {
						drawActor(graphics, actors[i]);
					}
				}

				drawSpriteList(graphics, frontSprites);
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				for (int i = 99; i >= 0; i--) {
					if (effectList[i][0] >= 0) {
						drawEffect(graphics, i);
					}
				}

				// With the game paused, the scene is drawn once and the menu is drawn over it.
				if (paused) {
					pauseDrawn = true;
					GfxUtil.paintMenu(graphics);
					return;
				}

				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				graphics.setColor(14942001);
				if (arrowRight) {
					GfxUtil.drawHorizontalArrow(graphics, canvasWidth - 7 - arrowPhase, centerY, 11, 1);
				} else if (arrowLeft) {
					GfxUtil.drawHorizontalArrow(graphics, 7 + arrowPhase, centerY, 11, -1);
				}

				if (arrowDown) {
					GfxUtil.drawVerticalArrow(graphics, centerX, canvasHeight - 7 - arrowPhase, 11, 1);
				} else if (arrowUp) {
					GfxUtil.drawVerticalArrow(graphics, centerX, hudHeight + 7 + arrowPhase, 11, -1);
				}

				GfxUtil.drawPanel(graphics, 0, 0, coinPanelWidth, hudHeight);
				// Each HUD value blinks while its countdown is odd.
				if (coinBlink % 2 == 0) {
					drawHudIcon(graphics, 268, 2, 3);
					GfxUtil.drawString(graphics, coinText, 15, 3 + GfxUtil.fontAscent,
							Graphics.LEFT | Graphics.VCENTER);
				}

				GfxUtil.drawPanel(graphics, coinPanelWidth, 0, scorePanelWidth, hudHeight);
				if (scoreBlink % 2 == 0) {
					drawHudIcon(graphics, 248, coinPanelWidth + 2, 2);
					GfxUtil.drawString(graphics, scoreText, coinPanelWidth + 18, 3 + GfxUtil.fontAscent,
							Graphics.LEFT | Graphics.VCENTER);
				}

				GfxUtil.drawPanel(graphics, canvasWidth - livesPanelWidth, 0, livesPanelWidth, hudHeight);
				drawHudIcon(graphics, 264, canvasWidth - livesPanelWidth + 2, 2);
				if (livesBlink % 2 == 0) {
					GfxUtil.drawString(graphics, livesText, canvasWidth - livesPanelWidth + 22,
							3 + GfxUtil.fontAscent, Graphics.LEFT | Graphics.VCENTER);
				}

				// The piece panel is drawn only while any part of it is above the bottom edge.
				if (slotsY < canvasHeight) {
					drawSlots(graphics);
				}

				if (hurtBlink % 2 == 0) {
					drawHealthBar(graphics, 2, canvasHeight - slotHeight - 2);
				}

				if (freeCam) {
					graphics.setColor(255);
					graphics.drawRect(0, 0, canvasWidth - 1, canvasHeight - 1);
				}

				if (showStats) {
					graphics.setColor(255, 255, 255);
					GfxUtil.drawString(graphics, "Math=" + mathTime, 0, canvasHeight - 40,
							Graphics.TOP | Graphics.LEFT);
					GfxUtil.drawString(graphics, "Paint=" + paintTime, 0, canvasHeight - 30,
							Graphics.TOP | Graphics.LEFT);
				}
				return;
			}

			GfxUtil.paintMenu(graphics);
		} catch (Exception e) {
			System.out.println("Paint Error");
			e.printStackTrace();
		}
	}

	/**
	 * Draws the icon and the gauge. The full span gets the background colours first, then the fill
	 * runs from healthBarY down. For example, span 25 with 60 of 100 health gives 25 - 15 = 10, so
	 * the fill starts 10 px down.
	 */
	private final void drawHealthBar(Graphics graphics, int x, int y) {
		drawHudIcon(graphics, 265, x, y);
		y += 8;
		int bottom = y + healthBarSpan - 1;
		graphics.setColor(0);
		graphics.drawLine(x, y, x, bottom);
		graphics.drawLine(x + 10, y, x + 10, bottom);
		drawGaugeColumn(graphics, x, y, bottom, gaugeColors);
		drawGaugeColumn(graphics, x, y + healthBarY, bottom, healthColors);
		if (actors[0][3] < 15) {
			// Below 15 health the icon under the gauge alternates between two frames every two
			// paints.
			drawHudIcon(graphics, 266 + (lowHealthFrame >> 1), x, bottom + 1);
			if (++lowHealthFrame > 3) {
				lowHealthFrame = 0;
			}
			return;
		}

		drawHudIcon(graphics, 267, x, bottom + 1);
	}

	/**
	 * Shades a 10 px wide column with four colour bands at fixed offsets 1 to 9; the borders at 0
	 * and 10 are drawn by the caller.
	 */
	private static void drawGaugeColumn(Graphics graphics, int x, int top, int bottom, int[] colors) {
		graphics.setColor(colors[0]);
		graphics.drawLine(x + 1, top, x + 1, bottom);
		graphics.drawLine(x + 4, top, x + 4, bottom);
		graphics.drawLine(x + 9, top, x + 9, bottom);
		graphics.setColor(colors[1]);
		graphics.drawLine(x + 5, top, x + 5, bottom);
		graphics.drawLine(x + 6, top, x + 6, bottom);
		graphics.drawLine(x + 8, top, x + 8, bottom);
		graphics.setColor(colors[2]);
		graphics.drawLine(x + 2, top, x + 2, bottom);
		graphics.drawLine(x + 3, top, x + 3, bottom);
		graphics.setColor(colors[3]);
		graphics.drawLine(x + 7, top, x + 7, bottom);
	}

	/**
	 * Draws an outlined ellipse with a one-pixel highlight up and to the left of the centre.
	 */
	private static void drawBubble(Graphics graphics, int x, int y, int width, int height) {
		int radiusX = width >> 1;
		int radiusY = height >> 1;
		int shineX = x - (radiusX >> 1) - 1;
		int shineY = y - (radiusY >> 1);
		graphics.setColor(11520480);
		graphics.drawArc(x - radiusX, y - radiusY, radiusX + radiusX - 1, radiusY + radiusY - 1, 0, 360);
		graphics.setColor(13290443);
		graphics.drawLine(shineX, shineY, shineX, shineY);
	}

	/**
	 * Draws the contents, with the front frame shifted by the given offsets, then three rings
	 * whose middle ring is light.
	 */
	private final void drawBigBubble(Graphics graphics, int x, int y, int width, int height, int offsetX, int offsetY,
			int frontFrame, int backFrame) {
		int left = x - (width >> 1);
		int top = y - height - 1;
		drawFrame(graphics, frontFrame, x + offsetX, y + offsetY, false);
		drawFrame(graphics, backFrame, x - offsetX, y, false);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(6980225);
		graphics.drawArc(left, top, width, height, 0, 360);
		graphics.setColor(2774354);
		graphics.drawArc(left + 2, top + 2, width - 4, height - 4, 0, 360);
		graphics.setColor(16777215);
		graphics.drawArc(left + 1, top + 1, width - 2, height - 2, 0, 360);
	}

	/**
	 * Draws one actor if its box comes within 20 px of the view horizontally and overlaps it
	 * vertically. Types below 11 use frame layers; every other type draws a fixed sprite frame
	 * chosen here.
	 */
	private final void drawActor(Graphics graphics, int[] actor) {
		int type = actor[0];
		int x = actor[1];
		int y = actor[2];
		if (type >= 0 && x + actorDefs[type][5] >= cameraX - 20
				&& x - actorDefs[type][4] <= cameraX + canvasWidth + 20) {
			int screenX = x - cameraX - actorDefs[type][4];
			// Flips world y to screen y: the higher the actor, the smaller the screen y.
			int screenY = canvasHeight - y + cameraY;
			if (y + actorDefs[type][6] >= cameraY && y - actorDefs[type][7] <= cameraY + canvasHeight) {
				if (type < 11) {
					drawAnimated(graphics, actor);
					return;
				}

				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				switch (type) {
				case 12:
					drawFrame(graphics, 230 + actor[15], screenX, screenY, false);
					return;
				case 13: {
					int bubbleX = x - cameraX;
					// Small bubbles shift their contents toward the centre, by half the size
					// shortfall.
					int offsetX = actor[13] < 35 ? (36 - actor[13]) >> 1 : 0;
					int offsetY = actor[14] < 39 ? (39 - actor[14]) >> 1 : 0;
					switch (actor[15]) {
					case 0:
						drawBigBubble(graphics, bubbleX, screenY, actor[13], actor[14], offsetX, offsetY, 234, 235);
						break;
					case 1:
						drawBigBubble(graphics, bubbleX, screenY, actor[13], actor[14] - 4, offsetX, offsetY, 236,
								237);
						break;
					case 2:
						drawBigBubble(graphics, bubbleX, screenY, actor[13] + 4, actor[14] - (actor[14] >> 2),
								offsetX, offsetY, 238, 239);
						break;
					case 4:
						drawFrame(graphics, 240, screenX, screenY, false);
						break;
					case 5:
						drawFrame(graphics, 241, screenX, screenY, false);
						break;
					default:
						break;
					}
					return;
				}
				case 14:
					drawFrame(graphics, 243, screenX, screenY, false);
					return;
				case 15:
					drawFrame(graphics, 227, screenX, screenY, false);
					return;
				case 16:
				case 17:
					// Pickups 16 and 17 use three frames each, in the phase order 0, 1, 2, 1.
					drawFrame(graphics, 245 + (type - 16) * 3 + (actor[15] > 2 ? 1 : actor[15]), screenX, screenY,
							false);
					return;
				case 18:
					drawFrame(graphics, 251 + actor[15], screenX, screenY, false);
					return;
				case 21:
					drawFrame(graphics, 254, screenX, screenY, false);
					return;
				case 22:
					// Variants 5 and 6 add a second frame on top.
					drawFrame(graphics, 254 + actor[15], screenX, screenY, false);
					if (actor[15] >= 5) {
						drawFrame(graphics, 256 + actor[15], screenX, screenY, false);
						return;
					}
					break;
				case 28:
					drawFrame(graphics, 263, screenX, screenY, false);
					return;
				case 29:
					drawFrame(graphics, 264, screenX, screenY, false);
					return;
				case 30:
					drawFrame(graphics, 268, screenX, screenY, false);
					return;
				case 31:
					drawFrame(graphics, 228, screenX, screenY, false);
					return;
				case 32:
					drawFrame(graphics, 226, screenX, screenY, false);
					return;
				case 33:
					drawFrame(graphics, 225, screenX, screenY, false);
					break;
				default:
					break;
				}
			}
		}
	}

	private final void drawSpriteList(Graphics graphics, SpriteList list) {
		for (SpriteList node = list.next; node != null; node = node.next) {
			drawActor(graphics, node.data);
		}
	}

	/**
	 * Draws one particle if it lies within 20 px of the view. Sparks use their parameter as the
	 * colour, and bubbles use it as the size.
	 */
	private final void drawEffect(Graphics graphics, int index) {
		try {
			int[] effect = effectList[index];
			int type = effect[0];
			int x = effect[1] - cameraX;
			int y = canvasHeight - effect[2] + cameraY;
			int param = effect[12];
			if (x < -20 || x > canvasWidth + 20 || y < -20 || y > canvasHeight + 20) {
				return;
			}

			switch (type) {
			case 0:
				drawFrame(graphics, 269, x, y, false);
				break;
			case 1:
				drawFrame(graphics, 228, x, y, false);
				break;
			case 2:
				drawSpark(graphics, x, y, param, param - 6316128);
				break;
			case 3:
				drawBubble(graphics, x, y, param, param);
				break;
			case 4:
				drawBubble(graphics, x, y, param - 2, param - 2);
				drawBubble(graphics, x + param, y - param, param, param);
				drawBubble(graphics, x - param, y - param - param, param + 2, param + 2);
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws a tile image at its offsets. A composite tile draws its two part tiles in the same
	 * cell.
	 */
	private final void drawTile(Graphics graphics, int tile, int x, int y) {
		if (tile != 0) {
			if (tileImages[tile] != null) {
				graphics.drawImage(tileImages[tile], x + tileOffsetsX[tile], y + tileOffsetsY[tile],
						Graphics.TOP | Graphics.LEFT);
				return;
			}

			// composite tile: the offsets name the two tiles it is built from
			int first = toUnsigned(tileOffsetsX[tile]);
			int second = toUnsigned(tileOffsetsY[tile]);
			if (tileImages[first] != null) {
				graphics.drawImage(tileImages[first], x + tileOffsetsX[first], y + tileOffsetsY[first],
						Graphics.TOP | Graphics.LEFT);
			}

			if (tileImages[second] != null) {
				graphics.drawImage(tileImages[second], x + tileOffsetsX[second], y + tileOffsetsY[second],
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private static void drawSpark(Graphics graphics, int x, int y, int color, int centerColor) {
		graphics.setColor(color);
		graphics.drawLine(x - 1, y, x + 1, y);
		graphics.drawLine(x, y - 1, x, y + 1);
		graphics.setColor(centerColor);
		graphics.drawLine(x, y, x, y);
	}

	/**
	 * Draws the panels from right to left, starting at slotsX. The newest piece blinks while
	 * slotFlash counts down, and empty panels show only their frame.
	 */
	private final void drawSlots(Graphics graphics) {
		int slot = 0;
		int x = slotsX - slotWidth;
		while (slot < slotCount) {
			GfxUtil.drawPanel(graphics, x, slotsY - 2, slotWidth, slotHeight);
			byte piece = slotValues[slot];
			if (piece > 0 && (slot < slotIndex - 1 || slot == slotIndex - 1 && slotFlash % 2 == 0)) {
				drawFrame(graphics, 254 + piece, x + slotHalfWidth - 8, slotsY + slotHeight, false);
				if (piece >= 5) {
					drawFrame(graphics, 256 + piece, x + slotHalfWidth - 8, slotsY + slotHeight, false);
				}
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
			}
			slot++;
			x -= slotWidth;
		}
	}

	/**
	 * Draws the actor's current frame layer by layer until the first empty layer, mirrored when it
	 * faces left.
	 */
	private final void drawAnimated(Graphics graphics, int[] actor) {
		int frame = actor[15];
		int type = actor[0];
		boolean flipped = actor[7] < 0;
		int x = actor[1] - cameraX;
		int y = canvasHeight - actor[2] + cameraY;
		short sprite;
		for (int layer = 0; layer < 7 && (sprite = frameLayers[layer][frame]) != 0; layer++) {
			drawFrame(graphics, sprite, x, y, flipped);
		}
		// Copies the frame's height into the type's top extent. Collisions then follow the drawn
		// frame, and this holds for every type sharing that array.
		actorDefs[type][6] = frameLayers[7][frame];
	}

	/**
	 * Draws a frame without its offsets, clipped to its size.
	 */
	public final void drawHudIcon(Graphics graphics, int frame, int x, int y) {
		if (x + spriteFrames[2][frame] >= 0 && y + spriteFrames[3][frame] >= 0 && x < canvasWidth
				&& y < canvasHeight) {
			graphics.setClip(x, y, spriteFrames[2][frame], spriteFrames[3][frame]);
			graphics.drawImage(spriteImages[spriteImageIndex[frame]], x - spriteFrames[0][frame],
					y - spriteFrames[1][frame], Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, canvasWidth, canvasHeight);
		}
	}

	/**
	 * Draws a sprite frame clipped to its rectangle. The position is shifted by the frame's
	 * offsets and the frame is skipped when fully off screen.
	 */
	private final void drawFrame(Graphics graphics, int frame, int x, int y, boolean flipped) {
		byte width = spriteFrames[2][frame];
		byte height = spriteFrames[3][frame];
		if (width == 0 && height == 0) {
			return;
		}

		int srcX = spriteFrames[0][frame];
		byte srcY = spriteFrames[1][frame];
		byte image = spriteImageIndex[frame];
		int drawX;
		if (flipped) {
			image += 17;
			// A mirrored image reverses x, so the source x is measured from the right. For
			// example, in a 100 px image a 20 px frame at x 10 lies at x 70.
			srcX = spriteImages[image].getWidth() - srcX - width;
			drawX = x - (width + spriteFrames[4][frame]);
		} else {
			drawX = x + spriteFrames[4][frame];
		}

		int drawY = y - spriteFrames[5][frame];
		if (drawX + width >= 0 && drawY + height >= 0 && drawX < canvasWidth && drawY < canvasHeight) {
			graphics.setClip(drawX, drawY, width, height);
			graphics.drawImage(spriteImages[image], drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Boxes are given as left, right, top, bottom.
	private static boolean rectsOverlap(int left1, int right1, int top1, int bottom1, int left2, int right2,
			int top2, int bottom2) {
		// A box passes when one of its x edges lies in the other's x range and one of its y edges
		// lies in the other's y range. A point is a box with equal edges.
		if (left1 >= left2 && left1 <= right2 || right1 >= left2 && right1 <= right2) {
			if (top1 >= bottom2 && top1 <= top2) {
				return true;
			}
			if (bottom1 >= bottom2 && bottom1 <= top2) {
				return true;
			}
		}

		if (left2 >= left1 && left2 <= right1 || right2 >= left1 && right2 <= right1) {
			if (top2 >= bottom1 && top2 <= top1) {
				return true;
			}
			if (bottom2 >= bottom1 && bottom2 <= top1) {
				return true;
			}
		}

		return false;
	}

	private void loadSettings() {
		currentLevel = 1;
		highestLevel = 1;
		// On first run, the defaults are written and the record is opened again before the fields
		// are read.
		if (!GfxUtil.openRecord("OPT", 7)) {
			soundOn = true;
			vibrationOn = true;
			graphicsQuality = 3;
			saveSettings();
			GfxUtil.openRecord("OPT", 7);
		}

		// Fields are read in the reverse of the order saveSettings writes them. A change to one
		// method must be mirrored in the other.
		bestScore = GfxUtil.readInt(bestScore);
		maxLives = GfxUtil.readByte(maxLives);
		graphicsQuality = GfxUtil.readByte(graphicsQuality);
		vibrationOn = GfxUtil.readBoolean();
		soundOn = GfxUtil.readBoolean();
		highestLevel = GfxUtil.readByte(highestLevel);
		GfxUtil.closeRecord();
	}

	private void saveSettings() {
		GfxUtil.beginRecord(7);
		GfxUtil.writeField(GfxUtil.encodeByte(highestLevel));
		GfxUtil.writeField(GfxUtil.encodeBoolean(soundOn));
		GfxUtil.writeField(GfxUtil.encodeBoolean(vibrationOn));
		GfxUtil.writeField(GfxUtil.encodeByte(graphicsQuality));
		GfxUtil.writeField(GfxUtil.encodeByte(maxLives));
		GfxUtil.writeField(GfxUtil.encodeInt(bestScore));
		GfxUtil.saveRecord("OPT");
		GfxUtil.closeRecord();
	}

	/**
	 * Game thread. It loads texts, menus and settings, plays the splash and intro, and then
	 * alternates between the menus and the fixed-delay loop until exit is requested.
	 */
	public final void run() {
		pauseDrawn = false;
		exitRequested = false;
		gameLoopActive = false;
		showingTextScreen = false;
		paused = false;
		inMenu = false;
		texts = GfxUtil.loadTexts("tt", 1000);
		if (texts == null) {
			GameMidlet.exit();
		}

		loadMenus();
		loadSettings();
		showingIntro = true;
		try {
			// The first splash is decoded from a resource; if it fails, the program exits.
			byte[] logo = GfxUtil.decode(GfxUtil.readResource("lz", 0, 4000));
			splashImage = Image.createImage(logo, 0, logo.length);
			introStage = 0;
			flushFrame();
			Thread.sleep(3000L);
		} catch (Exception e) {
			GameMidlet.exit();
			return;
		}

		splashImage = null;
		try {
			splashImage = Image.createImage("/lp.png");
			flushFrame();
			Thread.sleep(1700L);
		} catch (Exception e) {
		}

		splashImage = null;
		try {
			frameImage = loadImage("/or.png");
		} catch (Exception e) {
			frameImage = null;
		}

		try {
			logoImage = Image.createImage("/or_f.png");
		} catch (Exception e) {
			logoImage = null;
		}

		// The logo slides in from the right by 10 px per frame until it reaches the centre.
		if (logoImage != null) {
			try {
				introStage = 1;
				slideX = canvasWidth + (logoImage.getWidth() >> 1);
				slideY = canvasHeight - (centerY >> 1);
				flushFrame();
				Thread.sleep(500L);
				while (slideX > centerX) {
					flushFrame();
					slideX -= 10;
					Thread.sleep(frameDelay);
				}
			} catch (Exception e) {
			}
		}

		introStage = 2;
		slideX = centerX;
		lastKey = 0;
		keyProcessed = true;
		while (showingIntro) {
			flushFrame();
			// Flips between stages 2 and 3: the box shows for 1000 ms and hides for 200 ms, until
			// keyPressed clears showingIntro.
			introStage = (byte) (5 - introStage);
			if (introStage == 2) {
				try {
					Thread.sleep(200L);
				} catch (Exception e) {
				}
				continue;
			}

			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
			}
		}

		// The key that ends the intro also sets sound: the four listed keys turn it off, and any
		// other key turns it on.
		if (lastKey != -4 && lastKey != KEY_POUND && lastKey != -62 && lastKey != KEY_NUM6) {
			soundOn = true;
		} else {
			soundOn = false;
		}

		lastKey = 0;
		keyProcessed = true;
		inMenu = true;
		do {
			if (paused) {
				runPauseMenu();
			}

			if (inMenu) {
				runMainMenu();
			}

			lastTickTime = System.currentTimeMillis();
			// Free camera skips updateGame, so the game stands still while the view moves.
			while (gameLoopActive) {
				GfxUtil.resetFrameTimer();
				flushFrame();
				processKey();
				// A key released before processKey saw it is cleared only after this tick has
				// acted on it.
				if (keyReleasedFlag) {
					lastKey = 0;
					keyReleasedFlag = false;
				}

				if (!freeCam) {
					updateGame();
				}

				GfxUtil.waitFrame(frameDelay);
			}
		} while (!exitRequested);

		releaseSound();
		GameMidlet.exit();
	}

	private void runPauseMenu() {
		// Paints the scene once without the menu, then marks the game paused so that later paints
		// add the menu.
		pauseDrawn = false;
		paused = false;
		flushFrame();
		paused = true;
		menuItems[0][3] = 0;
		menuItems[4][2] = (byte) (soundOn ? 0 : 1);
		menuItems[3][2] = (byte) (vibrationOn ? 0 : 1);
		int[] cursorFrames = { 245, 246, 247, 246 };
		GfxUtil.openMenu(menuItems, texts[2], menuX, menuY, menuWidth, menuHeight, GfxUtil.lineHeight() + 4, 0,
				14942001, -2142212424, null, null, null, cursorFrames, true);
		byte choice = GfxUtil.waitMenuSelection();
		// The menu's option rows are read back into the settings whatever choice was made.
		soundOn = GfxUtil.menuOption(4) == 0;
		vibrationOn = GfxUtil.menuOption(3) == 0;
		// Resume (1, or -1) continues play, 2 reloads the level, 5 returns to the main menu, and 6
		// quits; any other choice also resumes.
		switch (choice) {
		case -1:
		case 1:
			gameLoopActive = true;
			break;
		case 2:
			GfxUtil.loadingText = texts[0][5];
			loadingScreen = true;
			flushFrame();
			loadLevel(true);
			break;
		case 5:
			GfxUtil.loadingText = texts[0][6];
			loadingScreen = true;
			flushFrame();
			gameLoopActive = false;
			loadingScreen = false;
			inMenu = true;
			break;
		case 6:
			GfxUtil.loadingText = texts[0][6];
			loadingScreen = true;
			flushFrame();
			gameLoopActive = false;
			loadingScreen = false;
			exitRequested = true;
			break;
		default:
			gameLoopActive = true;
			break;
		}

		GfxUtil.closeMenu();
		paused = false;
		pauseDrawn = false;
		playSoundEffect(3);
		lastKey = 0;
	}

	/**
	 * Builds a small world of floating sprites as the menu background, sets the menu table from
	 * progress and settings, and blocks until a choice starts a level or exits.
	 */
	private void runMainMenu() {
		inMenu = true;
		releaseLevel();
		if (soundOn) {
			playSound(musicTrack, true);
		}

		// More floaters on wider screens. Fire sprites appear only on screens wider than 128 px
		// with enough memory, and replace some of the items.
		int floaterCount = canvasWidth <= 128 ? 3 : canvasWidth <= 176 ? 6 : 12;
		int fireCount = canvasWidth > 128 && !lowMemory ? canvasWidth < 240 ? 2 : 4 : 0;
		int itemCount = floaterCount - fireCount;
		// The background world is one screen plus 5 columns wide, so scrollCamera's clamps have
		// room.
		setWorldSize(canvasWidth / 20 + 5, canvasHeight / 20 + 1);
		loadSpriteFrames();
		if (fireCount > 0) {
			loadSpriteImage(5, true);
		}

		loadSpriteImage(8, true);
		loadSpriteImage(9, true);
		loadSpriteImage(10, true);
		loadSpriteImage(16, false);
		loadSpriteImage(13, false);
		loadFrameLayers();
		actors = new int[25][18];
		// The player is moved far off the world so that it touches nothing in the menu.
		actors[0][1] = -100;
		actors[0][2] = -100;
		cameraX = 40;
		cameraY = 10;
		byte[] itemTypes = { 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10 };
		byte[] fireTypes = { 6, 5, 6, 5, 6, 5 };
		for (int i = 0; i < itemCount; i++) {
			int[] actor = spawnActor(itemTypes[i], centerX + GfxUtil.randomBits(32) % centerX,
					centerY + GfxUtil.randomBits(32) % centerY);
			setActorAnim(actor, 1, 0);
			actor[7] = GfxUtil.randomBits(7) < 64 ? 1 : -1;
			actor[8] = GfxUtil.randomBits(7) < 64 ? 1 : -1;
		}

		for (int i = 0; i < fireCount; i++) {
			int[] actor = spawnActor(fireTypes[i], centerX + GfxUtil.randomBits(32) % centerX,
					centerY + GfxUtil.randomBits(32) % centerY);
			setActorAnim(actor, 1, 0);
			actor[7] = GfxUtil.randomBits(7) < 64 ? 1 : -1;
			actor[8] = GfxUtil.randomBits(7) < 64 ? 1 : -1;
		}

		// Menu floaters move 1 px and change rows every 5 ticks; initLevel restores the level
		// values.
		actorDefs[8][0] = 1;
		actorDefs[8][10] = 3;
		actorDefs[5][10] = 3;
		actorDefs[6][10] = 3;
		int[] cursorFrames = { 245, 246, 247, 246 };
		if (frameImage == null) {
			try {
				frameImage = loadImage("/or.png");
			} catch (Exception e) {
			}
		}

		if (parallaxImage == null) {
			try {
				parallaxImage = loadImage("/or2.png");
				parallaxWidth = parallaxImage.getWidth();
				bgStripHeight = parallaxImage.getHeight() / 3;
				parallaxOffsets = new int[3];
				parallaxOffsets[2] = 0;
				parallaxOffsets[1] = 0;
				parallaxOffsets[0] = 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (splashImage == null) {
			try {
				splashImage = Image.createImage("/lo.png");
			} catch (Exception e) {
			}
		}

		if (logoImage == null) {
			try {
				logoImage = Image.createImage("/or_f.png");
			} catch (Exception e) {
			}
		}

		int menuTop = logoImage != null ? logoImage.getHeight() + 5 : 8;
		int menuAreaHeight = canvasHeight - menuTop - GfxUtil.lineHeight() - 10;
		if (menuAreaHeight < GfxUtil.lineHeight() << 1) {
			menuTop = 5;
			menuAreaHeight = canvasHeight - GfxUtil.lineHeight() - 15;
		}

		String[] labels = texts[1];
		if (allLevelsUnlocked) {
			highestLevel = 9;
		}

		// Rows for continue, level select and unlocked levels open only after the first level is
		// passed.
		mainMenuTable[0][3] = (byte) (highestLevel > 1 ? 1 : 0);
		mainMenuTable[8][2] = (byte) (highestLevel > 1 ? 1 : 0);
		mainMenuTable[4][2] = (byte) (soundOn ? 0 : 1);
		mainMenuTable[5][2] = (byte) (vibrationOn ? 0 : 1);
		mainMenuTable[6][1] = 4;
		mainMenuTable[6][2] = graphicsQuality;
		mainMenuTable[3][2] = highestLevel;
		if (highestLevel > 1) {
			mainMenuTable[9][3] = 1;
			mainMenuTable[3][3] = 0;
			for (int level = 1; level <= highestLevel; level++) {
				mainMenuTable[15 + level][2] = 1;
			}
		} else {
			mainMenuTable[9][3] = 0;
		}

		GfxUtil.openMenu(mainMenuTable, labels, menuBoxX, menuTop, menuBoxWidth, menuAreaHeight,
				GfxUtil.lineHeight() + 4, 0, 14942001, -2142212424, null, null, logoImage, cursorFrames, false);
		while (inMenu) {
			byte choice = GfxUtil.waitMenuSelection();
			soundOn = GfxUtil.menuOption(4) == 0;
			vibrationOn = GfxUtil.menuOption(5) == 0;
			graphicsQuality = GfxUtil.menuOption(6);
			// Choices 16 to 25 pick levels 1 to 10 and are all handled as a start of the chosen
			// level.
			if (choice >= 16 && choice <= 25) {
				currentLevel = (byte) (choice - 15);
				choice = 16;
			}

			switch (choice) {
			case 8:
				GfxUtil.closeMenu();
				currentLevel = highestLevel;
				loadLevel(false);
				inMenu = false;
				break;
			case 11:
				showingTextScreen = true;
				GfxUtil.openTextScreen("t1", 1000, 0, 0, canvasWidth, canvasHeight, true, GfxUtil.SCREEN_COLOR,
						5271224, 8176383, splashImage, null);
				GfxUtil.runTextScreen(false);
				GfxUtil.closeTextScreen();
				showingTextScreen = false;
				break;
			case 12:
				showingTextScreen = true;
				GfxUtil.openTextScreen("t0", 1000, 0, 0, canvasWidth, canvasHeight, true, GfxUtil.SCREEN_COLOR,
						5271224, 8176383, splashImage, null);
				GfxUtil.runTextScreen(false);
				// The text screen doubles as the cheat entry; unlocking all levels also opens
				// every level row of the open menu.
				infiniteLives = GfxUtil.textScreenFlags[0];
				allLevelsUnlocked = GfxUtil.textScreenFlags[1];
				freeCamDefault = GfxUtil.textScreenFlags[2];
				if (allLevelsUnlocked) {
					highestLevel = 9;
					GfxUtil.menuTable[9][3] = 1;
					GfxUtil.menuTable[3][2] = 9;
					GfxUtil.menuTable[3][3] = 0;
					for (int level = 1; level <= highestLevel; level++) {
						GfxUtil.menuTable[15 + level][2] = 1;
					}
				}
				GfxUtil.closeTextScreen();
				showingTextScreen = false;
				break;
			case 14:
				GfxUtil.closeMenu();
				highestLevel = 1;
				currentLevel = 1;
				maxLives = 1;
				bestScore = 0;
				loadLevel(false);
				inMenu = false;
				break;
			case 16:
				GfxUtil.closeMenu();
				loadLevel(false);
				inMenu = false;
				break;
			default:
				// Any other choice saves settings and ends the program loop.
				saveSettings();
				gameLoopActive = false;
				inMenu = false;
				exitRequested = true;
				break;
			}
		}

		GfxUtil.closeMenu();
		splashImage = null;
		logoImage = null;
		frameImage = null;
	}

	/**
	 * Requests a repaint and waits for it, so the frame is on screen before the game thread goes
	 * on.
	 */
	public final void flushFrame() {
		repaint();
		serviceRepaints();
	}

	private final void addCoins(int amount) {
		// Only the upper bound is enforced; callers subtract only while coins are above zero.
		coins += amount;
		if (coins > 99) {
			coins = 99;
		}

		coinText = null;
		coinText = padLeft(coins, 2);
	}

	// Animation slots: 12 state, 13 first frame, 14 last frame, 15 current frame, 16 delay, 17 tick.
	private static void setActorAnim(int[] actor, int anim, int startFrame) {
		int type = actor[0];
		int first = 0;
		int last = 0;
		int delay = 1;
		// Non-player types use frames from 15 + 5*type, so type 2 walks on frames 26 to 30.
		// Animation 7 uses absolute frames from 59 + 3*type.
		int base = type == 0 ? 0 : 15 + type * 5;
		switch (anim) {
		case 0:
			first = 0;
			last = 0;
			break;
		case 1:
			first = 1;
			last = type == 0 ? 4 : 5;
			break;
		case 2:
			first = 6;
			last = 10;
			delay = 0;
			break;
		case 3:
			first = 11;
			last = 12;
			break;
		case 4:
			first = 13;
			last = 15;
			delay = 2;
			break;
		case 5:
			first = 16;
			last = 19;
			break;
		case 6:
			first = 20;
			last = 20;
			break;
		case 7:
			first = 59 + type * 3;
			last = first + 2;
			base = 0;
			delay = 2;
			break;
		case 8:
			first = 51;
			last = 53;
			delay = 3;
			break;
		default:
			break;
		}

		actor[12] = anim;
		actor[13] = base + first;
		actor[14] = base + last;
		actor[15] = base + first + startFrame;
		actor[16] = delay;
		actor[17] = 0;
	}

	/**
	 * Changes player health and refreshes the gauge and lives text. It returns whether any lives
	 * remain, and does nothing once the player is dead.
	 */
	private final boolean changeHealth(int delta) {
		if (!playerAlive) {
			return false;
		}

		if (delta > 0) {
			actors[0][3] += delta;
			if (actors[0][3] > actorDefs[0][3]) {
				actors[0][3] = actorDefs[0][3];
			}

			hurtBlink = 5;
		} else if (delta < 0 && invulnTimer == 0) {
			actors[0][3] += delta;
			if (playerMode != 0) {
				playerMode = 2;
				if (actors[0][8] <= 0) {
					actors[0][8] = 3;
				}

				actors[0][9] = -1;
			}

			// At zero, health refills, and unless infiniteLives is set a life is lost and the
			// death sequence starts; any other hit gives 30 ticks of invulnerability.
			if (actors[0][3] <= 0) {
				actors[0][3] = actorDefs[0][3];
				if (!infiniteLives) {
					lives--;
					gameState = 2;
					playerAlive = false;
				}
			} else {
				invulnTimer = 30;
				setActorAnim(actors[0], 4, 1);
			}

			playSoundEffect(7);
			vibrate();
			hurtBlink = 5;
		}

		// Example: 60 of 100 health on a 25 px span leaves 10 px unfilled.
		healthBarY = healthBarSpan - actors[0][3] * healthBarSpan / actorDefs[0][3];
		livesText = null;
		livesText = Integer.toString(lives);
		if (lives > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Makes the score blink, caps it at 9999, and keeps four digits for the HUD.
	 */
	private final void addScore(int points) {
		scoreBlink = 10;
		score += points;
		if (score > 9999) {
			score = 9999;
		}

		scoreText = null;
		scoreText = padLeft(score, 4);
	}

	private final void updateTileX(int actor) {
		actors[actor][10] = actors[actor][1] / 20;
	}

	private final void updateTileY(int actor) {
		actors[actor][11] = actors[actor][2] / 20;
	}

	/**
	 * Stores a piece in the next panel and slides the panel in. With more pieces than panels, the
	 * last panel is kept for the final piece. For example, with 3 panels and 5 pieces, pieces 3
	 * and 4 each shift the older ones left and fill panel 2, and piece 5 fills panel 3.
	 */
	private final void collectPiece(byte piece) {
		piecesCollected++;
		if (slotCount < piecesTotal && slotIndex == slotCount - 1 && piecesCollected != piecesTotal) {
			slotIndex--;
			for (int i = 0; i < slotIndex; i++) {
				slotValues[i] = slotValues[i + 1];
			}
		}

		slotValues[slotIndex++] = piece;
		slotFlash = 10;
		// An idle hidden panel slides in, an idle shown panel stays 3 more seconds, and a panel
		// sliding out restarts from the bottom sliding in.
		if (slotsVelocity == 0) {
			if (slotsY >= canvasHeight) {
				slotsVelocity = slotHeight;
			} else {
				nextSlotTime = System.currentTimeMillis() + 3000L;
			}
			return;
		}

		if (slotsVelocity < 0) {
			slotsY = canvasHeight;
			slotsVelocity = slotHeight;
		}
	}

	/**
	 * Does nothing while sound is off. The player is created on first use, and music requests
	 * always play musicTrack whatever id is passed.
	 */
	public static final void playSound(int sound, boolean music) {
		if (!music && sound >= musicTrack) {
			return;
		}

		if (soundOn) {
			if (SoundPlayer.instance == null) {
				SoundPlayer.init(GameMidlet.app);
			}

			if (music) {
				sound = musicTrack;
			}

			SoundPlayer.play(sound);
		}
	}

	private static void playSoundEffect(int sound) {
		playSound(sound, false);
	}

	private static void releaseSound() {
		SoundPlayer.release();
	}

	public static void stopSound() {
		SoundPlayer.stop();
	}

	/**
	 * Acts on the held key once per tick. Each negative code pairs with a number key: 6 right, 4
	 * left, 8 duck, 2 jump, 5 throw, # pause. In free camera the movement keys and keys 1, 3, 7
	 * and 9 move the view 15 px instead.
	 */
	private final void processKey() {
		keyProcessed = true;
		int anim = actors[0][12];
		switch (lastKey) {
		case -62:
		case KEY_NUM6:
			if (freeCam) {
				moveCamera(15, 0);
				return;
			}
			// Mid-jump, a key for the current direction does nothing, since moveActor already
			// carries the player forward; the opposite key turns it.
			if (anim != 2 && (playerMode != 1 || playerMode == 1 && actors[0][7] < 0)) {
				moveActorHorizontal(0, false);
				return;
			}
			break;
		case -61:
		case KEY_NUM4:
			if (freeCam) {
				moveCamera(-15, 0);
				return;
			}
			if (anim != 2 && (playerMode != 1 || playerMode == 1 && actors[0][7] > 0)) {
				moveActorHorizontal(0, true);
				return;
			}
			break;
		case -60:
		case KEY_NUM8:
			if (freeCam) {
				moveCamera(0, -15);
				return;
			}
			if (playerAlive && playerMode == 0 && anim != 2) {
				startDuck();
				return;
			}
			break;
		case -59:
		case KEY_NUM2:
			if (freeCam) {
				moveCamera(0, 15);
				return;
			}
			if (playerAlive && anim != 2) {
				handleJump();
			}
			return;
		case -26:
		case -1:
		case KEY_NUM5: {
			if (freeCam) {
				freeCam = false;
				scrollCamera(worldWidth, worldHeight);
				lastKey = 0;
				lastTickTime = System.currentTimeMillis();
				return;
			}
			lastKey = 0;
			long now = System.currentTimeMillis();
			// A throw needs the player standing, alive, not already throwing, holding coins, and
			// 500 ms past the last throw; an empty pouch makes the coin count blink.
			if (anim != 2 && playerMode == 0 && playerAlive && coins > 0 && now - actorTimers[0] > effectDefs[0][6]) {
				actorTimers[0] = now;
				setActorAnim(actors[0], 2, 0);
				lastKey = 0;
			}
			if (coins == 0) {
				coinBlink = 10;
			}
			break;
		}
		case -4:
		case KEY_POUND:
			if (gameState == 0) {
				paused = true;
				pauseDrawn = false;
				gameLoopActive = false;
				lastKey = 0;
				return;
			}
			break;
		case KEY_STAR:
			// Toggling free camera snaps the view back to the player and resets the tick clock, so
			// time-based counters skip the pause.
			freeCam = !freeCam;
			scrollCamera(worldWidth, worldHeight);
			lastKey = 0;
			lastTickTime = System.currentTimeMillis();
			return;
		case KEY_NUM0:
			// Key 0 slides the piece panel in when it is idle and hidden.
			if (slotsVelocity == 0 && slotsY >= canvasHeight) {
				slotsVelocity = slotHeight;
			}
			lastKey = 0;
			return;
		case KEY_NUM1:
			if (freeCam) {
				moveCamera(-15, 15);
				return;
			}
			break;
		case KEY_NUM3:
			if (freeCam) {
				moveCamera(15, 15);
				return;
			}
			break;
		case KEY_NUM7:
			if (freeCam) {
				moveCamera(-15, -15);
				return;
			}
			break;
		case KEY_NUM9:
			if (freeCam) {
				moveCamera(15, -15);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Stands the player at y: vertical speed cleared, ground set to y, and idle if it was in the
	 * air.
	 */
	private final void snapPlayerY(int y) {
		int[] player = actors[0];
		if (player[2] != y) {
			player[2] = y;
			updateTileY(0);
		}

		player[8] = 0;
		player[9] = player[2];
		if (playerMode != 0) {
			playerMode = 0;
			setActorAnim(player, 0, 0);
		}
	}

	/**
	 * Drops the player off its platform into a fall.
	 */
	private final void releaseGrab() {
		grabbedSprite = null;
		actors[0][9] = -1;
		playerMode = 2;
		setActorAnim(actors[0], 3, 0);
	}

	private void vibrate() {
		// Does nothing with vibration off; an exception from SoundPlayer.vibrate is ignored.
		if (vibrationOn) {
			try {
				SoundPlayer.vibrate();
			} catch (Exception e) {
			}
		}
	}
}
