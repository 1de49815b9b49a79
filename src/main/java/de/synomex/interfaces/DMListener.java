package de.synomex.interfaces;

import android.os.Bundle;

/**
 * Interface for the Download Manager (DMBroadcastReceiver)
 */
public interface DMListener {
    /**
     * Two callbacks for a finished download: one with the values passed separately, one with them
     * packed in a Bundle.
     */
    void onDMFinished(String mimeType, String fileName, boolean successful, String titel, int id);
    void onDMFinished(Bundle args);
}
