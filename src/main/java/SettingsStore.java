/*
 * Keeps settings as string pairs in a Hashtable and saves them to a record store with one record
 * per pair, encoded as "key|value" bytes in the platform default encoding. readRecords merges the
 * stored records into the table, and writeRecords replaces the store's records with the table's
 * contents. Both return 1 on their handled failure (a missing store or a full store) and 0 on
 * success.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SettingsStore {
	private String storeName;
	private Hashtable values;

	public SettingsStore(String storeName) {
		this.storeName = storeName;
		this.values = new Hashtable();
	}

	public final String getValue(String key) {
		return (String) values.get(key);
	}

	/**
	 * A Hashtable cannot hold null values, so null is stored as an empty string.
	 */
	public final void setValue(String key, String value) {
		if (value == null) {
			value = "";
		}
		values.put(key, value);
	}

	public final int readRecords(boolean create) throws RecordStoreException {
		RecordStore rs = null;
		RecordEnumeration re = null;
		try {
			rs = RecordStore.openRecordStore(storeName, create);
			re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				byte[] raw = re.nextRecord();
				String record = new String(raw);
				// Splits at the first '|', so values may contain '|' but keys may not, and
				// "pwd|12|3" gives key "pwd" with value "12|3". A record with no '|' makes
				// substring throw.
				int delimAt = record.indexOf('|');
				setValue(record.substring(0, delimAt),
						record.substring(delimAt + 1));
			}
		} catch (RecordStoreNotFoundException e) {
			return 1;
		} finally {
			if (re != null) {
				re.destroy();
			}
			if (rs != null) {
				rs.closeRecordStore();
			}
		}
		return 0;
	}

	public final int writeRecords(boolean create) throws RecordStoreException {
		RecordStore rs = null;
		RecordEnumeration re = null;

		try {
			rs = RecordStore.openRecordStore(storeName, create);
			re = rs.enumerateRecords(null, null, false);
			// All old records are removed first, so saving twice does not leave duplicate pairs.
			while (re.hasNextElement()) {
				rs.deleteRecord(re.nextRecordId());
			}
			Enumeration keys = values.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = getValue(key);
				String record = key + "|" + value;
				byte[] b = record.getBytes();
				rs.addRecord(b, 0, b.length);
			}
		} catch (RecordStoreFullException e) {
			// A full store returns 1 instead of throwing.
			return 1;
		} finally {
			if (re != null) {
				re.destroy();
			}
			if (rs != null) {
				rs.closeRecordStore();
			}
		}
		return 0;
	}

	/**
	 * save creates the store when it is missing, but load does not, so load returns 1 for a store
	 * that does not exist.
	 */
	public final int save() throws RecordStoreException {
		return writeRecords(true);
	}

	public final int load() throws RecordStoreException {
		return readRecords(false);
	}
}
