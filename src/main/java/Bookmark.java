/**
 * Holds a book position with a one-line title: setTitle strips every CR and LF from page text, and
 * percent turns the position into a 0–100 share of a book length.
 */
public class Bookmark {
    
    public String title; // The text on specified position
    public int position; // The current position in book
    
    public Bookmark() {
    }
    
    public void setTitle(String strPageText) {
        if(strPageText != null) {
            StringBuffer sbPageText = new StringBuffer("");
            for(int i = 0; i < strPageText.length(); i++) {
                char ch = strPageText.charAt(i);
                if(ch != '\r' && ch != '\n') {
                    sbPageText.append(ch);
                }
            }
            this.title = sbPageText.toString();
        } else {
            this.title = null;
        }
    }
    
    public int percent(int nBookLength) {
        if(nBookLength > 0) {
            // Integer division truncates, so position 1500 of 4000 gives 37; values outside 0–100
            // are clamped, and a non-positive length gives 0.
            int nPercent = position * 100 / nBookLength;
            if(nPercent < 0)
                nPercent = 0;
            if(nPercent > 100)
                nPercent = 100;
            return nPercent;
        } else {
            return 0;
        }
    }
}
