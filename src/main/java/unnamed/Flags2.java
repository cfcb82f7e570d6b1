package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.Yapp;

/**
 * The page browser (mode 1): the page shown, its keys and the action bytes of its items and
 * menus. The focus is the page's selectedIndex and the scroll its scrollY, so a page taken back
 * from the history keeps both.
 */
public final class Flags2 {
	// last - страница на экране, root - библиотека, пока она на экране
	public static Message last, root;
	public static boolean waiting, menuOpen, hidden, editing, cursor, lock, ready;

	// последний запрошенный адрес
	public static String query = "";

	public static void show(Message page) {
		if (page != root) {
			root = null;
		}
		last = page;
		int n = page.selectedIndex;
		if (n >= page.elements.size() || n >= 0 && !((Item) page.elements.elementAt(n)).selectable) {
			page.selectedIndex = -1;
		}
		// Without a given focus the first selectable item in view takes it; a kept scroll
		// (the library's) stays where it was.
		int h = getViewHeight();
		for (int i = 0; page.selectedIndex < 0 && i < page.elements.size(); i++) {
			Item e = (Item) page.elements.elementAt(i);
			if (e.selectable && e.y >= page.scrollY && e.y + e.height <= page.scrollY + h) {
				page.selectedIndex = i;
			}
		}
		keepInView(page);
		lock = false;
		waiting = false;
		menuOpen = false;
		KeyHandler.redrawPending = true;
	}

	// Scrolls the focused item into view and keeps the scroll inside the page.
	private static void keepInView(Message page) {
		int h = getViewHeight();
		if (page.selectedIndex >= 0 && page.selectedIndex < page.elements.size()) {
			Item e = (Item) page.elements.elementAt(page.selectedIndex);
			if (e.y + e.height + 2 > page.scrollY + h) {
				page.scrollY = e.y + e.height + 2 - h;
			}
			if (e.y - 2 < page.scrollY) {
				page.scrollY = e.y - 2;
			}
		}
		page.scrollY = Math.max(0, Math.min(page.scrollY, page.contentHeight - h));
	}

	// Height between the header and the footer
	public static int getViewHeight() {
		return Config.screenHeight - Fonts.headerFont.getHeight() - Fonts.footerFont.getHeight();
	}

	public static void paint(Graphics g) {
		int top = Fonts.headerFont.getHeight(), h = getViewHeight();
		g.setColor(AppState.backgroundColor);
		g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
		Message page = last;
		if (page == null) {
			return;
		}
		g.setClip(0, top, Config.screenWidth, h);
		g.translate(0, top - page.scrollY);
		try {
			for (int i = 0; i < page.elements.size(); i++) {
				Item e = (Item) page.elements.elementAt(i);
				if (e.y + e.height >= page.scrollY && e.y <= page.scrollY + h) {
					g.setColor(page.color);
					if (i == page.selectedIndex) {
						e.paintFramed(g);
					} else {
						e.paint(g);
					}
				}
			}
		} finally {
			g.translate(0, page.scrollY - top);
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		}
		drawScrollBar(g, page.contentHeight, page.scrollY);
	}

	// Полоса прокрутки справа между шапкой и подвалом; offset - пикселей выше видимой части
	public static void drawScrollBar(Graphics g, int total, int offset) {
		int h = getViewHeight();
		if (total > h) {
			int w = Fonts.scrollBar.getWidth(), x = Config.screenWidth - w, top = Fonts.headerFont.getHeight();
			g.setColor(0xDDDDDD);
			g.fillRect(x, top, w, h);
			g.setColor(AppState.defaultColor);
			g.fillRect(x, top + offset * h / total, w, Math.max(2, h * h / total));
		}
	}

