package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.calravo.mobile.Yapp;

/**
 * The main screen. Everything is drawn into an offscreen image by the repaint loop while
 * KeyHandler.redrawPending is set, and paint puts that image on screen.
 */
public final class AppState extends Canvas implements Runnable {
	public static AppState mainScreen;
	// 1 - страницы, 2 - мессенджер
	public static byte mode = 1;
	public static Menu activeMenu;
	public static EditorScreen editor;
	public static int defaultColor = 0x000000;
	public static int backgroundColor = 0xFFFFFF;

	private static Image buffer;
	private static boolean running;

	public AppState() {
		setFullScreenMode(true);
		mainScreen = this;
	}

	// UI Stage 2: the repaint loop
	public static void init() {
		buffer = Image.createImage(Config.screenWidth, Config.screenHeight);
		running = true;
		new Thread(mainScreen).start();
	}

	public static void shutdown() {
		running = false;
	}

	public void run() {
		while (running) {
			if (KeyHandler.redrawPending) {
				synchronized (this) {
					render(buffer.getGraphics());
				}
				repaint();
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	private static void render(Graphics g) {
		try {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
			if (mode == 2) {
				KeyHandler.paint(g);
				return;
			}
			// Cleared first, so a change made while painting is painted next time.
			KeyHandler.redrawPending = false;
			Flags2.paint(g);
			drawFrame(g, Flags2.last == null ? "" : Flags2.last.text, Flags2.menuOpen ? "Выбрать" : "Меню",
					Flags2.menuOpen || Flags2.editing ? "Отмена" : PageNavigator.history.size() > 0 ? "Назад" : "",
					Flags2.hidden, Flags2.cursor, Flags2.editing);
			if (Flags2.menuOpen) {
				Menu.paint(g, activeMenu, 0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void paint(Graphics g) {
		// Первая отрисовка сообщает размеры экрана
		if (Config.screenWidth == 0) {
			Config.screenHeight = getHeight();
			Config.screenWidth = getWidth();
		}
		if (buffer != null) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Back from a box, a list or an alert: what changed meanwhile is painted.
	protected void showNotify() {
		KeyHandler.redrawPending = true;
	}

	// The game action of a key, 0 for a key that has none (the soft keys may throw).
	private int gameActionOf(int keyCode) {
		try {
			return getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		int gameAction = gameActionOf(keyCode);
		// A kept draft takes fire and the right soft key; other keys go on as usual.
		if (editor != null && !Flags2.menuOpen && gameAction == FIRE) {
			editor.reopen();
		} else if (editor != null && !Flags2.menuOpen && keyCode == Config.softRightKey) {
			editor.drop();
		} else if (mode == 2) {
			KeyHandler.handleKey(keyCode, gameAction);
		} else {
			Flags2.handleKey(keyCode, gameAction);
		}
		KeyHandler.redrawPending = true;
	}

	// Only the directions repeat: a held soft key or fire acts once.
	protected void keyRepeated(int keyCode) {
		int gameAction = gameActionOf(keyCode);
		if (gameAction == UP || gameAction == DOWN || gameAction == LEFT || gameAction == RIGHT) {
			keyPressed(keyCode);
		}
	}

	public static void showAlert(String title, String text) {
		Alert alert = new Alert(title, text, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Yapp.display.setCurrent(alert, mainScreen);
	}

	/**
	 * Header with the title, footer with the soft-key labels, the marks of the connected accounts
	 * and a waiting mark while an answer is due.
	 */
	public static void drawFrame(Graphics g, String title, String leftLabel, String rightLabel,
			boolean hidden, boolean cursor, boolean editing) {
		int w = Config.screenWidth, h = Config.screenHeight;
		int headerHeight = Fonts.headerFont.getHeight(), footerHeight = Fonts.footerFont.getHeight();
		g.setColor(0x2A5DB0);
		g.fillRect(0, 0, w, headerHeight);
		g.fillRect(0, h - footerHeight, w, footerHeight);
		g.setColor(0xFFFFFF);
		g.setFont(Fonts.headerFont);
		g.drawString(title, 2, 0, Graphics.TOP | Graphics.LEFT);
		g.setFont(Fonts.footerFont);
		g.drawString(leftLabel, 2, h - footerHeight, Graphics.TOP | Graphics.LEFT);
		g.drawString(rightLabel, w - 2, h - footerHeight, Graphics.TOP | Graphics.RIGHT);
		KeyHandler.drawActiveIcons(g);
		if (Flags2.waiting) {
			g.setColor(0xFFD000);
			g.fillArc(w - headerHeight + 2, 2, headerHeight - 4, headerHeight - 4, 0, 360);
		}
	}
}
