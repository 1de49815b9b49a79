/*
 * Stand-in for ExoPlayer 2 (a media renderer, not served here): only what PlayerActivity uses.
 */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
