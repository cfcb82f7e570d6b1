package unnamed;

/**
 * A copy of a contact for a ChatRoster. It shares the contact's chat, so both show one history.
 */
public final class MemberEntry extends ChatUser {

	public MemberEntry(ChatUser user) {
		super(user.account, user.name, user.code, user.getItemId(), (byte) user.type);
		status = user.status;
		chat = user.getChat();
		origin = user.origin;
	}
}
