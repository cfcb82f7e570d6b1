package unnamed;

import java.util.Vector;

/**
 * A Vector of roster items. A sorted list keeps its items in compareWith order; lookups go by
 * matches, so an entry and its MemberEntry copy count as one contact.
 */
public final class ContactList extends Vector {

	private final boolean sorted;

	public ContactList(int capacity, boolean sorted) {
		super(capacity);
		this.sorted = sorted;
	}

	// the item goes after every item that does not sort after it
	public final void addContact(ContactMenu c) {
		int i = size();
		if (sorted) {
			while (i > 0 && ((ContactMenu) elementAt(i - 1)).compareWith(c) > 0) {
				i--;
			}
		}
		insertElementAt(c, i);
	}

	public final int indexOfContact(ContactMenu c) {
		for (int i = 0; i < size(); i++) {
			if (((ContactMenu) elementAt(i)).matches(c)) {
				return i;
			}
		}
		return -1;
	}

	public final void removeContact(ContactMenu c) {
		int i = indexOfContact(c);
		if (i >= 0) {
			removeElementAt(i);
		}
	}

	// the entry that matches c gives its place to c at the front
	public final void promote(ContactMenu c) {
		removeContact(c);
		insertElementAt(c, 0);
	}
}
