/*
 * Receives ApiResultController replies: success with or without a uid, or an error, each as JSON.
 */
package sdk.zoop.one.offline_aadhaar.zoopController;

import org.json.JSONObject;

public interface ApiResultContainer {
    void onApiSuccessResult(JSONObject responseFromServer, String UID);
    void onApiSuccessResult(JSONObject responseFromServer);
    void onApiErrorResult(JSONObject responseFromServer);
}
