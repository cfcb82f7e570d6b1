/*
 * Runs the chat end to end. A local server is started, the emulated phone logs in as 1001 by key
 * presses, and a raw socket client speaks the server's framed protocol. Tests run in name order
 * because they share that one session; for example, f_ expects the online status that c_ restores.
 * The rules tests sort after the others and drive detached ChatControllers. They read selection,
 * top and scroll offset by reflection.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

import ru.calravo.mobile.Yapp;

/** The chat: Аня (1001) on the phone, Борис (1002) and a stranger as protocol clients. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
	/**
	 * A protocol client on its own socket. The static boris instance stays logged in for the whole
	 * class, and d_ opens a second one.
	 */
	static class Peer {
		final Socket s;
		final DataInputStream in;

		Peer() throws IOException {
			s = new Socket("localhost", 5190);
			// A read that waits 15 seconds ends with a timeout instead of hanging the run.
			s.setSoTimeout(15000);
			in = new DataInputStream(s.getInputStream());
		}

		// short type, int length, payload of Integer (a byte), Short and String (UTF) parts
		Peer send(int type, Object... parts) throws IOException {
			// The payload is built in memory first because its byte count goes into the header
			// ahead of it.
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b), out = new DataOutputStream(s.getOutputStream());
			for (Object p : parts) {
				// Any part that is neither a String nor a Short is unboxed as an Integer and
				// written as one byte. So the 0 in send(101, 0, ...) is a single zero byte.
				if (p instanceof String) d.writeUTF((String) p);
				else if (p instanceof Short) d.writeShort((Short) p);
				else d.writeByte((Integer) p);
			}
			// The frame is the type in two bytes, the payload length in four, then the payload.
			out.writeShort(type);
			out.writeInt(b.size());
			b.writeTo(out);
			return this;
		}

		Peer say(String text) throws IOException {
			return send(105, 0, "1001", text);
		}

		// the text of the next message from 1001 (110: acc, code, name, text, time)
		String received() throws IOException {
			// Frames of other types, and 110 frames whose fields differ, are read whole and
			// skipped, so the stream stays on frame boundaries.
			while (true) {
				short type = in.readShort();
				byte[] p = new byte[in.readInt()];
				in.readFully(p);
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(p));
				// The checks run in field order on the payload: a zero byte, then sender 1001,
				// then the name, which is read and ignored. The text is returned, and the time is
				// left unread.
				if (type == 110 && d.readByte() == 0 && d.readUTF().equals("1001") && d.readUTF() != null) return d.readUTF();
			}
		}
	}

	static Peer boris;
	static Account anya;

	@BeforeClass
	public static void login() throws Exception {
		startServer();
		start();
		keys(UP, UP, UP, UP, FIRE);
		write("1001");
		keys(DOWN, FIRE);
		write("1111");
		keys(DOWN, DOWN, FIRE);
		// The account is fetched only after the login has finished.
		waitFor(() -> "Chatix!".equals(Flags2.last.text));
		anya = Account.getAccount((byte) 0);
		key(FIRE); // the messenger button
		// Борис logs in over the socket with type 101: a zero byte, his number and his password.
		boris = new Peer().send(101, 0, "1002", "2222");
		waitFor(() -> user("Борис").status == 1);
	}

	@AfterClass
	public static void stop() throws Exception {
		stopServer();
	}

	/**
	 * Ends on the main screen whatever screen type left current, so later key presses go to the
	 * app.
	 */
	static void write(String text) {
		type(text);
		home();
	}

	static void home() {
		if (current() != AppState.mainScreen) {
			Yapp.display.setCurrent(AppState.mainScreen);
			waitFor(() -> current() == AppState.mainScreen);
		}
	}

	static ChatUser user(String name) {
		// Called with display names and, in d_, with the number 1009.
		return (ChatUser) anya.handler.findItem(name);
	}

	// closes draft, menu and chat, then fires on the contact
	static ChatController open(String name) {
		// Each right soft key closes one layer, until no draft, menu or chat is open. The chat
		// that FIRE then opens is read back from anya.listener.
		home();
		while (AppState.editor != null || Flags2.menuOpen || anya.listener != null) key(SOFT_RIGHT);
		anya.handler.selectContact(user(name));
		key(FIRE);
		return anya.listener;
	}

	// the chat menu: open, down to the entry, pick
	static void pick(Menu entry) {
		// The menu's private items vector is read by reflection and compared by identity. DOWN is
		// pressed until the entry is under the cursor, then the second left soft key picks it.
		key(SOFT_LEFT);
		while (((Vector) get(AppState.activeMenu, "items")).elementAt(AppState.activeMenu.index) != entry) key(DOWN);
		key(SOFT_LEFT);
	}

	// the text of the box on screen; kept, then dropped
	static String boxText() {
		waitFor(() -> current() instanceof EditBox);
		EditBox box = (EditBox) current();
		// editCommand keeps the box as a draft, so after home the right soft key drops it. The
		// text is read from the box object afterwards.
		listener(box).commandAction(box.editCommand, box);
		home();
		key(SOFT_RIGHT);
		return box.getString();
	}

	static String quoted() {
		// Key 5 quotes the selected message, so the box text shows which message is selected.
		key('5');
		return boxText();
	}

	static Object get(Object o, String name) {
		try {
			// A Class argument reads a static field of that class; otherwise an instance field of
			// the object's own class is read. Inherited fields are not found.
			Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	// the strings painted by the messenger (chat null) or by the chat
	static String screen(ChatController chat) {
		StringBuffer sb = new StringBuffer();
		// Each drawString call adds its text and a line break, so "Борис\n (Online)" means two
		// consecutive draws. Every other drawing call does nothing.
		Graphics g = new Graphics() {
			public void drawString(String s, int x, int y, int a) { sb.append(s).append('\n'); }
			public void setColor(int c) {}
			public void setFont(Font f) {}
			public void setClip(int x, int y, int w, int h) {}
			public void fillRect(int x, int y, int w, int h) {}
			public void drawRect(int x, int y, int w, int h) {}
			public void drawLine(int x, int y, int w, int h) {}
			public void fillArc(int x, int y, int w, int h, int s, int a) {}
			public void drawImage(Image i, int x, int y, int a) {}
		};
		// The paint runs under the mainScreen lock with redrawPending raised before and after it.
		// So the flag stays true whatever the paint did.
		synchronized (AppState.mainScreen) {
			KeyHandler.redrawPending = true;
			if (chat == null) KeyHandler.paint(g);
			else chat.paint(g);
			KeyHandler.redrawPending = true;
		}
		return sb.toString();
	}

	@Test
	public void a_openChatShowsNameAndStatus() {
		// At most nine steps. FIRE opens a closed group on the way; otherwise DOWN moves on, until
		// Борис is current.
		ChatContext list = anya.handler;
		for (int i = 0; i < 9 && list.getCurrentContact() != user("Борис"); i++) {
			ContactMenu c = list.getCurrentContact();
			key(c instanceof ChatGroup && !((ChatGroup) c).open ? FIRE : DOWN);
		}
		key(FIRE);
		assertSame(user("Борис").chat, anya.listener);
		assertTrue(screen(null).contains("Борис\n (Online)"));
	}

	@Test
	public void b_sendReachesTheOtherUserSpacesNothing() throws Exception {
		ChatController chat = open("Борис");
		key(FIRE);
		// Also waits until no redraw is pending before typing.
		waitFor(() -> current() instanceof EditBox && !KeyHandler.redrawPending);
		write("привет");
		assertEquals("привет", boris.received());
		// on screen: it heads the chat, selected (filled)
		int[] rgb = new int[1];
		// Polls one pixel of the private static buffer at x 1, one pixel below the header font
		// height plus the icon height, until it has the default colour.
		waitFor(() -> {
			((Image) get(AppState.class, "buffer")).getRGB(rgb, 0, 1, 1, Fonts.headerFont.getHeight() + anya.iconHeight + 1, 1, 1);
			return (rgb[0] & 0xFFFFFF) == AppState.defaultColor;
		});
		key(FIRE);
		// Blank text: the count stays 1, and the next thing Борис receives is "ещё".
		write("   ");
		assertEquals(1, chat.messages.size());
		key(FIRE);
		write("ещё");
		assertEquals("ещё", boris.received());
	}

	static void setStatus(int status) {
		// The list index is used as the status value, so 0 takes Аня offline and 1 brings her
		// back. The command is fired straight on the list's listener.
		pick(ContactMenu.myStatusMenu);
		waitFor(() -> current() instanceof List);
		List list = (List) current();
		list.setSelectedIndex(status, true);
		listener(list).commandAction(ContactMenu.changeStatusCommand, list);
		waitFor(() -> anya.status == status);
	}

	@Test
	public void c_offlineSendWaitsForTheStatus() throws Exception {
		ChatController chat = open("Борис");
		int n = chat.messages.size();
		key(FIRE);
		waitFor(() -> current() instanceof EditBox);
		listener(current()).commandAction(((EditBox) current()).editCommand, current()); // kept while offline
		// Going offline with a draft kept. FIRE then reopens the draft, and the typed text is sent
		// while offline.
		setStatus(0);
		key(FIRE);
		type("в очереди");
		Thread.sleep(300);
		// Recorded now but asserted last, so the queued message is checked at the server first.
		boolean alerted = current() instanceof Alert;
		// The message is in the chat although nothing went out yet.
		assertEquals(n + 1, chat.messages.size());
		home();
		key(FIRE); // no box while offline: an alert
		Thread.sleep(300);
		assertTrue(current() instanceof Alert);
		home();
		// Back online, the queued text reaches Борис before the new one.
		setStatus(1);
		key(FIRE);
		write("снова");
		assertEquals("в очереди", boris.received());
		assertEquals("снова", boris.received());
		assertTrue("the offline send's alert stays", alerted);
	}

	@Test
	public void d_incomingUnreadAndStranger() throws Exception {
		ChatController chat = open("Борис");
		boris.say("Как дела?");
		waitFor(() -> screen(null).contains("Как дела?"));
		// With the chat closed, the next message counts as unread.
		key(SOFT_RIGHT);
		boris.say("Ты тут?");
		waitFor(() -> user("Борис").getMessageCount() == 1);
		// The pause lets any late read-marking show in the next assertion.
		Thread.sleep(300);
		assertEquals(1, user("Борис").getMessageCount()); // the list does not read it
		key(FIRE);
		waitFor(() -> chat.unreadCount == 0);

		// A second client registers 1009 with the name Ждан, logs in as 1009 with password 9 and
		// writes to 1001.
		new Peer().send(1, (short) 1701, "do=reg&0=1009&1=Ждан&2=9&3=-").send(101, 0, "1009", "9").say("Здравствуйте");
		waitFor(() -> user("1009") != null);
		assertEquals("Ждан", user("1009").name);
		// Type 0, like the stranger in ContactMenuTest, whose type becomes 1 after a contact
		// request.
		assertEquals(0, user("1009").type);
		key(SOFT_RIGHT);
		anya.handler.selectContact(user("1009"));
		key(SOFT_LEFT);
		assertTrue(screen(null).contains("Добавить этого пользователя"));
		// Closes the menu and opens his chat, which holds his message.
		keys(SOFT_RIGHT, FIRE);
		assertTrue(screen(null).contains("Здравствуйте"));
	}

	@Test
	public void e_chatKeys() throws Exception {
		ChatController chat = open("Борис");
		chat.clearMessages();
		String tall = "слово";
		// A 40-word message, taller than the view, so DOWN can scroll inside it.
		for (int i = 1; i < 40; i++) tall += " слово" + i;
		for (String s : new String[] {"один", "два", "три", tall}) boris.say(s);
		waitFor(() -> chat.messages.size() == 4);
		// down: to the long one, inside it, round; right/6: the last one in view; left/4: the top one
		int[] keys = {UP, DOWN, DOWN, DOWN, RIGHT, LEFT, '6', '4'};
		// The quote expected after each key. Null skips the check where DOWN first lands on the
		// tall message.
		String[] quotes = {"три", null, tall, "один", "три", "один", "три", "один"};
		for (int i = 0; i < keys.length; i++) {
			key(keys[i]);
			assertTrue(quotes[i] == null || quotes[i].equals(quoted()));
		}

		// Attaches Борис's chat, then Вера's.
		pick(ContactMenu.attachMenu);
		ChatController vera = open("Вера");
		pick(ContactMenu.attachMenu);
		// With Вера's chat open and an unread message from Борис, keys 9 and 3 each switch to
		// Борис's chat, and the message count drops to 0.
		for (int k : new int[] {'9', '3'}) {
			open("Вера");
			boris.say("ау");
			waitFor(() -> user("Борис").getMessageCount() == 1);
			key(k);
			assertSame(chat, anya.listener);
			waitFor(() -> user("Борис").getMessageCount() == 0);
		}
		// From Борис's chat, key 8 goes to Вера's chat, 2 back to Борис's and 0 to Вера's again.
		for (int k : new int[] {'8', '2', '0'}) {
			key(k);
			assertSame(k == '2' ? chat : vera, anya.listener);
		}
	}

	@Test
	public void f_chatMenu() {
		ChatController chat = open("Борис");
		chat.clearMessages();
		chat.addMessage(new ChatMessage(new String[] {"цитата"}, false, false, false, 0, false));
		pick(ContactMenu.writeMenu);
		assertEquals("", boxText());
		pick(ContactMenu.quoteMenu);
		assertEquals("цитата", boxText());
		// Detach and attach toggle Борис in the account's contacts and leave him as later tests
		// expect.
		pick(ContactMenu.detachMenu);
		assertFalse(anya.hasContact(user("Борис")));
		pick(ContactMenu.attachMenu);
		assertTrue(anya.hasContact(user("Борис")));
		pick(ContactMenu.myStatusMenu);
		waitFor(() -> current() instanceof List);
		// Index 1 matches the online status restored at the end of c_.
		assertEquals(1, ((List) current()).getSelectedIndex());
		listener(current()).commandAction(ContactMenu.cancelCommand, current());
		pick(ContactMenu.clearMessagesMenu);
		assertEquals(0, chat.messages.size());
		key(SOFT_RIGHT);
		assertNull(anya.listener);
	}

	@Test
	public void g_draftKeptReopenedDropped() {
		open("Борис");
		key(FIRE);
		waitFor(() -> current() instanceof EditBox);
		EditBox box = (EditBox) current();
		box.setString("черновик");
		listener(box).commandAction(box.editCommand, box);
		home();
		// While a draft is kept, the main screen shows Отмена.
		assertTrue(screen(null).contains("Отмена"));
		key(FIRE);
		// FIRE brings back the same box object with its text.
		waitFor(() -> current() == box);
		assertEquals("черновик", box.getString());
		listener(box).commandAction(box.editCommand, box);
		home();
		keys(SOFT_LEFT, SOFT_RIGHT); // an open menu takes the right soft key, the draft stays
		assertFalse(Flags2.menuOpen);
		assertNotNull(AppState.editor);
		// With no menu open, the right soft key drops the draft.
		key(SOFT_RIGHT);
		assertNull(AppState.editor);
		assertFalse(screen(null).contains("Отмена"));
		key(FIRE);
		assertEquals("", boxText());
	}

	@Test
	public void h_minimizedComesBackWithAMessage() throws Exception {
		open("Борис");
		keys(SOFT_RIGHT, SOFT_RIGHT); // the chat, the list: back to the main page
		boolean[] asked = {false};
		org.microemu.log.Logger.addAppender(e -> asked[0] |= e.getMessage().contains("native://"));
		keys(SOFT_LEFT, DOWN, DOWN, DOWN, DOWN, FIRE); // "Свернуть"
		waitFor(() -> asked[0]);
		// MicroEmulator ignores setCurrent(null): here the phone hides the program
		Field shownOn = Displayable.class.getDeclaredField("currentDisplay");
		shownOn.setAccessible(true);
		// Clearing the private currentDisplay field makes isShown() false.
		shownOn.set(AppState.mainScreen, null);
		// Reset, so only a request made after this point counts.
		asked[0] = false;
		boris.say("вернись");
		waitFor(() -> AppState.mainScreen.isShown());
		Thread.sleep(300);
		assertFalse("back without the phone's menu", asked[0]);
	}

	static ChatController chat() {
		// A ChatUser outside the list with number 1002, so sends from its chat reach the Борис
		// socket.
		return new ChatUser(anya, "Тест", "1002", 1, (byte) 1).getChat();
	}

	// n lines of "time.n": (n + 1) line heights + 2
	static ChatMessage msg(long time, int n) {
		String[] l = new String[n];
		// Every line has the same text, so getText of msg(20, 2) is "20.2 20.2".
		java.util.Arrays.fill(l, time + "." + n);
		return new ChatMessage(l, false, false, false, time, false);
	}

	static void check(ChatController c, int selected, int top, int offset) {
		// All three fields go into one string, so a failure shows each of them.
		assertEquals(selected + " " + top + " " + offset, get(c, "selectedIndex") + " " + get(c, "topIndex") + " " + get(c, "scrollOffset"));
	}

	@Test
	public void rulesPagingAndSelectionOnKnownHeights() {
		ChatController c = chat();
		for (int i = 0; i < 20; i++) c.addMessage(msg(i, 1));
		// k is how many one-line messages fit in the free height. For example, free 200 and height
		// 34 give k 5.
		int free = Flags2.getViewHeight() - anya.iconHeight, k = free / msg(0, 1).getHeight();
		assertEquals(20, c.unreadCount);
		check(c, 19, 20 - k, 0); // the newest, at the bottom
		c.handleKeyAction('4', 0); // the top one, then a page up
		check(c, 20 - k, 20 - k, 0);
		// With k 5: key 4 selects 15 at the top, LEFT pages up to 9 (top and selection), 6 selects
		// 13, the last of 9 to 13, and RIGHT returns to 19 under top 15.
		c.handleKeyAction(0, Canvas.LEFT);
		check(c, 19 - 2 * k, 19 - 2 * k, 0);
		c.handleKeyAction('6', 0); // the last one in view, then a page down
		check(c, 18 - k, 19 - 2 * k, 0);
		c.handleKeyAction(0, Canvas.RIGHT);
		check(c, 19, 20 - k, 0);
		c.handleKeyAction(0, Canvas.DOWN); // round to the first and back
		check(c, 0, 0, 0);
		c.handleKeyAction(0, Canvas.UP);
		check(c, 19, 20 - k, 0);
		// taller than the view: down scrolls inside it, up enters it from its end
		ChatMessage tall = msg(100, free / FontUtils.getLineHeight() + 2);
		// A line count of free / line height + 2 makes the message taller than the free height.
		c.addMessage(tall);
		int step = Flags2.getViewHeight() - FontUtils.getLineHeight() * 3;
		check(c, 20, 20, 0);
		// DOWN scrolls by step. The next DOWN wraps to message 0, and UP from there enters the
		// tall one at its end, at offset height − step.
		c.handleKeyAction(0, Canvas.DOWN);
		check(c, 20, 20, step);
		c.handleKeyAction(0, Canvas.DOWN);
		check(c, 0, 0, 0);
		c.handleKeyAction(0, Canvas.UP);
		check(c, 20, 20, tall.getHeight() - step);
		screen(c);
		assertEquals(0, c.unreadCount); // shown, read
		c.addMessage(msg(101, 1)); // selected, shown from its top
		check(c, 21, 21, 0);
	}

	@Test
	public void rulesEmptyChatKeysAndTallMessageBelowTheTop() {
		ChatController c = chat();
		// Keys on an empty chat must not throw. Game actions are passed as both key code and
		// action.
		for (int k : new int[] {'5', '4', '6'}) c.handleKeyAction(k, 0);
		for (int g : new int[] {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT}) c.handleKeyAction(g, g);
		int lh = FontUtils.getLineHeight(), free = Flags2.getViewHeight() - anya.iconHeight;
		screen(c); // painted, as after each key
		c.addMessage(msg(0, 0));
		// Example: with line height 10 and free 200, n = 186/10 − 1 = 17 and the height is 18·10 +
		// 2 = 182. The zero-line first message adds 12, for 194 in all.
		c.addMessage(msg(1, (free - lh - 4) / lh - 1)); // taller than a step, shown whole under the first
		c.addMessage(msg(2, 1));
		for (int i = 0; i < 3; i++) c.handleKeyAction(0, Canvas.DOWN); // round to the first, then on
		check(c, 2, 2, 0);
	}

	@Test
	public void rulesOrderByTime() {
		ChatController c = chat();
		// Added out of time order; addMessage places each one by its time.
		for (ChatMessage m : new ChatMessage[] {msg(30, 1), msg(10, 1), msg(20, 1), msg(20, 2)}) c.addMessage(m);
		String order = "";
		for (int i = 0; i < 4; i++) order += ((ChatMessage) c.messages.elementAt(i)).getText() + ",";
		assertEquals("10.1,20.1,20.2 20.2,30.1,", order); // the same time: after the ones there
		for (int i = 0; i < 20; i++) c.addMessage(msg(40 + i, 1));
		c.addMessage(msg(5, 1)); // older than the view: shown and selected
		check(c, 0, 0, 0);
	}

	@Test
	public void rulesOfflineQueueKeepsOrder() throws Exception {
		ChatController c = chat();
		String[] texts = {"а", "б", "в", "г"}; // а, б wait; в sends them first; г goes alone
		for (String s : texts) {
			// а and б sort before в, so they are sent offline (status 0), and в and г online.
			anya.status = (byte) (s.compareTo("в") < 0 ? 0 : 1);
			EditBox box = new EditBox(new FooterItem("", s, 0));
			c.commandAction(box.sendCommand, box);
		}
		assertEquals(4, c.messages.size());
		// received skips other traffic, so Борис must get а, б, в, г in that order.
		for (String s : texts) assertEquals(s, boris.received());
	}
}
