/*
 * Enumerates seven view states, each pairing its own name with a number. toString returns only
 * that number as text, so concatenation or logging shows "2" for CAPTCHA_VIEW rather than the
 * name; getRequest gives the name.
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

public enum ZoopAssitiveModeState {

    UID_VIEW("UID_VIEW",1),
    CAPTCHA_VIEW("CAPTCHA_VIEW",2),
    SHARE_CODE_VIEW("SHARE_CODE_VIEW",3),
    OTP_VIEW("OTP_VIEW",4),
    REQ_OTP_VIEW("REQ_OTP_VIEW",5),
    SUBMIT_OTP_VIEW("SUBMIT_OTP_VIEW",6),
    CAPTCHA_VIEW_ERROR("CAPTCHA_VIEW_ERROR",7);

    public String stringValue;
    public int intValue;

    ZoopAssitiveModeState(String toString, int value) {
        stringValue = toString;
        intValue = value;
    }

    public String getRequest(){
        return stringValue;
    }

    public int getRequestValue(){
        return intValue;
    }

    @Override
    public String toString() {
        return String.valueOf(intValue);
    }
}
