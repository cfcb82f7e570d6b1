package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

/**
 * One message of a chat: a line with its direction and time, then the wrapped text.
 */
public final class ChatMessage {

	private final String[] lines;
	public final boolean outgoing;
	public boolean read;
	private final long time;
	final String stamp; // "> hh:mm" for an outgoing message, "< hh:mm" for an incoming one

	/**
	 * lines: MessageFormatter.format of the text. system: a notice of the service rather than a
	 * contact's words (shown with "*"). sent: an outgoing message that has reached the server;
	 * the chat adds only those, so it is not kept.
	 */
	public ChatMessage(String[] lines, boolean outgoing, boolean system, boolean read, long time,
	        boolean sent) {
		this.lines = lines;
		this.outgoing = outgoing;
		this.read = read;
		this.time = time;
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		int m = c.get(Calendar.MINUTE);
		stamp = (system ? "* " : outgoing ? "> " : "< ") + c.get(Calendar.HOUR_OF_DAY)
		        + (m < 10 ? ":0" : ":") + m;
	}

	public final int getHeight() {
		return (lines.length + 1) * FontUtils.getLineHeight() + 2;
	}

	// the text for quoting: the lines joined again
	public final String getText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(lines[i]);
		}
		return sb.toString();
	}

	public final int compareTo(ChatMessage m) {
		return time < m.time ? -1 : time > m.time ? 1 : 0;
	}

	// the stamp in the colour of the direction, the text under it; returns the next message's y
	public final int paint(Graphics g, int y, boolean selected) {
		int h = getHeight(), lineHeight = FontUtils.getLineHeight();
		if (selected) {
			g.setColor(AppState.defaultColor);
			g.fillRect(0, y, Config.screenWidth, h);
			g.setColor(AppState.backgroundColor);
		} else {
			g.setColor(outgoing ? 0x008000 : 0x0000C0);
		}
		FontUtils.drawString(g, 2, y + 1, stamp);
		if (!selected) {
			g.setColor(AppState.defaultColor);
		}
		for (int i = 0; i < lines.length; i++) {
			FontUtils.drawString(g, 6, y + 1 + (i + 1) * lineHeight, lines[i]);
		}
		return y + h;
	}
}
