/*
 * Runs a verification flow that downloads an XML document inside a fragment, reports errors to a
 * backend and hands a result back to the launching activity. onCreate fills the fields from launch
 * extras. zoopDownloadMode then picks the assist-mode fragment or the web-view fragment, which is
 * built at once if the permission check passes, or later in the permission callback. Fragment
 * listeners report download and camera errors, and the ApiResultContainer callbacks read the
 * returned JSON to either finish with an error or put a download fragment back on screen. Every
 * exit packs the result string and a fixed request type into an Intent, sets the result code and
 * finishes.
 */
package sdk.zoop.one.offline_aadhaar.zoopActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.zoop.one.offline_aadhaar.R;
import sdk.zoop.one.offline_aadhaar.zoopController.ApiResultContainer;
import sdk.zoop.one.offline_aadhaar.zoopFragment.XmlAssistModeFragment;
import sdk.zoop.one.offline_aadhaar.zoopFragment.XmlWebViewFragment;
import sdk.zoop.one.offline_aadhaar.zoopFragment.ZoopFaceMatchFragment;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopConstantUtils;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopStringUtils;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopValidationUtils;

/**
 * Listens to both download fragments and to the face match fragment, so all three report back to
 * this one activity, and each of them is shown in R.id.zoopFragmentLayout.
 */
