/*
 * Abstract base for roster entries bound to one Account, holding the shared LCDUI commands and
 * menu items that their screens use. handleMenuAction turns a menu type code into either a direct
 * account or chat action or a screen built by a subclass factory, and registers itself as that
 * screen's listener. commandAction then reads the screen's input, calls the matching store,
 * account or subclass method, and goes back to the main screen. Subclasses supply the screens,
 * ordering, matching and the item operations.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ru.calravo.mobile.Yapp;

public abstract class ContactMenu implements javax.microedition.lcdui.CommandListener {

	/**
	 * Standard menu commands.
	 */
	public static final javax.microedition.lcdui.Command acceptCommand = new
	        javax.microedition.lcdui.Command("Принять",
	                                                 javax.microedition.lcdui.Command.OK, 0x00);
	/**
	 * deleteCommand and deleteMessageCommand share a label and type; commandAction tells them
	 * apart only by reference, passing scope 0 or 1 to deleteItem.
	 */
	public static final javax.microedition.lcdui.Command deleteCommand = new
	        javax.microedition.lcdui.Command("Удалить", javax.microedition.lcdui.Command.OK, 0x00);
	public static final Command moveCommand = new Command("Переместить",
	        Command.OK, 0x00);
	public static final javax.microedition.lcdui.Command renameCommand = new
	        javax.microedition.lcdui.Command("Переименовать",
	                                                 javax.microedition.lcdui.Command.OK, 0x00);
	public static final Command
	        deleteMessageCommand = new Command("Удалить", Command.OK, 0x00);
	public static final javax.microedition.lcdui.Command sendRequestCommand = new
	        javax.microedition.lcdui.Command("Отправить запрос",
	                                                 javax.microedition.lcdui.Command.OK, 0x00);
	/**
	 * addUserCommand and addGroupCommand also share the label "Добавить", so each must stay a
	 * distinct instance for the identity checks in commandAction to pick the right store call.
	 */
	public static final javax.microedition.lcdui.Command addUserCommand = new
	        javax.microedition.lcdui.Command("Добавить",
	                                                 javax.microedition.lcdui.Command.OK, 0x00);
	public static final javax.microedition.lcdui.Command addGroupCommand = new
	        javax.microedition.lcdui.Command("Добавить",
	                                                 javax.microedition.lcdui.Command.OK, 0x00);
	public static final javax.microedition.lcdui.Command changeStatusCommand = new
	        javax.microedition.lcdui.Command("Изменить статус",
	                                                 javax.microedition.lcdui.Command.OK, 0x00);
	public static final javax.microedition.lcdui.Command cancelCommand = new
	        javax.microedition.lcdui.Command("Отмена",
	                                                 javax.microedition.lcdui.Command.CANCEL, 0x00);
	/**
	 * Standard menu items.
	 */

	// menu elements used for users, groups and sessions
	// user menu
	public static final Menu
	        renameMenu = new Menu((byte) 0x66, "Переименовать");
	/**
	 * Each byte code is the menuType that handleMenuAction switches on; for example infoMenu
	 * carries 0x67, which leads to createInfoView.
	 */
	public static final Menu
	        infoMenu = new Menu((byte) 0x67, "Информация");
	public static final Menu
	        historyMenu = new Menu((byte) 0x76, "История сообщений");
	public static final Menu
	        deleteMenu = new Menu((byte) 0x68, "Удалить");
	public static final Menu
	        moveToGroupMenu = new Menu((byte) 0x69, "Переместить в группу");
	public static final Menu
	        addUserMenu = new Menu((byte) 0x6B, "Добавить этого пользователя");
	public static final Menu
	        userMenu = new Menu((byte) 0x6C, "Пользователя");
	// group menu
	public static final Menu
	        groupMenu = new Menu((byte) 0x6D, "Группу");
	public static final Menu
	        clearGroupMenu = new Menu((byte) 0x6A, "Очистить группу");
	// chat menu
	public static final Menu
	        attachMenu = new Menu((byte) 0x77, "Прикрепить");
	public static final Menu
	        detachMenu = new Menu((byte) 0x78, "Открепить");
	public static final Menu
	        clearMessagesMenu =
	        new Menu((byte) 0x79, "Очистить сообщения");
	public static final Menu
	        quoteMenu = new Menu((byte) 0x7A, "Цитировать");
	public static final Menu
	        writeMenu = new Menu((byte) 0x65, "Написать");
	/**
	 * writeMenu (0x65) calls onWrite, while composeMenu (0x7B), with the same label, only makes
	 * this entry's chat the account's listener.
	 */
	public static final Menu
	        composeMenu = new Menu((byte) 0x7B, "Написать");
	public static final Menu mainMenu =
	        new Menu(Resources.get("main_menu"),
	                         PacketSender.lookup((short) 0x08, ""));
	public static final Menu
	        myStatusMenu = new Menu((byte) 0x7C, "Мой статус");
	public int type;
	public final Account account;
	public abstract int compareWith(ContactMenu c);

	public abstract boolean matches(ContactMenu c);

	public ContactMenu(Account account) {
		this.account = account;
	}

	/**
	 * The account's handler serves as the store for group lookups and for adding users and groups
	 * in commandAction.
	 */
	public final ChatContext getStore() {
		return account.handler;
	}

	public abstract Menu buildMenu();

	public abstract ChatController getChat();

	public abstract void onWrite();

	public abstract boolean isActive();

	public abstract Displayable createRenameBox();

	public abstract Displayable createMoveToGroupList();

	public abstract Displayable createDeleteBox();

	/**
	 * Returns null when getItemId names no group, so handleMenuAction then shows nothing; choosing
	 * deleteCommand on the alert reaches deleteItem with scope 0.
	 */
	public final Displayable createDeleteGroupAlert() {
		int pos = getItemId();
		ChatGroup group;
		if ((group = getStore().findGroup(pos)) == null) {
			return null;
		}
		javax.microedition.lcdui.Alert w;
		(w = new javax.microedition.lcdui.Alert(
		        "Удалить всех пользователей из группы " + group.name
		        + "?")).addCommand(cancelCommand);
		w.addCommand(deleteCommand);
		return w;
	}

	public abstract int getItemId();

	public abstract Displayable createInfoView();

	/**
	 * Input is limited to 50 characters. Group names are limited to 25.
	 */
	public static Displayable createUserIdBox() {
		// Static, so it adds commands but no listener; handleMenuAction sets this entry as the
		// listener, and addUserCommand then passes the text and getItemId() to addUserById.
		Displayable box;
		(box =
		         new javax.microedition.lcdui.TextBox(
		                 "Идентификатор пользователя ", "", 50, TextField.ANY))
		        .addCommand(cancelCommand);
		box.addCommand(addUserCommand);
		return box;
	}

	// create a box to enter a group name
	public static Displayable createGroupNameBox() {
		Displayable box;
		(box =
		         new javax.microedition.lcdui.TextBox(
		                 "Название новой группы ", "", 25, TextField.ANY))
		        .addCommand(cancelCommand);
		box.addCommand(addGroupCommand);
		return box;
	}

	public abstract Displayable createHistoryView();

	// translate menu actions into screen actions
	public final void handleMenuAction(int menuType) {
		Displayable next = null;
		// Codes not listed leave next null, as do the direct actions (0x65, 0x77 to 0x7B), so no
		// new screen is shown for them.
		switch (menuType) {
			case 0x68:
				next = createDeleteBox();
				break;
			case 0x65:
				onWrite();
				break;
			case 0x69:
				next = createMoveToGroupList();
				break;
			case 0x6A:
				next = createDeleteGroupAlert();
				break;
			case 0x6B:
				next = createAddUserView();
				break;
			case 0x6C:
				next = createUserIdBox();
				break;
			case 0x66:
				next = createRenameBox();
				break;
			case 0x6D:
				next = createGroupNameBox();
				break;
			case 0x76:
				next = createHistoryView();
				break;
			case 0x67:
				next = createInfoView();
				break;
			case 0x77: // attach selected chat session
				account.addContact(this);
				break;
			case 0x78: // detach selected chat session
				account.removeContact(this);
				break;
			case 0x79: // clear chat messages
				// Clears whichever chat is the account's current listener, not necessarily this
				// entry's own chat.
				account.listener.clearMessages();
				break;
			case 0x7A: // quote currently selected message
				ChatController chat;
				if ((chat = this.getChat()) != null) {
					// Quoting reuses the chat's key handler: the '5' key opens the editor
					// prefilled with the selected message.
					chat.handleKeyAction(Canvas.KEY_NUM5, 0x00);
				}
				break;
			case 0x7B: {
				account.setListener(this.getChat());
			}
			break;
			case 0x7C:
				next = createStatusList();
				break;
		}
		// next can also be null when a factory declines, such as the delete-group alert for a
		// missing group or a subclass returning null.
		if (next != null) {
			next.setCommandListener(this);
			Yapp.display.setCurrent(next);
		}
	}

	// create a list to pick a new status
	public final Displayable createStatusList() {
		// List positions are used as status values: the current account.status is preselected, and
		// changeStatusCommand sends the chosen index cast to a byte, so the names must be in
		// status order.
		String[] items = Account.getStatusNames();
		javax.microedition.lcdui.List l = new javax.microedition.lcdui.List(
		        "Укажите новый статус", Choice.IMPLICIT, items, null);
		l.setSelectedIndex(this.account.status, true);
		l.addCommand(cancelCommand);
		l.addCommand(changeStatusCommand);
		return l;
	}

	public abstract Displayable createAddUserView();

	/**
	 * Dispatches by command identity; any exception from a branch is printed and swallowed, so the
	 * main screen is still restored afterwards.
	 */
	public void commandAction(Command cmd, Displayable d) {
		try {
			int id = 0;
			if (cmd == renameCommand) {
				String s = ((TextBox) d)
				                   .getString();
				renameItem(s);
				onRenamed(s);
			} else if (cmd == sendRequestCommand) {
				id = ((javax.microedition.lcdui.List) d)
				             .getSelectedIndex();
				// The selected list index is handed to getGroupAt, so a list shown with
				// sendRequestCommand must present groups in the store's order; index 2 means the
				// store's third group.
				requestAuthorization(getStore().getGroupAt(id).id
				                                        );
			} else if (cmd == addUserCommand) {
				String info =
				        ((TextBox) d).getString();
				getStore().addUserById(info, getItemId());
			} else if (cmd == addGroupCommand) {
				String info =
				        ((TextBox) d).getString();
				getStore().addGroup(info);
			} else if (cmd == deleteCommand) {
				// Scope 0 here and 1 for deleteMessageCommand are the only values this class
				// passes; the id is always -1.
				deleteItem(-1, (byte) 0);
			} else if (cmd == ContactMenu.deleteMessageCommand) {
				deleteItem(-1, (byte) 1);
			} else if (cmd == moveCommand) {
				id = ((javax.microedition.lcdui.List) d)
				             .getSelectedIndex();
				// Like the request branch, the list index is mapped through getGroupAt to a group
				// id before moving.
				moveToGroup(getStore().getGroupAt(id).id);
			} else if (cmd == changeStatusCommand) {
				account.sendStatus((byte) ((javax
				                                .microedition
				                                .lcdui
				                                .List) d)
				                               .getSelectedIndex());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Runs after every command, including cancelCommand, which matches no branch and so only
		// returns to the main screen.
		if (AppState.mainScreen != null) {
			Yapp.display.setCurrent(AppState.mainScreen);
		}
	}

	public abstract void onRenamed(String alias);

	public abstract void requestAuthorization(int id);

	public abstract void moveToGroup(int groupId);

	public abstract void deleteItem(int id, byte scope);

	public abstract void renameItem(String alias);

	public abstract String getTitle();

	public abstract void refresh();
}
