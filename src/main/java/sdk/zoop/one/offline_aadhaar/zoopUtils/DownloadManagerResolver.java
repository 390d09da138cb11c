package sdk.zoop.one.offline_aadhaar.zoopUtils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the system download manager can be used on this device.
 */
public class DownloadManagerResolver {

    private static final String DOWNLOAD_MANAGER_PACKAGE = "com.android.providers.downloads";

    /**
     * False when the download manager is disabled in any way, or not installed at all.
     */
    public static boolean isDownloadManagerEnabled(Context context) {
        int state;
        try {
            state = context.getPackageManager().getApplicationEnabledSetting(DOWNLOAD_MANAGER_PACKAGE);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
    }
}
