package unnamed;

public final class LocaleInfo {
	// Язык телефона, например ru-RU
	public static String detect() {
		String locale = System.getProperty("microedition.locale");
		return locale == null ? "" : locale;
	}
}
