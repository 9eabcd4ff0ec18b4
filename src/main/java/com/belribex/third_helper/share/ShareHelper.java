/*
 * Sends content from an Android activity to QQ, Qzone, WeChat, Weibo, Instagram or Facebook, and
 * turns each platform's reply into calls on a ShareCallBack. Only one instance exists at a time.
 * getInstance builds it around the first activity passed and registers it for WeChat broadcasts,
 * and clear unregisters it and drops it. share picks a per-platform method from the platform code,
 * and each of those stores the caller's callback in the static mCallBack. Replies that arrive
 * later through onWechatLogin or onActivityResult therefore go to whichever share call ran last.
 * QQ, WeChat and Weibo go through their SDKs, while Instagram, Facebook and QQ video go through
 * Android send intents that carry file URIs.
 */
package com.belribex.third_helper.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.belribex.third_helper.R;
import com.belribex.third_helper.login_helper.util.WechatLoginReceiver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 分享帮助类
 **/
public class ShareHelper implements WechatLoginReceiver.Callback {

    /**
     * 分享给第三方的图片路径，Url链接，视频路径
     */
    public static String SHARE_KEY_CONTENT = "share_key_content";

    /**
     * 分享链接音乐的标题
     */
    public static String SHARE_KEY_TITLE = "share_key_title";

    /**
     * 分享链接音乐或视频的描述
     */
    public static String SHARE_KEY_DESCRIPTION = "share_key_description";

    /**
     * 分享链接音乐或视频的图片地址
     */
    public static String SHARE_KEY_LOGO_PATH = "share_key_logo_path";

    /**
     * 分享App的名称
     */
    public static String SHARE_KEY_APP_NAME = "share_key_app_name";

    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private volatile static ShareHelper mInstance;

    /**
     * Static and package-visible. Every share call overwrites it, and the WeChat and
     * activity-result paths read it, so only the most recent caller hears replies that come back
     * later.
     */
    static ShareCallBack mCallBack;
    /**
     * 新浪分享client
     */
    private WbShareHandler mShareHandler;

    /**
     * 依托的Activity
     */
    private Activity mActivity;

    private static final int THUMB_SIZE_WECHAT = 120;//微信分享图片缩略图大小

    private final WechatLoginReceiver mWechatLoginReceiver;

    private static final int THUMB_SIZE = 50;        //分享图片缩略图大小
    /**
     * Byte limit for thumbnail data, 32 * 1024 = 32768. bmpToByteArray keeps re-encoding until its
     * output is at or under this size.
     */
    public static final int MAXSIZE = 32 * 1024;

    /**
     * 微信登录完毕的回调
     *
     * @param code    异常码
     * @param message 信息
     */
    @Override
    public void onWechatLogin(String code, String message) {
        // A null or empty code counts as failure and is passed on with its message; any other code
        // reports success. In either case nothing happens if no share has set mCallBack yet.
        if (code == null || "".equals(code)) {
            if (mCallBack != null) {
                mCallBack.onError(code, message);
            }
            return;
        }
        if (mCallBack != null) {
            mCallBack.onSuccess();
        }
    }

    /**
     * Platform codes as sent by the caller. share and checkInstallApp switch on these values and
     * silently ignore any other value.
     */
    public interface SharePlatform {
        int QQ = 1; // QQ分享
        int QZONE = 2; //QQ空间分享
        int WX = 3;//微信聊天
        int PYQ = 4;//微信朋友圈
        int SINA = 5; // 新浪微博
        int INSTAGRAM = 6;
        int FACEBOOK = 7;
    }

    /**
     * Content kinds. Only the QQ and WeChat paths branch on them; Weibo, Instagram and Facebook
     * always treat the content as a local image path.
     */
    public interface ShareType {
        int URL = 1;
        int IMAGE = 2;
        int VIDEO = 3;
    }


