/*
 * Runs a consent screen that reads launch extras, shows a web preview with two buttons, and
 * returns a result to whichever activity started it. onCreate copies the extras into fields, wires
 * the UI, then runs init validation; missing extras or failed validation finish at once with an
 * error result. Both buttons launch the same download activity for a result, differing only in the
 * download-mode extra, and onActivityResult relays that child's ZOOP_RESULT string back under the
 * same keys. The ApiResultContainer callbacks receive replies to the backend event POST and, like
 * the onCreate failure paths, end through qtSendResponseToUser, which sets the result and
 * finishes.
 */
package sdk.zoop.one.offline_aadhaar.zoopActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.volley.Request;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.zoop.one.offline_aadhaar.R;
import sdk.zoop.one.offline_aadhaar.zoopController.ApiResultContainer;
import sdk.zoop.one.offline_aadhaar.zoopController.ApiResultController;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopConstantUtils;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopValidationUtils;

public class ZoopConsentActivity extends AppCompatActivity implements ApiResultContainer {

    private Button btnKycWebviewMode, btnKycAssistMode;
    private LinearLayout llInitLoader;
    /**
     * Filled from extras; qtEnvironment is later used as the host part of the event URL, so it
     * holds a host name rather than a full URL.
     */
    private String qtGatewayID, qtEnvironment, qtReqType;
    /**
     * Bundle.getString returns null for an absent key, so these empty defaults only survive when
     * there are no extras at all.
     */
    private String qtRegisteredEmail = "";
    private String qtRegisteredMobile = "";
    /**
     * Changed only when isUIDValid accepts the extra, so the download activity gets either a valid
     * UID or this empty string.
     */
    private String qtUID = "";
    private WebView uidaiPreview;

