/*
 * Ui loads the skin PNGs from the /skin resource folder into the static image fields of Fonts.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Ui {
	// Загрузка изображений оформления
	public static void init() {
		Fonts.scrollBar = load("scrollbar");
		Fonts.barImage = load("bar");
		Fonts.separator = load("separator");
		Fonts.arrowIcon = load("arrow");
		Fonts.captionImage = load("caption");
		Fonts.header = load("header");
		Fonts.itemImage = load("item");
	}

	private static Image load(String name) {
		try {
			return Image.createImage("/skin/" + name + ".png");
		} catch (Exception e) {
			e.printStackTrace();
			// A missing or unreadable image becomes a blank 8×8 image, so the Fonts field still
			// gets an image.
			return Image.createImage(8, 8);
		}
	}
}
