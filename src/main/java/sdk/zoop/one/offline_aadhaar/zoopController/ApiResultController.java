/*
 * Sends one JSON request through a single Volley queue shared by every instance and routes the
 * reply to an ApiResultContainer. getService builds an AsyncJsonRequest with fixed headers, queues
 * it and returns at once. Volley later calls either the success listener or the error listener.
 * Each strips any top-level headers key and passes a JSONObject to the handler. The first call
 * must come from a live Activity, because its application context creates the queue.
 */
package sdk.zoop.one.offline_aadhaar.zoopController;

import android.app.Activity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.zoop.one.offline_aadhaar.R;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopStringUtils;

public class ApiResultController {
    /**
     * Static, so it lives as long as the process; it is created lazily on the first getService
     * call.
     */
    private static RequestQueue appRequestQueue;

    public void getService(final Activity activity, final ApiResultContainer responseHandler, int reqMethod, String REQUESTURL, final JSONObject reqJson, final String uid){
        AsyncJsonRequest asyncJsonRequest;
        asyncJsonRequest = new AsyncJsonRequest(reqMethod,REQUESTURL, reqJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                if(jsonObject.has("headers")){
                    jsonObject.remove("headers");
                }
                // A uid that passes ZoopStringUtils.isNotNullOrEmpty selects the two-argument
                // callback; a null or empty uid selects the one-argument one.
                if(ZoopStringUtils.isNotNullOrEmpty(uid)) {
                    responseHandler.onApiSuccessResult(jsonObject, uid);
                }else{
                    responseHandler.onApiSuccessResult(jsonObject);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                JSONObject err = null;
                String errStr = null;
                NetworkResponse response = error.networkResponse;
                try {
                    // A timeout or a lost connection gives no networkResponse, so the handler gets
                    // a JSON object whose error field holds the sdk_null_response_error string
                    // instead.
                    if (response != null && response.data != null) {
                        errStr = new String(response.data);
                        err = new JSONObject(errStr);
                        if(err.has("headers")){
                            err.remove("headers");
                        }
                        responseHandler.onApiErrorResult(err);
                    } else {
                        JSONObject nullJsonErr = new JSONObject("{ \"error\":\""+activity.getString(R.string.sdk_null_response_error)+"\"}");
                        responseHandler.onApiErrorResult(nullJsonErr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON, such as a proxy's HTML error page, goes on as the error text.
                    responseHandler.onApiErrorResult(new JSONObject(Collections.singletonMap("error", errStr)));
                }
            }
        }){
                @Override
                public Map<String, String> getHeaders () {
                    // Overriding replaces AsyncJsonRequest's own getHeaders, so every request sent
                    // from here carries these two headers.
                    Map<String, String> params = new HashMap();
                    params.put("Content-Type", "application/json");
                    params.put("x-quagga-gateway-open", "y");
                    return params;
                }
            };
            // One queue serves every call, so its dispatcher threads are started only once.
            if (appRequestQueue == null) {
                // The application context is used instead of the activity, so the long-lived queue
                // does not hold on to a finished activity.
                appRequestQueue = Volley.newRequestQueue(activity.getApplicationContext());
            }
            // A 50 second timeout with zero retries means the request is sent once, and a slow
            // reply ends in the error listener instead of a repeated POST.
            asyncJsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                    50000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            appRequestQueue.add(asyncJsonRequest);
    }
}
