/*
 * Uses one 12-digit Aadhaar number and one 16-digit VID, both valid, to check the Verhoeff
 * validator and the assist-mode input check. A one-digit change, an adjacent swap and a wrong
 * final VID digit must each fail, and the assist-mode check must also reject 11 digits and a
 * non-digit.
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sdk.zoop.one.offline_aadhaar.zoopFragment.XmlAssistModeFragment;

public class ZoopUidValidatorTest {

    @Test
    public void verhoeffCheckDigitAcceptsAadhaarAndVidAndCatchesTypos() {
        assertTrue(ZoopUidValidator.validateVerhoeff("234567890124"));
        assertTrue(ZoopUidValidator.validateVerhoeff("2345678901234565"));
        assertFalse("one wrong digit", ZoopUidValidator.validateVerhoeff("234567890125"));
        assertFalse("two digits swapped", ZoopUidValidator.validateVerhoeff("243567890124"));
        assertFalse("wrong VID check digit", ZoopUidValidator.validateVerhoeff("2345678901234566"));
    }

    @Test
    public void onlyTwelveOrSixteenDigitsWithAGoodCheckDigitPass() {
        assertTrue(XmlAssistModeFragment.validateAadhaarAndVid("234567890124"));
        assertTrue(XmlAssistModeFragment.validateAadhaarAndVid("2345678901234565"));
        assertFalse(XmlAssistModeFragment.validateAadhaarAndVid("34567890124"));
        assertFalse(XmlAssistModeFragment.validateAadhaarAndVid("23456789012a"));
        // This has the right length but a bad check digit, so passing the length and digit rules
        // alone is not enough.
        assertFalse(XmlAssistModeFragment.validateAadhaarAndVid("234567890125"));
    }
}
