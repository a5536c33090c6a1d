/*
 * Plays the menu's own game screen through the same steps a player takes: each test starts a game
 * from the main menu, presses and releases keys, and lets the game run while frames are painted
 * into an off-screen image. Private fields are read, and for placement written, by reflection.
 * Positions work in track units of 25 to a row and lateral units of 10 to a column, so
 * lateralOffset 25 is the middle of column 2. The game object is shared by every test, which is
 * why setup and teardown bring it back to a known state.
 */
package app.menu;

import static app.menu.Emulator.getInt;
import static app.menu.Emulator.rows;
import static app.menu.Emulator.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasTest {

	/**
	 * Must match the game's gameState codes; 0, not listed, is the state the setup writes before
	 * reopening the menu.
	 */
	private static final int PLAYING = 1, FALLING = 2, GAME_OVER = 3, LEVEL_DONE = 4, ASKING = 5, PAUSED = 6;

	private GameCanvas game;

	private Image screen;

	@BeforeClass
	public static void startProgram() throws Exception {
		Emulator.start();
	}

	/** Starts a new game from the main menu, as the player does. */
	@Before
	public void startGame() throws Exception {
		game = MainApp.game;
		screen = Image.createImage(game.getWidth(), game.getHeight());
		// When a game is still showing, gameState is reset to 0 before the menu is rebuilt, so row
		// 0 starts a fresh game; the bonus test relies on this to see its tile restored.
		if (MainApp.display.getCurrent() != MainApp.mainMenu.mainList) {
			game.gameState = 0;
			MainApp.mainMenu.showMainMenu();
			Emulator.waitFor(() -> MainApp.display.getCurrent() == MainApp.mainMenu.mainList, 3000);
		}
		assertSame(game, Emulator.choose(MainApp.mainMenu.mainList, 0));
	}

	@After
	public void releaseKeys() {
		// Steps by 2 over the key codes of 2, 4, 6 and 8, so no key held by one test leaks into
		// the next.
		for (int key = Canvas.KEY_NUM2; key <= Canvas.KEY_NUM8; key += 2)
			game.keyReleased(key);
		game.keyReleased(game.getKeyCode(Canvas.UP));
	}

	private int value(String name) throws Exception {
		return getInt(game, name);
	}

	private void play(Emulator.Condition condition) throws Exception {
		Emulator.play(game::paint, screen, condition, 10000);
	}

	/** Holds a key until the named value reaches the target, then lets it go. */
	private void hold(int key, String name, int target) throws Exception {
		game.keyPressed(key);
		// Keys 4 and 8 lower the value, so the wait is for it to fall to the target; every other
		// key waits for it to rise to it.
		play(() -> key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM8 ? value(name) <= target : value(name) >= target);
		game.keyReleased(key);
	}

	private void command(String name) throws Exception {
		// Sends the screen's private command as the system would on a soft key press.
		game.commandAction((Command) Emulator.get(game, name), game);
	}

	private int tile(int row, int column) throws Exception {
		// Reads level 0 only; the index order is level, row, column.
		return ((int[][][]) Emulator.get(game, "levelTiles"))[0][row][column];
	}

	/**
	 * Puts the car at the start of a row (at its end when backing up), in the middle of the
	 * column, at the speed given, while the game stands paused, then resumes.
	 */
	private void place(int row, int column, int speed) throws Exception {
		// Pausing first, then sleeping, keeps the running tick from overwriting the fields set
		// below.
		command("pauseCommand");
		Thread.sleep(150);
		// Backing up starts at the row's last unit: row 71 forward gives 1775, backing up 1799.
		int position = row * 25 + (speed < 0 ? 24 : 0);
		set(game, "trackPosition", position);
		set(game, "maxTrackPosition", Math.max(position, value("maxTrackPosition")));
		set(game, "lateralOffset", column * 10 + 5);
		set(game, "verticalSpeed", speed);
		set(game, "currentTile", -1);
		set(game, "stepIndex", 15);
		set(game, "scrollOffset", 0);
		set(game, "lastTrackIndex", -1);
		command("pauseCommand");
	}

	@Test
	public void startGameShowsANewGameWithPauseAndExit() throws Exception {
		assertEquals("Exit,Pause", Emulator.commands(game));
		assertEquals(PLAYING, game.gameState);
		assertEquals(3, value("livesLeft"));
		assertEquals(0, value("score"));
		// Every tile below 9 means no bonus is marked as spent; a paid bonus reads 6 + 9.
		for (int row = 0; row < 72; row++)
			for (int column = 0; column < 5; column++)
				assertTrue(tile(row, column) < 9);
	}

	@Test
	public void driveSteersSpeedsUpAndReversesWithinFifteen() throws Exception {
		hold(Canvas.KEY_NUM6, "lateralOffset", 45);
		hold(Canvas.KEY_NUM2, "verticalSpeed", 8);
		play(() -> value("trackPosition") > 40);
		assertEquals(value("trackPosition"), value("score"));

		game.keyPressed(Canvas.KEY_NUM8);
		// Key 8 backs up to a cap of -15; the score stays at the best position reached while
		// backing.
		play(() -> value("verticalSpeed") == -15 && value("trackPosition") < 15);
		int best = value("maxTrackPosition");
		Thread.sleep(300);
		assertEquals(-15, value("verticalSpeed"));
		assertEquals(best, value("score"));
		game.keyReleased(Canvas.KEY_NUM8);

		game.keyPressed(game.getKeyCode(Canvas.UP));
		play(() -> value("verticalSpeed") == 15);
		Thread.sleep(200);
		assertEquals(15, value("verticalSpeed"));
		assertEquals(PLAYING, game.gameState);
		assertEquals(value("maxTrackPosition"), value("score"));
	}

	@Test
	public void jumpCarriesTheCarOverAGap() throws Exception {
		hold(Canvas.KEY_NUM2, "verticalSpeed", 5);
		play(() -> value("trackPosition") >= 70);
		game.keyPressed(Canvas.KEY_NUM5);
		play(() -> value("trackPosition") >= 175);
		// Tile 0 is a gap, yet no life is lost, so the jump carried the car over it.
		assertEquals(0, tile(4, 2));
		assertEquals(3, value("livesLeft"));
		assertEquals(PLAYING, game.gameState);
	}

	@Test
	public void yellowPaysAndBlueCostsFiveHundred() throws Exception {
		hold(Canvas.KEY_NUM6, "lateralOffset", 35);
		hold(Canvas.KEY_NUM2, "verticalSpeed", 3);
		// From a score near 0 the blue tile drives it below zero; the yellow one after it brings
		// it back level with the best position.
		play(() -> value("score") < 0);
		assertEquals("-500", Emulator.get(game, "popupText"));
		play(() -> value("trackPosition") >= 105);
		assertEquals("+500", Emulator.get(game, "popupText"));
		assertEquals(value("maxTrackPosition"), value("score"));
		assertEquals(6 + 9, tile(3, 3));
	}

	@Test
	public void fallingLosesALifeAndTheLastEndsTheGame() throws Exception {
		game.keyPressed(Canvas.KEY_NUM2);
		play(() -> game.gameState == FALLING);
		assertEquals(0, value("messageKind"));
		assertTrue(value("messageTimer") > 0);
		play(() -> value("livesLeft") == 2 && game.gameState == PLAYING);
		// The car comes back at the start of row 3 (3 × 25 = 75), in the middle of column 2, with
		// key 2 still held so it falls again until the game ends.
		assertEquals(75, value("trackPosition"));
		assertEquals(25, value("lateralOffset"));

		play(() -> game.gameState == GAME_OVER);
		assertEquals(1, value("messageKind"));
		assertSame(MainApp.mainMenu.mainList, Emulator.shownAfter(game));
		assertEquals("Start Game", MainApp.mainMenu.mainList.getString(0));
	}

	@Test
	public void passingTheLastRowCompletesTheLevel() throws Exception {
		// Row 71 is the last of the 72 rows checked above.
		place(71, 2, 10);
		play(() -> game.gameState == LEVEL_DONE);
		assertEquals(2, value("messageKind"));
		assertSame(MainApp.mainMenu.mainList, Emulator.shownAfter(game));
		assertEquals("Start Game", MainApp.mainMenu.mainList.getString(0));
	}

	@Test
	public void pauseStopsTheGameAndPauseAgainResumes() throws Exception {
		hold(Canvas.KEY_NUM2, "verticalSpeed", 2);
		command("pauseCommand");
		assertEquals(PAUSED, game.gameState);
		// The sleep lets a tick already running finish before the position is taken as frozen.
		Thread.sleep(150);
		int position = value("trackPosition");
		Thread.sleep(300);
		assertEquals(position, value("trackPosition"));
		command("pauseCommand");
		play(() -> value("trackPosition") > position);
	}

	@Test
	public void exitAsksAndYesLeavesAGameToContinue() throws Exception {
		hold(Canvas.KEY_NUM2, "verticalSpeed", 2);
		command("exitCommand");
		assertEquals(ASKING, game.gameState);
		assertEquals("No,Yes", Emulator.commands(game));
		command("noCommand");
		assertEquals(PLAYING, game.gameState);
		assertEquals("Exit,Pause", Emulator.commands(game));

		command("exitCommand");
		command("yesCommand");
		assertSame(MainApp.mainMenu.mainList, Emulator.shownAfter(game));
		assertEquals("Continue|Settings|Instructions|Exit", rows(MainApp.mainMenu.mainList));
		int position = value("trackPosition"), score = value("score");
		// Read before the game is shown again: once resumed, it moves on at the next tick.
		Emulator.select(MainApp.mainMenu.mainList, 0);
		assertEquals(PLAYING, game.gameState);
		assertEquals(position, value("trackPosition"));
		assertEquals(score, value("score"));
		assertEquals(3, value("livesLeft"));
		assertSame(game, Emulator.shownAfter(MainApp.mainMenu.mainList));
		play(() -> value("trackPosition") > position);
	}

	@Test
	public void rowsAheadNarrowTowardTheHorizon() throws Exception {
		// Bands are counted from the bottom up, so each must be shorter than the one below it.
		play(() -> Emulator.bands(screen, 11, game.getHeight() - 1).size() == 7);
		java.util.List<Integer> bands = Emulator.bands(screen, 11, game.getHeight() - 1);
		for (int i = 1; i < bands.size(); i++)
			assertTrue(bands.toString(), bands.get(i) < bands.get(i - 1));
	}

	/** Enters the tile at each speed {from, to} and checks the jump it starts and the speed after. */
	private void assertJumps(int row, int column, int[][] speeds) throws Exception {
		for (int[] speed : speeds) {
			place(row, column, speed[0]);
			// A step index below 15 shows that the tile started a jump.
			play(() -> value("stepIndex") < 15);
			assertEquals("from " + speed[0], speed[1], value("verticalSpeed"));
		}
	}

	@Test
	public void greenJumpsAndSpeedsUpInTheCurrentDirection() throws Exception {
		assertEquals(4, tile(42, 2));
		// Green keeps the direction and adds speed up to 15; speed 0 counts as backing, ending at
		// -7.
		assertJumps(42, 2, new int[][] {{3, 7}, {10, 12}, {15, 15}, {0, -7}, {-10, -12}, {-15, -15}});
	}

	@Test
	public void violetJumpsAndReverses() throws Exception {
		assertEquals(7, tile(33, 2));
		// Violet gives the same sizes with the sign flipped.
		assertJumps(33, 2, new int[][] {{3, -7}, {10, -12}, {15, -15}, {0, 7}, {-10, 12}, {-15, 15}});
	}

	@Test
	public void redSlowsToOneAndLightBlueSpeedsUpWhileOnThem() throws Exception {
		assertEquals(5, tile(58, 2));
		place(58, 2, 5);
		play(() -> value("verticalSpeed") == 1);
		Thread.sleep(300);
		assertEquals(1, value("verticalSpeed"));

		assertEquals(8, tile(37, 3));
		place(37, 3, 3);
		play(() -> value("trackPosition") >= 38 * 25);
		// From 3, light blue has raised the speed to 11 by the start of row 38 (950).
		assertEquals(11, value("verticalSpeed"));
	}

	@Test
	public void aBonusPaysOncePerGameAndANewGameRestoresIt() throws Exception {
		place(3, 3, 3);
		play(() -> value("score") > 500);
		place(3, 3, 3);
		play(() -> value("trackPosition") >= 105);
		// The second pass over the same yellow tile adds no second 500.
		assertEquals(value("maxTrackPosition") - 75 + 500, value("score"));

		startGame();
		assertEquals(6, tile(3, 3));
	}

	@Test
	public void leavingTheTrackRespawnsInTheLastColumn() throws Exception {
		place(5, 4, 0);
		game.keyPressed(Canvas.KEY_NUM6);
		play(() -> game.gameState == FALLING);
		game.keyReleased(Canvas.KEY_NUM6);
		play(() -> game.gameState == PLAYING);
		// The car comes back at the start of row 5 (125) in column 4, its middle at 45.
		assertEquals(125, value("trackPosition"));
		assertEquals(45, value("lateralOffset"));
		assertEquals(2, value("livesLeft"));
	}
}
