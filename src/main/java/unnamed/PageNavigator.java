/*
 * Keeps a static stack of pages in history and switches the visible page through Flags2.show.
 * Before each new page is shown, the page being left is pushed onto the stack, and back navigation
 * pops entries off it. showPage lays a page out on its first display and records the outgoing
 * page, or a fresh messenger entry when AppState.mode is 2; it then shows the new page and stores
 * its type in AppState.mode. popPage reverses this step. readPage decodes a binary page
 * description into a Message with items, images and a menu, reading length-prefixed data through
 * readByteArray, readBlock and readFullBlock, and the remaining methods build fixed pages and pass
 * them to showPage.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Static-only navigator; every method works on the shared history Vector and on static state held
 * in Flags2, AppState and Account.
 */
public final class PageNavigator {
    /**
     * Holds Message entries to return to: showPage appends to the end, and popPage reads either
     * the last entry or entry 0.
     */
    public static Vector history = new Vector();

    /**
     * Overwrites flags on whatever showPage just pushed, which is the page being left and not page
     * itself. lastElement throws NoSuchElementException if history is still empty after showPage.
     * popPage passes flags of a type-2 entry to Account.setCurrent, so for such an entry this
     * value decides the account restored.
     */
    public static void pushPageWithMode(Message page, byte mode) {
        showPage(page);
        ((Message) history.lastElement()).flags = mode;
    }

    public static void showPage(Message page) {
        // The laidOut guard keeps a page from being laid out again each time it is reshown.
        if (!page.laidOut) {
            ItemLayout.layoutElements(page);
        }
        // In messenger mode the outgoing screen has no stored page object, so a new type-2 Message
        // carrying the current account index is pushed; popPage uses it to reselect that account.
        // In any other mode Flags2.last is pushed only when enabled, so pages built with enabled
        // set to false are never returned to.
        switch (AppState.mode) {
            case 2:
                Message contactList = new Message("Messenger", (byte) 2, Account.getCurrentIndex());
                history.addElement(contactList);
                break;
            default:
                if (Flags2.last != null && Flags2.last.enabled) {
                    history.addElement(Flags2.last);
                }
                break;
        }
        // A type-2 page selects the account from its flags and is shown only when
        // Account.getState() returns 0. Otherwise nothing is displayed here, but AppState.mode
        // still becomes 2.
        switch (page.type) {
            case 2:
                Account.setCurrent(page.flags);
                if (Account.getState() == 0) {
                    Flags2.show(page);
                }
                break;
            default:
                Flags2.show(page);
                break;
        }
        // The next showPage or popPage reads this value to decide what kind of page is being left.
        AppState.mode = page.type;
    }

    // all == true returns to the first page and clears the history, otherwise goes back one page
    public static void popPage(boolean all) {
        // Example: with 3 entries and all false, index is 2, so entry 2 is shown and then removed,
        // leaving 2 entries. With all true, entry 0 is shown and the stack is emptied. An empty
        // history makes the whole call do nothing.
        int index = all ? 0 : history.size() - 1;
        if (history.size() > 0) {
            Message page = (Message) history.elementAt(index);
            // Saves a book page's scroll offset as decimal text, which restoreOrShowLibrary later
            // parses with Integer.parseInt. Requires Flags2.last to be non-null whenever history
            // is non-empty.
            if (Flags2.last.book) {
                byte[] data = ("" + Flags2.last.scrollY).getBytes();
                SettingsStore.write("B:POSITION", data);
            }
            switch (page.type) {
                // A messenger entry restores mode 2, reselects its account, refreshes the account
                // state and clears the lock. When the account is still connected, the switch exits
                // without calling Flags2.show.
                case 2:
                    AppState.mode = 2;
                    Account.setCurrent(page.flags);
                    Account.updateState();
                    Flags2.lock = false;
                    if (!Account.isDisconnected()) {
                        break;
                    }
                    page = Account.getCurrent().buildLoginForm();
                    // fall through: a logged-off account's own login form is shown like any page
                default:
                    if (!page.laidOut) {
                        ItemLayout.layoutElements(page);
                    }
                    Flags2.show(page);
                    break;
            }
            // Only the shown entry is removed on a single step back, while all wipes every entry
            // after entry 0 has been shown.
            if (all) {
                history.removeAllElements();
                return;
            } else {
                history.removeElementAt(index);
            }
        }
    }

