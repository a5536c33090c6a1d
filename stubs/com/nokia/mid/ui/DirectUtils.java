package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a MIDP Graphics in
 * a DirectGraphics that draws on it.
 */
public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			// Fills the polygon as a fan of triangles from its first point, which covers the
			// convex polygons the project draws. The alpha byte is not used.
			public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
				int color = g.getColor();
				g.setColor(argbColor & 0xffffff);
				for (int i = 1; i + 1 < nPoints; i++) {
					g.fillTriangle(xPoints[xOffset], yPoints[yOffset], xPoints[xOffset + i], yPoints[yOffset + i],
							xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
				}
				g.setColor(color);
			}
		};
	}
}
