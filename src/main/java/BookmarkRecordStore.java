/*
 * Stores bookmarks in a named MIDP record store as consecutive record pairs, the title and then
 * the decimal position, both encoded through UnicodeString. Saving deletes and recreates the store
 * so it holds exactly the given list. Loading reads the pairs back by record ID and returns an
 * empty Vector when the store is absent or unreadable.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class BookmarkRecordStore {
    
    public BookmarkRecordStore() {
    }
    
    public void saveBookmarks(Vector vctBookmarks, String strRecordStoreName) {
        RecordStore store = null;
        try {
            try {
                // Deleting first keeps old records out of the new store; a missing store on the
                // first save is expected.
                RecordStore.deleteRecordStore(strRecordStoreName);
            } catch (RecordStoreNotFoundException rse) {
                // ignore, do nothing
            }
            store = RecordStore.openRecordStore(strRecordStoreName, true);

            Bookmark bkmBookmark;
            byte[] byData;
            // A fresh store numbers records from 1, so bookmark i becomes record 2i+1 for its
            // title and 2i+2 for its position.
            for(int i = 0; i < vctBookmarks.size(); i++) {
                bkmBookmark = (Bookmark) vctBookmarks.elementAt(i);
                byData = UnicodeString.stringToByteArray(bkmBookmark.title);
                store.addRecord(byData, 0, byData.length);
                byData = UnicodeString.stringToByteArray(Integer.toString(bkmBookmark.position));
                store.addRecord(byData, 0, byData.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            // ignore, but an opened store is closed, or the next save cannot delete it
            try {
                if(store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception exClose) {
                // ignore
            }
        }
    }
    
    public Vector loadBookmarks(String strRecordStoreName) {
        Vector vctBookmarks = new Vector();
        Bookmark bkmBookmark;
        byte[] byBuffer;
        try {
            // With create set to false, an absent store throws, and the empty Vector is returned.
            RecordStore store = RecordStore.openRecordStore(strRecordStoreName, false);
            // Halving drops an odd trailing record: 5 records give 2 bookmarks.
            for(int i = 0; i < store.getNumRecords() / 2; i++) {
                bkmBookmark = new Bookmark();
                // For i = 0 this reads records 1 and 2, for i = 1 records 3 and 4.
                byBuffer = store.getRecord(i * 2 + 1);
                bkmBookmark.title = UnicodeString.byteArrayToString(byBuffer);
                try {
                    byBuffer = store.getRecord(i * 2 + 2);
                    // A missing or unparseable position becomes 0 while the title is kept.
                    bkmBookmark.position = Integer.parseInt(UnicodeString.byteArrayToString(byBuffer));
                } catch (Exception ex) {
                    bkmBookmark.position = 0;
                }
                vctBookmarks.addElement(bkmBookmark);
            }
            store.closeRecordStore();
        } catch(Exception ex) {
            // ignore
        }
        return vctBookmarks;
    }
}
