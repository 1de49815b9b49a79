/*
 * Plays one stream, taken from the launching intent's path extra, on a full-screen SurfaceView,
 * with an overlay of play/pause, favourite and back controls that hides about three seconds after
 * the last interaction. The player is built when the surface is created and starts itself once
 * prepared. It is released in onStop, and playback errors open MessageActivity, whose result
 * either rebuilds the player or closes the screen. In parallel, a Handler loop sends a "Welcome"
 * check request through Connector every 100 seconds until the activity is destroyed or a reply
 * fails to unpack. Favourite toggling acts on the TV item currently held by ContentCache.
 */
package de.synomex.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import de.synomex.R;
import de.synomex.contents.ContentCache;
import de.synomex.interfaces.TaskListener;
import de.synomex.network.Connector;
import de.synomex.network.JSONParser;

public class WorldPlayerActivity extends AppCompatActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, Handler.Callback, TaskListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    private MediaPlayer mediaPlayer;
    private String mAccessToken;
    private JSONParser mJsonParser;
    private Handler mHandler;
    /**
     * Time of the last user interaction in milliseconds; handleMessage compares it against 3000 ms
     * to decide whether the overlay may hide.
     */
    private long timer;
    /**
     * Keeps the periodic check loop alive; cleared in onDestroy or when a check reply fails to
     * unpack.
     */
    private boolean isRunning = true;
    private ImageView mPlay, mFaves;
    private View mBackView;
    private ConstraintLayout mPlayerView;
    /**
     * Intended play state used to pick icons; starts true because playback begins on its own in
     * onPrepared.
     */
    private boolean isPlaying = true;
    /**
     * Set once onPrepared has run, so playPause calls start() only on a prepared player.
     */
    private boolean isCached = false;
    private final String mDomain = "<DOMAIN_ID>";
    /**
     * Message code for the periodic check; message code 1 is the overlay auto-hide.
     */
    private final int UPDATE_TOKEN_MESSAGE = 4;
    private SurfaceHolder vidHolder;
    private SurfaceView vidSurface;
    private boolean isFave;
    private Connector connector;
    private String path;
    private TextView mTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_world_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle extras = getIntent().getExtras();
        mHandler = new Handler(this);
        mJsonParser = new JSONParser();
        String title = "";

        if (extras != null) {
            Bundle appBundle = extras.getBundle(MainActivity.APP_BUNDLE_KEY);
            this.path = extras.getString(HomeActivity.PATH_KEY);
            // Missing extras leave the title empty.
            title = extras.getString("name", "");

            if (appBundle != null) {
                mAccessToken = appBundle.getString(MainActivity.ACCESS_TOKEN_KEY);
            }
        }

        mPlay = findViewById(R.id.playLiveTV);
        mFaves = findViewById(R.id.tvLiveFave);
        mBackView = findViewById(R.id.buttonsBack);
        mPlayerView = findViewById(R.id.videoWorldConstraint);
        mTitleView = findViewById(R.id.textViewTitle);

        // Expects ContentCache to already hold the current TV item; a null getTv() would throw
        // here.
        isFave = ContentCache.getCache().getTv().isFave();
        mTitleView.setText(title);

        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timer = System.currentTimeMillis();
                // Each click restarts the hide countdown. A message posted at t=0 fires at 3010
                // ms, sees 3010 > 3000 and hides. If another click lands at 2000 ms, the first
                // message sees only 1010 ms and does nothing, and the second one hides at 5010 ms.
                mHandler.sendEmptyMessageDelayed(1, 3010);
                playPause();
            }
        });
        mPlay.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The "_f" drawables are the focused variants; which pair is used depends on
                // isPlaying.
                if (hasFocus) {
                    if (isPlaying) {
                        ((ImageView) view).setImageResource(R.drawable.ic_pause_f);
                    } else {
                        ((ImageView) view).setImageResource(R.drawable.ic_play_f);
                    }
                } else {
                    if (isPlaying) {
                        ((ImageView) view).setImageResource(R.drawable.ic_pause);
                    } else {
                        ((ImageView) view).setImageResource(R.drawable.ic_play_tv);
                    }
                }
            }
        });

        mFaves.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timer = System.currentTimeMillis();
                mHandler.sendEmptyMessageDelayed(1, 3010);
                if (isFave) {
                    removeFromFaves();
                } else {
                    addToFaves();
                }
            }
        });
        mFaves.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Picks the focused or unfocused favourite icon, each in a selected or unselected
                // form depending on isFave.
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
        // Initial, unfocused favourite icon.
        if (isFave) {
            mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_s));
        } else {
            mFaves.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite));
        }

        // The first check goes out at once; handleMessage schedules each following one.
        mHandler.sendEmptyMessage(UPDATE_TOKEN_MESSAGE);

        vidSurface = findViewById(R.id.videoWorldView);

        vidHolder = vidSurface.getHolder();
        // Player creation waits for surfaceCreated, because the player needs a live surface to
        // draw on.
        vidHolder.addCallback(this);
    }

    /**
     * Builds a new player on every call, so any previous one must be released first. Preparation
     * is async, and playback starts in onPrepared. Any exception here opens the retry dialog.
     */
    private void preparePlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDisplay(vidHolder);
            mediaPlayer.setDataSource(this, Uri.parse(path));
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            showMessage();
        }

    }

    /**
     * Nulling the field afterwards lets playPause and later releases skip a player that is already
     * gone.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.setScreenOnWhilePlaying(false);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Toggles playback and the focused icon. When paused or still preparing, isPlaying becomes
     * true even if start() is skipped, because onPrepared will start playback anyway.
     */
    private void playPause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                isPlaying = false;
                mPlay.setImageResource(R.drawable.ic_play_f);
            } else {
                if (isCached) {
                    mediaPlayer.start();
                }
                isPlaying = true;
                mPlay.setImageResource(R.drawable.ic_pause_f);
            }
        }
    }

    @Override
    protected void onStop() {
        // Also cancels an outstanding check request so it does not finish after the screen has
        // stopped.
        super.onStop();
        releasePlayer();
        if (connector != null) {
            connector.cancel(true);
            connector = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The overlay shows each time the screen becomes visible, and that schedules its own
        // auto-hide.
        showPlayerMenu();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Playback starts automatically once asynchronous preparation completes.
        mediaPlayer.start();
        isCached = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        preparePlayer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    private void addToFaves() {
        // Marks the current TV item as a favourite in the shared cache and shows the unfocused
        // selected icon.
        mFaves.setImageResource(R.drawable.ic_favorite_s);
        ContentCache.getCache().addToFaves(ContentCache.TV);
        isFave = true;
    }

    private void showPlayerMenu() {
        mPlay.setVisibility(View.VISIBLE);
        mPlay.requestFocus();
        mFaves.setVisibility(View.VISIBLE);
        mBackView.setVisibility(View.VISIBLE);
        // While the overlay is visible, the video container gives up focus so D-pad navigation
        // lands on the buttons.
        mPlayerView.setFocusable(false);
        timer = System.currentTimeMillis();
        mTitleView.setVisibility(View.VISIBLE);

        mHandler.sendEmptyMessageDelayed(1, 3010);
    }

    private void hidePlayerMenu() {

        mPlay.setVisibility(View.GONE);
        mFaves.setVisibility(View.GONE);
        mBackView.setVisibility(View.GONE);
        mPlayerView.setFocusable(true);
        // With the buttons gone, the container takes focus so key presses keep reaching the
        // activity and can bring the overlay back.
        mPlayerView.requestFocus();
        mTitleView.setVisibility(View.GONE);
    }

    private void removeFromFaves() {
        // Shows the focused unselected icon and clears the favourite in the shared cache.
        mFaves.setImageResource(R.drawable.ic_favorite_f);
        ContentCache.getCache().removeFromFaves(ContentCache.TV);
        isFave = false;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // Only a server that died opens the retry dialog.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            showMessage();
        }
        // Returning false reports the error as unhandled; no completion listener is registered
        // here.
        return false;
    }

    @Override
    public void onConnectorReturn(String returnValue) {
        // Dropping the reference keeps onStop from cancelling a task that has already returned.
        connector = null;
    }

    @Override
    public boolean handleMessage(Message message) {

        if (message.what == 1) {
            // Hides the overlay only if more than 3000 ms have passed since the last interaction;
            // older, stale messages fall through.
            if (System.currentTimeMillis() - timer > 3000) {
                hidePlayerMenu();
            }
        } else if (message.what == UPDATE_TOKEN_MESSAGE) {
            if (isRunning) {
                // Schedules the next check first, 100000 ms (100 s) later, so the loop continues
                // while isRunning stays true.
                mHandler.sendEmptyMessageDelayed(UPDATE_TOKEN_MESSAGE, 100000);
                mJsonParser.reset();
                mJsonParser.addPair("Domain", mDomain);
                // Latitude and Longitude are sent as empty strings.
                mJsonParser.addPair("Latitude", "");
                mJsonParser.addPair("Longitude", "");
                mJsonParser.addPair("MethodName", "Welcome");
                mJsonParser.addPair("TokenID", mAccessToken);
                connector = new Connector(this);
                connector.execute(mJsonParser.getJSON(), "check");
            }
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {

    }

    @Override
    public void onBackPressed() {
        // The first back press only hides a visible overlay; with the overlay hidden, back leaves
        // the screen.
        if (mPlay.getVisibility() == View.VISIBLE) {
            hidePlayerMenu();
            timer = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press resets the hide countdown; all keys except back also bring the overlay
        // up.
        timer = System.currentTimeMillis();
        mHandler.sendEmptyMessageDelayed(1, 3010);

        if (keyCode != KeyEvent.KEYCODE_BACK) {
            showPlayerMenu();

            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                playPause();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the playback error dialog with request code 90, which onActivityResult matches; the
     * "player" and "retry" flags go along with it.
     */
    public void showMessage() {
        Intent intent = new Intent(this, MessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(MainActivity.MESSAGE_KEY, getString(R.string.playbackError));
        bundle.putBoolean("player", true);
        bundle.putBoolean("retry", true);
        intent.putExtras(bundle);
        startActivityForResult(intent, 90);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 90) {
            // OK means retry, so a fresh player replaces the old one; cancel closes the screen;
            // other result codes are ignored.
            if (resultCode == RESULT_OK) {
                releasePlayer();
                preparePlayer();
            } else if (resultCode == RESULT_CANCELED) {
                releasePlayer();
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A check message that is already queued now exits without rescheduling, which ends the
        // loop.
        isRunning = false;
    }

    @Override
    public void onConnectorReturn(String result, String tag) {
        // A reply that does not unpack as a CHECK result stops further checks.
        if (!mJsonParser.unpack(result, JSONParser.CHECK)) {
            isRunning = false;
        }
    }
}
