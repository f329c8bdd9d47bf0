package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import android.os.AsyncTask;

/**
 * Base of the track-info loads, so the activity can hold and cancel whichever one runs.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
