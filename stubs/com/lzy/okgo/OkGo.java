// Stand-in for OkGo (com.lzy.okgo, not served): a real HTTP GET that downloads to a file.
package com.lzy.okgo;

import com.lzy.okgo.request.base.Request;

public class OkGo {
    private OkGo() {}

    public static <T> Request<T, ?> get(String url) {
        return new Request<>(url);
    }
}
