package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Assert;
import org.microemu.app.Headless;

import ru.calravo.mobile.Yapp;

/**
 * Test helper: the stub server, the MIDlet in MicroEmulator's headless phone (one per test JVM), keys.
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static Process server;

	public static void startServer() throws Exception {
		if (server == null) {
			server = new ProcessBuilder("java", "stubs/ChatServer.java", "5190").inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		}
		waitFor(() -> {
			try (Socket s = new Socket("localhost", 5190)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
		server = null;
	}

	/** Starts the MIDlet the way the emulator does and waits for its first page. */
	public static void start() {
		if (Yapp.yapp == null) {
			new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "ru.calravo.mobile.Yapp"})).start();
		}
		waitFor(() -> Flags2.last != null);
	}

	public static void key(int keyCode) {
		AppState.mainScreen.keyPressed(keyCode);
	}

	public static void keys(int... keyCodes) {
		for (int k : keyCodes) {
			key(k);
		}
	}

	public static Displayable current() {
		return Yapp.display.getCurrent();
	}

	/** Types the text into the text box on screen and confirms it with its send command. */
	public static void type(String text) {
		waitFor(() -> current() instanceof EditBox);
		EditBox box = (EditBox) current();
		box.setString(text);
		listener(box).commandAction(box.sendCommand, box);
	}

	/** The command listener of a screen, as the phone would call it. */
	public static javax.microedition.lcdui.CommandListener listener(Displayable d) {
		try {
			java.lang.reflect.Field f = Displayable.class.getDeclaredField("listener");
			f.setAccessible(true);
			return (javax.microedition.lcdui.CommandListener) f.get(d);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The focused item of the page shown. */
	public static Item focused() {
		return (Item) Flags2.last.elements.elementAt(Flags2.last.selectedIndex);
	}
}
