/*
 * Runs a perspective track-runner game on a MIDP canvas. A background thread sleeps 70 ms between
 * ticks, and while playing it turns held keys into speed and lane changes, scrolls along the level
 * rows, bends the track edges between path points, applies the effect of the tile under the player
 * and then asks for a repaint. paint rebuilds a frame buffer of one byte per pixel with the track
 * rows and stars, turns it into an image, then draws the sprite, lives, score and messages over
 * it. The tick and the paint share distance, the track edges and lastRow, and frameReady keeps the
 * tick from running until a paint has finished. startLevel must be called to begin play, and
 * MainApp's menu is shown on pause, game over and level end.
 */
package app.runner;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.menu.MainApp;

public class RunnerCanvas extends Canvas implements Runnable {
    public int screenWidth;
    public int screenHeight;

    /**
     * Loaded in the constructor: the sprite strip is cut into six frames, and the digit strip is
     * read as 7-pixel-wide glyphs by drawHud.
     */
    private Image spriteImg;
    private Image topImg;
    private Image message;
    private Image digiImg;

    /**
     * spriteW is one sixth of the sprite strip, so spriteFrame values 0 to 5 each select one
     * frame.
     */
    private int spriteW, spriteH;

    private Thread theThread;

    /**
     * Only statePlaying and stateFalling advance the game in run; keyPressed compares against the
     * literals 6 and 1, which match statePaused and statePlaying.
     */
    private final int stateMenu = 0;
    private final int statePlaying = 1;
    private final int stateFalling = 2;
    private final int stateGameOver = 3;
    private final int stateLevelDone = 4;
    private final int stateCompleted = 5;
    public final int statePaused = 6;

    /**
     * Computed from the canvas size when the object is built; the constructor sets floorY again.
     * The side pixels bound the track at the bottom row and leftPixel/rightPixel bound it at the
     * horizon, so an unshifted track narrows by 30 pixels from bottom to top.
     */
    private int floorY = getHeight() - 1;
    private int topY = 10;
    private int leftSidePixel = 15;
    private int rightSidePixel = getWidth() - leftSidePixel;
    private int leftPixel = 30;
    private int rightPixel = getWidth() - leftPixel;

    private final int startLives = 6;
    private final int skipThres = 3;
    private final int accelThres = 7;
    private final int bounceThres = 4;
    private final int bounceStep = 5;
    private final int floorLevels = 8;
    private final int ropeFrames = 6;

    private final int maxSpeed = 10;

    /**
     * Track edges in pixels, recomputed by updatePath each tick; drawTrack interpolates each
     * scanline between the bottom and top pairs.
     */
    private int horizonY;
    private int bottomLeftX;
    private int bottomRightX;
    private int topLeftX;
    private int topRightX;

    private final int tileScore = 10;
    private final int maxAccel = 15;

    private final int[] defaultLvl = {(byte) 255};

    // the second half holds the colours of already collected bonus tiles
    private final int[] colTab = {0, 0xdb, 0xb7, 3, 0x1c, 224, 252, 227, 0x1f, 0, 219, 183, 3, 28, 224, 252, 227, 31};

    /**
     * The offsets sum to zero (-49 + 0 + 49), so after all 15 frames playerOffsetY is back where
     * the bounce started. bounceIndex equal to bounce.length means no bounce is in progress.
     */
    private final int[] bounce = {-13, -11, -9, -7, -5, -3, -1, 0, 1, 3, 5, 7, 9, 11, 13};

