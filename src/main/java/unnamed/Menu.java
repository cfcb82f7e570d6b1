package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A menu entry and, when it has items, a menu. Fire on an entry opens its items, runs its action
 * bytes (data) or hands its byte id to the current contact's handleMenuAction.
 */
public final class Menu {
	private final byte id;
	private final String title;
	public byte[] data;

	// the page's own sections come first, a line parts them from the standard entries
	public boolean hasSections;
	private int sections;

	private final Vector items = new Vector();
	// the entry chosen, 0 when the menu is opened
	int index;

	public Menu(byte id, String title) {
		this.id = id;
		this.title = title;
	}

	public Menu(String title) {
		this((byte) 0, title);
	}

	public Menu(String title, byte[] data) {
		this((byte) 0, title);
		this.data = data;
	}

	public void addItem(Menu item) {
		items.addElement(item);
	}

	public void addSection(Menu section) {
		items.insertElementAt(section, sections++);
	}

	// Стандартные пункты меню страницы
	public void init() {
		addItem(ContactMenu.mainMenu);
		addItem(new Menu("Библиотека", new byte[]{1, 0, 60}));
		addItem(new Menu(Resources.get("preferences"), new byte[]{1, 0, 61}));
		addItem(new Menu("Помощь", new byte[]{1, 0, 62}));
		addItem(new Menu("Свернуть", new byte[]{1, 0, 63}));
		addItem(new Menu("Выход", new byte[]{1, 0, 64}));
	}

	// Рисует меню над нижней панелью: заголовок, затем пункты, выбранный инверсно
	public static void paint(Graphics g, Menu menu, int x, int y) {
		if (menu == null) {
			return;
		}
		int n = menu.items.size(), rh = FontUtils.getLineHeight() + 2;
		int rows = Math.max(1, Math.min(n, Flags2.getViewHeight() / rh - 1));
		int w = FontUtils.stringWidth(menu.title, FontUtils.getFont()) + 8;
		for (int i = 0; i < n; i++) {
			w = Math.max(w, FontUtils.stringWidth(((Menu) menu.items.elementAt(i)).title + " >", FontUtils.getFont()) + 8);
		}
		w = Math.min(w, Config.screenWidth - x);
		int h = (rows + 1) * rh;
		y += Config.screenHeight - Fonts.footerFont.getHeight() - h;
		int first = Math.max(0, menu.index - rows + 1);
		g.setColor(AppState.backgroundColor);
		g.fillRect(x, y, w, h);
		g.setColor(AppState.defaultColor);
		g.drawRect(x, y, w - 1, h - 1);
		FontUtils.drawString(g, x + 4, y + 1, menu.title);
		g.drawLine(x, y + rh - 1, x + w - 1, y + rh - 1);
		for (int i = first; i < n && i < first + rows; i++) {
			Menu item = (Menu) menu.items.elementAt(i);
			int ry = y + (i - first + 1) * rh;
			if (i == menu.index) {
				g.fillRect(x + 1, ry, w - 2, rh);
				g.setColor(AppState.backgroundColor);
			}
			FontUtils.drawString(g, x + 4, ry + 1, item.items.size() > 0 ? item.title + " >" : item.title);
			g.setColor(AppState.defaultColor);
			if (menu.hasSections && i == menu.sections - 1) {
				g.drawLine(x, ry + rh - 1, x + w - 1, ry + rh - 1);
			}
		}
	}

	// Keys of AppState.activeMenu while Flags2.menuOpen; the right soft key closes it.
	public static void handleKey(int keyCode, int gameAction) {
		Menu menu = AppState.activeMenu;
		// KeyHandler hands keys here also while no menu is open: those are dropped
		if (!Flags2.menuOpen) {
			return;
		}
		int n = menu == null ? 0 : menu.items.size();
		if (keyCode == Config.softRightKey || n == 0) {
			Flags2.menuOpen = false;
		} else if (keyCode == Config.softLeftKey || gameAction == Canvas.FIRE) {
			Menu item = (Menu) menu.items.elementAt(menu.index);
			if (item.items.size() > 0) {
				item.index = 0;
				AppState.activeMenu = item;
			} else {
				Flags2.menuOpen = false;
				if (item.data != null) {
					Flags2.runAction(item.data);
				} else {
					Account.getCurrentHandler().getCurrentContact().handleMenuAction(item.id);
				}
			}
		} else if (gameAction == Canvas.UP) {
			menu.index = (menu.index + n - 1) % n;
		} else if (gameAction == Canvas.DOWN) {
			menu.index = (menu.index + 1) % n;
		}
		KeyHandler.redrawPending = true;
	}
}
