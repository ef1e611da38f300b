/*
 * Shows one image full screen on a black background, inside a ZoomImageView that can be
 * pinch-zoomed. The "TYPE" extra picks the source of the "URL" extra: 0 downloads it through the
 * application's Volley queue, and 1 decodes it as a local file path. Any other TYPE leaves the
 * view empty.
 */
package com.obnetia.xiaoquan.module.album;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.obnetia.xiaoquan.Global;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseAC;
import com.obnetia.xiaoquan.common.util.image.ImageTool;
import com.obnetia.xiaoquan.module.album.lib.util.ZoomImageView;

import java.io.File;

public class ACPhotoView extends BaseAC {
    private String mUrl;// 要下载的图片URL
    private int mImageLoaderType = 0;// 0使用ImageRequest
                                     // 1从本地读取
    private RequestQueue mQueue;
    private ImageRequest mImageRequest;
    private ZoomImageView zoomImageView;// 可以手势缩放的ImageView

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置背景
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setContentView(R.layout.album_one_image);

        Intent intent = getIntent();
        mUrl = intent.getStringExtra("URL");
        // Defaults to 0, so a missing "TYPE" extra means a network download.
        mImageLoaderType = intent.getIntExtra("TYPE", 0);

        zoomImageView = (ZoomImageView) findViewById(R.id.zoomImageView);

        switch (mImageLoaderType) {
            case 0:
                // 初始化Volley请求队列
                mQueue = GlobalApplication.getInstance().getRequestQueue();
                // Max width and height of 0 ask Volley for the image at full size, and RGB_565
                // uses two bytes per pixel instead of four. The error listener does nothing, so a
                // failed download just leaves the view blank.
                mImageRequest = new ImageRequest(mUrl, new Response.Listener<Bitmap>() {
                    public void onResponse(Bitmap bitmap) {
                        zoomImageView.setImageBitmap(bitmap);
                    }
                }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError arg0) {
                    }
                });
                GlobalApplication.getInstance().addToRequestQueue(mImageRequest);
                break;
            case 1:
                loadImage();
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void loadImage() {
        // Any failure in decoding or display is caught and printed, and the view stays empty.
        try {
            Bitmap bitmap = ImageTool.decodeFile(new File(mUrl));
            // Very tall bitmaps can exceed the GPU texture limit, so the view switches to software
            // rendering. For example, with a limit of 4096, a 5000 px tall image takes this path.
            if (bitmap.getHeight() > Global.maxTextureHeight
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                zoomImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            zoomImageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
