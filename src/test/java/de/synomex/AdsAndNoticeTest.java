/*
 * Covers two things the home screen does after loading: the retry schedule of the rewarded ad and
 * the start of playback when no ad is ready. It also covers the notice raised when no player is
 * installed. The test reads a private field through the shared reflection helper.
 */
package de.synomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import de.synomex.activities.HomeActivity;
import de.synomex.activities.PlayerActivity;
import de.synomex.fragments.HomeFragment;

import org.junit.Test;

import java.time.Duration;

/** The rewarded ad before playback, and the notice to install a player after loading. */
public class AdsAndNoticeTest extends AppTest {

    /**
     * Reads a private field through reflection; the value is the delay before the next ad load.
     */
    private static long reloadAdDelay(HomeActivity home) {
        return (Long) field(home, "reloadAdDelay");
    }

    @Test
    public void withoutAnAdTheContentPlaysAtOnceAndTheLoadIsRetriedLater() {
        HomeActivity home = home();
        // With no ad available, the first retry is due in 20 s; letting those 20 s pass doubles
        // the delay to 40 s.
        waitFor(() -> reloadAdDelay(home) == 20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> reloadAdDelay(home) == 40000);

        home.findViewById(R.id.homeMovie1).performClick();
        waitFor(() -> home.findViewById(R.id.playImage) != null);
        home.findViewById(R.id.playImage).performClick();
        // Without a loaded ad, play goes straight to PlayerActivity.
        assertEquals(PlayerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noPlayerChosenAndNoMxAsksToInstallIt() {
        // A fresh sign-in with no player installed and none chosen raises the install notice;
        // home() would discard it.
        HomeActivity home = signIn("ben@example.com", "secret2");
        waitFor(() -> shown(home) instanceof HomeFragment);
        Intent notice = nextStarted(home);
        assertEquals(home.getString(R.string.installMXPlayer), messageOf(notice));
        assertTrue(notice.getBooleanExtra("justNotify", false));
        // Accepting the notice is expected to open a store link for the player package.
        shadowOf(home).receiveResult(notice, Activity.RESULT_OK, null);
        assertEquals("amzn://apps/android?p=com.mxtech.videoplayer.ad", nextStarted(home).getDataString());

        PlayTest.install("com.mxtech.videoplayer.pro");
        HomeActivity withMx = signIn("ben@example.com", "secret2");
        waitFor(() -> shown(withMx) instanceof HomeFragment);
        // Once such a package is installed, a new sign-in starts no activity.
        assertNull(shadowOf(withMx).getNextStartedActivity());
    }
}