    /**
     * 获取单例对象
     *
     * @param activity
     * @return
     */
    public static ShareHelper getInstance(Activity activity) {
        // The activity is used only when no instance exists yet. Later calls return the existing
        // instance and ignore their argument until clear runs.
        if (mInstance == null) {
            synchronized (ShareHelper.class) {
                if (mInstance == null) {
                    mInstance = new ShareHelper(activity);
                }
            }
        }
        return mInstance;
    }

    /**
     * 清理类
     */
    public static void clear() {
        // Unregisters the WeChat receiver and forgets the instance, so the next getInstance builds
        // a new one around a fresh activity.
        if (mInstance != null) {
            mInstance.onDestroy();
            mInstance = null;
        }
    }


    /**
     * 执行Destroy
     */
    private void onDestroy() {
        if (mWechatLoginReceiver != null) {
            WechatLoginReceiver.unRegisterBroadcast(mActivity, mWechatLoginReceiver);
        }
        // Drops the activity reference so the helper no longer holds it after teardown.
        mActivity = null;
    }

    /**
     * 私有化构造函数
     */
    private ShareHelper(Activity activity) {
        mActivity = activity;
        mWechatLoginReceiver = new WechatLoginReceiver();
        mWechatLoginReceiver.setCallback(this);
        // Registers through mActivity, the same activity onDestroy later uses to unregister, so
        // both calls must see the same object.
        WechatLoginReceiver.registerWxLoginBroadcast(mActivity, mWechatLoginReceiver);
    }

    /**
     * 检查平台是否可用
     *
     * @param activity
     * @param platform
     * @return
     */
    boolean checkInstallApp(Activity activity, int platform) {
        // Platforms that share one app map to the same package check: QQ and Qzone, and WeChat
        // chat and moments. An unknown code returns false.
        boolean installed = false;
        switch (platform) {
            case SharePlatform.QQ:
            case SharePlatform.QZONE:
                installed = PlatformUtil.isInstallApp(activity, "com.tencent.mobileqq");
                break;
            case SharePlatform.WX:
            case SharePlatform.PYQ:
                installed = PlatformUtil.isInstallApp(activity, "com.tencent.mm");
                break;
            case SharePlatform.SINA:
                installed = PlatformUtil.isInstallApp(activity, "com.sina.weibo");
                break;
            case SharePlatform.INSTAGRAM:
                installed = PlatformUtil.isInstallApp(activity, "com.instagram.android");
                break;
            case SharePlatform.FACEBOOK:
                installed = PlatformUtil.isInstallApp(activity, "com.facebook.katana");
                break;
            default:
                break;
        }
        return installed;
    }

    /**
     * 分享
     *
     * @param activity
     * @param platform
     * @param type
     * @param params
     * @param callBack
     */
    void share(Activity activity, int platform, int type, Map<String, String> params, ShareCallBack callBack) {
        // An unknown platform code falls through the switch, so nothing is shared and no callback
        // ever fires.
        switch (platform) {
            case SharePlatform.QQ:
            case SharePlatform.QZONE:
                shareQQ(activity, platform, type, params, callBack);
                break;
            case SharePlatform.WX:
            case SharePlatform.PYQ:
                shareWechat(activity, platform, type, params, callBack);
                break;
            case SharePlatform.SINA:
                shareSina(activity, platform, type, params, callBack);
                break;
            case SharePlatform.INSTAGRAM:
                shareInstagram(activity, platform, type, params, callBack);
                break;
            case SharePlatform.FACEBOOK:
                shareFaceBook(activity, platform, type, params, callBack);
                break;
            default:
                break;
        }
    }

