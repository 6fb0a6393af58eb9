package ru.pelnetia.app4pda.icon;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A task whose work runs on an executor thread and whose result is delivered on the main thread.
 * The executor receives a TaskRunnable, through which the task can be found again.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "BackgroundTask #" + counter.getAndIncrement());
        }
    };
    public static final Executor executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), threadFactory);
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public enum TaskState {
        PENDING, RUNNING, FINISHED
    }

    private final int priority;
    private volatile TaskState state = TaskState.PENDING;

    public BackgroundTask() {
        this(Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * @param priority thread priority for the work, as in android.os.Process
     */
    public BackgroundTask(int priority) {
        this.priority = priority;
    }

    public TaskState getState() {
        return state;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> executeOnExecutor(Executor exec, final Params... params) {
        if (state != TaskState.PENDING) {
            throw new IllegalStateException("Task already " + state);
        }
        state = TaskState.RUNNING;
        exec.execute(new TaskRunnable(params));
        return this;
    }

    protected abstract Result doInBackground(Params... params);

    /**
     * Runs on the main thread with the result of doInBackground.
     */
    protected void onResult(Result result) {
    }

    protected void onProgress(Progress... progress) {
    }

    /**
     * Runs on the worker thread after doInBackground: marks the task finished and delivers the
     * result.
     */
    protected void finishTask(final Result result) {
        state = TaskState.FINISHED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                onResult(result);
            }
        });
    }

    public class TaskRunnable implements Runnable {
        private final Params[] params;

        TaskRunnable(Params[] params) {
            this.params = params;
        }

        public BackgroundTask getTask() {
            return BackgroundTask.this;
        }

        @Override
        public void run() {
            Process.setThreadPriority(priority);
            Result result = null;
            try {
                result = doInBackground(params);
            } finally {
                finishTask(result);
            }
        }
    }
}
