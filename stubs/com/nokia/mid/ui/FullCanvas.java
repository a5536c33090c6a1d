package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: a Canvas in
 * full-screen mode, so the soft keys reach keyPressed.
 */
public abstract class FullCanvas extends Canvas {

	/** The key codes of the left and right soft keys. */
	public static final int KEY_SOFTKEY1 = -6, KEY_SOFTKEY2 = -7;

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
