package sdk.zoop.one.offline_aadhaar.zoopController;

/**
 * Listener for XML download completion and OTP request status.
 */
public interface XmlEventListener {
    void onXmlDownloadFinished(String xml, String url);
    void onRequestOTP(String otp, int req_status);
}
