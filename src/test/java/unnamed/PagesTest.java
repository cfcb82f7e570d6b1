/*
 * Drives the MIDlet through the stub server's pages with simulated keys. The helpers fire an item
 * or a page-menu entry, then poll until Flags2.last is another page, so every step waits for the
 * answer that arrives on the network thread. The tests run in name order on one shared MIDlet and
 * server, so each starts on the page the one before left. Settings written through SettingsStore
 * outlive a test, and restart reloads them to check what was kept. g_ stops the server and must
 * stay last.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Alert;

import org.junit.*;
import org.junit.runners.MethodSorters;

import ru.calravo.mobile.Yapp;

/** With the stub server: login, the server's pages, the library, the messenger button. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {
	/**
	 * The server's port is already answering before the MIDlet starts, since start only waits for
	 * the first page.
	 */
	@BeforeClass
	public static void up() throws Exception {
		startServer();
		start();
	}

	static Item item(int i) {
		return (Item) Flags2.last.elements.elementAt(i);
	}

	static String text(int i) {
		return ((Label) item(i)).text;
	}

	/**
	 * Waits until no text box or alert covers the page, because key always goes to mainScreen's
	 * keyPressed whatever is shown; then it sets the focus directly instead of walking to it with
	 * keys.
	 */
	static void fire(int i) {
		waitFor(() -> current() == AppState.mainScreen);
		Flags2.last.selectedIndex = i;
		key(FIRE);
	}

	/** Fires item i (the focused one when i < 0) and waits for the next page. */
	static Message go(int i) {
		// The page shown before the key is the reference: after polls until Flags2.last is a
		// different object, so a page read again with the same content still counts as the next
		// one.
		Message p = Flags2.last;
		if (i < 0) {
			key(FIRE);
		} else {
			fire(i);
		}
		return after(p);
	}

	/** Entry n of the page menu, and the page it brings. */
	static Message menu(int n) {
		// SOFT_LEFT opens the menu, each DOWN moves one entry and FIRE takes it; for example,
		// menu(1) presses SOFT_LEFT, DOWN, FIRE.
		Message p = Flags2.last;
		key(SOFT_LEFT);
		for (; n > 0; n--) {
			key(DOWN);
		}
		key(FIRE);
		return after(p);
	}

	static Message after(Message p) {
		waitFor(() -> Flags2.last != p);
		return Flags2.last;
	}

	static String stored(String key) {
		return new String(SettingsStore.read(key));
	}

	/**
	 * The main screen is put back after reading, so the next fire's wait for it can pass.
	 */
	static String alert() {
		waitFor(() -> current() instanceof Alert);
		String s = ((Alert) current()).getString();
		Yapp.display.setCurrent(AppState.mainScreen);
		return s;
	}

	/**
	 * Items 1 and 3 are the number and password fields, 4 the remember checkbox and 5 the login
	 * button; the checkbox is fired only when its state differs, because firing toggles it.
	 */
	static void login(String uin, String pwd, boolean remember) {
		fire(1);
		type(uin);
		fire(3);
		type(pwd);
		if (((Checkbox) item(4)).checked != remember) {
			fire(4);
		}
		fire(5);
	}

	// the settings read again as at a start, then the login page as the MIDlet shows it first
	static void restart() {
		// Clears what the session holds in Config, so the fields checked afterwards can only show
		// what the reloaded store gives.
		Config.uin = 0;
		Config.password = "";
		SettingsStore.close();
		SettingsStore.load();
		PageNavigator.showLoginForm();
	}

	@Test
	public void a_registerAndReminderBeforeLogin() {
		Message login = Flags2.last;
		// Menu entry 1 opens the library without a login, and SOFT_RIGHT returns to the login
		// page.
		assertEquals("Библиотека", menu(1).text);
		key(SOFT_RIGHT);
		// the main page from the menu: its messenger button waits for the login (no list yet)
		menu(0);
		fire(0);
		assertEquals(1, AppState.mode);
		key(SOFT_RIGHT);
		// Item 7 of the login page is the registration link; 1001 already exists, so the first
		// attempt gets the reg-taken page.
		Message reg = go(7);
		assertEquals("Регистрация", reg.text);
		fire(1);
		type("1001");
		fire(5);
		type("pw");
		go(8);
		assertTrue(text(0).contains("1001\" занят"));
		go(1);
		// the answer (enabled false) is skipped on the way back
		key(SOFT_RIGHT);
		assertSame(reg, Flags2.last);
		fire(1);
		type("5005");
		// 5005 is new, so the server adds it with the password typed earlier; the later tests log
		// in with it.
		go(8);
		assertTrue(text(0).startsWith("Номер 5005 зарегистрирован"));
		keys(SOFT_RIGHT, SOFT_RIGHT);
		assertSame(login, Flags2.last);

		// Item 8 opens the password reminder, and the server answers remind-ok with the stored
		// hint.
		go(8);
		assertEquals("Напомнить пароль", Flags2.last.text);
		fire(1);
		type("1001");
		go(2);
		assertTrue(text(0).endsWith("1001: кошка"));
		keys(SOFT_RIGHT, SOFT_RIGHT);
		assertSame(login, Flags2.last);
	}

	@Test
	public void b_loginWrongRememberedAndNot() {
		// A wrong password shows an alert, leaves the same login page and leaves no request
		// waiting.
		Message login = Flags2.last;
		login("5005", "bad", true);
		assertEquals("Неправильный пароль", alert());
		assertSame(login, Flags2.last);
		assertFalse(Flags2.waiting);

		// With remember set, the number and password are stored and the reloaded form is filled
		// from them; logging in without it clears both.
		login("5005", "pw", true);
		waitFor(() -> "Chatix!".equals(Flags2.last.text));
		assertEquals("5005", stored("M:YAPP-UIN"));
		assertEquals("pw", stored("M:YAPP-PWD"));
		restart();
		assertEquals("5005", ((FooterItem) item(1)).text);
		assertEquals("pw", ((FooterItem) item(3)).text);
		assertTrue(((Checkbox) item(4)).checked);

		login("5005", "pw", false);
		waitFor(() -> "Chatix!".equals(Flags2.last.text));
		assertEquals("", stored("M:YAPP-UIN") + stored("M:YAPP-PWD"));
		restart();
		assertEquals("", ((FooterItem) item(1)).text + ((FooterItem) item(3)).text);
		assertFalse(((Checkbox) item(4)).checked);
	}

	@Test
	public void c_itemKindsLinksAndSharedButtons() {
		// Item 5 of the main page leads to a page with one item of each kind, in the order of
		// kinds.
		menu(0);
		assertEquals("Все элементы", go(5).text);
		Class[] kinds = {ButtonItem.class, HeaderItem.class, Label.class, ButtonItem.class, FooterItem.class,
				TitleItem.class, Checkbox.class, ImageItem.class, CaptionItem.class, SeparatorItem.class, NumberRoller.class};
		assertEquals(kinds.length, Flags2.last.elements.size());
		for (int i = 0; i < kinds.length; i++) {
			assertSame(kinds[i], item(i).getClass());
		}
		// bound by the page's bind id, and focused
		assertSame(Message.sharedEntries[0], item(0));
		assertEquals(0, Flags2.last.selectedIndex);
		assertTrue(((ImageItem) item(7)).picture.getWidth() > 0);
		// a form: the inputs follow the caption's query
		assertTrue(go(8).elements.size() == 1 && text(0).endsWith("4: текст\n5: 1\n6: 1\n"));
		key(SOFT_RIGHT);
		// Items 0 and 1 of that page both lead back to the main page.
		for (int i : new int[] {0, 1}) {
			assertEquals("Chatix!", go(i).text);
			key(SOFT_RIGHT);
		}
		assertEquals("Картинки", go(3).text);
		// tag 9 gives the button the page's picture
		assertEquals(((ImageItem) item(1)).picture.getWidth(), item(3).image.getWidth());
		assertEquals("Chatix!", go(1).text);
	}

	@Test
	public void d_menuSectionsAndHistory() {
		Message main = Flags2.last;
		// Entry 1 of this page's menu opens the book, and each SOFT_RIGHT steps back one page in
		// history.
		Message sections = go(4);
		assertEquals("Книга. Часть 1", menu(1).text);
		key(SOFT_RIGHT);
		assertSame(sections, Flags2.last);
		key(SOFT_RIGHT);
		assertSame(main, Flags2.last);
	}

	@Test
	public void e_libraryAndRoller() throws Exception {
		// Holding mainScreen's lock keeps the network thread from handling the answer, so waiting
		// can be seen set before the page arrives.
		synchronized (AppState.mainScreen) {
			fire(2);
			assertTrue(Flags2.waiting);
		}
		waitFor(() -> !Flags2.waiting);
		assertEquals("Книга. Часть 1", Flags2.last.text);
		// The library page is also stored under B:WEBPAGE and reads back with the same title.
		assertEquals(Flags2.last.text, PageNavigator.readPage(SettingsStore.read("B:WEBPAGE"), false).text);
		NumberRoller r = (NumberRoller) focused();
		int[] seen = new int[5];
		// The expected values show LEFT and '4' moving down and RIGHT moving up, and '6' on 3
		// comes round to 1.
		int[] press = {LEFT, '4', RIGHT, '6', RIGHT};
		for (int i = 0; i < 5; i++) {
			key(press[i]);
			seen[i] = r.current;
		}
		assertArrayEquals(new int[] {3, 2, 3, 1, 2}, seen);
		assertEquals("Книга. Часть 2", go(-1).text);
		keys(DOWN, DOWN, DOWN);
		// Three DOWN presses scroll the page. Leaving it stores the position, and menu entry 1
		// brings back the same root page object at that position.
		int pos = Flags2.last.scrollY;
		assertTrue(pos > 0);
		key(SOFT_RIGHT);
		assertEquals(pos + "", stored("B:POSITION"));
		Message kept = menu(1);
		assertSame(Flags2.root, kept);
		assertEquals("Книга. Часть 2", kept.text);
		assertEquals(pos, kept.scrollY);
	}

	@Test
	public void f_messengerButton() {
		// The main page's item 0 switches to mode 2 with a contact list after the login;
		// SOFT_RIGHT returns to mode 1 and the main page.
		menu(0);
		fire(0);
		assertEquals(2, AppState.mode);
		assertNotNull(Account.getCurrentHandler());
		key(SOFT_RIGHT);
		assertEquals(1, AppState.mode);
		assertEquals("Chatix!", Flags2.last.text);
	}

	@Test
	public void g_noServer() throws Exception {
		// Without the server, an alert reports the closed connection. The library and its position
		// still come from the store, and a login fails to connect with no request left waiting.
		stopServer();
		assertTrue(alert().contains("закрыто"));
		restart();
		Message kept = menu(1);
		assertEquals("Книга. Часть 2", kept.text);
		assertEquals(stored("B:POSITION"), kept.scrollY + "");
		key(SOFT_RIGHT);
		login("5005", "pw", false);
		assertTrue(alert().startsWith("Нет соединения: java.net.ConnectException"));
		assertFalse(Flags2.waiting);
	}
}
