package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Displayable;

import ru.calravo.mobile.Yapp;

/**
 * The connection to the server. The writer thread connects when the first packet is queued and
 * writes frames (short type, int length, payload); a reader thread per connection reads the
 * server's frames and hands each payload on as its own DataInputStream.
 */
public final class PacketSender implements Runnable {
	public static boolean running;
	private static final Vector queue = new Vector();
	private static StreamConnection connection;
	private static DataOutputStream out;
	private static DataInputStream input;
	// the reader's stream, null for the writer
	private final DataInputStream in;

	public PacketSender() {
		this(null);
	}

	private PacketSender(DataInputStream in) {
		this.in = in;
		running = true;
		new Thread(this).start();
	}

	public static void send(Packet packet) {
		synchronized (queue) {
			queue.addElement(packet);
			queue.notify();
		}
	}

	public void run() {
		if (in != null) {
			read();
			return;
		}
		while (running) {
			Packet packet;
			synchronized (queue) {
				if (queue.isEmpty()) {
					try {
						queue.wait(1000);
					} catch (InterruptedException e) {
					}
					continue;
				}
				packet = (Packet) queue.elementAt(0);
				queue.removeElementAt(0);
			}
			try {
				if (out == null) {
					connection = (StreamConnection) Connector.open(Config.server());
					out = connection.openDataOutputStream();
					new PacketSender(input = connection.openDataInputStream());
				}
				byte[] data = packet.getBytes();
				out.writeShort(packet.type);
				out.writeInt(data.length);
				out.write(data);
				out.flush();
			} catch (Exception e) {
				close(null);
				fail("Нет соединения: " + e);
			}
		}
		close(null);
	}

	private void read() {
		try {
			while (running) {
				short type = in.readShort();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				// one at a time with the keys and the repaint loop
				try {
					synchronized (AppState.mainScreen) {
						dispatch(type, data);
					}
				} catch (Exception e) {
					// a packet that fails to read is dropped, the wait it ends too
					e.printStackTrace();
					Flags2.waiting = false;
				}
				KeyHandler.redrawPending = true;
			}
		} catch (Exception e) {
		}
		// Only the reader of the current connection reports its end: the accounts go offline
		if (close(in) && running) {
			for (byte i = 0; i < Account.count(); i++) {
				Account a = Account.getAccount(i);
				try {
					if (a != null && a.handler != null) {
						a.onDisconnect(new DataInputStream(new ByteArrayInputStream(new byte[0])));
					}
				} catch (Exception e) {
				}
			}
			fail("Соединение с сервером закрыто");
		}
	}

	private static synchronized boolean close(DataInputStream owner) {
		if (owner != null && owner != input) {
			return false;
		}
		try {
			connection.close();
			out.close();
			input.close();
		} catch (Exception e) {
		}
		connection = null;
		out = null;
		input = null;
		return true;
	}

	// the queue is dropped: the next packet connects again
	private static void fail(String text) {
		synchronized (queue) {
			queue.removeAllElements();
		}
		// after the key that sent the packet: it sets the wait only once send returns
		synchronized (AppState.mainScreen) {
			Flags2.waiting = false;
			PageNavigator.resetState();
			AppState.showAlert("Ошибка", text);
		}
		KeyHandler.redrawPending = true;
	}

	private static void dispatch(short type, byte[] data) throws Exception {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		if (type == 3) {
			Message page = PageNavigator.readPage(data, false);
			// a book page goes to the library
			if (page.book) {
				SettingsStore.write("B:WEBPAGE", data);
			}
			PageNavigator.showPage(page);
			Flags2.waiting = false;
			return;
		}
		if (type == 4) {
			ButtonItem[] buttons = new ButtonItem[dis.readShort()];
			for (int i = 0; i < buttons.length; i++) {
				int id = dis.readInt();
				buttons[i] = new ButtonItem(dis.readUTF(), PageNavigator.readByteArray(dis));
				buttons[i].id = id;
			}
			Message.sharedEntries = buttons;
			return;
		}
		byte acc = dis.readByte();
		Account account = Account.getAccount(acc);
		ChatContext handler = account.handler;
		switch (type) {
			case 102:
				account.readAuthResponse(dis);
				// an empty answer (UTF length 0) is a successful login
				if (data.length == 3) {
					Sound.play();
				}
				break;
			case 104:
				Account.initHandlerFor(acc, dis);
				break;
			case 106:
				account.onDisconnect(dis);
				break;
			case 108:
				account.readStatus(dis);
				break;
			case 110: {
				String code = dis.readUTF();
				String name = dis.readUTF();
				String text = dis.readUTF();
				ContactMenu contact = handler.findItem(code);
				if (contact == null) {
					contact = handler.createMember(name, code, -1, (byte) 0);
				}
				contact.getChat().addMessage(new ChatMessage(MessageFormatter.format(text), false, false, false, dis.readLong(), false));
				Sound.play();
				// minimized: the phone shows nothing of the program
				Displayable screen = Yapp.display.getCurrent();
				if (screen == null || !screen.isShown()) {
					Yapp.setMinimized(false);
				}
				break;
			}
			case 112:
				setStatus(handler, dis.readUTF(), dis.readByte());
				break;
			case 114: {
				String code = dis.readUTF();
				String name = dis.readUTF();
				int group = dis.readInt();
				ContactMenu contact = handler.findItem(code);
				if (!(contact instanceof ChatUser)) {
					contact = handler.createMember(name, code, group, (byte) 1);
				}
				contact.type = 1;
				setStatus(handler, code, dis.readByte());
				break;
			}
		}
	}

	private static void setStatus(ChatContext handler, String code, byte status) {
		ContactMenu contact = handler.findItem(code);
		if (contact instanceof ChatUser) {
			((ChatUser) contact).status = status;
		}
		// a flat roster keeps copies: the list it wraps learns the status too
		if (handler instanceof ChatRoster) {
			setStatus(((ChatRoster) handler).source, code, status);
		}
		if (Account.isHideOffline()) {
			handler.applyHideOffline();
		}
	}

	// percent-encoding of the UTF-8 bytes, all but A-Z a-z 0-9 - _ .
	public static String encode(String s) {
		byte[] b = utf8(s);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.') {
				sb.append((char) c);
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return sb.toString();
	}

	// action bytes that ask the server for a page: {0, hi, lo, query}
	public static byte[] lookup(short page, String query) {
		byte[] q = utf8(query);
		byte[] data = new byte[q.length + 3];
		data[1] = (byte) (page >> 8);
		data[2] = (byte) page;
		System.arraycopy(q, 0, data, 3, q.length);
		return data;
	}

	private static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (Exception e) {
			return s.getBytes();
		}
	}
}
