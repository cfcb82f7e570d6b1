package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.*;
import java.net.Socket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.*;
import javax.microedition.lcdui.List;

import org.junit.*;
import org.junit.runners.MethodSorters;

import ru.calravo.mobile.Yapp;

/** The messenger: accounts, logging in, the contact list and status, with the stub server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the account test first: accounts 1 and 2 not yet logged in
public class MessengerTest {
	/** Another user of account type 0. */
	static final class Peer implements Closeable {
		final Socket socket = new Socket("localhost", 5190);

		Peer(String login, String pwd) throws IOException {
			send(101, login, pwd);
		}

		void send(int type, Object... parts) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b), out = new DataOutputStream(socket.getOutputStream());
			o.writeByte(0);
			for (Object p : parts) if (p instanceof Byte) o.writeByte((Byte) p); else o.writeUTF((String) p);
			out.writeShort(type);
			out.writeInt(b.size());
			b.writeTo(out);
		}

		public void close() throws IOException { socket.close(); }
	}

	// a condition on what the network thread changes, read between its packets
	static void until(BooleanSupplier c) {
		waitFor(() -> { synchronized (AppState.mainScreen) { return c.getAsBoolean(); } });
	}

	static ChatContext list() { return Account.getCurrentHandler(); }

	static ChatUser user(String code) { return (ChatUser) list().findItem(code); }

	static String titles() { return titles(list().rows(false)); }

	static String titles(Vector v) {
		StringBuilder sb = new StringBuilder();
		for (Object o : v) sb.append(sb.length() > 0 ? "," : "").append(((ContactMenu) o).getTitle());
		return sb.toString();
	}

	// the selected row's title after each key
	static String walk(int... keys) {
		String s = "";
		for (int k : keys) {
			key(k);
			s += list().selected.getTitle() + " ";
		}
		return s;
	}

	static void field(int index, String text) {
		Flags2.last.selectedIndex = index;
		key(FIRE);
		type(text);
		until(() -> current() == AppState.mainScreen);
	}

	// 1001 logs in on the login page, the main page's button opens the messenger
	static void enter() {
		field(1, "1001");
		field(3, "1111");
		keys(DOWN, DOWN, FIRE);
		until(() -> "Chatix!".equals(Flags2.last.text));
		key(FIRE);
	}

	// the server's copy becomes the list
	static ChatContext reload() {
		ChatContext old = list();
		PacketSender.send(Account.getCurrent().newPacket((short) 103));
		until(() -> list() != old);
		return list();
	}

	static Displayable menu(ContactMenu c, int id) {
		c.handleMenuAction(id);
		until(() -> current() != AppState.mainScreen);
		return current();
	}

	static void command(ContactMenu c, Displayable d, Command cmd) {
		c.commandAction(cmd, d);
		until(() -> current() == AppState.mainScreen);
	}

	static void status(int st) {
		List l = (List) menu(list().selected, 0x7C);
		l.setSelectedIndex(st, true);
		command(list().selected, l, ContactMenu.changeStatusCommand);
		until(() -> Account.getCurrent().status == st);
	}

	@BeforeClass
	public static void up() throws Exception {
		startServer();
		start();
		enter();
	}

	@AfterClass
	public static void down() throws Exception {
		stopServer();
	}

	// account 0's list on screen
	@Before
	public void onList() {
		Yapp.display.setCurrent(AppState.mainScreen);
		until(() -> current() == AppState.mainScreen);
		Flags2.menuOpen = false;
		Account.setCurrent(0);
		Account.updateState();
		AppState.mode = 2;
	}

	@Test
	public void accountsFormsLoginAndMarks() {
		key(LEFT); // round to the last account, not connected: its form asks an e-mail
		keys(LEFT, SOFT_RIGHT); // back from Аська's form: М-Агент's own form again
		assertEquals("2 true М-Агент 524288", Account.getCurrentIndex() + " " + Account.isDisconnected() + " "
				+ Flags2.last.text + " " + ((FooterItem) Flags2.last.elements.elementAt(1)).constraints);
		key(RIGHT); // round to account 0
		assertEquals(0, Account.getCurrentIndex());
		key(RIGHT);
		assertEquals("Аська 2", Flags2.last.text + " " + ((FooterItem) Flags2.last.elements.elementAt(1)).constraints);
		field(1, "111111");
		field(3, "bad");
		keys(DOWN, FIRE, DOWN, FIRE); // remember, connect
		until(() -> current() instanceof Alert);
		assertEquals("Неправильный пароль", ((Alert) current()).getString());
		assertEquals("111111", new String(SettingsStore.read("M:MESSENGER1-UIN")));
		assertEquals("", new String(SettingsStore.read("M:MESSENGER1-PWD")));
		field(3, "aaa");
		keys(DOWN, DOWN, FIRE);
		until(() -> !Account.isDisconnected());
		assertEquals("Аська Общие,Женя,Зоя aaa", Account.getTitle() + " " + titles() + " "
				+ new String(SettingsStore.read("M:MESSENGER1-PWD")));
		// a mark for each connected account
		for (byte i = 0; i < 3; i++) assertEquals(i < 2, Account.getAccount(i).isConnected());
		assertTrue(KeyHandler.drawActiveIcons(Image.createImage(9, 9).getGraphics()));
	}

	@Test
	public void contactStatusChangeShownAndHideOffline() throws Exception {
		ChatUser boris = user("1002");
		list().selectContact(boris);
		try (Peer p = new Peer("1002", "2222")) {
			until(() -> boris.status == 1);
			p.send(107, (byte) 4);
			until(() -> boris.status == 4);
			assertSame(Account.getCurrent().getStatusIcon(4), boris.getIcon());
			key('7');
			assertEquals("Друзья,Борис,Работа", titles());
		}
		// offline while selected: the selection moves on, he leaves the view
		until(() -> boris.status == 0);
		assertEquals("Друзья,Работа", titles());
		key('7');
		assertEquals("Друзья,Борис,Вера,Работа,Глеб", titles());
	}

	@Test
	public void disconnectWithAndWithoutReason() throws Exception {
		try (Peer p = new Peer("1001", "1111")) {
			until(() -> current() instanceof Alert);
			assertEquals("Потеряно соединение с сервером Chatix! Live: Выполнен вход с другого устройства",
					((Alert) current()).getString());
			assertEquals("0 false", Account.getCurrent().status + " " + Account.isDisconnected()); // the list stays
			onList();
			status(1); // another status logs in again
		}
		// the connection ends, no reason: account 1 (logged in above) shows its login form
		key(RIGHT);
		Message form = Flags2.last;
		stopServer();
		until(Account::isDisconnected);
		assertSame(form, Flags2.last);
		assertEquals("Аська", form.text);
		startServer();
		form.selectedIndex = 5;
		key(FIRE);
		until(() -> !Account.isDisconnected());
		PageNavigator.showLoginForm();
		enter();
	}

	@Test
	public void groupsOnOffKeptPerAccount() {
		ChatUser vera = user("1003");
		list().selectContact(vera);
		key('1');
		assertSame(vera, list().selected);
		assertEquals("1 0", SettingsStore.readShort("S:MESSENGER0-NOGROUPS") + " " + SettingsStore.readShort("S:MESSENGER1-NOGROUPS"));
		assertTrue(reload() instanceof ChatBase); // kept for the list that comes next
		key('1');
		assertTrue(list() instanceof GroupList && SettingsStore.readShort("S:MESSENGER0-NOGROUPS") == 0);
	}

	@Test
	public void listWithGroupsKeysAndBack() {
		keys(SOFT_LEFT, UP, FIRE); // the main page, the last entry of the list's menus
		until(() -> AppState.mode == 1 && "Chatix!".equals(Flags2.last.text));
		key(FIRE); // its messenger button
		ChatContext l = list();
		assertEquals("Chatix! Live Друзья,Борис,Вера,Работа,Глеб", Account.getTitle() + " " + titles());
		l.selected = l.getGroupAt(0);
		assertEquals("Борис Друзья Глеб Работа Работа ", walk(DOWN, UP, UP, UP, FIRE)); // closed
		assertEquals("Друзья,Борис,Вера,Работа", titles());
		assertEquals("Работа Друзья Глеб ", walk(FIRE, '4', '6'));
		key(SOFT_RIGHT);
		assertEquals("1 Chatix!", AppState.mode + " " + Flags2.last.text);
		key(FIRE);
		assertSame(l, list());
	}

	@Test
	public void myStatusListAndLogOff() throws Exception {
		keys(SOFT_LEFT, UP, UP, FIRE); // "Мой статус", next to last in the list's menus
		until(() -> current() instanceof List);
		List l = (List) current();
		assertEquals("8 Занят 1", l.size() + " " + l.getString(4) + " " + l.getSelectedIndex());
		l.setSelectedIndex(4, true);
		command(list().selected, l, ContactMenu.changeStatusCommand);
		until(() -> Account.getCurrent().status == 4);
		status(0);
		assertFalse(Account.getCurrent().isConnected());
		status(1); // logs in again
		assertTrue(Account.getCurrent().isConnected());
	}

	@Test
	public void rulesContactListOrderAndPromote() {
		ContactList sorted = new ContactList(4, true);
		for (String name : new String[] {"вера", "Анна", "Вера", "борис"}) {
			sorted.addContact(new ChatUser(Account.getCurrent(), name, name, 1, (byte) 1));
		}
		assertEquals("Анна,борис,вера,Вера", titles(sorted)); // equal names in the order added
		ChatUser vera = (ChatUser) sorted.elementAt(3);
		MemberEntry copy = new MemberEntry(vera);
		sorted.promote(copy); // takes the place of the contact it copies, on top
		assertSame(copy, sorted.elementAt(0));
		copy.renameItem("Ваня"); // and its change reaches the contact
		assertEquals("Ваня,Анна,борис,вера Ваня", titles(sorted) + " " + vera.name);
	}

	@Test
	public void rulesScrollConversionAndHideOffline() throws IOException {
		Account a = Account.getAccount((byte) 2);
		ChatContext g = new GroupList(a, new DataInputStream(new ByteArrayInputStream(new byte[4])));
		g.groups.addElement(new ChatGroup(a, 1, "Все"));
		for (int i = 0; i < 8; i++) { // a..h, online b, e, h
			g.createMember("" + (char) ('a' + i), "c" + i, 1, (byte) 1).status = (byte) (i % 3 == 1 ? 1 : 0);
		}
		g.start();
		String seen = "";
		for (int n : new int[] {5, 5, -5}) {
			g.scroll(n);
			seen += g.selected.getTitle();
		}
		assertEquals("ehc", seen); // five rows from the group on top, stopping at the end
		// both ways keeping the contact, its group opened again
		ChatContext flat = g.enableNoGroups();
		flat.start();
		assertSame(g.selected, flat.selected);
		g.getGroupAt(0).open = false;
		ChatContext back = flat.disableNoGroups();
		back.start();
		assertSame(g.selected, back.selected);
		assertTrue(back.getGroupAt(0).open);
		// hidden: the offline ones but the one selected and one with messages
		((ChatUser) back.findItem("c5")).getChat().unreadCount = 1;
		a.toggleHideOffline();
		assertEquals("Все,b,c,e,f,h", titles(back.rows(false)));
		back.applyHideOffline();
		assertEquals("Все,b,e,f,h e", titles(back.rows(false)) + " " + back.selected.getTitle());
		a.toggleHideOffline();
	}

	@Test
	public void unreadAttachedAndRosterKeys() throws Exception {
		ChatContext l = list();
		l.selected = l.getGroupAt(0);
		try (Peer vera = new Peer("1003", "3333"); Peer gleb = new Peer("1004", "4444")) {
			vera.send(105, "1001", "привет");
			gleb.send(105, "1001", "здравствуй");
			until(() -> user("1003").getMessageCount() == 1 && user("1004").getMessageCount() == 1);
		}
		user("1002").handleMenuAction(0x77); // attached
		user("1004").handleMenuAction(0x77);
		// 3/9 the contacts with messages (from the group on top up: round to the last), 2/8 the attached
		assertEquals("Глеб Вера Глеб Борис Глеб Борис Глеб ", walk('3', '3', '9', '8', '8', '8', '2'));
		key('5'); // flat, those with messages first
		assertEquals("Глеб,Вера,Борис", titles());
		key('5');
		assertSame(l, list());
	}
}
