/*
 * Runs contact and group menu actions against the live server. menu(item, id) gives the screen a
 * menu id brings up, command fires a command on it, and reload() fetches the server's copy of the
 * list to compare. Setup and the return to the list come from MessengerTest.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.MessengerTest.*;
import static unnamed.Phone.*;

import java.util.Vector;

import javax.microedition.lcdui.*;
import javax.microedition.lcdui.List;

import org.junit.*;

/**
 * The contact and group menus: each change shows in the list and is kept by the server
 * (its copy asked for again). Each test leaves 1001's contacts where they were.
 */
public class ContactMenuTest {
	@BeforeClass
	public static void up() throws Exception {
		MessengerTest.up();
	}

	@AfterClass
	public static void down() throws Exception {
		stopServer();
	}

	@Before
	public void onList() {
		new MessengerTest().onList();
	}

	static ChatUser pick(String code) {
		list().selectContact(user(code));
		return user(code);
	}

	// out of the list and the server's copy
	static void gone(String code) {
		assertNull(user(code));
		// The server's copy is checked too, so a removal made only on the phone fails.
		assertNull(reload().findItem(code));
	}

	static String text(Displayable d) {
		String s = "";
		// Joins the text of every item; each item must be a StringItem.
		for (int i = 0; i < ((Form) d).size(); i++) s += ((StringItem) ((Form) d).get(i)).getText();
		return s;
	}

	@Test
	public void renameContactAndGroup() {
		ChatUser vera = pick("1003");
		// Id 0x66 renames, and the box starts with the current name. The same id renames a group
		// below.
		TextBox box = (TextBox) menu(vera, 0x66);
		assertEquals(vera.name, box.getString());
		box.setString("Верочка");
		command(vera, box, ContactMenu.renameCommand);
		ChatGroup work = list().findGroup(2);
		box = (TextBox) menu(work, 0x66);
		box.setString("Проекты");
		command(work, box, ContactMenu.renameCommand);
		// titles() separates titles with commas, so ",Верочка," matches a whole title only.
		assertTrue(titles(), titles().contains(",Верочка,") && titles().contains(",Проекты,"));
		ChatContext server = reload();
		assertEquals("Верочка Проекты", server.findItem("1003").getTitle() + " " + server.findGroup(2).name);
	}

	@Test
	public void deleteThenAddBackById() throws Exception {
		try (Peer p = new Peer("1002", "2222")) { // online: added back with the status the server knows
			ChatUser boris = pick("1002");
			until(() -> boris.status == 1);
			command(boris, menu(boris, 0x68), ContactMenu.deleteCommand);
			gone("1002");
			ChatGroup friends = list().findGroup(1);
			// Group 1 is made the selected item, so 0x6C adds into it.
			list().selected = friends;
			TextBox box = (TextBox) menu(friends, 0x6C);
			box.setString("1002");
			command(friends, box, ContactMenu.addUserCommand);
			until(() -> user("1002") != null);
			assertEquals(1, user("1002").status);
			assertTrue(friends.members.contains(user("1002")));
			// He is online here, so the server keeps him under group 1 with his known status.
			assertEquals(1, reload().findItem("1002").getItemId());
		}
	}

	@Test
	public void deleteWithMessagesThenAddThisUser() throws Exception {
		try (Peer p = new Peer("1004", "4444")) {
			p.send(105, "1001", "раз");
			until(() -> user("1004").getMessageCount() == 1);
			ChatUser gleb = pick("1004");
			// deleteMessageCommand clears his chat as well as removing him.
			command(gleb, menu(gleb, 0x68), ContactMenu.deleteMessageCommand);
			assertEquals(0, gleb.chat.messages.size());
			gone("1004");
			p.send(105, "1001", "два"); // now from a stranger
			until(() -> user("1004") != null);
		}
		// The peer has closed, and his entry stays as a stranger, type 0.
		ChatUser stranger = pick("1004");
		assertEquals(0, stranger.type);
		// Index 1 of this group list is group 2, as the last two checks show.
		List groups = (List) menu(stranger, 0x6B);
		groups.setSelectedIndex(1, true);
		command(stranger, groups, ContactMenu.sendRequestCommand);
		assertEquals(1, stranger.type);
		assertTrue(list().findGroup(2).members.contains(stranger));
		assertEquals(2, reload().findItem("1004").getItemId());
	}

	@Test
	public void moveToGroup() {
		ChatUser vera = pick("1003");
		List groups = (List) menu(vera, 0x69);
		groups.setSelectedIndex(1, true);
		command(vera, groups, ContactMenu.moveCommand);
		assertFalse(list().findGroup(1).members.contains(vera));
		assertTrue(list().findGroup(2).members.contains(vera));
		assertEquals(2, reload().findItem("1003").getItemId());
		vera = pick("1003"); // back to the first group
		// Without setSelectedIndex, the list's default selection applies.
		command(vera, menu(vera, 0x69), ContactMenu.moveCommand);
	}

	@Test
	public void addGroupAndClearGroup() {
		ChatContext l = list();
		// Id 0x6D adds a group, which ends up last in titles().
		TextBox box = (TextBox) menu(l.selected, 0x6D);
		box.setString("Семья");
		command(l.selected, box, ContactMenu.addGroupCommand);
		ChatGroup family = l.getGroupAt(l.groups.size() - 1);
		assertTrue(titles().endsWith(",Семья"));
		ChatGroup work = l.findGroup(2);
		// A copy, because clearing empties the group's own vector.
		Vector gone = (Vector) work.members.clone();
		l.selected = work;
		command(work, menu(work, 0x6A), ContactMenu.deleteCommand);
		assertEquals(0, work.members.size());
		gone("1004");
		ChatContext server = list();
		assertEquals("Семья 0", server.findGroup(family.id).name + " " + server.findGroup(2).members.size());
		// Adds each removed member back to group 2 by number.
		for (Object u : gone) server.addUserById(((ChatUser) u).key, 2); // back
		until(() -> server.findGroup(2).members.size() == gone.size());
	}

	@Test
	public void infoAndHistory() throws Exception {
		ChatUser vera = pick("1003");
		Displayable info = menu(vera, 0x67);
		// Вера is offline, and the form shows her name, number and status.
		assertEquals("Имя: " + vera.name + "\nИдентификатор: 1003\nСтатус: Offline\n", text(info));
		command(vera, info, ContactMenu.cancelCommand);
		try (Peer p = new Peer("1003", "3333")) {
			p.send(105, "1001", "Как дела?");
			until(() -> vera.getMessageCount() == 1);
		}
		// Id 0x76 gives the history; the incoming line starts with "< " and ends with its text.
		String history = text(menu(vera, 0x76));
		assertTrue(history, history.startsWith("< ") && history.endsWith(" Как дела?\n"));
	}

	@Test
	public void cancelLeavesAllUnchanged() {
		ChatUser vera = pick("1003");
		String before = titles();
		for (int id : new int[] {0x66, 0x68, 0x69, 0x6C, 0x6D}) command(vera, menu(vera, id), ContactMenu.cancelCommand);
		ChatGroup friends = list().findGroup(1);
		list().selected = friends;
		for (int id : new int[] {0x66, 0x6A}) command(friends, menu(friends, id), ContactMenu.cancelCommand);
		assertEquals(before, titles());
		// Cancel must also leave the server's rows unchanged.
		assertEquals(before, titles(reload().rows(false)));
	}
}
