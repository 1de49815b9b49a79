/*
 * Exercises what happens when a session stops being valid: a token logged out on the server, a
 * plan whose end has passed by the server's clock, a refused plan request, a session open on
 * another device, and TokenService's repeated checks. Raw web-service calls through call
 * invalidate the token or open a competing session before the app acts. Each message the app
 * starts is then answered with receiveResult to drive the next step.
 */
package de.synomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import de.synomex.activities.HomeActivity;
import de.synomex.activities.MainActivity;
import de.synomex.activities.TokenService;
import de.synomex.fragments.HomeFragment;
import de.synomex.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Token checks, expired plans, a session held by another device, and TokenService. */
public class SessionTest extends AppTest {

    @Test
    public void anUnknownTokenAsksToSignInAgain() throws Exception {
        HomeActivity home = home();
        // Logging the token out on the server makes it unknown; the pause and resume that follow
        // lead HomeActivity to notice this.
        call("{\"MethodName\":\"LogOut\",\"TokenID\":\"" + token + "\"}");
        homeController.pause().resume();
        Intent expired = nextStarted(home);
        assertEquals(home.getString(R.string.tokenExpired), messageOf(expired));
        // The message carries signin=true, so accepting it signs in again instead of only closing.
        assertTrue(expired.getBooleanExtra("signin", false));

        shadowOf(home).receiveResult(expired, Activity.RESULT_OK, null);
        // The loading overlay must first appear and then vanish, marking a full new sign-in before
        // HomeFragment is shown.
        waitFor(() -> home.findViewById(R.id.loadingContainer).getVisibility() == View.VISIBLE);
        waitFor(() -> home.findViewById(R.id.loadingContainer).getVisibility() == View.GONE);
        showing(home, HomeFragment.class);
    }

    @Test
    public void aPlanThatRanOutLeavesOnlySettings() {
        // Fay's plan has ended, so only settings is reachable: the expired notice shows and the tv
        // button cannot take focus.
        HomeActivity home = signIn("fay@example.com", "secret6");
        showing(home, SettingsFragment.class);
        assertEquals(View.VISIBLE, home.findViewById(R.id.textViewPE).getVisibility());
        assertFalse(home.findViewById(R.id.tvButton).isFocusable());
    }

    @Test
    public void theServerClockDecidesWhetherThePlanRanOut() {
        // PLAN_EXP is an hour ahead of the device clock, and the expected expiry follows only if
        // server time is taken as device time plus DELTA_TIME: now + 2 h is later than now + 1 h.
        long inAnHour = System.currentTimeMillis() + 3600_000;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(MainActivity.ACCESS_TOKEN_KEY, "t").putExtra(MainActivity.EMAIL_KEY, "ben@example.com")
                .putExtra(MainActivity.PLAN_EXP, inAnHour).putExtra(MainActivity.DELTA_TIME, 2 * 3600_000L);
        HomeActivity late = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        showing(late, SettingsFragment.class);
        assertEquals(View.VISIBLE, late.findViewById(R.id.textViewPE).getVisibility());
    }

    @Test
    public void aRefusedPlanRequestOffersARetry() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(MainActivity.ACCESS_TOKEN_KEY, "stale").putExtra(MainActivity.EMAIL_KEY, "ben@example.com")
                .putExtra(MainActivity.PASSWORD_KEY, "secret2").putExtra(MainActivity.PLAN_EXP, System.currentTimeMillis() + 3600_000);
        // The token "stale" gets the plan request refused, so connectionError is shown; accepting
        // it retries, and with the password extra present the retry reaches HomeFragment.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        Intent retry = nextStarted(home);
        assertEquals(home.getString(R.string.connectionError), messageOf(retry));
        shadowOf(home).receiveResult(retry, Activity.RESULT_OK, null);
        showing(home, HomeFragment.class);
    }

    @Test
    public void aSessionOnAnotherDeviceIsTakenOverOnRetry() throws Exception {
        // A Login from "other box" first claims the session, so signing in here meets
        // sessionActiveMessage; accepting it takes the session over, and HomeActivity starts.
        call("{\"MethodName\":\"Login\",\"UserName\":\"ben@example.com\",\"Password\":\"secret2\",\"DeviceIdentifier\":\"other box\"}");
        MainActivity main = launch();
        logIn(main, "ben@example.com", "secret2");
        Intent active = nextStarted(main);
        assertEquals(main.getString(R.string.sessionActiveMessage), messageOf(active));
        shadowOf(main).receiveResult(active, Activity.RESULT_OK, null);
        assertEquals(HomeActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void tokenServiceChecksTheTokenUntilToldToStop() throws Exception {
        // home() signs in, so the token is valid when the service checks it.
        home();
        // msg 1 asks the service to keep checking the token and msg 0 asks it to stop.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), TokenService.class)
                .putExtra("msg", 1).putExtra("domain", "d").putExtra("access", token);
        ServiceController<TokenService> service = Robolectric.buildService(TokenService.class, start).create().startCommand(0, 1);
        // Once pending work settles, a valid token leaves the service running.
        settle();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // withIntent swaps in a copy of the intent with msg 0; the second startCommand uses
        // startId 2, and the service stops itself.
        service.withIntent(new Intent(start).putExtra("msg", 0)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        call("{\"MethodName\":\"LogOut\",\"TokenID\":\"" + token + "\"}");
        // With the token logged out, a fresh service started with msg 1 stops itself without ever
        // receiving msg 0.
        ServiceController<TokenService> expired = Robolectric.buildService(TokenService.class, start).create().startCommand(0, 1);
        waitFor(() -> shadowOf(expired.get()).isStoppedBySelf());
    }
}
