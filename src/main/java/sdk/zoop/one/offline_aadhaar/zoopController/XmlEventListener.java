/*
 * Callbacks for a finished XML download and for requesting an OTP.
 */
package sdk.zoop.one.offline_aadhaar.zoopController;

public interface XmlEventListener {
    void onXmlDownloadFinished(String shareCode, String qtEnv);
    void onRequestOTP(String uid, int postCounter);
}
