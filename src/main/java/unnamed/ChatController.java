package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import ru.calravo.mobile.Yapp;

public final class ChatController implements javax.microedition.lcdui.CommandListener {
	/**
	 * Step for scrolling inside a message taller than the view: the view height less three line
	 * heights.
	 */
	private static final short scrollStep = (short) (Flags2.getViewHeight() - FontUtils.getLineHeight() * 3);
	private static final int headerHeight = Fonts.headerFont.getHeight();
	private static final int footerHeight = Fonts.footerFont.getHeight();
	/**
	 * Height between header and footer; the chat tab title (account.iconHeight) is subtracted
	 * separately wherever free space is counted.
	 */
	private static final int listHeight = Config.screenHeight - headerHeight - footerHeight;

	final Vector messages; // stores ChatMessage items
	private final ChatUser session; // contact this chat belongs to
	private Vector pendingMessages; // temporarily stores messages until user reconnects to the network

	private int topIndex; // first visible item index

	private int selectedIndex = -1; // focused item index, -1 if none
	private int scrollOffset; // pixels of a multi-line selected item that are scrolled out of view
	public int unreadCount = 0; // number of unread messages

	public ChatController(ChatUser session) {
		this.pendingMessages = new Vector(); 
		this.session = session;
		this.messages = new Vector();
	}

	/**
	 * Insertion keeps messages ordered by compareTo, scanning from the newest end. A message equal
	 * to existing ones goes after them, and an empty list takes it at index 0.
	 */
	public final void addMessage(ChatMessage message) {
		int msgIndex;
		if (messages.size() > 0) {
			msgIndex = messages.size() - 1;
			for (; msgIndex >= 0; msgIndex--) {
				ChatMessage existingMessage = (ChatMessage) messages
				        .elementAt(msgIndex);
				if (existingMessage.compareTo(message) <= 0) break;
			}
		} else msgIndex = -1;
		++msgIndex;
		messages.insertElementAt(message, msgIndex);

		if (!message.outgoing && !message.read) {
			++unreadCount;
		}
		// An insert above the first visible item scrolls the view to it and selects it.
		if (topIndex > msgIndex) {
			topIndex = msgIndex; // topmost message
			scrollOffset = 0;
			selectedIndex = topIndex;
			adjustTopIndex();
		} else if (msgIndex - selectedIndex <= 1) {
			// the new message is selected from its top
			if (++selectedIndex == msgIndex) {
				scrollOffset = 0;
			}
			adjustTopIndex();
		}
	}

	/**
	 * With refresh set, an unread incoming message is marked read and unreadCount drops once.
	 * Outgoing messages never count.
	 */
	private ChatMessage fetchMessage(int i, boolean refresh) {
		ChatMessage msg = ((ChatMessage) messages.elementAt(i));
		if (!msg.outgoing && !msg.read && refresh) {
			msg.read = true;
			--unreadCount;
		}
		return msg;
	}

	public final void clearMessages() {
		unreadCount = 0;
		topIndex = scrollOffset = 0;
		selectedIndex = -1;
		messages.removeAllElements();
	}

