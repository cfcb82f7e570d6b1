package unnamed;

import java.util.Enumeration;

/**
 * A flat roster without groups. New members are mirrored into the context kept in source.
 */
public final class ChatRoster extends ChatBase {

	public ChatContext source;

	/**
	 * Members are wrapped in new MemberEntry objects, so the selection is looked up again by
	 * title. Null members are skipped.
	 */
	public ChatRoster(ChatBase source) {
		super(source);
		this.source = source;
		ensureGroupCapacity(source.groups.size());
		ensureMemberCapacity(source.members.size());

		Enumeration e = source.members.elements();
		while (e.hasMoreElements()) { // copy all existing members to new roster
			ChatUser user;
			if ((user = (ChatUser) e.nextElement()) != null) {
				addMember(new MemberEntry(user));
			}
		}
		selected = source.selected == null ? null : findItem(source.selected.getTitle());
	}

	/**
	 * Flattens every group's members into one list, with capacity assuming about eight per group.
	 * A selected group has no counterpart here, so the selection is dropped.
	 */
	public ChatRoster(GroupList groupList) {
		super(groupList);

		ensureGroupCapacity(groupList.groups.size());
		ensureMemberCapacity(groupList.groups.size() * 8);

		this.source = groupList;
		for (int i = 0; i < groupList.groups.size(); i++) {
			ChatGroup group;
			if ((group = groupList.getGroupAt(i)) != null) {
				Enumeration e = group.members.elements();
				while (e.hasMoreElements()) {
					ChatUser user;
					if ((user = (ChatUser) e.nextElement()) != null) {
						addMember(new MemberEntry(user));
					}
				}
			}
		}
		selected = groupList.selected == null || groupList.selected instanceof ChatGroup ?
		              null : findItem(groupList.selected.getTitle());
	}

	public final void onGroupChanged(ChatGroup group) {
	}

	public final void addMember(ChatUser member) {
		if (member != null) {
			// Members with messages are promoted. A member is added to source only if its key is
			// new there.
			if (member.getMessageCount() > 0) {
				members.promote(member);
			}
			if (!source.hasItem(member.key)) {
				source.addMember(member);
			}
		}
	}

	// create a new contact entry in current chat and relevant chats
	public final ChatUser createMember(String name, String code, int id,
	        byte type) {
		ChatUser member = new ChatUser(this.account, name, code, id, type);
		super.addMember(member);
		// An existing entry under the same key lends its chat, so both share one message history.
		if (source.hasItem(member.key)) {
			// reuse the chat of the existing member
			member.chat = source.findItem(member.key)
			                     .getChat();
		} else {
			source.addMember(member);
		}
		return member;
	}

	public final boolean hasGroups() {
		return false;
	}

	public final ChatContext enableNoGroups() {
		source = source.enableNoGroups();
		// Saved per account type as 1 while groups are off; disableNoGroups stores 0. Both return
		// this roster while source switches mode.
		SettingsStore.writeShort("S:MESSENGER" + this.account.type
		                              + "-NOGROUPS", (short) 1);
		return this;
	}

	public final ChatContext disableNoGroups() {
		source = source.disableNoGroups();
		SettingsStore.writeShort("S:MESSENGER" + this.account.type
		                              + "-NOGROUPS", (short) 0);
		return this;
	}
}
