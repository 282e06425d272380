/**
 * Encapsulate a item of book index.
 */
public class BookItem {
    public String file = null;
    public String name = null;
    public int length = 0;
    
    public BookItem() {
    }
    
    /**
     * 
     * @param strDefinition
     * @param nNumber
     * @return whether succeeded
     */
    public boolean parseDefinition(String strDefinition, int nNumber) {
        boolean bSucceeded = true;
        
        // A definition is file[,length[,name]], and only the first two commas split, so a name may
        // contain commas. "a.txt,2048,Intro" gives file "/a.txt", length 2048, name "Intro".
        int nFirstComma = strDefinition.indexOf(',');
        if(nFirstComma == -1) {
            file = strDefinition;
        } else {
            file = strDefinition.substring(0, nFirstComma);
            int nSecondComma = strDefinition.indexOf(',', nFirstComma+1);
            if(nSecondComma == -1) {
                try {
                    length = Integer.parseInt(strDefinition.substring(nFirstComma + 1));
                } catch (NumberFormatException e) {
                    length = 0;
                }
            } else {
                try {
                    length = Integer.parseInt(strDefinition.substring(nFirstComma + 1, nSecondComma));
                } catch (NumberFormatException e) {
                    length = 0;
                }
                name = strDefinition.substring(nSecondComma + 1);
            }
        }
        
        // Fails without a file or a positive length; an unparsable length counts as 0.
        if((file.length() > 0) && (length > 0)) {
            file = "/" + file; // add "/" before it
            if(name == null || name.length() == 0) {
                // Unnamed entries get their 1-based number, e.g. "[3]" for nNumber 2.
                name = "[" + Integer.toString(nNumber + 1) + "]";
            }
        } else {
            bSucceeded = false;
        }
        
        return bSucceeded;
    }
}
