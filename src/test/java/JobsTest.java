/*
 * Drives FormBook through the Midlet helper, one test a user job: each test starts the MIDlet with
 * an index, presses commands, keys and taps, and checks the forms, lists and the page CanvasBook
 * shows. Language is static and set from the index, so expected texts are looked up with
 * Language.getString after a start. Record stores live across Midlet.restart but not across
 * Midlet.start, which the resume and bookmark tests rely on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job of the MIDlet (jobs 1-8 and 13), each driving FormBook in MicroEmulator.
 */
public class JobsTest {

    /** The about text, in the language that the last start set. */
    private static String about() {
        // Called only after a start, since the index's language id decides which text comes back.
        return Language.getString(Language.ID_ABOUT);
    }

    /** Opens the book at that place of the list. */
    private static void read(int nIndex) throws Exception {
        // From the welcome form, Go shows the book list when the index holds more than one book.
        Midlet.press("Go");
        ((List) Midlet.current()).setSelectedIndex(nIndex, true);
        Midlet.press("Read");
    }

    @Test
    public void welcomePageShowsTitleMemoAndAbout() throws Exception {
        Midlet.start(Midlet.SHIPPED);
        Form frmWelcome = (Form) Midlet.current();
        // Title, memo lines, a blank line and the about text, each a string item.
        assertEquals("The Lamp on the Hill\nA short story in three chapters.\n"
                + "Written as the sample book of this reader.\n\n" + about() + "\n", Midlet.text(frmWelcome));
        assertNotNull(Midlet.command(frmWelcome, "Go"));
        assertNotNull(Midlet.command(frmWelcome, "Exit"));
        // The shipped index is a free edition, so there is no Protect command.
        assertNull(Midlet.command(frmWelcome, "Protect"));
    }