	public final void commandAction(Command cmd, Displayable d) {
		EditBox eb = (EditBox) d;
		boolean alerted = false;
		if (cmd == eb.sendCommand) {
			String message = eb.getString();
			// Whitespace-only text is ignored, but the screen still returns to the main view.
			if (message != null && message.length() > 0
			        && message.trim().length() > 0) {
				message = message.replace('~', '-');
				try {
					// Status 0 is treated as disconnected. The text is queued in pendingMessages
					// and still added to the chat.
					if (session.account.status
					        == 0x00) {
						AppState.showAlert("Ошибка", "Соединение с "
						                        + Config.accountNames[session.account.type]
						                        + " потеряно. Сообщение будет отправлено при повторном подключении.");
						pendingMessages.addElement(message);
						alerted = true;
					} else {
						// Queued texts go out first, in the order typed, so they precede the new
						// one.
						if (pendingMessages.size() > 0) {
							for (int i = 0; i < pendingMessages
							        .size(); i++) {
								session.sendMessage((String) pendingMessages
								        .elementAt(i));
							}
							pendingMessages.removeAllElements();
						}
						session.sendMessage(message);
					}
					// Reached only when sending returns without IOException. On failure the text
					// is not added to the chat.
					addMessage(new ChatMessage(
					        MessageFormatter.format(message),
					        true, false, true,
					        System.currentTimeMillis(), true));
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} else if (cmd == eb.editCommand) {
			AppState.editor = new EditorScreen(eb);
		}
		// Every command, including the one that opens the editor, ends by showing the main screen;
		// the offline alert goes back to it by itself.
		if (!alerted) {
			Yapp.display.setCurrent(AppState.mainScreen);
		}
	}

	public final void handleKeyAction(int code, int game) {
		Displayable next = null;
		if (code == Config.softLeftKey) { // display context menu
			AppState.activeMenu = createMenu();
			Flags2.menuOpen = true;
		} else if (code == Config.softRightKey) { // close chat
			session.account.setListener(null);
		} else {
			// 9 and 3 step through chats via selectNext, 0/2 and 8 cycle contacts, 4/6 page, and 5
			// quotes. Other keys fall back to game actions.
			switch (code) {
				// change the selected contact in chat
				case Canvas.KEY_NUM9: {
					Account account = session.account;
					ChatContext handler = account.handler;
					if (handler.selectNext(false)) {
						account.setListener(handler.getCurrentContact().getChat());
					}
					break;
				}
				case Canvas.KEY_NUM3: {
					Account account = session.account;
					ChatContext handler = account.handler;
					if (handler.selectNext(true)) {
						account.setListener(handler.getCurrentContact().getChat());
					}
					break;
				}
				case Canvas.KEY_NUM0:
				case Canvas.KEY_NUM2: {
					Account account = session.account;
					ChatContext handler = account.handler;
					account.cycleContact(true);
					account.setListener(handler.getCurrentContact().getChat());
					break;
				}
				case Canvas.KEY_NUM8: {
					Account account = session.account;
					ChatContext handler = account.handler;
					account.cycleContact(false);
					account.setListener(handler.getCurrentContact().getChat());
					break;
				}
				case Canvas.KEY_NUM4: // page up
					pageUp();
					break;
				case Canvas.KEY_NUM6: // page down
					pageDown();
					break;
				case Canvas.KEY_NUM5: // quote the selected message
					if (getSelectedMessage() == null) {
						break;
					}
					String prefill = getSelectedMessage().getText();
					next = createEditor(prefill);
					break;
				default: {
					switch (game) {
						case Canvas.DOWN:
							moveSelectionDown();
							break;
						case Canvas.UP:
							moveSelectionUp();
							break;
						case Canvas.RIGHT:
							pageDown();
							break;
						case Canvas.LEFT:
							pageUp();
							break;
						case Canvas.FIRE:
							next = createEditor(null);
							break;
					}
					break;
				}
			}

		}
		// createEditor returns null while offline, so the current screen stays.
		if (next != null) {
			next.setCommandListener(this);
			Yapp.display.setCurrent(next);
		}
	}

	// select the top visible item, or page up when it is already selected
	private void pageUp() {
		if (selectedIndex <= topIndex) {
			if (selectedIndex > 0) {
				// Moves up by about one screenful of message heights, stopping at index 0. The
				// message that overflows the space ends up selected.
				int remainingHeight = listHeight
				                              - session.account.iconHeight;
				do {
					selectedIndex--;
				} while ((remainingHeight -= getSelectedMessage().getHeight()) >= 0
				                 && selectedIndex > 0);
				adjustTopIndex();
			}
		} else {
			selectedIndex = topIndex;
		}
	}

	// select the last visible item, or page down when it is already selected
	private void pageDown() {
		if (messages.isEmpty()) {
			return;
		}
		// computeBottomIndex returns the first message that does not fully fit (or the last message),
		// so the index before it is the last fully visible one.
		int newFocus = computeBottomIndex() - 1;
		if (selectedIndex < newFocus) {
			selectedIndex = newFocus;
			return;
		}
		// Steps down a screenful. selectedIndex may end at messages.size(), which adjustTopIndex
		// pulls back to the last message.
		if (selectedIndex < messages.size()) {
			int remainingHeight = listHeight
			                              - session.account.iconHeight;
			do {
				remainingHeight -= getSelectedMessage().getHeight();
				selectedIndex++;
			} while (remainingHeight >= 0
			                 && selectedIndex < messages.size());
			adjustTopIndex();
		}
	}

	// index of the last item that still fits below the top item
	private int computeBottomIndex() {
		// Example: 80 px left after the tab title and 30 px messages. After the top message 50
		// remain, the next leaves 20, and the one after leaves -10, so topIndex + 2 is returned.
		int remainingHeight = listHeight
		                              - session.account.iconHeight
		                              - getTopMessage().getHeight();
		int i = topIndex;
		while(remainingHeight >= 0 && i < messages.size() - 1) {
			i++;
			remainingHeight -= fetchMessage(i, false).getHeight();
		}
		return i;
	}

	// message selection on scroll up
	private void moveSelectionUp() {
		// Scrolling happens inside the current tall message first; the selection moves up only
		// once the offset is 0.
		if (scrollOffset > 0) {
			if (scrollOffset < scrollStep) {
				scrollOffset = 0;
			} else {
				scrollOffset -= scrollStep;
			}
		} else {
			// Moving up from the first item, or from no selection, wraps to the last.
			if (selectedIndex <= 0) {
				selectedIndex = messages.size();
			}
			--selectedIndex;
			// A message taller than one step is entered from its bottom. For example, height 250
			// with step 100 gives offset 150.
			if (getSelectedMessage() != null && getSelectedMessage().getHeight() > scrollStep) {
				scrollOffset = getSelectedMessage().getHeight()
				                       - scrollStep;
			}
			adjustTopIndex();
		}
	}

	// message selection on scroll down
	private void moveSelectionDown() {
		// While the selected message still has content below the current step, the offset grows
		// when it is the top item; below the top the selection moves on.
		if (getSelectedMessage() != null
		        && scrollOffset + scrollStep < getSelectedMessage().getHeight()) {
			if (topIndex < selectedIndex) {
				++selectedIndex;
			}
			if (selectedIndex >= messages.size()) {
				selectedIndex = 0;
			} else if (selectedIndex == topIndex) { // the rest of the top message
				scrollOffset += scrollStep;
			}
		} else {
			scrollOffset = 0;
			// With no selection the last message is selected; stepping past the last wraps to 0.
			if (selectedIndex < 0) {
				selectedIndex = messages.size() - 1;
			} else {
				++selectedIndex;
				if (selectedIndex >= messages.size()) {
					selectedIndex = 0;
				}
			}
			// A message taller than the whole list becomes the top item, so its first part is
			// shown.
			if (topIndex < selectedIndex && getSelectedMessage()
			                                        .getHeight() > listHeight) {
				topIndex = selectedIndex;
			}
		}
		adjustTopIndex();
	}

	// keep the selected item within the visible area
	private void adjustTopIndex() {
		// A selection past the end is clamped to the last message, which also becomes the top. On
		// an empty list both become -1.
		if (selectedIndex >= messages.size()) {
			topIndex = messages.size() - 1;
			selectedIndex = topIndex;
			return;
		}
		// Selecting at or above the top item scrolls the top up to it.
		if (selectedIndex <= topIndex) {
			topIndex = selectedIndex;
			return;
		}
		// Walks back from the selection summing heights. Reaching topIndex with space left means
		// the selection is already visible, so topIndex stays. No refresh here, so nothing is
		// marked read.
		int remainingHeight = listHeight
		                              - session.account.iconHeight;
		int lastDisplayedIndex = selectedIndex + 1;
		do {
			lastDisplayedIndex--;
		} while ((remainingHeight -= fetchMessage(
		        lastDisplayedIndex, false).getHeight()) >= 0
		                 && lastDisplayedIndex >= 0
		                 && lastDisplayedIndex != topIndex);
		// Space ran out at lastDisplayedIndex, so the view starts just after it and the selection
		// sits at the bottom.
		if (remainingHeight < 0) {
			if (lastDisplayedIndex >= messages.size() - 1) {
				topIndex = messages.size() - 1;
			} else {
				topIndex = lastDisplayedIndex + 1;
			}
		}
	}

	public final void paint(Graphics g) {
		Account account = session.account;
		// topIndex is -1 after adjustTopIndex on an empty list.
		if (topIndex < 0) {
			topIndex = 0;
			scrollOffset = 0;
		}
		int y;
		int line = 0;
		int emptyHeight = 0, height = 0;

		// clear the message area
		g.setColor(AppState.backgroundColor);
		g.fillRect(0, headerHeight, Config.screenWidth,
		        Config.screenHeight
		                - headerHeight - footerHeight);
		g.setColor(AppState.defaultColor);

		// paint chat tab title
		g.drawImage(session.getIcon(), 2, headerHeight, 0x00);
		int nameWidth = FontUtils.stringWidth(session.name,
		        FontUtils.getFont());
		line = headerHeight
		                + account.iconHeight / 2
		                - FontUtils.getHeight(FontUtils
		                .getFont(true)) / 2;
		FontUtils.drawString(g, account.iconWidth + 4, line,
		        session.name);
		line = headerHeight
		                + account.iconHeight / 2
		                - FontUtils.getLineHeight() / 2;
		FontUtils.drawString(g, account.iconWidth + 4
		                       + nameWidth + 2, line,
		        new StringBuffer(26).append(" (")
		                .append(ChatUser.statusNames[session.status]).append(")")
		                .toString());

		y = Config.screenHeight - footerHeight;
		// Drawing starts scrollOffset pixels above the list top so a scrolled tall message shows
		// its lower part. The clip hides anything outside the list area.
		line = headerHeight + account.iconHeight
		               - (scrollOffset);
		g.setClip(0x00, headerHeight + account.iconHeight,
		        Config.screenWidth, listHeight);

		boolean afterTopIndex = false;
		for (int i = 0; i < messages.size(); i++) {
			if (i == topIndex) {
				emptyHeight += scrollOffset;
				afterTopIndex = true;
			}

			// refresh is set for every message, not only visible ones, so each paint marks all
			// incoming messages read and lowers unreadCount for each.
			ChatMessage item = fetchMessage(i, true);
			// height totals all messages, and emptyHeight the part above the view plus
			// scrollOffset. The scroll bar is drawn from these two values.
			height += item.getHeight();
			if (afterTopIndex) {
				// Painting stops once the next line would start below the footer top.
				if (line > y) {
					afterTopIndex = false;
				} else {
					line = item.paint(g, line,
					        item == getSelectedMessage());
					if (!item.read) {
						item.read = true;
					}
				}
			} else if (i < topIndex) {
				emptyHeight += item.getHeight();
			}
		}
		// The clip is reset so the scroll bar is not cut to the list area.
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		Flags2.drawScrollBar(g, height, emptyHeight);
	}

	private ChatMessage getSelectedMessage() {
		return selectedIndex >= 0 && selectedIndex < messages.size() ?
		         ((ChatMessage) messages.elementAt(selectedIndex))
			: null;
	}

	private ChatMessage getTopMessage() {
		return topIndex >= 0 && topIndex < messages.size() ?
		         ((ChatMessage) messages.elementAt(topIndex))
			: null;
	}

	private Displayable createEditor(String s) {
		if (session.account.status == 0x00) {
			AppState.showAlert("Ошибка", Config.accountNames[session.account.type]
			                         + ": пользователь не подключен к сети. Установите статус пользователя, отличный от Offline, чтобы попытаться подключиться.");
			return null;
		}
		Displayable next;
		// s prefills the editor: the quoted message text, or null for a blank message.
		FooterItem f = new FooterItem("", s, (short) 0x0400, TextField.ANY);
		(next = new EditBox(f)).setCommandListener(
		        this);
		return next;
	}

	// build the context menu of the chat
	private Menu createMenu() {
		Menu menu;
		(menu = new Menu("Пажощ меню")).addItem(
		        ContactMenu.writeMenu);
		// Quote is offered only while a message is selected.
		if (getSelectedMessage() != null) {
			menu.addItem(
			        ContactMenu.quoteMenu);
		}
		// Offers attach or detach depending on whether the account already holds this contact.
		if (session.account
		            .hasContact(session)) {
			menu.addItem(
			        ContactMenu.detachMenu);
		} else {
			menu.addItem(
			        ContactMenu.attachMenu);
		}
		menu.addItem(
		        ContactMenu.myStatusMenu);
		menu.addItem(
		        ContactMenu.clearMessagesMenu);
		return menu;
	}
}
