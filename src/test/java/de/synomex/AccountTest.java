/*
 * Drives the account screens end to end against the test web service, starting each test from a
 * signed-in home screen. Screens the app starts are opened from the intents it sends. Their
 * results are handed back to home by hand, as the framework would. Server-side effects are checked
 * with direct requests.
 */
package de.synomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import de.synomex.activities.BuyPlanActivity;
import de.synomex.activities.ChargeActivity;
import de.synomex.activities.HomeActivity;
import de.synomex.activities.MainActivity;
import de.synomex.activities.PlayerSelectActivity;
import de.synomex.fragments.HomeFragment;
import de.synomex.fragments.PlanFragment;
import de.synomex.fragments.SettingsFragment;
import de.synomex.fragments.ShowInfoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Settings, player choice, about and rules, plans, charging, buying, logging out. */
public class AccountTest extends AppTest {

    /**
     * Opens the settings tab through the account nav button and waits until its fragment is on
     * screen.
     */
    private static HomeActivity settings(HomeActivity home) {
        home.findViewById(R.id.accountButton).performClick();
        showing(home, SettingsFragment.class);
        return home;
    }

    @Test
    public void settingsShowTheNameAndATickingClock() throws Exception {
        HomeActivity home = settings(home());
        assertEquals("Name: Ben", text(home, R.id.nameText));
        String time = text(home, R.id.settingsDate);
        // A real sleep is needed because the clock shows wall time, and idling the paused looper
        // for a second then lets its scheduled update run.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(time, text(home, R.id.settingsDate));
    }

