/*
 * Drives the sign-in screen through a chain of three server requests, each sent by a Connector
 * that calls back into this activity. logIn first asks for the app version, tagged CHECK_VERSION.
 * If the server's version is not newer than the installed one, getServerClock fetches the server
 * time, tagged GET_SERVER_TIME, and stores its offset from the device clock. Only then does signIn
 * send the untagged Login request, whose reply reaches the one-argument onConnectorReturn. A
 * successful login opens HomeActivity with the token, user data, clock offset and plan expiry;
 * errors and update prompts go to MessageActivity or UpdateActivity, whose results
 * onActivityResult uses to retry, sign in again or quit.
 */
package de.synomex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import de.synomex.R;
import de.synomex.interfaces.TaskListener;
import de.synomex.network.Connector;
import de.synomex.network.JSONParser;

import java.math.BigInteger;

public class MainActivity extends AppCompatActivity implements TaskListener {

    /**
     * Recreated by getVersion, getServerClock and signIn; the callbacks unpack each reply into the
     * current instance and then read the token, value, time or URL from it.
     */
    private JSONParser mJsonParser;

    private EditText mEmailText;
    private EditText mPasswordText;
    private TextView mForgotText;

    private CheckBox mRememberBox;

    private ConstraintLayout mConstraintLayout;
    private ProgressBar mProgressBar;
    private View mOverlay;

    /**
     * The latest request sent; onStop cancels it.
     */
    private Connector connector;

    /**
     * Read from preferences by loadData to decide whether stored credentials are filled in and
     * whether the remember box starts ticked.
     */
    private boolean saveUser;
    /**
     * When true after loadData and both fields are filled, onCreate skips the form and opens
     * HomeActivity directly; a successful login sets it from the remember box.
     */
    private boolean autoLogIn = false;

    private SharedPreferences mPreferences;
    /**
     * Server time minus device time, taken from the GetServerTime reply and passed to HomeActivity
     * under DELTA_TIME.
     */
    private long deltaTime;
    /**
     * Installed version name, compared with the server's version before signing in.
     */
    private String mVersion;

    private Button logInButton;

    /**
     * Sent with the version and login requests and passed to the other activities under
     * DOMAIN_KEY.
     */
    private String mDomain = "YOUR_DOMAIN_GID";

    /**
     * Package whose version name getVersionString reads.
     */
    public static String PACKAGE_NAME = "de.synomex";
    // The system property synomex.server points the app at another server, e.g. the stand-in.
    public static String SERVER_ADDRESS = System.getProperty("synomex.server", "http://203.0.113.10:80/webservice/index.php");
    /**
     * Tags passed to Connector.execute along with a request; the two-argument onConnectorReturn
     * branches on them.
     */
    public static String GET_SERVER_TIME = "time";
    public static String CHECK_VERSION = "tokenUpdate";

    /**
     * Keys for intent extras and shared preferences, shared with other activities;
     * BuyPlanActivity, for one, reads the access token under ACCESS_TOKEN_KEY.
     */
    public static String DOMAIN_KEY = "Domain";
    public static String USER_NAME_KEY = "name_key";
    public static String PREF_KEY = "synomex_key";
    public static String ACCESS_TOKEN_KEY = "access_token";
    public static String SAVE_USER_KEY = "save_user";
    public static String AUTO_LOGIN_KEY = "auto_login";
    public static String EMAIL_KEY = "email_key";
    public static String PASSWORD_KEY = "password_key";
    public static String APP_BUNDLE_KEY = "org.panjapp.synomex";
    public static String MESSAGE_KEY = "synomex_search";
    public static String DELTA_TIME = "deltaTime";
    public static String PLAN_EXP = "planExpireTime";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes after super.onCreate but before setContentView, after which window features can no
        // longer be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // hides the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        mConstraintLayout = findViewById(R.id.loginConst);
        logInButton = findViewById(R.id.logInButton);
        mEmailText = findViewById(R.id.email_entry);
        mPasswordText = findViewById(R.id.mobileEntry);
        mRememberBox = findViewById(R.id.rememberMeBox);
        mForgotText = findViewById(R.id.forgotPassword);
        mProgressBar = findViewById(R.id.progressBar);
        mOverlay = findViewById(R.id.overLay);
        mVersion = getVersionString();

