/*
 * Walks the browsing screens. The home slideshow and tiles are exercised by key presses and
 * clicks, and the leanback rows of the movies tab are read through their adapters, including
 * paging. Favourites are toggled and checked against the server, and a series opens its seasons
 * and plays an episode. Row and click helpers reach the BrowseSupportFragment adapters and
 * listeners directly, without views.
 */
package de.synomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import de.synomex.activities.HomeActivity;
import de.synomex.activities.PlayerActivity;
import de.synomex.contents.ContentCache;
import de.synomex.contents.Episode;
import de.synomex.contents.MovieContent;
import de.synomex.contents.SeriesContent;
import de.synomex.fragments.AppGridFragment;
import de.synomex.fragments.FilmsFragment;
import de.synomex.fragments.HomeFragment;
import de.synomex.fragments.MovieInfoFragment;
import de.synomex.fragments.MyArrayAdapter;
import de.synomex.fragments.NAFragment;
import de.synomex.fragments.SeriesInfoFragment;
import de.synomex.fragments.SeriesSeasonFragment;
import de.synomex.fragments.SettingsFragment;
import de.synomex.fragments.TVFragment;
import de.synomex.views.NavButton;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/** Home, the movies and series tab, movie details with favourites, and series seasons. */
public class BrowseTest extends AppTest {

    /**
     * Every top-level item of these browse fragments is cast to ListRow, so a non-row item fails
     * the cast.
     */
    static ListRow row(BrowseSupportFragment fragment, int index) {
        return (ListRow) fragment.getAdapter().get(index);
    }

    /**
     * The click passes the row itself as the row argument, as the listener would receive it from a
     * real click.
     */
    static void click(BrowseSupportFragment fragment, ListRow row, int index) {
        fragment.getOnItemViewClickedListener().onItemClicked(null, row.getAdapter().get(index), null, row);
    }

    /**
     * The top-left pixel of the background bitmap tells the slides apart; the drawable is assumed
     * to be a BitmapDrawable.
     */
    private static int posterColor(HomeActivity home) {
        Drawable poster = ((ImageView) home.findViewById(R.id.homeBackground)).getDrawable();
        Bitmap bitmap = ((BitmapDrawable) poster).getBitmap();
        return bitmap.getPixel(0, 0);
    }