    /**
     * Pixels the sprite is drawn below its resting place; bounces add and then remove the bounce
     * offsets, and a fall grows it until it reaches spriteH.
     */
    private int playerOffsetY;
    private int bounceIndex;
    /**
     * Rows of 5 tile codes that index colTab; 0 is a gap that makes the player fall. Each row
     * spans 15 units of distance. The highest raw code is 8, so adding 9 for a collected bonus stays
     * inside colTab.
     */
    private int[][][] levels = new int[][][]{
            {{0, 2, 1, 2, 1}, {0, 1, 2, 3, 2}, {0, 0, 1, 2, 1}, {2, 0, 2, 6, 2}, {4, 2, 0, 2, 1}, {4, 1, 2, 1, 2}, {1, 0, 1, 2, 1}, {2, 1, 2, 1, 2}, {1, 2, 1, 0, 1}, {2, 5, 2, 1, 2}, {1, 2, 1, 2, 1}, {3, 0, 6, 1, 7}, {1, 2, 0, 2, 1}, {2, 1, 0, 1, 2}, {1, 2, 0, 2, 1}, {2, 4, 2, 1, 2}, {1, 2, 1, 7, 1}, {2, 8, 2, 1, 0}, {1, 2, 6, 2, 0}, {0, 0, 0, 1, 0}, {1, 2, 1, 2, 1}, {2, 1, 2, 1, 2}, {1, 2, 0, 0, 0}, {0, 1, 2, 1, 2}, {0, 2, 1, 2, 1}, {0, 0, 2, 1, 2}, {1, 2, 1, 4, 1}, {2, 1, 2, 1, 2}, {1, 5, 1, 2, 1}, {2, 0, 2, 1, 2}, {1, 2, 0, 2, 1}, {2, 1, 2, 0, 2}, {1, 6, 1, 2, 0}, {2, 1, 7, 0, 2}, {1, 2, 0, 2, 1}, {2, 0, 2, 1, 2}, {0, 2, 1, 2, 1}, {2, 0, 2, 8, 2}, {1, 3, 0, 2, 1}, {2, 1, 2, 0, 2}, {1, 2, 1, 2, 0}, {2, 1, 2, 1, 2}, {1, 2, 4, 2, 1}, {2, 0, 2, 1, 2}, {5, 0, 1, 2, 1}, {2, 0, 2, 1, 2}, {1, 2, 1, 2, 1}, {2, 1, 0, 0, 2}, {1, 2, 1, 2, 1}, {2, 3, 2, 1, 2}, {1, 0, 1, 2, 1}, {0, 1, 0, 1, 2}, {1, 0, 1, 2, 1}, {2, 1, 2, 1, 2}, {1, 2, 1, 2, 1}, {2, 0, 7, 1, 2}, {1, 2, 1, 2, 1}, {2, 1, 2, 0, 2}, {1, 2, 5, 2, 1}, {2, 1, 2, 1, 2}, {0, 0, 1, 0, 0}, {2, 1, 2, 1, 2}, {1, 2, 1, 8, 1}, {2, 4, 2, 1, 2}, {1, 0, 1, 2, 1}, {2, 1, 2, 1, 2}, {1, 2, 1, 0, 1}, {2, 1, 2, 1, 2}, {1, 2, 5, 2, 1}, {2, 1, 2, 1, 2}, {0, 2, 1, 2, 0}, {0, 0, 8, 0, 0}},
    };
    // path bends: start row, top shift, bottom shift (percent), unused
    private final int[][][] levelTabs = {
            {
                    {0, 0, 0, 0},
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
                    {71, -100, 100, 0}
            }
    };

    /**
     * Selects the level in levels and levelTabs; nothing in this class changes it from 0.
     */
    private int lvl = 0;

    /**
     * Distance counts units along the track, and distance / 15 is the current row; maxDistance is
     * the furthest point reached, which limits score gain to new ground.
     */
    private int distance = 0;
    private int maxDistance = 0;
    /**
     * Set by drawTrack and compared by updateScroll to notice entry into a new row.
     */
    private int lastRow;
    /**
     * Lane position in tenths of a column, so 0 to 50 spans the five columns; the start value 25
     * is the track centre.
     */
    private int playerLane = (levels[0][0].length * 10) / 2;
    private int playerX = 0;
    /**
     * The distance and column of the last solid tile under the player, which minusHP uses as the
     * respawn point.
     */
    private int hitDistance;
    private int hitColumn;
    /**
     * animFrame runs through a 10-step walk cycle, and updateMovement folds it into spriteFrame.
     */
    private int animFrame = 2;
    private int spriteFrame = 2;
    public int state = 0;
    public int prevState = 0;
    private int accel = 0;
    /**
     * Held-key flags: keyPressed sets them, keyReleased clears them, and updateMovement reads them
     * on each tick.
     */
    private boolean btnJ = false;
    private boolean btnH = false;
    private boolean btnY = false;
    private boolean btnI = false;
    private boolean frameReady = false;
    /**
     * Raised when the tile under the player changes and cleared only after run has applied the
     * tile's effect outside a bounce.
     */
    private boolean tileChanged = false;
    private Random random = new Random();
    /**
     * Star positions and steps are in tenths of a pixel; a star outside the screen is respawned by
     * updateStars.
     */
    private int[] starX = new int[10];
    private int[] starY = new int[10];
    private int[] starDx = new int[10];
    private int[] starDy = new int[10];

