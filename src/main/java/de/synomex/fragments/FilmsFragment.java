/*
 * Builds a leanback browse screen of horizontal rows of series and movies, gets all data from the
 * host activity through InterfaceHomeFrag, and opens the chosen item on click. In browse mode,
 * onCreate asks the activity to fetch each genre that has no movies yet. loadRows then lays out
 * the fixed rows 0 to 3 (series, favorite series, movies, favorite movies) and one row per genre
 * from position 4, with header ids equal to row positions. A row with no data shows a single text
 * tile, and notifyChange later swaps that tile for cards or appends new items. In search mode only
 * two result rows are built and notifyChange does nothing.
 */
package de.synomex.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import de.synomex.R;
import de.synomex.activities.HomeActivity;
import de.synomex.contents.ContentCache;
import de.synomex.contents.MovieContent;
import de.synomex.contents.SeriesContent;
import de.synomex.interfaces.InterfaceHomeFrag;

import java.util.ArrayList;

public class FilmsFragment extends BrowseSupportFragment {
    private static final String TAG = FilmsFragment.class.getSimpleName();
    /**
     * Size in pixels of the text tiles shown for empty, loading or error rows.
     */
    private static final int GRID_ITEM_WIDTH = 300;
    private static final int GRID_ITEM_HEIGHT = 200;
    /**
     * Adapter of all rows. Positions 0 to 3 are the fixed sections and genre rows follow, so the
     * replace() calls in notifyChange address rows by these positions.
     */
    private ArrayObjectAdapter mRowsAdapter;
    private InterfaceHomeFrag mListener;
    /**
     * Each of these stays null while its row shows a text tile instead of cards. notifyChange
     * reads null as the signal to build the card row rather than append to it.
     */
    private MyArrayAdapter movieAdapter, favMovieAdapter, seriesAdapter, favSeriesAdapter;
    /**
     * Kept parallel to mMovieByGenres: entry i belongs to row i + 4 and is null while that row
     * shows a loading, error or empty tile.
     */
    private ArrayList<MyArrayAdapter> moviesByGenreAdapter;
    private boolean isStopped = false, isSearch = false;
    /**
     * Id of the most recently selected row, read when the headers panel closes.
     */
    private long mLastRow = 0;
    /**
     * Genre list taken from the activity; its movies lists are read both here and in notifyChange
     * as the activity loads data.
     */
    private ArrayList<MovieContent.MovieGenres> mMovieByGenres;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The host activity must implement InterfaceHomeFrag, or this cast throws
        // ClassCastException.
        mListener = (InterfaceHomeFrag) getActivity();
        mMovieByGenres = mListener.getMoviesByGenres();
        moviesByGenreAdapter = new ArrayList<>();

        // The optional boolean argument "search" switches to the results layout; without arguments
        // the browse rows are built.
        Bundle args = getArguments();
        if (args != null) {
            isSearch = args.getBoolean("search", false);
        }
        setupUIElements();

        if (isSearch) {
            loadSearchRows();
        } else {
            // Genres with no movies yet get a fetch request before the rows are built, so their
            // rows start with a loading tile and notifyChange fills them once data arrives.
            if (mMovieByGenres.size() > 0) {
                for (int i = 0; i < mMovieByGenres.size(); i++) {
                    if (mMovieByGenres.get(i).movies.size() == 0) {
                        mListener.getMovieData(HomeActivity.GET_DATA, "0", mMovieByGenres.get(i).genreName);
                    }
                }
            }
            loadRows();
        }

        setupEventListeners();