    /**
     * 分享到新浪微博
     *
     * @param activity
     * @param platform
     * @param type
     * @param params
     * @param callBack
     */
    private void shareSina(Activity activity, int platform, int type, Map<String, String> params, ShareCallBack callBack) {
        // If the Weibo app is not installed, nothing is sent and the stored callback is never
        // called.
        mCallBack = callBack;
        //新浪分享
        if (WbSdk.isWbInstall(activity)) {
            WbSdk.install(activity, new AuthInfo(activity,
                    activity.getString(R.string.sina_app_id),
                    "http://sns.whalecloud.com",
                    null));

            // The handler is kept in a field because onActivityResult needs it later to decode the
            // Weibo reply.
            mShareHandler = new WbShareHandler(activity);
            mShareHandler.registerApp();

            WeiboMultiMessage message = new WeiboMultiMessage();
            ImageObject imageObject = new ImageObject();
            // Only SHARE_KEY_CONTENT is used here, as a local image path. Title, description and
            // type are ignored on this path.
            String imageUrl = params.get(SHARE_KEY_CONTENT);
            imageObject.imagePath = imageUrl;
            message.imageObject = imageObject;
            mShareHandler.shareMessage(message, true);
        }
    }

    /**
     * 分享到FaceBook
     *
     * @param activity
     * @param platform
     * @param type
     * @param params
     * @param callBack
     */
    private void shareFaceBook(Activity activity, int platform, int type, Map<String, String> params, ShareCallBack callBack) {
        try {
            // Shows a chooser limited to the Facebook package. Only an exception while building or
            // starting the intent reaches the callback, as onError.
            mCallBack = callBack;
            String filePath = params.get(SHARE_KEY_CONTENT);
            Uri uri = getFileUri(activity, new File(filePath));
            Intent facebook = new Intent(Intent.ACTION_SEND);
            facebook.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            facebook.setType("image/*");
            facebook.setPackage("com.facebook.katana");
            facebook.putExtra(Intent.EXTRA_STREAM, uri);
            activity.startActivity(Intent.createChooser(facebook, "share to"));
        } catch (Exception e) {
            e.printStackTrace();
            mCallBack.onError("分享失败", null);
        }
    }

    /**
     * 分享到INSTAGRAM
     *
     * @param activity
     * @param platform
     * @param type
     * @param params
     * @param callBack
     */
    private void shareInstagram(Activity activity, int platform, int type, Map<String, String> params, ShareCallBack callBack) {
        try {
            // Replaces the process-wide StrictMode VM policy with an empty one, dropping any VM
            // checks that were set before.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            mCallBack = callBack;
            String filePath = params.get(SHARE_KEY_CONTENT);
            File file = new File(filePath);
            Uri uri = getFileUri(activity, file);
            Intent instagram = new Intent(Intent.ACTION_SEND);
            // The read-permission flag lets the receiving app open the content URI that getFileUri
            // returns.
            instagram.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            instagram.setType("image/*");
            instagram.setPackage("com.instagram.android");
            instagram.putExtra(Intent.EXTRA_STREAM, uri);
            activity.startActivity(Intent.createChooser(instagram, "share to"));
        } catch (Exception e) {
            e.printStackTrace();
            mCallBack.onError("分享失败", null);
        }
    }

    /**
     * From API 24 this returns a FileProvider content URI with the authority
     * "com.belribex.android.fileprovider", which must be declared with a path covering the file or
     * getUriForFile throws. Older versions get a plain file URI.
     */
    public static Uri getFileUri(Context ctx, File file) {
        Uri imgUri;
        if (Build.VERSION.SDK_INT >= 24) {
            imgUri = FileProvider.getUriForFile(ctx, "com.belribex.android.fileprovider", file);
        } else {
            imgUri = Uri.fromFile(file);
        }
        return imgUri;
    }