    private static void press(HomeActivity home, int keyCode) {
        home.findViewById(R.id.homeBackground).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void homeShowsTheSlideshowAndTheTiles() {
        HomeActivity home = home();
        ArrayList<HomeActivity.Slides> slides = (ArrayList<HomeActivity.Slides>) field(home, "slides");
        assertEquals(3, slides.size());
        // The slideshow holds three slides, and their images load asynchronously, so stepping
        // waits until every slide has one.
        waitFor(() -> slides.stream().allMatch(slide -> slide.image != null));
        // the slideshow steps every 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int first = posterColor(home);
        // Pressing right shows a different slide and pressing left returns to the first, measured
        // by the sampled pixel.
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        int second = posterColor(home);
        assertNotEquals(first, second);
        press(home, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(first, posterColor(home));
        for (int id : new int[]{R.id.homeMovie5, R.id.homeTV5}) {
            // Tiles start with a ColorDrawable placeholder, so a different drawable means the
            // image has loaded.
            waitFor(() -> !(((ImageView) home.findViewById(id)).getDrawable() instanceof ColorDrawable));
        }

        home.findViewById(R.id.homeMovie2).performClick();
        showing(home, MovieInfoFragment.class);
        assertEquals("Harbour Days", text(home, R.id.movieName));
        home.onBackPressed();
        showing(home, HomeFragment.class);
        home.findViewById(R.id.homeTV1).performClick();
        assertEquals("News 24", open(home, PlayerActivity.class).getIntent().getStringExtra("name"));
    }

    @Test
    public void navButtonsSwitchTabs() {
        HomeActivity home = home();
        home.findViewById(R.id.movieButton).performClick();
        showing(home, FilmsFragment.class);
        home.findViewById(R.id.tvButton).performClick();
        showing(home, TVFragment.class);
        home.findViewById(R.id.appButton).performClick();
        showing(home, AppGridFragment.class);
        home.findViewById(R.id.accountButton).performClick();
        showing(home, SettingsFragment.class);

        // a nav button built in code, not inflated
        NavButton button = new NavButton(home);
        // A NavButton built in code must place its text in navButtonText just as an inflated one
        // does.
        button.setText("Apps");
        button.setImage(R.drawable.ic_app_icon);
        assertEquals("Apps", ((TextView) button.findViewById(R.id.navButtonText)).getText().toString());
    }

    @Test
    public void browseScreensStandWithoutASelectionOrASeries() {
        HomeActivity home = home();
        home.findViewById(R.id.movieButton).performClick();
        // A selection callback with all nulls must not throw on either tab.
        showing(home, FilmsFragment.class).getOnItemViewSelectedListener().onItemSelected(null, null, null, null);
        home.findViewById(R.id.tvButton).performClick();
        showing(home, TVFragment.class).getOnItemViewSelectedListener().onItemSelected(null, null, null, null);

        // With the cache reset there is no series, so the seasons fragment is expected to leave
        // its adapter unset.
        ContentCache.getCache().reset();
        SeriesSeasonFragment seasons = new SeriesSeasonFragment();
        // commitNow runs the transaction at once, so the assertion below sees the fragment after
        // its setup.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentLayout, seasons).commitNow();
        assertNull(seasons.getAdapter());
    }

    @Test
    public void aTabThePlanDeniesShowsNotAvailable() {
        // This user's plan denies the TV tab, so NAFragment appears there while movies still open.
        HomeActivity home = signIn("eva@example.com", "secret5");
        showing(home, HomeFragment.class);
        home.findViewById(R.id.tvButton).performClick();
        showing(home, NAFragment.class);
        home.findViewById(R.id.movieButton).performClick();
        showing(home, FilmsFragment.class);
    }

    @Test
    public void moviesTabFillsItsRowsAndPagesOnce() {
        HomeActivity home = home();
        home.findViewById(R.id.movieButton).performClick();
        FilmsFragment films = showing(home, FilmsFragment.class);
        // Row 0 holds two series, row 1 holds the empty-favourites text, and row 2 holds the first
        // page of 20 movies.
        assertEquals(home.getString(R.string.seriesTitle), row(films, 0).getHeaderItem().getName());
        assertEquals(2, row(films, 0).getAdapter().size());
        assertEquals(home.getString(R.string.favoritIsEmptyTitle), row(films, 1).getAdapter().get(0));
        ObjectAdapter movies = row(films, 2).getAdapter();
        assertEquals(20, movies.size());
        // genre rows, loaded when the tab opens
        waitFor(() -> row(films, 4).getAdapter().get(0) instanceof MovieContent);
        assertEquals("Drama", row(films, 4).getHeaderItem().getName());

        // Reading the last item, index 19, loads the next page; reading it twice must still add
        // only one page, so the size is 25 and not 30.
        movies.get(19);
        movies.get(19);
        waitFor(() -> movies.size() == 25);
        assertEquals("Evening Tide", ((MovieContent) movies.get(24)).getTitle());
        // Reading the new last item adds nothing further, so the size stays 25.
        movies.get(24);
        // An always-true wait just idles the main looper once, so any load the read started would
        // show.
        waitFor(() -> true);
        assertEquals(25, movies.size());

        // a row given fewer items tells its view of the new count
        MyArrayAdapter series = (MyArrayAdapter) row(films, 0).getAdapter();
        // The observer tracks the size the view would believe, whether the adapter reports a full
        // change or a range removal.
        int[] shown = {series.size()};
        series.registerObserver(new ObjectAdapter.DataObserver() {
            @Override
            public void onChanged() {
                shown[0] = series.size();
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                shown[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                shown[0] -= count;
            }
        });
        // Replacing two series with one must leave the tracked count at 1.
        series.replaceAll(Collections.singletonList(series.get(0)));
        assertEquals(1, shown[0]);
    }

    @Test
    public void movieDetailsAndFavourite() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.movieButton).performClick();
        FilmsFragment films = showing(home, FilmsFragment.class);
        click(films, row(films, 2), 0);
        showing(home, MovieInfoFragment.class);
        assertEquals("Northern Lights", text(home, R.id.movieName));
        assertEquals("1995", text(home, R.id.yearText));
        assertEquals("Germany", text(home, R.id.countryText));
        assertEquals("Director 1", text(home, R.id.directorText));
        assertEquals("Actor 1, Actress 1", text(home, R.id.castText));
        assertEquals("The story of Northern Lights.", text(home, R.id.movieDescriptionText));

        home.findViewById(R.id.faveImage).performClick();
        // favourites queries the server for subcategory 2; settle lets the add's reply arrive
        // before the second click, which removes it again.
        waitFor(() -> favourites("2") == 1);
        settle();
        home.findViewById(R.id.faveImage).performClick();
        waitFor(() -> favourites("2") == 0);
    }

    @Test
    public void seriesShowsASeasonRowEachAndPlaysAnEpisode() {
        HomeActivity home = home();
        home.findViewById(R.id.movieButton).performClick();
        FilmsFragment films = showing(home, FilmsFragment.class);
        click(films, row(films, 0), 0);
        showing(home, SeriesInfoFragment.class);
        assertEquals("Harbour Stories", text(home, R.id.movieName));
        // The play image of a series opens its seasons instead of a player.
        home.findViewById(R.id.playImage).performClick();
        SeriesSeasonFragment seasons = showing(home, SeriesSeasonFragment.class);
        waitFor(() -> seasons.getAdapter() != null);
        // One row per season, with three episodes in the first and two in the second.
        assertEquals(2, seasons.getAdapter().size());
        assertEquals(3, row(seasons, 0).getAdapter().size());
        assertEquals(2, row(seasons, 1).getAdapter().size());
        Episode second = (Episode) row(seasons, 1).getAdapter().get(1);
        assertEquals(2, second.getNumber());

        click(seasons, row(seasons, 1), 1);
        PlayerActivity player = open(home, PlayerActivity.class);
        assertEquals("Harbour Stories", player.getIntent().getStringExtra("name"));
        // The player receives the episode's media path under PATH_KEY, along with the series title
        // as name.
        assertEquals(second.getMedia().getPath(), player.getIntent().getStringExtra(HomeActivity.PATH_KEY));
        assertTrue(second.getMedia().getPath().endsWith("/files/movie.m3u8"));
    }
}