    /**
     * Index of the levelTabs bend the player is past; -1 makes updatePath search again from the
     * start.
     */
    private int pathSegment;
    private int topShift;
    private int bottomShift;

    byte[] frame;

    byte[] blankFrame;

    private int score;
    private int lives;
    /**
     * Tile code under the player's centre, which is also 0 when the centre is off the track.
     */
    private int currentTile;

    private Font font;

    /**
     * Position of the floating score text; drawHud raises oy by 6 each paint until it is 15 or
     * less.
     */
    private int ox;

    private int oy;

    private String mess;

    private final String[] mess2 = {"Oops!", "Game Over", "Level Completed!", "Pause", "Are you sure?"};

    /**
     * Message timer: a positive rm shows mess2[t], and run subtracts 200 per tick.
     */
    private int rm;

    /**
     * Index into mess2 for the timed message: 0 after a fall, 1 at game over, 2 at level end.
     */
    private int t;
    private final int statementDelay = 1500;

    /**
     * Scratch values for drawTrack's scan over screen lines and track rows.
     */
    private int rowY;
    private int rowIndex;
    private int rowDepth;
    private int rowLimit;
    private int nX;
    private int nY;
    private int maxWAI;
    private int minWD;
    private int prevRowY;

    private int[] tmpRow;
    private int[] tmpCol;

    private int[][] stamina;
    private int stMul;

    private int bW;
    private Image frameImage;

    private Graphics frameGraphics;

    /**
     * Left edge of the HUD image, chosen so that the image is centred on the screen.
     */
    private int x2;

    /**
     * The thread is started last so that run sees the loaded images and buffers; it idles in
     * stateMenu until startLevel is called.
     */
    public RunnerCanvas() {
        font = Font.getFont(0, 0, Font.SIZE_SMALL);

        mess = "";
        rm = 0;
        t = 0;
        tmpRow = new int[4];
        tmpCol = new int[4];

        stamina = new int[75][4];
        stMul = 0;
        x2 = 0;
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();

        // frame holds the picture drawn each paint, one byte per pixel. blankFrame stays all zero
        // and is copied over frame to clear it.
        frame = new byte[this.screenHeight * this.screenWidth];
        blankFrame = new byte[this.screenHeight * this.screenWidth];

        for (int m = 0; m < blankFrame.length; m++) {
            blankFrame[m] = 0;
        }
        // A negative coordinate marks each star as off screen, so the first updateStars respawns
        // all ten.
        for (int m = 0; m < 10; m++) {
            starX[m] = -1;
            starY[m] = -1;
        }

        try {
            this.topImg = Image.createImage("/img/top.png");
            this.message = Image.createImage("/img/message.png");

            this.spriteImg = Image.createImage("/img/sprites.png");

            this.digiImg = Image.createImage("/img/digits.png");

            x2 = (this.screenWidth - this.topImg.getWidth()) / 2;
        } catch (Exception e) {
        }

        floorY = this.screenHeight - 1;
        horizonY = topY;
        this.spriteW = this.spriteImg.getWidth() / 6;
        this.spriteH = this.spriteImg.getHeight();
        this.theThread = new Thread(this);
        this.theThread.start();
    }

    /**
     * When paused, this resumes the saved state without resetting anything; otherwise it starts a
     * fresh game at distance 0 with 3 lives and the player in the centre lane.
     */
    public void startLevel() {
        if (state != statePaused) {
            pathSegment = -1;
            distance = 0;
            maxDistance = 0;
            lastRow = 0;
            score = 0;
            lives = 3;
            accel = 0;
            playerLane = (levels[0][0].length * 10) / 2;

            oy = 20;
            ox = 0;
            playerOffsetY = 0;
            bounceIndex = bounce.length;
            rm = 0;

            // restore the bonus tiles collected in the previous game
            for (int i = 0; i < levels.length; i++) {
                for (int m = 0; m < levels[i].length; m++) {
                    for (int k = 0; k < levels[i][m].length; k++) {
                        if (levels[i][m][k] >= colTab.length / 2) {
                            levels[i][m][k] -= colTab.length / 2;
                        }
                    }
                }
            }

            state = statePlaying;
            return;
        }
        state = prevState;
    }

    /**
     * Also called from run once the level-done message has run out.
     */
    public void returnToMenu() {
        state = stateMenu;
        MainApp.mainMenu.showMainMenu();
    }

