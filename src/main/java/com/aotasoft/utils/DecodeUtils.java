package com.aotasoft.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public class DecodeUtils {
    /**
     * Decodes the image at the uri (a content or file uri, or a plain path) scaled down by powers
     * of two until it fits in width x height; null when it can't be read.
     */
    public static Bitmap decode(Context context, Uri uri, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the size: with inJustDecodeBounds set, no pixels are decoded
            // and only outWidth/outHeight are filled in.
            options.inJustDecodeBounds = true;
            decodeStream(context, uri, options);
            options.inSampleSize = 1;
            // Doubles the sample size until both sides fit. For example, 4000x3000 into 1024x1024
            // gives 4, which decodes to 1000x750.
            while (options.outWidth / options.inSampleSize > width || options.outHeight / options.inSampleSize > height) {
                options.inSampleSize *= 2;
            }
            // This must be cleared, or the second pass would also return only bounds and no
            // bitmap.
            options.inJustDecodeBounds = false;
            return decodeStream(context, uri, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) throws Exception {
        // A uri without a scheme is treated as a plain file path. Anything else goes through the
        // content resolver.
        if (uri.getScheme() == null) {
            return BitmapFactory.decodeFile(uri.getPath(), options);
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
