package sdk.zoop.one.offline_aadhaar.zoopUtils;

public class ZoopStringUtils {

    public static Boolean isNotNullOrEmpty(String value) {
        Boolean Value = false;
        if (null != value && value.trim().length() > 0)
            Value = true;
        return Value;

    }
}
