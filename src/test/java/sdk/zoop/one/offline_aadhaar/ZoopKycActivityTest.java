/*
 * Tests of ZoopKycActivity, the screen that hosts the download fragments and ends the flow. They
 * cover permission requests and refusals, UIDAI page messages and the gateway events these raise,
 * the back dialog, gateway failures and replies, and downloads that fail after their fragment is
 * gone. The tests call the public methods of the activity and its fragments directly, and idle the
 * main looper or wait where the work finishes later. They check the gateway events recorded for
 * the transaction id.
 */
package sdk.zoop.one.offline_aadhaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import com.android.volley.NetworkDispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import sdk.zoop.one.offline_aadhaar.zoopActivity.ZoopConsentActivity;
import sdk.zoop.one.offline_aadhaar.zoopActivity.ZoopKycActivity;
import sdk.zoop.one.offline_aadhaar.zoopFragment.XmlAssistModeFragment;
import sdk.zoop.one.offline_aadhaar.zoopFragment.XmlWebViewFragment;

@RunWith(RobolectricTestRunner.class)
public class ZoopKycActivityTest extends ZoopTestSupport {

    /**
     * One result for each entry of PERMISSIONS, in the same order, as onRequestPermissionsResult
     * receives them.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    /**
     * Refuses only the third entry, which the tests treat as the camera.
     */
    private static final int[] CAMERA_DENIED = {PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};

    @Test
    public void downloadFragmentAppearsOncePermissionsAreGranted() {
        ZoopKycActivity kyc = startKyc("zoop_assist_mode");
        ShadowActivity.PermissionsRequest request = shadowOf(kyc).getLastRequestedPermission();
        // 121 is the code the activity asks with. No fragment is shown until the permissions are
        // granted.
        assertEquals(121, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(PERMISSIONS)));
        assertNull(shownFragment(kyc));

