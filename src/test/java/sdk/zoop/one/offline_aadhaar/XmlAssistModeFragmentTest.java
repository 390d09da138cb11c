/*
 * Robolectric tests of the assist mode, in which the resident types each answer into one input box
 * and the fragment fills in the UIDAI page inside its WebView. openAssistMode opens the flow
 * through the consent screen and keeps the pieces the tests need in fields. submit types text and
 * taps the submit icon. The tests tell which step the fragment is on from the hint and from the
 * last URL it loaded. Page events that a real browser would raise are fired by hand on the client
 * and on the "Android" interface.
 */
package sdk.zoop.one.offline_aadhaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import sdk.zoop.one.offline_aadhaar.zoopActivity.ZoopKycActivity;
import sdk.zoop.one.offline_aadhaar.zoopFragment.XmlAssistModeFragment;

@RunWith(RobolectricTestRunner.class)
public class XmlAssistModeFragmentTest extends ZoopTestSupport {

    /**
     * These fields are set by openAssistMode, which every test calls before anything else.
     */
    private ZoopKycActivity kyc;
    private WebView webView;
    private ShadowWebView page;
    private WebViewClient client;
    private XmlAssistModeFragment.WebAppInterface android;
    private EditText input;

    @Test
    public void assistModeStepsThroughUidCaptchaShareCodeAndOtp() throws Exception {
        // With no UID in the start extras, the first step asks for one.
        Bundle extras = hostExtras();
        extras.remove("zoop_uid_number");
        openAssistMode(extras);
        assertEquals(View.VISIBLE, kyc.findViewById(R.id.assistiveCardView).getVisibility());
        assertEquals(kyc.getString(R.string.uid_hint), input.getHint().toString());

        // This 12-digit string is refused: the error is shown and the hint stays on the UID step.
        submit("234567890125");
        assertEquals("invalid Aadhaar number/VID", input.getError().toString());
        assertEquals(kyc.getString(R.string.uid_hint), input.getHint().toString());
        submit(UID);
        // Once accepted, the UID goes into the page through a loaded URL and the step moves on to
        // the security code.
        assertTrue(page.getLastLoadedUrl().contains(UID));
        assertEquals(kyc.getString(R.string.security_code_hint), input.getHint().toString());

        askForOtp();
        assertEquals(kyc.getString(R.string.share_code_hint), input.getHint().toString());
        submit("4321");
        assertTrue(page.getLastLoadedUrl().contains("zipcode") && page.getLastLoadedUrl().contains("4321"));
        assertEquals(kyc.getString(R.string.otp_hint), input.getHint().toString());
        // The POST after the OTP is intercepted and answered with a response. The POST after the
        // security code in askForOtp got null instead, so it was left to the WebView.
        submit("123456");
        WebResourceResponse zip = client.shouldInterceptRequest(webView, pageRequest("POST"));
        startDownload(page, zip);
        // These are the page's calls through the Android interface, made here by hand once the
        // download has started, with the OTP and share code typed above.
        android.processOTPHTML("123456");
        android.processZipCodeHTML("4321");

        waitForFinish(kyc);
        assertEquals(200, resultCode(kyc));
        assertEquals("Asha Verma", new JSONObject(zoopResult(kyc)).getJSONObject("result").getString("name"));
        assertNotLogged(UID, "Asha Verma");
    }

    @Test
    public void aVidGoesIntoTheFormAsTextNotAsARoundedNumber() {
        Bundle extras = hostExtras();
        extras.remove("zoop_uid_number");
        openAssistMode(extras);
        submit("9234567890123453");
        // 9234567890123453 is above 9007199254740992, the largest integer a JavaScript number
        // holds exactly, so as a bare number it would be rounded. The quotes keep every digit.
        assertTrue(page.getLastLoadedUrl().contains(".value =\"9234567890123453\""));
    }

    @Test
    public void cancelAfterTheOtpTimeOutEndsTheFlow() throws Exception {
        openAssistMode(hostExtras());
        askForOtp();
        runOutTheCountdown();

        kyc.findViewById(R.id.tvCancel).performClick();
        waitForFinish(kyc);
        // After the countdown, Cancel ends the flow with 400 and ZOOP_024.
        assertEquals(400, resultCode(kyc));
        assertEquals("ZOOP_024", new JSONObject(zoopResult(kyc)).getString("internal_status"));
    }

    @Test
    public void retryAfterTheOtpTimeOutRestartsTheDownload() throws Exception {
        openAssistMode(hostExtras());
        askForOtp();
        runOutTheCountdown();

        Fragment timedOut = shownFragment(kyc);
        kyc.findViewById(R.id.tvRetry).performClick();
        Fragment restarted = waitForFragmentOtherThan(kyc, timedOut);
        // Retry reports ZOOP_026 and nothing else, and replaces the timed-out fragment with a new
        // assist fragment while the activity stays open.
        assertEquals(Arrays.asList("ZOOP_026"), stubs.gateway.events(transactionId));
        assertTrue(restarted instanceof XmlAssistModeFragment);
        assertTrue(!kyc.isFinishing());
    }

    private void openAssistMode(Bundle extras) {
        grantPermissions();
        // Permissions are granted first so that the download fragment is shown as soon as KYC
        // starts.
        kyc = startKyc(proceed(startConsent(extras), R.id.btnProceedAssistmode));
        webView = uidaiWebView(shownFragment(kyc));
        page = shadowOf(webView);
        client = page.getWebViewClient();
        android = (XmlAssistModeFragment.WebAppInterface) page.getJavascriptInterface("Android");
        input = kyc.findViewById(R.id.etInputData);
        // Robolectric's WebView loads no page and calls no callbacks, so the finished load the
        // fragment waits for is raised here.
        client.onPageFinished(webView, UIDAI_URL);
    }

    private void submit(String text) {
        input.setText(text);
        kyc.findViewById(R.id.ivSubmitData).performClick();
    }

    /** The resident submits the security code; the page posts it and says the OTP was sent. */
    private void askForOtp() {
        submit("AB12C");
        assertTrue(page.getLastLoadedUrl().contains("smt_btn"));
        // Null here means the POST that sends the security code is left to the WebView.
        assertNull(client.shouldInterceptRequest(webView, pageRequest("POST")));
        android.handleUidaiWebError("OTP sent to your Registered Mobile number. Check your mobile.");
        assertEquals(View.VISIBLE, kyc.findViewById(R.id.tvTimer).getVisibility());
    }

    private void runOutTheCountdown() {
        assertEquals(View.GONE, kyc.findViewById(R.id.llTimerFinish).getVisibility());
        // Moves the paused main looper 61 seconds on, past the end of the OTP countdown, which is
        // when the finish panel appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, kyc.findViewById(R.id.llTimerFinish).getVisibility());
        assertEquals(kyc.getString(R.string.tv_timer_finish),
                ((TextView) kyc.findViewById(R.id.tvTimerInstruction)).getText().toString());
    }
}