    @Test
    public void playerChoiceIsKeptAndUsedForTheNextPlay() {
        // With only this package installed, the vlcPlayer choice must be disabled and the mxPlayer
        // one enabled.
        PlayTest.install("com.mxtech.videoplayer.ad");
        HomeActivity home = settings(home());
        home.findViewById(R.id.playerSelect).performClick();
        Intent request = nextStarted(home);
        PlayerSelectActivity select = Robolectric.buildActivity(PlayerSelectActivity.class, request).setup().get();
        assertFalse(select.findViewById(R.id.vlcPlayer).isEnabled());
        assertTrue(select.findViewById(R.id.mxPlayer).isEnabled());
        select.findViewById(R.id.mxPlayer).performClick();
        select.findViewById(R.id.applyButton).performClick();
        assertEquals("mx", RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_KEY, Context.MODE_PRIVATE)
                .getString(PlayerSelectActivity.SELECT_PLAYER_KEY, null));
        // Delivers the selection result to home by hand, as the framework would, before going back
        // to play.
        shadowOf(home).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        home.findViewById(R.id.homeButton).performClick();
        showing(home, HomeFragment.class);
        home.findViewById(R.id.homeTV1).performClick();
        // The next play is expected to be sent to the package chosen above.
        assertEquals("com.mxtech.videoplayer.ad", nextStarted(home).getPackage());
    }

    @Test
    public void aboutAndRulesComeFromTheServer() {
        HomeActivity home = settings(home());
        home.findViewById(R.id.aboutUs).performClick();
        showing(home, ShowInfoFragment.class);
        // The text arrives from the server asynchronously, so the test polls instead of asserting
        // at once.
        waitFor(() -> text(home, R.id.titleInfo).equals("About Synomex"));
        assertTrue(text(home, R.id.mainText).startsWith("Synomex brings"));
        assertEquals("Software Version: 1.0.0", text(home, R.id.versionText));
        waitFor(() -> ((ImageView) home.findViewById(R.id.logoBig)).getDrawable() != null);

        home.onBackPressed();
        showing(home, SettingsFragment.class);
        // With the server stopped, the rules request fails and the fragment is expected to show
        // the error title.
        server.stop();
        home.findViewById(R.id.agb).performClick();
        // Both conditions are needed because the fragment appears before its title is filled from
        // the failed reply.
        waitFor(() -> shown(home) instanceof ShowInfoFragment && text(home, R.id.titleInfo).length() > 0);
        assertEquals(home.getString(R.string.errorTitle), text(home, R.id.titleInfo));
    }

    /**
     * Waits until the third offer image is visible and the balance ends in a digit, that is, until
     * both the offers and the account reply have arrived.
     */
    private static PlanFragment plans(HomeActivity home) {
        home.findViewById(R.id.subscribe).performClick();
        PlanFragment plans = showing(home, PlanFragment.class);
        waitFor(() -> home.findViewById(R.id.planImage3).getVisibility() == View.VISIBLE
                && text(home, R.id.balanceText).matches(".*\\d"));
        return plans;
    }

    @Test
    public void plansShowTheOffersThePlanAndTheBalance() {
        HomeActivity home = settings(home());
        plans(home);
        // Only three offers are loaded, so the fourth slot stays invisible.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.planImage4).getVisibility());
        assertEquals("Current plan: Monthly", text(home, R.id.currentPlanText));
        assertTrue(text(home, R.id.expireText).matches("Expires on: \\d{4}-\\d\\d-\\d\\d"));
        assertEquals("Balance: 150", text(home, R.id.balanceText));
        // The second offer is expected to be refused with insufficientBalance, shown through
        // MessageActivity, whose component messageOf checks.
        home.findViewById(R.id.planImage2).performClick();
        assertEquals(home.getString(R.string.insufficientBalance), messageOf(nextStarted(home)));
        home.findViewById(R.id.planImage1).performClick();
        // For this user, accepting the first offer is expected to answer subscribeIsActive.
        BuyPlanActivity buy = open(home, BuyPlanActivity.class);
        buy.findViewById(R.id.planAcceptButton).performClick();
        waitFor(() -> text(buy, R.id.planText).equals(buy.getString(R.string.subscribeIsActive)));
    }

    @Test
    public void buyingAPlanReloadsTheAppWithIt() {
        // A different test user, for whom accepting the first offer succeeds.
        HomeActivity home = signIn("cara@example.com", "secret3");
        showing(home, SettingsFragment.class);
        plans(home);
        home.findViewById(R.id.planImage1).performClick();
        Intent request = nextStarted(home);
        BuyPlanActivity buy = Robolectric.buildActivity(BuyPlanActivity.class, request).setup().get();
        buy.findViewById(R.id.planAcceptButton).performClick();
        waitFor(() -> text(buy, R.id.planText).equals(buy.getString(R.string.planBought)));
        // A second accept after planBought closes the screen with RESULT_OK.
        buy.findViewById(R.id.planAcceptButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
        // On RESULT_OK, home reloads and shows the home tab again.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> shown(home) instanceof HomeFragment);
    }

    @Test
    public void buyingTellsWhatWentWrong() {
        signIn("cara@example.com", "secret3");
        // Each case pairs a plan id with the name of the string resource expected for it.
        String[][] cases = {{"2", "insufficientBalance"}, {"99", "chargeError"}};
        for (String[] plan : cases) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BuyPlanActivity.class)
                    .putExtra(MainActivity.ACCESS_TOKEN_KEY, token).putExtra("planID", plan[0]);
            BuyPlanActivity buy = Robolectric.buildActivity(BuyPlanActivity.class, intent).setup().get();
            buy.findViewById(R.id.planAcceptButton).performClick();
            // The resource name is resolved to its id, so the expected text follows the app's own
            // strings.
            int message = buy.getResources().getIdentifier(plan[1], "string", "de.synomex");
            waitFor(() -> text(buy, R.id.planText).equals(buy.getString(message)));
        }
    }

    @Test
    public void chargingAVoucherRaisesTheBalance() {
        HomeActivity home = settings(home());
        plans(home);
        home.findViewById(R.id.addBalanceButton).performClick();
        Intent request = nextStarted(home);
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class, request).setup().get();
        // Charging with an empty code sends nothing, which is why the progress bar stays
        // invisible.
        charge.findViewById(R.id.chargeButton).performClick();
        assertEquals(View.INVISIBLE, charge.findViewById(R.id.chargeProgressBar).getVisibility());

        ((EditText) charge.findViewById(R.id.chargeCodeText)).setText("WRONG");
        charge.findViewById(R.id.chargeButton).performClick();
        waitFor(() -> text(charge, R.id.planText).equals(charge.getString(R.string.chargeCodeWrong)));

        ((EditText) charge.findViewById(R.id.chargeCodeText)).setText("GIFT-50");
        charge.findViewById(R.id.chargeButton).performClick();
        // A valid code finishes the screen and shows a chargeDone toast.
        waitFor(charge::isFinishing);
        assertEquals(charge.getString(R.string.chargeDone), ShadowToast.getTextOfLatestToast());
        // Even RESULT_CANCELED makes home reload the balance, which rises from 150 to 200.
        shadowOf(home).receiveResult(request, Activity.RESULT_CANCELED, null);
        waitFor(() -> text(home, R.id.balanceText).equals("Balance: 200"));
    }

    @Test
    public void logOutEndsTheSession() throws Exception {
        HomeActivity home = settings(home());
        home.findViewById(R.id.logOut).performClick();
        waitFor(home::isFinishing);
        // getBoolean defaults to true here, so reading false proves the auto-login flag was
        // written as false.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_KEY, Context.MODE_PRIVATE)
                .getBoolean(MainActivity.AUTO_LOGIN_KEY, true));
        // The token from signIn is checked directly; a Welcome with it now returns ErrorCode -32.
        assertEquals("-32", call("{\"MethodName\":\"Welcome\",\"TokenID\":\"" + token + "\"}").getString("ErrorCode"));
    }
}
