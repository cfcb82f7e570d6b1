package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The flat contact list: every contact in name order, groups kept only for the menus.
 */
public class ChatBase extends ChatContext {

	public ChatBase(Account account, DataInputStream in) throws IOException {
		super(account);
		read(in);
	}

	// the account, the groups and a copy of the other list's contacts
	public ChatBase(ChatContext other) {
		super(other);
	}

	final Vector rows(boolean all) {
		Vector rows = new Vector(members.size());
		addRows(rows, members, all);
		return rows;
	}

	public boolean hasGroups() {
		return false;
	}
}
