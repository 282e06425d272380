import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Search form for one book. The start position comes from the reading position or from a 0–10
 * gauge. Results are shown in the form, and Back reports the book's current position to the
 * listener.
 */
public class Search implements CommandListener, ItemStateListener {

    private Display display;
    private Displayable dspLast;

    private SearchListener sl;
    private Form frmSearch;
    private TextField tfSearch;
    private Gauge ggFrom;
    private StringItem siResult;
    private Command cmdFind;
    private Command cmdBack;
    private int position;
    private Book book; //Specified to the book be searched
    /**
     * Static, so the last searched text survives between shows and is filled in again next time.
     */
    private static String strToSearch = null;

    public Search() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Show search form
    public void show(Book b, Display disp, SearchListener listener) {
        display = disp;
        dspLast = display.getCurrent();
        book = b;
        position = book.currentPosition(); //Start from current position by default
        sl = listener;

        //Initialize widgets
        frmSearch = new Form(Language.getString(Language.ID_SEARCH_TEXT));
        tfSearch = new TextField(Language.getString(Language.ID_SEARCH_TEXT) + ":", strToSearch, 20, TextField.ANY);
        frmSearch.append(tfSearch);
        // Interactive gauge from 0 to 10; each step is a tenth of the book.
        ggFrom = new Gauge(null, true, 10, 0);
        siResult = new StringItem(Language.getString(Language.ID_SEARCH_RESULT), null);
        // Called before the gauge is appended so its label and value already match the start
        // position. A zero-length book is reported in the result item, so that exists first.
        showSearchFromPosition(true);
        frmSearch.append(ggFrom);
        frmSearch.setItemStateListener(this);
        frmSearch.append(siResult);
        cmdFind = new Command(Language.getString(Language.ID_SEARCH), Command.OK, 1);
        cmdBack = new Command(Language.getString(Language.ID_BACK), Command.BACK, 3);
        frmSearch.addCommand(cmdFind);
        frmSearch.addCommand(cmdBack);
        frmSearch.setCommandListener(this);
        display.setCurrent(frmSearch);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Event for commands
    public void commandAction(Command cmd, Displayable dsp) {
        // Back releases the widgets and the book, so this object cannot handle commands again
        // until show is called.
        if (cmd == cmdFind) {
            //Search from the position
            goSearch();
        } else if (cmd == cmdBack) {
            //Back to book reading
            display.setCurrent(dspLast);

            //Trigger search completion event
            sl.searchResult(book.currentPosition());

            //Release all resources
            releaseRes();
        } else {
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Event for each level of gauge
    public void itemStateChanged(Item item) {
        //Clear search result text
        siResult.setText(null);

        if (item == ggFrom) {
            // Multiply before dividing to keep integer precision. For example, length 5000 with
            // value 3 gives 5000*3/10 = 1500.
            position = book.length() * ggFrom.getValue() / ggFrom.getMaxValue();
            showSearchFromPosition(false);
        } else {
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Show the search position
    private void showSearchFromPosition(boolean bSetGg) {
        // A zero-length book is only reported. The position, label and gauge are left unchanged.
        if (book.length() > 0) {
            if (position < 0) {
                position = 0;
            } else //Position at or past the end is moved back to length-2
            if (position >= book.length()) {
                position = book.length() - 2;
            } else {
            }

            //Show search position header
            int nPercent = position * 100 / book.length();
            // For example, position 1500 of 5000 shows "[30%]:1500".
            ggFrom.setLabel("[" + nPercent + "%]:" + position);

            //Show the position on gauge also
            if (bSetGg) {
                // The gauge is set only when the position did not come from the gauge, so a user's
                // drag is not overwritten. For example, 37% gives 3.
                ggFrom.setValue(nPercent / 10);
            }
        } else {
            //Error for invalid book
            siResult.setText(Language.getString(Language.ID_BOOK_INVALID_FOR_SEARCH));
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Release resources
    private void releaseRes() {
        // display, dspLast and sl are kept, because the Back branch has already used them.
        book = null;
        frmSearch = null;
        cmdFind = null;
        cmdBack = null;
        siResult = null;
        ggFrom = null;
        tfSearch = null;

        //Garbage collection
        System.gc();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Search
    private void goSearch() {
        // Stored in the static field before the check, so even an empty entry is what the next
        // show fills in.
        strToSearch = tfSearch.getString();

        if (strToSearch != null && strToSearch.length() > 0) {
            //Search text from certain position
            String strResult = book.search(strToSearch, position);

            if (strResult != null) {
                //Show the search result directly
                siResult.setText(strResult);
            } else //Not found
            {
                siResult.setText(Language.getString(Language.ID_NOT_FOUND));
            }

            //Set search position to current reading position
            position = book.currentPosition();
            // After each search the start goes back to the reading position, so the next search
            // does not begin at the gauge choice.
            showSearchFromPosition(true);
        } else {
            //Ask for text to search
            siResult.setText(Language.getString(Language.ID_INPUT_TEXT_FOR_SEARCH));
        }
    }
}
