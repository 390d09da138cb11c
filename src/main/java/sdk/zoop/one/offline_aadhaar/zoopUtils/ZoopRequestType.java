/*
 * Enumerates seven request kinds reported back to the calling app. getRequest gives the name sent
 * as the ZOOP_REQUEST_TYPE extra. toString yields only the number, for example "7" for SDK_ERROR.
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

public enum ZoopRequestType {

    OFFLINE_AADHAAR("OFFLINE_AADHAAR",1),
    REQ_OFFLINE_KYC("REQ_OFFLINE_KYC",2),
    HANDLE_OFFLINE_KYC("HANDLE_OFFLINE_KYC",3),
    UIDAI_WEBVIEW("UIDAI_WEBVIEW",4),
    FACE_MATCH("FACE_MATCH",5),
    FACE_LIVENESS("FACE_LIVENESS",6),
    SDK_ERROR("SDK_ERROR",7);

    public String stringValue;
    public int intValue;

    ZoopRequestType(String toString, int value) {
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