	public static void handleKey(int keyCode, int gameAction) {
		try {
			Message page = last;
			if (menuOpen) {
				Menu.handleKey(keyCode, gameAction);
			} else if (keyCode == Config.softLeftKey) {
				Menu menu = page == null ? null : page.menu;
				if (menu == null) {
					menu = new Menu((byte) 5, "Дополнительно");
					menu.init();
				}
				menu.index = 0;
				AppState.activeMenu = menu;
				menuOpen = true;
			} else if (keyCode == Config.softRightKey) {
				// as KeyHandler does: a type 2 entry sets mode 2 again
				if (PageNavigator.history.size() > 0) {
					AppState.mode = 1;
				}
				PageNavigator.popPage(false);
			} else if (page != null) {
				int i = page.selectedIndex;
				Item f = i >= 0 && i < page.elements.size() ? (Item) page.elements.elementAt(i) : null;
				if (keyCode == '4' || keyCode == '6' || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
					if (f != null && f.focusable) {
						f.handleKey(keyCode, gameAction);
					}
				} else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
					move(page, gameAction == Canvas.DOWN);
				} else if (gameAction == Canvas.FIRE && f != null) {
					if (f instanceof FooterItem) {
						Yapp.display.setCurrent(new EditBox((FooterItem) f));
					} else if (f instanceof Checkbox) {
						((Checkbox) f).checked = !((Checkbox) f).checked;
					} else if (f instanceof TitleItem) {
						f.handleKey(0, Canvas.RIGHT);
					} else if (f instanceof NumberRoller) {
						NumberRoller r = (NumberRoller) f;
						NumberRoller.sendTemplate(r.label, r.current, (short) 2);
					} else if (f.extra != null) {
						run(f.extra, true);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		KeyHandler.redrawPending = true;
	}

	/**
	 * Moves the focus to the next selectable item when it is in reach (within half a view),
	 * otherwise scrolls half a view; a focus scrolled out of view is dropped.
	 */
	private static void move(Message page, boolean down) {
		Vector v = page.elements;
		int h = getViewHeight(), step = h / 2, d = down ? 1 : -1, top = page.scrollY, i = page.selectedIndex;
		for (int j = i < 0 ? (down ? 0 : v.size() - 1) : i + d; j >= 0 && j < v.size(); j += d) {
			Item e = (Item) v.elementAt(j);
			// without a focus only items from the view on count
			if (e.selectable && (i >= 0 || (down ? e.y >= top : e.y < top + h))) {
				int shown = Math.min(e.height, h);
				if (down ? e.y + shown <= top + h + step : e.y + e.height - shown >= top - step) {
					page.selectedIndex = j;
					keepInView(page);
					return;
				}
				break;
			}
		}
		page.scrollY = Math.max(0, Math.min(top + d * step, page.contentHeight - h));
		if (i >= 0) {
			Item e = (Item) v.elementAt(i);
			if (e.y + e.height <= page.scrollY || e.y >= page.scrollY + h) {
				page.selectedIndex = -1;
			}
		}
	}

	// Action bytes of a menu entry
	public static void runAction(byte[] data) {
		run(data, false);
	}

	/**
	 * {0, hi, lo, query..} asks for page hi<<8|lo; fired by an item (form) the page's fields
	 * follow the query as &index=value. {1, hi, lo} runs a local command.
	 */
	private static void run(byte[] data, boolean form) {
		try {
			int command = (data[1] & 0xFF) << 8 | data[2] & 0xFF;
			if (data[0] == 0) {
				StringBuffer sb = new StringBuffer(new String(data, 3, data.length - 3, "UTF-8"));
				for (int i = 0; form && i < last.elements.size(); i++) {
					Object e = last.elements.elementAt(i);
					String s = e instanceof FooterItem ? ((FooterItem) e).text
							: e instanceof Checkbox ? (((Checkbox) e).checked ? "1" : "0")
							: e instanceof TitleItem ? Integer.toString(((TitleItem) e).chosen) : null;
					if (s != null) {
						sb.append('&').append(i).append('=').append(PacketSender.encode(s));
					}
				}
				Packet packet = new Packet((short) 1);
				packet.writeShort(command);
				packet.writeString(query = sb.toString());
				PacketSender.send(packet);
				waiting = true;
				lock = true;
				return;
			}
			Message old = last;
			switch (command) {
				case 99:
				case 101:
					login(command == 99);
					return;
				case 97:
					PageNavigator.showConnectionHelp();
					return;
				case 60:
					PageNavigator.restoreOrShowLibrary();
					return;
				case 61:
					PageNavigator.showPreferences();
					return;
				case 62:
					PageNavigator.showUsageHelp();
					return;
				case 63:
					Yapp.setMinimized(true);
					return;
				case 64:
					Yapp.yapp.destroy();
					return;
				case 102:
					// account 0 has its list only after the login: before it KeyHandler would drop every key
					if (Account.getCurrentIndex() > 0 || Account.getCurrentHandler() != null) {
						PageNavigator.showPage(Account.getCurrent().buildLoginForm());
					}
					return;
				case 40:
					// small, middle, large - 0, 3, 6; the pages kept are laid out again
					FontUtils.fontSize = ((TitleItem) find(TitleItem.class, 0)).chosen * 3;
					SettingsStore.writeShort("S:FONT-SIZE", (short) FontUtils.fontSize);
					Fonts.restore();
					for (int i = 0; i < PageNavigator.history.size(); i++) {
						((Message) PageNavigator.history.elementAt(i)).laidOut = false;
					}
					break;
				case 41:
					Flags.lightControl = !Flags.lightControl;
					SettingsStore.writeShort("S:LIGHT-CONTROL", (short) (Flags.lightControl ? 1 : 0));
					break;
				case 42:
					Flags.brightness = ((TitleItem) find(TitleItem.class, 1)).chosen * 10;
					break;
				case 50:
					Config.soundOn = !Config.soundOn;
					SettingsStore.writeShort("S:SOUND", (short) (Config.soundOn ? 1 : 0));
					break;
				case 49:
					Config.vibrationOn = !Config.vibrationOn;
					SettingsStore.writeShort("S:VIBRO", (short) (Config.vibrationOn ? 1 : 0));
					break;
				case 55:
					Account.getCurrent().toggleHideOffline();
					break;
				case 56:
					Account.getCurrent().toggleGroups();
					break;
				default:
					return;
			}
			// the preferences again, at the same place
			PageNavigator.showPreferences();
			last.scrollY = old.scrollY;
			last.selectedIndex = old.selectedIndex;
			keepInView(last);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 99 - вход в Yapp (аккаунт 0), 101 - вход в текущий мессенджер
	private static void login(boolean yapp) {
		String uin = ((FooterItem) find(FooterItem.class, 0)).text;
		String pwd = ((FooterItem) find(FooterItem.class, 1)).text;
		boolean keep = ((Checkbox) find(Checkbox.class, 0)).checked;
		Account account = yapp ? Account.getAccount((byte) 0) : Account.getCurrent();
		String key = yapp ? "M:YAPP-" : "M:MESSENGER" + account.type + "-";
		if (yapp) {
			Config.uin = uin.length() > 0 ? Integer.parseInt(uin) : 0;
			Config.password = pwd;
		}
		// unticked, the Yapp login forgets the saved one
		if (yapp || keep) {
			SettingsStore.write(key + "UIN", (keep ? uin : "").getBytes());
			SettingsStore.write(key + "PWD", (keep ? pwd : "").getBytes());
		}
		account.sendLogin(uin, pwd);
		waiting = true;
	}

	// n-th item of the shown page of the given class
	private static Item find(Class c, int n) {
		for (int i = 0; i < last.elements.size(); i++) {
			if (c.isInstance(last.elements.elementAt(i)) && n-- == 0) {
				return (Item) last.elements.elementAt(i);
			}
		}
		return null;
	}
}
