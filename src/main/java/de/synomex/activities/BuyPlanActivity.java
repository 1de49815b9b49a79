/*
 * Runs a confirmation dialog for buying a sale plan. The access token and plan ID arrive in the
 * intent extras, the accept button sends a BuySalePlan request through a Connector, and
 * onConnectorReturn turns the reply into a message. Both buttons share one click handler. Once
 * isDone or end is set, any button press closes the dialog with RESULT_OK, while a rejection
 * before that closes it with RESULT_CANCELED. sendingData marks the span between prepareSendUI and
 * prepareResultUI, so a back press in that span cancels the request instead of leaving.
 */
package de.synomex.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.synomex.R;
import de.synomex.interfaces.TaskListener;
import de.synomex.network.Connector;
import de.synomex.network.JSONParser;

public class BuyPlanActivity extends AppCompatActivity implements View.OnClickListener, TaskListener {

    private Connector mConnector;
    private JSONParser mJSONParser;

    private String mAccessToken;

    private TextView mMessageTextView;

    private Button mYesButton;

    private Button mNoButton;

    private String mMessage;

    private String mPlanId;

    private ProgressBar mProgressBar;

    /**
     * Set when the server confirms the purchase; from then on onClick only returns RESULT_OK.
     */
    private boolean isDone;

    /**
     * Set only for error code -41; like isDone it ends the dialog, but it shows the
     * subscribeIsActive text instead of the success text.
     */
    private boolean end;

    /**
     * True while a request is outstanding; onBackPressed reads it to choose between cancelling and
     * leaving.
     */
    private boolean sendingData;

    public BuyPlanActivity() {
        mAccessToken = "";
        mPlanId = "";
        mMessage = "";
        isDone = false;
        end = false;
        sendingData = false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        //removes topbar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above has to run before setContentView, because window features can
        // no longer be requested once content is added.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_plan);
        //prevents from finishing activity by touching outside it
        setFinishOnTouchOutside(false);
        //reads data passed on intent
        final Bundle b = getIntent().getExtras();
        if (null != b) {
            mAccessToken = b.getString(MainActivity.ACCESS_TOKEN_KEY, "");
            mPlanId = b.getString(HomeActivity.PLAN_ID, "");
        }
        mJSONParser = new JSONParser();

        mYesButton = findViewById(R.id.planAcceptButton);
        // The tags let onClick tell the two buttons apart, since both use this activity as
        // listener.
        mYesButton.setTag("yes");
        mYesButton.setOnClickListener(this);

        mNoButton = findViewById(R.id.planRejectButton);
        mNoButton.setTag("no");
        mNoButton.setOnClickListener(this);

        mMessageTextView = findViewById(R.id.planText);

        mProgressBar = findViewById(R.id.planProgressBar);
    }

    @Override
    public void onClick(final View v) {
        if (!isDone && !end) {
            if(v.getTag().equals("no")) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                prepareSendUI();
                mConnector = new Connector(this);
                // After a failed attempt the accept button works again, so the reused parser is
                // reset before each new request is built.
                mJSONParser.reset();
                mJSONParser.addPair("MethodName", "BuySalePlan");
                mJSONParser.addPair("TokenID", mAccessToken);
                mJSONParser.addPair("SalePlanID", mPlanId);
                mConnector.execute(mJSONParser.getJSON());
            }
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onConnectorReturn(final String result) {
        // Dropped first, so a later back press has nothing to cancel.
        mConnector = null;
        mJSONParser.reset();
        // Codes not matched below fall to the generic planBuyError text; only -41 also sets end,
        // so other failures leave both buttons for another try.
        if (mJSONParser.unpack(result, JSONParser.CHECK)) {
            isDone = true;
        } else if(mJSONParser.getError().equals("-28")) {
            mMessage = getString(R.string.insufficientBalance);
        } else if (mJSONParser.getError().equals("-16")) {
            mMessage = getString(R.string.chargeError);
        } else if (mJSONParser.getError().equals("-41")) {
            mMessage = getString(R.string.subscribeIsActive);
            end = true;
        } else {
            mMessage = getString(R.string.planBuyError);
        }

        prepareResultUI();
    }

    @Override
    public void onConnectorReturn(final String result, final String tag) { }

    private void prepareSendUI() {
        sendingData = true;
        mNoButton.setEnabled(false);
        mYesButton.setEnabled(false);
        mYesButton.requestFocus();
        mYesButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes every key except BACK, so the focused button ignores presses while the
                // back key still reaches onBackPressed.
                return keyCode != KeyEvent.KEYCODE_BACK;
            }
        });
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void prepareResultUI() {
        sendingData = false;
        mProgressBar.setVisibility(View.INVISIBLE);
        mNoButton.setEnabled(true);
        mYesButton.setEnabled(true);
        mYesButton.setOnKeyListener(null);
        // On a final outcome the reject button is hidden and accept becomes a done button, which
        // onClick maps to RESULT_OK.
        if (isDone) {
            mNoButton.setVisibility(View.INVISIBLE);
            mYesButton.setText(getString(R.string.done_button));
            mMessageTextView.setText(getString(R.string.planBought));
        } else if (end) {
            mNoButton.setVisibility(View.INVISIBLE);
            mYesButton.setText(getString(R.string.done_button));
            mMessageTextView.setText(mMessage);
        } else {
            mMessageTextView.setText(mMessage);
        }

        mMessage = "";
    }

    @Override
    public void onBackPressed() {
        if (mConnector != null) {
            mConnector.cancel(true);
            mConnector = null;
        }
        // A back press during a request keeps the dialog open with the cancelled text and
        // re-enabled buttons; otherwise the default handling closes it without a result set, which
        // reports RESULT_CANCELED.
        if (sendingData) {
            mMessage = getString(R.string.chargingCancelled);
            prepareResultUI();
        } else {
            super.onBackPressed();
        }
    }
}
