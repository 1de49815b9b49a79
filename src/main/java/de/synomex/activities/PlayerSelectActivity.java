package de.synomex.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import de.synomex.R;

/**
 * Player Select Activity - Shows dialogs for selecting an external video player
 * to use instead of the internal player
 *
 */
public class PlayerSelectActivity extends AppCompatActivity {

    private RadioButton mInternalRadio, mVLCRadio, mMXRadio;
    private RadioGroup mRadioGroup;

    // SharedPreferences and chosen video player
    private SharedPreferences mPreferences;
    private String mPlayer;

    public static final String INTERNAL_PLAYER = "internal";
    public static final String VLC_PLAYER = "vlc";
    public static final String MX_PLAYER = "mx";
    /**
     * The same key names the stored preference and the result extra returned to the caller.
     */
    public static final String SELECT_PLAYER_KEY = "SELECTEDPLAYER.SYNOMEX.ORG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player_select);

        setFinishOnTouchOutside(false);

        // The choice is stored privately in the app's main preferences file.
        mPreferences = getSharedPreferences(MainActivity.PREF_KEY, Context.MODE_PRIVATE);

        // With nothing stored yet, the internal player is the default.
        mPlayer = mPreferences.getString(SELECT_PLAYER_KEY, INTERNAL_PLAYER);

        mRadioGroup = findViewById(R.id.radioGroup);
        mInternalRadio = findViewById(R.id.internalPlayer);
        mVLCRadio = findViewById(R.id.vlcPlayer);
        mMXRadio = findViewById(R.id.mxPlayer);

        // An uninstalled player gets a disabled radio, and a stored choice of it falls back to
        // internal. This keeps a disabled option from being checked.
        if (!isPackageInstalled("org.videolan.vlc", getPackageManager())) {

            mVLCRadio.setEnabled(false);
            String text = getString(R.string.vlcPlayer).concat(getString(R.string.installPlayer));
            mVLCRadio.setText(text);
            if (mPlayer.equals(VLC_PLAYER)) {
                mPlayer = INTERNAL_PLAYER;
            }
        }

        // MX counts as installed if either of its two packages is present.
        if (!isPackageInstalled("com.mxtech.videoplayer.pro", getPackageManager())
                && !isPackageInstalled("com.mxtech.videoplayer.ad", getPackageManager())) {

            String text = getString(R.string.mxPlayer) + getString(R.string.installPlayer);
            mMXRadio.setText(text);
            mMXRadio.setEnabled(false);
            if (mPlayer.equals(MX_PLAYER)) {
                mPlayer = INTERNAL_PLAYER;
            }
        }

        // Select the right radio based on the chosen video player
        switch (mPlayer) {

            // A stored value matching none of the cases leaves no radio checked. apply then writes
            // that value back unchanged.
            case INTERNAL_PLAYER:
                mRadioGroup.check(R.id.internalPlayer);
                break;

            case VLC_PLAYER:
                mRadioGroup.check(R.id.vlcPlayer);
                break;

            case MX_PLAYER:
                mRadioGroup.check(R.id.mxPlayer);
                break;
        }
    }

    /**
     * Checks if a package on the given PackageManager exists
     *
     * @param targetPackage Name of the package to test
     * @param pm            Packagemanager for testing package availabilty
     * @return true if the package exists
     */
    private boolean isPackageInstalled(String targetPackage, PackageManager pm) {

        try {
            // Flags 0 request no extra details; only the lookup's success matters. A missing
            // package throws NameNotFoundException.
            pm.getPackageInfo(targetPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {

            return false;
        }
        return true;
    }

    /**
     * Handles the radiobutton selection for this activity
     *
     * @param view Button view that has been selected
     */
    public void onRadioSelect(View view) {

        // Clicks from any other view leave the current choice unchanged.
        switch (view.getId()) {
            case R.id.internalPlayer:
                mPlayer = INTERNAL_PLAYER;
                break;
            case R.id.vlcPlayer:
                mPlayer = VLC_PLAYER;
                break;
            case R.id.mxPlayer:
                mPlayer = MX_PLAYER;
                break;
        }
    }

    /**
     * The apply method applies the changes and stores the shared preferences
     *
     * @param view View that has called this method
     */
    public void apply(View view) {

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(SELECT_PLAYER_KEY, mPlayer);
        // apply() writes asynchronously. The choice is also returned in the result, so the caller
        // need not read the preferences.
        editor.apply();

        Intent resultIntent = new Intent();
        resultIntent.putExtra(SELECT_PLAYER_KEY, mPlayer);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
