/*
 * Holds one message: its type, flags and text, a Vector of display items, and its scroll,
 * selection and layout state. Items are added through addItem or bindById, and the layout code
 * later positions them and fills in contentHeight and laidOut.
 */
package unnamed;

import java.util.Vector;

public final class Message {

    // Список элементов
    public Vector elements;

    // Тип сообщения
    public final byte type;

    public byte flags = 0;

    public boolean enabled = true;

    public boolean book = false;

    // Общие кнопки, подключаемые к сообщению по идентификатору
    public static ButtonItem[] sharedEntries = null;

    public Menu menu = null;
    public int scrollY = 0;
    public int contentHeight = 0;

    public int selectedIndex = -1;
    public int contentWidth;
    public String text = null;
    public int color = AppState.defaultColor;

    // Флаг, обозначающий, что элементы для данного
    // сообщения были расставлены

    public boolean laidOut = false;

    public Message(String text) {
        // Creates a message with type 1 and flags 0.
        this(text, (byte) 1, (byte) 0);
    }

    public Message(String text, byte type, byte flags) {
        // The usable width is the screen width minus 4 pixels of margin and minus the scroll bar.
        // For example, 240 - 4 - 6 = 230. It is computed once, here in the constructor.
        contentWidth = Config.screenWidth - 4 - Fonts.scrollBar.getWidth();

        this.elements = new Vector();

        this.text = text;

        this.type = type;

        this.flags = flags;
    }

    public final void addItem(Item item) {
        elements.addElement(item);
    }

    /**
     * Appends every shared button whose id equals itemId, so duplicate ids add several buttons.
     * Any match also selects index 0. An id of 0 or an unset shared list adds nothing.
     */
    public final void bindById(int itemId) {
        if (sharedEntries != null && itemId != 0) {
            for (int i = 0; i < sharedEntries.length; i++) {
                if (sharedEntries[i].id == itemId) {
                    selectedIndex = 0;
                    addItem(sharedEntries[i]);
                }
            }
        }
    }

    public final String toString() {
        return "[" + type + "] " + text;
    }
}
