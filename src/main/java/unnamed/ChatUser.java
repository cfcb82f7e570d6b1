package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A contact. Type 1 is in the server's list; type 0 is a stranger who wrote first (createMember),
 * and its menu offers to add it. Its chat is made on first use.
 */
public class ChatUser extends ContactMenu {

	public static final String[] statusNames = {"Offline", "Online", "Отошел", "Недоступен",
	        "Занят", "Не беспокоить", "Готов поболтать", "Невидимый"};

	public final String key; // the code: contacts are told apart by it
	public final String code;
	public String name;
	public byte status;
	public ChatController chat;
	private int groupId;
	ChatUser origin = this; // the list's own entry; a MemberEntry's is the contact it copies

	public ChatUser(Account account, String name, String code, int id, byte type) {
		super(account);
		this.name = name;
		this.code = key = code;
		this.groupId = id;
		this.type = type;
	}

	public final int compareWith(ContactMenu c) {
		return name.toLowerCase().compareTo(c.getTitle().toLowerCase());
	}

	public final boolean matches(ContactMenu c) {
		return c instanceof ChatUser && ((ChatUser) c).key.equals(key);
	}

	public final int getMessageCount() {
		return chat == null ? 0 : chat.unreadCount;
	}

	public final Image getIcon() {
		return getMessageCount() > 0 ? account.messageImage : account.getStatusIcon(status);
	}

	private Packet newPacket(int type) {
		Packet p = account.newPacket((short) type);
		p.writeString(code);
		return p;
	}

	public final void sendMessage(String text) throws IOException {
		Packet p = newPacket(105);
		p.writeString(text);
		PacketSender.send(p);
	}

	public final Menu buildMenu() {
		Menu menu = new Menu(name);
		menu.addItem(writeMenu);
		menu.addItem(renameMenu);
		menu.addItem(infoMenu);
		menu.addItem(historyMenu);
		menu.addItem(deleteMenu);
		menu.addItem(moveToGroupMenu);
		if (type == 0) {
			menu.addItem(addUserMenu);
		}
		return addCommonItems(menu);
	}

	// the tail shared with the group menu: add, my status, main page
	static Menu addCommonItems(Menu menu) {
		Menu add = new Menu("Добавить");
		add.addItem(userMenu);
		add.addItem(groupMenu);
		menu.addItem(add);
		menu.addItem(myStatusMenu);
		menu.addItem(mainMenu);
		return menu;
	}

	public final ChatController getChat() {
		if (chat == null) {
			chat = new ChatController(this);
		}
		return chat;
	}

	// opens the chat and the editor of a new message
	public final void onWrite() {
		refresh();
		chat.handleKeyAction(0, Canvas.FIRE);
	}

	public final boolean isActive() {
		return status != 0;
	}

	public final Displayable createRenameBox() {
		return renameBox("Переименовать", name, 50);
	}

	// the rename box of a contact or a group
	static Displayable renameBox(String title, String name, int size) {
		Displayable box = new TextBox(title, name, size, TextField.ANY);
		box.addCommand(renameCommand);
		box.addCommand(cancelCommand);
		return box;
	}

	private Displayable createGroupList(String title, Command command) {
		Vector groups = getStore().groups;
		List list = new List(title, Choice.EXCLUSIVE);
		for (int i = 0; i < groups.size(); i++) {
			list.append(((ChatGroup) groups.elementAt(i)).name, null);
		}
		list.addCommand(command);
		list.addCommand(cancelCommand);
		return list;
	}

	public final Displayable createMoveToGroupList() {
		return createGroupList("Переместить в группу", moveCommand);
	}

	// deleteCommand removes the contact, deleteMessageCommand its message history too
	public final Displayable createDeleteBox() {
		Alert alert = new Alert("Удалить пользователя " + name + "?");
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(cancelCommand);
		alert.addCommand(deleteCommand);
		alert.addCommand(deleteMessageCommand);
		return alert;
	}

	public final int getItemId() {
		return groupId;
	}

	public final Displayable createInfoView() {
		Form form = new Form("Информация");
		form.append("Имя: " + name + "\n");
		form.append("Идентификатор: " + code + "\n");
		form.append("Статус: " + statusNames[status] + "\n");
		form.addCommand(cancelCommand);
		return form;
	}

	public final Displayable createHistoryView() {
		Form form = new Form("История сообщений");
		Vector messages = getChat().messages;
		for (int i = 0; i < messages.size(); i++) {
			ChatMessage m = (ChatMessage) messages.elementAt(i);
			form.append(m.stamp + " " + m.getText() + "\n");
		}
		form.addCommand(cancelCommand);
		return form;
	}

	public final Displayable createAddUserView() {
		return createGroupList("Добавить в группу", sendRequestCommand);
	}

	public final void onRenamed(String alias) {
		Packet p = newPacket(117);
		p.writeString(alias);
		PacketSender.send(p);
	}

	// the stranger joins the list in the group chosen, and is asked for authorization
	public final void requestAuthorization(int id) {
		type = origin.type = 1;
		setGroup(id);
		Packet p = newPacket(123);
		p.writeInt(id);
		PacketSender.send(p);
	}

	public final void moveToGroup(int groupId) {
		setGroup(groupId);
		Packet p = newPacket(121);
		p.writeInt(groupId);
		PacketSender.send(p);
	}

	// the groups hold the list's own entry, which a copy changes too
	private void setGroup(int id) {
		ChatContext store = getStore();
		ChatGroup group = store.findGroup(groupId);
		if (group != null) {
			group.members.removeContact(this);
		}
		groupId = origin.groupId = id;
		if ((group = store.findGroup(id)) != null) {
			group.members.addContact(origin);
		}
		store.selectContact(this);
	}

	// scope 1 also drops the message history
	public final void deleteItem(int id, byte scope) {
		getStore().removeMember(this);
		if (scope == 1 && chat != null) {
			chat.clearMessages();
		}
		Packet p = newPacket(113);
		p.writeByte(scope);
		PacketSender.send(p);
	}

	public final void renameItem(String alias) {
		name = origin.name = alias;
	}

	public final String getTitle() {
		return name;
	}

	// opens the chat
	public final void refresh() {
		account.setListener(getChat());
	}
}
