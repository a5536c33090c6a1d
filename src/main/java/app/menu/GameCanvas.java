/*
 * Runs a pseudo-3D track game on a MIDP Canvas. A background thread started by the constructor
 * ticks about every 70 ms; in the playing state it moves the player along a tiled track, bends the
 * track, tests the tile underfoot, applies that tile's effect and asks for a repaint. paint draws
 * each frame into an off-screen image in a fixed order (track, particles, player, HUD, then
 * message overlays) and copies it to the screen in one call. Key handlers only set held flags or
 * start jumps, and updateSpeed reads them on the next tick. commandAction switches among playing,
 * pause and exit-confirmation states and hands control to the main menu. The per-tick calls must
 * keep their order: updateCamera sets the track edges that updatePosition maps the player onto,
 * and checkLanding reads the resulting playerX.
 */
package app.menu;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * Screen size is read once in the constructor, and the layout and back buffer use these
	 * values.
	 */
	public int screenWidth, screenHeight;
	private Image spriteSheet, topBarImage, messageImage, digitsImage;
	/**
	 * Size of one animation frame; the sheet holds six frames side by side.
	 */
	private int spriteWidth, spriteHeight;
	private Thread gameThread;

	// Constants
	private final int STATE_READY = 0, STATE_PLAYING = 1, STATE_FALLING = 2, STATE_GAME_OVER = 3,
			STATE_LEVEL_COMPLETED = 4, STATE_EXIT = 5;
	public final int STATE_MENU = 6;
	/**
	 * groundY is the screen row of the track's near end and horizonY (copied into topY) is its far
	 * end. trackLeftInset and trackRightInset bound the far edge, and marginX and trackRightLimit
	 * bound the near edge.
	 */
	private int groundY = getHeight() - 1, horizonY = 30, marginX = 15, trackRightLimit = getWidth() - marginX,
			trackLeftInset = 30, trackRightInset = getWidth() - trackLeftInset;
	/**
	 * cellSize is the number of trackPosition units per tile row, so trackPosition / cellSize
	 * gives the row under the player. maxSpeed scales the random particle directions.
	 */
	private final int colorIndexA = 6, colorIndexB = 3, colorIndexC = 7, colorIndexD = 4, colorIndexE = 5,
			colorIndexF = 8, colorIndexG = 6, maxSpeed = 10, maxTilt = 10, cellSize = 25;
	private final int[] noneMask = { 0xffffffff };
	// second half holds the colours of collected tiles
	private final int[] palette = { 0x0, 0xdddddd, 0xeeeeee, 0xff, 0xff00, 0xff0000, 0xffff00, 0xff00ff, 0xffff, 0x0,
			0xdddddd, 0xeeeeee, 0xff, 0xff00, 0xff0000, 0xffff00, 0xff00ff, 0xffff };

	// Jump offsets
	private final int[] speedSteps = { -13, -11, -9, -7, -5, -3, -1, 0, 1, 3, 5, 7, 9, 11, 13 };

	// Position

	private int topY, trackLeftScreen, trackRightScreen;
	/**
	 * These are the far (horizon) edges of the track in pixels; trackLeftScreen and
	 * trackRightScreen are the near edges at groundY. updateCamera sets all four each tick.
	 */
	private int trackLeftX, trackRightX;
	/**
	 * During a jump, stepIndex walks through speedSteps and adds one offset to scrollOffset per
	 * tick. The offsets sum to zero, so after 15 ticks the sprite is back on the ground. A value
	 * equal to speedSteps.length means not jumping, which the fall check, tile effects and fire
	 * key test.
	 */
	private int scrollOffset, stepIndex;

	// LEVELS

	// tile type
	private int[][][] levelTiles = {{
		{0, 2, 1, 2, 1},
		{0, 1, 2, 3, 2},
		{0, 0, 1, 2, 1},
		{2, 0, 2, 6, 2},
		{4, 2, 0, 2, 1},
		{4, 1, 2, 1, 2},
		{1, 0, 1, 2, 1},
		{2, 1, 2, 1, 2},
		{1, 2, 1, 0, 1},
		{2, 5, 2, 1, 2},
		{1, 2, 1, 2, 1},
		{3, 0, 6, 1, 7},
		{1, 2, 0, 2, 1},
		{2, 1, 0, 1, 2},
		{1, 2, 0, 2, 1},
		{2, 4, 2, 1, 2},
		{1, 2, 1, 7, 1},
		{2, 8, 2, 1, 0},
		{1, 2, 6, 2, 0},
		{0, 0, 0, 1, 0},
		{1, 2, 1, 2, 1},
		{2, 1, 2, 1, 2},
		{1, 2, 0, 0, 0},
		{0, 1, 2, 1, 2},
		{0, 2, 1, 2, 1},
		{0, 0, 2, 1, 2},
		{1, 2, 1, 4, 1},
		{2, 1, 2, 1, 2},
		{1, 5, 1, 2, 1},
		{2, 0, 2, 1, 2},
		{1, 2, 0, 2, 1},
		{2, 1, 2, 0, 2},
		{1, 6, 1, 2, 0},
		{2, 1, 7, 0, 2},
		{1, 2, 0, 2, 1},
		{2, 0, 2, 1, 2},
		{0, 2, 1, 2, 1},
		{2, 0, 2, 8, 2},
		{1, 3, 0, 2, 1},
		{2, 1, 2, 0, 2},
		{1, 2, 1, 2, 0},
		{2, 1, 2, 1, 2},
		{1, 2, 4, 2, 1},
		{2, 0, 2, 1, 2},
		{5, 0, 1, 2, 1},
		{2, 0, 2, 1, 2},
		{1, 2, 1, 2, 1},
		{2, 1, 0, 0, 2},
		{1, 2, 1, 2, 1},
		{2, 3, 2, 1, 2},
		{1, 0, 1, 2, 1},
		{0, 1, 0, 1, 2},
		{1, 0, 1, 2, 1},
		{2, 1, 2, 1, 2},
		{1, 2, 1, 2, 1},
		{2, 0, 7, 1, 2},
		{1, 2, 1, 2, 1},
		{2, 1, 2, 0, 2},
		{1, 2, 5, 2, 1},
		{2, 1, 2, 1, 2},
		{0, 0, 1, 0, 0},
		{2, 1, 2, 1, 2},
		{1, 2, 1, 8, 1},
		{2, 4, 2, 1, 2},
		{1, 0, 1, 2, 1},
		{2, 1, 2, 1, 2},
		{1, 2, 1, 0, 1},
		{2, 1, 2, 1, 2},
		{1, 2, 5, 2, 1},
		{2, 1, 2, 1, 2},
		{0, 2, 1, 2, 0},
		{0, 0, 8, 0, 0},
	}};
	/**
	 * Key points of the track's sideways bend. Column 0 is the row where a point applies, column 1
	 * shifts the far edge and column 2 shifts the near edge, both in percent.
	 */
	private final int[][][] levelTrack = { 
			{
			{0, 0, 0, 0}, // starting point
			{7, 100, 0, 0},
			{10, 100, 0, 0},
			{14, 100, 0, 0},
			{19, 100, 100, 0},
			{23, -100, 100, 0},
			{27, 0, -100, 0},
			{35, 0, 0, 0},
			{42, 0, 0, 0},
			{50, -100, 0, 0},
			{60, 0, 0, 0},
			{71, -100, 100, 0},
			}, 
	};
	/**
	 * lateralOffset is the player's place across the track in tenths of a column: 0 is the left
	 * edge, columns * 10 (50 here) is the right edge, and the start value 25 is the middle.
	 */
	private int levelIndex = 0, trackPosition = 0, maxTrackPosition = 0, lateralOffset = levelTiles[0][0].length * 10 / 2, playerX = 0;
	/**
	 * animFrame counts 0..9 for the rolling animation. spriteFrame is the sheet frame actually
	 * drawn, and frame 3 is used while jumping.
	 */
	private int animFrame = 2, spriteFrame = 2;
	/**
	 * Respawn point: the position and column of the last non-empty tile stood on, kept by
	 * checkLanding and read by onLifeLost.
	 */
	private int savedTrackPosition, savedColumn;
	/**
	 * Row drawn by the last drawTrack. advanceTrack compares against it to make updateCamera
	 * search the key points again.
	 */
	private int lastTrackRow;

	// Game State Variables
	public int gameState = STATE_READY, previousState = STATE_READY;
	/**
	 * Forward speed in track units per tick, negative when moving backwards; the keys keep it
	 * within -15..15. While falling it is reused as the drop speed.
	 */
	private int verticalSpeed = 0;
	/**
	 * canPaint gates the playing-state step in run. tileChanged is set when the tile underfoot
	 * changes and is cleared once its effect is applied on the ground.
	 */
	private boolean keyLeftHeld = false, keyRightHeld = false, keyUpHeld = false, keyDownHeld = false, canPaint = false,
			tileChanged = false;

	// Random
	private Random random = new Random();

	// Particle Star
	private int[] particleX = new int[10], particleY = new int[10], particleDX = new int[10],
			particleDY = new int[10];

	// Game Objects
	private int lastTrackIndex, currentTrackLeft, currentTrackRight, score, livesLeft, currentTile;

	// Game Popup
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * drawHud draws the floating text while popupY is above 15 and moves it up 6 pixels per paint.
	 */
	private int popupX, popupY;
	private String popupText = "";

	// Game Messages
	private final String messages[] = { "Oops!", "Game Over", "Level Completed!", "Pause", "Are you sure?" };
	/**
	 * messageTimer drops by 200 each game tick, and an overlay shows while it is positive.
	 * messageKind indexes messages.
	 */
	private int messageTimer = 0, messageKind = 0;
	private final int messageDuration = 1500;
	// Variables for rendering
	private int drawBottom, drawRow, drawTrackPos, drawRowEnd, drawLeftX, drawRightX, drawLeftXPrev, drawRightXPrev,
			drawPrevBottom;
	private int[] columnTilesCount = new int[4], columnStepCount = new int[4];
	private int[][] trackCells = new int[75][4];
	private int bestScore = 0;

	private int unusedCounter;

	/**
	 * paint draws every layer into this whole-screen image, then copies it to the display with one
	 * drawImage call.
	 */
	private Image backBuffer;
	private Graphics backGraphics;

	// COORDINATE FOR TOP BAR
	private int originX = 0;

	// MENU
	private Command exitCommand, pauseCommand, yesCommand, noCommand;

	public GameCanvas() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		exitCommand = new Command("Exit", Command.SCREEN, 0);
		pauseCommand = new Command("Pause", Command.SCREEN, 1);
		yesCommand = new Command("Yes", Command.SCREEN, 0);
		noCommand = new Command("No", Command.SCREEN, 1);
		setCommandListener(this);
		backBuffer = Image.createImage(screenWidth, screenHeight);
		backGraphics = backBuffer.getGraphics();
		// Negative coordinates put every particle out of range, so the first updateParticles call
		// spawns them all.
		for (int i = 0; i < 10; i++) {
			particleX[i] = -1;
			particleY[i] = -1;
		}
		// A load error is caught and ignored, but the lines below and the drawing methods use
		// these images, so they must exist in the resources.
		try {
			topBarImage = Image.createImage("/img/top.png");
			messageImage = Image.createImage("/img/message.png");
			spriteSheet = Image.createImage("/img/sprites.png");
			digitsImage = Image.createImage("/img/digits.png");
			// Centres the top bar; HUD digits are placed relative to this origin.
			originX = (screenWidth - topBarImage.getWidth()) / 2;
		} catch (Exception e) {
		}
		groundY = screenHeight - 1;
		topY = horizonY;
		spriteWidth = spriteSheet.getWidth() / 6;
		spriteHeight = spriteSheet.getHeight();
		// The thread starts last, so run sees all fields set.
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Starts a new game, or resumes from pause when gameState is STATE_MENU; resuming only
	 * restores previousState. Removing all four commands before adding pause and exit leaves just
	 * that pair, whichever set was showing.
	 */
	public void resetGame() {
		removeCommand(yesCommand);
		removeCommand(noCommand);
		removeCommand(pauseCommand);
		removeCommand(exitCommand);
		addCommand(pauseCommand);
		addCommand(exitCommand);
		if (gameState != STATE_MENU) {
			lastTrackIndex = -1;
			trackPosition = 0;
			maxTrackPosition = 0;
			lastTrackRow = 0;
			score = 0;
			livesLeft = 3;
			verticalSpeed = 0;
			lateralOffset = levelTiles[0][0].length * 10 / 2;
			popupY = 20;
			popupX = 0;
			scrollOffset = 0;
			stepIndex = speedSteps.length;
			messageTimer = 0;
			// checkLanding adds palette.length / 2 (9) to bonus tiles it collects. Subtracting it
			// here restores them, for example 15 back to 6.
			for (int z = 0; z < levelTiles.length; z++) {
				for (int i = 0; i < levelTiles[z].length; i++) {
					for (int j = 0; j < levelTiles[z][i].length; j++) {
						if (levelTiles[z][i][j] >= palette.length / 2) {
							levelTiles[z][i][j] -= palette.length / 2;
						}
					}
				}
			}
			gameState = STATE_PLAYING;
		} else {
			gameState = previousState;
		}
	}

	/**
	 * run calls this once the level-completed message has run out.
	 */
	public void endGame() {
		gameState = STATE_READY;
		MainApp.mainMenu.showMainMenu();
	}

	/**
	 * Each pass handles the current state, counts the message timer down and sleeps 70 ms. Pause
	 * and exit-confirmation states match no branch, so the game stays frozen while they show.
	 */
	public void run() {
		while (true) {
			try {
				// Level completion and game over show their message, and each leaves
				// for the menu once its message timer runs out.
				if (gameState == STATE_LEVEL_COMPLETED && messageTimer <= 0) {
					endGame();
				} else if (gameState == STATE_GAME_OVER && messageTimer <= 0) {
					gameState = STATE_READY;
					MainApp.mainMenu.showMainMenu();
				} else if (gameState == STATE_PLAYING) {
					// Skips the step before the first paint and while paint is drawing a frame.
					if (canPaint) {
						advanceTrack();
						updateParticles();
						updateSpeed();
						updateCamera();
						updatePosition();
						// An empty or off-track tile drops the player only when grounded, so a
						// jump carries the player over gaps.
						if (checkLanding() && stepIndex >= speedSteps.length) {
							startDropPhase();
						}
						// Friction and acceleration act only on the ground and on every tick spent
						// on the tile. Both leave a speed of zero unchanged.
						if (stepIndex >= speedSteps.length) {
							if (currentTile == 5) { // friction
								// Friction removes 2 per tick in either direction but never goes
								// below 1: 3 and 2 both become 1, -3 and -2 both become -1.
								if (verticalSpeed > 0) {
									if (verticalSpeed > 2) {
										verticalSpeed -= 2;
									} else if (verticalSpeed == 2) {
										verticalSpeed = 1;
									}
								} else if (verticalSpeed < 0) {
									if (verticalSpeed < -2) {
										verticalSpeed += 2;
									} else if (verticalSpeed == -2) {
										verticalSpeed = -1;
									}
								}
							} else if (currentTile == 8) { // accelerate
								// Adds 2 away from zero while the magnitude is under 15, pushing
								// the player faster in the direction already travelled.
								if (verticalSpeed > 0) {
									if (verticalSpeed < 15) {
										verticalSpeed += 2;
									}
								} else if (verticalSpeed < 0) {
									if (verticalSpeed > -15) {
										verticalSpeed -= 2;
									}
								}
							}
						}
						// One-shot effects fire on reaching a new tile on the ground. If the tile
						// changed mid-jump, the flag stays set and the effect applies to the tile
						// under the player on landing.
						if (tileChanged && stepIndex >= speedSteps.length) {
							// Tile 6 adds 500 and tile 3 takes 500 away; both start a popup just
							// above the sprite.
							if (currentTile == 6) {
								popupText = "+500";
								popupX = playerX;
								popupY = groundY - spriteHeight - 3;
								score += 500;
							} else if (currentTile == 3) {
								popupText = "-500";
								popupX = playerX;
								popupY = groundY - spriteHeight - 3;
								score -= 500;
							} else if (currentTile == 4) {
								// Tile 4 launches a jump and boosts speed: a speed below 7 in
								// magnitude is raised to 7, otherwise 2 is added while under 15. A
								// speed of 0 takes the else branch and becomes -7.
								stepIndex = 0;
								if (verticalSpeed > 0) {
									if (verticalSpeed < 7) {
										verticalSpeed = 7;
									} else if (verticalSpeed < 15) {
										verticalSpeed += 2;
									}
								} else {
									if (verticalSpeed > -7) {
										verticalSpeed = -7;
									} else if (verticalSpeed > -15) {
										verticalSpeed -= 2;
									}
								}
							} else if (currentTile == 7) {
								// Tile 7 launches a jump and reverses direction: 3 becomes -7, 10
								// becomes -12, 15 becomes -15, and 0 becomes 7.
								stepIndex = 0;
								if (verticalSpeed > 0) {
									if (verticalSpeed < 7) {
										verticalSpeed = -7;
									} else if (verticalSpeed < 15) {
										verticalSpeed = -verticalSpeed - 2;
									} else {
										verticalSpeed = -verticalSpeed;
									}
								} else {
									if (verticalSpeed > -7) {
										verticalSpeed = 7;
									} else if (verticalSpeed > -15) {
										verticalSpeed = -verticalSpeed + 2;
									} else {
										verticalSpeed = -verticalSpeed;
									}
								}
							}
							tileChanged = false;
						}
						repaint();
					}
				} else if (gameState == STATE_FALLING) {
					// The sprite drops by a growing step (0, 1, 2 …), giving offsets 0, 1, 3, 6 ….
					// Once scrollOffset reaches spriteHeight, a life is lost.
					if (spriteHeight - scrollOffset > 0) {
						scrollOffset += verticalSpeed;
						verticalSpeed++;
					} else {
						onLifeLost();
					}
					repaint();
				}
				// Runs in every state, so 1500 lasts 8 ticks and 3000 lasts 15; the
				// level-completed and game-over branches wait for zero.
				if (messageTimer > 0) {
					messageTimer -= 200;
				}
				Thread.sleep(70);
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}

	/**
	 * Returns 0..max-1 for the particle spawns; max must be positive.
	 */
	public int randomInt(int max) {
		return Math.abs(random.nextInt()) % max;
	}

	// ============================================================
	// GAME LOGIC
	// ============================================================

	// FELL OFF THE TRACK
	public void startDropPhase() {
		// Speed and offset restart at zero for the drop in run, and the "Oops!" message (index 0)
		// shows for 1500.
		gameState = STATE_FALLING;
		verticalSpeed = 0;
		scrollOffset = 0;
		messageKind = 0;
		messageTimer = 1500;
	}

	// LOST LIVE
	public void onLifeLost() {
		livesLeft--;
		if (livesLeft > 0) {
			verticalSpeed = 0;
			scrollOffset = 0;
			stepIndex = speedSteps.length;
			lastTrackIndex = -1;
			// Respawn snaps to the start of the saved row and the centre of the saved column:
			// savedTrackPosition 137 gives 125, and column 2 gives lateralOffset 25.
			// lastTrackIndex -1 makes updateCamera search the key points again.
			trackPosition = (savedTrackPosition / cellSize) * cellSize;
			lateralOffset = savedColumn * 10 + 5;
			gameState = STATE_PLAYING;
		} else {
			// With no lives left, game over shows for 3000 before run returns to the menu.
			messageKind = 1;
			messageTimer = 3000;
			gameState = STATE_GAME_OVER;
		}
	}

	/**
	 * Reads the tile under the sprite's centre and returns true when it is empty (0) or the centre
	 * is outside the near edges. The column scales the centre's offset by the column count over
	 * the near span: with edges 15 and 225 and centre 120, (105 * 5) / 210 = 2.
	 */
	public boolean checkLanding() {
		int row = trackPosition / cellSize;
		int numCols = levelTiles[levelIndex][row].length;
		int tile = 0;
		if (playerX + spriteWidth / 2 >= trackLeftScreen && playerX + spriteWidth / 2 <= trackRightScreen) {
			tile = levelTiles[levelIndex][row][(playerX + spriteWidth / 2 - trackLeftScreen) * numCols
					/ (trackRightScreen - trackLeftScreen)];
		}
		if (currentTile != tile) {
			tileChanged = true;
			currentTile = tile;
		}
		if (currentTile == 6 && stepIndex >= speedSteps.length) {
			// mark the bonus tile as collected when it pays; one jumped over stays uncollected
			levelTiles[levelIndex][row][(playerX + spriteWidth / 2 - trackLeftScreen) * numCols
					/ (trackRightScreen - trackLeftScreen)] += palette.length / 2;
		}
		// Only solid tiles move the respawn point, so a life lost over a gap restarts on the last
		// tile stood on.
		if (currentTile != 0) {
			savedColumn = (playerX + spriteWidth / 2 - trackLeftScreen) * numCols
					/ (trackRightScreen - trackLeftScreen);
			savedTrackPosition = trackPosition;
		}
		return (currentTile == 0);
	}

	/**
	 * A forward move that would pass the last row ends the level instead. A backward move that
	 * would go below zero is dropped entirely.
	 */
	public void advanceTrack() {
		if (verticalSpeed > 0) {
			if ((trackPosition + verticalSpeed) / cellSize < levelTiles[levelIndex].length) {
				trackPosition += verticalSpeed;
			} else {
				gameState = STATE_LEVEL_COMPLETED;
				messageKind = 2;
				messageTimer = 3000;
			}
		} else if (trackPosition + verticalSpeed >= 0) {
			trackPosition += verticalSpeed;
		}
		// Entering a new row makes updateCamera search the key points again.
		if (trackPosition / cellSize != lastTrackRow) {
			lastTrackIndex = -1;
		}
		// Score grows only for new ground: with maxTrackPosition 100 and trackPosition 112 it
		// gains 12, and going back over old ground gains nothing.
		if (trackPosition > maxTrackPosition) {
			score += trackPosition - maxTrackPosition;
			maxTrackPosition = trackPosition;
		}
	}

	public void updateSpeed() {
		// Forward and backward speed
		if (keyUpHeld && verticalSpeed < 15) {
			verticalSpeed++;
		}
		if (keyDownHeld && verticalSpeed > -15) {
			verticalSpeed--;
		}

		// The sideways limits reach past 0 and columns * 10, so the player can steer off either
		// edge and fall.
		if (keyRightHeld && lateralOffset < 10 * (levelTiles[levelIndex][0].length + 1)) {
			lateralOffset += 2;
		}
		if (keyLeftHeld && lateralOffset > -10) {
			lateralOffset -= 2;
		}
		if (stepIndex < speedSteps.length) {
			animFrame = 3;
			spriteFrame = animFrame;
			scrollOffset += speedSteps[stepIndex];
			stepIndex++;
		} else {
			// The roll frame counts up when moving forward and down when reversing, wrapping
			// between 9 and 0. It stays put at zero speed.
			if (verticalSpeed > 0) {
				animFrame = (animFrame + 1) % 10;
			} else if (verticalSpeed < 0) {
				animFrame = (animFrame == 0) ? 10 - 1 : animFrame - 1;
			}
			// Frames 6..9 map back to 4..1 (7 gives 3), so the six sheet frames play forward and
			// then in reverse.
			if (animFrame > 5) {
				spriteFrame = 12 - animFrame - 2;
			} else {
				spriteFrame = animFrame;
			}
		}
	}

	// 3D PARTICLE
	public void updateParticles() {
		// Particles use tenths of a pixel. One on screen moves by speed times its direction, so it
		// stands still at zero speed. One off screen respawns near the horizon between the far
		// insets.
		for (int i = 0; i < 10; i++) {
			if (particleX[i] >= 0 && particleX[i] <= screenWidth * 10 && particleY[i] >= 0
					&& particleY[i] <= screenHeight * 10) {
				particleX[i] += verticalSpeed * particleDX[i];
				particleY[i] += verticalSpeed * particleDY[i];
			} else {
				particleX[i] = 10 * (trackLeftInset + randomInt(trackRightInset - trackLeftInset));
				particleY[i] = 10 * ((horizonY - 5) + randomInt(10));
				// Directions point away from the centre: left-half spawns get a horizontal step of
				// -20..-1 and right-half ones 10..29. The vertical step follows the same rule
				// around horizonY.
				if (particleX[i] < 10 * ((trackLeftInset + trackRightInset) / 2)) {
					particleDX[i] = -2 * maxSpeed + randomInt(2 * maxSpeed);
				} else {
					particleDX[i] = maxSpeed + randomInt(2 * maxSpeed);
				}
				if (particleY[i] < 10 * horizonY) {
					particleDY[i] = -2 * maxSpeed + randomInt(2 * maxSpeed);
				} else {
					particleDY[i] = maxSpeed + randomInt(2 * maxSpeed);
				}
			}
		}
	}

	/**
	 * Divides by 10 to get pixels and draws each particle as one white pixel.
	 */
	public void drawParticles(Graphics g) {
		g.setColor(0xffffff);
		for (int i = 0; i < 10; i++) {
			g.fillRect(particleX[i] / 10, particleY[i] / 10, 1, 1);
		}
	}

	/**
	 * After a reset, finds the last key point whose row * cellSize is at or before trackPosition.
	 */
	public void updateCamera() {
		if (lastTrackIndex == -1) {
			lastTrackIndex = 0;
			while (lastTrackIndex < levelTrack[levelIndex].length - 1
					&& levelTrack[levelIndex][lastTrackIndex + 1][0] * cellSize <= trackPosition) {
				lastTrackIndex++;
			}
		}
		// Interpolates toward the next key point. Between {19,100,100} and {23,-100,100},
		// trackPosition 525 gives delta 50 of total 100, so the far shift is 100 + 50 * -200 / 100
		// = 0. Past the last point, its values are held.
		if (lastTrackIndex < levelTrack[levelIndex].length - 1) {
			int delta = trackPosition - levelTrack[levelIndex][lastTrackIndex][0] * cellSize;
			int total = (levelTrack[levelIndex][lastTrackIndex + 1][0] - levelTrack[levelIndex][lastTrackIndex][0])
					* cellSize;
			currentTrackLeft = (levelTrack[levelIndex][lastTrackIndex][1]
					+ delta * (levelTrack[levelIndex][lastTrackIndex
							+ 1][1] - levelTrack[levelIndex][lastTrackIndex][1]) / total);
			currentTrackRight = (levelTrack[levelIndex][lastTrackIndex][2]
					+ delta * (levelTrack[levelIndex][lastTrackIndex
							+ 1][2] - levelTrack[levelIndex][lastTrackIndex][2]) / total);
		} else {
			currentTrackLeft = levelTrack[levelIndex][lastTrackIndex][1];
			currentTrackRight = levelTrack[levelIndex][lastTrackIndex][2];
		}

		// RE-POSITION
		trackLeftX = trackLeftInset + currentTrackLeft * trackLeftInset / 100;
		// A shift of ±100 moves the far edge by up to trackLeftInset pixels and the near edge by
		// up to marginX. Each edge pair keeps a fixed width, so the track slides sideways without
		// narrowing.
		trackRightX = trackLeftX + trackRightInset - trackLeftInset;
		trackLeftScreen = marginX + currentTrackRight * marginX / 100;
		trackRightScreen = trackLeftScreen + trackRightLimit - marginX;
	}

	/**
	 * Maps lateralOffset linearly onto the near span, then subtracts half the sprite width so
	 * playerX is the sprite's left edge.
	 */
	public void updatePosition() {
		playerX = trackLeftScreen + lateralOffset * (trackRightScreen - trackLeftScreen) / (10 * levelTiles[0][0].length)
				- spriteWidth / 2;
	}

	/**
	 * Draws up to 7 rows as bands rising from groundY toward topY, and records lastTrackRow for
	 * advanceTrack. With trackPosition 30, the first band covers the 21 pixels left of row 1
	 * (which ends at 50), and the next row ends at 73 because 25 - 21 / 10 = 23. Once a band
	 * reaches topY, later bands have no height and are skipped.
	 */
	public void drawTrack(Graphics g) {
		drawBottom = groundY;
		drawRow = trackPosition / cellSize;
		lastTrackRow = drawRow;
		drawTrackPos = trackPosition;
		drawRowEnd = (trackPosition / cellSize + 1) * cellSize;

		// LOOP 7 LINES UPWARDS
		for (int line = 0; line < 7; line++) {
			drawPrevBottom = drawBottom;
			if ((drawRowEnd - drawTrackPos) <= (drawBottom - topY)) {
				drawBottom -= (drawRowEnd - drawTrackPos + 1);
				drawTrackPos = drawRowEnd + 1;
			} else {
				drawTrackPos += (drawBottom - topY);
				drawBottom = topY;
			}
			// Edge positions at each height are interpolated from the near edges at groundY to the
			// far edges at topY, for both the band's top and bottom.
			if (drawPrevBottom != drawBottom) {

				// POSITION
				drawLeftX = trackLeftScreen + (trackLeftX - trackLeftScreen) * (groundY - (drawBottom + 1))
						/ (groundY - topY);
				drawRightX = trackRightScreen - (trackRightScreen - trackRightX) * (groundY - (drawBottom + 1))
						/ (groundY - topY);
				drawLeftXPrev = trackLeftScreen + (trackLeftX - trackLeftScreen) * (groundY - (drawPrevBottom + 1))
						/ (groundY - topY);
				drawRightXPrev = trackRightScreen - (trackRightScreen - trackRightX) * (groundY - (drawPrevBottom + 1))
						/ (groundY - topY);

				// TILES
				for (int col = 0; col < levelTiles[levelIndex][drawRow].length; col++) {
					if (levelTiles[levelIndex][drawRow][col] != 0) {
						// The tile value indexes palette directly, so collected tiles (value + 9)
						// use the second half's colours.
						g.setColor(palette[levelTiles[levelIndex][drawRow][col]]);
						// DRAW TILES
						int tileStartX = 1 + drawLeftXPrev + col * (drawRightXPrev - drawLeftXPrev)
								/ levelTiles[levelIndex][drawRow].length;
						int tileEndX = drawLeftXPrev + (col + 1) * (drawRightXPrev - drawLeftXPrev)
								/ levelTiles[levelIndex][drawRow].length - 1;
						int slopeStartX = 1 + drawLeftX
								+ col * (drawRightX - drawLeftX) / levelTiles[levelIndex][drawRow].length;
						int slopeEndX = drawLeftX + (col + 1) * (drawRightX - drawLeftX)
								/ levelTiles[levelIndex][drawRow].length - 1;
						// Fills the tile as a fan of lines from each x on its lower edge to the
						// matching x on its upper edge. The 1-pixel insets leave gaps between
						// tiles.
						for (int x = tileStartX; x <= tileEndX; x++) {
							g.drawLine(slopeStartX + (slopeEndX - slopeStartX) * (x - tileStartX) / (tileEndX - tileStartX),
									drawBottom + 2, x, drawPrevBottom);
						}
					}
				}
			}
			// Each farther row ends less than cellSize past the one before, so bands get thinner
			// toward the horizon and give the perspective; at most 7 rows are drawn.
			drawRowEnd += cellSize - (groundY - drawBottom) / 10;
			drawRow++;
			if (drawRow >= levelTiles[levelIndex].length)
				break;
		}
	}

	/**
	 * Clips to one frame and shifts the sheet left by spriteFrame widths so only that frame shows.
	 * scrollOffset lifts the sprite during a jump and lowers it while falling.
	 */
	public void drawPlayer(Graphics g) {
		g.setClip(playerX, groundY - spriteHeight + scrollOffset, spriteWidth, spriteHeight);
		g.drawImage(spriteSheet, playerX - spriteFrame * spriteWidth, groundY - spriteHeight + scrollOffset, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Digits come from a strip of 7-pixel cells, each drawn through a 7x7 clip with the strip
	 * shifted left by digit * 7. Lives sit at originX + 28 and the score starts at originX + 69.
	 */
	public void drawHud(Graphics g) {
		g.drawImage(topBarImage, originX + 0, 0, 0);
		g.setColor(0xffffff);
		g.setFont(font);
		int x = originX + 28;
		int displayedScore = Math.abs(score);
		g.setClip(x, 0, 7, 7);
		g.drawImage(digitsImage, x - livesLeft * 7, 0, 0);
		x = originX + 69;
		g.setClip(0, 0, screenWidth, screenHeight);
		// A negative score draws a short minus line and then the magnitude.
		if (score < 0) {
			g.drawLine(x - 3, 4, x - 1, 4);
		}
		// Leading zeros are skipped, but the units digit always shows: 305 draws 3, 0, 5, and 0
		// draws a single 0.
		for (int divisor = 1000; divisor > 0; divisor /= 10) {
			int digit = (displayedScore / divisor) % 10;
			if (displayedScore >= divisor || divisor == 1) {
				g.setClip(x, 0, 7, 7);
				g.drawImage(digitsImage, x - digit * 7, 0, 0);
				x += 7;
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// The popup rises once per paint; after a reset it is drawn once at 20 and then hidden.
		if (popupY > 15) {
			g.drawString(popupText, popupX, popupY, Graphics.TOP | Graphics.LEFT);
			popupY -= 6;
		}
	}

	public void drawOverlay(Graphics g, int messageIndex) {
		g.drawImage(messageImage, (screenWidth - messageImage.getWidth()) / 2,
				(screenHeight - messageImage.getHeight()) / 2, 0);
		g.setFont(font);
		g.setColor(0x00ff00);
		g.drawString(messages[messageIndex], (screenWidth - font.stringWidth(messages[messageIndex])) / 2,
				(screenHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}

	public void paintView(Graphics g) {
		paint(g);
	}

	/**
	 * canPaint stays false while the frame is drawn. Each layer covers the ones before it, so
	 * overlays go last.
	 */
	public void paint(Graphics g) {
		canPaint = false;
		backGraphics.setColor(0);
		backGraphics.fillRect(0, 0, screenWidth, screenHeight);
		drawTrack(backGraphics);
		drawParticles(backGraphics);	
		drawPlayer(backGraphics);
		drawHud(backGraphics);
		if (messageTimer > 0) {
			drawOverlay(backGraphics, messageKind);
		}
		// Pause and exit confirmation draw their own messages on top of any timed one.
		if (gameState == STATE_MENU) {
			drawOverlay(backGraphics, 3);
		}
		if (gameState == STATE_EXIT) {
			drawOverlay(backGraphics, 4);
		}
		g.drawImage(backBuffer, 0, 0, 0);
		canPaint = true;
	}

	/**
	 * Number keys 2, 4, 6, 8 and 5 are forced to up, left, right, down and fire. If getGameAction
	 * throws for an unknown code, the action stays -1 and matches no case.
	 */
	protected void keyPressed(int keyCode) {
		int gameAction = -1;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (keyCode == Canvas.KEY_NUM2)
			gameAction = Canvas.UP;
		if (keyCode == Canvas.KEY_NUM4)
			gameAction = Canvas.LEFT;
		if (keyCode == Canvas.KEY_NUM6)
			gameAction = Canvas.RIGHT;
		if (keyCode == Canvas.KEY_NUM8)
			gameAction = Canvas.DOWN;
		if (keyCode == Canvas.KEY_NUM5)
			gameAction = Canvas.FIRE;
		switch (gameAction) {
		case Canvas.LEFT:
			keyLeftHeld = true;
			break;
		case Canvas.UP:
			keyUpHeld = true;
			break;
		case Canvas.RIGHT:
			keyRightHeld = true;
			break;
		case Canvas.DOWN:
			keyDownHeld = true;
			break;
		// Fire starts a jump only when none is running, so a jump can't restart mid-air.
		case Canvas.FIRE:
			if (stepIndex >= speedSteps.length) {
				stepIndex = 0;
			}
			break;
		}
	}

	/**
	 * Clears the held flags using the same mapping. Fire needs no release, since a jump runs to
	 * its end.
	 */
	protected void keyReleased(int keyCode) {
		int gameAction = -1;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (keyCode == Canvas.KEY_NUM2)
			gameAction = Canvas.UP;
		if (keyCode == Canvas.KEY_NUM4)
			gameAction = Canvas.LEFT;
		if (keyCode == Canvas.KEY_NUM6)
			gameAction = Canvas.RIGHT;
		if (keyCode == Canvas.KEY_NUM8)
			gameAction = Canvas.DOWN;
		if (keyCode == Canvas.KEY_NUM5)
			gameAction = Canvas.FIRE;
		switch (gameAction) {
		case Canvas.LEFT:
			keyLeftHeld = false;
			break;
		case Canvas.UP:
			keyUpHeld = false;
			break;
		case Canvas.RIGHT:
			keyRightHeld = false;
			break;
		case Canvas.DOWN:
			keyDownHeld = false;
			break;
		}
	}

	/**
	 * Exit opens a yes/no confirmation and keeps the pre-pause state when already paused. Yes
	 * leaves STATE_MENU, so a later resetGame resumes previousState; No restores the state and the
	 * pause and exit commands; Pause toggles the pause state.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			if (gameState != STATE_MENU) {
				previousState = gameState;
			}
			gameState = STATE_EXIT;
			removeCommand(pauseCommand);
			removeCommand(exitCommand);
			addCommand(yesCommand);
			addCommand(noCommand);
		} else if (command == yesCommand) {
			gameState = STATE_MENU;
			MainApp.mainMenu.showMainMenu();
		} else if (command == noCommand) {
			gameState = previousState;
			removeCommand(yesCommand);
			removeCommand(noCommand);
			addCommand(pauseCommand);
			addCommand(exitCommand);
		} else if (command == pauseCommand) {
			if (gameState != STATE_MENU) {
				previousState = gameState;
				gameState = STATE_MENU;
			} else {
				gameState = previousState;
			}
		}
		// run does not repaint in pause or exit states, so this repaint is what shows their
		// overlay.
		repaint();
	}
}
