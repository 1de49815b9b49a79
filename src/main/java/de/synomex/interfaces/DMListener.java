package de.synomex.interfaces;

import android.os.Bundle;

/**
 * Listener for the results of the DownloadManager
 */
public interface DMListener {
    /**
     * Two callbacks for a finished download: one with the values passed separately, one with them
     * packed in a Bundle.
     */
    void onDMFinished(String json, String methodName, boolean isFaves, String key, int sessionID);
    void onDMFinished(Bundle args);
}
