/*
 * Pages through a list of photos passed as a JSON string in the "LIST" extra, starting at the
 * "POSITION" extra. Each entry is itself an array whose element 1 holds the image URL used by the
 * save and wallpaper buttons. AdapterViewPager builds the pages and reports page changes, which
 * update the "n/total" title. Both buttons fetch the current photo at original size through one
 * lazily created Volley ImageLoader on the "album" queue. The photo is then either written as a
 * JPEG to external storage and media-scanned, or set as the wallpaper on a background thread.
 * onDestroy cancels "ACPhotosView" requests and releases the adapter.
 */
package com.obnetia.xiaoquan.module.album;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseAC;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.image.BitmapCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class ACPhotosView extends BaseAC implements View.OnClickListener {
    private String mUrl;// 要下载的图片URL
    /**
     * -1 means no starting photo was given; the pager then opens on the first one.
     */
    private int mPosition = -1;
    private JSONArray mList;

    private AdapterViewPager mAdapter;
    private ViewPager mViewPager;

    private ImageLoader mImageLoader;
    private TextView mTextView;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置背景
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setContentView(R.layout.album_photo_view);

        mTextView = (TextView) findViewById(R.id.title);
        findViewById(R.id.save_btn).setOnClickListener(this);
        findViewById(R.id.desktop_btn).setOnClickListener(this);

        Intent intent = getIntent();
        mPosition = intent.getIntExtra("POSITION", -1);
        // A null or malformed "LIST" extra leaves mList null, so no pager is set up and onClick
        // returns at once.
        try {
            mList = new JSONArray(intent.getStringExtra("LIST"));
        } catch (Exception e) {
            mList = null;
        }

        if (mList != null) {
            mViewPager = (ViewPager) findViewById(R.id.zoomViewPager);
            // Keeps one photo on each side of the current one loaded.
            mViewPager.setOffscreenPageLimit(1);
            mAdapter = new AdapterViewPager(this, mList);
            mViewPager.setAdapter(mAdapter);
            // The cast applies to density alone before the multiply, so a density of 2.75 gives 2
            // * 10 = 20 px of space between pages.
            mViewPager.setPageMargin((int) getResources().getDisplayMetrics().density * 10);
            mAdapter.setOnItemChangeListener(new AdapterViewPager.OnItemChangeListener() {
                @Override
                public void onItemChange(int currentPosition) {
                    // Positions are 0-based, so position 2 of a 5-photo list shows "3/5".
                    if (currentPosition < mList.length()) {
                        try {
                            mTextView.setText(currentPosition + 1 + "/" + mList.length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // 选中点击的图片
            if (mPosition != -1) {
                mViewPager.setCurrentItem(mPosition);
            } else {
                mViewPager.setCurrentItem(0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalApplication.getInstance().cancelPendingRequests("ACPhotosView");
        if (mAdapter != null)
            mAdapter.release();
        // Clearing the list also makes any later onClick return early.
        mList = null;
    }

    /*
     * -------------------------------------------------------------------------
     * 事件处理
     * -------------------------------------------------------------------------
     */

    @Override
    public void onClick(View v) {
        if (mList == null)
            return;
        switch (v.getId()) {
            case R.id.save_btn:
                try {
                    // Reads the current page's entry as an array and takes its URL from element 1;
                    // useImage reads mUrl afterwards.
                    mUrl = mList.getJSONArray(mViewPager.getCurrentItem()).getString(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                useImage(false);

                break;
            case R.id.desktop_btn:
                try {
                    mUrl = mList.getJSONArray(mViewPager.getCurrentItem()).getString(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                useImage(true);

                break;
        }
    }

    private void save(BitmapDrawable bd) {
        // Photos go into a fixed folder under the external storage root, which is created on first
        // use.
        File myDir = new File(Environment.getExternalStorageDirectory().toString() + "/demo1111111111111111");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        // Naming by current milliseconds gives each save its own file name.
        File file = new File(myDir, System.currentTimeMillis() + ".jpg");
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(file);
            // JPEG at quality 100, the lowest compression.
            bd.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The success toast is shown once the stream has been flushed and closed without an
            // IOException.
            if (outStream != null) {
                try {
                    outStream.flush();
                    outStream.close();
                    Toast.makeText(this, "下载成功", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // Asks the media scanner to index the new file so other apps can list it. If scanFile
            // throws, a media-mounted broadcast for the file is sent instead.
            MediaScannerConnection.scanFile(this, new String[] {
                file.toString()
            }, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        } catch (Exception e) {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + file)));
        }
    }

    private void setMyWallpaper(final BitmapDrawable bd) {
        Toast.makeText(this, "正在设置...", Toast.LENGTH_LONG).show();
        try {
            // setBitmap runs on a new thread so the UI thread is not blocked, and its IOException
            // is dropped. The toast shown before it is the only feedback.
            new Thread() {
                public void run() {
                    WallpaperManager myWallpaperManager = WallpaperManager
                            .getInstance(ACPhotosView.this);
                    try {
                        myWallpaperManager.setBitmap(bd.getBitmap());
                    } catch (IOException e) {
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 取当前这张图, 保存或设为壁纸
    private void useImage(final boolean isWallpaper) {
        // Created on first use and shared with loadImage, so both use the same "album" queue and
        // BitmapCache.
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(GlobalApplication.getInstance().getRequestQueue(
                    "album"), new BitmapCache());
        }
        // The stored URL is passed through Utils.getHeadUrl with ImageSizeMode.original before it
        // is requested.
        mImageLoader.get(Utils.getHeadUrl(mUrl, Utils.ImageSizeMode.original), new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader can call back immediately with no bitmap while the request
                // is still pending; that call is skipped and the later one carries the image.
                if (response.getBitmap() == null) {
                    return;
                }
                BitmapDrawable bd = new BitmapDrawable(getResources(), response.getBitmap());
                if (isWallpaper) {
                    setMyWallpaper(bd);
                } else {
                    save(bd);
                }
            }
        });
    }

    /**
     * 加载并显示bitmap
     * 
     * @param pic 显示图片控件
     * @param url 图片路径
     */
    private void loadImage(final ImageView pic, String url) {
        // Uses the same lazily created loader as useImage.
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(GlobalApplication.getInstance().getRequestQueue(
                    "album"), new BitmapCache());
        }
        ImageLoader.ImageListener imagerListener = new ImageLoader.ImageListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // 先取本地再取网络的时候，会自动回调一次
                Bitmap bitmap = response.getBitmap();
                // Ignores the empty callback that can come while the request is pending; the image
                // view is shown only once a bitmap arrives.
                if (bitmap != null) {
                    pic.setVisibility(View.VISIBLE);
                    pic.setImageBitmap(bitmap);
                }

            }
        };

        mImageLoader.get(url, imagerListener);
    }
}
