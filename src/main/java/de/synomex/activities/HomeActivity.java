/*
 * Runs the main screen of the app: it signs the user in, loads the catalogue, switches between
 * five sections from a nav bar, and starts playback. Start-up is a chain of replies. checkVersion
 * goes to onConnectorReturn, then the server clock, Login and GetUserPlan go through
 * DownloadManager to onDMFinished, then getAllData sends the content requests. The menu is enabled
 * once jsonCounter reaches jsonLimit. Fragments read the activity's lists through the interface
 * getters, ask for more pages through updateList and raise events through startEvent. Shared state
 * is kept in mStatus (the screen state), mSessionID (which drops replies from an older sign-in)
 * and the mHandler message chains that run the slide show, the token checks and the ad reloads.
 */
package de.synomex.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.transition.TransitionManager;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import de.synomex.R;
import de.synomex.contents.AppContent;
import de.synomex.contents.ContentCache;
import de.synomex.contents.MovieContent;
import de.synomex.contents.SeriesContent;
import de.synomex.contents.TVContent;
import de.synomex.contents.WorldTVContent;
import de.synomex.fragments.AppDownloadFragment;
import de.synomex.fragments.AppGridFragment;
import de.synomex.fragments.FilmsFragment;
import de.synomex.fragments.HomeFragment;
import de.synomex.fragments.MovieInfoFragment;
import de.synomex.fragments.NAFragment;
import de.synomex.fragments.PlanFragment;
import de.synomex.fragments.SeriesInfoFragment;
import de.synomex.fragments.SeriesSeasonFragment;
import de.synomex.fragments.SettingsFragment;
import de.synomex.fragments.ShowInfoFragment;
import de.synomex.fragments.TVFragment;
import de.synomex.interfaces.DMListener;
import de.synomex.interfaces.InterfaceHomeFrag;
import de.synomex.interfaces.TaskListener;
import de.synomex.network.Connector;
import de.synomex.network.DownloadManager;
import de.synomex.network.JSONParser;
import de.synomex.views.NavButton;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Implements DMListener to receive DownloadManager replies in onDMFinished and TaskListener to
 * receive Connector replies in onConnectorReturn. Implements InterfaceHomeFrag for the hosted
 * fragments and Handler.Callback for the timed messages in handleMessage.
 */
