/*
 * ChatServer stands in for the service's server, which can't be had here: a small working
 * replacement that the MIDlet talks to (socket://localhost:5190 unless the MIDlet property Server
 * says otherwise). Users, rosters and pages come from the data directory, kept and changed in memory.
 *
 *   java stubs/ChatServer.java PORT [DATADIR]      (DATADIR defaults to "stubs")
 *
 * Frames both ways: short type, int length, payload. Client: 1 page (short id, UTF query),
 * 2 page by address (UTF, percent-encoded), 101 login, 103 roster, 105 message, 107 status,
 * 109 add user, 111 add group, 113 delete user, 115 clear group, 117 rename user, 119 rename group,
 * 121 move, 123 authorization request (all after a byte account type). Server: 3 page, 4 shared
 * buttons, 102 auth, 104 roster, 106 disconnect, 108 own status, 110 message, 112 contact status,
 * 114 user added. Status 0 logs an account off; another status then logs it in again. Logging in
 * where the account already is online breaks the other connection off (106 with the reason).
 *
 * DATADIR/users.txt, a user a line:  TYPE|LOGIN|PASSWORD|NAME|PASSWORD HINT|GROUPS
 *   GROUPS: "Group:code,code;Other:code" (group ids 1, 2, ... in that order). "#" starts a comment.
 *
 * DATADIR/pages/NAME.txt, a page. Packet 1 asks for NAME = the page id, packet 2 for the part of
 * the address after its last "/" and before "?". A line a thing, fields split by "|":
 *   title TEXT   bind ID   book (a library page, "selected")   noback (kept out of history)   color RRGGBB
 *   h TYPE | TEXT | TEXT2 [| ACTION]    header (1)
 *   t TEXT                              text (2), "\n" breaks the line
 *   b TEXT | ACTION [| ICON ID]         button (3)
 *   f HINT | TEXT | MAX | CONSTRAINTS   text field (4)
 *   c TITLE | CHOSEN | OPT;OPT;...      choice (5)
 *   x TEXT | 0/1                        checkbox (6)
 *   i ALIGN | FILE.png [| ACTION]       image (7), FILE in DATADIR
 *   a TEXT | ACTION                     caption (8)
 *   -                                   separator (10)
 *   r SLOT | MAX | CURRENT | SELECTED | ADDRESS   roller (11), "*" in ADDRESS is the number
 *   g ID | FILE.png                     image for the items of that id (9)
 *   m TITLE | ACTION                    menu section
 * ACTION: ">ID" or ">ID?QUERY" asks for a page, "!N" runs the phone's local command N.
 * A query is "k=v&k=v"; a form's inputs come as "&N=value" (N = item index). With do=reg,
 * do=remind or do=echo the inputs (in item order) are handled and the page reg-ok, reg-taken,
 * remind-ok, remind-no or echo is shown with $1, $2 filled in. An unknown page is "notfound".
 */
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ChatServer {
	static Path dir;
	// "type:login" -> user; every change is made holding this map
	static final Map<String, User> users = new LinkedHashMap<>();
	static final String WRONG = "\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c"; // "wrong password", the words Account looks for
	static final String ELSEWHERE = "\u0412\u044b\u043f\u043e\u043b\u043d\u0435\u043d \u0432\u0445\u043e\u0434 \u0441 \u0434\u0440\u0443\u0433\u043e\u0433\u043e \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430"; // "logged in from another device"
	static final String UNKNOWN = "\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d"; // "user not found"

	static class Group {
		int id;
		String name;
		Group(int id, String name) { this.id = id; this.name = name; }
	}

	static class Contact {
		String code, name;
		int group;
		Contact(String code, String name, int group) { this.code = code; this.name = name; this.group = group; }
	}

	static class User {
		int type, status;
		String login, pwd, name, hint;
		List<Group> groups = new ArrayList<>();
		List<Contact> contacts = new ArrayList<>();
		List<byte[]> pending = new ArrayList<>();
		Conn conn;
		boolean ready; // has its roster: messages go straight to it

		Contact find(String code) {
			for (Contact c : contacts) if (c.code.equals(code)) return c;
			return null;
		}
	}

	public static void main(String[] args) throws Exception {
		dir = Paths.get(args.length > 1 ? args[1] : "stubs");
		for (String line : Files.readAllLines(dir.resolve("users.txt"))) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = (line + "|").split("\\|", -1);
			User u = new User();
			u.type = Integer.parseInt(f[0].trim());
			u.login = f[1]; u.pwd = f[2]; u.name = f[3]; u.hint = f[4];
			users.put(u.type + ":" + u.login, u);
			for (String g : f[5].split(";")) {
				if (g.isBlank()) continue;
				String[] gc = g.split(":", 2);
				u.groups.add(new Group(u.groups.size() + 1, gc[0]));
				if (gc.length > 1) for (String c : gc[1].split(",")) if (!c.isBlank()) u.contacts.add(new Contact(c.trim(), null, u.groups.size()));
			}
		}
		// a contact is shown under its user's name until renamed
		for (User u : users.values())
			for (Contact c : u.contacts) {
				User x = users.get(u.type + ":" + c.code);
				c.name = x == null ? c.code : x.name;
			}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("ChatServer: port " + args[0] + ", " + users.size() + " users from " + dir);
		while (true) new Conn(server.accept()).start();
	}

	// payload of Byte, Short, Integer, Long, String (UTF) and byte[] parts
	static byte[] pk(Object... parts) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			for (Object p : parts) {
				if (p instanceof Byte v) o.writeByte(v);
				else if (p instanceof Short v) o.writeShort(v);
				else if (p instanceof Integer v) o.writeInt(v);
				else if (p instanceof Long v) o.writeLong(v);
				else if (p instanceof String v) o.writeUTF(v);
				else o.write((byte[]) p);
			}
			return b.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// a block: int length, bytes
	static byte[] blk(byte[] b) {
		return b == null ? pk(0) : pk(b.length, b);
	}

	// ">ID?QUERY" -> {0, hi, lo, query}, "!N" -> {1, hi, lo}
	static byte[] action(String[] a, int i) {
		if (a.length <= i || a[i].isBlank()) return null;
		String s = a[i].trim();
		int q = s.indexOf('?');
		int id = Integer.parseInt(s.substring(1, q < 0 ? s.length() : q));
		return pk((byte) (s.charAt(0) == '!' ? 1 : 0), (short) id, (q < 0 ? "" : s.substring(q + 1)).getBytes(UTF_8));
	}

	static String decode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			try {
				if (c == '%') {
					b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				}
			} catch (RuntimeException e) {
			}
			b.writeBytes(String.valueOf(c).getBytes(UTF_8));
		}
		return b.toString(UTF_8);
	}

	// the page file in PageNavigator.readPage's byte format
	static byte[] page(String name, String... args) throws IOException {
		Path f = dir.resolve("pages/" + name + ".txt");
		if (!name.matches("[\\w-]+") || !Files.exists(f)) {
			f = dir.resolve("pages/notfound.txt");
			args = new String[] {name};
		}
		ByteArrayOutputStream items = new ByteArrayOutputStream(), images = new ByteArrayOutputStream(), menus = new ByteArrayOutputStream();
		String title = name;
		int color = 0, bind = 0, ni = 0, ng = 0, nm = 0;
		boolean book = false, noback = false;
		for (String line : Files.readAllLines(f)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			for (int i = 0; i < args.length; i++) line = line.replace("$" + (i + 1), args[i]);
			line = line.replace("\\n", "\n");
			int sp = line.indexOf(' ');
			String k = sp < 0 ? line : line.substring(0, sp);
			String[] a = (sp < 0 ? "" : line.substring(sp + 1)).split("\\s*\\|\\s*", -1);
			byte[] item = switch (k) {
				case "h" -> pk((byte) 1, Byte.valueOf(a[0]), a[1], a[2], blk(action(a, 3)));
				case "t" -> pk((byte) 2, (byte) 0, 0, a[0], (byte) 0, (byte) 0);
				case "b" -> pk((byte) 3, (byte) 0, a.length > 2 ? Integer.valueOf(a[2]) : 0, 0, a[0], (byte) 0, (byte) 0, blk(action(a, 1)));
				case "f" -> pk((byte) 4, a[0], a[1], Short.valueOf(a[2]), Integer.valueOf(a[3]));
				case "c" -> {
					String[] o = a[2].split(";");
					byte[] b = pk((byte) 5, a[0], a[1], (byte) o.length);
					for (String s : o) b = pk(b, s);
					yield b;
				}
				case "x" -> pk((byte) 6, a[0], (byte) (a[1].equals("1") ? 1 : 0));
				case "i" -> pk((byte) 7, Byte.valueOf(a[0]), blk(action(a, 2)), blk(Files.readAllBytes(dir.resolve(a[1]))));
				case "a" -> pk((byte) 8, (byte) 0, a[0], blk(action(a, 1)));
				case "-" -> pk((byte) 10);
				case "r" -> pk((byte) 11, Short.valueOf(a[0]), Short.valueOf(a[1]), Short.valueOf(a[2]), Short.valueOf(a[3]), a[4].replace('*', '\u0001'));
				default -> null;
			};
			if (item != null) {
				items.write(item);
				ni++;
			} else if (k.equals("g")) {
				images.write(pk((byte) 9, Byte.valueOf(a[0]), blk(Files.readAllBytes(dir.resolve(a[1])))));
				ng++;
			} else if (k.equals("m")) {
				menus.write(pk(a[0], blk(action(a, 1))));
				nm++;
			} else if (k.equals("title")) title = a[0];
			else if (k.equals("color")) color = Integer.parseInt(a[0], 16);
			else if (k.equals("bind")) bind = Integer.parseInt(a[0]);
			else if (k.equals("book")) book = true;
			else if (k.equals("noback")) noback = true;
		}
		return pk(title, color, (byte) (noback ? 0 : 1), (byte) (book ? 1 : 0), bind,
				(short) ni, items.toByteArray(), (short) ng, images.toByteArray(), (short) nm, menus.toByteArray());
	}

	// 4: the shared buttons of DATADIR/buttons.txt, "ID | LABEL | ACTION" a line (a page binds them by ID)
	static byte[] buttons() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		short n = 0;
		for (String line : Files.readAllLines(dir.resolve("buttons.txt"))) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] a = line.split("\\s*\\|\\s*");
			b.writeBytes(pk(Integer.valueOf(a[0]), a[1], blk(action(a, 2))));
			n++;
		}
		return pk(n, b.toByteArray());
	}

	// what the others see: invisible (7) and logged off are 0
	static byte seen(int type, String login) {
		User u = users.get(type + ":" + login);
		return (byte) (u == null || u.conn == null || u.status == 7 ? 0 : u.status);
	}

	// tells the online users that list u its status
	static void tell(User u) {
		for (User w : users.values())
			if (w.type == u.type && w.conn != null && w.find(u.login) != null)
				w.conn.send(112, pk((byte) u.type, u.login, seen(u.type, u.login)));
	}

	static void logoff(User u) {
		u.conn.acc[u.type] = null;
		u.conn = null;
		u.ready = false;
		tell(u);
	}

	static class Conn extends Thread {
		final Socket socket;
		DataOutputStream out;
		final User[] acc = new User[3];
		final User[] off = new User[3]; // logged off here (status 0, or in elsewhere): another status brings it back

		Conn(Socket s) { socket = s; }

		public void run() {
			try (socket) {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				send(4, buttons());
				while (true) {
					int type = in.readShort();
					byte[] p = new byte[in.readInt()];
					in.readFully(p);
					synchronized (users) {
						try {
							handle(type, new DataInputStream(new ByteArrayInputStream(p)));
						} catch (Exception e) {
							System.out.println("packet " + type + ": " + e);
						}
					}
				}
			} catch (IOException e) {
			}
			synchronized (users) {
				for (User u : acc) if (u != null) logoff(u);
			}
		}

		synchronized void send(int type, byte[] p) {
			try {
				out.writeShort(type);
				out.writeInt(p.length);
				out.write(p);
				out.flush();
			} catch (IOException e) {
			}
		}

		void handle(int type, DataInputStream in) throws IOException {
			if (type == 1 || type == 2) {
				String name, query = "";
				if (type == 1) {
					name = String.valueOf(in.readUnsignedShort());
					query = in.readUTF();
				} else {
					name = decode(in.readUTF());
					int q = name.indexOf('?');
					if (q >= 0) {
						query = name.substring(q + 1);
						name = name.substring(0, q);
					}
					name = name.substring(name.lastIndexOf('/') + 1);
				}
				sendPage(name, query);
				return;
			}
			byte t = in.readByte();
			if (t < 0 || t > 2) return;
			if (type == 101) {
				login(t, in.readUTF(), in.readUTF());
				return;
			}
			User u = acc[t];
			if (u == null && type == 107 && (u = off[t]) != null) {
				byte st = in.readByte();
				if (st != 0) {
					enter(t, u, st);
					for (Contact c : u.contacts) send(112, pk(t, c.code, seen(t, c.code)));
					flush(u);
				}
				return;
			}
			if (u == null) return;
			switch (type) {
				case 103 -> roster(u);
				case 105 -> {
					User to = users.get(t + ":" + in.readUTF());
					if (to == null) return;
					byte[] m = pk(t, u.login, u.name, in.readUTF(), System.currentTimeMillis());
					if (to.ready) to.conn.send(110, m);
					else to.pending.add(m);
				}
				case 107 -> {
					byte st = in.readByte();
					send(108, pk(t, st));
					if (st == 0) {
						off[t] = u;
						logoff(u);
						return;
					}
					u.status = st;
					tell(u);
				}
				case 109, 123 -> {
					String code = in.readUTF();
					int g = in.readInt();
					User x = users.get(t + ":" + code);
					if (x == null) {
						send(102, pk(t, UNKNOWN));
						return;
					}
					Contact c = u.find(code);
					if (c == null) u.contacts.add(c = new Contact(code, x.name, g));
					send(114, pk(t, code, c.name, c.group, seen(t, code)));
				}
				case 111 -> {
					int id = 0;
					for (Group g : u.groups) id = Math.max(id, g.id);
					u.groups.add(new Group(id + 1, in.readUTF()));
				}
				case 113 -> u.contacts.remove(u.find(in.readUTF()));
				case 115 -> {
					int g = in.readInt();
					u.contacts.removeIf(c -> c.group == g);
				}
				case 117 -> {
					Contact c = u.find(in.readUTF());
					if (c != null) c.name = in.readUTF();
				}
				case 119 -> {
					int id = in.readInt();
					String name = in.readUTF();
					for (Group g : u.groups) if (g.id == id) g.name = name;
				}
				case 121 -> {
					Contact c = u.find(in.readUTF());
					if (c != null) c.group = in.readInt();
				}
			}
		}

		void login(byte t, String login, String pwd) throws IOException {
			User u = users.get(t + ":" + login);
			if (u == null || !u.pwd.equals(pwd)) {
				send(102, pk(t, u == null ? UNKNOWN : WRONG));
				return;
			}
			send(102, pk(t, ""));
			enter(t, u, (byte) 1);
			if (t == 0) {
				roster(u);
				sendPage("8", "");
			}
		}

		// the account online here with that status; logged in elsewhere, that connection loses it
		void enter(byte t, User u, byte st) {
			if (u.conn != null && u.conn != this) {
				u.conn.send(106, pk(t, ELSEWHERE));
				u.conn.off[t] = u;
				logoff(u);
			}
			if (acc[t] != null && acc[t] != u) logoff(acc[t]);
			acc[t] = u;
			off[t] = null;
			u.conn = this;
			u.status = st;
			send(108, pk(t, st));
			tell(u);
		}

		// 104: short groups, (int id, UTF name)..., short users, (UTF code, UTF name, int group, byte status)...
		void roster(User u) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.writeBytes(pk((byte) u.type, (short) u.groups.size()));
			for (Group g : u.groups) b.writeBytes(pk(g.id, g.name));
			b.writeBytes(pk((short) u.contacts.size()));
			for (Contact c : u.contacts) b.writeBytes(pk(c.code, c.name, c.group, seen(u.type, c.code)));
			send(104, b.toByteArray());
			flush(u);
		}

		// the messages kept while it was away; from now on they go straight to it
		void flush(User u) {
			u.ready = true;
			for (byte[] m : u.pending) send(110, m);
			u.pending.clear();
		}

		void sendPage(String name, String query) throws IOException {
			Map<String, String> named = new HashMap<>();
			TreeMap<Integer, String> inputs = new TreeMap<>();
			for (String kv : query.split("&")) {
				int e = kv.indexOf('=');
				if (e < 0) continue;
				String k = kv.substring(0, e), v = decode(kv.substring(e + 1));
				if (k.matches("\\d+")) inputs.put(Integer.valueOf(k), v);
				else named.put(k, v);
			}
			List<String> in = new ArrayList<>(inputs.values());
			while (in.size() < 4) in.add("");
			String[] args = {};
			switch (named.getOrDefault("do", "")) {
				case "reg" -> {
					// number, name, password, password hint
					String n = in.get(0).trim();
					args = new String[] {n};
					name = "reg-taken";
					if (n.matches("\\d+") && !in.get(2).isEmpty() && !users.containsKey("0:" + n)) {
						User u = new User();
						u.login = n; u.name = in.get(1).isBlank() ? n : in.get(1); u.pwd = in.get(2); u.hint = in.get(3);
						u.groups.add(new Group(1, "\u041e\u0431\u0449\u0438\u0435")); // "common"
						users.put("0:" + n, u);
						name = "reg-ok";
					}
				}
				case "remind" -> {
					User u = users.get("0:" + in.get(0).trim());
					name = u == null ? "remind-no" : "remind-ok";
					args = new String[] {in.get(0), u == null ? "" : u.hint};
				}
				case "echo" -> {
					StringBuilder sb = new StringBuilder();
					inputs.forEach((k, v) -> sb.append(k).append(": ").append(v).append('\n'));
					name = "echo";
					args = new String[] {sb.toString()};
				}
			}
			send(3, page(name, args));
		}
	}
}
