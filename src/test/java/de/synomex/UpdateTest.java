/*
 * Signs in against data that announces a newer app version, so MainActivity, and HomeActivity on
 * its own, start UpdateActivity. The tests follow the download to the package installer intent,
 * and the skip back to HomeActivity. They also check the numeric comparison of version parts and a
 * forced update that quits.
 */
package de.synomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import de.synomex.activities.HomeActivity;
import de.synomex.activities.MainActivity;
import de.synomex.activities.UpdateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The server announces 1.10.0, a newer version than the app's 1.0.0. */
public class UpdateTest extends AppTest {

    @Override
    protected String[] dataFiles() {
        // newversion.json is loaded after TEST_DATA for every test here.
        return new String[]{TEST_DATA, "src/test/resources/newversion.json"};
    }

    @Test
    public void updateDownloadsTheApkAndOpensTheInstaller() {
        MainActivity main = launch();
        logIn(main, "ben@example.com", "secret2");
        UpdateActivity update = open(main, UpdateActivity.class);
        assertEquals(update.getString(R.string.updateText), text(update, R.id.appNameText));
        update.findViewById(R.id.DownloadButton).performClick();
        // The installer intent is ACTION_VIEW with the APK MIME type and a content URI under the
        // de.synomex.provider authority.
        Intent installer = nextStarted(update);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("de.synomex.provider", installer.getData().getAuthority());
        // The download lands in Download/synomex.apk on external storage and must not be empty.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Download/synomex.apk").length() > 0);
    }

    @Test
    public void updateSkipGoesOnSigningIn() {
        MainActivity main = launch();
        logIn(main, "ben@example.com", "secret2");
        Intent updateIntent = nextStarted(main);
        // Built by hand from the captured intent so the update screen's result can be fed back to
        // MainActivity.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, updateIntent).setup().get();
        update.findViewById(R.id.cancelButton).performClick();
        assertTrue(update.isFinishing());
        // The update screen's own result code is passed back, and skipping must let MainActivity
        // go on to HomeActivity.
        shadowOf(main).receiveResult(updateIntent, shadowOf(update).getResultCode(), null);
        assertEquals(HomeActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void versionsAreComparedPartByPartAsNumbers() {
        // the server offers 1.10.0, newer than 1.9.0, though not as text
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(MainActivity.PACKAGE_NAME).versionName = "1.9.0";
        // With 1.9.0 installed, comparing part by part as numbers gives 10 > 9 in the second part,
        // so an update is offered; compared as text, "1.10.0" sorts before "1.9.0" and none would
        // be.
        MainActivity main = launch();
        logIn(main, "ben@example.com", "secret2");
        assertEquals(UpdateActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(MainActivity.EMAIL_KEY, "ben@example.com").putExtra(MainActivity.PASSWORD_KEY, "secret2");
        // HomeActivity, given an email and a password, makes the same version check during its own
        // sign-in.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        assertEquals(UpdateActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void aForcedUpdateQuits() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)
                .putExtra(UpdateActivity.URL_KEY, "unused").putExtra(UpdateActivity.FORCE_KEY, true);
        // FORCE_KEY set to true switches the screen text to forceUpdateText; the URL is never
        // fetched because the test only cancels.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        assertEquals(update.getString(R.string.forceUpdateText), text(update, R.id.appNameText));
        update.findViewById(R.id.cancelButton).performClick();
        assertTrue(update.isFinishing());
        // Cancelling a forced update finishes the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(update).getResultCode());
    }
}