    @Test
    public void welcomePageWithoutBooksOffersOnlyExit() throws Exception {
        // An empty index, one that stops after the title, one with an unknown language id, and one
        // whose book count is not a number.
        String[][] indexes = {
            {},
            {"2", "Title"},
            {"3", "Title", "1", "ch1.txt,3732,One"},
            {"2", "Title", "two", "ch1.txt,3732,One"}
        };
        for (int i = 0; i < indexes.length; i++) {
            Midlet.start(indexes[i]);
            Form frmWelcome = (Form) Midlet.current();
            // Each leaves only the about text and the exit command.
            assertEquals(about() + "\n", Midlet.text(frmWelcome));
            // An id that is not 0-2 leaves the language as it was.
            assertNull(Midlet.command(frmWelcome, Language.getString(Language.ID_READ_BOOK)));
            assertNotNull(Midlet.command(frmWelcome, Language.getString(Language.ID_EXIT)));
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Midlet.start(Midlet.SHIPPED);
        Midlet.press("Exit");
        // After Exit the emulator no longer runs FormBook.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof FormBook);
    }

    @Test
    public void bookListSkipsBadDefinitionsAndOpensGoodOnes() throws Exception {
        Midlet.start(Midlet.PAID);
        Midlet.press("Go");
        List lstBook = (List) Midlet.current();
        assertEquals("Test Book", lstBook.getTitle());
        // The index's bad definition is left out of the list.
        assertEquals(3, lstBook.size());
        assertEquals("The Harbour Town", lstBook.getString(0));
        // An unnamed definition is named from its number, which need not match its list place.
        assertEquals("[3]", lstBook.getString(1));
        assertEquals("Lost Chapter", lstBook.getString(2));

        // A missing file keeps the list on screen and shows the failure in its title.
        lstBook.setSelectedIndex(2, true);
        Midlet.press("Read");
        assertTrue(Midlet.current() == lstBook);
        assertEquals("Fail to open:Lost Chapter", lstBook.getTitle());

        lstBook.setSelectedIndex(1, true);
        Midlet.press("Read");
        assertEquals("/ch2.txt", ((CanvasBook) Midlet.current()).getBook().file());
        assertTrue(Midlet.page().text.startsWith("Chapter Two"));
        // Back from the canvas returns to the list with its title restored.
        Midlet.press("Back");
        assertTrue(Midlet.current() == lstBook);
        assertEquals("Test Book", lstBook.getTitle());
        Midlet.press("Back");
        assertTrue(Midlet.current() instanceof Form);
    }

    @Test
    public void indexWithOneBookOpensItDirectly() throws Exception {
        // With a single book Go skips the list, and Back from the canvas goes straight to the
        // welcome form.
        Midlet.start(new String[] {"2", "Solo", "1", "ch1.txt,3732,One"});
        Midlet.press("Go");
        assertEquals("/ch1.txt", ((CanvasBook) Midlet.current()).getBook().file());
        Midlet.press("Back");
        assertTrue(Midlet.current() instanceof Form);
    }

    @Test
    public void readPagesThroughTheBook() throws Exception {
        Midlet.start(Midlet.SHIPPED);
        read(2);
        CanvasBook cavBook = (CanvasBook) Midlet.current();
        Page pgeFirst = Midlet.page();
        assertEquals(0, pgeFirst.position);
        // Carriage returns in the book file never reach the page text.
        assertTrue(pgeFirst.text.startsWith("Chapter Three: The Lighthouse Keeper\n\nThe new gear"));
        assertEquals(-1, pgeFirst.text.indexOf('\r'));

        Midlet.press("Next");
        // Each page starts where the one before ended.
        assertEquals(pgeFirst.length, Midlet.page().position);
        // DOWN moves a page on and UP one back, as Next and Previous do.
        Midlet.key(Canvas.DOWN);
        int nThird = Midlet.page().position;
        assertTrue(nThird > pgeFirst.length);
        Midlet.key(Canvas.UP);
        assertEquals(pgeFirst.length, Midlet.page().position);
        Midlet.key(Canvas.RIGHT);
        Midlet.key(Canvas.LEFT);
        Midlet.press("Previous");
        assertEquals(0, Midlet.page().position);

        // The expected page is x * 3232 / width less the first page's length, rounded down to
        // even: with width 176 and a 300-byte first page, 1616 - 300 = 1316.
        Midlet.tap(88, 5);
        assertEquals((88 * 3232 / cavBook.getWidth() - pgeFirst.length) / 2 * 2, Midlet.page().position);
        // A tap lower down at the same x gives the same page.
        Midlet.tap(88, 20);
        assertEquals((88 * 3232 / cavBook.getWidth() - pgeFirst.length) / 2 * 2, Midlet.page().position);
        Midlet.press("Go home");
        assertEquals(0, Midlet.page().position);

        // At most ten presses, stopping at the page that ends with the end marker.
        for (int i = 0; i < 10 && !Midlet.page().text.endsWith("\n<END>\n"); i++) {
            Midlet.press("Next");
        }
        assertTrue(Midlet.page().text.endsWith("that the harbour was near.\n\n<END>\n"));

        // At the last page the blue bar fills the whole width.
        Image imgCanvas = Image.createImage(cavBook.getWidth(), cavBook.getHeight());
        // Painting into an off-screen image lets a pixel two in from the right, one down, be read
        // back.
        cavBook.paint(imgCanvas.getGraphics());
        int[] rgb = new int[1];
        imgCanvas.getRGB(rgb, 0, 1, cavBook.getWidth() - 2, 1, 1, 1);
        // The mask drops alpha and keeps the RGB bits.
        assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void backSavesThePlaceAndGoResumesThere() throws Exception {
        Midlet.start(Midlet.SHIPPED);
        read(1);
        // Back from this page saves it as the place to resume.
        Midlet.press("Next");
        int nPosition = Midlet.page().position;
        Midlet.press("Back");
        assertTrue(Midlet.current() instanceof List);
        Midlet.press("Back");

        // Go now skips the list and opens the saved book at the saved page.
        Midlet.press("Go");
        assertEquals("/ch2.txt", ((CanvasBook) Midlet.current()).getBook().file());
        assertEquals(nPosition, Midlet.page().position);
        Midlet.press("Back");
        assertTrue(Midlet.current() instanceof List);

        // With the static place cleared and a restart over the same record stores, the place still
        // comes back, so it is also stored there.
        ExitPosition.chapter = null;
        ExitPosition.position = 0;
        Midlet.restart();
        Midlet.press("Go");
        assertEquals("/ch2.txt", ((CanvasBook) Midlet.current()).getBook().file());
        assertEquals(nPosition, Midlet.page().position);
    }

    @Test
    public void newBookmarkIsSavedOnOkOnly() throws Exception {
        Midlet.start(Midlet.SHIPPED);
        read(0);
        Midlet.press("Next");
        Page pgeBookmarked = Midlet.page();
        Midlet.press("New bookmark");
        Form frmNew = (Form) Midlet.current();
        assertEquals("New Bookmark", frmNew.getTitle());
        // The form shows a whole percent of 3732 bytes by integer division: position 400 gives 10.
        int nPercent = pgeBookmarked.position * 100 / 3732;
        assertEquals("Position:" + nPercent + "%\n", Midlet.text(frmNew));
        // The name field starts with the page's first 20 characters.
        assertEquals(pgeBookmarked.text.substring(0, 20), ((TextField) frmNew.get(1)).getString());
        Midlet.press("Ok");
        assertTrue(Midlet.current() instanceof CanvasBook);

        Midlet.press("Go home");
        // FIRE opens the same New Bookmark form, here named from the home page.
        Midlet.key(Canvas.FIRE);
        assertEquals("Chapter One: The Har", ((TextField) ((Form) Midlet.current()).get(1)).getString());
        // Cancel saves nothing, so only two bookmarks are listed below.
        Midlet.press("Cancel");
        Midlet.key(Canvas.FIRE);
        ((TextField) ((Form) Midlet.current()).get(1)).setString("");
        // An empty name still saves; the list shows it as Bookmark0.
        Midlet.press("Ok");

        Midlet.press("Bookmark List");
        List lstBookmark = (List) Midlet.current();
        assertEquals(2, lstBookmark.size());
        // Entries read "[percent]name", oldest first.
        assertEquals("[" + nPercent + "]" + pgeBookmarked.text.substring(0, 20), lstBookmark.getString(0));
        assertEquals("[0]Bookmark0", lstBookmark.getString(1));
    }

    @Test
    public void bookmarkListKeepsTenAndSurvivesRestart() throws Exception {
        Midlet.start(Midlet.SHIPPED);
        read(0);
        // Eleven bookmarks, b0 to b10, each at the page a tap at x = i * 16 on the top row shows.
        for (int i = 0; i < 11; i++) {
            Midlet.tap(i * 16, 0);
            Midlet.key(Canvas.FIRE);
            ((TextField) ((Form) Midlet.current()).get(1)).setString("b" + i);
            Midlet.press("Ok");
        }
        int nPosition = Midlet.page().position;
        // Back and a restart keep the bookmarks, and Go resumes the book, so the list shows what
        // the record store kept.
        Midlet.press("Back");
        Midlet.restart();
        Midlet.press("Go");
        Midlet.press("Go home");

        Midlet.press("Bookmark List");
        List lstBookmark = (List) Midlet.current();
        // Ten are kept: b0, the oldest, has gone, and the title shows the count.
        assertEquals("Bookmark List:10", lstBookmark.getTitle());
        assertEquals(10, lstBookmark.size());
        assertTrue(lstBookmark.getString(0).endsWith("]b1"));
        assertEquals("[" + (nPosition * 100 / 3732) + "]b10", lstBookmark.getString(9));
        lstBookmark.setSelectedIndex(9, true);
        Midlet.press("Go");
        assertEquals(nPosition, Midlet.page().position);

        Midlet.press("Bookmark List");
        lstBookmark = (List) Midlet.current();
        lstBookmark.setSelectedIndex(0, true);
        // Remove drops the selected entry, leaving b2 first.
        Midlet.press("Remove");
        assertEquals(9, lstBookmark.size());
        assertTrue(lstBookmark.getString(0).endsWith("]b2"));
        Midlet.press("Back");
        assertTrue(Midlet.current() instanceof CanvasBook);

        Midlet.press("Bookmark List");
        assertEquals(9, ((List) Midlet.current()).size());
        Midlet.press("Remove all");
        assertEquals(0, ((List) Midlet.current()).size());
        // An empty list has nothing to go to, so Go is gone; reopening the list shows it stays
        // empty.
        assertNull(Midlet.command(Midlet.current(), "Go"));
        Midlet.press("Back");
        Midlet.press("Bookmark List");
        assertEquals(0, ((List) Midlet.current()).size());
    }

    @Test
    public void searchShowsThePageWhereTheTextIsFound() throws Exception {
        Midlet.start(Midlet.SHIPPED);
        read(1);
        Midlet.press("Search text");
        Form frmSearch = (Form) Midlet.current();
        TextField tfSearch = (TextField) frmSearch.get(0);
        // Empty because Midlet.start clears Search's static text.
        assertEquals("", tfSearch.getString());
        Midlet.press("Search");
        assertEquals("Please enter text for searching!\n", Midlet.text(frmSearch));

        tfSearch.setString("zebra");
        Midlet.press("Search");
        assertEquals("Not found!\n", Midlet.text(frmSearch));

        tfSearch.setString("shepherd");
        Midlet.press("Search");
        // A match fills the form with text from the match on; Back shows the page holding it.
        assertTrue(Midlet.text(frmSearch).startsWith("shepherd who pointed the way"));
        Midlet.press("Back");
        assertTrue(Midlet.page().position > 0);
        assertTrue(Midlet.page().text.indexOf("shepherd") >= 0);

        // From 60% of the book on, the word is no longer found.
        Midlet.press("Go home");
        Midlet.press("Search text");
        frmSearch = (Form) Midlet.current();
        // The form keeps the last searched text.
        assertEquals("shepherd", ((TextField) frmSearch.get(0)).getString());
        Gauge ggFrom = (Gauge) frmSearch.get(1);
        // The label shows the start as a percent and a byte offset; value 6 stands for 60%, byte
        // 2208.
        assertEquals("[0%]:0", ggFrom.getLabel());
        ggFrom.setValue(6);
        // setValue alone notifies no listener, so the change is fired by hand.
        Midlet.changed(frmSearch, ggFrom);
        assertEquals("[60%]:2208", ggFrom.getLabel());
        Midlet.press("Search");
        assertEquals("Not found!\n", Midlet.text(frmSearch));
    }

    @Test
    public void languageIdPicksTheTexts() throws Exception {
        Midlet.start(new String[] {"0", "Title", "1", "ch1.txt,3732,One"});
        Form frmWelcome = (Form) Midlet.current();
        // Language id 0 gives non-English labels, on the welcome form and on the canvas this
        // command opens.
        assertNotNull(Midlet.command(frmWelcome, "看書"));
        assertNotNull(Midlet.command(frmWelcome, "離開"));
        assertTrue(Midlet.text(frmWelcome).endsWith(about() + "\n"));
        assertTrue(Midlet.text(frmWelcome).indexOf("電子書閱讀程式") >= 0);
        Midlet.press("看書");
        assertNotNull(Midlet.command(Midlet.current(), "下頁"));

        // Id 2 on the same index brings back the English labels.
        Midlet.start(new String[] {"2", "Title", "1", "ch1.txt,3732,One"});
        assertTrue(Midlet.text((Form) Midlet.current()).endsWith(about() + "\n"));
        assertNotNull(Midlet.command(Midlet.current(), "Go"));
    }
}
