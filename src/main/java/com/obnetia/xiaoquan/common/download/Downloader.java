/*
 * Downloads one URL into a named file in a "download" folder under the SD-card base folder, and
 * reports each stage to a DownloadListener. start() blocks its thread while it copies the response
 * in 8 KB chunks. pause(), resume() and cancel() only set volatile flags that the copy loop polls,
 * so they are meant to be called from another thread. Set a listener before calling start() or any
 * of those three methods, because each one calls it without a null check. A canceled or failed
 * download deletes its partial file.
 */
package com.obnetia.xiaoquan.common.download;

import android.content.Context;

import com.obnetia.xiaoquan.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

    private String mUrl;
    private String mFilename;
    private DownloadListener mListener;
    /**
     * Both flags are volatile so that a write from another thread is seen by the loop inside
     * start().
     */
    private volatile boolean mPaused;
    private volatile boolean mCanceled;

    public Downloader(Context context, String url, String filename) {
        mUrl = url;
        mFilename = filename;
    }

    public void setDownloadListener(DownloadListener listener) {
        mListener = listener;
    }

    // 阻塞, 在工作线程中调用
    public void start() {
        // Both flags are reset on entry, so a pause() or cancel() made before start() does not
        // carry into this run.
        mPaused = false;
        mCanceled = false;
        File folder = new File(Config.BASE_FOLDER_SDCARD() + "download" + File.separator);
        folder.mkdirs();
        File file = new File(folder, mFilename);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // HttpURLConnection returns -1 here when the server sends no length, so listeners must
            // accept an unknown total.
            mListener.onStart(conn.getContentLength());
            try {
                byte[] buffer = new byte[8192];
                int received = 0;
                int len;
                // Cancel is checked only between chunks, so a read that blocks must first return
                // or hit the 15 s read timeout. The received count is the running byte total
                // passed to onProgress.
                while (!mCanceled && (len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    received += len;
                    mListener.onProgress(received);
                    // While paused, the thread sleeps in 200 ms steps, and a cancel also ends the
                    // wait.
                    while (mPaused && !mCanceled) {
                        Thread.sleep(200);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (mCanceled) {
                file.delete();
            } else {
                mListener.onSuccess(file);
            }
        } catch (Exception e) {
            // Any exception, including an interrupt during the pause sleep, deletes the partial
            // file and reports onFail.
            e.printStackTrace();
            file.delete();
            mListener.onFail();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public void pause() {
        mPaused = true;
        mListener.onPause();
    }

    public void resume() {
        mPaused = false;
        mListener.onResume();
    }

    public void cancel() {
        mCanceled = true;
        mListener.onCancel();
    }
}
