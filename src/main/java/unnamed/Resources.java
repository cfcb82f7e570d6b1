/*
 * Resources maps interface keys to Russian screen texts through two parallel arrays. get looks a
 * key up in order and falls back to the key itself.
 */
package unnamed;

/**
 * The texts of the interface by key. An unknown key is its own text.
 */
public final class Resources {
	private static final String[] keys = {
		"yapp_number", "type_your_number", "password", "type_your_password", "remember", "connect",
		"register", "forget_password", "cant_login", "preferences", "small", "middle", "large", "font",
		"change", "light_control", "on", "off", "brightness_tip", "brightness", "main_menu"
	};

	/**
	 * Each text must stay at the same index as its key in keys.
	 */
	private static final String[] texts = {
		"Ваш номер:", "Введите свой номер", "Пароль:", "Введите свой пароль", "Запомнить", "Подключиться",
		"Регистрация", "Забыли пароль?", "Не получается войти?", "Настройки", "Мелкий", "Средний", "Крупный", "Шрифт",
		"Изменить", "Управление подсветкой", "Включено", "Выключено", "Яркость подсветки:", "Яркость", "Главная страница"
	};

	/**
	 * This is a linear scan where the first equal key wins. A null key matches nothing, so get
	 * returns null.
	 */
	public static String get(String key) {
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].equals(key)) {
				return texts[i];
			}
		}
		return key;
	}
}
