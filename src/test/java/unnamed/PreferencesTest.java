/*
 * Logs in as 1001 once, then changes each preference by firing its caption on the preferences
 * page. Each test checks both the value in SettingsStore and the label on the page that is built
 * again. The tests run in name order and share one session. prefs opens the page from the menu
 * only when it isn't already shown, so a test can start wherever the one before ended. f_ relies
 * on e_ having turned groups back on.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.PagesTest.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Font;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** Each switch of the preferences page through its own caption, logged in as 1001. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PreferencesTest {
	/**
	 * Waits for both the main page and a contact list, because later tests read
	 * Account.getCurrentHandler.
	 */
	@BeforeClass
	public static void up() throws Exception {
		startServer();
		start();
		login("1001", "1111", false);
		waitFor(() -> "Chatix!".equals(Flags2.last.text) && Account.getCurrentHandler() != null);
	}

	@AfterClass
	public static void down() throws Exception {
		stopServer();
	}

	// the preferences from the page menu, unless shown
	static void prefs() {
		if (!"Настройки".equals(Flags2.last.text)) {
			menu(2);
		}
	}

	// fires the caption: the page is made again with the focus where it was
	static void change(int caption) {
		prefs();
		Message old = Flags2.last;
		fire(caption);
		assertNotSame(old, Flags2.last);
		assertEquals(caption, Flags2.last.selectedIndex);
	}

	/**
	 * A key on a choice item only changes its value; a following change on its caption saves it.
	 */
	static void choose(int choice, int key) {
		prefs();
		Flags2.last.selectedIndex = choice;
		key(key);
	}

	static boolean on(int label) {
		return text(label).endsWith("Включено");
	}

	@Test
	public void a_fontRelaysEveryPage() {
		Message main = Flags2.last;
		// One RIGHT on the size choice plus its caption gives size 3, medium, and the main page
		// shown afterwards uses the same font.
		choose(1, RIGHT);
		change(2);
		assertEquals("3", stored("S:FONT-SIZE"));
		assertEquals("Средний", ((TitleItem) item(1)).value);
		assertEquals(Font.SIZE_MEDIUM, ((Label) item(0)).font.getSize());
		key(SOFT_RIGHT);
		assertSame(main, Flags2.last);
		assertEquals(Font.SIZE_MEDIUM, ((Label) item(1)).font.getSize());
	}

	@Test
	public void b_backlight() {
		change(4);
		assertTrue(Flags.lightControl);
		assertEquals("1", stored("S:LIGHT-CONTROL"));
		assertTrue(on(3));
		change(4);
		assertEquals("0", stored("S:LIGHT-CONTROL"));
		assertFalse(on(3));
	}

	@Test
	public void c_brightness() {
		// Two LEFT presses on the brightness choice, then its caption, leave brightness at 80.
		choose(6, LEFT);
		key(LEFT);
		change(7);
		assertEquals(80, Flags.getBrightness());
		assertEquals("80%", ((TitleItem) item(6)).value);
	}

	@Test
	public void d_soundAndVibration() {
		change(10);
		assertEquals("0", stored("S:SOUND"));
		assertEquals("Звук: Выключен", text(9));
		change(12);
		assertEquals("0", stored("S:VIBRO"));
		assertEquals("Вибрация: Выключена", text(11));
		// kept: read again as at a start
		Config.soundOn = Config.vibrationOn = true;
		SettingsStore.close();
		SettingsStore.load();
		assertFalse(Config.soundOn || Config.vibrationOn);
	}

	@Test
	public void e_groupsOfTheCurrentMessenger() {
		// Groups are switched off only for the current account, whose index 0 is in the key.
		change(17);
		assertFalse(Account.getCurrentHandler().hasGroups());
		assertEquals("1", stored("S:MESSENGER0-NOGROUPS"));
		assertTrue(text(16).startsWith("Не отображать группы в текущем мессенджере (Chatix! Live)") && on(16));
		change(17);
		assertTrue(Account.getCurrentHandler().hasGroups());
		assertEquals("0", stored("S:MESSENGER0-NOGROUPS"));
		assertFalse(on(16));
	}

	@Test
	public void f_hideOffline() {
		change(17); // the flat list shows every contact
		ChatContext list = Account.getCurrentHandler();
		change(15);
		assertEquals("1", stored("S:MESSENGER-HIDEOFFLINE"));
		assertTrue(on(14));
		// 1002..1004 are offline: at most the selected one stays
		assertTrue(list.rows(false).size() <= 1);
		change(15);
		assertFalse(on(14));
		// Shown again, the three contacts are all back.
		assertEquals(3, list.rows(false).size());
	}
}
