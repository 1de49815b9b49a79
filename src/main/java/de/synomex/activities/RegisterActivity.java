/*
 * Collects an email address and sends either a registration request or a password-reset request,
 * chosen by the "isChange" extra, through Connector. Connector reports back through
 * onConnectorReturn. The same JSONParser instance builds the request and later unpacks the reply.
 * Every outcome is shown in MessageActivity, and this activity finishes after that screen returns
 * only if the request succeeded. A terms panel can be opened as a fragment in a frame and is
 * closed again by the back key.
 */
package de.synomex.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.synomex.R;
import de.synomex.fragments.ShowInfoFragment;
import de.synomex.interfaces.TaskListener;
import de.synomex.network.Connector;
import de.synomex.network.JSONParser;

public class RegisterActivity extends AppCompatActivity implements TaskListener {

    private EditText email;
    private CheckBox accept;
    private Button register;
    private ProgressBar mProgressBar;
    private View mOverlay;

    private FrameLayout mAGBFrag;
    private FragmentManager mFragmentManager;
    private Fragment mFragment;

    private ImageView logo;

    private String mDomain;
    private Connector connector;
    private JSONParser mJsonParser;

    private Bundle mBundle;

    boolean isComplete = false;
    boolean isChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Extras may be absent, for example when the activity is started without any; mDomain then
        // stays null.
        mBundle = getIntent().getExtras();
        if (mBundle != null)
            mDomain = mBundle.getString(MainActivity.DOMAIN_KEY,"");

        // Without extras this is false, which selects registration mode.
        isChange = mBundle != null && mBundle.getBoolean("isChange", false);

        email = findViewById(R.id.email_entry);
        accept = findViewById(R.id.acceptBox);
        register = findViewById(R.id.registerButton);
        mProgressBar = findViewById(R.id.progressBarReg);
        mOverlay = findViewById(R.id.overLayReg);
        logo = findViewById(R.id.imageView8);

        mAGBFrag = findViewById(R.id.agbFrag);

        TextView showAGB = findViewById(R.id.showAGBText);
        // Shows the terms link in the accent colour while it has focus and in white otherwise, so
        // the focused state of the link is visible.
        showAGB.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.colorAccent));
                }
                else
                {
                    ((TextView) v).setTextColor(Color.parseColor("#ffffff"));
                }
            }
        });

        mFragmentManager = getSupportFragmentManager();

        // Only the wording and logo change here; the request method itself is chosen from the same
        // flag in register.
        if (isChange)
        {
            accept.setText(getString(R.string.confirmChange));
            register.setText(getString(R.string.resetPasswordButton));
            logo.setImageResource(R.drawable.ic_user);
        }

        // Sets the button's starting state from the checkbox; the listener below keeps the two in
        // step afterwards.
        if (accept.isChecked())
        {
            register.setEnabled(true);
        }
        else
        {
            register.setEnabled(false);
        }

        accept.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    register.setEnabled(true);
                }
                else
                {
                    register.setEnabled(false);
                }
            }
        });
    }

    /**
     * Click handler for the register button. It disables the button first so repeated taps cannot
     * start a second request. If the email is empty, it re-enables the button without sending
     * anything. The parser is kept in a field because onConnectorReturn unpacks the reply with it.
     */
    public void register(View v)
    {
        register.setEnabled(false);
        mJsonParser = new JSONParser();
        if (isChange)
            mJsonParser.addPair("MethodName", "ForgetPassword");
        else
            mJsonParser.addPair("MethodName", "RegisterUser");

        if (email.getText().length() > 0)
        {
            mJsonParser.addPair("Identifier",email.getText().toString());
            mJsonParser.addPair("Domain", mDomain);
            mJsonParser.addPair("UserGroupID", mDomain);
            // The overlay takes focus so the form controls underneath stay out of reach while the
            // request runs.
            mOverlay.setVisibility(View.VISIBLE);
            mOverlay.requestFocus();
            mProgressBar.setVisibility(View.VISIBLE);

            connector = new Connector(this);
            connector.execute(mJsonParser.getJSON());
        }
        else
        {
            register.setEnabled(true);
        }
    }

    /**
     * Hides the progress UI and opens MessageActivity for both success and failure. isComplete
     * records whether the request succeeded, which decides in onActivityResult whether this screen
     * closes.
     */
    @Override
    public void onConnectorReturn(String result)
    {
        String msg;

        if (isChange)
            msg = getString(R.string.resetSuccessEmail);
        else
            msg = getString(R.string.regSuccessEmail);

        mProgressBar.setVisibility(View.GONE);
        mOverlay.setVisibility(View.GONE);

        Intent intent = new Intent(this,MessageActivity.class);
        Bundle b = new Bundle();
        b.putBoolean("home",false);
        if (mJsonParser.unpack(result, JSONParser.REGISTER)) {
            b.putString(MainActivity.MESSAGE_KEY, msg);
            isComplete = true;
        }
        else {
            String error = mJsonParser.getError();
            // Error code "-11" gets an email-specific message; every other error code gets the
            // generic registration error.
            if (error.equals("-11")) {
                b.putString(MainActivity.MESSAGE_KEY, getString(R.string.regErrorEmail));
                isComplete = false;
            } else {
                b.putString(MainActivity.MESSAGE_KEY, getString(R.string.regError));
                isComplete = false;
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(b);
        startActivityForResult(intent, 7);

        // Re-enabled so that a failed attempt can be retried once the message screen returns.
        register.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Neither the request code nor the result code is checked; only a successful request
        // closes the form, and after a failure the user returns to it.
        if (isComplete) {
            finish();
        }
    }

    /**
     * The body is empty, so a tagged result is ignored here.
     */
    @Override
    public void onConnectorReturn(String result, String tag)
    {
    }

    /**
     * Passes INFO_FRAG as false and nests this activity's extras under APP_BUNDLE_KEY. The "agb"
     * tag is what onBackPressed looks for, and the back-stack entry is what hideAGB pops.
     */
    public void showAGB(View v)
    {
        mFragment = new ShowInfoFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(HomeActivity.INFO_FRAG,false);
        bundle.putBundle(MainActivity.APP_BUNDLE_KEY,mBundle);
        mFragment.setArguments(bundle);

        mFragmentManager.beginTransaction().replace(R.id.agbFrag,mFragment,"agb").addToBackStack("agb").commit();
        mAGBFrag.setVisibility(View.VISIBLE);
    }

    private void hideAGB()
    {
        mFragmentManager.popBackStack();
        mAGBFrag.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // While the terms fragment is present, back closes it instead of leaving the activity.
        Fragment f = mFragmentManager.findFragmentByTag("agb");
        if (f != null)
        {
            hideAGB();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
