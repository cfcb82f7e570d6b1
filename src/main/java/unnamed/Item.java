package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An element of a page. ItemLayout sets x, y and height after reset(); Flags2 paints the items
 * already shifted by the page's scroll, and the focused one through paintFramed.
 */
public abstract class Item {
	public int x, y, width, height, id;
	public Image image;

	// action bytes run on fire: {0, hi, lo, query..} asks for a page, {1, hi, lo} a local command
	public byte[] extra;

	// selectable - focus stops on it, focusable - left/right keys go to it
	public boolean selectable, focusable;

	// Готовит элемент к расстановке
	public void reset() {
		if (extra != null) {
			selectable = true;
		}
		width = Config.screenWidth - 4 - Fonts.scrollBar.getWidth();
	}

	public abstract void paint(Graphics g);

	// Фокус - рамка вокруг элемента
	public void paintFramed(Graphics g) {
		paint(g);
		g.drawRect(x - 1, y - 1, width + 1, height + 1);
		g.drawRect(x - 2, y - 2, width + 3, height + 3);
	}

	public void handleKey(int keyCode, int gameAction) {
	}
}
