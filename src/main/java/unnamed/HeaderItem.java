package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A header bar of a page: the title on the left, a second text on the right.
 */
public final class HeaderItem extends Item {
	private final String title, note;

	public HeaderItem(byte type, String title, String note) {
		this.title = title;
		this.note = note;
	}

	public void paint(Graphics g) {
		g.drawImage(Fonts.header, x, y, Graphics.TOP | Graphics.LEFT);
		int ty = y + (height - FontUtils.getLineHeight()) / 2;
		FontUtils.drawString(g, x + 2, ty, title);
		FontUtils.drawString(g, x + width - 2 - FontUtils.stringWidth(note, FontUtils.getFont()), ty, note);
	}
}
