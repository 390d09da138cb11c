/*
 * Builds JSON bodies for the backend and reports error events to it. paramsRequiredToUpdateBackend
 * packs the environment, transaction id, uid and error code into one object, which the JSONObject
 * overload of UpdateResultToBackend unpacks; the other overload takes the same values directly.
 * Each overload builds the event address from the environment and transaction id. It then casts
 * the activity to ApiResultContainer and passes a body holding only error_code to
 * ApiResultController.getService with the POST method. The reqJson overloads build the body for a
 * base64-encoded XML file upload.
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

import android.app.Activity;
import android.util.Log;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.zoop.one.offline_aadhaar.zoopController.ApiResultContainer;
import sdk.zoop.one.offline_aadhaar.zoopController.ApiResultController;

public class ZoopJSONUtils {


    /**
     * The key strings here must match the ones UpdateResultToBackend reads. A null argument leaves
     * its key absent, because JSONObject.put with a null value removes the key, and the later
     * getString for that key then throws.
     */
    public static JSONObject paramsRequiredToUpdateBackend(String environment, String zoopTransactionId, String uid_number, String errorCode) {
        JSONObject requestedJsonParams = new JSONObject();
        try {

            requestedJsonParams.put(ZoopConstantUtils.ZOOP_BASE_URL, environment);
            requestedJsonParams.put(ZoopConstantUtils.ZOOP_TRANSACTION_ID, zoopTransactionId);
            requestedJsonParams.put("zoop_uid", uid_number);
            requestedJsonParams.put("zoop_error_code", errorCode);
        }catch (Exception e){
            e.printStackTrace();
        }
        return requestedJsonParams;
    }

    /**
     * If any of the four keys is missing, getString throws JSONException; the catch logs it and no
     * request is sent. A ClassCastException from the cast, when the activity does not implement
     * ApiResultContainer, is not caught here.
     */
    public static void UpdateResultToBackend(JSONObject requiredParams, Activity activity) {
        String url = null;
        try {
            // The environment value becomes the host directly after the scheme, so it must be a
            // bare host name. For example, transaction id T1 gives the path
            // /gateway/offline-aadhaar/T1/handleEvent.
            url = "https://" + requiredParams.getString("zoop_env") + "/gateway/" + "offline-aadhaar" +
                    "/" + requiredParams.getString(ZoopConstantUtils.ZOOP_TRANSACTION_ID) + "/handleEvent";
            JSONObject errorJson = new JSONObject();

            errorJson.put("error_code", requiredParams.getString("zoop_error_code"));


            Log.d(ZoopConstantUtils.ZOOP_TAG, url + "\n" + errorJson.toString());


            ApiResultController resultContoller = new ApiResultController();
            resultContoller.getService(activity,(ApiResultContainer)activity,Request.Method.POST,url,errorJson,requiredParams.getString("zoop_uid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null inputs do not stop this request. A null environment or transaction id appears as the
     * text null in the address, and a null error code leaves the body empty.
     */
    public static void UpdateResultToBackend(Activity activity, String req_environment,String req_transaction_id, String error_code,String zoop_uid) {
        String url =  "https://" + req_environment + "/gateway/" + "offline-aadhaar" +
                    "/" + req_transaction_id + "/handleEvent";
                    JSONObject errorJson = new JSONObject();
                   try{
                       errorJson.put("error_code", error_code);
                   } catch (JSONException e) {
                       e.printStackTrace();
                   }
            Log.d(ZoopConstantUtils.ZOOP_TAG, url + "\n" + errorJson.toString());
                    ApiResultController resultContoller = new ApiResultController();
                    resultContoller.getService(activity,(ApiResultContainer)activity,Request.Method.POST,url,errorJson,zoop_uid);
    }

    /**
     * Email and mobile are added only when they hold non-blank text; every other key is always
     * put. A null password or file drops its key.
     */
    public static JSONObject reqJson(String base64String, String qt_password,String email_id, String mobile_number) {

        JSONObject reqJson=new JSONObject();
        try{
            reqJson.put("mode","xml");
            reqJson.put("get_detailed_address","Y");
            if (ZoopStringUtils.isNotNullOrEmpty(email_id)){
                reqJson.put("email",email_id);
            }
            if (ZoopStringUtils.isNotNullOrEmpty(mobile_number)){
                reqJson.put("mobile",mobile_number);
            }
            reqJson.put("source", "ANDROID");
            reqJson.put("password",qt_password);
            reqJson.put("request_consent","Y");
            reqJson.put("file", base64String);
            reqJson.put("purpose", "Testing API mode");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return reqJson;

    }

    /**
     * Builds the same body as the four-argument form, but with no email or mobile keys.
     */
    public static JSONObject reqJson(String base64String, String qt_password) {

        JSONObject reqJson=new JSONObject();
        try{
            reqJson.put("mode","xml");
            reqJson.put("source","ANDROID");
            reqJson.put("get_detailed_address","Y");
            reqJson.put("file", base64String);
            reqJson.put("password",qt_password);
            reqJson.put("purpose","Testing API mode");
            reqJson.put("request_consent","Y");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return reqJson;
    }
}
