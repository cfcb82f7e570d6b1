/*
 * Holds per-messenger account state, built lazily into a static array whose index is also the
 * account type. A static current index picks the active account, and stepping it pushes that
 * account's login form. Login sends packet 101, an empty auth reply requests groups with packet
 * 103, and initHandler then builds the contact handler. A single static state byte (0, 1 or 2) is
 * shared by all accounts and is changed by updateState, initHandler, onDisconnect and setListener.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class Account {
	
	public ChatContext handler;
	private static final Account[] accounts = new Account[Config.accountCount];
	/**
	 * If the constructor throws, the slot stays null, this returns null and the next call tries
	 * again.
	 */
	public static Account getAccount(byte index) {
		if (accounts[index] == null) {
			try {
				accounts[index] = new Account(index);
			} catch (Exception e) {
			}
		}
		return accounts[index];
	}
	public static int count() {
		return accounts.length;
	}
	private static byte currentIndex = 0;
	public static byte getCurrentIndex() {
		return currentIndex;
	}
	public static Account getCurrent() {
		return getAccount(currentIndex);
	}
	public static ChatContext getCurrentHandler() {
		return getAccount(currentIndex).handler;
	}
	public static synchronized void previous() {
		byte old = currentIndex;
		// Wraps from the first account to the last: with 3 accounts, index 0 becomes 3, then 2.
		if (currentIndex <= 0) {
			currentIndex = (byte) accounts.length;
		}
		currentIndex--;
		// With a single account the index does not change, so no login form is pushed.
		if (old != currentIndex) {
			Message login = getCurrent().buildLoginForm();
			PageNavigator.pushPageWithMode(login, old);
		}
	}
	public static synchronized void next() {
		byte old = currentIndex;
		currentIndex++;
		// With 3 accounts, index 2 becomes 3 and wraps to 0.
		if (currentIndex >= accounts.length) {
			currentIndex = 0;
		}
		if (old != currentIndex) {
			Message login = getCurrent().buildLoginForm();
			PageNavigator.pushPageWithMode(login, old);
		}
	}
	public static synchronized void setCurrent(int index) {
		// An out-of-range index is ignored, and unlike next and previous no login form is pushed.
		if (index >= 0 && index < accounts.length) {
			currentIndex = (byte) index;
		}
	}
	
	// 0 - не подключен, 1 - подключен, 2 - есть слушатель
	private static byte state = 0;
	
	public static void updateState() {
		// Index 0 always yields 1, even over a listener state of 2.
		if (currentIndex > 0 && Account.getCurrentHandler() == null) {
			state = 0;
		} else {
			state = 1;
		}
	}
	
	public final byte type;
	public String nickname;
	
    private Image[] statusIcons;
    private final Image[] groupIcons;
    public Image messageImage;
	public final short iconHeight, iconWidth;
    
	private static final Image placeholderImage = Image.createImage(16, 16);
	
	private Account(byte type) {
		this.type = type;
		// Account type 0 starts with status 1 and every other type starts with status 0.
		status = type == 0 ? (byte) 1 : (byte) 0;
		
		// инициализация иконок групп
		groupIcons = new Image[3];
		for (int i = 0; i < 3; i++) {
			try {
				groupIcons[i] = Image.createImage("/messager/" +
						Config.iconDirs[type] + "/groups/" + i + ".png");
			} catch (Exception e) {
				// For other types, a missing icon is copied from account 0, which is built here if
				// needed. For type 0 it stays null.
				if (type != 0) {
					groupIcons[i] = getAccount((byte) 0).groupIcons[i];
				}
			}
		}
		
		//обобщенная загрузка иконок статусов
		int qty = 0;
		Image[] temp = new Image[15];
		try {
			// Loads numbered icons until the first missing one, for example files 0 to 6 give qty
			// 7, up to a limit of 15.
			for (int i = 0; i < temp.length; i++) {
				temp[i] = Image.createImage("/messager/" + Config.iconDirs[type] + "/status/" + i + ".png");
				qty++;
			}
		} catch (Exception e) {
		}
		
		// With no icons and type 0, statusIcons stays null and the icon size below throws, so
		// getAccount returns null for it.
		if (qty == 0) {
			if (type != 0) {
				// Shares account 0's array itself rather than a copy.
				statusIcons = getAccount((byte) 0).statusIcons;
			}
		} else {
			statusIcons = new Image[qty];
			System.arraycopy(temp, 0, statusIcons, 0, qty);
		}
		
		try {
			messageImage = Image.createImage("/messager/" +
					Config.iconDirs[type] + "/message.png");
		} catch (Exception e) {
			// Falls back to the shared icon, which is null if its own load failed.
			messageImage = messageIcon;
		}
		
		// Every icon size comes from the first status icon.
		iconWidth = (short) statusIcons[0].getWidth();
		iconHeight = (short) statusIcons[0].getHeight();
	}
	
	public final Packet newPacket(short id) {
		Packet packet = new Packet(id);
		// Every packet starts with the account type right after its id.
		packet.writeByte(type);
		return packet;
	}
	
	public final void sendLogin(String uin, String password) {
		Packet packet = newPacket((short) 101);
		packet.writeString(uin);
		packet.writeString(password);
		PacketSender.send(packet);
	}
	
	public final void readAuthResponse(DataInputStream dis) throws IOException {
		String response = dis.readUTF();
		// An empty reply means success, and any other text is shown as the error.
		if (response.equals("")) {
			if (type != 0) {
				requestGroups();
			}
		} else {
			Flags2.waiting = false;
			if ((response.indexOf("Неправильный ") >= 0 ||
					response.indexOf("Не правильный") >= 0) &&
					response.indexOf("пароль") >= 0) {
				// A reply about a wrong password clears the stored password by writing empty
				// bytes.
				SettingsStore.write("M:MESSENGER" + type + "-PWD", "".getBytes());
			}
			AppState.showAlert("Ошибка!", response);
		}
	}
	
	private void requestGroups() {
		Packet packet = newPacket((short) 103);
		PacketSender.send(packet);
	}
	
	public final void initHandler(DataInputStream dis) {
		try {
			short noGroups = SettingsStore.readShort("S:MESSENGER" + type + "-NOGROUPS");
			// A stored NOGROUPS value above 0 selects the flat handler. Any exception leaves the
			// old handler in place.
			if (noGroups > 0) {handler = new ChatBase(this, dis);}
			else {handler = new GroupList(this, dis);}
		} catch (Exception e) {
		}
		
		// Moves state only from 0 to 1, so a listener state of 2 is kept.
		if (state == 0) {
			state = 1;
		}
		
		Flags2.waiting = false;
	}
	
	public static void initHandlerFor(byte type, DataInputStream dis) {
		Account account = getAccount(type);
		account.initHandler(dis);
	}
	
	public final void onDisconnect(DataInputStream dis) throws IOException {
		//Если ошибка по сети, то пишем ее
		String s = null;
		if (dis.available() > 0) {
			s = dis.readUTF();
		}
		status = 0;
		// When an error text was sent, the alert is shown and the shared state is left as it was.
		// Only a silent disconnect sets state to 0.
		if(s != null) {
			AppState.showAlert("Ошибка",
					"Потеряно соединение с сервером " + Config.accountNames[type] + ": " + s);
			return;
		}
		
		state = 0;
	}
	
	/**
	 * Read once, when the class loads.
	 */
	private static boolean hideOffline = SettingsStore.readShort("S:MESSENGER-HIDEOFFLINE") > 0;
	public byte status;
	
	public final void sendStatus(byte status) {
		Packet packet = newPacket((short) 107);
		packet.writeByte(status);
		PacketSender.send(packet);
	}
	
	public final void readStatus(DataInputStream dis) throws IOException {
		status = dis.readByte();
	}
	
	public final void toggleHandler() {
		try {
			if (handler instanceof ChatRoster) {
				// A ChatRoster keeps the handler it wraps in source, so toggling unwraps it.
				handler = ((ChatRoster) handler).source;
			} else {
				if (handler.hasGroups()) {
					handler = new ChatRoster((GroupList) handler);
				} else {
					handler = new ChatRoster((ChatBase) handler);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public final void toggleGroups() {
		try {
			if (handler == null || !handler.isReady()) {
				return;
			}
			if (handler.hasGroups()) {
				// Switches between the grouped and flat views and then restarts the new handler.
				handler = handler.enableNoGroups();
			} else {
				handler = handler.disableNoGroups();
			}
			handler.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final ContactList contacts = new ContactList(8, false);
	
	public final void addContact(ContactMenu contact) {
		contacts.addContact(contact);
	}
	public final void removeContact(ContactMenu contact) {
		int index = contacts.indexOfContact(contact);
		if (index >= 0) {
			// Removing a contact at or before the selection moves the selection back one place,
			// except at index 0. For example, with selectedPos 3, removing index 1 gives 2.
			if (index <= selectedPos && index != 0) {
				selectedPos--;
			}
			contacts.removeElementAt(index);
		}
	}
	
	private int selectedPos;
	
	public final void cycleContact(boolean prev) {
		if(handler == null || contacts.size() <= 0) return;
		ContactMenu current = handler.getCurrentContact();
		int i = contacts.indexOfContact(current);
		// When the current contact is not in the list, the first contact is chosen instead of
		// stepping.
		if(i < 0) {
			i = 0;
		} else {
            if (prev) {
                if (i <= 0) {
                    // Wraps backward, so with 4 contacts index 0 goes to 3.
                    i = contacts.size();
                }
                i--;
            } else {
                i++;
                if (i >= contacts.size()) {
                    i = 0;
                }
            }
		}
		ContactMenu newContact = (ContactMenu) contacts.elementAt(i);
		handler.selectContact(newContact);
	}
	
	public final boolean hasContact(ContactMenu contact) {
		return contacts.contains(contact);
	}
	
	public final Image getStatusIcon(int index) {
		try {
			// An out-of-range or null array gives a blank 16x16 placeholder image.
			return statusIcons[index];
		} catch (Exception e) {
			return placeholderImage;
		}
	}
	public final Image getGroupIcon(int index) {
		return groupIcons[index];
	}
	
	public static boolean isHideOffline() {
		return hideOffline;
	}
	
	private static void setHideOffline(boolean b) {
		hideOffline = b;
		SettingsStore.writeShort("S:MESSENGER-HIDEOFFLINE", b ? (short) 1 : (short) 0);
	}
	
	public final void toggleHideOffline() {
		setHideOffline(!Account.isHideOffline());
		if(Account.isHideOffline() && handler != null) {
			handler.applyHideOffline();
		}
	}
	
	public static Image getMessageIcon() {
		return messageIcon;
	}
	
	public static boolean isDisconnected() {
		return state == 0;
	}
	
	public static byte getState() {
		return state;
	}
	
	public ChatController listener;

	private static Image messageIcon;
	static {
		try {
			messageIcon = Image.createImage("/messager/message.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void setListener(ChatController listener) {
		this.listener = listener;
		// Setting a listener sets the shared state to 2, and clearing it sets the state back to 1.
		state = listener == null ? (byte) 1 : (byte) 2;
	}

	private boolean usesUin() {
		return type == 0 || type == 1;
	}
	
	private String getLoginHint() {
		String hint = "";
		// Type 2 asks for an e-mail address, and every other type asks for a UIN.
		switch (type) {
		case 2:
			hint = "Ваш e-mail";
			break;
		default:
			hint = "здесь свой UIN";
			break;
		}
		return "Введите " + hint;
	}
	
	public final boolean isConnected() {
		return handler != null && handler.isOnline();
	}
	
	public final Message buildLoginForm() {
		updateState();
		Message form = new Message(Config.accountNames[type], (byte) 2, type);
		// Input items are added only in state 0, so in any other state the form has a title but no
		// items.
		switch(state) {
			case 0: {
				byte[] uinData = SettingsStore.read("M:MESSENGER" + type + "-UIN");
				byte[] pwdData = SettingsStore.read("M:MESSENGER" + type + "-PWD");
				String uinStr = uinData == null ? "" : new String(uinData);
				String pwdStr = pwdData == null ? "" : new String(pwdData);
				form.selectedIndex = 1;
				
				Label title = new Label("Введите ваш номер");
				form.addItem(title);
				// Account types 0 and 1 take numeric input only.
				FooterItem uin = new FooterItem(getLoginHint(), uinStr, usesUin() ? TextField.NUMERIC : TextField.NON_PREDICTIVE);
				form.addItem(uin);
				title = new Label("Ваш пароль");
				form.addItem(title);
				FooterItem pwd = new FooterItem("Введите здесь свой пароль", pwdStr, TextField.PASSWORD);
				form.addItem(pwd);
				Checkbox c = new Checkbox("Запомнить", false);
				form.addItem(c);
				// The last byte, 101, is the same id that sendLogin uses for its packet.
				CaptionItem btn = new CaptionItem("Подключиться", new byte[]{1, 0, 101});
				form.addItem(btn);
				break;
			}
		}
		return form;
	}
	
	public static String[] getStatusNames() {
		return ChatUser.statusNames;
	}
	
	public static String getTitle() {
		try {
			Account current = getCurrent();
			String accountName = Config.accountNames[current.type];
			if (current.nickname == null || current.nickname.length() == 0) {
				return accountName;
			}
			return accountName + " - " + current.nickname;
		} catch (Exception e) {
			
		}
		return "Messenger";
	}
	
}
