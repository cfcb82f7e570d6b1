package unnamed;

import javax.microedition.rms.RecordFilter;

/**
 * Matches the records whose first byte is the given key id.
 */
public final class KeyIdFilter implements RecordFilter {
	private final byte keyId;

	public KeyIdFilter(byte keyId) {
		this.keyId = keyId;
	}

	public boolean matches(byte[] record) {
		return record != null && record.length > 0 && record[0] == keyId;
	}
}
