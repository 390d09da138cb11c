package sdk.zoop.one.offline_aadhaar.zoopController;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * The Volley request that ApiResultController sends: the JSON body goes out as the request body
 * and the server's reply reaches the listener as a JSONObject.
 */
public class AsyncJsonRequest extends JsonObjectRequest {

    public AsyncJsonRequest(int method, String url, JSONObject jsonRequest,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }
}