    /**
     * Clears the search query and the lock and marks Flags2 ready again.
     */
    public static void resetState() {
        Flags2.query = "";
        Flags2.lock = false;
        Flags2.ready = true;
    }

    /**
     * Reads fields strictly in this order: UTF title, int color, byte enabled, byte book, int id
     * passed to bindById, then a short count of tagged items, a short count of image records and a
     * short count of menu sections. Truncated input makes DataInputStream throw, and the exception
     * reaches the caller. resetMode sets AppState.mode to 1 first, so a following showPage pushes
     * Flags2.last rather than a messenger entry.
     */
    public static Message readPage(byte[] data, boolean resetMode) throws Exception {
        if (resetMode) {
            AppState.mode = 1;
        }
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(buffer);
        Message page = new Message(in.readUTF());
        page.color = in.readInt();
        // Flags are stored as a byte, where only the value 1 means true.
        page.enabled = in.readByte() == 1;
        page.book = in.readByte() == 1;
        page.bindById(in.readInt());
        // The count is a signed short, so a stored value above 32767 reads as negative and the
        // loop adds no items.
        int itemCount = in.readShort();
        for (int i = 0; i < itemCount; i++) {
            // A one-byte tag selects the field layout that follows; a tag without a case adds no
            // item and consumes only the tag byte.
            int mode = in.readByte();
            switch (mode) {
                case 1: {
                    byte type = in.readByte();
                    // Java evaluates arguments left to right, so the first readUTF supplies the
                    // second constructor argument and the next readUTF the third.
                    HeaderItem headerInfo = new HeaderItem(type, in.readUTF(), in.readUTF());
                    // A length-prefixed block: a length of zero or below, or a read error, leaves
                    // extra null instead of throwing.
                    headerInfo.extra = readByteArray(in);
                    page.addItem(headerInfo);
                    break;
                }
                case 2: {
                    byte align = in.readByte();
                    int fontSize = in.readInt();
                    String text = in.readUTF();
                    byte maxLines = in.readByte();
                    byte lineCount = in.readByte();
                    page.addItem(new Label(align, fontSize, text, maxLines, lineCount));
                    break;
                }
                case 3: {
                    byte type = in.readByte();
                    int leftIcon = in.readInt();
                    int rightIcon = in.readInt();
                    String label = in.readUTF();
                    byte iconSize = in.readByte();
                    byte fontHeight = in.readByte();
                    ButtonItem buttonInfo = new ButtonItem(type, leftIcon, rightIcon, label, iconSize, fontHeight);
                    buttonInfo.extra = readByteArray(in);
                    page.addItem(buttonInfo);
                    break;
                }
                case 4: {
                    String hint = in.readUTF();
                    String text = in.readUTF();
                    short maxSize = in.readShort();
                    int constraints = in.readInt();
                    page.addItem(new FooterItem(hint, text, maxSize, constraints));
                    break;
                }
                case 5: {
                    String title = in.readUTF();
                    String value = in.readUTF();
                    TitleItem titleInfo = new TitleItem(title, value);
                    // The option count is one signed byte, so at most 127 options fit; a negative
                    // count makes the array allocation throw NegativeArraySizeException.
                    int optionCount = in.readByte();
                    String[] options = new String[optionCount];
                    for (int j = 0; j < optionCount; j++) {
                        options[j] = in.readUTF();
                    }
                    titleInfo.options = options;
                    page.addItem(titleInfo);
                    break;
                }
                case 6: {
                    String text = in.readUTF();
                    boolean checked = in.readByte() == 1;
                    page.addItem(new Checkbox(text, checked));
                    break;
                }
                case 7: {
                    byte align = in.readByte();
                    ImageItem iconInfo = new ImageItem(align);
                    iconInfo.extra = readByteArray(in);
                    int imageSize = in.readInt();
                    // Unlike extra, image bytes must be complete: readFullBlock throws
                    // EOFException on short data. Width and height are copied from the decoded
                    // Image.
                    byte[] imageData = readFullBlock(in, imageSize);
                    ByteArrayInputStream imageStream = new ByteArrayInputStream(imageData);
                    Image image = Image.createImage(imageStream);
                    imageStream.close();
                    iconInfo.picture = image;
                    iconInfo.width = image.getWidth();
                    iconInfo.height = image.getHeight();
                    page.addItem(iconInfo);
                    break;
                }
                case 8: {
                    byte align = in.readByte();
                    String title = in.readUTF();
                    CaptionItem sectionTitle = new CaptionItem(align, title);
                    sectionTitle.extra = readByteArray(in);
                    page.addItem(sectionTitle);
                    break;
                }
                case 10: {
                    // A separator carries no payload after its tag.
                    page.addItem(new SeparatorItem());
                    break;
                }
                case 11: {
                    short slot = in.readShort();
                    short max = in.readShort();
                    short current = in.readShort();
                    short selected = in.readShort();
                    String label = in.readUTF();
                    NumberRoller numberRoller = new NumberRoller(slot, max, current, selected, label);
                    page.addItem(numberRoller);
                    break;
                }
            }
        }

        // images attached afterwards to the items carrying the given id
        int imageCount = in.readShort();
        for (int i = 0; i < imageCount; i++) {
            // Each record has its own tag, and only tag 9 is decoded. It supplies a byte id and an
            // int-length image.
            int iconType = in.readByte();
            switch (iconType) {
                case 9: {
                    byte targetId = in.readByte();
                    int imageSize = in.readInt();
                    byte[] imageData = readFullBlock(in, imageSize);
                    ByteArrayInputStream imageStream = new ByteArrayInputStream(imageData);
                    Image image = Image.createImage(imageStream);
                    imageStream.close();
                    // Every element whose id equals targetId receives the same Image object; if
                    // none matches, the decoded image is dropped. Null elements are skipped.
                    for (int j = 0; j < page.elements.size(); j++) {
                        Item element = (Item) page.elements.elementAt(j);
                        if (element != null && element.id == targetId) {
                            element.image = image;
                        }
                    }
                    break;
                }
            }
        }
        // Every decoded page gets a fresh root menu, even when there are no sections, and
        // hasSections records whether any were read.
        Menu rootMenu = new Menu((byte) 5, "Дополнительно");
        rootMenu.init();
        int sectionCount = in.readShort();
        if (sectionCount > 0) {
            rootMenu.hasSections = true;
            for (int i = 0; i < sectionCount; i++) {
                // Each section is a UTF title followed by a length-prefixed data block, which may
                // be null.
                Menu section = new Menu(in.readUTF());
                section.data = readByteArray(in);
                rootMenu.addSection(section);
            }
        } else {
            rootMenu.hasSections = false;
        }
        page.menu = rootMenu;
        return page;
    }

