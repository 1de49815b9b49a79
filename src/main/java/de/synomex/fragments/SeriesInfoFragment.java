/*
 * Shows the details of the series held in ContentCache: its vertical image, a poster, a play
 * button that asks the host for the episode list, and a favourite toggle. The series is read once
 * in the constructor, so it must already be in the cache when the fragment is created. The toggle
 * updates its icon, isFave and the cache at once and sends the matching request through a single
 * connector. While that connector is set, further toggles only show a wait toast, and the untagged
 * connector callback clears it again without reading the answer.
 */
package de.synomex.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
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
import de.synomex.contents.SeriesContent;
import de.synomex.interfaces.InterfaceHomeFrag;
import de.synomex.interfaces.TaskListener;
import de.synomex.network.Connector;
import de.synomex.network.JSONParser;
import de.synomex.tests.Utils;

public class SeriesInfoFragment extends Fragment implements TaskListener,View.OnFocusChangeListener{

    private JSONParser mJsonParser;
    private SeriesContent seriesContent;
    private InterfaceHomeFrag mListener;
    private ImageView poster;
    private ImageView verticalPic;
    private Button playButton;
    private String mAccessToken;
    private ImageView faveButton;
    /**
     * Mirrors the icon currently shown; the click handler uses it to choose between adding and
     * removing.
     */
    boolean isFave = false;
    /**
     * Non-null while a favourite request is pending; cleared in the one-argument
     * onConnectorReturn.
     */
    private Connector connector;

    private TextView nameText;
    private TextView yearText;
    private TextView countryText;
    private TextView directorText;
    private TextView castText;
    private TextView details;
    private int normalHeight;
    private int normalWidth;
    private int scaledHeight;
    private int scaledWidth;

    /**
     * Reads the series at construction time, so a different series put into the cache later does
     * not change this fragment.
     */
    public SeriesInfoFragment() {
        seriesContent = ContentCache.getCache().getSeries();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_series_info, container, false);

        Bundle args = getArguments();
        if (args!=null) {
            // Only the access token comes from the arguments; it is sent with each favourite
            // request.
            mAccessToken = args.getString(MainActivity.ACCESS_TOKEN_KEY);

        }


        // Converts 66 dp and 80 dp to pixels; at a density of 2.0 that gives 132 and 160 pixels.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        normalHeight = (int) (66 * density);
        normalWidth = (int) (66* density);
        scaledHeight = (int) (80 * density);
        scaledWidth = (int) (80* density);

        mListener = (InterfaceHomeFrag) getActivity();
        mJsonParser = new JSONParser();
        nameText = v.findViewById(R.id.movieName);
        yearText = v.findViewById(R.id.yearText);
        countryText = v.findViewById(R.id.countryText);
        directorText = v.findViewById(R.id.directorText);
        castText = v.findViewById(R.id.castText);
        details = v.findViewById(R.id.seriedDetailText);
        verticalPic = v.findViewById(R.id.moviePicVert);
        poster = v.findViewById(R.id.moviePoster);


        nameText.setText(seriesContent.getTitle());
        yearText.setText(seriesContent.getYear());
        countryText.setText(seriesContent.getCountry());
        directorText.setText(seriesContent.getDirector());
        // castText is filled from getLanguage, not from a cast field.
        castText.setText(seriesContent.getLanguage());
        details.setText(seriesContent.getStory());




        Glide.with(getActivity()).load(seriesContent.getVerticalImage().getPath()).fitCenter().centerCrop().
                diskCacheStrategy(DiskCacheStrategy.ALL).error(new ColorDrawable(getActivity().getResources().getColor(R.color.noPhoto)))
                .into(verticalPic);
        // The poster is fetched as a raw Bitmap so it can be passed through
        // Utils.getTransparentImage on a background thread in doInBackground. onPostExecute then
        // sets the result on the main thread, where views may be touched.
        Glide.with(getActivity()).load(seriesContent.getPosterImage().getPath()).asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        new AsyncTask<Bitmap, Void, Bitmap>() {

                            final protected void onPostExecute(Bitmap result) {
                                poster.setImageBitmap(result);

                            }

                            protected Bitmap doInBackground(Bitmap... params) {

                                return Utils.getTransparentImage(params[0]);
                            }
                        }.execute(resource);
                    }


                });










        playButton = v.findViewById(R.id.playImage);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.startEvent(HomeActivity.GET_SERIES_EPISODES);

            }
        });

        // The click handler chooses its action from isFave, which is set from the cached series
        // just below.
        faveButton =  v.findViewById(R.id.faveImage);
        faveButton.setOnFocusChangeListener(this);
       faveButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               if (isFave){
                   removeFromFaves();
               }
               else {
                   addToFaves();
               }
           }
       });
        if (seriesContent.isFave()){
            faveButton.setImageResource(R.drawable.ic_favorite_s);
            isFave = true;
        }
        else {
            faveButton.setImageResource(R.drawable.ic_favorite);
            isFave = false;
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Gives D-pad focus to the play button each time the fragment starts.
        playButton.requestFocus();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Updates the icon, isFave and the cache before the server answers, and the connector check
     * allows only one favourite request at a time.
     */
    private void addToFaves(){
       if (connector==null){
        mJsonParser.addPair("MethodName", "AddToFavorite");
        mJsonParser.addPair("TokenID", mAccessToken);
        mJsonParser.addPair("ContentID", seriesContent.getcID());
        connector = new Connector(this);
        connector.execute(mJsonParser.getJSON());
        faveButton.setImageResource(R.drawable.ic_favorite_s);
           // Keeps the cached favourite state in step with the icon just set.
           ContentCache.getCache().addToFaves(ContentCache.SERIES);
        isFave = true;}
       else {
           Toast.makeText(getActivity(),R.string.faveWait,Toast.LENGTH_SHORT).show();
       }
    }

    /**
     * Same flow as addToFaves, using the RemoveFavorite method: the UI and cache change at once,
     * and a request already in flight blocks the toggle with a toast.
     */
    private void removeFromFaves(){
        if (connector==null){
            mJsonParser.addPair("MethodName", "RemoveFavorite");
            mJsonParser.addPair("TokenID", mAccessToken);
            mJsonParser.addPair("ContentID", seriesContent.getcID());
            connector = new Connector(this);
            connector.execute(mJsonParser.getJSON());
            faveButton.setImageResource(R.drawable.ic_favorite);
            ContentCache.getCache().removeFromFaves(ContentCache.SERIES);
            isFave = false;}
        else {
            Toast.makeText(getActivity(),R.string.faveWait,Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        if (hasFocus) {
            // Notifies the host before playing the scale-up; setFillAfter keeps the scaled size
            // until focus leaves.
            mListener.checkView();
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_in_tv);
            view.startAnimation(anim);
            anim.setFillAfter(true);

        } else {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_out_tv);
            view.startAnimation(anim);
            anim.setFillAfter(true);
        }
    }

    /**
     * Favourite requests here are started without a tag, so this tagged callback has nothing to
     * handle.
     */
    @Override
    public void onConnectorReturn(String result, String tag) {
    }

    @Override
    public void onConnectorReturn(String result) {
        // Only the pending marker is cleared; the answer is not read, so the icon and cache keep
        // the state set on click whatever the answer says.
        connector = null;
    }
}
