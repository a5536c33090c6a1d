/*
 * Walks the main menu through the shared emulator: the splash shown first, then settings,
 * instructions and how choices survive a game. Tests may run in any order on one menu, so each one
 * that switches a setting switches it back before it ends.
 */
package app.menu;

import static app.menu.Emulator.choose;
import static app.menu.Emulator.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		Emulator.start();
	}

	@Test
	public void splashShowsForThreeSecondsThenTheMainMenu() {
		assertSame(MainApp.mainMenu, Emulator.firstShown);
		int[] centre = new int[1];
		// Samples one pixel at (88, 88) of the painted splash; it must not be white.
		Emulator.splash.getRGB(centre, 0, 1, 88, 88, 1, 1);
		assertTrue((centre[0] & 0xffffff) != 0xffffff);
		// The menu appears no sooner than three seconds after the start.
		assertTrue(Emulator.menuShownAt - Emulator.startedAt >= 3000);
		List main = MainApp.mainMenu.mainList;
		assertEquals("Blazers - Demo", main.getTitle());
		assertEquals("Start Game|Settings|Instructions|Exit", rows(main));
	}

	@Test
	public void settingsSwitchVibrationAndSoundsOff() throws Exception {
		List settings = (List) choose(MainApp.mainMenu.mainList, 1);
		assertEquals("Settings", settings.getTitle());
		assertEquals("Vibration on|Sounds on|Back", rows(settings));

		List vibration = (List) choose(settings, 0);
		assertEquals("Vibration", vibration.getTitle());
		assertEquals("On|Off", rows(vibration));
		assertSame(settings, choose(vibration, 1));
		assertEquals("Vibration off|Sounds on|Back", rows(settings));

		List sounds = (List) choose(settings, 1);
		assertEquals("Sounds", sounds.getTitle());
		choose(sounds, 1);
		assertEquals("Vibration off|Sounds off|Back", rows(settings));
		// Turns sounds and vibration on again so the other tests find the defaults.
		choose((List) choose(settings, 1), 0);
		choose((List) choose(settings, 0), 0);
		assertEquals("Vibration on|Sounds on|Back", rows(settings));

		assertSame(MainApp.mainMenu.mainList, choose(settings, 2));
	}

	@Test
	public void instructionsShowTheKeysAndBackReturns() throws Exception {
		Form form = (Form) choose(MainApp.mainMenu.mainList, 2);
		assertEquals("Instructions", form.getTitle());
		assertTrue(((StringItem) form.get(0)).getText().indexOf("OK(5) - jump") > 0);
		// The Back command is private, so it is read by reflection and sent as the system would.
		MainApp.mainMenu.commandAction((Command) Emulator.get(MainApp.mainMenu, "backCommand"), form);
		assertSame(MainApp.mainMenu.mainList, Emulator.shownAfter(form));
	}

	@Test
	public void chosenRowsAreSelectedAgainWhenTheMenuIsRebuiltAfterAGame() throws Exception {
		List settings = (List) choose(MainApp.mainMenu.mainList, 1);
		choose((List) choose(settings, 1), 1);
		choose(settings, 2);
		GameCanvas game = MainApp.game;
		assertSame(game, choose(MainApp.mainMenu.mainList, 0));

		game.commandAction((Command) Emulator.get(game, "exitCommand"), game);
		game.commandAction((Command) Emulator.get(game, "yesCommand"), game);
		assertSame(MainApp.mainMenu.mainList, Emulator.shownAfter(game));
		settings = (List) choose(MainApp.mainMenu.mainList, 1);
		// The rebuilt menu keeps Back (row 2) as the last choice and Off in the sounds list.
		assertEquals(2, settings.getSelectedIndex());
		assertEquals("Vibration on|Sounds off|Back", rows(settings));
		List sounds = (List) choose(settings, 1);
		assertEquals(1, sounds.getSelectedIndex());

		// Restores sounds on and leaves settings for the next test.
		choose(sounds, 0);
		choose(settings, 2);
	}
}
