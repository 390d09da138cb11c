package sdk.zoop.one.offline_aadhaar.zoopUtils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sdk.zoop.one.offline_aadhaar.zoopFragment.ZoopFaceMatchFragment;

/**
 * Camera helpers of the face match: permissions, the file the camera app writes the picture to,
 * and reading that picture back.
 */
public class ZoopCameraUtils {

    /**
     * The camera is used, and its picture is stored in shared storage.
     */
    public static boolean checkPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A file name stamped with the current time, or null for a media type other than an image.
     */
    public static String generateFileName(int mediaType) {
        if (mediaType != ZoopFaceMatchFragment.MEDIA_TYPE_IMAGE) {
            return null;
        }
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
    }

    /**
     * The file in the shared pictures folder, or null when there is no name or the folder can't be
     * made.
     */
    public static File getOutputMediaFile(String fileName) {
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (fileName == null || (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())) {
            return null;
        }
        return new File(mediaStorageDir, fileName);
    }

    /**
     * A file Uri: the caller lifts the StrictMode VM policy that would refuse it.
     */
    public static Uri getOutputMediaFileUri(Context context, File file) {
        return Uri.fromFile(file);
    }

    /**
     * Opens this app's page in the system settings, where the permissions can be granted.
     */
    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Decodes the picture at the path, keeping one pixel in sampleSize along each side.
     */
    public static Bitmap optimizeBitmap(int sampleSize, String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(filePath, options);
    }
}
