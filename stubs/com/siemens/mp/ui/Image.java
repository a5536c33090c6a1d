package com.siemens.mp.ui;

/**
 * Stand-in for the Siemens image helper, which no registry serves: turns a frame buffer of one
 * byte a pixel, red, green and blue in 3, 3 and 2 bits, into a MIDP image.
 */
public class Image {

	/**
	 * The last argument is taken as the caller passes it and not used: every byte is one pixel.
	 */
	public static javax.microedition.lcdui.Image createRGBImage(byte[] pixels, int width, int height, int mode) {
		int[] rgb = new int[width * height];
		for (int i = 0; i < rgb.length; i++) {
			int p = pixels[i] & 0xff;
			int red = (p >> 5) * 255 / 7;
			int green = ((p >> 2) & 7) * 255 / 7;
			int blue = (p & 3) * 255 / 3;
			rgb[i] = (red << 16) | (green << 8) | blue;
		}
		return javax.microedition.lcdui.Image.createRGBImage(rgb, width, height, false);
	}
}
