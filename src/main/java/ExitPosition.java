/*
 * Keeps the last book and reading position in static fields and stores them as a single record of
 * the form chapter,position in the ExitPosition record store.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// 退出程序后记住最后浏览的图书和位置
public class ExitPosition {

	// 最后浏览的图书和位置
	public static int position = 0;
	public static String chapter = null;

	public ExitPosition() {
		position = 0;
		chapter = null;
	}

	// 保存最后浏览的图书和位置
	public static void save() {
		RecordStore recordStore = null;
		try {
			byte[] data = (chapter + "," + position).getBytes();
			recordStore = RecordStore.openRecordStore(
					"ExitPosition", true);
			// Once record 1 exists it is overwritten, so the store holds one record.
			if (recordStore.getNumRecords() >= 1) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			// On a store error the save is dropped and the store is closed.
			close(recordStore);
		}
	}

	// 出错时关闭已打开的记录库
	private static void close(RecordStore recordStore) {
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}

	// 载入最后浏览的图书和位置
	public static void load() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(
					"ExitPosition", true);
			if (recordStore.getNumRecords() >= 1) {
				byte[] data = recordStore.getRecord(1);
				recordStore.closeRecordStore();
				String all = new String(data);
				int pos = all.indexOf(',');
				// Without a comma the record is unusable, so both fields reset to their defaults.
				if (pos != -1) {
					chapter = all.substring(0, pos);
					position = Integer.parseInt(all.substring(pos + 1));
				} else {
					chapter = null;
					position = 0;
				}
			} else {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			close(recordStore);
			// A failed load leaves the same defaults as an empty store.
			position = 0;
			chapter = null;
		}
	}
	
}
