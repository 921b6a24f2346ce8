package com.belrino.gvphone.common;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Runs the app's background work off the main thread. */
public class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** Incoming messages are stored one after another, in the order they came. */
    private final ExecutorService messages = Executors.newSingleThreadExecutor();

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void runMessageTask(Runnable task) {
        messages.execute(task);
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }

    public Future submit(Callable task) {
        return pool.submit(task);
    }
}
