/*
 * Exercises the world TV favourites bookkeeping of ContentCache, the playlist download path of
 * DownloadManager, the parcel round trip of WorldTVContent, and how DownloadManager gives back its
 * request slots and upload replies after failures or a stop. The download tests serve content from
 * a local HttpServer or from the files path of the inherited server. They see results only through
 * the DMListener callbacks, so each one waits on a holder the listener fills before asserting.
 * State the tests read, such as the favourites lists or MainActivity.SERVER_ADDRESS, is set inside
 * each test before use.
 */
package de.synomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import de.synomex.activities.MainActivity;
import de.synomex.contents.ContentCache;
import de.synomex.contents.TVContent;
import de.synomex.contents.WorldTVContent;
import de.synomex.interfaces.DMListener;
import de.synomex.network.DownloadManager;

import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Objects;

/** World TV favourites in ContentCache, the playlist parsing, world TV through a parcel, and DownloadManager. */
public class ContentRulesTest extends AppTest {

    /**
     * Builds a channel whose title doubles as its cID, so two calls with the same title give two
     * separate objects with identical identifying fields.
     */
    private static TVContent channel(String title, boolean world) {
        TVContent tv = new TVContent();
        tv.setTitle(title);
        tv.setcID(title);
        tv.setWorld(world);
        return tv;
    }

    @Test
    public void worldFavouritesAreKeptOnceByTitle() {
        ContentCache cache = ContentCache.getCache();
        ArrayList<String> titles = new ArrayList<>();
        cache.setFaves(new ArrayList<TVContent>());
        // The test keeps its own reference to this list and expects the cache to add titles to and
        // remove them from this very list.
        cache.setWorldTVFaveCache(titles);
        cache.setTv(channel("Alpha", true));
        cache.addToFaves(ContentCache.TV);
        // A second, separate channel object with the same title; adding it must leave the list at
        // one entry, and the current channel is then expected not to carry the fave flag, so world
        // favourites are tracked by title in the list rather than on the object.
        cache.setTv(channel("Alpha", true));
        cache.addToFaves(ContentCache.TV);
        assertEquals(1, titles.size());
        assertFalse(cache.getTv().isFave());
        // The current channel is the second object, yet removing it must clear the entry the first
        // one added, since both share the title.
        cache.removeFromFaves(ContentCache.TV);
        assertTrue(titles.isEmpty());
    }

