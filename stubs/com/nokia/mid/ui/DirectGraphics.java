package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's extended drawing interface, which no registry serves. Only the
 * member that the project calls.
 */
public interface DirectGraphics {

	/**
	 * Fills the polygon of nPoints points, read from xPoints and yPoints at the given offsets, in
	 * the given 0xAARRGGBB colour.
	 */
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
