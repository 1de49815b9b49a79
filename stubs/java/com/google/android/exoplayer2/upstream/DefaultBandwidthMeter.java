/*
 * Stand-in for ExoPlayer 2 (a media renderer, not served here): only what PlayerActivity uses.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter {
}