        // Robolectric doesn't answer the request, so the test makes the grant and calls the
        // callback by hand. The activity's own permission check then passes as well.
        grantPermissions();
        kyc.onRequestPermissionsResult(121, PERMISSIONS, GRANTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment(kyc) instanceof XmlAssistModeFragment);
    }

    @Test
    public void refusedPermissionsEndWithZoop005OrZoop006() {
        ZoopKycActivity neverAskAgain = startKyc("zoop_webview_mode");
        // With no rationale to show, the refusal ends the flow at once with ZOOP_006.
        neverAskAgain.onRequestPermissionsResult(121, PERMISSIONS, CAMERA_DENIED);
        assertEquals(400, resultCode(neverAskAgain));
        assertTrue(zoopResult(neverAskAgain).contains("ZOOP_006"));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ZoopKycActivity rationale = startKyc("zoop_webview_mode");
        rationale.onRequestPermissionsResult(121, PERMISSIONS, CAMERA_DENIED);
        AlertDialog dialog = latestDialog();
        assertEquals("Camera and Storage Permissions are required for this process", dialogMessage(dialog));
        assertNull(shownFragment(rationale));
        assertTrue(!rationale.isFinishing());
        tap(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(400, resultCode(rationale));
        assertTrue(zoopResult(rationale).contains("ZOOP_005"));
    }

    @Test
    public void invalidCaptchaIsShownAndTheDownloadRestartsWithTheUid() throws Exception {
        grantPermissions();
        ZoopKycActivity kyc = startKyc("zoop_webview_mode");
        Fragment first = shownFragment(kyc);
        // Raised by hand, as the page would raise it through the Android interface.
        webPage(first).handleUidaiWebError("Please Enter Valid Captcha");

        AlertDialog dialog = latestDialog();
        assertEquals("Please Enter Valid Captcha", dialogMessage(dialog));
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
        // Positive restarts the download: one ZOOP_021 event, and a new webview fragment that
        // keeps the UID.
        Fragment restarted = waitForFragmentOtherThan(kyc, first);
        assertEquals(Arrays.asList("ZOOP_021"), stubs.gateway.events(transactionId));
        assertTrue(restarted instanceof XmlWebViewFragment);
        assertEquals(UID, restarted.getArguments().getString("zoop_uid_number"));
    }

    @Test
    public void pageMessagesAreReportedWithTheirCodes() throws Exception {
        grantPermissions();
        ZoopKycActivity kyc = startKyc("zoop_webview_mode");
        String[][] messages = {{"Technical issue please try after some time.", "ZOOP_022"},
                {"Aadhaar number does not have mobile number.", "ZOOP_020"},
                {"Something else went wrong", "ZOOP_023"}};
        // Each message replaces the shown fragment. Events pile up, so only the newest is
        // compared. Text that matches neither known message maps to ZOOP_023, and no message ends
        // the flow.
        for (String[] message : messages) {
            Fragment shown = shownFragment(kyc);
            webPage(shown).handleUidaiWebError(message[0]);
            waitForFragmentOtherThan(kyc, shown);
            assertEquals(message[1], last(stubs.gateway.events(transactionId)));
        }
        assertTrue(!kyc.isFinishing());
    }

    @Test
    public void backAsksToCloseAndYesEndsTheFlowWith400() throws Exception {
        grantPermissions();
        ZoopKycActivity kyc = startKyc("zoop_assist_mode");
        kyc.onBackPressed();
        AlertDialog dialog = latestDialog();
        assertEquals("Are you sure you want to close?", dialogMessage(dialog));
        tap(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(!kyc.isFinishing());

        kyc.onBackPressed();
        tap(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitForFinish(kyc);
        assertEquals(400, resultCode(kyc));
        assertEquals("ZOOP_024", new JSONObject(zoopResult(kyc)).getString("internal_status"));
        // Unlike on the consent screen, closing here is also reported to the gateway.
        assertEquals(Arrays.asList("ZOOP_024"), stubs.gateway.events(transactionId));
    }

    @Test
    public void gatewayErrorsReachTheHostAs400() throws Exception {
        // Counted before the requests, so the check at the end sees only the threads this test
        // adds.
        int dispatchers = volleyDispatchers();
        grantPermissions();
        ZoopKycActivity kyc = startKyc("zoop_webview_mode");
        // The path from which the fragment reads the finished download. A text file there can't be
        // read as a zip.
        File download = new File(kyc.getFilesDir(), transactionId + "/offlineaadhaar.zip");
        download.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(download)) {
            out.write("not a zip".getBytes("UTF-8"));
        }
        ((XmlWebViewFragment) shownFragment(kyc)).onXmlDownloadFinished("4321", "localhost");
        waitForFinish(kyc);
        assertEquals(400, resultCode(kyc));
        assertTrue(new JSONObject(zoopResult(kyc)).getString("error").contains("not a readable offline e-KYC zip"));

        // zoop_env localhost:1 points at a port with nothing listening, so the request gets no
        // response and the error is the sdk_null_response_error string.
        ZoopKycActivity unreachable = startKyc(proceed(startConsentWith("localhost:1"), R.id.btnProceedAssistmode));
        ((XmlAssistModeFragment) shownFragment(unreachable)).onXmlDownloadFinished("4321", "localhost:1");
        waitForFinish(unreachable);
        assertEquals(400, resultCode(unreachable));
        assertEquals(unreachable.getString(R.string.sdk_null_response_error),
                new JSONObject(zoopResult(unreachable)).getString("error"));

        ZoopKycActivity htmlPage = startKyc("zoop_webview_mode");
        ((XmlWebViewFragment) shownFragment(htmlPage)).onXmlDownloadFinished("4321", "localhost/missing");
        waitForFinish(htmlPage);
        assertEquals(400, resultCode(htmlPage));
        assertTrue(new JSONObject(zoopResult(htmlPage)).getString("error").contains("404 Not Found"));
        // Volley's default request queue starts four NetworkDispatcher threads. At most four new
        // ones after three failing flows shows that they did not each start a queue of their own.
        assertTrue(volleyDispatchers() - dispatchers <= 4);
    }

    @Test
    public void aDownloadFailingAfterTheScreenClosedIsDropped() {
        grantPermissions();
        for (String mode : new String[]{"zoop_webview_mode", "zoop_assist_mode"}) {
            ZoopKycActivity kyc = startKyc(mode);
            Fragment closed = shownFragment(kyc);
            // In both modes the fragment is removed with commitNow before its download is started.
            kyc.getSupportFragmentManager().beginTransaction().remove(closed).commitNow();
            String unreachable = "https://localhost:1/offline-kyc";
            // Nothing is asserted: the test passes when the download that fails after its fragment
            // is gone throws nothing.
            if (closed instanceof XmlWebViewFragment) {
                ((XmlWebViewFragment) closed).downloadZip(unreachable, "test-agent", null, "application/zip", "123456", "4321");
            } else {
                ((XmlAssistModeFragment) closed).downloadZip(unreachable, "test-agent", null, "application/zip", "123456", "4321");
            }
        }
    }

    @Test
    public void gatewayRepliesEndTheFlowOnlyForFinalStatuses() throws Exception {
        grantPermissions();
        // Statuses 9, 5 and 11, and a statusCode of 500: each ends the flow with 400 and passes
        // the reply back exactly.
        String[] finalReplies = {"{\"transaction_status\":\"9\"}", "{\"transaction_status\":\"5\"}",
                "{\"transaction_status\":\"11\",\"internal_status\":\"ZOOP_024\"}", "{\"statusCode\":\"500\"}"};
        for (String reply : finalReplies) {
            ZoopKycActivity kyc = startKyc("zoop_webview_mode");
            kyc.onApiSuccessResult(new JSONObject(reply));
            assertEquals(reply, 400, resultCode(kyc));
            assertEquals(reply, zoopResult(kyc));
        }
        ZoopKycActivity kyc = startKyc("zoop_webview_mode");
        Fragment shown = shownFragment(kyc);
        // statusCode 200 alone doesn't end the flow: after idling, the screen is still open and
        // shows the same fragment.
        kyc.onApiSuccessResult(new JSONObject("{\"statusCode\":\"200\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!kyc.isFinishing());
        assertTrue(shownFragment(kyc) == shown);
    }

    private ZoopConsentActivity startConsentWith(String environment) {
        Bundle extras = hostExtras();
        // Replaces the environment in otherwise full extras.
        extras.putString("zoop_env", environment);
        return startConsent(extras);
    }

    private static XmlWebViewFragment.WebAppInterface webPage(Fragment fragment) {
        // The page's JavaScript interface, registered under the name "Android".
        return (XmlWebViewFragment.WebAppInterface) shadowOf(uidaiWebView(fragment)).getJavascriptInterface("Android");
    }

    private static int volleyDispatchers() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Volley runs each dispatcher as a NetworkDispatcher thread, so this counts the live
            // ones.
            if (thread instanceof NetworkDispatcher) {
                count++;
            }
        }
        return count;
    }

    private static String last(List<String> events) {
        // Null when no event was recorded.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }
}
