package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A choice among options: left/right (4/6) and fire step through them.
 */
public final class TitleItem extends Item {
	public String title, value;
	public String[] options;
	public int chosen;

	public TitleItem(String title, String value) {
		this.title = title;
		this.value = value;
		selectable = true;
		focusable = true;
	}

	// The options come after the constructor: the chosen one is found here by its text.
	public void reset() {
		super.reset();
		for (int i = 0; options != null && i < options.length; i++) {
			if (options[i].equals(value)) {
				chosen = i;
			}
		}
	}

	public void paint(Graphics g) {
		g.drawRect(x, y, width - 1, height - 1);
		FontUtils.drawString(g, x + 3, y + (height - FontUtils.getLineHeight()) / 2, title + ": < " + value + " >");
	}

	public void handleKey(int keyCode, int gameAction) {
		int n = options == null ? 0 : options.length;
		if (n > 0) {
			if (gameAction == Canvas.LEFT || keyCode == '4') {
				chosen = (chosen + n - 1) % n;
			} else {
				chosen = (chosen + 1) % n;
			}
			value = options[chosen];
		}
	}
}
