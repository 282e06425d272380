/**
 * Callback that receives the reading position when the search form is closed with Back.
 */
public interface SearchListener {

    public void searchResult(int position);
}
