package com.dalbevik.patrol.model.http;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.TaskInfo;

import io.reactivex.functions.Function;

/**
 * Checks the result of a path-task request: a task the server no longer has is removed from the
 * local records, then any non-success code becomes an error.
 */
public class ResultTimeUpdater implements Function<HttpResult<TaskInfo>, HttpResult<TaskInfo>> {
    private final long taskId;

    public ResultTimeUpdater(long taskId) {
        this.taskId = taskId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public HttpResult<TaskInfo> apply(HttpResult<TaskInfo> result) throws Exception {
        return PatrolRepository.handlePathTaskResult(taskId, result);
    }
}
