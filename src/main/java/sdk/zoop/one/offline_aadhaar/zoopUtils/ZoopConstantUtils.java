/*
 * Holds shared constants so that every sender and reader of a value agrees on one spelling: keys
 * for intent extras and JSON parameters, result codes for Activity.setResult, a permission request
 * code, and fragment tags.
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

public class ZoopConstantUtils {

    public static final String ZOOP_TAG = "QT_SDK_LOGS: ";
    /**
     * QT_OFFLINEAADHAAR_RESULT and ZOOP_RESULT hold the same key string, so an extra written under
     * one is read back under the other. The permission-cancel path in ZoopValidationUtils writes
     * with the first, and qtSendResponseToUser writes with the second.
     */
    public static final String QT_OFFLINEAADHAAR_RESULT = "ZOOP_RESULT";
    public static final String ZOOP_RESULT = "ZOOP_RESULT";
    public static final String OFFLINE_AADHAAR = "OFFLINE_AADHAAR";
                                                       
    /**
     * These are result codes for Activity.setResult. ZoopValidationUtils passes
     * OFFLINE_AADHAAR_ERROR when the user cancels the permission dialog.
     */
    public static final int OFFLINE_AADHAAR_SUCCESS=200;
    public static  final  int OFFLINE_AADHAAR_ERROR=400;

    //api constants
    public static final String ZOOP_TRANSACTION_ID = "zoop_transaction_id";
    /**
     * The value of ZOOP_BASE_URL is the same "zoop_env" key that UpdateResultToBackend reads back
     * as the host. Changing one without the other breaks the lookup.
     */
    public static final String ZOOP_BASE_URL = "zoop_env";
    public static final String ZOOP_EMAIL = "zoop_registered_email";
    public static final String ZOOP_PHONE = "zoop_registered_phone";
    public static final String ZOOP_UID = "zoop_uid_number";
                               
    public static final String ZOOP_PARSED_ADDRESS = "zoop_parsed_address";
                                                               
    public static final String ZOOP_DOWNLOAD_MODE = "zoop_download_mode";
    public static final String ZOOP_ASSIST_MODE = "zoop_assist_mode";
    public static final  String ZOOP_WEBVIEW_MODE = "zoop_webview_mode";                                                        
                                                       
   //preparing data for backend
    public  static  final  String QT_PARSED_XML_JSON="qt_parsed_xml_json";
    public static  final  String ZOOP_IS_SHARE_CODE_PREFILL = "isShareCodePrefill";
    /**
     * This request code is passed to ActivityCompat.requestPermissions and comes back in the
     * activity's onRequestPermissionsResult, which uses it to recognise this request.
     */
    public static  final  int REQUEST_ID_MULTIPLE_PERMISSIONS = 121;
    //lang type
    public static  final  String QT_LANG_TYPE = "qt_language_type";
    //fl level
    public static  final  String QT_FL_LEVEL = "qt_fl_level";

                                                       // activities
    public  static final  int REQUEST_AADHAARAPI=2100;
    public  static  final  String ZOOP_REQUEST_TYPE="zoop_request_type";
    public  static  final  String QT_RESULT_OK="qtResultOk";

                                           // fragments
    public  static final  String QT_INSTR_FRAG="qtInstructionFragment";
    public  static final  String ZOOP_UIDAIWEBVIEW_FRAG="zoopUidaiWebviewFragment";
    public  static final  String QT_UPLOAD_FRAG="qtFileUploadFragment";
    public  static final  String QT_RESULT_FRAG="qtIdPreviewConfirmationFragment";
    public static final String ZOOP_FACEMATCH_FRAG = "zoopFaceMatchFragment";
}
