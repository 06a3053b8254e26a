package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Stands in for ExoPlayer 2's DefaultRenderersFactory, which is not served here: only the
 * constructor the app calls when it asks for a download.
 */
public class DefaultRenderersFactory {
    public final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }
}
