/*
 * Runs the WebView mode end to end under Robolectric: the fragment loads the UIDAI page,
 * downloadInWebViewMode drives the zip download, and the flow must finish with 200 and the
 * gateway's KYC.
 */
package sdk.zoop.one.offline_aadhaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.zoop.one.offline_aadhaar.zoopActivity.ZoopKycActivity;

@RunWith(RobolectricTestRunner.class)
public class XmlWebViewFragmentTest extends ZoopTestSupport {

    @Test
    public void webViewModeDownloadsTheZipAndReturnsTheGatewaysKyc() throws Exception {
        grantPermissions();
        ZoopKycActivity kyc = startKyc("zoop_webview_mode");
        WebView webView = uidaiWebView(shownFragment(kyc));
        assertEquals(UIDAI_URL, shadowOf(webView).getLastLoadedUrl());

        downloadInWebViewMode(kyc);

        waitForFinish(kyc);
        assertEquals(200, resultCode(kyc));
        JSONObject result = new JSONObject(zoopResult(kyc));
        // Status 5 comes with the 200 result and the resident's name.
        assertEquals(5, result.getInt("transaction_status"));
        assertEquals("Asha Verma", result.getJSONObject("result").getString("name"));
        assertNotLogged(UID, "Asha Verma", "UEsDB");
        // Once the flow has finished, no file named by the transaction id is left in the shared
        // downloads folder.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), transactionId).exists());
    }
}
