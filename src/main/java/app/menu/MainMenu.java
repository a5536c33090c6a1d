/*
 * Shows a centred logo on a canvas for about three seconds, then runs a small menu made of a main
 * list, a settings list, an instructions form and two on/off lists. The integer state field
 * records which screen is active: commandAction switches on it, updates it and calls showScreen to
 * display the matching screen. The vibration and sound flags and the saved list indices live in
 * this object and survive rebuilds. Starting a game drops the secondary screens, so showMainMenu
 * has to rebuild them before the menu is used again.
 */
package app.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class MainMenu extends Canvas implements Runnable, CommandListener {

	Thread thread;

	MainApp app;

	// logo image
	private Image logoImage;

	private final String[] menuItems = {
		"Start Game",
		"Settings",
		"Instructions",
		"Exit"};

	private final String[] settingsItems = {
		"Vibration",
		"Sounds",
		"Back"};

	private final String[] toggleItems = {
		"On",
		"Off"};

    /**
     * 0 is the logo, 1 the main list, 2 settings, 3 instructions, 4 the vibration list and 5 the
     * sounds list.
     */
    private int state = 0;

    public List mainList;

	private List settingsList, vibrationList, soundsList;

	private Form instructionsForm;

	private Command backCommand = new Command ("Back", Command.BACK, 1);

	// sound and vibration settings, switched on in the constructor
	private boolean [] settingStates = new boolean[2]; // {vibration, sounds}

	// default values for vibration and sound lists
	private int settingsIndex = 0, vibrationIndex = 0, soundIndex = 0;

	private Command selectCommand;

	/**
	 * MainApp.game must already exist, because createScreens reads its gameState.
	 */
	public MainMenu(MainApp app) {
		super();

		this.app = app;

		selectCommand = new Command("Select", Command.SCREEN, 0);

		mainList = new List("Blazers - Demo", Choice.IMPLICIT, menuItems, null);
		mainList.addCommand(selectCommand);

		mainList.setCommandListener(this);

		createScreens();

		// Both flags start true, which matches the default index 0 ("On") of the two toggle lists.
		settingStates[1] = settingStates[0] = true;

		// If loading fails, logoImage stays null and paint draws nothing.
		try {
			logoImage = Image.createImage("/img/logo.png");
		} catch (Exception e) {
		}

		// start new thread
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Every call builds new instructions, settings and toggle screens and reselects the indices
	 * saved by readSelections; the main list is reused and only its first label changes.
	 */
	private void createScreens() {
		// The first entry's label is reset from the game's state on every rebuild.
		if (MainApp.game.gameState==MainApp.game.STATE_MENU)
			mainList.set(0, "Continue", null);
		else
			mainList.set(0, "Start Game", null);

		instructionsForm = new Form("Instructions");
		instructionsForm.append("This is a demo version of the Blazers game. Only one level is available at this point." +
			"\n\nYour goal is to get through the level achieving a good score. You should avoid falling down into the holes on your way."+
			"\nKeys:\nUP/DOWN(2/8) - increase/decrease the speed\nLEFT/RIGHT(4/6) - move left/right"+
			"\nOK(5) - jump."+
			"\nThe different color boxes on the way have the following meaning :"+
			"\nYellow : +500 points"+
			"\nBlue : -500 points"+
			"\nLight-blue : increases the speed"+
			"\nRed: decreases the speed"+
			"\nGreen: increases the speed with forward jump"+
			"\nViolet: increases the speed with backward jump"+
			"\n\nIf you have any questions concerning the licensing full version of the game, write to us : licensing@gamestudio.example"+
			"\n(C) GAMESTUDIO 2003");
		instructionsForm.addCommand(backCommand);
		instructionsForm.setCommandListener(this);

		settingsList = new List("Settings", Choice.IMPLICIT, settingsItems, null);
		settingsList.setSelectedIndex(settingsIndex, true);
		settingsList.addCommand(selectCommand);
		settingsList.setCommandListener(this);

		vibrationList = new List("Vibration", Choice.IMPLICIT, toggleItems, null);
		vibrationList.setSelectedIndex(vibrationIndex, true);
		vibrationList.addCommand(selectCommand);
		vibrationList.setCommandListener(this);

		soundsList = new List("Sounds", Choice.IMPLICIT, toggleItems, null);
		soundsList.setSelectedIndex(soundIndex, true);
		soundsList.addCommand(selectCommand);
		soundsList.setCommandListener(this);
	}

	/**
	 * Read selection from user and
	 * write the contents to the settings variables.
	 */
	private void readSelections() {
		// The indices are saved so that createScreens can restore them. Until it runs again, every
		// secondary screen field is null.
		instructionsForm = null;

		settingsIndex = settingsList.getSelectedIndex();
		settingsList = null;

		vibrationIndex = vibrationList.getSelectedIndex();
		vibrationList = null;

		soundIndex = soundsList.getSelectedIndex();
		soundsList = null;
	}

	/**
	 * state is not changed here, so it is still 1 after a game was started from the main menu.
	 */
	public void showMainMenu() {
		createScreens();
		MainApp.display.setCurrent(mainList);
	}

	public void paint(Graphics g) {
		if (state == 0) {
			// For example, a 100x50 logo on a 176x208 screen is drawn at (38, 79). Anchor 0 means
			// top-left.
			if (logoImage != null)
				g.drawImage(logoImage, (getWidth()-logoImage.getWidth())/2, (getHeight()-logoImage.getHeight())/2, 0);
		}
	}

	public void showScreen() {
		switch (state) {
		case 1:
			MainApp.display.setCurrent(mainList);
			break;

		case 2:
			// Only the first two rows get their current value, for example "Vibration on". The
			// Back row keeps its label.
			for (int i = 0; i < 2; ++i)
				settingsList.set(i, settingsItems[i] + " " + (settingStates[i] ? "on" : "off"), null);
			MainApp.display.setCurrent(settingsList);
			break;

		case 3:
			MainApp.display.setCurrent(instructionsForm);
			break;

		case 4:
			MainApp.display.setCurrent(vibrationList);
			break;

		case 5:
			MainApp.display.setCurrent(soundsList);
			break;

		}
	}

	public void commandAction(Command c, Displayable d) {
		switch (state) {
		case 1: // Main menu
			if (c == List.SELECT_COMMAND || c == selectCommand) {
				int selection = mainList.getSelectedIndex();
				// readSelections runs before the game takes the display, so the settings indices
				// are stored before the screens are dropped.
				if (selection == 0) {
					readSelections();
                    MainApp.game.resetGame();
					MainApp.display.setCurrent(MainApp.game);
				} else if (selection == 1) {
					state = 2;
					showScreen();
				} else if (selection == 2) {
					state = 3;
					showScreen();
				} else if (selection == 3) {
					app.exit();
				}
			}
			break;

		case 2: // Settings menu
			if (c == List.SELECT_COMMAND || c == selectCommand) {
				int selection = settingsList.getSelectedIndex();
				if (selection == 0) {
					state = 4;
				} else if (selection == 1) {
					state = 5;
				} else if (selection == 2) {
					state = 1;
				}
				// An index outside 0 to 2 leaves state at 2, so the settings list is simply shown
				// again.
				showScreen();
			}
			break;

		// The form only carries Back, so any command returns to the main list.
		case 3: // Instructions
			state = 1;
			showScreen();
			break;

		case 4: // Vibration
			// Index 0 is "On", so only that choice sets the flag true.
			settingStates[0] = vibrationList.getSelectedIndex() == 0;
			state = 2;
			showScreen();
			break;

		case 5: // Sounds
			settingStates[1] = soundsList.getSelectedIndex() == 0;
			state = 2;
			showScreen();
			break;

		}
	}

	/**
	 * Runs once on the thread started by the constructor. An interrupted sleep is ignored, so the
	 * menu then appears early.
	 */
	public void run() {
		try {
			Thread.sleep(3000);
		} catch (Exception e) {}

		// Releases the logo. From state 1 on, paint draws nothing and the lists are shown instead.
		logoImage = null;

		state = 1;

		showScreen();
	}

}
