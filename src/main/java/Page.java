/**
 * Text pages (or paragraph, chapter) for reading
 *
 */
public class Page {

    //Position and length of text (in string) for one page/chapter
    public int position = 0;
    public int length = 0;
    public String text = null;

    public Page copy() {
        Page page = new Page();
        page.position = position;
        page.length = length;
        // The copy gets its own String. text must be non-null here, or the String constructor
        // throws NullPointerException.
        page.text = new String(text);

        return page;
    }
}