        // Called last, after the rows and listeners exist; the same focusSearch(1) call is made
        // again when row 0 is selected with headers hidden.
        mListener.focusSearch(1);
    }

    private void setupEventListeners() {
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setBrowseTransitionListener(new HeaderTransitionListener());
    }

    /**
     * BackgroundManager is fetched for the current activity on each call, so this works only while
     * the fragment is attached.
     */
    public void updateBackground(Drawable drawable) {
        BackgroundManager.getInstance(getActivity()).setDrawable(drawable);
    }

    /**
     * Resets the background to the plain background color resource.
     */
    protected void clearBackground() {
        BackgroundManager.getInstance(getActivity()).setDrawable(getResources().getDrawable(R.color.background));
    }

    /**
     * Headers stay hidden in both modes; only the title differs between browse and search.
     */
    private void setupUIElements() {
        if (!isSearch) {
            setTitle(getString(R.string.moviesButton));
            setHeadersState(BrowseSupportFragment.HEADERS_HIDDEN);
        } else {
            setTitle(getString(R.string.searchFragTitle));
            setHeadersState(BrowseSupportFragment.HEADERS_HIDDEN);
        }
        setBrandColor(getResources().getColor(R.color.background));

    }

    /**
     * Builds the browse rows in a fixed order, because row positions double as header ids and
     * notifyChange replaces rows by position. Each fixed section gets either a text tile row,
     * leaving its adapter field null, or a card row backed by a MyArrayAdapter that is kept in a
     * field for later appends.
     */
    private void loadRows() {
        Log.e(TAG, "loading rows");
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        HeaderItem headerItem;
        int i;
        GridItemPresenter gridPresenter;
        ArrayObjectAdapter gridRowAdapter;
        CardPresenter cardPresenter;


        ArrayList<SeriesContent> seriesList = mListener.getSeriesArray();

        if (seriesList.size() == 0) {
            headerItem = new HeaderItem(0, getString(R.string.seriesTitle));
            gridPresenter = new GridItemPresenter();
            gridRowAdapter = new ArrayObjectAdapter(gridPresenter);
            // A single String item makes the row render through the text tile presenter instead of
            // cards.
            gridRowAdapter.add(getString(R.string.seriesEmpty));
            mRowsAdapter.add(new ListRow(headerItem, gridRowAdapter));
        } else {
            headerItem = new HeaderItem(0, getString(R.string.seriesTitle));
            cardPresenter = new CardPresenter(mListener);
            seriesAdapter = new MyArrayAdapter(cardPresenter, mListener, HomeActivity.SERIES_FRAG);
            seriesAdapter.replaceAll(seriesList);
            mRowsAdapter.add(new ListRow(headerItem, seriesAdapter));
        }

        ArrayList<SeriesContent> favSeriesList = mListener.getFaveSeries();

        if (favSeriesList.size() == 0) {
            headerItem = new HeaderItem(1, getString(R.string.seriesFavoriteTitle));
            gridPresenter = new GridItemPresenter();
            gridRowAdapter = new ArrayObjectAdapter(gridPresenter);
            gridRowAdapter.add(getString(R.string.favoritIsEmptyTitle));
            mRowsAdapter.add(new ListRow(headerItem, gridRowAdapter));
        } else {
            headerItem = new HeaderItem(1, getString(R.string.seriesFavoriteTitle));
            cardPresenter = new CardPresenter(mListener);
            favSeriesAdapter = new MyArrayAdapter(cardPresenter, mListener, HomeActivity.SERIES_FAVE);
            favSeriesAdapter.replaceAll(favSeriesList);
            mRowsAdapter.add(new ListRow(headerItem, favSeriesAdapter));
        }

        ArrayList<MovieContent> movieList = mListener.getMovieArray(false);

        if (movieList.size() == 0) {
            headerItem = new HeaderItem(2, getString(R.string.movieTitle));
            gridPresenter = new GridItemPresenter();
            gridRowAdapter = new ArrayObjectAdapter(gridPresenter);
            gridRowAdapter.add(getString(R.string.movieEmpty));
            mRowsAdapter.add(new ListRow(headerItem, gridRowAdapter));
        } else {
            headerItem = new HeaderItem(2, getString(R.string.movieTitle));
            cardPresenter = new CardPresenter(mListener);
            movieAdapter = new MyArrayAdapter(cardPresenter, mListener, HomeActivity.MOVIE_FRAG);
            movieAdapter.replaceAll(movieList);
            mRowsAdapter.add(new ListRow(headerItem, movieAdapter));
        }

        ArrayList<MovieContent> favMoviesList = mListener.getFaveMovies();

        if (favMoviesList.size() == 0) {
            headerItem = new HeaderItem(3, getString(R.string.movieFavoriteTitle));
            gridPresenter = new GridItemPresenter();
            gridRowAdapter = new ArrayObjectAdapter(gridPresenter);
            gridRowAdapter.add(getString(R.string.favoritIsEmptyTitle));
            mRowsAdapter.add(new ListRow(headerItem, gridRowAdapter));
        } else {
            headerItem = new HeaderItem(3, getString(R.string.movieFavoriteTitle));
            cardPresenter = new CardPresenter(mListener);
            favMovieAdapter = new MyArrayAdapter(cardPresenter, mListener, HomeActivity.MOVIE_FAVE);
            favMovieAdapter.replaceAll(favMoviesList);
            mRowsAdapter.add(new ListRow(headerItem, favMovieAdapter));
        }

        // Genre rows start at id and position 4. With three genres they occupy rows 4, 5 and 6,
        // and mRowsAdapter ends with seven rows.
        for (i = 0; i < mMovieByGenres.size(); i++) {
            headerItem = new HeaderItem(i + 4, mMovieByGenres.get(i).genreName);
            if (mMovieByGenres.get(i).movies.size() == 0) {
                gridPresenter = new GridItemPresenter();
                gridRowAdapter = new ArrayObjectAdapter(gridPresenter);
                gridRowAdapter.add(getString(R.string.loadingGenre));
                // A null is still added for a loading genre so that moviesByGenreAdapter stays
                // index-aligned with mMovieByGenres.
                moviesByGenreAdapter.add(null);
                mRowsAdapter.add(new ListRow(headerItem, gridRowAdapter));
            } else {
                cardPresenter = new CardPresenter(mListener);
                moviesByGenreAdapter.add(new MyArrayAdapter(cardPresenter, mListener, HomeActivity.MOVIE_GENRE_FRAG, mMovieByGenres.get(i).genreName));
                // The adapter just added is the last list entry, so size() - 1 reaches it.
                moviesByGenreAdapter.get(moviesByGenreAdapter.size() - 1).replaceAll(mMovieByGenres.get(i).movies);
                mRowsAdapter.add(new ListRow(headerItem, moviesByGenreAdapter.get(moviesByGenreAdapter.size() - 1)));
            }
        }



        // Assigned only after every row is added, so the fragment receives the complete row list.
        setAdapter(mRowsAdapter);
    }

    /**
     * Search layout puts movie results in row 0 and series results in row 1. Both are always card
     * rows, even for an empty result list. The adapters stay local because notifyChange ignores
     * search mode.
     */
    private void loadSearchRows() {
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        HeaderItem headerItem;
        CardPresenter cardPresenter;

        ArrayList<MovieContent> movieList = mListener.getSearchMovieArray();
        headerItem = new HeaderItem(0, getString(R.string.movieTitle));
        cardPresenter = new CardPresenter(mListener);
        MyArrayAdapter searchMovieAdapter = new MyArrayAdapter(cardPresenter, mListener, HomeActivity.WORLDTV);
        searchMovieAdapter.replaceAll(movieList);
        mRowsAdapter.add(new ListRow(headerItem, searchMovieAdapter));

        ArrayList<SeriesContent> seriesList = mListener.getSearchSeriesArray();
        headerItem = new HeaderItem(1, getString(R.string.seriesTitle));
        cardPresenter = new CardPresenter(mListener);
        MyArrayAdapter searchSeriesAdapter = new MyArrayAdapter(cardPresenter, mListener, HomeActivity.WORLDTV);
        searchSeriesAdapter.replaceAll(seriesList);
        mRowsAdapter.add(new ListRow(headerItem, searchSeriesAdapter));

        setAdapter(mRowsAdapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the reference to the host activity once the fragment is detached.
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        mListener.focusSearch(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when a list held by the listener has grown. Items from index oldListSize to the end
     * are appended to the row's adapter, so the lists must only grow at the tail. For example,
     * oldListSize 20 and a list now 30 long appends items 20 to 29. A list no longer than
     * oldListSize appends nothing. If the row still shows its text tile, it is replaced by a new
     * card row filled with the whole list.
     */
    public void notifyChange(boolean favorites, int oldListSize, String tag, String genre) {
        // Only the browse layout has the fixed row positions this method replaces, so in search
        // mode every update is ignored.
        if (!isSearch) {
            int i = 0;
            // The tag selects the section. MOVIE_FRAG covers favorite movies, all movies and genre
            // rows; SERIES_FRAG covers favorite series and all series; any other tag changes
            // nothing.
            if (tag.equals(HomeActivity.MOVIE_FRAG)) {
                if (favorites) {
                    ArrayList<MovieContent> favMoviesList = mListener.getFaveMovies();
                    // A null adapter means row 3 still shows its text tile, so the whole row is
                    // rebuilt from the current list at position 3.
                    if (favMovieAdapter == null) {
                        HeaderItem headerItem = new HeaderItem(3, getString(R.string.movieFavoriteTitle));
                        CardPresenter cardPresenter = new CardPresenter(mListener);
                        favMovieAdapter = new MyArrayAdapter(cardPresenter, mListener, HomeActivity.MOVIE_FAVE);
                        favMovieAdapter.replaceAll(favMoviesList);
                        mRowsAdapter.replace(3, new ListRow(headerItem, favMovieAdapter));
                    } else {
                        for (i = oldListSize; i < favMoviesList.size(); i++) {
                            favMovieAdapter.add(favMoviesList.get(i));
                        }
                    }
                } else {
                    // A non-null genre routes the update to that genre's row. The first genre with
                    // an equal name wins, and an unknown name leaves every row unchanged.
                    if (genre != null) {
                        int j = -1;
                        for (i = 0; i < mMovieByGenres.size(); i++) {
                            if (mMovieByGenres.get(i).genreName.equals(genre)) {
                                j = i;
                                break;
                            }
                        }
                        if (j != -1) {
                            // The row still shows its loading tile. An error or empty flag swaps
                            // in the matching text tile at position j + 4 and keeps the entry
                            // null, so a later call can still replace the row. Otherwise a card
                            // row is built from the genre's full movie list; for example, j = 2
                            // replaces row 6.
                            if (moviesByGenreAdapter.get(j) == null) {
                                if (mMovieByGenres.get(j).hasError) {
                                    HeaderItem headerItem = new HeaderItem(j + 4, mMovieByGenres.get(j).genreName);
                                    GridItemPresenter gridPresenter = new GridItemPresenter();
                                    ArrayObjectAdapter gridRowAdapter = new ArrayObjectAdapter(gridPresenter);
                                    gridRowAdapter.add(getString(R.string.errorContent));
                                    mRowsAdapter.replace(j + 4, new ListRow(headerItem, gridRowAdapter));
                                } else if (mMovieByGenres.get(j).isEmpty) {
                                    HeaderItem headerItem = new HeaderItem(j + 4, mMovieByGenres.get(j).genreName);
                                    GridItemPresenter gridPresenter = new GridItemPresenter();
                                    ArrayObjectAdapter gridRowAdapter = new ArrayObjectAdapter(gridPresenter);
                                    gridRowAdapter.add(getString(R.string.genreEmpty));
                                    mRowsAdapter.replace(j + 4, new ListRow(headerItem, gridRowAdapter));
                                } else {
                                    HeaderItem headerItem = new HeaderItem(j + 4, mMovieByGenres.get(j).genreName);
                                    CardPresenter cardPresenter = new CardPresenter(mListener);
                                    moviesByGenreAdapter.set(j, new MyArrayAdapter(cardPresenter, mListener, HomeActivity.MOVIE_GENRE_FRAG,mMovieByGenres.get(j).genreName));
                                    moviesByGenreAdapter.get(j).replaceAll(mMovieByGenres.get(j).movies);
                                    mRowsAdapter.replace(j + 4, new ListRow(headerItem, moviesByGenreAdapter.get(j)));
                                    moviesByGenreAdapter.get(j).replaceAll(mMovieByGenres.get(j).movies);
                                }
                            } else {
                                // Appends are skipped while the genre reports an error, so the
                                // cards already shown stay as they are.
                                if (!mMovieByGenres.get(j).hasError) {
                                    for (i = oldListSize; i < mMovieByGenres.get(j).movies.size(); i++) {
                                        moviesByGenreAdapter.get(j).add(mMovieByGenres.get(j).movies.get(i));
                                    }
                                }
                            }
                        }
                    } else {
                        // With no genre, the update targets the all-movies row at position 2 using
                        // the same rebuild-or-append rule.
                        ArrayList<MovieContent> movieList = mListener.getMovieArray(false);
                        if (movieAdapter == null) {
                            HeaderItem headerItem = new HeaderItem(2, getString(R.string.movieTitle));
                            CardPresenter cardPresenter = new CardPresenter(mListener);
                            movieAdapter = new MyArrayAdapter(cardPresenter, mListener, HomeActivity.MOVIE_FRAG);
                            movieAdapter.replaceAll(movieList);
                            mRowsAdapter.replace(2, new ListRow(headerItem, movieAdapter));
                        } else {
                            for (int j = oldListSize; j < movieList.size(); j++) {
                                movieAdapter.add(movieList.get(j));
                            }
                        }
                    }
                }
            } else if (tag.equals(HomeActivity.SERIES_FRAG)) {
                // Series updates follow the same rebuild-or-append rule, on row 1 for favorites
                // and row 0 for all series.
                if (favorites) {
                    ArrayList<SeriesContent> favSeriesList = mListener.getFaveSeries();
                    if (favSeriesAdapter == null) {
                        HeaderItem headerItem = new HeaderItem(1, getString(R.string.seriesFavoriteTitle));
                        CardPresenter cardPresenter = new CardPresenter(mListener);
                        favSeriesAdapter = new MyArrayAdapter(cardPresenter, mListener, HomeActivity.SERIES_FAVE);
                        favSeriesAdapter.replaceAll(favSeriesList);
                        mRowsAdapter.replace(1, new ListRow(headerItem, favSeriesAdapter));
                    } else {
                        for (i = oldListSize; i < favSeriesList.size(); i++) {
                            favSeriesAdapter.add(favSeriesList.get(i));
                        }
                    }
                } else {
                    ArrayList<SeriesContent> seriesList = mListener.getSeriesArray();
                    if (seriesAdapter == null) {
                        HeaderItem headerItem = new HeaderItem(0, getString(R.string.seriesTitle));
                        CardPresenter cardPresenter = new CardPresenter(mListener);
                        seriesAdapter = new MyArrayAdapter(cardPresenter, mListener, HomeActivity.SERIES_FRAG);
                        seriesAdapter.replaceAll(seriesList);
                        mRowsAdapter.replace(0, new ListRow(headerItem, seriesAdapter));
                    } else {
                        for (i = oldListSize; i < seriesList.size(); i++) {
                            seriesAdapter.add(seriesList.get(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens a clicked card. The shared ContentCache is reset first so nothing from the previous
     * item remains, then filled with the item and its matching favorites list before startEvent
     * hands control to the activity. Text tiles hold Strings, so clicking them does nothing.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof MovieContent) {
                MovieContent movie = (MovieContent) item;
                ContentCache.getCache().reset();
                ContentCache.getCache().setMovie(movie);
                ContentCache.getCache().setFaves(mListener.getFaveMovies());
                mListener.startEvent(HomeActivity.GET_MOVIE);
            } else if (item instanceof SeriesContent) {
                SeriesContent series = (SeriesContent) item;
                ContentCache.getCache().reset();
                ContentCache.getCache().setSeries(series);
                ContentCache.getCache().setFaves(mListener.getFaveSeries());
                mListener.startEvent(HomeActivity.GET_SERIES);
            }
        }

    }

    /**
     * Runs on each selection change. It sends focusSearch codes to the activity that depend on the
     * selected row, and it calls checkView.
     */
    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {

            if (row != null) {
                // Row ids equal row positions, so this stores the selected row index for
                // HeaderTransitionListener.
                mLastRow = row.getId();
            } else {
                // a cleared selection has no row to act on
                return;
            }

            // Row 1, and row 0 with headers hidden, send different focusSearch sequences; the row
            // 0 pair is the one HeaderTransitionListener repeats when the headers close.
            if (row.getId() == 1) {
                mListener.focusSearch(-1);
            } else if (row.getId() == 0 && !isShowingHeaders()) {
                mListener.focusSearch(1);
                mListener.focusSearch(-2);
            }

            // Item views of the expanded first row get a key listener that reports D-pad up with
            // focusSearch(0). Only key-down counts, so each press reports once, and returning
            // false lets the normal focus move still happen.
            if (itemViewHolder != null && row.getId() == 0 && rowViewHolder.isExpanded()) {
                itemViewHolder.view.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            mListener.focusSearch(0);
                        }
                        return false;
                    }
                });
            } else if (itemViewHolder != null && row.getId() == mRowsAdapter.size()-1) {
                // Because ids match positions, the last row has id mRowsAdapter.size() - 1. A
                // D-pad down press there calls checkView, again without consuming the key.
                itemViewHolder.view.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            mListener.checkView();
                        }
                        return false;
                    }
                });
            }
            // checkView runs on every selection that has a row, in addition to the key handlers.
            mListener.checkView();
        }
    }

    /**
     * Text tile presenter for placeholder rows; items must be Strings because onBindViewHolder
     * casts them. Inside this fragment, this inner class shadows the package-level
     * GridItemPresenter, so the no-argument constructor used in loadRows and notifyChange refers
     * to this one.
     */
    private class GridItemPresenter extends Presenter {
        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(GRID_ITEM_WIDTH, GRID_ITEM_HEIGHT));
            // Focusable so that a row holding only a text tile can still be selected and navigated
            // with the D-pad.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setBackgroundColor(getResources().getColor(R.color.default_background));
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            return new Presenter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            ((TextView) viewHolder.view).setText((String) item);
        }

        @Override
        public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

        }
    }

    /**
     * Coordinates focus with the headers panel. Opening it calls focusSearch(-1), and closing it
     * while the last selected row was row 0 repeats the focusSearch(1), focusSearch(-2) pair from
     * the selection listener.
     */
    public class HeaderTransitionListener extends BrowseTransitionListener {

        @Override
        public void onHeadersTransitionStart(boolean withHeaders) {
            if (withHeaders) {
                mListener.focusSearch(-1);
            }
        }

        @Override
        public void onHeadersTransitionStop(boolean withHeaders) {
            if (!withHeaders) {
                if (mLastRow == 0) {
                    mListener.focusSearch(1);
                    mListener.focusSearch(-2);
                }
            }

        }
    }
}
