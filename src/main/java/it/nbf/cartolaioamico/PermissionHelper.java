/*
 * Wraps EasyPermissions and ActivityCompat for the camera and location permissions: checks,
 * rationale queries, request dialogs and denial messages. Each request method returns at once when
 * access is already granted. Otherwise EasyPermissions shows a rationale made of the quoted app
 * name and an explanation, and the result goes back to the activity under the given requestCode.
 */
package it.nbf.cartolaioamico;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

import it.nbf.applibrary.AppUtils;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class PermissionHelper {

    // Camera
    public static void requestCameraPermission(Activity activity, int requestCode) {
        if (hasCameraPermission(activity)) {
            return; // Già autorizzato
        }

        String[] perms = { Manifest.permission.CAMERA };
        // The rationale reads as the app name in double quotes, a space, then the
        // permission_camera text.
        EasyPermissions.requestPermissions(
            new PermissionRequest.Builder(activity, requestCode, perms)
                .setRationale("\"" + activity.getString(R.string.lbl_app_name) + "\" " + 
                   activity.getString(R.string.permission_camera))
                .setNegativeButtonText(activity.getString(R.string.btn_annulla))
                .setPositiveButtonText(activity.getString(R.string.btn_ok))
                .build());
    }

    public static boolean hasCameraPermission(Activity activity) {
        return EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA);
    }

    /**
     * Delegates to ActivityCompat, which reports true after the user has denied an earlier
     * request.
     */
    public static boolean shouldShowCameraRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
    }

    /**
     * Only shows the msg_alert_camera text through AppUtils.showMessage; nothing is requested.
     */
    public static void showCameraDeniedAlert(Activity activity) {
        AppUtils.showMessage(activity, 
               activity.getString(R.string.msg_alert_camera));
    }
    
    // Location  
    public static void requestLocationPermission(Activity activity, int requestCode) {
        if (hasLocationPermission(activity)) {
            return; // Già autorizzato
        }

        // Coarse and fine location are requested together under one requestCode.
        String[] perms = { 
            Manifest.permission.ACCESS_COARSE_LOCATION, 
            Manifest.permission.ACCESS_FINE_LOCATION
        };
        EasyPermissions.requestPermissions(
            new PermissionRequest.Builder(activity, requestCode, perms)
                .setRationale("\"" + activity.getString(R.string.lbl_app_name) + "\" " + 
                   activity.getString(R.string.permission_location))
                .setNegativeButtonText(activity.getString(R.string.btn_annulla))
                .setPositiveButtonText(activity.getString(R.string.btn_ok))
                .build());
    }

    /**
     * True only when both location permissions are granted.
     */
    public static boolean hasLocationPermission(Activity activity) {
        return EasyPermissions.hasPermissions(activity, 
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * True only when the system would show a rationale for both permissions; if either reports
     * false, so does this.
     */
    public static boolean shouldShowLocationRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION) &&
               ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void showLocationErrorAlert(Activity activity) {
        AppUtils.showMessage(activity, 
               activity.getString(R.string.lbl_localizzazione_error));
    }
}
