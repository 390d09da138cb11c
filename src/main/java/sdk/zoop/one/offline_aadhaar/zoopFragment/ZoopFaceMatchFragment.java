/*
 * Takes a selfie with the device camera app, posts it to the gateway's offline-aadhaar face-match
 * endpoint for one transaction, then ends the host activity with the outcome. newInstance packs
 * the transaction id and the environment host into arguments, which onCreate reads. onCreateView
 * shows the loader and starts the capture, and onActivityResult turns the saved photo into Base64
 * JSON for ApiResultController. The server reply arrives through the ApiResultContainer callbacks,
 * which set the activity result and finish the activity. Camera failures go to the host through
 * CameraInteractionListener.onCameraError as JSON carrying a ZOOP error code. The photo path lives
 * in a static field that is saved to and restored from the instance state.
 */
package sdk.zoop.one.offline_aadhaar.zoopFragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Objects;

import org.json.JSONObject;

import sdk.zoop.one.offline_aadhaar.R;
import sdk.zoop.one.offline_aadhaar.zoopController.ApiResultContainer;
import sdk.zoop.one.offline_aadhaar.zoopController.ApiResultController;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopCameraUtils;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopConstantUtils;

public class ZoopFaceMatchFragment extends Fragment implements ApiResultContainer {
    /**
     * Bundle key under which the photo path survives recreation.
     */
    public static final String KEY_IMAGE_STORAGE_PATH = "qt_image_path";
    /**
     * Passed unchanged to ZoopCameraUtils.optimizeBitmap when the captured photo is decoded.
     */
    public static final int BITMAP_SAMPLE_SIZE = 8;
    public static final int MEDIA_TYPE_IMAGE = 111;
    /**
     * onActivityResult ignores results that carry any other request code.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    /**
     * Static, so it outlives this instance and is shared by every face-match fragment in the
     * process.
     */
    private static String imageStoragePath;
    CameraInteractionListener fmListener;
    private String qtTransactionId;
    private String qtEnvironment;
    File qtMediaFile;
    String qtMediaFileName;
    private LinearLayout llLoader;

