package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The grouped contact list: each group row is followed by its contacts while it is open. Contacts
 * of no known group come last.
 */
public final class GroupList extends ChatContext {

	public GroupList(Account account, DataInputStream in) throws IOException {
		super(account);
		read(in);
	}

	// the same contacts and groups, grouped again (disableNoGroups)
	public GroupList(ChatContext other) {
		super(other);
	}

	final Vector rows(boolean all) {
		Vector rows = new Vector(groups.size() + members.size());
		Vector rest = new Vector();
		for (int i = 0; i < groups.size(); i++) {
			ChatGroup group = getGroupAt(i);
			if (!all) {
				rows.addElement(group);
			}
			if (all || group.open) {
				addRows(rows, group.members, all);
			}
		}
		for (int i = 0; i < members.size(); i++) {
			ContactMenu c = (ContactMenu) members.elementAt(i);
			if (findGroup(c.getItemId()) == null) {
				rest.addElement(c);
			}
		}
		addRows(rows, rest, all);
		return rows;
	}

	public final boolean hasGroups() {
		return true;
	}
}
