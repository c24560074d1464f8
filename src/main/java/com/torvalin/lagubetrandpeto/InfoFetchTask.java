package com.torvalin.lagubetrandpeto;

import android.os.AsyncTask;

/**
 * A background fetch of track info for the info dialog; the screen keeps one and cancels it.
 *
 * @param <P> What the fetch starts from.
 */
public abstract class InfoFetchTask<P> extends AsyncTask<P, Void, Object> {
}
