// The start's host: the app launched under Robolectric as Android launches it, a stand-in Dart side
// that calls the app's channels and answers its calls, and the parts of a phone that Robolectric
// leaves to the caller (running started services, idling the main looper while waiting, the screens
// of the device and of installed apps, the Android id, the soft keyboard, screenshots). The start's
// console and the tests drive the app through it.
package io.flutter.dart;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.belribex.flutter_commons.util.MarketUtils;
import com.belribex.pocketcam.MainActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.tauth.Tencent;
import host.android.MediaStoreProvider;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.objectweb.asm.ClassReader;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    public static final long TIMEOUT_MS = 10000;

    /** An answer of the app to one call. */
    public static class Answer {
        public final String kind;
        public final Object value;

        Answer(String kind, Object value) {
            this.kind = kind;
            this.value = value;
        }

        public boolean isSuccess() {
            return "success".equals(kind);
        }

        @Override
        public String toString() {
            return kind + " " + value;
        }
    }

    /** A call of the app to the Dart side. */
    public static class DartCall {
        public final String channel;
        public final MethodCall call;

        DartCall(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final DartExecutor dart;
    public final List<DartCall> dartCalls = new ArrayList<>();
    private final Map<String, Answer[]> late = new LinkedHashMap<>();
    private int serviceStartId;
    private final List<ServiceController<? extends android.app.Service>> services = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answeredRequest;

    private Host(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.dart = activity.getFlutterEngine().getDartExecutor();
        dart.setDartSide(this::onDartCall);
    }

    /**
     * Launches MainActivity from the launcher, on a device with the media store stand-in, its own
     * screens, and an Android id; as on Android, starting a screen that nothing answers fails.
     */
    public static Host launch() {
        // One shared storage, as on a phone: its root holds the public folders (DCIM, Pictures...).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        MediaStoreProvider.register();
        shadowOf(application()).checkActivities(true);
        addScreen("android", "com.android.internal.app.ChooserActivity", new IntentFilter(Intent.ACTION_CHOOSER));
        // Where Android sends the app's permission requests.
        String permissions = application().getPackageManager()
                .buildRequestPermissionsIntent(new String[]{android.Manifest.permission.CAMERA}).getPackage();
        addScreen(permissions, permissions + ".GrantPermissionsActivity", new IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS));
        addScreen("com.android.settings", "com.android.settings.Settings$AppNotificationSettingsActivity",
                new IntentFilter(Settings.ACTION_APP_NOTIFICATION_SETTINGS));
        IntentFilter details = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        details.addDataScheme("package");
        addScreen("com.android.settings", "com.android.settings.applications.InstalledAppDetails", details);
        IntentFilter install = new IntentFilter(Intent.ACTION_VIEW);
        install.addDataScheme("content");
        install.addDataScheme("file");
        addDataType(install, "application/vnd.android.package-archive");
        addScreen("com.android.packageinstaller", "com.android.packageinstaller.InstallStart", install);
        // Android makes the id once, when the device is set up.
        if (Settings.Secure.getString(application().getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(application().getContentResolver(), Settings.Secure.ANDROID_ID,
                    String.format("%016x", new SecureRandom().nextLong()));
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(application(), MainActivity.class.getName());
        return new Host(Robolectric.buildActivity(MainActivity.class, launcher).setup());
    }

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** The Dart side: records each call, and answers getBytesFromKey with the file at "path". */
    private void onDartCall(String channel, MethodCall call, MethodChannel.Result result) {
        synchronized (dartCalls) {
            dartCalls.add(new DartCall(channel, call));
        }
        if (result == null) {
            return;
        }
        if ("getBytesFromKey".equals(call.method)) {
            try {
                result.success(Files.readAllBytes(new File((String) ((Map<?, ?>) call.arguments).get("path")).toPath()));
            } catch (IOException | RuntimeException e) {
                result.error("io", String.valueOf(e), null);
            }
        } else {
            result.notImplemented();
        }
    }

    /** Calls a channel as Dart does and waits for the answer; null when none came in time. */
    public Answer call(String channel, String method, Object arguments) {
        return call(channel, method, arguments, TIMEOUT_MS);
    }

    public Answer call(String channel, String method, Object arguments, long timeoutMs) {
        final Answer[] answer = new Answer[1];
        dart.call(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = new Answer("success", result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = new Answer("error", errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                answer[0] = new Answer("notImplemented", null);
            }
        });
        if (!waitUntil(() -> answer[0] != null, timeoutMs)) {
            late.put(channel + " " + method, answer);
        }
        return answer[0];
    }

    /** Answers that came after their call stopped waiting, by "channel method". */
    public Map<String, Answer> takeLateAnswers() {
        Map<String, Answer> answers = new LinkedHashMap<>();
        for (Iterator<Map.Entry<String, Answer[]>> it = late.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Answer[]> call = it.next();
            if (call.getValue()[0] != null) {
                answers.put(call.getKey(), call.getValue()[0]);
                it.remove();
            }
        }
        return answers;
    }

    /** The calls the app made to the Dart side with this method name. */
    public List<DartCall> dartCalls(String method) {
        List<DartCall> calls = new ArrayList<>();
        synchronized (dartCalls) {
            for (DartCall call : dartCalls) {
                if (call.call.method.equals(method)) {
                    calls.add(call);
                }
            }
        }
        return calls;
    }

    /**
     * Runs the main looper (and the services the app starts) until the condition holds or the time
     * is up; answers whether it holds.
     */
    public boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Android runs the services the app starts, and destroys each one that stops itself;
     * Robolectric leaves that to its caller.
     */
    @SuppressWarnings("unchecked")
    public void runStartedServices() {
        for (Iterator<ServiceController<? extends android.app.Service>> it = services.iterator(); it.hasNext(); ) {
            ServiceController<? extends android.app.Service> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                it.remove();
            }
        }
        Intent intent;
        while ((intent = shadowOf(application()).getNextStartedService()) != null) {
            try {
                Class<? extends android.app.Service> service =
                        (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
                services.add(Robolectric.buildService(service, intent).create().startCommand(0, ++serviceStartId));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The services that run now: started, and not stopped by themselves. */
    public List<android.app.Service> runningServices() {
        List<android.app.Service> running = new ArrayList<>();
        for (ServiceController<? extends android.app.Service> service : services) {
            if (!shadowOf(service.get()).isStoppedBySelf()) {
                running.add(service.get());
            }
        }
        return running;
    }

    /** The screens the app started since the last call, oldest first. */
    public List<Intent> takeStartedActivities() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(application()).getNextStartedActivity()) != null) {
            started.add(intent);
        }
        return started;
    }

    /**
     * The soft keyboard shown with this height (0 hides it): as Android does, the window's visible
     * frame loses that much at the bottom, and a layout pass follows.
     */
    public void keyboard(int height) {
        View decor = activity.getWindow().getDecorView();
        ReflectionHelpers.<Rect>getField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mVisibleInsets").bottom = height;
        decor.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes a screenshot as Android does: a PNG of the window, saved as Screenshot_<time>.png under
     * the shared Pictures/Screenshots folder and added to the media store. Answers the file.
     */
    public File screenshot() throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/Screenshots");
        dir.mkdirs();
        File file = new File(dir, "Screenshot_" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date()) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaStoreProvider.scan(application(), file.getPath());
        return file;
    }

    /**
     * The user's answer to the pending permission request: all granted, or all denied (with or
     * without Android offering to ask again). False when no request is pending.
     */
    public boolean answerPermissionRequest(boolean grant, boolean askAgain) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            return false;
        }
        answeredRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (grant) {
                shadowOf(application()).grantPermissions(permission);
            } else {
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, askAgain);
            }
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // As Android's dispatch of the answer does: the activity may ask again from now on.
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** The answer of the screen last started for a result (QQ's, Weibo's). False when none was. */
    public boolean deliverActivityResult(int resultCode, Intent data) {
        // Robolectric lists every started screen here, those started for no result too.
        ShadowActivity.IntentForResult started = null;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.requestCode >= 0) {
                started = next;
            }
        }
        if (started == null) {
            return false;
        }
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return true;
    }

    /**
     * WeChat's answer (kind auth, share or pay), sent to the app's entry activity the way WeChat's
     * side of its SDK sends it; code is the auth code or the share's transaction.
     */
    public void deliverWechatAnswer(String kind, int errCode, String code) {
        BaseResp resp;
        String entry = ".wxapi.WXEntryActivity";
        if ("pay".equals(kind)) {
            resp = new PayResp();
            entry = ".wxapi.WXPayEntryActivity";
        } else if ("auth".equals(kind)) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = code;
            resp = auth;
        } else {
            resp = new SendMessageToWX.Resp();
            resp.transaction = code;
        }
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        String pkg = application().getPackageName();
        args.targetPkgName = pkg;
        args.targetClassName = pkg + entry;
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=" + application().getString(com.belribex.third_helper.R.string.wx_app_id);
        Activity wechat = Robolectric.buildActivity(Activity.class).create().get();
        MMessageActV2.send(wechat, args);
        Intent intent = shadowOf(wechat).getNextStartedActivity();
        // WeChat marks what it sends with its token.
        intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        try {
            Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        waitUntil(() -> false, 100);
    }

    /**
     * Installs another app on the device, with the screens that the app's code and the served SDKs
     * open in it: a store's page for market://details links; WeChat's entry screens, with the
     * signature that its SDK checks (read from the SDK) and its pay entry, and weixin: links; QQ's
     * and Weibo's screens that their stand-ins start; Instagram's and Facebook's sharing of images.
     */
    public static void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        if ("com.tencent.mm".equals(packageName)) {
            info.signatures = new Signature[]{new Signature(wechatCertificate())};
            // Where WeChat takes pay requests, which its SDK reads from WeChat's metadata.
            info.applicationInfo.metaData = new Bundle();
            info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                    "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        }
        shadowOf(application().getPackageManager()).installPackage(info);
        switch (packageName) {
            case "com.tencent.mm": {
                addScreen(packageName, "com.tencent.mm.plugin.base.stub.WXEntryActivity", null);
                addScreen(packageName, "com.tencent.mm.plugin.base.stub.WXPayEntryActivity", null);
                IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
                links.addDataScheme("weixin");
                addScreen(packageName, "com.tencent.mm.ui.LauncherUI", links);
                break;
            }
            case Tencent.QQ_PACKAGE: {
                addScreen(packageName, Tencent.QQ_AGENT_ACTIVITY, null);
                IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
                addDataType(send, "video/*");
                addDataType(send, "image/*");
                addScreen(packageName, "com.tencent.mobileqq.activity.JumpActivity", send);
                break;
            }
            case WbSdk.WEIBO_PACKAGE:
                addScreen(packageName, WbShareHandler.WEIBO_SHARE_ACTIVITY, null);
                break;
            case "com.instagram.android":
            case "com.facebook.katana": {
                IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
                addDataType(send, "image/*");
                addScreen(packageName, packageName + ".ShareActivity", send);
                break;
            }
            default:
                if (Arrays.asList(MarketUtils.PKGS).contains(packageName)) {
                    IntentFilter details = new IntentFilter(Intent.ACTION_VIEW);
                    details.addDataScheme("market");
                    details.addDataAuthority("details", null);
                    addScreen(packageName, packageName + ".AppDetailActivity", details);
                }
        }
    }

    /** A screen of an app on the device, answering the intents of the filter (if any). */
    private static void addScreen(String packageName, String className, IntentFilter filter) {
        ComponentName screen = new ComponentName(packageName, className);
        shadowOf(application().getPackageManager()).addActivityIfNotPresent(screen);
        if (filter != null) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(application().getPackageManager()).addIntentFilterForActivity(screen, filter);
        }
    }

    private static void addDataType(IntentFilter filter, String type) {
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String wechatCertificate() {
        String resource = "/com/tencent/mm/opensdk/openapi/WXApiImplComm.class";
        try (InputStream in = Host.class.getResourceAsStream(resource)) {
            ClassReader reader = new ClassReader(in.readAllBytes());
            char[] buffer = new char[reader.getMaxStringLength()];
            for (int i = 1; i < reader.getItemCount(); i++) {
                Object constant = reader.getItem(i) == 0 ? null : readConstant(reader, i, buffer);
                if (constant instanceof String && ((String) constant).startsWith("3082")) {
                    return (String) constant;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no certificate in " + resource);
    }

    private static Object readConstant(ClassReader reader, int item, char[] buffer) {
        try {
            return reader.readConst(item, buffer);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Closes the app as Android does when the user leaves it. */
    public void finish() {
        controller.pause().stop().destroy();
    }
}