public class ZoopKycActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        XmlWebViewFragment.DownloadXmlListener,
        XmlAssistModeFragment.DownloadXmlListener,
        ZoopFaceMatchFragment.CameraInteractionListener,
        ApiResultContainer {


    /**
     * Launch extras kept for the life of the activity and passed to every fragment built here;
     * zoopEnv and zoopTransactionId also go with each backend report.
     */
    private String zoopTransactionId, zoopRequestType, zoopEnv;
    /**
     * These start as empty strings, but Bundle.getString returns null for a missing key, so after
     * onCreate the email, phone and address may be null; zoopUID stays empty unless the supplied
     * UID passes isUIDValid.
     */
    private String zoopRegisteredEmail = "", zoopRegisteredPhone = "", zoopUID="", zoopDetailedAddress="";

    /**
     * Loading overlay, shown from onCreate until a fragment is attached or the activity finishes.
     */
    private LinearLayout llInitLoader;

    /**
     * Compared ignoring case with "zoop_assist_mode"; any other value selects the web-view
     * fragment.
     */
    private String zoopDownloadMode;
    private boolean isShareCodePrefill;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zoop_kyc);

        // Made visible first, so the screen shows loading while extras are read and permissions
        // are checked.
        llInitLoader = findViewById(R.id.zoopInitLoader);
        llInitLoader.setVisibility(View.VISIBLE);

        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            zoopTransactionId = bundle.getString("zoop_transaction_id");
            zoopRequestType = bundle.getString("zoop_request_type");
            zoopEnv = bundle.getString("zoop_env");
            zoopRegisteredEmail = bundle.getString("zoop_registered_email");
            zoopRegisteredPhone = bundle.getString("zoop_registered_phone");
            isShareCodePrefill = bundle.getBoolean("isShareCodePrefill");

            // Read into a local so that an invalid UID never reaches zoopUID; a UID that fails
            // isUIDValid leaves zoopUID as "", and the fragment then gets the empty string.
            String uid = bundle.getString("zoop_uid_number");

            zoopDownloadMode = bundle.getString("zoop_download_mode");

            Log.i("QT_SDK_LOGS: ","mode: "+zoopDownloadMode);

            if(ZoopValidationUtils.isUIDValid(uid))
                zoopUID = uid;

            zoopDetailedAddress = bundle.getString("zoop_parsed_address");
        }else {
            // Without extras there is no transaction to run, so the activity finishes at once with
            // an error result; the return also stops the permission check from running.
            qtSendResponseToUser("{\"sdk_response\":\"init params are null\"}", ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
            return;
        }

        // When this returns false, the loader stays visible and the fragment is built instead in
        // onRequestPermissionsResult, which repeats the same mode choice.
        if(ZoopValidationUtils.checkAndRequestPermissions(ZoopKycActivity.this)){
            if(zoopDownloadMode.equalsIgnoreCase("zoop_assist_mode")){
                Log.i("QT_SDK_LOGS: ","mode: "+zoopDownloadMode);

                XmlAssistModeFragment uidaiAssistFragment = XmlAssistModeFragment.newInstance(zoopTransactionId,zoopEnv,zoopRegisteredEmail,zoopRegisteredPhone,zoopUID, isShareCodePrefill);
                initializeKycFragment(uidaiAssistFragment, "zoopUidaiWebviewFragment");
                llInitLoader.setVisibility(View.GONE);
            }else {
                XmlWebViewFragment uidaiFragment = XmlWebViewFragment.newInstance(zoopTransactionId,zoopEnv,zoopRegisteredEmail,zoopRegisteredPhone,zoopUID, isShareCodePrefill);
                initializeKycFragment(uidaiFragment, "zoopUidaiWebviewFragment");
                llInitLoader.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Forwards the result of a child activity started with REQUEST_AADHAARAPI. Success, error and
     * cancel codes pass through as they are, and any other code is reported as an error; each
     * carries the child's ZOOP_RESULT extra and the fixed request type. A result with null data,
     * or any other request code, is only logged, and the activity stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("QT_SDK_LOGS: ","errorlevel 11: ");
        if (requestCode == ZoopConstantUtils.REQUEST_AADHAARAPI && null != data) {
            Log.d("QT_SDK_LOGS: "," res v2" +  resultCode);
            if(resultCode ==  ZoopConstantUtils.OFFLINE_AADHAAR_SUCCESS){
                Log.e("QT_SDK_LOGS: ","errorlevel 12: ");
                Intent BackIntent = new Intent();
                BackIntent.putExtra("ZOOP_RESULT", data.getStringExtra("ZOOP_RESULT"));
                BackIntent.putExtra("zoop_request_type", "OFFLINE_AADHAAR");
                setResult(ZoopConstantUtils.OFFLINE_AADHAAR_SUCCESS, BackIntent);
                finish();
            }else if(resultCode ==  ZoopConstantUtils.OFFLINE_AADHAAR_ERROR){
                Log.e("QT_SDK_LOGS: ","errorlevel 13: ");
                Intent BackIntent = new Intent();
                BackIntent.putExtra("ZOOP_RESULT", data.getStringExtra("ZOOP_RESULT"));
                BackIntent.putExtra("zoop_request_type", "OFFLINE_AADHAAR");
                setResult(ZoopConstantUtils.OFFLINE_AADHAAR_ERROR, BackIntent);
                finish();
            }else if(resultCode ==  RESULT_CANCELED){
                Log.e("QT_SDK_LOGS: ","errorlevel 14: ");
                Intent BackIntent = new Intent();
                BackIntent.putExtra("ZOOP_RESULT", data.getStringExtra("ZOOP_RESULT"));
                BackIntent.putExtra("zoop_request_type", "OFFLINE_AADHAAR");
                setResult(RESULT_CANCELED, BackIntent);
                finish();
            }else {
                // Any result code other than the three checked above lands here, and the caller
                // receives OFFLINE_AADHAAR_ERROR instead.
                Log.e("QT_SDK_LOGS: ","errorlevel 15: ");
                Intent BackIntent = new Intent();
                BackIntent.putExtra("ZOOP_RESULT", data.getStringExtra("ZOOP_RESULT"));
                BackIntent.putExtra("zoop_request_type", "OFFLINE_AADHAAR");
                setResult(ZoopConstantUtils.OFFLINE_AADHAAR_ERROR, BackIntent);
                finish();
            }
        }else{
            Log.d("QT_SDK_LOGS: "," res v2" +  resultCode);
        }

    }

    /**
     * Only REQUEST_ID_MULTIPLE_PERMISSIONS is handled; any other request code falls through the
     * switch and does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("QT_SDK_LOGS: ","Permission callback called-------");
        switch (requestCode) {
            case ZoopConstantUtils.REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // The outcome is decided by the string this helper returns, not by reading
                // grantResults here.
                String onPermissionRequested = ZoopValidationUtils.onRequestPermission(ZoopKycActivity.this, permissions, grantResults);

                // The match is against one exact message, ignoring case. Null means the rationale
                // dialog is shown; any other text is returned to the caller as a 400 result.
                if("{\"sdk_response\":\"Required permission granted.\"}".equalsIgnoreCase(onPermissionRequested)){
                    // Same mode choice as in onCreate, repeated because onCreate skipped it while
                    // permissions were pending.
                    if(zoopDownloadMode.equalsIgnoreCase("zoop_assist_mode")){
                        XmlAssistModeFragment uidaiAssistFragment = XmlAssistModeFragment.newInstance(zoopTransactionId,zoopEnv,zoopRegisteredEmail,zoopRegisteredPhone,zoopUID, isShareCodePrefill);
                        initializeKycFragment(uidaiAssistFragment, "zoopUidaiWebviewFragment");
                        llInitLoader.setVisibility(View.GONE);
                    }else {
                        XmlWebViewFragment uidaiFragment = XmlWebViewFragment.newInstance(zoopTransactionId,zoopEnv,zoopRegisteredEmail,zoopRegisteredPhone,zoopUID, isShareCodePrefill);
                        initializeKycFragment(uidaiFragment, "zoopUidaiWebviewFragment");
                        llInitLoader.setVisibility(View.GONE);
                    }
                }
                else if (onPermissionRequested != null) {
                    qtSendResponseToUser(onPermissionRequested, ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
                }
                break;
            }

        }
    }

    /**
     * Adds the given fragment to the main screen layout, removing the fragment currently shown there.
     */
    private void initializeKycFragment(Fragment fragment, String FRG_TAG) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Looks up the fragment now in the container. Removing it in the same transaction as the
        // add swaps the two in one commit; on the first call there is nothing to remove.
        Fragment topFragment = fragmentManager.findFragmentById(R.id.zoopFragmentLayout);
        if (topFragment != null) {
            fragmentTransaction.remove(topFragment);
            fragmentTransaction.add(R.id.zoopFragmentLayout, fragment, FRG_TAG);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.add(R.id.zoopFragmentLayout, fragment, FRG_TAG);
            fragmentTransaction.commit();
        }

    }

    /**
     * This method replaces the current fragment and is used for adding subsequent fragments.
     */
    public void replaceFragment(Fragment fragment, String FRG_TAG) {

        // Unlike initializeKycFragment, replace removes every fragment added to the container, not
        // only the one found by id.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.zoopFragmentLayout, fragment, FRG_TAG).commit();

    }

    /**
     * Asks for confirmation before closing; on confirmation the user termination
     * is reported to the backend.
     */
    @Override
    public void onBackPressed() {

        // If no fragment is attached, no dialog is shown and back does nothing, because
        // super.onBackPressed is never called.
        FragmentManager fm = getSupportFragmentManager();

        if (fm != null) {
            List<Fragment> fragments = fm.getFragments();

            //  Display confirmation dialog for each attached fragment
            for (int i=fragments.size()-1; i>=0; i--) {

                Fragment fragment = fragments.get(i);

                if (fragment != null ) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ZoopKycActivity.this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Exit!")
                            .setMessage("Are you sure you want to close?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Log.i("QT_SDK_LOGS: ","from instr fragment onBackPressed: ");
                                    // This handler sends the report but does not call finish, so
                                    // the activity stays open afterwards; choosing No only closes
                                    // the dialog.
                                    ZoopValidationUtils.UpdateResultToBackend(ZoopKycActivity.this, zoopEnv, zoopTransactionId, "ZOOP_024",null);

                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }

            }
        }

    }

    /**
     * The exit used by the error paths. It sets resultType as the result code, so an API error
     * JSON, for example, goes back with OFFLINE_AADHAAR_ERROR and the serialized JSON as
     * ZOOP_RESULT.
     */
    public void qtSendResponseToUser(String response, int resultType) {
        Log.d("QT_SDK_LOGS: ","sending data: " + response + " " + resultType);

        Intent BackIntent = new Intent();
        BackIntent.putExtra("ZOOP_RESULT", response);
        BackIntent.putExtra("zoop_request_type", "OFFLINE_AADHAAR");
        setResult(resultType, BackIntent);

        // Hidden before finish, so the overlay is not left showing while the activity closes.
        llInitLoader.setVisibility(View.GONE);
        finish();

    }

    /**
     * Reports the error code of a download error to the backend.
     */
    @Override
    public void onDownloadError(String response) {

        // A response without error_code, or text that is not JSON, is ignored apart from a stack
        // trace, and the activity stays open.
        try {
            JSONObject errorJson = new JSONObject(response);
            if (errorJson.has("error_code")) {
                String errorCode = errorJson.getString("error_code");
                // The value is discarded, but getString throws when sdk_response is missing, so
                // such a response skips the backend report.
                errorJson.getString("sdk_response");

                ZoopValidationUtils.UpdateResultToBackend(ZoopKycActivity.this, zoopEnv, zoopTransactionId, errorCode,null);
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Handles a download error for the given UID: ZOOP_021 is shown to the user before being reported,
     * ZOOP_026 is reported for a retry, any other error is returned to the caller.
     */

    @Override
    public void onDownloadError(String response, final String uid) {

        try {
            // Both fields must be present; a missing sdk_response throws before any branch is
            // taken, so the error is neither shown nor returned.
            JSONObject errorJson = new JSONObject(response);
            if (errorJson.has("error_code")) {
                final String errorCode = errorJson.getString("error_code");
                final String errorMsg = errorJson.getString("sdk_response");

                // Codes are compared ignoring case, so "zoop_021" takes this branch too.
                if(errorCode.equalsIgnoreCase("ZOOP_021")) {
                    Log.i("QT_SDK_LOGS: ",response);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ZoopKycActivity.this);
                    // Not cancelable, so the backend report is sent only when OK is pressed.
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(errorMsg)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ZoopValidationUtils.UpdateResultToBackend(ZoopKycActivity.this, zoopEnv, zoopTransactionId, "ZOOP_021", uid);
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }else if(errorCode.equalsIgnoreCase("ZOOP_026")){
                    Log.e("QT_SDK_LOGS: ","ZOOP_026: Retrying on otp timeout");
                    ZoopValidationUtils.UpdateResultToBackend(ZoopKycActivity.this, zoopEnv, zoopTransactionId,"ZOOP_026", uid);
                    // Hides the loader without finishing, which leaves the current fragment in
                    // place.
                    llInitLoader.setVisibility(View.GONE);
                }else {
                    // Returns the whole error JSON to the caller, not only its message.
                    qtSendResponseToUser(response, ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
                }
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }

    }

    /**
     * Swaps the download fragment for the camera fragment with replace, so every fragment in the
     * container is removed first.
     */
    @Override
    public void openFmFragment() {
        Log.d("QT_SDK_LOGS: ","Facematch fragment listener");

        ZoopFaceMatchFragment cameraFragment = ZoopFaceMatchFragment.newInstance(zoopTransactionId, zoopEnv);
        replaceFragment(cameraFragment, "zoopFaceMatchFragment");
    }

    @Override
    public void onCameraError(String response) {
        // Same handling as the one-argument onDownloadError: the error_code goes to the backend
        // without a UID, and a missing field or non-JSON text leaves only a stack trace.
        try {
            JSONObject errorJson = new JSONObject(response);
            if (errorJson.has("error_code")) {
                String errorCode = errorJson.getString("error_code");
                errorJson.getString("sdk_response");

                ZoopValidationUtils.UpdateResultToBackend(ZoopKycActivity.this, zoopEnv, zoopTransactionId, errorCode,null);
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onApiErrorResult(JSONObject error) {
        // Any API error ends the activity, with the error JSON serialized as the result.
        llInitLoader.setVisibility(View.GONE);

        Log.e("QT_SDK_LOGS: ","errorlevel 4: "+error.toString());
        Log.d("QT_SDK_LOGS: ", error.toString());

        qtSendResponseToUser(error.toString(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
    }

    /**
     * Picks the outcome from transaction_status, compared as a string ignoring case; a response
     * without transaction_status falls back to statusCode.
     */
    @Override
    public void onApiSuccessResult(JSONObject success) {
        llInitLoader.setVisibility(View.GONE);
        Log.e("QT_SDK_LOGS: ","errorlevel 3: "+success.toString());
        Log.d("QT_SDK_LOGS: ", success.toString());
        try {

            Log.d("QT_SDK_LOGS: ", success.optString("transaction_status") + " \\\\\\ " +success.optString("internal_status"));
            if(success.has("transaction_status")){
                String transactionStatus = success.getString("transaction_status");

                // These transaction statuses end the flow with a failure
                if(transactionStatus.equalsIgnoreCase("5") || transactionStatus.equalsIgnoreCase("2")|| transactionStatus.equalsIgnoreCase("12") || transactionStatus.equalsIgnoreCase("9") || transactionStatus.equalsIgnoreCase("10") || transactionStatus.equalsIgnoreCase("20") || transactionStatus.equalsIgnoreCase("19")){
                    qtSendResponseToUser(success.toString(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
                }else if(transactionStatus.equalsIgnoreCase("11") && success.has("internal_status")){
                    Log.d("QT_SDK_LOGS: ", transactionStatus + " " + success.getString("internal_status"));
                    if(transactionStatus.equalsIgnoreCase("11") && success.getString("internal_status").equalsIgnoreCase("ZOOP_024")){
                        qtSendResponseToUser(success.toString(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
                    }
                }else {

                    // Every other status reloads a download fragment with a null UID, even if a
                    // UID was given at launch. Status "6", for example, lands here, while the
                    // two-argument overload treats "6" as a failure.
                    if(zoopDownloadMode.equalsIgnoreCase("zoop_assist_mode")){
                        XmlAssistModeFragment uidaiFragment = XmlAssistModeFragment.newInstance(zoopTransactionId,zoopEnv,zoopRegisteredEmail,zoopRegisteredPhone,null, isShareCodePrefill);
                        initializeKycFragment(uidaiFragment, "zoopUidaiWebviewFragment");
                        llInitLoader.setVisibility(View.GONE);
                    }else {
                        XmlWebViewFragment uidaiFragment = XmlWebViewFragment.newInstance(zoopTransactionId,zoopEnv,zoopRegisteredEmail,zoopRegisteredPhone,null, isShareCodePrefill);
                        initializeKycFragment(uidaiFragment, "zoopUidaiWebviewFragment");
                        llInitLoader.setVisibility(View.GONE);
                    }

                }
            }else if(success.has("statusCode")) {
                // A statusCode of "200" changes nothing, and the current screen stays as it is.
                if (!success.getString("statusCode").equalsIgnoreCase("200")) {
                    qtSendResponseToUser(success.toString(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
                }
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccessResult(JSONObject success, String UID) {
        Log.d("QT_SDK_LOGS: ", success.toString());
        Log.e("QT_SDK_LOGS: ","errorlevel 3: "+success.toString());
        try {

            Log.d("QT_SDK_LOGS: ", success.optString("transaction_status") + " \\\\\\ " +success.optString("internal_status"));
            if(success.has("transaction_status")){
                String transactionStatus = success.getString("transaction_status");

                // These transaction statuses end the flow with a failure
                if(transactionStatus.equalsIgnoreCase("5") || transactionStatus.equalsIgnoreCase("6") ||transactionStatus.equalsIgnoreCase("2")|| transactionStatus.equalsIgnoreCase("12") || transactionStatus.equalsIgnoreCase("9") || transactionStatus.equalsIgnoreCase("10") || transactionStatus.equalsIgnoreCase("20") || transactionStatus.equalsIgnoreCase("19")){
                    qtSendResponseToUser(success.toString(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
                }
                else if(transactionStatus.equalsIgnoreCase("11") && success.has("internal_status")){
                    Log.d("QT_SDK_LOGS: ", transactionStatus + " " + success.getString("internal_status"));
                    if(transactionStatus.equalsIgnoreCase("11") && success.getString("internal_status").equalsIgnoreCase("ZOOP_024")){
                        qtSendResponseToUser(success.toString(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
                    }
                }else {

                    // When isNotNullOrEmpty rejects UID, for example for "" or null, the else
                    // branch builds the fragment with null, as the one-argument overload does.
                    if(ZoopStringUtils.isNotNullOrEmpty(UID)){
                        if(zoopDownloadMode.equalsIgnoreCase("zoop_assist_mode")){
                            XmlAssistModeFragment uidaiAssistFragment = XmlAssistModeFragment.newInstance(zoopTransactionId,zoopEnv,zoopRegisteredEmail,zoopRegisteredPhone,UID, isShareCodePrefill);
                            initializeKycFragment(uidaiAssistFragment, "zoopUidaiWebviewFragment");
                            llInitLoader.setVisibility(View.GONE);
                        }else {
                            XmlWebViewFragment uidaiFragment = XmlWebViewFragment.newInstance(zoopTransactionId,zoopEnv,zoopRegisteredEmail,zoopRegisteredPhone,UID, isShareCodePrefill);
                            initializeKycFragment(uidaiFragment, "zoopUidaiWebviewFragment");
                            llInitLoader.setVisibility(View.GONE);
                        }
                    }else {
                        if(zoopDownloadMode.equalsIgnoreCase("zoop_assist_mode")){
                            XmlAssistModeFragment uidaiAssistFragment = XmlAssistModeFragment.newInstance(zoopTransactionId,zoopEnv,zoopRegisteredEmail,zoopRegisteredPhone,null, isShareCodePrefill);
                            initializeKycFragment(uidaiAssistFragment, "zoopUidaiWebviewFragment");
                            llInitLoader.setVisibility(View.GONE);
                        }else {
                            XmlWebViewFragment uidaiFragment = XmlWebViewFragment.newInstance(zoopTransactionId,zoopEnv,zoopRegisteredEmail,zoopRegisteredPhone,null, isShareCodePrefill);
                            initializeKycFragment(uidaiFragment, "zoopUidaiWebviewFragment");
                            llInitLoader.setVisibility(View.GONE);
                        }
                    }
                }
            }else if(success.has("statusCode")) {
                // A statusCode other than "200" is returned as an error; "200" leaves the current
                // screen in place.
                if (!success.getString("statusCode").equalsIgnoreCase("200")) {
                    qtSendResponseToUser(success.toString(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
                }
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
