/*
 * An editable text field of a page. Flags2 opens an EditBox on it when it is fired and sends its
 * text with a form.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A text field. Fire opens an EditBox with the hint as its title; constraints are TextField's
 * (пароль показывается звездочками).
 */
public final class FooterItem extends Item {
	public String hint, text;
	public int maxSize, constraints;

	public FooterItem(String hint, String text, int constraints) {
		// Without a size the field takes at most 50 characters.
		this(hint, text, (short) 50, constraints);
	}

	public FooterItem(String hint, String text, short maxSize, int constraints) {
		this.hint = hint;
		// A null text becomes empty, so paint and the form query never get null.
		this.text = text == null ? "" : text;
		this.maxSize = maxSize;
		this.constraints = constraints;
		selectable = true;
	}

	public void paint(Graphics g) {
		g.drawRect(x, y, width - 1, height - 1);
		String s = text;
		// A password shows one star per character, so "abc" is drawn as "***".
		if ((constraints & TextField.PASSWORD) != 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = text.length(); i > 0; i--) {
				sb.append('*');
			}
			s = sb.toString();
		}
		// Centres one line vertically: height 20 with a 14-pixel line gives y + 3.
		FontUtils.drawString(g, x + 3, y + (height - FontUtils.getLineHeight()) / 2, s);
	}
}
