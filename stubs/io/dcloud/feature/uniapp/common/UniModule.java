package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app runtime's native module base class. The host sets mUniSDKInstance and
 * calls the two lifecycle hooks, which are empty here.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityDestroy() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
