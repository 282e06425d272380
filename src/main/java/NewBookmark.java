/*
 * Lets the user confirm and name a bookmark, then hands it to a listener. show() records the
 * screen currently on display, builds a form showing how far through the book the bookmark sits
 * and a title field, and puts the form on screen. commandAction() runs when OK or Cancel is
 * pressed. On OK it copies the typed title into the bookmark, using a default when the title is
 * empty, and passes the bookmark to the listener. Both commands restore the earlier screen and
 * clear the fields, so show() has to be called before each use.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NewBookmark implements CommandListener {

    private Form frmNewBookmark;
    private TextField tfTitle;
    private Command cmdOk;
    private Command cmdCancel;
    private Bookmark bmkNew;
    private int bookLength;
    private Display display;
    private Displayable dspLast;
    private BookmarkListener bookmarkListener;

    /**
     * The length is kept only to work out the percentage shown on the form.
     */
    public NewBookmark(int nLength) {
        bookLength = nLength;
    }

    public void show(Bookmark bookmark, Display disp, BookmarkListener listener) {
        //Initialize information
        display = disp;
        // This is captured before the form replaces it, so commandAction can return to the same
        // screen.
        dspLast = disp.getCurrent();
        bookmarkListener = listener;
        bmkNew = bookmark;

        //Initialize widgets
        frmNewBookmark = new Form(Language.getString(Language.ID_NEW_BOOKMARK));
        frmNewBookmark.append(Language.getString(Language.ID_BOOKMARK_POSITION) + Integer.toString(bookmark.percent(bookLength)) + "%");
        // The field starts with the bookmark's current title and accepts at most 32 characters.
        tfTitle = new TextField(Language.getString(Language.ID_BOOKMARK_TITLE), bookmark.title, 32, TextField.ANY);
        frmNewBookmark.append(tfTitle);
        cmdOk = new Command(Language.getString(Language.ID_OK), Command.OK, 1);
        cmdCancel = new Command(Language.getString(Language.ID_CANCEL), Command.CANCEL, 1);
        frmNewBookmark.addCommand(cmdOk);
        frmNewBookmark.addCommand(cmdCancel);
        frmNewBookmark.setCommandListener(this);
        disp.setCurrent(frmNewBookmark);
    }

    public void commandAction(Command cmd, Displayable dsp) {
        if (cmd == cmdOk) {
            //Add bookmark
            bmkNew.title = tfTitle.getString();
            // For example, an empty title at position 1200 becomes the localized bookmark label
            // followed by 1200.
            if (bmkNew.title == null || bmkNew.title.length() == 0) {
                bmkNew.title = Language.getString(Language.ID_BOOKMARK) + Integer.toString(bmkNew.position);
            }
            bookmarkListener.newBookmark(bmkNew);
        } else if (cmd == cmdCancel) {
        }

        //Back to book display
        display.setCurrent(dspLast);

        //Free objects
        frmNewBookmark = null;
        // Clearing these releases the form and the listener once the dialog closes.
        tfTitle = null;
        cmdOk = null;
        cmdCancel = null;
        bmkNew = null;
        bookmarkListener = null;
        display = null;
        dspLast = null;
    }
}
