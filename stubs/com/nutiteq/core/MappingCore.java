/*
 * Stand-in for the map library's MappingCore, which no registry serves: the shared task runner.
 */
package com.nutiteq.core;

import com.nutiteq.task.TasksRunnerImpl;

public class MappingCore {
    private static final MappingCore INSTANCE = new MappingCore();
    private final TasksRunnerImpl mTasksRunner = new TasksRunnerImpl();

    public static MappingCore getInstance() {
        return INSTANCE;
    }

    public TasksRunnerImpl getTasksRunner() {
        return mTasksRunner;
    }
}
