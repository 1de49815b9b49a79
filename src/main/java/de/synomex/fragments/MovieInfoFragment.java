/*
 * Shows the details of one movie, read from the shared ContentCache when the fragment is
 * constructed: text fields, a vertical picture, a poster, and play and favourite buttons. The
 * poster bitmap loaded by Glide goes through Utils.getTransparentImage in a background AsyncTask
 * before it is shown. The play button asks the activity to start HomeActivity.PLAY_MOVIE. The
 * favourite button sends AddToFavorite or RemoveFavorite through a Connector; connector is set
 * while a request is in flight and cleared in onConnectorReturn, and a press in between only shows
 * a toast.
 */
package de.synomex.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import de.synomex.R;
import de.synomex.activities.HomeActivity;
import de.synomex.activities.MainActivity;
import de.synomex.contents.ContentCache;
import de.synomex.contents.MovieContent;
import de.synomex.interfaces.InterfaceHomeFrag;
import de.synomex.interfaces.TaskListener;
import de.synomex.network.Connector;
import de.synomex.network.JSONParser;
import de.synomex.tests.Utils;

public class MovieInfoFragment extends Fragment implements TaskListener, View.OnFocusChangeListener {

    /**
     * The response body is not read; clearing connector is what lets the next favourite request go
     * out.
     */
    @Override
    public void onConnectorReturn(String serviceResponse) {
        connector = null;
    }

    /**
     * The two-argument callback has no effect here.
     */
    @Override
    public void onConnectorReturn(String serviceResponse, String tag) {

    }


    //###################### VARIABLES ###############################################
    private JSONParser mJsonParser;
    private InterfaceHomeFrag mListener;
    /**
     * Non-null exactly while a favourite request is pending.
     */
    private Connector connector;
    private MovieContent movieContent;
    private TextView nameText, yearText, countryText, directorText, castText, details;
    private ImageView playButton, verticalPic, poster, faveButton;

    private int normalWidth, normalHeight, scaledWidth, scaledHeight;
    /**
     * Taken from the fragment arguments and sent as TokenID; stays null when no arguments were
     * set.
     */
    private String mAccessToken;
    /**
     * Favourite state currently shown; the click handler uses it to choose between add and remove.
     */
    boolean isFave = false;

    public MovieInfoFragment() {
        // The movie is read only here, so ContentCache must already hold it when the fragment is
        // created, and later changes in the cache do not reach this instance.
        movieContent = ContentCache.getCache().getMovie();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movie_info, container, false);
        Bundle extra = getArguments();
        if (extra != null) {
            mAccessToken = extra.getString(MainActivity.ACCESS_TOKEN_KEY);
        }
        final float scale = getResources().getDisplayMetrics().density;
        // Squares of 66 dp and 80 dp in pixels, truncated by the cast; for example, density 2.0
        // gives 132 and 160.
        normalWidth = normalHeight = (int) (66 * scale);
        scaledWidth = scaledHeight = (int) (80 * scale);
        mListener = (InterfaceHomeFrag) getActivity();
        mJsonParser = new JSONParser();
        nameText = view.findViewById(R.id.movieName);
        yearText = view.findViewById(R.id.yearText);
        countryText = view.findViewById(R.id.countryText);
        directorText = view.findViewById(R.id.directorText);
        castText = view.findViewById(R.id.castText);
        details = view.findViewById(R.id.movieDescriptionText);
        verticalPic = view.findViewById(R.id.moviePicVert);
        poster = view.findViewById(R.id.moviePoster);
        nameText.setText(movieContent.getTitle());
        yearText.setText(movieContent.getYear());
        countryText.setText(movieContent.getCountry());
        directorText.setText(movieContent.getDirector());
        castText.setText(movieContent.getCast());
        details.setText(movieContent.getAbout());
        Glide.with(getActivity()).load(movieContent.getVerticalImage().getPath()).fitCenter().centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(new ColorDrawable(getActivity().getResources().getColor(R.color.noPhoto))).into(verticalPic);
        // Loaded as a raw bitmap instead of straight into the view, so it can be converted first.
        Glide.with(getActivity()).load(movieContent.getPosterImage().getPath()).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                // doInBackground converts the bitmap off the main thread, and onPostExecute sets
                // the result on the main thread, where views may be changed.
                new AsyncTask<Bitmap, Void, Bitmap>() {
                    @Override
                    protected void onPostExecute(Bitmap result) {
                        poster.setImageBitmap(result);
                    }

                    @Override
                    protected Bitmap doInBackground(Bitmap... args) {
                        return Utils.getTransparentImage(args[0]);
                    }
                }.execute(bitmap);
            }
        });
        playButton = view.findViewById(R.id.playImage);
        playButton.setOnFocusChangeListener(this);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.startEvent(HomeActivity.PLAY_MOVIE);
            }
        });
        faveButton = view.findViewById(R.id.faveImage);
        faveButton.setOnFocusChangeListener(this);
        faveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFave) {
                    removeFromFaves();
                } else {
                    addToFaves();
                }
            }
        });
        // The initial icon and isFave follow the movie's stored favourite flag.
        if (movieContent.isFave()) {
            faveButton.setImageResource(R.drawable.ic_favorite_s);
            isFave = true;
        } else {
            faveButton.setImageResource(R.drawable.ic_favorite);
            isFave = false;
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The play button takes focus each time the fragment starts, so D-pad navigation begins
        // there.
        playButton.requestFocus();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Sends the request, then updates the icon, the cache and isFave at once, without waiting for
     * the server's reply.
     */
    private void addToFaves() {
        if (connector == null) {
            mJsonParser.addPair("MethodName", "AddToFavorite");
            mJsonParser.addPair("TokenID", mAccessToken);
            mJsonParser.addPair("ContentID", movieContent.getcID());
            connector = new Connector(this);
            connector.execute(mJsonParser.getJSON());
            faveButton.setImageResource(R.drawable.ic_favorite_s);
            ContentCache.getCache().addToFaves(ContentCache.MOVIE);
            isFave = true;
        } else {
            // A request is still pending, so the press is refused with a toast.
            Toast.makeText(getActivity(), R.string.faveWait, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirrors addToFaves, but uses RemoveFavorite, the plain icon and removeFromFaves on the
     * cache.
     */
    private void removeFromFaves() {
        if (connector == null) {
            mJsonParser.addPair("MethodName", "RemoveFavorite");
            mJsonParser.addPair("TokenID", mAccessToken);
            mJsonParser.addPair("ContentID", movieContent.getcID());
            connector = new Connector(this);
            connector.execute(mJsonParser.getJSON());
            faveButton.setImageResource(R.drawable.ic_favorite);
            ContentCache.getCache().removeFromFaves(ContentCache.MOVIE);
            isFave = false;
        } else {
            Toast.makeText(getActivity(), R.string.faveWait, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On focus, the activity is told through checkView, the play button switches to its focused
     * icon, and the view scales up. On focus loss, the play icon reverts and the view scales down;
     * fill-after keeps each end scale.
     */
    @Override
    public void onFocusChange(View view, boolean focus) {
        if (focus) {
            mListener.checkView();
            if (view == playButton) {
                playButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_play_f));
            }
            Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_in_tv);
            view.startAnimation(a);
            a.setFillAfter(true);
        } else {
            if (view == playButton) {
                playButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_play));
            }
            Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_out_tv);
            view.startAnimation(a);
            a.setFillAfter(true);
        }
    }
}
