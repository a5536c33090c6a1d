/*
 * Drives a second game screen, built fresh for each test, which draws from a one-byte-per-pixel
 * frame buffer; its keys arrive as raw codes: 50 for key 2, -4 to pause and -1 for the menu. Its
 * fields are read by reflection, while state is set directly, and every test ends by releasing key
 * 2 and putting state back to the menu value.
 */
package app.runner;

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

/** The Siemens version's game screen, shown by a caller as the README says. */
public class RunnerCanvasTest {

	private static final int MENU = 0, PLAYING = 1, FALLING = 2, GAME_OVER = 3, LEVEL_DONE = 4, PAUSED = 6,
			KEY_2 = 50, PAUSE_KEY = -4, MENU_KEY = -1;

	private RunnerCanvas game;

	private Image screen;

	@BeforeClass
	public static void startProgram() throws Exception {
		Emulator.start();
	}

	@Before
	public void showGame() throws Exception {
		game = new RunnerCanvas();
		screen = Image.createImage(game.getWidth(), game.getHeight());
		start();
	}

	private void start() throws Exception {
		game.startLevel();
		MainApp.display.setCurrent(game);
		Emulator.waitFor(() -> MainApp.display.getCurrent() == game, 3000);
	}

	@After
	public void leave() {
		game.keyReleased(KEY_2);
		game.state = MENU;
	}

	private int value(String name) throws Exception {
		return getInt(game, name);
	}

	private void play(Emulator.Condition condition) throws Exception {
		Emulator.play(game::paint, screen, condition, 10000);
	}

	@Test
	public void drawsTheFrameBufferAndDrives() throws Exception {
		play(() -> Emulator.bands(screen, 11, game.getHeight() - 1).size() > 4);
		java.util.List<Integer> bands = Emulator.bands(screen, 11, game.getHeight() - 1);
		// Bands run from the bottom up, so band 4, farther ahead, is shorter than band 1.
		assertTrue(bands.toString(), bands.get(4) < bands.get(1));

		game.keyPressed(KEY_2);
		play(() -> value("distance") > 30);
		game.keyReleased(KEY_2);
		assertEquals(PLAYING, game.state);
		assertEquals(value("distance"), value("score"));
	}

	@Test
	public void pauseKeyTogglesAndMenuKeyPausesIntoTheMenu() throws Exception {
		game.keyPressed(KEY_2);
		play(() -> value("accel") >= 2);
		game.keyReleased(KEY_2);
		game.keyPressed(PAUSE_KEY);
		assertEquals(PAUSED, game.state);
		Thread.sleep(150);
		int position = value("distance");
		Thread.sleep(300);
		assertEquals(position, value("distance"));
		game.keyPressed(PAUSE_KEY);
		assertEquals(PLAYING, game.state);

		game.keyPressed(MENU_KEY);
		assertEquals(PAUSED, game.state);
		assertSame(MainApp.mainMenu.mainList, Emulator.shownAfter(game));
		// The menu key pauses the game as well as showing the menu, so these values are still
		// those of the moment it left.
		int resumedAt = value("distance"), score = value("score");
		// Read before the game is shown again: once resumed, it moves on at the next tick.
		game.startLevel();
		assertEquals(PLAYING, game.state);
		assertEquals(resumedAt, value("distance"));
		assertEquals(score, value("score"));
		MainApp.display.setCurrent(game);
		Emulator.waitFor(() -> MainApp.display.getCurrent() == game, 3000);

		game.keyPressed(MENU_KEY);
		game.keyPressed(MENU_KEY);
		// Two menu keys and one pause key end in PLAYING, so the second menu key does not turn
		// play back on.
		game.keyPressed(PAUSE_KEY);
		assertEquals(PLAYING, game.state);
	}

	@Test
	public void levelCompleteAndGameOverShowTheMainMenu() throws Exception {
		game.keyPressed(PAUSE_KEY);
		// The sleep lets the running tick finish before the fields are written; the distance is 70
		// × 15 = 1050.
		Thread.sleep(150);
		set(game, "distance", 70 * 15);
		set(game, "maxDistance", 70 * 15);
		set(game, "accel", 10);
		set(game, "pathSegment", -1);
		game.keyPressed(PAUSE_KEY);
		play(() -> game.state == LEVEL_DONE);
		// Here t is 2 for a completed level and 1 for game over.
		assertEquals(2, value("t"));
		assertSame(MainApp.mainMenu.mainList, Emulator.shownAfter(game));

		start();
		// Key 2 stays held through the fall until the game is over.
		game.keyPressed(KEY_2);
		play(() -> game.state == FALLING);
		play(() -> game.state == GAME_OVER);
		assertEquals(1, value("t"));
		assertSame(MainApp.mainMenu.mainList, Emulator.shownAfter(game));
	}
}
