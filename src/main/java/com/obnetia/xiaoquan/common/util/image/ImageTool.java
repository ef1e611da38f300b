/*
 * Bitmap helpers for size-bounded decoding from a file, square and ratio cropping, scaling, and
 * rounded corners. Also builds image URLs from the AppConfig templates and loads them into
 * ImageViews with Picasso, using one shared placeholder and error drawable.
 */
package com.obnetia.xiaoquan.common.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.widget.ImageView;

import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.control.quickadapter.ImageType;
import com.obnetia.xiaoquan.common.entity.AppConfig;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageTool {
    // 缩略图模板中 #STYLE# 的取值
    public static final String THUMB_STYLE = "300";
    /**
     * Largest side allowed after subsampling in decodeFile.
     */
    private static final int MAX_DECODE_SIZE = 2048;

    public static Bitmap decodeFile(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so no pixels are allocated yet.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sample = 1;
        // Doubles the sample until the longest side fits. Example: 5000x3000 gives 5000 > 2048,
        // then 2500 > 2048, then 1250, so the sample is 4. On an unreadable file the bounds are
        // -1, the sample stays 1, and the second decode returns null.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_DECODE_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * 居中裁成正方形
     */
    public static Bitmap ImageCrop(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Example: 400x300 gives a 300x300 square from x=50, y=0.
        int size = Math.min(w, h);
        return Bitmap.createBitmap(bitmap, (w - size) / 2, (h - size) / 2, size, size);
    }

    /**
     * 把过高的图片裁成 高 = 宽 * ratio
     * @param fromTop 保留顶部，否则保留中间
     * @param recycle 裁切后回收原图
     */
    public static Bitmap ImageCrop(Bitmap bitmap, double ratio, boolean fromTop, boolean recycle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Example: width 600 at ratio 1.5 gives height 900. For a 1200-high bitmap the crop starts
        // at y=0 from the top, or at y=150 when centred.
        int newHeight = (int) (w * ratio);
        if (newHeight <= 0 || newHeight >= h) {
            // When no crop is needed the input comes back unchanged and is not recycled, even if
            // recycle is true.
            return bitmap;
        }
        int y = fromTop ? 0 : (h - newHeight) / 2;
        Bitmap result = Bitmap.createBitmap(bitmap, 0, y, w, newHeight);
        // createBitmap can hand back its source, so this check keeps the returned bitmap from
        // being recycled.
        if (recycle && result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    public static Bitmap ImageScale(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Paints an anti-aliased rounded-rect mask with corner radius pixels, then draws the bitmap in
     * SRC_IN mode. Only pixels inside the mask survive, and the rest stay transparent in the
     * ARGB_8888 output.
     */
    public static Bitmap toRoundCorner(Bitmap bitmap, int pixels, boolean recycle) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        if (recycle) {
            bitmap.recycle();
        }
        return output;
    }

    /**
     * 按 AppConfig 中的地址模板由图片 id 得到地址
     */
    public static String getImageUrlByType(Context context, String imageId, ImageType type) {
        AppConfig config = GlobalApplication.getAppConfig(context);
        String template;
        switch (type) {
            case FACE_IMAGE:
                template = config.getImage_face_to();
                break;
            case SINGLE_IMAGE:
                template = config.getImage_single_to();
                break;
            case THUMB_IMAGE:
                template = config.getImage_thumb_to().replace("#STYLE#", THUMB_STYLE);
                break;
            default:
                template = config.getImage_to();
                break;
        }
        return template.replace("#ID#", imageId);
    }

    public static void setImageUrlByType(Context context, ImageView imageView, String imageId, ImageType type) {
        if (TextUtils.isEmpty(imageId)) {
            // Cancelling first stops a pending load from later replacing the default image on a
            // reused view.
            Picasso.with(context).cancelRequest(imageView);
            imageView.setImageResource(R.drawable.default_image_bg);
            return;
        }
        Picasso.with(context)
                .load(getImageUrlByType(context, imageId, type))
                .placeholder(R.drawable.default_image_bg)
                .error(R.drawable.default_image_bg)
                .into(imageView);
    }
}
