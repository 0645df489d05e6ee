/*
 * Example uni-app host, standing in for the uni-app runtime under Robolectric: it runs a script of
 * the app's JavaScript calls against the modules that the app registers, on one page.
 * Start: mvn -q test -Dtest=ExampleHost -Dscript=example/sample.script
 */
package com.mivitec.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mivitec.app.BuildConfig;
import com.mivitec.app.wxapi.WXEntryActivity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs under Robolectric, so the run test can read the script named by the script system property.
 * The module tests build this class directly and drive it line by line through exec. Each instance
 * keeps its own page and modules.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /** Every line that the host has printed. */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    /**
     * Modules by JS name, in the order they were first named; destroy and each permission answer
     * go to every module held here.
     */
    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    /**
     * Created by page() on first use; every module is bound to this one activity, and permission
     * requests are read from it.
     */
    private Activity page;
    /**
     * Set by the permissions line; it starts true, so a script that never names permissions gets
     * every request granted.
     */
    private boolean grant = true;
    /**
     * The request last passed to the modules; it lets answerPermissions answer each request once,
     * since the shadow keeps returning the newest one.
     */
    private PermissionsRequest answered;
    /**
     * Toasts already printed; a toast is printed only when the shadow's count rises above this.
     */
    private int toasts;

    public ExampleHost() {
        // The microphone's sound is static, so this keeps a WAV heard under an earlier host from
        // being heard under this one.
        AudioHardware.Mic.silence();
    }

    @Test
    public void run() throws Exception {
        // Lines are trimmed, so a blank line reaches the empty-word case and only does the
        // after-line steps.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            exec(line.trim());
        }
    }

    /** Runs one line of a script. */
    public void exec(String line) throws Exception {
        // Splits at the first run of whitespace only, so the argument keeps its inner spaces; a
        // line with no argument gives a null arg.
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : null;
        switch (words[0]) {
            case "":
                break;
            case "permissions":
                grant = "grant".equals(arg);
                break;
            case "wait":
                long start = System.currentTimeMillis();
                // The argument is in seconds and may be fractional: wait 0.3 gives a total of 300
                // ms.
                long total = (long) (Double.parseDouble(arg) * 1000);
                // Keeps the main looper in step with the wall clock, so wall-clock timers and
                // main-looper posts such as Visualizer captures advance together. Each pass sleeps
                // 10 ms, then idles the looper for the real time passed since the previous pass.
                for (long passed = 0; passed < total; ) {
                    Thread.sleep(10);
                    // The cap at total keeps the looper from running past the requested time when
                    // the last sleep overshoots.
                    long now = Math.min(total, System.currentTimeMillis() - start);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - passed));
                    passed = now;
                }
                break;
            case "mic":
                AudioHardware.Mic.hear(arg);
                break;
            case "destroy":
                for (UniModule module : modules.values()) {
                    module.onActivityDestroy();
                }
                break;
            case "wechat":
                // The entry activity is found through the package manager, so it must be declared
                // for the app's package; if it is not, resolveActivity gives null and this line
                // throws. The activity found is then launched through setup and its lifecycle
                // stage printed.
                Intent intent = new Intent().setComponent(
                        new ComponentName(BuildConfig.APPLICATION_ID, WXEntryActivity.class.getName()));
                ActivityInfo info = page().getPackageManager().resolveActivity(intent, 0).activityInfo;
                Activity opened = Robolectric.buildActivity(
                        Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
                print("wechat: " + info.name + " "
                        + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(opened));
                break;
            default:
                // Any other first word is taken as module.method, with the rest of the line as its
                // argument.
                call(words[0], arg);
        }
        // Runs after every line, wait and blank ones included: a permission request made during
        // the line is answered before the looper is drained and before the next line runs.
        answerPermissions();
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The module registered under a JS name, created on the page the first time it is named. */
    public UniModule module(String name) throws Exception {
        UniModule module = modules.get(name);
        if (module == null) {
            JSONObject registration;
            // The app's plugin registration in assets lists groups under nativePlugins, each with
            // plugins given by name and class.
            try (InputStream in = page().getAssets().open("dcloud_uniplugins.json")) {
                registration = JSON.parseObject(in, JSONObject.class);
            }
            for (Object group : registration.getJSONArray("nativePlugins")) {
                for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                    // When several plugins share the name, the last one listed is the one created.
                    if (name.equals(((JSONObject) plugin).getString("name"))) {
                        module = (UniModule) Class.forName(((JSONObject) plugin).getString("class"))
                                .getDeclaredConstructor().newInstance();
                    }
                }
            }
            // Binding every module to the same page lets the modules share one activity and the
            // permission requests it records.
            module.mUniSDKInstance = new UniSDKInstance(page());
            modules.put(name, module);
        }
        return module;
    }

    private Activity page() {
        if (page == null) {
            page = Robolectric.buildActivity(Activity.class).setup().get();
        }
        return page;
    }

    private void call(String target, String arg) throws Exception {
        // The target is split at its first dot: zhimiMusicPlayerModule.seek gives module
        // zhimiMusicPlayerModule and method seek.
        UniModule module = module(target.substring(0, target.indexOf('.')));
        String name = target.substring(target.indexOf('.') + 1);
        // getMethods includes inherited public methods. The first one with the name and
        // @UniJSMethod is called, so the order of overloads is not fixed.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Each UniJSCallback parameter gets a printing callback and each int parameter
                    // the parsed argument. Any other parameter gets the raw string, which may be
                    // null. For example, seek 2 passes the int 2.
                    args[i] = types[i] == UniJSCallback.class ? callback(target)
                            : types[i] == int.class ? Integer.parseInt(arg) : arg;
                }
                method.invoke(module, args);
                return;
            }
        }
        throw new IllegalArgumentException("no JS method " + target);
    }

    /**
     * Both kinds of invoke print target -> data; Events finds the JSON events by that arrow.
     */
    private UniJSCallback callback(final String target) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                print(target + " -> " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                print(target + " -> " + data);
            }
        };
    }

    /** Answers the page's newest permission request as the user was told to. */
    private void answerPermissions() {
        // The shadow returns the same object until the page asks again, so the identity check
        // skips a request already answered.
        PermissionsRequest request = shadowOf(page()).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same answer, as the last permissions line set
        // it.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting on the application as well lets later permission checks see the permissions
            // as held.
            shadowOf(page().getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Iterates over a copy, so a module created during a callback does not disturb the loop.
        for (UniModule module : new ArrayList<>(modules.values())) {
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /**
     * printed is synchronized because timer threads print too; Events reads it while holding the
     * same lock.
     */
    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }
}
