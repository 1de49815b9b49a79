/*
 * Shows the host activity's app list as a four-column leanback grid of cards. The host activity
 * supplies the list and is told when a card is selected. When a card is clicked, the clicked app
 * is put into the shared content cache and the host is then asked to start the app-info event.
 * onCreate fills the adapter once with the whole list, notifyChange later appends only entries
 * past a given index, and onStart moves focus to the first card when there is one.
 */
package de.synomex.fragments;

import android.os.Bundle;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import de.synomex.activities.HomeActivity;
import de.synomex.contents.AppContent;
import de.synomex.contents.ContentCache;
import de.synomex.interfaces.InterfaceHomeFrag;

import java.util.ArrayList;

public class AppGridFragment extends VerticalGridSupportFragment {

    private static final int NUM_COLUMNS = 4;
    private InterfaceHomeFrag mListener;
    private MyArrayAdapter mAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement InterfaceHomeFrag or this cast throws; it runs before
        // setupFragment because the presenter and adapter are built with this listener.
        mListener = (InterfaceHomeFrag)getActivity();
        setTitle("Applications");   // for the breadcrumb-view

        setupFragment();
        setupEventListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // An empty grid has no position 0 to select, so focus is left where it is.
        if (mAdapter.size() > 0) {
            setSelectedPosition(0);
            getView().requestFocus();
        }
    }

    private void setupFragment() {
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(NUM_COLUMNS);
        setGridPresenter(gridPresenter);

        mAdapter = new MyArrayAdapter(new CardPresenter(mListener), mListener,HomeActivity.APP_FRAG);
        ArrayList<AppContent> apps = mListener.getAppArray();
        mAdapter.addAll(0, apps);
        setAdapter(mAdapter);
    }

    private void setupEventListeners() {
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    /**
     * Appends the entries from startIndex to the end of the current app list, so startIndex should
     * equal the count already in the adapter: with 10 shown and 15 in the list, notifyChange(10)
     * adds items 10 to 14, while a smaller index adds entries again.
     */
    public void notifyChange(int startIndex) {
        ArrayList<AppContent> apps = mListener.getAppArray();
        for (int i = startIndex; i < apps.size(); i++) {
            mAdapter.add(apps.get(i));
        }
    }

    // Listener ********************************************************************************************************

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            mListener.checkView();
        }
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            // Every item comes from getAppArray, so the cast holds; the cache is reset and given
            // the clicked app before the event is started, so the app is in place when the event
            // runs.
            ContentCache.getCache().reset();
            ContentCache.getCache().setApp((AppContent)item);
            mListener.startEvent(HomeActivity.GET_APP_INFO);
        }
    }
}
