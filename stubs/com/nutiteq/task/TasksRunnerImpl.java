/*
 * Stand-in for the map library's task runner, which no registry serves: only its queue of
 * pending tasks, which nothing in this app runs.
 */
package com.nutiteq.task;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TasksRunnerImpl {
    private final ConcurrentLinkedQueue<Runnable> mQueue = new ConcurrentLinkedQueue<Runnable>();

    public ConcurrentLinkedQueue<Runnable> getQueue() {
        return mQueue;
    }
}