    /**
     * Reads an int length followed by that many bytes. It returns null for a length of zero or
     * below and for any exception, so callers never see a read error. Input shorter than the
     * declared length yields a shorter array, with no error.
     */
    public static byte[] readByteArray(DataInputStream in) {
        try {
            int length = in.readInt();
            if (length <= 0) {
                return null;
            }
            return readBlock(in, length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies up to length bytes in chunks of at most 4096 and returns early with what it has when
     * the stream ends. For example, length 10000 uses a 4096-byte buffer and reads 4096, 4096,
     * then 1808 when each read fills its request; a length of 300 allocates only 300 bytes.
     */
    private static byte[] readBlock(DataInputStream in, int length) throws IOException {
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunkSize));
            if (n < 0) {
                break;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Wraps readBlock so that a negative length and a short read are both reported as
     * EOFException.
     */
    private static byte[] readFullBlock(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new EOFException();
        }
        byte[] data = readBlock(in, length);
        if (data.length < length) {
            throw new EOFException();
        }
        return data;
    }

    public static void showLoginForm() {
        // The number and password fields are prefilled only when a number above zero or a
        // non-empty password is stored, and the remember box starts checked only when a number is
        // saved.
        Message loginPage = new Message(new StringBuffer().append("Chatix! beta ").append(Config.version).toString());
        loginPage.addItem(new Label(Resources.get("yapp_number")));
        loginPage.addItem(new FooterItem(Resources.get("type_your_number"), Config.uin > 0 ? Integer.toString(Config.uin) : "", TextField.NUMERIC));
        loginPage.addItem(new Label(Resources.get("password")));
        loginPage.addItem(new FooterItem(Resources.get("type_your_password"), Config.password.length() > 0 ? Config.password : "", TextField.PASSWORD));
        loginPage.addItem(new Checkbox(Resources.get("remember"), Config.uin > 0));
        loginPage.addItem(new CaptionItem(Resources.get("connect"), new byte[]{1, 0, 99}));
        loginPage.addItem(new SeparatorItem());
        loginPage.addItem(new ButtonItem(Resources.get("register"), new byte[]{0, 6, -91}));
        loginPage.addItem(new ButtonItem(Resources.get("forget_password"), new byte[]{0, 14, 117}));
        loginPage.addItem(new ButtonItem(Resources.get("cant_login"), new byte[]{1, 0, 97}));
        // Item positions count from 0: index 5 is the CaptionItem after the checkbox and index 7
        // is the first ButtonItem. A saved number therefore preselects the caption; otherwise the
        // first button is preselected.
        loginPage.selectedIndex = Config.uin > 0 ? 5 : 7;
        showPage(loginPage);
        // Fonts.cache is released only after the form has been passed to showPage.
        if (Fonts.cache != null) {
            Fonts.cache = null;
        }
    }

    /**
     * enabled is false, so once the user leaves this page showPage does not push it and a later
     * back step skips it.
     */
    public static void showConnectionHelp() {
        Message message = new Message(Resources.get("cant_login"));
        message.enabled = false;
        message.addItem(new Label(Resources.get("Вероятно у Вас неправильно настроен GPRS. Эту проблему Вы сможете решить одним из следующих способов:\n\n1). Зайти на наш сайт www.chatix.example и в разделе \"Помощь\" ознакомиться с подробной инструкцией как правильно настроить Ваш телефон.\n\n2). Зайти в любой салон связи, где Вам помогут настроить GPRS-Internet.\n\n3). Обратиться к Вашему сотовому оператору с просьбой прислать настройки GPRS-Internet для Вашего телефона.\n\nПотратьте минуту своего времени, и Вам откроется мир Chatix! с более чем 20 развлекательными сервисами\n\nChatix! Общайся иначе! Знакомься быстрее!")));
        showPage(message);
    }

    /**
     * Same pattern as the connection help: an untitled page that is not pushed to history when
     * left.
     */
    public static void showUsageHelp() {
        Message message = new Message("");
        message.enabled = false;
        message.addItem(new Label("Как пользоваться:\n\nВ режиме контакт-листа:\n\nцентр джойстика – открыть диалог или закрыть\\открыть группу.\nджойстик вверх и вниз - перейти между пользователями или группами.\nджойстик влево и вправо - перейти между Chatix! Live, Аськой и М-Агентом.\n\n1 - переключить вид с группами <-> без групп.\n2 и 8 - перейти вверх <-> вниз к ближайшему прикрепленному пользователю.\n3 и 9 - перейти вверх <-> вниз к пользователю с непрочитанным сообщением.\n4 и 6 - перейти на 5 контактов вверх <-> вниз.\n5 - открыть последнее непрочитанное сообщение.\n7 – скрыть - открыть оффлайн контакты\n\nВ режиме общения:\n\nцентр джойстика – написать сообщение.\nджойстик вверх и вниз – листать историю сообщений по одной строке.\nджойстик влево и вправо - листать историю сообщений по пять строк.\n\n2 и 8 - перейти вверх <-> вниз к ближайшему прикрепленному пользователю, открыть его чат.\n3 и 9 - перейти вверх <-> вниз к пользователю с непрочитанным сообщением, открыть его чат.\n5 - цитировать текущее сообщение.\n\nВажно:\n\nЧтобы войти в Аську или М-Агент, введите номер и пароль Аськи или логин и пароль М-Агента."));
        showPage(message);
    }

    /**
     * Acts only while Flags2.root is null. A page saved under "B:WEBPAGE" is decoded without
     * changing AppState.mode, laid out, given the saved scroll offset, then stored in Flags2.root
     * and shown. A decode failure prints the stack trace, shows nothing and leaves root null.
     * Without saved data, a placeholder page is shown but not stored in root, so the next call
     * checks again.
     */
    public static void restoreOrShowLibrary() {
        if (Flags2.root == null) {
            byte[] data = SettingsStore.read("B:WEBPAGE");
            if (data != null) {
                try {
                    Message library;
                    // Layout runs before scrollY is set and before showPage, so showPage's laidOut
                    // check skips it.
                    ItemLayout.layoutElements(library = PageNavigator.readPage(data, false));
                    data = SettingsStore.read("B:POSITION");
                    // With no saved position, data is null and new String(data) throws
                    // NullPointerException. That exception, like a non-numeric value, is caught
                    // here and leaves scrollY as decoded.
                    try {
                        library.scrollY = Integer.parseInt(new String(data));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Flags2.root = library;
                    PageNavigator.showPage(Flags2.root);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Message library = new Message("Библиотека");
                library.enabled = false;
                library.addItem(new Label("Выберете часть книги для чтения и она станет доступна для чтения в \"Offline\" без подключения, или доступа к сети."));
                showPage(library);
            }
        }
    }

    /**
     * Each setting is a Label or TitleItem followed by a CaptionItem carrying its own byte array.
     * Font size 0, 3 and 6 map to small, middle and large; any other value keeps the "small" text
     * set before the switch.
     */
    public static void showPreferences() {
        Message page = new Message(Resources.get("preferences"));
        page.enabled = false;
        String fontSizeLabel = Resources.get("small");
        switch (FontUtils.fontSize) {
            case 0:
                fontSizeLabel = Resources.get("small");
                break;
            case 3:
                fontSizeLabel = Resources.get("middle");
                break;
            case 6:
                fontSizeLabel = Resources.get("large");
                break;
        }
        page.addItem(new Label(new StringBuffer().append(Resources.get("font")).append(":").toString()));
        TitleItem fontOption = new TitleItem(Resources.get("font"), fontSizeLabel);
        fontOption.options = new String[]{Resources.get("small"), Resources.get("middle"), Resources.get("large")};
        page.addItem(fontOption);
        page.addItem(new CaptionItem(Resources.get("change"), new byte[]{1, 0, 40}));
        page.addItem(new Label(new StringBuffer().append(Resources.get("light_control")).append(": ").append(Flags.lightControl ? Resources.get("on") : Resources.get("off")).toString()));
        page.addItem(new CaptionItem(Resources.get("change"), new byte[]{1, 0, 41}));
        page.addItem(new Label(Resources.get("brightness_tip")));
        // Shows the current brightness with a percent sign; the choices run from 0% to 100% in
        // steps of 10.
        TitleItem brightnessOption = new TitleItem(Resources.get("brightness"), new StringBuffer().append(Integer.toString(Flags.getBrightness())).append("%").toString());
        brightnessOption.options = new String[]{"0%", "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%"};
        page.addItem(brightnessOption);
        page.addItem(new CaptionItem(Resources.get("change"), new byte[]{1, 0, 42}));
        page.addItem(new Label("Вы можете включить, либо выключить звук, который играет при получении сообщения и удачном входе в Chatix!"));
        page.addItem(new Label(new StringBuffer().append("Звук: ").append(Config.soundOn ? "Включен" : "Выключен").toString()));
        page.addItem(new CaptionItem(Resources.get("change"), new byte[]{1, 0, 50}));
        page.addItem(new Label(new StringBuffer().append("Вибрация: ").append(Config.vibrationOn ? "Включена" : "Выключена").toString()));
        page.addItem(new CaptionItem(Resources.get("change"), new byte[]{1, 0, 49}));
        page.addItem(new Label("Настройки Messenger'а"));
        page.addItem(new Label(new StringBuffer().append("Скрывать offline контакты: ").append(Account.isHideOffline() ? "Включено" : "Выключено").toString()));
        page.addItem(new CaptionItem(Resources.get("change"), new byte[]{1, 0, 55}));
        Account currentAccount = Account.getCurrent();
        ChatContext chat = currentAccount.handler;
        // The group option is only offered when the current account has a handler. Its type
        // indexes Config.accountNames.
        if (chat != null) {
            // The label asks whether groups are hidden, so hasGroups() returning true is shown as
            // "Выключено" and false as "Включено".
            page.addItem(new Label(new StringBuffer().append("Не отображать группы в текущем мессенджере (").append(Config.accountNames[currentAccount.type]).append("): ").append(chat.hasGroups() ? "Выключено" : "Включено").toString()));
            page.addItem(new CaptionItem(Resources.get("change"), new byte[]{1, 0, 56}));
        }
        showPage(page);
    }
}
