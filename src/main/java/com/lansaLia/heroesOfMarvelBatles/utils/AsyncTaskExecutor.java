package com.lansaLia.heroesOfMarvelBatles.utils;

import android.os.AsyncTask;

public class AsyncTaskExecutor {

    /**
     * Runs the task on the thread pool, so that it does not wait behind other tasks.
     */
    @SafeVarargs
    public static <Params, Progress, Result> void executeConcurrently(AsyncTask<Params, Progress, Result> task, Params... params) {

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
