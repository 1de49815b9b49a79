/*
 * Shows a dialog whose text and boolean flags come from the caller's intent extras. The flags
 * decide the button labels, whether the exit button is set up, and which result code the caller
 * receives in onActivityResult. When the exit button is wired, it always reports RESULT_CANCELED;
 * the OK button reports RESULT_OK for notify, home, player and search dialogs.
 */
package de.synomex.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.synomex.R;

/**
 * Message Activity - Shows dialogs for notifications, errors and messages
 *
 */
public class MessageActivity extends AppCompatActivity {

    private Button okButton, exitButton;
    private TextView textView;

    private boolean isHome;
    private boolean isRetry;
    private boolean isSearch;
    private boolean isPlayer;
    private boolean isSignIn;
    private boolean justNotify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window feature must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message);

        // This stays empty when the intent carries no extras.
        String alertText = "";

        // Get passed data from the calling activity
        Bundle extras = getIntent().getExtras();

        // And use it
        if (extras != null) {
            alertText = extras.getString(MainActivity.MESSAGE_KEY);
            isHome = extras.getBoolean("home", false);
            isRetry = extras.getBoolean("retry", false);
            isSearch = extras.getBoolean("search", false);
            isPlayer = extras.getBoolean("player", false);
            isSignIn = extras.getBoolean("signin", false);
            justNotify = extras.getBoolean("justNotify", false);
        }

        textView = findViewById(R.id.alertText);
        okButton = findViewById(R.id.okButton);
        exitButton = findViewById(R.id.exitButton);

        // The notify case takes precedence over the home and player flags. For example, with
        // justNotify and retry both set, the buttons read install and cancel, and retry only
        // matters later in the OK handler.
        if (justNotify) {

            okButton.setText(getString(R.string.installButton));
            exitButton.setVisibility(View.VISIBLE);
            exitButton.setText(getString(R.string.cancelButton));

            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        } else if (isHome || isPlayer) {

            // Without retry, only the OK label changes to log out, and the exit button is left as
            // the layout defines it.
            if (isRetry) {
                exitButton.setVisibility(View.VISIBLE);
                // Only the player dialog relabels the exit button; the home dialog keeps the
                // layout's label.
                if (isPlayer) {
                    exitButton.setText(getString(R.string.exitButton));
                }

                exitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });

                // When both retry and signin are set, the sign-in label wins over try again.
                if (isSignIn) {
                    okButton.setText(getString(R.string.signIn));
                } else {
                    okButton.setText(getString(R.string.tryAgain));
                }
            } else {
                okButton.setText(getString(R.string.logOut));
            }
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Notification, home or player messages always report OK
                if (justNotify || isHome || isPlayer) {
                    if (isRetry) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                } else if (isSearch) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // No result is set here, so the caller sees RESULT_CANCELED.
                    finish();
                }
            }
        });

        // Touches outside the dialog are ignored, so it closes only through its buttons or the
        // back key.
        setFinishOnTouchOutside(false);

        // Set the alert text
        textView.setText(alertText);
    }
}