    /**
     * 分享到QQ、QzoneQQ
     *
     * @param activity
     * @param platform
     * @param type
     * @param params
     * @param callBack
     */
    private void shareQQ(Activity activity, int platform, int type, Map<String, String> params, ShareCallBack callBack) {
        // The listener below calls the callBack argument directly rather than mCallBack, so its
        // replies go to this call's own callback.
        mCallBack = callBack;
        String url = params.get(SHARE_KEY_CONTENT);
        String logo = params.get(SHARE_KEY_LOGO_PATH);
        String appName = params.get(SHARE_KEY_APP_NAME);
        String title = params.get(SHARE_KEY_TITLE);
        String desc = params.get(SHARE_KEY_DESCRIPTION);
        Tencent tencent = Tencent.createInstance(activity.getString(R.string.qq_app_id), activity);
        IUiListener listener = new IUiListener() {

            @Override
            public void onComplete(Object arg0) {
                callBack.onSuccess();
            }

            @Override
            public void onError(UiError uiError) {
                callBack.onError(uiError.errorMessage, String.valueOf(uiError.errorCode));
            }

            @Override
            public void onCancel() {
                callBack.onCancel();
            }
        };
        Bundle bundle = new Bundle();
        // Link shares use req_type 1. The thumbnail is the given logo file if it exists; otherwise
        // it falls back to the app's share_icon copied out by getLogoPath, or no image if that
        // copy fails.
        if (type == ShareType.URL) {
            bundle.putString("targetUrl", url);//必填
            bundle.putString("title", title);//必填
            bundle.putString("summary", desc);
            if (logo != null) {
                File logoFile = new File(logo);
                if (logoFile.exists()) {
                    bundle.putString("imageLocalUrl", logoFile.getAbsolutePath());
                } else {
                    // 使用一张应用默认的图片
                    String logoPath = getLogoPath(activity);
                    if (logoPath != null) {
                        bundle.putString("imageLocalUrl", logoPath);
                    }
                }
            } else {
                // 使用一张应用默认的图片
                String logoPath = getLogoPath(activity);
                if (logoPath != null) {
                    bundle.putString("imageLocalUrl", logoPath);
                }
            }

            // QQ and Qzone link shares use the same shareToQQ call; Qzone is selected only by
            // adding cflag 1.
            bundle.putInt("req_type", 1);

            //QQ分享与QQ空间分享调用不同
            if (platform == SharePlatform.QZONE) {
                //目标为QQ空间
                bundle.putInt("cflag", 1);
            }
            tencent.shareToQQ(activity, bundle, listener);
        } else if (type == ShareType.IMAGE) {
            //目标为QQ
            if (platform == SharePlatform.QQ) {
                // A QQ image share sends the content as a local image path, with req_type 5.
                bundle.putString("imageLocalUrl", url);
                bundle.putString("appName", appName);
                bundle.putString("title", title);//必填
                bundle.putInt("req_type", 5);
                tencent.shareToQQ(activity, bundle, listener);
            } else {
                //目标为QQ空间
                ArrayList<String> imageUrl = new ArrayList<>();  //图片本地url地址  必须
                // Qzone takes a list of local paths through publishToQzone, uses the title as its
                // summary, and sets req_type 3.
                imageUrl.add(url);
                bundle.putInt("req_type", 3);
                bundle.putString("summary", title);
                bundle.putStringArrayList("imageUrl", imageUrl);
                tencent.publishToQzone(activity, bundle, listener);
            }

        } else if (type == ShareType.VIDEO) {
            // Video goes to QQ through a system send intent instead of the SDK, so no callback
            // fires on this path.
            shareVideoIntent(activity, "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity", url);
        }
    }

