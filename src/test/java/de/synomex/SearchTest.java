/*
 * Checks search on the movies and TV tabs. search presses the search button, types the text and
 * fires the keyboard's search action. A results fragment of the same type then replaces the tab.
 * titles turns a row's adapter into its Content titles in adapter order, for comparison.
 */
package de.synomex;

import static de.synomex.BrowseTest.row;
import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.leanback.widget.ObjectAdapter;

import de.synomex.activities.HomeActivity;
import de.synomex.contents.Content;
import de.synomex.fragments.FilmsFragment;
import de.synomex.fragments.TVFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Search on the movies tab (movies and series) and on the TV tab (channels and world TV). */
public class SearchTest extends AppTest {

    /**
     * onEditorAction with IME_ACTION_SEARCH acts like pressing the keyboard's search key.
     */
    private static void search(HomeActivity home, String text) {
        home.findViewById(R.id.searchButton).performClick();
        EditText box = home.findViewById(R.id.searchTextBox);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Every item is cast to Content, so a row holding anything else, such as a message string,
     * fails with ClassCastException.
     */
    private static List<String> titles(ObjectAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.size(); i++) {
            titles.add(((Content) adapter.get(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void moviesTabFindsMoviesAndSeries() {
        HomeActivity home = home();
        home.findViewById(R.id.movieButton).performClick();
        FilmsFragment tab = showing(home, FilmsFragment.class);
        search(home, "harbour");
        // Results arrive as a new fragment instance, so the test waits until the shown fragment is
        // no longer the tab.
        waitFor(() -> shown(home) != tab);
        FilmsFragment found = showing(home, FilmsFragment.class);
        // Row 0 holds the matching movie and row 1 the matching series; the lowercase "harbour"
        // also matches titles starting with "Harbour".
        assertEquals(List.of("Harbour Days"), titles(row(found, 0).getAdapter()));
        assertEquals(List.of("Harbour Stories"), titles(row(found, 1).getAdapter()));
    }

    @Test
    public void tvTabFindsChannelsAndWorldTV() {
        HomeActivity home = home();
        home.findViewById(R.id.tvButton).performClick();
        TVFragment tab = showing(home, TVFragment.class);
        // The search starts only after all six TV rows exist.
        waitFor(() -> tab.getAdapter().size() == 6);
        search(home, "news");
        waitFor(() -> shown(home) != tab);
        TVFragment found = showing(home, TVFragment.class);
        // All three matches land in row 0 in this order, with world TV's Coast News last.
        assertEquals(List.of("News 24", "World News", "Coast News"), titles(row(found, 0).getAdapter()));
    }

    @Test
    public void nothingFoundShowsItsMessage() {
        HomeActivity home = home();
        home.findViewById(R.id.movieButton).performClick();
        showing(home, FilmsFragment.class);
        search(home, "zzz");
        // With no match, a message carrying searchIsNull is started instead of a results fragment.
        assertEquals(home.getString(R.string.searchIsNull), messageOf(nextStarted(home)));
    }
}
