/*
 * Builds a TV-style browse screen whose rows are an all-channels row, a favourites row, one row
 * per genre and then one row per world TV group, all filled from data the host activity supplies
 * through InterfaceHomeFrag. onCreate casts the activity, asks it to load any empty genres and
 * builds the rows. The activity later calls notifyChange to append new items or to swap
 * placeholder rows for real ones. Row header ids and positions in mRowsAdapter are the same
 * numbers, and the replace calls rely on that. In search mode only a single results row is built,
 * and the resume refresh and notifyChange skip their work.
 */
package de.synomex.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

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
import de.synomex.contents.TVContent;
import de.synomex.contents.WorldTVContent;
import de.synomex.interfaces.InterfaceHomeFrag;

import java.util.ArrayList;

public class TVFragment extends BrowseSupportFragment
{
    /**
     * Outer list of rows; position 0 is all channels, 1 is favourites, 2+i is genre i, and after
     * the genres come the world TV rows.
     */
    private ArrayObjectAdapter			  mRowsAdapter;
	/**
	 * One entry per genre, in mTVByGenre order; an entry is null while that genre's row still
	 * shows a text placeholder, and notifyChange tests this null to choose between building the
	 * row and appending to it.
	 */
	private ArrayList<MyArrayAdapter>     tvByGenreAdapter;
    /**
     * Null whenever position 1 holds the empty-favourites placeholder; onResume and notifyChange
     * use the null to tell which kind of row is there.
     */
    private MyArrayAdapter                favAdapter;
    /**
     * Stays null when loadRows found no channels, so notifyChange knows position 0 is a
     * placeholder to replace.
     */
    private MyArrayAdapter                tvAdapter;
    private ArrayList<TVContent.TVGenres> mTVByGenre;
    /**
     * Id of the last selected row; HeaderTransitionListener compares it with 0 when the headers
     * close.
     */
    private long                          mLastRow;
    /**
     * Set only by a pause outside search mode; onResume refreshes favourites only after such a
     * pause.
     */
    private boolean                       isStopped       = false;
    private boolean                       isSearch        = false;
    private InterfaceHomeFrag           mListener;
    
    private static final String  TAG                        = TVFragment.class.getSimpleName();


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		mLastRow = 0;
        // Throws ClassCastException if the host activity does not implement InterfaceHomeFrag;
        // every later call on mListener depends on this cast.
        mListener = (InterfaceHomeFrag) getActivity();
        mTVByGenre = mListener.getTVByGenres();
        tvByGenreAdapter = new ArrayList<>();

