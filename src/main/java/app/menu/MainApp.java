package app.menu;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: creates the game screen and the menu, whose splash is shown first.
 */
public class MainApp extends MIDlet {

	public static Display display;

	public static GameCanvas game;

	public static MainMenu mainMenu;

	protected void startApp() {
		display = Display.getDisplay(this);
		// MainMenu's constructor reads the game, so the game comes first.
		game = new GameCanvas();
		mainMenu = new MainMenu(this);
		display.setCurrent(mainMenu);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
