package com.belribex.flutter_commons.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

public class MarketUtils {

    public static final String MARKET_PKG_HUAWEI    = "com.huawei.appmarket";
    public static final String MARKET_PKG_VIVO      = "com.bbk.appstore";
    public static final String MARKET_PKG_OPPO      = "com.oppo.market";
    public static final String MARKET_PKG_XIAOMI    = "com.xiaomi.market";
    public static final String MARKET_PKG_TENCENT   = "com.tencent.android.qqdownloader";
    /**
     * Holds the same package value as MARKET_PKG_OPPO and does not appear in PKGS.
     */
    public static final String MARKET_PKG_ONEPLUS   = "com.oppo.market";
    public static final String MARKET_PKG_360       = "com.qihoo.appstore";
    public static final String MARKET_PKG_BAIDU     = "com.baidu.appsearch";
    public static final String MARKET_PKG_MEIZU     = "com.meizu.mstore";
    public static final String MARKET_PKG_WANDOUJIA = "com.wandoujia.phoenix2";

    /**
     * Order sets priority for the array overload of launchAppDetail, which picks the first
     * installed entry.
     */
    public static final String[] PKGS = new String[]{
            MARKET_PKG_OPPO,
            MARKET_PKG_VIVO,
            MARKET_PKG_HUAWEI,
            MARKET_PKG_TENCENT,
            MARKET_PKG_XIAOMI,
            MARKET_PKG_BAIDU,
            MARKET_PKG_360,
            MARKET_PKG_WANDOUJIA,
            MARKET_PKG_MEIZU
    };

    private static final String TAG = MarketUtils.class.getSimpleName();

    public interface Callback {
        void onFailed();
    }

    private MarketUtils() {}

    public static void launchAppDetailFromBrandMarket(Activity activity, String packageName, Callback callback) {
        // Unlisted brands give null, which the next overload treats as no preferred store.
        launchAppDetail(activity, packageName, getBrandMarketPackageName(), callback);
    }

    public static void launchAppDetail(Activity activity, String packageName, Callback callback) {
        // An empty store package means any app that handles market links may open the page.
        launchAppDetail(activity, packageName, "", callback);
    }

    public static void launchAppDetail(Activity activity, String packageName, String marketPkg, Callback callback) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                throw new IllegalArgumentException("应用包名不能为空");
            }

            // An empty or null package name throws above and is caught below, so callers get
            // onFailed rather than an exception.
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            boolean hasMarket = !TextUtils.isEmpty(marketPkg);
            if (hasMarket) {
                intent.setPackage(marketPkg);
            }

            PackageManager pm = activity.getPackageManager();
            // MATCH_DEFAULT_ONLY limits the check to activities accepting the default category,
            // the same ones startActivity would consider.
            boolean failed = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null;

            if (failed) {
                if (hasMarket) {
                    // Falls back to any handler when the pinned store cannot handle the link, e.g.
                    // a brand store that is not installed.
                    intent.setPackage(null);
                    failed = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null;
                }
            }

            if (failed) {
                if (callback != null) {
                    callback.onFailed();
                }
                return;
            }

            // Any exception from startActivity is caught below and also reported through onFailed.
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed();
            }
        }
    }

    public static void launchAppDetail(Activity activity, String packageName, String[] marketPkgs, Callback callback) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                throw new IllegalArgumentException("应用包名不能为空");
            }

            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            String targetMarketPkg = null;
            // A null marketPkgs array throws NullPointerException, which is caught and reported as
            // a failure.
            for (String marketPkg : marketPkgs) {
                // Presence alone counts here, since the enabled check is turned off.
                if (checkAppInstalled(activity, marketPkg, false)) {
                    targetMarketPkg = marketPkg;
                    break;
                }
            }

            boolean hasMarket = !TextUtils.isEmpty(targetMarketPkg);
            if (hasMarket) {
                intent.setPackage(targetMarketPkg);
            }

            PackageManager pm = activity.getPackageManager();
            // With no listed store installed the intent stays unpinned and any handler may take
            // it; a chosen store that cannot resolve it fails without trying other entries.
            boolean failed = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null;

            if (failed) {
                if (callback != null) {
                    callback.onFailed();
                }
                return;
            }

            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed();
            }
        }
    }

    private static String getBrandMarketPackageName() {
        // Brands not matched below give null, meaning no preferred store; two brands share one
        // store package.
        String brand = Build.BRAND.toLowerCase();
        Log.d(TAG, "brand: " + brand);

        switch (brand) {
            case "oppo":
            case "oneplus":
                return MARKET_PKG_OPPO;
            case "huawei":
                return MARKET_PKG_HUAWEI;
            case "xiaomi":
                return MARKET_PKG_XIAOMI;
            case "meizu":
                return MARKET_PKG_MEIZU;
            case "vivo":
                return MARKET_PKG_VIVO;
        }
        return null;
    }

    private static boolean checkAppInstalled(Activity activity, String pkg, boolean isCheckEnable) {
        boolean isInstalled = false;
        try {
            PackageManager pm = activity.getPackageManager();
            // NameNotFoundException means not installed and leaves the result false.
            PackageInfo packageInfo = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                // With isCheckEnable, an installed but disabled app counts as not installed.
                if (isCheckEnable) {
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(pkg, 0);
                    isInstalled = applicationInfo.enabled; //判断app的状态(false:禁用或隐藏, true：安装)
                } else {
                    isInstalled = true;
                }
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return isInstalled;
    }

}
