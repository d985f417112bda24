/*
 * Pairs a task status with the API response it came from. Both are set once in the constructor and
 * only read afterwards through the getters.
 */
package com.evnetra.drivin.app.tasks;

import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

public class TaskResponse<T> {

    private DrivinErrorManager.Status mTaskStatus;
    private ApiResponse<T> mResponse;

    public TaskResponse(DrivinErrorManager.Status taskStatus, ApiResponse<T> response) {
        mTaskStatus = taskStatus;
        mResponse = response;
    }

    public DrivinErrorManager.Status getTaskStatus() {
        return mTaskStatus;
    }

    public ApiResponse<T> getResponse() {
        return mResponse;
    }
}
