package app.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import app.menu.MainApp;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

	private Image spritesImage, topImage, messageImage, bottomImage, dialogImage;
	private DirectGraphics directGraphics;
	private Thread gameThread;
	/** Private game states. */
	private final int
		stateReady = 0,     // No game is running.
		statePlaying = 1,   // The game is running without problems.
		stateFalling = 2,   // The player is falling down.
		stateGameOver = 3,  // No lives are left.
		stateLevelCompleted = 4, // The level has been completed.
		stateQuitAsked = 5, // Asking whether to quit.
		statePaused = 6;    // Showing the pause message.
	/** Public game variables. */
	public int screenWidth, screenHeight;
	/** Cell types of the track. */
	private final int
		bonusCell = 6,
		penaltyCell = 3,
		backJumpCell = 7,
		forwardJumpCell = 4,
		brakeCell = 5,
		boostCell = 8,
		reverseCell = 6,
		tickScale = 10;

	// Main screen metrics
	private int floorY = getHeight()-10;
	private int horizonY = 35;
	private int innerLeft = 15;
	private int innerRight = getWidth()-innerLeft;
	private int outerLeft = 30;
	private int outerRight = getWidth()-outerLeft;
	private int trackLeft, trackRight, farLeft, farRight;
	private int farY;
	private int playerOffsetY;
	private final int
		trackLength  = 10,
		cellSize     = 25;

	private int spriteWidth, spriteHeight;
	// Game status and levels
	private int[][][] levels = new int[][][] {
		{ {0, 2, 1, 2, 1}, {0, 1, 2, 3, 2}, {0, 0, 1, 2, 1}, {2, 0, 2, 1, 2}, {4, 2, 0, 2, 1},
		  {4, 1, 2, 1, 2}, {1, 0, 1, 2, 1}, {2, 1, 2, 1, 2}, {1, 2, 1, 0, 1}, {2, 5, 2, 1, 2}, {1, 2, 1, 2, 1},
		  {3, 0, 6, 1, 7}, {1, 2, 0, 2, 1}, {2, 1, 0, 1, 2}, {1, 2, 0, 2, 1}, {2, 4, 2, 1, 2}, {1, 2, 1, 7, 1},
		  {2, 8, 2, 1, 0}, {1, 2, 6, 2, 0}, {0, 0, 0, 1, 0}, {1, 2, 1, 2, 1}, {2, 1, 2, 1, 2}, {1, 2, 0, 0, 0},
		  {0, 1, 2, 1, 2}, {0, 2, 1, 2, 1}, {0, 0, 2, 1, 2}, {1, 2, 1, 4, 1}, {2, 1, 2, 1, 2}, {1, 5, 1, 2, 1},
		  {2, 0, 2, 1, 2}, {1, 2, 0, 2, 1}, {2, 1, 2, 0, 2}, {1, 6, 1, 2, 0}, {2, 1, 7, 0, 2}, {1, 2, 0, 2, 1},
		  {2, 0, 2, 1, 2}, {0, 2, 1, 2, 1}, {2, 0, 2, 8, 2}, {1, 3, 0, 2, 1}, {2, 1, 2, 0, 2}, {1, 2, 1, 2, 0},
		  {2, 1, 2, 1, 2}, {1, 2, 4, 2, 1}, {2, 0, 2, 1, 2}, {5, 0, 1, 2, 1}, {2, 0, 2, 1, 2}, {1, 2, 1, 2, 1},
		  {2, 1, 0, 0, 2}, {1, 2, 1, 2, 1}, {2, 3, 2, 1, 2}, {1, 0, 1, 2, 1}, {0, 1, 0, 1, 2}, {1, 0, 1, 2, 1},
		  {2, 1, 2, 1, 2}, {1, 2, 1, 2, 1}, {2, 0, 7, 1, 2}, {1, 2, 1, 2, 1}, {2, 1, 2, 0, 2}, {1, 2, 5, 2, 1},
		  {2, 1, 2, 1, 2}, {0, 0, 1, 0, 0}, {2, 1, 2, 1, 2}, {1, 2, 1, 8, 1}, {2, 4, 2, 1, 2}, {1, 0, 1, 2, 1},
		  {2, 1, 2, 1, 2}, {1, 2, 1, 0, 1}, {2, 1, 2, 1, 2}, {1, 2, 5, 2, 1}, {2, 1, 2, 1, 2}, {0, 2, 1, 2, 0},
		  {0, 0, 8, 0, 0} }
	};
	private final int[][][] speedTable = new int[][][] {
		{ {0, 0, 0, 0},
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
		  {71, -100, 100, 0} }
	};
	private int levelIndex = 0,     // Current level
	            distance = 0,       // Distance the player has traveled
	            maxDistance = 0,    // The distance traveled, at max
	            lastRow,            // Last row drawn at the bottom
	            lateralPos = (trackLength*levels[0][0].length)/2, // Lateral position on the track
		        playerX = 0,        // Current X position on screen
		        hitDistance,        // Distance when last collision happened
		        hitColumn;          // Column where last collision happened
	private int animFrame = 2, spriteFrame = 2;
	private int gameState = stateReady, previousState = stateReady,
		        speed = 0,          // Player's forward speed
		        speedIndex,
		        speedPercent,
		        widthPercent,
		        score,              // The current score
		        lives,              // How many lives are left?
		        currentCell;        // Bottom cell the player is going through
	private boolean frameReady,     // Is the current frame available?
		            accelerating = false, braking = false, shiftLeft = false,
		            shiftRight = false, cellChanged = false;
	private final int[] sentinel = { -1 };
	// Cell colors; the second half marks visited cells
	private final int[] palette = {
		0XFF000000, 0XFFDDDDDD, 0XFFEEEEEE, 0XFF0000FF,  // Blue
		0XFF00FF00, 0XFFFF0000, 0XFFFFFF00, 0XFFFF00FF,
		0XFF00FFFF, 0XFF000000, 0XFFDDDDDD, 0XFFEEEEEE,
		0XFF0000FF, 0XFF00FF00, 0XFFFF0000, 0XFFFFFF00,
		0XFFFF00FF, 0XFF00FFFF };
	private final int[] bounceOffsets =
		{ -13, -11, -9, -7, -5, -3, -1, 0, 1, 3, 5, 7, 9, 11, 13 };
	private int bounceIndex;
	// Random numbers
	private Random random = new Random();
	// Animated background
	private int[] starX = new int[10], starY = new int[10],
	              starVelX = new int[10], starVelY = new int[10];
	// Message font
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM,
	                                      Font.STYLE_BOLD, Font.SIZE_SMALL);
	// Bonus score popup
	private int popupX, popupY;
	private String popupText = "";
	private final String[] messages = { "Oops!", "Game Over", "Level Completed!",
	                                    "Pause", "Are you sure?" };
	private int messageTimer = 0, messageIndex = 0;
	// Delay factors
	private final int delayMs = 1500;

	/**
	 * Simple constructor.
	 */
	public GameCanvas() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Initialize stars
		for (int i = 0; i < 10; i++) {
			// -1 is off-screen, forcing a spawn on the first update.
			starX[i] = starY[i] = -1;
		}
		// Load all the images as soon as we can
		try {
			topImage = Image.createImage("/img/top.png");
			messageImage = Image.createImage("/img/message.png");
			spritesImage = Image.createImage("/img/sprites.png");
			bottomImage = Image.createImage("/img/bottom.png");
			dialogImage = Image.createImage("/img/yesno.png");
		} catch (Exception e) {}
		// Screen metrics
		// The floor sits just above the bottom bar image.
		floorY = screenHeight-bottomImage.getHeight()-1;
		farY = horizonY;
		// The sprite sheet is six frames wide.
		spriteWidth = spritesImage.getWidth()/6;
		spriteHeight = spritesImage.getHeight();
		// Runnable thread
		gameThread = new Thread(this);
		// The loop runs for the canvas's whole life and idles in the ready state.
		gameThread.start();
	}

	/**
	 * Starts a new game.
	 */
	public void startGame() {
		speedIndex = -1;
		distance = 0;
		maxDistance = 0;
		lastRow = 0;
		lateralPos = (trackLength*levels[0][0].length)/2;
		score = 0;
		lives = 3;
		speed = 0;
		popupY = 20;
		popupX = 0;
		playerOffsetY = 0;
		// An index equal to the array length means no bounce is running.
		bounceIndex = bounceOffsets.length;
		messageTimer = 0;
		// The highest half of the cell color index means the cell has
		// been visited. The lowest half has the real color.
		for (int i = 0; i < levels.length; i++) {
			for (int j = 0; j < levels[i].length; j++) {
				for (int k = 0; k < levels[i][j].length; k++) {
					if (levels[i][j][k] >= palette.length/2) {
						levels[i][j][k] -= palette.length/2;
					}
				}
			}
		}
		// The level is reset first, so play begins with every bonus unvisited.
		gameState = statePlaying;
	}

	/**
	 * Quits from the game.
	 */
	public void quitGame() {
		gameState = stateReady;
		MainApp.mainMenu.showMainMenu();
	}

	/**
	 * Game loop.
	 */
	public void run() {
		while (true) {
			try {
				// Ended states wait for their message to time out before returning to the menu.
				if (gameState == stateLevelCompleted && messageTimer <= 0) {
					quitGame();
				} else if (gameState == stateGameOver && messageTimer <= 0) {
					gameState = stateReady;
					MainApp.mainMenu.showMainMenu();
				} else if (gameState == statePlaying) {
					// paint sets frameReady only after a full frame. Logic does not advance until
					// the first paint, and never more than once per finished frame.
					if (frameReady) {
						moveForward();
						updateStars();
						updateAnimation();
						updateScroll();
						updatePlayerX();
						// Falling is checked only when not bouncing, so a bounce carries the car
						// over gaps.
						if (isClearUnderPlayer() && bounceIndex >= bounceOffsets.length) {
							startFall();
						}
						// These cells act on every tick while the car is on them, not only on
						// entry.
						if (bounceIndex >= bounceOffsets.length) {
							if (currentCell == brakeCell) {
								if (speed > 0) {
									if (speed > 2)
										speed -= 2;
									else if (speed == 2)
										speed = 1;
								} else if (speed < -2) {
									speed += 2;
								} else if (speed == -2) {
									speed = -1;
								}
							} else if (currentCell == boostCell) {
								if (speed > 0) {
									if (speed < 15)
										speed += 2;
								} else if (speed < 0 && speed > -15) {
									speed -= 2;
								}
							}
						}
						// Player hit a cell, maybe a bonus or penalty
						if (cellChanged && bounceIndex >= bounceOffsets.length) {
							if (currentCell == bonusCell) {
								popupText = "+500";
								popupX = playerX;
								popupY = floorY-spriteHeight-3;
								score += 500;
							} else if (currentCell == penaltyCell) {
								popupText = "-500";
								popupX = playerX;
								popupY = floorY-spriteHeight-3;
								score -= 500;
							} else if (currentCell == forwardJumpCell) {
								// Initiate side bounce
								bounceIndex = 0;
								// Zero speed takes the else branch and becomes -7.
								if (speed > 0) {
									if (speed < 7)
										speed = 7;
									else if (speed < 15)
										speed += 2;
								} else {
									if (speed > -7)
										speed = -7;
									else if (speed > -15)
										speed -= 2;
								}
							} else if (currentCell == backJumpCell) {
								// Initiate side bounce
								bounceIndex = 0;
								// A back-jump cell reverses direction: 3 becomes -7, 10 becomes -12,
								// and 15 becomes -15.
								if (speed > 0) {
									if (speed < 7)
										speed = -7;
									else if (speed < 15)
										speed = -speed - 2;
									else
										speed = -speed;
								} else {
									if (speed > -7)
										speed = 7;
									else if (speed > -15)
										speed = -speed + 2;
									else
										speed = -speed;
								}
							}
							cellChanged = false;
						}
						repaint();
					}
				} else if (gameState == stateFalling) {
					// Speed starts at 0 and grows by 1 per tick, so the offset goes 0, 1, 3, 6...
					// until it reaches spriteHeight.
					if (spriteHeight-playerOffsetY > 0) {
						playerOffsetY += speed;
						speed++;
					} else {
						loseLife();
					}
					repaint();
				}
				// 200 ms is taken off per loop of about 70 ms sleep, so 1500 lasts 8 loops and
				// 3000 lasts 15.
				if (messageTimer > 0)
					messageTimer -= 200;
				Thread.sleep(70);
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}

	/**
	 * Returns a random integer positive number below n.
	 *
	 * @param n the superior limit
	 * @return the random integer
	 */
	public int randomInt(int n) {
		// n must be positive; the result is the remainder modulo n.
		return Math.abs(random.nextInt()) % n;
	}

	/**
	 * Starts a fall animation. The player loses control on the car.
	 */
	public void startFall() {
		gameState = stateFalling;
		speed = 0;
		playerOffsetY = 0;
		messageIndex = 0;
		messageTimer = delayMs;
	}

	/**
	 * Lose a life. If there is no more player lives, the game ends.
	 */
	public void loseLife() {
		lives--;
		if (lives > 0) {
			speed = 0;
			playerOffsetY = 0;
			bounceIndex = bounceOffsets.length;
			speedIndex = -1;
			// Respawn at the start of the hit row, e.g. 137 becomes 125, and at the middle of the
			// hit column (10 units per column).
			distance = (hitDistance/cellSize)*cellSize;
			lateralPos = hitColumn*10+5;
			gameState = statePlaying;
		} else {
			// Game over
			messageIndex = 1;
			messageTimer = 3000;
			gameState = stateGameOver;
		}
	}

	/**
	 * Check if the part under player's feet is a clear
	 * part of the racing track.
	 */
	public boolean isClearUnderPlayer() {
		int row = (distance/cellSize);
		int length = levels[levelIndex][row].length;
		// Outside the track there is nothing under the player
		int rowColor = 0;
		if (playerX+spriteWidth/2 >= trackLeft && playerX+spriteWidth/2 <= trackRight) {
			// Column of the sprite centre. With a track 100 px wide and the centre 40 px past
			// trackLeft, the column is 40*5/100 = 2.
			rowColor = levels[levelIndex][row][(((playerX+spriteWidth/2)-trackLeft)*length)/(trackRight-trackLeft)];
		}
		if (currentCell != rowColor) {
			cellChanged = true;
			currentCell = rowColor;
		}
		// Detect if a bonus has been hit, not bounced over
		if (currentCell == bonusCell && bounceIndex >= bounceOffsets.length) {
			// Adding palette.length/2 (9) marks the bonus as visited. It is drawn with the
			// second-half colour and no longer equals bonusCell, so it pays once. startGame
			// takes the 9 back off.
			levels[levelIndex][row][(((playerX+spriteWidth/2)-trackLeft)*length)/(trackRight-trackLeft)] += palette.length/2;
		}
		// Save the position where a player has collided (if he has collided)
		if (currentCell != 0) {
			// Only recorded while over a non-empty cell, so a fall respawns at the last solid
			// cell.
			hitColumn = (((playerX+spriteWidth/2)-trackLeft)*length)/(trackRight-trackLeft);
			hitDistance = distance;
		}
		return (currentCell == 0);
	}

	/**
	 * Moves the car forward. If speed is negative, car goes backwards,
	 * but never behind the start. Reaching the end completes the level.
	 */
	public void moveForward() {
		if (speed > 0) {
			// Moving past the last row completes the level instead of moving.
			if ((distance+speed)/cellSize < levels[levelIndex].length) {
				distance += speed;
			} else {
				gameState = stateLevelCompleted;
				messageIndex = 2;
				messageTimer = 3000;
			}
		} else if (distance+speed >= 0) {
			distance += speed;
		}
		// Leaving a row makes updateScroll search the speed table again. lastRow is set in
		// drawColumns.
		if (distance/cellSize != lastRow) {
			speedIndex = -1;
		}
		// Only new ground scores, so driving back and forth earns nothing more.
		if (distance > maxDistance) {
			score += distance-maxDistance;
			maxDistance = distance;
		}
	}

	/**
	 * Updates the sprites animation.
	 */
	public void updateAnimation() {
		// Move fowards/backwards/sidewards according to keys and speeds
		if (accelerating && speed < 15) {
			speed++;
		}
		if (braking && speed > -15) {
			speed--;
		}
		// lateralPos may run from -10 to 60, one column past either edge, where nothing is under
		// the car and it falls.
		if (shiftRight && lateralPos < trackLength*(levels[levelIndex][0].length+1)) {
			lateralPos += 2;
		}
		if (shiftLeft && lateralPos > -trackLength) {
			lateralPos -= 2;
		}
		// While bouncing a fixed frame is shown
		if (bounceIndex < bounceOffsets.length) {
			animFrame = 3;
			spriteFrame = animFrame;
			// The offsets are symmetric and sum to zero, so the car rises 49 px and lands back at
			// its offset after 15 ticks.
			playerOffsetY += bounceOffsets[bounceIndex];
			bounceIndex++;
		} else {
			if (speed > 0) {
				// animFrame cycles through 0..9. Frames 6..9 map to 4..1 (10-a), so the sprite
				// ping-pongs 0..5..1.
				animFrame = (animFrame+1)%10;
			} else if (speed < 0) {
				animFrame = (animFrame == 0 ? 9 : animFrame-1);
			}
			if (animFrame > 5) {
				spriteFrame = 12-animFrame-2;
			} else {
				spriteFrame = animFrame;
			}
		}
	}

	/**
	 * Updates the movement of background stars.
	 */
	public void updateStars() {
		for (int i = 0; i < 10; i++) {
			if (starX[i] >= 0 && starX[i] <= screenWidth*10
					&& starY[i] >= 0 && starY[i] <= screenHeight*10) {
				starX[i] += speed*starVelX[i];
				starY[i] += speed*starVelY[i];
			} else {
				// Star positions are in tenths of a pixel. Stars spawn near the horizon between
				// the outer edges.
				starX[i] = 10*(outerLeft+randomInt(outerRight-outerLeft));
				starY[i] = 10*(horizonY-5+randomInt(10));
				if (starX[i] < ((outerLeft+outerRight)/2)*10) {
					// Velocity points away from the centre: -20..-1 on the left half, 10..29 on
					// the right. It is scaled by speed, so stars flow backwards when reversing.
					starVelX[i] = -20+randomInt(20);
				} else {
					starVelX[i] = 10+randomInt(20);
				}
				if (starY[i] < horizonY*10) {
					starVelY[i] = -20+randomInt(20);
				} else {
					starVelY[i] = 10+randomInt(20);
				}
			}
		}
	}

	/**
	 * Draws background stars.
	 */
	public void drawStars(Graphics g) {
		g.setColor(0XFFFFFF);
		for (int i = 0; i < 10; i++) {
			// Converts tenths of a pixel to pixels.
			g.fillRect(starX[i]/10, starY[i]/10, 1, 1);
		}
	}

	/**
	 * Advances the scroll of the race track.
	 */
	public void updateScroll() {
		int i;
		// Find the section of the table for the current distance
		if (speedIndex == -1) {
			// Finds the last section whose start row * cellSize is not past the distance. If none
			// is past, i ends at length-1, the final section. At distance 0 the next start is 7*25
			// = 175 > 0, so i = 0.
			for (i = 0; i < speedTable[levelIndex].length-1; i++) {
				if (speedTable[levelIndex][i+1][0]*cellSize > distance)
					break;
			}
			speedIndex = i;
		}
		// After the last speed section, it stays the same
		if (speedIndex < speedTable[levelIndex].length-1) {
			int t = distance-speedTable[levelIndex][speedIndex][0]*cellSize;
			int T = (speedTable[levelIndex][speedIndex+1][0]-speedTable[levelIndex][speedIndex][0])*cellSize;
			// Linear interpolation between two table rows, in distance units. For example, from
			// {19,100,100} to {23,-100,100}, T = (23-19)*25 = 100. At distance 525, t = 50, so
			// speedPercent = 100 + 50*(-200)/100 = 0.
			speedPercent = speedTable[levelIndex][speedIndex][1]+(t*(speedTable[levelIndex][speedIndex+1][1]-speedTable[levelIndex][speedIndex][1]))/T;
			widthPercent = speedTable[levelIndex][speedIndex][2]+(t*(speedTable[levelIndex][speedIndex+1][2]-speedTable[levelIndex][speedIndex][2]))/T;
		} else {
			speedPercent = speedTable[levelIndex][speedIndex][1];
			widthPercent = speedTable[levelIndex][speedIndex][2];
		}
		// The far edge shifts by speedPercent of outerLeft. With outerLeft 30, 100 gives farLeft
		// 60 and -100 gives 0. farRight keeps the width outerRight-outerLeft.
		farLeft = outerLeft+speedPercent*outerLeft/100;
		farRight = farLeft+outerRight-outerLeft;
		// The same shift for the near edge. With innerLeft 15, widthPercent 100 gives trackLeft 30
		// and -100 gives 0.
		trackLeft = innerLeft+widthPercent*innerLeft/100;
		trackRight = trackLeft+innerRight-innerLeft;
	}

	/**
	 * Updates player X position on screen according to its
	 * lateral position on the track.
	 */
	public void updatePlayerX() {
		// Maps lateralPos 0..50 onto trackLeft..trackRight and centres the sprite. The starting
		// lateralPos of 25 is the middle.
		playerX = trackLeft+(lateralPos*(trackRight-trackLeft))/(trackLength*levels[0][0].length)-spriteWidth/2;
	}

	/**
	 * Draws the race track.
	 */
	public void drawColumns(Graphics g) {
		int y = floorY;
		int row = distance/cellSize;
		int rowDistance = distance;
		int rowBottomDistance = ((distance/cellSize)+1)*cellSize;
		int[] xPoints = new int[4], yPoints = new int[4];
		int thisBaseX1, thisBaseX2, thisTopX1, thisTopX2;
		// Save the last printed row
		lastRow = row;
		for (int i = 0; i < 5; i++) {
			int baseY = y;
			// Go up the screen until the row ends or the horizon is reached
			while (y > farY && rowDistance <= rowBottomDistance) {
				y--;
				rowDistance++;
			}
			if (baseY != y) {
				// Edges of the row at its top and at its base
				thisTopX1 = trackLeft+(farLeft-trackLeft)*(floorY-(y+1))/(floorY-farY);
				thisTopX2 = trackRight-(trackRight-farRight)*(floorY-(y+1))/(floorY-farY);
				thisBaseX1 = trackLeft+(farLeft-trackLeft)*(floorY-(baseY+1))/(floorY-farY);
				thisBaseX2 = trackRight-(trackRight-farRight)*(floorY-(baseY+1))/(floorY-farY);
				yPoints[3] = baseY;
				yPoints[0] = baseY;
				// The top sits two pixels below the row top, so a dark line separates rows.
				yPoints[1] = yPoints[2] = y+2;
				// Printing for the 3D effect (rectangles for every cell)
				for (int j = 0; j < levels[levelIndex][row].length; j++) {
					// We'll use fillPolygon to make cell rectangles,
					// leaving a pixel of space between cells
					xPoints[0] = 1+thisBaseX1+j*(thisBaseX2-thisBaseX1)/levels[levelIndex][row].length;
					xPoints[3] = thisBaseX1+(j+1)*(thisBaseX2-thisBaseX1)/levels[levelIndex][row].length-1;
					xPoints[1] = 1+thisTopX1+j*(thisTopX2-thisTopX1)/levels[levelIndex][row].length;
					xPoints[2] = thisTopX1+(j+1)*(thisTopX2-thisTopX1)/levels[levelIndex][row].length-1;
					if (palette[levels[levelIndex][row][j]] != 0)
						directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, palette[levels[levelIndex][row][j]]);
				}
				g.setColor(0);
			}
			// Each following row is drawn shorter by (floorY-y)/tickScale distance units. A row
			// ending 100 px above the floor makes the next one 10 units shorter, which gives the
			// perspective.
			rowBottomDistance += cellSize-((floorY-y)/tickScale);
			row++;
			if (row >= levels[levelIndex].length) {
				break;
			}
		}
	}

	/**
	 * Draws the player car.
	 */
	public void drawPlayer(Graphics g) {
		// The sheet holds six frames side by side. The clip plus a left shift of
		// spriteFrame*spriteWidth shows one frame.
		g.setClip(playerX, floorY-spriteHeight+playerOffsetY, spriteWidth, spriteHeight);
		g.drawImage(spritesImage, playerX-(spriteFrame*spriteWidth), floorY-spriteHeight+playerOffsetY, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the upper bar of the screen, which contains lives
	 * and score.
	 */
	public void drawHud(Graphics g) {
		g.drawImage(topImage, 0, 0, 0);
		// Draw lives & score
		g.setColor(0XFF8080);
		g.setFont(smallFont);
		g.drawString(Integer.toString(lives), 16, 2, 0);
		g.drawString(Integer.toString(score), 80, 2, 0);
		// Draw bonus score and advance popup text
		if (popupY > 20) {
			g.setColor(0XFFFFFF);
			g.drawString(popupText, popupX, popupY, 0);
			popupY -= 10;
		}
	}

	/**
	 * Draws an information popup with a given index in the
	 * string array.
	 */
	public void drawMessage(Graphics g, int index) {
		g.drawImage(messageImage,
		            (screenWidth-messageImage.getWidth())/2,
		            (screenHeight-messageImage.getHeight())/2,
		            0);
		g.setFont(smallFont);
		g.setColor(0X80FF80);
		g.drawString(messages[index],
		             (screenWidth-smallFont.stringWidth(messages[index]))/2,
		             (screenHeight-smallFont.getHeight())/2,
		             0);
	}

	/**
	 * Prints a new frame.
	 */
	public void paint(Graphics g) {
		frameReady = false;
		// Fetched on every paint because it wraps the Graphics passed in.
		directGraphics = DirectUtils.getDirectGraphics(g);
		// Clear it all
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// The 3D background
		drawStars(g);
		// The 3D level
		drawColumns(g);
		// The player car
		drawPlayer(g);
		// The top bar and the score popup
		drawHud(g);
		// Current message
		if (messageTimer > 0) {
			drawMessage(g, messageIndex);
		}
		if (gameState == stateQuitAsked) {
			drawMessage(g, 4);
			g.drawImage(dialogImage, 0, screenHeight-dialogImage.getHeight(), 0);
		} else {
			if (gameState == statePaused) {
				drawMessage(g, 3);
			}
			// Draw bottom as soft key labels
			g.drawImage(bottomImage, 0, screenHeight-bottomImage.getHeight(), 0);
		}
		frameReady = true;
	}

	/**
	 * Shows or hides the quit confirmation.
	 */
	public void togglePause() {
		if (gameState == stateQuitAsked) {
			gameState = previousState;
		} else if (gameState != stateReady) {
			// previousState is kept when coming from the message, so cancelling the quit returns
			// to the game state.
			if (gameState != statePaused) {
				previousState = gameState;
			}
			gameState = stateQuitAsked;
		}
		repaint();
	}

	/**
	 * Confirms quitting, or shows/hides the pause message.
	 */
	public void toggleHelp() {
		// While the quit question is shown, this key confirms it.
		if (gameState == stateQuitAsked) {
			gameState = stateReady;
			MainApp.mainMenu.showMainMenu();
		} else if (gameState == statePaused) {
			gameState = previousState;
		} else if (gameState != stateReady) {
			previousState = gameState;
			gameState = statePaused;
		}
		repaint();
	}

	/**
	 * Just the normal control keys. Also the center button
	 * makes the car jump if initiated.
	 */
	protected void keyPressed(int keyCode) {
		// The soft keys are handled before game-action mapping and consume the press.
		if (keyCode == KEY_SOFTKEY1) {
			toggleHelp();
			return;
		} else if (keyCode == KEY_SOFTKEY2) {
			togglePause();
			return;
		}
		int gameAction = -1;
		try {
			// getGameAction can throw for codes it does not know; gameAction then stays -1.
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {}
		// Number keys work as directions too
		if (keyCode == KEY_NUM2)
			gameAction = UP;
		else if (keyCode == KEY_NUM4)
			gameAction = LEFT;
		else if (keyCode == KEY_NUM6)
			gameAction = RIGHT;
		else if (keyCode == KEY_NUM8)
			gameAction = DOWN;
		else if (keyCode == KEY_NUM5)
			gameAction = FIRE;
		switch (gameAction) {
		case LEFT:
			shiftLeft = true;
			break;
		case RIGHT:
			shiftRight = true;
			break;
		case UP:
			accelerating = true;
			break;
		case DOWN:
			braking = true;
			break;
		case FIRE:
			// FIRE starts a bounce only when none is running.
			if (bounceIndex >= bounceOffsets.length)
				bounceIndex = 0;
			break;
		}
	}

	/**
	 * Stops the movement started by a key.
	 */
	protected void keyReleased(int keyCode) {
		int gameAction = -1;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {}
		// Number keys work as directions too
		if (keyCode == KEY_NUM2)
			gameAction = UP;
		else if (keyCode == KEY_NUM4)
			gameAction = LEFT;
		else if (keyCode == KEY_NUM6)
			gameAction = RIGHT;
		else if (keyCode == KEY_NUM8)
			gameAction = DOWN;
		else if (keyCode == KEY_NUM5)
			gameAction = FIRE;
		// Releasing FIRE has no effect; the bounce runs its full length.
		switch (gameAction) {
		case LEFT:
			shiftLeft = false;
			break;
		case RIGHT:
			shiftRight = false;
			break;
		case UP:
			accelerating = false;
			break;
		case DOWN:
			braking = false;
			break;
		}
	}

}
