package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

/**
 * Stand-in for the WeChat sign-in SDK's callback activity, whose logic is the SDK's: a plain
 * Activity here.
 */
public class AbsWXCallbackActivity extends Activity {
}