    /**
     * Bundle.getBoolean gives false when the key is absent.
     */
    private boolean isShareCodePrefill;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoop_consent);
        // Set up at the start of every creation, before extras are read, so later steps in
        // onCreate run with reporting already initialised.
        Sentry.init("https://SENTRY_PUBLIC_KEY@sentry.example/6", new AndroidSentryClientFactory(this));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            qtGatewayID = extras.getString("zoop_transaction_id");
            qtReqType = extras.getString("zoop_request_type");
            qtEnvironment = extras.getString("zoop_env");
            qtRegisteredEmail = extras.getString("zoop_registered_email");
            qtRegisteredMobile = extras.getString("zoop_registered_phone");
            isShareCodePrefill = extras.getBoolean("isShareCodePrefill");
            String uid = extras.getString("zoop_uid_number");
            if (ZoopValidationUtils.isUIDValid(uid)){
                qtUID = uid;
            }
            Log.i("QT_SDK_LOGS: ", qtGatewayID + " " + qtRegisteredEmail + " " + qtEnvironment);
        } else {
            // finish() does not end onCreate: return, or the validation below overwrites this result.
            qtSendResponseToUser("{\"sdk_response\":\"init params are null\"}", ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
            return;
        }


        // initUi runs before validation, so the preview loads and the buttons are wired even when
        // validation then finishes the activity. The intent it builds takes the field values as
        // they are at this point.
        initUi();

        String validationResult = ZoopValidationUtils.checkInitValidations(this, qtGatewayID, qtReqType, qtEnvironment);

        // The comparison is against the exact success JSON text, ignoring case; any other string,
        // even a differently spaced success message, goes back to the caller as an error.
        if (!validationResult.equalsIgnoreCase("{\"sdk_response\":\"Validation check successful\"}")) {
            qtSendResponseToUser(validationResult, ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
        }
    }

    private void initUi() {
        uidaiPreview = findViewById(R.id.wvUidaiPreview);
        uidaiPreview.loadUrl(getString(R.string.zoop_uidai_url));
        btnKycAssistMode = findViewById(R.id.btnProceedAssistmode);
        btnKycWebviewMode = findViewById(R.id.btnProceedWebviewMode);
        llInitLoader = findViewById(R.id.llConsentLoader);
        // The loader starts hidden; the error callback and qtSendResponseToUser hide it again.
        llInitLoader.setVisibility(View.GONE);

        // One intent is shared by both buttons, and each click overwrites zoop_download_mode
        // before launching, so the child sees the mode of the button just pressed. The request
        // type is the fixed string, not qtReqType.
        final Intent downloadKycIntent = new Intent(this, ZoopKycActivity.class);
        downloadKycIntent.putExtra("zoop_transaction_id", qtGatewayID);
        downloadKycIntent.putExtra("zoop_env", qtEnvironment);
        downloadKycIntent.putExtra("isShareCodePrefill", isShareCodePrefill);
        downloadKycIntent.putExtra("zoop_registered_email", qtRegisteredEmail);
        downloadKycIntent.putExtra("zoop_uid_number", qtUID);
        downloadKycIntent.putExtra("zoop_registered_phone", qtRegisteredMobile);
        downloadKycIntent.putExtra("zoop_request_type", "OFFLINE_AADHAAR");

        btnKycWebviewMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadKycIntent.putExtra("zoop_download_mode", "zoop_webview_mode");
                // This request code is the one onActivityResult checks for.
                startActivityForResult(downloadKycIntent, ZoopConstantUtils.REQUEST_AADHAARAPI);
            }
        });
        btnKycAssistMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadKycIntent.putExtra("zoop_download_mode", "zoop_assist_mode");
                startActivityForResult(downloadKycIntent, ZoopConstantUtils.REQUEST_AADHAARAPI);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("QT_SDK_LOGS: ","errorlevel 7: ");
        // Other request codes, or a null data intent, are only logged and leave this screen open.
        // If the child finishes without setting a result, Android delivers RESULT_CANCELED with
        // null data, which lands in the else branch.
        if (requestCode == ZoopConstantUtils.REQUEST_AADHAARAPI && null != data) {

            Log.d("QT_SDK_LOGS: ", " res cv" + resultCode);
            // Each branch copies the child's ZOOP_RESULT and tags the fixed request type; they
            // differ only in the code passed to setResult.
            if (resultCode==ZoopConstantUtils.OFFLINE_AADHAAR_SUCCESS) {
                Log.e("QT_SDK_LOGS: ","errorlevel 8: ");
                Intent BackIntent = new Intent();
                BackIntent.putExtra("ZOOP_RESULT", data.getStringExtra("ZOOP_RESULT"));
                BackIntent.putExtra("zoop_request_type", "OFFLINE_AADHAAR");
                setResult(ZoopConstantUtils.OFFLINE_AADHAAR_SUCCESS, BackIntent);
                finish();
            }
            else if (resultCode==ZoopConstantUtils.OFFLINE_AADHAAR_ERROR){
                Log.e("QT_SDK_LOGS: ","errorlevel 9: ");
                Intent BackIntent = new Intent();
                BackIntent.putExtra("ZOOP_RESULT", data.getStringExtra("ZOOP_RESULT"));
                BackIntent.putExtra("zoop_request_type", "OFFLINE_AADHAAR");
                setResult(ZoopConstantUtils.OFFLINE_AADHAAR_ERROR, BackIntent);
                finish();
            }
            else if (resultCode==RESULT_CANCELED){
                Log.e("QT_SDK_LOGS: ","errorlevel 10: ");
                Intent BackIntent = new Intent();
                BackIntent.putExtra("ZOOP_RESULT", data.getStringExtra("ZOOP_RESULT"));
                BackIntent.putExtra("zoop_request_type", "OFFLINE_AADHAAR");
                setResult(RESULT_CANCELED, BackIntent);
                finish();
            }
            else {
                // Any unrecognised result code is passed on to the caller as
                // OFFLINE_AADHAAR_ERROR.
                Log.e("QT_SDK_LOGS: ","errorlevel 11: ");
                Intent BackIntent = new Intent();
                BackIntent.putExtra("ZOOP_RESULT", data.getStringExtra("ZOOP_RESULT"));
                BackIntent.putExtra("zoop_request_type", "OFFLINE_AADHAAR");
                setResult(ZoopConstantUtils.OFFLINE_AADHAAR_ERROR, BackIntent);
                finish();
            }

        } else {
            Log.d("QT_SDK_LOGS: ", " res cv" + resultCode);
        }

    }

    @Override
    public void onBackPressed() {
        // Back press does not finish here: it asks for confirmation, and Yes reports event code
        // ZOOP_024 through ZoopValidationUtils with this activity as context. No dismisses the
        // dialog and nothing else happens.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Exit!")
                .setMessage("Are you sure you want to close?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("QT_SDK_LOGS: ", "from instr fragment onBackPressed: ");
                        ZoopValidationUtils.UpdateResultToBackend(ZoopConsentActivity.this, qtEnvironment,
                                qtGatewayID, "ZOOP_024", null);
                    }
                }).setNegativeButton("No", null).show();

    }

    /**
     * Builds the handleEvent path from qtEnvironment as the host and qtGatewayID as a path
     * segment, and POSTs a body of the form {"error_code": resultCode}. For example, resultCode
     * ZOOP_024 gives {"error_code":"ZOOP_024"}.
     */
    public void UpdateResultToBackend(String resultCode, String uid) {
        String url = "https://"+qtEnvironment+"/gateway/offline-aadhaar/"+qtGatewayID+"/handleEvent";

        JSONObject errorJson = new JSONObject();
        try {
            errorJson.put("error_code", resultCode);
        } catch (JSONException e) {
            // If put fails, the request still goes out with an empty JSON body.
            e.printStackTrace();
        }
        Log.d("QT_SDK_LOGS: ", url + "\n" + errorJson.toString());

        ApiResultController resultController = new ApiResultController();
        // This activity is both the context and the ApiResultContainer, so the reply comes back
        // through the callbacks below, with uid handed through to the controller.
        resultController.getService(ZoopConsentActivity.this, this, Request.Method.POST, url, errorJson, uid);


    }

    @Override
    public void onApiErrorResult(JSONObject error) {
        // Hides the loader, then returns the error JSON text to the caller with the error code and
        // finishes.
        llInitLoader.setVisibility(View.GONE);
        Log.e("QT_SDK_LOGS: ","errorlevel 5: "+error.toString());
        Log.d("QT_SDK_LOGS: ", error.toString());
        qtSendResponseToUser(error.toString(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);

    }

    @Override
    public void onApiSuccessResult(JSONObject success) {
        Log.e("QT_SDK_LOGS: ","errorlevel 6: "+success.toString());
        Log.d("QT_SDK_LOGS: ", success.toString());
        try {
            // getString throws JSONException if transaction_status or internal_status is missing.
            // That skips both result calls below and leaves the activity open.
            Log.d("QT_SDK_LOGS: ", success.getString("transaction_status") + " \\\\\\ " + success.getString("internal_status"));
            qtSendResponseToUser(success.toString(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
            // statusCode is compared as a string, so a numeric 200 and the text "200" both count
            // as success here.
            if (success.has("statusCode") && !success.getString("statusCode").equalsIgnoreCase("200")) {
                qtSendResponseToUser(success.toString(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onApiSuccessResult(JSONObject success, String UID) {

        Log.d("QT_SDK_LOGS: ", success.toString());
        try {

            Log.d("QT_SDK_LOGS: ", success.getString("transaction_status") + " \\\\\\ " + success.getString("internal_status"));
            qtSendResponseToUser(success.toString(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
            if (success.has("statusCode") && !success.getString("statusCode").equalsIgnoreCase("200")) {
                qtSendResponseToUser(success.toString(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Puts response under ZOOP_RESULT with the fixed request type, uses resultType as the activity
     * result code, and finishes. onCreate, onApiErrorResult and both success callbacks end through
     * this method.
     */
    public void qtSendResponseToUser(String response, int resultType) {
        Log.d("QT_SDK_LOGS: ", "sending data: " + response + " " + resultType);
        Intent BackIntent = new Intent();
        BackIntent.putExtra("ZOOP_RESULT", response);
        BackIntent.putExtra("zoop_request_type", "OFFLINE_AADHAAR");
        setResult(resultType, BackIntent);
        // may be called from onCreate before initUi has bound the loader
        if (llInitLoader != null) {
            llInitLoader.setVisibility(View.GONE);
        }
        finish();
    }
}
