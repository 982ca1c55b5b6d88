package com.lanrefen.tools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Worker threads, one per core, that run conversion units and count the finished ones. One
 * instance serves one batch; deleteInstance() ends it and the next getInstance() counts from 0.
 */
public class TaskQueue {
    private static TaskQueue instance;

    private final ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    private final AtomicInteger completed = new AtomicInteger();

    public static synchronized TaskQueue getInstance() {
        if (instance == null)
            instance = new TaskQueue();
        return instance;
    }

    public static synchronized int getCompletedTasks() {
        return (instance == null) ? 0 : instance.completed.get();
    }

    public static synchronized void deleteInstance() {
        if (instance != null)
            instance.pool.shutdown();
        instance = null;
    }

    public void addTask(final ThetaConvTask task) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                task.run();
                completed.incrementAndGet();
            }
        });
    }

    // Units not yet started are dropped.
    public void cancelAllTasks() {
        pool.shutdownNow();
    }
}
