/*
 * Treats null, empty and whitespace-only strings alike as absent.
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

public class ZoopStringUtils {

    public static Boolean isNotNullOrEmpty(String value) {
        return null != value && value.trim().length() > 0;

    }
}
