// Stand-in for the QQ open SDK's IUiListener (a sign-in and share service; not served).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
