package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A tick box: the upper half of Fonts.itemImage when clear, the lower half when ticked.
 */
public final class Checkbox extends Item {
	private final String text;
	public boolean checked;

	public Checkbox(String text, boolean checked) {
		this.text = text;
		this.checked = checked;
		selectable = true;
	}

	public void paint(Graphics g) {
		int w = Fonts.itemImage.getWidth(), h = Fonts.itemImage.getHeight() / 2;
		if (h > 0) {
			g.drawRegion(Fonts.itemImage, 0, checked ? h : 0, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
		// the box is drawn too, so the state shows over any art
		g.drawRect(x + 2, y + 2, h - 5, h - 5);
		if (checked) {
			g.fillRect(x + 4, y + 4, h - 8, h - 8);
		}
		FontUtils.drawString(g, x + w + 4, y + (h - FontUtils.getLineHeight()) / 2, text);
	}
}
