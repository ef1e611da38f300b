/*
 * Serves as Volley's in-memory image cache keyed by URL, and also caches decoded drawable
 * resources under "res:" keys in the same store. Capacity is one eighth of the VM's maximum heap,
 * counted in bytes. Each bitmap is charged its row bytes times its height, and least recently used
 * entries are evicted once the total exceeds capacity.
 */
package com.obnetia.xiaoquan.common.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.obnetia.xiaoquan.GlobalApplication;

/**
 * 图片内存缓存，所有实例共用一个 LruCache
 */
public class BitmapCache implements ImageLoader.ImageCache {
    public static String CacheFolder = Environment.getExternalStorageDirectory() + "/xiaoquan/cache";

    /**
     * Example: with a 64 MB max heap the limit is 8 MB, and a 1000x1000 ARGB_8888 bitmap costs
     * 4000 * 1000 = 4,000,000 bytes, so only two such bitmaps fit.
     */
    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    };

    public BitmapCache() {
    }

    @Override
    public Bitmap getBitmap(String url) {
        return sCache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        sCache.put(url, bitmap);
    }

    public Bitmap getBitmapFromResource(int resId) {
        // The "res:" prefix keeps resource entries from colliding with URL keys.
        String key = "res:" + resId;
        Bitmap bitmap = sCache.get(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(GlobalApplication.getInstance().getResources(), resId);
            // A failed decode is not stored, because LruCache.put rejects null values with a
            // NullPointerException.
            if (bitmap != null) {
                sCache.put(key, bitmap);
            }
        }
        return bitmap;
    }
}
