/*
 * Tests of the consent screen that starts the offline Aadhaar flow. They cover its checks of the
 * start extras and of the system download manager, and the two buttons that start ZoopKycActivity
 * in webview or assist mode. They also cover how it passes KYC's result back to the host, and its
 * back dialog. Each test starts a fresh consent screen from hostExtras, changed only where a case
 * needs it.
 */
package sdk.zoop.one.offline_aadhaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowActivity;

import sdk.zoop.one.offline_aadhaar.zoopActivity.ZoopConsentActivity;
import sdk.zoop.one.offline_aadhaar.zoopActivity.ZoopKycActivity;

@RunWith(RobolectricTestRunner.class)
public class ZoopConsentActivityTest extends ZoopTestSupport {

    @Test
    public void consentScreenPreviewsUidaiAndOffersBothModes() {
        ZoopConsentActivity consent = startConsent(hostExtras());

        assertTrue(!consent.isFinishing());
        assertEquals(View.VISIBLE, consent.findViewById(R.id.btnProceedWebviewMode).getVisibility());
        assertEquals(View.VISIBLE, consent.findViewById(R.id.btnProceedAssistmode).getVisibility());
        WebView preview = consent.findViewById(R.id.wvUidaiPreview);
        // The preview WebView loads the zoop_uidai_url resource.
        assertEquals(consent.getString(R.string.zoop_uidai_url), shadowOf(preview).getLastLoadedUrl());
    }

    @Test
    public void badStartInputIsAnsweredWith400() {
        ZoopConsentActivity noExtras = startConsent(null);
        assertEquals(400, resultCode(noExtras));
        assertTrue(zoopResult(noExtras).contains("init params are null"));

        // Each row removes one key from otherwise full extras and names the code its absence must
        // give, so only one check fails in each case.
        String[][] missing = {{"zoop_request_type", "ZOOP_001"}, {"zoop_transaction_id", "ZOOP_002"}, {"zoop_env", "ZOOP_003"}};
        for (String[] startInput : missing) {
            Bundle extras = hostExtras();
            extras.remove(startInput[0]);
            ZoopConsentActivity consent = startConsent(extras);
            assertTrue(consent.isFinishing());
            assertEquals(400, resultCode(consent));
            // The result text serves as the failure message, so a failing run shows which code
            // came back instead.
            assertTrue(zoopResult(consent), zoopResult(consent).contains(startInput[1]));
        }

        // With the package removed, getApplicationEnabledSetting throws and
        // DownloadManagerResolver answers false. The next case reinstalls the package but disables
        // it, the other way that method returns false. Both cases end in ZOOP_004.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.android.providers.downloads");
        assertTrue(zoopResult(startConsent(hostExtras())).contains("ZOOP_004"));
        installDownloadManager();
        RuntimeEnvironment.getApplication().getPackageManager().setApplicationEnabledSetting(
                "com.android.providers.downloads", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        ZoopConsentActivity noDownloadManager = startConsent(hostExtras());
        assertEquals(400, resultCode(noDownloadManager));
        assertTrue(zoopResult(noDownloadManager).contains("ZOOP_004"));
    }

    @Test
    public void eachModeStartsKycAndItsResultReachesTheHost() {
        // Second column: the result code that the fake KYC result reports, to show that the
        // consent screen passes it on.
        int[][] buttons = {{R.id.btnProceedWebviewMode, 200}, {R.id.btnProceedAssistmode, 400}};
        String[] modes = {"zoop_webview_mode", "zoop_assist_mode"};
        for (int i = 0; i < buttons.length; i++) {
            ZoopConsentActivity consent = startConsent(hostExtras());
            consent.findViewById(buttons[i][0]).performClick();
            ShadowActivity.IntentForResult started = shadowOf(consent).getNextStartedActivityForResult();
            // 2100 is the request code the consent screen uses when it starts ZoopKycActivity.
            assertEquals(2100, started.requestCode);
            assertEquals(ZoopKycActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(modes[i], started.intent.getStringExtra("zoop_download_mode"));
            assertEquals(transactionId, started.intent.getStringExtra("zoop_transaction_id"));
            assertEquals(UID, started.intent.getStringExtra("zoop_uid_number"));

            // ZOOP_RESULT must come back unchanged, with zoop_request_type set to OFFLINE_AADHAAR.
            Intent kycResult = new Intent().putExtra("ZOOP_RESULT", "{\"mode\":\"" + modes[i] + "\"}");
            shadowOf(consent).receiveResult(started.intent, buttons[i][1], kycResult);
            assertTrue(consent.isFinishing());
            assertEquals(buttons[i][1], resultCode(consent));
            assertEquals("{\"mode\":\"" + modes[i] + "\"}", zoopResult(consent));
            assertEquals("OFFLINE_AADHAAR", shadowOf(consent).getResultIntent().getStringExtra("zoop_request_type"));
        }
        // RESULT_CANCELED (0) is passed on as 0, while a code that isn't listed, such as 7,
        // becomes 400.
        int[][] passedOn = {{0, 0}, {7, 400}};
        for (int[] codes : passedOn) {
            ZoopConsentActivity consent = startConsent(hostExtras());
            Intent started = proceed(consent, R.id.btnProceedWebviewMode);
            shadowOf(consent).receiveResult(started, codes[0], new Intent().putExtra("ZOOP_RESULT", "{}"));
            assertEquals(codes[1], resultCode(consent));
        }
    }

    @Test
    public void backAsksToCloseAndYesEndsTheFlowWith400() throws Exception {
        ZoopConsentActivity consent = startConsent(hostExtras());
        consent.onBackPressed();
        AlertDialog dialog = latestDialog();
        assertEquals("Are you sure you want to close?", dialogMessage(dialog));
        // Negative keeps the screen open and sends nothing to the gateway.
        tap(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(!consent.isFinishing());
        assertTrue(stubs.gateway.events(transactionId).isEmpty());

        consent.onBackPressed();
        tap(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The finish is waited for rather than checked at once. The result then carries ZOOP_024
        // and transaction status 11.
        waitForFinish(consent);
        assertEquals(400, resultCode(consent));
        JSONObject result = new JSONObject(zoopResult(consent));
        assertEquals("ZOOP_024", result.getString("internal_status"));
        assertEquals(11, result.getInt("transaction_status"));
    }
}
