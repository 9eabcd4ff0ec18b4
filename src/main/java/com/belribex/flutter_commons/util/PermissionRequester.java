/*
 * Requests Android runtime permissions through a headless, retained fragment and reports granted
 * and denied permissions to a Callback. A caller chains with(...), permissions(...), optionally
 * requestCode(...), and then request(...). If every permission already passes checkPermission, the
 * callback gets them at once; otherwise the fragment asks the system and forwards the result to
 * handlePermissionsResult. The fragment is found or added under TAG, so requesters built on one
 * fragment manager share one fragment, and each new request replaces that fragment's listener. The
 * list of permissions declared in the manifest is read once per process and kept in a static
 * field.
 */
package com.belribex.flutter_commons.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 权限请求
 *
 */
public final class PermissionRequester {
    private static final String  TAG              = PermissionRequester.class.getSimpleName();
    /**
     * Permissions declared in the manifest, loaded on the first denied result and reused for the
     * life of the process; an empty list is cached too when the package info cannot be read.
     */
    private static       List<String> sManifestPermissions;

    /**
     * callback in requester
     */
    public interface Callback {
        /**
         * Receives either the whole requested array, when nothing needed asking, or only the
         * permissions the system granted.
         */
        void onPermissionGranted(List<String> grantedPermission);

        /**
         * The Boolean is the negation of shouldShowRequestPermissionRationale read right after the
         * denial, so true is taken to mean denied forever.
         */
        void onPermissionDenied(List<Pair<String, Boolean/*deniedForever*/>> deniedPermission);
    }

    private PermissionRequester(FragmentActivity activity) {
        // Only a lazy handle is stored; the fragment is found or added on the first get(), not
        // here.
        this.mFragmentHost = getLazySingleton(activity.getSupportFragmentManager());
    }

    private PermissionRequester(Fragment fragment) {
        // The child fragment manager makes the helper fragment belong to this fragment rather than
        // to its activity.
        this.mFragmentHost = getLazySingleton(fragment.getChildFragmentManager());
    }

    public static PermissionRequester with(FragmentActivity activity) {
        return new PermissionRequester(activity);
    }

    public static PermissionRequester with(Fragment fragment) {
        return new PermissionRequester(fragment);
    }

    /**
     * The system's result is matched against this value in handlePermissionsResult; it stays 0
     * when never set.
     */
    public PermissionRequester requestCode(short requestCode) {
        this.mRequestCode = requestCode;
        return this;
    }



    /**
     * Keeps the varargs array itself; it goes to the system as-is and, when everything is granted,
     * is wrapped by Arrays.asList without copying.
     */
    public PermissionRequester permissions(String... permissions) {
        this.mPermissions = permissions;
        return this;
    }

