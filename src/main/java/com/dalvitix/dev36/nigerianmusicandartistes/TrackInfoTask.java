package com.dalvitix.dev36.nigerianmusicandartistes;

import android.os.AsyncTask;

/**
 * Base type of the track-info tasks, so an activity can hold and cancel whichever one runs.
 * Results are delivered from onPostExecute, so a cancelled task calls back nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
