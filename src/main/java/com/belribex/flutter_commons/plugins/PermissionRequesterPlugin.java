/*
 * Lets Dart check and request Android runtime permissions by group name (storage, camera,
 * microphone, location), and open the notification and permission setting screens. Incoming group
 * names are expanded to manifest permissions, and results are folded back into group names, so
 * Dart only sees groups. Requests go through PermissionRequester on a FragmentActivity. The
 * activity's permission results are relayed to that requester's fragments by the listener
 * registered on the current activity binding. A check returns a list of denied groups; a request
 * returns a map from group to granted, denied or alwaysDenied.
 */
package com.belribex.flutter_commons.plugins;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belribex.flutter_commons.util.NotificationHelper;
import com.belribex.flutter_commons.util.PermissionRequester;
import com.belribex.flutter_commons.util.SettingPage;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionRequesterPlugin implements FlutterPlugin,
        ActivityAware,
        MethodChannel.MethodCallHandler,
        PluginRegistry.RequestPermissionsResultListener {

    private Activity activity;
    private MethodChannel methodChannel;
    private ActivityPluginBinding binding;

    /**
     * permissions group
     */
    private static final String READ_WRITE_EXTERNAL_STORAGE = "readWriteExternalStorage";
    private static final String CAMERA = "camera";
    private static final String MICROPHONE = "microPhone";
    private static final String LOCATION = "location";

    /**
     * requested permission status
     */
    private static final String GRANTED = "granted";
    private static final String DENIED = "denied";
    /**
     * Sent for a denied permission whose pair carries true; DENIED is sent when it carries false.
     */
    private static final String ALWAYS_DENIED = "alwaysDenied";

    public static void registerWith(PluginRegistry.Registrar registrar) {
        PermissionRequesterPlugin plugin = new PermissionRequesterPlugin();
        plugin.onAttachedToEngine(registrar.activity(), registrar.messenger());
        // The listener is only added for a FragmentActivity, since onRequestPermissionsResult
        // relays results to support fragments and returns early for any other activity.
        if (registrar.activity() instanceof FragmentActivity) {
            registrar.addRequestPermissionsResultListener(plugin);
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // The activity stays null here until onAttachedToActivity supplies it through
        // setActivityPluginBinding.
        onAttachedToEngine(null, binding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        activity = null;
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }

    private void onAttachedToEngine(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        methodChannel = new MethodChannel(messenger, "com.belribex.commons/permission_requester");
        methodChannel.setMethodCallHandler(this);
    }

    private void setActivityPluginBinding(ActivityPluginBinding binding) {
        // When the binding changes, the listener is removed from the old binding before it is
        // added to the new one below, so only the current binding keeps it.
        if (this.binding != binding) {
            // Removal uses the same FragmentActivity test as the add below, so a listener is only
            // removed from a binding it could have been added to.
            if (this.binding != null && activity != null && activity instanceof FragmentActivity) {
                this.binding.removeRequestPermissionsResultListener(this);
            }
        }
        this.binding = binding;
        if (this.binding != null) {
            this.activity = this.binding.getActivity();
            if (this.activity instanceof FragmentActivity) {
                binding.addRequestPermissionsResultListener(this);
            }
        } else {
            // Detaching passes null, which removes the listener above and leaves the plugin with
            // no activity.
            this.activity = null;
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        setActivityPluginBinding(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        setActivityPluginBinding(null);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        setActivityPluginBinding(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        setActivityPluginBinding(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "checkPermission":
                List<String> permissions = null;
                // call.argument is generic, so a value that is not a list fails the cast on
                // assignment. That failure, like a missing argument, leaves null, and Dart gets
                // null back.
                try {
                    permissions = call.argument("permissions");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (permissions == null) {
                    result.success(null);
                } else {
                    // Example: ["camera", "location"] expands to CAMERA, ACCESS_FINE_LOCATION and
                    // ACCESS_COARSE_LOCATION. If PermissionRequester reports only coarse location
                    // as denied, the reply is ["location"].
                    result.success(checkPermission(transformToPermissions(permissions)));
                }
                break;
            case "requestPermission":
                List<String> deniedPermissions = null;
                try {
                    deniedPermissions = call.argument("deniedPermissions");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (deniedPermissions == null) {
                    result.success(null);
                } else {
                    // Deduplication keeps the array length equal to the number of distinct
                    // permissions, which requestPermission counts against before replying. For
                    // example, ["camera", "camera"] becomes a single CAMERA entry.
                    List<String> dis = removeRepeatString(transformToPermissions(deniedPermissions));
                    // The reply is deferred to the request callbacks. The code 10001 fits in 16
                    // bits, so the masking in onRequestPermissionsResult leaves it unchanged.
                    requestPermission(result, (short) 10001, dis.toArray(new String[dis.size()]));
                }
                break;
            case "startNotificationSetting":
                NotificationHelper.startNotification(activity);
                result.success(null);
                break;
            case "currentUserNotificationSettings":
                result.success(NotificationHelper.checkNotifySetting(activity));
                break;
            case "startPermManagement":
                SettingPage.startPermManagement(activity, false);
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * 把Dart 中权限组转换成权限
     */
    private List<String> transformToPermissions(List<String> permissionGroups) {
        // Unknown group names add nothing, so a list holding only unknown names yields an empty
        // list. Below API 16 the storage group adds only the write permission.
        List<String> permissions = new ArrayList<>();
        for (String permissionGroup : permissionGroups) {
            if (READ_WRITE_EXTERNAL_STORAGE.equals(permissionGroup)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            } else if (CAMERA.equals(permissionGroup)) {
                permissions.add(Manifest.permission.CAMERA);
            } else if (MICROPHONE.equals(permissionGroup)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            } else if (LOCATION.equals(permissionGroup)) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
        return permissions;
    }

    /**
     * 去除List重复字符串项
     */
    private List<String> removeRepeatString(List<String> strings) {
        List<String> dis = new ArrayList<>();
        for (String s : strings) {
            // Null and empty entries are dropped, and each remaining string is kept at its first
            // appearance, so the order is preserved.
            if (s == null) continue;
            if ("".equals(s)) continue;
            if (!dis.contains(s)) dis.add(s);
        }
        return dis;
    }

    /**
     * Reverses transformToPermissions: both storage permissions map to one group and both location
     * permissions to another, so results for such a pair share one key. Any other permission maps
     * to an empty string.
     */
    private String getFormatPermission(String permission) {
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
            return READ_WRITE_EXTERNAL_STORAGE;
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            return CAMERA;
        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return MICROPHONE;
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
            return LOCATION;
        }
        return "";
    }

    /**
     * Several denied permissions of one group produce one entry. For example, denied READ and
     * WRITE storage give ["readWriteExternalStorage"], in the order PermissionRequester reports
     * them.
     */
    private List<String> checkPermission(List<String> permissions) {
        List<String> deniedPermissions = PermissionRequester.checkDeniedPermissions(activity, permissions.toArray(new String[permissions.size()]));
        List<String> deniedPermissionGroups = new ArrayList<>();
        for (String deniedPermission : deniedPermissions) {
            String permissionGroup = getFormatPermission(deniedPermission);
            if (deniedPermissionGroups.contains(permissionGroup)) continue;
            deniedPermissionGroups.add(permissionGroup);
        }
        return deniedPermissionGroups;
    }

    /**
     * count is a one-element array so the anonymous callbacks can update it. Both callbacks share
     * map and count, and Dart is answered only when the permissions counted across them reach
     * permissions.length.
     */
    private void requestPermission(final MethodChannel.Result result, short requestCode, final String... permissions) {
        final Map<String, String> map = new HashMap<>();
        final int[] count = {0};
        PermissionRequester.with((FragmentActivity) activity)
                .requestCode(requestCode)
                .permissions(permissions)
                .request(new PermissionRequester.Callback() {
                    @Override
                    public void onPermissionGranted(List<String> grantedPermissions) {
                        if (!grantedPermissions.isEmpty()) {
                            for (String permission : grantedPermissions) {
                                count[0] = count[0] + 1;
                                // Permissions of one group share a key, so a later put replaces an
                                // earlier one. With both location permissions, count reaches 2 but
                                // the map holds one "location" entry, set by whichever result is
                                // recorded last.
                                map.put(getFormatPermission(permission), GRANTED);
                            }
                            // An empty granted list is skipped entirely, so it neither counts nor
                            // triggers the reply.
                            if (permissions.length == count[0]) {
                                result.success(map);
                            }
                        }
                    }

                    @Override
                    public void onPermissionDenied(List<Pair<String, Boolean>> pairs) {
                        if (pairs != null) {
                            for (Pair<String, Boolean> pair : pairs) {
                                if (pair.second) {
                                    count[0] = count[0] + 1;
                                    map.put(getFormatPermission(pair.first), ALWAYS_DENIED);
                                } else {
                                    count[0] = count[0] + 1;
                                    map.put(getFormatPermission(pair.first), DENIED);
                                }
                            }
                        }
                        // This check runs even when pairs is null. If it is called for a request
                        // with zero permissions, count 0 equals length 0 and an empty map is sent.
                        if (permissions.length == count[0]) {
                            result.success(map);
                        }
                    }
                });
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without a FragmentActivity there are no support fragments to relay the result to.
        if (!(activity instanceof FragmentActivity)) {
            return false;
        }
        List<Fragment> fragmentList = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof PermissionRequester.PermissionFragment) {
                // The mask keeps only the low 16 bits of the code, so a code below 65536, such as
                // 10001, reaches the fragment unchanged even if upper bits were set.
                fragment.onRequestPermissionsResult(requestCode & 0x0000ffff, permissions, grantResults);
            }
        }
        // Returning false reports the result as unhandled, so other registered listeners still
        // receive it.
        return false;
    }
}
