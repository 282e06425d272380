import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

/**
 * Pages through a book resource read as two-byte text units. It keeps the start positions of up to
 * STACK_SIZE earlier pages for stepping back, and up to CACHE_SIZE read pages so that revisits
 * avoid rereading the stream.
 */
public class Book {
    private String file;
    private String name;
    private int length;
    
    private Stack stkPages;
    private final int STACK_SIZE = 7;
    private Vector vctCache;
    private final int CACHE_SIZE = 5;
    private DataInputStream disBook;
    /**
     * Number of bytes consumed from disBook. Every read and skip must keep it in step, because
     * seeking and cache eviction depend on it.
     */
    private int currentStreamPosition;
    private Page currentPage;
    private boolean bEof;
    private int pageMaxBytes, pageRows, pageCols;
    
    public Book(BookItem bkiItem) {
        file = bkiItem.file;
        name = bkiItem.name;
        length = bkiItem.length;
        disBook = null;
        bEof = false;
        currentStreamPosition = 0;
        currentPage = null;
        
        stkPages = new Stack();
        // One extra slot because getNextPage pushes before trimming back to STACK_SIZE.
        stkPages.ensureCapacity(STACK_SIZE + 1);
        vctCache = new Vector();
        vctCache.ensureCapacity(CACHE_SIZE + 1);
        
        // Placeholder layout until setPageParameters is called.
        pageMaxBytes = 10;
        pageRows = 1;
        pageCols = 10;        
    }
    
    /**
     * pageMaxBytes is expected to be even, because each stored unit writes two bytes after a
     * single bound check.
     */
    public void setPageParameters(int pageRows, int pageCols, int pageMaxBytes) {
        this.pageRows = pageRows;
        this.pageCols = pageCols;
        this.pageMaxBytes = pageMaxBytes;
    }
    
    public String file() {
        return file;
    }
    
    public String name() {
        return name;
    }
    
    public int length() {
        return length;
    }
    
    /**
     * Valid only after open(), which creates the first currentPage.
     */
    public int currentPosition() {
        return currentPage.position;
    }
    
    public boolean opened() {
        if(disBook == null) {
            return false;
        } else {
            return true;
        }
    }
    
    public boolean eof() {
        return bEof;
    }
    
    public Page getNextPage() {
        try {
            Page pgeCached;
            
            // The next page starts where the current one ends, e.g. position 100 with length 40
            // gives 140. After open() the placeholder page has length 0, so the first call reads
            // from 0.
            pgeCached = getCachedPageAt(currentPage.position + currentPage.length);

            // Pages whose text is no longer than the end marker, such as an empty final page, are
            // not recorded for stepping back.
            if((currentPage != null) && (currentPage.text.length() > Language.getString(Language.ID_END_OF_BOOK).length())) {
                stkPages.push(new Integer(currentPage.position));
                // Drops the oldest position, which sits at index 0.
                while(stkPages.size() > STACK_SIZE) {
                    stkPages.removeElementAt(0);
                }
            }
            
            currentPage = pgeCached;
            return pgeCached;
        } catch (IOException e) {
            return null;
        }
    }
    
    public Page getPrevPage() {
        int nPagePosition;
        
        if(!stkPages.empty()) {
            nPagePosition = ((Integer) stkPages.pop()).intValue();
        } else {
            // With no history, step back one page's worth of bytes, rounded down to even so an
            // even position stays even. For example, 3 rows of 5 columns gives 15 / 2 * 2 = 14.
            nPagePosition = currentPage.position - (pageRows * pageCols / 2 * 2); // ugly but just working
            if(nPagePosition < 0) {
                nPagePosition = 0;
            }
        }
        
        try {
            currentPage = getCachedPageAt(nPagePosition);
            return currentPage;
        } catch (IOException e) {
            return null;
        }
    }
    
