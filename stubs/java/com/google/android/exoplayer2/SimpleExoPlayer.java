/*
 * Stand-in for ExoPlayer 2 (a media renderer, not served here): only what PlayerActivity uses.
 * It decodes and shows nothing: it keeps the prepared source and the play state, opens the
 * source's address on a worker thread, and reports STATE_READY, or onPlayerError when the source
 * cannot be loaded, on the thread that made the player.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class SimpleExoPlayer implements Player {

    private final Handler handler = new Handler(Looper.myLooper());
    private final ArrayList<EventListener> listeners = new ArrayList<>();
    private MediaSource source;
    private boolean playWhenReady;
    private boolean released;

    SimpleExoPlayer() {
    }

    public void prepare(final MediaSource mediaSource) {
        source = mediaSource;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception failure = null;
                try (InputStream in = new URL(mediaSource.getUri().toString()).openStream()) {
                    in.read();
                } catch (Exception e) {
                    failure = e;
                }
                final ExoPlaybackException error = failure == null ? null : new ExoPlaybackException(failure);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released || source != mediaSource) {
                            return;
                        }
                        for (EventListener listener : new ArrayList<>(listeners)) {
                            if (error != null) {
                                listener.onPlayerError(error);
                            } else {
                                listener.onPlayerStateChanged(playWhenReady, STATE_READY);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void release() {
        released = true;
        listeners.clear();
    }
}
