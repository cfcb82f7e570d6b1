package unnamed;

import ru.calravo.mobile.Yapp;

/**
 * Static settings of the program. The screen size is set by AppState on its first paint.
 */
public final class Config {
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	public static int platform = 0;
	public static String language = "ru";
	public static String version = "1.0";
	public static int scheme = 0;

	// Номер и пароль Chatix!
	public static int uin = 0;
	public static String password = "";

	public static boolean soundOn = true;
	public static boolean vibrationOn = true;

	// Коды софт-клавиш (S:SOFT-LEFT, S:SOFT-RIGHT)
	public static int softLeftKey = -6;
	public static int softRightKey = -7;

	public static final int accountCount = 3;
	public static String[] accountNames = {"Chatix! Live", "Аська", "М-Агент"};
	public static String[] iconDirs = {"live", "icq", "magent"};
	// Порядок значков подключенных аккаунтов
	public static byte[] accountIndexes = {0, 1, 2};

	// Адрес сервера: свойство мидлета Server, иначе эта машина
	public static String server() {
		String s = Yapp.yapp == null ? null : Yapp.yapp.getAppProperty("Server");
		return s == null ? "socket://localhost:5190" : s;
	}
}
