/*
 * Shrinks a bitmap through a lazily created shared instance so its longer side is at most 720
 * pixels, keeping the aspect ratio. Smaller bitmaps come back as the same object, and null stays
 * null.
 */
package com.dorrobex.dvcontacts.utils;

import android.graphics.Bitmap;

/**
 * 图片压缩
 */
public class ImageUtil {
    /** 头像的最大边长 */
    private static final int MAX_SIDE = 720;
    private static ImageUtil instance;

    public static synchronized ImageUtil getIntance() {
        if (instance == null) {
            instance = new ImageUtil();
        }
        return instance;
    }

    public Bitmap compressImage(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The longer side decides: a 1440x1080 bitmap gives scale 720/1440 = 0.5 and becomes
        // 720x540, while a 720x400 one is returned unchanged.
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= MAX_SIDE) {
            return bitmap;
        }
        float scale = (float) MAX_SIDE / side;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }
}
