package com.belribex.third_helper.share;

/**
 * The outcome of one share.
 */
public interface ShareCallBack {
    void onSuccess();

    void onCancel();

    /**
     * A failed share carries a message and an id with it.
     */
    void onError(String message, String id);
}
