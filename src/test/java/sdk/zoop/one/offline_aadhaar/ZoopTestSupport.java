/*
 * Shared base for the Robolectric tests that drive the SDK's consent and KYC screens end to end.
 * Before each test it marks external storage as mounted, registers a downloads provider package
 * and starts a StubServer on loopback port 443 without face matching. After each test it stops
 * that server, so each test begins with a new GatewayStub holding no transaction state. A test
 * builds host extras, starts the consent activity, taps a proceed button to get the intent it
 * launched, and starts ZoopKycActivity with that intent; startKyc(String) chains these steps. The
 * wait helpers keep idling the main looper until a condition holds, and the result helpers read
 * the finished activity's result code and ZOOP_RESULT extra.
 */
package sdk.zoop.one.offline_aadhaar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import sdk.zoop.one.offline_aadhaar.zoopActivity.ZoopConsentActivity;
import sdk.zoop.one.offline_aadhaar.zoopActivity.ZoopKycActivity;
import sdk.zoop.one.offline_aadhaar.zoopFragment.XmlWebViewFragment;
import stubs.StubServer;

/**
 * The device's and the host app's part of the tests: storage, the download manager, permissions,
 * the stand-in servers, starting the SDK's activities and waiting for their answers.
 */
public abstract class ZoopTestSupport {

    /**
     * Passes the Verhoeff check, as ZoopUidValidatorTest shows. It goes to the SDK as
     * zoop_uid_number, and downloadInWebViewMode expects the loaded page URL to contain it.
     */
    protected static final String UID = "234567890124";
    /**
     * Passed to onPageFinished, to every fake request and to the download listener, so the
     * fragment sees the same page throughout.
     */
    protected static final String UIDAI_URL = "https://resident.uidai.gov.in/offline-kyc";
    protected static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    protected StubServer stubs;
    /**
     * JUnit makes a new instance for each test method, and nanoTime gives each instance its own
     * id, so the gateway's per-transaction maps never mix two tests.
     */
    protected String transactionId = "txn" + System.nanoTime();

    @Before
    public void setUpDevice() throws Exception {
        // Without this, Environment.getExternalStorageState would not report MEDIA_MOUNTED during
        // the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        installDownloadManager();
        stubs = startStubs(false);
    }

    /**
     * Registers a package named com.android.providers.downloads with the shadow package manager,
     * so a lookup of that package name succeeds. It is static, so a test can call it without an
     * instance.
     */
    protected static void installDownloadManager() {
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(downloads);
    }

    @After
    public void stopStubs() {
        stubs.stop();
    }

    /**
     * setUpDevice calls this with false. A subclass that overrides it with true gets a gateway
     * that answers status 21 (face match wanted) after an upload, instead of 5 with the result.
     */
    protected StubServer startStubs(boolean askFaceMatch) throws Exception {
        return new StubServer(443, askFaceMatch);
    }

    protected void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /**
     * Extras as a host app would send them, with zoop_env set to localhost and no share-code
     * prefill. A test can change or remove one entry before startConsent to cover a missing or bad
     * value.
     */
    protected Bundle hostExtras() {
        Bundle extras = new Bundle();
        extras.putString("zoop_transaction_id", transactionId);
        extras.putString("zoop_request_type", "OFFLINE_AADHAAR");
        extras.putString("zoop_env", "localhost");
        extras.putString("zoop_registered_email", "asha@example.com");
        extras.putString("zoop_registered_phone", "9800000000");
        extras.putString("zoop_uid_number", UID);
        extras.putBoolean("isShareCodePrefill", false);
        return extras;
    }

