package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text wrapped by ItemLayout into lines; lineX and lineY hold each line's page position.
 */
public final class Label extends Item {
	public String text;
	public Font font;
	public Image icon;

	// 0 - блочный, 1 - строчный (продолжает строку предыдущей надписи)
	public int layoutMode = 0;

	public Vector lines = new Vector(), lineX = new Vector(), lineY = new Vector();

	private final boolean bold;

	public Label(String text) {
		this((byte) 0, 0, text, (byte) 0, (byte) 0);
	}

	// From a page: the align byte is the layout mode, a non-zero font size a bold font.
	public Label(byte align, int fontSize, String text, byte maxLines, byte lineCount) {
		this.text = text;
		layoutMode = align == 1 ? 1 : 0;
		bold = fontSize != 0;
	}

	// The font is taken again, so a changed font size is laid out anew.
	public void reset() {
		super.reset();
		font = FontUtils.getFont(bold);
	}

	public void paint(Graphics g) {
		if (icon != null) {
			g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setFont(font);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), ((Integer) lineX.elementAt(i)).intValue(),
					((Integer) lineY.elementAt(i)).intValue(), Graphics.TOP | Graphics.LEFT);
		}
	}
}
