/*
 * Drives the app through Robolectric to check playback. Movies and live channels open
 * PlayerActivity, and a source that fails to load starts a retry message whose result either
 * retries or closes the player. The player keeps its playback across a pause, stop, restart and
 * resume cycle, and a chosen external player receives the stream. The tests that use install and
 * choosePlayer call them before home(), so the package manager and preferences are set when
 * HomeActivity is built. playMovie and playing are shared by the tests to reach a movie and read
 * the player's play flag.
 */
package de.synomex;

import static de.synomex.BrowseTest.click;
import static de.synomex.BrowseTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import de.synomex.activities.HomeActivity;
import de.synomex.activities.MainActivity;
import de.synomex.activities.PlayerActivity;
import de.synomex.activities.PlayerSelectActivity;
import de.synomex.activities.TokenService;
import de.synomex.contents.MovieContent;
import de.synomex.fragments.FilmsFragment;
import de.synomex.fragments.MovieInfoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The internal player for movies and live channels, its retry dialog, and external players. */
public class PlayTest extends AppTest {

    /**
     * Each test in this class gets TEST_DATA plus youtube.json, in that order.
     */
    @Override
    protected String[] dataFiles() {
        return new String[]{TEST_DATA, "src/test/resources/youtube.json"};
    }

    /**
     * Registers a bare PackageInfo with Robolectric's shadow package manager so the named package
     * counts as installed; only packageName is filled in.
     */
    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Writes into the same preferences file MainActivity uses under PREF_KEY; commit() writes
     * synchronously, so the choice is stored before the next activity is built.
     */
    static void choosePlayer(String player) {
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_KEY, Context.MODE_PRIVATE).edit()
                .putString(PlayerSelectActivity.SELECT_PLAYER_KEY, player).commit();
    }

    /** Opens the movie at the given place of a row of the movies tab and presses play. */
    private static void playMovie(HomeActivity home, int row, int index) {
        home.findViewById(R.id.movieButton).performClick();
        FilmsFragment films = showing(home, FilmsFragment.class);
        // Both conditions are checked on each poll: the row must be long enough and hold a
        // MovieContent at that index, otherwise get(index) would be out of range or the click
        // would hit some other kind of item.
        waitFor(() -> row(films, row).getAdapter().size() > index && row(films, row).getAdapter().get(index) instanceof MovieContent);
        click(films, row(films, row), index);
        // R.id.playImage is looked up only after MovieInfoFragment is confirmed on screen.
        showing(home, MovieInfoFragment.class);
        home.findViewById(R.id.playImage).performClick();
    }

    /**
     * This is the player's play-when-ready flag, which the play button toggles; it says nothing
     * about whether the source has loaded.
     */
    private static boolean playing(Activity player) {
        return ((SimpleExoPlayerView) player.findViewById(R.id.playerrrr)).getPlayer().getPlayWhenReady();
    }

    @Test
    public void movieAndLiveChannelPlayInTheInternalPlayer() throws Exception {
        HomeActivity home = home();
        // Row 2, index 0 is expected to be "Northern Lights", served as files/movie.m3u8.
        playMovie(home, 2, 0);
        PlayerActivity movie = open(home, PlayerActivity.class);
        assertEquals("Northern Lights", text(movie, R.id.textViewTitle));
        assertTrue(movie.getIntent().getStringExtra(HomeActivity.PATH_KEY).endsWith("/files/movie.m3u8"));
        assertTrue(playing(movie));

        // Two back presses on HomeActivity unwind the movie screens before the home tab is chosen.
        home.onBackPressed();
        home.onBackPressed();
        home.findViewById(R.id.homeButton).performClick();
        // The click alone does not make homeTV2 exist yet, so the test waits for it before
        // clicking.
        waitFor(() -> home.findViewById(R.id.homeTV2) != null);
        home.findViewById(R.id.homeTV2).performClick();
        PlayerActivity live = open(home, PlayerActivity.class);
        assertEquals(HomeActivity.PLAY_TV, live.getIntent().getIntExtra(HomeActivity.PLAY_TYPE_KEY, 0));
        assertEquals("Sport One", text(live, R.id.textViewTitle));
        // The first press pauses the playing channel and the second resumes it, so the flag reads
        // true, then false, then true.
        live.findViewById(R.id.playLiveTV).performClick();
        assertFalse(playing(live));
        live.findViewById(R.id.playLiveTV).performClick();
        assertTrue(playing(live));
        live.findViewById(R.id.tvLiveFave).performClick();
        // The favourite is checked against the served data: favourites("15") must reach 1.
        waitFor(() -> favourites("15") == 1);
    }

    /** Opens the internal player on a movie file of the stand-in. */
    private ActivityController<PlayerActivity> moviePlayer(String file) {
        Bundle extras = new Bundle();
        extras.putInt(HomeActivity.PLAY_TYPE_KEY, HomeActivity.PLAY_MOVIE);
        extras.putString(HomeActivity.PATH_KEY, server.url().replace("webservice/index.php", "files/" + file));
        extras.putString("name", file);
        // setup() runs create, start, postCreate, resume and visible, so loading has already begun
        // when the controller is returned.
        return Robolectric.buildActivity(PlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtras(extras)).setup();
    }

    @Test
    public void aSourceThatCannotLoadOpensTheRetryDialog() {
        // missing.m3u8 is expected to fail to load, which makes the player start the playbackError
        // message.
        PlayerActivity player = moviePlayer("missing.m3u8").get();
        Intent dialog = nextStarted(player);
        assertEquals(player.getString(R.string.playbackError), messageOf(dialog));

        // RESULT_OK means retry: the source is loaded again, fails again, and a second message is
        // started.
        shadowOf(player).receiveResult(dialog, Activity.RESULT_OK, null);
        Intent again = nextStarted(player);
        assertEquals(player.getString(R.string.playbackError), messageOf(again));
        // RESULT_CANCELED gives up, and the player finishes.
        shadowOf(player).receiveResult(again, Activity.RESULT_CANCELED, null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void theMovieGoesOnWhenThePlayerIsShownAgain() {
        ActivityController<PlayerActivity> controller = moviePlayer("movie.m3u8");
        // This runs the full cycle a user goes through when leaving and coming back; afterwards
        // the view must still hold a player that was not released.
        controller.pause().stop().restart().resume();
        PlayerActivity player = controller.get();
        // field reads the private released flag of the player the view shows after the cycle.
        Object shown = ((SimpleExoPlayerView) player.findViewById(R.id.playerrrr)).getPlayer();
        assertFalse((Boolean) field(shown, "released"));
        assertTrue(playing(player));
    }

    @Test
    public void aChosenExternalPlayerGetsTheStreamAndTheTokenIsKeptChecked() {
        // VLC is installed and selected before home() builds the activity.
        install("org.videolan.vlc");
        choosePlayer(PlayerSelectActivity.VLC_PLAYER);
        HomeActivity home = home();
        playMovie(home, 2, 1);
        // Instead of PlayerActivity, the next started intent targets the VLC package and carries
        // the stream URL as its data.
        Intent vlc = nextStarted(home);
        assertEquals("org.videolan.vlc", vlc.getPackage());
        assertTrue(vlc.getData().toString().endsWith("/files/movie.m3u8"));
        // Playing externally also starts TokenService with msg 1 and the current access token.
        Intent service = shadowOf(home).getNextStartedService();
        assertEquals(TokenService.class.getName(), service.getComponent().getClassName());
        assertEquals(1, service.getIntExtra("msg", -1));
        assertEquals(token, service.getStringExtra("access"));
    }

    @Test
    public void youTubeLinksGoToVlcOnly() {
        // Although MX Player is installed and chosen, the trailer only shows the youtubePlayer
        // toast.
        install("com.mxtech.videoplayer.ad");
        choosePlayer(PlayerSelectActivity.MX_PLAYER);
        HomeActivity home = home();
        // the trailer is the tenth drama
        playMovie(home, 4, 9);
        assertEquals(home.getString(R.string.youtubePlayer), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity gives null when nothing was started, which proves no player was
        // launched.
        assertTrue(shadowOf(home).getNextStartedActivity() == null);
    }
}
