package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The contact list of one account: groups, contacts and the selected row. Subclasses only tell
 * which rows are shown; selection, painting and changes are common.
 */
public abstract class ChatContext {

	public final Account account;
	public final Vector groups; // ChatGroup items, shared by every list made from this one
	public final ContactList members; // every contact of the account
	public ContactMenu selected;
	private int top; // first visible row

	public ChatContext(Account account) {
		this.account = account;
		groups = new Vector();
		members = new ContactList(16, true);
	}

	// the same account, groups and contacts; start() fixes the selection
	public ChatContext(ChatContext other) {
		account = other.account;
		groups = other.groups;
		members = new ContactList(other.members.size() + 4, true);
		for (int i = 0; i < other.members.size(); i++) {
			members.addContact((ContactMenu) other.members.elementAt(i));
		}
		selected = other.selected;
	}

	/**
	 * Roster: short groupCount, (int id, UTF name)..., short userCount,
	 * (UTF code, UTF name, int groupId, byte status)...
	 */
	final void read(DataInputStream in) throws IOException {
		int n = in.readShort();
		ensureGroupCapacity(n);
		for (; n > 0; n--) {
			groups.addElement(new ChatGroup(account, in.readInt(), in.readUTF()));
		}
		n = in.readShort();
		ensureMemberCapacity(n);
		for (; n > 0; n--) {
			String code = in.readUTF();
			createMember(in.readUTF(), code, in.readInt(), (byte) 1).status = in.readByte();
		}
		start();
	}

	/**
	 * Rows in screen order. With all set: every contact in that order, groups left out, whatever
	 * is closed or hidden.
	 */
	abstract Vector rows(boolean all);

	// offline contacts leave the view while hidden, unless selected or with unread messages
	final void addRows(Vector rows, Vector list, boolean all) {
		for (int i = 0; i < list.size(); i++) {
			ChatUser u = (ChatUser) list.elementAt(i);
			if (all || !Account.isHideOffline() || u == selected || u.isActive()
			        || u.getMessageCount() > 0) {
				rows.addElement(u);
			}
		}
	}

	public abstract boolean hasGroups();

