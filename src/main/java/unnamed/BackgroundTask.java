/*
 * Runs a task in three steps across threads: a hook on the calling thread, the work on a pool
 * thread, then a result hook on the main thread. Subclasses must supply doInBackground and may
 * override the two hooks.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's AsyncTask: start() calls onPreExecute on the caller's thread, runs doInBackground on a
 * shared pool, then posts onPostExecute with its result to the main looper.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    /**
     * One pool shared by every task of every subclass; a cached pool makes threads as needed, so
     * tasks run side by side instead of queueing.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void start(final Params... params) {
        // Runs before the work is handed off, so it always finishes before doInBackground starts.
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }
}
