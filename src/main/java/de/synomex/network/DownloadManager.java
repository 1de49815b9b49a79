/*
 * Runs background HTTP uploads and playlist downloads for a single shared listener and delivers
 * their results on the thread that first created the manager. Uploads take the first free slot of
 * a 40-slot array straight away. Downloads wait in a ring-buffer queue until startDownload moves
 * them into one of 20 download slots. Worker threads never touch the slot arrays or the counter
 * themselves; they post a message whose arg1 is their slot index. handleMessage then calls the
 * listener, frees that slot, decrements the download count where needed and pulls more work from
 * the queue.
 */
package de.synomex.network;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import de.synomex.activities.MainActivity;
import de.synomex.contents.Content;
import de.synomex.contents.TVContent;
import de.synomex.contents.WorldTVContent;
import de.synomex.interfaces.DMListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as its own Handler.Callback, so all slot and counter bookkeeping runs in handleMessage on
 * the handler's thread, not on the workers.
 */
public class DownloadManager implements Handler.Callback {

    /**
     * Bundle keys: the upload reply string goes under JSON_DOWNLOAD; a parsed playlist goes under
     * OBJECT_DOWNLOADED, FAVE_DOWNLOADED and WORLD_FAVE_LIST.
     */
    public static final String JSON_DOWNLOAD = "json";
    public static final String IMAGE_DOWNLOAD = "image_downloaded";
    public static final String OBJECT_DOWNLOADED = "object_downloaded";
    public static final String FAVE_DOWNLOADED = "fave_downloaded";
    public static final String WORLD_FAVE_LIST = "worldFaveList";

    /**
     * Values placed in Message.what so that handleMessage can tell upload replies from download
     * results.
     */
    private static final int JSON_RETURN = 0;
    private static final int FILE_RETURN = 1;
    private static final int OBJECT_RETURN = 2;

    /**
     * Progress values that DownloadThread keeps in its local status; only FINISHED and ERROR lead
     * to a message.
     */
    private static final int ERROR = 0;
    private static final int FINISHED = 1;
    private static final int ON_GOING = 2;
    private static final int CANCELED = 4;

    /**
     * Lazily created shared instance; every caller of getDownloadManager gets this same object.
     */
    private static DownloadManager downloadManager;

    /**
     * Number of non-null entries in mOnGoingDownloads; startDownload raises it and handleMessage
     * or stopDownload lowers it.
     */
    private int mCurrentDownloadCount = 0;
    private DMListener mListener;
    /**
     * Handler(Callback) binds to the Looper of the constructing thread, so the first
     * getDownloadManager call must happen on a thread that has a Looper, such as the main thread.
     */
    private Handler mHandler = new Handler(this);

    /**
     * Sizes of the two slot arrays below; a slot's index becomes the worker's downloadID or upload
     * index.
     */
    private int mMaxSimDownloads = 20;
    private int mMaxSimUploads = 40;

    /**
     * Holds up to 50 pending downloads; adding a 51st silently drops the oldest one still waiting.
     */
    private DownloadQueue queue = new DownloadQueue(50);
    private DownloadObject[] mOnGoingDownloads = new DownloadObject[mMaxSimDownloads];
    private UploadObject[] mOnGoingUploads = new UploadObject[mMaxSimUploads];

    private DownloadManager() {

    }

