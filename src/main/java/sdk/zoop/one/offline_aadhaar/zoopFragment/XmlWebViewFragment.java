/*
 * Hosts a WebView on the UIDAI offline-KYC page, where the user enters the Aadhaar number,
 * captcha, OTP and zipcode. It then downloads the resulting file itself and uploads it as base64
 * to a gateway, returning the outcome to the host activity. Page scripts report alert text and
 * form values through the WebAppInterface bridge. shouldInterceptRequest counts form POSTs in the
 * static post_counter and, at 1, answers the next POST with an empty zip so the download listener
 * fires. The listener reads the OTP and zipcode from the page, waits, and downloadZip replays the
 * POST with the WebView's cookies on a worker thread. onXmlDownloadFinished sends the file through
 * ApiResultController, whose result callbacks set the activity result and finish it; every error
 * reaches the host as a JSON string.
 */
package sdk.zoop.one.offline_aadhaar.zoopFragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.zoop.one.offline_aadhaar.R;
import sdk.zoop.one.offline_aadhaar.zoopController.ApiResultContainer;
import sdk.zoop.one.offline_aadhaar.zoopController.ApiResultController;
import sdk.zoop.one.offline_aadhaar.zoopController.XmlEventListener;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopAssitiveModeState;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopConstantUtils;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopStringUtils;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopValidationUtils;

/**
 * Acts as its own XmlEventListener (onAttach stores this) and as the ApiResultContainer for the
 * upload, so the download, upload and result steps all call back into this same instance.
 */
public class XmlWebViewFragment extends Fragment implements XmlEventListener, ApiResultContainer {
    private String qtTransactionId;
    private String qtEnvironment;
    private String qtRegisteredEmail;
    private String qtRegisteredMobile;

    private WebView uidaiWebView;
    private LinearLayout llWebViewLoader;
    /**
     * Shared by all instances. Reset to 0 in onCreate, incremented per counted POST, and set to 1
     * by onRequestOTP once the OTP notice appears; while it equals 1 the next POST is answered
     * locally.
     */
    public static int post_counter = 0;
    /**
     * Aadhaar number used to prefill the page; taken from the arguments, then overwritten through
     * the bridge's getUID with whatever the uid1 field holds at each POST.
     */
    public static String gUid = "";
    private String qtUid = "";
    /**
     * Static copies of the last OTP and zipcode the page handed to the bridge; the download itself
     * uses the WebAppInterface instance fields instead.
     */
    public static String gotp = "";
    public static String gzipcode = "";
    private boolean isShareCodePrefill;
    /**
     * Host activity, set in onAttach and cleared in onDetach; receives every error as a JSON
     * string with error_code and sdk_response.
     */
    DownloadXmlListener downloadXmlListener;
    XmlEventListener xmlEventListener;
    private TextView tvLoadingMsg;
    /**
     * Starts as offlineaadhaar plus the transaction id, goes into the Content-Disposition header
     * of the stub response, and is then replaced by the name parsed back from that header.
     */
    String fileName = "offlineaadhaar";
    ProgressBar progressBar;
    /**
     * Set on the UI thread once downloadZip has written at least one byte.
     */
    public boolean isXmlFileDownloaded = false;
    String downloadMimeType = "null";
    SwipeRefreshLayout swipe;

