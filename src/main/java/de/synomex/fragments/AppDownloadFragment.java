/*
 * Shows one app with an action button and a cancel button; the action button launches the app when
 * it is installed and otherwise starts a download. The name, package, image and file URL come from
 * arguments under the four key constants. A name matching the settings name switches to settings
 * mode, where the file is a zip unpacked into another app's data folder instead of an APK handed
 * to the installer. DownloadNewVersion downloads on a background thread and reports phases through
 * publishProgress, which onProgressUpdate turns into bar and text changes. isDownloading,
 * mDownloadNewVersion and mSelectedButton tie the buttons, the progress overlay and focus
 * together, and leaving the screen cancels any running download.
 */
package de.synomex.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import de.synomex.R;
import de.synomex.interfaces.InterfaceHomeFrag;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AppDownloadFragment extends Fragment implements View.OnFocusChangeListener {

    public static final String APP_NAME = "appName";
    public static final String APP_PACKAGE = "appPackage";
    public static final String APP_IMAGE = "appImage";
    public static final String APP_URL = "appURL";

    private String mAppName = "";
    private String mAppPkgName = "";
    private String mAppImageURL = "";
    private String mAppFileURL = "";
    /**
     * True when the name matches the settings name; picks a .zip target and the unpack step
     * instead of the installer.
     */
    private boolean isSettingsDownload = false;
    /**
     * Set while the task runs; makes the cancel button stop the download instead of going back.
     */
    private boolean isDownloading = false;

    private DownloadNewVersion mDownloadNewVersion;
    private TextView mAppNameText;
    private Button mActionButton;
    private Button mCancelButton;
    private ImageView mAppImageView;
    private TextView mBarText;
    private ProgressBar mBar;
    private View mTransLayer;
    /**
     * Button that gets focus back when the progress overlay hides: the button last clicked, or the
     * action button at start.
     */
    private View mSelectedButton;
    private TextView macInstructionText;
    private TextView macText;
    private InterfaceHomeFrag mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_app, container, false);
        // The host activity must implement InterfaceHomeFrag, otherwise this cast throws
        // ClassCastException.
        mListener = (InterfaceHomeFrag) getActivity();

        mAppNameText = v.findViewById(R.id.appNameText);
        mActionButton = v.findViewById(R.id.appActionButton);
        mCancelButton = v.findViewById(R.id.appCancelButton);
        mAppImageView = v.findViewById(R.id.appImage);
        mBarText = v.findViewById(R.id.loadingBarText);
        mBar = v.findViewById(R.id.appDownloadBar);
        mTransLayer = v.findViewById(R.id.transLayer);
        macInstructionText = v.findViewById(R.id.kodiMacText);
        macText = v.findViewById(R.id.kodiMacText2);

        Bundle args = getArguments();
        if (args != null) {
            mAppName = args.getString(APP_NAME, "");
            mAppPkgName = args.getString(APP_PACKAGE, "");
            mAppImageURL = args.getString(APP_IMAGE, "");
            mAppFileURL = args.getString(APP_URL, "");
        }

        // Settings mode is chosen by name alone, compared in lower case, so any capitalisation of
        // the name matches.
        if (mAppName.toLowerCase().equals("kodi settings")) {

            isSettingsDownload = true;
            String mac = getMACAddress();
            // getMACAddress returns null when no wlan0 interface is found or the lookup throws, so
            // a string resource telling where to find the address is shown instead; otherwise a
            // space separates the label from the address.
            mac = (mac == null) ? getString(R.string.macLocation) : " ".concat(mac);
            macInstructionText.setText(Html.fromHtml(getString(R.string.macInstruction)));
            macText.setText(getString(R.string.yourMac).concat(mac));
            macInstructionText.setVisibility(View.VISIBLE);
            macText.setVisibility(View.VISIBLE);
            // With no file URL there is nothing to download, so the action button is hidden and
            // focus moves to cancel.
            if (mAppFileURL.equals(""))
            {
                mActionButton.setVisibility(View.INVISIBLE);
                mCancelButton.requestFocus();
            }
        }

        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mSelectedButton = v;
                // Launching wins in either mode; the package check runs on every click, so an
                // install finished meanwhile is picked up.
                if (isPackageInstalled(mAppPkgName)) {
                    startApp(mAppPkgName);
                } else if (!isSettingsDownload) {
                    downloadApp();
                } else {
                    downloadSettings();
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDownloading) {
                    cancelDownload();
                } else {
                    getActivity().onBackPressed();
                }
            }
        });

        prepareUI();

        mBar.setMax(100);
        // An invisible view cannot take focus, so when the action button was hidden above, cancel
        // keeps focus.
        mActionButton.requestFocus();
        mSelectedButton = mActionButton;
        return v;
    }

    private void prepareUI() {

        mAppNameText.setText(mAppName);
        setActionButtonText();

        // Skips loading when no image URL was given; a failed load shows the noPhoto colour
        // instead.
        if (mAppImageURL.length() > 0)
            Glide.with(getActivity()).load(mAppImageURL).fitCenter().error(new ColorDrawable(getActivity().getResources().getColor(R.color.noPhoto))).into(mAppImageView);
    }

    private void setActionButtonText() {

        if (isPackageInstalled(mAppPkgName)) {
            mActionButton.setText(getString(R.string.kodiOpenApp));
        } else {
            mActionButton.setText(getString(R.string.kodiDownload));
        }
    }

    private void downloadApp() {

        // A new task is made per click because an AsyncTask can be executed only once.
        mDownloadNewVersion = new DownloadNewVersion();
        mDownloadNewVersion.execute();
    }

    /**
     * Looks only at the wlan0 interface and formats its hardware address as upper-case hex pairs
     * joined by colons, so six bytes give a 17-character string. Returns an empty string when that
     * interface has no hardware address, and null when no such interface exists or enumeration
     * throws.
     */
    private String getMACAddress() {

        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder builder = new StringBuilder();
                for (byte b : macBytes) {
                    builder.append(String.format("%02X:", b));
                }

                if (builder.length() > 0) {
                    // Drops the colon left after the last byte.
                    builder.deleteCharAt(builder.length() - 1);
                }
                return builder.toString();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    private void startApp(String packageName) {

        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
        startActivity(intent);
    }

    private void downloadSettings() {

        // Same task as downloadApp; isSettingsDownload decides inside doInBackground whether the
        // file is an APK or a zip.
        mDownloadNewVersion = new DownloadNewVersion();
        mDownloadNewVersion.execute();
    }

    /**
     * Also works with no task running, where it only clears the flag and hides the overlay.
     * cancel(true) interrupts the worker, and the loops check isCancelled as well; a cancelled
     * AsyncTask skips onPostExecute, so no toast appears.
     */
    private void cancelDownload() {

        if (mDownloadNewVersion != null) {
            mDownloadNewVersion.cancel(true);
            mDownloadNewVersion = null;
        }
        isDownloading = false;
        hideProgressMenu();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        // Lets the host activity react whenever this view gains focus.
        if (hasFocus) mListener.checkView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any download when the fragment leaves the screen; hideProgressMenu then runs as
        // well.
        cancelDownload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the label on return, for example from the installer, so a newly installed app
        // shows the open text.
        setActionButtonText();
    }

    private void showProgressMenu() {

        mBar.setProgress(0);
        mBar.setVisibility(View.VISIBLE);
        mBarText.setVisibility(View.VISIBLE);
        mTransLayer.setVisibility(View.VISIBLE);
        mBarText.setText(getString(R.string.preparingDownload));

        mCancelButton.setVisibility(View.VISIBLE);
        // Consumes every key except select, D-pad center and Enter, so D-pad moves cannot take
        // focus off cancel while the download runs and only pressing the button gets through.
        mCancelButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return (keyCode != KeyEvent.KEYCODE_BUTTON_SELECT &&
                        keyCode != KeyEvent.KEYCODE_DPAD_CENTER &&
                        keyCode != KeyEvent.KEYCODE_ENTER);
            }
        });
        mCancelButton.requestFocus();
    }

    private void hideProgressMenu() {

        mBar.setProgress(0);
        mBar.setVisibility(View.INVISIBLE);
        mBarText.setVisibility(View.INVISIBLE);
        mTransLayer.setVisibility(View.INVISIBLE);
        // Removes the key trap set in showProgressMenu so navigation works again.
        mCancelButton.setOnKeyListener(null);
        mSelectedButton.requestFocus();
    }

    private boolean isPackageInstalled(String packageName) {

        PackageManager pm = getActivity().getPackageManager();

        try {
            // Throws NameNotFoundException when the package is absent, which is the only
            // not-installed signal used here.
            pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    void openInstaller(String path) {

        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        File file = new File(path);
        Uri data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
            promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(file);
            promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        promptInstall.setDataAndType(data, "application/vnd.android.package-archive");
        getActivity().startActivity(promptInstall);
    }

    /**
     * Runs the download off the main thread. onProgressUpdate reads values[1] as a phase code and
     * values[0] as its number: 1 download percent, 2 unpack percent, 3 delete percent, 4 bytes
     * received over the last second or so, and 5 files counted so far.
     */
    class DownloadNewVersion extends AsyncTask<String, Integer, Boolean> {

        /**
         * Shared by countFiles and deleteDirectory; totalFiles is the denominator for the delete
         * percentage.
         */
        private int totalFiles, deletedFiles;

        protected void onPreExecute() {

            showProgressMenu();
            isDownloading = true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            if (values[1] == 2) {
                mBar.setProgress(values[0]);
                mBarText.setText(R.string.kodiBarCopy);
            }
            else if (values[1] == 3) {
                mBar.setProgress(values[0]);
                mBarText.setText(R.string.kodiDeleteFolder);
            }
            else if (values[1] == 4) {

                String speed, unitName;

                // Example: 1536 shows as 1.5 KB/s and 2097152 as 2.0 MB/s; the fixed English
                // locale keeps a dot as the decimal mark.
                if(values[0] < 1024) {
                    speed = String.valueOf(values[0]);
                    unitName = " B/s";
                }
                else if (values[0] < 1048576) {
                    float kbSize = (float)values[0] / 1024;
                    speed = String.format(new Locale("en"), "%.1f", kbSize);
                    unitName = " KB/s";
                }
                else
                {
                    float mbSize = (float)values[0] / 1024 / 1024;
                    speed = String.format(new Locale("en"), "%.1f", mbSize);
                    unitName = " MB/s";
                }

                mBarText.setText(getString(R.string.kodiBarDownload).concat(" (").concat(speed).concat(unitName).concat(")").concat(":"));
            }
            else if (values[1] == 5)
            {
                mBar.setProgress(0);
                mBarText.setText(getString(R.string.kodiPreparingDelete).concat("  ")
                        .concat(String.valueOf(values[0])).concat(" ").concat(getString(R.string.files)));
            }
            else {
                mBar.setProgress(values[0]);
            }
        }

        protected void onPostExecute(Boolean result) {

            hideProgressMenu();
            isDownloading = false;

            // Runs only when the task was not cancelled; false covers thrown exceptions and an old
            // settings folder that could not be deleted.
            if (result) {
                Toast.makeText(getActivity().getApplicationContext(), "Completed", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "Error: Try Again", Toast.LENGTH_SHORT).show();
            }
        }

        protected Boolean doInBackground(String... arg0) {
            boolean isNoError = true;

            try {
                URL url = new URL(mAppFileURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.connect();

                // Both file types go to the Download folder on external storage, named after the
                // app, so a later download overwrites the earlier file.
                String path = Environment.getExternalStorageDirectory() + "/Download/";
                File file = new File(path);

                if (!file.exists() || !file.isDirectory()) file.mkdirs();

                File outputFile;

                if (!isSettingsDownload)
                    outputFile = new File(file, mAppName + ".apk");
                else
                    outputFile = new File(file, mAppName + ".zip");

                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = connection.getInputStream();

                long total = 0;
                long progressSize = 0;
                long currentTime = System.currentTimeMillis();
                // -1 when the server sends no length; the bar then stays where it is
                long fileLength = connection.getContentLength();
                byte[] buffer = new byte[1024];
                int count = 0;

                while ((count = is.read(buffer)) != -1) {
                    if (isCancelled()) {
                        isNoError = false;
                        break;
                    }
                    fos.write(buffer, 0, count);
                    total += count;
                    progressSize += count;

                    // Once more than a second has passed, reports the bytes received since the
                    // last report as speed and restarts the window.
                    if ((System.currentTimeMillis() - currentTime) > 1000) {
                        publishProgress((int) progressSize, 4, (int) total / 1024);
                        currentTime = System.currentTimeMillis();
                        progressSize = 0;
                    }

                    // Example: 512000 of 2048000 bytes reports 25.
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength), 1);
                }
                fos.close();
                is.close();

                if (isNoError)
                {
                    if (!isSettingsDownload)
                    {
                        // Rebuilds the same path the file was written to.
                        openInstaller(path.concat(mAppName).concat(".apk"));
                    }
                    else
                    {
                        File myDir = new File(Environment.getExternalStorageDirectory() + "/android/data/org.xbmc.kodi/files/.kodi/");
                        if (!myDir.exists() || !myDir.isDirectory()) myDir.mkdirs();
                        boolean deleteStatus = true;
                        // Old contents are counted first so deleteDirectory can report a
                        // percentage, then removed, folder included; unzip recreates the folder
                        // through mkdirs.
                        if (myDir.exists()) {
                            deletedFiles = 0;
                            totalFiles = 0;
                            countFiles(myDir);
                            deleteStatus = deleteDirectory(myDir);
                        }
                        // The archive is unpacked only when the old folder itself was removed,
                        // since deleteDirectory's result covers just the top folder.
                        if (deleteStatus) {
                            publishProgress(0, 2);
                            unzip(outputFile, myDir);
                            myDir.delete();
                        } else isNoError = false;
                    }
                }



            } catch (Exception e) {
                isNoError = false;
            }

            return isNoError;
        }

        /**
         * Reads entries in stream order with ZipInputStream while ZipFile only supplies the entry
         * count for the percentage, so entry 5 of 20 reports 25. Cancellation is checked before
         * each entry is written.
         */
        void unzip(File zipFile, File location) throws IOException {
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            ZipFile zf = new ZipFile(zipFile);
            try {
                int totalZipFiles = zf.size();
                int countZipFiles = 0;
                byte[] buffer = new byte[8192];
                String locationPath = location.getCanonicalPath();
                ZipEntry ze;
                while ((ze = zin.getNextEntry()) != null) {
                    countZipFiles += 1;
                    if (isCancelled()) break;
                    publishProgress(countZipFiles * 100 / totalZipFiles, 2);
                    File unzipFile = new File(location, ze.getName());

                    // refuse entries that would land outside the target directory
                    String unzipPath = unzipFile.getCanonicalPath();
                    // The separator in the prefix test keeps a sibling that merely starts with the
                    // same text from passing; with target /a/b, the path /a/bc/x is rejected.
                    if (!unzipPath.equals(locationPath) && !unzipPath.startsWith(locationPath + File.separator)) {
                        throw new IOException("Entry outside target directory: " + ze.getName());
                    }

                    // Directory entries are created themselves and file entries get their parent
                    // folders, which also recreates the target after it was deleted.
                    File dir = ze.isDirectory() ? unzipFile : unzipFile.getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                    }

                    if (ze.isDirectory()) continue;

                    FileOutputStream fout = new FileOutputStream(unzipFile);
                    try {
                        int len;
                        // zin.read stops at the end of the current entry, so each file gets only
                        // its own bytes.
                        while ((len = zin.read(buffer)) != -1) {
                            fout.write(buffer, 0, len);
                        }
                    }
                    finally {
                        fout.close();
                    }
                }
            }

            finally {
                zin.close();
                zf.close();
            }
        }

        /**
         * Counts files only, not folders, recursing into subfolders and reporting the running
         * count under phase 5.
         */
        void countFiles(File fileOrDirectory) {
            if (fileOrDirectory.exists()){
                File[] files = fileOrDirectory.listFiles();
                for (int i = 0; i < files.length; i++)
                    if (files[i].isDirectory())
                        countFiles(files[i]);
                    else {
                        totalFiles += 1;
                        publishProgress(totalFiles, 5);
                    }
                }
        }

        /**
         * Deletes files depth first and reports each deletion against totalFiles, so with 12
         * counted files the third deletion reports 25. Only the top folder's delete result is
         * returned; anything left inside keeps that folder from being deleted and so makes the
         * result false.
         */
        boolean deleteDirectory(File fileOrDirectory) {
            if (fileOrDirectory.exists()){
                File[] files = fileOrDirectory.listFiles();
                for (int i = 0; i < files.length; i++)
                    if (files[i].isDirectory())
                        deleteDirectory(files[i]);
                    else {
                        files[i].delete();
                        deletedFiles += 1;
                        publishProgress(deletedFiles * 100 / totalFiles, 3);
                    }
            }
            return(fileOrDirectory.delete());
        }
    }
}
