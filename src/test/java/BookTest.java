/*
 * Checks Book against small texts written as UTF-16LE files on the test classpath, so every
 * character is two bytes and all positions and lengths are byte counts. open writes the text,
 * builds a BookItem whose length is twice the character count, sets rows, columns and a byte cap,
 * and opens the Book. The tests then move with getNextPage, getPrevPage and getPageAt and check
 * each page's text, position and length and eof. The last test loads Book and BookItem from a jar
 * in their own class loader and drives them by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Test;

/**
 * Book's paging, back history and page cache, on small books written as UTF-16LE resources.
 */
public class BookTest {

    /**
     * The marker the tests expect at the end of the last page's text.
     */
    private static final String END = "\n<END>\n";

    /**
     * Language is static and other test classes may leave another language set, so each test
     * starts from English.
     */
    @Before
    public void english() {
        Language.setLanguage(Language.LANGUAGE_ENGLISH);
    }

    /** Writes the text as the resource "/test.txt". */
    private static void write(String strText) throws Exception {
        // target/test-classes is on the test classpath, so Book finds this file as "/test.txt";
        // each call overwrites it.
        FileOutputStream fos = new FileOutputStream("target/test-classes/test.txt");
        fos.write(strText.getBytes("UTF-16LE"));
        fos.close();
    }

    /** Writes the text and opens it with that page layout. */
    private static Book open(String strText, int nRows, int nCols, int nMaxBytes) throws Exception {
        write(strText);
        BookItem bkiItem = new BookItem();
        // The definition's length is in bytes, two per character: 20 for "abcdefghij".
        assertTrue(bkiItem.parseDefinition("test.txt," + strText.length() * 2 + ",Test", 0));
        Book bkBook = new Book(bkiItem);
        bkBook.setPageParameters(nRows, nCols, nMaxBytes);
        assertTrue(bkBook.open());
        return bkBook;
    }

    @Test
    public void missingFileDoesNotOpen() {
        BookItem bkiItem = new BookItem();
        bkiItem.parseDefinition("none.txt,10,None", 0);
        assertFalse(new Book(bkiItem).open());
    }

    @Test
    public void rowsHoldOneColumnLessAndWideCharactersTakeTwo() throws Exception {
        // Each row holds cols - 1 = 4 columns, so two rows take 8 characters, 16 bytes, and the
        // second page starts at byte 16.
        Book bkBook = open("abcdefghij", 2, 5, 100);
        Page pgePage = bkBook.getNextPage();
        assertEquals("abcdefgh", pgePage.text);
        assertEquals(0, pgePage.position);
        assertEquals(16, pgePage.length);
        assertFalse(bkBook.eof());
        pgePage = bkBook.getNextPage();
        assertEquals("ij" + END, pgePage.text);
        assertEquals(16, pgePage.position);
        assertTrue(bkBook.eof());

        // Wide characters fill two columns: row one holds two of them, row two the third plus
        // "ab".
        bkBook = open("中文字abc", 2, 5, 100);
        assertEquals("中文字ab", bkBook.getNextPage().text);
    }

    @Test
    public void blankLinesUseNoRowsAndCarriageReturnsAreDropped() throws Exception {
        // The empty lines use no rows, so only "c" spills onto the second page.
        Book bkBook = open("a\n\n\nb\nc", 2, 5, 100);
        assertEquals("a\n\n\nb\n", bkBook.getNextPage().text);
        assertEquals("c" + END, bkBook.getNextPage().text);

        bkBook = open("a\r\nb\r\nc", 2, 5, 100);
        Page pgePage = bkBook.getNextPage();
        assertEquals("a\nb\n", pgePage.text);
        // The length counts the dropped carriage returns: a, CR, LF, b, CR, LF are 6 characters,
        // 12 bytes.
        assertEquals(12, pgePage.length);
        assertEquals(12, bkBook.getNextPage().position);
    }

    @Test
    public void pageStopsAtMaxBytes() throws Exception {
        // Ten columns would allow more, but the 6-byte cap ends each page after 3 characters.
        Book bkBook = open("abcdefghij", 5, 10, 6);
        assertEquals("abc", bkBook.getNextPage().text);
        assertEquals("def", bkBook.getNextPage().text);
    }

