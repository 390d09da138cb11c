/*
 * Gathers the checks and helpers run before and around an offline document upload.
 * checkInitValidations and onRequestPermission report outcomes as small JSON strings, with
 * error_code present only on failure, instead of throwing. Permission handling takes two steps:
 * checkAndRequestPermissions asks the system, and the activity's permission callback must pass the
 * answer to onRequestPermission. That method may show a dialog that re-requests permissions or
 * finishes the activity with an error result. getXmlfile picks the newest zip in a per-transaction
 * folder, and encodeFileToBase64Binary turns it into text for a request body. qtSendResponseToUser
 * ends the flow by finishing the activity with a result intent.
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.zoop.one.offline_aadhaar.zoopController.ApiResultContainer;
import sdk.zoop.one.offline_aadhaar.zoopController.ApiResultController;

public class ZoopValidationUtils {

    /**
     * check for qt_req_type,Gatewayid,environment,download manager
     * */
 public static String checkInitValidations(Activity qtActivity, String qtGatewayID, String qtReqType, String qtEnvironment) {

        // The checks run in order and the first failure wins, so a blank request type together
        // with a blank gateway id returns only ZOOP_001. Success is signalled by the absence of
        // error_code in the returned string, not by a boolean.
        if (!ZoopStringUtils.isNotNullOrEmpty(qtReqType)) {

            Log.e(ZoopConstantUtils.ZOOP_TAG, "RequestType is null");
            return "{\"error_code\":\"ZOOP_001\",\n\"sdk_response\":\"Invalid RequestType\"}";

        } else if (!ZoopStringUtils.isNotNullOrEmpty(qtGatewayID)) {

            Log.e(ZoopConstantUtils.ZOOP_TAG, "TransactionId is null");
            return "{\"error_code\":\"ZOOP_002\",\n\"sdk_response\":\"Invalid GatewayId\"}";

        } else if (!ZoopStringUtils.isNotNullOrEmpty(qtEnvironment)) {

            Log.e(ZoopConstantUtils.ZOOP_TAG, "Environment is null");
            return "{\"error_code\":\"ZOOP_003\",\n\"sdk_response\":\"Environment is null\"}";

        }
        // The activity is first dereferenced here. A blank string input therefore returns its
        // error code before a null activity could throw.
        if (!DownloadManagerResolver.isDownloadManagerEnabled(qtActivity.getApplicationContext())) {
            Log.e(ZoopConstantUtils.ZOOP_TAG, "Download Manager is disabled");
            return "{\"error_code\":\"ZOOP_004\",\n\"sdk_response\":\"Download Manager is disabled. Please enable it.\"}";
        } else {
            return "{\"sdk_response\":\"Validation check successful\"}";
        }
    }

    /**
     * check for following permissions,
     * 1.read,write,storage permissions
     * 2.camera permission
     * */
    public static boolean checkAndRequestPermissions(Activity qtActivity) {
        // Returns true only when camera, read-storage and write-storage permissions are all
        // already granted. Otherwise it requests just the missing ones and returns false at once;
        // the user's answer arrives later in the activity's permission callback.
        int  camerapermission = ContextCompat.checkSelfPermission(qtActivity, Manifest.permission.CAMERA);
        int  storageReadPermission = ContextCompat.checkSelfPermission(qtActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int storageWritePermission = ContextCompat.checkSelfPermission(qtActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (storageReadPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (storageWritePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (camerapermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        // toArray with a right-sized array yields the String[] that requestPermissions needs; for
        // example, when only camera is missing, a one-element array is sent.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(qtActivity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    ZoopConstantUtils.REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        } else {
            return true;
        }

    }

    //On Request Permission callback if user denied permission or user select never ask again
    public static String onRequestPermission(Activity qtActivity, String[] permissions, int[] grantResults)
    {
        // All three permissions start as granted and are then overwritten with the callback's
        // results. A permission left out of this request because it was already granted therefore
        // counts as granted. For example, requesting only CAMERA and having it denied fails only
        // on camera. While the dialog is shown the caller receives null, not a JSON string.
        Map<String, Integer> perms = new HashMap<String, Integer>();
        // Initial
        perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

        // An empty grantResults array skips every check and reaches the success string at the end
        // of the method.
        if (grantResults.length > 0) {
            // The loop is bounded by permissions.length, so grantResults must have at least as
            // many entries, as the platform callback supplies. A permission outside the three is
            // stored but never checked.
            for (int i = 0; i < permissions.length; i++)
                perms.put(permissions[i], grantResults[i]);
            // Each get unboxes an Integer. All three keys were put above, so none of them is null
            // here.
            if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d(ZoopConstantUtils.ZOOP_TAG, "camera & storage services permission granted");
                return "{\"sdk_response\":\"Required permission granted.\"}";
            } else {
                Log.d(ZoopConstantUtils.ZOOP_TAG, "Some permissions are not granted ask again ");
                //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                //// shouldShowRequestPermissionRationale will return true
                //show the dialog saying its necessary and try again otherwise proceed with setup.
                if (ActivityCompat.shouldShowRequestPermissionRationale(qtActivity, Manifest.permission.CAMERA) ||
                        ActivityCompat
                                .shouldShowRequestPermissionRationale(qtActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        || ActivityCompat
                        .shouldShowRequestPermissionRationale(qtActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionDialog(qtActivity,"Camera and Storage Permissions are required for this process",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // OK repeats the request, so the permission callback fires
                                    // again and this method runs once more with the new answers.
                                    checkAndRequestPermissions(qtActivity);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    //quit with an error result
                                    Intent BackIntent = new Intent();
                                    BackIntent.putExtra(ZoopConstantUtils.QT_OFFLINEAADHAAR_RESULT,"{\"error_code\":\"ZOOP_005\",\n\"sdk_response\":\"Permissions not granted by the user\"}");
                                    BackIntent.putExtra(ZoopConstantUtils.ZOOP_REQUEST_TYPE, ZoopRequestType.SDK_ERROR.getRequest());
                                    qtActivity.setResult(ZoopConstantUtils.OFFLINE_AADHAAR_ERROR, BackIntent);
                                    qtActivity.finish();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    // nothing is granted yet: the dialog's buttons carry the flow on
                    return null;
                } else {
                    ////permission is denied (and never ask again is  checked)
                    //shouldShowRequestPermissionRationale will return false
                    //ask the user to go to settings and manually allow permissions
                    return "{\"error_code\":\"ZOOP_006\",\n\"sdk_response\":\"Go to settings and enable permissions\"}";
                }
            }
        }
        // This line is reached only when grantResults is empty.
        return "{\"sdk_response\":\"Required permission granted.\"}";
    }

    //Showing permission dialog if user denied permission
    private static void showPermissionDialog(Activity qtActivity, String message, DialogInterface.OnClickListener onClickListener){
        //Show Information about why you need the permission
        new AlertDialog.Builder(qtActivity)
                .setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .setNegativeButton("Cancel", onClickListener)
                .create()
                .show();
    }


    /**
     * read Xml file from the app's own files, where no other app can read it
     */
    public static File getXmlfile(Context context, String qtTransactionId) {
        // Looks in a folder named after the transaction id under the app's internal files
        // directory; for example, id T1 looks in filesDir/T1. Among names ending in "zip" it
        // returns the newest by last-modified time. It returns null when the folder is missing or
        // has no such file.
        String path = context.getFilesDir() + "/" + qtTransactionId;
        Log.d(ZoopConstantUtils.ZOOP_TAG + "Files ", "Path: " + path);
        File directory = new File(path);

        if (directory.exists() && directory.isDirectory()) {
            Log.d(ZoopConstantUtils.ZOOP_TAG + "Files ", " dir exists ");
            Log.d(ZoopConstantUtils.ZOOP_TAG + "Files ", " Size: " + directory.listFiles().length);
            File[] files = directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Only the suffix is matched, so "a.zip" passes and so does a name like
                    // "backupzip".
                    return name.endsWith("zip");
                }
            });
            Log.d(ZoopConstantUtils.ZOOP_TAG + "Files ", " Size: " + files.length);
            for (int i = 0; i < files.length; i++) {
                Log.d(ZoopConstantUtils.ZOOP_TAG + " Files ", "FileName:" + files[i].getName());
                Log.d(ZoopConstantUtils.ZOOP_TAG + " Files ", "FilePath:" + files[i].getAbsolutePath());
            }

            //sort files and return last modified one.
            File[] sortedByDate = files;
            if (sortedByDate != null && sortedByDate.length > 1) {
                // Long.compare sorts the files oldest first, so the last element is the newest.
                // For example, times 100, 300, 200 sort to 100, 200, 300, and the file with time
                // 300 is returned.
                Arrays.sort(sortedByDate, new Comparator<File>() {
                    @Override
                    public int compare(File object1, File object2) {
                        int compareInt = (int) (object1.lastModified() > object2.lastModified() ? object1.lastModified() : object2.lastModified());
                        Log.i(ZoopConstantUtils.ZOOP_TAG + "Files ", " arrangement index: " + compareInt);
                        return Long.compare(object1.lastModified(), object2.lastModified());
                    }
                });
            }

            // A folder with no zip files gives an empty array and therefore null, the same result
            // as a missing folder.
            if (sortedByDate == null || sortedByDate.length == 0) {
                Log.d(ZoopConstantUtils.ZOOP_TAG + "Files ", "No files found");
                return null;
            }
            return sortedByDate[sortedByDate.length - 1]; //Return last modified file
        } else {
            Log.d(ZoopConstantUtils.ZOOP_TAG + "Files ", "No files found");

            return null;
        }

    }

    /**
     * encode file content to a base64 string
     * @param xmlFile*/
    public static String encodeFileToBase64Binary(File xmlFile) {
        // The buffer is sized from File.length, cast to int. A missing file has length 0, so the
        // result is an empty string. Base64.NO_WRAP keeps line breaks out of the output, so it
        // fits as a single JSON string value.
        int size = (int) xmlFile.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(xmlFile));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * validate email
     */
    public static Boolean isEmailValidAndRequired(String qtEmail) {
        // Only non-blank text is checked, with no format test, so "abc" passes.
        return ZoopStringUtils.isNotNullOrEmpty(qtEmail);
    }

    /**
     * validate phone
     */
    public static Boolean isPhoneValidAndRequired(String qtPhone) {
        // As with email, only non-blank text is checked.
        return ZoopStringUtils.isNotNullOrEmpty(qtPhone);
    }

    /**
     * validate UID
     */
    public static Boolean isUIDValid(String uid) {
        boolean uidNAvailable;
        // Valid means non-blank, accepted by isInteger, and exactly 12 characters long.
        // "123456789012" passes, while "12345678901" (11 characters) or "1234 5678 9012" (contains
        // spaces) fail.
        if (ZoopStringUtils.isNotNullOrEmpty(uid)) {
            uidNAvailable = (ZoopValidationUtils.isInteger(uid)) && (uid.length() ==12);
        } else
            uidNAvailable = false;
        return uidNAvailable;
    }
    public static boolean isInteger(String s) {
        // Uses decimal digits.
        return isInteger(s,10);
    }

    public static boolean isInteger(String s, int radix) {
        // Each character must be a digit in the given radix according to Character.digit, which
        // also accepts non-ASCII Unicode digits; an optional minus sign may come first, and "-"
        // alone fails. Null or blank input skips the loop and returns true, so callers check for
        // non-blank text first, as isUIDValid does.
        if(ZoopStringUtils.isNotNullOrEmpty(s)) {
        if(s.isEmpty()) return false;
        for(int i = 0; i < s.length(); i++) {
        if(i == 0 && s.charAt(i) == '-') {
        if(s.length() == 1) return false;
        else continue;
        }
        if(Character.digit(s.charAt(i),radix) < 0) return false;
        }
        }
        return true;
    }

    /**
     * Builds the same four-key object that the JSONObject overload of UpdateResultToBackend below
     * reads. A null argument leaves its key absent.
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
    * A missing key makes getString throw; the exception is caught and logged, and no request goes
    * out. The activity must implement ApiResultContainer for the cast to succeed.
    */
   public static void UpdateResultToBackend(JSONObject requiredParams, Activity activity) {
        String url = null;
        try {
            // The environment value is the host after the scheme; transaction id T1 yields the
            // path /gateway/offline-aadhaar/T1/handleEvent. Only error_code goes in the body, and
            // the uid is passed to getService separately.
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
     * Nulls are not rejected here. A null environment or id is written as the text null into the
     * address, and a null error code leaves the body empty.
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
         * Email and mobile are added only when non-blank. All other keys, including the base64
         * file and the password, are always put, and a null value drops its key.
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
     * Builds the same payload as the four-argument form, without the email and mobile keys.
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
    private File[] sortFiles(File folder) {
        File[] sortedByDate = folder.listFiles();
        if (sortedByDate != null && sortedByDate.length > 1) {
            Arrays.sort(sortedByDate, new Comparator<File>() {
                @Override
                public int compare(File object1, File object2) {
                    int compareInt = (int) (object1.lastModified() > object2.lastModified() ? object1.lastModified() : object2.lastModified());
                    Log.i(ZoopConstantUtils.ZOOP_TAG + "Files ", " arrangement index: " + compareInt);
                    return Long.compare(object1.lastModified(), object2.lastModified());
                }
            });
        }
        return sortedByDate;
    }

    /***
     * Description: Responsible  for sending the response back to the calling activity
     * @param responseUrl
     * @param resultType
     */
   public static void qtSendResponseToUser(String responseUrl, int resultType, Activity activity) {
        // Logs the full response, then finishes the activity with resultType as the result code
        // and the response under ZOOP_RESULT. The request type is always OFFLINE_AADHAAR, whatever
        // the outcome.
        Log.d(ZoopConstantUtils.ZOOP_TAG, "sending data: " + responseUrl + " " + resultType);
        Intent BackIntent = new Intent();
        BackIntent.putExtra(ZoopConstantUtils.ZOOP_RESULT, responseUrl);
        BackIntent.putExtra(ZoopConstantUtils.ZOOP_REQUEST_TYPE, ZoopRequestType.OFFLINE_AADHAAR.getRequest());
        // requireNonNull throws NullPointerException for a null activity before any result is set.
        Objects.requireNonNull(activity).setResult(resultType, BackIntent);
        activity.finish();
    }

}
