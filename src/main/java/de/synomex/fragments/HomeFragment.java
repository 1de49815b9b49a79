/*
 * Shows a home screen of ten image cards. Slots 0 to 4 hold movies and slots 5 to 9 hold TV, both
 * fed by lists that the hosting activity returns through InterfaceHomeFrag. onCreateView wires the
 * cards and fills them through updateViews, and a focused card is raised and scaled up. A click
 * maps the card to a list entry, stores it in the shared ContentCache and asks the activity to
 * start an event. onStop arms a focus-restore mode through resetRows, so that when the screen
 * comes back, focus returns to the last focused card.
 */
package de.synomex.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.synomex.R;
import de.synomex.activities.HomeActivity;
import de.synomex.contents.ContentCache;
import de.synomex.contents.MovieContent;
import de.synomex.contents.TVContent;
import de.synomex.interfaces.InterfaceHomeFrag;

import java.util.ArrayList;

public class HomeFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Card views indexed by slot; updateViews and onClick both rely on this order.
     */
    private ImageView[] views;
    private InterfaceHomeFrag mListener;
    private ContentCache cache;
    /**
     * Set by resetRows while not stopped; while true, onFocusChange bounces focus back to
     * lastView, and it is cleared once lastView regains focus or a card loses focus.
     */
    private boolean isStart = false;
    /**
     * True from onStop until the next onStart; while true, resetRows does not arm isStart.
     */
    private boolean isStopped = false;
    /**
     * Card that last received focus; onResume, setFocus and the isStart mode move focus back to
     * it.
     */
    private View lastView = null;

    private static int CARD_WIDTH = 230;
    private static int CARD_HEIGHT = 130;
    private ConstraintLayout constraintLayout;

    private ArrayList<MovieContent> movies;
    private ArrayList<TVContent> tvs;

    public HomeFragment() {
        // Required empty public constructor
    }

    private int normalWidth, normalHeight, scaledWidth, scaledHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        cache = ContentCache.getCache();
        views = new ImageView[10];
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        // Throws ClassCastException if the hosting activity does not implement InterfaceHomeFrag.
        mListener = (InterfaceHomeFrag) getActivity();
        constraintLayout = v.findViewById(R.id.homeConstraint);
        movies = mListener.getMovieArray(true);
        tvs = mListener.getTVArray(true);
        views[0] = v.findViewById(R.id.homeMovie1);
        views[1] = v.findViewById(R.id.homeMovie2);
        views[2] = v.findViewById(R.id.homeMovie3);
        views[3] = v.findViewById(R.id.homeMovie4);
        views[4] = v.findViewById(R.id.homeMovie5);
        views[5] = v.findViewById(R.id.homeTV1);
        views[6] = v.findViewById(R.id.homeTV2);
        views[7] = v.findViewById(R.id.homeTV3);
        views[8] = v.findViewById(R.id.homeTV4);
        views[9] = v.findViewById(R.id.homeTV5);
        // When the container itself takes focus, focus is handed to the activity instead of
        // staying on the layout.
        constraintLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    mListener.requestFocus();
                }
            }
        });
        // Baseline elevation; a focused card is raised to 10 so its scaled-up image draws over its
        // neighbours.
        for (int i = 0; i < 10; i++) {
            views[i].setZ(1);
        }
        //set sizes
        final float scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels, truncating through the cast; for example, density 1.5 gives 177 *
        // 1.5 = 265.5, stored as 265.
        normalWidth = (int) (177 * scale);
        normalHeight = (int) (100 * scale);
        scaledWidth = (int) (230 * scale);
        scaledHeight = (int) (130 * scale);
        //set listeners
        for (int i = 0; i < 10; i++) {
            views[i].setOnClickListener(this);
            views[i].setOnFocusChangeListener(this);
        }
        tvs = mListener.getTVArray(true);
        movies = mListener.getMovieArray(true);
        // Needs movies, tvs and views all set above, because updateViews dereferences each of
        // them.
        updateViews();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tells the activity the home screen is showing, and clears isStopped so that resetRows
        // can arm the restore mode again.
        mListener.prepareHome(true);
        isStopped = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is cleared and handed to the activity first, then moved to the remembered card if
        // there is one.
        getView().clearFocus();
        mListener.requestFocus();
        if (lastView != null) {
            lastView.requestFocus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // resetRows runs while isStopped is still false, so isStart becomes true here; once
        // isStopped is set, later resetRows calls do nothing until onStart.
        resetRows();
        mListener.prepareHome(false);
        isStopped = true;
    }

    /**
     * Fills up to five movie slots and five TV slots. A non-empty list shorter than five leaves
     * the remaining slots with their previous image; for example, three movies fill slots 0 to 2
     * and leave 3 and 4 untouched. An empty list puts a lock icon in all five slots of its row.
     */
    public void updateViews() {
        if (!movies.isEmpty()) {
            for (int i = 0; i < movies.size() && i < 5; i++) {
                Glide.with(getActivity()).load(movies.get(i).getTileImage().getPath()).fitCenter().centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(getActivity().getResources().getDrawable(R.color.noPhoto))
                        .error(new ColorDrawable(getActivity().getResources().getColor(R.color.noPhoto))).into(views[i]);
            }
        } else {
            for (int i = 0; i < 5; i++) {
                views[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
                views[i].setImageResource(R.drawable.ic_lock);
            }
        }
        if (!tvs.isEmpty()) {
            for (int i = 0; i < tvs.size() && i < 5; i++) {
                // TV entry i goes to slot i + 5.
                Glide.with(getActivity()).load(tvs.get(i).getTileImage().getPath()).fitCenter().centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(getActivity().getResources().getDrawable(R.color.noPhoto))
                        .error(new ColorDrawable(getActivity().getResources().getColor(R.color.noPhoto))).into(views[i + 5]);
            }
        } else {
            for (int i = 5; i < 10; i++) {
                views[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
                views[i].setImageResource(R.drawable.ic_lock);
            }
        }
    }

    /**
     * Does nothing until some card has been focused.
     */
    public void setFocus() {
        if (lastView != null) {
            lastView.requestFocus();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference when the fragment leaves it.
        mListener = null;
    }

    /**
     * When the restore mode is armed and a different card (compared by id) gains focus, focus is
     * sent to lastView, which calls this method again. Otherwise the card becomes lastView, is
     * raised and scaled in, and the activity is told through checkView. In normal mode a card
     * losing focus is lowered and scaled out; while the mode is armed, a loss only disarms it.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            if (isStart && lastView != null && view.getId() != lastView.getId()) {
                lastView.requestFocus();
            } else {
                if (isStart && lastView != null && view.getId() == lastView.getId()) {
                    isStart = false;
                }
                lastView = view;
                view.setZ(10);
                Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_in_tv);
                view.startAnimation(a);
                // Fill-after keeps the view at the animation's final scale instead of snapping
                // back when it ends.
                a.setFillAfter(true);
                mListener.checkView();
            }
        } else if (!isStart) {
            view.setZ(1);
            Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_out_tv);
            view.startAnimation(a);
            a.setFillAfter(true);
        } else {
            isStart = false;
        }
    }

    /**
     * Arms the focus-restore mode, but only while the fragment is not stopped.
     */
    public void resetRows() {
        if (!isStopped) {
            isStart = true;
        }
    }

    @Override
    public void onClick(View view) {
        // The cache is reset before the lookup, so it is cleared even when the click matches no
        // list entry.
        cache.reset();
        int position = 0;
        // homeMovie1 and any unlisted id both leave position at 0.
        switch (view.getId()) {
            case R.id.homeMovie1:
                break;
            case R.id.homeMovie2:
                position = 1;
                break;
            case R.id.homeMovie3:
                position = 2;
                break;
            case R.id.homeMovie4:
                position = 3;
                break;
            case R.id.homeMovie5:
                position = 4;
                break;
            case R.id.homeTV1:
                position = 5;
                break;
            case R.id.homeTV2:
                position = 6;
                break;
            case R.id.homeTV3:
                position = 7;
                break;
            case R.id.homeTV4:
                position = 8;
                break;
            case R.id.homeTV5:
                position = 9;
                break;
        }
        // Movie slots index movies directly and TV slots subtract 5. For example, homeTV3 gives 7,
        // which is tvs.get(2), and nothing starts if tvs holds fewer than three entries.
        if (position < 5 && movies.size() > position) {
            cache.setMovie(movies.get(position));
            cache.setFaves(mListener.getFaveMovies());
            mListener.startEvent(HomeActivity.GET_MOVIE);
        } else if (position >= 5 && tvs.size() > position - 5) {
            cache.setTv(tvs.get(position - 5));
            cache.setFaves(mListener.getFaveTVs());
            mListener.startEvent(HomeActivity.PLAY_TV);
        }
    }
}
