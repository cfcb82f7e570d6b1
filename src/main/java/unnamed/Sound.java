package unnamed;

import javax.microedition.media.Manager;

import ru.calravo.mobile.Yapp;

public final class Sound {
	// Сбрасывается при выходе
	public static boolean enabled = true;

	// Сигнал о сообщении или удачном входе
	public static void play() {
		if (!enabled) {
			return;
		}
		if (Config.soundOn) {
			try {
				Manager.playTone(76, 200, 80);
			} catch (Exception e) {
			}
		}
		if (Config.vibrationOn && Yapp.display != null) {
			Yapp.display.vibrate(300);
		}
	}
}