	public void paint(Graphics g) {
		if (account.listener != null) {
			account.listener.paint(g);
			return;
		}
		int y = Fonts.headerFont.getHeight();
		int bottom = Config.screenHeight - Fonts.footerFont.getHeight();
		int w = Config.screenWidth;
		int rowHeight = Math.max(account.iconHeight, FontUtils.getLineHeight()) + 2;
		int shown = Math.max(1, (bottom - y) / rowHeight);
		Vector rows = rows(false);
		int sel = rows.indexOf(selected);
		// keep the selection in view
		if (sel >= 0 && sel < top) {
			top = sel;
		} else if (sel >= top + shown) {
			top = sel - shown + 1;
		}
		if (top > rows.size() - shown) {
			top = Math.max(0, rows.size() - shown);
		}
		g.setColor(AppState.backgroundColor);
		g.fillRect(0, y, w, bottom - y);
		for (int i = top; i < rows.size() && y + rowHeight <= bottom; i++, y += rowHeight) {
			ContactMenu c = (ContactMenu) rows.elementAt(i);
			int x = 2;
			Image icon;
			String text = c.getTitle();
			if (c instanceof ChatGroup) {
				ChatGroup group = (ChatGroup) c;
				icon = account.getGroupIcon(group.isActive() ? 1 : group.hasMessages() ? 2 : 0);
				text = text + " (" + group.members.size() + ")";
			} else {
				if (hasGroups()) {
					x += account.iconWidth / 2; // contacts are indented under their group
				}
				icon = ((ChatUser) c).getIcon();
			}
			g.setColor(AppState.defaultColor);
			if (i == sel) {
				g.fillRect(0, y, w, rowHeight);
				g.setColor(AppState.backgroundColor);
			}
			if (icon != null) {
				g.drawImage(icon, x, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
			}
			FontUtils.drawString(g, x + account.iconWidth + 3,
			        y + (rowHeight - FontUtils.getLineHeight()) / 2, text);
		}
		Flags2.drawScrollBar(g, rows.size() * rowHeight, top * rowHeight);
	}

	// the current item's menu; with nothing selected only the main page is offered
	public final Menu getMenu() {
		if (selected != null) {
			return selected.buildMenu();
		}
		Menu menu = new Menu("Меню");
		menu.addItem(ContactMenu.mainMenu);
		return menu;
	}

	public final void navigateUp() {
		move(-1, true);
	}

	public final void navigateDown() {
		move(1, true);
	}

	public final void scroll(int n) {
		move(n, false);
	}

	// n rows on; wrap goes round the ends, otherwise it stops there
	private void move(int n, boolean wrap) {
		Vector rows = rows(false);
		int size = rows.size();
		if (size == 0) {
			return;
		}
		int i = rows.indexOf(selected);
		if (i < 0) {
			i = n > 0 ? -1 : size;
		}
		i += n;
		if (wrap) {
			i = (i % size + size) % size;
		} else {
			i = i < 0 ? 0 : i >= size ? size - 1 : i;
		}
		selected = (ContactMenu) rows.elementAt(i);
	}

	// the next contact with unread messages, in screen order, also inside closed groups
	public final boolean selectNext(boolean up) {
		Vector rows = rows(true);
		int size = rows.size();
		int i = rows.indexOf(selected);
		if (i < 0 && up) {
			i = size; // from a group row upwards: the last contact first
		}
		for (int k = 1; k <= size; k++) {
			ChatUser u = (ChatUser) rows.elementAt(((i + (up ? -k : k)) % size + size) % size);
			if (u.getMessageCount() > 0) {
				selectContact(u);
				return true;
			}
		}
		return false;
	}

	public final ContactMenu getCurrentContact() {
		return selected;
	}

	// selects this list's entry of the contact and opens its group
	public final void selectContact(ContactMenu c) {
		int i = members.indexOfContact(c);
		if (i >= 0) {
			selected = (ContactMenu) members.elementAt(i);
			ChatGroup group = findGroup(selected.getItemId());
			if (group != null && hasGroups()) {
				group.open = true;
			}
		}
	}

	public final boolean isReady() {
		return members.size() + groups.size() > 0;
	}

	public final boolean isOnline() {
		return account.status != 0;
	}

	// a selection that is not on screen moves to the first row
	public final void start() {
		if (selected instanceof ChatUser) {
			selectContact(selected);
		}
		Vector rows = rows(false);
		if (rows.indexOf(selected) < 0) {
			selected = rows.isEmpty() ? null : (ContactMenu) rows.elementAt(0);
		}
		KeyHandler.redrawPending = true;
	}

	public ChatContext enableNoGroups() {
		storeNoGroups(1);
		return hasGroups() ? new ChatBase(this) : this;
	}

	public ChatContext disableNoGroups() {
		storeNoGroups(0);
		return hasGroups() ? this : new GroupList(this);
	}

	private void storeNoGroups(int value) {
		SettingsStore.writeShort("S:MESSENGER" + account.type + "-NOGROUPS", (short) value);
	}

	// an offline selected contact gives the selection to the next row, unless its chat is open
	public final void applyHideOffline() {
		if (Account.isHideOffline() && account.listener == null && selected instanceof ChatUser) {
			ChatUser u = (ChatUser) selected;
			if (!u.isActive() && u.getMessageCount() == 0) {
				navigateDown();
				if (selected == u) {
					selected = null;
				}
			}
		}
		start();
	}

	public final ChatGroup findGroup(int id) {
		for (int i = 0; i < groups.size(); i++) {
			if (getGroupAt(i).id == id) {
				return getGroupAt(i);
			}
		}
		return null;
	}

	public final ChatGroup getGroupAt(int index) {
		return (ChatGroup) groups.elementAt(index);
	}

	// the contact joins the list with the server's answer (114), which names it
	public final void addUserById(String code, int groupId) {
		if (findGroup(groupId) == null && !groups.isEmpty()) {
			groupId = getGroupAt(0).id;
		}
		Packet p = account.newPacket((short) 109);
		p.writeString(code);
		p.writeInt(groupId);
		PacketSender.send(p);
	}

	// the new group takes the next free id, as the server does
	public final void addGroup(String name) {
		int id = 0;
		for (int i = 0; i < groups.size(); i++) {
			id = Math.max(id, getGroupAt(i).id);
		}
		groups.addElement(new ChatGroup(account, id + 1, name));
		Packet p = account.newPacket((short) 111);
		p.writeString(name);
		PacketSender.send(p);
	}

	public final boolean hasItem(String key) {
		ContactMenu c = findItem(key);
		return c != null && ((ChatUser) c).key.equals(key);
	}

	// a contact by its key, or else by its title
	public final ContactMenu findItem(String keyOrTitle) {
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < members.size(); i++) {
				ChatUser u = (ChatUser) members.elementAt(i);
				if ((pass == 0 ? u.key : u.name).equals(keyOrTitle)) {
					return u;
				}
			}
		}
		return null;
	}

	public void addMember(ChatUser member) {
		members.addContact(member);
		ChatGroup group = findGroup(member.getItemId());
		if (group != null && group.members.indexOfContact(member) < 0) {
			group.members.addContact(member);
		}
	}

	// takes the contact out of this list, its group, the attached chats and a ChatRoster's list
	final void removeMember(ChatUser member) {
		if (selected != null && selected.matches(member)) {
			navigateDown();
			if (selected.matches(member)) {
				selected = null;
			}
		}
		members.removeContact(member);
		ChatGroup group = findGroup(member.getItemId());
		if (group != null) {
			group.members.removeContact(member);
		}
		account.removeContact(member);
		if (member.chat != null && account.listener == member.chat) {
			account.setListener(null);
		}
		if (this instanceof ChatRoster) {
			((ChatRoster) this).source.removeMember(member);
		}
	}

	public ChatUser createMember(String name, String code, int id, byte type) {
		ChatUser member = new ChatUser(account, name, code, id, type);
		addMember(member);
		return member;
	}

	// after a group opened, closed or emptied
	public void onGroupChanged(ChatGroup group) {
		if (rows(false).indexOf(selected) < 0) {
			selected = group;
		}
		start();
	}

	final void ensureGroupCapacity(int n) {
		groups.ensureCapacity(n);
	}

	final void ensureMemberCapacity(int n) {
		members.ensureCapacity(n);
	}
}
