/*
 * Wraps a single RecordStore handle. Every accessor catches Exception, and that includes the
 * NullPointerException of a call made before open or after a failed open, so such calls yield 0,
 * null or a printed line.
 */
package game.client.store;

import javax.microedition.rms.RecordStore;

/**
 * One record store at a time. open creates a missing store and closes the one open before.
 * Records are numbered from 1 in the order they were added. Store errors are printed, not
 * thrown; a failed read returns null.
 */
public class RecordFile {
	private RecordStore store;

	public RecordFile() {
	}

	public void open(String name) {
		// Closing first means reopening with the same object does not keep the earlier handle
		// open.
		close();
		try {
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			System.out.println("open record store error: " + name);
		}
	}

	public void close() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
			// The handle is cleared even when closing fails, so a second close does nothing.
			store = null;
		}
	}

	public int getNumRecords() {
		try {
			return store.getNumRecords();
		} catch (Exception e) {
			return 0;
		}
	}

	public byte[] getRecord(int id) {
		try {
			return store.getRecord(id);
		} catch (Exception e) {
			System.out.println("read record error: " + id);
			return null;
		}
	}

	public void addRecord(byte[] data) {
		try {
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
			System.out.println("add record error");
		}
	}

	public void setRecord(int id, byte[] data) {
		try {
			store.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
			System.out.println("set record error: " + id);
		}
	}

	/** A store that does not exist is ignored. */
	public static void delete(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}
}
