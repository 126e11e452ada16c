/*
 * Stores a small array of ints in one record of a named record store and reads it back. saveInts
 * writes each int as four big-endian bytes into record 1, creating the store and the record when
 * absent. loadInts reads the first two ints of that record, and hasRecords tells whether any
 * record exists. saveInts, hasRecords and loadInts each open the store through openStore and close
 * it again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class RecordStoreHelper {

	public RecordStore openStore(String name) {
		RecordStore recordStore = null;
		// Names over 32 characters return null before any store call, since record store names are
		// limited to 32 characters.
		if (name.length() > 32) {
			return null;
		}
		try {
			// true creates the store when it does not exist; on failure null is returned.
			recordStore = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			System.out.println("创建数据库错误：" + e.getMessage());
		}
		return recordStore;
	}

	public boolean saveInts(int[] data, String name) {
		int id = 0;
		RecordStore store = openStore(name);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		boolean ok;
		try {
			for (id = 0; id < data.length; id++) {
				dout.writeInt(data[id]);
			}
			byte[] bytes = bout.toByteArray();
			// A new store's first record gets ID 1, so later saves overwrite it in place. Example:
			// {5, 7} becomes the eight bytes 00 00 00 05 00 00 00 07.
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
			dout.close();
			bout.close();
			store.closeRecordStore();
			ok = true;
		} catch (Exception e) {
			ok = false;
			System.out.println("aaaaaaaa");
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		return ok;
	}

	public boolean deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean hasRecords(String name) {
		boolean exists = true;
		try {
			RecordStore store = openStore(name);
			if (store.getNumRecords() != 0) {
				exists = true;
			} else {
				exists = false;
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			exists = false;
			System.out.println("error");
		}
		return exists;
	}
	
	public int[] loadInts(String name) {
		RecordStore store = null;
		// On failure this array is returned as far as it was filled, with zeros elsewhere.
		int[] data = new int[2];
		try {
			store = openStore(name);
			byte[] bytes = store.getRecord(1);
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(bytes));
			data[0] = din.readInt();
			data[1] = din.readInt();
			din.close();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
				System.out.println("dafdsfasdf:");
			}
		}
		return data;
	}
}
