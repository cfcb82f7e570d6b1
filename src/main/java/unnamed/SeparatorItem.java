package unnamed;

import javax.microedition.lcdui.Graphics;

// Разделительная линия, ItemLayout ее центрирует
public final class SeparatorItem extends Item {
	public void paint(Graphics g) {
		g.drawImage(Fonts.separator, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
