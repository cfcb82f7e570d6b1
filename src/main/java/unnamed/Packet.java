package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * One packet to the server: its type and the payload written into it. PacketSender frames it as
 * short type, int length, payload.
 */
public final class Packet {
	public final short type;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(buffer);

	public Packet(short type) {
		this.type = type;
	}

	// A byte array stream never fails, so the writes swallow IOException for the callers
	public final void writeByte(int v) {
		try {
			out.writeByte(v);
		} catch (Exception e) {
		}
	}

	public final void writeShort(int v) {
		try {
			out.writeShort(v);
		} catch (Exception e) {
		}
	}

	public final void writeInt(int v) {
		try {
			out.writeInt(v);
		} catch (Exception e) {
		}
	}

	public final void writeLong(long v) {
		try {
			out.writeLong(v);
		} catch (Exception e) {
		}
	}

	public final void writeString(String s) {
		try {
			out.writeUTF(s);
		} catch (Exception e) {
		}
	}

	public final void writeBytes(byte[] b) {
		buffer.write(b, 0, b.length);
	}

	public final byte[] getBytes() {
		return buffer.toByteArray();
	}
}
