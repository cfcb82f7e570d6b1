/*
 * Starts the emulated phone, then checks how ItemLayout breaks a Label into lines and scales
 * images to the screen. It also checks how SettingsStore values survive close and load, including
 * with no platform name and after a bad record.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the page layout and the saved settings rest on. */
public class LayoutTest {
	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void longWordIsCutToTheWidthWithNothingLost() {
		// Sixty letters with no space, wider than a line, so the cut must fall inside the word.
		StringBuffer word = new StringBuffer();
		for (int i = 0; i < 60; i++) {
			word.append((char) ('a' + i % 26));
		}
		String text = "Слово " + word + " конец";
		Message page = new Message("");
		Label label = new Label(text);
		page.addItem(label);
		ItemLayout.layoutElements(page);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < label.lines.size(); i++) {
			String line = (String) label.lines.elementAt(i);
			assertTrue(line, label.font.stringWidth(line) <= page.contentWidth);
			joined.append(line);
		}
		assertTrue(label.lines.size() >= 3);
		String first = (String) label.lines.elementAt(0); // as much of the word as fits
		// The first line is as long as fits: one more character would pass the width left after
		// its x offset.
		assertTrue(label.font.stringWidth(first + text.charAt(first.length())) > page.contentWidth - (Integer) label.lineX.elementAt(0));
		// The joined lines give the text back, so no character is dropped or doubled at the cuts.
		assertEquals(text, joined.toString());
	}

	private static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void imageTooBigIsScaledToTheScreen() throws Exception {
		// The free height is the screen height less the bar image and one font line.
		int sw = Config.screenWidth, sh = Config.screenHeight - (Fonts.barImage.getHeight() + Fonts.font.getHeight());
		Message page = new Message("");
		ImageItem wide = new ImageItem((byte) 0), tall = new ImageItem((byte) 2), small = new ImageItem((byte) 1);
		// Worked sizes: 3sw×sw keeps its ratio at sw×sw/3, sw/2×4sh shrinks by 4 to sw/8×sh, and
		// 20×10 already fits.
		wide.data = png(sw * 3, sw);
		tall.data = png(sw / 2, sh * 4);
		small.data = png(20, 10);
		page.addItem(wide);
		page.addItem(tall);
		page.addItem(small);
		ItemLayout.layoutElements(page);
		assertEquals(sw, wide.picture.getWidth());
		assertEquals(sw / 3, wide.picture.getHeight());
		assertEquals(sh, tall.picture.getHeight());
		assertEquals(sw / 8, tall.picture.getWidth());
		assertEquals(20, small.picture.getWidth());
		assertEquals(sh, tall.height);
		// The next item starts 5 pixels below the scaled image.
		assertEquals(tall.y + sh + 5, small.y);
	}

	@Test
	public void settingsSurviveCloseAndLoad() {
		SettingsStore.writeShort("S:SOUND", (short) 0);
		SettingsStore.writeShort("S:VIBRO", (short) 0);
		SettingsStore.writeShort("S:FONT-SIZE", (short) 6);
		// The later value of the key replaces the earlier one.
		SettingsStore.writeShort("S:FONT-SIZE", (short) 3);
		SettingsStore.close();
		Config.soundOn = Config.vibrationOn = true;
		SettingsStore.load();
		assertFalse(Config.soundOn);
		assertFalse(Config.vibrationOn);
		assertEquals(3, FontUtils.fontSize);
		// A key that was never written reads 0.
		assertEquals(0, SettingsStore.readShort("S:LIGHT-CONTROL"));
	}

	@Test
	public void settingsStayWithoutPlatformNameAndComeBackAfterABrokenOne() {
		// Without microedition.platform, values are still stored and read back.
		String platform = System.clearProperty("microedition.platform");
		SettingsStore.writeShort("S:LIGHT-CONTROL", (short) 1);
		SettingsStore.writeShort("S:SOUND", (short) 0);
		SettingsStore.close();
		Config.soundOn = true;
		SettingsStore.load();
		assertFalse(Config.soundOn);
		// A 3-byte value for M:YAPP-UIN. After it, the store must still accept writes.
		SettingsStore.write("M:YAPP-UIN", "abc".getBytes());
		SettingsStore.close();
		SettingsStore.load(); // dropped for a new store
		Flags.lightControl = false;
		System.setProperty("microedition.platform", platform);
		assertTrue(SettingsStore.writeShort("S:SOUND", (short) 1));
		assertEquals(1, SettingsStore.readShort("S:SOUND"));
	}
}
