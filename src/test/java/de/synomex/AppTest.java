package de.synomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.synomex.activities.HomeActivity;
import de.synomex.activities.MainActivity;
import de.synomex.activities.MessageActivity;
import de.synomex.fragments.HomeFragment;
import de.synomex.network.DownloadManager;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stub.backend.WebService;

/**
 * Runs the app under Robolectric against a fresh web service stand-in on 127.0.0.1, and drives it
 * as a user would: activities the app starts are opened from the intents it sends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public abstract class AppTest {

    /** Test data: a user whose plan allows everything, a balance, vouchers. */
    protected static final String TEST_DATA = "src/test/resources/testdata.json";

    protected WebService server;
    /** The access token and the home screen of the last signIn. */
    protected String token;
    protected ActivityController<HomeActivity> homeController;

    @Before
    public void startServer() throws Exception {
        server = WebService.start(dataFiles());
        MainActivity.SERVER_ADDRESS = server.url();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The download manager is a process-wide singleton; each test starts with a new one. The
        // FileProvider keeps the external storage folder it saw first, and each test has its own.
        java.lang.reflect.Field field = DownloadManager.class.getDeclaredField("downloadManager");
        field.setAccessible(true);
        field.set(null, null);
        field = FileProvider.class.getDeclaredField("sCache");
        field.setAccessible(true);
        ((java.util.Map<?, ?>) field.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String[] dataFiles() {
        return new String[]{TEST_DATA};
    }

    /** Runs the main looper until the condition holds; replies arrive on real threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.nanoTime() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets replies already on their way arrive. */
    protected static void settle() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        waitFor(() -> true);
    }

    /** Waits for the next activity the given one starts, and returns its intent. */
    protected static Intent nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for the app to start the activity class, and opens it. */
    protected static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String messageOf(Intent intent) {
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(MainActivity.MESSAGE_KEY);
    }

    /** Forgets what earlier screens started. */
    protected static void forgetStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
    }

    protected static MainActivity launch() {
        forgetStarted();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static void logIn(MainActivity main, String email, String password) {
        ((EditText) main.findViewById(R.id.email_entry)).setText(email);
        ((EditText) main.findViewById(R.id.mobileEntry)).setText(password);
        main.findViewById(R.id.logInButton).performClick();
    }

    /** Signs in from the launcher and opens HomeActivity with the bundle MainActivity hands it. */
    protected HomeActivity signIn(String email, String password) {
        MainActivity main = launch();
        logIn(main, email, password);
        Intent intent = nextStarted(main);
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        token = intent.getStringExtra(MainActivity.ACCESS_TOKEN_KEY);
        homeController = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        HomeActivity home = homeController.get();
        waitFor(() -> home.findViewById(R.id.loadingContainer).getVisibility() == View.GONE);
        return home;
    }

    /**
     * Signs in the test user whose plan allows everything and waits for the home tab; what the
     * loading started (the player notice) is set aside.
     */
    protected HomeActivity home() {
        HomeActivity home = signIn("ben@example.com", "secret2");
        waitFor(() -> shown(home) instanceof HomeFragment);
        forgetStarted();
        return home;
    }

    protected static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    /** Waits for the fragment the app puts on screen, of the given type. */
    protected static <T extends Fragment> T showing(FragmentActivity activity, Class<T> type) {
        waitFor(() -> type.isInstance(shown(activity)));
        return type.cast(shown(activity));
    }

    protected static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        return ((TextView) view).getText().toString();
    }

    /** Reads a field that the app keeps to itself. */
    protected static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** How many favourites of the subcategory the stand-in holds for the signed-in user. */
    protected int favourites(String subcategory) {
        try {
            return call("{\"MethodName\":\"GetFavoriteByContentSubCategory\",\"ContentSubCategoryID\":\"" + subcategory
                    + "\",\"PageNo\":\"0\",\"PageSize\":\"20\",\"TokenID\":\"" + token + "\"}").getJSONArray("Value").length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sends one request to the stand-in, as another client would. */
    protected JSONObject call(String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.url()).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("inputValue=" + URLEncoder.encode(json, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
