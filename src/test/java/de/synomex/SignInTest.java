/*
 * Covers the sign-in screen and the register and reset-password screen behind it. signIn and
 * launch give a HomeActivity or a MainActivity. register opens RegisterActivity from MainActivity
 * through either the register button or the forgot-password link. submit fills in the email, ticks
 * the accept box and returns the message the screen starts. The expected outcomes rest on the
 * accounts in the data: ben has a plan, anna has none, and dora is not yet registered.
 */
package de.synomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.synomex.activities.HomeActivity;
import de.synomex.activities.MainActivity;
import de.synomex.activities.RegisterActivity;
import de.synomex.fragments.HomeFragment;
import de.synomex.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * dataFiles is not overridden, so these tests run on AppTest's default data.
 */
public class SignInTest extends AppTest {

    @Test
    public void signInLoadsHomeWithThePlan() {
        HomeActivity home = signIn("ben@example.com", "secret2");
        // Ben has a plan, so HomeFragment is shown and the movie button takes focus.
        waitFor(() -> shown(home) instanceof HomeFragment);
        assertTrue(home.findViewById(R.id.movieButton).isFocusable());
    }

    @Test
    public void userWithoutPlanLandsOnSettingsWithTheExpiredNotice() {
        HomeActivity home = signIn("anna@example.com", "secret1");
        waitFor(() -> shown(home) instanceof SettingsFragment);
        // Anna has no plan: the expired notice is visible, the name line reads "Name: Anna" and
        // the movie button cannot take focus.
        assertEquals(View.VISIBLE, home.findViewById(R.id.textViewPE).getVisibility());
        assertEquals("Name: Anna", text(home, R.id.nameText));
        assertFalse(home.findViewById(R.id.movieButton).isFocusable());
    }

    @Test
    public void wrongPasswordShowsItsMessage() {
        MainActivity main = launch();
        logIn(main, "ben@example.com", "nope");
        assertEquals(main.getString(R.string.passWrong), messageOf(nextStarted(main)));
    }

    @Test
    public void emptyFieldsDoNothing() throws Exception {
        MainActivity main = launch();
        // An empty password counts as an empty field, so no request is made.
        logIn(main, "ben@example.com", "");
        // The sleep and a trivially true waitFor give any late reply time to arrive before the
        // test checks that nothing started and the overlay stayed hidden.
        Thread.sleep(300);
        waitFor(() -> true);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.GONE, main.findViewById(R.id.overLay).getVisibility());
    }

    @Test
    public void rememberMeSignsInByItselfOnTheNextStart() {
        // Built directly instead of through launch() so the controller is kept and the first
        // activity can be destroyed before the second start.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ((CheckBox) first.get().findViewById(R.id.rememberMeBox)).setChecked(true);
        logIn(first.get(), "ben@example.com", "secret2");
        // Takes the HomeActivity intent that the sign-in started.
        nextStarted(first.get());
        first.pause().stop().destroy();

        MainActivity second = launch();
        // With remember-me ticked, the second MainActivity starts HomeActivity by itself, with
        // ben's email in the intent.
        Intent intent = nextStarted(second);
        assertEquals("ben@example.com", intent.getStringExtra(MainActivity.EMAIL_KEY));
        // That intent alone is enough to reach HomeFragment.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        waitFor(() -> shown(home) instanceof HomeFragment);
    }

    @Test
    public void homeWithoutTokenOrPasswordAsksToSignInAgain() {
        // Built with no extras at all, neither a token nor a password, so passWrongHome is shown.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(home.getString(R.string.passWrongHome), messageOf(nextStarted(home)));
    }

    /**
     * forgot picks the forgotPassword link, otherwise the register button; both lead to
     * RegisterActivity.
     */
    private RegisterActivity register(boolean forgot) {
        MainActivity main = launch();
        main.findViewById(forgot ? R.id.forgotPassword : R.id.registerButton).performClick();
        return open(main, RegisterActivity.class);
    }

    private String submit(RegisterActivity register, String email) {
        ((EditText) register.findViewById(R.id.email_entry)).setText(email);
        ((CheckBox) register.findViewById(R.id.acceptBox)).setChecked(true);
        register.findViewById(R.id.registerButton).performClick();
        return messageOf(nextStarted(register));
    }

    @Test
    public void registerSendsThePasswordAndRefusesATakenEmail() throws Exception {
        RegisterActivity register = register(false);
        assertFalse(register.findViewById(R.id.registerButton).isEnabled());
        assertEquals(register.getString(R.string.regSuccessEmail), submit(register, "dora@example.com"));
        // A second registration with the same email, on a new screen, is refused with
        // regErrorEmail, which shows the first one was stored.
        assertEquals(register.getString(R.string.regErrorEmail), submit(register(false), "dora@example.com"));
    }

    @Test
    public void registerShowsTheRulesFromAbout() {
        RegisterActivity register = register(false);
        register.findViewById(R.id.showAGBText).performClick();
        // The rules text arrives after the click, so the wait needs mainText to exist and to begin
        // with the first rule.
        waitFor(() -> register.findViewById(R.id.mainText) != null
                && ((TextView) register.findViewById(R.id.mainText)).getText().toString().startsWith("1. One account"));
        assertEquals(register.getString(R.string.rules), text(register, R.id.titleInfo));
    }

    @Test
    public void forgotPasswordResetsIt() throws Exception {
        RegisterActivity register = register(true);
        // When opened through forgot password, the same screen labels its button
        // resetPasswordButton.
        assertEquals(register.getString(R.string.resetPasswordButton), text(register, R.id.registerButton));
        assertEquals(register.getString(R.string.resetSuccessEmail), submit(register, "ben@example.com"));
        // After the reset the old password no longer signs in: a direct Login call returns
        // ErrorCode "-1".
        assertEquals("-1", call("{\"MethodName\":\"Login\",\"UserName\":\"ben@example.com\",\"Password\":\"secret2\"}")
                .getString("ErrorCode"));
    }
}
