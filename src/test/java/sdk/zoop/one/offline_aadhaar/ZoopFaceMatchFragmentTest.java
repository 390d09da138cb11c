/*
 * Tests of the face match step under Robolectric, in which the test plays the camera app. It reads
 * the EXTRA_OUTPUT Uri from the started capture intent, writes a picture there where the case
 * needs one, and delivers the result. MediaScanner is registered before each test because starting
 * the capture asks the media provider about the output file. The cases cover a full run, a
 * cancelled capture, a recreated screen and a refused camera permission.
 */
package sdk.zoop.one.offline_aadhaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.provider.Settings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sdk.zoop.one.offline_aadhaar.zoopActivity.ZoopKycActivity;
import sdk.zoop.one.offline_aadhaar.zoopFragment.ZoopFaceMatchFragment;

@RunWith(RobolectricTestRunner.class)
public class ZoopFaceMatchFragmentTest extends ZoopTestSupport {

    /**
     * The device's media scanner: for an app below SDK 30, Android has it scan the camera's output
     * file before the camera app starts. It answers with the file's Uri.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Every call gets a Bundle whose EXTRA_STREAM is a file Uri of the path argument. The
         * other methods do nothing.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void installMediaScanner() {
        // Installed under MediaStore.AUTHORITY before each test so that starting the capture finds
        // a provider.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    @Test
    public void faceMatchAskedByTheGatewayTakesAPictureAndReturns200() throws Exception {
        // The stubs are restarted with true. In this test that is what turns the finished download
        // into the face match fragment; in the plain webview test the same download simply
        // finishes with 200.
        stubs.stop();
        stubs = startStubs(true);
        grantPermissions();
        ZoopKycActivity kyc = startKyc("zoop_webview_mode");
        Fragment download = shownFragment(kyc);
        downloadInWebViewMode(kyc);
        assertTrue(waitForFragmentOtherThan(kyc, download) instanceof ZoopFaceMatchFragment);

        Intent camera = shadowOf(kyc).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera app: a real 320 by 240 JPEG is written at the requested path, then
        // RESULT_OK arrives with an empty intent.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        shadowOf(kyc).receiveResult(camera, Activity.RESULT_OK, new Intent());

        waitForFinish(kyc);
        assertEquals(200, resultCode(kyc));
        JSONObject result = new JSONObject(zoopResult(kyc));
        assertEquals(5, result.getInt("transaction_status"));
        assertEquals("Asha Verma", result.getJSONObject("result").getString("name"));
        assertNotLogged("/9j/", "Asha Verma");
    }

    @Test
    public void cancelledCaptureIsReportedToTheGateway() throws Exception {
        grantPermissions();
        ZoopKycActivity kyc = startKyc("zoop_webview_mode");
        // Opens the step directly, without a download. Idling lets the fragment start the capture.
        kyc.openFmFragment();
        shadowOf(Looper.getMainLooper()).idle();

        Intent camera = shadowOf(kyc).getNextStartedActivityForResult().intent;
        // A cancelled capture with null data. The report to the gateway arrives later, so waitFor
        // polls until an event shows, and that event must be ZOOP_013.
        shadowOf(kyc).receiveResult(camera, Activity.RESULT_CANCELED, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !stubs.gateway.events(transactionId).isEmpty();
            }
        });
        assertEquals(Arrays.asList("ZOOP_013"), stubs.gateway.events(transactionId));
    }

    @Test
    public void recreatingTheScreenDuringTheCaptureOpensNoSecondCamera() {
        grantPermissions();
        ActivityController<ZoopKycActivity> screen = Robolectric.buildActivity(ZoopKycActivity.class,
                proceed(startConsent(hostExtras()), R.id.btnProceedWebviewMode)).setup();
        screen.get().openFmFragment();
        shadowOf(Looper.getMainLooper()).idle();
        // This takes the first capture intent off the queue, so the null after recreate shows that
        // the restored screen started no new one.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(screen.get()).getNextStartedActivityForResult().intent.getAction());

        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen.get()).getNextStartedActivityForResult());
    }

    @Test
    public void withoutCameraPermissionTheDialogOpensTheAppSettings() {
        grantPermissions();
        ZoopKycActivity kyc = startKyc("zoop_webview_mode");
        // The camera is refused after the grant, so the activity starts normally and only the face
        // match permission check fails.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        kyc.openFmFragment();

        tap(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(kyc).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The dialog's positive button opens this app's details page, the same intent
        // ZoopCameraUtils.openSettings builds.
        assertEquals("package:" + kyc.getPackageName(), settings.getDataString());
    }
}
