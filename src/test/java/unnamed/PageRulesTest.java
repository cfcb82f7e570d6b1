package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.*;

import org.junit.*;

/** The rules under the pages, no server: readPage's error paths and the action bytes. */
public class PageRulesTest {
	@BeforeClass
	public static void up() {
		start();
	}

	// a page of title "T" with n items, then what follows them (images, menu sections)
	static byte[] page(int n, byte[] items, byte[] rest) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeUTF("T");
		o.writeInt(0);
		o.writeShort(0x100); // enabled, not a book
		o.writeInt(0);
		o.writeShort(n);
		o.write(items);
		o.write(rest);
		return b.toByteArray();
	}

	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		return b;
	}

	@Test
	public void readPageErrors() throws Exception {
		// a caption whose action has a negative length: no action, the page still reads
		Message m = PageNavigator.readPage(page(1, bytes(8, 0, 0, 1, 'A', 255, 255, 255, 251), new byte[4]), false);
		assertNull(((Item) m.elements.elementAt(0)).extra);
		// an image (tag 7) of negative length, and one shorter than its length
		for (int len : new int[] {-1, 100}) {
			byte[] image = bytes(7, 0, 0, 0, 0, 0, len >> 24, len >> 16, len >> 8, len, 1, 2, 3);
			assertThrows(EOFException.class, () -> PageNavigator.readPage(page(1, image, new byte[4]), false));
		}
		// an image attached by id (tag 9) cut short
		assertThrows(EOFException.class, () -> PageNavigator.readPage(page(0, new byte[0], bytes(0, 1, 9, 1, 0, 0, 0, 50, 1)), false));
	}

	@Test
	public void actionBytes() throws Exception {
		assertArrayEquals(bytes(0, 0x12, 0x34, 'q', '=', 0xD0, 0xB6), PacketSender.lookup((short) 0x1234, "q=ж"));
		assertEquals("a%20b%2F%D0%B6-_.%7E", PacketSender.encode("a b/ж-_.~"));
		// offline from here: the packets wait in the queue
		PacketSender.running = false;
		Message form = new Message("form");
		form.addItem(new FooterItem("", "x y", 0));
		form.addItem(new Checkbox("", true));
		form.addItem(new CaptionItem("go", PacketSender.lookup((short) 8, "a=1")));
		form.addItem(new CaptionItem("help", bytes(1, 0, 62)));
		PageNavigator.showPage(form);
		// fired on an item, a page request carries the page's inputs and marks the wait
		Flags2.last.selectedIndex = 2;
		key(FIRE);
		assertEquals("a=1&0=x%20y&1=1", Flags2.query);
		assertTrue(Flags2.waiting && Flags2.lock);
		assertSame(form, Flags2.last);
		// from a menu, only its own query
		Flags2.runAction(PacketSender.lookup((short) 8, "a=2"));
		assertEquals("a=2", Flags2.query);
		// a local command shows its page at once
		Flags2.last.selectedIndex = 3;
		key(FIRE);
		assertTrue(((Label) Flags2.last.elements.elementAt(0)).text.startsWith("Как пользоваться"));
	}
}
