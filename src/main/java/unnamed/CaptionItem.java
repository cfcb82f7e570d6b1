package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A button: the caption image with the text in its middle, placed by align (0 left, 1 centre,
 * 2 right).
 */
public final class CaptionItem extends Item {
	private final String text;
	private final byte align;

	public CaptionItem(String text, byte[] extra) {
		this((byte) 0, text);
		this.extra = extra;
	}

	public CaptionItem(byte align, String text) {
		this.align = align;
		this.text = text;
	}

	public void paint(Graphics g) {
		int tw = FontUtils.stringWidth(text, FontUtils.getFont());
		width = Math.max(Fonts.captionImage.getWidth(), tw + 8);
		// ItemLayout puts every item at x 2, the caption moves itself by align
		int free = Config.screenWidth - Fonts.scrollBar.getWidth() - 2 - width;
		x = align == 1 ? free / 2 : align == 2 ? free : 2;
		g.drawImage(Fonts.captionImage, x, y, Graphics.TOP | Graphics.LEFT);
		FontUtils.drawString(g, x + (width - tw) / 2, y + (height - FontUtils.getLineHeight()) / 2, text);
	}
}
