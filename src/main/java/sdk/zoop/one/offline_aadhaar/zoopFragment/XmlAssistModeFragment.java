/*
 * Runs the resident offline-KYC page of UIDAI inside a WebView in an assistive mode: a native
 * input card asks in turn for the UID or VID, the security code, the share code and the OTP, and
 * each value is written into the page's form through javascript: URLs. zoopAssistiveModeState
 * records which step is active. The page reports back through the WebAppInterface bridge,
 * registered as "Android": its alert text either becomes error JSON for the host's
 * DownloadXmlListener or moves the flow on to the OTP step through onRequestOTP. When the OTP form
 * posts, shouldInterceptRequest answers with an empty zip attachment, which fires the download
 * listener. That listener re-posts the form on a background thread through downloadZip, using the
 * WebView's cookies, and saves the zip. onXmlDownloadFinished then uploads the zip base64-encoded,
 * and the API callbacks either finish the host activity with a result or open the face-match step.
 */
package sdk.zoop.one.offline_aadhaar.zoopFragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import io.sentry.Sentry;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.zoop.one.offline_aadhaar.R;
import sdk.zoop.one.offline_aadhaar.zoopController.ApiResultContainer;
import sdk.zoop.one.offline_aadhaar.zoopController.ApiResultController;
import sdk.zoop.one.offline_aadhaar.zoopController.XmlEventListener;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopAssitiveModeState;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopConstantUtils;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopStringUtils;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopUidValidator;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopValidationUtils;

public class XmlAssistModeFragment extends Fragment implements XmlEventListener, ApiResultContainer {
    /**
     * Static copies of the OTP and share code that the page bridge last reported; because they are
     * static they outlive any single fragment instance.
     */
    public static String gotp = "";
    public static String gzipcode = "";
    /**
     * Static count of the POST requests the WebView has sent. onCreate resets it to 0 and
     * onRequestOTP sets it to 1. While it equals 1, shouldInterceptRequest answers each POST with
     * an empty zip instead of sending it; any other value lets the POST through and increments the
     * count.
     */
    public static int post_counter = 0;
    /**
     * Static UID for the session. It is set from the arguments, from the typed UID/VID or from the
     * page's uid1 field through getUID. onPageFinished writes it back into the form when it is 12
     * characters long, and the captcha error and onRequestOTP calls pass it on.
     */
    public static String gUid = "";
    /**
     * Set to true on the UI thread only after downloadZip has written a non-empty file.
     */
    public boolean isXmlFileDownloaded = false;
    /**
     * The host activity, stored by onAttach and set back to null by onDetach; every error path
     * reports through it.
     */
    DownloadXmlListener downloadXmlListener;
    /**
     * Always this fragment (see onAttach), so calls made through it come straight back into
     * onXmlDownloadFinished and onRequestOTP here.
     */
    XmlEventListener xmlEventListener;
    SwipeRefreshLayout swipe;
    ProgressBar progressBar;
    String downloadMimeType = "null";
    /**
     * Base name for the zip. onCreate suffixes it with the transaction id, and the download code
     * later replaces it with a guessed name. The empty zip response puts it in its
     * Content-Disposition header, and downloadZip uses it as the file name on disk.
     */
    String fileName = "offlineaadhaar";
    private String qtTransactionId;
    private String qtEnvironment;

    private String qtRegisteredEmail;
    private String qtRegisteredMobile;
    private String qtUid = "";

    private WebView uidaiWebView;
    private LinearLayout llWebViewLoader;
    private LinearLayout lltimerOverLay;
    private TextView tvLoadingMsg;
    private ProgressBar overlayProgressBar;
    /**
     * When true, the share code is never asked for: the flow goes from the captcha straight to
     * OTP, and submitData writes a random four-digit code into the page.
     */
    private boolean isShareCodePrefill;
    private LinearLayout llInputView;
    private LinearLayout llOnTimerFinish;
    private EditText etInputText;
    private ImageView ivSubmitText;
    private TextView tvTimer;
    private TextView tvTimerInstr;
    private TextView tvRetry;
    private TextView tvCancel;
    /**
     * Request string of the current assistive step, always compared with equalsIgnoreCase. Steps
     * advance UID_VIEW, CAPTCHA_VIEW, SHARE_CODE_VIEW (skipped when isShareCodePrefill is set),
     * OTP_VIEW.
     */
    private String zoopAssistiveModeState;
    private CardView cvAssitiveModeView;

    /**
     * WebView saved by onPageFinished during the UID step; it is read only for its content height
     * when the view scrolls to the captcha area.
     */
    WebView pageWebView;
    /**
     * Sixty-second countdown for the OTP step. It is cancelled when it is restarted, after a
     * successful download, and in onDestroy.
     */
    private CountDownTimer otpTimer;

    public XmlAssistModeFragment() {
    }

