/**
 * Callback for creating a bookmark and for jumping to a chosen one.
 */
public interface BookmarkListener {
    /**
     * Called for a new bookmark.
     */
    public void newBookmark(Bookmark bkmBookmark);
    
    /**
     * Goto the bookmark.
     */
    public void gotoBookmark(Bookmark bkmBookmark);
}
