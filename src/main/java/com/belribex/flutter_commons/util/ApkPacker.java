package com.belribex.flutter_commons.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Extra info (a JSON text) that packaging writes into the APK's ZIP comment.
 */
public class ApkPacker {
    private ApkPacker() {}

    public static class Reader {
        private Reader() {}

        /**
         * The comment of the installed APK, or null when there is none or the APK can't be read.
         */
        public static String read(Context context) {
            String apkPath = context.getApplicationInfo().sourceDir;
            // No source path means no APK to open.
            if (TextUtils.isEmpty(apkPath)) {
                return null;
            }
            try (ZipFile apk = new ZipFile(apkPath)) {
                String comment = apk.getComment();
                // An absent or empty comment gives null; a comment of only whitespace gives an
                // empty string after trim.
                return TextUtils.isEmpty(comment) ? null : comment.trim();
            } catch (IOException e) {
                return null;
            }
        }
    }
}