    /**
     * Packs the arguments under the same keys that onCreate reads back; a key renamed on one side
     * only would silently come back null or false.
     */
    public static XmlAssistModeFragment newInstance(String qtTransactionId, String qtEnvironment, String qtRegisteredEmail,
                                                    String qtRegisteredMobile, String qtUid, boolean isShareCodePrefill) {
        XmlAssistModeFragment fragment = new XmlAssistModeFragment();
        Bundle args = new Bundle();
        args.putString("zoop_transaction_id", qtTransactionId);
        args.putString("zoop_env", qtEnvironment);
        args.putString("zoop_registered_email", qtRegisteredEmail);
        args.putString("zoop_registered_phone", qtRegisteredMobile);
        args.putString("zoop_uid_number", qtUid);
        args.putBoolean("isShareCodePrefill", isShareCodePrefill);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * From API 22 on, removes all cookies through CookieManager and flushes them; older releases
     * go through CookieSyncManager. redirectToUidai calls this before loading the page, so
     * downloadZip later copies only this session's cookies into its own request.
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("QT_SDK_LOGS: ", "Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d("QT_SDK_LOGS: ", "Using clearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Only strings of exactly 12 or exactly 16 digits reach the checksum call; anything else
     * returns false at once. For example, "12345" or a 12-character string containing a letter is
     * rejected without the checksum, while 16 digits go on to the UID validator's
     * validateVerhoeff.
     */
    public static boolean validateAadhaarAndVid(String AadharUid) {
        String patern = "\\d{12}";
        String patternVID = "\\d{16}";

        Pattern p = Pattern.compile(patern);
        Pattern pVID = Pattern.compile(patternVID);

        boolean isValidaadhar = p.matcher(AadharUid).matches();
        boolean isValidVID = pVID.matcher(AadharUid).matches();

        if (!isValidaadhar && !isValidVID) {
            return false;
        }
        return ZoopUidValidator.validateVerhoeff(AadharUid);
    }

    /**
     * Views must be bound before redirectToUidai, because the WebView callbacks it installs touch
     * the loader, the input card and the keyboard helpers.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View uidaiView = inflater.inflate(R.layout.fragment_zoop_webview_v2, container, false);

        initialiseUidaiView(uidaiView);
        redirectToUidai();
        return uidaiView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A UID supplied by the caller starts the flow at the captcha step, so the UID entry step
        // is skipped. Without one, the flow starts at UID entry and gUid is cleared of any value
        // left by an earlier instance.
        if (getArguments() != null) {
            qtTransactionId = getArguments().getString("zoop_transaction_id");
            qtEnvironment = getArguments().getString("zoop_env");
            qtRegisteredEmail = getArguments().getString("zoop_registered_email");
            qtRegisteredMobile = getArguments().getString("zoop_registered_phone");
            qtUid = getArguments().getString("zoop_uid_number");
            isShareCodePrefill = getArguments().getBoolean("isShareCodePrefill");

            if (ZoopStringUtils.isNotNullOrEmpty(qtUid)) {
                gUid = qtUid;
                zoopAssistiveModeState = ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest();
            } else {
                gUid = "";
                zoopAssistiveModeState = ZoopAssitiveModeState.UID_VIEW.getRequest();
            }
        }
        Log.i("QT_SDK_LOGS: ", qtTransactionId + " " + qtRegisteredEmail + " " + qtEnvironment);
        // A per-transaction name keeps zips from different transactions apart until the download
        // code replaces it with a guessed name.
        if (qtTransactionId != null) {
            fileName = "offlineaadhaar" + qtTransactionId;
        }
        // post_counter is static, so a value left by an earlier instance must be cleared before
        // this page's first POST is counted.
        post_counter = 0;
    }

    /**
     * Binds the assistive card views and sets up the input for the starting step. It relies on
     * onCreate having already set zoopAssistiveModeState from the arguments.
     */
    public void initialiseUidaiView(View uidaiView) {
        uidaiWebView = uidaiView.findViewById(R.id.wvUidaiOfflineKyc);
        llWebViewLoader = uidaiView.findViewById(R.id.llWebViewLoader);
        progressBar = uidaiView.findViewById(R.id.awv_progressBar);
        swipe = uidaiView.findViewById(R.id.swipe);
        tvLoadingMsg = uidaiView.findViewById(R.id.tvWebviewLoadingMsg);

        // The top progress bar runs from 0 to 100 and starts at 1 so that a sliver shows before
        // the page reports any progress.
        progressBar.setMax(100);
        progressBar.setProgress(1);

        cvAssitiveModeView = uidaiView.findViewById(R.id.assistiveCardView);
        cvAssitiveModeView.setVisibility(View.GONE);
        llInputView = uidaiView.findViewById(R.id.llInputView);
        etInputText = uidaiView.findViewById(R.id.etInputData);
        ivSubmitText = uidaiView.findViewById(R.id.ivSubmitData);
        tvTimer = uidaiView.findViewById(R.id.tvTimer);
        tvTimerInstr = uidaiView.findViewById(R.id.tvTimerInstruction);
        llOnTimerFinish = uidaiView.findViewById(R.id.llTimerFinish);
        tvRetry = uidaiView.findViewById(R.id.tvRetry);
        tvCancel = uidaiView.findViewById(R.id.tvCancel);
        tvTimer.setVisibility(View.GONE);
        tvTimerInstr.setVisibility(View.GONE);
        // The wording under the timer depends on whether the user still has to type a share code
        // before the OTP.
        if (!isShareCodePrefill) {
            tvTimerInstr.setText(getString(R.string.zoopTimerInstrShare));
        } else {
            tvTimerInstr.setText(getString(R.string.zoopTimerInstr));
        }
        llOnTimerFinish.setVisibility(View.GONE);
        lltimerOverLay = uidaiView.findViewById(R.id.llTimerOverlay);
        overlayProgressBar = uidaiView.findViewById(R.id.overlayProgressBar);
        overlayProgressBar.setVisibility(View.GONE);

        // Keyboard type and hint follow the starting step: numeric for UID/VID, text for the
        // captcha.
        if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.UID_VIEW.getRequest())) {
            etInputText.setInputType(InputType.TYPE_CLASS_NUMBER);
            etInputText.setHint(getResources().getString(R.string.uid_hint));
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
            etInputText.setInputType(InputType.TYPE_CLASS_TEXT);
            etInputText.setHint(getResources().getString(R.string.security_code_hint));
            // pageWebView is only set after a UID-step page load, so on a first creation that
            // starts at the captcha no scroll happens here and onPageFinished does it instead.
            if (pageWebView != null) {
                uidaiWebView.scrollTo(0, 6 * pageWebView.getContentHeight() / 9);
            }
        }

        // Every keystroke is passed to onEditTextChangeEvent for live colour and error feedback;
        // the other two watcher methods are deliberately empty.
        etInputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                onEditTextChangeEvent(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        ivSubmitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitData();
            }
        });

        // Retry and Cancel both end the flow through onOTPTimesUp; only the error code and message
        // they report differ.
        tvRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("QT_SDK_LOGS: ", "Retrying on otp timeout");
                onOTPTimesUp("OTP_RETRY");
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("QT_SDK_LOGS: ", "cancelling on otp timeout");
                onOTPTimesUp("OTP_CANCEL");
            }
        });

        swipe = uidaiView.findViewById(R.id.swipe);
    }

    /**
     * Shows the loader, builds error JSON with the user-cancel code for OTP_CANCEL or the
     * OTP-timeout code for any other event, and hands it to the host through onDownloadError.
     */
    public void onOTPTimesUp(String timesupEvent) {


        llWebViewLoader.setVisibility(View.VISIBLE);

        JSONObject otpTimeFinishJson = new JSONObject();
        try {
            if (timesupEvent.equalsIgnoreCase("OTP_CANCEL")) {
                otpTimeFinishJson.put("error_code", "ZOOP_024");
                otpTimeFinishJson.put("sdk_response", "gateway terminated by user.");
            } else {
                otpTimeFinishJson.put("error_code", "ZOOP_026");
                otpTimeFinishJson.put("sdk_response", "OTP wait time finished");
            }
        } catch (JSONException e) {
            Log.e("QT_SDK_LOGS: ", e.getLocalizedMessage());
            qtSendResponseToUser(e.getLocalizedMessage(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
        }

        downloadXmlListener.onDownloadError(otpTimeFinishJson.toString());
    }

    /**
     * Colours the input according to the current step's exact length. Over the limit turns red
     * with an error, exactly the limit turns green, and anything shorter turns black with the
     * error cleared. The UID step also runs the checksum at 12 or 16 characters. Example: 12 valid
     * digits are green, 14 are black, 17 are red. The share-code rules apply only when the share
     * code is typed by the user.
     */
    public void onEditTextChangeEvent(CharSequence charSequence) {

        if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.UID_VIEW.getRequest())) {
            int maxLength = 12;
            int maxLengthVID = 16;
            if (charSequence.toString().length() > maxLengthVID) {
                String limitReached = "Aadhaar Number cannot be more than 12 digits";
                etInputText.setError(limitReached);
                // Every branch resolves colours through getActivity(), so a text change after
                // detach throws from requireNonNull.
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopRed));
            } else if (charSequence.toString().length() == maxLength || charSequence.toString().length() == maxLengthVID) {
                if (validateAadhaarAndVid(charSequence.toString())) {
                    etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopGreen));
                } else {
                    etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopRed));
                    etInputText.setError("invalid Aadhaar number/VID");
                }
            } else {
                etInputText.setError(null);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopBlack));
            }
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
            int maxLength = 5;
            if (charSequence.toString().length() > maxLength) {
                String limitReached = "Captcha cannot be more than 5 characters";
                etInputText.setError(limitReached);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopRed));
            } else if (charSequence.toString().length() == maxLength) {
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopGreen));
            } else {
                etInputText.setError(null);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopBlack));
            }
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest()) && !isShareCodePrefill) {
            int maxLength = 4;
            if (charSequence.toString().length() > maxLength) {
                String limitReached = "Share Code cannot be more than 4 digits";
                etInputText.setError(limitReached);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopRed));
            } else if (charSequence.toString().length() == maxLength) {
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopGreen));
            } else {
                etInputText.setError(null);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopBlack));
            }
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
            int maxLength = 6;
            if (charSequence.toString().length() > maxLength) {
                String limitReached = "OTP cannot be more than 6 digits";
                etInputText.setError(limitReached);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopRed));
            } else if (charSequence.toString().length() == maxLength) {
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopGreen));
            } else {
                etInputText.setError(null);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopBlack));
            }
        }
    }

    /**
     * Validates the input for the current step, writes it into the matching page field, and moves
     * the step on. The UID step only moves locally to the captcha step; nothing is submitted yet.
     * The captcha step clicks the page's submit button and stays put until the page's "OTP sent"
     * alert triggers onRequestOTP. The share-code step moves to OTP. The OTP step submits the OTP
     * form, which produces the POST that shouldInterceptRequest answers with the empty zip.
     */
    private void submitData() {
        if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.UID_VIEW.getRequest())) {
            qtUid = etInputText.getText().toString();
            if (ZoopStringUtils.isNotNullOrEmpty(qtUid) && (qtUid.length() == 12 || qtUid.length() == 16) && validateAadhaarAndVid(qtUid)) {
                Log.i("QT_SDK_LOGS: ", " qtuid length: " + qtUid.length());
                // JSONObject.quote turns the input into a quoted, escaped JavaScript string
                // literal, so the typed text cannot break out of the injected script.
                uidaiWebView.loadUrl("javascript:window(document.getElementById('uid1').value =" + JSONObject.quote(qtUid) + ");");
                gUid = qtUid;
                zoopAssistiveModeState = ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest();
                etInputText.getText().clear();
                etInputText.setHint(Objects.requireNonNull(getActivity()).getResources().getString(R.string.security_code_hint));
                if (pageWebView != null) {
                    uidaiWebView.scrollTo(0, 6 * pageWebView.getContentHeight() / 9);
                }
                etInputText.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                Log.i("QT_SDK_LOGS: ", " qtuid length: " + qtUid.length());
                etInputText.setError("invalid Aadhaar number/VID");
            }
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
            String securityCode = etInputText.getText().toString();
            if (ZoopStringUtils.isNotNullOrEmpty(securityCode) && securityCode.length() == 5) {
                Log.i("QT_SDK_LOGS: ", " captcha: " + securityCode);
                Log.i("QT_SDK_LOGS: ", " mode00: " + zoopAssistiveModeState);
                llInputView.setVisibility(View.GONE);
                hideKeyboard();
                // The field value is set by one load and the button is clicked by the next. This
                // order makes sure the page submits the code the user just typed.
                uidaiWebView.loadUrl("javascript:window(document.getElementById('security_code').value =" + JSONObject.quote(securityCode) + ");");
                uidaiWebView.loadUrl("javascript:window(document.getElementById('smt_btn').click());");
                llWebViewLoader.setVisibility(View.VISIBLE);
            } else {
                Log.i("QT_SDK_LOGS: ", " captcha: " + securityCode);
                etInputText.setError("invalid Security Code");
            }
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest()) && !isShareCodePrefill) {
            String shareCode = etInputText.getText().toString();
            etInputText.setInputType(InputType.TYPE_CLASS_NUMBER);
            if (ZoopStringUtils.isNotNullOrEmpty(shareCode) && shareCode.length() == 4) {
                Log.i("QT_SDK_LOGS: ", " share code length: " + shareCode.length());
                Log.i("QT_SDK_LOGS: ", " mode00: " + zoopAssistiveModeState);
                uidaiWebView.loadUrl("javascript:window(document.getElementsByName('zipcode')[0].value =" + JSONObject.quote(shareCode) + ");");
                etInputText.getText().clear();
                zoopAssistiveModeState = ZoopAssitiveModeState.OTP_VIEW.getRequest();
                tvTimerInstr.setText(getString(R.string.zoopTimerInstr));
                etInputText.setHint(Objects.requireNonNull(getActivity()).getResources().getString(R.string.otp_hint));
                etInputText.requestFocus();

            } else {
                Log.e("QT_SDK_LOGS: ", " share code err length: " + shareCode.length());
                etInputText.setError("invalid 4 digit share code");
            }
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
            String otp = etInputText.getText().toString();
            etInputText.setInputType(InputType.TYPE_CLASS_NUMBER);
            if (ZoopStringUtils.isNotNullOrEmpty(otp) && otp.length() == 6) {
                Log.i("QT_SDK_LOGS: ", " otp length: " + otp.length());
                etInputText.clearFocus();
                etInputText.setVisibility(View.GONE);
                hideKeyboard();
                // The loader is forced visible both before and after the injected scripts run, so
                // the screen stays covered while the OTP form posts.
                if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                    llWebViewLoader.setVisibility(View.VISIBLE);
                    Log.i("QT_SDK_LOGS: ", "loader 0: " + llWebViewLoader.getVisibility());
                }
                //auto fill share code
                if (isShareCodePrefill) {
                    SecureRandom random = new SecureRandom();
                    String shareCode = String.format("%04d", random.nextInt(10000));
                    uidaiWebView.loadUrl("javascript:window(document.getElementsByName('zipcode')[0].value =\"" + shareCode + "\");");
                }
                uidaiWebView.loadUrl("javascript:window(document.getElementsByName('totp')[0].value =" + JSONObject.quote(otp) + ");");
                // The submit button is found by its full class string, so the string must match
                // the page's markup exactly or nothing is clicked.
                uidaiWebView.loadUrl("javascript:window(document.getElementsByClassName('smt-totp btn btn-primary ripple r-width-300 m-5 button-icon')[0].click());");
                llInputView.setVisibility(View.GONE);
                tvTimer.setVisibility(View.GONE);
                tvTimerInstr.setVisibility(View.GONE);
                // The overlay turns white with a spinner so the page is hidden while the download
                // chain runs.
                lltimerOverLay.setBackgroundColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopWhite));
                overlayProgressBar.setVisibility(View.VISIBLE);
                Log.i("QT_SDK_LOGS: ", " mode02: " + zoopAssistiveModeState);
                if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                    llWebViewLoader.setVisibility(View.VISIBLE);
                    Log.i("QT_SDK_LOGS: ", "loader 1: " + llWebViewLoader.getVisibility());
                }
            } else {
                Log.e("QT_SDK_LOGS: ", " otp err length: " + otp.length());
                etInputText.setError("invalid otp");
            }
        }
    }

    /**
     * Clears cache, history and cookies so that each run starts a fresh session, then loads the
     * offline-KYC page with JavaScript and DOM storage enabled. The bridge registered as "Android"
     * is the name every injected script calls back through. The download listener and WebView
     * client set up here drive all the later steps.
     */
    @SuppressLint("AddJavascriptInterface")
    private void redirectToUidai() {
        String url = "https://resident.uidai.gov.in/offline-kyc";

        uidaiWebView.clearCache(true);
        uidaiWebView.clearHistory();
        clearCookies(getContext());

        uidaiWebView.loadUrl(url);

        uidaiWebView.getSettings().setJavaScriptEnabled(true);
        uidaiWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        uidaiWebView.getSettings().setDomStorageEnabled(true);
        uidaiWebView.getSettings().setUseWideViewPort(true);
        uidaiWebView.getSettings().setLoadWithOverviewMode(true);

        final WebAppInterface wai = new WebAppInterface(getActivity());
        uidaiWebView.addJavascriptInterface(wai, "Android");

        // Fired when the empty zip response from shouldInterceptRequest reaches the WebView. It
        // asks the page for its totp and zipcode values through the bridge. Those bridge calls
        // arrive asynchronously, so a background thread waits five seconds before passing the
        // values the bridge holds to downloadZip, and then has the page report its alert text.
        uidaiWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, final String userAgent, final String contentDisposition, final String mimeType, long contentLength) {
                llWebViewLoader.setVisibility(View.VISIBLE);
                // Double quotes are stripped because the name may come quoted from the
                // Content-Disposition header.
                fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                fileName = fileName.replaceAll("\"", "");
                downloadMimeType = mimeType;
                // The form is re-posted to the page URL rather than to the download URL, because
                // downloadZip submits the OTP form again itself.
                final String uri = "https://resident.uidai.gov.in/offline-kyc";

                final String otpJS = "javascript:var x = document.getElementsByName('totp')[0].value; Android.processOTPHTML(x);";
                final String zipcodeJS = "javascript:var x = document.getElementsByName('zipcode')[0].value; Android.processZipCodeHTML(x);";

                uidaiWebView.loadUrl(otpJS);
                uidaiWebView.loadUrl(zipcodeJS);
                Log.d("QT_SDK_LOGS: ", "downloadlistener0: " + userAgent + " " + mimeType + " " + contentLength + " " + contentDisposition + " " + url);
                Log.d("QT_SDK_LOGS: ", "Downloading file =========== " + fileName);

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        System.out.println("Thread Running");
                        // Off the UI thread, so the page's scripts can hand over the OTP and share code meanwhile
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Log.e("QT_SDK_LOGS: ", "downloadListener err: " + e.getLocalizedMessage());
                        }
                        // If the bridge has not answered within the wait, wai.otp and wai.zipcode
                        // are still empty strings and are sent that way.
                        downloadZip(uri, userAgent, contentDisposition, mimeType, wai.otp, wai.zipcode);
                        // WebView methods must run on the UI thread, so reading the page alert is
                        // posted back from the worker thread.
                        uidaiWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                uidaiWebView.loadUrl("javascript:window.Android.handleUidaiWebError(document.getElementsByClassName('alert-message')[0].innerText);");
                            }
                        });
                    }
                };
                thread.start();
            }
        });

        uidaiWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                    llWebViewLoader.setVisibility(View.VISIBLE);
                    Log.i("QT_SDK_LOGS: ", "loader 2: " + llWebViewLoader.getVisibility());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                uidaiWebView.loadUrl("file:///android_asset/error.html");
                Log.i("QT_SDK_LOGS: ", "received webview error: " + errorCode + "; " + description);
                downloadXmlListener.onDownloadError("{\"error_code\":\"" + errorCode + "\",\n\"sdk_response\":" + JSONObject.quote("function error; " + description) + "}");
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swipe.setRefreshing(false);
                Log.d("QT_SDK_LOGS: ", "guid set: " + ZoopStringUtils.isNotNullOrEmpty(gUid));
                if (ZoopStringUtils.isNotNullOrEmpty(gUid) && gUid.length() == 12) {
                    Log.i("QT_SDK_LOGS: ", " filling guid");
                    view.loadUrl("javascript:window(document.getElementById('uid1').value =" + JSONObject.quote(gUid) + ");");
                } else {
                    Log.i("QT_SDK_LOGS: ", " filling qtuid");
                    view.loadUrl("javascript:window(document.getElementById('uid1').value =" + JSONObject.quote(qtUid) + ");");
                }
                Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvLoadingMsg.setVisibility(View.GONE);
                        Log.i("QT_SDK_LOGS: ", " mode0: " + zoopAssistiveModeState);
                        if (!zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
                            llWebViewLoader.setVisibility(View.GONE);
                            Log.i("QT_SDK_LOGS: ", " mode1: " + zoopAssistiveModeState);
                        }
                        if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.UID_VIEW.getRequest())) {
                            pageWebView = view;
                            Log.i("QT_SDK_LOGS: ", " mode2: " + zoopAssistiveModeState);
                            // Scroll targets are fractions of the content height. With a height of
                            // 900, the UID step scrolls to 450, the captcha step to 600 and the
                            // share-code step to 630.
                            uidaiWebView.scrollTo(0, view.getContentHeight() / 2);
                            cvAssitiveModeView.setVisibility(View.VISIBLE);
                            llInputView.setVisibility(View.VISIBLE);
                            etInputText.setVisibility(View.VISIBLE);
                            etInputText.requestFocus();
                            ivSubmitText.setVisibility(View.VISIBLE);
                            showKeyboard();
                        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
                            uidaiWebView.scrollTo(0, 6 * view.getContentHeight() / 9);
                            cvAssitiveModeView.setVisibility(View.VISIBLE);
                            llInputView.setVisibility(View.VISIBLE);
                            etInputText.setVisibility(View.VISIBLE);
                            etInputText.requestFocus();
                            ivSubmitText.setVisibility(View.VISIBLE);
                            showKeyboard();
                        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest())) {
                            Log.i("QT_SDK_LOGS: ", " mode3: " + zoopAssistiveModeState);
                            uidaiWebView.scrollTo(0, 7 * view.getContentHeight() / 10);
                        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
                            llInputView.setVisibility(View.GONE);
                            hideKeyboard();
                            Log.i("QT_SDK_LOGS: ", " mode4: " + zoopAssistiveModeState);
                            if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                                llWebViewLoader.setVisibility(View.VISIBLE);
                                Log.i("QT_SDK_LOGS: ", "loader 2: " + llWebViewLoader.getVisibility());
                            }
                        }
                    }
                });

            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.e("QT_SDK_LOGS: ", "received webview error: " + request.getMethod() + "; " + error.getErrorCode() + "; " + error.getDescription().toString());
                } else {
                    Log.e("QT_SDK_LOGS: ", "received webview error: " + request.getMethod() + "; " + error.toString());
                }
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Your Internet Connection May not be active Or " + error, Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("QT_SDK_LOGS: ", "listener  overide url ");
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
                    uidaiWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("QT_SDK_LOGS: ", " mode000: " + zoopAssistiveModeState);
                            view.loadUrl("javascript:window.Android.handleUidaiWebError(document.getElementsByClassName('alert-message')[0].innerText);");
                        }
                    });
                }

                // A POST means the page is submitting a form, so the input card and keyboard are
                // put away for the duration of the round trip.
                if ("POST".equals(request.getMethod())) {
                    Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            llInputView.setVisibility(View.GONE);
                            etInputText.setVisibility(View.GONE);
                            etInputText.clearFocus();
                            View view = getActivity().getCurrentFocus();
                            if (view != null) {
                                view.clearFocus();
                                hideKeyboard();
                                Log.i("QT_SDK_LOGS: ", " mode5: " + zoopAssistiveModeState);
                            }
                            if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                                llWebViewLoader.setVisibility(View.VISIBLE);
                                Log.i("QT_SDK_LOGS: ", "loader 3: " + llWebViewLoader.getVisibility());
                            }
                        }
                    });
                    uidaiWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("QT_SDK_LOGS: ", "4");
                            if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                                llWebViewLoader.setVisibility(View.VISIBLE);
                                Log.i("QT_SDK_LOGS: ", "loader 4: " + llWebViewLoader.getVisibility());
                            }
                            Log.i("QT_SDK_LOGS: ", " mode001: " + zoopAssistiveModeState);
                            view.loadUrl("javascript:window.Android.handleUidaiWebError(document.getElementsByClassName('alert-message')[0].innerText);");
                            view.loadUrl("javascript:window.Android.getUID(document.getElementById('uid1').value);");
                        }
                    });

                    Log.i("QT_SDK_LOGS: ", "downloadListener data0: " + post_counter);

                    // OTP form post: answer with an empty zip attachment so the download listener takes over
                    if (post_counter == 1) {
                        try {
                            Log.i("QT_SDK_LOGS: ", " mode6: " + zoopAssistiveModeState);
                            uidaiWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                                        llWebViewLoader.setVisibility(View.VISIBLE);
                                        Log.i("QT_SDK_LOGS: ", "loader 5: " + llWebViewLoader.getVisibility());
                                    }
                                }
                            });

                            Map<String, String> resp_headers = new HashMap<>();
                            resp_headers.put("Content-Disposition", "attachment; filename=" + fileName);
                            ByteArrayInputStream EMPTY = new ByteArrayInputStream("".getBytes());
                            return new WebResourceResponse("application/zip", "Binary", 200, "HTTP OK", resp_headers, EMPTY);
                        } catch (Exception e) {
                            Log.e("QT_SDK_LOGS: ", "function error: " + e.getMessage());
                            downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_007\",\n\"sdk_response\":" + JSONObject.quote("function error; " + e.getMessage()) + "}");
                            return super.shouldInterceptRequest(view, request);
                        }
                    }
                    // Only a count other than 1 gets here. A first POST, such as the captcha
                    // submit, takes the count from 0 to 1 and is sent normally. The runnable reads
                    // the static count when it runs, and a value above 1 is reported to the host
                    // as a failed download.
                    post_counter++;
                    try {
                        Objects.requireNonNull(getActivity()).runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                                            llWebViewLoader.setVisibility(View.VISIBLE);
                                        }
                                        if (post_counter > 1) {
                                            downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_008\",\n\"sdk_response\":\"Download KYC xml failed\"}");
                                        }
                                    }
                                }
                        );

                    } catch (Exception e) {
                        Log.e("QT_SDK_LOGS: ", "function error: " + e.getMessage());
                        downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_007\",\n\"sdk_response\":" + JSONObject.quote("function error; " + e.getMessage()) + "}");
                    }
                    return super.shouldInterceptRequest(view, request);
                } else {
                    return super.shouldInterceptRequest(view, request);
                }
            }

        });
    }

    /**
     * Finishes the host activity with the API error JSON as an error result; the loader is hidden
     * afterwards.
     */
    @Override
    public void onApiErrorResult(JSONObject error) {
        Log.e("QT_SDK_LOGS: ", error.toString());
        Log.e("QT_SDK_LOGS: ", "errorlevel 1: " + error.toString());
        qtSendResponseToUser(error.toString(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
        llWebViewLoader.setVisibility(View.GONE);
    }

    @Override
    public void onApiSuccessResult(JSONObject parsedXmlJson) {
        Log.d("QT_SDK_LOGS: ", "transaction_status: " + parsedXmlJson.optString("transaction_status"));
        try {
            if (parsedXmlJson.getString("face_match").equalsIgnoreCase("Y") && parsedXmlJson.getInt("transaction_status") == 21) {
                downloadXmlListener.openFmFragment();
            } else if (parsedXmlJson.getInt("transaction_status") == 5) {
                qtSendResponseToUser(parsedXmlJson.toString(), ZoopConstantUtils.OFFLINE_AADHAAR_SUCCESS);
            } else {
                qtSendResponseToUser(parsedXmlJson.toString(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            qtSendResponseToUser(e.getLocalizedMessage(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
        }
    }

    @Override
    public void onApiSuccessResult(JSONObject success, String UID) {
        llWebViewLoader.setVisibility(View.GONE);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (otpTimer != null) {
            otpTimer.cancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DownloadXmlListener) {
            downloadXmlListener = (DownloadXmlListener) context;

            if (this instanceof XmlEventListener) {
                xmlEventListener = this;
            } else {
                throw new RuntimeException(toString() + " must implement XmlEventListener");
            }
        } else {
            throw new RuntimeException(context.toString() + " must implement DownloadXmlListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        downloadXmlListener = null;
    }

    @Override
    public void onXmlDownloadFinished(String shareCode, String qtEnv) {
        Log.i("QT_SDK_LOGS: ", " mode8: " + zoopAssistiveModeState);
        File xmlFile = ZoopValidationUtils.getXmlfile(getContext(), qtTransactionId);
        if (xmlFile != null) {
            if (ZoopStringUtils.isNotNullOrEmpty(shareCode)) {
                ApiResultController qtResponseHandler = new ApiResultController();
                String reqUrl = "https://" + qtEnv + "/gateway/offline-aadhaar/" + qtTransactionId;
                Log.i("QT_SDK_LOGS: ", qtEnv + qtTransactionId);
                Log.d("QT_SDK_LOGS: ", "url: " + reqUrl);
                String encodedFile = ZoopValidationUtils.encodeFileToBase64Binary(xmlFile);

                // Line breaks are removed so that the base64 text goes into the JSON as one
                // continuous string.
                String base64XmlFile = encodedFile.replace("\n", "").replace("\r", "");

                Log.d("QT_SDK_LOGS: ", "final base64 xml file length: " + base64XmlFile.length());
                JSONObject reqJson = ZoopValidationUtils.reqJson(base64XmlFile, shareCode, qtRegisteredEmail, qtRegisteredMobile);
                qtResponseHandler.getService(getActivity(), this, Request.Method.POST, reqUrl, reqJson, null);
                Log.d("QT_SDK_LOGS: ", "url: " + reqUrl);
                Log.d("QT_SDK_LOGS: ", "reqJson length: " + reqJson.toString().length());
                if (llWebViewLoader.getVisibility() == View.GONE) {
                    llWebViewLoader.setVisibility(View.VISIBLE);
                    Log.i("QT_SDK_LOGS: ", "loader 21: " + llWebViewLoader.getVisibility());
                }
            } else {
                downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_009\",\n\"sdk_response\":\"Share code is invalid.\"}");
            }
        } else {
            downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_010\",\n\"sdk_response\":\"File not found\"}");
        }
    }

    /**
     * Switches the card to the OTP step, or to the share-code step when the user types it, on the
     * UI thread. It replaces any running countdown with a new 60-second one that ticks each
     * second. When the countdown ends, the input is hidden and the Retry and Cancel options
     * appear.
     */
    private void onShareCodeView() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isShareCodePrefill) {
                        zoopAssistiveModeState = ZoopAssitiveModeState.OTP_VIEW.getRequest();
                    } else {
                        zoopAssistiveModeState = ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest();
                    }
                    tvTimer.setVisibility(View.VISIBLE);
                    tvTimerInstr.setVisibility(View.VISIBLE);
                    if (getActivity() != null) {
                        if (otpTimer != null) {
                            otpTimer.cancel();
                        }
                        otpTimer = new CountDownTimer(60000, 1000) {
                            public void onTick(long millisUntilFinished) {
                                // Example: 59,500 ms left gives 59500/60000 = 0 minutes and
                                // (59500%60000)/1000 = 59 seconds, shown as "00:59".
                                tvTimer.setText(checkDigit((int) (millisUntilFinished / 60000)) + ":" + checkDigit((int) ((millisUntilFinished % 60000) / 1000)));
                            }

                            @Override
                            public void onFinish() {
                                tvTimer.setText(R.string.zoop_init_timer);
                                tvTimerInstr.setText(R.string.tv_timer_finish);
                                etInputText.setVisibility(View.GONE);
                                etInputText.clearFocus();
                                llOnTimerFinish.setVisibility(View.VISIBLE);
                                llInputView.setVisibility(View.GONE);
                                hideKeyboard();
                            }
                        }.start();
                    }

                    cvAssitiveModeView.setVisibility(View.VISIBLE);
                    llInputView.setVisibility(View.VISIBLE);
                    etInputText.setVisibility(View.VISIBLE);
                    etInputText.getText().clear();
                    etInputText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    if (!isShareCodePrefill) {
                        etInputText.setHint(Objects.requireNonNull(getActivity()).getResources().getString(R.string.share_code_hint));
                    } else {
                        etInputText.setHint(Objects.requireNonNull(getActivity()).getResources().getString(R.string.otp_hint));
                    }

                    // The keyboard is raised only when the field did not already have focus.
                    if (!etInputText.hasFocus()) {
                        Log.i("QT_SDK_LOGS: ", "focus0: " + etInputText.hasFocus());
                        etInputText.requestFocus();
                        showKeyboard();
                    }
                }

            });
        }
    }

    @Override
    public void onRequestOTP(String uid, int postCounter) {
        post_counter = postCounter;
        Log.d("QT_SDK_LOGS: ", "handleUidaiPageData: " + post_counter);

        if (isShareCodePrefill) {
            zoopAssistiveModeState = ZoopAssitiveModeState.OTP_VIEW.getRequest();
        } else {
            zoopAssistiveModeState = ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest();
        }
        Log.i("QT_SDK_LOGS: ", " mode7: " + zoopAssistiveModeState);
        onShareCodeView();
    }


    /**
     * Hiding the keyboard needs the window token of the focused view, so nothing happens when no
     * view has focus; focus is cleared first.
     */
    public void hideKeyboard() {
        if (getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                view.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

    }

    /**
     * Uses toggleSoftInput with SHOW_IMPLICIT, which needs no target view or window token.
     */
    public void showKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }

    /**
     * Pads single digits with a leading zero for the timer display: 5 becomes "05" and 12 stays
     * "12".
     */
    public String checkDigit(int number) {
        return number <= 9 ? "0" + number : String.valueOf(number);
    }


    /**
     * Runs on the download listener's worker thread. It posts task, boxchecked, zipcode and totp
     * as a form to the page URL with the WebView's cookies and user agent, so the server sees the
     * same session as the page. The reply body is stored under the app's files directory in a
     * folder named after the transaction id. Success, an empty body and errors are each reported
     * back on the UI thread.
     */
    public void downloadZip(String url_str, String userAgent, String contentDisposition, String mimeType, String otp, final String zipcode) {
        try {
            // The file is written to internal storage, yet the download goes ahead only when the
            // external storage state is MEDIA_MOUNTED; otherwise the storage error is reported.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                fileName = URLUtil.guessFileName(url_str, contentDisposition, mimeType);
                fileName = fileName.replaceAll("\"", "");
                File mFolder = new File(Objects.requireNonNull(getContext()).getFilesDir() + "/" + qtTransactionId);

                File f = new File(mFolder.getAbsolutePath() + "/" + fileName);

                // mkdir creates just the transaction folder, which is enough because the files
                // directory it sits in already exists.
                if (!mFolder.exists()) {
                    mFolder.mkdir();
                }

                if (!f.exists()) {
                    f.createNewFile();
                }

                URL url = new URL(url_str);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(60000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                //Setting webview cookies for new session
                String cookies = CookieManager.getInstance().getCookie(url_str);
                connection.setRequestProperty("Cookie", cookies);
                connection.setRequestProperty("User-Agent", userAgent);

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // getQuery turns these entries into a body such as
                // task=valOtp&boxchecked=0&zipcode=1234&totp=123456; the Integer 0 is written
                // through toString.
                List<AbstractMap.SimpleEntry> params = new ArrayList<>();
                params.add(new AbstractMap.SimpleEntry("task", "valOtp"));
                params.add(new AbstractMap.SimpleEntry("boxchecked", 0));
                params.add(new AbstractMap.SimpleEntry("zipcode", zipcode));
                params.add(new AbstractMap.SimpleEntry("totp", otp));

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(params));
                writer.close();
                os.close();

                // The body was already sent through getOutputStream, and getResponseCode is what
                // waits for the reply.
                connection.connect();

                Log.d("QT_SDK_LOGS: ", "=======status code: " + connection.getResponseCode());
                Log.d("QT_SDK_LOGS: ", "=======status message: " + connection.getResponseMessage());

                // The content length may be -1 when the server does not send one, so it is only
                // logged; success is decided by the bytes actually read.
                int lengthOfFile = connection.getContentLength();
                System.out.println("File length: " + lengthOfFile);

                // download the file
                long total = 0;
                InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(f);

                byte data[] = new byte[1024 * 10];
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();

                // Any reply with at least one byte counts as the downloaded zip; a zero-byte reply
                // reports the download error instead.
                if (total > 0) {
                    Log.d("--->lengthOfFile", lengthOfFile + "");
                    Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isXmlFileDownloaded = true;
                            if (otpTimer != null) {
                                otpTimer.cancel();
                            }
                            // xmlEventListener is this fragment, so the upload starts here on the
                            // UI thread with the share code read from the page.
                            xmlEventListener.onXmlDownloadFinished(zipcode, qtEnvironment);
                            if (llWebViewLoader.getVisibility() == View.GONE) {
                                llWebViewLoader.setVisibility(View.VISIBLE);
                                Log.i("QT_SDK_LOGS: ", "loader 22: " + llWebViewLoader.getVisibility());
                            }
                        }
                    });

                } else {

                    Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (llWebViewLoader.getVisibility() == View.GONE) {
                                llWebViewLoader.setVisibility(View.VISIBLE);
                                Log.i("QT_SDK_LOGS: ", "loader 23: " + llWebViewLoader.getVisibility());
                            }
                            Log.e("QT_SDK_LOGS: ", "Error Downloading xml on phone as file length is below expected");
                            downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_015\",\n\"sdk_response\":\"Error downloading xml on phone.\"}");
                        }
                    });
                }
            } else {
                Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "Error downloading xml on your phone.", Toast.LENGTH_LONG).show();
                        Log.e("QT_SDK_LOGS: ", "Error Downloading xml on phone as no storage directory was found");
                        downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_016\",\n\"sdk_response\":\"Error Downloading xml on phone; no storage directory was found\"}");
                    }
                });
            }
        } catch (final Exception e) {
            // Every exception on this path, including a failed connection or file write, is
            // captured to Sentry before the host is told.
            Sentry.capture("ZOOP_017- " + e.getMessage());
            // The screen may have closed while the download ran; then there is no one to tell.
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("Download Error: ", Log.getStackTraceString(e));
                    downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_017\",\n\"sdk_response\":" + JSONObject.quote("download zip failed; " + e.getMessage()) + "}");
                }
            });
        }
    }


    private void editTextMaxLength(int max) {
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(max);
        etInputText.setFilters(filterArray);
    }

    /**
     * Puts the response under ZOOP_RESULT with the request type, uses resultType as the activity
     * result code and finishes the host activity. It throws from requireNonNull when the fragment
     * is no longer attached.
     */
    public void qtSendResponseToUser(String response, int resultType) {
        Log.d("QT_SDK_LOGS: ", "sending data: " + resultType);
        Intent BackIntent = new Intent();
        BackIntent.putExtra("ZOOP_RESULT", response);
        BackIntent.putExtra("zoop_request_type", "OFFLINE_AADHAAR");
        Objects.requireNonNull(getActivity()).setResult(resultType, BackIntent);
        getActivity().finish();
    }

    public class WebAppInterface {
        Context mContext;

        /**
         * Empty strings until the page answers; the download worker sends whatever is held here
         * once its five-second wait ends.
         */
        String otp = "";
        String zipcode = "";
        String uid = "";

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void processOTPHTML(String formData) {
            Log.i("QT_SDK_LOGS: ", "form data received");
            otp = formData;
            gotp = formData;
        }

        @JavascriptInterface
        public void processZipCodeHTML(String formData) {
            Log.i("QT_SDK_LOGS: ", "form data received");
            zipcode = formData;
            gzipcode = formData;
        }

        @JavascriptInterface
        public void getUID(String uidData) {
            uid = uidData;
            gUid = uidData;
            Log.e("QT_SDK_LOGS: ", "uid data0 received");
        }

        /**
         * Receives the page's alert-message text and hides the loader. It then matches the text
         * case-insensitively against fixed phrases: technical issue, no linked mobile, invalid
         * UID, invalid captcha and OTP sent. Invalid UID reuses the code of the no-mobile case.
         * Any other text becomes a generic error, which includes an alert that does not match a
         * phrase word for word.
         */
        @JavascriptInterface
        public void handleUidaiWebError(String error) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        llWebViewLoader.setVisibility(View.GONE);
                    }
                });
            }

            if (error.equalsIgnoreCase("Technical issue please try after some time.")) {
                Log.e("QT_SDK_LOGS: ", "wvErr23: " + error);
                JSONObject technicalIssueErr = new JSONObject();
                try {
                    technicalIssueErr.put("error_code", "ZOOP_022");
                    technicalIssueErr.put("sdk_response", error);
                } catch (JSONException e1) {
                    Log.e("QT_SDK_LOGS: ", e1.getLocalizedMessage());
                    qtSendResponseToUser(e1.getLocalizedMessage(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
                }

                downloadXmlListener.onDownloadError(technicalIssueErr.toString());

            } else if (error.equalsIgnoreCase("Aadhaar number does not have mobile number.")) {
                Log.e("QT_SDK_LOGS: ", "wvErr20: " + error);
                JSONObject unlinkedPhoneErr = new JSONObject();
                try {
                    unlinkedPhoneErr.put("error_code", "ZOOP_020");
                    unlinkedPhoneErr.put("sdk_response", error);
                } catch (JSONException e1) {
                    Log.e("QT_SDK_LOGS: ", e1.getLocalizedMessage());
                    qtSendResponseToUser(e1.getLocalizedMessage(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
                }

                downloadXmlListener.onDownloadError(unlinkedPhoneErr.toString());

            }else if (error.equalsIgnoreCase("Invalid UID")) {
                Log.e("QT_SDK_LOGS: ", "wvErr20: " + error);
                Log.e("QT_SDK_LOGS: ", "errorlevel 2: " + error);
                JSONObject invalidUidErr = new JSONObject();
                try {
                    invalidUidErr.put("error_code", "ZOOP_020");
                    invalidUidErr.put("sdk_response", error);
                } catch (JSONException e1) {
                    Log.e("QT_SDK_LOGS: ", e1.getLocalizedMessage());
                    qtSendResponseToUser(e1.getLocalizedMessage(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
                }

                downloadXmlListener.onDownloadError(invalidUidErr.toString());

            } else if (error.equalsIgnoreCase("Please Enter Valid Captcha")) {
                Log.e("QT_SDK_LOGS: ", "wvErr: " + post_counter + error);
                Log.e("QT_SDK_LOGS: ", "wvErr20: " + error);
                JSONObject inValidCaptchaErr = new JSONObject();
                try {
                    inValidCaptchaErr.put("error_code", "ZOOP_021");
                    inValidCaptchaErr.put("sdk_response", error);
                } catch (JSONException e1) {
                    Log.e("QT_SDK_LOGS: ", e1.getLocalizedMessage());
                    qtSendResponseToUser(e1.getLocalizedMessage(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
                }

                Log.i("QT_SDK_LOGS: ", " mode9: " + zoopAssistiveModeState);
                if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
                    Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            llWebViewLoader.setVisibility(View.VISIBLE);
                            llInputView.setVisibility(View.GONE);
                            etInputText.setVisibility(View.GONE);
                            etInputText.clearFocus();
                            View view = getActivity().getCurrentFocus();
                            if (view != null) {
                                view.clearFocus();
                                hideKeyboard();
                                Log.i("QT_SDK_LOGS: ", " mode9.1: " + zoopAssistiveModeState);
                            }

                        }
                    });
                    downloadXmlListener.onDownloadError(inValidCaptchaErr.toString(), gUid);
                }

            } else if (error.equalsIgnoreCase("OTP sent to your Registered Mobile number. Check your mobile.")) {
                Log.i("QT_SDK_LOGS: ", "wvOK: " + post_counter);
                Log.i("QT_SDK_LOGS: ", " mode10: " + zoopAssistiveModeState);
                if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
                    Log.i("QT_SDK_LOGS: ", " mode11: " + zoopAssistiveModeState);
                    xmlEventListener.onRequestOTP(gUid, 1);
                }
                if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
                    if (isShareCodePrefill) {
                        xmlEventListener.onRequestOTP(gUid, 1);
                    } else {
                        uidaiWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                                    llWebViewLoader.setVisibility(View.VISIBLE);
                                    Log.i("QT_SDK_LOGS: ", "loader 12: " + llWebViewLoader.getVisibility());
                                }
                            }
                        });
                    }
                }
            } else {
                // An alert that matches no known phrase, including empty text, is reported with
                // the page text as the message.
                JSONObject errJson = new JSONObject();
                try {
                    errJson.put("error_code", "ZOOP_023");
                    errJson.put("sdk_response", error);
                } catch (JSONException e) {
                    Log.e("QT_SDK_LOGS: ", e.getLocalizedMessage());
                    qtSendResponseToUser(e.getLocalizedMessage(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
                }

                downloadXmlListener.onDownloadError(errJson.toString());
                Log.e("QT_SDK_LOGS: ", "error data1:  " + error);
                Log.i("QT_SDK_LOGS: ", "wvErr1: " + post_counter);

            }
        }


    }

    /**
     * URL-encodes each key and value as UTF-8 and joins the pairs with "&"; an empty list yields
     * an empty string. Values go through toString, so non-string values such as 0 are written as
     * text.
     */
    private String getQuery(List<AbstractMap.SimpleEntry> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (AbstractMap.SimpleEntry pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getKey().toString(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue().toString(), "UTF-8"));
        }

        return result.toString();
    }


    private void getToast(String errorMessage) {
        Toast.makeText(getContext(), "Aadhaar Number cannot be more than 12 digits", Toast.LENGTH_SHORT).show();
    }


    /**
     * Implemented by the host activity. Error strings are JSON with error_code and sdk_response.
     * The overload with a UID is used only for the captcha error, and openFmFragment is used when
     * the server asks for face match.
     */
    public interface DownloadXmlListener {
        public void onDownloadError(String error);

        public void onDownloadError(String error, String UID);

        public void openFmFragment();
    }
}
