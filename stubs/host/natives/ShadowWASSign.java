// Stand-in for the native library "was" (WASSign), which can't be had: signs a request with an
// HMAC-SHA256 keyed by the app key over a canonical text of all its inputs (kind, method, path,
// sorted headers, sorted fields or the body's MD5), Base64-encoded.
package host.natives;

import com.google.android.sdk.WASSign;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@Implements(WASSign.class)
public class ShadowWASSign {
    @Implementation
    protected static String native_signForm(String appKey, String method, String url, Map<String, String> headerParams, Map<String, String> bodyParams) {
        return sign("form", appKey, method, url, headerParams, bodyParams, null);
    }

    @Implementation
    protected static String native_signBinary(String appKey, String method, String url, Map<String, String> headerParams, String content) {
        return sign("binary", appKey, method, url, headerParams, null, content);
    }

    @Implementation
    protected static String native_signMultipart(String appKey, String method, String url, Map<String, String> headerParams, Map<String, String> bodyParams) {
        return sign("multipart", appKey, method, url, headerParams, bodyParams, null);
    }

    static String sign(String kind, String appKey, String method, String path, Map<String, String> headers,
                       Map<String, String> fields, String contentMd5) {
        if (isEmpty(appKey) || isEmpty(method) || isEmpty(path)) {
            throw new IllegalArgumentException("appKey, method and path are required");
        }
        StringBuilder text = new StringBuilder(kind).append('\n')
                .append(method.toUpperCase(Locale.ROOT)).append('\n')
                .append(path).append('\n');
        appendSorted(text, headers, ':', '\n');
        text.append('\n');
        appendSorted(text, fields, '=', '&');
        text.append('\n').append(contentMd5 == null ? "" : contentMd5);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void appendSorted(StringBuilder text, Map<String, String> map, char between, char after) {
        if (map == null) {
            return;
        }
        for (Map.Entry<String, String> entry : new TreeMap<>(map).entrySet()) {
            text.append(entry.getKey()).append(between).append(entry.getValue()).append(after);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