    @Test
    public void previousPagesComeFromTheLastSevenThenStepBackOnePage() throws Exception {
        // One row of eight characters: each page is 16 bytes.
        StringBuffer sbText = new StringBuffer();
        for (char ch = 'a'; ch < 'k'; ch++) {
            sbText.append(ch).append(ch).append(ch).append(ch).append(ch).append(ch).append(ch).append(ch);
        }
        // Nine columns give eight characters a row; ten runs of eight make 160 bytes, with pages
        // every 16 bytes.
        Book bkBook = open(sbText.toString(), 1, 9, 100);
        bkBook.getPageAt(0);
        for (int i = 0; i < 9; i++) {
            bkBook.getNextPage();
        }
        // getPageAt(0) and nine getNextPage calls leave the page at 9 * 16 = 144 shown.
        assertEquals(144, bkBook.currentPosition());
        for (int nPosition = 128; nPosition >= 32; nPosition -= 16) {
            assertEquals(nPosition, bkBook.getPrevPage().position);
        }
        // With no history the step is rows * cols rounded down to even: 8 bytes.
        assertEquals(24, bkBook.getPrevPage().position);

        // 81 is rounded down to the even 80, and going back from this jump takes the 8-byte step
        // to 72.
        bkBook.getPageAt(81);
        assertEquals(80, bkBook.currentPosition());
        assertEquals(72, bkBook.getPrevPage().position);
        // Positions past the end clamp to 158, the last even byte before 160; negative ones clamp
        // to 0.
        assertEquals(158, bkBook.getPageAt(500).position);
        assertEquals(0, bkBook.getPageAt(-3).position);
    }

    @Test
    public void pagesAtTheEndAreNotRecordedForGoingBack() throws Exception {
        Book bkBook = open("aaaaaaaaaabbbbbbbbbb", 1, 11, 100);
        bkBook.getPageAt(0);
        assertEquals("bbbbbbbbbb", bkBook.getNextPage().text);
        // Past the last page the end-marker page keeps coming, yet one step back gives the b page.
        assertEquals(END, bkBook.getNextPage().text);
        assertEquals(END, bkBook.getNextPage().text);
        assertEquals("bbbbbbbbbb", bkBook.getPrevPage().text);
        assertEquals("aaaaaaaaaa", bkBook.getPrevPage().text);
    }

    @Test
    public void cacheKeepsFivePagesAndDropsTheOnesFurthestBack() throws Exception {
        String strText = "aaaabbbbccccddddeeeeffff";
        // Five columns give four characters a row, so pages start at 0, 8, 16, 24, 32 and 40.
        Book bkBook = open(strText, 1, 5, 100);
        bkBook.getPageAt(0);
        // Six pages read, one more than the cache holds, so page 0 is dropped.
        for (int i = 0; i < 5; i++) {
            bkBook.getNextPage();
        }
        // Changed text shows only on pages that are read again.
        write(strText.toUpperCase());
        // Page 8 stays lower case, so it comes from the cache; page 0 is read again from the
        // changed file.
        assertEquals("bbbb", bkBook.getPageAt(8).text);
        assertEquals("AAAA", bkBook.getPageAt(0).text);
        // Full again: the nearest page after the stream position goes.
        assertEquals("bbbb", bkBook.getPageAt(8).text);
        // Page 16 made room for page 0, so it is reread in upper case; page 24 stayed cached.
        assertEquals("CCCC", bkBook.getPageAt(16).text);
        assertEquals("dddd", bkBook.getPageAt(24).text);

        // A change to a returned Page must not reach the cached one.
        bkBook.getPageAt(8).text = "changed";
        assertEquals("bbbb", bkBook.getPageAt(8).text);
    }

    @Test(timeout = 10000)
    public void searchFromNearTheEndOfABookInAJarEnds() throws Exception {
        // In a jar, as a MIDlet ships, skip gives 0 at the end of a resource. Book and the book file
        // are loaded from there.
        File fleJar = new File("target/book.jar");
        JarOutputStream josJar = new JarOutputStream(new FileOutputStream(fleJar));
        josJar.putNextEntry(new ZipEntry("jarred.txt"));
        // Six characters, 12 bytes, as in the definition below.
        josJar.write("abcdef".getBytes("UTF-16LE"));
        josJar.close();
        // With a null parent these classes differ from the test's Book and BookItem, so they are
        // used by reflection, and the book file comes from the jar.
        ClassLoader clsLoader = new URLClassLoader(new URL[] {
            new File("target/classes").toURI().toURL(), fleJar.toURI().toURL()}, null);
        Class clsItem = clsLoader.loadClass("BookItem");
        Object bkiItem = clsItem.newInstance();
        clsItem.getMethod("parseDefinition", String.class, int.class).invoke(bkiItem, "jarred.txt,12,Jarred", 0);
        Class clsBook = clsLoader.loadClass("Book");
        Object bkBook = clsBook.getConstructor(clsItem).newInstance(bkiItem);
        clsBook.getMethod("setPageParameters", int.class, int.class, int.class).invoke(bkBook, 2, 5, 100);
        assertTrue(((Boolean) clsBook.getMethod("open").invoke(bkBook)).booleanValue());

        // "ef" starts at byte 8, before the start of 10, so search returns null.
        assertNull(clsBook.getMethod("search", String.class, int.class).invoke(bkBook, "ef", 10));
        // The stream position stays in step, so the next page is read from the right place.
        Object pgePage = clsBook.getMethod("getPageAt", int.class).invoke(bkBook, 2);
        assertTrue(((String) pgePage.getClass().getField("text").get(pgePage)).startsWith("bcdef"));
    }
}
