/*
 * Checks a fixed set of runtime permissions for an activity, asks the system only for those not
 * yet granted, and reports the outcome to one listener. A request method stores its listener in
 * shared state and opens the system dialog. The module's onRequestPermissionsResult must then pass
 * the system result on to this class, which checks the request code and calls the stored listener
 * with success or with a message for the first denied permission. When nothing is missing, or the
 * activity is null, the listener is called at once with success and no dialog appears.
 */
package com.example.zhimiaudioplayer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    private static PermissionUtil instance = null;
    /**
     * Both request methods send this same code, and onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int PERMISSION_REQ_ID = 32;//权限方法请求ID

    private PermissionUtil() {
    }

    /**
     * Double-checked creation: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each creating one.
     */
    public static PermissionUtil getInstance() {
        if (instance == null) {
            synchronized (PermissionUtil.class) {
                if (instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }


    /**
     * Listener of the latest request that opened the system dialog. Each such request overwrites
     * it and nothing clears it, so a result always goes to whichever listener was stored last.
     */
    private OnPermissionListener mPermissionListener;


    /**
     * Collects each of the microphone, audio-settings and storage permissions not yet granted. For
     * example, if only the two storage permissions are missing, the array holds those two and the
     * listener waits for the dialog result; if all four are granted, the listener fires
     * immediately with (true, "").
     */
    public void requestPermissions(Activity activity, OnPermissionListener listener) {
        if (activity != null) {
            List<String> permissionsList = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            }
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }


            if (permissionsList.size() > 0) {
                // Stored before the dialog opens because the answer arrives later through
                // onRequestPermissionsResult, not as a return value here.
                mPermissionListener = listener;
                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[0]), PERMISSION_REQ_ID);
                return;
            }
        }

        // Reached when the activity is null or nothing is missing, so both cases report success
        // synchronously, inside this call.
        if (listener != null) {
            listener.onCompleted(true, "");
        }
    }

    /**
     * Same flow as requestPermissions, but for the camera and the two storage permissions.
     */
    public void requestCameraPermissions(Activity activity, OnPermissionListener listener) {
        if (activity != null) {
            List<String> permissionsList = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }


            if (permissionsList.size() > 0) {
                mPermissionListener = listener;
                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[0]), PERMISSION_REQ_ID);
                return;
            }
        }

        if (listener != null) {
            listener.onCompleted(true, "");
        }
    }


    /**
     * Calls the listener at most once per result. The first denied entry ends the loop with
     * (false, message), and (true, "") is sent only when every entry is granted. A null or empty
     * grantResults returns without any callback. Example: for [RECORD_AUDIO,
     * MODIFY_AUDIO_SETTINGS] with results [GRANTED, DENIED], the listener gets false with an empty
     * message, since MODIFY_AUDIO_SETTINGS has no text.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQ_ID) {
            boolean allGranted = true;
            if (grantResults != null && grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        continue;
                    }
                    allGranted = false;
                    if (mPermissionListener != null) {
                        mPermissionListener.onCompleted(false, getPermissionMsg(permissions[i]));
                    }
                    break;
                }
            } else {
                return;
            }

            if (allGranted) {
                if (mPermissionListener != null) {
                    mPermissionListener.onCompleted(true, "");
                }
            }
        }
    }


    /**
     * Maps four known permissions to a denial message; any other permission, such as
     * MODIFY_AUDIO_SETTINGS or a null-free unknown name, yields the empty string.
     */
    private String getPermissionMsg(String permission) {
        String msg = "";
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            msg = "存储卡写权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.CAMERA)) {
            msg = "相机权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
            msg = "麦克风权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            msg = "存储卡读权限被禁止啦！";
        }
        return msg;
    }


    /**
     * Called either synchronously inside a request method when nothing needs asking, or later from
     * onRequestPermissionsResult.
     */
    public interface OnPermissionListener {
        /**
         * 结束授权申请
         *
         * @param isPass     是否通过
         * @param permission 被禁止权限的提示
         */
        void onCompleted(boolean isPass, String permission);
    }


}