    /**
     * 分享到微信
     *
     * @param activity
     * @param platform
     * @param type
     * @param params
     * @param callBack
     */
    private void shareWechat(Activity activity, int platform, int type, Map<String, String> params, ShareCallBack callBack) {
        mCallBack = callBack;
        String url = params.get(SHARE_KEY_CONTENT);
        String logo = params.get(SHARE_KEY_LOGO_PATH);
        String appName = params.get(SHARE_KEY_APP_NAME);
        String title = params.get(SHARE_KEY_TITLE);
        String desc = params.get(SHARE_KEY_DESCRIPTION);
        // The API object is created and registered on every share, using the app id read from
        // resources.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, activity.getString(R.string.wx_app_id), true);
        //第三方APP注册ID 替换为自己的APP_ID
        api.registerApp(activity.getString(R.string.wx_app_id));
        //第三方APP唤起微信时,微信会回调WXEntryActivity中的onReq与onResp方法,设置一个唯一标识然后在回调中判断是否为该APP发起的唤起事件
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The link goes in a webpage object. Its thumbnail comes from the logo file if that file
        // exists, otherwise from the bundled share_icon.
        if (type == ShareType.URL) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = desc;
            if (logo != null) {
                File logoFile = new File(logo);
                if (logoFile.exists()) {
                    // Sampled like an image's thumbnail, so bmpToByteArray can bring it under
                    // MAXSIZE.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // An inSampleSize of n decodes the image at 1/n of each dimension, so the
                    // value computed from THUMB_SIZE (50) keeps the thumbnail small.
                    options.inSampleSize = FileUtil.getInSampleSize(logo, null, THUMB_SIZE);
                    Bitmap bmp = BitmapFactory.decodeFile(logo, options);
                    msg.thumbData = bmpToByteArray(bmp);
                } else {
                    //使用一张默认应用的图片
                    Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_icon);
                    if (bmp != null) {
                        msg.thumbData = bmpToByteArray(bmp);
                    }
                }
            } else {
                //使用一张默认应用的图片
                Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_icon);
                if (bmp != null) {
                    msg.thumbData = bmpToByteArray(bmp);
                }
            }
            req.transaction = buildTransaction("webpage");
            req.message = msg;
        } else if (type == ShareType.IMAGE) {
            WXImageObject imgObj = new WXImageObject();
            // The full image is passed by its path, and the same file, decoded at a reduced sample
            // size, becomes the thumbnail.
            imgObj.setImagePath(url);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            msg.title = title;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = FileUtil.getInSampleSize(url, null, THUMB_SIZE);
            Bitmap bmp = BitmapFactory.decodeFile(url, options);
            //设置缩略图
            msg.thumbData = bmpToByteArray(bmp);
            req.transaction = buildTransaction("img");
            req.message = msg;
        } else if (type == ShareType.VIDEO) {
            WXVideoObject object = new WXVideoObject();
            // The video is passed by URL. A thumbnail is added only when the logo file exists.
            object.videoUrl = url;
            WXMediaMessage msg = new WXMediaMessage(object);
            msg.mediaObject = object;
            msg.title = title;
            //设置缩略图
            File logoFile = new File(logo);
            if (logoFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = FileUtil.getInSampleSize(logo, null, THUMB_SIZE);
                Bitmap bmp = BitmapFactory.decodeFile(logo, options);
                msg.thumbData = bmpToByteArray(bmp);
            }
            req.transaction = buildTransaction("video");
            req.message = msg;
            // This scene is always overwritten below, because shareWechat is only ever reached for
            // WX and PYQ.
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }

        //朋友圈 WXSceneTimeline 会话 WXSceneSession
        if (platform == SharePlatform.WX) {
            // The platform code picks the scene: WX targets a chat and PYQ targets the moments
            // timeline.
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else if (platform == SharePlatform.PYQ) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        // Sends without waiting; nothing in this method calls the callback.
        api.sendReq(req);
    }

    /**
     * Copies the share_icon drawable once to shareLogo/share_logo.png under the app's external
     * files dir and returns its path. Later calls return the existing file, and any exception
     * yields null.
     */
    public static String getLogoPath(Context context) {
        try {
            String shareLogoRootPath = context.getExternalFilesDir(null) + "/shareLogo";
            File logoDir = new File(shareLogoRootPath);
            if (!logoDir.exists()) {
                logoDir.mkdirs();
            }
            // The .nomedia entry is created with mkdir, so it becomes a directory.
            File noMediaFile = new File(logoDir.getPath() + "/.nomedia");
            if (!noMediaFile.exists()) {
                noMediaFile.mkdir();
            }
            String savePath = logoDir.getPath() + "/share_logo.png";
            File file = new File(savePath);
            if (file.exists()) {
                return savePath;
            }
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_icon);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(savePath));
            // Encoded as PNG; PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();
            return savePath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Appends the current time in milliseconds to the type. For example, "img" at 1234 ms gives
     * "img1234", and a null type gives just the digits.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private static byte[] bmpToByteArray(final Bitmap bmp) {
        // A null bitmap, such as one from a failed decode, returns null and leaves thumbData
        // unset.
        if (bmp == null) {
            return null;
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;//100表示不压缩
        bmp.compress(Bitmap.CompressFormat.PNG, options, baos);
        // PNG first; if over 32 KB it switches to JPEG at quality 100, 90, 80 and so on. Quality
        // below 0 throws, so callers hand in thumbnails sampled down to about THUMB_SIZE.
        while (baos.toByteArray().length > MAXSIZE) { //循环判断如果压缩后图片是否大于32kb,大于继续压缩
            baos.reset();//重置baos即清空baos
            bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }
        Log.i("TAG", "-----bmpToByteArray:" + baos.toByteArray().length);
        return baos.toByteArray();
    }

    /**
     * 通过隐式意图调用系统分享
     * shareVideoIntent
     **/
    private void shareVideoIntent(Activity activity, String pkg, String cls, String path) {
        // Asks the package manager for activities that accept a video send. It picks the first one
        // whose package equals pkg and whose class name contains cls, and starts only that
        // activity. If none matches, nothing happens.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        //纯文本：text/plain
        //图片：image/*
        //音频：audio/*
        //视频：video/*
        shareIntent.setType("video/*");
        List<ResolveInfo> resInfo = activity.getPackageManager()
                .queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean hasShare = false;

        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.equals(pkg)
                        && info.activityInfo.name.contains(cls)) {
                    // The authority here is the app's package name plus ".fileprovider", unlike
                    // the fixed authority used in getFileUri.
                    Uri uri = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".fileprovider",
                            new File(path));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setPackage(info.activityInfo.packageName);
                    shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    hasShare = true;
                    break;
                }
            }

            if (hasShare) {
                activity.startActivity(shareIntent);
            }
        }
    }

    /**
     * 回调
     *
     * @param platform
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int platform, int requestCode, int resultCode, Intent data) {
        // QQ and Qzone results are decoded by the Tencent SDK into calls on mCallBack.
        if (platform == SharePlatform.QQ || platform == SharePlatform.QZONE) {
            IUiListener shareListener = new IUiListener() {
                @Override
                public void onComplete(Object o) {
                    if (mCallBack != null) {
                        mCallBack.onSuccess();
                    }
                }

                @Override
                public void onError(UiError uiError) {
                    if (mCallBack != null) {
                        mCallBack.onError(uiError.errorMessage, String.valueOf(uiError.errorCode));
                    }
                }

                @Override
                public void onCancel() {
                    if (mCallBack != null) {
                        mCallBack.onCancel();
                    }
                }
            };
            Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
        } else if (platform == SharePlatform.SINA) {
            // Only a Sina share creates mShareHandler, so a Weibo result that arrives before any
            // Sina share is ignored.
            if (mShareHandler != null) {
                mShareHandler.doResultIntent(data, new WbShareCallback() {
                    @Override
                    public void onWbShareSuccess() {
                        if (mCallBack != null) {
                            mCallBack.onSuccess();
                        }
                    }

                    @Override
                    public void onWbShareCancel() {
                        if (mCallBack != null) {
                            mCallBack.onCancel();
                        }
                    }

                    @Override
                    public void onWbShareFail() {
                        if (mCallBack != null) {
                            // A Weibo failure carries no message or code, so onError receives two
                            // nulls.
                            mCallBack.onError(null, null);
                        }
                    }
                });
            }
        }
    }
}
