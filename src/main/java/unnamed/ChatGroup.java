/*
 * Holds one roster group: its own sorted member list and an open flag that fire toggles through
 * refresh, after which the owning list fixes its selection in onGroupChanged. Renaming sends
 * packet 119 with the id and new name; deleteItem removes each member from the store, empties the
 * group and sends 115.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * A group of the roster. Fire opens or closes it; its menu renames it, clears it and adds
 * contacts and groups.
 */
public final class ChatGroup extends ContactMenu {

	public final int id;
	public String name;
	/**
	 * Kept in compareWith order, so members sort by name regardless of case.
	 */
	public final ContactList members = new ContactList(8, true);
	public boolean open = true; // groups start open; fire closes or opens one

	public ChatGroup(Account account, int id, String name) {
		super(account);
		this.id = id;
		this.name = name;
	}

	public final int compareWith(ContactMenu c) {
		return name.toLowerCase().compareTo(c.getTitle().toLowerCase());
	}

	/**
	 * Groups are told apart by id alone, so a renamed group still matches its old entry.
	 */
	public final boolean matches(ContactMenu c) {
		return c instanceof ChatGroup && ((ChatGroup) c).id == id;
	}

	public final Menu buildMenu() {
		Menu menu = new Menu(name);
		menu.addItem(renameMenu);
		menu.addItem(clearGroupMenu);
		return ChatUser.addCommonItems(menu);
	}

	final boolean hasMessages() {
		for (int i = 0; i < members.size(); i++) {
			if (((ChatUser) members.elementAt(i)).getMessageCount() > 0) {
				return true;
			}
		}
		return false;
	}

	public final ChatController getChat() {
		return null;
	}

	public final void onWrite() {
	}

	public final boolean isActive() {
		return open;
	}

	public final Displayable createRenameBox() {
		return ChatUser.renameBox("Переименовать группу", name, 25);
	}

	public final Displayable createMoveToGroupList() {
		return null;
	}

	public final Displayable createDeleteBox() {
		return createDeleteGroupAlert();
	}

	public final int getItemId() {
		return id;
	}

	public final Displayable createInfoView() {
		return null;
	}

	public final Displayable createHistoryView() {
		return null;
	}

	public final Displayable createAddUserView() {
		return null;
	}

	public final void onRenamed(String alias) {
		Packet p = account.newPacket((short) 119);
		p.writeInt(id);
		p.writeString(alias);
		PacketSender.send(p);
	}

	public final void requestAuthorization(int id) {
	}

	public final void moveToGroup(int groupId) {
	}

	// clears the group: its contacts leave the list
	public final void deleteItem(int id, byte scope) {
		ChatContext store = getStore();
		// Walks from the end because removeMember also takes the contact out of this group's list,
		// which shifts only the later indices.
		for (int i = members.size() - 1; i >= 0; i--) {
			store.removeMember((ChatUser) members.elementAt(i));
		}
		// Empties the group even of members that removeMember did not take out of it.
		members.removeAllElements();
		Packet p = account.newPacket((short) 115);
		p.writeInt(this.id);
		PacketSender.send(p);
		// If the selected row was one of the removed contacts, the selection falls back to this
		// group.
		store.onGroupChanged(this);
	}

	public final void renameItem(String alias) {
		name = alias;
	}

	public final String getTitle() {
		return name;
	}

	public final void refresh() {
		// isActive returns this flag, so the painted group icon follows the toggle.
		open = !open;
		getStore().onGroupChanged(this);
	}
}
