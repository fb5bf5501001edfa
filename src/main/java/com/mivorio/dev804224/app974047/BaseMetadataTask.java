package com.mivorio.dev804224.app974047;

import android.os.AsyncTask;

/**
 * Common type of the track info tasks, so a screen can keep whichever one runs in one field and
 * cancel it with cancel(true).
 */
public abstract class BaseMetadataTask<Params> extends AsyncTask<Params, Void, Object> {
}
