package app.core.common;

import android.os.AsyncTask;

/**
 * The base of the screens' background loads.
 */
public abstract class AsyncLoadTask<P, Pr, R> extends AsyncTask<P, Pr, R> {
}
