package unnamed;

public final class PlatformInfo {
	// Производители по порядку кодов 1, 2, 3...
	private static final String[] makers = {"NOKIA", "SONYERICSSON", "SIE", "SAMSUNG", "MOTOROLA", "LG", "SAGEM"};

	/**
	 * The platform code from microedition.platform: the position of the maker in the table above
	 * plus one, 0 when unknown.
	 */
	public static int detectPlatform() {
		String p = System.getProperty("microedition.platform");
		if (p != null) {
			p = p.toUpperCase();
			for (int i = 0; i < makers.length; i++) {
				if (p.startsWith(makers[i])) {
					return i + 1;
				}
			}
		}
		return 0;
	}
}
