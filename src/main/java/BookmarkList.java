/*
 * Keeps up to ten bookmarks for one book, loaded in the constructor from a record store named
 * after the book file plus "Bookmarks", and rewritten after each add or delete. show() builds an
 * implicit List titled with the count, each entry prefixed by its percent through the book, and
 * remembers the screen that was current. commandAction deletes one or all entries while staying on
 * the list. Otherwise it goes back or jumps through the BookmarkListener, then drops its UI
 * references, so show() must run again before the next command.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class BookmarkList implements CommandListener {
    private Vector vctBookmarks;
    /**
     * When an add would exceed this, the oldest entry is dropped.
     */
    private final int BOOKMARKS_CAPACITY = 10;
    private List lstBookmark;
    private Command cmdBack;
    private Command cmdDelete;
    private Command cmdDeleteAll;
    private Command cmdGoto;
    private BookmarkListener bookmarkListener;
    
    private Display display;
    private Displayable dspLast;
    
    // book info
    private int bookLength;
    /**
     * Prefix of the record store name, so each book keeps its own bookmarks.
     */
    private String bookFile;
    
    public BookmarkList(String bookFile, int bookLength) {
        this.bookFile = bookFile;
        this.bookLength = bookLength;
        loadBookmarks();
    }
    
    public int size() {
        return vctBookmarks.size();
    }
    
    public Bookmark bookmarkAt(int nIndex) {
        return (Bookmark) vctBookmarks.elementAt(nIndex);
    }
    
    public void addBookmark(Bookmark bkmBookmark) {
        // Index 0 is the oldest because new bookmarks are appended, so the newest always sits
        // last.
        if(vctBookmarks.size() >= BOOKMARKS_CAPACITY) {
            vctBookmarks.removeElementAt(0);
        }
        vctBookmarks.addElement(bkmBookmark);
        
        /* save bookmarks to record store */
        saveBookmarks();
    }
    
    public void show(Display display, BookmarkListener bl) {
        this.display = display;
        // Back and Goto return to this screen, the one that opened the list.
        dspLast = display.getCurrent();
        bookmarkListener = bl;
        
        lstBookmark = new List(Language.getString(Language.ID_BOOKMARK_LIST) +
                ":" + vctBookmarks.size(), List.IMPLICIT);
        
        Bookmark bkmBookmark;
        for(int i = 0; i < vctBookmarks.size(); i++) {
            bkmBookmark = (Bookmark) vctBookmarks.elementAt(i);
            // A bookmark at position 500 in a 2000-byte book shows as "[25]" followed by its
            // title.
            lstBookmark.append("[" + bkmBookmark.percent(bookLength) + "]" + bkmBookmark.title, null);
        }
        
        cmdGoto = new Command(Language.getString(Language.ID_GOTO_BOOKMARK), Command.OK, 1);
        cmdDelete = new Command(Language.getString(Language.ID_REMOVE), Command.SCREEN, 2);
        cmdDeleteAll = new Command(Language.getString(Language.ID_REMOVE_ALL), Command.SCREEN, 2);
        cmdBack = new Command(Language.getString(Language.ID_BACK), Command.BACK, 2);
        
        // Goto and the delete commands appear only for a non-empty list and are removed again once
        // it empties.
        if(vctBookmarks.size() > 0) {
            lstBookmark.addCommand(cmdGoto);
            lstBookmark.addCommand(cmdDelete);
            lstBookmark.addCommand(cmdDeleteAll);
        }
        lstBookmark.addCommand(cmdBack);
        
        lstBookmark.setCommandListener(this);

        display.setCurrent(lstBookmark);
    }

    public void commandAction(Command c, Displayable d) {
        // Read before branching; it is -1 when the list is empty.
        int nSelectedIndex = lstBookmark.getSelectedIndex();
        
        if(c == cmdDelete) {
            if(nSelectedIndex >= 0) {
                // Both are removed at the same index; list entries were appended in vector order,
                // so the two stay aligned.
                vctBookmarks.removeElementAt(nSelectedIndex);
                lstBookmark.delete(nSelectedIndex);
                if(vctBookmarks.size() == 0) {
                    lstBookmark.removeCommand(cmdDelete);
                    lstBookmark.removeCommand(cmdDeleteAll);
                    lstBookmark.removeCommand(cmdGoto);
                }
                
                /* save bookmarks to record store */
                saveBookmarks();
            }
        } else if(c == cmdDeleteAll) {
                vctBookmarks.removeAllElements();
                // Deletes from the front until the list matches the cleared vector.
                while(lstBookmark.size() > 0) {
                    lstBookmark.delete(0);
                }
                lstBookmark.removeCommand(cmdDelete);
                lstBookmark.removeCommand(cmdDeleteAll);
                lstBookmark.removeCommand(cmdGoto);
                
                /* save bookmarks to record store */
                saveBookmarks();
        } else {
            if(c == cmdBack) {
                display.setCurrent(dspLast);
            } else if(((c == cmdGoto) || c == List.SELECT_COMMAND) && nSelectedIndex >= 0) {
                Bookmark bkmBookmark = (Bookmark) vctBookmarks.elementAt(nSelectedIndex);
                bookmarkListener.gotoBookmark(bkmBookmark);
                bkmBookmark = null;
                display.setCurrent(dspLast);
            }
            // Runs for Back, for Goto and for any other command, but not after deletes, so the
            // list stays usable for further deletes.
            freeRes();
        }
    }
    
    private void freeRes() {
        lstBookmark = null;
        cmdBack = null;
        cmdDelete = null;
        cmdGoto = null;
        cmdDeleteAll = null;
        bookmarkListener = null;
        display = null;
        dspLast = null;
    }
    
    private void saveBookmarks() {
        BookmarkRecordStore brsStore = new BookmarkRecordStore();
        // Each save replaces the whole store with the current list.
        brsStore.saveBookmarks(vctBookmarks, bookFile + "Bookmarks");
        
        brsStore = null;
    }
    
    private void loadBookmarks() {
        BookmarkRecordStore brsStore = new BookmarkRecordStore();
        vctBookmarks = brsStore.loadBookmarks(bookFile + "Bookmarks");
        
        brsStore = null;
    }
}
