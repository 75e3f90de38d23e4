/*
 * Common base for background jobs. It keeps the starting activity and a result callback, and on
 * the main thread it hands the result to the callback only while the weak reference to the
 * activity still resolves.
 */
package com.evmelio.photo.surgery.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private WeakReference<Activity> activityRef;
    protected boolean isActivityAlive() {
        Activity act = activityRef.get();
        return act != null;
    }

    ResultCallback listener = null;
    /**
     * Subclasses read this reference in doInBackground; the weak reference above decides whether
     * the result is delivered.
     */
    Activity activity = null;

    public BaseAsyncTask(Activity activity) {
        activityRef = new WeakReference<>(activity);
        this.activity = activity;
    }

    public void setListener(ResultCallback listener){
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Result result){
        Activity activity = activityRef.get();
        if (activity == null){
            return;
        }

        // With no listener set, the result is dropped.
        if(listener != null )
            listener.onResult(result);
    }

}
