/*
 * Runs the MIDlet lifecycle. The first startApp does all setup in a fixed order: platform, fonts
 * and settings first, then the screen-size wait, then the UI stages, the login form and finally
 * the packet sender. pauseApp only sets a flag, so a resumed startApp just refreshes yapp and
 * display. The static helpers below use those two fields to swap, hide or restore the current
 * screen.
 */
package ru.calravo.mobile;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.PacketSender;
import unnamed.Fonts;
import unnamed.PlatformInfo;
import unnamed.Flags;
import unnamed.Config;
import unnamed.LocaleInfo;
import unnamed.Ui;
import unnamed.FontUtils;
import unnamed.PageNavigator;
import unnamed.MessageFormatter;
import unnamed.Sound;
import unnamed.AppState;
import unnamed.SettingsStore;

public class Yapp extends MIDlet {
	public static Yapp yapp;
	public static Display display;

	/**
	 * Nothing here resets this flag, so once the app is paused every later startApp skips setup
	 * entirely.
	 */
	private static boolean paused = false;

	public void startApp() throws MIDletStateChangeException {
		yapp = this;

		display = Display.getDisplay(this);
		if (!paused) {
			Config.platform = PlatformInfo.detectPlatform();
			new Flags();
			FontUtils.init();
			SettingsStore.load();
			// AppState is shown before the wait loop, because the loop ends only once Config.screenWidth
			// is nonzero.
			display.setCurrent(new AppState());

			//ждем высчитывания размеров экрана
			while (Config.screenWidth == 0) {
				try {
					// An interrupted sleep is only printed, and the loop checks the width again.
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			//Установка сохраненных настроек
			try {
				Fonts.restore();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Config.language = LocaleInfo.detect();
			
			//UI Stage 1
			MessageFormatter.init();
			Ui.init();
			
			//UI Stage 2
			AppState.init();
			
			//UI Stage 3
			PageNavigator.showLoginForm();
			
			//Control
			new PacketSender();
		}
	}
	
	public void pauseApp() {
		paused = true;
	}


    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    	destroy();
    }

    /**
     * Each shared piece is stopped or cleared before notifyDestroyed, which is called last.
     */
    public void destroy() {
    	SettingsStore.close();
    	PacketSender.running = false;
    	Sound.enabled = false;
    	Flags.clear();
		AppState.shutdown();
		Yapp.setDisplay(null);
		notifyDestroyed();
    }

	/**
	 * Возвращает текущее окно приложения
	 */
	public static Object getCurrentDisplay() {
		Displayable disp;
		// AppState acts as a host screen, so callers get its mainScreen rather than the AppState
		// itself.
		if ((disp = display.getCurrent()) instanceof AppState) {
			return AppState.mainScreen;
		} else {
			return disp;
		}
	}

	public static void setDisplay(Object obj) {
		// A non-null object that is not a Displayable is ignored, and the current screen stays.
		if (obj instanceof Displayable) {
			display.setCurrent((Displayable) obj);
		} else if (obj == null) {
			display.setCurrent(null);
		}
	}

	public static void setMinimized(boolean b) {
		if (b) {
			setDisplay(null);
		} else {
			Displayable disp;
			// Restores a screen only when none is current or the current one is hidden.
			if ((disp = display.getCurrent()) == null || !disp.isShown()) {
				display.setCurrent((Displayable) getCurrentDisplay());
			}
			return;
		}
		
		// This request runs only to minimize; any exception from it is ignored.
		try {
			yapp.platformRequest(
					Config.platform == 4 ?
							"native://NAT_MAIN_MENU" :
							"native://ELSE_STR_MYMENU");
		} catch (Exception e) {
		}
	}
}
