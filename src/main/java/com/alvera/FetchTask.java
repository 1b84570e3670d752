package com.alvera;

import android.os.AsyncTask;

/**
 * The base of the track info tasks (stream status, asset tags, URL tags). The screens hold the running one in a
 * FetchTask field, so that cancelling the progress dialog can cancel(true) it whatever its kind.
 */
abstract class FetchTask<P, R> extends AsyncTask<P, Void, R> {
}
