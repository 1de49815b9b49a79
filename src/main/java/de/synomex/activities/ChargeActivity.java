/*
 * Lets the user redeem a charge code. The access token arrives in the intent extras, the redeem
 * button sends a Charge request with the typed code through a Connector, and onConnectorReturn
 * either closes the screen with a toast or shows an error text. prepareSendUI and prepareResultUI
 * bracket each request. The sendingData flag they set tells onBackPressed whether to cancel the
 * request or leave the screen.
 */
package de.synomex.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.synomex.R;
import de.synomex.interfaces.TaskListener;
import de.synomex.network.Connector;
import de.synomex.network.JSONParser;

/**
 * The Class ChargeActivity.
 */
public class ChargeActivity extends AppCompatActivity implements View.OnClickListener, TaskListener {

    /** The access token. */
    private String mAccessToken;

    /** The result message. */
    private TextView mResultMessage;

    /** The jsonparser. */
    private JSONParser mJSONParser;

    /** The charge text. */
    private EditText mChargeText;

    /** The redeem button. */
    private Button mRedeemButton;

    /** The progress bar. */
    private ProgressBar mProgressBar;

    /** The exit button. */
    private Button mExitButton;

    /** The connector. */
    private Connector mConnector;

    /** The message. */
    private String mMessage;

    /**
     * True from prepareSendUI until prepareResultUI; only onBackPressed reads it.
     */
    private boolean sendingData;

    /**
     * Instantiates a new charge activity.
     */
    public ChargeActivity() {
        mAccessToken = "";
        mMessage = "";
        sendingData = false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        //removes topbar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);
        //prevents from finishing activity by touching outside it
        setFinishOnTouchOutside(false);

        //reads data passed on intent
        final Bundle b = getIntent().getExtras();
        if (null != b) {
            // Without extras the token stays empty and is still sent as TokenID.
            mAccessToken = b.getString(MainActivity.ACCESS_TOKEN_KEY, "");
        }

        mJSONParser = new JSONParser();
        mResultMessage = findViewById(R.id.planText);
        mChargeText = findViewById(R.id.chargeCodeText);
        mProgressBar = findViewById(R.id.chargeProgressBar);

        mExitButton = findViewById(R.id.chargeExitButton);
        // Closes without setting a result; prepareSendUI disables it while a request runs.
        mExitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        mRedeemButton = findViewById(R.id.chargeButton);
        mRedeemButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        final String code = mChargeText.getText().toString();
        // An empty code sends nothing and gives no feedback.
        if (!code.equals("")) {
            prepareSendUI();
            mJSONParser.reset();
            mJSONParser.addPair("MethodName", "Charge");
            mJSONParser.addPair("TokenID", mAccessToken);
            mJSONParser.addPair("Code", code);

            mConnector = new Connector(this);
            mConnector.execute(mJSONParser.getJSON());
        }
    }

    private void prepareSendUI() {
        sendingData = true;
        mProgressBar.setVisibility(View.VISIBLE);
        // The previous result text is hidden while the new request runs and shown again by
        // prepareResultUI.
        mResultMessage.setVisibility(View.GONE);
        mExitButton.setEnabled(false);
        mRedeemButton.requestFocus();
        mRedeemButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every key except BACK is consumed on the focused redeem button, so the back key
                // still reaches onBackPressed.
                return keyCode != KeyEvent.KEYCODE_BACK;
            }
        });
    }

    private void prepareResultUI() {
        sendingData = false;
        mProgressBar.setVisibility(View.INVISIBLE);
        mResultMessage.setVisibility(View.VISIBLE);
        mResultMessage.setText(mMessage);
        mExitButton.setEnabled(true);
        // Focus moves to the exit button once the result is in.
        mExitButton.requestFocus();
        mRedeemButton.setOnKeyListener(null);

        mMessage = "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConnectorReturn(final String result) {
        // Error codes -27 and -3 both show the wrong-code message; any other failure shows the
        // general charge error.
        if (!mJSONParser.unpack(result, JSONParser.BALANCE)) {
            if (mJSONParser.getError().equals("-27") || mJSONParser.getError().equals("-3")) {
                mMessage = getString(R.string.chargeCodeWrong);
            } else {
                mMessage = getString(R.string.chargeError);
            }
        } else {
            Toast.makeText(this, getString(R.string.chargeDone), Toast.LENGTH_SHORT).show();
            // prepareResultUI below still runs after finish(); on this path mMessage is empty, so
            // the result text is set to an empty string.
            this.finish();
        }

        prepareResultUI();

        // Cleared after the reply, so a later back press has nothing to cancel and, with
        // sendingData false, leaves the screen.
        mConnector = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConnectorReturn(final String result, final String tag) {
    }

    @Override
    public void onBackPressed() {
        if (mConnector != null) {
            mConnector.cancel(true);
            mConnector = null;
        }
        // A back press during a request cancels it and keeps the screen open with the cancelled
        // text instead of closing.
        if (sendingData) {
            mMessage = getString(R.string.chargingCancelled);
            prepareResultUI();
        } else {
            super.onBackPressed();
        }
    }
}