    /**
     * Packs the values into the argument Bundle under fixed keys that onCreate reads back, so they
     * are kept when the fragment is re-created.
     */
    public static XmlWebViewFragment newInstance(String qttransactionID, String qtenv, String qtregemail, String qtregphone, String qtuid, boolean isShareCodePrefill) {
        XmlWebViewFragment fragment = new XmlWebViewFragment();
        Bundle args = new Bundle();
        args.putString("zoop_transaction_id", qttransactionID);
        args.putString("zoop_env", qtenv);
        args.putString("zoop_registered_email", qtregemail);
        args.putString("zoop_registered_phone", qtregphone);
        args.putString("zoop_uid_number", qtuid);
        args.putBoolean("isShareCodePrefill", isShareCodePrefill);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Removes all WebView cookies so a new visit starts without an earlier session. From API 22
     * the asynchronous removeAllCookies is followed by flush; older devices go through
     * CookieSyncManager and sync after removal.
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

    public XmlWebViewFragment() {

    }

    /**
     * Builds the view and starts loading the page at once; initialiseUidaiView must run first
     * because redirectToUidai uses the WebView and loader it looks up.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View uidaiView = inflater.inflate(R.layout.fragment_zoop_webview, container, false);
        initialiseUidaiView(uidaiView);
        redirectToUidai();
        return uidaiView;
    }

    /**
     * Runs before onCreateView, so the transaction id and the prefill number are in place before
     * the page loads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            qtTransactionId = getArguments().getString("zoop_transaction_id");
            qtEnvironment = getArguments().getString("zoop_env");
            qtRegisteredEmail = getArguments().getString("zoop_registered_email");
            qtRegisteredMobile = getArguments().getString("zoop_registered_phone");
            qtUid = getArguments().getString("zoop_uid_number");
            isShareCodePrefill = getArguments().getBoolean("isShareCodePrefill");
            // A missing or empty number clears the static gUid rather than leaving one from an
            // earlier instance.
            if (ZoopStringUtils.isNotNullOrEmpty(qtUid)) {
                gUid = qtUid;
            } else {
                gUid = "";
            }
        }
        // With a transaction id T the name becomes offlineaadhaarT; without one it stays
        // offlineaadhaar.
        if (qtTransactionId != null) {
            fileName = "offlineaadhaar" + qtTransactionId;
        }
        // The counter is static, so each new instance starts counting POSTs from zero here.
        post_counter = 0;
    }

    /**
     * Looks up the views in the inflated layout and starts with the loader hidden and the progress
     * bar at 1 of 100.
     */
    public void initialiseUidaiView(View uidaiView) {
        uidaiWebView = uidaiView.findViewById(R.id.wvUidaiOfflineKyc);
        llWebViewLoader = uidaiView.findViewById(R.id.llWebViewLoader);
        progressBar = uidaiView.findViewById(R.id.awv_progressBar);
        swipe = uidaiView.findViewById(R.id.swipe);
        llWebViewLoader.setVisibility(View.GONE);
        tvLoadingMsg = uidaiView.findViewById(R.id.tvWebviewLoadingMsg);
        progressBar.setMax(100);
        progressBar.setProgress(1);
        swipe = uidaiView.findViewById(R.id.swipe);
    }

    /**
     * Clears cache, history and cookies before loading so no earlier session reaches the page,
     * then enables JavaScript, file access and DOM storage, and exposes the bridge as
     * window.Android, which every injected script below calls.
     */
    private void redirectToUidai() {
        final String url = "https://resident.uidai.gov.in/offline-kyc";
        uidaiWebView.clearCache(true);
        uidaiWebView.clearHistory();
        clearCookies(getContext());
        uidaiWebView.loadUrl(url);
        uidaiWebView.getSettings().setJavaScriptEnabled(true);
        uidaiWebView.getSettings().setSupportMultipleWindows(true);
        uidaiWebView.getSettings().setAllowContentAccess(true);
        uidaiWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        uidaiWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        uidaiWebView.getSettings().setAllowFileAccess(true);
        uidaiWebView.getSettings().setAllowContentAccess(true);
        uidaiWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        uidaiWebView.getSettings().setDomStorageEnabled(true);
        uidaiWebView.getSettings().setUseWideViewPort(true);
        uidaiWebView.getSettings().setLoadWithOverviewMode(true);
        uidaiWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // One bridge object per page load; its otp and zipcode fields are what the download
        // listener later passes to downloadZip.
        final WebAppInterface wai = new WebAppInterface(getActivity());
        uidaiWebView.addJavascriptInterface(wai, "Android");

        // Fires when the WebView treats a response as a download; here that is the empty zip from
        // shouldInterceptRequest, so the real file has to be fetched again by downloadZip.
        uidaiWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, final String userAgent, final String contentDisposition, final String mimeType,
                                        long contentLength) {
                llWebViewLoader.setVisibility(View.VISIBLE);
                fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                fileName = fileName.replaceAll("\"", "");
                downloadMimeType = mimeType;
                // The replay always targets the offline-KYC page URL, whatever url the WebView
                // reported.
                final String url_str = "https://resident.uidai.gov.in/offline-kyc";
                // Each script reads the first element named totp or zipcode and hands its value to
                // the bridge. If no such element exists the script throws before the bridge call,
                // and the field keeps its earlier value, empty at first.
                String otpJS = "javascript:var x = document.getElementsByName('totp')[0].value; Android.processOTPHTML(x);";
                String zipcodeJS = "javascript:var x = document.getElementsByName('zipcode')[0].value; Android.processZipCodeHTML(x);";
                uidaiWebView.loadUrl(otpJS);
                uidaiWebView.loadUrl(zipcodeJS);
                Log.d("QT_SDK_LOGS: ", "downloadlistener0: " + userAgent + " " + mimeType + " " + contentLength + " " + contentDisposition + " " + url);

                Log.d("QT_SDK_LOGS: ", "Downloading file =========== " + fileName);
                // downloadZip does blocking network and file I/O, so it runs on its own thread.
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
                        downloadZip(url_str, userAgent, contentDisposition, mimeType, wai.otp, wai.zipcode);
                        // After the download attempt, any alert the page shows is routed to
                        // handleUidaiWebError on the UI thread.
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

        // Page lifecycle, errors and request interception for the single KYC page.
        uidaiWebView.setWebViewClient(new WebViewClient() {
            // Shows the loader for each page start; onPageFinished hides it.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                llWebViewLoader.setVisibility(View.VISIBLE);
            }

            // Older error callback: replaces the page with the bundled error.html asset and
            // reports the platform error code to the host as a JSON error.
            @Override
            public void onReceivedError(final WebView view, int errorCode, String description,
                                        String failingUrl) {
                uidaiWebView.loadUrl("file:///android_asset/error.html");
                Log.i("QT_SDK_LOGS: ", "received webview error: " + errorCode + "; " + description);
                downloadXmlListener.onDownloadError("{\"error_code\":\"" + errorCode + "\",\n\"sdk_response\":" + JSONObject.quote("function error; " + description) + "}");
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            // Hides the loader and the refresh indicator, then prefills uid1. The number is pasted
            // unquoted into the script, so a 12-digit gUid such as 123412341234 is assigned as a
            // numeric literal; a gUid of any other length falls back to qtUid from the arguments.
            @Override
            public void onPageFinished(final WebView view, String url) {
                llWebViewLoader.setVisibility(View.GONE);
                tvLoadingMsg.setVisibility(View.GONE);
                swipe.setRefreshing(false);
                Log.i("QT_SDK_LOGS: ", "guid set: " + ZoopStringUtils.isNotNullOrEmpty(gUid));
                if (ZoopStringUtils.isNotNullOrEmpty(gUid) && gUid.length() == 12) {
                    Log.i("QT_SDK_LOGS: ", " filling guid");
                    view.loadUrl("javascript:window(document.getElementById('uid1').value =" + gUid + ");");
                } else {
                    Log.i("QT_SDK_LOGS: ", " filling qtuid");
                    view.loadUrl("javascript:window(document.getElementById('uid1').value =" + qtUid + ");");
                }
                // After 200 ms scrolls to half the content height; for a content height of 2000
                // the view scrolls to y 1000.
                Handler lHandler = new Handler();
                lHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uidaiWebView.scrollTo(0, view.getContentHeight() / 2);
                    }
                }, 200);
            }

            // Newer error callback: only logs and shows a toast, without reporting to the host or
            // loading the error page.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.e("QT_SDK_LOGS: ", "received webview error: " + request.getMethod() + "; " + error.getErrorCode() + "; " + error.getDescription().toString());
                } else {
                    Log.e("QT_SDK_LOGS: ", "received webview error: " + request.getMethod() + "; " + error.toString());
                }
                Toast.makeText(getActivity(), "Your Internet Connection May not be active Or "+error, Toast.LENGTH_LONG).show();
            }

            // Returning true stops the WebView from loading any link navigation, keeping the user
            // on the KYC page; form POSTs do not pass through this callback and are still sent.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("QT_SDK_LOGS: ", "listener  overide url ");
                return true;
            }

            // Any certificate error cancels the load instead of proceeding.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            // Runs on a WebView worker thread, not the UI thread, so each script injection is
            // posted to the WebView and view changes go through runOnUiThread. Every intercepted
            // request, of any method, also queues a check of the page's first alert-message text.
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                uidaiWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        view.loadUrl("javascript:window.Android.handleUidaiWebError(document.getElementsByClassName('alert-message')[0].innerText);");
                    }
                });

                // Form submissions are told apart from resource loads by method; at each POST the
                // current uid1 value is copied into gUid through the bridge.
                if ("POST".equals(request.getMethod())) {
                    uidaiWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("QT_SDK_LOGS: ", "4");
                            view.loadUrl("javascript:window.Android.getUID(document.getElementById('uid1').value);");
                        }
                    });

                    Log.i("QT_SDK_LOGS: ", "downloadListener data0: " + post_counter);
                    // The counter is 1 after one counted POST or after the OTP notice, so the
                    // WebView never sends the next POST; its stub response leads to
                    // onDownloadStart, where downloadZip sends the real request.
                    if (post_counter == 1) {
                        try {
                            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    llWebViewLoader.setVisibility(View.VISIBLE);
                                }
                            });
                            uidaiWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("QT_SDK_LOGS: ", "4");
                                    view.loadUrl("javascript:window.Android.handleUidaiWebError(document.getElementsByClassName('alert-message')[0].innerText);");
                                }
                            });
                            // Answer the POST with an empty zip so the WebView hands it to the download listener
                            Map<String, String> resp_headers = new HashMap<>();
                            resp_headers.put("Content-Disposition", "attachment; filename=" + fileName);
                            ByteArrayInputStream EMPTY = new ByteArrayInputStream("".getBytes());
                            return new WebResourceResponse("application/zip", "Binary", 200, "HTTP OK", resp_headers, EMPTY);
                        } catch (Exception e) {
                            Log.e("QT_SDK_LOGS: ", "function error: " + e.getMessage());
                            downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_007\",\n\"sdk_response\":" + JSONObject.quote("function error; " + e.getMessage()) + "}");
                        }
                        // Reached only if building the stub failed; the request then goes out
                        // normally.
                        return super.shouldInterceptRequest(view, request);
                    } else {
                        // Before the stub stage each POST bumps the counter, so the first one
                        // moves it from 0 to 1 and raises no error. ZOOP_008 is reported only if
                        // the value read when the UI runnable runs is above 1.
                        post_counter++;
                        try {
                            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    llWebViewLoader.setVisibility(View.VISIBLE);
                                    if (post_counter > 1) {
                                        downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_008\",\n\"sdk_response\":\"Download KYC xml failed\"}");
                                    }
                                }

                            });
                        } catch (Exception e) {
                            Log.e("QT_SDK_LOGS: ", "function error: " + e.getMessage());
                            downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_007\",\n\"sdk_response\":" + JSONObject.quote("function error; " + e.getMessage()) + "}");
                        }
                        return super.shouldInterceptRequest(view, request);
                    }
                } else {
                    // Every non-POST request, like the counted POSTs above, is fetched by the
                    // WebView as usual.
                    return super.shouldInterceptRequest(view, request);
                }
            }
        });
    }

    public class WebAppInterface {
        Context mContext;
        /**
         * Latest values handed over by the page; they start empty, so a download that begins
         * before the page reports them sends an empty totp and zipcode.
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

        /**
         * Called at each POST with the uid1 field's value, overwriting the static gUid that
         * onPageFinished and the captcha error use.
         */
        @JavascriptInterface
        public void getUID(String uidData) {
            uid = uidData;
            gUid = uidData;
            Log.e("QT_SDK_LOGS: ", "uid data0 received");
        }

        /**
         * Maps the page's alert text by exact, case-insensitive match: technical issue to
         * ZOOP_022, no linked mobile to ZOOP_020, bad captcha to ZOOP_021 sent together with gUid,
         * and the OTP notice to onRequestOTP with 1 so the next POST is stubbed.
         */
        @JavascriptInterface
        public void handleUidaiWebError (String error) {
            if (error.equalsIgnoreCase("Technical issue please try after some time.")) {
                Log.e("QT_SDK_LOGS: ", "wvErr23: " + error);
                JSONObject technicalIssueErr = new JSONObject();
                try {
                    technicalIssueErr.put("error_code", "ZOOP_022");
                    technicalIssueErr.put("sdk_response", error);
                } catch (JSONException e1) {
                    // A JSONException finishes the activity with the exception message as an error
                    // result before the host is told.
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
            }
            else if (error.equalsIgnoreCase("Please Enter Valid Captcha")) {
                String webPageSate = ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest();
                Log.e("QT_SDK_LOGS: ", "wvErr: " + post_counter + error);
                Log.e("QT_SDK_LOGS: ", "wvErr20: " + error);
                JSONObject inValidCaptchaErr = new JSONObject();
                try {
                    inValidCaptchaErr.put("error_code", "ZOOP_021");
                    inValidCaptchaErr.put("sdk_response", error);
                } catch (JSONException e2) {
                    Log.e("QT_SDK_LOGS: ", e2.getLocalizedMessage());
                    qtSendResponseToUser(e2.getLocalizedMessage(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
                }
                if(webPageSate.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
                    webPageSate = ZoopAssitiveModeState.CAPTCHA_VIEW_ERROR.getRequest();
                    downloadXmlListener.onDownloadError(inValidCaptchaErr.toString(), gUid);
                }
            }
            else if (error.equalsIgnoreCase("OTP sent to your Registered Mobile number. Check your mobile.")) {
                Log.i("QT_SDK_LOGS: ", "wvOK: " + post_counter);
                String webPageSate = ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest();
                if(webPageSate.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
                    webPageSate = ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest();
                    // Goes to this fragment's own onRequestOTP, which sets post_counter to 1 and
                    // arms the stub for the next POST.
                    xmlEventListener.onRequestOTP(gUid, 1);
                }
            } else {
                // Any unmatched alert text, including an empty one, is reported as ZOOP_023.
                JSONObject errJson = new JSONObject();
                try {
                    errJson.put("error_code", "ZOOP_023");
                    errJson.put("sdk_response", error);
                } catch (JSONException e1) {
                    Log.e("QT_SDK_LOGS: ", e1.getLocalizedMessage());
                    qtSendResponseToUser(e1.getLocalizedMessage(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
                }
                downloadXmlListener.onDownloadError(errJson.toString());
                Log.e("QT_SDK_LOGS: ", "error data1:  " + error);
                Log.i("QT_SDK_LOGS: ", "wvErr1: " + post_counter);
            }
        }
    }

    /**
     * Upload failed: the error JSON is returned to the calling activity, which is then finished.
     */
    @Override
    public void onApiErrorResult(JSONObject error) {
        Log.e("QT_SDK_LOGS: ", error.toString());
        qtSendResponseToUser(error.toString(), ZoopConstantUtils.OFFLINE_AADHAAR_ERROR);
    }

    @Override
    public void onApiSuccessResult(JSONObject parsedXmlJson, String UID) {

    }

    /**
     * face_match Y with transaction_status 21 opens the face-match step through the host; status 5
     * returns the JSON as success; any other status returns it as an error. face_match is read
     * first with getString, so a response without it throws JSONException and ends as an error
     * even at status 5.
     */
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

    /**
     * Implemented by the host activity, else onAttach throws. openFmFragment continues to face
     * match; the two-argument onDownloadError also carries the Aadhaar number.
     */
    public interface  DownloadXmlListener {
        void openFmFragment();
        void onDownloadError(String error);
        void onDownloadError(String error, String uid);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The host must implement DownloadXmlListener or attaching throws RuntimeException;
     * xmlEventListener is this fragment, which implements XmlEventListener, so the second check
     * always passes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DownloadXmlListener) {
            downloadXmlListener = (DownloadXmlListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement DownloadXmlListener");
        }

        if (this instanceof XmlEventListener) {
            xmlEventListener = this;
        } else {
            throw new RuntimeException(this.toString() + " must implement XmlEventListener");
        }
    }

    /**
     * Drops the host reference; onAttach sets it again on the next attach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        downloadXmlListener = null;
    }

    /**
     * Runs on the UI thread after downloadZip has saved a non-empty file. The file for this
     * transaction is located through ZoopValidationUtils.getXmlfile, encoded to base64 and posted
     * with the zipcode as share code plus email and mobile; ApiResultController calls back
     * onApiSuccessResult or onApiErrorResult on this fragment.
     */
    @Override
    public void onXmlDownloadFinished(String shareCode, String qtEnv) {
        File xmlFile = ZoopValidationUtils.getXmlfile(getContext(), qtTransactionId);
        if (xmlFile != null) {
            // An empty or null share code gives ZOOP_009; a file that cannot be found gives
            // ZOOP_010.
            if(ZoopStringUtils.isNotNullOrEmpty(shareCode)) {
                ApiResultController qtResponseHandler = new ApiResultController();
                // https plus the environment host, the gateway's offline-aadhaar path and the
                // transaction id.
                String reqUrl = "https://" + qtEnv + "/gateway/offline-aadhaar/" + qtTransactionId;
                Log.d("QT_SDK_LOGS: ", "url: " + reqUrl);
                String encodedFile = ZoopValidationUtils.encodeFileToBase64Binary(xmlFile);
                // Any CR or LF characters in the encoded text are removed, so the base64 travels
                // as one unbroken string in the request JSON.
                String base64XmlFile = encodedFile.replace("\n", "").replace("\r", "");
                Log.d("QT_SDK_LOGS: ", "final base64 xml file length: " + base64XmlFile.length());
                JSONObject reqJson = ZoopValidationUtils.reqJson(base64XmlFile, shareCode, qtRegisteredEmail, qtRegisteredMobile);
                qtResponseHandler.getService(getActivity(), this, Request.Method.POST, reqUrl, reqJson, null);
                Log.d("QT_SDK_LOGS: ", "url: " + reqUrl);
                Log.d("QT_SDK_LOGS: ", "reqJson sent");
                // The loader is hidden right after getService returns, not when the result
                // arrives.
                llWebViewLoader.setVisibility(View.GONE);
            } else {
                downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_009\",\n\"sdk_response\":\"Share code is invalid.\"}");
            }
        } else {
            downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_010\",\n\"sdk_response\":\"File not found\"}");
        }
    }

    /**
     * Overwrites the shared counter; handleUidaiWebError passes 1 when the OTP notice appears, so
     * the next POST is stubbed.
     */
    @Override
    public void onRequestOTP(String uid, int postCounter) {
        post_counter = postCounter;
        Log.d("QT_SDK_LOGS: ", "onRequestOTP:  " + postCounter);
        Log.d("QT_SDK_LOGS: ", "handleUidaiPageData: " + XmlWebViewFragment.post_counter);
    }

    /**
     * Ends the flow: the response text goes into the result Intent under ZOOP_RESULT with request
     * type OFFLINE_AADHAAR, ResultType becomes the activity's result code, and the activity is
     * finished. With no attached activity requireNonNull throws NullPointerException.
     */
    public void qtSendResponseToUser(String response, int ResultType) {
        Log.d("QT_SDK_LOGS: ", "sending data: " + ResultType);
        Intent BackIntent = new Intent();
        BackIntent.putExtra("ZOOP_RESULT", response);
        BackIntent.putExtra("zoop_request_type", "OFFLINE_AADHAAR");
        Objects.requireNonNull(getActivity()).setResult(ResultType, BackIntent);
        getActivity().finish();
    }

    /**
     * Builds a form-urlencoded body: each key and value is UTF-8 URL-encoded and the pairs are
     * joined with &, none before the first. For task valOtp and boxchecked 0 the body starts
     * task=valOtp&boxchecked=0. A null value throws NullPointerException from toString, which
     * downloadZip's catch reports as ZOOP_017.
     */
    private String getQuery(List<AbstractMap.SimpleEntry> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (AbstractMap.SimpleEntry pair : params) {
            if (first) first = false;
            else result.append("&");
            result.append(URLEncoder.encode(pair.getKey().toString(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue().toString(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Runs on the worker thread started by onDownloadStart. It replays the form submission with
     * the WebView's cookies and user agent and streams the response into a file. Then, on the UI
     * thread, it either continues to onXmlDownloadFinished or reports an error to the host.
     */
    public void downloadZip(String url_str, String userAgent, String contentDisposition, String mimeType, final String otp, final String zipcode) {
        try {
            // Unless external storage reports mounted, the whole download is skipped with
            // ZOOP_016, though the file itself goes under the app's internal files directory.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // The name comes from the Content-Disposition header attached in
                // shouldInterceptRequest, with quotes stripped; the file sits in a folder named
                // after the transaction id.
                fileName = URLUtil.guessFileName(url_str, contentDisposition, mimeType);
                fileName = fileName.replaceAll("\"", "");
                File mFolder = new File(Objects.requireNonNull(getContext()).getFilesDir() + "/" + qtTransactionId);
                File f = new File(mFolder.getAbsolutePath() + "/" + fileName);
                // mkdir creates only the transaction folder below getFilesDir(); an existing file
                // is reused, and the FileOutputStream below truncates it.
                if (!mFolder.exists()) {
                    mFolder.mkdir();
                }
                if (!f.exists()) {
                    f.createNewFile();
                }
                URL url = new URL(url_str);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Reads time out after 10 s without data and connecting after 60 s; either throws
                // and ends up as ZOOP_017.
                connection.setReadTimeout(10 * 1000);
                connection.setConnectTimeout(60 * 1000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // Sends the session cookies the WebView collected while the captcha and OTP were
                // entered, so the server sees the same session that handled them.
                String cookies = CookieManager.getInstance().getCookie(url_str);
                connection.setRequestProperty("Cookie", cookies);
                connection.setRequestProperty("User-Agent", userAgent);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body carries task valOtp, boxchecked 0 and the zipcode and OTP read from the
                // page, encoded by getQuery.
                List<AbstractMap.SimpleEntry> params = new ArrayList<>();
                params.add(new AbstractMap.SimpleEntry("task", "valOtp"));
                params.add(new AbstractMap.SimpleEntry("boxchecked", 0));
                params.add(new AbstractMap.SimpleEntry("zipcode", zipcode));
                params.add(new AbstractMap.SimpleEntry("totp", otp));
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(params));
                writer.close();
                os.close();

                // The status is only logged; for an error status getInputStream throws, which the
                // catch turns into ZOOP_017.
                connection.connect();
                Log.d("QT_SDK_LOGS: ", "=======status code: " + connection.getResponseCode());
                Log.d("QT_SDK_LOGS: ", "=======status message: " + connection.getResponseMessage());

                // Logged only, and -1 when the server does not state a length; success is judged
                // by the bytes actually copied.
                int lengthOfFile = connection.getContentLength();
                System.out.println("File length: " + lengthOfFile);
                // download the file
                InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(f);

                // Copies in 10 KB chunks until read returns -1, adding each count to total.
                byte data[] = new byte[1024 * 10];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();

                // Any non-empty body counts as success whatever its content; an empty body gives
                // ZOOP_015.
                if (total > 0) {
                    Log.d("--->lengthOfFile", lengthOfFile + "");
                    Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isXmlFileDownloaded = true;
                            xmlEventListener.onXmlDownloadFinished(zipcode, qtEnvironment);
                        }
                    });
                } else {
                    Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("QT_SDK_LOGS: ", "Error Downloading xml on phone as file length is below expected");
                            downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_015\",\n\"sdk_response\":\"Error downloading xml on phone.\"}");
                        }
                    });
                }
            }else{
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
            // Every exception in the download, including I/O errors and timeouts, is sent to
            // Sentry and then reported to the host as ZOOP_017 with its message quoted into the
            // JSON.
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
}