    public Page getPageAt(int nPagePosition) {
        // Clamps to 0 .. length - 2, then rounds down to even, e.g. 1001 becomes 1000.
        if(nPagePosition < 0) {
            nPagePosition = 0;
        } else if(nPagePosition >= length) {
            nPagePosition = length - 2;
        }
        nPagePosition = (nPagePosition >> 1) << 1;
        
        // The back history leads elsewhere after a jump, so it is cleared.
        stkPages.removeAllElements();
        try {
            currentPage = getCachedPageAt(nPagePosition);
            return currentPage;
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * Get page from cache by given position.
     * It will do file operation, like move file pointer
     * ,when page is not exist in cache.
     * @param nPagePosition
     * @return the page at the given position.
     */
    private Page getCachedPageAt(int nPagePosition) throws IOException {
        Page pgeCached;
        
        pgeCached = findPageInCache(nPagePosition);
        if(pgeCached != null) {
            return pgeCached;
        }
        
        // The stream only moves forward. A later position is reached by skipping; an earlier one
        // by reopening the resource and skipping from 0.
        if(disBook == null) {
            refreshStream();
            skipBytes(nPagePosition);
        } else if(nPagePosition != currentStreamPosition) {
            if(nPagePosition > currentStreamPosition) {
                skipBytes(nPagePosition - currentStreamPosition);
            } else { // less than
                refreshStream();
                skipBytes(nPagePosition);
            }
        } // else equal, do nothing
        
        // The stream now sits at nPagePosition, which readPageFromStream records as the page
        // position.
        pgeCached = readPageFromStream();
        savePageToCache(pgeCached);
        return pgeCached;
    }
    
    /**
     * Search page stored in cache.
     * @param nPagePosition
     * @return a copy of the cached page. If no page matched it will return null.
     */
    private Page findPageInCache(int nPagePosition) {
        boolean bFound = false;
        Page pgeCached = null;
        
        for(int i = 0; i < vctCache.size(); i++) {
            pgeCached = (Page) vctCache.elementAt(i);
            if(pgeCached.position == nPagePosition) {
                bFound = true;
                break;
            }
        }
        
        if(bFound) {
            return pgeCached.copy();
        } else {
            return null;
        }
    }
    
    /**
     * Save the page in cache. If no space for the page,
     * first try to remove the nearest page after the
     * current stream position. If there is none,
     * remove the page of the smallest position, and then
     * put it in the cache.
     * @param pgePage
     */
    private void savePageToCache(Page pgePage) {
        int nIndex;
        
        // Runs after the page is read, so currentStreamPosition is the end of that page.
        if(vctCache.size() >= CACHE_SIZE) {
            nIndex = findIndexAfterPosition(currentStreamPosition);
            if(nIndex < 0) {
                nIndex = findIndexMinPosition();
                if(nIndex >= 0) {
                    vctCache.removeElementAt(nIndex);
                }
            } else {
                vctCache.removeElementAt(nIndex);
            }
        }
        
        vctCache.addElement(pgePage.copy());
    }
    
    /**
     * Find index of page of the mini-position in cache.
     * @return index of the mini
     */
    private int findIndexMinPosition() {
        int nFoundIndex = -1;
        // Stays -1 only when the cache is empty.
        int nMinPosition = Integer.MAX_VALUE;
        Page pgeCached;
        
        for(int i = 0; i < vctCache.size(); i++) {
            pgeCached = (Page) vctCache.elementAt(i);
            if(pgeCached.position < nMinPosition) {
                nFoundIndex = i;
                nMinPosition = pgeCached.position;
            }
        }
        
        return nFoundIndex;
    }
    
    /**
     * Find index of the cached page of the smallest position after the given one.
     * @return the index, or -1 if there is none
     */
    private int findIndexAfterPosition(int nPosition) {
        int nFoundIndex = -1;
        int nMinPosition = Integer.MAX_VALUE;
        Page pgeCached;
        
        for(int i = 0; i < vctCache.size(); i++) {
            pgeCached = (Page) vctCache.elementAt(i);
            // Strictly after, so a page starting exactly at nPosition is not chosen.
            if(pgeCached.position > nPosition && pgeCached.position < nMinPosition) {
                nFoundIndex = i;
                nMinPosition = pgeCached.position;
            }
        }
        
        return nFoundIndex;
    }
    
    /**
     * 
     * @return whther open ok
     */
    public boolean open() {
        try {
            refreshStream();
        } catch (IOException e) {
            return false;
        }
        // A reopened book starts with no history and no cached pages. The placeholder page of
        // length 0 makes getNextPage read from position 0.
        stkPages.removeAllElements();
        vctCache.removeAllElements();
        currentPage = new Page();
        currentPage.position = 0;
        currentPage.length = 0;
        currentPage.text = Language.getString(Language.ID_ERROR_OPEN_CHAPTER);
        
        // False both on an I/O failure and when the resource is not found.
        return disBook != null;
    }
    
    /**
     * Reload stream from beginning.
     * @throws IOException
     */
    private void refreshStream() throws IOException {
        if(disBook != null) {
            disBook.close();
        }
        // A missing resource leaves disBook null rather than throwing.
        InputStream isFile = getClass().getResourceAsStream(file);
        if(isFile == null) {
            disBook = null;
        } else {
            disBook = new DataInputStream(isFile);
        }
        bEof = false;
        currentStreamPosition = 0;
    }
    
    private void skipBytes(int nSize) throws IOException {
        int nSkip = nSize;
        int nLoad;
        int nSkipped;
        
        // skip may move less than asked, so it repeats until nSize bytes are skipped, at most 2000
        // per call. When it moves nothing, one byte is read instead, which throws
        // EOFException at end of stream.
        while(nSkip > 0) {
            if(nSkip > 2000) {
                nLoad = 2000;
            } else {
                nLoad = nSkip;
            }
            nSkipped = (int) disBook.skip(nLoad);
            if(nSkipped == 0) {
                disBook.readByte();
                nSkipped = 1;
            }
            nSkip -= nSkipped;
            currentStreamPosition += nSkipped;
        }
    }
    
    
    public void close() {
        stkPages.removeAllElements();
        try {
            if(disBook != null)
                disBook.close();
        } catch (Exception ife) {
            // this is OK. Ignored
        }
        disBook = null;
    }
    
    private Page readPageFromStream() throws IOException {
        Page pgePage;
        
        pgePage = new Page();
        pgePage.position = currentStreamPosition;
        
        byte[] byContent = new byte[pageMaxBytes];
        int nByteIndex = 0;
        int nRowIndex = 0;
        int nColIndex;
        byte byFirst, bySecond;
        boolean bLineBreak;
        
        // Units are two bytes, low byte first, as the 0x0a, 0x00 newline test shows.
        while((nByteIndex < pageMaxBytes) && (nRowIndex < pageRows)) {
            nColIndex = 0;
            bLineBreak = false;
            
            try {
                // The column check comes before each read and a unit adds at most two columns, so
                // a row never exceeds pageCols. For example, with pageCols 10 a wide unit at
                // column 8 brings it to 10.
                while((nByteIndex < pageMaxBytes) && (nColIndex < pageCols - 1)) {
                    byFirst = disBook.readByte();
                    bySecond = disBook.readByte();
                    // length counts every consumed unit, skipped CRs included, so position +
                    // length is the start of the next page.
                    pgePage.length += 2;
                    
                    // The CR of a CR-LF pair is consumed but neither stored nor given a column.
                    if((byFirst == 0x0d) && (bySecond == 0x00)) {
                        // windows new line mark
                        continue;
                    } else {
                        // every char cost two cols, but if \n width cost only one col
                        byContent[nByteIndex++] = byFirst;
                        byContent[nByteIndex++] = bySecond;
                        nColIndex++;
                        if(bySecond != 0x00)
                            nColIndex++;
                        
                        // A newline ends the row. When it is the first unit of the row, the row is
                        // not counted, so blank lines do not use up rows.
                        if((byFirst == 0x0a) && (bySecond == 0x00)) {
                            if(nColIndex == 1) {
                                // empty line
                                bLineBreak = true;
                            }
                            break;
                        }
                    }
                }
             } catch (EOFException e) {
                 // End of stream ends the page with what was read so far.
                 bEof = true;
             }
            
            if(!bLineBreak) {
                nRowIndex++;
            }
            if(bEof) {
                break;
            }
        }
        
        currentStreamPosition += pgePage.length;
        
        pgePage.text = UnicodeString.byteArrayToString(byContent, nByteIndex);
        
        if(bEof) {
            // The end marker is added to the text only, not to length, so positions stay in file
            // bytes.
            pgePage.text += Language.getString(Language.ID_END_OF_BOOK);
        }
        return pgePage;
    }
    
    /**
     * @param strText
     * @param nStartPosition
     * @return null means no found.
     */
    public String search(String strText, int nStartPosition) {
        String strFound = null;
        
        if(strText == null || strText.length() == 0) {
            return null;
        }
        
        byte[] byMatch = UnicodeString.stringToByteArray(strText);
        byte[] bySource = null;
        
        try {
            refreshStream();
            // Restarts from the beginning of the file and skips L = byMatch.length bytes past
            // nStartPosition. The first window therefore covers nStartPosition + L to nStartPosition
            // + 2L - 1, e.g. start 100 with L 6 gives bytes 106 to 111.
            skipBytes(nStartPosition + byMatch.length);
            bySource = readBytes(disBook, byMatch.length);
            
            byte byData;
            boolean bEqual;
            
            // Slides the window one byte at a time, so matches at odd offsets are found too. End
            // of stream throws, and the search returns null.
            while(true) {
                bEqual = byteArrayEquals(byMatch, bySource);
                if(bEqual) {
                    break;
                }
                byData = disBook.readByte();
                currentStreamPosition++;
                pushByteToArray(byData, bySource);
            }
            
            if(bEqual) {
                // The window start is currentStreamPosition - L. getPageAt rounds it down to even
                // and clears the back history.
                strFound = getPageAt(currentStreamPosition - byMatch.length).text;
            }
        } catch(IOException e) {
            strFound = null;
        }
        
        return strFound;
    }
    
    /**
     * Shift the elements left by one and put the new element last,
     * so the length of destination is not changed.
     * @param dat
     * @param dst
     */
    private void pushByteToArray(byte dat, byte[] dst) {
        for(int i = 1; i < dst.length; i++) {
            dst[i - 1] = dst[i];
        }
        dst[dst.length - 1] = dat;
    }
    
    private byte[] readBytes(DataInputStream dis, int nLength) throws IOException, EOFException {
        byte[] byBuffer = new byte[nLength];

        for (int n = 0; n < nLength; n++) {
            byBuffer[n] = dis.readByte();
            // Keeps the stream position in step byte by byte.
            currentStreamPosition++;
        }
        
        return byBuffer;
    }
    
    private boolean byteArrayEquals(byte[] anArray, byte[] anotherArray) {
        // Compares over the first array's length; callers pass arrays of equal length.
        boolean bEqual = true;
        for(int i = 0; i < anArray.length; i++) {
            if(anArray[i] != anotherArray[i]) {
                bEqual = false;
                break;
            }
        }
        return bEqual;
    }
}
