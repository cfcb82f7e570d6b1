package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The fonts and the skin images (loaded by Ui.init).
 */
public final class Fonts {
	public static Font font;
	public static Font headerFont;
	public static Font footerFont;

	public static Image scrollBar;
	public static Image barImage;
	public static Image separator;
	public static Image arrowIcon;
	public static Image captionImage;
	public static Image header;
	// Два состояния друг под другом: обычное и выбранное
	public static Image itemImage;
	public static Image cache;

	/**
	 * Applies FontUtils.fontSize: 0 small, 3 medium, 6 large. The header and the footer keep
	 * their size, so the frame does not move.
	 */
	public static void restore() {
		int size = FontUtils.fontSize == 6 ? Font.SIZE_LARGE : FontUtils.fontSize == 3 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		headerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		footerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}
}
