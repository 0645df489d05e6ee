/*
 * Tests PermissionUtil on a bare Robolectric activity, without the host. They check which
 * permissions it asks for, the request code it uses, and what it tells its listener. The listener
 * records each answer as isPass and message joined by a space, so a success with an empty message
 * reads "true ".
 */
package com.example.zhimiaudioplayer;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.MODIFY_AUDIO_SETTINGS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private final PermissionUtil util = PermissionUtil.getInstance();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> answers = new ArrayList<>();
    private final PermissionUtil.OnPermissionListener listener = (isPass, message) -> answers.add(isPass + " " + message);

    @Test
    public void answersAtOnceWhenNothingIsMissingOrThereIsNoActivity() {
        // With no activity, the listener is answered at once with success.
        util.requestPermissions(null, listener);
        shadowOf(activity.getApplication()).grantPermissions(
                RECORD_AUDIO, MODIFY_AUDIO_SETTINGS, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // With all four permissions held, the answer is immediate and no request is made, as the
        // null below shows.
        util.requestPermissions(activity, listener);

        assertEquals(List.of("true ", "true "), answers);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void asksForWhatIsMissingAndAnswersTheFirstDenial() {
        shadowOf(activity.getApplication()).grantPermissions(MODIFY_AUDIO_SETTINGS);
        util.requestPermissions(activity, listener);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the three missing permissions are asked for, in this order, because
        // MODIFY_AUDIO_SETTINGS is already held.
        assertArrayEquals(new String[] {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE},
                request.requestedPermissions);
        assertEquals(32, request.requestCode);

        // An empty results array and results for another request code both leave the listener
        // unanswered.
        util.onRequestPermissionsResult(32, request.requestedPermissions, new int[0]);
        util.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PERMISSION_DENIED});
        assertEquals(List.of(), answers);
        // Only the first denial is reported: here WRITE_EXTERNAL_STORAGE at index 1, with its
        // message. A later all-granted result then answers true.
        util.onRequestPermissionsResult(32, request.requestedPermissions,
                new int[] {PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED});
        util.onRequestPermissionsResult(32, request.requestedPermissions,
                new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(List.of("false 存储卡写权限被禁止啦！", "true "), answers);
    }

    @Test
    public void requestCameraPermissionsAsksForTheCameraAndStorage() {
        util.requestCameraPermissions(activity, listener);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(32, request.requestCode);

        // The camera is denied at index 0, so its message is the one reported, although storage is
        // granted.
        util.onRequestPermissionsResult(32, request.requestedPermissions,
                new int[] {PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(List.of("false 相机权限被禁止啦！"), answers);
    }
}
