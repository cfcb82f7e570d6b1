package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Wraps message text into the lines a chat shows.
 */
public final class MessageFormatter {

	private static int width; // text width of a chat line

	// after the screen size is known: the chat indent and the scroll bar are left out
	public static void init() {
		width = Config.screenWidth - 12;
	}

	/**
	 * Lines break at the last space that fits, or inside a word too long for a line, and at every
	 * newline. The space at a break is dropped.
	 */
	public static String[] format(String text) {
		Font font = FontUtils.getFont();
		Vector lines = new Vector();
		int start = 0, space = -1, w = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				space = -1;
				w = 0;
				continue;
			}
			if (c == ' ') {
				space = i;
			}
			w += font.charWidth(c);
			if (w > width && i > start) {
				boolean atSpace = space > start;
				lines.addElement(text.substring(start, atSpace ? space : i));
				start = atSpace ? space + 1 : i;
				space = -1;
				w = font.substringWidth(text, start, i + 1 - start);
			}
		}
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
