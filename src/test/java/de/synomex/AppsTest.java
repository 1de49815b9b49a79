/*
 * Exercises the apps tab's download fragment for the two apps in the test data. The first app is
 * downloaded and its installer opened, or launched when a launcher activity is registered for its
 * package. The second app unpacks a settings archive into an external storage folder. Each test
 * opens the grid, clicks an entry through the fragment's listener and waits for the download
 * fragment.
 */
package de.synomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import de.synomex.activities.HomeActivity;
import de.synomex.fragments.AppDownloadFragment;
import de.synomex.fragments.AppGridFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

/** The apps tab: download and install an app, open an installed one, unpack the kodi settings. */
public class AppsTest extends AppTest {

    /**
     * The grid must hold exactly two apps; the click goes straight to the listener, which here
     * needs only the item, so the views are null.
     */
    private static AppDownloadFragment openApp(HomeActivity home, int index) {
        home.findViewById(R.id.appButton).performClick();
        AppGridFragment grid = showing(home, AppGridFragment.class);
        assertEquals(2, grid.getAdapter().size());
        grid.getOnItemViewClickedListener().onItemClicked(null, grid.getAdapter().get(index), null, null);
        return showing(home, AppDownloadFragment.class);
    }

    @Test
    public void anAppDownloadsAndOpensTheInstaller() {
        HomeActivity home = home();
        openApp(home, 0);
        assertEquals("Demo Player", text(home, R.id.appNameText));
        assertEquals(home.getString(R.string.kodiDownload), text(home, R.id.appActionButton));
        home.findViewById(R.id.appActionButton).performClick();
        // The installer intent carries the package-archive type and a content URI from the app's
        // own provider authority.
        Intent installer = nextStarted(home);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("de.synomex.provider", installer.getData().getAuthority());
        // The download lands in the Download folder under the app's title with an .apk suffix.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Download/Demo Player.apk").length() > 0);
    }

    @Test
    public void anInstalledAppOpens() {
        // A launcher activity with a MAIN and LAUNCHER filter is registered for the app's package,
        // so the app counts as installed and the button switches to kodiOpenApp.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName launcher = new ComponentName("org.example.demoplayer", "org.example.demoplayer.Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        HomeActivity home = home();
        openApp(home, 0);
        assertEquals(home.getString(R.string.kodiOpenApp), text(home, R.id.appActionButton));
        home.findViewById(R.id.appActionButton).performClick();
        // The launch intent targets exactly the registered launcher component.
        assertEquals(launcher, nextStarted(home).getComponent());
    }

    @Test
    public void kodiSettingsReplaceTheKodiFolderAndShowTheMac() throws Exception {
        File kodi = new File(Environment.getExternalStorageDirectory(), "android/data/org.xbmc.kodi/files/.kodi/");
        File old = new File(kodi, "old/settings.xml");
        // A stale file is planted first, so the test can prove the folder is replaced rather than
        // merged; both calls must succeed on fresh storage.
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
        HomeActivity home = home();
        openApp(home, 1);
        assertTrue(text(home, R.id.kodiMacText2).startsWith(home.getString(R.string.yourMac)));
        home.findViewById(R.id.appActionButton).performClick();
        File unpacked = new File(kodi, "userdata/advancedsettings.xml");
        waitFor(unpacked::isFile);
        // The unpacked file can appear before the work ends, so the test also waits for the
        // progress bar to hide.
        waitFor(() -> !home.findViewById(R.id.appDownloadBar).isShown());
        assertFalse(old.exists());
        assertTrue(new File(kodi, "userdata/sources.xml").isFile());
    }
}
