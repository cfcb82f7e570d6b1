package unnamed;

import ru.calravo.mobile.Yapp;

/**
 * Keeps the backlight on while light control is set.
 */
public final class Flags implements Runnable {
	// Управление подсветкой (S:LIGHT-CONTROL)
	public static boolean lightControl = false;
	// Яркость в процентах, не сохраняется
	public static int brightness = 100;

	private static Thread keeper;

	public Flags() {
		keeper = new Thread(this);
		keeper.start();
	}

	public static int getBrightness() {
		return brightness;
	}

	public static void clear() {
		keeper = null;
	}

	public void run() {
		while (keeper == Thread.currentThread()) {
			// At 0% the light is left to the phone.
			if (lightControl && getBrightness() > 0 && Yapp.display != null) {
				Yapp.display.flashBacklight(6000);
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
		}
	}
}
