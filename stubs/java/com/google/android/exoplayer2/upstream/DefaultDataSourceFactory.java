/*
 * Stand-in for ExoPlayer 2 (a media renderer, not served here): only what PlayerActivity uses.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, String userAgent, BandwidthMeter listener) {
    }

    public DefaultDataSourceFactory(Context context, BandwidthMeter listener, DataSource.Factory baseFactory) {
    }
}
