// Stand-in for the Weibo SDK 4.x's ImageObject (not served).
package com.sina.weibo.sdk.api;

public class ImageObject {
    public String imagePath;
}
