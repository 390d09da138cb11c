/*
 * Robolectric tests of two ZoopValidationUtils helpers. One picks the zip to upload from the
 * transaction's folder under the app's files directory; the other checks the UID that gets passed
 * on.
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZoopValidationUtilsTest {

    @Test
    public void theUploadTakesTheNewestZipOfTheTransaction() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no folder for the transaction, the lookup gives null rather than throwing.
        assertNull(ZoopValidationUtils.getXmlfile(context, "txn-none"));
        File folder = new File(context.getFilesDir(), "txn-1");
        folder.mkdirs();
        File older = new File(folder, "offlineaadhaar1.zip");
        File newer = new File(folder, "offlineaadhaar2.zip");
        File notZip = new File(folder, "offlineaadhaar3.bin");
        for (File file : new File[]{older, newer, notZip}) {
            assertTrue(file.createNewFile());
        }
        // The .bin file has the latest timestamp and newer the next latest. Getting newer back
        // shows that files not ending in .zip are skipped and that, among the zips, the latest
        // modification time wins.
        older.setLastModified(1000000000000L);
        newer.setLastModified(1100000000000L);
        notZip.setLastModified(1200000000000L);
        assertEquals(newer, ZoopValidationUtils.getXmlfile(context, "txn-1"));
    }

    @Test
    public void onlyATwelveDigitUidIsPassedOn() {
        assertTrue(ZoopValidationUtils.isUIDValid("234567890124"));
        // A valid 16-digit VID fails here, though validateAadhaarAndVid accepts it. Empty and null
        // inputs give false without throwing.
        assertFalse(ZoopValidationUtils.isUIDValid("2345678901234565"));
        assertFalse(ZoopValidationUtils.isUIDValid("23456789012a"));
        assertFalse(ZoopValidationUtils.isUIDValid(""));
        assertFalse(ZoopValidationUtils.isUIDValid(null));
    }
}
