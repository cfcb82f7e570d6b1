/*
 * Checks the login page of a freshly started MIDlet: its items, where the focus starts, how UP
 * moves between items while keeping the focused one in view, text entry, the remember checkbox,
 * the help link and the page menu. Each test takes Flags2.last as the login page.
 * pageMenuHelpAndExit ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.calravo.mobile.Yapp;

/** Start-up and the login page, as a new user meets them. */
public class StartTest {
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	/**
	 * The item must lie wholly between the scroll position and that position plus the view height.
	 */
	private static void assertInView(Item item) {
		int top = Flags2.last.scrollY;
		assertTrue(item.y >= top && item.y + item.height <= top + Flags2.getViewHeight());
	}

	@Test
	public void loginPageFieldsAndFocus() {
		Message page = Flags2.last;
		assertEquals("Chatix! beta " + Config.version, page.text);
		assertEquals(10, page.elements.size());
		assertTrue(page.elements.elementAt(6) instanceof SeparatorItem);
		assertEquals(65536, ((FooterItem) page.elements.elementAt(3)).constraints);
		// no saved number: the focus starts on "register"
		assertEquals(7, page.selectedIndex);
		// UP from 7 visits 5, 4, 3 and 1, skipping 6, the separator, and 2.
		int[] up = {5, 4, 3, 1};
		for (int i = 0; i < up.length; i++) {
			key(UP);
			assertEquals(up[i], page.selectedIndex);
			assertInView(focused());
		}
		key(FIRE);
		type("12345");
		waitFor(() -> current() == AppState.mainScreen);
		assertEquals("12345", ((FooterItem) page.elements.elementAt(1)).text);

		keys(DOWN, DOWN);
		Checkbox remember = (Checkbox) focused();
		key(FIRE);
		assertTrue(remember.checked);
		key(FIRE);
		assertFalse(remember.checked);
	}

	@Test
	public void connectionHelpAndBack() {
		Message login = Flags2.last;
		// The focus is set to 8, so DOWN reaches the last item, 9, whose page is titled with the
		// cant_login resource.
		login.selectedIndex = 8;
		key(DOWN);
		assertEquals(9, login.selectedIndex);
		key(FIRE);
		assertEquals(Resources.get("cant_login"), Flags2.last.text);
		assertNotSame(login, Flags2.last);
		key(SOFT_RIGHT);
		assertSame(login, Flags2.last);
	}

	@Test
	public void pageMenuHelpAndExit() {
		Message login = Flags2.last;
		key(SOFT_LEFT);
		assertTrue(Flags2.menuOpen);
		key(SOFT_RIGHT);
		assertFalse(Flags2.menuOpen);
		assertSame(login, Flags2.last);

		// The fourth menu entry is help, and taking it closes the menu.
		keys(SOFT_LEFT, DOWN, DOWN, DOWN, FIRE);
		assertFalse(Flags2.menuOpen);
		assertTrue(((Label) Flags2.last.elements.elementAt(0)).text.startsWith("Как пользоваться"));

		// the last entry, reached by wrapping up, ends the MIDlet
		keys(SOFT_LEFT, UP, FIRE);
		// Ending stops the packet sender and turns the sound off.
		assertFalse(PacketSender.running);
		assertFalse(Sound.enabled);
	}
}