    public static ZoopFaceMatchFragment newInstance(String qtTransactionId, String qtEnvironment) {
        ZoopFaceMatchFragment fragment = new ZoopFaceMatchFragment();
        Bundle args = new Bundle();
        args.putString("zoop_transaction_id", qtTransactionId);
        args.putString("zoop_env", qtEnvironment);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * getService is called here only with a null uid, so replies come through the one-argument
     * overload instead.
     */
    @Override
    public void onApiSuccessResult(JSONObject success, String UID) {

    }

    /**
     * The server's error JSON is handed back as it is under OFFLINE_AADHAAR_ERROR, and the
     * activity then finishes.
     */
    @Override
    public void onApiErrorResult(JSONObject error) {
        Log.e("QT_SDK_LOGS: ", error.toString());
        qtSendResponseToUser(error.toString(),
                ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
    }

    /**
     * Any parsed reply, whatever its transaction_status, is passed back whole as
     * OFFLINE_AADHAAR_SUCCESS.
     */
    @Override
    public void onApiSuccessResult(JSONObject parsedXmlJson) {
        Log.d("QT_SDK_LOGS: ", "transaction_status: " + parsedXmlJson.optString("transaction_status"));
        qtSendResponseToUser(parsedXmlJson.toString(),
                ZoopConstantUtils.OFFLINE_AADHAAR_SUCCESS);
    }

    /**
     * Host activities must implement this; onAttach rejects any other context.
     */
    public interface CameraInteractionListener {
        public void onCameraError(String errorResponse);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("QT_SDK_LOGS: ", "listener 2");
        final View cameraView = inflater.inflate(R.layout.fragment_zoop_camera, container, false);
        llLoader = cameraView.findViewById(R.id.llCameraLoader);
        llLoader.setVisibility(View.VISIBLE);

        // A recreated view whose capture is already under way waits for that capture's result.
        if (savedInstanceState == null || savedInstanceState.getString(KEY_IMAGE_STORAGE_PATH) == null) {
            performFaceMatch();
        }
        return cameraView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            qtTransactionId = getArguments().getString("zoop_transaction_id");
            qtEnvironment = getArguments().getString("zoop_env");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Precondition: the host must implement CameraInteractionListener, or attaching throws a
        // RuntimeException.
        if (context instanceof CameraInteractionListener) {
            fmListener = (CameraInteractionListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement CameraInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fmListener = null;
    }

    /**
     * resultType becomes the activity result code and response becomes the ZOOP_RESULT extra.
     * requireNonNull throws if the fragment has already lost its activity when the reply arrives.
     */
    public void qtSendResponseToUser(String response, int resultType){
        Log.d("QT_SDK_LOGS: ", "sending data: "+resultType);
        Intent BackIntent = new Intent();
        BackIntent.putExtra("ZOOP_RESULT", response);
        BackIntent.putExtra("zoop_request_type", "OFFLINE_AADHAAR");
        Objects.requireNonNull(getActivity()).setResult(resultType, BackIntent);
        getActivity().finish();
    }

    /**
     * With permissions granted the camera opens at once; otherwise only the settings dialog
     * appears, and nothing here retries the capture afterwards.
     */
    public void performFaceMatch(){
        if(ZoopCameraUtils.checkPermissions(getContext())){
            captureImage();
        }else{
            showPermissionsAlert();
        }
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // save file url in bundle as it will be null on screen orientation changes
        outState.putString(KEY_IMAGE_STORAGE_PATH, imageStoragePath);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // read the file url back, as the static path is lost when the process was killed
        if (savedInstanceState != null) {
            imageStoragePath = savedInstanceState.getString(KEY_IMAGE_STORAGE_PATH);
        }
    }


    /**
     * Launching camera app to capture image
     */
    private void captureImage() {
        try {
            // A VmPolicy built with no detections replaces the current one, so no VM-level
            // StrictMode check, such as file URI exposure, applies when the Intent is sent.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            qtMediaFileName = ZoopCameraUtils.generateFileName(MEDIA_TYPE_IMAGE);
            qtMediaFile = ZoopCameraUtils.getOutputMediaFile(qtMediaFileName);
            // If no file could be made, imageStoragePath keeps its previous value.
            if (qtMediaFile != null){
                imageStoragePath = qtMediaFile.getAbsolutePath();
            }
            Uri fileUri = ZoopCameraUtils.getOutputMediaFileUri(
                    Objects.requireNonNull(getContext()).getApplicationContext(), qtMediaFile);
            // The camera app writes the full photo to this Uri instead of returning it in the
            // result Intent. That is why onActivityResult reads imageStoragePath and ignores data.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            llLoader.setVisibility(View.VISIBLE);
            startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
        } catch (Exception e) {
            Log.e("QT_SDK_LOGS: ", "Open Intent Camera error: "+e.getMessage());
            fmListener.onCameraError("{\"error_code\":\"ZOOP_018\",\"sdk_response\":\"Failed to open camera and capture image\"}");
        }
    }

    private void showPermissionsAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        builder.setTitle("Permissions required!")
                .setMessage("Camera needs few permissions to work properly. Grant them in settings.")
                .setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ZoopCameraUtils.openSettings(getContext());
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String strBase64;
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            Bitmap capturedFaceBmp;
            // Only RESULT_OK starts the upload; RESULT_CANCELED and any other code each report
            // their own error code to the host.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    llLoader.setVisibility(View.GONE);
                    capturedFaceBmp = ZoopCameraUtils.optimizeBitmap(BITMAP_SAMPLE_SIZE, imageStoragePath);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Quality 100 is the highest JPEG setting, which gives a larger upload but
                    // less loss.
                    capturedFaceBmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    // Base64.DEFAULT wraps output at 76 characters and ends with a newline.
                    strBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);

                    ApiResultController qtResponseHandler = new ApiResultController();
                    // qtEnvironment serves as the host, with no scheme, and qtTransactionId as the
                    // path segment before face-match.
                    String reqUrl = "https://" + qtEnvironment + "/gateway/offline-aadhaar/"+qtTransactionId+"/face-match";

                    String finalBase64Img = strBase64.replace("\n", "").replace("\r", "");
                    JSONObject reqJson = new JSONObject();
                    reqJson.put("TargetImage", finalBase64Img);

                    // The request is queued asynchronously, so the log lines and the loader below
                    // run before any reply; the reply then finishes the activity through the
                    // callbacks above.
                    qtResponseHandler.getService(getActivity(), this, Request.Method.POST,
                            reqUrl, reqJson, null);

                    Log.d("QT_SDK_LOGS: ", "url: " + reqUrl);
                    Log.d("QT_SDK_LOGS: ", "reqJson length: " + reqJson.toString().length());
                    // The loader, hidden while encoding, stays up until the callback finishes the
                    // activity.
                    llLoader.setVisibility(View.VISIBLE);

                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "camera error " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    Log.e("QT_SDK_LOGS: ", "camera error; "+e.getMessage());
                    fmListener.onCameraError("{\"error_code\":\"ZOOP_011\",\"sdk_response\":\"camera error\"}");
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Failed to load camera", Toast.LENGTH_SHORT).show();
                    Log.e("QT_SDK_LOGS: ", "camera error; "+e.getMessage());
                    fmListener.onCameraError("{\"error_code\":\"ZOOP_012\",\"sdk_response\":\"Failed to load camera\"}");
                    Log.e("Camera", e.toString());
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getContext(), "User cancelled image capture", Toast.LENGTH_SHORT).show();
                llLoader.setVisibility(View.GONE);
                fmListener.onCameraError("{\"error_code\":\"ZOOP_013\",\"sdk_response\":\"User cancelled image capture\"}");
            } else {
                Toast.makeText(getContext(), "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
                llLoader.setVisibility(View.GONE);
                fmListener.onCameraError("{\"error_code\":\"ZOOP_014\",\"sdk_response\":\"Failed to capture image\"}");
            }
        }
    }
}
