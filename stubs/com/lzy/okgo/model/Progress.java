// Stand-in for OkGo's Progress (not served): bytes received so far, of the whole (-1 if unknown).
package com.lzy.okgo.model;

public class Progress {
    public long currentSize;
    public long totalSize;
}
