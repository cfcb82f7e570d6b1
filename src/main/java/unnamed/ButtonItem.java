package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A link: its image (the label drawn into one unless the page gives an image for the id) and the
 * arrow after it. ItemLayout measures the image, so reset() makes one.
 */
public final class ButtonItem extends Item {
	private final String label;

	// the label as drawn with the current font
	private Image drawn;

	public ButtonItem(String label, byte[] extra) {
		this.label = label;
		this.extra = extra;
	}

	// From a page: the left icon is the id the page's images are attached by.
	public ButtonItem(byte type, int leftIcon, int rightIcon, String label, byte iconSize, byte fontHeight) {
		this(label, null);
		id = leftIcon;
	}

	public void reset() {
		super.reset();
		if (image == null || image == drawn) {
			Font f = FontUtils.getFont();
			image = drawn = Image.createImage(FontUtils.stringWidth(label, f) + 4, FontUtils.getHeight(f) + 2);
			Graphics g = image.getGraphics();
			g.setColor(AppState.backgroundColor);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.setColor(AppState.defaultColor);
			FontUtils.drawString(g, 2, 1, label);
		}
		width = image.getWidth() + 2 + Fonts.arrowIcon.getWidth();
	}

	public void paint(Graphics g) {
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		g.drawImage(Fonts.arrowIcon, x + image.getWidth() + 2, y, Graphics.TOP | Graphics.LEFT);
	}
}
