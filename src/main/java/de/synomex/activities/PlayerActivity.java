package de.synomex.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import de.synomex.R;
import de.synomex.contents.ContentCache;
import de.synomex.interfaces.TaskListener;
import de.synomex.network.Connector;
import de.synomex.network.JSONParser;

/**
 * Full screen HLS player. Live types (playType 4 or 15) get a custom overlay with play/pause and
 * fave buttons. All other types use the default controller and a title that hides after a few
 * seconds.
 */
public class PlayerActivity extends AppCompatActivity implements TaskListener, Handler.Callback {

    // Access token to check that we still have control
    private String mAccessToken;

    // This user is using WorldTV services
    private boolean isWorldTV;

    // Title view displays the video title in the activity
    private TextView mTitleView;

    // The full video path
    private String path;

    // The JSON parser we are going to use to construct and parse data
    private JSONParser mJsonParser;

    // Handler for the delayed menu, title and token check messages
    private Handler mHandler;

    // True if it is a live TV channel or event
    private boolean typeLive;

    // Time of the last user interaction
    private long timer;

    // Buttons and actions for LiveTV channels
    private ImageView mPlay, mFaves;
    private View mBackView;
    private ConstraintLayout mPlayerView;
    private SimpleExoPlayer mPlayer;
    private boolean isRunning = true;

    /**
     * Is this a faved item?
     */
    private boolean isFave, isPlaying = true;

    /**
     * Pending fave request to the server, if any
     */
    private Connector connector;

    // Domain for data request header
    private final String mDomain = "<DOMAIN_ID>";

    // Handler message id for the periodic token check
    private final int UPDATE_TOKEN_MESSAGE = 4;

    private DataSource.Factory mediaDataSourceFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which both layout branches below call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Name of the video/audio
        String playerTitle = "";

        // Get passed data from the calling activity
        Bundle extras = getIntent().getExtras();

        // The callback is handleMessage below. It uses what 1 to hide the live menu, 2 to hide the
        // title, and UPDATE_TOKEN_MESSAGE for the periodic check.
        mHandler = new Handler(this);
        mJsonParser = new JSONParser();

        // And use it
        if (extras != null) {

            // Get the data from main activity
            Bundle appBundle = extras.getBundle(MainActivity.APP_BUNDLE_KEY);

            // Get the wanted type and path
            typeLive = extras.getInt(HomeActivity.PLAY_TYPE_KEY) == HomeActivity.PLAY_TV
                    || extras.getInt(HomeActivity.PLAY_TYPE_KEY) == HomeActivity.PLAY_WORLD_TV;
            // playType 15 is a subset of live and changes only how faves are stored.
            isWorldTV = extras.getInt(HomeActivity.PLAY_TYPE_KEY) == HomeActivity.PLAY_WORLD_TV;

            // preparePlayBack parses this path into the HLS source, so callers must supply it.
            path = extras.getString(HomeActivity.PATH_KEY);

            // Get name for title
            playerTitle = extras.getString("name", "none");

            if (appBundle != null) {
                // If no app bundle was passed, requests are sent with a null token.
                mAccessToken = appBundle.getString(MainActivity.ACCESS_TOKEN_KEY);
            }
        }

