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
		try {
			// Stored as "chapter,position" and always kept in record 1, so the store holds a
			// single entry.
			byte[] data = (new String(chapter + "," + position)).getBytes();
			RecordStore recordStore = RecordStore.openRecordStore(
					"ExitPosition", true);
			if (recordStore.getNumRecords() >= 1) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	// 载入最后浏览的图书和位置
	public static void load() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(
					"ExitPosition", true);
			if (recordStore.getNumRecords() >= 1) {
				byte[] data = recordStore.getRecord(1);
				recordStore.closeRecordStore();
				String all = new String(data);
				// Splits at the first comma. With no comma both fields reset; with no record they
				// keep their current values.
				int pos = all.indexOf(',');
				if (pos != -1) {
					chapter = all.substring(0, pos);
					position = Integer.parseInt(all.substring(pos + 1));
				} else {
					chapter = null;
					position = 0;
				}
			}
		} catch (RecordStoreException e) {
			position = 0;
			chapter = null;
		}
	}
	
}
