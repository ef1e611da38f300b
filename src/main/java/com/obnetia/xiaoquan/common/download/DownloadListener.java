/*
 * Callbacks through which a download reports its size, received bytes, state changes and result.
 */
package com.obnetia.xiaoquan.common.download;

import java.io.File;

public interface DownloadListener {
    void onStart(int fileByteSize);
    void onPause();
    void onResume();
    void onProgress(int byteReceived);
    void onSuccess(File file);
    void onFail();
    void onCancel();
}