    public void request(Callback callback) {
        // Fails fast on a missing or empty list, before any fragment is created.
        if (null == mPermissions || mPermissions.length == 0) {
            throw new IllegalArgumentException("permissions can not be null or empty");
        }
        // This is the first use of the lazy handle, so it adds the fragment synchronously if none
        // exists under TAG.
        Context context = mFragmentHost.get().getContext();
        // A null context means the fragment has no host; the request is dropped with a warning and
        // the callback is never called.
        if (null == context) {
            Log.w(TAG, "PermissionFragment host context is null");
            return;
        }

        boolean isAllGranted = true;
        // The loop stops at the first failing permission, because one failure is enough to ask for
        // the whole set.
        for (String per : mPermissions) {
            if (!checkPermission(context, per)) {
                isAllGranted = false;
                break;
            }
        }
        // Stored before the request so that handlePermissionsResult can find it; a second request
        // made before the result arrives replaces it.
        mCallback = callback;

        if (!isAllGranted) {
            // 请求全部权限，同组权限由系统处理
            mFragmentHost.get().requestPermissions(mPermissions, mRequestCode, new PermissionCallback() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    handlePermissionsResult(requestCode, permissions, grantResults);
                }
            });
        } else {
            // The system is not asked on this path, and mCallback stays set because only
            // handlePermissionsResult clears it.
            callback.onPermissionGranted(Arrays.asList(mPermissions));
        }
    }

    /**
     * Starts from the standard self-permission check and then narrows it. On one device brand,
     * matched through Build.BRAND, from API 23 the permission's app-op mode must also be
     * MODE_ALLOWED. Below API 23, PermissionChecker must agree as well.
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean isRequestPrevilegeSuccess = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission));
        if (isRequestPrevilegeSuccess
                && "Xiaomi".equalsIgnoreCase(android.os.Build.BRAND)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            String opstr = AppOpsManager.permissionToOp(permission);
            // Permissions with no app op give a null or empty op string and keep the earlier
            // result.
            if (!TextUtils.isEmpty(opstr)) {
                int op = appOpsManager.checkOp(opstr, android.os.Process.myUid(), context.getPackageName());
                isRequestPrevilegeSuccess = (op == AppOpsManager.MODE_ALLOWED);
            }
        }

        // PermissionChecker also takes app ops into account, so it can turn an earlier true into
        // false.
        if (isRequestPrevilegeSuccess && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            isRequestPrevilegeSuccess = (PermissionChecker.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(context, permission));
        }
        return isRequestPrevilegeSuccess;
    }

    /**
     * Returns each permission that fails checkPermission, in input order; duplicates appear as
     * often as they were given, and an empty list means every permission passed.
     */
    public static List<String> checkDeniedPermissions(Context context, String... permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String per : permissions) {
            boolean isGranted = checkPermission(context, per);
            if (!isGranted) {
                deniedPermissions.add(per);
            }
        }
        return deniedPermissions;
    }


    //////////////////////////////////// private implement //////////////////////////////////////////
    private String[] mPermissions;
    private Callback mCallback;

    private short mRequestCode;
    /**
     * Set once in the constructor; every call to get() returns the same fragment.
     */
    private Lazy<PermissionFragment> mFragmentHost;

    /**
     * Splits the system's parallel arrays into a granted list and a denied list. It reports
     * granted first and denied second, skipping either list when it is empty, and then clears both
     * callback references.
     */
    private void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result for any other code leaves the callback in place, so this requester can still
        // receive its own result later.
        if (requestCode != this.mRequestCode) {
            Log.w(TAG, "PermissionRequester ignore requestCode: " + requestCode);
            return;
        }

        List<String> grantedList = new ArrayList<>();
        List<Pair<String, Boolean/*deniedForever*/>> deniedList = new ArrayList<>();
        final PermissionFragment fragmentHandler = this.mFragmentHost.get();

        // A missing callback means this result was already handled; nothing is reported.
        if (null == this.mCallback) {
            Log.w(TAG, "PermissionRequester has no callback");
            return;
        }

        final Callback callback = this.mCallback;
        // permissions[i] and grantResults[i] describe the same permission; empty arrays, such as a
        // cancelled request gives, produce two empty lists and no callback.
        for (int i = 0, len = permissions.length; i < len; i++) {
            String per = permissions[i];

            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedList.add(per);
            } else {
                deniedList.add(new Pair<>(per, !fragmentHandler.shouldShowRequestPermissionRationale(per)));
            }
        }

        if (!grantedList.isEmpty()) {
            Log.d(TAG, "onPermissionGranted: " + grantedList);
            callback.onPermissionGranted(grantedList);
        }
        if (!deniedList.isEmpty()) {
            Log.d(TAG, "onPermissionDenied: " + deniedList);
            callback.onPermissionDenied(deniedList);

            // The manifest list is loaded only when something is denied, using the fragment's
            // context.
            if (null == sManifestPermissions) {
                sManifestPermissions = checkManifestPermissions(fragmentHandler.getContext());
            }

            for (Pair<String, Boolean/*deniedForever*/> per : deniedList) {
                // An undeclared permission is denied by the system without a prompt, so such a
                // denial is logged as an error.
                if (!sManifestPermissions.contains(per.first)) {
                    Log.e(TAG, "Waring: You may have omitted " + per.first + " in manifest");
                }
            }
        }

        // Clearing the callbacks makes any repeat delivery of the result a no-op, and lets the
        // retained fragment drop this requester and the activity it was made for.
        this.mCallback = null;
        fragmentHandler.mCallback = null;
    }

    /////////////////////////////////////////// singleton ///////////////////////////////////////////
    @FunctionalInterface
    private interface Lazy<V> {
        V get();
    }

    /**
     * A synchronized, memoizing getter, so the fragment manager is consulted only once per
     * requester.
     */
    private Lazy<PermissionFragment> getLazySingleton(final FragmentManager fm) {
        return new Lazy<PermissionFragment>() {
            private PermissionFragment mPermissionFragment;

            @Override
            public synchronized PermissionFragment get() {
                if (null == mPermissionFragment) {
                    mPermissionFragment = getPermissionsFragment(fm);
                }
                return mPermissionFragment;
            }
        };
    }

    /**
     * Reuses a fragment already registered under TAG. Otherwise it adds one with
     * commitNowAllowingStateLoss, which commits synchronously even after state is saved, so the
     * returned fragment is already attached.
     */
    private PermissionFragment getPermissionsFragment(final FragmentManager fm) {
        PermissionFragment permissionFragment = (PermissionFragment) fm.findFragmentByTag(TAG);
        if (null == permissionFragment) {
            permissionFragment = new PermissionFragment();
            fm.beginTransaction().add(permissionFragment, TAG).commitNowAllowingStateLoss();
        }
        return permissionFragment;
    }

    /**
     * Returns the package's requested permissions as an unmodifiable list. It returns a new empty
     * list when the context is null, the package is not found or nothing is declared.
     */
    private List<String> checkManifestPermissions(Context context) {
        try {
            if (context != null) {
                String pkgName = context.getPackageName();
                PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
                String temp[];
                if ((temp = pkgInfo.requestedPermissions) != null && temp.length > 0) {
                    return Collections.unmodifiableList(Arrays.asList(temp));
                }
            }
        } catch (PackageManager.NameNotFoundException ignore) {}

        return new ArrayList<>();
    }



    ////////////////////////////////// PermissionFragment //////////////////////////////////////////
    private interface PermissionCallback {
        void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults);
    }

    /**
     * Headless fragment that issues the system request and forwards the result to whichever
     * listener was set last.
     */
    public static final class PermissionFragment extends Fragment {
        private PermissionCallback mCallback;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained across configuration changes, so a listener set before a rotation still
            // receives the result.
            setRetainInstance(true);
        }

        @Override
        public void onResume() {
            super.onResume();
            Log.i(TAG, "PermissionFragment onResume");
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.i(TAG, "PermissionFragment onPause");
        }

        /**
         * The listener is stored before the request is issued, so the result has somewhere to go.
         */
        public void requestPermissions(@NonNull String[] permissions, int requestCode, PermissionCallback callback) {
            this.mCallback = callback;
            Log.i(TAG, "PermissionFragment requestPermissions");
            super.requestPermissions(permissions, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            Log.i(TAG, "PermissionFragment onRequestPermissionsResult");
            // Without a listener (none requested yet, or the result already handled), results are dropped.
            if (null == this.mCallback) {
                return;
            }

            this.mCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


}