        // The layout decides which views exist. mPlay, mFaves, mBackView and mPlayerView are found
        // only in the live branch, so the menu methods may run only when typeLive is set.
        if (!typeLive) {

            // Not a live tv channel or event so
            // Just use exo player with media controller and title display
            setContentView(R.layout.activity_player);

            // The title hides via message 2 after 5010 ms. That exceeds the 5000 ms idle
            // threshold, so the check passes when nothing has reset the timer.
            mTitleView = findViewById(R.id.textViewTitle);
            mTitleView.setText(playerTitle);

            // Start the timer
            timer = System.currentTimeMillis();

            // Show the title at the top
            mTitleView.setVisibility(View.VISIBLE);

            // Send a message to remove it again
            mHandler.sendEmptyMessageDelayed(2, 5010);

        } else {

            // Live tv show our custom layout
            setContentView(R.layout.activity_player_2);

            // Live tv channel or event
            mPlay = findViewById(R.id.playLiveTV);
            mFaves = findViewById(R.id.tvLiveFave);
            mBackView = findViewById(R.id.buttonsBack);

            mTitleView = findViewById(R.id.textViewTitle);
            mTitleView.setText(playerTitle);

            // Whether this tv item is a fave
            isFave = ContentCache.getCache().getTv().isFave();

            mPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Resetting the timer makes any pending hide message see under 5000 ms idle,
                    // which keeps the menu visible while the user acts.
                    timer = System.currentTimeMillis();
                    mHandler.sendEmptyMessageDelayed(1, 5010);
                    playPause();
                }
            });

            // The "_f" icons are the focused variants. The icon follows isPlaying in both states.
            mPlay.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        if (isPlaying) {
                            ((ImageView) v).setImageResource(R.drawable.ic_pause_f);
                        } else {
                            ((ImageView) v).setImageResource(R.drawable.ic_play_f);
                        }
                    } else {
                        if (isPlaying) {
                            ((ImageView) v).setImageResource(R.drawable.ic_pause);
                        } else {
                            ((ImageView) v).setImageResource(R.drawable.ic_play_tv);
                        }
                    }
                }
            });

            mFaves.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    timer = System.currentTimeMillis();
                    mHandler.sendEmptyMessageDelayed(1, 5010);
                    if (isFave) {
                        removeFromFaves();
                    } else {
                        addToFaves();
                    }
                }
            });

            // Same focused/unfocused scheme as the play button, here following isFave.
            mFaves.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        if (isFave) {
                            mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_s_f));
                        } else {
                            mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_f));
                        }
                    } else {
                        if (isFave) {
                            mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_s));
                        } else {
                            mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite));
                        }
                    }
                }
            });

            mPlayerView = findViewById(R.id.playerConstraintLayout);
            // The player layout starts with focus, so the first D-pad click opens the menu.
            mPlayerView.requestFocus();
            mPlayerView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    showPlayerMenu();
                    timer = System.currentTimeMillis();
                    mHandler.sendEmptyMessageDelayed(1, 3010);
                }
            });

            // The initial icon reflects the fave state read from the cache above.
            if (isFave) {
                mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_s));
            } else {
                mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite));
            }
        }

        // Start the periodic token check
        mHandler.sendEmptyMessage(UPDATE_TOKEN_MESSAGE);

        // Runs last so the player view from the chosen layout already exists.
        preparePlayBack();
    }

    /**
     * Play or pause
     */
    private void playPause() {

        // The focused icons are used because the play button holds focus whenever this runs from
        // the menu.
        if (isPlaying) {

            mPlayer.setPlayWhenReady(false);
            isPlaying = false;
            mPlay.setImageResource(R.drawable.ic_play_f);
        } else {

            mPlayer.setPlayWhenReady(true);
            isPlaying = true;
            mPlay.setImageResource(R.drawable.ic_pause_f);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mPlayer is created in onCreate, and playback starts or resumes here. onStop releases it,
        // so a start after a stop prepares a new one.
        if (mPlayer == null) {
            preparePlayBack();
        } else {
            mPlayer.setPlayWhenReady(true);
        }
        if (typeLive) {
            showPlayerMenu();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Any pending fave request is cancelled and cleared here, so its reply never reaches
        // onConnectorReturn.
        mPlayer.release();
        mPlayer = null;

        if (connector != null) {
            connector.cancel(true);
            connector = null;
        }
    }

    /**
     * Add item to faves
     */
    private void addToFaves() {

        // WorldTV faves change only the local cache flag. No server request is made.
        if (isWorldTV) { // WorldTV item so no faves but internal flag only
            mFaves.setImageResource(R.drawable.ic_favorite_s);
            ContentCache.getCache().addToFaves(ContentCache.TV);
            isFave = true;
        } else if (connector == null) {
            // Constructing data string
            mJsonParser.reset();
            // Request body: method name, token and the current item's content ID.
            mJsonParser.addPair("MethodName", "AddToFavorite");
            mJsonParser.addPair("TokenID", mAccessToken);
            mJsonParser.addPair("ContentID", ContentCache.getCache().getTv().getcID());

            // Send the request to the server
            connector = new Connector(this);
            // connector stays non-null until onConnectorReturn, which blocks a second toggle. The
            // icon and cache change immediately, without waiting for the reply.
            connector.execute(mJsonParser.getJSON());

            // Fave
            mFaves.setImageResource(R.drawable.ic_favorite_s);
            ContentCache.getCache().addToFaves(ContentCache.TV);
            isFave = true;
        } else {
            // A toggle made while a request is still pending only shows a wait notice.
            Toast.makeText(this, R.string.faveWait, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Remove item from faves
     */
    private void removeFromFaves() {

        if (isWorldTV) { // WorldTV item so no faves but internal flag only
            // Uses the focused plain icon, since the fave button has focus when clicked.
            mFaves.setImageResource(R.drawable.ic_favorite_f);
            ContentCache.getCache().removeFromFaves(ContentCache.TV);
            isFave = false;
        } else if (connector == null) {

            // Constructing data string
            mJsonParser.reset();
            mJsonParser.addPair("MethodName", "RemoveFavorite");
            mJsonParser.addPair("TokenID", mAccessToken);
            mJsonParser.addPair("ContentID", ContentCache.getCache().getTv().getcID());

            // Send the request to the server
            connector = new Connector(this);
            connector.execute(mJsonParser.getJSON());

            // Unfave
            mFaves.setImageResource(R.drawable.ic_favorite_f);
            ContentCache.getCache().removeFromFaves(ContentCache.TV);
            isFave = false;
        } else {
            Toast.makeText(this, R.string.faveWait, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnectorReturn(String returnValue) {
        // Clears the pending request so the next fave toggle may be sent. The reply text is not
        // inspected.
        connector = null;
    }

    /**
     * Prepare media for playback
     */
    private void preparePlayBack() {

        // Initialize bandwidth meter
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        // Adaptive track selection factory
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);

        // Initialize exo player
        mPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(videoTrackSelectionFactory));

        // Get player view
        SimpleExoPlayerView playerView = findViewById(R.id.playerrrr);

        // Get the video path as a URI
        Uri videoUri = Uri.parse(path);

        // Enable player controls
        playerView.setUseController(true);

        // For live items this takes focus after onCreate gave it to mPlayerView.
        playerView.requestFocus();

        // Bind the player to the view.
        playerView.setPlayer(mPlayer);

        // Non adaptive data source factory, not used for playback
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                this, Util.getUserAgent(this, "exoplayer2example"), bandwidthMeter);

        // Produces Extractor instances for parsing the media data
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        // Adaptive
        DataSource.Factory manifestDataSourceFactory = new
                DefaultHttpDataSourceFactory(Util.getUserAgent(this, "SYNOMEX"), bandwidthMeter);

        // Produces DataSource instances through which media data is loaded
        mediaDataSourceFactory = new DefaultDataSourceFactory(this,
                bandwidthMeter, manifestDataSourceFactory);

        // This is the MediaSource representing the media to be played
        // HLS media source
        HlsMediaSource videoSource = new HlsMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(videoUri);


        // Prepare the player with the source
        mPlayer.prepare(videoSource);
        // Playback begins as soon as enough media is buffered.
        mPlayer.setPlayWhenReady(true);

        // Only errors are acted on. Each call to this method registers a listener on the newly
        // created player.
        mPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

                // Opens the retry dialog. Its result is handled in onActivityResult with request
                // code 10.
                showMessage();
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });
    }

    /**
     * Main handler
     *
     * @param message The message we received
     * @return false
     */
    @Override
    public boolean handleMessage(Message message) {

        // Messages 1 and 2 act only after more than 5000 ms without interaction, so stale delayed
        // messages do nothing. For example, a menu shown at t=0 queues a hide at 5010 ms. A key at
        // t=3000 resets the timer, so that message sees 2010 ms and is ignored. The one queued at
        // t=3000 fires at 8010 ms and hides the menu.
        if (message.what == 1 && System.currentTimeMillis() - timer > 5000) {
            hidePlayerMenu();
        } else if (message.what == 2 && System.currentTimeMillis() - timer > 5000) {
            mTitleView.setVisibility(View.GONE);
        } else if (message.what == UPDATE_TOKEN_MESSAGE && isRunning) {

            // Schedule welcome check in 100 seconds
            mHandler.sendEmptyMessageDelayed(UPDATE_TOKEN_MESSAGE, 100000);

            // Constructing data string
            mJsonParser.reset();
            // Welcome request with the fixed domain and empty coordinates, sent only to test the
            // connection.
            mJsonParser.addPair("Domain", mDomain);
            mJsonParser.addPair("Latitude", "");
            mJsonParser.addPair("Longitude", "");
            mJsonParser.addPair("MethodName", "Welcome");
            mJsonParser.addPair("TokenID", mAccessToken);

            // Get welcome message, just as a connection test
            Connector checkConnector = new Connector(this);
            // The "check" tag routes the reply to the two-argument onConnectorReturn. A local
            // connector is used so the check does not block fave toggles.
            checkConnector.execute(mJsonParser.getJSON(), "check");
        }

        // Returning false lets the Handler's own handleMessage run too, which does nothing for a
        // plain Handler.
        return false;
    }

    // Back button handling
    @Override
    public void onBackPressed() {

        // With the live menu visible, back only hides it. Otherwise the activity closes.
        if (typeLive) {
            if (mPlay.getVisibility() == View.VISIBLE) {
                hidePlayerMenu();
                timer = System.currentTimeMillis();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (typeLive) {

            // For live items any key resets the idle timer. Keys other than back open the menu,
            // and the media play/pause key also toggles playback.
            timer = System.currentTimeMillis();

            if (keyCode != KeyEvent.KEYCODE_BACK) {
                showPlayerMenu();

                if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    playPause();
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onUserInteraction() {

        // For on-demand items any interaction shows the title again for another 5010 ms.
        if (!typeLive) {
            timer = System.currentTimeMillis();
            mTitleView.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessageDelayed(2, 5010);
        }

        super.onUserInteraction();
    }

    /**
     * Show menu for playing / stopping player
     */
    private void showPlayerMenu() {

        // Focus moves into the menu, and the player layout is made unfocusable so D-pad navigation
        // stays on the buttons.
        mPlay.setVisibility(View.VISIBLE);
        mPlay.requestFocus();

        mFaves.setVisibility(View.VISIBLE);
        mBackView.setVisibility(View.VISIBLE);
        mPlayerView.setFocusable(false);

        // Reset timer & start a timer to hide the menu
        timer = System.currentTimeMillis();
        mTitleView.setVisibility(View.VISIBLE);
        // Hides the menu after 5010 ms unless another interaction resets the timer first.
        mHandler.sendEmptyMessageDelayed(1, 5010);
    }

    /**
     * Hide the menu for playing / stopping player
     */
    private void hidePlayerMenu() {
        mPlay.setVisibility(View.GONE);
        mFaves.setVisibility(View.GONE);
        mBackView.setVisibility(View.GONE);
        // Focus returns to the player layout, so the next click opens the menu again.
        mPlayerView.setFocusable(true);
        mPlayerView.requestFocus();
        mTitleView.setVisibility(View.GONE);
    }

    public void showButtons(View v) {
        // Intentionally empty
    }

    /**
     * Shows a message
     */
    public void showMessage() {

        // Intent for a new Message Activity
        Intent i = new Intent(this, MessageActivity.class);

        // Message bundle
        Bundle b = new Bundle();
        b.putString(MainActivity.MESSAGE_KEY, getString(R.string.playbackError));
        // The player and retry flags give the dialog a try-again button (RESULT_OK) and an exit
        // button (RESULT_CANCELED).
        b.putBoolean("player", true);
        b.putBoolean("retry", true);

        // Activate the message
        i.putExtras(b);
        startActivityForResult(i, 10);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops rescheduling the token check. A message already queued still arrives but does not
        // queue another.
        isRunning = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // One of our possible messages has finished
        if (requestCode == 10) {
            // Retry releases the old player and builds a new one from the same path. Cancel closes
            // the player.
            if (resultCode == RESULT_OK) {
                mPlayer.release();
                preparePlayBack();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public void onConnectorReturn(String returnValue, String tag) {

        // Stop the periodic check once the JSON unpack fails
        if (!mJsonParser.unpack(returnValue, JSONParser.CHECK)) {
            isRunning = false;
        }
    }
}
