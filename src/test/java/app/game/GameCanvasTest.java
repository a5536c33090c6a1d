/*
 * Drives a separate game screen that each test builds anew, starts and makes the current screen,
 * then feeds it key codes and paints frames into an off-screen image while reading private fields
 * by reflection. One emulator, started once per class, is shared, so every test ends by quitting
 * back to the ready state.
 */
package app.game;

import static app.menu.Emulator.getInt;
import static app.menu.Emulator.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.menu.Emulator;
import app.menu.MainApp;

/** The Nokia version's game screen, shown by a caller as the README says. */
public class GameCanvasTest {

	/**
	 * These must equal the game's own gameState codes, since the tests compare them with the
	 * reflected field; -6 and -7 are the raw left and right soft key codes.
	 */
	private static final int READY = 0, PLAYING = 1, FALLING = 2, GAME_OVER = 3, LEVEL_DONE = 4, ASKING = 5,
			PAUSED = 6, LEFT_SOFT_KEY = -6, RIGHT_SOFT_KEY = -7;

	private GameCanvas game;

	private Image screen;

	@BeforeClass
	public static void startProgram() throws Exception {
		Emulator.start();
	}

	@Before
	public void showGame() throws Exception {
		game = new GameCanvas();
		screen = Image.createImage(game.getWidth(), game.getHeight());
		start();
	}

	private void start() throws Exception {
		game.startGame();
		MainApp.display.setCurrent(game);
		Emulator.waitFor(() -> MainApp.display.getCurrent() == game, 3000);
	}

	/**
	 * Releases the accelerator, then quits unless already ready: the right soft key asks and the
	 * left one answers, the pair the soft-key test shows ending in READY.
	 */
	@After
	public void quit() throws Exception {
		game.keyReleased(GameCanvas.KEY_NUM2);
		if (state() != READY) {
			game.keyPressed(RIGHT_SOFT_KEY);
			game.keyPressed(LEFT_SOFT_KEY);
		}
	}

	private int state() throws Exception {
		return getInt(game, "gameState");
	}

	private int value(String name) throws Exception {
		return getInt(game, name);
	}

	private void play(Emulator.Condition condition) throws Exception {
		Emulator.play(game::paint, screen, condition, 10000);
	}

	@Test
	public void drawsTheTrackAndDrives() throws Exception {
		int floor = value("floorY");
		play(() -> Emulator.bands(screen, 11, floor).size() == 5);
		java.util.List<Integer> bands = Emulator.bands(screen, 11, floor);
		// Bands are collected from the floor upward, so index 4 is the farthest row drawn and must
		// be shorter than index 0, the nearest.
		assertTrue(bands.toString(), bands.get(4) < bands.get(0));

		game.keyPressed(GameCanvas.KEY_NUM2);
		play(() -> value("distance") > 40);
		game.keyReleased(GameCanvas.KEY_NUM2);
		assertEquals(PLAYING, state());
		assertEquals(value("distance"), value("score"));
	}

	@Test
	public void softKeysPauseAndAskBeforeQuitting() throws Exception {
		game.keyPressed(LEFT_SOFT_KEY);
		assertEquals(PAUSED, state());
		game.keyPressed(LEFT_SOFT_KEY);
		assertEquals(PLAYING, state());

		game.keyPressed(RIGHT_SOFT_KEY);
		assertEquals(ASKING, state());
		game.keyPressed(RIGHT_SOFT_KEY);
		assertEquals(PLAYING, state());

		game.keyPressed(RIGHT_SOFT_KEY);
		game.keyPressed(LEFT_SOFT_KEY);
		assertEquals(READY, state());
		assertSame(MainApp.mainMenu.mainList, Emulator.shownAfter(game));
	}

	@Test
	public void aNewGameAfterFallingOffTheEdgeStartsInTheMiddle() throws Exception {
		game.keyPressed(GameCanvas.KEY_NUM6);
		play(() -> state() == FALLING);
		game.keyReleased(GameCanvas.KEY_NUM6);
		game.keyPressed(RIGHT_SOFT_KEY);
		game.keyPressed(LEFT_SOFT_KEY);
		start();
		// The new game puts the car back at 25, not where it fell.
		assertEquals(25, value("lateralPos"));
	}

	@Test
	public void levelCompleteAndGameOverShowTheMainMenu() throws Exception {
		game.keyPressed(LEFT_SOFT_KEY);
		// The sleep lets the tick in flight finish before the fields are written; 70 × 25 = 1750
		// puts the distance where the resumed game completes the level.
		Thread.sleep(150);
		set(game, "distance", 70 * 25);
		set(game, "maxDistance", 70 * 25);
		set(game, "speed", 10);
		set(game, "speedIndex", -1);
		game.keyPressed(LEFT_SOFT_KEY);
		play(() -> state() == LEVEL_DONE);
		// messageIndex 2 marks level complete, 1 game over.
		assertEquals(2, value("messageIndex"));
		assertSame(MainApp.mainMenu.mainList, Emulator.shownAfter(game));

		start();
		// Key 2 stays held through every fall until the game is over; quit releases it afterward.
		game.keyPressed(GameCanvas.KEY_NUM2);
		play(() -> state() == FALLING);
		play(() -> state() == GAME_OVER);
		assertEquals(1, value("messageIndex"));
		assertSame(MainApp.mainMenu.mainList, Emulator.shownAfter(game));
	}
}
