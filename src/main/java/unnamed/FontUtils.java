/*
 * Thin wrappers over the LCDUI Font and Graphics calls. The methods that take no font read
 * Fonts.font, the page text font that Fonts.restore picks from fontSize, so init or Fonts.restore
 * must run before them.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontUtils {
	// 0 - мелкий, 3 - средний, 6 - крупный (S:FONT-SIZE)
	public static int fontSize = 0;

	public static void init() {
		Fonts.restore();
	}

	public static Font getFont() {
		return Fonts.font;
	}

	public static Font getFont(boolean bold) {
		// Bold asks for a bold system font at the plain font's size, so bold text follows the
		// chosen font size.
		return bold ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Fonts.font.getSize()) : Fonts.font;
	}

	public static int getHeight(Font font) {
		return font.getHeight();
	}

	public static int getLineHeight() {
		return Fonts.font.getHeight();
	}

	public static int stringWidth(String s, Font font) {
		return font.stringWidth(s);
	}

	// Высота строки текста этим шрифтом
	public static int height(String s, Font font) {
		// The string is not measured: the result is the height of one line, with no wrapping.
		return font.getHeight();
	}

	public static int substringWidth(String s, Font font, int from, int to) {
		// The end index is turned into the length Font.substringWidth takes: from 2, to 5 measures
		// 3 characters.
		return font.substringWidth(s, from, to - from);
	}

	public static void drawString(Graphics g, int x, int y, String s) {
		drawString(g, x, y, s, 0);
	}

	// Anchor 0 stands for TOP | LEFT.
	public static void drawString(Graphics g, int x, int y, String s, int anchor) {
		g.setFont(Fonts.font);
		g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