    protected ZoopConsentActivity startConsent(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoopConsentActivity.class);
        // With null the consent screen starts from a bare intent, which lets a test cover a host
        // that passes nothing.
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(ZoopConsentActivity.class, intent).setup().get();
    }

    /** Taps a proceed button and returns the intent that the consent screen started for 2100. */
    protected Intent proceed(ZoopConsentActivity consent, int buttonId) {
        consent.findViewById(buttonId).performClick();
        // Takes the most recent intent started for a result. If the tap started nothing, this is
        // null and the field access throws.
        return shadowOf(consent).getNextStartedActivityForResult().intent;
    }

    protected ZoopKycActivity startKyc(Intent intent) {
        return Robolectric.buildActivity(ZoopKycActivity.class, intent).setup().get();
    }

    protected ZoopKycActivity startKyc(String mode) {
        // Only the exact string "zoop_assist_mode" picks the assist-mode button; any other mode
        // uses the web view button.
        return startKyc(proceed(startConsent(hostExtras()), mode.equals("zoop_assist_mode")
                ? R.id.btnProceedAssistmode : R.id.btnProceedWebviewMode));
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs what is already queued on the main looper, so callbacks that background threads
            // post back are handled before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so one last check always comes after
            // time runs out and before the test fails.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Gives background threads 20 ms to progress between checks without busy spinning.
            Thread.sleep(20);
        }
    }

    protected static void waitForFinish(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Waits until the activity shows a fragment other than the given one, and returns it. */
    protected static Fragment waitForFragmentOtherThan(final FragmentActivity activity, final Fragment shown) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares by identity, so the wait ends when another instance appears, or when
                // the container becomes empty (null) if shown was not null.
                return shownFragment(activity) != shown;
            }
        });
        return shownFragment(activity);
    }

    protected static int resultCode(Activity activity) {
        return shadowOf(activity).getResultCode();
    }

    protected static String zoopResult(Activity activity) {
        return shadowOf(activity).getResultIntent().getStringExtra("ZOOP_RESULT");
    }

    protected static Fragment shownFragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.zoopFragmentLayout);
    }

    protected static WebView uidaiWebView(Fragment fragment) {
        // Throws if the fragment has no view yet, because getView() is then null.
        return fragment.getView().findViewById(R.id.wvUidaiOfflineKyc);
    }

    /**
     * Plays the UIDAI page in web view mode: the resident asks for the OTP, the page says it was
     * sent, the resident posts the OTP form and the WebView hands its answer to the download
     * listener, which returns at once; the page's scripts then hand over the OTP and share code.
     */
    protected static void downloadInWebViewMode(ZoopKycActivity kyc) {
        XmlWebViewFragment fragment = (XmlWebViewFragment) shownFragment(kyc);
        WebView webView = uidaiWebView(fragment);
        ShadowWebView page = shadowOf(webView);
        WebViewClient client = page.getWebViewClient();
        // The object the page's scripts call under the name "Android"; the last steps call its
        // methods directly in the page's place.
        XmlWebViewFragment.WebAppInterface android = (XmlWebViewFragment.WebAppInterface) page.getJavascriptInterface("Android");
        client.onPageFinished(webView, UIDAI_URL);
        // Reacting to the finished page, the fragment must have loaded a URL that carries the UID.
        assertTrue(page.getLastLoadedUrl().contains(UID));
        // Before the OTP-sent message, the POST is not intercepted; null leaves the WebView to
        // load it itself.
        assertTrue(client.shouldInterceptRequest(webView, pageRequest("POST")) == null);
        // After this message, the next POST is intercepted, and its response carries the zip with
        // its headers and MIME type.
        android.handleUidaiWebError("OTP sent to your Registered Mobile number. Check your mobile.");
        WebResourceResponse zip = client.shouldInterceptRequest(webView, pageRequest("POST"));
        startDownload(page, zip);
        // A 6-digit OTP and a 4-digit share code, the only shapes the UIDAI site stub accepts.
        android.processOTPHTML("123456");
        android.processZipCodeHTML("4321");
    }

    /** Hands the OTP form's answer to the download listener, which must return at once. */
    protected static void startDownload(ShadowWebView page, WebResourceResponse zip) {
        long start = System.currentTimeMillis();
        // The Content-Disposition header gives the zip's file name; the content length is passed
        // as 0.
        page.getDownloadListener().onDownloadStart(UIDAI_URL, "test-agent",
                zip.getResponseHeaders().get("Content-Disposition"), zip.getMimeType(), 0);
        // onDownloadStart must finish within 1000 ms, so any slow work has to run off the calling
        // thread.
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    /** Fails when the device log holds any of the given texts. */
    protected static void assertNotLogged(String... texts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            for (String text : texts) {
                // String.valueOf turns a null message into "null" instead of throwing; the message
                // also becomes the failure text.
                assertFalse(item.msg, String.valueOf(item.msg).contains(text));
            }
        }
    }

    protected static AlertDialog latestDialog() {
        // Idles first so that a dialog shown from a posted task exists. The cast fails if the
        // latest dialog is not a support AlertDialog, and the result is null if no dialog was
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a dialog button; the dialog runs its listener from the main looper. */
    protected static void tap(AlertDialog dialog, int button) {
        // button takes DialogInterface constants such as BUTTON_POSITIVE; the idle then delivers
        // what the listener posted.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String dialogMessage(AlertDialog dialog) {
        // Reads the text view that AlertDialog uses for its message; this fails if the dialog has
        // no message view.
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A request of the UIDAI page, as the WebView hands it to shouldInterceptRequest. */
    protected static WebResourceRequest pageRequest(final String method) {
        // Only the method varies. Every request is a main-frame request to UIDAI_URL with a user
        // gesture, no redirect and no headers.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(UIDAI_URL);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
