package de.synomex.network;

import android.os.AsyncTask;

import de.synomex.activities.HomeActivity;
import de.synomex.activities.MainActivity;
import de.synomex.contents.ContentCache;
import de.synomex.contents.TVContent;
import de.synomex.contents.WorldTVContent;
import de.synomex.interfaces.TaskListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Sends one request to the server and hands the reply to its TaskListener on the main thread.
 * execute(json) answers onConnectorReturn(result); execute(json, tag) answers
 * onConnectorReturn(result, tag). A failed request answers with the empty string, and a cancelled
 * one does not answer. With the tag WORLDTV the first argument is a title: the world TV list in
 * ContentCache is searched for it and the hits are put into ContentCache.setWorldTVSearch.
 */
public class Connector extends AsyncTask<String, Void, String> {

    private TaskListener mListener;
    private String mTag;

    public Connector(TaskListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        if (params.length > 1) {
            mTag = params[1];
        }
        if (HomeActivity.WORLDTV.equals(mTag)) {
            return searchWorldTV(params[0]);
        }
        try {
            // Posted like DownloadManager.UploadThread does: one form field holding the JSON.
            HttpURLConnection conn = (HttpURLConnection) new URL(MainActivity.SERVER_ADDRESS).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] postData = ("inputValue=" + URLEncoder.encode(params[0], "UTF-8")).getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(postData.length);
            conn.getOutputStream().write(postData);

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null && !isCancelled()) {
                builder.append(line);
            }
            reader.close();
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private String searchWorldTV(String title) {
        ArrayList<TVContent> found = new ArrayList<>();
        WorldTVContent worldTV = ContentCache.getCache().getWorldTVArray();
        String text = title.toLowerCase();
        for (int i = 0; worldTV != null && i < worldTV.getSize(); i++) {
            for (TVContent tv : worldTV.getWorldTV(i)) {
                if (tv.getTitle() != null && tv.getTitle().toLowerCase().contains(text)) {
                    found.add(tv);
                }
            }
        }
        ContentCache.getCache().setWorldTVSearch(found);
        return title;
    }

    @Override
    protected void onPostExecute(String result) {
        if (mTag == null) {
            mListener.onConnectorReturn(result);
        } else {
            mListener.onConnectorReturn(result, mTag);
        }
    }
}
