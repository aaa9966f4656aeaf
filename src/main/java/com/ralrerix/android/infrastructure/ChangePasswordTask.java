/*
 * Request task that sends a changePassword call carrying the newPassword field, which must be set
 * before executeRequest runs, and passes parsed failure responses to errorCallback.onResult.
 */
package com.ralrerix.android.infrastructure;

import java.util.Map;

public class ChangePasswordTask extends BaseTask {
    public String newPassword;

    @Override
    public void onSuccess(String resp) {
        // A non-empty response body counts as a failure and is parsed by onFailure; an empty or
        // null body goes to errorCallback.onError.
        if (resp != null && !resp.isEmpty()) {
            onFailure(resp);
        } else if (errorCallback != null) {
            errorCallback.onError(resp);
        }
    }

    @Override
    public void onFailure(String resp){
        Map<String,Object> attr = parseResponse(resp);
        if (errorCallback != null) {
            errorCallback.onResult(attr);
        }
    }

    @Override
    public void executeRequest() {
        Map<String,Object> params = buildRequestParams();
        params.put("taskId", "changePassword");
        params.put("newPassword", this.newPassword);
        sendRequest("changePassword", params);
    }
}