        Bundle args = getArguments();
        if (args != null)
        {
            // Missing arguments or a missing key leave the fragment in normal browse mode.
            isSearch = args.getBoolean("search", false);
        }
        // Runs after isSearch is read because the title depends on it.
        setupUIElements();
        if (isSearch)
        {
            loadSearchRows();
        }
		else
        {
            if (mTVByGenre.size() > 0)
            {
                for (int i = 0; i < mTVByGenre.size(); i++)
                {
                    // Each genre that has no channels yet gets a load request here; the answer
                    // arrives later through notifyChange, while loadRows shows a loading
                    // placeholder for that genre in the meantime.
                    if(mTVByGenre.get(i).tv.size() == 0)
                    {
                        mListener.getTVData(HomeActivity.GET_DATA, "0", mTVByGenre.get(i).genreName);
                    }
                }
            }
            loadRows();
        }
        setupEventListeners();
        mListener.focusSearch(1);
    }


	private void setupEventListeners()
    {
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setBrowseTransitionListener(new HeaderTransitionListener());
    }

    private void setupUIElements()
    {
        // Both branches hide the headers; only the title text differs.
        if(!isSearch)
        {
            setTitle(getString(R.string.liveTVButton));
            setHeadersState(BrowseSupportFragment.HEADERS_HIDDEN);
        }
        else
        {
            setTitle(getString(R.string.searchFragTitle));
            setHeadersState(BrowseSupportFragment.HEADERS_HIDDEN);
        }
        setBrandColor(getResources().getColor(R.color.background));
    }

    // Row 0 holds all channels, row 1 the favourites, genre rows start at index 2.
    private void loadRows()
    {
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        ArrayList<TVContent> tvs = mListener.getTVArray(false);
        // With no channels, position 0 still gets a row holding a single text item, so that the
        // favourites and genre rows keep their positions; tvAdapter is left unset for
        // notifyChange.
        if(tvs.size() == 0)
        {
            HeaderItem header  = new HeaderItem(0, getString(R.string.tvTitles));
            GridItemPresenter gridPresenter   = new GridItemPresenter(getActivity());
            ArrayObjectAdapter gridAdapter    = new ArrayObjectAdapter(gridPresenter);
            gridAdapter.add(getString(R.string.tvEmpty));
            mRowsAdapter.add(new ListRow(header, gridAdapter));
        }
        else
        {
            HeaderItem header = new HeaderItem(0, getString(R.string.tvTitles));
            CardPresenter presenter = new CardPresenter(mListener);
            tvAdapter = new MyArrayAdapter(presenter, mListener, HomeActivity.TV_FRAG);
            tvAdapter.replaceAll(tvs);
            mRowsAdapter.add(new ListRow(header, tvAdapter));
        }

        ArrayList<TVContent> faveTVs = mListener.getFaveTVs();
        if(faveTVs.size() == 0)
        {
            HeaderItem header = new HeaderItem(1, getString(R.string.tvFavoriteTitle));
            GridItemPresenter gridPresenter = new GridItemPresenter(getActivity());
            ArrayObjectAdapter gridAdapter = new ArrayObjectAdapter(gridPresenter);
            gridAdapter.add(getString(R.string.favoritIsEmptyTitle));
            // Null marks position 1 as the placeholder row.
            favAdapter = null;
            mRowsAdapter.add(new ListRow(header, gridAdapter));
        }
        else
        {
            HeaderItem header = new HeaderItem(1, getString(R.string.tvFavoriteTitle));
            CardPresenter presenter = new CardPresenter(mListener);
            favAdapter = new MyArrayAdapter(presenter, mListener, HomeActivity.TV_FAVE);
            favAdapter.replaceAll(faveTVs);
            mRowsAdapter.add(new ListRow(header, favAdapter));
        }

        for (int i = 0; i < mTVByGenre.size(); i++)
        {
            // Genre i gets id i+2, e.g. the third genre (i=2) gets id 4, which is also its
            // position.
            HeaderItem header = new HeaderItem(i+2, mTVByGenre.get(i).genreName);
            if(mTVByGenre.get(i).tv.size() == 0)
            {
                GridItemPresenter loadingPresenter   = new GridItemPresenter(getActivity());
                ArrayObjectAdapter loadingAdapter    = new ArrayObjectAdapter(loadingPresenter);
                loadingAdapter.add(getString(R.string.loadingGenre));
                // A null entry keeps list indexes aligned with genre indexes; for genres A
                // (loaded) and B (empty) the list is [adapter, null], and notifyChange for B finds
                // idx 1 and replaces row 3.
                tvByGenreAdapter.add(null);
                mRowsAdapter.add(new ListRow(header, loadingAdapter));
            }
            else
            {
                CardPresenter presenter = new CardPresenter(mListener);
                tvByGenreAdapter.add(new MyArrayAdapter(presenter, mListener, HomeActivity.TV_GENRE_FRAG, mTVByGenre.get(i).genreName));
                tvByGenreAdapter.get(tvByGenreAdapter.size()-1).replaceAll(mTVByGenre.get(i).tv);
                mRowsAdapter.add(new ListRow(header, tvByGenreAdapter.get(tvByGenreAdapter.size()-1)));
            }
        }
        // World rows go after all genre rows, so their positions start at mTVByGenre.size()+2.
        WorldTVContent worldTV = mListener.getWorldTVArray();
        if(worldTV != null)
        {
            addWorldTV(worldTV);
        }
        // The adapter is handed over only after every row has been added.
        setAdapter(mRowsAdapter);
		
    }
	
    private void loadSearchRows()
    {
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        HeaderItem header = new HeaderItem(0, getString(R.string.tvTitles));
        CardPresenter presenter = new CardPresenter(mListener);
        tvAdapter = new MyArrayAdapter(presenter, mListener, HomeActivity.TV_FRAG);
        ArrayList<TVContent> list = mListener.getSearchTVArray();
        // Results are copied one by one; an empty result leaves an empty row with no placeholder
        // text.
        for (int i = 0; i < list.size(); i++)
        {
            tvAdapter.add(list.get(i));
        }
        mRowsAdapter.add(new ListRow(header, tvAdapter));
        setAdapter(mRowsAdapter);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mListener.focusSearch(-1);
        if (!isSearch)
        {
            // Search instances never set isStopped, so onResume leaves their single row alone.
            isStopped = true;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (isStopped && !isSearch)
        {
            // If position 1 holds the placeholder, an empty card row is swapped in first, so the
            // size check below sees 0 and refills it.
            if (favAdapter == null)
            {
                HeaderItem header = new HeaderItem(1, getString(R.string.tvFavoriteTitle));
                CardPresenter presenter = new CardPresenter(mListener);
                favAdapter = new MyArrayAdapter(presenter, mListener, HomeActivity.TV_FAVE);
                mRowsAdapter.replace(1, new ListRow(header, favAdapter));
            }
            ArrayList<TVContent> list = mListener.getFaveTVs();
            // Refreshes only when the count changed, e.g. 3 shown and 4 stored; a list of the same
            // size with different members is kept as it is. An empty list puts the placeholder
            // back, even if a card row was created just above.
            if (favAdapter != null && favAdapter.size() != list.size() && list.size() > 0)
            {
                favAdapter.clear();
                favAdapter.replaceAll(list);
            }
            else if (list.size() == 0)
            {
                HeaderItem header = new HeaderItem(1, getString(R.string.tvFavoriteTitle));
                GridItemPresenter gridPresenter = new GridItemPresenter(getActivity());
                ArrayObjectAdapter gridAdapter = new ArrayObjectAdapter(gridPresenter);
                gridAdapter.add(getString(R.string.favoritIsEmptyTitle));
                favAdapter = null;
                mRowsAdapter.replace(1, new ListRow(header, gridAdapter));
            }
        }
    }

	@Override
    public void onStop()
    {
        super.onStop();
		// World TV data is saved each time the fragment stops.
		mListener.saveWorldTV();
    }


    private final class ItemViewClickedListener implements OnItemViewClickedListener
    {
		
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row)
        {
            if (item instanceof TVContent)
            {
                TVContent tv = (TVContent) item;
                // The cache is reset before it is filled so nothing from an earlier click reaches
                // the player; the channel and favourites are always set, and the world favourites
                // cache only for world channels.
                ContentCache.getCache().reset();
				ContentCache.getCache().setTv(tv);
				ContentCache.getCache().setFaves(mListener.getFaveTVs());
                if(tv.isWorld())
                {
                    ContentCache.getCache().setWorldTVFaveCache(mListener.getWorldTVFavCache());
                    mListener.startEvent(HomeActivity.PLAY_WORLD_TV);
                }
				else
                {
				    mListener.startEvent(HomeActivity.PLAY_TV);
                }
            }
        }
    }


    private final class ItemViewSelectedListener implements  OnItemViewSelectedListener
    {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row)
		{
			if(row != null)
            {		
			    // Only a selection with a row is recorded; a null row returns before any focus or
			    // key handling.
			    mLastRow = row.getId();
            }
			else
			{
				// a cleared selection has no row to act on
				return;
			}
			
			// The favourites row and row 0 with headers hidden each send their own focusSearch
			// codes to the activity.
			if(row.getId() == 1)
			{
				mListener.focusSearch(-1);
			}
			else if (row.getId() == 0 && !isShowingHeaders())
			{
				mListener.focusSearch(1);
				mListener.focusSearch(-2);
			}
			
            // In the expanded first row, pressing D-pad up calls focusSearch(0); returning false
            // lets the key still move focus as usual. A new listener is set on each selection and
            // replaces the one already on that view.
            if((itemViewHolder != null) && (row.getId() == 0) && rowViewHolder.isExpanded())
            {
                itemViewHolder.view.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN)
                        {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
                            {
                                mListener.focusSearch(0);
                            }
                        }
                        return false;
                    }
                });
            }
            else if( (itemViewHolder != null) && (row.getId() == mRowsAdapter.size()-1))
            {
                itemViewHolder.view.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN)
                        {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                            {
                                mListener.checkView();
                            }
                        }
                        return false;
                    }
                });
            }
			
            // checkView runs after every selection that has a row.
            mListener.checkView();

        }
    }

    public class HeaderTransitionListener extends BrowseSupportFragment.BrowseTransitionListener
	{
		@Override
        public void onHeadersTransitionStart(boolean withHeaders) {
            // Opening the headers sends the same focusSearch code as selecting the favourites row.
            if (withHeaders)
			{
			  mListener.focusSearch(-1);
			}
        }
		
		@Override
        public void onHeadersTransitionStop(boolean withHeaders) {
			// Closing the headers while row 0 was last selected repeats the focus calls that
			// selecting row 0 makes.
			if(!withHeaders && mLastRow == 0)
			{
				mListener.focusSearch(1);
				mListener.focusSearch(-2);
			}
			
        }
    }

    /**
     * Called by the activity after more data has arrived; startSize is the count already shown, so
     * only items from startSize to the end are appended, e.g. startSize 5 and 8 favourites adds
     * items 5, 6 and 7. isFave picks row 1, a non-null genre picks that genre's row, and otherwise
     * row 0.
     */
    public void notifyChange(boolean isFave, int startSize, String genre)
    {
        if(!isSearch)
        {
            if (isFave)
            {
                ArrayList<TVContent> list = mListener.getFaveTVs();
                // An empty favourites list leaves the row unchanged.
                if(list.size() > 0)
                {
                    if (favAdapter == null)
                    {
                        HeaderItem header = new HeaderItem(1, getString(R.string.tvFavoriteTitle));
                        CardPresenter presenter = new CardPresenter(mListener);
                        favAdapter = new MyArrayAdapter(presenter, mListener, HomeActivity.TV_FAVE);
                        favAdapter.replaceAll(list);
                        mRowsAdapter.replace(1, new ListRow(header, favAdapter));
                    }
                    else
                    {
                        for (int i = startSize; i < list.size(); i++)
                        {
                            favAdapter.add(list.get(i));
                        }
                    }
                }
            }
            else
            {
                if(genre != null)
                {
					int idx = -1;
					// Linear search by name; the first match wins, and an unknown genre changes
					// nothing.
					for (int i = 0; i < mTVByGenre.size(); i++)
					{
						if(mTVByGenre.get(i).genreName.equals(genre))
						{
							idx = i;
							break;	
						}
					}
					if(idx != -1)
                    {
                        // A placeholder row becomes either an error text, an empty-genre text or a
                        // card row; only the card case stores an adapter, so after error or empty
                        // text the entry stays null and a later call checks again.
                        if (tvByGenreAdapter.get(idx) == null)
                        {
                            if(mTVByGenre.get(idx).hasError)
                            {
                                HeaderItem header = new HeaderItem(idx+2, mTVByGenre.get(idx).genreName);
                                GridItemPresenter gridPresenter = new GridItemPresenter(getActivity());
                                ArrayObjectAdapter gridAdapter = new ArrayObjectAdapter(gridPresenter);
                                gridAdapter.add(getString(R.string.errorContent));
                                // Position idx+2 matches the header id given in loadRows.
                                mRowsAdapter.replace(idx+2, new ListRow(header, gridAdapter));
                            }
                            else
                                {
                                    if (mTVByGenre.get(idx).isEmpty )
                                    {
                                        HeaderItem header = new HeaderItem(idx+2, mTVByGenre.get(idx).genreName);
                                        GridItemPresenter gridPresenter = new GridItemPresenter(getActivity());
                                        ArrayObjectAdapter gridAdapter = new ArrayObjectAdapter(gridPresenter);
                                        gridAdapter.add(getString(R.string.genreEmpty));
                                        mRowsAdapter.replace(idx+2, new ListRow(header, gridAdapter));
                                    }
                                    else
                                        {
                                            HeaderItem header = new HeaderItem(idx+2, mTVByGenre.get(idx).genreName);
                                            CardPresenter presenter = new CardPresenter(mListener);
                                            tvByGenreAdapter.set(idx, new MyArrayAdapter(presenter, mListener, HomeActivity.TV_GENRE_FRAG, mTVByGenre.get(idx).genreName));
                                            tvByGenreAdapter.get(idx).replaceAll(mTVByGenre.get(idx).tv);
                                            mRowsAdapter.replace(idx+2, new ListRow(header, tvByGenreAdapter.get(idx)));
                                            tvByGenreAdapter.get(idx).replaceAll(mTVByGenre.get(idx).tv);
                                        }
                                }
                        }
                        else
                            {
                                // A genre flagged with an error keeps its current cards and gets
                                // nothing appended.
                                if(!mTVByGenre.get(idx).hasError)
                                {
                                    for (int i = startSize; i < mTVByGenre.get(idx).tv.size(); i++)
                                    {
                                        tvByGenreAdapter.get(idx).add(mTVByGenre.get(idx).tv.get(i));
                                    }
                                }
                            }
                    }
                }
                else
                {
                    // No genre and no favourites means the all-channels row at position 0.
                    ArrayList<TVContent> list = mListener.getTVArray(false);
                    if(tvAdapter == null)
                    {
                        HeaderItem header = new HeaderItem(0, getString(R.string.tvTitles));
                        CardPresenter presenter = new CardPresenter(mListener);
                        tvAdapter = new MyArrayAdapter(presenter, mListener, HomeActivity.TV_FRAG);
                        tvAdapter.replaceAll(list);
                        // Swaps the empty-channels placeholder at position 0 for a card row.
                        mRowsAdapter.replace(0, new ListRow(header, tvAdapter));
                    }
                    else
                    {
                        for (int i = startSize; i < list.size(); i++)
                        {
                            tvAdapter.add(list.get(i));
                        }
                    }

                }
            }
        }
    }

    /**
     * Each world group becomes one row, inserted at position mTVByGenre.size()+2+i; with 4 genres
     * the group at i=1 gets id and position 7. The row title comes from the group's first entry,
     * so every group must hold at least one item. add(index, ...) inserts, so a second call places
     * new rows in front of any world rows already there.
     */
    public void addWorldTV(WorldTVContent worldList)
	{
        if(worldList != null)
        {
            for(int i = 0; i <worldList.getSize(); i++)
            {
                HeaderItem header = new HeaderItem(mTVByGenre.size()+i+2, worldList.getWorldTV(i).get(0).getcID());
                CardPresenter presenter = new CardPresenter(mListener);
                MyArrayAdapter worldTVAdapter = new MyArrayAdapter(presenter, mListener, HomeActivity.WORLDTV);
                worldTVAdapter.replaceAll(worldList.getWorldTV(i));
                mRowsAdapter.add(mTVByGenre.size()+i+2, new ListRow(header, worldTVAdapter));
            }
        }
	}
}