public class HomeActivity extends FragmentActivity implements View.OnClickListener, View.OnFocusChangeListener,
        DMListener, InterfaceHomeFrag, Handler.Callback, TaskListener {
    //Constants
    public static final int            GET_FAVES = -1,
            GET_ALL = 0,
            GET_DATA = 1,
            GET_MOVIE = 1,
            PLAY_MOVIE = 2,
            PLAY_EPISODE = 3,
            PLAY_TV = 4,
            GET_APP_INFO = 5,
            AD_RELOAD = 6,
            GET_SUBSCRIBE = 7,
            GET_ABOUT = 8,
            GET_AGB = 9,
            GET_KODI = 10,
            TV_SEARCH = 11,
            MOVIE_SEARCH = 12,
            GET_SERIES_EPISODES = 13,
            GET_SERIES = 14,
            PLAY_WORLD_TV = 15,
            SELECT_PLAYER = 16,
            CHARGE_ACCOUNT = 17,
            EXP_TOKEN = 18,
            LOG_OUT = 19;
    /**
     * Tag for detail screens (movie info, seasons, apps, plan, info texts) pushed onto the back
     * stack. updateView and onBackPressed pop everything down to and including it.
     */
    public static final String         POP_FRAG = "Z";
    /**
     * Each section tag does several jobs: it is the NavButton tag, the fragment tag, a value of
     * mStatus and, for most sections, the DownloadManager method name whose reply onDMFinished
     * dispatches on.
     */
    public static final String         HOME_FRAG = "home frag";
    public static final String         MOVIE_FRAG = "movie frag";
    public static final String         TV_FRAG = "tv frag";
    public static final String         APP_FRAG = "app frag";
    public static final String         ACCOUNT_FRAG = "account frag";
    public static final String         HOME_ACTIVITY_POSTER = "home poster";
    public static final String         LOADING = "loading frag";
    public static final String         INFO_FRAG = "info frag";
    /**
     * UPDATE_TOKEN, CHECK_PLAN, SIGN_IN, AD_POLICY and GET_SERVER_TIME name the DownloadManager
     * requests of the sign-in and token chains. SIGN_IN and PLAN_EXPIRED are also values of
     * mStatus.
     */
    public static final String         UPDATE_TOKEN = "update token";
    public static final String         CHECK_PLAN = "check plan";
    public static final String         PLAN_ID = "planID";
    public static final String         PLAN_NAME = "plan_name";
    public static final String         PLAN_EXP_DATE = "plan expires";
    public static final String         SIGN_IN = "signin frag";
    public static final String         AD_POLICY = "add policy";
    public static final String         PLAN_EXPIRED = "plan exp";
    public static final String         GET_SERVER_TIME = "get server time";
    public static final String         MOVIE_INFO_FRAG = "movie info frag";
    public static final String         SERIES_INFO_FRAG = "series info frag";
    public static final String         MOVIE_GENRE_FRAG = "movie genre frag";
    public static final String         MOVIE_GENRE = "movie genre";
    public static final String         SERIES_FRAG = "series frag";
    public static final String         TV_GENRE_FRAG = "tv genre frag";
    public static final String         TV_GENRE = "tv genre";
    public static final String         MOVIE_FAVE = "fave movie";
    public static final String         TV_FAVE = "fave tv";
    public static final String         SERIES_FAVE = "fave series";
    /**
     * Used both as the tag of the world TV link request and as the Connector tag of the world TV
     * search.
     */
    public static final String         WORLDTV = "worldtv";
    public static final String         SEARCH_FRAG = "search frag";
    public static final String         WORLD_KEY = "SearchWorldKey";
    /**
     * Extras keys read by the player activities. FRAGMENT_KEY is read from UPDATE_VIEW_MESSAGE
     * data in handleMessage.
     */
    public static final String         PLAY_TYPE_KEY = "playType";
    public static final String         PATH_KEY = "playPath";
    public static final String         FRAGMENT_KEY = "fragKey";
    public static final String         LOG_OUT_ID = "logoutID";
    /**
     * Handler message codes. AD_RELOAD (6) is also posted as a message by the ad listener, and it
     * collides with none of these.
     */
    public static final int            UPDATE_VIEW_MESSAGE = 2, 
                                       SLIDE_MESSAGE = 1,
                                       TIME_MESSAGE = 5,
                                       BACK_BUTTON_MESSAGE = 3,
                                       UPDATE_TOKEN_MESSAGE = 4;

    //Global Constants
    public static final int            PAGE_SIZE = 20;

    //Member variables
    private DownloadManager            downloadManager;
    /**
     * Bound to this activity as its Callback, so every message posted here ends up in
     * handleMessage on the main thread.
     */
    private Handler                    mHandler;
    private ImageView                  posterImageView, contentImageView, mSearchButton;
    private NavButton                  homeMenu, movieMenu, tvMenu, appMenu, accountMenu;
    private EditText                   mSearchTextBox;
    private ConstraintLayout           constraintLayout;
    private ConstraintSet              set;
    /**
     * Nav button ids in bar order. Index 2 is the home button, which onBackPressed and
     * requestFocus use.
     */
    private int[]                      mButtonArray;
    private Fragment                   mFragment;
    private FragmentManager            mFragmentManager;
    /**
     * The getters hand these very lists to the fragments. onDMFinished appends to them in place
     * and then calls callUpdate with the old size, so the fragment on screen sees the new items
     * from that index on.
     */
    private ArrayList<MovieContent>    homeMovies, searchMovies, favMovies, movies;
    /**
     * Passed to every unpack call of the matching content type, together with the list being
     * filled.
     */
    private TreeMap<String, MovieContent> mMovieSource;
    private TreeMap<String, SeriesContent> mSeriesSource;
    private TreeMap<String, TVContent> mTVSource;
    private ArrayList<SeriesContent>   series, searchSeries, favSeries;
    private ArrayList<TVContent>       tvs, searchTV, homeTVs, favTVs;
    private ArrayList<AppContent>      mApps;
    private ArrayList<ImageView>       mSlideDots;
    private WorldTVContent             worldTVs;
    private ArrayList<String>          worldTVFaveString;
    private ArrayList<Slides>          slides;
    /**
     * The credential strings start as empty strings so that the equals checks in onCreate work
     * when no extras arrive. mStatus is set on every path through onCreate before any other method
     * compares it.
     */
    private String                     mDomain = "", mAccessToken = "", mUserName = "", mPassword = "", mEmail = "",
                                       mStatus, mVersion, mStreamPlayer;
    /**
     * jsonCounter and jsonLimit gate the end of loading. Each *PageCount holds the last page
     * requested, and the matching *Pages holds the page total reported by the server. nextSlide is
     * the index the slide show tries next.
     */
    private int                        jsonCounter, jsonLimit, currentMenu, mLastEvent,
                                       marginTop, marginBottom, moviePageCount, tvPageCount,
                                       favMoviePageCount, favTVPageCount, seriesPageCount,
                                       favSeriesPageCount, moviePages, tvPages, favMoviePages,
                                       favTVPages, seriesPages, favSeriesPages, nextSlide,
                                       appPageCount, appPages;
    /**
     * deltaTime is server time minus device time in milliseconds. reloadAdDelay is the backoff
     * delay for failed ad loads, doubled on each failure.
     */
    private long                       deltaTime, reloadAdDelay = 10000;
    /**
     * exit arms the double-back exit. sendTokenCheck keeps the token chain alive and allows the
     * expiry action. showAd is set once the ad-policy reply arrives.
     */
    private boolean                    showSlides, exit, isLastViewHome = true, serviceIsRunning, isSlideShowsFirstTime = true,
                                       hasPlayerBeenSelected, isSearching, isEmpty = true, sendTokenCheck, hasExpired, showAd;
    /**
     * True while the slide poster holds focus; handleMessage then skips the automatic advance so
     * manual stepping is not overridden.
     */
    boolean                            posterHasFocus;
    private float                      mDensity;
    private Bundle                     mBundle;
    private JSONParser                 mGetJsonParser, mSendJsonParser;
    private Connector                  mConnector, mSecondConnector;
    /**
     * Sized in kilobytes; see the sizeOf override in onCreate.
     */
    private LruCache<String, Bitmap>   mMemoryCache;
    /**
     * mSearchReturned counts the two replies of a search. mSearchType is MOVIE_SEARCH or TV_SEARCH
     * and picks the result screen.
     */
    private int                        mSearchReturned, mSearchType;
    private Plan                       mCurrentPlan;
    private TextView                   mLoadingText;
    private ProgressBar                mSearchProgressBar;
    private ArrayList<TVContent.TVGenres> mTVGenres;
    private ArrayList<MovieContent.MovieGenres> mMovieGenres;
    private LinearLayout               mLoadingView;
    /**
     * Bar drawn under the focused nav button; onFocusChange attaches it to that button's start and
     * end.
     */
    private View                       highlighter;
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * App and ad unit identifiers passed to the Mobile Ads SDK in onCreate and
     * loadRewardedVideoAd.
     */
    private final String               adMobAppKey = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX", adMobUnitKey = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private boolean                    isReloaded  = false;
    private SharedPreferences          mPreferences;
    /**
     * Stamped on every DownloadManager request. onDMFinished and the Glide callbacks drop results
     * whose stamp differs, so replies from an older sign-in cannot touch the current lists.
     */
    private int                        mSessionID = 0;
    /**
     * Dot sizes in dp, matching the 8 and 15 used by setDotSize and prepareSlideDots.
     */
    private final int                  slideDotSizedNormal = 8, slideDotSizedFocus = 15;
    /**
     * Process-wide holder of the selected movie, episode, series, channel or app, read when
     * playback or app details start.
     */
    private ContentCache mContentCache;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_home);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Must run before anything touches the views, for example the setNextFocusRightId call on
        // mSearchTextBox further down.
        prepareUI();
        MobileAds.initialize(this, adMobAppKey);


        // Created before initializeAppData, because that method calls mHandler.removeMessages.
        mHandler = new Handler(this);

        mPreferences = getSharedPreferences(MainActivity.PREF_KEY, MODE_PRIVATE);
        // The saved player choice; null means none has been made yet, which is what
        // hasPlayerBeenSelected records.
        mStreamPlayer = mPreferences.getString(PlayerSelectActivity.SELECT_PLAYER_KEY, null);

        hasPlayerBeenSelected = (mStreamPlayer != null);

        mContentCache = ContentCache.getCache();

        mGetJsonParser = new JSONParser();
        mSendJsonParser = new JSONParser();

        // Creates mCurrentPlan, which the extras step below writes into, and raises mSessionID
        // from 0 to 1.
        initializeAppData();

        Bundle startBundle = getIntent().getExtras();

        // Extras come from the previous activity. When they carry a token, the Login step is
        // skipped.
        if (startBundle != null) {
            mBundle = startBundle;
            mDomain = mBundle.getString(MainActivity.DOMAIN_KEY, "");
            mAccessToken = mBundle.getString(MainActivity.ACCESS_TOKEN_KEY, "");
            mPassword = mBundle.getString(MainActivity.PASSWORD_KEY, "");
            mEmail = mBundle.getString(MainActivity.EMAIL_KEY, "");
            mUserName = mBundle.getString(MainActivity.USER_NAME_KEY, "");
            deltaTime = mBundle.getLong(MainActivity.DELTA_TIME, 0);
            // A missing value gives 0, which expiredPlanCheck treats as expired, because 0 lies
            // before any current time. Only -1 turns the check off.
            mCurrentPlan.planExp = mBundle.getLong(MainActivity.PLAN_EXP, 0);
        }

        mDensity = getResources().getDisplayMetrics().density;
        // Converts dp to pixels; at density 2.0 these give 20 px and 10 px, used as the nav button
        // margins in onFocusChange.
        marginTop = (int) (10 * mDensity);
        marginBottom = (int) (5 * mDensity);

        // maxMemory is in bytes, so memClass is in kilobytes. With a 192 MB heap that is 196608
        // KB, and the cache gets a third of it, 65536 KB.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = memClass / 3;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
        // D-pad right inside the search box keeps focus on the box instead of moving to a
        // neighbour.
        mSearchTextBox.setNextFocusRightId(mSearchTextBox.getId());

        downloadManager = DownloadManager.getDownloadManager(this);

        mPreferences = getSharedPreferences(MainActivity.PREF_KEY, MODE_PRIVATE);

        // Three ways to start. With a token, the plan is checked straight away. Without a token
        // and without credentials, a message screen opens with request 20, and onActivityResult
        // then finishes. With credentials only, the full sign-in chain runs.
        if (!mAccessToken.equals(""))
        {
            mStatus = LOADING;
            setLoadingView(getString(R.string.loadingData));
            // The expiry test uses the planExp just read from the extras.
            if(expiredPlanCheck())
                planExpired();
            else
                getCurrentPlan();
        }
        else {
            // "retry" false together with request 20 means the only way out is to finish this
            // activity.
            if (mPassword.equals("") || mEmail.equals("")) {
                mStatus = SIGN_IN;
                Intent intent = new Intent(HomeActivity.this, MessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("home", true);
                bundle.putBoolean("retry", false);
                bundle.putString(MainActivity.MESSAGE_KEY, getString(R.string.passWrongHome));
                intent.putExtras(bundle);
                startActivityForResult(intent, 20);
            }
            else {
                initiateApp();
            }
        }
    }

    /**
     * Called only from the ad-policy reply. It registers the listener before the first loadAd, so
     * no callback is missed.
     */
    private void prepareIntAd(){

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);

        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {

            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            // Loads the next ad at once, then continues the playback event that showAd held back
            // in mLastEvent.
            @Override
            public void onRewardedVideoAdClosed() {
                loadRewardedVideoAd();
                playAfterAd(mLastEvent);
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {

            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {

                // Backoff: starting from 10000, failures post reloads after 20000, 40000, 80000
                // and 160000 ms. The next failure sees a value above 120000, resets it to 5000 and
                // doubles it to 10000, so the cycle starts over.
                if(reloadAdDelay > 120000)
                    reloadAdDelay = 5000;

                reloadAdDelay *= 2;

                // handleMessage answers AD_RELOAD by calling loadRewardedVideoAd, which closes the
                // retry loop.
                mHandler.sendEmptyMessageDelayed(AD_RELOAD, reloadAdDelay);

            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });

        loadRewardedVideoAd();
    }

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(adMobUnitKey,
                new AdRequest.Builder().build());
    }
    /**
     * Order matters: views are looked up before listeners are attached to them and before the menu
     * buttons are labelled.
     */
    private void prepareUI() {
        setUIRefs();
        setListeners();
        prepareMenuButtons();
    }

    private void setUIRefs() {
        constraintLayout = findViewById(R.id.clayout);
        highlighter = findViewById(R.id.highlighter);
        posterImageView = findViewById(R.id.homeBackground);
        homeMenu = findViewById(R.id.homeButton);
        movieMenu = findViewById(R.id.movieButton);
        tvMenu = findViewById(R.id.tvButton);
        appMenu = findViewById(R.id.appButton);
        accountMenu = findViewById(R.id.accountButton);
        mLoadingText = findViewById(R.id.loadingText);
        mSearchButton = findViewById(R.id.searchButton);
        mSearchProgressBar = findViewById(R.id.searchProgressBar);
        mLoadingView = findViewById(R.id.loadingContainer);
        mSearchTextBox = findViewById(R.id.searchTextBox);
    }

    private void setListeners() {

        // Toggles the search box. Hiding it also hides the progress bar.
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSearchTextBox.getVisibility() == View.GONE) {
                    mSearchTextBox.setVisibility(View.VISIBLE);
                    mSearchTextBox.requestFocus();
                }
                else if(mSearchTextBox.getVisibility() == View.VISIBLE) {
                    mSearchTextBox.setVisibility(View.GONE);
                    mSearchProgressBar.setVisibility(View.GONE);
                }
            }
        });

        posterImageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the poster gains focus, the home rows are reset and the dots grow to 15 dp;
                // when it loses focus, they shrink to 8 dp.
                if(hasFocus) {
                    posterHasFocus = true;
                    if(mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof HomeFragment)
                        ((HomeFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).resetRows();
                    setDotSize(hasFocus);
                }
                else {
                    posterHasFocus = false;
                    setDotSize(hasFocus);
                }
            }
        });

        mSearchButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    mSearchButton.setImageDrawable(getDrawable(R.drawable.ic_search_f));
                else
                    mSearchButton.setImageDrawable(getDrawable(R.drawable.ic_search));
            }
        });

        mSearchTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Both the keyboard's search action and a hardware Enter key (the key listener
                // below) end in startSearch.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });

        mSearchTextBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // D-pad down hides the box and consumes the key, so focus does not jump into the
                // content.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    v.setVisibility(View.GONE);
                    return true;
                }
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });

        posterImageView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Left and right on the focused poster step the slide show by hand; the key is
                // consumed so focus stays on the poster.
                if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    updateSlides(false);
                    return true;
                }
                else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    updateSlides(true);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The tags set here equal the mStatus values, which onClick (through updateView) and
     * onFocusChange depend on.
     */
    private void prepareMenuButtons() {
        homeMenu.setImage(R.drawable.ic_home);
        homeMenu.setText(getResources().getString(R.string.homeButton));
        movieMenu.setImage(R.drawable.ic_movie);
        movieMenu.setText(getResources().getString(R.string.moviesButton));
        tvMenu.setImage(R.drawable.ic_tv);
        tvMenu.setText(getResources().getString(R.string.liveTVButton));
        appMenu.setImage(R.drawable.ic_app_icon);
        appMenu.setText(getResources().getString(R.string.appButton));
        accountMenu.setImage(R.drawable.ic_setting);
        accountMenu.setText(getResources().getString(R.string.settingsButton));

        // Bar order from left to right: apps, movies, home, TV, account.
        mButtonArray = new int[5];

        mButtonArray[0] = R.id.appButton;
        mButtonArray[1] = R.id.movieButton;
        mButtonArray[2] = R.id.homeButton;
        mButtonArray[3] = R.id.tvButton;
        mButtonArray[4] = R.id.accountButton;

        homeMenu.setTag(HOME_FRAG);
        movieMenu.setTag(MOVIE_FRAG);
        tvMenu.setTag(TV_FRAG);
        appMenu.setTag(APP_FRAG);
        accountMenu.setTag(ACCOUNT_FRAG);
    }

    /**
     * Clears all state for a fresh sign-in. Raising mSessionID makes onDMFinished ignore replies
     * still in flight from the previous one.
     */
    private void initializeAppData() {

        mSessionID++;

        sendTokenCheck = false;
        hasExpired = false;
        showAd = false;
        // Stops a token check queued by an earlier session.
        mHandler.removeMessages(UPDATE_TOKEN_MESSAGE);
        mFragmentManager = getSupportFragmentManager();
        // Needs mFragmentManager, which is assigned on the line before.
        clearFragmentBackStack();

        mMovieSource = new TreeMap<>();
        mSeriesSource = new TreeMap<>();
        mTVSource = new TreeMap<>();
        worldTVs = new WorldTVContent();
        slides = new ArrayList<>();
        movies = new ArrayList<>();
        mMovieGenres = new ArrayList<>();
        mTVGenres = new ArrayList<>();
        homeMovies = new ArrayList<>();
        tvs = new ArrayList<>();
        homeTVs = new ArrayList<>();
        favMovies = new ArrayList<>();
        favTVs = new ArrayList<>();
        slides = new ArrayList<>();
        searchMovies = new ArrayList<>();
        searchTV = new ArrayList<>();
        series = new ArrayList<>();
        searchSeries = new ArrayList<>();
        favSeries = new ArrayList<>();
        // the dots of an earlier load leave the layout with their list
        if (mSlideDots != null)
            for (ImageView dot : mSlideDots)
                constraintLayout.removeView(dot);
        mSlideDots = new ArrayList<>();
        // null until the world TV favourites have been read, so nothing overwrites the saved file
        worldTVFaveString = null;
        mApps = new ArrayList<>();

        // Every access level starts at ACCESS_DENIED until the plan reply fills it in.
        mCurrentPlan = new Plan();

        jsonCounter = 0;
        jsonLimit = 0;
        moviePageCount = 0;
        tvPageCount = 0;
        favMoviePageCount = 0;
        favTVPageCount = 0;
        seriesPageCount = 0;
        favSeriesPageCount = 0;
        moviePages = 0;
        tvPages = 0;
        favMoviePages = 0;
        favTVPages = 0;
        seriesPages = 0;
        favSeriesPages = 0;
        nextSlide = 0;
        appPageCount = 0;
        appPages = 0;

        mLastEvent = 0;

        // Compared with the server version in onConnectorReturn.
        mVersion = getVersionString();
    }
    /**
     * Returns "1.0.0" if the package lookup throws or returns nothing.
     */
    private String getVersionString() {
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(MainActivity.PACKAGE_NAME, 0);
        } catch (Exception e) {

        }
        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        return "1.0.0";
    }

    /**
     * Start of the sign-in chain: checkVersion, then the server clock, Login, the plan, and
     * finally the data.
     */
    private void initiateApp() {
        initializeAppData();
        mStatus = SIGN_IN;
        setLoadingView(getString(R.string.signInText));
        checkVersion();
    }

    /**
     * Stops queued downloads before the reset so they cannot land in the new lists.
     */
    private void reloadApp() {
        downloadManager.stopDownload();
        initiateApp();
    }

    /**
     * Goes through a Connector rather than DownloadManager, so the reply arrives in
     * onConnectorReturn under MainActivity.CHECK_VERSION.
     */
    private void checkVersion() {
        mSendJsonParser = new JSONParser();
        mSendJsonParser.addPair("MethodName", "GetAppVersion");
        mSendJsonParser.addPair("DomainGID", mDomain);
        mSendJsonParser.addPair("Type", "23");
        mConnector = new Connector(this);
        mConnector.execute(mSendJsonParser.getJSON(), MainActivity.CHECK_VERSION);
    }

    /**
     * The loading text takes focus so the D-pad cannot move into the menu, which enableMenu only
     * makes usable later.
     */
    private void setLoadingView(String text) {
        highlighter.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingText.setFocusable(true);
        mLoadingText.requestFocus();
        mLoadingText.setText(text);
    }

    /**
     * Its reply sets deltaTime, and case 1 of onDMFinished then sends the Login request.
     */
    private void getServerClock() {
        mSendJsonParser.reset();

        mSendJsonParser = new JSONParser();
        mSendJsonParser.addPair("MethodName", "GetServerTime");
        downloadManager.addUpload(mSendJsonParser.getJSON(), GET_SERVER_TIME, false, mSessionID);
    }

    /**
     * isConfirmed is "1" only when the sign-in follows a reload that came back as result 80, and
     * "0" otherwise. The device is identified by ANDROID_ID.
     */
    private void signIn(String isConfirmed) {
        mSendJsonParser.reset();

        mSendJsonParser = new JSONParser();
        mSendJsonParser.addPair("MethodName", "Login");
        mSendJsonParser.addPair("UserName", mEmail);
        mSendJsonParser.addPair("Password", mPassword);
        mSendJsonParser.addPair("Domain", mDomain);
        mSendJsonParser.addPair("DeviceType", "stb");
        mSendJsonParser.addPair("DeviceIdentifier", Settings.Secure.getString(getContentResolver(),
                                                                              Settings.Secure.ANDROID_ID));
        mSendJsonParser.addPair("DeviceModel", "");
        mSendJsonParser.addPair("NetworkType", "wifi");
        mSendJsonParser.addPair("IsConfirmed", isConfirmed);
        downloadManager.addUpload(mSendJsonParser.getJSON(), SIGN_IN, false, mSessionID);
    }


    /**
     * popBackStack only enqueues a pop, so the count read in the loop stays the same and one pop
     * is queued for each entry.
     */
    private void clearFragmentBackStack() {
        for (int i = 0; i < mFragmentManager.getBackStackEntryCount(); ++i) {
            mFragmentManager.popBackStack();
        }
    }

    /**
     * Keeps the first bitmap stored under a key; later puts under the same key are ignored.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Called by fragments to show or hide the slide poster and its dots.
     */
    @Override
    public void prepareHome(boolean shouldShow) {

        if(shouldShow) {
            posterImageView.setVisibility(View.VISIBLE);
            showSlides = true;

            // one slide chain at a time
            mHandler.removeMessages(SLIDE_MESSAGE);
            mHandler.sendEmptyMessage(SLIDE_MESSAGE);

            // Only dots whose slide image has loaded are shown. This depends on mSlideDots and
            // slides sharing indexes, since onDMFinished makes one dot for each slide.
            for(int i = 0; i < mSlideDots.size(); i++) {
                if(slides.get(i).image != null)
                    mSlideDots.get(i).setVisibility(View.VISIBLE);
            }
        }
        else {
            posterImageView.setVisibility(View.GONE);
            showSlides = false;
            for(int i = 0; i < mSlideDots.size(); i++)
                mSlideDots.get(i).setVisibility(View.GONE);
        }
    }

    /**
     * Hides the search button, text box and progress bar.
     */
    private void hideSearch() {
        mSearchButton.setVisibility(View.GONE);
        mSearchTextBox.setVisibility(View.GONE);
        mSearchProgressBar.setVisibility(View.GONE);
    }

    /**
     * Maps a nav tag to a section index, then replaces the content fragment. Each branch returns
     * early when mStatus already names that section, so pressing the current button reloads
     * nothing. A null tag is ignored.
     */
    private void updateView(String viewTag) {
        int which = -1;

        if(viewTag != null) {
            // Detail screens are closed first, so the new section does not sit under a leftover
            // back stack entry.
            if(mFragmentManager.findFragmentByTag(POP_FRAG) != null)
                mFragmentManager.popBackStack(POP_FRAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            switch(viewTag) {
                case HOME_FRAG:
                    which = 1;
                    break;
                case MOVIE_FRAG:
                    which = 3;
                    break;
                case TV_FRAG:
                    which = 4;
                    break;
                case APP_FRAG:
                    which = 2;
                    break;
                case ACCOUNT_FRAG:
                    which = 0;
                    break;
            }

            switch (which) {
                case 0:
                    // While the plan has expired, mStatus stays PLAN_EXPIRED and the settings
                    // fragment receives "expired flag" = true; otherwise the status becomes
                    // ACCOUNT_FRAG.
                    if (!mStatus.equals(ACCOUNT_FRAG)) {
                        clearColor();
                        accountMenu.setImage(R.drawable.ic_setting_f);
                        if(!mStatus.equals(PLAN_EXPIRED))
                            mStatus = ACCOUNT_FRAG;
                        if(mStatus.equals(PLAN_EXPIRED))
                            mBundle.putBoolean("expired flag", true);
                        // Gives SettingsFragment the server offset for showing times.
                        mBundle.putLong(MainActivity.DELTA_TIME, deltaTime);
                        mFragment = new SettingsFragment();
                        mFragment.setArguments(mBundle);
                        mFragmentManager.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        mFragmentManager.beginTransaction()
                                .replace(R.id.fragmentLayout,
                                        mFragment, ACCOUNT_FRAG)
                                .commit();
                        hideSearch();
                    }
                    break;
                case 1:
                    if (!mStatus.equals(HOME_FRAG)) {
                        clearColor();
                        homeMenu.setImage(R.drawable.ic_home_f);
                        mStatus = HOME_FRAG;
                        mFragment = new HomeFragment();
                        mFragment.setArguments(mBundle);
                        // Runs the pop immediately so it completes before the replace is
                        // committed.
                        mFragmentManager.popBackStackImmediate();
                        mFragmentManager.beginTransaction()
                                .replace(R.id.fragmentLayout,
                                        mFragment, HOME_FRAG)
                                .commit();

                        hideSearch();
                    }
                    break;
                case 2:
                    if (!mStatus.equals(APP_FRAG)) {
                        clearColor();
                        appMenu.setImage(R.drawable.ic_app_icon_f);
                        posterImageView.setVisibility(View.GONE);
                        mStatus = APP_FRAG;
                        // ACCESS_FREE_ONLY is 0, so both the free and the full level show the
                        // grid. ACCESS_DENIED (-1) shows NAFragment, which gets no arguments.
                        if(mCurrentPlan.appsAllowed >= Plan.ACCESS_FREE_ONLY) {
                            mFragment = new AppGridFragment();
                            mFragment.setArguments(mBundle);
                        }
                        else
                            mFragment = new NAFragment();

                        mFragmentManager.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        mFragmentManager.beginTransaction()
                                .replace(R.id.fragmentLayout,
                                        mFragment, APP_FRAG)
                                .commit();
                        hideSearch();
                    }
                    break;
                case 3:
                    // The movie and TV branches do not call hideSearch, so search stays available
                    // in exactly the two sections startSearch handles.
                    if (!mStatus.equals(MOVIE_FRAG)) {
                        clearColor();
                        movieMenu.setImage(R.drawable.ic_movie_f);
                        mStatus = MOVIE_FRAG;
                        if(mCurrentPlan.vodAllowed >= Plan.ACCESS_FREE_ONLY) {
                            mFragment = new FilmsFragment();
                            mFragment.setArguments(mBundle);
                        }
                        else
                            mFragment = new NAFragment();
                        mFragmentManager.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        mFragmentManager.beginTransaction()
                                .replace(R.id.fragmentLayout,
                                        mFragment, MOVIE_FRAG)
                                .commit();
                    }
                    break;
                case 4:
                    if (!mStatus.equals(TV_FRAG)) {
                        clearColor();
                        tvMenu.setImage(R.drawable.ic_tv_f);
                        mStatus = TV_FRAG;
                        // The TV screen opens if any of the three TV levels is at least free-only;
                        // NAFragment is shown only when all three are denied.
                        if(mCurrentPlan.tvAllowed < Plan.ACCESS_FREE_ONLY &&
                           mCurrentPlan.freeWorldTV < Plan.ACCESS_FREE_ONLY &&
                           mCurrentPlan.worldTVAllowed < Plan.ACCESS_FREE_ONLY) {
                            mFragment = new NAFragment();
                        }
                        else {
                            mFragment = new TVFragment();
                            mFragment.setArguments(mBundle);
                        }
                        // This branch pops no back stack before replacing.
                        mFragmentManager.beginTransaction()
                                .replace(R.id.fragmentLayout,
                                        mFragment, TV_FRAG)
                                .commit();
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the section string set in prepareMenuButtons.
        updateView((String) v.getTag());
    }

    /**
     * Resets every button to its unfocused icon before the chosen one gets its focused icon.
     */
    private void clearColor() {
        homeMenu.setImage(R.drawable.ic_home);
        movieMenu.setImage(R.drawable.ic_movie);
        tvMenu.setImage(R.drawable.ic_tv);
        appMenu.setImage(R.drawable.ic_app_icon);
        accountMenu.setImage(R.drawable.ic_setting);
    }

    /**
     * Resizes every dot through one ConstraintSet: 15 dp while the poster has focus, 8 dp
     * otherwise. The set is cloned from the live layout so other constraints are kept.
     */
    private void setDotSize(boolean focus) {

        set = new ConstraintSet();
        set.clone(constraintLayout);

        for(int i = 0; i < mSlideDots.size(); i++) {
            int id = mSlideDots.get(i).getId();
            if(focus) {
                set.constrainHeight(id, (int)(mDensity * 15));
                set.constrainWidth(id, (int)(mDensity * 15));
            }
            else {
                set.constrainHeight(id, (int)(mDensity * 8));
                set.constrainWidth(id, (int)(mDensity * 8));
            }
        }

        set.applyTo(constraintLayout);
    }

    /**
     * Adds one dot for slide `counter`. Dot 0 is anchored 20 dp from the parent start, and each
     * later dot 8 dp after the previous one, so they must be created in index order.
     */
    private void prepareSlideDots(final int counter) {

        ImageView dot = new ImageView(this);

        dot.setImageDrawable(getDrawable(R.drawable.ic_round));
        dot.setVisibility(View.GONE);
        dot.setScaleType(ImageView.ScaleType.FIT_XY);

        // A raised z keeps the dot drawn above siblings with lower z, such as the poster.
        dot.setZ(15);

        // A generated id lets ConstraintSet and the next dot's constraint refer to this view.
        dot.setId(View.generateViewId());

        mSlideDots.add(dot);

        set = new ConstraintSet();
        constraintLayout.addView(dot);

        int id = dot.getId();

        set.clone(constraintLayout);
        if(counter == 0) {
            set.connect(id, ConstraintSet.START,
                    ConstraintSet.PARENT_ID, ConstraintSet.START,
                    (int) (20 * mDensity));
            // Dot 0 starts INVISIBLE and the others start GONE; each becomes VISIBLE when its
            // image loads while slides are shown.
            dot.setVisibility(View.INVISIBLE);
        }
        else
            set.connect(id, ConstraintSet.START,
                    mSlideDots.get(counter - 1).getId(), ConstraintSet.END,
                    (int) (8 * mDensity));
        // Every dot sits 35 dp above the gHorzTop guideline.
        set.connect(id, ConstraintSet.BOTTOM,
                R.id.gHorzTop, ConstraintSet.TOP,
                (int) (35 * mDensity));
        set.constrainHeight(id, (int) (8 * mDensity));
        set.constrainWidth(id, (int) (8 * mDensity));

        set.applyTo(constraintLayout);
    }

    /**
     * Its reply is case 3 of onDMFinished, which fills mCurrentPlan.
     */
    private void getCurrentPlan()
    {
        mSendJsonParser.reset();

        mSendJsonParser = new JSONParser();
        mSendJsonParser.addPair("MethodName", "GetUserPlan");
        mSendJsonParser.addPair("TokenID", mAccessToken);
        downloadManager.addUpload(mSendJsonParser.getJSON(), CHECK_PLAN, false, mSessionID);
    }

    /**
     * Dispatches one DownloadManager reply by its method tag. Replies stamped with an old session
     * are dropped. Requests counted while mStatus is LOADING raise jsonCounter, and the last
     * counted reply opens the menu.
     */
    @Override
    public void onDMFinished(String json, String methodName, boolean isFaves, String key, int sessionID) {

        // mGetJsonParser is shared by all replies, so it is reset before each one.
        mGetJsonParser.reset();

        if(mSessionID == sessionID) {

            int method = -1;

            // Tags not in this list keep method -1 and fall to the default branch, which treats
            // them as valid.
            switch (methodName) {
                case UPDATE_TOKEN:
                    method = 0;
                    break;
                case GET_SERVER_TIME:
                    method = 1;
                    break;
                case SIGN_IN:
                    method = 2;
                    break;
                case CHECK_PLAN:
                    method = 3;
                    break;
                case AD_POLICY:
                    method = 4;
                    break;
                case HOME_FRAG:
                    method = 5;
                    break;
                case MOVIE_GENRE:
                    method = 6;
                    break;
                case MOVIE_FRAG:
                    method = 7;
                    break;
                case MOVIE_GENRE_FRAG:
                    method = 8;
                    break;
                case SERIES_FRAG:
                    method = 9;
                    break;
                case TV_GENRE:
                    method = 10;
                    break;
                case TV_FRAG:
                    method = 11;
                    break;
                case TV_GENRE_FRAG:
                    method = 12;
                    break;
                case WORLDTV:
                    method = 13;
                    break;
                case APP_FRAG:
                    method = 14;
                    break;
            }

            // Stays false only for replies that fail to parse. The -32 check after the switch
            // depends on it.
            boolean wasValidResponse = false;

            switch (method) {
                // The home reply fills the home rows and the slide list. For each slide it adds a
                // dot and starts an image load whose callback fills slides[i].image.
                case 5:
                    if (mStatus.equals(LOADING)) {
                        jsonCounter += 1;
                    }

                    if (mGetJsonParser.unpackHome(json, homeMovies, homeTVs, slides, mMovieSource, mTVSource)) {
                        wasValidResponse = true;
                        for (int i = 0; i < slides.size(); i++) {
                            prepareSlideDots(i);

                            final int counter = i;
                            final int session = mSessionID;

                            // The disk cache is off, so slide images are fetched from the network
                            // each time.
                            Glide.with(this).load(slides.get(i).path)
                                    .asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> anim) {
                                                // a slide of an earlier sign-in has no place in
                                                // the lists of this one
                                                if(session != mSessionID)
                                                    return;
                                                slides.get(counter).image = bitmap;
                                                if(showSlides)
                                                    mSlideDots.get(counter).setVisibility(View.VISIBLE);
                                                // The first image to arrive starts the show at once
                                                // rather than waiting up to 5000 ms for the next
                                                // slide tick.
                                                if(isSlideShowsFirstTime) {
                                                    updateSlides(true);
                                                    isSlideShowsFirstTime = false;
                                                }
                                            }
                                    }
                                            );
                        }
                    }
                    break;
                // Counted while loading. It is marked valid whatever the genre parse returns.
                case 6:
                    if (mStatus.equals(LOADING)) {
                        jsonCounter += 1;
                    }

                    wasValidResponse = true;
                    mGetJsonParser.unpackMovieGenres(json, mMovieGenres);
                    break;
                case 7:
                    // Favourite pages are never counted toward jsonLimit. A failed page lowers its
                    // page counter so updateList can ask for the same page again.
                    if (isFaves) {
                        int starting = favMovies.size();
                        if (mGetJsonParser.unpackMovie(json, favMovies, false, mMovieSource)) {
                            favMoviePages = mGetJsonParser.getPageCount();
                            wasValidResponse = true;
                            callUpdate(true, starting, MOVIE_FRAG, null);
                        } else
                            favMoviePageCount -= 1;
                    } else {
                        // The first content page is counted, and callUpdate gets the old size so
                        // the fragment inserts only the new items.
                        if (mStatus.equals(LOADING)) {
                            jsonCounter += 1;
                        }
                        int starting = movies.size();
                        if (mGetJsonParser.unpackMovie(json, movies, false, mMovieSource)) {
                            moviePages = mGetJsonParser.getPageCount();
                            wasValidResponse = true;
                            callUpdate(false, starting, MOVIE_FRAG, null);
                        } else
                            moviePageCount -= 1;
                    }
                    break;
                // Same pattern as movies, for series and their favourites.
                case 9:
                    if (isFaves) {
                        int starting = favSeries.size();
                        if (mGetJsonParser.unpackSeries(json, favSeries, mSeriesSource)) {
                            favSeriesPages = mGetJsonParser.getPageCount();
                            wasValidResponse = true;
                            callUpdate(true, starting, SERIES_FRAG, null);
                        } else
                            favSeriesPageCount -= 1;
                    } else {
                        if (mStatus.equals(LOADING)) {
                            jsonCounter += 1;
                        }
                        int starting = series.size();
                        if (mGetJsonParser.unpackSeries(json, series, mSeriesSource)) {
                            seriesPages = mGetJsonParser.getPageCount();
                            wasValidResponse = true;
                            callUpdate(false, starting, SERIES_FRAG, null);
                        } else
                            seriesPageCount -= 1;
                    }
                    break;
                // Same pattern as movies, for TV channels and their favourites.
                case 11:
                    if (isFaves) {
                        int starting = favTVs.size();
                        if (mGetJsonParser.unpackTV(json, favTVs, false, mTVSource)) {
                            favTVPages = mGetJsonParser.getPageCount();
                            wasValidResponse = true;
                            callUpdate(true, starting, TV_FRAG, null);
                        } else
                            favTVPageCount -= 1;
                    } else {
                        if (mStatus.equals(LOADING)) {
                            jsonCounter += 1;
                        }
                        int starting = tvs.size();
                        if (mGetJsonParser.unpackTV(json, tvs, false, mTVSource)) {
                            tvPages = mGetJsonParser.getPageCount();
                            wasValidResponse = true;
                            callUpdate(false, starting, TV_FRAG, null);
                        } else
                            tvPageCount -= 1;
                    }
                    break;
                case 10:
                    if (mStatus.equals(LOADING)) {
                        jsonCounter += 1;
                    }

                    wasValidResponse = true;
                    mGetJsonParser.unpackTVGenres(json, mTVGenres);
                    break;
                // A genre page lands in a temporary list and is then appended to the genre whose
                // name equals the request key. A page total of 0 marks the genre empty and appends
                // nothing.
                case 8: {
                    if (mStatus.equals(LOADING)) {
                        jsonCounter += 1;
                    }
                    ArrayList<MovieContent> items = new ArrayList<>();
                    if (mGetJsonParser.unpackMovie(json, items, false, mMovieSource)) {
                        wasValidResponse = true;
                        for (int i = 0; i < mMovieGenres.size(); i++) {
                            if (mMovieGenres.get(i).genreName.equals(key)) {
                                int starting = mMovieGenres.get(i).movies.size();
                                mMovieGenres.get(i).hasError = false;
                                mMovieGenres.get(i).pages = mGetJsonParser.getPageCount();
                                if (mMovieGenres.get(i).pages == 0)
                                    mMovieGenres.get(i).isEmpty = true;
                                else {
                                    mMovieGenres.get(i).movies.addAll(items);
                                    mMovieGenres.get(i).isEmpty = false;
                                }
                                callUpdate(false, starting, MOVIE_FRAG, key);
                                break;
                            }
                        }
                    } else {
                        // On failure, the genre's pageCount is lowered so the page can be asked
                        // for again, and the genre is marked empty and in error.
                        for (int i = 0; i < mMovieGenres.size(); i++) {
                            if (mMovieGenres.get(i).genreName.equals(key)) {
                                mMovieGenres.get(i).pageCount -= 1;
                                mMovieGenres.get(i).isEmpty = true;
                                mMovieGenres.get(i).hasError = true;
                                break;
                            }
                        }
                    }
                    break;
                }
                // The TV genre counterpart of case 8, filling TVGenres.tv.
                case 12: {
                    if (mStatus.equals(LOADING)) {
                        jsonCounter += 1;
                    }
                    ArrayList<TVContent> items = new ArrayList<>();
                    if (mGetJsonParser.unpackTV(json, items, false, mTVSource)) {
                        wasValidResponse = true;
                        for (int i = 0; i < mTVGenres.size(); i++) {
                            if (mTVGenres.get(i).genreName.equals(key)) {
                                int starting = mTVGenres.get(i).tv.size();
                                mTVGenres.get(i).hasError = false;
                                mTVGenres.get(i).pages = mGetJsonParser.getPageCount();
                                if (mTVGenres.get(i).pages == 0)
                                    mTVGenres.get(i).isEmpty = true;
                                else {
                                    mTVGenres.get(i).tv.addAll(items);
                                    mTVGenres.get(i).isEmpty = false;
                                }
                                callUpdate(false, starting, TV_FRAG, key);
                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < mTVGenres.size(); i++) {
                            if (mTVGenres.get(i).genreName.equals(key)) {
                                mTVGenres.get(i).pageCount -= 1;
                                mTVGenres.get(i).isEmpty = true;
                                mTVGenres.get(i).hasError = true;
                                break;
                            }
                        }
                    }
                    break;
                }
                // The world TV reply only yields a URL. The list itself comes from
                // addSpecialDownload, whose result arrives in onDMFinished(Bundle).
                case 13:
                    wasValidResponse = true;
                    if (mGetJsonParser.unpackWorldTV(json)) {
                        downloadManager.addSpecialDownload(mGetJsonParser.getUrl(),
                                "des",
                                "home", mEmail);
                    }
                    break;
                case 1:
                    wasValidResponse = true;
                    if(mGetJsonParser.unpack(json, JSONParser.GET_TIME)) {
                        // The offset is server time minus device time. For example, a server at
                        // 1,000,500 ms and a device at 1,000,000 ms give deltaTime 500.
                        deltaTime = mGetJsonParser.getTime() - System.currentTimeMillis();
                        // isReloaded is consumed here, so only the sign-in right after a reload
                        // sends "1".
                        if(isReloaded) {
                            isReloaded = false;
                            signIn("1");
                        }
                        else
                            signIn("0");
                    }
                    else {
                        // If the clock cannot be read, a retry screen opens with request 10; OK
                        // restarts initiateApp and cancel finishes.
                        Intent conError = new Intent(this, MessageActivity.class);
                        Bundle tokenError = new Bundle();
                        tokenError.putBoolean("home", true);
                        tokenError.putBoolean("retry", true);
                        tokenError.putString(MainActivity.MESSAGE_KEY, getString(R.string.connectionError));
                        conError.putExtras(tokenError);
                        startActivityForResult(conError, 10);
                    }
                    break;
                case 2:
                    wasValidResponse = true;
                    if(mGetJsonParser.unpack(json, JSONParser.SIGNIN)) {
                        // The new token replaces mAccessToken, and prepareBundle rebuilds mBundle
                        // around it.
                        mAccessToken = mGetJsonParser.getToken();
                        mUserName = mGetJsonParser.getValue();
                        prepareBundle();
                        mLoadingText.setText(getText(R.string.loadingData));
                        mStatus = LOADING;
                        // The plan expiry comes with the Login reply and is tested before the plan
                        // is fetched.
                        mCurrentPlan.planExp = mGetJsonParser.getTime();
                        if(expiredPlanCheck())
                            planExpired();
                        else {
                            getCurrentPlan();
                        }
                    }
                    else {
                        // Each error code picks a message and a request code. "-1" shows
                        // passWrongHome with request 20, which finishes. "-57" shows
                        // sessionActiveMessage with request 90, which signs in again on OK. "-48"
                        // shows signInError with request 20. Any other code shows connectionError
                        // with request 10.
                        Intent conError = new Intent(this, MessageActivity.class);
                        Bundle tokenError = new Bundle();
                        tokenError.putBoolean("home", true);
                        if(mGetJsonParser.getError().equals("-1")) {
                            tokenError.putBoolean("retry", false);
                            tokenError.putString(MainActivity.MESSAGE_KEY, getString(R.string.passWrongHome));
                            conError.putExtras(tokenError);
                            startActivityForResult(conError, 20);
                        }
                        else if(mGetJsonParser.getError().equals("-57")) {
                            tokenError.putBoolean("retry", true);
                            tokenError.putString(MainActivity.MESSAGE_KEY, getString(R.string.sessionActiveMessage));
                            conError.putExtras(tokenError);
                            startActivityForResult(conError, 90);
                        }
                        else if(mGetJsonParser.getError().equals("-48")) {
                            tokenError.putBoolean("retry", true);
                            tokenError.putString(MainActivity.MESSAGE_KEY, getString(R.string.signInError));
                            conError.putExtras(tokenError);
                            startActivityForResult(conError, 20);
                        }
                        else {
                            tokenError.putBoolean("retry", true);
                            tokenError.putString(MainActivity.MESSAGE_KEY, getString(R.string.connectionError));
                            conError.putExtras(tokenError);
                            startActivityForResult(conError, 10);
                        }
                    }
                    break;
                case 3:
                    wasValidResponse = true;
                    // Once the plan is known, the ad policy and all the plan-gated content
                    // requests go out together.
                    if(mGetJsonParser.unpackCurrentPlan(json, mCurrentPlan))
                    {
                        getAdPolicy();
                        getAllData();
                    }
                    else
                    {
                        // Error "-56" routes to planExpired; any other error offers a retry
                        // (request 10) as a failed Login does.
                        if(mGetJsonParser.getError().equals("-56"))
                            planExpired();
                        else {
                            Intent conError = new Intent(this, MessageActivity.class);
                            Bundle planError = new Bundle();
                            planError.putBoolean("home", true);
                            planError.putBoolean("retry", true);
                            planError.putString(MainActivity.MESSAGE_KEY, getString(R.string.connectionError));
                            conError.putExtras(planError);
                            startActivityForResult(conError, 10);
                        }
                    }
                    break;
                // Counted like the other first pages; a failed page lowers appPageCount.
                case 14: {
                    if (mStatus.equals(LOADING)) {
                        jsonCounter += 1;
                    }
                    int starting = mApps.size();

                    if (mGetJsonParser.unpackApps(json, mApps)) {
                        wasValidResponse = true;
                        appPages = mGetJsonParser.getPageCount();
                        callUpdate(false, starting, APP_FRAG, null);
                    } else
                        appPageCount -= 1;
                    break;
                }
                // Any reply to the ad-policy request turns ads on and prepares the rewarded ad.
                case 4:
                    wasValidResponse = true;
                    showAd = true;
                    if(wasValidResponse)
                        prepareIntAd();
                    break;
                // The periodic Welcome check counts as valid only if the token unpack succeeds.
                case 0:
                    if(mGetJsonParser.unpack(json, JSONParser.CHECK_TOKEN))
                    {
                        wasValidResponse = true;
                    }
                    break;
                default:
                    wasValidResponse = true;
                    break;
            }

            // Any reply that failed to parse and carries error "-32" ends the session, but only
            // while token checks are on, that is after loading and before pause or expiry.
            if(!wasValidResponse && mGetJsonParser.getError().equals("-32") && sendTokenCheck)
            {
                tokenEXPAction();
            }

            if (mStatus.equals(LOADING)) {
                // jsonLimit is 0 until getAllData sets it, which stops a 0 == 0 match before any
                // data has been requested.
                if ((jsonLimit != 0) && (jsonCounter == jsonLimit)) {
                    enableMenu();
                    // updateView moves mStatus from LOADING to HOME_FRAG, so this block runs once
                    // per sign-in.
                    updateView(HOME_FRAG);
                    homeMenu.requestFocus();
                    sendTokenCheck = true;
                    // Starts the token chain; handleMessage then repeats it every 900000 ms.
                    mHandler.sendEmptyMessage(UPDATE_TOKEN_MESSAGE);


                    // Shown only when no player was saved and neither of the checked packages is
                    // installed. OK on request 120 opens a store link.
                    if(!hasPlayerBeenSelected && !isMXPlayerInstalled()) {
                        Intent conError = new Intent(this, MessageActivity.class);
                        Bundle tokenError = new Bundle();
                        tokenError.putBoolean("justNotify", true);
                        tokenError.putString(MainActivity.MESSAGE_KEY, getString(R.string.installMXPlayer));
                        conError.putExtras(tokenError);
                        startActivityForResult(conError, 120);
                    }
                }
            }
        }
    }

    /**
     * Checks two package names in turn and returns true if either resolves.
     */
    private boolean isMXPlayerInstalled() {

        boolean isInstalled = false;

        try {
            getPackageManager().getPackageInfo("com.mxtech.videoplayer.pro", 0);
            isInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            try {
                getPackageManager().getPackageInfo("com.mxtech.videoplayer.ad", 0);
                isInstalled = true;
            }
            catch (PackageManager.NameNotFoundException exception) {}
        }

        return isInstalled;
    }

    /**
     * The buttons get click and focus listeners only here, after loading, so the menu cannot be
     * used during sign-in.
     */
    private void enableMenu()
    {
        homeMenu.setOnClickListener(this);
        movieMenu.setOnClickListener(this);
        appMenu.setOnClickListener(this);
        tvMenu.setOnClickListener(this);
        accountMenu.setOnClickListener(this);

        homeMenu.setFocusable(true);
        movieMenu.setFocusable(true);
        appMenu.setFocusable(true);
        tvMenu.setFocusable(true);
        accountMenu.setFocusable(true);

        homeMenu.setOnFocusChangeListener(this);
        movieMenu.setOnFocusChangeListener(this);
        appMenu.setOnFocusChangeListener(this);
        tvMenu.setOnFocusChangeListener(this);
        accountMenu.setOnFocusChangeListener(this);

        hideLoadingMenu();
        // Asks for the storage write permission that saveWorldTV's file on external storage needs.
        // The result is not used here.
        checkPermission();
        highlighter.setVisibility(View.VISIBLE);
    }
    private void hideLoadingMenu() {
        mLoadingText.setText("");
        mLoadingText.setFocusable(false);
        mLoadingView.setVisibility(View.GONE);
    }
    /**
     * Only removes focusability; the listeners added by enableMenu stay attached.
     */
    private void disableMenu()
    {
        homeMenu.setFocusable(false);
        movieMenu.setFocusable(false);
        appMenu.setFocusable(false);
        tvMenu.setFocusable(false);
        accountMenu.setFocusable(false);
    }
    /**
     * The status is set before updateView, so the account branch keeps PLAN_EXPIRED and flags the
     * settings screen. Stopping token checks also ends the periodic chain.
     */
    private void planExpired()
    {
        mStatus = PLAN_EXPIRED;
        disableMenu();
        sendTokenCheck = false;
        hideLoadingMenu();
        updateView(ACCOUNT_FRAG);
    }

    /**
     * Receives the world TV download: the channel set, the saved favourite names and favourite
     * channels. The channels are appended to favTVs and pushed to TVFragment if it is on screen.
     */
    @Override
    public void onDMFinished(Bundle methodBundle) {

        if(methodBundle != null) {
            worldTVs = methodBundle.getParcelable(DownloadManager.OBJECT_DOWNLOADED);
            worldTVFaveString = methodBundle.getStringArrayList(DownloadManager.WORLD_FAVE_LIST);
            int starting = favTVs.size();
            ArrayList<TVContent> tv = methodBundle.getParcelableArrayList(DownloadManager.FAVE_DOWNLOADED);
            favTVs.addAll(tv);
            if (mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof TVFragment
                    && worldTVs != null) {
                ((TVFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).addWorldTV(worldTVs);
                ((TVFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).notifyChange(true, starting, null);
            }
        }
    }
    /**
     * Plays an ad first only when the policy turned ads on and an ad is loaded. The event is
     * parked in mLastEvent until the ad closes; otherwise playback starts at once.
     */
    private void showAd(int event)
    {
        if(showAd && mRewardedVideoAd.isLoaded())
        {
            mLastEvent = event;
            mRewardedVideoAd.show();
        }
        else
            playAfterAd(event);
    }
    /**
     * Starts playback of the item held in ContentCache. A non-internal player choice is tried
     * first; if it cannot start, a toast is shown and the internal player opens.
     */
    private void playAfterAd(int event) {

        Intent intent;
        Bundle bundle;
        String playPath;

        switch (event) {
            case PLAY_MOVIE:
                playPath = mContentCache.getMovie().getMedia().getPath();

                // Paths matching either of these two hosts go only to the VLC_PLAYER id. If that
                // fails, a toast is shown and nothing plays.
                if(playPath.contains("https://www.youtube.") || playPath.contains("www.dailymotion.")) {
                    if(!startExternalPlayer(playPath, PlayerSelectActivity.VLC_PLAYER))
                        Toast.makeText(this, getString(R.string.youtubePlayer), Toast.LENGTH_LONG).show();
                }
                else {

                    // A successful external start returns. Otherwise the code falls through to the
                    // internal PlayerActivity below.
                    if(!mStreamPlayer.equals(PlayerSelectActivity.INTERNAL_PLAYER)) {
                        if (startExternalPlayer(playPath))
                            return;
                        Toast.makeText(this, getString(R.string.playerNotFound), Toast.LENGTH_LONG).show();
                    }

                    intent = new Intent(HomeActivity.this, PlayerActivity.class);
                    bundle = new Bundle();
                    bundle.putString(PATH_KEY, playPath);
                    bundle.putString("name", mContentCache.getMovie().getTitle());
                    bundle.putInt(PLAY_TYPE_KEY, PLAY_MOVIE);
                    bundle.putBundle(MainActivity.APP_BUNDLE_KEY, mBundle);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                break;
            case PLAY_EPISODE:

                if(!mStreamPlayer.equals(PlayerSelectActivity.INTERNAL_PLAYER)) {
                    if(startExternalPlayer(mContentCache.getEpisode().getMedia().getPath()))
                        return;
                    Toast.makeText(this, getString(R.string.playerNotFound), Toast.LENGTH_LONG).show();
                }

                intent = new Intent(HomeActivity.this, PlayerActivity.class);
                bundle = new Bundle();
                bundle.putString(PATH_KEY, mContentCache.getEpisode().getMedia().getPath());
                // Episodes play with the movie play type and the series title as their name.
                bundle.putInt(PLAY_TYPE_KEY, PLAY_MOVIE);
                bundle.putString("name", mContentCache.getSeries().getTitle());
                bundle.putBundle(MainActivity.APP_BUNDLE_KEY, mBundle);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            // Series episodes are never played from here; this event only opens a screen in
            // startEvent.
            case GET_SERIES_EPISODES:
                break;
            // World TV uses WorldPlayerActivity rather than PlayerActivity.
            case PLAY_WORLD_TV:

                if(!mStreamPlayer.equals(PlayerSelectActivity.INTERNAL_PLAYER)) {
                    if(startExternalPlayer(mContentCache.getTv().getMedia().getPath()))
                        return;
                    Toast.makeText(this, getString(R.string.playerNotFound), Toast.LENGTH_LONG).show();
                }

                intent = new Intent(HomeActivity.this, WorldPlayerActivity.class);
                bundle = new Bundle();
                bundle.putString(PATH_KEY, mContentCache.getTv().getMedia().getPath());
                bundle.putInt(PLAY_TYPE_KEY, PLAY_WORLD_TV);
                bundle.putString("name", mContentCache.getTv().getTitle());
                bundle.putBundle(MainActivity.APP_BUNDLE_KEY, mBundle);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case PLAY_TV:

                if(!mStreamPlayer.equals(PlayerSelectActivity.INTERNAL_PLAYER)) {
                    if(startExternalPlayer(mContentCache.getTv().getMedia().getPath()))
                        return;
                    Toast.makeText(this, getString(R.string.playerNotFound), Toast.LENGTH_LONG).show();
                }

                intent = new Intent(HomeActivity.this, PlayerActivity.class);
                bundle = new Bundle();
                bundle.putString(PATH_KEY, mContentCache.getTv().getMedia().getPath());
                bundle.putInt(PLAY_TYPE_KEY, PLAY_TV);
                bundle.putString("name", mContentCache.getTv().getTitle());
                bundle.putBundle(MainActivity.APP_BUNDLE_KEY, mBundle);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }


    /**
     * Events raised by fragments. Play events go through showAd; the others open a detail screen,
     * another activity or the logout.
     */
    @Override
    public void startEvent(int event) {

        switch (event) {
            case PLAY_MOVIE:
                showAd(event);
                break;
            // Detail screens use the POP_FRAG tag and back stack name, so back or a section switch
            // can pop them as one group. The slide show is stopped while they are open.
            case GET_MOVIE:
                posterImageView.setVisibility(View.GONE);
                showSlides = false;
                mFragment = new MovieInfoFragment();
                mFragment.setArguments(mBundle);
                mFragmentManager.beginTransaction()
                        .replace(R.id.fragmentLayout,
                                mFragment, POP_FRAG)
                        .addToBackStack(POP_FRAG)
                        .commit();
                break;
            case PLAY_EPISODE:
                showAd(event);
                break;
            case GET_SERIES_EPISODES:
                posterImageView.setVisibility(View.GONE);
                showSlides = false;
                mFragment = new SeriesSeasonFragment();
                mFragment.setArguments(mBundle);
                mFragmentManager.beginTransaction()
                        .replace(R.id.fragmentLayout,
                                mFragment, POP_FRAG)
                        .addToBackStack(POP_FRAG)
                        .commit();
                break;
            case GET_SERIES:
                posterImageView.setVisibility(View.GONE);
                showSlides = false;
                mFragment = new SeriesInfoFragment();
                mFragment.setArguments(mBundle);
                mFragmentManager.beginTransaction()
                        .replace(R.id.fragmentLayout,
                                mFragment, POP_FRAG)
                        .addToBackStack(POP_FRAG)
                        .commit();
                break;
            case PLAY_WORLD_TV:
                showAd(event);
                break;
            case PLAY_TV:
                showAd(event);
                break;
            // App details get their own bundle built from the cached app rather than mBundle.
            case GET_APP_INFO:
                AppContent content = mContentCache.getApp();
                mFragment = new AppDownloadFragment();
                Bundle bundle = new Bundle();
                bundle.putString(AppDownloadFragment.APP_NAME, content.getTitle());
                bundle.putString(AppDownloadFragment.APP_PACKAGE, content.getPackageName());
                bundle.putString(AppDownloadFragment.APP_URL, content.getFile().getPath());
                bundle.putString(AppDownloadFragment.APP_IMAGE, content.getTileImage().getPath());
                mFragment.setArguments(bundle);
                mFragmentManager.beginTransaction()
                        .replace(R.id.fragmentLayout,
                                 mFragment, POP_FRAG)
                        .addToBackStack(POP_FRAG)
                        .commit();
                break;
            // Ad reloads come through handleMessage, not through here.
            case AD_RELOAD:
                break;
            case GET_SUBSCRIBE:
                mFragment = new PlanFragment();
                bundle = new Bundle();
                bundle.putString(PLAN_NAME, mCurrentPlan.planTitle);
                bundle.putString(PLAN_EXP_DATE, mCurrentPlan.expireDate);
                bundle.putBundle(MainActivity.APP_BUNDLE_KEY, mBundle);
                mFragment.setArguments(bundle);
                mFragmentManager.beginTransaction()
                        .replace(R.id.fragmentLayout,
                        mFragment, POP_FRAG)
                        .addToBackStack(POP_FRAG)
                        .commit();
                break;
            // The about screen and the terms screen differ only in the INFO_FRAG flag.
            case GET_ABOUT:
                mFragment = new ShowInfoFragment();
                bundle = new Bundle();
                bundle.putBoolean(INFO_FRAG, true);
                bundle.putBundle(MainActivity.APP_BUNDLE_KEY, mBundle);
                mFragment.setArguments(bundle);
                mFragmentManager.beginTransaction()
                        .replace(R.id.fragmentLayout,
                                mFragment, POP_FRAG)
                        .addToBackStack(POP_FRAG)
                        .commit();
                break;
            case GET_AGB:
                mFragment = new ShowInfoFragment();
                bundle = new Bundle();
                bundle.putBoolean(INFO_FRAG, false);
                bundle.putBundle(MainActivity.APP_BUNDLE_KEY, mBundle);
                mFragment.setArguments(bundle);
                mFragmentManager.beginTransaction()
                        .replace(R.id.fragmentLayout,
                                mFragment, POP_FRAG)
                        .addToBackStack(POP_FRAG)
                        .commit();
                break;
            case GET_KODI:
                Intent i = new Intent(this, UpdateActivity.class);
                startActivity(i);
                break;
            // The player picked there returns as result 60 and replaces mStreamPlayer.
            case SELECT_PLAYER:
                startActivityForResult(new Intent(HomeActivity.this, PlayerSelectActivity.class), 60);
                break;
            // Coming back as result 70 refreshes the balance in PlanFragment.
            case CHARGE_ACCOUNT:
                Intent intChar = new Intent(this, ChargeActivity.class);
                intChar.putExtras(mBundle);
                startActivityForResult(intChar, 70);
                break;
            case LOG_OUT:
                setLoadingView(getString(R.string.logoutMessage));
                logOut();
                break;
        }
    }
    /**
     * Sent over a Connector, so the reply arrives in onConnectorReturn under LOG_OUT_ID and
     * finishes the activity.
     */
    private void logOut() {
        mSendJsonParser.reset();
        mSendJsonParser.addPair("MethodName", "LogOut");
        mSendJsonParser.addPair("TokenID", mAccessToken);
        mConnector = new Connector(this);
        mConnector.execute(mSendJsonParser.getJSON(), LOG_OUT_ID);
    }
    /**
     * Raising the session drops every reply still in flight. The retry screen (request 10)
     * restarts the sign-in on OK and finishes on cancel.
     */
    private void tokenEXPAction()
    {
        mSessionID += 1;
        sendTokenCheck = false;
        mStatus = SIGN_IN;
        Intent conError = new Intent(this, MessageActivity.class);
        Bundle tokenError = new Bundle();
        tokenError.putBoolean("home", true);
        tokenError.putBoolean("retry", true);
        tokenError.putBoolean("signin", true);
        tokenError.putString(MainActivity.MESSAGE_KEY, getString(R.string.tokenExpired));
        conError.putExtras(tokenError);
        startActivityForResult(conError, 10);
    }

    /**
     * The new bundle carries only the domain, token and user name; password and email do not go
     * into what fragments receive.
     */
    private void prepareBundle() {

        mBundle = new Bundle();
        mBundle.putString(MainActivity.DOMAIN_KEY, mDomain);
        mBundle.putString(MainActivity.ACCESS_TOKEN_KEY, mAccessToken);
        mBundle.putString(MainActivity.USER_NAME_KEY, mUserName);
    }

    /**
     * serviceIsRunning makes each later onResume send msg 0 to the same service.
     */
    private void startService() {
        serviceIsRunning = true;
        Intent service = new Intent(this, TokenService.class);
        service.putExtra("msg", 1);
        service.putExtra("domain", mDomain);
        service.putExtra("access", mAccessToken);
        startService(service);
    }

    private boolean startExternalPlayer(String playPath) {
        return startExternalPlayer(playPath, mStreamPlayer);
    }

    /**
     * Returns true only if an activity was launched. Ids other than MX_PLAYER and VLC_PLAYER,
     * including INTERNAL_PLAYER, return false.
     */
    private boolean startExternalPlayer(String playPath, String playerID) {

        switch(playerID) {
            case PlayerSelectActivity.MX_PLAYER:
                String packageName, activityName;

                // Of the two package names, the first installed one decides which package and
                // activity are used.
                if(isPlayerInstalled("com.mxtech.videoplayer.pro")) {
                    packageName = "com.mxtech.videoplayer.pro";
                    activityName = "com.mxtech.videoplayer.ActivityScreen";
                }
                else if(isPlayerInstalled("com.mxtech.videoplayer.ad")) {
                    packageName = "com.mxtech.videoplayer.ad";
                    activityName = "com.mxtech.videoplayer.ad.ActivityScreen";
                }
                else
                    return false;


                // The service is started with domain and token before control leaves to the
                // external player.
                startService();

                Intent mxIntent = new Intent(Intent.ACTION_VIEW);

                // The stream is passed with an HLS mime type and an explicit component, so no
                // chooser is shown.
                mxIntent.setDataAndType(Uri.parse(playPath), "application/x-mpegURL");
                mxIntent.setPackage(packageName);
                mxIntent.setComponent(new ComponentName(packageName, activityName));
                startActivity(mxIntent);

                return true;
            case PlayerSelectActivity.VLC_PLAYER:
                if(isPlayerInstalled("org.videolan.vlc")) {

                    startService();

                    Uri uri = Uri.parse(playPath);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage("org.videolan.vlc");
                    // The normalizing setter lowercases the scheme and mime type before they are
                    // set.
                    intent.setDataAndTypeAndNormalize(uri, "video/*");
                    ComponentName componentName = new ComponentName("org.videolan.vlc",
                            "org.videolan.vlc.gui.video.VideoPlayerActivity");
                    intent.setComponent(componentName);

                    // Result 42 is ignored in onActivityResult.
                    startActivityForResult(intent, 42);
                    return true;
                }
                return false;
        }
        return false;
    }

    private boolean isPlayerInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Nav buttons grow when focused (top constraint moves to gHorzButtonExpanded) and shrink back
     * to gHorzButtonNorm when unfocused, with an animated transition. Other views are ignored.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        set = new ConstraintSet();

        if(v instanceof NavButton) {
            set.clone(constraintLayout);
            TransitionManager.beginDelayedTransition(constraintLayout);
            if (hasFocus) {
                // When focus comes up from the content, which fragments report through checkView,
                // it is sent to the button of the current section instead.
                if(!isLastViewHome)
                {
                    // Cleared before requestFocus, so the nested focus callback for the redirected
                    // button takes the normal path.
                    isLastViewHome = true;
                    int menu = -1;

                    switch(mStatus)
                    {
                        case HOME_FRAG:
                            menu = 0;
                            break;
                        case MOVIE_FRAG:
                            menu = 1;
                            break;
                        case APP_FRAG:
                            menu = 2;
                            break;
                        case ACCOUNT_FRAG:
                            menu = 3;
                            break;
                        case TV_FRAG:
                            menu = 4;
                            break;
                    }

                    switch (menu) {
                        case 0:
                            homeMenu.requestFocus();
                            if(mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof HomeFragment) {
                                ((HomeFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).resetRows();
                            }
                            break;
                        case 1:
                            movieMenu.requestFocus();
                            break;
                        case 2:
                            appMenu.requestFocus();
                            break;
                        case 3:
                            accountMenu.requestFocus();
                            break;
                        case 4:
                            tvMenu.requestFocus();
                            break;
                    }

                    // If the button that received focus is not the current section, the redirect
                    // will grow the right one, so this call stops here.
                    if(!v.getTag().equals(mStatus))
                        return;
                }
                set.clear(v.getId(), ConstraintSet.TOP);
                set.clear(v.getId(), ConstraintSet.BOTTOM);
                set.connect(v.getId(), ConstraintSet.TOP,
                        R.id.gHorzButtonExpanded, ConstraintSet.TOP,
                        marginTop);
                set.connect(v.getId(), ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM,
                        marginBottom);
                // The highlighter is attached to both edges of the focused button, so it takes
                // that button's width.
                highlighter.setVisibility(View.VISIBLE);
                set.clear(R.id.highlighter, ConstraintSet.END);
                set.clear(R.id.highlighter, ConstraintSet.START);
                set.connect(R.id.highlighter, ConstraintSet.START,
                        v.getId(), ConstraintSet.START);
                set.connect(R.id.highlighter, ConstraintSet.END,
                        v.getId(), ConstraintSet.END);
            }
            else {
                set.clear(v.getId(), ConstraintSet.TOP);
                set.clear(v.getId(), ConstraintSet.BOTTOM);
                set.connect(v.getId(), ConstraintSet.TOP,
                        R.id.gHorzButtonNorm, ConstraintSet.TOP,
                        marginTop);
                set.connect(v.getId(), ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM,
                        marginBottom);
                highlighter.setVisibility(View.GONE);
            }

            set.applyTo(constraintLayout);
        }
    }


    /**
     * Fragments report how many items they hold; the next page is asked for only when it comes
     * right after the last one requested and is below the server's page total.
     */
    @Override
    public void updateList(int size, String tag, String key) {

        int page = 0;
        int position = -1;

        switch (tag) {
            case MOVIE_FRAG:
                // Pages round up. For example, size 40 gives page 2 and size 45 gives page 3. With
                // moviePageCount 1 and moviePages 5, page 2 is requested and the count becomes 2,
                // so a repeat call with 40 asks for nothing.
                page = size / PAGE_SIZE;
                if (size % PAGE_SIZE > 0)
                    page += 1;
                if(page < moviePages && page == moviePageCount + 1) {
                    getMovieData(GET_DATA, String.valueOf(page));
                    moviePageCount += 1;
                }
                break;
            case TV_FRAG:
                page = size / PAGE_SIZE;
                if (size % PAGE_SIZE > 0)
                    page += 1;
                if(page < tvPages && page == tvPageCount + 1)
                {
                    getTVData(GET_DATA, String.valueOf(page));
                    tvPageCount += 1;
                }
                break;
            case APP_FRAG:
                page = size / PAGE_SIZE;
                if (size % PAGE_SIZE > 0)
                    page += 1;
                if(page < appPages && page == appPageCount + 1)
                {
                    getAppData(GET_DATA, String.valueOf(page));
                    appPageCount += 1;
                }
                break;
            case MOVIE_FAVE:
                page = size / PAGE_SIZE;
                if (size % PAGE_SIZE > 0)
                    page += 1;
                if(page < favMoviePages && page == favMoviePageCount + 1)
                {
                    getMovieData(GET_FAVES, String.valueOf(page));
                    favMoviePageCount += 1;
                }
                break;
            case TV_FAVE:
                page = size / PAGE_SIZE;
                if (size % PAGE_SIZE > 0)
                    page += 1;
                if(page < favTVPages && page == favTVPageCount + 1)
                {
                    getTVData(GET_FAVES, String.valueOf(page));
                    favTVPageCount += 1;
                }
                break;
            case SERIES_FRAG:
                page = size / PAGE_SIZE;
                if (size % PAGE_SIZE > 0)
                    page += 1;
                if(page < seriesPages && page == seriesPageCount + 1) {
                    getSeriesData(GET_DATA, String.valueOf(page));
                    seriesPageCount += 1;
                }
                break;
            case SERIES_FAVE:
                page = size / PAGE_SIZE;
                if (size % PAGE_SIZE > 0)
                    page += 1;
                if(page < favSeriesPages && page == favSeriesPageCount + 1) {
                    getSeriesData(GET_FAVES, String.valueOf(page));
                    favSeriesPageCount += 1;
                }
                break;
            // Genre paging first finds the genre by name. An unknown key leaves position at -1 and
            // nothing is requested.
            case MOVIE_GENRE_FRAG:
                for (int i = 0; i < mMovieGenres.size(); i++) {
                    if (mMovieGenres.get(i).genreName.equals(key)) {
                        position = i;
                        break;
                    }
                }
                if(position != -1)
                {
                    page = size / PAGE_SIZE;
                    if (size % PAGE_SIZE > 0)
                        page += 1;
                    if(page < mMovieGenres.get(position).pages &&
                       page == mMovieGenres.get(position).pageCount + 1) {
                        getMovieData(GET_DATA, String.valueOf(page), key);
                        mMovieGenres.get(position).pageCount += 1;
                    }
                }
                break;
            case TV_GENRE_FRAG:
                for (int i = 0; i < mTVGenres.size(); i++) {
                    if (mTVGenres.get(i).genreName.equals(key)) {
                        position = i;
                        break;
                    }
                }
                if(position != -1)
                {
                    page = size / PAGE_SIZE;
                    if (size % PAGE_SIZE > 0)
                        page += 1;
                    if(page < mTVGenres.get(position).pages &&
                            page == mTVGenres.get(position).pageCount + 1) {
                        getTVData(GET_DATA, String.valueOf(page), key);
                        mTVGenres.get(position).pageCount += 1;
                    }
                }
                break;
        }
    }

    /**
     * Only notifies the fragment currently on screen; if another section is shown, the data just
     * waits in the list. Series updates go to FilmsFragment as well.
     */
    private void callUpdate(boolean isFave, int starting, String frag, String key) {
        if(frag.equals(MOVIE_FRAG)
                && mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof FilmsFragment) {
            ((FilmsFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).notifyChange(isFave, starting, frag, key);
        }
        else if(frag.equals(SERIES_FRAG)
                && mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof FilmsFragment) {
            ((FilmsFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).notifyChange(isFave, starting, frag, key);
        }
        else if(frag.equals(TV_FRAG)
                && mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof TVFragment) {
            ((TVFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).notifyChange(isFave, starting, key);
        }
        else if(frag.equals(APP_FRAG)
                && mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof AppGridFragment) {
            ((AppGridFragment)mFragmentManager.findFragmentById(R.id.fragmentLayout)).notifyChange(starting);
        }
    }

    /**
     * Sends one request for each part the plan allows and sets jsonLimit to the number of counted
     * replies. With every part allowed: 2 + 3 + 2 + 1 - 1 = 7, that is home, movies, series, movie
     * genres, TV genres, TV and apps. World TV and favourites are not counted.
     */
    private void getAllData() {


        jsonCounter = 0;
        jsonLimit = 2;


        // Home is always requested; the base of 2 minus the final 1 leaves one count for it.
        getHomeData();

        if(mCurrentPlan.vodAllowed >= Plan.ACCESS_FREE_ONLY)
        {
            jsonLimit += 3;
            getMovieData(GET_ALL, "0");
            getSeriesData(GET_ALL, "0");
            getMovieGenres();
        }
        if(mCurrentPlan.tvAllowed >= Plan.ACCESS_FREE_ONLY)
        {
            jsonLimit += 2;
            getTVGenres();
            getTVData(GET_ALL, "0");
        }
        // The full world TV level has priority over the free one; at most one link request is
        // sent.
        if(mCurrentPlan.worldTVAllowed >= Plan.ACCESS_FREE_ONLY) {
            getWorldTVLink("20");
        }
        else if(mCurrentPlan.freeWorldTV >= Plan.ACCESS_FREE_ONLY) {
            getWorldTVLink("22");
        }
        if(mCurrentPlan.appsAllowed >= Plan.ACCESS_FREE_ONLY)
        {
            jsonLimit += 1;
            getAppData(GET_ALL, "0");
        }

        jsonLimit -= 1;
    }

    /**
     * The home request asks for 10 items with an empty page number.
     */
    public void getHomeData() {

        mSendJsonParser.reset();
        mSendJsonParser.addPair("ContentSubcategoryID", "15");
        mSendJsonParser.addPair("Domain", mDomain);
        mSendJsonParser.addPair("Latitude", "");
        mSendJsonParser.addPair("Longitude", "");
        mSendJsonParser.addPair("MethodName", "GetHome");
        mSendJsonParser.addPair("PageNo", "");
        mSendJsonParser.addPair("PageSize", "10");
        mSendJsonParser.addPair("TokenID", mAccessToken);
        downloadManager.addUpload(mSendJsonParser.getJSON(), HOME_FRAG, false, mSessionID);
    }

    /**
     * Its reply (case 6) fills mMovieGenres, whose names later key the genre page requests.
     */
    private void getMovieGenres()
    {
        mSendJsonParser.reset();
        mSendJsonParser.addPair("MethodName", "GetValueByMetadataID");
        mSendJsonParser.addPair("Domain", mDomain);
        mSendJsonParser.addPair("MetadataID", 8);
        downloadManager.addUpload(mSendJsonParser.getJSON(), MOVIE_GENRE, false, mSessionID);
    }
    private void getTVGenres()
    {
        mSendJsonParser.reset();
        mSendJsonParser.addPair("MethodName", "GetValueByMetadataID");
        mSendJsonParser.addPair("Domain", mDomain);
        mSendJsonParser.addPair("MetadataID", 27);
        downloadManager.addUpload(mSendJsonParser.getJSON(), TV_GENRE, false, mSessionID);
    }
    private void getAdPolicy()
    {
        mSendJsonParser.reset();
        mSendJsonParser.addPair("MethodName", "GetAdvertisementInfo");
        mSendJsonParser.addPair("TokenID", mAccessToken);
        downloadManager.addUpload(mSendJsonParser.getJSON(), AD_POLICY, false, mSessionID);
    }
    /**
     * type >= 0 sends the content page and type <= 0 sends the favourites page, so GET_ALL sends
     * both under the same page number.
     */
    @Override
    public void getMovieData(int type, String pageCount)
    {
        if(type >= GET_ALL) {
            mSendJsonParser.reset();
            mSendJsonParser.addPair("ContentSubcategoryID", "2");
            mSendJsonParser.addPair("Domain", mDomain);
            mSendJsonParser.addPair("Latitude", "");
            mSendJsonParser.addPair("Longitude", "");
            mSendJsonParser.addPair("MethodName", "ContentRequest");
            mSendJsonParser.addPair("PageNo", pageCount);
            mSendJsonParser.addPair("PageSize", String.valueOf(PAGE_SIZE));
            mSendJsonParser.addPair("TokenID", mAccessToken);
            downloadManager.addUpload(mSendJsonParser.getJSON(), MOVIE_FRAG, false, mSessionID);
        }

        if(type <= GET_ALL)
        {
            mSendJsonParser.reset();
            // The favourite request spells the key ContentSubCategoryID and sends no Domain,
            // unlike the content request above.
            mSendJsonParser.addPair("ContentSubCategoryID", "2");
            mSendJsonParser.addPair("Latitude", "");
            mSendJsonParser.addPair("Longitude", "");
            mSendJsonParser.addPair("PageNo", pageCount);
            mSendJsonParser.addPair("PageSize", String.valueOf(PAGE_SIZE));
            mSendJsonParser.addPair("MethodName", "GetFavoriteByContentSubCategory");
            mSendJsonParser.addPair("TokenID", mAccessToken);

            downloadManager.addUpload(mSendJsonParser.getJSON(), MOVIE_FRAG, true, mSessionID);
        }
    }
    /**
     * GET_ALL sends one page request for each genre currently in mMovieGenres, keyed by genre
     * name. GET_DATA requests a single genre. GET_FAVES sends nothing.
     */
    @Override
    public void getMovieData(int type, String pageCount, String genre)
    {
        if(type == GET_ALL)
        {
            for(int i = 0; i < mMovieGenres.size(); i++)
            {
                mSendJsonParser.reset();
                mSendJsonParser.addPair("ContentSubcategoryID", "2");
                mSendJsonParser.addPair("Domain", mDomain);
                mSendJsonParser.addPair("Latitude", "");
                mSendJsonParser.addPair("Longitude", "");
                mSendJsonParser.addPair("MethodName", "ContentRequest");
                mSendJsonParser.addPair("MetadataValue", mMovieGenres.get(i).genreName);
                mSendJsonParser.addPair("PageNo", pageCount);
                mSendJsonParser.addPair("PageSize", String.valueOf(PAGE_SIZE));
                mSendJsonParser.addPair("TokenID", mAccessToken);
                downloadManager.addUpload(mSendJsonParser.getJSON(), MOVIE_GENRE_FRAG, false, mMovieGenres.get(i).genreName, mSessionID);
            }
        }
        else if(type == GET_DATA)
        {
            mSendJsonParser.reset();
            mSendJsonParser.addPair("ContentSubcategoryID", "2");
            mSendJsonParser.addPair("Domain", mDomain);
            mSendJsonParser.addPair("Latitude", "");
            mSendJsonParser.addPair("Longitude", "");
            mSendJsonParser.addPair("MethodName", "ContentRequest");
            mSendJsonParser.addPair("MetadataValue", genre);
            mSendJsonParser.addPair("PageNo", pageCount);
            mSendJsonParser.addPair("PageSize", String.valueOf(PAGE_SIZE));
            mSendJsonParser.addPair("TokenID", mAccessToken);
            downloadManager.addUpload(mSendJsonParser.getJSON(), MOVIE_GENRE_FRAG, false, genre, mSessionID);
        }
    }
    /**
     * Same split as getMovieData, for series; replies return under SERIES_FRAG.
     */
    @Override
    public void getSeriesData(int type, String pageCount)
    {
        if(type >= GET_ALL) {
            mSendJsonParser.reset();
            mSendJsonParser.addPair("ContentSubcategoryID", "17");
            mSendJsonParser.addPair("Domain", mDomain);
            mSendJsonParser.addPair("Latitude", "");
            mSendJsonParser.addPair("Longitude", "");
            mSendJsonParser.addPair("MethodName", "ContentRequest");
            mSendJsonParser.addPair("PageNo", pageCount);
            mSendJsonParser.addPair("PageSize", String.valueOf(PAGE_SIZE));
            mSendJsonParser.addPair("TokenID", mAccessToken);
            downloadManager.addUpload(mSendJsonParser.getJSON(), SERIES_FRAG, false, mSessionID);
        }

        if(type <= GET_ALL)
        {
            mSendJsonParser.reset();
            mSendJsonParser.addPair("ContentSubCategoryID", "17");
            mSendJsonParser.addPair("Latitude", "");
            mSendJsonParser.addPair("Longitude", "");
            mSendJsonParser.addPair("PageNo", pageCount);
            mSendJsonParser.addPair("PageSize", String.valueOf(PAGE_SIZE));
            mSendJsonParser.addPair("MethodName", "GetFavoriteByContentSubCategory");
            mSendJsonParser.addPair("TokenID", mAccessToken);

            downloadManager.addUpload(mSendJsonParser.getJSON(), SERIES_FRAG, true, mSessionID);
        }
    }
    /**
     * The TV version of the genre requests, keyed by genre name so that case 12 can find the
     * genre.
     */
    @Override
    public void getTVData(int type, String pageCount, String genre)
    {
        if(type == GET_ALL)
        {
            for(int i = 0; i < mTVGenres.size(); i++)
            {
                mSendJsonParser.reset();
                mSendJsonParser.addPair("ContentSubcategoryID", "15");
                mSendJsonParser.addPair("Domain", mDomain);
                mSendJsonParser.addPair("Latitude", "");
                mSendJsonParser.addPair("Longitude", "");
                mSendJsonParser.addPair("MethodName", "ContentRequest");
                mSendJsonParser.addPair("MetadataValue", mTVGenres.get(i).genreName);
                mSendJsonParser.addPair("PageNo", pageCount);
                mSendJsonParser.addPair("PageSize", String.valueOf(PAGE_SIZE));
                mSendJsonParser.addPair("TokenID", mAccessToken);
                downloadManager.addUpload(mSendJsonParser.getJSON(), TV_GENRE_FRAG, false, mTVGenres.get(i).genreName, mSessionID);
            }
        }
        else if(type == GET_DATA)
        {
            mSendJsonParser.reset();
            mSendJsonParser.addPair("ContentSubcategoryID", "15");
            mSendJsonParser.addPair("Domain", mDomain);
            mSendJsonParser.addPair("Latitude", "");
            mSendJsonParser.addPair("Longitude", "");
            mSendJsonParser.addPair("MethodName", "ContentRequest");
            mSendJsonParser.addPair("MetadataValue", genre);
            mSendJsonParser.addPair("PageNo", pageCount);
            mSendJsonParser.addPair("PageSize", String.valueOf(PAGE_SIZE));
            mSendJsonParser.addPair("TokenID", mAccessToken);
            downloadManager.addUpload(mSendJsonParser.getJSON(), TV_GENRE_FRAG, false, genre, mSessionID);
        }
    }
    /**
     * Same split as getMovieData, for TV; replies return under TV_FRAG.
     */
    @Override
    public void getTVData(int type, String pageCount)
    {
        if(type >= GET_ALL) {
            mSendJsonParser.reset();
            mSendJsonParser.addPair("ContentSubcategoryID", "15");
            mSendJsonParser.addPair("Domain", mDomain);
            mSendJsonParser.addPair("Latitude", "");
            mSendJsonParser.addPair("Longitude", "");
            mSendJsonParser.addPair("MethodName", "ContentRequest");
            mSendJsonParser.addPair("PageNo", pageCount);
            // PAGE_SIZE goes in as an int here, while the movie and series requests send it as a
            // string.
            mSendJsonParser.addPair("PageSize", PAGE_SIZE);
            mSendJsonParser.addPair("TokenID", mAccessToken);
            downloadManager.addUpload(mSendJsonParser.getJSON(), TV_FRAG, false, mSessionID);
        }

        if(type <= GET_ALL)
        {
            mSendJsonParser.reset();
            mSendJsonParser.addPair("ContentSubCategoryID", "15");
            mSendJsonParser.addPair("Latitude", "");
            mSendJsonParser.addPair("Longitude", "");
            mSendJsonParser.addPair("PageNo", pageCount);
            mSendJsonParser.addPair("PageSize", PAGE_SIZE);
            mSendJsonParser.addPair("MethodName", "GetFavoriteByContentSubCategory");
            mSendJsonParser.addPair("TokenID", mAccessToken);
            downloadManager.addUpload(mSendJsonParser.getJSON(), TV_FRAG, true, mSessionID);
        }
    }

    /**
     * The id chosen in getAllData goes in as the subcategory; the reply is handled in case 13.
     */
    private void getWorldTVLink(String id) {
        mSendJsonParser.reset();
        mSendJsonParser.addPair("ContentSubcategoryID", id);
        mSendJsonParser.addPair("Domain", mDomain);
        mSendJsonParser.addPair("Latitude", "");
        mSendJsonParser.addPair("Longitude", "");
        mSendJsonParser.addPair("MethodName", "ContentRequest");
        mSendJsonParser.addPair("PageNo", 0);
        mSendJsonParser.addPair("PageSize", PAGE_SIZE);
        mSendJsonParser.addPair("TokenID", mAccessToken);
        downloadManager.addUpload(mSendJsonParser.getJSON(), WORLDTV, false, mSessionID);

    }
    /**
     * type is not read; every call requests the given page of apps.
     */
    @Override
    public void getAppData(int type, String pageCount)
    {
        mSendJsonParser.reset();
        mSendJsonParser.addPair("ContentSubcategoryID", "21");
        mSendJsonParser.addPair("Domain", mDomain);
        mSendJsonParser.addPair("Latitude", "");
        mSendJsonParser.addPair("Longitude", "");
        mSendJsonParser.addPair("MethodName", "ContentRequest");
        mSendJsonParser.addPair("PageNo", pageCount);
        mSendJsonParser.addPair("PageSize", PAGE_SIZE);
        mSendJsonParser.addPair("TokenID", mAccessToken);
        downloadManager.addUpload(mSendJsonParser.getJSON(), APP_FRAG, false, mSessionID);
    }
    /**
     * Each getter returns the activity's own list, not a copy, so fragments see later appends.
     */
    @Override
    public ArrayList<AppContent> getAppArray() {
        return mApps;
    }

    /**
     * Null until the world TV download has finished.
     */
    @Override
    public ArrayList<String> getWorldTVFavCache() {
        return worldTVFaveString;
    }

    @Override
    public WorldTVContent getWorldTVArray() {
        return worldTVs;
    }

    /**
     * The home rows and the full movie list are kept separately.
     */
    @Override
    public ArrayList<MovieContent> getMovieArray(boolean isHomeCall) {

        if(isHomeCall)
            return homeMovies;
        else
            return movies;
    }

    @Override
    public ArrayList<MovieContent.MovieGenres> getMoviesByGenres() {
        return mMovieGenres;
    }

    @Override
    public ArrayList<MovieContent> getSearchMovieArray() {
        return searchMovies;
    }

    @Override
    public ArrayList<TVContent> getSearchTVArray() {
        return searchTV;
    }

    @Override
    public ArrayList<TVContent> getTVArray(boolean isHomeCall) {
        if(isHomeCall)
            return homeTVs;
        else
            return tvs;
    }

    @Override
    public ArrayList<MovieContent> getFaveMovies() {
        return favMovies;
    }

    @Override
    public ArrayList<TVContent> getFaveTVs() {
        return favTVs;
    }

    @Override
    public ArrayList<TVContent.TVGenres> getTVByGenres() {
        return mTVGenres;
    }

    @Override
    public ArrayList<SeriesContent> getSeriesArray() {
        return series;
    }

    @Override
    public ArrayList<SeriesContent> getSearchSeriesArray() {
        return searchSeries;
    }

    @Override
    public ArrayList<SeriesContent> getFaveSeries() {
        return favSeries;
    }
    /**
     * The device time plus deltaTime estimates server time. For example, planExp 5000, device 4000
     * and deltaTime 500 give a diff of 500, which is not expired; with deltaTime 1000 the diff is
     * 0, which counts as expired. A value of -1 means no expiry.
     */
    private boolean expiredPlanCheck() {

        if(mCurrentPlan.planExp != -1) {
            long diff = mCurrentPlan.planExp - (System.currentTimeMillis() + deltaTime);
            return diff <= 0;
        }
        return false;
    }

    /**
     * Only acts on the home screen with the poster visible and at least one slide. nextSlide
     * always points one past the slide on screen; a slide without an image is skipped.
     */
    private void updateSlides(boolean forward) {

        if(mStatus.equals(HOME_FRAG)
           && posterImageView.getVisibility() == View.VISIBLE
           && slides.size() > 0) {

            if(!forward) {
                // Stepping back subtracts two because nextSlide is one ahead. For example, with
                // three slides and slide 1 showing (nextSlide 2), it goes 2 → 1 → 0, shows slide 0
                // and leaves nextSlide at 1. From nextSlide 0 it wraps to 2 and then to 1.
                for(int i = 0; i < slides.size(); i++) {
                    nextSlide--;
                    if(nextSlide < 0) nextSlide = slides.size() - 1;
                    nextSlide--;
                    if(nextSlide < 0) nextSlide = slides.size() - 1;
                    if(slides.get(nextSlide).image != null) {
                        posterImageView.setImageBitmap(slides.get(nextSlide).image);
                        for (int j = 0; j < mSlideDots.size(); j++) {
                            if (j == nextSlide)
                                mSlideDots.get(j).setImageDrawable(getDrawable(R.drawable.ic_round_f));
                            else
                                mSlideDots.get(j).setImageDrawable(getDrawable(R.drawable.ic_round));
                        }
                        nextSlide += 1;
                        if (nextSlide >= slides.size())
                            nextSlide = 0;
                        return;
                    }
                }
            }
            else {
                // Forward shows nextSlide, or the first loaded slide after it. For example, images
                // [A, null, C] with nextSlide 1 skip index 1, show C and wrap nextSlide to 0.
                for(int i = 0; i < slides.size(); i++) {
                    if(slides.get(nextSlide).image != null) {
                        posterImageView.setImageBitmap(slides.get(nextSlide).image);
                        for (int j = 0; j < mSlideDots.size(); j++) {
                            if (j == nextSlide)
                                mSlideDots.get(j).setImageDrawable(getDrawable(R.drawable.ic_round_f));
                            else
                                mSlideDots.get(j).setImageDrawable(getDrawable(R.drawable.ic_round));
                        }
                        nextSlide += 1;
                        if (nextSlide >= slides.size())
                            nextSlide = 0;
                        return;
                    }
                    else {
                        nextSlide += 1;
                        if (nextSlide >= slides.size())
                            nextSlide = 0;
                    }
                }
            }
        }
    }
    /**
     * Returns false in every case, so the Handler's own handleMessage is also called.
     */
    @Override
    public boolean handleMessage(Message msg) {

        // View switches by message apply only when arg1 matches currentMenu.
        if(msg.what == UPDATE_VIEW_MESSAGE && msg.arg1 == currentMenu)
            updateView(msg.getData().getString(FRAGMENT_KEY));
        else if(msg.what == SLIDE_MESSAGE && showSlides) {
            // While the poster has focus the tick does not advance, but the chain keeps running;
            // it ends only when showSlides is false at the next tick.
            if(!posterHasFocus)
                updateSlides(true);
            mHandler.sendEmptyMessageDelayed(SLIDE_MESSAGE, 5000);
        }
        else if(msg.what == UPDATE_TOKEN_MESSAGE && sendTokenCheck)
        {
            // Each tick first tests the plan expiry, and an expired plan stops the chain through
            // planExpired.
            if(expiredPlanCheck())
                planExpired();
            else {
                // Schedules the next check 900000 ms (15 minutes) ahead before sending the Welcome
                // request tagged UPDATE_TOKEN.
                mHandler.sendEmptyMessageDelayed(UPDATE_TOKEN_MESSAGE, 900000);
                mSendJsonParser.reset();
                mSendJsonParser.addPair("Domain", mDomain);
                mSendJsonParser.addPair("Latitude", "");
                mSendJsonParser.addPair("Longitude", "");
                mSendJsonParser.addPair("MethodName", "Welcome");
                mSendJsonParser.addPair("TokenID", mAccessToken);
                downloadManager.addUpload(mSendJsonParser.getJSON(), UPDATE_TOKEN, false, mSessionID);
            }
        }
        else if(msg.what == BACK_BUTTON_MESSAGE)
            exit = false;
        else if(msg.what == TIME_MESSAGE
                && mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof SettingsFragment) {
            ((SettingsFragment)mFragmentManager.findFragmentById(R.id.fragmentLayout)).setTime();
        }
        else if(msg.what == AD_RELOAD) {
            loadRewardedVideoAd();
        }
        return false;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Resumes the ad and restarts the chains that onPause stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.resume(this);
        }

        // Clears any leftover tick before restarting the slide show, so only one chain runs.
        if(mStatus.equals(HOME_FRAG)) {
            showSlides = true;
            mHandler.removeMessages(SLIDE_MESSAGE);
            mHandler.sendEmptyMessage(SLIDE_MESSAGE);

            if (mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof HomeFragment)
                ((HomeFragment) mFragmentManager.findFragmentById(R.id.fragmentLayout)).setFocus();
        }

        // Token checks restart only after loading has finished and while the plan is valid.
        if(!mStatus.equals(SIGN_IN) && !mStatus.equals(PLAN_EXPIRED) && !mStatus.equals(LOADING)) {
            sendTokenCheck = true;
            // The check queued before the pause is replaced, so one chain runs.
            mHandler.removeMessages(UPDATE_TOKEN_MESSAGE);
            mHandler.sendEmptyMessage(UPDATE_TOKEN_MESSAGE);
        }
        if(serviceIsRunning) {
            Intent i = new Intent(this, TokenService.class);
            i.putExtra("msg", 0);
            startService(i);
        }
    }

    /**
     * Clearing these flags lets the slide and token chains die at their next tick instead of
     * running in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.pause(this);
        }
        if(mStatus.equals(HOME_FRAG) && posterImageView.getVisibility() == View.VISIBLE)
            showSlides = false;
        sendTokenCheck = false;
    }

    /**
     * Cancels a running search and any Connector still working, which includes version and logout
     * requests.
     */
    @Override
    protected void onStop() {
        super.onStop();

        stopSearch();
        if(mConnector != null) {
            mConnector.cancel(true);
            mConnector = null;
        }
        if(mSecondConnector != null) {
            mSecondConnector.cancel(true);
            mSecondConnector = null;
        }
    }


    /**
     * Handles the request codes this activity starts. The first chain of conditions covers retry,
     * finish, update and player choice; the second is checked independently for the other screens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 10) {
            if (resultCode == RESULT_OK) {
                initiateApp();
            }
            else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
        else if(requestCode == 20) {
            // Request 20 always finishes, whatever the result.
            finish();
        }
        else if(requestCode == 40) {
            // After a search message closes, the search button and box are shown again with focus
            // in the box.
            focusSearch(1);
            mSearchButton.requestFocus();
            mSearchTextBox.setVisibility(View.VISIBLE);
            mSearchTextBox.requestFocus();
        }
        else if(requestCode == 50) {
            // After the update screen, OK signs in straight away and anything else closes the
            // app's task.
            if (resultCode == RESULT_OK)
                signIn("0");
            else
                finishAffinity();
        }
        else if(resultCode == RESULT_OK && requestCode == 60) {
            mStreamPlayer = data.getStringExtra(PlayerSelectActivity.SELECT_PLAYER_KEY);
            hasPlayerBeenSelected = true;
        }
        if(requestCode == 42) {
            // returning from the VLC player, nothing to do
        }
        else if(requestCode == 70) {
            if(mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof PlanFragment)
                ((PlanFragment)mFragmentManager.findFragmentById(R.id.fragmentLayout)).getAccountBalance();
        }
        else if(requestCode == 80) {
            // A reload marks the next Login as confirmed ("1") and restarts the sign-in chain.
            if(resultCode == RESULT_OK) {
                isReloaded = true;
                reloadApp();
            }
        }
        else if(requestCode == 90) {
            // OK resends Login unconfirmed; cancel closes every activity of the task.
            if(resultCode == RESULT_OK) {
                mStatus = SIGN_IN;
                signIn("0");
            }
            else if(resultCode == RESULT_CANCELED) {
                finishAffinity();
            }
        }
        else if(requestCode == 100){
            // After the rationale message, the system permission dialog is shown.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    110);
        }
        else if(requestCode == 120 && resultCode == RESULT_OK) {
            // Opens a store link for the package when the user agrees to install it.
            final String appPackageName = "com.mxtech.videoplayer.ad";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("amzn://apps/android?p=" + appPackageName));
            startActivity(intent);
        }
    }
    /**
     * Back first cancels a running search. Away from the home button, it closes a detail or search
     * screen, or else returns focus to the home button. On the home button, or on the expired-plan
     * settings screen, two presses within 1500 ms close the app.
     */
    @Override
    public void onBackPressed() {

        if(isSearching) {
            stopSearch();
        }

        // Reads the home button through mButtonArray[2].
        if(!findViewById(mButtonArray[2]).hasFocus()
           && (!mStatus.equals(PLAN_EXPIRED)
               || !(mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof SettingsFragment)))
        {
            // Returning to home also re-shows the poster and marks the slide show active.
            if(mFragmentManager.findFragmentByTag(POP_FRAG) != null) {
                mFragmentManager.popBackStackImmediate(POP_FRAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                if(mFragmentManager.findFragmentById(R.id.fragmentLayout) instanceof HomeFragment) {
                    posterImageView.setVisibility(View.VISIBLE);
                    showSlides = true;
                }
                return;
            }
            if(mFragmentManager.findFragmentByTag(SEARCH_FRAG) != null) {
                mFragmentManager.popBackStackImmediate(SEARCH_FRAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            }
        }
        else if(exit) {
            // A second press arrives before BACK_BUTTON_MESSAGE clears exit.
            finishAffinity();
        }
        else
        {
            exit = true;
            Toast.makeText(getApplicationContext(), "Press Back again to exit", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(BACK_BUTTON_MESSAGE, 1500);
        }
        // An open search box is closed first and focus stays where it is.
        if(mSearchTextBox.getVisibility() == View.VISIBLE) {
            focusSearch(-2);
            return;
        }
        homeMenu.requestFocus();
    }

    /**
     * Fragments call this when focus is inside them, so the next nav focus is redirected by
     * onFocusChange.
     */
    @Override
    public void checkView() {
        isLastViewHome = false;
    }

    /**
     * 0 focuses the search button, 1 shows it, -1 hides the button, box and progress bar, and -2
     * hides only the box and progress bar.
     */
    @Override
    public void focusSearch(int search) {
        if(search == 0) {
            mSearchButton.requestFocus();
        }
        else if(search == 1) {
            mSearchButton.setVisibility(View.VISIBLE);
        }
        else if(search == -1) {
            mSearchButton.setVisibility(View.GONE);
            mSearchTextBox.setVisibility(View.GONE);
            mSearchProgressBar.setVisibility(View.GONE);
        }
        else if(search == -2) {
            mSearchTextBox.setVisibility(View.GONE);
            mSearchProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles: a running search is stopped. Otherwise a non-empty query sends two requests whose
     * replies onConnectorReturn counts. In the movie section they are movies and series; in the TV
     * section they are TV channels and the world TV search.
     */
    private void startSearch() {

        if(!isSearching) {
            String data;
            int contentSubcat = 0;
            int searchDomain = 0;
            int moviesDomain = 0;


            data = mSearchTextBox.getText().toString();

            if(!data.equals("")) {

                searchTV = new ArrayList<>();
                mSearchProgressBar.setVisibility(View.VISIBLE);
                mSearchTextBox.setEnabled(false);
                mSearchButton.requestFocus();
                // While searching, the button consumes every key except Back, so focus stays on it
                // and Back reaches onBackPressed.
                mSearchButton.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        return keyCode != KeyEvent.KEYCODE_BACK;
                    }
                });
                searchTV = new ArrayList<>();

                searchSeries = new ArrayList<>();
                searchMovies = new ArrayList<>();

                if(mFragmentManager.findFragmentById(R.id.fragmentLayout)
                        instanceof FilmsFragment) {

                    contentSubcat = 2;
                    mSearchType = MOVIE_SEARCH;
                    searchDomain = 2;
                    moviesDomain = 17;
                }
                else if(mFragmentManager.findFragmentById(R.id.fragmentLayout)
                        instanceof TVFragment) {
                    contentSubcat = 15;
                    searchDomain = 5;
                    mSearchType = TV_SEARCH;
                    // A TV search clears the shared cache and puts the current world TV set into
                    // it before the world TV request goes out.
                    ContentCache.getCache().reset();
                    ContentCache.getCache().setWorldTVArray(worldTVs);
                }

                // Resets the reply count and the empty flag that onConnectorReturn uses to decide
                // between results and the no-results message.
                mSearchReturned = 0;
                isEmpty = true;

                mSendJsonParser.reset();
                mSendJsonParser.addPair("ContentSubcategoryID", contentSubcat);
                mSendJsonParser.addPair("ContentCategoryID", searchDomain);
                mSendJsonParser.addPair("Latitude", "");
                mSendJsonParser.addPair("Longitude", "");
                mSendJsonParser.addPair("PageNo", "0");
                mSendJsonParser.addPair("PageSize", "100");
                mSendJsonParser.addPair("MethodName", "ContentRequest");
                mSendJsonParser.addPair("TokenID", mAccessToken);
                mSendJsonParser.addPair("Domain", mDomain);
                mSendJsonParser.addPair("Title", mSearchTextBox.getText().toString());
                // The movie search returns under MOVIE_FRAG; any other search returns under
                // TV_FRAG.
                mConnector = new Connector(this);
                if(mSearchType == MOVIE_SEARCH)
                    mConnector.execute(mSendJsonParser.getJSON(), MOVIE_FRAG);
                else {
                    mConnector.execute(mSendJsonParser.getJSON(), TV_FRAG);
                }

                // The second request of a TV search sends the raw query text under WORLDTV rather
                // than JSON.
                if(mSearchType == TV_SEARCH) {
                    mSecondConnector = new Connector(this);
                    mSecondConnector.execute(mSearchTextBox.getText().toString(), WORLDTV);
                }
                else {
                    // The second request of a movie search reuses the category with the series
                    // subcategory and returns under SERIES_FRAG.
                    mSendJsonParser.reset();
                    mSendJsonParser.addPair("ContentSubcategoryID", moviesDomain);
                    mSendJsonParser.addPair("ContentCategoryID", searchDomain);
                    mSendJsonParser.addPair("Latitude", "");
                    mSendJsonParser.addPair("Longitude", "");
                    mSendJsonParser.addPair("PageNo", "0");
                    mSendJsonParser.addPair("PageSize", "100");
                    mSendJsonParser.addPair("MethodName", "ContentRequest");
                    mSendJsonParser.addPair("TokenID", mAccessToken);
                    mSendJsonParser.addPair("Domain", mDomain);
                    mSendJsonParser.addPair("Title", mSearchTextBox.getText().toString());

                    mSecondConnector = new Connector(this);
                    mSecondConnector.execute(mSendJsonParser.getJSON(), SERIES_FRAG);
                }

                isSearching = true;
            }
        }
        else
            stopSearch();
    }
    /**
     * Does nothing unless a search is running. It removes the key lock, re-enables the box and
     * cancels both connectors.
     */
    private void stopSearch() {

        if(isSearching) {
            mSearchButton.setOnKeyListener(null);
            mSearchProgressBar.setVisibility(View.GONE);
            mSearchTextBox.setEnabled(true);
            mSearchTextBox.requestFocus();
            if (mConnector != null) {
                mConnector.cancel(true);
                mConnector = null;
            }
            if (mSecondConnector != null) {
                mSecondConnector.cancel(true);
                mSecondConnector = null;
            }

            isSearching = false;
        }
    }

    /**
     * Focuses the home button, index 2 of mButtonArray.
     */
    @Override
    public void requestFocus() {
        findViewById(mButtonArray[2]).requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles Connector replies. The version reply continues the sign-in chain, the logout reply
     * finishes the activity, and any other reply counts toward the running search.
     */
    @Override
    public void onConnectorReturn(String result, String tag) {

        mGetJsonParser.reset();

        if(tag.equals(MainActivity.CHECK_VERSION)) {
            if (mGetJsonParser.unpack(result, JSONParser.CHECK_VERSION)) {
                // A value of "-1" skips the update check. Versions are compared part by part with
                // MainActivity.compareVersions. A higher server value opens UpdateActivity and halts
                // the chain until result 50 arrives.
                if (!mGetJsonParser.getValue().equals("-1")) {
                    if (MainActivity.compareVersions(mGetJsonParser.getValue(), mVersion) > 0) {
                        Intent intent = new Intent(HomeActivity.this, UpdateActivity.class);
                        intent.putExtra(UpdateActivity.URL_KEY, mGetJsonParser.getUrl());
                        intent.putExtra(UpdateActivity.FORCE_KEY, mGetJsonParser.isForce());
                        startActivityForResult(intent, 50);
                        return;
                    }
                }
            }
            // Runs when the check fails, the server sends "-1" or no newer version exists.
            getServerClock();
        }
        else if(tag.equals(LOG_OUT_ID))
            finish();
        else if(isSearching) {
            // Each search reply is counted, whether it carried results or not.
            mSearchReturned++;

            // The world TV reply is judged by the search list in ContentCache, not by its text.
            if(tag.equals(WORLDTV)) {
                if(ContentCache.getCache().getWorldTVSearch().size() > 0)
                    isEmpty = false;
            }
            else {
                mSendJsonParser.reset();
                // A reply whose error field reads anything other than the text "null" counts as a
                // hit and is unpacked into the search list matching its tag.
                if(mSendJsonParser.unpack(result, JSONParser.CHECK_SEARCH))
                {
                    if(!mSendJsonParser.getError().equals("null"))
                    {
                        isEmpty = false;
                        if(tag.equals(MOVIE_FRAG))
                            mSendJsonParser.unpackMovie(result, searchMovies, false, mMovieSource);
                        else if(tag.equals(SERIES_FRAG))
                            mSendJsonParser.unpackSeries(result, searchSeries, mSeriesSource);
                        else if(tag.equals(TV_FRAG))
                            mSendJsonParser.unpackTV(result, searchTV, false, mTVSource);
                    }
                }
                else {
                    // If the reply cannot be parsed, the search stops and an error message opens
                    // with request 40.
                    stopSearch();
                    Intent conError = new Intent(HomeActivity.this, MessageActivity.class);
                    Bundle error = new Bundle();
                    error.putBoolean("search", true);
                    error.putString(MainActivity.MESSAGE_KEY, getString(R.string.searchError));
                    conError.putExtras(error);
                    startActivityForResult(conError, 40);
                }
            }
        }

        // Both replies are in, so the search ends and either the no-results message or a results
        // screen is shown.
        if(mSearchReturned == 2)
        {
            // counted once, so later replies of other requests do not show this search again
            mSearchReturned = 0;
            stopSearch();
            if(isEmpty) {
                Intent conError = new Intent(HomeActivity.this, MessageActivity.class);
                Bundle error = new Bundle();
                error.putBoolean("search", true);
                error.putString(MainActivity.MESSAGE_KEY, getString(R.string.searchIsNull));
                conError.putExtras(error);
                startActivityForResult(conError, 40);
            }
            else {
                // The results screen gets the "search" flag and the SEARCH_FRAG tag on the back
                // stack, so Back pops it in onBackPressed.
                if(mSearchType == MOVIE_SEARCH) {
                    mFragment = new FilmsFragment();
                    Bundle foundBundle = new Bundle();
                    foundBundle.putBoolean("search", true);
                    mFragment.setArguments(foundBundle);
                    mFragmentManager.beginTransaction()
                            .replace(R.id.fragmentLayout,
                                    mFragment, SEARCH_FRAG)
                            .addToBackStack(SEARCH_FRAG)
                            .commit();
                }
                else if(mSearchType == TV_SEARCH) {

                    // World TV hits are appended to the TV results before the screen reads them.
                    if(ContentCache.getCache().getWorldTVSearch().size() > 0)
                        searchTV.addAll(ContentCache.getCache().getWorldTVSearch());

                    mFragment = new TVFragment();
                    Bundle foundBundle = new Bundle();
                    foundBundle.putBoolean("search", true);
                    mFragment.setArguments(foundBundle);
                    mFragmentManager.beginTransaction()
                            .replace(R.id.fragmentLayout,
                                    mFragment, SEARCH_FRAG)
                            .addToBackStack(SEARCH_FRAG)
                            .commit();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(this);
        }

        // The world TV favourites, once read, are written on every destroy.
        saveWorldTV();

        // Removes a pending ad reload, which would otherwise call into the destroyed ad.
        mHandler.removeMessages(AD_RELOAD);
    }

    /**
     * Returns false on every path. On API 23 and later it asks for storage write access, showing a
     * rationale screen first (request 100) when the system advises one.
     */
    private boolean checkPermission() {

        if(Build.VERSION.SDK_INT>=23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Intent conError = new Intent(HomeActivity.this, MessageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(MainActivity.MESSAGE_KEY, getString(R.string.storagePermission));
                    conError.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    conError.putExtras(bundle);
                    startActivityForResult(conError, 100);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            110);
                }

                return false;
            }
        }
        return false;
    }

    /**
     * Request 110 is accepted and nothing is done with the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch(requestCode) {
            case 110:
                break;
        }
    }

    /**
     * Favourites are joined with '\n' and no trailing newline; for example, ["a", "b"] gives
     * "a\nb". An empty list writes an empty file and replaces its old content; a null list, not
     * read yet, writes nothing. The file lives in a SYNOMEX folder on external storage, named
     * after mEmail.hashCode().
     */
    @Override
    public void saveWorldTV() {

        if(worldTVFaveString == null)
            return;

        String data = "";

        if(worldTVFaveString.size() > 0) {

            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < worldTVFaveString.size(); i++) {
                builder.append(worldTVFaveString.get(i));
                if(i < worldTVFaveString.size() - 1)
                    builder.append('\n');
            }

            data = builder.toString();
        }

        File myDir=new File(Environment.getExternalStorageDirectory() + "/SYNOMEX");
        if (!myDir.exists()) {
            myDir.mkdir();
        }
        File file = new File(myDir, String.valueOf(mEmail.hashCode()));

        write(file.getPath(), data);
    }

    /**
     * Until a player is chosen, each start picks MX_PLAYER when one of the checked packages is
     * installed and INTERNAL_PLAYER otherwise. The choice is not saved.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if(!hasPlayerBeenSelected) {
            if(isMXPlayerInstalled())
                mStreamPlayer = PlayerSelectActivity.MX_PLAYER;
            else
                mStreamPlayer = PlayerSelectActivity.INTERNAL_PLAYER;
        }
    }
    /**
     * Creates the file if it is missing and overwrites its whole content, since FileWriter opens
     * without append. Returns false on IOException.
     */
    public Boolean write(String fName, String fData){
        try {
            File file = new File(fName);

            if (!file.exists()) {
                file.createNewFile();
            }

            FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
            // Closing the BufferedWriter flushes it and closes the FileWriter beneath it.
            try (BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                bufferedWriter.write(fData);
            }
            return true;

        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * The one-argument callback does nothing; every reply this activity uses comes through the
     * two-argument form.
     */
    @Override
    public void onConnectorReturn(String result) {

    }

    /**
     * Content rights parsed from the plan reply. Each field holds ACCESS_DENIED (-1),
     * ACCESS_FREE_ONLY (0) or ACCESS_ALL (1), and a section opens when its value is at least 0.
     */
    public static class Plan
    {
        public static int ACCESS_ALL           =  1,
                          ACCESS_DENIED        =  -1,
                          ACCESS_FREE_ONLY     =  0;
        public String     planID,
                          planTitle,
                          expireDate;
        public int        vodAllowed,
                          tvAllowed,
                          worldTVAllowed,
                          freeWorldTV,
                          appsAllowed;
        /**
         * Expiry in the server's milliseconds; -1 means none. It is compared with device time plus
         * deltaTime.
         */
        public long       planExp;

        /**
         * Starts fully denied with planExp 0, which expiredPlanCheck would treat as already
         * expired.
         */
        public Plan()
        {
            planID = "";
            planTitle = "";
            expireDate = "";
            planExp = 0;
            vodAllowed = ACCESS_DENIED;
            tvAllowed = ACCESS_DENIED;
            worldTVAllowed = ACCESS_DENIED;
            freeWorldTV = ACCESS_DENIED;
            appsAllowed = ACCESS_DENIED;
        }
    }

    /**
     * One home slide: the image path from the home reply and its bitmap, which stays null until
     * Glide delivers it.
     */
    public static class Slides {
        public String path;
        public Bitmap image;

        public Slides(String path) {
            this.path = path;
            image = null;
        }
    }
}