    /**
     * Creates the instance on the first call only, but replaces the listener on every call, so
     * results of requests made earlier go to whichever listener was passed last.
     */
    public static DownloadManager getDownloadManager(DMListener listener) {
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
        }
        downloadManager.mListener = listener;
        return downloadManager;
    }

    /**
     * Fills free slots from the queue: each outer pass moves one object into the lowest null slot,
     * records that index as its downloadID and starts its thread. The loop stops when the queue is
     * empty or all 20 slots are counted as busy.
     */
    private void startDownload() {
        while (!queue.isEmpty() && mCurrentDownloadCount < mMaxSimDownloads) {
            for (int i = 0; i < mMaxSimDownloads; i++) {
                if (mOnGoingDownloads[i] == null) {
                    mOnGoingDownloads[i] = queue.pop();
                    mOnGoingDownloads[i].thread = new DownloadThread(mOnGoingDownloads[i], mHandler);
                    mOnGoingDownloads[i].downloadID = i;
                    mOnGoingDownloads[i].thread.start();
                    mCurrentDownloadCount++;
                    break;
                }
            }
        }
    }

    /**
     * Interrupts every running worker and empties its slot right away, keeping
     * mCurrentDownloadCount in step. Interrupted workers check isInterrupted before posting, so
     * they normally report nothing for the emptied slots.
     */
    public void stopDownload() {
        if (mCurrentDownloadCount > 0) {
            for (int i = 0; i < mMaxSimDownloads; i++) {
                if (mOnGoingDownloads[i] != null && mOnGoingDownloads[i].thread != null) {
                    mOnGoingDownloads[i].thread.interrupt();
                    mOnGoingDownloads[i] = null;
                    mCurrentDownloadCount--;
                }
            }
        }

        // Upload slots are not counted, so they are scanned every time, whatever the download
        // count is.
        for (int i = 0; i < mMaxSimUploads; i++) {
            if (mOnGoingUploads[i] != null && mOnGoingUploads[i].thread != null) {
                mOnGoingUploads[i].thread.interrupt();
                mOnGoingUploads[i] = null;
            }
        }
    }

    /**
     * Stops all workers, then replaces the slot array and the queue; the new queue holds
     * mMaxSimDownloads entries rather than the initial 50.
     */
    private void resetManager() {
        stopDownload();
        mOnGoingDownloads = new DownloadObject[mMaxSimDownloads];
        queue = new DownloadQueue(mMaxSimDownloads);
    }

    /**
     * Same as the full overload with an empty genre.
     */
    public void addUpload(String inString, String type, boolean isFave, int sessionID) {
        addUpload(inString, type, isFave, "", sessionID);
    }

    /**
     * Takes the lowest free upload slot and starts the thread at once; the slot index lets
     * handleMessage find type, isFave, genre and sessionID again when the reply arrives. With all
     * 40 slots busy the loop ends without a slot, so the request is neither sent nor reported.
     */
    public void addUpload(String inString, String type, boolean isFave, String genre, int sessionID) {
        for (int i = 0; i < mMaxSimUploads; i++) {
            if (mOnGoingUploads[i] == null) {
                mOnGoingUploads[i] = new UploadObject(type, isFave, new UploadThread(inString, i, mHandler), genre, sessionID);
                mOnGoingUploads[i].thread.start();
                break;
            }
        }
    }

    /**
     * Queues a playlist download that is parsed into TV entries; id names the favourites file to
     * match against. The image path and serialized path only fill DownloadObject fields that this
     * code path never reads again.
     */
    public void addSpecialDownload(String inURL, String inImagePath,
                                   String inSerializedPath, String id) {
        DownloadObject dObject = new DownloadObject(inURL, inImagePath,
                inSerializedPath, null);
        dObject.id = id;
        dObject.deSerialize = true;
        queue.add(dObject);
        startDownload();
    }

    /**
     * Fixed-size ring buffer. head is the next cell to pop and back the next cell to write.
     * Because head == back is true both when the buffer is empty and when it is full, the null
     * test on data[head] tells the two cases apart.
     */
    private static class DownloadQueue {
        private DownloadObject[] data;

        private int head;
        private int back;
        private int max;

        /**
         * max is the last valid index; with size 50 the indices run from 0 to 49 and wrap back to
         * 0.
         */
        DownloadQueue(int size) {
            data = new DownloadObject[size];
            max = size - 1;
            head = back = 0;
        }

        /**
         * When full, the oldest entry is popped first, which also moves head forward, so the new
         * object takes its place in FIFO order. Example with size 3 holding A, B, C: adding D
         * drops A, and the queue then pops B, C, D.
         */
        void add(DownloadObject obj) {
            if (isFull()) {
                pop();
            }
            data[back] = obj;
            back++;
            if (back > max) {
                back = 0;
            }
        }

        /**
         * Returns null on an empty queue. Clearing the cell matters because isEmpty and isFull
         * both rely on popped cells being null.
         */
        DownloadObject pop() {
            if (!isEmpty()) {
                DownloadObject out = data[head];
                data[head] = null;
                head++;
                if (head > max) {
                    head = 0;
                }
                return out;
            } else {
                return null;
            }
        }

        boolean isEmpty() {
            return head == back && data[head] == null;
        }

        boolean isFull() {
            return head == back && data[head] != null;
        }

    }

    /**
     * Posts one string to the server as a form field and reports the reply text under the slot
     * index it was given.
     */
    private static class UploadThread extends Thread {
        private Handler mHandler;
        private String mData;
        private int index;

        public UploadThread(String stringData, int id, Handler objectHandler) {
            mHandler = objectHandler;
            mData = stringData;
            index = id;
        }

        @Override
        public void run() {
            // Moves the worker to background priority so that network work does not compete with
            // the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            if (!isInterrupted()) {
                try {

                    URL url = new URL(MainActivity.SERVER_ADDRESS);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");

                    // Form-encodes the payload so that it survives as one field; for example "a
                    // b&c" becomes "inputValue=a+b%26c".
                    mData = URLEncoder.encode(mData, "UTF-8");
                    String urlParameters = "inputValue=" + mData;
                    byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);

                    // Fixed-length streaming mode needs the exact byte count of the body, so the
                    // length is taken from the UTF-8 bytes that are actually written.
                    conn.setFixedLengthStreamingMode(postData.length);
                    conn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");

                    conn.connect();
                    conn.getOutputStream().write(postData);

                    int httpResult = conn.getResponseCode();
                    // A non-200 response fails like any other error below, so its slot is released.
                    if (httpResult != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + httpResult);
                    } else {
                        InputStream response = conn.getInputStream();

                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(response), 4096);
                        StringBuilder builder = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                            // An interrupt while reading drops the handler, so the reply is
                            // discarded instead of being posted for a slot that stopDownload has
                            // already cleared.
                            if (isInterrupted()) {
                                mHandler = null;
                            }
                        }
                        reader.close();
                        String out = builder.toString();

                        if (!isInterrupted() && mHandler != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString(JSON_DOWNLOAD, out);
                            Message msg = mHandler.obtainMessage();
                            msg.setData(bundle);
                            msg.what = JSON_RETURN;
                            msg.arg1 = index;
                            mHandler.sendMessage(msg);
                        }

                    }
                } catch (Exception e) {
                    // Any failure still reports an empty string, so the slot is released in
                    // handleMessage; a stopped upload, whose slot is gone, reports nothing.
                    if (mHandler != null && !isInterrupted()) {
                        Bundle bundle = new Bundle();
                        bundle.putString(JSON_DOWNLOAD, "");
                        Message msg = mHandler.obtainMessage();
                        msg.setData(bundle);
                        msg.what = JSON_RETURN;
                        msg.arg1 = index;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * Fetches one URL. For deSerialize objects it reads the body as text, parses it as an M3U
     * playlist into a WorldTVContent, marks saved favourites and posts the result under the
     * object's downloadID.
     */
    private static class DownloadThread extends Thread {

        private DownloadObject mObject;
        private Handler mHandler;

        DownloadThread(DownloadObject object, Handler objectHandler) {
            mObject = object;
            mHandler = objectHandler;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            InputStream input = null;
            if (!isInterrupted()) {

                File folder;
                File faveFile;
                int status = ERROR;
                ByteArrayOutputStream output = null;
                WorldTVContent worldTVContent = new WorldTVContent();
                ArrayList<TVContent> faveList = new ArrayList<>();
                ArrayList<String> worldFaveList = new ArrayList<>();
                try {
                    URL sURL = new URL(mObject.url);
                    HttpURLConnection sConnection = (HttpURLConnection) sURL
                            .openConnection();
                    sConnection.connect();

                    int responseCode = sConnection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        // download the file
                        input = sConnection.getInputStream();

                        // Raw-byte branch that collects the body into memory; in this branch no
                        // result message is posted even when status ends as FINISHED.
                        if (!mObject.deSerialize) {

                            int n;

                            output = new ByteArrayOutputStream();

                            byte[] buffer = new byte[4096];
                            while ((n = input.read(buffer)) != -1) {
                                output.write(buffer, 0, n);

                                if (isInterrupted()) {
                                    mHandler = null;
                                    status = CANCELED;
                                    break;
                                }
                            }

                            if (status != CANCELED) {
                                status = FINISHED;
                            }
                        } else {

                            // readLine strips line endings, so each line is stored with "\n" added
                            // back; the parser below relies on every line, including the last,
                            // ending in '\n'.
                            StringBuilder sBuilder = new StringBuilder();
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(input), 4096);
                            String line;
                            while ((line = reader.readLine()) != null) {
                                sBuilder.append(line + "\n");
                                if (isInterrupted()) {
                                    mHandler = null;
                                    status = CANCELED;
                                    break;
                                }
                            }

                            // The download counts as FINISHED before parsing starts, so a parse
                            // failure still delivers whatever entries were added up to that point.
                            if (status != CANCELED) {
                                status = FINISHED;
                            }

                            // a failure while reading favourites or parsing ends parsing; the result is still delivered
                            try {
                                // saved world favourites live in sdcard/SYNOMEX
                                folder = new File(Environment
                                        .getExternalStorageDirectory()
                                        + "/SYNOMEX/");
                                if (!folder.exists()) {
                                    folder.mkdir();

                                }
                                // The favourites file is named by the decimal hashCode of the
                                // download id, so each id keeps its own list of favourite channel
                                // names.
                                faveFile = new File(folder, String.valueOf(mObject.id.hashCode()));
                                String savedFaves;
                                if (faveFile.exists()) {
                                    savedFaves = readFile(faveFile.getPath());
                                } else {
                                    savedFaves = "";
                                }

                                // The file holds one favourite name per line; readFile adds a
                                // trailing "\n", and split drops the trailing empty string it
                                // produces.
                                if (!savedFaves.equals("")) {
                                    worldFaveList = new ArrayList<String>(Arrays.asList(savedFaves.split("\n")));
                                }

                                String playlist = sBuilder.toString();


                                int length = playlist.length();
                                int pos;
                                // Both branches leave pos just past a '\n'. A plain line uses one
                                // pass; an #EXTINF header consumes its url line too.
                                for (int i = 0; i < length; i = pos) {

                                    if (isInterrupted()) {
                                        mHandler = null;
                                        status = CANCELED;
                                        break;
                                    }

                                    // The first ten characters are compared with "#EXTINF:-1", so
                                    // only headers with duration -1 are parsed; every other line,
                                    // including "#EXTM3U", goes through the skip branch.
                                    if (playlist.substring(i, i + 10).equals("#EXTINF:-1")) {
                                        // Skips the character that follows "-1" (in this format
                                        // usually a space or comma) and then scans to the header's
                                        // '\n'.
                                        int headerStart = i + 11;
                                        for (pos = headerStart; pos < length; pos++) {
                                            if (playlist.charAt(pos) == '\n') {
                                                break;
                                            }
                                        }
                                        String header = playlist.substring(headerStart, pos);
                                        String name = "";
                                        // Finds the value of tvg-name="…": adding 8 lands on '=',
                                        // and adding 2 more lands on the first value character.
                                        // For the header tvg-name="ARD" the value starts at 10 and
                                        // the closing quote sits at 13, which yields "ARD".
                                        // Without a closing quote the name stays empty.
                                        int attributeStart = header.indexOf("tvg-name");
                                        if (attributeStart != -1) {
                                            attributeStart += 8;
                                            int c = attributeStart + 2;
                                            while (c < header.length()) {
                                                if (header.charAt(c) == '"') {
                                                    name = header.substring(attributeStart + 2, c);
                                                    break;
                                                }
                                                c += 1;
                                            }
                                        }
                                        // tvg-logo has the same eight-letter length as tvg-name,
                                        // so the same offsets give the logo path used for the tile
                                        // image.
                                        attributeStart = header.indexOf("tvg-logo");
                                        String iconPath = "";
                                        if (attributeStart != -1) {
                                            attributeStart += 8;
                                            int c = attributeStart + 2;
                                            while (c < header.length()) {
                                                if (header.charAt(c) == '"') {
                                                    iconPath = header.substring(attributeStart + 2, c);
                                                    break;
                                                }
                                                c += 1;
                                            }
                                        }
                                        String group = "";
                                        // group-title is eleven characters long, so 11 lands on
                                        // '=' and the value starts two characters later; the group
                                        // becomes the content's cID.
                                        attributeStart = header.indexOf("group-title");
                                        if (attributeStart != -1) {
                                            attributeStart += 11;
                                            int c = attributeStart + 2;
                                            while (c < header.length()) {
                                                if (header.charAt(c) == '"') {
                                                    group = header.substring(attributeStart + 2, c);
                                                    break;
                                                }
                                                c++;
                                            }
                                        }
                                        // pos sits on the header's '\n'; stepping past it puts the
                                        // next line, the stream url, at headerStart.
                                        pos++;
                                        headerStart = pos;

                                        while (pos < length) {
                                            if (playlist.charAt(pos) == '\n') {
                                                break;
                                            }
                                            pos++;
                                        }
                                        // header without a following url line ends the list
                                        if (pos >= length) {
                                            break;
                                        }
                                        String url = playlist.substring(headerStart, pos);
                                        TVContent tvContent = new TVContent();
                                        Content.ContentInfo media = new Content.ContentInfo();
                                        media.setPath(url);
                                        tvContent.setMedia(media);
                                        tvContent.setTitle(name);
                                        tvContent.setcID(group);

                                        Content.ContentInfo icon = new Content.ContentInfo();
                                        icon.setPath(iconPath);
                                        icon.setId(name);
                                        tvContent.setTileImage(icon);
                                        tvContent.setWorld(true);
                                        // An entry is a favourite when its tvg-name exactly equals
                                        // one saved line; it is flagged and also copied into
                                        // faveList.
                                        for (String fave : worldFaveList) {
                                            if (fave.equals(name)) {
                                                faveList.add(tvContent);
                                                tvContent.setFave(true);
                                                break;
                                            }
                                        }
                                        worldTVContent.addTV(tvContent);
                                        // Steps past the url line's '\n' so that the next pass
                                        // starts on the following header.
                                        pos++;
                                    } else {
                                        // Non-header lines are skipped up to and past their '\n';
                                        // this also covers blank lines.
                                        pos = i;
                                        while (pos < length) {
                                            if (playlist.charAt(pos) == '\n') {
                                                break;
                                            }
                                            pos++;
                                        }
                                        pos++;
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    try {
                        // Only a finished download posts its result. A cancelled one posts
                        // nothing; its handler is already cleared at that point.
                        if (status == FINISHED) {
                            // Only deSerialize downloads post a payload here; it holds the parsed
                            // channels, the matched favourites and the saved favourite names.
                            if (mObject.deSerialize) {
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList(WORLD_FAVE_LIST, worldFaveList);
                                bundle.putParcelable(OBJECT_DOWNLOADED,
                                        worldTVContent);
                                bundle.putParcelableArrayList(FAVE_DOWNLOADED,
                                        faveList);

                                Message msg = mHandler.obtainMessage();
                                msg.setData(bundle);
                                msg.what = OBJECT_RETURN;
                                // downloadID is the slot index set in startDownload, so
                                // handleMessage frees the same slot this object occupied.
                                msg.arg1 = mObject.downloadID;
                                mHandler.sendMessage(msg);
                            }
                        }

                    } catch (Exception e2) {

                    }

                } catch (SocketException sE) {

                } catch (UnknownHostException uE) {

                } catch (SocketTimeoutException tE) {

                } catch (IOException e) {

                } catch (Exception e) {

                } finally {
                    try {
                        if (input != null)
                            input.close();
                        if (output != null)
                            output.close();


                    } catch (IOException ignored) {
                    }

                }
                // A download that failed frees its slot with a message that carries no result.
                if (status == ERROR && mHandler != null && !isInterrupted()) {
                    // A non-200 response or any exception before FINISHED leaves status at ERROR.
                    // That case posts a message with no data, so handleMessage still frees the
                    // slot and the counter and moves the queue forward.
                    mHandler.sendMessage(mHandler.obtainMessage(OBJECT_RETURN, mObject.downloadID, 0));
                }
                interrupt();
            }
        }

        /**
         * Returns the file content with a "\n" after every line, or null when the file cannot be
         * read.
         */
        private String readFile(String file) {
            try {
                StringBuffer sBuilder = new StringBuffer();
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = reader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }
                reader.close();
                return sBuilder.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Keeps what the listener needs alongside an upload reply, plus the thread so that
     * stopDownload can interrupt it.
     */
    private static class UploadObject {
        private String type;
        private boolean isFave;
        private String genre;
        private int sessionID;
        private Thread thread;

        UploadObject(String type, boolean isFave, Thread thread, String genre, int sessionID) {
            this.type = type;
            this.thread = thread;
            this.isFave = isFave;
            this.genre = genre;
            this.sessionID = sessionID;
        }
    }


    /**
     * One queued or running download. downloadID stays -1 until startDownload places the object in
     * a slot; thread is set at that point too.
     */
    private static class DownloadObject {
        private Thread thread;
        private String url;
        private String fileID;
        private String fragmentID;
        private String id;
        private int downloadID;
        private boolean deSerialize = false;
        private boolean needsResize = false;
        private boolean needsAlpha = true;

        DownloadObject(String inUrl, String inPath, String inID,
                       Thread inThread) {
            thread = inThread;
            url = inUrl;
            fileID = inPath;
            fragmentID = inID;
            downloadID = -1;
        }

        DownloadObject(String inUrl, String inPath, String inID,
                       Thread inThread, boolean resize, boolean alpha) {
            thread = inThread;
            url = inUrl;
            fileID = inPath;
            fragmentID = inID;
            needsResize = resize;
            needsAlpha = alpha;
            downloadID = -1;
        }

    }

    /**
     * Runs on the handler's thread for every worker message and afterwards always calls
     * startDownload, so a freed download slot is refilled from the queue at once.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == JSON_RETURN) {
            // Reads the upload's metadata from its slot before clearing it; for a failed upload
            // the reply string is empty.
            mListener.onDMFinished(msg.getData().getString(JSON_DOWNLOAD), mOnGoingUploads[msg.arg1].type, mOnGoingUploads[msg.arg1].isFave, mOnGoingUploads[msg.arg1].genre, mOnGoingUploads[msg.arg1].sessionID);
            mOnGoingUploads[msg.arg1] = null;
        } else if (msg.what == OBJECT_RETURN) {
            // A failed download has no data and hands on null.
            mListener.onDMFinished(msg.peekData());
            mOnGoingDownloads[msg.arg1] = null;
            // The count is decremented when a result message arrives, or in stopDownload.
            mCurrentDownloadCount--;

        }

        // Called after upload replies too, which is harmless because the queue only feeds download
        // slots.
        startDownload();
        return true;
    }
}