    /**
     * Game loop for the thread started in the constructor; any exception inside a tick is printed
     * and the loop continues.
     */
    public void run() {
        while (true) {
            try {
                // Level done and game over wait until rm runs out: 3000 takes 15 ticks at 200 per
                // tick before the menu returns.
                if ((state == stateLevelDone) && (rm <= 0)) {
                    returnToMenu();
                } else if ((state == stateGameOver) && (rm <= 0)) {
                    state = stateMenu;
                    MainApp.mainMenu.showMainMenu();
                } else if (state == statePlaying) {
                    // frameReady is false while paint runs and true once it finishes, so game
                    // logic waits for the first frame and never advances in the middle of a paint.
                    if (frameReady) {
                        updateScroll();
                        updateStars();
                        updateMovement();
                        updatePath();
                        updatePlayerX();
                        // A gap is ignored while a bounce is running, which lets a jump carry the
                        // player over missing tiles.
                        if ((isGapUnderPlayer()) && (bounceIndex >= bounce.length)) {
                            startFall();
                        }
                        // On tile 5, speed drops by 2 per tick toward 0 but stops at 1 or -1. On
                        // tile 8, forward speed grows by 2 below maxAccel and reverse speed grows
                        // by 2 while above -maxAccel. A speed of 0 is left alone.
                        if (bounceIndex >= bounce.length) {
                            if (currentTile == 5) {
                                if (accel > 0) {
                                    if (accel > 2) {
                                        accel -= 2;
                                    } else if (accel == 2) {
                                        accel = 1;
                                    }
                                } else if (accel < -2) {
                                    accel += 2;
                                } else if (accel == -2) {
                                    accel = -1;
                                }
                            } else if (currentTile == 8) {
                                if (accel > 0) {
                                    if (accel < maxAccel) {
                                        accel += 2;
                                    }

                                } else if ((accel < 0) && (accel > -maxAccel)) {
                                    accel -= 2;
                                }
                            }
                        }
                        // tileChanged stays set during a bounce, so a tile reached in mid-air
                        // takes effect on landing if the player is still on it.
                        if ((tileChanged) && (bounceIndex >= bounce.length)) {
                            if (currentTile == 6) {
                                mess = "+500";
                                ox = playerX;
                                oy = floorY - spriteH - 3;
                                score += 500;
                            } else if (currentTile == 3) {
                                mess = "-500";
                                ox = playerX;
                                oy = floorY - spriteH - 3;
                                score -= 500;
                            } else if (currentTile == 4) {
                                // Tile 4 starts a bounce and boosts in the current direction:
                                // speed 3 becomes 7, and 9 becomes 11. Speed 0 takes the reverse
                                // branch and becomes -7.
                                bounceIndex = 0;
                                if (accel > 0) {
                                    if (accel < 7) {
                                        accel = 7;
                                    } else if (accel < maxAccel) {
                                        accel += 2;
                                    }
                                } else if (accel > -7) {
                                    accel = -7;
                                } else if (accel > -maxAccel) {
                                    accel -= 2;
                                }
                            } else if (currentTile == 7) {
                                // Tile 7 starts a bounce and reverses direction: 3 becomes -7, 9
                                // becomes -11, and 15 becomes -15. Speed 0 becomes 7.
                                bounceIndex = 0;
                                if (accel > 0) {
                                    if (accel < 7) {
                                        accel = -7;
                                    } else if (accel < maxAccel) {
                                        accel = -accel - 2;
                                    } else {
                                        accel = -accel;
                                    }
                                } else if (accel > -7) {
                                    accel = 7;
                                } else if (accel > -maxAccel) {
                                    accel = -accel + 2;
                                } else {
                                    accel = -accel;
                                }
                            }
                            tileChanged = false;
                        }
                        repaint();
                    }
                } else if (state == stateFalling) {
                    // Falls speed up by 1 per tick from the 0 set by startFall, so the offset runs
                    // 0, 1, 3, 6, 10, 15, 21; with a sprite 20 pixels tall, the tick after 21
                    // costs a life.
                    if (spriteH - playerOffsetY > 0) {
                        playerOffsetY += accel;
                        accel += 1;
                    } else {
                        minusHP();
                    }
                    repaint();
                }
                // The timer runs down in every state, including while paused.
                if (rm > 0) {
                    rm -= 200;
                }
                Thread.sleep(70L);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    /**
     * The result is in 0..n-1, except when nextInt returns Integer.MIN_VALUE, whose absolute
     * value stays negative. An n of 0 throws ArithmeticException.
     */
    public int randomInt(int n) {
        return Math.abs(random.nextInt()) % n;
    }

    /**
     * Shows "Oops!" for 1500, which is 8 ticks at 200 per tick; run then drives the drop from the
     * zero speed and offset set here.
     */
    public void startFall() {
        state = stateFalling;
        accel = 0;
        playerOffsetY = 0;
        t = 0;
        rm = statementDelay;
    }

    /**
     * The player respawns at the start of the last solid row (hitDistance 107 becomes 105) and in the
     * centre of its column (column 2 gives lane 25). The last life goes to stateGameOver with
     * "Game Over" shown for 3000.
     */
    public void minusHP() {
        // Jump 6 is only a reset; the last life is lost when lives reaches 0.
        lives--;
        if (lives > 0) {
            accel = 0;
            playerOffsetY = 0;
            bounceIndex = bounce.length;
            pathSegment = -1;
            distance = hitDistance / 15 * 15;
            playerLane = hitColumn * 10 + 5;
            state = statePlaying;
        } else {
            t = 1;
            rm = 3000;
            state = stateGameOver;
        }
    }

    // Returns true when there is no tile under the player.
    public boolean isGapUnderPlayer() {
        // The column comes from the centre's place across the bottom edge: on a track 100 pixels
        // wide, a centre 47 pixels past bottomLeftX gives 47 * 5 / 100 = column 2.
        int row = distance / 15;
        int length = levels[lvl][row].length;
        int tile = 0;
        if ((playerX + spriteW / 2 >= bottomLeftX) && (playerX + spriteW / 2 <= bottomRightX)) {
            tile = levels[lvl][row][(playerX + spriteW / 2 - bottomLeftX) * length / (bottomRightX - bottomLeftX)];
        }
        if (currentTile != tile) {
            tileChanged = true;
            currentTile = tile;
        }
        // Adding 9 moves the code into colTab's second half. The next tick reads 15 as a new tile,
        // so the +500 in run is paid only on the tick the tile is first met.
        if ((currentTile == 6) && (bounceIndex >= bounce.length)) {
            // mark the bonus tile as collected when it pays; one bounced over stays uncollected
            levels[lvl][row][(playerX + spriteW / 2 - bottomLeftX) * length / (bottomRightX - bottomLeftX)] += colTab.length / 2;
        }
        // hitColumn and hitDistance are only updated over solid tiles, so after a fall they still
        // hold the last tile stood on.
        if (currentTile != 0) {
            hitColumn = (playerX + spriteW / 2 - bottomLeftX) * length / (bottomRightX - bottomLeftX);
            hitDistance = distance;
        }
        return currentTile == 0;
    }

    /**
     * Moving past the last row ends the level, shown by message 2. Backward moves that would take
     * distance below 0 are dropped. Score gains 1 per unit of new distance only.
     */
    public void updateScroll() {
        // The level ends when the next step would reach row levels[lvl].length, before distance
        // moves past the last row.
        if (accel > 0) {
            if ((distance + accel) / 15 < levels[lvl].length) {
                distance += accel;
            } else {
                state = stateLevelDone;
                t = 2;
                rm = 3000;
            }
        } else if (distance + accel >= 0) {
            distance += accel;
        }
        // lastRow is the row drawTrack last drew. Entering another row makes updatePath search for the
        // bend again.
        if (distance / 15 != lastRow) {
            pathSegment = -1;
        }
        if (distance > maxDistance) {
            score += distance - maxDistance;
            maxDistance = distance;
        }
    }

    /**
     * Up and down keys change speed by 1 per tick within ±maxAccel; left and right keys move the
     * lane by 2 per tick.
     */
    public void updateMovement() {
        if ((btnJ) && (accel < maxAccel)) {
            accel++;
        }
        if ((btnH) && (accel > -maxAccel)) {
            accel--;
        }
        // The lane can run 10 units past either edge, going as far as -11 or 61 from the odd start
        // of 25; beyond 0 to 50 the centre leaves the track and isGapUnderPlayer reports a gap.
        if ((btnI) && (playerLane < 10 * (levels[lvl][0].length + 1))) {
            playerLane += 2;
        }
        if ((btnY) && (playerLane > -10)) {
            playerLane -= 2;
        }
        // A bounce holds sprite frame 3 and steps through bounce once, one entry per tick.
        if (bounceIndex < bounce.length) {
            animFrame = 3;
            spriteFrame = animFrame;
            playerOffsetY += bounce[bounceIndex];
            bounceIndex++;
        } else {
            // The cycle runs forward when moving forward and backward when reversing, and it stays
            // put at speed 0.
            if (accel > 0) {
                animFrame = (animFrame + 1) % 10;
            } else if (accel < 0) {
                animFrame = animFrame == 0 ? 9 : animFrame - 1;
            }
            // Frames 6 to 9 map to 4, 3, 2, 1, so the sprite plays 0 to 5 and back again.
            if (animFrame > 5) {
                spriteFrame = 12 - animFrame - 2;
            } else {
                spriteFrame = animFrame;
            }
        }
    }

    /**
     * Each star moves by its step times the current speed, so stars stream outward when moving
     * forward, freeze at speed 0 and move the other way when reversing.
     */
    public void updateStars() {
        for (int i = 0; i < 10; i++) {
            if ((starX[i] >= 0) && (starX[i] <= screenWidth * 10) && (starY[i] >= 0) && (starY[i] <= screenHeight * 10)) {
                starX[i] += accel * starDx[i];
                starY[i] += accel * starDy[i];
            } else {
                // respawn the star near the horizon
                starX[i] = 10 * (leftPixel + randomInt(rightPixel - leftPixel));
                starY[i] = 10 * (topY - 5 + randomInt(10));
                // Stars left of the track centre get a leftward step of -20 to -1, and those on
                // the right get a rightward step of 10 to 29; the vertical step is chosen the same
                // way around topY.
                if (starX[i] < (leftPixel + rightPixel) / 2 * 10) {
                    starDx[i] = -20 + randomInt(20);
                } else {
                    starDx[i] = 10 + randomInt(20);
                }
                if (starY[i] < topY * 10) {
                    starDy[i] = -20 + randomInt(20);
                } else {
                    starDy[i] = 10 + randomInt(20);
                }
            }
        }
    }

    /**
     * Stars are written into the frame buffer, where setPixel gives them the byte -1, so the
     * colour set here does not reach them.
     */
    public void drawStars(Graphics g) {
        g.setColor(16777215);
        for (int i = 0; i < 10; i++) {
            setPixel(starX[i] / 10, starY[i] / 10);
        }
    }

    // Interpolates the track edges between the bends of the level path.
    public void updatePath() {
        // A linear scan finds the last bend whose start row is at or behind the player, so each
        // new row costs one search.
        if (pathSegment == -1) {
            pathSegment = 0;
            while ((pathSegment < levelTabs[lvl].length - 1) && (levelTabs[lvl][pathSegment + 1][0] * 15 <= distance)) {
                pathSegment++;
            }
        }
        if (pathSegment < levelTabs[lvl].length - 1) {
            // Between the bends at rows 19 (100, 100) and 23 (-100, 100), span is 60; at distance
            // 315, offset is 30, so topShift = 100 + 30 * -200 / 60 = 0 and bottomShift stays 100.
            int offset = distance - levelTabs[lvl][pathSegment][0] * 15;
            int span = (levelTabs[lvl][pathSegment + 1][0] - levelTabs[lvl][pathSegment][0]) * 15;
            topShift = levelTabs[lvl][pathSegment][1] + offset * (levelTabs[lvl][pathSegment + 1][1] - levelTabs[lvl][pathSegment][1]) / span;
            bottomShift = levelTabs[lvl][pathSegment][2] + offset * (levelTabs[lvl][pathSegment + 1][2] - levelTabs[lvl][pathSegment][2]) / span;
        } else {
            topShift = levelTabs[lvl][pathSegment][1];
            bottomShift = levelTabs[lvl][pathSegment][2];
        }
        // The shift is a percentage of the margin: topShift 100 moves topLeftX from 30 to 60, and
        // bottomShift 100 moves bottomLeftX from 15 to 30. Both edges move together, so the width
        // stays fixed.
        topLeftX = leftPixel + topShift * leftPixel / 100;
        topRightX = topLeftX + rightPixel - leftPixel;
        bottomLeftX = leftSidePixel + bottomShift * leftSidePixel / 100;
        bottomRightX = bottomLeftX + rightSidePixel - leftSidePixel;
    }

    public void updatePlayerX() {
        // Lane 25 on a track 100 pixels wide puts the centre at bottomLeftX + 50; subtracting half
        // the sprite width gives the sprite's left edge.
        playerX = bottomLeftX + playerLane * (bottomRightX - bottomLeftX) / (10 * levels[0][0].length) - spriteW / 2;
    }

    /**
     * Points outside the screen are dropped, so stars can be placed off screen without indexing
     * past the buffer.
     */
    public void setPixel(int x, int y) {
        if ((x >= 0) && (y >= 0) && (x < this.screenWidth) && (y < this.screenHeight)) {
            frame[(y * this.screenWidth + x)] = -1;
        }
    }

    // Renders the track rows in perspective into the frame buffer.
    public void drawTrack(Graphics g) {
        // Clears frame by copying the zeroed buffer over it, so gaps and the area above the
        // horizon stay at byte 0.
        System.arraycopy(blankFrame, 0, frame, 0, frame.length);
        rowY = floorY;
        rowIndex = distance / 15;
        rowDepth = distance;
        // The nearest row gets only its remaining depth. At distance 20 that is depth 20 to 30, or
        // 11 scanlines.
        rowLimit = (distance / 15 + 1) * 15;
        lastRow = rowIndex;

        for (int i = 0; i < 7; i++) {
            prevRowY = rowY;
            while ((rowY > horizonY) && (rowDepth <= rowLimit)) {

                int left = bottomLeftX + (topLeftX - bottomLeftX) * (floorY - rowY) / (floorY - horizonY);
                int right = bottomRightX - (bottomRightX - topRightX) * (floorY - rowY) / (floorY - horizonY);

                // The first scanline of each row is skipped, which leaves a blank line between
                // rows.
                if (prevRowY != rowY) {
                    for (int col = 0; col < 5; col++) {

                        if (levels[lvl][rowIndex][col] != 0) {
                            int lineStart = rowY * this.screenWidth;
                            // Each column ends 2 pixels before the next one starts, leaving a
                            // one-pixel gap between tiles.
                            int from = left + col * (right - left) / 5;
                            int to = left + (col + 1) * (right - left) / 5 - 2;
                            int color = colTab[levels[lvl][rowIndex][col]];

                            for (int px = from; px <= to; px++) {
                                frame[(lineStart + px)] = (byte) color;
                            }
                        }
                    }
                }
                rowDepth++;
                rowY--;
            }
            // Farther rows get fewer scanlines: after the 11 lines above, rowLimit grows by 15 -
            // 11 / 10 = 14, so the next row spans 14 lines. At most 7 rows are drawn, stopping at
            // the horizon or the level's last row.
            rowLimit += 15 - (floorY - rowY) / 10;
            rowIndex++;
            if (rowIndex >= levels[lvl].length) {
                break;
            }
        }
    }

    public void drawPlayer(Graphics g) {
        // The clip shows one frame, and the image is shifted left by spriteFrame frames.
        // playerOffsetY lowers the sprite during bounces and falls.
        g.setClip(playerX, floorY - spriteH + playerOffsetY, spriteW, spriteH);
        g.drawImage(spriteImg, playerX - spriteFrame * spriteW, floorY - spriteH + playerOffsetY, 0);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Draws lives as one digit glyph, then the score's magnitude as up to four glyphs with leading
     * zeros dropped: 507 shows as 507, and 12345 shows its lowest four digits, 2345. A negative
     * score gets a short line to the left.
     */
    public void drawHud(Graphics g) {
        g.drawImage(this.topImg, x2 + 0, 0, 0);
        g.setColor(-1);
        g.setFont(font);
        int livesX = x2 + 28;
        int absScore = Math.abs(score);
        // The clip shows one 7-pixel glyph, and the strip is shifted left by lives glyphs to bring
        // that digit under it.
        g.setClip(livesX, 0, 7, 7);
        g.drawImage(digiImg, livesX - lives * 7, 0, 0);
        int x = x2 + 69;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (score < 0) {
            g.drawLine(x - 3, 4, x - 1, 4);
        }
        for (int j = 1000; j > 0; j /= 10) {
            int num = absScore / j % 10;
            if ((absScore >= j) || (j == 1)) {
                g.setClip(x, 0, 7, 7);
                g.drawImage(digiImg, x - num * 7, 0, 0);
                x += 7;
            }
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The floating text rises 6 pixels per paint and disappears once oy is 15 or less.
        if (oy > 15) {
            g.drawString(mess, ox, oy, 20);
            oy -= 6;
        }
    }

    /**
     * Centres the message box and the text n on the screen.
     */
    public void drawMsg(Graphics g, int n) {
        g.drawImage(message, (this.screenWidth - this.message.getWidth()) / 2, (this.screenHeight - this.message.getHeight()) / 2, 0);
        g.setFont(font);
        g.setColor(65280);
        g.drawString(mess2[n], (this.screenWidth - font.stringWidth(mess2[n])) / 2, (this.screenHeight - font.getHeight()) / 2, 20);
    }

    public void paintView(Graphics g) {
        paint(g);
    }

    /**
     * The buffer holds the track and stars, and the player, HUD and messages are drawn over it
     * with Graphics calls, so they are not cleared by drawTrack.
     */
    public void paint(Graphics g) {
        this.frameReady = false;
        drawTrack(g);
        drawStars(g);
        try {
            // If conversion fails, the previous frameImage is drawn again.
            frameImage = com.siemens.mp.ui.Image.createRGBImage(frame, this.screenWidth, this.screenHeight, 5);
        } catch (Exception localException) {
            System.out.println(localException);
        }
        // If no conversion has ever succeeded, frameImage is still null here.
        g.drawImage(frameImage, 0, 0, 0);
        drawPlayer(g);
        drawHud(g);
        // The timed message and the pause message can both appear; the pause box is drawn last.
        if (rm > 0) {
            drawMsg(g, t);
        }
        if (state == statePaused) {
            drawMsg(g, 3);
        }
        this.frameReady = true;
    }

    /**
     * Saves the state so that startLevel can resume it, then shows the main menu; in stateMenu
     * this does nothing.
     */
    public void pause() {
        if (state != stateMenu) {
            prevState = state;
            state = statePaused;
            MainApp.mainMenu.showMainMenu();
        }
    }

    /**
     * Key code -1 pauses into the menu, and -4 toggles pause in place. Other keys map through game
     * actions, with keypad 2, 4, 6, 8 and 5 forced to UP, LEFT, RIGHT, DOWN and FIRE.
     */
    protected void keyPressed(int paramInt) {
        int i = -1;

        if (paramInt == -1) {
            pause();
            return;
        }
        // When leaving pause, a saved state that is itself paused is replaced by playing, so the
        // toggle never stays stuck in pause.
        if (paramInt == -4) {
            if (state != 6) {
                prevState = state;
                state = 6;
            } else if (prevState == 6) {
                state = 1;
            } else {
                state = prevState;
            }
            repaint();
            return;
        }
        try {
            // getGameAction can throw for a key code it does not know; i then stays -1 unless a
            // keypad digit below sets it.
            i = getGameAction(paramInt);
        } catch (Exception localException) {
        }

        if (paramInt == 50) {
            i = 1;
        }
        if (paramInt == 52) {
            i = 2;
        }
        if (paramInt == 54) {
            i = 5;
        }
        if (paramInt == 56) {
            i = 6;
        }
        if (paramInt == 53) {
            i = 8;
        }
        switch (i) {
            case 1:
                this.btnJ = true;
                break;
            case 6:
                this.btnH = true;
                break;
            case 2:
                this.btnY = true;
                break;
            case 5:
                this.btnI = true;
                break;
            case 8:
                // FIRE starts a jump only when no bounce is running, so holding or repeating it
                // cannot restart a jump in mid-air.
                if (bounceIndex >= bounce.length) {
                    bounceIndex = 0;
                }
                break;
            case 0:
            case 3:
            case 4:
            case 7:
        }

    }

    /**
     * Clears the same flags that keyPressed sets; FIRE needs no release because a bounce runs to
     * its end by itself.
     */
    protected void keyReleased(int paramInt) {
        int i = -1;

        try {
            i = getGameAction(paramInt);
        } catch (Exception localException) {
        }

        if (paramInt == 50) {
            i = 1;
        }
        if (paramInt == 52) {
            i = 2;
        }
        if (paramInt == 54) {
            i = 5;
        }
        if (paramInt == 56) {
            i = 6;
        }
        if (paramInt == 53) {
            i = 8;
        }
        switch (i) {
            case 1:
                this.btnJ = false;
                break;
            case 6:
                this.btnH = false;
                break;
            case 2:
                this.btnY = false;
                break;
            case 5:
                this.btnI = false;
        }

    }
}
