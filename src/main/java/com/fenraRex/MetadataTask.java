package com.fenraRex;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch a track's information for the track-info dialog. The
 * screens keep the pending task in one field and cancel it when the progress dialog is cancelled
 * or the screen goes away.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
