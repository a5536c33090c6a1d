package app.menu;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Starts the program once in MicroEmulator's headless mode, in the tests' own JVM, and gives the
 * tests a way to let the game loops run and to read what they keep private.
 */
public class Emulator {

	public static long startedAt;

	public static Displayable firstShown;

	public static long menuShownAt;

	/** What the first screen paints when it is shown. */
	public static Image splash;

	public interface Condition {
		boolean holds() throws Exception;
	}

	public interface Painter {
		void paint(Graphics g);
	}

	public static synchronized void start() throws Exception {
		if (MainApp.display != null)
			return;
		System.setProperty("java.awt.headless", "true");
		startedAt = System.currentTimeMillis();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "app.menu.MainApp"});
		waitFor(() -> MainApp.display != null && MainApp.display.getCurrent() != null, 5000);
		firstShown = MainApp.display.getCurrent();
		splash = Image.createImage(MainApp.mainMenu.getWidth(), MainApp.mainMenu.getHeight());
		MainApp.mainMenu.paint(splash.getGraphics());
		waitFor(() -> MainApp.display.getCurrent() == MainApp.mainMenu.mainList, 10000);
		menuShownAt = System.currentTimeMillis();
	}

	/** Chooses a row of a menu list, as its Select key does. */
	public static void select(List list, int row) {
		list.setSelectedIndex(row, true);
		MainApp.mainMenu.commandAction(List.SELECT_COMMAND, list);
	}

	/** Chooses a row of a menu list and returns the screen it leads to. */
	public static Displayable choose(List list, int row) throws Exception {
		select(list, row);
		return shownAfter(list);
	}

	/** Waits for the display to leave a screen, and returns the one it shows then. */
	public static Displayable shownAfter(Displayable screen) throws Exception {
		waitFor(() -> MainApp.display.getCurrent() != screen, 3000);
		return MainApp.display.getCurrent();
	}

	/** The rows of a list, joined by '|'. */
	public static String rows(List list) {
		StringBuffer rows = new StringBuffer();
		for (int i = 0; i < list.size(); i++)
			rows.append(i > 0 ? "|" : "").append(list.getString(i));
		return rows.toString();
	}

	/** Polls the condition every 10 ms and fails when it does not hold within the time. */
	public static void waitFor(Condition condition, long millis) throws Exception {
		play(null, null, condition, millis);
	}

	/**
	 * Paints a frame every 20 ms, as the phone does, until the condition holds; fails when it does
	 * not within the time.
	 */
	public static void play(Painter painter, Image screen, Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("not reached within " + millis + " ms");
			if (painter != null)
				painter.paint(screen.getGraphics());
			Thread.sleep(painter != null ? 20 : 10);
		}
	}

	public static int getInt(Object target, String name) throws Exception {
		return field(target, name).getInt(target);
	}

	public static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target, value);
	}

	private static Field field(Object target, String name) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * The heights of the bands of track between the rows top and bottom of a frame: runs of pixel
	 * rows holding a tile's colour, that is neither black nor a white star.
	 */
	public static java.util.List<Integer> bands(Image frame, int top, int bottom) {
		java.util.List<Integer> heights = new java.util.ArrayList<Integer>();
		int[] line = new int[frame.getWidth()];
		int run = 0;
		for (int y = bottom; y >= top; y--) {
			frame.getRGB(line, 0, line.length, 0, y, line.length, 1);
			boolean tile = false;
			for (int i = 0; i < line.length; i++) {
				int rgb = line[i] & 0xffffff;
				tile |= rgb != 0 && rgb != 0xffffff;
			}
			if (tile) {
				run++;
			} else if (run > 0) {
				heights.add(run);
				run = 0;
			}
		}
		if (run > 0)
			heights.add(run);
		return heights;
	}

	/** The labels of the commands that a screen shows, in alphabetical order. */
	public static String commands(Displayable d) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		java.util.List<String> labels = new java.util.ArrayList<String>();
		for (Object command : (Vector<?>) m.invoke(d))
			labels.add(((Command) command).getLabel());
		java.util.Collections.sort(labels);
		return String.join(",", labels);
	}
}