        mForgotText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                 @Override
                                                 public void onFocusChange(View v, boolean hasFocus) {
                                                     // Focus is shown by colour alone, accent when
                                                     // focused and white otherwise.
                                                     if (hasFocus) {
                                                         ((TextView) v).setTextColor(getResources().getColor(R.color.colorAccent));
                                                     } else {
                                                         ((TextView) v).setTextColor(Color.parseColor("#ffffff"));
                                                     }
                                                 }
                                             }
        );

        // Captured so the anonymous listener below can use this activity as the intent's context.
        final Activity activity = this;

        mForgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(activity, RegisterActivity.class);
                final Bundle b = new Bundle();
                b.putString(DOMAIN_KEY, mDomain);
                // The extra isChange=true is what sets this launch apart from register(), which
                // sends only the domain.
                b.putBoolean("isChange", true);
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        // Fills the fields and autoLogIn from preferences before the auto-login check below.
        loadData();
        // Auto-login makes no server request here: HomeActivity gets the stored email and password
        // instead of a token, and the form stays hidden until onResume finds it GONE.
        if (autoLogIn && mEmailText.getText().length()>0 && mPasswordText.getText().length()>0){
            mConstraintLayout.setVisibility(View.GONE);
            final Intent intent = new Intent(this, HomeActivity.class);
            final Bundle b = new Bundle();
            b.putString(PASSWORD_KEY, mPasswordText.getText().toString());
            b.putString(EMAIL_KEY, mEmailText.getText().toString());
            b.putString(DOMAIN_KEY, mDomain);
            intent.putExtras(b);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mPreferences was set by loadData in onCreate, so saveData can write the current fields
        // and remember choice here.
        saveData();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels any pending request once the screen is no longer visible and drops the
        // reference.
        if (connector != null) {
            connector.cancel(true);
            connector = null;
        }
    }

    /**
     * isConfirmed is sent as the IsConfirmed field; every call in this class passes "0".
     */
    private void signIn(final String isConfirmed) {
        mJsonParser = new JSONParser();
        mJsonParser.addPair("MethodName", "Login");
        mJsonParser.addPair("UserName", mEmailText.getText().toString());
        mJsonParser.addPair("Password", mPasswordText.getText().toString());
        mJsonParser.addPair("Domain", mDomain);
        mJsonParser.addPair("DeviceType", "stb");
        // ANDROID_ID identifies this device to the server.
        mJsonParser.addPair("DeviceIdentifier", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        mJsonParser.addPair("DeviceModel", "");
        mJsonParser.addPair("IsConfirmed", isConfirmed);
        mJsonParser.addPair("NetworkType", "wifi");
        // Shows the loading overlay itself, so it also appears when signIn is reached from
        // onActivityResult.
        mOverlay.setVisibility(View.VISIBLE);
        mOverlay.requestFocus();
        mProgressBar.setVisibility(View.VISIBLE);

        connector = new Connector(this);
        connector.execute(mJsonParser.getJSON());
    }

    /**
     * Returns the versionName of PACKAGE_NAME; if the lookup throws, info stays null and "1.0.0"
     * is used.
     */
    private String getVersionString() {
        final PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(PACKAGE_NAME, 0);
        } catch (final Exception ignored) {
        }
        if (info != null) {
            return info.versionName;
        } else {
            return "1.0.0";
        }
    }

    private void showLoadingUI() {
        mOverlay.setVisibility(View.VISIBLE);
        mOverlay.requestFocus();
        mProgressBar.setVisibility(View.VISIBLE);
        // The login button stays unclickable until hideLoadingUI or a successful sign-in restores
        // it.
        logInButton.setClickable(false);
    }

    private void hideLoadingUI() {
        mProgressBar.setVisibility(View.GONE);
        mOverlay.setVisibility(View.GONE);
        logInButton.setClickable(true);
    }

    /**
     * Handles only the untagged Login reply; version and clock replies go to the two-argument
     * overload.
     */
    @Override
    public void onConnectorReturn(final String result) {
        if (mJsonParser.unpack(result, JSONParser.SIGNIN)) {
            final Intent intent = new Intent(this, HomeActivity.class);
            final Bundle b = new Bundle();
            // The token, user name and plan expiry time are read from the parser that the SIGNIN
            // unpack has just filled.
            b.putString(ACCESS_TOKEN_KEY, mJsonParser.getToken());
            b.putString(DOMAIN_KEY, mDomain);
            b.putString(USER_NAME_KEY, mJsonParser.getValue());
            b.putString(EMAIL_KEY, mEmailText.getText().toString());
            b.putString(PASSWORD_KEY, mPasswordText.getText().toString());
            b.putLong(DELTA_TIME, deltaTime);
            b.putLong(PLAN_EXP, mJsonParser.getTime());
            intent.putExtras(b);

            logInButton.setClickable(true);

            // autoLogIn follows the remember box, and when the box is clear the password field is
            // emptied so the form no longer shows it on return.
            if (mRememberBox.isChecked()) {
                autoLogIn = true;
            } else {
                mPasswordText.setText("");
                autoLogIn = false;
            }
            // Saved before startActivity, so the stored flags already reflect this login.
            saveData(); //saves or clears data.

            startActivity(intent);

            //wipes out the overlay stuff.
            hideLoadingUI();
        } else if (mJsonParser.getError().equals("-57")) {
            //if the log in got canceled by other sign in then
            //sign back in if they want, else get out of home and the app
            final Intent intent = new Intent(this, MessageActivity.class);
            // -57 offers a retry: MessageActivity answers under request code 20, where RESULT_OK
            // signs in again and RESULT_CANCELED restores the form.
            final Bundle b = new Bundle();
            b.putBoolean("home", true);
            b.putBoolean("retry", true);
            b.putString(MESSAGE_KEY, getString(R.string.sessionActiveMessage));
            intent.putExtras(b);
            startActivityForResult(intent, 20); //gets the log out event.
        } else {
            if (mConstraintLayout.getVisibility() == View.INVISIBLE) {
                mConstraintLayout.setVisibility(View.VISIBLE);
            }

            hideLoadingUI();
            // if an error occurs show the message screen
            final Intent intent = new Intent(this, MessageActivity.class);
            final Bundle b = new Bundle();
            b.putBoolean("home", false);
            // Only -1 gets the wrong-password text; every other failure shows the connection
            // error.
            if (mJsonParser.getError().equals("-1")) {
                b.putString(MESSAGE_KEY, getString(R.string.passWrong));
            } else {
                b.putString(MESSAGE_KEY, getString(R.string.connectionError));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(b);

            startActivity(intent);
        }
    }

    @Override
    public void onConnectorReturn(final String result, final String code) {
        // The clock reply sets deltaTime and moves on to signIn; any other tag is handled as the
        // version reply.
        if (code.equals(GET_SERVER_TIME)) {
            if (mJsonParser.unpack(result, JSONParser.GET_TIME)) {
                long time = mJsonParser.getTime();
                // For example, if the server reports 1,000,500 and the device clock reads
                // 1,000,000, deltaTime is 500; a device clock running ahead gives a negative
                // value.
                deltaTime = time - System.currentTimeMillis();
                signIn("0");
            } else {
                hideLoadingUI();

                // if an error occurs show the message screen
                final Intent intent = new Intent(this, MessageActivity.class);
                final Bundle b = new Bundle();
                b.putBoolean("home", true);
                b.putBoolean("retry", true);
                b.putString(MESSAGE_KEY, getString(R.string.connectionError));
                intent.putExtras(b);
                // Request code 10 lets the user retry; onActivityResult acts only on RESULT_OK,
                // restarting with showLoadingUI and getServerClock.
                startActivityForResult(intent, 10);
            }
        } else {
             if (mJsonParser.unpack(result, JSONParser.CHECK_VERSION)) {
                // A value of -1 skips the comparison and goes on. A newer server version opens
                // UpdateActivity instead: server 1.10.0 against installed 1.9.2 compares 10 with
                // 9, which is positive, so the update screen opens.
                if (mJsonParser.getValue().equals("-1") || compareVersions(mJsonParser.getValue(), mVersion) <= 0) {
                    getServerClock();
                } else {
                    final Intent intent = new Intent(this, UpdateActivity.class);
                    intent.putExtra(UpdateActivity.URL_KEY, mJsonParser.getUrl());
                    intent.putExtra(UpdateActivity.FORCE_KEY, mJsonParser.isForce());
                    // UpdateActivity answers under code 50: RESULT_OK saves the fields and signs
                    // in, and anything else closes this and the activities below it through
                    // finishAffinity.
                    startActivityForResult(intent, 50);
                }
             } else {
                 if (mConstraintLayout.getVisibility() == View.INVISIBLE) {
                     mConstraintLayout.setVisibility(View.VISIBLE);
                 }

                 hideLoadingUI();

                 // if an error occurs show the message screen
                 final Intent intent = new Intent(this, MessageActivity.class);
                 final Bundle b = new Bundle();
                 b.putBoolean("home", false);
                 b.putString(MESSAGE_KEY, getString(R.string.connectionError));
                 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                 intent.putExtras(b);

                 startActivity(intent);
             }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 50) {
            if (resultCode == RESULT_OK) {
                saveData();
                signIn("0");
            } else {
                finishAffinity();
            }
        } else if (requestCode == 20) {
            if (resultCode == RESULT_OK) {
                signIn("0");
            } else if (resultCode == RESULT_CANCELED) {

                //getting rid of the loading stuff and showing the controls.
                if (mConstraintLayout.getVisibility() == View.INVISIBLE) {
                    mConstraintLayout.setVisibility(View.VISIBLE);
                }

                hideLoadingUI();
            }
        } else if (requestCode == 10 && resultCode == RESULT_OK) {
            // retry after the server clock could not be read
            showLoadingUI();
            // showLoadingUI runs first because the loading overlay was hidden before the clock
            // error was shown.
            getServerClock();
        }
    }

    /**
     * Compares two dotted version names part by part, as numbers where both parts are numbers, so
     * "1.10.0" is newer than "1.9.0". A missing part counts as "0".
     */
    public static int compareVersions(final String first, final String second) {
        // The dot is escaped because split takes a regular expression.
        final String[] a = first.split("\\."), b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // The shorter name is padded with "0" parts, so "2.0" and "2" compare equal.
            final String x = i < a.length ? a[i] : "0", y = i < b.length ? b[i] : "0";
            // Numeric parts go through BigInteger, so parts too long for int still compare by
            // size; if either part has a non-digit, both are compared as strings, character by
            // character.
            final int result = x.matches("\\d+") && y.matches("\\d+")
                    ? new BigInteger(x).compareTo(new BigInteger(y)) : x.compareTo(y);
            // The first differing part decides, with the sign of compareTo: positive when first is
            // newer.
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    public void forgotPassword(final View v) {
    }

    public void logIn(final View v) {

        // Both fields must be non-empty; otherwise the click does nothing.
        if (mEmailText.getText().length() > 0 && mPasswordText.getText().length() > 0) {

            showLoadingUI(); //turns on the overlay

            // The version check is the first of the three chained requests; sign-in only follows
            // from its callback.
            getVersion();
        }
    }

    private void loadData() {
        mPreferences = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        // Both flags default to false when nothing is stored yet.
        saveUser = mPreferences.getBoolean(SAVE_USER_KEY, false);
        autoLogIn = mPreferences.getBoolean(AUTO_LOGIN_KEY, false);
        if (saveUser) {
            mEmailText.setText(mPreferences.getString(EMAIL_KEY, ""));
            mPasswordText.setText(mPreferences.getString(PASSWORD_KEY, ""));
        }
        mRememberBox.setChecked(saveUser);
    }

    public void register(final View v) {
        final Intent intent = new Intent(this, RegisterActivity.class);
        final Bundle b = new Bundle();
        b.putString(DOMAIN_KEY, mDomain);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Reads the remember box at the time of the call, not saveUser; an unticked box wipes the
     * stored email and password and turns auto-login off.
     */
    private void saveData() {
        final SharedPreferences.Editor editor = mPreferences.edit();
        if (mRememberBox.isChecked()) {
            editor.putString(EMAIL_KEY, mEmailText.getText().toString());
            editor.putBoolean(SAVE_USER_KEY, true);
            editor.putBoolean(AUTO_LOGIN_KEY, autoLogIn);
            editor.putString(PASSWORD_KEY, mPasswordText.getText().toString());
        } else {
            editor.putBoolean(SAVE_USER_KEY, false);
            editor.putBoolean(AUTO_LOGIN_KEY, false);
            editor.putString(PASSWORD_KEY, "");
            editor.putString(EMAIL_KEY, "");
        }

        // apply writes in the background, so the call returns before the preferences reach
        // storage.
        editor.apply();
    }

    /**
     * mJsonParser has to exist already because it is reset before being replaced; getVersion
     * creates it earlier in the chain.
     */
    private void getServerClock() {
        mJsonParser.reset();
        mJsonParser = new JSONParser();
        mJsonParser.addPair("MethodName", "GetServerTime");
        connector = new Connector(this);
        connector.execute(mJsonParser.getJSON(), GET_SERVER_TIME);
    }

    private void getVersion() {
        mJsonParser = new JSONParser();
        mJsonParser.addPair("MethodName", "GetAppVersion");
        mJsonParser.addPair("DomainGID", mDomain);
        mJsonParser.addPair("Type", "23");
        connector = new Connector(this);
        connector.execute(mJsonParser.getJSON(), CHECK_VERSION);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the auto-login path in onCreate sets the form to GONE, so coming back from
        // HomeActivity shows it again.
        if (mConstraintLayout.getVisibility() == View.GONE) {
            mConstraintLayout.setVisibility(View.VISIBLE);
        }
        // Reloading picks up preferences changed while this screen was in the background and
        // refills the fields when a user is saved.
        loadData();
    }
}
