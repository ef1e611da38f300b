/*
 * Blurs a bitmap with a sliding box average of width 2*radius+1, first along every row and then
 * along every column. Each of the four 8-bit channels, alpha included, is averaged on its own. The
 * work happens in place when allowed, otherwise on a mutable ARGB_8888 copy.
 */
package com.obnetia.xiaoquan.common.util.image;

import android.graphics.Bitmap;

/**
 * 模糊: 先逐行、再逐列取 radius 范围内的平均值, 边缘外按边缘像素计
 */
public class FastBlur {

    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        // A radius below 1 yields null, not the input bitmap.
        if (radius < 1) {
            return null;
        }
        // The input is modified only when the caller allows it and the bitmap is mutable;
        // otherwise a copy is blurred and the input is left untouched.
        Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable() ? sentBitmap
                : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            blurLine(pix, y * w, 1, w, radius);
        }
        for (int x = 0; x < w; x++) {
            blurLine(pix, x, w, h, radius);
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    // pix[start + i * step], i < n 为一行(或一列)
    private static void blurLine(int[] pix, int start, int step, int n, int radius) {
        // The line is snapshotted because pix is overwritten while the window slides, and the
        // later window reads must see the original values.
        int[] line = new int[n];
        for (int i = 0; i < n; i++) {
            line[i] = pix[start + i * step];
        }
        int div = radius * 2 + 1;
        for (int shift = 0; shift < 32; shift += 8) {
            int sum = 0;
            for (int i = -radius; i <= radius; i++) {
                sum += channel(line, i, shift);
            }
            for (int i = 0; i < n; i++) {
                int p = start + i * step;
                // '&' binds tighter than '|', so the channel's bits are cleared before the average
                // is ORed in. The average is at most 255, so it cannot spill into a neighbouring
                // channel.
                pix[p] = pix[p] & ~(0xff << shift) | (sum / div) << shift;
                // Slides the window by adding the entry entering on the right and dropping the one
                // leaving on the left. Radius 1 over [10,20,30]: the sum starts at 10+10+20=40,
                // giving 13; then 40+30-10=60, giving 20; then 60+30-10=80, giving 26.
                sum += channel(line, i + radius + 1, shift) - channel(line, i - radius, shift);
            }
        }
    }

    private static int channel(int[] line, int i, int shift) {
        // Clamps the index so positions past either end repeat the edge value, then extracts one
        // channel at the given shift.
        return line[Math.max(0, Math.min(line.length - 1, i))] >>> shift & 0xff;
    }
}
