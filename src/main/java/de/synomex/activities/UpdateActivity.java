/*
 * Shows an update prompt, downloads an APK from the URL passed in the intent into the external
 * Download folder, and hands the file to the system package installer. downloadApp toggles between
 * starting a DownloadNewVersion AsyncTask and cancelling it. isDownloading records which of the
 * two applies. The task streams the file in the background and reports progress and completion on
 * the UI thread. If FORCE_KEY is set, leaving the prompt closes the whole task stack instead of
 * only this screen. Write permission for storage is checked on create, either by explaining it in
 * MessageActivity or by requesting it directly.
 */
package de.synomex.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import de.synomex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateActivity extends AppCompatActivity
{
    /**
     * Intent extra holding the address of the APK to download.
     */
    public static final String URL_KEY = "update_url";
    /**
     * Intent extra marking the update as mandatory; defaults to false.
     */
    public static final String FORCE_KEY = "force_key";

    private DownloadNewVersion mDownloadNewVersion;
    private Button cancelButton;
    private Button downloadButton;
    private TextView mainText;
    private TextView mBarText;
    private ProgressBar mBar;
    /**
     * True from the start of a download until it is cancelled or finishes, and decides which
     * branch downloadApp takes.
     */
    private boolean isDownloading = false;
    private boolean isForce = false;

    private String appURL;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        this.setFinishOnTouchOutside(false);

        appURL = getIntent().getStringExtra(URL_KEY);
        isForce = getIntent().getBooleanExtra(FORCE_KEY, false);

        mBarText = findViewById(R.id.loadingBarText);
        mBar = findViewById(R.id.appDownloadBar);
        downloadButton = findViewById(R.id.DownloadButton);
        cancelButton = findViewById(R.id.cancelButton);
        mainText = findViewById(R.id.appNameText);

        mBar.setMax(100);
        // An optional update swaps in the optional wording and a skip label; a forced update keeps
        // the layout's own texts.
        if (!isForce)
        {
            mainText.setText(getString(R.string.updateText));
            cancelButton.setText(getString(R.string.skipUpdate));
        }

        checkPermission();
    }
    /**
     * Acts only on API 23 and later when write permission is missing. If a rationale should be
     * shown, it opens MessageActivity with request code 100. Otherwise it asks the system directly
     * with request code 110.
     */
    private boolean checkPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    Intent intent = new Intent(this,MessageActivity.class);
                    Bundle b = new Bundle();
                    b.putString(MainActivity.MESSAGE_KEY,getString(R.string.storagePermission));

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtras(b);

                    startActivityForResult(intent,100);
                }
                else
                {
                    ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},110);
                }
            }
        }
        return false;
    }

    /**
     * A new task is created on each start because an AsyncTask instance can execute only once. On
     * cancel, cancel(true) stops the task, whose loop also checks isCancelled so no install is
     * launched. The bar and the button label are then reset.
     */
    public void downloadApp(View v)
    {
        if (!isDownloading)
        {
            mDownloadNewVersion = new DownloadNewVersion();
            mDownloadNewVersion.execute();
            downloadButton.setText(getString(R.string.kodiCancel));
            isDownloading = true;
        }
        else
        {
            if (mDownloadNewVersion != null)
            {
                mDownloadNewVersion.cancel(true);
                mDownloadNewVersion = null;
            }
            mBar.setProgress(0);
            mBar.setVisibility(View.INVISIBLE);
            mBarText.setVisibility(View.INVISIBLE);
            downloadButton.setText(getString(R.string.updateDownloadButton));
            isDownloading = false;
        }
    }

    /**
     * The String parameters are not read. Progress is a percentage, and the Boolean result reports
     * whether the download completed and the installer was started.
     */
    class DownloadNewVersion extends AsyncTask<String,Integer,Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            mBar.setVisibility(View.VISIBLE);
            mBarText.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            // Only the first published value, the percentage, is used; the second value is
            // ignored.
            mBar.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            mBar.setProgress(0);
            mBar.setVisibility(View.INVISIBLE);
            mBarText.setVisibility(View.INVISIBLE);
            downloadButton.setText(getString(R.string.updateDownloadButton));
            isDownloading = false;

            if(result) {
                Toast.makeText(getApplicationContext(), "Completed", Toast.LENGTH_SHORT).show();
            } else{
                Toast.makeText(getApplicationContext(), "Error: Try Again", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Copies the response in 1 KB chunks to Download/synomex.apk, replacing any existing file.
         * Returns true only when the stream ended normally and the installer intent was started.
         * Any exception, including one thrown by openNewVersion, yields false, and a cancelled run
         * also returns false and leaves the partial file behind.
         */
        @Override
        protected Boolean doInBackground(String... arg0) {
            boolean isDone = false;
            try {
                URL url = new URL(appURL);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.connect();

                // Ends with a slash because openNewVersion appends the file name directly to this
                // path.
                String path = Environment.getExternalStorageDirectory() + "/Download/";
                File file = new File(path);
                if(!(file.exists() && file.isDirectory()))
                {
                    file.mkdirs();
                }
                File outputFile = new File(file, "synomex.apk");
                if(outputFile.exists()) {
                    outputFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(outputFile);

                InputStream is = connection.getInputStream();

                // -1 when the server sends no length; the bar then stays where it is
                long fileLength = connection.getContentLength();
                long total = 0;

                byte[] buffer = new byte[1024];
                int count = 0;
                boolean cancelled = false;
                while ((count = is.read(buffer)) != -1)
                {
                    if (isCancelled()) {
                        cancelled = true;
                        break;
                    }
                    fos.write(buffer, 0, count);
                    total += count;

                    if (fileLength > 0) {
                        // Computed in long so total*100 cannot overflow for large files; for
                        // example, 512000 of 1024000 bytes gives 51200000 / 1024000 = 50.
                        int p = (int) ((total * 100) / fileLength) ;
                        publishProgress(p,1);
                    }
                }
                fos.close();
                is.close();
                // The installer is opened only after the whole stream has been written.
                if(!cancelled) {
                    openNewVersion(path);
                    isDone = true;
                }
            } catch (Exception e) {
                isDone = false;
            }
            return isDone;
        }
    }

    void openNewVersion(String location) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File f = new File(location + "synomex.apk");
        Uri file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            file = FileProvider.getUriForFile(UpdateActivity.this, getApplicationContext().getPackageName() + ".provider", f);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            file = Uri.fromFile(f);
        }
        // Added after setFlags, because setFlags replaces all earlier flags and would otherwise
        // drop this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(file, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * A running download is cancelled first through downloadApp, which also resets the progress
     * UI. A forced update then calls finishAffinity, closing this activity and the ones below it
     * in the same task. An optional one returns RESULT_OK to the caller.
     */
    public void cancelDownload(View v)
    {
        if (isDownloading)
           downloadApp(null);

        if (isForce)
        {
            finishAffinity();
        }
        else
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The task is cancelled and cleared here, so the downloadApp call below only resets the UI
        // and flag.
        if (mDownloadNewVersion != null)
        {
            mDownloadNewVersion.cancel(true);
            mDownloadNewVersion = null;
        }
        // the cancelled download no longer shows as running
        if (isDownloading)
            downloadApp(null);
    }

    /**
     * Back acts like the cancel button, so during a forced update it also closes the app's
     * activities.
     */
    @Override
    public void onBackPressed() {
        cancelDownload(null);
    }
}
