/*
 * Starts MessageActivity with a message text and a set of boolean flag extras, then checks which
 * labels the ok and exit buttons carry and which result code a click leaves. The message helper
 * builds and sets up the activity, button reads a label, and resultOf clicks a button, requires
 * the activity to be finishing and reads the result code from its shadow.
 */
package de.synomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import de.synomex.activities.MainActivity;
import de.synomex.activities.MessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What each kind of message offers and what it reports back. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    private static MessageActivity message(String... flags) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)
                .putExtra(MainActivity.MESSAGE_KEY, "text");
        // Each flag name goes in as an extra set to true; flags not named are simply absent from
        // the intent.
        for (String flag : flags) {
            intent.putExtra(flag, true);
        }
        return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
    }

    private static String button(Activity activity, int id) {
        return ((android.widget.Button) activity.findViewById(id)).getText().toString();
    }

    private static int resultOf(MessageActivity message, int button) {
        message.findViewById(button).performClick();
        // Checked before the result is read, so a click that leaves the activity open fails here
        // rather than yielding a stale code.
        assertTrue(message.isFinishing());
        return shadowOf(message).getResultCode();
    }

    @Test
    public void eachKindHasItsButtonsAndResult() {
        // With no flags the exit button is gone, and ok cancels.
        MessageActivity plain = message();
        assertEquals("text", ((android.widget.TextView) plain.findViewById(R.id.alertText)).getText().toString());
        assertEquals(View.GONE, plain.findViewById(R.id.exitButton).getVisibility());
        assertEquals(Activity.RESULT_CANCELED, resultOf(plain, R.id.okButton));

        // justNotify with home turns the buttons into install and cancel, and cancel reports
        // RESULT_CANCELED.
        MessageActivity notice = message("justNotify", "home");
        assertEquals(notice.getString(R.string.installButton), button(notice, R.id.okButton));
        assertEquals(notice.getString(R.string.cancelButton), button(notice, R.id.exitButton));
        assertEquals(Activity.RESULT_CANCELED, resultOf(notice, R.id.exitButton));

        // Adding signin and retry to home changes the ok label to sign in, whereas home alone
        // below gives log out; both confirm with RESULT_OK.
        MessageActivity signIn = message("home", "retry", "signin");
        assertEquals(signIn.getString(R.string.signIn), button(signIn, R.id.okButton));
        assertEquals(Activity.RESULT_OK, resultOf(signIn, R.id.okButton));

        // A player message with retry offers try again and exit, and exit cancels.
        MessageActivity player = message("player", "retry");
        assertEquals(player.getString(R.string.tryAgain), button(player, R.id.okButton));
        assertEquals(player.getString(R.string.exitButton), button(player, R.id.exitButton));
        assertEquals(Activity.RESULT_CANCELED, resultOf(player, R.id.exitButton));

        MessageActivity home = message("home");
        assertEquals(home.getString(R.string.logOut), button(home, R.id.okButton));
        assertEquals(Activity.RESULT_OK, resultOf(home, R.id.okButton));

        assertEquals(Activity.RESULT_OK, resultOf(message("search"), R.id.okButton));
    }
}