    @Test
    public void playlistGroupsChannelsAndMarksSavedFavourites() throws Exception {
        // Four entries cover the parser's cases: A has a logo and group G1; Skip has duration 0; B
        // is in G2 and its info line ends with CRLF; C has no URL line after it. Since G1 is
        // asserted to hold only A, both Skip and C must be dropped, leaving two groups.
        String playlist = "#EXTM3U\n"
                + "#EXTINF:-1 tvg-name=\"A\" tvg-logo=\"http://x/a.png\" group-title=\"G1\",A\nhttp://s/a\n\n"
                + "#EXTINF:0 tvg-name=\"Skip\" group-title=\"G1\",Skip\nhttp://s/skip\n"
                + "#EXTINF:-1 tvg-name=\"B\" group-title=\"G2\",B\r\nhttp://s/b\n"
                + "#EXTINF:-1 tvg-name=\"C\" group-title=\"G1\",C\n";
        // Port 0 lets the system pick a free port, read back through getAddress when the download
        // URL is built.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/list.m3u", exchange -> {
            byte[] bytes = playlist.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        files.start();
        // The saved favourites file sits under SYNOMEX and is named by the hash code of the
        // account string passed last to addSpecialDownload; it lists B, which is in the playlist,
        // and Z, which is not.
        File saved = new File(Environment.getExternalStorageDirectory(), "SYNOMEX/" + "me@x".hashCode());
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), "B\nZ".getBytes(StandardCharsets.UTF_8));

        // A one-element array lets the anonymous listener, which can only capture effectively
        // final locals, hand the bundle back to the test.
        Bundle[] result = new Bundle[1];
        DownloadManager.getDownloadManager(new DMListener() {
            @Override
            public void onDMFinished(String mimeType, String fileName, boolean successful, String titel, int id) {
            }

            @Override
            public void onDMFinished(Bundle args) {
                result[0] = args;
            }
        }).addSpecialDownload("http://127.0.0.1:" + files.getAddress().getPort() + "/list.m3u", "des", "home", "me@x");
        // The server is stopped only after the bundle has arrived, since stopping it earlier could
        // break the fetch still in progress.
        waitFor(() -> result[0] != null);
        files.stop(0);

        WorldTVContent world = result[0].getParcelable(DownloadManager.OBJECT_DOWNLOADED);
        assertEquals(2, world.getSize());
        assertEquals(1, world.getWorldTV(0).size());
        assertEquals("A", world.getWorldTV(0).get(0).getTitle());
        assertEquals("http://s/a", world.getWorldTV(0).get(0).getMedia().getPath());
        assertEquals("http://x/a.png", world.getWorldTV(0).get(0).getTileImage().getPath());
        // The channel's cID is expected to be its group title, so B in the second group reads G2.
        assertEquals("G2", world.getWorldTV(1).get(0).getcID());
        // Only B is both saved and in the playlist, so one favourite comes back flagged as fave,
        // while the saved title list keeps both B and Z.
        ArrayList<TVContent> faves = result[0].getParcelableArrayList(DownloadManager.FAVE_DOWNLOADED);
        assertEquals(1, faves.size());
        assertTrue(faves.get(0).isFave());
        assertEquals(2, result[0].getStringArrayList(DownloadManager.WORLD_FAVE_LIST).size());
    }

    @Test
    public void worldTVChannelsKeepTheirFieldsThroughAParcel() {
        TVContent channel = channel("Alpha", true);
        channel.setGenre("Music");
        channel.setFave(true);
        WorldTVContent world = new WorldTVContent();
        world.addTV(channel);
        Parcel parcel = Parcel.obtain();
        world.writeToParcel(parcel, 0);
        // Rewinds the parcel so the creator reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        TVContent back = ((WorldTVContent) WorldTVContent.CREATOR.createFromParcel(parcel)).getWorldTV(0).get(0);
        parcel.recycle();
        assertEquals("Alpha", back.getTitle());
        assertEquals("Music", back.getGenre());
        assertTrue(back.isWorld());
        assertTrue(back.isFave());
    }

    /** A download manager whose bundles, null for a failed download, and upload replies are kept. */
    private static DownloadManager manager(ArrayList<Bundle> downloads, ArrayList<String> uploads) {
        return DownloadManager.getDownloadManager(new DMListener() {
            @Override
            public void onDMFinished(String json, String methodName, boolean isFaves, String key, int sessionID) {
                // Upload replies arrive on the five-argument callback; its first argument is kept
                // as the reply body.
                uploads.add(json);
            }

            @Override
            public void onDMFinished(Bundle args) {
                downloads.add(args);
            }
        });
    }

    @Test
    public void aDownloadThatFailsOrIsStoppedGivesBackItsSlot() throws Exception {
        ArrayList<Bundle> results = new ArrayList<>();
        DownloadManager manager = manager(results, new ArrayList<>());
        // Derives the static files path from the inherited server's web service URL by swapping
        // the script path for files/.
        String files = server.url().replace("webservice/index.php", "files/");
        // a playlist the server lacks hands on nothing, no empty favourites list
        manager.addSpecialDownload(files + "missing.m3u", "des", "home", "me@x");
        waitFor(() -> results.size() == 1);
        assertNull(results.get(0));

        // all twenty slots refused
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        closed.close();
        for (int i = 0; i < 20; i++) {
            manager.addSpecialDownload("http://127.0.0.1:" + closed.getLocalPort() + "/list.m3u", "des", "home", "me@x");
        }
        // This real download can only run if the twenty refused requests released their slots.
        manager.addSpecialDownload(files + "world.m3u", "des", "home", "me@x");
        // Waits for a non-null bundle, since the failed requests may have added nulls to results.
        waitFor(() -> results.stream().anyMatch(Objects::nonNull));

        // all twenty slots waiting on a server that never answers, then stopped
        results.clear();
        // The socket queues connections in its backlog of 50 but accept is never called here, so
        // each request hangs waiting for a reply.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            for (int i = 0; i < 20; i++) {
                manager.addSpecialDownload("http://127.0.0.1:" + silent.getLocalPort() + "/list.m3u", "des", "home", "me@x");
            }
            // The stop must free the twenty hanging slots; otherwise the world.m3u request behind
            // them would never finish and the wait would not end.
            manager.stopDownload();
            manager.addSpecialDownload(files + "world.m3u", "des", "home", "me@x");
            waitFor(() -> results.stream().anyMatch(Objects::nonNull));
        }
    }

    @Test
    public void anUploadThatFailsAnswersAndAStoppedOneStaysSilent() throws Exception {
        ArrayList<String> replies = new ArrayList<>();
        DownloadManager manager = manager(new ArrayList<>(), replies);
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            // Status 500 with length -1 sends no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // SERVER_ADDRESS is a static field, so setting it points addUpload at the local server; it
        // is set again before the second upload.
        MainActivity.SERVER_ADDRESS = "http://127.0.0.1:" + failing.getAddress().getPort() + "/";
        manager.addUpload("{}", "x", false, 1);
        waitFor(() -> replies.size() == 1);
        failing.stop(0);
        // A failed upload is expected to answer with an empty string rather than stay silent.
        assertEquals("", replies.get(0));

        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The timeout bounds accept, so the test fails after 15 seconds instead of hanging if
            // the upload never connects.
            silent.setSoTimeout(15000);
            MainActivity.SERVER_ADDRESS = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            manager.addUpload("{}", "x", false, 1);
            // Accepting proves the upload is in flight before the stop; closing the socket
            // afterwards ends the request, which must then produce no reply.
            Socket upload = silent.accept();
            manager.stopDownload();
            upload.close();
            settle();
        }
        assertEquals(1, replies.size());
    }

    @Test
    public void aFullQueueDropsItsOldestRequest() throws Exception {
        // The queue and request types are nested and not public, so they are reached by reflection
        // with setAccessible.
        Class<?> queueClass = Class.forName("de.synomex.network.DownloadManager$DownloadQueue");
        Constructor<?> newQueue = queueClass.getDeclaredConstructor(int.class);
        newQueue.setAccessible(true);
        Object queue = newQueue.newInstance(2);
        Class<?> objectClass = Class.forName("de.synomex.network.DownloadManager$DownloadObject");
        Constructor<?> newObject = objectClass.getDeclaredConstructor(String.class, String.class, String.class, Thread.class);
        newObject.setAccessible(true);
        Method add = queueClass.getDeclaredMethod("add", objectClass);
        Method pop = queueClass.getDeclaredMethod("pop");
        add.setAccessible(true);
        pop.setAccessible(true);
        // Three requests into a queue of capacity 2: adding c pushes out a, the oldest, so pops
        // give b, then c, then null once the queue is empty.
        Object[] requests = {newObject.newInstance("a", "", "", null), newObject.newInstance("b", "", "", null),
                newObject.newInstance("c", "", "", null)};
        for (Object request : requests) {
            add.invoke(queue, request);
        }
        assertTrue(pop.invoke(queue) == requests[1]);
        assertTrue(pop.invoke(queue) == requests[2]);
        assertNull(pop.invoke(queue));
    }
}
