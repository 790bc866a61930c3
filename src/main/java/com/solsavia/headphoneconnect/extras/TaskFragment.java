package com.solsavia.headphoneconnect.extras;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A retained headless fragment that runs its TaskListener off the UI thread and keeps the result,
 * so a recreated host can pick up a load that is running or has ended
 */

public class TaskFragment extends Fragment {

    public static final String TAG = TaskFragment.class.getSimpleName();

    /** The result every listener returns on success */
    private static final int RESULT_SUCCESS = 2;
    /** The result before any run, none of the codes that the listeners return */
    private static final int RESULT_NONE = -1;

// ---------------------------------------------------------------------------------------------------------------------

    // A task's runs are serial, so two of its loads never touch the same table at once; a newer
    // run waits for the one it replaced. The one thread ends once idle.
    private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TaskListener listener;
    private volatile Map<Integer, Object> data = new HashMap<>();

    private int result = RESULT_NONE;
    private boolean running, calledPostExecute, started;
    /** The newest run, and the run the worker thread is in; a run is canceled once they differ */
    private volatile int generation, workingGeneration;

    public static TaskFragment newInstance() {
        return new TaskFragment();
    }

// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    public void onStop() {
        // A run that ends while stopped is not delivered; the host replays it in its onStart
        // through hasCalledPostExecute.
        started = false;
        super.onStop();
    }

// ---------------------------------------------------------------------------------------------------------------------

    public void setTaskListener(TaskListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a run. A run already going is canceled: its worker sees isCanceled(), its result is
     * dropped and onCancelled is called instead.
     */
    public void doTask() {
        final TaskListener taskListener = listener;
        final int runGeneration = ++generation;

        running = true;
        calledPostExecute = false;
        if (taskListener != null) taskListener.onPreExecute();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                workingGeneration = runGeneration;
                final int runResult = runGeneration == generation && taskListener != null ? taskListener.doInBackground() : RESULT_NONE;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (runGeneration != generation) {
                            if (listener != null) listener.onCancelled();
                            return;
                        }

                        result = runResult;
                        running = false;
                        if (started) onPostExecute();
                    }
                });
            }
        });
    }

    /** Delivers the last result to the listener, if one is attached */
    public void onPostExecute() {
        if (listener != null) {
            calledPostExecute = true;
            listener.onPostExecute();
        }
    }

    /** Called from the worker thread; the message reaches onProgressUpdate on the UI thread */
    public void publishProgress(final String progress) {
        final int runGeneration = workingGeneration;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (runGeneration == generation && listener != null) listener.onProgressUpdate(progress);
            }
        });
    }

// ---------------------------------------------------------------------------------------------------------------------

    public boolean isRunning() {
        return running;
    }

    public boolean isCanceled() {
        return workingGeneration != generation;
    }

    public boolean isSuccessful() {
        return result == RESULT_SUCCESS;
    }

    public int getResult() {
        return result;
    }

    public boolean hasCalledPostExecute() {
        return calledPostExecute;
    }

    /** Forgets the last result, so a replay shows nothing */
    public void resetTask() {
        result = RESULT_NONE;
    }

    public Map<Integer, Object> getData() {
        return data;
    }

    public void setData(Map<Integer, Object> data) {
        this.data = data;
    }

    public void resetData() {
        data = new HashMap<>();
    }

// ---------------------------------------------------------------------------------------------------------------------

    /**
     * The work of a TaskFragment: doInBackground runs on a worker thread and returns the result
     * code (2 is success), every other method runs on the UI thread
     */
    public interface TaskListener {
        void onPreExecute();

        int doInBackground();

        void onProgressUpdate(String progress);

        void onPostExecute();

        void onCancelled();
    }
}
