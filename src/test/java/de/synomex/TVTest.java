/*
 * Checks the TV tab's six rows and the world TV player. tvTab opens the tab and waits for every
 * row. The player test drives Android's MediaPlayer through Robolectric's ShadowMediaPlayer: it
 * registers media info for the stream and calls the surface callbacks by hand. World favourites
 * are kept in a file on external storage named after the hash code of the user's email. The tests
 * read and write that file directly to check that favourites survive a restart and a failed
 * sign-in.
 */
package de.synomex;

import static de.synomex.BrowseTest.click;
import static de.synomex.BrowseTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.leanback.widget.ObjectAdapter;

import de.synomex.activities.HomeActivity;
import de.synomex.activities.MainActivity;
import de.synomex.activities.WorldPlayerActivity;
import de.synomex.contents.TVContent;
import de.synomex.fragments.TVFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The live TV tab with its world TV rows, and the world TV player with its favourites. */
public class TVTest extends AppTest {

    /** Opens the TV tab and waits for the genre rows and the two world TV groups of the playlist. */
    private static TVFragment tvTab(HomeActivity home) {
        home.findViewById(R.id.tvButton).performClick();
        TVFragment tv = showing(home, TVFragment.class);
        // The wait needs both six rows and a TVContent at the front of row 3 before the tab is
        // used.
        waitFor(() -> tv.getAdapter().size() == 6 && row(tv, 3).getAdapter().get(0) instanceof TVContent);
        return tv;
    }

    @Test
    public void liveTVShowsChannelsFavouritesGenresAndWorldTV() {
        HomeActivity home = home();
        TVFragment tv = tvTab(home);
        // Expected layout: row 0 has four channels, row 1 holds favourites or the empty-title
        // string, rows 2 to 4 are News, Sports and Music, and row 5 starts with Coast News.
        assertEquals(4, row(tv, 0).getAdapter().size());
        assertEquals(home.getString(R.string.favoritIsEmptyTitle), row(tv, 1).getAdapter().get(0));
        assertEquals("News", row(tv, 2).getHeaderItem().getName());
        assertEquals("World News", ((TVContent) row(tv, 2).getAdapter().get(1)).getTitle());
        assertEquals("Sports", row(tv, 3).getHeaderItem().getName());
        assertEquals("Music", row(tv, 4).getHeaderItem().getName());
        ObjectAdapter music = row(tv, 4).getAdapter();
        assertEquals(2, music.size());
        assertEquals("Beta Music", ((TVContent) music.get(1)).getTitle());
        // Beta Music sits inside the Music genre row yet is flagged as world TV.
        assertTrue(((TVContent) music.get(1)).isWorld());
        assertEquals("Coast News", ((TVContent) row(tv, 5).getAdapter().get(0)).getTitle());
    }

    @Test
    public void worldTVPlaysPausesResumesAndKeepsItsFavourite() throws Exception {
        HomeActivity home = home();
        TVFragment tv = tvTab(home);
        // Clicking the first Music item, Alpha Music, opens WorldPlayerActivity.
        click(tv, row(tv, 4), 0);
        WorldPlayerActivity player = open(home, WorldPlayerActivity.class);
        String path = player.getIntent().getStringExtra(HomeActivity.PATH_KEY);
        assertTrue(path.endsWith("/files/live.m3u8"));
        assertEquals("Alpha Music", text(player, R.id.textViewTitle));

        // the device's media player and surface
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        // ShadowMediaPlayer looks up the media info above by data source, so the URI must match
        // the player's path exactly; it describes a 600000 ms stream with no preparation delay.
        SurfaceView surface = player.findViewById(R.id.videoWorldView);
        SurfaceHolder holder = surface.getHolder();
        // Robolectric creates no real surface, so each callback registered on the fake holder is
        // given surfaceCreated by hand.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // field reads the activity's private mediaPlayer, and waitFor then lets preparation finish
        // before play and pause are checked.
        MediaPlayer media = (MediaPlayer) field(player, "mediaPlayer");
        waitFor(media::isPlaying);
        player.findViewById(R.id.playLiveTV).performClick();
        assertFalse(media.isPlaying());
        player.findViewById(R.id.playLiveTV).performClick();
        assertTrue(media.isPlaying());

        player.findViewById(R.id.tvLiveFave).performClick();
        // Destroying HomeActivity is expected to write the favourite's title to the file as plain
        // text.
        homeController.pause().stop().destroy();
        // The file name is String.hashCode() of the email, a signed int written in decimal, inside
        // SYNOMEX on external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "SYNOMEX/" + "ben@example.com".hashCode());
        assertEquals("Alpha Music", new String(Files.readAllBytes(saved.toPath())));

        HomeActivity again = home();
        TVFragment tvAgain = tvTab(again);
        // A fresh home reads the file back, so Alpha Music heads the favourites row.
        waitFor(() -> row(tvAgain, 1).getAdapter().get(0) instanceof TVContent);
        assertEquals("Alpha Music", ((TVContent) row(tvAgain, 1).getAdapter().get(0)).getTitle());
    }

    @Test
    public void aFailedSignInKeepsTheSavedWorldFavourites() throws Exception {
        File saved = new File(Environment.getExternalStorageDirectory(), "SYNOMEX/" + "ben@example.com".hashCode());
        // mkdirs creates SYNOMEX if it is absent; without the parent folder Files.write would
        // throw.
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), "Alpha Music".getBytes(StandardCharsets.UTF_8));
        // The password "wrong" makes sign-in fail with passWrongHome, and destroying the activity
        // afterwards must leave the file's content unchanged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(MainActivity.EMAIL_KEY, "ben@example.com").putExtra(MainActivity.PASSWORD_KEY, "wrong");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        assertEquals(controller.get().getString(R.string.passWrongHome), messageOf(nextStarted(controller.get())));
        controller.pause().stop().destroy();
        assertEquals("Alpha Music", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }
}
