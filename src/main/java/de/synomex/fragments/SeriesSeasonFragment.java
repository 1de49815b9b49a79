/*
 * Builds a Leanback browse screen for the series stored in ContentCache, with one card row per
 * non-empty season and the row headers hidden. onCreate reads the series, then sets the title and
 * brand colour, builds the rows and attaches the listeners, in that order. Clicking a card stores
 * that episode in the cache and raises PLAY_EPISODE on the host, and selecting any card calls
 * checkView.
 */
package de.synomex.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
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
import de.synomex.contents.Episode;
import de.synomex.contents.SeriesContent;
import de.synomex.interfaces.InterfaceHomeFrag;

/**
 * Shows the episodes of a series, one row per season
 */
public class SeriesSeasonFragment extends BrowseSupportFragment {
    /**
     * Tile size in raw pixels, passed straight to LayoutParams.
     */
    private static final int GRID_ITEM_WIDTH = 300;
    private static final int GRID_ITEM_HEIGHT = 200;
    private ArrayObjectAdapter mRowsAdapter;
    private InterfaceHomeFrag mListener;
    private SeriesContent seriesContent;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement InterfaceHomeFrag, or this cast throws.
        mListener = (InterfaceHomeFrag)getActivity();
        seriesContent = ContentCache.getCache().getSeries();
        setupUIElements();

        loadRows();

        setupEventListeners();
    }

    private void setupEventListeners() {
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
        setOnItemViewClickedListener(new ItemViewClickedListener());
    }

    /**
     * Both background methods go through the activity's BackgroundManager; clearBackground
     * restores the plain background colour.
     */
    public void updateBackground(Drawable drawable) {
        BackgroundManager.getInstance(getActivity()).setDrawable(drawable);
    }

    protected void clearBackground() {
        BackgroundManager.getInstance(getActivity()).setDrawable(getResources().getDrawable(R.color.background));
    }

    private void setupUIElements() {
        if (seriesContent != null) {
            setTitle(seriesContent.getTitle());
        }
        // Season headers are hidden when the screen opens.
        setHeadersState(HEADERS_HIDDEN);
        setHeadersTransitionOnBackEnabled(true);

        // set fastLane (or headers) background color
        setBrandColor(getResources().getColor(R.color.background));
    }

    /**
     * Seasons are numbered from 1 to getSize() inclusive, empty ones are skipped, and the season
     * index becomes the header id. Example: three seasons where season 2 has no episodes give two
     * rows, with header ids 1 and 3. Each row gets its own CardPresenter and MyArrayAdapter. With
     * no cached series, no adapter is set.
     */
    private void loadRows() {

        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        if (seriesContent!=null){
           int i = 1;
            for ( ; i<=seriesContent.getSize(); i++) {
                SeriesContent.Seasons season = seriesContent.getSeason(i);
                if (season.getSeasonSize()>0){
                HeaderItem gridHeader = new HeaderItem(i, getString(R.string.seasonTitle) + " " + season.getSeasonNo());
                CardPresenter cardPresenter = new CardPresenter(mListener);
                MyArrayAdapter listRowAdapter = new MyArrayAdapter(cardPresenter,mListener,HomeActivity.MOVIE_FRAG);

                listRowAdapter.replaceAll(season.getAllEpisodes());
                mRowsAdapter.add(new ListRow(gridHeader, listRowAdapter));}
            }

            setAdapter(mRowsAdapter);
        }
    }



    private final class ItemViewClickedListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            // Cards come only from season.getAllEpisodes(), so each clicked item is expected to be
            // an Episode; any other type makes the cast throw.
            Episode episode = (Episode)item;

            // The episode must be in the cache before PLAY_EPISODE fires, so whatever handles the event
            // can read it.
            ContentCache.getCache().setEpisode(episode);
            mListener.startEvent(HomeActivity.PLAY_EPISODE);
        }
    }

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {

            // Selecting any card, in any row, notifies the host.
            mListener.checkView();
        }
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

    }




    /*
     * Presents text items as tiles of a grid row
     */
    private class GridItemPresenter extends Presenter {
        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            // Builds plain text tiles, sized in raw pixels from the grid constants and focusable
            // for D-pad navigation.
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(GRID_ITEM_WIDTH, GRID_ITEM_HEIGHT));
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setBackgroundColor(getResources().getColor(R.color.default_background));
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            return new Presenter.ViewHolder(view);
        }

        /**
         * Items must be Strings; the cast throws for any other type.
         */
        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            ((TextView) viewHolder.view).setText((String) item);
        }

        /**
         * Nothing to release, since the tile holds only text.
         */
        @Override
        public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        }
    }
}
