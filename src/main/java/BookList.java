/*
 * Reads the "/index" resource as a run of UTF strings: a language ID, a title that may start with
 * the paid marker, a book count, one definition per book, then memo lines until the stream ends.
 * show() then either shows an implicit List of book names or goes straight to a book, resuming at
 * the position ExitPosition saved. readBook opens a Book and hands it to a new CanvasBook.
 * commandAction opens the selected book at position 0, or returns to the previous screen and drops
 * the list.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;

public class BookList implements CommandListener {
    
    /**
     * Name of book index.
     */
    private final String indexFile = "/index";
    
    /**
     * ID of paid version.
     */
    private final String paidID = "[PAID]";
    
    /**
     * Set when the title read from the index starts with paidID; the marker is then cut from
     * bookName.
     */
    private boolean paid = false;
    
    /**
     * Book Name.
     */
    private String bookName = null;
    
    /**
     * Every non-empty string after the book definitions, each followed by "\n".
     */
    private String bookMemo = null;
    
    /**
     * Number of books.
     */
    private int nBooks = 0;

    /**
     * Array of books.
     */
    private BookItem[] books = null;

    /**
     * Book list.
     */
    private List lstBook;
    
    /**
     * Command go to read book.
     */
    private Command cmdGo;
    
    /**
     * Command back to last list.
     */
    private Command cmdBack;
    
    /**
     * Canvas for read book.
     */
    private CanvasBook cavBook ;
    
    /**
     * Captured by show() and used by commandAction to return to the caller's screen, so show()
     * must run before any command arrives.
     */
    private Display display;
    private Displayable dspLast;
    
    public BookList() {
        InputStream isIndex;
        DataInputStream disIndex = null;
        
        try {
            isIndex = getClass().getResourceAsStream(indexFile);
            disIndex = new DataInputStream(isIndex);
            
            // The language ID is stored as decimal text; a parse failure lands in the outer catch,
            // which leaves nBooks at 0.
            int nLanguageID = Integer.parseInt(disIndex.readUTF());
            bookName = disIndex.readUTF();
            // indexOf == 0 means the marker is a prefix: "[PAID]My Book" becomes "My Book".
            if(bookName.indexOf(paidID) == 0) {
                paid = true;
                bookName = bookName.substring(paidID.length());
            } else {
                paid = false;
            }
            nBooks = Integer.parseInt(disIndex.readUTF());
            int nRealBooks = 0;
            // The array is sized for the declared count, but only definitions that parse are
            // packed at the front. With 3 declared and the second invalid, books[0] and books[1]
            // are filled and books[2] stays null.
            if(nBooks > 0) {
                books = new BookItem[nBooks];
                for(int i = 0; i < nBooks; i++) {
                  String strDefinition = disIndex.readUTF();
                  BookItem bkiItem = new BookItem();
                  if(bkiItem.parseDefinition(strDefinition, i)) {
                      books[nRealBooks] = bkiItem;
                      nRealBooks++;
                  }
                } // for loop read book
            }
            // From here on nBooks counts only filled slots, so show() and commandAction never
            // index a null entry.
            nBooks = nRealBooks;
            
            // read follow strings from UTF-8
            StringBuffer sbMemo = new StringBuffer("");
            String strFollow = null;
            try {
                // The loop ends only when readUTF throws, normally at the end of the index; empty
                // strings are skipped.
                while(true) {
                    strFollow = disIndex.readUTF();
                    if(strFollow != null && strFollow.length() > 0) {
                        sbMemo.append(strFollow);
                        sbMemo.append("\n");
                    }
                }
            } catch (IOException e) {
                // end, do nothing
            }
            bookMemo = sbMemo.toString();
            // read follow strings end
            
            /* do this at last */
            disIndex.close();
            disIndex = null;
            isIndex = null;
            
            // An unknown language ID keeps the parsed books but sets nBooks to 0, so the list
            // shows no entries and no Read command.
            if(nLanguageID >= Language.LANGUAGE_SIMPLIFIED && nLanguageID <= Language.LANGUAGE_ENGLISH) {
                Language.setLanguage(nLanguageID);
            } else {
                nBooks = 0;
            }
        } catch (Exception e) {
            // Also reached when the index resource is missing: the DataInputStream then wraps null
            // and the first readUTF throws.
            nBooks = 0;
            // A failure before the close above still closes the index.
            try {
                if(disIndex != null) {
                    disIndex.close();
                }
            } catch (Exception eClose) {
                // ignore, do nothing
            }
        }
    }
    
    public boolean paid() {
        return paid;
    }
    
    public String bookName() {
        return bookName;
    }
    
    public int numberOfBooks() {
        return nBooks;
    }
    
    public String bookMemo() {
        return bookMemo;
    }
    
    public void show(Display display, Displayable dspLast) {
        this.display = display;
        this.dspLast = dspLast;
        
        lstBook = new List(bookName, List.IMPLICIT);
        for(int i = 0; i < nBooks; i++) {
            lstBook.append(books[i].name, null);
        }
        
        if(nBooks > 0) {
            // Read is offered only when there is a book to open; Back is always added.
            cmdGo = new Command(Language.getString(Language.ID_READ), Command.OK, 1);
            lstBook.addCommand(cmdGo);
        }
        cmdBack = new Command(Language.getString(Language.ID_BACK), Command.BACK, 2);
        lstBook.addCommand(cmdBack);
        lstBook.setCommandListener(this);
        
        // Fills the static chapter and position read below.
        ExitPosition.load();
        // The list is skipped when there is exactly one book or, with books, a saved exit chapter;
        // the book is then opened at the saved position.
        if(nBooks != 1 && (ExitPosition.chapter == null || nBooks == 0)) {
            this.display.setCurrent(lstBook);
        } else {
            BookItem bkiItem = null;
            Displayable dspBack;
            // With a single book, Back leads to the caller's screen rather than the list, and the
            // saved position is used whatever chapter was stored.
            if(nBooks == 1) {
                bkiItem = books[0];
                dspBack = this.dspLast;
            } else { // more than 1
                // The saved chapter is compared with the stored file, which carries the leading
                // "/"; if nothing matches, the first book is opened.
                for(int i = 0; i < nBooks; i++) {
                    if(books[i].file.equals(ExitPosition.chapter)) {
                        bkiItem = books[i];
                        break;
                    }
                }
                if(bkiItem == null) {
                    bkiItem = books[0];
                }
                dspBack = lstBook;
            }
            
            // If the book cannot be opened, the list is shown instead.
            if(!readBook(bkiItem, dspBack, ExitPosition.position)) {
                display.setCurrent(lstBook);
            }
        }
    }

    /**
     * 
     * @param cmd
     * @param disp
     */
    public void commandAction(Command cmd, Displayable disp) {
        // Either the Read command or selecting an item in the IMPLICIT list opens the book.
        if((cmd == cmdGo) || (cmd == List.SELECT_COMMAND)) {
            int nSelectedIndex = lstBook.getSelectedIndex();
            if(nSelectedIndex >= 0) {
                // Books chosen by hand always start at position 0; on failure the title shows the
                // failure text plus the book name.
                if(readBook(books[nSelectedIndex], lstBook, 0)) {
                    lstBook.setTitle(bookName);
                } else {
                    lstBook.setTitle(Language.getString(Language.ID_FAIL_OPEN) + books[nSelectedIndex].name);
                }
            }
        } else if(cmd == cmdBack) {
            // After going back, the list and commands are released, and a later show() rebuilds
            // them.
            display.setCurrent(dspLast);
            releaseRes();
        }
    }
    
    private boolean readBook(BookItem bkiItem_, Displayable dspBack, int nPositionToSet) { // return false if open fail
        // Asks for a collection before the new Book and canvas are allocated.
        System.gc();
        Book bkBook = new Book(bkiItem_);
        // open() fails when the book's file has no resource, and the canvas is only created on
        // success.
        if(bkBook.open()) {
            cavBook = new CanvasBook();
            cavBook.setBook(bkBook);
            cavBook.show(display, dspBack, nPositionToSet);
            return true;
        } else {
            return false;
        }
    }
    
    private void releaseRes() {
        lstBook = null;
        cmdBack = null;
        cmdGo = null;
        System.gc();
    }
}
