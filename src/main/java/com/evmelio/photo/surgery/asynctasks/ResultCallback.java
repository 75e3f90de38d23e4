/*
 * Single-method callback through which BaseAsyncTask delivers a finished task's result on the main
 * thread.
 */
package com.evmelio.photo.surgery.asynctasks;

public interface ResultCallback<T>
{
    public void onResult(T result);
}
